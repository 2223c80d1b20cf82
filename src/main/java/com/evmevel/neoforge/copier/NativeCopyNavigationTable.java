/*
 * Checks that the navigation-table cells in a captured region form whole, self-consistent tables,
 * and finds the ring of cells around them. requireComplete rebuilds the expected layout from the
 * captured block states. It then compares each cell's saved NBT with that layout and with the
 * chip-owner cell's settings, and throws IllegalArgumentException at the first mismatch. boundary
 * and requireIsolated work as a pair: the first finds the horizontal neighbours of the captured
 * tables, and the second checks those neighbours in a live level.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.navigation.NavigationLayout;
import com.evmevel.neoforge.navigation.NativeNavigationTableAssemblies;
import com.evmevel.neoforge.navigation.NativeNavigationTableBlock;
import com.evmevel.neoforge.navigation.NativeNavigationTableDisplay;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/**
 * Validates captured navigation-table NBT during copy/paste.
 */
final class NativeCopyNavigationTable {

    static void requireComplete(List<NativeRawCell> cells) {
        // Insertion order matters here, because the first captured table sets the block type and
        // the facing passed to the layout builder. A capture with no tables returns without any
        // checks.
        LinkedHashMap<BlockPos, NativeRawCell> tables = new LinkedHashMap<>();
        for (NativeRawCell cell : cells) {
            if (cell.state.getBlock() instanceof NativeNavigationTableBlock) {
                tables.put(cell.pos, cell);
            }
        }
        if (tables.isEmpty()) return;

        NativeNavigationTableBlock block = (NativeNavigationTableBlock)
            tables.values().iterator().next().state.getBlock();
        LinkedHashMap<NavigationLayout.Cell, NavigationLayout.Facing> facings = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, CompoundTag> data = new LinkedHashMap<>();
        BlockPos chipStorage = null;
        BlockPos moduleStorage = null;

        for (Map.Entry<BlockPos, NativeRawCell> entry : tables.entrySet()) {
            NativeRawCell cell = entry.getValue();
            CompoundTag raw = cell.tile();
            // Each cell must be the same block as the first table, carry tile data, be marked
            // formed, and lack the visual-only tag.
            require(cell.state.getBlock() == block && raw != null
                    && raw.getBoolean("NavigationFormed")
                    && !raw.contains("NativeNavigationVisual"),
                "Copy requires a complete stationary Navigation Table");
            facings.put(layoutCell(cell.pos), NavigationLayout.Facing.valueOf(facing(cell).name()));
            data.put(cell.pos, raw);
            // At most one cell may hold a physical chip, and at most one may hold a module; a
            // second occurrence throws.
            if (raw.contains("NavigationChip")) {
                require(chipStorage == null, "Multiple physical Navigation Chips in one table");
                chipStorage = cell.pos;
            }
            if (raw.contains("NavigationModule")) {
                require(moduleStorage == null, "Multiple physical Navigation Modules in one table");
                moduleStorage = cell.pos;
            }
        }

        NavigationLayout.Facing first = facings.values().iterator().next();
        if (block.kind == NavigationLayout.Kind.ANGLED) {
            // Every captured facing of an angled table must match.
            require(facings.values().stream().allMatch(face -> face == first),
                "Angled Navigation Table facings disagree");
        }
        // Flat tables may mix facings from cell to cell, so their layout is built from the whole
        // facing map. Other kinds use the single first facing together with the set of cells.
        NavigationLayout.Layout layout = block.kind == NavigationLayout.Kind.FLAT
            ? NavigationLayout.mixedFlat(facings, true)
            : NavigationLayout.build(block.kind, first, facings.keySet(), true);
        BlockPos owner = pos(layout.chipOwner);
        BlockPos origin = pos(layout.originCell);
        // The bay is the non-owner cell that sorts first in mounting order relative to the owner.
        // A one-cell table has no bay, so a captured module then fails the next check.
        BlockPos bay = tables.keySet().stream().filter(candidate -> !candidate.equals(owner))
            .min(NativeNavigationTableAssemblies.mountingOrder(owner)).orElse(null);
        require(bay != null || moduleStorage == null, "Navigation Table has a module without a bay");
        // With no bay, the expected module face falls back to the owner's own facing.
        Direction bayFace = bay == null ? facing(tables.get(owner))
            : NativeNavigationTableAssemblies.exposedBayFace(bay, facing(tables.get(bay)), tables.keySet());

        // The owner's NBT is the reference for texture, display playback, the explicit flag and
        // the channel array on every cell. Connections, size, facing, module face and the bay flag
        // must instead match the rebuilt layout.
        CompoundTag common = data.get(owner);
        NativeNavigationTableDisplay playback = NativeNavigationTableDisplay.read(common);
        for (Map.Entry<BlockPos, CompoundTag> entry : data.entrySet()) {
            BlockPos at = entry.getKey();
            CompoundTag raw = entry.getValue();
            require(tables.get(at).state.getValue(NativeNavigationTableBlock.CONNECTIONS)
                        == layout.tiles.get(layoutCell(at)).connections
                    && raw.getInt("NavigationWidth") == layout.width
                    && raw.getInt("NavigationDepth") == layout.depth
                    && raw.getInt("NavigationFacing")
                        == Direction.valueOf(layout.facing.name()).get3DDataValue()
                    && raw.getInt("NavigationModuleFacing") == bayFace.get3DDataValue()
                    && raw.getBoolean("NavigationBay") == at.equals(bay)
                    && raw.getInt("NavigationTexture") == common.getInt("NavigationTexture")
                    && NativeNavigationTableDisplay.read(raw).equals(playback)
                    && raw.getBoolean("NavigationExplicit")
                        == common.getBoolean("NavigationExplicit")
                    && java.util.Arrays.equals(raw.getIntArray("NavigationChannels"),
                                               common.getIntArray("NavigationChannels")),
                "Inconsistent saved Navigation Table layout or settings");
            requireOffset(raw, "NavigationOwner", at, owner);
            requireOffset(raw, "NavigationOrigin", at, origin);
            // If no chip is stored, the chip-storage offset must point at the owner. The
            // module-storage offset defaults to the bay, or to the owner when there is no bay.
            requireOffset(raw, "NavigationChipStorage", at,
                chipStorage == null ? owner : chipStorage);
            requireOffset(raw, "NavigationModuleStorage", at,
                moduleStorage == null ? (bay == null ? owner : bay) : moduleStorage);
        }
    }

    /**
     * Collects the four horizontal neighbours of every captured table cell and drops any that are
     * table cells themselves. For a lone table at (0,64,0), the result is (1,64,0), (-1,64,0),
     * (0,64,1) and (0,64,-1). The returned set is unmodifiable.
     */
    static Set<BlockPos> boundary(List<NativeRawCell> cells) {
        Set<BlockPos> members = new HashSet<>();
        for (NativeRawCell cell : cells) {
            if (cell.state.getBlock() instanceof NativeNavigationTableBlock) members.add(cell.pos);
        }
        Set<BlockPos> result = new HashSet<>();
        for (BlockPos pos : members) {
            for (Direction side : Direction.Plane.HORIZONTAL) result.add(pos.relative(side));
        }
        result.removeAll(members);
        return Set.copyOf(result);
    }

    static void requireIsolated(ServerLevel world, Set<BlockPos> boundary) {
        // Every boundary cell must be loaded and must not hold another table.
        for (BlockPos pos : boundary) {
            require(world.hasChunkAt(pos)
                    && !(world.getBlockState(pos).getBlock() instanceof NativeNavigationTableBlock),
                "Load the Navigation Table boundary and keep it clear of adjacent tables");
        }
    }

    private static NavigationLayout.Cell layoutCell(BlockPos pos) {
        return new NavigationLayout.Cell(pos.getX(), pos.getY(), pos.getZ());
    }

    private static BlockPos pos(NavigationLayout.Cell cell) {
        return new BlockPos(cell.x, cell.y, cell.z);
    }

    private static Direction facing(NativeRawCell cell) {
        return cell.state.getValue(NativeNavigationTableBlock.FACING);
    }

    /**
     * Offsets are stored as a packed long of the target minus the cell. For example, a cell at
     * (5,64,3) owned by (6,64,3) must hold a long tag equal to new BlockPos(1,0,0).asLong().
     */
    private static void requireOffset(CompoundTag raw, String key, BlockPos at, BlockPos target) {
        require(raw.contains(key, Tag.TAG_LONG)
                && raw.getLong(key) == target.subtract(at).asLong(),
            "Incomplete or inconsistent Navigation Table ownership in " + key);
    }

    /**
     * Every validation failure in this class surfaces as an IllegalArgumentException carrying the
     * given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    private NativeCopyNavigationTable() {}
}
