/*
 * Defines the block for the four-detent signal controls: the three selectable throttles, chosen by
 * type 0 to 2, and the wall slider, which is any non-selectable instance. Its state holds the
 * facing, a quarter turn used on floors and ceilings, and the current level; the detent step,
 * channel configuration and mount settings live in the block entity. Placement sets facing and
 * turn from the click, setPlacedBy copies channel settings from the item, and the pick-block stack
 * writes them back, so a copied control keeps its setup. Shapes come from
 * NativeMountedControlGeometry using the entity's mount settings.
 */
package com.evmevel.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.evmevel.persistence.ControlMountSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Thruster lever, airliner and fighter throttles and wall slider: a mounted control with four
 * detents (off, low, medium, high) that sends the detent's level. Types 0 to 2 are the thruster
 * lever, airliner and fighter throttles; a selectable control can become another of the three.
 */
public final class NativeSignalControlBlock extends DirectionalBlock
        implements EntityBlock, NativeMountedControl, NativeSignalControlPoses.Profile {
    /**
     * Quarter turn 0 to 3, which only matters on floor and ceiling mounts; wall placements store
     * 0.
     */
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 3);
    /**
     * Shared with NativeSignalControlPoses, so the pose code reads the same property.
     */
    public static final IntegerProperty LEVEL = NativeSignalControlPoses.LEVEL;
    /**
     * The codec records type and selectable, so a block rebuilt from it passes through the same
     * range check in the constructor.
     */
    public static final MapCodec<NativeSignalControlBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.INT.fieldOf("type").forGetter(NativeSignalControlBlock::controlType),
            Codec.BOOL.fieldOf("selectable").forGetter(NativeSignalControlBlock::hasSelectableType))
            .apply(instance, NativeSignalControlBlock::new));
    /**
     * The mount settings used for shapes when the position holds no binary control block entity.
     */
    private static final ControlMountSettings DEFAULT_MOUNT = ControlMountSettings.of(0, 0, 0);
    private final int type;
    private final boolean selectable;

    public NativeSignalControlBlock(BlockBehaviour.Properties properties, int type, boolean selectable) {
        // forceSolidOn makes the block count as solid whatever its shape, and the type check
        // rejects anything outside 0 to 2 at construction.
        super(properties.forceSolidOn());
        if (type < 0 || type > 2) throw new IllegalArgumentException("Invalid signal control type " + type);
        this.type = type;
        this.selectable = selectable;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ROTATION, 0).setValue(LEVEL, 0));
    }

    public int controlType() { return type; }

    public boolean hasSelectableType() { return selectable; }

    @Override public String controlKind() {
        // A non-selectable control is always the wall slider, whatever its type; the kind name
        // also sets the body depth in NativeMountedControlGeometry.
        if (!selectable) return "wall_slider";
        return type == 0 ? "thruster_lever" : type == 1 ? "airliner_throttle" : "fighter_throttle";
    }

    /** The selectable family in type order. */
    public static Block family(int type) {
        return switch (type) {
            case 1 -> EvmeVelBootstrap.AIRLINER_THROTTLE.get();
            case 2 -> EvmeVelBootstrap.FIGHTER_THROTTLE.get();
            default -> EvmeVelBootstrap.THRUSTER_LEVER.get();
        };
    }

    @Override public boolean isMomentary() { return false; }
    @Override public boolean powered(BlockState state) { return state.getValue(LEVEL) > 0; }
    /** Off drops to the first detent; on keeps a raised detent or takes the low one. */
    @Override public BlockState withPowered(BlockState state, boolean powered) {
        // For example, level 3 stays 3 when powered, level 0 becomes 1, and any level becomes 0
        // when unpowered.
        return state.setValue(LEVEL, powered ? Math.max(1, state.getValue(LEVEL)) : 0);
    }
    @Override public Direction supportDirection(BlockState state) { return state.getValue(FACING).getOpposite(); }

    @Override protected MapCodec<? extends DirectionalBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ROTATION, LEVEL);
    }

    @Override public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NativeSignalControlBlockEntity(position, state);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        // On floors and ceilings the turn follows the player's horizontal facing, shifted by half
        // a turn on ceilings; for example, facing east (3) gives 3 on the floor and (3 + 2) & 3 =
        // 1 on a ceiling. Walls keep 0.
        int rotation = facing.getAxis() == Direction.Axis.Y
                ? (context.getHorizontalDirection().get2DDataValue() + (facing == Direction.DOWN ? 2 : 0)) & 3 : 0;
        BlockState state = defaultBlockState().setValue(FACING, facing).setValue(ROTATION, rotation);
        // Returning null refuses the placement when the clicked face gives no support.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        return supported(state, level, position);
    }

    private VoxelShape controlShape(BlockState state, BlockGetter level, BlockPos position, boolean outline) {
        BlockEntity tile = level.getBlockEntity(position);
        // Mount settings come from the block entity when it is a binary control entity; otherwise
        // the default mount applies.
        ControlMountSettings mount = tile instanceof NativeBinaryControlBlockEntity control ? control.mountSettings() : DEFAULT_MOUNT;
        // The stored turn is passed as the value, and NativeMountedControlGeometry resolves the
        // signal control's effective turn from it.
        int rotation = state.getValue(ROTATION);
        return outline ? NativeMountedControlGeometry.outline(state, mount, rotation)
                : NativeMountedControlGeometry.shape(state, mount, rotation);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The outline uses the raised and tilted bounds, while the collision shape below uses the
        // sliced wedge.
        return controlShape(state, level, position, true);
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return controlShape(state, level, position, false);
    }

    @Override public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        // Only the server sets up the block entity; a stack without custom data or without the key
        // hands over an empty compound.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof NativeSignalControlBlockEntity tile) {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tile.place(tag.getCompound("RedstoneChannelSettings"), state.getValue(ROTATION));
        }
    }

    @Override public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos position, Player player) {
        ItemStack item = new ItemStack(this);
        if (level.getBlockEntity(position) instanceof NativeSignalControlBlockEntity tile) {
            CompoundTag tag = new CompoundTag();
            // The configuration goes under RedstoneChannelSettings, the key setPlacedBy reads, so
            // placing the picked stack restores it.
            tag.put("RedstoneChannelSettings", tile.configuration());
            item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return item;
    }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos position, Block source, BlockPos sourcePos, boolean moved) {
        NativeMountedControlActions.neighborChanged(this, state, level, position);
    }

    /**
     * A selectable control turning into another of its family keeps its block entity, which all
     * four controls share; any other replacement releases the channels and drops it.
     */
    @Override protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // This early return also covers state changes of the same block, such as a new level or
        // turn, and because it skips super.onRemove, the block entity stays in place.
        if (replacement.getBlock() instanceof NativeSignalControlBlock) return;
        NativeMountedControlActions.removed(this, state, level, position, replacement);
        super.onRemove(state, level, position, replacement, moved);
    }

    /** Sneaking opens configuration; a click moves to the next detent, high wrapping to off. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        if (player.isShiftKeyDown()) {
            return BinaryControlConfiguration.open(player, level, position)
                    ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
        }
        // The client only reports success; the step change and the sound happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        NativeBinaryControlBlockEntity tile = NativeMountedControlActions.activeTile(this, level, position, player);
        if (!(tile instanceof NativeSignalControlBlockEntity signal)) return InteractionResult.PASS;
        // With four detents, high (3) wraps to off (0), and the click pitch rises by 0.1 per step
        // from 0.5, for example 0.8 at step 3.
        int next = (signal.getStep() + 1) % NativeSignalControlBlockEntity.STEPS;
        signal.setStep(next);
        level.playSound(null, position, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5F, 0.5F + 0.1F * next);
        return InteractionResult.SUCCESS;
    }

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    /**
     * The signal depends only on the state and position, not on the side asked about, so every
     * neighbour sees the same strength.
     */
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos position, Direction direction) {
        return physicalSignal(state, level, position);
    }

    @Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos position, Direction direction) {
        // The direct signal equals the weak one, so the control strongly powers its neighbours at
        // the same strength.
        return getSignal(state, level, position, direction);
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; the ROTATION quarter turn is kept as it is.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror implies for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
