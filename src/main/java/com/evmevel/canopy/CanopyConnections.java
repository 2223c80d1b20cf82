/*
 * Decides whether one canopy piece counts as joined to a neighbour, from both pieces' kinds,
 * lengths, facings and mounts plus the offset between them. connects rejects a peer with a
 * different mount, or one that is absent or not a constituent, then ORs six contact rules.
 * cutsRoof reports whether a kind is one of the two opening kinds.
 */
package com.evmevel.canopy;

/** Contact predicates between canopy pieces. */
public final class CanopyConnections
{
    private CanopyConnections()
    {
    }

    private static boolean opening(String kind)
    {
        return "canopy".equals(kind) || "long_canopy".equals(kind);
    }

    private static int x(int facing)
    {
        // Facing 4 steps -1 on x and 5 steps +1; every other facing gives 0.
        return facing == 4 ? -1 : facing == 5 ? 1 : 0;
    }

    private static int z(int facing)
    {
        return facing == 2 ? -1 : facing == 3 ? 1 : 0;
    }

    public static boolean connects(int bit, String selfKind, int selfLength, int selfFacing,
            int selfMount, String peerKind, int peerLength, int peerFacing, int peerMount,
            int dx, int dy, int dz, boolean peerConstituent)
    {
        // Only the single bits 1, 2, 4 and 8 are accepted; bit 8 is the only value any rule below
        // tests for.
        if (bit != 1 && bit != 2 && bit != 4 && bit != 8)
            throw new IllegalArgumentException("Canopy contact bit");
        if (peerKind == null || !peerConstituent || selfMount != peerMount)
            return false;

        boolean self256 = "regular_canopy_glass".equals(selfKind);
        boolean peer256 = "regular_canopy_glass".equals(peerKind);
        // Same-kind pieces connect when they face the same way, and regular_canopy_glass joins its
        // own kind whatever the facings; selfKind must be non-null here.
        boolean sameFamilyAndFacing = selfKind.equals(peerKind)
                && (self256 || peerFacing == selfFacing);

        // The peer's facing step scaled by its length, e.g. facing 5 with length 3 gives (3, 0).
        int px = peerFacing == 4 ? -peerLength : peerFacing == 5 ? peerLength : 0;
        int pz = peerFacing == 2 ? -peerLength : peerFacing == 3 ? peerLength : 0;
        int sx = selfFacing == 4 ? -selfLength : selfFacing == 5 ? selfLength : 0;
        int sz = selfFacing == 2 ? -selfLength : selfFacing == 3 ? selfLength : 0;
        boolean angledOverRegular = bit == 8 && selfKind.startsWith("angled_") && peer256;
        // The offset must equal the peer's length vector exactly, on one level: with px = 3, only
        // dx = 3, dy = 0, dz = 0 passes.
        boolean regularMeetsAngled = self256 && peerKind.startsWith("angled_")
                && dx - px == 0 && dy == 0 && dz - pz == 0;
        boolean regularMeetsOpening = self256 && opening(peerKind)
                && dx - px == 0 && dy == 0 && dz - pz == 0;
        boolean openingUnderAngled = opening(selfKind) && bit == 8 && peer256;
        // facing ^ 1 pairs 2 with 3 and 4 with 5. Example: selfFacing 5, selfLength 2, peerFacing
        // 4, peerLength 3 gives sx = 2 and needs dx + 2 = -2, so dx = -4 with dy = dz = 0.
        boolean openingBehindOpening = opening(selfKind) && bit == 8 && opening(peerKind)
                && (peerFacing ^ 1) == selfFacing
                && dx + x(selfFacing) * (peerLength - 1) == -sx && dy == 0
                && dz + z(selfFacing) * (peerLength - 1) == -sz;

        return sameFamilyAndFacing || angledOverRegular || regularMeetsAngled
                || regularMeetsOpening || openingUnderAngled || openingBehindOpening;
    }

    public static boolean cutsRoof(String constituentKind)
    {
        return opening(constituentKind);
    }
}
