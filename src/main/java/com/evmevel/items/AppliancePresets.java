/*
 * Builds programmable block and slab items for the four appliance presets and recognises them
 * again. The six face textures of every preset are resolved to screen indices once, at class load;
 * stack() writes them into the item's block-entity settings, and matching() compares a stack's
 * saved face array against the same table.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.appliance.ApplianceCatalog;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Preset programmable block items with per-face appliance textures. */
public final class AppliancePresets {
    private AppliancePresets() {}

    /**
     * Resolved during class initialisation, so a missing texture makes the class fail to load
     * instead of producing a broken item later.
     */
    private static final int[][] CHOICES = loadChoices();

    private static int[][] loadChoices() {
        int[][] result = new int[4][6];
        for (int index = 0; index < 4; index++) {
            for (int face = 0; face < 6; face++) {
                String path = ApplianceCatalog.texture(index, face);
                result[index][face] = ScreenHousingTextures.screenIndex(path);
                // A screen index of 0 is treated as an unresolved texture path.
                if (result[index][face] == 0)
                    throw new IllegalStateException("Missing appliance material " + path);
            }
        }
        return result;
    }

    /**
     * Returns a copy so callers cannot alter the shared table.
     */
    public static int[] faces(int index) { return CHOICES[index].clone(); }

    public static ItemStack stack(int index) {
        if (!ApplianceCatalog.preset(index)) throw new IllegalArgumentException(
                "Not a programmable preset");
        ItemStack stack = new ItemStack(ApplianceCatalog.slab(index)
                ? ModBlocks.PROGRAMMABLE_SLAB : ModBlocks.PROGRAMMABLE_BLOCK);
        int[] faces = faces(index);
        NBTTagCompound settings = new NBTTagCompound();
        // The housing texture is taken from face 2 of the preset.
        settings.func_74768_a("housingTexture", faces[2]);
        settings.func_74768_a("HousingTextureVersion", 1);
        settings.func_74768_a("MainTextureLayout", 0);
        settings.func_74757_a("SlabTileSides", false);
        settings.func_74757_a("FaceTexturesEnabled", true);
        settings.func_74783_a("FaceTextures", faces);
        stack.func_77983_a("BlockEntityTag", settings);
        NBTTagCompound display = new NBTTagCompound();
        // The display name key is built from the preset id, for example tile.evmevel.<id>.name.
        display.func_74778_a("LocName", "tile.evmevel." + ApplianceCatalog.IDS[index]
                + ".name");
        stack.func_77983_a("display", display);
        return stack;
    }

    @SideOnly(Side.CLIENT)
    public static void creative(Block block, CreativeTabs tab, List<ItemStack> items) {
        // Only two tabs receive presets.
        if (tab != EvmeVel.VANDOR_LABS_TAB && tab != CreativeTabs.field_78027_g) return;
        // Each block lists only the presets of its own kind, slab or full block.
        for (int i = 0; i < 4; i++)
            if (block == (ApplianceCatalog.slab(i) ? ModBlocks.PROGRAMMABLE_SLAB
                    : ModBlocks.PROGRAMMABLE_BLOCK)) items.add(stack(i));
    }

    /** Index of the preset whose six face textures match exactly, or -1. */
    public static int matching(ItemStack stack) {
        Block block = Block.func_149634_a(stack.func_77973_b());
        if (block != ModBlocks.PROGRAMMABLE_BLOCK && block != ModBlocks.PROGRAMMABLE_SLAB)
            return -1;
        NBTTagCompound tag = stack.func_179543_a("BlockEntityTag");
        // Stacks without face textures, or with a non-zero layout, can never match a preset.
        if (tag == null || !tag.func_74767_n("FaceTexturesEnabled")
                || tag.func_74762_e("MainTextureLayout") != 0) return -1;
        int[] saved = tag.func_74759_k("FaceTextures");
        for (int i = 0; i < 4; i++)
            if (block == (ApplianceCatalog.slab(i) ? ModBlocks.PROGRAMMABLE_SLAB
                    : ModBlocks.PROGRAMMABLE_BLOCK)
                    && Arrays.equals(saved, CHOICES[i])) return i;
        return -1;
    }
}
