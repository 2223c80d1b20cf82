/*
 * Journals each Ramp operation that swaps world blocks for proxy parts, so an interrupted
 * operation can be found and undone after a restart. Each Operation moves through Phase values on
 * the server thread, while journal writes, player-data captures, stage rereads and deletes run as
 * budgeted Jobs on one background thread. poll collects finished jobs and advances the phase. A
 * per-level State holds the operations, position locks and held actor ids, and every retained
 * record counts against per-level, global and queued byte limits. The usual order is load,
 * prepare, arm, apply or publish with a chunk checkpoint, optionally activate, then recover, which
 * rebuilds sources, checkpoints chunks and deletes the file.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.copifier.NativeCopifierItem;
import com.evmevel.neoforge.copifier.NativeCopifierOptions;
import com.evmevel.neoforge.mixin.NativeRampChunkStorageAccess;
import com.evmevel.neoforge.mixin.NativeRampPlayerSaveAccess;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.screen.NativeScreenOwnership;
import com.evmevel.neoforge.storage.NativeStorageEntity;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.ramp.RampBeltPolicy;
import com.evmevel.ramp.RampLifecycle;
import com.evmevel.surface.TextureJoinSettings;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Registering on the event bus lets heldActorTick and unload receive events. Most other entry
 * points call thread(level) first, because State, the locks and the byte totals are plain
 * unsynchronized collections and fields owned by the server thread.
 */
@EventBusSubscriber(modid = "evmevel")
public final class NativeRampJournal {
    /**
     * Status is the answer every step gives. PENDING means call again on a later tick, READY means
     * the step is complete, REFUSED means it failed or was not allowed, and DONE means the
     * operation has been released and its journal removed.
     */
    public enum Status { PENDING, READY, REFUSED, DONE }
    /**
     * Phase is the in-memory step of an Operation, and status() maps it to a Status: PREPARED,
     * ARMED and APPLIED report READY, DONE reports DONE, FAILED reports REFUSED, and every other
     * phase reports PENDING. Operations read from disk start in RECOVERING. Most other pending
     * phases wait on a background Job or a chunk checkpoint that poll or recover drives forward.
     */
    public enum Phase {
        PREPARING,
        PREPARED,
        ARMING,
        ARMED,
        ACTOR_PREPARING,
        ACTOR_INTENT,
        APPLIED,
        RECOVERING,
        CHECKPOINTING,
        PUBLISH_CHECKPOINT,
        COMMIT_PUBLICATION,
        ACTIVATING,
        BEGIN_RESTORE,
        RETIRING,
        DONE,
        FAILED,
        RETURN_PREPARING,
        RETURN_INTENT
    }
    /**
     * operation is null when nothing was created or found. When an operation already holds the
     * root, prepare returns that existing operation here. error is an empty string when there is
     * no message.
     */
    public record Start(Status status, Operation operation, String error) {}

    /**
     * A before-image of one position: the exact block state and the full-metadata block entity
     * tag, or null when the position had no block entity.
     */
    private record Cell(BlockPos pos, BlockState state, CompoundTag tile) {}
    /**
     * Only prepareAssembly builds this. prepare uses it to build the NativeRampAssembly, and the
     * motion and belt become the operation's initial motion and belt for publication and the
     * ACTIVE receipt.
     */
    private record AssemblyRequest(
        NativeRampCapture.Plan capture,
        NativeRampPartData.Motion motion,
        NativeRampPartData.Belt belt
    ) {}
    /**
     * In a platform journal, sources are positions whose original blocks are removed at
     * publication and parts are positions that receive proxy blocks. moving is stored as journal
     * schema 3 and stationary as schema 2. Journals with no Platform use schema 1, which replaces
     * every cell with a proxy.
     */
    private record Platform(Set<BlockPos> sources, Set<BlockPos> parts, boolean moving) {
        /**
         * The copies make both sets immutable. An empty set, more than 128 sources or more than
         * 8192 parts throws, so any bad record or request fails when it is built.
         */
        private Platform {
            sources = Set.copyOf(sources);
            parts = Set.copyOf(parts);
            if (sources.isEmpty() || sources.size() > 128 || parts.isEmpty() || parts.size() > 8192) {
                throw new IllegalArgumentException("Ramp publication selection bounds");
            }
        }
    }

    /**
     * Writes each position as a compound with int X, Y and Z, in the collection's iteration order.
     * The other positions overload reads this form back.
     */
    private static ListTag positions(Collection<BlockPos> positions) {
        ListTag tags = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("X", pos.getX());
            tag.putInt("Y", pos.getY());
            tag.putInt("Z", pos.getZ());
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Reads a list written by positions(Collection). It throws when the key is missing or not a
     * list, when any element is not a compound, when there are more than 8192 entries, when a
     * coordinate is not an int, or when a position appears twice. The result is an immutable set.
     */
    private static Set<BlockPos> positions(CompoundTag root, String key) {
        if (!root.contains(key, Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Missing Ramp publication positions");
        }
        ListTag tags = root.getList(key, Tag.TAG_COMPOUND);
        // A list of another element type reads back empty, so compare with the raw list.
        if (tags.size() != ((ListTag) root.get(key)).size() || tags.size() > 8192) {
            throw new IllegalArgumentException("Ramp publication positions bounds");
        }
        HashSet<BlockPos> positions = new HashSet<>();
        for (Tag raw : tags) {
            // The size check above has already rejected lists whose elements are not compounds, so
            // this cast cannot fail here.
            CompoundTag tag = (CompoundTag) raw;
            for (String axis : new String[] {"X", "Y", "Z"}) {
                if (!tag.contains(axis, Tag.TAG_INT)) {
                    throw new IllegalArgumentException("Ramp publication coordinate schema");
                }
            }
            // Set.add returns false for a position already read, so a repeated X/Y/Z triple
            // rejects the whole record.
            if (!positions.add(new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z")))) {
                throw new IllegalArgumentException("Duplicate Ramp publication position");
            }
        }
        return Set.copyOf(positions);
    }

    /**
     * Returns null for schema 1, where every cell is treated alike. For schema 2 and 3 it reads
     * the selection and checks it against the before-images: a source must not have been air, and
     * every non-source cell must have been air with no tile. Every source and part must also have
     * a before-image. For example, a part cell recorded as stone that is not also a source throws.
     */
    private static Platform platform(CompoundTag record, List<Cell> cells) {
        int schema = record.getInt("NativeRampJournalSchema");
        if (schema != 2 && schema != 3) {
            return null;
        }
        Platform platform = new Platform(
            positions(record, "PlatformSources"),
            positions(record, "InitialParts"),
            schema == 3
        );
        // seen gathers every before-image position so that the containment check below can cover
        // sources and parts at once.
        HashSet<BlockPos> seen = new HashSet<>();
        for (Cell cell : cells) {
            seen.add(cell.pos);
            if (platform.sources.contains(cell.pos) && cell.state.isAir()) {
                throw new IllegalArgumentException("Ramp source cannot be air");
            }
            if (!platform.sources.contains(cell.pos) && (!cell.state.isAir() || cell.tile != null)) {
                throw new IllegalArgumentException("Non-source Ramp publication must be air");
            }
        }
        if (!seen.containsAll(platform.sources) || !seen.containsAll(platform.parts)) {
            throw new IllegalArgumentException("Ramp publication outside before images");
        }
        return platform;
    }

    /**
     * Holds all the state of one journaled operation. The server thread reads and changes it, and
     * background jobs only see copies of record taken at submission. Only the static methods of
     * the enclosing class create it or change its private fields. release and unload clear its
     * heavy fields so a stale reference keeps little memory.
     */
    public static final class Operation {
        private final UUID id;
        private final UUID actor;
        /**
         * A box spanning the root and every before-image cell. publishingInArea and mightSupport
         * test it for overlap.
         */
        private final AABB bounds;
        private final BlockPos root;
        private final Path file;
        /**
         * A weak reference, so the operation does not keep a removed block entity alive. It is
         * null for operations read from disk until bindAdoptedOwner rebinds it.
         */
        private WeakReference<NativeRampEntity> owner;
        private final WeakReference<ServerPlayer> player;
        /**
         * Whether prepare was called in copier mode. arm and apply pass it to authority again so
         * the same permission rule is checked at each step.
         */
        private final boolean connected;
        /**
         * The owner's settings and block state captured at prepare time. sameChoices and
         * sameOrientation compare them with the live owner before each mutation, so any edit after
         * prepare refuses the step.
         */
        private NativeRampSettings choices;
        private BlockState rootState;
        /**
         * Null for schema 1 journals. Many helpers branch on this to choose whole-selection or
         * platform behaviour.
         */
        private final Platform platform;
        /**
         * Every before-image position. containsPotential and the frame checks use it to keep frame
         * coordinates inside the journal's footprint.
         */
        private final Set<BlockPos> potential;
        /**
         * Original states of platform source cells only. heldOriginalCollision compares them by
         * identity with the body state being checked.
         */
        private final Map<BlockPos, BlockState> originalStates;
        private NativeRampAssembly assembly;
        private NativeRampPartData.Motion initialMotion;
        private NativeRampPartData.Belt initialBelt;
        /**
         * True once the durable stage is APPLIED, COMMITTED, ACTIVE or RESTORING. After that, the
         * sources are no longer locked unless restoring, and heldPositions stops holding moving
         * parts.
         */
        private boolean sourceVacated;
        private boolean restoring;
        /**
         * Set by fail when a stage write was in flight and its outcome is unknown. recoverPlatform
         * then rereads the file's stage before doing anything else.
         */
        private boolean uncertainStage;
        /**
         * While true, recoverPlatform refuses to rebuild sources. alignedActors and
         * startupActorsReturned clear it once actors are back on supported positions.
         */
        private boolean requiresActorAlignment;
        /**
         * Marks a NativeRampReservations.changed call still owed after a rider publication.
         * retryInitialNotices makes it once the frame is installed.
         */
        private boolean initialReservationNotice;
        private int initialCorrectionFailures;
        private NativeRampActorIntent initialActors;
        /**
         * True once the journal file holds initialActors. Until then the intent exists only in
         * memory, and admitInitialActors or the return path still has to write it.
         */
        private boolean actorIntentDurable;
        /**
         * The held actor intent is a return trip built by reverseActors and recorded as the
         * ReturningActors byte, not the first transfer onto the platform.
         */
        private boolean returningActors;
        private boolean returnCheckpointDone;
        private NativeRampFrameCommand.Notices initialNotices =
            new NativeRampFrameCommand.Notices(Set.of(), "");
        /**
         * stageRead rereads the durable stage for reconcilePlatformStage. playerRead captures
         * player data files. Each is consumed once and then set to null.
         */
        private Job<String> stageRead;
        private Job<ListTag> playerRead;
        /**
         * True while the player hold and the level's actorHolds contain this operation's
         * participants. holdInitialActorFence and prepareOriginalActors set it, and
         * releaseInitialActorFence clears it.
         */
        private boolean initialActorFence;
        /**
         * True only when the record has an ActiveReceipt and the durable stage is ACTIVE or
         * RESTORING.
         */
        private boolean activeReceiptDurable;
        private NativeRampActorCheckpoint actorCheckpoint;
        private boolean healthyAdopted;
        private NativeRampRootIdentity rootIdentity;
        private byte[] recipeIdentity;
        /**
         * The keys removed from record when the ACTIVE receipt was built. write checks them
         * against the file and lets the new record drop them.
         */
        private CompoundTag retiredActorPreimage = new CompoundTag();
        /**
         * A shrink in record size held back until the ACTIVE write completes, so the budget is
         * only credited for bytes that are no longer needed on disk.
         */
        private long activationWeightDelta;
        private CompoundTag record;
        private List<Cell> cells;
        private BlockState proxy;

        private Phase phase;
        private Job<?> io;
        private String error = "";
        /**
         * The stage the file must still hold when RESTORING is written. recoverPlatform sets it
         * from record before the write.
         */
        private String restoreFrom = "APPLIED";
        /**
         * True once the world may have been changed: from the first mutation, or on load for any
         * stage after PREPARED. A false value lets recovery delete the journal without touching
         * the world.
         */
        private boolean applied;
        /**
         * Estimated bytes this operation keeps in memory. The same amount is added to State.weight
         * and the static retained total, and release or unload subtracts it.
         */
        private long weight;
        /**
         * Size of record as reported by sizeInBytes. Writes reserve six times this from the queued
         * I/O budget.
         */
        private int nbtBytes;
        /**
         * The chunks a checkpoint must save, with chunk as the index of the next one to serialize.
         */
        private List<ChunkPos> chunks = List.of();
        private int chunk;
        /**
         * writes collects the futures of the chunk writes. flush is the storage worker's
         * synchronize future, which must finish before a checkpoint is done.
         */
        private final List<CompletableFuture<Void>> writes = new ArrayList<>();
        private CompletableFuture<Void> flush;

        /**
         * Builds an operation from a record and its decoded cells. NativeRampJournal.platform
         * validates the selection, and the Stage string sets the vacated, restoring and receipt
         * flags. The weight formula is record bytes plus 512 per cell plus 64 per source state: a
         * 10,000-byte record with 20 cells and 5 sources weighs 10,000 + 10,240 + 320 = 20,560.
         */
        private Operation(UUID id, UUID actor, BlockPos root, Path file, CompoundTag record,
            List<Cell> cells, BlockState proxy, NativeRampEntity owner, ServerPlayer player,
            boolean connected, Phase phase
        ) {
            this.id = id;
            this.actor = actor;
            this.root = root;
            this.file = file;
            this.record = record;
            this.cells = cells;
            this.proxy = proxy;
            this.owner = new WeakReference<>(owner);
            this.player = new WeakReference<>(player);
            this.connected = connected;
            // owner is null for operations read from disk, so choices and rootState stay null
            // until bindAdoptedOwner fills them. Frame and arm checks fail until then because
            // sameChoices rejects null.
            this.choices = owner == null ? null : owner.settings();
            this.rootState = owner == null ? null : owner.getBlockState();
            this.phase = phase;
            this.platform = NativeRampJournal.platform(record, cells);
            HashMap<BlockPos, BlockState> originals = new HashMap<>();
            if (platform != null) {
                for (Cell cell : cells) {
                    if (platform.sources.contains(cell.pos)) {
                        originals.put(cell.pos, cell.state);
                    }
                }
            }
            this.originalStates = Map.copyOf(originals);
            this.potential = Set.copyOf(cells.stream().map(Cell::pos).toList());
            // A file whose stage shows the sources were already removed starts with sourceVacated
            // set, so exclusivePositions and heldPositions reflect the world as it was left.
            this.sourceVacated = Set.of("APPLIED", "COMMITTED", "ACTIVE", "RESTORING")
                .contains(record.getString("Stage"));
            this.restoring = record.getString("Stage").equals("RESTORING");
            this.activeReceiptDurable = record.contains("ActiveReceipt")
                && Set.of("ACTIVE", "RESTORING").contains(record.getString("Stage"));
            // The box of the root block, widened by minmax to enclose each cell's unit box.
            AABB boundingBox = new AABB(root);
            for (Cell cell : cells) boundingBox = boundingBox.minmax(new AABB(cell.pos));
            this.bounds = boundingBox;
            this.nbtBytes = record.sizeInBytes();
            this.weight = nbtBytes + 512L * cells.size() + 64L * originalStates.size();
        }

        boolean containsPotential(BlockPos position) { return potential.contains(position); }
        /**
         * True from ARMED onward, and afterwards through any phase once applied has been set.
         */
        boolean mutationArmed() { return applied || phase == Phase.ARMED; }
        public NativeRampAssembly assembly() { return assembly; }

        public boolean actorIntentDurable() { return actorIntentDurable; }
        public int initialCorrectionFailures() { return initialCorrectionFailures; }
        public boolean requiresActorAlignment() { return requiresActorAlignment; }
        public UUID id() { return id; }
        public BlockPos root() { return root; }
        public Phase phase() { return phase; }
        public String error() { return error; }
    }

    /**
     * Per-level registry. operations keeps insertion order. locks maps each root and exclusive
     * position to its operation id. actorHolds lists entity ids whose ticks heldActorTick cancels.
     * loading is the pending directory read. ready is set after a clean load. actorRecovery and
     * error block normal use while startup actor intents remain. weight is the sum of operation
     * weights.
     */
    private static final class State {
        final Map<UUID, Operation> operations = new LinkedHashMap<>();
        final Map<BlockPos, UUID> locks = new HashMap<>();
        final Set<UUID> actorHolds = new HashSet<>();
        Job<List<CompoundTag>> loading;
        boolean ready;
        boolean actorRecovery;
        String error = "";
        long weight;
    }

    /**
     * Keys are levels held weakly. unload also removes its level explicitly and returns the global
     * budget.
     */
    private static final Map<ServerLevel, State> WORLDS = new WeakHashMap<>();
    /**
     * The most before-image cells one journal may hold.
     */
    private static final int MAX_CELLS = 8192;
    /**
     * The most operations one level may hold, and the most journal files load will read.
     */
    private static final int MAX_OPERATIONS = 8;
    /**
     * FILE_BYTES caps a compressed journal file, on read and on write. NBT_BYTES caps the
     * decompressed tag through NbtAccounter.
     */
    private static final int FILE_BYTES = 8 * 1024 * 1024;
    private static final int NBT_BYTES = 16 * 1024 * 1024;
    /**
     * WORLD_BYTES and GLOBAL_BYTES cap the summed operation weights for one level and for all
     * levels. IO_BYTES caps the bytes reserved by queued jobs. Many writes reserve six times the
     * record size, so a record over IO_BYTES / 6 (about 6.67 MiB) is refused.
     */
    private static final long WORLD_BYTES = 24L * 1024 * 1024;
    private static final long GLOBAL_BYTES = 64L * 1024 * 1024;
    private static final long IO_BYTES = 40L * 1024 * 1024;
    /**
     * retained is only changed on the server thread. queued is changed under the class lock
     * because jobs give their reservation back from the worker thread.
     */
    private static long retained;
    private static long queued;
    /**
     * A volatile fast-path flag that lets heldActorTick return at once when no level holds actors.
     * refreshActorHolds recomputes it.
     */
    private static volatile boolean actorHoldsPresent;
    /**
     * null asks for an unsided capability, and the six directions cover every sided one. prepare
     * refuses a building that exposes a handler on any of them.
     */
    private static final Direction[] CAP_SIDES = {
        null, Direction.DOWN, Direction.UP, Direction.NORTH,
        Direction.SOUTH, Direction.WEST, Direction.EAST
    };
    /**
     * The persistent-data key that stores the operation id on the root owner and, in schema 1, on
     * each source block entity. owns and recovery look for it.
     */
    private static final String MARKER = "VandorRampJournal";

    /**
     * One worker thread with a queue of eight. AbortPolicy makes execute throw when the queue is
     * full, and submit turns that into a null job the caller retries later. The daemon thread does
     * not keep the JVM running.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
        1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), task -> {
        Thread thread = new Thread(task, "Brightwell native Ramp journals");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * When set, fault passes the stage name to this callback, but only if the
     * evmevel.transmitterPhase system property starts with one of the listed prefixes. An
     * exception thrown by the callback propagates from that exact point, so the surrounding step
     * fails there.
     */
    static volatile Consumer<String> testFault;
    private static void fault(String stage) {
        Consumer<String> callback = testFault;
        if (callback != null) {
            String phase = System.getProperty("evmevel.transmitterPhase", "");
            if (phase.startsWith("ramp-controller-") || phase.startsWith("ramp-journal-")
                || phase.startsWith("ramp-held-physics-")
                || phase.startsWith("ramp-publication-")
                || phase.startsWith("ramp-assembly-journal-frame-initial-actor")) {
                callback.accept(stage);
            }
        }
    }

    /**
     * Throws unless called on the server thread, since none of the shared state here is
     * synchronized except queued.
     */
    private static void thread(ServerLevel level) {
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Ramp ownership requires server thread");
    }

    /**
     * True only for a position inside build height whose chunk is already loaded. getChunkNow
     * never loads a chunk. The arithmetic shift floors negative coordinates: x = -17 gives chunk
     * -2.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos)
            && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * The dimension id is written as hex of its UTF-8 bytes, so characters such as ':' and '/'
     * never reach the path. An id "a:b" maps to the directory "613a62".
     */
    private static Path directory(ServerLevel level) {
        ResourceLocation key = level.dimension().location();
        return level.getServer().getWorldPath(LevelResource.ROOT)
            .resolve("evmevel/ramp-journals")
            .resolve(HexFormat.of().formatHex(key.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns false when nothing is at the path and true for a directory. It throws when something
     * other than a directory is there, so recovery cannot quietly skip a damaged root.
     */
    static boolean directoryPresent(Path directory) throws IOException {
        try {
            if (!Files.readAttributes(
                directory, BasicFileAttributes.class).isDirectory()
            ) throw new IOException("Ramp recovery path is not a directory");
            return true;
        } catch (NoSuchFileException ignored) {
            return false;
        }
    }

    /**
     * Checks the shared journal root that holds every dimension's subdirectory.
     */
    static boolean recoveryRootPresent(MinecraftServer server) throws IOException {
        return directoryPresent(server.getWorldPath(LevelResource.ROOT)
            .resolve("evmevel/ramp-journals"));
    }

    /**
     * Returns an empty string when the level has no State yet or loaded without error.
     */
    static String loadFailure(ServerLevel level) {
        State state = WORLDS.get(level);
        return state == null ? "" : state.error;
    }

    /**
     * A FutureTask that carries its byte reservation from the queued budget. free gives the bytes
     * back at most once, guarded by the freed flag. A job is either consumed, which frees it after
     * get, or abandoned, which frees it now if finished or from done() when it finishes.
     */
    private static final class Job<T> extends FutureTask<T> {
        final long bytes;
        boolean freed;
        boolean abandoned;
        Job(long bytes, Callable<T> task) { super(task); this.bytes = bytes; }
        private synchronized void free() {
            if (freed) return;
            freed = true;
            synchronized (NativeRampJournal.class) { queued -= bytes; }
        }
        /**
         * get rethrows any task failure wrapped in ExecutionException. The finally block returns
         * the reservation on success and on failure alike.
         */
        T consume() throws Exception {
            try { return get(); } finally { free(); }
        }
        synchronized void abandon() {
            abandoned = true;
            if (isDone()) free();
        }
        // Abandoned jobs give their queued budget back once they finish.
        @Override protected synchronized void done() { if (abandoned) free(); }
    }

    /**
     * Reserves bytes before the task exists, then builds the task on the calling thread under the
     * class lock. Callers use this to copy record before handing the copy to the worker. It
     * returns null, with nothing reserved, when the budget or queue is full. With 35 MiB queued, a
     * 6 MiB request needs 41 MiB, which is over 40, so it returns null.
     */
    private static synchronized <T> Job<T> submit(long bytes, Supplier<Callable<T>> task) {
        if (bytes < 0 || queued + bytes > IO_BYTES) return null;
        queued += bytes;
        try {
            Job<T> job = new Job<>(bytes, task.get());
            IO.execute(job);
            return job;
        } catch (RejectedExecutionException busy) {
            queued -= bytes;
            return null;
        } catch (RuntimeException | Error failure) {
            queued -= bytes;
            throw failure;
        }
    }

    /**
     * Reads and checks one journal file. The compressed size is checked before decompressing, and
     * the accounter caps the decompressed tag. Schema must be 1 to 3 with Operation and Actor
     * UUIDs, and schema 1 allows only PREPARED or ARMED. COMMITTED needs schema 3 plus
     * RootIdentity and InitialActors. The file name must equal the operation UUID plus ".nbt". Any
     * mismatch throws IOException.
     */
    private static CompoundTag read(Path file) throws IOException {
        if (Files.size(file) > FILE_BYTES) throw new IOException("Ramp journal file limit");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(NBT_BYTES));
        if (!root.contains("NativeRampJournalSchema", Tag.TAG_INT)
            || !Set.of(1, 2, 3).contains(root.getInt("NativeRampJournalSchema"))
            || !root.hasUUID("Operation") || !root.hasUUID("Actor")
            || !(root.getInt("NativeRampJournalSchema") == 1
                ? Set.of("PREPARED", "ARMED")
                : Set.of("PREPARED", "ARMED", "APPLIED", "COMMITTED", "ACTIVE", "RESTORING"))
                .contains(root.getString("Stage"))
        ) throw new IOException("Unsupported Ramp journal retained: " + file.getFileName());
        if (root.getString("Stage").equals("COMMITTED")
            && (root.getInt("NativeRampJournalSchema") != 3
                || !root.contains("RootIdentity", Tag.TAG_COMPOUND)
                || !root.contains("InitialActors", Tag.TAG_COMPOUND))
        ) throw new IOException("Unproven COMMITTED Ramp participant receipt");
        if (!file.getFileName().toString().equals(root.getUUID("Operation") + ".nbt")) {
            throw new IOException("Ramp journal filename identity mismatch");
        }
        for (String key : new String[] {"RootX", "RootY", "RootZ"}) {
            if (!root.contains(key, Tag.TAG_INT)) {
                throw new IOException("Unknown Ramp root coordinate schema");
            }
        }
        // These three fields are required in every schema. The finer checks on cells, proxy and
        // dimension happen in load on the server thread.
        if (root.contains("Before", Tag.TAG_LIST) && root.contains("Proxy", Tag.TAG_COMPOUND)
            && root.contains("Dimension", Tag.TAG_STRING)
        ) return root;
        throw new IOException("Unknown Ramp record fields");
    }

    /**
     * Walks up from the target until it finds an existing directory, then creates each missing
     * level top-down. It syncs each parent after a creation, so a crash cannot keep a file whose
     * directory entry was never made durable. An existing non-directory on the way throws.
     */
    private static void directories(Path directory) throws IOException {
        ArrayDeque<Path> missing = new ArrayDeque<>();
        Path parent = directory.toAbsolutePath();
        while (!Files.isDirectory(parent)) {
            if (parent == null || Files.exists(parent)) {
                throw new IOException("Ramp journal parent is not a directory");
            }
            missing.push(parent);
            parent = parent.getParent();
        }
        while (!missing.isEmpty()) {
            Path created = missing.pop();
            Files.createDirectory(created);
            JournalFiles.syncDirectory(created.getParent());
        }
    }

    /**
     * Plain stage transition with no receipt augmentation.
     */
    private static void write(Path file, CompoundTag record, String expected) throws Exception {
        write(file, record, expected, false);
    }

    private static void write(
        Path file, CompoundTag record, String expected, boolean actorAddition
    ) throws Exception {
        write(file, record, expected, actorAddition, false);
    }

    private static void write(
        Path file, CompoundTag record, String expected, boolean actorAddition,
        boolean activeAddition
    ) throws Exception {
        write(file, record, expected, actorAddition, activeAddition, new CompoundTag());
    }

    /**
     * A compare-and-publish journal write. expected == null creates a new file, which must not
     * exist yet. Otherwise the file's Stage must equal expected and its other keys must equal
     * record apart from the augmentations allowed by the flags. The bytes go to a ".pending"
     * sibling, are synced, read back and compared, then moved over the file atomically, and the
     * directory is synced.
     */
    private static void write(
        Path file, CompoundTag record, String expected, boolean actorAddition,
        boolean activeAddition, CompoundTag returnedActors
    ) throws Exception {
        // A single write may add actor keys or retire them for an ACTIVE receipt, but not both.
        if (actorAddition && activeAddition) {
            throw new IllegalArgumentException("Mixed Ramp receipt augmentation");
        }
        fault("before-write");
        directories(file.getParent());
        if (expected == null) {
            if (Files.exists(file)) throw new IOException("Ramp journal identity already exists");
        } else {
            CompoundTag existing = read(file);
            // An earlier attempt may already have published this exact record. Only augmenting
            // writes accept that as done and just resync the directory.
            if ((actorAddition || activeAddition) && existing.equals(record)) {
                JournalFiles.syncDirectory(file.getParent());
                return;
            }
            CompoundTag comparableExisting = existing.copy();
            CompoundTag comparableRecord = record.copy();
            comparableExisting.remove("Stage");
            comparableRecord.remove("Stage");
            // An actor addition may add InitialActors and InitialPlayerRecords, so they are
            // removed from the new side only. For example, a file {keys, Stage ARMED} against a
            // record {keys, Stage ARMED, InitialActors} compares equal. ReturningActors is
            // accepted only as byte 1 and only over APPLIED or an ACTIVE file that has its
            // receipt.
            if (actorAddition) {
                comparableRecord.remove("InitialActors");
                comparableRecord.remove("InitialPlayerRecords");
                if (comparableRecord.contains("ReturningActors")) {
                    if (!Set.of("ACTIVE", "APPLIED").contains(existing.getString("Stage"))
                        || (existing.getString("Stage").equals("ACTIVE")
                            && !existing.contains("ActiveReceipt"))
                        || !comparableRecord.contains("ReturningActors", Tag.TAG_BYTE)
                        || comparableRecord.getByte("ReturningActors") != 1
                    ) throw new IOException("Unknown Ramp return augmentation");
                    comparableRecord.remove("ReturningActors");
                }
            }
            // An ACTIVE write may add an ActiveReceipt, or keep an identical one. Each key in
            // returnedActors must hold the same value in the file and is then dropped from the
            // file's side, so the new record may omit it.
            if (activeAddition) {
                if (comparableExisting.contains("ActiveReceipt")) {
                    if (!Objects.equals(
                        comparableExisting.get("ActiveReceipt"),
                        comparableRecord.get("ActiveReceipt")
                    )) throw new IOException("ACTIVE receipt changed during retirement");
                    comparableExisting.remove("ActiveReceipt");
                }
                comparableRecord.remove("ActiveReceipt");
                for (String key : returnedActors.getAllKeys()) {
                    if (!Objects.equals(comparableExisting.get(key), returnedActors.get(key))) {
                        throw new IOException("Ramp initial participant receipt changed before ACTIVE retirement");
                    }
                    comparableExisting.remove(key);
                }
            }
            if (!existing.getString("Stage").equals(expected)
                || !comparableExisting.equals(comparableRecord)
            ) throw new IOException("Ramp journal identity changed");
        }
        // The sibling name adds ".pending" to the journal file name. It is never read as a journal
        // because load only lists "*.nbt".
        Path temp = file.resolveSibling(file.getFileName() + ".pending");
        try {
            try (FileOutputStream raw = new FileOutputStream(temp.toFile())) {
                // Counts the compressed bytes and stops past FILE_BYTES. close only flushes, so
                // raw stays open for the descriptor sync and is closed by the try-with-resources.
                FilterOutputStream output = new FilterOutputStream(raw) {
                    long bytes;
                    @Override public void write(int value) throws IOException {
                        if (++bytes > FILE_BYTES) throw new IOException("Ramp compressed journal limit");
                        out.write(value);
                    }
                    // The bulk write is overridden so large buffers are counted by length and
                    // passed on in one call.
                    @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                        bytes += length;
                        if (bytes > FILE_BYTES) throw new IOException("Ramp compressed journal limit");
                        out.write(buffer, offset, length);
                    }
                    // Keeps the file open so its descriptor can be synced after writing.
                    @Override public void close() throws IOException { flush(); }
                };
                NbtIo.writeCompressed(record, output);
                raw.getFD().sync();
            }
            fault("after-file-sync");
            // Reading the synced temp file back proves the bytes on disk decode to the same record
            // before it replaces the journal.
            CompoundTag check = NbtIo.readCompressed(temp, NbtAccounter.create(NBT_BYTES));
            if (!check.equals(record)) throw new IOException("Ramp journal roundtrip mismatch");
            // ATOMIC_MOVE makes the file hold either the old or the new record after a crash,
            // never a mix. The directory sync then makes the rename durable.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            JournalFiles.syncDirectory(file.getParent());
            fault("after-publication");
        } finally {
            // The temp file is gone after a successful move, so this only removes leftovers from a
            // failed attempt.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * The directory sync makes the removal durable, so a restart will not find the journal again.
     */
    private static void delete(Path file) throws IOException {
        Files.deleteIfExists(file);
        JournalFiles.syncDirectory(file.getParent());
    }

    /**
     * Rejects a block id not in the registry. It also rejects state properties that do not
     * serialize back to the same tag, because readBlockState would otherwise fill in defaults for
     * unknown properties or values.
     */
    private static BlockState decode(ServerLevel level, CompoundTag tag) {
        ResourceLocation key = ResourceLocation.tryParse(tag.getString("Name"));
        if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) {
            throw new IllegalArgumentException("Unknown journal block");
        }
        BlockState parsed = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), tag);
        if (!NbtUtils.writeBlockState(parsed).equals(tag)) {
            throw new IllegalArgumentException("Unknown journal block properties");
        }
        return parsed;
    }

    /**
     * Decodes the Before list: 1 to 8192 entries, each with int X/Y/Z, a compound State and an
     * optional compound Tile. A position must be in build height, unique, not the root, and within
     * 64 blocks of the root on each axis. With root (0,64,0), a cell at (65,64,0) throws. The long
     * casts keep the differences from overflowing.
     */
    private static List<Cell> cells(ServerLevel level, CompoundTag record, BlockPos root) {
        ListTag list = record.getList("Before", Tag.TAG_COMPOUND);
        if (list.isEmpty() || list.size() > MAX_CELLS) {
            throw new IllegalArgumentException("Ramp before-image cell limit");
        }
        HashSet<BlockPos> positions = new HashSet<>();
        ArrayList<Cell> cells = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            for (String key : new String[] {"X", "Y", "Z"}) {
                if (!tag.contains(key, Tag.TAG_INT)) {
                    throw new IllegalArgumentException("Unknown Ramp cell coordinate schema");
                }
            }
            if (!tag.contains("State", Tag.TAG_COMPOUND)
                || (tag.contains("Tile") && !tag.contains("Tile", Tag.TAG_COMPOUND))
            ) throw new IllegalArgumentException("Unknown Ramp cell payload");
            BlockPos pos = new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
            if (level.isOutsideBuildHeight(pos)
                || !positions.add(pos)
                || pos.equals(root)
                || Math.abs((long) pos.getX() - root.getX()) > 64
                || Math.abs((long) pos.getY() - root.getY()) > 64
                || Math.abs((long) pos.getZ() - root.getZ()) > 64
            ) {
                throw new IllegalArgumentException("Ramp before-image coordinates");
            }
            cells.add(new Cell(pos, decode(level, tag.getCompound("State")),
                tag.contains("Tile", Tag.TAG_COMPOUND) ? tag.getCompound("Tile") : null));
        }
        return List.copyOf(cells);
    }

    /**
     * Loading takes three kinds of call. The first submits a background scan and returns PENDING,
     * and calls while it runs return PENDING. Once it is done, the records are validated and
     * registered here on the server thread, giving READY or REFUSED. A refusal is sticky through
     * state.error until startupActorRecoveryComplete clears it. If submit returns null, loading
     * stays null and the next call retries.
     */
    public static Status load(ServerLevel level) {
        thread(level);
        State state = WORLDS.computeIfAbsent(level, ignored -> new State());
        if (!state.error.isEmpty()) return Status.REFUSED;
        if (state.ready) return Status.READY;
        if (state.loading == null) {
            Path dir = directory(level);
            // The scan stops after eight files or 16 MiB of decompressed records in total. A
            // missing directory gives an empty list, so a world with no journals becomes READY on
            // a later call.
            state.loading = submit(NBT_BYTES, () -> () -> {
                ArrayList<CompoundTag> loaded = new ArrayList<>();
                long total = 0;
                if (directoryPresent(dir)) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.nbt")) {
                        for (Path file : files) {
                            if (loaded.size() >= MAX_OPERATIONS) {
                                throw new IOException("Ramp recovery journal count limit");
                            }
                            CompoundTag record = read(file);
                            total += record.sizeInBytes();
                            if (total > NBT_BYTES) throw new IOException("Ramp recovery byte limit");
                            loaded.add(record);
                        }
                    }
                }
                return loaded;
            });
            return Status.PENDING;
        }
        if (!state.loading.isDone()) return Status.PENDING;
        try {
            ArrayList<Operation> operations = new ArrayList<>();
            long total = 0;
            HashSet<BlockPos> locked = new HashSet<>();
            HashSet<UUID> activeActors = new HashSet<>();
            // Each record must belong to this dimension and have its root in build height. Its
            // cells, proxy and recipe must all decode before the Operation is built in RECOVERING
            // with no owner or player.
            for (CompoundTag record : state.loading.consume()) {
                if (!record.getString("Dimension").equals(
                    level.dimension().location().toString()
                )) throw new IOException("Ramp recovery dimension mismatch");
                BlockPos root = new BlockPos(record.getInt("RootX"), record.getInt("RootY"), record.getInt("RootZ"));
                if (level.isOutsideBuildHeight(root)) {
                    throw new IOException("Ramp recovery root outside world height");
                }
                UUID operation = record.getUUID("Operation");
                Operation loadedOperation = new Operation(operation, record.getUUID("Actor"), root,
                    directory(level).resolve(operation + ".nbt"), record, cells(level, record, root),
                    decode(level, record.getCompound("Proxy")), null, null, false, Phase.RECOVERING);
                restoreAssembly(loadedOperation);
                // A recorded root identity must match the restored recipe's mode, so an adopted
                // owner can later be checked against both.
                if (record.contains("RootIdentity")) {
                    loadedOperation.rootIdentity = NativeRampRootIdentity.read(
                        record.getCompound("RootIdentity"), level.registryAccess()
                    );
                    if (loadedOperation.assembly == null
                        || loadedOperation.rootIdentity.state.getValue(NativeRampBlock.MODE)
                            != loadedOperation.assembly.settings().mode()
                    ) throw new IOException("Root identity differs from Ramp recipe");
                }
                // ActiveReceipt is valid only with an assembly and stage ACTIVE or RESTORING, and
                // a stage ACTIVE file must have one.
                if (record.contains("ActiveReceipt")) {
                    if (loadedOperation.assembly == null
                        || !Set.of("ACTIVE", "RESTORING").contains(record.getString("Stage"))
                    ) throw new IOException("Unknown Ramp ACTIVE envelope");
                    validateActiveReceipt(loadedOperation);
                } else if (record.getString("Stage").equals("ACTIVE")) {
                    throw new IOException("Missing Ramp ACTIVE receipt");
                }
                // A return receipt depends on the actor intent it reverses, so it cannot appear
                // without InitialActors.
                if (record.contains("ReturningActors") && !record.contains("InitialActors")) {
                    throw new IOException("Return receipt missing actor intent");
                }
                if (record.contains("InitialActors")) {
                    if (loadedOperation.assembly == null
                        || !record.contains("InitialActors", Tag.TAG_COMPOUND)
                    ) throw new IOException("Unknown Ramp actor transfer envelope");
                    NativeRampActorIntent actors = NativeRampActorIntent.read(
                        record.getCompound("InitialActors"), loadedOperation.id,
                        level.dimension().location().toString(), loadedOperation.root
                    );
                    NativeRampPlayerReceipts.read(record, actors);
                    if (record.contains("ReturningActors")) {
                        if (!record.contains("ReturningActors", Tag.TAG_BYTE)
                            || record.getByte("ReturningActors") != 1
                            || !Set.of("APPLIED", "ACTIVE", "RESTORING").contains(record.getString("Stage"))
                            || !record.contains("RootIdentity", Tag.TAG_COMPOUND)
                        ) throw new IOException("Unknown Ramp return receipt");
                        loadedOperation.returningActors = true;
                    }
                    // An ACTIVE journal that is not returning keeps its actor keys only as legacy
                    // record data, after checking them. retireObsoleteActors later removes them.
                    // Every other stage adopts the intent as durable and needs actor alignment
                    // before any restore.
                    if (record.getString("Stage").equals("ACTIVE")
                        && !loadedOperation.returningActors
                    ) validateLegacyActiveActors(loadedOperation, actors);
                    if (!record.getString("Stage").equals("ACTIVE")
                        || loadedOperation.returningActors
                    ) {
                        loadedOperation.initialActors = actors;
                        loadedOperation.actorIntentDurable = true;
                        loadedOperation.requiresActorAlignment = true;
                        loadedOperation.weight += actors.retainedBytes() + 64L * actors.participants().size();
                    }
                }
                // Any stage after PREPARED means the world may already be changed. So the proxy
                // must build a journal part, and stage rebuilds each before-image tile to prove it
                // can be restored.
                loadedOperation.applied = !record.getString("Stage").equals("PREPARED");
                if (loadedOperation.applied) {
                    if (!(loadedOperation.proxy.getBlock() instanceof EntityBlock factory)
                        || !(factory.newBlockEntity(root, loadedOperation.proxy)
                            instanceof NativeRampJournalPart)
                    ) throw new IOException("Ramp recovery proxy factory unavailable");
                    for (Cell cell : loadedOperation.cells) stage(level, cell);
                }
                // Across all files, sources, roots and actors must belong to one operation each.
                // The locked set is only local here, so an overlap refuses the whole load.
                for (BlockPos pos : exclusivePositions(loadedOperation)) {
                    if (!locked.add(pos)) throw new IOException("Overlapping Ramp recovery sources");
                }
                if (!locked.add(root)) throw new IOException("Overlapping Ramp recovery root");
                if (loadedOperation.initialActors != null) {
                    for (NativeRampActorIntent.Participant actor : loadedOperation.initialActors.participants()) {
                        if (!activeActors.add(actor.id()))
                            throw new IOException("Actor belongs to multiple Ramp transfers");
                    }
                }
                total += loadedOperation.weight;
                operations.add(loadedOperation);
            }
            // The budget is checked against the sum of all records before any of them is
            // registered.
            if (state.weight + total > WORLD_BYTES || retained + total > GLOBAL_BYTES) {
                throw new IOException("Ramp recovery memory budget");
            }
            for (Operation operation : operations) {
                add(state, operation);
                if (operation.applied) freezeHeld(level, operation);
            }
            state.actorHolds.addAll(activeActors);
            // Any unresolved actor intent refuses gameplay. The operations and their holds stay
            // registered so startup actor recovery can find them through startupActorOperations.
            if (!activeActors.isEmpty()) {
                actorHoldsPresent = true;
                state.actorRecovery = true;
                state.error = "Unresolved Ramp actor transfer intent retained before gameplay";
                return Status.REFUSED;
            }
            state.ready = true;
            return Status.READY;
        } catch (Exception failure) {
            state.error = message(failure);
            return Status.REFUSED;
        } finally {
            // loading is cleared in every outcome. consume has already returned the job's
            // reservation, and a failure leaves error set so no new scan starts.
            state.loading = null;
        }
    }

    /**
     * Returns an empty list outside startup actor recovery. During it, returns the operations that
     * still hold an actor intent.
     */
    static List<Operation> startupActorOperations(ServerLevel level) {
        thread(level);
        State state = WORLDS.get(level);
        return state == null || !state.actorRecovery ? List.of() : state.operations.values().stream()
            .filter(operation -> operation.initialActors != null).toList();
    }

    static NativeRampActorIntent startupActorIntent(Operation operation) {
        return operation.initialActors;
    }

    /**
     * The footprint cells plus the root, as an immutable set.
     */
    static Set<BlockPos> startupCoordinates(Operation operation) {
        HashSet<BlockPos> coordinates = new HashSet<>(operation.potential);
        coordinates.add(operation.root);
        return Set.copyOf(coordinates);
    }

    /**
     * The record's key set must equal the base keys plus each optional key whose presence is
     * accounted for. So an unknown key, or a missing base key, makes this false. ReturningActors
     * counts only when the operation was loaded as returning.
     */
    static boolean knownActorRecoveryHeader(Operation operation) {
        HashSet<String> known = new HashSet<>(Set.of(
            "NativeRampJournalSchema", "PlatformSources", "InitialParts",
            "Operation", "Actor", "Stage", "Dimension", "RootX", "RootY", "RootZ",
            "Before", "Proxy", "AssemblyRecipe", "InitialActors"
        ));
        if (operation.returningActors) known.add("ReturningActors");
        if (operation.record.contains("InitialPlayerRecords")) known.add("InitialPlayerRecords");
        if (operation.record.contains("ActiveReceipt")) known.add("ActiveReceipt");
        if (operation.record.contains("RootIdentity")) known.add("RootIdentity");
        return operation.record.getAllKeys().equals(known);
    }

    /**
     * Recovery must pass the very intent object held by the operation, and that intent must be
     * durable. Only then is the alignment block lifted.
     */
    static void startupActorsReturned(
        ServerLevel level, Operation operation, NativeRampActorIntent intent
    ) {
        thread(level);
        if (!NativeRampRecoveryAdmission.active(level)
            || !valid(WORLDS.get(level), operation) || operation.initialActors != intent
            || !operation.actorIntentDurable
        ) throw new IllegalStateException("Actor return proof is outside its startup operation");
        operation.requiresActorAlignment = false;
    }

    /**
     * Ends startup actor recovery only once no operation in the level holds an actor intent. It
     * then clears the holds and error and marks the level ready.
     */
    static void startupActorRecoveryComplete(ServerLevel level) {
        thread(level);
        State state = WORLDS.get(level);
        if (!NativeRampRecoveryAdmission.active(level) || state == null
            || state.operations.values().stream().anyMatch(operation -> operation.initialActors != null)
        ) throw new IllegalStateException("Actor recovery has unresolved ownership");
        state.actorHolds.clear();
        refreshActorHolds();
        state.actorRecovery = false;
        state.error = "";
        state.ready = true;
    }

    /**
     * Rebuilds a moving journal's NativeRampAssembly from its stored recipe. The recipe is read
     * with the before-image states of the source cells and built with their tiles. Only schema 3
     * may carry a recipe, and every position the recipe can reach must already have a
     * before-image.
     */
    private static void restoreAssembly(Operation operation) {
        if (!operation.record.contains("AssemblyRecipe")) return;
        if (operation.platform == null || !operation.platform.moving
            || !operation.record.contains("AssemblyRecipe", Tag.TAG_COMPOUND)
        ) throw new IllegalArgumentException("Ramp recipe requires moving journal");
        HashMap<BlockPos, BlockState> states = new HashMap<>();
        HashMap<BlockPos, CompoundTag> tiles = new HashMap<>();
        for (Cell cell : operation.cells) {
            if (operation.platform.sources.contains(cell.pos)) {
                states.put(cell.pos, cell.state);
                if (cell.tile != null) tiles.put(cell.pos, cell.tile);
            }
        }
        NativeRampAssemblyRecord.Saved saved = NativeRampAssemblyRecord.read(
            operation.record.getCompound("AssemblyRecipe"), operation.root, states
        );
        operation.assembly =
            NativeRampAssembly.prepare(operation.root, saved.settings(), saved.capture(), tiles);
        if (!operation.potential.containsAll(operation.assembly.potential())) {
            throw new IllegalArgumentException("Restored Ramp recipe outside journal");
        }
        operation.weight += operation.assembly.retainedBytes();
    }

    /**
     * Registers the operation and its root and exclusive locks, and charges its weight to the
     * level and global totals. release reverses each of these.
     */
    private static void add(State state, Operation operation) {
        state.operations.put(operation.id, operation);
        state.locks.put(operation.root, operation.id);
        for (BlockPos pos : exclusivePositions(operation)) state.locks.put(pos, operation.id);
        state.weight += operation.weight;
        retained += operation.weight;
    }

    /**
     * True when any held operation that is not yet APPLIED or DONE has bounds overlapping the
     * given box.
     */
    public static boolean publishingInArea(ServerLevel level, AABB bounds) {
        thread(level);
        State state = WORLDS.get(level);
        if (state == null) return false;
        for (Operation operation : state.operations.values()) {
            if (NativeRampHeldOwners.held(operation)
                && operation.phase != Phase.APPLIED
                && operation.phase != Phase.DONE
                && operation.bounds.intersects(bounds)
            ) return true;
        }
        return false;
    }

    /**
     * Compares by identity, so a released operation, or one from an unloaded and reloaded level,
     * is stale even if its id is reused.
     */
    private static boolean valid(State state, Operation operation) {
        return state != null && state.operations.get(operation.id) == operation;
    }

    /**
     * Allows a collision check only between ARMED and the first mutation. It requires a position
     * locked by the same operation whose original state is the same instance as body, and a hold
     * reported as blocked by NativeRampHeldOwners.
     */
    static boolean heldOriginalCollision(
        ServerLevel level, BlockPos root, BlockPos position, BlockState body
    ) {
        State state = WORLDS.get(level);
        if (state == null) return false;
        Operation operation = state.operations.get(state.locks.get(root));
        return operation != null && operation.phase == Phase.ARMED && !operation.applied
            && operation.originalStates.get(position) == body
            && operation.id.equals(state.locks.get(position))
            && NativeRampHeldOwners.blocked(level, position);
    }

    /**
     * locks covers sources as well as roots, so a position locked as another operation's source
     * also returns that operation. An unlocked position gives null.
     */
    public static Operation atRoot(ServerLevel level, BlockPos root) {
        thread(level);
        State state = WORLDS.get(level);
        return state == null ? null : state.operations.get(state.locks.get(root));
    }

    /**
     * Off the server thread, every position reports locked, so such a caller never treats a
     * position as free.
     */
    public static boolean locked(ServerLevel level, BlockPos pos) {
        if (!level.getServer().isSameThread()) return true;
        State state = WORLDS.get(level);
        return state != null && state.locks.containsKey(pos);
    }

    /**
     * The owner must be the live, loaded block entity at its position and not inert or removed.
     * The player must be alive, not a spectator and in the same level. A replacement also needs
     * edit rights unless the player holds a copier item whose data is connected. Finally the
     * player must be allowed to interact and use the held item at the root and at each loaded
     * source.
     */
    private static boolean authority(ServerLevel level, NativeRampEntity owner,
        ServerPlayer player, Collection<BlockPos> sources, boolean copifier, boolean replacement
    ) {
        if (owner == null
            || player == null
            || owner.getLevel() != level
            || !loaded(level, owner.getBlockPos())
            || level.getBlockEntity(owner.getBlockPos()) != owner
            || owner.inert()
            || owner.isRemoved()
            || !player.isAlive()
            || player.isSpectator()
            || player.level() != level
        ) return false;
        boolean codecCopy = copifier
            && player.getMainHandItem().getItem() instanceof NativeCopifierItem
            && NativeCopifierOptions.connected(player.getMainHandItem().getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY
            ).getUnsafe());
        if (replacement && !codecCopy && !NativeConfigurationAccess.canEditDialog(player, owner)) {
            return false;
        }
        if (!level.mayInteract(player, owner.getBlockPos())
            || !player.mayUseItemAt(owner.getBlockPos(), Direction.UP, player.getMainHandItem())
        ) return false;
        for (BlockPos source : sources) {
            if (!loaded(level, source)
                || !level.mayInteract(player, source)
                || !player.mayUseItemAt(source, Direction.UP, player.getMainHandItem())
            ) return false;
        }
        return true;
    }

    /**
     * True only for programmable block entities on one of the three listed programmable blocks.
     */
    private static boolean building(BlockEntity tile) {
        if (!(tile instanceof ProgrammableBlockEntity)) return false;
        Block block = tile.getBlockState().getBlock();
        return block == EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get()
            || block == EvmeVelBootstrap.PROGRAMMABLE_SLAB.get()
            || block == EvmeVelBootstrap.PROGRAMMABLE_STAIRS.get();
    }

    /**
     * A building snapshot is refused when screen ownership is not installable or transmission
     * migration would change it. It is also refused for non-empty ForgeCaps or attachments, or
     * ForgeData that is not a compound, since none of these can be carried through the journal.
     */
    private static void buildingSnapshot(CompoundTag tag) {
        if (!NativeScreenOwnership.installable(tag)) {
            throw new IllegalArgumentException("Owned building reader/surface retained");
        }
        NativeTransmissionMigration.Result transmission =
            NativeTransmissionMigration.read(tag);
        if (!transmission.installable() || !transmission.install().equals(tag)) {
            throw new IllegalArgumentException("Owned building module retained");
        }
        if (tag.contains("ForgeCaps") && (!tag.contains("ForgeCaps", Tag.TAG_COMPOUND)
                || !tag.getCompound("ForgeCaps").isEmpty())
            || tag.contains("ForgeData") && !tag.contains("ForgeData", Tag.TAG_COMPOUND)
            || tag.contains("neoforge:attachments")
                && (!tag.contains("neoforge:attachments", Tag.TAG_COMPOUND)
                    || !tag.getCompound("neoforge:attachments").isEmpty())
        ) {
            throw new IllegalArgumentException("Unsupported external building ownership retained");
        }
    }

    /**
     * The block entity kinds a journal may capture: programmable buildings, chests, barrels and
     * native storage that is not inert.
     */
    private static boolean supported(BlockEntity tile) {
        return building(tile) || tile instanceof ChestBlockEntity
            || tile instanceof BarrelBlockEntity
            || tile instanceof NativeStorageEntity storage && !storage.inert();
    }

    /**
     * Builds a detached block entity from a before-image and proves it is lossless. The factory
     * and kind must be supported, components must load, and the full-metadata save must equal the
     * stored tag. prepare and load call it only to validate, and recovery keeps the result as the
     * replacement tile. Returns null for cells without a tile.
     */
    private static BlockEntity stage(ServerLevel level, Cell cell) {
        if (cell.tile == null) return null;
        if (!(cell.state.getBlock() instanceof EntityBlock factory)) {
            throw new IllegalArgumentException("Missing Ramp source tile factory");
        }
        BlockEntity tile = factory.newBlockEntity(cell.pos, cell.state);
        if (tile == null || !supported(tile)) {
            throw new IllegalArgumentException("Unsupported Ramp source tile");
        }
        if (building(tile)) buildingSnapshot(cell.tile);
        NativePlatformComponents.requireSupported(cell.tile, level.registryAccess());
        try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(tile)) {
            // Loading a copy leaves the journal's own tag unchanged for the equality check below.
            tile.loadWithComponents(cell.tile.copy(), level.registryAccess());
            guard.requireSuccessful();
        }
        if (!supported(tile) || !tile.saveWithFullMetadata(level.registryAccess()).equals(cell.tile)) {
            throw new IllegalArgumentException("Lossy Ramp source tile roundtrip");
        }
        return tile;
    }

    /**
     * Starts a schema 1 journal over arbitrary cells. It uses the replacement authority rule,
     * which needs edit rights unless copier mode applies.
     */
    public static Start prepare(NativeRampEntity owner, ServerPlayer player,
        Collection<BlockPos> sourceCoordinates, BlockState proxy, boolean copifier
    ) { return prepare(owner, player, sourceCoordinates, proxy, copifier, null); }

    /**
     * Starts a schema 2 journal whose parts stay fixed.
     */
    static Start preparePlatform(
        NativeRampEntity owner, ServerPlayer player, Collection<BlockPos> affected,
        Collection<BlockPos> sources, Collection<BlockPos> parts, BlockState proxy
    ) {
        return prepare(
            owner, player, affected, proxy, false,
            new Platform(new HashSet<>(sources), new HashSet<>(parts), false)
        );
    }

    /**
     * Starts a schema 3 journal without an assembly recipe.
     */
    static Start prepareMovingPlatform(
        NativeRampEntity owner, ServerPlayer player, Collection<BlockPos> affected,
        Collection<BlockPos> sources, Collection<BlockPos> parts, BlockState proxy
    ) {
        return prepare(
            owner, player, affected, proxy, false,
            new Platform(new HashSet<>(sources), new HashSet<>(parts), true)
        );
    }

    /**
     * Starts a schema 3 journal for an assembly that begins stationary. The cells covered are the
     * footprint at offsets 0 to 1, the belt cells when a belt mode is set, the initial parts and
     * the captured sources. Any runtime failure while computing them gives REFUSED.
     */
    public static Start prepareAssembly(
        NativeRampEntity owner, ServerPlayer player,
        NativeRampCapture.Plan capture, BlockState proxy,
        NativeRampPartData.Motion motion, NativeRampPartData.Belt belt
    ) {
        if (owner == null || capture == null || motion == null || belt == null) {
            return new Start(Status.REFUSED, null, "Missing Ramp assembly request");
        }
        // The initial publication must be at rest: the motion not moving with from, target and
        // observed equal, and the belt not running and in the owner's escalator mode.
        if (!(proxy.getBlock() instanceof NativeRampPartBlock)
            || motion.moving() || motion.from() != motion.target()
            || motion.from() != motion.observed()
            || belt.running()
            || belt.mode() != owner.settings().escalator()
        ) return new Start(Status.REFUSED, null, "Initial Ramp publication must be stationary");
        try {
            NativeRampFootprint.Spec footprint =
                NativeRampClearance.footprint(owner.getBlockPos(), owner.settings(), capture);
            HashSet<BlockPos> potential = new HashSet<>(NativeRampFootprint.cells(footprint, 0, 1));
            if (belt.mode() != 0) potential.addAll(NativeRampBeltGeometry.cells(footprint));
            // When the belt policy reserves cells at the observed position, the initial parts are
            // the belt cells. Otherwise they are the footprint at that single offset.
            boolean reserved = RampBeltPolicy.reservations(
                belt.mode(), motion.observed(), motion.observed()
            );
            Set<BlockPos> initialParts = reserved
                ? NativeRampBeltGeometry.cells(footprint)
                : NativeRampFootprint.cells(footprint, motion.observed(), motion.observed());
            potential.addAll(initialParts);
            HashSet<BlockPos> sources = new HashSet<>();
            for (NativeRampCapture.Source source : capture.sources()) {
                sources.add(source.position());
            }
            potential.addAll(sources);
            return prepare(
                owner, player, potential, proxy, false,
                new Platform(sources, initialParts, true),
                new AssemblyRequest(capture, motion, belt)
            );
        } catch (RuntimeException failure) {
            return new Start(Status.REFUSED, null, message(failure));
        }
    }

    private static Start prepare(
        NativeRampEntity owner, ServerPlayer player,
        Collection<BlockPos> sourceCoordinates, BlockState proxy,
        boolean copifier, Platform platformRequest
    ) {
        return prepare(owner, player, sourceCoordinates, proxy,
            copifier, platformRequest, null);
    }

    /**
     * Creates and registers a PREPARING operation, then queues the first journal write. Authority,
     * load status, noSave, root ownership and capacity are checked first. Each source is then
     * snapshotted and staged, and any assembly is prepared. Finally the record is built and both
     * budgets are checked. Exceeding a fixed limit gives REFUSED, and a full budget gives PENDING
     * so the caller can retry.
     */
    private static Start prepare(
        NativeRampEntity owner, ServerPlayer player,
        Collection<BlockPos> sourceCoordinates, BlockState proxy,
        boolean copifier, Platform platformRequest, AssemblyRequest assemblyRequest
    ) {
        if (!(owner.getLevel() instanceof ServerLevel level)) {
            return new Start(Status.REFUSED, null, "No server Ramp owner");
        }
        thread(level);
        // The size check runs before duplicates are removed, and the size comparison below catches
        // duplicates. A list [a, a] becomes a set of 1, which differs from 2, so it is refused.
        if (sourceCoordinates.isEmpty() || sourceCoordinates.size() > MAX_CELLS) {
            return new Start(Status.REFUSED, null, "Ramp cell limit");
        }
        LinkedHashSet<BlockPos> sources = new LinkedHashSet<>();
        for (BlockPos source : sourceCoordinates) sources.add(source.immutable());
        if (sources.size() != sourceCoordinates.size()
            || sources.contains(owner.getBlockPos())
            || (platformRequest == null
                ? !authority(level, owner, player, sources, copifier, true)
                : !Objects.equals(NativeRampAuthorization.actorId(owner),
                    player == null ? null : player.getUUID())
                    || player == null
                    || !authority(level, owner, player, sources, false, false))
        ) {
            return new Start(Status.REFUSED, null, "Ramp source authority refused");
        }
        Status status = load(level);
        if (status != Status.READY) {
            return new Start(status, null,
                status == Status.REFUSED ? WORLDS.get(level).error : "");
        }
        if (level.noSave) return new Start(Status.PENDING, null, "Saving is disabled");
        State state = WORLDS.get(level);
        // One operation per root. The same actor gets the existing operation's status, and anyone
        // else is refused with the operation attached.
        Operation existing = atRoot(level, owner.getBlockPos());
        if (existing != null) {
            return new Start(existing.actor.equals(player.getUUID())
                ? status(existing) : Status.REFUSED, existing,
                "Ramp already has pending ownership");
        }
        if (state.operations.size() >= MAX_OPERATIONS) {
            return new Start(Status.PENDING, null, "Ramp journal capacity busy");
        }
        try {
            if (!(proxy.getBlock() instanceof EntityBlock factory)
                || !(factory.newBlockEntity(owner.getBlockPos(), proxy)
                    instanceof NativeRampJournalPart)
            ) throw new IllegalArgumentException("Ramp proxy marker factory missing");
            ListTag cells = new ListTag();
            ArrayList<Cell> snapshots = new ArrayList<>();
            // Starts at 1024 bytes and adds 512 per cell plus each tile's size, capped at min(16
            // MiB, IO_BYTES / 6), which is about 6.67 MiB. For example, 100 cells each with a
            // 10,000-byte tile come to 1024 + 100 × 10,512 = 1,052,224 bytes, which is accepted.
            long snapshotBytes = 1024;
            for (BlockPos position : sources) {
                // A source must be unlocked and within 64 blocks of the root on each axis,
                // matching the check cells applies on reload.
                if (state.locks.containsKey(position)
                    || Math.abs((long) position.getX() - owner.getBlockPos().getX()) > 64
                    || Math.abs((long) position.getY() - owner.getBlockPos().getY()) > 64
                    || Math.abs((long) position.getZ() - owner.getBlockPos().getZ()) > 64
                ) throw new IllegalArgumentException("Ramp source overlap/bounds");
                BlockState block = level.getBlockState(position);
                BlockEntity tile = level.getBlockEntity(position);
                if (tile != null && !supported(tile)) {
                    throw new IllegalArgumentException("Unsupported Ramp source tile retained");
                }
                if (block.hasBlockEntity() && tile == null) {
                    throw new IllegalArgumentException("Ramp source tile factory missing");
                }
                // Containers whose loot is not generated yet, and either half of a double chest,
                // are refused because their contents are not wholly in one block entity tag.
                if (tile instanceof RandomizableContainerBlockEntity lootContainer
                    && lootContainer.getLootTable() != null
                ) throw new IllegalArgumentException("Unopened loot container retained");
                if (block.getBlock() instanceof ChestBlock
                    && block.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE
                ) throw new IllegalArgumentException("Linked chest retained");
                CompoundTag tileTag = tile == null
                    ? null : tile.saveWithFullMetadata(level.registryAccess());
                if (tileTag != null) {
                    int payload = tileTag.sizeInBytes();
                    // sizeInBytes returns an int, so a negative value is treated as exceeding the
                    // limit.
                    if (payload < 0) throw new IllegalArgumentException("Ramp source byte limit");
                    snapshotBytes += payload;
                }
                snapshotBytes += 512;
                if (snapshotBytes > Math.min(NBT_BYTES, IO_BYTES / 6)) {
                    throw new IllegalArgumentException("Ramp staged snapshot byte limit");
                }
                if (building(tile)) {
                    for (Direction side : CAP_SIDES) {
                        if (level.getCapability(Capabilities.ItemHandler.BLOCK, position, side) != null
                            || level.getCapability(Capabilities.FluidHandler.BLOCK, position, side) != null
                            || level.getCapability(Capabilities.EnergyStorage.BLOCK, position, side) != null
                        ) throw new IllegalArgumentException("External building handler retained");
                    }
                }
                Cell cell = new Cell(position, block, tileTag);
                // Staging now proves the tile can be rebuilt exactly. The same before-image must
                // later be restorable both after a crash and in normal recovery.
                stage(level, cell);
                snapshots.add(cell);
                CompoundTag cellTag = new CompoundTag();
                cellTag.putInt("X", position.getX());
                cellTag.putInt("Y", position.getY());
                cellTag.putInt("Z", position.getZ());
                cellTag.put("State", NbtUtils.writeBlockState(block));
                if (tileTag != null) cellTag.put("Tile", tileTag);
                cells.add(cellTag);
            }
            NativeRampAssembly assembly = null;
            // The assembly is built only from platform sources. Each captured state must be the
            // very instance just snapshotted, and the recipe must cover every initial part.
            if (assemblyRequest != null) {
                HashMap<BlockPos, CompoundTag> prepared = new HashMap<>();
                HashMap<BlockPos, BlockState> preparedOriginals = new HashMap<>();
                for (Cell cell : snapshots) {
                    if (platformRequest.sources.contains(cell.pos)) {
                        preparedOriginals.put(cell.pos, cell.state);
                        if (cell.tile != null) prepared.put(cell.pos, cell.tile);
                    }
                }
                for (NativeRampCapture.Source captured : assemblyRequest.capture.sources()) {
                    if (preparedOriginals.get(captured.position()) != captured.state()) {
                        throw new IllegalArgumentException("Captured Ramp source changed");
                    }
                }
                assembly = NativeRampAssembly.prepare(
                    owner.getBlockPos(), owner.settings(), assemblyRequest.capture, prepared
                );
                if (!assembly.potential().containsAll(platformRequest.parts)) {
                    throw new IllegalArgumentException("Initial Ramp cells outside recipe");
                }
            }
            UUID operation = UUID.randomUUID();
            CompoundTag record = new CompoundTag();
            // Schema 1 has no platform, 2 is stationary and 3 is moving. read and platform both
            // depend on this number.
            record.putInt("NativeRampJournalSchema",
                platformRequest == null ? 1 : platformRequest.moving ? 3 : 2);
            if (platformRequest != null) {
                record.put("PlatformSources", positions(platformRequest.sources));
                record.put("InitialParts", positions(platformRequest.parts));
            }
            record.putUUID("Operation", operation);
            record.putUUID("Actor", player.getUUID());
            record.putString("Stage", "PREPARED");
            record.putString("Dimension", level.dimension().location().toString());
            record.putInt("RootX", owner.getBlockPos().getX());
            record.putInt("RootY", owner.getBlockPos().getY());
            record.putInt("RootZ", owner.getBlockPos().getZ());
            record.put("Before", cells);
            record.put("Proxy", NbtUtils.writeBlockState(proxy));
            if (assemblyRequest != null) {
                record.put("AssemblyRecipe", NativeRampAssemblyRecord.write(
                    owner.settings(), assemblyRequest.capture
                ));
                record.put("RootIdentity", NativeRampRootIdentity.capture(owner).write());
            }
            Operation result = new Operation(operation, player.getUUID(),
                owner.getBlockPos().immutable(), directory(level).resolve(operation + ".nbt"),
                record, List.copyOf(snapshots), proxy, owner, player, copifier, Phase.PREPARING);
            if (assembly != null) {
                result.assembly = assembly;
                result.initialMotion = assemblyRequest.motion;
                result.initialBelt = assemblyRequest.belt;
                result.weight += assembly.retainedBytes();
            }
            // The weight must fit one level, and the record must fit one six-fold write
            // reservation. Either failure is a hard refusal.
            if (result.weight > WORLD_BYTES || record.sizeInBytes() < 0
                || record.sizeInBytes() > IO_BYTES / 6
            ) throw new IllegalArgumentException("Ramp snapshot byte limit");
            // A full shared budget is temporary, so the caller gets PENDING without an operation.
            if (state.weight + result.weight > WORLD_BYTES
                || retained + result.weight > GLOBAL_BYTES
            ) return new Start(Status.PENDING, null, "Ramp snapshot budget busy");
            add(state, result);
            // If the queue is full, io stays null and poll resubmits the creating write while the
            // phase is PREPARING.
            submitWrite(result, null);
            return new Start(Status.PENDING, result, "");
        } catch (RuntimeException failure) {
            return new Start(Status.REFUSED, null, message(failure));
        }
    }

    /**
     * Schema 1 locks every cell. Platforms lock their sources until the stage is vacated, and lock
     * them again while restoring.
     */
    private static Collection<BlockPos> exclusivePositions(Operation operation) {
        return operation.platform == null ? operation.cells.stream().map(Cell::pos).toList()
            : operation.sourceVacated && !operation.restoring ? Set.of() : operation.platform.sources;
    }

    /**
     * Drops all of this operation's locks and re-adds the root and current exclusive positions. It
     * throws if another operation already holds one of them.
     */
    private static void updateLocks(ServerLevel level, Operation operation) {
        State state = WORLDS.get(level);
        state.locks.values().removeIf(operation.id::equals);
        state.locks.put(operation.root, operation.id);
        for (BlockPos position : exclusivePositions(operation)) {
            UUID previous = state.locks.putIfAbsent(position, operation.id);
            if (previous != null && !previous.equals(operation.id)) {
                throw new IllegalStateException("Ramp source belongs to another operation");
            }
        }
    }

    /**
     * The positions NativeRampHeldOwners keeps frozen. Schema 1 holds every cell. A platform holds
     * its parts unless moving and vacated, and its sources unless vacated and not restoring.
     */
    private static Set<BlockPos> heldPositions(Operation operation) {
        if (operation.platform == null) return new HashSet<>(operation.potential);
        HashSet<BlockPos> held = new HashSet<>();
        if (!operation.platform.moving || !operation.sourceVacated) {
            held.addAll(operation.platform.parts);
        }
        if (!operation.sourceVacated || operation.restoring) {
            held.addAll(operation.platform.sources);
        }
        return held;
    }

    /**
     * A moving platform may have parts anywhere in its footprint, so every cell counts. A
     * stationary one only uses its declared parts.
     */
    private static Set<BlockPos> partPositions(Operation operation) {
        return operation.platform.moving ? operation.potential : operation.platform.parts;
    }

    /**
     * Once a moving platform is applied, each footprint cell is also registered as a possible
     * holder of its proxy block.
     */
    private static void freezeHeld(ServerLevel level, Operation operation) {
        NativeRampHeldOwners.freeze(level, operation, heldPositions(operation));
        if (operation.platform != null && operation.platform.moving && operation.applied) {
            NativeRampHeldOwners.movingCandidates(
                level, operation, operation.potential, operation.proxy.getBlock()
            );
        }
    }

    /**
     * Sources are always held during a restore. Stationary parts are held too because they are
     * removed in the same step.
     */
    private static Set<BlockPos> restoringPositions(Operation operation) {
        HashSet<BlockPos> held = new HashSet<>(operation.platform.sources);
        if (!operation.platform.moving) held.addAll(operation.platform.parts);
        return held;
    }

    /**
     * Reserves six times the record size and copies record when the task is built, so later edits
     * on the server thread cannot change this write. A null expectedStage creates the file. A full
     * queue leaves io null for poll to resubmit. A record past NBT_BYTES fails the operation
     * without writing.
     */
    private static void submitWrite(Operation operation, String expectedStage) {
        if (operation.io != null) return;
        long bytes = operation.nbtBytes;
        if (bytes < 0 || bytes > NBT_BYTES) {
            fail(operation, "Ramp snapshot NBT limit");
            return;
        }
        operation.io = submit(bytes * 6, () -> {
            CompoundTag snapshot = operation.record.copy();
            Path file = operation.file;
            return () -> {
                if (Set.of("APPLIED", "COMMITTED")
                    .contains(snapshot.getString("Stage"))) {
                    fault("before-vacated-write");
                }
                write(file, snapshot, expectedStage); return null;
            };
        });
    }

    /**
     * Writes the record with its new actor keys over an ARMED file, through write's actor
     * augmentation rule.
     */
    private static void submitActorIntent(Operation operation) {
        if (operation.io != null) return;
        operation.io = submit(operation.nbtBytes * 6L, () -> {
            CompoundTag snapshot = operation.record.copy();
            Path file = operation.file;
            return () -> {
                fault("before-actor-intent-write");
                write(file, snapshot, "ARMED", true);
                return null;
            };
        });
    }

    /**
     * Takes two calls. The first reserves 3 MiB per participating player and submits the capture:
     * 2 players reserve 6,291,456 bytes. Later calls wait, then add the records and check size and
     * both budgets. The records are checked against the intent before the cost is charged and the
     * phase moves to ACTOR_INTENT with its write.
     */
    private static Status prepareInitialPlayerRecords(ServerLevel level, Operation operation) {
        if (operation.playerRead == null) {
            NativeRampActorIntent actors = operation.initialActors;
            Path players = level.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR);
            long playerCount = actors.participants().stream()
                .filter(actor -> actor.type().equals("minecraft:player")).count();
            operation.playerRead = submit(
                3145728L * playerCount,
                () -> () -> NativeRampPlayerReceipts.capture(players, actors)
            );
            return Status.PENDING;
        }
        if (!operation.playerRead.isDone()) return Status.PENDING;
        try {
            ListTag records = operation.playerRead.consume();
            operation.playerRead = null;
            CompoundTag next = operation.record.copy();
            next.put("InitialPlayerRecords", records);
            int size = next.sizeInBytes();
            long delta = (long) size - operation.nbtBytes;
            State state = WORLDS.get(level);
            if (size < 0 || size > IO_BYTES / 6
                || size > NBT_BYTES
                || state.weight + delta > WORLD_BYTES
                || retained + delta > GLOBAL_BYTES
            ) throw new IllegalArgumentException("Ramp player record budget");
            // Parsing the new receipts against the intent happens before the record is replaced,
            // so a bad capture changes nothing.
            NativeRampPlayerReceipts.read(next, operation.initialActors);
            operation.record = next;
            operation.nbtBytes = size;
            operation.weight += delta;
            state.weight += delta;
            retained += delta;
            operation.phase = Phase.ACTOR_INTENT;
            submitActorIntent(operation);
            return Status.PENDING;
        } catch (Exception failure) {
            operation.playerRead = null;
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    private static void holdInitialActorFence(
        ServerLevel level, Operation operation, NativeRampRiderPlan riders
    ) {
        holdInitialActorFence(level, operation, riders.players());
    }

    /**
     * Does nothing without an intent, or when the fence is already held. Otherwise it holds the
     * given players and adds every participant id to the level's hold set.
     */
    private static void holdInitialActorFence(
        ServerLevel level, Operation operation, List<ServerPlayer> players
    ) {
        if (operation.initialActors == null || operation.initialActorFence) return;
        NativeRampPlayerHold.acquire(operation.id, players);
        operation.initialActorFence = true;
        State state = WORLDS.get(level);
        for (NativeRampActorIntent.Participant actor
            : operation.initialActors.participants()) {
            state.actorHolds.add(actor.id());
        }
        actorHoldsPresent = true;
    }

    /**
     * Removes this operation's participants from the level's holds, recomputes the global flag and
     * releases the player hold. It does nothing when no fence is held.
     */
    private static void releaseInitialActorFence(ServerLevel level, Operation operation) {
        if (!operation.initialActorFence) return;
        operation.initialActorFence = false;
        State state = WORLDS.get(level);
        if (state != null && operation.initialActors != null) {
            for (NativeRampActorIntent.Participant actor
                : operation.initialActors.participants()) {
                state.actorHolds.remove(actor.id());
            }
        }
        refreshActorHolds();
        NativeRampPlayerHold.release(operation.id);
    }

    /**
     * Throws unless the operation exists and currently holds its initial actor fence.
     */
    static Operation supportedInitialOperation(ServerLevel level, UUID id) {
        thread(level);
        State state = WORLDS.get(level);
        Operation operation = state == null ? null : state.operations.get(id);
        if (operation == null || !operation.initialActorFence) {
            throw new IllegalStateException("Missing exact initial actor fence");
        }
        return operation;
    }

    /**
     * Marks an ACTIVE operation as healthy once recovery admission is active, the operation is
     * current and it has an owner. activeOperations then skips it.
     */
    static void adopted(ServerLevel level, Operation operation) {
        thread(level);
        if (!NativeRampRecoveryAdmission.active(level)
            || !valid(WORLDS.get(level), operation)
            || operation.owner.get() == null
        ) throw new IllegalStateException("Invalid ACTIVE adoption completion");
        operation.healthyAdopted = true;
    }

    static UUID permissionIdentity(Operation operation) { return operation.actor; }
    static boolean retainedActiveActors(Operation operation) { return operation.initialActors != null; }
    static boolean returningActors(Operation operation) { return operation.returningActors; }
    /**
     * Returns the participants of an ACTIVE record whose actor keys were kept but not adopted at
     * load. Otherwise returns an empty list.
     */
    static List<NativeRampActorIntent.Participant> legacyActors(Operation operation) {
        return !operation.returningActors && operation.initialActors == null
            && operation.record.contains("InitialActors")
            ? NativeRampActorIntent.read(operation.record.getCompound("InitialActors"),
                operation.id, operation.record.getString("Dimension"), operation.root).participants()
            : List.of();
    }
    /**
     * Computed once from the recipe and cached. A clone is returned so callers cannot change the
     * cached bytes.
     */
    static byte[] recipeIdentity(Operation operation) {
        if (operation.recipeIdentity == null) {
            operation.recipeIdentity = NativeRampActiveState.recipe(
                operation.record.getCompound("AssemblyRecipe")
            );
        }
        return operation.recipeIdentity.clone();
    }
    /**
     * Read lazily from the record and cached. It throws when an operation without a RootIdentity
     * is asked for one.
     */
    static NativeRampRootIdentity rootIdentity(ServerLevel level, Operation operation) {
        thread(level);
        if (operation.rootIdentity == null) {
            if (!operation.record.contains("RootIdentity", Tag.TAG_COMPOUND)) {
                throw new IllegalStateException("ACTIVE Ramp has no typed native root identity");
            }
            operation.rootIdentity = NativeRampRootIdentity.read(
                operation.record.getCompound("RootIdentity"), level.registryAccess()
            );
        }
        return operation.rootIdentity;
    }
    static boolean sameRuntimeChoices(NativeRampSettings current, NativeRampSettings persisted) {
        return sameChoices(current, persisted);
    }
    /**
     * Support needs an assembly and either a durable ACTIVE receipt in APPLIED or an actor covered
     * by a held commit fence.
     */
    static boolean supportsStamp(
        ServerLevel level, Operation operation, UUID actor
    ) {
        thread(level);
        return valid(WORLDS.get(level), operation) && operation.assembly != null
            && (operation.activeReceiptDurable && operation.phase == Phase.APPLIED
                || actorCommitHeld(level, operation.id, actor));
    }
    /**
     * True when an assembly with a durable receipt or held fence overlaps the body horizontally
     * and the body's bottom lies strictly between one block below the bounds and one block above
     * them. Bounds with minY 64 and maxY 67 accept body.minY from just above 63 up to just below
     * 68.
     */
    static boolean mightSupport(ServerLevel level, AABB body) {
        thread(level);
        State state = WORLDS.get(level);
        if (state == null) return false;
        for (Operation operation : state.operations.values()) {
            if (operation.assembly != null
                && (operation.activeReceiptDurable || operation.initialActorFence)
                && operation.bounds.maxX > body.minX
                && operation.bounds.minX < body.maxX
                && operation.bounds.maxY + 1.0 > body.minY
                && operation.bounds.minY - 1.0 < body.minY
                && operation.bounds.maxZ > body.minZ
                && operation.bounds.minZ < body.maxZ
            ) return true;
        }
        return false;
    }
    /**
     * Durable ACTIVE operations that are neither restoring nor adopted yet, in registration order.
     */
    static List<Operation> activeOperations(ServerLevel level) {
        thread(level);
        State state = WORLDS.get(level);
        return state == null ? List.of() : state.operations.values().stream()
            .filter(operation -> operation.activeReceiptDurable
                && !operation.restoring && !operation.healthyAdopted).toList();
    }

    /**
     * A retracted runtime built from the root identity and the stored ACTIVE receipt, with zero
     * offsets and flags off.
     */
    static NativeRampRuntime initialRuntime(ServerLevel level, Operation operation) {
        NativeRampRootIdentity identity = rootIdentity(level, operation);
        NativeRampActiveState active = NativeRampActiveState.read(
            operation.record.getCompound("ActiveReceipt"), operation.root
        );
        return new NativeRampRuntime(
            identity.owner, identity.type, identity.state, active, null,
            0.0, 0.0, false, false, false, "Retracted"
        );
    }

    /**
     * Adoption needs startup admission, a current operation with a durable receipt, and the given
     * live owner at the root position.
     */
    static boolean adoptionAllows(
        ServerLevel level, Operation operation, NativeRampEntity owner
    ) {
        thread(level);
        return NativeRampRecoveryAdmission.active(level) && valid(WORLDS.get(level), operation)
            && operation.activeReceiptDurable && owner.getLevel() == level
            && owner.getBlockPos().equals(operation.root) && !owner.inert() && !owner.isRemoved()
            && level.getBlockEntity(operation.root) == owner;
    }

    /**
     * Attaches a live owner to an ACTIVE operation read from disk. The owner must match the root
     * identity, the recipe's settings and the marker holding this operation's id. The operation is
     * then marked APPLIED and vacated, authority is adopted, and held positions are frozen. Any
     * mismatch throws without rebinding.
     */
    static void bindAdoptedOwner(
        ServerLevel level, Operation operation, NativeRampEntity owner
    ) {
        thread(level);
        if (!adoptionAllows(level, operation, owner)) {
            throw new IllegalStateException("Ramp adoption root authority changed");
        }
        rootIdentity(level, operation).require(owner);
        if (!sameChoices(operation.assembly.settings(), owner.settings())
            || !owner.getPersistentData().hasUUID(MARKER)
            || !owner.getPersistentData().getUUID(MARKER).equals(operation.id)
        ) throw new IllegalStateException("Ramp adoption choices/marker changed");
        operation.owner = new WeakReference<>(owner);
        operation.choices = owner.settings();
        operation.rootState = owner.getBlockState();
        operation.phase = Phase.APPLIED;
        operation.applied = true;
        operation.sourceVacated = true;
        if (!NativeRampAuthorization.adopt(owner, operation)) {
            throw new IllegalStateException("Ramp automation authority could not be adopted");
        }
        freezeHeld(level, operation);
    }

    /**
     * Returns the operation only when it is ACTIVE, adopted and APPLIED. Otherwise returns null.
     */
    static Operation supportedOperation(ServerLevel level, UUID id) {
        thread(level);
        State state = WORLDS.get(level);
        Operation operation = state == null ? null : state.operations.get(id);
        return operation != null && operation.activeReceiptDurable
            && operation.healthyAdopted && operation.phase == Phase.APPLIED
            ? operation : null;
    }
    /**
     * Returns null when the weak owner was cleared, moved, went inert, was removed or is no longer
     * the block entity at the root.
     */
    static NativeRampEntity activeOwner(ServerLevel level, Operation operation) {
        thread(level);
        NativeRampEntity owner = operation.owner.get();
        return owner == null || owner.getLevel() != level || owner.inert() || owner.isRemoved()
            || level.getBlockEntity(operation.root) != owner ? null : owner;
    }
    /**
     * True only when the operation holds its fence, the actor is in the level's holds, and the
     * actor is one of the operation's participants.
     */
    static boolean actorCommitHeld(ServerLevel level, UUID operation, UUID actor) {
        thread(level);
        State state = WORLDS.get(level);
        Operation owner = state == null ? null : state.operations.get(operation);
        return owner != null && owner.initialActorFence && owner.initialActors != null
            && state.actorHolds.contains(actor)
            && owner.initialActors.participants().stream()
                .anyMatch(participant -> participant.id().equals(actor));
    }

    /**
     * A player needs adoption at startup when the sources were vacated and the trip is not a
     * return. COMMITTED is excluded because its actor intent is still resolved by startup actor
     * recovery.
     */
    static boolean startupPlayerNeedsAdoption(Operation operation) {
        return !operation.returningActors && operation.sourceVacated
            && !operation.record.getString("Stage").equals("COMMITTED");
    }
    static boolean startupActiveReceipt(Operation operation) { return operation.activeReceiptDurable; }
    static Map<UUID, Optional<CompoundTag>> startupPlayerReceipts(Operation operation) {
        return NativeRampPlayerReceipts.read(operation.record, operation.initialActors);
    }

    /**
     * Reserves six times the record plus the retired keys. The file is expected at COMMITTED when
     * actors were committed, and at APPLIED otherwise.
     */
    private static void submitActiveReceipt(Operation operation) {
        if (operation.io != null) return;
        long bytes = 6L * ((long) operation.nbtBytes + operation.retiredActorPreimage.sizeInBytes());
        operation.io = submit(bytes, () -> {
            CompoundTag snapshot = operation.record.copy();
            CompoundTag retired = operation.retiredActorPreimage.copy();
            String expected = operation.initialActors == null ? "APPLIED" : "COMMITTED";
            Path file = operation.file;
            return () -> { write(file, snapshot, expected, false, true, retired); return null; };
        });
    }

    /**
     * Builds the first ACTIVE receipt from the prepared motion and belt. The timeline starts and
     * is observed at the motion's start with zero offsets, and the initial parts are recorded as
     * occupied.
     */
    private static NativeRampActiveState initialActiveReceipt(Operation operation) {
        if (operation.assembly == null || operation.initialMotion == null
            || operation.initialBelt == null
        ) throw new IllegalStateException("Ramp ACTIVE recipe is unavailable");
        NativeRampPartData.Motion motion = operation.initialMotion;
        RampLifecycle.Timeline timeline = new RampLifecycle.Timeline(
            motion.sequence(), motion.started(), motion.started(), 0, 0, 0, motion.duration(), false
        );
        return new NativeRampActiveState(
            operation.id, NativeRampActiveState.recipe(
                operation.record.getCompound("AssemblyRecipe")
            ), 0, timeline, operation.platform.parts, false, operation.initialBelt
        );
    }

    /**
     * Rebuilds the receipt the recipe implies and compares serialized forms. The duration comes
     * from footprint length, half settings and speed. The belt is NONE when escalator is 0, and
     * otherwise it is built from the settings. Only the stored start time is taken from the
     * receipt itself, so any other difference throws.
     */
    private static void validateActiveReceipt(Operation operation) {
        if (!operation.record.contains("ActiveReceipt", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Ramp ACTIVE receipt type");
        }
        NativeRampActiveState state = NativeRampActiveState.read(
            operation.record.getCompound("ActiveReceipt"), operation.root
        );
        RampLifecycle.Timeline timeline = state.timeline;
        NativeRampSettings settings = operation.assembly.settings();
        int duration = RampLifecycle.duration(
            operation.assembly.footprint().length(), settings.startHalf(),
            settings.endHalf(), settings.speed()
        );
        RampLifecycle.Timeline initialTimeline = new RampLifecycle.Timeline(
            0, timeline.started, timeline.started, 0, 0, 0, duration, false
        );
        NativeRampPartData.Belt initialBelt = settings.escalator() == 0
            ? NativeRampPartData.Belt.NONE
            : new NativeRampPartData.Belt(
                settings.escalator(), settings.speed(), 0, timeline.started, false, 0
            );
        NativeRampActiveState expected = new NativeRampActiveState(
            operation.id, NativeRampActiveState.recipe(
                operation.record.getCompound("AssemblyRecipe")
            ), 0, initialTimeline, operation.platform.parts, false, initialBelt
        );
        if (!state.write().equals(expected.write())) {
            throw new IllegalArgumentException(
                "Ramp ACTIVE receipt differs from its physical recipe/checkpoint"
            );
        }
    }

    /**
     * Can be called again safely. A durable receipt is revalidated and gives READY, and ACTIVATING
     * is polled. Otherwise the operation must be APPLIED and vacated with no job in flight. The
     * actor keys move into a retired preimage, the receipt and stage ACTIVE are added, the size
     * change is checked, and the write is queued.
     */
    static Status activate(ServerLevel level, Operation operation) {
        thread(level);
        if (!valid(WORLDS.get(level), operation) || operation.assembly == null
            || operation.phase == Phase.FAILED
        ) return Status.REFUSED;
        if (operation.activeReceiptDurable) {
            validateActiveReceipt(operation);
            return Status.READY;
        }
        if (operation.phase == Phase.ACTIVATING) return poll(level, operation);
        if (operation.phase != Phase.APPLIED
            || !operation.sourceVacated || operation.io != null
        ) return Status.PENDING;
        if (level.noSave) return Status.PENDING;
        CompoundTag next = operation.record.copy();
        CompoundTag retired = new CompoundTag();
        // The removed keys go to write, which checks they still match the file and lets the ACTIVE
        // record omit them.
        for (String key : List.of("InitialActors", "InitialPlayerRecords")) {
            if (next.contains(key)) {
                retired.put(key, next.get(key).copy());
                next.remove(key);
            }
        }
        next.put("ActiveReceipt", initialActiveReceipt(operation).write());
        next.putString("Stage", "ACTIVE");
        int size = next.sizeInBytes();
        long delta = (long) size - operation.nbtBytes;
        State state = WORLDS.get(level);
        if (size < 0 || size > NBT_BYTES || 6L * size > IO_BYTES
            || state.weight + delta > WORLD_BYTES || retained + delta > GLOBAL_BYTES
        ) throw new IllegalArgumentException("Ramp ACTIVE receipt memory limit");
        operation.record = next;
        operation.nbtBytes = size;
        operation.retiredActorPreimage = retired;
        // Growth is charged now; a shrink is only credited once the receipt is durable.
        operation.activationWeightDelta = delta;
        if (delta > 0) {
            operation.weight += delta;
            state.weight += delta;
            retained += delta;
            operation.activationWeightDelta = 0L;
        }
        operation.phase = Phase.ACTIVATING;
        submitActiveReceipt(operation);
        return Status.PENDING;
    }

    /**
     * Checks actor keys kept in an ACTIVE journal. The header must contain only known keys, and
     * each actor must be an item, pig or player without noPhysics. Its body must equal the
     * standard box at its start, or the 0.6 by 1.5 crouching box for a player. Its offset must
     * equal what target selection gives one resting candidate on the recipe's footprint.
     */
    private static void validateLegacyActiveActors(
        Operation operation, NativeRampActorIntent actors
    ) {
        if (!knownActorRecoveryHeader(operation)) {
            throw new IllegalArgumentException("Unknown legacy ACTIVE actor envelope retained");
        }
        for (NativeRampActorIntent.Participant actor : actors.participants()) {
            EntityType<?> type = switch (actor.type()) {
                case "minecraft:item" -> EntityType.ITEM;
                case "minecraft:pig" -> EntityType.PIG;
                case "minecraft:player" -> EntityType.PLAYER;
                default -> throw new IllegalArgumentException(
                    "Unknown legacy ACTIVE actor role retained"
                );
            };
            AABB result = type.getDimensions().makeBoundingBox(
                actor.from().x, actor.from().y, actor.from().z
            );
            boolean crouchTransfer = actor.type().equals("minecraft:player")
                && EntityDimensions.scalable(0.6F, 1.5F).makeBoundingBox(
                    actor.from().x, actor.from().y, actor.from().z
                ).equals(actor.body());
            if (actor.noPhysics() || (!result.equals(actor.body()) && !crouchTransfer)) {
                throw new IllegalArgumentException("Legacy ACTIVE actor body retained");
            }
            NativeRampRiderTargets.Candidate candidate =
                new NativeRampRiderTargets.Candidate(
                    0, actor.body(), actor.type().equals("minecraft:player"), true,
                    actor.velocity().y, true
                );
            Map<NativeRampRiderTargets.Candidate, Vec3> targets =
                NativeRampRiderTargets.select(
                    operation.assembly.footprint(),
                    operation.assembly.original().getBlock() instanceof StairBlock,
                    0.0, 0.0, true, false, List.of(candidate)
                );
            if (targets == null
                || !Objects.equals(targets.get(candidate), actor.to().subtract(actor.from()))
            ) throw new IllegalArgumentException(
                "Legacy ACTIVE actor transfer differs from authored initial recipe"
            );
        }
    }

    /**
     * Removes actor keys kept from an ACTIVE load. The first call writes the record without them,
     * using the ACTIVE rule for retired keys. A later call, once the job is done, drops them from
     * memory and credits the smaller size. A failed write throws, since no rollback exists at this
     * stage.
     */
    static Status retireObsoleteActors(ServerLevel level, Operation operation) {
        thread(level);
        if (operation.initialActors != null || !operation.record.contains("InitialActors")) {
            return Status.READY;
        }
        if (!NativeRampRecoveryAdmission.active(level) || !operation.activeReceiptDurable
            || !operation.record.getString("Stage").equals("ACTIVE")
        ) throw new IllegalStateException("Initial actor retirement outside ACTIVE admission");
        if (operation.io == null) {
            CompoundTag retired = new CompoundTag();
            for (String key : List.of("InitialActors", "InitialPlayerRecords")) {
                if (operation.record.contains(key)) retired.put(key, operation.record.get(key).copy());
            }
            CompoundTag record = operation.record.copy();
            for (String key : retired.getAllKeys()) record.remove(key);
            Path file = operation.file;
            operation.io = submit(6L * (record.sizeInBytes() + retired.sizeInBytes()), () -> () -> {
                write(file, record, "ACTIVE", false, true, retired);
                return null;
            });
            // The preimage is kept only when the job was accepted. A null job leaves io null, so
            // the next call rebuilds and resubmits it.
            if (operation.io != null) operation.retiredActorPreimage = retired;
            return Status.PENDING;
        }
        if (!operation.io.isDone()) return Status.PENDING;
        try {
            operation.io.consume();
            operation.io = null;
            for (String key : operation.retiredActorPreimage.getAllKeys()) {
                operation.record.remove(key);
            }
            operation.retiredActorPreimage = new CompoundTag();
            int size = operation.record.sizeInBytes();
            long delta = (long) size - operation.nbtBytes;
            operation.nbtBytes = size;
            operation.weight += delta;
            WORLDS.get(level).weight += delta;
            retained += delta;
            return Status.READY;
        } catch (Exception failure) {
            throw new IllegalStateException("Legacy ACTIVE actor retirement failed", failure);
        }
    }

    /**
     * Limits a transfer to 8 players and 128 actors. Every non-player actor must start and end in
     * one chunk, and all of them must share that chunk. An actor moving from x = 15.9 (chunk 0) to
     * x = 16.1 (chunk 1) is refused.
     */
    static void requireActorScope(NativeRampActorIntent actors) {
        if (actors.participants().stream()
            .filter(actor -> actor.type().equals("minecraft:player")).count() > 8
        ) {
            throw new IllegalArgumentException(
                "Move excess players off the platform; durable transfer supports at most eight players"
            );
        }
        if (actors.participants().size() > 128) {
            throw new IllegalArgumentException(
                "Move excess actors off the platform; durable transfer supports at most 128 actors"
            );
        }
        ChunkPos selected = null;
        for (NativeRampActorIntent.Participant actor : actors.participants()) {
            if (actor.type().equals("minecraft:player")) continue;
            ChunkPos source = new ChunkPos(
                Mth.floor(actor.from().x) >> 4, Mth.floor(actor.from().z) >> 4
            );
            ChunkPos target = new ChunkPos(
                Mth.floor(actor.to().x) >> 4, Mth.floor(actor.to().z) >> 4
            );
            if (!source.equals(target) || selected != null && !selected.equals(source)) {
                throw new IllegalArgumentException(
                    "Move actors off the platform; native actor transfer requires one entity chunk"
                );
            }
            selected = source;
        }
    }

    /**
     * Swaps each participant's from and to and shifts its body by the same offset, so the body
     * sits at the new start. Velocity, fall and ground carry over, and the last three flags are
     * cleared.
     */
    static NativeRampActorIntent reverseActors(NativeRampActorIntent actors) {
        ArrayList<NativeRampActorIntent.Participant> reversed = new ArrayList<>();
        for (NativeRampActorIntent.Participant actor : actors.participants()) {
            reversed.add(new NativeRampActorIntent.Participant(
                actor.id(), actor.type(), actor.to(), actor.from(),
                actor.body().move(actor.to().subtract(actor.from())), actor.velocity(),
                actor.fall(), actor.ground(), false, false, false
            ));
        }
        return new NativeRampActorIntent(
            actors.operation(), actors.dimension(), actors.root(), reversed
        );
    }

    /**
     * Builds and records the return trip. With no intent it gives READY, or REFUSED if a return
     * was already recorded. An existing return waits until durable, must still match the reversed
     * roster, and gets its fence back. A new return needs an APPLIED, vacated operation without an
     * intent. It records the reversed intent with ReturningActors, fences the players and starts
     * the return checkpoint.
     */
    static Status prepareOriginalActors(
        ServerLevel level, Operation operation, NativeRampActorIntent intent,
        List<ServerPlayer> selectedPlayers
    ) {
        thread(level);
        if (intent == null) return operation.returningActors ? Status.REFUSED : Status.READY;
        NativeRampActorIntent planned = reverseActors(intent);
        requireActorScope(planned);
        if (operation.returningActors) {
            if (!operation.actorIntentDurable) return poll(level, operation);
            if (!operation.initialActors.equals(planned)) {
                operation.error = "Return participant roster changed after durable intent";
                return Status.REFUSED;
            }
            if (!operation.initialActorFence) {
                NativeRampPlayerHold.acquire(operation.id, selectedPlayers);
                operation.initialActorFence = true;
                for (NativeRampActorIntent.Participant actor
                    : operation.initialActors.participants()) {
                    WORLDS.get(level).actorHolds.add(actor.id());
                }
                actorHoldsPresent = true;
            }
            fault("before-original-alignment");
            return Status.READY;
        }
        if (!operation.sourceVacated || operation.initialActors != null
            || operation.phase != Phase.APPLIED
            || planned.participants().size() > 128
        ) return Status.REFUSED;
        // Each selected player is passed to the player list's save hook before the record and
        // player captures that follow.
        for (ServerPlayer player : selectedPlayers) {
            ((NativeRampPlayerSaveAccess) level.getServer().getPlayerList())
                .evmevel$rampSaveParticipant(player);
        }
        CompoundTag next = operation.record.copy();
        next.put("InitialActors", planned.write());
        next.putBoolean("ReturningActors", true);
        long delta = (long) next.sizeInBytes() - operation.nbtBytes
            + planned.retainedBytes() + 64L * planned.participants().size();
        State state = WORLDS.get(level);
        if (next.sizeInBytes() > NBT_BYTES || 6L * next.sizeInBytes() > IO_BYTES
            || state.weight + delta > WORLD_BYTES || retained + delta > GLOBAL_BYTES
        ) return Status.REFUSED;
        operation.record = next;
        operation.nbtBytes = next.sizeInBytes();
        operation.weight += delta;
        state.weight += delta;
        retained += delta;
        operation.initialActors = planned;
        operation.returningActors = true;
        operation.actorIntentDurable = false;
        operation.requiresActorAlignment = true;
        holdInitialActorFence(level, operation, selectedPlayers);
        // A checkpoint intent that keeps each actor at its current start, with from and to equal,
        // for NativeRampActorCheckpoint.
        ArrayList<NativeRampActorIntent.Participant> check = new ArrayList<>();
        for (NativeRampActorIntent.Participant actor : intent.participants()) {
            check.add(new NativeRampActorIntent.Participant(
                actor.id(), actor.type(), actor.from(), actor.from(), actor.body(),
                actor.velocity(), actor.fall(), actor.ground(), actor.noPhysics(),
                actor.impulse(), actor.hurtMarked()
            ));
        }
        operation.actorCheckpoint = new NativeRampActorCheckpoint(
            operation.id, new NativeRampActorIntent(
                intent.operation(), intent.dimension(), intent.root(), check
            )
        );
        operation.returnCheckpointDone = false;
        operation.phase = Phase.RETURN_PREPARING;
        return poll(level, operation);
    }

    /**
     * Runs the generated actor checkpoint first. Without players it goes straight to
     * RETURN_INTENT. With players it captures their data files on the worker, reserving 3 MiB
     * each, and rewrites each present saved position to the participant's from coordinates. Then
     * the records are stored, the budget checked, the receipts parsed against the intent, and
     * RETURN_INTENT starts.
     */
    private static Status prepareReturnPlayerRecords(ServerLevel level, Operation operation) {
        if (!operation.returnCheckpointDone) {
            try {
                if (operation.actorCheckpoint == null) {
                    throw new IllegalStateException("Missing generated actor checkpoint");
                }
                if (operation.actorCheckpoint.poll(level) != Status.READY) return Status.PENDING;
                operation.returnCheckpointDone = true;
                operation.actorCheckpoint = null;
                if (operation.initialActors.participants().stream().noneMatch(actor ->
                    actor.type().equals("minecraft:player"))
                ) {
                    operation.phase = Phase.RETURN_INTENT;
                    return poll(level, operation);
                }
            } catch (RuntimeException failure) {
                fail(operation, message(failure));
                return Status.REFUSED;
            }
        }
        if (operation.playerRead == null) {
            NativeRampActorIntent actors = operation.initialActors;
            Path players = level.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR);
            long playerCount = actors.participants().stream()
                .filter(actor -> actor.type().equals("minecraft:player")).count();
            operation.playerRead = submit(
                3145728L * playerCount,
                () -> () -> {
                    ListTag records = NativeRampPlayerReceipts.capture(players, actors);
                    // Saved player positions are rewritten to where each player returns to.
                    for (Tag raw : records) {
                        CompoundTag receipt = (CompoundTag) raw;
                        if (!receipt.getBoolean("Present")) continue;
                        // Each present receipt must name a participant of the intent. Otherwise
                        // orElseThrow fails the capture job.
                        NativeRampActorIntent.Participant actor = actors.participants().stream()
                            .filter(candidate -> candidate.id().equals(receipt.getUUID("Id")))
                            .findFirst().orElseThrow();
                        ListTag position = new ListTag();
                        position.add(DoubleTag.valueOf(actor.from().x));
                        position.add(DoubleTag.valueOf(actor.from().y));
                        position.add(DoubleTag.valueOf(actor.from().z));
                        receipt.getCompound("Before").put("Pos", position);
                    }
                    return records;
                }
            );
            return Status.PENDING;
        }
        if (!operation.playerRead.isDone()) return Status.PENDING;
        try {
            ListTag records = operation.playerRead.consume();
            operation.playerRead = null;
            operation.record.put("InitialPlayerRecords", records);
            int size = operation.record.sizeInBytes();
            long delta = (long) size - operation.nbtBytes;
            State state = WORLDS.get(level);
            if (size > NBT_BYTES || 6L * size > IO_BYTES
                || state.weight + delta > WORLD_BYTES || retained + delta > GLOBAL_BYTES
            ) throw new IllegalStateException("Return player record budget");
            NativeRampPlayerReceipts.read(operation.record, operation.initialActors);
            operation.nbtBytes = size;
            operation.weight += delta;
            state.weight += delta;
            retained += delta;
            operation.phase = Phase.RETURN_INTENT;
            return poll(level, operation);
        } catch (Exception failure) {
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    /**
     * The file is expected at the record's own current stage. The actor flag lets write accept the
     * new actor keys and the ReturningActors byte only under its return rule.
     */
    private static void submitReturnIntent(Operation operation) {
        if (operation.io != null) return;
        CompoundTag next = operation.record.copy();
        Path file = operation.file;
        String stage = next.getString("Stage");
        operation.io = submit(6L * operation.nbtBytes, () -> () -> {
            write(file, next, stage, true); return null;
        });
    }

    /**
     * No riders is READY only when no intent was recorded. A durable intent must still equal the
     * riders' intent. Otherwise a new intent is checked for scope and for actors held by other
     * operations, charged to the budget and stored. Then either player records are captured first
     * or the intent write is queued.
     */
    private static Status admitInitialActors(
        ServerLevel level, Operation operation, NativeRampRiderPlan riders
    ) {
        if (riders.size() == 0) {
            if (operation.initialActors == null) return Status.READY;
            operation.error = "Ramp actor roster changed while transfer intent was pending";
            return Status.REFUSED;
        }
        if (operation.actorIntentDurable) {
            if (operation.initialActors.equals(riders.actorIntent(operation.id))) return Status.READY;
            operation.error = "Ramp actors changed while transfer intent was pending";
            return Status.REFUSED;
        }
        if (operation.initialActors == null) {
            NativeRampActorIntent actors = riders.actorIntent(operation.id);
            requireActorScope(actors);
            if (actors.participants().stream().filter(actor ->
                actor.type().equals("minecraft:player")).count() > 8
            ) throw new IllegalArgumentException("Ramp player handoff count limit");
            HashSet<UUID> occupied = new HashSet<>();
            State state = WORLDS.get(level);
            for (Operation other : state.operations.values()) {
                if (other != operation && other.initialActors != null) {
                    for (NativeRampActorIntent.Participant actor
                        : other.initialActors.participants()) occupied.add(actor.id());
                }
            }
            for (NativeRampActorIntent.Participant actor : actors.participants()) {
                if (occupied.contains(actor.id())) {
                    throw new IllegalArgumentException("Actor belongs to another Ramp transfer");
                }
            }
            CompoundTag receipt = actors.write();
            CompoundTag nextRecord = operation.record.copy();
            nextRecord.put("InitialActors", receipt);
            int size = nextRecord.sizeInBytes();
            long delta = (long) size - operation.nbtBytes + actors.retainedBytes()
                + 64L * actors.participants().size();
            if (size < 0 || size > IO_BYTES / 6
                || size > NBT_BYTES
                || state.weight + delta > WORLD_BYTES
                || retained + delta > GLOBAL_BYTES
            ) throw new IllegalArgumentException("Ramp actor journal budget");
            operation.record = nextRecord;
            operation.initialActors = actors;
            operation.nbtBytes = size;
            operation.weight += delta;
            state.weight += delta;
            retained += delta;
        }
        if (operation.initialActors.participants().stream().anyMatch(actor ->
            actor.type().equals("minecraft:player"))
            && !operation.record.contains("InitialPlayerRecords")
        ) {
            operation.phase = Phase.ACTOR_PREPARING;
            return prepareInitialPlayerRecords(level, operation);
        }
        operation.phase = Phase.ACTOR_INTENT;
        submitActorIntent(operation);
        return Status.PENDING;
    }

    /**
     * Unwraps executor and completion wrappers to the real cause. The message is the simple class
     * name and text, cut to 256 characters.
     */
    private static String message(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof ExecutionException || cause instanceof CompletionException)
            && cause.getCause() != null
        ) cause = cause.getCause();
        String text = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        return text.length() > 256 ? text.substring(0, 256) : text;
    }

    /**
     * Failing during a stage write marks the durable stage as uncertain, because the file may or
     * may not hold the new stage. The job is abandoned so its budget returns when it finishes.
     */
    private static void fail(Operation operation, String error) {
        if (operation.phase == Phase.COMMIT_PUBLICATION
            || operation.phase == Phase.ACTIVATING
            || operation.phase == Phase.BEGIN_RESTORE) {
            operation.uncertainStage = true;
        }
        operation.error = error;
        operation.phase = Phase.FAILED;
        if (operation.io != null) operation.io.abandon();
        operation.io = null;
    }

    private static Status status(Operation operation) {
        return switch (operation.phase) {
            case PREPARED, ARMED, APPLIED -> Status.READY;
            case DONE -> Status.DONE;
            case FAILED -> Status.REFUSED;
            default -> Status.PENDING;
        };
    }

    /**
     * Drives background work. It routes the preparing phases to their own handlers, resubmits any
     * write a phase is missing, and when the job is done, consumes it and advances the phase. Any
     * job failure fails the operation. A stale operation reports DONE if it was released and
     * REFUSED otherwise.
     */
    public static Status poll(ServerLevel level, Operation operation) {
        thread(level);
        if (!valid(WORLDS.get(level), operation)) {
            return operation.phase == Phase.DONE ? Status.DONE : Status.REFUSED;
        }
        if (operation.phase == Phase.RETURN_PREPARING) {
            return prepareReturnPlayerRecords(level, operation);
        }
        if (operation.phase == Phase.ACTOR_PREPARING) {
            return prepareInitialPlayerRecords(level, operation);
        }
        if (operation.phase == Phase.PUBLISH_CHECKPOINT) {
            return publicationCheckpoint(level, operation);
        }
        if (operation.phase == Phase.RETURN_INTENT && operation.io == null) {
            submitReturnIntent(operation);
        }
        if (operation.phase == Phase.ACTOR_INTENT && operation.io == null) {
            submitActorIntent(operation);
        }
        if (operation.phase == Phase.COMMIT_PUBLICATION && operation.io == null) {
            submitWrite(operation, "ARMED");
        }
        if (operation.phase == Phase.ACTIVATING && operation.io == null) {
            submitActiveReceipt(operation);
        }
        if (operation.phase == Phase.BEGIN_RESTORE && operation.io == null) {
            submitWrite(operation, operation.restoreFrom);
        }
        if (operation.phase == Phase.PREPARING && operation.io == null) submitWrite(operation, null);
        if (operation.phase == Phase.ARMING && operation.io == null) submitWrite(operation, "PREPARED");
        if (operation.io != null && operation.io.isDone()) {
            try {
                operation.io.consume();
                operation.io = null;
                if (operation.phase == Phase.PREPARING) operation.phase = Phase.PREPARED;
                else if (operation.phase == Phase.ARMING) operation.phase = Phase.ARMED;
                else if (operation.phase == Phase.RETURN_INTENT) {
                    operation.actorIntentDurable = true;
                    operation.phase = Phase.APPLIED;
                } else if (operation.phase == Phase.ACTOR_INTENT) {
                    operation.actorIntentDurable = true;
                    operation.phase = Phase.ARMED;
                } else if (operation.phase == Phase.COMMIT_PUBLICATION) {
                    // The vacated stage is durable, so the source locks are dropped or kept by
                    // exclusivePositions and the held set is recomputed.
                    operation.sourceVacated = true;
                    operation.phase = Phase.APPLIED;
                    updateLocks(level, operation);
                    fault("after-vacated-receipt");
                    freezeHeld(level, operation);
                } else if (operation.phase == Phase.ACTIVATING) {
                    // The ACTIVE receipt is durable. The fence is released, any held-back shrink
                    // is credited, and the intent is dropped when the record no longer carries it.
                    operation.activeReceiptDurable = true;
                    operation.healthyAdopted = true;
                    operation.phase = Phase.APPLIED;
                    releaseInitialActorFence(level, operation);
                    if (operation.activationWeightDelta != 0L) {
                        operation.weight += operation.activationWeightDelta;
                        WORLDS.get(level).weight += operation.activationWeightDelta;
                        retained += operation.activationWeightDelta;
                        operation.activationWeightDelta = 0L;
                    }
                    if (!operation.record.contains("InitialActors")) {
                        operation.initialActors = null;
                        operation.actorIntentDurable = false;
                    }
                    operation.actorCheckpoint = null;
                    operation.retiredActorPreimage = new CompoundTag();
                } else if (operation.phase == Phase.BEGIN_RESTORE) {
                    // RESTORING is durable, so sources are locked again and recovery continues
                    // from RECOVERING.
                    operation.restoring = true;
                    operation.phase = Phase.RECOVERING;
                    updateLocks(level, operation);
                    fault("after-restoring-receipt");
                } else if (operation.phase == Phase.RETIRING) {
                    release(level, operation);
                    return Status.DONE;
                }
            } catch (Exception failure) {
                fail(operation, message(failure));
            }
        }
        return status(operation);
    }

    /**
     * True only when the chunk is loaded, the block state is the same instance as the
     * before-image, and the tile snapshot matches after normalization.
     */
    private static boolean before(ServerLevel level, Cell cell) {
        if (!loaded(level, cell.pos) || level.getBlockState(cell.pos) != cell.state) return false;
        BlockEntity tile = level.getBlockEntity(cell.pos);
        CompoundTag current = tile == null ? null : tile.saveWithFullMetadata(level.registryAccess());
        return sameSnapshot(cell.tile, current);
    }

    /**
     * Equal tags match at once, and null matches only null. Otherwise both copies drop legacy
     * texture join forms, a keepPacked byte of 0 and an empty NeoForgeData before comparing.
     */
    static boolean sameSnapshot(CompoundTag expected, CompoundTag actual) {
        if (Objects.equals(expected, actual)) return true;
        if (expected == null || actual == null) return false;
        CompoundTag normalizedExpected = expected.copy();
        CompoundTag normalizedActual = actual.copy();
        for (CompoundTag snapshot : List.of(normalizedExpected, normalizedActual)) {
            TextureJoinSettings.normalizeLegacy(new ModernHousingTags(snapshot));
            if (snapshot.contains("keepPacked", Tag.TAG_BYTE)
                && snapshot.getByte("keepPacked") == 0
            ) snapshot.remove("keepPacked");
            if (snapshot.contains("NeoForgeData", Tag.TAG_COMPOUND)
                && snapshot.getCompound("NeoForgeData").isEmpty()
            ) snapshot.remove("NeoForgeData");
        }
        return normalizedExpected.equals(normalizedActual);
    }

    private static boolean allBefore(ServerLevel level, Operation operation) {
        for (Cell cell : operation.cells) if (!before(level, cell)) return false;
        return true;
    }

    /**
     * A cell belongs to this operation when it holds the proxy, matched by exact state in schema 1
     * or by block in platforms, with a part bound to this id and root. It also belongs when it
     * still holds the original state with a block entity whose NeoForgeData carries this id under
     * MARKER.
     */
    private static boolean owns(ServerLevel level, Operation operation, Cell cell) {
        if (!loaded(level, cell.pos)) return false;
        BlockEntity tile = level.getBlockEntity(cell.pos);
        if ((operation.platform == null ? level.getBlockState(cell.pos) == operation.proxy
            : level.getBlockState(cell.pos).is(operation.proxy.getBlock()))
            && tile instanceof NativeRampJournalPart part && part.belongs(operation.id, operation.root)
        ) return true;
        return level.getBlockState(cell.pos) == cell.state && tile != null &&
            tile.saveWithoutMetadata(level.registryAccess()).getCompound("NeoForgeData").hasUUID(MARKER) &&
            tile.saveWithoutMetadata(level.registryAccess()).getCompound("NeoForgeData").getUUID(MARKER).equals(operation.id);
    }

    /**
     * Return phases are polled first, so a frame can see their progress. READY requires an
     * APPLIED, vacated operation with an assembly.
     */
    static Status frameReadiness(ServerLevel level, Operation operation) {
        thread(level);
        if (operation != null && (operation.phase == Phase.RETURN_PREPARING
            || operation.phase == Phase.RETURN_INTENT)
        ) poll(level, operation);
        if (operation == null || !valid(WORLDS.get(level), operation)
            || operation.assembly == null || operation.phase == Phase.FAILED
            || operation.phase == Phase.DONE
        ) return Status.REFUSED;
        return operation.phase == Phase.APPLIED && operation.sourceVacated
            ? Status.READY : Status.PENDING;
    }

    /**
     * A frame may act only on an APPLIED, vacated, non-restoring assembly, within the journal's
     * cells. The player must be the recorded actor and still the owner's authorized actor, with
     * unchanged choices and orientation, and normal authority over those coordinates.
     */
    static boolean frameAuthority(
        ServerLevel level, Operation operation, ServerPlayer player, Set<BlockPos> coordinates
    ) {
        thread(level);
        if (operation == null || !valid(WORLDS.get(level), operation)
            || operation.phase != Phase.APPLIED || !operation.sourceVacated
            || operation.restoring || operation.assembly == null
            || !(operation.proxy.getBlock() instanceof NativeRampPartBlock) || player == null
        ) return false;
        for (BlockPos position : coordinates) {
            if (!operation.containsPotential(position)) return false;
        }
        NativeRampEntity owner = operation.owner.get();
        return owner != null && operation.actor.equals(player.getUUID())
            && Objects.equals(NativeRampAuthorization.actorId(owner), operation.actor)
            && sameChoices(operation.choices, owner.settings())
            && sameOrientation(operation.rootState, owner.getBlockState())
            && authority(level, owner, player, coordinates, false, false);
    }

    static boolean frameCoordinate(Operation operation, BlockPos coordinate) {
        return operation != null && (operation.root.equals(coordinate)
            || operation.containsPotential(coordinate));
    }

    static BlockState frameProxy(Operation operation) { return operation.proxy; }

    /**
     * Checks the chunk's own block entity map, so the owner counts as installed only when the
     * loaded chunk holds it at the root.
     */
    static boolean frameInstalled(ServerLevel level, Operation operation) {
        thread(level);
        if (operation == null || !valid(WORLDS.get(level), operation)
            || operation.phase != Phase.APPLIED
        ) return false;
        NativeRampEntity owner = operation.owner.get();
        return owner != null && !owner.isRemoved() && loaded(level, operation.root)
            && level.getChunkSource().getChunkNow(
                operation.root.getX() >> 4, operation.root.getZ() >> 4
            ).getBlockEntities().get(operation.root) == owner;
    }

    /**
     * Every listed setting must match. direction is compared only when the first settings have
     * one, and either side being null fails.
     */
    private static boolean sameChoices(NativeRampSettings first, NativeRampSettings second) {
        return first != null && second != null && first.startHalf() == second.startHalf()
            && first.endHalf() == second.endHalf() && first.treadPixels() == second.treadPixels()
            && first.powerOn() == second.powerOn() && first.elevator() == second.elevator()
            && first.extend() == second.extend() && first.speed() == second.speed()
            && first.matchTextures() == second.matchTextures() && first.interpolation() == second.interpolation()
            && first.escalator() == second.escalator() && first.moat() == second.moat()
            && first.verticalLayout() == second.verticalLayout()
            && first.travelAxis() == second.travelAxis()
            && first.analogDeployment() == second.analogDeployment()
            && first.hasDirection() == second.hasDirection()
            && (!first.hasDirection() || first.direction() == second.direction());
    }

    private static <T extends Comparable<T>> boolean sameProperty(
        BlockState first, BlockState second, Property<T> property
    ) {
        // The second state must have the property with an equal value. The first is assumed to
        // have it because callers take the property from it.
        return second.hasProperty(property)
            && first.getValue(property).equals(second.getValue(property));
    }

    /**
     * Same block, and equal facing, active_face and half values wherever the first state has those
     * properties.
     */
    private static boolean sameOrientation(BlockState first, BlockState second) {
        if (first == null || second == null || first.getBlock() != second.getBlock()) return false;
        for (Property<?> property : first.getProperties()) {
            if (Set.of("facing", "active_face", "half").contains(property.getName())
                && !sameProperty(first, second, property)
            ) return false;
        }
        return true;
    }

    /**
     * Moves PREPARED to ARMED. It rechecks actor, authority, owner, choices, orientation and every
     * before-image, then freezes the sources and closes the player's menu. After a second
     * before-image check it writes stage ARMED over the PREPARED file. ARMED gives READY again,
     * and any other phase past PREPARED, such as APPLIED, gives REFUSED.
     */
    public static Status arm(ServerLevel level, Operation operation, ServerPlayer player) {
        thread(level);
        Status loaded = poll(level, operation);
        if (loaded != Status.READY) return status(operation);
        if (operation.phase != Phase.PREPARED) {
            return operation.phase == Phase.ARMED ? Status.READY : Status.REFUSED;
        }
        if (level.noSave) return Status.PENDING;
        if (!operation.actor.equals(player.getUUID()) ||
            !authority(level, operation.owner.get(), player,
                operation.cells.stream().map(Cell::pos).toList(), operation.connected, false) ||
            operation.owner.get() == null ||
            !sameChoices(operation.choices, operation.owner.get().settings()) ||
            !sameOrientation(operation.rootState, operation.owner.get().getBlockState()) ||
            !allBefore(level, operation)
        ) { fail(operation, "Ramp authority or source changed before arm"); return Status.REFUSED; }
        NativeRampHeldOwners.freeze(level, operation,
            operation.platform == null ? operation.cells.stream().map(Cell::pos).toList()
                : operation.platform.sources);
        NativeRampHeldOwners.closeMenu(player);
        // Closing the menu can change the block entity, so the snapshots are compared again before
        // the stage changes.
        if (!allBefore(level, operation)) {
            fail(operation, "Ramp source changed while closing menus");
            return Status.REFUSED;
        }
        operation.record.putString("Stage", "ARMED");
        operation.phase = Phase.ARMING;
        submitWrite(operation, "PREPARED");
        return Status.PENDING;
    }

    /**
     * True when every part cell is owned by this operation and every other source is loaded air
     * with no block entity.
     */
    private static boolean publicationMatches(ServerLevel level, Operation operation) {
        for (Cell cell : operation.cells) {
            if (operation.platform.parts.contains(cell.pos)) {
                if (!owns(level, operation, cell)) return false;
            } else if (operation.platform.sources.contains(cell.pos) && (
                !loaded(level, cell.pos) || !level.getBlockState(cell.pos).isAir()
                    || level.getBlockEntity(cell.pos) != null
            )) return false;
        }
        return true;
    }

    /**
     * Lists the chunks to save: the root's chunk first, then those of the changed positions,
     * without repeats and in order. It also resets the write, flush and error state for a fresh
     * checkpoint.
     */
    private static void beginCheckpoint(
        Operation operation, Collection<BlockPos> changed, Phase phase
    ) {
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        chunks.add(new ChunkPos(operation.root));
        for (BlockPos position : changed) chunks.add(new ChunkPos(position));
        operation.chunks = List.copyOf(chunks);
        operation.chunk = 0;
        operation.writes.clear();
        operation.flush = null;
        operation.error = "";
        operation.phase = phase;
    }

    private static Status publishPlatform(
        ServerLevel level, Operation operation, ServerPlayer player
    ) { return publishPlatform(level, operation, player, null, null); }

    /**
     * The riders must match the initial footprint at offset 0 and the observed position before the
     * platform is published.
     */
    public static Status applyAssembly(
        ServerLevel level, Operation operation, ServerPlayer player,
        NativeRampRiderPlan riders, NativeRampRiders.Sync initialCandidate
    ) {
        thread(level);
        if (operation.assembly == null || riders == null || initialCandidate == null
            || operation.initialMotion == null
            || !riders.matches(
                level, operation.assembly.footprint(),
                operation.assembly.original().getBlock() instanceof StairBlock,
                0, operation.initialMotion.observed(), true, false
            )
        ) return Status.REFUSED;
        return publishPlatform(level, operation, player, riders, initialCandidate);
    }

    /**
     * Retries the deferred frame notices. Once the frame is installed it also makes the owed
     * reservation notice, putting the root back into the pending set with the error if that call
     * throws.
     */
    static NativeRampFrameCommand.Notices retryInitialNotices(
        ServerLevel level, Operation operation
    ) {
        thread(level);
        if (operation == null || operation.assembly == null) {
            throw new IllegalArgumentException("Missing initial publication");
        }
        operation.initialNotices = NativeRampFrameCommand.retry(
            level, operation, operation.initialNotices, operation.platform.parts
        );
        if (operation.initialReservationNotice && frameInstalled(level, operation)) {
            try {
                NativeRampReservations.changed(level, operation.root);
                operation.initialReservationNotice = false;
            } catch (RuntimeException failure) {
                LinkedHashSet<BlockPos> pending =
                    new LinkedHashSet<>(operation.initialNotices.pending());
                pending.add(operation.root);
                operation.initialNotices = new NativeRampFrameCommand.Notices(
                    pending, message(failure)
                );
            }
        }
        return operation.initialNotices;
    }

    /**
     * Alignment succeeds only when held owners allow mutation at the root and at one source. It
     * then clears the alignment flag.
     */
    static boolean alignedActors(ServerLevel level, Operation operation) {
        thread(level);
        if (operation == null || operation.assembly == null
            || !NativeRampHeldOwners.mutationAllows(
                level, operation.id, operation.root,
                operation.platform.sources.iterator().next()
            )
        ) return false;
        operation.requiresActorAlignment = false;
        return true;
    }

    /**
     * Publishes a platform from ARMED. It rechecks authority, admits and writes the actor intent,
     * and prepares the parts. It then freezes sources and parts and checks again. Inside one
     * mutation scope it removes sources and installs parts or proxies. Finally it checks the
     * published world and starts a chunk checkpoint. PREPARED gives PENDING and APPLIED gives
     * READY.
     */
    private static Status publishPlatform(
        ServerLevel level, Operation operation, ServerPlayer player,
        NativeRampRiderPlan initialRiders, NativeRampRiders.Sync initialCandidate
    ) {
        Status loaded = poll(level, operation);
        if (loaded != Status.READY) return status(operation);
        if (operation.phase != Phase.ARMED) {
            return operation.phase == Phase.APPLIED ? Status.READY : Status.PENDING;
        }
        if (level.noSave) return Status.PENDING;
        if (!operation.actor.equals(player.getUUID())
            || !Objects.equals(
                NativeRampAuthorization.actorId(operation.owner.get()), operation.actor
            )
            || !authority(level, operation.owner.get(), player,
                operation.cells.stream().map(Cell::pos).toList(), false, false)
            || !sameChoices(operation.choices, operation.owner.get().settings())
            || !sameOrientation(operation.rootState, operation.owner.get().getBlockState())
            || !allBefore(level, operation)
        ) {
            fail(operation, "Ramp authority or source changed before publication");
            return Status.REFUSED;
        }
        NativeRampPartPublisher.Prepared initialPrepared = null;
        if (operation.assembly != null) {
            try {
                // Admission may return PENDING while the actor intent or player records are being
                // written. A later call resumes here after poll has moved the phase back to ARMED.
                Status admission = admitInitialActors(level, operation, initialRiders);
                if (admission != Status.READY) return admission;
            } catch (RuntimeException failure) {
                operation.error = message(failure);
                return Status.REFUSED;
            }
        }
        if (operation.assembly != null) {
            if (initialRiders == null || initialCandidate == null) {
                fail(operation, "Prepared Ramp publication requires rider admission");
                return Status.REFUSED;
            }
            if (!initialRiders.ready()) return Status.PENDING;
            try {
                initialPrepared = NativeRampPartPublisher.prepare(
                    level, operation.proxy, operation.id, operation.root,
                    operation.assembly, operation.platform.parts,
                    operation.initialMotion, operation.initialBelt, 0
                );
            } catch (RuntimeException failure) {
                String error = message(failure);
                fail(operation, error);
                if (operation.assembly != null && operation.applied && !operation.sourceVacated) {
                    try { recoverPlatform(level, operation); } catch (RuntimeException rollbackFailure) {
                        error += "; recovery: " + message(rollbackFailure);
                    }
                    if (operation.error.isEmpty()) operation.error = error;
                }
                return Status.REFUSED;
            }
        }
        // Sources and parts are frozen before the final checks, so nothing else can change them
        // between those checks and the mutation.
        HashSet<BlockPos> held = new HashSet<>(operation.platform.sources);
        held.addAll(operation.platform.parts);
        NativeRampHeldOwners.freeze(level, operation, held);
        if (!Objects.equals(
                NativeRampAuthorization.actorId(operation.owner.get()), operation.actor
            ) || !authority(level, operation.owner.get(), player,
                operation.cells.stream().map(Cell::pos).toList(), false, false)
            || !sameChoices(operation.choices, operation.owner.get().settings())
            || !sameOrientation(operation.rootState, operation.owner.get().getBlockState())
            || initialRiders != null && !initialRiders.ready()
            || !allBefore(level, operation)
        ) {
            fail(operation, "Ramp authority, choices, actor or source changed during publication preparation");
            return Status.REFUSED;
        }
        if (level.noSave) return Status.PENDING;
        if (initialRiders != null
            && (!initialRiders.ready()
                || operation.initialActors != null
                    && !operation.initialActors.equals(initialRiders.actorIntent(operation.id)))
        ) {
            operation.error = "Ramp actors changed after publication preparation";
            return Status.REFUSED;
        }
        boolean hasInitialRiders = false;
        // applied is set before the first block changes, so a failure from here on is treated as a
        // possibly changed world.
        operation.applied = true;
        try {
            try (NativeRampHeldOwners.Scope ignored = NativeRampHeldOwners.mutate(operation)) {
                if (initialRiders != null) {
                    holdInitialActorFence(level, operation, initialRiders);
                }
                NativeRampEntity owner = operation.owner.get();
                owner.getPersistentData().putUUID(MARKER, operation.id);
                for (Cell cell : operation.cells) {
                    // Every source is removed for an assembly. For a stationary platform, a source
                    // that is also a part is left for the proxy loop to replace.
                    if (operation.platform.sources.contains(cell.pos)
                        && (operation.assembly != null || !operation.platform.parts.contains(cell.pos))
                    ) {
                        BlockEntity old = level.getBlockEntity(cell.pos);
                        // The container is emptied first so removing the block does not release
                        // items its before-image already records.
                        if (old instanceof Container inventory) inventory.clearContent();
                        if (!NativeRampHeldOwners.setBlock(
                            level, cell.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE
                        )) throw new IllegalStateException("Ramp source removal refused");
                        fault("after-source-removal");
                    }
                }
                if (initialPrepared != null) {
                    initialPrepared.install();
                    fault("after-prepared-parts");
                    // The riders are rechecked and committed only after the parts exist. A failure
                    // here aborts inside the scope.
                    if (!initialRiders.recheck()
                        || !initialRiders.commit(initialCandidate)
                    ) throw new IllegalStateException("Ramp rider clearance changed during publication");
                    operation.initialCorrectionFailures = initialRiders.correctionFailures();
                    hasInitialRiders = initialRiders.size() > 0;
                    if (hasInitialRiders) operation.requiresActorAlignment = true;
                } else {
                    for (Cell cell : operation.cells) {
                        if (operation.platform.parts.contains(cell.pos)) {
                            BlockEntity old = level.getBlockEntity(cell.pos);
                            if (old instanceof Container inventory) inventory.clearContent();
                            if (!NativeRampHeldOwners.setBlock(
                                level, cell.pos, operation.proxy, Block.UPDATE_KNOWN_SHAPE
                            ) || !(level.getBlockEntity(cell.pos)
                                instanceof NativeRampJournalPart part)
                            ) throw new IllegalStateException("Ramp selected proxy refused");
                            part.install(operation.id, operation.root);
                            fault("after-proxy");
                        }
                    }
                }
            }
            // With riders, client updates and the reservation notice are deferred to
            // retryInitialNotices. The root and every held position are recorded as pending.
            if (hasInitialRiders) {
                if (!publicationMatches(level, operation)) {
                    throw new IllegalStateException("Ramp actor publication mismatch");
                }
                beginCheckpoint(operation, held, Phase.PUBLISH_CHECKPOINT);
                LinkedHashSet<BlockPos> pending = new LinkedHashSet<>(held);
                pending.add(operation.root);
                operation.initialNotices =
                    new NativeRampFrameCommand.Notices(pending, "");
                operation.initialReservationNotice = true;
                return Status.PENDING;
            }
            operation.owner.get().setChanged();
            for (Cell cell : operation.cells) {
                if (held.contains(cell.pos)) {
                    BlockEntity tile = level.getBlockEntity(cell.pos);
                    if (tile != null) tile.setChanged();
                    level.sendBlockUpdated(
                        cell.pos, cell.state, level.getBlockState(cell.pos), Block.UPDATE_CLIENTS
                    );
                }
            }
            // The world must show exactly the published layout before its chunks are checkpointed.
            if (!publicationMatches(level, operation)) {
                throw new IllegalStateException("Ramp selected publication mismatch");
            }
            beginCheckpoint(operation, held, Phase.PUBLISH_CHECKPOINT);
            NativeRampReservations.changed(level, operation.root);
            return Status.PENDING;
        } catch (RuntimeException failure) {
            String error = message(failure);
            fail(operation, error);
            // Riders have already been committed, so no automatic restore is tried.
            if (hasInitialRiders) return Status.REFUSED;
            // Only an assembly whose sources are not yet durably vacated is rolled back right
            // away. A recovery error is appended to the message.
            if (operation.assembly != null && operation.applied && !operation.sourceVacated) {
                try { recoverPlatform(level, operation); } catch (RuntimeException rollbackFailure) {
                    error += "; recovery: " + message(rollbackFailure);
                }
                if (operation.error.isEmpty()) operation.error = error;
            }
            return Status.REFUSED;
        }
    }

    /**
     * Checkpoints the published chunks, then any actor checkpoint. It then writes COMMITTED when
     * actors moved and APPLIED otherwise, over the ARMED file.
     */
    private static Status publicationCheckpoint(ServerLevel level, Operation operation) {
        try {
            Status written = checkpointWrites(
                level, operation, () -> publicationMatches(level, operation)
            );
            if (written != Status.READY) return Status.PENDING;
            if (operation.initialActors != null) {
                if (operation.actorCheckpoint == null) {
                    operation.actorCheckpoint = new NativeRampActorCheckpoint(
                        operation.id, operation.initialActors
                    );
                }
                if (operation.actorCheckpoint.poll(level) != Status.READY) {
                    return Status.PENDING;
                }
            }
            operation.record.putString(
                "Stage", operation.initialActors == null ? "APPLIED" : "COMMITTED"
            );
            operation.phase = Phase.COMMIT_PUBLICATION;
            submitWrite(operation, "ARMED");
            return Status.PENDING;
        } catch (RuntimeException failure) {
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    /**
     * Platforms go to publishPlatform. Schema 1 marks each source tile with the operation id,
     * replaces every cell with the proxy and reaches APPLIED at once. The file stays at ARMED,
     * which load already treats as applied.
     */
    public static Status apply(ServerLevel level, Operation operation, ServerPlayer player) {
        thread(level);
        if (operation.platform != null) return publishPlatform(level, operation, player);
        Status loaded = poll(level, operation);
        if (loaded != Status.READY) return status(operation);
        if (operation.phase != Phase.ARMED) {
            return operation.phase == Phase.APPLIED ? Status.READY : Status.PENDING;
        }
        if (level.noSave) return Status.PENDING;
        if (!operation.actor.equals(player.getUUID()) ||
            !authority(level, operation.owner.get(), player,
                operation.cells.stream().map(Cell::pos).toList(), operation.connected, false) ||
            operation.owner.get() == null ||
            !sameChoices(operation.choices, operation.owner.get().settings()) ||
            !sameOrientation(operation.rootState, operation.owner.get().getBlockState()) ||
            !allBefore(level, operation)
        ) { fail(operation, "Ramp authority or source changed before mutation"); return Status.REFUSED; }
        operation.applied = true;
        try {
            try (NativeRampHeldOwners.Scope ignored = NativeRampHeldOwners.mutate(operation)) {
                NativeRampEntity owner = operation.owner.get();
                owner.getPersistentData().putUUID(MARKER, operation.id);
                owner.setChanged();
                for (Cell cell : operation.cells) {
                    BlockEntity old = level.getBlockEntity(cell.pos);
                    if (old != null) {
                        // The marker must survive a save of the block entity, so owns can still
                        // prove ownership of the original block after a crash.
                        old.getPersistentData().putUUID(MARKER, operation.id);
                        old.setChanged();
                        if (!old.saveWithoutMetadata(level.registryAccess()).getCompound("NeoForgeData").hasUUID(MARKER)) {
                            throw new IllegalStateException("Ramp source cannot persist ownership marker");
                        }
                        if (old instanceof Container inventory) inventory.clearContent();
                    }
                    if (!NativeRampHeldOwners.setBlock(
                        level, cell.pos, operation.proxy, Block.UPDATE_KNOWN_SHAPE
                    ) || !(level.getBlockEntity(cell.pos) instanceof NativeRampJournalPart part)
                    ) throw new IllegalStateException("Ramp proxy publication refused");
                    part.install(operation.id, operation.root);
                    fault("after-proxy");
                }
                for (Cell cell : operation.cells) {
                    // Every cell now holds a proxy with a block entity, so setChanged cannot find
                    // a null here.
                    level.getBlockEntity(cell.pos).setChanged();
                    level.sendBlockUpdated(cell.pos, cell.state, operation.proxy, Block.UPDATE_CLIENTS);
                }
                operation.phase = Phase.APPLIED;
                NativeRampReservations.changed(level, operation.root);
                return Status.READY;
            }
        } catch (RuntimeException failure) {
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    /**
     * True when every source matches its before-image and no part position still holds this
     * operation's proxy in any state other than OTHER.
     */
    private static boolean platformRestored(ServerLevel level, Operation operation) {
        for (Cell cell : operation.cells) {
            if (operation.platform.sources.contains(cell.pos)) {
                if (!before(level, cell)) return false;
            } else if (partPositions(operation).contains(cell.pos)
                && NativeRampPartOwnership.read(
                    level, cell.pos, operation.proxy.getBlock(), operation.id, operation.root
                ) != NativeRampPartOwnership.State.OTHER
            ) return false;
        }
        return true;
    }

    /**
     * Each source must be loaded and not held by another owner. It must also be vacant, owned by
     * this operation, or already matching its before-image. A matching before-image is not enough
     * once the sources were durably vacated and restoring has not been recorded.
     */
    private static boolean platformCanRestore(ServerLevel level, Operation operation) {
        for (Cell cell : operation.cells) {
            if (!operation.platform.sources.contains(cell.pos)) continue;
            if (!loaded(level, cell.pos)) return false;
            if (NativeRampHeldOwners.foreignHold(level, cell.pos, operation)) return false;
            boolean vacant = level.getBlockState(cell.pos).isAir()
                && level.getBlockEntity(cell.pos) == null;
            if (!vacant && !owns(level, operation, cell) && (
                !operation.restoring && operation.sourceVacated || !before(level, cell)
            )) return false;
        }
        return true;
    }

    /**
     * Rereads the file's stage after a failed stage write. The file must equal record apart from
     * Stage. The stage read then resets vacated, receipt, restoring and applied flags, clears the
     * failure and refreshes locks and held positions.
     */
    private static Status reconcilePlatformStage(ServerLevel level, Operation operation) {
        if (operation.stageRead == null) {
            Path file = operation.file;
            operation.stageRead = submit(NBT_BYTES + (long) operation.nbtBytes, () -> {
                CompoundTag expected = operation.record.copy();
                expected.remove("Stage");
                return () -> {
                    CompoundTag actual = read(file);
                    String stage = actual.getString("Stage");
                    actual.remove("Stage");
                    if (!actual.equals(expected)) {
                        throw new IOException("Ramp journal identity changed during failed receipt");
                    }
                    return stage;
                };
            });
            return Status.PENDING;
        }
        if (!operation.stageRead.isDone()) return Status.PENDING;
        try {
            String stage = operation.stageRead.consume();
            operation.stageRead = null;
            operation.record.putString("Stage", stage);
            operation.sourceVacated = stage.equals("APPLIED")
                || stage.equals("COMMITTED")
                || stage.equals("ACTIVE")
                || stage.equals("RESTORING");
            operation.activeReceiptDurable = operation.record.contains("ActiveReceipt")
                && (stage.equals("ACTIVE") || stage.equals("RESTORING"));
            operation.restoring = stage.equals("RESTORING");
            operation.applied = !stage.equals("PREPARED");
            operation.uncertainStage = false;
            operation.error = "";
            operation.phase = Phase.RECOVERING;
            updateLocks(level, operation);
            freezeHeld(level, operation);
            return Status.READY;
        } catch (Exception failure) {
            operation.stageRead = null;
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    /**
     * Drives platform recovery one step per call. The order is alignment, retirement, pending I/O,
     * stage reconciliation, unapplied retirement, checkpointing, load and ownership checks, and a
     * durable RESTORING. Then it stages tiles, removes parts, restores sources, clears markers and
     * starts the checkpoint that leads to deleting the journal.
     */
    private static Status recoverPlatform(
        ServerLevel level, Operation operation
    ) {
        if (operation.requiresActorAlignment) {
            operation.error = "Return actors to held original-space support before restoring sources";
            return Status.REFUSED;
        }
        if (!valid(WORLDS.get(level), operation)) {
            return operation.phase == Phase.DONE ? Status.DONE : Status.REFUSED;
        }
        if (operation.phase == Phase.DONE) return Status.DONE;
        if (operation.phase == Phase.RETIRING) {
            poll(level, operation);
            if (operation.phase == Phase.DONE) return Status.DONE;
            if (operation.io == null) retire(operation);
            return Status.PENDING;
        }
        if (operation.io != null) {
            poll(level, operation);
            if (operation.io != null) return Status.PENDING;
        }
        if (operation.uncertainStage) {
            Status reconciled = reconcilePlatformStage(level, operation);
            if (reconciled != Status.READY) return reconciled;
        }
        if (level.noSave) return Status.PENDING;
        // Nothing was changed in the world, so the journal is only deleted.
        if (!operation.applied) {
            operation.phase = Phase.RETIRING;
            retire(operation);
            return Status.PENDING;
        }
        if (operation.phase == Phase.CHECKPOINTING) return checkpoint(level, operation);
        for (Cell cell : operation.cells) {
            if ((operation.platform.sources.contains(cell.pos)
                    || partPositions(operation).contains(cell.pos))
                && !loaded(level, cell.pos)
            ) return Status.PENDING;
        }
        // UNKNOWN part data, or an owned cell without a known journal part of this operation,
        // stops recovery instead of guessing.
        for (BlockPos position : partPositions(operation)) {
            NativeRampPartOwnership.State state = NativeRampPartOwnership.read(
                level, position, operation.proxy.getBlock(), operation.id, operation.root
            );
            if (state == NativeRampPartOwnership.State.UNKNOWN) {
                fail(operation, "Unknown Ramp part data retained");
                return Status.REFUSED;
            }
            if (state == NativeRampPartOwnership.State.OWNED
                && (!(level.getBlockEntity(position) instanceof NativeRampJournalPart part)
                    || !part.ownershipKnown() || !part.belongs(operation.id, operation.root))
            ) {
                fail(operation, "Unknown Ramp part factory or body retained");
                return Status.REFUSED;
            }
        }
        // Another operation may have locked a source after this one vacated it. Restoring over
        // that would take its block.
        boolean foreignHeld = operation.platform.sources.stream().anyMatch(position -> {
            UUID id = WORLDS.get(level).locks.get(position);
            return id != null && !id.equals(operation.id);
        });
        if (foreignHeld || !platformCanRestore(level, operation)) {
            fail(operation, "Reset blocked: clear the original platform position");
            return Status.REFUSED;
        }
        // A vacated journal must durably record RESTORING before sources are rebuilt.
        if (operation.sourceVacated && !operation.restoring) {
            // Only the positions being restored are frozen. If freezing changes what can be
            // restored, the normal held set returns and recovery fails.
            Set<BlockPos> freeze = restoringPositions(operation);
            NativeRampHeldOwners.freeze(level, operation, freeze);
            if (!platformCanRestore(level, operation)) {
                freezeHeld(level, operation);
                fail(operation, "Reset blocked after closing menus");
                return Status.REFUSED;
            }
            operation.restoreFrom = operation.record.getString("Stage");
            operation.record.putString("Stage", "RESTORING");
            operation.phase = Phase.BEGIN_RESTORE;
            submitWrite(operation, operation.restoreFrom);
            return Status.PENDING;
        }
        try (NativeRampHeldOwners.Scope ignored = NativeRampHeldOwners.mutate(operation)) {
            // Every tile is staged before any block changes, so a lossy before-image fails while
            // the world is untouched.
            HashMap<BlockPos, BlockEntity> staged = new HashMap<>();
            for (Cell cell : operation.cells) {
                if (operation.platform.sources.contains(cell.pos) && !before(level, cell)) {
                    BlockEntity tile = stage(level, cell);
                    if (tile != null) staged.put(cell.pos, tile);
                }
            }
            operation.phase = Phase.RECOVERING;
            for (Cell cell : operation.cells) {
                // Parts that are not also sources are cleared only where this operation still owns
                // them.
                if ((!operation.platform.sources.contains(cell.pos)
                        && partPositions(operation).contains(cell.pos))
                    && owns(level, operation, cell)
                ) {
                    BlockEntity old = level.getBlockEntity(cell.pos);
                    if (old instanceof Container inventory) inventory.clearContent();
                    if (!NativeRampHeldOwners.setBlock(
                        level, cell.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE
                    )) throw new IllegalStateException("Ramp reservation removal refused");
                    fault("after-restore");
                }
            }
            for (Cell cell : operation.cells) {
                if (!operation.platform.sources.contains(cell.pos) || before(level, cell)) continue;
                BlockEntity old = level.getBlockEntity(cell.pos);
                if (old instanceof Container inventory) inventory.clearContent();
                if (level.getBlockState(cell.pos) != cell.state
                    && !NativeRampHeldOwners.setBlock(
                        level, cell.pos, cell.state, Block.UPDATE_KNOWN_SHAPE
                    )
                ) throw new IllegalStateException("Ramp original restore refused");
                if (cell.tile != null) {
                    // The staged entity replaces whatever setBlock created, so the restored tile
                    // equals the before-image exactly.
                    level.removeBlockEntity(cell.pos);
                    BlockEntity replacement = staged.get(cell.pos);
                    level.setBlockEntity(replacement);
                }
                if (!before(level, cell)) throw new IllegalStateException("Ramp selected restore mismatch");
                fault("after-restore");
            }
            if (loaded(level, operation.root)) {
                BlockEntity tile = level.getBlockEntity(operation.root);
                if (tile != null && tile.getPersistentData().hasUUID(MARKER)
                    && tile.getPersistentData().getUUID(MARKER).equals(operation.id)
                ) tile.getPersistentData().remove(MARKER);
            }
        } catch (RuntimeException failure) {
            fail(operation, message(failure));
            return Status.REFUSED;
        }
        try {
            // Clients are told of every restored and cleared position, and the owner's runtime and
            // marker are cleared before the checkpoint begins.
            Set<BlockPos> changed = restoringPositions(operation);
            NativeRampHeldOwners.freeze(level, operation, changed);
            for (Cell cell : operation.cells) {
                if (!operation.platform.sources.contains(cell.pos)
                    && !partPositions(operation).contains(cell.pos)
                ) continue;
                if (operation.platform.sources.contains(cell.pos)) {
                    BlockEntity restored = level.getBlockEntity(cell.pos);
                    if (restored != null) restored.setChanged();
                }
                level.sendBlockUpdated(
                    cell.pos, operation.proxy, level.getBlockState(cell.pos), Block.UPDATE_CLIENTS
                );
            }
            if (loaded(level, operation.root)) {
                BlockEntity root = level.getBlockEntity(operation.root);
                if (root instanceof NativeRampEntity owner) {
                    owner.clearRuntime(operation.id);
                    NativeRampBlock.updateModelState(owner, false);
                }
                if (root != null) {
                    if (root.getPersistentData().hasUUID(MARKER)
                        && root.getPersistentData().getUUID(MARKER).equals(operation.id)
                    ) root.getPersistentData().remove(MARKER);
                    root.setChanged();
                }
            }
            // A moving platform may have touched any footprint chunk, so all of them are
            // checkpointed.
            beginCheckpoint(
                operation,
                operation.platform.moving ? operation.potential : changed,
                Phase.CHECKPOINTING
            );
            NativeRampReservations.changed(level, operation.root);
            return Status.PENDING;
        } catch (RuntimeException failure) {
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    /**
     * Schema 1 recovery. Every cell must be loaded, and each changed cell must be owned by this
     * operation. All tiles are staged first. Each cell is restored and checked against its
     * before-image, clients are updated, the root marker is cleared, and a checkpoint of every
     * cell's chunk starts.
     */
    public static Status recover(ServerLevel level, Operation operation) {
        thread(level);
        if (operation.platform != null) return recoverPlatform(level, operation);
        if (!valid(WORLDS.get(level), operation)) {
            return operation.phase == Phase.DONE ? Status.DONE : Status.REFUSED;
        }
        poll(level, operation);
        if (operation.phase == Phase.DONE) return Status.DONE;
        if (operation.io != null) return Status.PENDING;
        if (level.noSave) return Status.PENDING;
        if (operation.phase == Phase.RETIRING) { retire(operation); return Status.PENDING; }
        if (!operation.applied) { operation.phase = Phase.RETIRING; retire(operation); return Status.PENDING; }
        if (operation.phase == Phase.CHECKPOINTING) return checkpoint(level, operation);
        try {
            try (NativeRampHeldOwners.Scope ignored = NativeRampHeldOwners.mutate(operation)) {
                for (Cell cell : operation.cells) if (!loaded(level, cell.pos)) return Status.PENDING;
                HashMap<BlockPos, BlockEntity> staged = new HashMap<>();
                for (Cell cell : operation.cells) {
                    if (before(level, cell)) continue;
                    if (!owns(level, operation, cell)) {
                        throw new IllegalStateException("Ramp recovery encountered another owner at " + cell.pos);
                    }
                    BlockEntity tile = stage(level, cell);
                    if (tile != null) staged.put(cell.pos, tile);
                }
                operation.phase = Phase.RECOVERING;
                for (Cell cell : operation.cells) {
                    if (before(level, cell)) continue;
                    BlockEntity old = level.getBlockEntity(cell.pos);
                    if (old instanceof Container inventory) inventory.clearContent();
                    if (level.getBlockState(cell.pos) != cell.state
                        && !NativeRampHeldOwners.setBlock(
                            level, cell.pos, cell.state, Block.UPDATE_KNOWN_SHAPE
                        )) throw new IllegalStateException("Ramp restore block refused");
                    if (cell.tile != null) {
                        level.removeBlockEntity(cell.pos);
                        BlockEntity replacement = staged.get(cell.pos);
                        level.setBlockEntity(replacement);
                        replacement.setChanged();
                    }
                    if (!before(level, cell)) throw new IllegalStateException("Ramp restore did not preserve snapshot");
                    fault("after-restore");
                }
                for (Cell cell : operation.cells) level.sendBlockUpdated(cell.pos, operation.proxy, cell.state, Block.UPDATE_CLIENTS);
                if (loaded(level, operation.root)) {
                    BlockEntity root = level.getBlockEntity(operation.root);
                    if (root != null && root.getPersistentData().hasUUID(MARKER) && root.getPersistentData().getUUID(MARKER).equals(operation.id)) {
                        root.getPersistentData().remove(MARKER);
                        root.setChanged();
                    }
                }
                LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
                chunks.add(new ChunkPos(operation.root));
                for (Cell cell : operation.cells) chunks.add(new ChunkPos(cell.pos));
                operation.chunks = List.copyOf(chunks);
                operation.chunk = 0;
                operation.writes.clear();
                operation.flush = null;
                operation.error = "";
                operation.phase = Phase.CHECKPOINTING;
                NativeRampHeldOwners.freeze(
                    level, operation, operation.cells.stream().map(Cell::pos).toList()
                );
                return Status.PENDING;
            }
        } catch (RuntimeException failure) {
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    /**
     * Serializes one pending chunk per call. Once all are queued, it waits for their writes, then
     * requests a storage worker synchronize and waits for it. published must hold before each
     * chunk is written and again after the flush. Any missing chunk or noSave day leaves it
     * PENDING.
     */
    private static Status checkpointWrites(
        ServerLevel level, Operation operation, BooleanSupplier published
    ) {
        if (level.noSave) return Status.PENDING;
        for (ChunkPos position : operation.chunks) {
            if (level.getChunkSource().getChunkNow(position.x, position.z) == null) return Status.PENDING;
        }
        // One chunk is serialized per tick, then the storage worker is flushed.
        if (operation.chunk < operation.chunks.size()) {
            if (!published.getAsBoolean()) {
                throw new IllegalStateException("Ramp ownership changed before chunk checkpoint");
            }
            ChunkPos position = operation.chunks.get(operation.chunk);
            LevelChunk chunk = level.getChunkSource().getChunkNow(position.x, position.z);
            if (chunk == null) return Status.PENDING;
            fault("before-checkpoint-write");
            CompoundTag data = ChunkSerializer.write(level, chunk);
            operation.writes.add(level.getChunkSource().chunkMap.write(position, data));
            operation.chunk++;
            fault("checkpoint-written");
            return Status.PENDING;
        }
        for (CompletableFuture<Void> write : operation.writes) {
            if (!write.isDone()) return Status.PENDING;
            write.join();
        }
        if (operation.flush == null) {
            operation.flush = ((NativeRampChunkStorageAccess) level.getChunkSource().chunkMap)
                .evmevel$rampWorker()
                .synchronize(true);
            return Status.PENDING;
        }
        if (!operation.flush.isDone()) return Status.PENDING;
        operation.flush.join();
        if (!published.getAsBoolean()) {
            throw new IllegalStateException("Ramp ownership changed after chunk checkpoint");
        }
        return Status.READY;
    }

    /**
     * After the chunks are durable, a return trip outside startup admission also runs a reversed
     * actor checkpoint. Then the journal delete is queued. If the queue is full, the phase goes
     * back to CHECKPOINTING, and the next call passes the finished checkpoint and retries.
     */
    private static Status checkpoint(ServerLevel level, Operation operation) {
        try {
            Status written = checkpointWrites(level, operation, () -> operation.platform == null
                ? allBefore(level, operation) : platformRestored(level, operation));
            if (written != Status.READY) return Status.PENDING;
            if (operation.returningActors && !NativeRampRecoveryAdmission.active(level)) {
                if (operation.actorCheckpoint == null) {
                    operation.actorCheckpoint = new NativeRampActorCheckpoint(
                        operation.id, reverseActors(operation.initialActors), true
                    );
                }
                if (operation.actorCheckpoint.poll(level) != Status.READY) return Status.PENDING;
            }
            operation.phase = Phase.RETIRING;
            Path file = operation.file;
            operation.io = submit(1024, () -> () -> { delete(file); return null; });
            if (operation.io == null) operation.phase = Phase.CHECKPOINTING;
            return Status.PENDING;
        } catch (RuntimeException failure) {
            fail(operation, message(failure));
            return Status.REFUSED;
        }
    }

    /**
     * Queues deletion of the journal file if it exists. A null job leaves io null, so the next
     * recover call retries.
     */
    private static void retire(Operation operation) {
        if (operation.io != null) return;
        Path file = operation.file;
        operation.io = submit(1024, () -> () -> {
            if (Files.exists(file)) delete(file);
            return null;
        });
    }

    /**
     * Releases the fence and held owners, unregisters the operation with its locks and weight, and
     * clears its actor holds. It drops heavy state, abandons any reads and marks the operation
     * DONE. It finishes with a reservation notice for the root.
     */
    private static void release(ServerLevel level, Operation operation) {
        releaseInitialActorFence(level, operation);
        NativeRampHeldOwners.release(operation);
        State state = WORLDS.get(level);
        if (valid(state, operation)) {
            state.operations.remove(operation.id);
            state.locks.values().removeIf(operation.id::equals);
            state.weight -= operation.weight;
            retained -= operation.weight;
        }
        if (operation.initialActors != null && state != null) {
            for (NativeRampActorIntent.Participant actor
                : operation.initialActors.participants()) {
                state.actorHolds.remove(actor.id());
            }
        }
        if (actorHoldsPresent) refreshActorHolds();
        operation.initialActors = null;
        operation.actorIntentDurable = false;
        operation.initialNotices =
            new NativeRampFrameCommand.Notices(Set.of(), "");
        operation.record = new CompoundTag();
        operation.cells = List.of();
        operation.assembly = null;
        operation.initialMotion = null;
        operation.initialBelt = null;
        operation.proxy = null;
        operation.writes.clear();
        operation.flush = null;
        operation.io = null;
        if (operation.stageRead != null) operation.stageRead.abandon();
        operation.stageRead = null;
        if (operation.playerRead != null) operation.playerRead.abandon();
        operation.playerRead = null;
        operation.weight = 0;
        operation.phase = Phase.DONE;
        NativeRampReservations.changed(level, operation.root);
    }

    /**
     * Sets the flag when any level still has a held actor, so heldActorTick can skip every tick
     * otherwise.
     */
    private static void refreshActorHolds() {
        actorHoldsPresent = false;
        for (State state : WORLDS.values()) {
            if (!state.actorHolds.isEmpty()) {
                actorHoldsPresent = true;
                break;
            }
        }
    }

    /**
     * Cancels the tick of any entity whose id a server level holds for an actor transfer, so held
     * actors do not move while their journal is unresolved.
     */
    @SubscribeEvent
    public static void heldActorTick(EntityTickEvent.Pre event) {
        if (!actorHoldsPresent || !(event.getEntity().level() instanceof ServerLevel level)) return;
        State state = WORLDS.get(level);
        if (state != null && !state.actorHolds.isEmpty()
            && state.actorHolds.contains(event.getEntity().getUUID())
        ) event.setCanceled(true);
    }

    /**
     * Drops the level's State. Every pending job is abandoned so its reservation comes back when
     * it finishes. Each operation's weight is taken out of the global total and its references are
     * cleared, so stale holders see an empty operation.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        thread(level);
        NativeRampHeldOwners.unload(level);
        NativeRampPlayerHold.unload(level);
        State state = WORLDS.remove(level);
        if (actorHoldsPresent) refreshActorHolds();
        if (state == null) return;
        if (state.loading != null) state.loading.abandon();
        for (Operation operation : state.operations.values()) {
            if (operation.stageRead != null) operation.stageRead.abandon();
            if (operation.playerRead != null) operation.playerRead.abandon();
            if (operation.io != null) operation.io.abandon();
            retained -= operation.weight;
            operation.record = new CompoundTag();
            operation.cells = List.of();
            operation.writes.clear();
            operation.owner.clear();
            operation.player.clear();
            operation.io = null;
        }
    }

    private NativeRampJournal() {}
}
