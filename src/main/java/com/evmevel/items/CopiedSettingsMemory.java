package com.evmevel.items;

/** Memory limits and size estimate for copied settings, over an abstract tag view. */
public final class CopiedSettingsMemory {
    /**
     * 16 MiB per player and 64 MiB in total.
     */
    public static final long PLAYER_BYTES = 16L * 1024L * 1024L;
    public static final long TOTAL_BYTES = 64L * 1024L * 1024L;

    private CopiedSettingsMemory() {}

    /** Rough byte estimate by NBT type id; long arrays always exceed the per-player limit. */
    public static <T> long estimate(T tag, Tags<T> tags) {
        int type = tags.type(tag);
        if (type == 10) {
            long total = 128L;
            for (String key : tags.keys(tag))
                total += 112L + 2L * key.length() + estimate(tags.member(tag, key), tags);
            return total;
        }
        if (type == 9) {
            int length = tags.length(tag);
            long total = 80L + 8L * length;
            for (int i = 0; i < length; i++) total += estimate(tags.element(tag, i), tags);
            return total;
        }
        if (type == 8) return 64L + 2L * tags.length(tag);
        if (type == 11) return 40L + 4L * tags.length(tag);
        if (type == 7) return 40L + tags.length(tag);
        // PLAYER_BYTES + 1 makes any tag containing a long array exceed the per-player limit.
        return type == 12 ? PLAYER_BYTES + 1L : 32L;
    }

    public interface Tags<T> {
        int type(T tag);
        Iterable<String> keys(T compound);
        T member(T compound, String key);
        int length(T list);
        T element(T list, int index);
    }
}
