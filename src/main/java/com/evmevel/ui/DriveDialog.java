/*
 * Builds the two-tab Maxwell Drive dialog as a DialogPage. The receiving flag selects the Redstone
 * tab, which shows channels, activation and signal mode. Otherwise the Engine tab shows model,
 * sound, tone, rumble, volume, purge, fuel and activity. Row positions come from rowY and button
 * heights from height, both switching to tighter spacing on short panels, and the Done button is
 * shared by both tabs.
 */
package com.evmevel.ui;

import com.evmevel.drives.MaxwellModels;
import com.evmevel.drives.MaxwellSoundSynth;

/** Two-tab widgets and geometry for the Maxwell Drive dialog. */
public final class DriveDialog {
    public static final DialogStyle.Shell SHELL =
            new DialogStyle.Shell(0xFF19232C, 0xFF304858, 26, 12, 10, 26);
    public static final int CHANNEL_LABEL = 54, CHANNEL_FIELD = 68;
    /**
     * These ids identify controls on the built page; ids on the two tabs do not collide.
     */
    public static final int ENGINE = 20, REDSTONE = 21, DONE = 7;
    public static final int CHANNELS = 6, ACTIVATION = 1, SIGNAL = 9;
    public static final int PURGE = 93, MODEL = 94, SOUND = 95, TONE = 96, RUMBLE = 97;
    public static final int VOLUME = 98, PREVIEW = 99;
    public static final int FUEL = 101, ACTIVITY = 102, HELP = 103, RECEIVE_LABEL = 104;

    /**
     * Panels shorter than 280 pixels use 18-pixel controls; taller ones use 20.
     */
    public static int height(int h) { return h < 280 ? 18 : 20; }
    public static int rowY(int h, boolean receiving, int row) {
        // The receiving tab starts lower to leave room for the channel field, and spacing is 20 or
        // 24. For example, receiving row 1 at height 300 is 96 + 24 = 120, and engine row 5 at
        // height 250 is 62 + 100 = 162.
        return (receiving ? 96 : 62) + row * (h < 280 ? 20 : 24);
    }

    public static DialogPage page(
            ProgrammableDialogLayout p, boolean receiving, int model, int sound, int tone,
            int rumble, int volume, boolean preview, int activation, boolean analog,
            int fuel, int capacity, int throttle, String channels) {
        DialogPage.Builder page = new DialogPage.Builder();
        int w = 154, h = height(p.height), x = p.controlsX, y = p.top;
        // Two tabs split the width minus margins, each drawn 2 pixels narrower to leave a gap.
        int tabWidth = (p.width - 22) / 2;
        // The tab for the page being shown is disabled, so only the other tab can be clicked.
        page.add(ENGINE, DialogControl.Kind.TAB, p.left + 12, y + 30, tabWidth - 2, 18, "Engine", receiving);
        page.add(REDSTONE, DialogControl.Kind.TAB, p.left + 12 + tabWidth, y + 30,
                tabWidth - 2, 18, "Redstone", !receiving);
        page.add(DONE, DialogControl.Kind.BUTTON, x, p.doneY, w, 20, "Done", true);
        // The receiving branch lays out the Redstone tab at full list width.
        if (receiving) {
            page.add(RECEIVE_LABEL, DialogControl.Kind.LABEL, p.listX, y + 54, p.width - 24, 9, "Receive channels", true);
            page.add(CHANNELS, DialogControl.Kind.FIELD, p.listX, y + 68, p.width - 24, 18, channels, true);
            page.add(ACTIVATION, DialogControl.Kind.ACTIVATION, p.listX, y + rowY(p.height, true, 0),
                    p.width - 24, h, "Activation: " + RedstoneActivation.label(activation, "Disabled"), true);
            page.add(SIGNAL, DialogControl.Kind.BUTTON, p.listX, y + rowY(p.height, true, 1),
                    p.width - 24, h, analog ? "Signal: Analog" : "Signal: Digital", true);
        } else {
            // The engine controls stack in the controls column, while the fuel, activity and help
            // labels use the list column beside them.
            int first = y + rowY(p.height, false, 0), second = y + rowY(p.height, false, 1);
            page.add(MODEL, DialogControl.Kind.BUTTON, x, first, w, h,
                    "Model: " + MaxwellModels.label(model), true);
            page.add(SOUND, DialogControl.Kind.BUTTON, x, second, w / 2 - 1, h,
                    "Sound: " + MaxwellSoundSynth.label(sound), true);
            // Sound and Preview share one row at half width each; Preview is enabled only when a
            // sound other than 0 is selected.
            page.add(PREVIEW, DialogControl.Kind.BUTTON, x + w / 2 + 1, second, w / 2 - 1, h,
                    "Preview: " + (preview ? "On" : "Off"), sound != 0);
            page.add(TONE, DialogControl.Kind.SLIDER, x, y + rowY(p.height, false, 2), w, h, "Tone: " + tone, true);
            page.add(RUMBLE, DialogControl.Kind.SLIDER, x, y + rowY(p.height, false, 3), w, h, "Rumble: " + rumble, true);
            page.add(VOLUME, DialogControl.Kind.SLIDER, x, y + rowY(p.height, false, 4), w, h, "Volume: " + volume, true);
            page.add(PURGE, DialogControl.Kind.BUTTON, x, y + rowY(p.height, false, 5), w, h, "Purge Tank", true);
            page.add(FUEL, DialogControl.Kind.LABEL, p.listX, y + 93, p.listWidth, 9,
                    "Fuel  " + fuel + " / " + capacity + " mB", true);
            page.add(ACTIVITY, DialogControl.Kind.LABEL, p.listX, y + 110, p.listWidth, 9,
                    activity(throttle), true);
            page.add(HELP, DialogControl.Kind.LABEL, p.listX, y + 131, p.listWidth, 60,
                    "With Redstone activation disabled, the drive supplies thrust during powered Flight. Analog signals scale fuel burn with signal strength.", true);
        }
        return page.build();
    }

    public static String activity(int throttle) {
        // A throttle of 15 shows Afterburner, 1 to 14 shows Burning, and 0 or less shows Idle.
        return throttle == 15 ? "Afterburner" : throttle > 0 ? "Burning" : "Idle";
    }

    private DriveDialog() {}
}
