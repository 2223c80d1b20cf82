/*
 * detect() probes once, through reflection, for a static int getBlockEntityId(TileEntity) in the
 * shader mod's Shaders class, and keeps a MethodHandle to it. key() calls that handle for each
 * tile entity and returns UNAVAILABLE when the handle is absent or after it has failed once.
 * split() uses those keys to decide whether two neighbours need separate batches.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;

/**
 * Looks up OptiFine's shader block entity id through reflection, for one
 * known OptiFine version only.
 */
final class GlassShaderMaterial {
    /**
     * A sentinel value, marking that no shader id is available.
     */
    static final int UNAVAILABLE = Integer.MIN_VALUE;

    static GlassShaderMaterial detect() {
        MethodHandle material = null;
        try {
            Class<?> config = Class.forName("Config");
            String version = (String) config.getField("VERSION").get(null);
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
            material = find(version, shaders);
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
            // OptiFine is optional.
        }
        return new GlassShaderMaterial(material);
    }

    static MethodHandle find(String version, Class<?> shaders) {
        // Only an exact version string match proceeds; any other version yields no handle.
        if (!"OptiFine_1.12.2_HD_U_G5".equals(version)) return null;
        try {
            Method method = shaders.getDeclaredMethod("getBlockEntityId", TileEntity.class);
            // Both checks ensure that the asType call and the invokeExact call below match the
            // method's real signature.
            if (method.getReturnType() != int.class
                    || !Modifier.isStatic(method.getModifiers())) return null;
            method.setAccessible(true);
            return MethodHandles.lookup().unreflect(method).asType(
                    MethodType.methodType(int.class, TileEntity.class));
        } catch (ReflectiveOperationException | LinkageError | SecurityException unavailable) {
            return null;
        }
    }

    private MethodHandle lookup;

    GlassShaderMaterial(MethodHandle lookup) { this.lookup = lookup; }

    int key(TileEntity source) {
        MethodHandle material = lookup;
        if (material == null) return UNAVAILABLE;
        try {
            // invokeExact needs the (int) cast so that the call site's type matches the
            // (TileEntity)int handle exactly.
            return (int) material.invokeExact(source);
        } catch (Throwable failure) {
            // VM errors and ThreadDeath are rethrown; every other failure turns the lookup off for
            // good.
            if (failure instanceof VirtualMachineError) throw (VirtualMachineError) failure;
            if (failure instanceof ThreadDeath) throw (ThreadDeath) failure;
            // Disable the lookup after its first failure.
            lookup = null;
            if (EvmeVel.logger != null) {
                EvmeVel.logger.warn("Glass shader material lookup unavailable; retaining state-separated batches", failure);
            }
            return UNAVAILABLE;
        }
    }

    /**
     * Example: ids 5 and 5 never split, even across different states. If either id is UNAVAILABLE,
     * the pair splits when the ids differ or the two states are not the same object.
     */
    static boolean split(IBlockState first, int firstMaterial, IBlockState second, int secondMaterial) {
        if (firstMaterial == UNAVAILABLE || secondMaterial == UNAVAILABLE) {
            // Without both shader ids, also split on block state.
            return firstMaterial != secondMaterial || first != second;
        }
        return firstMaterial != secondMaterial;
    }
}
