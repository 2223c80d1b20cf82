/*
 * Holds an immutable image of a set of block cells (position, block state, optional tile tag) kept
 * within fixed size limits. It encodes the image to NBT as a per-cell list, or as a palette when
 * that is enabled and the set is large, and reads either form back under strict key and bound
 * checks. Both read paths build cells, pass each tile through migration, and then call the same
 * constructor, so a loaded snapshot passes the same duplicate and byte checks as a captured one.
 * On the server thread, stage places every cell into a loaded level and matches compares the level
 * with the image.
 */
package com.evmevel.neoforge.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable block and tile image of a transfer volume. */
public final class NativeTransferSnapshot {
    /**
     * Immutable copy kept in input order; this order fixes the encoded cell order and the palette
     * tile indexes.
     */
    private final List<NativeRawCell> cells;
    /**
     * Estimated memory: 256 plus 512 per cell plus four times each tile's NBT size. For example,
     * two cells where one has a 100-byte tile give 256 + 512 + 912 = 1680.
     */
    public final int retainedBytes;
    /**
     * Size of the tag that write() produces, so it depends on which schema write() chooses.
     */
    public final int decodedBytes;
    private final Limits limits;

    /**
     * cells caps the cell count, tileBytes caps each tile tag, bytes caps the encoded root, and
     * retainedBytes caps the estimate. paletteForLargeHulls enables schema 2.
     */
    public record Limits(int cells, int tileBytes, int bytes, int retainedBytes, boolean paletteForLargeHulls) {
        /**
         * The four-argument form leaves the palette off, so only schema 1 is written or read.
         */
        public Limits(int cells, int tileBytes, int bytes, int retainedBytes) {
            this(cells, tileBytes, bytes, retainedBytes, false);
        }

        public Limits {
            // Accepted ranges are cells 1..32768, tileBytes up to 8 MiB, bytes up to 16 MiB and
            // retainedBytes up to 64 MiB.
            if (cells < 1 || cells > 32768 || tileBytes < 1 || tileBytes > 8_388_608 || bytes < 1
                    || bytes > 16_777_216 || retainedBytes < 1 || retainedBytes > 67_108_864) {
                throw new IllegalArgumentException("Transfer snapshot limits");
            }
        }
    }

    public NativeTransferSnapshot(Collection<NativeRawCell> input, Limits limits) {
        this.limits = Objects.requireNonNull(limits);
        if (input.isEmpty() || input.size() > limits.cells) throw new IllegalArgumentException("Transfer snapshot cell bound");
        var positions = new HashSet<BlockPos>();
        var values = new ArrayList<NativeRawCell>(input.size());
        long retained = 256L;
        for (var value : input) {
            var cell = Objects.requireNonNull(value);
            // Positions must be unique, because a second cell at the same BlockPos rejects the
            // whole snapshot.
            if (!positions.add(cell.pos)) throw new IllegalArgumentException("Duplicate transfer snapshot cell");
            var tile = cell.tile();
            if (tile != null && tile.sizeInBytes() > limits.tileBytes) throw new IllegalArgumentException("Transfer tile byte bound");
            // addExact throws on long overflow, and the bound is checked after each cell so an
            // oversized input fails early. Because retainedBytes is capped at 64 MiB, the later
            // toIntExact cannot overflow.
            retained = Math.addExact(retained, 512L + (tile == null ? 0L : 4L * tile.sizeInBytes()));
            if (retained > limits.retainedBytes) throw new IllegalArgumentException("Transfer retained byte bound");
            values.add(cell);
        }
        this.cells = List.copyOf(values);
        this.retainedBytes = Math.toIntExact(retained);
        // Encoding also enforces the byte bound.
        this.decodedBytes = write().sizeInBytes();
    }

    public List<NativeRawCell> cells() { return cells; }

    public CompoundTag write() {
        // The palette is used only when it is enabled and there are more than 2048 cells, so
        // exactly 2048 cells still use schema 1.
        if (limits.paletteForLargeHulls && cells.size() > 2048) return writePalette();
        var root = new CompoundTag();
        root.putInt("Schema", 1);
        var values = new ListTag();
        for (var cell : cells) {
            var entry = new CompoundTag();
            entry.putLong("Pos", cell.pos.asLong());
            entry.put("State", NbtUtils.writeBlockState(cell.state));
            // The Tile key is left out when a cell has no tile, because read() infers tile
            // presence from whether the key exists.
            if (cell.hasTile()) entry.put("Tile", cell.tile());
            values.add(entry);
        }
        root.put("Cells", values);
        // The size is checked only after the full tag is built, so an oversized snapshot throws
        // here, and the constructor relies on that throw.
        if (root.sizeInBytes() > limits.bytes) throw new IllegalArgumentException("Transfer snapshot byte bound");
        return root;
    }

    /** Reads the current or compact palette/index schema after every envelope and index bound is checked. */
    public static NativeTransferSnapshot read(HolderLookup.Provider registries, CompoundTag root, Limits limits,
            Function<CompoundTag, Map<String, String>> legacyProperties) {
        // Schema 2 is sent to readPalette only when limits allow it; otherwise a schema-2 root
        // fails the envelope check below.
        if (limits.paletteForLargeHulls && root.getInt("Schema") == 2) return readPalette(registries, root, limits, legacyProperties);
        // The root keys must match exactly. The NBT type ids used are 3 for int, 4 for long and 10
        // for compound, so Cells must be a non-empty list of compounds within the cell cap.
        if (root.sizeInBytes() > limits.bytes || !root.getAllKeys().equals(Set.of("Schema", "Cells"))
                || !root.contains("Schema", 3)
                || root.getInt("Schema") != 1 || !(root.get("Cells") instanceof ListTag values)
                || values.isEmpty() || values.size() > limits.cells || values.getElementType() != 10)
            throw new IllegalArgumentException("Transfer snapshot envelope");
        var cells = new ArrayList<NativeRawCell>(values.size());
        for (var tagValue : values) {
            // This cast cannot fail, because the element type was checked above to be compound.
            var entry = (CompoundTag) tagValue;
            boolean hasTile = entry.contains("Tile");
            // An entry with any extra or missing key is rejected.
            var keys = hasTile ? Set.of("Pos", "State", "Tile") : Set.of("Pos", "State");
            if (!entry.getAllKeys().equals(keys) || !entry.contains("Pos", 4)
                    || !entry.contains("State", 10) || hasTile && !entry.contains("Tile", 10))
                throw new IllegalArgumentException("Transfer snapshot cell schema");
            var stateTag = entry.getCompound("State");
            // legacyProperties receives a copy, so any change it makes does not reach stateTag,
            // which is used again for migration.
            var state = NativeRawCell.decodePalette(registries, stateTag, legacyProperties.apply(stateTag.copy()));
            var position = BlockPos.of(entry.getLong("Pos"));
            // Migration sees the raw state tag rather than the decoded state, and receives null
            // when the cell has no tile.
            var migratedTile = NativeMatterMigration.tile(stateTag, hasTile ? entry.getCompound("Tile") : null, position, registries);
            cells.add(new NativeRawCell(position, state, migratedTile, limits.tileBytes));
        }
        // The constructor checks duplicates and the retained bound again, then re-encodes to set
        // decodedBytes.
        return new NativeTransferSnapshot(cells, limits);
    }

    /**
     * Each distinct state gets a palette index in first-seen order, and Positions and States are
     * parallel per-cell arrays. Tiles is a sparse list keyed by cell index. For example, states A,
     * B, A give Palette [A, B] and States [0, 1, 0].
     */
    private CompoundTag writePalette() {
        var paletteIndexes = new LinkedHashMap<BlockState, Integer>();
        var palette = new ListTag();
        var tiles = new ListTag();
        var positions = new long[cells.size()];
        var states = new int[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            var cell = cells.get(i);
            positions[i] = cell.pos.asLong();
            // The palette grows only when a state is new, so at that moment the new index equals
            // the palette size minus one.
            states[i] = paletteIndexes.computeIfAbsent(cell.state, state -> {
                palette.add(NbtUtils.writeBlockState(state));
                return palette.size() - 1;
            });
            if (cell.hasTile()) {
                var entry = new CompoundTag();
                entry.putInt("Index", i);
                entry.put("Tile", cell.tile());
                tiles.add(entry);
            }
        }
        var root = new CompoundTag();
        root.putInt("Schema", 2);
        root.put("Palette", palette);
        root.putLongArray("Positions", positions);
        root.putIntArray("States", states);
        root.put("Tiles", tiles);
        if (root.sizeInBytes() > limits.bytes) throw new IllegalArgumentException("Transfer snapshot byte bound");
        return root;
    }

    private static NativeTransferSnapshot readPalette(HolderLookup.Provider registries, CompoundTag root, Limits limits,
            Function<CompoundTag, Map<String, String>> legacyProperties) {
        // NBT type id 12 is a long array and 11 is an int array. The root keys must match exactly.
        if (root.sizeInBytes() > limits.bytes
                || !root.getAllKeys().equals(Set.of("Schema", "Palette", "Positions", "States", "Tiles"))
                || !root.contains("Schema", 3)
                || !root.contains("Positions", 12) || !root.contains("States", 11)
                || !(root.get("Palette") instanceof ListTag palette) || !(root.get("Tiles") instanceof ListTag tileEntries)) {
            throw new IllegalArgumentException("Transfer palette envelope");
        }
        long[] longs = root.getLongArray("Positions");
        int[] indexes = root.getIntArray("States");
        // The palette and the tile list may not be longer than the cell count. An empty tile list
        // skips the element type check.
        if (longs.length == 0 || longs.length > limits.cells || indexes.length != longs.length || palette.isEmpty()
                || palette.size() > longs.length || palette.getElementType() != 10 || tileEntries.size() > longs.length
                || !tileEntries.isEmpty() && tileEntries.getElementType() != 10) {
            throw new IllegalArgumentException("Transfer palette bounds");
        }
        var states = new ArrayList<BlockState>(palette.size());
        for (Tag value : palette) {
            var entry = (CompoundTag) value;
            states.add(NativeRawCell.decodePalette(registries, entry, legacyProperties.apply(entry.copy())));
        }
        // This array is indexed by cell, and null means that cell has no tile.
        var raw = new CompoundTag[longs.length];
        for (Tag value : tileEntries) {
            var entry = (CompoundTag) value;
            // Reading Index before the key check is harmless, because a missing or wrong-typed
            // Index is rejected just below.
            int index = entry.getInt("Index");
            if (!entry.getAllKeys().equals(Set.of("Index", "Tile"))
                    || !entry.contains("Index", 3)
                    || !entry.contains("Tile", 10) || index < 0 || index >= raw.length || raw[index] != null) {
                throw new IllegalArgumentException("Transfer tile index");
            }
            raw[index] = entry.getCompound("Tile");
        }
        var cells = new ArrayList<NativeRawCell>(longs.length);
        for (int i = 0; i < longs.length; i++) {
            int stateIndex = indexes[i];
            // Each state index is checked here, cell by cell; palette entries that no cell uses
            // are allowed.
            if (stateIndex < 0 || stateIndex >= states.size()) throw new IllegalArgumentException("Transfer palette index");
            var position = BlockPos.of(longs[i]);
            // Migration receives the palette's raw compound for the cell's state.
            var tile = NativeMatterMigration.tile(palette.getCompound(stateIndex), raw[i], position, registries);
            cells.add(new NativeRawCell(position, states.get(stateIndex), tile, limits.tileBytes));
        }
        return new NativeTransferSnapshot(cells, limits);
    }

    /** Requires the server thread and every cell's chunk to be loaded, then stages each cell in order. */
    public List<BlockEntity> stage(ServerLevel level, Predicate<BlockEntity> tileSupported,
            BiPredicate<CompoundTag, CompoundTag> persistedTileMatches) {
        // A chunk that is not loaded throws before any cell is staged.
        thread(level);
        for (var cell : cells) loaded(level, cell.pos);
        // Holds one entry per cell in cell order, whatever each cell.stage returns.
        var tiles = new ArrayList<BlockEntity>(cells.size());
        for (var cell : cells) {
            loaded(level, cell.pos);
            tiles.add(cell.stage(level, tileSupported, persistedTileMatches));
        }
        return Collections.unmodifiableList(tiles);
    }

    /** True only for identical states, matching tile presence, and tiles accepted by the given equivalence. */
    public boolean matches(ServerLevel level, BiPredicate<CompoundTag, CompoundTag> persistedTileMatches) {
        thread(level);
        for (var cell : cells) {
            loaded(level, cell.pos);
            // States are compared by reference, not with equals.
            if (level.getBlockState(cell.pos) != cell.state) return false;
            var tile = level.getBlockEntity(cell.pos);
            // The level and the image must agree on whether a tile exists.
            if ((tile != null) != cell.hasTile()) return false;
            // The stored tile is the first argument and the live block entity's saved tag is the
            // second.
            if (tile != null && !persistedTileMatches.test(cell.tile(), tile.saveWithFullMetadata(level.registryAccess()))) return false;
        }
        return true;
    }

    private static void loaded(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 gives the chunk coordinate; for example, x = -1 maps to chunk -1.
        // getChunkNow returns null rather than loading the chunk.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null)
            throw new IllegalArgumentException("Load the complete transfer volume first");
    }

    private static void thread(ServerLevel level) {
        // A wrong thread throws IllegalStateException, while bound violations throw
        // IllegalArgumentException.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Transfer snapshot requires its server thread");
    }
}
