/*
 * Finds one option per variable so that the two ports of every link, once each body is shifted by
 * a whole-grid translation, land on the same point with paired facings. Problem checks and copies
 * the input. Search tries assignments depth-first in a fixed variable order, counting each option
 * it tries as one trial. After each assignment it rebuilds a weighted union-find over bodies from
 * the links whose ports both have a chosen point. A complete consistent assignment has its
 * translations published, is offered to the optional Validator through a live View, and is copied
 * into a Result if accepted; step can be called repeatedly to spread the work over time slices.
 */
package com.evmevel.physics;

import java.util.List;
import java.util.Objects;

/**
 * Searches discrete port choices so that every linked pair of ports meets on
 * the integer grid.
 *
 * Linked ports must face opposite directions and their coordinates must differ
 * by a whole multiple of SCALE.  Backtracking branches only over the listed
 * port options.  The root body's translation is pinned at zero.
 */
public final class GridCouplerParking {
    /**
     * Divisor that turns point differences into grid steps; a link fails unless every axis
     * difference divides by it exactly.
     */
    public static final int SCALE = 1024;

    public static final int MAX_VARIABLES = 64;
    public static final int MAX_BODIES = 128;
    public static final int MAX_PORTS = 512;
    public static final int MAX_LINKS = 512;
    public static final int MAX_OPTIONS = 4096;
    /**
     * Cap on the number of choices summed over all ports, enforced while Problem adds them up.
     */
    public static final int MAX_POINTS = 65536;
    public static final long MAX_COORDINATE = 32768001024L;
    public static final long MAX_TRANSLATION = 8192000256L;

    /**
     * PENDING lasts until step ends the search; SOLVED means a Result exists, EXHAUSTED means no
     * option was left to try, and LIMIT means maxTrials ran out first.
     */
    public enum Status { PENDING, SOLVED, EXHAUSTED, LIMIT }

    /** @param x/y/z in 1/1024 length units. facing uses the solver's 0..5 enum. */
    public static final class Point {
        public final long x, y, z;
        /**
         * Linked facings must differ only in the lowest bit, so 0 pairs with 1, 2 with 3 and 4
         * with 5.
         */
        public final int facing;

        public Point(long x, long y, long z, int facing) {
            if (x < -MAX_COORDINATE || x > MAX_COORDINATE
                    || y < -MAX_COORDINATE || y > MAX_COORDINATE
                    || z < -MAX_COORDINATE || z > MAX_COORDINATE
                    || facing < 0 || facing > 5) throw new IllegalArgumentException("Point bounds");
            this.x = x;
            this.y = y;
            this.z = z;
            this.facing = facing;
        }
    }

    /** variable -1 denotes a fixed port whose one point is already known. */
    public static final class Port {
        public final int body;
        /**
         * Index into the Problem's option counts, or -1; the option chosen for that variable
         * directly indexes choices.
         */
        public final int variable;
        private final Point[] choices;

        public Port(int body, int variable, Point[] choices) {
            this.body = body;
            this.variable = variable;
            Objects.requireNonNull(choices);
            if (choices.length < 1 || choices.length > MAX_OPTIONS)
                throw new IllegalArgumentException("Port options");
            // Cloning first means the null checks apply to the array that is actually kept.
            this.choices = choices.clone();
            for (Point p : this.choices) Objects.requireNonNull(p);
        }

        public int options() { return choices.length; }
        public Point choice(int option) { return choices[option]; }
    }

    public static final class Link {
        /**
         * Both fields index the Problem's port list.
         */
        public final int firstPort;
        public final int secondPort;
        public Link(int firstPort, int secondPort) {
            this.firstPort = firstPort;
            this.secondPort = secondPort;
        }
    }

    public static final class Problem {
        public final int bodies;
        public final int root;
        private final int[] counts;
        private final Port[] ports;
        private final Link[] links;

        public Problem(int bodies, int root, int[] optionCounts, List<Port> ports, List<Link> links) {
            Objects.requireNonNull(optionCounts);
            Objects.requireNonNull(ports);
            Objects.requireNonNull(links);
            if (bodies < 1 || bodies > MAX_BODIES || root < 0 || root >= bodies
                    || optionCounts.length > MAX_VARIABLES || ports.size() > MAX_PORTS
                    || links.size() > MAX_LINKS) throw new IllegalArgumentException("Problem bounds");
            this.bodies = bodies;
            this.root = root;
            counts = optionCounts.clone();
            for (int c : counts) if (c < 1 || c > MAX_OPTIONS)
                throw new IllegalArgumentException("Domain bounds");
            this.ports = ports.toArray(new Port[ports.size()]);
            this.links = links.toArray(new Link[links.size()]);

            int points = 0;
            for (Port p : this.ports) {
                Objects.requireNonNull(p);
                // A fixed port must carry exactly one point, and a variable port one point per
                // option of its variable, so an option index is always a valid choice index.
                if (p.body < 0 || p.body >= bodies || p.variable < -1
                        || p.variable >= counts.length
                        || p.choices.length != (p.variable < 0 ? 1 : counts[p.variable]))
                    throw new IllegalArgumentException("Port domain/body");
                points += p.choices.length;
                if (points > MAX_POINTS) throw new IllegalArgumentException("Point budget");
            }
            for (Link l : this.links) {
                Objects.requireNonNull(l);
                if (l.firstPort < 0 || l.firstPort >= this.ports.length
                        || l.secondPort < 0 || l.secondPort >= this.ports.length)
                    throw new IllegalArgumentException("Link bounds");
            }
        }

        public int variables() { return counts.length; }
        public int options(int variable) { return counts[variable]; }
        public int ports() { return ports.length; }
        public Port port(int index) { return ports[index]; }
        public int links() { return links.length; }
        public Link link(int index) { return links[index]; }
    }

    public interface View {
        int bodies();
        int variables();
        int option(int variable);
        /** axis: 0=x, 1=y, 2=z.  Units are whole multiples of SCALE. */
        long translation(int body, int axis);
    }

    public interface Validator {
        boolean accept(View candidate);
    }

    /**
     * Cloned snapshot of the working arrays at the moment a candidate was accepted.
     */
    public static final class Result implements View {
        private final int[] options;
        private final long[] translations;

        private Result(int[] options, long[] translations) {
            this.options = options.clone();
            this.translations = translations.clone();
        }

        @Override public int bodies() { return translations.length / 3; }
        @Override public int variables() { return options.length; }
        @Override public int option(int variable) { return options[variable]; }
        @Override public long translation(int body, int axis) {
            check(body, axis, bodies());
            return translations[body * 3 + axis];
        }
    }

    public static final class Search {
        private final Problem problem;
        private final Validator validator;
        private final long maxTrials;

        private long trials;
        private Status status = Status.PENDING;
        private Result result;

        /**
         * depth indexes order; next[depth] is the next option to try at that level; options[v] is
         * -1 while variable v is unassigned.
         */
        private int depth;
        /**
         * Set while step runs, so a Validator that calls back into step fails instead of
         * corrupting the search state.
         */
        private boolean stepping;
        private final int[] options;
        private final int[] order;
        private final int[] next;
        /**
         * parent, size and potential form the union-find rebuilt on each trial;
         * potential[b*3+axis] is body b's grid offset from its parent.
         */
        private final int[] parent;
        private final int[] size;
        /**
         * Per-component body whose translation is pinned to zero when translations are published.
         */
        private final int[] anchor;
        private final long[] potential;
        private final long[] translations;
        /**
         * Reads the working arrays directly, so it shows only the candidate being validated.
         */
        private final View view;

        public Search(Problem problem, long maxTrials) {
            this(problem, null, maxTrials);
        }

        /** Rejected complete assignments are charged to maxTrials too. */
        public Search(Problem problem, Validator validator, long maxTrials) {
            this.problem = Objects.requireNonNull(problem);
            this.validator = validator;
            if (maxTrials < 1) throw new IllegalArgumentException("Trial budget");
            this.maxTrials = maxTrials;
            options = new int[problem.variables()];
            order = new int[options.length];
            next = new int[options.length];
            for (int i = 0; i < options.length; i++) {
                // Unassigned variables make consistent() skip every link that touches them.
                options[i] = -1;
                order[i] = i;
            }

            // Counts link endpoints per variable, counting a link once when both of its ports
            // share one variable; it only breaks ties in the ordering.
            int[] degree = new int[options.length];
            for (Link l : problem.links) {
                int a = problem.ports[l.firstPort].variable;
                int b = problem.ports[l.secondPort].variable;
                if (a >= 0) degree[a]++;
                if (b >= 0 && b != a) degree[b]++;
            }
            // Stable insertion sort: fewer options first, then higher degree first, then index
            // order. Example: counts {3,2,2} with degrees {0,1,4} give order 2, 1, 0.
            for (int i = 1; i < order.length; i++) {
                int v = order[i], j = i;
                while (j > 0 && (problem.counts[v] < problem.counts[order[j - 1]]
                        || problem.counts[v] == problem.counts[order[j - 1]]
                        && degree[v] > degree[order[j - 1]])) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = v;
            }

            parent = new int[problem.bodies];
            size = new int[parent.length];
            anchor = new int[parent.length];
            potential = new long[parent.length * 3];
            translations = new long[potential.length];
            view = new View() {
                @Override public int bodies() { return Search.this.problem.bodies; }
                @Override public int variables() { return Search.this.options.length; }
                @Override public int option(int variable) { return Search.this.options[variable]; }
                @Override public long translation(int body, int axis) {
                    check(body, axis, bodies());
                    return Search.this.translations[body * 3 + axis];
                }
            };
        }

        public long trials() { return trials; }
        public Status status() { return status; }

        public Result result() {
            if (status != Status.SOLVED) throw new IllegalStateException("No accepted result");
            return result;
        }

        /**
         * Explores at most maxTrialsThisSlice trials, or until deadlineNanos passes,
         * and returns the status, which stays PENDING if the search is unresolved.
         */
        public Status step(int maxTrialsThisSlice, long deadlineNanos) {
            if (maxTrialsThisSlice < 1) throw new IllegalArgumentException("Slice budget");
            if (stepping) throw new IllegalStateException("Recursive search");
            // A finished search keeps returning its final status; after SOLVED it never looks for
            // another solution.
            if (status != Status.PENDING) return status;
            stepping = true;
            int used = 0;
            try {
                while (true) {
                    // With no variables there is a single trial, which checks only fixed ports;
                    // once it has run without succeeding, the search is exhausted.
                    if (options.length == 0) {
                        if (trials != 0) return status = Status.EXHAUSTED;
                    } else {
                        // Climbs past each level whose options are used up; clearing the option to
                        // -1 keeps consistent() from reading an abandoned deeper choice, and
                        // zeroing next lets the level start over later.
                        while (depth >= 0 && next[depth] >= problem.counts[order[depth]]) {
                            // Reset an exhausted level and backtrack.
                            options[order[depth]] = -1;
                            next[depth] = 0;
                            depth--;
                        }
                        if (depth < 0) return status = Status.EXHAUSTED;
                    }
                    // The total budget is checked before the slice and the deadline, but after
                    // exhaustion, so a tree finished by the last allowed trial reports EXHAUSTED
                    // rather than LIMIT.
                    if (trials >= maxTrials) return status = Status.LIMIT;
                    // Long.MAX_VALUE means no deadline; comparing the difference stays correct if
                    // nanoTime wraps. Returning here leaves status PENDING and keeps depth and
                    // next for the next call.
                    if (used >= maxTrialsThisSlice
                            || deadlineNanos != Long.MAX_VALUE && System.nanoTime() - deadlineNanos >= 0)
                        return status;

                    trials++;
                    used++;
                    if (options.length != 0) options[order[depth]] = next[depth]++;
                    // An inconsistent partial assignment prunes its whole subtree; the loop moves
                    // on to the next option at the same depth.
                    if (!consistent()) continue;
                    if (options.length == 0 || depth + 1 >= options.length) {
                        publishTranslations();
                        // On rejection the search moves on to the next option at the deepest
                        // level.
                        if (validator == null || validator.accept(view)) {
                            result = new Result(options, translations);
                            return status = Status.SOLVED;
                        }
                        continue;
                    }
                    // next at the new level is zero, because backtracking reset it or it was never
                    // used.
                    depth++;
                }
            } finally {
                stepping = false;
            }
        }

        /**
         * Rebuilds the union-find from scratch for the current assignment, so backtracking needs
         * no undo. For each link with both points chosen (a fixed port uses its only point), it
         * checks the facings and grid alignment. It then either merges the two bodies' sets with
         * an offset or, if they are already merged, requires the offsets to agree.
         */
        private boolean consistent() {
            for (int i = 0; i < parent.length; i++) {
                parent[i] = i;
                size[i] = 1;
                potential[i * 3 + 2] = potential[i * 3 + 1] = potential[i * 3] = 0;
            }
            for (Link l : problem.links) {
                Port a = problem.ports[l.firstPort], b = problem.ports[l.secondPort];
                int ai = a.variable < 0 ? 0 : options[a.variable];
                int bi = b.variable < 0 ? 0 : options[b.variable];
                if (ai < 0 || bi < 0) continue;
                Point pa = a.choices[ai], pb = b.choices[bi];
                if ((pa.facing ^ 1) != pb.facing) return false;
                int ra = find(a.body), rb = find(b.body);
                long dx = pa.x - pb.x, dy = pa.y - pb.y, dz = pa.z - pb.z;
                // Java's % keeps the sign of the dividend, so a negative whole multiple still
                // leaves 0.
                if (dx % SCALE != 0 || dy % SCALE != 0 || dz % SCALE != 0) return false;
                // dx becomes the offset that makes weight(b) - weight(a) equal (pa - pb) / SCALE,
                // so b's translation times SCALE plus pb equals a's times SCALE plus pa. Example:
                // pa.x 3072, pb.x 1024, both bodies unmerged: dx = 2, and 2*1024 + 1024 = 3072.
                dx = dx / SCALE + weight(a.body, 0) - weight(b.body, 0);
                dy = dy / SCALE + weight(a.body, 1) - weight(b.body, 1);
                dz = dz / SCALE + weight(a.body, 2) - weight(b.body, 2);
                // The offsets are already fixed, so any nonzero residue means this link
                // contradicts earlier ones; a link within one body needs its two points to be
                // equal.
                if (ra == rb) {
                    if (dx != 0 || dy != 0 || dz != 0) return false;
                } else if (size[ra] >= size[rb]) {
                    parent[rb] = ra;
                    potential[rb * 3] = dx;
                    potential[rb * 3 + 1] = dy;
                    potential[rb * 3 + 2] = dz;
                    size[ra] += size[rb];
                } else {
                    parent[ra] = rb;
                    potential[ra * 3] = -dx;
                    potential[ra * 3 + 1] = -dy;
                    potential[ra * 3 + 2] = -dz;
                    size[rb] += size[ra];
                }
            }
            return true;
        }

        private int find(int body) {
            while (parent[body] != body) body = parent[body];
            return body;
        }

        /**
         * Sums potentials up the chain to give the body's offset from its set root on one axis; a
         * root returns 0.
         */
        private long weight(int body, int axis) {
            long n = 0;
            while (parent[body] != body) {
                n += potential[body * 3 + axis];
                body = parent[body];
            }
            return n;
        }

        /**
         * Picks one anchor per component: the lowest-index body, except that the root's component
         * uses the root. Each body's offset from its anchor is stored, so every anchor, the root
         * included, sits at zero; a body with no active link forms its own component and stays at
         * zero.
         */
        private void publishTranslations() {
            for (int i = 0; i < anchor.length; i++) anchor[i] = -1;
            for (int i = 0; i < parent.length; i++) {
                int r = find(i);
                if (anchor[r] < 0) anchor[r] = i;
            }
            anchor[find(problem.root)] = problem.root;
            for (int i = 0; i < parent.length; i++) {
                for (int axis = 0; axis < 3; axis++) {
                    long value = weight(i, axis) - weight(anchor[find(i)], axis);
                    // This exception leaves step through its finally block, which still clears the
                    // stepping flag.
                    if (value < -MAX_TRANSLATION || value > MAX_TRANSLATION)
                        throw new IllegalStateException("Translation bound");
                    translations[i * 3 + axis] = value;
                }
            }
        }
    }

    private static void check(int body, int axis, int bodies) {
        if (body < 0 || body >= bodies || axis < 0 || axis > 2)
            throw new IndexOutOfBoundsException("Body/axis");
    }

    private GridCouplerParking() {}
}
