/*
 * Holds a fixed, insertion-ordered table of propulsion block definitions that is filled once when
 * the class loads. For each emitter family it registers a plain block, a hexagonal variant and
 * four wedge corners, and it adds three standalone blocks. Lookup by id either returns an entry or
 * throws, and values() exposes the whole table read-only.
 */
package com.evmevel.propulsion;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Static table of propulsion block definitions keyed by id. */
public final class PropulsionDefinition {
    /**
     * Kept in insertion order, so values() lists the families first, in declaration order.
     */
    private static final Map<String, PropulsionDefinition> DEFINITIONS;
    public final String id;
    public final String family;
    public final int shape;
    public final int corner;
    public final int maxConnected;
    public final int defaultFacing;
    public final float depth;

    static {
        Map<String, PropulsionDefinition> all = new LinkedHashMap<>();
        String[] emitters = {"rocket_thruster", "ion_drive", "plasma_vent", "impulse_engine"};
        // Each family yields six entries: plain (shape 0, up to 8 connected), hexagonal (shape 1,
        // up to 3) and four wedges (shape 2, 0 connected), for 24 in total.
        for (String family : emitters) {
            add(all, new PropulsionDefinition(family, family, 0, 0, 8, 2, 1.0F));
            add(all, new PropulsionDefinition(family + "_hexagonal", family, 1, 0, 3, 2, 1.0F));
            for (int corner = 0; corner < 4; corner++) {
                add(all, new PropulsionDefinition(wedgeId(family, corner), family, 2, corner, 0, 2, 1.0F));
            }
        }
        // Standalone blocks have an empty family, default facing 1 and their own depths, bringing
        // the table to 27 ids.
        add(all, new PropulsionDefinition("antigravity_plate", "", 0, 0, 4, 1, 0.25F));
        add(all, new PropulsionDefinition("repulsor_array", "", 0, 0, 4, 1, 0.5F));
        add(all, new PropulsionDefinition("vertical_hover_thruster", "", 0, 0, 4, 1, 1.0F));
        // Wrapped as read-only after filling, so no lookup can change the table.
        DEFINITIONS = Collections.unmodifiableMap(all);
    }

    private PropulsionDefinition(String id, String family, int shape, int corner,
            int maxConnected, int defaultFacing, float depth) {
        this.id = id;
        this.family = family;
        this.shape = shape;
        this.corner = corner;
        this.maxConnected = maxConnected;
        this.defaultFacing = defaultFacing;
        this.depth = depth;
    }

    private static void add(Map<String, PropulsionDefinition> all, PropulsionDefinition value) {
        // put replaces an earlier entry with the same id.
        all.put(value.id, value);
    }

    public static PropulsionDefinition of(String id) {
        PropulsionDefinition result = DEFINITIONS.get(id);
        if (result == null) {
            // Unknown ids fail fast instead of returning null.
            throw new IllegalArgumentException("Unknown propulsion block " + id);
        }
        return result;
    }

    public static Collection<PropulsionDefinition> values() {
        return DEFINITIONS.values();
    }

    public static String wedgeId(String family, int corner) {
        if (corner < 0 || corner > 3) {
            throw new IllegalArgumentException("Engine wedge corner");
        }
        // Corner 0 keeps the bare stem: e.g. ion_drive with corner 0 is ion_drive_wedge, and with
        // corner 2 it is ion_drive_wedge_top_right.
        String stem = family + "_wedge";
        if (corner == 1) {
            stem += "_bottom_right";
        } else if (corner == 2) {
            stem += "_top_right";
        } else if (corner == 3) {
            stem += "_top_left";
        }
        return stem;
    }
}
