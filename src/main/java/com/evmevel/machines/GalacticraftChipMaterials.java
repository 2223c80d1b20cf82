/*
 * Decides whether a Galacticraft block item stack, paired with a block state, may be accepted. It
 * checks the registry namespace, the metadata range and a list of allowed metadata for each block.
 * supports is the entry point: it requires the stack's item to be the block's own registered item
 * and the state to round-trip to the stack's metadata, and it rejects blocks that have a tile
 * entity, except for the walkway. framedGlassState handles the one case where the state belongs to
 * a different block: a Space Glass stack with metadata 1 maps to the default state of its "_tin"
 * sibling.
 */
package com.evmevel.machines;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Loader;

/** Pristine Galacticraft blocks accepted by the Synthesis Tower. */
public final class GalacticraftChipMaterials {
    private static final String CORE = "galacticraftcore";
    private static final String PLANETS = "galacticraftplanets";

    private GalacticraftChipMaterials() {
    }

    /** Returns the default state of the "_tin" framed sibling for a Space Glass stack with metadata 1. */
    public static IBlockState framedGlassState(ItemStack stack) {
        // Only metadata 1 leads to a framed state. Empty stacks and non-block items give null,
        // which supports then compares against the given state.
        if (stack.func_190926_b() || stack.func_77960_j() != 1
                || !(stack.func_77973_b() instanceof ItemBlock)) {
            return null;
        }
        ItemBlock item = (ItemBlock) stack.func_77973_b();
        Block source = item.func_179223_d();
        ResourceLocation id = source.getRegistryName();
        // The item must be the block's own registered item and exactly the Galacticraft glass item
        // class; a subclass fails the class-name string comparison.
        if (id == null || !CORE.equals(id.func_110624_b())
                || !spaceGlass(id.func_110623_a())
                || stack.func_77973_b() != Item.func_150898_a(source)
                || !stack.func_77973_b().getClass().getName().equals(
                        "micdoodle8.mods.galacticraft.core.items.ItemBlockGlassGC")) {
            return null;
        }
        // For example, galacticraftcore:space_glass_clear becomes
        // galacticraftcore:space_glass_clear_tin.
        ResourceLocation framed = new ResourceLocation(CORE,
                id.func_110623_a() + "_tin");
        if (!Block.field_149771_c.func_148741_d(framed)) {
            return null;
        }
        Block target = (Block) Block.field_149771_c.func_82594_a(framed);
        // A sibling of another block class gives null rather than a state.
        return target.getClass() == source.getClass()
                ? target.func_176223_P()
                : null;
    }

    /**
     * Accepts only state-preserving, inert Galacticraft blocks whose item
     * representation matches the given state.
     */
    public static boolean supports(ItemStack stack, IBlockState state) {
        if (stack.func_190926_b()
                || !(stack.func_77973_b() instanceof ItemBlock)) {
            return false;
        }
        ItemBlock item = (ItemBlock) stack.func_77973_b();
        Block block = item.func_179223_d();
        ResourceLocation id = block.getRegistryName();
        // Rejects a stack whose item is not the item registered for its block, such as a second
        // ItemBlock that wraps the same block.
        if (id == null || stack.func_77973_b() != Item.func_150898_a(block)) {
            return false;
        }
        String domain = id.func_110624_b();
        String path = id.func_110623_a();
        if (!CORE.equals(domain) && !PLANETS.equals(domain)) {
            return false;
        }
        int meta = stack.func_77960_j();
        // Metadata outside 0..15 cannot map to a block state, so it is refused before any state
        // check.
        if (meta < 0 || meta > 15) {
            return false;
        }

        // A state of a different block is only accepted as the framed Space Glass sibling.
        if (state.func_177230_c() != block) {
            return framedGlassState(stack) == state;
        }
        // The state must encode to exactly the stack's metadata and decode back to the identical
        // state. For example, metadata 5 passes only if the state gives 5 and 5 gives that same
        // state.
        if (state.func_177230_c().func_176201_c(state) != meta
                || block.func_176203_a(meta) != state) {
            return false;
        }
        if (CORE.equals(domain) && !block.hasTileEntity(state)) {
            switch (path) {
                case "basic_block_core":
                    return meta >= 3 && meta <= 13;
                case "basic_block_moon":
                    return meta <= 6 || meta == 14;
                case "slab_gc_half":
                    // More variants are allowed when the planets mod is loaded: slabs accept
                    // metadata 0..6 instead of 0..3.
                    return meta < (Loader.isModLoaded(PLANETS) ? 7 : 4);
                case "wall_gc":
                    return meta < (Loader.isModLoaded(PLANETS) ? 6 : 4);
                case "tin_stairs_1":
                case "tin_stairs_2":
                case "moon_stairs_stone":
                case "moon_stairs_brick":
                case "grating":
                    return meta == 0;
                default:
                    // Core paths not listed above pass only when they are Space Glass at metadata
                    // 0.
                    return spaceGlass(path) && meta == 0;
            }
        }
        // Core blocks that have a tile entity reach this line and are refused.
        if (!PLANETS.equals(domain))
            return false;
        // The walkway is handled before the tile-entity test. It needs the exact class, no stack
        // NBT and no ForgeCaps entry in the serialized stack.
        if (path.equals("walkway")) {
            return meta == 0
                    && block.getClass().getName().equals(
                            "micdoodle8.mods.galacticraft.planets.asteroids.blocks.BlockWalkway")
                    && !stack.func_77942_o() && !stack.serializeNBT().func_74764_b("ForgeCaps");
        }
        if (block.hasTileEntity(state))
            return false;
        switch (path) {
            case "mars":
                return meta <= 9;
            case "venus":
                return meta <= 13;
            case "asteroids_block":
                return meta <= 7;
            case "mars_stairs_brick":
            case "mars_stairs_cobblestone":
            case "dense_ice":
            case "venus_rock_scorched":
                return meta == 0;
            default:
                return false;
        }
    }

    private static boolean spaceGlass(String path) {
        return path.equals("space_glass_clear")
                || path.equals("space_glass_strong")
                || path.equals("space_glass_vanilla");
    }
}
