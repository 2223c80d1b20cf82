/*
 * Turns a copy plan into a versioned tag and, on reload, rebuilds it as a receipt only after
 * checking it against the cell transaction it belongs to. write stores the settings, pad layouts,
 * prism bounds, cost snapshot and material needs, plus either a chip with its mount or an input
 * pad with its source snapshot. read requires exactly that key set, then compares the published
 * before and after snapshots cell by cell with what the recipe implies. validateDerivation runs
 * last on the built receipt: it re-derives every cost cell from the source and requires the held
 * reservation to equal the recipe's footprint exactly.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.CopyGeometry;
import com.evmevel.copier.core.CopySettings;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeSurfacePrism;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.transfer.NativeVanillaStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

final class NativeCopyReceipt {
    final CopySettings settings; final NativeSurfaceLayout inputPad, outputPad;
    final NativeSurfacePrism sourceVolume, targetVolume;
    final NativeTransferSnapshot source, costSource; final NativeCopySupply supply;
    final List<NativeCopyMaterials.Need> needs; private final ItemStack chip;
    final BlockPos chipMount;
    /**
     * Cells bordering the captured navigation tables and screens. The input-side sets are empty in
     * chip mode because that mode has no source snapshot, and the output-side sets come from the
     * cost cells.
     */
    final Set<BlockPos> tableInputBoundary, tableOutputBoundary, screenInputBoundary, screenOutputBoundary;

    private NativeCopyReceipt(CopySettings settings, NativeSurfaceLayout inputPad,
            NativeSurfaceLayout outputPad, NativeSurfacePrism sourceVolume,
            NativeSurfacePrism targetVolume, NativeTransferSnapshot source,
            NativeTransferSnapshot costSource, NativeCopySupply supply, List<NativeCopyMaterials.Need> needs,
            ItemStack chip, BlockPos chipMount) {
        this.settings = settings; this.inputPad = inputPad; this.outputPad = outputPad;
        this.sourceVolume = sourceVolume; this.targetVolume = targetVolume;
        this.source = source; this.costSource = costSource; this.supply = supply; this.needs = List.copyOf(needs);
        this.chip = chip.copy(); this.chipMount = chipMount;
        // source is null only for chip receipts, so the input-side boundaries fall back to empty
        // sets.
        tableInputBoundary = source == null ? Set.of() :
                NativeCopyNavigationTable.boundary(source.cells());
        tableOutputBoundary = NativeCopyNavigationTable.boundary(costSource.cells());
        screenInputBoundary = source == null ? Set.of() : NativeCopyScreens.boundary(source.cells(), false);
        screenOutputBoundary = NativeCopyScreens.boundary(costSource.cells(), false);
    }

    /**
     * Returns a fresh copy on each call, so changes a caller makes do not reach the stored chip.
     */
    ItemStack chip() { return chip.copy(); }

    static CompoundTag write(NativeCopyControllerEntity root, NativeCopyPlan plan, HolderLookup.Provider registries) {
        // read also accepts schema 1, but only schema 2 non-creative receipts empty copied buffers
        // during the derivation check.
        CompoundTag tag = new CompoundTag(); tag.putInt("Schema", 2);
        tag.put("Settings", NativeCopySettingsData.write(plan.settings));
        tag.put("OutputPad", root.output().save());
        tag.put("TargetBounds", bounds(plan.targetVolume));
        tag.put("CostSource", plan.costSource.write()); tag.put("Needs", NativeCopyMaterials.write(plan.materials, registries));
        // Supply is written only when the plan has one, while read demands it exactly when the
        // transaction header is not creative, so the two must agree.
        if (plan.supply != null) tag.put("Supply", plan.supply.write());
        // Chip mode stores the chip and its mount instead of the input pad, source snapshot and
        // source bounds, and read expects exactly one of these two key groups.
        if (plan.settings.chip) {
            tag.putLong("ChipMount", plan.chipPosition().asLong());
            tag.put("Chip", plan.chip().save(registries));
        } else {
            tag.put("InputPad", root.input().save()); tag.put("InputSource", plan.input.write());
            tag.put("SourceBounds", bounds(plan.sourceVolume));
        }
        return tag;
    }

    private static CompoundTag bounds(NativeSurfacePrism volume) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Min", volume.min().asLong()); tag.putLong("Max", volume.max().asLong());
        return tag;
    }

    private static NativeSurfacePrism bounds(CompoundTag tag) {
        // Tag type 4 is a long. An extra key, a missing corner or a wrongly typed corner rejects
        // the whole receipt.
        if (!tag.getAllKeys().equals(Set.of("Min", "Max")) || !tag.contains("Min", 4) ||
                !tag.contains("Max", 4)) {
            throw new IllegalArgumentException("Copy volume receipt");
        }
        return new NativeSurfacePrism(BlockPos.of(tag.getLong("Min")),
                BlockPos.of(tag.getLong("Max")));
    }

    /**
     * Rebuilds a receipt from raw and proves it matches the published transaction, where before
     * and after are the recorded snapshots and held is the reserved position set. Any mismatch
     * throws IllegalArgumentException, so a returned receipt has passed every check, including
     * validateDerivation.
     */
    static NativeCopyReceipt read(HolderLookup.Provider registries, NativeCellTransactions.Header header,
                                  NativeTransferSnapshot before, NativeTransferSnapshot after,
                                  Set<BlockPos> held, CompoundTag raw) {
        // Tag type 3 is int, 10 is compound and 9 is list. These six keys are required under both
        // schema versions.
        if (!raw.contains("Schema", 3) || !(raw.getInt("Schema") == 1 ||
                raw.getInt("Schema") == 2) ||
                !raw.contains("Settings", 10) || !raw.contains("OutputPad", 10) ||
                !raw.contains("TargetBounds", 10) ||
                !raw.contains("CostSource", 10) || !raw.contains("Needs", 9)) {
            throw new IllegalArgumentException("Copy receipt schema");
        }
        CopySettings settings = NativeCopySettingsData.read(raw.getCompound("Settings"));
        // The allowed key set is built from the header and settings and must match raw exactly, so
        // a creative receipt carrying Supply, or a chip receipt carrying InputPad, is rejected.
        HashSet<String> fields = new HashSet<>(Set.of("Schema", "Settings", "OutputPad", "TargetBounds", "CostSource", "Needs"));
        if (!header.creative()) fields.add("Supply");
        fields.addAll(settings.chip ? Set.of("ChipMount", "Chip") :
                Set.of("InputPad", "InputSource", "SourceBounds"));
        if (!raw.getAllKeys().equals(fields)) throw new IllegalArgumentException("Unknown or missing Copy receipt fields");
        NativeSurfaceLayout output = NativeSurfaceLayout.read(raw.getCompound("OutputPad"),
                header.root(), true);
        NativeSurfacePrism target = bounds(raw.getCompound("TargetBounds"));
        // The stored target bounds must equal the prism derived from the output pad and
        // settings.height, so the bounds cannot be widened apart from the pad.
        if (!target.equals(NativeSurfacePrism.of(output, settings.height)) ||
                !held.containsAll(output.cells)) {
            throw new IllegalArgumentException("Copy output footprint recipe");
        }
        NativeTransferSnapshot cost = NativeTransferSnapshot.read(registries,
                raw.getCompound("CostSource"), NativeCopyPlan.LIMITS, position -> Map.of());
        List<NativeCopyMaterials.Need> needs = NativeCopyMaterials.read(
                raw.getList("Needs", 10), registries);
        NativeCopySupply supply = header.creative() ? null :
                NativeCopySupply.read(registries, raw.getCompound("Supply"));
        // Creative transactions carry no supply, so any recorded need would have nothing to
        // withdraw from.
        if (header.creative() && !needs.isEmpty()) {
            throw new IllegalArgumentException("Creative copy cannot withdraw materials");
        }
        if (supply != null) {
            supply.validateCost(needs);
            if (!held.containsAll(supply.positions())) {
                throw new IllegalArgumentException("Material receipt outside held footprint");
            }
        }
        // Cells are keyed by position so that published and expected cells can be matched. If a
        // snapshot has a duplicate position, only its last cell is kept.
        LinkedHashMap<BlockPos, NativeRawCell> actualBefore = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, NativeRawCell> actualAfter = new LinkedHashMap<>();
        for (var cell : before.cells()) actualBefore.put(cell.pos, cell);
        for (var cell : after.cells()) actualAfter.put(cell.pos, cell);
        LinkedHashMap<BlockPos, NativeRawCell> expectedBefore = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, NativeRawCell> expectedAfter = new LinkedHashMap<>();
        if (supply != null) {
            for (var cell : supply.before()) expectedBefore.put(cell.pos, cell);
            for (var cell : supply.after()) expectedAfter.put(cell.pos, cell);
        }
        // In the expected maps, every target cell is air both before and after. A non-null put
        // result means the target overlaps a supply cell, such as a chest inside the output prism,
        // and that case is rejected.
        for (BlockPos pos : target.cells()) {
            var empty = new NativeRawCell(pos, Blocks.AIR.defaultBlockState(), null,
                    NativeCopyPlan.LIMITS.tileBytes());
            if (expectedBefore.put(pos, empty) != null || expectedAfter.put(pos, empty) != null
                    || !held.contains(pos)) {
                throw new IllegalArgumentException("Copy output overlaps material owner or missing reservation");
            }
        }
        // Cost cells replace the air expectation in the after map with the channel-incremented
        // cell, so target cells not listed in the cost stay air. A cost cell that is air or lies
        // outside the target is rejected.
        for (var cell : cost.cells()) {
            if (cell.state.isAir() || !target.contains(cell.pos)) {
                throw new IllegalArgumentException("Copy cost cell outside output");
            }
            expectedAfter.put(cell.pos, NativeCopyChannels.increment(cell, settings.increment));
        }
        // The key sets must match first, so the identical checks below only look up positions the
        // actual snapshots contain.
        if (!actualBefore.keySet().equals(expectedBefore.keySet()) ||
                !actualAfter.keySet().equals(expectedAfter.keySet())) {
            throw new IllegalArgumentException("Copy publication cell coverage");
        }
        // Each expected cell must be identical to the published cell at the same position, both
        // before and after.
        for (var entry : expectedBefore.entrySet()) {
            if (!entry.getValue().identical(actualBefore.get(entry.getKey())) ||
                    !expectedAfter.get(entry.getKey()).identical(actualAfter.get(entry.getKey()))) {
                throw new IllegalArgumentException("Copy publication differs from typed economy recipe");
            }
        }
        NativeSurfaceLayout input = null; NativeSurfacePrism from = null;
        NativeTransferSnapshot source = null; ItemStack chip = ItemStack.EMPTY;
        BlockPos mount = null;
        if (settings.chip) {
            if (!raw.contains("ChipMount", 4) ||
                    !raw.contains("Chip", 10)) {
                throw new IllegalArgumentException("Copy construction chip receipt");
            }
            mount = BlockPos.of(raw.getLong("ChipMount"));
            // A Manhattan distance of exactly 1 limits the mount to the six face neighbours of the
            // root. For example, root (0,64,0) allows (0,65,0) but not (1,65,0).
            if (header.root().distManhattan(mount) != 1 || !held.contains(mount)) {
                throw new IllegalArgumentException("Copy construction mount footprint");
            }
            chip = NativeInventoryItems.modern(raw.getCompound("Chip"), registries);
            if (chip.getCount() != 1 || !NativeChipJournal.vehicle(chip)) {
                throw new IllegalArgumentException("Copy construction chip identity");
            }
        } else {
            input = NativeSurfaceLayout.read(raw.getCompound("InputPad"),
                    header.root(), true);
            from = bounds(raw.getCompound("SourceBounds"));
            // Paired pads must match in width, height and normal, and the source and target prism
            // bounds must not intersect.
            if (!from.equals(NativeSurfacePrism.of(input, settings.height)) ||
                    input.geometry.width != output.geometry.width ||
                    input.geometry.height != output.geometry.height ||
                    input.normal != output.normal || from.bounds().intersects(target.bounds()) ||
                    !held.containsAll(input.cells)) {
                throw new IllegalArgumentException("Copy paired-pad recipe");
            }
            source = NativeTransferSnapshot.read(registries,
                    raw.getCompound("InputSource"), NativeCopyPlan.LIMITS, position -> Map.of());
            // Equal size, plus the containment and uniqueness checks below, means every prism
            // position appears exactly once, air cells included.
            if (source.cells().size() != from.cells().size()) {
                throw new IllegalArgumentException("Copy input prism coverage");
            }
            HashSet<BlockPos> covered = new HashSet<>();
            for (var cell : source.cells()) {
                if (!from.contains(cell.pos) || !held.contains(cell.pos) || !covered.add(cell.pos)) {
                    throw new IllegalArgumentException("Copy source outside exact prism");
                }
            }
        }
        var receipt = new NativeCopyReceipt(settings, input, output, from, target, source, cost,
                supply, needs, chip, mount);
        // Schema 1 receipts and creative receipts compare cost cells without emptying copied
        // buffers.
        receipt.validateDerivation(registries, header, held, raw.getInt("Schema") >= 2 &&
                !header.creative());
        return receipt;
    }

    /**
     * Rebuilds the translated source from either the chip design or the captured source, then
     * requires each cost cell to be identical to the translated cell at the same index. costSource
     * must therefore list its cells in the same order as rawSource.
     */
    private void validateDerivation(HolderLookup.Provider registries,
                                    NativeCellTransactions.Header header,
                                    Set<BlockPos> held, boolean emptyBuffers) {
        ArrayList<NativeRawCell> rawSource = new ArrayList<>();
        if (settings.chip) {
            NativeBlueprintDesign design = NativeBlueprintDesign.read(chip, registries);
            for (var cell : design.cells) {
                CompoundTag tag = cell.tile();
                if (tag != null) {
                    // Design offsets are already relative, so each tile tag is restamped with its
                    // offset as x, y and z before translation.
                    tag.putInt("x", cell.offset.getX()); tag.putInt("y", cell.offset.getY());
                    tag.putInt("z", cell.offset.getZ());
                }
                rawSource.add(new NativeRawCell(cell.offset, cell.state, tag,
                        NativeCopyPlan.LIMITS.tileBytes()));
            }
        } else {
            // Only non-air source cells take part, which matches how cost cells were required to
            // be non-air.
            for (var cell : source.cells()) if (!cell.state.isAir()) rawSource.add(cell);
        }
        // An empty copy is rejected, and the counts must agree before the index-wise comparison
        // below.
        if (rawSource.isEmpty() || rawSource.size() != costSource.cells().size()) {
            throw new IllegalArgumentException("Copy cost/source coverage");
        }
        NativeVanillaStorage.requireCompleteChests(rawSource);
        NativeCopyVehicle.validate(rawSource, settings.chip);
        NativeCopyObservers.validate(rawSource);
        NativeCopyBuilders.validate(rawSource, settings.chip);
        if (settings.chip) NativeCopyScreens.boundary(rawSource, true);
        NativeCopyNavigationTable.requireComplete(rawSource);
        NativeCopyNavigationTable.requireComplete(costSource.cells());
        // Slots 0-2 hold the minimum x, y, z and slots 3-5 the maximum, taken over relative
        // positions (design offsets in chip mode, offsets from the source prism minimum
        // otherwise). For cells at (0,0,0) and (2,1,0) this gives {0,0,0,2,1,0}.
        int[] extents = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (var cell : rawSource) {
            BlockPos relative = settings.chip ? cell.pos : cell.pos.subtract(sourceVolume.min());
            int[] p = {relative.getX(), relative.getY(), relative.getZ()};
            for (int axis = 0; axis < 3; axis++) {
                extents[axis] = Math.min(extents[axis], p[axis]);
                extents[axis + 3] = Math.max(extents[axis + 3], p[axis]);
            }
        }
        int[] target = {targetVolume.min().getX(), targetVolume.min().getY(),
                targetVolume.min().getZ(), targetVolume.max().getX(), targetVolume.max().getY(),
                targetVolume.max().getZ()};
        // The axis index is 0, 1 or 2 for an output normal along X, Y or Z, so a pad facing up
        // passes 1. The returned shift is added to every relative position.
        int[] shift = CopyGeometry.center(extents, target,
                outputPad.normal.getAxis() == Direction.Axis.X ? 0 :
                        outputPad.normal.getAxis() == Direction.Axis.Y ? 1 : 2);
        for (int i = 0; i < rawSource.size(); i++) {
            var cell = rawSource.get(i);
            BlockPos relative = settings.chip ? cell.pos : cell.pos.subtract(sourceVolume.min());
            // The destination is the target minimum plus the relative offset plus the shift. With
            // min (10,64,10), relative (2,1,0) and shift (1,0,1), the cell lands at (13,65,11).
            BlockPos destination = targetVolume.min().offset(relative)
                    .offset(shift[0], shift[1], shift[2]);
            var material = NativeCopyTiles.at(cell, destination, header.owner(), header.actor());
            if (emptyBuffers) material = NativeCopyTiles.emptyCopiedBuffer(material);
            if (!material.identical(costSource.cells().get(i))) {
                throw new IllegalArgumentException("Copy cost differs from translated source");
            }
        }
        // The reservation must be exactly the root, the pads, the prisms, the supply positions,
        // the chip mount, the output table boundary and both screen boundaries. Any extra or
        // missing position fails.
        var expectedHeld = new HashSet<BlockPos>();
        expectedHeld.add(header.root()); expectedHeld.addAll(outputPad.cells);
        expectedHeld.addAll(targetVolume.cells());
        if (inputPad != null) {
            expectedHeld.addAll(inputPad.cells);
            expectedHeld.addAll(sourceVolume.cells());
        }
        if (supply != null) expectedHeld.addAll(supply.positions());
        if (chipMount != null) expectedHeld.add(chipMount);
        expectedHeld.addAll(tableOutputBoundary);
        expectedHeld.addAll(screenInputBoundary);
        expectedHeld.addAll(screenOutputBoundary);
        if (!expectedHeld.equals(held)) {
            throw new IllegalArgumentException("Copy reservation differs from typed recipe");
        }
    }
}
