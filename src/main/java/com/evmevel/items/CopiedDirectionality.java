/*
 * Lists what copying settings must leave out so a pasted block keeps its own orientation.
 * ignoreProperty() flags block-state properties by type or name; strip() passes each directional
 * setting name to a removal callback.
 */
package com.evmevel.items;

import java.util.function.Consumer;

/** Directional settings and block-state properties that copied settings leave out. */
public final class CopiedDirectionality {
    private static final String[] SETTINGS = {
        "switch_rotation", "ramp_direction", "stair_roll", "trapdoor_cover_facing",
        "trapdoor_rotation_flipped", "placement_ceiling", "placement_ceiling_position",
        "placement_wall_position"
    };

    private CopiedDirectionality() {}

    /** True for directional block-state properties that copying ignores. */
    public static boolean ignoreProperty(String name, boolean facingType, boolean axisType) {
        // Any facing-typed or axis-typed property is ignored whatever its name; the name checks
        // cover the remaining properties.
        return facingType || axisType || name.equals("facing") || name.equals("rotation")
                || name.equals("rotated") || name.equals("hinge") || name.equals("inverted")
                || name.equals("half");
    }

    public static void strip(Consumer<String> remove) {
        for (String name : SETTINGS) remove.accept(name);
    }
}
