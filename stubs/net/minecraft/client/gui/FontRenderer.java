// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

// Draws nothing; measures every character 6 pixels wide and lines 9 high.
public class FontRenderer {
    public int field_78288_b = 9;
    /** While the launcher reads a screen: each text drawn, with its place ("x y \"text\""). */
    public static List<String> drawn;

    private static void read(String text, float x, float y) {
        if (drawn != null && text != null && !text.isEmpty()) drawn.add((int) x + " " + (int) y + " \"" + text + "\"");
    }

    public int func_78256_a(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            w += func_78263_a(c);
        }
        return w;
    }

    /**
     * Every character but space is 6 wide, § included, where the game's table varies per glyph and
     * gives § -1 so that trimming skips colour codes.
     */
    public int func_78263_a(char c) {
        return c == ' ' ? 4 : 6;
    }

    public String func_78269_a(String text, int width) {
        return func_78262_a(text, width, false);
    }

    public String func_78262_a(String text, int width, boolean reverse) {
        StringBuilder sb = new StringBuilder();
        int w = 0;
        for (int k = 0; k < text.length(); k++) {
            int i = reverse ? text.length() - 1 - k : k;
            char c = text.charAt(i);
            w += func_78263_a(c);
            if (w > width) break;
            if (reverse) sb.insert(0, c); else sb.append(c);
        }
        return sb.toString();
    }

    public int func_78276_b(String text, int x, int y, int color) {
        read(text, x, y);
        return x + func_78256_a(text);
    }

    public int func_78261_a(String text, int x, int y, int color) {
        read(text, x, y);
        return x + func_78256_a(text) + 1;
    }

    public int func_175063_a(String text, float x, float y, int color) {
        read(text, x, y);
        return (int) x + func_78256_a(text) + 1;
    }

    public int func_175065_a(String text, float x, float y, int color, boolean shadow) {
        read(text, x, y);
        return (int) x + func_78256_a(text) + (shadow ? 1 : 0);
    }

    public void func_78279_b(String text, int x, int y, int wrapWidth, int color) {
        for (String line : func_78271_c(text, wrapWidth)) {
            read(line, x, y);
            y += field_78288_b;
        }
    }

    /**
     * Never breaks inside a word, so a word wider than width stays whole on its own line; the game
     * cuts such a word across lines.
     */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && func_78256_a(candidate) > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public int func_78267_b(String text, int width) {
        return field_78288_b * func_78271_c(text, width).size();
    }

    /**
     * Always false, where the game returns its bidi flag.
     */
    public boolean func_82883_a() {
        return false;
    }
}
