/*
 * Records animation frames of two cockpit tiles at fixed world positions for
 * DocumentationRenderCapture, rendering each frame through TECockpit. The first cockpit is
 * captured once per mechanism, with its motion tag rebuilt on every frame; the second steps
 * through a fixed height sequence. Each tile's state is snapshotted first and restored in a
 * finally block, so it is put back even if capture throws.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCockpit;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

final class CockpitAnimationDocumentation {
    static void run(Minecraft mc, File output) throws Exception {
        TileEntityCockpit tile = (TileEntityCockpit) mc.field_71441_e.func_175625_s(new BlockPos(222, 30, 128));
        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
        try {
            for (String mechanism : new String[] {"ScreenLift", "SeatSlide"}) {
                DocumentationRenderCapture.capture(output,
                        "cockpit-" + (mechanism.equals("ScreenLift") ? "screens" : "seat"), 80,
                        mechanism.equals("SeatSlide") ? 2.45 : 2.15, 28, -28, 1.0, 0.65,
                        mechanism.equals("SeatSlide") ? 0.5 : 0.1,
                        frame -> {
                            NBTTagCompound tag = saved.func_74737_b();
                            tag.func_74768_a("CockpitSideTexture", -1);
                            NBTTagCompound motion = new NBTTagCompound();
                            // Frames below 40 move toward the target and later frames move back
                            // from 1.0. The start time lags the world clock by frame%40 minus 5,
                            // so frame 12 started 7 ticks ago and frames 0 through 5 all show the
                            // motion just begun.
                            boolean returning = frame >= 40;
                            motion.func_74757_a("Target", !returning);
                            motion.func_74780_a("From", returning ? 1.0 : 0.0);
                            motion.func_74772_a("Started", mc.field_71441_e.func_82737_E()
                                    - Math.max(0, frame % 40 - 5));
                            tag.func_74782_a("Cockpit" + mechanism, motion);
                            tile.func_145839_a(tag);
                            CockpitVisualMotion.authoredFrame(() -> new TECockpit().func_192841_a(
                                    tile, 0, 0, 0, 0, -1, 1));
                        });
            }
        } finally {
            // Undoes the last frame's motion tag by reloading the snapshot.
            tile.func_145839_a(saved);
        }
        TileEntityCockpit chair = (TileEntityCockpit) mc.field_71441_e.func_175625_s(
                new BlockPos(228, 30, 128));
        NBTTagCompound chairSaved = chair.func_189515_b(new NBTTagCompound());
        try {
            DocumentationRenderCapture.capture(output, "advanced-chair-height", 64, 1.55,
                    20, 145, 0.5, 0.65, 0.5,
                    frame -> {
                        chair.func_145839_a(chairSaved);
                        chair.setSideTexture(-1);
                        // Each height holds for 8 frames, so the eight-entry table covers frames 0
                        // to 63; frame 20 gives index 2, height 2.
                        chair.setHeight(new int[] {0, 1, 2, 3, 2, 1, 0, 0}[frame / 8]);
                        new TECockpit().func_192841_a(chair, 0, 0, 0, 0, -1, 1);
                    });
        } finally {
            chair.func_145839_a(chairSaved);
        }
    }
}
