/*
 * Holds the validated, immutable state of one installed ramp part: a geometry spec, a canonical
 * source block state, one origin per ramp cell with its material, a motion projection and a belt
 * projection. The public constructor checks each origin against the spec's expected origins, using
 * shapes() to rebuild the solid boxes, and rejects mismatches, duplicate positions and belt
 * settings the spec cannot carry. withMotion, withBelt and observed return copies that share every
 * other field. write() produces a schema-1 CompoundTag with cell positions stored relative to
 * spec.cell(). read() parses that tag strictly and ends in the same public constructor, so every
 * cross-check runs again on load.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.persistence.StairState;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.EscalatorGeometry;
import com.evmevel.ramp.VerticalRampGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;

/** Stored state for one installed native ramp part. */
public final class NativeRampPartData {
  /**
   * Single full-cell box. It is returned for programmable cubes, double slabs and full-collision
   * vanilla blocks, so callers share one immutable list instance.
   */
  private static final List<AABB> CUBE =
      List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
  /**
   * Lower half-cell box, returned for bottom slabs.
   */
  private static final List<AABB> BOTTOM =
      List.of(new AABB(0.0, 0.0, 0.0, 1.0, .5, 1.0));
  /**
   * Upper half-cell box, returned for top slabs.
   */
  private static final List<AABB> TOP =
      List.of(new AABB(0.0, .5, 0.0, 1.0, 1.0, 1.0));

  /**
   * One ramp cell: where it sits, its packed stair recipe and the material that supplies its look
   * and source block.
   */
  public record Origin(
      BlockPos position, int stairPacked, NativeRampPartMaterial material) {
    public Origin {
      // Keeps an immutable copy, so a mutable position passed in cannot move this origin later.
      position = position.immutable();
      Objects.requireNonNull(material);
      // The packed value is split into its low 5 bits and the remaining high bits. For example, 37
      // gives 37 & 31 = 5 and 37 >>> 5 = 1. Because read() masks the stored byte with 255, the
      // high part there is at most 7.
      if (!StairState.valid(stairPacked & 31, stairPacked >>> 5)) {
        throw new IllegalArgumentException("Ramp stair recipe");
      }
      validateMaterial(material);
    }

    /**
     * Rebuilds the solid boxes from the material's state and the packed recipe. The constructor
     * compares this result with spec.origins(), and read() collects it into the spec it builds.
     */
    public NativeRampGeometry.Origin geometry() {
      return new NativeRampGeometry.Origin(
          position, shapes(material.state(), stairPacked));
    }
  }

  /**
   * Motion projection. The from, target and observed poses must each be finite and within 0..1,
   * and duration must be within 1..8192.
   */
  public record Motion(
      long sequence,
      long started,
      double from,
      double target,
      int duration,
      boolean moving,
      double observed) {
    public Motion {
      if (!NativeRampPartData.pose(from) || !NativeRampPartData.pose(target)
          || !NativeRampPartData.pose(observed)
          || duration < 1 || duration > 8192) {
        throw new IllegalArgumentException("Ramp motion projection");
      }
    }

    /**
     * While moving, the elapsed time passed on is tick - started + partial, computed in double.
     * For example, tick 105, started 100 and partial 0.5 give 5.5. When not moving, the result is
     * from and target is ignored.
     */
    public double pose(long tick, double partial) {
      return moving
          ? ControllerPlatform.pose(from, target, (double) tick - started + partial, duration)
          : from;
    }
  }

  /**
   * Belt projection. Mode and speed each range over 0..2, and distance and observed must be finite
   * with magnitude at most 1e12. Mode 0 means no belt and also requires not running, zero distance
   * and zero observed.
   */
  public record Belt(
      int mode,
      int speed,
      double distance,
      long tick,
      boolean running,
      double observed) {
    /**
     * Default belt. It passes the mode-0 rule and, having mode 0, is accepted by beltProfile for
     * any spec.
     */
    public static final Belt NONE =
        new Belt(0, 1, 0.0, 0L, false, 0.0);

    public Belt {
      if (mode < 0 || mode > 2 || speed < 0 || speed > 2
          || !Double.isFinite(distance) || !Double.isFinite(observed)
          || Math.abs(distance) > 1.0e12 || Math.abs(observed) > 1.0e12
          || mode == 0 && (running || distance != 0.0 || observed != 0.0)) {
        throw new IllegalArgumentException("Ramp belt projection");
      }
    }

    /**
     * Mode 0 yields zero. Otherwise the speed's rate is multiplied by the sign from beltSign,
     * whose layout flag is true only for a vertical layout without a moat.
     */
    public double velocity(NativeRampGeometry.Spec spec) {
      return mode == 0 ? 0.0
          : EscalatorGeometry.rate(speed) * VerticalRampGeometry.beltSign(
              spec.verticalLayout() && !spec.moat(), spec.end(), mode);
    }
  }

  private final NativeRampGeometry.Spec spec;
  private final BlockState original;
  private final List<Origin> origins;
  private final Motion motion;
  private final Belt belt;
  /**
   * Material of each origin keyed by position, in origin order, held as an unmodifiable view.
   */
  private final Map<BlockPos, NativeRampPartMaterial> materials;

  public NativeRampGeometry.Spec spec() {
    return spec;
  }

  public BlockState original() {
    return original;
  }

  public List<Origin> origins() {
    return origins;
  }

  public Motion motion() {
    return motion;
  }

  public Belt belt() {
    return belt;
  }

  /**
   * Convenience form that installs Belt.NONE.
   */
  public NativeRampPartData(
      NativeRampGeometry.Spec spec,
      BlockState original,
      List<Origin> origins,
      Motion motion) {
    this(spec, original, origins, motion, Belt.NONE);
  }

  public NativeRampPartData(
      NativeRampGeometry.Spec spec,
      BlockState original,
      List<Origin> origins,
      Motion motion,
      Belt belt) {
    this.belt = Objects.requireNonNull(belt);
    beltProfile(spec, belt);
    this.spec = Objects.requireNonNull(spec);
    // Stair sources are reduced to STRAIGHT, so per-cell stair joins never make two parts look
    // different at this level.
    this.original = storedState(Objects.requireNonNull(original));
    this.motion = Objects.requireNonNull(motion);
    // List.copyOf takes a snapshot and rejects null elements, so later changes to the caller's
    // list do not reach this object.
    this.origins = List.copyOf(origins);
    // The spec's shaped flag must agree with whether the source block is a vanilla-style stair.
    if (spec.shaped() != (this.original.getBlock() instanceof StairBlock)) {
      throw new IllegalArgumentException("Ramp source shape family");
    }
    // Allows 1 to 128 origins, and the count must equal the spec's own origin list so the index
    // pairing below is complete.
    if (this.origins.isEmpty() || this.origins.size() > 128
        || this.origins.size() != spec.origins().size()) {
      throw new IllegalArgumentException("Ramp origin projection count");
    }
    Map<BlockPos, NativeRampPartMaterial> installed = new LinkedHashMap<>();
    for (int i = 0; i < this.origins.size(); i++) {
      Origin origin = this.origins.get(i);
      NativeRampGeometry.Origin expected = spec.origins().get(i);
      // Origins are matched to the spec by index. Each must share the canonical source state, sit
      // at the expected position and give the same boxes, so only the stair shape may vary between
      // cells.
      if (!storedState(origin.material.state()).equals(this.original)
          || !origin.position.equals(expected.position())
          || !shapes(origin.material.state(), origin.stairPacked)
              .equals(expected.shapes())) {
        throw new IllegalArgumentException("Ramp origin recipe does not match geometry");
      }
      // A LinkedHashMap keeps origin order, and a second origin at the same position is rejected.
      if (installed.put(origin.position, origin.material) != null) {
        throw new IllegalArgumentException("Duplicate Ramp material origin");
      }
    }
    this.materials = Collections.unmodifiableMap(installed);
  }

  /**
   * Copy that changes only the motion. Motion validity does not depend on the spec, so the
   * record's own checks are enough.
   */
  private NativeRampPartData(NativeRampPartData previous, Motion next) {
    spec = previous.spec;
    original = previous.original;
    origins = previous.origins;
    materials = previous.materials;
    belt = previous.belt;
    motion = Objects.requireNonNull(next);
  }

  /**
   * Copy that changes only the belt. The belt profile is checked again because whether a belt is
   * allowed depends on the spec.
   */
  private NativeRampPartData(NativeRampPartData previous, Belt next) {
    spec = previous.spec;
    original = previous.original;
    origins = previous.origins;
    materials = previous.materials;
    motion = previous.motion;
    belt = Objects.requireNonNull(next);
    beltProfile(spec, belt);
  }

  /**
   * A non-zero belt mode needs no moat, no elevator, zero travel, no extend, start 0.0 and length
   * * 16 greater than the tread pixels. For example, length 2 with tread 32 gives 32 <= 32 and is
   * rejected, while tread 31 passes.
   */
  private static void beltProfile(NativeRampGeometry.Spec spec, Belt belt) {
    if (belt.mode() != 0 && (spec.moat() || spec.elevator()
        || spec.travel() != 0 || spec.extend() || spec.start() != 0.0
        || spec.length() * 16 <= spec.treadPixels())) {
      throw new IllegalArgumentException("Invalid Ramp belt profile");
    }
  }
  public NativeRampPartData withBelt(Belt next) {
    return new NativeRampPartData(this, next);
  }

  public NativeRampPartData withMotion(Motion next) {
    return new NativeRampPartData(this, next);
  }

  /**
   * Finite check first, so NaN and infinities fail before the 0..1 range test.
   */
  private static boolean pose(double value) {
    return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
  }

  /**
   * Canonical form used for comparison and storage: a stair's SHAPE is forced to STRAIGHT and
   * every other property is kept.
   */
  static BlockState storedState(BlockState state) {
    return state.getBlock() instanceof StairBlock
        ? state.setValue(StairBlock.SHAPE, StairsShape.STRAIGHT) : state;
  }

  /**
   * Programmable housing test. The cube must be exactly ProgrammableBlock, so subclasses do not
   * count, while the slab and stair variants match by instanceof.
   */
  private static boolean housing(BlockState state) {
    return state.getBlock().getClass() == ProgrammableBlock.class
        || state.getBlock() instanceof NativeProgrammableSlab
        || state.getBlock() instanceof NativeProgrammableStairs;
  }

  /**
   * A texture of -1 means none, values below -1 are rejected, and any value of 0 or more must be a
   * valid catalog choice. The six faces follow the same rule.
   */
  private static void validateMaterial(NativeRampPartMaterial material) {
    if (material.mainTexture() < -1 || material.sideTexture() < -1
        || material.mainTexture() >= 0
            && !ModernFinishCatalog.validChoice(material.mainTexture())
        || material.sideTexture() >= 0
            && !ModernFinishCatalog.validChoice(material.sideTexture())) {
      throw new IllegalArgumentException("Ramp visual finish");
    }
    for (int face = 0; face < 6; face++) {
      if (material.face(face) < -1 || material.face(face) >= 0
          && !ModernFinishCatalog.validChoice(material.face(face))) {
        throw new IllegalArgumentException("Ramp visual face");
      }
    }
    // Non-housing sources must keep every artwork field at its neutral value: -1 textures and
    // layout, rotation 0, stairs off and faces off.
    if (!housing(material.state()) && (material.mainTexture() != -1
        || material.sideTexture() != -1 || material.layout() != -1
        || material.rotation() != 0 || material.stairs()
        || material.facesEnabled())) {
      throw new IllegalArgumentException("Vanilla source cannot own housing artwork");
    }
    if (material.stairs() && !(material.state().getBlock()
        instanceof NativeProgrammableStairs)) {
      throw new IllegalArgumentException("Ramp stair artwork family");
    }
  }

  /**
   * Programmable shapes are checked first, so the namespace and block-entity limits below apply
   * only to other blocks. Slab types map TOP to TOP, BOTTOM to BOTTOM and DOUBLE to CUBE.
   */
  public static List<AABB> shapes(BlockState state, int packed) {
    Block block = state.getBlock();
    if (block instanceof NativeProgrammableStairs) {
      return NativeProgrammableStairs.solidBoxes(state, packed);
    }
    if (block instanceof NativeProgrammableSlab) {
      return NativeProgrammableSlab.solidBoxes(state);
    }
    if (block.getClass() == ProgrammableBlock.class) {
      return CUBE;
    }
    var key = BuiltInRegistries.BLOCK.getKey(block);
    // Other sources must be registered under the minecraft namespace, have no block entity, and
    // not be falling blocks or TNT.
    if (!key.getNamespace().equals("minecraft") || state.hasBlockEntity()
        || block instanceof FallingBlock || block instanceof TntBlock) {
      throw new IllegalArgumentException("Unsupported Ramp source recipe");
    }
    if (block instanceof StairBlock) {
      // Vanilla stair boxes are derived from facing, upper or lower half, and the cell's own join
      // shape.
      return NativeRampSourceShapes.vanillaStairs(
          state.getValue(StairBlock.FACING),
          state.getValue(StairBlock.HALF) == Half.TOP,
          state.getValue(StairBlock.SHAPE));
    }
    if (block instanceof SlabBlock) {
      SlabType type = state.getValue(SlabBlock.TYPE);
      return type == SlabType.TOP ? TOP : type == SlabType.BOTTOM ? BOTTOM : CUBE;
    }
    // Collision is tested with an empty block getter at the origin, so the result depends only on
    // the state, not on neighbours. Anything other than a full block is refused.
    if (!state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
      throw new IllegalArgumentException("Non-solid Ramp source recipe");
    }
    return CUBE;
  }

  public Map<BlockPos, NativeRampPartMaterial> materials() {
    return materials;
  }

  /**
   * Samples the current pose at the given tick with zero partial and stores it as observed. The
   * rest of the motion, including sequence and start, is unchanged.
   */
  public NativeRampPartData observed(long tick) {
    return new NativeRampPartData(this, new Motion(
        motion.sequence, motion.started, motion.from, motion.target,
        motion.duration, motion.moving, motion.pose(tick, 0.0)));
  }

  /**
   * Writes every spec field and projection. Facing is stored as its 3D data value, and origins
   * store offsets from spec.cell(), so read() can rebuild them around any anchor cell.
   */
  public CompoundTag write() {
    CompoundTag compound = new CompoundTag();
    compound.putInt("Schema", 1);
    compound.put("Original", NbtUtils.writeBlockState(storedState(original)));
    compound.putByte("Facing", (byte) spec.facing().get3DDataValue());
    compound.putInt("SourceY", spec.sourceY());
    compound.putInt("Row", spec.row());
    compound.putInt("Length", spec.length());
    compound.putInt("Tread", spec.treadPixels());
    compound.putDouble("Low", spec.low());
    compound.putDouble("High", spec.high());
    compound.putDouble("Start", spec.start());
    compound.putDouble("End", spec.end());
    compound.putBoolean("Elevator", spec.elevator());
    compound.putInt("Travel", spec.travel());
    compound.putBoolean("Extend", spec.extend());
    compound.putBoolean("Fast", spec.fast());
    compound.putInt("Interpolation", spec.interpolation());
    compound.putBoolean("Vertical", spec.verticalLayout());
    compound.putBoolean("Moat", spec.moat());
    compound.putBoolean("Shaped", spec.shaped());
    ListTag cells = new ListTag();
    for (Origin origin : origins) {
      CompoundTag cell = new CompoundTag();
      cell.putIntArray("Offset", new int[]{
          origin.position.getX() - spec.cell().getX(),
          origin.position.getY() - spec.cell().getY(),
          origin.position.getZ() - spec.cell().getZ()});
      // Saves the cell's stair join as an ordinal, or 0 for non-stairs. read() applies it to the
      // STRAIGHT original to restore the per-cell state.
      cell.putByte("Shape", (byte) (origin.material.state().getBlock()
          instanceof StairBlock ? origin.material.state().getValue(StairBlock.SHAPE)
              .ordinal() : 0));
      // Narrowed to a byte, which is signed in the tag. read() recovers the 0..255 value with &
      // 255.
      cell.putByte("Stair", (byte) origin.stairPacked);
      NativeRampPartMaterial material = origin.material;
      cell.putInt("Main", material.mainTexture());
      cell.putInt("Side", material.sideTexture());
      cell.putInt("Layout", material.layout());
      cell.putInt("Rotation", material.rotation());
      cell.putBoolean("Stairs", material.stairs());
      cell.putBoolean("FacesEnabled", material.facesEnabled());
      cell.putIntArray("Faces", material.faces());
      cells.add(cell);
    }
    compound.put("Origins", cells);
    CompoundTag moving = new CompoundTag();
    moving.putLong("Sequence", motion.sequence);
    moving.putLong("Started", motion.started);
    moving.putDouble("From", motion.from);
    moving.putDouble("Target", motion.target);
    moving.putInt("Duration", motion.duration);
    moving.putBoolean("Moving", motion.moving);
    moving.putDouble("Observed", motion.observed);
    compound.put("Motion", moving);
    CompoundTag band = new CompoundTag();
    band.putInt("Mode", belt.mode);
    band.putInt("Speed", belt.speed);
    band.putDouble("Distance", belt.distance);
    band.putLong("Tick", belt.tick);
    band.putBoolean("Running", belt.running);
    band.putDouble("Observed", belt.observed);
    compound.put("Belt", band);
    return compound;
  }

  /**
   * Rejects only extra keys. A missing key is caught later by typed.
   */
  private static void keys(CompoundTag tag, Set<String> allowed) {
    if (!allowed.containsAll(tag.getAllKeys())) {
      throw new IllegalArgumentException("Unknown Ramp part projection field");
    }
  }

  /**
   * Requires the key to be present with exactly the given tag type id.
   */
  private static void typed(CompoundTag tag, String key, int id) {
    if (!tag.contains(key, id)) {
      throw new IllegalArgumentException("Ramp projection type " + key);
    }
  }

  /**
   * Booleans are stored as bytes, and only 0 or 1 is accepted. For example, a stored 2 throws.
   */
  private static boolean bool(CompoundTag tag, String key) {
    typed(tag, key, Tag.TAG_BYTE);
    byte value = tag.getByte(key);
    if (value != 0 && value != 1) {
      throw new IllegalArgumentException("Ramp boolean " + key);
    }
    return value != 0;
  }

  /**
   * The block name must parse and be registered before decoding. Writing the decoded state back
   * must reproduce the input exactly, so any property or key that does not survive the round trip
   * is rejected.
   */
  private static BlockState state(CompoundTag value, HolderLookup.Provider registries) {
    var key = ResourceLocation.tryParse(value.getString("Name"));
    if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) {
      throw new IllegalArgumentException("Unknown Ramp source state");
    }
    BlockState state = NbtUtils.readBlockState(
        registries.lookupOrThrow(Registries.BLOCK), value);
    if (!NbtUtils.writeBlockState(state).equals(value)) {
      throw new IllegalArgumentException("Unknown Ramp source properties");
    }
    return state;
  }

  /**
   * The cell argument is the anchor that stored offsets are added to. The tag is limited to 128
   * KiB before any field is read.
   */
  public static NativeRampPartData read(CompoundTag tag, BlockPos cell,
      HolderLookup.Provider registries) {
    if (tag.sizeInBytes() > 128 * 1024) {
      throw new IllegalArgumentException("Ramp compact projection byte limit");
    }
    keys(tag, Set.of("Schema", "Original", "Facing", "SourceY", "Row", "Length",
        "Tread", "Low", "High", "Start", "End", "Elevator", "Travel", "Extend",
        "Fast", "Interpolation", "Vertical", "Moat", "Shaped", "Origins", "Motion",
        "Belt"));
    typed(tag, "Schema", Tag.TAG_INT);
    if (tag.getInt("Schema") != 1) {
      throw new IllegalArgumentException("Future Ramp part projection");
    }
    typed(tag, "Original", Tag.TAG_COMPOUND);
    BlockState original = state(tag.getCompound("Original"), registries);
    // The stored source must already be canonical, meaning a stair must be saved as STRAIGHT.
    if (!storedState(original).equals(original)) {
      throw new IllegalArgumentException("Noncanonical global Ramp source");
    }
    typed(tag, "Facing", Tag.TAG_BYTE);
    // Only 2..5, the horizontal directions' 3D data values, are allowed. Vertical and out-of-range
    // bytes are refused.
    int face = tag.getByte("Facing");
    if (face < 2 || face > 5) {
      throw new IllegalArgumentException("Ramp horizontal facing");
    }
    for (String key : new String[]{"SourceY", "Row", "Length", "Tread", "Travel",
        "Interpolation"}) {
      typed(tag, key, Tag.TAG_INT);
    }
    for (String key : new String[]{"Low", "High", "Start", "End"}) {
      typed(tag, key, Tag.TAG_DOUBLE);
    }
    typed(tag, "Origins", Tag.TAG_LIST);
    ListTag cells = tag.getList("Origins", Tag.TAG_COMPOUND);
    // getList yields an empty list when the elements are not compounds, so that case fails here
    // along with an empty list or more than 128 cells.
    if (cells.isEmpty() || cells.size() > 128 || cells.size() != ((ListTag) tag.get("Origins")).size()) {
      throw new IllegalArgumentException("Ramp origin count");
    }
    List<Origin> origins = new ArrayList<>(cells.size());
    List<NativeRampGeometry.Origin> geometry = new ArrayList<>(cells.size());
    for (Tag value : cells) {
      CompoundTag cell_ = (CompoundTag) value;
      keys(cell_, Set.of("Offset", "Shape", "Stair", "Main", "Side", "Layout",
          "Rotation", "Stairs", "FacesEnabled", "Faces"));
      typed(cell_, "Offset", Tag.TAG_INT_ARRAY);
      int[] offset = cell_.getIntArray("Offset");
      // Each offset must lie within ±64. Widening to long first matters because
      // Math.abs(Integer.MIN_VALUE) stays negative as an int and would pass the bound.
      if (offset.length != 3 || Math.abs((long) offset[0]) > 64L
          || Math.abs((long) offset[1]) > 64L || Math.abs((long) offset[2]) > 64L) {
        throw new IllegalArgumentException("Ramp origin offset");
      }
      typed(cell_, "Shape", Tag.TAG_BYTE);
      int shape = cell_.getByte("Shape");
      // The shape byte must be a valid StairsShape ordinal, and non-stair sources only allow 0.
      if (shape < 0 || shape >= StairsShape.values().length
          || !(original.getBlock() instanceof StairBlock) && shape != 0) {
        throw new IllegalArgumentException("Ramp stair join");
      }
      // The per-cell state is the canonical original with this cell's stored join restored.
      BlockState source = original.getBlock() instanceof StairBlock
          ? original.setValue(StairBlock.SHAPE, StairsShape.values()[shape]) : original;
      typed(cell_, "Stair", Tag.TAG_BYTE);
      for (String key : new String[]{"Main", "Side", "Layout", "Rotation"}) {
        typed(cell_, key, Tag.TAG_INT);
      }
      typed(cell_, "Faces", Tag.TAG_INT_ARRAY);
      // The Origin constructor then validates this material and the stair recipe.
      NativeRampPartMaterial material = new NativeRampPartMaterial(source,
          cell_.getInt("Main"), cell_.getInt("Side"), cell_.getInt("Layout"),
          cell_.getInt("Rotation"), bool(cell_, "Stairs"),
          bool(cell_, "FacesEnabled"), cell_.getIntArray("Faces"));
      Origin origin = new Origin(cell.offset(offset[0], offset[1], offset[2]),
          cell_.getByte("Stair") & 255, material);
      origins.add(origin);
      // Geometry is collected in list order, so each spec origin pairs with the origin at the same
      // index when the constructor compares them.
      geometry.add(origin.geometry());
    }
    typed(tag, "Motion", Tag.TAG_COMPOUND);
    CompoundTag m = tag.getCompound("Motion");
    keys(m, Set.of("Sequence", "Started", "From", "Target", "Duration", "Moving",
        "Observed"));
    typed(m, "Sequence", Tag.TAG_LONG);
    typed(m, "Started", Tag.TAG_LONG);
    for (String key : new String[]{"From", "Target", "Observed"}) {
      typed(m, key, Tag.TAG_DOUBLE);
    }
    typed(m, "Duration", Tag.TAG_INT);
    // The Motion record's own checks enforce the pose range and duration bounds.
    Motion motion = new Motion(m.getLong("Sequence"), m.getLong("Started"),
        m.getDouble("From"), m.getDouble("Target"), m.getInt("Duration"),
        bool(m, "Moving"), m.getDouble("Observed"));
    // Builds the spec from the top-level fields around the given cell, using the geometry just
    // rebuilt from the stored origins.
    NativeRampGeometry.Spec spec = new NativeRampGeometry.Spec(cell,
        Direction.from3DDataValue(face), tag.getInt("SourceY"), tag.getInt("Row"),
        tag.getInt("Length"), tag.getInt("Tread"), tag.getDouble("Low"),
        tag.getDouble("High"), tag.getDouble("Start"), tag.getDouble("End"),
        bool(tag, "Elevator"), tag.getInt("Travel"), bool(tag, "Extend"),
        bool(tag, "Fast"), tag.getInt("Interpolation"), bool(tag, "Vertical"),
        bool(tag, "Moat"), bool(tag, "Shaped"), geometry);
    typed(tag, "Belt", Tag.TAG_COMPOUND);
    CompoundTag b = tag.getCompound("Belt");
    keys(b, Set.of("Mode", "Speed", "Distance", "Tick", "Running", "Observed"));
    typed(b, "Mode", Tag.TAG_INT);
    typed(b, "Speed", Tag.TAG_INT);
    typed(b, "Distance", Tag.TAG_DOUBLE);
    typed(b, "Tick", Tag.TAG_LONG);
    typed(b, "Observed", Tag.TAG_DOUBLE);
    // The Belt record's own checks reject out-of-range mode or speed and a mode-0 belt carrying
    // state.
    Belt belt = new Belt(b.getInt("Mode"), b.getInt("Speed"), b.getDouble("Distance"),
        b.getLong("Tick"), bool(b, "Running"), b.getDouble("Observed"));
    // The public constructor repeats every cross-check, including shape family, origin matching,
    // duplicates and belt profile.
    return new NativeRampPartData(spec, original, origins, motion, belt);
  }

}
