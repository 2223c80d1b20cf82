/*
 * Decides, for each of the two motion endpoints of a landing foot assembly, whether its projected
 * cells land exactly on the block grid and whether the assembly is then upright. evaluate prepares
 * a GearFootProjection per endpoint. nativeCells then tests the projected basis for an exact
 * proper rotation and every cell corner for integer coordinates, and the outcomes are packed as
 * END and START bits. Cache keeps one Result and reruns evaluate only when an input differs from
 * the previous call.
 */
package com.evmevel.gear.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/** Discrete landing-angle policy for a foot assembly's exact fixed-point layout. */
public final class LandingAnglePolicy {
    /**
     * Endpoint 0 and phase 0.0 map to END; endpoint 1 and phase 1.0 map to START.
     */
    public static final int END = 1;
    public static final int START = 2;
    public static final String ERROR = "Choose angles with at least one grid-aligned landing-foot endpoint";

    /**
     * Tolerance for treating a projected double as an exact integer or as zero.
     */
    private static final double EPS = 1.0e-8;

    public static final class Result {
        public final int nativeMask;
        public final int uprightMask;

        private Result(int nativeMask, int uprightMask) {
            this.nativeMask = nativeMask;
            this.uprightMask = uprightMask;
        }

        /**
         * Valid when at least one endpoint is grid-aligned; an uprightMask bit is only ever set
         * together with the matching nativeMask bit.
         */
        public boolean valid() { return nativeMask != 0; }

        /**
         * Only the exact phases 0.0 and 1.0 can return true; any phase between them gives false.
         */
        public boolean nativeAt(double phase) {
            return phase == 0.0 ? (nativeMask & END) != 0
                    : phase == 1.0 && (nativeMask & START) != 0;
        }

        public boolean uprightAt(double phase) {
            return phase == 0.0 ? (uprightMask & END) != 0
                    : phase == 1.0 && (uprightMask & START) != 0;
        }

        /**
         * Phase of an upright endpoint, the preferred one first, then the
         * start; -1 when neither endpoint is upright.
         */
        public int safeTarget(boolean preferStart) {
            int preferred = preferStart ? START : END;
            if ((uprightMask & preferred) != 0) return preferStart ? 1 : 0;
            if ((uprightMask & START) != 0) return 1;
            if ((uprightMask & END) != 0) return 0;
            return -1;
        }
    }

    /** Evaluate the landing foot layout independently at both endpoints. */
    public static Result evaluate(GearMotion.Mode mode, GearMotion.Direction fold,
            int legCount, int column, double stowedY, double configuredDrop,
            double hingeXOffset, ArmHinge.Mode join,
            GearMotion.Direction foldSelector, ArmLandingAngles angles,
            Collection<GearTopology.Cell> sourceCells) {
        // Rejects empty, oversized, duplicated or null-containing layouts before any projection
        // work; the HashSet size comparison detects duplicates by Cell equality.
        Objects.requireNonNull(angles);
        Objects.requireNonNull(sourceCells);
        if (sourceCells.isEmpty() || sourceCells.size() > GearTopology.MAX_FEET) {
            throw new IllegalArgumentException("Complete landing foot layout required");
        }
        if (new HashSet<>(sourceCells).size() != sourceCells.size()
                || sourceCells.contains(null)) {
            throw new IllegalArgumentException("Complete unique landing foot layout required");
        }

        GearFootProjection projection = new GearFootProjection();
        // Scratch buffer: slots 0-8 hold the three projected basis vectors and slots 9-11 one
        // projected point.
        double[] transform = new double[12];
        int nativeMask = 0;
        int uprightMask = 0;
        for (int endpoint = 0; endpoint <= 1; endpoint++) {
            projection.prepare(mode, fold, legCount, endpoint, stowedY, configuredDrop,
                    hingeXOffset, angles.end(true), angles.start(true), join,
                    foldSelector, column);
            // An endpoint that fails the grid test sets neither bit, so it can never count as
            // upright.
            if (!nativeCells(projection, sourceCells, transform)) continue;
            int bit = endpoint == 0 ? END : START;
            nativeMask |= bit;
            // Reuses slots 0-2 for the image of +Y, whose summed absolute difference from (0,1,0)
            // must be within EPS.
            projection.vector(0, 1, 0, transform, 0);
            double uprightError = Math.abs(transform[0])
                    + Math.abs(transform[1] - 1.0)
                    + Math.abs(transform[2]);
            if (uprightError <= EPS) uprightMask |= bit;
        }
        return new Result(nativeMask, uprightMask);
    }

    /** Verify exact unit rotation plus integer translations for all cells. */
    private static boolean nativeCells(GearFootProjection projection,
            Collection<GearTopology.Cell> sourceCells, double[] transform) {
        // Each unit axis lands in its own three-slot column: x in 0-2, y in 3-5, z in 6-8.
        projection.vector(1, 0, 0, transform, 0);
        projection.vector(0, 1, 0, transform, 3);
        projection.vector(0, 0, 1, transform, 6);
        // Every entry must be within EPS of an integer, and each column's rounded absolute values
        // must sum to 1, so each column holds exactly one entry of plus or minus 1.
        for (int column = 0; column < 3; column++) {
            double magnitude = 0.0;
            for (int row = 0; row < 3; row++) {
                double value = transform[column * 3 + row];
                if (!Double.isFinite(value) || Math.abs(value - Math.rint(value)) > EPS) {
                    return false;
                }
                magnitude += Math.abs(Math.rint(value));
            }
            if (magnitude != 1.0) return false;
        }
        // Near-zero pairwise dot products rule out two axes mapping onto the same direction.
        for (int a = 0; a < 3; a++) {
            for (int b = a + 1; b < 3; b++) {
                double dot = transform[a * 3] * transform[b * 3]
                        + transform[a * 3 + 1] * transform[b * 3 + 1]
                        + transform[a * 3 + 2] * transform[b * 3 + 2];
                if (Math.abs(dot) > EPS) return false;
            }
        }
        // Cofactor expansion with the axis images as columns; requiring 1 accepts proper rotations
        // and rejects mirrored ones, whose determinant is -1.
        double determinant = transform[0] * (transform[4] * transform[8] - transform[5] * transform[7])
                - transform[3] * (transform[1] * transform[8] - transform[2] * transform[7])
                + transform[6] * (transform[1] * transform[5] - transform[2] * transform[4]);
        if (Math.abs(determinant - 1.0) > EPS) return false;

        for (GearTopology.Cell source : sourceCells) {
            if (source == null) throw new IllegalArgumentException("Missing landing foot cell");
            // The three low bits of corner choose which of x, y and z gets +1, covering all 8
            // unit-cell corners; corner 5 (binary 101) gives (x+1, y, z+1).
            for (int corner = 0; corner < 8; corner++) {
                projection.write(source.x + (corner & 1), source.y + ((corner >> 1) & 1),
                        source.z + ((corner >> 2) & 1), transform, 9);
                for (int i = 9; i < 12; i++) {
                    if (!Double.isFinite(transform[i])
                            || Math.abs(transform[i] - Math.rint(transform[i])) > EPS) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static final class Cache {
        private GearMotion.Mode mode;
        private GearMotion.Direction fold;
        private GearMotion.Direction kink;
        private ArmHinge.Mode join;
        private int legCount;
        private int column;
        private double stowedY;
        private double configuredDrop;
        private double hingeXOffset;
        private double start;
        private double end;
        /**
         * Compared by reference, so changing cells inside the same collection object does not
         * trigger re-evaluation; clear() or a new collection does.
         */
        private Collection<GearTopology.Cell> sourceCells;
        private Result value;

        /** Return the cached result, re-evaluating when any input changes. */
        public Result get(GearMotion.Mode mode, GearMotion.Direction fold,
                int legCount, int column, double stowedY, double configuredDrop,
                double hingeXOffset, ArmHinge.Mode join,
                GearMotion.Direction foldSelector, ArmLandingAngles angles,
                Collection<GearTopology.Cell> sourceCells) {
            return get(mode, fold, legCount, column, stowedY, configuredDrop,
                    hingeXOffset, join, foldSelector, angles.start(true),
                    angles.end(true), sourceCells);
        }

        public Result get(GearMotion.Mode mode, GearMotion.Direction fold,
                int legCount, int column, double stowedY, double configuredDrop,
                double hingeXOffset, ArmHinge.Mode join,
                GearMotion.Direction foldSelector, double start, double end,
                Collection<GearTopology.Cell> sourceCells) {
            // Doubles are compared with !=, so a NaN input never matches and forces evaluation on
            // every call; fields are stored only after evaluate returns, so a thrown exception
            // leaves the previous entry intact.
            if (value == null || this.mode != mode || this.fold != fold
                    || this.legCount != legCount || this.column != column
                    || this.stowedY != stowedY || this.configuredDrop != configuredDrop
                    || this.hingeXOffset != hingeXOffset
                    || this.join != join || kink != foldSelector
                    || this.start != start || this.end != end
                    || this.sourceCells != sourceCells) {
                Result result = LandingAnglePolicy.evaluate(mode, fold, legCount, column,
                        stowedY, configuredDrop, hingeXOffset, join, foldSelector,
                        new ArmLandingAngles(1, start, end), sourceCells);
                this.mode = mode; this.fold = fold; this.legCount = legCount;
                this.column = column; this.stowedY = stowedY;
                this.configuredDrop = configuredDrop;
                this.hingeXOffset = hingeXOffset; this.join = join; this.kink = foldSelector;
                this.start = start; this.end = end;
                this.sourceCells = sourceCells; value = result;
            }
            return value;
        }

        /**
         * Nulling value forces the next get to evaluate and drops the held collection reference.
         */
        public void clear() { value = null; sourceCells = null; }
    }

    private LandingAnglePolicy() {}
}
