/*
 * Places a trigger block whose NativeTriggerBlockEntity does the work; the block only forwards
 * neighbour changes to that entity on the server and gives it a server-side ticker. A neighbour
 * change flags the entity through localInputChanged, and tickLocalInput, called on every server
 * tick, is where the flagged input is read again, so the two calls work as a pair.
 */
package com.evmevel.neoforge;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The programmable trigger: a programmable block whose artwork follows its redstone level, taken
 * from its channels and from the blocks around it. It opens TriggerMenu through CubeConfiguration.
 */
public class NativeTriggerBlock extends ProgrammableBlock {
    /**
     * The codec rebuilds the block from its properties alone, since the constructor takes nothing
     * else.
     */
    public static final MapCodec<ProgrammableBlock> CODEC = simpleCodec(NativeTriggerBlock::new);

    public NativeTriggerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeTriggerBlockEntity(pos, state);
    }

    /** The local input is read again on the next server tick, once the neighbours have settled. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from,
            boolean moving) {
        // Client copies, and positions that hold no trigger entity, ignore the change.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeTriggerBlockEntity trigger) {
            trigger.localInputChanged();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // There is no ticker on the client or for another entity type, so the cast below only
        // meets trigger entities.
        if (level.isClientSide || type != EvmeVelBootstrap.TRIGGER_ENTITY.get()) return null;
        return (world, pos, current, entity) -> ((NativeTriggerBlockEntity) entity).tickLocalInput();
    }
}
