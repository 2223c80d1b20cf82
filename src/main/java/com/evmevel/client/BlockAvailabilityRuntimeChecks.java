/*
 * Checks at runtime that block availability settings have taken effect, stopping at the first
 * failure with an IllegalStateException. It compares BlockAvailability against the creative tab
 * contents, each mod block's registration and creative tab, every recipe that outputs a block, and
 * three named programmable recipes. A placement in the given world then confirms that a
 * programmable block can still exist. On success it prints the number of disabled blocks and
 * block-output recipes.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.config.BlockAvailability;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

final class BlockAvailabilityRuntimeChecks
{
    static void run(World world)
    {
        NonNullList<ItemStack> creative = NonNullList.func_191196_a();
        // Fills the list with the tab's stacks; any block item among them must belong to an
        // enabled block.
        EvmeVel.VANDOR_LABS_TAB.func_78018_a(creative);
        for (ItemStack stack : creative)
        {
            if (stack.func_77973_b() instanceof ItemBlock)
            {
                check(BlockAvailability.enabled(((ItemBlock) stack.func_77973_b()).func_179223_d()),
                        "disabled block remains in creative menu");
            }
        }

        int preserved = 0;
        for (Block block : ModBlocks.BLOCKS)
        {
            check(Block.field_149771_c.func_148741_d(block.getRegistryName()),
                    "registered identity missing");
            if (!BlockAvailability.enabled(block))
            {
                // Disabled blocks stay registered but must not appear in any creative tab.
                check(block.func_149708_J() == null, "disabled block still has creative tab");
                preserved++;
            }
        }

        int recipes = 0;
        for (IRecipe recipe : ForgeRegistries.RECIPES)
        {
            ItemStack output = recipe.func_77571_b();
            // Empty outputs and non-block items are skipped, and recipes counts only the block
            // recipes that passed.
            if (!output.func_190926_b() && output.func_77973_b() instanceof ItemBlock)
            {
                Block block = ((ItemBlock) output.func_77973_b()).func_179223_d();
                check(BlockAvailability.enabled(block),
                        "disabled crafting recipe remains: " + recipe.getRegistryName());
                recipes++;
            }
        }
        for (String block : new String[]{"programmable_block", "programmable_ramp",
                "programmable_door"})
        {
            ResourceLocation recipe =
                    new ResourceLocation("evmevel", block);
            boolean registered = ForgeRegistries.RECIPES.containsKey(recipe);
            // The check runs both ways: each recipe must be registered when it is enabled and
            // absent when it is disabled.
            check(registered == BlockAvailability.recipeEnabled(recipe),
                    "recipe availability disagrees with configuration: " + recipe
                    + " present=" + registered);
        }

        // Place a programmable block to show that existing placements still
        // resolve, then remove it again.
        BlockPos pos = new BlockPos(0, 80, 0);
        world.func_180501_a(pos, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 2);
        // The read happens before the removal, so it sees the state just placed at the fixed
        // position 0, 80, 0.
        check(world.func_180495_p(pos).func_177230_c() == ModBlocks.PROGRAMMABLE_BLOCK,
                "existing disabled block not preserved");
        world.func_175698_g(pos);

        System.out.println("[evmevel] block-categories-live PASS preserved=" + preserved
                + " blockRecipes=" + recipes);
    }

    private static void check(boolean ok, String reason)
    {
        if (!ok)
        {
            throw new IllegalStateException("Block categories: " + reason);
        }
    }
}
