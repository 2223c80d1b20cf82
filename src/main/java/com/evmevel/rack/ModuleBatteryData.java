/*
 * Stores battery energy as an int under "BatteryEnergy" in a battery module's tag, between 0 and
 * CAPACITY. The receive and extract methods clamp the requested amount, write the new value only
 * when not simulating, and return the amount moved. Any stack failing valid() reports and moves 0.
 */
package com.evmevel.rack;

import com.evmevel.items.ModItems;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Energy stored in a battery module's item tag. */
public final class ModuleBatteryData {
    public static final int CAPACITY = 10_000;
    private static final String KEY = "BatteryEnergy";

    private ModuleBatteryData() {}

    public static boolean isBattery(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() == ModItems.BATTERY_MODULE;
    }

    public static boolean valid(ItemStack stack) {
        // A battery with no tag or no key counts as valid with 0 energy; a present key must be an
        // int within 0..CAPACITY.
        return isBattery(stack) && (!stack.func_77942_o() || !stack.func_77978_p().func_74764_b(KEY)
                || stack.func_77978_p().func_150297_b(KEY, 3)
                && stack.func_77978_p().func_74762_e(KEY) >= 0
                && stack.func_77978_p().func_74762_e(KEY) <= CAPACITY);
    }

    public static int energy(ItemStack stack) {
        return valid(stack) && stack.func_77942_o() ? stack.func_77978_p().func_74762_e(KEY) : 0;
    }

    private static void set(ItemStack stack, int value) {
        // Unlike the autopilot data, this writes into the existing tag in place.
        NBTTagCompound data = stack.func_77942_o() ? stack.func_77978_p() : new NBTTagCompound();
        data.func_74768_a(KEY, value);
        stack.func_77982_d(data);
    }

    public static int receive(ItemStack stack, int maximum, boolean simulate) {
        if (!valid(stack)) return 0;
        // A negative request clamps to 0; for example, with 9500 stored and 1000 requested,
        // min(1000, 500) gives 500.
        int amount = Math.min(Math.max(0, maximum), CAPACITY - energy(stack));
        if (!simulate && amount > 0) set(stack, energy(stack) + amount);
        return amount;
    }

    public static int extract(ItemStack stack, int maximum, boolean simulate) {
        if (!valid(stack)) return 0;
        // For example, with 300 stored and 1000 requested, 300 is extracted and 0 is left.
        int amount = Math.min(Math.max(0, maximum), energy(stack));
        if (!simulate && amount > 0) set(stack, energy(stack) - amount);
        return amount;
    }
}
