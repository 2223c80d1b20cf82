/*
 * Checks whether redstone screen editor text fits a pixel width, using a fixed 6 px per character
 * when no font is given.
 */
package com.evmevel.client;

import net.minecraft.client.gui.FontRenderer;

/** Text limits of the redstone screen editors. */
final class RedstoneScreenText {
    private RedstoneScreenText() {
    }

    /** Whether the text, drawn in this font, is at most width pixels wide. */
    static boolean fits(FontRenderer font, String text, int width) {
        // Null text never fits; without a font, "abcd" counts as 4 × 6 = 24 px.
        return text != null && (font == null ? text.length() * 6 : font.func_78256_a(text)) <= width;
    }
}
