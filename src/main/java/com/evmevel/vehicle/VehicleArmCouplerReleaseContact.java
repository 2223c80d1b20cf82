/*
 * Records, in world space, where the two heads of a release pair on a ground vehicle meet. capture
 * observes the vehicle's current Coupler heads and requires exactly one head for each pair
 * address. The constructor stores the two addresses, carriers, legacy cells and articulation
 * bodies, and converts each head's position and normal into world space. It then requires that
 * both heads are locked, lie on different bodies, sit at the same point and have unit-length world
 * normals, and any failed check throws through VehicleCouplingPlan.require.
 */
package com.evmevel.vehicle;

import java.util.UUID;

import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** World-space contact between the two locked Coupler heads of a release pair. */
public final class VehicleArmCouplerReleaseContact {
    public final UUID owner;
    public final VehicleArmCouplers.Address first;
    public final VehicleArmCouplers.Address second;
    public final BlockPos firstCarrier;
    public final BlockPos secondCarrier;
    /**
     * Taken from each head's legacyCell.
     */
    public final BlockPos firstAlias;
    public final BlockPos secondAlias;
    /**
     * Body indices from the vehicle's articulation at each head's carrier, which must differ.
     */
    public final int firstBody;
    public final int secondBody;
    /**
     * World normal of the first head: the world position of the head point plus its local normal,
     * minus the head's world position, so the carrier's translation cancels out.
     */
    public final double nx;
    public final double ny;
    public final double nz;
    /**
     * Same construction for the second head.
     */
    public final double secondNx;
    public final double secondNy;
    public final double secondNz;

    private VehicleArmCouplerReleaseContact(EntityGroundVehicle craft, VehicleArmCouplers.Head firstHead,
            VehicleArmCouplers.Head secondHead) {
        owner = craft.func_110124_au();
        first = firstHead.address;
        second = secondHead.address;
        firstCarrier = firstHead.carrier;
        secondCarrier = secondHead.carrier;
        firstAlias = firstHead.legacyCell;
        secondAlias = secondHead.legacyCell;
        firstBody = craft.articulation.bodyAt(firstCarrier);
        secondBody = craft.articulation.bodyAt(secondCarrier);
        VehicleCouplingPlan.require(firstBody != secondBody, "Released heads must belong to distinct carried bodies");
        net.minecraft.util.math.Vec3d pa = craft.toWorld(new net.minecraft.util.math.Vec3d(firstHead.x, firstHead.y, firstHead.z), firstHead.carrier);
        net.minecraft.util.math.Vec3d pb = craft.toWorld(new net.minecraft.util.math.Vec3d(secondHead.x, secondHead.y, secondHead.z), secondHead.carrier);
        net.minecraft.util.math.Vec3d normal = craft.toWorld(new net.minecraft.util.math.Vec3d(firstHead.x + firstHead.nx, firstHead.y + firstHead.ny, firstHead.z + firstHead.nz), firstHead.carrier).func_178788_d(pa);
        net.minecraft.util.math.Vec3d opposite = craft.toWorld(new net.minecraft.util.math.Vec3d(secondHead.x + secondHead.nx, secondHead.y + secondHead.ny, secondHead.z + secondHead.nz), secondHead.carrier).func_178788_d(pb);
        nx = normal.field_72450_a; ny = normal.field_72448_b; nz = normal.field_72449_c;
        secondNx = opposite.field_72450_a; secondNy = opposite.field_72448_b; secondNz = opposite.field_72449_c;
        // pa and pb must coincide within 1.0e-12 by func_72436_e. Each normal's func_189985_c must
        // be within 1.0e-6 of 1, so a carrier transform that scaled the normal would fail here.
        VehicleCouplingPlan.require(firstHead.locked && secondHead.locked && pa.func_72436_e(pb) <= 1.0e-12
                && Math.abs(normal.func_189985_c() - 1.0) < 1.0e-6
                && Math.abs(opposite.func_189985_c() - 1.0) < 1.0e-6,
                "Captured release heads no longer share their actual contact");
    }

    public static VehicleArmCouplerReleaseContact capture(EntityGroundVehicle craft, VehicleArmCouplerPairs.Pair pair) {
        VehicleArmCouplers.Snapshot current = VehicleArmCouplers.observe(craft);
        // A pair whose two members share one address cannot describe a contact.
        if (pair == null || pair.first.address.equals(pair.second.address)) throw new IllegalArgumentException("Missing release pair");
        VehicleArmCouplers.Head first = null;
        VehicleArmCouplers.Head second = null;
        for (VehicleArmCouplers.Head head : current.heads) {
            if (head.address.equals(pair.first.address)) {
                // An address that matches two observed heads is ambiguous, so the pair is refused
                // rather than picking one of them.
                VehicleCouplingPlan.require(first == null, "Ambiguous first release address");
                first = head;
            }
            if (head.address.equals(pair.second.address)) {
                VehicleCouplingPlan.require(second == null, "Ambiguous second release address");
                second = head;
            }
        }
        // Either member missing from the current observation means the pair no longer exists on
        // the vehicle.
        VehicleCouplingPlan.require(first != null && second != null, "Release address disappeared");
        return new VehicleArmCouplerReleaseContact(craft, first, second);
    }
}
