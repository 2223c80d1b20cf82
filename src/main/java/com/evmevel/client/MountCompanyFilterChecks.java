/*
 * Tests the Security page company filter of the token-slot screen, using a client-built GUI on a
 * fixture tile for both card and chip credentials at two screen sizes. For each company 1 to 6 it
 * puts a matching stack in hotbar slot 0, cycles the selector, and checks the accepted mask, the
 * label, the open screen and the slot 0 item. The finally block restores slot 0, the previous
 * screen and the player's open container, even when a check throws.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityTokenSlot;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;

final class MountCompanyFilterChecks {
    static void run(Minecraft mc, File output) throws Exception {
        // Keeps the real slot 0 stack so the finally block can put it back.
        ItemStack held = mc.field_71439_g.field_71071_by.func_70301_a(0);
        GuiScreen previous = mc.field_71462_r;
        int cases = 0;
        try {
            //Both credential families (card and chip) at two screen sizes.
            for (boolean chip : new boolean[]{false, true}) {
                for (int[] size : new int[][]{{320, 240}, {460, 340}}) {
                    // The card fixture is at y 32 and the chip fixture at y 34; if either tile is
                    // missing the run stops.
                    TileEntityTokenSlot tile = (TileEntityTokenSlot) mc.field_71441_e.func_175625_s(new BlockPos(270, chip ? 34 : 32, 142));
                    if (tile == null) throw new IllegalStateException("Mount filter fixture missing");
                    GuiTokenSlot gui = new GuiTokenSlot(new ContainerTokenSlot(mc.field_71439_g.field_71071_by, tile));
                    //Sentinel window id for this client-only screen.
                    gui.field_147002_h.field_75152_c = -99;
                    mc.func_147108_a(gui);
                    // Lays the screen out for the chosen size, so the offsets below are checked
                    // against both layouts.
                    gui.func_146280_a(mc, size[0], size[1]);
                    //Switch to the Security page.
                    gui.func_146284_a(new GuiButton(101, 0, 0, "Security"));
                    int left = gui.getGuiLeft() + 12;
                    int top = gui.getGuiTop() + 82;
                    for (int company = 1; company < 7; company++) {
                        // The item damage value is the company index, and the stack of 5 is
                        // renamed so any change to it shows in the equality check.
                        ItemStack sample = new ItemStack(chip ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD, 5, company);
                        sample.func_151001_c("Filter inventory preservation");
                        mc.field_71439_g.field_71071_by.func_70299_a(0, sample);
                        //Re-initialise the screen; the inventory item must survive it.
                        gui.func_146280_a(mc, size[0], size[1]);
                        // A click on the label clears the filter first, then `company` clicks on
                        // the step control walk up from there: company 3 gives mask 1 << 3 = 8.
                        gui.func_73864_a(left + 30, top + 8, 0);
                        for (int step = 0; step < company; step++) gui.func_73864_a(left + 140, top + 8, 0);
                        if (mc.field_71462_r != gui || gui.acceptedCompany() != (1 << company)
                                || !ItemStack.func_77989_b(sample, mc.field_71439_g.field_71071_by.func_70301_a(0)))
                            throw new IllegalStateException("Inline company selector changed window, inventory or company");
                        // Indexed by company number; index 0 is never used.
                        String expected = new String[]{"", "Pinnacle", "Ashiro", "Paladyne", "Vektor", "Seyr", "Vandor"}[company];
                        if (!expected.equals(gui.companyLabel())) throw new IllegalStateException("Mount company label");
                        //Right-click steps back to the previous company.
                        gui.func_73864_a(left + 140, top + 8, 1);
                        int previousCompany = company - 1;
                        // A right click goes back one company, and stepping back from company 1
                        // yields 127, the mask with bits 0 to 6 all set.
                        if (gui.acceptedCompany() != (previousCompany == 0 ? 127 : 1 << previousCompany))
                            throw new IllegalStateException("Right-click selects previous company");
                        //Clicking the label clears the filter.
                        gui.func_73864_a(left + 30, top + 8, company % 2);
                        if (gui.acceptedCompany() != 127 || !gui.companyLabel().equals(chip ? "Any chip" : "Any card"))
                            throw new IllegalStateException("Label click clears to any credential");
                        cases++;
                    }
                }
            }
        } finally {
            mc.field_71439_g.field_71071_by.func_70299_a(0, held);
            mc.func_147108_a(previous);
            // Points the player back at the inventory container rather than the test screen's
            // container.
            mc.field_71439_g.field_71070_bA = mc.field_71439_g.field_71069_bz;
        }
        // A full pass reports 24 cases: two families, two sizes and six companies each.
        System.out.println("[evmevel][reprolab] mount-company-filter PASS cases=" + cases
                + " both families six companies two layouts inline selector inventory-safe left/right cycling label-clear");
    }
}
