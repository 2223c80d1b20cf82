/*
 * Caches the rendering of single opaque programmable wall tiles in GL display lists keyed by tile
 * identity. draw records a list the first time it sees a tile and replays it while the tile's
 * combined light, the vertex size and the render pass stay the same; if any of them changes, draw
 * records a new list. Tiles that fail the eligibility rules are rendered directly each time.
 * reason names in words why a tile is or is not cached or batched. ready and call let a caller
 * test and replay a prepared entry, and delete frees every list.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.VehicleStructure;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

final class VehicleOpaqueTileCache {
  /**
   * Global switch; when false, draw renders every tile directly.
   */
  static boolean enabled = true;

  /**
   * One recorded display list plus the values it was recorded under: combined light, vertex size
   * in bytes and render pass.
   */
  private static final class Entry {
    int list;
    int light;
    int format;
    int pass;
  }

  /**
   * Identity map, so tiles are matched by reference rather than by equals.
   */
  private final Map<TileEntity, Entry> entries = new IdentityHashMap<>();
  int builds;
  int hits;

  /**
   * Returns a short label for the first rule a tile meets, checked in the order batching and then
   * eligible apply them; doors that cannot be batched get a door-specific label.
   */
  static String reason(TileEntity tile, TileEntitySpecialRenderer<?> renderer) {
    if (VehicleOpaqueTileBatch.light(tile, renderer)) return "batched-light";
    if (VehicleOpaqueTileBatch.doorCandidate(tile)) return "batched-door";
    if (tile instanceof TileEntitySpaceDoor) {
      TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
      String chunk = OpaqueDoorBatch.chunkReason(door);
      return "door:" + (chunk != null ? chunk
          : door.hasGlass() && !door.opaqueGlass() ? "see-through-glass" : "other");
    }
    if (!(renderer instanceof TEAnimatedScreenSelector)) return "renderer";
    if (!(tile.func_145838_q() instanceof BlockProgrammableWall))
      return "block:" + tile.func_145838_q().getClass().getSimpleName();
    if (tile instanceof TileEntityAnimatedScreenSelector) {
      TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
      if (screen.fluids.any()) return "fluids";
      if (screen.hasInteractiveSplit()) return "interactive-split";
      if (screen.hasRedstoneScreen(0) || screen.hasRedstoneScreen(1))
        return "redstone-screen";
      if (screen.hasVehiclePanel(0) || screen.hasVehiclePanel(1)) return "vehicle-panel";
    }
    BlockProgrammableWall wall = (BlockProgrammableWall) tile.func_145838_q();
    if (wall.isPortholeShape()) return "porthole";
    if (wall instanceof BlockProgrammableDiagonalGlass) return "diagonal-glass";
    if (PanelJoins.flatBar(tile.func_145831_w().func_180495_p(tile.func_174877_v()),
        tile.func_145831_w(), tile.func_174877_v()) != null)
      return "flat-bar-join";
    return "eligible";
  }

  /**
   * Requires the screen renderer and a programmable wall block. It excludes screens with fluids,
   * an interactive split, or a redstone screen or vehicle panel on either side, and it excludes
   * porthole shapes, diagonal glass and flat-bar joins.
   */
  static boolean eligible(TileEntity tile, TileEntitySpecialRenderer<?> renderer) {
    if (!(renderer instanceof TEAnimatedScreenSelector)
        || !(tile.func_145838_q() instanceof BlockProgrammableWall))
      return false;
    if (tile instanceof TileEntityAnimatedScreenSelector) {
      TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
      if (screen.fluids.any() || screen.hasInteractiveSplit()
          || screen.hasRedstoneScreen(0) || screen.hasRedstoneScreen(1)
          || screen.hasVehiclePanel(0) || screen.hasVehiclePanel(1))
        return false;
    }
    BlockProgrammableWall wall = (BlockProgrammableWall) tile.func_145838_q();
    return !wall.isPortholeShape()
        && !(wall instanceof BlockProgrammableDiagonalGlass)
        && PanelJoins.flatBar(tile.func_145831_w().func_180495_p(tile.func_174877_v()),
            tile.func_145831_w(), tile.func_174877_v()) == null;
  }

  /**
   * True when a list exists and was recorded under the tile's current light, vertex size and
   * render pass, the same test draw uses for a hit.
   */
  boolean ready(TileEntity tile) {
    Entry entry = entries.get(tile);
    return entry != null
        && entry.light == tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0)
        && entry.format == BlockSurfaceFormat.get().func_177338_f()
        && entry.pass == MinecraftForgeClient.getRenderPass();
  }

  void draw(TileEntity tile, TileEntitySpecialRenderer<TileEntity> renderer,
      VehicleStructure structure, float partial) {
    // Only 32-byte vertices are cached; other formats, disabled caching and ineligible tiles
    // render directly on every call.
    if (!enabled || !eligible(tile, renderer)
        || BlockSurfaceFormat.get().func_177338_f() != 32) {
      renderer.func_192841_a(tile, tile.func_174877_v().func_177958_n(),
          tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(), partial, -1,
          1F);
      return;
    }
    Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
    GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
    GlStateManager.func_179145_e();
    int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
    int format = BlockSurfaceFormat.get().func_177338_f();
    int pass = MinecraftForgeClient.getRenderPass();
    Entry entry = entries.get(tile);
    if (entry != null && entry.light == light && entry.format == format
        && entry.pass == pass) {
      hits++;
      // Replays with lightmap coordinates split from the packed light into its low and high 16
      // bits.
      OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 65535, light >>> 16);
      GL11.glCallList(entry.list);
      return;
    }
    // The stale list is freed before a new one is recorded.
    if (entry != null) GLAllocation.func_74523_b(entry.list);
    entry = new Entry();
    entry.list = GLAllocation.func_74526_a(1);
    entry.light = light;
    entry.format = format;
    entry.pass = pass;
    GL11.glNewList(entry.list, 4865);
    try {
      renderer.func_192841_a(tile, tile.func_174877_v().func_177958_n(),
          tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(), partial, -1,
          1F);
    } catch (RuntimeException | LinkageError error) {
      // On failure the partly recorded list is closed and freed, and the map entry is removed
      // because it may still name the list freed above; the error is then rethrown.
      GL11.glEndList();
      GLAllocation.func_74523_b(entry.list);
      entries.remove(tile);
      throw error;
    }
    GL11.glEndList();
    entries.put(tile, entry);
    builds++;
  }

  /**
   * Replays a prepared list with the light stored at record time, without checking freshness;
   * callers use ready first, and an unprepared tile throws.
   */
  void call(TileEntity tile) {
    Entry entry = entries.get(tile);
    if (entry == null) throw new IllegalStateException("Unprepared opaque tile batch");
    OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, entry.light & 65535,
        entry.light >>> 16);
    GL11.glCallList(entry.list);
    hits++;
  }

  /**
   * Frees every list; the cache remains usable and records new entries on later draws.
   */
  void delete() {
    for (Entry entry : entries.values()) GLAllocation.func_74523_b(entry.list);
    entries.clear();
  }

  int size() {
    return entries.size();
  }
}
