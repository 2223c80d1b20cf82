/*
 * Draws a button background from a 200-wide texture strip through a caller-supplied Blit, picking
 * the row by active and hover state, and returns matching text colors.
 */
package com.evmevel.ui;

public final class DialogButtonSkin {
    public static final String TEXTURE = "evmevel:textures/gui/source_buttons.png";

    public interface Blit {
        void draw(int x, int y, int width, int height, int u, int v, int sourceWidth, int sourceHeight);
    }

    public static void draw(Blit blit, int x, int y, int width, int height, boolean active, boolean hovered) {
        // Rows sit 20 px apart: 0 for inactive, 20 for active, and 40 for active and hovered.
        int v = active ? hovered ? 40 : 20 : 0;
        if (width <= 200 && height <= 20) {
            // The two halves come from opposite ends of the texture so both borders stay intact.
            int left = width / 2;
            int right = width - left;
            blit.draw(x, y, left, height, 0, v, left, height);
            blit.draw(x + left, y, right, height, 200 - right, v, right, height);
        } else {
            // Larger buttons stretch the middle of the source between two caps of up to 3 px,
            // sampling the full 20-high source even when the button is taller.
            int cap = Math.min(3, width / 2);
            blit.draw(x, y, cap, height, 0, v, cap, 20);
            blit.draw(x + cap, y, width - cap * 2, height, cap, v, 200 - cap * 2, 20);
            blit.draw(x + width - cap, y, cap, height, 200 - cap, v, cap, 20);
        }
    }

    public static int textColor(boolean active, boolean hovered) {
        // Inactive text takes the first color whether or not it is hovered.
        return !active ? 10526880 : hovered ? 16777120 : 14737632;
    }

    private DialogButtonSkin() {
    }
}
