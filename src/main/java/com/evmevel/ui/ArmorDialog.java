/*
 * Computes a centred panel from the screen size, plus the four controls of the armor texture
 * dialog: a texture picker, a Done button, a preview slot and a caption. Every value is fixed in
 * the constructor, so a different screen size needs a new instance.
 */
package com.evmevel.ui;

/** Logical geometry for the full-screen armor texture dialog. */
public final class ArmorDialog {
    public static final DialogStyle.Shell SHELL =
            new DialogStyle.Shell(0xFF18242F, 0, 0, 12, 12, 24);

    public final int width, height, left, top, rows;
    public final DialogControl picker, done, preview, caption;

    public ArmorDialog(int screenWidth, int screenHeight) {
        // Panel is capped in size and centered in the screen.
        width = Math.min(284, screenWidth - 16);
        height = Math.min(268, screenHeight - 16);
        left = (screenWidth - width) / 2;
        top = (screenHeight - height) / 2;
        // Picker rows of 22 px fill the height left after 82 px of header and footer, with at
        // least two rows. A height of 268 gives 186 / 22 = 8 rows, so the picker is 176 px tall.
        rows = Math.max(2, (height - 82) / 22);
        picker = new DialogControl(1, DialogControl.Kind.PICKER,
                left + 12, top + 38, width - 34, rows * 22, "", true);
        done = new DialogControl(0, DialogControl.Kind.BUTTON,
                left + (width - 100) / 2, top + height - 30, 100, 20, "Done", true);
        preview = new DialogControl(2, DialogControl.Kind.SLOT,
                left + width - 22, top + 10, 16, 16, "", true);
        caption = new DialogControl(3, DialogControl.Kind.LABEL,
                left + 12, top + 26, width - 24, 9, "Armor texture", true);
    }
}
