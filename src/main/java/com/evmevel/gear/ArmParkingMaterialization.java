/*
 * Builds a plan for parking an arm at a chosen candidate phase: the payload cells to place, the
 * stored sections to put back, the positions to clear and the rewritten root cell. compose checks
 * that the live payload still maps exactly as the candidate did. It then sorts stored sections
 * into restored or kept, and moves displaceable extender sections into the root's stored list.
 * Both prepare overloads feed compose, and the token overload rechecks ownership before and after.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

public final class ArmParkingMaterialization {

   /**
    * True when the tile data has the key under any tag type id from 1 to 12.
    */
   private static boolean anyKey(VehicleStructure.Cell cell, String suffix) {
      for (int type = 1; type <= 12; type++) if (cell.hasTileKey(suffix, type)) return true;
      return false;
   }
   /**
    * Confirms an untouched extender section of this arm: it has the gear tile id, stored x/y/z
    * equal to the cell position, is not a controller, has no payload, stored-section, taxi or hold
    * key, and has a GearOwnerOffset equal to origin minus local. For example, a section at local
    * (0,2,0) must hold the packed value of (0,-2,0), which points back to the root.
    */
   private static boolean section(GearTileEntity arm, VehicleStructure.Cell cell, BlockPos local) {
      ResourceLocation id = TileEntity.func_190559_a(GearTileEntity.class);
      return id != null && cell.state.func_177230_c() instanceof GearBlock && ((GearBlock)cell.state.func_177230_c()).kind() == GearBlock.Kind.EXTENDER && cell.hasTileData()
         && cell.hasTileKey("x", 99) && cell.hasTileKey("y", 99) && cell.hasTileKey("z", 99)
         && cell.tileInteger("x") == cell.pos.func_177958_n() && cell.tileInteger("y") == cell.pos.func_177956_o() && cell.tileInteger("z") == cell.pos.func_177952_p()
         && id.toString().equals(cell.tileString("id")) && !cell.tileBoolean("GearController") && cell.hasTileKey("GearOwnerOffset", 4)
         && cell.tileLong("GearOwnerOffset") == BlockPos.field_177992_a.func_177973_b(local).func_177986_g() && !anyKey(cell, "ArmPayload")
         && !anyKey(cell, "ArmStoredSections") && !anyKey(cell, "TaxiArm") && !anyKey(cell, "GearParkingHold");
   }
   /**
    * Displacement needs a candidate phase of exactly 0.0 and an operational, no-foot, extending
    * arm that is not a swing-arm controller.
    */
   public static boolean mayDisplace(GearTileEntity arm, ArmParkingCandidates.Candidate ok, VehicleStructure.Cell cell) {
      if (arm == null || ok == null || cell == null || ok.phase != 0.0 || !arm.isOperational() || arm.assembly() == null || arm.assembly().kind() != GearTopology.FootKind.NONE
         || arm.mode() != GearMotion.Mode.EXTEND || arm.isSwingArmController()) return false;
      BlockPos at = cell.pos, local = at.func_177973_b(arm.func_174877_v());
      // Only confirmed native extender sections of this arm may be displaced.
      return !at.equals(arm.func_174877_v()) && arm.members().contains(at) && !arm.columns().contains(local)
         && cell.state.func_177230_c() == arm.func_145838_q() && section(arm, cell, local);
   }
   /**
    * Here the cell's pos is already the local offset from the root, and the candidate phase is not
    * checked.
    */
   public static boolean mayRetainStored(GearTileEntity arm, ArmParkingCandidates.Candidate ok, VehicleStructure.Cell cell) {
      if (arm == null || ok == null || cell == null || !arm.isOperational() || arm.storedSections == null || arm.mode() != GearMotion.Mode.EXTEND
         || arm.isSwingArmController()) return false;
      BlockPos local = cell.pos;
      // The cell must be the exact object stored at that offset, and root plus offset must still
      // be an arm member.
      return !local.equals(BlockPos.field_177992_a) && arm.storedSections.at(local) == cell
         && arm.members().contains(arm.func_174877_v().func_177971_a(local)) && !arm.columns().contains(local) && section(arm, cell, local);
   }
   /**
    * The lists and the removed set are copied in their given order and cannot be modified.
    */
   public static final class Plan {
      public final List<VehicleStructure.Cell> payloadCells, restoredSectionCells; public final Set<BlockPos> removedSourcePositions; public final VehicleStructure.Cell updatedRootCell;
      public final boolean wholeLayoutValidationDeferred = true;
      private Plan(List<VehicleStructure.Cell> payload, List<VehicleStructure.Cell> restored, Set<BlockPos> removed, VehicleStructure.Cell root) { payloadCells = Collections.unmodifiableList(new ArrayList<VehicleStructure.Cell>(payload)); restoredSectionCells = Collections.unmodifiableList(new ArrayList<VehicleStructure.Cell>(restored)); removedSourcePositions = Collections.unmodifiableSet(new LinkedHashSet<BlockPos>(removed)); updatedRootCell = root; }
      public NBTTagCompound rootData() { return updatedRootCell.tileData(); }
   }
   /**
    * Runs compose on the token's snapshot and fails if the arm changed before or during
    * composition.
    */
   public static Plan prepare(ArmParkingSource source, ArmParkingCandidates.Candidate ok) {
      if (source == null || !source.stillOwned()) throw new IllegalArgumentException("Arm parking source changed");
      Plan plan = compose(source.source(), source.owner(), ok, source.payload()); if (!source.stillOwned()) throw new IllegalArgumentException("Arm parking source changed during composition"); return plan;
   }
   public static Plan prepare(VehicleStructure source, GearTileEntity arm, ArmParkingCandidates.Candidate ok) {
      if (source == null || arm == null || arm.payload() == null) throw new IllegalArgumentException("Arm snapshot unavailable");
      return compose(source, arm, ok, arm.payload().snapshotPlaced(arm, source));
   }
   /**
    * Reads source only and throws IllegalArgumentException at the first mismatch.
    */
   private static Plan compose(VehicleStructure source, GearTileEntity arm, ArmParkingCandidates.Candidate ok, ArmPayload live) {
      if (source == null || arm == null || ok == null || !arm.isOperational() || arm.hasFailedArmSnapshot() || arm.payload() == null || arm.payload().hasOwnershipJournal()) throw new IllegalArgumentException("Arm snapshot unavailable");
      // The root must keep its block and its tile data, which are the base for the updated root
      // tags.
      VehicleStructure.Cell rootCell = source.at(arm.func_174877_v()); if (rootCell == null || !rootCell.hasTileData() || rootCell.state.func_177230_c() != arm.func_145838_q()) throw new IllegalArgumentException("Arm root changed");
      ArmGridMapping mapping = live.gridMapping(arm, ok.phase); if (mapping == null) throw new IllegalArgumentException("Selected arm phase is no longer grid aligned");
      // The recomputed mapping and basis must match the selected candidate exactly.
      for (VehicleStructure.Cell cell : live.blocks.cells) if (!mapping.cell(cell.pos).equals(ok.mapping().cell(cell.pos))) throw new IllegalArgumentException("Selected arm mapping changed");
      // The basis is a flat row-major 3x3 array, compared entry by entry with exact double
      // equality.
      for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) if (mapping.basis()[i * 3 + j] != ok.basis(i, j)) throw new IllegalArgumentException("Selected arm basis changed");
      ArmGridPlacement placement = live.gridPlacement(arm, ok.phase); if (placement == null) throw new IllegalArgumentException("Selected arm tiles cannot be mapped");
      Set<BlockPos> removed = new LinkedHashSet<BlockPos>(), occupied = new HashSet<BlockPos>();
      // An already placed payload must still stand cell for cell, with the same state objects at
      // distinct positions; those positions are cleared by the plan.
      if (live.materialized()) for (int i = 0; i < live.blocks.cells.size(); i++) {
         BlockPos at = live.placedCellPosition(arm, i); VehicleStructure.Cell old = source.at(at); if (old == null || old.state != live.placedCellState(i) || !removed.add(at)) throw new IllegalArgumentException("Materialized arm ownership changed");
      }
      for (VehicleStructure.Cell cell : placement.cells) if (!occupied.add(cell.pos) || cell.pos.equals(arm.func_174877_v())) throw new IllegalArgumentException("Duplicate or root payload overlap");
      List<VehicleStructure.Cell> restored = new ArrayList<VehicleStructure.Cell>(), stored = new ArrayList<VehicleStructure.Cell>(); Set<BlockPos> retained = new HashSet<BlockPos>();
      for (VehicleStructure.Cell cell : arm.storedSectionCells()) {
         if (!mayRetainStored(arm, ok, cell)) throw new IllegalArgumentException("Stored arm ownership changed");
         BlockPos rebased = arm.func_174877_v().func_177971_a(cell.pos);
         // With the root at (10,64,10), a section at local (0,2,0) rebases to (10,66,10). If the
         // new payload covers that spot, the section stays stored; otherwise it is restored there
         // with its tile data shifted by the root.
         if (occupied.contains(rebased)) { stored.add(cell); retained.add(rebased); } else restored.add(new VehicleStructure.Cell(rebased, cell.state, VehicleTileData.translated(cell.tileData(), arm.func_174877_v())));
      }
      for (VehicleStructure.Cell cell : placement.cells) {
         // Empty spots, cells the old payload vacates and kept sections need no displacement.
         VehicleStructure.Cell old = source.at(cell.pos); if (old == null || removed.contains(cell.pos) || retained.contains(cell.pos)) continue;
         // A column under the payload rejects the whole plan instead of being skipped.
         if (arm.columns().contains(old.pos.func_177973_b(arm.func_174877_v()))) throw new IllegalArgumentException("Payload overlaps an arm column");
         // Other occupants are left in place for the caller's layout check.
         if (!mayDisplace(arm, ok, old)) continue;
         BlockPos local = old.pos.func_177973_b(arm.func_174877_v());
         // Stored data is shifted by the negated root so its coordinates are local, as section
         // expects when the cell is retained later.
         stored.add(new VehicleStructure.Cell(local, old.state, VehicleTileData.translated(old.tileData(), BlockPos.field_177992_a.func_177973_b(arm.func_174877_v()))));
         removed.add(old.pos);
      }
      NBTTagCompound updated = arm.currentData(rootCell.tileData()); updated.func_74782_a("ArmPayload", placement.payloadTag());
      if (stored.isEmpty()) updated.func_82580_o("ArmStoredSections"); else updated.func_74782_a("ArmStoredSections", ArmStoredSections.detachedTag(stored));
      // A native no-foot extension parked at minimum extension continues as a retracting stroke.
      if (arm.mode() == GearMotion.Mode.EXTEND && !arm.isSwingArmController() && arm.assembly().kind() == GearTopology.FootKind.NONE && arm.activeExtension() == arm.minimumExtension()) updated.func_74757_a("ArmRetractingStroke", true);
      // A missing GearRevision reads as 0, so the first plan writes 1.
      updated.func_74780_a("GearProgress", ok.phase); updated.func_74768_a("GearRevision", updated.func_74762_e("GearRevision") + 1);
      // The hold is set with the signal marked unknown and the blocked flag and error cleared; at
      // phase 0 or 1 the surface departure marker is removed.
      updated.func_74757_a("GearParkingHold", true); updated.func_74757_a("GearSignalKnown", false); updated.func_74757_a("GearBlocked", false); updated.func_74778_a("GearError", ""); if (ok.phase == 0.0 || ok.phase == 1.0) updated.func_82580_o("SurfaceDepartureActive");
      ArmPayload.validateRootSyncBudget(updated);
      // Whole-layout validation is left to the caller of the plan.
      return new Plan(placement.cells, restored, removed, new VehicleStructure.Cell(rootCell.pos, rootCell.state, updated));
   }
   private ArmParkingMaterialization() { }
}
