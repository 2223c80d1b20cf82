/*
 * Holds a vehicle hull as an immutable list of cells and indexes them once, at construction, by
 * position and by role (Couplers, lift, exhaust, racks, covers, landing flags). Queries such as
 * isActive flood-fill lazily from the reference seat through faces that connect, and the result is
 * cached because the cells never change. write and parse store the hull as a palette of distinct
 * block states plus cells that refer to the palette by index. parse migrates retired blocks and
 * rejects unknown states. encode and decode wrap this in uncompressed NBT bytes, and a replacement
 * structure can inherit the view, the encoded length and the gear configuration tokens of the
 * structure it replaces.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.persistence.RenamedBlocks;
import com.evmevel.persistence.RetiredCockpitGlass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * An immutable vehicle hull: cells at positions relative to the hull, the reference pilot seat and
 * its heading. Display snapshots carry cells alone (no seat). Saved as a palette of block states
 * and a list of cells, each naming its palette entry and its tile data.
 */
public final class VehicleStructure {
    /** Largest hull: cell count, per-tile bytes and encoded bytes. */
    static final int MAX_CELLS = 32_768;
    static final int MAX_TILE_BYTES = 4 * 1024 * 1024;
    /**
     * encode refuses output above this size and decode refuses input above it before parsing, so
     * one limit guards both directions.
     */
    static final int MAX_ENCODED_BYTES = 48 * 1024 * 1024;
    /** Gear pose fields: they move with the animation and never change the configured hull. */
    private static final String[] POSE_KEYS = {"GearCouplerPassive", "GearParkingHold", "GearRevision",
            "GearBlocked", "GearTargetDeployed", "GearSignalKnown", "GearLastSignal", "GearProgress",
            "SurfaceDepartureActive"};
    /** Taxi arm fields that only pose the retained sections. */
    private static final String[] TAXI_POSE_KEYS = {"Level", "Settle", "Expand"};

    /**
     * Kept in the caller's order; write emits cells in this order, and sameSnapshot compares them
     * position by position.
     */
    public final List<Cell> cells;
    /**
     * Hull-relative and null only for display snapshots; it need not name a cell, since
     * activeCells then starts from a Vehicle Controller.
     */
    public final BlockPos seat;
    public final EnumFacing facing;
    /**
     * Stored and written back exactly as given; nothing in this class derives or checks it.
     */
    public final int gearCount;
    public final boolean displayOnly;
    /** Union of the cells' unit boxes, in hull coordinates. */
    public final AxisAlignedBB bounds;
    /**
     * Each role list is a subset of cells in cell order, filled once by the constructor and
     * unmodifiable.
     */
    public final List<Cell> couplers;
    public final List<Cell> liftCells;
    public final List<Cell> exhaustCells;
    public final List<Cell> maxwellCells;
    public final List<Cell> rackCells;
    public final List<Cell> gearCovers;
    public final boolean speedModule;
    public final boolean hasThruster;
    public final boolean hasNonWheeledGear;
    /** True when the hull lands on skis and on nothing else, active or not. */
    public final boolean hasSkisOnly;
    /** Cached by VehicleCouplerTopology.of; null until built. */
    public VehicleCouplerTopology couplerTopology;
    /** Measured weight, negative until measured. */
    public double measuredMass = -1.0D;
    /** Hover lift capacity of the active lift cells, negative until computed. */
    public int activeLiftCapacity = -1;
    /**
     * Not computed here; it keeps whatever value callers assign, alongside activeLiftCapacity.
     */
    public int activeLiftCount;

    /**
     * Keys are the normalized positions that Cell stores, so lookups must normalize too (see at).
     */
    private final Map<BlockPos, Cell> byPos;
    /**
     * Filled on the first isActive call and never reset, which holds only because the cells cannot
     * change.
     */
    private Set<BlockPos> active;
    private VehicleWorld componentView;
    private VehicleWorld.CouplerScope componentScope;
    /**
     * Stays -1 until encode succeeds or inheritEncodedLength copies a measured value.
     */
    private int encodedLength = -1;

    /**
     * Drivable structures must have a seat and a heading; only display() passes nulls through the
     * private constructor.
     */
    public VehicleStructure(List<Cell> cells, BlockPos seat, EnumFacing facing, int gearCount) {
        this(cells, Objects.requireNonNull(seat, "seat"), Objects.requireNonNull(facing, "facing"), gearCount, false);
    }

    private VehicleStructure(List<Cell> cells, BlockPos seat, EnumFacing facing, int gearCount, boolean displayOnly) {
        // Checked before the copy so that an oversized list is rejected without building anything.
        if (cells.size() > MAX_CELLS) throw new IllegalArgumentException("Vehicle exceeds its cell bound");
        // Copies the caller's list, so later changes to it do not reach this structure.
        this.cells = Collections.unmodifiableList(new ArrayList<>(cells));
        this.seat = seat;
        this.facing = facing;
        this.gearCount = gearCount;
        this.displayOnly = displayOnly;
        Map<BlockPos, Cell> map = new HashMap<>();
        List<Cell> couplers = new ArrayList<>(), lift = new ArrayList<>(), exhaust = new ArrayList<>(),
                maxwell = new ArrayList<>(), racks = new ArrayList<>(), covers = new ArrayList<>();
        // Stays null until the first cell; an empty hull gets the zero box set below.
        AxisAlignedBB box = null;
        boolean speed = false, thruster = false, nonWheeled = false, skis = false, otherGear = false;
        for (Cell cell : this.cells) {
            // A repeated position would leave two blocks in one place.
            if (map.put(cell.pos, cell) != null) throw new IllegalArgumentException("Duplicate vehicle cell");
            AxisAlignedBB unit = new AxisAlignedBB(cell.pos);
            // Grows the box to the union of unit cubes: cells at (0,0,0) and (2,1,0) give a box
            // from (0,0,0) to (3,2,1).
            box = box == null ? unit : box.func_111270_a(unit);
            Block block = cell.state.func_177230_c();
            String path = path(cell.state);
            if (coupler(cell.state)) couplers.add(cell);
            if (VehicleFlight.lift(block)) lift.add(cell);
            if (VehicleFlight.exhaust(block)) {
                exhaust.add(cell);
                // A block can be both lift and exhaust; only an exhaust that is not also lift
                // counts as a thruster, the same rule activeThrusterCount uses.
                if (!VehicleFlight.lift(block)) thruster = true;
            }
            // The Maxwell drive is the Longburn Drive frame machine's core.
            if (path.startsWith("longburn_drive")) maxwell.add(cell);
            if (path.equals("module_rack")) {
                racks.add(cell);
                // Bits 8 to 11 of ModuleKinds flag a Speed module in each slot.
                if ((cell.tileInteger("ModuleKinds") & 0xf00) != 0) speed = true;
            }
            // A trapdoor without tile data is not treated as a gear cover.
            if (path.contains("trapdoor") && cell.hasTileData()) covers.add(cell);
            if (nonWheeledGear(cell.state)) nonWheeled = true;
            // Only lower halves count; skis on one cell and a wheel on another set both flags, so
            // hasSkisOnly ends up false.
            if (landing(cell.state) && !upper(cell.state)) { if (path.contains("ski")) skis = true; else otherGear = true; }
        }
        this.byPos = map;
        // An empty hull has a zero-size box at the origin.
        this.bounds = box == null ? new AxisAlignedBB(0, 0, 0, 0, 0, 0) : box;
        this.couplers = Collections.unmodifiableList(couplers);
        this.liftCells = Collections.unmodifiableList(lift);
        this.exhaustCells = Collections.unmodifiableList(exhaust);
        this.maxwellCells = Collections.unmodifiableList(maxwell);
        this.rackCells = Collections.unmodifiableList(racks);
        this.gearCovers = Collections.unmodifiableList(covers);
        this.speedModule = speed;
        this.hasThruster = thruster;
        this.hasNonWheeledGear = nonWheeled;
        this.hasSkisOnly = skis && !otherGear;
    }

    /** Cells without a seat: a shape to show, copy or place, never to drive. */
    public static VehicleStructure display(List<Cell> cells) {
        // Seat and facing are null and gearCount is 0, and write omits all three for such a
        // snapshot.
        return new VehicleStructure(cells, null, null, 0, true);
    }

    public Cell at(BlockPos pos) {
        // Normalizes the query so that a mutable position equal to a cell's still finds it; a null
        // position finds nothing.
        return pos == null ? null : byPos.get(pos.func_185334_h());
    }

    /**
     * The dedicated Vehicle Controller, preferring one in the active section; null when the hull
     * has none (callers then fall back to the seat).
     */
    public Cell controller() {
        // Remembers the first controller so it can be returned when none lies in the active
        // section.
        Cell first = null;
        for (Cell cell : cells) {
            if (!path(cell.state).equals("vehicle_controller")) continue;
            // May trigger the one-time flood fill of the active cells.
            if (isActive(cell.pos)) return cell;
            if (first == null) first = cell;
        }
        return first;
    }

    public boolean hasDedicatedController() {
        for (Cell cell : cells) if (path(cell.state).equals("vehicle_controller")) return true;
        return false;
    }

    /** Lower cells of every pilot seat. */
    public List<BlockPos> pilotSeats() {
        List<BlockPos> result = new ArrayList<>();
        // Upper halves are skipped, so a two-block seat is listed once, by its lower cell.
        for (Cell cell : cells) if (path(cell.state).equals("pilot_seat") && !upper(cell.state)) result.add(cell.pos);
        return result;
    }

    /** Lower cells of every seat a rider can take: pilot seats and programmable chairs. */
    public List<BlockPos> passengerSeats() {
        List<BlockPos> result = new ArrayList<>();
        for (Cell cell : cells) {
            String path = path(cell.state);
            if ((path.equals("pilot_seat") || path.equals("programmable_chair")) && !upper(cell.state)) result.add(cell.pos);
        }
        return result;
    }

    /**
     * Cells that move with the driven hull: reached from the reference seat through connecting
     * faces without crossing a landing contact, so a carried vehicle resting on its gear stays
     * apart. A display snapshot is active everywhere.
     */
    public boolean isActive(BlockPos pos) {
        // Without a seat every existing cell is active, and positions outside the hull are not.
        if (seat == null) return at(pos) != null;
        if (active == null) active = activeCells();
        return active.contains(pos);
    }

    /**
     * Breadth-first search from the seat, or from the first Vehicle Controller when the seat is
     * not a cell; each neighbour joins when its faces connect and it is not a landing contact.
     */
    private Set<BlockPos> activeCells() {
        Set<BlockPos> result = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        BlockPos start = byPos.containsKey(seat) ? seat : null;
        if (start == null) for (Cell cell : cells) if (path(cell.state).equals("vehicle_controller")) { start = cell.pos; break; }
        // With neither seat nor controller there is nothing to separate, so every cell is active.
        if (start == null) return byPos.keySet();
        result.add(start);
        pending.add(start);
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            IBlockState state = byPos.get(at).state;
            // The two halves of a seat always belong together.
            if (upper(state) && byPos.containsKey(at.func_177977_b()) && result.add(at.func_177977_b())) pending.add(at.func_177977_b());
            for (EnumFacing side : EnumFacing.values()) {
                BlockPos next = at.func_177972_a(side);
                Cell other = byPos.get(next);
                if (other == null || result.contains(next)) continue;
                // Stepping up into the upper half of a block with the same registry path always
                // joins, whatever the landing and face rules say.
                boolean seatHalves = side == EnumFacing.UP && upper(other.state) && path(other.state).equals(path(state));
                // For example, a full block directly under a wheel fails here, so a vehicle parked
                // on a carrier's deck stays outside the carrier's active section.
                if (!seatHalves && (landingContact(state, other.state, side) || !touches(state, other.state, side))) continue;
                result.add(next);
                pending.add(next);
            }
        }
        return result;
    }

    /** Two Couplers join only as a locked pair facing each other; other blocks by their faces. */
    private static boolean touches(IBlockState a, IBlockState b, EnumFacing fromA) {
        // A pair joins only if A faces B, B faces A and both are locked: A facing east with B east
        // of it facing west, both locked, joins.
        if (coupler(a) && coupler(b)) {
            return property(a, "facing") == fromA && property(b, "facing") == fromA.func_176734_d()
                    && Boolean.TRUE.equals(property(a, "locked")) && Boolean.TRUE.equals(property(b, "locked"));
        }
        return connectingFace(a, fromA) && connectingFace(b, fromA.func_176734_d());
    }

    /**
     * A Coupler mounts through its back and joins through its head only while locked; the empty
     * half of a slab does not connect.
     */
    private static boolean connectingFace(IBlockState state, EnumFacing face) {
        // The back face, opposite the head, always mounts; the head face connects only while the
        // locked property is true.
        if (coupler(state)) {
            Comparable<?> head = property(state, "facing");
            return head instanceof EnumFacing && (face == ((EnumFacing) head).func_176734_d()
                    || face == head && Boolean.TRUE.equals(property(state, "locked")));
        }
        Comparable<?> half = property(state, "half");
        // A bottom slab does not connect upward and a top slab does not connect downward; other
        // slab halves and other blocks connect on every face.
        if (half != null && path(state).contains("slab")) {
            String value = half.toString().toLowerCase(java.util.Locale.ROOT);
            if (value.equals("bottom") && face == EnumFacing.UP || value.equals("top") && face == EnumFacing.DOWN) return false;
        }
        return true;
    }

    /** A full block below a wheel, track, ski or landing gear carries it without joining it. */
    private static boolean landingContact(IBlockState a, IBlockState b, EnumFacing fromA) {
        // A downward step is rewritten as the upward step from the other block, so only one
        // orientation needs checking.
        if (fromA == EnumFacing.DOWN) return landingContact(b, a, EnumFacing.UP);
        // The lower block must not itself be landing gear and must be a full cube, while the block
        // above it is landing gear.
        return fromA == EnumFacing.UP && !landing(a) && landing(b)
                && a.func_177230_c().func_149686_d(a);
    }

    private static boolean landing(IBlockState state) {
        String path = path(state);
        // Substring matches on the registry path, so any name containing these words counts.
        return path.contains("wheel") || path.contains("landing") || path.contains("track") || path.contains("ski");
    }

    private static boolean nonWheeledGear(IBlockState state) {
        // Walks the class hierarchy by simple name, so subclasses count too; any block whose path
        // contains "ski" also counts.
        for (Class<?> type = state.func_177230_c().getClass(); type != null; type = type.getSuperclass())
            if (type.getSimpleName().equals("BlockNonWheeledLandingGear")) return true;
        return path(state).contains("ski");
    }

    private static boolean coupler(IBlockState state) {
        String path = path(state);
        return path.equals("square_coupler") || path.startsWith("vehicle_coupler_slab");
    }

    public int activeThrusterCount() {
        int count = 0;
        for (Cell cell : exhaustCells)
            if (!VehicleFlight.lift(cell.state.func_177230_c()) && isActive(cell.pos)) count++;
        return count;
    }

    public boolean activeThruster() {
        return activeThrusterCount() > 0;
    }

    public boolean activeNonWheeledGear() {
        for (Cell cell : cells) if (nonWheeledGear(cell.state) && isActive(cell.pos)) return true;
        return false;
    }

    /** True when the active hull lands on skis and on nothing else. */
    public boolean activeSkisOnly() {
        boolean skis = false;
        for (Cell cell : cells) {
            // Inactive cells, non-landing blocks and upper halves are ignored; any remaining
            // landing cell without "ski" returns false at once.
            if (!landing(cell.state) || !isActive(cell.pos) || upper(cell.state)) continue;
            if (!path(cell.state).contains("ski")) return false;
            skis = true;
        }
        // False when the active section has no landing gear at all.
        return skis;
    }

    /** Activity and coupler sections need the loaded tiles of a component view. */
    public boolean needsComponentView() {
        return !couplers.isEmpty();
    }

    public void componentView(VehicleWorld view, boolean explicit) {
        componentView = view;
        // The scope is kept only for an explicit call; otherwise it is cleared even if the view
        // has one.
        componentScope = explicit ? view.couplerScope() : null;
    }

    public void componentView(VehicleWorld view) {
        // A view that carries a Coupler scope is treated as explicit.
        componentView(view, view.couplerScope() != null);
    }

    public VehicleWorld componentView() {
        return componentView;
    }

    public VehicleWorld.CouplerScope componentScope() {
        return componentScope;
    }

    /**
     * Takes over what the replaced structure already knew: its view when this one has none, and
     * the gear configuration token of every cell whose configuration did not change.
     */
    public void inheritComponents(VehicleStructure previous) {
        // Does nothing for null or self, so a structure never copies from itself.
        if (previous == null || previous == this) return;
        // The previous view is taken only when this structure has none; a view set earlier wins.
        if (componentView == null) {
            componentView = previous.componentView;
            componentScope = previous.componentScope;
        }
        for (Cell cell : cells) {
            Cell old = previous.at(cell.pos);
            // The token is copied only when this cell has none, the old cell is a different object
            // and the pose-stripped data matches, so a pose-only change keeps the same token.
            if (cell.configuration == null && old != null && old != cell && old.configuration != null
                    && cell.sameGearConfiguration(old)) cell.configuration = old.configuration;
        }
    }

    /** Reuses the encoded length measured for the structure this one replaces. */
    public void inheritEncodedLength(VehicleStructure previous) {
        // Only fills an unmeasured length; the copied value may itself be -1.
        if (previous != null && encodedLength < 0) encodedLength = previous.encodedLength;
    }

    /**
     * Every Coupler association a cell carries, its own or one inside a carried arm payload, must
     * belong to the given vehicle and generation; claims without a scope are refused.
     */
    public void requireCouplerScope(VehicleWorld.CouplerScope scope) {
        // A hull without claims passes even with a null scope; any claim fails under a null scope,
        // or when its vehicle or generation differs from the scope's.
        for (Cell cell : cells) {
            if (!cell.hasCouplerClaims()) continue;
            for (CouplerAssociation claim : cell.couplerClaims()) {
                if (scope == null || !claim.vehicle.equals(scope.owner) || !claim.generation.equals(scope.generation))
                    throw new IllegalArgumentException("Coupler association belongs to another vehicle scope");
            }
        }
    }

    /** The painting list kept in the controller cell's ForgeData; empty when none. */
    public NBTTagList paintings() {
        Cell controller = controller();
        if (controller == null || !controller.hasTileData()) return new NBTTagList();
        // Reads a list of compounds (NBT type 10) under the painting key and returns a copy, so
        // edits by the caller never reach the cell.
        return controller.tile.func_74775_l("ForgeData").func_150295_c(VehiclePaintings.KEY, 10).func_74737_b();
    }

    /** Whether the world at origin holds every cell's block state. */
    public boolean matches(World world, BlockPos origin) {
        // States are compared by reference, as the game shares one instance per block state.
        for (Cell cell : cells)
            if (world.func_180495_p(origin.func_177971_a(cell.pos)) != cell.state) return false;
        return true;
    }

    /** Like matches, and every tile's saved data equals the cell's, moved to the world position. */
    public boolean matchesExact(WorldServer world, BlockPos origin) {
        if (!matches(world, origin)) return false;
        for (Cell cell : cells) {
            net.minecraft.tileentity.TileEntity tile = world.func_175625_s(origin.func_177971_a(cell.pos));
            // Tile presence must agree: a world tile where the cell has no data, or the reverse,
            // is a mismatch.
            if (tile == null ? cell.hasTileData() : !cell.hasTileData()) return false;
            // Shifts the world tile's data by minus origin into hull coordinates: an origin of
            // (100,64,-20) gives an offset of (-100,-64,20).
            if (tile != null && !VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()),
                    BlockPos.field_177992_a.func_177973_b(origin)).equals(cell.tile)) return false;
        }
        return true;
    }

    /** Same seat, heading, gear count, display flag and cells in the same order with equal data. */
    public boolean sameSnapshot(VehicleStructure other) {
        if (other == null || displayOnly != other.displayOnly || gearCount != other.gearCount
                || !Objects.equals(seat, other.seat) || facing != other.facing || cells.size() != other.cells.size()) return false;
        for (int i = 0; i < cells.size(); i++) {
            Cell a = cells.get(i), b = other.cells.get(i);
            // Order matters, so the same cells listed in a different order count as different
            // snapshots.
            if (!a.pos.equals(b.pos) || a.state != b.state || !a.sameTileData(b)) return false;
        }
        return true;
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        // parse accepts only schema 1.
        tag.func_74768_a("Schema", 1);
        tag.func_74757_a("DisplayOnly", displayOnly);
        NBTTagList palette = new NBTTagList();
        NBTTagList blocks = new NBTTagList();
        // Insertion order fixes the palette indices: stone, glass, stone yield the palette [stone,
        // glass] and the indices 0, 1, 0.
        Map<IBlockState, Integer> index = new LinkedHashMap<>();
        for (Cell cell : cells) {
            Integer state = index.get(cell.state);
            if (state == null) {
                state = index.size();
                index.put(cell.state, state);
                palette.func_74742_a(NBTUtil.func_190009_a(new NBTTagCompound(), cell.state));
            }
            NBTTagCompound block = new NBTTagCompound();
            // The position is stored as its packed long form, which parse reads back as a long
            // tag.
            block.func_74772_a("Pos", cell.pos.func_177986_g());
            block.func_74768_a("State", state);
            // Writes a copy, so the returned tag shares no data with the cell.
            if (cell.tile != null) block.func_74782_a("Tile", cell.tile.func_74737_b());
            blocks.func_74742_a(block);
        }
        tag.func_74782_a("Palette", palette);
        tag.func_74782_a("Blocks", blocks);
        // Display snapshots omit the seat, facing and gear count, and parse returns before it
        // would read them.
        if (!displayOnly) {
            tag.func_74772_a("Seat", seat.func_177986_g());
            // The horizontal index runs from 0 to 3, the range parse enforces.
            tag.func_74768_a("Facing", facing.func_176736_b());
            tag.func_74768_a("GearCount", gearCount);
        }
        return tag;
    }

    /** A drivable structure; display snapshots are refused. The input is never modified. */
    public static VehicleStructure read(NBTTagCompound tag) {
        // A missing flag reads as false, so an untagged snapshot is treated as drivable.
        if (tag.func_74767_n("DisplayOnly")) throw new IllegalArgumentException("Display snapshot is not a vehicle");
        return parse(tag);
    }

    /** Reads either kind of snapshot. The input is never modified. */
    public static VehicleStructure readDisplay(NBTTagCompound tag) {
        return parse(tag);
    }

    private static VehicleStructure parse(NBTTagCompound tag) {
        // Both lists must be present as NBT lists (type 9); anything else is refused.
        if (tag.func_74762_e("Schema") != 1 || !tag.func_150297_b("Palette", 9) || !tag.func_150297_b("Blocks", 9))
            throw new IllegalArgumentException("Unknown vehicle snapshot");
        NBTTagList palette = tag.func_150295_c("Palette", 10);
        NBTTagList blocks = tag.func_150295_c("Blocks", 10);
        // The cell bound is checked before any allocation sized by the list.
        if (blocks.func_74745_c() > MAX_CELLS) throw new IllegalArgumentException("Vehicle exceeds its cell bound");
        IBlockState[] states = new IBlockState[palette.func_74745_c()];
        boolean[] matter = new boolean[states.length];
        for (int i = 0; i < states.length; i++) {
            // The retired name is tested on the raw entry, before paletteState migrates it.
            matter[i] = RenamedBlocks.OLD_MATTER.equals(palette.func_150305_b(i).func_74779_i("Name"));
            states[i] = paletteState(palette.func_150305_b(i));
        }
        List<Cell> cells = new ArrayList<>(blocks.func_74745_c());
        for (int i = 0; i < blocks.func_74745_c(); i++) {
            NBTTagCompound block = blocks.func_150305_b(i);
            int state = block.func_74762_e("State");
            // Pos must be a long tag (type 4) and State a valid palette index; a missing State
            // reads 0, which only a non-empty palette accepts.
            if (!block.func_150297_b("Pos", 4) || state < 0 || state >= states.length)
                throw new IllegalArgumentException("Invalid vehicle cell");
            BlockPos pos = BlockPos.func_177969_a(block.func_74763_f("Pos"));
            // Tile data is copied before migration, so the input tag stays unchanged.
            NBTTagCompound tile = block.func_150297_b("Tile", 10)
                    ? RetiredCockpitGlass.tileData(block.func_74775_l("Tile").func_74737_b()) : null;
            // A retired Matter Block had no tile; its programmable block replacement gets a fresh one.
            if (matter[state]) {
                if (tile != null) throw new IllegalArgumentException("Unexpected retired Matter Block tile");
                tile = RenamedBlocks.matterTile(pos);
            }
            cells.add(new Cell(pos, states[state], tile));
        }
        if (tag.func_74767_n("DisplayOnly")) return display(cells);
        // A missing Facing reads 0, which passes the range check; the Seat tag itself must be
        // present.
        int facing = tag.func_74762_e("Facing");
        if (!tag.func_150297_b("Seat", 4) || facing < 0 || facing > 3)
            throw new IllegalArgumentException("Invalid vehicle seat");
        // A missing GearCount reads 0; the public constructor then checks for duplicates and the
        // cell bound again.
        return new VehicleStructure(cells, BlockPos.func_177969_a(tag.func_74763_f("Seat")),
                EnumFacing.func_176731_b(facing), tag.func_74762_e("GearCount"));
    }

    /**
     * Retired and renamed blocks are migrated first; the entry must then name a registered block
     * and only properties that block knows, with valid values.
     */
    private static IBlockState paletteState(NBTTagCompound entry) {
        // Works on a copy, so the migration never touches the caller's entry.
        NBTTagCompound migrated = RetiredCockpitGlass.stateTag(entry.func_74737_b());
        // The state read here is written back out; a name the registry did not resolve, or a
        // property value the block did not accept, will not survive this round trip.
        IBlockState state = NBTUtil.func_190008_d(migrated);
        NBTTagCompound expected = NBTUtil.func_190009_a(new NBTTagCompound(), state);
        NBTTagCompound given = migrated.func_74775_l("Properties");
        NBTTagCompound known = expected.func_74775_l("Properties");
        if (!expected.func_74779_i("Name").equals(migrated.func_74779_i("Name")))
            throw new IllegalArgumentException("Unknown vehicle block " + migrated.func_74779_i("Name"));
        // Each given property must reappear as a string tag (type 8) with the same value;
        // properties the block lacks fail here.
        for (String key : given.func_150296_c())
            if (!known.func_150297_b(key, 8) || !known.func_74779_i(key).equals(given.func_74779_i(key)))
                throw new IllegalArgumentException("Unknown vehicle block property " + key);
        return state;
    }

    /** The written snapshot as uncompressed NBT bytes. */
    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes plain NBT without compression, and encodedLength is set only after the size check
        // passes.
        CompressedStreamTools.func_74800_a(write(), new DataOutputStream(bytes));
        if (bytes.size() > MAX_ENCODED_BYTES) throw new IllegalArgumentException("Vehicle data exceeds its byte bound");
        encodedLength = bytes.size();
        return bytes.toByteArray();
    }

    public static VehicleStructure decode(byte[] raw) throws IOException {
        // Null or oversized input is rejected before any parsing.
        if (raw == null || raw.length > MAX_ENCODED_BYTES) throw new IOException("Invalid vehicle data length");
        NBTTagCompound tag = CompressedStreamTools.func_74794_a(new DataInputStream(new ByteArrayInputStream(raw)));
        // The flag chooses the reader, so both kinds of snapshot decode.
        return tag.func_74767_n("DisplayOnly") ? readDisplay(tag) : read(tag);
    }

    /** Encoded length with the given cells' tile data replaced. */
    public int lengthWithTiles(Map<BlockPos, NBTTagCompound> tiles) throws IOException {
        // Builds a throwaway structure; its encode records the length on the copy, and this
        // structure's encodedLength is left alone.
        List<Cell> next = new ArrayList<>(cells.size());
        for (Cell cell : cells)
            next.add(tiles.containsKey(cell.pos) ? new Cell(cell.pos, cell.state, tiles.get(cell.pos)) : cell);
        VehicleStructure changed = displayOnly ? display(next) : new VehicleStructure(next, seat, facing, gearCount);
        return changed.encode().length;
    }

    static String path(IBlockState state) {
        Block block = state.func_177230_c();
        // Blocks without a registry name yield an empty path, so every path test simply fails for
        // them.
        return block.getRegistryName() == null ? "" : block.getRegistryName().func_110623_a();
    }

    private static Comparable<?> property(IBlockState state, String name) {
        // Linear search by property name; returns null when the state has no such property.
        for (Map.Entry<IProperty<?>, Comparable<?>> entry : state.func_177228_b().entrySet())
            if (entry.getKey().func_177701_a().equals(name)) return entry.getValue();
        return null;
    }

    private static boolean upper(IBlockState state) {
        return Boolean.TRUE.equals(property(state, "upper"));
    }

    /** One block of the hull: its position, state and saved tile data (held as a private copy). */
    public static final class Cell {
        public final BlockPos pos;
        public final IBlockState state;
        private final NBTTagCompound tile;
        /**
         * Identity token for the gear configuration, created on demand and shared with replacement
         * cells.
         */
        private Object configuration;
        /**
         * Cache of the pose-stripped data; it can be kept because tile never changes.
         */
        private NBTTagCompound configurationData;
        /**
         * Claims are cached after the first scan of the tile data.
         */
        private List<CouplerAssociation> claims;

        public Cell(BlockPos pos, IBlockState state, NBTTagCompound tile) {
            // Normalizes the position and copies the tile data, so the caller keeps no handle on
            // this cell's data.
            this.pos = Objects.requireNonNull(pos, "pos").func_185334_h();
            this.state = Objects.requireNonNull(state, "state");
            this.tile = tile == null ? null : tile.func_74737_b();
        }

        /**
         * Takes ownership of data that its callers have already copied, and may share a
         * configuration token.
         */
        private Cell(BlockPos pos, IBlockState state, NBTTagCompound owned, Object configuration) {
            this.pos = pos;
            this.state = state;
            this.tile = owned;
            this.configuration = configuration;
        }

        public boolean hasTileData() { return tile != null; }

        /** A copy the caller may change; null without tile data. */
        public NBTTagCompound tileData() { return tile == null ? null : tile.func_74737_b(); }

        public boolean hasTileKey(String key) { return tile != null && tile.func_74764_b(key); }

        public boolean hasTileKey(String key, int type) { return tile != null && tile.func_150297_b(key, type); }

        public boolean tileBoolean(String key) { return tile != null && tile.func_74767_n(key); }

        public String tileString(String key) { return tile == null ? "" : tile.func_74779_i(key); }

        public int tileInteger(String key) { return tile == null ? 0 : tile.func_74762_e(key); }

        public long tileLong(String key) { return tile == null ? 0L : tile.func_74763_f(key); }

        /** A compound holding copies of just the named fields that are present; null without tile data. */
        public NBTTagCompound tileFields(String[] keys) {
            if (tile == null) return null;
            NBTTagCompound result = new NBTTagCompound();
            // Each present field is copied, so the result shares nothing with the tile data.
            for (String key : keys) if (tile.func_74764_b(key)) result.func_74782_a(key, tile.func_74781_a(key).func_74737_b());
            return result;
        }

        public boolean sameTileData(Cell other) { return Objects.equals(tile, other.tile); }

        public boolean sameTileData(NBTTagCompound data) { return Objects.equals(tile, data); }

        public boolean hasCouplerClaims() { return !couplerClaims().isEmpty(); }

        /** The Coupler associations in this cell's data, including those nested in an arm payload. */
        List<CouplerAssociation> couplerClaims() {
            // Scanned once on first use; an empty list is cached as well.
            if (claims == null) {
                List<CouplerAssociation> found = new ArrayList<>();
                if (tile != null) collectClaims(tile, found, 0);
                claims = Collections.unmodifiableList(found);
            }
            return claims;
        }

        private static void collectClaims(net.minecraft.nbt.NBTBase tag, List<CouplerAssociation> found, int depth) {
            // More than 64 levels of nesting throw instead of recursing further.
            if (depth > 64) throw new IllegalArgumentException("Vehicle tile data is nested too deeply");
            if (tag instanceof NBTTagCompound) {
                NBTTagCompound compound = (NBTTagCompound) tag;
                // A compound holding the association key yields one claim, and the key's own
                // subtree is not searched again.
                if (compound.func_74764_b(CouplerAssociationData.KEY)) {
                    CouplerAssociation claim = CouplerAssociationData.read(compound);
                    if (claim != null) found.add(claim);
                }
                for (String key : compound.func_150296_c())
                    if (!key.equals(CouplerAssociationData.KEY)) collectClaims(compound.func_74781_a(key), found, depth + 1);
            } else if (tag instanceof NBTTagList) {
                NBTTagList list = (NBTTagList) tag;
                for (int i = 0; i < list.func_74745_c(); i++) collectClaims(list.func_179238_g(i), found, depth + 1);
            }
        }

        /** Both hold the same arm payload ownership: the ArmPayload and its operator. */
        public boolean sameArmOwnership(NBTTagCompound data) {
            // Two cells without data match; exactly one without data does not.
            if (tile == null || data == null) return tile == data;
            // A key missing on both sides compares as equal, since both lookups give null.
            for (String key : new String[] {"ArmPayload", "ArmOperatorMost", "ArmOperatorLeast", "GearOwnerOffset"})
                if (!Objects.equals(tile.func_74781_a(key), data.func_74781_a(key))) return false;
            return true;
        }

        /**
         * The gear's data without its pose: animation progress, revisions and the Taxi arm's
         * pose level leave the configured hull as it is.
         */
        public NBTTagCompound gearConfigurationData() {
            if (configurationData == null) {
                // Starts from a copy, so removing pose keys never touches tile.
                NBTTagCompound data = tile == null ? new NBTTagCompound() : tile.func_74737_b();
                for (String key : POSE_KEYS) data.func_82580_o(key);
                if (data.func_150297_b("TaxiArm", 10)) {
                    // This is the nested compound inside the copy, so removing keys from it
                    // changes data directly.
                    NBTTagCompound taxi = data.func_74775_l("TaxiArm");
                    for (String key : TAXI_POSE_KEYS) taxi.func_82580_o(key);
                }
                configurationData = data;
            }
            // Returns a copy, so callers cannot alter the cache.
            return configurationData.func_74737_b();
        }

        /** One token per configuration, kept across pose-only updates of the same cell. */
        public Object gearConfigurationIdentity() {
            if (configuration == null) configuration = new Object();
            return configuration;
        }

        public boolean sameGearConfiguration(Cell other) {
            // Requires the same state instance, the same position and equal pose-stripped data.
            return other != null && state == other.state && pos.equals(other.pos)
                    && gearConfigurationData().equals(other.gearConfigurationData());
        }

        /** This cell with the gear's current pose; the configuration token is kept. */
        public Cell withGearPose(GearTileEntity gear) {
            // Without a gear or without tile data the same cell is returned.
            if (gear == null || tile == null) return this;
            NBTTagCompound data = tile.func_74737_b();
            // Old pose keys are removed first, so keys absent from the current pose do not linger.
            for (String key : POSE_KEYS) data.func_82580_o(key);
            NBTTagCompound pose = gear.currentPoseData();
            for (String key : pose.func_150296_c()) data.func_74782_a(key, pose.func_74781_a(key).func_74737_b());
            // Shares this cell's token (creating one if needed), so the new pose keeps the same
            // configuration identity.
            return new Cell(pos, state, data, gearConfigurationIdentity());
        }

        /** This cell with its ArmPayload replaced by the given one. */
        public Cell withArmObserverStatus(NBTTagCompound payload) {
            NBTTagCompound data = tile == null ? new NBTTagCompound() : tile.func_74737_b();
            data.func_74782_a("ArmPayload", payload.func_74737_b());
            // No token is carried over; inheritComponents can restore it when the configuration
            // data still matches.
            return new Cell(pos, state, data, null);
        }
    }
}
