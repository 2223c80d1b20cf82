/*
 * Draws an iris door's frame and blades by having IrisDoorMesh emit vertices into the inner
 * Writer, which transforms them with the caller's pose and writes them to a buffer from the
 * supplied MultiBufferSource. render sizes the mesh and calls setup on the writer once, then for
 * each part calls begin to pick a buffer and UV mapping before the mesh draws into it. Pose and
 * target are cleared after every render, so the writer holds neither between calls.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.render.IrisDoorMesh;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Renders iris door artwork into caller-owned vertex consumers.
 */
final class NativeIrisDoorArtwork {
  /**
   * Used whenever a material snapshot exists; UVs then map into that sprite's used area of the
   * block atlas.
   */
  private static final RenderType ATLAS = RenderType.entityCutoutNoCull(
      TextureAtlas.LOCATION_BLOCKS);
  private static final RenderType FRAME = layer("shutter_frame");
  /**
   * Indexed by artwork ordinal and blade count minus 4, covering counts 4 to 8; the DOOR row stays
   * null because DOOR draws from the atlas.
   */
  private static final RenderType[][] SKINS =
      new RenderType[IrisDoorMesh.Artwork.values().length][5];

  private static RenderType layer(String skin) {
    return RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath(
        "evmevel", "textures/iris/" + skin + ".png"));
  }

  static {
    for (IrisDoorMesh.Artwork artwork : IrisDoorMesh.Artwork.values()) {
      if (artwork == IrisDoorMesh.Artwork.DOOR) continue;
      for (int count = 4; count <= 8; count++)
        SKINS[artwork.ordinal()][count - 4] = layer(artwork.texture(count));
    }
  }

  private final IrisDoorMesh mesh = new IrisDoorMesh();
  private final Writer writer = new Writer();

  void render(NativeDoorRenderer.Bake bake, NativeDoorSettings cfg, boolean paired, boolean right,
      float progress, int columns, int rows, double size, double depth, PoseStack.Pose pose,
      MultiBufferSource buffers, int light, int overlay) {
    boolean full = cfg.fullIris();
    boolean diagonal = cfg.diagonalFrame();
    // Width doubles for a paired door, and height is two sizes per row.
    mesh.configure(size * columns * (paired ? 2 : 1), size * rows * 2, paired, right, full);
    // The horizontal origin is 0 for the right leaf of a pair, size for the left leaf and half a
    // size when unpaired; depth moves by 0.3275 for a diagonal frame on a door that does not
    // slide.
    writer.setup(pose, light, overlay, columns, rows, mesh.blockPerPixel(), size,
        paired ? right ? 0.0 : size : size * 0.5,
        depth + (diagonal && !cfg.door().sliding ? 0.3275 : 0.0));
    try {
      // Frames are skipped for a full iris; the front and interior frames use separate finish
      // choices.
      if (!full) {
        frame(bake, diagonal, false, cfg.frames().front, buffers);
        frame(bake, diagonal, true, cfg.frames().interior, buffers);
      }
      if (cfg.iris()) {
        int choice = cfg.faceTexture();
        int count = cfg.irisBlades();
        IrisDoorMesh.Artwork artwork = NativeDoorSettings.irisArtwork(choice)
            ? IrisDoorMesh.Artwork.fromChoice(ModernFinishCatalog.entry(choice).id())
            : IrisDoorMesh.Artwork.DOOR;
        // Only DOOR uses a baked atlas material; other artworks use their own texture, so
        // irisBlades must then be 4 to 8 or the SKINS lookup fails.
        var material = artwork == IrisDoorMesh.Artwork.DOOR
            ? bake.irisFace(cfg)
            : null;
        writer.begin(buffers.getBuffer(material == null
            ? SKINS[artwork.ordinal()][count - 4] : ATLAS), material);
        mesh.blades(artwork, count, progress, writer);
      }
    } finally {
      // Clearing runs even when drawing throws, so the writer keeps no reference to the caller's
      // pose or buffer.
      writer.pose = null;
      writer.target = null;
    }
  }

  private void frame(NativeDoorRenderer.Bake bake, boolean diagonal, boolean wall,
      int choice, MultiBufferSource buffers) {
    var material = bake.irisFrame(choice, wall);
    // A null material falls back to the separate frame texture with plain 0..1 UVs, and the mesh
    // is told which case applies.
    writer.begin(buffers.getBuffer(material == null ? FRAME : ATLAS), material);
    mesh.frame(wall, diagonal, material != null, writer);
  }

  private static final class Writer implements IrisDoorMesh.VertexSink {
    private final Vector3f position = new Vector3f(), normal = new Vector3f();
    private PoseStack.Pose pose; private VertexConsumer target;
    private int light, overlay, columns, rows;
    private double scaleX, scaleY, xOrigin, yOrigin, depth;
    private float u0, v0, uSpan, vSpan;

    void setup(PoseStack.Pose pose, int light, int overlay, int columns, int rows,
        double unit, double size, double xOrigin, double depth) {
      this.pose = pose; this.light = light; this.overlay = overlay;
      this.columns = columns; this.rows = rows;
      // Mesh x and y are spread across columns and rows: with unit 0.1 and 2 columns, each mesh
      // unit moves 0.05 along x.
      scaleX = unit / columns; scaleY = unit / rows;
      this.xOrigin = xOrigin; yOrigin = size; this.depth = depth;
    }

    void begin(VertexConsumer target, ProgrammableModel.MaterialSnapshot material) {
      this.target = target;
      // Without a material UVs pass through unchanged; with one they cover only the used fraction
      // of the sprite, so usedU 0.5 spans half its U range.
      if (material == null) { u0 = v0 = 0; uSpan = vSpan = 1; return; }
      var sprite = material.sprite();
      u0 = sprite.getU0(); v0 = sprite.getV0();
      uSpan = (sprite.getU1() - u0) * material.usedU();
      vSpan = (sprite.getV1() - v0) * material.usedV();
    }

    @Override public void vertex(double x, double y, double z, double u, double v,
        int shade, float nx, float ny, float nz) {
      // Position is offset by the origins and depth before the pose transform; shade is written as
      // an equal grey on all three colour channels with full alpha.
      pose.pose().transformPosition((float) (xOrigin + x * scaleX), (float) (yOrigin + y * scaleY),
          (float) (depth + z), position);
      pose.transformNormal(nx * columns, ny * rows, nz, normal);
      target.addVertex(position.x, position.y, position.z)
          .setColor(shade, shade, shade, 0xff)
          .setUv(u0 + (float) u * uSpan, v0 + (float) v * vSpan).setOverlay(overlay)
          .setLight(light).setNormal(normal.x, normal.y, normal.z);
    }
  }
}
