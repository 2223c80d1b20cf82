// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.util.EnumFacing;
import org.lwjgl.util.vector.Vector3f;

public class BlockPartRotation {
    public final Vector3f field_178344_a;
    public final EnumFacing.Axis field_178342_b;
    public final float field_178343_c;
    public final boolean field_178341_d;

    public BlockPartRotation(Vector3f origin, EnumFacing.Axis axis, float angle, boolean rescale) {
        this.field_178344_a = origin;
        this.field_178342_b = axis;
        this.field_178343_c = angle;
        this.field_178341_d = rescale;
    }
}
