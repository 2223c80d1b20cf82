/*
 * Decides whether a programmable wall or diagonal glass part may have its static surfaces baked
 * into the chunk mesh, then builds and tracks those quads. `covered` checks `eligible` and reuses
 * the tile's `WallChunkState` while block state, settings revision and geometry still match.
 * Otherwise it places the `source` mesh into block-relative records and keeps them only if they
 * stay inside the block, recording the tile in `PREPARED`. A client tick sweep rechecks every
 * tracked tile against the live world and drops stale chunks. `clear` and `setEnabled(false)` drop
 * every tracked chunk.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.DiagonalWallState;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.blocks.WallChunkState;
import com.evmevel.render.DiagonalChunkPolicy;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class WallChunkBake {
  private WallChunkBake() {}

  /**
   * On by default; setting the system property `evmevel.wallChunkBakeOff` to true turns baking off
   * at startup.
   */
  private static volatile boolean enabled = !Boolean.getBoolean("evmevel.wallChunkBakeOff");
  private static final int SWEEP_TICKS = 10;
  /**
   * Tiles whose `wallChunk` holds baked quads. Keys are weak, so a tile that is garbage collected
   * leaves the set without an explicit removal.
   */
  private static final Set<TileEntityAnimatedScreenSelector> PREPARED = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Counts only END-phase client ticks, because the increment in `tick` sits after the phase test.
   */
  private static int ticks;

  /**
   * Diagnostic counters: builds kept, builds rejected for leaving the block, and chunks dropped by
   * the sweep.
   */
  static long prepared;
  static long returned;
  static long uncontained;

  public static void clear() {
    PREPARED.forEach(TileEntityAnimatedScreenSelector::dropWallChunk);
    PREPARED.clear();
  }

  static String diagnostics() {
    return "wall-chunk prepared=" + prepared + " uncontained=" + uncontained
        + " returned=" + returned + " tracked=" + PREPARED.size();
  }

  /**
   * Disabling drops every tracked chunk, working over a snapshot of the set. Enabling only affects
   * later `eligible` checks.
   */
  static void setEnabled(boolean value) {
    enabled = value;
    if (!value) {
      new ArrayList<>(PREPARED).forEach(TileEntityAnimatedScreenSelector::dropWallChunk);
      PREPARED.clear();
    }
  }

  /**
   * Whether the part's wall may be baked into the chunk mesh: plain walls without
   * a flat bar, baked diagonal walls with a main texture layout, and qualifying
   * diagonal glass, in the client world and without fluids or a selected chip.
   */
  static boolean eligible(TileEntityAnimatedScreenSelector tile, IBlockState state) {
    // Tiles of any world other than the client's current world are never baked.
    if (!enabled || tile.func_145831_w() != Minecraft.func_71410_x().field_71441_e) return false;
    if (tile.fluids.any() || ScreenChipSupport.selected(tile)) return false;
    // Glass is tested first because the exact-class test below would reject it.
    if (state.func_177230_c() instanceof BlockProgrammableDiagonalGlass) return glazing(tile, state);
    if (state.func_177230_c().getClass() != BlockProgrammableWall.class) return false;
    BlockProgrammableWall.Shape shape = ((BlockProgrammableWall) state.func_177230_c()).getShape();
    // A plain wall qualifies only when no flat bar is found for it.
    if (shape == BlockProgrammableWall.Shape.PLAIN)
      return PanelJoins.flatBar(state, tile.func_145831_w(), tile.func_174877_v()) == null;
    // A diagonal wall needs a non-zero main texture layout, and every other shape is rejected.
    if (shape != BlockProgrammableWall.Shape.DIAGONAL || tile.getMainTextureLayout() == 0) return false;
    return DiagonalWallState.baked(state.func_177230_c(), tile.func_174877_v(),
        state.func_177230_c().func_176201_c(state),
        tile.isDiagonalHalfHeight(), tile.isDiagonalFullWidth());
  }

  /**
   * Diagonal glass qualifies only when its texture is static, it is unlit, it
   * shows no vehicle display, and its panes stay contained in the block.
   */
  private static boolean glazing(TileEntityAnimatedScreenSelector tile, IBlockState state) {
    if (((BlockProgrammableWall) state.func_177230_c()).getShape() != BlockProgrammableWall.Shape.DIAGONAL
        || !GlazingDisplay.atlasStatic(tile)
        || GlassInsertLighting.block(tile, 0) != 0
        || tile.showsGlassVehicleDisplay()) return false;
    // Containment is decided from the block position, facing index, inverted flag and the
    // half-height and full-width settings.
    return DiagonalChunkPolicy.contained(tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o(),
        tile.func_174877_v().func_177952_p(), state.func_177229_b(BlockProgrammableWall.FACING).func_176745_a(),
        (Boolean) state.func_177229_b(BlockProgrammableWall.INVERTED),
        tile.isDiagonalHalfHeight(), tile.isDiagonalFullWidth());
  }

  /** The atlas sprite for the part's glass material, shade and tint. */
  private static TextureAtlasSprite glass(TileEntityAnimatedScreenSelector tile) {
    return Minecraft.func_71410_x().func_147117_R().func_110572_b(
        GlassMaterials.texture(tile.getGlassMaterial(), tile.getGlassShade(), 1, tile.getGlassTint()));
  }

  /**
   * The unplaced surfaces of the part, including the mapping its texture layouts add.
   */
  private static StaticSurfaceMesh source(TileEntityAnimatedScreenSelector tile, IBlockState state) {
    if (state.func_177230_c() instanceof BlockProgrammableDiagonalGlass) {
      // one sprite fills every diagonal pane
      TextureAtlasSprite texture = glass(tile);
      // The same sprite is passed for both texture slots.
      StaticSurfaceMesh mesh = DiagonalWallMeshCache.get(tile, state, texture, texture);
      // A negative glass material leaves the mesh unmapped.
      if (tile.getGlassMaterial() >= 0)
        mesh = GlassSurfaceMapping.map(mesh, texture, GlassSurfaceGroups.layout(tile), false, 0, 0,
            tile.getGlassTextureLayout());
      return mesh;
    }
    TextureAtlasSprite core = TEAnimatedScreenSelector.wallSprite(tile);
    TextureAtlasSprite metal = Minecraft.func_71410_x().func_147117_R()
        .func_110572_b(tile.frameAppearance.interior("evmevel:blocks/programmable_glass/metal_side"));
    StaticSurfaceMesh mesh = DiagonalWallMeshCache.get(tile, state, core, metal, null);
    // Layout 0 means no extra mapping.
    if (tile.getMainTextureLayout() != 0)
      mesh = GlassSurfaceMapping.map(mesh, core, GlassSurfaceGroups.mainLayout(tile), false, 0, 0,
          tile.getMainTextureLayout());
    return mesh;
  }

  /**
   * Prepares the part's chunk quads when its state, settings or geometry changed.
   * Returns whether already prepared quads are in place and settled; a fresh
   * build returns {@code false}. Quads that would leave the block are not baked.
   */
  static boolean covered(TileEntityAnimatedScreenSelector tile, IBlockState state) {
    // An ineligible part loses any chunk it had and reports not covered.
    if (!eligible(tile, state)) {
      tile.dropWallChunk();
      return false;
    }
    WallChunkState current = tile.wallChunk;
    StaticSurfaceMesh source = source(tile, state);
    // Reuse needs the same block state and settings revision, plus either the identical source
    // mesh or one with the same geometry. An earlier build that left the block has a null mesh, so
    // it stays uncovered without being rebuilt on every call.
    if (current != null && current.matches(state) && current.revision == tile.getSettingsRevision()
        && (current.source == source || source.sameGeometry((StaticSurfaceMesh) current.source)))
      return current.mesh != null && current.settled();
    // A state that is still recent blocks a rebuild, which limits how often the quads are rebuilt.
    if (current != null && current.recent()) return false;
    List<BakedQuad> opaque = null;
    List<BakedQuad> glass = null;
    if (state.func_177230_c() instanceof BlockProgrammableDiagonalGlass) {
      // Quarter turns from the horizontal angle: south (0°) gives 180/90 = 2, north (180°) gives
      // 0, west (90°) gives 1, and east (270°) gives -1 & 3 = 3.
      int turns = (int) (180 - state.func_177229_b(BlockProgrammableWall.FACING).func_185119_l()) / 90 & 3;
      StaticSurfaceMesh frame = tile.isGlassFramed() ? DiagonalWallMeshCache.frame(tile, state, glass(tile)) : null;
      boolean solid = GlassMaterials.opaque(tile.getGlassMaterial(), tile.getGlassTint());
      // Opaque glass is placed at full opacity; translucent glass uses the material's opacity.
      int[] paneRecords = source.placedRecords(0, 0, 0, turns,
          solid ? 1.0F : GlassMaterials.opacity(tile.getGlassMaterial(), tile.getGlassTint()));
      int[] frameRecords = frame == null ? new int[0] : frame.placedRecords(0, 0, 0, turns);
      // Solid panes join the frame in the opaque list, while translucent panes stay separate for
      // the glass list.
      int[] opaqueRecords = solid ? concat(frameRecords, paneRecords) : frameRecords;
      boolean contained = ChunkQuads.contained(opaqueRecords, tile.func_174877_v())
          && ChunkQuads.contained(paneRecords, tile.func_174877_v());
      if (contained) {
        // Without a frame this is an empty list rather than null, because null means "not baked".
        opaque = opaqueRecords.length == 0 ? Collections.emptyList()
            : ChunkQuads.fromRecords(opaqueRecords, true);
        if (!solid) glass = ChunkQuads.fromRecords(paneRecords, true);
        // If the translucent panes cannot be converted, the whole bake is abandoned.
        if (!solid && glass == null) opaque = null;
      }
    } else {
      int[] records = place(tile, state, source);
      opaque = ChunkQuads.contained(records, tile.func_174877_v()) ? ChunkQuads.fromRecords(records, true) : null;
    }
    // Glass quads are stored only alongside a non-null opaque list.
    tile.wallChunk = new WallChunkState(state, tile.getSettingsRevision(), opaque,
        opaque == null ? null : glass, source);
    if (opaque != null) {
      PREPARED.add(tile);
      prepared++;
    } else uncontained++;
    // A new bake is published with the state's `uploaded` callback. A failed rebuild of a
    // previously baked part instead marks the block for re-render, so the old quads are replaced.
    if (opaque != null) SceneChunkUploads.published(tile.func_174877_v(), tile.wallChunk::uploaded);
    else if (current != null) tile.func_145831_w().func_175704_b(tile.func_174877_v(), tile.func_174877_v());
    // Even a successful build reports false, so the caller keeps its own rendering until a later
    // call finds the state settled.
    return false;
  }

  private static int[] place(TileEntityAnimatedScreenSelector tile, IBlockState state, StaticSurfaceMesh mesh) {
    int turns = (int) (180 - state.func_177229_b(BlockProgrammableWall.FACING).func_185119_l()) / 90 & 3;
    double ox = 0;
    double oz = 0;
    // flat panels without a corner join sit at their depth offset
    if (!((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape()
        && ((BlockProgrammableWall) state.func_177230_c())
            .flatCorner(state, tile.func_145831_w(), tile.func_174877_v()) == null) {
      // The depth offset is in sixteenths of a block, so an offset of 2 becomes 0.125.
      double depth = PanelDepth.offset(state.func_177229_b(BlockProgrammableWall.DEPTH)) / 16.0;
      // The offset moves the panel along the axis it faces: turn 0 is +z, 1 is +x, 2 is -z, and 3
      // is -x.
      switch (turns) {
        case 0:
          oz += depth;
          break;
        case 1:
          ox += depth;
          break;
        case 2:
          oz -= depth;
          break;
        default:
          ox -= depth;
      }
    }
    return mesh.placedRecords(ox, 0, oz, turns);
  }

  /**
   * Returns the elements of `a` followed by those of `b`.
   */
  private static int[] concat(int[] a, int[] b) {
    int[] merged = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, merged, a.length, b.length);
    return merged;
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    // Sweeps on every tenth END-phase tick, and only when something is tracked.
    if (event.phase != TickEvent.Phase.END || ++ticks % SWEEP_TICKS != 0 || PREPARED.isEmpty()) return;
    World world = Minecraft.func_71410_x().field_71441_e;
    Iterator<TileEntityAnimatedScreenSelector> iterator = PREPARED.iterator();
    while (iterator.hasNext()) {
      TileEntityAnimatedScreenSelector tile = iterator.next();
      WallChunkState state = tile.wallChunk;
      // Tiles with no state, invalidated tiles and tiles from another world are forgotten without
      // a drop call.
      if (state == null || tile.func_145837_r() || tile.func_145831_w() != world) {
        iterator.remove();
        continue;
      }
      // parts in unloaded positions are checked again on a later sweep
      if (!world.func_175667_e(tile.func_174877_v())) continue;
      IBlockState live = world.func_180495_p(tile.func_174877_v());
      // A tile is kept only while it is still eligible and its state, revision and geometry all
      // match the live block. Anything else is counted, dropped and removed.
      if (eligible(tile, live) && state.matches(live) && state.revision == tile.getSettingsRevision()
          && source(tile, live).sameGeometry((StaticSurfaceMesh) state.source)) continue;
      returned++;
      tile.dropWallChunk();
      iterator.remove();
    }
  }
}
