// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.MapItemRenderer;

public class EntityRenderer {
    private final MapItemRenderer field_147709_v = new MapItemRenderer();
    private boolean lightmapEnabled;

    public void func_175072_h() {
        lightmapEnabled = false;
    }

    public void func_180436_i() {
        lightmapEnabled = true;
    }

    public void func_78478_c() {
    }

    public void func_78473_a(float partialTicks) {
    }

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
