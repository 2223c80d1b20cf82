package com.evmevel.neoforge.fluid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block entity that holds fluid and supplies its render snapshot, storage,
 * volume and geometry revisions. Optional duties have simple defaults.
 */
public interface ContainedFluidHost {

    /**
     * The current render snapshot.
     */
    NativeFluidRenderSnapshot fluidRenderSnapshot();

    /**
     * Publishes a refreshed render snapshot.
     */
    void publishFluidRenderSnapshot(NativeFluidRenderSnapshot snapshot);

    /**
     * The host's block entity.
     */
    BlockEntity fluidOwner();

    /**
     * The host's fluid storage.
     */
    NativeFluidSlots containedFluids();

    /**
     * The fluid snapshot in effect; defaults to the stored fluids.
     */
    default NativeFluidSlots.Snapshot effectiveFluidSnapshot() {
        return containedFluids().snapshot();
    }

    /**
     * The contained volume.
     */
    NativeFluidVolume fluidVolumeSnapshot();

    /**
     * The current fluid geometry revision.
     */
    long fluidGeometryRevision();

    /**
     * The model data revision; defaults to the geometry revision.
     */
    default long modelDataRevision() {
        // Hosts whose model data can change without a geometry change override this.
        return fluidGeometryRevision();
    }

    /**
     * Refreshes the host-specific fluid geometry.
     */
    void refreshFluidGeometry();

    /**
     * Whether fluid may fill the opening volume.
     */
    default boolean openingFluidVolume() {
        return false;
    }

    /**
     * The faces through which fluid may be placed; may be empty.
     */
    default Direction[] fluidPlacementFaces() {
        // Returns a new zero-length array on every call.
        return new Direction[0];
    }

    /**
     * The surface regions, or {@code null} when the host supplies none.
     */
    default NativeFluidRegions fluidSurfaceRegions() {
        // Callers must handle null here as well as an instance with no regions.
        return null;
    }

    /**
     * Light emitted by the contained fluid; {@code 0} by default.
     */
    default int intrinsicContainedLight() {
        return 0;
    }

    /**
     * Whether placed fluid may enter the given side.
     */
    default boolean acceptsPlacementFluid(int placementOrdinal) {
        // An opening volume accepts every side; otherwise only sides present in the current volume
        // snapshot are accepted.
        return openingFluidVolume() || fluidVolumeSnapshot().hasSide(placementOrdinal);
    }

    /**
     * Defaults to permitting fluid actions.
     */
    default boolean fluidActionsAllowed() {
        return true;
    }

    /**
     * The contained fluid side at the given position.
     */
    int containedFluidSide(double targetBlockX, double targetBlockY, double targetBlockZ);

    /**
     * Called after contained fluid changes.
     */
    void containedFluidsChanged();
}
