// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    private static Block register(String id, Block block) { return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK, id, block); }
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().noLootTable().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).noCollission().replaceable().noLootTable().strength(100)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).noCollission().replaceable().noLootTable().strength(100)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().mapColor(MapColor.METAL).strength(5, 6).sound(SoundType.METAL)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().mapColor(MapColor.FIRE).strength(5, 6).sound(SoundType.METAL).isRedstoneConductor((s, l, p) -> false)));
    public static final Block GLASS = register("glass", new HalfTransparentBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * Plain blocks here; Minecraft uses SpongeBlock and WetSpongeBlock for these two.
     */
    public static final Block SPONGE = register("sponge", new Block(Properties.of().strength(0.6F)));
    public static final Block WET_SPONGE = register("wet_sponge", new Block(Properties.of().strength(0.6F)));
    public static final Block MELON = register("melon", new Block(Properties.of().mapColor(MapColor.PLANT).strength(1.0F)));
    /**
     * A plain Block here, unlike Minecraft, whose comparator is a ComparatorBlock with facing,
     * mode and powered properties.
     */
    public static final Block COMPARATOR = register("comparator", new Block(Properties.of().instabreak()));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
}
