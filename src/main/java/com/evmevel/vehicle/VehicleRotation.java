/*
 * Turns a vehicle structure by whole quarter turns about the vertical axis, and checks beforehand
 * that every block can survive the turn. turns snaps a yaw to 0–3 quarter turns. plan and the two
 * safePlan variants run the parking checks, rotate a structure and recenter it so the turned
 * footprint keeps the old center, then let VehicleLandingGear.parking fix an origin. rotate maps
 * each cell's local position with cell and rotates its block state through state. It also rewrites
 * the tile data that holds positions and facings, keyed by block domain, and passes ramp tiles to
 * rotateRampData. Validation walks the cells incrementally, so callers can spread the preflight
 * across calls using a cell cap and a deadline.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockBattery;
import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockDisplayArm;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerFrameData;
import com.evmevel.gear.GearData;
import com.evmevel.gear.GearTileEntity;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;

/** Yaw-turn validation and rotation of vehicle structures. */
public final class VehicleRotation {
    private VehicleRotation() {}

    /**
     * Result of parking planning: the rotated structure, the world origin to place it at, and a
     * seat map that stays empty unless a planning path supplies one.
     */
    public static final class Plan {
        public final VehicleStructure structure;
        public final BlockPos origin;
        /**
         * Insertion-ordered and unmodifiable when non-empty; an empty input is replaced by the
         * shared empty map.
         */
        public final java.util.Map<BlockPos, BlockPos> seatPositions;

        Plan(VehicleStructure structure, BlockPos origin) {
            this(structure, origin, java.util.Collections.emptyMap());
        }

        Plan(VehicleStructure structure, BlockPos origin,
                java.util.Map<BlockPos, BlockPos> seats) {
            this.structure = structure;
            this.origin = origin;
            // Each key and value goes through the BlockPos method before it is stored, and the
            // LinkedHashMap keeps the caller's iteration order. The unmodifiable wrapper stops
            // holders of a Plan from changing the seats.
            if (seats.isEmpty()) seatPositions = java.util.Collections.emptyMap();
            else {
                java.util.Map<BlockPos, BlockPos> owned = new java.util.LinkedHashMap<>();
                for (java.util.Map.Entry<BlockPos, BlockPos> e : seats.entrySet())
                    owned.put(e.getKey().func_185334_h(),
                            e.getValue().func_185334_h());
                seatPositions =
                        java.util.Collections.unmodifiableMap(owned);
            }
        }
    }

    /**
     * Snaps yaw to the nearest multiple of 90 and rejects non-finite yaws or headings more than 12
     * degrees off that multiple. Example: 95 gives t=1 with offset 5 and returns 1. Example: -95
     * gives t=-1, which floorMod turns into 3. Example: 135 is 1.5, which rounds to 2, leaving an
     * offset of -45, so it throws.
     */
    public static int turns(float yaw) {
        int t = Math.round(yaw / 90.0F);
        if (!Float.isFinite(yaw)
                || Math.abs(MathHelper.func_76142_g(yaw - t * 90.0F))
                > 12.0F)
            throw new IllegalArgumentException(
                    "Align the craft to a 90-degree heading before parking (within 12 degrees).");
        // floorMod rather than % keeps negative yaws in 0–3 and wraps yaws of a full circle or
        // more: 450 gives t=5 and returns 1.
        return Math.floorMod(t, 4);
    }

    /**
     * The two gear parkability checks bracket the signal persist call, and turns is computed only
     * after them, so gear problems are reported before a misaligned heading. A vehicle carrying an
     * arm payload is planned by the current arm-parking object; any other vehicle's rotated
     * snapshot is recentered here.
     */
    public static Plan plan(EntityGroundVehicle vehicle) {
        TaxiModularGear.requireParkable(vehicle);
        vehicle.signals.persist();
        TaxiTelescopicGear.requireParkable(vehicle);
        int turns = turns(vehicle.field_70177_z);
        Plan result;
        if (VehicleArmParkingCurrent.hasPayload(vehicle)) {
            vehicle.articulation.requireArmParkable();
            result = VehicleArmParkingCurrent.get(vehicle).plan(vehicle, turns);
        } else {
            VehicleStructure planned = vehicle.rotatedSnapshot(turns);
            // The center is the vehicle position plus half the current bounds value. Subtracting
            // half the rotated bounds value from it keeps the turned footprint on the same center.
            // Example: x=10, old value 3 and new value 5 give center 11.5 and origin round(9.0)=9.
            double centerX = vehicle.field_70165_t
                    + vehicle.structure.bounds.field_72336_d / 2.0;
            double centerZ = vehicle.field_70161_v
                    + vehicle.structure.bounds.field_72334_f / 2.0;
            result = VehicleLandingGear.parking(planned, new BlockPos(
                    Math.round(centerX - planned.bounds.field_72336_d / 2.0),
                    Math.round(vehicle.field_70163_u),
                    Math.round(centerZ - planned.bounds.field_72334_f / 2.0)));
        }
        VehicleTransfer.holdForParkingGeometry(vehicle);
        VehicleCollision collision = VehicleTransfer.geometry(
                vehicle.field_70170_p, result.structure);
        // supportedY moves the vehicle Y by the gap between the current and planned collision
        // bounds' lower values, so the rotated craft's collision bottom sits where the current one
        // does. Example: y=64, current 0 and planned -1 give 65.
        int supportedY = (int) Math.round(vehicle.field_70163_u
                + vehicle.collision.bounds.field_72338_b
                - collision.bounds.field_72338_b);
        // Math.max only raises the origin: a landing-gear origin below supportedY is lifted, one
        // above it is kept. X, Z and the seats pass through unchanged.
        return new Plan(result.structure, new BlockPos(result.origin.func_177958_n(),
                Math.max(result.origin.func_177956_o(), supportedY),
                result.origin.func_177952_p()), result.seatPositions);
    }

    /** Re-checks live arm-gear state, then plans parking at the given turns. */
    static Plan safePlan(EntityGroundVehicle vehicle, int turns) {
        // Modular gear is checked first, then every gear tile in the vehicle's view, before any
        // pose or rotation work.
        TaxiModularGear.requireParkable(vehicle);
        for (net.minecraft.tileentity.TileEntity tile
                : vehicle.view.tiles.values()) {
            if (!(tile instanceof GearTileEntity)) continue;
            GearTileEntity gear = (GearTileEntity) tile;
            // A gear tile is refused if its arm snapshot failed, or if it retains a payload that
            // is now null without a valid taxi state. Because && binds tighter than ||, a present
            // payload is also refused if its progress lies strictly between 0 and 1, or if
            // gridMapping at that progress returns null, even at an endpoint.
            if (gear.hasFailedArmSnapshot()
                    || (gear.hasRetainedPayload()
                    && gear.payload() == null && !gear.validTaxiState()))
                throw new IllegalArgumentException(
                        "An arm payload needs recovery before parking.");
            // Payloads must be fully retracted or extended and map onto the grid.
            if (gear.payload() != null
                    && (gear.progress() != 0.0 && gear.progress() != 1.0
                    || gear.payload().gridMapping(
                            gear, gear.progress()) == null))
                throw new IllegalArgumentException(
                        "Retract or fully extend arm payloads before Safe Park.");
        }
        // Unlike plan, this method does not normalize turns: only 0–3 are accepted, and non-finite
        // coordinates are refused before any rotation.
        if (turns < 0 || turns > 3 || !Double.isFinite(vehicle.field_70165_t)
                || !Double.isFinite(vehicle.field_70163_u)
                || !Double.isFinite(vehicle.field_70161_v))
            throw new IllegalArgumentException("Invalid craft pose");
        VehicleStructure structure;
        // Rotates the live structure through the vehicle's own view, so tile lookups during
        // rotation see current tiles. Centering then matches plan, and the returned Plan has no
        // seats.
        structure = rotate(vehicle.structure, vehicle.view, turns);
        double centerX = vehicle.field_70165_t + vehicle.structure.bounds.field_72336_d / 2.0;
        double centerZ = vehicle.field_70161_v + vehicle.structure.bounds.field_72334_f / 2.0;
        return VehicleLandingGear.parking(structure, new BlockPos(
                Math.round(centerX - structure.bounds.field_72336_d / 2.0),
                Math.round(vehicle.field_70163_u),
                Math.round(centerZ - structure.bounds.field_72334_f / 2.0)));
    }

    /**
     * For a prepared, already aligned arm structure. It is rotated through a new VehicleWorld
     * built over that structure and the current coupler scope, so tile lookups see the prepared
     * data. Centering still uses the live structure's bounds, as in plan.
     */
    static Plan safePlan(EntityGroundVehicle vehicle, int turns,
            VehicleStructure aligned, java.util.Map<BlockPos, BlockPos> seats) {
        TaxiModularGear.requireParkable(vehicle);
        // A null aligned structure, turns outside 0–3, or a non-finite position all raise the same
        // error before any work is done.
        if (aligned == null || turns < 0 || turns > 3
                || !Double.isFinite(vehicle.field_70165_t)
                || !Double.isFinite(vehicle.field_70163_u)
                || !Double.isFinite(vehicle.field_70161_v))
            throw new IllegalArgumentException("Invalid prepared arm parking pose");
        VehicleStructure structure = rotate(aligned,
                new VehicleWorld(vehicle.field_70170_p, aligned,
                        vehicle.currentCouplerScope()), turns);
        double centerX = vehicle.field_70165_t
                + vehicle.structure.bounds.field_72336_d / 2.0;
        double centerZ = vehicle.field_70161_v
                + vehicle.structure.bounds.field_72334_f / 2.0;
        Plan printed = VehicleLandingGear.parking(structure, new BlockPos(
                Math.round(centerX - structure.bounds.field_72336_d / 2.0),
                Math.round(vehicle.field_70163_u),
                Math.round(centerZ - structure.bounds.field_72334_f / 2.0)));
        // rebase is derived from the seat in the printed plan and the seat in the rotated
        // structure. Applying it to each rotated seat keeps the seats in the printed structure's
        // frame if parking shifted it.
        BlockPos rebase = printed.structure.seat.func_177973_b(structure.seat);
        java.util.Map<BlockPos, BlockPos> mapped = new java.util.LinkedHashMap<>();
        // Keys are kept as they are. Each value is turned with cell using the aligned structure's
        // pre-rotation bounds, the frame those values are in. An empty seats map leads to a Plan
        // holding the shared empty map.
        for (java.util.Map.Entry<BlockPos, BlockPos> entry : seats.entrySet())
            mapped.put(entry.getKey(), cell(entry.getValue(),
                    (int) aligned.bounds.field_72336_d,
                    (int) aligned.bounds.field_72334_f, turns).func_177971_a(rebase));
        // Seats are checked against the live and printed structures before the Plan is built, so a
        // bad mapping throws instead of being returned.
        VehicleTransfer.validateParkedSeats(vehicle.structure, printed.structure,
                mapped, java.util.Collections.emptyList());
        return new Plan(printed.structure, printed.origin, mapped);
    }

    /**
     * Maps a local cell in an oldX by oldZ footprint to the footprint after the quarter turns,
     * keeping each axis within 0..size-1; on odd turns the new X span is oldZ. Example with
     * oldX=3, oldZ=5 and p=(0,y,0): turn 1 gives (4,y,0), turn 2 gives (2,y,4), turn 3 gives
     * (0,y,2). Negative turns are normalized, so -1 acts as 3, and turn 0 returns p itself.
     */
    public static BlockPos cell(BlockPos p, int oldX, int oldZ, int turns) {
        switch (Math.floorMod(turns, 4)) {
            case 1: return new BlockPos(oldZ - 1 - p.func_177952_p(), p.func_177956_o(), p.func_177958_n());
            case 2: return new BlockPos(oldX - 1 - p.func_177958_n(), p.func_177956_o(), oldZ - 1 - p.func_177952_p());
            case 3: return new BlockPos(p.func_177952_p(), p.func_177956_o(), oldX - 1 - p.func_177958_n());
            default: return p;
        }
    }

    /**
     * Rotates a relative offset about zero with no footprint shift, for stored offsets rather than
     * cells. Example (1,0,2): turn 1 gives (-2,0,1), turn 2 gives (-1,0,-2), turn 3 gives
     * (2,0,-1). Unlike cell it does not normalize, so turns outside 1–3 return p unchanged.
     */
    private static BlockPos vector(BlockPos p, int turns) {
        switch (turns) {
            case 1: return new BlockPos(-p.func_177952_p(), p.func_177956_o(), p.func_177958_n());
            case 2: return new BlockPos(-p.func_177958_n(), p.func_177956_o(), -p.func_177952_p());
            case 3: return new BlockPos(p.func_177952_p(), p.func_177956_o(), -p.func_177958_n());
            default: return p;
        }
    }

    /**
     * Runs a whole Validation at once: with no cell cap and the largest deadline, step keeps going
     * until every cell is checked, and any failure escapes as the exception step throws.
     */
    public static void validate(VehicleStructure structure, VehicleWorld view) {
        Validation validation = new Validation(structure, view);
        while (!validation.step(Integer.MAX_VALUE, Long.MAX_VALUE))
            ;
    }

    /** Validates the structure for copying rather than moving. */
    static void validateCopy(VehicleStructure structure, VehicleWorld view) {
        // Same as validate, but with the copying flag set, which relaxes only the transfer-network
        // rule for display-only structures.
        Validation validation = new Validation(structure, view, true);
        while (!validation.step(Integer.MAX_VALUE, Long.MAX_VALUE)) {}
    }

    /** Incremental, time-budgeted preflight of a structure's blocks before rotating, moving or copying. */
    public static final class Validation {
        private final VehicleStructure source;
        private final VehicleWorld view;
        private final boolean copying;
        /**
         * Next cell to check. It persists across step calls so a later call resumes where the last
         * budget ran out; once it reaches the end, step does nothing more.
         */
        private int index;
        /**
         * Block states whose four-turn round trip already passed. Membership is by identity, so
         * each distinct state instance is checked once per validation.
         */
        private final java.util.Set<net.minecraft.block.state.IBlockState>
                rotated = java.util.Collections.newSetFromMap(
                new java.util.IdentityHashMap<>());
        /**
         * Positions already covered by an assembly check, so a part reached through another cell's
         * requirements is not expanded again when its own cell comes up.
         */
        private final java.util.Set<BlockPos> assemblies = new java.util.HashSet<>();

        public Validation(VehicleStructure s, VehicleWorld view) {
            source = s;
            this.view = view;
            copying = false;
        }

        private Validation(VehicleStructure s, VehicleWorld view, boolean copy) {
            source = s;
            this.view = view;
            copying = copy;
        }

        /**
         * Checks cells from index onward until all are done, maxCells have been processed or the
         * deadline passes, and returns true only when every cell has been checked. The deadline is
         * tested after each cell, so any call with maxCells above zero checks at least one cell,
         * while zero or less checks none. The first failing cell throws.
         */
        public boolean step(int maxCells, long deadlineNanos) {
            int done = 0;
            while (index < source.cells.size() && done++ < maxCells) {
                VehicleStructure.Cell c = source.cells.get(index++);
                // Every position an assembly requires must itself be a cell of the source
                // structure; otherwise the move would split the assembly.
                if (assemblies.add(c.pos))
                    for (BlockPos m : VehicleForeignCompat.required(view, c.pos)) {
                        if (source.at(m) == null)
                            throw new IllegalArgumentException(
                                    "Moving/copy volume cuts an IE assembly; include every native part");
                        assemblies.add(m);
                    }
                net.minecraft.tileentity.TileEntity tile;
                // Only LinkageError is caught, so the IllegalArgumentExceptions raised inside pass
                // straight out.
                try {
                    tile = view.func_175625_s(c.pos);
                    if (TransferNetworkCompat.onboard(tile)) {
                        // A display-only structure may carry an onboard transfer network only when
                        // copying and the tile is copyable. Every onboard network must also pass
                        // the idle check on its saved tile data.
                        if (source.displayOnly
                                && (!copying
                                || !TransferNetworkCompat.copyableThermal(tile)))
                            throw new IllegalArgumentException(
                                    "Move transfer networks with a complete vehicle");
                        TransferNetworkCompat.validateIdle(c.tileData());
                    }
                    if (tile instanceof GearTileEntity
                            && ((GearTileEntity) tile).parkingHeld()
                            && !((GearTileEntity) tile)
                            .validateParkingHoldInstalled(true))
                        throw new IllegalArgumentException(
                                "Prepared arm parking ownership is incomplete or incompatible.");
                    // An RFTools refusal reason gives the more specific message; without one, the
                    // generic adapter error is thrown.
                    if (!MovingBlockSupport.supported(c, tile)) {
                        String reason = RFToolsCompat.refusal(tile);
                        if (reason != null)
                            throw new IllegalArgumentException(c.state.func_177230_c()
                                    .func_149732_F() + " cannot be moved: "
                                    + reason + ". Remove it before moving or copying the structure.");
                        throw new IllegalArgumentException("No lossless block-data adapter for "
                                + c.state.func_177230_c().getRegistryName()
                                + ". Remove this block before moving or copying the structure.");
                    }
                    // Doors from the three listed domains must come in pairs. The cell above a
                    // lower half, or below an upper half, must hold the same block with the other
                    // half value.
                    if (c.state.func_177230_c() instanceof net.minecraft.block.BlockDoor) {
                        String domain = c.state.func_177230_c().getRegistryName().func_110624_b();
                        if (IndustrialDecorCompat.domain(domain)
                                || StructuralDecorCompat.domain(domain)
                                || ScienceFictionBuildingCompat.domain(domain)) {
                            net.minecraft.block.properties.PropertyEnum<
                                    net.minecraft.block.BlockDoor.EnumDoorHalf>
                                    half = net.minecraft.block.BlockDoor.field_176523_O;
                            boolean upper = c.state.func_177229_b(half)
                                    == net.minecraft.block.BlockDoor.EnumDoorHalf.UPPER;
                            VehicleStructure.Cell pair = source.at(
                                    upper ? c.pos.func_177977_b() : c.pos.func_177984_a());
                            if (pair == null
                                    || pair.state.func_177230_c() != c.state.func_177230_c()
                                    || pair.state.func_177229_b(half)
                                    == c.state.func_177229_b(half))
                                throw new IllegalArgumentException("Include both halves of "
                                        + c.state.func_177230_c().getRegistryName());
                        }
                    }
                    // && binds tighter than ||, so the controlled-ramp exemption covers only the
                    // negative-value test; the first test refuses any matching state, including
                    // ramps.
                    if (c.state.func_185904_a().func_76224_d()
                            || c.state.func_185887_b(view, c.pos) < 0.0F
                            && !(c.state.func_177230_c() instanceof BlockControlledRamp))
                        throw new IllegalArgumentException("Unsupported moving block: "
                                + c.state.func_177230_c().getRegistryName());
                    MovingBlockSupport.requireExactTileData(c, tile);
                    // Four clockwise quarter turns through state must return the very same
                    // instance. Block states are shared canonical objects, so != catches any
                    // rotation rule that loses or alters a property.
                    if (rotated.add(c.state)) {
                        net.minecraft.block.state.IBlockState cycle = c.state;
                        for (int i = 0; i < 4; i++)
                            cycle = state(cycle, net.minecraft.util.Rotation.CLOCKWISE_90);
                        if (cycle != c.state)
                            throw new IllegalArgumentException("Block rotation does not round-trip: "
                                    + c.state.func_177230_c().getRegistryName());
                    }
                } catch (LinkageError error) {
                    // A linkage error, for example from a missing optional class, is logged
                    // through VehicleCompatibility and rethrown as an IllegalArgumentException
                    // carrying the cause.
                    VehicleCompatibility.warn(c.state.func_177230_c(),
                            "rotation preflight", error);
                    throw new IllegalArgumentException("Cannot safely rotate "
                            + c.state.func_177230_c().getRegistryName(), error);
                }
                if (System.nanoTime() >= deadlineNanos) break;
            }
            return index == source.cells.size();
        }
    }

    /**
     * Starts from BuildingBlockCompat's rotation, then overrides properties for blocks in the
     * evmevel domain, boolean side flags on inert building blocks, glass walls and vandor
     * switches. Each override reads the original state and writes into the accumulating result.
     */
    private static net.minecraft.block.state.IBlockState state(
            net.minecraft.block.state.IBlockState state, net.minecraft.util.Rotation rotation) {
        net.minecraft.block.state.IBlockState rotatedState = BuildingBlockCompat.rotate(state, rotation);
        // Each EnumFacing-valued property is rotated only if the property allows the new facing;
        // otherwise the compat result for that property stands.
        if (state.func_177230_c().getRegistryName().func_110624_b().equals("evmevel")) {
            for (net.minecraft.block.properties.IProperty property : state.func_177227_a())
                if (state.func_177229_b(property) instanceof EnumFacing) {
                    EnumFacing facing = rotation.func_185831_a((EnumFacing) state.func_177229_b(property));
                    if (property.func_177700_c().contains(facing)) rotatedState = rotatedState.func_177226_a(
                            property, facing);
                }
        }
        // Boolean properties named after one of the scanned facings move their value to the
        // property named after the rotated facing. Reading from the unrotated state means a value
        // moved east is not picked up again and moved on.
        if (MovingBlockSupport.inertBuilding(state)) {
            for (net.minecraft.block.properties.IProperty from : state.func_177227_a()) {
                String name = from.func_177701_a();
                EnumFacing facing = null;
                for (EnumFacing candidate : EnumFacing.field_176754_o)
                    if (candidate.func_176610_l().equals(name)) facing = candidate;
                if (facing == null || !(state.func_177229_b(from) instanceof Boolean)) continue;
                String target = rotation.func_185831_a(facing).func_176610_l();
                for (net.minecraft.block.properties.IProperty to : state.func_177227_a())
                    if (to.func_177701_a().equals(target) && to.func_177699_b() == Boolean.class)
                        rotatedState = rotatedState.func_177226_a(to, state.func_177229_b(from));
            }
        }
        // ROTATED flips once per quarter turn, and rotation.ordinal() is the clockwise
        // quarter-turn count. When the axis flag was set before a step, DEPTH swaps 1 and 2 and
        // turns any other value into 0. Example: ROTATED=true and DEPTH=1 after one turn become
        // ROTATED=false and DEPTH=2.
        if (state.func_177230_c() instanceof BlockGlassWall) {
            boolean rotatedAxis = (Boolean) state.func_177229_b(BlockGlassWall.ROTATED);
            int type = (Integer) state.func_177229_b(BlockGlassWall.DEPTH);
            for (int i = 0; i < rotation.ordinal(); i++) {
                if (rotatedAxis) type = type == 1 ? 2 : (type == 2 ? 1 : 0);
                rotatedAxis = !rotatedAxis;
            }
            rotatedState = rotatedState.func_177226_a(BlockGlassWall.ROTATED, rotatedAxis)
                    .func_177226_a(BlockGlassWall.DEPTH, type);
        }
        // Switches facing along the Y axis carry a 0–3 ROTATION that advances by the quarter turns
        // modulo 4: 3 plus one turn gives 0.
        if (state.func_177230_c() instanceof BlockVandorSwitch && ((EnumFacing) state.func_177229_b(BlockVandorSwitch.FACING)).func_176740_k() == EnumFacing.Axis.Y)
            rotatedState = rotatedState.func_177226_a(BlockVandorSwitch.ROTATION, (((Integer) state.func_177229_b(BlockVandorSwitch.ROTATION)) + rotation.ordinal()) & 3);
        return rotatedState;
    }

    /**
     * Rotates a facing index stored under key, and does nothing when the key check fails.
     * horizontal picks the index form used for both decoding and re-encoding, so the stored number
     * stays in the same scheme.
     */
    private static void facing(NBTTagCompound data, String key, net.minecraft.util.Rotation rotation, boolean horizontal) {
        if (!data.func_150297_b(key, 3)) return;
        EnumFacing before = horizontal ? EnumFacing.func_176731_b(data.func_74762_e(key)) : EnumFacing.func_82600_a(data.func_74762_e(key));
        EnumFacing after = rotation.func_185831_a(before);
        data.func_74768_a(key, horizontal ? after.func_176736_b() : after.func_176745_a());
    }

    /**
     * Builds a new cell list in which each cell has its position from cell, rotated tile data and
     * a rotated state; the structure's seat and facing are turned too. Turns are normalized first,
     * and zero turns return input unchanged. Any unsupported block throws, so no part-rotated
     * structure is returned.
     */
    public static VehicleStructure rotate(VehicleStructure input, VehicleWorld view, int turns) {
        turns = Math.floorMod(turns, 4);
        if (turns == 0) return input;
        // The bounds values, truncated to int, are the footprint size for every cell mapping,
        // including positions stored inside tile data.
        int oldX = (int) input.bounds.field_72336_d, oldZ = (int) input.bounds.field_72334_f;
        // Rotation constants run NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, so the
        // index equals the clockwise quarter-turn count; index 3 matches cell's case 3.
        net.minecraft.util.Rotation rotation = net.minecraft.util.Rotation.values()[turns];
        java.util.List<VehicleStructure.Cell> cells = new java.util.ArrayList<>();
        for (VehicleStructure.Cell cell : input.cells) {
            if (!MovingBlockSupport.supported(cell, view.func_175625_s(cell.pos))) {
                throw new IllegalArgumentException(
                        "Rotation is not supported for "
                        + cell.state.func_177230_c().getRegistryName()
                        + ". Rotate the craft back to its original heading before exiting Taxi Mode.");
            }
            BlockPos rotatedPosition = cell(cell.pos, oldX, oldZ, turns);
            // When GearData returns a rotated loose-foot cell, its tile data and state replace the
            // cell's own, and the generic gear-data rotation further down is skipped.
            VehicleStructure.Cell looseFoot = GearData.rotateLooseFoot(cell,
                    turns);
            NBTTagCompound rotatedData = looseFoot == null ? cell.tileData()
                    : looseFoot.tileData();
            if (rotatedData != null) {
                // The tile's own coordinates are set to the new local position before any
                // domain-specific handling.
                rotatedData.func_74768_a("x", rotatedPosition.func_177958_n());
                rotatedData.func_74768_a("y", rotatedPosition.func_177956_o());
                rotatedData.func_74768_a("z", rotatedPosition.func_177952_p());
                BuildingBlockCompat.rotateTile(cell.state, rotatedData, rotation);
                VehiclePaintings.rotate(rotatedData, oldX, oldZ, turns);
                String domain = cell.state.func_177230_c().getRegistryName().func_110624_b();
                // Tiles in the evmevel domain are remapped field by field: stored cell positions
                // go through cell, relative offsets through vector, and facings through facing.
                if (domain.equals("evmevel")) {
                    if (cell.state.func_177230_c() instanceof BlockDisplayArm
                            && rotatedData.func_150297_b("DisplayArm", 10)) {
                        NBTTagCompound arm = rotatedData.func_74775_l("DisplayArm");
                        if (arm.func_150297_b("Mount", 1)) {
                            // A mount index outside the EnumFacing range is refused rather than
                            // rotated.
                            int face = arm.func_74771_c("Mount");
                            if (face < 0 || face >= EnumFacing.values().length)
                                throw new IllegalArgumentException(
                                        "Invalid display arm mount in moving snapshot");
                            arm.func_74774_a("Mount", (byte) rotation.func_185831_a(
                                    EnumFacing.func_82600_a(face))
                                    .func_176745_a());
                        }
                    }
                    if (cell.state.func_177230_c() instanceof BlockCoupler)
                        CouplerFrameData.yaw(cell.state, rotatedData, rotation);
                    // && binds tighter than ||, so every resource port is rotated, but a battery
                    // only when it carries PortFaces.
                    if (cell.state.func_177230_c()
                            instanceof com.evmevel.ports.ResourcePortBlock
                            || cell.state.func_177230_c()
                            instanceof BlockBattery
                            && rotatedData.func_74764_b("PortFaces"))
                        com.evmevel.ports.ResourcePortData.rotate(
                                rotatedData, rotation);
                    if (looseFoot == null && (rotatedData.func_74779_i("id").equals("evmevel:modular_gear")
                            || rotatedData.func_74779_i("id").equals("evmevel:track"))) GearData.rotate(rotatedData, turns, view.parent);
                    // These keys hold positions in the structure's local grid, so they are
                    // remapped through cell.
                    for (String key : new String[]{"Anchor", "Pair", "TrapdoorPartner", "TrapdoorSquare", "RampJournalOrigin"})
                        if (rotatedData.func_150297_b(key, 4)) {
                            BlockPos oldPos = BlockPos.func_177969_a(rotatedData.func_74763_f(key));
                            // Trapdoor tiles that are not diagonal store a square's minimum
                            // corner. All four corners are mapped and the per-axis minimum is
                            // stored, because after a turn the old minimum corner is no longer the
                            // minimum.
                            if (key.equals("TrapdoorSquare") && !(view.func_175625_s(cell.pos)
                                    instanceof com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor)) {
                                BlockPos min = cell(oldPos, oldX, oldZ, turns);
                                for (BlockPos corner : new BlockPos[]{
                                        oldPos.func_177974_f(), oldPos.func_177968_d(),
                                        oldPos.func_177974_f().func_177968_d()}) {
                                    BlockPos next = cell(corner, oldX, oldZ, turns);
                                    min = new BlockPos(Math.min(min.func_177958_n(),
                                            next.func_177958_n()), min.func_177956_o(),
                                            Math.min(min.func_177952_p(), next.func_177952_p()));
                                }
                                rotatedData.func_74772_a(key, min.func_177986_g());
                            } else rotatedData.func_74772_a(key, cell(oldPos, oldX, oldZ, turns).func_177986_g());
                        }
                    if (rotatedData.func_150297_b("CanopyFootprint", 11)) {
                        int[] offsets = rotatedData.func_74759_k("CanopyFootprint");
                        for (int i = 0; i + 2 < offsets.length; i += 3) {
                            BlockPos offset = vector(new BlockPos(offsets[i],
                                    offsets[i + 1], offsets[i + 2]), turns);
                            offsets[i] = offset.func_177958_n();
                            offsets[i + 1] = offset.func_177956_o();
                            offsets[i + 2] = offset.func_177952_p();
                        }
                        rotatedData.func_74783_a("CanopyFootprint", offsets);
                    }
                    if (rotatedData.func_150297_b("ConstructorFrameFacing", 3))
                        facing(rotatedData, "ConstructorFrameFacing", rotation, false);
                    // These keys hold offsets relative to their tile, so they use vector, with no
                    // footprint shift.
                    for (String key : new String[]{"OwnerOffset", "AnchorOffset",
                            "PairOffset", "ConstructorOwner", "NavigationOwner",
                            "NavigationOrigin", "NavigationModuleStorage"})
                        if (rotatedData.func_150297_b(key, 4))
                            rotatedData.func_74772_a(key, vector(BlockPos.func_177969_a(
                                    rotatedData.func_74763_f(key)), turns).func_177986_g());
                    // The list is always read and rebuilt, but it is written back only when the
                    // key check passes.
                    NBTTagList assembly = rotatedData.func_150295_c("TrapdoorAssembly", 4);
                    NBTTagList rotatedAssembly = new NBTTagList();
                    for (int i = 0; i < assembly.func_74745_c(); i++) rotatedAssembly.func_74742_a(
                            new net.minecraft.nbt.NBTTagLong(cell(BlockPos.func_177969_a(
                            ((net.minecraft.nbt.NBTTagLong) assembly.func_179238_g(i)).func_150291_c()),
                            oldX, oldZ, turns).func_177986_g()));
                    if (rotatedData.func_150297_b("TrapdoorAssembly", 9)) rotatedData.func_74782_a("TrapdoorAssembly", rotatedAssembly);
                    for (String key : new String[]{"TrapdoorCoverFacing", "DiagonalFacing", "DiagonalGroupFacing",
                            "GlassPanelFacing", "NavigationFacing", "NavigationModuleFacing"}) facing(rotatedData, key, rotation, true);
                    facing(rotatedData, "MountFace", rotation, false);
                    // + binds tighter than &, so the stored value becomes (value + turns) & 3: 2
                    // plus 3 turns gives 1. Only switches facing along the Y axis change, which
                    // matches state.
                    if (cell.state.func_177230_c() instanceof BlockVandorSwitch
                            && ((EnumFacing) cell.state.func_177229_b(
                                    BlockVandorSwitch.FACING))
                            .func_176740_k() == EnumFacing.Axis.Y
                            && rotatedData.func_150297_b("MountRotation", 3))
                        rotatedData.func_74768_a("MountRotation",
                                rotatedData.func_74762_e("MountRotation")
                                + turns & 3);
                    // Ramp controllers and controlled ramps hold many stored positions and states;
                    // rotateRampData remaps them all.
                    if (view.func_175625_s(cell.pos) instanceof com.evmevel.tiles.TileEntityRampController
                            || view.func_175625_s(cell.pos) instanceof com.evmevel.tiles.TileEntityControlledRamp) rotateRampData(rotatedData, oldX, oldZ, turns, rotation);
                    // GearOwnerX and GearOwnerZ are rotated together as one offset vector with Y
                    // fixed at zero.
                    if (rotatedData.func_150297_b("GearOwnerX", 3)) {
                        BlockPos owner = vector(new BlockPos(rotatedData.func_74762_e(
                                "GearOwnerX"), 0, rotatedData.func_74762_e("GearOwnerZ")),
                                turns);
                        rotatedData.func_74768_a("GearOwnerX", owner.func_177958_n());
                        rotatedData.func_74768_a("GearOwnerZ", owner.func_177952_p());
                    }
                } else if (domain.equals("minecraft")) {
                    // A quarter turn is 4 steps of the 16-step skull rotation, and + binds before
                    // &, giving (Rot + 4*turns) & 15. Example: Rot=14 after one turn gives 18 & 15
                    // = 2.
                    if (rotatedData.func_150297_b("Rot", 99)
                            && cell.state.func_177230_c() instanceof
                            net.minecraft.block.BlockSkull)
                        rotatedData.func_74774_a("Rot",
                                (byte) (rotatedData.func_74771_c("Rot")
                                + turns * 4 & 15));
                    // For moving pistons both the stored facing and the carried block's data are
                    // rotated: the carried state is rebuilt from blockData, turned with state and
                    // written back. If the carried block is null, blockData stays as it was.
                    if (rotatedData.func_150297_b("facing", 3)
                            && cell.state.func_177230_c()
                            instanceof net.minecraft.block.BlockPistonMoving) {
                        facing(rotatedData, "facing", rotation, false);
                        net.minecraft.block.Block carried = net.minecraft.block
                                .Block.func_149729_e(rotatedData.func_74762_e(
                                "blockId"));
                        if (carried != null)
                            rotatedData.func_74768_a("blockData",
                                    carried.func_176201_c(state(
                                    carried.func_176203_a(rotatedData.func_74762_e(
                                    "blockData")), rotation)));
                    }
                    // Stored positions are offsets from the block, so they use vector. In SAVE
                    // mode both region corners are rotated and the per-axis minimum kept, and odd
                    // turns swap the sizes. Example: pos (0,0,0) with size 3 by 2 after one turn
                    // takes its far corner (2,0,1) to (-1,0,2), giving corner (-1,0,0) and size 2
                    // by 3.
                    if (cell.state.func_177230_c()
                            instanceof net.minecraft.block.BlockStructure) {
                        BlockPos corner = vector(new BlockPos(
                                rotatedData.func_74762_e("posX"),
                                rotatedData.func_74762_e("posY"),
                                rotatedData.func_74762_e("posZ")), turns);
                        if ("SAVE".equals(rotatedData.func_74779_i("mode"))) {
                            int sizeX = rotatedData.func_74762_e("sizeX");
                            int sizeZ = rotatedData.func_74762_e("sizeZ");
                            BlockPos opposite = vector(new BlockPos(
                                    rotatedData.func_74762_e("posX")
                                    + Math.max(0, sizeX - 1),
                                    rotatedData.func_74762_e("posY"),
                                    rotatedData.func_74762_e("posZ")
                                    + Math.max(0, sizeZ - 1)), turns);
                            corner = new BlockPos(Math.min(corner.func_177958_n(),
                                    opposite.func_177958_n()), corner.func_177956_o(),
                                    Math.min(corner.func_177952_p(),
                                    opposite.func_177952_p()));
                            if ((turns & 1) != 0) {
                                rotatedData.func_74768_a("sizeX", sizeZ);
                                rotatedData.func_74768_a("sizeZ", sizeX);
                            }
                        }
                        rotatedData.func_74768_a("posX", corner.func_177958_n());
                        rotatedData.func_74768_a("posZ", corner.func_177952_p());
                        // The stored rotation name advances by turns modulo 4. A name that valueOf
                        // does not know throws IllegalArgumentException, and the field is left as
                        // it was.
                        try {
                            rotatedData.func_74778_a("rotation",
                                    net.minecraft.util.Rotation.values()[
                                    net.minecraft.util.Rotation.valueOf(
                                    rotatedData.func_74779_i("rotation"))
                                    .ordinal() + turns & 3].name());
                        } catch (IllegalArgumentException ignored) {
                            // Unknown rotation names are left unchanged.
                        }
                    }
                } else if (TransferNetworkCompat.onboard(
                        view.func_175625_s(cell.pos))) {
                    // The branches are tried in order, so a tile recognized as an onboard transfer
                    // network is handled here even when its domain would match a later branch.
                    TransferNetworkCompat.rotate(rotatedData, rotation);
                } else if (domain.equals("thermalexpansion")) {
                    MachineBlockCompat.rotate(view.func_175625_s(cell.pos),
                            rotatedData, rotation);
                } else if (domain.equals("rftools")) {
                    RFToolsCompat.rotate(view.func_175625_s(cell.pos),
                            rotatedData, rotation);
                } else if (domain.equals("immersiveengineering")) {
                    VehicleForeignCompat.rotate(view.func_175625_s(cell.pos),
                            rotatedData, rotation);
                    // After the compat rotation, the saved facing is turned, and each side's
                    // sideConfig value, read from old, is written under the key of the side it
                    // rotates to.
                    facing(rotatedData, "facing", rotation, false);
                    NBTTagCompound old = rotatedData.func_74737_b();
                    for (EnumFacing side : EnumFacing.values())
                        if (old.func_150297_b("sideConfig_" + side.func_176745_a(), 3))
                            rotatedData.func_74768_a("sideConfig_"
                                    + rotation.func_185831_a(side).func_176745_a(),
                                    old.func_74762_e("sideConfig_" + side.func_176745_a()));
                } else if (domain.equals("mekanism")
                        || MekanismTankCompat.reactorGlass(
                        view.func_175625_s(cell.pos))) {
                    // Mekanism tiles, and reactor glass from any domain, get their facing turned;
                    // glow panels also get side turned.
                    facing(rotatedData, "facing", rotation, false);
                    net.minecraft.tileentity.TileEntity movingTile =
                            view.func_175625_s(cell.pos);
                    // Glow panels also store their attachment as "side".
                    if (movingTile != null && movingTile.getClass()
                            .getName().equals(
                            "mekanism.common.tile.TileEntityGlowPanel"))
                        facing(rotatedData, "side", rotation, false);
                }
            }
            // The state comes from the loose foot first, then from a gear component state, and
            // otherwise from the generic state rotation. Any runtime or linkage error while
            // building the cell, including one inside state, becomes an IllegalArgumentException
            // naming the block.
            IBlockState rotatedState = GearData.rotateComponentState(cell, turns);
            try {
                cells.add(new VehicleStructure.Cell(rotatedPosition,
                        looseFoot != null ? looseFoot.state : rotatedState != null ? rotatedState
                        : state(cell.state, rotation), rotatedData));
            } catch (RuntimeException | LinkageError e) {
                throw new IllegalArgumentException("Cannot rotate "
                        + cell.state.func_177230_c().getRegistryName()
                        + " safely. Rotate back to the original heading before parking.",
                        e);
            }
        }
        // Display-only structures are rebuilt from the cells alone. Full structures also get the
        // seat mapped through cell, the facing turned by rotation, and the gear count carried
        // over.
        return input.displayOnly ? VehicleStructure.display(cells)
                : new VehicleStructure(cells, cell(input.seat, oldX, oldZ, turns),
                rotation.func_185831_a(input.facing), input.gearCount);
    }

    /**
     * Facings are rotated first because MinAlong, at the end, is recomputed from the rotated
     * Facing and the already rotated Sources list.
     */
    private static void rotateRampData(NBTTagCompound d, int oldX, int oldZ, int turns,
            net.minecraft.util.Rotation rotation) {
        facing(d, "RampDirection", rotation, true);
        facing(d, "Facing", rotation, true);
        // Each ';'-separated rectangle must hold exactly six comma-separated numbers, or the
        // method throws; a malformed number makes parseDouble throw. An empty string is skipped.
        if (d.func_150297_b("DynmapBoxes", 8) && !d.func_74779_i("DynmapBoxes").isEmpty()) {
            StringBuilder out = new StringBuilder();
            for (String rectangle : d.func_74779_i("DynmapBoxes").split(";")) {
                String[] p = rectangle.split(",");
                if (p.length != 6)
                    throw new IllegalArgumentException(
                            "Invalid saved ramp map geometry");
                double[] v = new double[6];
                for (int i = 0; i < 6; i++) v[i] = Double.parseDouble(p[i]);
                // On each quarter turn, indices 0 and 3 take 1 minus the old indices 5 and 2, and
                // indices 2 and 5 take the old indices 0 and 3, turning the box within a unit
                // cell. Example: (0.1,0,0.2,0.4,1,0.9) after one turn becomes
                // (0.1,0,0.1,0.8,1,0.4).
                for (int i = 0; i < turns; i++) {
                    double oldMinX = v[0], oldMaxX = v[3];
                    v[0] = 1.0 - v[5];
                    v[3] = 1.0 - v[2];
                    v[2] = oldMinX;
                    v[5] = oldMaxX;
                }
                if (out.length() > 0) out.append(';');
                for (int i = 0; i < 6; i++) {
                    if (i > 0) out.append(',');
                    // Rounding to six decimals writes a value like 0.30000000000000004 as 0.3.
                    out.append(Math.round(v[i] * 1000000.0) / 1000000.0);
                }
            }
            d.func_74778_a("DynmapBoxes", out.toString());
        }
        // A saved state that decodes is rotated and re-encoded, and a matching compound is written
        // under Original or Source. A state that fails to decode is left untouched.
        for (String saved : new String[]{"OriginalState", "SourceState"})
            if (d.func_150297_b(saved, 8)) {
                net.minecraft.block.state.IBlockState original =
                        com.evmevel.persistence.LegacyBlockStates.decode(
                        d.func_74779_i(saved));
                if (original != null) {
                    net.minecraft.block.state.IBlockState rotated =
                            state(original, rotation);
                    d.func_74778_a(saved,
                            com.evmevel.persistence.LegacyBlockStates.encode(
                            rotated));
                    d.func_74782_a(saved.equals("OriginalState") ? "Original"
                            : "Source", net.minecraft.nbt.NBTUtil.func_190009_a(
                            new NBTTagCompound(), rotated));
                }
            }
        // Entries in these lists hold local positions. X/Y/Z ints are read in preference to a
        // packed Pos, the rotated position is always written as X/Y/Z, and Pos is refreshed only
        // if it was present.
        for (String key : new String[]{"Sources", "Cells", "Origins", "RampSourceTiles", "RampCanopyBlockers"}) {
            NBTTagList list = d.func_150295_c(key, 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                NBTTagCompound data = list.func_150305_b(i);
                BlockPos old = data.func_150297_b("X", 3) ? new BlockPos(data.func_74762_e("X"), data.func_74762_e("Y"),
                        data.func_74762_e("Z")) : BlockPos.func_177969_a(data.func_74763_f("Pos"));
                BlockPos rotated = cell(old, oldX, oldZ, turns);
                data.func_74768_a("X", rotated.func_177958_n());
                data.func_74768_a("Y", rotated.func_177956_o());
                data.func_74768_a("Z", rotated.func_177952_p());
                if (data.func_150297_b("Pos", 4)) data.func_74772_a("Pos", rotated.func_177986_g());
                // A nested Tile compound gets the same position update, and its stair state and
                // facing keys are rotated as rotate does for a top-level tile.
                if (data.func_150297_b("Tile", 10)) {
                    NBTTagCompound tag = data.func_74775_l("Tile");
                    tag.func_74768_a("x", rotated.func_177958_n());
                    tag.func_74768_a("y", rotated.func_177956_o());
                    tag.func_74768_a("z", rotated.func_177952_p());
                    if (tag.func_150297_b("RampStairState", 8)) {
                        net.minecraft.block.state.IBlockState state = com.evmevel.persistence.LegacyBlockStates.decode(
                                tag.func_74779_i("RampStairState"));
                        if (state != null) tag.func_74778_a("RampStairState",
                                com.evmevel.persistence.LegacyBlockStates.encode(state(state, rotation)));
                    }
                    for (String key2 : new String[]{"DiagonalFacing", "DiagonalGroupFacing",
                            "GlassPanelFacing", "NavigationFacing", "NavigationModuleFacing"}) facing(tag, key2, rotation, true);
                    facing(tag, "MountFace", rotation, false);
                }
            }
        }
        // The separate coordinates are preferred over the packed value, and both forms are written
        // back so they agree.
        if (d.func_150297_b("Controller", 4)) {
            BlockPos old = d.func_150297_b("ControllerX", 3) ? new BlockPos(d.func_74762_e("ControllerX"),
                    d.func_74762_e("ControllerY"), d.func_74762_e("ControllerZ")) : BlockPos.func_177969_a(d.func_74763_f(
                    "Controller"));
            BlockPos rotated = cell(old, oldX, oldZ, turns);
            d.func_74772_a("Controller", rotated.func_177986_g());
            d.func_74768_a("ControllerX", rotated.func_177958_n());
            d.func_74768_a("ControllerY", rotated.func_177956_o());
            d.func_74768_a("ControllerZ", rotated.func_177952_p());
        }
        NBTTagList sources = d.func_150295_c("Sources", 10);
        // MinAlong becomes the smallest source Y for a vertical layout that is not in moat mode.
        // Otherwise it is the smallest projection of source X and Z onto the rotated Facing's
        // offsets. Example: offsets (1,0) with sources at X 2 and 5 give 2.
        if (d.func_150297_b("MinAlong", 3) && sources.func_74745_c() > 0) {
            EnumFacing facing = EnumFacing.func_176731_b(d.func_74762_e("Facing"));
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < sources.func_74745_c(); i++) {
                NBTTagCompound data = sources.func_150305_b(i);
                min = Math.min(min, d.func_74767_n("RampVerticalLayout") && !d.func_74767_n("MoatMode")
                        ? data.func_74762_e("Y") : data.func_74762_e("X") * facing.func_82601_c()
                        + data.func_74762_e("Z") * facing.func_82599_e());
            }
            d.func_74768_a("MinAlong", min);
        }
    }
}
