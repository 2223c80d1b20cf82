/*
 * Defines a block for a switch mounted on a wall, floor or ceiling, which stores its placement
 * side, on/off state and quarter-turn rotation in the block state. Mount settings, channel
 * configuration and a stored rotation live in a NativeBinaryControlBlockEntity, which is created
 * with the block. That entity supplies the outline and collision shapes and is filled from and
 * copied back to the item's custom data. Neighbour updates, removal and player use go to
 * NativeMountedControlActions. A momentary switch turns itself off again on its next scheduled
 * tick, and its redstone output comes from physicalSignal.
 */
package com.evmevel.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.persistence.ControlMountSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeMountedSwitchBlock extends DirectionalBlock
        implements EntityBlock, NativeMountedControl {
    public static final BooleanProperty ON = BooleanProperty.create("on");
    /**
     * Quarter turns in 0..3, used only for floor and ceiling mounts; wall mounts are placed with
     * 0.
     */
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 3);
    /**
     * Encodes the block properties plus the momentary flag, so both variants of the block decode
     * to the right constructor arguments.
     */
    public static final MapCodec<NativeMountedSwitchBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.BOOL.fieldOf("momentary").forGetter(NativeMountedSwitchBlock::isMomentary))
            .apply(instance, NativeMountedSwitchBlock::new));
    /**
     * Shape settings used when the position holds no NativeBinaryControlBlockEntity.
     */
    private static final ControlMountSettings DEFAULT_MOUNT = ControlMountSettings.of(0, 0, 0);
    private final boolean momentary;

    public NativeMountedSwitchBlock(
            BlockBehaviour.Properties properties,
            boolean momentary) {
        super(properties.forceSolidOn());
        this.momentary = momentary;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(ON, false).setValue(ROTATION, 0));
    }
    @Override public boolean isMomentary() { return momentary; }
    @Override public boolean powered(BlockState state) { return state.getValue(ON); }
    @Override public BlockState withPowered(BlockState state, boolean powered) {
        return state.setValue(ON, powered);
    }
    /**
     * FACING is the clicked face, which points away from the block the switch rests on; clicking
     * the top of a block gives FACING UP and support DOWN.
     */
    @Override public Direction supportDirection(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    @Override protected MapCodec<? extends DirectionalBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ON, ROTATION);
    }

    @Override public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NativeBinaryControlBlockEntity(position, state);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Worked example for the rotation below: a player heading east (2D value 3) gets rotation
        // 3 on a floor and (3 + 2) & 3 = 1 on a ceiling.
        Direction facing = context.getClickedFace();
        // Floor and ceiling mounts follow the player's heading; ceiling mounts are turned half-way round.
        int rotation = facing.getAxis() == Direction.Axis.Y
                ? (context.getHorizontalDirection().get2DDataValue() + (facing == Direction.DOWN ? 2 : 0)) & 3
                : 0;
        var state = defaultBlockState().setValue(FACING, facing).setValue(ROTATION, rotation);
        // Returning null cancels the placement when canSurvive, through supported, rejects the
        // spot.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        return supported(state, level, position);
    }

    /**
     * Prefers the block entity's mount settings and stored rotation over the state's ROTATION and
     * falls back only when there is no entity. The outline flag picks the selection outline over
     * the collision shape.
     */
    private VoxelShape controlShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            boolean outline) {
        var tile = level.getBlockEntity(position);
        var mount = tile instanceof NativeBinaryControlBlockEntity control ? control.mountSettings()
                : DEFAULT_MOUNT;
        int rotation = tile instanceof NativeBinaryControlBlockEntity control
                ? control.mountRotation()
                : state.getValue(ROTATION);
        return outline
                ? NativeMountedControlGeometry.outline(state, mount, rotation)
                : NativeMountedControlGeometry.shape(state, mount, rotation);
    }
    @Override protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        return controlShape(state, level, position, true);
    }
    @Override protected VoxelShape getCollisionShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        return controlShape(state, level, position, false);
    }

    @Override public void setPlacedBy(
            Level level,
            BlockPos position,
            BlockState state,
            LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        // Runs only on the server. An item with no custom data yields an empty tag, and a missing
        // RedstoneChannelSettings key reads as an empty compound, so the tile still gets the
        // placement rotation.
        if (!level.isClientSide
                && level.getBlockEntity(position) instanceof NativeBinaryControlBlockEntity tile) {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tile.place(tag.getCompound("RedstoneChannelSettings"), state.getValue(ROTATION));
        }
    }

    /**
     * Pick-block copies the tile's configuration into the item under the same key that setPlacedBy
     * reads, so placing the copy restores the settings; with no tile the item is plain.
     */
    @Override public ItemStack getCloneItemStack(
            BlockState state,
            HitResult target,
            LevelReader level,
            BlockPos position,
            Player player) {
        var item = new ItemStack(this);
        if (level.getBlockEntity(position) instanceof NativeBinaryControlBlockEntity tile) {
            CompoundTag tag = new CompoundTag();
            tag.put("RedstoneChannelSettings", tile.configuration());
            item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return item;
    }

    @Override protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos position,
            Block source,
            BlockPos sourcePos,
            boolean moved) {
        NativeMountedControlActions.neighborChanged(this, state, level, position);
    }
    @Override protected void onRemove(
            BlockState state,
            Level level,
            BlockPos position,
            BlockState replacement,
            boolean moved) {
        // Runs before super.onRemove, which drops the block entity once the block changes, so the
        // shared removal logic can still reach it.
        NativeMountedControlActions.removed(this, state, level, position, replacement);
        super.onRemove(state, level, position, replacement, moved);
    }

    /**
     * Public entry point that follows the same path as a bare-hand use, so other callers can
     * toggle the switch without a hit result.
     */
    public InteractionResult activate(
            BlockState state,
            Level level,
            BlockPos position,
            Player player) {
        return NativeMountedControlActions.activate(this, state, level, position, player, 0.6F, 0.7F);
    }

    @Override protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit) {
        return activate(state, level, position, player);
    }

    @Override protected void tick(
            BlockState state,
            ServerLevel level,
            BlockPos position,
            RandomSource random) {
        // Only a momentary switch that is still on reacts; a lever-style switch, or one already
        // off, ignores the tick.
        if (!momentary || !state.getValue(ON)) return;
        NativeSignalUpdateBatch.apply(() -> {
            var tile = level.getBlockEntity(position);
            if (tile instanceof NativeBinaryControlBlockEntity control) {
                // The tile's local state is cleared and the block state set to off before
                // notifyPhysical runs, so whatever it updates reads the switch as off.
                // UPDATE_CLIENTS alone sends no neighbour update from setBlock itself.
                control.setLocalOn(false);
                level.setBlock(position, state.setValue(ON, false), Block.UPDATE_CLIENTS);
                control.notifyPhysical();
            }
            // The click plays even when the block entity is missing.
            level.playSound(null, position, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6F, 0.5F);
        });
    }

    /**
     * Always a signal source, even when off; the off case is left to physicalSignal.
     */
    @Override protected boolean isSignalSource(BlockState state) { return true; }
    @Override protected int getSignal(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            Direction direction) {
        // The direction is ignored, so the level returned is the same on every side.
        return physicalSignal(state, level, position);
    }
    @Override protected int getDirectSignal(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            Direction direction) {
        // The direct signal equals the weak one, so the switch strongly powers blocks on every
        // side at the same level.
        return getSignal(state, level, position, direction);
    }

    /**
     * Only FACING turns; ROTATION and the tile's stored rotation are left as they are.
     */
    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror gives for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
