/*
 * Runs a self-test of BlockRecipeData eligibility and chip round-trips against Thermal Foundation,
 * Dynamics and Expansion blocks, covering whichever of those mods are loaded. roundTrip requires a
 * stack to be eligible, to survive write and read unchanged, and to be refused once an extra tag
 * byte is added; refuse requires a stack to be ineligible. withByte builds those variants on
 * copies, and sample fails on a missing registry entry. Any broken expectation throws
 * IllegalStateException.
 */
package com.evmevel.machines;

import com.evmevel.items.ModItems;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.Loader;

/** Live proof for Thermal factory copies and refusal of configured stock. */
public final class ThermalChipChecks {
    private ThermalChipChecks() {
    }

    public static void verify() {
        if (Loader.isModLoaded("thermalfoundation")) {
            for (String family : new String[]{"glass", "glass_alloy", "ore", "ore_fluid",
                    "rockwool", "storage", "storage_alloy", "storage_resource"}) {
                roundTrip(sample("thermalfoundation:" + family, 0));
            }
            roundTrip(sample("thermalfoundation:rockwool", 15));
        }
        if (Loader.isModLoaded("thermaldynamics")) {
            for (String duct : new String[]{"duct_0", "duct_16", "duct_32", "duct_48"}) {
                ItemStack stock = sample("thermaldynamics:" + duct, 0);
                roundTrip(stock);
                // For each duct, DenseType 3 and any Attachments byte must be refused.
                refuse(withByte(stock, "DenseType", 3));
                refuse(withByte(stock, "Attachments", 1));
            }
            ItemStack itemduct = sample("thermaldynamics:duct_32", 0);
            // Only duct_32 accepts DenseType 1 and 2; duct_16 with DenseType 1 must be refused.
            roundTrip(withByte(itemduct, "DenseType", 1));
            roundTrip(withByte(itemduct, "DenseType", 2));
            refuse(withByte(sample("thermaldynamics:duct_16", 0), "DenseType", 1));
            refuse(sample("thermaldynamics:duct_48", 15));
        }
        if (Loader.isModLoaded("thermalexpansion")) {
            for (String family : new String[]{"machine", "dynamo", "device", "cell", "tank", "cache", "strongbox"}) {
                ItemStack blank = sample("thermalexpansion:" + family, 0);
                roundTrip(blank);
                ItemStack factory;
                // Any Throwable from factoryStack, errors included, is wrapped with the family
                // name.
                try {
                    factory = ThermalChipMaterials.factoryStack(blank, 0);
                } catch (Throwable failure) {
                    throw new IllegalStateException("Could not obtain factory " + family, failure);
                }
                roundTrip(factory);
                // Each tag is added on its own fresh copy of the factory stack, so every refusal
                // tests a single key.
                refuse(withByte(factory, "Creative", 1));
                refuse(withByte(factory, "Owner", 1));
                refuse(withByte(factory, "Items", 1));
                refuse(withByte(factory, "Energy", 1));
            }

            // An upgraded but otherwise empty machine must still round-trip.
            ItemStack pulverizer = sample("thermalexpansion:machine", 1);
            try {
                roundTrip(ThermalChipMaterials.factoryStack(pulverizer, 3));
            } catch (Throwable failure) {
                throw new IllegalStateException("Upgraded but empty Thermal pulverizer", failure);
            }

            refuse(sample("thermalexpansion:dynamo", 15));
        }
    }

    private static void roundTrip(ItemStack sample) {
        if (!BlockRecipeData.eligible(sample)) {
            throw new IllegalStateException(
                    "Tower refused Thermal factory item " + sample.serializeNBT());
        }
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
        BlockRecipeData.write(chip, sample);
        // Here read works on the chip directly, with no serialization pass.
        if (!ItemStack.func_77989_b(sample, BlockRecipeData.read(chip))) {
            throw new IllegalStateException(
                    "Tower changed Thermal item " + sample.serializeNBT());
        }
        // An unknown extra byte must make even an accepted stack ineligible.
        refuse(withByte(sample, "ForeignSetting", 1));
    }

    private static void refuse(ItemStack stack) {
        if (BlockRecipeData.eligible(stack)) {
            throw new IllegalStateException(
                    "Tower accepted configured or unregistered Thermal item " + stack.serializeNBT());
        }
    }

    private static ItemStack withByte(ItemStack source, String key, int value) {
        // The source is copied first so the caller's stack is never changed; a stack with no tag
        // gets a new compound.
        ItemStack result = source.func_77946_l();
        if (!result.func_77942_o()) {
            result.func_77982_d(new NBTTagCompound());
        }
        result.func_77978_p().func_74774_a(key, (byte) value);
        return result;
    }

    private static ItemStack sample(String name, int damage) {
        Block block = Block.func_149684_b(name);
        // The registry name must equal the requested name, so a lookup that returns another block
        // is treated as missing.
        if (block == null || !block.getRegistryName().toString().equals(name)) {
            throw new IllegalStateException("Missing Thermal fixture " + name);
        }
        return new ItemStack(block, 1, damage);
    }
}
