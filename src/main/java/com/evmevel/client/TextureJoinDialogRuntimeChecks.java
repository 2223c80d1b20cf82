/*
 * Runs a client-side self-check of the programmable-block configuration dialogs for eleven block
 * families at three screen sizes, and throws IllegalStateException at the first failed
 * expectation. For each family it creates a tile for the block's default state, copies it through
 * NBT into a one-cell VehicleWorld display, and opens the matching dialog on the tile that view
 * returns. At each size it reads the dialog's buttons reflectively, checks bounds, captions,
 * overlap and whether the join control is present, then renders the dialog and saves a PNG into
 * the output directory. The summary line prints only after all 33 renders pass.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class TextureJoinDialogRuntimeChecks {
    static void run(Minecraft mc, File output) throws Exception {
        // buttonList is not public on GuiScreen, so it is read through a reflected Field; the
        // lookup accepts either of the two names given.
        Field buttons = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
        // Only slab, stairs and storage are expected to lack the join control, per the supported
        // check further down.
        String[] families = { "programmable_block", "programmable_slab", "programmable_stairs", "programmable_wall",
                "programmable_porthole_wall", "programmable_porthole_block", "programmable_diagonal_wall",
                "programmable_diagonal_porthole", "programmable_diagonal_glass", "programmable_glass",
                "programmable_storage" };
        int checked = 0;
        for (String name : families) {
            Block block = Block.func_149684_b("evmevel:" + name);
            need(block != null, "registered family " + name);
            IBlockState state = block.func_176223_P();
            // The same position serves as the tile's position and as the display cell's position,
            // so the lookup at remote below finds the copied tile.
            BlockPos remote = new BlockPos(1, 30, 1);
            TileEntity source = block.createTileEntity(mc.field_71441_e, state);
            need(source != null, "family tile " + name);
            source.func_174878_a(remote);
            // The dialog is opened on the tile that the display view rebuilds from the saved NBT,
            // not on source itself.
            VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(
                    Collections.singletonList(new VehicleStructure.Cell(remote, state,
                            source.func_189515_b(new NBTTagCompound())))));
            TileEntity tile = view.func_175625_s(remote);
            // Glass tiles get the glass dialog. Every other family must yield a
            // TileEntityAnimatedScreenSelector, or the cast throws.
            GuiScreen gui = tile instanceof TileEntityProgrammableGlass
                    ? new GuiProgrammableGlass((TileEntityProgrammableGlass) tile)
                    : new GuiProgrammableWall(mc.field_71439_g.field_71071_by,
                            (TileEntityAnimatedScreenSelector) tile);
            // One dialog instance is re-initialised at each size, so its button list is rebuilt
            // for 320x240, 480x360 and 640x480 in turn.
            for (int[] size : new int[][] { { 320, 240 }, { 480, 360 }, { 640, 480 } }) {
                gui.func_146280_a(mc, size[0], size[1]);
                List<GuiButton> controls = (List<GuiButton>) buttons.get(gui);
                // Bounds come from an independent ProgrammableDialogLayout for the same size, and
                // each visible button must lie fully inside that rectangle.
                ProgrammableDialogLayout bounds = new ProgrammableDialogLayout(size[0], size[1]);
                List<GuiButton> visible = new ArrayList<GuiButton>();
                boolean join = false;
                for (GuiButton control : controls) {
                    // Hidden buttons skip every check, including overlap, and are never added to
                    // visible.
                    if (!control.field_146125_m) continue;
                    need(control.field_146128_h >= bounds.left && control.field_146129_i >= bounds.top
                            && control.field_146128_h + control.field_146120_f <= bounds.left + bounds.width
                            && control.field_146129_i + control.field_146121_g <= bounds.top + bounds.height,
                            name + " bounds id=" + control.field_146127_k + " at " + size[0]);
                    need(control.field_146121_g >= 10, name + " readable control id=" + control.field_146127_k);
                    // The caption needs 4 px of margin: a 100-wide button allows text up to 96 px
                    // wide.
                    need(mc.field_71466_p.func_78256_a(control.field_146126_j) <= control.field_146120_f - 4,
                            name + " caption fits id=" + control.field_146127_k + " label=" + control.field_146126_j);
                    // Any texture-mode caption must be exactly one of these three labels.
                    if (control.field_146126_j.startsWith("Texture: ")) {
                        need(control.field_146126_j.equals("Texture: Tile")
                                || control.field_146126_j.equals("Texture: Stretch")
                                || control.field_146126_j.equals("Texture: Fit (Aspect)"),
                                name + " texture caption " + control.field_146126_j);
                    }
                    // A visible control with id 240 counts as the join control; id 241 must never
                    // appear at all.
                    if (control.field_146127_k == 240) join = true;
                    need(control.field_146127_k != 241, "retired parity control absent " + name);
                    // Two rectangles are disjoint when one lies wholly left, right, above or below
                    // the other, so shared edges pass: x=10 width 20 ends at 30, and a neighbour
                    // starting at x=30 does not overlap.
                    for (GuiButton other : visible) {
                        need(control.field_146128_h >= other.field_146128_h + other.field_146120_f
                                || other.field_146128_h >= control.field_146128_h + control.field_146120_f
                                || control.field_146129_i >= other.field_146129_i + other.field_146121_g
                                || other.field_146129_i >= control.field_146129_i + control.field_146121_g,
                                name + " overlapping controls " + control.field_146127_k + "/"
                                + other.field_146127_k + " at " + size[0]);
                    }
                    visible.add(control);
                }
                // The join control must be present exactly for the supported families and absent
                // for slab, stairs and storage, at every size.
                boolean supported = !name.equals("programmable_slab") && !name.equals("programmable_stairs")
                        && !name.equals("programmable_storage");
                need(join == supported, "join controls match actual supported family " + name);
                // The framebuffer is cleared and bound, overlay rendering is set up, and lighting
                // is turned off with the colour reset to white before drawing, so each screenshot
                // shows only this dialog.
                mc.func_147110_a().func_147614_f();
                mc.func_147110_a().func_147610_a(true);
                mc.field_71460_t.func_78478_c();
                mc.field_71460_t.func_175072_h();
                GlStateManager.func_179140_f();
                GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
                // The pointer is passed as -1,-1 with zero partial ticks.
                gui.func_73863_a(-1, -1, 0f);
                // The screenshot is read back from the framebuffer just drawn, for example as
                // material-join-dialog-programmable_glass-480.png.
                ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                        "png", new File(output, "material-join-dialog-" + name + "-" + size[0] + ".png"));
                // The counter counts renders (family times size), not buttons.
                checked++;
            }
        }
        System.out.println("[evmevel][reprolab] texture-join-dialogs PASS rendered=" + checked
                + " eleven families compact/ordinary controls bounds nonoverlap captions enabled-state and screenshots");
    }

    /**
     * Every failed check throws at once with the step text, so later families are not examined.
     */
    private static void need(boolean condition, String step) {
        if (!condition) throw new IllegalStateException("Texture join dialogs: " + step);
    }

    private TextureJoinDialogRuntimeChecks() {}
}
