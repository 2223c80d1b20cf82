package com.evmevel.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Back-to-front order of planes from "lies behind" edges (edges[a] holds b when a lies behind b,
 * so a is drawn first). Planes on a cycle form one strongly connected component and keep their
 * index order; components come in topological order.
 */
public final class OcclusionOrder {
    public static final class Result {
        /** Plane indices in drawing order. */
        public final int[] order;
        /** Component id of each plane. */
        public final int[] component;
        /** Components holding more than one plane (cycles that no order can satisfy). */
        public final int cyclicComponents;

        Result(int[] order, int[] component, int cyclicComponents) {
            this.order = order;
            this.component = component;
            this.cyclicComponents = cyclicComponents;
        }
    }

    private OcclusionOrder() {
    }

    public static Result sort(BitSet[] edges) {
        int n = edges.length;
        // Kosaraju: finish order on the graph, then components on the reversed graph taken in
        // decreasing finish order, which yields them in topological order.
        int[] finish = new int[n];
        int finished = 0;
        boolean[] seen = new boolean[n];
        for (int start = 0; start < n; start++) {
            if (seen[start]) continue;
            ArrayDeque<int[]> stack = new ArrayDeque<int[]>();
            seen[start] = true;
            stack.push(new int[] {start, -1});
            while (!stack.isEmpty()) {
                int[] top = stack.peek();
                int next = edges[top[0]].nextSetBit(top[1] + 1);
                while (next >= 0 && (next >= n || seen[next])) next = next >= n ? -1 : edges[top[0]].nextSetBit(next + 1);
                if (next < 0) {
                    finish[finished++] = top[0];
                    stack.pop();
                } else {
                    top[1] = next;
                    seen[next] = true;
                    stack.push(new int[] {next, -1});
                }
            }
        }
        List<List<Integer>> reverse = new ArrayList<List<Integer>>(n);
        for (int i = 0; i < n; i++) reverse.add(new ArrayList<Integer>());
        for (int a = 0; a < n; a++)
            for (int b = edges[a].nextSetBit(0); b >= 0 && b < n; b = edges[a].nextSetBit(b + 1)) reverse.get(b).add(a);
        int[] component = new int[n];
        java.util.Arrays.fill(component, -1);
        int components = 0, cyclic = 0, written = 0;
        int[] order = new int[n];
        for (int f = n - 1; f >= 0; f--) {
            int root = finish[f];
            if (component[root] >= 0) continue;
            List<Integer> members = new ArrayList<Integer>();
            ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
            component[root] = components;
            stack.push(root);
            while (!stack.isEmpty()) {
                int at = stack.pop();
                members.add(at);
                for (int from : reverse.get(at)) {
                    if (component[from] < 0) {
                        component[from] = components;
                        stack.push(from);
                    }
                }
            }
            members.sort(null);
            for (int m : members) order[written++] = m;
            if (members.size() > 1) cyclic++;
            components++;
        }
        return new Result(order, component, cyclic);
    }
}
