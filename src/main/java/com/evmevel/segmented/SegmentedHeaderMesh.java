/*
 * Emits the quads of a thin rectangular bar, or of a side post, as textured vertices into a sink.
 * emit picks a box from direction, mode and bullseye, then walks its six faces using the FACES
 * corner templates and NORMALS. It cuts each face at whole-block lines, turns points and normals
 * by a quarter-turn count about the block centre, and offsets them by x, y and z.
 */
package com.evmevel.segmented;

public final class SegmentedHeaderMesh {
    private static final double H = 128.0 / 2048.0;
    private SegmentedHeaderMesh() {}
    private static final double[][][] FACES = {
        {{0,-.5,H},{0,-.5,-H},{1,-.5,-H},{1,-.5,H}},{{0,.5,-H},{0,.5,H},{1,.5,H},{1,.5,-H}},
        {{1,-.5,-H},{0,-.5,-H},{0,.5,-H},{1,.5,-H}},{{0,-.5,H},{1,-.5,H},{1,.5,H},{0,.5,H}},
        {{0,-.5,-H},{0,-.5,H},{0,.5,H},{0,.5,-H}},{{1,-.5,H},{1,-.5,-H},{1,.5,-H},{1,.5,H}}};
    private static final int[][] NORMALS = {{0,-1,0},{0,1,0},{0,0,-1},{0,0,1},{-1,0,0},{1,0,0}};
    public static void emit(int direction, int mode, int bullseye, int column, int columns,
            int rotation, double x, double y, double z, SegmentedPanelMesh.Texture edge, SegmentedPanelMesh.Sink out) {
        // Direction 0 with mode 0 draws nothing, and directions 2 and 3 draw only on the first or
        // the last column.
        if (direction == 0 && mode == 0) return;
        if ((direction == 2 && column != 0) || (direction == 3 && column != columns - 1)) return;
        double x0 = 0, x1 = 1, z0 = 0.877, z1 = 1.002;
        if (direction == 1) { z0 = 1 - bullseye - 0.002; z1 = z0 + 256.0 / 2048.0; }
        if (direction >= 2) {
            x0 = direction == 2 ? -0.002 : 0.877; x1 = x0 + 256.0 / 2048.0;
            z0 = 1 - bullseye; z1 = 1;
        }
        // Modes 1 and 2 move the 0.25-thick depth band 13/32 toward either side; mode 1 gives
        // 0.375 - 0.40625 = -0.03125 up to 0.21875.
        double mid = mode == 1 ? -13.0 / 32.0 : mode == 2 ? 13.0 / 32.0 : 0;
        double y0 = .375 + mid, y1 = .625 + mid;
        for (int f = 0; f < 6; f++) {
            // Index 0 of min and max is across, 1 is height and 2 is depth: faces 0 and 1
            // (vertical normals) span across and depth, faces 2 and 3 span across and height, and
            // faces 4 and 5 span depth and height.
            int uAxis = f < 4 ? 0 : 2, vAxis = f < 2 ? 2 : 1;
            double[] min = {x0, z0, y0}, max = {x1, z1, y1};
            // Each face is split at whole-block boundaries so its texture coordinates stay within one tile.
            for (int block = (int) Math.floor(min[uAxis]); block < (int) Math.ceil(max[uAxis]); block++)
                for (int layer = (int) Math.floor(min[vAxis]); layer < (int) Math.ceil(max[vAxis]); layer++) {
                    // For direction 2 the across range -0.002 to 0.123 yields blocks -1 and 0;
                    // block -1 keeps only -0.002 to 0, so its u is 0.998 * 16 = 15.968.
                    double bu0 = Math.max(block, min[uAxis]), bu1 = Math.min(block + 1, max[uAxis]);
                    double bv0 = Math.max(layer, min[vAxis]), bv1 = Math.min(layer + 1, max[vAxis]);
                    for (int v = 0; v < 4; v++) {
                        double[] src = FACES[f][v]; double px = src[0] == 0 ? x0 : x1, py = src[1] < 0 ? z0 : z1, pz = src[2] < 0 ? y0 : y1;
                        double bu = uAxis == 0 ? (src[0] > 0 ? bu1 : bu0) : (src[2] > 0 ? bu1 : bu0);
                        double bv = vAxis == 1 ? (src[1] > 0 ? bv1 : bv0) : (src[2] > 0 ? bv1 : bv0);
                        double[] out3 = {px, py, pz}; out3[uAxis] = bu; out3[vAxis] = bv; px = out3[0]; py = out3[1]; pz = out3[2];
                        // Rotations 1 to 3 turn points and normals by quarter turns about the
                        // block's vertical centre line, and any other value leaves them unturned.
                        double wx = rotation == 1 ? pz : rotation == 2 ? 1 - px : rotation == 3 ? 1 - pz : px;
                        double wz = rotation == 1 ? 1 - px : rotation == 2 ? 1 - pz : rotation == 3 ? px : pz;
                        double nx = rotation == 1 ? NORMALS[f][2] : rotation == 2 ? -NORMALS[f][0] : rotation == 3 ? -NORMALS[f][2] : NORMALS[f][0];
                        double nz = rotation == 1 ? -NORMALS[f][0] : rotation == 2 ? -NORMALS[f][2] : rotation == 3 ? NORMALS[f][0] : NORMALS[f][2];
                        // Height-based v is flipped, so higher points get smaller v.
                        out.vertex(x + wx, y + py, z + wz, edge.u((bu - block) * 16), edge.v((vAxis == 1 ? 1 - (bv - layer) : bv - layer) * 16),
                            (float) nx, NORMALS[f][1], (float) nz);
                    }
                }
        }
    }
}
