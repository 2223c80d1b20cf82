package com.evmevel.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/// Screen-independent geometry rules for scrollable texture lists.
public final class TextureListLayout {
    public static final int ROW_HEIGHT = 22;
    public static final int SCROLLBAR_WIDTH = 7;

    private TextureListLayout() {}

    /// One allocated row is held back, leaving at least one visible row.
    public static int visibleRows(int allocatedRows) {
        // Five allocated rows give 4 visible. Zero or one give 1.
        return Math.max(1, allocatedRows - 1);
    }

    /// The search box, inset by two pixels from the given corner.
    public static DialogControl searchField(int x, int y, int rowWidth,
                                            String query) {
        return new DialogControl(0, DialogControl.Kind.FIELD,
                x + 2, y + 2, rowWidth + 3, 18, query, true);
    }

    /// Closes a set of category slash-paths under the "is sub-category of"
    /// relation, so every ancestor exists even when no name maps to it.
    public static List<String> categories(Collection<String> paths) {
        Set<String> expanded = new HashSet<>(paths);
        // The loop walks a copy because the set grows during it. "a/b/c" adds "a/b" and "a".
        for (String path : new ArrayList<>(expanded)) {
            while (path.contains("/")) {
                path = path.substring(0, path.lastIndexOf('/'));
                expanded.add(path);
            }
        }
        List<String> result = new ArrayList<>(expanded);
        // Ties in case-insensitive order fall back to natural order, so the result is
        // deterministic. A parent, being a prefix, sorts before its children.
        result.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        return result;
    }

    /// Orders options by name, case-insensitively; identifiers break ties.
    public static int compareOptions(String leftName, int leftIdentifier,
                                     String rightName, int rightIdentifier) {
        int byName = String.CASE_INSENSITIVE_ORDER.compare(leftName, rightName);
        return byName != 0 ? byName : Integer.compare(leftIdentifier, rightIdentifier);
    }

    /// Interleaves expansion rows and options by slash-path ancestry.
    public static <T> void appendCategories(List<Integer> rows,
                                            List<String> categories,
                                            Map<String, List<T>> optionsByCategory,
                                            Set<String> expanded,
                                            ToIntFunction<T> optionRow) {
        appendCategories(rows, categories, optionsByCategory, expanded,
                optionRow, "");
    }

    private static <T> void appendCategories(List<Integer> rows,
                                             List<String> categories,
                                             Map<String, List<T>> optionsByCategory,
                                             Set<String> expanded,
                                             ToIntFunction<T> optionRow,
                                             String parent) {
        // Each level rescans the whole list for direct children, so rows follow the order of
        // categories.
        for (int i = 0; i < categories.size(); i++) {
            String path = categories.get(i);
            int slash = path.lastIndexOf('/');
            String directParent = slash < 0 ? "" : path.substring(0, slash);
            if (!directParent.equals(parent)) {
                continue;
            }
            // A category row comes before its contents. Sub-categories come before the category's
            // own options.
            rows.add(categoryRow(i));
            if (expanded.contains(path)) {
                appendCategories(rows, categories, optionsByCategory, expanded,
                        optionRow, path);
                for (T option : optionsByCategory.getOrDefault(
                        path, Collections.emptyList())) {
                    rows.add(optionRow.applyAsInt(option));
                }
            }
        }
    }

    /// Trims and lower-cases a search query.
    public static String normalizeQuery(String query) {
        return query.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /// Whether a texture matches a normalized query. Every whitespace-separated
    /// token must occur in "<name> <category> <path>" lower-cased, where the
    /// path drops the namespace; a token containing ':' may instead match the
    /// full lower-cased texture id.
    public static boolean matches(String query, String displayName,
                                  String category, String path) {
        int colon = path.indexOf(':');
        String local = colon < 0 ? path : path.substring(colon + 1);
        String haystack = (displayName + " " + category + " " + local)
                .toLowerCase(java.util.Locale.ROOT);
        // An empty normalized query yields one empty token, which every haystack contains, so
        // everything matches.
        for (String token : query.split("\\s+")) {
            if (haystack.contains(token)) {
                continue;
            }
            // The namespace is searchable only through a token containing ':'.
            if (token.indexOf(':') >= 0
                    && path.toLowerCase(java.util.Locale.ROOT).contains(token)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /// Expand a category and all of its ancestors so an entry is reachable.
    public static void expandAncestors(Set<String> expanded, String path) {
        expanded.add(path);
        while (path.contains("/")) {
            path = path.substring(0, path.lastIndexOf('/'));
            expanded.add(path);
        }
    }

    /// Whether every strict ancestor of a category is expanded. A collapsed
    /// parent hides its descendants from traversal without editing user state.
    public static boolean parentsExpanded(Set<String> expanded, String path) {
        // Only strict ancestors are checked, so a top-level path always passes.
        while (path.contains("/")) {
            path = path.substring(0, path.lastIndexOf('/'));
            if (!expanded.contains(path)) {
                return false;
            }
        }
        return true;
    }

    public static int categoryRow(int index) {
        // Index 0 encodes as -200000 and index 5 as -200005. categoryIndex is the exact inverse.
        return -200_000 - index;
    }

    public static int categoryIndex(int row) {
        return -200_000 - row;
    }

    public static boolean pinCategory(int row, int visibleRows, boolean emptyQuery) {
        // The first row is pinned only while not searching and with more than one visible row.
        return emptyQuery && visibleRows > 1 && row == 0;
    }

    /// Centers an item while preserving the largest available scroll offset.
    public static int centeredScroll(int row, int visibleRows, int maxScroll) {
        // Row 10 with 6 visible rows and maxScroll 20 gives 7. The result is clamped to
        // 0..maxScroll.
        return Math.max(0, Math.min(maxScroll, row - visibleRows / 2));
    }

    public static boolean needsReveal(int row, int scroll, int visibleRows) {
        // A row sitting exactly at the scroll offset also needs revealing. Negative rows never do.
        return row >= 0 && (row <= scroll || row >= scroll + visibleRows);
    }

    public static int indent(String path) {
        // The indent is 8 px per slash, capped at 48. "a/b/c" gives 16.
        return Math.min(48, 8 * (path.length() - path.replace("/", "").length()));
    }

    public static String categoryLabel(String path) {
        // A path without a slash is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
