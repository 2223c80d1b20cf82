/*
 * Checks that a chosen structure still carries the same native data as the original one, apart
 * from Coupler identity and release bookkeeping. validateProjection walks every cell and
 * normalises each Coupler through head. It compares arm payloads recursively through payload and
 * nested, and writes the normalised data back into both compounds before a final equality check.
 * validatePairs checks the chosen structure's heads, filtered by ownership: their identities must
 * be distinct, and heads paired in the original must still have a mate. It reads original head
 * data through originalHead, with a payload cache per arm. Every failed check goes through
 * VehicleCouplingPlan.require.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/**
 * Exact preservation of arbitrary opaque capabilities during authorized
 * external Coupler fragmentation.
 */
public final class VehicleArmCouplerFragmentReceipt {
    /**
     * Base key of a head's UUID; head checks it both as a whole and through its "Most" and "Least"
     * key pair.
     */
    private static final String ID = "CouplerControlIdentity";
    private static final String PAYLOAD = "ArmPayload";

    /**
     * Every failure is delegated to VehicleCouplingPlan.require, so it surfaces the same way as a
     * coupling-plan error.
     */
    private static void require(boolean condition, String message) {
        VehicleCouplingPlan.require(condition, message);
    }

    /** Prove combined fragments retain native cell data and own nested metadata. */
    public static void validateProjection(VehicleStructure original, VehicleStructure chosen,
                                          VehicleWorld.CouplerScope scope) {
        // When both arguments are the same object, only the scope is checked and the cell
        // comparison is skipped.
        if (original == chosen) {
            chosen.requireCouplerScope(scope);
            return;
        }
        require(scope != null, "Fragment validation requires saved external ownership");
        chosen.requireCouplerScope(scope);
        // Cell count and displayOnly must match before any check on individual cells.
        require(original.cells.size() == chosen.cells.size() && original.displayOnly == chosen.displayOnly,
            "Fragment validation footprint changed");
        // Running total of cell rows plus the cells of every arm payload, capped at 65536.
        // Example: 1000 cells and two arms of 300 payload cells each reach 1600.
        long rows = original.cells.size();
        for (VehicleStructure.Cell cell : original.cells) {
            VehicleStructure.Cell next = chosen.at(cell.pos);
            // Block states are compared by reference (==), and tile data must be present on both
            // sides or on neither.
            require(next != null && cell.state == next.state && cell.hasTileData() == next.hasTileData(),
                "Fragment validation changed native cells");
            if (!cell.hasTileData()) continue;
            NBTTagCompound own = cell.tileData();
            NBTTagCompound selected = next.tileData();
            // head edits the Coupler compounds in place and removes their association and identity
            // keys, so the equality check at the end ignores those keys.
            if (cell.state.func_177230_c() instanceof BlockCoupler) head(own, selected);
            // Only gear cells that actually hold an ArmPayload compound get the recursive payload
            // comparison.
            if (cell.state.func_177230_c() instanceof GearBlock && cell.hasTileKey(PAYLOAD, net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)) {
                require(next.hasTileKey(PAYLOAD, net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND),
                    "Fragment validation lost arm recipe");
                ArmPayload prior = ArmPayload.readForCouplerReceipt(own.func_74775_l(PAYLOAD));
                rows += prior.blocks.cells.size();
                require(rows <= 65536L, "Fragment receipt metadata exceeds bounded ownership");
                // The chosen payload is read and written back out, so both sides are compared in
                // the same serialised form.
                NBTTagCompound chosenPayload = ArmPayload.readForCouplerReceipt(
                    selected.func_74775_l(PAYLOAD)).write();
                // For a materialized payload, each Coupler cell in the recipe must also exist in
                // the original structure at its placed position, and its header must match that
                // native occurrence.
                if (prior.materialized()) {
                    for (int index = 0; index < prior.blocks.cells.size(); ++index) {
                        VehicleStructure.Cell head = prior.blocks.cells.get(index);
                        if (!(head.state.func_177230_c() instanceof BlockCoupler)) continue;
                        VehicleStructure.Cell physical = original.at(prior.placedCellPosition(cell.pos, index));
                        require(physical != null, "Original materialized head lost native occurrence");
                        VehicleArmCouplerNativeReceipt.header(head, physical);
                    }
                }
                NBTTagCompound expected;
                // First compares the stored recipes. If that throws and the payload is
                // materialized, it retries with a recipe snapshotted from the original's placed
                // cells; a mismatch on a non-materialized payload is rethrown. Each attempt gets a
                // copy of the chosen payload, because payload edits its arguments.
                try {
                    expected = payload(prior.write(), chosenPayload.func_74737_b());
                } catch (IllegalArgumentException changed) {
                    if (!prior.materialized()) throw changed;
                    expected = payload(prior.snapshotPlaced(cell.pos, original).write(), chosenPayload.func_74737_b());
                }
                // Both sides now carry the same normalised payload, so the check below tests only
                // the rest of the tile data.
                own.func_74782_a(PAYLOAD, expected);
                selected.func_74782_a(PAYLOAD, expected.func_74737_b());
            }
            // Final check for each cell: the remaining tile compounds must be equal.
            require(own.equals(selected),
                "Fragment validation changed native own data or opaque capabilities");
        }
    }

    /**
     * Compares the nested "Blocks" structure first. It then compares "PlacedBlocks" when both
     * sides have it; having it on only one side fails. Last, it requires full equality and returns
     * the original compound, which now carries the normalised nested data.
     */
    private static NBTTagCompound payload(NBTTagCompound original, NBTTagCompound chosen) {
        nested(original, chosen, "Blocks");
        require(original.func_150297_b("PlacedBlocks", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)
            == chosen.func_150297_b("PlacedBlocks", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND),
            "Fragment validation changed endpoint mapping");
        if (original.func_150297_b("PlacedBlocks", net.minecraftforge.common.util.Constants.NBT.TAG_COMPOUND)) {
            nested(original, chosen, "PlacedBlocks");
        }
        require(original.equals(chosen),
            "Fragment validation changed arm ownership or opaque header");
        return original;
    }

    private static void nested(NBTTagCompound original, NBTTagCompound chosen, String key) {
        // Each side's compound under key is read as a display structure, and cells are matched by
        // position.
        VehicleStructure originalStructure = VehicleStructure.readDisplay(original.func_74775_l(key));
        VehicleStructure chosenStructure = VehicleStructure.readDisplay(chosen.func_74775_l(key));
        require(originalStructure.cells.size() == chosenStructure.cells.size(),
            "Fragment validation changed payload count");
        List<VehicleStructure.Cell> left = new ArrayList<>();
        List<VehicleStructure.Cell> right = new ArrayList<>();
        for (VehicleStructure.Cell cell : originalStructure.cells) {
            VehicleStructure.Cell next = chosenStructure.at(cell.pos);
            // Gear cells inside a payload are rejected, so one payload cannot hold another arm.
            require(next != null && cell.state == next.state && cell.hasTileData() == next.hasTileData()
                    && !(cell.state.func_177230_c() instanceof GearBlock),
                "Fragment validation changed payload geometry");
            NBTTagCompound oldData = cell.tileData();
            NBTTagCompound newData = next.tileData();
            if (cell.state.func_177230_c() instanceof BlockCoupler) {
                // Coupler cells need tile data on both sides before head can normalise them.
                require(oldData != null && newData != null, "Missing payload Coupler data");
                head(oldData, newData);
            }
            // Objects.equals lets two cells without tile data pass.
            require(Objects.equals(oldData, newData),
                "Fragment validation changed payload own data");
            left.add(new VehicleStructure.Cell(cell.pos, cell.state, oldData));
            right.add(new VehicleStructure.Cell(next.pos, next.state, newData));
        }
        // The rebuilt structures replace the key on both sides, so the caller's whole-compound
        // equality check sees the normalised Coupler data.
        original.func_74782_a(key, VehicleStructure.display(left).write());
        chosen.func_74782_a(key, VehicleStructure.display(right).write());
    }

    private static void head(NBTTagCompound original, NBTTagCompound chosen) {
        CouplerAssociation oldAssociation = CouplerAssociationData.read(original);
        CouplerAssociation newAssociation = CouplerAssociationData.read(chosen);
        // The chosen head must carry an association and a UUID that matches the association's
        // head.
        require(newAssociation != null && chosen.func_186855_b(ID)
                && newAssociation.head.equals(chosen.func_186857_a(ID)),
            "Fragment chosen head identity unavailable");
        // Either half of the stored UUID counts as having an identity. The next check then
        // requires a complete UUID equal to the chosen head's, so the head keeps one identity.
        boolean hadIdentity = original.func_74764_b("CouplerControlIdentityMost")
            || original.func_74764_b("CouplerControlIdentityLeast");
        require(!hadIdentity || original.func_186855_b(ID)
                && original.func_186857_a(ID).equals(newAssociation.head),
            "Fragment head lifetime changed");
        // An original association is accepted only together with an identity that names the same
        // head.
        require(oldAssociation == null || hadIdentity && oldAssociation.head.equals(original.func_186857_a(ID)),
            "Original fragment proof identity mismatch");
        boolean oldReleased = original.func_74767_n("VehicleArmCouplerReleased");
        boolean newReleased = chosen.func_74767_n("VehicleArmCouplerReleased");
        // Only one release change is allowed: the original was released, and the chosen side lacks
        // the flag key and has association state 2. The original's flag is then dropped, and a
        // "Released" status becomes "Ready" when the chosen side reads "Ready", so the two compare
        // equal.
        if (oldReleased != newReleased) {
            require(oldReleased && !newReleased
                    && !chosen.func_74764_b("VehicleArmCouplerReleased")
                    && newAssociation.state == 2,
                "Fragment release state changed without chosen pair");
            original.func_82580_o("VehicleArmCouplerReleased");
            if ("Released".equals(original.func_74779_i("CouplerStatus"))
                    && "Ready".equals(chosen.func_74779_i("CouplerStatus"))) {
                original.func_74778_a("CouplerStatus", "Ready");
            }
        }
        // Association and identity keys were checked above; removing them from both compounds
        // keeps the caller's equality check from comparing them again.
        for (String key : new String[]{"VehicleArmCouplerAssociation",
            "CouplerControlIdentityMost", "CouplerControlIdentityLeast"}) {
            original.func_82580_o(key);
            chosen.func_82580_o(key);
        }
    }

    /**
     * Checks that the chosen heads have distinct identities and that the
     * original partner associations agree with the chosen pairs.
     */
    public static void validatePairs(VehicleStructure original, VehicleStructure chosen,
                                     VehicleWorld view, VehicleWorld.CouplerScope scope) {
        // With no scope the method returns without checking anything.
        if (scope == null) return;
        // Heads of the chosen structure, restricted to the scope's owner and generation.
        VehicleArmCouplers.Snapshot resolved = VehicleArmCouplers.observe(chosen, view).ownership(scope.owner, scope.generation);
        Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> current = new HashMap<>();
        Map<VehicleArmCouplers.Address, VehicleArmCouplers.Address> mates = new HashMap<>();
        Set<UUID> ids = new HashSet<>();
        Map<BlockPos, ArmPayload> cache = new HashMap<>();
        for (VehicleArmCouplers.Head head : resolved.heads) {
            // A duplicate UUID fails at once, because the set add returns false.
            require(head.association != null && ids.add(head.association.head),
                "Fragment heads need distinct chosen identities");
            current.put(head.address, head);
        }
        // Mates are stored in both directions, so a lookup from either head of a pair finds the
        // other.
        for (VehicleArmCouplerPairs.Pair pair : VehicleArmCouplerPairs.discoverForParking(resolved).pairs) {
            mates.put(pair.first.address, pair.second.address);
            mates.put(pair.second.address, pair.first.address);
        }
        // A head paired in the original (state 2) must still have a mate and must not be marked
        // released. It must also agree with its original peer on vehicle and generation.
        for (VehicleArmCouplers.Head head : resolved.heads) {
            NBTTagCompound old = originalHead(original, head.address, cache);
            CouplerAssociation oldAssociation = CouplerAssociationData.read(old);
            if (oldAssociation != null && oldAssociation.state == 2) {
                VehicleArmCouplers.Address mate = mates.get(head.address);
                require(mate != null && !old.func_74767_n("VehicleArmCouplerReleased"),
                    "Original fragment lost expected partner");
                CouplerAssociation peer = CouplerAssociationData.read(originalHead(original, mate, cache));
                require(peer != null && peer.state == 2
                        && oldAssociation.vehicle.equals(peer.vehicle)
                        && oldAssociation.generation.equals(peer.generation),
                    "Original fragment prior partners disagree");
            }
            // An arm head with no native cell and no current mate is allowed only if its original
            // association had state 1.
            if (head.address.arm != null && head.nativeCell == null && !mates.containsKey(head.address)) {
                require(oldAssociation != null && oldAssociation.state == 1,
                    "Captured legacy orphan cannot gain fragment authority");
            }
        }
    }

    private static NBTTagCompound originalHead(VehicleStructure original,
                                               VehicleArmCouplers.Address address,
                                               Map<BlockPos, ArmPayload> cache) {
        // A plain head reads its original cell's tile data directly. An arm head reads the arm's
        // payload once per arm position, through the cache, and uses the placed snapshot when the
        // payload is materialized. It then takes the head's cell from the payload blocks.
        if (address.arm == null) return original.at(address.cell).tileData();
        ArmPayload payload = cache.get(address.arm);
        if (payload == null) {
            VehicleStructure.Cell root = original.at(address.arm);
            payload = ArmPayload.readForCouplerReceipt(root.tileData().func_74775_l(PAYLOAD));
            if (payload.materialized()) payload = payload.snapshotPlaced(root.pos, original);
            cache.put(address.arm, payload);
        }
        return payload.blocks.at(address.cell).tileData();
    }

    private VehicleArmCouplerFragmentReceipt() { }
}
