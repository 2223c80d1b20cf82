/*
 * Builds a temporary autopilot setup, checks its dialog at compact and normal sizes, and restores
 * everything afterwards. It places an autopilot block 200 high at the player's x and z, fills the
 * inventory with known stacks, and opens GuiAutopilot. It then checks the two tabs, the single-row
 * hotbar picker and its selections, and that channel text survives a tab round trip, saving
 * screenshots along the way. The finally block puts back the screen, container, inventory, block
 * and tile entity.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityAutopilot;

import java.io.File;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class AutopilotDialogChecks {
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Autopilot dialog: " + message);
    }

    static void run(Minecraft mc, File output) throws Exception {
        // The block at this spot is overwritten, so its state and tile entity are captured first
        // for the finally block.
        BlockPos pos = new BlockPos(mc.field_71439_g.field_70165_t, 200D, mc.field_71439_g.field_70161_v);
        IBlockState original = mc.field_71441_e.func_180495_p(pos);
        TileEntity originalTile = mc.field_71441_e.func_175625_s(pos);
        // A snapshot of the whole inventory as an NBT list, reloaded at the end.
        NBTTagList inventory = mc.field_71439_g.field_71071_by.func_70442_a(new NBTTagList());
        GuiScreen old = mc.field_71462_r;
        net.minecraft.inventory.Container container = mc.field_71439_g.field_71070_bA;
        try {
            // After clearing, hotbar slots 0 to 8 get wool with count i + 1 and metadata i. Slots
            // 0 and 8 are then replaced with the stacks the picker assertions expect, and slot 9
            // gets a stack that must never become selectable.
            mc.field_71439_g.field_71071_by.func_174888_l();
            for (int i = 0; i < 9; ++i)
                mc.field_71439_g.field_71071_by.func_70299_a(i,
                    new ItemStack(net.minecraft.init.Blocks.field_150325_L, i + 1, i));
            mc.field_71439_g.field_71071_by.func_70299_a(0, new ItemStack(net.minecraft.init.Blocks.field_150348_b, 3));
            mc.field_71439_g.field_71071_by.func_70299_a(8, new ItemStack(net.minecraft.init.Blocks.field_150325_L, 7, 14));
            mc.field_71439_g.field_71071_by.func_70299_a(9, new ItemStack(net.minecraft.init.Blocks.field_150340_R, 11));
            mc.field_71441_e.func_180501_a(pos, com.evmevel.blocks.ModBlocks.AUTOPILOT.func_176223_P(), 2);
            TileEntityAutopilot tile = (TileEntityAutopilot) mc.field_71441_e.func_175625_s(pos);
            GuiAutopilot gui = new GuiAutopilot(tile);
            // The dialog's container gets -99, distinct from the values the other dialog checks
            // use.
            gui.field_147002_h.field_75152_c = -99;
            mc.func_147108_a(gui);
            for (int[] size : new int[][] { { 320, 240 }, { 460, 340 } }) {
                gui.func_146280_a(mc, size[0], size[1]);
                @SuppressWarnings("unchecked") List<net.minecraft.client.gui.GuiButton> buttons =
                    ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
                GuiButton general = null;
                GuiButton redstone = null;
                int tabs = 0;
                for (net.minecraft.client.gui.GuiButton button : buttons) {
                    if (!(button instanceof DialogTabButton)) continue;
                    ++tabs;
                    if (button.field_146127_k == 100) general = button;
                    if (button.field_146127_k == 101) redstone = button;
                }
                // Exactly two DialogTabButton instances must exist, with ids 100 and 101.
                require(tabs == 2 && general != null && redstone != null, "General and Redstone are the only tabs");
                // Tabs need equal width, the same y, and a 4-pixel gap: if General sits at x 10
                // with width 60, Redstone must start at 74.
                require(general.field_146120_f == redstone.field_146120_f &&
                    redstone.field_146128_h - general.field_146128_h - general.field_146120_f
                        == 4 &&
                    general.field_146129_i == redstone.field_146129_i,
                    "equal tabs with consistent four-pixel gap");
                InventorySamplePicker picker = (InventorySamplePicker) ReflectionHelper.getPrivateValue(
                    GuiAutopilot.class, gui, "routePicker");
                require(picker != null, "route picker is present directly on General");
                // 162 is nine 18-pixel slots; 34 fits one slot row below the picker's top area.
                require(picker.width == 162 && picker.height == 34, "one nine-slot hotbar row");
                // x + 8 hits the first slot and x + 8 * 18 + 8 (x + 152) the ninth, both at y +
                // 24.
                picker.click(picker.x + 8, picker.y + 24, 0);
                require("minecraft:stone".equals(ReflectionHelper.getPrivateValue(
                    GuiAutopilot.class, gui, "markerId")), "slot zero selects its block");
                picker.click(picker.x + 8 * 18 + 8, picker.y + 24, 0);
                require("minecraft:wool".equals(ReflectionHelper.getPrivateValue(
                    GuiAutopilot.class, gui, "markerId")) &&
                    ((Integer) ReflectionHelper.getPrivateValue(GuiAutopilot.class, gui, "markerMeta")) == 14,
                    "slot eight preserves block metadata");
                // y + 42 is one 18-pixel row lower, where no slot may exist, so the click must
                // report unhandled.
                require(!picker.click(picker.x + 8, picker.y + 42, 0), "no second inventory row can be selected");
                // After a wheel step the first slot must still hold stone, so no scrolling reaches
                // slot 9.
                picker.wheel(picker.x + 8, picker.y + 24, -120);
                picker.click(picker.x + 8, picker.y + 24, 0);
                require("minecraft:stone".equals(ReflectionHelper.getPrivateValue(
                    GuiAutopilot.class, gui, "markerId")), "scrolling cannot expose main inventory");
                require(mc.field_71439_g.field_71071_by.func_70301_a(0).func_190916_E() == 3 &&
                    mc.field_71439_g.field_71071_by.func_70301_a(8).func_190916_E() == 7 &&
                    mc.field_71439_g.field_71071_by.func_70301_a(9).func_190916_E() == 11,
                    "selection never consumes inventory");
                FrameFramebufferChecks.renderDialog(mc, gui,
                    new File(output, "shot_autopilot_combined_hotbar_" + size[0] + ".png"), -1, -1);

                // The action handler is protected in GuiScreen, so it is looked up by either name
                // and invoked reflectively to switch tabs.
                ReflectionHelper.findMethod(net.minecraft.client.gui.GuiScreen.class,
                    "actionPerformed", "func_146284_a", net.minecraft.client.gui.GuiButton.class)
                    .invoke(gui, redstone);
                GuiTextField channels = (GuiTextField) ReflectionHelper.getPrivateValue(
                    GuiAutopilot.class, gui, "channels");
                // A channel draft typed before switching tabs; it must come back unchanged after
                // returning to General.
                channels.func_146180_a("321,322");
                FrameFramebufferChecks.renderDialog(mc, gui,
                    new File(output, "shot_autopilot_receive_" + size[0] + ".png"), -1, -1);
                ReflectionHelper.findMethod(net.minecraft.client.gui.GuiScreen.class,
                    "actionPerformed", "func_146284_a", net.minecraft.client.gui.GuiButton.class)
                    .invoke(gui, general);
                require("321,322".equals(((GuiTextField) ReflectionHelper.getPrivateValue(
                    GuiAutopilot.class, gui, "channels")).func_146179_b()), "tab changes preserve channel draft");
            }
            System.out.println("[evmevel][reprolab] autopilot-dialog-hotbar PASS combined-general " +
                "equal-tabs compact320 normal460 nine-hotbar-slots metadata non-consuming no-main-inventory " +
                "saved-draft");
        } finally {
            mc.func_147108_a(old);
            mc.field_71439_g.field_71070_bA = container;
            mc.field_71439_g.field_71071_by.func_70443_b(inventory);
            // The block state is reset before the saved tile entity is reattached, since setting
            // the block may replace the tile at that position.
            mc.field_71441_e.func_180501_a(pos, original, 2);
            if (originalTile != null) mc.field_71441_e.func_175690_a(pos, originalTile);
        }
    }
}
