/*
 * Defines the Surface block, whose facing and formed flag live in the block state while its
 * artwork, lock and inert state are read from NativeSurfaceEntity. The settings menu opens through
 * NativeSurfaceBindings.open, either with the configurizer in the main hand or by sneaking with an
 * empty hand. Placement restores the artwork saved in a ProgrammableSurface custom-data tag and
 * then schedules the entity. Clone stacks and drops copy the entity's components, and inert
 * entities also carry full entity data. A locked entity cannot be mined or destroyed, and
 * neighbour updates or removal notify the entity.
 */
package com.evmevel.neoforge.surface;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class NativeSurfaceBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * The formed flag is false in the default state; this block's shown code never sets it.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public NativeSurfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed state faces up and is unformed, unless placement picks another facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(FORMED, false));
    }

    /**
     * The unit codec carries no fields, so it always yields this block instance.
     */
    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return MapCodec.unit(this); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, FORMED); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        // The block behind the clicked face is the one that was clicked. If it is a Surface whose
        // facing axis differs, the new block copies that facing so both lie in one plane. For
        // example, clicking the east side of an up-facing Surface gives UP rather than EAST, while
        // clicking its top face keeps UP because the axes match.
        BlockState adjacent = context.getLevel().getBlockState(context.getClickedPos().relative(facing.getOpposite()));
        if (adjacent.is(this) && adjacent.getValue(FACING).getAxis() != facing.getAxis()) {
            facing = adjacent.getValue(FACING);
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    /**
     * Reads NativeSurfaceBindings.ENTITY at creation time, so the block-entity type must already
     * be registered.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new NativeSurfaceEntity(NativeSurfaceBindings.ENTITY, pos, state); }
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /**
     * Pistons cannot push or pull this block.
     */
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player actor, InteractionHand hand, BlockHitResult hit) {
        // Any item other than the configurizer, or any off-hand use, never opens the menu. An
        // empty hand falls through to useWithoutItem, and any other item skips the block's own
        // interaction.
        if (hand != InteractionHand.MAIN_HAND || !stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return NativeSurfaceBindings.open(actor, level, pos) ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player actor, BlockHitResult hit) {
        // A plain click passes; only a sneaking player reaches open.
        if (!actor.isShiftKeyDown()) return InteractionResult.PASS;
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return NativeSurfaceBindings.open(actor, level, pos) ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.FAIL;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity actor, ItemStack stack) {
        super.setPlacedBy(level, pos, state, actor, stack);
        // Applies only on the server and only when the entity already exists at the position.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile) {
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            // Missing SurfaceOn, SurfaceOff or SurfaceLayout entries read as empty strings or 0
            // and are passed on as they are.
            if (custom != null && custom.copyTag().contains("ProgrammableSurface")) {
                CompoundTag tag = custom.copyTag().getCompound("ProgrammableSurface");
                tile.placedAppearance(tag.getString("SurfaceOn"), tag.getString("SurfaceOff"),
                        tag.getInt("SurfaceLayout"));
            }
            // The entity is scheduled after every placement, whether or not the stack carried
            // saved artwork.
            tile.schedule();
        }
    }

    @Override public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader level, BlockPos pos, Player actor) {
        ItemStack stack = new ItemStack(asItem());
        if (level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile) {
            // The entity's components are copied first, so the custom data written below merges
            // with any custom data they supplied.
            stack.applyComponents(tile.collectComponents());
            if (tile.inert()) {
                // An inert entity is stored whole as block-entity data, so the clone item carries
                // its complete saved state.
                stack.set(DataComponents.BLOCK_ENTITY_DATA,
                        CustomData.of(tile.saveWithId(tile.getLevel().registryAccess())));
            } else {
                // An active entity stores only its on and off artwork and layout, merged into
                // existing custom data so other keys survive. setPlacedBy reads these three values
                // back.
                CompoundTag tag = new CompoundTag();
                tag.putString("SurfaceOn", tile.activeArtwork());
                tag.putString("SurfaceOff", tile.inactiveArtwork());
                tag.putInt("SurfaceLayout", tile.layoutMode());
                CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
                CompoundTag custom = existing == null ? new CompoundTag() : existing.copyTag();
                custom.put("ProgrammableSurface", tag);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
            }
        }
        return stack;
    }

    @Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        ItemStack stack = new ItemStack(asItem());
        // Drops copy components and add full entity data only for an inert entity; unlike clone
        // stacks, they never write the ProgrammableSurface tag.
        if (context.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof NativeSurfaceEntity tile) {
            stack.applyComponents(tile.collectComponents());
            if (tile.inert()) {
                stack.set(DataComponents.BLOCK_ENTITY_DATA,
                        CustomData.of(tile.saveWithId(tile.getLevel().registryAccess())));
            }
        }
        return List.of(stack);
    }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        // Any neighbour update on the server reschedules the entity.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile) tile.schedule();
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // The entity is told it was removed only when the block is replaced by a different block,
        // not on a state change such as FORMED toggling.
        if (!state.is(next.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile) tile.removed();
        super.onRemove(state, level, pos, next, moving);
    }

    @Override protected float getDestroyProgress(BlockState state, Player actor, BlockGetter level, BlockPos pos) {
        // A locked Surface reports zero destroy progress, so players can never finish mining it.
        return level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile && tile.locked() ? 0.0f : super.getDestroyProgress(state, actor, level, pos);
    }

    @Override public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean harvest, FluidState fluid) {
        // A locked Surface refuses to break, and super is reached only when the position has no
        // Surface entity or the entity is unlocked.
        return (!(level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile) || !tile.locked())
                && super.onDestroyedByPlayer(state, level, pos, player, harvest, fluid);
    }

    @Override public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Entities get the same lock check as players before the default rule applies.
        return (!(level.getBlockEntity(pos) instanceof NativeSurfaceEntity tile) || !tile.locked())
                && super.canEntityDestroy(state, level, pos, entity);
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * A mirror is turned into the rotation it implies for the current facing, then applied through
     * rotate.
     */
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return rotate(state, mirror.getRotation(state.getValue(FACING))); }
}
