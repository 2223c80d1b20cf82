/*
 * Keeps a ground vehicle's vertical cruise state: once the craft climbs past the handoff altitude
 * it flies at SKY_OFFSET plus its height, and a separate ground route (routeX/routeZ) tracks where
 * it is over the real world. Entity data parameters carry the route, anchor and handoff altitude
 * to clients, so active(), projected(), x() and z() work on both sides, while move() and arrival
 * handling run only on the server. Descending below the handoff altitude opens a CruiseArrival,
 * and the craft stays in the sky band until that arrival reports ready. After that, relocate()
 * drops the craft and its riders at the route. Terrain tiles and a look-ahead chunk request follow
 * the route, and login, save and load restore the cruise.
 */
package com.evmevel.vehicle;

import com.evmevel.config.BlockAvailability;
import com.evmevel.physics.CruiseGeography;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketEntityMetadata;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.border.WorldBorder;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/** Vertical cruise altitude band: route state, altitude, and cruise-column terrain. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class VehicleCruise {
    /**
     * While cruising, the entity's real y is this offset plus its ground-world height; altitude()
     * subtracts it again.
     */
    private static final int SKY_OFFSET = 4096;
    private final EntityGroundVehicle craft;
    /**
     * Exact server-side ground route; clients see only the floored block position published in
     * CRUISE_ROUTE.
     */
    private double routeX;
    private double routeZ;
    /**
     * Ground position where the handoff happened; riderLeft() maps riders back relative to it.
     */
    private double anchorX;
    private double anchorZ;
    /**
     * Open from the first descending tick at or below the handoff altitude until the landing
     * completes or cancelArrival() closes it.
     */
    private CruiseArrival arrival;
    /**
     * Horizontal travel still allowed during the current arrival; it starts at 16 blocks and
     * tapers in move().
     */
    private double arrivalTravelLeft;
    private final CruiseTiles tiles = new CruiseTiles();
    /**
     * Client-side interpolator fed from the synced route; view() clears it whenever the craft is
     * off cruise.
     */
    private final CruiseGeography geography = new CruiseGeography();
    /**
     * Seconds of travel at the current speed that the look-ahead request tries to cover.
     */
    static final double LOOKAHEAD_SECONDS = 6.0;
    private CruiseArrival lookahead;

    /** The X or Z coordinate to render: the real position off cruise. */
    public double view(boolean east, float partial) {
        // Off cruise, the real position is shown; clearing the geography drops any stale route
        // samples.
        if (!active()) {
            geography.clear();
            return east ? craft.field_70165_t : craft.field_70161_v;
        }
        // A projected craft really moves in world space, so it uses plain linear interpolation
        // between the last tick's position and the current one.
        if (projected()) {
            double last = east ? craft.field_70142_S : craft.field_70136_U;
            double now = east ? craft.field_70165_t : craft.field_70161_v;
            return last + (now - last) * partial;
        }
        BlockPos route = craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_ROUTE);
        // Partial ticks are added so the geography can interpolate between the route samples it
        // receives.
        double tick = (double) craft.field_70173_aa + partial;
        geography.accept(route.func_177958_n(), route.func_177952_p(), craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_FRACTION), tick);
        return geography.at(east, tick);
    }

    /**
     * Marks the craft active by giving the route a y of 1, and publishes the exact coordinates'
     * fractional data beside the floored block position.
     */
    private void publishRoute() {
        craft.func_184212_Q().func_187227_b(EntityGroundVehicle.CRUISE_ROUTE, new BlockPos(routeX, 1, routeZ));
        craft.func_184212_Q().func_187227_b(EntityGroundVehicle.CRUISE_FRACTION, CruiseGeography.fractions(routeX, routeZ));
    }

    VehicleCruise(EntityGroundVehicle craft) {
        this.craft = craft;
    }

    /**
     * Registers the synced parameters with inactive defaults, ORIGIN having y 0. On the server,
     * the handoff altitude default of 320 is replaced by the configured value.
     */
    static void define(EntityGroundVehicle craft) {
        craft.func_184212_Q().func_187214_a(EntityGroundVehicle.CRUISE_ROUTE, BlockPos.field_177992_a);
        craft.func_184212_Q().func_187214_a(EntityGroundVehicle.CRUISE_FRACTION, 0);
        craft.func_184212_Q().func_187214_a(EntityGroundVehicle.CRUISE_ANCHOR, BlockPos.field_177992_a);
        craft.func_184212_Q().func_187214_a(EntityGroundVehicle.CRUISE_HANDOFF, 320);
        if (craft.field_70170_p != null && !craft.field_70170_p.field_72995_K) {
            craft.func_184212_Q().func_187227_b(EntityGroundVehicle.CRUISE_HANDOFF, BlockAvailability.cruiseHandoffAltitude());
        }
    }

    public int handoffAltitude() {
        return craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_HANDOFF);
    }

    /** Whether the cruise band is a translating projection with a fixed ground anchor. */
    public boolean projected() {
        return active() && craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_ANCHOR).func_177956_o() == 1;
    }

    double anchorX() {
        // Clients only have the synced block position, so they get whole-block anchors, while the
        // server returns the exact stored value.
        return craft.field_70170_p.field_72995_K ? craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_ANCHOR).func_177958_n() : anchorX;
    }

    double anchorZ() {
        return craft.field_70170_p.field_72995_K ? craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_ANCHOR).func_177952_p() : anchorZ;
    }

    private void anchor(double x, double z) {
        anchorX = x;
        anchorZ = z;
    }

    /**
     * A y of 1 marks the projection as on. ORIGIN turns it off while leaving the route and active
     * state alone.
     */
    private void projection(boolean enabled) {
        craft.func_184212_Q().func_187227_b(EntityGroundVehicle.CRUISE_ANCHOR, enabled
                ? new BlockPos(anchorX, 1, anchorZ) : BlockPos.field_177992_a);
    }

    /** Whether the craft is in the cruise band. */
    public boolean active() {
        return craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_ROUTE).func_177956_o() == 1;
    }

    /** The altitude above the ground world, without the sky offset while cruising. */
    public double altitude() {
        // Example: a cruising craft at y 4396 reports altitude 300.
        return active() ? craft.field_70163_u - SKY_OFFSET : craft.field_70163_u;
    }

    public double x() {
        return !active() ? craft.field_70165_t
                : craft.field_70170_p.field_72995_K ? craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_ROUTE).func_177958_n() : routeX;
    }

    public double z() {
        return !active() ? craft.field_70161_v
                : craft.field_70170_p.field_72995_K ? craft.func_184212_Q().func_187225_a(EntityGroundVehicle.CRUISE_ROUTE).func_177952_p() : routeZ;
    }

    boolean move(double dx, double dy, double dz) {
        return move(dx, dy, dz, craft.field_70177_z, craft.flightPitch(), craft.flightBank());
    }

    /**
     * Server and overworld only; it returns false to leave the caller's normal movement in charge.
     * Entry requires a non-negative dy that takes the height above the handoff altitude. Height is
     * capped at 10000.
     */
    boolean move(double dx, double dy, double dz, float yaw, float pitch, float bank) {
        if (craft.field_70170_p.field_72995_K || craft.field_71093_bK != 0) return false;
        boolean cruising = active();
        double height = Math.min(10000.0, altitude() + dy);
        if (!cruising) {
            if (dy < 0.0 || height <= handoffAltitude()) return false;
            // The ground route and descent point are the pre-handoff coordinates.
            routeX = craft.field_70165_t;
            routeZ = craft.field_70161_v;
            // The projection is anchored at the position where the handoff happened.
            anchor(craft.field_70165_t, craft.field_70161_v);
        }
        WorldBorder border = craft.field_70170_p.func_175723_af();
        double travel = Math.hypot(dx, dz);
        double fraction = 1.0;
        if (arrival != null && dy <= 0.0 && travel > 0.0) {
            // Limit horizontal travel during an arrival to a fixed budget.
            fraction = Math.min(1.0, arrivalTravelLeft / (8.0 * travel));
            arrivalTravelLeft = Math.max(0.0, arrivalTravelLeft - travel * fraction);
        }
        // The route is kept one block inside the world border on each side.
        routeX = MathHelper.func_151237_a(routeX + fraction * dx, border.func_177726_b() + 1, border.func_177728_d() - 1);
        routeZ = MathHelper.func_151237_a(routeZ + fraction * dz, border.func_177736_c() + 1, border.func_177733_e() - 1);
        // An arrival in progress continues on any non-climbing tick, even above the handoff
        // altitude. Only climbing cancels it.
        if (height <= handoffAltitude() || (arrival != null && dy <= 0.0)) {
            boolean entering = arrival == null;
            if (entering) {
                arrival = new CruiseArrival((WorldServer) craft.field_70170_p);
                arrivalTravelLeft = 16.0;
            }
            publishRoute();
            updateTerrain(routeX, routeZ, height);
            return finishArrival(height, dx, dz, yaw, pitch, bank, entering);
        }
        cancelArrival();
        // On entry the route must be published first, because projected() depends on active().
        // Afterwards it is republished every third tick.
        if (!cruising || craft.field_70173_aa % 3 == 0) publishRoute();
        // With physical coordinates and ready tracking the projection moves with the
        // route; otherwise it stays parked at the anchor.
        boolean physical = BlockAvailability.cruiseCoordinates() == BlockAvailability.CruiseCoordinates.PHYSICAL
                && CruiseTracking.ready(craft);
        // The first cruise tick lifts the craft straight up into the sky band at its current x and
        // z.
        if (!cruising) relocate(craft.field_70165_t, SKY_OFFSET + height, craft.field_70161_v);
        if (physical) {
            // Switching to the projection snaps the craft onto the route and refreshes each
            // rider's position.
            if (!projected()) {
                projection(true);
                craft.snapPosition(routeX, SKY_OFFSET + height, routeZ, craft.field_70177_z);
                for (Entity rider : craft.func_184188_bt()) craft.func_184232_k(rider);
            } else craft.func_70107_b(routeX, SKY_OFFSET + height, routeZ);
        } else if (projected()) {
            projection(false);
            relocate(anchorX, SKY_OFFSET + height, anchorZ, true);
        } else if (cruising) craft.func_70107_b(craft.field_70165_t, SKY_OFFSET + height, craft.field_70161_v);
        updateTerrain(routeX, routeZ, height);
        return true;
    }

    /**
     * Reports whether a pose change while descending near the arrival floor would lower the hull's
     * bottom. A lower bottom would push the floor in finishArrival() upward. It returns false when
     * the craft is climbing, the pose is unchanged, or the craft is above the handoff altitude
     * with no arrival.
     */
    boolean tiltWouldRaiseArrival(double dy, float yaw, float pitch, float bank) {
        if (!active() || dy > 0.0 || arrival == null && altitude() + dy > handoffAltitude() || (
                yaw == craft.field_70177_z && pitch == craft.flightPitch() && bank == craft.flightBank())) return false;
        VehiclePose proposed = new VehiclePose(routeX, 0, routeZ, yaw, pitch, bank, craft.structure.facing);
        // The pose is built at y 0, so the bounds' minY is the hull bottom relative to the craft's
        // y.
        double bottom = craft.flightBounds(proposed).field_72338_b;
        // The proposed pose lowers the hull's bottom while it is near the arrival floor.
        return altitude() + bottom < 256.01 && bottom < craft.func_174813_aQ().field_72338_b - craft.field_70163_u - 1.0E-6;
    }

    private boolean finishArrival(
            double height, double dx, double dz, float yaw, float pitch, float bank, boolean entering) {
        VehiclePose pose = new VehiclePose(routeX, 0, routeZ, yaw, pitch, bank, craft.structure.facing);
        // Keep the lowest point of the hull at or above 256.
        double lowest = Math.min(craft.flightBounds(pose).field_72338_b,
                craft.func_174813_aQ().field_72338_b - craft.field_70163_u);
        // A hull that reaches below the craft raises the floor by that depth. Example: lowest -3
        // gives a floor of 259.01, while any lowest of 0 or more gives 256.01.
        double floor = 256.0 - Math.min(0.0, lowest) + 0.01;
        double y = Math.max(floor, height);
        // The hull covers both the proposed and current bounds placed at the route, relative in y,
        // grown by one block, and is what the arrival checks.
        AxisAlignedBB hull = craft.flightBounds(pose)
                .func_111270_a(craft.func_174813_aQ().func_72317_d(routeX - craft.field_70165_t, -craft.field_70163_u, routeZ - craft.field_70161_v))
                .func_186662_g(1.0);
        if (!arrival.ready(craft, pose, hull, dx, dz)) {
            // Descend gradually toward the floor while the arrival is not ready.
            if (!entering) y = Math.max(y, altitude() - Math.max(0.0, altitude() - floor) * 0.12);
            // Stay in the sky band until the landing completes.
            craft.func_70107_b(projected() ? routeX : craft.field_70165_t, SKY_OFFSET + y, projected() ? routeZ : craft.field_70161_v);
            return true;
        }
        CruiseArrival prepared = arrival;
        // Clearing the field first stops the cancelArrival() inside endForLanding() from closing
        // it. It is closed only after the craft has been relocated.
        arrival = null;
        endForLanding();
        craft.applyFlightPose(new VehiclePose(
                craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, yaw, pitch, bank, craft.structure.facing));
        // Lands at the ground route without the sky offset, moving chunk tracking and running the
        // rider view handoff.
        relocate(routeX, y, routeZ, true, true);
        prepared.close();
        return true;
    }

    void cancelArrival() {
        if (arrival == null) return;
        arrival.close();
        arrival = null;
    }

    @SubscribeEvent
    public static void resumeSeat(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        if (player.field_71093_bK != 0 || player.field_70163_u < 4096.0 || player.func_184218_aH()) return;
        WorldServer world = player.func_71121_q();
        NBTTagCompound saved = player.getEntityData();
        if (saved.func_186855_b("VandorCruiseCraft")) {
            // Try the remembered craft first, then fall back to crafts nearby.
            Entity vehicle = world.func_175733_a(saved.func_186857_a("VandorCruiseCraft"));
            // The remembered UUID is removed after one lookup attempt, whether or not it resolves.
            saved.func_82580_o("VandorCruiseCraftMost");
            saved.func_82580_o("VandorCruiseCraftLeast");
            if (vehicle instanceof EntityGroundVehicle && resume((EntityGroundVehicle) vehicle, player)) return;
        }
        // The fallback searches a box around the player widened by 4 horizontally and 64
        // vertically.
        AxisAlignedBB nearby = player.func_174813_aQ().func_72314_b(4.0, 64.0, 4.0);
        for (EntityGroundVehicle craft : VehicleLookup.near(world, nearby)) {
            if (resume(craft, player)) return;
        }
    }

    private static boolean resume(EntityGroundVehicle craft, EntityPlayerMP player) {
        // The UUID lookup must return this exact instance, which rejects stale or duplicate craft
        // entities.
        if (!craft.cruise.active() || craft.structure == null || craft.transferInProgress
                || player.func_71121_q().func_175733_a(craft.func_110124_au()) != craft) return false;
        NBTTagCompound assignments = craft.occupiedSeatAssignments();
        String rider = player.func_110124_au().toString();
        // The seat assignment must be stored as a long (tag type 4) holding a packed BlockPos, and
        // boarding must succeed.
        if (!assignments.func_150297_b(rider, 4) || !craft.board(player, BlockPos.func_177969_a(assignments.func_74763_f(rider)))) {
            return false;
        }
        craft.func_184232_k(player);
        return true;
    }

    void riderLeft(Entity rider) {
        // When a rider leaves a projected craft on the server, its offset from the craft is
        // applied to the ground anchor, keeping its y. Players with a connection are teleported
        // through it.
        if (!projected() || craft.field_70170_p.field_72995_K) return;
        double x = anchorX + rider.field_70165_t - craft.field_70165_t;
        double z = anchorZ + rider.field_70161_v - craft.field_70161_v;
        if (rider instanceof EntityPlayerMP && ((EntityPlayerMP) rider).field_71135_a != null) {
            EntityPlayerMP player = (EntityPlayerMP) rider;
            player.field_71135_a.func_147364_a(x, rider.field_70163_u, z, rider.field_70177_z, rider.field_70125_A);
        } else rider.func_70107_b(x, rider.field_70163_u, z);
    }

    private void relocate(double x, double y, double z) {
        relocate(x, y, z, false);
    }

    private void relocate(double x, double y, double z, boolean moveWatches) {
        relocate(x, y, z, moveWatches, false);
    }

    private void relocate(double x, double y, double z, boolean moveWatches, boolean handoff) {
        // Previous and last-tick positions are set equal to the new one, so nothing interpolates
        // across the jump.
        craft.field_70142_S = craft.field_70169_q = x;
        craft.field_70137_T = craft.field_70167_r = y;
        craft.field_70136_U = craft.field_70166_s = z;
        craft.func_70107_b(x, y, z);
        craft.view.origin = new BlockPos(craft);
        WorldServer world = (WorldServer) craft.field_70170_p;
        // Forces the world to re-register the craft in the chunk matching its new position.
        if (moveWatches) world.func_72866_a(craft, false);
        if (handoff) {
            // Send the craft's full metadata to its riders before the view handoff.
            SPacketEntityMetadata metadata =
                    new SPacketEntityMetadata(craft.func_145782_y(), craft.func_184212_Q(), true);
            for (Entity rider : craft.func_184188_bt()) {
                if (rider instanceof EntityPlayerMP)
                    ((EntityPlayerMP) rider).field_71135_a.func_147359_a(metadata);
            }
            // Riders get the craft's full metadata, then the vehicle state, before the view
            // handoff below.
            VehicleNetwork.state(craft, true);
        }
        for (Entity rider : craft.func_184188_bt()) {
            craft.func_184232_k(rider);
            if (rider instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) rider;
                player.field_71135_a.func_147364_a(player.field_70165_t, player.field_70163_u, player.field_70161_v,
                        player.field_70177_z, player.field_70125_A);
                if (moveWatches) {
                    world.func_72866_a(player, false);
                    // Handoff moves go through CruiseViewHandoff. Other moves just update the
                    // player's entry in the world's player chunk map.
                    if (handoff) CruiseViewHandoff.move(player);
                    else world.func_184164_w().func_72685_d(player);
                }
            }
        }
    }

    /** Chunks added to the server view distance when capping the look-ahead lead. */
    private static final int PRELOAD_VIEW_BUFFER = 4;

    void preloadTerrain(double dx, double dz) {
        // Below cruise but at 200 or higher while flying, terrain tiles are built at the craft's
        // position with an altitude of at least 256.
        if (!active() && craft.field_71093_bK == 0 && craft.field_70163_u >= 200.0 && craft.flying())
            updateTerrain(craft.field_70165_t, craft.field_70161_v, Math.max(craft.field_70163_u, 256.0));
        lookAhead(dx, dz);
    }

    /**
     * Requests the chunks ahead of a ridden craft climbing toward the cruise band,
     * closing the request when that no longer applies.
     */
    private void lookAhead(double dx, double dz) {
        double speed = Math.hypot(dx, dz);
        // Only for a ridden, flying overworld craft still below the handoff altitude and moving
        // more than 0.25 blocks per tick horizontally. Otherwise any open request is closed.
        boolean wanted = !active() && craft.field_71093_bK == 0 && craft.flying() && craft.field_70163_u < handoffAltitude()
                && speed > 0.25 && craft.field_70170_p instanceof WorldServer && !craft.func_184188_bt().isEmpty();
        if (!wanted) {
            if (lookahead != null) {
                lookahead.close();
                lookahead = null;
            }
            return;
        }
        // The request is refreshed only on even world ticks.
        if (craft.field_70170_p.func_82737_E() % 2L != 0L) return;
        if (lookahead == null) lookahead = new CruiseArrival((WorldServer) craft.field_70170_p);
        int view = craft.field_70170_p.func_73046_m().func_184103_al().func_72395_o();
        // The lead in chunks is the distance covered in LOOKAHEAD_SECONDS, limited to the view
        // distance plus the buffer and never below 3. Example: speed 1.0 gives 120 blocks, so 8
        // chunks, and with view distance 10 the cap is 14, so the lead stays 8.
        int lead = Math.max(3, Math.min(view + PRELOAD_VIEW_BUFFER,
                (int) Math.ceil(speed * 20.0 * LOOKAHEAD_SECONDS / 16.0)));
        VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z, 0, 0, craft.structure.facing);
        lookahead.ready(craft, pose, craft.func_174813_aQ(), dx, dz, lead);
    }

    /** Closes the look-ahead request, if there is one. */
    void closeLookAhead() {
        if (lookahead == null) return;
        lookahead.close();
        lookahead = null;
    }

    public boolean lookingAhead(int chunkX, int chunkZ) {
        return lookahead != null && lookahead.requested(new ChunkPos(chunkX, chunkZ));
    }

    private void updateTerrain(double x, double z, double altitude) {
        tiles.update(craft, x, z, altitude);
    }

    /**
     * Setting the route to ORIGIN gives it y 0, which turns active() off. With active() off,
     * projected(), x(), z() and altitude() fall back to the real position.
     */
    void endForLanding() {
        cancelArrival();
        projection(false);
        craft.func_184212_Q().func_187227_b(EntityGroundVehicle.CRUISE_ROUTE, BlockPos.field_177992_a);
        clearTerrain();
    }

    private void clearTerrain() {
        tiles.clear();
    }

    void write(NBTTagCompound tag) {
        // Nothing is saved off cruise, so a reload leaves an inactive craft inactive.
        if (!active()) return;
        tag.func_74780_a("CruiseRouteX", routeX);
        tag.func_74780_a("CruiseRouteZ", routeZ);
        if (projected()) CruiseTracking.writePosition(tag, anchorX, anchorZ);
    }

    void read(NBTTagCompound tag) {
        // Loads only in the overworld and only when both values are stored as doubles (tag type
        // 6).
        if (craft.field_71093_bK != 0 || !tag.func_150297_b("CruiseRouteX", 6) || !tag.func_150297_b("CruiseRouteZ", 6)) return;
        routeX = tag.func_74769_h("CruiseRouteX");
        routeZ = tag.func_74769_h("CruiseRouteZ");
        // Non-finite routes or routes beyond 30,000,000 are not published, so the craft is not
        // marked active.
        if (!Double.isFinite(routeX) || !Double.isFinite(routeZ)
                || Math.abs(routeX) > 30_000_000.0
                || Math.abs(routeZ) > 30_000_000.0) return;
        // Anchor at the loaded position and republish the saved route.
        anchor(craft.field_70165_t, craft.field_70161_v);
        // The projection flag is not restored here. projected() stays false until move() turns it
        // back on.
        publishRoute();
    }
}
