/*
 * Entry points for building a native panel mesh, both forwarding to SegmentedPanelMesh.nativeBody.
 */
package com.evmevel.segmented;

public final class SegmentedNativePanelMesh {
    private SegmentedNativePanelMesh() {}

    public static void build(int variant, int part, boolean highEdge,
            SegmentedPanelMesh.Texture body, SegmentedPanelMesh.Texture edge,
            SegmentedPanelMesh.Sink out) {
        // The texture-only form passes gate 0 and a Surface that holds body twice with 1.0 and
        // false.
        build(variant, part, 0, highEdge,
            new SegmentedPanelMesh.Surface(body, body, 1.0, false), edge, out);
    }

    public static void build(int variant, int part, int gate, boolean highEdge,
            SegmentedPanelMesh.Surface body, SegmentedPanelMesh.Texture edge,
            SegmentedPanelMesh.Sink out) {
        SegmentedPanelMesh.nativeBody(variant, part, gate, highEdge, body, edge, out);
    }
}
