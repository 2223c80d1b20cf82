/*
 * Registers two block-format screen shaders and builds the RenderTypes that draw screen content
 * and frames, cached by texture, frame flag and bias flag. Each shader's load callback stores the
 * new instance and clears the cache. type() refuses to build anything until both instances are
 * stored. Frame types use the frame shader, translucent blending and a stronger polygon offset
 * than biased content types.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class NativeScreenLayers {
 private static ShaderInstance content;
 private static ShaderInstance frame;
 /**
  * Access-ordered map: once it holds more than 4096 entries, the least recently used type is
  * evicted.
  */
 private static final Map<Key, RenderType> TYPES = new LinkedHashMap<>(32, .75F, true) {
  protected boolean removeEldestEntry(Map.Entry<Key, RenderType> entry) { return size() > 4096; }
 };
 private NativeScreenLayers() {}
 public static void registerShaders(RegisterShadersEvent event) throws IOException {
  ResourceLocation content = ResourceLocation.fromNamespaceAndPath("evmevel", "screen_content");
  event.registerShader(new ShaderInstance(event.getResourceProvider(), content, DefaultVertexFormat.BLOCK),
   value -> { NativeScreenLayers.content = value; TYPES.clear(); });
  // On load, the frame shader's AlphaCutoff uniform is set to 0.01 before the instance is stored.
  event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("evmevel", "screen_frame"), DefaultVertexFormat.BLOCK),
   value -> { value.getUniform("AlphaCutoff").set(.01F); NativeScreenLayers.frame = value; TYPES.clear(); });
 }
 /**
  * Extends RenderType only to reach the protected create method and the shard constants used in
  * make.
  */
 private static final class Types extends RenderType {
  private Types() { super("evmevel_screen", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, false, false, () -> {}, () -> {}); }
  static RenderType make(Key key) {
   // A negative polygon offset pulls fragments toward the viewer; frames (-6) are pulled further
   // than biased content (-4), so a frame drawn at the same depth wins.
   float factor = key.frame ? -6F : -4F;
   // Setup applies the offset; teardown resets it to zero and disables it, so later draws are
   // unaffected.
   RenderStateShard.LayeringStateShard layering = key.bias || key.frame
    ? new RenderStateShard.LayeringStateShard("evmevel_screen_bias",
     () -> { RenderSystem.polygonOffset(factor, factor); RenderSystem.enablePolygonOffset(); },
     () -> { RenderSystem.polygonOffset(0F, 0F); RenderSystem.disablePolygonOffset(); })
    : NO_LAYERING;
   return RenderType.create("evmevel_screen", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, true, false,
    RenderType.CompositeState.builder()
     .setShaderState(new RenderStateShard.ShaderStateShard(() -> key.frame ? NativeScreenLayers.frame : NativeScreenLayers.content))
     .setTextureState(new RenderStateShard.TextureStateShard(key.texture, false, false))
     .setTransparencyState(key.frame ? TRANSLUCENT_TRANSPARENCY : NO_TRANSPARENCY)
     .setCullState(NO_CULL).setLightmapState(LIGHTMAP).setLayeringState(layering)
     .setWriteMaskState(COLOR_DEPTH_WRITE).setOutputState(MAIN_TARGET)
     .createCompositeState(false));
  }
 }
 static RenderType type(ResourceLocation texture, boolean frame, boolean bias) {
  // Throws until both shader load callbacks have run.
  if (content == null || NativeScreenLayers.frame == null) throw new IllegalStateException("Screen shaders were not prepared");
  return TYPES.computeIfAbsent(new Key(texture, frame, bias), Types::make);
 }
 static RenderType body() { return type(TextureAtlas.LOCATION_BLOCKS, false, false); }
 /**
  * Record equality over all three fields makes this the cache key.
  */
 private record Key(ResourceLocation texture, boolean frame, boolean bias) {}
}
