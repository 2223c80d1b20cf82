/*
 * Drives a scripted, tick-counted client check of the programmable diagonal trapdoor dialog in an
 * integrated-server game. Each call to tick advances a shared counter. At fixed ticks it places
 * the block on the server, opens the dialog for the first player and clicks the direction and side
 * controls with either mouse button. After each round of clicks, check compares the server tile
 * entity with the client copy. Between the first check and the next clicks, the dialog is laid out
 * at two sizes, checked for overlap and saved as screenshots.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class DiagonalTrapdoorDirectionLiveChecks {
    /**
     * Fixed position where the trapdoor is placed and whose tile entity every check reads.
     */
    private static final BlockPos POS = new BlockPos(300, 40, 146);

    /**
     * Counts calls to tick and is never reset here, so the scripted sequence runs once per class
     * load.
     */
    private static int ticks;

    /**
     * Reads the screen's live button list by reflection, looking the field up under either of its
     * two names.
     */
    private static List<GuiButton> buttons(GuiProgrammableTrapdoor gui) throws Exception {
        Field field = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
        return (List<GuiButton>) field.get(gui);
    }

    /**
     * Returns the first button with the matching id and throws if there is none, so a missing
     * control stops the run instead of clicking nothing.
     */
    private static GuiButton control(GuiProgrammableTrapdoor gui, int id) throws Exception {
        return buttons(gui).stream().filter(button -> button.field_146127_k == id).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing trapdoor control " + id));
    }

    static boolean tick(Minecraft mc, File output) throws Exception {
        ++ticks;

        // The block is set inside a server-side task and get() waits for it, so the block exists
        // before any later step and an exception in the task surfaces here.
        if (ticks == 1) mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            world.func_180501_a(POS, ModBlocks.PROGRAMMABLE_DIAGONAL_TRAPDOOR.func_176223_P(), 3);
        }).get();
        // The dialog is opened from the server side for the first listed player, so the client
        // screen appears only after a round trip; the check at tick 50 allows for that delay.
        if (ticks == 20) mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            player.openGui(EvmeVel.instance, 9, player.field_70170_p,
                    POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
        }).get();
        if (ticks == 50) {
            if (!(mc.field_71462_r instanceof GuiProgrammableTrapdoor)) {
                throw new IllegalStateException("Trapdoor server dialog did not open");
            }
            GuiProgrammableTrapdoor gui = (GuiProgrammableTrapdoor) mc.field_71462_r;
            GuiButton direction = control(gui, 9);
            // Each click lands eight pixels inside the control's top-left corner; button 0 is used
            // here and button 1 later, so both mouse buttons are covered.
            gui.func_73864_a(direction.field_146128_h + 8, direction.field_146129_i + 8, 0);
            GuiButton side = control(gui, 10);
            gui.func_73864_a(side.field_146128_h + 8, side.field_146129_i + 8, 0);
        }
        if (ticks == 70) {
            // After one button-0 click on each control, the direction must be flipped and the
            // hinge moved from 0 to 1.
            check(mc, true, 1);
            GuiProgrammableTrapdoor gui = (GuiProgrammableTrapdoor) mc.field_71462_r;
            // Re-lays out the dialog at a compact and a large size; the direction control's bottom
            // edge (top plus height) must stay strictly above the Done button's top.
            for (int[] size : new int[][] {{320, 240}, {460, 340}}) {
                gui.func_146280_a(mc, size[0], size[1]);
                GuiButton direction = control(gui, 9);
                GuiButton done = control(gui, 4);
                if (direction.field_146129_i + direction.field_146121_g
                        >= done.field_146129_i) {
                    throw new IllegalStateException("Rotation control overlaps Done");
                }
                // Draws into the main framebuffer with the mouse at -1,-1 so no control is
                // hovered, then saves a screenshot named by width, e.g.
                // diagonal-trapdoor-direction-320.png.
                mc.func_147110_a().func_147610_a(true);
                GlStateManager.func_179086_m(16640);
                mc.field_71460_t.func_78478_c();
                gui.func_73863_a(-1, -1, 0f);
                ImageIO.write(ScreenShotHelper
                                .func_186719_a(mc.field_71443_c, mc.field_71440_d,
                                        mc.func_147110_a()),
                        "png", new File(output, "diagonal-trapdoor-direction-"
                                + size[0] + ".png"));
            }
            // Restores the layout for the real scaled resolution so the button coordinates used by
            // the following clicks match the screen.
            ScaledResolution resolution = new ScaledResolution(mc);
            gui.func_146280_a(mc, resolution.func_78326_a(), resolution.func_78328_b());
            GuiButton direction = control(gui, 9);
            // Button 1 on both controls should undo the earlier clicks: direction back to
            // unflipped and hinge from 1 back to 0, checked at tick 90.
            gui.func_73864_a(direction.field_146128_h + 8, direction.field_146129_i + 8, 1);
            GuiButton side = control(gui, 10);
            gui.func_73864_a(side.field_146128_h + 8, side.field_146129_i + 8, 1);
        }
        if (ticks == 90) {
            check(mc, false, 0);
            GuiProgrammableTrapdoor gui = (GuiProgrammableTrapdoor) mc.field_71462_r;
            GuiButton side = control(gui, 10);
            // Button 1 on the side control at hinge 0 wraps it to 2, which is checked at tick 110.
            gui.func_73864_a(side.field_146128_h + 8, side.field_146129_i + 8, 1);
        }
        if (ticks == 110) {
            check(mc, false, 2);
            GuiProgrammableTrapdoor gui = (GuiProgrammableTrapdoor) mc.field_71462_r;
            GuiButton side = control(gui, 10);
            // Button 0 at hinge 2 wraps it back to 0, which is checked at tick 130.
            gui.func_73864_a(side.field_146128_h + 8, side.field_146129_i + 8, 0);
        }
        if (ticks == 130) {
            check(mc, false, 0);
            mc.field_71439_g.func_71053_j();
            System.out.println("[evmevel][reprolab] diagonal-trapdoor-direction-dialog"
                    + " PASS real container left/right input server packets client"
                    + " synchronization compact and large layouts");
            return true;
        }
        // Returns false until tick 130 and true on any later call, so a caller that keeps ticking
        // still sees success.
        return ticks > 130;
    }

    /**
     * Verifies the server tile entity first, inside a server task, and then the client world's
     * copy, so a failure shows whether the packet was not applied or its result was not
     * synchronized; the hinge is compared before the direction each time.
     */
    private static void check(Minecraft mc, boolean expected, int hinge) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            TileEntityProgrammableDiagonalTrapdoor tile =
                    (TileEntityProgrammableDiagonalTrapdoor)
                            mc.func_71401_C().func_71218_a(0).func_175625_s(POS);
            if (tile.getHingeSide() != hinge) {
                throw new IllegalStateException("Trapdoor hinge packet did not apply");
            }
            if (tile.isRotationFlipped() != expected) {
                throw new IllegalStateException("Trapdoor direction packet did not apply");
            }
        }).get();
        if (((TileEntityProgrammableDiagonalTrapdoor) mc.field_71441_e.func_175625_s(POS))
                .getHingeSide() != hinge) {
            throw new IllegalStateException("Trapdoor hinge did not synchronize");
        }
        if (((TileEntityProgrammableDiagonalTrapdoor) mc.field_71441_e.func_175625_s(POS))
                .isRotationFlipped() != expected) {
            throw new IllegalStateException("Trapdoor direction did not synchronize");
        }
    }
}
