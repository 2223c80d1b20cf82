/*
 * Runs a per-world server tick that periodically checks each loaded ground vehicle's couplers and
 * queues one coupling job per vehicle: an attach to an opposing world coupler, a release that
 * leaves the vehicle whole, a detach, or a split into two vehicles. The start method picks the job
 * and builds an incremental VehicleScan. The tick method advances the queued scans under a
 * per-tick budget and re-checks the vehicle snapshot and the actor. When a scan finishes, it
 * builds a VehicleCouplingPlan and hands it to VehicleCouplingTransfer. JOBS, NEXT and RELEASE are
 * static maps keyed by vehicle and shared by all worlds; a world unload clears them for that
 * world.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Schedules Coupler attach, detach and split jobs for ground vehicles. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class VehicleCouplings {
    /**
     * At most one job per vehicle, keyed by object identity; a later put replaces it. Keys are
     * held strongly, so entries leave only on completion, failure or world unload.
     */
    private static final Map<EntityGroundVehicle, Job> JOBS = new IdentityHashMap<>();
    /**
     * Explicit release selections; weak keys let a discarded vehicle drop out without an unload.
     */
    private static final Map<EntityGroundVehicle, BlockPos> RELEASE = new WeakHashMap<>();

    /** Queues an explicit release choice unless the arm runtime handles it natively. */
    public static void requestRelease(EntityGroundVehicle craft, BlockPos at) {
        if (craft != null) {
            // When the arm runtime accepts the request, nothing is stored here and the vehicle is
            // not woken.
            if (VehicleArmReleaseRuntime.requestNative(craft, at)) return;
            RELEASE.put(craft, at.func_185334_h());
            // Clearing the delay makes the next tick run start with this selection instead of
            // waiting up to 20 ticks.
            wake(craft);
        }
    }

    /** Queues an arm coupler release. */
    public static void requestRelease(EntityGroundVehicle craft,
            VehicleArmCouplers.Address at) {
        VehicleArmReleaseRuntime.request(craft, at);
    }

    /** Whether an arm release is being prepared for this vehicle. */
    public static boolean preparingArmRelease(EntityGroundVehicle craft) {
        return VehicleArmReleaseRuntime.preparing(craft);
    }

    static void pollArmReleaseInputs(EntityGroundVehicle craft) {
        VehicleArmReleaseRuntime.pollInputs(craft);
    }

    static void delayArmRelease(EntityGroundVehicle craft) {
        // Reuses the scheduling map that tick checks, so start is skipped for 20 ticks; for
        // example, at world time 100 the vehicle is not evaluated again before 120.
        NEXT.put(craft, craft.field_70170_p.func_82737_E() + 20L);
    }

    static void releaseControlsChanged(EntityGroundVehicle craft) {
        VehicleArmReleaseRuntime.controlChanged(craft);
    }

    /**
     * Earliest world time at which tick may call start for a vehicle; a missing entry reads as 0,
     * meaning it is due now.
     */
    private static final Map<EntityGroundVehicle, Long> NEXT = new WeakHashMap<>();

    /** Clears the delay so the vehicle is re-evaluated on the next tick. */
    public static void wake(EntityGroundVehicle craft) {
        if (craft != null) NEXT.remove(craft);
    }

    /**
     * Snapshot taken when a job is queued; tick compares the live vehicle against before, x, y, z
     * and yaw and abandons the job on any difference.
     */
    private static final class Job {
        final EntityGroundVehicle craft;
        final EntityPlayerMP actor;
        final BlockPos primary;
        final VehicleStructure before;
        final VehicleStructure proposed;
        final VehicleScan scan;
        /**
         * These two stay null unless a detach turns into a split, at which point tick fills both
         * with scans of the two halves.
         */
        VehicleScan retainedVehicle;
        VehicleScan detachedVehicle;
        final boolean attach;
        final double x;
        final double y;
        final double z;
        final float yaw;

        /**
         * Reads structure, position and yaw from the craft here, so the job must be built before
         * anything else changes the vehicle.
         */
        Job(EntityGroundVehicle craft, EntityPlayerMP actor, BlockPos primary,
                VehicleStructure proposed, VehicleScan scan, boolean attach) {
            this.craft = craft;
            this.actor = actor;
            this.primary = primary;
            this.before = craft.structure;
            this.proposed = proposed;
            this.scan = scan;
            this.attach = attach;
            this.x = craft.field_70165_t;
            this.y = craft.field_70163_u;
            this.z = craft.field_70161_v;
            this.yaw = craft.field_70177_z;
        }
    }

    /**
     * Both blocks must be couplers, face opposite directions and have coupling heights within
     * 1e-6. For example, a north-facing and a south-facing coupler at equal height match, but two
     * north-facing ones never do.
     */
    public static boolean matching(IBlockState first, IBlockState second) {
        return first.func_177230_c() instanceof BlockCoupler
                && second.func_177230_c() instanceof BlockCoupler
                && first.func_177229_b(BlockCoupler.FACING)
                        == second.func_177229_b(BlockCoupler.FACING).func_176734_d()
                && Math.abs(BlockCoupler.couplingHeight(first)
                        - BlockCoupler.couplingHeight(second)) < 1.0e-6D;
    }

    /**
     * A pair captured by the articulation counts first. Otherwise the cell must be a coupler, and
     * the cell one step along its facing inside the same structure must be a matching coupler.
     */
    public static boolean hasPair(EntityGroundVehicle craft, BlockPos pos) {
        if (craft == null || craft.structure == null) return false;
        if (craft.articulation.capturedPair(pos)) return true;
        VehicleStructure.Cell cell = craft.structure.at(pos);
        if (cell == null || !(cell.state.func_177230_c() instanceof BlockCoupler)) return false;
        VehicleStructure.Cell other = craft.structure.at(pos.func_177972_a(
                cell.state.func_177229_b(BlockCoupler.FACING)));
        return other != null && matching(cell.state, other.state);
    }

    /**
     * Captured pairs take their closed state from the articulation; structural pairs are closed
     * only when both ends are LOCKED.
     */
    public static boolean pairedClosed(EntityGroundVehicle craft, BlockPos at) {
        if (craft == null || !hasPair(craft, at)) return false;
        if (craft.articulation.capturedPair(at)) {
            return craft.articulation.capturedClosed(at);
        }
        VehicleStructure.Cell cell = craft.structure.at(at);
        VehicleStructure.Cell other = cell == null ? null
                : craft.structure.at(at.func_177972_a(cell.state.func_177229_b(BlockCoupler.FACING)));
        return cell != null && other != null && cell.state.func_177229_b(BlockCoupler.LOCKED)
                && other.state.func_177229_b(BlockCoupler.LOCKED);
    }

    /**
     * Looks the tile up through the vehicle's own view, not the world, and yields null for any
     * other tile type.
     */
    private static TileCoupler tile(EntityGroundVehicle craft, BlockPos at) {
        TileEntity raw = craft.view.func_175625_s(at);
        return raw instanceof TileCoupler ? (TileCoupler) raw : null;
    }

    /** The active driver, or else the last recorded coupling actor if still online in this world. */
    public static EntityPlayerMP authorizer(EntityGroundVehicle craft) {
        // Checks run in order: the vehicle must be live and not in transfer, then landed. Only
        // then is a player chosen.
        VehicleCouplingPlan.require(craft != null && craft.field_70170_p instanceof WorldServer
                && !craft.field_70128_L && !craft.ownershipBlocked && !craft.transferInProgress,
                "Vehicle automation is unavailable during transfer");
        WorldServer world = (WorldServer) craft.field_70170_p;
        VehicleCouplingPlan.require(!craft.flying() && !craft.takeoffRoll(),
                "Land the craft before changing its Coupler connections.");
        // A connected driver wins and becomes the recorded actor, so automation keeps working
        // after the driver leaves the seat.
        if (craft.func_184179_bs() instanceof EntityPlayerMP) {
            EntityPlayerMP driver = (EntityPlayerMP) craft.func_184179_bs();
            if (active(driver, world)) {
                craft.recordCouplingActor(driver);
                return driver;
            }
        }
        // Without an active driver, the recorded actor is looked up among the server's players and
        // must be active in this same world.
        EntityPlayerMP actor = craft.couplingActor() == null ? null
                : world.func_73046_m().func_184103_al().func_177451_a(craft.couplingActor());
        VehicleCouplingPlan.require(active(actor, world),
                "Drive the vehicle or open its Coupler dialog to authorize automation in this dimension");
        return actor;
    }

    /**
     * Active means in this world, not dead, not a spectator, and holding a network handler whose
     * connection is still open.
     */
    private static boolean active(EntityPlayerMP actor, WorldServer world) {
        return actor != null && actor.field_70170_p == world && !actor.field_70128_L
                && !actor.func_175149_v() && actor.field_71135_a != null
                && actor.field_71135_a.field_147371_a.func_150724_d();
    }

    /**
     * Ignores the coupler argument; the result is exactly authorizer's.
     */
    private static EntityPlayerMP actor(EntityGroundVehicle craft, TileCoupler ignored) {
        return authorizer(craft);
    }

    private static void status(EntityGroundVehicle craft, BlockPos at, String text) {
        // Quietly does nothing when the vehicle has no view or no coupler tile at that position.
        TileCoupler tile = craft.view == null ? null : tile(craft, at);
        if (tile != null) tile.status(text);
    }

    private static void start(EntityGroundVehicle craft) {
        // Vehicles that are dead, blocked, transferring, busy with a transfer, flying or rolling
        // for takeoff are left alone until a later evaluation.
        if (craft.structure == null || craft.view == null || craft.field_70128_L
                || craft.ownershipBlocked || craft.transferInProgress
                || VehicleCouplingTransfer.busy(craft) || craft.flying()
                || craft.takeoffRoll()) return;
        // The arm release runtime gets the first chance; if it starts something, no structural
        // coupler job is queued.
        if (VehicleArmReleaseRuntime.start(craft)) return;
        BlockPos release = null;
        List<BlockPos> candidates = new ArrayList<>();
        // Samples every coupler tile. A locked pair where at least one end no longer requests
        // becomes the release, and the last such pair in iteration wins. An unpaired coupler that
        // requests joins the attach candidates.
        for (VehicleStructure.Cell cell : craft.structure.couplers) {
            TileCoupler tile = tile(craft, cell.pos);
            if (tile == null) continue;
            tile.sample();
            if (hasPair(craft, cell.pos)) {
                TileCoupler other = tile(craft, cell.pos.func_177972_a(
                        cell.state.func_177229_b(BlockCoupler.FACING)));
                if (other != null && (!tile.requested() || !other.requested())
                        && cell.state.func_177229_b(BlockCoupler.LOCKED)
                        && craft.structure.at(other.func_174877_v()).state
                                .func_177229_b(BlockCoupler.LOCKED)) release = cell.pos;
            } else if (tile.requested()) {
                candidates.add(cell.pos);
            }
        }
        // An explicit selection overrides the scanned release while it is still a pair with at
        // least one end not requesting. Otherwise the selection is dropped.
        BlockPos selected = RELEASE.get(craft);
        if (selected != null) {
            if (hasPair(craft, selected)) {
                TileCoupler selectedTile = tile(craft, selected);
                TileCoupler mateTile = tile(craft, selected.func_177972_a(
                        craft.structure.at(selected).state.func_177229_b(BlockCoupler.FACING)));
                if (selectedTile != null && mateTile != null
                        && (!selectedTile.requested() || !mateTile.requested())) {
                    release = selected;
                } else RELEASE.remove(craft);
            } else RELEASE.remove(craft);
        }
        // A release takes priority, and this evaluation returns without trying any attach
        // candidate.
        if (release != null) {
            try {
                TileCoupler source = tile(craft, release);
                EntityPlayerMP actor = actor(craft, source);
                VehicleCouplingPlan.require(craft.stopped(),
                        "Stop the vehicle before detaching; section remains attached");
                status(craft, release, "Checking separated vehicle validity; section remains attached");
                craft.signals.persist();
                // Builds the proposed structure as a copy in which only the chosen pair's LOCKED
                // values follow each end's current request. For example, if the release end
                // stopped requesting but its mate still requests, the release end unlocks and the
                // mate stays locked.
                List<VehicleStructure.Cell> cells = new ArrayList<>();
                for (VehicleStructure.Cell cell : craft.structure.cells) {
                    IBlockState state = cell.state;
                    NBTTagCompound data = retainedReleaseInput(craft, release, cell);
                    /* The chosen pair's locks follow each coupler's current request. */
                    if (state.func_177230_c() instanceof BlockCoupler && hasPair(craft, cell.pos)) {
                        TileCoupler coupler = tile(craft, cell.pos);
                        VehicleStructure.Cell chosen = craft.structure.at(release);
                        BlockPos other = release.func_177972_a(
                                chosen.state.func_177229_b(BlockCoupler.FACING));
                        if (cell.pos.equals(release) || cell.pos.equals(other)) {
                            state = state.func_177226_a(BlockCoupler.LOCKED,
                                    coupler != null && coupler.requested());
                        }
                    }
                    cells.add(new VehicleStructure.Cell(cell.pos, state, data));
                }
                VehicleStructure proposed = new VehicleStructure(cells,
                        craft.structure.seat, craft.structure.facing, craft.structure.gearCount);
                // Scanning the proposed structure from the controller, or from the seat when there
                // is none, shows which cells stay connected once the pair opens.
                VehicleWorld view = new VehicleWorld(craft.field_70170_p, proposed,
                        VehicleArmCouplerNativeRelease.scope(craft));
                view.hover = craft.hover;
                BlockPos controller = craft.structure.controller() == null
                        ? craft.structure.seat : craft.structure.controller().pos;
                JOBS.put(craft, new Job(craft, actor, release, proposed,
                        VehicleScan.attachment(view, controller, Collections.emptySet()), false));
            } catch (Exception failure) {
                status(craft, release, failure.getMessage());
            }
            return;
        }
        if (candidates.isEmpty()) return;
        int turns;
        BlockPos origin;
        try {
            // Computes the world block where the rotated structure's corner sits; odd turn counts
            // swap width and depth. For example, width 4, depth 2 and one turn give a turned width
            // of 2 and depth of 4, so x shifts by 4/2-2/2=+1 and z by 2/2-4/2=-1 before rounding.
            turns = VehicleRotation.turns(craft.field_70177_z);
            VehicleStructure source = craft.structure;
            int width = (int) source.bounds.field_72336_d;
            int depth = (int) source.bounds.field_72334_f;
            int turnedWidth = (turns & 1) == 0 ? width : depth;
            int turnedDepth = (turns & 1) == 0 ? depth : width;
            origin = new BlockPos(
                    Math.round(craft.field_70165_t + width / 2.0D - turnedWidth / 2.0D),
                    Math.round(craft.field_70163_u),
                    Math.round(craft.field_70161_v + depth / 2.0D - turnedDepth / 2.0D));
        } catch (Exception unavailable) {
            for (BlockPos at : candidates) status(craft, at, unavailable.getMessage());
            return;
        }
        // Candidates are tried in order. The first that queues a job returns, and each failure
        // reports on its own coupler before moving on.
        for (BlockPos at : candidates) {
            try {
                VehicleStructure source = craft.structure;
                VehicleStructure.Cell candidate = source.at(at);
                if (candidate == null || !(candidate.state.func_177230_c() instanceof BlockCoupler)) {
                    continue;
                }
                // First a quick probe: rotate the cell and its facing by the turn count to find
                // the world neighbour it would face.
                BlockPos local = VehicleRotation.cell(at,
                        (int) source.bounds.field_72336_d, (int) source.bounds.field_72334_f, turns);
                IBlockState probe = candidate.state.func_177226_a(BlockCoupler.FACING,
                        Rotation.values()[turns].func_185831_a(
                                candidate.state.func_177229_b(BlockCoupler.FACING)));
                BlockPos neighbor = origin.func_177971_a(local).func_177972_a(
                        probe.func_177229_b(BlockCoupler.FACING));
                WorldServer world = (WorldServer) craft.field_70170_p;
                VehicleCouplingPlan.require(world.func_175668_a(neighbor, false),
                        "Load the opposing coupler and world section");
                IBlockState other = world.func_180495_p(neighbor);
                if (!(other.func_177230_c() instanceof BlockCoupler)) {
                    status(craft, at, "Waiting for an opposing world-block coupler");
                    continue;
                }
                if (!matching(probe, other)) {
                    status(craft, at, "Align opposing coupler faces and slab heights");
                    continue;
                }
                TileCoupler sourceTile = tile(craft, at);
                EntityPlayerMP actor = actor(craft, sourceTile);
                craft.signals.persist();
                // The alignment's placement can differ from the quick probe, so the neighbour and
                // the match are computed and checked again from it.
                VehicleCouplingPlan.Alignment alignment =
                        new VehicleCouplingPlan.Alignment(craft, craft.structure);
                IBlockState state = alignment.placed.at(local).state;
                neighbor = alignment.origin.func_177971_a(local).func_177972_a(
                        state.func_177229_b(BlockCoupler.FACING));
                VehicleCouplingPlan.require(world.func_175668_a(neighbor, false),
                        "Load the opposing coupler and world section");
                other = world.func_180495_p(neighbor);
                VehicleCouplingPlan.require(matching(state, other),
                        "Align opposing coupler faces and slab heights");
                // The opposing world coupler must also have a tile that, once sampled, is
                // requesting; both sides must be active.
                TileEntity raw = world.func_175625_s(neighbor);
                VehicleCouplingPlan.require(raw instanceof TileCoupler,
                        "Opposing coupler data is unavailable");
                ((TileCoupler) raw).sample();
                VehicleCouplingPlan.require(((TileCoupler) raw).requested(),
                        "Activate both opposing couplers before joining");
                status(craft, at, "Scanning the opposing world section");
                craft.signals.persist();
                // The vehicle's own cells, mapped to world positions, are excluded so the world
                // scan from the neighbour cannot walk into the vehicle itself.
                Set<BlockPos> excluded = new HashSet<>();
                for (VehicleStructure.Cell cell : craft.structure.cells) {
                    excluded.add(alignment.worldCell(craft.structure, cell.pos));
                }
                // Attach jobs carry no proposed structure; only the world scan is needed.
                JOBS.put(craft, new Job(craft, actor, at, null,
                        VehicleScan.attachment(world, neighbor, excluded), true));
                return;
            } catch (Exception failure) {
                status(craft, at, failure.getMessage());
            }
        }
    }

    /* Copy of the current structure with the retained release inputs applied to each cell. */
    static VehicleStructure nativeReleasePreimage(EntityGroundVehicle craft, BlockPos release) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            cells.add(new VehicleStructure.Cell(cell.pos, cell.state,
                    retainedReleaseInput(craft, release, cell)));
        }
        return new VehicleStructure(cells, craft.structure.seat, craft.structure.facing,
                craft.structure.gearCount);
    }

    /* For the selected release, other locked pairs with a pending manual release get their
       request marked as ready in the copied tile data. */
    static NBTTagCompound retainedReleaseInput(EntityGroundVehicle craft, BlockPos release,
            VehicleStructure.Cell cell) {
        // Data is returned unchanged unless this release is the explicit selection and the cell
        // belongs to a coupler pair.
        NBTTagCompound data = cell.tileData();
        if (!release.equals(RELEASE.get(craft))
                || !(cell.state.func_177230_c() instanceof BlockCoupler)
                || !hasPair(craft, cell.pos)) return data;
        VehicleStructure.Cell chosen = craft.structure.at(release);
        // A selection that no longer points at a coupler is an error rather than a silent
        // pass-through.
        if (chosen == null || !(chosen.state.func_177230_c() instanceof BlockCoupler)) {
            throw new IllegalArgumentException("Selected release preimage unavailable");
        }
        BlockPos mate = release.func_177972_a(
                chosen.state.func_177229_b(BlockCoupler.FACING));
        /* The selected pair itself keeps its data unchanged. */
        if (cell.pos.equals(release) || cell.pos.equals(mate)) return data;
        // Only other pairs locked at both ends whose coupler has a manual release requested are
        // changed; they are marked requested and ready.
        TileCoupler coupler = tile(craft, cell.pos);
        VehicleStructure.Cell partner = craft.structure.at(
                cell.pos.func_177972_a(cell.state.func_177229_b(BlockCoupler.FACING)));
        if (coupler == null || !coupler.manualReleaseRequested()
                || !cell.state.func_177229_b(BlockCoupler.LOCKED) || partner == null
                || !partner.state.func_177229_b(BlockCoupler.LOCKED)) return data;
        if (data == null) {
            throw new IllegalArgumentException("Kept Coupler input preimage unavailable");
        }
        data.func_74757_a("CouplerManualRequested", true);
        data.func_74757_a("CouplerRequested", true);
        data.func_74778_a("CouplerStatus", "Ready");
        return data;
    }

    /**
     * Pushes each coupler's proposed LOCKED value to the vehicle's signals. It is used when a
     * release leaves the vehicle in one piece and the structure is not rebuilt.
     */
    private static void physical(EntityGroundVehicle craft, VehicleStructure proposed) {
        for (VehicleStructure.Cell cell : proposed.cells) {
            if (cell.state.func_177230_c() instanceof BlockCoupler) {
                TileCoupler coupler = tile(craft, cell.pos);
                if (coupler != null) craft.signals.couplerState(coupler,
                        cell.state.func_177229_b(BlockCoupler.LOCKED));
            }
        }
    }

    public static void tick(WorldServer world) {
        // Iterates over a copy of the loaded list. A vehicle with a pending job in either runtime,
        // or whose delay has not expired, is skipped.
        for (EntityGroundVehicle craft : new ArrayList<>(VehicleLookup.loaded(world))) {
            if (!JOBS.containsKey(craft) && !VehicleArmReleaseRuntime.hasJob(craft)
                    && world.func_82737_E() >= NEXT.getOrDefault(craft, 0L)) {
                // The delay is set before start, so a failed or idle evaluation waits 20 ticks
                // unless wake clears it.
                NEXT.put(craft, world.func_82737_E() + 20L);
                start(craft);
            }
        }
        VehicleArmReleaseRuntime.tick(world);
        // Each job in this world costs 256 of the 1024 budget, so at most four jobs advance per
        // tick, chosen by map iteration order. Jobs in other worlds are skipped without cost.
        int budget = 1024;
        Iterator<Map.Entry<EntityGroundVehicle, Job>> iterator = JOBS.entrySet().iterator();
        while (iterator.hasNext() && budget > 0) {
            Job job = iterator.next().getValue();
            if (job.craft.field_70170_p != world) continue;
            budget -= 256;
            try {
                EntityGroundVehicle craft = job.craft;
                // Authorization is re-checked every tick, since the actor may have died, changed
                // world or become a spectator since queueing.
                VehicleCouplingPlan.require(!craft.field_70128_L && !craft.ownershipBlocked
                        && !craft.transferInProgress && job.actor.field_70170_p == world
                        && !job.actor.field_70128_L && !job.actor.func_175149_v(),
                        "Coupling authorization changed; section retained");
                craft.signals.persist();
                // The serialized structure and exact position and yaw must equal the snapshot; any
                // change abandons the job, and a later start may queue a fresh one.
                VehicleCouplingPlan.require(craft.structure.write().equals(job.before.write())
                        && craft.field_70165_t == job.x && craft.field_70163_u == job.y
                        && craft.field_70161_v == job.z && craft.field_70177_z == job.yaw,
                        "Vehicle moved or its blocks, inputs or inventory changed; retrying");
                // A false result means the scan needs more steps; the job stays queued for the
                // next tick.
                if (!job.scan.step(256)) continue;
                if (job.scan.error != null) {
                    throw new IllegalArgumentException(job.scan.error);
                }
                // If the scan from the controller still reaches as many cells as before, the
                // vehicle is joined elsewhere; for example, 40 cells before and 40 reached means
                // only the lock states change and no transfer runs.
                if (!job.attach && job.scan.result.cells.size()
                        == job.before.cells.size()) {
                    iterator.remove();
                    physical(craft, job.proposed);
                    RELEASE.remove(craft);
                    status(craft, job.primary,
                            "Released coupler; section remains joined through another connection");
                    continue;
                }
                // Cells the scan did not reach form the cut-off part. Its first lower pilot seat
                // and first controller decide whether it can stand as its own vehicle.
                if (!job.attach && job.retainedVehicle == null) {
                    Set<BlockPos> kept = new HashSet<>();
                    for (VehicleStructure.Cell cell : job.scan.result.cells) {
                        kept.add(cell.pos.func_177971_a(job.scan.origin));
                    }
                    BlockPos seat = null;
                    BlockPos controller = null;
                    for (VehicleStructure.Cell cell : job.proposed.cells) {
                        if (kept.contains(cell.pos)) continue;
                        if (cell.state.func_177230_c() instanceof BlockPilotSeat
                                && !cell.state.func_177229_b(BlockPilotSeat.UPPER)
                                && seat == null) seat = cell.pos;
                        if (cell.state.func_177230_c() instanceof BlockVehicleController
                                && controller == null) controller = cell.pos;
                    }
                    // With both found, two scans over the proposed view start from the existing
                    // seat and the found controller, and the job continues next tick. Without
                    // them, it falls through to a plain detach.
                    if (seat != null && controller != null) {
                        VehicleWorld view = new VehicleWorld(world, job.proposed,
                                VehicleArmCouplerNativeRelease.scope(craft));
                        view.hover = craft.hover;
                        job.retainedVehicle = new VehicleScan(view, craft.structure.seat);
                        job.detachedVehicle = new VehicleScan(view, controller);
                        continue;
                    }
                }
                // Each half advances 128 per tick; both must finish, and both must yield a result,
                // or the first available error is reported.
                if (job.retainedVehicle != null) {
                    boolean left = job.retainedVehicle.step(128);
                    boolean right = job.detachedVehicle.step(128);
                    if (!left || !right) continue;
                    VehicleCouplingPlan.require(job.retainedVehicle.result != null
                            && job.detachedVehicle.result != null,
                            "Both halves must remain valid vehicles: "
                                    + (job.retainedVehicle.error != null
                                    ? job.retainedVehicle.error : job.detachedVehicle.error));
                }
                // Removed before the plan is built, so the catch below sees the job gone and does
                // not remove it again.
                iterator.remove();
                VehicleCouplingPlan plan = job.attach
                        ? VehicleCouplingPlan.attach(craft, job.actor, job.primary, job.scan)
                        : job.retainedVehicle != null
                        ? VehicleCouplingPlan.split(craft, job.actor, job.primary,
                        job.proposed, job.retainedVehicle, job.detachedVehicle)
                        : VehicleCouplingPlan.detach(craft, job.actor, job.primary,
                        job.proposed, job.scan);
                // Success and failure callbacks both clear the explicit selection; success reports
                // on the plan's post-transfer primary position.
                VehicleCouplingTransfer.submit(job.actor, plan, () -> {
                    RELEASE.remove(craft);
                    status(craft, plan.afterPrimary, plan.attaching ? "World section attached"
                            : plan.split != null ? "Separated into two vehicles"
                            : "Section safely restored as world blocks");
                }, recoveryFailure -> {
                    RELEASE.remove(craft);
                    status(craft, job.primary, "Coupling recovery: " + recoveryFailure.getMessage());
                });
            } catch (Exception failure) {
                // Removes only if the job is still mapped, which avoids a second iterator removal
                // after the earlier one.
                if (JOBS.get(job.craft) == job) iterator.remove();
                status(job.craft, job.primary, "Section retained: " + failure.getMessage());
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        // Runs once per server world tick, after that world's own updates; the queued coupling
        // transfers then take their next step.
        if (event.phase == TickEvent.Phase.END && event.world instanceof WorldServer) {
            tick((WorldServer) event.world);
            VehicleCouplingTransfer.tick((WorldServer) event.world);
        }
    }

    /**
     * Drops this world's vehicles from all three maps and from the arm runtime, so no job or delay
     * outlives its world.
     */
    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        VehicleArmReleaseRuntime.unload(event.getWorld());
        JOBS.entrySet().removeIf(e -> e.getKey().field_70170_p == event.getWorld());
        NEXT.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
        RELEASE.keySet().removeIf(e -> e.field_70170_p == event.getWorld());
    }

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private VehicleCouplings() {}
}
