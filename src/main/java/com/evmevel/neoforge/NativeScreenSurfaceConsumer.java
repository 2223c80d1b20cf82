/*
 * Defines the callback that draws one fragment's content once the baked mesh has placed the
 * surface, so each binding can have its own emitter.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenRenderPlan;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenFamily;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4fc;

/**
 * Emits the content of one screen surface fragment. {@link #MISSING} throws when a
 * fragment needs an emitter that is not installed.
 */
@FunctionalInterface
public interface NativeScreenSurfaceConsumer {
    NativeScreenSurfaceConsumer MISSING = (
            binding,
            visual,
            state,
            slot,
            content,
            transform,
            poses,
            buffers,
            light,
            overlay,
            time
    ) -> {
                // The first lambda parameter, named binding, is the fragment, and its string form
                // goes into the message.
                throw new IllegalStateException("Screen " + binding + " emitter is not installed");
            };

    /**
     * Implementations combine ownerPoses with pixelToOwner to place content given in the quad's
     * pixel space.
     */
    void emit(
            NativeScreenRenderPlan.Fragment fragment,
            NativeScreenEntity.Visual visual,
            ScreenFamily.State state,
            int slot,
            ScreenSurface.Quad content,
            Matrix4fc pixelToOwner,
            PoseStack ownerPoses,
            MultiBufferSource buffers,
            int packedLight,
            int overlay,
            long controlTime
    );
}
