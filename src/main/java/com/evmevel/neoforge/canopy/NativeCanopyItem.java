/*
 * Places a multi-cell canopy block from an item, rolling back or keeping a recovery owner when
 * placement fails partway. perform resolves the target cell, redirecting clicks on an existing
 * canopy, and asks CanopyPlacementPolicy for a root offset, facing and mount.
 * NativeCanopyPlacement prepares the cells, each admission cell is checked, and the item is
 * round-tripped through serialization. NativeStationaryPlacement.commit then drives the hooks
 * here: stage the root, install the owner and helper cells, roll back, or retain recovery. During
 * that commit, a thread-local scope exposes the cells being changed through mutating. On success
 * the members are prepared, clients are notified, and sound, game event and advancement follow.
 */
package com.evmevel.neoforge.canopy;

import com.mojang.logging.LogUtils;
import com.evmevel.canopy.CanopyPlacementPolicy;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.seating.NativeSeatBackrests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/** Canopy item placement with stationary placement recovery. */
public class NativeCanopyItem extends BlockItem {
    /**
     * The level and the cells an in-progress placement on this thread is rewriting.
     */
    private record Scope(Level level, Set<BlockPos> cells) {}

    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    /**
     * True only on the thread that is running commit, for the very same Level instance, and for
     * the root or a prepared cell read before the change.
     */
    public static boolean mutating(Level level, BlockPos pos) {
        Scope scope = ACTIVE.get();
        return scope != null && scope.level() == level && scope.cells().contains(pos);
    }

    public NativeCanopyItem(NativeCanopyBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Copy of the stack's custom data, or null when it has none.
     */
    public static CompoundTag configuration(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }

    /**
     * Prefers the block entity data component and falls back to a BlockEntityTag compound nested
     * in custom data; both paths return copies, and the result is null if neither exists.
     */
    public static CompoundTag genericConfiguration(ItemStack stack) {
        CustomData nativeData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (nativeData != null) return nativeData.copyTag();
        CompoundTag outer = configuration(stack);
        return outer != null && outer.contains("BlockEntityTag", Tag.TAG_COMPOUND)
                ? outer.getCompound("BlockEntityTag").copy()
                : null;
    }

    /**
     * The shift converts block to chunk coordinates, with floor behaviour for negatives: x = 17
     * gives chunk 1, x = -1 gives chunk -1.
     */
    private static boolean loaded(Level level, BlockPos pos) {
        return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Thrown inside the install hook to abort placement; perform turns it into FAIL.
     */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /**
     * Overridable single-cell write used for the root and every helper cell; it returns whether
     * setBlock reported a change.
     */
    protected boolean stage(
            Level level,
            BlockPos pos,
            BlockState state
    ) {
        return level.setBlock(pos, state, 16);
    }

    /**
     * Overridable counterpart of stage that writes back the state captured before placement.
     */
    protected boolean restore(
            Level level,
            BlockPos pos,
            BlockState old
    ) {
        return level.setBlock(pos, old, 16);
    }

    protected NativeCanopyEntity ownerAt(Level level, BlockPos pos) {
        return NativeCanopyLifecycle.at(level, pos);
    }

    /**
     * A cell can be admitted only if it is loaded, in build height, inside the world border, and
     * the player may interact and use the item there. It must also be a backrest being replaced,
     * or a replaceable state with no block entity.
     */
    private static boolean available(BlockPlaceContext context, BlockPos pos) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (!loaded(level, pos) || level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return NativeSeatBackrests.replacing(context, pos)
                || (!state.hasBlockEntity() && level.getBlockEntity(pos) == null
                && state.canBeReplaced(BlockPlaceContext.at(context, pos, context.getClickedFace())));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Fails rather than passing, because placement reads the player's direction and
        // permissions.
        if (context.getPlayer() == null || !loaded(context.getLevel(), context.getClickedPos())) {
            return InteractionResult.FAIL;
        }
        return perform(new BlockPlaceContext(context), context.getClickedPos());
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // When the clicked block is not replaced, the context's position is the neighbour beside
        // the clicked face, so stepping against the face returns to the block that was actually
        // clicked.
        BlockPos original = context.replacingClickedOnBlock()
                ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace().getOpposite());
        return perform(context, original);
    }

    /**
     * Used after a failed rollback. It keeps a block entity at the root that holds the prepared
     * placement and the serialized item, but only while the root still has the prepared state. It
     * returns null if the state changed or a newly set entity does not stick.
     */
    protected NativeCanopyEntity recover(
            Level level,
            BlockPos pos,
            NativeCanopyBlock block,
            NativeCanopyPlacement.Prepared prepared,
            CompoundTag originalItem
    ) {
        if (level.getBlockState(pos) != prepared.state()) return null;
        NativeCanopyEntity host = NativeCanopyLifecycle.at(level, pos);
        if (host == null) {
            host = ((NativeCanopyEntity) block.newBlockEntity(pos, prepared.state()));
            level.setBlockEntity(host);
            if (NativeCanopyLifecycle.at(level, pos) != host) return null;
        }
        host.retainPlacementRecovery(prepared, originalItem);
        host.setChanged();
        return host;
    }

    /**
     * Builds the pick-block stack. An uninitialized host gives nothing. An inert host returns its
     * stored recovery item, even an empty one, if one was recorded; otherwise it wraps its raw
     * recovery snapshot in custom data. A live host returns its settings.
     */
    public static ItemStack pick(Item item, NativeCanopyEntity host) {
        if (host == null || !host.initialized()) return ItemStack.EMPTY;
        if (host.inert()) {
            ItemStack recovered = host.placementRecoveryItem();
            if (!recovered.isEmpty() || host.recoverySnapshot().contains("CanopyPlacementItem")) {
                return recovered;
            }
            CompoundTag raw = host.recoverySnapshot();
            if (raw.isEmpty()) return ItemStack.EMPTY;
            ItemStack stack = new ItemStack(item);
            CompoundTag tag = new CompoundTag();
            tag.put("CanopyRecoverySnapshot", raw);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return stack;
        }
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = new CompoundTag();
        host.settings().write(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Throws rather than fails off the owning server thread, so world writes never run from
     * another thread.
     */
    private InteractionResult perform(BlockPlaceContext context, BlockPos original) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        NativeCanopyBlock block = (NativeCanopyBlock) getBlock();
        if (player == null || stack.isEmpty() || !loaded(level, original)) return InteractionResult.FAIL;
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) {
            throw new IllegalStateException("Canopy placement requires owning server thread");
        }
        Direction side = context.getClickedFace();
        Vec3 hit = NativePlacementHit.hit(context);
        BlockPos cell = original;
        NativeCanopyEntity clicked = NativeCanopyLifecycle.at(level, original);
        NativeCanopyEntity inherited = null;
        // Clicking an existing canopy redirects to the cell the policy derives from the hit point.
        // The plan then follows that canopy's facing and mount instead of the player's direction.
        if (clicked != null) {
            var resolved = CanopyPlacementPolicy.existingCell(original.getX(), original.getY(),
                    original.getZ(), side.get3DDataValue(), (float) hit.x, (float) hit.y,
                    (float) hit.z);
            cell = new BlockPos(resolved.x, resolved.y, resolved.z);
            inherited = NativeCanopyLifecycle.owner(clicked);
        }
        if (!loaded(level, cell)) return InteractionResult.FAIL;
        boolean replaceable = level.getBlockState(cell).canBeReplaced(BlockPlaceContext.at(context, cell, side));
        NativeCanopyModels.Dimensions size = NativeCanopyModels.builtin().dimensions(block.kind());
        CanopyPlacementPolicy.Plan plan = inherited == null
                ? CanopyPlacementPolicy.initial(block.kind(), size.width(), size.length(), size.height(),
                player.getDirection().get3DDataValue(), side.get3DDataValue(), replaceable)
                : CanopyPlacementPolicy.existing(block.kind(), size.width(), size.length(), size.height(),
                inherited.facing().get3DDataValue(), inherited.settings().data().mount,
                side.get3DDataValue(), replaceable);
        BlockPos root = cell.offset(plan.x, plan.y, plan.z).immutable();
        NativeCanopyPlacement.Prepared prepared;
        try {
            prepared = NativeCanopyPlacement.prepare(block, root, block.defaultBlockState()
                            .setValue(NativeCanopyBlock.FACING, Direction.from3DDataValue(plan.facing)),
                    genericConfiguration(stack), configuration(stack), plan.mount,
                    level.registryAccess());
        } catch (IllegalArgumentException unsupported) {
            return InteractionResult.FAIL;
        }
        if (NativeInventoryItems.containedOwnership(stack)) return InteractionResult.FAIL;
        for (BlockPos pos : prepared.admission()) {
            if (!available(context, pos)) return InteractionResult.FAIL;
        }
        // The client runs the same checks and reports success, but only the server changes blocks.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        CompoundTag originalItem;
        // Round-trips one item through save and load and refuses placement unless it comes back as
        // one identical item. This way the recovery copy can rebuild exactly what was consumed.
        try {
            ItemStack one = stack.copyWithCount(1);
            originalItem = NativeInventoryItems.write(one, level.registryAccess());
            ItemStack restored = NativeInventoryItems.modern(originalItem, level.registryAccess());
            if (restored.getCount() != 1 || !ItemStack.isSameItemSameComponents(one, restored)) {
                return InteractionResult.FAIL;
            }
        } catch (RuntimeException unsupported) {
            return InteractionResult.FAIL;
        }

        // Captures prior states with the root first. putIfAbsent keeps the first read for repeated
        // cells, and insertion order fixes the later notification order.
        LinkedHashMap<BlockPos, BlockState> before = new LinkedHashMap<>();
        before.put(root, level.getBlockState(root));
        for (BlockPos pos : prepared.cells()) before.putIfAbsent(pos, level.getBlockState(pos));
        ArrayList<BlockPos> added = new ArrayList<>();
        // Copied before commit receives the stack, so the advancement trigger sees the item as it
        // was held.
        ItemStack placed = stack.copy();
        // The previous scope is saved so a nested placement on the same thread restores it in
        // finally instead of clearing it.
        Scope prior = ACTIVE.get();
        ACTIVE.set(new Scope(level, Set.copyOf(before.keySet())));
        boolean committed;
        try {
            committed = NativeStationaryPlacement.commit(level, root, before.get(root),
                    prepared.state(), player, stack, new NativeStationaryPlacement.Hooks<NativeCanopyEntity>() {
                @Override public boolean stage() {
                    return NativeCanopyItem.this.stage(level, root, prepared.state());
                }

                @Override public NativeCanopyEntity owner() {
                    return NativeCanopyItem.this.ownerAt(level, root);
                }

                // Installs the prepared data on the root owner, then writes and links each
                // distinct helper cell. A kind mismatch or a missing helper entity aborts through
                // Refused.
                @Override public void install(NativeCanopyEntity owner) {
                    if (!owner.kind().equals(block.kind())) {
                        throw new Refused("Canopy owner factory mismatch");
                    }
                    owner.installItem(prepared);
                    for (BlockPos pos : new LinkedHashSet<>(prepared.cells())) {
                        if (pos.equals(root)) continue;
                        boolean written = NativeCanopyItem.this.stage(level, pos, prepared.state());
                        // Recorded whenever the cell now holds the prepared state, even if
                        // setBlock reported no change, so rollback covers every cell this
                        // placement may own.
                        if (level.getBlockState(pos) == prepared.state()) added.add(pos);
                        if (!written || level.getBlockState(pos) != prepared.state()) {
                            throw new Refused("Canopy helper placement refused");
                        }
                        NativeCanopyEntity helper = NativeCanopyItem.this.ownerAt(level, pos);
                        if (helper == null || !helper.kind().equals(block.kind())) {
                            throw new Refused("Canopy helper factory missing");
                        }
                        helper.helperOf(owner);
                    }
                }

                // Restores helpers before the root. If any helper still holds the prepared state,
                // it throws instead of restoring the root, so a root is never removed while its
                // helpers remain.
                @Override public boolean restore() {
                    boolean clean = true;
                    for (BlockPos pos : added) {
                        NativeCanopyEntity helper = NativeCanopyLifecycle.at(level, pos);
                        // Only roll back helpers that are still unclaimed or belong to this root
                        if (level.getBlockState(pos) != prepared.state()
                                || (helper != null && !root.equals(helper.links().anchor())
                                && (helper.links().anchor() != null
                                || helper.links().savedFootprint()))) continue;
                        // Flags the helper as removing before its block is replaced.
                        if (helper != null) helper.removing(true);
                        NativeCanopyItem.this.restore(level, pos, before.get(pos));
                        if (level.getBlockState(pos) == prepared.state()) clean = false;
                    }
                    if (!clean) throw new IllegalStateException("Canopy helper rollback refused; root retained");
                    return NativeCanopyItem.this.restore(level, root, before.get(root));
                }

                @Override public NativeCanopyEntity retainRecovery() {
                    return NativeCanopyItem.this.recover(level, root, block, prepared, originalItem);
                }

                @Override public String label() {
                    return "Canopy";
                }
            });
        } catch (Refused refused) {
            // Suppressed exceptions on the refusal are logged as a warning; the use fails either
            // way.
            if (refused.getSuppressed().length > 0) {
                LogUtils.getLogger().warn(
                        "Canopy placement retained a recovery owner after rollback refusal",
                        refused);
            }
            return InteractionResult.FAIL;
        } finally {
            // Restores or clears the thread-local scope on every exit path, including exceptions
            // other than Refused.
            if (prior == null) ACTIVE.remove();
            else ACTIVE.set(prior);
        }
        if (!committed) return InteractionResult.FAIL;
        NativeCanopyEntity owner = NativeCanopyLifecycle.at(level, root);
        // After commit, the owner is paired and every touched cell is prepared, marked changed and
        // sent to clients with its captured old state.
        NativeCanopyLifecycle.tryPair(owner);
        for (BlockPos pos : before.keySet()) {
            NativeCanopyEntity member = NativeCanopyLifecycle.at(level, pos);
            if (member != null) {
                NativeCanopyLifecycle.prepare(member);
                member.setChanged();
            }
            level.markAndNotifyBlock(pos, level.getChunkAt(pos), before.get(pos),
                    level.getBlockState(pos), Block.UPDATE_CLIENTS, 512);
        }
        level.updateNeighborsAt(root, block);
        SoundType sound = prepared.state().getSoundType(level, root, player);
        // Volume is averaged toward 1 and pitch lowered: volume 1.0 stays 1.0, pitch 1.0 becomes
        // 0.8.
        level.playSound(null, root, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, root);
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.PLACED_BLOCK.trigger(serverPlayer, root, placed);
        }
        return InteractionResult.CONSUME;
    }
}
