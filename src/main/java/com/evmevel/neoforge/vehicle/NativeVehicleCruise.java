/*
 * Runs high-altitude cruise for a ground vehicle. Once it climbs above 256 in the overworld, the
 * entity is lifted by SKY_OFFSET and held at a fixed horizontal spot, while move() advances a
 * separate virtual x and z. The synced CRUISE_ROUTE value carries that virtual position to
 * clients, and its Y of 1 is the active flag. Descending low enough starts an arrival check
 * against the terrain below the virtual position, and arrive() drops the vehicle there just above
 * the build limit. While riders are aboard, updateTerrain builds a 32 by 32 overview map a slice
 * per tick; write, Route.read and restore persist the virtual position.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.navigation.NativeNavigationRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

final class NativeVehicleCruise {
    /**
     * Added to the real height while cruising, and altitude() subtracts it back; a craft entering
     * at y 300 sits at y 4396.
     */
    static final int SKY_OFFSET = 4096;
    /**
     * Chunk radius of the region ticket that arrive() places around the landing spot.
     */
    private static final int DESTINATION_RADIUS = 4;

    private final NativeGroundVehicle craft;
    private final NativeFlightTerrain arrivalTerrain;
    private boolean approaching;
    /**
     * Server-side virtual horizontal position while cruising; the entity's own x and z stay where
     * cruising began.
     */
    private double x, z;
    private NativeCruiseTerrain pending;
    /**
     * nextPixel indexes the map being filled in pending; the published fields hold the center and
     * step of the last map sent, and a publishedStep of 0 forces a rebuild.
     */
    private int nextPixel, publishedX, publishedZ, publishedStep;

    NativeVehicleCruise(NativeGroundVehicle craft) {
        this.craft = craft;
        this.arrivalTerrain = new NativeFlightTerrain(craft);
    }

    boolean active() {
        // A Y of 1 in the synced route marks cruising; publishRoute sets it, and arrive and
        // restore clear it to BlockPos.ZERO.
        return craft.getEntityData().get(NativeGroundVehicle.CRUISE_ROUTE).getY() == 1;
    }

    double altitude() {
        return craft.getY() - (active() ? SKY_OFFSET : 0);
    }

    double x() {
        // Clients only see the synced BlockPos, so their value is the floored integer, while the
        // server keeps the exact double.
        return !active() ? craft.getX()
                : craft.level().isClientSide
                        ? craft.getEntityData().get(NativeGroundVehicle.CRUISE_ROUTE).getX() : x;
    }

    double z() {
        return !active() ? craft.getZ()
                : craft.level().isClientSide
                        ? craft.getEntityData().get(NativeGroundVehicle.CRUISE_ROUTE).getZ() : z;
    }

    boolean approaching() {
        return approaching;
    }

    void closeArrival() {
        approaching = false;
        arrivalTerrain.close();
    }

    boolean allowsTransit() {
        return craft.level().dimension() == Level.OVERWORLD;
    }

    void enter() {
        // Entering needs a server level, the overworld and a height above 256, the same floor at
        // which move() starts landing.
        if (!(craft.level() instanceof ServerLevel) || !allowsTransit()
                || craft.getY() <= 256.0) return;
        // The route is published before the lift, so the entity is never above SKY_OFFSET without
        // the active flag set.
        x = craft.getX();
        z = craft.getZ();
        publishRoute();
        relocate(craft.getX(), craft.getY() + SKY_OFFSET, craft.getZ());
        NativeVehicleObservers.updateCruise(craft);
    }

    void move(Vec3 motion) {
        if (!(craft.level() instanceof ServerLevel level) || !active()) return;
        var border = level.getWorldBorder();
        // New altitude, capped at 10,000; for example, altitude 500 with motion.y of -3 gives 497.
        double below = Math.min(10_000, altitude() + motion.y);
        // Keeps the virtual position 48 blocks inside the border, or a fifth of the border size
        // when the border is smaller than 240.
        double inset = Math.min(48, border.getSize() * .2);
        x = Mth.clamp(x + motion.x, border.getMinX() + inset, border.getMaxX() - inset);
        z = Mth.clamp(z + motion.z, border.getMinZ() + inset, border.getMaxZ() - inset);
        // Landing checks run at or below 256, while already approaching and not climbing, or while
        // sinking within 320.
        boolean descending = motion.y <= 0 && below <= 320.0;
        if (below <= 256.0 || approaching && motion.y <= 0
                || descending) {
            publishRoute();
            var footprint = craft.getBoundingBox().move(x - craft.getX(), 0, z - craft.getZ())
                    .inflate(1e-05);
            // Readiness is only acted on in the approach branch; between 256 and 320 the check
            // runs but the descent goes on.
            boolean ready = arrivalTerrain.arrivalReady(level, x, z, footprint, motion);
            if (below <= 256.0 || approaching) {
                approaching = true;
                if (ready) {
                    arrive(level);
                    return;
                }
                // Without ready terrain, the craft is held just above 256 plus the gap from its
                // bounding-box bottom to its position, so it hovers instead of sinking further.
                double legRaise = Math.max(0,
                        craft.getY() - craft.getBoundingBox().minY);
                below = Math.max(256.0 + legRaise + .01, below);
            }
        } else {
            // Climbing or high flight cancels any approach, and the route is re-synced every third
            // tick instead of every tick.
            closeArrival();
            if (craft.tickCount % 3 == 0) publishRoute();
        }
        // Only the entity's y changes here; horizontal travel lives in x and z.
        craft.setPos(craft.getX(), SKY_OFFSET + below, craft.getZ());
        NativeVehicleObservers.updateCruise(craft);
        updateTerrain(level, below);
    }

    void refreshTerrain() {
        publishedStep = 0;
    }

    private void updateTerrain(ServerLevel level, double altitude) {
        // With no riders, no one receives maps, and zeroing publishedStep gives the next rider a
        // fresh map at once.
        if (craft.getPassengers().isEmpty()) {
            pending = null;
            publishedStep = 0;
            return;
        }
        final int size = 32;
        // Map resolution coarsens with height. The cast applies before the division, so altitude
        // 1000 gives 125, whose highest bit is 64, giving a step of 64; any altitude below 256
        // gives 16.
        int step = Math.max(16, Integer.highestOneBit((int) altitude / 8));
        if (pending == null) {
            // A new map is skipped while the step is unchanged and the position is within a fifth
            // of the map width of the last center on both axes (409 blocks at step 64); every
            // 200th tick forces one anyway.
            if (step == publishedStep && Math.abs(x - publishedX) < size * step / 5
                    && Math.abs(z - publishedZ) < size * step / 5 && craft.tickCount % 200 != 0) return;
            // The center snaps to the step grid, so maps at one step line up.
            int centerX = Mth.floor(x / step) * step, centerZ = Mth.floor(z / step) * step;
            pending = new NativeCruiseTerrain(craft.getId(), centerX, centerZ, step,
                    new int[size * size]);
            nextPixel = 0;
        }
        // At most 128 samples and about 0.75 ms per tick; the do-while always takes at least one
        // sample, so a 1024-pixel map needs at least 8 ticks.
        int end = Math.min(nextPixel + 128, size * size);
        long began = System.nanoTime();
        do {
            // Pixel n maps to column n % 32 and row n / 32, offset -16 to 15 steps from the
            // center.
            int sampleX = pending.x() + (nextPixel % size - size / 2) * pending.step();
            int sampleZ = pending.z() + (nextPixel / size - size / 2) * pending.step();
            pending.pixels()[nextPixel++] =
                    NativeNavigationRuntime.cruiseColor(level, sampleX, sampleZ, pending.step());
        } while (nextPixel < end && System.nanoTime() - began < 750_000);
        // Only a complete map is sent, to each player passenger, and then its center and step are
        // recorded.
        if (nextPixel == size * size) {
            for (var rider : craft.getPassengers())
                if (rider instanceof ServerPlayer player)
                    PacketDistributor.sendToPlayer(player, pending);
            publishedX = pending.x();
            publishedZ = pending.z();
            publishedStep = pending.step();
            pending = null;
        }
    }

    private void arrive(ServerLevel level) {
        ServerChunkCache chunks = level.getChunkSource();
        // The ticket keeps the chunks around the landing column loaded for the relocated vehicle;
        // the y passed here does not affect the ChunkPos.
        ChunkPos center = new ChunkPos(BlockPos.containing(x, level.getMinBuildHeight(), z));
        chunks.addRegionTicket(TicketType.POST_TELEPORT, center, DESTINATION_RADIUS,
                craft.getId());
        // Gap from the bounding-box bottom to the position, so the box lands 0.01 above the max
        // build height.
        double height = Math.max(0, craft.getY() - craft.getBoundingBox().minY);
        // Clearing the route before relocating ends cruising, so x(), z() and altitude() report
        // real coordinates from here on.
        craft.getEntityData().set(NativeGroundVehicle.CRUISE_ROUTE, BlockPos.ZERO);
        NativeVehicleObservers.removeCruise(craft);
        pending = null;
        publishedStep = 0;
        relocate(x, level.getMaxBuildHeight() + height + .01, z);
        craft.releaseVacantFlightSeats();
        closeArrival();
    }

    /**
     * Floors x and z into the synced BlockPos, with Y 1 as the cruising flag that active() reads.
     */
    private void publishRoute() {
        craft.getEntityData().set(NativeGroundVehicle.CRUISE_ROUTE,
                BlockPos.containing(x, 1, z));
    }

    private void relocate(double x, double y, double z) {
        craft.setPos(x, y, z);
        // Resetting the old position keeps the move from being interpolated; riders are then
        // placed on the craft, and player clients are sent a teleport to match.
        craft.setOldPosAndRot();
        for (var rider : craft.getPassengers()) {
            craft.positionRider(rider);
            if (rider instanceof ServerPlayer player)
                player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
        }
    }

    void write(CompoundTag target) {
        // Only an active cruise writes the Cruise tag, which Route.read treats as optional.
        if (!active()) return;
        CompoundTag route = new CompoundTag();
        route.putDouble("X", x);
        route.putDouble("Z", z);
        target.put("Cruise", route);
    }

    record Route(double x, double z) {
        static Route read(CompoundTag vehicle) {
            // A missing tag means no cruise, but a present tag that is malformed or out of range
            // throws instead of being ignored.
            if (!vehicle.contains("Cruise")) return null;
            if (!(vehicle.get("Cruise") instanceof CompoundTag route)
                    || !route.contains("X", Tag.TAG_DOUBLE)
                    || !route.contains("Z", Tag.TAG_DOUBLE))
                throw new IllegalArgumentException("Malformed high-flight route");
            double x = route.getDouble("X"), z = route.getDouble("Z");
            if (!Double.isFinite(x) || !Double.isFinite(z) || Math.abs(x) > 30_000_000
                    || Math.abs(z) > 30_000_000)
                throw new IllegalArgumentException("Invalid high-flight coordinates");
            return new Route(x, z);
        }
    }

    void restore(Route state) {
        // Cruising is cleared first, so a null route leaves the vehicle inactive.
        closeArrival();
        craft.getEntityData().set(NativeGroundVehicle.CRUISE_ROUTE, BlockPos.ZERO);
        if (state == null) return;
        // The saved y must still include SKY_OFFSET, giving an altitude in (256, 10000] in the
        // overworld, the range move() keeps.
        double altitude = craft.getY() - SKY_OFFSET;
        if (!allowsTransit() || altitude <= 256.0
                || altitude > 10000.0)
            throw new IllegalArgumentException("Invalid high-flight saved altitude");
        x = state.x;
        z = state.z;
        publishRoute();
    }
}
