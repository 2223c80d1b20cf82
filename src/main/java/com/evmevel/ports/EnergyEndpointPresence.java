/*
 * Reports whether a tile entity exposes energy on a side. The Forge energy capability is checked
 * first, and a public canConnectEnergy(EnumFacing) method is the fallback. Method handles are
 * resolved once per class.
 */
package com.evmevel.ports;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.energy.CapabilityEnergy;

/** Detects an energy endpoint via the Forge capability or a public canConnectEnergy(EnumFacing) method. */
public final class EnergyEndpointPresence {
    /**
     * Caches a handle per class, or null when the method cannot be found.
     */
    private static final ClassValue<MethodHandle> LEGACY = new ClassValue<MethodHandle>() {
        @Override
        protected MethodHandle computeValue(Class<?> type) {
            try {
                return MethodHandles.publicLookup()
                    .findVirtual(type, "canConnectEnergy", MethodType.methodType(boolean.class, EnumFacing.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, EnumFacing.class));
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                return null;
            }
        }
    };

    public static boolean connected(TileEntity tile, EnumFacing side) {
        if (tile == null || tile.func_145837_r()) return false;
        if (tile.getCapability(CapabilityEnergy.ENERGY, side) != null) return true;
        MethodHandle legacy = LEGACY.get(tile.getClass());
        if (legacy == null) return false;
        try {
            return (boolean) legacy.invokeExact((Object)tile, side);
        } catch (Throwable unavailable) {
            // Errors other than LinkageError propagate; every other throwable counts as not
            // connected.
            if (unavailable instanceof Error && !(unavailable instanceof LinkageError)) {
                throw (Error)unavailable;
            }
            return false;
        }
    }

    private EnergyEndpointPresence() {}
}
