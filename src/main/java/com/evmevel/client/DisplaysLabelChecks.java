/*
 * Checks that each display dialog's tab caption reads the plural "Displays" and fits inside its
 * button, and saves a PNG of each dialog as a record. run first scans the multiblock design
 * surfaces, then builds each listed display block inside a one-cell VehicleWorld so that its
 * dialog receives the tile entity read back through that view. Each dialog, and then a cockpit
 * dialog, is laid out at two widths by check and captured by DialogRenderCapture. A failed
 * condition throws IllegalStateException through require; if all pass, run prints one PASS line
 * with the counts.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockDiagonalHalfConsole;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntitySecuredDisplay;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class DisplaysLabelChecks {
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Displays labels: " + why);
    }

    /**
     * cases counts rendered dialogs, two per block and two for the cockpit, and surfaces counts
     * design surfaces whose id contains "screen".
     */
    static void run(Minecraft mc, File output) throws Exception {
        int cases = 0, surfaces = 0;
        for (FrameMachineDesign design : FrameMachineDesign.all())
            for (FrameMachineDesign.Surface surface : design.surfaces)
                if (surface.id.toLowerCase(Locale.ROOT).contains("screen")) {
                    // The id is lower-cased with Locale.ROOT, so ids such as "Screen" or "SCREEN"
                    // also match under any default locale, and each match must carry the exact
                    // label "Displays".
                    require(surface.label.equals("Displays"), "multiblock surface label " + design.design + "/" + surface.id);
                    surfaces++;
                }
        for (String id : new String[]{"programmable_viewscreen", "programmable_console",
                "programmable_half_console", "programmable_diagonal_half_screen", "navigation_table_flat"}) {
            // Each id is looked up in the "evmevel" namespace, and its default state and a
            // template tile at the origin are built from it.
            Block block = Block.func_149684_b("evmevel:" + id);
            IBlockState state = block.func_176223_P();
            TileEntity template = block.createTileEntity(mc.field_71441_e, state);
            template.func_174878_a(BlockPos.field_177992_a);
            // The template's saved NBT becomes a single cell of a display structure, so the tile
            // the dialog gets is rebuilt from that data and is not the template object.
            VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(Collections.singletonList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a, state, template.func_189515_b(new NBTTagCompound())))));
            TileEntity raw = view.func_175625_s(BlockPos.field_177992_a);
            // A secured display tile gets the navigation table dialog with a token-slot container;
            // otherwise the block class decides, and any other block gets the animated screen
            // selector.
            GuiScreen gui = raw instanceof TileEntitySecuredDisplay
                    ? new GuiNavigationTable(new ContainerTokenSlot(mc.field_71439_g.field_71071_by,
                        (TileEntitySecuredDisplay)raw))
                    : block instanceof BlockProgrammableHalfConsole
                    ? new GuiProgrammableHalfConsole(mc.field_71439_g.field_71071_by,
                        (TileEntityAnimatedScreenSelector)raw)
                    : block instanceof BlockDiagonalHalfConsole
                    ? new GuiProgrammableInput(mc.field_71439_g.field_71071_by,
                        (TileEntityAnimatedScreenSelector)raw)
                    : new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by,
                        (TileEntityAnimatedScreenSelector)raw);
            // Each dialog is checked at a compact and a wide width, both 320 pixels tall, before
            // capture.
            for (int width : new int[]{320, 480}) {
                check(mc, gui, width);
                ImageIO.write(DialogRenderCapture.image(mc, gui, width, 320), "png",
                        new File(output, "displays-tab-" + id + "-" + width + ".png"));
                cases++;
            }
        }
        // The cockpit tile is built directly rather than through a block, joined to the client
        // world and placed at 2048, 128, 2048.
        TileEntityCockpit tile = new TileEntityCockpit("cockpit");
        tile.func_145834_a(mc.field_71441_e);
        tile.func_174878_a(new BlockPos(2048, 128, 2048));
        GuiCockpit cockpit = new GuiCockpit(new ContainerCockpit(tile, null));
        for (int width : new int[]{320, 600}) {
            check(mc, cockpit, width);
            ImageIO.write(DialogRenderCapture.image(mc, cockpit, width, 320), "png",
                    new File(output, "displays-tab-cockpit-" + width + ".png"));
            cases++;
        }
        System.out.println("[evmevel][reprolab] displays-labels PASS rendered-dialogs=" + cases
                + " constructor-surfaces=" + surfaces
                + " screen/console/half/diagonal/navigation/cockpit compact-and-wide captions fit");
    }

    /**
     * Laying the screen out at the given width fills its button list, which is then read by
     * reflection under either of its two field names.
     */
    private static void check(Minecraft mc, GuiScreen gui, int width) {
        gui.func_146280_a(mc, width, 320);
        @SuppressWarnings("unchecked")
        List<GuiButton> buttons = (List<GuiButton>)ReflectionHelper.getPrivateValue(GuiScreen.class, gui,
                "buttonList", "field_146292_n");
        boolean displays = false;
        for (GuiButton button : buttons) {
            // A caption of exactly "Display" or "Screen" fails at once, even if a "Displays"
            // button is also present.
            require(!button.field_146126_j.equals("Display") && !button.field_146126_j.equals("Screen"),
                    "singular tab caption survived");
            if (button.field_146126_j.equals("Displays")) {
                displays = true;
                // The caption needs 6 pixels to spare: a button 60 wide allows text up to 54 wide.
                require(mc.field_71466_p.func_78256_a(button.field_146126_j) <= button.field_146120_f - 6,
                        "Displays caption clipped");
            }
        }
        // The dialog fails if no button carries the caption "Displays".
        require(displays, "Displays tab missing " + gui.getClass().getSimpleName());
    }

    private DisplaysLabelChecks() {}
}
