/*
 * Lays journal entries out for display and builds a key from the inputs. The constructor cuts each
 * entry into lines of at most 50 characters and groups them into pages of at most 10 lines, each
 * tagged with its entry index. bounded trims stored text and strips NUL characters from it.
 */
package com.evmevel.programmer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Splits journal entries into fixed-width lines and pages. */
public final class JournalText {
    public static final int TITLE_LIMIT = 40;
    public static final int PAGE_LIMIT = 512;
    public static final int MAX_ENTRIES = 8;
    public static final int COLUMNS = 50;
    public static final int LINES = 10;

    /** One printed entry, or one continuation of that entry when its body exceeds ten lines. */
    public static final class Page {
        public final int entry;
        public final List<String> lines;

        private Page(int entry, List<String> lines) {
            this.entry = entry;
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        }
    }

    public final String title;
    public final String source;
    /**
     * Source, title and entries joined by NUL characters; since bounded strips NUL, fields cannot
     * run together, so ("ab", "c") and ("a", "bc") give different keys.
     */
    public final String key;
    public final List<Page> pages;

    private JournalText(String title, String source, String[] entries) {
        this.title = title;
        this.source = source;
        StringBuilder signature = new StringBuilder(source).append('\0').append(title);
        List<Page> result = new ArrayList<>();
        // Trailing empty entries get no pages, but entry 0 is always laid out: ["x", "", "y", ""]
        // gives count 3; entries must be non-empty with no null elements.
        int count = 1;
        for (int i = 0; i < entries.length; i++) {
            signature.append('\0').append(entries[i]);
            if (!entries[i].isEmpty()) count = i + 1;
        }
        for (int entry = 0; entry < count; entry++) {
            List<String> lines = new ArrayList<>();
            // A limit of -1 keeps trailing empty parts, so "a\n" yields a line "a" and an empty
            // line.
            for (String paragraph : entries[entry].split("\n", -1)) {
                String text = paragraph.replace("\r", "").replace('\t', ' ');
                if (text.isEmpty()) lines.add("");
                // Cuts at exactly 50 characters without word breaks: a 120-character paragraph
                // gives lines of 50, 50 and 20.
                for (int from = 0; from < text.length(); from += COLUMNS) {
                    lines.add(text.substring(from, Math.min(from + COLUMNS, text.length())));
                }
            }
            // 23 lines become pages of 10, 10 and 3 lines, all with the same entry index.
            for (int first = 0; first < lines.size(); first += LINES) {
                result.add(new Page(entry, lines.subList(first, Math.min(first + LINES, lines.size()))));
            }
        }
        this.key = signature.toString();
        this.pages = Collections.unmodifiableList(result);
    }

    public static JournalText layout(String title, String source, String[] entries) {
        return new JournalText(title, source, entries);
    }

    public static String bounded(String value, int max) {
        return value == null ? "" : value.substring(0, Math.min(max, value.length())).replace("\0", "");
    }
}
