/*
 * Turns a held stack into a custom material choice. block(ItemStack) resolves the block the stack
 * stands for and choice(ItemStack) pairs that block with a metadata value. The identifier
 * overloads hand the block's registry name and the metadata to CustomMaterialIdentity, and
 * isCustom defers to MaterialChoicePolicy.
 */
package com.evmevel.tiles;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Finishes taken from other blocks: a held block (or an item that places one, such as a door) is
 * saved as an identifier derived from the block's registry name and metadata, in the custom range
 * of material choices.
 */
public final class CustomBlockMaterials {
    private CustomBlockMaterials() {}

    public static boolean isCustom(int choice) {
        return MaterialChoicePolicy.isCustom(choice);
    }

    public static int identifier(String registryName, int metadata) {
        return CustomMaterialIdentity.identifier(registryName, metadata);
    }

    public static int identifier(Block block, int metadata) {
        // Precondition: the block has a registry name, as every non-null block returned by
        // block(ItemStack) does.
        return identifier(block.getRegistryName().toString(), metadata);
    }

    /**
     * The block a stack stands for: an item block's own block, else the block registered under the
     * item's name (door and similar items); null for any other stack.
     */
    public static Block block(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) return null;
        Item item = stack.func_77973_b();
        Block block = item instanceof ItemBlock ? ((ItemBlock) item).func_179223_d() : null;
        ResourceLocation name = item.getRegistryName();
        // Items that are not item blocks fall back to a block registered under the item's own
        // name, which is how door-like items resolve.
        if (block == null && name != null) block = Block.func_149684_b(name.toString());
        // The block held in Blocks.field_150350_a and blocks without a registry name are rejected
        // too, so any non-null result can go straight to identifier(Block, int).
        return block == null || block == Blocks.field_150350_a || block.getRegistryName() == null ? null : block;
    }

    /** The custom choice of a stack, or -1 when it stands for no block. Only item blocks keep their metadata. */
    public static int choice(ItemStack stack) {
        Block block = block(stack);
        if (block == null) return -1;
        Item item = stack.func_77973_b();
        // Items that are not item blocks always use metadata 0. Item blocks pass the stack's
        // damage value through the item before it becomes the metadata.
        return identifier(block, item instanceof ItemBlock ? item.func_77647_b(stack.func_77960_j()) : 0);
    }
}
