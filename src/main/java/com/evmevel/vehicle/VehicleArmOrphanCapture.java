/*
 * Checks, before an arm's orphaned coupler ownership is recaptured, that the call runs under the
 * required thread and that every captured coupler cell still matches an observed snapshot.
 * `require` checks how the craft, view and arm are installed, and checks the coupler scope. It
 * then hands over to `selected`, which can also be called directly with a scope. `selected`
 * indexes the observed heads by address and counts those on the arm's root. It then pairs each
 * captured coupler cell with a head and demands that both sides' unpaired-ownership proofs agree.
 * Success returns normally and every rejection is an exception.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/** Reauthorises selected orphan ownership against an installed body on its authoritative thread. */
final class VehicleArmOrphanCapture {
    /** Succeeds only when complete descriptors still match one live arm owner. */
    static void require(
        EntityGroundVehicle craft,
        GearTileEntity arm,
        ArmPayload captured,
        VehicleArmCouplers.Snapshot observed
    ) {
        // Thread and world failures throw IllegalStateException, while every later mismatch throws
        // IllegalArgumentException, so callers can tell a wrong-thread call from stale or
        // mismatched state.
        if (craft == null || craft.field_70170_p == null || craft.field_70170_p.field_72995_K
            || craft.field_70170_p.func_73046_m() == null
            || !craft.field_70170_p.func_73046_m().func_152345_ab())
            throw new IllegalStateException("Orphan recapture requires the owning server thread");
        // The craft must still be the entity registered under its own id, its view must point back
        // at this craft and structure, and the arm must be the exact tile object the view holds at
        // the arm's position and must report that view; a pending transfer, an ownership block or
        // an unready coupler scope also rejects.
        if (craft.field_70170_p.func_73045_a(craft.func_145782_y()) != craft || craft.structure == null
            || craft.view == null || craft.view.craft != craft || craft.view.structure != craft.structure
            || arm == null || craft.view.tiles.get(arm.func_174877_v()) != arm
            || arm.func_145831_w() != craft.view
            || craft.transferInProgress || craft.ownershipBlocked || !craft.couplerScopeReady()) {
            throw new IllegalArgumentException("Installed ready orphan owner required");
        }
        VehicleWorld.CouplerScope scope = craft.view.couplerScope();
        // The scope's owner and generation must equal the craft's current values, so a scope left
        // from an older association generation cannot authorise recapture.
        if (scope == null || !scope.owner.equals(craft.func_110124_au())
            || !scope.generation.equals(craft.couplerAssociationGeneration()))
            throw new IllegalArgumentException("Actual installed orphan scope required");
        craft.view.requireCouplerScope();
        selected(scope, arm.func_174877_v(), captured, observed);
    }

    /** Accepts only complete selections backed by the observed snapshot. */
    static void selected(
        VehicleWorld.CouplerScope scope,
        BlockPos root,
        ArmPayload captured,
        VehicleArmCouplers.Snapshot observed
    ) {
        // Only unmaterialized payloads without an ownership journal qualify, with between 1 and
        // 32768 coupler cells.
        if (scope == null || root == null || captured == null || captured.materialized()
            || captured.hasOwnershipJournal() || observed == null || captured.blocks.couplers.isEmpty()
            || captured.blocks.couplers.size() > 32768)
            throw new IllegalArgumentException("Complete unpaired recapture descriptor required");
        Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> heads = new HashMap<>();
        int selected = 0;
        for (VehicleArmCouplers.Head head : observed.heads) {
            // A repeated address would make the lookup below ambiguous, so it rejects instead of
            // overwriting.
            if (heads.put(head.address, head) != null)
                throw new IllegalArgumentException("Duplicate observed orphan address");
            if (root.equals(head.address.arm)) ++selected;
        }
        // Either no observed head is on this root or exactly as many as there are captured
        // couplers; with 3 captured couplers, 0 or 3 root heads pass and 2 throws, and the
        // per-cell lookup below then proves which heads match.
        if (selected != 0 && selected != captured.blocks.couplers.size())
            throw new IllegalArgumentException("Selected orphan ownership changed");
        for (VehicleStructure.Cell cell : captured.blocks.couplers) {
            NBTTagCompound data = cell.tileData();
            CouplerAssociation proof = CouplerAssociationData.read(data);
            VehicleArmCouplers.Head actual =
                heads.get(VehicleArmCouplers.Address.payloadCell(root, cell.pos));
            // The native-cell lookup is tried only when no head is on this root; if some are, a
            // payload-address miss leaves actual null and throws below.
            boolean nativeAlias = actual == null && selected == 0;
            BlockPos nativeCell = captured.placedCellPosition(root, captured.blocks.cells.indexOf(cell));
            if (nativeAlias) actual = heads.get(VehicleArmCouplers.Address.nativeCell(nativeCell));
            // A native match needs the head's native cell and carrier to both equal the placed
            // position, and a payload match needs the carrier to be the root; both the stored
            // proof and the live association must permit unpaired use by proof.head for this
            // scope, and the tile data's CouplerControlIdentity must equal proof.head.
            if (proof == null || actual == null || actual.nativeCell == null
                || (nativeAlias ? !nativeCell.equals(actual.nativeCell) || !nativeCell.equals(actual.carrier)
                    : !root.equals(actual.carrier))
                || actual.association == null
                || !proof.permitsUnpaired(proof.head, scope.owner, scope.generation)
                || !actual.association.permitsUnpaired(proof.head, scope.owner, scope.generation)
                || !observed.permitsUnpaired(actual)
                || !data.func_186855_b("CouplerControlIdentity")
                || !data.func_186857_a("CouplerControlIdentity").equals(proof.head))
                throw new IllegalArgumentException(
                    "Selected orphan lacks the unchanged external owner proof"
                );
        }
    }

    private VehicleArmOrphanCapture() {}
}
