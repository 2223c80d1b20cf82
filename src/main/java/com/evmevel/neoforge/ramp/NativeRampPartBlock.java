/*
 * Provides an invisible, unbreakable placeholder block whose outline, collision and support shapes
 * come from the geometry published by its NativeRampPartEntity. Each query first resolves the
 * owner, which counts only once the entity reports known ownership, and falls back to an empty
 * shape otherwise. Collision has extra cases. It is empty while the controller is carrying riders
 * in that level, and while the ramp or belt moves, each entity's boxes are clipped through
 * NativeRampRiders.supportCollision. Using the block does nothing further, breaking it is refused
 * with a message, it drops nothing, and pick-block yields the block of the stored original state.
 */
package com.evmevel.neoforge.ramp;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeOwnsBlockInteraction;
import com.evmevel.neoforge.NativeVoxelShapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativeRampPartBlock extends BaseEntityBlock implements NativeOwnsBlockInteraction {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Top face slab only 0.000001 thick, enough to report the top as supporting without adding
     * real volume.
     */
    private static final VoxelShape TOP_SUPPORT = Shapes.box(0, 0.999999, 0, 1, 1, 1);
    private final Supplier<? extends BlockEntityType<?>> entities;

    public NativeRampPartBlock(BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> entities) {
        // A destroy time of -1 makes the block unbreakable by mining. dynamicShape is needed
        // because the shapes change with the block entity rather than the state.
        super(properties.strength(-1.0F, 3_600_000.0F).dynamicShape().noOcclusion().isRedstoneConductor((s, w, p) -> false));
        this.entities = Objects.requireNonNull(entities);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return MapCodec.unit(this); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
    /**
     * The block entity type supplier is resolved on each call, not at construction.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return entities.get().create(pos, state); }

    /**
     * Returns null for a missing block entity, one of another type, or one whose ownership is not
     * yet known. Every caller treats null as empty, so an unsettled part never collides.
     */
    private static NativeRampPartEntity owner(BlockGetter world, BlockPos pos) {
        return world.getBlockEntity(pos) instanceof NativeRampPartEntity part && part.ownershipKnown() ? part : null;
    }

    private static NativeRampPartEntity.Publication publication(BlockGetter world, BlockPos pos) {
        NativeRampPartEntity part = owner(world, pos);
        return part == null ? null : part.publication();
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    /**
     * The outline uses the full published shape with no per-entity clipping, so targeting sees
     * every piece even while the ramp moves.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        NativeRampPartEntity.Publication value = publication(world, pos);
        return value == null ? Shapes.empty() : value.collisionShape();
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        NativeRampPartEntity part = owner(world, pos);
        if (part == null) return Shapes.empty();
        NativeRampPartEntity.Publication value = part.publication();
        if (value == null) return Shapes.empty();
        // While the controller is carrying riders in this level the part offers no collision at
        // all. The check needs a Level, so other BlockGetter callers skip it.
        if (world instanceof Level level && NativeRampRiders.carrying(level, part.controller())) return Shapes.empty();
        Entity entity = context instanceof EntityCollisionContext query ? query.getEntity() : null;
        boolean moving = value.data().motion().moving() || value.data().belt().running();
        // Queries without an entity, or with the ramp and belt both idle, get the cached published
        // shape.
        if (!moving || entity == null) return value.collisionShape();

        // Only build a local copy of the boxes once the first box is clipped for this entity.
        List<AABB> clipped = null;
        // Assumes worldBoxes and geometry pieces share indices. The world boxes are compared,
        // while the local piece boxes are what go into the shape.
        for (int i = 0; i < value.worldBoxes().size(); i++) {
            AABB original = value.worldBoxes().get(i);
            AABB supported = NativeRampRiders.supportCollision(original, entity, true);
            if (supported != original && clipped == null) {
                clipped = new ArrayList<>(value.worldBoxes().size());
                // Backfills the earlier, unchanged boxes from their local pieces, since those
                // indices were passed over before any copy existed.
                for (int j = 0; j < i; j++) clipped.add(value.geometry().pieces().get(j).box());
            }
            // A null from supportCollision drops that box from this entity's shape entirely.
            if (clipped != null && supported != null) {
                // A clipped box is in world coordinates, so it is moved back by the block
                // position, for example pos X 10 and minX 10.25 give a local 0.25.
                clipped.add(supported == original ? value.geometry().pieces().get(i).box()
                        : supported.move(-pos.getX(), -pos.getY(), -pos.getZ()));
            }
        }
        // If no box was clipped, the cached shape is reused and no union is built.
        return clipped == null ? value.collisionShape() : NativeVoxelShapes.union(clipped, 8_388_608, 1.0E-8);
    }

    /**
     * Reports a supporting top only while the publication marks the top as stationary, so things
     * resting on the top are not supported by a moving surface.
     */
    @Override protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter world, BlockPos pos) {
        NativeRampPartEntity.Publication value = publication(world, pos);
        return value != null && value.stationaryTop() ? TOP_SUPPORT : Shapes.empty();
    }

    /**
     * The block never occludes, blocks light or darkens shading, so the invisible part does not
     * change what can be seen or how it is lit.
     */
    @Override protected VoxelShape getOcclusionShape(BlockState state, BlockGetter world, BlockPos pos) { return Shapes.empty(); }
    @Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return true; }
    @Override protected int getLightBlock(BlockState state, BlockGetter world, BlockPos pos) { return 0; }
    @Override protected float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) { return 1.0F; }
    /**
     * Both use paths report SUCCESS without acting, which consumes the click so nothing else
     * handles it.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.SUCCESS; }
    @Override protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return ItemInteractionResult.SUCCESS; }
    /**
     * Returning false keeps the block. The message is sent only from the server side so it is
     * shown once.
     */
    @Override public boolean onDestroyedByPlayer(BlockState state, Level world, BlockPos pos, Player player, boolean harvest, FluidState fluid) {
        if (!world.isClientSide) player.displayClientMessage(Component.literal("Retract or remove the Ramp Controller to restore this platform."), true);
        return false;
    }
    @Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) { return List.of(); }
    /**
     * Returns an empty stack when there is no publication yet.
     */
    @Override public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader world, BlockPos pos, Player player) {
        NativeRampPartEntity.Publication value = publication(world, pos);
        return value == null ? ItemStack.EMPTY : new ItemStack(value.data().original().getBlock());
    }
}
