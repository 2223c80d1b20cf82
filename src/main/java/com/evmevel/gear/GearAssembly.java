/*
 * Resolves a strut column of gear blocks from any of its cells and checks it into a GearTopology
 * assembly. It first walks against each cell's mount direction to find the column's top. It then
 * walks back along that direction, counting sections and bridging open door passages, until it
 * reaches the feet. From the feet it flood-fills the connected group, collecting every parallel
 * column that meets them. Results come back as a Scan that is valid, a hard failure, or a
 * temporary "unavailable" result when chunks or tile entities are not ready. The mount direction,
 * read from each GearTileEntity, points from a column's top toward its feet.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Scans strut columns and their connected feet into a gear assembly. */
public final class GearAssembly {
   /**
    * The four sides in the arm's local plane; scan rotates them into the world through
    * ArmOrientation.vector, so that neighbour searches follow the mount direction rather than
    * world Y.
    */
   private static final EnumFacing[] HORIZONTAL = {
      EnumFacing.NORTH,
      EnumFacing.EAST,
      EnumFacing.SOUTH,
      EnumFacing.WEST
   };

   private GearAssembly() {
   }

   /**
    * Outcome of a scan: the checked assembly with its foot facing and sorted column tops, or a
    * null assembly with a message.
    */
   public static final class Scan {
      public final GearTopology.Assembly assembly;
      public final EnumFacing footFacing;
      public final String error;
      /**
       * Marks errors that come from unloaded chunks or tiles that are still loading, as opposed to
       * invalid builds, so a caller can tell the two apart.
       */
      public final boolean temporary;
      /**
       * Column tops in block-position order; empty on any error.
       */
      public final List<BlockPos> columns;
      /**
       * The first entry of columns, which is the column all foot offsets were measured from; null
       * on errors.
       */
      public final BlockPos primary;

      private Scan(GearTopology.Assembly assembly, EnumFacing footFacing, String error, boolean temporary) {
         this.assembly = assembly;
         this.footFacing = footFacing;
         this.error = error;
         this.temporary = temporary;
         this.columns = Collections.emptyList();
         this.primary = null;
      }

      /**
       * The list must be non-empty because primary is read from index 0; the stored list is an
       * unmodifiable view of the one passed in.
       */
      private Scan(GearTopology.Assembly assembly, EnumFacing footFacing, List<BlockPos> columns) {
         this.assembly = assembly;
         this.footFacing = footFacing;
         this.columns = Collections.unmodifiableList(columns);
         this.primary = columns.get(0);
         this.error = "";
         this.temporary = false;
      }

      /**
       * Only the presence of an assembly decides validity; error and temporary are not consulted.
       */
      public boolean valid() {
         return this.assembly != null;
      }
   }

   private static Scan fail(String error) {
      return new Scan(null, EnumFacing.NORTH, error, false);
   }

   private static Scan unavailable(String error) {
      return new Scan(null, EnumFacing.NORTH, error, true);
   }

   /**
    * A position counts only when its Y is inside the world's build height and the world reports
    * its chunk as loaded, so later block and tile reads do not touch unloaded terrain.
    */
   public static boolean loaded(World level, BlockPos position) {
      return position.func_177956_o() >= 0
         && position.func_177956_o() < level.func_72800_K()
         && level.func_175668_a(position, false);
   }

   public static boolean passage(World level, BlockPos position) {
      return loaded(level, position) && BlockLargeProgrammableDoor.isOpenPassage(level, position, level.func_180495_p(position));
   }

   /** True when the cell belongs to a large programmable door whose root can be resolved. */
   public static boolean doorCell(World level, BlockPos position) {
      if (!loaded(level, position)) {
         return false;
      }

      IBlockState state = level.func_180495_p(position);
      return state.func_177230_c() instanceof BlockLargeProgrammableDoor
         && ((BlockLargeProgrammableDoor)state.func_177230_c()).root(level, position) != null;
   }

   /**
    * True when every cell of the controller's multi-block footprint, moved by the
    * candidate-minus-controller offset, lands on a resolvable door cell. This is what lets a
    * column pass through an open door. It is false when the controller is unloaded or is not a
    * GearBlock.
    */
   static boolean passageFootprint(World level, BlockPos controller, BlockPos candidate) {
      if (loaded(level, controller) && level.func_180495_p(controller).func_177230_c() instanceof GearBlock) {
         BlockPos offset = candidate.func_177973_b(controller);
         for (BlockPos cell : ((GearBlock)level.func_180495_p(controller).func_177230_c()).componentCells(level, controller)) {
            if (!doorCell(level, cell.func_177971_a(offset))) {
               return false;
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Counts up to eight consecutive door-passage cells past position in the given direction. The
    * count is kept only when the cell just beyond them holds an extender of the same block with
    * the same mount direction; otherwise the gap is 0. Example: an extender, two passage cells,
    * then a matching extender gives 2, so callers step 2 + 1 = 3 cells to reach the next section.
    */
   static int passageGap(World level, BlockPos position, EnumFacing direction, IBlockState state, EnumFacing mountDirection) {
      int length = 0;
      BlockPos cursor = position.func_177972_a(direction);
      while (length < 8 && passageFootprint(level, position, cursor)) {
         cursor = cursor.func_177972_a(direction);
         length++;
      }

      // A zero count or an unloaded landing cell yields 0, so no passage is bridged without a
      // section on its far side.
      if (length == 0 || !loaded(level, cursor)) {
         return 0;
      } else {
         IBlockState target = level.func_180495_p(cursor);
         return !isExtender(target) || target.func_177230_c() != state.func_177230_c() || mountDirection(level, cursor) != mountDirection ? 0 : length;
      }
   }

   /**
    * Mounts and swing arms count as column sections alongside plain extenders; every other
    * GearBlock is treated as a foot by isFoot.
    */
   public static boolean isExtender(IBlockState state) {
      return state.func_177230_c() instanceof GearBlock
         && (((GearBlock)state.func_177230_c()).kind() == GearBlock.Kind.EXTENDER || ((GearBlock)state.func_177230_c()).kind() == GearBlock.Kind.MOUNT || isSwingArm(state));
   }

   public static boolean isSwingArm(IBlockState state) {
      return state.func_177230_c() instanceof GearBlock && ((GearBlock)state.func_177230_c()).kind() == GearBlock.Kind.SWING_ARM;
   }

   public static boolean isFoot(IBlockState state) {
      return state.func_177230_c() instanceof GearBlock && !isExtender(state);
   }

   /**
    * Finds a connected column's physical top from any of its cells.
    */
   @Nullable
   public static BlockPos topOfColumn(World level, BlockPos start) {
      // Starts from the component root so that any cell of a multi-block section resolves the same
      // way.
      if (loaded(level, start) && isExtender(level.func_180495_p(start))) {
         BlockPos cursor = ((GearBlock)level.func_180495_p(start).func_177230_c()).componentRoot(level, start, level.func_180495_p(start));
         int height = 1;
         while (true) {
            EnumFacing support = mountDirection(level, cursor);
            // Looks for a door passage on the side opposite the mount direction, which is the way
            // toward the top.
            int jump = passageGap(level, cursor, support.func_176734_d(), level.func_180495_p(cursor), support);
            BlockPos next = cursor.func_177967_a(support.func_176734_d(), jump + 1);
            if (!loaded(level, next)) {
               return null;
            }
            // The walk ends at the last section whose next neighbour is not an extender with the
            // same mount direction.
            if (!isExtender(level.func_180495_p(next)) || mountDirection(level, next) != support) {
               return cursor;
            }
            // The height counter includes bridged passage cells. A column taller than eight cells
            // returns null, as does an unloaded next cell, so scan reports both as unavailable.
            height += jump;
            if (++height > 8) {
               return null;
            }
            cursor = next;
         }
      } else {
         return null;
      }
   }

   /**
    * Runs from any column cell and returns the first problem found, in order: joined controllers
    * not loaded, column shape, foot group, topology.
    */
   public static Scan scan(World level, BlockPos controller) {
      TileEntity candidate = loaded(level, controller) ? level.func_175625_s(controller) : null;
      if (candidate instanceof GearTileEntity) {
         GearTileEntity selected = (GearTileEntity)candidate;
         // When the selected tile is joined to an owner, the owner and, for a joined group of more
         // than one column, every member must be loaded, or the rebuild is postponed.
         if (selected.owner() != null && !loaded(level, selected.owner())) {
            return unavailable("Load the joined controller first");
         }

         GearTileEntity owner = selected.loadedController();
         if (owner != null && owner.joinEnabled() && owner.columns().size() > 1) {
            for (BlockPos position : owner.members()) {
               if (!loaded(level, position)) {
                  return unavailable("Load every joined arm before rebuilding");
               }
            }
         }
      }

      BlockPos top = topOfColumn(level, controller);
      if (top == null) {
         return unavailable("Load the complete strut column first.");
      }

      IBlockState arm = level.func_180495_p(top);
      boolean swingColumn = isSwingArm(arm);
      EnumFacing up = mountDirection(level, top);
      int height = 0;
      BlockPos column = top;
      while (true) {
         // Each step consumes one section plus any bridged passage; the loop leaves at the first
         // cell that is not a section pointing the same way.
         if (loaded(level, column) && isExtender(level.func_180495_p(column)) && mountDirection(level, column) == up) {
            if (level.func_180495_p(column).func_177230_c() != arm.func_177230_c()) {
               return fail("Do not mix straight extenders and swing arms in a column.");
            }

            if (!(level.func_175625_s(column) instanceof GearTileEntity)) {
               return unavailable("An arm tile is still loading.");
            }

            if (swingColumn && level.func_180495_p(column).func_177229_b(GearBlock.FACING) != arm.func_177229_b(GearBlock.FACING)) {
               return fail("Align connected rotating arms in the same direction.");
            }

            height++;
            // Height is checked before and after adding a passage gap. Example: seven sections and
            // a two-cell gap gives 9, which fails.
            if (height > 8) {
               return fail("A strut column may contain at most eight sections.");
            }

            int gap = passageGap(level, column, up, arm, up);
            if (gap > 0) {
               height += gap;
               if (height > 8) {
                  return fail("A strut column may contain at most eight sections.");
               }
            }

            column = column.func_177967_a(up, gap + 1);
            continue;
         }

         if (!loaded(level, column)) {
            return unavailable("Load the feet and their boundary first.");
         }

         IBlockState footState = level.func_180495_p(column);
         // A size-class-2 arm with no foot directly under it may still rest on a track cell inside
         // the 3x3 area in its local plane. The cells are sorted so the first contact in
         // block-position order is chosen the same way on every scan.
         if (!isFoot(footState) && ((GearBlock)arm.func_177230_c()).sizeClass() == 2) {
            List<BlockPos> starts = new ArrayList<>();
            for (int x = -1; x <= 1; x++) {
               for (int z = -1; z <= 1; z++) {
                  starts.add(column.func_177971_a(ArmOrientation.vector(up, new BlockPos(x, 0, z))));
               }
            }

            Collections.sort(starts);
            for (BlockPos trackStart : starts) {
               if (trackContact(level, top, height, trackStart)) {
                  column = trackStart;
                  footState = level.func_180495_p(column);
                  break;
               }
            }
         }

         // With no foot, the result is a single column cell at depth height with foot kind NONE,
         // and the column list comes from JoinedArms. An IllegalArgumentException thrown there
         // becomes a failure message.
         if (!isFoot(footState)) {
            List<GearTopology.Cell> columns = Collections.singletonList(new GearTopology.Cell(0, -height, 0));
            GearTopology.Result topology = GearTopology.validate(height, GearTopology.FootKind.NONE, columns);

            try {
               return new Scan(topology.assembly(), EnumFacing.NORTH, JoinedArms.columns(level, top, height));
            } catch (IllegalArgumentException failure) {
               return fail(failure.getMessage());
            }
         }

         GearBlock footBlock = (GearBlock)footState.func_177230_c();
         GearBlock armBlock = (GearBlock)arm.func_177230_c();
         // Wheel feet must share the arm's size class; other foot kinds are not size-checked here.
         if (footBlock.kind() == GearBlock.Kind.WHEEL && footBlock.sizeClass() != armBlock.sizeClass()) {
            return fail("Wheel and mounting arm sizes must match.");
         }

         EnumFacing skiFacing = footState.func_177229_b(GearBlock.FACING);
         // Breadth-first search over the foot group. footCells is both the visited set and the
         // result, and columns gathers each distinct column top that reaches a foot.
         Set<BlockPos> footCells = new HashSet<>();
         Set<BlockPos> columns = new HashSet<>();
         columns.add(top);
         ArrayDeque<BlockPos> queue = new ArrayDeque<>();
         queue.add(column);
         footCells.add(column);
         while (!queue.isEmpty()) {
            BlockPos foot = queue.removeFirst();
            // The component check uses the first foot's block for every cell; the neighbour rules
            // below keep mismatched blocks out of the queue, except for tracks.
            if (!((GearBlock)footState.func_177230_c()).componentIntact(level, ((GearBlock)footState.func_177230_c()).componentRoot(level, foot, level.func_180495_p(foot)))) {
               return fail("Incomplete wheel footprint.");
            }

            if (!(level.func_175625_s(foot) instanceof GearTileEntity)) {
               return unavailable("A foot tile is still loading.");
            }

            // The cell one step back toward the struts, checked for another column that holds this
            // foot.
            BlockPos below = foot.func_177972_a(up.func_176734_d());
            if (!loaded(level, below)) {
               return unavailable("Load every mounting column.");
            }

            if (isExtender(level.func_180495_p(below))) {
               BlockPos secondTop = topOfColumn(level, below);
               if (secondTop == null) {
                  return unavailable("Load the complete connected strut group.");
               }

               // A second column must reach this foot after exactly the same height, with the same
               // block and mount direction, so all columns in one assembly are equally long.
               if (!secondTop.func_177967_a(up, height).equals(foot)
                  || level.func_180495_p(secondTop).func_177230_c() != arm.func_177230_c()
                  || mountDirection(level, secondTop) != up) {
                  return fail("Connected struts must have the same type and height.");
               }

               for (int row = 0; row < height; row++) {
                  BlockPos part = secondTop.func_177967_a(up, row);
                  // Rows after the top that fall on a door passage are skipped; every other row
                  // must be an intact tile of the same block, and for swing arms it must have the
                  // same facing.
                  if (row > 0 && passageFootprint(level, secondTop, part)) {
                     continue;
                  }

                  IBlockState secondArm = level.func_180495_p(part);
                  if (secondArm.func_177230_c() != arm.func_177230_c() || !(level.func_175625_s(part) instanceof GearTileEntity)) {
                     return fail("Incomplete or mixed strut column.");
                  }

                  if (!((GearBlock)secondArm.func_177230_c()).componentIntact(level, part)) {
                     return fail("Incomplete arm footprint.");
                  }

                  if (swingColumn && secondArm.func_177229_b(GearBlock.FACING) != arm.func_177229_b(GearBlock.FACING)) {
                     return fail("Align connected swing arms in the same direction.");
                  }
               }

               // A width-2 wheel must be anchored at its own component root, directly at the end
               // of each column, and must face the way the arm faces.
               if (footBlock.kind() == GearBlock.Kind.WHEEL && footBlock.width() == 2) {
                  BlockPos wheelAnchor = secondTop.func_177967_a(up, height);
                  IBlockState wheel = level.func_180495_p(wheelAnchor);
                  if (wheel.func_177230_c() != footBlock
                     || !footBlock.componentRoot(level, wheelAnchor, wheel).equals(wheelAnchor)
                     || wheel.func_177229_b(GearBlock.FACING) != arm.func_177229_b(GearBlock.FACING)) {
                     return fail("Align the complete Large Wheel footprint beneath its Large arm.");
                  }
               }

               columns.add(secondTop);
            }

            for (EnumFacing side : HORIZONTAL) {
               BlockPos next = foot.func_177971_a(ArmOrientation.vector(up, new BlockPos(side.func_176730_m())));
               if (!loaded(level, next)) {
                  return unavailable("The entire foot group and boundary must be loaded.");
               }

               IBlockState other = level.func_180495_p(next);
               if (isFoot(other)) {
                  // Track cells with a different style or facing are left out of the group
                  // silently rather than failing the scan.
                  if (footBlock.kind() == GearBlock.Kind.TRACK && other.func_177230_c() instanceof TrackBlock) {
                     if (TrackBlock.style(level, next) != TrackBlock.style(level, column)
                        || other.func_177229_b(GearBlock.FACING) != skiFacing) {
                        continue;
                     }
                  } else if (other.func_177230_c() != footState.func_177230_c()
                     || ((GearBlock)footState.func_177230_c()).kind() != GearBlock.Kind.PLATE && other.func_177229_b(GearBlock.FACING) != skiFacing) {
                     return fail("Use one foot type and align connected skis.");
                  }

                  if (footCells.add(next)) {
                     // The cap is tested right after insertion, so the 65th distinct foot fails
                     // the scan.
                     if (footCells.size() > 64) {
                        return fail("A connected group can contain at most 64 feet.");
                     }

                     queue.addLast(next);
                  }
               }
            }
         }

         List<BlockPos> sortedColumns = new ArrayList<>(columns);
         Collections.sort(sortedColumns);
         // The lowest column in block-position order becomes the origin. Every foot is converted
         // back into that column's local frame before validation.
         BlockPos mainColumn = sortedColumns.get(0);
         List<GearTopology.Cell> footOffsets = new ArrayList<>();

         for (BlockPos foot : footCells) {
            BlockPos fromRoot = ArmOrientation.inverse(up, foot.func_177973_b(mainColumn));
            footOffsets.add(new GearTopology.Cell(fromRoot.func_177958_n(), fromRoot.func_177956_o(), fromRoot.func_177952_p()));
         }

         GearTopology.Result footTopology;
         // Large-arm tracks are checked with validateTrackContact, which receives the first
         // contacting track cell in sorted order, or null when none touches.
         if (footBlock.kind() == GearBlock.Kind.TRACK && ((GearBlock)level.func_180495_p(mainColumn).func_177230_c()).sizeClass() == 2) {
            GearTopology.Cell contact = null;
            List<BlockPos> orderedFootCells = new ArrayList<>(footCells);
            Collections.sort(orderedFootCells);
            for (BlockPos foot : orderedFootCells) {
               if (trackContact(level, mainColumn, height, foot)) {
                  BlockPos fromRoot = ArmOrientation.inverse(up, foot.func_177973_b(mainColumn));
                  contact = new GearTopology.Cell(fromRoot.func_177958_n(), fromRoot.func_177956_o(), fromRoot.func_177952_p());
                  break;
               }
            }

            footTopology = GearTopology.validateTrackContact(height, footOffsets, contact);
         } else {
            // Foot kinds map to GearTopology.FootKind by constant name; a kind with no constant of
            // that name makes valueOf throw.
            footTopology = GearTopology.validate(height, GearTopology.FootKind.valueOf(footBlock.kind().name()), footOffsets);
         }

         return footTopology.isValid() ? new Scan(footTopology.assembly(), skiFacing, sortedColumns) : fail(footTopology.error());
      }
   }

   /**
    * The support must lie exactly height cells along the mount direction from top and within one
    * cell of the column in local X and Z. Its track bounds, shifted by that offset, must then
    * overlap the span -0.5 to 1.5 on both axes by more than 1e-6. Example: an offset of x = 1 with
    * box X from 0 to 1 gives min(1.5, 2) - max(-0.5, 1) = 0.5, which counts as contact.
    */
   private static boolean trackContact(World level, BlockPos top, int height, BlockPos support) {
      if (!loaded(level, support) || !(level.func_180495_p(support).func_177230_c() instanceof TrackBlock)) {
         return false;
      }

      EnumFacing up = mountDirection(level, top);
      BlockPos fromRoot = ArmOrientation.inverse(up, support.func_177973_b(top));
      if (fromRoot.func_177956_o() != -height || Math.abs(fromRoot.func_177958_n()) > 1 || Math.abs(fromRoot.func_177952_p()) > 1) {
         return false;
      }

      IBlockState track = level.func_180495_p(support);
      AxisAlignedBB trackBox = TrackGeometry.bounds(TrackBlock.style(level, support), track.func_177229_b(GearBlock.FACING), TrackGeometry.onArm(TrackAppearance.SINGLE));
      double xOverlap = Math.min(1.5D, fromRoot.func_177958_n() + trackBox.field_72336_d) - Math.max(-0.5D, fromRoot.func_177958_n() + trackBox.field_72340_a);
      double zOverlap = Math.min(1.5D, fromRoot.func_177952_p() + trackBox.field_72334_f) - Math.max(-0.5D, fromRoot.func_177952_p() + trackBox.field_72339_c);
      return xOverlap > 1.0E-6D && zOverlap > 1.0E-6D;
   }

   /**
    * Cells without a GearTileEntity default to DOWN, which also applies while a tile is still
    * loading.
    */
   public static EnumFacing mountDirection(World level, BlockPos position) {
      TileEntity candidate = level.func_175625_s(position);
      return candidate instanceof GearTileEntity ? ((GearTileEntity)candidate).mountDirection() : EnumFacing.DOWN;
   }

   /**
    * Breadth-first search over feet through all six neighbours. For each adjacent section it
    * resolves the column top and asks that top's tile to rebuild. Feet are the only cells that are
    * queued, and the search stops once more than 65 feet have been visited.
    */
   public static void requestControllersNearFoot(World level, BlockPos startingFoot) {
      ArrayDeque<BlockPos> pending = new ArrayDeque<>();
      Set<BlockPos> visited = new HashSet<>();
      pending.add(startingFoot);
      visited.add(startingFoot);
      while (!pending.isEmpty() && visited.size() <= 65) {
         BlockPos foot = pending.removeFirst();

         for (EnumFacing direction : EnumFacing.values()) {
            BlockPos near = foot.func_177972_a(direction);
            if (loaded(level, near)) {
               IBlockState state = level.func_180495_p(near);
               if (isExtender(state)) {
                  BlockPos columnTop = topOfColumn(level, near);
                  TileEntity columnCandidate = columnTop == null ? null : level.func_175625_s(columnTop);
                  if (columnCandidate instanceof GearTileEntity) {
                     ((GearTileEntity)columnCandidate).scheduleRebuild();
                  }
               } else if (isFoot(state) && visited.add(near)) {
                  pending.addLast(near);
               }
            }
         }
      }
   }
}
