/*
 * Runs a lightly damped least-squares search over arm progress values. solve checks its inputs and
 * seeds progress from each stroke's requested value. It then repeats three stages: derivative
 * sampling, a normal-equation solve in linear, and a halving line search. It stops when the
 * centred error from residual falls within EPS, when no step improves it, or after MAX_ITERATIONS
 * accepted steps. Every model call goes through evaluate, which counts it in the Workspace and
 * rejects non-finite or oversized output. The Workspace must have one arm per stroke and the pair
 * count the model writes, and its arrays hold the state of a single call, so one Workspace cannot
 * serve two calls at once.
 */
package com.evmevel.physics;

/**
 * Fits the progress of every arm so that a coupler with a fixed rotation
 * matches the point pairs produced by the model. Each pair yields a local
 * point and a coupler point; the residual of a pair is the local point minus
 * the rotated coupler point, centred on the mean over all pairs. The largest
 * centred residual length is the fit error.
 *
 * <p>Each iteration builds finite-difference derivatives per arm over a small
 * interval clamped to the arm's stroke, solves the lightly damped normal
 * equations and accepts the first halved step that lowers the error. A result
 * carries a transform only if the final error is within {@code EPS}; its
 * translation is the mean offset of all pairs.
 *
 * <p>All working arrays live in the {@link Workspace} and are reused between
 * calls.</p>
 */
public final class CouplerArmConstraint {
    /**
     * Upper bounds checked by the Workspace constructor; a fit needs at least one pair but may
     * have zero arms.
     */
    public static final int MAX_PAIRS = 64;
    public static final int MAX_ARMS = 64;
    /**
     * Counts accepted steps only; an iteration whose line search finds no improvement ends the
     * loop uncounted.
     */
    public static final int MAX_ITERATIONS = 24;
    public static final int MAX_EVALUATIONS = 3265;
    /**
     * Limit on the largest centred residual length, used both to stop iterating and to decide
     * whether a transform is returned.
     */
    private static final double EPS = 1.0e-7;

    /** Batch callback: parameters are [arm0, arm1, ...]; outputs are six values
     * per pair: local x/y/z then candidate-coupler x/y/z. */
    public interface Model {
        /**
         * Returns false to report failure; points arrives filled with NaN, so every slot must be
         * written with a finite value of magnitude at most 1e6 or the call counts as failed.
         */
        boolean evaluate(double[] progress, double[] points);
    }

    /**
     * solve requires all three values to be finite with 0 <= min <= requested <= max <= 1, and
     * refuses the whole fit otherwise.
     */
    public static final class Stroke {
        public final double min;
        public final double max;
        public final double requested;

        public Stroke(double min, double max, double requested) {
            this.min = min;
            this.max = max;
            this.requested = requested;
        }
    }

    /**
     * COUNT means a null model or workspace or a stroke count unequal to the workspace arms; FRAME
     * an initial frame that is not a proper rotation; MODEL a failed start or derivative
     * evaluation; UNSATISFIED a final error above EPS.
     */
    public enum Failure { COUNT, FRAME, STROKE, MODEL, UNSATISFIED }

    /**
     * failure is null on success; refused results carry an empty progress array, so arms() returns
     * 0, and error is NaN when refusal precedes the first residual.
     */
    public static final class Result {
        /** Null unless the candidate satisfied the final arm constraint. */
        public final RigidTransform transform;
        public final Failure failure;
        public final int iterations;
        public final double error;
        private final double[] progress;

        private Result(RigidTransform transform, Failure failure, double[] progress,
                int iterations, double error) {
            this.transform = transform;
            this.failure = failure;
            this.progress = progress;
            this.iterations = iterations;
            this.error = error;
        }

        public boolean accepted() { return transform != null; }
        public int arms() { return progress.length; }
        public double progress(int i) { return progress[i]; }
    }

    /**
     * values holds model output at the current progress, samples and other the output at the low
     * and high ends of a difference interval; derivatives is rows by arms, row-major, and matrix
     * is the augmented arms by arms+1 system.
     */
    public static final class Workspace {
        private final int pairs, arms, rows;
        /**
         * Reset by each solve that passes the argument checks, then incremented by every model
         * call, failed ones included.
         */
        private int evaluations;
        private final double[] values, trialValues, samples, other;
        private final double[] residual, trialResidual, derivatives, matrix, step;
        private final double[] progress, trial;

        public Workspace(int pairs, int arms) {
            if (pairs < 1 || pairs > MAX_PAIRS || arms < 0 || arms > MAX_ARMS)
                throw new IllegalArgumentException("Coupler fit exceeds bounded dimensions");
            this.pairs = pairs;
            this.arms = arms;
            this.rows = pairs * 3;
            this.values = new double[pairs * 6];
            this.trialValues = new double[pairs * 6];
            this.samples = new double[pairs * 6];
            this.other = new double[pairs * 6];
            this.residual = new double[rows];
            this.trialResidual = new double[rows];
            this.derivatives = new double[rows * arms];
            this.matrix = new double[arms * (arms + 1)];
            this.step = new double[arms];
            this.progress = new double[arms];
            this.trial = new double[arms];
        }

        public int evaluations() { return evaluations; }
        /**
         * Estimates retained memory as eight bytes per array element plus a fixed 256 bytes.
         */
        public long retainedBytes() {
            return 32L * 8L + 8L * (values.length + trialValues.length
                    + samples.length + other.length + residual.length
                    + trialResidual.length + derivatives.length + matrix.length
                    + step.length + progress.length + trial.length);
        }
    }

    public static Result solve(Model model, Stroke[] strokes, RigidTransform initial,
                               Workspace ws) {
        if (model == null || ws == null || strokes == null
                || strokes.length != ws.arms) {
            return refused(Failure.COUNT, 0, Double.NaN);
        }
        // Reset before any model call so evaluations() reports only this solve.
        ws.evaluations = 0;
        if (!rotation(initial)) return refused(Failure.FRAME, 0, Double.NaN);
        for (int i = 0; i < strokes.length; i++) {
            Stroke s = strokes[i];
            if (s == null || !Double.isFinite(s.min) || !Double.isFinite(s.max)
                    || !Double.isFinite(s.requested) || s.min < 0 || s.max > 1
                    || s.min > s.max || s.requested < s.min
                    || s.requested > s.max) {
                return refused(Failure.STROKE, 0, Double.NaN);
            }
            // The requested values seed the search; an arm with min equal to max keeps that value,
            // since its interval is empty and its trials are clamped.
            ws.progress[i] = s.requested;
        }
        if (!evaluate(model, ws, ws.progress, ws.values)) {
            return refused(Failure.MODEL, 0, Double.NaN);
        }
        // With a single pair the centred residual is always zero, so error is 0, the loop never
        // runs and the fit is accepted at once.
        double error = residual(ws.values, initial.r, ws.residual, ws.pairs);
        int iteration = 0;
        // With zero arms there is nothing to adjust, so the starting error alone decides between
        // acceptance and UNSATISFIED.
        while (iteration < MAX_ITERATIONS && error > EPS && ws.arms != 0) {
            for (int arm = 0; arm < ws.arms; arm++) {
                double current = ws.progress[arm];
                // Difference interval around the current progress, clamped to the stroke.
                double low = Math.max(strokes[arm].min, current - 1.0e-5);
                double high = Math.min(strokes[arm].max, current + 1.0e-5);
                // Zero width happens only when min equals max. Example: current 1.0 with max 1.0
                // gives low 0.99999 and high 1.0, a one-sided interval of width 1e-5.
                if (high == low) {
                    for (int row = 0; row < ws.rows; row++)
                        ws.derivatives[row * ws.arms + arm] = 0.0;
                    continue;
                }
                // Only this arm moves, so the column measures its effect alone; restoring current
                // is needed before the next arm is sampled.
                ws.progress[arm] = low;
                boolean ok = evaluate(model, ws, ws.progress, ws.samples);
                ws.progress[arm] = high;
                // Non-short-circuit and, so both ends are evaluated and counted even if the first
                // fails.
                ok &= evaluate(model, ws, ws.progress, ws.other);
                ws.progress[arm] = current;
                if (!ok) return refused(Failure.MODEL, iteration, error);
                double meanX = 0, meanY = 0, meanZ = 0;
                double[] r = initial.r;
                // Change in the raw residual, local minus R times coupler, between the high and
                // low samples of this pair.
                for (int pair = 0; pair < ws.pairs; pair++) {
                    int b = pair * 6;
                    double dx = ws.other[b] - ws.samples[b]
                            - (r[0] * (ws.other[b + 3] - ws.samples[b + 3])
                            + r[1] * (ws.other[b + 4] - ws.samples[b + 4])
                            + r[2] * (ws.other[b + 5] - ws.samples[b + 5]));
                    double dy = ws.other[b + 1] - ws.samples[b + 1]
                            - (r[3] * (ws.other[b + 3] - ws.samples[b + 3])
                            + r[4] * (ws.other[b + 4] - ws.samples[b + 4])
                            + r[5] * (ws.other[b + 5] - ws.samples[b + 5]));
                    double dz = ws.other[b + 2] - ws.samples[b + 2]
                            - (r[6] * (ws.other[b + 3] - ws.samples[b + 3])
                            + r[7] * (ws.other[b + 4] - ws.samples[b + 4])
                            + r[8] * (ws.other[b + 5] - ws.samples[b + 5]));
                    int row = pair * 3;
                    ws.derivatives[row * ws.arms + arm] = dx;
                    ws.derivatives[(row + 1) * ws.arms + arm] = dy;
                    ws.derivatives[(row + 2) * ws.arms + arm] = dz;
                    meanX += dx;
                    meanY += dy;
                    meanZ += dz;
                }
                // Subtracting the mean change gives the change of the centred residual that
                // residual measures; dividing by the width makes it a slope per unit of progress.
                meanX /= ws.pairs;
                meanY /= ws.pairs;
                meanZ /= ws.pairs;
                for (int pair = 0; pair < ws.pairs; pair++) {
                    int row = pair * 3;
                    ws.derivatives[row * ws.arms + arm] =
                            (ws.derivatives[row * ws.arms + arm] - meanX)
                                    / (high - low);
                    ws.derivatives[(row + 1) * ws.arms + arm] =
                            (ws.derivatives[(row + 1) * ws.arms + arm] - meanY)
                                    / (high - low);
                    ws.derivatives[(row + 2) * ws.arms + arm] =
                            (ws.derivatives[(row + 2) * ws.arms + arm] - meanZ)
                                    / (high - low);
                }
            }
            residual(ws.values, initial.r, ws.residual, ws.pairs);
            // Builds (JᵀJ + 1e-10·I) step = −Jᵀ residual, one augmented row per arm with the
            // right-hand side in its last column.
            for (int left = 0; left < ws.arms; left++) {
                double rhs = 0.0;
                for (int row = 0; row < ws.rows; row++)
                    rhs -= ws.derivatives[row * ws.arms + left] * ws.residual[row];
                for (int right = 0; right < ws.arms; right++) {
                    // A zero derivative column leaves a diagonal of 1e-10, above the 1e-18 pivot
                    // limit in linear, so that arm simply gets a zero step.
                    double value = left == right ? 1e-10 : 0.0;
                    for (int row = 0; row < ws.rows; row++)
                        value += ws.derivatives[row * ws.arms + left]
                                * ws.derivatives[row * ws.arms + right];
                    ws.matrix[left * (ws.arms + 1) + right] = value;
                }
                ws.matrix[left * (ws.arms + 1) + ws.arms] = rhs;
            }
            // A singular system or non-finite step ends the search, and the current error then
            // decides the outcome.
            if (!linear(ws)) break;
            boolean improved = false;
            // Tries 1, 1/2, ... 1/128 of the step, eight fractions, each trial clamped into its
            // arm's stroke.
            for (double fraction = 1.0; fraction >= 0.0078125; fraction *= 0.5) {
                for (int arm = 0; arm < ws.arms; arm++) {
                    ws.trial[arm] = Math.max(strokes[arm].min,
                            Math.min(strokes[arm].max,
                                    ws.progress[arm] + fraction * ws.step[arm]));
                }
                // Unlike derivative sampling, a failed trial only skips to the next fraction.
                if (!evaluate(model, ws, ws.trial, ws.trialValues)) continue;
                double trialError = residual(ws.trialValues, initial.r,
                        ws.trialResidual, ws.pairs);
                // Needs a strict decrease; the accepted trial becomes the current state, so the
                // next iteration differentiates around it.
                if (trialError < error) {
                    System.arraycopy(ws.trial, 0, ws.progress, 0, ws.arms);
                    System.arraycopy(ws.trialValues, 0, ws.values, 0,
                            ws.values.length);
                    System.arraycopy(ws.trialResidual, 0, ws.residual, 0, ws.rows);
                    error = trialError;
                    improved = true;
                    break;
                }
            }
            if (!improved) break;
            iteration++;
        }
        if (error > EPS) return refused(Failure.UNSATISFIED, iteration, error);
        // The translation is the mean of local minus R times coupler; one pair with local (1,2,3)
        // and coupler (0,0,0) gives (1,2,3).
        double meanX = 0, meanY = 0, meanZ = 0;
        double[] r = initial.r;
        for (int pair = 0; pair < ws.pairs; pair++) {
            int b = pair * 6;
            meanX += ws.values[b] - r[0] * ws.values[b + 3]
                    - r[1] * ws.values[b + 4] - r[2] * ws.values[b + 5];
            meanY += ws.values[b + 1] - r[3] * ws.values[b + 3]
                    - r[4] * ws.values[b + 4] - r[5] * ws.values[b + 5];
            meanZ += ws.values[b + 2] - r[6] * ws.values[b + 3]
                    - r[7] * ws.values[b + 4] - r[8] * ws.values[b + 5];
        }
        // progress is cloned because the next solve on this workspace overwrites ws.progress.
        return new Result(new RigidTransform(r, meanX / ws.pairs,
                meanY / ws.pairs, meanZ / ws.pairs), null,
                ws.progress.clone(), iteration, error);
    }

    private static boolean evaluate(Model m, Workspace ws, double[] progress,
                                    double[] out) {
        ws.evaluations++;
        // The NaN prefill makes any slot the model leaves unwritten fail the finite check below.
        for (int i = 0; i < out.length; i++) out[i] = Double.NaN;
        if (!m.evaluate(progress, out)) return false;
        for (double value : out)
            if (!Double.isFinite(value) || Math.abs(value) > 1.0e6) return false;
        return true;
    }

    /**
     * Writes centred residuals, three per pair, into out and returns the largest length. Example:
     * raw residuals (0,0,0) and (2,0,0) have mean (1,0,0), centre to (−1,0,0) and (1,0,0), and
     * return 1.
     */
    private static double residual(double[] values, double[] r,
                                   double[] out, int pairs) {
        double meanX = 0, meanY = 0, meanZ = 0;
        for (int pair = 0; pair < pairs; pair++) {
            int b = pair * 6;
            int row = pair * 3;
            meanX += out[row] = values[b] - r[0] * values[b + 3]
                    - r[1] * values[b + 4] - r[2] * values[b + 5];
            meanY += out[row + 1] = values[b + 1] - r[3] * values[b + 3]
                    - r[4] * values[b + 4] - r[5] * values[b + 5];
            meanZ += out[row + 2] = values[b + 2] - r[6] * values[b + 3]
                    - r[7] * values[b + 4] - r[8] * values[b + 5];
        }
        meanX /= pairs; meanY /= pairs; meanZ /= pairs;
        double max = 0.0;
        for (int pair = 0; pair < pairs; pair++) {
            int row = pair * 3;
            out[row] -= meanX; out[row + 1] -= meanY; out[row + 2] -= meanZ;
            max = Math.max(max, Math.sqrt(out[row] * out[row]
                    + out[row + 1] * out[row + 1] + out[row + 2] * out[row + 2]));
        }
        return max;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on ws.matrix, leaving the solution in the
     * last column and copying it to ws.step.
     */
    private static boolean linear(Workspace ws) {
        int n = ws.arms;
        int stride = n + 1;
        for (int pivot = 0; pivot < n; pivot++) {
            int best = pivot;
            for (int row = pivot + 1; row < n; row++) {
                if (Math.abs(ws.matrix[row * stride + pivot])
                        > Math.abs(ws.matrix[best * stride + pivot])) best = row;
            }
            // Returns false when the best remaining pivot is below 1e-18, treating the system as
            // singular.
            if (Math.abs(ws.matrix[best * stride + pivot]) < 1.0e-18) return false;
            if (best != pivot) {
                for (int col = pivot; col <= n; col++) {
                    double t = ws.matrix[pivot * stride + col];
                    ws.matrix[pivot * stride + col] = ws.matrix[best * stride + col];
                    ws.matrix[best * stride + col] = t;
                }
            }
            double div = ws.matrix[pivot * stride + pivot];
            // Columns left of the pivot are already zero in this row, so scaling starts at the
            // pivot.
            for (int col = pivot; col <= n; col++) ws.matrix[pivot * stride + col] /= div;
            for (int row = 0; row < n; row++) {
                if (row == pivot) continue;
                double factor = ws.matrix[row * stride + pivot];
                for (int col = pivot; col <= n; col++) {
                    ws.matrix[row * stride + col] -= factor
                            * ws.matrix[pivot * stride + col];
                }
            }
        }
        for (int i = 0; i < n; i++) {
            ws.step[i] = ws.matrix[i * stride + n];
            if (!Double.isFinite(ws.step[i])) return false;
        }
        return true;
    }

    /**
     * Accepts only a non-null frame whose columns are orthonormal and whose determinant is +1,
     * each within 1e-8.
     */
    private static boolean rotation(RigidTransform t) {
        if (t == null) return false;
        double[] m = t.r;
        for (double v : m) if (!Double.isFinite(v)) return false;
        for (int row = 0; row < 3; row++) for (int col = row; col < 3; col++) {
            double dot = m[row] * m[col] + m[3 + row] * m[3 + col]
                    + m[6 + row] * m[6 + col];
            if (Math.abs(dot - (row == col ? 1 : 0)) > 1.0e-8) return false;
        }
        double det = m[0] * (m[4] * m[8] - m[5] * m[7])
                - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6]);
        return Math.abs(det - 1.0) < 1.0e-8;
    }

    /**
     * The empty progress array keeps Result.arms() at zero for any refusal.
     */
    private static Result refused(Failure failure, int iterations, double error) {
        return new Result(null, failure, new double[0], iterations, error);
    }

    private CouplerArmConstraint() {}
}
