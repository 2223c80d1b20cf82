/*
 * Reads and builds the custom data of data chips, where the ChipType string selects the chip's
 * role and its model appearance. All reads go through one view that also finds data stored under
 * the legacy wrapper, while variant writes fresh data for a given type.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.credentials.CatalogChipPolicy;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class NativeChipTypes {
  /**
   * getUnsafe returns the stack's live tag, so this view must not be mutated; data hands out a
   * copy instead. A missing legacy wrapper yields empty compounds rather than null.
   */
  private static CompoundTag dataView(ItemStack stack) {
    CompoundTag root = stack
        .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
    // Legacy stacks keep their chip data inside the wrapped old item tag.
    return root.contains("ChipType") ? root :
        root.getCompound(NativeCredentialItems.LEGACY_KEY).getCompound("tag");
  }

  public static CompoundTag data(ItemStack stack) {
    return dataView(stack).copy();
  }

  public static String type(ItemStack stack) {
    return dataView(stack).getString("ChipType");
  }

  public static int appearance(ItemStack stack) {
    // An absent ChipType reads as the empty string and maps to 0.
    return switch (type(stack)) {
      case "journal" -> 1;
      case "vehicle" -> 2;
      case "navigation" -> 3;
      case "catalog" -> 4;
      default -> 0;
    };
  }

  public static ItemStack variant(String type) {
    ItemStack stack = NativeCredentialItems.dataChip(0);
    CompoundTag tag = new CompoundTag();
    tag.putString("ChipType", type);
    // Only catalog chips get a payload: version 1 plus, for each machine, the master design id
    // list.
    if (type.equals("catalog")) {
      tag.putString("CatalogName", "Master");
      CompoundTag payload = new CompoundTag();
      payload.putInt("Version", 1);
      CompoundTag designs = new CompoundTag();
      for (String machine : CatalogChipPolicy.MACHINES) {
        ListTag list = new ListTag();
        for (String id : CatalogChipPolicy.master(machine)) list.add(StringTag.valueOf(id));
        designs.put(machine, list);
      }
      payload.put("Designs", designs);
      tag.put("Catalog", payload);
    }
    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    return stack;
  }

  private NativeChipTypes() { }
}
