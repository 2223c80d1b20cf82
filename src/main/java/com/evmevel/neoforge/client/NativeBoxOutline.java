/*
 * Replaces the block highlight with a black outline of the given box.
 */
package com.evmevel.neoforge.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

public final class NativeBoxOutline {
    public static void draw(RenderHighlightEvent.Block event, AABB box) {
        Vec3 camera = event.getCamera().getPosition();
        // Cancelling the event stops the default outline from drawing as well.
        event.setCanceled(true);
        // The box grows by 0.002 so its lines sit just outside the faces, and it is shifted by the
        // camera position into camera space.
        LevelRenderer.renderLineBox(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.lines()),
            box.inflate(0.002).move(-camera.x, -camera.y, -camera.z), 0, 0, 0, 0.4f);
    }
    private NativeBoxOutline() {}
}
