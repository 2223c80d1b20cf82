// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {
        @Override public String toString() { return "minecraft:empty"; }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Plain("flowing_water", false, "water")), WATER = register("water", new Plain("water", true, "water")),
            FLOWING_LAVA = register("flowing_lava", new Plain("flowing_lava", false, "lava")), LAVA = register("lava", new Plain("lava", true, "lava"));
    private static <T extends Fluid> T register(String id, T fluid) { return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, id, fluid); }

    /** Water and lava: source or flowing, kept by the block at their position. */
    private static final class Plain extends FlowingFluid {
        private final String name, kind;
        private final boolean source;
        Plain(String name, boolean source, String kind) { this.name = name; this.source = source; this.kind = kind; }
        @Override public Fluid getFlowing() { return kind.equals("water") ? FLOWING_WATER : FLOWING_LAVA; }
        @Override public Fluid getSource() { return kind.equals("water") ? WATER : LAVA; }
        @Override public boolean isSource(FluidState state) { return source; }
        @Override public boolean isSame(Fluid other) { return other == getFlowing() || other == getSource(); }
        @Override public net.neoforged.neoforge.fluids.FluidType getFluidType() { return kind.equals("water") ? net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE : net.neoforged.neoforge.common.NeoForgeMod.LAVA_TYPE; }
        /**
         * Lava waits 30 ticks in every dimension here; Minecraft uses 10 in ultrawarm ones.
         */
        @Override public int getTickDelay(net.minecraft.world.level.LevelReader level) { return kind.equals("water") ? 5 : 30; }
        @Override public Item getBucket() { return kind.equals("water") ? Items.WATER_BUCKET : Items.LAVA_BUCKET; }
        @Override protected BlockState createLegacyBlock(FluidState state) {
            LiquidBlock block = (LiquidBlock) (kind.equals("water") ? Blocks.WATER : Blocks.LAVA);
            // A flowing state of amount 8 gives level 1 here (9 when falling), while Minecraft
            // gives 0 (8).
            int level = source ? 0 : Math.max(1, 8 - state.getAmount()) + (state.isFalling() ? 8 : 0);
            return block.defaultBlockState().setValue(LiquidBlock.LEVEL, Math.min(15, level));
        }
        @Override public String toString() { return "minecraft:" + name; }
    }
}
