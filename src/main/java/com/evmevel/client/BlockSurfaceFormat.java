package com.evmevel.client;

import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;

/**
 * Selects the vertex format used for block surfaces: the standard block format when it
 * already carries normals, otherwise the same layout with a normal element added.
 */
final class BlockSurfaceFormat {
    /**
     * Element order fixes each element's byte offset, so vertex writers must emit fields in
     * exactly this order.
     */
    private static final VertexFormat NORMALS = new VertexFormat()
        .func_181721_a(DefaultVertexFormats.field_181713_m)
        .func_181721_a(DefaultVertexFormats.field_181714_n)
        .func_181721_a(DefaultVertexFormats.field_181715_o)
        .func_181721_a(DefaultVertexFormats.field_181716_p)
        .func_181721_a(DefaultVertexFormats.field_181717_q)
        .func_181721_a(DefaultVertexFormats.field_181718_r);

    /**
     * Both branches return one shared instance, so repeated calls yield the same format object.
     */
    static VertexFormat get() {
        return DefaultVertexFormats.field_176600_a.func_177350_b()
            ? DefaultVertexFormats.field_176600_a : NORMALS;
    }

    private BlockSurfaceFormat() {}
}
