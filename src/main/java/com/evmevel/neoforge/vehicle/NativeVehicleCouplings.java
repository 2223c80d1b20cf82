/*
 * Checks and rewrites block snapshots of a vehicle when two Coupler heads are joined or split.
 * attach moves a parked section into the vehicle's local frame, checks that it lines up, doesn't
 * overlap and touches only at the head pair, then merges both cell lists with the two heads
 * locked. separate splits a hull at a locked pair with a flood fill that treats that one link as
 * cut, and detach places the split-off part at its world destination. The breadth-first connected
 * search answers every membership question here, including the controller, owner and pilot checks
 * in requireControlledSections.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.coupler.NativeCouplerBlock;
import com.evmevel.neoforge.coupler.NativeCouplerEntity;
import com.evmevel.neoforge.landing.NativeSideWheel;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class NativeVehicleCouplings {
   /**
    * Snapshots built here use the same limits as NativeVehicleStructure, and every rebuilt cell is
    * capped by its tileBytes.
    */
   private static final NativeTransferSnapshot.Limits LIMITS = NativeVehicleStructure.LIMITS;

   /**
    * Looks one block past the head in its facing direction and asks NativeCouplerBlock.pair
    * whether the two states form a pair; requireHead throws first if the head isn't a Coupler cell
    * with a tile.
    */
   static boolean attached(NativeTransferSnapshot hull, BlockPos head) {
      Map<BlockPos, NativeRawCell> cells = map(hull);
      NativeRawCell first = requireHead(cells.get(head));
      Direction side = NativeCouplerBlock.facing(first.state);
      NativeRawCell second = cells.get(head.relative(side));
      return second != null && NativeCouplerBlock.pair(first.state, second.state, side);
   }

   /**
    * Returns a Plan whose retained snapshot is the vehicle plus the parked section in vehicle
    * coordinates, and whose terrain is parkedPhysical unchanged.
    */
   static NativeVehicleCouplings.Plan attach(
      NativeTransferSnapshot original,
      BlockPos head,
      BlockPos offset,
      Rotation rotation,
      NativeTransferSnapshot parkedPhysical,
      HolderLookup.Provider registries,
      boolean restoreBeforeTransform,
      boolean retainInactiveTiles
   ) {
      Map<BlockPos, NativeRawCell> before = map(original);
      NativeRawCell first = requireHead(before.get(head));
      Direction face = NativeCouplerBlock.facing(first.state);
      BlockPos mate = head.relative(face);
      // The optional capture step only shapes the copy that gets merged; the Plan still carries
      // the original parkedPhysical.
      NativeTransferSnapshot parked = restoreBeforeTransform
         ? NativeVehicleArms.capture(parkedPhysical, registries)
         : parkedPhysical;
      // First shifts by the negated offset with no rotation, then undoes the rotation about the
      // origin; for example, an offset of (10,0,5) moves a parked cell at (12,0,5) to (2,0,0)
      // before the inverse rotation is applied.
      NativeTransferSnapshot shifted = NativeVehicleStructure.translate(parked, BlockPos.ZERO.subtract(offset), Rotation.NONE, registries);
      NativeTransferSnapshot localParked = NativeVehicleStructure.translate(shifted, BlockPos.ZERO, inverse(rotation), registries);
      Map<BlockPos, NativeRawCell> parkedCells = map(localParked);
      // The parked head must sit exactly where the vehicle head faces, so a misaligned offset or
      // rotation fails here.
      NativeRawCell second = requireHead(parkedCells.get(mate));
      // Both states are tested as if locked, so heads that are still unlocked can match.
      requirePair(first, second, face);
      // Every parked cell must be reachable from the parked head, or part of it would be merged
      // with nothing holding it on.
      if (!connected(parkedCells, mate, null, null, false).equals(parkedCells.keySet())) {
         throw new IllegalArgumentException("The parked Coupler section contains disconnected cells");
      } else {
         for (NativeRawCell cell : localParked.cells()) {
            if (before.containsKey(cell.pos)) {
               throw new IllegalArgumentException("The parked section overlaps this vehicle");
            }

            for (Direction side : Direction.values()) {
               BlockPos neighbor = cell.pos.relative(side);
               NativeRawCell other = before.get(neighbor);
               // Any touching contact between a parked cell and a vehicle cell is rejected, except
               // the one contact from the parked head back to the vehicle head.
               if (other != null && NativeVehicleStructure.touches(cell.state, other.state, side) && (!cell.pos.equals(mate) || !neighbor.equals(head))) {
                  throw new IllegalArgumentException("Leave a gap around the other sides of the Coupler section");
               }
            }
         }

         ArrayList<NativeRawCell> merged = new ArrayList<>(original.cells().size() + localParked.cells().size());

         for (NativeRawCell cell : original.cells()) {
            // Only the two heads are rewritten as locked; every other cell keeps its state and
            // tile.
            merged.add(cell.pos.equals(head) ? locked(cell, true, retainInactiveTiles) : cell);
         }

         for (NativeRawCell cell : localParked.cells()) {
            merged.add(cell.pos.equals(mate) ? locked(cell, true, retainInactiveTiles) : cell);
         }

         return new NativeVehicleCouplings.Plan(new NativeTransferSnapshot(merged, LIMITS), parkedPhysical);
      }
   }

   static NativeVehicleCouplings.Plan detach(
      NativeTransferSnapshot original,
      BlockPos head,
      BlockPos destination,
      Rotation rotation,
      HolderLookup.Provider registries,
      boolean restoreAfterTransform,
      boolean retainInactiveTiles
   ) {
      // Splits the hull at the head pair, then places the detached half through the Sections
      // overload.
      return detach(separate(original, head, retainInactiveTiles), destination, rotation, registries, restoreAfterTransform);
   }

   static NativeVehicleCouplings.Plan detach(
      NativeVehicleCouplings.Sections sections,
      BlockPos destination,
      Rotation rotation,
      HolderLookup.Provider registries,
      boolean restoreAfterTransform
   ) {
      // The detached cells are moved and rotated into world space; the parking step, when
      // requested, runs on the already moved cells.
      NativeTransferSnapshot physical = NativeVehicleStructure.translate(sections.detached(), destination, rotation, registries);
      if (restoreAfterTransform) {
         physical = NativeVehicleArms.parking(physical, registries);
      }

      return new NativeVehicleCouplings.Plan(sections.retained(), physical);
   }

   /**
    * Keeps the Coupler tiles in step with the unlocked block state.
    */
   static NativeVehicleCouplings.Sections separate(NativeTransferSnapshot original, BlockPos head) {
      return separate(original, head, true);
   }

   static NativeVehicleCouplings.Sections separate(NativeTransferSnapshot original, BlockPos head, boolean retainInactiveTiles) {
      Map<BlockPos, NativeRawCell> before = map(original);
      NativeRawCell first = requireHead(before.get(head));
      Direction face = NativeCouplerBlock.facing(first.state);
      BlockPos mate = head.relative(face);
      NativeRawCell second = requireHead(before.get(mate));
      if (!NativeCouplerBlock.pair(first.state, second.state, face)) {
         throw new IllegalArgumentException("Select a locked Coupler pair");
      } else {
         // Floods from the origin with the direct head–mate link cut in both directions, so the
         // pair's own joint doesn't count as a connection.
         Set<BlockPos> retainedMembership = connected(before, BlockPos.ZERO, head, mate, false);
         // If both heads are reached, the halves are still joined some other way; if neither is,
         // the origin can't tell which half to keep; both cases are refused.
         if (retainedMembership.contains(head) == retainedMembership.contains(mate)) {
            throw new IllegalArgumentException("Separate the other hull connections before detaching");
         } else {
            ArrayList<NativeRawCell> retained = new ArrayList<>();
            ArrayList<NativeRawCell> detached = new ArrayList<>();

            for (NativeRawCell cell : original.cells()) {
               // Both heads are unlocked, and each cell goes to whichever side the flood placed it
               // on.
               NativeRawCell updated = cell.pos.equals(head) || cell.pos.equals(mate)
                  ? locked(cell, false, retainInactiveTiles)
                  : cell;
               (retainedMembership.contains(cell.pos) ? retained : detached).add(updated);
            }

            // The detached head is whichever member of the pair lies outside the retained set.
            return new NativeVehicleCouplings.Sections(
               new NativeTransferSnapshot(retained, LIMITS), new NativeTransferSnapshot(detached, LIMITS), retainedMembership.contains(head) ? mate : head
            );
         }
      }
   }

   /**
    * Walks from the detached head one controlled section at a time, crossing only locked pairs
    * whose far cell is in the same landing-blocked flood, and returns the first controller found
    * in breadth-first order, or null when none is reachable.
    */
   static BlockPos detachedController(NativeVehicleCouplings.Sections sections) {
      Map<BlockPos, NativeRawCell> cells = map(sections.detached());
      Set<BlockPos> activeCells = connected(cells, sections.detachedHead(), null, null, false, true);
      HashSet<BlockPos> visited = new HashSet<>();
      ArrayDeque<BlockPos> pending = new ArrayDeque<>();
      pending.add(sections.detachedHead());

      while (!pending.isEmpty()) {
         BlockPos sectionCell = pending.removeFirst();
         if (!visited.contains(sectionCell)) {
            Set<BlockPos> section = controlledSection(cells, sectionCell);
            // The whole section is marked visited at once, so a cell reached through another pair
            // never starts a second scan of the same section.
            visited.addAll(section);

            for (BlockPos pos : section) {
               NativeRawCell cell = cells.get(pos);
               if (cell.state.is(NativeVehicleBindings.CONTROLLER)) {
                  return pos;
               }

               if (cell.state.getBlock() instanceof NativeCouplerBlock) {
                  Direction face = NativeCouplerBlock.facing(cell.state);
                  BlockPos matePosition = pos.relative(face);
                  NativeRawCell mate = cells.get(matePosition);
                  if (mate != null && activeCells.contains(matePosition) && !visited.contains(matePosition) && NativeCouplerBlock.pair(cell.state, mate.state, face)) {
                     pending.add(matePosition);
                  }
               }
            }
         }
      }

      return null;
   }

   static NativeVehicleCouplings.Pilot pilot(NativeTransferSnapshot snapshot) {
      Map<BlockPos, NativeRawCell> cells = map(snapshot);
      // limit(2) stops the stream as soon as a second controller shows up, since only "more than
      // one" matters.
      boolean multiple = snapshot.cells().stream().filter(cell -> cell.state.is(NativeVehicleBindings.CONTROLLER)).limit(2L).count() > 1L;
      // With several controllers, the pilot must lie in the origin's own controlled section; with
      // one or none, any active cell qualifies.
      Set<BlockPos> section = multiple ? controlledSection(cells, BlockPos.ZERO) : activeCells(cells);
      return pilot(cells, section, BlockPos.ZERO);
   }

   /**
    * Throws on the first broken rule: a missing owner on the origin tile, two controllers in one
    * controlled section, a differing owner, a missing pilot station, or a loose group that isn't a
    * complete parked child.
    */
   static void requireControlledSections(Map<BlockPos, NativeRawCell> complete, BlockPos primaryPilot) {
      CompoundTag primary = complete.get(BlockPos.ZERO).tile();
      if (primary != null && primary.hasUUID("VehicleOwner")) {
         UUID owner = primary.getUUID("VehicleOwner");
         Set<BlockPos> active = activeCells(complete);
         HashSet<BlockPos> validated = new HashSet<>();

         for (NativeRawCell cell : complete.values()) {
            // Each active controller is checked once; cells already covered by an earlier
            // controller's section are skipped.
            if (active.contains(cell.pos) && cell.state.is(NativeVehicleBindings.CONTROLLER) && !validated.contains(cell.pos)) {
               Set<BlockPos> section = controlledSection(complete, cell.pos);

               for (BlockPos pos : section) {
                  if (!pos.equals(cell.pos) && complete.get(pos).state.is(NativeVehicleBindings.CONTROLLER)) {
                     throw new IllegalArgumentException("Separate the Vehicle Controllers with matching locked Couplers");
                  }
               }

               CompoundTag tile = cell.tile();
               if (tile == null || !tile.hasUUID("VehicleOwner") || !owner.equals(tile.getUUID("VehicleOwner"))) {
                  throw new IllegalArgumentException("All coupled Vehicle Controllers must have the same owner");
               }

               // A controller away from the origin only needs some pilot station; the origin
               // controller's section must also hold primaryPilot.
               if (!cell.pos.equals(BlockPos.ZERO) || section.contains(primaryPilot)) {
                  pilot(complete, section, cell.pos);
                  validated.addAll(section);
                  continue;
               }

               throw new IllegalArgumentException("Keep the reference pilot station in the primary Coupler section");
            }
         }

         validated.addAll(active);
         // The flood always contains its start cell, so active is never empty and orElseThrow
         // can't fail; floor is the lowest Y of the active cells.
         double floor = active.stream().mapToInt(Vec3i::getY).min().orElseThrow();

         // Cells not reached from the primary section are carried cargo; any vehicle among them must be a complete parked child.
         for (BlockPos start : complete.keySet()) {
            if (!validated.contains(start)) {
               // Each cell still unvalidated seeds one loose group, flooded with landing contacts
               // blocked so wheels resting on the hull don't join it.
               Set<BlockPos> loose = connected(complete, start, null, null, false, true);
               validated.addAll(loose);
               List<BlockPos> localControllers = loose.stream().filter(pos -> complete.get(pos).state.is(NativeVehicleBindings.CONTROLLER)).toList();
               boolean localPilot = loose.stream().anyMatch(pos -> NativeVehicleStructure.pilot(complete.get(pos).state));
               // Plain cargo with no controller and no pilot station is accepted; any group with
               // either needs exactly one controller.
               if (!localControllers.isEmpty() || localPilot) {
                  if (localControllers.size() != 1) {
                     throw new IllegalArgumentException("Carry only a complete parked child vehicle on its own wheels");
                  }

                  pilot(complete, loose, localControllers.getFirst());
                  requireChildSupports(complete, loose, floor);
               }
            }
         }
      } else {
         throw new IllegalArgumentException("The primary Vehicle Controller must have an owner");
      }
   }

   /**
    * Groups wheel cells by their root and keeps the lowest wheel bottom per root, so a multi-block
    * wheel counts once.
    */
   private static void requireChildSupports(Map<BlockPos, NativeRawCell> complete, Set<BlockPos> section, double floor) {
      HashMap<BlockPos, Double> roots = new HashMap<>();

      for (BlockPos pos : section) {
         BlockState state = complete.get(pos).state;
         if (state.getBlock() instanceof NativeSideWheel wheel) {
            roots.merge(wheel.root(pos, state), pos.getY() + NativeVehicleStructure.wheelBottom(state), Math::min);
         }
      }

      // With no wheels the minimum is positive infinity; that passes the height test but fails the
      // count of three.
      double minimum = roots.values().stream().mapToDouble(Double::doubleValue).min().orElse(Double.POSITIVE_INFINITY);
      boolean raised = !(minimum <= floor);
      // Needs the lowest contact above the hull floor and at least three roots within 0.001 of it;
      // for example, with floor 0, bottoms 2.0, 2.0, 2.0005 and 3.0 give minimum 2.0 and three
      // matching roots, so it passes.
      if (!raised || roots.values().stream().filter(value -> Math.abs(value.doubleValue() - minimum) < 0.001).count() < 3L) {
         throw new IllegalArgumentException("A parked child vehicle needs three wheels on a higher support plane");
      }
   }

   /**
    * Candidate seats are stored relative to the controller, and preferredPilot picks among them;
    * the chosen seat's FACING is read back at the controller position plus that offset.
    */
   private static NativeVehicleCouplings.Pilot pilot(Map<BlockPos, NativeRawCell> cells, Set<BlockPos> section, BlockPos controller) {
      BlockPos result = null;

      for (BlockPos pos : section) {
         if (NativeVehicleStructure.pilot(cells.get(pos).state)) {
            BlockPos candidate = pos.subtract(controller);
            if (NativeVehicleStructure.preferredPilot(candidate, result)) {
               result = candidate;
            }
         }
      }

      if (result == null) {
         throw new IllegalArgumentException("Each controlled Coupler section needs a pilot station");
      } else {
         Direction facing = (Direction) cells.get(controller.offset(result)).state.getValue((Property) NativeSeatBlock.FACING);
         return new NativeVehicleCouplings.Pilot(result, facing);
      }
   }

   /**
    * Tests the pair with both states forced locked, so the current lock state of either head is
    * ignored.
    */
   private static void requirePair(NativeRawCell first, NativeRawCell second, Direction face) {
      if (!NativeCouplerBlock.pair(
         first.state.setValue(NativeCouplerBlock.LOCKED, true), second.state.setValue(NativeCouplerBlock.LOCKED, true), face
      )) {
         throw new IllegalArgumentException("Line up two matching Coupler heads");
      }
   }

   /**
    * A head counts only if it is a Coupler block that also carries a tile.
    */
   private static NativeRawCell requireHead(NativeRawCell cell) {
      if (cell != null && cell.state.getBlock() instanceof NativeCouplerBlock && cell.hasTile()) {
         return cell;
      } else {
         throw new IllegalArgumentException("Line up two matching Coupler heads");
      }
   }

   /**
    * The block state always gets the new lock value; the tile tag is updated through manualState
    * only when retainInactiveTiles is set, and that same tag is passed to the new cell.
    */
   private static NativeRawCell locked(NativeRawCell old, boolean locked, boolean retainInactiveTiles) {
      CompoundTag tile = old.tile();
      if (retainInactiveTiles) {
         NativeCouplerEntity.manualState(tile, locked);
      }

      return new NativeRawCell(old.pos, old.state.setValue(NativeCouplerBlock.LOCKED, locked), tile, LIMITS.tileBytes());
   }

   /**
    * Position index for a snapshot; a second cell at the same position throws instead of replacing
    * the first.
    */
   private static Map<BlockPos, NativeRawCell> map(NativeTransferSnapshot snapshot) {
      HashMap<BlockPos, NativeRawCell> result = new HashMap<>();

      for (NativeRawCell cell : snapshot.cells()) {
         if (result.put(cell.pos, cell) != null) {
            throw new IllegalArgumentException("Duplicate Coupler section cell");
         }
      }

      return result;
   }

   /**
    * Plain reachability: every link kind is followed and nothing is blocked.
    */
   static Set<BlockPos> connected(Map<BlockPos, NativeRawCell> cells, BlockPos start) {
      return connected(cells, start, null, null, false);
   }

   /**
    * Stops at matching Coupler pairs, giving one section of a coupled train.
    */
   static Set<BlockPos> section(Map<BlockPos, NativeRawCell> cells, BlockPos start) {
      return connected(cells, start, null, null, true);
   }

   /**
    * Floods from the origin without crossing landing contacts, so vehicles resting on the hull
    * stay outside.
    */
   static Set<BlockPos> activeCells(Map<BlockPos, NativeRawCell> cells) {
      return connected(cells, BlockPos.ZERO, null, null, false, true);
   }

   /**
    * Stops at both Coupler pairs and landing contacts, giving the part that one controller drives.
    */
   private static Set<BlockPos> controlledSection(Map<BlockPos, NativeRawCell> cells, BlockPos start) {
      return connected(cells, start, null, null, true, true);
   }

   private static Set<BlockPos> connected(Map<BlockPos, NativeRawCell> cells, BlockPos start, BlockPos blockedFirst, BlockPos blockedSecond, boolean blockCouplers) {
      return connected(cells, start, blockedFirst, blockedSecond, blockCouplers, false);
   }

   /**
    * Breadth-first flood returning positions in discovery order; the start is always included.
    */
   private static Set<BlockPos> connected(
      Map<BlockPos, NativeRawCell> cells,
      BlockPos start,
      BlockPos blockedFirst,
      BlockPos blockedSecond,
      boolean blockCouplers,
      boolean blockLanding
   ) {
      LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
      ArrayDeque<BlockPos> pending = new ArrayDeque<>();
      result.add(start);
      pending.add(start);

      while (!pending.isEmpty()) {
         BlockPos at = pending.removeFirst();
         NativeRawCell cell = cells.get(at);
         BlockState state = cell.state;

         // Structural, arm-column, canopy and mechanism links are followed whenever the linked
         // position exists, even across a blocked pair or a Coupler pair.
         for (BlockPos required : NativeVehicleStructure.requiredParts(at, state, cell.tile())) {
            if (cells.containsKey(required) && result.add(required)) {
               pending.add(required);
            }
         }

         for (BlockPos required : NativeVehicleArms.columnLinks(cell)) {
            if (cells.containsKey(required) && result.add(required)) {
               pending.add(required);
            }
         }

         for (BlockPos support : NativeVehicleCanopies.links(cell, false)) {
            if (cells.containsKey(support) && result.add(support)) {
               pending.add(support);
            }
         }

         for (BlockPos support : NativeVehicleMechanisms.links(cell)) {
            if (cells.containsKey(support) && result.add(support)) {
               pending.add(support);
            }
         }

         // Canopy helper cells join only through those links, never through face contact.
         if (!NativeVehicleCanopies.helper(cell)) {
            for (Direction side : Direction.values()) {
               BlockPos neighbor = at.relative(side);
               // The blocked pair cuts only the direct face step between those two positions, in
               // either direction.
               if ((!at.equals(blockedFirst) || !neighbor.equals(blockedSecond)) && (!at.equals(blockedSecond) || !neighbor.equals(blockedFirst))) {
                  NativeRawCell other = cells.get(neighbor);
                  // A face neighbor joins only if the two states touch on that side and the
                  // contact isn't excluded by the coupler or landing switches.
                  if (other != null
                     && (!blockCouplers || !NativeCouplerBlock.pair(state, other.state, side))
                     && (!blockLanding || !NativeVehicleStructure.landingContact(state, other.state, side))
                     && NativeVehicleStructure.touches(state, other.state, side)
                     && result.add(neighbor)) {
                     pending.add(neighbor);
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Clockwise and counterclockwise quarter turns undo each other; NONE and the half turn are
    * their own inverses.
    */
   private static Rotation inverse(Rotation rotation) {
      return switch (rotation) {
         case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
         case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
         default -> rotation;
      };
   }

   /**
    * Seat offset from its controller and the direction that seat faces.
    */
   record Pilot(BlockPos seat, Direction facing) {
   }

   /**
    * The vehicle snapshot to keep, plus the snapshot to place in or take from the world.
    */
   record Plan(NativeTransferSnapshot retained, NativeTransferSnapshot terrain) {
   }

   /**
    * The two halves after a split, plus the head position left on the detached half.
    */
   record Sections(NativeTransferSnapshot retained, NativeTransferSnapshot detached, BlockPos detachedHead) {
   }
}
