/*
 * Solves the rotations and positions of rigid bodies joined by links so that each link's two
 * anchor points meet, while the phases of free arms move within their strokes. A caller builds a
 * Workspace once per graph and arm count. The Workspace finds a breadth-first spanning tree from
 * the root and lists the remaining links, whose closure errors become the residual rows. solve
 * validates its inputs, seeds the rotations and builds one column per unknown. It then runs damped
 * Gauss-Newton with finite-difference Jacobians and a halving line search. Model calls, residual
 * evaluations and the linear solve are charged to the workspace's work counter, and only an
 * accepted solve copies its state into the immutable Result.
 */
package com.evmevel.physics;

import java.util.Arrays;
import java.util.Objects;

/**
 * Solves closed-chain poses from the declared graph model with a damped
 * Gauss-Newton iteration.  Free arm phases and the rotations of non-root
 * bodies are the unknowns; their Jacobian columns come from centred finite
 * differences, and the residual is the closure error of the links left out of
 * a spanning tree of the graph.  All evaluations and linear algebra are
 * metered against the workspace's work limit.
 */
public final class CouplerPoseConstraint {
    /** Maximum accepted closure residual norm. */
    public static final double EPSILON = 1.0e-7;
    /**
     * Upper bound on Gauss-Newton iterations; an iteration whose linear solve fails still counts
     * toward it.
     */
    public static final int MAX_ITERATIONS = 32;
    /**
     * Cap on residual evaluations per solve, checked in evaluate; reaching it is reported as
     * BUDGET, not UNSAT.
     */
    public static final int MAX_EVALUATIONS = 8192;
    /** Default work ceiling; callers may choose a ceiling between one and {@link #MAX_WORK_OPS}. */
    public static final long DEFAULT_WORK_OPS = 8_000_000L;
    /**
     * Largest work limit the Workspace constructor accepts.
     */
    public static final long MAX_WORK_OPS = 64_000_000L;

    /**
     * FRAME marks malformed input, a rejected seed or model output, or a non-finite or
     * out-of-range state; UNSAT marks a solve that did not reach EPSILON; BUDGET marks an
     * exhausted work limit or evaluation cap.
     */
    public enum Failure { FRAME, UNSAT, BUDGET }

    /** Immutable copy of a solve's outcome; per-call state is in {@link Workspace}. */
    public static final class Result {
        /**
         * Null exactly when the solve was accepted.
         */
        public final Failure failure;
        public final int iterations;
        public final int evaluations;
        public final int modelEvaluations;
        public final long workOps;
        /**
         * For accepted results, the largest closure error over all links; otherwise the last
         * residual error reached, or NaN when the solve stopped before computing one.
         */
        public final double error;
        /**
         * Empty for rejected results, so arms() and bodies() return zero and the indexed accessors
         * throw.
         */
        private final double[] phases, rotations, positions;

        private Result(Failure failure, Workspace workspace, int iterations,
                double error, boolean accepted) {
            this.failure = failure;
            this.iterations = iterations;
            // Counters are read from the workspace at construction, so they cover the whole call;
            // with a null workspace they are zero.
            evaluations = workspace == null ? 0 : workspace.evaluations;
            modelEvaluations = workspace == null ? 0 : workspace.modelEvaluations;
            workOps = workspace == null ? 0L : workspace.ops;
            this.error = error;
            // The state is cloned only on acceptance, so a rejected result built with a null
            // workspace never dereferences it here.
            phases = accepted ? workspace.phase.clone() : EMPTY;
            rotations = accepted ? workspace.rotation.clone() : EMPTY;
            positions = accepted ? workspace.position.clone() : EMPTY;
        }
        public boolean accepted() { return failure == null; }
        public int arms() { return phases.length; }
        /**
         * Positions hold three coordinates per body, so six entries mean two bodies.
         */
        public int bodies() { return positions.length / 3; }
        public double phase(int arm) { return phases[arm]; }
        /** Same value as {@link #phase(int)}. */
        public double progress(int arm) { return phase(arm); }
        /**
         * Rotations are stored row-major with nine entries per body; the body index is checked
         * only by the array bound.
         */
        public double rotation(int body, int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) throw new IndexOutOfBoundsException();
            return rotations[body * 9 + row * 3 + column];
        }
        public double translation(int body, int axis) {
            if (axis < 0 || axis > 2) throw new IndexOutOfBoundsException();
            return positions[body * 3 + axis];
        }
        /**
         * Copies the body's nine rotation entries into a new array, so the stored array is not
         * handed out.
         */
        public RigidTransform transform(int body) {
            double[] r = new double[9];
            System.arraycopy(rotations, body * 9, r, 0, 9);
            return new RigidTransform(r, positions[body * 3], positions[body * 3 + 1],
                    positions[body * 3 + 2]);
        }
    }
    private static final double[] EMPTY = new double[0];

    /** Caller-retained compact workspace sized for one configuration/arm count. */
    public static final class Workspace {
        private final CouplerGraphConstraint.Graph graph;
        private final int arms, rows, capacity;
        private final long limit;
        /**
         * traversal is breadth-first order from the root; parent and edge give each body's tree
         * parent and connecting link; nonTree lists the links outside the tree. kind and index
         * describe each column: kind 0 is the phase of arm index, and kinds 1 to 3 are rotations
         * of body index about axes 0 to 2.
         */
        private final int[] traversal, parent, edge, nonTree, kind, index;
        /**
         * False when some body cannot be reached from the root; solve then rejects with FRAME.
         */
        private final boolean connected;
        private final double[] phase, min, max, trialPhase, modelInput;
        private final double[] rotation, trialRotation, backup, points, tempPoints;
        private final double[] trialPoints, delta, position, residual, low, high, trialResidual;
        /**
         * jacobian is rows by capacity with a row stride of capacity; matrix holds the augmented
         * normal system with a stride of columns plus one.
         */
        private final double[] jacobian, matrix, step;
        private int columns, evaluations, modelEvaluations;
        private long ops;
        /**
         * busy guards against re-entrant use, for example a model that calls solve with this same
         * workspace. budget records that the last failure came from the work limit or the
         * evaluation cap.
         */
        private boolean busy, budget;

        public Workspace(CouplerGraphConstraint.Graph graph, int arms) {
            this(graph, arms, DEFAULT_WORK_OPS);
        }
        public Workspace(CouplerGraphConstraint.Graph graph, int arms, long workLimit) {
            this.graph = Objects.requireNonNull(graph);
            // The arm count is limited to 0 through 64, and the work limit to 1 through
            // MAX_WORK_OPS.
            if (arms < 0 || arms > 64 || workLimit < 1L || workLimit > MAX_WORK_OPS)
                throw new IllegalArgumentException("Pose workspace bounds");
            this.arms = arms;
            limit = workLimit;
            int bodies = graph.bodies, links = graph.links();
            parent = new int[bodies];
            edge = new int[bodies];
            traversal = new int[bodies];
            // -1 marks an unvisited body; the root is its own parent, so it is never entered
            // again.
            Arrays.fill(parent, -1);
            boolean[] tree = new boolean[links];
            int visited = 0;
            parent[graph.root] = graph.root;
            traversal[visited++] = graph.root;
            // Breadth-first search over links: the first link that reaches an unvisited body
            // becomes its tree edge, so traversal lists each parent before its children. Links
            // that reach an already visited body, including self-loops and repeated pairs, stay
            // out of the tree.
            for (int cursor = 0; cursor < visited; cursor++) {
                int body = traversal[cursor];
                for (int i = 0; i < links; i++) {
                    CouplerGraphConstraint.Link l = graph.link(i);
                    int other = l.first == body ? l.second : l.second == body ? l.first : -1;
                    if (other < 0 || parent[other] >= 0) continue;
                    parent[other] = body;
                    edge[other] = i;
                    tree[i] = true;
                    traversal[visited++] = other;
                }
            }
            // A disconnected graph still gets a workspace, but solve refuses it.
            connected = visited == bodies;
            int nonTreeLinks = 0;
            for (boolean x : tree) if (!x) ++nonTreeLinks;
            nonTree = new int[nonTreeLinks];
            for (int i = 0, k = 0; i < links; i++) if (!tree[i]) nonTree[k++] = i;
            // Each non-tree link contributes three residual rows, one per axis. A tree-shaped
            // graph has none, so its error starts at 0 and solve skips the iteration loop.
            rows = nonTreeLinks * 3;
            // One phase column per arm plus three rotation columns per non-root body bound the
            // column count; for example, 2 arms and 4 bodies give 11. Actuated arms leave their
            // slots unused.
            capacity = arms + 3 * (bodies - 1);
            kind = new int[capacity];
            index = new int[capacity];
            phase = new double[arms]; min = new double[arms]; max = new double[arms];
            trialPhase = new double[arms]; modelInput = new double[arms];
            rotation = new double[bodies * 9]; trialRotation = new double[bodies * 9];
            backup = new double[9];
            // The model writes six values per link: an anchor point in the first body's frame,
            // then one in the second body's frame.
            points = new double[links * 6]; tempPoints = new double[links * 6];
            trialPoints = new double[links * 6]; delta = new double[links * 3];
            position = new double[bodies * 3];
            residual = new double[rows]; low = new double[rows]; high = new double[rows];
            trialResidual = new double[rows];
            jacobian = new double[rows * capacity]; matrix = new double[capacity * (capacity + 1)];
            step = new double[capacity];
        }
        public long workOps() { return ops; }
        public int evaluations() { return evaluations; }
        public int modelEvaluations() { return modelEvaluations; }
        public long workLimit() { return limit; }
        /**
         * An estimate: 1024 bytes of overhead plus four bytes per int entry and eight bytes per
         * double entry.
         */
        public long retainedBytes() {
            return 1024L + 4L * (traversal.length + parent.length + edge.length + nonTree.length
                    + kind.length + index.length) + 8L * (phase.length + min.length + max.length
                    + trialPhase.length + modelInput.length + rotation.length + trialRotation.length
                    + backup.length + points.length + tempPoints.length + trialPoints.length
                    + delta.length + position.length + residual.length + low.length + high.length
                    + trialResidual.length + jacobian.length + matrix.length + step.length);
        }
    }

    /**
     * Requires a workspace built for this exact graph instance, strokes and actuated flags sized
     * to its arm count, and one proper rotation seed per body. Only the finiteness of the seeds'
     * translations is checked.
     */
    public static Result solve(CouplerGraphConstraint.Model model, CouplerGraphConstraint.Graph graph,
            CouplerArmConstraint.Stroke[] strokes, boolean[] actuated,
            RigidTransform[] rotationSeed, Workspace workspace) {
        // Without a workspace there are no counters to fill, so a FRAME result with zero counters
        // comes back and busy is never set.
        if (workspace == null) return new Result(Failure.FRAME, null, 0, Double.NaN, false);
        // Thrown before the try block, so an outer call's finally still clears busy.
        if (workspace.busy) throw new IllegalStateException("Recursive pose solve");
        workspace.busy = true;
        try {
            // Counters and the column list are reset on each call, which lets the workspace be
            // reused.
            workspace.ops = 0L;
            workspace.evaluations = 0;
            workspace.modelEvaluations = 0;
            workspace.budget = false;
            workspace.columns = 0;
            // graph is compared by reference with the graph the workspace was built from.
            if (model == null || graph != workspace.graph || strokes == null
                    || strokes.length != workspace.arms || actuated == null
                    || actuated.length != workspace.arms
                    || rotationSeed == null || rotationSeed.length != graph.bodies
                    || !workspace.connected)
                return fail(workspace, Failure.FRAME, 0, Double.NaN);
            // Up-front charge for setup, scaled by the numbers of bodies and arms.
            if (!spend(workspace, 256L + 128L * graph.bodies + 16L * workspace.arms))
                return fail(workspace, Failure.BUDGET, 0, Double.NaN);
            // Rotation columns are added first, three per non-root body in body order. The line
            // search walks step in this same order, so this ordering must be kept.
            for (int body = 0; body < graph.bodies; body++) {
                RigidTransform t = rotationSeed[body];
                if (!proper(t)) return fail(workspace, Failure.FRAME, 0, Double.NaN);
                System.arraycopy(t.r, 0, workspace.rotation, body * 9, 9);
                if (body == graph.root) continue;
                for (int axis = 0; axis < 3; axis++) {
                    workspace.kind[workspace.columns] = 1 + axis;
                    workspace.index[workspace.columns++] = body;
                }
            }
            // The root's seed is validated but then replaced by identity. The root has no columns,
            // so its rotation stays identity, just as its position stays at the origin.
            Arrays.fill(workspace.rotation, graph.root * 9, graph.root * 9 + 9, 0.0);
            for (int axis = 0; axis < 3; axis++)
                workspace.rotation[graph.root * 9 + axis * 3 + axis] = 1.0;
            for (int arm = 0; arm < workspace.arms; arm++) {
                CouplerArmConstraint.Stroke s = strokes[arm];
                // Each stroke must be finite and satisfy 0 <= min <= requested <= max <= 1.
                if (s == null || !finite(s.min) || !finite(s.max) || !finite(s.requested)
                        || s.min < 0.0 || s.max > 1.0 || s.min > s.max
                        || s.requested < s.min || s.requested > s.max)
                    return fail(workspace, Failure.FRAME, 0, Double.NaN);
                workspace.phase[arm] = s.requested;
                // Actuated arms are pinned to their requested progress; the
                // others may move anywhere inside their stroke.
                workspace.min[arm] = actuated[arm] ? s.requested : s.min;
                workspace.max[arm] = actuated[arm] ? s.requested : s.max;
                // An arm with no room to move gets no column. For example, an actuated arm with
                // requested 0.4 gets min = max = 0.4.
                if (workspace.min[arm] != workspace.max[arm]) {
                    workspace.kind[workspace.columns] = 0;
                    workspace.index[workspace.columns++] = arm;
                }
            }
            // Initial model and residual for the seeded state. A failure caused by spend or the
            // evaluation cap reports BUDGET, and any other failure reports FRAME.
            if (!model(model, workspace, workspace.phase, workspace.points)
                    || !evaluate(workspace, workspace.rotation, workspace.points, workspace.residual)) {
                Failure f = workspace.budget ? Failure.BUDGET : Failure.FRAME;
                return fail(workspace, f, 0, Double.NaN);
            }
            // e is the largest residual norm over the non-tree links. damping falls tenfold after
            // a successful step, to no less than 1e-12, and rises a hundredfold after a failed
            // linear solve or line search.
            double e = error(workspace.residual), damping = 1.0e-8;
            int iterations = 0;
            while (iterations < MAX_ITERATIONS && e > EPSILON) {
                // A nonzero residual with nothing free to vary cannot be reduced.
                if (workspace.columns == 0) return fail(workspace, Failure.UNSAT, iterations, e);
                // Estimated cost of forming and solving the normal equations; for example, 6 rows
                // and 4 columns give 4*6*4*5 + 4*64 = 736. It is checked before the Jacobian so an
                // unaffordable solve stops early, but it is charged only at the spend after the
                // Jacobian, which spends first.
                long normalWork = 4L * workspace.rows * workspace.columns
                        * (workspace.columns + 1) + 4L * workspace.columns * workspace.columns
                        * workspace.columns;
                if (normalWork > workspace.limit - workspace.ops)
                    return fail(workspace, Failure.BUDGET, iterations, e);
                for (int c = 0; c < workspace.columns; c++) {
                    int requestedIndex = workspace.index[c];
                    int requestedKind = workspace.kind[c];
                    if (requestedKind == 0) {
                        // Phase column: the phase is moved 1e-5 each way, clipped to the arm's
                        // range, and the model is re-run for each side.
                        double old = workspace.phase[requestedIndex];
                        double lo = Math.max(workspace.min[requestedIndex], old - 1.0e-5);
                        double hi = Math.min(workspace.max[requestedIndex], old + 1.0e-5);
                        boolean ok = true;
                        workspace.phase[requestedIndex] = lo;
                        ok = ok && model(model, workspace, workspace.phase, workspace.tempPoints)
                                && evaluate(workspace, workspace.rotation, workspace.tempPoints, workspace.low);
                        workspace.phase[requestedIndex] = hi;
                        ok = ok && model(model, workspace, workspace.phase, workspace.tempPoints)
                                && evaluate(workspace, workspace.rotation, workspace.tempPoints, workspace.high);
                        // Restored before the failure check, so the stored phase is not left
                        // perturbed.
                        workspace.phase[requestedIndex] = old;
                        if (!ok) {
                            Failure f = workspace.budget ? Failure.BUDGET : Failure.FRAME;
                            return fail(workspace, f, iterations, e);
                        }
                        if (!spend(workspace, 6L * workspace.rows))
                            return fail(workspace, Failure.BUDGET, iterations, e);
                        // Centred difference, one-sided where the stroke bound clips it.
                        double width = hi - lo;
                        // width is positive because this column exists only when min < max. For
                        // example, old 0.999995 with max 1 gives lo 0.999985, hi 1.0 and width
                        // 1.5e-5.
                        for (int r = 0; r < workspace.rows; r++)
                            workspace.jacobian[r * workspace.capacity + c] =
                                    (workspace.high[r] - workspace.low[r]) / width;
                    } else {
                        // Rotation column: the body's rotation is pre-multiplied by a turn of
                        // ±1e-5 radians about the column's axis and restored from backup
                        // afterwards. The current link points are reused because no phase changes.
                        int base = requestedIndex * 9;
                        System.arraycopy(workspace.rotation, base, workspace.backup, 0, 9);
                        rotate(workspace.rotation, base, workspace.backup, 0, requestedKind - 1, -1.0e-5);
                        boolean ok = evaluate(workspace, workspace.rotation, workspace.points, workspace.low);
                        rotate(workspace.rotation, base, workspace.backup, 0, requestedKind - 1, 1.0e-5);
                        ok = ok && evaluate(workspace, workspace.rotation, workspace.points, workspace.high);
                        System.arraycopy(workspace.backup, 0, workspace.rotation, base, 9);
                        if (!ok) {
                            Failure f = workspace.budget ? Failure.BUDGET : Failure.FRAME;
                            return fail(workspace, f, iterations, e);
                        }
                        if (!spend(workspace, 6L * workspace.rows))
                            return fail(workspace, Failure.BUDGET, iterations, e);
                        // The divisor is exactly 2e-5 because rotations have no bounds that could
                        // clip the difference.
                        for (int r = 0; r < workspace.rows; r++)
                            workspace.jacobian[r * workspace.capacity + c] =
                                    (workspace.high[r] - workspace.low[r]) / 2.0e-5;
                    }
                }
                if (!spend(workspace, normalWork))
                    return fail(workspace, Failure.BUDGET, iterations, e);
                // The normal equations (J^T J + damping I) step = -J^T r are written row by row
                // into the augmented matrix with n+1 columns.
                int n = workspace.columns, aug = n + 1;
                for (int j = 0; j < n; j++) {
                    double cursor = 0.0;
                    for (int r = 0; r < workspace.rows; r++)
                        cursor -= workspace.jacobian[r * workspace.capacity + j] * workspace.residual[r];
                    for (int k = 0; k < n; k++) {
                        double sum = j == k ? damping : 0.0;
                        for (int r = 0; r < workspace.rows; r++)
                            sum += workspace.jacobian[r * workspace.capacity + j]
                                    * workspace.jacobian[r * workspace.capacity + k];
                        workspace.matrix[j * aug + k] = sum;
                    }
                    workspace.matrix[j * aug + n] = cursor;
                }
                // A singular or non-finite system uses up an iteration and is retried with heavier
                // damping.
                if (!linear(workspace)) { damping *= 100.0; ++iterations; continue; }
                boolean improved = false;
                // Backtracking over the scales 1, 1/2, ..., 1/256: nine trials, since 1/512 falls
                // below 0.0039. The first trial that lowers the error is kept.
                for (double scale = 1.0; scale >= 0.0039; scale *= 0.5) {
                    if (!spend(workspace, 256L * graph.bodies + 16L * workspace.arms + 16L * n))
                        return fail(workspace, Failure.BUDGET, iterations, e);
                    System.arraycopy(workspace.phase, 0, workspace.trialPhase, 0, workspace.arms);
                    System.arraycopy(workspace.rotation, 0, workspace.trialRotation, 0,
                            workspace.rotation.length);
                    boolean phaseMoved = false;
                    for (int j = 0; j < n; j++) {
                        if (workspace.kind[j] != 0) continue;
                        int i = workspace.index[j];
                        // Phases are clamped into their range, so a clamped step may leave a phase
                        // where it was.
                        workspace.trialPhase[i] = Math.max(workspace.min[i],
                                Math.min(workspace.max[i], workspace.phase[i] + scale * workspace.step[j]));
                        phaseMoved |= workspace.trialPhase[i] != workspace.phase[i];
                    }
                    // step entries 0 through 3(bodies-1)-1 hold the rotation steps in the body
                    // order solve used to add them.
                    for (int body = 0, j = 0; body < graph.bodies; body++) {
                        if (body == graph.root) continue;
                        double rx = workspace.step[j++], ry = workspace.step[j++], rz = workspace.step[j++];
                        double length = Math.sqrt(rx * rx + ry * ry + rz * rz);
                        // Each body's rotation step is capped at 0.35 radians before scaling: a
                        // step of length 0.7 becomes 0.35 at scale 1 and 0.175 at scale 1/2. The
                        // trial rotation is the exponential of the step times the current
                        // rotation.
                        if (length > 0.35) { double q = 0.35 / length; rx *= q; ry *= q; rz *= q; }
                        rx *= scale; ry *= scale; rz *= scale;
                        if (!exp(workspace.trialRotation, body * 9, workspace.rotation, body * 9,
                                rx, ry, rz)) return fail(workspace, Failure.FRAME, iterations, e);
                    }
                    // When no phase moved, the current points are reused and no model call is
                    // made.
                    double[] trialPoints = workspace.points;
                    if (phaseMoved) {
                        if (!model(model, workspace, workspace.trialPhase, workspace.trialPoints))
                            return fail(workspace, workspace.budget ? Failure.BUDGET : Failure.FRAME, iterations, e);
                        trialPoints = workspace.trialPoints;
                    }
                    if (!evaluate(workspace, workspace.trialRotation, trialPoints, workspace.trialResidual))
                        return fail(workspace, workspace.budget ? Failure.BUDGET : Failure.FRAME, iterations, e);
                    double trial = error(workspace.trialResidual);
                    // Only a strict decrease is accepted. The trial arrays then become the current
                    // state, and points are copied only when the model was re-run.
                    if (trial < e) {
                        System.arraycopy(workspace.trialPhase, 0, workspace.phase, 0, workspace.arms);
                        System.arraycopy(workspace.trialRotation, 0, workspace.rotation, 0, workspace.rotation.length);
                        if (phaseMoved)
                            System.arraycopy(workspace.trialPoints, 0, workspace.points, 0, workspace.points.length);
                        System.arraycopy(workspace.trialResidual, 0, workspace.residual, 0, workspace.rows);
                        e = trial;
                        improved = true;
                        damping = Math.max(1.0e-12, damping * .1);
                        break;
                    }
                }
                // When no scale helped, the state is kept and the damping rises a hundredfold,
                // which shortens the next step.
                if (!improved) damping *= 100.0;
                ++iterations;
            }
            // The loop ended at the iteration cap with the error still above EPSILON.
            if (e > EPSILON) return fail(workspace, Failure.UNSAT, iterations, e);
            // Rebuild positions and link deltas from the accepted state.
            if (!evaluate(workspace, workspace.rotation, workspace.points, workspace.residual))
                return fail(workspace, workspace.budget ? Failure.BUDGET : Failure.FRAME, iterations, e);
            // Check closure over every link, tree links included.
            if (!spend(workspace, 12L * graph.links()))
                return fail(workspace, Failure.BUDGET, iterations, e);
            // Each link's error is the world-space distance between its two anchor points, and the
            // largest of these is reported as the result's error instead of e.
            double max = 0.0;
            for (int edge = 0; edge < graph.links(); edge++) {
                CouplerGraphConstraint.Link l = graph.link(edge);
                double sq = 0.0;
                for (int axis = 0; axis < 3; axis++) {
                    double d = workspace.position[l.second * 3 + axis]
                            - workspace.position[l.first * 3 + axis]
                            - workspace.delta[edge * 3 + axis];
                    sq += d * d;
                }
                max = Math.max(max, Math.sqrt(sq));
            }
            if (max > EPSILON) return fail(workspace, Failure.UNSAT, iterations, max);
            return new Result(null, workspace, iterations, max, true);
        } finally {
            // Cleared even when the model throws, so the workspace stays usable.
            workspace.busy = false;
        }
    }

    /**
     * Compares cost with limit - ops instead of adding, so a huge cost cannot overflow. On failure
     * it sets the budget flag and leaves ops unchanged.
     */
    private static boolean spend(Workspace w, long cost) {
        if (cost < 0L || cost > w.limit - w.ops) { w.budget = true; return false; }
        w.ops += cost;
        return true;
    }

    /** Calls the model on a copy of the phases; rejects altered input and non-finite or oversized output. */
    private static boolean model(CouplerGraphConstraint.Model model, Workspace workspace,
            double[] phase, double[] output) {
        if (!spend(workspace, 128L + 16L * workspace.arms + 32L * workspace.graph.links()))
            return false;
        System.arraycopy(phase, 0, workspace.modelInput, 0, phase.length);
        // Pre-filling with NaN makes any entry the model leaves unwritten fail the finiteness
        // check below.
        Arrays.fill(output, Double.NaN);
        // Counted before the call, so rejected calls are counted too.
        ++workspace.modelEvaluations;
        if (!model.evaluate(workspace.modelInput, output)) return false;
        // The comparison is bitwise, so even turning 0.0 into -0.0 counts as altering the input.
        for (int i = 0; i < phase.length; i++)
            if (Double.doubleToLongBits(workspace.modelInput[i])
                    != Double.doubleToLongBits(phase[i])) return false;
        for (double x : output) if (!finite(x) || Math.abs(x) > 1.0e6) return false;
        return true;
    }

    /**
     * For each link, delta = R_first * a - R_second * b, built from the six model points. The
     * residual (pos_second - pos_first - delta) therefore equals (pos_second + R_second b) -
     * (pos_first + R_first a), the world-space gap between the two anchors.
     */
    private static boolean evaluate(Workspace w, double[] rotation, double[] points, double[] residual) {
        // Reaching the evaluation cap is treated as a budget failure.
        if (w.evaluations >= MAX_EVALUATIONS) { w.budget = true; return false; }
        if (!spend(w, 128L + 64L * w.graph.links() + 16L * w.graph.bodies + 16L * w.nonTree.length))
            return false;
        ++w.evaluations;
        for (int edge = 0; edge < w.graph.links(); edge++) {
            CouplerGraphConstraint.Link l = w.graph.link(edge);
            int p = edge * 6;
            for (int axis = 0; axis < 3; axis++) {
                int ai = l.first * 9 + axis * 3, bi = l.second * 9 + axis * 3;
                w.delta[edge * 3 + axis] =
                        rotation[ai] * points[p] + rotation[ai + 1] * points[p + 1]
                        + rotation[ai + 2] * points[p + 2] - rotation[bi] * points[p + 3]
                        - rotation[bi + 1] * points[p + 4] - rotation[bi + 2] * points[p + 5];
            }
        }
        int root = w.graph.root;
        // The root sits at the origin. Breadth-first order ensures each parent's position is set
        // before its child's.
        w.position[root * 3] = w.position[root * 3 + 1] = w.position[root * 3 + 2] = 0.0;
        for (int cursor = 1; cursor < w.traversal.length; cursor++) {
            int body = w.traversal[cursor];
            int parent = w.parent[body], edge = w.edge[body];
            // A tree link can point either way: when the parent is the link's first body the child
            // sits at parent + delta, otherwise at parent - delta. Either way the tree link's
            // residual is zero up to rounding.
            double sign = w.graph.link(edge).first == parent ? 1.0 : -1.0;
            for (int axis = 0; axis < 3; axis++) {
                double value = w.position[parent * 3 + axis]
                        + sign * w.delta[edge * 3 + axis];
                // Reject non-finite or out-of-range body positions.
                if (!finite(value) || Math.abs(value) > 768_000_000.0) return false;
                w.position[body * 3 + axis] = value;
            }
        }
        // Residual rows come three per non-tree link, in nonTree order.
        for (int n = 0; n < w.nonTree.length; n++) {
            int edge = w.nonTree[n];
            CouplerGraphConstraint.Link l = w.graph.link(edge);
            for (int axis = 0; axis < 3; axis++)
                residual[n * 3 + axis] = w.position[l.second * 3 + axis]
                        - w.position[l.first * 3 + axis] - w.delta[edge * 3 + axis];
        }
        return true;
    }

    /**
     * Pre-multiplies a rotation by a turn of amount radians about axis: the axis row is copied and
     * the other two rows are mixed. For example, axis 2 mixes rows 0 and 1 using cos and sin.
     */
    private static void rotate(double[] out, int outBase, double[] in, int inBase, int axis, double amount) {
        double c = Math.cos(amount), s = Math.sin(amount);
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        for (int col = 0; col < 3; col++) {
            out[outBase + axis * 3 + col] = in[inBase + axis * 3 + col];
            out[outBase + a * 3 + col] = c * in[inBase + a * 3 + col] - s * in[inBase + b * 3 + col];
            out[outBase + b * 3 + col] = s * in[inBase + a * 3 + col] + c * in[inBase + b * 3 + col];
        }
    }

    /**
     * Writes exp([x,y,z]) * in using Rodrigues' formula R = I + a K + b K^2, where K is the
     * cross-product matrix. Below 1e-8 radians, a and b come from their Taylor series, which
     * avoids dividing by a tiny theta squared.
     */
    private static boolean exp(double[] out, int outBase, double[] in, int inBase, double x, double y, double z) {
        double theta = Math.sqrt(x * x + y * y + z * z);
        if (!finite(theta)) return false;
        double a, b;
        if (theta < 1.0e-8) { double t2 = theta * theta; a = 1.0 - t2 / 6.0; b = .5 - t2 / 24.0; }
        else { a = Math.sin(theta) / theta; b = (1.0 - Math.cos(theta)) / (theta * theta); }
        double xx = x * x, yy = y * y, zz = z * z, xy = x * y, xz = x * z, yz = y * z;
        double r00 = 1.0 - b * (yy + zz), r01 = b * xy - a * z, r02 = b * xz + a * y;
        double r10 = b * xy + a * z, r11 = 1.0 - b * (xx + zz), r12 = b * yz - a * x;
        double r20 = b * xz - a * y, r21 = b * yz + a * x, r22 = 1.0 - b * (xx + yy);
        for (int col = 0; col < 3; col++) {
            double p = in[inBase + col], q = in[inBase + 3 + col], r = in[inBase + 6 + col];
            out[outBase + col] = r00 * p + r01 * q + r02 * r;
            out[outBase + 3 + col] = r10 * p + r11 * q + r12 * r;
            out[outBase + 6 + col] = r20 * p + r21 * q + r22 * r;
        }
        return true;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on the n by n+1 augmented matrix: each pivot
     * row is normalized and eliminated from every other row, so the last column ends up holding
     * the solution. A pivot below 1e-20 or a non-finite solution reports failure, and matrix is
     * overwritten either way.
     */
    private static boolean linear(Workspace w) {
        int n = w.columns, aug = n + 1;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++)
                if (Math.abs(w.matrix[row * aug + col]) > Math.abs(w.matrix[pivot * aug + col])) pivot = row;
            if (Math.abs(w.matrix[pivot * aug + col]) < 1.0e-20) return false;
            if (pivot != col) for (int k = col; k <= n; k++) {
                double si = w.matrix[col * aug + k];
                w.matrix[col * aug + k] = w.matrix[pivot * aug + k];
                w.matrix[pivot * aug + k] = si;
            }
            double d = w.matrix[col * aug + col];
            for (int k = col; k <= n; k++) w.matrix[col * aug + k] /= d;
            for (int row = 0; row < n; row++) if (row != col) {
                double f = w.matrix[row * aug + col];
                for (int k = col; k <= n; k++)
                    w.matrix[row * aug + k] -= f * w.matrix[col * aug + k];
            }
        }
        for (int i = 0; i < n; i++) { w.step[i] = w.matrix[i * aug + n]; if (!finite(w.step[i])) return false; }
        return true;
    }

    /**
     * Returns the largest Euclidean norm among consecutive triples; an empty array gives 0.
     */
    private static double error(double[] values) {
        double max = 0.0;
        for (int index = 0; index < values.length; index += 3)
            max = Math.max(max, Math.sqrt(values[index] * values[index]
                    + values[index + 1] * values[index + 1]
                    + values[index + 2] * values[index + 2]));
        return max;
    }

    /**
     * Accepts a transform only if its translation and rotation entries are finite, its columns are
     * orthonormal within 1e-8, and its determinant is 1 within 1e-8, so reflections are rejected.
     */
    private static boolean proper(RigidTransform t) {
        if (t == null || !finite(t.x) || !finite(t.y) || !finite(t.z)) return false;
        double[] m = t.r;
        for (double x : m) if (!finite(x)) return false;
        for (int a = 0; a < 3; a++) for (int b = a; b < 3; b++) {
            double dot = m[a] * m[b] + m[3 + a] * m[3 + b] + m[6 + a] * m[6 + b]
                    - (a == b ? 1.0 : 0.0);
            if (Math.abs(dot) > 1.0e-8) return false;
        }
        return Math.abs(m[0] * (m[4] * m[8] - m[5] * m[7])
                - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6]) - 1.0) < 1.0e-8;
    }
    private static boolean finite(double x) { return Double.isFinite(x); }
    /**
     * The counters are still copied from the workspace, but the state arrays are not.
     */
    private static Result fail(Workspace w, Failure f, int iterations, double error) {
        return new Result(f, w, iterations, error, false);
    }

    private CouplerPoseConstraint() {}
}
