/*
 * Decides whether a Mekanism block state, together with its item stack, may be accepted. The
 * stack's item must be the block's registered item, and then rules for each block decide which
 * metadata is allowed. Reactor glass is the only Mekanism Generators block accepted, and only at
 * metadata 0 with no NBT. Other mekanism blocks must have no tile entity and metadata equal to the
 * state's.
 */
package com.evmevel.machines;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/** Metadata policy for Mekanism's numeric block variants. */
public final class MekanismChipMaterials {
    private MekanismChipMaterials() {
    }

    public static boolean supports(ItemStack stack, IBlockState state) {
        Block block = state.func_177230_c();
        ResourceLocation id = block.getRegistryName();
        if (id == null || stack.func_77973_b() != Item.func_150898_a(block)) {
            return false;
        }
        int meta = stack.func_77960_j();
        if (id.func_110624_b().equals("mekanismgenerators")) {
            return id.func_110623_a().equals("reactorglass") && meta == 0
                    && !stack.func_77942_o() && block.func_176201_c(state) == 0;
        }
        // Any namespace other than mekanism or mekanismgenerators fails here.
        if (!id.func_110624_b().equals("mekanism") || meta < 0 || meta > 15
                || block.hasTileEntity(state) || block.func_176201_c(state) != meta) {
            return false;
        }
        // Paths not listed below return false.
        switch (id.func_110623_a()) {
            case "basicblock":
                return meta <= 5 || meta == 8 || meta == 12 || meta == 13;
            case "oreblock":
                return meta <= 2;
            case "saltblock":
                return meta == 0;
            case "plasticblock":
            case "slickplasticblock":
            case "glowplasticblock":
            case "reinforcedplasticblock":
            case "roadplasticblock":
            case "plasticfence":
                return true;
            default:
                return false;
        }
    }
}
