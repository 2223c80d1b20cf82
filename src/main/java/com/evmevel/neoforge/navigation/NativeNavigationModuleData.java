/*
 * Keeps navigation areas on a module item's custom data under a "NavigationAreas" compound that
 * holds a version, a dimension key, a flat int array of circles as x, z, radius triples, and an
 * optional surface array tied to an atlas UUID. Reads go through rootView on the live tag, while
 * writes copy the whole custom data through root, replace the compound and set the component
 * again. record merges observed circles, skipping any already enclosed and dropping stored ones a
 * new circle encloses. recordSurface merges surface entries only while the stored atlas id
 * matches. summary builds a one-item copy carrying only version, dimension and an area count.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class NativeNavigationModuleData {
    /**
     * Caps the number of stored circles, so the Circles array holds at most 3072 ints.
     */
    public static final int MAX_AREAS = 1024;
    public static final int VERSION = 1;

    /**
     * The constructor throws on any out-of-range triple, and areas relies on that to reject a
     * whole stored array at once.
     */
    public record Area(int x, int z, int radius) {
        public Area {
            // Coordinates must stay inside the world border and the radius inside a sane range
            if (Math.abs((long) x) > 29999984L || Math.abs((long) z) > 29999984L || radius < 1 || radius > 10000) {
                throw new IllegalArgumentException("Navigation area");
            }
        }
    }

    public static boolean item(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() == NativeNavigationItems.MODULE;
    }

    private static CompoundTag root(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Returns the live tag rather than a copy, so callers here only read from it; every write goes
     * through root instead.
     */
    private static CompoundTag rootView(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
    }

    /**
     * A missing or non-compound entry yields an empty compound, which reads as Version 0 with no
     * circles and so never counts as bound.
     */
    private static CompoundTag data(ItemStack stack) {
        return rootView(stack).getCompound("NavigationAreas");
    }

    public static boolean bound(ItemStack stack) {
        return item(stack)
                && data(stack).getInt("Version") == VERSION
                && !NativeNavigationChip.dimension(data(stack)).isEmpty();
    }

    /**
     * Uses the Circles array when present, otherwise the AreaCount that summary writes, clamped to
     * 0..1024; 9 ints give 3, while 10 ints (not a multiple of 3) give 0.
     */
    public static int count(ItemStack stack) {
        CompoundTag areaData = data(stack);
        if (!areaData.contains("Circles", Tag.TAG_INT_ARRAY)) {
            return Math.clamp(areaData.getInt("AreaCount"), 0, MAX_AREAS);
        }

        int n = areaData.getIntArray("Circles").length;
        return n <= MAX_AREAS * 3 && n % 3 == 0 ? n / 3 : 0;
    }

    /**
     * All or nothing: an unbound stack, another dimension, a bad array length or any triple that
     * fails the Area checks gives an empty list, and the result is immutable.
     */
    public static List<Area> areas(ItemStack stack, Level level) {
        if (!bound(stack) || !NativeNavigationChip.dimension(data(stack))
                .equals(NativeNavigationChip.dimension(level))) return List.of();

        int[] circles = data(stack).getIntArray("Circles");
        if (circles.length > MAX_AREAS * 3 || circles.length % 3 != 0) return List.of();

        List<Area> result = new ArrayList<>(circles.length / 3);
        try {
            for (int i = 0; i < circles.length; i += 3) {
                result.add(new Area(circles[i], circles[i + 1], circles[i + 2]));
            }
        } catch (IllegalArgumentException invalid) {
            return List.of();
        }

        return List.copyOf(result);
    }

    /**
     * a contains b when the centre distance plus b's radius fits in a's radius; for a (0,0,10) and
     * b (3,4,5) the distance is 5, and 5 + 5 <= 10, so b is enclosed.
     */
    private static boolean encloses(Area a, Area b) {
        return a.radius() >= b.radius()
                && Math.hypot(a.x() - b.x(), a.z() - b.z()) + b.radius() <= a.radius();
    }

    /**
     * Returns true only when the stored circles actually changed and were written back.
     */
    public static boolean record(ItemStack stack, Level level, List<Area> observed) {
        if (!item(stack) || observed.isEmpty()) return false;

        CompoundTag envelope = rootView(stack);
        CompoundTag old = data(stack);
        // A NavigationAreas entry of the wrong tag type is left alone rather than overwritten.
        if (envelope.contains("NavigationAreas") && !envelope.contains("NavigationAreas", Tag.TAG_COMPOUND)) {
            return false;
        }

        // An existing compound must hold only the listed keys, an int Version and a non-empty
        // dimension, and any DimensionKey must be a string that parses as a resource location;
        // otherwise nothing is written.
        if (envelope.contains("NavigationAreas", Tag.TAG_COMPOUND)
                && (!old.getAllKeys().stream().allMatch(k -> Set.of(
                "Version", "Dimension", "DimensionKey", "Circles", "Surface",
                "SurfaceAtlasMost", "SurfaceAtlasLeast").contains(k))
                || !old.contains("Version", Tag.TAG_INT)
                || NativeNavigationChip.dimension(old).isEmpty()
                || old.contains("DimensionKey") && (!old.contains("DimensionKey", Tag.TAG_STRING)
                || ResourceLocation.tryParse(old.getString("DimensionKey")) == null))) return false;

        // Also refuses when the stored version differs, Circles is missing, or the data is bound
        // to a dimension other than the level's.
        if (rootView(stack).contains("NavigationAreas", Tag.TAG_COMPOUND)
                && (old.getInt("Version") != VERSION
                || !old.contains("Circles", Tag.TAG_INT_ARRAY))
                || bound(stack) && !NativeNavigationChip.dimension(old)
                .equals(NativeNavigationChip.dimension(level))) return false;

        ArrayList<Area> all = new ArrayList<>(areas(stack, level));
        // Stored circles that areas still turned into an empty list are invalid, and refusing here
        // keeps them from being silently replaced.
        if (old.getIntArray("Circles").length > 0 && all.isEmpty()) return false;
        boolean changed = false;

        for (Area area : observed) {
            // Checks against circles added earlier in this same loop too, so overlapping
            // observations collapse.
            if (all.stream().anyMatch(other -> encloses(other, area))) continue;

            List<Area> remove = all.stream()
                    .filter(other -> encloses(area, other))
                    .toList();
            // The list would end at size - removed + 1; with 1024 stored and nothing removed the
            // area is skipped, while removing one keeps the list at 1024.
            if (all.size() - remove.size() >= MAX_AREAS) continue;
            all.removeAll(remove);
            all.add(area);
            changed = true;
        }
        if (!changed) return false;

        // Built from scratch, so only Version, DimensionKey, Circles and a carried-over surface
        // survive, and a legacy Dimension key is rewritten as DimensionKey.
        CompoundTag packed = new CompoundTag();
        packed.putInt("Version", VERSION);
        packed.putString("DimensionKey", NativeNavigationChip.dimension(level));

        int[] circles = new int[all.size() * 3];
        int at = 0;
        for (Area circle : all) {
            circles[at++] = circle.x();
            circles[at++] = circle.z();
            circles[at++] = circle.radius();
        }
        packed.putIntArray("Circles", circles);

        // The surface is kept only with its atlas id; a surface without both id longs is dropped.
        if (old.contains("Surface", Tag.TAG_INT_ARRAY) && archive(old) != null) {
            packed.put("Surface", old.get("Surface").copy());
            setArchive(packed, archive(old));
        }

        // The copy is edited and the component set again, so the item's stored data is replaced,
        // not mutated in place.
        CompoundTag tag = root(stack);
        tag.put("NavigationAreas", packed);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    static boolean inDimension(ItemStack stack, Level level) {
        return bound(stack)
                && NativeNavigationChip.dimension(data(stack))
                .equals(NativeNavigationChip.dimension(level));
    }

    /**
     * The atlas UUID is stored as two longs, and this gives null unless both are present.
     */
    private static UUID archive(CompoundTag tag) {
        return tag.contains("SurfaceAtlasMost", Tag.TAG_LONG) && tag.contains("SurfaceAtlasLeast", Tag.TAG_LONG)
                ? new UUID(tag.getLong("SurfaceAtlasMost"), tag.getLong("SurfaceAtlasLeast"))
                : null;
    }

    private static void setArchive(CompoundTag tag, UUID id) {
        tag.putLong("SurfaceAtlasMost", id.getMostSignificantBits());
        tag.putLong("SurfaceAtlasLeast", id.getLeastSignificantBits());
    }

    static boolean hasSurface(ItemStack stack) {
        return data(stack).contains("Surface", Tag.TAG_INT_ARRAY);
    }

    /**
     * The surface is handed back only when the stored atlas id equals the given atlas's identity,
     * otherwise an empty array.
     */
    static int[] surface(ItemStack stack, Level level, NavigationSurface.Atlas atlas) {
        return inDimension(stack, level) && atlas.identity().equals(archive(data(stack)))
                ? NavigationSurface.validAreas(data(stack).getIntArray("Surface"))
                : new int[0];
    }

    /**
     * A stored surface with no atlas id is adopted and stamped with the current atlas; one stamped
     * with another atlas is refused.
     */
    static boolean recordSurface(ItemStack stack, Level level, int[] observed, NavigationSurface.Atlas atlas) {
        if (observed.length == 0 || !bound(stack)
                || !NativeNavigationChip.dimension(data(stack))
                .equals(NativeNavigationChip.dimension(level))) return false;
        CompoundTag saved = data(stack);
        if (archive(saved) != null && !atlas.identity().equals(archive(saved))) return false;

        int[] before = saved.getIntArray("Surface");
        int[] after = NavigationSurface.mergeAreas(before, observed);
        // The merge hands back the same array when nothing was added
        if (before == after) return false;

        CompoundTag root = root(stack);
        // bound guarantees NavigationAreas is a compound in the copy, so getCompound returns the
        // attached child and the writes land in root.
        root.getCompound("NavigationAreas").putIntArray("Surface", after);
        setArchive(root.getCompound("NavigationAreas"), atlas.identity());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return true;
    }

    /**
     * The copy always has count 1 and, without a valid version and a parseable dimension of at
     * most 128 characters, no custom data at all; circles are replaced by AreaCount, which count
     * reads back.
     */
    public static ItemStack summary(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;

        ItemStack copy = new ItemStack(stack.getItem(), 1);
        CompoundTag source = data(stack);
        String dimension = NativeNavigationChip.dimension(source);
        if (source.getInt("Version") != VERSION
                || dimension.isEmpty()
                || dimension.length() > 128
                || ResourceLocation.tryParse(dimension) == null) return copy;

        CompoundTag summaryData = new CompoundTag();
        summaryData.putInt("Version", VERSION);
        summaryData.putString("DimensionKey", dimension);
        summaryData.putInt("AreaCount", count(stack));
        CompoundTag projected = new CompoundTag();
        projected.put("NavigationAreas", summaryData);
        copy.set(DataComponents.CUSTOM_DATA, CustomData.of(projected));
        return copy;
    }

    private NativeNavigationModuleData() {}
}
