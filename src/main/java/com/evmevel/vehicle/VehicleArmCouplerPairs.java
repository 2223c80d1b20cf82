/*
 * Finds which observed Coupler heads are joined. pair walks every unordered pair of locked heads,
 * keeps those that meet by position and facing, and refuses any head with two partners. The three
 * discover methods all delegate to pair, so live, parking and receipt callers share one rule. Each
 * returned Snapshot keeps the input heads beside an unmodifiable pair list.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pairs the observed Coupler heads of a vehicle: two locked heads pair when their endpoints meet
 * and their faces point at each other, as two locked Couplers facing each other do in the world.
 */
public final class VehicleArmCouplerPairs {
    /** Endpoints closer than this meet. */
    static final double CONTACT = 1.0e-4;
    /** Normals whose dot product is below this face each other. */
    static final double OPPOSED = -1.0 + 1.0e-6;

    private VehicleArmCouplerPairs() {}

    public static final class Pair {
        /** The head observed first. */
        public final VehicleArmCouplers.Head first;
        public final VehicleArmCouplers.Head second;

        Pair(VehicleArmCouplers.Head first, VehicleArmCouplers.Head second) {
            this.first = first;
            this.second = second;
        }
    }

    public static final class Snapshot {
        public final VehicleArmCouplers.Snapshot heads;
        public final List<Pair> pairs;

        Snapshot(VehicleArmCouplers.Snapshot heads, List<Pair> pairs) {
            this.heads = heads;
            this.pairs = Collections.unmodifiableList(pairs);
        }
    }

    /** Pairs for the live topology. */
    public static Snapshot discover(VehicleArmCouplers.Snapshot heads) {
        return pair(heads);
    }

    /** Pairs for parking and release planning; the same contact rule. */
    public static Snapshot discoverForParking(VehicleArmCouplers.Snapshot heads) {
        return pair(heads);
    }

    /** Pairs of a geometry-only receipt snapshot. */
    public static Snapshot discoverForNativeReceipt(VehicleArmCouplers.Snapshot geometry) {
        return pair(geometry);
    }

    private static Snapshot pair(VehicleArmCouplers.Snapshot snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("Coupler snapshot required");
        List<VehicleArmCouplers.Head> heads = snapshot.heads;
        // mate[i] holds the index of head i's partner, or -1; a second contact for either head
        // throws rather than picking one.
        int[] mate = new int[heads.size()];
        java.util.Arrays.fill(mate, -1);
        List<Pair> pairs = new ArrayList<>();
        for (int i = 0; i < heads.size(); i++) {
            VehicleArmCouplers.Head a = heads.get(i);
            if (!a.locked) continue;
            // j starts after i, so each pair is tested once and a head is never tested against
            // itself.
            for (int j = i + 1; j < heads.size(); j++) {
                VehicleArmCouplers.Head b = heads.get(j);
                if (!b.locked || !meet(a, b)) continue;
                // A head touching two partners leaves the pairing undecided.
                if (mate[i] >= 0 || mate[j] >= 0)
                    throw new IllegalArgumentException("Ambiguous Coupler pairing");
                mate[i] = j;
                mate[j] = i;
                pairs.add(new Pair(a, b));
            }
        }
        return new Snapshot(snapshot, pairs);
    }

    static boolean meet(VehicleArmCouplers.Head a, VehicleArmCouplers.Head b) {
        // Two heads at the same address never pair, even if their geometry would match.
        if (a.address.equals(b.address)) return false;
        double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        // Distances are compared squared, so heads at most 1e-4 apart meet. Normals (1,0,0) and
        // (-1,0,0) give a dot product of -1, below OPPOSED, while perpendicular normals give 0 and
        // fail.
        return dx * dx + dy * dy + dz * dz <= CONTACT * CONTACT
            && a.nx * b.nx + a.ny * b.ny + a.nz * b.nz <= OPPOSED;
    }
}
