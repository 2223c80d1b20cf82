/*
 * Builds the receipt inputs for releasing one locked pair of native Coupler heads. The constructor
 * observes every head, then uses discoverForParking to find the single pair that includes the cell
 * at primary, checking with VehicleCouplingPlan.require that the pair exists, is unique and has no
 * head carried by an arm. It then takes the preimage from VehicleCouplings and copies the proposed
 * cells, stamping the tile data of both heads as released. required decides whether a release
 * needs these receipts at all, and scope gives the Coupler scope for views over the resulting
 * proposal.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/**
 * Receipt inputs for releasing a locked pair of native grid Couplers on a vehicle whose Coupler
 * ownership is scoped: the prior observation, the two released addresses, the preimage the
 * chosen cells are checked against, and the proposed structure with both heads marked released.
 */
final class VehicleArmCouplerNativeRelease {
    /** Observation of every head before the release. */
    final VehicleArmCouplers.Snapshot prior;
    /** Both heads of the released pair. */
    final Set<VehicleArmCouplers.Address> released;
    /** Current structure with the retained release inputs applied, as the proposal was built. */
    final VehicleStructure preimage;
    /** The proposal with both released heads carrying their release state. */
    final VehicleStructure source;

    VehicleArmCouplerNativeRelease(EntityGroundVehicle craft, VehicleStructure proposed, BlockPos primary) {
        VehicleCouplingPlan.require(proposed != null && primary != null, "Native release proposal unavailable");
        prior = VehicleArmCouplers.observe(craft);
        VehicleArmCouplers.Address selected = VehicleArmCouplers.Address.nativeCell(primary);
        VehicleArmCouplerPairs.Pair chosen = null;
        // Every pair is scanned rather than stopping at the first match, so a second pair naming
        // the same address is caught; discoverForParking itself throws if one head meets two
        // partners.
        for (VehicleArmCouplerPairs.Pair pair : VehicleArmCouplerPairs.discoverForParking(prior).pairs) {
            if (pair.first.address.equals(selected) || pair.second.address.equals(selected)) {
                VehicleCouplingPlan.require(chosen == null, "Ambiguous native release pair");
                chosen = pair;
            }
        }
        VehicleCouplingPlan.require(chosen != null, "Released Coupler has no actual prior partner");
        // Both heads must be native cells, since the cell loop below matches only native
        // addresses.
        VehicleCouplingPlan.require(chosen.first.address.arm == null && chosen.second.address.arm == null,
                "Native release partner is carried by an arm");
        Set<VehicleArmCouplers.Address> both = new HashSet<>();
        both.add(chosen.first.address);
        both.add(chosen.second.address);
        released = Collections.unmodifiableSet(both);
        preimage = VehicleCouplings.nativeReleasePreimage(craft, primary);
        List<VehicleStructure.Cell> cells = new ArrayList<>(proposed.cells.size());
        for (VehicleStructure.Cell cell : proposed.cells) {
            // Cells outside the released pair are copied through unchanged; each of the two heads
            // must still be a Coupler block with tile data in the proposal, or the release fails.
            if (both.contains(VehicleArmCouplers.Address.nativeCell(cell.pos))) {
                VehicleCouplingPlan.require(cell.state.func_177230_c() instanceof BlockCoupler && cell.hasTileData(),
                        "Native release head changed");
                NBTTagCompound data = cell.tileData();
                data.func_74757_a("VehicleArmCouplerReleased", true);
                data.func_74778_a("CouplerStatus", "Released");
                cell = new VehicleStructure.Cell(cell.pos, cell.state, data);
            }
            cells.add(cell);
        }
        // A display-only proposal stays display-only; otherwise seat, facing and gear count carry
        // over unchanged.
        source = proposed.displayOnly ? VehicleStructure.display(cells)
                : new VehicleStructure(cells, proposed.seat, proposed.facing, proposed.gearCount);
    }

    /** A release writes receipts when the arm Coupler runtime runs or ownership is already scoped. */
    static boolean required(EntityGroundVehicle craft) {
        return VehicleArmCouplers.runtime() || craft.couplerAssociationGeneration() != null;
    }

    /** Coupler scope for views over a release proposal: the vehicle's current one. */
    static VehicleWorld.CouplerScope scope(EntityGroundVehicle craft) {
        return craft.currentCouplerScope();
    }
}
