// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/** One face of an element: the side it is culled against (or null), its tint index, texture reference and UVs. */
public record BlockElementFace(Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
    public static final int NO_TINT = -1;
}
