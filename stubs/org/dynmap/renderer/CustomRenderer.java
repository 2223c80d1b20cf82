// Stand-in for the Dynmap mod's renderer API (no registry serves it): only what the mod calls.
package org.dynmap.renderer;

import java.util.List;

public abstract class CustomRenderer {
    protected int getMaximumTextureCount() {
        return 1;
    }

    public String[] getTileEntityFieldsNeeded() {
        return null;
    }

    public abstract RenderPatch[] getRenderPatchList(MapDataContext context);

    /** Six outward patches of a box, faces bottom, top, north, south, west, east, textured by patchIndex. */
    protected void addBox(RenderPatchFactory rpf, List<RenderPatch> list, double xmin, double xmax, double ymin, double ymax,
            double zmin, double zmax, int[] patchIndex) {
        double[][] planes = {
            {0, ymin, 0, 1, ymin, 0, 0, ymin, 1, xmin, xmax, zmin, zmax},
            {0, ymax, 0, 0, ymax, 1, 1, ymax, 0, zmin, zmax, xmin, xmax},
            {0, 0, zmin, 0, 1, zmin, 1, 0, zmin, ymin, ymax, xmin, xmax},
            {0, 0, zmax, 1, 0, zmax, 0, 1, zmax, xmin, xmax, ymin, ymax},
            {xmin, 0, 0, xmin, 0, 1, xmin, 1, 0, zmin, zmax, ymin, ymax},
            {xmax, 0, 0, xmax, 1, 0, xmax, 0, 1, ymin, ymax, zmin, zmax}};
        for (int face = 0; face < 6; face++) {
            if (patchIndex != null && face < patchIndex.length && patchIndex[face] < 0) continue;
            double[] p = planes[face];
            RenderPatch patch = rpf.getPatch(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10],
                    p[11], p[11], p[12], p[12], RenderPatchFactory.SideVisible.TOP,
                    patchIndex == null || face >= patchIndex.length ? 0 : patchIndex[face]);
            if (patch != null) list.add(patch);
        }
    }
}
