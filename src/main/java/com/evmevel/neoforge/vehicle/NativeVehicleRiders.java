/*
 * Handles game events for vehicle riders: it vetoes mounts a vehicle refuses and cancels sneaking
 * dismounts from a live vehicle whose mode is not 0. On login it starts the receipt wait in
 * NativeVehicleRiderReceipts. For a player who arrives unseated at y 4096 or higher, it also opens
 * an 80-tick window in which nearby vehicles are asked every fourth tick to resume the flight
 * seat. The post-tick handler drives both waits, and logout clears both.
 */
package com.evmevel.neoforge.vehicle;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps riders seated in moving vehicles and, for a short time after login, tries to resume the
 * flight seat of a rider who reconnects high above the ground.
 */
@EventBusSubscriber(modid = "evmevel")
final class NativeVehicleRiders {
    /**
     * Maps each player object to the game time at which the seat search gives up.
     */
    private static final Map<ServerPlayer, Long> RESTORE = new IdentityHashMap<>();

    @SubscribeEvent
    public static void staySeated(EntityMountEvent event) {
        if (event.isMounting() && !event.getLevel().isClientSide()
                && event.getEntityBeingMounted() instanceof NativeGroundVehicle craft
                && !craft.mayMount(event.getEntityMounting()))
            event.setCanceled(true);
        // Only a live player who is sneaking is held in place; disconnected server players, and
        // vehicles in mode 0, still let the rider off.
        if (event.isDismounting() && event.getEntityMounting() instanceof Player player
                && player.isAlive() && !player.isRemoved() && player.isShiftKeyDown()
                && (!(player instanceof ServerPlayer server) || !server.hasDisconnected())
                && event.getEntityBeingMounted() instanceof NativeGroundVehicle craft
                && craft.isAlive() && craft.mode() != 0)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void resumeSeat(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        NativeVehicleRiderReceipts.connect(player);
        // Seated players and those below y 4096 need no search; for example, a login at game time
        // 500 gets a deadline of 580.
        if (player.isPassenger() || player.getY() < 4096.0) return;
        RESTORE.put(player, player.serverLevel().getGameTime() + 80L);
    }

    @SubscribeEvent
    public static void disconnect(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RESTORE.remove(player);
            NativeVehicleRiderReceipts.disconnect(player);
        }
    }

    @SubscribeEvent
    public static void restoreSeat(ServerTickEvent.Post event) {
        NativeVehicleRiderReceipts.tick(event.getServer());
        var waiting = RESTORE.entrySet().iterator();
        while (waiting.hasNext()) {
            var attempt = waiting.next();
            var player = attempt.getKey();
            var world = player.serverLevel();
            // Entries whose level belongs to another server are left untouched.
            if (world.getServer() != event.getServer()) continue;
            if (player.isPassenger() || player.isRemoved() || world.getGameTime() >= attempt.getValue()) {
                waiting.remove();
            } else if (world.getGameTime() % 4 == 0 && restoreNearbySeat(player)) {
                waiting.remove();
            }
        }
    }

    static boolean restoreNearbySeat(ServerPlayer player) {
        // The box reaches 64 blocks sideways and 10000 vertically, so vehicles far below the
        // player are included; the first vehicle that accepts ends the search.
        var search = player.getBoundingBox().inflate(64.0, 10000.0, 64.0);
        for (var craft : player.serverLevel().getEntitiesOfClass(NativeGroundVehicle.class, search)) {
            if (craft.resumeFlightSeat(player)) return true;
        }
        return false;
    }

    private NativeVehicleRiders() {}
}
