/*
 * Compares vertex formats by their layout, so two separately built but equal formats count as the
 * same.
 */
package com.evmevel.client;

import net.minecraft.client.renderer.vertex.VertexFormat;

/** Vertex format comparison by layout rather than identity. */
public final class VertexFormats {
    private VertexFormats() {
    }

    /** Whether both formats hold the same elements in the same order (null matches only null). */
    public static boolean same(VertexFormat a, VertexFormat b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // The integer sizes must match first, then the element lists must be equal in order.
        return a.func_177338_f() == b.func_177338_f() && a.func_177343_g().equals(b.func_177343_g());
    }
}
