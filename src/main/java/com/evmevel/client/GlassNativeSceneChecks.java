/*
 * Drives a scripted client render capture across repeated tick calls, which return true once it
 * has finished. The first call prepares the world on the integrated server thread and blocks until
 * that work completes. In one mode it moves the player into an existing scene; in the other it
 * clears an area, rebuilds a structure of cells at BASE and fixes the time of day. Later calls
 * wait until the expected blocks and tile entities exist on the client, then render frames for
 * each yaw in ANGLES, sampling glazing sort time and writing one screenshot per angle. All
 * progress is kept in static fields, so one process carries out a single run.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;

final class GlassNativeSceneChecks
{
    /**
     * Origin for the structure cells; the cleared box runs from -1 to 17 horizontally and 0 to 8
     * vertically around it.
     */
    private static final BlockPos BASE = new BlockPos(112, 80, 112);
    /**
     * Camera yaws in degrees, captured in this order with one screenshot each.
     */
    private static final float[] ANGLES = { 90.5F, 94F, 110F };

    /**
     * 0 means the world still needs setting up, 1 means waiting and capturing, and 3 means
     * finished.
     */
    private static int stage;
    /**
     * Frames counted for the current angle; reset to 0 when the next angle starts.
     */
    private static int frames;
    private static int angle;
    /**
     * Sort timing accumulators in nanoseconds, covering only the sampled frames of the current
     * angle.
     */
    private static long sortTotal;
    private static long sortMax;
    private static int samples;
    /**
     * Cells expected at BASE; an empty list in existing-scene mode, so the per-cell wait passes at
     * once.
     */
    private static List<VehicleStructure.Cell> cells;

    /**
     * Returns false while more ticks are needed and true once every angle has been captured.
     * Throws if a single angle takes more than 600 frames.
     */
    static boolean tick(final Minecraft mc, final File output) throws Exception
    {
        if (stage == 3) return true;
        // Close any open screen and keep the player in creative while frames are captured.
        mc.field_71474_y.field_82881_y = false;
        mc.field_71439_g.func_71053_j();
        mc.field_71442_b.func_78746_a(GameType.CREATIVE);

        if (stage == 0)
        {
            // The evmevel.glassExistingScene system property picks the existing-scene mode instead
            // of rebuilding the structure.
            if (Boolean.getBoolean("evmevel.glassExistingScene"))
            {
                cells = Collections.emptyList();
                // The lambda runs on the server thread, and get() blocks until it finishes, so the
                // player has been moved before the next tick.
                mc.func_71401_C().func_152344_a(() ->
                {
                    final EntityPlayerMP p = mc.func_71401_C().func_184103_al()
                            .func_177451_a(mc.field_71439_g.func_110124_au());
                    p.func_71033_a(GameType.CREATIVE);
                    p.field_71075_bZ.field_75100_b = false;
                    p.func_71016_p();
                    // Places the player at fixed coordinates facing yaw 90.5 with pitch 0, which
                    // matches ANGLES[0].
                    p.field_71135_a.func_147364_a(-133.562D, 83D, 200.623D, 90.5F, 0F);
                }).get();
                stage = 1;
                return false;
            }
            // Rebuild the perpendicular display-order structure at BASE and place the player
            // beside it.
            cells = GlassDisplayOrderChecks.perpendicular(mc, false).structure.cells;
            mc.func_71401_C().func_152344_a(() ->
            {
                final EntityPlayerMP p = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                p.func_71033_a(GameType.CREATIVE);
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                // Clears the inclusive box from BASE - (1, 0, 1) to BASE + (17, 8, 17), which is
                // 19 by 9 by 19 blocks, so no old blocks remain before the cells are placed.
                for (final BlockPos at : BlockPos.func_177980_a(
                        BASE.func_177982_a(-1, 0, -1), BASE.func_177982_a(17, 8, 17)))
                {
                    p.field_70170_p.func_175698_g(at);
                }
                for (final VehicleStructure.Cell c : cells)
                {
                    // Cell positions are relative to BASE.
                    final BlockPos at = BASE.func_177971_a(c.pos);
                    p.field_70170_p.func_180501_a(at, c.state, 3);
                    if (c.hasTileData())
                    {
                        final NBTTagCompound tag = c.tileData();
                        // The stored tile data is given the absolute coordinates, so the tile
                        // entity created from it belongs to the block just placed.
                        tag.func_74768_a("x", at.func_177958_n());
                        tag.func_74768_a("y", at.func_177956_o());
                        tag.func_74768_a("z", at.func_177952_p());
                        // Removes the tile entity created when the state was set, then installs
                        // the one loaded from the cell's NBT.
                        p.field_70170_p.func_175713_t(at);
                        final TileEntity te = TileEntity.func_190200_a(p.field_70170_p, tag);
                        p.field_70170_p.func_175690_a(at, te);
                        te.onLoad();
                        // Send a block update so clients pick up the replaced tile entity.
                        p.field_70170_p.func_184138_a(at, c.state, c.state, 3);
                    }
                }
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.field_71069_bz.func_75142_b();
                // Fixed daytime with the daylight cycle stopped.
                p.field_70170_p.func_72877_b(6000L);
                p.field_70170_p.func_72912_H().func_76084_b(false);
                // Puts the camera at BASE + (12.438, 3, 15.623) facing yaw 110.
                p.field_71135_a.func_147364_a(BASE.func_177958_n() + 12.438D,
                        BASE.func_177956_o() + 3D, BASE.func_177952_p() + 15.623D, 110F, 0F);
            }).get();
            stage = 1;
            return false;
        }

        // The limit applies to each angle, because frames is reset between angles; the exception
        // message records the stage and the player's position.
        if (++frames > 600)
            throw new IllegalStateException("Native glass scene did not settle stage=" + stage
                    + " player=" + mc.field_71439_g.func_180425_c());

        // In existing-scene mode, waits until the glass tile entity at the fixed position has
        // loaded on the client.
        if (Boolean.getBoolean("evmevel.glassExistingScene")
                && !(mc.field_71441_e.func_175625_s(new BlockPos(-134, 83, 199))
                instanceof TileEntityProgrammableGlass))
            return false;
        // Nothing is rendered until every cell's block and a tile entity are present on the
        // client.
        for (final VehicleStructure.Cell c : cells)
        {
            if (mc.field_71441_e.func_180495_p(BASE.func_177971_a(c.pos)).func_177230_c()
                    != c.state.func_177230_c()
                    || mc.field_71441_e.func_175625_s(BASE.func_177971_a(c.pos)) == null)
                return false;
        }

        // Current and previous yaw are set to the same value, so partial-tick interpolation yields
        // exactly this angle.
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = ANGLES[angle];
        mc.field_71439_g.field_70127_C = 0F;
        mc.field_71439_g.field_70125_A = 0F;
        // Render one frame with glazing render-order sampling active.
        GlazingRenderOrder.begin(mc.field_71441_e);
        try
        {
            // Renders a full frame at partial tick 1; end() runs even if rendering throws, so
            // render-order sampling never stays active.
            mc.field_71460_t.func_181560_a(1F, System.nanoTime());
        }
        finally { GlazingRenderOrder.end(); }
        // Gives chunk updates up to 50 ms past the current time, so rebuilt chunks can be uploaded
        // between frames.
        mc.field_71438_f.func_174967_a(System.nanoTime() + 50_000_000L);
        // The first 10 frames of each angle are skipped as warm-up; with capture at frame 40, each
        // angle averages 30 samples (frames 11 to 40).
        if (frames > 10)
        {
            sortTotal += GlazingRenderOrder.sortNanos;
            sortMax = Math.max(sortMax, GlazingRenderOrder.sortNanos);
            ++samples;
        }
        if (frames < 40) return false;

        // Dividing by at least 1 avoids division by zero, and dividing by 1000 turns nanoseconds
        // into microseconds.
        System.out.println("[evmevel] glazing-scene yaw=" + ANGLES[angle]
                + " " + GlazingRenderOrder.diagnostics
                + " late=" + GlazingRenderOrder.lateDraws
                + " sort-us-mean=" + sortTotal / Math.max(1, samples) / 1000
                + " max=" + sortMax / 1000);
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output,
                "glass-display-order_native_" + ANGLES[angle] + ".png"));
        // Moves to the next yaw and resets the per-angle counters; the cell wait runs again before
        // that angle's frames.
        if (++angle < ANGLES.length)
        {
            frames = 0;
            sortMax = 0;
            sortTotal = 0;
            samples = 0;
            return false;
        }
        // Stage 3 makes every later call return true straight away.
        stage = 3;
        final boolean existing = Boolean.getBoolean("evmevel.glassExistingScene");
        System.out.println("[evmevel] glass-native-scene "
                + (existing ? "CAPTURE" : "PASS")
                + " native chunk/TESR composition camera angles=" + Arrays.toString(ANGLES));
        return true;
    }

    private GlassNativeSceneChecks() {}
}
