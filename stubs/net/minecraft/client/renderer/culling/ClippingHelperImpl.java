// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.culling;

public class ClippingHelperImpl extends ClippingHelper {
    private static final ClippingHelperImpl field_78563_e = new ClippingHelperImpl();

    public static ClippingHelper func_78558_a() {
        field_78563_e.func_78560_b();
        return field_78563_e;
    }

    /**
     * This is empty, while Minecraft loads the frustum planes from the matrices.
     */
    public void func_78560_b() {
    }
}
