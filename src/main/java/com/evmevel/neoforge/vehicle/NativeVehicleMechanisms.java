/*
 * Builds and runs the doors, large doors, segmented doors and trapdoors carried on a ground
 * vehicle, from either a server transfer snapshot or a client visual. The constructor sorts the
 * mechanism cells into assemblies (groups), checks that each is complete, and builds per-position
 * visuals plus collision and selection boxes. Player interaction and redstone ticks call change,
 * which writes new cell data through apply and then refresh. Other instances follow along through
 * publicData/receive, and changed cells are laid back over transfer snapshots through snapshot.
 * The cells map and the box maps are shared, mutable state; collisionView is republished as a
 * fresh immutable copy after every rebuild.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.animation.DoorAnimation;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.door.NativeDoorGeometry;
import com.evmevel.neoforge.door.NativeDoorLifecycle;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.door.NativeLargeDoorBlock;
import com.evmevel.neoforge.door.NativeLargeDoorGeometry;
import com.evmevel.neoforge.door.NativeLargeDoorJoins;
import com.evmevel.neoforge.door.NativeProgrammableDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorEntity;
import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.ramp.NativeRampEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedArtwork;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorBlock;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorSettings;
import com.evmevel.neoforge.segmented.NativeSegmentedGeometry;
import com.evmevel.neoforge.segmented.NativeSegmentedVisual;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorBlock;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEntity;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorGeometry;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorLifecycle;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorLinks;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorSettings;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorVisual;
import com.evmevel.persistence.SegmentedWindowLayout;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.SpaceDoorControlPanel;
import com.evmevel.segmented.SegmentedPanelCollision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeVehicleMechanisms {
  /**
   * Upper bound on the total number of boxes, summed over all positions. The collision and
   * selection maps are checked separately, once, at the end of construction.
   */
  private static final int MAX_SHAPES = 8192;
  /**
   * Derived purely from the block class: any block that is not a large, segmented or trapdoor
   * block counts as DOOR, so cells are only made for states that pass block().
   */
  private enum Kind { DOOR, LARGE, SEGMENTED, TRAPDOOR }
  /**
   * One carried mechanism position: its block state and its tile data tag. The accessors read data
   * keys, which yield zero or false when absent.
   */
  private record Cell(BlockPos pos, BlockState state, CompoundTag data) {
    Kind kind() {
      return switch (state.getBlock()) {
        case NativeLargeDoorBlock l -> Kind.LARGE;
        case NativeSegmentedDoorBlock s -> Kind.SEGMENTED;
        case NativeTrapdoorBlock t -> Kind.TRAPDOOR;
        default -> Kind.DOOR;
      };
    }
    Direction facing() {
      return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }
    /**
     * Segmented doors keep their open flag in the data tag; every other kind keeps it in the block
     * state's OPEN property.
     */
    boolean open() {
      return kind() == Kind.SEGMENTED ? data.getBoolean("SegmentedOpen")
          : state.getValue(NativeProgrammableDoorBlock.OPEN);
    }
    boolean horizontal() {
      return data.getBoolean("LargeDoorHorizontal");
    }
    /**
     * Large doors use their own column key; every other kind reads the segmented key, which only
     * segmented cells are expected to carry.
     */
    int column() {
      return data.getInt(kind() == Kind.LARGE ? "LargeDoorColumn" : "SegmentedColumn");
    }
    /**
     * For segmented cells this is the offset below the top of the column, not a row counted from
     * the bottom.
     */
    int row() {
      return data.getInt(kind() == Kind.LARGE ? "LargeDoorRow" : "SegmentedTopOffset");
    }
    /**
     * A missing column count means a span one column wide, whereas a missing height reads as 0,
     * which segmentCells rejects.
     */
    int width() {
      return data.contains("SegmentedColumns", Tag.TAG_INT) ? data.getInt("SegmentedColumns") : 1;
    }
    int height() {
      return data.getInt("SegmentedHeight");
    }
    /**
     * The anchor position of the cell's assembly. A large cell steps back by its column and row:
     * facing north, column 2 and row 1 at (10,64,5) goes two blocks east and one down, to
     * (12,63,5). A segmented cell goes up to its column's top, then counter-clockwise to the first
     * column.
     */
    BlockPos root() {
      return switch (kind()) {
        case DOOR -> NativeDoorLifecycle.lower(state, pos);
        case LARGE -> largeCell(pos, facing(), horizontal(), -column(), -row());
        case SEGMENTED -> pos.above(row()).relative(facing().getCounterClockWise(), column());
        case TRAPDOOR -> pos;
      };
    }
    /**
     * An int-array channel list takes precedence. Otherwise the single RedstoneChannel int is
     * used, with negative values raised to 0.
     */
    ChannelList channels() {
      return data.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)
          ? ChannelList.of(data.getIntArray("RedstoneChannels"))
          : ChannelList.of(Math.max(0, data.getInt("RedstoneChannel")));
    }
  }
  /**
   * Render data published for a door root. columns and rows are 1 for an ordinary door and the
   * joined span for a large door.
   */
  public record Door(NativeProgrammableDoorEntity.Visual visual, boolean horizontal, int columns,
      int rows, boolean open) {}
  /**
   * Visual and motion projection published for the top cell of each segmented column.
   */
  public record Segmented(NativeSegmentedVisual visual, NativeSegmentedVisual.Motion motion) {}
  /**
   * An assembly of cells moved together. root is the key in roots, updates and moving; parts lists
   * every position, including the root.
   */
  private record Group(BlockPos root, List<BlockPos> parts, int columns, int rows) {}
  /**
   * A linear open/close movement that starts at tick started and lasts duration ticks, from the
   * pose `from` toward 1 (open) or 0 (closed). sequence orders updates between instances.
   */
  private record Motion(long started, int duration, double from, boolean open, long sequence) {
    /**
     * Progress is clamped to 0..1, so times outside the window give the end poses. For example,
     * started=100, duration=20, from=0.25, open, now=110: t=0.5, giving 0.25+0.75*0.5=0.625.
     */
    double pose(long now) {
      double t = Math.max(0.0, Math.min(1.0, ((double) now - started) / duration));
      return from + ((open ? 1 : 0) - from) * t;
    }
  }
  /**
   * Current cell per position. apply replaces entries with rebuilt records instead of mutating
   * them.
   */
  private final Map<BlockPos, Cell> cells;
  /**
   * Maps every part position to its group; used by interact and contains.
   */
  private final Map<BlockPos, Group> members = new HashMap<>();
  /**
   * Insertion-ordered, so tick visits groups in the order the constructor built them.
   */
  private final Map<BlockPos, Group> roots = new LinkedHashMap<>();
  /**
   * Detached trapdoor block entities, one per trapdoor cell. They supply link resolution, open
   * state and visuals.
   */
  private final Map<BlockPos, NativeTrapdoorEntity> trapEntities = new HashMap<>();
  /**
   * Iris animations, created lazily per owner position by irisStep when the settings enable an
   * iris.
   */
  private final Map<BlockPos, DoorAnimation> irises = new HashMap<>();
  /**
   * Groups whose geometry advance must rebuild every tick until their motion's end tick.
   */
  private final Map<BlockPos, Motion> moving = new HashMap<>();
  /**
   * Latest motion per changed root, in first-change order; publicData sends these and receive
   * compares sequence numbers against them.
   */
  private final Map<BlockPos, Motion> updates = new LinkedHashMap<>();
  /**
   * Rewritten raw cells keyed by position, overlaid on transfer snapshots by snapshot().
   */
  private final Map<BlockPos, NativeRawCell> saved = new HashMap<>();
  /**
   * Immutable copy of collision; replacing it gives suppliers an identity change to detect.
   */
  private Map<BlockPos, List<AABB>> collisionView = Map.of();
  /**
   * Identity cache for snapshot(): the last source snapshot and its overlaid result. remember
   * clears saveInput to force a rebuild.
   */
  private NativeTransferSnapshot saveInput;
  private NativeTransferSnapshot saveOutput;
  /**
   * Incremented by each change that actually moves a group; receive does not bump it.
   */
  private long revision;
  private final Map<BlockPos, Door> doors = new HashMap<>();
  private final Map<BlockPos, Segmented> segments = new HashMap<>();
  private final Map<BlockPos, NativeTrapdoorVisual> trapdoors = new HashMap<>();
  private final Map<BlockPos, List<AABB>> collision = new HashMap<>();
  private final Map<BlockPos, List<AABB>> selection = new HashMap<>();

  /**
   * Trapdoor entities are built first because trapGroup resolves links through them. Each cell not
   * yet claimed then starts one group; overlapping groups, incomplete assemblies or too many boxes
   * throw IllegalArgumentException, which validate relies on.
   */
  private NativeVehicleMechanisms(Map<BlockPos, Cell> cells, HolderLookup.Provider registries,
      long now) {
    this.cells = cells;
    for (Cell cell : cells.values()) {
      if (cell.kind() != Kind.TRAPDOOR)
        continue;
      // The trapdoor block creates a detached entity at the cell position, then loads the carried
      // tag into it.
      var tile = (NativeTrapdoorEntity) ((NativeTrapdoorBlock) cell.state.getBlock())
          .newBlockEntity(cell.pos, cell.state);
      tile.loadWithComponents(cell.data, registries);
      if (tile.inert())
        throw new IllegalArgumentException("Invalid carried Trapdoor");
      trapEntities.put(cell.pos, tile);
    }
    var trapAccess = trapAccess(trapEntities);
    for (Cell cell : cells.values()) {
      // Skips cells already claimed by an earlier group, so each assembly is built once, whichever
      // of its members the iteration reaches first.
      if (members.containsKey(cell.pos))
        continue;
      var group = switch (cell.kind()) {
        case DOOR -> new Group(cell.root(), ordinaryGroup(cell, cells), 1, 1);
        // Resolves from the anchor cell. A root outside the map yields null here, which
        // joinedLargeGroup rejects.
        case LARGE -> joinedLargeGroup(cells.get(cell.root()), cells);
        case SEGMENTED -> new Group(cell.root(), sectionGroup(cell, cells), cell.width(),
            cell.height());
        case TRAPDOOR -> {
          var parts = trapGroup(cell, trapAccess);
          // The root is the smallest part position under Vec3i ordering, so the same assembly gets
          // the same root whichever leaf was visited first.
          yield new Group(parts.stream().min(Vec3i::compareTo).orElseThrow(), parts, 1, 1);
        }
      };
      roots.put(group.root, group);
      for (BlockPos pos : group.parts) {
        // A non-null previous value means two groups claim the same position.
        var old = members.put(pos, group);
        if (old != null)
          throw new IllegalArgumentException("Overlapping carried mechanism assemblies");
      }
      // The owner is the root's cell, which for a trapdoor assembly is the smallest leaf.
      Cell owner = cells.get(group.root);
      if (owner.kind() == Kind.SEGMENTED) {
        Motion motion = segmentMotion(owner);
        // A segmented group still between poses at construction time is registered for advancing.
        // One already at 1 when open, or at 0 when closed, is not.
        if (motion.pose(now) != (motion.open ? 1 : 0))
          moving.put(group.root, motion);
      }
      refresh(group, now);
    }
    // Published before the shape check, so a valid instance always starts with a populated view.
    collisionView = Map.copyOf(collision);
    if (collision.values().stream().mapToInt(List::size).sum() > MAX_SHAPES
        || selection.values().stream().mapToInt(List::size).sum() > MAX_SHAPES)
      throw new IllegalArgumentException("Carried door shape limit");
  }

  /**
   * Server side: keeps only mechanism blocks from the snapshot and uses each cell's raw tile tag
   * as its data.
   */
  static NativeVehicleMechanisms server(NativeTransferSnapshot snapshot,
      HolderLookup.Provider registries, long now) {
    var cells = new HashMap<BlockPos, Cell>();
    for (NativeRawCell row : snapshot.cells())
      if (block(row.state))
        cells.put(row.pos, new Cell(row.pos, row.state, row.tile()));
    return new NativeVehicleMechanisms(cells, registries, now);
  }

  /**
   * Client side: uses the appearance tags of the visual, i.e. the reduced tags that appearance()
   * produces.
   */
  static NativeVehicleMechanisms client(NativeVehicleVisual visual, HolderLookup.Provider registries,
      long now) {
    var cells = new HashMap<BlockPos, Cell>();
    for (NativeVehicleVisual.Cell row : visual.cells())
      if (block(row.state()))
        cells.put(row.pos(), new Cell(row.pos(), row.state(), row.appearance()));
    return new NativeVehicleMechanisms(cells, registries, now);
  }

  /**
   * True only for the four mechanism block classes handled here.
   */
  public static boolean block(BlockState state) {
    return state.getBlock() instanceof NativeProgrammableDoorBlock
        || state.getBlock() instanceof NativeLargeDoorBlock
        || state.getBlock() instanceof NativeSegmentedDoorBlock
        || state.getBlock() instanceof NativeTrapdoorBlock;
  }

  /**
   * Block entity classes this subsystem recognises, ramps included, although ramps never become
   * cells in this class.
   */
  static boolean factory(BlockEntity tile) {
    return tile instanceof NativeProgrammableDoorEntity || tile instanceof NativeTrapdoorEntity
        || tile instanceof NativeSegmentedDoorEntity || tile instanceof NativeRampEntity;
  }

  /**
   * Refuses any tile that holds fluid, then applies per-type conditions. Any tile that is not a
   * door, segmented door, trapdoor or carryable ramp is refused.
   */
  static boolean supports(BlockEntity tile) {
    if (tile instanceof ContainedFluidHost fluid && fluid.containedFluids().snapshot().any())
      return false;
    if (tile instanceof NativeProgrammableDoorEntity door)
      return !door.placementRecovery() && door.waterOutlets() == 0;
    if (tile instanceof NativeSegmentedDoorEntity section)
      return !section.inert() && section.formed();
    if (tile instanceof NativeTrapdoorEntity trapdoor)
      return !trapdoor.inert();
    return tile instanceof NativeRampEntity ramp && ramp.canCarryWithVehicle();
  }

  /**
   * Other positions that must be carried together with this raw cell; the cell's own position is
   * always removed. For trapdoors, a LinkedHashSet merges assembly, square and partner positions
   * without duplicates.
   */
  static List<BlockPos> links(NativeRawCell raw) {
    if (!block(raw.state))
      return List.of();
    var cell = new Cell(raw.pos, raw.state, raw.tile());
    if (cell.kind() == Kind.TRAPDOOR) {
      var leaf = trapLeaf(cell);
      var links = leaf.links();
      var positions = new LinkedHashSet<>(links.assembly());
      positions.addAll(NativeTrapdoorLifecycle.squareCells(leaf));
      if (links.partner() != null)
        positions.add(links.partner());
      positions.remove(cell.pos);
      return List.copyOf(positions);
    }
    List<BlockPos> positions = switch (cell.kind()) {
      // Lower and upper half, counted from the root.
      case DOOR -> List.of(cell.root(), cell.root().above());
      case LARGE -> largeCells(cell);
      case SEGMENTED -> segmentCells(cell);
      default -> throw new IllegalArgumentException("Unknown vehicle mechanism");
    };
    return positions.stream().filter(pos -> !pos.equals(cell.pos)).toList();
  }

  /**
   * Builds a throwaway instance at tick 0 purely for the exceptions the constructor throws on
   * incomplete or oversized assemblies.
   */
  static void validate(Map<BlockPos, NativeRawCell> raw, HolderLookup.Provider registries) {
    var mechanisms = new HashMap<BlockPos, Cell>();
    for (NativeRawCell row : raw.values())
      if (block(row.state))
        mechanisms.put(row.pos, new Cell(row.pos, row.state, row.tile()));
    new NativeVehicleMechanisms(mechanisms, registries, 0L);
  }

  /**
   * Both halves must exist as the same block, with LOWER and UPPER in the right places and the
   * same open state; anything else throws.
   */
  private static List<BlockPos> ordinaryGroup(Cell cell, Map<BlockPos, Cell> cells) {
    BlockPos root = cell.root();
    Cell lower = cells.get(root);
    Cell upper = cells.get(root.above());
    if (same(cell, lower) && same(cell, upper)
        && lower.state.getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.LOWER
        && upper.state.getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.UPPER
        && lower.open() == upper.open())
      return List.of(root, root.above());
    throw new IllegalArgumentException("Include both matching halves of each Door");
  }

  /**
   * Joins neighbouring large doors only when the anchor has the join flag and security mode 0.
   * LargeDoorJoin.resolve probes grid offsets through the lookup, and a neighbour counts only if
   * it is a compatible, same-oriented anchor with its own join flag.
   */
  private static Group joinedLargeGroup(Cell owner, Map<BlockPos, Cell> cells) {
    if (owner == null)
      throw new IllegalArgumentException("Missing Large Door anchor");
    NativeDoorSettings settings = NativeDoorSettings.read(owner.data);
    var joined = owner.data.getBoolean("LargeDoorJoin") && settings.securityMode() == 0
        ? LargeDoorJoin.resolve(owner, (x, y) -> {
          // Each large door is 3 cells square, so grid step (1,0) looks three blocks
          // counter-clockwise of the owner.
          Cell next = cells.get(largeCell(owner.pos, owner.facing(), owner.horizontal(),
              x * 3, y * 3));
          if (!same(owner, next) || !next.pos.equals(next.root())
              || owner.facing() != next.facing()
              || owner.horizontal() != next.horizontal()
              || !next.data.getBoolean("LargeDoorJoin"))
            return null;
          return NativeLargeDoorJoins.compatible(settings, NativeDoorSettings.read(next.data))
              ? next : null;
        })
        : LargeDoorJoin.singleton(owner);
    var parts = new ArrayList<BlockPos>();
    // Each joined member contributes its nine validated cells.
    for (Cell member : joined.members)
      parts.addAll(largeGroup(member, cells));
    return new Group(joined.anchor.pos, List.copyOf(parts), joined.columns, joined.rows);
  }

  /**
   * Every one of the nine cells must be present and share block, facing, orientation, root and
   * open state, or the whole carry is refused.
   */
  private static List<BlockPos> largeGroup(Cell cell, Map<BlockPos, Cell> cells) {
    BlockPos root = cell.root();
    for (BlockPos pos : largeCells(cell)) {
      var peer = cells.get(pos);
      if (!same(cell, peer) || cell.facing() != peer.facing()
          || cell.horizontal() != peer.horizontal() || !peer.root().equals(root)
          || peer.open() != cell.open())
        throw new IllegalArgumentException("Include all nine matching cells of each Large Door");
    }
    return largeCells(cell);
  }

  /**
   * Every cell of the span must be present and agree on block, facing, root, width and height.
   */
  private static List<BlockPos> sectionGroup(Cell cell, Map<BlockPos, Cell> cells) {
    BlockPos root = cell.root();
    for (BlockPos pos : segmentCells(cell)) {
      var peer = cells.get(pos);
      if (!same(cell, peer) || cell.facing() != peer.facing()
          || !peer.root().equals(root) || cell.width() != peer.width()
          || cell.height() != peer.height())
        throw new IllegalArgumentException("Include the complete Segmented Door span");
    }
    return segmentCells(cell);
  }

  /**
   * The group comes from the trapdoor lifecycle. It must contain the full assembly and square, and
   * a recorded partner must resolve to a mate.
   */
  private static List<BlockPos> trapGroup(Cell cell, NativeTrapdoorLifecycle.Loaded access) {
    var leaf = access.leaf(cell.pos);
    var group = NativeTrapdoorLifecycle.group(leaf, access).stream()
        .map(NativeTrapdoorLifecycle.Leaf::position).toList();
    var links = leaf.links();
    if ((links.partner() != null && NativeTrapdoorLifecycle.mate(leaf, access) == null)
        || !group.containsAll(links.assembly())
        || !group.containsAll(NativeTrapdoorLifecycle.squareCells(leaf)))
      throw new IllegalArgumentException("Include the complete linked Trapdoor assembly");
    return group;
  }

  /**
   * Only positions with a built trapdoor entity count as loaded, and those entities serve directly
   * as leaves.
   */
  private static NativeTrapdoorLifecycle.Loaded trapAccess(Map<BlockPos, NativeTrapdoorEntity> cells) {
    return new NativeTrapdoorLifecycle.Loaded() {
      @Override
      public boolean loaded(BlockPos pos) {
        return cells.containsKey(pos);
      }

      @Override
      public NativeTrapdoorLifecycle.Leaf leaf(BlockPos pos) {
        return cells.get(pos);
      }
    };
  }

  /**
   * Builds a Leaf straight from a tag, with no block entity behind it, for callers such as links
   * and translate that only have raw data.
   */
  private static NativeTrapdoorLifecycle.Leaf trapLeaf(Cell cell) {
    boolean diagonal = ((NativeTrapdoorBlock) cell.state.getBlock()).diagonal();
    TrapdoorData settings = NativeTrapdoorSettings.read(cell.data, diagonal).choices();
    var relation = NativeTrapdoorLinks.read(cell.data, diagonal);
    return new NativeTrapdoorLifecycle.Leaf() {
      @Override
      public BlockPos position() {
        return cell.pos;
      }

      @Override
      public NativeTrapdoorLinks links() {
        return relation;
      }

      @Override
      public boolean diagonal() {
        return diagonal;
      }

      @Override
      public boolean cover() {
        return settings.cover;
      }

      @Override
      public int geometryPosition() {
        return settings.position;
      }

      @Override
      public boolean sliding() {
        return settings.sliding;
      }
    };
  }

  /**
   * Null-safe: a missing neighbour never matches.
   */
  private static boolean same(Cell a, Cell b) {
    return b != null && a.state.getBlock() == b.state.getBlock();
  }

  /**
   * Rejects an unassigned cell, a column or row outside 0..2, or a seated-arm marker; otherwise
   * returns the nine positions, column by column from the root.
   */
  private static List<BlockPos> largeCells(Cell cell) {
    if (!cell.data.getBoolean("LargeDoorAssigned") || cell.column() < 0 || cell.column() > 2
        || cell.row() < 0 || cell.row() > 2 || cell.data.contains("NativeSeatedArm"))
      throw new IllegalArgumentException("Large Door has unresolved or seated Arm ownership");
    BlockPos root = cell.root();
    var cells = new ArrayList<BlockPos>(9);
    for (int x = 0; x < 3; x++)
      for (int y = 0; y < 3; y++)
        cells.add(largeCell(root, cell.facing(), cell.horizontal(), x, y));
    return cells;
  }

  /**
   * x steps counter-clockwise of the facing. y steps upward, or along the facing when the door
   * lies horizontally.
   */
  private static BlockPos largeCell(BlockPos root, Direction face, boolean horizontal, int x,
      int y) {
    return root.relative(face.getCounterClockWise(), x)
        .relative(horizontal ? face : Direction.UP, y);
  }

  /**
   * Requires a formed span of 1..32 by 1..32 with this cell's row and column inside it. Positions
   * go clockwise from the root, then downward, giving width*height entries.
   */
  private static List<BlockPos> segmentCells(Cell cell) {
    if (!cell.data.getBoolean("SegmentedFormed") || cell.width() < 1 || cell.width() > 32
        || cell.height() < 1 || cell.height() > 32 || cell.row() < 0 || cell.row() >= cell.height()
        || cell.column() < 0 || cell.column() >= cell.width())
      throw new IllegalArgumentException("Segmented Door has unresolved column ownership");
    BlockPos root = cell.root();
    var cells = new ArrayList<BlockPos>(cell.width() * cell.height());
    for (int x = 0; x < cell.width(); x++)
      for (int y = 0; y < cell.height(); y++)
        cells.add(root.relative(cell.facing().getClockWise(), x).below(y));
    return cells;
  }

  /**
   * Mechanism blocks rotate only their horizontal facing; other blocks use their own state
   * rotation.
   */
  static BlockState rotate(BlockState state, Rotation rotation) {
    return block(state)
        ? state.setValue(BlockStateProperties.HORIZONTAL_FACING,
            rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)))
        : state.rotate(rotation);
  }

  /**
   * Rewrites a trapdoor tag's stored link positions for a move from source.pos to destination
   * under the rotation; other blocks are left untouched.
   */
  static void translate(NativeRawCell source, CompoundTag tag, BlockPos destination,
      Rotation rotation) {
    if (!(source.state.getBlock() instanceof NativeTrapdoorBlock trapdoor))
      return;
    NativeTrapdoorLinks links = NativeTrapdoorLinks.read(tag, trapdoor.diagonal());
    BlockPos square = links.square();
    if (square == null || trapdoor.diagonal())
      square = move(square, source.pos, destination, rotation);
    else {
      // Re-anchor the square at its minimum corner after rotation.
      var points = NativeTrapdoorLifecycle.squareCells(trapLeaf(
          new Cell(source.pos, source.state, tag))).stream()
          .map(pos -> move(pos, source.pos, destination, rotation)).toList();
      // The Y comes from the first rotated point, since only X and Z are minimised.
      square = new BlockPos(points.stream().mapToInt(Vec3i::getX).min().orElseThrow(),
          points.getFirst().getY(),
          points.stream().mapToInt(Vec3i::getZ).min().orElseThrow());
    }
    // Partner and assembly positions are moved. The group facing rotates only for diagonal
    // trapdoors; every other link field is carried over unchanged.
    new NativeTrapdoorLinks(move(links.partner(), source.pos, destination, rotation),
        square, links.assembly().stream()
            .map(pos -> move(pos, source.pos, destination, rotation)).toList(),
        links.hinge(), links.travel(), trapdoor.diagonal()
            ? rotation.rotate(links.groupFacing()) : links.groupFacing(), links.reverse(),
        links.inverted(), links.channelSignal(), links.powerKnown(), links.lastPower()
    ).write(tag);
    // Rotates whichever of the two 2D facing keys are present as ints.
    for (String key : List.of("TrapdoorCoverFacing", "DiagonalFacing"))
      if (tag.contains(key, Tag.TAG_INT)) {
        Direction face = Direction.from2DDataValue(tag.getInt(key));
        tag.putInt(key, rotation.rotate(face).get2DDataValue());
      }
  }

  /**
   * Rotates the offset from source and reapplies it at destination; a null position stays null.
   */
  private static BlockPos move(BlockPos pos, BlockPos source, BlockPos destination,
      Rotation rotation) {
    return pos == null ? null : destination.offset(pos.subtract(source).rotate(rotation));
  }

  /**
   * Builds the reduced tag sent to clients. Trapdoors lose channels and power state; segmented
   * doors keep their settings and the listed keys; other doors keep settings minus the security
   * allowance, and large doors also keep their grid keys.
   */
  static CompoundTag appearance(BlockState state, CompoundTag raw) {
    var result = new CompoundTag();
    if (state.getBlock() instanceof NativeTrapdoorBlock trapdoor) {
      var settings = NativeTrapdoorSettings.read(raw, trapdoor.diagonal());
      settings = new NativeTrapdoorSettings(settings.choices(), ChannelList.EMPTY,
          settings.facing(), settings.hingeSide(), settings.rotationFlipped(), settings.diagonal());
      result.merge(settings.item(raw.contains("TrapdoorCoverFacing", Tag.TAG_INT)));
      var links = NativeTrapdoorLinks.read(raw, trapdoor.diagonal());
      // The links are written with all three power arguments false, the same call tick uses with a
      // live power value.
      links.power(false, false, false).write(result);
      result.remove("RedstoneChannels");
      result.remove("RedstoneChannel");
    } else if (state.getBlock() instanceof NativeSegmentedDoorBlock) {
      NativeSegmentedDoorSettings.read(raw).write(result);
      copy(raw, result, "SegmentedColumn", "SegmentedColumns", "SegmentedTopOffset",
          "SegmentedHeight", "SegmentedTexture", "SegmentedCellTexture", "SegmentedSpeed",
          "SegmentedOpen", "SegmentedFormed", "SegmentedIdentity", "SegmentedMotion",
          "SegmentedSequence", "SegmentedStarted", "SegmentedFrom", "SegmentedDuration");
    } else {
      var settings = NativeDoorSettings.read(raw);
      settings.write(result);
      result.remove("DoorSecurityAllowed");
      if (state.getBlock() instanceof NativeLargeDoorBlock)
        copy(raw, result, "LargeDoorAssigned", "LargeDoorColumn", "LargeDoorRow",
            "LargeDoorHorizontal", "LargeDoorJoin");
    }
    return result;
  }

  /**
   * Deep-copies each listed key that exists; absent keys are skipped rather than cleared in the
   * target.
   */
  private static void copy(CompoundTag source, CompoundTag target, String... keys) {
    for (String key : keys) {
      Tag value = source.get(key);
      if (value != null)
        target.put(key, value.copy());
    }
  }

  /**
   * Rebuilds the visuals and boxes for one group from the current cells. It does not republish
   * collisionView, which callers do afterwards.
   */
  private void refresh(Group group, long now) {
    Cell owner = cells.get(group.root);
    switch (owner.kind()) {
      case DOOR -> prepareDoor(owner, group.root, now);
      case LARGE -> prepareLarge(owner, group, now);
      case SEGMENTED -> prepareSegments(owner, now);
      case TRAPDOOR -> prepareTrapdoors(group.parts, trapEntities);
    }
  }

  /**
   * Returns 0 when the iris is disabled. Otherwise it samples the owner's animation at now and
   * scales by 16 with rounding, so a sample of 0.5 gives step 8.
   */
  private int irisStep(Cell owner, NativeDoorSettings settings, long now) {
    if (!settings.iris())
      return 0;
    var iris = irises.computeIfAbsent(owner.pos, ignored -> new DoorAnimation(
        settings.openingTicks(owner.kind() == Kind.LARGE),
        settings.closingTicks(owner.kind() == Kind.LARGE)));
    return (int) Math.round(iris.sample(owner.open(), now) * 16.0);
  }

  /**
   * The owner is the lower half, but the hinge is read from the upper half. When the settings
   * enable a panel, neighbours of the same block and facing on each side decide its side.
   */
  private void prepareDoor(Cell owner, BlockPos root, long now) {
    Cell top = cells.get(root.above());
    BlockState state = owner.state.setValue(NativeProgrammableDoorBlock.HINGE,
        top.state.getValue(NativeProgrammableDoorBlock.HINGE));
    NativeDoorSettings settings = NativeDoorSettings.read(owner.data);
    Direction face = owner.facing();
    boolean left = state.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.LEFT;
    boolean paired = state.getValue(NativeProgrammableDoorBlock.PAIRED);
    var side = settings.door().panel ? SpaceDoorControlPanel.side(!left,
        settings.door().sliding, paired, beside(owner, root.relative(face.getClockWise())),
        beside(owner, root.relative(face.getCounterClockWise()))) : SpaceDoorControlPanel.Side.NONE;
    doors.put(root, new Door(new NativeProgrammableDoorEntity.Visual(settings, state, side,
        false, false), false, 1, 1, owner.open()));
    for (BlockPos pos : List.of(root, root.above())) {
      boolean upper = !pos.equals(root);
      // Both halves are built at the same tick, so they get the same iris step.
      int step = irisStep(owner, settings, now);
      VoxelShape solid = NativeDoorGeometry.shape(settings, face, owner.open(), left, paired, upper,
          step, true);
      VoxelShape outline = NativeDoorGeometry.shape(settings, face, owner.open(), left, paired, upper,
          step, false);
      collision.put(pos, shifted(pos, solid.toAabbs()));
      selection.put(pos, shifted(pos, outline.toAabbs()));
    }
  }

  /**
   * True when the position holds the same block with the same facing as the owner.
   */
  private boolean beside(Cell owner, BlockPos position) {
    var cell = cells.get(position);
    return same(owner, cell) && cell.facing() == owner.facing();
  }

  /**
   * The visual is forced to paired with a right hinge. Each part's world offset from the root
   * becomes grid coordinates by dotting with the across and up steps: facing north, offset
   * (-4,2,0) gives x=4, y=2.
   */
  private void prepareLarge(Cell owner, Group group, long now) {
    BlockPos root = owner.pos;
    NativeDoorSettings settings = NativeDoorSettings.read(owner.data);
    BlockState state = owner.state.setValue(NativeProgrammableDoorBlock.PAIRED, true)
        .setValue(NativeProgrammableDoorBlock.HINGE, DoorHingeSide.RIGHT);
    doors.put(root, new Door(new NativeProgrammableDoorEntity.Visual(settings, state,
        SpaceDoorControlPanel.Side.NONE, true, false), owner.horizontal(), group.columns,
        group.rows, owner.open()));
    var key = NativeLargeDoorGeometry.key(settings, owner.facing(), owner.open(),
        owner.horizontal(), irisStep(owner, settings, now));
    var geometry = NativeLargeDoorGeometry.build(key, root, group.columns, group.rows);
    Direction across = owner.facing().getCounterClockWise();
    Direction up = owner.horizontal() ? owner.facing() : Direction.UP;
    for (BlockPos pos : group.parts) {
      BlockPos offset = pos.subtract(root);
      int x = offset.getX() * across.getStepX() + offset.getZ() * across.getStepZ();
      int y = offset.getX() * up.getStepX() + offset.getY() * up.getStepY()
          + offset.getZ() * up.getStepZ();
      var part = geometry.part(x, y);
      // Part collision is only recentred by half a block, while the outline is shifted by the part
      // position.
      collision.put(pos, part.collision().stream().map(box -> box.move(-0.5, 0, -0.5)).toList());
      selection.put(pos, shifted(pos, part.outlineShape().toAabbs()));
    }
  }

  /**
   * Each leaf's visual is computed with every leaf of its group, and its boxes come from the
   * pose's geometry snapshot.
   */
  private void prepareTrapdoors(List<BlockPos> group, Map<BlockPos, NativeTrapdoorEntity> tiles) {
    List<NativeTrapdoorEntity> leaves = group.stream().map(tiles::get).toList();
    for (NativeTrapdoorEntity tile : leaves) {
      BlockPos pos = tile.getBlockPos();
      NativeTrapdoorVisual visual = tile.carriedVisual(leaves);
      trapdoors.put(pos, visual);
      NativeTrapdoorGeometry.Snapshot geometry = NativeTrapdoorGeometry.snapshot(visual.pose(),
          visual.open());
      var boxes = new ArrayList<AABB>(geometry.collisionCount());
      for (int i = 0; i < geometry.collisionCount(); i++)
        boxes.add(geometry.collision(i));
      collision.put(pos, shifted(pos, boxes));
      selection.put(pos, shifted(pos, geometry.outlineShape().toAabbs()));
    }
  }

  /**
   * Window layouts index cells with x counted from the left column and y from the bottom row, so
   * at(x,y) reads height-1-y cells below the top.
   */
  private void prepareSegments(Cell owner, long now) {
    Direction right = owner.facing().getClockWise();
    var layouts = SegmentedWindowLayout.derive(owner.width(), owner.height(),
        new SegmentedWindowLayout.Cells() {
          private Cell at(int x, int y) {
            return cells.get(owner.pos.relative(right, x).below(owner.height() - 1 - y));
          }

          @Override
          public boolean joined(int x, int y) {
            var cell = at(x, y);
            var settings = NativeSegmentedDoorSettings.read(cell.data);
            // A cell joins the window only when it has no valid artwork gate and both its window
            // and join settings are set.
            return NativeSegmentedArtwork.gate(texture(cell)) < 0 && settings.window
                && settings.join;
          }

          @Override
          public int shape(int x, int y) {
            return NativeSegmentedDoorSettings.read(at(x, y).data).shape;
          }

          @Override
          public int facing(int x, int y) {
            return owner.facing().get3DDataValue();
          }
        });
    // Each column is driven by its top cell's settings and motion. The layout index flips the row:
    // height 3, width 2, row 0, column 1 gives index (3-0-1)*2+1=5.
    for (int column = 0; column < owner.width(); column++) {
      BlockPos top = owner.pos.relative(right, column);
      var root = cells.get(top);
      NativeSegmentedDoorSettings settings = NativeSegmentedDoorSettings.read(root.data);
      var rows = new ArrayList<NativeSegmentedDoorSettings>();
      var windows = new ArrayList<SegmentedWindowLayout>();
      var artwork = new ArrayList<Integer>();
      Motion motion = segmentMotion(root);
      double progress = motion.pose(now);
      // Quarter turns derived from the owner facing; north and any other value give 0.
      int rotation = switch (owner.facing()) {
        case WEST -> 1;
        case SOUTH -> 2;
        case EAST -> 3;
        default -> 0;
      };
      var builder = new SegmentedPanelCollision.Builder();
      for (int row = 0; row < owner.height(); row++) {
        BlockPos at = top.below(row);
        var cell = cells.get(at);
        var part = NativeSegmentedDoorSettings.read(cell.data);
        rows.add(part);
        windows.add(layouts[(owner.height() - row - 1) * owner.width() + column]);
        artwork.add(texture(cell));
        AABB box = NativeSegmentedGeometry.header(owner.facing(), settings.direction,
            settings.position, owner.height(), row, column, owner.width());
        // A column that is closed and at rest gets the fixed closed panel; otherwise its moving
        // panel boxes go into the builder. A header box is added whenever geometry yields one.
        var fixed = new ArrayList<AABB>(2);
        if (!root.open() && progress <= 0.0)
          fixed.add(NativeSegmentedGeometry.closedPanel(owner.facing(), settings.position));
        else
          SegmentedPanelCollision.append(builder, top.getX(), top.getY(), top.getZ(), rotation,
              row, owner.height(), column, owner.width(), progress, settings.direction,
              settings.straight, settings.treadPixels, settings.depthOffset());
        if (box != null)
          fixed.add(box);
        collision.put(at, shifted(at, fixed));
        var geometry = NativeSegmentedGeometry.snapshot(top, owner.facing(), settings.position,
            row, owner.height(), column, owner.width(), progress, settings.direction,
            settings.straight, settings.treadPixels);
        List<AABB> outline = geometry.header() == null
            ? List.of(geometry.bounds())
            : List.of(geometry.bounds(), geometry.header());
        selection.put(at, outline.stream().map(piece -> piece.move(-0.5, 0, -0.5)).toList());
      }
      // Moving panel boxes are world-relative to the top cell of the column.
      if (!builder.boxes().isEmpty()) {
        // Builder boxes are added to the top cell's list only, recentred by half a block in x and
        // z.
        var boxes = new ArrayList<>(collision.get(top));
        for (double[] b : builder.boxes())
          boxes.add(new AABB(b[0] - 0.5, b[1], b[2] - 0.5, b[3] - 0.5, b[4], b[5] - 0.5));
        collision.put(top, List.copyOf(boxes));
      }
      // Without a stored identity, one is derived from the top position.
      UUID identity = root.data.hasUUID("SegmentedIdentity")
          ? root.data.getUUID("SegmentedIdentity") : new UUID(0, top.asLong());
      var projection = new NativeSegmentedVisual.Motion(identity, null, motion.sequence,
          root.open(), progress, Math.max(1, root.data.getInt("SegmentedSpeed")), motion.started,
          motion.duration);
      var visual = new NativeSegmentedVisual(owner.width(), owner.height(), column,
          owner.facing(), root.data.getInt("SegmentedTexture"), settings, rows, windows, true,
          false, false, false, false, artwork);
      segments.put(top, new Segmented(visual, projection));
    }
  }

  /**
   * A per-cell texture overrides the shared one; an invalid texture becomes -1.
   */
  private static int texture(Cell cell) {
    int texture = cell.data.contains("SegmentedCellTexture", Tag.TAG_INT)
        ? cell.data.getInt("SegmentedCellTexture") : cell.data.getInt("SegmentedTexture");
    return NativeSegmentedDoorEntity.validTexture(texture) ? texture : -1;
  }

  /**
   * The duration is clamped to 1..960, so pose never divides by zero.
   */
  private static Motion segmentMotion(Cell cell) {
    return new Motion(cell.data.getLong("SegmentedStarted"),
        Math.clamp(cell.data.getInt("SegmentedDuration"), 1, 960),
        cell.data.getDouble("SegmentedFrom"), cell.open(), cell.data.getLong("SegmentedSequence"));
  }

  /**
   * Moves boxes to the cell position with x and z recentred: a unit box at (2,5,3) becomes x
   * 1.5..2.5, y 5..6, z 2.5..3.5.
   */
  private static List<AABB> shifted(BlockPos pos, List<AABB> boxes) {
    return boxes.stream().map(box -> box.move(pos.getX() - 0.5, pos.getY(), pos.getZ() - 0.5))
        .toList();
  }

  /**
   * Order matters: non-members and sneaking or non-empty hands PASS, while the configuriser and
   * non-manual doors FAIL. The client reports SUCCESS without changing anything. The server checks
   * permission on every part, and on the mate, before toggling. owner stays the pre-change cell,
   * so the mate gets the same target and the sound matches the old state.
   */
  InteractionResult interact(NativeGroundVehicle craft, BlockPos at, Player actor) {
    var selected = members.get(at);
    if (selected == null)
      return InteractionResult.PASS;
    if (actor.getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get()))
      return InteractionResult.FAIL;
    if (actor.isShiftKeyDown() || !actor.getMainHandItem().isEmpty())
      return InteractionResult.PASS;
    var owner = cells.get(selected.root);
    boolean manual = switch (owner.kind()) {
      case DOOR, LARGE -> {
        var settings = NativeDoorSettings.read(owner.data);
        yield settings.securityMode() == 0 && settings.door().trigger == 0;
      }
      case SEGMENTED -> NativeSegmentedDoorSettings.read(owner.data).activation <= 0;
      case TRAPDOOR -> true;
    };
    if (!manual)
      return InteractionResult.FAIL;
    if (craft.level().isClientSide)
      return InteractionResult.SUCCESS;
    if (!permitted(craft, actor, selected))
      return InteractionResult.FAIL;
    Group paired = owner.kind() == Kind.DOOR ? ordinaryMate(owner) : null;
    if (paired != null && !permitted(craft, actor, paired))
      return InteractionResult.FAIL;
    long now = craft.level().getGameTime();
    change(selected, !owner.open(), now);
    if (paired != null)
      change(paired, !owner.open(), now);
    craft.level().playSound(null, BlockPos.containing(craft.toWorld(at)),
        owner.open() ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS,
        1.0F, 1.0F);
    return InteractionResult.CONSUME;
  }

  /**
   * Every part's world position must allow both interaction and item use; one refusal denies the
   * whole group.
   */
  private static boolean permitted(NativeGroundVehicle craft, Player actor, Group group) {
    for (BlockPos part : group.parts) {
      BlockPos position = BlockPos.containing(craft.toWorld(part));
      if (!craft.level().mayInteract(actor, position)
          || !actor.mayUseItemAt(position, Direction.UP, actor.getMainHandItem()))
        return false;
    }
    return true;
  }

  /**
   * The mate sits beside the owner on the side opposite the hinge. It must be a same-facing lower
   * half with the opposite hinge, and is returned only when it is also manual.
   */
  private Group ordinaryMate(Cell owner) {
    DoorHingeSide hinge = cells.get(owner.pos.above()).state
        .getValue(NativeProgrammableDoorBlock.HINGE);
    BlockPos position = owner.pos.relative(hinge == DoorHingeSide.LEFT
        ? owner.facing().getClockWise() : owner.facing().getCounterClockWise());
    var peer = cells.get(position);
    if (!same(owner, peer) || !peer.pos.equals(peer.root()) || peer.facing() != owner.facing()
        || cells.get(position.above()).state.getValue(NativeProgrammableDoorBlock.HINGE) == hinge)
      return null;
    NativeDoorSettings settings = NativeDoorSettings.read(peer.data);
    return settings.securityMode() == 0 && settings.door().trigger == 0 ? members.get(position)
        : null;
  }

  /**
   * Redstone pass over every group, followed by advance. Doors follow SpaceDoorData.openForSignal.
   * Segmented doors with negative activation use signal mode, where local redstone and SignalOpens
   * default to true when absent; activation 1 opens on power and other positive values close on
   * it. Trapdoors react only to power edges and record the new power on every leaf.
   */
  void tick(NativeGroundVehicle craft, NativeVehicleResources resources, long now) {
    for (Group group : roots.values()) {
      var owner = cells.get(group.root);
      switch (owner.kind()) {
        case DOOR, LARGE -> {
          NativeDoorSettings settings = NativeDoorSettings.read(owner.data);
          if (settings.securityMode() != 0 || settings.door().trigger == 0)
            break;
          boolean powered = localPower(resources, group)
              || channelPower(craft, resources, group);
          change(group, SpaceDoorData.openForSignal(settings.door().trigger, powered), now);
        }
        case SEGMENTED -> {
          int activation = NativeSegmentedDoorSettings.read(owner.data).activation;
          if (activation == 0)
            break;
          boolean local = !owner.data.contains("SegmentedLocalRedstone")
              || owner.data.getBoolean("SegmentedLocalRedstone");
          if (activation < 0 && !local && owner.channels().isEmpty())
            break;
          boolean powered = local && localPower(resources, group)
              || channelPower(craft, resources, group);
          boolean opens = activation < 0 ? !owner.data.contains("SegmentedSignalOpens")
              || owner.data.getBoolean("SegmentedSignalOpens") : activation == 1;
          change(group, powered == opens, now);
        }
        case TRAPDOOR -> {
          NativeTrapdoorEntity tile = trapEntities.get(owner.pos);
          if (tile.trigger() == 0)
            break;
          // Trigger 1 follows the power; any other non-zero trigger inverts it.
          boolean powered = localPower(resources, group)
              || channelPower(craft, resources, group);
          NativeTrapdoorLinks links = tile.links();
          // Only react to edges of the signal.
          if (links.powerKnown() && links.lastPower() == powered)
            break;
          for (BlockPos part : group.parts) {
            var leaf = trapEntities.get(part);
            leaf.installLinks(leaf.links().power(false, true, powered));
            remember(cells.get(part));
          }
          change(group, tile.trigger() == 1 ? powered : !powered, now);
        }
      }
    }
    advance(now);
  }

  /**
   * True if any part reads a local level above zero.
   */
  private boolean localPower(NativeVehicleResources resources, Group group) {
    for (BlockPos part : group.parts)
      if (resources.localLevel(part) > 0)
        return true;
    return false;
  }

  /**
   * Door and large-door parts other than their own roots are skipped, so each door's channels are
   * checked once at its root; segmented and trapdoor parts are all checked.
   */
  private boolean channelPower(NativeGroundVehicle craft, NativeVehicleResources resources,
      Group group) {
    for (BlockPos part : group.parts) {
      var cell = cells.get(part);
      if (((cell.kind() == Kind.DOOR && !part.equals(cell.root()))
          || cell.kind() == Kind.LARGE && !part.equals(cell.root()))
          || resources.channelLevel(craft, part, cell.channels()) <= 0)
        continue;
      return true;
    }
    return false;
  }

  /**
   * No-op when the owner and every part already match the target. Duration is 1 tick by default.
   * Segmented doors take span*speed*distance, e.g. height 4, speed 10, from 0.25 to open gives
   * ceil(30)=30. Iris doors use their opening or closing ticks.
   */
  private void change(Group group, boolean open, long now) {
    Cell owner = cells.get(group.root);
    if (owner.open() == open && group.parts.stream()
        .allMatch(part -> cells.get(part).open() == open))
      return;
    int duration = 1;
    double from = owner.open() ? 1.0 : 0.0;
    // One past the last recorded update. Segmented doors also respect their stored sequence, so
    // numbering stays increasing after a reload.
    long sequence = updates.containsKey(group.root) ? updates.get(group.root).sequence + 1 : 1;
    if (owner.kind() == Kind.SEGMENTED) {
      Motion before = segmentMotion(owner);
      from = before.pose(now);
      sequence = Math.max(sequence, before.sequence + 1);
      NativeSegmentedDoorSettings settings = NativeSegmentedDoorSettings.read(owner.data);
      int span = settings.direction < 2 ? owner.height() : owner.width();
      int speed = Math.clamp(owner.data.getInt("SegmentedSpeed"), 5, 30);
      duration = Math.max(1, (int) Math.ceil(span * speed * Math.abs((open ? 1 : 0) - from)));
    } else if (irises.containsKey(group.root)) {
      NativeDoorSettings settings = NativeDoorSettings.read(owner.data);
      duration = open ? settings.openingTicks(owner.kind() == Kind.LARGE)
          : settings.closingTicks(owner.kind() == Kind.LARGE);
      // Samples the iris with the pre-change open state at now, before apply flips the cells.
      irisStep(owner, settings, now);
    }
    var motion = new Motion(now, duration, from, open, sequence);
    apply(group, motion, now, true);
    updates.put(group.root, motion);
    revision++;
  }

  /**
   * Writes the motion into every part. Segmented data is copied before editing so earlier cell
   * records are not changed. record false, used by receive, updates cells without touching the
   * saved overlay.
   */
  private void apply(Group group, Motion motion, long now, boolean record) {
    Cell owner = cells.get(group.root);
    for (BlockPos part : group.parts) {
      var cell = cells.get(part);
      BlockState state = cell.state;
      CompoundTag data = cell.data;
      if (owner.kind() == Kind.SEGMENTED) {
        data = data.copy();
        data.putBoolean("SegmentedOpen", motion.open);
        data.putDouble("SegmentedFrom", motion.from);
        data.putLong("SegmentedStarted", motion.started);
        data.putInt("SegmentedDuration", motion.duration);
        data.putLong("SegmentedSequence", motion.sequence);
        data.remove("SegmentedMotion");
      } else {
        state = state.setValue(NativeProgrammableDoorBlock.OPEN, motion.open);
        if (owner.kind() == Kind.TRAPDOOR)
          trapEntities.get(part).installOpen(motion.open);
      }
      Cell next = new Cell(part, state, data);
      cells.put(part, next);
      if (record)
        remember(next);
    }
    // Only segmented and iris groups need per-tick rebuilding; other kinds snap at once.
    if (owner.kind() == Kind.SEGMENTED || irises.containsKey(group.root))
      moving.put(group.root, motion);
    refresh(group, now);
    collisionView = Map.copyOf(collision);
  }

  /**
   * Rebuilds each moving group and drops it once now reaches started+duration, so the last rebuild
   * shows the end pose.
   */
  void advance(long now) {
    if (moving.isEmpty())
      return;
    Iterator<Map.Entry<BlockPos, Motion>> iterator = moving.entrySet().iterator();
    while (iterator.hasNext()) {
      var entry = iterator.next();
      refresh(roots.get(entry.getKey()), now);
      if (now >= entry.getValue().started + entry.getValue().duration)
        iterator.remove();
    }
    collisionView = Map.copyOf(collision);
  }

  boolean contains(BlockPos at) {
    return members.containsKey(at);
  }

  long revision() {
    return revision;
  }

  /**
   * One row per root that has changed, with the root position packed as a long.
   */
  CompoundTag publicData() {
    var tag = new CompoundTag();
    ListTag rows = new ListTag();
    for (var entry : updates.entrySet()) {
      Motion value = entry.getValue();
      var row = new CompoundTag();
      row.putLong("Root", entry.getKey().asLong());
      row.putLong("Started", value.started);
      row.putInt("Duration", value.duration);
      row.putDouble("From", value.from);
      row.putBoolean("Open", value.open);
      row.putLong("Sequence", value.sequence);
      rows.add(row);
    }
    tag.put("Doors", rows);
    return tag;
  }

  /**
   * Drops the whole list when it has more rows than groups, and skips unknown roots and rows that
   * fail the checks. Accepted motions apply without recording them for the save overlay.
   */
  void receive(CompoundTag tag, long now) {
    ListTag rows = tag.getList("Doors", Tag.TAG_COMPOUND);
    if (rows.size() > roots.size())
      return;
    for (Tag element : rows) {
      var row = (CompoundTag) element;
      BlockPos at = BlockPos.of(row.getLong("Root"));
      var group = roots.get(at);
      if (group == null)
        continue;
      Motion prior = updates.get(at);
      long sequence = row.getLong("Sequence");
      int duration = row.getInt("Duration");
      double from = row.getDouble("From");
      // Accept only newer, well-formed motion updates.
      if (sequence <= 0 || (prior != null && sequence <= prior.sequence)
          || duration < 1 || duration > 960 || !Double.isFinite(from)
          || from < 0 || from > 1)
        continue;
      var next = new Motion(row.getLong("Started"), duration, from, row.getBoolean("Open"),
          sequence);
      apply(group, next, now, false);
      updates.put(at, next);
    }
  }

  /**
   * Trapdoor cells are saved with the entity's current links written into a copy of their data.
   * Clearing saveInput forces snapshot to rebuild its overlay.
   */
  private void remember(Cell cell) {
    CompoundTag data = cell.data;
    if (cell.kind() == Kind.TRAPDOOR) {
      data = data.copy();
      trapEntities.get(cell.pos).links().write(data);
    }
    saved.put(cell.pos, new NativeRawCell(cell.pos, cell.state, data,
        NativeVehicleStructure.LIMITS.tileBytes()));
    saveInput = null;
  }

  /**
   * Returns the source unchanged until something has been saved. The overlay is rebuilt only when
   * a different source object arrives.
   */
  NativeTransferSnapshot snapshot(NativeTransferSnapshot source) {
    if (source == null || saved.isEmpty())
      return source;
    if (saveInput != source) {
      saveOutput = new NativeTransferSnapshot(source.cells().stream()
          .map(cell -> saved.getOrDefault(cell.pos, cell)).toList(),
          NativeVehicleStructure.LIMITS);
      saveInput = source;
    }
    return saveOutput;
  }

  /**
   * Merges another collision supplier with this one. The merged map is recomputed only when either
   * side returns a new map object, and this instance's boxes replace the other's at shared
   * positions.
   */
  Supplier<Map<BlockPos, List<AABB>>> collisionWith(Supplier<Map<BlockPos, List<AABB>>> other) {
    if (cells.isEmpty())
      return other;
    return new Supplier<>() {
      private Map<BlockPos, List<AABB>> lastOther;
      private Map<BlockPos, List<AABB>> lastOwn;
      private Map<BlockPos, List<AABB>> merged;

      @Override
      public Map<BlockPos, List<AABB>> get() {
        Map<BlockPos, List<AABB>> next = other.get();
        if (lastOther != next || lastOwn != collisionView) {
          lastOther = next;
          lastOwn = collisionView;
          merged = combine(next, collisionView);
        }
        return merged;
      }
    };
  }

  /**
   * The second map wins on shared keys; an empty side returns the other map itself.
   */
  private static Map<BlockPos, List<AABB>> combine(Map<BlockPos, List<AABB>> first,
      Map<BlockPos, List<AABB>> second) {
    if (first.isEmpty())
      return second;
    if (second.isEmpty())
      return first;
    var result = new HashMap<>(first);
    result.putAll(second);
    return Map.copyOf(result);
  }

  Map<BlockPos, List<AABB>> collision() {
    return collisionView;
  }

  /**
   * Returns the live, mutable selection map, unlike collision(), which returns the immutable view.
   */
  Map<BlockPos, List<AABB>> selection() {
    return selection;
  }

  public Door door(BlockPos pos) {
    return doors.get(pos);
  }

  public Segmented segmented(BlockPos pos) {
    return segments.get(pos);
  }

  public NativeTrapdoorVisual trapdoor(BlockPos pos) {
    return trapdoors.get(pos);
  }
}
