// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.MapRenderer;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final MapRenderer mapRenderer = new MapRenderer();
    private float darkenWorldAmount;

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public static ShaderInstance getParticleShader() {
        return null;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    /** How far the world is darkened (by a boss, 0 to 1); nothing darkens it here unless set. */
    public float getDarkenWorldAmount(float partialTick) {
        return darkenWorldAmount;
    }

    public void setDarkenWorldAmount(float amount) {
        darkenWorldAmount = amount;
    }
}
