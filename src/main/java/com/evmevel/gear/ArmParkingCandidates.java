/*
 * Works out which grid placements an arm's payload can be parked in, either over the arm's whole
 * sampled motion or only at its current pose. Each public entry point goes through admitted, which
 * checks the world, thread, ownership, stored telescoping sections and member tiles, and then
 * through inspect. inspect samples phases from ArmParkingPhases and turns each phase into an
 * ArmGridMapping. It caches per-rotation admission by basis key and drops placements it has
 * already seen. Every Result carries a status, a scope, the candidates and counters of the work
 * done, and every refusal has an empty candidate list.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.ArmParkingPhases;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

public final class ArmParkingCandidates {
    /**
     * COMPLETE means every sampled phase was evaluated. INCOMPLETE marks failed preconditions.
     * UNSUPPORTED marks a mode or controller mismatch, or a tile block with no tile data.
     * BOUNDED_REFUSAL marks an oversized payload or a solver exception.
     */
    public enum Status { COMPLETE, INCOMPLETE, UNSUPPORTED, BOUNDED_REFUSAL }
    /**
     * CURVE covers the phases sampled along the motion, while CURRENT covers only the single phase
     * taken from arm.progress().
     */
    public enum Scope { CURVE, CURRENT }

    /**
     * A parking placement in which x, y and z are where the mapping sends the payload's local
     * origin and basis is the mapping's 3x3 matrix stored row by row.
     */
    public static final class Candidate {
        public final double phase; public final int x, y, z;
        public final boolean tileValidationDeferred;
        public final boolean storedSectionValidationDeferred;
        private final int[] basis;
        private final ArmGridMapping mapping;

        Candidate(double phase, ArmGridMapping mapping, boolean deferred, boolean sections) {
            this.mapping = mapping;
            this.phase = phase;
            tileValidationDeferred = deferred;
            storedSectionValidationDeferred = sections;
            // The cell that the mapping assigns to the origin gives the candidate's reported
            // position.
            BlockPos zero = mapping.cell(BlockPos.field_177992_a); x = zero.func_177958_n(); y = zero.func_177956_o(); z = zero.func_177952_p();
            basis = mapping.basis();
        }
        public ArmGridMapping mapping() { return mapping; }
        /**
         * The basis is stored row-major, so row 1, column 2 reads index 1*3+2 = 5; any index
         * outside 0..2 throws.
         */
        public int basis(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) throw new IndexOutOfBoundsException();
            return basis[row * 3 + column];
        }
        /**
         * Phase and deferral flags are ignored here, so when several phases reach the same
         * placement, the first one kept in the result wins.
         */
        private boolean same(Candidate other) {
            return x == other.x && y == other.y && z == other.z && Arrays.equals(basis, other.basis);
        }
    }

    /**
     * The candidate list is copied into an unmodifiable list; the counters record how many phases,
     * transforms, state checks and typed state lookups were spent.
     */
    public static final class Result {
        public final Status status; public final Scope scope;
        public final List<Candidate> candidates; public final int testedPhases, transformQueries, stateChecks, typedStateQueries;
        public final int storedSectionCount;
        Result(Status status, List<Candidate> candidates, int phases, int transforms, int checks, int typed, int sections) {
            this(status, candidates, phases, transforms, checks, typed, sections, Scope.CURVE);
        }
        Result(Status status, List<Candidate> candidates, int phases, int transforms, int checks, int typed, int sections, Scope scope) {
            this.scope = scope;
            this.status = status; this.candidates = Collections.unmodifiableList(new ArrayList<Candidate>(candidates));
            testedPhases = phases; transformQueries = transforms; stateChecks = checks; typedStateQueries = typed;
            storedSectionCount = sections;
        }
        /**
         * Both status and scope must match, so a complete current-pose result does not count as a
         * complete curve result.
         */
        public boolean completeForDistinctGridMappings() { return status == Status.COMPLETE && scope == Scope.CURVE; }
        public boolean completeForCurrentPose() { return status == Status.COMPLETE && scope == Scope.CURRENT; }
        public boolean storedSectionValidationDeferred() { return storedSectionCount > 0; }
        public boolean tileValidationDeferred() {
            for (Candidate candidate : candidates) if (candidate.tileValidationDeferred) return true;
            return false;
        }
    }

    /**
     * Cached once per basis key. allowed is whether every payload cell survives that rotation, and
     * deferred is whether a tile-owning cell skipped validation because the mapping only
     * translates.
     */
    private static final class Admission {
        final boolean allowed, deferred;
        Admission(boolean allowed, boolean deferred) { this.allowed = allowed; this.deferred = deferred; }
    }

    /**
     * Refusals report zero for every counter.
     */
    private static Result refuse(Status status, Scope scope) {
        return new Result(status, Collections.<Candidate>emptyList(), 0, 0, 0, 0, 0, scope);
    }

    public static Result enumerate(GearTileEntity arm) {
        return admitted(arm, false, null);
    }

    /**
     * Evaluates only the arm's current pose, behind the same admission checks as the full curve.
     */
    public static Result current(GearTileEntity arm) {
        return admitted(arm, true, null);
    }

    public static Result enumeratePrepared(ArmParkingSource source) {
        return prepared(source, false);
    }

    public static Result currentPrepared(ArmParkingSource source) {
        return prepared(source, true);
    }

    /**
     * A missing source, or one its owner no longer holds, is refused before the arm is touched;
     * otherwise the source's payload stands in for the arm's own.
     */
    private static Result prepared(ArmParkingSource source, boolean currentOnly) {
        if (source == null || !source.stillOwned())
            return refuse(Status.INCOMPLETE, currentOnly ? Scope.CURRENT : Scope.CURVE);
        return admitted(source.owner(), currentOnly, source.payload());
    }

    private static Result admitted(GearTileEntity arm, boolean currentOnly, ArmPayload prepared) {
        Scope scope = currentOnly ? Scope.CURRENT : Scope.CURVE;
        if (arm == null || arm.func_145831_w() == null) return refuse(Status.INCOMPLETE, scope);
        // Walk through nested vehicle worlds to the physical root world, refusing deep nesting.
        World world = arm.func_145831_w(); World physical = world;
        // At most eight VehicleWorld layers are unwrapped; if the world reached after eight steps
        // is still a VehicleWorld, the result is INCOMPLETE.
        for (int nested = 0; physical instanceof VehicleWorld; nested++) {
            if (nested >= 8) return refuse(Status.INCOMPLETE, scope);
            physical = ((VehicleWorld) physical).parent;
        }
        // Runs only in a server-side world whose server exists and only on that server's own
        // thread; anything else is refused.
        if (physical == null || physical.field_72995_K || physical.func_73046_m() == null
                || !physical.func_73046_m().func_152345_ab())
            return refuse(Status.INCOMPLETE, scope);
        // The arm must be the cached tile at its own position and must own itself.
        if (cachedTile(world, arm.func_174877_v()) != arm || arm.owner() == null
                || !arm.owner().equals(arm.func_174877_v()))
            return refuse(Status.INCOMPLETE, scope);
        // Checked before the member scan because that scan skips positions covered by stored
        // sections and so relies on those sections being valid.
        if (!validStoredSections(arm)) return refuse(Status.INCOMPLETE, scope);
        // The member set must hold between 1 and 32768 positions.
        if (arm.members().isEmpty() || arm.members().size() > 32768)
            return refuse(Status.INCOMPLETE, scope);
        for (BlockPos local : arm.members()) {
            // Members covered by a stored section have no live tile, so they are skipped; the
            // lookup uses the member's offset from the arm.
            if (arm.storedSections != null && arm.storedSections.at(local.func_177973_b(arm.func_174877_v())) != null) continue;
            // Every other member must be a live GearTileEntity in the same world whose owner is
            // this arm's position.
            TileEntity tile = cachedTile(world, local);
            if (!(tile instanceof GearTileEntity) || tile.func_145831_w() != world
                    || !arm.func_174877_v().equals(((GearTileEntity) tile).owner()))
                return refuse(Status.INCOMPLETE, scope);
        }
        return inspect(arm, currentOnly, prepared);
    }

    private static boolean anyKey(VehicleStructure.Cell cell, String key) {
        // A key held with any tag type id from 1 through 12 counts as present.
        for (int type = 1; type <= 12; type++) if (cell.hasTileKey(key, type)) return true;
        return false;
    }

    /**
     * With no stored sections this passes trivially; otherwise every stored cell must pass the
     * checks below.
     */
    private static boolean validStoredSections(GearTileEntity arm) {
        if (!arm.hasStoredSections()) return true;
        // Stored sections are only accepted on a telescoping extender arm.
        if (arm.storedSections == null || arm.mode() != GearMotion.Mode.EXTEND
                || arm.isSwingArmController()) return false;
        List<VehicleStructure.Cell> cells = arm.storedSectionCells();
        // Between 1 and 512 stored cells are accepted.
        if (cells.isEmpty() || cells.size() > 512) return false;
        // The registered id of GearTileEntity is what each stored cell's "id" tag must equal;
        // without it nothing can be matched.
        ResourceLocation id = TileEntity.func_190559_a(GearTileEntity.class);
        if (id == null) return false;
        Set<BlockPos> seen = new HashSet<BlockPos>();
        Set<BlockPos> members = arm.members(); List<BlockPos> columns = arm.columns();
        int size = arm.armSize(); String gearId = id.toString();
        for (VehicleStructure.Cell cell : cells) {
            BlockPos pos = cell.pos;
            // Each cell must be the one registered at its offset, must not be the origin or a
            // repeat, and must lie within 80 blocks on every axis. It must be a non-column member,
            // and it must be an extender of the arm's size class. Its tile data must name it a
            // non-controller gear whose GearOwnerOffset, a long (type 4), packs the offset back to
            // the origin: for pos (0,2,0) that is the packed (0,-2,0). It needs matching x, y and
            // z keys and none of the nested payload, section, taxi or hold keys.
            if (arm.storedSections.at(pos) != cell || pos.equals(BlockPos.field_177992_a) || !seen.add(pos)
                    || Math.abs((long) pos.func_177958_n()) > 80L
                    || Math.abs((long) pos.func_177956_o()) > 80L
                    || Math.abs((long) pos.func_177952_p()) > 80L
                    || !members.contains(arm.func_174877_v().func_177971_a(pos)) || columns.contains(pos)
                    || !(cell.state.func_177230_c() instanceof GearBlock)
                    || ((GearBlock) cell.state.func_177230_c()).kind() != GearBlock.Kind.EXTENDER
                    || ((GearBlock) cell.state.func_177230_c()).sizeClass() != size
                    || !cell.hasTileData() || !gearId.equals(cell.tileString("id"))
                    || cell.tileBoolean("GearController") || !cell.hasTileKey("GearOwnerOffset", 4)
                    || cell.tileLong("GearOwnerOffset") != BlockPos.field_177992_a.func_177973_b(pos).func_177986_g()
                    || !cell.hasTileKey("x", 99) || !cell.hasTileKey("y", 99) || !cell.hasTileKey("z", 99)
                    || cell.tileInteger("x") != pos.func_177958_n()
                    || cell.tileInteger("y") != pos.func_177956_o()
                    || cell.tileInteger("z") != pos.func_177952_p()
                    || anyKey(cell, "ArmPayload") || anyKey(cell, "ArmStoredSections")
                    || anyKey(cell, "TaxiArm") || anyKey(cell, "GearParkingHold"))
                return false;
        }
        return true;
    }

    /**
     * Reads tile maps directly: the vehicle world's own map, or the tile map of an already loaded
     * chunk. Invalidated tiles count as absent.
     */
    private static TileEntity cachedTile(World world, BlockPos pos) {
        TileEntity tile;
        if (world instanceof VehicleWorld) tile = ((VehicleWorld) world).tiles.get(pos);
        else {
            if (world.func_72863_F() == null) return null;
            // Shifting right by 4 turns block coordinates into chunk coordinates; for example x =
            // -1 becomes chunk -1 and x = 17 becomes chunk 1.
            Chunk chunk = world.func_72863_F().func_186026_b(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
            tile = chunk == null ? null : chunk.func_177434_r().get(pos);
        }
        return tile == null || tile.func_145837_r() ? null : tile;
    }

    /**
     * Enumerates the distinct grid mappings the payload passes through along the arm's motion.
     */
    static Result inspect(GearTileEntity arm) { return inspect(arm, false, null); }
    /**
     * Like inspect, but only for the current pose; both package entry points skip the checks done
     * in admitted.
     */
    static Result inspectCurrent(GearTileEntity arm) { return inspect(arm, true, null); }

    private static Result inspect(GearTileEntity arm, boolean currentOnly, ArmPayload prepared) {
        Scope scope = currentOnly ? Scope.CURRENT : Scope.CURVE;
        // A prepared payload overrides the one the arm currently holds.
        ArmPayload payload = prepared == null ? arm.payload() : prepared;
        // Only operational arms without a foot assembly are inspected.
        if (!arm.isOperational() || arm.assembly() == null || payload == null
                || payload.hasOwnershipJournal()
                || arm.hasTaxiData() || arm.recoveryDropped()
                || arm.assembly().kind() != GearTopology.FootKind.NONE)
            return refuse(Status.INCOMPLETE, scope);
        // Repeated here because the package-level inspect entry points do not pass through
        // admitted.
        if (!validStoredSections(arm)) return refuse(Status.INCOMPLETE, scope);
        int sections = arm.storedSectionCells().size();
        GearMotion.Mode mode = arm.mode();
        // Only two combinations are accepted: EXTEND on an arm that is not a swing controller, or
        // ROTATE or ROTATE_LEVEL on a swing controller.
        if ((mode != GearMotion.Mode.EXTEND && mode != GearMotion.Mode.ROTATE
                && mode != GearMotion.Mode.ROTATE_LEVEL)
                || (mode == GearMotion.Mode.EXTEND && arm.isSwingArmController())
                || (mode != GearMotion.Mode.EXTEND && !arm.isSwingArmController()))
            return refuse(Status.UNSUPPORTED, scope);
        if (payload.blocks.cells.isEmpty()) return refuse(Status.INCOMPLETE, scope);
        if (payload.blocks.cells.size() > 32768) return refuse(Status.BOUNDED_REFUSAL, scope);
        // A block that expects a tile entity but carries no tile data cannot be validated under
        // rotation, so the whole payload is unsupported.
        for (VehicleStructure.Cell cell : payload.blocks.cells)
            if (cell.state.func_177230_c().hasTileEntity(cell.state) && !cell.hasTileData())
                return refuse(Status.UNSUPPORTED, scope);
        // These counters are reported even when a bounded refusal stops the loop partway.
        int tested = 0, transforms = 0, checks = 0, typed = 0;
        List<Candidate> result = new ArrayList<Candidate>();
        Map<Integer, Admission> admissible = new HashMap<Integer, Admission>();
        try {
            double[] phases;
            if (currentOnly) phases = new double[] { arm.progress() };
            else if (mode == GearMotion.Mode.EXTEND) {
                // The payload origin at progress 0 and 1 gives the endpoints of the straight
                // extension path, costing two transform queries.
                Vec3d resting = payload.transform(arm, 0D, 0D, 0D, 0D);
                Vec3d deployed = payload.transform(arm, 1D, 0D, 0D, 0D); transforms += 2;
                phases = ArmParkingPhases.linear(vector(resting), vector(deployed));
            } else {
                // The pose angles at progress 0 and 1 bound the swept rotation.
                double resting = arm.pose(0D).angleDegrees();
                double extended = arm.pose(1D).angleDegrees();
                if (mode == GearMotion.Mode.ROTATE) {
                    phases = ArmParkingPhases.rotating(resting, extended);
                } else {
                    // The payload origin is sampled at 0, 90 and 180 degrees to rebuild the
                    // leveled circle. The center is the midpoint of the 0 and 180 samples, rx is
                    // half their difference, and uy runs from the center to the 90 sample. For
                    // example, samples (2,0,0), (0,2,0) and (-2,0,0) give center (0,0,0), rx
                    // (2,0,0) and uy (0,2,0).
                    double[] angles = new double[] { 0D, 90D, 180D };
                    Vec3d[] samples = new Vec3d[3];
                    for (int i = 0; i < angles.length; i++) {
                        GearMotion.Pose pose = arm.poseAtAngle(angles[i]);
                        samples[i] = payload.rawTransform(arm, pose, 0D, 0D, 0D); transforms++;
                    }
                    double[] center = new double[3], rx = new double[3], uy = new double[3];
                    double[] a = vector(samples[0]), quarter = vector(samples[1]), b = vector(samples[2]);
                    for (int axis = 0; axis < 3; axis++) {
                        center[axis] = (a[axis] + b[axis]) * 0.5D;
                        rx[axis] = (a[axis] - b[axis]) * 0.5D;
                        uy[axis] = quarter[axis] - center[axis];
                    }
                    phases = ArmParkingPhases.leveling(center, rx, uy, resting, extended);
                }
            }
            for (double phase : phases) {
                // Each phase is counted as tested and charged four transform queries even when it
                // yields no mapping.
                tested++; ArmGridMapping mapping = payload.gridMapping(arm, phase); transforms += 4;
                if (mapping == null) continue;
                int[] basis = mapping.basis(); int key = 0;
                // Each basis entry plus one becomes one base-3 digit, so the identity basis gives
                // digits 2,1,1,1,2,1,1,1,2.
                for (int value : basis) key = key * 3 + value + 1;
                // Admission is worked out once per key and reused by every later phase with the
                // same basis.
                Admission admission = admissible.get(Integer.valueOf(key));
                if (admission == null) {
                    boolean allowed = true, deferred = false;
                    // Results for tile-free cells are cached by state identity; cells that own
                    // tile data are always looked up afresh.
                    IdentityHashMap<IBlockState, Boolean> tileFree = null;
                    for (VehicleStructure.Cell cell : payload.blocks.cells) {
                        checks++;
                        boolean ownsTile = cell.hasTileData();
                        // A mapping that does not rotate changes no state, so it is always
                        // allowed, and tile data is only flagged as deferred.
                        if (!mapping.rotates()) {
                            // A pure translation keeps every state; tile data validation is deferred.
                            if (ownsTile) deferred = true;
                            continue;
                        }
                        Boolean valid = null;
                        if (!ownsTile) {
                            if (tileFree == null)
                                tileFree = new IdentityHashMap<IBlockState, Boolean>();
                            valid = tileFree.get(cell.state);
                        }
                        if (valid == null) {
                            typed++;
                            // A null result means the state has no form under this basis, which
                            // rejects every phase sharing the key.
                            valid = ArmGridTiles.state(cell, basis) != null;
                            if (!ownsTile) tileFree.put(cell.state, valid);
                        }
                        // The first failing cell ends the scan for this key.
                        if (!valid) { allowed = false; break; }
                    }
                    admission = new Admission(allowed, deferred);
                    admissible.put(Integer.valueOf(key), admission);
                }
                if (!admission.allowed) continue;
                // Any stored section marks the candidate's section validation as deferred.
                Candidate candidate = new Candidate(phase, mapping, admission.deferred, sections > 0);
                boolean duplicate = false;
                // A linear scan against the kept candidates, so the first phase that reaches a
                // placement is the one retained.
                for (Candidate previous : result) if (candidate.same(previous)) { duplicate = true; break; }
                if (!duplicate) result.add(candidate);
            }
            return new Result(Status.COMPLETE, result, tested, transforms, checks, typed, sections, scope);
        } catch (IllegalArgumentException boundedTopology) {
            // Solver failures are reported as a bounded refusal.
            return new Result(Status.BOUNDED_REFUSAL, Collections.<Candidate>emptyList(), tested,
                    transforms, checks, typed, sections, scope);
        } catch (ArithmeticException bounded) {
            // Arithmetic failures during sampling or mapping are reported the same way as solver
            // argument failures.
            return new Result(Status.BOUNDED_REFUSAL, Collections.<Candidate>emptyList(), tested,
                    transforms, checks, typed, sections, scope);
        }
    }

    /**
     * Copies a vector into an x, y, z array.
     */
    private static double[] vector(Vec3d v) { return new double[] { v.field_72450_a, v.field_72448_b, v.field_72449_c }; }

    private ArmParkingCandidates() {}
}
