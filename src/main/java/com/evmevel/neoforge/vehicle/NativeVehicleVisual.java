/*
 * Holds the size-capped block appearance of a captured vehicle and converts it to and from NBT.
 * project walks a transfer snapshot: in large snapshots, tile-less cells are packed as longs under
 * Plain, and every other nonair cell becomes an Offset/State compound under Cells, with a per-kind
 * appearance projection. Exceeding byte or cell limits makes it throw. read checks the same layout
 * strictly, decodes both forms, rejects duplicate or out-of-range offsets and any appearance that
 * re-projection would change, then builds an instance. The constructor derives canopy visuals,
 * formed longburn drive centers, rack count, speed module presence and battery totals from the
 * parsed cells.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderFormation;
import com.evmevel.neoforge.rack.NativeRackBlock;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeSnapshotAppearance;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.rack.ModuleRackPolicy;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Bounded block appearance of a captured vehicle. */
public final class NativeVehicleVisual {
  /**
   * Byte cap of 1 MiB for the whole encoded tag, checked by both project and read.
   */
  public static final int MAX_BYTES = 1024 * 1024;
  /**
   * Cap of 48 KiB on each projected tile appearance.
   */
  private static final int MAX_TILE_BYTES = 48 * 1024;
  /**
   * read applies this cap to Cells and Plain together; project applies it to the Cells list.
   */
  private static final int MAX_CELLS = 32768;

  public record Cell(
      BlockPos pos,
      BlockState state,
      CompoundTag appearance) {
    /**
     * Keeps a private copy of the appearance and hands out fresh copies, so a caller cannot change
     * a cell's tag after construction.
     */
    public Cell {
      pos = pos.immutable();
      appearance = appearance.copy();
    }

    @Override
    public CompoundTag appearance() {
      return appearance.copy();
    }
  }

  /** Every cell, normal and plain. */
  private final List<Cell> cells;
  /**
   * Visuals keyed by position, only for canopy blocks whose visual resolved to non-null.
   */
  private final Map<BlockPos, NativeVehicleCanopies.Visual> canopies;
  private final List<Maxwell> engines;
  final int rackCount;
  final int batteryCharge;
  final int batteryCapacity;
  /** Whether any rack holds a speed module. */
  final boolean speedModule;

  /** A formed longburn drive's core position, center and width. */
  public record Maxwell(BlockPos core, Vec3 center, int width) {}

  /**
   * Two passes over the cells: the first collects canopy visuals, the second counts racks, sums
   * battery slots and locates formed longburn drive cores.
   */
  private NativeVehicleVisual(List<Cell> cells) {
    this.cells = List.copyOf(cells);
    HashMap<BlockPos, NativeVehicleCanopies.Visual> found = new HashMap<>();
    for (Cell cell : cells) {
      if (!NativeVehicleCanopies.block(cell.state)) {
        continue;
      }
      NativeVehicleCanopies.Visual project =
          NativeVehicleCanopies.visual(cell.state, cell.appearance);
      if (project != null) {
        found.put(cell.pos, project);
      }
    }
    canopies = Map.copyOf(found);
    ArrayList<Maxwell> nacelles = new ArrayList<>();
    int racks = 0;
    int charge = 0;
    int capacity = 0;
    boolean speed = false;
    for (Cell cell : cells) {
      if (cell.state.getBlock() instanceof NativeRackBlock) {
        racks++;
        // Each of a rack's four slots is decoded from ModuleKinds. Kind 4 sets the speed flag, and
        // kind 3 adds that slot's BatteryCharge value plus 10000 capacity, so a rack with two such
        // slots adds 20000.
        int kinds = cell.appearance.getInt("ModuleKinds");
        for (int index = 0; index < 4; index++) {
          int kind = ModuleRackPolicy.flightSlotKind(kinds, index);
          speed |= kind == 4;
          if (kind == 3) {
            charge += cell.appearance.getInt("BatteryCharge" + index);
            capacity += 10000;
          }
        }
      }
      // Only formed cores of the longburn_drive design count as engines.
      if (cell.state.getBlock() instanceof NativeBuilderCoreBlock core
          && core.design.id().equals("longburn_drive")
          && cell.state.getValue(NativeBuilderCoreBlock.FORMED)) {
        CoreLayout shape = NativeBuilderFormation.savedLayout(
            core.design,
            cell.state.getValue(NativeBuilderCoreBlock.FACING),
            cell.appearance);
        // Center of the saved layout, found from the core position. With core x 10, extentX 3 and
        // pivotX 1, x is 10 + 1.5 - 1 - 0.5 = 10; y is the core's y plus half the layout height.
        Vec3 center = new Vec3(
            cell.pos.getX() + shape.extentX() * 0.5 - shape.pivotX() - 0.5,
            cell.pos.getY() + shape.height * 0.5,
            cell.pos.getZ() + shape.extentZ() * 0.5 - shape.pivotZ() - 0.5);
        nacelles.add(new Maxwell(cell.pos, center, shape.width));
      }
    }
    engines = List.copyOf(nacelles);
    speedModule = speed;
    rackCount = racks;
    batteryCharge = charge;
    batteryCapacity = capacity;
  }

  public List<Cell> cells() { return cells; }

  Map<BlockPos, NativeVehicleCanopies.Visual> canopies() { return canopies; }

  public List<Maxwell> maxwellEngines() { return engines; }

  /** Include every nonair offset exactly once, with bounded tile NBT when present. */
  static CompoundTag project(
      NativeTransferSnapshot snapshot,
      HolderLookup.Provider registries) {
    ListTag tiles = new ListTag();
    LongArrayList fullCubes = new LongArrayList();
    // Running byte estimate that starts from a fixed 128-byte allowance; each plain cell adds 8
    // bytes and each listed cell its measured size.
    long total = 128;
    // Packing into Plain is used only for snapshots with more than 2048 cells, and only for cells
    // without a tile.
    boolean compactable = snapshot.cells().size() > 2048;
    for (NativeRawCell source : snapshot.cells()) {
      if (source.state.isAir()) {
        continue;
      }
      if (compactable && !source.hasTile()) {
        if (!bounded(source.pos)) {
          throw new IllegalArgumentException("Vehicle appearance offset");
        }
        // Each axis gets 63 added and a 7-bit field (x in bits 0 to 6, y in 7 to 13, z in 14 to
        // 20), so only -63 to 64 fit without spilling into the next field. The state id sits from
        // bit 21 up; offset (0,0,0) packs as 63 + 63·128 + 63·16384 = 1040319 below the id.
        long encoded = source.pos.getX() + 63L | (source.pos.getY() + 63L) << 7
            | (source.pos.getZ() + 63L) << 14;
        fullCubes.add((long) Block.getId(source.state) << 21 | encoded);
        total += 8;
        continue;
      }
      CompoundTag cell = new CompoundTag();
      cell.putLong("Offset", source.pos.asLong());
      cell.putInt("State", Block.getId(source.state));
      if (source.hasTile()) {
        CompoundTag appearance = projectCell(source.pos, source.state, source.tile(), registries);
        // One oversized tile appearance fails the whole projection.
        if (appearance.sizeInBytes() > MAX_TILE_BYTES) {
          throw new IllegalArgumentException("Vehicle appearance tile limit");
        }
        cell.put("Appearance", appearance);
      }
      total += cell.sizeInBytes();
      // Limits are checked before each cell is added, and exceeding them throws rather than
      // truncating.
      if (tiles.size() >= MAX_CELLS || total > MAX_BYTES) {
        throw new IllegalArgumentException("Vehicle appearance limit");
      }
      tiles.add(cell);
    }
    CompoundTag tag = new CompoundTag();
    tag.put("Cells", tiles);
    if (!fullCubes.isEmpty()) {
      tag.putLongArray("Plain", fullCubes.toLongArray());
    }
    // The final check on the whole tag also covers the Plain array and list overhead, which the
    // running estimate only approximates.
    if (tag.sizeInBytes() > MAX_BYTES) {
      throw new IllegalArgumentException("Vehicle appearance limit");
    }
    return tag;
  }

  static NativeVehicleVisual read(CompoundTag tag, HolderLookup.Provider registries) {
  // Top-level keys may only be Cells, Plain and CouplerBodies. CouplerBodies is type-checked but
  // not read further here, and Cells must be a list of compounds or empty.
  if (!Set.of("Cells", "Plain", "CouplerBodies").containsAll(tag.getAllKeys())
      || (tag.contains("Plain") && !tag.contains("Plain", Tag.TAG_LONG_ARRAY))
      || (tag.contains("CouplerBodies") && !tag.contains("CouplerBodies", Tag.TAG_COMPOUND))
      || tag.sizeInBytes() > MAX_BYTES
      || !(tag.get("Cells") instanceof ListTag list)
      || list.size() > MAX_CELLS
      || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
    throw new IllegalArgumentException("Malformed vehicle appearance");
  }
  long[] plain = tag.getLongArray("Plain");
  int total = list.size() + plain.length;
  // An appearance with no cells in either form is rejected.
  if (total < 1 || total > MAX_CELLS) {
    throw new IllegalArgumentException("Vehicle appearance cell count");
  }
  HashSet<BlockPos> seen = new HashSet<>();
  ArrayList<Cell> parsed = new ArrayList<>(total);
  for (long encoded : plain) {
    BlockPos pos = new BlockPos(
        (int) (encoded & 127) - 63,
        (int) (encoded >> 7 & 127) - 63,
        (int) (encoded >> 14 & 127) - 63);
    // Reverses the packing used in project. Comparing the unshifted value rejects ids too large
    // for an int, and the round trip through getId rejects ids that do not name a state.
    int id = (int) (encoded >>> 21);
    BlockState state = Block.stateById(id);
    if (encoded >>> 21 != id || Block.getId(state) != id || state.isAir()
        || state.hasBlockEntity() || !bounded(pos) || !seen.add(pos)) {
      throw new IllegalArgumentException("Malformed plain hull cell");
    }
    // Plain cells must be nonair, without a block entity and unique, and they carry an empty
    // appearance.
    parsed.add(new Cell(pos, state, new CompoundTag()));
  }
  for (Tag raw : list) {
    CompoundTag cell = (CompoundTag) raw;
    boolean hasAppearance = cell.contains("Appearance");
    // A listed cell must have exactly Offset and State, plus Appearance, which must be present
    // exactly when its state has a block entity.
    if (!cell.getAllKeys().equals(hasAppearance
        ? Set.of("Offset", "State", "Appearance")
        : Set.of("Offset", "State"))
        || !cell.contains("Offset", Tag.TAG_LONG) || !cell.contains("State", Tag.TAG_INT)
        || hasAppearance && !cell.contains("Appearance", Tag.TAG_COMPOUND)) {
      throw new IllegalArgumentException("Malformed vehicle appearance cell");
    }
    BlockPos pos = BlockPos.of(cell.getLong("Offset"));
    BlockState state = Block.stateById(cell.getInt("State"));
    CompoundTag appearance = cell.getCompound("Appearance");
    // The seen set rejects a position already used by any plain or listed cell. Re-projecting the
    // stored appearance must give it back unchanged, so only tags already in projected form are
    // accepted.
    if (!bounded(pos) || !seen.add(pos) || state.isAir()
        || hasAppearance != state.hasBlockEntity()
        || appearance.sizeInBytes() > MAX_TILE_BYTES
        || !projectCell(pos, state, appearance, registries).equals(appearance)) {
      throw new IllegalArgumentException("Unsupported vehicle appearance cell");
    }
    parsed.add(new Cell(pos, state, appearance));
  }
  return new NativeVehicleVisual(parsed);
  }

  private static CompoundTag projectCell(
      BlockPos pos,
      BlockState state,
      CompoundTag raw,
      HolderLookup.Provider registries) {
    // The first matching handler wins, in the order arms, canopies, mechanisms, then the generic
    // snapshot projection. read's equality check relies on re-projecting an already projected tag
    // giving the same tag.
    if (NativeVehicleArms.block(state)) {
      return NativeVehicleArms.appearance(pos, state, raw, registries);
    }
    if (NativeVehicleCanopies.block(state)) {
      return NativeVehicleCanopies.project(state, raw);
    }
    if (NativeVehicleMechanisms.block(state)) {
      return NativeVehicleMechanisms.appearance(state, raw);
    }
    return NativeSnapshotAppearance.project(state, raw, registries);
  }

  static boolean bounded(BlockPos pos) {
    // A null position throws before it is checked against the vehicle structure's bounds.
    Objects.requireNonNull(pos);
    return NativeVehicleStructure.within(pos);
  }
}
