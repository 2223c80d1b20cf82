/*
 * Fits the progress of a set of arms so that a graph of rigid bodies closes consistently. A
 * breadth-first spanning tree from the fixed root, built once per Workspace, places every body
 * origin by chaining link offsets, and each remaining closure link yields a three-component
 * residual. solve validates the request, then takes Newton steps on regularised normal equations,
 * using central-difference Jacobians, a halving line search and clamping to each stroke. Every
 * model call goes through evaluate under a shared call budget. A Workspace holds all scratch
 * arrays and is marked busy during solve, so it serves one fit at a time; an accepted Result
 * copies out progress, rotations and origins.
 */
package com.evmevel.physics;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Given body counts, links and body rotations, derives compatible origins along a spanning
 * tree and fits arm progress so that the closure links agree, or refuses the request.
 */
public final class CouplerGraphConstraint {

    /**
     * Maximum transported bodies, including the fixed root.
     */
    public static final int MAX_BODIES = 128;

    /**
     * Maximum transported links, including non-tree closure links.
     */
    public static final int MAX_LINKS = 512;

    /**
     * Maximum aggregate progress arms.
     */
    public static final int MAX_ARMS = 64;

    /**
     * Maximum Newton iterations in one request.
     */
    public static final int MAX_ITERATIONS = 24;

    /**
     * Maximum model calls in one request.
     */
    public static final int MAX_EVALUATIONS = 3265;

    /**
     * Requires every closure link to agree within this residual.
     */
    public static final double EPSILON = 1.0e-7;

    /**
     * Reasons a fit is refused.
     */
    public enum Failure {
        /**
         * Returned when solve gets a null model, strokes, rotations or workspace, or when the
         * stroke or rotation count differs from the workspace.
         */
        COUNT,
        /**
         * Returned when the spanning tree built by the Workspace did not reach every body from the
         * root.
         */
        DISCONNECTED,
        /**
         * Returned when a requested transform is null, has a non-finite translation, or its
         * rotation is not orthonormal with determinant one within 1e-8.
         */
        FRAME,
        /**
         * Returned when a stroke is null or non-finite, lies outside [0, 1], has min above max, or
         * requests progress outside its own range.
         */
        STROKE,
        /**
         * Returned when the first evaluation, or a Jacobian sample evaluated while the budget
         * remains, reports failure.
         */
        MODEL,
        /**
         * Returned when the largest closure residual still exceeds EPSILON once the iterations
         * stop.
         */
        UNSATISFIED,
        /**
         * Returned when a Jacobian or line-search evaluation fails and the call count has reached
         * MAX_EVALUATIONS.
         */
        BUDGET
    }

    /**
     * Model supplying link endpoints for given arm progress.
     */
    public interface Model {
        /**
         * Writes each link's two body-fixed endpoints, six values per link.
         */
        boolean evaluate(double[] progress, double[] points);
    }

    /**
     * Model that also supplies body rotations for given arm progress.
     */
    public interface DynamicModel extends Model {
        /**
         * Writes every body's rotation from the progress and the requested rotations.
         */
        boolean rotations(final double[] progress, final double[] requested,
                final double[] rotations);
    }

    /**
     * Link joining two bodies.
     */
    public static final class Link {
        /**
         * The first body's endpoint is the first three of the link's six values in the model's
         * points, and it receives the link offset's positive sign.
         */
        public final int first;
        public final int second;

        /**
         * Accepts any indices, including equal ones; a link from a body to itself can never become
         * a tree edge, so it is always a closure link.
         */
        public Link(final int first, final int second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Bodies, fixed root body and links between them.
     */
    public static final class Graph {
        /**
         * Ranges from 1 to MAX_BODIES; solve requires exactly this many rotations.
         */
        public final int bodies;
        /**
         * Body whose origin is pinned at zero in every evaluation and from which the tree is
         * grown.
         */
        public final int root;

        /**
         * Array copy of the caller's list, so later edits to the list do not change the graph; its
         * index order decides which links become tree edges and the order of residual rows.
         */
        private final Link[] links;

        /**
         * Checks the list size before copying, then rejects null links and indices outside [0,
         * bodies); duplicate and self links are accepted.
         */
        public Graph(final int bodies, final int root, final List<Link> links) {
            Objects.requireNonNull(links);
            if (bodies < 1 || bodies > MAX_BODIES || root < 0 || root >= bodies
                    || links.size() > MAX_LINKS) {
                throw new IllegalArgumentException("Graph bounds");
            }
            this.bodies = bodies;
            this.root = root;
            this.links = links.toArray(new Link[links.size()]);
            for (Link link : this.links) {
                if (link == null || link.first < 0 || link.second < 0
                        || link.first >= bodies || link.second >= bodies) {
                    throw new IllegalArgumentException("Link body");
                }
            }
        }

        public int links() {
            return links.length;
        }

        public Link link(final int index) {
            return links[index];
        }
    }

    /**
     * Failure or one complete graph state. A successful state retains every rotation and origin.
     */
    public static final class Result {
        /**
         * Null exactly when the fit is accepted.
         */
        public final Failure failure;
        /**
         * Counts only steps whose line search lowered the error.
         */
        public final int iterations;
        /**
         * Model calls made by this request, failed ones included; never more than MAX_EVALUATIONS.
         */
        public final int evaluations;
        /**
         * Largest closure residual norm; NaN when the request was refused before any residual
         * existed.
         */
        public final double error;

        /**
         * Empty for a refusal, so arms() then returns 0 and progress throws for any index.
         */
        private final double[] progress;
        /**
         * One entry per body on acceptance, empty for a refusal.
         */
        private final RigidTransform[] transforms;

        private Result(final Failure failure, final int iterations, final int evaluations,
                final double error, final double[] progress,
                final RigidTransform[] transforms) {
            this.failure = failure;
            this.iterations = iterations;
            this.evaluations = evaluations;
            this.error = error;
            this.progress = progress;
            this.transforms = transforms;
        }

        public boolean accepted() {
            return failure == null;
        }

        public int arms() {
            return progress.length;
        }

        public double progress(final int arm) {
            return progress[arm];
        }

        public int bodies() {
            return transforms.length;
        }

        /**
         * Builds a new RigidTransform from the stored rotation array and origin, so replacing the
         * returned object leaves the stored entry in place.
         */
        public RigidTransform transform(final int body) {
            final RigidTransform transform = transforms[body];
            return new RigidTransform(transform.r, transform.x, transform.y, transform.z);
        }
    }

    /**
     * Spanning tree, closure links and reusable Newton storage.
     */
    public static final class Workspace {
        private final Graph graph;
        /**
         * Must equal the number of strokes passed to solve.
         */
        private final int arms;
        /**
         * Three rows per closure link; zero for a pure tree, where error stays zero and no Newton
         * step runs.
         */
        private final int rows;
        /**
         * Root first, then bodies in breadth-first order, so every parent is placed before its
         * children.
         */
        private final int[] traversal;
        /**
         * Root is its own parent; bodies never reached keep -1.
         */
        private final int[] parent;
        /**
         * Index of the link through which each non-root body was first reached.
         */
        private final int[] edge;
        /**
         * Closure link indices in ascending order; the one at position k owns residual rows 3k to
         * 3k + 2.
         */
        private final int[] nonTree;
        private final boolean connected;

        /**
         * Row-major 3x3 rotation per body; a DynamicModel overwrites it on each evaluation,
         * otherwise it keeps the requested rotations.
         */
        private final double[] rotations;
        /**
         * Requested rotations, passed unchanged to DynamicModel.rotations.
         */
        private final double[] desired;
        /**
         * Six endpoint values per link as written by the model.
         */
        private final double[] points;
        /**
         * Per link, the world vector that, added to the first body's origin, gives the second
         * body's origin along tree edges.
         */
        private final double[] delta;
        /**
         * Three origin coordinates per body from the latest evaluation.
         */
        private final double[] positions;
        private final double[] values;
        private final double[] trialValues;
        /**
         * Residuals at the lower and upper Jacobian samples, respectively.
         */
        private final double[] low;
        private final double[] high;
        /**
         * Row-major, one row per residual and one column per arm.
         */
        private final double[] jacobian;
        /**
         * Augmented normal system of arms rows, each holding arms coefficients and then the
         * right-hand side; linear reduces it in place.
         */
        private final double[] matrix;
        private final double[] step;
        private final double[] progress;
        private final double[] trial;
        private final double[] min;
        private final double[] max;

        /**
         * Reset at the start of each solve; evaluate refuses once it reaches MAX_EVALUATIONS.
         */
        private int evaluations;
        /**
         * Set while solve runs, so a model that re-enters solve with this workspace gets an
         * IllegalStateException instead of overwriting shared arrays.
         */
        private boolean busy;

        /**
         * Grows the tree by dequeuing bodies and scanning every link in index order, adopting each
         * unvisited neighbour, at a cost of bodies times links. Example: root 0 with links (0,1),
         * (1,2), (0,2): body 0 adopts 1 through link 0 and 2 through link 2, so link 1 is the only
         * closure link and rows is 3.
         */
        public Workspace(final Graph graph, final int arms) {
            this.graph = Objects.requireNonNull(graph);
            if (arms < 0 || arms > MAX_ARMS) {
                throw new IllegalArgumentException("Arm bound");
            }
            this.arms = arms;
            parent = new int[graph.bodies];
            edge = new int[graph.bodies];
            traversal = new int[graph.bodies];
            Arrays.fill(parent, -1);
            final boolean[] treeEdge = new boolean[graph.links.length];
            // Marking the root as its own parent flags it visited, so no link can adopt it.
            parent[graph.root] = graph.root;
            traversal[0] = graph.root;
            int count = 1;
            for (int at = 0; at < count; at++) {
                final int body = traversal[at];
                for (int link = 0; link < graph.links.length; link++) {
                    // Yields the other endpoint of a link touching the current body, or -1 when
                    // the link does not touch it.
                    final int child = graph.links[link].first == body ? graph.links[link].second
                            : graph.links[link].second == body ? graph.links[link].first : -1;
                    if (child >= 0 && parent[child] < 0) {
                        parent[child] = body;
                        edge[child] = link;
                        treeEdge[link] = true;
                        traversal[count++] = child;
                    }
                }
            }
            connected = count == graph.bodies;
            int cycleCount = 0;
            for (boolean tree : treeEdge) {
                if (!tree) {
                    cycleCount++;
                }
            }
            nonTree = new int[cycleCount];
            for (int link = 0, at = 0; link < treeEdge.length; link++) {
                if (!treeEdge[link]) {
                    nonTree[at++] = link;
                }
            }
            rows = cycleCount * 3;
            rotations = new double[graph.bodies * 9];
            desired = new double[rotations.length];
            points = new double[graph.links.length * 6];
            delta = new double[graph.links.length * 3];
            positions = new double[graph.bodies * 3];
            values = new double[rows];
            trialValues = new double[rows];
            low = new double[rows];
            high = new double[rows];
            jacobian = new double[rows * arms];
            matrix = new double[arms * (arms + 1)];
            step = new double[arms];
            progress = new double[arms];
            trial = new double[arms];
            min = new double[arms];
            max = new double[arms];
        }

        public int evaluations() {
            return evaluations;
        }

        /**
         * Sums array lengths times element size plus a fixed 64 * 8 bytes; the graph's own storage
         * is not included.
         */
        public long retainedBytes() {
            return 64L * 8 + Integer.BYTES * (traversal.length + parent.length
                    + edge.length + nonTree.length) + Double.BYTES * (rotations.length
                    + desired.length + points.length + delta.length + positions.length
                    + values.length + trialValues.length + low.length + high.length
                    + jacobian.length + matrix.length + step.length + progress.length
                    + trial.length + min.length + max.length);
        }
    }

    /**
     * Refuses {@code null} or mismatched requests or returns a deterministic graph state.
     */
    public static Result solve(final Model model, final CouplerArmConstraint.Stroke[] strokes,
            final RigidTransform[] rotations, final Workspace workspace) {
        // This refusal happens before the busy check and touches no workspace state.
        if (workspace == null || model == null || strokes == null
                || strokes.length != workspace.arms || rotations == null
                || rotations.length != workspace.graph.bodies) {
            return refused(Failure.COUNT, 0, 0, Double.NaN);
        }
        if (workspace.busy) {
            throw new IllegalStateException("Recursive graph fit");
        }
        workspace.busy = true;
        try {
            // The budget applies per request, not per workspace lifetime.
            workspace.evaluations = 0;
            if (!workspace.connected) {
                return refused(Failure.DISCONNECTED, 0, 0, Double.NaN);
            }
            // Every rotation is copied into both arrays, so a plain Model sees the requested
            // rotations throughout the fit.
            for (int body = 0; body < rotations.length; body++) {
                final RigidTransform transform = rotations[body];
                if (!rotation(transform)) {
                    return refused(Failure.FRAME, 0, 0, Double.NaN);
                }
                System.arraycopy(transform.r, 0, workspace.rotations, body * 9, 9);
                System.arraycopy(transform.r, 0, workspace.desired, body * 9, 9);
            }
            for (int arm = 0; arm < workspace.arms; arm++) {
                final CouplerArmConstraint.Stroke stroke = strokes[arm];
                // Example: min 0.2, max 0.8 and requested 0.9 is refused, as is any max above 1.
                if (stroke == null || !finite(stroke.min) || !finite(stroke.max)
                        || !finite(stroke.requested) || stroke.min < 0 || stroke.max > 1
                        || stroke.min > stroke.max || stroke.requested < stroke.min
                        || stroke.requested > stroke.max) {
                    return refused(Failure.STROKE, 0, 0, Double.NaN);
                }
                workspace.min[arm] = stroke.min;
                workspace.max[arm] = stroke.max;
                workspace.progress[arm] = stroke.requested;
            }
            if (!evaluate(model, workspace, workspace.progress, workspace.values)) {
                return refused(Failure.MODEL, 0, workspace.evaluations, Double.NaN);
            }
            double error = error(workspace.values);
            int iterations = 0;
            // The loop ends when the residual is small enough, after MAX_ITERATIONS accepted
            // steps, or at once when there are no arms to move.
            while (iterations < MAX_ITERATIONS && error > EPSILON && workspace.arms != 0) {
                // Central-difference Jacobian, clamped to each arm's stroke.
                for (int arm = 0; arm < workspace.arms; arm++) {
                    final double backup = workspace.progress[arm];
                    // Example: at progress 0.5 the samples are 0.49999 and 0.50001 with divisor
                    // 2e-5; at progress 0.0 with min 0 they become 0.0 and 0.00001, a one-sided
                    // difference with divisor 1e-5.
                    final double low = Math.max(workspace.min[arm], backup - 1.0e-5);
                    final double high = Math.min(workspace.max[arm], backup + 1.0e-5);
                    // A pinned arm, where min equals max, gets a zero column and so no step.
                    if (high == low) {
                        for (int row = 0; row < workspace.rows; row++) {
                            workspace.jacobian[row * workspace.arms + arm] = 0.0;
                        }
                        continue;
                    }
                    workspace.progress[arm] = low;
                    boolean ok = evaluate(model, workspace, workspace.progress, workspace.low);
                    workspace.progress[arm] = high;
                    ok &= evaluate(model, workspace, workspace.progress, workspace.high);
                    // Restoring before the failure check keeps the current point intact for the
                    // next arm.
                    workspace.progress[arm] = backup;
                    if (!ok) {
                        return refused(workspace.evaluations >= MAX_EVALUATIONS
                                ? Failure.BUDGET : Failure.MODEL, iterations,
                                workspace.evaluations, error);
                    }
                    for (int row = 0; row < workspace.rows; row++) {
                        workspace.jacobian[row * workspace.arms + arm]
                                = (workspace.high[row] - workspace.low[row]) / (high - low);
                    }
                }
                // Regularised normal equations, augmented with the right-hand side.
                for (int row = 0; row < workspace.arms; row++) {
                    double value = 0.0;
                    for (int equation = 0; equation < workspace.rows; equation++) {
                        value -= workspace.jacobian[equation * workspace.arms + row]
                                * workspace.values[equation];
                    }
                    for (int column = 0; column < workspace.arms; column++) {
                        double dot = row == column ? 1.0e-10 : 0.0;
                        for (int equation = 0; equation < workspace.rows; equation++) {
                            dot += workspace.jacobian[equation * workspace.arms + row]
                                    * workspace.jacobian[equation * workspace.arms + column];
                        }
                        workspace.matrix[row * (workspace.arms + 1) + column] = dot;
                    }
                    workspace.matrix[row * (workspace.arms + 1) + workspace.arms] = value;
                }
                // A singular system ends the loop with error above EPSILON, which leads to
                // UNSATISFIED.
                if (!linear(workspace)) {
                    break;
                }
                boolean accepted = false;
                // Tries scales 1, 1/2 and so on down to 1/128, eight trials in all.
                for (double scale = 1.0; scale >= 1.0 / 128.0; scale *= 0.5) {
                    for (int arm = 0; arm < workspace.arms; arm++) {
                        // Clamping can shorten a step at a stroke limit, so the trial may differ
                        // from progress plus scale times step.
                        workspace.trial[arm] = Math.max(workspace.min[arm], Math.min(
                                workspace.max[arm], workspace.progress[arm]
                                        + scale * workspace.step[arm]));
                    }
                    if (!evaluate(model, workspace, workspace.trial, workspace.trialValues)) {
                        if (workspace.evaluations >= MAX_EVALUATIONS) {
                            return refused(Failure.BUDGET, iterations, workspace.evaluations,
                                    error);
                        }
                        // A failed trial within budget moves on to half the scale instead of
                        // refusing.
                        continue;
                    }
                    final double next = error(workspace.trialValues);
                    // Requires a strict decrease; an equal error counts as no progress.
                    if (next < error) {
                        System.arraycopy(workspace.trial, 0, workspace.progress, 0, workspace.arms);
                        System.arraycopy(workspace.trialValues, 0, workspace.values, 0, workspace.rows);
                        error = next;
                        accepted = true;
                        break;
                    }
                }
                // With no decrease at any scale, the fit stops and is judged on the current error.
                if (!accepted) {
                    break;
                }
                iterations++;
            }
            if (error > EPSILON) {
                return refused(Failure.UNSATISFIED, iterations, workspace.evaluations, error);
            }
            // Success always follows an evaluate at the returned progress, either the first one or
            // an accepted trial, so the origins and rotations read here match that progress.
            final RigidTransform[] transforms = new RigidTransform[workspace.graph.bodies];
            for (int body = 0; body < transforms.length; body++) {
                // Each body gets a fresh array, so later fits with this workspace do not alter the
                // result.
                final double[] rotation = new double[9];
                System.arraycopy(workspace.rotations, body * 9, rotation, 0, 9);
                transforms[body] = new RigidTransform(rotation, workspace.positions[body * 3],
                        workspace.positions[body * 3 + 1], workspace.positions[body * 3 + 2]);
            }
            return new Result(null, iterations, workspace.evaluations, error,
                    workspace.progress.clone(), transforms);
        } finally {
            // Runs on every exit, including exceptions from the model, so the workspace can be
            // used again.
            workspace.busy = false;
        }
    }

    /**
     * When the budget is spent, returns false without calling the model; otherwise counts the call
     * before making it, so failed calls count too.
     */
    private static boolean evaluate(final Model model, final Workspace workspace,
            final double[] progress, final double[] residual) {
        if (workspace.evaluations >= MAX_EVALUATIONS) {
            return false;
        }
        workspace.evaluations++;
        if (model instanceof DynamicModel) {
            // Prefilling with NaN makes any entry the model leaves unwritten fail proper.
            Arrays.fill(workspace.rotations, Double.NaN);
            if (!((DynamicModel) model).rotations(progress, workspace.desired,
                    workspace.rotations)) {
                return false;
            }
            for (int body = 0; body < workspace.graph.bodies; body++) {
                if (!proper(workspace.rotations, body * 9)) {
                    return false;
                }
            }
        }
        // Prefilling with NaN makes any point the model leaves unwritten fail the finite check.
        Arrays.fill(workspace.points, Double.NaN);
        if (!model.evaluate(progress, workspace.points)) {
            return false;
        }
        for (double value : workspace.points) {
            if (!finite(value) || Math.abs(value) > 1.0e6) {
                return false;
            }
        }
        // World-frame offset from the second body's origin to the first body's origin per link.
        for (int link = 0; link < workspace.graph.links.length; link++) {
            final Link coupling = workspace.graph.links[link];
            for (int axis = 0; axis < 3; axis++) {
                final int first = coupling.first * 9 + axis * 3;
                final int second = coupling.second * 9 + axis * 3;
                final int point = link * 6;
                workspace.delta[link * 3 + axis]
                        = workspace.rotations[first] * workspace.points[point]
                        + workspace.rotations[first + 1] * workspace.points[point + 1]
                        + workspace.rotations[first + 2] * workspace.points[point + 2]
                        - workspace.rotations[second] * workspace.points[point + 3]
                        - workspace.rotations[second + 1] * workspace.points[point + 4]
                        - workspace.rotations[second + 2] * workspace.points[point + 5];
            }
        }
        // The root is pinned at zero, so all origins are relative to it.
        workspace.positions[workspace.graph.root * 3] = 0.0;
        workspace.positions[workspace.graph.root * 3 + 1] = 0.0;
        workspace.positions[workspace.graph.root * 3 + 2] = 0.0;
        // Breadth-first order guarantees each parent's origin is already set.
        for (int at = 1; at < workspace.traversal.length; at++) {
            final int body = workspace.traversal[at];
            final int link = workspace.edge[body];
            final int parent = workspace.parent[body];
            // Adds the offset when the parent is the link's first body and subtracts it otherwise.
            // Example: link (2,1) reaching body 2 from parent 1 gives origin 2 = origin 1 -
            // offset.
            final double sign = workspace.graph.links[link].first == parent ? 1.0 : -1.0;
            for (int axis = 0; axis < 3; axis++) {
                final double value = workspace.positions[parent * 3 + axis]
                        + sign * workspace.delta[link * 3 + axis];
                // Rejects a non-finite coordinate or one whose magnitude exceeds 768e6.
                if (!finite(value) || Math.abs(value) > 768.0e6) {
                    return false;
                }
                workspace.positions[body * 3 + axis] = value;
            }
        }
        // Each closure residual is the gap between the tree-derived origins and the closure link's
        // own offset. In the triangle example it is origin 2 - origin 1 - offset of link 1, which
        // is zero when going straight from 0 to 2 agrees with going through 1.
        for (int at = 0; at < workspace.nonTree.length; at++) {
            final int link = workspace.nonTree[at];
            final Link coupling = workspace.graph.links[link];
            for (int axis = 0; axis < 3; axis++) {
                residual[at * 3 + axis] = workspace.positions[coupling.second * 3 + axis]
                        - workspace.positions[coupling.first * 3 + axis]
                        - workspace.delta[link * 3 + axis];
            }
        }
        return true;
    }

    /**
     * Takes the largest Euclidean norm over the three-value groups, zero for none. Example:
     * residual (3, 4, 0, 0, 0, 1) gives max(5, 1) = 5.
     */
    private static double error(final double[] values) {
        double value = 0.0;
        for (int at = 0; at < values.length; at += 3) {
            value = Math.max(value, Math.sqrt(values[at] * values[at]
                    + values[at + 1] * values[at + 1] + values[at + 2] * values[at + 2]));
        }
        return value;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on the augmented matrix, leaving the solution
     * in the last column.
     */
    private static boolean linear(final Workspace workspace) {
        final int size = workspace.arms;
        final int stride = size + 1;
        for (int row = 0; row < size; row++) {
            int best = row;
            for (int candidate = row + 1; candidate < size; candidate++) {
                if (Math.abs(workspace.matrix[candidate * stride + row])
                        > Math.abs(workspace.matrix[best * stride + row])) {
                    best = candidate;
                }
            }
            // Treats a largest remaining pivot below 1e-18 as singular and reports failure.
            if (Math.abs(workspace.matrix[best * stride + row]) < 1.0e-18) {
                return false;
            }
            if (best != row) {
                for (int column = row; column <= size; column++) {
                    final double swap = workspace.matrix[row * stride + column];
                    workspace.matrix[row * stride + column]
                            = workspace.matrix[best * stride + column];
                    workspace.matrix[best * stride + column] = swap;
                }
            }
            final double pivot = workspace.matrix[row * stride + row];
            // Scales the pivot row so its pivot becomes one, then clears that column in every
            // other row.
            for (int column = row; column <= size; column++) {
                workspace.matrix[row * stride + column] /= pivot;
            }
            for (int other = 0; other < size; other++) {
                if (other == row) {
                    continue;
                }
                final double factor = workspace.matrix[other * stride + row];
                for (int column = row; column <= size; column++) {
                    workspace.matrix[other * stride + column]
                            -= factor * workspace.matrix[row * stride + column];
                }
            }
        }
        // Rejects a non-finite step even when no pivot was too small.
        for (int row = 0; row < size; row++) {
            workspace.step[row] = workspace.matrix[row * stride + size];
            if (!finite(workspace.step[row])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that the columns are orthonormal, using only the upper triangle of the symmetric dot
     * products, and that the determinant is +1, which rules out reflections.
     */
    private static boolean proper(final double[] matrix, final int offset) {
        for (int value = 0; value < 9; value++) {
            if (!finite(matrix[offset + value])) {
                return false;
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = row; column < 3; column++) {
                final double dot = matrix[offset + row] * matrix[offset + column]
                        + matrix[offset + 3 + row] * matrix[offset + 3 + column]
                        + matrix[offset + 6 + row] * matrix[offset + 6 + column];
                if (Math.abs(dot - (row == column ? 1.0 : 0.0)) > 1.0e-8) {
                    return false;
                }
            }
        }
        final double determinant = matrix[offset] * (matrix[offset + 4] * matrix[offset + 8]
                - matrix[offset + 5] * matrix[offset + 7])
                - matrix[offset + 1] * (matrix[offset + 3] * matrix[offset + 8]
                        - matrix[offset + 5] * matrix[offset + 6])
                + matrix[offset + 2] * (matrix[offset + 3] * matrix[offset + 7]
                        - matrix[offset + 4] * matrix[offset + 6]);
        return Math.abs(determinant - 1.0) < 1.0e-8;
    }

    /**
     * Applies the same checks as proper to a caller's rotation, and also requires a finite
     * translation, which the fit otherwise ignores because origins come from chaining.
     */
    private static boolean rotation(final RigidTransform transform) {
        if (transform == null || !finite(transform.x) || !finite(transform.y)
                || !finite(transform.z)) {
            return false;
        }
        final double[] r = transform.r;
        for (double value : r) {
            if (!finite(value)) {
                return false;
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = row; column < 3; column++) {
                final double dot = r[row] * r[column]
                        + r[3 + row] * r[3 + column]
                        + r[6 + row] * r[6 + column];
                if (Math.abs(dot - (row == column ? 1.0 : 0.0)) > 1.0e-8) {
                    return false;
                }
            }
        }
        final double determinant = r[0] * (r[4] * r[8] - r[5] * r[7])
                - r[1] * (r[3] * r[8] - r[5] * r[6])
                + r[2] * (r[3] * r[7] - r[4] * r[6]);
        return Math.abs(determinant - 1.0) < 1.0e-8;
    }

    private static boolean finite(final double value) {
        return Double.isFinite(value);
    }

    /**
     * Uses empty arrays, so a refused result reports zero arms and zero bodies.
     */
    private static Result refused(final Failure failure, final int iterations,
            final int evaluations, final double error) {
        return new Result(failure, iterations, evaluations, error, new double[0],
                new RigidTransform[0]);
    }

    /**
     * Prevents instantiation; all entry points are static.
     */
    private CouplerGraphConstraint() {
    }
}
