// Stand-in for the Dynmap mod's renderer API (no registry serves it): only what the mod calls.
package org.dynmap.renderer;

public interface RenderPatch {
    int getTextureIndex();
}
