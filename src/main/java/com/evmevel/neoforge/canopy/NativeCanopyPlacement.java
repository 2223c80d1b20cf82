/*
 * Checks an item placement and records what it will produce without touching the world. A detached
 * block entity is loaded with default data, the item's generic tag is merged over it, and the
 * target position is set. The entity is then configured from the outer tag and mount, and asked
 * for its footprint. Prepared bundles the resulting snapshot, the cells to occupy, and the union
 * of those cells with the default footprint, so a caller can check every cell before placing. Tags
 * are copied on construction and on every accessor call, and positions are made immutable, so a
 * Prepared cannot be changed after it is built.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.persistence.CanopySettingsData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Placement facts prepared before a native canopy block is put into the world. */
public final class NativeCanopyPlacement {
    /** Prepared snapshot, occupied cells, and the union of cells checked for one placement. */
    public record Prepared(BlockState state, CompoundTag snapshot, List<BlockPos> cells, List<BlockPos> admission,
                           CompoundTag initialSnapshot, NativeCanopySettings settings) {
        public Prepared {
            // Copies taken here, together with copying accessors, mean neither the caller's tags
            // nor later readers can change the stored ones.
            snapshot = snapshot.copy();
            initialSnapshot = initialSnapshot.copy();
            // Converts each position to an immutable one, since a mutable BlockPos passed in could
            // otherwise change after preparation.
            cells = cells.stream().map(BlockPos::immutable).toList();
            admission = admission.stream().map(BlockPos::immutable).toList();
        }

        public Prepared(BlockState state, CompoundTag snapshot, List<BlockPos> cells, List<BlockPos> admission) {
            // With this shorter form the initial snapshot equals the snapshot, and settings are
            // read from it. The canonical constructor still copies both tags separately.
            this(state, snapshot, cells, admission, snapshot, NativeCanopySettings.read(snapshot));
        }

        public CompoundTag snapshot() {
            return snapshot.copy();
        }

        public CompoundTag initialSnapshot() {
            return initialSnapshot.copy();
        }
    }

    private NativeCanopyPlacement() {}

    /** Validates an item placement on a detached entity and rejects invalid requests without touching the world. */
    public static Prepared prepare(NativeCanopyBlock block, BlockPos pos, BlockState state, CompoundTag generic,
                                   CompoundTag outer, int mount, HolderLookup.Provider registries) {
        pos = pos.immutable();
        if (outer != null && outer.contains("CanopyRecoverySnapshot"))
            throw new IllegalArgumentException("Retained canopy item owner");
        // Only mounts 0 to 3 are accepted.
        if (mount < 0 || mount > 3) throw new IllegalArgumentException("Canopy placement mount");
        var candidate = (NativeCanopyEntity) block.newBlockEntity(pos, state);
        // Loading an empty tag first makes the following save produce the entity's defaults, which
        // the item data then overrides.
        candidate.loadWithComponents(new CompoundTag(), registries);
        var template = candidate.saveWithoutMetadata(registries);
        if (generic != null) template.merge(generic.copy());
        // Position keys are written after the merge, so coordinates carried in the item tag cannot
        // move the entity.
        template.putInt("x", pos.getX());
        template.putInt("y", pos.getY());
        template.putInt("z", pos.getZ());
        candidate.loadWithComponents(template, registries);
        if (candidate.inert()) throw new IllegalArgumentException("Unsupported canopy item owner");
        var configured = outer == null ? new CompoundTag() : outer.copy();
        // The mount is added to a copy of the outer tag so that NativeCanopySettings.read sees it
        // without changing the caller's tag.
        configured.putInt("CanopyMount", mount);
        var settings = NativeCanopySettings.read(configured);
        var fresh = new CompoundTag();
        // The default footprint assumes centered placement for kinds with adjustable settings and
        // for space visors, and hollow placement only for kinds with adjustable settings.
        fresh.putBoolean("CenteredPlacement", CanopySettingsData.supports(block.kind())
                || block.kind().startsWith("space_visor_"));
        fresh.putBoolean("HollowPlacement", CanopySettingsData.supports(block.kind()));
        var defaults = NativeCanopyFootprint.cells(block.kind(), pos, state.getValue(NativeCanopyBlock.FACING),
                settings, NativeCanopyLinks.read(fresh, pos));
        // After the choices are applied, the entity's links describe the cells the configured
        // canopy actually occupies.
        candidate.placementChoices(settings);
        var cells = candidate.links().footprint();
        // Ordered union with duplicates removed and default cells first. For example, defaults [A,
        // B] and cells [B, C] give [A, B, C].
        var admission = new LinkedHashSet<>(defaults);
        admission.addAll(cells);
        // The snapshot is saved after the choices are applied, while the template taken before
        // them becomes the initial snapshot.
        return new Prepared(state, candidate.saveWithoutMetadata(registries), cells, new ArrayList<>(admission), template,
                settings);
    }
}
