/*
 * Wraps text into book pages of at most 12 lines of 18 characters. Breaks fall at spaces where
 * possible, and recipe texts are concatenated up to 50 pages.
 */
package com.evmevel.appliance;

import java.util.ArrayList;
import java.util.List;

/** Deterministic writable-book pagination. */
public final class ApplianceBookText {
    public static final int MAX_PAGES = 50;
    public static final int COLUMNS = 18;
    public static final int LINES = 12;

    public static List<String> pages(String source) {
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        int lines = 0;
        // Carriage returns are dropped, and the -1 limit keeps trailing empty paragraphs, so blank
        // lines survive as empty lines.
        for (String paragraph : source.replace("\r", "").split("\n", -1)) {
            String rest = paragraph;
            do {
                int end = Math.min(COLUMNS, rest.length());
                if (end < rest.length()) {
                    // Searches for the last space at or before column 18. For "hello world foo bar
                    // baz" this finds index 15, giving "hello world foo" and leaving "bar baz".
                    // With no usable space, the line is cut hard at 18.
                    int space = rest.lastIndexOf(' ', end);
                    if (space > 0) end = space;
                }
                String line = rest.substring(0, end);
                rest = rest.substring(end);
                if (rest.startsWith(" ")) rest = rest.substring(1);
                // A full page is flushed only when a thirteenth line arrives, so text that fills a
                // page exactly adds no empty page.
                if (lines == LINES) {
                    pages.add(page.toString());
                    page.setLength(0);
                    lines = 0;
                }
                if (lines++ > 0) page.append('\n');
                page.append(line);
            } while (!rest.isEmpty());
        }
        // Empty input still yields a single empty page.
        if (page.length() > 0 || pages.isEmpty()) pages.add(page.toString());
        return pages;
    }

    public static List<String> recipes(List<String> texts) {
        List<String> pages = new ArrayList<>();
        for (String text : texts) {
            List<String> block = pages(text);
            // Whole recipe blocks are added. The first block that would exceed 50 pages stops the
            // loop, and later, smaller blocks are not tried.
            if (pages.size() + block.size() > MAX_PAGES) break;
            pages.addAll(block);
        }
        return pages;
    }

    private ApplianceBookText() {}
}
