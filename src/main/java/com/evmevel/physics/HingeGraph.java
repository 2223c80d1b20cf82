/*
 * Splits a graph of nodes and edges into rigid bodies and connects them with a tree of joints. An
 * iterative depth-first search marks bridges. A union-find then fuses nodes joined by
 * non-articulated edges, and also by any non-bridge edge unless closedConstraints is set, and
 * merges nodes unreachable from the root into the root's body. Bodies are numbered with the root's
 * body as 0, and a breadth-first pass over the edges between bodies gives each newly reached body
 * one joint.
 */
package com.evmevel.physics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rigid-body decomposition of a hinge graph.  Non-articulated edges are fused
 * into one body; the remaining edges between bodies become joints of a
 * breadth-first tree rooted at the root node's body, which is body 0.
 */
public final class HingeGraph {
    /**
     * Body id of each node, indexed by node.
     */
    public final int[] body;
    public final int bodies;
    /**
     * One joint for each body other than body 0, in breadth-first order; edges between bodies
     * beyond these form no joint.
     */
    public final List<Joint> joints;

    public static final class Edge {
        public final int a;
        public final int b;
        public final boolean articulated;

        public Edge(int a, int b, boolean articulated) {
            this.a = a;
            this.b = b;
            this.articulated = articulated;
        }

        /**
         * For a self-loop both ends are v.
         */
        int other(int v) { return v == a ? b : a; }
    }

    public static final class Joint {
        /**
         * Index into the caller's edge list; parent and child are body ids, with parent nearer
         * body 0.
         */
        public final int edge;
        public final int parent;
        public final int child;

        Joint(int edge, int parent, int child) {
            this.edge = edge;
            this.parent = parent;
            this.child = child;
        }
    }

    public HingeGraph(int nodes, int root, List<Edge> edges) {
        this(nodes, root, edges, false);
    }

    /**
     * @param closedConstraints when false, articulated edges that lie on a
     * cycle are fused into one body as well, so only articulated bridges become
     * joints; when true, every articulated edge stays a joint candidate.
     */
    public HingeGraph(int nodes, int root, List<Edge> edges, boolean closedConstraints) {
        if (nodes < 1 || root < 0 || root >= nodes)
            throw new IllegalArgumentException("Invalid hinge graph");
        // Lists hold edge indices; a self-loop appears twice under its node.
        List<List<Integer>> adjacent = new ArrayList<>();
        for (int i = 0; i < nodes; i++) adjacent.add(new ArrayList<Integer>());
        for (int i = 0; i < edges.size(); i++) {
            Edge e = edges.get(i);
            if (e.a < 0 || e.b < 0 || e.a >= nodes || e.b >= nodes)
                throw new IllegalArgumentException("Invalid hinge endpoint");
            adjacent.get(e.a).add(i);
            adjacent.get(e.b).add(i);
        }

        // seen holds 1-based discovery times, where 0 means unvisited; low is the smallest
        // discovery time reachable from the subtree through a back edge.
        int[] seen = new int[nodes];
        int[] low = new int[nodes];
        int[] parent = new int[nodes];
        int[] parentEdge = new int[nodes];
        // Lets the explicit stack resume each node's edge scan where it stopped, in place of
        // recursion.
        int[] cursor = new int[nodes];
        Arrays.fill(parent, -1);
        Arrays.fill(parentEdge, -1);
        boolean[] bridge = new boolean[edges.size()];
        int clock = 0;
        ArrayDeque<Integer> stack = new ArrayDeque<>();

        for (int start = 0; start < nodes; start++) {
            if (seen[start] != 0) continue;
            seen[start] = low[start] = ++clock;
            stack.push(start);
            while (!stack.isEmpty()) {
                int v = stack.peek();
                if (cursor[v] < adjacent.get(v).size()) {
                    int ei = adjacent.get(v).get(cursor[v]++);
                    // Only the exact edge used to enter v is skipped, so a parallel edge to the
                    // parent counts as a back edge and keeps that pair off the bridge list.
                    if (ei == parentEdge[v]) continue;
                    int w = edges.get(ei).other(v);
                    if (seen[w] == 0) {
                        parent[w] = v;
                        parentEdge[w] = ei;
                        seen[w] = low[w] = ++clock;
                        stack.push(w);
                    } else {
                        low[v] = Math.min(low[v], seen[w]);
                    }
                } else {
                    stack.pop();
                    if (parent[v] >= 0) {
                        // The edge into v is a bridge when nothing below v reaches v's parent or
                        // higher; edges never used as tree edges stay false.
                        bridge[parentEdge[v]] = low[v] > seen[parent[v]];
                        low[parent[v]] = Math.min(low[parent[v]], low[v]);
                    }
                }
            }
        }

        int[] union = new int[nodes];
        for (int i = 0; i < nodes; i++) union[i] = i;
        // && binds tighter than ||: an edge fuses when it is not articulated, or when
        // closedConstraints is false and it is not a bridge.
        for (int i = 0; i < edges.size(); i++)
            if (!closedConstraints && !bridge[i] || !edges.get(i).articulated)
                union(union, edges.get(i).a, edges.get(i).b);
        // Nodes unreachable from the root are fused into the root's body.
        boolean[] reachable = new boolean[nodes];
        // The stack is empty after the bridge search and is reused here.
        stack.push(root);
        reachable[root] = true;
        while (!stack.isEmpty()) {
            int v = stack.pop();
            for (int ei : adjacent.get(v)) {
                int w = edges.get(ei).other(v);
                if (!reachable[w]) {
                    reachable[w] = true;
                    stack.push(w);
                }
            }
        }
        for (int i = 0; i < nodes; i++)
            if (!reachable[i]) union(union, root, i);

        // The root's set takes id 0 first; other sets get ids in order of their lowest node.
        // Example: root 2 with sets {2,3}, {0}, {1} gives body = {1, 2, 0, 0}.
        Map<Integer, Integer> ids = new LinkedHashMap<>();
        ids.put(find(union, root), 0);
        body = new int[nodes];
        for (int i = 0; i < nodes; i++)
            body[i] = ids.computeIfAbsent(find(union, i), k -> ids.size());
        bodies = ids.size();

        List<List<Integer>> bodyEdges = new ArrayList<>();
        for (int i = 0; i < bodies; i++) bodyEdges.add(new ArrayList<>());
        for (int i = 0; i < edges.size(); i++) {
            Edge e = edges.get(i);
            if (body[e.a] == body[e.b]) continue;
            bodyEdges.get(body[e.a]).add(i);
            bodyEdges.get(body[e.b]).add(i);
        }
        List<Joint> result = new ArrayList<>();
        boolean[] visited = new boolean[bodies];
        // The deque works as a FIFO queue here. Every node is either reachable from the root or
        // fused into its body, so every body is reached.
        stack.add(0);
        visited[0] = true;
        while (!stack.isEmpty()) {
            int p = stack.removeFirst();
            for (int ei : bodyEdges.get(p)) {
                Edge e = edges.get(ei);
                int child = body[e.a] == p ? body[e.b] : body[e.a];
                if (visited[child]) continue;
                visited[child] = true;
                result.add(new Joint(ei, p, child));
                stack.addLast(child);
            }
        }
        joints = Collections.unmodifiableList(result);
    }

    /**
     * Compresses the path so that later lookups go straight to the root.
     */
    private static int find(int[] p, int v) {
        int root = v;
        while (p[root] != root) root = p[root];
        while (p[v] != v) {
            int next = p[v];
            p[v] = root;
            v = next;
        }
        return root;
    }

    /**
     * Hangs b's set under a's root.
     */
    private static void union(int[] p, int a, int b) { p[find(p, b)] = find(p, a); }
}
