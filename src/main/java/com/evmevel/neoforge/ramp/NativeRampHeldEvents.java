/*
 * Cancels or filters NeoForge world events that would touch a cell or container reserved by a
 * hold, using NativeRampHeldOwners for the checks. Right and left clicks and block drops are
 * cancelled outright at blocked positions. A break is cancelled only when vehicle transfer has not
 * authorized it as a probe, and it passes the gear journal's hold exemption along. Explosions keep
 * their other blocks, and pistons defer to NativeRampHeldPhysics.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.gear.NativeGearJournal;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeRampHeldEvents {
    @SubscribeEvent
    public static void right(PlayerInteractEvent.RightClickBlock event) {
        if (NativeRampHeldOwners.blocked(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void left(PlayerInteractEvent.LeftClickBlock event) {
        if (NativeRampHeldOwners.blocked(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        // Authorized break probes are never cancelled. The gear exemption lets an admitted gear
        // break past its own hold.
        if (!NativeVehicleTransfer.isAuthorizedBreakProbe(event)
                && event.getLevel() instanceof Level world
                && NativeRampHeldOwners.blockedForBreak(
                world, event.getPos(), NativeGearJournal.breakHoldExemption(event))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void drops(BlockDropsEvent event) {
        if (NativeRampHeldOwners.blocked(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // Skipping levels with no active hold avoids a per-position check for every affected
        // block.
        if (!NativeRampHeldOwners.active(event.getLevel())) {
            return;
        }
        // Only the reserved positions are removed from the affected list, so the explosion still
        // proceeds for other blocks.
        event.getAffectedBlocks().removeIf(pos -> NativeRampHeldOwners.blocked(event.getLevel(), pos));
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (NativeRampHeldPhysics.blocked(event)) {
            event.setCanceled(true);
        }
    }

    private NativeRampHeldEvents() {
    }
}
