/*
 * Rewrites saved data from the two old core ids to their new ids: palette renames a block palette
 * entry, and tile adds a false inverted flag to observer core tile data that lacks one. Entries
 * with other ids are returned unchanged.
 */
package com.evmevel.neoforge.navigation.observer;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class NativeObserverAliases {
  private static final Map<String, String> IDS = Map.of(
      "evmevel:survey_dish_core", "evmevel:standalone_dish_core",
      "evmevel:sentinel_array_core", "evmevel:standalone_antenna_core");

  public static CompoundTag palette(CompoundTag input) {
    String target = IDS.get(input.getString("Name"));
    if (target == null) return input;
    ResourceLocation from = ResourceLocation.parse(input.getString("Name"));
    ResourceLocation to = ResourceLocation.parse(target);
    // Throws unless the block registry's alias resolves the old id to the new one and both ids
    // give the same block, so renaming only happens when that alias is installed.
    if (!BuiltInRegistries.BLOCK.resolve(from).equals(to) || !BuiltInRegistries.BLOCK.containsKey(to)
        || BuiltInRegistries.BLOCK.get(from) != BuiltInRegistries.BLOCK.get(to))
      throw new IllegalArgumentException("Observer alias is not installed");
    // Works on a copy so the caller's tag is left unchanged.
    CompoundTag result = input.copy();
    result.putString("Name", target);
    return result;
  }

  public static CompoundTag tile(CompoundTag raw) {
    // Tags that already carry the flag are returned as they are, whatever its value.
    if (!raw.getString("id").equals("evmevel:observer_core") || raw.contains("ObserverInverted")) return raw;
    CompoundTag result = raw.copy();
    result.putBoolean("ObserverInverted", false);
    return result;
  }

  private NativeObserverAliases() {}
}
