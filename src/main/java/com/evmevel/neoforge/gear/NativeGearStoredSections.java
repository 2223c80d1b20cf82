/*
 * Keeps an immutable list of 1 to 512 stored arm section cells, indexed by position, for one
 * extender controller. Instances come from three places: capture of live members that pass
 * canStore, merge with earlier cells, and read from a saved tag. Every path ends in the
 * constructor, so the count, role, duplicate and byte bounds are checked each time. write and read
 * round-trip a tag that holds exactly Schema, Owner and Cells, and read also stages each cell's
 * entity to confirm it belongs to the same root and mount.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Validated, bounded set of arm sections stored by one extender controller. */
final class NativeGearStoredSections {
    /**
     * Cells in the order they were added, held as an immutable copy.
     */
    private final List<NativeGearSnapshot.Cell> cells;
    /**
     * Built from the same cells, and each position maps to exactly one cell because duplicates are
     * rejected.
     */
    private final Map<BlockPos, NativeGearSnapshot.Cell> positions;

    NativeGearStoredSections(List<NativeGearSnapshot.Cell> cells) {
        // An empty list is rejected, so "nothing stored" is represented by null: merge returns
        // null for it and the static write turns null into an empty tag.
        if (cells.isEmpty() || cells.size() > 512) throw new IllegalArgumentException("Stored arm section count bound");
        this.cells = List.copyOf(cells);
        HashMap<BlockPos, NativeGearSnapshot.Cell> index = new HashMap<>();
        // Estimated size is 128 plus each cell's bytes() plus 128 per cell. For example, two cells
        // of 1000 bytes give 128 + 1128 + 1128 = 2384, against a limit of 2 MiB (2097152). It is a
        // long so the sum cannot overflow.
        long foundation = 128L;
        for (NativeGearSnapshot.Cell cell : cells) {
            // putIfAbsent returns the earlier cell when a position repeats, so one check covers
            // both a non-section cell and a duplicate position.
            if (!cell.section || index.putIfAbsent(cell.pos, cell) != null) {
                throw new IllegalArgumentException("Invalid stored arm section role/duplicate");
            }
            foundation += cell.bytes() + 128L;
        }
        if (foundation > 2L * 1024L * 1024L) throw new IllegalArgumentException("Stored arm section byte bound");
        this.positions = Map.copyOf(index);
    }

    List<NativeGearSnapshot.Cell> cells() { return cells; }
    /**
     * Returns null for a position that is not stored.
     */
    NativeGearSnapshot.Cell at(BlockPos pos) { return positions.get(pos); }
    int size() { return cells.size(); }

    /**
     * The root must be an extender controller at progress exactly 0 with foot kind NONE. The
     * position must be one of its members and not one of its column positions. The member there
     * must be active, share the root's definition, name this root as owner, and carry no payload
     * or stored sections of its own.
     */
    static boolean canStore(NativeGearEntity root, BlockPos pos) {
        if (root.definition().kind != NativeGearDefinition.Kind.EXTENDER || root.progress() != 0.0D
                || !root.controller() || root.assembly().kind() != GearTopology.FootKind.NONE
                || !root.members().contains(pos)
                || root.columns().stream().map(root.getBlockPos()::offset).anyMatch(pos::equals)
        ) return false;
        NativeGearEntity member = NativeGearFormation.at(root.getLevel(), pos);
        return member != null && !member.inert() && member.definition() == root.definition()
                && root.getBlockPos().equals(member.owner()) && member.payload() == null
                && !member.hasStoredSections();
    }

    static NativeGearSnapshot.Cell capture(NativeGearEntity root, BlockPos pos) {
        // Rechecks canStore at capture time, so a member that changed since it was selected throws
        // instead of being captured.
        if (!canStore(root, pos)) throw new IllegalArgumentException("Arm section changed before native endpoint publication");
        NativeGearSnapshot.Cell cell = NativeGearSnapshot.capture((ServerLevel) root.getLevel(), pos, true);
        // Rebuilds the cell with the section flag forced to true, keeping its position, state and
        // tile data.
        return new NativeGearSnapshot.Cell(cell.pos, cell.state, cell.tile(), true);
    }

    /**
     * Earlier cells come first, then additions. Because the constructor rechecks everything,
     * adding a position that is already stored throws. When both sides are empty the result is
     * null.
     */
    static NativeGearStoredSections merge(NativeGearStoredSections previous, List<NativeGearSnapshot.Cell> additions) {
        ArrayList<NativeGearSnapshot.Cell> merged = new ArrayList<>();
        if (previous != null) merged.addAll(previous.cells);
        merged.addAll(additions);
        return merged.isEmpty() ? null : new NativeGearStoredSections(merged);
    }

    /**
     * Cells are written in list order under Schema 1 and the owner's UUID, and read accepts
     * exactly these three keys.
     */
    CompoundTag write(UUID owner) {
        CompoundTag out = new CompoundTag();
        out.putInt("Schema", 1);
        out.putUUID("Owner", owner);
        ListTag list = new ListTag();
        for (NativeGearSnapshot.Cell cell : cells) list.add(cell.write());
        out.put("Cells", list);
        return out;
    }

    static CompoundTag write(NativeGearStoredSections sections, UUID owner) {
        return sections == null ? new CompoundTag() : sections.write(owner);
    }

    static NativeGearStoredSections read(HolderLookup.Provider registries, BlockPos root,
            UUID owner, Direction mount, NativeGearDefinition definition, CompoundTag raw) {
        // An empty tag means no sections are stored, which matches what the static write produces
        // for null.
        if (raw.isEmpty()) return null;
        // The envelope must be at most 2 MiB, have exactly the keys Schema, Owner and Cells, hold
        // int Schema 1, name the expected owner, and carry a non-empty list of at most 512
        // compounds. The short-circuit order means tail is only used once the instanceof has bound
        // it.
        if (raw.sizeInBytes() > 2L * 1024L * 1024L || !raw.getAllKeys().equals(Set.of("Schema", "Owner", "Cells"))
                || !raw.contains("Schema", Tag.TAG_INT) || raw.getInt("Schema") != 1
                || !raw.hasUUID("Owner") || !raw.getUUID("Owner").equals(owner)
                || !(raw.get("Cells") instanceof ListTag tail) || tail.isEmpty()
                || tail.size() > 512 || tail.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Malformed stored arm section envelope");
        }
        ArrayList<NativeGearSnapshot.Cell> parsed = new ArrayList<>();
        for (Tag tag : tail) {
            // Each cell is read relative to the root position.
            NativeGearSnapshot.Cell cell = NativeGearSnapshot.read(registries, (CompoundTag) tag, root);
            CompoundTag tile = cell.tile();
            // Each cell must be a section with tile data, sit away from the root, and be a
            // NativeGearBlock of this extender definition. Its tile must carry no payload, no
            // stored-section key under either name, and no controller flag, so stored sections
            // cannot nest or hold a controller.
            if (!cell.section || cell.pos.equals(root) || tile == null
                    || !(cell.state.getBlock() instanceof NativeGearBlock block)
                    || block.definition() != definition
                    || definition.kind != NativeGearDefinition.Kind.EXTENDER
                    || tile.contains("NativeGearPayload") || tile.contains("NativeGearStoredSections")
                    || tile.contains("ArmPayload") || tile.contains("ArmStoredSections")
                    || tile.getBoolean("GearController")) throw new IllegalArgumentException("Invalid stored arm section ownership");
            // Stages a block entity from the cell to check its live identity: active, same mount,
            // owned by the root, and with no payload or stored sections.
            BlockEntity staged = NativeGearSnapshot.stage(registries, cell, true);
            if (!(staged instanceof NativeGearEntity child) || child.inert()
                    || child.mount() != mount || !root.equals(child.owner())
                    || child.payload() != null || child.hasStoredSections()) {
                throw new IllegalArgumentException("Stored arm section controller/mount identity");
            }
            parsed.add(cell);
        }
        // The constructor reapplies the count, duplicate and byte bounds to the parsed cells.
        return new NativeGearStoredSections(parsed);
    }
}
