/*
 * Drives the stair configuration dialog through the real client and integrated server, one
 * scripted step per tick counted in a static field. At set ticks it places and syncs a stair,
 * opens the dialog through the server GUI handler, and moves the size slider and orientation
 * control. After each change it checks that server and client tiles hold the expected tread and
 * roll. It also captures one rendered frame through a temporary render-tick listener. The static
 * state is never reset, so the script runs once per game session.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketBlockChange;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Opens the stair dialog through the server GUI handler and checks the synchronized geometry. */
public final class StairDialogLiveChecks {
    private static final BlockPos POS = new BlockPos(300, 40, 146);
    private static int ticks;
    private static boolean captured;

    /**
     * `GuiScreen`'s button list is read by reflection, trying both of the field names passed to
     * the helper; an access failure becomes an unchecked exception.
     */
    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(GuiProgrammableWall gui) {
        try {
            Field field = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
            return (List<GuiButton>) field.get(gui);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static GuiButton button(GuiProgrammableWall gui, int id) {
        return buttons(gui).stream().filter(b -> b.field_146127_k == id).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing stair control " + id));
    }

    /**
     * Returns true on tick 110 when the script finishes and on every later tick, and false before
     * that. Server work is scheduled and waited on with `get()`, so the client thread blocks until
     * the task has run and exceptions inside it surface here.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (++ticks == 1) {
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                world.func_180501_a(POS, ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P(), 2);
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                player.field_71134_c.func_73076_a(GameType.CREATIVE);
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                // The player is made a flying creative player and placed two blocks south and one
                // block up from the stair.
                player.func_70634_a(POS.func_177958_n() + 0.5D, POS.func_177956_o() + 1, POS.func_177952_p() + 2);
            }).get();
        }
        if (ticks == 20) {
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                // Resending the block and its tile data makes sure the client has the stair before
                // the GUI opens, so the client dialog finds the block at the position.
                player.field_71135_a.func_147359_a(new SPacketBlockChange(world, POS));
                player.field_71135_a.func_147359_a(world.func_175625_s(POS).func_189518_D_());
                player.openGui(EvmeVel.instance, 0, world, POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
            }).get();
        }
        if (ticks == 50) {
            if (!(mc.field_71462_r instanceof GuiProgrammableWall)) {
                throw new IllegalStateException("Stair dialog did not open through server GUI handler: "
                        + mc.field_71462_r + " block=" + mc.field_71441_e.func_180495_p(POS));
            }
            GuiProgrammableWall gui = (GuiProgrammableWall) mc.field_71462_r;
            GuiButton slider = button(gui, 130);
            // Presses and releases the slider four pixels inside its left edge, then triggers the
            // orientation button once. Tick 70 expects tread 1 with roll 1.
            gui.func_73864_a(slider.field_146128_h + 4, slider.field_146129_i + 10, 0);
            gui.func_146286_b(slider.field_146128_h + 4, slider.field_146129_i + 10, 0);
            gui.func_146284_a(button(gui, 131));
        }
        if (ticks == 70) {
            check(mc, 1, 1);
            GuiProgrammableWall gui = (GuiProgrammableWall) mc.field_71462_r;
            if ("true".equals(System.getenv("VANDOR_LABS_TEXTURE_SEARCH_CHECKS"))) {
                TextureSearchLiveChecks.type(gui);
            }
            // The listener is registered here, and tick 72 requires it to have fired; at least one
            // render tick must pass between these two ticks.
            MinecraftForge.EVENT_BUS.register(new Capture(output));
        }
        if (ticks == 72) {
            if (!captured) throw new IllegalStateException("Stair dialog normal rendered frame was not captured");
            GuiProgrammableWall gui = (GuiProgrammableWall) mc.field_71462_r;
            if ("true".equals(System.getenv("VANDOR_LABS_TEXTURE_SEARCH_CHECKS"))) {
                TextureSearchLiveChecks.clear(gui);
            }
            GuiButton orientation = button(gui, 131);
            // A right mouse press (button 1) on the orientation control must step the roll back,
            // which tick 90 checks as roll 0.
            gui.func_73864_a(orientation.field_146128_h + 4, orientation.field_146129_i + 8, 1);
        }
        if (ticks == 90) {
            check(mc, 1, 0);
            GuiProgrammableWall gui = (GuiProgrammableWall) mc.field_71462_r;
            GuiButton slider = button(gui, 130);
            // Presses the slider four pixels inside its right edge; tick 110 expects tread 8 with
            // roll 0.
            gui.func_73864_a(slider.field_146128_h + slider.field_146120_f - 4, slider.field_146129_i + 10, 0);
            gui.func_146286_b(slider.field_146128_h + slider.field_146120_f - 4, slider.field_146129_i + 10, 0);
        }
        if (ticks == 110) {
            check(mc, 8, 0);
            mc.field_71439_g.func_71053_j();
            System.out.println("[evmevel][reprolab] stair-dialog-live PASS real server container slider packet left/right orientation updates synchronized geometry");
            return true;
        }
        return ticks > 110;
    }

    /** Captures the framebuffer once after the dialog has rendered. */
    public static final class Capture {
        /**
         * Directory that receives the captured PNG files.
         */
        private final File output;
        Capture(File output) { this.output = output; }

        @SubscribeEvent
        public void rendered(TickEvent.RenderTickEvent event) {
            // Acts only at the end phase of a render tick, and only while the dialog is the
            // current screen, so the image shows the finished dialog frame.
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.func_71410_x();
            if (!(mc.field_71462_r instanceof GuiProgrammableWall)) return;
            try {
                BufferedImage image = ScreenShotHelper.func_186719_a(
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                ImageIO.write(image, "png", new File(output, "stair-size-sideways-dialog.png"));
                if ("true".equals(System.getenv("VANDOR_LABS_TEXTURE_SEARCH_CHECKS"))) {
                    ImageIO.write(image, "png", new File(output, "texture-search-vand.png"));
                }
                captured = true;
            } catch (IOException failure) {
                throw new IllegalStateException("Stair dialog rendered capture", failure);
            } finally {
                // Unregistering in `finally` limits the listener to one capture attempt. On a
                // write failure, `captured` stays false and the exception propagates.
                MinecraftForge.EVENT_BUS.unregister(this);
            }
        }
    }

    /**
     * Checks the server tile first and the client tile second, so a failure tells an unapplied GUI
     * packet apart from missing synchronization back to the client.
     */
    private static void check(Minecraft mc, int tread, int roll) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                    mc.func_71401_C().func_71218_a(0).func_175625_s(POS);
            if (tile.stairTread() != tread || tile.stairRoll() != roll) {
                throw new IllegalStateException("Stair GUI packet did not apply on server");
            }
        }).get();
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(POS);
        if (tile.stairTread() != tread || tile.stairRoll() != roll) {
            throw new IllegalStateException("Stair settings not synchronized to client");
        }
    }
}
