/*
 * Places, checks, repairs and removes a four-cell chair made of a root cell, the cell above it and
 * one cell on each side, all holding states derived from the root's state. Placement runs plan,
 * which checks every cell and records what it held, then install, which writes the cells in order
 * and undoes them newest first if a write or the final complete check fails. A per-thread Change
 * marker is set around install, removeAssembly and whileChanging, so mutating reports the cells
 * being edited and removeAssembly ignores removals it causes itself.
 */
package com.evmevel.neoforge.seating;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

class NativeAdvancedChairBlock extends NativeSeatBlock {
    /**
     * Lateral position of a cell: 0 for the root and upper cells, 1 for the left cell and 2 for
     * the right cell, as written by stateFor and read by partIndex.
     */
    static final net.minecraft.world.level.block.state.properties.IntegerProperty SIDE = net.minecraft.world.level.block.state.properties.IntegerProperty.create("side", 0, 2);
    /**
     * Assembly this thread is editing; every setter saves the previous value and restores it
     * afterwards, so nested edits unwind and the slot is cleared when the outermost edit ends.
     */
    private static final ThreadLocal<Change> ACTIVE = new ThreadLocal<>();
    private record Change(net.minecraft.world.level.Level level, BlockPos root, Direction facing, NativeAdvancedChairBlock block) {}
    private record Step(BlockPos pos, BlockState before, BlockState after) {}

    NativeAdvancedChairBlock(BlockBehaviour.Properties properties) {
        this(NativeSeatKind.ADVANCED, properties);
    }

    NativeAdvancedChairBlock(NativeSeatKind kind, BlockBehaviour.Properties properties) {
        super(kind, properties);
        registerDefaultState(defaultBlockState().setValue(lateralProperty(), 0));
    }

    @Override protected MapCodec<? extends NativeSeatBlock> codec() { return simpleCodec(NativeAdvancedChairBlock::new); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(lateralProperty()); }
    protected IntegerProperty lateralProperty() { return SIDE; }

    /**
     * Reverse of stateFor: UPPER wins over the lateral value, and lateral 0 means the root, so
     * lateral 2 with UPPER false gives RIGHT (3).
     */
    int partIndex(BlockState state) {
        if (state.getValue(UPPER)) return NativeAdvancedChairGeometry.UPPER;
        return switch (state.getValue(lateralProperty())) { case 1 -> NativeAdvancedChairGeometry.LEFT; case 2 -> NativeAdvancedChairGeometry.RIGHT; default -> NativeAdvancedChairGeometry.ROOT; };
    }
    /**
     * Steps back to the root by subtracting the part's offset: a north-facing left cell sits one
     * block west of the root, so the root is one block east. The cast fails for any other block.
     */
    static BlockPos root(BlockState state, BlockPos pos) { NativeAdvancedChairBlock block = (NativeAdvancedChairBlock) state.getBlock(); return pos.subtract(block.offset(block.partIndex(state), state.getValue(FACING))); }
    /**
     * Keeps facing and the root's other properties and sets only the part markers: LEFT (2) gets
     * lateral 1, RIGHT (3) gets lateral 2, the rest 0.
     */
    BlockState stateFor(BlockState root, int part) { return root.setValue(UPPER, part == NativeAdvancedChairGeometry.UPPER).setValue(lateralProperty(), part >= NativeAdvancedChairGeometry.LEFT ? part - 1 : 0); }
    int cells() { return NativeAdvancedChairGeometry.CELLS; }
    /**
     * Used by removeAssembly and mutating, while plan, complete and repair use cells().
     */
    int ownedCells() { return cells(); }

    final void whileChanging(net.minecraft.world.level.Level level, BlockPos root, Direction facing, Runnable operation) {
        Change previous = ACTIVE.get(); ACTIVE.set(new Change(level, root, facing, this));
        try { operation.run(); } finally { if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous); }
    }

    BlockPos offset(int part, Direction facing) { return NativeAdvancedChairGeometry.offset(part, facing); }
    /**
     * A proxy cell with no owner found has no shape; otherwise the shape is picked by facing, the
     * owner's pilot height (0 without an owner) and part.
     */
    @Override public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) { NativeChairEntity owner = owner(world, pos); if (owner == null && proxy(state)) return Shapes.empty(); return NativeAdvancedChairGeometry.shape(state.getValue(FACING), owner == null ? 0 : owner.pilotHeight(), partIndex(state)); }
    Direction placementFacing(BlockPlaceContext context) { return context.getHorizontalDirection().getOpposite(); }

    /**
     * Only the root state is returned; the plan runs here just to refuse placement when any cell
     * is unusable.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { BlockState root = defaultBlockState().setValue(FACING, placementFacing(context)); return plan(context, root) == null ? null : root; }
    /**
     * Server side only; a cockpit placed from a stack with neither custom data nor block entity
     * data gets default artwork.
     */
    @Override public void setPlacedBy(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.LivingEntity actor, ItemStack stack) { if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeChairEntity owner) { owner.placed(); if (owner.kind() == NativeSeatKind.COCKPIT && !stack.has(DataComponents.CUSTOM_DATA) && !stack.has(DataComponents.BLOCK_ENTITY_DATA)) owner.cockpitTouch().configurePristineArtwork(); } }

    /**
     * True only if the root is a loaded, non-proxy cell of this block and every other cell is
     * loaded, holds exactly its derived state and has a shareable NativeChairEntity.
     */
    @Override public boolean complete(BlockGetter world, BlockPos root) {
        if (!loaded(world, root)) return false; BlockState anchor = world.getBlockState(root); if (!anchor.is(this) || proxy(anchor)) return false;
        Direction face = anchor.getValue(FACING);
        for (int part = 1; part < cells(); part++) { BlockPos pos = root.offset(offset(part, face)); if (!loaded(world, pos) || world.getBlockState(pos) != stateFor(anchor, part) || !(world.getBlockEntity(pos) instanceof NativeChairEntity proxy) || !proxy.proxyShareable()) return false; }
        return true;
    }

    boolean install(BlockPlaceContext context, BlockState rootState) {
        List<Step> plan = plan(context, rootState); if (plan == null) return false; net.minecraft.world.level.Level level = context.getLevel();
        Change previous = ACTIVE.get(); ACTIVE.set(new Change(level, context.getClickedPos(), rootState.getValue(FACING), this)); boolean success = false; int staged = 0;
        try {
            // staged is counted before setBlock, so a cell whose write failed is still considered
            // for rollback.
            for (Step step : plan) { staged++; if (!level.setBlock(step.pos(), step.after(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE) || level.getBlockState(step.pos()) != step.after() || !(level.getBlockEntity(step.pos()) instanceof NativeChairEntity)) return false; }
            success = complete(level, context.getClickedPos()); return success;
        } finally { try {
            // Only cells that still hold the placed state are restored, so blocks changed
            // meanwhile are left alone. A refusal counts only if setBlock returns false and the
            // cell is not already back to its old state; the first refusal is thrown with later
            // ones attached as suppressed.
            if (!success) { IllegalStateException rollback = null; for (int i = staged - 1; i >= 0; i--) { Step step = plan.get(i); if (level.getBlockState(step.pos()) != step.after()) continue; if (!level.setBlock(step.pos(), step.before(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE) && level.getBlockState(step.pos()) != step.before()) { IllegalStateException failure = new IllegalStateException("Advanced Pilot Chair placement rollback refused at " + step.pos()); if (rollback == null) rollback = failure; else rollback.addSuppressed(failure); } }
                if (rollback != null) throw rollback; }
        } finally { if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous); } }
    }

    /**
     * Returns one step per cell in part order, or null without a player, when the item's stored
     * block-state properties would alter the root state, or when any cell is out of bounds,
     * unloaded, not usable by the player, reported blocked by NativeRampHeldOwners, not
     * replaceable, or has a block entity.
     */
    private List<Step> plan(BlockPlaceContext context, BlockState rootState) {
        Player player = context.getPlayer();
        BlockItemStateProperties itemProperties = context.getItemInHand().get(DataComponents.BLOCK_STATE);
        if (player == null || (itemProperties != null && itemProperties.apply(rootState) != rootState)) return null;
        BlockPos root = context.getClickedPos(); net.minecraft.world.level.Level level = context.getLevel(); Direction facing = rootState.getValue(FACING); List<Step> result = new ArrayList<>(cells());
        for (int part = 0; part < cells(); part++) {
            BlockPos pos = root.offset(offset(part, facing)); if (!level.isInWorldBounds(pos) || !loaded(level, pos) || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand()) || NativeRampHeldOwners.blocked(level, pos)) return null;
            BlockState state = level.getBlockState(pos); if (!state.canBeReplaced(context) || state.hasBlockEntity() || level.getBlockEntity(pos) != null) return null; result.add(new Step(pos, state, stateFor(rootState, part)));
        } return result;
    }
    void removeAssembly(net.minecraft.world.level.Level level, BlockPos pos, BlockState old, boolean moving) {
        // For a non-root cell, the teardown goes ahead only while the root still holds the
        // expected root state, so a cell whose root is gone takes no neighbours with it.
        if (level.isClientSide || mutating(level, pos)) return; BlockPos root = root(old, pos); BlockState anchor = stateFor(old, 0); if (!pos.equals(root) && (!loaded(level, root) || level.getBlockState(root) != anchor)) return;
        Direction facing = old.getValue(FACING); Change previous = ACTIVE.get(); ACTIVE.set(new Change(level, root, facing, this));
        try {
            // Mounts within two blocks whose chairPos is this root lose their passengers and are
            // discarded before any cell goes.
            for (NativeChairMount mount : level.getEntitiesOfClass(NativeChairMount.class, new AABB(root).inflate(2))) if (root.equals(mount.chairPos())) { mount.ejectPassengers(); mount.discard(); }
            // The calling cell is skipped; any other cell is removed only if it still holds its
            // derived state and, apart from the root, has a shareable NativeChairEntity.
            for (int part = 0; part < ownedCells(); part++) { BlockPos cell = root.offset(offset(part, facing)); if (!cell.equals(pos) && loaded(level, cell) && level.getBlockState(cell) == stateFor(anchor, part) && (part == 0 || level.getBlockEntity(cell) instanceof NativeChairEntity extension && extension.proxyShareable())) level.removeBlock(cell, moving); }
        } finally { if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous); }
    }

    void repair(net.minecraft.server.level.ServerLevel level, NativeChairEntity tile) {
        BlockState state = tile.getBlockState(); BlockPos pos = tile.getBlockPos(); if (tile.inert()) return;
        // A proxy cell whose root is loaded but which has no raw owner is removed; a root only
        // fills cells that are loaded, in bounds, empty, without block entity and not blocked.
        if (proxy(state)) { BlockPos root = root(state, pos); if (loaded(level, root) && rawOwner(level, pos) == null && tile.proxyShareable()) level.removeBlock(pos, false); return; }
        Direction facing = state.getValue(FACING);
        for (int part = 1; part < cells(); part++) { BlockPos cell = pos.offset(offset(part, facing)); if (loaded(level, cell) && level.isInWorldBounds(cell) && level.isEmptyBlock(cell) && level.getBlockEntity(cell) == null && !NativeRampHeldOwners.blocked(level, cell)) level.setBlock(cell, stateFor(state, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE); }
    }

    static boolean mutating(net.minecraft.world.level.Level level, BlockPos pos) {
        Change change = ACTIVE.get(); if (change == null || change.level != level) return false;
        // Matches only in the same level, compared by identity, against each owned cell of the
        // active change.
        for (int part = 0; part < change.block.ownedCells(); part++) if (pos.equals(change.root.offset(change.block.offset(part, change.facing)))) return true;
        return false;
    }
    /**
     * Mirroring swaps sides: 1 becomes 2 and 2 becomes 1, while side 0 stays.
     */
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { BlockState reflected = super.mirror(state, mirror); int side = reflected.getValue(SIDE); return mirror == Mirror.NONE || side == 0 ? reflected : reflected.setValue(SIDE, 3 - side); }
}
