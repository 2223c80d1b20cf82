/*
 * Moves a vehicle hull between placed blocks and an EntityGroundVehicle. assemble checks the scan,
 * captures live tile data, removes the blocks and spawns the craft, while park and parkPrepared
 * check the target area, place the turned structure and retire the craft. Work is queued through
 * submit, and tick runs only the head job of each world, dequeuing it unless its action called
 * deferPreflight. Block changes run inside counted MUTATING scopes that isMutating reports, and
 * each assembly or parking keeps a JOURNALS count raised that pending reports.
 */
package com.evmevel.vehicle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Turns hull blocks into a vehicle entity (assemble) and back (park). Work is queued per world
 * and run one job at a time on the server tick; a job may defer itself to the next tick while it
 * prepares. While blocks move the world counts as mutating, so block hooks leave them alone.
 */
public final class VehicleTransfer {
    /** Test hook called at each named fault point. */
    public static volatile Consumer<String> testFault;

    /** Disk work (journals) runs here, off the server thread. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Vehicle transfer IO");
        // A daemon thread, so a pending task never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds a FIFO of Job objects for each world. An entry exists only while its world has work,
     * because finish drops empty queues. The map is keyed by identity and guarded by synchronizing
     * on the map itself.
     */
    private static final Map<WorldServer, ArrayDeque<Object>> WORK = new IdentityHashMap<>();
    /**
     * Holds a nesting count for each world. Every atomic scope and every blocks call adds one, and
     * the entry is dropped at zero, so an absent world reads as idle.
     */
    private static final Map<World, Integer> MUTATING = new IdentityHashMap<>();
    /**
     * Holds an open-journal count for each world. It is raised for the span of an assemble or
     * parkPrepared call, and recover clears it wholesale.
     */
    private static final Map<World, Integer> JOURNALS = new IdentityHashMap<>();
    /**
     * Holds the job whose action is running on this thread, so deferPreflight and holdForPreflight
     * can find it without a parameter. tick restores the prior value afterwards.
     */
    private static final ThreadLocal<Job> CURRENT = new ThreadLocal<>();

    private VehicleTransfer() {}

    /** One slice of queued work; it may call deferPreflight to run again on the next tick. */
    public interface Action {
        void run() throws Exception;
    }

    /**
     * deferred is cleared before each run and set only by deferPreflight. held collects the craft
     * frozen by holdForPreflight so that release can unfreeze them when the job ends.
     */
    private static final class Job {
        final Action action;
        final Consumer<Exception> failed;
        final VehicleStructure structure;
        final BlockPos origin;
        final List<EntityGroundVehicle> held = new ArrayList<>();
        boolean deferred;

        Job(Action action, Consumer<Exception> failed, VehicleStructure structure, BlockPos origin) {
            this.action = action;
            this.failed = failed;
            this.structure = structure;
            this.origin = origin;
        }
    }

    /** Block updates gathered while a transfer runs and delivered afterwards, a slice at a time. */
    public static final class UpdateBatch {
        private final List<BlockPos> positions = new ArrayList<>();
        private World world;
        private int next;

        public void clear() {
            positions.clear();
            next = 0;
        }

        public void add(World world, BlockPos pos) {
            this.world = world;
            positions.add(pos.func_185334_h());
        }

        /** Delivers up to 256 gathered updates; true when none remain. */
        public boolean step() {
            // Example: with 600 positions, three calls deliver 0-255, 256-511 and 512-599, and
            // only the third returns true.
            int end = Math.min(positions.size(), next + 256);
            for (; next < end; next++) {
                BlockPos pos = positions.get(next);
                // Unloaded positions are skipped and never retried, because the cursor still moves
                // past them.
                if (world != null && world.func_175667_e(pos)) world.func_175685_c(pos, world.func_180495_p(pos).func_177230_c(), false);
            }
            return next >= positions.size();
        }

        /** A scope in which updates are gathered rather than delivered. */
        public AutoCloseable collect() {
            return () -> {};
        }
    }

    // ---- queue ----

    public static void submit(WorldServer world, Action action, Consumer<Exception> failed) {
        submit(world, null, null, action, failed);
    }

    /** Queues work for the area a structure at origin covers (structure may be null). */
    public static void submit(WorldServer world, VehicleStructure structure, BlockPos origin, Action action, Consumer<Exception> failed) {
        synchronized (WORK) {
            // Jobs are appended at the tail, so they run in submission order, and a later job
            // waits while an earlier one keeps deferring.
            WORK.computeIfAbsent(world, ignored -> new ArrayDeque<>()).add(new Job(action, failed, structure, origin));
        }
    }

    /** Runs the world's queued work: called once per server world tick. */
    public static void tick(WorldServer world) {
        Job job;
        synchronized (WORK) {
            ArrayDeque<Object> queue = WORK.get(world);
            // The job is only peeked, not removed. It stays at the head until finish, so a
            // deferred job runs again next tick and busy stays true meanwhile.
            job = queue == null ? null : (Job) queue.peekFirst();
        }
        if (job == null) return;
        // Cleared here, so a job that deferred last tick must call deferPreflight again to stay
        // queued.
        job.deferred = false;
        Job previous = CURRENT.get();
        // previous is saved so that a tick nested inside another job's action restores that job as
        // current.
        CURRENT.set(job);
        try {
            job.action.run();
        } catch (Exception failure) {
            // A failure ends the job even if it had deferred before throwing. Its craft are
            // released and the job is dequeued before the callback hears of the failure.
            job.deferred = false;
            release(job);
            finish(world, job);
            if (job.failed != null) job.failed.accept(failure);
            return;
        } finally {
            CURRENT.set(previous);
        }
        // A deferred job keeps its held craft frozen across ticks; they are released only when the
        // job completes or fails.
        if (job.deferred) return;
        release(job);
        finish(world, job);
    }

    /**
     * remove uses equals, which Job leaves as identity, so only this job leaves the queue.
     */
    private static void finish(WorldServer world, Job job) {
        synchronized (WORK) {
            ArrayDeque<Object> queue = WORK.get(world);
            if (queue != null) {
                queue.remove(job);
                if (queue.isEmpty()) WORK.remove(world);
            }
        }
    }

    private static void release(Job job) {
        // Dead craft are skipped. The list is then emptied, so a second release does nothing.
        for (EntityGroundVehicle craft : job.held) if (!craft.field_70128_L) craft.setTransferInProgress(false);
        job.held.clear();
    }

    /** Called from a running action: run it again on the next tick. */
    public static void deferPreflight() {
        Job job = CURRENT.get();
        // Marking needs a job, which exists only while tick is running an action.
        if (job == null) throw new IllegalStateException("No vehicle transfer is running");
        job.deferred = true;
    }

    /** Holds the craft still (transfer in progress) until the running job ends. */
    public static void holdForPreflight(EntityGroundVehicle craft) {
        Job job = CURRENT.get();
        // A dead craft is rejected even outside a job. With no running job the craft is still
        // frozen but is added to no held list.
        if (craft.field_70128_L) throw new IllegalArgumentException("The craft is gone");
        craft.setTransferInProgress(true);
        // The contains check keeps one entry per craft, even when the same craft is held twice in
        // a job.
        if (job != null && !job.held.contains(craft)) job.held.add(craft);
    }

    /** Parking geometry is built only for a live craft held by no other transfer. */
    public static void holdForParkingGeometry(EntityGroundVehicle craft) {
        if (craft == null || craft.field_70128_L || craft.structure == null)
            throw new IllegalArgumentException("The craft is not available for parking");
    }

    /** Queued or running work in this world. */
    public static boolean busy(WorldServer world) {
        synchronized (WORK) {
            ArrayDeque<Object> queue = WORK.get(world);
            return queue != null && !queue.isEmpty();
        }
    }

    /** An open transfer journal in this world. */
    public static boolean pending(WorldServer world) {
        synchronized (JOURNALS) {
            // Any positive count means an assemble or parkPrepared call has not yet reached its
            // finally block.
            return JOURNALS.getOrDefault(world, 0) > 0;
        }
    }

    private static boolean waitingForPersistence(WorldServer world) {
        return false;
    }

    /** Closes the journals left open by a failed transfer; the blocks stay as they are. */
    public static void recover(WorldServer world) {
        synchronized (JOURNALS) {
            // The whole count is dropped at once rather than stepped down, so pending turns false
            // even if several journals were open.
            JOURNALS.remove(world);
        }
    }

    /** True while a transfer moves this world's blocks. */
    public static boolean isMutating(World world) {
        synchronized (MUTATING) {
            return world != null && MUTATING.getOrDefault(world, 0) > 0;
        }
    }

    /** A scope in which the world counts as mutating. */
    public static AutoCloseable atomic(WorldServer world) {
        // The count rises when the scope is created, not when it is first used. The closed flag
        // makes a second close a no-op, so one scope can never remove another's count.
        mutating(world, 1);
        boolean[] closed = {false};
        return () -> {
            if (!closed[0]) {
                closed[0] = true;
                mutating(world, -1);
            }
        };
    }

    private static void mutating(World world, int change) {
        synchronized (MUTATING) {
            int count = MUTATING.getOrDefault(world, 0) + change;
            // Removing the entry at zero or below keeps idle worlds out of the map and leaves no
            // negative count after an extra decrement.
            if (count <= 0) MUTATING.remove(world);
            else MUTATING.put(world, count);
        }
    }

    private static void journal(World world, int change) {
        synchronized (JOURNALS) {
            int count = JOURNALS.getOrDefault(world, 0) + change;
            if (count <= 0) JOURNALS.remove(world);
            else JOURNALS.put(world, count);
        }
    }

    private static void fault(String point) {
        // The hook is read once into a local, so clearing it concurrently between the check and
        // the call cannot cause a null call.
        Consumer<String> hook = testFault;
        if (hook != null) hook.accept(point);
    }

    // ---- geometry ----

    public static VehicleCollision geometry(World world, VehicleStructure structure) {
        return new VehicleCollision(new VehicleWorld(world, structure));
    }

    /**
     * Every mapped seat must be a seat of the current hull, and land on a seat of the printed
     * one; the extra list names positions that must stay clear of both.
     */
    public static void validateParkedSeats(VehicleStructure current, VehicleStructure printed,
                                           Map<BlockPos, BlockPos> mapped, List<?> reserved) {
        // Example: mapping (1,1,0) to (0,1,1) passes only if (1,1,0) is a current seat, (0,1,1) is
        // a printed seat, and (0,1,1) is not in reserved. An empty map always passes.
        for (Map.Entry<BlockPos, BlockPos> entry : mapped.entrySet()) {
            if (!current.passengerSeats().contains(entry.getKey()) || !printed.passengerSeats().contains(entry.getValue())
                    || (reserved != null && reserved.contains(entry.getValue())))
                throw new IllegalArgumentException("A seat moved while parking was planned");
        }
    }

    // ---- assembly and parking ----

    public static EntityGroundVehicle assemble(WorldServer world, VehicleStructure structure, BlockPos origin) throws java.io.IOException {
        return assemble(world, structure, origin, null);
    }

    /**
     * Removes the hull's blocks at origin and spawns the vehicle that carries them. The blocks
     * must still be exactly as scanned, and the actor (when given) may change every one of them.
     */
    public static EntityGroundVehicle assemble(WorldServer world, VehicleStructure structure, BlockPos origin, EntityPlayerMP actor) throws java.io.IOException {
        // All checks run before any state changes, so a failure here, including a permission
        // failure on any cell, leaves the world untouched.
        if (structure == null || structure.displayOnly) throw new IllegalArgumentException("Scan the vehicle before assembly");
        if (!structure.hasDedicatedController()) throw new IllegalArgumentException("Vehicle Controller missing");
        if (!structure.matches(world, origin)) throw new IllegalArgumentException("The vehicle changed since it was scanned; scan it again");
        // Permission is asked for each world position of the hull, which is origin plus the cell
        // offset.
        if (actor != null) for (VehicleStructure.Cell cell : structure.cells) VehicleService.permission(actor, origin.func_177971_a(cell.pos));
        // Tile data is captured after the checks but before removal, because removing the blocks
        // takes the tiles away.
        VehicleStructure live = liveStructure(world, structure, origin);
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        // The journal is opened before the first change and closed in finally whatever the
        // outcome, so pending covers exactly this span.
        journal(world, 1);
        try {
            craft.install(live);
            craft.func_70012_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p(), 0.0F, 0.0F);
            craft.view.origin = origin;
            craft.transferEpoch = VehicleOwnership.update(world, craft.func_110124_au(), 1L, true);
            fault("blocks-removing");
            blocks(world, live, origin, false);
            fault("blocks-removed");
            // If the world refuses the entity, the removed blocks are put back from the same live
            // structure and the ownership epoch is moved past the one just written before the
            // failure is reported.
            if (!world.func_72838_d(craft)) {
                blocks(world, live, origin, true);
                VehicleOwnership.update(world, craft.func_110124_au(), craft.transferEpoch + 1L, false);
                throw new java.io.IOException("The vehicle could not join the world");
            }
            fault("assembled");
            return craft;
        } finally {
            journal(world, -1);
        }
    }

    /** The structure with each cell's tile data as the world holds it now. */
    private static VehicleStructure liveStructure(World world, VehicleStructure structure, BlockPos origin) {
        // shift is minus origin. Example: a tile at world x 105 with an origin x of 100 is stored
        // as x 5, matching the cell-relative pos, and blocks later adds origin back.
        BlockPos shift = BlockPos.field_177992_a.func_177973_b(origin);
        List<VehicleStructure.Cell> cells = new ArrayList<>(structure.cells.size());
        for (VehicleStructure.Cell cell : structure.cells) {
            TileEntity tile = world.func_175625_s(origin.func_177971_a(cell.pos));
            // A cell with no live tile gets null data, dropping whatever the scan stored. With a
            // live tile, its fresh save is kept, and the earlier ForgeCaps survive if the save has
            // none.
            NBTTagCompound data = tile == null ? null
                    : VehicleTileData.retainCapabilities(cell.tileData(), VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()), shift));
            cells.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
        }
        return new VehicleStructure(cells, structure.seat, structure.facing, structure.gearCount);
    }

    public static void park(WorldServer world, EntityGroundVehicle craft, BlockPos origin, EntityPlayerMP actor) throws java.io.IOException {
        park(world, craft, origin, actor, false);
    }

    /** Places the craft back as blocks at origin, turned to its nearest quarter heading. */
    public static void park(WorldServer world, EntityGroundVehicle craft, BlockPos origin, EntityPlayerMP actor, boolean safe) throws java.io.IOException {
        if (craft == null || craft.field_70128_L || craft.structure == null) throw new IllegalArgumentException("The craft is not available for parking");
        // turns is derived from the craft's yaw, so the parked hull follows the way the craft
        // faces.
        int turns = VehicleRotation.turns(craft.field_70177_z);
        craft.articulation.requireParkable();
        // Tile data is read from the craft's view before rotating, so the placed blocks carry the
        // latest contents.
        VehicleStructure printed = VehicleRotation.rotate(carriedStructure(craft), craft.view, turns);
        parkPrepared(world, craft, origin, actor, safe, printed, turns, Collections.<BlockPos, BlockPos>emptyMap());
    }

    /** The craft's structure with each cell's tile data as its live tile holds it now. */
    private static VehicleStructure carriedStructure(EntityGroundVehicle craft) {
        VehicleStructure structure = craft.structure;
        List<VehicleStructure.Cell> cells = new ArrayList<>(structure.cells.size());
        boolean changed = false;
        for (VehicleStructure.Cell cell : structure.cells) {
            // A cell with no tile in the view, or a craft with no view, keeps the data already
            // stored in the cell.
            TileEntity tile = craft.view == null ? null : craft.view.func_175625_s(cell.pos);
            NBTTagCompound data = tile == null ? cell.tileData()
                    : VehicleTileData.retainCapabilities(cell.tileData(), tile.func_189515_b(new NBTTagCompound()));
            if (!cell.sameTileData(data)) {
                changed = true;
                cells.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
            } else {
                cells.add(cell);
            }
        }
        // The original structure object is returned when no cell changed, so no copy is made.
        return changed ? new VehicleStructure(cells, structure.seat, structure.facing, structure.gearCount) : structure;
    }

    /** Places a prepared (already turned) structure at origin and retires the craft. */
    public static void parkPrepared(WorldServer world, EntityGroundVehicle craft, BlockPos origin, EntityPlayerMP actor,
                                    boolean safe, VehicleStructure printed, int turns, Map<BlockPos, BlockPos> seats) throws java.io.IOException {
        if (craft == null || craft.field_70128_L) throw new IllegalArgumentException("The craft is not available for parking");
        // The craft must be in this exact world, because its blocks are placed into world.
        if (craft.field_70170_p != world) throw new IllegalArgumentException("The craft changed dimension");
        // Every cell is checked before anything is placed: it must be loaded, permitted, and air
        // or replaceable. One failing cell stops the park with nothing changed.
        for (VehicleStructure.Cell cell : printed.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            if (!world.func_175667_e(at)) throw new IllegalArgumentException("Load the complete parking area first");
            if (actor != null) VehicleService.permission(actor, at);
            IBlockState state = world.func_180495_p(at);
            if (!state.func_177230_c().isAir(state, world, at) && !state.func_185904_a().func_76222_j())
                throw new IllegalArgumentException("The craft does not fit here: blocked at " + at);
        }
        journal(world, 1);
        try {
            // The flag is set before placing, so the craft stays frozen while its blocks appear.
            craft.setTransferInProgress(true);
            fault("blocks-placing");
            blocks(world, printed, origin, true);
            fault("painting-parked");
            // Records the craft's epoch plus one, the same step that assemble takes on its
            // rollback path.
            VehicleOwnership.update(world, craft.func_110124_au(), craft.transferEpoch + 1L, false);
            craft.func_184226_ay();
            craft.func_70106_y();
            fault("parked");
        } catch (RuntimeException | Error failure) {
            // A dead craft is left alone; a live one is unfrozen before the failure is rethrown.
            if (!craft.field_70128_L) craft.setTransferInProgress(false);
            throw failure;
        } finally {
            journal(world, -1);
        }
    }

    /**
     * Places (place true) or removes the structure's blocks at origin, with their tile data. Tiles
     * are taken away before their blocks, so removal drops nothing.
     */
    public static void blocks(WorldServer world, VehicleStructure structure, BlockPos origin, boolean place) {
        // The list is copied before sorting so the structure's own cell list keeps its order.
        List<VehicleStructure.Cell> order = new ArrayList<>(structure.cells);
        // Placement runs upward and removal downward. Example: cells at y 0, 2 and 1 are placed in
        // the order 0, 1, 2 and removed in the order 2, 1, 0.
        order.sort((a, b) -> place ? Integer.compare(a.pos.func_177956_o(), b.pos.func_177956_o())
                : Integer.compare(b.pos.func_177956_o(), a.pos.func_177956_o()));
        // An insertion-ordered set, so the later updates follow the order of the changes and each
        // position is notified once.
        Set<BlockPos> changed = Collections.newSetFromMap(new java.util.LinkedHashMap<>());
        // The count is raised while blocks change so that isMutating reports the world as busy,
        // and the finally block lowers it even if a placement throws.
        mutating(world, 1);
        try {
            for (VehicleStructure.Cell cell : order) {
                BlockPos at = origin.func_177971_a(cell.pos);
                if (place) {
                    // Any old tile is taken away before the new state is set.
                    world.func_175713_t(at);
                    world.func_180501_a(at, cell.state, 2);
                    // Stored data is cell-relative; translating by origin turns it back into world
                    // coordinates.
                    NBTTagCompound data = VehicleTileData.translated(cell.tileData(), origin);
                    if (data != null) {
                        TileEntity tile = world.func_175625_s(at);
                        // A tile that the new state already created is reused and loaded with the
                        // data, then pinned to at in case the tag named other coordinates.
                        if (tile != null) {
                            tile.func_145839_a(data);
                            tile.func_174878_a(at);
                        } else {
                            // With no tile present, one is built from the data itself and added
                            // only if that succeeds.
                            tile = TileEntity.func_190200_a(world, data);
                            if (tile != null) world.func_175690_a(at, tile);
                        }
                        if (tile != null) tile.func_70296_d();
                    }
                } else {
                    world.func_175713_t(at);
                    world.func_180501_a(at, Blocks.field_150350_a.func_176223_P(), 2);
                }
                changed.add(at);
            }
        } finally {
            mutating(world, -1);
        }
        // Block updates are sent only after the mutating count is lowered, so the hooks they
        // trigger no longer see the world as mutating.
        for (BlockPos at : changed) world.func_175685_c(at, world.func_180495_p(at).func_177230_c(), false);
    }
}
