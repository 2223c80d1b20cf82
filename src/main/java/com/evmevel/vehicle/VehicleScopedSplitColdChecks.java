/*
 * Drives a crash-and-restart check of a coupled vehicle split. arm installs a callback on
 * VehicleCouplingTransfer.fault that runs at the journal, install, rollback and publish points. It
 * snapshots the transfer record and vehicle evidence into one metadata compound, persists it, and,
 * depending on the evmevel.armRecoveryPhase property, blocks so the process can be killed. After
 * restart, verify is called repeatedly: it reloads that metadata, returns false until recovery
 * settles, then checks owner counts, the join-time snapshots gathered by the joined handler, cargo
 * and cell totals, and arm-motion diagnostics. All state sits in static fields shared by the
 * callback, the observer and verify, and the journal point must run before install and rollback
 * because they add to the metadata it creates.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.physics.RigidTransform;
import com.evmevel.redstone.ManualRedstoneData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Cold-restart fixture for a scoped coupled split.  It hooks the coupling
 * transfer fault points, records evidence and halts the process at the chosen
 * phase, then verifies the recovered vehicles after the restart.
 */
public final class VehicleScopedSplitColdChecks {
    /**
     * First evidence snapshot per vehicle instance, taken at its first observed join; keyed by
     * object identity, so two distinct instances are separate entries even if they compare equal.
     */
    private static final Map<EntityGroundVehicle, NBTTagCompound> JOINED =
            new IdentityHashMap<>();
    /**
     * Single instance registered on the event bus, needed because joined is an instance handler;
     * the private constructor leaves this the only instance.
     */
    private static final VehicleScopedSplitColdChecks OBSERVER =
            new VehicleScopedSplitColdChecks();
    /**
     * registered prevents double registration, armed lets arm succeed once per process, and
     * verified marks that the one-time initial checks in verify have passed.
     */
    private static boolean registered, armed, verified;
    private static WorldServer world;
    /**
     * Built at the journal point and read back from the fixture file after restart; install,
     * verify and the stability logic add entries to it and write it again.
     */
    private static NBTTagCompound metadata;
    /**
     * checks counts every need call for the final report; ticks counts verify calls and caps them.
     */
    private static int checks, ticks;
    /**
     * deadline is a System.nanoTime limit set when verify first loads metadata; stableSince is the
     * world time at which the observed owner evidence last changed.
     */
    private static long deadline, stableSince;
    /**
     * Evidence list from the previous verify pass, compared to detect any change.
     */
    private static NBTTagList lastStable;

    /**
     * True only when the phase property contains the scoped-split marker; an unset property reads
     * as empty and yields false.
     */
    public static boolean active() {
        return System.getProperty("evmevel.armRecoveryPhase", "")
                .contains("coupling-scoped-split-");
    }

    /**
     * The flag keeps the observer from being registered twice.
     */
    public static void register() {
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(OBSERVER);
            registered = true;
        }
    }

    private static String phase() {
        return System.getProperty("evmevel.armRecoveryPhase", "");
    }

    /**
     * Counts passing checks too, so the final total covers every assertion made; a failure throws
     * with the phase and the current verify tick.
     */
    private static void need(boolean condition, String label) {
        checks++;
        if (!condition) {
            throw new IllegalStateException("Scoped split cold: " + label
                    + " phase=" + phase() + " tick=" + ticks);
        }
    }

    /**
     * Reads a declared field reflectively: pass a Class to read one of its static fields, or an
     * object to read an instance field. getDeclaredField finds only fields declared directly on
     * that class, not inherited ones.
     */
    private static Object field(Object instance, String name) throws Exception {
        Class<?> type = instance instanceof Class<?>
                ? (Class<?>) instance : instance.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance instanceof Class<?> ? null : instance);
    }

    /**
     * HOLDS maps each world to its pending transfers; this returns the only entry for the current
     * world and fails when there is no map or it does not hold exactly one entry.
     */
    private static Object hold() throws Exception {
        Map<?, ?> holds = (Map<?, ?>) ((Map<?, ?>) field(
                VehicleCouplingTransfer.class, "HOLDS")).get(world);
        need(holds != null && holds.size() == 1, "one actual WAL");
        return holds.values().iterator().next();
    }

    /**
     * arm writes this file and verify reads it after restart, so both processes must resolve the
     * same location.
     */
    private static File file(WorldServer server) {
        return new File(server.func_72860_G().func_75765_b(),
                "scoped-split-fixture.nbt");
    }

    private static NBTTagCompound read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return CompressedStreamTools.func_74796_a(input);
        }
    }

    /**
     * Writes the state durably in two places, so a kill at any point leaves the fixture file
     * either in its old form or complete in its new form.
     */
    private static void write(WorldServer server, NBTTagCompound state)
            throws IOException {
        File file = file(server);
        // Serialized once into memory, so both files receive identical bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(state, bytes);
        Path target = file.toPath();
        Path temporary = target.resolveSibling(file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary.toFile())) {
            out.write(bytes.toByteArray());
            out.getFD().sync();
        }
        // The atomic rename means readers never see a partly written fixture; the directory sync
        // that follows makes the rename itself durable.
        Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        JournalFiles.syncDirectory(target.getParent());
        // The evidence copy goes to the directory named by evmevel.reprolab and is written in
        // place rather than through a rename.
        File evidence = new File(System.getProperty("evmevel.reprolab"),
                "scoped-split-evidence.nbt");
        try (FileOutputStream out = new FileOutputStream(evidence)) {
            out.write(bytes.toByteArray());
            out.getFD().sync();
        }
        JournalFiles.syncDirectory(evidence.toPath().getParent());
    }

    /**
     * Reads the three values of the Pos list (NBT type 6, doubles); BlockPos's double constructor
     * floors each one, so -0.5 becomes -1.
     */
    private static BlockPos position(NBTTagCompound record) {
        NBTTagList pos = record.func_150295_c("Pos", 6);
        return new BlockPos(pos.func_150309_d(0), pos.func_150309_d(1),
                pos.func_150309_d(2));
    }

    /**
     * Looks up an entity by UUID in the current world; null when the lookup finds nothing or finds
     * something other than a ground vehicle.
     */
    private static EntityGroundVehicle craft(UUID id) {
        Entity live = world.func_175733_a(id);
        return live instanceof EntityGroundVehicle ? (EntityGroundVehicle) live : null;
    }

    /**
     * Extends the shared recovery evidence with the hover flag, the hover target and one entry per
     * gear tile holding its cell key, phase progress and target. Entries follow view.tiles
     * iteration order, and snapshots are later compared as whole compounds, so they match only
     * when every value agrees.
     */
    private static NBTTagCompound evidence(EntityGroundVehicle vehicle) {
        NBTTagCompound data = VehicleScopedSplitRecoveryChecks.evidence(vehicle);
        data.func_74757_a("Hover", vehicle.hover);
        data.func_74780_a("HoverTarget", vehicle.hoverTarget);
        NBTTagList arms = new NBTTagList();
        for (Map.Entry<BlockPos, TileEntity> slot : vehicle.view.tiles.entrySet()) {
            if (slot.getValue() instanceof GearTileEntity) {
                GearTileEntity gear = (GearTileEntity) slot.getValue();
                NBTTagCompound arm = new NBTTagCompound();
                arm.func_74772_a("Cell", slot.getKey().func_177986_g());
                arm.func_74780_a("Phase", gear.progress());
                arm.func_74757_a("Target", gear.target());
                arms.func_74742_a(arm);
            }
        }
        data.func_74782_a("Arms", arms);
        return data;
    }

    /**
     * Records join-time evidence for ground vehicles that have both a structure and a view,
     * ignoring everything while the fixture is inactive or when the world's field_72995_K flag is
     * set. Only the first snapshot of an instance is kept. At most 24 distinct instances are
     * tracked: a 25th new one fails the check, while repeat joins of a tracked instance pass.
     */
    @SubscribeEvent
    public void joined(EntityJoinWorldEvent event) {
        if (!active() || event.getWorld().field_72995_K
                || !(event.getEntity() instanceof EntityGroundVehicle)) {
            return;
        }
        EntityGroundVehicle vehicle = (EntityGroundVehicle) event.getEntity();
        if (vehicle.structure == null || vehicle.view == null) {
            return;
        }
        need(JOINED.size() < 24 || JOINED.containsKey(vehicle),
                "bounded join observer");
        if (!JOINED.containsKey(vehicle)) {
            JOINED.put(vehicle, evidence(vehicle));
        }
    }

    /**
     * Accepted once per process for the transfer of vehicle parent, and rejected when the fixture
     * is inactive, already armed, or running a verify phase. Each point name is handled by its own
     * branch below. Checked exceptions are wrapped in IllegalStateException, while runtime
     * exceptions pass through unchanged.
     */
    public static void arm(WorldServer server, UUID parent) {
        need(active() && !armed && !phase().startsWith("verify"),
                "one actual release admission");
        register();
        world = server;
        armed = true;
        VehicleCouplingTransfer.fault = point -> {
            try {
                // Journal point: the live parent's structure must equal the record's Before craft,
                // and the After and Detached outputs must carry distinct non-null coupler
                // generations. It then builds the metadata, saves the redstone baseline, persists
                // the fixture and checkpoints both output chunks before returning to the transfer.
                if (point.equals("journal")) {
                    NBTTagCompound record = ((NBTTagCompound)
                            field(hold(), "record")).func_74737_b();
                    EntityGroundVehicle live = craft(parent);
                    need(live != null && live.structure.write().equals(
                            record.func_74775_l("Before").func_74775_l("Craft")),
                            "exact original live Source at real journal preflight");
                    VehicleScopedSplitRecoveryChecks.originalScope(
                            record.func_74775_l("Before"), live);
                    UUID afterScope = EntityGroundVehicle.readCouplerGeneration(
                            record.func_74775_l("After"));
                    UUID detachedScope = EntityGroundVehicle.readCouplerGeneration(
                            record.func_74775_l("Detached"));
                    need(afterScope != null && detachedScope != null
                            && !afterScope.equals(detachedScope),
                            "two actual independent output generations");
                    metadata = new NBTTagCompound();
                    metadata.func_74782_a("Journal", record);
                    metadata.func_74782_a("BeforeEvidence", evidence(live));
                    metadata.func_74782_a("BeforeArticulation",
                            cachedArticulation(live));
                    metadata.func_74772_a("JournalTick",
                            server.func_82737_E());
                    metadata.func_74768_a("OwnedCells", owned(live));
                    saveManual(server, metadata);
                    BlockPos beforePos = position(record.func_74775_l("Before"));
                    BlockPos detachedPos = position(record.func_74775_l("Detached"));
                    // Shifting a block coordinate right by 4 gives its 16-block chunk index: 31
                    // and 32 land in chunks 1 and 2, and -1 in chunk -1. The outputs must differ
                    // on at least one of the two compared axes.
                    need((beforePos.func_177952_p() >> 4) != (detachedPos.func_177952_p() >> 4)
                            || (beforePos.func_177958_n() >> 4)
                                != (detachedPos.func_177958_n() >> 4),
                            "real output entity chunks differ");
                    // Written after saveManual, so the persisted metadata already holds
                    // ManualInput.
                    write(server, metadata);
                    // The set collapses both positions into one entry when they resolve to the
                    // same chunk.
                    Set<Chunk> chunks = new LinkedHashSet<>();
                    chunks.add(server.func_175726_f(beforePos));
                    chunks.add(server.func_175726_f(detachedPos));
                    checkpoint(server, chunks);
                }
                // Install point: both outputs must be live; their evidence is added to the
                // metadata from the journal point, which therefore must already have run in this
                // process.
                if (point.equals("install")) {
                    NBTTagCompound record = (NBTTagCompound) field(hold(), "record");
                    EntityGroundVehicle original = craft(record.func_186857_a("Vehicle"));
                    EntityGroundVehicle detached = craft(record.func_74775_l(
                            "Detached").func_186857_a("UUID"));
                    need(original != null && detached != null,
                            "both actual scoped outputs installed");
                    metadata.func_74782_a("AfterEvidence", evidence(original));
                    metadata.func_74782_a("DetachedEvidence", evidence(detached));
                    write(server, metadata);
                    // Rollback-partial phase: only the detached output's chunk is saved before the
                    // hook throws; the halt for this phase happens later at the rollback point.
                    if (phase().endsWith("rollback-partial")) {
                        checkpoint(server, Collections.singleton(
                                server.func_175726_f(detached.func_180425_c())));
                        throw new IllegalStateException(
                                "fixture caught failure after real detached chunk save");
                    }
                    // Split-partial phase: only the detached output's chunk is saved, then the
                    // process blocks, leaving the other output's chunk unsaved on disk.
                    if (phase().endsWith("split-partial")) {
                        checkpoint(server, Collections.singleton(
                                server.func_175726_f(detached.func_180425_c())));
                        halt(server, point);
                    }
                }
                // Saves the chunk at the recorded Before position, after install already saved the
                // detached chunk, then blocks.
                if (point.equals("rollback") && phase().endsWith("rollback-partial")) {
                    checkpoint(server, Collections.singleton(server.func_175726_f(
                            position(metadata.func_74775_l("Journal").func_74775_l("Before")))));
                    halt(server, point);
                }
                // Committed phase: blocks at publish only after confirming the pending record's
                // Committed flag is set.
                if (point.equals("publish") && phase().endsWith("committed")) {
                    need(((NBTTagCompound) field(hold(), "record"))
                            .func_74767_n("Committed"),
                            "actual durable committed WAL before crash");
                    halt(server, point);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * Captures the manual redstone data and requires at least one entry. It then calls
     * func_75744_a on the per-world storage, requires the file to exist, forces it and its
     * directory to disk, and rereads it. The file's data compound must equal the capture, which is
     * stored as ManualInput for comparison after restart.
     */
    private static void saveManual(WorldServer server, NBTTagCompound data)
            throws Exception {
        NBTTagCompound live = ManualRedstoneData.get(server).func_189551_b(new NBTTagCompound());
        need(!ManualRedstoneData.get(server).entries.isEmpty(), "real transmitter baseline exists");
        server.getPerWorldStorage().func_75744_a();
        File written = server.func_72860_G().func_75758_b("evmevel_manual_redstone");
        need(written.isFile(), "engine saved actual manual input baseline");
        // Opened for WRITE only to call force(true), which flushes content and metadata already
        // written by the save.
        try (FileChannel channel = FileChannel.open(
                written.toPath(), StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        JournalFiles.syncDirectory(written.toPath().getParent());
        need(read(written).func_74775_l("data").equals(live),
                "saved manual input entries exact");
        data.func_74782_a("ManualInput", live);
    }

    /**
     * Calls step until it returns true, polling every 25 ms for at most 45 seconds (45,000,000,000
     * ns), about 1,800 polls. The deadline is checked before each sleep, and the
     * try-with-resources closes the checkpoint on success or failure.
     */
    private static void checkpoint(WorldServer server, Collection<Chunk> chunks)
            throws Exception {
        try (TransferCheckpoint checkpoint = new TransferCheckpoint(server, chunks)) {
            long checkpointDeadline = System.nanoTime() + 45_000_000_000L;
            while (!checkpoint.step()) {
                need(System.nanoTime() < checkpointDeadline,
                        "real asynchronous chunk checkpoint");
                Thread.sleep(25L);
            }
        }
    }

    /**
     * Prints a marker, then writes the part of the JVM runtime name before '@' as ASCII to
     * arm-crash-ready.txt and syncs it, so a reader of that file knows the process is parked.
     */
    private static void halt(WorldServer server, String point) throws Exception {
        System.out.println("[evmevel] scoped-split-crash phase=" + phase()
                + " point=" + point + " sameRealJournal/partialIndependentChunks");
        System.out.flush();
        try (FileOutputStream ready = new FileOutputStream(new File(
                server.func_72860_G().func_75765_b(), "arm-crash-ready.txt"))) {
            ready.write(ManagementFactory.getRuntimeMXBean().getName()
                    .split("@")[0].getBytes(StandardCharsets.US_ASCII));
            ready.getFD().sync();
        }
        // Blocks forever so the process can be killed at this exact point.
        new CountDownLatch(1).await();
    }

    /**
     * Collects ground vehicles without field_70128_L set whose field_70165_t and field_70161_v
     * values both lie strictly between 1850 and 1950. Sorting by UUID string keeps the order the
     * same across passes, which matters because evidence lists built in this order are compared
     * for equality.
     */
    private static List<EntityGroundVehicle> outputs(WorldServer server) {
        List<EntityGroundVehicle> result = new ArrayList<>();
        for (Entity entity : server.field_72996_f) {
            if (entity instanceof EntityGroundVehicle && !entity.field_70128_L
                    && entity.field_70165_t > 1850.0 && entity.field_70165_t < 1950.0
                    && entity.field_70161_v > 1850.0 && entity.field_70161_v < 1950.0) {
                result.add((EntityGroundVehicle) entity);
            }
        }
        result.sort(Comparator.comparing(vehicle -> vehicle.func_110124_au().toString()));
        return result;
    }

    /**
     * Structure cells plus the cells of every gear payload that is present but not materialized:
     * 40 structure cells and one captured 6-cell payload give 46, while materialized payloads add
     * nothing.
     */
    private static int owned(EntityGroundVehicle vehicle) {
        int cells = vehicle.structure.cells.size();
        for (TileEntity tile : vehicle.view.tiles.values()) {
            if (tile instanceof GearTileEntity && ((GearTileEntity) tile).payload() != null
                    && !((GearTileEntity) tile).payload().materialized()) {
                cells += ((GearTileEntity) tile).payload().blocks.cells.size();
            }
        }
        return cells;
    }

    /**
     * Builds a UUID/generation/cell-count string per vehicle for use in failure labels.
     */
    private static String summary(List<EntityGroundVehicle> vehicles) {
        StringBuilder result = new StringBuilder();
        for (EntityGroundVehicle vehicle : vehicles) {
            result.append(vehicle.func_110124_au()).append('/')
                    .append(vehicle.couplerAssociationGeneration()).append('/')
                    .append(vehicle.structure.cells.size()).append("cells ");
        }
        return result.toString();
    }

    /**
     * Requires unique UUIDs, with no output mid-transfer or ownership-blocked and each coupler
     * scope ready. With independent set, each output needs a distinct non-null generation, every
     * head released with an association that permits it unpaired under that owner and scope, and
     * no parking pairs. Totals across all outputs must be exactly two chests, 18 cargo items in
     * their first slots, one unmaterialized payload, and the OwnedCells count from the journal
     * point.
     */
    private static void receipts(List<EntityGroundVehicle> vehicles,
            boolean independent) {
        Set<UUID> ids = new HashSet<>();
        // Shared across all vehicles, so one generation appearing on two outputs fails.
        Set<UUID> scopes = new HashSet<>();
        int chests = 0, diamonds = 0, payloads = 0, cells = 0;
        for (EntityGroundVehicle vehicle : vehicles) {
            need(ids.add(vehicle.func_110124_au()), "no duplicate usable UUID/identity");
            need(!vehicle.transferInProgress && !vehicle.ownershipBlocked
                    && vehicle.couplerScopeReady(), "actual world-owned output usable");
            cells += owned(vehicle);
            if (independent) {
                UUID scope = vehicle.couplerAssociationGeneration();
                need(scope != null && scopes.add(scope), "independent output generations");
                VehicleArmCouplers.Snapshot heads = VehicleArmCouplers.observe(vehicle);
                for (VehicleArmCouplers.Head head : heads.heads) {
                    need(head.released && head.association != null
                            && head.association.permitsUnpaired(
                                    head.association.head, vehicle.func_110124_au(), scope),
                            "released head proof belongs to final owner");
                }
                need(VehicleArmCouplerPairs.discoverForParking(heads).pairs.isEmpty(),
                        "released outputs do not rejoin");
            }
            for (TileEntity tile : vehicle.view.tiles.values()) {
                if (tile instanceof TileEntityChest) {
                    chests++;
                    ItemStack stack = ((TileEntityChest) tile).func_70301_a(0);
                    need(stack.func_77973_b() == Items.field_151045_i,
                            "exact cargo item");
                    diamonds += stack.func_190916_E();
                }
                if (tile instanceof GearTileEntity
                        && ((GearTileEntity) tile).payload() != null
                        && !((GearTileEntity) tile).payload().materialized()) {
                    payloads++;
                }
            }
        }
        // Example: chests holding 9 and 9 items total 18 and pass, while a payload counted on both
        // outputs gives 2 and fails.
        need(chests == 2 && diamonds == 18 && payloads == 1
                && cells == metadata.func_74762_e("OwnedCells"),
                "all scene physical cells/cargo18/captured payload exactly once");
    }

    /**
     * Copies private articulation state by reflection. The yaw and pitch arrays become an Angles
     * list of pairs, and each matrix becomes its r values followed by x, y and z, so nine r values
     * give 12 doubles. Stored compounds are compared whole, so order and exact values matter.
     */
    private static NBTTagCompound cachedArticulation(EntityGroundVehicle vehicle)
            throws Exception {
        NBTTagCompound state = new NBTTagCompound();
        state.func_186854_a("UUID", vehicle.func_110124_au());
        double[] yaw = (double[]) field(vehicle.articulation, "yaw");
        double[] pitch = (double[]) field(vehicle.articulation, "pitch");
        NBTTagList angles = new NBTTagList();
        for (int i = 0; i < yaw.length; i++) {
            NBTTagCompound angle = new NBTTagCompound();
            angle.func_74780_a("Yaw", yaw[i]);
            angle.func_74780_a("Pitch", pitch[i]);
            angles.func_74742_a(angle);
        }
        state.func_74782_a("Angles", angles);
        Object[] matrices =
                (Object[]) field(vehicle.articulation, "matrices");
        NBTTagList headMatrices = new NBTTagList();
        for (Object object : matrices) {
            RigidTransform transform = (RigidTransform) object;
            NBTTagList matrix = new NBTTagList();
            for (double value : transform.r) {
                matrix.func_74742_a(new NBTTagDouble(value));
            }
            matrix.func_74742_a(new NBTTagDouble(transform.x));
            matrix.func_74742_a(new NBTTagDouble(transform.y));
            matrix.func_74742_a(new NBTTagDouble(transform.z));
            headMatrices.func_74742_a(matrix);
        }
        state.func_74782_a("Matrices", headMatrices);
        return state;
    }

    /**
     * Replays one gear's step from its current phase to next without applying it, and reports the
     * first obstruction. Each piece whose box changes and has a nonzero func_72320_b is swept and
     * checked with GearGeometry.foreign; that check is skipped when articulation constrains the
     * arm. The box is then placed in world space with half-bounds offsets, tested with
     * func_175706_a, and tested for world collision boxes. The first hit sets Kind to foreign,
     * cold or world; none means every piece passed.
     */
    private static NBTTagCompound prepass(EntityGroundVehicle vehicle,
            GearTileEntity gear, double next) {
        double current = gear.progress();
        boolean target = gear.target();
        VehicleStructure before = vehicle.structure;
        NBTTagCompound trace = new NBTTagCompound();
        trace.func_74772_a("Arm", gear.func_174877_v().func_177986_g());
        trace.func_74780_a("Phase", current);
        trace.func_74780_a("Next", next);
        trace.func_74757_a("Operational", gear.isOperational());
        trace.func_74757_a("Held", gear.parkingHeld());
        List<AxisAlignedBB> currentBoxes = GearGeometry.boxes(gear, current);
        List<AxisAlignedBB> nextBoxes = GearGeometry.boxes(gear, next);
        boolean constrained =
                vehicle.articulation.constrainsArm(gear.func_174877_v());
        trace.func_74757_a("Constrained", constrained);
        VehiclePose pose = new VehiclePose(vehicle.field_70165_t,
                vehicle.field_70163_u, vehicle.field_70161_v, vehicle.field_70177_z);
        for (int piece = 0; piece < nextBoxes.size(); piece++) {
            AxisAlignedBB pathBox = nextBoxes.get(piece);
            if (currentBoxes.get(piece).equals(pathBox)
                    || pathBox.func_72320_b() == 0.0) {
                continue;
            }
            AxisAlignedBB local = GearGeometry.swept(gear, piece,
                    currentBoxes.get(piece), pathBox, current, next);
            List<AxisAlignedBB> foreign = constrained ? Collections.emptyList()
                    : GearGeometry.foreign(vehicle.view, gear, local);
            if (!foreign.isEmpty()) {
                trace.func_74778_a("Kind", "foreign");
                trace.func_74768_a("Piece", piece);
                trace.func_74782_a("Swept", box(local));
                trace.func_74782_a("Boxes", boxes(foreign));
                trace.func_74768_a("BoxCount", foreign.size());
                break;
            }
            // This local hides the static world field inside the loop; the checks below use the
            // vehicle's own world.
            AxisAlignedBB world = pose.world(local,
                    vehicle.structure.bounds.field_72336_d / 2.0,
                    vehicle.structure.bounds.field_72334_f / 2.0);
            if (!vehicle.field_70170_p.func_175706_a(
                    new BlockPos(world.field_72340_a, world.field_72338_b,
                            world.field_72339_c),
                    new BlockPos(world.field_72336_d, world.field_72337_e,
                            world.field_72334_f), false)) {
                // The cold case records no Piece, unlike foreign and world.
                trace.func_74778_a("Kind", "cold");
                trace.func_74782_a("Swept", box(world));
                break;
            }
            List<AxisAlignedBB> obstacles =
                    vehicle.field_70170_p.func_184144_a(vehicle, world);
            if (!obstacles.isEmpty()) {
                trace.func_74778_a("Kind", "world");
                trace.func_74768_a("Piece", piece);
                trace.func_74782_a("Swept", box(world));
                trace.func_74782_a("Boxes", boxes(obstacles));
                trace.func_74768_a("BoxCount", obstacles.size());
                break;
            }
        }
        if (!trace.func_74764_b("Kind")) {
            trace.func_74778_a("Kind", "none");
        }
        // Proves the replay left the Source object, phase and target untouched.
        need(before == vehicle.structure && gear.progress() == current
                && gear.target() == target,
                "actual prepass replay does not mutate Source/phase/target");
        return trace;
    }

    /**
     * Writes the box's six coordinate fields, in a fixed order, as an NBT list of doubles.
     */
    private static NBTTagList box(AxisAlignedBB value) {
        NBTTagList result = new NBTTagList();
        for (double coordinate : new double[] {value.field_72340_a, value.field_72338_b,
                value.field_72339_c, value.field_72336_d, value.field_72337_e,
                value.field_72334_f}) {
            result.func_74742_a(new NBTTagDouble(coordinate));
        }
        return result;
    }

    /**
     * Keeps only the first eight boxes, which bounds the trace size; the full count is stored
     * separately as BoxCount.
     */
    private static NBTTagList boxes(List<AxisAlignedBB> values) {
        NBTTagList result = new NBTTagList();
        for (int i = 0; i < Math.min(8, values.size()); i++) result.func_74742_a(box(values.get(i)));
        return result;
    }

    /**
     * Called repeatedly after restart: false means not finished, true means all checks passed, and
     * any failed check throws. Calls are capped at 1199. The first call reloads the fixture
     * metadata and starts a 60-second deadline that every wait below uses.
     */
    public static boolean verify(WorldServer server, EntityPlayerMP actor)
            throws Exception {
        world = server;
        need(++ticks < 1200, "bounded normal cold recovery");
        if (metadata == null) {
            metadata = read(file(server));
            deadline = System.nanoTime() + 60_000_000_000L;
        }
        NBTTagCompound record = metadata.func_74775_l("Journal");
        UUID original = record.func_186857_a("Vehicle");
        UUID different = record.func_74775_l("Detached").func_186857_a("UUID");
        // The returned chunks are discarded; these lookups are made only for their effect before
        // the pending count is read.
        server.func_175726_f(position(record.func_74775_l("Before")));
        server.func_175726_f(position(record.func_74775_l("Detached")));
        // While any transfer is still pending, keep returning false until the deadline.
        if (VehicleCouplingTransfer.pendingCount(server) != 0) {
            need(System.nanoTime() < deadline, "ordinary recovery or genuine intent retry retires WAL");
            return false;
        }
        boolean secondCrash = phase().startsWith("verify2-");
        boolean expectCommit = phase().endsWith("committed");
        List<EntityGroundVehicle> owners = outputs(server);
        // Second-crash phases expect as many owners as the Stable list holds; committed phases
        // expect the original and detached outputs (2); rollback expects only the original (1).
        int expectedOwners = secondCrash
                ? metadata.func_150295_c("Stable", 10).func_74745_c()
                : expectCommit ? 2 : 1;
        // Runs once the expected owner count appears: the saved redstone file must be unchanged,
        // and each owner's first join snapshot must equal its expected evidence.
        if (!verified) {
            if (owners.size() != expectedOwners) {
                need(System.nanoTime() < deadline, "initial actual scene owner count: "
                        + summary(owners));
                return false;
            }
            need(read(server.func_72860_G().func_75758_b("evmevel_manual_redstone"))
                    .func_74775_l("data").equals(metadata.func_74775_l("ManualInput")),
                    "actual saved manual input unchanged");
            for (EntityGroundVehicle owner : owners) {
                NBTTagCompound expected;
                // Matches the owner to its Stable entry by UUID; if the UUID appears twice, the
                // last match is used.
                if (secondCrash) {
                    expected = null;
                    NBTTagList stable = metadata.func_150295_c("Stable", 10);
                    for (int index = 0; index < stable.func_74745_c(); index++) {
                        if (owner.func_110124_au().equals(
                                stable.func_150305_b(index).func_186857_a("UUID"))) {
                            expected = stable.func_150305_b(index);
                        }
                    }
                    need(expected != null, "required stable final owner identity");
                } else {
                    // Committed: the owner with the original UUID must match AfterEvidence and any
                    // other owner DetachedEvidence; rollback: BeforeEvidence.
                    expected = metadata.func_74775_l(expectCommit
                            ? owner.func_110124_au().equals(original)
                            ? "AfterEvidence" : "DetachedEvidence" : "BeforeEvidence");
                }
                NBTTagCompound preMotion = JOINED.get(owner);
                need(preMotion != null, "final actual world-owned instance observed before motion");
                need(preMotion.equals(expected),
                        "exact Source/scope/pose/phase/target at pre-motion join; differing keys=" + difference(expected, preMotion));
            }
            receipts(owners, secondCrash || expectCommit);
            // Rollback: the single owner must be the original with its Before generation, and the
            // detached UUID must not resolve; the result is persisted so later passes and files
            // carry it.
            if (!secondCrash && !expectCommit) {
                EntityGroundVehicle live = owners.get(0);
                need(live.func_110124_au().equals(original)
                        && Objects.equals(live.couplerAssociationGeneration(),
                        EntityGroundVehicle.readCouplerGeneration(
                                record.func_74775_l("Before")))
                        && craft(different) == null,
                        "initial exact-scope original rollback; detached unusable");
                metadata.func_74757_a("OriginalRollbackVerified", true);
                metadata.func_74782_a("RecoveredOriginal", JOINED.get(live));
                write(server, metadata);
                System.out.println("[evmevel] scoped-split-original-rollback PASS"
                        + " oneUsableOwner/exactOriginalScope/exactBeforeSourcePose/actualPendingUnlockRetained");
            }
            verified = true;
            // Non-second-crash phases end this call here, and the next call skips the one-time
            // block.
            if (!secondCrash) return false;
        }
        if (!secondCrash) {
            // Moves the actor near the original, first setting two field_71075_bZ flags and
            // calling func_71016_p when either flag is off.
            EntityGroundVehicle actualOriginal = craft(original);
            if (actualOriginal != null) {
                if (!actor.field_71075_bZ.field_75101_c
                        || !actor.field_71075_bZ.field_75100_b) {
                    actor.field_71075_bZ.field_75101_c = true;
                    actor.field_71075_bZ.field_75100_b = true;
                    actor.func_71016_p();
                }
                actor.func_70634_a(actualOriginal.field_70165_t + 2.0,
                        actualOriginal.field_70163_u + 3.0,
                        actualOriginal.field_70161_v + 2.0);
            }
            // After a rollback, a single owner is tolerated until the deadline while the retry
            // produces the second; in committed phases any other count fails at once.
            if (owners.size() != 2) {
                need(owners.size() == 1 && !expectCommit
                        && System.nanoTime() < deadline,
                        "genuine pending unlock produces exactly two usable outputs; all scene owners="
                        + summary(owners));
                return false;
            }
            receipts(owners, true);
            // Rollback retry: the failed detached UUID still does not resolve, the original UUID
            // survives, and no owner reuses the failed UUID or either staged generation from the
            // record.
            if (!expectCommit) {
                need(metadata.func_74767_n("OriginalRollbackVerified")
                        && craft(different) == null,
                        "rolled-back detached UUID never becomes usable");
                boolean retainedParent = false;
                for (EntityGroundVehicle retained : owners) {
                    retainedParent |= retained.func_110124_au().equals(original);
                    need(!retained.func_110124_au().equals(different),
                            "genuine retry uses a fresh detached UUID");
                    UUID retryScope = retained.couplerAssociationGeneration();
                    need(!retryScope.equals(EntityGroundVehicle.readCouplerGeneration(
                            record.func_74775_l("After")))
                            && !retryScope.equals(EntityGroundVehicle.readCouplerGeneration(
                            record.func_74775_l("Detached"))),
                            "new actual retry cannot reuse failed staged generations");
                }
                need(retainedParent, "retry retains original parent UUID");
                metadata.func_74757_a("GenuinePendingUnlockRetried", true);
            }
            boolean drivenSafe = true;
            NBTTagList observations = new NBTTagList();
            NBTTagList articulation = new NBTTagList();
            // For each owner, gears whose phase changes after one GearMotion.advance step
            // (arguments 1.0 and 24.0) are collected. The owner's articulation and collision cache
            // are then asked about that pose, and each step is replayed through prepass.
            for (EntityGroundVehicle owner : owners) {
                actor.func_70634_a(owner.field_70165_t + 2.0,
                        owner.field_70163_u + 3.0, owner.field_70161_v + 2.0);
                Map<BlockPos, Double> prepass = new LinkedHashMap<>();
                for (Map.Entry<BlockPos, TileEntity> slot : owner.view.tiles.entrySet()) {
                    if (slot.getValue() instanceof GearTileEntity) {
                        GearTileEntity gear = (GearTileEntity) slot.getValue();
                        double next = GearMotion.advance(gear.progress(),
                                gear.target(), 1.0, 24.0);
                        if (next != gear.progress()) prepass.put(slot.getKey(), next);
                    }
                }
                if (!prepass.isEmpty()) {
                    VehicleStructure source = owner.structure;
                    boolean permitted =
                            owner.articulation.permitsPose(owner.view, prepass);
                    boolean ready =
                            owner.collisionCache.readyForCanopyPose(owner.view, prepass);
                    need(source == owner.structure, "diagnostic readiness leaves Source identity unchanged");
                    boolean blocked = false;
                    NBTTagList observed = new NBTTagList();
                    for (Map.Entry<BlockPos, Double> operation : prepass.entrySet()) {
                        GearTileEntity gear = (GearTileEntity)
                                owner.view.tiles.get(operation.getKey());
                        NBTTagCompound trace =
                                prepass(owner, gear, operation.getValue());
                        observed.func_74742_a(trace);
                        blocked |= !"none".equals(trace.func_74779_i("Kind"));
                    }
                    metadata.func_74782_a("Prepass", observed);
                    // An owner whose articulation permits the pose while every trace reports none
                    // clears drivenSafe; an owner that refuses the pose, or has any blocked trace,
                    // passes.
                    drivenSafe &= !permitted || blocked;
                    // Diagnostic line on every 50th verify call.
                    if (ticks % 50 == 0) {
                        System.out.println("[evmevel] scoped-split-lastvalid owner="
                                + owner.func_110124_au() + " next=" + prepass
                                + " permits=" + permitted + " ready=" + ready
                                + " currentPrepassBlocked=" + blocked
                                + " witness=" + metadata.func_74781_a("Prepass")
                                + " obstruction=" + owner.articulation.lastObstruction
                                + " cacheWaits=" + owner.collisionCache.waits()
                                + " cacheFailure=" + owner.collisionCache.failure());
                    }
                }
                observations.func_74742_a(evidence(owner));
                articulation.func_74742_a(cachedArticulation(owner));
            }
            metadata.func_74782_a("ObservedOwners", observations);
            metadata.func_74782_a("Articulation", articulation);
            // Restarts the stability window whenever the observed evidence list changes.
            if (!observations.equals(lastStable)) {
                lastStable = observations;
                stableSince = server.func_82737_E();
            }
            // Waits until drivenSafe holds and the evidence has stayed unchanged for 50 world
            // ticks: with stableSince at 1000, time 1049 still waits and 1050 proceeds. At the
            // deadline the metadata is written before the check throws, so the diagnostics
            // survive.
            if (!drivenSafe || server.func_82737_E() - stableSince < 50L) {
                if (System.nanoTime() >= deadline) write(server, metadata);
                need(System.nanoTime() < deadline, "actual endpoint or witnessed safe refusal stable50ticks");
                return false;
            }
            // A later verify2- phase reads Stable for its owner count and per-owner expectations.
            metadata.func_74782_a("Stable", observations);
            metadata.func_74772_a("StableWorldTicks", server.func_82737_E() - stableSince);
            write(server, metadata);
        } else {
            // Second-crash phases only recheck the receipts, requiring independent outputs.
            receipts(owners, true);
        }

        // Saves every owner's chunk plus the Before and Detached chunks before reporting success.
        Set<Chunk> chunks = new LinkedHashSet<>();
        for (EntityGroundVehicle owner : owners) chunks.add(server.func_175726_f(owner.func_180425_c()));
        chunks.add(server.func_175726_f(position(record.func_74775_l("Before"))));
        chunks.add(server.func_175726_f(position(record.func_74775_l("Detached"))));
        checkpoint(server, chunks);
        System.out.println("[evmevel] arm-durable-recovery PASS " + phase()
                + " checks=" + checks + " readOnlyFinalIdentityJoin/SourceScopePose/cargo18"
                + "/twoIndependentReleasedOwners/stableCheckpoint originalRollback="
                + metadata.func_74767_n("OriginalRollbackVerified")
                + " genuineRetry=" + metadata.func_74767_n("GenuinePendingUnlockRetried"));
        return true;
    }

    /**
     * Returns the sorted keys present in either compound whose values differ or exist on one side
     * only, for the mismatch label.
     */
    private static Set<String> difference(NBTTagCompound expected, NBTTagCompound actual) {
        Set<String> result = new TreeSet<>(expected.func_150296_c());
        result.addAll(actual.func_150296_c());
        result.removeIf(key -> Objects.equals(expected.func_74781_a(key), actual.func_74781_a(key)));
        return result;
    }

    /**
     * Only OBSERVER is ever created.
     */
    private VehicleScopedSplitColdChecks() {}
}
