/*
 * Holds the fixed list of canopy kind identifiers.
 */
package com.evmevel.neoforge.canopy;

import java.util.List;

public final class NativeCanopyKinds {
    /**
     * List.of gives an immutable list of eleven ids that cannot be changed at runtime.
     */
    public static final List<String> IDS = List.of(
            "angled_front_1x1",
            "angled_front_1x2",
            "canopy",
            "long_canopy",
            "regular_canopy_glass",
            "front_canopy_glass",
            "large_front_canopy_glass",
            "space_visor_2x1",
            "space_visor_3x1",
            "space_visor_5x1",
            "space_visor_5x1_double_height"
    );

    private NativeCanopyKinds() {}
}
