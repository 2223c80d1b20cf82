/*
 * An immutable, normalized set of channel numbers with set operations and a text form. of and
 * parse build instances; union and intersect merge them while keeping the sorted, duplicate-free
 * invariant. That invariant is what lets contains use binary search and lets equals compare arrays
 * directly.
 */
package com.evmevel.redstone;

import java.util.Arrays;

/**
 * An immutable bank of redstone channels: sorted, without duplicates, at most MAX_SIZE entries.
 * Negative channels are rejected; 0, the disabled channel, may stand in a list (a legacy single
 * channel of 0 becomes the list of channel 0).
 */
public final class ChannelList {
    public static final int MAX_SIZE = 64;
    public static final ChannelList EMPTY = new ChannelList(new int[0]);

    /**
     * Strictly ascending and never shared with callers; contains, equals and the merge in union
     * all depend on this order.
     */
    private final int[] values;

    private ChannelList(int[] values) {
        this.values = values;
    }

    /** Normalizes the channels; throws IllegalArgumentException for a negative channel or too many. */
    public static ChannelList of(int... channels) {
        if (channels == null) {
            throw new IllegalArgumentException("Missing channel list");
        }
        // Sorting works on a copy, so the caller's array is left unchanged.
        int[] sorted = channels.clone();
        Arrays.sort(sorted);
        int count = 0;
        for (int channel : sorted) {
            if (channel < 0) {
                throw new IllegalArgumentException("Negative redstone channel " + channel);
            }
            // After sorting, duplicates sit next to each other, so the distinct values are packed
            // into the front of the array; {5, 3, 5} sorts to {3, 5, 5} and leaves count 2, giving
            // [3, 5].
            if (count > 0 && sorted[count - 1] == channel) {
                continue;
            }
            sorted[count++] = channel;
        }
        // The limit is checked after duplicates are removed, so 65 inputs that hold one duplicate
        // still pass.
        if (count > MAX_SIZE) {
            throw new IllegalArgumentException("At most " + MAX_SIZE + " redstone channels");
        }
        // Every empty result is the shared EMPTY instance.
        return count == 0 ? EMPTY : new ChannelList(Arrays.copyOf(sorted, count));
    }

    /**
     * Reads comma-separated channel numbers, spaces allowed around each. Blank text is the empty
     * list; anything malformed (empty entries, signs, non-digits, overflow, too many) gives null.
     */
    public static ChannelList parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return EMPTY;
        }
        // The limit of -1 keeps trailing empty pieces, so "5," splits into "5" and "" and is then
        // rejected as an empty entry.
        String[] parts = trimmed.split(",", -1);
        int[] channels = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            // Ten digits or fewer cannot overflow the long accumulator, so the Integer.MAX_VALUE
            // check below is exact.
            if (part.isEmpty() || part.length() > 10) {
                return null;
            }
            long value = 0;
            for (int c = 0; c < part.length(); c++) {
                char digit = part.charAt(c);
                if (digit < '0' || digit > '9') {
                    return null;
                }
                value = value * 10 + (digit - '0');
            }
            // "2147483648" has ten digits and passes the length test, but it exceeds
            // Integer.MAX_VALUE and gives null.
            if (value > Integer.MAX_VALUE) {
                return null;
            }
            channels[i] = (int) value;
        }
        try {
            // Duplicates are folded here, so "7, 3, 7" parses to [3, 7]; more than MAX_SIZE
            // distinct channels gives null.
            return of(channels);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public int size() {
        return values.length;
    }

    public boolean isEmpty() {
        return values.length == 0;
    }

    public int get(int index) {
        return values[index];
    }

    /** The lowest channel, or 0 when the list is empty. */
    public int first() {
        return values.length == 0 ? 0 : values[0];
    }

    public boolean contains(int channel) {
        return Arrays.binarySearch(values, channel) >= 0;
    }

    public int[] toArray() {
        // A copy is returned, so callers cannot disturb the sorted invariant.
        return values.clone();
    }

    public boolean containsAll(ChannelList other) {
        for (int channel : other.values) {
            if (!contains(channel)) {
                return false;
            }
        }
        return true;
    }

    /** Channels present in either list; a merged bank of active channels may exceed MAX_SIZE. */
    public ChannelList union(ChannelList other) {
        // A two-pointer merge of two sorted arrays; when both heads are equal, both pointers
        // advance, so a shared channel is kept once. For example, [1, 4] with [4, 6] gives [1, 4,
        // 6].
        int[] merged = new int[values.length + other.values.length];
        int count = 0, a = 0, b = 0;
        while (a < values.length || b < other.values.length) {
            int next = b >= other.values.length || a < values.length && values[a] <= other.values[b]
                    ? values[a] : other.values[b];
            if (a < values.length && values[a] == next) a++;
            if (b < other.values.length && other.values[b] == next) b++;
            merged[count++] = next;
        }
        // When the count equals this list's size, other added nothing, so this instance is
        // returned unchanged.
        return count == values.length ? this : new ChannelList(Arrays.copyOf(merged, count));
    }

    /** Channels present in both lists. */
    public ChannelList intersect(ChannelList other) {
        // The result can be no longer than the shorter list; order is kept because the loop walks
        // this list's sorted values.
        int[] kept = new int[Math.min(values.length, other.values.length)];
        int count = 0;
        for (int channel : values) {
            if (other.contains(channel)) {
                kept[count++] = channel;
            }
        }
        // Returns this when every channel survives, and EMPTY when none do.
        return count == values.length ? this : count == 0 ? EMPTY : new ChannelList(Arrays.copyOf(kept, count));
    }

    @Override
    public boolean equals(Object other) {
        // Equality and the hash below both use the array contents, which normalization makes
        // canonical.
        return other instanceof ChannelList list && Arrays.equals(values, list.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    /** The canonical text form, e.g. "5317, 5318"; parse reads it back. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(values[i]);
        }
        return text.toString();
    }
}
