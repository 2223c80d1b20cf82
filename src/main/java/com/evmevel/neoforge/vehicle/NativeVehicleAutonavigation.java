/*
 * Steers a vehicle along a trail of route blocks found below its autopilot rack, one block at a
 * time. Each tick, tick reads the rack's power, and a rising edge starts navigation. It then finds
 * the ground block under the rotated sensor point. When the sensor reaches the centre of the
 * target block, it picks the next exit through WaypointRoute.next and moves previous, target and
 * direction one block forward. At a waypoint block, departWaypoint holds the craft: it settles the
 * altitude, waits for a delay or a signal, or parks the craft when the stop setting is 0. save and
 * load keep the current leg in NBT, and load rejects legs that do not join up.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.rack.NativeRackBindings;
import com.evmevel.neoforge.waypoint.NativeWaypointEntity;
import com.evmevel.neoforge.waypoint.NativeWaypointSettings;
import com.evmevel.physics.WaypointRoute;
import com.evmevel.rack.AutopilotModuleSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

final class NativeVehicleAutonavigation {
    /**
     * rack is an offset in the craft's local frame: sensor() rotates it by yaw and stabilize
     * subtracts its Y. marker is the block type that forms the route, besides waypoint blocks.
     */
    record Module(BlockPos rack, Block marker, AutopilotModuleSettings settings) {}

    enum Status {
        OFF("Autonavigation off"),
        FOLLOWING("Following route"),
        WAYPOINT("Waiting at waypoint"),
        NO_ROUTE("No route below the Module Rack"),
        END("End of route"),
        AMBIGUOUS("Ambiguous route"),
        BLOCKED("Route blocked"),
        COLD("Waiting for route terrain"),
        ADJUSTING("Adjusting waypoint altitude"),
        HOVER_BLOCKED("Waypoint altitude unavailable"),
        PARKING("Waiting for waypoint parking");

        final String label;

        Status(String label) {
            this.label = label;
        }
    }

    /**
     * Cached so that label can turn a stored ordinal back into text without building a new array
     * on each call.
     */
    private static final Status[] STATUSES = Status.values();
    /**
     * Ordered by Direction.get2DDataValue (SOUTH 0, WEST 1, NORTH 2, EAST 3). This means
     * HEADINGS[d.get2DDataValue()] is d, and the exit bitmask, WaypointRoute.next and the
     * lookahead headings all share these indices.
     */
    private static final Direction[] HEADINGS = {
        Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST
    };
    /**
     * The sensor counts as arrived once it is within 0.025 blocks, measured horizontally, of the
     * target block's centre.
     */
    private static final double ARRIVAL = 1.0 / 40.0;

    private final NativeGroundVehicle craft;
    private final Module module;
    /**
     * The path holds the target plus up to six blocks ahead of it, and the headings hold the six
     * steps between them.
     */
    private final BlockPos[] lookaheadPath = new BlockPos[7];
    private final int[] lookaheadHeadings = new int[6];
    /**
     * previous is null on the first leg after start, which lets WaypointRoute.next choose from
     * every side rather than only straight on.
     */
    private BlockPos previous;
    private BlockPos target;
    /**
     * The waypoint already left, kept so that the sensor, still over it, does not trigger a second
     * stop.
     */
    private BlockPos departed;
    private Direction direction;
    /**
     * The game time when the current waypoint stop began, or -1 when the craft is not waiting.
     */
    private long arrived = -1;
    private long retryParking;
    private boolean departurePulsed;
    private boolean departureRequested;
    private boolean previousPower;
    /**
     * Without this flag, power that is already on during the first tick would count as a rising
     * edge and start the route.
     */
    private boolean powerKnown;
    private Status status = Status.OFF;

    NativeVehicleAutonavigation(NativeGroundVehicle craft, Module module) {
        this.craft = craft;
        this.module = module;
    }

    boolean installed() {
        return module != null;
    }

    boolean active() {
        return target != null;
    }

    int status() {
        return status.ordinal();
    }

    boolean waiting() {
        return active() && arrived >= 0;
    }

    /**
     * OFF, NO_ROUTE, END and AMBIGUOUS are the final states that stop() sets. Every other status
     * still has a target.
     */
    static boolean running(int index) {
        return index == Status.FOLLOWING.ordinal()
                || index == Status.WAYPOINT.ordinal()
                || index == Status.BLOCKED.ordinal()
                || index == Status.COLD.ordinal()
                || index == Status.ADJUSTING.ordinal()
                || index == Status.HOVER_BLOCKED.ordinal()
                || index == Status.PARKING.ordinal();
    }

    /**
     * Out-of-range values are clamped rather than rejected: -3 gives OFF's label and 99 gives
     * PARKING's label.
     */
    static String label(int status) {
        return STATUSES[Math.clamp(status, 0, STATUSES.length - 1)].label;
    }

    void toggle() {
        if (active()) stop(Status.OFF);
        else start();
    }

    /**
     * Departure is requested only when the target is a waypoint and the craft is waiting there, on
     * its first leg, or busy adjusting altitude or parking.
     */
    void next() {
        if (!active()) start();
        if (active() && waypoint(target)
                && (arrived >= 0 || previous == null
                || status == Status.ADJUSTING || status == Status.HOVER_BLOCKED
                || status == Status.PARKING)) departureRequested = true;
    }

    /**
     * The rack position is checked against the anchor plus the module offset, so a route is
     * resumed only when the cassette is still where it was parked.
     */
    void resume(NativeWaypointDeparture route) {
        if (!installed() || !route.root().offset(module.rack).equals(route.rack()))
            throw new IllegalArgumentException("The parked Autonavigation cassette is no longer at its waypoint sensor");
        previous = route.from();
        target = route.marker();
        direction = route.heading();
        departureRequested = true;
        status = Status.ADJUSTING;
    }

    /**
     * start needs the craft almost still (|speed| ≤ 0.005). The target is the block under the
     * sensor itself, so the first arrival happens at once with previous null. The heading is the
     * craft's front, rotated by yaw and snapped to the nearest horizontal side.
     */
    private void start() {
        if (!installed() || !canTravel() || Math.abs(craft.driveSpeed()) > 0.005) return;
        BlockPos track = ground(sensor());
        if (track == null || !onRoute(track)) {
            stop(Status.NO_ROUTE);
            return;
        }
        target = track;
        Direction front = craft.facing();
        Vec3 heading = craft.rotateLocalDirection(
                new Vec3(front.getStepX(), 0.0, front.getStepZ()), craft.getYRot(), 0.0F);
        direction = Direction.getNearest((float) heading.x, 0.0F, (float) heading.z);
        status = Status.FOLLOWING;
    }

    private boolean canTravel() {
        return craft.mode() == 1
                || craft.mode() == 0 && craft.onGround();
    }

    /**
     * Clears every leg field and the parked waypoint, so that active() and waiting() report false
     * afterwards.
     */
    void stop(Status reason) {
        departed = null;
        target = null;
        previous = null;
        direction = null;
        arrived = -1;
        departureRequested = false;
        departurePulsed = false;
        craft.parkedWaypoint(null);
        status = reason;
        craft.brakeAutonavigation();
    }

    /**
     * Returns true whenever navigation handled this tick, including while it holds the craft for
     * cold terrain or a waypoint. It returns false when the route is off or the craft has been
     * handed back.
     */
    boolean tick(boolean brake) {
        if (!installed()) return false;
        NativeVehicleResources resources = craft.resources();
        AutopilotModuleSettings config = module.settings;
        boolean high = resources.localLevel(module.rack) > 0
                || resources.channelLevel(craft, module.rack, config.channels) > 0;
        boolean powered = AutopilotModuleSettings.powered(config.activation, high);
        // True only on the tick when the signal goes from off to on.
        boolean received = powerKnown && !previousPower && powered;
        powerKnown = true;
        previousPower = powered;
        // The brake is checked after the power edge is recorded, so releasing the brake while
        // power stays on does not restart the route.
        if (brake) {
            if (active()) stop(Status.OFF);
            return false;
        }
        if (received && !active()) start();
        if (!active()) return false;
        if (!canTravel()) {
            // In mode 0, a craft that leaves the ground while a departure is pending keeps its
            // route and only gives up control this tick.
            if (departureRequested && craft.mode() == 0) return false;
            stop(Status.OFF);
            return false;
        }
        Vec3 sensor = sensor();
        BlockPos base = ground(sensor);
        // Unloaded terrain brakes the craft but keeps the route, so the route continues once the
        // chunks load.
        if (base == null || !loaded(target)) {
            status = Status.COLD;
            craft.brakeAutonavigation();
            return true;
        }
        if (!onRoute(base) || !onRoute(target)) {
            stop(Status.NO_ROUTE);
            return true;
        }

        // After a departure, departed stays set until the sensor's ground block moves off it. From
        // then on, a later return to that waypoint counts as a new stop.
        if (!target.equals(departed)) {
            if (departed != null && !departed.equals(base)) departed = null;
        }
        if (horizontal(sensor, target) < ARRIVAL) {
            long now = craft.level().getGameTime();
            if (waypoint(target) && !target.equals(departed)) {
                // A false result keeps the craft at the waypoint this tick, and departWaypoint has
                // already set the status.
                if (!departWaypoint(powered, now)) return true;
                departed = target;
                arrived = -1;
                departurePulsed = false;
                departureRequested = false;
            }
            // Every neighbour must be loaded before the exits are counted. Otherwise an unloaded
            // route block would look missing and end the route.
            if (hasColdNeighbor(target)) {
                status = Status.COLD;
                craft.brakeAutonavigation();
                return true;
            }
            int exits = exits(target, previous);
            // A negative result means no way on: -1 stops with END, and any other negative value
            // stops with AMBIGUOUS.
            int continuation = WaypointRoute.next(exits, direction.get2DDataValue(), previous == null);
            if (continuation < 0) {
                stop(continuation == -1 ? Status.END : Status.AMBIGUOUS);
                return true;
            }
            previous = target;
            direction = HEADINGS[continuation];
            target = target.relative(direction);
        }
        // The centre is taken at the sensor's own height, so the vectors passed to
        // followAutonavigation are horizontal.
        Vec3 center = new Vec3(target.getX() + 0.5, sensor.y, target.getZ() + 0.5);
        Vec3 aim = headingTarget(sensor, center);
        status = craft.followAutonavigation(module.rack, center.subtract(sensor), aim.subtract(sensor))
                ? Status.FOLLOWING : Status.BLOCKED;
        return true;
    }

    /**
     * Returns true once the craft may leave. Until the departure is requested, it settles to the
     * stop altitude, records the arrival time and waits for waypointDeparture. After that it
     * settles to the departure altitude. A powered rack skips the waiting.
     */
    private boolean departWaypoint(boolean powered, long now) {
        NativeWaypointEntity tile = craft.level().getBlockEntity(target) instanceof NativeWaypointEntity marker
                ? marker : null;
        NativeWaypointSettings settings = tile == null ? NativeWaypointSettings.DEFAULT : tile.settings();
        if (powered) departureRequested = true;
        if (!departureRequested) {
            if (arrived < 0) {
                if (settings.stop() == 0) {
                    parkWaypoint();
                    return false;
                }
                if (!stabilize(settings.stop(), settings.height())) return false;
                arrived = now;
            }
            if (!waypointDeparture(tile, settings, now)) {
                status = Status.WAYPOINT;
                craft.brakeAutonavigation();
                return false;
            }
            departureRequested = true;
        }
        if (!stabilize(settings.depart(), settings.height())) return false;
        craft.parkedWaypoint(null);
        return true;
    }

    /**
     * Retried at most every 20 ticks. The owner must be alive, not a spectator and within 8 blocks
     * (64 squared). A lone riding owner is dismounted, and parking needs no passengers at all. A
     * rack that is not 1 to 17 blocks straight above the waypoint, or an IllegalArgumentException
     * from the transfer, quietly waits for the next retry.
     */
    private void parkWaypoint() {
        if (!stabilize(1, 0)) return;
        craft.brakeAutonavigation();
        status = Status.PARKING;
        ServerLevel world = (ServerLevel) craft.level();
        long now = world.getGameTime();
        if (now < retryParking) return;
        retryParking = now + 20;
        Player player = world.getPlayerByUUID(craft.owner());
        if (!(player instanceof ServerPlayer owner) || owner.distanceToSqr(craft) > 64.0
                || owner.isSpectator() || !owner.isAlive()) return;
        if (craft.getPassengers().size() == 1 && owner.getVehicle() == craft) {
            owner.stopRiding();
        }
        if (!craft.getPassengers().isEmpty()) return;
        try {
            BlockPos rack = NativeVehicleTransfer.parkingRack(craft, module.rack);
            if (rack.getX() != target.getX() || rack.getZ() != target.getZ()
                    || rack.getY() <= target.getY() || rack.getY() > target.getY()
                    + 17) return;
            NativeWaypointDeparture departure = new NativeWaypointDeparture(
                    NativeVehicleTransfer.anchor(craft), rack, target, previous, direction);
            NativeVehicleTransfer.park(owner, craft, departure);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * The altitude is relative to the rack. For example, a target at Y 64 with height 2 and a rack
     * offset of Y 1 gives 64 + 1 + 2 - 1 = 66. mode 2 is passed on as a flag, and any other mode
     * is passed as false.
     */
    private boolean stabilize(int mode, int height) {
        double desiredAltitude = target.getY() + 1 + height - module.rack.getY();
        switch (craft.waypointMode(mode == 2, desiredAltitude)) {
            case READY -> {
                return true;
            }
            case MOVING -> status = Status.ADJUSTING;
            case BLOCKED -> status = Status.HOVER_BLOCKED;
            default -> {
            }
        }
        return false;
    }

    /**
     * Stays false until the waypoint is automatic and the delay has passed. The tile is pulsed
     * once per stop, and after that the waypoint's direct setting decides.
     */
    private boolean waypointDeparture(
            NativeWaypointEntity tile, NativeWaypointSettings settings, long now) {
        if (!settings.automatic() || now - arrived < settings.delay()) return false;
        if (!departurePulsed) {
            departurePulsed = true;
            if (tile != null) tile.pulse();
        }
        return settings.direct();
    }

    /**
     * Within 4 blocks of a plain route block, moves the aim point forward along the straight run
     * ahead. For example, a lookahead of 3.0 at a distance of 1.2 leaves 1.8, so the aim moves one
     * block along the first step and 0.8 along the second. Waypoints and far targets keep the
     * block centre.
     */
    private Vec3 headingTarget(Vec3 sensor, Vec3 center) {
        double distance = sensor.distanceTo(center);
        if (waypoint(target) || distance >= 4.0) return center;
        BlockPos from = previous;
        BlockPos at = target;
        int count = 0;
        lookaheadPath[0] = target;
        // Walk ahead along unbranched route blocks, stopping at forks, waypoints or loops.
        while (count < 6 && !waypoint(at)) {
            int choices = exits(at, from);
            if (Integer.bitCount(choices) != 1) break;
            int heading = Integer.numberOfTrailingZeros(choices);
            BlockPos next = at.relative(HEADINGS[heading]);
            boolean seen = false;
            // Stops if the path comes back onto a block it already holds, so a small loop is not
            // walked twice.
            for (int i = 0; i <= count; i++) seen |= next.equals(lookaheadPath[i]);
            if (seen) break;
            lookaheadHeadings[count] = heading;
            lookaheadPath[++count] = next;
            from = at;
            at = next;
        }
        double remaining = WaypointRoute.lookahead(lookaheadHeadings, count) - distance;
        for (int i = 0; i < count && remaining > 0.0; i++) {
            Direction side = HEADINGS[lookaheadHeadings[i]];
            double fraction = Math.min(remaining, 1.0);
            center = center.add(side.getStepX() * fraction, 0.0, side.getStepZ() * fraction);
            remaining -= fraction;
        }
        return center;
    }

    // Bitmask of route neighbours, indexed by 2D data value, excluding the block we came from.
    private int exits(BlockPos at, BlockPos from) {
        // For example, with route blocks to the north and east and the craft coming from the east,
        // only bit 2 (NORTH) is set, giving 4.
        int bits = 0;
        for (Direction side : HEADINGS) {
            BlockPos walk = at.relative(side);
            if (!walk.equals(from) && onRoute(walk)) bits |= 1 << side.get2DDataValue();
        }
        return bits;
    }

    /**
     * All four sides are checked, including the block the craft came from.
     */
    private boolean hasColdNeighbor(BlockPos at) {
        for (Direction side : HEADINGS) if (!loaded(at.relative(side))) return true;
        return false;
    }

    /**
     * The rack offset is rotated by yaw alone and added to the craft's position.
     */
    private Vec3 sensor() {
        Vec3 local = new Vec3(
                module.rack.getX(), module.rack.getY(), module.rack.getZ());
        return craft.position().add(craft.rotateLocalDirection(local, craft.getYRot(), 0.0F));
    }

    /**
     * Scans from the block just below the sensor down to 16 more blocks, and returns the first
     * block that is neither air nor replaceable. The 0.001 offset makes a sensor resting on a
     * block's top read that block. getChunkNow returns null for a chunk that is not loaded, which
     * gives null here. Every scanned block lies in the same column and so in the same chunk.
     */
    private BlockPos ground(Vec3 sensor) {
        BlockPos top = BlockPos.containing(sensor.x, sensor.y - 0.001, sensor.z);
        ServerLevel level = (ServerLevel) craft.level();
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                top.getX() >> 4, top.getZ() >> 4);
        if (chunk == null) return null;
        for (int distance = 0; distance <= 16; distance++) {
            BlockPos pos = top.below(distance);
            BlockState state = chunk.getBlockState(pos);
            if (!state.isAir() && !state.canBeReplaced()) return pos;
        }
        return null;
    }

    private boolean loaded(BlockPos pos) {
        return craft.level().hasChunkAt(pos);
    }

    /**
     * Waypoint blocks count as route blocks whatever the module's marker is.
     */
    private boolean onRoute(BlockPos pos) {
        return loaded(pos)
                && (waypoint(pos) || craft.level().getBlockState(pos).is(module.marker));
    }

    private boolean waypoint(BlockPos pos) {
        return loaded(pos) && craft.level().getBlockState(pos).is(NativeRackBindings.WAYPOINT);
    }

    private static double horizontal(Vec3 sensor, BlockPos pos) {
        return Math.hypot(pos.getX() + 0.5 - sensor.x, pos.getZ() + 0.5 - sensor.z);
    }

    /**
     * An inactive route saves an empty tag, which load treats as nothing to restore. Optional keys
     * are written only when set, and DeparturePulsed only together with Arrived.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (!active()) return tag;
        tag.putLong("Target", target.asLong());
        tag.putInt("Direction", direction.get2DDataValue());
        if (departureRequested) tag.putBoolean("DepartureRequested", true);
        if (previous != null) tag.putLong("Previous", previous.asLong());
        if (departed != null) tag.putLong("Departed", departed.asLong());
        if (arrived >= 0) {
            tag.putLong("Arrived", arrived);
            if (departurePulsed) tag.putBoolean("DeparturePulsed", true);
        }
        return tag;
    }

    /**
     * Keys are checked for type, and the legs must join up: previous must lie one step behind the
     * target along the heading, and departed must be either the target or previous. The status
     * comes back as WAYPOINT when an arrival time was saved, and as FOLLOWING otherwise.
     */
    void load(CompoundTag tag) {
        if (!installed() || tag.isEmpty()) return;
        if (!tag.contains("Target", Tag.TAG_LONG)
                || !tag.contains("Direction", Tag.TAG_INT)
                || tag.contains("Previous") && !tag.contains("Previous", Tag.TAG_LONG)
                || tag.contains("Departed") && !tag.contains("Departed", Tag.TAG_LONG)
                || tag.contains("DepartureRequested") && !tag.contains("DepartureRequested", Tag.TAG_BYTE)
                || tag.contains("DeparturePulsed") && !tag.contains("DeparturePulsed", Tag.TAG_BYTE)
                || tag.contains("Arrived") && (!tag.contains("Arrived", Tag.TAG_LONG)
                || tag.getLong("Arrived") < 0)) {
            throw new IllegalArgumentException("Invalid Autonavigation route");
        }
        int heading = tag.getInt("Direction");
        if (heading < 0 || heading >= HEADINGS.length) {
            throw new IllegalArgumentException("Invalid Autonavigation heading");
        }
        BlockPos savedTarget = BlockPos.of(tag.getLong("Target"));
        BlockPos savedPrevious = tag.contains("Previous", Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("Previous")) : null;
        BlockPos savedDeparted = tag.contains("Departed", Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("Departed")) : null;
        Direction savedDirection = HEADINGS[heading];
        if (savedPrevious != null && !savedPrevious.relative(savedDirection).equals(savedTarget)
                || savedDeparted != null && !savedDeparted.equals(savedTarget)
                && !savedDeparted.equals(savedPrevious))
            throw new IllegalArgumentException("Invalid Autonavigation legs");
        target = savedTarget;
        direction = savedDirection;
        previous = savedPrevious;
        departed = savedDeparted;
        arrived = tag.contains("Arrived", Tag.TAG_LONG)
                ? Math.max(0L, tag.getLong("Arrived")) : -1L;
        departureRequested = tag.getBoolean("DepartureRequested");
        departurePulsed = arrived >= 0 && tag.getBoolean("DeparturePulsed");
        status = arrived >= 0 ? Status.WAYPOINT : Status.FOLLOWING;
    }
}
