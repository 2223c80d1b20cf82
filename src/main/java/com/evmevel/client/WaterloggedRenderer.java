/*
 * Draws a tile's contained fluids at the render offset x, y, z from the surfaces of its
 * waterlogged mesh entry. Each of the two fluid layers emits its own surfaces as quads into one
 * buffer, with a tint, a shade from the surface normal and light sampled at or beside the block.
 * `cameraMaterial` decides whether a surface is also emitted reversed so it shows from inside the
 * fluid. GL state changed for drawing is restored in a `finally` block.
 */
package com.evmevel.client;

import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.RenderFluidPresence;
import com.evmevel.blocks.WaterloggedParts;

import java.util.List;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.biome.BiomeColorHelper;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.opengl.GL11;

/**
 * Draws a part's contained fluids from its waterlogged surface mesh. Water takes
 * the biome tint, other fluids their own color; fluids with a block take that
 * block's packed light.
 */
public final class WaterloggedRenderer {
  /** The static still-texture sprite for {@code fluid}. */
  static TextureAtlasSprite sprite(FluidStack fluid) {
    return Minecraft.func_71410_x().func_147117_R()
        .func_110572_b(fluid.getFluid().getStill(fluid).toString());
  }

  public static void render(TileEntity tile, double x, double y, double z) {
    ContainedFluids fluids = WaterloggedParts.data(tile);
    // Nothing is drawn without fluid data, a wet part or any surfaces.
    if (fluids == null || !RenderFluidPresence.wet(tile)) return;
    WaterloggedSurfaceMesh.Entry fluidEntry = WaterloggedSurfaceMesh.entry(tile);
    List<WaterloggedSurfaceMesh.Surface> mesh = fluidEntry.mesh;
    if (mesh.isEmpty()) return;

    // the medium the camera is in decides which faces are also drawn from inside
    Material viewMedium = cameraMaterial();
    // Saved so the lightmap coordinates and depth mask can be restored afterwards.
    float oldBrightX = OpenGlHelper.lastBrightnessX;
    float oldBrightY = OpenGlHelper.lastBrightnessY;
    boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    GlStateManager.func_179094_E();
    GlStateManager.func_179137_b(x, y, z);
    try {
      Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
      // Depth writes are off while the blended fluid is drawn.
      GlStateManager.func_179132_a(false);
      GlStateManager.func_179147_l();
      // Color uses source alpha and one-minus-source-alpha; alpha uses one and zero.
      GlStateManager.func_179120_a(770, 771, 1, 0);
      GlStateManager.func_179140_f();
      // Back faces are culled, which is why faces seen from inside are emitted a second time,
      // reversed.
      GlStateManager.func_179089_o();
      GlStateManager.func_179131_c(1f, 1f, 1f, 1f);

      Tessellator tess = Tessellator.func_178181_a();
      BufferBuilder wr = tess.func_178180_c();
      // GL quads (mode 7) in the block surface format, with all layers sharing one draw.
      wr.func_181668_a(7, BlockSurfaceFormat.get());
      // Layer index `layer` selects the fluid and the surfaces whose `side` equals it; an empty
      // layer is skipped.
      for (int layer = 0; layer < 2; layer++) {
        FluidStack fluid = fluidEntry.fluids[layer];
        if (fluid == null) continue;
        Fluid fluidType = fluid.getFluid();
        TextureAtlasSprite sprite = sprite(fluid);
        // Water takes the biome water color with full alpha; other fluids use their own color,
        // alpha included.
        int color = fluidType == FluidRegistry.WATER
            ? 0xFF000000 | BiomeColorHelper.func_180288_c(tile.func_145831_w(), tile.func_174877_v())
            : fluidType.getColor(fluid);
        for (WaterloggedSurfaceMesh.Surface surface : mesh) {
          if (surface.side != layer) continue;
          Vec3d normal = surface.normal;
          // Directional shade: +y gives 1.0, -y gives 0.5, ±x gives 0.6 and ±z gives 0.8, mixed by
          // the squared components.
          float shade = (float) (normal.field_72450_a * normal.field_72450_a * 0.6
              + normal.field_72448_b * normal.field_72448_b * (normal.field_72448_b < 0 ? 0.5 : 1.0)
              + normal.field_72449_c * normal.field_72449_c * 0.8);
          // Top and unbounded surfaces take light at the block itself; other boundaries take it
          // from the neighbor across that face.
          BlockPos lightPos = surface.boundary == null || surface.boundary == EnumFacing.UP
              ? tile.func_174877_v() : tile.func_174877_v().func_177972_a(surface.boundary);
          // Fluids without a block use combined world light with their luminosity; others use
          // their block's default state's packed light.
          int light = fluidType.getBlock() == null
              ? tile.func_145831_w().func_175626_b(lightPos, fluidType.getLuminosity(fluid))
              : fluidType.getBlock().func_176223_P().func_185889_a(tile.func_145831_w(), lightPos);
          emit(wr, sprite, surface, color, shade, light, normal, false);
          // Top faces always get a reversed copy. Side or bottom faces get one only when they are
          // neither unbounded nor DOWN, and the fluid's block material equals the camera's medium.
          if (surface.boundary != EnumFacing.UP && (surface.boundary == null
              || surface.boundary == EnumFacing.DOWN || fluidType.getBlock() == null
              || fluidType.getBlock().func_176223_P().func_185904_a() != viewMedium)) continue;
          // top faces, and side faces when the camera is in the same medium, are
          // also drawn reversed so they are visible from inside the fluid
          emit(wr, sprite, surface, color, shade, light, normal.func_186678_a(-1.0), true);
        }
      }
      tess.func_78381_a();
    } finally {
      // Lighting is re-enabled and blending disabled here whatever they were before the call.
      GlStateManager.func_179132_a(depthWrite);
      GlStateManager.func_179089_o();
      GlStateManager.func_179145_e();
      GlStateManager.func_179084_k();
      GlStateManager.func_179117_G();
      GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
      OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, oldBrightX, oldBrightY);
      GlStateManager.func_179121_F();
    }
  }

  private static Material cameraMaterial() {
    Minecraft mc = Minecraft.func_71410_x();
    Entity view = mc.func_175606_aa();
    // With no view entity or world the camera counts as in air.
    if (view == null || mc.field_71441_e == null) return Material.field_151579_a;
    float partial = mc.func_184121_ak();
    Material eye = ActiveRenderInfo
        .func_186703_a(mc.field_71441_e, view, partial).func_185904_a();
    // Only water and lava are refined; other materials are returned as they are.
    if (eye != Material.field_151586_h && eye != Material.field_151587_i) return eye;
    // In a block that holds contained fluid, the camera counts as in air when it
    // has no fluid at its point or sits above the fluid's surface height there.
    Vec3d position = ActiveRenderInfo.func_178806_a(view, partial);
    BlockPos at = new BlockPos(position);
    if (!WaterloggedParts.supports(mc.field_71441_e.func_180495_p(at))) return eye;
    FluidStack held = WaterloggedParts.atPoint(mc.field_71441_e, at, position);
    // Heights are compared relative to the block: a camera at y 64.7 in block 64 above a fluid
    // height of 0.5 gives 0.7 > 0.5, so it counts as in air.
    if (held == null || position.field_72448_b - at.func_177956_o()
        > ContainedFluidHeights.height(mc.field_71441_e, at,
            held.getFluid(), position.field_72450_a - at.func_177958_n(), position.field_72449_c - at.func_177952_p()))
      return Material.field_151579_a;
    return eye;
  }

  /** Emits a surface as one quad, or as a fan of quads each repeating its last vertex. */
  private static void emit(BufferBuilder wr, TextureAtlasSprite sprite,
                           WaterloggedSurfaceMesh.Surface surface, int color, float shade, int light,
                           Vec3d normal, boolean invertNormal) {
    int count = surface.vertices.length;
    // Four vertices form one quad, emitted in order 3, 2, 1, 0 when reversed.
    if (count == 4) {
      for (int i = 0; i < 4; i++) {
        vertex(wr, sprite, surface.axis, surface.vertices[invertNormal ? 3 - i : i],
            color, shade, light, normal);
      }
    } else {
      // Other counts fan out from vertex 0 into degenerate quads (v0, vi, vi+1, vi+1); five
      // vertices give three quads, and fewer than three give none.
      for (int i = 1; i + 1 < count; i++) {
        vertex(wr, sprite, surface.axis, surface.vertices[0], color, shade, light, normal);
        vertex(wr, sprite, surface.axis, surface.vertices[invertNormal ? i + 1 : i],
            color, shade, light, normal);
        vertex(wr, sprite, surface.axis, surface.vertices[invertNormal ? i : i + 1],
            color, shade, light, normal);
        vertex(wr, sprite, surface.axis, surface.vertices[invertNormal ? i : i + 1],
            color, shade, light, normal);
      }
    }
  }

  /** One vertex with shaded color, sprite UV, lightmap UV and normal. */
  private static void vertex(BufferBuilder wr, TextureAtlasSprite sprite, int axis, Vec3d point,
                             int color, float shade, int light, Vec3d normal) {
    // Planar UVs: `s` is z for axis 0 and x otherwise; `t` is z for axis 1 and 1 - y otherwise.
    // Both are scaled to the sprite's 0–16 range.
    double s = axis == 0 ? point.field_72449_c : point.field_72450_a;
    double t = axis == 1 ? point.field_72449_c : 1.0 - point.field_72448_b;
    double scale = 16.0;
    // RGB is scaled by the shade while alpha is not; the packed light is split into its upper and
    // lower 16 bits.
    wr.func_181662_b(point.field_72450_a, point.field_72448_b, point.field_72449_c)
        .func_181666_a(((color >> 16) & 0xFF) * shade / 255.0f, ((color >> 8) & 0xFF) * shade / 255.0f,
            (color & 0xFF) * shade / 255.0f, (color >>> 24) / 255.0f)
        .func_187315_a(sprite.func_94214_a(s * scale), sprite.func_94207_b(t * scale))
        .func_187314_a((light >> 16) & 0xFFFF, light & 0xFFFF)
        .func_181663_c((float) normal.field_72450_a, (float) normal.field_72448_b,
            (float) normal.field_72449_c)
        .func_181675_d();
  }
}
