/*
 * Builds a bounded, root-relative public view of a gear payload and converts it to and from a
 * compact NBT form. The from method turns payload cells into offsets from a root block, fills
 * navigation table contents from the cells they point at, and projects each tile into its public
 * appearance. The encode method deduplicates states, collision shape lists and projections into
 * palettes, then packs each cell's offset and palette indices into one long. The read method
 * checks every limit before building cells, and only accepts tags that re-encode to exactly the
 * same compound. Each construction path runs the same envelope, duplicate, box-count, memory and
 * byte-size checks in the constructor.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.navigation.NativeNavigationTableBlock;
import com.evmevel.neoforge.transfer.NativeSnapshotAppearance;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Public, root-relative view of a gear payload with palette-encoded NBT serialization. */
public final class NativeGearPayloadView {
    /**
     * Upper bound, in bytes, on both the estimated and the actually written NBT size of an encoded
     * view (256 KiB).
     */
    public static final int MAX_BYTES = 256 * 1024;
    /** Upper bound on the number of cells in a view. */
    public static final int MAX_CELLS = 8192;
    /** Upper bound on collision boxes summed over all cells. */
    public static final int MAX_BOXES = 32768;
    /** Upper bound on the estimated retained memory of a view. */
    public static final int MAX_RETAINED_BYTES = 16 * 1024 * 1024;
    /**
     * The read method requires the root compound to have exactly these keys, so a missing or extra
     * key is rejected.
     */
    private static final Set<String> ROOT_KEYS = Set.of("Schema", "Identity", "CapturePhase", "Materialized",
            "Reference", "States", "Shapes", "Projections", "Cells");
    /**
     * Immutable copy of the cells in the order given, which is also the order of the packed Cells
     * array.
     */
    private final List<Cell> cells;
    private final UUID identity;
    private final double phase;
    private final NativeGearPayload.Transform reference;
    private final boolean materialized;
    /**
     * Estimated retained memory: 512 plus, for each cell, 512 + 64 per box + 4 per projection
     * byte.
     */
    private final int retainedBytes;

    private NativeGearPayloadView(UUID identity, double phase, boolean materialized,
                                  NativeGearPayload.Transform reference, List<Cell> cells) {
        this.identity = Objects.requireNonNull(identity);
        // An all-zero identity, a phase outside 0 to 1 (NaN included), an empty cell list or more
        // than MAX_CELLS cells is rejected before any cell is examined.
        if ((identity.getMostSignificantBits() == 0L && identity.getLeastSignificantBits() == 0L)
                || !Double.isFinite(phase) || phase < 0.0 || phase > 1.0
                || cells.isEmpty() || cells.size() > MAX_CELLS) {
            throw new IllegalArgumentException("Invalid arm view envelope");
        }
        // Stores the result of a write/read round trip of the reference rather than the argument
        // itself.
        this.reference = NativeGearPayload.Transform.read(Objects.requireNonNull(reference).write());
        this.phase = phase;
        this.materialized = materialized;
        this.cells = List.copyOf(cells);
        // The 512 base matches the starting budget used in from and read, so all three paths
        // compute the same estimate.
        long weight = 512;
        int boxes = 0;
        Set<BlockPos> seen = new HashSet<>();
        for (Cell cell : cells) {
            // Two cells at one offset are rejected, because the packed form gives each cell
            // exactly one position.
            if (!seen.add(cell.source)) throw new IllegalArgumentException("Duplicate arm view cell");
            boxes = Math.addExact(boxes, cell.boxes.size());
            weight = weight(weight, cell.boxes.size(), cell.projection.sizeInBytes());
        }
        if (boxes > MAX_BOXES) throw new IllegalArgumentException("Arm view expanded collision limit");
        retainedBytes = Math.toIntExact(weight);
        // Encoding here means no view can be built whose written form would later break the byte
        // limit in write.
        bounded(encode());
    }

    public List<Cell> cells() { return cells; }
    public double capturePhase() { return phase; }
    public NativeGearPayload.Transform reference() { return reference; }
    public boolean materialized() { return materialized; }
    public UUID identity() { return identity; }
    public int retainedBytes() { return retainedBytes; }

    /**
     * Each payload cell becomes a Cell at its offset from root, with its tile data projected to
     * the public appearance and its collision boxes taken from payload.shapes at the same index.
     */
    public static NativeGearPayloadView from(NativeGearPayload payload, BlockPos root, HolderLookup.Provider registries) {
        Objects.requireNonNull(payload);
        Objects.requireNonNull(root);
        Objects.requireNonNull(registries);
        ArrayList<Cell> result = new ArrayList<>(payload.size());
        long budget = 512;
        int count = 0;
        HashMap<BlockPos, NativeGearSnapshot.Cell> originalCells = new HashMap<>();
        // Indexes every payload cell by absolute position so navigation tables can look up the
        // cells their storage offsets point at.
        for (NativeGearSnapshot.Cell cell : payload.cells()) originalCells.put(cell.pos, cell);
        for (int i = 0; i < payload.size(); i++) {
            NativeGearSnapshot.Cell original = payload.cells().get(i);
            // Offsets are computed as longs so that far-apart positions cannot overflow int before
            // the range check.
            long x = (long) original.pos.getX() - root.getX();
            long y = (long) original.pos.getY() - root.getY();
            long z = (long) original.pos.getZ() - root.getZ();
            coordinate(x);
            coordinate(y);
            coordinate(z);
            // Checked after the coordinate checks, so an out-of-range section cell fails on the
            // coordinate limit first.
            if (original.section) throw new IllegalArgumentException("Arm source sections are not public payload cells");
            CompoundTag raw = original.tile();
            // For navigation tables, each inventory is shown only under its flag: the chip when
            // NavigationOwner is 0, the module when NavigationBay is true.
            if (raw != null && original.state.getBlock() instanceof NativeNavigationTableBlock) {
                for (String inventory : List.of("NavigationChip", "NavigationModule")) {
                    boolean shown = inventory.equals("NavigationChip")
                            ? raw.getLong("NavigationOwner") == 0L : raw.getBoolean("NavigationBay");
                    String offset = inventory.equals("NavigationChip")
                            ? "NavigationChipStorage" : "NavigationModuleStorage";
                    // The storage key holds a packed relative position; adding it to this cell's
                    // position locates the storage cell within the same payload.
                    NativeGearSnapshot.Cell source = originalCells.get(original.pos.offset(
                            BlockPos.of(raw.getLong(offset))));
                    CompoundTag contents = shown && source != null ? source.tile() : null;
                    // The inventory key is always removed first, so it reappears only when the
                    // storage cell has a compound under that same key.
                    raw.remove(inventory);
                    if (contents != null && contents.contains(inventory, Tag.TAG_COMPOUND)) {
                        raw.put(inventory, contents.getCompound(inventory).copy());
                        if (inventory.equals("NavigationModule"))
                            raw.putInt("NavigationSequence", contents.getInt("NavigationSequence"));
                    }
                }
            }
            // A cell with no tile data is projected from an empty compound, so every cell carries
            // a projection.
            CompoundTag clean = projection(original.state, raw == null ? new CompoundTag() : raw, registries);
            List<AABB> boxes = payload.shapes(i);
            // Box totals and the memory estimate are checked cell by cell, so an oversized payload
            // fails before its later cells are projected.
            count = Math.addExact(count, boxes.size());
            if (count > MAX_BOXES) throw new IllegalArgumentException("Arm view expanded collision limit");
            budget = weight(budget, boxes.size(), clean.sizeInBytes());
            // The casts are exact, since coordinate has limited each offset to -64..64.
            result.add(new Cell(new BlockPos((int) x, (int) y, (int) z), original.state, clean, boxes));
        }
        return new NativeGearPayloadView(payload.id(), payload.capturePhase(), payload.materialized(),
                payload.reference(), result);
    }

    /** Adds a cell's estimated retained weight and enforces the retained memory limit. */
    private static long weight(long before, int boxes, int projectionBytes) {
        long result = Math.addExact(before, Math.addExact(512L + 64L * boxes, 4L * projectionBytes));
        if (result > MAX_RETAINED_BYTES) throw new IllegalArgumentException("Arm view retained memory limit");
        return result;
    }

    /**
     * The -64..64 range shifted by 64 gives 0..128, which fits the 8 bits each coordinate gets in
     * the packed long.
     */
    private static void coordinate(long value) {
        if (value < -64L || value > 64L)
            throw new IllegalArgumentException("Arm view coordinate limit");
    }

    private static void validateBox(AABB box) {
        if (box == null) throw new IllegalArgumentException("Null arm view collision");
        // Box coordinates must lie within -1..2, one block of margin around the cell's unit space.
        for (double value : new double[]{box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ})
            if (!Double.isFinite(value) || value < -1 || value > 2)
                throw new IllegalArgumentException("Arm view collision coordinate limit");
        // The negated comparisons also reject NaN; a box needs positive extent on every axis.
        if (!(box.minX < box.maxX) || !(box.minY < box.maxY) || !(box.minZ < box.maxZ))
            throw new IllegalArgumentException("Empty arm view collision");
    }

    private static CompoundTag projection(BlockState state, CompoundTag raw, HolderLookup.Provider registries) {
        return NativeSnapshotAppearance.project(state, raw, registries);
    }

    public CompoundTag write() {
        CompoundTag tag = encode();
        bounded(tag);
        return tag;
    }

    /**
     * Palette indices are assigned in order of first use, so equal inputs always encode to the
     * same compound, which read depends on for its canonical check.
     */
    private CompoundTag encode() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 1);
        tag.putUUID("Identity", identity);
        tag.putDouble("CapturePhase", phase);
        tag.putBoolean("Materialized", materialized);
        tag.put("Reference", reference.write());
        LinkedHashMap<BlockState, Integer> states = new LinkedHashMap<>();
        LinkedHashMap<List<AABB>, Integer> shapes = new LinkedHashMap<>();
        LinkedHashMap<CompoundTag, Integer> projections = new LinkedHashMap<>();
        long[] packed = new long[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            // Palettes are keyed by equality, so cells with equal states, box lists or projections
            // share one entry.
            int state = states.computeIfAbsent(cell.state, k -> states.size());
            int shape = shapes.computeIfAbsent(cell.boxes, k -> shapes.size());
            int projection = projections.computeIfAbsent(cell.projection, k -> projections.size());
            // 8 bits per offset coordinate, then 13-bit state, shape and projection palette indices
            packed[i] = (cell.source.getX() + 64L)
                    | ((cell.source.getY() + 64L) << 8)
                    | ((cell.source.getZ() + 64L) << 16)
                    | ((long) state << 24) | ((long) shape << 37) | ((long) projection << 50);
        }
        ListTag stateTags = new ListTag();
        for (BlockState state : states.keySet()) stateTags.add(NbtUtils.writeBlockState(state));
        tag.put("States", stateTags);
        ListTag shapeTags = new ListTag();
        for (List<AABB> boxes : shapes.keySet()) {
            ListTag group = new ListTag();
            for (AABB box : boxes) {
                ListTag list = new ListTag();
                // Each box is written as six doubles in min-then-max order, the order read
                // expects.
                for (double value : new double[]{box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ})
                    list.add(DoubleTag.valueOf(value));
                group.add(list);
            }
            shapeTags.add(group);
        }
        tag.put("Shapes", shapeTags);
        ListTag projectionTags = new ListTag();
        // Palette projections are copied into the output, so changes to the returned tag do not
        // reach the cells.
        for (CompoundTag projection : projections.keySet()) projectionTags.add(projection.copy());
        tag.put("Projections", projectionTags);
        tag.putLongArray("Cells", packed);
        return tag;
    }

    /**
     * Size, schema and every index are validated before any Cell is created, and the result must
     * re-encode to exactly the given tag.
     */
    public static NativeGearPayloadView read(CompoundTag tag, HolderLookup.Provider registries) {
        Objects.requireNonNull(tag);
        Objects.requireNonNull(registries);
        bounded(tag);
        if (!tag.getAllKeys().equals(ROOT_KEYS) || !tag.contains("Schema", Tag.TAG_INT)
                || tag.getInt("Schema") != 1 || !tag.hasUUID("Identity")
                || !tag.contains("CapturePhase", Tag.TAG_DOUBLE) || !tag.contains("Materialized", Tag.TAG_BYTE)
                || tag.getByte("Materialized") < 0 || tag.getByte("Materialized") > 1
                || !(tag.get("Cells") instanceof LongArrayTag array) || array.size() < 1 || array.size() > MAX_CELLS)
            throw new IllegalArgumentException("Malformed arm public view");
        // A palette longer than the cell count cannot be fully used, so it is rejected early.
        ListTag stateTags = palette(tag, "States", Tag.TAG_COMPOUND, array.size());
        ListTag shapeTags = palette(tag, "Shapes", Tag.TAG_LIST, array.size());
        ListTag projectionTags = palette(tag, "Projections", Tag.TAG_COMPOUND, array.size());
        ArrayList<BlockState> states = new ArrayList<>(stateTags.size());
        for (Tag raw : stateTags) {
            BlockState state = NativeGearSnapshot.decode(registries, (CompoundTag) raw);
            // Air is rejected here as well as in Cell, so a bad palette entry fails even if no
            // cell uses it.
            if (state.isAir()) throw new IllegalArgumentException("Empty arm public state");
            states.add(state);
        }
        ArrayList<List<AABB>> shapes = new ArrayList<>(shapeTags.size());
        int paletteBoxes = 0;
        for (Tag raw : shapeTags) {
            ListTag group = (ListTag) raw;
            // Group size is capped at 128 boxes, the same limit Cell applies.
            if (group.isEmpty() || group.size() > 128 || group.getElementType() != Tag.TAG_LIST)
                throw new IllegalArgumentException("Arm view shape schema");
            // The total over palette entries is bounded separately from the per-cell total, since
            // shared entries count once here and once per use below.
            paletteBoxes = Math.addExact(paletteBoxes, group.size());
            if (paletteBoxes > MAX_BOXES) throw new IllegalArgumentException("Arm view shape palette limit");
            ArrayList<AABB> boxes = new ArrayList<>(group.size());
            for (Tag entry : group) {
                ListTag coordinates = (ListTag) entry;
                if (coordinates.size() != 6 || coordinates.getElementType() != Tag.TAG_DOUBLE)
                    throw new IllegalArgumentException("Arm view cuboid schema");
                double[] c = new double[6];
                for (int i = 0; i < 6; i++) c[i] = coordinates.getDouble(i);
                if (!Double.isFinite(c[0]) || !Double.isFinite(c[1]) || !Double.isFinite(c[2])
                        || !Double.isFinite(c[3]) || !Double.isFinite(c[4]) || !Double.isFinite(c[5])
                        || !(c[0] < c[3]) || !(c[1] < c[4]) || !(c[2] < c[5]))
                    throw new IllegalArgumentException("Invalid arm view cuboid");
                AABB box = new AABB(c[0], c[1], c[2], c[3], c[4], c[5]);
                validateBox(box);
                boxes.add(box);
            }
            shapes.add(List.copyOf(boxes));
        }
        ArrayList<CompoundTag> projections = new ArrayList<>(projectionTags.size());
        int[] projectionBytes = new int[projectionTags.size()];
        for (int i = 0; i < projectionTags.size(); i++) {
            CompoundTag projection = projectionTags.getCompound(i).copy();
            projections.add(projection);
            projectionBytes[i] = projection.sizeInBytes();
        }
        long[] packed = array.getAsLongArray();
        long budget = 512;
        int expanded = 0;
        // This first pass checks coordinates, indices, box totals and memory for every cell before
        // any Cell, with its projection copy, is allocated.
        for (long value : packed) {
            int x = (int) (value & 255) - 64;
            int y = (int) ((value >>> 8) & 255) - 64;
            int z = (int) ((value >>> 16) & 255) - 64;
            coordinate(x);
            coordinate(y);
            coordinate(z);
            int state = (int) ((value >>> 24) & 8191);
            int shape = (int) ((value >>> 37) & 8191);
            int projection = (int) ((value >>> 50) & 8191);
            // A negative value means bit 63 is set, which encode never produces.
            if (value < 0 || state >= states.size() || shape >= shapes.size() || projection >= projections.size())
                throw new IllegalArgumentException("Arm view palette index");
            expanded = Math.addExact(expanded, shapes.get(shape).size());
            if (expanded > MAX_BOXES) throw new IllegalArgumentException("Arm view expanded collision limit");
            budget = weight(budget, shapes.get(shape).size(), projectionBytes[projection]);
        }
        ArrayList<Cell> result = new ArrayList<>(packed.length);
        Set<Long> checked = new HashSet<>();
        for (long value : packed) {
            int state = (int) ((value >>> 24) & 8191);
            int shape = (int) ((value >>> 37) & 8191);
            int projection = (int) ((value >>> 50) & 8191);
            // Each state and projection pair is re-projected only once, however many cells share
            // it.
            long pair = ((long) state << 13) | projection;
            // Re-projecting a stored projection with its state must return it unchanged, so only
            // appearances the projection would itself produce are accepted.
            if (checked.add(pair) && !projection(states.get(state), projections.get(projection), registries)
                    .equals(projections.get(projection)))
                throw new IllegalArgumentException("Nonpublic or malformed arm appearance");
            result.add(new Cell(new BlockPos((int) (value & 255) - 64,
                    (int) ((value >>> 8) & 255) - 64,
                    (int) ((value >>> 16) & 255) - 64),
                    states.get(state), projections.get(projection), shapes.get(shape)));
        }
        NativeGearPayloadView view = new NativeGearPayloadView(tag.getUUID("Identity"),
                tag.getDouble("CapturePhase"), tag.getBoolean("Materialized"),
                NativeGearPayload.Transform.read(tag.get("Reference")), result);
        // Re-encoding catches unused or duplicate palette entries and out-of-order indices, none
        // of which encode emits.
        if (!view.encode().equals(tag)) throw new IllegalArgumentException("Noncanonical arm view palettes");
        return view;
    }

    private static ListTag palette(CompoundTag root, String key, int type, int cells) {
        // The element type check also rejects the type an empty list reports, though emptiness is
        // already rejected.
        if (!(root.get(key) instanceof ListTag list) || list.isEmpty() || list.size() > cells || list.getElementType() != type)
            throw new IllegalArgumentException("Arm view palette schema");
        return list;
    }

    /** Checks both the estimated size and the actual encoded size against the byte limit. */
    private static void bounded(CompoundTag tag) {
        // The cheap size estimate is checked first, before the actual write.
        int bytes = tag.sizeInBytes();
        if (bytes < 0 || bytes > MAX_BYTES)
            throw new IllegalArgumentException("Arm public view byte limit");
        try {
            // The stream discards the bytes and only counts them, failing as soon as the written
            // total would pass MAX_BYTES.
            NbtIo.write(tag, new DataOutputStream(new OutputStream() {
                int count;
                private void add(int amount) throws IOException {
                    // Comparing against MAX_BYTES - count avoids overflowing count on a large
                    // write.
                    if (amount < 0 || amount > MAX_BYTES - count) throw new IOException("Arm public view wire limit");
                    count += amount;
                }
                @Override public void write(int value) throws IOException { add(1); }
                @Override public void write(byte[] bytes, int offset, int length) throws IOException { add(length); }
            }));
        } catch (IOException failure) {
            throw new IllegalArgumentException("Arm public view encoded byte limit", failure);
        }
    }

    /** Cell relative to the gear root. Projection data is stored and returned as a defensive copy. */
    public record Cell(BlockPos source, BlockState state, CompoundTag projection, List<AABB> boxes) {
        /**
         * Validation and copying happen here, so every path that builds a cell (from, read, or
         * callers) meets the same rules.
         */
        public Cell {
            source = Objects.requireNonNull(source).immutable();
            Objects.requireNonNull(state);
            projection = Objects.requireNonNull(projection).copy();
            // List.copyOf makes the boxes unmodifiable.
            boxes = List.copyOf(boxes);
            coordinate(source.getX());
            coordinate(source.getY());
            coordinate(source.getZ());
            if (state.isAir() || boxes.isEmpty() || boxes.size() > 128)
                throw new IllegalArgumentException("Invalid arm view cell");
            // Each box must satisfy validateBox, so any non-null cell list passed to the view has
            // valid boxes.
            for (AABB box : boxes) validateBox(box);
        }
        @Override public CompoundTag projection() { return projection.copy(); }
    }
}
