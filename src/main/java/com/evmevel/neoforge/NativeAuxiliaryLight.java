package com.evmevel.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

/** Minimal adapter over the NeoForge auxiliary-light interface. */
public final class NativeAuxiliaryLight {
    /** Must run on the owning server thread; returns whether the stored light changed. */
    public static boolean publish(Level level, BlockPos position, int emission) {
        // Only server levels are checked; any other level passes on the calling thread.
        if (level instanceof ServerLevel serverLevel && !serverLevel.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "Auxiliary light publication requires owning server thread");
        }
        // Light ranges from 0 to 15, so 20 is stored as 15 and -3 as 0.
        final int clamped = Math.max(0, Math.min(15, emission));
        final var manager = level.getAuxLightManager(position);
        // With no manager, or the same value already stored, nothing is written.
        if (manager == null || manager.getLightAt(position) == clamped) return false;
        manager.setLightAt(position, clamped);
        return true;
    }

    /** Reads the auxiliary light at the position, or 0 when there is no manager. */
    public static int read(BlockGetter level, BlockPos position) {
        final var manager = level.getAuxLightManager(position);
        return manager == null ? 0 : manager.getLightAt(position);
    }

    private NativeAuxiliaryLight() {}
}
