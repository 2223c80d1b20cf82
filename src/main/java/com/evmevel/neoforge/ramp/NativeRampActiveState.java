/*
 * Holds the validated, immutable contents of an active ramp receipt and converts it to and from
 * NBT. The constructor enforces the bounds read also checks, so an in-memory receipt and one read
 * back obey one rule set: a 32-byte recipe digest, a non-negative revision and 1 to 8,192 distinct
 * cells. read rejects any tag whose key sets or value types differ from what write produces.
 * recipe hashes a canonical copy of a recipe tag, so equal contents added in a different key order
 * give the same digest.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.RampLifecycle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Persisted receipt of an ACTIVE ramp operation: recipe hash, revision, timeline, cells and belt state. */
final class NativeRampActiveState {
    /**
     * Exact key sets: read compares them with equals, so both a missing and an extra key fail.
     */
    private static final Set<String> KEYS = Set.of("Schema", "Operation", "Recipe", "Revision", "Timeline", "Cells", "Returning", "Belt");
    private static final Set<String> TIME = Set.of(
            "Sequence", "Started", "LastTick", "From", "Target", "Observed", "Duration", "Moving");
    final UUID operation;
    final byte[] recipe;
    final long revision;
    final RampLifecycle.Timeline timeline;
    final Set<BlockPos> cells;
    final boolean returning;
    final NativeRampPartData.Belt belt;

    NativeRampActiveState(
            UUID operation, byte[] recipe, long revision, RampLifecycle.Timeline timeline, Collection<BlockPos> cells,
            boolean returning, NativeRampPartData.Belt belt) {
        this.operation = Objects.requireNonNull(operation);
        // 32 bytes is the length of the SHA-256 digest that recipe() returns.
        if (recipe.length != 32 || revision < 0 || cells.isEmpty() || cells.size() > 8_192) {
            throw new IllegalArgumentException("Ramp ACTIVE receipt bounds");
        }
        // The caller's array is copied, so later changes to it do not reach this receipt.
        this.recipe = recipe.clone();
        this.revision = revision;
        this.timeline = Objects.requireNonNull(timeline);
        var copied = new LinkedHashSet<BlockPos>();
        // Positions are stored as immutable copies, and a repeated coordinate is rejected rather
        // than merged.
        for (BlockPos cell : cells) if (!copied.add(cell.immutable())) {
            throw new IllegalArgumentException("Duplicate ACTIVE coordinate");
        }
        // Set.copyOf gives an unmodifiable set with unspecified iteration order, which is why
        // write sorts the cells.
        this.cells = Set.copyOf(copied);
        this.returning = returning;
        this.belt = Objects.requireNonNull(belt);
    }

    /** Serializes the receipt; cells are written sorted by their packed position. */
    CompoundTag write() {
        var tag = new CompoundTag();
        tag.putInt("Schema", 1);
        tag.putUUID("Operation", operation);
        tag.putByteArray("Recipe", recipe.clone());
        tag.putLong("Revision", revision);
        tag.putBoolean("Returning", returning);
        var band = new CompoundTag();
        band.putInt("Mode", belt.mode());
        band.putInt("Speed", belt.speed());
        band.putDouble("Distance", belt.distance());
        band.putLong("Tick", belt.tick());
        band.putBoolean("Running", belt.running());
        band.putDouble("Observed", belt.observed());
        tag.put("Belt", band);
        var motion = new CompoundTag();
        motion.putLong("Sequence", timeline.sequence);
        motion.putLong("Started", timeline.started);
        motion.putLong("LastTick", timeline.lastTick);
        motion.putDouble("From", timeline.from);
        motion.putDouble("Target", timeline.target);
        motion.putDouble("Observed", timeline.observed);
        motion.putInt("Duration", timeline.duration);
        motion.putBoolean("Moving", timeline.moving);
        tag.put("Timeline", motion);
        var positions = new ListTag();
        // Sorting by the packed long gives the same list order on every write, whatever order the
        // set iterates in.
        for (BlockPos cell : cells.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList()) {
            positions.add(new IntArrayTag(new int[]{cell.getX(), cell.getY(), cell.getZ()}));
        }
        tag.put("Cells", positions);
        return tag;
    }

    /** Rebuilds one receipt with a strict schema; every cell must lie within 64 blocks of root on each axis. */
    static NativeRampActiveState read(CompoundTag tag, BlockPos root) {
        // Types are checked before the getters because getInt and the like return a default for a
        // missing or mistyped key instead of failing.
        if (!tag.getAllKeys().equals(KEYS) || !tag.contains("Schema", Tag.TAG_INT)
                || tag.getInt("Schema") != 1 || !tag.hasUUID("Operation")
                || !tag.contains("Recipe", Tag.TAG_BYTE_ARRAY) || !tag.contains("Revision", Tag.TAG_LONG)
                || !tag.contains("Timeline", Tag.TAG_COMPOUND) || !tag.contains("Cells", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Unknown ACTIVE receipt schema");
        }
        var recipe = tag.getByteArray("Recipe");
        if (recipe.length != 32) throw new IllegalArgumentException("ACTIVE recipe identity");
        CompoundTag time = tag.getCompound("Timeline");
        if (!time.getAllKeys().equals(TIME)) throw new IllegalArgumentException("Unknown ACTIVE timeline field");
        // Moving is left out of these loops; bool checks its type and value.
        for (String key : new String[]{"Sequence", "Started", "LastTick"}) {
            if (!time.contains(key, Tag.TAG_LONG)) throw new IllegalArgumentException("ACTIVE timeline integer type");
        }
        for (String key : new String[]{"From", "Target", "Observed"}) {
            if (!time.contains(key, Tag.TAG_DOUBLE)) throw new IllegalArgumentException("ACTIVE timeline pose type");
        }
        if (!time.contains("Duration", Tag.TAG_INT)) throw new IllegalArgumentException("ACTIVE duration type");
        var timeline = new RampLifecycle.Timeline(
                time.getLong("Sequence"), time.getLong("Started"), time.getLong("LastTick"),
                time.getDouble("From"), time.getDouble("Target"), time.getDouble("Observed"),
                time.getInt("Duration"), bool(time, "Moving"));
        ListTag positions = tag.getList("Cells", Tag.TAG_INT_ARRAY);
        // A list of another element type reads back empty, so compare against the raw list size
        if (positions.isEmpty() || positions.size() > 8_192 || positions.size() != ((ListTag) tag.get("Cells")).size()) {
            throw new IllegalArgumentException("ACTIVE coordinate count/type");
        }
        var cells = new ArrayList<BlockPos>();
        for (Tag element : positions) {
            int[] p = ((IntArrayTag) element).getAsIntArray();
            // Widening to long keeps the difference from wrapping: with p[0] = 2147483647 and root
            // x = -2147483647, int subtraction would give -2 and pass the 64 test.
            if (p.length != 3 || Math.abs((long) p[0] - root.getX()) > 64L
                    || Math.abs((long) p[1] - root.getY()) > 64L
                    || Math.abs((long) p[2] - root.getZ()) > 64L) {
                throw new IllegalArgumentException("ACTIVE coordinate bounds");
            }
            cells.add(new BlockPos(p[0], p[1], p[2]));
        }
        if (!tag.contains("Belt", Tag.TAG_COMPOUND)) throw new IllegalArgumentException("ACTIVE belt type");
        var band = tag.getCompound("Belt");
        // Running is required in the key set, but its type and value are checked by bool below.
        if (!band.getAllKeys().equals(Set.of("Mode", "Speed", "Distance", "Tick", "Running", "Observed"))
                || !band.contains("Mode", Tag.TAG_INT) || !band.contains("Speed", Tag.TAG_INT)
                || !band.contains("Distance", Tag.TAG_DOUBLE) || !band.contains("Tick", Tag.TAG_LONG)
                || !band.contains("Observed", Tag.TAG_DOUBLE)) {
            throw new IllegalArgumentException("ACTIVE belt schema");
        }
        var belt = new NativeRampPartData.Belt(band.getInt("Mode"), band.getInt("Speed"),
                band.getDouble("Distance"), band.getLong("Tick"), bool(band, "Running"), band.getDouble("Observed"));
        return new NativeRampActiveState(tag.getUUID("Operation"), recipe, tag.getLong("Revision"), timeline, cells,
                bool(tag, "Returning"), belt);
    }

    /** SHA-256 of the recipe written with its compound keys in sorted order. */
    static byte[] recipe(CompoundTag recipe) {
        // Rejects a recipe whose reported NBT size exceeds 2,097,152 bytes before copying or
        // hashing it.
        if (recipe.sizeInBytes() > 2_097_152) {
            throw new IllegalArgumentException("ACTIVE recipe byte limit");
        }
        try {
            var bytes = new ByteArrayOutputStream();
            try (var output = new DataOutputStream(bytes)) {
                // The canonical copy is written instead of the source, so recipes with the same
                // keys and values hash alike regardless of key order.
                NbtIo.write(canonical(recipe), output);
            }
            return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (IOException | NoSuchAlgorithmException failure) {
            // Both checked failures become one unchecked exception, and no digest is returned.
            throw new IllegalStateException("ACTIVE recipe identity unavailable", failure);
        }
    }

    private static CompoundTag canonical(CompoundTag source) {
        var sorted = new CompoundTag();
        // TreeSet visits keys in natural String order, and each value is canonicalized
        // recursively.
        for (String key : new TreeSet<>(source.getAllKeys())) sorted.put(key, canonicalValue(source.get(key)));
        return sorted;
    }

    private static Tag canonicalValue(Tag tag) {
        if (tag instanceof CompoundTag compound) return canonical(compound);
        if (tag instanceof ListTag list) {
            var copy = new ListTag();
            // List element order is kept as part of the value; only compounds nested inside are
            // reordered.
            for (Tag element : list) copy.add(canonicalValue(element));
            return copy;
        }
        // Other tags are copied, so the canonical tree shares no tag objects with the source.
        return tag.copy();
    }

    private static boolean bool(CompoundTag tag, String key) {
        // Only bytes 0 and 1 pass; getBoolean alone reads any non-zero byte as true, so a stored 2
        // would not round-trip.
        if (!tag.contains(key, Tag.TAG_BYTE) || tag.getByte(key) != 0 && tag.getByte(key) != 1) {
            throw new IllegalArgumentException("ACTIVE boolean type");
        }
        return tag.getBoolean(key);
    }
}
