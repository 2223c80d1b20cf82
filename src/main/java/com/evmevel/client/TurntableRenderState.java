/*
 * Saves OpenGL state around turntable drawing and puts it back on close, for use in
 * try-with-resources. Field initializers read the lighting, culling, blend, alpha and depth
 * settings, the blend factors, the bound texture, the active unit and the last lightmap
 * coordinates. These reads happen before the constructor pushes all attributes. close pops them,
 * then sends every saved value back through GlStateManager, so its cached view matches the real GL
 * state again.
 */
package com.evmevel.client;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public final class TurntableRenderState implements AutoCloseable {
	/**
	 * Field initializers run before the constructor body, so these reads capture the state before
	 * glPushAttrib.
	 */
	private final boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
	private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
	private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
	private final boolean alpha = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
	private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
	private final boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
	private final int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
	private final int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
	private final int dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
	private final int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
	private final int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
	private final int alphaFunc = GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC);
	private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
	private final float alphaRef = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
	/**
	 * Taken from OpenGlHelper's last recorded lightmap coordinates, not from a GL query.
	 */
	private final float u = OpenGlHelper.lastBrightnessX, v = OpenGlHelper.lastBrightnessY;
	private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);

	/**
	 * Each instance must be closed exactly once, after any attribute pushes made inside it are
	 * popped, since glPopAttrib restores the most recent push.
	 */
	public TurntableRenderState() { GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS); }

	@Override
	public void close() {
		// Switching to the other unit and back makes GlStateManager issue the real call instead of
		// skipping it as already current.
		GL11.glPopAttrib(); GlStateManager.func_179138_g(activeTexture == OpenGlHelper.field_77478_a ? OpenGlHelper.field_77476_b : OpenGlHelper.field_77478_a); GlStateManager.func_179138_g(activeTexture);
		// Each toggle sets the opposite value first, so GlStateManager's cache cannot drop the
		// final call, which applies the saved value.
		if (lighting) { GlStateManager.func_179140_f(); GlStateManager.func_179145_e(); } else { GlStateManager.func_179145_e(); GlStateManager.func_179140_f(); }
		if (cull) { GlStateManager.func_179129_p(); GlStateManager.func_179089_o(); } else { GlStateManager.func_179089_o(); GlStateManager.func_179129_p(); }
		if (blend) { GlStateManager.func_179084_k(); GlStateManager.func_179147_l(); } else { GlStateManager.func_179147_l(); GlStateManager.func_179084_k(); }
		if (alpha) { GlStateManager.func_179118_c(); GlStateManager.func_179141_d(); } else { GlStateManager.func_179141_d(); GlStateManager.func_179118_c(); }
		if (depth) { GlStateManager.func_179097_i(); GlStateManager.func_179126_j(); } else { GlStateManager.func_179126_j(); GlStateManager.func_179097_i(); }
		// Same pattern for the depth write mask: the inverse first, then the saved value.
		GlStateManager.func_179132_a(!mask); GlStateManager.func_179132_a(mask);
		// Setting ONE, ZERO first forces the saved factors to be sent even if the cache already
		// holds them.
		GlStateManager.func_179120_a(GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_ZERO); GlStateManager.func_179120_a(src, dst, srcA, dstA);
		GlStateManager.func_179092_a(GL11.GL_ALWAYS, 0.0F); GlStateManager.func_179092_a(alphaFunc, alphaRef);
		GlStateManager.func_179143_c(GL11.GL_ALWAYS); GlStateManager.func_179143_c(depthFunc);
		// Reads each unit's real binding and enable flag with raw GL after the pop, then replays
		// them through GlStateManager with the same toggle pattern.
		for (int slot = 0; slot < 2; slot++) {
			int unit = slot == 0 ? OpenGlHelper.field_77478_a : OpenGlHelper.field_77476_b; GL13.glActiveTexture(unit);
			int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D); boolean on = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
			GlStateManager.func_179138_g(unit == OpenGlHelper.field_77478_a ? OpenGlHelper.field_77476_b : OpenGlHelper.field_77478_a); GlStateManager.func_179138_g(unit);
			if (on) { GlStateManager.func_179090_x(); GlStateManager.func_179098_w(); } else { GlStateManager.func_179098_w(); GlStateManager.func_179090_x(); }
			// Binding 0 first forces the saved texture to be rebound and recorded in the cache.
			GlStateManager.func_179144_i(0); GlStateManager.func_179144_i(bound); }
		// Returns to the saved unit and resets the cached colour before setting white.
		GlStateManager.func_179138_g(activeTexture); GlStateManager.func_179117_G(); GlStateManager.func_179131_c(1, 1, 1, 1);
		// Restores the saved lightmap coordinates on the second texture unit.
		OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, u, v);
	}
}
