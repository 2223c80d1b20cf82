// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with the default font's glyph advances (most glyphs 6 pixels wide including spacing) and draws nothing. */
public class Font {
    public final int lineHeight = 9;
    /** While the launcher draws a frame: each text drawn into a buffer, in order (null when not kept). */
    public static List<String> drawn;

    public Font() {
    }

    /** Advance of one code point in pixels. */
    public static int advance(int codePoint) {
        // Fixed advances for these ASCII glyphs; every other code point from space up, non-Latin
        // ones included, is 6 wide, where the game reads each glyph's advance from the loaded
        // font.
        return switch (codePoint) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case '`', 'l' -> 3;
            case ' ', 'I', 't', '[', ']', '(', ')', '{', '}', '"', '*' -> 4;
            case '<', '>', 'f', 'k' -> 5;
            case '@', '~' -> 7;
            default -> codePoint < ' ' ? 0 : 6;
        };
    }

    public int width(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp == 167 && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            width += advance(cp);
            i += Character.charCount(cp);
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((index, style, cp) -> {
            width[0] += advance(cp);
            return true;
        });
        return width[0];
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or end, when tail) of text that fits into maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int width = 0;
        if (tail) {
            int i = text.length();
            while (i > 0) {
                int cp = text.codePointBefore(i);
                if (width + advance(cp) > maxWidth) break;
                width += advance(cp);
                i -= Character.charCount(cp);
            }
            return text.substring(i);
        }
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (width + advance(cp) > maxWidth) break;
            width += advance(cp);
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Wraps text into lines no wider than maxWidth, breaking after spaces where it can and at newlines. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return lines;
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth) {
                String fit = plainSubstrByWidth(rest, maxWidth);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fit.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut);
                if (rest.startsWith(" ")) rest = rest.substring(1);
            }
            lines.add(rest);
        }
        return lines;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * wrap(text, maxWidth).size();
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return wordWrapHeight(text.getString(), maxWidth);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
            DisplayMode mode, int background, int light) {
        if (drawn != null) drawn.add(text);
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(FormattedText text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
            DisplayMode mode, int background, int light) {
        if (drawn != null) drawn.add(text.getString());
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        if (drawn != null) {
            StringBuilder plain = new StringBuilder();
            text.accept((index, style, cp) -> {
                plain.appendCodePoint(cp);
                return true;
            });
            drawn.add(plain.toString());
        }
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    /**
     * Always false, where the game answers from the current language's right-to-left setting.
     */
    public boolean isBidirectional() {
        return false;
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
