/*
 * Reads a connected group of blocks into a VehicleStructure, starting from one block and spreading
 * to face neighbours that join it under the contact rules. step drains a first-in first-out queue
 * a budgeted number of positions at a time. visit records each solid block's state and tile data,
 * widens the bounding box and queues neighbours and partner blocks. finish turns the records into
 * hull-relative cells and checks the seat, controller and support rules. Every rule breach is an
 * IllegalArgumentException that step catches and keeps as error, so a finished scan holds a result
 * or an error, never both.
 */
package com.evmevel.vehicle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Collects a vehicle hull by a breadth-first fill from a start block, a bounded number of blocks
 * per step, so a large hull is read over several ticks. A finished scan holds either a result
 * (cells relative to origin, the hull's lowest corner) or an error.
 */
public final class VehicleScan {
    /** Largest span along one axis. */
    private static final int MAX_SPAN = 64;
    /** Landing supports an ordinary (not hovering) hull must rest on. */
    private static final int REQUIRED_SUPPORTS = 3;
    /**
     * The set's keys are weak, so a scan that is never released can still be collected; holdSource
     * and releaseSource lock the set itself while changing it.
     */
    private static final Set<VehicleScan> HELD = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public VehicleStructure result;
    public String error;
    /** World position of the hull's cell (0, 0, 0). */
    public BlockPos origin;
    /** Air positions next to the hull, in world coordinates. */
    public final Set<BlockPos> airBoundary = new LinkedHashSet<>();

    private final World world;
    private final BlockPos start;
    private final boolean attachment;
    private final Set<BlockPos> excluded;
    /**
     * Positions waiting for visit; a position is marked in seen before it is queued, so none is
     * queued twice.
     */
    private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    /**
     * Every position ever queued, the start included. Neighbours found to be air are not added, so
     * another cell may meet them again, and airBoundary, being a set, keeps each only once.
     */
    private final Set<BlockPos> seen = new HashSet<>();
    /**
     * Insertion order keeps the cells in visit order, and finish copies that order into the
     * structure and into the seat list.
     */
    private final Map<BlockPos, IBlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, NBTTagCompound> tiles = new HashMap<>();
    /**
     * Bounding box of the solid cells, seeded with the start; its minimum corner becomes origin.
     */
    private int minX, minY, minZ, maxX, maxY, maxZ;
    private boolean done;
    private boolean supports;
    private int tracks;
    private int gearSupports;

    public VehicleScan(World world, BlockPos start) {
        this(world, start, false, Collections.<BlockPos>emptySet());
    }

    private VehicleScan(World world, BlockPos start, boolean attachment, Set<BlockPos> excluded) {
        this.world = world;
        this.start = start.func_185334_h();
        this.attachment = attachment;
        // excluded is copied, so later changes to the caller's set do not affect the scan.
        this.excluded = new HashSet<>(excluded);
        // A seed inside the excluded hull is refused here, before any step runs.
        if (this.excluded.contains(this.start)) throw new IllegalArgumentException("The scan seed is part of the excluded hull");
        minX = maxX = this.start.func_177958_n();
        minY = maxY = this.start.func_177956_o();
        minZ = maxZ = this.start.func_177952_p();
        seen.add(this.start);
        pending.add(this.start);
    }

    /**
     * A section attached to a hull: no pilot or landing supports are needed, the result is a
     * display structure, and the excluded positions end every branch. A multi-block part that
     * reaches into the excluded hull fails the scan.
     */
    public static VehicleScan attachment(World world, BlockPos start, Set<BlockPos> excluded) {
        return new VehicleScan(world, start, true, excluded);
    }

    /** Visits at most budget blocks; true once the scan has finished (with a result or an error). */
    public boolean step(int budget) {
        if (done) return true;
        try {
            // At least one position is visited even for a budget of zero or less. Example: with
            // 250 queued positions, budget 100 visits 100 and the call returns false; the third
            // call empties the queue and finishes.
            for (int visited = 0; visited < Math.max(1, budget) && !pending.isEmpty(); visited++) visit(pending.removeFirst());
            // Finishing happens in the same call that empties the queue, so step returns true at
            // once.
            if (pending.isEmpty()) finish();
        } catch (IllegalArgumentException refused) {
            error = refused.getMessage();
            result = null;
            done = true;
        }
        return done;
    }

    private void visit(BlockPos at) {
        // An unloaded position anywhere in the hull ends the scan; nothing is loaded to complete
        // it.
        if (!world.func_175667_e(at)) throw new IllegalArgumentException("Load the complete vehicle and its boundary first");
        IBlockState state = world.func_180495_p(at);
        // Air reaches visit only as the start or as a partner from requiredParts; a partner is
        // only noted as boundary, while an air start ends the scan.
        if (state.func_177230_c().isAir(state, world, at)) {
            if (at.equals(start)) throw new IllegalArgumentException("Nothing to assemble at the selected block");
            airBoundary.add(at);
            return;
        }
        if (state.func_185904_a().func_76224_d()) throw new IllegalArgumentException("Vehicle cannot move a fluid at " + at);
        // A negative value from the state's check marks an immovable block, which is refused
        // unless the scan is reading a VehicleWorld view.
        if (!(world instanceof VehicleWorld) && state.func_185887_b(world, at) < 0.0F)
            throw new IllegalArgumentException("The hull contains an immovable block at " + at);
        minX = Math.min(minX, at.func_177958_n()); maxX = Math.max(maxX, at.func_177958_n());
        minY = Math.min(minY, at.func_177956_o()); maxY = Math.max(maxY, at.func_177956_o());
        minZ = Math.min(minZ, at.func_177952_p()); maxZ = Math.max(maxZ, at.func_177952_p());
        // Limits are checked after the box widens but before the cell is stored. With MAX_SPAN 64,
        // x from 0 to 63 passes and reaching 64 fails, so a hull spans at most 64 blocks. The size
        // test counts cells already stored, so MAX_CELLS cells are accepted and the next one is
        // refused.
        if (states.size() >= VehicleStructure.MAX_CELLS || maxX - minX >= MAX_SPAN || maxY - minY >= MAX_SPAN || maxZ - minZ >= MAX_SPAN)
            throw new IllegalArgumentException("Disconnect the hull from terrain or reduce its size");
        states.put(at, state);
        TileEntity tile = world.func_175625_s(at);
        // Tile data is saved in world coordinates here; finish shifts it into hull coordinates.
        if (tile != null) tiles.put(at, tile.func_189515_b(new NBTTagCompound()));
        // Partner blocks are queued without the contact rules, so the two halves of a door or bed
        // move together; a partner inside excluded fails the scan rather than splitting the part.
        for (BlockPos part : requiredParts(world, at, state)) {
            if (excluded.contains(part))
                throw new IllegalArgumentException("Cannot take part of an existing vehicle assembly at " + part);
            if (seen.add(part)) pending.add(part);
        }
        for (EnumFacing face : EnumFacing.values()) {
            BlockPos next = at.func_177972_a(face);
            // Excluded positions act as walls: they are neither queued nor recorded as air.
            if (seen.contains(next) || excluded.contains(next)) continue;
            // An unloaded neighbour also fails the scan, because the hull's edge there cannot be
            // checked.
            if (!world.func_175667_e(next)) throw new IllegalArgumentException("Load the complete vehicle and its boundary first");
            IBlockState other = world.func_180495_p(next);
            if (other.func_177230_c().isAir(other, world, next)) {
                airBoundary.add(next);
                continue;
            }
            // Fluids around the hull are its surroundings, never its cargo.
            if (other.func_185904_a().func_76224_d() || ownedCoupler(state, other, face) || !touches(state, other, face)) continue;
            // Only neighbours that pass the contact checks join. A rejected solid neighbour is
            // neither queued nor marked seen, so another cell may still reach it through a face
            // that does join.
            seen.add(next);
            pending.add(next);
        }
    }

    private void finish() {
        done = true;
        // origin is the box's minimum corner, so every cell position in the result is zero or
        // positive on each axis.
        origin = new BlockPos(minX, minY, minZ);
        // shift is the negation of origin and moves tile data from world into hull coordinates.
        // Example: origin (100, 64, -20) gives shift (-100, -64, 20).
        BlockPos shift = BlockPos.field_177992_a.func_177973_b(origin);
        List<VehicleStructure.Cell> cells = new ArrayList<>(states.size());
        int gear = 0, controllers = 0;
        List<BlockPos> seats = new ArrayList<>();
        for (Map.Entry<BlockPos, IBlockState> entry : states.entrySet()) {
            BlockPos at = entry.getKey();
            IBlockState state = entry.getValue();
            cells.add(new VehicleStructure.Cell(at.func_177973_b(origin), state, VehicleTileData.translated(tiles.get(at), shift)));
            String path = VehicleStructure.path(state);
            if (path.equals("vehicle_controller")) controllers++;
            // The upper block of a two-block seat is skipped, so each seat counts once.
            if (path.equals("pilot_seat") && !Boolean.TRUE.equals(property(state, "upper"))) seats.add(at);
            // Every block whose path contains track adds one support, unlike gear, which adds one
            // per column.
            if (path.contains("track")) tracks++;
            if (landingRoot(at, state)) gear++;
        }
        gearSupports = gear;
        // An attachment skips the seat, controller and support checks and always reports its
        // supports as met.
        if (attachment) {
            result = VehicleStructure.display(cells);
            supports = true;
            return;
        }
        if (seats.isEmpty()) throw new IllegalArgumentException("Connect a Pilot Seat to the hull");
        // The chosen seat sets the vehicle's facing; a missing or vertical facing falls back to
        // NORTH.
        BlockPos seat = referenceSeat(seats);
        Comparable<?> heading = property(states.get(seat), "facing");
        EnumFacing facing = heading instanceof EnumFacing && ((EnumFacing) heading).func_176740_k().func_176722_c()
                ? (EnumFacing) heading : EnumFacing.NORTH;
        VehicleStructure structure = new VehicleStructure(cells, seat.func_177973_b(origin), facing, gear);
        // More than one controller is allowed only when the structure has couplers.
        if (controllers > 1 && structure.couplers.isEmpty())
            throw new IllegalArgumentException("A vehicle may hold at most one Vehicle Controller");
        // Example: 2 gear roots and 1 track block make 3 and pass; 2 roots and no track pass only
        // when the structure has lift cells.
        supports = gear + tracks >= REQUIRED_SUPPORTS || !structure.liftCells.isEmpty();
        if (!supports)
            throw new IllegalArgumentException("Add at least " + REQUIRED_SUPPORTS + " landing gear supports to the hull");
        result = structure;
    }

    /** The seat the scan started from, else the one nearest the start. */
    private BlockPos referenceSeat(List<BlockPos> seats) {
        BlockPos best = null;
        for (BlockPos seat : seats) {
            // A seat at the start, or directly below it, wins at once. Otherwise the seat with the
            // smallest squared distance wins, and on a tie the one visited first.
            if (seat.equals(start) || seat.func_177984_a().equals(start)) return seat;
            if (best == null || seat.func_177951_i(start) < best.func_177951_i(start)) best = seat;
        }
        return best;
    }

    private boolean landingRoot(BlockPos at, IBlockState state) {
        // The lowest block of each gear column is its root.
        String path = VehicleStructure.path(state);
        // Looks only at recorded states, so the block below counts only when it belongs to the
        // hull. Example: a column of three identical landing blocks counts once, at its lowest
        // cell.
        IBlockState below = states.get(at.func_177977_b());
        return (path.contains("wheel") || path.contains("landing") || path.contains("ski"))
                && !Boolean.TRUE.equals(property(state, "upper"))
                && (below == null || below.func_177230_c() != state.func_177230_c());
    }

    public boolean hasRequiredSupports() {
        // False while the scan runs and after any refusal; true for any finished attachment.
        return done && supports;
    }

    /** Landing gear roots found by the finished scan (the structure's gear count). */
    public int supportCount() {
        // Set in finish before the attachment branch, so attachments report their gear as well.
        return gearSupports;
    }

    public int trackSupportCount() {
        // Counted in finish, so it stays zero until the scan finishes.
        return tracks;
    }

    /** Marks the source as held for the assembly that follows; released by releaseSource. */
    public void holdSource() {
        synchronized (HELD) { HELD.add(this); }
    }

    public void releaseSource() {
        synchronized (HELD) { HELD.remove(this); }
    }

    /** Measures the result's weight now, so assembly does not have to. */
    public void measureWeight() {
        // A negative measuredMass marks an unmeasured result, so the weight is measured at most
        // once, and a scan without a result does nothing.
        if (result != null && result.measuredMass < 0.0D)
            result.measuredMass = VehicleFlight.measure(result, new VehicleWorld(world, result));
    }

    // ---- contact rules ----

    /** Whether the block at pos joins its neighbour through face, judged from both sides. */
    public static boolean touches(World world, BlockPos pos, IBlockState state, EnumFacing face) {
        // Only the neighbour is read from the world; the caller supplies the state of pos, which
        // need not be the one placed there.
        return touches(state, world.func_180495_p(pos.func_177972_a(face)), face);
    }

    static boolean touches(IBlockState a, IBlockState b, EnumFacing fromA) {
        // Two Couplers join only head to head: each faces the other and both are locked. Example:
        // a facing EAST and b facing WEST, both locked, join through EAST; if either is unlocked
        // they stay apart.
        if (coupler(a) && coupler(b)) {
            return property(a, "facing") == fromA && property(b, "facing") == fromA.func_176734_d()
                    && Boolean.TRUE.equals(property(a, "locked")) && Boolean.TRUE.equals(property(b, "locked"));
        }
        // A full block under landing gear stays out of the hull even though the faces touch.
        if (landingContact(a, b, fromA)) return false;
        // Both blocks must accept the shared face, so a bottom slab refuses its top face whatever
        // block lies above it.
        return connectingFace(a, fromA) && connectingFace(b, fromA.func_176734_d());
    }

    /** A Coupler head turned toward this block without a locked pair belongs to the other side. */
    public static boolean ownedCoupler(IBlockState state, IBlockState other, EnumFacing face) {
        // A neighbouring Coupler is owned only when its head faces this block; a locked
        // head-to-head pair is the exception and joins instead.
        if (!coupler(other) || property(other, "facing") != face.func_176734_d()) return false;
        return !(coupler(state) && property(state, "facing") == face
                && Boolean.TRUE.equals(property(state, "locked")) && Boolean.TRUE.equals(property(other, "locked")));
    }

    /**
     * The hull's sections: cells joined through faces, where every Coupler pair is a boundary.
     * Positions are in hull coordinates.
     */
    public static List<Set<BlockPos>> couplerSections(VehicleWorld view) {
        List<Set<BlockPos>> sections = new ArrayList<>();
        Set<BlockPos> assigned = new HashSet<>();
        for (VehicleStructure.Cell cell : view.structure.cells) {
            if (assigned.contains(cell.pos)) continue;
            Set<BlockPos> section = new LinkedHashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            section.add(cell.pos);
            assigned.add(cell.pos);
            queue.add(cell.pos);
            while (!queue.isEmpty()) {
                BlockPos at = queue.removeFirst();
                IBlockState state = view.structure.at(at).state;
                for (EnumFacing face : EnumFacing.values()) {
                    BlockPos next = at.func_177972_a(face);
                    VehicleStructure.Cell other = view.structure.at(next);
                    if (other == null || assigned.contains(next)) continue;
                    // Unlike the scan, any two adjacent Couplers end a section here, locked or
                    // not, so a coupled pair splits the hull into two sections.
                    if (coupler(state) && coupler(other.state)) continue;
                    if (ownedCoupler(state, other.state, face) || !touches(state, other.state, face)) continue;
                    assigned.add(next);
                    section.add(next);
                    queue.add(next);
                }
            }
            sections.add(section);
        }
        return sections;
    }

    private static boolean connectingFace(IBlockState state, EnumFacing face) {
        if (coupler(state)) {
            Comparable<?> head = property(state, "facing");
            // A Coupler always joins through its back, and through its head only when locked.
            return head instanceof EnumFacing && (face == ((EnumFacing) head).func_176734_d()
                    || face == head && Boolean.TRUE.equals(property(state, "locked")));
        }
        Comparable<?> half = property(state, "half");
        // Only slabs are checked: a bottom half does not join upward and a top half does not join
        // downward.
        if (half != null && VehicleStructure.path(state).contains("slab") || half != null && state.func_177230_c() instanceof net.minecraft.block.BlockSlab) {
            String value = half.toString().toLowerCase(Locale.ROOT);
            if (value.equals("bottom") && face == EnumFacing.UP || value.equals("top") && face == EnumFacing.DOWN) return false;
        }
        return true;
    }

    /** A full block below a wheel, track, ski or landing gear carries it without joining it. */
    private static boolean landingContact(IBlockState a, IBlockState b, EnumFacing fromA) {
        // The downward case is turned around, so the test below always reads as a above b.
        if (fromA == EnumFacing.DOWN) return landingContact(b, a, EnumFacing.UP);
        // Example: stone with a wheel on top, seen from the stone upward, is landing contact and
        // does not join; two landing blocks stacked, or a block that is not a full cube under a
        // wheel, do join.
        return fromA == EnumFacing.UP && !landing(a) && landing(b) && a.func_177230_c().func_149686_d(a);
    }

    private static boolean landing(IBlockState state) {
        String path = VehicleStructure.path(state);
        return path.contains("wheel") || path.contains("landing") || path.contains("track") || path.contains("ski");
    }

    private static boolean coupler(IBlockState state) {
        String path = VehicleStructure.path(state);
        // Couplers are recognised by registry path alone.
        return path.equals("square_coupler") || path.startsWith("vehicle_coupler_slab");
    }

    /** Blocks that must move together with this one: the other halves of two-block states. */
    private static List<BlockPos> requiredParts(World world, BlockPos at, IBlockState state) {
        List<BlockPos> parts = new ArrayList<>(2);
        Comparable<?> upper = property(state, "upper");
        // A Boolean upper property pairs with the block below when true and with the block above
        // when false.
        if (upper instanceof Boolean) parts.add((Boolean) upper ? at.func_177977_b() : at.func_177984_a());
        Comparable<?> half = property(state, "half");
        if (half != null) {
            String value = half.toString().toLowerCase(Locale.ROOT);
            // A half of upper or lower pairs the same way; any other half value, such as a slab's,
            // adds nothing.
            if (value.equals("upper")) parts.add(at.func_177977_b());
            else if (value.equals("lower")) parts.add(at.func_177984_a());
        }
        Comparable<?> part = property(state, "part");
        Comparable<?> facing = property(state, "facing");
        if (part != null && facing instanceof EnumFacing && state.func_177230_c() instanceof net.minecraft.block.BlockBed) {
            boolean head = part.toString().toLowerCase(Locale.ROOT).equals("head");
            // The head half pairs with the cell opposite its facing, and the foot half with the
            // cell it faces.
            parts.add(at.func_177972_a(head ? ((EnumFacing) facing).func_176734_d() : (EnumFacing) facing));
        }
        if (state.func_177230_c() instanceof net.minecraft.block.BlockChest) {
            // Every loaded horizontal neighbour of the same chest block is taken, so chests placed
            // side by side move together.
            for (EnumFacing side : EnumFacing.field_176754_o) {
                BlockPos next = at.func_177972_a(side);
                if (world.func_175667_e(next) && world.func_180495_p(next).func_177230_c() == state.func_177230_c()) parts.add(next);
            }
        }
        if (state.func_177230_c() instanceof net.minecraft.block.BlockPistonBase && Boolean.TRUE.equals(property(state, "extended"))
                && facing instanceof EnumFacing) parts.add(at.func_177972_a((EnumFacing) facing));
        return parts;
    }

    private static Comparable<?> property(IBlockState state, String name) {
        // Properties are matched by name only, so any block with a property of that name is
        // treated alike; null when the state has none.
        for (Map.Entry<IProperty<?>, Comparable<?>> entry : state.func_177228_b().entrySet())
            if (entry.getKey().func_177701_a().equals(name)) return entry.getValue();
        return null;
    }
}
