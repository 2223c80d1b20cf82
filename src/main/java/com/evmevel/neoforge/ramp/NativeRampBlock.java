/*
 * Provides the block that hosts a ramp controller's block entity and stores its facing, active
 * face, active flag and mode in block state, along with a compact integer metadata form of that
 * state. Placement sets a horizontal facing and, when the player looks steeply up or down, a
 * vertical active face; `scanFacing` then reports which face is used. Scheduled ticks and neighbor
 * changes are passed on to the block entity. When the entity is inert, drops and pick-block come
 * from `NativeRampItem.pick`, with a recovery drop prepared in `playerWillDestroy` and popped in
 * `onRemove`. `updateModelState` lets the entity write its mode and active flag back into the
 * block state.
 */
package com.evmevel.neoforge.ramp;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;

public class NativeRampBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final DirectionProperty ACTIVE_FACE = DirectionProperty.create("active_face");
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Allowed values are 0 to 6; `updateModelState` copies `settings().mode()` into this property,
     * and `setValue` rejects anything outside that range.
     */
    public static final IntegerProperty MODE = IntegerProperty.create("mode", 0, 6);

    /**
     * Read on each call to `newBlockEntity` and `entityType`, not at construction, so the type
     * only has to exist by the time an entity is created.
     */
    private final Supplier<? extends BlockEntityType<?>> entities;
    /**
     * May be null, because the two-argument constructor passes null; `runtimeParts` returns it
     * unchanged.
     */
    private final Supplier<BlockState> parts;

    public NativeRampBlock(BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> entities) {
        this(properties, entities, null);
    }

    public NativeRampBlock(BlockBehaviour.Properties properties,
                           Supplier<? extends BlockEntityType<?>> entities,
                           Supplier<BlockState> parts) {
        super(properties);
        this.entities = Objects.requireNonNull(entities);
        this.parts = parts;
        // With `ACTIVE_FACE` horizontal in the default state, `scanFacing` falls back to `FACING`.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE_FACE, Direction.NORTH)
                .setValue(ACTIVE, false)
                .setValue(MODE, 0));
    }

    final Supplier<BlockState> runtimeParts() {
        return parts;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // `MapCodec.unit` yields this same block instance for any input, so the codec carries no
        // data.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE_FACE, ACTIVE, MODE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return entities.get().create(pos, state);
    }

    public final BlockEntityType<?> entityType() {
        return entities.get();
    }

    /** The vertical active face is authoritative when present; otherwise the horizontal facing is used. */
    public static Direction scanFacing(BlockState state) {
        Direction active = state.getValue(ACTIVE_FACE);
        // A horizontal `ACTIVE_FACE` is ignored: for `FACING` east and `ACTIVE_FACE` north the
        // result is east, while `ACTIVE_FACE` down gives down.
        return active.getAxis().isVertical() ? active : state.getValue(FACING);
    }

    /** Decodes legacy metadata: 8 marks a vertical face (1 selects down), otherwise the low two bits hold the horizontal face; 4 is the active flag. */
    public BlockState legacyState(int data) {
        // Example: 13 is 8|4|1, giving DOWN and active; 6 is 4|2, and `from2DDataValue(2)` is
        // north, also active. Bits above 8 are ignored.
        Direction face = (data & 8) != 0
                ? ((data & 1) == 0 ? Direction.UP : Direction.DOWN)
                : Direction.from2DDataValue(data & 3);
        return defaultBlockState()
                .setValue(FACING, face.getAxis().isVertical() ? Direction.NORTH : face)
                .setValue(ACTIVE_FACE, face)
                .setValue(ACTIVE, (data & 4) != 0);
    }

    public int legacyMeta(BlockState state) {
        Direction face = scanFacing(state);
        // This is the inverse of `legacyState`, built from `scanFacing`: active DOWN gives 8|1|4 =
        // 13. `MODE` is not encoded, and a horizontal `ACTIVE_FACE` that differs from `FACING` is
        // lost.
        int meta = face.getAxis().isVertical() ? (8 | (face == Direction.DOWN ? 1 : 0)) : face.get2DDataValue();
        return meta | (state.getValue(ACTIVE) ? 4 : 0);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        Player player = context.getPlayer();
        // Positive pitch means looking down, so a pitch above 45 selects DOWN and one below -45
        // selects UP. A null player always gets the horizontal facing.
        Direction active = player != null && player.getXRot() > 45.0f ? Direction.DOWN
                : (player != null && player.getXRot() < -45.0f ? Direction.UP : facing);
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ACTIVE_FACE, active);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Nothing happens if the entity is missing or has no controller yet.
        if (level.getBlockEntity(pos) instanceof NativeRampEntity entity) {
            NativeRampController controller = entity.controller();
            if (controller != null) controller.scheduledTick();
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos source, boolean moved) {
        // Server-only; the entity queues a refresh instead of reacting inside the neighbor update.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeRampEntity entity) entity.queueInputRefresh();
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // If the position holds no ramp entity, `pick` receives null.
        return NativeRampItem.pick(asItem(), level.getBlockEntity(pos) instanceof NativeRampEntity entity ? entity : null);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        BlockEntity entity = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        NativeRampEntity ramp = entity instanceof NativeRampEntity value ? value : null;
        // Always exactly one stack: the `pick` item for an inert entity, otherwise a plain item.
        return List.of(ramp != null && ramp.inert() ? NativeRampItem.pick(asItem(), ramp) : new ItemStack(asItem()));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeRampEntity entity) {
            // A recovery item is set only for an inert entity when normal loot will not drop it
            // (creative mode, or the block cannot be harvested). In every other case `EMPTY`
            // overwrites any drop prepared earlier.
            entity.prepareRecoveryDrop(entity.inert()
                    && (player.isCreative() || !state.canHarvestBlock(level, pos, player))
                    ? NativeRampItem.pick(asItem(), entity)
                    : ItemStack.EMPTY);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean movedByPiston) {
        // The drop is skipped when the block stays the same type, on the client, or while
        // `NativeStationaryPlacement` reports this position as mutating. The entity is read before
        // `super.onRemove` runs.
        if (state.getBlock() != replacement.getBlock() && !level.isClientSide
                && !NativeStationaryPlacement.mutating(level, pos)
                && level.getBlockEntity(pos) instanceof NativeRampEntity entity) {
            ItemStack drop = entity.takeRecoveryDrop();
            // `takeRecoveryDrop` runs before the inert check, so the stored drop is consumed even
            // when nothing pops.
            if (entity.inert() && !drop.isEmpty()) Block.popResource(level, pos, drop);
        }
        super.onRemove(state, level, pos, replacement, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Both faces turn together; rotation leaves a vertical `ACTIVE_FACE` unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(ACTIVE_FACE, rotation.rotate(state.getValue(ACTIVE_FACE)));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that maps `FACING` onto its mirrored direction, and
        // that same rotation is then applied to `ACTIVE_FACE`.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    /** Publishes the mode and active flag to the block state of a live, loaded controller on the server thread. */
    static boolean updateModelState(NativeRampEntity entity, boolean active) {
        // Returns false off the server, off the server thread, or for an inert, removed or
        // foreign-block entity.
        if (!(entity.getLevel() instanceof ServerLevel level)) return false;
        if (!level.getServer().isSameThread() || entity.inert() || entity.isRemoved()
                || !(entity.getBlockState().getBlock() instanceof NativeRampBlock)) return false;
        BlockPos pos = entity.getBlockPos();
        // `getChunkNow` never loads a chunk. Shifting by 4 floors toward negative infinity, so x =
        // -1 lands in chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // Only the entity actually registered at this position may write, so a detached instance
        // cannot overwrite the state.
        if (chunk == null || chunk.getBlockEntities().get(pos) != entity) return false;
        BlockState current = entity.getBlockState();
        BlockState next = current.setValue(MODE, entity.settings().mode()).setValue(ACTIVE, active);
        // Block states are interned, so the reference comparison detects whether anything changed;
        // it returns false when nothing did. The flags send the change to clients without
        // triggering neighbor shape updates.
        return current != next && level.setBlock(pos, next, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }
}
