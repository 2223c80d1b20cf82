/*
 * Checks that diagonal wall, porthole and glass meshes keep their end caps and frame artwork when
 * solid blocks or flat porthole walls touch them, and that removing the neighbour restores the
 * mesh. run places each block at one fixed client-world position for every combination of mode,
 * facing, inversion, wetness, fill and framing. It reads the raw float vertex arrays of
 * DiagonalWallMeshCache meshes through reflection and measures them with area and requireEndRails.
 * Selected cases also save render captures through ContactRenderCapture. The finally block clears
 * the test position and its six neighbours whatever the outcome.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.io.File;
import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class DiagonalContactChecks {
   static void run(World clientWorld, File output) throws Exception {
      BlockPos pos = new BlockPos(54, 12, 48);
      int cases = 0;
      // The private vertices array of StaticSurfaceMesh is read directly so the checks can measure
      // exact geometry; its quads are laid out as 32 floats each.
      Field payload = StaticSurfaceMesh.class.getDeclaredField("vertices");
      payload.setAccessible(true);
      // One sprite serves as every texture for the mesh cache and as the expected rail artwork, so
      // rail U values can be matched against it.
      TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R().func_110572_b("evmevel:blocks/space_doors/medium/double_frame_metal");

      try {
         String[] ids = new String[]{"programmable_diagonal_wall", "programmable_diagonal_porthole", "programmable_diagonal_glass"};
         int idCount = ids.length;

         for(int idIndex = 0; idIndex < idCount; ++idIndex) {
            String id = ids[idIndex];

            for(int mode = 0; mode < 3; ++mode) {
               EnumFacing[] facings = EnumFacing.field_176754_o;
               int facingCount = facings.length;

               for(int facingIndex = 0; facingIndex < facingCount; ++facingIndex) {
                  EnumFacing facing = facings[facingIndex];
                  boolean[] invertedValues = new boolean[]{false, true};
                  int invertedCount = invertedValues.length;

                  for(int invertedIndex = 0; invertedIndex < invertedCount; ++invertedIndex) {
                     boolean inverted = invertedValues[invertedIndex];
                     boolean[] wetValues = new boolean[]{false, true};
                     int wetCount = wetValues.length;

                     for(int wetIndex = 0; wetIndex < wetCount; ++wetIndex) {
                        boolean wet = wetValues[wetIndex];

                        for(int fill = 0; fill < 4; ++fill) {
                           boolean[] framedValues = new boolean[]{false, true};
                           int framedCount = framedValues.length;

                           for(int framedIndex = 0; framedIndex < framedCount; ++framedIndex) {
                              boolean framed = framedValues[framedIndex];
                              Block block = Block.func_149684_b("evmevel:" + id);
                              IBlockState state = block.func_176223_P().func_177226_a(BlockProgrammableWall.FACING, facing).func_177226_a(BlockProgrammableWall.INVERTED, inverted);
                              // Each combination places a fresh block, then configures its tile,
                              // so no setting carries over from the previous combination.
                              clientWorld.func_180501_a(pos, state, 2);
                              TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)clientWorld.func_175625_s(pos);
                              tile.setDiagonalGeometry(mode, fill);
                              tile.setGlassAppearance(1, framed);
                              if (wet) {
                                 for(int side = 0; side < 2; ++side) {
                                    // Both fluid sides are filled so wet cases test a fully
                                    // waterlogged block.
                                    tile.fluids.set(side, new FluidStack(FluidRegistry.WATER, 1000));
                                 }
                              }

                              // Rail coverage is checked only for framed glass with fill 0; other
                              // fills may hide the sloping pane ends.
                              if (block instanceof BlockProgrammableDiagonalGlass && framed && fill == 0) {
                                 float[] pane = (float[])payload.get(DiagonalWallMeshCache.get(tile, state, sprite, sprite));
                                 float[] frame = (float[])payload.get(DiagonalWallMeshCache.frame(tile, state, sprite));
                                 requireEndRails(pane, frame, sprite, "mode=" + mode + " facing=" + facing + " inverted=" + inverted + " wet=" + wet);
                                 // Floor and side contacts plus captures run for one orientation
                                 // per wetness, which limits how many images are saved.
                                 if (mode == 0 && facing == EnumFacing.NORTH && !inverted) {
                                    clientWorld.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                                    clientWorld.func_180501_a(pos.func_177974_f(), Blocks.field_150348_b.func_176223_P(), 2);
                                    clientWorld.func_180501_a(pos.func_177976_e(), Blocks.field_150348_b.func_176223_P(), 2);
                                    requireEndRails((float[])payload.get(DiagonalWallMeshCache.get(tile, state, sprite, sprite)), (float[])payload.get(DiagonalWallMeshCache.frame(tile, state, sprite)), sprite, "floor and side contacts wet=" + wet);
                                    ContactRenderCapture.save(Minecraft.func_71410_x(), output, "diagonal-glass-bottom-frame-" + (wet ? "wet" : "dry"), pos, pos.func_177977_b(), new BlockPos[]{pos.func_177974_f(), pos.func_177976_e()});
                                    clientWorld.func_175698_g(pos.func_177977_b());
                                    clientWorld.func_175698_g(pos.func_177974_f());
                                    clientWorld.func_175698_g(pos.func_177976_e());
                                    if (wet) {
                                       tile.fluids.set(1, null);
                                       // Side 1 is emptied only for the half-waterlogged capture
                                       // and refilled at once, so the contact checks below still
                                       // see both sides wet.
                                       ContactRenderCapture.save(Minecraft.func_71410_x(), output, "half-waterlogged-diagonal-glass", 35.0F, pos, pos, new BlockPos[0]);
                                       tile.fluids.set(1, new FluidStack(FluidRegistry.WATER, 1000));
                                    }
                                 }
                              }

                              // a solid neighbour must never shrink an end cap, and removing it must restore the cap
                              for(int axis = 0; axis < 3; ++axis) {
                                 for(int end = 0; end < 2; ++end) {
                                    // Axis 0 uses a horizontal direction derived from facing, axis
                                    // 1 is vertical and axis 2 uses the direction opposite facing;
                                    // end 0 puts the neighbour on the negative side and end 1 on
                                    // the positive side.
                                    EnumFacing positive = axis == 0 ? facing.func_176746_e() : (axis == 1 ? EnumFacing.UP : facing.func_176734_d());
                                    BlockPos next = pos.func_177972_a(end == 0 ? positive.func_176734_d() : positive);
                                    StaticSurfaceMesh reference = DiagonalWallMeshCache.get(tile, state, sprite, sprite);
                                    // The cap is measured in the plane where that vertex
                                    // coordinate is 0 or 16, the two faces of the block.
                                    double before = area((float[])payload.get(reference), axis, (double)(16 * end));
                                    StaticSurfaceMesh referenceFrame = block instanceof BlockProgrammableDiagonalGlass ? DiagonalWallMeshCache.frame(tile, state, sprite) : null;
                                    // Ends with no cap area are skipped and not counted, so cases
                                    // counts only ends that actually had a cap to lose.
                                    if (!(before < 1.0E-5)) {
                                       clientWorld.func_180501_a(next, Blocks.field_150348_b.func_176223_P(), 2);
                                       StaticSurfaceMesh touching = DiagonalWallMeshCache.get(tile, state, sprite, sprite);
                                       double after = area((float[])payload.get(touching), axis, (double)(16 * end));
                                       // A 1e-4 tolerance allows float rounding while still
                                       // failing if any real part of the cap is removed.
                                       require(after >= before - 1.0E-4, "contact cap lost " + id + " mode=" + mode + " facing=" + facing + " inverted=" + inverted + " wet=" + wet + " axis=" + axis + " end=" + end + " before=" + before + " after=" + after);
                                       if (block instanceof BlockProgrammableDiagonalGlass) {
                                          StaticSurfaceMesh frame = DiagonalWallMeshCache.frame(tile, state, sprite);
                                          // A framed block must still have a frame mesh, and it
                                          // must not be empty unless fill is 3 or the untouched
                                          // frame was already empty; an unframed block must have
                                          // none.
                                          require(framed ? frame != null && (fill == 3 || referenceFrame.vertexCount() == 0 || frame.vertexCount() > 0) : frame == null, "glass contact frame setting mode=" + mode + " facing=" + facing + " inverted=" + inverted + " fill=" + fill + " framed=" + framed + " axis=" + axis + " end=" + end);
                                       }

                                       if (block instanceof BlockProgrammableDiagonalGlass && framed && fill == 0 && axis == 0) {
                                          // The frame must keep a face at X = 1.01 or 14.99, just
                                          // inside the block, facing inward on the side of the
                                          // neighbour.
                                          require(DiagonalWallMeshCache.frame(tile, state, sprite).hasPlaneFace(0, end == 0 ? 1.01 : 14.99, end == 0 ? 1.0 : -1.0), "inner side wall vanished against solid neighbour mode=" + mode + " facing=" + facing + " end=" + end);
                                       }

                                       if (block instanceof BlockProgrammableDiagonalGlass && framed && fill == 0 && !wet && !inverted && facing == EnumFacing.NORTH && axis == 0 && end == 1) {
                                          ContactRenderCapture.save(Minecraft.func_71410_x(), output, "diagonal-glass-solid-interior-" + mode, pos, next);
                                       }

                                       clientWorld.func_175698_g(next);
                                       // The cap area must return to its earlier value within
                                       // 1e-4, which shows the cache rebuilds after the neighbour
                                       // is removed.
                                       require(Math.abs(area((float[])payload.get(DiagonalWallMeshCache.get(tile, state, sprite, sprite)), axis, (double)(16 * end)) - before) < 1.0E-4, "contact removal failed to restore cap");
                                       ++cases;
                                    }
                                 }
                              }

                              if (block instanceof BlockProgrammableDiagonalGlass) {
                                 for(int end = 0; end < 2; ++end) {
                                    // For glass, end 0 joins a flat porthole below and end 1 one
                                    // above.
                                    BlockPos next = end == 0 ? pos.func_177977_b() : pos.func_177984_a();
                                    BlockProgrammableWall flat = (BlockProgrammableWall)Block.func_149684_b("evmevel:programmable_porthole_wall");
                                    // Expected height in block units is 16 times the diagonal's
                                    // near fraction at that end.
                                    double expected = 16.0 * DiagonalWallGeometry.near(mode, inverted, end);
                                    // pick the panel depth closest to the diagonal's endpoint
                                    int depth = 0;

                                    // Strict comparison keeps the lower depth on a tie, starting
                                    // from depth 0.
                                    for(int candidate = 1; candidate < 3; ++candidate) {
                                       if (Math.abs(PanelDepth.start(candidate) - expected) < Math.abs(PanelDepth.start(depth) - expected)) {
                                          depth = candidate;
                                       }
                                    }

                                    // The flat porthole shares the glass facing, so the only thing
                                    // that changes between the two is depth.
                                    clientWorld.func_180501_a(next, flat.func_176223_P().func_177226_a(BlockProgrammableWall.FACING, facing).func_177226_a(BlockProgrammableWall.DEPTH, depth), 2);
                                    StaticSurfaceMesh mesh = DiagonalWallMeshCache.get(tile, state, sprite, sprite);
                                    if (mode < 2) {
                                       // Modes 0 and 1 must keep glass thickness in the horizontal
                                       // plane at the join.
                                       require(area((float[])payload.get(mesh), 1, (double)(16 * end)) > 1.0E-5, "glass thickness missing at flat porthole join mode=" + mode + " end=" + end);
                                       if (framed && fill != 3) {
                                          require(DiagonalWallMeshCache.frame(tile, state, sprite).vertexCount() > 0, "flat porthole frame missing");
                                       }
                                    }

                                    if (mode < 2 && fill == 0) {
                                       // flatEnd returns NaN when the flat wall cannot align, so a
                                       // non-NaN result means it matched the diagonal endpoint.
                                       require(!Double.isNaN(BlockProgrammableWall.flatEnd(state, clientWorld, pos, end == 1)), "flat porthole failed to align with diagonal endpoint");
                                       if (framed) {
                                          // Sampled 0.01 outside the block, the plane where the
                                          // porthole's bottom or top sits.
                                          require(area((float[])payload.get(DiagonalWallMeshCache.frame(tile, state, sprite)), 1, (double)(16 * end) + (end == 0 ? -0.01 : 0.01)) > 1.0E-5, "opaque rim does not reach porthole bottom/top plane");
                                       }
                                    }

                                    if (framed && !wet && fill == 0 && facing == EnumFacing.NORTH && !inverted && end == 1) {
                                       ContactRenderCapture.save(Minecraft.func_71410_x(), output, "diagonal-glass-porthole-contact-" + mode, pos, next);
                                    }

                                    clientWorld.func_175698_g(next);
                                    ++cases;
                                 }
                              }

                              // Clearing the position before the next combination forces a new
                              // block and tile for each one.
                              clientWorld.func_175698_g(pos);
                           }
                        }
                     }
                  }
               }
            }
         }
      } finally {
         // Runs on success and on failure, so no test block or stone neighbour is left in the
         // client world.
         clientWorld.func_175698_g(pos);
         EnumFacing[] sides = EnumFacing.values();
         int sideCount = sides.length;

         for(int sideIndex = 0; sideIndex < sideCount; ++sideIndex) {
            EnumFacing side = sides[sideIndex];
            clientWorld.func_175698_g(pos.func_177972_a(side));
         }

      }

      System.out.println("[evmevel][reprolab] diagonal-contact-matrix PASS cases=" + cases + " three shapes wall/porthole/glass four facings inversions dry/wet solid contacts flat portholes removal cache restoration");
   }

   // Every exposed full-width edge of a sloping pane quad must be covered by a frame rail quad.
   private static void requireEndRails(float[] pane, float[] frame, TextureAtlasSprite rail, String context) {
      int checked = 0;

      // Each quad is four vertices of eight floats: position at 0 to 2, U at 3, and the normal at
      // 5 to 7.
      for(int q = 0; q < pane.length; q += 32) {
         // Only sloping quads qualify: the first vertex's normal Y must be neither 0 nor close to
         // ±1.
         if (!(Math.abs(pane[q + 6]) < 1.0E-5) && !(Math.abs(pane[q + 6]) > 0.99999)) {
            for(int edge = 0; edge < 4; ++edge) {
               int a = q + edge * 8;
               // (edge + 1) & 3 wraps the last edge back to vertex 0, so all four sides are
               // visited.
               int b = q + (edge + 1 & 3) * 8;
               // The edge must span at least 15.99 along X with equal Y and Z, a full-width edge
               // running straight across the block.
               if (!(Math.abs(pane[a] - pane[b]) < 15.99) && !(Math.abs(pane[a + 1] - pane[b + 1]) + Math.abs(pane[a + 2] - pane[b + 2]) > 1.0E-4)) {
                  int uses = 0;

                  // The quad's own edge is counted too, in either winding direction.
                  for(int other = 0; other < pane.length; other += 32) {
                     if (!(Math.abs(pane[other + 6]) < 1.0E-5) && !(Math.abs(pane[other + 6]) > 0.99999)) {
                        for(int otherEdge = 0; otherEdge < 4; ++otherEdge) {
                           int oa = other + otherEdge * 8;
                           int ob = other + (otherEdge + 1 & 3) * 8;
                           if (samePoint(pane, a, oa) && samePoint(pane, b, ob) || samePoint(pane, a, ob) && samePoint(pane, b, oa)) {
                              ++uses;
                           }
                        }
                     }
                  }

                  // Exactly one use means no other sloping quad shares the edge, so it is exposed
                  // and needs a rail.
                  if (uses == 1) {
                     boolean found = false;

                     for(int f = 0; f < frame.length; f += 32) {
                        boolean matches = true;

                        for(int k = 0; k < 3; ++k) {
                           // A frame quad matches when its first two vertices equal the edge's
                           // endpoints pushed 0.01 along the pane normal, so the rail sits just in
                           // front of the pane.
                           matches &= Math.abs(frame[f + k] - pane[a + k] - (double)pane[a + 5 + k] * 0.01) < 1.0E-4 && Math.abs(frame[f + 8 + k] - pane[b + k] - (double)pane[a + 5 + k] * 0.01) < 1.0E-4;
                        }

                        // U at vertex 0 (float 3) and vertex 2 (float 19) must equal the rail
                        // sprite's interpolated U at 0.0 and 0.5, which confirms rail artwork and
                        // not just any geometry.
                        matches &= Math.abs(frame[f + 3] - (double)rail.func_94214_a(0.0)) < 1.0E-6 && Math.abs(frame[f + 19] - (double)rail.func_94214_a(0.5)) < 1.0E-6;
                        if (matches) {
                           found = true;
                           break;
                        }
                     }

                     require(found, "exposed sloping pane end lost frame artwork " + context + " y=" + pane[a + 1] + " z=" + pane[a + 2]);
                     ++checked;
                  }
               }
            }
         }
      }

      // At least two exposed ends must be found and matched, which catches a pane that loses its
      // ends entirely.
      require(checked >= 2, "missing sloping pane end coverage " + context);
   }

   /**
    * Compares only the three position floats of two vertices, each within 1e-4.
    */
   private static boolean samePoint(float[] data, int a, int b) {
      for(int k = 0; k < 3; ++k) {
         if (Math.abs(data[a + k] - data[b + k]) > 1.0E-4) {
            return false;
         }
      }

      return true;
   }

   // Sums the area of all quads lying entirely in the plane where the given axis equals edge.
   private static double area(float[] data, int axis, double edge) {
      double area = 0.0;

      for(int at = 0; at < data.length; at += 32) {
         boolean on = true;

         for(int v = 0; v < 4; ++v) {
            // All four vertices must lie within 1e-6 of the plane, so a quad only touching it is
            // not counted.
            on &= Math.abs((double)data[at + 8 * v + axis] - edge) < 1.0E-6;
         }

         if (on) {
            // Splits the quad into triangles (0,1,2) and (0,2,3), each half its cross-product
            // length; a 16 by 16 square gives 128 + 128 = 256.
            for(int v = 1; v < 3; ++v) {
               double[] first = new double[3];
               double[] second = new double[3];

               for(int k = 0; k < 3; ++k) {
                  first[k] = (double)data[at + 8 * v + k] - (double)data[at + k];
                  second[k] = (double)data[at + 8 * (v + 1) + k] - (double)data[at + k];
               }

               double x = first[1] * second[2] - first[2] * second[1];
               double y = first[2] * second[0] - first[0] * second[2];
               double z = first[0] * second[1] - first[1] * second[0];
               area += Math.sqrt(x * x + y * y + z * z) / 2.0;
            }
         }
      }

      return area;
   }

   /**
    * A failed check stops the whole matrix with the case's description, and the finally block
    * still clears the blocks.
    */
   private static void require(boolean ok, String message) {
      if (!ok) {
         throw new IllegalStateException(message);
      }
   }
}
