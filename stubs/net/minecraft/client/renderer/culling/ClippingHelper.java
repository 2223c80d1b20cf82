// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.culling;

// Without a projection every box is inside the view.
public class ClippingHelper {
    public boolean func_78553_b(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return true;
    }
}
