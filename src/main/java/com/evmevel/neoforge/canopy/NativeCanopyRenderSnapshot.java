/*
 * Render inputs checked on construction: the kind must be known, facing 2 to 5, width 1 to 9 and
 * mask 0 to 15. Roof bits must lie within mask, so mask 5 allows roof 4 but rejects roof 2.
 */
package com.evmevel.neoforge.canopy;

import java.util.Objects;
import java.util.Set;

/** Validated, immutable render inputs of a canopy block. */
public record NativeCanopyRenderSnapshot(String kind, int facing, int width, int mask, int roof,
                                         boolean centered, NativeCanopySettings settings) {
    private static final Set<String> KINDS = Set.copyOf(NativeCanopyKinds.IDS);

    public NativeCanopyRenderSnapshot {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(settings);
        if (!KINDS.contains(kind) || facing < 2 || facing > 5 || width < 1 || width > 9 || mask < 0 || mask > 15
                || roof < 0 || (roof & ~mask) != 0)
            throw new IllegalArgumentException("Canopy render facts");
    }
}
