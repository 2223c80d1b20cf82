/*
 * Builds the trapdoor dialog as a DialogPage. Two tab controls are added first. Page 0 then adds
 * the picker and the motion, position, texture and hinge buttons, while any other page adds the
 * channel caption, field and activation button. A Done button is added last. Positions derive from
 * the ProgrammableDialogLayout, and labels come from TrapdoorOptions, TextureLayoutMode and
 * RedstoneActivation.
 */
package com.evmevel.ui;

import com.evmevel.persistence.TrapdoorData;
import com.evmevel.render.TextureLayoutMode;

/// Builds the two-tab trapdoor dialog: General holds the motion and texture
/// options, Redstone holds the receive channels and activation.
public final class TrapdoorDialog {
    public static final int PICKS = 90;
    public static final int CHANNELS = 91;
    public static final int CAPTION = 92;

    public static DialogControl picker(ProgrammableDialogLayout layout) {
        // Reserves 92 pixels of chrome and fits whole 22-pixel rows, never fewer than two; a
        // layout height of 180 gives (180-92)/22 = 4 rows, 88 pixels tall.
        int rows = Math.max(2, (layout.height - 92) / 22);
        return new DialogControl(PICKS, DialogControl.Kind.PICKER,
                layout.listX, layout.top + 64, layout.listWidth, rows * 22, "", true);
    }

    public static DialogControl channels(ProgrammableDialogLayout layout, String value) {
        return new DialogControl(CHANNELS, DialogControl.Kind.FIELD,
                layout.listX, layout.top + 68, layout.width - 24, 18, value, true);
    }

    public static DialogPage page(ProgrammableDialogLayout layout, int page,
            TrapdoorData data, boolean diagonal, boolean joined, boolean canOffset, String facing,
            int groupOpening, int hinge, boolean rotation, String channelText, boolean validChannels) {
        DialogPage.Builder builder = new DialogPage.Builder();
        // A tab is enabled only when it is not the current page, so the shown page's tab cannot be
        // clicked again.
        builder.add(100, DialogControl.Kind.TAB,
                layout.listX, layout.top + 30, 110, 20, "General", page != 0);
        builder.add(101, DialogControl.Kind.TAB,
                layout.listX + 114, layout.top + 30, 110, 20, "Redstone", page != 1);
        if (page == 0) {
            int x = layout.controlsX;
            int y = layout.top + 64;
            int full = 154;
            // Two half buttons plus a 2-pixel gap fill the full width: (154-2)/2 = 76 each.
            int half = (full - 2) / 2;
            builder.add(picker(layout));
            builder.add(1, DialogControl.Kind.BUTTON, x, y, full, 20,
                    TrapdoorOptions.motionLabel(diagonal, data.sliding, data.cover,
                            data.intoWall, data.overSurface), true);
            y += 22;
            // For diagonal trapdoors, position 2 disables the width button; heightLabel shows that
            // position as Half height instead.
            builder.add(2, DialogControl.Kind.BUTTON, x, y, diagonal ? half : full, 20,
                    TrapdoorOptions.positionLabel(diagonal, data.position),
                    !diagonal || data.position != 2);
            if (diagonal) builder.add(7, DialogControl.Kind.BUTTON, x + half + 2, y, half, 20,
                    TrapdoorOptions.heightLabel(data.position), true);
            y += 22;
            builder.add(6, DialogControl.Kind.BUTTON, x, y, full, 20,
                    "Texture: " + TextureLayoutMode.label(data.layout()), true);
            y += 22;
            // One slot holds a different button per shape: id 5 flips the slope for diagonal, id
            // 11 sets group opening for joined, otherwise id 8 shows the hinge facing and is
            // enabled only when canOffset holds.
            builder.add((diagonal ? 5 : joined ? 11 : 8), DialogControl.Kind.BUTTON,
                    x, y, diagonal ? half : full, 20,
                    diagonal ? "Flip slope"
                            : joined ? TrapdoorOptions.groupOpeningLabel(groupOpening) : "Hinge: " + facing,
                    diagonal || joined || canOffset);
            if (diagonal) {
                // Diagonal trapdoors add hinge and rotation buttons, both disabled while sliding;
                // rotation takes a fifth row below.
                builder.add(10, DialogControl.Kind.BUTTON, x + half + 2, y, half, 20,
                        TrapdoorOptions.hingeLabel(hinge), !data.sliding);
                builder.add(9, DialogControl.Kind.BUTTON, x, y + 22, full, 20,
                        TrapdoorOptions.rotationLabel(rotation), !data.sliding);
            }
        } else {
            builder.add(CAPTION, DialogControl.Kind.LABEL, layout.listX, layout.top + 54,
                    layout.width - 24, 9, "Receive channels", true);
            builder.add(channels(layout, channelText));
            builder.add(3, DialogControl.Kind.ACTIVATION, layout.listX, layout.top + 96,
                    layout.width - 24, 20, "Activation: " + RedstoneActivation.label(data.trigger), true);
        }
        // Done stays disabled while validChannels is false, on either page.
        builder.add(4, DialogControl.Kind.BUTTON, layout.controlsX, layout.doneY,
                154, 20, "Done", validChannels);
        return builder.build();
    }

    private TrapdoorDialog() { }
}
