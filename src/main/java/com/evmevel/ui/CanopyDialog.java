/*
 * Builds the canopy settings page for one of three views chosen by the page argument: 0 for the
 * main canopy settings, 1 for redstone and 2 for side panels. Which tabs appear depends on whether
 * the canopy has side panels and whether it is resizable or opening. In the non-redstone views,
 * the settings buttons stack 22 px apart in the right column, each added only when the view and
 * flags call for it. Tint and texture read the side or the main values depending on the view.
 */
package com.evmevel.ui;

import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

public final class CanopyDialog {
    public static final int MATERIAL = 100, LABEL_ID = 101;

    public static DialogPage page(ProgrammableDialogLayout layout, int page, CanopySettingsData settings,
            boolean panels, boolean resizable, boolean opening, String draft) {
        DialogPage.Builder builder = new DialogPage.Builder();
        boolean redstone = resizable || opening;
        boolean side = page == 2;
        // One to three tabs share the width. A width of 200 with three tabs gives a span of 59
        // each.
        int tabs = 1 + (panels ? 1 : 0) + (redstone ? 1 : 0);
        int span = (layout.width - 22) / tabs;
        builder.add(90, DialogControl.Kind.TAB, layout.listX, layout.top + 30,
                span - 2, 18, panels ? "Main" : "Canopy", page != 0);
        if (panels) {
            builder.add(93, DialogControl.Kind.TAB, layout.listX + span, layout.top + 30,
                    span - 2, 18, "Side", !side);
        }
        if (redstone) {
            // The redstone tab always takes the last slot, whether or not a side tab exists.
            builder.add(91, DialogControl.Kind.TAB, layout.listX + (tabs - 1) * span, layout.top + 30,
                    span - 2, 18, "Redstone", page != 1);
        }
        if (page == 1) {
            builder.add(LABEL_ID, DialogControl.Kind.LABEL, layout.listX, layout.top + 54,
                    layout.width - 24, 9, "Receive channels", true);
            builder.add(10, DialogControl.Kind.FIELD, layout.listX, layout.top + 68,
                    layout.width - 24, 18, draft, true);
            // Mode 0 means redstone is off, 1 means activate on power, and 2 covers the remaining
            // case.
            int mode = !settings.redstone ? 0 : settings.activateOnPower ? 1 : 2;
            builder.add(7, DialogControl.Kind.ACTIVATION, layout.listX, layout.top + 96,
                    layout.width - 24, 20, "Activation: " + RedstoneActivation.label(mode), true);
        } else {
            // Picker rows of 22 px fill the height left after 88 px, with at least two rows.
            int rows = Math.max(2, (layout.height - 88) / 22);
            builder.add(MATERIAL, DialogControl.Kind.PICKER, layout.listX, layout.top + 54,
                    layout.listWidth, rows * 22, "", true);
            int x = layout.controlsX, y = layout.top + 54;
            // Depth and inner size appear only on the main view of a resizable canopy. Each added
            // control moves y down 22 px, so later buttons close up when earlier ones are skipped.
            if (!side && resizable) {
                builder.add(0, DialogControl.Kind.SLIDER, x, y, 154, 20,
                        "Depth: " + settings.depth + " px", true); y += 22;
                builder.add(1, DialogControl.Kind.SLIDER, x, y, 154, 20,
                        "Inner size: " + settings.scale + "%", true); y += 22;
            }
            // settings.tint(side) and settings.textureLayout(side) make the same two buttons edit
            // either the side or the main values.
            builder.add(2, DialogControl.Kind.BUTTON, x, y, 154, 20,
                    "Tint: " + GlassTextures.tintLabel(settings.tint(side)), true); y += 22;
            builder.add(12, DialogControl.Kind.BUTTON, x, y, 154, 20,
                    "Texture: " + TextureLayoutMode.label(settings.textureLayout(side)), true); y += 22;
            // Opening takes precedence: when a canopy is both opening and resizable, the Openable
            // and Hinge buttons are not shown.
            if (!side && opening) {
                builder.add(3, DialogControl.Kind.BUTTON, x, y, 154, 20,
                        "Opening: " + (settings.motion == 0 ? "Sliding" : "Rear hinge"), true); y += 22;
                // The slide direction is offered only for sliding motion (motion 0).
                if (settings.motion == 0) {
                    builder.add(11, DialogControl.Kind.BUTTON, x, y, 154, 20,
                            "Slide: " + (settings.slideForward ? "Forward" : "Backward"), true); y += 22;
                }
                builder.add(4, DialogControl.Kind.BUTTON, x, y, 154, 20,
                        "Front: " + (new String[]{"Flat", "Angled", "Long Angled", "Extra Long Angled"})[settings.angle], true);
            } else if (!side && resizable) {
                builder.add(5, DialogControl.Kind.BUTTON, x, y, 154, 20,
                        "Openable: " + (settings.openable ? "On" : "Off"), true); y += 22;
                builder.add(6, DialogControl.Kind.BUTTON, x, y, 154, 20,
                        "Hinge: " + (new String[]{"Left", "Right", "Top", "Bottom"})[settings.hinge], true);
            }
        }
        // Done is added on every view at the layout's fixed doneY.
        builder.add(8, DialogControl.Kind.BUTTON, layout.controlsX, layout.doneY, 154, 20, "Done", true);
        return builder.build();
    }

    private CanopyDialog() {}
}
