// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);
    public final FluidState defaultFluidState() { return defaultState; }
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE; }
    /** The vanilla water and lava tags hold the two forms of each; no other fluid tag data is loaded. */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        String path = tag.location().getPath();
        return path.equals("water") ? isSame(Fluids.WATER) : path.equals("lava") && isSame(Fluids.LAVA);
    }
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return 5; }
    /** Scheduled fluid tick; this host does not spread fluids. */
    public void tick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, FluidState state) {}
    public Item getBucket() { return Items.AIR; }
    public boolean isSame(Fluid other) { return other == this; }
    public boolean isSource(FluidState state) { return false; }
    public int getAmount(FluidState state) { return state.amount(); }
    protected BlockState createLegacyBlock(FluidState state) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
}
