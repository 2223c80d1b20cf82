/*
 * Builds one page of the segmented door configuration dialog from SegmentedDoorData and a few view
 * flags. A tab strip always comes first. Page 1 shows redstone channel and activation controls,
 * page 2 shows door movement, texture, window and tread controls beside a picker, and any other
 * page value shows glass controls beside the picker. Every page ends with a Done button that is
 * enabled only when valid.
 */
package com.evmevel.ui;

import com.evmevel.persistence.SegmentedDoorData;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

/**
 * Page-based layout for the segmented-door Configurizer.
 */
public final class SegmentedDoorDialog
{
    /**
     * Ids for controls that lie outside the small numeric ids the page gives its buttons.
     */
    public static final int PICK = 100;
    public static final int TREAD = 101;
    public static final int CHANNELS = 102;
    public static final int CAPTION = 103;
    public static final int HELP = 104;

    public static DialogPage page(ProgrammableDialogLayout layout, int page, SegmentedDoorData data, boolean gate,
            boolean glass, boolean local, int ticks, String channels, boolean valid)
    {
        DialogPage.Builder builder = new DialogPage.Builder();
        // Tab values are 1 Redstone, 2 Door and 3 Glass, and Glass is offered only when glass is
        // true. Each tab's id is 90 plus its value, and the tab for the page being shown is
        // disabled.
        int[] tabs = glass ? new int[] { 2, 3, 1 } : new int[] { 2, 1 };
        int tabWidth = (layout.width - 22) / tabs.length;
        for (int i = 0; i < tabs.length; i++)
        {
            int id = tabs[i];
            builder.add(90 + id, DialogControl.Kind.TAB, layout.listX + tabWidth * i, layout.top + 30, tabWidth - 2,
                    18, id == 2 ? "Door" : id == 3 ? "Glass" : "Redstone", page != id);
        }

        int x = layout.controlsX;
        int y = layout.top + 54;
        if (page == 1)
        {
            builder.add(CHANNELS, DialogControl.Kind.FIELD, layout.listX, layout.top + 68, layout.width - 24, 18, channels, true);
            builder.add(CAPTION, DialogControl.Kind.LABEL, layout.listX, layout.top + 56, layout.width - 24, 9, "Channels", true);
            // A negative activation is labelled as state 0.
            builder.add(2, DialogControl.Kind.ACTIVATION, layout.listX, layout.top + 96, 154, 20,
                    "Activation: " + RedstoneActivation.label(Math.max(0, data.activation)), true);
            builder.add(1, DialogControl.Kind.BUTTON, layout.listX, layout.top + 120, 154, 20,
                    "Local Redstone: " + (local ? "On" : "Off"), true);
            builder.add(HELP, DialogControl.Kind.LABEL, layout.listX, layout.top + 152, Math.max(80, layout.listWidth), 50,
                    "Configure any section with Shift-right-click or the Configurizer. Redstone activation disables manual opening and closing.", true);
        }
        else
        {
            // The picker leaves 190 px of width for the control column; its height is height - 64
            // rounded down to whole 22 px rows, at least 2.
            builder.add(PICK, DialogControl.Kind.PICKER, layout.listX, y, layout.width - 190, Math.max(2, (layout.height - 64) / 22) * 22, "", true);
            if (page == 2)
            {
                // Rows are spaced gap apart, at most 24 px, so that nine row slots fit in height -
                // 88; e.g. height 328 gives a gap of 24 and 20 px buttons, height 188 gives a gap
                // of 10 and 8 px buttons.
                int gap = Math.min(24, (layout.height - 88) / 10);
                int h = Math.max(1, Math.min(20, gap - 2));
                // direction, position and shape index fixed label arrays, so they must lie in 0-3,
                // 0-2 and 0-3.
                builder.add(6, DialogControl.Kind.BUTTON, x, y, 154, h,
                        "Slide: " + new String[] { "Up", "Down", "Left", "Right" }[data.direction], true);
                builder.add(7, DialogControl.Kind.BUTTON, x, y + gap, 154, h,
                        "Angle: " + (data.straight ? "Straight" : "Perpendicular"), true);
                // Ticks up to 5 read Fast, up to 10 Medium and anything above Slow; e.g. 8 gives
                // Medium.
                builder.add(5, DialogControl.Kind.BUTTON, x, y + 2 * gap, 154, h,
                        "Speed: " + (ticks <= 5 ? "Fast" : ticks <= 10 ? "Medium" : "Slow"), true);
                builder.add(14, DialogControl.Kind.BUTTON, x, y + 3 * gap, 154, h,
                        "Pos: " + new String[] { "Middle", "Near", "Far" }[data.position], true);
                // Gate models replace the texture, segment and window rows with a note at slot 5.
                if (gate) builder.add(HELP, DialogControl.Kind.LABEL, x, y + 5 * gap, 154, 40,
                        "Authored gate model. Window settings are retained.", true);
                else
                {
                    builder.add(8, DialogControl.Kind.BUTTON, x, y + 4 * gap, 154, h, "Texture: " + TextureLayoutMode.label(data.layout), true);
                    builder.add(9, DialogControl.Kind.BUTTON, x, y + 5 * gap, 154, h,
                            "Segment: " + (data.window ? "Window" : "Solid"), true);
                    // The shape and window-fit rows appear only for window segments.
                    if (data.window)
                    {
                        builder.add(10, DialogControl.Kind.BUTTON, x, y + 6 * gap, 154, h,
                                "Shape: " + new String[] { "Hexagon", "Octagon", "Square", "Round" }[data.shape], true);
                        builder.add(11, DialogControl.Kind.BUTTON, x, y + 7 * gap, 154, h,
                                "Window: " + (data.join ? "Fit" : "Tile"), true);
                    }
                }
                // The tread row sits at slot 8; its field and its - and + buttons are enabled only
                // when the angle is perpendicular rather than straight.
                int treadY = y + 8 * gap;
                builder.add(CAPTION, DialogControl.Kind.LABEL, x, treadY + 3, 60, 9, "Tread Px", true);
                builder.add(TREAD, DialogControl.Kind.FIELD, x + 68, treadY, 36, Math.min(18, h),
                        Integer.toString(data.treadPixels), !data.straight);
                builder.add(17, DialogControl.Kind.BUTTON, x + 110, treadY, 20, Math.min(18, h), "-", !data.straight);
                builder.add(18, DialogControl.Kind.BUTTON, x + 132, treadY, 20, Math.min(18, h), "+", !data.straight);
            }
            else
            {
                builder.add(12, DialogControl.Kind.BUTTON, x, y, 154, 20, "Tint: " + GlassTextures.tintLabel(data.glass.tint), true);
                // The glass texture button appears only when a glass material is set (material >=
                // 0).
                if (data.glass.material >= 0)
                    builder.add(13, DialogControl.Kind.BUTTON, x, y + 24, 154, 20, "Texture: " + TextureLayoutMode.label(data.glass.layout), true);
            }
        }
        // Done lines up with the list column on the redstone page and with the control column on
        // the other pages.
        builder.add(0, DialogControl.Kind.BUTTON, page == 1 ? layout.listX : x, layout.doneY, 154, 20, "Done", valid);
        return builder.build();
    }

    private SegmentedDoorDialog() {}
}
