/*
 * Packs one on/off bit per catalog option into longs, with option i stored in word i/64 at bit
 * i%64. It converts between that form and NBT data. read builds the words from saved data, valid
 * checks them, and encode splits them into int pairs for saving. Any bits above the option count
 * are kept cleared. Bits the saved data does not cover default to selected.
 */
package com.evmevel.items;

import java.util.Arrays;

/** Compact, reusable bit selection. The least significant catalog index maps to bit 0. */
public final class DuplifierOptionMask {
    /**
     * wordCount is the number of longs needed for count bits. lowMask has one bit set for each
     * option that falls in the first word.
     */
    private final int count, wordCount; private final long lowMask;
    public DuplifierOptionMask(int count) {
        if (count < 1) throw new IllegalArgumentException("Empty Copifier option catalog");
        // Example with count 70: wordCount is (70+63)/64 = 2 and lowMask is -1L. With count 10:
        // wordCount is 1 and lowMask is 0x3FF.
        this.count = count; wordCount = (count + 63) / 64; lowMask = count >= 64 ? -1L : (1L << count) - 1L;
    }
    public long lowMask() { return lowMask; }
    /**
     * Clears the unused high bits of the last word. With count 70, bits is 6, so word 1 is ANDed
     * with 0x3F. When count is a multiple of 64, nothing is cleared.
     */
    private void trim(long[] w) { int bits = count % 64; if (bits != 0) w[wordCount - 1] &= (1L << bits) - 1L; }
    /**
     * Builds a mask for the old single-long format. The first word comes from low, and every later
     * option is selected.
     */
    public long[] legacyWords(long low) { long[] w = new long[wordCount]; Arrays.fill(w, -1L); w[0] = low; trim(w); return w; }
    /**
     * A mask is valid only if it has exactly wordCount words and no bits set at or above count.
     * The check compares the array with a trimmed copy of itself.
     */
    public boolean valid(long[] w) { if (w == null || w.length != wordCount) return false; long[] c = w.clone(); trim(c); return Arrays.equals(w, c); }
    /** Reads current and old NBT without trusting the saved count. Missing/older bits default selected. */
    public long[] read(boolean hasWords, long low, int storedCount, int[] highInts) {
        // When no word data was saved, every option is selected.
        if (!hasWords) return legacyWords(lowMask);
        // Clamps the saved count to the range 0 to count, so a negative or oversized count cannot
        // push the loop below out of bounds.
        int safeStored = Math.max(0, Math.min(count, storedCount));
        long[] out = new long[wordCount]; out[0] = low;
        // Each word is rebuilt from two ints, low half first. The 0xFFFFFFFFL mask stops the low
        // int from sign-extending. The loop starts at word 0, so once highInts holds at least two
        // ints, they replace the low value.
        if (highInts != null) for (int i = 0; i < wordCount && i * 2 + 1 < highInts.length; i++) out[i] = (highInts[i * 2] & 0xFFFFFFFFL) | ((long) highInts[i * 2 + 1] << 32);
        // Options the saved data did not cover are forced on. For example, with storedCount 60 and
        // count 72, bits 60 to 71 are set.
        for (int i = safeStored; i < count; i++) out[i / 64] |= 1L << (i % 64);
        trim(out); return out;
    }
    public int[] encode(long[] words) {
        if (!valid(words)) throw new IllegalArgumentException("Invalid Duplifier option mask");
        // Inverse of the pairing in read: word i becomes ints 2i (low 32 bits) and 2i+1 (high 32
        // bits, from an unsigned shift).
        int[] out = new int[wordCount * 2]; for (int i = 0; i < wordCount; i++) { out[i * 2] = (int) words[i]; out[i * 2 + 1] = (int) (words[i] >>> 32); }
        return out;
    }
    /**
     * Single-long overload for the old format. Indices 64 to count-1 cannot be stored there, so
     * they report true. Indices below 64 test their bit, and anything outside 0 to count-1 reports
     * false.
     */
    public boolean enabled(long words, int index) { return index >= 64 && index < count || index >= 0 && index < 64 && (words & 1L << index) != 0L; }
    /**
     * Returns false for a negative index, an index at or beyond count, or an index whose word is
     * past the end of a short array.
     */
    public boolean enabled(long[] words, int index) { return index >= 0 && index < count && index / 64 < words.length && (words[index / 64] & 1L << (index % 64)) != 0L; }
}
