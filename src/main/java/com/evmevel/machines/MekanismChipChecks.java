/*
 * Runs a self-test of BlockRecipeData against the Mekanism and Mekanism Generators block
 * registries, covering only the mods that are loaded. For each registry id and metadata, check
 * builds a stack and requires its eligibility to match the expected flag. For eligible stacks it
 * also writes the stack to a data chip, rebuilds the chip from serialized NBT, reads the stack
 * back and requires it to equal the original. Any mismatch throws through require, so verify stops
 * at the first failure; success prints one PASS line per mod.
 */
package com.evmevel.machines;

import com.evmevel.items.ModItems;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Loader;

/** Live verification of Mekanism material policy. */
public final class MekanismChipChecks {
    private MekanismChipChecks() {
    }

    public static void verify() {
        if (Loader.isModLoaded("mekanism")) {
            for (int meta = 0; meta < 16; meta++) {
                // Basic block accepts metadata 0-5, 8, 12 and 13, the same set
                // MekanismChipMaterials allows.
                check("mekanism:basicblock", meta, meta <= 5 || meta == 8 || meta == 12 || meta == 13);
                for (String family : new String[]{"plasticblock", "slickplasticblock",
                        "glowplasticblock", "reinforcedplasticblock", "roadplasticblock",
                        "plasticfence"}) {
                    check("mekanism:" + family, meta, true);
                }
            }
            for (int meta = 0; meta <= 3; meta++) {
                // Ore metadata 0-2 must pass and metadata 3 must fail.
                check("mekanism:oreblock", meta, meta < 3);
            }
            check("mekanism:saltblock", 0, true);
            check("mekanism:saltblock", 1, false);
            for (String excluded : new String[]{"basicblock2", "machineblock", "energycube",
                    "transmitter", "cardboardbox", "gastank", "boundingblock", "obsidiantnt"}) {
                check("mekanism:" + excluded, 0, false);
            }
            System.out.println("[evmevel] Mekanism building chips PASS");
        }
        if (Loader.isModLoaded("mekanismgenerators")) {
            // The returned sample is reused below for the modified cases; at this point it has
            // been proven eligible.
            ItemStack glass = check("mekanismgenerators:reactorglass", 0, true);
            check("mekanismgenerators:reactorglass", 1, false);
            check("mekanismgenerators:reactor", 0, false);
            check("mekanismgenerators:generator", 0, false);

            // Renamed or tile-tagged reactor glass must be refused.
            glass.func_151001_c("Configured");
            require(!BlockRecipeData.eligible(glass), "named reactor glass");
            // The name set above stays on the stack, so this case checks a stack that carries both
            // a name and the tag.
            glass.func_77983_a("BlockEntityTag", new NBTTagCompound());
            require(!BlockRecipeData.eligible(glass), "reactor glass tile payload");
            System.out.println("[evmevel] Mekanism Generators pristine Reactor Glass chip PASS");
        }
    }

    private static ItemStack check(String id, int meta, boolean supported) {
        ResourceLocation key = new ResourceLocation(id);
        // A missing registry entry counts as a failure instead of being skipped.
        require(Block.field_149771_c.func_148741_d(key), "missing fixture " + id);
        ItemStack sample = new ItemStack(Block.field_149771_c.func_82594_a(key), 1, meta);
        require(BlockRecipeData.eligible(sample) == supported, id + " metadata " + meta);
        if (supported) {
            ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
            BlockRecipeData.write(chip, sample);
            // Rebuilding the chip from serializeNBT tests a save-and-load cycle, not only the
            // in-memory write.
            ItemStack result = BlockRecipeData.read(
                    new ItemStack(chip.serializeNBT()));
            require(ItemStack.func_77989_b(sample, result),
                    "restored chip " + id + " metadata " + meta);
        }
        return sample;
    }

    private static void require(boolean ok, String context) {
        if (!ok)
            throw new IllegalStateException("Mekanism Synthesis Tower: " + context);
    }
}
