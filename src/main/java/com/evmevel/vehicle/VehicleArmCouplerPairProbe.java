/*
 * Validates a structure and its view before Coupler pairing, and counts the heads that one
 * observation of them finds; both methods run the same VehicleArmCouplers.observe call.
 */
package com.evmevel.vehicle;

/** Checks run on a structure and its view before their Coupler heads are paired. */
public final class VehicleArmCouplerPairProbe {
    private VehicleArmCouplerPairProbe() {}

    /** The view must be the structure's own; observing then rejects duplicate or stale heads. */
    public static void before(VehicleStructure structure, VehicleWorld view) {
        // Identity, not equality, is compared, so an equal but separate structure is refused.
        if (structure == null || view == null || view.structure != structure)
            throw new IllegalStateException("Coupler view does not belong to the structure");
        VehicleArmCouplers.observe(structure, view);
    }

    /** Number of Coupler heads, native and carried, the structure holds. */
    public static int headCount(VehicleStructure structure, VehicleWorld view) {
        return VehicleArmCouplers.observe(structure, view).heads.size();
    }
}
