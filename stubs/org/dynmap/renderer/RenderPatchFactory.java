// Stand-in for the Dynmap mod's renderer API (no registry serves it): only what the mod calls.
package org.dynmap.renderer;

public interface RenderPatchFactory {
    enum SideVisible { TOP, BOTTOM, BOTH }

    RenderPatch getPatch(double x0, double y0, double z0, double xu, double yu, double zu,
            double xv, double yv, double zv, double uMin, double uMax, double vMin, double vMinAtUMax,
            double vMax, double vMaxAtUMax, SideVisible side, int texture);

    RenderPatch getRotatedPatch(RenderPatch patch, int xRotation, int yRotation, int zRotation, int texture);
}
