/*
 * Drives the door security dialog against a door tile fixed at a known position to check the
 * company card filter. At two screen sizes it selects each company by clicking, checks the
 * bitmask, the label and the held stack, then clears the filter with each mouse button. It then
 * renders the dialog into an offscreen framebuffer and writes a PNG. Finally it round-trips the
 * security settings through NBT and checks which card metadata each reader authorizes. Any failed
 * check throws, and player state is restored in finally.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

final class DoorCompanyFilterChecks {
    static void run(Minecraft mc, File output) throws Exception {
        TileEntitySpaceDoor tile = (TileEntitySpaceDoor) mc.field_71441_e.func_175625_s(
                new BlockPos(298, 33, 142));
        if (tile == null) throw new IllegalStateException("Company filter fixture not synchronized");
        // securityAllowed is read and written by reflection, as a bitmask where bit n admits
        // company n.
        Field allowed = GuiSpaceDoor.class.getDeclaredField("securityAllowed");
        allowed.setAccessible(true);
        // Slot 0 and the open screen are saved here and put back in the outer finally, even when a
        // check throws.
        ItemStack held = mc.field_71439_g.field_71071_by.func_70301_a(0);
        GuiScreen previous = mc.field_71462_r;
        int cases = 0;
        try {
            for (int[] size : new int[][] {{320, 240}, {460, 340}}) {
                GuiSpaceDoor parent = new GuiSpaceDoor(tile);
                parent.field_147002_h.field_75152_c = -99;
                mc.func_147108_a(parent);
                parent.func_146280_a(mc, size[0], size[1]);
                ProgrammableDialogLayout layout =
                        new ProgrammableDialogLayout(size[0], size[1]);
                // Open the security section of the door dialog.
                parent.func_146284_a(new GuiButton(193, 0, 0, "Security"));
                for (int company = 1; company < 7; company++) {
                    parent.func_146280_a(mc, size[0], size[1]);
                    ItemStack sample = new ItemStack(ModItems.ACCESS_CARD, 4, company);
                    mc.field_71439_g.field_71071_by.func_70299_a(0, sample);
                    // 127 sets bits 0 to 6, meaning any card; from there, company clicks on the
                    // selector should land on one bit, for example three clicks giving 1 << 3 = 8.
                    allowed.setInt(parent, 127);
                    // One click on the selector per step cycles the filter to this company.
                    for (int step = 0; step < company; step++) {
                        parent.func_73864_a(layout.controlsX + 140, layout.top + 140, 0);
                    }
                    // Selection must not close the dialog or change the four-card stack placed in
                    // slot 0.
                    if (mc.field_71462_r != parent || allowed.getInt(parent) != (1 << company)
                            || mc.field_71439_g.field_71071_by.func_70301_a(0).func_190916_E() != 4)
                        throw new IllegalStateException("Inline company selection changed window, item or company");
                    // Label index equals the company number, with index 0 naming the unfiltered
                    // state.
                    String expected = (new String[] {"Any card", "Pinnacle", "Ashiro",
                            "Paladyne", "Vektor", "Seyr", "Vandor"})[company];
                    if (!expected.equals(parent.companyLabel()))
                        throw new IllegalStateException("Selected company name missing from door dialog");
                    // Clicking the company label clears the filter with either button.
                    parent.func_146280_a(mc, size[0], size[1]);
                    // Button 1 on the label must restore the full 127 mask.
                    parent.func_73864_a(layout.controlsX + 40, layout.top + 140, 1);
                    if (allowed.getInt(parent) != 127)
                        throw new IllegalStateException("Right-click must clear filter to any card");
                    // Counts one selection per company and size, so a pass reports 12.
                    cases++;
                    if (!"Any card".equals(parent.companyLabel()))
                        throw new IllegalStateException("Cleared filter label is stale");
                    // Both mouse buttons must also clear a filter set directly, without going
                    // through the selector.
                    for (int button = 0; button < 2; button++) {
                        allowed.setInt(parent, 1 << company);
                        parent.func_73864_a(layout.controlsX + 40, layout.top + 140, button);
                        if (allowed.getInt(parent) != 127)
                            throw new IllegalStateException("Company label click must clear filter");
                    }
                }
                // Double-size target; the orthographic projection below still uses GUI units, with
                // depth range 1000 to 3000 and the view pushed to -2000.
                Framebuffer frame =
                        new Framebuffer(size[0] * 2, size[1] * 2, true);
                GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
                GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                GlStateManager.func_179094_E();
                GlStateManager.func_179096_D();
                GlStateManager.func_179130_a(0.0D, size[0], size[1], 0.0D,
                        1000.0D, 3000.0D);
                GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                GlStateManager.func_179094_E();
                GlStateManager.func_179096_D();
                GlStateManager.func_179109_b(0.0F, 0.0F, -2000.0F);
                try {
                    // The snapshot is taken with only company 1 selected.
                    allowed.setInt(parent, 2);
                    frame.func_147610_a(true);
                    GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                    parent.func_73863_a(-1, -1, 0.0F);
                    ImageIO.write(ScreenShotHelper.func_186719_a(
                            frame.field_147621_c, frame.field_147618_d, frame), "png",
                            new File(output, "door-company-filter-" + size[0] + ".png"));
                } finally {
                    // Matrices are popped in reverse push order, and the main framebuffer is
                    // rebound so later rendering is not sent to the deleted target.
                    GlStateManager.func_179121_F();
                    GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                    GlStateManager.func_179121_F();
                    GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                    GL11.glPopAttrib();
                    frame.func_147608_a();
                    mc.func_147110_a().func_147610_a(true);
                }
            }
        } finally {
            mc.field_71439_g.field_71071_by.func_70299_a(0, held);
            mc.func_147108_a(previous);
            mc.field_71439_g.field_71070_bA = mc.field_71439_g.field_71069_bz;
        }
        // Fresh tiles check persistence: both key readers must report the saved mask, and only
        // card metadata equal to the company is authorized, with 0 and every other company
        // refused.
        for (int company = 1; company < 7; company++) {
            TileEntitySpaceDoor door = new TileEntitySpaceDoor();
            door.configureSecurity(2, 1 << company);
            TileEntitySpaceDoor saved = new TileEntitySpaceDoor();
            saved.func_145839_a(door.func_189515_b(new NBTTagCompound()));
            if (saved.keyReader().effectiveAllowed() != (1 << company)
                    || saved.keyReader(1).effectiveAllowed() != (1 << company))
                throw new IllegalStateException("Company filter persistence");
            for (int other = 0; other < 7; other++)
                if (saved.keyReader().authorized(new ItemStack(ModItems.ACCESS_CARD, 1, other))
                        != (other == company)) throw new IllegalStateException("Company filter authorization");
        }
        System.out.println("[evmevel][reprolab] door-company-filter PASS selections=" + cases
                + " two dialog sizes six companies company-name label left/right-click clear inventory-safe selection both-reader persistence authorization");
    }
}
