// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.MapItemRenderer;

public class EntityRenderer {
    private final MapItemRenderer field_147709_v = new MapItemRenderer();
    private boolean lightmapEnabled;

    public void func_175072_h() {
        // Flag only; the game also toggles the GL lightmap unit.
        lightmapEnabled = false;
    }

    public void func_180436_i() {
        lightmapEnabled = true;
    }

    public void func_78478_c() {
    }

    // getMouseOver: the block the view looks at within the controller's reach (a miss past it); entities are not picked.
    public void func_78473_a(float partialTicks) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        net.minecraft.entity.Entity view = mc.func_175606_aa();
        if (view == null || mc.field_71441_e == null || mc.field_71442_b == null) return;
        mc.field_71476_x = view.func_174822_a(mc.field_71442_b.func_78757_d(), partialTicks);
        mc.field_147125_j = null;
    }

    /**
     * Empty; the game renders the world, hand and screen here.
     */
    public void func_181560_a(float partialTicks, long finishTimeNano) {
    }

    public MapItemRenderer func_147701_i() {
        return field_147709_v;
    }

    private void func_78467_g(float partialTicks) {
    }

    private void func_78468_a(int startCoords, float partialTicks) {
    }

    private void func_78466_h(float partialTicks) {
    }
}
