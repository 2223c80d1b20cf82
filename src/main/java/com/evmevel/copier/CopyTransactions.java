/*
 * Runs block copies as a per-world queue that advances one step per tick, writing a journal record
 * of the planned result and material supply to disk before the world is changed. A queued item is
 * prepared and its journal saved, then it is validated again, installed and verified, then
 * checkpointed and retired. Journals still on disk become holds in a shared map; holds lock nearby
 * positions and keep their tiles frozen until retirement publishes them and deletes the file.
 * recover rolls back or retires holds that no queued item owns. load must have finished for a
 * world before locked reports any position as free and before tick does any work.
 */
package com.evmevel.copier;

import com.evmevel.EvmeVel;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.persistence.RetiredCockpitGlass;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.TransferCheckpoint;
import com.evmevel.vehicle.TransferCoordinator;
import com.evmevel.vehicle.TransferJournalIO;
import com.evmevel.vehicle.VehicleStructure;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public final class CopyTransactions {
    /**
     * Receives the stage names "withdraw", "install", "publish", "checkpoint" and
     * "journal-completion" at the points where check is called.
     */
    interface Fault {
        void check(String stage);
    }

    /**
     * Null unless set from within the package, so check does nothing by default.
     */
    static Fault fault;

    // Fault injection hook, only active when the reprolab system property is set.
    private static void check(String stage) {
        if (fault != null && System.getProperty("evmevel.reprolab") != null) {
            fault.check(stage);
        }
    }

    /**
     * One queued copy request, filled in over several ticks. plan, prepared, hold and journal are
     * set in the first step. mutated turns true just before the world is first changed. failure
     * keeps an install error that was rolled back, so the item can still finish and report it.
     */
    private static final class Work {
        final CopyControllerTile owner;
        final EntityPlayerMP actor;
        final WorldServer world;
        /**
         * Names the journal file, as "<id>.nbt", in the per-dimension directory.
         */
        final UUID id = UUID.randomUUID();
        CopyPlan plan;
        Hold hold;
        Map<BlockPos, TileEntity> prepared;
        Future<?> journal;
        boolean mutated;
        Exception failure;

        Work(CopyControllerTile owner, EntityPlayerMP actor) {
            this.owner = owner;
            this.actor = actor;
            world = (WorldServer) owner.func_145831_w();
        }
    }

    /**
     * Lock and recovery state built from a journal record; it lives in HOLDS while its file
     * exists. checkpoint, completion and checkpointReady carry retire's progress between calls.
     * recovering marks a hold that recover has already rolled back or accepted.
     */
    private static final class Hold {
        final WorldServer world;
        final Path file;
        final NBTTagCompound record;
        final VehicleStructure target;
        final BlockPos origin;
        final BlockPos max;
        final BlockPos controller;
        final CopySupply supply;
        final Map<BlockPos, TileEntity> originals = new LinkedHashMap<BlockPos, TileEntity>();
        TransferCheckpoint checkpoint;
        Future<?> completion;
        boolean checkpointReady;
        boolean recovering;

        /**
         * Throws IllegalArgumentException for any schema other than 1 or a badly shaped volume,
         * and load catches this. Each axis may span at most 16 blocks with max not below origin:
         * origin (0,64,0) with max (15,79,15) passes, while max x 16 fails because 16 - 0 > 15.
         */
        Hold(WorldServer world, Path file, NBTTagCompound record) {
            this.world = world;
            this.file = file;
            this.record = record.func_74737_b();
            if (record.func_74762_e("Schema") != 1) {
                throw new IllegalArgumentException("Unknown copy journal");
            }
            target = VehicleStructure.readDisplay(record.func_74775_l("Result"));
            origin = BlockPos.func_177969_a(record.func_74763_f("TargetOrigin"));
            max = BlockPos.func_177969_a(record.func_74763_f("TargetMax"));
            controller = BlockPos.func_177969_a(record.func_74763_f("Controller"));
            supply = record.func_150297_b("Supply", 10)
                    ? CopySupply.read(record.func_74775_l("Supply")) : null;
            if (max.func_177958_n() < origin.func_177958_n()
                    || max.func_177956_o() < origin.func_177956_o()
                    || max.func_177952_p() < origin.func_177952_p()
                    || max.func_177958_n() - origin.func_177958_n() > 15
                    || max.func_177956_o() - origin.func_177956_o() > 15
                    || max.func_177952_p() - origin.func_177952_p() > 15) {
                throw new IllegalArgumentException("Invalid journal copy volume");
            }
        }

        /**
         * Locks the controller position, the target box grown by one block on every side, and the
         * supply box. With origin (0,64,0) and max (3,66,3), the locked target area runs from
         * (-1,63,-1) to (4,67,4). The supply box runs from one below the supply origin to the
         * origin offset by its bounds, cast to int.
         */
        boolean protects(BlockPos p) {
            if (p.equals(controller)) return true;
            if (inside(p, origin.func_177982_a(-1, -1, -1), max.func_177982_a(1, 1, 1))) return true;
            return supply != null && inside(p,
                    supply.origin.func_177982_a(-1, -1, -1),
                    supply.origin.func_177982_a((int) supply.before.bounds.field_72336_d,
                            (int) supply.before.bounds.field_72337_e,
                            (int) supply.before.bounds.field_72334_f));
        }

        /**
         * Used by recover to postpone a hold until the world check passes for the target box and
         * for every supply cell.
         */
        boolean loaded() {
            if (!world.func_175706_a(origin, max, false)) return false;
            if (supply != null) {
                for (VehicleStructure.Cell cell : supply.before.cells) {
                    if (!world.func_175668_a(supply.origin.func_177971_a(cell.pos), false)) return false;
                }
            }
            return true;
        }

        /**
         * Gathers the chunks behind the target cells, the supply cells, the recorded originals and
         * the controller for TransferCheckpoint. The LinkedHashSet merges repeats and keeps the
         * order of first insertion. Originals and the controller are added only when they pass the
         * world check.
         */
        Set<net.minecraft.world.chunk.Chunk> chunks() {
            Set<net.minecraft.world.chunk.Chunk> chunks = new LinkedHashSet<net.minecraft.world.chunk.Chunk>();
            for (VehicleStructure.Cell cell : target.cells) {
                chunks.add(world.func_175726_f(origin.func_177971_a(cell.pos)));
            }
            if (supply != null) {
                for (VehicleStructure.Cell cell : supply.before.cells) {
                    chunks.add(world.func_175726_f(supply.origin.func_177971_a(cell.pos)));
                }
            }
            for (BlockPos p : originals.keySet()) {
                if (world.func_175668_a(p, false)) chunks.add(world.func_175726_f(p));
            }
            if (world.func_175668_a(controller, false)) chunks.add(world.func_175726_f(controller));
            return chunks;
        }
    }

    /**
     * Keyed by world identity. tick only ever handles the head item, so items run one at a time
     * per world.
     */
    private static final Map<WorldServer, ArrayDeque<Work>> QUEUES =
            new IdentityHashMap<WorldServer, ArrayDeque<Work>>();
    /**
     * Journal path to hold, per world. Entries come from disk in load, and from a work item once
     * its journal is saved and it is about to install.
     */
    private static final Map<WorldServer, Map<Path, Hold>> HOLDS =
            new IdentityHashMap<WorldServer, Map<Path, Hold>>();
    /**
     * Worlds whose journal scan has begun. An entry is removed when the disk worker is unavailable
     * or the world unloads, so that load runs again.
     */
    private static final Set<WorldServer> LOADED = Collections.newSetFromMap(
            new IdentityHashMap<WorldServer, Boolean>());
    // Work currently being validated; its own volumes are not reported as locked.
    private static final ThreadLocal<Work> PREFLIGHT = new ThreadLocal<Work>();

    private CopyTransactions() {
    }

    /**
     * One folder per dimension id under the save's data folder; dimension 0 uses
     * "evmevel-copies-0".
     */
    private static Path directory(WorldServer world) {
        return world.func_72860_G().func_75765_b().toPath().resolve("data")
                .resolve("evmevel-copies-" + world.field_73011_w.getDimension());
    }

    /**
     * Bounds are inclusive on all three axes, and min must already be no greater than max on each
     * axis.
     */
    private static boolean inside(BlockPos p, BlockPos min, BlockPos max) {
        return p.func_177958_n() >= min.func_177958_n() && p.func_177956_o() >= min.func_177956_o()
                && p.func_177952_p() >= min.func_177952_p() && p.func_177958_n() <= max.func_177958_n()
                && p.func_177956_o() <= max.func_177956_o() && p.func_177952_p() <= max.func_177952_p();
    }

    /**
     * box[0] is the minimum corner and box[1] the maximum, as CopyPlan.volume returns them.
     */
    private static boolean inside(BlockPos p, BlockPos[] box) {
        return inside(p, box[0], box[1]);
    }

    /**
     * Matches queued work by tile identity but holds by controller position. A journal left on
     * disk therefore also blocks a new controller placed at the same position. Returns false in a
     * non-server world.
     */
    public static boolean busy(CopyControllerTile owner) {
        if (!(owner.func_145831_w() instanceof WorldServer)) return false;
        ArrayDeque<Work> queue = QUEUES.get(owner.func_145831_w());
        if (queue != null) {
            for (Work work : queue) if (work.owner == owner) return true;
        }
        Map<Path, Hold> holds = HOLDS.get(owner.func_145831_w());
        if (holds != null) {
            for (Hold hold : holds.values()) {
                if (hold.controller.equals(owner.func_174877_v())) return true;
            }
        }
        return false;
    }

    /**
     * Rejects the request in this order: a busy controller, then a failed actor check, then a full
     * queue. A world takes at most 8 queued items, so a ninth submission throws.
     */
    public static void submit(CopyControllerTile owner, EntityPlayerMP actor) throws Exception {
        if (busy(owner)) {
            throw new IllegalArgumentException("A copy or recovery checkpoint is already in progress");
        }
        if (actor == null || actor.field_70170_p != owner.func_145831_w() || actor.field_70128_L
                || actor.func_175149_v()) {
            throw new IllegalArgumentException("Remain in this dimension to authorize the copy");
        }
        ArrayDeque<Work> queue = QUEUES.computeIfAbsent((WorldServer) owner.func_145831_w(),
                w -> new ArrayDeque<Work>());
        if (queue.size() >= 8) throw new IllegalArgumentException("Copy queue is full; try again");
        queue.add(new Work(owner, actor));
        owner.status("Preparing exact copy and materials");
    }

    /**
     * If journal loading cannot complete for a server world, every position reports locked. Holds
     * are checked first, then each queued item's controller, chest and input and output volumes.
     * The item being validated on this thread is skipped, so its own plan does not collide with
     * itself.
     */
    public static boolean locked(World world, BlockPos p) {
        if (world instanceof WorldServer && !LOADED.contains(world)) {
            load((WorldServer) world);
            if (!LOADED.contains(world)) return true;
        }
        Map<Path, Hold> holds = HOLDS.get(world);
        if (holds != null) {
            for (Hold hold : holds.values()) if (hold.protects(p)) return true;
        }
        ArrayDeque<Work> queue = QUEUES.get(world);
        if (queue != null) {
            for (Work work : queue) {
                if (PREFLIGHT.get() == work) continue;
                if (p.equals(work.owner.func_174877_v())) return true;
                // && binds tighter than ||, so each volume test runs only when its input or output
                // field is non-null.
                if (p.equals(work.owner.chest())
                        || work.owner.input != null
                        && inside(p, CopyPlan.volume(work.owner.input, work.owner.height))
                        || work.owner.output != null
                        && inside(p, CopyPlan.volume(work.owner.output, work.owner.height))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes the open container of any player whose current container is neither their default one
     * nor a copier container. The player must be within 8 blocks of the target box or, when a
     * supply exists, have a distance value below 128 from the supply origin.
     */
    private static void closeContainers(WorldServer world, Hold hold) {
        for (EntityPlayer player : world.field_73010_i) {
            if (player.field_71070_bA != player.field_71069_bz
                    && !(player.field_71070_bA instanceof CopyControllerContainer)
                    && (inside(player.func_180425_c(), hold.origin.func_177982_a(-8, -8, -8),
                    hold.max.func_177982_a(8, 8, 8))
                    || hold.supply != null && player.func_174818_b(hold.supply.origin) < 128D)) {
                player.func_71053_j();
            }
        }
    }

    /**
     * Covers target cells with tile data plus every supply cell. When only is non-null, it keeps
     * positions whose x >> 4 and z >> 4 equal that chunk's coordinates: x 37 gives 2 and x -1
     * gives -1. putIfAbsent keeps the first tile seen, and frozen tiles are skipped, so repeated
     * calls never replace an original with a frozen one.
     */
    private static void freeze(Hold hold, net.minecraft.world.chunk.Chunk only) {
        List<BlockPos> positions = new ArrayList<BlockPos>();
        for (VehicleStructure.Cell cell : hold.target.cells) {
            if (cell.hasTileData()) positions.add(hold.origin.func_177971_a(cell.pos));
        }
        if (hold.supply != null) {
            for (VehicleStructure.Cell cell : hold.supply.before.cells) {
                positions.add(hold.supply.origin.func_177971_a(cell.pos));
            }
        }
        for (BlockPos p : positions) {
            if (only != null && p.func_177958_n() >> 4 != only.field_76635_g
                    || only != null && p.func_177952_p() >> 4 != only.field_76647_h
                    || !hold.world.func_175668_a(p, false)) continue;
            TileEntity tile = hold.world.func_175625_s(p);
            if (tile == null || tile.func_145837_r() || tile instanceof CopyFrozenTile) continue;
            hold.originals.putIfAbsent(p, tile);
            CopyWorld.freeze(hold.world, p);
        }
    }

    /**
     * Adding to LOADED first makes repeated calls return at once. A failed barrier removes the
     * world again, so it stays locked and is retried on the next call. A missing directory leaves
     * the world loaded with no holds. Unreadable files are logged and left on disk but are not
     * held, so they lock nothing. A failure to list the directory still leaves the world marked
     * loaded.
     */
    public static void load(WorldServer world) {
        if (!LOADED.add(world)) return;
        Path dir = directory(world);
        try {
            TransferJournalIO.barrier();
        } catch (Exception unavailable) {
            LOADED.remove(world);
            EvmeVel.logger.error("Copy journal disk worker unavailable; transfers remain locked",
                    unavailable);
            return;
        }
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.nbt")) {
            for (Path path : files) {
                try {
                    Hold hold = new Hold(world, path, read(path));
                    HOLDS.computeIfAbsent(world, w -> new LinkedHashMap<Path, Hold>()).put(path, hold);
                } catch (Exception invalid) {
                    EvmeVel.logger.error(
                            "Copy recovery journal retained but unavailable: {}",
                            path.getFileName(), invalid);
                }
            }
        } catch (IOException invalid) {
            EvmeVel.logger.error("Copy recovery journals unavailable", invalid);
        }
    }

    /**
     * Repeats both steps for every hold each tick, catching containers opened and tiles placed
     * since the last tick.
     */
    public static void beforeTick(WorldServer world) {
        load(world);
        Map<Path, Hold> holds = HOLDS.get(world);
        if (holds == null) return;
        for (Hold hold : holds.values()) {
            closeContainers(world, hold);
            freeze(hold, null);
        }
    }

    /**
     * Freezes only the positions inside the newly loaded chunk.
     */
    public static void chunkLoaded(net.minecraft.world.chunk.Chunk chunk) {
        if (!(chunk.func_177412_p() instanceof WorldServer)) return;
        WorldServer world = (WorldServer) chunk.func_177412_p();
        load(world);
        Map<Path, Hold> holds = HOLDS.get(world);
        if (holds == null) return;
        for (Hold hold : holds.values()) freeze(hold, chunk);
    }

    /**
     * Schema 1 matches the check in the Hold constructor, and positions are stored as longs. The
     * Installed, RolledBack and Outcome flags are added to the record later.
     */
    private static NBTTagCompound record(Work work) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("Schema", 1);
        tag.func_186854_a("AuthorizedActor", work.actor.func_110124_au());
        tag.func_74772_a("Controller", work.owner.func_174877_v().func_177986_g());
        tag.func_186854_a("ControllerKey", work.owner.key);
        tag.func_74772_a("TargetOrigin", work.plan.targetOrigin.func_177986_g());
        tag.func_74772_a("TargetMax", work.plan.targetMax.func_177986_g());
        tag.func_74782_a("Result", work.plan.result.write());
        if (work.plan.supply != null) {
            tag.func_74782_a("Supply", work.plan.supply.write());
        }
        return tag;
    }

    /**
     * The size limit is checked on the compressed bytes before any file is touched: 16 * 1024 *
     * 1024 is 16777216 bytes. The data is written to a ".tmp" sibling, synced, and moved over the
     * target atomically. The directory is then synced so the rename itself persists.
     */
    static void save(Path path, NBTTagCompound tag) throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(tag, bytes);
        if (bytes.size() > 16 * 1024 * 1024) {
            throw new IOException("Copy journal exceeds 16 MiB");
        }
        try (FileOutputStream stream = new FileOutputStream(temp.toFile())) {
            stream.write(bytes.toByteArray());
            stream.getFD().sync();
        }
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        JournalFiles.syncDirectory(path.getParent());
    }

    /**
     * Rejects files over 16 MiB before opening them. Decoding is gzip with a size tracker of 64
     * MiB, and the decoded tag passes through RetiredCockpitGlass.itemData before it is returned.
     */
    static NBTTagCompound read(Path path) throws IOException {
        if (Files.size(path) > 16 * 1024 * 1024L) {
            throw new IOException("Oversized copy journal");
        }
        try (InputStream stream = Files.newInputStream(path)) {
            return RetiredCockpitGlass.itemData(CompressedStreamTools.func_152456_a(
                    new java.io.DataInputStream(new GZIPInputStream(stream)),
                    new NBTSizeTracker(64 * 1024 * 1024L)));
        }
    }

    /**
     * A rolled-back hold expects an empty target and the supply in its before state. An installed
     * hold expects the exact target and the supply in its after state. A mismatch throws, and the
     * journal file stays on disk.
     */
    private static void verify(Hold hold, boolean rollback) {
        if (rollback) {
            if (!CopyWorld.empty(hold.world, hold.target, hold.origin)
                    || hold.supply != null && !hold.supply.before.matchesExact(hold.world, hold.supply.origin)) {
                throw new IllegalArgumentException("Rolled-back copy changed; recovery backup retained");
            }
        } else if (!hold.target.matchesExact(hold.world, hold.origin)
                || hold.supply != null && !hold.supply.after.matchesExact(hold.world, hold.supply.origin)) {
            throw new IllegalArgumentException("Installed copy or material chest changed; recovery backup retained");
        }
    }

    /**
     * Walks the union of originals, target cells and supply cells, but publishes only positions
     * that currently hold a frozen tile. When the record names an actor, that actor is granted
     * authorization on each published tile.
     */
    private static void publish(Hold hold) {
        Set<BlockPos> positions = new LinkedHashSet<BlockPos>(hold.originals.keySet());
        for (VehicleStructure.Cell cell : hold.target.cells) {
            positions.add(hold.origin.func_177971_a(cell.pos));
        }
        if (hold.supply != null) {
            for (VehicleStructure.Cell cell : hold.supply.before.cells) {
                positions.add(hold.supply.origin.func_177971_a(cell.pos));
            }
        }
        for (BlockPos p : positions) {
            if (hold.world.func_175668_a(p, false)
                    && hold.world.func_175625_s(p) instanceof CopyFrozenTile) {
                CopyWorld.publish(hold.world, p);
                if (hold.record.func_186855_b("AuthorizedActor")) {
                    WorldActionAuthorization.grant(hold.world.func_175625_s(p),
                            hold.record.func_186857_a("AuthorizedActor"));
                }
                check("publish");
            }
        }
    }

    /**
     * Spread over several calls, each returning early while the file still exists. The first phase
     * steps the checkpoint until it reports done. The second verifies (unless an outcome is
     * already stored), records Outcome 1 for installed or 2 for rolled back, and starts an async
     * save. The last phase waits for that save, then publishes, deletes the file, drops the hold
     * and notifies. Callers detect completion by the file being gone.
     */
    private static void retire(Hold hold) throws Exception {
        if (hold.world.field_73058_d) {
            throw new IOException("World saving is disabled; copy backup retained");
        }
        if (!hold.checkpointReady) {
            check("checkpoint");
            if (hold.checkpoint == null) {
                hold.checkpoint = new TransferCheckpoint(hold.world, hold.chunks());
            }
            // A false result means more checkpoint work remains, so the next call continues the
            // same checkpoint.
            if (!hold.checkpoint.step()) return;
            hold.checkpoint = null;
            hold.checkpointReady = true;
        }
        if (hold.completion == null) {
            check("journal-completion");
            boolean rollback = hold.record.func_74767_n("RolledBack");
            // Once an outcome is stored the world was already checked before that save, so a
            // retried completion skips verification.
            if (hold.record.func_74762_e("Outcome") == 0) verify(hold, rollback);
            hold.record.func_74768_a("Outcome", rollback ? 2 : 1);
            NBTTagCompound stable = hold.record.func_74737_b();
            hold.completion = TransferJournalIO.submit(() -> save(hold.file, stable));
            return;
        }
        if (!hold.completion.isDone()) return;
        try {
            hold.completion.get();
        } catch (Exception failure) {
            // Clearing completion makes the next call write the outcome again instead of
            // rethrowing the same failure.
            hold.completion = null;
            throw failure;
        }
        publish(hold);
        Files.delete(hold.file);
        if (hold.checkpoint != null) hold.checkpoint.close();
        Map<Path, Hold> map = HOLDS.get(hold.world);
        if (map != null) map.remove(hold.file);
        CopyWorld.notify(hold.world, hold.target, hold.origin);
        if (hold.supply != null) CopyWorld.notify(hold.world, hold.supply.before, hold.supply.origin);
    }

    /**
     * Each call acquires the coordinator for the head item or returns to retry on the next tick.
     * The first step plans, validates and prepares, then starts the journal write. The second runs
     * after the journal is saved: it validates again, registers the hold, withdraws materials and
     * installs. The third verifies and retires each tick until the file is gone, then reports and
     * finishes.
     */
    public static void tick(WorldServer world) {
        load(world);
        if (!LOADED.contains(world)) return;
        ArrayDeque<Work> queue = QUEUES.get(world);
        if (queue == null || queue.isEmpty()) return;
        Work work = queue.peek();
        if (!TransferCoordinator.acquire(world, work)) return;
        try {
            if (work.hold == null) {
                if (world.field_73058_d) {
                    throw new IllegalArgumentException("World saving is disabled");
                }
                if (work.owner.func_145837_r() || world.func_175625_s(work.owner.func_174877_v())
                        != work.owner) {
                    throw new IllegalArgumentException("Copy Controller changed");
                }
                // PREFLIGHT makes locked ignore this item's own controller, chest and volumes
                // while the plan is built and checked.
                PREFLIGHT.set(work);
                try {
                    work.plan = CopyPlan.prepare(work.owner, work.actor);
                    work.plan.validate(world, work.actor);
                } finally {
                    PREFLIGHT.remove();
                }
                work.prepared = CopyWorld.prepareCopy(world, work.plan.result, work.plan.targetOrigin);
                Path file = directory(world).resolve(work.id + ".nbt");
                // Building the Hold here also runs the schema and volume checks on the record
                // before anything is written.
                work.hold = new Hold(world, file, record(work));
                NBTTagCompound stable = work.hold.record.func_74737_b();
                work.journal = TransferJournalIO.submit(() -> save(file, stable));
                work.owner.status("Writing recoverable copy journal");
                return;
            }

            if (!work.mutated) {
                if (!work.journal.isDone()) return;
                work.journal.get();
                if (world.field_73058_d || work.owner.func_145837_r()
                        || world.func_175625_s(work.owner.func_174877_v()) != work.owner) {
                    throw new IllegalArgumentException("Copy Controller or world saving changed");
                }
                // Validation runs again because the world may have changed during the async
                // journal write.
                PREFLIGHT.set(work);
                try {
                    work.plan.validate(world, work.actor);
                } finally {
                    PREFLIGHT.remove();
                }
                Path file = work.hold.file;
                // Registering the hold before any change lets locked protect the area from here
                // on, and lets recover find it if this item is dropped.
                HOLDS.computeIfAbsent(world, w -> new LinkedHashMap<Path, Hold>()).put(file, work.hold);
                closeContainers(world, work.hold);
                try {
                    // Set before the first change, so any later exception counts as a possible
                    // world change and the outer catch keeps the journal.
                    work.mutated = true;
                    if (work.plan.supply != null) work.plan.supply.withdraw(world);
                    check("withdraw");
                    CopyWorld.install(world, work.plan.result, work.plan.targetOrigin, work.prepared, true);
                    check("install");
                    verify(work.hold, false);
                    work.hold.record.func_74757_a("Installed", true);
                    // Saved synchronously so that Installed is on disk before the tick ends;
                    // rollback later relies on it to pick the exact-match check.
                    save(file, work.hold.record);
                    freeze(work.hold, null);
                    work.owner.status("Copy installed; verifying saved chunks");
                } catch (Exception failure) {
                    work.failure = failure;
                    // If rollback itself throws, the outer catch handles it with mutated true and
                    // the journal is kept for recover.
                    rollback(world, work.hold.record, true);
                    work.hold.record.func_74757_a("RolledBack", true);
                    save(file, work.hold.record);
                    freeze(work.hold, null);
                    work.owner.status("Copy rolled back; verifying saved chunks");
                }
                return;
            }

            verify(work.hold, work.hold.record.func_74767_n("RolledBack"));
            retire(work.hold);
            // The file still exists until retire has completed every phase.
            if (Files.exists(work.hold.file)) return;
            if (work.failure == null) work.owner.completed();
            else work.owner.failure(work.failure.getMessage());
            finish(queue, work);
        } catch (Exception failure) {
            work.owner.failure((work.mutated ? "Copy recovery backup retained: " : "")
                    + failure.getMessage());
            if (!work.mutated && work.hold != null) {
                try {
                    Files.deleteIfExists(work.hold.file);
                } catch (IOException ignored) {
                }
                Map<Path, Hold> holds = HOLDS.get(world);
                if (holds != null) holds.remove(work.hold.file);
            }
            if (work.hold != null && work.mutated) {
                if (work.hold.checkpoint != null) {
                    work.hold.checkpoint.close();
                    work.hold.checkpoint = null;
                }
                work.hold.recovering = false;
                freeze(work.hold, null);
            }
            finish(queue, work);
        }
    }

    /**
     * queue.remove() takes the head, which is this item because tick only handles the peeked head.
     */
    private static void finish(ArrayDeque<Work> queue, Work work) {
        TransferCoordinator.release(work.world, work);
        queue.remove();
        work.owner.changed();
    }

    /**
     * Checks everything before changing anything. An installed record needs the exact target,
     * while an uninstalled one goes through clearOrMatches with the internal flag. The supply must
     * be in its before or after state. Only then is the target cleared and the supply refunded.
     */
    static void rollback(WorldServer world, NBTTagCompound tag, boolean internal) {
        VehicleStructure target = VehicleStructure.readDisplay(tag.func_74775_l("Result"));
        BlockPos origin = BlockPos.func_177969_a(tag.func_74763_f("TargetOrigin"));
        boolean installed = tag.func_74767_n("Installed");
        if (installed ? !target.matchesExact(world, origin)
                : !CopyWorld.clearOrMatches(world, target, origin, internal)) {
            throw new IllegalArgumentException("Output changed; original copy backup retained");
        }
        CopySupply supply = tag.func_150297_b("Supply", 10)
                ? CopySupply.read(tag.func_74775_l("Supply")) : null;
        if (supply != null && !supply.before.matchesExact(world, supply.origin)
                && !supply.after.matchesExact(world, supply.origin)) {
            throw new IllegalArgumentException("Material chest changed; copy backup retained");
        }
        CopyWorld.clear(world, target, origin);
        if (supply != null) supply.refund(world);
    }

    /**
     * Handles only holds no queued item owns. A hold is skipped while its completion write is
     * pending, its area fails loaded, world saving is disabled, or the coordinator refuses. It
     * iterates over a copy because retire removes finished holds from the map.
     */
    public static void recover(WorldServer world) {
        load(world);
        Map<Path, Hold> map = HOLDS.get(world);
        if (map == null || map.isEmpty()) return;
        Set<Path> active = new HashSet<Path>();
        ArrayDeque<Work> queue = QUEUES.get(world);
        if (queue != null) {
            for (Work work : queue) {
                if (work.hold != null) active.add(work.hold.file);
            }
        }
        for (Hold hold : new ArrayList<Hold>(map.values())) {
            if (active.contains(hold.file) || hold.completion != null && !hold.completion.isDone()
                    || !hold.loaded() || world.field_73058_d
                    || !TransferCoordinator.acquire(world, hold)) continue;
            try {
                freeze(hold, null);
                if (!hold.recovering) {
                    // Any hold without a stored outcome is rolled back, including one already
                    // installed. Only holds whose Outcome was saved as 1 are retired and published
                    // as installed.
                    if (hold.record.func_74762_e("Outcome") == 0
                            && !hold.record.func_74767_n("RolledBack")) {
                        if (hold.checkpoint != null) {
                            hold.checkpoint.close();
                            hold.checkpoint = null;
                        }
                        hold.checkpointReady = false;
                        hold.completion = null;
                        rollback(world, hold.record, false);
                        hold.record.func_74757_a("RolledBack", true);
                        save(hold.file, hold.record);
                    }
                    // Once set, later calls skip the rollback step and go straight to verify and
                    // retire. The catch below leaves it set, so a failed retire is retried without
                    // rolling back twice.
                    hold.recovering = true;
                }
                if (hold.record.func_74762_e("Outcome") == 0) {
                    verify(hold, hold.record.func_74767_n("RolledBack"));
                }
                retire(hold);
                // The controller is told recovery is complete only once the journal file is gone.
                if (!Files.exists(hold.file) && world.func_175668_a(hold.controller, false)
                        && world.func_175625_s(hold.controller) instanceof CopyControllerTile) {
                    CopyControllerTile owner = (CopyControllerTile) world.func_175625_s(hold.controller);
                    owner.error = "";
                    owner.status("Recovery complete; ready to copy");
                }
            } catch (Exception blocked) {
                if (hold.checkpoint != null) {
                    hold.checkpoint.close();
                    hold.checkpoint = null;
                }
                freeze(hold, null);
                if (world.func_175668_a(hold.controller, false)
                        && world.func_175625_s(hold.controller) instanceof CopyControllerTile) {
                    ((CopyControllerTile) world.func_175625_s(hold.controller)).failure(
                            "Copy recovery remains locked: " + blocked.getMessage());
                }
            } finally {
                // Released on every path, so a blocked hold does not keep the coordinator claimed.
                TransferCoordinator.release(world, hold);
            }
        }
    }

    /**
     * Drops in-memory queues and holds and closes their checkpoints, but leaves journal files on
     * disk. Clearing LOADED makes the next access scan them again.
     */
    public static void unload(WorldServer world) {
        ArrayDeque<Work> queue = QUEUES.remove(world);
        if (queue != null) for (Work work : queue) TransferCoordinator.release(world, work);
        Map<Path, Hold> holds = HOLDS.remove(world);
        if (holds != null) {
            for (Hold hold : holds.values()) {
                if (hold.checkpoint != null) hold.checkpoint.close();
                TransferCoordinator.release(world, hold);
            }
        }
        LOADED.remove(world);
    }

    /**
     * Counts every registered hold, including one added by an in-progress work item.
     */
    static int pendingCount(WorldServer world) {
        Map<Path, Hold> holds = HOLDS.get(world);
        return holds == null ? 0 : holds.size();
    }

    /**
     * Drives the queue with beforeTick and tick every 50 ms for up to 65 seconds (65_000_000_000
     * ns), then throws if items remain. Holds left for recover are not advanced here.
     */
    public static void drainForChecks(WorldServer world) throws Exception {
        long deadline = System.nanoTime() + 65_000_000_000L;
        while (QUEUES.containsKey(world) && !QUEUES.get(world).isEmpty()
                && System.nanoTime() < deadline) {
            beforeTick(world);
            tick(world);
            Thread.sleep(50L);
        }
        if (QUEUES.containsKey(world) && !QUEUES.get(world).isEmpty()) {
            throw new IllegalStateException("Copy checkpoint did not finish");
        }
    }
}
