/*
 * Decides whether a piston move must be refused because it touches a position that
 * NativeRampHeldOwners reports as blocked. It checks the piston base and the cell it faces. It
 * then resolves the piston structure and checks each block to be pushed, the cell one step along
 * the motion from it, and each block the move would destroy.
 */
package com.evmevel.neoforge.ramp;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.neoforge.event.level.PistonEvent;

public final class NativeRampHeldPhysics {
    public static boolean blocked(PistonEvent.Pre event) {
        // Accessors that are not a Level, and levels with no active held owners, allow the move
        // without further checks.
        if (!(event.getLevel() instanceof Level level) || !NativeRampHeldOwners.active(level)) return false;
        BlockPos base = event.getPos();
        Direction facing = event.getDirection();
        if (NativeRampHeldOwners.blocked(level, base) || NativeRampHeldOwners.blocked(level, base.relative(facing))) {
            return true;
        }
        PistonStructureResolver resolver = event.getStructureHelper();
        if (resolver == null || !resolver.resolve()) return false;
        Direction movement = event.getPistonMoveType().isExtend ? facing : facing.getOpposite();
        for (BlockPos pos : resolver.getToPush()) {
            if (NativeRampHeldOwners.blocked(level, pos) || NativeRampHeldOwners.blocked(level, pos.relative(movement))) {
                return true;
            }
        }
        for (BlockPos pos : resolver.getToDestroy()) {
            if (NativeRampHeldOwners.blocked(level, pos)) return true;
        }
        return false;
    }

    private NativeRampHeldPhysics() {}
}
