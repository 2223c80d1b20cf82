/*
 * Lets passengers of a flying vehicle stand and walk on its deck instead of sitting, keyed by
 * player UUID, with each walker's feet kept in vehicle-local coordinates. On the server, toggle
 * moves a seated rider to the nearest clear deck cell beside their seat, input stores the latest
 * movement keys, and serverTick moves every walker through the hull's clipCabin collision, ending
 * the walk if the body leaves the hull. Every change is published as an NBT snapshot into the
 * vehicle's CABIN_POSITION data entry. changed rebuilds the map from that snapshot on the
 * receiving side, and clientTick and position smooth the drawn position. write and read persist
 * walkers with their vertical velocity and re-check each stored row against the hull.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;

final class FlightCabin {
    /**
     * Horizontal distance a walker covers per server tick; move scales diagonal input down so the
     * combined step never exceeds it.
     */
    private static final double WALK_SPEED = 0.215D;

    /**
     * Per-walker state: feet is the authoritative local position, rendered and previous are used
     * only for smoothing, vertical carries velocity between ticks, and the remaining fields hold
     * the last accepted input packet.
     */
    private static final class Walker {
        Vec3d feet;
        Vec3d rendered;
        Vec3d previous;
        double vertical;
        /**
         * Starting at -1 lets the first packet with sequence 0 or higher pass the strictly-greater
         * check in input.
         */
        int sequence = -1;
        int forward;
        int right;
        boolean jump;
        /**
         * With this value the recent test in move is false until a first packet arrives, so a new
         * walker only falls and does not walk.
         */
        long lastInput = Long.MIN_VALUE;

        Walker(Vec3d feet) {
            this.feet = feet;
            this.rendered = feet;
            this.previous = feet;
        }
    }

    private final EntityGroundVehicle craft;
    private final Map<UUID, Walker> walkers = new HashMap<>();
    /**
     * Tick of each player's last toggle, used to drop a second toggle in the same tick; weak keys
     * keep departed players from being held here.
     */
    private final Map<EntityPlayerMP, Long> lastToggle = new WeakHashMap<>();

    FlightCabin(EntityGroundVehicle craft) {
        this.craft = craft;
    }

    /**
     * Registers the synced entry with an empty compound; changed and publish read and overwrite
     * this entry.
     */
    static void define(EntityGroundVehicle craft) {
        craft.func_184212_Q().func_187214_a(EntityGroundVehicle.CABIN_POSITION, new NBTTagCompound());
    }

    /**
     * Reacts only to the CABIN_POSITION entry and only when field_72995_K is set. Walkers missing
     * from the new list are dropped, existing ones keep their rendered and previous values so
     * smoothing is not reset, and new ones start with rendered equal to feet.
     */
    void changed(DataParameter<?> parameter) {
        if (!EntityGroundVehicle.CABIN_POSITION.equals(parameter) || !craft.field_70170_p.field_72995_K) return;
        NBTTagCompound data = craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CABIN_POSITION);
        // Tag type 10 selects compound entries; a missing key yields an empty list, which clears
        // all walkers.
        NBTTagList list = data.func_150295_c("Walkers", 10);
        Map<UUID, Walker> next = new HashMap<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound row = list.func_150305_b(i);
            UUID id = row.func_186857_a("Walker");
            Vec3d feet = feet(row);
            Walker walker = this.walkers.get(id);
            if (walker == null) {
                walker = new Walker(feet);
            } else {
                walker.feet = feet;
            }
            next.put(id, walker);
        }
        // The map field is final, so it is refilled in place rather than replaced.
        this.walkers.clear();
        this.walkers.putAll(next);
    }

    boolean walking(Entity rider) {
        return rider != null && this.walkers.containsKey(rider.func_110124_au());
    }

    /**
     * Eases rendered toward feet by at most 0.32 per tick and at most 55% of the remaining gap.
     * Example: a gap of 1.0 gives factor min(0.55, 0.32) = 0.32, a 0.32 step; a gap of 0.4 gives
     * min(0.55, 0.8) = 0.55, a 0.22 step; under 0.001 it snaps.
     */
    void clientTick() {
        for (Walker walker : this.walkers.values()) {
            // The old value is kept so position can interpolate between the last two ticks.
            walker.previous = walker.rendered;
            Vec3d delta = walker.feet.func_178788_d(walker.rendered);
            double distance = delta.func_72433_c();
            walker.rendered = distance < 0.001D ? walker.feet : walker.rendered.func_178787_e(
                    delta.func_186678_a(Math.min(0.55D, 0.32D / distance)));
        }
    }

    /**
     * Returns null for riders who are not walking. Without field_72995_K it returns the exact
     * feet; otherwise it interpolates previous toward rendered by partial, clamped to 0..1.
     */
    Vec3d position(Entity rider, float partial) {
        Walker walker = rider == null ? null : this.walkers.get(rider.func_110124_au());
        if (walker == null) return null;
        if (!this.craft.field_70170_p.field_72995_K) return walker.feet;
        return walker.previous.func_178787_e(walker.rendered.func_178788_d(walker.previous)
                .func_186678_a(Math.max(0.0F, Math.min(1.0F, partial))));
    }

    /**
     * Publishes only when something was removed, so an empty cabin sends no update.
     */
    void clear() {
        if (!this.walkers.isEmpty()) {
            this.walkers.clear();
            publish();
        }
    }

    /**
     * rider must not be null; it is dereferenced before the lookup.
     */
    void remove(Entity rider) {
        if (this.walkers.remove(rider.func_110124_au()) != null) publish();
    }

    /**
     * The saving form adds Vertical for persistence; the synced form omits it because only the
     * server simulates movement.
     */
    private NBTTagCompound snapshot(boolean saving) {
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        for (Map.Entry<UUID, Walker> entry : this.walkers.entrySet()) {
            Walker walker = entry.getValue();
            NBTTagCompound row = new NBTTagCompound();
            row.func_186854_a("Walker", entry.getKey());
            row.func_74780_a("X", walker.feet.field_72450_a);
            row.func_74780_a("Y", walker.feet.field_72448_b);
            row.func_74780_a("Z", walker.feet.field_72449_c);
            if (saving) row.func_74780_a("Vertical", walker.vertical);
            list.func_74742_a(row);
        }
        tag.func_74782_a("Walkers", list);
        return tag;
    }

    private void publish() {
        this.craft.func_184212_Q().func_187227_b(EntityGroundVehicle.CABIN_POSITION, snapshot(false));
    }

    /**
     * Nothing is written when no one walks, so read later finds an empty list.
     */
    void write(NBTTagCompound state) {
        if (!this.walkers.isEmpty()) state.func_74782_a("FlightCabin", snapshot(true));
    }

    private static Vec3d feet(NBTTagCompound row) {
        return new Vec3d(row.func_74769_h("X"), row.func_74769_h("Y"), row.func_74769_h("Z"));
    }

    /**
     * Always starts empty. When the craft is not flying or has no collision, it returns before
     * publishing anything.
     */
    void read(NBTTagCompound state) {
        this.walkers.clear();
        if (!this.craft.flying() || this.craft.collision == null) return;
        NBTTagCompound tag = state.func_74775_l("FlightCabin");
        NBTTagList list = tag.func_150295_c("Walkers", 10);
        // A single walker row may also be stored directly instead of a list.
        if (tag.func_186855_b("Walker")) {
            list = new NBTTagList();
            list.func_74742_a(tag); // one passenger
        }
        // Rows beyond the number of passenger seats are ignored.
        int max = Math.min(list.func_74745_c(), this.craft.structure.passengerSeats().size());
        for (int i = 0; i < max; i++) {
            NBTTagCompound row = list.func_150305_b(i);
            // Rows without a walker UUID and rows with any non-finite coordinate or velocity are
            // skipped.
            if (!row.func_186855_b("Walker")) continue;
            Vec3d point = feet(row);
            double vertical = row.func_74769_h("Vertical");
            if (!Double.isFinite(point.field_72450_a) || !Double.isFinite(point.field_72448_b)
                    || !Double.isFinite(point.field_72449_c) || !Double.isFinite(vertical)) continue;
            // A fixed 0.6 by 1.8 body is used here rather than the player's own size.
            AxisAlignedBB body = new AxisAlignedBB(point.field_72450_a - 0.3D, point.field_72448_b,
                    point.field_72449_c - 0.3D, point.field_72450_a + 0.3D, point.field_72448_b + 1.8D,
                    point.field_72449_c + 0.3D);
            // A walker is restored only if the body overlaps the hull bounds raised by 2 and
            // clearBody reports room for it; the test starts 0.0001 above the feet with a slightly
            // shorter height, so a body resting on the deck is checked just above the floor.
            if (this.craft.collision.bounds.func_72314_b(0.0D, 2.0D, 0.0D).func_72326_a(body)
                    && this.craft.collision.clearBody(point.field_72450_a, point.field_72449_c,
                    point.field_72448_b + 0.0001D, 0.3D, 1.7998D)) {
                Walker walker = new Walker(point);
                // Clamps velocity to between -3.92 and 0.42, the jump impulse used in move.
                walker.vertical = Math.max(-3.92D, Math.min(0.42D, vertical));
                this.walkers.put(row.func_186857_a("Walker"), walker);
            }
        }
        // Publishes even when no row survived, so the synced copy matches the cleared map.
        publish();
    }

    /**
     * Returns false without a state change when a transfer is running, the craft is not flying,
     * the player is not riding this craft, or either player check fails.
     */
    boolean toggle(EntityPlayerMP player) {
        if (this.craft.transferInProgress || !this.craft.flying()
                || player.func_184187_bx() != this.craft
                || player.func_175149_v() || player.field_70128_L) return false;
        long tick = this.craft.field_70170_p.func_82737_E();
        // The tick is recorded before the comparison, so only the first toggle in a given tick
        // proceeds.
        Long previous = this.lastToggle.put(player, tick);
        if (previous != null && previous == tick) return false;
        BlockPos seat = this.craft.seatForPassenger(player);
        // A walker who toggles again is seated through board, and its result is returned.
        if (walking(player)) return this.craft.board(player, seat);
        if (!this.craft.poweredFlight() || this.craft.collision == null) return false;
        Vec3d localSeat = this.craft.toLocal(this.craft.seatPosition(this.craft.flightPose(), player, 1.0F));
        Vec3d best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Searches the 24 cells of a 5 by 5 square around the seat, skipping the seat itself;
        // deckHeight looks for a floor from 1.25 below to 0.6 above the seat height, and a
        // non-finite result means no floor there.
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                if (x == 0 && z == 0) continue;
                double worldX = seat.func_177958_n() + 0.5D + x;
                double worldZ = seat.func_177952_p() + 0.5D + z;
                double feet = this.craft.collision.deckHeight(worldX, worldZ,
                        localSeat.field_72448_b - 1.25D, localSeat.field_72448_b + 0.6D,
                        player.field_70130_N / 2.0F, player.field_70131_O);
                if (!Double.isFinite(feet)) continue;
                Vec3d candidate = new Vec3d(worldX, feet, worldZ);
                boolean occupied = false;
                for (Walker walker : this.walkers.values()) {
                    // A squared distance under 0.36 means within 0.6 blocks of another walker's
                    // feet, so the cell counts as taken.
                    if (candidate.func_72436_e(walker.feet) < 0.36D) {
                        occupied = true;
                        break;
                    }
                }
                if (occupied) continue;
                // Squared distance to the seat picks the nearest cell; on ties the first in scan
                // order, z outer then x inner, is kept.
                double distance = candidate.func_72436_e(localSeat);
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            player.func_146105_b(new TextComponentString(
                    "No clear standing space beside this seat."), true);
            return false;
        }
        this.walkers.put(player.func_110124_au(), new Walker(best));
        publish();
        player.func_146105_b(new TextComponentString(
                "Walking on deck. Click an available seat to sit."), true);
        return true;
    }

    /**
     * Drops packets for non-walkers, packets whose sequence is not newer than the last accepted
     * one, and axis values outside -1..1.
     */
    void input(EntityPlayerMP player, int sequence, byte forward, byte right, boolean jump) {
        Walker walker = this.walkers.get(player.func_110124_au());
        if (walker == null || sequence <= walker.sequence
                || Math.abs(forward) > 1 || Math.abs(right) > 1) return;
        walker.sequence = sequence;
        walker.forward = forward;
        walker.right = right;
        walker.jump = jump;
        walker.lastInput = this.craft.field_70170_p.func_82737_E();
    }

    /**
     * Iterates a copy of the passenger list because move can call exit, which dismounts a rider
     * while the loop runs. Walkers that are not current player passengers are not moved.
     */
    void serverTick() {
        if (this.walkers.isEmpty()) return;
        boolean moved = false;
        for (Entity entity : new ArrayList<>(this.craft.func_184188_bt())) {
            Walker walker = this.walkers.get(entity.func_110124_au());
            if (walker != null && entity instanceof EntityPlayerMP) {
                moved |= move((EntityPlayerMP) entity, walker);
            }
        }
        if (moved) publish();
    }

    private boolean move(EntityPlayerMP player, Walker walker) {
        // Keys count only if a packet arrived within the last 10 ticks; stale input stops
        // horizontal motion while gravity continues.
        boolean recent = walker.lastInput >= this.craft.field_70170_p.func_82737_E() - 10L;
        int keyboardForward = recent ? walker.forward : 0;
        int keyboardRight = recent ? walker.right : 0;
        double viewRadians = Math.toRadians(player.field_70177_z
                - this.craft.pilotViewReference(this.craft.flightPose()));
        // Normalises diagonals: forward and right both 1 gives hypot √2, scale 0.215 / 1.414 ≈
        // 0.152 per axis, a combined step of 0.215.
        double scale = WALK_SPEED / Math.max(1.0D, Math.hypot(keyboardForward, keyboardRight));
        // Rotates the key vector by the player's yaw relative to pilotViewReference, so forward
        // follows the player's view measured against the craft.
        double moveX = (-(keyboardForward * Math.sin(viewRadians) + keyboardRight * Math.cos(viewRadians))) * scale;
        double moveZ = (keyboardForward * Math.cos(viewRadians) - keyboardRight * Math.sin(viewRadians)) * scale;
        double radius = player.field_70130_N / 2.0F;
        Vec3d p = walker.feet;
        AxisAlignedBB body = new AxisAlignedBB(p.field_72450_a - radius, p.field_72448_b,
                p.field_72449_c - radius, p.field_72450_a + radius, p.field_72448_b + player.field_70131_O,
                p.field_72449_c + radius);
        VehicleCollision hull = this.craft.collision;
        // Grounded when a 0.001 downward probe is clipped, since clipCabin then returns a value
        // above -0.001.
        boolean grounded = hull.clipCabin(body, -0.001D, 1) > -0.001D;
        double dy = grounded && recent && walker.jump ? 0.42D : walker.vertical;
        // Axes are resolved y, then x, then z, each against the body already shifted by earlier
        // axes; the last argument selects the axis as 1, 0 and 2.
        double y = hull.clipCabin(body, dy, 1);
        body = body.func_72317_d(0.0D, y, 0.0D);
        double x = hull.clipCabin(body, moveX, 0);
        double z = hull.clipCabin(body.func_72317_d(x, 0.0D, 0.0D), moveZ, 2);
        // Step-up: when grounded, not rising and blocked sideways, it retries the horizontal move
        // from up to 0.6 higher, keeps that only if it covers more distance, then settles back
        // down.
        if (grounded && dy <= 0.0D && (x != moveX || z != moveZ)) {
            double up = hull.clipCabin(body, 0.6D, 1);
            AxisAlignedBB raised = body.func_72317_d(0.0D, up, 0.0D);
            double sideX = hull.clipCabin(raised, moveX, 0);
            double sideZ = hull.clipCabin(raised.func_72317_d(sideX, 0.0D, 0.0D), moveZ, 2);
            if (sideX * sideX + sideZ * sideZ > x * x + z * z) {
                x = sideX;
                z = sideZ;
                y += up + hull.clipCabin(raised.func_72317_d(x, 0.0D, z), -up, 1);
            }
        }
        Vec3d next = p.func_72441_c(x, y, z);
        // Unclipped vertical motion keeps dy, clipped motion resets to 0, then gravity 0.08 and
        // drag 0.98 apply. Example: standing gives (0 - 0.08) * 0.98 = -0.0784; a jump gives (0.42
        // - 0.08) * 0.98 = 0.3332.
        walker.vertical = ((y == dy ? dy : 0.0D) - 0.08D) * 0.98D;
        // Velocity is still updated when nothing moved, but no snapshot is published.
        if (next.equals(p)) return false;
        walker.feet = next;
        AxisAlignedBB moved = body.func_72317_d(x, next.field_72448_b - body.field_72338_b, z);
        // Leaving the hull bounds, raised by 2, ends the walk through exit.
        if (!hull.bounds.func_72314_b(0.0D, 2.0D, 0.0D).func_72326_a(moved)) exit(player, next, x, y, z);
        return true;
    }

    /**
     * Converts the local point to world space and takes this tick's move, also converted, as
     * drift. It then offsets by the gap between cruise x/z and flight altitude and the entity
     * position, dismounts with flightDismount set (reset in finally even on exceptions), and stops
     * if the player is still riding. Otherwise it releases and teleports the player, adding the
     * craft's motion to the drift and clearing fall distance.
     */
    private void exit(EntityPlayerMP player, Vec3d local, double moveX, double moveY, double moveZ) {
        Vec3d exit = this.craft.toWorld(local);
        Vec3d drift = this.craft.toWorld(local.func_72441_c(moveX, moveY, moveZ))
                .func_178788_d(exit);
        exit = exit.func_72441_c(this.craft.cruise.x() - this.craft.field_70165_t,
                this.craft.flightAltitude() - this.craft.field_70163_u,
                this.craft.cruise.z() - this.craft.field_70161_v);
        this.craft.flightDismount = true;
        try {
            player.func_184210_p();
        } finally {
            this.craft.flightDismount = false;
        }
        if (player.func_184218_aH()) return;
        VehicleNetwork.releaseTeleportedRider(player, this.craft);
        player.field_71135_a.func_147364_a(exit.field_72450_a, exit.field_72448_b, exit.field_72449_c,
                player.field_70177_z, player.field_70125_A);
        player.field_70159_w = drift.field_72450_a + this.craft.field_70159_w;
        player.field_70181_x = drift.field_72448_b + this.craft.field_70181_x;
        player.field_70179_y = drift.field_72449_c + this.craft.field_70179_y;
        player.field_70143_R = 0.0F;
        player.field_70133_I = true;
    }
}
