/*
 * Chooses the next action for exploring a notebook of pages, learning where each action leads as
 * it goes. Each call first records that the previously returned action led to the given page. It
 * then searches outward from that page for the nearest action whose destination is still unknown,
 * and returns the first action on the current page that leads toward it. The previousPage and
 * previousAction fields carry the pending action between calls, so calls must follow the real page
 * sequence.
 */
package com.evmevel.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Completes notebook traversal after its external action returns to its identifying page. */
public final class DialogTabTraversal {
    private final Map<String, Map<String, String>> pages = new LinkedHashMap<>();
    private String previousPage;
    private String previousAction;

    public String next(String page, List<String> enabled) {
        // The last returned action is resolved only now, once the page it produced is known.
        if (previousPage != null) pages.get(previousPage).put(previousAction, page);
        Map<String, String> outgoing = pages.computeIfAbsent(page, k -> new LinkedHashMap<>());
        for (String action : enabled) if (!outgoing.containsKey(action)) outgoing.put(action, null);
        if (pages.size() > 100) throw new IllegalStateException("Unbounded notebook states");
        Deque<String> queue = new ArrayDeque<>();
        Map<String, String> firstClick = new LinkedHashMap<>();
        queue.add(page);
        firstClick.put(page, null);
        while (!queue.isEmpty()) {
            String current = queue.removeFirst();
            for (Map.Entry<String, String> step : pages.get(current).entrySet()) {
                // On the starting page each action is its own first click; deeper pages inherit
                // the click that first reached them.
                String first = current.equals(page) ? step.getKey() : firstClick.get(current);
                // Disabled actions on the current page are never chosen as a first step, though
                // their recorded destinations remain.
                if (current.equals(page) && !enabled.contains(first)) continue;
                // A null destination marks an untried action, the target of the search.
                if (step.getValue() == null) {
                    previousPage = page;
                    previousAction = first;
                    return first;
                }
                if (!firstClick.containsKey(step.getValue())) {
                    firstClick.put(step.getValue(), first);
                    queue.addLast(step.getValue());
                }
            }
        }
        // With nothing left to try, the pending action is cleared so the next call records no
        // transition.
        previousPage = null;
        previousAction = null;
        return null;
    }
}
