/*
 * Reports render-pass state for vehicle drawing. shadow reads an optional shader flag through a
 * field looked up once by reflection. glazing returns the Forge render pass, or -1 inside a
 * VehicleWorld.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;

import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;

/** Resolves the active render pass. */
public final class VehicleRenderPass {
    /** Looked up once; null when OptiFine shaders are absent. */
    private static final Field SHADOW = shadowField();
    /**
     * Limits the read-failure warning to one log entry.
     */
    private static boolean warned;

    /**
     * Loads the class without initializing it. A missing class returns null quietly; other
     * reflective or linkage failures log a warning and also return null, so shadow then reports
     * false.
     */
    private static Field shadowField() {
        try {
            return Class.forName("net.optifine.shaders.Shaders", false,
                    VehicleRenderPass.class.getClassLoader()).getField("isShadowPass");
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            EvmeVel.logger.warn("Optional shader pass detection unavailable", incompatible);
            return null;
        }
    }

    /** Current frame's shader pass; never cached across frames. */
    public static boolean shadow() {
        if (SHADOW == null) return false;
        try {
            return SHADOW.getBoolean(null);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            if (!warned) {
                warned = true;
                EvmeVel.logger.warn("Cannot read optional shader pass state", unavailable);
            }
            return false;
        }
    }

    private VehicleRenderPass() { }

    static int glazing(World world) {
        return world instanceof VehicleWorld ? -1 : MinecraftForgeClient.getRenderPass();
    }
}
