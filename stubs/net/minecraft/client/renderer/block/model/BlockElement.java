// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.Map;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** A cuboid of a block model, in sixteenths of a block: from, to, its faces, rotation and shading. */
public class BlockElement {
    public final Vector3f from;
    public final Vector3f to;
    public final Map<Direction, BlockElementFace> faces;
    public final BlockElementRotation rotation;
    public final boolean shade;

    public BlockElement(Vector3f from, Vector3f to, Map<Direction, BlockElementFace> faces, BlockElementRotation rotation,
            boolean shade) {
        // Faces without UVs are not filled in here; Minecraft's constructor gives them the
        // defaults from uvsByFace.
        this.from = from;
        this.to = to;
        this.faces = faces;
        this.rotation = rotation;
        this.shade = shade;
    }

    /** The default UVs of a face: the element's extent projected onto that face. */
    public float[] uvsByFace(Direction face) {
        return switch (face) {
            case DOWN -> new float[] {from.x(), 16F - to.z(), to.x(), 16F - from.z()};
            case UP -> new float[] {from.x(), from.z(), to.x(), to.z()};
            case NORTH -> new float[] {16F - to.x(), 16F - to.y(), 16F - from.x(), 16F - from.y()};
            case SOUTH -> new float[] {from.x(), 16F - to.y(), to.x(), 16F - from.y()};
            case WEST -> new float[] {from.z(), 16F - to.y(), to.z(), 16F - from.y()};
            case EAST -> new float[] {16F - to.z(), 16F - to.y(), 16F - from.z(), 16F - from.y()};
        };
    }
}
