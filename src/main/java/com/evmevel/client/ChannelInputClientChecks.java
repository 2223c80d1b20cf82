/*
 * Builds the coupler and segmented-door dialogs on fresh containers and tiles, sizes each with
 * func_146280_a, then reaches their private "channels" text field by reflection and feeds it three
 * inputs checked with ChannelList.parse. The player's field_71070_bA is saved first and put back
 * in a finally block, with key repeat switched off, so a failing check still leaves the client as
 * it was.
 */
package com.evmevel.client;

import com.evmevel.copier.client.CopyClientChecks;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedDoorContainer;
import com.evmevel.segmented.SegmentedDoorTile;

import java.io.File;
import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.inventory.Container;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/**
 * Live dialog probe. It instantiates the real coupler and segmented-door GUIs, reads their private channel text
 * field, verifies that a full 64-entry bank and high channel IDs survive input, and restores the player's open
 * container afterwards.
 */
@SideOnly(Side.CLIENT)
final class ChannelInputClientChecks {
  private static int checks;

  /**
   * Counts before testing, so the total includes the check that failed.
   */
  private static void need(boolean v, String m) {
    checks++;
    if (!v) throw new AssertionError("Channel input client: " + m);
  }

  /**
   * getDeclaredField sees only fields declared on owner itself, so owner must be the declaring
   * class, or NoSuchFieldException ends the run; each call adds three checks.
   */
  private static void bank(Object gui, Class<?> owner, String field, String text) throws Exception {
    Field f = owner.getDeclaredField(field);
    f.setAccessible(true);
    GuiTextField value = (GuiTextField) f.get(gui);
    value.func_146180_a(text);
    // The text read back must equal the written string exactly and still parse to 64 entries, so
    // any trimming or length cap in the field fails here.
    need(value.func_146179_b().equals(text) && ChannelList.parse(value.func_146179_b()).size() == 64, "all64maximum-width channel IDs survive " + owner.getSimpleName());
    value.func_146180_a("67002");
    need(ChannelList.parse(value.func_146179_b()).first() == 67002, "high input survives " + owner.getSimpleName());
    value.func_146180_a(String.valueOf(Integer.MAX_VALUE));
    need(ChannelList.parse(value.func_146179_b()).first() == Integer.MAX_VALUE, "maximum input survives " + owner.getSimpleName());
  }

  static void run(Minecraft mc, File out) throws Exception {
    // Reset per run; only need counts, so a pass prints checks=6, three from each bank call.
    checks = 0;
    int[] ids = new int[64];
    // The 64 highest channel IDs, ending at Integer.MAX_VALUE.
    for (int i = 0; i < ids.length; i++) ids[i] = 2147483584 + i;
    String text = ChannelList.of(ids).toString();
    Container old = mc.field_71439_g.field_71070_bA;
    try {
      GuiCoupler coupler = new GuiCoupler(new ContainerCoupler(new TileCoupler()));
      coupler.field_147002_h.field_75152_c = -92;
      coupler.func_146280_a(mc, 460, 340);
      bank(coupler, GuiCoupler.class, "channels", text);
      GuiSegmentedDoor segmented = new GuiSegmentedDoor(new SegmentedDoorContainer(new SegmentedDoorTile()));
      segmented.field_147002_h.field_75152_c = -93;
      segmented.func_146280_a(mc, 640, 360);
      bank(segmented, GuiSegmentedDoor.class, "channels", text);
      // Inside the try, so this step is also covered by the restore below.
      CopyClientChecks.channelInputFocus(mc, out);
    } finally {
      mc.field_71439_g.field_71070_bA = old;
      Keyboard.enableRepeatEvents(false);
    }
    System.out.println("[evmevel][reprolab] channel-input-dialogs PASS checks=" + checks + " SourceCoupler/Segmented/CopyController/full64bank/maxInt");
  }
}
