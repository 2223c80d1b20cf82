/*
 * Keeps a sparse map of surface colors and the code that fills and reads it. A Scanner turns
 * requested radar sweeps into a few sampled positions per tick and writes each sampler result into
 * an Atlas, whose revision counter rises only on real changes. Coverage is kept apart from the
 * colors, as flat arrays of x, z, radius triples that validAreas checks and mergeAreas combines.
 * capture copies one covered disc out of the atlas into an immutable Snapshot, and a View reads
 * live atlas colors inside its covered areas and falls back to a snapshot where the atlas has no
 * color.
 */
package com.evmevel.navigation;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Surface colors gathered by radar sweeps, stored at {@link #STORAGE} in
 * 16 x 16 block tiles with one color byte per two-block cell.
 */
public final class NavigationSurface {

    private NavigationSurface() {
    }

    /**
     * Caps the tile map at 16384 entries; put refuses to create tiles beyond it and restore stops
     * adding them.
     */
    public static final int MAX_TILES = 1 << 14;
    /**
     * One byte for each of the 8 x 8 two-block cells of a 16 x 16 tile, matching the 0 to 63 range
     * of index.
     */
    public static final int TILE_BYTES = 64;
    /**
     * Scanner.request adds no new sweep once this many are held, which keeps the keys fitting in
     * the Scanner's pending array of the same length.
     */
    public static final int MAX_SWEEPS = 64;
    /**
     * Scanner.tick clamps its budget to this, and the per-tick sampled coordinate arrays are this
     * long.
     */
    public static final int MAX_SAMPLES_PER_TICK = 64;
    /**
     * put rejects this value, so a cell that has been written never reads as unknown again.
     */
    public static final int UNKNOWN = 0;
    public static final String STORAGE = "evmevel_navigation_surface";

    /**
     * Serialized size of one tile: an eight-byte key followed by 64 color bytes, 72 bytes in all.
     */
    private static final int TILE_RECORD = Long.BYTES + TILE_BYTES;
    /**
     * Ticks in one full revolution: the 128 radius sweep steps through 160 sectors and the 256
     * radius sweep through 480.
     */
    private static final int SENTINEL_PERIOD = 160;
    private static final int SURVEY_PERIOD = 480;
    /**
     * Most coverage triples that validAreas accepts and mergeAreas keeps.
     */
    public static final int MAX_AREAS = 1024;

    /**
     * Any radius other than 128 gets the longer period, so callers should check validRadius first.
     */
    public static int period(int radius) {
        return radius == 128 ? SENTINEL_PERIOD : SURVEY_PERIOD;
    }

    /**
     * Puts x in the high 32 bits and z in the low 32, masking z so its sign does not spill into x;
     * key(-1, 2) is 0xFFFFFFFF00000002, and restore gets x back with >> 32 and z with an int cast.
     */
    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xffffffffL;
    }

    /** Two-block cells, eight per row inside a 16-block tile. */
    private static int index(int x, int z) {
        // Example: x = 5, z = 3 gives row 1, column 2, index 10; the & 15 keeps negatives in
        // range, so x = -1 maps to column 7 of tile x >> 4 = -1.
        return ((z & 15) >> 1) * 8 + ((x & 15) >> 1);
    }

    public static boolean validRadius(int radius) {
        return radius == 128 || radius == 256;
    }

    /**
     * Sparse map from packed tile keys to 64-byte tiles, with a revision counter that put raises
     * only when a cell actually changes, so callers can detect edits by comparing revisions.
     */
    public static final class Atlas {
        private final Map<Long, byte[]> tiles = new HashMap<>();
        /**
         * Random until setIdentity replaces it with a saved value; setIdentity rejects null.
         */
        private UUID identity = UUID.randomUUID();
        private long revision;

        /** Identity saved alongside the atlas tiles. */
        public UUID identity() {
            return this.identity;
        }

        public void setIdentity(UUID identity) {
            this.identity = Objects.requireNonNull(identity);
        }

        /**
         * One-entry lookup cache: hotTile is whatever the map held for hotKey, null included, so
         * any change to the map under that key must also update hotTile, as put and restore do.
         */
        private long hotKey = Long.MIN_VALUE;
        private byte[] hotTile;

        /** Caches the most recently looked-up tile. */
        private byte[] tile(int tileX, int tileZ) {
            long key = key(tileX, tileZ);
            // A miss is cached as null as well, so repeated reads of an empty tile skip the map.
            if (key != this.hotKey) {
                this.hotKey = key;
                this.hotTile = this.tiles.get(key);
            }
            return this.hotTile;
        }

        public long revision() {
            return this.revision;
        }

        public int tileCount() {
            return this.tiles.size();
        }

        public int get(int x, int z) {
            byte[] tile = this.tile(x >> 4, z >> 4);
            // Tiles that are not held read as UNKNOWN, and stored bytes are widened unsigned to 0
            // to 255.
            return tile == null ? UNKNOWN : tile[index(x, z)] & 255;
        }

        /**
         * A color outside 1..255 is ignored whole instead of folding into a
         * wrong one.
         */
        public boolean put(int x, int z, int color) {
            if (color <= 0 || color > 255) {
                return false;
            }
            long key = key(x >> 4, z >> 4);
            // This lookup leaves hotKey equal to key, so setting hotTile below keeps the cache in
            // step with the newly created tile.
            byte[] tile = this.tile(x >> 4, z >> 4);
            if (tile == null) {
                // At capacity no tile is created and the write is dropped, while writes into tiles
                // already held still succeed.
                if (this.tiles.size() >= MAX_TILES) {
                    return false;
                }
                tile = new byte[TILE_BYTES];
                this.tiles.put(key, tile);
                this.hotTile = tile;
            }
            int index = index(x, z);
            // Writing the same color again returns false and leaves revision alone, so a sweep
            // that changes nothing does not mark the data dirty.
            if (tile[index] == (byte) color) {
                return false;
            }
            tile[index] = (byte) color;
            this.revision++;
            return true;
        }

        /** Each tile as its key followed by its pixel bytes. */
        public byte[] serialize() {
            // The buffer is exactly tiles times 72 bytes, for example 144 for two tiles; records
            // follow HashMap iteration order, which restore does not depend on.
            ByteBuffer data = ByteBuffer.allocate(this.tiles.size() * TILE_RECORD);
            this.tiles.forEach((key, pixels) -> data.putLong(key).put(pixels));
            return data.array();
        }

        public void restore(byte[] payload) {
            // A payload that is not made of whole records, or that exceeds the tile cap, is
            // ignored entirely; an empty payload passes and adds nothing.
            if (payload.length % TILE_RECORD != 0 || payload.length > MAX_TILES * TILE_RECORD) {
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(payload);
            // Bound applied to each half of the key, and those halves are tile coordinates, not
            // block coordinates.
            int limit = 1875000;
            while (data.hasRemaining()) {
                long key = data.getLong();
                byte[] pixels = new byte[TILE_BYTES];
                data.get(pixels);
                /* Tiles beyond the world border are dropped. */
                if (Math.abs(key >> 32) <= limit && Math.abs((long) (int) key) <= limit
                        && this.tiles.size() < MAX_TILES) {
                    // A tile already held wins over a saved one with the same key, and tiles
                    // already held are not cleared first.
                    this.tiles.putIfAbsent(key, pixels);
                }
            }
            // Tiles may now exist under the cached key, so the one-entry cache is reset to its
            // initial marker.
            this.hotKey = Long.MIN_VALUE;
            this.hotTile = null;
        }
    }

    @FunctionalInterface
    public interface Sampler {
        /**
         * Returns a color byte for a block position; Atlas.put discards values outside 1..255.
         */
        int sample(int x, int z);
    }

    /**
     * Spreads radar sweeps over ticks, visiting one angular sector of each
     * sweep per tick within a shared sample budget.
     */
    public static final class Scanner {
        /**
         * Keyed by center and radius and iterated in first-request order; requesting an existing
         * sweep again replaces its Request without moving it.
         */
        private final LinkedHashMap<Sweep, Request> sweeps = new LinkedHashMap<>();

        /**
         * Expiry tick plus a liveness check; tick runs the check on every visit and drops the
         * sweep when it returns false.
         */
        private static final class Request {
            final long expires;
            final BooleanSupplier available;

            Request(long expires, BooleanSupplier available) {
                this.expires = expires;
                this.available = available;
            }
        }
        /**
         * Scratch copy of the sweep keys for one tick, reused so that no array is allocated per
         * tick.
         */
        private final Sweep[] pending = new Sweep[MAX_SWEEPS];
        /**
         * Positions written during the current tick, used only for the duplicate check; total
         * never exceeds visited, which the clamped budget keeps at 64 or less, so these stay in
         * bounds.
         */
        private final int[] sampledX = new int[MAX_SAMPLES_PER_TICK];
        private final int[] sampledZ = new int[MAX_SAMPLES_PER_TICK];

        /**
         * Computed once per radius: one offset list for each tick of a revolution.
         */
        private static final int[][] SENTINEL = sectors(128, SENTINEL_PERIOD);
        private static final int[][] SURVEY = sectors(256, SURVEY_PERIOD);

        /**
         * Invalid radii are ignored. A new sweep is added only while fewer than MAX_SWEEPS are
         * held, but an existing one is always refreshed to expire 60 ticks after now, so the
         * caller must keep requesting to keep a sweep alive.
         */
        public void request(int x, int z, int radius, long now, BooleanSupplier available) {
            if (!validRadius(radius)) {
                return;
            }
            Sweep sweep = new Sweep(x, z, radius);
            if (this.sweeps.size() < MAX_SWEEPS || this.sweeps.containsKey(sweep)) {
                this.sweeps.put(sweep, new Request(now + 60L, available));
            }
        }

        public boolean active() {
            return !this.sweeps.isEmpty();
        }

        public int tick(Atlas atlas, long time, int budget, long deadline, Sampler sampler) {
            // A request whose expires equals time still runs; stale sweeps are removed before the
            // empty test, so they never use budget.
            this.sweeps.values().removeIf(request -> request.expires < time);
            if (this.sweeps.isEmpty() || budget <= 0 || System.nanoTime() >= deadline) {
                return 0;
            }
            budget = Math.min(MAX_SAMPLES_PER_TICK, budget);
            int total = 0;
            int visited = 0;
            // request never lets sweeps exceed MAX_SWEEPS, so the keys fit into pending; the count
            // is taken before any removal below, so each slot is visited at most once.
            this.sweeps.keySet().toArray(this.pending);
            int pending = this.sweeps.size();
            /* Start at a different sweep each tick. */
            int first = (int) Math.floorMod(time, (long) pending);
            for (int seen = 0; seen < pending && visited < budget && System.nanoTime() < deadline; seen++) {
                // Example: three sweeps at time 10 start at slot 1, then go to slot 2, then slot
                // 0.
                Sweep sweep = this.pending[(first + seen) % pending];
                Request request = this.sweeps.get(sweep);
                // A failed liveness check removes the sweep at once without using any budget.
                if (!request.available.getAsBoolean()) {
                    this.sweeps.remove(sweep);
                    continue;
                }
                int period = period(sweep.radius);
                // The sector follows time, so each sweep covers its whole disc once every period
                // ticks: tick 165 with period 160 uses sector 5.
                int[] sector = (sweep.radius == 128 ? SENTINEL : SURVEY)[(int) Math.floorMod(time, (long) period)];
                // Even share of the budget for each sweep, at least one: 64 over three sweeps
                // gives 21 each.
                int credit = Math.max(1, budget / pending);
                // Shifts the starting offset by 61 for each finished revolution, so when credit is
                // smaller than the sector, later revolutions sample other cells; tick 500 with
                // period 160 is revolution 3, starting 183 positions in, modulo the sector length.
                // The max keeps an empty sector from causing a division by zero.
                int skip = (int) Math.floorMod(Math.floorDiv(time, (long) period) * 61L, Math.max(1, sector.length));
                for (int index = 0; index < sector.length
                        && index < credit
                        && visited < budget
                        && System.nanoTime() < deadline; index++) {
                    int packed = sector[(skip + index) % sector.length];
                    // The arithmetic shift and the short cast recover the signed offsets packed by
                    // sectors; they are added to the center rounded down to an even block so that
                    // cells line up with the two-block atlas grid.
                    int x = (sweep.x & ~1) + (packed >> 16);
                    int z = (sweep.z & ~1) + (short) packed;
                    // Counted before the bound and duplicate checks, so the budget limits
                    // positions visited rather than samples taken, and the method returns this
                    // count.
                    visited++;
                    if (NavigationMap.bound(x) != x
                            || NavigationMap.bound(z) != z) {
                        continue;
                    }
                    /* Skip positions already sampled this tick. */
                    boolean duplicate = false;
                    for (int previous = 0; previous < total; previous++) {
                        if (this.sampledX[previous] == x && this.sampledZ[previous] == z) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (duplicate) {
                        continue;
                    }
                    this.sampledX[total] = x;
                    this.sampledZ[total++] = z;
                    // The sampler result goes straight to put, which drops UNKNOWN and
                    // out-of-range values.
                    atlas.put(x, z, sampler.sample(x, z));
                }
            }
            return visited;
        }

        /**
         * Groups the disc's two-block offsets into angular sectors, each offset
         * packed as {@code x << 16 | z}.
         */
        private static int[][] sectors(int radius, int period) {
            // There are as many sectors as ticks in the period, so time modulo period picks
            // exactly one sector.
            int[][] sectors = new int[period][];
            int[] counts = new int[period];
            // Even offsets from -radius to radius - 2, kept only when strictly inside the disc;
            // radius 128 gives 128 values per axis.
            for (int x = -radius; x < radius; x += 2) {
                for (int z = -radius; z < radius; z += 2) {
                    if (x * x + z * z >= radius * radius) {
                        continue;
                    }
                    /* Bearing measured clockwise from -Z. */
                    double angle = Math.atan2(x, -z);
                    // The min clamps a rounded result of exactly period down to the last sector.
                    // Example: offset (0, -2) has angle 0 and goes to sector 0, and offset (2, 0)
                    // has angle pi/2 and goes to sector 40 of 160.
                    int phase = Math.min(period - 1,
                            (int) ((angle < 0 ? angle + 2 * Math.PI : angle) * period / (2 * Math.PI)));
                    int[] values = sectors[phase];
                    if (values == null || counts[phase] == values.length) {
                        // Each sector starts with room for 128 offsets and doubles whenever it
                        // fills.
                        values = values == null ? new int[128] : java.util.Arrays.copyOf(values, values.length * 2);
                        sectors[phase] = values;
                    }
                    // z is masked to 16 bits so that a negative value does not overwrite the x
                    // half.
                    values[counts[phase]++] = x << 16 | (z & 0xffff);
                }
            }
            for (int i = 0; i < period; i++) {
                // Each array is trimmed to its count, and a sector with no offsets becomes an
                // empty array rather than null, which tick relies on.
                sectors[i] = sectors[i] == null ? new int[0] : java.util.Arrays.copyOf(sectors[i], counts[i]);
            }
            return sectors;
        }

        /**
         * Value key for the sweep map: two sweeps are equal when center and radius match.
         */
        private static final class Sweep {
            final int x, z, radius;

            Sweep(int x, int z, int radius) {
                this.x = x;
                this.z = z;
                this.radius = radius;
            }

            @Override
            public int hashCode() {
                return (31 * this.x + this.z) * 31 + this.radius;
            }

            @Override
            public boolean equals(Object object) {
                if (!(object instanceof Sweep)) {
                    return false;
                }
                Sweep sweep = (Sweep) object;
                return this.x == sweep.x && this.z == sweep.z && this.radius == sweep.radius;
            }
        }
    }

    private static final int[] EMPTY_AREAS = new int[0];

    /**
     * Accepts at most 1024 triples of x, z, radius whose coordinates NavigationMap.bound leaves
     * unchanged and whose radius is 128 or 256. It returns the same array when valid and
     * EMPTY_AREAS otherwise, so callers test identity; an empty input is valid.
     */
    public static int[] validAreas(int[] coverage) {
        if (coverage.length > 3 * 1024 || coverage.length % 3 != 0) {
            return EMPTY_AREAS;
        }
        for (int index = 0; index < coverage.length; index += 3) {
            if (NavigationMap.bound(coverage[index]) != coverage[index]
                    || NavigationMap.bound(coverage[index + 1]) != coverage[index + 1]
                    || !validRadius(coverage[index + 2])) {
                return EMPTY_AREAS;
            }
        }
        return coverage;
    }

    /**
     * Adds each observed disc that no saved disc encloses, dropping the saved
     * discs the new one encloses.
     */
    public static int[] mergeAreas(int[] previous, int[] current) {
        // The identity comparisons tell a rejected array from an accepted one; invalid input or no
        // new discs leaves previous as it is.
        if (validAreas(previous) != previous || validAreas(current) != current || current.length == 0) {
            return previous;
        }
        // Allocated only when the first uncovered disc is found, so a merge that adds nothing
        // never copies.
        int[] result = null;
        int resultSize = previous.length;
        boolean appended = false;
        for (int index = 0; index < current.length; index += 3) {
            // Discs appended earlier in this call are checked too, so a disc repeated within
            // current is added only once.
            int[] existing = result == null ? previous : result;
            int x = current[index], z = current[index + 1], radius = current[index + 2];
            boolean covered = false;
            for (int old = 0; old < resultSize; old += 3) {
                if (encloses(existing[old], existing[old + 1], existing[old + 2], x, z, radius)) {
                    covered = true;
                    break;
                }
            }
            if (covered) {
                continue;
            }
            if (result == null) {
                // Sized for every new disc, but never beyond MAX_AREAS triples.
                result = Arrays.copyOf(previous, Math.min(MAX_AREAS * 3, previous.length + current.length));
            }
            int kept = 0;
            // Compacts in place, shifting surviving triples forward over the ones that the new
            // disc encloses.
            for (int old = 0; old < resultSize; old += 3) {
                if (!encloses(x, z, radius, result[old], result[old + 1], result[old + 2])) {
                    System.arraycopy(result, old, result, kept, 3);
                    kept += 3;
                }
            }
            // There is room whenever compaction freed a slot or the array is not yet full;
            // otherwise the new disc is dropped.
            if (kept < result.length) {
                result[kept++] = x;
                result[kept++] = z;
                result[kept++] = radius;
                resultSize = kept;
                appended = true;
            }
        }
        // Returning previous itself when nothing was appended lets callers detect no change by
        // identity.
        return appended ? Arrays.copyOf(result, resultSize) : previous;
    }

    /**
     * The first disc can enclose the second only when its radius is at least as large; the
     * position test with the radius difference is left to NavigationMap.covers.
     */
    private static boolean encloses(int x, int z, int radius, int otherX, int otherZ, int otherRadius) {
        long gap = radius - otherRadius;
        return gap >= 0L && NavigationMap.covers(otherX, otherZ, x, z, (int) gap);
    }

    /** The pixels of one disc, one byte per two-block cell. */
    public static final class Snapshot {
        public final int x;
        public final int z;
        public final int radius;
        private final byte[] pixels;
        private final int hash;

        /**
         * pixels must hold radius x radius bytes, one per two-block cell of the square around the
         * disc, for example 16384 for radius 128. The array is cloned, so later changes by the
         * caller do not reach the snapshot, and the hash is computed once here.
         */
        public Snapshot(int x, int z, int radius, byte[] pixels) {
            if (!validRadius(radius) || pixels.length != radius * radius
                    || NavigationMap.bound(x) != x || NavigationMap.bound(z) != z) {
                throw new IllegalArgumentException("Surface snapshot bounds");
            }
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.pixels = pixels.clone();
            this.hash = 31 * ((31 * x + z) * 31 + radius) + Arrays.hashCode(this.pixels);
        }

        public int get(int x, int z) {
            // Addition binds tighter than the shift, so this is (offset + radius) >> 1: with
            // radius 128 an offset of -128 maps to column 0 and 126 maps to column 127, the
            // reverse of the mapping in capture.
            int column = x - (this.x & ~1) + this.radius >> 1;
            int row = z - (this.z & ~1) + this.radius >> 1;
            return column < 0 || row < 0 || column >= this.radius || row >= this.radius
                    ? UNKNOWN : this.pixels[row * this.radius + column] & 255;
        }

        public byte[] pixels() {
            return this.pixels.clone();
        }

        public int bytes() {
            // Size estimate: the pixel count plus a fixed 64.
            return 64 + this.pixels.length;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Snapshot)) {
                return false;
            }
            Snapshot other = (Snapshot) object;
            // The cached hashes are compared first, which rejects most unequal pairs before the
            // pixel arrays are compared.
            return this.hash == other.hash && this.x == other.x && this.z == other.z
                    && this.radius == other.radius && Arrays.equals(this.pixels, other.pixels);
        }
    }

    /**
     * Captures the area containing {@code (x, z)} whose center is nearest to it;
     * null when no area contains it or nothing in it is known.
     */
    public static Snapshot capture(Atlas atlas, int[] memory, int x, int z) {
        if (atlas == null) {
            return null;
        }
        int best = -1;
        long bestScore = Long.MAX_VALUE;
        // memory is read as x, z, radius triples, and the differences are widened to long so their
        // squares cannot overflow.
        for (int index = 0; index < memory.length; index += 3) {
            long dx = (long) memory[index] - x;
            long dz = (long) memory[index + 1] - z;
            long score = dx * dx + dz * dz;
            /* Strictly smaller wins; ties go to the earlier area. */
            if (score < bestScore && score < (long) memory[index + 2] * memory[index + 2]) {
                best = index;
                bestScore = score;
            }
        }
        if (best < 0) {
            return null;
        }
        int centerX = memory[best];
        int centerZ = memory[best + 1];
        int radius = memory[best + 2];
        // radius x radius cells, so a disc of radius 256 copies 65536 bytes.
        byte[] pixels = new byte[radius * radius];
        boolean known = false;
        for (int row = 0; row < radius; row++) {
            for (int column = 0; column < radius; column++) {
                // Cell offsets are even, from -radius to radius - 2, matching the grid that
                // Snapshot.get reads.
                int dx = column * 2 - radius, dz = row * 2 - radius;
                // Corners outside the disc stay 0, which reads as UNKNOWN.
                if (dx * dx + dz * dz >= radius * radius) {
                    continue;
                }
                int color = atlas.get((centerX & ~1) + dx, (centerZ & ~1) + dz);
                pixels[row * radius + column] = (byte) color;
                known |= color != UNKNOWN;
            }
        }
        return known ? new Snapshot(centerX, centerZ, radius, pixels) : null;
    }

    /**
     * Atlas colors inside the covered areas, falling back to a chip snapshot
     * where the atlas has none.
     */
    public static final class View {
        /**
         * Has neither atlas nor areas, so color only ever returns UNKNOWN.
         */
        public static final View EMPTY = new View(null, EMPTY_AREAS, null);

        private final Atlas atlas;
        private final int[] areas;
        private final NavigationCoverage coverage;
        private final Snapshot chip;

        public View(Atlas atlas, int[] areas, Snapshot chip) {
            this.atlas = atlas;
            this.areas = areas;
            this.chip = chip;
            // An empty area list leaves coverage null, which makes hasAtlas false even when an
            // atlas is given.
            this.coverage = areas.length == 0 ? null : new NavigationCoverage(areas);
        }

        public Snapshot capture(int x, int z) {
            return NavigationSurface.capture(this.atlas, this.areas, x, z);
        }

        public boolean hasAtlas() {
            return this.atlas != null && this.coverage != null;
        }

        public boolean hasSurface() {
            return this.hasAtlas() || this.chip != null;
        }

        public long revision() {
            // Zero whenever no atlas is usable.
            return this.hasAtlas() ? this.atlas.revision() : 0L;
        }

        public int bytes() {
            // Estimate: the chip's size plus four bytes per area integer; the atlas is not
            // counted.
            return (this.chip == null ? 0 : this.chip.bytes()) + this.areas.length * Integer.BYTES;
        }

        public int color(int x, int z) {
            // Outside the covered areas the atlas is not consulted, even if it has colors there.
            int live = this.hasAtlas() && this.coverage.contains(x, z) ? this.atlas.get(x, z) : NavigationSurface.UNKNOWN;
            // The chip answers both where the atlas has no color and outside coverage.
            return live != NavigationSurface.UNKNOWN ? live : this.chip == null ? NavigationSurface.UNKNOWN : this.chip.get(x, z);
        }

        @Override
        public int hashCode() {
            // The atlas is left out of the hash; equal views have equal areas and chips, so the
            // hash stays consistent with equals.
            return 31 * java.util.Arrays.hashCode(this.areas) + (this.chip == null ? 0 : this.chip.hashCode());
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof View)) {
                return false;
            }
            View view = (View) object;
            // Atlases compare by reference, while areas and chips compare by content.
            return this.atlas == view.atlas && java.util.Arrays.equals(this.areas, view.areas)
                    && Objects.equals(this.chip, view.chip);
        }
    }
}
