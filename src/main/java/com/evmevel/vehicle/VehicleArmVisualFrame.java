/*
 * Holds one arm visual frame as arrays of per-body rigid transforms and phases, stored by
 * reference.
 */
package com.evmevel.vehicle;

import com.evmevel.physics.RigidTransform;

public final class VehicleArmVisualFrame {
    public final RigidTransform[] bodies; public final double[] phases;
    public VehicleArmVisualFrame(RigidTransform[] bodies,double[] phases) { this.bodies=bodies; this.phases=phases; }
}
