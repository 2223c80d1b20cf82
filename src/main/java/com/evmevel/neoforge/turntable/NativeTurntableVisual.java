/*
 * Converts a turntable capture into a size-limited NBT tag and reads such a tag back into an
 * immutable visual with a swept bounding box. project keeps each non-air block as an offset from a
 * given block position, its numeric state id and, for block entities, a projected appearance tag,
 * then adds the surface normal and a pivot relative to that position. read accepts only the exact
 * layout project writes, checking every key, tag type, range, duplicate and size limit before it
 * builds cells. The constructor then grows the cells' bounds into the box the model covers over a
 * full turn about the pivot.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeSnapshotAppearance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeTurntableVisual {
   private static final int MAX_CELLS = 4096;
   private static final int MAX_BYTES = 524288;
   private static final int MAX_TILE_BYTES = 49152;
   private final List<NativeTurntableVisual.Cell> cells;
   private final AABB sweep;
   private final Vec3 pivot;
   private final Direction normal;

   private NativeTurntableVisual(List<NativeTurntableVisual.Cell> cells, AABB bounds, Vec3 pivot, Direction normal) {
      this.cells = List.copyOf(cells);
      this.pivot = pivot;
      this.normal = normal;
      // Per axis, reach is the farther bound from the pivot: bounds 0..3 with pivot 1 gives reach
      // 2.
      double[] reach = new double[]{
         Math.max(Math.abs(bounds.minX - pivot.x), Math.abs(bounds.maxX - pivot.x)),
         Math.max(Math.abs(bounds.minY - pivot.y), Math.abs(bounds.maxY - pivot.y)),
         Math.max(Math.abs(bounds.minZ - pivot.z), Math.abs(bounds.maxZ - pivot.z))
      };
      // Axis ordinals are X=0, Y=1, Z=2. For an UP normal with X and Z reach of 2, the radius is
      // hypot(2, 2) ≈ 2.83, so the sweep runs pivot ± 2.83 on X and Z and keeps the Y bounds.
      int axis = normal.getAxis().ordinal();
      // The swept volume keeps the bounds along the rotation axis and spans the full rotation radius on the other two.
      double radius = Math.hypot(reach[(axis + 1) % 3], reach[(axis + 2) % 3]);
      this.sweep = new AABB(
         axis == 0 ? bounds.minX : pivot.x - radius,
         axis == 1 ? bounds.minY : pivot.y - radius,
         axis == 2 ? bounds.minZ : pivot.z - radius,
         axis == 0 ? bounds.maxX : pivot.x + radius,
         axis == 1 ? bounds.maxY : pivot.y + radius,
         axis == 2 ? bounds.maxZ : pivot.z + radius
      );
   }

   List<NativeTurntableVisual.Cell> cells() {
      return this.cells;
   }

   AABB bounds() {
      return this.sweep;
   }

   Vec3 pivot() {
      return this.pivot;
   }

   Direction normal() {
      return this.normal;
   }

   static CompoundTag project(NativeTurntableCapture capture, BlockPos pos, HolderLookup.Provider registries) {
      ListTag list = new ListTag();
      // Running total of the byte sizes of the cells accepted so far, checked against the same
      // whole-tag limit that read enforces.
      long retained = 0L;

      for (NativeRawCell cell : capture.blocks().cells()) {
         if (!cell.state.isAir()) {
            CompoundTag appearance = new CompoundTag();
            // The offset is packed into a long relative to pos; read later rejects any offset
            // beyond 64 on an axis.
            appearance.putLong("Offset", cell.pos.subtract(pos).asLong());
            appearance.putInt("State", Block.getId(cell.state));
            if (cell.hasTile()) {
               CompoundTag tile = NativeSnapshotAppearance.project(cell.state, cell.tile(), registries);
               // Same per-tile limit read applies, so a projected model is never one read would
               // refuse for tile size.
               if (tile.sizeInBytes() > MAX_TILE_BYTES) {
                  throw new IllegalArgumentException("Turntable appearance tile limit");
               }

               appearance.put("Appearance", tile);
            }

            retained += appearance.sizeInBytes();
            // The count check runs before the add, so the 4097th non-air cell throws instead of
            // being dropped.
            if (retained > MAX_BYTES || list.size() >= MAX_CELLS) {
               throw new IllegalArgumentException("Turntable public appearance limit");
            }

            list.add(appearance);
         }
      }

      CompoundTag tag = new CompoundTag();
      tag.put("Cells", list);
      NativeSurfaceLayout layout = capture.surface();
      // The normal is stored as its 3D data value, which read requires to be in 0..5.
      tag.putInt("Normal", layout.normal.get3DDataValue());
      tag.putDouble("PivotX", layout.geometry.pivotX - pos.getX());
      tag.putDouble("PivotY", layout.geometry.pivotY - pos.getY());
      tag.putDouble("PivotZ", layout.geometry.pivotZ - pos.getZ());
      // Final check covers the whole tag, including the list overhead and pivot fields not counted
      // in retained.
      if (tag.sizeInBytes() > MAX_BYTES) {
         throw new IllegalArgumentException("Turntable public appearance limit");
      } else {
         return tag;
      }
   }

   static NativeTurntableVisual read(CompoundTag visual, HolderLookup.Provider registries) {
      // NBT type ids here are 3 for int, 6 for double and 10 for compound. The key set must match
      // exactly, and an empty cell list is accepted.
      if (visual.getAllKeys().equals(Set.of("Cells", "Normal", "PivotX", "PivotY", "PivotZ"))
         && visual.contains("Normal", 3)
         && visual.getInt("Normal") >= 0
         && visual.getInt("Normal") <= 5
         && pivotField(visual, "PivotX")
         && pivotField(visual, "PivotY")
         && pivotField(visual, "PivotZ")
         && visual.get("Cells") instanceof ListTag list
         && list.size() <= MAX_CELLS
         && visual.sizeInBytes() <= MAX_BYTES
         && (list.isEmpty() || list.getElementType() == 10)) {
         Direction normal = Direction.from3DDataValue(visual.getInt("Normal"));
         HashSet<BlockPos> positions = new HashSet<>();
         ArrayList<NativeTurntableVisual.Cell> cells = new ArrayList<>();
         AABB bounds = null;

         for (Tag entry : list) {
            // The cast holds because the list was checked to hold only compounds.
            CompoundTag appearance = (CompoundTag)entry;
            // Offset must be a long tag (4) and State an int tag (3). Appearance is the only
            // optional key, and when present it must be a compound.
            if (!appearance.contains("Offset", 4)
               || !appearance.contains("State", 3)
               || !appearance.getAllKeys()
                  .equals(
                     appearance.contains("Appearance")
                        ? Set.of("Offset", "State", "Appearance")
                        : Set.of("Offset", "State")
                  )
               || appearance.contains("Appearance") && !appearance.contains("Appearance", 10)) {
               throw new IllegalArgumentException("Malformed Turntable model cell");
            }

            BlockPos offset = BlockPos.of(appearance.getLong("Offset"));
            BlockState state = Block.stateById(appearance.getInt("State"));
            // When Appearance is absent this is an empty compound, which passes the size check
            // below.
            CompoundTag tile = appearance.getCompound("Appearance");
            // positions.add returning false rejects a duplicate offset. The appearance tag must
            // exist exactly when the state has a block entity, and it must pass the canonical
            // check for that state.
            if (!positions.add(offset)
               || Math.abs(offset.getX()) > 64
               || Math.abs(offset.getY()) > 64
               || Math.abs(offset.getZ()) > 64
               || state.isAir()
               || tile.sizeInBytes() > MAX_TILE_BYTES
               || state.hasBlockEntity() != appearance.contains("Appearance")
               || !NativeSnapshotAppearance.canonical(state, tile, registries)) {
               throw new IllegalArgumentException("Unsupported Turntable model cell");
            }

            // Each state must also pass the capture's own support check for this normal.
            NativeTurntableCapture.requireSupported(state, normal);
            cells.add(new NativeTurntableVisual.Cell(offset, state, tile));
            AABB part = new AABB(offset);
            // Each cell is a unit box at its offset, and bounds is their union.
            bounds = bounds == null ? part : bounds.minmax(part);
         }

         Vec3 pivot = new Vec3(visual.getDouble("PivotX"), visual.getDouble("PivotY"), visual.getDouble("PivotZ"));
         // An empty model falls back to the unit box at the origin so the constructor always has
         // bounds.
         return new NativeTurntableVisual(cells, bounds == null ? new AABB(BlockPos.ZERO) : bounds, pivot, normal);
      } else {
         throw new IllegalArgumentException("Malformed Turntable appearance");
      }
   }

   private static boolean pivotField(CompoundTag tag, String key) {
      // A pivot coordinate must be a double tag and lie within 64 of the origin block.
      return tag.contains(key, 6) && Math.abs(tag.getDouble(key)) <= 64.0;
   }

   record Cell(BlockPos offset, BlockState state, CompoundTag appearance) {
      Cell {
         // offset is made immutable and appearance is copied, so a record never shares a mutable
         // position or tag with its caller.
         offset = offset.immutable();
         appearance = appearance.copy();
      }
   }
}
