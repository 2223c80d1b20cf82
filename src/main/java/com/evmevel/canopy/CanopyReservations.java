/*
 * Keeps the server-side footprint of a canopy in step with its motion. Helper cells that the fully
 * open shell no longer touches are handed back to the world, and they are refilled before the
 * canopy closes. A close is held while cells are blocked or while nearby moat ramps would cross
 * the closing sweep. That swept volume is built from a snapshot on one daemon worker, tracked per
 * canopy in PENDING until done, then held in a small recently-used cache keyed by a geometry
 * string. A held close is filed in WAITS under each blocking position, and chunk loads or
 * neighbour notifications there drop the entry and ask the canopy to retry.
 */
package com.evmevel.canopy;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.ramp.RampCanopyCoordination;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * All state is static and shared by every world; the annotated handlers below are static methods
 * registered on the Forge event bus for this mod id.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class CanopyReservations {
    /**
     * World keys are weak, and the inner map sends each blocking position to the canopies waiting
     * on it; weak references keep a waiting canopy from being held alive by this map.
     */
    private static final Map<World, Map<BlockPos, List<WeakReference<TileEntityCanopy>>>> WAITS = new WeakHashMap<>();
    /**
     * Access order means iteration starts at the least recently read or written entry, which
     * cache() relies on to evict; keys here are strong, so removed() and unload() must drop them.
     */
    private static final Map<TileEntityCanopy, SweepCache> SWEEPS = new LinkedHashMap<>(8, 0.75F, true);
    /**
     * At most one in-progress build per canopy, keyed weakly so a discarded tile does not pin its
     * entry.
     */
    private static final Map<TileEntityCanopy, PendingSweep> PENDING = new WeakHashMap<>();
    /**
     * One worker thread, at most four waiting tasks; AbortPolicy makes submit throw
     * RejectedExecutionException when the queue is full, which readySweep catches.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), task -> {
        Thread t = new Thread(task, "Halvik canopy closure");
        // Daemon, so a build still running does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * Finished sweep for one geometry key: the world-space boxes plus a collision index built over
     * them.
     */
    private static final class SweepCache {
        final String key;
        final List<AxisAlignedBB> boxes;
        final CanopyCollisionIndex index;

        SweepCache(String key, List<AxisAlignedBB> boxes) {
            this.key = key;
            // Wrapped read-only because closingSweep hands this same list to its callers.
            this.boxes = Collections.unmodifiableList(boxes);
            // Built in the constructor, so for submitted builds the indexing also runs on the
            // worker.
            this.index = new CanopyCollisionIndex(this.boxes);
        }
    }

    /**
     * Once failed is set, readySweep returns null for this entry until it is cancelled or replaced
     * by a new key.
     */
    private static final class PendingSweep {
        final String key;
        Future<SweepCache> future;
        boolean failed;

        PendingSweep(String key) {
            this.key = key;
        }
    }

    /** Snapshot of the canopy geometry so the sweep can be built off the main thread. */
    private static final class SweepSource {
        final String key;
        final String kind;
        final int width;
        final EnumFacing facing;
        final BlockPos pos;
        /**
         * Filled by an NBT write and read below, so the worker never touches the live tile's
         * settings.
         */
        final LargeCanopySettings settings = new LargeCanopySettings();
        /**
         * Each face is copied with a cloned vertex array so later reassignment on the tile does
         * not reach the build.
         */
        final List<CanopyMesh.Face> faces = new ArrayList<>();
        /**
         * Upper end of the swept range: 1 sweeps the whole close, smaller values only part of it.
         */
        final double progress;

        /**
         * Runs on the calling thread; only build() is handed to the worker.
         */
        SweepSource(TileEntityCanopy c, String key, double progress) {
            this.key = key;
            this.progress = progress;
            kind = c.block().kind;
            width = c.width();
            facing = c.facing();
            // Stored as an immutable position.
            pos = c.func_174877_v().func_185334_h();
            NBTTagCompound data = new NBTTagCompound();
            c.large.write(data);
            settings.read(data);
            for (CanopyMesh.Face source : c.baseFaces()) {
                CanopyMesh.Face copy = new CanopyMesh.Face();
                copy.vertices = source.vertices.clone();
                copy.group = source.group;
                faces.add(copy);
            }
        }

        /**
         * Produces faces × 64 boxes, e.g. 10 faces give 640 boxes, all in world coordinates.
         */
        SweepCache build() {
            // The motion from 0 to progress is split into 64 equal steps; with progress 0.5 the
            // first step is 0 to 0.0078125 and the last 0.4921875 to 0.5.
            int samples = 64;
            List<AxisAlignedBB> result = new ArrayList<>(faces.size() * samples);
            for (int sample = 0; sample < samples; sample++) {
                for (CanopyMesh.Face face : faces) {
                    // Bounds of one face swept across one step, in canopy-local space before
                    // rotation to the facing.
                    AxisAlignedBB local = CanopyPose.sweptBounds(face, kind, width, settings,
                            progress * sample / samples, progress * (sample + 1.0) / samples);
                    // Only two corners are rotated; the box constructor orders each axis, so a
                    // rotation that swaps coordinates still yields min below max.
                    Vec3d low = CanopyMesh.rotate(new Vec3d(local.field_72340_a, local.field_72338_b, local.field_72339_c),
                            facing);
                    Vec3d high = CanopyMesh.rotate(new Vec3d(local.field_72336_d, local.field_72337_e, local.field_72334_f),
                            facing);
                    // Offset by the canopy position to move the local box into world space.
                    result.add(new AxisAlignedBB(low.field_72450_a, low.field_72448_b, low.field_72449_c,
                            high.field_72450_a, high.field_72448_b, high.field_72449_c).func_186670_a(pos));
                }
            }
            return new SweepCache(key, result);
        }
    }

    private CanopyReservations() {
    }

    /**
     * Returns the canopy tile at pos, or else an opening canopy one or two blocks away
     * horizontally that released pos; sides are tried in horizontal order, distance 1 before 2,
     * and the first match wins.
     */
    public static TileEntityCanopy logicalAt(IBlockAccess world, BlockPos pos) {
        TileEntityCanopy direct = TileEntityCanopy.at(world, pos);
        if (direct != null) return direct;
        for (EnumFacing side : EnumFacing.field_176754_o) {
            for (int distance = 1; distance <= 2; distance++) {
                TileEntityCanopy candidate = TileEntityCanopy.at(world, pos.func_177967_a(side, distance));
                // The neighbour must be live, opening, its own constituent and have released this
                // exact cell.
                if (candidate != null && !candidate.removing && candidate.block() != null
                        && candidate.block().opening() && candidate.constituent() == candidate
                        && candidate.isReleasedCell(pos)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * True only for a tile in a server-side world that is not a VehicleWorld; every public entry
     * point below exits early otherwise.
     */
    private static boolean real(TileEntityCanopy c) {
        return c.func_145831_w() != null && !c.func_145831_w().field_72995_K
                && !(c.func_145831_w() instanceof VehicleWorld);
    }

    /**
     * Scans every waited position of the tile's world, so cost grows with the size of WAITS.
     */
    public static void clearWait(TileEntityCanopy c) {
        World world = c.func_145831_w();
        Map<BlockPos, List<WeakReference<TileEntityCanopy>>> cells = WAITS.get(world);
        if (cells != null) {
            for (List<WeakReference<TileEntityCanopy>> refs : cells.values()) {
                // Also prunes references whose canopy has already been collected.
                refs.removeIf(ref -> ref.get() == null || ref.get() == c);
            }
            // Empty lists are dropped so positions with no waiters leave the map.
            cells.values().removeIf(List::isEmpty);
        }
        RampCanopyCoordination.clearCanopyWait(c);
    }

    /**
     * Files the controller under pos at most once by removing its old reference before adding.
     */
    private static void watchSharedBackrest(TileEntityCanopy controller, BlockPos pos) {
        List<WeakReference<TileEntityCanopy>> refs = WAITS.computeIfAbsent(controller.func_145831_w(),
                ignored -> new HashMap<>()).computeIfAbsent(pos.func_185334_h(), ignored -> new ArrayList<>());
        refs.removeIf(ref -> ref.get() == null || ref.get() == controller);
        refs.add(new WeakReference<>(controller));
    }

    public static void targetChanged(TileEntityCanopy controller) {
        if (real(controller)) RampCanopyCoordination.changed(controller.func_145831_w(), controller.func_174877_v());
    }
    public static void loaded(TileEntityCanopy c) {
        if (real(c)) {
            TileEntityCanopy controller = c.owner();
            // The owning controller recomputes its geometry before coordination is told the target
            // moved.
            controller.reservationGeometryChanged();
            targetChanged(controller);
        }
    }
    /**
     * Pending and cached sweeps are dropped on every side; waits and ramp notification only on the
     * server.
     */
    public static void removed(TileEntityCanopy c) { cancel(c); SWEEPS.remove(c); if (real(c)) { clearWait(c); targetChanged(c); } }

    /**
     * Returns the canopy tile at pos unless it is missing, another tile type or already
     * invalidated.
     */
    private static TileEntityCanopy pendingAware(World world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityCanopy && !tile.func_145837_r() ? (TileEntityCanopy) tile : null;
    }

    /**
     * True when pos holds a live canopy of the same block whose anchor is this canopy's position.
     */
    private static boolean own(TileEntityCanopy canopy, BlockPos pos) {
        TileEntityCanopy other = pendingAware(canopy.func_145831_w(), pos);
        return other != null && other.block() == canopy.block() && canopy.func_174877_v().equals(other.anchor);
    }

    /**
     * True when the cell is a shared cockpit part, or a backrest the block shares that sits above
     * the lower half of a pilot seat with its tile present.
     */
    private static boolean sharedBackrest(TileEntityCanopy canopy, BlockPos pos) {
        World world = canopy.func_145831_w();
        if (canopy.block() != null && CockpitAssembly.shares(world, pos, canopy.block())) return true;
        if (canopy.block() == null || !canopy.block().sharesSeatBackrest(world.func_180495_p(pos))) return false;
        IBlockState below = world.func_180495_p(pos.func_177977_b());
        return below.func_177230_c() instanceof BlockPilotSeat && !below.func_177229_b(BlockPilotSeat.UPPER)
                && world.func_175625_s(pos.func_177977_b()) instanceof TileEntityPilotSeat;
    }

    /**
     * A cell counts as free only if its chunk is loaded and it is air, this canopy's own helper,
     * or a shared backrest.
     */
    private static boolean available(TileEntityCanopy canopy, BlockPos pos) {
        World world = canopy.func_145831_w();
        return world.func_175667_e(pos) && (world.func_175623_d(pos) || own(canopy, pos) || sharedBackrest(canopy, pos));
    }

    public static void releaseOpen(TileEntityCanopy controller) {
        // Acts only when fully open (progress exactly 1) and either targeting open or waiting on
        // reservations.
        if (!real(controller) || !controller.draws() || controller.progress != 1 || !(controller.targetOpen || controller.waitingForReservations)) return;
        World world = controller.func_145831_w();
        List<AxisAlignedBB> shell = controller.boxes();
        boolean changed = false;
        for (TileEntityCanopy canopy : controller.reservationMembers()) {
            for (BlockPos pos : canopy.cells()) {
                // Skips the canopy's own block, cells already released, unloaded cells and cells
                // not holding this canopy's helper.
                if (pos.equals(canopy.func_174877_v()) || canopy.isReleasedCell(pos) || !world.func_175667_e(pos) || !own(canopy, pos)) continue;
                // Helper cells the fully open shell no longer touches are handed back to the world.
                AxisAlignedBB cellBox = new AxisAlignedBB(pos).func_186664_h(1.0E-5);
                boolean crosses = false;
                // The cell box above is shrunk by 1.0E-5 so a shell box that merely touches a cell
                // face does not count as crossing.
                for (AxisAlignedBB box : shell) {
                    if (box.func_72326_a(cellBox)) { crosses = true; break; }
                }
                if (crosses) continue;
                // own() has just confirmed a live helper here, so helper is not null.
                TileEntityCanopy helper = pendingAware(world, pos);
                // The cell is marked released and the helper marked removing before the block is
                // cleared; both are reverted if clearing fails.
                canopy.releasedCell(pos, true);
                helper.removing = true;
                if (world.func_175698_g(pos)) changed = true;
                else { helper.removing = false; canopy.releasedCell(pos, false); }
            }
            // Each member syncs whether or not any of its cells changed.
            canopy.sync();
        }
        if (changed) targetChanged(controller);
    }

    /**
     * Returns true once every released cell is filled again or left as a watched shared backrest,
     * false if any cell is unavailable or placement fails.
     */
    public static boolean restoreFootprint(TileEntityCanopy controller) {
        if (!real(controller)) return true;
        World world = controller.func_145831_w();
        List<TileEntityCanopy> members = controller.reservationMembers();
        for (TileEntityCanopy canopy : members) {
            for (BlockPos pos : canopy.cells()) {
                // Checked for all members first, so nothing is placed unless every released cell
                // is free.
                if (canopy.isReleasedCell(pos) && !available(canopy, pos)) return false;
            }
        }
        // Nothing was released, so there is nothing to restore.
        if (members.stream().noneMatch(TileEntityCanopy::hasReleasedCells)) return true;

        // Parallel lists: index i of placed and owners describe the same placement, which the
        // rollback relies on.
        List<BlockPos> placed = new ArrayList<>();
        List<TileEntityCanopy> owners = new ArrayList<>();
        try {
            for (TileEntityCanopy canopy : members) {
                for (BlockPos pos : canopy.cells()) {
                    // Cells already holding this canopy's helper or a shared backrest need no
                    // block.
                    if (!canopy.isReleasedCell(pos) || own(canopy, pos) || sharedBackrest(canopy, pos)) continue;
                    // Places a copy of the owner's own block state with flag 2, which sends the
                    // change to clients without neighbour updates.
                    if (!world.func_180501_a(pos, world.func_180495_p(canopy.func_174877_v()), 2))
                        throw new IllegalStateException("Canopy helper placement refused");
                    placed.add(pos);
                    owners.add(canopy);
                    TileEntityCanopy helper = pendingAware(world, pos);
                    if (helper == null) throw new IllegalStateException("Canopy helper tile missing");
                    // The new helper points at its owner and copies its placement flags and large
                    // settings, the latter through an NBT round trip.
                    helper.anchor = canopy.func_174877_v();
                    helper.centeredPlacement = canopy.centeredPlacement;
                    helper.hollowPlacement = canopy.hollowPlacement;
                    NBTTagCompound data = new NBTTagCompound();
                    canopy.large.write(data);
                    helper.large.read(data);
                    helper.sync();
                }
            }
            // Released flags are cleared only after every placement has succeeded.
            for (TileEntityCanopy canopy : members) {
                for (BlockPos pos : canopy.cells()) {
                    if (!canopy.isReleasedCell(pos)) continue;
                    // A shared backrest stays released; the controller is filed under it so a
                    // change there triggers a retry.
                    if (sharedBackrest(canopy, pos)) {
                        watchSharedBackrest(controller, pos);
                    } else {
                        canopy.releasedCell(pos, false);
                    }
                }
                canopy.sync();
            }
        } catch (RuntimeException failed) {
            // Roll back only the helpers placed here that still belong to their canopy.
            for (int i = 0; i < placed.size(); i++) {
                BlockPos pos = placed.get(i);
                TileEntityCanopy owner = owners.get(i);
                TileEntityCanopy helper = pendingAware(world, pos);
                BlockPos anchor = helper == null ? null : helper.anchor;
                if (world.func_180495_p(pos) == world.func_180495_p(owner.func_174877_v())
                        && (helper == null || owner.func_174877_v().equals(anchor)
                        || anchor == null && !helper.hasSavedFootprint())) {
                    if (helper != null) helper.removing = true;
                    world.func_175698_g(pos);
                }
            }
            // After rollback the released flags are still set, so a later call tries again.
            return false;
        }
        return true;
    }
    /**
     * Any change in position, facing, width, placement flags, large settings, model or mask gives
     * a new key and invalidates cached and pending sweeps.
     */
    private static String sweepKey(TileEntityCanopy c) {
        return c.func_174877_v() + ":" + c.facing() + ":" + c.width() + ":" + c.centeredPlacement
                + ":" + c.hollowPlacement + ":" + c.large.key() + ":" + c.model() + ":" + c.mask();
    }

    /**
     * Because SWEEPS is access-ordered, putting a ninth entry evicts the least recently used one.
     */
    private static void cache(TileEntityCanopy c, SweepCache sweep) {
        SWEEPS.put(c, sweep);
        while (SWEEPS.size() > 8) SWEEPS.remove(SWEEPS.keySet().iterator().next());
    }

    /**
     * Cancels without interrupting a running build; a task still queued is also taken off the
     * queue so it stops holding one of the four slots.
     */
    private static void cancel(TileEntityCanopy c) {
        PendingSweep pending = PENDING.remove(c);
        if (pending == null || pending.future == null) return;
        pending.future.cancel(false);
        // submit returns a FutureTask, which is also the Runnable held in the queue.
        if (pending.future instanceof Runnable) WORKER.remove((Runnable) pending.future);
    }

    /**
     * Non-blocking: returns the cached sweep for the current key, else starts or polls a build and
     * returns null until it is done.
     */
    private static SweepCache readySweep(TileEntityCanopy c) {
        String key = sweepKey(c);
        SweepCache cached = SWEEPS.get(c);
        if (cached != null && cached.key.equals(key)) return cached;

        PendingSweep pending = PENDING.get(c);
        // A pending build for an older key is discarded before a new entry is made.
        if (pending != null && !pending.key.equals(key)) {
            cancel(c);
            pending = null;
        }
        if (pending == null) {
            pending = new PendingSweep(key);
            PENDING.put(c, pending);
        }
        if (pending.failed) return null;
        // Submits only while the queue has room; otherwise the entry stays without a future and
        // tick tries again.
        if (pending.future == null && WORKER.getQueue().remainingCapacity() > 0) {
            // Snapshot taken here on the calling thread; progress 1 sweeps the full close.
            SweepSource source = new SweepSource(c, key, 1);
            try {
                pending.future = WORKER.submit(source::build);
            } catch (RejectedExecutionException ignored) {
                return null;
            }
        }
        if (pending.future != null && pending.future.isDone()) {
            try {
                // isDone was checked, so get does not block.
                SweepCache done = pending.future.get();
                PENDING.remove(c);
                cache(c, done);
                c.retryReservationClose();
                return done;
            } catch (Exception failure) {
                // The entry stays in PENDING as failed, so later polls return null instead of
                // resubmitting.
                pending.failed = true;
                pending.future = null;
                EvmeVel.logger.error("Canopy closure preparation failed; holding safe pose at "
                        + c.func_174877_v(), failure);
            }
        }
        return null;
    }

    /**
     * Synchronous: builds on the calling thread from the current progress, and serves or stores
     * the cache only when progress is exactly 1.
     */
    public static List<AxisAlignedBB> closingSweep(TileEntityCanopy c) {
        String key = sweepKey(c);
        SweepCache cached = SWEEPS.get(c);
        if (c.progress == 1 && cached != null && cached.key.equals(key)) return cached.boxes;
        SweepCache built = new SweepSource(c, key, c.progress).build();
        if (c.progress == 1) cache(c, built);
        return built.boxes;
    }

    /**
     * True while a build is still outstanding for this canopy; it never starts one, and a finished
     * build is collected by the poll.
     */
    public static boolean preparingClose(TileEntityCanopy c) {
        if (!PENDING.containsKey(c)) return false;
        readySweep(c);
        return PENDING.containsKey(c);
    }

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        // Runs at the end of each server world tick, only while builds are outstanding.
        if (event.world.field_72995_K || event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        int rebuilds = 0;

        // Iterates a copy because cancel and readySweep remove entries from PENDING.
        for (TileEntityCanopy c : new ArrayList<>(PENDING.keySet())) {
            if (c.func_145831_w() != event.world) continue;
            // A canopy that was invalidated, whose chunk is unloaded, or that is no longer the
            // tile at its position has its build dropped.
            boolean current = !c.func_145837_r() && event.world.func_175667_e(c.func_174877_v())
                    && event.world.func_175625_s(c.func_174877_v()) == c;
            if (!current) {
                cancel(c);
                continue;
            }
            PendingSweep pending = PENDING.get(c);
            if (pending == null || pending.failed) continue;
            if (pending.future != null && pending.future.isDone()) {
                // A finished build is collected and the canopy asked to retry its close.
                if (readySweep(c) != null) c.retryReservationClose();
            } else if (pending.future == null && rebuilds < 4
                    && WORKER.getQueue().remainingCapacity() > 0) {
                rebuilds++;
                c.retryReservationClose();
            }
        }
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Drops pending builds, cached sweeps and waits that belong to the unloading world.
        for (TileEntityCanopy c : new ArrayList<>(PENDING.keySet())) {
            if (c.func_145831_w() == event.getWorld()) cancel(c);
        }
        SWEEPS.keySet().removeIf(c -> c.func_145831_w() == event.getWorld());
        WAITS.remove(event.getWorld());
    }

    /**
     * A ramp controller becomes a partner only if it has the moat flag, is attached, is moving or
     * open, and shares a redstone channel; partners are keyed by position so duplicates merge.
     */
    private static void considerPartner(TileEntityCanopy canopy, TileEntityRampController ramp,
                                        Map<BlockPos, TileEntityRampController> partners) {
        if (!ramp.moat || !ramp.attached() || !ramp.isMoving() && !ramp.isOpen()
                || ramp.getRedstoneChannels().intersect(canopy.getRedstoneChannels()).isEmpty()) return;
        partners.put(ramp.func_174877_v(), ramp);
    }

    /**
     * Returns true when the canopy may close now; otherwise files waits, tells ramp coordination
     * which ramps to kick and returns false.
     */
    public static boolean prepareClose(TileEntityCanopy c) {
        if (!real(c)) return true;
        // Earlier waits for this canopy are cleared so re-registering below does not duplicate
        // them.
        clearWait(c);
        World world = c.func_145831_w();
        Set<BlockPos> waited = new HashSet<>();
        Set<BlockPos> rampsToKick = new HashSet<>();
        for (TileEntityCanopy canopy : c.reservationMembers()) {
            for (BlockPos pos : canopy.cells()) {
                if (canopy.isReleasedCell(pos) && !available(canopy, pos)) waited.add(pos);
            }
        }
        // Search reach is width plus depth in blocks or block length, plus 2; width 3 and length 2
        // give 7, so the box spans 15 blocks per axis.
        double radius = c.width() + (c.resizable() ? c.large.depth / 16.0 : c.block().length) + 2.0;
        AxisAlignedBB search = new AxisAlignedBB(c.func_174877_v()).func_186662_g(radius);
        Map<BlockPos, List<AxisAlignedBB>> rampShells = new HashMap<>();
        Map<BlockPos, TileEntityRampController> partners = new HashMap<>();
        // Chunk indices come from the floored box edges shifted right by 4, e.g. x -3.5 floors to
        // -4 and lies in chunk -1.
        for (int chunkX = MathHelper.func_76128_c(search.field_72340_a) >> 4;
             chunkX <= MathHelper.func_76128_c(search.field_72336_d) >> 4; chunkX++) {
            for (int chunkZ = MathHelper.func_76128_c(search.field_72339_c) >> 4;
                 chunkZ <= MathHelper.func_76128_c(search.field_72334_f) >> 4; chunkZ++) {
                // Only loaded chunks are returned; unloaded ones give null and are skipped without
                // loading.
                Chunk chunk = world.func_72863_F().func_186026_b(chunkX, chunkZ);
                if (chunk == null) continue;
                for (TileEntity tile : chunk.func_177434_r().values()) {
                    // Controllers anywhere in the scanned chunks are considered, even outside the
                    // search box.
                    if (tile instanceof TileEntityRampController) {
                        considerPartner(c, (TileEntityRampController) tile, partners);
                    }
                    if (!(tile instanceof TileEntityControlledRamp)
                            || !search.func_72326_a(new AxisAlignedBB(tile.func_174877_v()))) continue;
                    // The controller of a ramp block is looked up only if its chunk is loaded.
                    BlockPos controllerPos = ((TileEntityControlledRamp) tile).controller;
                    Chunk controllerChunk = world.func_72863_F().func_186026_b(
                            controllerPos.func_177958_n() >> 4, controllerPos.func_177952_p() >> 4);
                    TileEntity controller = controllerChunk == null ? null
                            : controllerChunk.func_177434_r().get(controllerPos);
                    if (controller instanceof TileEntityRampController) {
                        considerPartner(c, (TileEntityRampController) controller, partners);
                    }
                    List<AxisAlignedBB> shell = new ArrayList<>();
                    // Ramp boxes at position 0 are local and are shifted to the ramp block's world
                    // position.
                    for (AxisAlignedBB local : ((TileEntityControlledRamp) tile).boxes( 0)) {
                        shell.add(local.func_186670_a(tile.func_174877_v()));
                    }
                    if (!shell.isEmpty()) rampShells.put(tile.func_174877_v(), shell);
                }
            }
        }
        // The swept closing volume is only needed when ramps are nearby; it may still be building.
        CanopyCollisionIndex sweep = null;
        // The sweep is needed only when ramps or partners were found; if it is still building, the
        // close waits on the partners.
        if (!rampShells.isEmpty() || !partners.isEmpty()) {
            SweepCache cached = readySweep(c);
            if (cached == null) {
                RampCanopyCoordination.waitingCanopy(c, partners.keySet());
                return false;
            }
            sweep = cached.index;
        }
        // sweep is set whenever partners is non-empty, so this loop never reads it as null.
        for (TileEntityRampController ramp : partners.values()) {
            boolean crosses = false;
            for (AxisAlignedBB moat : ramp.vehicleMoatSweep()) {
                // Boxes are shrunk by 1.0E-7 so mere contact with the sweep does not count.
                if (sweep.intersects(moat.func_186664_h(1.0E-7))) { crosses = true; break; }
            }
            if (crosses) {
                waited.add(ramp.func_174877_v());
                rampsToKick.add(ramp.func_174877_v());
            }
        }
        if (!rampShells.isEmpty()) {
            for (Map.Entry<BlockPos, List<AxisAlignedBB>> entry : rampShells.entrySet()) {
                for (AxisAlignedBB shell : entry.getValue()) {
                    if (sweep.intersects(shell.func_186664_h(1.0E-7))) { waited.add(entry.getKey()); break; }
                }
            }
        }
        // The footprint is restored only when nothing blocks; success lets the close proceed.
        if (waited.isEmpty() && restoreFootprint(c)) return true;
        // If nothing blocked but restoring failed, the canopy waits on all of its released cells.
        if (waited.isEmpty()) {
            for (TileEntityCanopy canopy : c.reservationMembers()) {
                for (BlockPos pos : canopy.cells()) {
                    if (canopy.isReleasedCell(pos)) waited.add(pos);
                }
            }
        }
        Map<BlockPos, List<WeakReference<TileEntityCanopy>>> cells = WAITS.computeIfAbsent(world,
                ignored -> new HashMap<>());
        for (BlockPos pos : waited) {
            // A canopy can be filed under many positions, and the first change at any one of them
            // triggers a retry.
            cells.computeIfAbsent(pos, ignored -> new ArrayList<>()).add(new WeakReference<>(c));
            // Waiting on a ramp block also kicks that ramp's controller.
            TileEntity tile = world.func_175667_e(pos) ? world.func_175625_s(pos) : null;
            if (tile instanceof TileEntityControlledRamp) {
                rampsToKick.add(((TileEntityControlledRamp) tile).controller);
            }
        }
        RampCanopyCoordination.waitingCanopy(c, rampsToKick);
        return false;
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (event.getWorld().field_72995_K) return;
        Map<BlockPos, List<WeakReference<TileEntityCanopy>>> cells = WAITS.get(event.getWorld());
        if (cells == null) return;
        // Iterates a copy because matching entries are removed inside the loop.
        for (Map.Entry<BlockPos, List<WeakReference<TileEntityCanopy>>> entry : new ArrayList<>(cells.entrySet())) {
            if (entry.getKey().func_177958_n() >> 4 == event.getChunk().field_76635_g
                    && entry.getKey().func_177952_p() >> 4 == event.getChunk().field_76647_h) {
                // Entries are one-shot: removed before the retry, so a still-blocked canopy files
                // itself again.
                cells.remove(entry.getKey());
                for (WeakReference<TileEntityCanopy> ref : entry.getValue()) {
                    TileEntityCanopy c = ref.get();
                    if (c != null && !c.func_145837_r()) c.retryReservationClose();
                }
            }
        }
    }

    @SubscribeEvent
    public static void neighbors(BlockEvent.NeighborNotifyEvent event) {
        if (event.getWorld().field_72995_K) return;
        Map<BlockPos, List<WeakReference<TileEntityCanopy>>> cells = WAITS.get(event.getWorld());
        if (cells == null) return;
        // Covers the changed block and each neighbour it notified.
        Set<BlockPos> affected = new HashSet<>();
        affected.add(event.getPos());
        for (EnumFacing side : event.getNotifiedSides())
            affected.add(event.getPos().func_177972_a(side));
        for (BlockPos pos : affected) {
            // Removing the list makes each wait fire once; live canopies then retry and
            // re-register if still blocked.
            List<WeakReference<TileEntityCanopy>> refs = cells.remove(pos);
            if (refs == null) continue;
            for (WeakReference<TileEntityCanopy> ref : refs) {
                TileEntityCanopy c = ref.get();
                if (c != null && !c.func_145837_r()) c.retryReservationClose();
            }
        }
    }
}
