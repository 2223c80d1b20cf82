/*
 * Turns a raw int array into x,y,z offset triples, rejecting malformed arrays outright and
 * dropping single out-of-range triples.
 */
package com.evmevel.persistence;

/** Decoding of canopy footprint offsets. */
public final class CanopyFootprintData {
    private CanopyFootprintData() {
    }

    /** Immutable x,y,z offset triples. */
    public static final class Offsets {
        /**
         * Length is always a multiple of 3, and every coordinate lies in -8..8.
         */
        private final int[] triples;

        private Offsets(final int[] triples) {
            this.triples = triples;
        }

        /**
         * Can be 0 when decode dropped every triple. The result is then an empty object, not null.
         */
        public int size() {
            return triples.length / 3;
        }

        public int x(final int index) {
            return triples[index * 3];
        }

        public int y(final int index) {
            return triples[index * 3 + 1];
        }

        public int z(final int index) {
            return triples[index * 3 + 2];
        }
    }

    /**
     * Widening to long matters: Math.abs(Integer.MIN_VALUE) stays negative as an int and would
     * pass the <= 8 test.
     */
    private static boolean valid(final int[] raw, final int at) {
        return Math.abs((long)raw[at]) <= 8 && Math.abs((long)raw[at + 1]) <= 8
                && Math.abs((long)raw[at + 2]) <= 8;
    }

    /** Returns null for malformed arrays; triples with a coordinate beyond 8 are dropped. */
    public static Offsets decode(final int[] raw) {
        // Besides null and empty input, this rejects arrays over 3000 ints (1000 triples) and
        // lengths that are not multiples of 3.
        if (raw == null || raw.length == 0 || raw.length > 3000
                || raw.length % 3 != 0) return null;
        // The first pass sizes the result exactly. For {1,2,3, 9,0,0} it counts 3, and decode
        // returns a single triple (1, 2, 3).
        int length = 0;
        for (int candidate = 0; candidate < raw.length; candidate += 3) {
            if (valid(raw, candidate)) length += 3;
        }
        final int[] result = new int[length]; int write = 0;
        for (int candidate = 0; candidate < raw.length; candidate += 3) {
            if (valid(raw, candidate)) {
                result[write++] = raw[candidate];
                result[write++] = raw[candidate + 1];
                result[write++] = raw[candidate + 2];
            }
        }
        return new Offsets(result);
    }
}
