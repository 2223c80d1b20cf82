/*
 * Queues scan and restore requests for Turntable controllers and runs them through the shared
 * NativeCellTransactions system on server ticks. A scan stores the prism's blocks in the
 * controller's tile data as a capture and leaves those cells air. A restore writes the capture
 * back, turned to a chosen quarter heading, into empty cells and removes the capture from the
 * controller. prepare builds paired before and after snapshots with the controller first, request
 * queues them, and tick submits them; FAMILY then decodes the recipe, checks it against those
 * snapshots, authorizes the player, stages and publishes each cell, and reports the outcome.
 * QUEUED is static state shared by every level, limited to eight entries and 128 MiB of retained
 * snapshot bytes.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeTurntableTransfers {
    /**
     * 8 MiB, used as the per-cell allowance for every NativeRawCell this class builds and as the
     * second argument of LIMITS.
     */
    private static final int TILE_BYTES = 8_388_608;
    private static final NativeTransferSnapshot.Limits LIMITS = new NativeTransferSnapshot.Limits(
            16_385, TILE_BYTES, 16_777_216, 48 * 1_048_576
    );

    /**
     * Decoded form of a stored recipe; changed always starts with the controller position,
     * followed by the cells whose before and after differ.
     */
    record Receipt(boolean restoring, NativeTurntableCapture capture, List<BlockPos> changed) {}

    /**
     * The player is held weakly so a queued entry does not keep a departed player alive; bytes is
     * the before plus after retained size that counts toward the queue's byte limit.
     */
    private record Pending(
            WeakReference<ServerPlayer> actor,
            NativeCellTransactions.Request request,
            long bytes
    ) {}

    /**
     * Keyed by entity identity, not position, so two entity objects at the same position are
     * separate entries.
     */
    private static final Map<NativeTurntableEntity, Pending> QUEUED = new IdentityHashMap<>();

    /**
     * prepare calls this, so a controller that is already queued cannot be prepared or queued a
     * second time until its entry leaves QUEUED.
     */
    static boolean busy(ServerLevel world, NativeTurntableEntity owner) {
        return QUEUED.containsKey(owner)
                || NativeCellTransactions.busy(world, owner.getBlockPos(), owner.key());
    }

    /**
     * Checks run in order: entry count (at most 8), then prepare's own validation, then the byte
     * budget; any failure throws to the caller and nothing is queued.
     */
    static void request(NativeTurntableEntity owner, ServerPlayer actor, boolean restoring, int heading) {
        if (QUEUED.size() >= 8) throw new IllegalArgumentException("Turntable queue is full");
        NativeCellTransactions.Request request = prepare(owner, actor, restoring, heading);
        // Widened to long before adding so two large int sizes cannot overflow.
        long size = (long) request.before().retainedBytes + request.after().retainedBytes;
        long retained = QUEUED.values().stream().mapToLong(Pending::bytes).sum();
        // Example: with 100 MiB already queued, a 30 MiB request gives 130 MiB, which is over 128
        // MiB and is refused.
        if (retained + size > 128L * 1_048_576L) {
            throw new IllegalArgumentException("Turntable queue byte limit");
        }
        QUEUED.put(owner, new Pending(new WeakReference<>(actor), request, size));
        owner.status(restoring ? "Restore pending" : "Scan pending");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (QUEUED.isEmpty()) return;
        // Iterates over a copy because entries are removed from QUEUED inside the loop.
        for (NativeTurntableEntity owner : List.copyOf(QUEUED.keySet())) {
            // Owners of another server or a non-server level are skipped but stay queued.
            if (!(owner.getLevel() instanceof ServerLevel world)
                    || world.getServer() != event.getServer()) {
                continue;
            }
            Pending pending = QUEUED.get(owner);
            ServerPlayer actor = pending.actor().get();
            if (!owner.installed(world)) {
                // Dropped without any status message, because the controller is gone.
                QUEUED.remove(owner);
                continue;
            }
            try {
                if (actor != null && !actor.isRemoved()) {
                    if (NativeTurntableTransfers.submit(world, actor, pending.request()) != null) {
                        QUEUED.remove(owner);
                    }
                } else {
                    throw new IllegalArgumentException("Turntable actor left");
                }
            } catch (IllegalArgumentException refusal) {
                QUEUED.remove(owner);
                owner.status(refusal.getMessage());
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel world) {
            QUEUED.keySet().removeIf(owner -> owner.getLevel() == world);
        }
    }

    static void register() {
        // FAMILY must be registered here for NativeCellTransactions to decode and run this class's
        // requests.
        NativeCellTransactions.register(FAMILY);
    }

    static NativeCellTransactions.Request prepare(
            NativeTurntableEntity root,
            ServerPlayer actor,
            boolean restoring,
            int quarter
    ) {
        ServerLevel world = actor.serverLevel();
        if (!root.installed(world)
                || !NativeConfigurationAccess.canEditDialog(actor, root)
                || busy(world, root) || root.moving()) {
            throw new IllegalArgumentException("The Turntable controller is unavailable or busy");
        }
        // A restore needs an existing capture and a scan needs none, so scans and restores must
        // alternate.
        if (restoring != (root.capture() != null)) {
            throw new IllegalArgumentException(restoring
                    ? "Scan the Surface first" : "Restore the captured contents before scanning");
        }

        BlockPos pos = root.getBlockPos();
        NativeTurntableCapture capture = restoring
                ? root.capture()
                : NativeTurntableCapture.prepare(
                        world, pos, root.key(), root.facing(), root.settings().height, actor
                );
        Map<BlockPos, NativeRawCell> endpoint =
                restoring ? cells(capture.atHeading(quarter)) : Map.of();
        Map<BlockPos, NativeRawCell> originals = cells(capture.blocks());
        capture.prism().requireLoaded(world);

        CompoundTag rootBefore = root.saveWithFullMetadata(world.registryAccess());
        CompoundTag rootAfter = rootBefore.copy();
        // On restore the after tag drops the capture and resets the angle to 0; decode re-applies
        // the same reset when it compares the controller tags.
        if (restoring) {
            rootAfter.remove("TurntableCapture");
            rootAfter.putDouble("TurntableAngle", 0.0);
        } else {
            NativeTurntableVisual.project(capture, pos, world.registryAccess());
            rootAfter.put("TurntableCapture", capture.save());
        }

        ArrayList<NativeRawCell> before = new ArrayList<>();
        ArrayList<NativeRawCell> after = new ArrayList<>();
        before.add(new NativeRawCell(pos, root.getBlockState(), rootBefore, TILE_BYTES));
        after.add(new NativeRawCell(pos, root.getBlockState(), rootAfter, TILE_BYTES));

        // held is the full footprint: every Surface cell, the controller and every prism cell.
        // decode rebuilds this set and requires an exact match.
        HashSet<BlockPos> held = new HashSet<>(capture.surface().cells);
        held.add(pos);
        for (BlockPos p : capture.prism().cells()) {
            held.add(p);
            if (restoring) {
                BlockState current = world.getBlockState(p);
                // A restore may only write into plain air with no block entity; any other contents
                // refuse the whole request.
                if (!current.isAir() || world.getBlockEntity(p) != null) {
                    throw new IllegalArgumentException("Restore space occupied at " + p.toShortString());
                }
                before.add(new NativeRawCell(p, current, null, TILE_BYTES));
                after.add(endpoint.get(p));
            } else {
                NativeRawCell original = originals.get(p);
                before.add(original);
                // Cells that are already air are kept as they are, so decode finds them identical
                // on both sides and leaves them out of changed.
                after.add(original.state.isAir()
                        ? original
                        : new NativeRawCell(p,
                                Blocks.AIR.defaultBlockState(), null, TILE_BYTES));
            }
        }

        CompoundTag recipe = new CompoundTag();
        recipe.putBoolean("Restore", restoring);
        // floorMod keeps the heading in 0..3, so -1 becomes 3 and 5 becomes 1; a scan always
        // records 0, which decode requires.
        recipe.putInt("Heading", restoring ? Math.floorMod(quarter, 4) : 0);
        return new NativeCellTransactions.Request(pos, root.key(),
                new NativeTransferSnapshot(before, LIMITS),
                new NativeTransferSnapshot(after, LIMITS), held, recipe);
    }

    static NativeCellTransactions.Operation<Receipt> submit(
            ServerLevel world,
            ServerPlayer actor,
            NativeCellTransactions.Request request
    ) {
        return NativeCellTransactions.submit(world, FAMILY, actor, request);
    }

    /**
     * Indexes cells by position; if a position repeats, the later cell wins.
     */
    private static Map<BlockPos, NativeRawCell> cells(NativeTransferSnapshot snapshot) {
        HashMap<BlockPos, NativeRawCell> indexed = new HashMap<>();
        for (NativeRawCell cell : snapshot.cells()) indexed.put(cell.pos, cell);
        return indexed;
    }

    private static Receipt decode(
            HolderLookup.Provider registries,
            NativeCellTransactions.Header header,
            NativeTransferSnapshot before,
            NativeTransferSnapshot after,
            Set<BlockPos> held,
            CompoundTag raw
    ) {
        // The recipe must have exactly the two keys; putBoolean stores Restore as a byte, so only
        // 0 and 1 are accepted.
        if (!raw.getAllKeys().equals(Set.of("Restore", "Heading"))
                || !raw.contains("Restore", Tag.TAG_BYTE)
                || raw.getByte("Restore") < 0
                || raw.getByte("Restore") > 1
                || !raw.contains("Heading", Tag.TAG_INT)) {
            throw new IllegalArgumentException("Malformed Turntable receipt");
        }
        boolean restoring = raw.getBoolean("Restore");
        int quarter = raw.getInt("Heading");
        if (quarter < 0 || quarter > 3 || (!restoring && quarter != 0)) {
            throw new IllegalArgumentException("Invalid Turntable receipt heading");
        }

        NativeRawCell original = before.cells().getFirst();
        NativeRawCell next = after.cells().getFirst();
        // Both index-0 cells must be the controller at the header root with the same block state
        // and tile data on both sides.
        if (!original.pos.equals(header.root()) || !next.pos.equals(header.root())
                || !(original.state.getBlock() instanceof NativeTurntableBlock)
                || original.state != next.state || !original.hasTile() || !next.hasTile()) {
            throw new IllegalArgumentException("Missing Turntable controller in transfer");
        }
        // The owned side is the tag that carries the capture: the after tag for a scan and the
        // before tag for a restore.
        CompoundTag owned = (restoring ? original : next).tile();
        CompoundTag unowned = (restoring ? next : original).tile();
        if (!owned.hasUUID("TurntableKey") || !header.owner().equals(owned.getUUID("TurntableKey"))
                || !owned.contains("TurntableCapture", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Invalid Turntable capture owner");
        }
        NativeTurntableCapture capture =
                NativeTurntableCapture.read(registries, owned.getCompound("TurntableCapture"), header.root());
        owned.remove("TurntableCapture");
        // A restore resets the angle on the unowned side, so the same reset is applied to the
        // owned side before comparing. After this, the capture and that angle are the only
        // controller fields allowed to differ.
        if (restoring && unowned.contains("TurntableAngle", Tag.TAG_DOUBLE)
                && unowned.getDouble("TurntableAngle") == 0.0D) {
            owned.putDouble("TurntableAngle", 0.0D);
        }
        // The capture's Surface must also include the cell the controller faces.
        if (!owned.equals(unowned) || !capture.surface().cells.contains(
                header.root().relative(original.state.getValue(NativeTurntableBlock.FACING)))) {
            throw new IllegalArgumentException("Turntable controller fields or mounting changed");
        }
        HashSet<BlockPos> expectedHeld = new HashSet<>(capture.surface().cells);
        expectedHeld.add(header.root());
        expectedHeld.addAll(capture.prism().cells());
        if (!held.equals(expectedHeld)
                || before.cells().size() != capture.blocks().cells().size() + 1) {
            throw new IllegalArgumentException("Incomplete Turntable receipt footprint");
        }

        Map<BlockPos, NativeRawCell> payload =
                cells(restoring ? capture.atHeading(quarter) : capture.blocks());
        ArrayList<BlockPos> changed = new ArrayList<>();
        changed.add(header.root());
        for (int i = 1; i < before.cells().size(); i++) {
            NativeRawCell source = before.cells().get(i);
            NativeRawCell target = after.cells().get(i);
            NativeRawCell cell = payload.get(source.pos);
            // The empty side is the before cell for a restore and the after cell for a scan; it
            // must be air with no tile, and the other side must match the captured block.
            NativeRawCell empty = restoring ? source : target;
            if (cell == null || !cell.identical(restoring ? target : source)
                    || !empty.state.isAir() || empty.hasTile()) {
                throw new IllegalArgumentException("Turntable receipt block differs from the captured owner");
            }
            if (!source.identical(target)) changed.add(source.pos);
        }
        return new Receipt(restoring, capture, List.copyOf(changed));
    }

    private static final NativeCellTransactions.Family<Receipt> FAMILY =
            new NativeCellTransactions.Family<>() {
        @Override
        public ResourceLocation id() {
            return NativeTurntableBindings.ID;
        }

        @Override
        public NativeTransferSnapshot.Limits limits() {
            return LIMITS;
        }

        @Override
        public Receipt readRecipe(
                HolderLookup.Provider registries,
                NativeCellTransactions.Header header,
                NativeTransferSnapshot before,
                NativeTransferSnapshot after,
                Set<BlockPos> held,
                CompoundTag encoded
        ) {
            return decode(registries, header, before, after, held, encoded);
        }

        @Override
        public void authorize(
                ServerLevel world,
                NativeCellTransactions.Header header,
                ServerPlayer actor,
                Receipt recipe
        ) {
            BlockPos pos = header.root();
            // getChunkNow returns null for an unloaded chunk instead of loading it, and that case
            // refuses.
            LevelChunk chunk = world.getChunkSource()
                    .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null || !(chunk.getBlockEntities().get(pos)
                        instanceof NativeTurntableEntity root)
                    || !root.installed(world)
                    || !root.key().equals(header.owner())
                    || actor.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0D) {
                throw new IllegalArgumentException("The Turntable controller or authorization changed");
            }
            NativeTurntableCapture capture = recipe.capture();
            capture.prism().requireLoaded(world);
            AABB bounds = capture.prism().bounds();
            // The prism must hold no entities, and the player's bounding box must not overlap it.
            if (!world.getEntities(null, bounds).isEmpty()
                    || actor.getBoundingBox().intersects(bounds)) {
                throw new IllegalArgumentException(
                        "Clear all entities and players from the Turntable volume"
                );
            }
            permission(world, header, actor, pos);
            // A scan checks the Surface again: the connected cells found from the block in front
            // of the controller must match the captured set, and each cell must have the captured
            // normal and accept a claim from this controller's key.
            if (!recipe.restoring()) {
                Set<BlockPos> current = NativeSurfaceLayout.connected(
                        world, pos.relative(root.facing()), p -> true, true
                );
                if (!current.equals(Set.copyOf(capture.surface().cells))) {
                    throw new IllegalArgumentException("The Turntable Surface footprint changed");
                }
                for (BlockPos p : current) {
                    permission(world, header, actor, p);
                    if (!(world.getBlockEntity(p) instanceof NativeSurfaceEntity tile)
                            || tile.normal() != capture.surface().normal
                            || !tile.canClaim(pos, root.key())) {
                        throw new IllegalArgumentException("The Turntable Surface is claimed or unavailable");
                    }
                }
            }
            // The player needs permission on every prism cell, for scans and restores alike.
            for (BlockPos p : capture.prism().cells()) {
                permission(world, header, actor, p);
            }
        }

        @Override
        public BlockEntity stage(
                ServerLevel world,
                NativeCellTransactions.Header header,
                NativeRawCell cell,
                Receipt recipe
        ) {
            // A Turntable tile is accepted only while the controller reports itself available; any
            // other tile must be one the capture supports. same is used to compare tags.
            return cell.stage(world, tile -> tile instanceof NativeTurntableEntity owner
                    ? owner.available()
                    : NativeTurntableCapture.supportsTile(tile), this::same);
        }

        @Override
        public boolean same(CompoundTag expected, CompoundTag actual) {
            if (Objects.equals(expected, actual)) return true;
            if (expected == null || actual == null) return false;
            return normalize(expected).equals(normalize(actual));
        }

        @Override
        public void publish(
                ServerLevel world,
                NativeCellTransactions.Header header,
                NativeRawCell before,
                NativeRawCell after,
                BlockEntity staged,
                NativeTransferHolds.Lease lease,
                Receipt recipe
        ) {
            // The block is written only when its state differs; a barrel's block entity is removed
            // before the write.
            if (world.getBlockState(after.pos) != after.state) {
                if (before.state.is(Blocks.BARREL)) world.removeBlockEntity(after.pos);
                // The lease permits one write at this reserved cell for the length of the scope.
                try (NativeTransferHolds.Scope write = lease.allowOnce(after.pos)) {
                    // Known shape, no drops: the cell is rewritten in place
                    if (!world.setBlock(after.pos, after.state, 80)) {
                        throw new IllegalStateException("Turntable block publication refused");
                    }
                }
            }
            // A cell with tile data gets the staged entity in place of whatever is there, and a
            // cell without tile data must end with no block entity.
            if (after.hasTile()) {
                if (staged == null) {
                    throw new IllegalStateException("Missing prepared Turntable tile");
                }
                world.removeBlockEntity(after.pos);
                world.setBlockEntity(staged);
                staged.setChanged();
            } else if (world.getBlockEntity(after.pos) != null) {
                throw new IllegalStateException("An unexpected tile survived Turntable publication");
            }
        }

        @Override
        public void released(
                ServerLevel world,
                NativeCellTransactions.Header header,
                boolean rollback,
                String error,
                Receipt recipe
        ) {
            if (world.getBlockEntity(header.root()) instanceof NativeTurntableEntity owner
                    && owner.key().equals(header.owner())) {
                owner.status(rollback ? error
                        : recipe.restoring() ? "Restored at the selected heading"
                        : "Surface captured. Choose a heading and restore.");
            }
            for (BlockPos p : recipe.changed()) {
                if (!world.hasChunkAt(p)) continue;
                world.invalidateCapabilities(p);
                BlockState state = world.getBlockState(p);
                world.sendBlockUpdated(p, state, state, 2);
            }
        }
    };

    /**
     * Refuses if the player cannot interact with or use an item at the position, if a ramp holds a
     * foreign reservation there, or if the cell is reserved by another transaction. Because &&
     * binds tighter than ||, the last test refuses only a reservation not held by this header.
     */
    private static void permission(
            ServerLevel world,
            NativeCellTransactions.Header header,
            ServerPlayer player,
            BlockPos pos
    ) {
        if (!world.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem())
                || NativeRampHeldOwners.foreignToCellReservation(world, pos)
                || NativeTransferHolds.reserved(world, pos)
                        && !NativeCellTransactions.reservedBy(world, header, pos)) {
            throw new IllegalArgumentException("Turntable transfer permission or ownership refused");
        }
    }

    /**
     * Works on a copy. A Turntable tag missing its angle or target gets the defaults 0.0 and -1,
     * and a false keepPacked or an empty NeoForgeData is dropped, so tags that differ only in
     * these defaults compare equal.
     */
    private static CompoundTag normalize(CompoundTag raw) {
        CompoundTag canonical = raw.copy();
        if (canonical.getString("id").equals(NativeTurntableBindings.ID.toString())) {
            if (!canonical.contains("TurntableAngle")) canonical.putDouble("TurntableAngle", 0.0D);
            if (!canonical.contains("TurntableTarget")) canonical.putInt("TurntableTarget", -1);
        }
        if (canonical.contains("keepPacked", Tag.TAG_BYTE)
                && !canonical.getBoolean("keepPacked")) {
            canonical.remove("keepPacked");
        }
        if (canonical.contains("NeoForgeData", Tag.TAG_COMPOUND)
                && canonical.getCompound("NeoForgeData").isEmpty()) {
            canonical.remove("NeoForgeData");
        }
        return canonical;
    }

    private NativeTurntableTransfers() {}
}
