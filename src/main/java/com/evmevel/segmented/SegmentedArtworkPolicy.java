/*
 * Holds the fixed gate and tile identifier lists and answers lookups on them: kind-to-identifier
 * conversion that rejects out-of-range kinds, and identifier tests for gate index, translucency,
 * segmented-only membership and complexity.
 */
package com.evmevel.segmented;

/** Segmented-only artwork policy backed by shared texture registry identifiers. */
public final class SegmentedArtworkPolicy {
    public static final String CATEGORY = "Doors/Segmented";

    private static final String[] GATES = {"segmented_gate_picket", "segmented_gate_industrial",
            "segmented_gate_lattice"};
    private static final String[] TILES = {"segmented_tile_raised_black_panels",
            "segmented_tile_ribbed_blue_steel", "segmented_tile_spiral_aluminum_glazing"};

    public static String gateId(int kind) {
        // Valid kinds are 0 to 2; anything else throws instead of clamping.
        if (kind < 0 || kind >= GATES.length) throw new IllegalArgumentException("Segmented gate kind");
        return GATES[kind];
    }

    public static String tileId(int kind) {
        if (kind < 0 || kind >= TILES.length) throw new IllegalArgumentException("Segmented tile kind");
        return TILES[kind];
    }

    /**
     * Linear search returning the gate index 0 to 2, or -1 for unknown or null ids; segmentedOnly
     * and complex test the result with >= 0.
     */
    public static int gate(String id) {
        for (int i = 0; i < GATES.length; i++) if (GATES[i].equals(id)) return i;
        return -1;
    }

    public static boolean translucent(String id) {
        // Only the third tile, the spiral aluminum glazing, counts as translucent.
        return TILES[2].equals(id);
    }

    public static boolean segmentedOnly(String id) {
        if (gate(id) >= 0) return true;
        for (String tile : TILES) if (tile.equals(id)) return true;
        return false;
    }

    public static boolean complex(String id) {
        return gate(id) >= 0 || translucent(id);
    }

    public static boolean legacyGeneral(String id) {
        return "segmented_door_panel".equals(id) || "segmented_door_panel_light".equals(id);
    }

    private SegmentedArtworkPolicy() {
    }
}
