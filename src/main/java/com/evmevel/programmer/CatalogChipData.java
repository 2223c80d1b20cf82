/*
 * Reads and builds catalog Data Chips, whose tag has ChipType "catalog" and a Catalog compound
 * holding Version 1 and a Designs compound that maps each machine name to a list of design id
 * strings. The per-machine reader validates the whole payload and returns ordered, de-duplicated
 * ids or an empty list. The all-machines reader merges those results over
 * CatalogChipPolicy.MACHINES, and masterStack writes the policy's master lists in the same layout.
 */
package com.evmevel.programmer;

import com.evmevel.credentials.CatalogChipPolicy;
import com.evmevel.items.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** Catalog Data Chip payloads listing design ids per machine. */
public final class CatalogChipData {
    public static boolean catalog(ItemStack stack) {
        // The tag-present check comes first, so ChipType is read only from an existing tag.
        return ChipJournal.isChip(stack) && stack.func_77942_o() && "catalog".equals(stack.func_77978_p().func_74779_i("ChipType"));
    }

    public static List<String> designs(ItemStack stack, String machine) {
        if (!catalog(stack) || !CatalogChipPolicy.machine(machine)) return Collections.emptyList();
        NBTTagCompound payload = stack.func_77978_p().func_74775_l("Catalog");
        // Only version 1 payloads are read; any other value yields an empty list.
        if (payload.func_74762_e("Version") != 1) return Collections.emptyList();
        NBTTagCompound designs = payload.func_74775_l("Designs");
        // The machine entry must be a list tag (NBT type 9) and is read as a list of strings (type
        // 8).
        if (!designs.func_150297_b(machine, 9)) return Collections.emptyList();
        NBTTagList list = designs.func_150295_c(machine, 8);
        // Lists longer than 128 are rejected whole, not truncated.
        if (list.func_74745_c() > 128) return Collections.emptyList();
        // Keeps first-occurrence order while dropping duplicates: ["a","b","a"] gives ["a","b"].
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            String id = list.func_150307_f(i);
            // One invalid id empties the whole result instead of being skipped.
            if (!CatalogChipPolicy.valid(id)) return Collections.emptyList();
            result.add(id);
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    public static List<String> designs(ItemStack stack) {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        // Ids shared by several machines appear once, at the position of the first machine in
        // MACHINES order.
        for (String machine : CatalogChipPolicy.MACHINES) all.addAll(designs(stack, machine));
        return Collections.unmodifiableList(new ArrayList<>(all));
    }

    public static ItemStack masterStack() {
        ItemStack stack = new ItemStack(ModItems.DATA_CHIP);
        NBTTagCompound tag = new NBTTagCompound(), payload = new NBTTagCompound(), designs = new NBTTagCompound();
        tag.func_74778_a("ChipType", "catalog");
        tag.func_74778_a("CatalogName", "Master");
        payload.func_74768_a("Version", 1);
        for (String machine : CatalogChipPolicy.MACHINES) {
            NBTTagList list = new NBTTagList();
            for (String id : CatalogChipPolicy.master(machine)) list.func_74742_a(new NBTTagString(id));
            designs.func_74782_a(machine, list);
        }
        payload.func_74782_a("Designs", designs);
        tag.func_74782_a("Catalog", payload);
        stack.func_77982_d(tag);
        return stack;
    }

    private CatalogChipData() {}
}
