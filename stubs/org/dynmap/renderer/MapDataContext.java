// Stand-in for the Dynmap mod's renderer API (no registry serves it): only what the mod calls.
package org.dynmap.renderer;

public interface MapDataContext {
    RenderPatchFactory getPatchFactory();

    DynmapBlockState getBlockType();

    DynmapBlockState getBlockTypeAt(int xOffset, int yOffset, int zOffset);

    Object getBlockTileEntityField(String field);

    Object getBlockTileEntityFieldAt(String field, int xOffset, int yOffset, int zOffset);

    int getX();

    int getY();

    int getZ();
}
