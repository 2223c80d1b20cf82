/*
 * Implements the placeable track block on top of the generic gear block, so each instance is
 * backed by a gear block entity. Its placement facing comes from a neighbouring track or arm host
 * when there is one. Shape, collision and empty-hand use depend on whether the track entity has a
 * controller entity. Without one, the outline comes from NativeTrackGeometry and use opens the
 * NativeTracks dialog. Removal asks each recorded track member to rebuild. Drops and pick-block
 * both produce a compact_track stack that carries the track style ordinal in its custom data.
 */
package com.evmevel.neoforge.gear.track;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearDefinition;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearFormation;
import com.evmevel.neoforge.gear.NativeGearItem;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeTrackBlock extends NativeGearBlock {
    /**
     * Style index given at construction; in this class it is only returned by defaultStyle.
     */
    private final int style;

    public NativeTrackBlock(NativeGearDefinition definition, int style, Properties properties,
                            Supplier<BlockEntityType<NativeGearEntity>> entities) {
        super(definition, properties, entities);
        this.style = style;
    }

    public int defaultStyle() {
        return style;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // A unit codec has no fields and always decodes to this same block instance, so nothing
        // besides the block itself is encoded through it.
        return MapCodec.unit(this);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world,
                                                                  BlockState state, BlockEntityType<T> type) {
        // The ticker exists only on the server, and createTickerHelper yields null when the
        // requested type is not this block's entity type, so NativeTrackRuntime::tick runs only
        // for this block's own entities.
        return world.isClientSide ? null : createTickerHelper(type, entityType(), NativeTrackRuntime::tick);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState base = super.getStateForPlacement(context);
        // The clicked position is where the new block goes, so stepping against the clicked face
        // reaches the block that was clicked on, which is the one checked as a host.
        BlockPos support = context.getClickedPos().relative(context.getClickedFace().getOpposite());
        NativeGearEntity host = NativeGearFormation.at(context.getLevel(), support);
        Direction facing;
        // A track or arm host hands its FACING to the new piece, so pieces placed against it line
        // up with it.
        if (host instanceof NativeTrackEntity) {
            facing = host.getBlockState().getValue(FACING);
        } else if (host != null && host.definition().arm()) {
            facing = host.getBlockState().getValue(FACING);
        } else {
            // With no host, a side click turns the face clockwise (clicking a north face gives
            // east), while a top or bottom click faces back toward the player (looking north gives
            // south).
            facing = context.getClickedFace().getAxis().isHorizontal()
                    ? context.getClickedFace().getClockWise()
                    : context.getHorizontalDirection().getOpposite();
        }
        return base.setValue(FACING, facing);
    }

    /**
     * True only when a track entity is present at pos and it has a controller entity.
     */
    private static boolean moving(BlockGetter world, BlockPos pos) {
        return world.getBlockEntity(pos) instanceof NativeTrackEntity track
                && track.controllerEntity() != null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // With a controller, the gear block's shape is used; otherwise the shape is computed from
        // the track entity, and it is empty when no track entity is present.
        if (moving(world, pos)) return super.getShape(state, world, pos, context);
        return world.getBlockEntity(pos) instanceof NativeTrackEntity track
                ? NativeTrackGeometry.shape(track) : Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Same rule as getShape, so collision always matches the outline.
        if (moving(world, pos)) return super.getCollisionShape(state, world, pos, context);
        return world.getBlockEntity(pos) instanceof NativeTrackEntity track
                ? NativeTrackGeometry.shape(track) : Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player actor, BlockHitResult hit) {
        // Any item in the main hand makes this return PASS; only an empty main hand can open the
        // dialog.
        if (!actor.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        // Only tracks without a controller open the dialog here. sidedSuccess reports SUCCESS on
        // the client and CONSUME on the server. Controlled tracks fall through to the gear block's
        // handling.
        if (level.getBlockEntity(pos) instanceof NativeTrackEntity track
                && track.controllerEntity() == null) {
            return NativeTracks.open(actor, level, pos)
                    ? InteractionResult.sidedSuccess(level.isClientSide)
                    : InteractionResult.FAIL;
        }
        return super.useWithoutItem(state, level, pos, actor, hit);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                                              Level level, BlockPos pos,
                                              Player actor, InteractionHand hand, BlockHitResult hit) {
        // The configurizer opens the dialog even on controlled tracks, but only from the main
        // hand; any other item or hand goes to the gear block.
        if (hand == InteractionHand.MAIN_HAND
                && stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return NativeTracks.open(actor, level, pos)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.FAIL;
        }
        return super.useItemOn(stack, state, level, pos, actor, hand, hit);
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos,
                                   Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, world, pos, block, from, moving);
        // Runs after the gear block has handled the neighbour update, letting the track runtime
        // react around this position.
        NativeTrackRuntime.around(world, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos,
                            BlockState next, boolean moving) {
        // Fires only when the block itself changes, not on a mere state change, and only on the
        // server. The member list is read before calling super.onRemove, which in the vanilla base
        // removes the block entity.
        if (state.getBlock() != next.getBlock() && !world.isClientSide
                && world.getBlockEntity(pos) instanceof NativeTrackEntity track) {
            for (BlockPos old : track.trackMembers()) {
                // The hasChunkAt check skips members in unloaded chunks rather than loading them,
                // so those members are not asked to rebuild.
                if (world.hasChunkAt(old) && world.getBlockEntity(old)
                        instanceof NativeTrackEntity member) {
                    member.requestRebuild();
                }
            }
        }
        super.onRemove(state, world, pos, next, moving);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit,
                                       LevelReader world, BlockPos pos, Player player) {
        // Pick-block returns the same configured stack that the block drops.
        return configured(world.getBlockEntity(pos));
    }

    /**
     * Starts from NativeGearItem.pick with the gear entity, or with null when the tile is not a
     * gear entity. For a track, the style ordinal is written into ModularGearSettings. Say style
     * ordinal 1 gives ModularGearSettings.TrackStyle = 1. The tag is a copy and is put back with
     * set, and getCompound returns a detached empty compound when the key is missing, so the put
     * at the next step is needed.
     */
    private static ItemStack configured(net.minecraft.world.level.block.entity.BlockEntity tile) {
        NativeGearItem item = NativeGearBindings.ITEMS.get("compact_track");
        ItemStack stack = NativeGearItem.pick(item, tile instanceof NativeGearEntity gear ? gear : null);
        if (tile instanceof NativeTrackEntity track) {
            CompoundTag data = stack.getOrDefault(
                    net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            CompoundTag choices = data.getCompound("ModularGearSettings");
            choices.putInt("TrackStyle", track.style().ordinal());
            data.put("ModularGearSettings", choices);
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    CustomData.of(data));
        }
        return stack;
    }

    @Override
    protected java.util.List<ItemStack> getDrops(BlockState state,
                                                 net.minecraft.world.level.storage.loot.LootParams.Builder context) {
        // The drop is always exactly one stack and ignores any loot table. If the BLOCK_ENTITY
        // parameter is absent, configured receives null and the stack carries no track style.
        return java.util.List.of(configured(context.getOptionalParameter(
                LootContextParams.BLOCK_ENTITY)));
    }
}
