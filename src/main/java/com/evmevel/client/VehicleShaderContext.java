package com.evmevel.client;

import com.evmevel.EvmeVel;

import java.lang.reflect.Method;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/**
 * Owns the optional OptiFine shader material capture used by vehicle geometry.
 */
final class VehicleShaderContext {
    private static final Method PUSH;
    private static final Method POP;
    static {
        Method push = null;
        Method pop = null;
        try {
            Class<?> owner = Class.forName("net.optifine.shaders.SVertexBuilder");
            push = owner.getMethod("pushEntity", IBlockState.class, BlockPos.class,
                    IBlockAccess.class, BufferBuilder.class);
            pop = owner.getMethod("popEntity", BufferBuilder.class);
        } catch (ClassNotFoundException absent) {
            // Normal Vanilla path.
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            // An incompatible OptiFine version must not break rendering.
            EvmeVel.logger.warn("Vehicle shader material capture unavailable; "
                    + "retaining individual wall rendering", unsupported);
        }
        PUSH = push;
        POP = pop;
    }

    static boolean available() {
        return PUSH != null && POP != null;
    }

    /** Pushes the tile's block state only when OptiFine is present and the buffer uses an extended vertex format. */
    static boolean push(TileEntity tile, BufferBuilder buffer) {
        // Returns false without touching the buffer when capture is unavailable or the vertex
        // format size is 32 or less. Callers may pop only after a true result.
        if (!available() || buffer.func_178973_g().func_177338_f() <= 32) return false;

        try {
            PUSH.invoke(null, tile.func_145831_w().func_180495_p(tile.func_174877_v()),
                    tile.func_174877_v(), tile.func_145831_w(), buffer);
            return true;
        } catch (ReflectiveOperationException broken) {
            // Failures after a successful lookup are rethrown unchecked, unlike lookup failures,
            // which are only logged.
            throw new IllegalStateException("Cannot capture vehicle shader material", broken);
        }
    }

    /** Only valid after a successful {@link #push}. */
    static void pop(BufferBuilder buffer) {
        try {
            // POP is null when capture is unavailable, so this must follow a push that returned
            // true.
            POP.invoke(null, buffer);
        } catch (ReflectiveOperationException broken) {
            throw new IllegalStateException("Cannot restore vehicle shader material", broken);
        }
    }

    private VehicleShaderContext() {}
}
