/*
 * Reads and writes navigation data in a data chip's NBT: a NavigationLocation compound plus
 * optional saved map pixels and a surface snapshot. programmed gates most readers. write replaces
 * the location and clears other chip contents and stale map data. writeMap and writeSurface attach
 * data once a tag exists, and summary strips the bulky payloads from a copy.
 */
package com.evmevel.navigation;

import com.evmevel.items.ModItems;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Data stored on a programmable data chip used as a navigation module. */
public final class NavigationChip {
    private NavigationChip() {
    }

    public static boolean programmed(ItemStack stack) {
        if (stack.func_190926_b() || stack.func_77973_b() != ModItems.DATA_CHIP || !stack.func_77942_o()) {
            return false;
        }
        NBTTagCompound tag = stack.func_77978_p();
        // The type numbers follow NBT ids: 10 compound, 3 int, 7 byte array, 11 int array.
        return "navigation".equals(tag.func_74779_i("ChipType")) && tag.func_150297_b("NavigationLocation", 10)
                && valid(tag.func_74775_l("NavigationLocation"));
    }

    private static boolean valid(NBTTagCompound location) {
        // Dimension, X, Y and Z must all be ints, with X and Z within ±29999984. The long cast
        // stops Math.abs of Integer.MIN_VALUE from staying negative.
        return location.func_150297_b("Dimension", 3) && location.func_150297_b("X", 3) && location.func_150297_b("Y", 3)
                && location.func_150297_b("Z", 3) && Math.abs((long) location.func_74762_e("X")) <= 29999984L
                && Math.abs((long) location.func_74762_e("Z")) <= 29999984L;
    }

    public static int value(ItemStack stack, String name) {
        // Performs no checks itself; the callers in this class confirm programmed first.
        return stack.func_77978_p().func_74775_l("NavigationLocation").func_74762_e(name);
    }

    public static boolean inDimension(ItemStack stack, int dimension) {
        return programmed(stack) && value(stack, "Dimension") == dimension;
    }

    public static void write(ItemStack stack, int dimension, int x, int z) {
        if (stack.func_190926_b() || stack.func_77973_b() != ModItems.DATA_CHIP) {
            throw new IllegalArgumentException("A data chip is required");
        }
        // A valid chip keeps its Y when reprogrammed, otherwise Y is 64.
        int y = programmed(stack) ? value(stack, "Y") : 64;
        NBTTagCompound tag = stack.func_77942_o() ? stack.func_77978_p().func_74737_b() : new NBTTagCompound();
        NBTTagCompound location = new NBTTagCompound();
        location.func_74768_a("Dimension", dimension);
        location.func_74768_a("X", x);
        location.func_74768_a("Y", y);
        location.func_74768_a("Z", z);
        // Removes keys belonging to other chip types, so the chip carries only navigation data.
        for (String obsolete : new String[] {"JournalTitle", "JournalPages", "JournalFont",
                "VehicleDesign", "VehicleDesignCodec", "VehicleShape", "VehicleName",
                "Catalog", "CatalogName", "CatalogBlock"}) {
            tag.func_82580_o(obsolete);
        }
        // Saved map pixels and surface snapshots belong to the previous location.
        tag.func_82580_o("NavigationMapPixels");
        tag.func_82580_o("NavigationSurface");
        tag.func_74778_a("ChipType", "navigation");
        tag.func_74782_a("NavigationLocation", location);
        stack.func_77982_d(tag);
    }

    public static SavedMapPixels savedMap(ItemStack stack) {
        // Returns null unless the map has Version 1, int keys, a Colors byte array and a Palette
        // int array, and its stored Hash and centre match the chip's X and Z. A map from an
        // earlier location is therefore rejected.
        if (!programmed(stack) || !stack.func_77978_p().func_150297_b("NavigationMapPixels", 10)) return null;
        NBTTagCompound tag = stack.func_77978_p().func_74775_l("NavigationMapPixels");
        for (String key : new String[] {"Version", "CenterX", "CenterZ", "Scale", "Hash"}) {
            if (!tag.func_150297_b(key, 3)) return null;
        }
        if (tag.func_74762_e("Version") != 1 || !tag.func_150297_b("Colors", 7)
                || !tag.func_150297_b("Palette", 11)) return null;
        try {
            SavedMapPixels map = new SavedMapPixels(Integer.toString(value(stack, "Dimension")),
                    tag.func_74762_e("CenterX"), tag.func_74762_e("CenterZ"), tag.func_74762_e("Scale"),
                    tag.func_74770_j("Colors"), tag.func_74759_k("Palette"));
            return map.hash() == tag.func_74762_e("Hash")
                    && map.centerX() == value(stack, "X")
                    && map.centerZ() == value(stack, "Z")
                    ? map : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public static void writeMap(ItemStack stack, SavedMapPixels map) {
        // The dimension string must parse as an int. write throws for a non-chip and guarantees a
        // tag exists before the pixels are attached.
        int dimension = Integer.parseInt(map.dimension());
        write(stack, dimension, map.centerX(), map.centerZ());
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("Version", 1);
        tag.func_74768_a("CenterX", map.centerX());
        tag.func_74768_a("CenterZ", map.centerZ());
        tag.func_74768_a("Scale", map.scale());
        tag.func_74773_a("Colors", map.colors());
        tag.func_74783_a("Palette", map.palette());
        tag.func_74768_a("Hash", map.hash());
        stack.func_77978_p().func_74782_a("NavigationMapPixels", tag);
    }

    /** Returns the chip's saved surface snapshot for the requested dimension, or null. */
    static NavigationSurface.Snapshot surface(ItemStack stack, int dimension) {
        // Also requires the chip to be programmed for that dimension, and any snapshot the
        // constructor rejects yields null.
        if (!inDimension(stack, dimension)) return null;
        NBTTagCompound tag = stack.func_77978_p().func_74775_l("NavigationSurface");
        if (tag.func_74762_e("Version") != 1 || !tag.func_150297_b("X", 3)
                || !tag.func_150297_b("Z", 3) || !tag.func_150297_b("Radius", 3)
                || !tag.func_150297_b("Colors", 7)) return null;
        try {
            return new NavigationSurface.Snapshot(
                    tag.func_74762_e("X"), tag.func_74762_e("Z"), tag.func_74762_e("Radius"),
                    tag.func_74770_j("Colors"));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /** Stores a surface snapshot on the chip. */
    static void writeSurface(ItemStack stack, NavigationSurface.Snapshot image) {
        // A null snapshot leaves the chip unchanged, and the stack must already have a tag.
        if (image == null) return;
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("Version", 1);
        tag.func_74768_a("X", image.x);
        tag.func_74768_a("Z", image.z);
        tag.func_74768_a("Radius", image.radius);
        tag.func_74773_a("Colors", image.pixels());
        stack.func_77978_p().func_74782_a("NavigationSurface", tag);
    }

    /** Copy without the surface snapshot and saved map pixel data. */
    public static ItemStack summary(ItemStack stack) {
        // The copy keeps the location and the map's centre, scale and hash, but without Colors and
        // Palette, savedMap on it returns null.
        ItemStack copy = stack.func_77946_l();
        if (copy.func_77942_o()) copy.func_77978_p().func_82580_o("NavigationSurface");
        if (copy.func_77942_o() && copy.func_77978_p().func_150297_b("NavigationMapPixels", 10)) {
            NBTTagCompound tag = copy.func_77978_p().func_74775_l("NavigationMapPixels");
            tag.func_82580_o("Colors");
            tag.func_82580_o("Palette");
        }
        return copy;
    }
}
