/*
 * Builds a new vehicle structure from a chosen candidate, after checking every Coupler in it
 * against the prior ownership snapshot and the original structure. This covers native Coupler
 * cells and Couplers captured inside gear arm payloads, and each one is stamped with a control
 * identity and association data. partition runs three passes. First it indexes the prior heads and
 * partner pairs and checks the release set. Then it walks the candidate, validates each Coupler
 * against its original preimage and collects occurrences per address. Last it resolves one
 * identity per address and rewrites the affected cells with patched tile data. Any inconsistency
 * throws IllegalArgumentException, so a structure is returned only when every check has passed.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/**
 * Partitions a chosen candidate structure over the prior Coupler ownership domain,
 * assigning control identities to every chosen head and rejecting nested arm frames.
 */
public final class VehicleArmCouplerReceipts {
    /**
     * Base key: an identity is stored as the two tags ID + "Most" and ID + "Least", and both must
     * be present together.
     */
    private static final String ID = "CouplerControlIdentity";

    /**
     * Holds the tile data of one place where a Coupler address appears in the candidate.
     */
    private static final class Occurrence {
        final NBTTagCompound data;
        Occurrence(NBTTagCompound data) { this.data = data; }
    }

    /**
     * Candidate positions are related to prior-space positions through origin. native heads are
     * looked up from a candidate position combined with origin, and a head's native cell is mapped
     * back through origin to find its candidate cell. released names the addresses whose pairing
     * is being dropped.
     */
    public static VehicleStructure partition(VehicleArmCouplers.Snapshot prior,
            VehicleStructure original, VehicleStructure candidate, BlockPos origin, UUID owner,
            UUID generation, Set<VehicleArmCouplers.Address> released) {
        Objects.requireNonNull(prior); Objects.requireNonNull(original); Objects.requireNonNull(candidate);
        Objects.requireNonNull(origin); Objects.requireNonNull(owner); Objects.requireNonNull(generation);
        Objects.requireNonNull(released);
        VehicleArmCouplerPairs.Snapshot pairs = VehicleArmCouplerPairs.discoverForParking(prior);
        Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> heads = new HashMap<>();
        Map<BlockPos, VehicleArmCouplers.Head> nativeHeads = new HashMap<>();
        // Filled both ways from the parking pairs, so either member finds its mate.
        Map<VehicleArmCouplers.Address, VehicleArmCouplers.Address> partners = new HashMap<>();
        for (VehicleArmCouplers.Head head : prior.heads) {
            // Duplicate addresses or native cells in the prior snapshot would make ownership
            // ambiguous, so they are rejected before anything is read.
            if (heads.put(head.address, head) != null) throw new IllegalArgumentException("Duplicate prior Coupler address");
            if (head.nativeCell != null && nativeHeads.put(head.nativeCell, head) != null) {
                throw new IllegalArgumentException("Duplicate native Coupler ownership");
            }
        }
        for (VehicleArmCouplerPairs.Pair pair : pairs.pairs) {
            partners.put(pair.first.address, pair.second.address);
            partners.put(pair.second.address, pair.first.address);
        }
        // Size cap checked before the per-address partner lookups.
        if (released.size() > 32768) throw new IllegalArgumentException("Release receipt exceeds head budget");
        for (VehicleArmCouplers.Address address : released) {
            VehicleArmCouplers.Address mate = partners.get(address);
            // Releases must come as whole pairs. {A, B}, where B is A's partner, passes; {A}
            // alone, or {A, C} where C is not A's partner, fails.
            if (mate == null || !released.contains(mate)) {
                throw new IllegalArgumentException("Release receipt must name both actual prior partners");
            }
        }

        Map<VehicleArmCouplers.Address, List<Occurrence>> occurrences = new LinkedHashMap<>();
        Map<BlockPos, ArmPayload> payloads = new LinkedHashMap<>();
        Map<BlockPos, VehicleArmCouplers.Address> nativeAddresses = new HashMap<>();
        Map<BlockPos, ArmPayload> originalPayloads = new HashMap<>();
        // Budget counter: it starts at the candidate cell count and grows by each arm payload's
        // cell count. For example, 60000 cells plus a 6000-cell payload exceeds 65536 and fails.
        long metadataRows = candidate.cells.size();
        for (VehicleStructure.Cell cell : candidate.cells) {
            if (cell.state.func_177230_c() instanceof BlockCoupler) {
                VehicleArmCouplers.Head head = nativeHeads.get(cell.pos.func_177971_a(origin));
                if (head == null) throw new IllegalArgumentException("Chosen native Coupler has no prior ownership address");
                // The preimage comes from the original structure at the head's prior native cell.
                // The lock may differ only for a released head.
                validatePreimage(original.at(head.nativeCell), cell, released.contains(head.address));
                add(occurrences, head, cell.tileData());
                nativeAddresses.put(cell.pos, head.address);
            }
            if (cell.state.func_177230_c() instanceof GearBlock && cell.hasTileKey("ArmPayload", 10)) {
                ArmPayload payload = ArmPayload.readForCouplerReceipt(cell.tileData().func_74775_l("ArmPayload"));
                metadataRows += payload.blocks.cells.size();
                if (metadataRows > 65536L) throw new IllegalArgumentException("Chosen arm receipt metadata exceeds bounded ownership");
                // A payload that still has an ownership journal must be recovered first, or its
                // Couplers could not be matched to prior heads.
                if (payload.hasOwnershipJournal()) throw new IllegalArgumentException("Recover arm ownership before partitioning");
                for (VehicleStructure.Cell nested : payload.blocks.cells) {
                    // Any gear inside a payload is refused, even before its Coupler children are
                    // looked at.
                    if (nested.state.func_177230_c() instanceof GearBlock) {
                        throw new IllegalArgumentException("Nested arm frames require their own partition receipt");
                    }
                    if (!(nested.state.func_177230_c() instanceof BlockCoupler)) continue;
                    // Captured Couplers are addressed by the arm's prior-space position plus the
                    // cell position inside the payload.
                    VehicleArmCouplers.Address address = VehicleArmCouplers.Address.payloadCell(cell.pos.func_177971_a(origin), nested.pos);
                    VehicleArmCouplers.Head head = heads.get(address);
                    if (head == null) throw new IllegalArgumentException("Chosen captured Coupler has no prior ownership address");
                    // In a materialized payload, each captured Coupler must also still exist as a
                    // native cell in the candidate. That is why one address can collect two
                    // occurrences in add.
                    if (payload.materialized() && (head.nativeCell == null
                            || candidate.at(head.nativeCell.func_177973_b(origin)) == null)) {
                        throw new IllegalArgumentException("Materialized Coupler lost its native owner");
                    }
                    // Prior payloads are parsed once per arm and reused here and again in the
                    // identity pass.
                    ArmPayload priorPayload = originalPayloads.get(address.arm);
                    if (priorPayload == null) {
                        VehicleStructure.Cell root = original.at(address.arm);
                        if (root == null || !root.hasTileKey("ArmPayload", 10)) {
                            throw new IllegalArgumentException("Prior arm recipe unavailable");
                        }
                        priorPayload = ArmPayload.readForCouplerReceipt(root.tileData().func_74775_l("ArmPayload"));
                        originalPayloads.put(address.arm, priorPayload);
                    }
                    validatePreimage(priorPayload.blocks.at(address.cell), nested, released.contains(address));
                    add(occurrences, head, nested.tileData());
                }
                payloads.put(cell.pos, payload);
            }
        }

        Map<VehicleArmCouplers.Address, UUID> identities = new HashMap<>();
        Map<UUID, VehicleArmCouplers.Address> unique = new HashMap<>();
        Map<VehicleArmCouplers.Address, Boolean> paired = new HashMap<>();
        // Second pass: exactly one identity per address, fixed by the original data and every
        // chosen occurrence of that address.
        for (Map.Entry<VehicleArmCouplers.Address, List<Occurrence>> entry : occurrences.entrySet()) {
            VehicleArmCouplers.Address address = entry.getKey();
            VehicleArmCouplers.Address mate = partners.get(address);
            boolean wasReleased = released.contains(address);
            // A partner kept (not released) must also appear in the candidate, or the pair would
            // be split silently.
            if (mate != null && !wasReleased && !occurrences.containsKey(mate)) {
                throw new IllegalArgumentException("Chosen partition loses a retained Coupler partner");
            }
            // True only when a partner exists and the pair is not being released. This becomes the
            // paired flag given to patch.
            paired.put(address, mate != null && !wasReleased);
            VehicleArmCouplers.Head frozen = heads.get(address);
            NBTTagCompound originalData;
            // A null arm means a native address, whose original data is read from its prior native
            // cell.
            if (address.arm == null) {
                VehicleStructure.Cell nativeBefore = original.at(frozen.nativeCell);
                if (nativeBefore == null) throw new IllegalArgumentException("Prior native Coupler recipe unavailable");
                originalData = nativeBefore.tileData();
            } else {
                ArmPayload originalPayload = originalPayloads.get(address.arm);
                if (originalPayload == null) {
                    VehicleStructure.Cell root = original.at(address.arm);
                    if (root == null || !root.hasTileKey("ArmPayload", 10)) {
                        throw new IllegalArgumentException("Prior captured Coupler recipe unavailable");
                    }
                    originalPayload = ArmPayload.readForCouplerReceipt(root.tileData().func_74775_l("ArmPayload"));
                    originalPayloads.put(address.arm, originalPayload);
                }
                VehicleStructure.Cell originalCell = originalPayload.blocks.at(address.cell);
                if (originalCell == null) throw new IllegalArgumentException("Prior captured Coupler cell unavailable");
                originalData = originalCell.tileData();
            }
            if (originalData == null) throw new IllegalArgumentException("Prior Coupler own data unavailable");
            // Having only one of the two tags, or tags of the wrong type, counts as malformed
            // rather than absent.
            boolean originalIdentity = originalData.func_74764_b(ID + "Most") || originalData.func_74764_b(ID + "Least");
            if (originalIdentity && (!originalData.func_150297_b(ID + "Most", 4)
                    || !originalData.func_150297_b(ID + "Least", 4))) {
                throw new IllegalArgumentException("Malformed prior Coupler identity");
            }
            UUID identity = originalIdentity ? originalData.func_186857_a(ID) : null;
            // Each occurrence must carry exactly the original identity if there was one. No
            // occurrence may add one when the original had none.
            for (Occurrence occurrence : entry.getValue()) {
                NBTTagCompound data = occurrence.data;
                // A released head must show the release flag in every occurrence, not just in one
                // of them.
                if (wasReleased && !data.func_74767_n("VehicleArmCouplerReleased")) {
                    throw new IllegalArgumentException("Chosen released head lacks actual release state");
                }
                if (data.func_74764_b(ID + "Most") || data.func_74764_b(ID + "Least")) {
                    if (!data.func_150297_b(ID + "Most", 4) || !data.func_150297_b(ID + "Least", 4)) {
                        throw new IllegalArgumentException("Malformed chosen Coupler identity");
                    }
                    UUID current = data.func_186857_a(ID);
                    if (!originalIdentity || !identity.equals(current)) {
                        throw new IllegalArgumentException("Materialized Coupler identity differs from retained header");
                    }
                    identity = current;
                } else if (originalIdentity) {
                    throw new IllegalArgumentException("Chosen Coupler lost its prior identity");
                }
                // Any association proof must be scoped to the prior vehicle and generation and
                // name this identity as its head.
                CouplerAssociation proof = CouplerAssociationData.read(data);
                if (proof != null && (!proof.scope(proof.head, prior.vehicle, prior.generation)
                        || identity == null || !proof.head.equals(identity))) {
                    throw new IllegalArgumentException("Chosen Coupler proof does not match prior external receipt");
                }
            }
            // Heads that never had an identity get a fresh random one; retained identities are
            // reused unchanged.
            if (identity == null) identity = UUID.randomUUID();
            // Reusing an identity for a second address is fatal. The same address reaching this
            // point twice cannot happen, because occurrences is keyed by address.
            VehicleArmCouplers.Address previous = unique.put(identity, address);
            if (previous != null && !previous.equals(address)) {
                throw new IllegalArgumentException("Different Coupler heads share a control identity");
            }
            identities.put(address, identity);
        }

        // Third pass: build the output cells, patching only native Coupler cells and gear cells
        // with payloads.
        List<VehicleStructure.Cell> result = new ArrayList<>(candidate.cells.size());
        for (VehicleStructure.Cell cell : candidate.cells) {
            NBTTagCompound data = null;
            VehicleArmCouplers.Address nativeAddress = nativeAddresses.get(cell.pos);
            if (nativeAddress != null) {
                data = patch(cell.tileData(), nativeAddress, identities, paired, owner, generation);
            }
            ArmPayload payload = payloads.get(cell.pos);
            if (payload != null) {
                Map<BlockPos, NBTTagCompound> patches = new LinkedHashMap<>();
                // Every Coupler listed in the payload is patched under the same arm-plus-cell
                // address used during collection.
                for (VehicleStructure.Cell nested : payload.blocks.couplers) {
                    VehicleArmCouplers.Address address = VehicleArmCouplers.Address.payloadCell(cell.pos.func_177971_a(origin), nested.pos);
                    patches.put(nested.pos, patch(nested.tileData(), address, identities, paired, owner, generation));
                }
                // The cell's ArmPayload tag is replaced only when at least one captured Coupler
                // was patched.
                if (!patches.isEmpty()) {
                    data = cell.tileData();
                    data.func_74782_a("ArmPayload", payload.withCouplerAssociations(patches).write());
                }
            }
            // Cells with no patched data are reused as they are.
            result.add(data == null ? cell : new VehicleStructure.Cell(cell.pos, cell.state, data));
        }
        // Display-only candidates stay display-only; otherwise seat, facing and gear count are
        // carried over.
        return candidate.displayOnly ? VehicleStructure.display(result)
                : new VehicleStructure(result, candidate.seat, candidate.facing, candidate.gearCount);
    }

    /** Validates the full preimage: apart from the lock state and position keys, only the
     *  release state of a released head may differ. */
    private static void validatePreimage(VehicleStructure.Cell original, VehicleStructure.Cell chosen,
            boolean released) {
        // Same block, and the original state with its LOCKED value set to the chosen one must
        // equal the chosen state. Only a released head may differ at all, and then only in LOCKED.
        if (original == null || !(original.state.func_177230_c() instanceof BlockCoupler)
                || original.state.func_177230_c() != chosen.state.func_177230_c()
                || original.state.func_177226_a(BlockCoupler.LOCKED,
                        chosen.state.func_177229_b(BlockCoupler.LOCKED)) != chosen.state
                || (!released && original.state != chosen.state)) {
            throw new IllegalArgumentException("Chosen Coupler geometry changed outside release");
        }
        NBTTagCompound before = original.tileData();
        NBTTagCompound after = chosen.tileData();
        if (before == null || after == null) throw new IllegalArgumentException("Chosen Coupler original own fields unavailable");
        // The x, y and z keys are removed from both sides before comparing.
        for (String key : new String[]{"x", "y", "z"}) {
            before.func_82580_o(key);
            after.func_82580_o(key);
        }
        // For released heads the two release keys are dropped as well, so release bookkeeping is
        // the only allowed data change.
        if (released) {
            for (String key : new String[]{"VehicleArmCouplerReleased", "CouplerStatus"}) {
                before.func_82580_o(key);
                after.func_82580_o(key);
            }
        }
        if (!before.equals(after)) {
            throw new IllegalArgumentException("Chosen Coupler contents changed outside release");
        }
    }

    /**
     * Collects an occurrence under the head's address. At most two are allowed, and a second only
     * when the head has a native cell, as in native plus materialized capture. A captured-only
     * head seen twice is rejected.
     */
    private static void add(Map<VehicleArmCouplers.Address, List<Occurrence>> occurrences,
            VehicleArmCouplers.Head head, NBTTagCompound data) {
        if (data == null) throw new IllegalArgumentException("Chosen Coupler own data unavailable");
        List<Occurrence> list = occurrences.computeIfAbsent(head.address, key -> new ArrayList<>());
        if (list.size() >= 2 || (!list.isEmpty() && head.nativeCell == null)) {
            throw new IllegalArgumentException("Duplicate chosen Coupler ownership");
        }
        list.add(new Occurrence(data));
    }

    /**
     * Every patched address must have an identity resolved in the second pass. The identity is
     * written under ID before chosenPatch adds owner, generation, the DURABLE_RELEASE boundary and
     * the paired flag.
     */
    private static NBTTagCompound patch(NBTTagCompound original, VehicleArmCouplers.Address address,
            Map<VehicleArmCouplers.Address, UUID> identities, Map<VehicleArmCouplers.Address, Boolean> paired,
            UUID owner, UUID generation) {
        UUID identity = identities.get(address);
        if (identity == null) throw new IllegalArgumentException("Missing chosen Coupler identity");
        NBTTagCompound result = original.func_74737_b();
        result.func_186854_a(ID, identity);
        return CouplerAssociationData.chosenPatch(result, owner, generation,
                CouplerAssociation.Boundary.DURABLE_RELEASE, true, Boolean.TRUE.equals(paired.get(address)));
    }

    private VehicleArmCouplerReceipts() {}
}
