// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    /**
     * A property of its own here; Minecraft reuses BlockStateProperties.LEVEL_FLOWING.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);
    private final java.util.Map<Integer, FluidState> flowing = new java.util.HashMap<>();
    private final FluidState source = new FluidState(this, 8, false), fallingSource = new FluidState(this, 8, true);
    public abstract Fluid getFlowing();
    public abstract Fluid getSource();
    public FluidState getSource(boolean falling) { return falling ? fallingSource : source; }
    public FluidState getFlowing(int level, boolean falling) {
        return ((FlowingFluid) getFlowing()).flowing.computeIfAbsent(level * 2 + (falling ? 1 : 0), k -> new FluidState(getFlowing(), level, falling));
    }
}
