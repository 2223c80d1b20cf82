/*
 * Queues copy requests from controller blocks for each level, admits them into the cell
 * transaction system, and supplies the family callbacks that check, write and finish those
 * transactions. submit builds before and after snapshots from a prepared plan, charges a memory
 * estimate against caps for the request, the level and all levels, stores a Pending entry keyed by
 * controller position, and tries admission at once. Each post-tick retries admission for that
 * level until the transaction system accepts or refuses the entry. After admission, FAMILY
 * re-checks ownership, reach, pads, boundaries, volumes and material accounting, publishes each
 * cell, and on release restores controller status and neighbour registrations. QUEUED and VERIFIED
 * are static per-level maps shared by these paths and dropped when a level unloads.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderProtection;
import com.evmevel.neoforge.builders.NativeBuilderTransfer;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverProtection;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeSeatUpdates;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeCopyService {
    /**
     * Shared by both snapshots of every request and returned by FAMILY.limits(), so recipes are
     * read back under the same bounds they were written with.
     */
    private static final NativeTransferSnapshot.Limits LIMITS = new NativeTransferSnapshot.Limits(
        16386,
        2097152,
        10485760,
        41943040);
    /**
     * The player is held weakly, so a queued entry does not keep a removed player reachable; admit
     * refuses when the reference has cleared. bytes is the estimate this entry adds to the queue
     * caps.
     */
    private record Pending(NativeCopyControllerEntity owner, WeakReference<ServerPlayer> player,
        NativeCopyPlan plan, NativeCellTransactions.Request request, long bytes) {}
    /**
     * Per level, controller position to waiting request; the LinkedHashMap keeps submission order,
     * so tick tries the oldest entry first.
     */
    private static final Map<ServerLevel, Map<BlockPos, Pending>> QUEUED = new IdentityHashMap<>();
    /**
     * Operation ids whose material accounting already passed, per level, so stage does not
     * recompute it for every cell; validateEconomy evicts the oldest id once 16 are held.
     */
    private static final Map<ServerLevel, LinkedHashSet<UUID>> VERIFIED = new IdentityHashMap<>();
    /**
     * Hook called after a cell is published, only while non-null and one of the two runtime-check
     * system properties is true.
     */
    static Fault fault;

    interface Fault {
        void afterCell(NativeCellTransactions.Header header, NativeRawCell cell);
    }

    /**
     * True while a copy transaction of this family holds a reservation on pos.
     */
    public static boolean holdsScreenChannels(ServerLevel world, BlockPos pos) {
        return NativeCellTransactions.reservedByFamily(world, ID, pos);
    }

    public static void register() {
        NativeCellTransactions.register(FAMILY);
    }

    /**
     * A controller counts as busy while its position is queued here or the transaction system
     * reports work for its position and key; off a server level it is never busy.
     */
    static boolean busy(NativeCopyControllerEntity owner) {
        if (!(owner.getLevel() instanceof ServerLevel world)) return false;
        Map<BlockPos, Pending> queued = QUEUED.get(world);
        return (queued != null && queued.containsKey(owner.getBlockPos()))
            || NativeCellTransactions.busy(world, owner.getBlockPos(), owner.key());
    }

    static void submit(NativeCopyControllerEntity owner, ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        if (busy(owner))
            throw new IllegalArgumentException("A copy is already queued");
        NativeCopyPlan plan = NativeCopyPlan.prepare(owner, player);
        ArrayList<NativeRawCell> before = new ArrayList<>();
        ArrayList<NativeRawCell> after = new ArrayList<>();
        // Supply chest cells, when present, are added ahead of the plan's own cells in both lists.
        if (plan.supply != null) {
            before.addAll(plan.supply.before());
            after.addAll(plan.supply.after());
        }
        before.addAll(plan.before.cells());
        after.addAll(plan.result.cells());
        NativeCellTransactions.Request request = new NativeCellTransactions.Request(
            owner.getBlockPos(), owner.key(),
            new NativeTransferSnapshot(before, LIMITS),
            new NativeTransferSnapshot(after, LIMITS), plan.held,
            NativeCopyReceipt.write(owner, plan, world.registryAccess()));
        // Estimate: 4096 fixed, plus retained bytes of both snapshots, the cost source and any
        // input, plus four times the recipe size. Example: snapshots of 1048576 each, cost source
        // 524288, no input, recipe 10240 gives 2625536 + 40960 = 2666496. addExact throws on
        // overflow before anything is queued.
        long bytes = Math.addExact(
            4096L + request.before().retainedBytes + request.after().retainedBytes
                + plan.costSource.retainedBytes
                + (plan.input == null ? 0 : plan.input.retainedBytes),
            4L * request.recipe().sizeInBytes());
        // total counts queued entries in every level, while worldBytes counts only this level.
        long total = bytes;
        for (Map<BlockPos, Pending> waiting : QUEUED.values())
            for (Pending previous : waiting.values()) total = Math.addExact(total, previous.bytes);
        Map<BlockPos, Pending> sameWorld = QUEUED.get(world);
        long worldBytes = bytes;
        if (sameWorld != null)
            for (Pending previous : sameWorld.values()) worldBytes = Math.addExact(worldBytes, previous.bytes);
        // Caps are 128 MiB per request and per level, 256 MiB across levels, and 16 entries per
        // level; the size test uses the current count, so the 17th entry in a level is refused.
        if (bytes > 134217728L
            || worldBytes > 134217728L
            || total > 268435456L
            || (sameWorld != null && sameWorld.size() >= 16))
            throw new IllegalArgumentException("Queued Copy preparation memory bound");
        // put would replace an entry at the same position, but busy has already refused that case.
        Pending waiting = new Pending(owner, new WeakReference<>(player), plan, request, bytes);
        QUEUED.computeIfAbsent(world, unused -> new LinkedHashMap<>())
            .put(owner.getBlockPos(), waiting);
        owner.status("Preparing durable copy");
        owner.changed();
        // On failure the entry is removed again and an emptied level map dropped, so no stale
        // request lingers; the controller records the message and the exception goes back to the
        // caller.
        try {
            admit(world, waiting);
        } catch (RuntimeException failure) {
            Map<BlockPos, Pending> queued = QUEUED.get(world);
            if (queued != null) {
                queued.remove(owner.getBlockPos());
                if (queued.isEmpty()) QUEUED.remove(world);
            }
            owner.failure(failure.getMessage());
            owner.changed();
            throw failure;
        }
    }

    /**
     * Re-checks that the controller is still installed under the plan's key, that the player is
     * still present, and that the plan still holds. A null operation leaves the entry queued for
     * the next tick; a non-null one means the transaction system took it, so the entry leaves the
     * queue.
     */
    private static void admit(ServerLevel world, Pending pending) {
        NativeCopyControllerEntity root = pending.owner;
        if (!root.installed() || !root.key().equals(pending.plan.owner))
            throw new IllegalArgumentException("Queued controller identity changed");
        ServerPlayer actor = pending.player.get();
        if (actor == null || actor.isRemoved())
            throw new IllegalArgumentException("The configuring player left before the copy was admitted");
        pending.plan.validate(root, actor);
        NativeCellTransactions.Operation<NativeCopyReceipt> operation =
            NativeCellTransactions.submit(world, FAMILY, actor, pending.request);
        if (operation != null) {
            Map<BlockPos, Pending> queued = QUEUED.get(world);
            if (queued != null) {
                queued.remove(root.getBlockPos());
                if (queued.isEmpty()) QUEUED.remove(world);
            }
            root.status("Copying with durable recovery");
            root.changed();
        }
    }

    /**
     * Family id, also used by holdsScreenChannels to look up reservations.
     */
    private static final ResourceLocation ID =
        ResourceLocation.parse("evmevel:copy_controller");

    /**
     * Resolves the controller without loading a chunk: getChunkNow returns null for an unloaded
     * chunk, and >> 4 turns block into chunk coordinates, so x = -17 gives chunk -2. A missing,
     * uninstalled or re-keyed controller fails the transaction.
     */
    private static NativeCopyControllerEntity owner(ServerLevel world,
        NativeCellTransactions.Header header) {
        if (world.getChunkSource().getChunkNow(header.root().getX() >> 4,
            header.root().getZ() >> 4) == null
            || !(world.getBlockEntity(header.root()) instanceof NativeCopyControllerEntity root)
            || !root.installed() || !root.key().equals(header.owner()))
            throw new IllegalArgumentException("Copy Controller identity changed");
        return root;
    }

    /**
     * Refuses when the player may not interact or use the held item at pos, or when a ramp holds
     * pos and this transaction has not reserved it.
     */
    private static void permission(ServerLevel world, NativeCellTransactions.Header header,
        ServerPlayer actor, BlockPos pos) {
        if (!world.mayInteract(actor, pos)
            || !actor.mayUseItemAt(pos, net.minecraft.core.Direction.UP, actor.getMainHandItem())
            || (NativeRampHeldOwners.blocked(world, pos)
                && !NativeCellTransactions.reservedBy(world, header, pos)))
            throw new IllegalArgumentException("Copy permission or foreign ownership refused");
    }

    /**
     * Compares normals and cell sets, ignoring order and duplicates; a null layout on either side
     * never matches.
     */
    private static boolean sameLayout(NativeSurfaceLayout first, NativeSurfaceLayout second) {
        return first != null && second != null && first.normal == second.normal
            && new HashSet<>(first.cells).equals(new HashSet<>(second.cells));
    }

    /**
     * In chip mode the input pad is not compared with the controller's current one, but a recorded
     * input pad is still checked cell by cell below.
     */
    private static void validatePads(ServerLevel world, NativeCellTransactions.Header header,
        NativeCopyControllerEntity root, NativeCopyReceipt recipe, ServerPlayer actor) {
        if (!sameLayout(root.output(), recipe.outputPad)
            || (!recipe.settings.chip && !sameLayout(root.input(), recipe.inputPad)))
            throw new IllegalArgumentException("Copy pad layout changed");
        var right = root.front().getCounterClockWise();
        if (!recipe.outputPad.cells.contains(root.getBlockPos().relative(right))
            || (recipe.inputPad != null && !recipe.inputPad.cells.contains(
                root.getBlockPos().relative(right.getOpposite()))))
            throw new IllegalArgumentException("Copy pads no longer meet the correct controller sides");
        for (NativeSurfaceLayout layout : new NativeSurfaceLayout[] {
            recipe.inputPad, recipe.outputPad }) {
            if (layout == null) continue;
            for (BlockPos pos : layout.cells) {
                permission(world, header, actor, pos);
                if (!(world.getBlockEntity(pos) instanceof NativeSurfaceEntity tile)
                    || tile.inert() || !tile.claimedBy(root.getBlockPos(), root.key()))
                    throw new IllegalArgumentException("Copy drawing claim changed");
                // Signed offset along the controller's right-hand axis: output pads lie right, input pads left.
                int side = (pos.getX() - root.getBlockPos().getX()) * right.getStepX()
                    + (pos.getZ() - root.getBlockPos().getZ()) * right.getStepZ();
                // Example with right pointing east (stepX 1, stepZ 0) and the controller at x =
                // 10: an output cell at x = 12 gives side 2 and passes; any cell at x = 10 gives 0
                // and is refused for both pads.
                if (layout == recipe.outputPad ? side <= 0 : side >= 0)
                    throw new IllegalArgumentException("Copy pad crosses the controller divider");
            }
        }
        // Each supply chest must still match the controller's chest backing, open for the actor,
        // have no loot table and resolve to a container.
        if (recipe.supply != null) {
            recipe.supply.validateBacking(root.chest());
            for (BlockPos pos : recipe.supply.positions()) {
                permission(world, header, actor, pos);
                if (!(world.getBlockEntity(pos) instanceof ChestBlockEntity chest)
                    || !chest.canOpen(actor) || chest.getLootTable() != null
                    || ChestBlock.getContainer(
                        (ChestBlock) world.getBlockState(pos).getBlock(),
                        world.getBlockState(pos), world, pos, false) == null)
                    throw new IllegalArgumentException("Material chest authorization changed");
            }
        }
    }

    /**
     * Recomputes material needs from the cost source using freshly staged tiles and compares them
     * with the receipt; only a match records the operation id. Eviction runs before the check, so
     * the set never exceeds 16 ids.
     */
    private static void validateEconomy(ServerLevel world, NativeCellTransactions.Header header,
        NativeCopyReceipt recipe) {
        LinkedHashSet<UUID> checked = VERIFIED.computeIfAbsent(world,
            unused -> new LinkedHashSet<>());
        if (checked.contains(header.operation())) return;
        if (checked.size() >= 16) checked.remove(checked.iterator().next());
        ArrayList<BlockEntity> staged = new ArrayList<>();
        for (NativeRawCell cell : recipe.costSource.cells())
            staged.add(NativeCopyTiles.stage(world, cell));
        List<NativeCopyMaterials.Need> computed = NativeCopyMaterials.prepare(
            world, recipe.costSource.cells(), staged, header.creative());
        if (!NativeCopyMaterials.same(computed, recipe.needs))
            throw new IllegalArgumentException(
                "Copy receipt does not account for the actual source inventories and resources");
        checked.add(header.operation());
    }

    /**
     * Iterates a copy of the values because admit and refusals remove entries during the loop.
     * Only IllegalArgumentException is treated as refusal; the message is written only when the
     * controller is still installed.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        Map<BlockPos, Pending> queued = QUEUED.get(world);
        if (queued == null) return;
        for (Pending pending : List.copyOf(queued.values())) {
            try {
                admit(world, pending);
            } catch (IllegalArgumentException refusal) {
                queued.remove(pending.owner.getBlockPos());
                if (pending.owner.installed()) {
                    pending.owner.failure(refusal.getMessage());
                    pending.owner.changed();
                }
            }
        }
        if (queued.isEmpty()) QUEUED.remove(world);
    }

    /**
     * Drops both maps for the level, so the identity-keyed maps do not retain an unloaded level.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        QUEUED.remove(world);
        VERIFIED.remove(world);
    }

    private static final NativeCellTransactions.Family<NativeCopyReceipt> FAMILY =
            new NativeCellTransactions.Family<>() {
        @Override
        public ResourceLocation id() {
            return ID;
        }

        @Override
        public NativeTransferSnapshot.Limits limits() {
            return LIMITS;
        }

        @Override
        public NativeCopyReceipt readRecipe(HolderLookup.Provider registries,
            NativeCellTransactions.Header header, NativeTransferSnapshot before,
            NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag raw) {
            return NativeCopyReceipt.read(registries, header, before, after, held, raw);
        }

        // Checks run in this order: controller identity, same actor and settings, permission at
        // the controller, reach, pads, boundaries, target and source or chip, then accounting.
        // Reach compares squared distance with 64: 8 blocks gives 64 and passes, 8.1 gives 65.61
        // and fails.
        @Override
        public void authorize(ServerLevel world, NativeCellTransactions.Header header,
            ServerPlayer actor, NativeCopyReceipt recipe) {
            NativeCopyControllerEntity root = owner(world, header);
            if (!Objects.equals(root.actorId(), actor.getUUID())
                || !recipe.settings.equals(root.settings()))
                throw new IllegalArgumentException("Copy settings or authorizing player changed");
            permission(world, header, actor, root.getBlockPos());
            if (actor.distanceToSqr(root.getBlockPos().getCenter()) > 64)
                throw new IllegalArgumentException("Stay within reach while preparing a copy");
            validatePads(world, header, root, recipe, actor);
            NativeCopyNavigationTable.requireIsolated(world, recipe.tableInputBoundary);
            NativeCopyNavigationTable.requireIsolated(world, recipe.tableOutputBoundary);
            for (BlockPos pos : recipe.tableOutputBoundary)
                permission(world, header, actor, pos);
            NativeCopyScreens.requireIsolated(world, recipe.screenInputBoundary);
            NativeCopyScreens.requireIsolated(world, recipe.screenOutputBoundary);
            for (BlockPos pos : recipe.screenInputBoundary)
                permission(world, header, actor, pos);
            for (BlockPos pos : recipe.screenOutputBoundary)
                permission(world, header, actor, pos);
            recipe.targetVolume.requireLoaded(world);
            // The output prism must hold no entities of any kind.
            if (!world.getEntities(null, recipe.targetVolume.bounds()).isEmpty())
                throw new IllegalArgumentException("Output prism became occupied");
            for (BlockPos pos : recipe.targetVolume.cells())
                permission(world, header, actor, pos);
            // A recipe with a source copies live blocks, which must match what was snapshotted;
            // otherwise the construction chip in the mount next to the controller must be the
            // recorded one.
            if (recipe.source != null) {
                recipe.sourceVolume.requireLoaded(world);
                for (NativeRawCell cell : recipe.source.cells()) {
                    if (cell.state.getBlock() instanceof NativeObserverCoreBlock)
                        NativeCopyObservers.requireIdle(world, cell.pos);
                    if (cell.state.getBlock() instanceof NativeBuilderCoreBlock)
                        NativeCopyBuilders.requireIdle(world, cell.pos);
                }
                if (!recipe.source.matches(world, NativeCopyTiles::same))
                    throw new IllegalArgumentException("Input private fields or blocks changed");
                for (BlockPos pos : recipe.sourceVolume.cells())
                    permission(world, header, actor, pos);
            } else {
                NativeCredentialReaderEntity mount =
                    NativeCopyPlan.chipMount(world, root.getBlockPos());
                if (mount == null || !mount.getBlockPos().equals(recipe.chipMount)
                    || !ItemStack.matches(mount.getItem(0), recipe.chip()))
                    throw new IllegalArgumentException("Construction chip changed");
            }
            validateEconomy(world, header, recipe);
        }

        @Override
        public BlockEntity stage(ServerLevel world, NativeCellTransactions.Header header,
            NativeRawCell cell, NativeCopyReceipt recipe) {
            // Cached after the first pass, so per-cell staging repeats the accounting only if the
            // id was evicted.
            validateEconomy(world, header, recipe);
            return NativeCopyTiles.stage(world, cell);
        }

        @Override
        public boolean same(CompoundTag first, CompoundTag second) {
            return NativeCopyTiles.same(first, second);
        }

        @Override
        public boolean intermediate(ServerLevel world, NativeCellTransactions.Header header,
            NativeRawCell before, NativeRawCell after, NativeCopyReceipt recipe) {
            // A cell is intermediate only when it is a supply chest cell that the supply still
            // recognizes in the world.
            return recipe.supply != null && recipe.supply.contains(before.pos)
                && recipe.supply.recognizes(world, before.pos);
        }

        @Override
        public void publish(ServerLevel world, NativeCellTransactions.Header header,
            NativeRawCell before, NativeRawCell after, BlockEntity staged,
            NativeTransferHolds.Lease lease, NativeCopyReceipt recipe) {
            // Supply cells are written by the supply itself; restoring writes skip the fault hook.
            if (recipe.supply != null && recipe.supply.contains(after.pos)) {
                boolean restoring = recipe.supply.restoring(after);
                recipe.supply.publishCell(world, lease, after.pos, restoring);
                if (!restoring && fault != null && (Boolean.getBoolean(
                    "evmevel.copyRuntimeChecks")
                    || Boolean.getBoolean("evmevel.copyPlayerNavigationCheck")))
                    fault.afterCell(header, after);
                return;
            }
            // Old rack and container contents are emptied before the block or tile is replaced.
            BlockEntity old = world.getBlockEntity(after.pos);
            if (old instanceof NativeRackEntity rack) rack.clearForTransfer();
            if (old instanceof net.minecraft.world.Container container)
                container.clearContent();
            // The state is only set when it differs; allowOnce exempts this one position from
            // holds for the scope of the try block. Observer and builder cells go through their
            // own protection setters, and a refused set aborts publication.
            if (world.getBlockState(after.pos) != after.state) {
                try (NativeTransferHolds.Scope scope = lease.allowOnce(after.pos)) {
                    boolean observer = NativeCopyObservers.observer(before.state)
                        || NativeCopyObservers.observer(after.state);
                    boolean builder = NativeBuilderTransfer.builder(before.state)
                        || NativeBuilderTransfer.builder(after.state);
                    boolean replaced = observer
                        ? NativeObserverProtection.set(world, after.pos, after.state, 16)
                        : builder
                            ? NativeBuilderProtection.set(world, after.pos, after.state, 16)
                            : world.setBlock(after.pos, after.state, 16);
                    if (!replaced) throw new IllegalStateException("Copy publication refused");
                }
            }
            // A staged tile replaces whatever entity is there; a cell without a tile removes any
            // leftover entity.
            if (after.hasTile()) {
                if (staged == null) throw new IllegalStateException("Prepared Copy tile missing");
                world.removeBlockEntity(after.pos);
                world.setBlockEntity(staged);
                staged.setChanged();
            } else if (world.getBlockEntity(after.pos) != null) {
                world.removeBlockEntity(after.pos);
            }
            // The block and tile changes above bypass normal save marking, so the chunk is marked
            // unsaved here.
            world.getChunkAt(after.pos).setUnsaved(true);
            if (!after.state.isAir() && fault != null && (Boolean.getBoolean(
                "evmevel.copyRuntimeChecks") || Boolean.getBoolean(
                "evmevel.copyPlayerNavigationCheck")))
                fault.afterCell(header, after);
        }

        @Override
        public void released(ServerLevel world, NativeCellTransactions.Header header,
            boolean rollback, String error, NativeCopyReceipt recipe) {
            // Clears the cached accounting for this operation whether it committed or rolled back.
            LinkedHashSet<UUID> checked = VERIFIED.get(world);
            if (checked != null) {
                checked.remove(header.operation());
                if (checked.isEmpty()) VERIFIED.remove(world);
            }
            // The controller is only updated if it is still there with the same key; a rollback
            // with an empty error gets a default message.
            if (world.getBlockEntity(header.root()) instanceof NativeCopyControllerEntity root
                && root.key().equals(header.owner())) {
                if (rollback) {
                    root.status("Copy rolled back");
                    root.failure(error.isEmpty() ? "Copy cancelled safely" : error);
                    root.changed();
                } else root.completed();
                NativeCopyUpdates.queue(root);
            }
            if (recipe.source != null)
                for (NativeRawCell cell : recipe.source.cells()) requeueScreen(world, cell);
            // Cost cells in loaded chunks get screen and builder channel registration, capability
            // invalidation, seat updates and a block update to clients.
            for (NativeRawCell cell : recipe.costSource.cells()) {
                if (!world.hasChunkAt(cell.pos)) continue;
                requeueScreen(world, cell);
                world.invalidateCapabilities(cell.pos);
                net.minecraft.world.level.block.state.BlockState state =
                    world.getBlockState(cell.pos);
                if (world.getBlockEntity(cell.pos) instanceof NativeBuilderEntity builder)
                {
                    com.evmevel.neoforge.redstone
                        .NativeRedstoneChannels.queueRegistration(builder);
                }
                if (world.getBlockEntity(cell.pos) instanceof NativeChairEntity seat) {
                    NativeSeatUpdates.queue(seat);
                    seat.resumeVehicleChannels();
                }
                world.sendBlockUpdated(cell.pos, state, state, 2);
            }
            // Surfaces inside the target volume and on each of its six neighbours are rescheduled.
            for (BlockPos pos : recipe.targetVolume.cells()) {
                for (net.minecraft.core.Direction side :
                        net.minecraft.core.Direction.values()) {
                    if (world.getBlockEntity(pos.relative(side))
                            instanceof NativeSurfaceEntity surface)
                        surface.schedule();
                }
                if (world.getBlockEntity(pos) instanceof NativeSurfaceEntity surface)
                    surface.schedule();
            }
        }
    };

    /**
     * Requires both the recorded state to be a screen block and the live tile to be a screen
     * entity, in a loaded chunk.
     */
    private static void requeueScreen(ServerLevel world, NativeRawCell cell) {
        if (cell.state.getBlock() instanceof NativeScreenBlock
            && world.hasChunkAt(cell.pos)
            && world.getBlockEntity(cell.pos) instanceof NativeScreenEntity screen)
            NativeRedstoneChannels.queueRegistration(screen);
    }

    private NativeCopyService() {}
}
