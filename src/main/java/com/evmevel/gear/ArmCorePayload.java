/*
 * Recognizes Core machines inside carried block structures and checks that each one is complete
 * before it moves. A Core machine is a formed Core block together with its Part reservations.
 * Discovery starts from a touched block in the live world, follows it to the owning Core, checks
 * every cell of that Core's layout against tile ownership and frame data, and caches the resulting
 * Group under each member position. validate runs the same check on a detached VehicleStructure
 * using tile NBT keys instead of live tiles, and it also rejects Part cells that no Core claims.
 * refreshed, state and data map an edited display back to its construction pose by applying the
 * inverse yaw matrix to Core facing and to Part owner offsets.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockConstructorPart;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.gear.core.CoreNativeOrientation;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class ArmCorePayload {
  private ArmCorePayload() {}

  /**
   * Because && binds tighter than ||, this is true for any Part block, but for a Core block only
   * when its FORMED property is set.
   */
  static boolean machine(IBlockState state) {
    return state.func_177230_c() instanceof BlockConstructorPart
        || state.func_177230_c() instanceof BlockConstructorCore
            && state.func_177229_b(BlockConstructorCore.FORMED);
  }

  /**
   * Unlike machine, this counts a Core block whether or not it is formed.
   */
  static boolean typed(VehicleStructure.Cell cell) {
    return cell.state.func_177230_c() instanceof BlockConstructorCore
        || cell.state.func_177230_c() instanceof BlockConstructorPart;
  }

  static boolean contains(VehicleStructure cells) {
    // Returns at the first Core or Part cell and returns false for an empty structure.
    for (VehicleStructure.Cell cell : cells.cells) if (typed(cell)) return true;
    return false;
  }

  /**
   * One Core's footprint: owner is the Core block's position, and cells is every reserved position
   * in the order the layout was walked, wrapped read-only.
   */
  static final class Group {
    final BlockPos owner;
    final Set<BlockPos> cells;

    Group(BlockPos owner, Set<BlockPos> cells) {
      this.owner = owner;
      this.cells = Collections.unmodifiableSet(cells);
    }
  }

  /**
   * Groups are cached per member position, so a later lookup of any cell of an already found Core
   * returns the same Group without reading the world again.
   */
  static final class Discovery {
    private final World world;
    private final Map<BlockPos, Group> groups = new HashMap<>();

    Discovery(World world) {
      this.world = world;
    }

    /**
     * Returns null when contact is not a machine block; otherwise returns the owning Core's whole
     * verified footprint, and any inconsistency throws instead of producing a partial group. A
     * Part resolves to its owner through its tile, while a Core is its own owner.
     */
    Group at(BlockPos contact) {
      Group found = groups.get(contact);
      if (found != null) {
        return found;
      }
      if (!GearAssembly.loaded(world, contact)) {
        throw new IllegalArgumentException(
            "Load the complete Core footprint before moving it");
      }
      IBlockState contactState = world.func_180495_p(contact);
      if (!machine(contactState)) {
        return null;
      }
      TileEntity contactTile = tile(contact);
      BlockPos owner =
          contactTile instanceof TileEntityConstructorPart
              ? ((TileEntityConstructorPart) contactTile).owner()
              : contact;
      TileEntity ownerTile = tile(owner);
      if (!(ownerTile instanceof TileEntityConstructor)
          || !((TileEntityConstructor) ownerTile).formed()) {
        throw new IllegalArgumentException(
            "Restore the complete formed Core before moving it");
      }
      TileEntityConstructor core = (TileEntityConstructor) ownerTile;
      CoreLayout layout = core.layout();
      // The 4096 cap bounds the triple loop below; for example, a 16x16x16 footprint is exactly
      // 4096 cells and passes, while one more layer does not.
      if (layout == null
          || !layout.canonicalCorner()
          || layout.cells() > 4096) {
        throw new IllegalArgumentException("Invalid formed Core footprint");
      }
      Set<BlockPos> members = new LinkedHashSet<>();
      for (int x = 0; x < layout.width; x++)
        for (int y = 0; y < layout.height; y++)
          for (int z = 0; z < layout.depth; z++) {
            BlockPos cell = core.cell(x, y, z);
            TileEntity tile = tile(cell);
            // The owner slot must hold the very same tile object as core. Every other slot must be
            // a Part block whose tile names this owner and whose frameMatter equals the layout's
            // frame bit at that index.
            if (cell.equals(owner)) {
              if (tile != core) {
                throw new IllegalArgumentException("Core identity changed");
              }
            } else if (!(world.func_180495_p(cell).func_177230_c()
                    instanceof BlockConstructorPart)
                || !(tile instanceof TileEntityConstructorPart)
                || !((TileEntityConstructorPart) tile).owner().equals(owner)
                || ((TileEntityConstructorPart) tile).frameMatter()
                    != layout.frame(x, y, z)) {
              throw new IllegalArgumentException(
                  "Restore every Core reservation before moving it");
            }
            // A duplicate here means core.cell mapped two layout indices to the same position.
            if (!members.add(cell)) {
              throw new IllegalArgumentException("Overlapping Core reservations");
            }
          }
      // Re-checks after the walk that the contact lies inside the footprint and that the owner's
      // tile was not replaced while cells were read.
      if (!members.contains(contact)
          || world.func_175625_s(owner) != core) {
        throw new IllegalArgumentException("Core ownership changed");
      }
      Group group = new Group(owner, members);
      for (BlockPos cell : members) {
        // A member that is already claimed by a different Group means two Cores share a cell.
        Group prior = groups.putIfAbsent(cell, group);
        if (prior != null && prior != group) {
          throw new IllegalArgumentException("Overlapping Core ownership");
        }
      }
      return group;
    }

    /**
     * Requires a loaded position and returns its tile only when the tile passes every check below;
     * each failure throws rather than returning null.
     */
    private TileEntity tile(BlockPos pos) {
      if (!GearAssembly.loaded(world, pos)) {
        throw new IllegalArgumentException(
            "Load the complete Core footprint before moving it");
      }
      TileEntity tile = world.func_175625_s(pos);
      if (tile == null
          || tile.func_145837_r()
          || tile.func_145831_w() != world
          || !tile.func_174877_v().equals(pos)) {
        throw new IllegalArgumentException("Core block data is unavailable");
      }
      return tile;
    }
  }

  // NBT tag type ids used below: 1 = byte, 3 = int, 4 = long.
  static void validate(VehicleStructure cells) {
    // coreLocal collects every position claimed by a formed Core. This makes two Cores claiming
    // one position throw, and lets the final loop find Part cells that no Core claims.
    Set<BlockPos> coreLocal = new HashSet<>();
    for (VehicleStructure.Cell cell : cells.cells) {
      if (cell.state.func_177230_c() instanceof BlockConstructorCore
          && cell.state.func_177229_b(BlockConstructorCore.FORMED)) {
        if (!known(cell)) {
          throw new IllegalArgumentException("Core block data is unavailable");
        }
        BlockConstructorCore core =
            (BlockConstructorCore) cell.state.func_177230_c();
        // When ObserverInverted is present it must be a byte tag, and it may be true only for the
        // two standalone designs; when true, the footprint extends downward in y below.
        if ((cell.hasTileKey("ObserverInverted")
                && !cell.hasTileKey("ObserverInverted", 1))
            || (cell.tileBoolean("ObserverInverted")
                && !core.design.equals("standalone_dish")
                && !core.design.equals("standalone_antenna"))) {
          throw new IllegalArgumentException("Invalid observer orientation");
        }
        if ((cell.hasTileKey("ConstructorCoreX")
                && !cell.hasTileKey("ConstructorCoreX", 3))
            || (cell.hasTileKey("ConstructorCoreZ")
                && !cell.hasTileKey("ConstructorCoreZ", 3))) {
          throw new IllegalArgumentException("Invalid Core corner data");
        }
        // Size starts from the block's fixed dimensions and can be overridden from tile data. An
        // observer size sets depth equal to width and derives height from width; a Maxwell Drive
        // size sets width and height equal and derives depth from width.
        int width = core.width;
        int height = core.height;
        int depth = core.depth;
        if (cell.hasTileKey("ObserverWidth")) {
          if (!cell.hasTileKey("ObserverWidth", 3)
              || !ObserverScale.observer(core.design)) {
            throw new IllegalArgumentException("Invalid observer size");
          }
          width =
              ObserverScale.width(
                  core.design, cell.tileInteger("ObserverWidth"));
          height = ObserverScale.height(core.design, width);
          depth = width;
        }
        if (cell.hasTileKey("MaxwellWidth")) {
          if (!cell.hasTileKey("MaxwellWidth", 3)
              || !"longburn_drive".equals(core.design)) {
            throw new IllegalArgumentException("Invalid Maxwell Drive size");
          }
          width = height = cell.tileInteger("MaxwellWidth");
          depth = MaxwellEngine.depth(width);
        }
        // The layout combines the size, the Core's facing index and the stored corner offsets, and
        // it must be canonical before any positions are derived from it.
        CoreLayout layout =
            new CoreLayout(
                width,
                height,
                depth,
                cell.state
                    .func_177229_b(BlockVandorDirectional.FACING)
                    .func_176745_a(),
                cell.tileInteger("ConstructorCoreX"),
                cell.tileInteger("ConstructorCoreZ"));
        if (!layout.canonicalCorner()) {
          throw new IllegalArgumentException("Invalid Core corner");
        }
        for (int x = 0; x < layout.width; x++)
          for (int y = 0; y < layout.height; y++)
            for (int z = 0; z < layout.depth; z++) {
              // Each layout index maps to an offset from the Core, with x and z taken through the
              // layout and y going up or, when inverted, down. For example, layout y=2 lands two
              // blocks below the Core when ObserverInverted is set.
              BlockPos expected =
                  cell.pos.func_177982_a(
                      layout.x(x, z),
                      cell.tileBoolean("ObserverInverted") ? -y : y,
                      layout.z(x, z));
              VehicleStructure.Cell child = cells.at(expected);
              if (child == null || !coreLocal.add(expected)) {
                throw new IllegalArgumentException("Incomplete or overlapping carried Core footprint");
              }
              // The Core's own slot must be this exact cell. Every other slot needs a known Part
              // whose ConstructorOwner offset, added to its position, lands on the Core: a Part at
              // Core+(1,0,0) must store (-1,0,0). Its ConstructorMatter flag must also match the
              // frame bit.
              if (expected.equals(cell.pos)) {
                if (child != cell) {
                  throw new IllegalArgumentException("Core identity changed");
                }
              } else if (!(child.state.func_177230_c()
                      instanceof BlockConstructorPart)
                  || !known(child)
                  || !child.hasTileKey("ConstructorOwner", 4)
                  || !expected
                      .func_177971_a(
                          BlockPos.func_177969_a(
                              child.tileLong("ConstructorOwner")))
                      .equals(cell.pos)
                  || !child.hasTileKey("ConstructorMatter", 1)
                  || child.tileBoolean("ConstructorMatter")
                      != layout.frame(x, y, z)) {
                throw new IllegalArgumentException(
                    "Incomplete carried Core reservations");
              }
            }
      }
    }
    // This loop runs after all Cores are checked, so a Part counts as orphaned only if no Core
    // anywhere in the structure claimed its position.
    for (VehicleStructure.Cell cell : cells.cells) {
      if (cell.state.func_177230_c() instanceof BlockConstructorPart
          && !coreLocal.contains(cell.pos)) {
        throw new IllegalArgumentException("Orphaned carried Core reservation; original attachment retained");
      }
    }
  }

  /**
   * old, baseDisplay and current are index-aligned: old is the carried structure, baseDisplay its
   * authorized display, and current the edited display. The method rebuilds the construction-pose
   * copy and returns it together with current.
   */
  static VehicleStructure[] refreshed(
      VehicleStructure old,
      VehicleStructure baseDisplay,
      VehicleStructure current,
      int[] matrix) {
    // Only pure yaw matrices are accepted, and all three lists must have equal length, because
    // index i must describe the same cell in each of them.
    if (!contains(old) || !yaw(matrix)
        || old.cells.size() != baseDisplay.cells.size()
        || old.cells.size() != current.cells.size()) {
      throw new IllegalArgumentException(
          "Restore the Core to its construction pose before editing it");
    }
    // The inverse undoes the display rotation, so restored facings and offsets are expressed in
    // the construction pose.
    int[] inverse = ArmLooseGearData.inverse(matrix);
    List<VehicleStructure.Cell> restored = new ArrayList<>();
    for (int i = 0; i < old.cells.size(); i++) {
      VehicleStructure.Cell before = old.cells.get(i);
      VehicleStructure.Cell base = baseDisplay.cells.get(i);
      VehicleStructure.Cell edited = current.cells.get(i);
      // Edits may change block content but never the positions of cells relative to the base
      // display.
      if (!base.pos.equals(edited.pos)) {
        throw new IllegalArgumentException("Core edit changed the authorized footprint");
      }
      IBlockState state;
      NBTTagCompound data;
      // A Core or Part must keep its block type, and its facing and tile data are rotated back.
      // Any other block must carry no tile data, must pass the state check and is rotated as a
      // plain block.
      if (typed(edited)) {
        if (edited.state.func_177230_c() != before.state.func_177230_c()) {
          throw new IllegalArgumentException("Restore the original Core block before moving it");
        }
        state = state(edited, edited.state, inverse);
        data = data(edited, inverse);
      } else {
        if (edited.hasTileData() || !edited.state.func_185917_h()) {
          throw new IllegalArgumentException("Unsupported replacement inside the Core footprint");
        }
        state = ArmPayload.rotateState(edited.state, ArmGridTiles.axes(inverse));
        data = null;
      }
      // A null from either rotation path means the block cannot be placed in the construction
      // pose.
      if (state == null) {
        throw new IllegalArgumentException("Core orientation cannot be represented as native blocks");
      }
      // Tile data is shifted by before.pos minus edited.pos so that it refers to the cell's
      // construction position.
      restored.add(
          new VehicleStructure.Cell(
              before.pos,
              state,
              data == null
                  ? null
                  : VehicleTileData.translated(
                      data, before.pos.func_177973_b(edited.pos))));
    }
    // Both poses must independently form complete Cores and are then cross-checked against each
    // other through the matrix before either is returned.
    VehicleStructure persistent = VehicleStructure.display(restored);
    validate(persistent);
    validate(current);
    ArmGridTiles.validate(persistent, current, matrix);
    return new VehicleStructure[] {persistent, current};
  }

  /**
   * A cell counts as known only when its tile id matches its own block type, so a Part cell
   * carrying Core data is rejected.
   */
  private static boolean known(VehicleStructure.Cell cell) {
    return cell.hasTileData()
        && cell.tileString("id")
            .equals(
                cell.state.func_177230_c() instanceof BlockConstructorCore
                    ? "evmevel:constructor"
                    : "evmevel:constructor_part");
  }

  static boolean yaw(int[] source) {
    return CoreNativeOrientation.yaw(source);
  }

  /**
   * Returns null instead of throwing, so callers choose the error. Only facing is rotated, using
   * x' = source[0]*x + source[2]*z and z' = source[6]*x + source[8]*z with y fixed at 0. For
   * example, with source[0]=0, source[2]=-1, source[6]=1 and source[8]=0, a facing vector of
   * (1,0,0) becomes (0,0,1).
   */
  static IBlockState state(VehicleStructure.Cell cell, IBlockState state, int[] source) {
    if (!typed(cell) || !known(cell)
        || state.func_177230_c() != cell.state.func_177230_c()
        || !yaw(source)) {
      return null;
    }
    if (state.func_177230_c() instanceof BlockConstructorCore) {
      // A Core state must have exactly two properties and a Part state none; any other property
      // set is refused.
      if (state.func_177227_a().size() != 2) {
        return null;
      }
      EnumFacing degree = state.func_177229_b(BlockVandorDirectional.FACING);
      EnumFacing facing =
          EnumFacing.func_176737_a(
              source[0] * degree.func_82601_c()
                  + source[2] * degree.func_82599_e(),
              0,
              source[6] * degree.func_82601_c()
                  + source[8] * degree.func_82599_e());
      state = state.func_177226_a(BlockVandorDirectional.FACING, facing);
    } else if (!state.func_177227_a().isEmpty()) {
      return null;
    }
    // The state is accepted only if converting it to meta and back reproduces the same state.
    int meta = state.func_177230_c().func_176201_c(state);
    return state.func_177230_c().func_176203_a(meta) == state ? state : null;
  }

  /**
   * Rotates a Part's owner offset, and its ConstructorFrameFacing when present, with the same x/z
   * formula as state while keeping y unchanged. With the matrix from state's example, an owner
   * offset of (-1,0,0) becomes (0,0,-1). A Core's data is returned unrotated, and unlike state
   * this method throws on mismatch.
   */
  static NBTTagCompound data(
      VehicleStructure.Cell cell, int[] source) {
    if (!typed(cell) || !known(cell) || !yaw(source)) {
      throw new IllegalArgumentException("Core orientation cannot be represented as native blocks");
    }
    NBTTagCompound data = cell.tileData();
    if (cell.state.func_177230_c() instanceof BlockConstructorPart) {
      if (!cell.hasTileKey("ConstructorOwner", 4)) {
        throw new IllegalArgumentException("Missing Core owner offset");
      }
      BlockPos owner =
          BlockPos.func_177969_a(cell.tileLong("ConstructorOwner"));
      data.func_74772_a(
          "ConstructorOwner",
          new BlockPos(
                  source[0] * owner.func_177958_n()
                      + source[2] * owner.func_177952_p(),
                  owner.func_177956_o(),
                  source[6] * owner.func_177958_n()
                      + source[8] * owner.func_177952_p())
              .func_177986_g());
      String key = "ConstructorFrameFacing";
      if (data.func_150297_b(key, 3)) {
        EnumFacing facing =
            EnumFacing.func_82600_a(data.func_74762_e(key));
        EnumFacing rotated =
            EnumFacing.func_176737_a(
                source[0] * facing.func_82601_c()
                    + source[2] * facing.func_82599_e(),
                facing.func_96559_d(),
                source[6] * facing.func_82601_c()
                    + source[8] * facing.func_82599_e());
        data.func_74768_a(key, rotated.func_176745_a());
      }
    }
    return data;
  }
}
