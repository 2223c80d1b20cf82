/*
 * Implements a pressure plate that keeps its 0–15 power in the block state and reads its
 * sensitivity mode and redstone output from the NativePlateEntity at the same position; a missing
 * entity is treated as mode 0 with normal output. Both entity contact while unpowered and
 * scheduled ticks run resample. resample counts the entities in the touch box, writes the new
 * power and notifies neighbours, and plays a click and a game event on on/off edges. It then
 * reports the reading to the entity and reschedules itself after releaseTicks while powered.
 * Shift-use opens the configuration menu through NativePlateBindings.open, and pick-block copies
 * the entity's data onto the stack.
 */
package com.evmevel.neoforge.plate;

import com.mojang.serialization.MapCodec;
import com.evmevel.persistence.PressurePlateSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Pressure plate whose sensitivity and redstone output are configured by its block entity.
 */
public final class NativePlateBlock extends BasePressurePlateBlock implements EntityBlock {
    public static final com.mojang.serialization.MapCodec<NativePlateBlock> CODEC =
            simpleCodec(NativePlateBlock::new);
    public static final IntegerProperty POWER =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.POWER;

    public NativePlateBlock(BlockBehaviour.Properties properties) {
        super(properties, BlockSetType.OAK);
        // New plates start unpowered.
        registerDefaultState(stateDefinition.any().setValue(POWER, 0));
    }

    @Override
    protected MapCodec<? extends BasePressurePlateBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.add(POWER);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativePlateEntity(pos, state);
    }

    @Override
    protected int getSignalForState(BlockState state) {
        return state.getValue(POWER);
    }

    @Override
    protected BlockState setSignalForState(BlockState state, int power) {
        return state.setValue(POWER, PressurePlateSettings.level(power));
    }

    private static NativePlateEntity tile(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof NativePlateEntity tile ? tile : null;
    }

    public int releaseTicks(BlockGetter level, BlockPos pos) {
        NativePlateEntity tile = tile(level, pos);
        // With no entity present, the release delay for mode 0 is used.
        return PressurePlateSettings.releaseTicks(tile == null ? 0 : tile.sensitivity());
    }

    @Override
    protected int getSignalStrength(Level level, BlockPos pos) {
        NativePlateEntity tile = tile(level, pos);
        int mode = tile == null ? 0 : tile.sensitivity();
        List<Entity> entities = level.getEntities(null, TOUCH_AABB.move(pos));
        boolean living = false;
        // Only mode 0 looks for an entity that does not ignore block triggers; other modes pass
        // false. The count still includes every entity in the box: two entities with one ignoring
        // triggers gives measure(0, 2, true).
        if (mode == 0) {
            for (Entity entity : entities) {
                if (!entity.isIgnoringBlockTriggers()) living = true;
            }
        }
        return PressurePlateSettings.measure(mode, entities.size(), living);
    }

    /** Re-measures the plate, updates power, sound and neighbours, and reschedules while pressed. */
    public void resample(ServerLevel level, BlockPos pos) {
        // Returns early if the chunk is unloaded or another block has replaced the plate since the
        // tick was scheduled.
        if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(this)) return;
        BlockState state = level.getBlockState(pos);
        int current = state.getValue(POWER);
        int next = getSignalStrength(level, pos);
        if (current != next) {
            BlockState replacement = state.setValue(POWER, next);
            // Only UPDATE_CLIENTS is used here, so neighbour updates are sent explicitly on the
            // next line.
            level.setBlock(pos, replacement, Block.UPDATE_CLIENTS);
            updateNeighbours(level, pos);
            level.setBlocksDirty(pos, state, replacement);
            // Sound and game event fire only when crossing zero: 0→5 or 5→0 do, 4→7 does not.
            if (current == 0 != (next == 0)) {
                // Mode 0, or no entity, gives wooden click sounds; any other mode gives metal
                // ones.
                boolean wood = tile(level, pos) == null || tile(level, pos).sensitivity() == 0;
                SoundEvent sound = wood
                        ? next == 0 ? SoundEvents.WOODEN_PRESSURE_PLATE_CLICK_OFF
                        : SoundEvents.WOODEN_PRESSURE_PLATE_CLICK_ON
                        : next == 0 ? SoundEvents.METAL_PRESSURE_PLATE_CLICK_OFF
                        : SoundEvents.METAL_PRESSURE_PLATE_CLICK_ON;
                float pitch = wood ? (next == 0 ? 0.7F : 0.8F)
                        : (next == 0 ? 0.75F : 0.90000004F);
                level.playSound(null, pos, sound, SoundSource.BLOCKS, 0.3F, pitch);
                level.gameEvent(null, next == 0
                        ? GameEvent.BLOCK_DEACTIVATE : GameEvent.BLOCK_ACTIVATE, pos);
            }
        }
        NativePlateEntity tile = tile(level, pos);
        // The entity is told every reading, even when the power did not change.
        if (tile != null) tile.sample(next);
        // While powered, the plate keeps re-checking itself; at 0 no tick is scheduled, and
        // entityInside starts the cycle again.
        if (next > 0) level.scheduleTick(pos, this, releaseTicks(level, pos));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        resample(level, pos);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only an unpowered plate reacts to contact; a powered one relies on its scheduled tick,
        // so constant contact does not resample every tick.
        if (!level.isClientSide && state.getValue(POWER) == 0) {
            resample((ServerLevel) level, pos);
        }
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        NativePlateEntity tile = tile(level, pos);
        // An entity with localRedstone off makes the plate emit 0 in every direction; with no
        // entity, the state's power is emitted.
        return tile != null && !tile.localRedstone() ? 0 : state.getValue(POWER);
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Strong power is given only for the UP side, as with vanilla pressure plates, and it
        // follows the same localRedstone rule through getSignal.
        return side == Direction.UP ? getSignal(state, level, pos, side) : 0;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Sneaking is required; otherwise, or if the open is refused, PASS lets normal interaction
        // continue.
        if (player.isShiftKeyDown() && NativePlateBindings.open(player, level, pos)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Same path as shift-use but without the sneak check.
     */
    public boolean openConfiguration(Player player, Level level, BlockPos pos) {
        return NativePlateBindings.open(player, level, pos);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, net.minecraft.world.phys.HitResult target,
                                       net.minecraft.world.level.LevelReader level, BlockPos pos,
                                       Player player) {
        ItemStack stack = new ItemStack(this);
        NativePlateEntity tile = tile(level, pos);
        // The entity writes its data onto the stack, so a picked plate carries the plate's state
        // with it.
        if (tile != null) tile.writeItem(stack);
        return stack;
    }
}
