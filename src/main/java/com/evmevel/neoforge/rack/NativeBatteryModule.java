/*
 * A single-stack item that stores up to 10,000 RF in its custom data under the BatteryEnergy key.
 * All reads go through energy. It counts a missing key as 0, and it also returns 0 for an
 * out-of-range or wrongly typed value, which makes valid report false. transfer is the only method
 * here that writes energy. The IEnergyStorage view, the durability bar and the tooltip all read
 * through these same static methods.
 */
package com.evmevel.neoforge.rack;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class NativeBatteryModule extends Item {
    public static final int CAPACITY = 10_000;

    public NativeBatteryModule() { super(new Properties().stacksTo(1)); }

    private static boolean battery(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof NativeBatteryModule;
    }

    private static CompoundTag dataView(ItemStack stack) {
        // The tag obtained here is only read, never modified; changes are stored by setting a new
        // CUSTOM_DATA component in transfer.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
    }

    private static boolean validEnergy(CompoundTag data) {
        // A missing key counts as valid and means an empty battery. A present key must be an int
        // from 0 to CAPACITY, so a value of 10,001 or a non-int tag makes the stack invalid.
        return !data.contains("BatteryEnergy") || data.contains("BatteryEnergy", Tag.TAG_INT)
                && data.getInt("BatteryEnergy") >= 0
                && data.getInt("BatteryEnergy") <= CAPACITY;
    }

    public static boolean valid(ItemStack stack) {
        return battery(stack) && validEnergy(dataView(stack));
    }

    public static int energy(ItemStack stack) {
        if (!battery(stack)) return 0;
        CompoundTag data = dataView(stack);
        return validEnergy(data) ? data.getInt("BatteryEnergy") : 0;
    }

    public static int transfer(ItemStack stack, int request, boolean simulate,
            boolean receive) {
        if (!valid(stack)) return 0;
        int current = energy(stack);
        // Clamps the request to the free space when receiving or to the stored amount when
        // extracting. With 9,500 stored and a request of 2,000, receiving gives 500 and extracting
        // gives 2,000; a negative request gives 0.
        int resolved = Math.min(Math.max(0, request),
                receive ? CAPACITY - current : current);
        // Simulated or zero-sized transfers leave the stack untouched; real ones store the new
        // total by setting the CUSTOM_DATA component.
        if (!simulate && resolved > 0) {
            CompoundTag data = NativeRackData.data(stack);
            data.putInt("BatteryEnergy", current + (receive ? resolved : -resolved));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
        return resolved;
    }

    public static IEnergyStorage capability(ItemStack stack) {
        // Each call builds a new view over the given stack; it holds no energy itself, so every
        // method re-reads the stack.
        return new IEnergyStorage() {
            public int receiveEnergy(int amount, boolean simulate) {
                return transfer(stack, amount, simulate, true);
            }

            public int extractEnergy(int amount, boolean simulate) {
                return transfer(stack, amount, simulate, false);
            }

            public int getEnergyStored() { return energy(stack); }

            public int getMaxEnergyStored() { return CAPACITY; }

            // Reports false for invalid stacks, which matches transfer moving nothing for them.
            public boolean canReceive() { return valid(stack); }

            public boolean canExtract() { return valid(stack); }
        };
    }

    @Override
    public boolean isBarVisible(ItemStack stack) { return true; }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales stored energy to the 13-pixel bar, so 5,000 RF gives round(6.5) = 7.
        return Math.round(13.0F * energy(stack) / CAPACITY);
    }

    @Override
    public int getBarColor(ItemStack stack) { return 0xFF4033; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal(
                energy(stack) + " / " + CAPACITY + " RF"));
    }
}
