// Stand-in for the Dynmap mod's renderer API (no registry serves it): only what the mod calls.
package org.dynmap.renderer;

public abstract class CustomRenderer {
    protected int getMaximumTextureCount() {
        return 1;
    }

    public String[] getTileEntityFieldsNeeded() {
        return null;
    }

    public abstract RenderPatch[] getRenderPatchList(MapDataContext context);
}
