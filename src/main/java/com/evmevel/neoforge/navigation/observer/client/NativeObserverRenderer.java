/*
 * Draws formed Observer block entities from meshes built out of baked models, plus a flat
 * power-port quad under the structure. bake runs after model baking and swaps in an immutable map
 * of the three meshes while enforcing a retained-byte budget. render and preview draw nothing
 * until that map is complete. render moves to the layout pivot, orients for facing, optionally
 * flips the body, scales it per design, then swings the dish rotor about its hub using a shared
 * VisualClock that clearClock replaces on level unload.
 */
package com.evmevel.neoforge.navigation.observer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.animation.VisualClock;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.neoforge.builders.client.NativeBuilderModel;
import com.evmevel.neoforge.builders.client.NativeBuilderModelCache;
import com.evmevel.neoforge.builders.client.NativeBuilderRenderer;
import com.evmevel.neoforge.navigation.observer.NativeObserverDesigns;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

/** Builder-compatible placement, anchor centering, and orientation for fixed Observer bodies. */
public final class NativeObserverRenderer implements BlockEntityRenderer<NativeObserverEntity> {
  /**
   * Shared by every renderer instance, so all observers sample one time base.
   */
  private static VisualClock clock = new VisualClock();
  /**
   * Empty until the first successful bake. If bake throws partway, the previous map stays in place
   * because the new one is only assigned at the end.
   */
  private static Map<String, NativeBuilderModel> MESHES = Map.of();
  /**
   * preview selects entries by their first path segment, so that segment must equal a design id.
   */
  public static final List<String> MODELS =
      List.of(
          "standalone_dish/scanning/parts/static",
          "standalone_dish/scanning/parts/rotor",
          "standalone_antenna/scanning/complete");

  public static ResourceLocation model(String id) {
    return ResourceLocation.parse("evmevel:block/navigation_observers/" + id);
  }

  public static void bake(Map<ModelResourceLocation, BakedModel> models) {
    var next = new HashMap<String, NativeBuilderModel>();
    long bytes = 0;
    for (String id : MODELS) {
      BakedModel m = models.get(ModelResourceLocation.standalone(model(id)));
      // A missing model fails the whole bake instead of leaving a partial set of meshes.
      if (m == null) throw new IllegalStateException("Missing observer mesh " + id);
      NativeBuilderModel mesh = new NativeBuilderModel(m);
      bytes += mesh.retainedBytes();
      // The budget counts all meshes together: their summed retainedBytes may not exceed 4 × 1024
      // × 1024 = 4,194,304.
      if (bytes > 4L * 1024L * 1024L)
        throw new IllegalStateException("Observer mesh generation byte budget");
      next.put(id, mesh);
    }
    MESHES = Map.copyOf(next);
  }

  public static void clearClock() {
    clock = new VisualClock();
  }

  public NativeObserverRenderer(BlockEntityRendererProvider.Context c) {}

  @Override
  public void render(
      NativeObserverEntity tile,
      float partial,
      PoseStack poses,
      MultiBufferSource buffers,
      int light,
      int overlay) {
    // Size 3 equals MODELS.size(), so nothing is drawn before a successful bake.
    if (tile.inert() || !tile.formed() || tile.getLevel() == null || MESHES.size() != 3) return;
    NativeObserverDesigns.Design d = tile.design();
    CoreLayout l = tile.layout();
    double now = clock.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    poses.pushPose();
    try {
      // The port quad is drawn before any transform, so its coordinates stay relative to the block
      // origin rather than the pivot.
      drawPort(tile, poses, buffers, l, light, overlay);
      poses.translate(-l.pivotX(), 0.0F, -l.pivotZ());
      NativeBuilderRenderer.orient(poses, tile.facing(), d.width(), d.depth());
      if (tile.inverted()) {
        // Translate then mirror maps y to 1 − y, so y=0 lands at 1 and y=1 at 0, flipping the body
        // within its first block layer.
        poses.translate(0.0F, 1.0F, 0.0F);
        poses.scale(1.0F, -1.0F, 1.0F);
      }
      float scale = (float) ObserverScale.linearScale(d.id(), d.width());
      poses.scale(scale, scale, scale);
      var target = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
      if (d.id().equals("standalone_dish")) {
        MESHES.get("standalone_dish/scanning/parts/static").emit(poses.last(), target, light, overlay);
        // Translate, rotate, translate back: the rotor turns about the vertical axis through (1.5,
        // 0.125, 1.5) in mesh units.
        poses.translate(1.5, 0.125, 1.5);
        // The low 16 bits of the key give a phase in [0, 80); for example 0x8000 gives 32768 /
        // 65536 × 80 = 40.
        double phase =
            (tile.key().getLeastSignificantBits() & 0xffffL) / 65_536.0 * 80.0;
        // Swing is ±55 degrees with a period of 160 clock units, so a phase of 40 shifts it by a
        // quarter turn of the cycle. A non-scanning dish rests at 0.
        poses.mulPose(
            Axis.YP.rotationDegrees(
                (float)
                    (tile.scanning()
                        ? 55.0 * Math.sin((now + phase) * Math.PI / 80.0)
                        : 0.0)));
        poses.translate(-1.5, -0.125, -1.5);
        MESHES.get("standalone_dish/scanning/parts/rotor").emit(poses.last(), target, light, overlay);
      } else {
        MESHES.get("standalone_antenna/scanning/complete").emit(poses.last(), target, light, overlay);
      }
    } finally {
      poses.popPose();
    }
  }

  public static void preview(
      NativeObserverDesigns.Design design, PoseStack poses, MultiBufferSource buffers, int light) {
    // Same completeness guard as render, written against MODELS.
    if (MESHES.size() != MODELS.size()) return;
    poses.pushPose();
    try {
      // Centres the design's width × height × depth box on the origin in unscaled units before the
      // scale applies.
      poses.translate(-design.width() / 2.0, -design.height() / 2.0, -design.depth() / 2.0);
      float scale = (float) ObserverScale.linearScale(design.id(), design.width());
      poses.scale(scale, scale, scale);
      var target = buffers.getBuffer(NativeBuilderModelCache.LAYER);
      int overlay = OverlayTexture.NO_OVERLAY;
      for (String id : MODELS) {
        // The trailing slash stops a design id from matching another id that merely begins with
        // the same text.
        if (id.startsWith(design.id() + "/"))
          MESHES.get(id).emit(poses.last(), target, light, overlay);
      }
    } finally {
      poses.popPose();
    }
  }

  private static void drawPort(
      NativeObserverEntity tile,
      PoseStack poses,
      MultiBufferSource buffers,
      CoreLayout layout,
      int light,
      int overlay) {
    TextureAtlasSprite sprite =
        Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(
                ResourceLocation.parse(
                    "evmevel:blocks/resource_ports/power_in_"
                        + (tile.powered() ? "on" : "off")));
    var output = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
    PoseStack.Pose pose = poses.last();
    BlockPos port = tile.powerPort();
    BlockPos origin = tile.getBlockPos();
    // Adding 0.5 centres the quad on the port block. y sits 0.0005 below the port block's floor so
    // the quad does not share a plane with that face.
    float x = port.getX() - origin.getX() + 0.5F;
    float z = port.getZ() - origin.getZ() + 0.5F;
    float y = port.getY() - origin.getY() - 0.0005F;
    // A half-size of 0.375 makes a 0.75-block square, leaving 0.125 uncovered at each edge.
    float r = 0.375F;
    // Corners run (−,−), (+,−), (+,+), (−,+) with matching sprite UV corners, forming one quad.
    portVertex(output, pose, x - r, y, z - r, sprite.getU0(), sprite.getV0(), light, overlay);
    portVertex(output, pose, x + r, y, z - r, sprite.getU1(), sprite.getV0(), light, overlay);
    portVertex(output, pose, x + r, y, z + r, sprite.getU1(), sprite.getV1(), light, overlay);
    portVertex(output, pose, x - r, y, z + r, sprite.getU0(), sprite.getV1(), light, overlay);
  }

  private static void portVertex(
      VertexConsumer target,
      PoseStack.Pose pose,
      float x,
      float y,
      float z,
      float u,
      float v,
      int light,
      int overlay) {
    // The normal points down, toward the side seen from below.
    target.addVertex(pose, x, y, z).setColor(0xffffffff).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, -1.0F, 0.0F);
  }

  @Override
  public int getViewDistance() {
    return 96;
  }

  @Override
  public AABB getRenderBoundingBox(NativeObserverEntity t) {
    NativeObserverDesigns.Design d = t.design();
    // minmax joins the unit boxes of the first and last cells, covering the whole structure, and
    // then 0.75 is added on every side.
    return new AABB(t.cell(0, 0, 0))
        .minmax(new AABB(t.cell(d.width() - 1, d.height() - 1, d.depth() - 1)))
        .inflate(0.75);
  }
}
