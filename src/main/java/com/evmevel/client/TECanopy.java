/*
 * Draws canopy tile entities. For each tile, a Prepared entry holds its posed faces, split into
 * opaque, glass and display groups, plus two vertex buffers. CACHE finds that entry by tile, and
 * BUFFERS lists every entry so cleanup and invalidate can free GPU memory. renderPass rebuilds an
 * entry when the face source, settings key, facing, width or display support changes. It reorients
 * faces when the opening progress changes and, on the translucent pass, sorts glass faces
 * farthest-first from the camera. drawCached uploads a buffer only when it is marked dirty and
 * otherwise tessellates directly.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

/** Renders canopy faces, sorting translucent faces back to front. */
public final class TECanopy
    extends TileEntitySpecialRenderer<TileEntityCanopy> {
  /**
   * Per-tile posed faces and vertex buffers, rebuilt when the geometry
   * inputs change.
   */
  private static final class Prepared {
    /**
     * Compared by identity, so a new list from baseFaces forces a rebuild even when its contents
     * are equal.
     */
    List<CanopyMesh.Face> source;
    /**
     * Last list returned by posed; only a different instance makes renderPass re-split the faces.
     */
    List<CanopyMesh.Face> drawable;
    String settings;
    CanopyRenderGeometry geometry;
    EnumFacing facing;
    int width;
    /**
     * NaN never equals any progress value, so the first frame after a rebuild or re-split always
     * reorients the faces.
     */
    double progress = Double.NaN;
    final List<DrawFace> opaque = new ArrayList<>();
    final List<DrawFace> glass = new ArrayList<>();
    final List<CanopyMesh.Face> displays = new ArrayList<>();
    final VertexBuffer solidBuffer =
        new VertexBuffer(DefaultVertexFormats.field_181712_l);
    final VertexBuffer glassBuffer =
        new VertexBuffer(DefaultVertexFormats.field_181712_l);
    /**
     * Both flags start true so the first buffered draw uploads the vertices.
     */
    boolean solidDirty = true;
    boolean glassDirty = true;
    boolean displaysEnabled;
    /**
     * Glass faces in the order last uploaded; a different sort result marks the glass buffer
     * dirty.
     */
    DrawFace[] glassOrder;
    /**
     * Weak, so cleanup can detect a collected tile while the entry does not keep it alive.
     */
    WeakReference<TileEntityCanopy> owner;

    void delete() {
      solidBuffer.func_177362_c();
      glassBuffer.func_177362_c();
    }
  }

  /**
   * Keys are weak, but BUFFERS holds entries strongly, so a buffer outlives its CACHE entry until
   * cleanup or invalidate deletes it.
   */
  private static final Map<TileEntityCanopy, Prepared> CACHE =
      new WeakHashMap<>();
  private static final Map<String, TextureAtlasSprite> SPRITES =
      new HashMap<>();
  /**
   * Identity set of every live entry, whatever its equals behaviour, so each buffer can be found
   * and deleted.
   */
  private static final Set<Prepared> BUFFERS =
      Collections.newSetFromMap(new IdentityHashMap<>());

  /** Drops GPU data for removed or unloaded canopies. */
  static void cleanup() {
    Iterator<Prepared> it =
        BUFFERS.iterator();
    while (it.hasNext()) {
      Prepared p = it.next();
      TileEntityCanopy tile = p.owner.get();
      // A tile inside a VehicleWorld is checked against that world's parent, so vehicle canopies
      // are kept while the parent is the client's current world.
      if (tile == null || tile.func_145837_r()
          || (tile.func_145831_w() instanceof
          VehicleWorld
              ? ((
          VehicleWorld)
                  tile. func_145831_w()).parent
              : tile.func_145831_w())
          != Minecraft.func_71410_x().
          field_71441_e) {
        p.delete();
        // Removal goes through the iterator because the loop is still iterating BUFFERS.
        it.remove();
        if (tile != null) CACHE.remove(tile);
      }
    }
  }

  /**
   * Drops every buffer, entry and sprite; the next renderPass rebuilds each entry and looks
   * sprites up again.
   */
  static void invalidate() {
    for (Prepared p : BUFFERS) p.delete();
    BUFFERS.clear();
    CACHE.clear();
    SPRITES.clear();
  }

  @Override
  public void func_192841_a(TileEntityCanopy tile, double x, double y, double z,
      float partial, int stage, float alpha) {
    if (GlazingRenderOrder.handle(tile, x, y, z, partial, stage, alpha)) return;
    renderPass(tile, x, y, z, partial, stage, alpha,
        MinecraftForgeClient.getRenderPass());
  }

  void renderPass(TileEntityCanopy tile, double x, double y, double z,
      float partial, int stage, float alpha, int pass) {
    // A chunk-rendered tile draws only its display faces here; its other faces are skipped below.
    boolean chunk = tile.chunkRendered();
    boolean displaysEnabled = tile.large.hasDisplay()
        && OpenGlHelper.func_148822_b();
    if (chunk && !displaysEnabled) return;
    // Glass is drawn on pass 1 only for tiles that are not chunk-rendered and whose settings allow
    // translucency.
    if (pass == 1 && (chunk || !tile.large.mayRenderTranslucent()))
      return;
    if (tile.block() == null || !tile.draws()) return;
    // Interpolated between ticks: previous 0.2, progress 0.6 and partial 0.5 give 0.4. A closed
    // canopy uses 0.
    double progress = tile.opening()
        ? tile.previous + (tile.progress - tile.previous) * partial : 0.0;
    List<CanopyMesh.Face> source = tile.baseFaces();
    String settings = tile.large.key();
    Prepared prepared = CACHE.get(tile);
    if (prepared == null
        || prepared.displaysEnabled != displaysEnabled
        || prepared.source != source
        || !settings.equals(prepared.settings)
        || prepared.facing != tile.facing()
        || prepared.width != tile.width()) {
      // Old buffers are deleted and unregistered before the replacement is built, so their GPU
      // memory is not kept.
      if (prepared != null) {
        prepared.delete();
        BUFFERS.remove(prepared);
      }
      prepared = new Prepared();
      prepared.displaysEnabled = displaysEnabled;
      prepared.owner = new WeakReference<>(tile);
      BUFFERS.add(prepared);
      prepared.source = source;
      prepared.settings = settings;
      prepared.facing = tile.facing();
      prepared.width = tile.width();
      prepared.geometry = new CanopyRenderGeometry(source);
      CACHE.put(tile, prepared);
    }
    // Called each frame; the split lists are reused whenever it returns the same list instance.
    List<CanopyMesh.Face> drawable = prepared.geometry.posed(
        tile.block().kind, prepared.width, tile.large, progress,
        tile.centeredPlacement);
    if (prepared.drawable != drawable) {
      prepared.drawable = drawable;
      prepared.opaque.clear();
      prepared.glass.clear();
      prepared.displays.clear();
      prepared.progress = Double.NaN;
      for (CanopyMesh.Face f : drawable) {
        // With displays enabled, display faces go only to the display renderers. With displays
        // disabled, they are drawn as ordinary faces.
        if (displaysEnabled && f.display != null) {
          prepared.displays.add(f);
          continue;
        }
        if (chunk) continue;
        DrawFace draw = new DrawFace();
        draw.source = f;
        draw.v = new Vec3d[f.vertices.length];
        draw.opacity = CanopyFinishes.opacity(f, tile.large);
        (CanopyFinishes.translucent(f, tile.large)
            ? prepared.glass : prepared.opaque).add(draw);
      }
    }
    // Any progress change re-rotates both lists and marks both buffers for re-upload.
    if (prepared.progress != progress) {
      orient(prepared.opaque, prepared.facing);
      orient(prepared.glass, prepared.facing);
      prepared.progress = progress;
      prepared.glassDirty = true;
      prepared.solidDirty = true;
    }
    List<DrawFace> opaque = prepared.opaque;
    List<DrawFace> glass = prepared.glass;
    // Returns before any GL state is touched, so nothing needs restoring.
    if ((pass == 0 && opaque.isEmpty() && prepared.displays.isEmpty())
        || (pass == 1 && glass.isEmpty())) return;
    if (pass != 0) {
      // View position relative to the tile's block, in the same local space as the face centres.
      double cx = field_147501_a.field_147560_j - tile.func_174877_v().
          func_177958_n();
      double cy = field_147501_a.field_147561_k - tile.func_174877_v().
          func_177956_o();
      double cz = field_147501_a.field_147558_l - tile.func_174877_v().
          func_177952_p();
      for (DrawFace face : glass) {
        double dx = face.center.field_72450_a - cx;
        double dy = face.center.field_72448_b - cy;
        double dz = face.center.field_72449_c - cz;
        // Squared distance is enough for ordering and avoids a square root.
        face.distance = dx * dx + dy * dy + dz * dz;
      }
      // Descending distance draws far glass first, so nearer translucent faces blend over it.
      glass.sort((a,b) -> Double.compare(b.distance,a.distance));
      // A changed glass count or any face in a new position forces the glass buffer to be rebuilt
      // in the new order.
      if (prepared.glassOrder == null
          || prepared.glassOrder.length != glass.size()) {
        prepared.glassDirty = true;
      } else
        for (int i = 0; i < glass.size(); i++)
          if (prepared.glassOrder[i] != glass.get(i)) {
            prepared.glassDirty = true;
            break;
          }
    }
    this.func_147499_a(TextureMap.field_110575_b);
    GlStateManager.func_179094_E();
    GlStateManager.func_179137_b(x,y,z);
    GlStateManager.func_179140_f();
    GlStateManager.func_179089_o();
    GlStateManager.func_179131_c(1f,1f,1f,1f);
    // The previous lightmap coordinates are restored after drawing.
    float oldX = OpenGlHelper.lastBrightnessX;
    float oldY = OpenGlHelper.lastBrightnessY;
    int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(),0);
    // Packed light splits into two lightmap coordinates: the low and high 16 bits. For example,
    // 0xF000F0 gives 240 and 240.
    OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,light&65535,
        light>>>16);
    GlStateManager.func_179084_k();
    GlStateManager.func_179132_a(true);
    if (pass != 1) {
      drawCached(opaque, prepared.solidBuffer, prepared.solidDirty);
      // Stays true when buffers are not in use, so a later buffered draw uploads fresh data.
      prepared.solidDirty = !OpenGlHelper.func_176075_f();
      // The HUD draws first; if either renderer reports true, the block atlas is bound again
      // before glass.
      boolean pilotHud = LongCanopyHudRenderer.draw(tile,
          prepared.displays, partial, progress);
      if (CanopyDisplayRenderer.draw(tile,prepared.displays,pilotHud)
          || pilotHud) {
        this.func_147499_a(TextureMap.field_110575_b);
      }
    }
    GlStateManager.func_179147_l();
    GlStateManager.func_187401_a(
        GlStateManager.SourceFactor.SRC_ALPHA,
        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    // Glass is drawn with blending and with depth writes off, so translucent faces do not hide
    // faces drawn after them.
    GlStateManager.func_179132_a(false);
    if (pass != 0) {
      drawCached(glass, prepared.glassBuffer, prepared.glassDirty);
      // The order is recorded only when it was actually uploaded.
      if (prepared.glassDirty)
        prepared.glassOrder = glass.toArray(new DrawFace[0]);
      prepared.glassDirty = !OpenGlHelper.func_176075_f();
    }
    GlStateManager.func_179132_a(true);
    GlStateManager.func_179084_k();
    GlStateManager.func_179145_e();
    OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,oldX,oldY);
    GlStateManager.func_179121_F();
  }

  /**
   * Rotates each face's source vertices by the facing and averages them into a centre. The normal
   * comes from the first fan triangle whose cross product has squared length above 1e-16. For
   * (0,0,0), (1,0,0), (1,1,0), that is (1,0,0)×(1,1,0) = (0,0,1). If every triangle is degenerate,
   * the normal stays zero.
   */
  private static void orient(List<DrawFace> faces, EnumFacing facing) {
    for (DrawFace draw : faces) {
        CanopyMesh.Face f = draw.source;
        Vec3d center = Vec3d.field_186680_a;
        for (int i = 0; i < draw.v.length; i++) {
          draw.v[i] = CanopyMesh.rotate(f.vertices[i], facing);
          center = center.func_178787_e(draw.v[i]);
        }
        draw.center = center
            .func_186678_a(1d / draw.v.length);
        draw.normal = Vec3d.field_186680_a;
        for (int i = 1;
             i < draw.v.length - 1; i++) {
          Vec3d cross = draw.v[i]
              .func_178788_d(draw.v[0])
              .func_72431_c(draw.v[i + 1]
                  .func_178788_d(draw.v[0]));
          if (cross.func_189985_c() > 1.0e-16) {
            draw.normal = cross.func_72432_b();
            break;
          }
        }
      }
  }

  /**
   * Immediate path through the shared Tessellator, used when vertex buffers are unavailable.
   */
  private void draw(List<DrawFace> faces) {
    if (faces.isEmpty()) return;
    BufferBuilder b = Tessellator
        .func_178181_a().func_178180_c();
    b.func_181668_a(7, DefaultVertexFormats
        .field_181712_l);
    emit(b, faces);
    Tessellator.func_178181_a().func_78381_a();
  }

  /**
   * On a dirty call it fills a fresh BufferBuilder, finishes it and uploads it. It then binds the
   * buffer and points each attribute at its offset, in the order vertex() writes them: position,
   * texture coordinates, colour, normal. It draws, then unbinds the buffer and disables the
   * arrays.
   */
  private void drawCached(List<DrawFace> faces,
      VertexBuffer buffer, boolean dirty) {
    if (faces.isEmpty()) return;
    if (!OpenGlHelper.func_176075_f()) {
      draw(faces);
      return;
    }
    if (dirty) {
      BufferBuilder b = new BufferBuilder(4096);
      b.func_181668_a(7,DefaultVertexFormats
          .field_181712_l);
      emit(b,faces);
      b.func_178977_d();
      buffer.func_181722_a(b.func_178966_f());
    }
    buffer.func_177359_a();
    int stride = DefaultVertexFormats
        .field_181712_l.func_177338_f();
    GlStateManager.func_187410_q(32884);
    GlStateManager.func_187420_d(3,5126,stride,0);
    OpenGlHelper.func_77472_b(OpenGlHelper
        .field_77478_a);
    GlStateManager.func_187410_q(32888);
    GlStateManager.func_187405_c(2,5126,stride
        ,12);
    GlStateManager.func_187410_q(32886);
    GlStateManager.func_187406_e(4,5121,
        stride,20);
    GlStateManager.func_187410_q(32885);
    GL11.glNormalPointer(5120,stride,24L);
    buffer.func_177358_a(7);
    buffer.func_177361_b();
    GlStateManager.func_187429_p(32884);
    GlStateManager.func_187429_p(32888);
    GlStateManager.func_187429_p(32886);
    GlStateManager.func_187429_p(32885);
    GlStateManager.func_179117_G();
  }

  private void emit(BufferBuilder b, List<DrawFace> faces) {
      for (DrawFace draw : faces) {
          CanopyMesh.Face f = draw.source;
          // Cached by the raw material string, so "glass" and "evmevel:blocks/canopy/glass" are
          // stored as separate entries.
          TextureAtlasSprite sprite = SPRITES
                                          .get(f.material);
          // Materials without a namespace are looked up under the canopy texture folder, so
          // "glass" becomes "evmevel:blocks/canopy/glass". Results stay cached until
          // invalidate.
          if (sprite == null) {
            sprite = Minecraft.func_71410_x()
                         .func_147117_R()
                         .func_110572_b(
                             f.material
                                 .contains(":")
                             ? f.material
                             : "evmevel:blocks"
                                 + "/canopy"
                                 + "/"
                                 + f.material);
            SPRITES.put(f.material,
                sprite);
          }
          // A quad is written as-is. A double-sided quad adds the same vertices in reverse winding
          // with the normal negated.
          if (f.vertices.length == 4) {
              for (int i = 0; i < 4; i++) vertex(b,
                  draw,sprite,i,1);
              if (f.doubleSided)
                for (int i=3; i >= 0; i--)
                    vertex(b,draw,sprite,i,-1);
          } else for (int i = 1; i < f.vertices.length-1; i++) {
              // Triangles are emitted as quads with a repeated last vertex.
              vertex(b,draw,sprite,0,1); vertex(b,
              draw,sprite,i,1);
              vertex(b,draw,sprite,i + 1,1); vertex(
              b,draw,sprite,i + 1,1);
              // The back side reverses the winding (i+1, i, 0) and repeats the first vertex to
              // fill its quad.
              if (f.doubleSided) {
                vertex(b,draw,sprite,i + 1,-1); vertex
                (b, draw, sprite, i, -1);
                vertex(b,draw,sprite,0,-1); vertex(b
                , draw,sprite,0,-1);
              }
            }
        }
    }

  /**
   * UVs are scaled by 16 for the sprite's interpolation range, and v is flipped: uv (0.25, 0.75)
   * reads at u 4 and v 4. A negative sign flips the normal for back faces.
   */
  private void vertex(BufferBuilder b,DrawFace f,
      TextureAtlasSprite sprite, int index, int sign) {
          Vec3d p = f.v[index];
          Vec3d normal = f.normal;
          b.func_181662_b(p.field_72450_a,p.field_72448_b,
              p.field_72449_c).
              func_187315_a(
                  sprite.func_94214_a(
                      f.source.uv[index][0]*16.0),
                  sprite.func_94207_b(
                      (1.0-f.source.uv[index][1])*16.0))
              .func_181666_a(1f,1f,1f,f.opacity)
              .
                  func_181663_c((float)normal.
                  field_72450_a*sign,
                  (float)normal.
                      field_72448_b*sign,(
                  float)normal.
                      field_72449_c*sign)
              .func_181675_d();
      }

  private static final class DrawFace {
    CanopyMesh.Face source;
    Vec3d[] v;
    /**
     * Meaningful only for glass faces, after the pass-1 sort.
     */
    double distance;
    float opacity;
    Vec3d center;
    Vec3d normal;
  }

  }
