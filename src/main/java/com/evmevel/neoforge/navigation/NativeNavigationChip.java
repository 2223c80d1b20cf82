/*
 * Reads and writes navigation data kept in an item's custom data: a target location with its
 * dimension, a saved map raster and a cached surface image. Readers go through dataView, which
 * picks either the root tag or a tag nested under VandorLegacyCredential, so both layouts share
 * one set of checks. Writers copy the custom data, edit the copy and set it back on the stack,
 * clearing journal, vehicle and catalog keys. savedMap and surface return null when the stored
 * data is incomplete, malformed or doesn't match the location.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationSurface;
import com.evmevel.navigation.SavedMapPixels;
import com.evmevel.neoforge.credentials.NativeCredentialItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class NativeNavigationChip {
    public static String dimension(Level level) {
        return level.dimension().location().toString();
    }

    /**
     * Prefers the string DimensionKey, else maps a legacy integer Dimension, e.g. -1 to the nether
     * and 7 to "legacy:7". Returns an empty string when neither key exists, which programmed
     * treats as unprogrammed.
     */
    public static String dimension(CompoundTag data) {
        if (data.contains("DimensionKey", 8)) return data.getString("DimensionKey");
        if (!data.contains("Dimension", 3)) return "";
        return switch (data.getInt("Dimension")) {
            case -1 -> "minecraft:the_nether";
            case 0 -> "minecraft:overworld";
            case 1 -> "minecraft:the_end";
            default -> "legacy:" + data.getInt("Dimension");
        };
    }

    public static boolean item(ItemStack stack) {
        return NativeCredentialItems.accepts(stack, true);
    }

    // Older chips keep their data nested under the legacy credential tag.
    private static CompoundTag dataView(ItemStack stack) {
        // getUnsafe returns the component's own tag without a copy, so this view must stay
        // read-only; location and the writers copy before changing anything.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
        return root.contains("ChipType")
                ? root
                : root.getCompound("VandorLegacyCredential").getCompound("tag");
    }
    private static CompoundTag locationView(ItemStack stack) {
        return dataView(stack).getCompound("NavigationLocation");
    }

    public static CompoundTag location(ItemStack stack) {
        return locationView(stack).copy();
    }

    public static boolean programmed(ItemStack stack) {
        // Needs an accepted chip, ChipType navigation, a non-empty dimension and integer X, Y and
        // Z. X and Z are widened to long before abs so Integer.MIN_VALUE is rejected rather than
        // staying negative; Y has no range check.
        CompoundTag t = locationView(stack);
        return item(stack) && dataView(stack).getString("ChipType").equals("navigation")
                && !dimension(t).isEmpty() && t.contains("X", 3) && t.contains("Y", 3) && t.contains("Z", 3)
                && Math.abs((long) t.getInt("X")) <= 29999984L
                && Math.abs((long) t.getInt("Z")) <= 29999984L;
    }

    public static boolean inDimension(ItemStack stack, Level level) {
        return programmed(stack) && dimension(locationView(stack)).equals(dimension(level));
    }

    public static void write(ItemStack stack, Level level, int x, int z) {
        if (!item(stack) || Math.abs((long) x) > 29999984L
                || Math.abs((long) z) > 29999984L) throw new IllegalArgumentException("Navigation chip location");
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag tag = dataView(stack).copy();
        CompoundTag point = new CompoundTag();
        point.putString("DimensionKey", dimension(level));
        point.putInt("X", x);
        // Y carries over from an already programmed chip, else 64: writing x=100, z=-20 to a blank
        // chip stores (100, 64, -20).
        point.putInt("Y", programmed(stack) ? locationView(stack).getInt("Y") : 64);
        point.putInt("Z", z);
        // A new location drops the saved map and surface image from both layouts, since savedMap
        // and surface depend on the old centre and dimension.
        tag.remove("NavigationMapPixels");
        root.remove("NavigationMapPixels");
        tag.remove("NavigationSurface");
        root.remove("NavigationSurface");
        for (String key : new String[]{"JournalTitle", "JournalPages", "JournalFont", "VehicleDesign", "VehicleDesignCodec",
                "VehicleShape", "VehicleName", "Catalog", "CatalogName"}) {
            tag.remove(key);
            root.remove(key);
        }
        tag.putString("ChipType", "navigation");
        tag.put("NavigationLocation", point);
        // Merging writes the view's keys at the top level of root, so a chip that was read through
        // the legacy path now has ChipType at the root and takes the current layout afterwards.
        root.merge(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static SavedMapPixels savedMap(ItemStack stack) {
        if (!programmed(stack) || !dataView(stack).contains("NavigationMapPixels", 10)) return null;
        CompoundTag t = dataView(stack).getCompound("NavigationMapPixels");
        for (String key : new String[]{"Version", "CenterX", "CenterZ", "Scale", "Hash"}) {
            if (!t.contains(key, 3)) return null;
        }
        if (t.getInt("Version") != 1 || !t.contains("Colors", 7) || !t.contains("Palette", 11)) return null;
        try {
            // Constructor rejections become null, as does a map whose recomputed hash differs from
            // Hash or whose centre no longer matches the chip's X and Z.
            SavedMapPixels map = new SavedMapPixels(dimension(locationView(stack)), t.getInt("CenterX"),
                    t.getInt("CenterZ"), t.getInt("Scale"), t.getByteArray("Colors"), t.getIntArray("Palette"));
            return map.hash() == t.getInt("Hash")
                    && map.centerX() == locationView(stack).getInt("X")
                    && map.centerZ() == locationView(stack).getInt("Z") ? map : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * The location takes the map's dimension and centre, keeping a previous Y or 64 as write does,
     * and the map is stored with version 1 and its hash so savedMap accepts it.
     */
    public static void writeMap(ItemStack stack, SavedMapPixels map) {
        if (!item(stack)) throw new IllegalArgumentException("A data chip is required");
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag tag = dataView(stack).copy();
        CompoundTag point = new CompoundTag();
        point.putString("DimensionKey", map.dimension());
        point.putInt("X", map.centerX());
        point.putInt("Y", programmed(stack) ? locationView(stack).getInt("Y") : 64);
        point.putInt("Z", map.centerZ());
        tag.remove("NavigationSurface");
        root.remove("NavigationSurface");
        for (String key : new String[]{"JournalTitle", "JournalPages", "JournalFont", "VehicleDesign", "VehicleDesignCodec",
                "VehicleShape", "VehicleName", "Catalog", "CatalogName"}) {
            tag.remove(key);
            root.remove(key);
        }
        tag.putString("ChipType", "navigation");
        tag.put("NavigationLocation", point);
        CompoundTag t = new CompoundTag();
        t.putInt("Version", 1);
        t.putInt("CenterX", map.centerX());
        t.putInt("CenterZ", map.centerZ());
        t.putInt("Scale", map.scale());
        t.putByteArray("Colors", map.colors());
        t.putIntArray("Palette", map.palette());
        t.putInt("Hash", map.hash());
        tag.put("NavigationMapPixels", t);
        root.merge(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    static NavigationSurface.Snapshot surface(ItemStack stack, Level level) {
        if (!inDimension(stack, level)) return null;
        CompoundTag tag = dataView(stack).getCompound("NavigationSurface");
        if (tag.getInt("Version") != 1 || !tag.contains("X", 3) || !tag.contains("Z", 3)
                || !tag.contains("Radius", 3) || !tag.contains("Colors", 7)) return null;
        try {
            return new NavigationSurface.Snapshot(tag.getInt("X"), tag.getInt("Z"),
                    tag.getInt("Radius"), tag.getByteArray("Colors"));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * A null image is ignored; the surface goes at the top level of the root, leaving the other
     * custom data as it is.
     */
    static void writeSurface(ItemStack stack, NavigationSurface.Snapshot image) {
        if (image == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", 1);
        tag.putInt("X", image.x);
        tag.putInt("Z", image.z);
        tag.putInt("Radius", image.radius);
        tag.putByteArray("Colors", image.pixels());
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.put("NavigationSurface", tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Returns a copy without surface images or the Colors and Palette arrays, keeping the location
     * and map metadata such as Hash; the original stack is untouched.
     */
    public static ItemStack summary(ItemStack stack) {
        ItemStack copy = stack.copy();
        CompoundTag root = copy.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        stripPixels(root);
        stripPixels(root.getCompound("VandorLegacyCredential")
                .getCompound("tag"));
        copy.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return copy;
    }

    private static void stripPixels(CompoundTag root) {
        root.remove("NavigationSurface");
        if (!root.contains("NavigationMapPixels", 10)) return;
        CompoundTag t = root.getCompound("NavigationMapPixels");
        t.remove("Colors");
        t.remove("Palette");
    }

    private NativeNavigationChip() {
    }
}
