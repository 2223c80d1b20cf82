// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.Map;
import net.minecraft.util.EnumFacing;
import org.lwjgl.util.vector.Vector3f;

public class BlockPart {
    public final Vector3f field_178241_a;
    public final Vector3f field_178239_b;
    public final Map<EnumFacing, BlockPartFace> field_178240_c;
    public final BlockPartRotation field_178237_d;
    public final boolean field_178238_e;

    public BlockPart(Vector3f from, Vector3f to, Map<EnumFacing, BlockPartFace> faces, BlockPartRotation rotation,
            boolean shade) {
        this.field_178241_a = from;
        this.field_178239_b = to;
        this.field_178240_c = faces;
        this.field_178237_d = rotation;
        this.field_178238_e = shade;
        for (Map.Entry<EnumFacing, BlockPartFace> e : faces.entrySet()) {
            e.getValue().field_178243_e.func_178349_a(func_178236_a(e.getKey()));
        }
    }

    // The texture area a face covers when its JSON names no uv: the box projected onto that face.
    private float[] func_178236_a(EnumFacing facing) {
        Vector3f f = field_178241_a, t = field_178239_b;
        switch (facing) {
            case DOWN: return new float[] {f.x, 16.0F - t.z, t.x, 16.0F - f.z};
            case UP: return new float[] {f.x, f.z, t.x, t.z};
            case NORTH: return new float[] {16.0F - t.x, 16.0F - t.y, 16.0F - f.x, 16.0F - f.y};
            case SOUTH: return new float[] {f.x, 16.0F - t.y, t.x, 16.0F - f.y};
            case WEST: return new float[] {f.z, 16.0F - t.y, t.z, 16.0F - f.y};
            default: return new float[] {16.0F - t.z, 16.0F - t.y, 16.0F - f.z, 16.0F - f.y};
        }
    }
}
