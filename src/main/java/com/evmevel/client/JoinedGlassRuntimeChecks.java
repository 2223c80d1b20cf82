/*
 * Runs in-world self-checks for joined programmable glass and window blocks and fails fast by
 * throwing from require. run places each block family at a fixed spot and round-trips every
 * material, tint, stretch and shade combination through settings, saved NBT and a configured item.
 * It then builds small joined groups for each horizontal facing and slope mode to check the
 * grouped layout, its reuse across a tick, its invalidation and Join Off. A copy-mask check and a
 * reflective cache probe follow, and clear wipes the area in a finally block. buildGallery places
 * showcase walls that renderChecks later reads to verify UV seams, unchanged geometry and atlas
 * bounds.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class JoinedGlassRuntimeChecks {

   /**
    * Order matters: indices 0 and 1 serve as the flat and diagonal glass in the group tests, and
    * the gallery and render loops use types 0 to 3, treating odd types as sloped; index 4 appears
    * only in run's first loop.
    */
   static final String[] IDS = {
      "programmable_glass", "programmable_diagonal_glass",
      "programmable_porthole_wall", "programmable_diagonal_porthole",
      "programmable_porthole_block"};
   /**
    * clear wipes -5..+5 horizontally and -2..+5 vertically around this spot, which covers the
    * two-by-two groups and the stone placed four blocks above it.
    */
   private static final BlockPos BASE = new BlockPos(120, 30, 120);

   /**
    * Every failed check throws with a "joined glass: " prefix, which aborts run but still reaches
    * its finally block.
    */
   private static void require(boolean ok, String message) {
      if (!ok) {
         throw new IllegalStateException("joined glass: " + message);
      }
   }

   /**
    * Removes the block at each position of the inclusive 11 by 8 by 11 box, 968 positions.
    */
   private static void clear(World world) {
      for (BlockPos p : BlockPos.func_177980_a(
         BASE.func_177982_a(-5, -2, -5), BASE.func_177982_a(5, 5, 5))) {
         world.func_175698_g(p);
      }
   }

   /**
    * Join is always on and shade is fixed at 12 for callers to overwrite; for example settings(0,
    * 2, true) yields material 0, tint 2 and a glass_layout compound with Stretch true and
    * TextureJoin true.
    */
   static NBTTagCompound settings(int material, int tint, boolean stretch) {
      NBTTagCompound values = new NBTTagCompound();
      values.func_74768_a("glass_material", material);
      values.func_74768_a("glass_shade", 12);
      values.func_74768_a("glass_tint", tint);
      values.func_74757_a("join", true);
      NBTTagCompound layout = new NBTTagCompound();
      layout.func_74757_a("Stretch", stretch);
      layout.func_74757_a("TextureJoin", true);
      values.func_74782_a("glass_layout", layout);
      return values;
   }

   /**
    * count gains one per passing variant: 2 materials times 3 tints times 2 stretch values times
    * the shade count, for each of the five families.
    */
   static void run(EntityPlayer player) {
      World world = player.field_70170_p;
      int count = 0;
      try {
         for (String id : IDS) {
            Block block = Block.func_149684_b("evmevel:" + id);
            world.func_180501_a(BASE, block.func_176223_P(), 3);
            // raw is kept for every variant of this family and later serialized, so the settings
            // must land on this same tile.
            TileEntity raw = world.func_175625_s(BASE);
            // Window families get main texture 8 and side texture 26 first, so the restore check
            // can confirm that glass settings leave them untouched.
            if (raw instanceof TileEntityAnimatedScreenSelector) {
               ((TileEntityAnimatedScreenSelector)raw).setHousingTexture(8);
               ((TileEntityAnimatedScreenSelector)raw).setSideTexture(26);
            }
            // Material -1 is included so capture must round-trip a negative value as well as 0.
            for (int material : new int[] {-1, 0}) {
               for (int tint = 0; tint < 3; ++tint) {
                  for (boolean stretch : new boolean[] {false, true}) {
                     for (int shade = 0; shade < GlassTextures.IDS.length; ++shade) {
                        NBTTagCompound values = settings(material, tint, stretch);
                        // Replaces the fixed shade 12 from settings with the loop's shade.
                        values.func_74768_a("glass_shade", shade);
                        require(ProgrammableSettings.apply(world, BASE, values, player), "apply " + id);
                        NBTTagCompound captured = ProgrammableSettings.capture(world, BASE);
                        require(captured.func_74762_e("glass_material") == material
                           && captured.func_74762_e("glass_shade") == shade
                           && captured.func_74762_e("glass_tint") == tint, "palette capture " + id);
                        require(captured.func_74775_l("glass_layout").func_74767_n("Stretch") == stretch,
                           "layout capture");
                        // A fresh tile loaded from raw's written NBT proves the values survive a
                        // save and load, not just live in memory.
                        TileEntity restored = block.createTileEntity(world, block.func_176223_P());
                        restored.func_145839_a(raw.func_189515_b(new NBTTagCompound()));
                        if (restored instanceof TileEntityProgrammableGlass) {
                           require(((TileEntityProgrammableGlass)restored).isStretch() == stretch,
                              "regular NBT layout");
                        } else {
                           // Any restored tile that is not a TileEntityProgrammableGlass is cast
                           // here, so another tile type would throw ClassCastException.
                           TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)restored;
                           require(tile.isGlassStretch() == stretch && tile.getGlassShade() == shade
                              && tile.getGlassTint() == tint && tile.getGlassMaterial() == material,
                              "window NBT");
                           require(tile.getHousingTexture() == 8 && tile.getSideTexture() == 26,
                              "window configuration changed main/side");
                        }
                        // The picked stack goes through applyToItem; plain glass stores stretch
                        // under ProgrammableGlassSettings/Stretch, windows under
                        // BlockEntityTag/GlassStretch.
                        ItemStack picked = block.getPickBlock(
                           world.func_180495_p(BASE), null, world, BASE, player);
                        ItemStack crafted = ProgrammableSettings.applyToItem(picked, values);
                        NBTTagCompound item = crafted.func_179543_a(
                           raw instanceof TileEntityProgrammableGlass
                              ? "ProgrammableGlassSettings" : "BlockEntityTag");
                        require(item != null && item.func_74767_n(
                           raw instanceof TileEntityProgrammableGlass ? "Stretch" : "GlassStretch")
                              == stretch, "configured item layout");
                        ++count;
                     }
                  }
               }
            }
            // Removing the block makes the next family start with a new tile.
            world.func_175698_g(BASE);
         }

         // 4 facings times 2 inverted values times modes -1 to 2 give the 32 groups reported; mode
         // -1 is flat glass rotated when the facing lies on the X axis, the other modes are
         // diagonal walls with FACING and INVERTED set.
         for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (boolean inverted : new boolean[] {false, true}) {
               for (int mode = -1; mode < 3; ++mode) {
                  clear(world);
                  Block block = Block.func_149684_b("evmevel:" + IDS[mode < 0 ? 0 : 1]);
                  // Modes -1 and 1 build two rows and modes 0 and 2 one, so for example mode 2
                  // must yield a 2 by 1 group.
                  int rows = mode >= 0 && mode != 1 ? 1 : 2;
                  IBlockState state = mode < 0
                     ? block.func_176223_P()
                        .func_177226_a(BlockGlassWall.ROTATED, facing.func_176740_k() == EnumFacing.Axis.X)
                     : block.func_176223_P()
                        .func_177226_a(BlockProgrammableWall.FACING, facing)
                        .func_177226_a(BlockProgrammableWall.INVERTED, inverted);
                  for (int x = 0; x < 2; ++x) {
                     for (int y = 0; y < rows; ++y) {
                        // Columns step sideways from the facing and rows step up; in mode 1 each
                        // row also shifts y blocks toward the facing when inverted, or away from
                        // it otherwise, forming a stair.
                        BlockPos p = BASE.func_177967_a(facing.func_176746_e(), x).func_177981_b(y);
                        if (mode == 1) {
                           p = p.func_177967_a(inverted ? facing : facing.func_176734_d(), y);
                        }
                        world.func_180501_a(p, state, 3);
                        TileEntity tile = world.func_175625_s(p);
                        if (tile instanceof TileEntityAnimatedScreenSelector) {
                           ((TileEntityAnimatedScreenSelector)tile).setDiagonalGeometry(mode, 0);
                        }
                        require(ProgrammableSettings.apply(world, p, settings(0, 2, true), player),
                           "group setup");
                     }
                  }
                  // The tile at BASE is column 0, row 0 and must see the whole group; the message
                  // includes the actual key to help diagnosis.
                  TileEntity root = world.func_175625_s(BASE);
                  GlassSurfaceGroups.Layout layout = GlassSurfaceGroups.layout(root);
                  require(layout.columns == 2 && layout.rows == rows,
                     "joined rectangle " + facing + ":" + mode + ":" + inverted
                     + " actual=" + layout.key());
                  // World time moves one tick and is restored in finally even on failure; the same
                  // Layout instance must come back, so an unchanged group is not rebuilt.
                  long tick = world.func_82737_E();
                  try {
                     world.func_82738_a(tick + 1L);
                     require(GlassSurfaceGroups.layout(root) == layout,
                        "unchanged joined layout was rebuilt on the next tick");
                  } finally {
                     world.func_82738_a(tick);
                  }
                  // Stone placed four blocks above BASE, reported as a change from air to stone,
                  // must make the next call return a new Layout even though that block is outside
                  // the group.
                  world.func_180501_a(BASE.func_177981_b(4), Blocks.field_150348_b.func_176223_P(), 3);
                  world.func_184138_a(BASE.func_177981_b(4), Blocks.field_150350_a.func_176223_P(),
                     Blocks.field_150348_b.func_176223_P(), 3);
                  require(GlassSurfaceGroups.layout(root) != layout, "block event did not invalidate layout");
                  world.func_175698_g(BASE.func_177981_b(4));
                  // Join is turned off through the family's own setter, after which the root must
                  // form a 1 by 1 layout alone.
                  if (root instanceof TileEntityProgrammableGlass) {
                     ((TileEntityProgrammableGlass)root).setJoin(false);
                  } else {
                     ((TileEntityAnimatedScreenSelector)root).setGlassLayout(true, false);
                  }
                  layout = GlassSurfaceGroups.layout(root);
                  require(layout.columns == 1 && layout.rows == 1, "Join Off has local artwork");
               }
            }
         }

         // The copy mask clears only the glass_material option bit; the result must lose
         // glass_layout too, so layout is copied together with material.
         NBTTagCompound captured = settings(0, 1, true);
         int index = -1;
         for (int i = 0; i < DuplifierApplyOptions.OPTIONS.length; ++i) {
            if (DuplifierApplyOptions.OPTIONS[i].key.equals("glass_material")) {
               index = i;
            }
         }
         NBTTagCompound masked = DuplifierApplyOptions.selected(captured,
            DuplifierApplyOptions.ALL & ~(1L << index));
         require(!masked.func_74764_b("glass_material") && !masked.func_74764_b("glass_layout"),
            "material copy mask includes layout");
         // Runs while the last Join Off group still stands around BASE, before the finally clear
         // removes it.
         cacheBounds(world);
      } finally {
         clear(world);
      }
      // Printed only when every check passed, with count as the variant total.
      System.out.println("[evmevel][reprolab] joined-glass-settings PASS families=5 variants="
         + count + " groups=32 facings=4 slopes=3 Join-off main-side-independent configured-items copy-mask");
   }

   /**
    * Reaches the private static CACHES map, keyed by world, and that cache's layouts map, keyed by
    * position. Writing 8193 far-away dummy entries must leave exactly 8192, so inserting must
    * evict; the root must then rebuild a layout with the same key. invalidate must empty the map,
    * and unload must drop the world's entry. Reflection failures are rethrown as
    * IllegalStateException.
    */
   private static void cacheBounds(World world) {
      try {
         TileEntity root = world.func_175625_s(BASE);
         GlassSurfaceGroups.Layout before = GlassSurfaceGroups.layout(root);
         Field caches = GlassSurfaceGroups.class.getDeclaredField("CACHES");
         caches.setAccessible(true);
         Object cache = ((Map<?, ?>)caches.get(null)).get(world);
         Field layouts = cache.getClass().getDeclaredField("layouts");
         layouts.setAccessible(true);
         Map<BlockPos, GlassSurfaceGroups.Layout> entries =
            (Map<BlockPos, GlassSurfaceGroups.Layout>)layouts.get(cache);
         // Overfill the layout cache by one entry to check its size bound.
         for (int i = 0; i < 8193; ++i) {
            entries.put(new BlockPos(10000 + i, 0, 0), new GlassSurfaceGroups.Layout(0, 0, 1, 1));
         }
         require(entries.size() == 8192, "layout cache exceeded its bound");
         require(GlassSurfaceGroups.layout(root).key().equals(before.key()),
            "evicted layout did not reconstruct correctly");
         GlassSurfaceGroups.invalidate(world);
         require(entries.isEmpty(), "chunk invalidation did not clear layouts");
         // Repopulates the cache so unload is tested against a non-empty entry.
         GlassSurfaceGroups.layout(root);
         GlassSurfaceGroups.unload(world);
         require(!((Map<?, ?>)caches.get(null)).containsKey(world), "unloaded world retained cache");
      } catch (ReflectiveOperationException failure) {
         throw new IllegalStateException(failure);
      }
      System.out.println("[evmevel][reprolab] joined-glass-cache PASS stable-ticks "
         + "block-events settings chunk-invalidation bounded-layouts eviction world-unload");
   }

   /**
    * Places four families in two modes as 3 by 2 walls: mode 0 at x 88..90 unstretched, mode 1 at
    * x 94..96 stretched, z = 40 + type * 8, with odd types raised one z step per row into a slope.
    * Stone under each bottom row gives the walls support. Two unjoined single windows and a 3 by 3
    * porthole wall using the Wall Pipes material follow; renderChecks reads the stretched types 2
    * and 3.
    */
   static void buildGallery(World world) {
      for (int type = 0; type < 4; ++type) {
         for (int mode = 0; mode < 2; ++mode) {
            for (int x = 0; x < 3; ++x) {
               for (int y = 0; y < 2; ++y) {
                  Block block = Block.func_149684_b("evmevel:" + IDS[type]);
                  BlockPos p = new BlockPos(88 + mode * 6 + x, 5 + y, 40 + type * 8 + (type % 2 == 1 ? y : 0));
                  world.func_180501_a(p, block.func_176223_P(), 3);
                  TileEntity tile = world.func_175625_s(p);
                  if (tile instanceof TileEntityAnimatedScreenSelector) {
                     TileEntityAnimatedScreenSelector window = (TileEntityAnimatedScreenSelector)tile;
                     if (type % 2 == 1) {
                        window.setDiagonalGeometry(1, 0);
                     }
                     window.setHousingTexture(8);
                     window.setSideTexture(26);
                  }
                  ProgrammableSettings.apply(world, p, settings(0, 2, mode == 1));
                  if (y == 0) {
                     world.func_180501_a(p.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                  }
               }
            }
         }
      }
      // Single windows for types 2 and 3 at x 106, away from the 3 by 2 walls, with stretch off.
      for (int type = 2; type < 4; ++type) {
         BlockPos p = new BlockPos(106, 5, 40 + type * 8);
         world.func_180501_a(p, Block.func_149684_b("evmevel:" + IDS[type]).func_176223_P(), 3);
         TileEntityAnimatedScreenSelector tile =
            (TileEntityAnimatedScreenSelector)world.func_175625_s(p);
         tile.setHousingTexture(8);
         tile.setSideTexture(26);
         ProgrammableSettings.apply(world, p, settings(0, 2, false));
      }

      // The Wall Pipes index in ScreenHousingTextures is used as the glass material, so it must
      // exist before the wall is built.
      int pipes = Arrays.asList(ScreenHousingTextures.IDS).indexOf("wall_pipes");
      require(pipes >= 0, "Wall Pipes material exists");
      for (int x = 0; x < 3; ++x) {
         for (int y = 0; y < 3; ++y) {
            BlockPos p = new BlockPos(140 + x, 5 + y, 40);
            world.func_180501_a(p,
               ModBlocks.PROGRAMMABLE_PORTHOLE_WALL.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector tile =
               (TileEntityAnimatedScreenSelector)world.func_175625_s(p);
            tile.setHousingTexture(2);
            tile.setSideTexture(26);
            tile.setPortholeShape(1);
            ProgrammableSettings.apply(world, p, settings(pipes, 2, true));
            if (y == 0) {
               world.func_180501_a(p.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
            }
         }
      }
   }

   /**
    * Builds one full 16 by 16 quad and maps it as the left, right and upper cells of a 2 by 2
    * group. Vertex data has a stride of 8 with u at offset 3 and v at offset 4. leftVertices[11]
    * is vertex 1's u on the left cell's right edge and must equal the right cell's vertex 0 u;
    * leftVertices[20] is vertex 2's v at the top and must equal the upper cell's vertex 0 v.
    */
   static void renderChecks(World world) throws Exception {
      TextureAtlasSprite sprite =
         Minecraft.func_71410_x().func_147117_R()
            .func_110572_b(ScreenHousingTextures.texture(0));
      StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.capture();
      WorldSurface.quad(capture, sprite, false,
         new double[] {0.0, 0.0, 0.0, 0.0, 16.0},
         new double[] {16.0, 0.0, 0.0, 16.0, 16.0},
         new double[] {16.0, 16.0, 0.0, 16.0, 0.0},
         new double[] {0.0, 16.0, 0.0, 0.0, 0.0});
      StaticSurfaceMesh source = capture.finish();
      StaticSurfaceMesh left = GlassSurfaceMapping.map(source, sprite,
         new GlassSurfaceGroups.Layout(0, 0, 2, 2), false, 0.0, 0.0);
      StaticSurfaceMesh right = GlassSurfaceMapping.map(source, sprite,
         new GlassSurfaceGroups.Layout(1, 0, 2, 2), false, 0.0, 0.0);
      StaticSurfaceMesh above = GlassSurfaceMapping.map(source, sprite,
         new GlassSurfaceGroups.Layout(0, 1, 2, 2), false, 0.0, 0.0);
      Field field = StaticSurfaceMesh.class.getDeclaredField("vertices");
      field.setAccessible(true);
      float[] leftVertices = (float[])field.get(left);
      float[] rightVertices = (float[])field.get(right);
      float[] aboveVertices = (float[])field.get(above);
      float[] original = (float[])field.get(source);
      require(Math.abs(leftVertices[11] - rightVertices[3]) < 1.0E-6
         && Math.abs(leftVertices[20] - aboveVertices[4]) < 1.0E-6,
         "horizontal/vertical UV seams");
      // Every value other than u and v must match the source exactly.
      for (int i = 0; i < leftVertices.length; ++i) {
         if (i % 8 != 3 && i % 8 != 4) {
            require(leftVertices[i] == original[i], "UV mapping moved a vertex or normal");
         }
      }
      require(left.samplesOnly(sprite) && right.samplesOnly(sprite)
         && above.samplesOnly(sprite), "stretched UV leaves atlas sprite");

      // Reads the stretched gallery walls at x 94..96; each block must report a 3 by 2 porthole
      // group, and its pane mesh must sample only within texture 0's sprite.
      for (int type = 2; type < 4; ++type) {
         for (int x = 0; x < 3; ++x) {
            for (int y = 0; y < 2; ++y) {
               BlockPos pos = new BlockPos(94 + x, 5 + y, 40 + type * 8 + (type % 2 == 1 ? y : 0));
               TileEntityAnimatedScreenSelector tile =
                  (TileEntityAnimatedScreenSelector)world.func_175625_s(pos);
               IBlockState state = world.func_180495_p(pos);
               TEAnimatedScreenSelector.PortholeGroup group =
                  TEAnimatedScreenSelector.portholeGroup(tile, state);
               require(group.columns == 3 && group.rows == 2, "joined porthole window extent");
               TextureAtlasSprite wall =
                  Minecraft.func_71410_x().func_147117_R()
                     .func_110572_b(ScreenHousingTextures.texture(tile.getHousingTexture()));
               PortholeHex.Slice slice = group.slice(pos,
                  state.func_177229_b(BlockProgrammableWall.FACING).func_176746_e(), EnumFacing.UP);
               StaticSurfaceMesh raw = DiagonalWallMeshCache.glass(tile, state, wall, wall, slice);
               require(PortholePane.mesh(tile, state, raw).samplesOnly(sprite),
                  "porthole material atlas bounds");
            }
         }
      }
      System.out.println("[evmevel][reprolab] joined-glass-UV PASS horizontal-vertical-seams "
         + "unchanged-geometry atlas-bounds port-window=3x2");
   }

   /**
    * Holds only static members, so no instances are made.
    */
   private JoinedGlassRuntimeChecks() {
   }
}
