/*
 * Asks Mekanism's block security whether a player may access a block, with the method found by
 * reflection so the code loads whether or not Mekanism is present. The handle is looked up once
 * when the class loads and is bound to the service instance. If the lookup fails, it stays null,
 * and require() then refuses every check instead of allowing it.
 */
package com.evmevel.neoforge.vehicle;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class NativeVehicleMekanismAccess {
    private static final MethodHandle CAN_ACCESS = lookup();

    private static MethodHandle lookup() {
        try {
            Class<?> service = Class.forName("mekanism.api.security.IBlockSecurityUtils");
            MethodType method = MethodType.methodType(boolean.class, UUID.class, Level.class,
                    BlockPos.class, BlockState.class, BlockEntity.class);
            // publicLookup finds the interface method, and binding the INSTANCE field leaves a
            // handle that takes the five checked arguments.
            return MethodHandles.publicLookup().findVirtual(service, "canAccess", method)
                    .bindTo(service.getField("INSTANCE").get(null));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    static void require(UUID actor, Level world, BlockPos pos, BlockState state, BlockEntity tile) {
        if (CAN_ACCESS == null || actor == null)
            throw new IllegalArgumentException("Cannot verify Mekanism vehicle access");
        boolean allowed;
        try {
            // invokeExact needs the exact call type, so the boolean cast must stay.
            allowed = (boolean) CAN_ACCESS.invokeExact(actor, world, pos, state, tile);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalArgumentException("Cannot verify Mekanism vehicle access", failure);
        }
        if (!allowed)
            throw new IllegalArgumentException(
                    "Mekanism security refused access to the block at " + pos.toShortString());
    }

    private NativeVehicleMekanismAccess() {}
}
