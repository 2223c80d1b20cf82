/*
 * Builds the screen editor's controls as DialogPage and DialogControl values placed from a
 * ProgrammableDialogLayout's coordinates, and turns framing button presses and picker choices into
 * FrameSettings. The page builders read their arguments and return built pages, while frameAction,
 * toggleFrame, front and split map a pressed control id or a picked value to a new FrameSettings
 * that frame and displayFrame can then render. Every FrameSettings update constructs a fresh
 * instance and copies over each field it does not change.
 */
package com.evmevel.ui;

import com.evmevel.persistence.FrameSettings;
import com.evmevel.screen.VehicleInstrument;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Toolkit-neutral layout for screen playback, speed, framing, texture and input controls.
 */
public final class ScreenEditorDialog
{
    /**
     * Control ids: the two label ids sit apart from the 1-3 and 10-12 ids that playback gives its
     * buttons, and the framing ids form the 3003-3011 block, part of which frameAction recognises.
     */
    public static final int PLAYBACK_LABEL = 4001;
    public static final int SPEED_LABEL = 4002;
    public static final int DONE = 20;
    public static final int DIAGONAL_PROFILE = 33;
    public static final int COMPACT_INPUT_SIZE = 30;
    public static final int FRAME_TEXTURE = 3003;
    public static final int DISPLAY_TEXTURE = 3004;
    public static final int SPLIT_TOP = 3005;
    public static final int SPLIT_BOTTOM = 3006;
    public static final int SPLIT_DISPLAY = 3007;
    public static final int FRAME_FRONT = 3008;
    public static final int FRAME_PICKER = 3010;
    public static final int SPLIT_PICKER = 3011;
    public static final String SPLIT_REDSTONE_LABEL = "Redstone (Half)...";
    public static final String INSTRUMENT_FOLDER = "Vehicle Status";

    /**
     * Passes each VehicleInstrument.CHOICES entry, in list order, to add together with its picker
     * label for the half or full variant selected by half.
     */
    public static void vehicleChoices(boolean half, BiConsumer<VehicleInstrument, String> add)
    {
        for (VehicleInstrument instrument : VehicleInstrument.CHOICES)
            add.accept(instrument, instrument.pickerLabel(half));
    }

    /**
     * KEYS and ENGLISH are parallel arrays; playback takes the first three keys for playback
     * buttons and the next three for speeds by index, so their order must match the playback and
     * speed values.
     */
    private static final String[] KEYS = { "off", "static", "animated", "slow", "normal", "fast", "display", "speed" };
    private static final String[] ENGLISH = { "Off", "Static", "Animated", "Slow", "Normal", "Fast", "Displays", "Speed" };

    /**
     * Linear lookup of a key's English label, used as the translate function for state pages; an
     * unknown or null key matches nothing and throws IllegalArgumentException.
     */
    public static String fallback(String key)
    {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return ENGLISH[i];
        throw new IllegalArgumentException("Unknown screen label " + key);
    }

    /**
     * Lays out two rows of three 50 px buttons on a 52 px pitch, ids 1-3 for playback modes and
     * 10-12 for speeds, each row under its label. The button for the current value is disabled to
     * mark it selected, e.g. playback 1 disables button 2 (Static) and leaves 1 and 3 enabled; a
     * value outside 0-2 leaves every button enabled.
     */
    public static DialogPage playback(ProgrammableDialogLayout layout, int playback, int speed, Function<String, String> translate)
    {
        DialogPage.Builder page = new DialogPage.Builder();
        int width = 52;
        for (int i = 0; i < 3; i++)
        {
            int x = layout.controlsX + i * width;
            page.add(1 + i, DialogControl.Kind.BUTTON, x, layout.top + 66, width - 2, 18, translate.apply(KEYS[i]), i != playback);
            page.add(10 + i, DialogControl.Kind.BUTTON, x, layout.top + 100, width - 2, 18, translate.apply(KEYS[i + 3]), i != speed);
        }
        page.add(PLAYBACK_LABEL, DialogControl.Kind.LABEL, layout.controlsX, layout.top + 54, 154, 9, translate.apply("display"), true);
        page.add(SPEED_LABEL, DialogControl.Kind.LABEL, layout.controlsX, layout.top + 88, 154, 9, translate.apply("speed"), true);
        return page.build();
    }
    /**
     * The display texture label is passed !fit, so fit true shows "Fit (Aspect)" and fit false
     * shows "Tile".
     */
    public static DialogPage displayFrame(ProgrammableDialogLayout layout, boolean fit, boolean split)
    {
        DialogPage.Builder page = new DialogPage.Builder();
        page.add(DISPLAY_TEXTURE, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 124, 154, 20, texture(!fit), true);
        page.add(SPLIT_DISPLAY, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 148, 154, 20, "Split display: " + (split ? "On" : "Off"), true);
        return page.build();
    }
    /**
     * Each tab takes half the list width less 2 px; the selected half is disabled, so bottom true
     * enables Top and disables Bottom.
     */
    public static DialogPage splitTabs(ProgrammableDialogLayout layout, boolean bottom)
    {
        int width = layout.listWidth / 2;
        return new DialogPage.Builder()
                .add(SPLIT_TOP, DialogControl.Kind.TAB, layout.listX, layout.top + 54, width - 2, 18, "Top", bottom)
                .add(SPLIT_BOTTOM, DialogControl.Kind.TAB, layout.listX + width, layout.top + 54, width - 2, 18, "Bottom", !bottom)
                .build();
    }
    /**
     * The split picker starts 78 px below layout.top and reserves 110 px of height, leaving room
     * above it for the split tabs at top + 54.
     */
    public static DialogControl splitPicker(ProgrammableDialogLayout layout) { return picker(SPLIT_PICKER, layout, 78, 110); }
    /**
     * The front button reads Framed only when a front frame is set (front >= 0) and bare is off,
     * otherwise Bare.
     */
    public static DialogPage frame(ProgrammableDialogLayout layout, FrameSettings state)
    {
        return new DialogPage.Builder().add(picker(FRAME_PICKER, layout, 54, 88))
                .add(FRAME_TEXTURE, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 54, 154, 20, texture(state.tile), true)
                .add(FRAME_FRONT, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 78, 154, 20, (state.front >= 0 && !state.bare) ? "Framed" : "Bare", true).build();
    }
    private static String texture(boolean tiled) { return "Texture: " + (tiled ? "Tile" : "Fit (Aspect)"); }
    /**
     * Rounds the height left after reserved down to whole 22 px rows, never fewer than 2; e.g.
     * height 200 with reserved 88 gives 112 / 22 = 5 rows, 110 px tall, while height 100 gives 0
     * rows, raised to 2.
     */
    private static DialogControl picker(int id, ProgrammableDialogLayout layout, int top, int reserved)
    {
        int rows = Math.max(2, (layout.height - reserved) / 22);
        return new DialogControl(id, DialogControl.Kind.PICKER, layout.listX, layout.top + top, layout.listWidth, rows * 22, "", true);
    }
    /**
     * Ids that toggleFrame acts on; any other id leaves the FrameSettings as it is.
     */
    public static boolean frameAction(int id) { return id == FRAME_TEXTURE || id == FRAME_FRONT || id == DISPLAY_TEXTURE || id == SPLIT_DISPLAY; }
    /**
     * Flips only the flag matching id. Pressing FRAME_FRONT with no frame (front < 0) installs
     * defaultFrame and clears bare; with a frame present it toggles bare and keeps front. Ids
     * outside frameAction return the same instance unchanged.
     */
    public static FrameSettings toggleFrame(FrameSettings state, int id, int defaultFrame)
    {
        if (!frameAction(id)) return state;
        boolean install = id == FRAME_FRONT && state.front < 0;
        return new FrameSettings(install ? defaultFrame : state.front, state.interior, state.exterior, 1, state.splitTop, state.splitBottom,
                id == FRAME_TEXTURE ? !state.tile : state.tile, id == DISPLAY_TEXTURE ? !state.displayFit : state.displayFit,
                id == SPLIT_DISPLAY ? !state.split : state.split, id == FRAME_FRONT ? (!install && !state.bare) : state.bare);
    }
    /**
     * Stores a picked front value and keeps every other field.
     */
    public static FrameSettings front(FrameSettings state, int value)
    {
        return new FrameSettings(value, state.interior, state.exterior, 1, state.splitTop, state.splitBottom, state.tile, state.displayFit, state.split, state.bare);
    }
    /**
     * Writes value to splitBottom when bottom is true, otherwise to splitTop; the other half keeps
     * its value.
     */
    public static FrameSettings split(FrameSettings state, boolean bottom, int value)
    {
        return new FrameSettings(state.front, state.interior, state.exterior, 1, bottom ? state.splitTop : value, bottom ? value : state.splitBottom,
                state.tile, state.displayFit, state.split, state.bare);
    }
    public static DialogControl done(ProgrammableDialogLayout layout)
    {
        return new DialogControl(DONE, DialogControl.Kind.BUTTON, layout.controlsX, layout.doneY, 154, 20, "Done", true);
    }

    /**
     * Sits at top + 128, the row where stateControls places its reset button when there is no size
     * choice; with a size choice that button moves down to 152.
     */
    public static DialogControl compactInputSize(ProgrammableDialogLayout layout, boolean small)
    {
        return new DialogControl(COMPACT_INPUT_SIZE, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 128, 154, 20,
                inputSizeLabel(small), true);
    }

    public static String inputSizeLabel(boolean small) { return "Size: " + (small ? "Small" : "Full"); }

    /**
     * Placed at top + 172, below the display texture and split display rows at 124 and 148.
     */
    public static DialogControl diagonalProfile(ProgrammableDialogLayout layout, boolean shallow)
    {
        return new DialogControl(DIAGONAL_PROFILE, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 172, 154, 20,
                diagonalProfileLabel(shallow), true);
    }

    public static String diagonalProfileLabel(boolean shallow) { return "Profile: " + (shallow ? "Shallow" : "Full"); }

    private ScreenEditorDialog() {}
}
