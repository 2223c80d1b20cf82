// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.util.math.AxisAlignedBB;

public class Frustum implements ICamera {
    private final ClippingHelper field_78552_a;
    private double field_78550_b;
    private double field_78551_c;
    private double field_78549_d;

    public Frustum() {
        this(ClippingHelperImpl.func_78558_a());
    }

    public Frustum(ClippingHelper helper) {
        this.field_78552_a = helper;
    }

    @Override
    public void func_78547_a(double x, double y, double z) {
        this.field_78550_b = x;
        this.field_78551_c = y;
        this.field_78549_d = z;
    }

    public boolean func_78548_b(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return field_78552_a.func_78553_b(minX - field_78550_b, minY - field_78551_c, minZ - field_78549_d,
            maxX - field_78550_b, maxY - field_78551_c, maxZ - field_78549_d);
    }

    @Override
    public boolean func_78546_a(AxisAlignedBB box) {
        return func_78548_b(box.field_72340_a, box.field_72338_b, box.field_72339_c, box.field_72336_d, box.field_72337_e,
            box.field_72334_f);
    }

    // 1.21.1: without a projection every box is visible.
    public boolean isVisible(net.minecraft.world.phys.AABB box) {
        // Minecraft's own method tests the box against the view planes and can return false.
        return true;
    }
}
