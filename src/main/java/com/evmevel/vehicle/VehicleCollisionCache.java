/*
 * Caches collision geometry for a vehicle, keyed by a pose vector of the animated owners' progress
 * values, and reuses it across poses while the vehicle's configuration signature is unchanged.
 * describe builds that signature, an isolated structure snapshot and the current pose. accept
 * keeps or clears the cache when the signature, parent world or coupler scope changes. collision
 * serves the live pose from a modular gear hull, the LRU, or a synchronous build.
 * readyForCanopyPose and tick queue off-thread preparation of future poses: raw geometry is
 * gathered on the caller's thread, only preparation runs on the single worker, and poll promotes
 * finished results. All fields except the submitted task belong to the calling thread.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityRampController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Bounded mainthread cache of supported articulation poses. */
public final class VehicleCollisionCache {

    /**
     * Capacity of the LRU, also used as the map's initial capacity.
     */
    public static final int MAX_ENTRIES = 20;
    /**
     * Total box budget summed over all entries in weight; a single geometry larger than this is
     * never stored.
     */
    public static final int MAX_BOXES = 120_000;
    /**
     * Box budget handed to both the main-thread raw collection and the worker preparation of one
     * queued pose.
     */
    public static final int MAX_RAW_BOXES = 200_000;
    /** Single daemon worker with a small bounded queue; excess submissions are rejected. */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(2), task -> {
        // Daemon thread, so a busy or idle worker never keeps the process alive; with a queue of
        // two and AbortPolicy, submissions beyond that throw RejectedExecutionException, which
        // queue catches.
        Thread thread = new Thread(task, "Vandor collision preparation");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Simple class names of mod blocks accepted by supported and knownSource; a name only counts
     * when the class is also in the com.evmevel.blocks package.
     */
    private static final Set<String> SAFE_OWN = new HashSet<>(Arrays.asList(
            "BlockCanopy", "BlockPilotSeat", "BlockVehicleController", "BlockAutopilot",
            "BlockLandingGear", "BlockTelescopicLandingGear", "BlockWheel",
            "BlockProgrammableBlock", "BlockProgrammableSlab", "BlockProgrammableStairs",
            "BlockProgrammableGlass", "BlockProgrammableWall", "BlockGlassWall",
            "BlockProgrammableDiagonalGlass", "BlockAnimatedScreenSelector",
            "BlockProgrammableDiagonalScreen", "BlockProgrammableConsole",
            "BlockProgrammableHalfConsole", "BlockVandorConsole", "BlockPropulsionLight",
            "BlockConnectedPropulsionLight", "BlockConnectedHoverPropulsionLight",
            "BlockTrianglePropulsionLight", "BlockProgrammableTrapdoor",
            "BlockProgrammableDiagonalTrapdoor", "BlockSignalControl", "BlockVandorSwitch",
            "BlockTwinPowerLever", "BlockIndustrialLever", "BlockCompactLever", "BlockMountedSwitch",
            "BlockRockerSwitch", "BlockRampController", "BlockRampControllerSlab", "BlockControlledRamp"));

    /**
     * Pose values are raw double bits, so equality is bitwise: 0.0 and -0.0 differ, and identical
     * NaN bits match. Element order follows the cell order of whoever built it, and the hash is
     * computed once because the array is never changed afterwards.
     */
    private static final class Pose {
        final long[] values;
        final int hash;

        Pose(List<Long> values) {
            this.values = new long[values.size()];
            for (int i = 0; i < values.size(); i++) this.values[i] = values.get(i);
            this.hash = Arrays.hashCode(this.values);
        }

        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object value) {
            return value instanceof Pose && Arrays.equals(values, ((Pose) value).values);
        }
    }

    /**
     * One describe result: the pose-independent signature, a copied structure used for the
     * isolated warming view, the current pose, and the single opening canopy's position, or null
     * when zero or several canopies open.
     */
    private static final class Description {
        final NBTTagCompound configuration;
        final VehicleStructure snapshot;
        final Pose pose;
        final BlockPos owner;

        Description(NBTTagCompound configuration, VehicleStructure snapshot, Pose pose, BlockPos owner) {
            this.configuration = configuration;
            this.snapshot = snapshot;
            this.pose = pose;
            this.owner = owner;
        }
    }

    /**
     * Access order (third argument true) makes get and put move an entry to the end, so the
     * iterator's first value is the least recently used one, which put evicts.
     */
    private final LinkedHashMap<Pose, VehicleCollision.Geometry> entries =
            new LinkedHashMap<>(MAX_ENTRIES, 0.75F, true);
    /**
     * Signature of the last accepted description; null means nothing has been accepted since
     * clear.
     */
    private NBTTagCompound configuration;
    private final VehicleGearConfigurationCache gearConfigurations = new VehicleGearConfigurationCache();
    private World parent;
    private VehicleWorld.CouplerScope ownershipScope;
    private VehicleStructure warmSnapshot;
    private BlockPos warmOwner;
    private VehicleWorld warmView;
    /**
     * 17 means no warm-up in progress, 0 is set when a warm snapshot is accepted; warming treats
     * 0..16 as active.
     */
    private int nextPose;
    /**
     * Sum of box counts over entries, maintained by put, its eviction loop and the single-use
     * removal in collision.
     */
    private int weight;
    /**
     * Incremented by every clear; a worker result is stored only if this is unchanged since it was
     * queued.
     */
    private long generation;
    private long hits;
    private long misses;
    private long waits;
    private long fallbacks;
    private String failure = "";
    private String bypass = "";
    /**
     * Set by fail; from then on readyPose answers only from cached poses and never queues, until
     * clear resets it.
     */
    private boolean asyncUnavailable;
    /**
     * Set by readyPose when the view fails the support check; it suppresses warming in accept and
     * the modular path, and selects collision's single-use lookup. clear leaves it as is.
     */
    private boolean uncached;
    /**
     * nanoTime when the current wait for a prepared pose began, 0 while nothing is awaited.
     */
    private long waitingSince;

    public long waits() { return waits; }
    public long fallbacks() { return fallbacks; }
    public String failure() { return failure; }
    public String bypass() { return bypass; }
    /**
     * The one outstanding preparation; pendingPose and pendingGeneration record which pose and
     * cache generation it belongs to.
     */
    private Future<VehicleCollision.Geometry> pending;
    private Pose pendingPose;
    private long pendingGeneration;
    /**
     * Hull geometry from capture(view, true), reused while the rigid landing-gear progress vector
     * in modularHullPose is unchanged; gear boxes are added per call as separate components.
     */
    private VehicleCollision.Geometry modularHull;
    private Pose modularHullPose;
    private long modularHullBuilds;
    public long modularHullBuilds() { return modularHullBuilds; }
    /**
     * Latched once hull plus gear boxes exceed 8192, disabling the modular path until clear.
     */
    private boolean modularOversize;

    public int entries() { return entries.size(); }
    public int boxes() { return weight; }
    public long hits() { return hits; }
    public long misses() { return misses; }
    public long generation() { return generation; }
    /**
     * True while a preparation is outstanding, or while a warm snapshot is held and nextPose is
     * within 0..16.
     */
    public boolean warming() { return pending != null || warmSnapshot != null && nextPose <= 16; }

    /**
     * Drops everything tied to the current configuration and bumps generation; the pending future
     * is cancelled without interrupting and then forgotten. Hit, miss, wait, fallback and
     * hull-build counters, bypass and uncached survive.
     */
    public void clear() {
        gearConfigurations.clear();
        generation++;
        modularHull = null;
        modularHullPose = null;
        modularOversize = false;
        asyncUnavailable = false;
        waitingSince = 0L;
        failure = "";
        entries.clear();
        weight = 0;
        configuration = null;
        parent = null;
        ownershipScope = null;
        warmSnapshot = null;
        warmOwner = null;
        warmView = null;
        // 17 marks warming as inactive for warming().
        nextPose = 17;
        if (pending != null) pending.cancel(false);
        pending = null;
        pendingPose = null;
    }

    /**
     * Source check for ramp states: vanilla-package blocks, or listed mod blocks; unlike supported
     * it ignores tile entities.
     */
    private static boolean knownSource(Block source) {
        String name = source.getClass().getName();
        return name.startsWith("net.minecraft.block.")
                || name.startsWith("com.evmevel.blocks.")
                && SAFE_OWN.contains(source.getClass().getSimpleName());
    }

    /**
     * Decides whether a cell's geometry is reproducible from its signature. Gear blocks need a
     * gear tile; vanilla blocks must have no tile and declare none, so a vanilla block with a tile
     * is rejected. Mod blocks must be listed, keep a live tile whenever the cell carries tile
     * data, and use a com.evmevel.tiles tile. Ramps must be frozen and still with known sources;
     * ramp controllers must be still with VehicleRampFrozen set.
     */
    private static boolean supported(VehicleWorld view, VehicleStructure.Cell cell, TileEntity tile) {
        Block block = cell.state.func_177230_c();
        if (block.getRegistryName() == null) return false;
        if (block instanceof GearBlock) {
            return tile instanceof GearTileEntity;
        }
        String name = block.getClass().getName();
        if (name.startsWith("net.minecraft.block.")) return tile == null && !block.hasTileEntity(cell.state);
        if (!name.startsWith("com.evmevel.blocks.")
                || !SAFE_OWN.contains(block.getClass().getSimpleName())) return false;
        // Tile data with no live tile means the cell's state cannot be reconstructed for the
        // signature.
        if (cell.hasTileData() && tile == null) return false;
        if (tile != null && !tile.getClass().getName().startsWith("com.evmevel.tiles.")) return false;
        if (tile instanceof TileEntityControlledRamp) {
            TileEntityControlledRamp ramp = (TileEntityControlledRamp) tile;
            // Every recorded origin state of the ramp must come from a known source as well, not
            // just its main source.
            if (ramp.source == null || !knownSource(ramp.source.func_177230_c())) return false;
            for (BlockPos pos : ramp.origins) if (!knownSource(ramp.sourceState(pos).func_177230_c())) return false;
            return ramp.vehicleFrozen && !ramp.isMoving();
        }
        if (tile instanceof TileEntityRampController) {
            TileEntityRampController ramp = (TileEntityRampController) tile;
            // The controller qualifies only when the flag read from a fresh compound of its tile
            // is true.
            return !ramp.isMoving()
                    && ramp.func_189515_b(new NBTTagCompound()).func_74767_n("VehicleRampFrozen");
        }
        return true;
    }

    /**
     * The default form rejects any unsupported cell.
     */
    private Description describe(VehicleWorld view) { return describe(view, true); }

    /**
     * Walks every cell once, building the signature (hover, seat, facing, then position, state and
     * tile configuration per block), a copied structure, and the pose vector. Owners enter the
     * pose in cell order and form the same set as animatedOwners, so pose(view, empty map) equals
     * the described pose. With requireSupported, the first failing cell is recorded in bypass as
     * "registryName/SimpleName" and null is returned.
     */
    private Description describe(VehicleWorld view, boolean requireSupported) {
        if (view == null || view.structure == null) return null;
        NBTTagCompound signature = new NBTTagCompound();
        signature.func_74757_a("Hover", view.hover);
        signature.func_74772_a("Seat", view.structure.seat.func_177986_g());
        signature.func_74768_a("Facing", view.structure.facing.func_176745_a());
        NBTTagList blocks = new NBTTagList();
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        List<Long> poses = new ArrayList<>();
        BlockPos owner = null;
        int movingOwners = 0;
        for (VehicleStructure.Cell cell : view.structure.cells) {
            TileEntity tile = view.func_175625_s(cell.pos);
            if (requireSupported && !supported(view, cell, tile)) {
                bypass = cell.state.func_177230_c().getRegistryName() + "/"
                        + cell.state.func_177230_c().getClass().getSimpleName();
                return null;
            }
            // Non-track gear blocks with a gear tile are described through the gear configuration
            // cache and a gear-posed cell; tracks fall through to the generic tile-data path
            // below.
            GearTileEntity gear = cell.state.func_177230_c() instanceof GearBlock
                    && !(cell.state.func_177230_c() instanceof TrackBlock)
                    && tile instanceof GearTileEntity
                    ? (GearTileEntity) tile : null;
            VehicleStructure.Cell currentGear = gear == null ? null : cell.withGearPose(gear);
            // Gear cells carry their pose in the cell itself, so only non-gear tiles contribute a
            // data compound.
            NBTTagCompound data = gear == null && tile != null
                    ? tile.func_189515_b(new NBTTagCompound()) : null;
            cells.add(currentGear != null ? currentGear : new VehicleStructure.Cell(cell.pos, cell.state, data));
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74772_a("Pos", cell.pos.func_177986_g());
            entry.func_74782_a("State", NBTUtil.func_190009_a(new NBTTagCompound(), cell.state));
            if (gear != null) {
                entry.func_74782_a("Tile", gearConfigurations.configuration(currentGear));
                // Only controller gears add a pose value, keeping the vector aligned with
                // animatedOwners.
                if (gear.isController()) poses.add(Double.doubleToLongBits(gear.progress()));
            } else if (data != null) {
                // The signature's tile entry is this normalized compound; progress enters the pose
                // vector, so animation does not change the configuration by itself.
                NBTTagCompound normalized = data.func_74737_b();
                if (tile instanceof TileEntityCanopy) {
                    TileEntityCanopy canopy = (TileEntityCanopy) tile;
                    normalized.func_82580_o("Open");
                    normalized.func_82580_o("Progress");
                    normalized.func_82580_o("CanopyPowerKnown");
                    normalized.func_82580_o("CanopyLastPower");
                    normalized.func_82580_o("CanopyLastPolarity");
                    // Only a drawing, opening canopy adds a pose value and counts toward the
                    // single owner used for warming.
                    if (canopy.draws() && canopy.opening()) {
                        poses.add(Double.doubleToLongBits(canopy.progress));
                        owner = canopy.func_174877_v();
                        movingOwners++;
                    }
                }
                if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot()) {
                    normalized.func_82580_o("Progress");
                    normalized.func_82580_o("LastSignal");
                    poses.add(Double.doubleToLongBits(((TileEntityLandingGear) tile).progress));
                    // The landing gear root's state is recorded with EXTENDED forced true, so
                    // extension is expressed only through its pose value.
                    entry.func_74782_a("State", NBTUtil.func_190009_a(new NBTTagCompound(),
                            cell.state.func_177226_a(BlockTelescopicLandingGear.EXTENDED, true)));
                }
                if (tile instanceof GearTileEntity && ((GearTileEntity) tile).isController()) {
                    // Gear controllers that reach this branch, such as on track blocks, get the
                    // same motion keys normalized and still add their progress to the pose.
                    for (String key : new String[]{"GearProgress", "GearBlocked", "GearTargetDeployed",
                            "GearSignalKnown", "GearLastSignal", "GearRevision",
                            "SurfaceDepartureActive", "GearCouplerPassive"}) normalized.func_82580_o(key);
                    // The TaxiArm motion keys are handled only when that key holds a compound tag
                    // (NBT type 10).
                    if (normalized.func_150297_b("TaxiArm", 10)) {
                        NBTTagCompound motion = normalized.func_74775_l("TaxiArm");
                        motion.func_82580_o("Level");
                        motion.func_82580_o("Expand");
                        motion.func_82580_o("Settle");
                    }
                    poses.add(Double.doubleToLongBits(((GearTileEntity) tile).progress()));
                }
                entry.func_74782_a("Tile", normalized);
            }
            blocks.func_74742_a(entry);
        }
        // A successful pass clears any earlier bypass reason.
        bypass = "";
        signature.func_74782_a("Blocks", blocks);
        // Owner is kept only when exactly one canopy was opening; with two or more, warming is not
        // started.
        return new Description(signature, new VehicleStructure(cells, view.structure.seat,
                view.structure.facing, view.structure.gearCount), new Pose(poses),
                movingOwners == 1 ? owner : null);
    }

    /**
     * Keeps the cache when the parent world, coupler scope and signature all match, so different
     * poses of one configuration share entries. Otherwise everything is cleared and the new
     * configuration adopted. Warming starts only outside uncached mode and with a single opening
     * canopy.
     */
    private void accept(Description description, VehicleWorld view) {
        if (parent == view.parent && VehicleWorld.CouplerScope.same(ownershipScope, view.couplerScope())
                && configuration != null && configuration.equals(description.configuration)) return;
        clear();
        parent = view.parent;
        ownershipScope = view.couplerScope();
        configuration = description.configuration;
        if (uncached || description.owner == null) return;
        warmSnapshot = description.snapshot;
        warmOwner = description.owner;
        nextPose = 0;
    }

    /**
     * Ignores non-cacheable geometry and anything over MAX_BOXES, then evicts least recently used
     * entries until both bounds hold. Example: weight 110000 plus a new 15000-box entry gives
     * 125000, so the oldest entries go until the total is 120000 or less; the new entry is last in
     * access order and fits alone, so it survives.
     */
    private void put(Pose pose, VehicleCollision.Geometry geometry) {
        if (!geometry.cacheable || geometry.boxes.size() > MAX_BOXES) return;
        VehicleCollision.Geometry old = entries.put(pose, geometry);
        if (old != null) weight -= old.boxes.size();
        weight += geometry.boxes.size();
        while (entries.size() > MAX_ENTRIES || weight > MAX_BOXES) {
            Iterator<VehicleCollision.Geometry> iterator = entries.values().iterator();
            weight -= iterator.next().boxes.size();
            iterator.remove();
        }
    }

    /**
     * Seeds the cache with the baseline geometry for the current pose; an unsupported view leaves
     * it cleared.
     */
    public void reset(VehicleWorld view, VehicleCollision baseline) {
        clear();
        Description description = describe(view);
        if (description != null) {
            accept(description, view);
            put(description.pose, baseline.geometry());
        }
    }

    /**
     * Like reset but without seeding any geometry.
     */
    public void restart(VehicleWorld view) {
        clear();
        Description description = describe(view);
        if (description != null) accept(description, view);
    }

    /**
     * Serves the live pose: signature, accept, poll for finished work, the modular gear path, the
     * LRU, and finally a synchronous build that is stored for reuse.
     */
    public VehicleCollision collision(VehicleWorld view) {
        long signatureStart = VehicleAnimationDiagnostics.start(view.craft);
        Description description = describe(view);
        if (signatureStart != 0L) {
            sample(view, "cache-signature", System.nanoTime() - signatureStart);
        }
        if (description == null) {
            // Re-derive the exactly posed signature to reuse the same bounded LRU
            // without promoting the main-world cache into a warm workspace.
            if (uncached) {
                // Unsupported views may still have a worker-prepared pose: the unchecked
                // description finds it, and removing it makes the entry single-use, with weight
                // reduced to match.
                Description current = describe(view, false);
                poll();
                VehicleCollision.Geometry prepared = current == null
                        ? null : entries.remove(current.pose);
                if (prepared != null && parent == view.parent
                        && VehicleWorld.CouplerScope.same(ownershipScope, view.couplerScope())
                        && configuration.equals(current.configuration)) {
                    weight -= prepared.boxes.size();
                    hits++;
                    return new VehicleCollision(prepared);
                }
            }
            // No usable prepared geometry: drop the cache and build directly from the view.
            clear();
            misses++;
            return new VehicleCollision(view);
        }
        accept(description, view);
        poll();
        // The modular hull path is tried first; it returns null whenever a canopy is opening or no
        // gear is operational.
        VehicleCollision modular = modularCollision(view, null);
        if (modular != null) {
            hits++;
            return modular;
        }
        VehicleCollision.Geometry found = entries.get(description.pose);
        if (found != null) {
            hits++;
            sample(view, "cache-hit-count", 1L);
            return new VehicleCollision(found);
        }
        misses++;
        sample(view, "cache-miss-count", 1L);
        VehicleCollision result = new VehicleCollision(view);
        // Stored so that returning to this pose later is a hit; oversize or non-cacheable results
        // are skipped by put.
        put(description.pose, result.geometry());
        return result;
    }

    /**
     * Records only when diagnostics are active for this craft; the prefix is chosen by the parent
     * world's flag.
     */
    private static void sample(VehicleWorld view, String metric, long value) {
        if (view.craft == null || VehicleAnimationDiagnostics.start(view.craft) == 0L) return;
        VehicleAnimationDiagnostics.value((view.parent.field_72995_K
                ? "client/" : "server/") + metric, value);
    }

    /**
     * Non-blocking: it acts only on a finished future, so get returns at once. A result from an
     * older generation is dropped, a failure goes to fail, and either way pending is cleared so
     * another pose can be queued.
     */
    private void poll() {
        if (pending == null || !pending.isDone()) return;
        try {
            VehicleCollision.Geometry result = pending.get();
            if (pendingGeneration == generation) put(pendingPose, result);
        } catch (CancellationException canceled) {
            fail("preparation canceled");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            fail("preparation interrupted");
        } catch (ExecutionException failed) {
            fail("preparation failed: " + failed.getCause().getClass().getSimpleName());
        }
        pending = null;
        pendingPose = null;
    }

    /**
     * Disables further queueing but keeps entries already promoted, since they remain valid for
     * this configuration.
     */
    private void fail(String reason) {
        asyncUnavailable = true;
        failure = reason;
        // Preserve completed prepared poses already promoted to entries, but
        // stop treating this version as a speculative warming source.
        warmSnapshot = null;
        warmView = null;
    }

    /**
     * Drawing canopies that are opening, in cell order; tick warms only when exactly one exists.
     */
    private static List<TileEntityCanopy> openingOwners(VehicleWorld view) {
        List<TileEntityCanopy> result = new ArrayList<>();
        for (VehicleStructure.Cell cell : view.structure.cells) {
            TileEntity tile = view.func_175625_s(cell.pos);
            if (tile instanceof TileEntityCanopy) {
                TileEntityCanopy canopy = (TileEntityCanopy) tile;
                if (canopy.draws() && canopy.opening()) result.add(canopy);
            }
        }
        return result;
    }

    /**
     * Every owner that contributes a pose value, in the same cell order describe uses; queue
     * relies on this order to map pose values back to tiles.
     */
    private static List<TileEntity> animatedOwners(VehicleWorld view) {
        List<TileEntity> result = new ArrayList<>();
        for (VehicleStructure.Cell cell : view.structure.cells) {
            TileEntity tile = view.func_175625_s(cell.pos);
            if (tile instanceof TileEntityCanopy
                    && ((TileEntityCanopy) tile).draws() && ((TileEntityCanopy) tile).opening()
                    || tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot()
                    || tile instanceof GearTileEntity && ((GearTileEntity) tile).isController()) {
                result.add(tile);
            }
        }
        return result;
    }

    /**
     * Anything other than a canopy or gear tile is treated as landing gear, which holds for the
     * tiles animatedOwners returns.
     */
    private static double progress(TileEntity tile) {
        return tile instanceof TileEntityCanopy ? ((TileEntityCanopy) tile).progress
                : tile instanceof GearTileEntity ? ((GearTileEntity) tile).progress()
                : ((TileEntityLandingGear) tile).progress;
    }

    /**
     * Builds a pose for the view with selected owners overridden by position. Example: owners
     * canopy at A and controller gear at B, desired {A: 0.5} gives [bits(0.5), bits(B's current
     * progress)].
     */
    private static Pose pose(VehicleWorld view, Map<BlockPos, ? extends Number> desired) {
        List<Long> values = new ArrayList<>();
        for (TileEntity tile : animatedOwners(view)) {
            Number value = desired.get(tile.func_174877_v());
            values.add(Double.doubleToLongBits(value == null ? progress(tile) : value.doubleValue()));
        }
        return new Pose(values);
    }

    /**
     * Targets one sixteenth step toward each opening canopy's target, clamped to 0..1. Example:
     * progress 0.9375 opening gives 1.0; 0.0 closing gives max(0, -0.0625) = 0.0.
     */
    public boolean readyForCanopyStep(VehicleWorld view) {
        long discovery = VehicleAnimationDiagnostics.start(view.craft);
        Map<BlockPos, Float> desired = new HashMap<>();
        for (TileEntityCanopy tile : openingOwners(view)) {
            desired.put(tile.func_174877_v(), Math.max(0.0F, Math.min(1.0F,
                    tile.progress + (tile.targetOpen ? 1 : -1) / 16.0F)));
        }
        VehicleAnimationDiagnostics.elapsed(view.craft, "cache-readiness-owner-discovery", discovery);
        return readyForCanopyPose(view, desired);
    }

    /** True when the desired pose is prepared and permitted by the vehicle's articulation. */
    public boolean readyForCanopyPose(VehicleWorld view, Map<BlockPos, ? extends Number> desired) {
        // Both the cache and the craft's articulation must allow the pose; the timing is recorded
        // in finally, so it is logged even when a check throws.
        long started = VehicleAnimationDiagnostics.start(view.craft);
        try {
            return readyPose(view, desired) && (view.craft == null
                    || view.craft.articulation.permitsPose(view, desired));
        } finally {
            VehicleAnimationDiagnostics.elapsed(view.craft, "cache-readiness-total", started);
        }
    }

    /**
     * True only when the desired pose can be served without a synchronous build: through the
     * modular hull, or an existing entry. Otherwise it queues at most one preparation and reports
     * a wait, with every false result counted in waits.
     */
    private boolean readyPose(VehicleWorld view, Map<BlockPos, ? extends Number> desired) {
        long described = VehicleAnimationDiagnostics.start(view.craft);
        Description description = describe(view);
        VehicleAnimationDiagnostics.elapsed(view.craft, "cache-readiness-describe", described);
        // An unsupported view is still described without checks, and uncached makes accept skip
        // warming and collision use its single-use lookup.
        if (description == null) {
            description = describe(view, false);
            uncached = true;
            if (description == null) return false;
        } else {
            uncached = false;
        }
        long checked = VehicleAnimationDiagnostics.start(view.craft);
        accept(description, view);
        poll();
        VehicleAnimationDiagnostics.elapsed(view.craft, "cache-readiness-accept-poll", checked);
        // Rigid gear-only poses use the factorized hull cache and therefore do
        // not create an N-axis articulation entry.  Opening canopies retain the
        // generic cached-or-queued behavior below.
        if (!uncached && modularReady(view, desired)) return true;

        checked = VehicleAnimationDiagnostics.start(view.craft);
        Pose pose = pose(view, desired);
        VehicleAnimationDiagnostics.elapsed(view.craft, "cache-readiness-pose-vector", checked);
        if (entries.containsKey(pose)) {
            waitingSince = 0L;
            return true;
        }
        if (asyncUnavailable) {
            waits++;
            return false;
        }
        long now = System.nanoTime();
        if (waitingSince == 0L) waitingSince = now;
        // Only one preparation runs at a time; a request for a different pose waits until it
        // finishes.
        if (pending != null && !pose.equals(pendingPose)) {
            waits++;
            return false;
        }
        if (pending == null) {
            long queued = VehicleAnimationDiagnostics.start(view.craft);
            queue(view, description, pose);
            VehicleAnimationDiagnostics.elapsed(view.craft, "cache-readiness-queue", queued);
        }
        // queue may have called fail, for example when the owner count changed or the raw budget
        // was exceeded.
        if (asyncUnavailable) {
            waits++;
            return false;
        }
        waits++;
        sample(view, "cache-animation-wait-count", 1L);
        return false;
    }

    /**
     * Applies only when every requested position holds a gear tile; an empty request, such as a
     * canopy step with no opening canopy, never takes this path.
     */
    private boolean modularReady(VehicleWorld view,
                                 Map<BlockPos, ? extends Number> desired) {
        if (desired.isEmpty()) return false;
        for (BlockPos pos : desired.keySet()) {
            if (!(view.func_175625_s(pos) instanceof GearTileEntity)) return false;
        }
        return modularCollision(view, desired) != null;
    }

    /**
     * Falls back with null when uncached, oversize, a canopy is opening, or no gear is
     * operational. The hull is rebuilt only when the landing-gear progress vector changes, counted
     * in modularHullBuilds. Each gear contributes boxes at its requested or current progress.
     * Example: a 8000-box hull with gears of 150 and 100 boxes passes at 8150 and latches oversize
     * at 8250.
     */
    private VehicleCollision modularCollision(VehicleWorld view,
                                              Map<BlockPos, ? extends Number> desired) {
        if (uncached || modularOversize) return null;
        List<GearTileEntity> gears = new ArrayList<>();
        List<Long> rigidPoses = new ArrayList<>();
        for (TileEntity tile : view.tiles.values()) {
            if (tile instanceof TileEntityCanopy
                    && ((TileEntityCanopy) tile).draws()
                    && ((TileEntityCanopy) tile).opening()) return null;
            if (tile instanceof TileEntityLandingGear
                    && ((TileEntityLandingGear) tile).isRoot()) {
                rigidPoses.add(Double.doubleToLongBits(
                        ((TileEntityLandingGear) tile).progress));
            }
            if (tile instanceof GearTileEntity
                    && ((GearTileEntity) tile).isOperational()) {
                gears.add((GearTileEntity) tile);
            }
        }
        if (gears.isEmpty()) return null;
        Pose rigid = new Pose(rigidPoses);
        if (modularHull == null || !rigid.equals(modularHullPose)) {
            modularHull = VehicleCollision.prepare(
                    VehicleCollision.capture(view, true)).geometry();
            modularHullPose = rigid;
            modularHullBuilds++;
        }
        List<List<AxisAlignedBB>> components = new ArrayList<>();
        int count = modularHull.boxes.size();
        for (GearTileEntity gear : gears) {
            Number requested = desired == null ? null : desired.get(gear.func_174877_v());
            double progress = requested == null ? gear.progress() : requested.doubleValue();
            List<AxisAlignedBB> boxes =
                    GearGeometry.boxes(gear, progress);
            count += boxes.size();
            if (count > 8192) {
                modularOversize = true;
                return null;
            }
            components.add(boxes);
        }
        return VehicleCollision.components(modularHull, components);
    }

    /**
     * Prepares one pose off-thread. The isolated view is built once from the snapshot and reused,
     * so setting owner progress never touches the live world. Owners are matched to pose values by
     * index, raw geometry is collected here, and only preparation is submitted.
     */
    private void queue(final VehicleWorld view, Description description, final Pose pose) {
        if (pending != null || WORKER.getQueue().remainingCapacity() == 0) return;
        if (warmView == null) {
            long cloned = VehicleAnimationDiagnostics.start(view.craft);
            warmView = new VehicleWorld(view.parent, description.snapshot, view.couplerScope());
            warmView.hover = view.hover;
            VehicleAnimationDiagnostics.elapsed(view.craft, "cache-isolated-view-create", cloned);
        }
        long configured = VehicleAnimationDiagnostics.start(view.craft);
        List<TileEntity> owners = animatedOwners(warmView);
        // A different owner count means the snapshot no longer matches the pose layout, so async
        // preparation is disabled.
        if (owners.size() != pose.values.length) {
            fail("canopy owner count changed");
            return;
        }
        for (int i = 0; i < owners.size(); i++) {
            TileEntity tile = owners.get(i);
            double value = Double.longBitsToDouble(pose.values[i]);
            // Canopy and landing gear progress are floats; pose values built from float progress
            // convert back exactly.
            if (tile instanceof TileEntityCanopy) ((TileEntityCanopy) tile).progress = (float) value;
            else if (tile instanceof GearTileEntity) ((GearTileEntity) tile).captureProgress(value);
            else ((TileEntityLandingGear) tile).progress = (float) value;
        }
        VehicleAnimationDiagnostics.elapsed(view.craft, "cache-isolated-owner-configure", configured);
        // Raw geometry is collected on the main thread; preparation runs on the worker.
        long started = VehicleAnimationDiagnostics.start(view.craft);
        VehicleCollision.DeferredRaw raw = VehicleCollision.defer(warmView, MAX_RAW_BOXES);
        sample(view, "cache-mainthread-collect", started == 0L ? 0L : System.nanoTime() - started);
        // A null deferral means the geometry is unsupported or over MAX_RAW_BOXES.
        if (raw == null) {
            fail("deferred geometry is unsupported or exceeds its budget");
            return;
        }
        pendingPose = pose;
        // The generation is captured so poll stores the result only if no clear happened in
        // between.
        pendingGeneration = generation;
        try {
            pending = WORKER.submit(() -> VehicleCollision.prepare(raw, MAX_RAW_BOXES));
        } catch (RejectedExecutionException busy) {
            // A rejected submission leaves pending null, so a later call can try again.
            pendingPose = null;
        }
    }

    /**
     * Per-tick warm-up for a single opening canopy. It polls, and when the worker is idle it
     * re-describes (accept may clear on a configuration change). Then it queues the first missing
     * pose among the 17 slots 0/16..16/16, starting next to the current slot in the direction of
     * motion. Once all 17 are cached, warming stops.
     */
    public void tick(VehicleWorld view) {
        poll();
        if (warmSnapshot == null || asyncUnavailable || pending != null
                || WORKER.getQueue().remainingCapacity() == 0) return;
        Description current = describe(view);
        if (current == null) return;
        accept(current, view);
        if (warmSnapshot == null) return;
        List<TileEntityCanopy> owners = openingOwners(view);
        if (owners.size() != 1) return;
        TileEntityCanopy owner = owners.get(0);
        // Example: progress 0.5 opening gives at 8 and direction 1, so slots 9..16 come first,
        // then via floorMod 17 slots 0..8. At progress 1.0 the direction is -1, covering 15 down
        // to 0 and then 16.
        int at = Math.round(owner.progress * 16.0F);
        int direction = owner.progress <= 0.0F ? 1
                : owner.progress >= 1.0F ? -1 : owner.targetOpen ? 1 : -1;
        for (int offset = 1; offset <= 17; offset++) {
            Pose pose = pose(view, Collections.singletonMap(owner.func_174877_v(),
                    Math.floorMod(at + direction * offset, 17) / 16.0F));
            if (!entries.containsKey(pose)) {
                queue(view, current, pose);
                return;
            }
        }
        // Every slot is cached, so the warm view and snapshot are released and warming() turns
        // false unless a preparation is pending.
        warmView = null;
        warmSnapshot = null;
        nextPose = 17;
    }
}
