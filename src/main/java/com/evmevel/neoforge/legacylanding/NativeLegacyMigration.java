/*
 * Converts a wheeled legacy landing gear into the modular gear layout through one cell-transaction
 * maintenance operation. `request` captures the root's owned cells and the modular destination
 * cells, builds before and after snapshots, submits them, and records the returned operation in
 * `PENDING` under the level and owner identity. The transaction system then drives the `FAMILY`
 * callbacks: `readRecipe` checks the snapshots offline, `authorizeMaintenance` re-checks the live
 * world, `stage` and `publish` write each cell, and `released` sends updates, clears the pending
 * entry and tells the requester the outcome. Pending entries for a level are dropped when that
 * level unloads.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.neoforge.gear.NativeGearComponents;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearLegacyDestination;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeLegacyMigration {
    /**
     * 2 << 20 is 2 MiB (2,097,152 bytes). This per-tile byte cap is used for every captured or
     * synthesized cell and inside `LIMITS`.
     */
    private static final int TILE_BYTES = 2 << 20;
    /**
     * The same limits object is used for the before and after snapshots in `request` and is
     * returned by the family's `limits()`.
     */
    private static final NativeTransferSnapshot.Limits LIMITS = new NativeTransferSnapshot.Limits(
        566, TILE_BYTES, 16 << 20, 32 << 20);
    /**
     * These are the tile keys the landing gear itself writes. `pristine` accepts only these plus a
     * few empty or neutral extras.
     */
    private static final Set<String> OWN = Set.of("id", "x", "y", "z", "Progress",
        "ExtensionPixels", "GearSize", "RedstoneMode", "RedstoneChannel",
        "RedstoneChannels", "LastSignal", "GearHasOwner", "GearOwnerDistance",
        "GearOwnerX", "GearOwnerZ", "NativeLegacyLandingSchema",
        "NativeLegacyLandingIdentity", "NativeLegacyLandingRevision",
        "NativeLegacyProxyUpgrade");
    private NativeLegacyMigration() {}

    /**
     * Every validation in this class goes through here, so any failed check surfaces as an
     * `IllegalArgumentException` carrying the given reason.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalArgumentException(why);
    }

    // Only the landing gear's own keys, empty attachment containers and an unset keepPacked flag are allowed.
    private static boolean pristine(CompoundTag tag) {
        // An empty tag passes. Any unlisted key, a listed container that is non-empty or of
        // another tag type, or a keepPacked that is set makes the tag non-pristine.
        for (String key : tag.getAllKeys()) {
            if (OWN.contains(key)) continue;
            if (Set.of("components", "NeoForgeData", "ForgeCaps",
                "neoforge:attachments").contains(key)
                && tag.contains(key, Tag.TAG_COMPOUND)
                && tag.getCompound(key).isEmpty()) continue;
            if (key.equals("keepPacked")
                && tag.contains(key, Tag.TAG_BYTE)
                && tag.getByte(key) == 0) continue;
            return false;
        }
        return true;
    }

    /**
     * Does a linear scan and returns the first cell at `pos`. The root's before-image must be
     * among the cells, otherwise the whole recipe is rejected.
     */
    private static NativeRawCell at(List<NativeRawCell> cells, BlockPos pos) {
        return cells.stream().filter(c -> c.pos.equals(pos)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Missing legacy root before-image"));
    }

    /**
     * Derives the modular destination from the root's before-image alone. For example, with 40
     * pixels the endpoint is 2.5 blocks and the column height is (40+15)/16 = 3. With 0 pixels the
     * height is clamped to 1 and the gear counts as not deployed.
     */
    private static NativeGearLegacyDestination.Column column(NativeCellTransactions.Header h,
                                                            List<NativeRawCell> before) {
        NativeRawCell source = at(before, h.root());
        // The root must be the wheel block in its upper (non-LOWER) state and must carry a tile,
        // since the saved data is read from it.
        require(source.state.getBlock() == NativeLegacyLandingBindings.BLOCKS
                .get(NativeLegacyLandingKind.WHEEL) && !source.state.getValue(
                    NativeLegacyLandingBlock.LOWER) && source.hasTile(),
            "Migration needs the permanent wheeled root");
        CompoundTag raw = source.tile();
        require(pristine(raw),
            "Opaque legacy ownership remains in its original family");
        NativeLegacyLandingData.State saved = NativeLegacyLandingData.read(raw);
        // The root must be unowned, not flagged legacy, and its saved identity must match the
        // transaction owner.
        require(!saved.legacy() && !saved.owned()
            && h.owner().equals(saved.identity()), "Migration root identity changed");
        NativeLegacyLandingData.Configuration settings = saved.configuration();
        float endpoint = source.state.getValue(NativeLegacyLandingBlock.EXTENDED)
            ? settings.pixels() / 16.0F : 0.0F;
        // The conversion only runs while the gear rests at its endpoint (full extension or zero),
        // within a 0.0001 tolerance, so no partial travel is lost.
        require(Math.abs(saved.progress() - endpoint) < 0.0001,
            "Wait for the exact telescopic endpoint");
        boolean large = settings.size() >= 3;
        boolean deployed = source.state.getValue(NativeLegacyLandingBlock.EXTENDED)
            && settings.pixels() > 0;
        var facing = source.state.getValue(NativeLegacyLandingBlock.FACING);
        BlockPos root = h.root();
        // Large modular parts are anchored at a facing-dependent corner of the 2x2 footprint.
        if (large) root = switch (facing) {
            // North, and any other facing value, keep the root as the anchor.
            case EAST -> root.east();
            case SOUTH -> root.east().south();
            case WEST -> root.south();
            default -> root;
        };
        // The column keeps the root's trigger mode, channels and identity, so the modular gear
        // inherits the same redstone inputs.
        return new NativeGearLegacyDestination.Column(root, facing, large,
            Math.max(1, (settings.pixels() + 15) / 16), deployed,
            settings.mode(), settings.channels(), saved.identity());
    }

    /**
     * Holds the validated destination column, every covered position in sorted order, and the
     * legacy cells that will be retired or overwritten.
     */
    private record Recipe(NativeGearLegacyDestination.Column column, List<BlockPos> cells,
                          Set<BlockPos> legacy) {}

    /**
     * Callbacks the transaction system invokes for this migration family. Each one reads or checks
     * the `Recipe` built by `readRecipe`.
     */
    private static final NativeCellTransactions.MaintenanceFamily<Recipe> FAMILY =
        new NativeCellTransactions.MaintenanceFamily<>() {
        public ResourceLocation id() {
            return ResourceLocation.parse("evmevel:legacy_wheeled_landing");
        }

        public NativeTransferSnapshot.Limits limits() {
            return LIMITS;
        }

        // Rebuilds and validates a recipe from stored snapshots. The raw payload must be exactly
        // {Schema:1}, and the held cells must equal the before-image positions. Each legacy block
        // must be a pristine wheel lying in the 3x3 column from the root down to five layers
        // below. The saved reservation must be fully covered, and every cell outside the modular
        // destination must become plain air.
        public Recipe readRecipe(HolderLookup.Provider registries,
                                 NativeCellTransactions.Header h,
                                 NativeTransferSnapshot b,
                                 NativeTransferSnapshot a,
                                 Set<BlockPos> held,
                                 CompoundTag raw) {
            require(raw.getAllKeys().equals(Set.of("Schema"))
                && raw.contains("Schema", Tag.TAG_INT)
                && raw.getInt("Schema") == 1, "Unknown legacy migration recipe");
            Set<BlockPos> positions = new HashSet<>();
            for (NativeRawCell c : b.cells()) positions.add(c.pos);
            require(held.equals(positions), "Migration authority exceeds exact cell coverage");
            NativeGearLegacyDestination.Column column = column(h, b.cells());
            Set<BlockPos> legacy = new HashSet<>();
            for (NativeRawCell c : b.cells()) {
                if (c.state.getBlock() instanceof NativeLegacyLandingBlock) {
                    require(c.state.getBlock() == NativeLegacyLandingBindings.BLOCKS
                        .get(NativeLegacyLandingKind.WHEEL) && c.hasTile()
                        && pristine(c.tile()), "Unrecognized legacy migration source");
                    // Casting to long keeps the coordinate subtraction from overflowing at extreme
                    // positions. The check spans 3 x 3 x 6 = 54 possible cells.
                    require(Math.abs((long) c.pos.getX() - h.root().getX()) <= 1L
                        && Math.abs((long) c.pos.getZ() - h.root().getZ()) <= 1L
                        && c.pos.getY() <= h.root().getY()
                        && h.root().getY() - c.pos.getY()
                            <= 5, "Legacy source outside54-cell closure");
                    legacy.add(c.pos);
                    NativeLegacyLandingData.State d =
                        NativeLegacyLandingData.read(c.tile());
                    // Only the root may be unowned. Each helper must be owned, be in the LOWER
                    // state, and have owner offsets that lead exactly back to the root.
                    require(h.owner().equals(d.identity()) && (c.pos.equals(h.root())
                        ? !d.owned() : d.owned() && c.state.getValue(
                            NativeLegacyLandingBlock.LOWER)
                            && c.pos.offset(d.ownerX(), d.ownerY(), d.ownerZ())
                                .equals(h.root())), "Legacy helper belongs to another owner");
                }
            }
            NativeRawCell source = at(b.cells(), h.root());
            NativeLegacyLandingData.State own =
                NativeLegacyLandingData.read(source.tile());
            // Takes the larger of the saved progress and the state's endpoint, so cells reserved
            // for either position must be present in the legacy set.
            for (LegacyLandingLayout.Offset offset : LegacyLandingLayout.reserved(Math.max(
                    own.progress(), source.state.getValue(
                        NativeLegacyLandingBlock.EXTENDED)
                        ? own.configuration().pixels() / 16.0F : 0.0F),
                    own.configuration().size())) {
                require(legacy.contains(h.root().offset(offset.x, offset.y, offset.z)),
                    "Incomplete saved legacy reservation");
            }
            Set<BlockPos> gear = NativeGearLegacyDestination.validate(
                registries, column, b.cells(), a.cells());
            // Before and after cells are paired by index; `request` builds both lists from the
            // same sorted position set.
            for (int i = 0; i < b.cells().size(); i++) {
                NativeRawCell x = b.cells().get(i), y = a.cells().get(i);
                if (!gear.contains(x.pos)) require(legacy.contains(x.pos)
                    && y.state.isAir() && !y.hasTile(),
                    "Extra mutation outside typed legacy retirement");
            }
            // Positions are sorted by `BlockPos` natural order, which gives `released` a stable
            // iteration order.
            return new Recipe(column, positions.stream().sorted().toList(),
                Set.copyOf(legacy));
        }

        // Re-checks the live world just before any cell changes. The root entity must still be the
        // current physical wheel root with the same identity and no foreign data. Its settings and
        // endpoint must still match the recipe's column. The live ownership closure must equal the
        // recorded legacy set, and both mounts must present a sturdy downward face.
        public void authorizeMaintenance(ServerLevel world,
                                         NativeCellTransactions.Header h,
                                         Recipe recipe) {
            NativeGearLegacyDestination.Column column = recipe.column;
            require(NativeLegacyLandingBlock.loaded(world, h.root())
                && world.getBlockEntity(h.root()) instanceof NativeLegacyLandingEntity,
                "Legacy root unavailable");
            NativeLegacyLandingEntity root = (NativeLegacyLandingEntity)
                world.getBlockEntity(h.root());
            require(root.current() && root.physicalRoot()
                && root.kind() == NativeLegacyLandingKind.WHEEL
                && root.identity().equals(h.owner()) && root.pristine(),
                "Legacy physical ownership changed");
            NativeLegacyLandingData.Configuration c = root.settings();
            // Compares through the same size and extender rules the modular side uses, so a
            // settings edit made after submission fails authorization.
            require(c.mode() == column.trigger() && c.channels().equals(column.channels())
                && LegacyLandingSettings.usesLargeModularParts(c.size()) == column.large()
                && LegacyLandingSettings.modularExtenders(c.pixels()) == column.height()
                && Math.abs(root.progress() - root.targetDistance()) < 0.0001
                && (root.extended() && c.pixels() > 0) == column.deployed(),
                "Legacy endpoint/input changed");
            // The legacy closure is the 3x3 column from the root down six layers.
            Set<BlockPos> current = new HashSet<>();
            // Every one of the 54 closure cells must be loaded; only the root and helpers the root
            // accepts are collected.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                for (int depth = 0; depth <= 5; depth++) {
                    BlockPos pos = h.root().offset(x, -depth, z);
                    require(NativeLegacyLandingBlock.loaded(world, pos),
                        "Load complete legacy ownership closure");
                    BlockEntity tile = world.getBlockEntity(pos);
                    if (tile == root || tile instanceof NativeLegacyLandingEntity helper
                        && root.ownHelper(helper)) current.add(pos);
                }
            require(current.equals(recipe.legacy), "Legacy ownership closure changed");
            // The `TreeSet` removes the duplicate when the modular anchor equals the root, for
            // example on a small or north-facing gear, so that mount is checked once.
            for (BlockPos mount : new TreeSet<>(List.of(h.root().above(),
                    column.rootPos().above()))) require(NativeLegacyLandingBlock
                .loaded(world, mount) && world.getBlockState(mount).isFaceSturdy(
                world, mount, Direction.DOWN), "Complete the source and modular mounting supports");
        }

        // Rollback restores the before-images and needs no support. A forward commit still
        // requires a sturdy block above the modular anchor.
        public boolean additionalMatches(ServerLevel world,
                                         NativeCellTransactions.Header h, boolean rollback,
                                         Recipe recipe) {
            if (rollback) return true;
            BlockPos mount = recipe.column.rootPos().above();
            return NativeLegacyLandingBlock.loaded(world, mount)
                && world.getBlockState(mount).isFaceSturdy(world, mount, Direction.DOWN);
        }

        // Delegates to the cell, treating live non-inert legacy or modular gear entities as
        // blocking, and compares tile data with the lenient `same`.
        public BlockEntity stage(ServerLevel world, NativeCellTransactions.Header h,
                                 NativeRawCell c, Recipe r) {
            return c.stage(world, t -> t instanceof NativeLegacyLandingEntity old && !old.inert()
                || t instanceof NativeGearEntity gear && !gear.inert(), NativeLegacyMigration::same);
        }

        public boolean same(CompoundTag a, CompoundTag b) {
            return NativeLegacyMigration.same(a, b);
        }

        // Writes one after-image with gear break handling and legacy footprint cleanup suppressed,
        // so neither reacts to the half-converted column. The lease allows a single write at this
        // position for the scope's duration.
        public void publish(ServerLevel world, NativeCellTransactions.Header h,
                            NativeRawCell before, NativeRawCell after,
                            BlockEntity staged,
                            NativeTransferHolds.Lease lease, Recipe r) {
            NativeGearComponents.withoutBreak(() ->
                NativeLegacyFootprints.withoutCleanup(world, h.root(), () -> {
                    try (NativeTransferHolds.Scope scope = lease.allowOnce(after.pos)) {
                        // Flag 16 (UPDATE_KNOWN_SHAPE) on its own sends no neighbour or client
                        // updates; `released` sends those once all cells are written. A refused
                        // placement aborts by throwing.
                        if (world.getBlockState(after.pos) != after.state
                            && !world.setBlock(after.pos, after.state, 16))
                            throw new IllegalStateException("Legacy conversion cell refused");
                    }
                    // The old block entity is removed before the staged one is installed. A cell
                    // with no after tile has any leftover entity removed.
                    if (after.hasTile()) {
                        world.removeBlockEntity(after.pos);
                        world.setBlockEntity(staged);
                        staged.setChanged();
                    } else if (world.getBlockEntity(after.pos) != null)
                        world.removeBlockEntity(after.pos);
                    world.getChunkAt(after.pos).setUnsaved(true);
                }));
            // The test hook runs only when a fault consumer is set and the system property is
            // true.
            if (fault != null && Boolean.getBoolean("evmevel.legacyMigrationChecks"))
                fault.accept(h, after);
        }

        // Runs after commit or rollback. Each loaded cell is collected to its controlling legacy
        // root or modular controller; identity sets keep each controller once. Clients and
        // neighbours are then notified per cell, legacy roots are queued and gears rebuilt.
        // Finally the pending entry is removed and, if the requester is online, a result message
        // is sent.
        public void released(ServerLevel world, NativeCellTransactions.Header h,
                             boolean rollback, String error, Recipe recipe) {
            Set<NativeGearEntity> gears = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<NativeLegacyLandingEntity> legacy =
                Collections.newSetFromMap(new IdentityHashMap<>());
            for (BlockPos pos : recipe.cells) {
                if (!NativeLegacyLandingBlock.loaded(world, pos)) continue;
                BlockEntity tile = world.getBlockEntity(pos);
                if (tile instanceof NativeLegacyLandingEntity old) {
                    NativeLegacyLandingEntity root = old.physical();
                    if (root != null) legacy.add(root);
                } else if (tile instanceof NativeGearEntity gear) {
                    NativeGearEntity root = gear.controllerEntity();
                    if (root != null) gears.add(root);
                }
                BlockState state = world.getBlockState(pos);
                // Flag 2 pushes the final state to clients. This was deliberately withheld during
                // `publish`.
                world.sendBlockUpdated(pos, state, state, 2);
                world.updateNeighborsAt(pos, state.getBlock());
            }
            for (NativeLegacyLandingEntity root : legacy) NativeLegacyUpdates.queue(root);
            for (NativeGearEntity root : gears) root.requestRebuild();
            Map<UUID, Pending> pending = PENDING.get(world);
            if (pending == null) return;
            Pending result = pending.remove(h.owner());
            // The per-level map is dropped once empty, so an idle level keeps no entry.
            if (pending.isEmpty()) PENDING.remove(world);
            if (result == null || result.requester == null
                || !(world.getServer().getPlayerList().getPlayer(result.requester)
                    instanceof ServerPlayer player)) return;
            String message = rollback
                ? "Landing gear conversion rolled back. " + error
                : "Stationary landing gear conversion complete at "
                    + recipe.column.rootPos().toShortString() + ".";
            player.sendSystemMessage(Component.literal(message));
        }
    };

    /**
     * Pairs a submitted operation with an optional requester, which `notifyOnCompletion` may set
     * after submission.
     */
    private static final class Pending {
        final NativeCellTransactions.Operation<?> operation;
        UUID requester;

        Pending(NativeCellTransactions.Operation<?> operation) {
            this.operation = operation;
        }
    }

    /**
     * Keyed by level identity, then owner UUID. At most one operation is tracked per owner, and
     * `request` returns it instead of submitting again.
     */
    private static final Map<ServerLevel, Map<UUID, Pending>> PENDING =
        new IdentityHashMap<>();
    /**
     * Test hook called from `publish`.
     */
    static BiConsumer<NativeCellTransactions.Header, NativeRawCell> fault;

    /**
     * Returns the operation still in flight for this root's identity, or null when none is
     * recorded.
     */
    static NativeCellTransactions.Operation<?> pending(NativeLegacyLandingEntity root) {
        Map<UUID, Pending> pending = PENDING.get(root.getLevel());
        Pending request = pending == null ? null : pending.get(root.identity());
        return request == null ? null : request.operation;
    }

    /**
     * Does nothing when no operation is pending. A second call replaces the earlier requester, so
     * only the last one is messaged.
     */
    static void notifyOnCompletion(NativeLegacyLandingEntity root,
                                    ServerPlayer requester) {
        Map<UUID, Pending> pending = PENDING.get(root.getLevel());
        Pending request = pending == null ? null : pending.get(root.identity());
        if (request != null) request.requester = requester.getUUID();
    }

    /**
     * Registers at highest priority during server start, and only when the legacy bindings are
     * enabled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void register(ServerStartingEvent event) {
        if (NativeLegacyLandingBindings.enabled())
            NativeCellTransactions.registerMaintenance(FAMILY);
    }

    /**
     * Builds and submits the migration for a live wheel root, or returns its already-pending
     * operation. The order matters: the destination column is validated from the root alone first,
     * then the owned closure is gathered, and then the modular targets are checked for clearance.
     * Only after that are full before and after images captured.
     */
    public static NativeCellTransactions.Operation<?> request(NativeLegacyLandingEntity root) {
        require(root.getLevel() instanceof ServerLevel && root.current()
            && root.physicalRoot() && root.kind() == NativeLegacyLandingKind.WHEEL,
            "Legacy migration owner unavailable");
        ServerLevel world = (ServerLevel) root.getLevel();
        // `computeIfAbsent` guarantees the per-level map exists, which the put after submission
        // relies on.
        Pending existing = PENDING.computeIfAbsent(world, w -> new HashMap<>())
            .get(root.identity());
        if (existing != null) return existing.operation;
        require(root.pristine(), "Opaque legacy ownership remains untouched");
        NativeRawCell source = capture(world, root.getBlockPos());
        // A fresh random transaction id is paired with the family id, root position, owner
        // identity and the maintenance actor.
        NativeCellTransactions.Header h = new NativeCellTransactions.Header(
            UUID.randomUUID(), FAMILY.id(), root.getBlockPos(), root.identity(),
            NativeCellTransactions.MAINTENANCE_ACTOR, false);
        // Checks the root's endpoint and data before scanning the wider column, using a single
        // before-image.
        NativeGearLegacyDestination.Column input = column(h, List.of(source));
        TreeSet<BlockPos> owned = new TreeSet<>();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            for (int depth = 0; depth <= 5; depth++) {
                BlockPos pos = root.getBlockPos().offset(x, -depth, z);
                require(NativeLegacyLandingBlock.loaded(world, pos),
                    "Load every legacy source cell");
                BlockEntity tile = world.getBlockEntity(pos);
                if (tile == root || tile instanceof NativeLegacyLandingEntity helper
                    && root.ownHelper(helper)) {
                    require(tile == root
                        || ((NativeLegacyLandingEntity) tile).pristine(),
                        "Opaque helper retained");
                    owned.add(pos);
                }
            }
        List<NativeRawCell> targets = NativeGearLegacyDestination.prepare(
            world, List.of(input));
        Map<BlockPos, NativeRawCell> afterMap = new HashMap<>();
        for (NativeRawCell cell : targets) {
            // Each destination cell must be one of the owned legacy cells, empty air without an
            // entity, or an existing modular gear entity.
            require(owned.contains(cell.pos) || world.getBlockState(cell.pos).isAir()
                && world.getBlockEntity(cell.pos) == null
                || world.getBlockEntity(cell.pos) instanceof NativeGearEntity,
                "Clear the complete modular destination");
            afterMap.put(cell.pos, cell);
        }
        TreeSet<BlockPos> positions = new TreeSet<>(owned);
        positions.addAll(afterMap.keySet());
        // Legacy cells not covered by the modular destination are retired to air.
        List<NativeRawCell> before = new ArrayList<>(), after = new ArrayList<>();
        for (BlockPos pos : positions) {
            before.add(capture(world, pos));
            // A legacy cell outside the destination gets an air after-image with no tile.
            after.add(afterMap.getOrDefault(pos, new NativeRawCell(pos,
                Blocks.AIR.defaultBlockState(), null, TILE_BYTES)));
        }
        CompoundTag raw = new CompoundTag();
        raw.putInt("Schema", 1);
        NativeCellTransactions.Request request =
            new NativeCellTransactions.Request(root.getBlockPos(), root.identity(),
                new NativeTransferSnapshot(before, LIMITS),
                new NativeTransferSnapshot(after, LIMITS), positions, raw);
        // Only a non-null operation is recorded; a null result leaves nothing pending.
        var op = NativeCellTransactions.submitMaintenance(world, FAMILY, request);
        if (op != null) PENDING.get(world).put(root.identity(), new Pending(op));
        return op;
    }

    /**
     * Captures the current state and full tile save, including id and coordinates, for one loaded
     * cell. Any unloaded cell aborts the capture.
     */
    private static NativeRawCell capture(ServerLevel world, BlockPos pos) {
        require(NativeLegacyLandingBlock.loaded(world, pos), "Load every migration cell");
        BlockEntity tile = world.getBlockEntity(pos);
        return new NativeRawCell(pos, world.getBlockState(pos),
            tile == null ? null : tile.saveWithFullMetadata(world.registryAccess()),
            TILE_BYTES);
    }

    // Compares tile data, ignoring a cleared keepPacked flag and an empty NeoForgeData tag.
    private static boolean same(CompoundTag expected, CompoundTag actual) {
        // Identical tags, or both null, match at once; exactly one null never matches.
        if (Objects.equals(expected, actual)) return true;
        if (expected == null || actual == null) return false;
        // Works on copies, so normalizing keepPacked and NeoForgeData never alters the caller's
        // tags.
        CompoundTag a = expected.copy(), b = actual.copy();
        for (CompoundTag tag : List.of(a, b)) {
            if (tag.contains("keepPacked", Tag.TAG_BYTE)
                && tag.getByte("keepPacked") == 0) tag.remove("keepPacked");
            if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)
                && tag.getCompound("NeoForgeData").isEmpty())
                tag.remove("NeoForgeData");
        }
        return a.equals(b);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Drops every pending entry for the unloading server level, so pending operations for it
        // stop being tracked and no completion message will reach the requester.
        if (event.getLevel() instanceof ServerLevel world) PENDING.remove(world);
    }
}
