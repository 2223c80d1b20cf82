/*
 * Reads a rack cell's saved items once and collects its valid battery modules, their total charge,
 * whether a speed module is present, and its autopilot settings. transfer moves energy through the
 * batteries in list order and drops the cached cell. saved writes the changed battery items and
 * charges back into the tile tag, and caches the result until the next transfer. growth estimates
 * how many bytes that tag may gain once every battery is full.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.neoforge.rack.NativeRackData;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.rack.AutopilotModuleSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

final class NativeVehicleBatteries {
    /**
     * row is the position in the Items list and slot is the item's own slot byte, and saved needs
     * both to write the item back in place.
     */
    private record Bay(int row, int slot, ItemStack stack) {}

    private final NativeRawCell original;
    private final List<Bay> batteries = new ArrayList<>();
    private NativeRawCell cached;
    final int growth;
    final boolean speedModule;
    final List<AutopilotModuleSettings> navigation;
    private int charge;

    NativeVehicleBatteries(NativeRawCell original, HolderLookup.Provider registries) {
        this.original = original;
        this.cached = original;
        int reserved = 0;
        boolean speed = false;
        ArrayList<AutopilotModuleSettings> modules = new ArrayList<>();
        ListTag list = original.tile().getList("Items", Tag.TAG_COMPOUND);
        for (int row = 0; row < list.size(); row++) {
            CompoundTag tag = list.getCompound(row);
            // Masked so that slots above 127 read as positive numbers.
            int slot = tag.getByte("Slot") & 0xFF;
            ItemStack stack = NativeRackData.readItem(tag, registries);
            int kind = NativeRackData.kind(stack);
            if (kind == 4) speed = true;
            if (kind == 2) modules.add(NativeRackData.settings(stack));
            if (!NativeBatteryModule.valid(stack)) continue;
            charge += NativeBatteryModule.energy(stack);
            batteries.add(new Bay(row, slot, stack));
            // Reserve the extra bytes the item needs once fully charged.
            ItemStack full = stack.copy();
            // A copy is filled with up to 10,000 energy to measure the item's largest size. Only
            // growth is counted, so a tag that would shrink adds 0.
            NativeBatteryModule.transfer(full, 10_000, false, true);
            reserved += Math.max(0, NativeRackData.writeItem(full, slot, registries)
                    .sizeInBytes() - tag.sizeInBytes());
        }
        this.growth = reserved;
        this.speedModule = speed;
        this.navigation = List.copyOf(modules);
    }

    boolean empty() {
        return batteries.isEmpty();
    }

    int charge() {
        return charge;
    }

    /**
     * Each battery is asked for whatever is still missing from maximum, in list order. The loop
     * stops as soon as the total reaches maximum. The running charge and the cache change only
     * when some energy actually moved.
     */
    int transfer(int maximum, boolean receive) {
        int total = 0;
        for (Bay battery : batteries) {
            total += NativeBatteryModule.transfer(
                    battery.stack, maximum - total, false, receive);
            if (total == maximum) break;
        }
        if (total > 0) {
            cached = null;
            charge += receive ? total : -total;
        }
        return total;
    }

    /**
     * Each battery item is written back at its original row, and its charge is stored under
     * BatteryCharge plus its slot number.
     */
    NativeRawCell saved(HolderLookup.Provider registries) {
        if (cached != null) return cached;
        CompoundTag tag = original.tile();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (Bay battery : batteries) {
            list.set(battery.row,
                    NativeRackData.writeItem(battery.stack, battery.slot, registries));
            tag.putInt("BatteryCharge" + battery.slot, NativeBatteryModule.energy(battery.stack));
        }
        return cached = new NativeRawCell(
                original.pos, original.state, tag, NativeVehicleStructure.LIMITS.tileBytes());
    }
}
