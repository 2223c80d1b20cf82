// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class BasePressurePlateBlock extends Block {
    /** Where an entity presses the plate: the block inset by one pixel at the sides, a quarter block tall. */
    protected static final net.minecraft.world.phys.AABB TOUCH_AABB = new net.minecraft.world.phys.AABB(0.0625, 0.0, 0.0625, 0.9375, 0.25, 0.9375);
    protected final BlockSetType type;
    protected BasePressurePlateBlock(BlockBehaviour.Properties properties, BlockSetType type) { super(properties); this.type = type; }
    /**
     * Abstract in Minecraft; this stub gives null.
     */
    @Override protected com.mojang.serialization.MapCodec<? extends BasePressurePlateBlock> codec() { return null; }
    protected abstract int getSignalForState(BlockState state);
    protected abstract BlockState setSignalForState(BlockState state, int power);
    protected abstract int getSignalStrength(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos);
    protected int getPressedTime() { return 20; }
    protected void updateNeighbours(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.below(), this);
    }
    @Override protected boolean isSignalSource(BlockState state) { return true; }
    @Override protected int getSignal(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction side) { return getSignalForState(state); }
    @Override protected int getDirectSignal(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction side) { return side == net.minecraft.core.Direction.UP ? getSignalForState(state) : 0; }
    @Override protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        int power = getSignalForState(state);
        if (power > 0) checkPressed(null, level, pos, state, power);
    }
    @Override protected void entityInside(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) {
        if (!level.isClientSide && getSignalForState(state) == 0) checkPressed(entity, level, pos, state, 0);
    }
    /**
     * Same signal, block update and rescheduling as Minecraft, but without the click sounds, the
     * activate and deactivate game events or the setBlocksDirty call that Minecraft adds when the
     * plate turns on or off.
     */
    protected void checkPressed(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state, int old) {
        int now = getSignalStrength(level, pos);
        if (now != old) {
            level.setBlock(pos, setSignalForState(state, now), Block.UPDATE_CLIENTS);
            updateNeighbours(level, pos);
        }
        if (now > 0) level.scheduleTick(pos, this, getPressedTime());
    }
}
