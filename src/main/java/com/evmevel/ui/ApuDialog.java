/*
 * Lays out the APU screen as two tab pages and supplies the live text and colours of its status
 * rows. page() builds either three redstone channel fields or the generator view. The generator
 * view has a run-mode button, four blank status labels and a fixed description. text() and color()
 * are then called for each control while drawing, keyed on the control id, so the blank labels get
 * their content from the current inlet, fuel, energy and running state.
 */
package com.evmevel.ui;

import com.evmevel.appliance.ApuRules;

/** Layout and status text for the APU screen. */
public final class ApuDialog {
    // Shared button identifiers.
    public static final int GENERATOR = 20;
    public static final int REDSTONE = 21;
    public static final int RUN = 30;
    public static final int DONE = 7;
    // Programmable input configuration.
    public static final int RECEIVE = 1;
    public static final int POWER = 2;
    public static final int FUEL = 3;
    // Status row identifiers.
    public static final int INLET = 40;
    public static final int TANK = 41;
    public static final int ENERGY = 42;
    public static final int STATUS = 43;
    public static final DialogStyle.Shell SHELL = DriveDialog.SHELL;

    public static DialogPage page(ProgrammableDialogLayout layout, boolean redstone, int mode,
            String receive, String power, String fuel) {
        DialogPage.Builder page = new DialogPage.Builder();
        // The two tabs split the width less a 22 px margin, and each is drawn 2 px narrower than
        // its span to leave a gap. A width of 200 gives a span of 89 and a tab 87 px wide.
        int tabWidth = (layout.width - 22) / 2;
        int x = layout.listX, y = layout.top, w = layout.width - 24;
        page.add(GENERATOR, DialogControl.Kind.TAB, x, y + 30, tabWidth - 2, 18, "Generator", redstone);
        page.add(REDSTONE, DialogControl.Kind.TAB, x + tabWidth, y + 30, tabWidth - 2, 18, "Redstone", !redstone);
        page.add(DONE, DialogControl.Kind.BUTTON, layout.controlsX, layout.doneY, 154, 20, "Done", true);

        // The redstone page returns early, so the run button, status rows and description exist
        // only on the generator page.
        if (redstone) {
            field(page, RECEIVE, x, y + 64, w, "Activation channels (blank: adjacent redstone)", receive);
            field(page, POWER, x, y + 108, w, "Transmit RF level on", power);
            field(page, FUEL, x, y + 152, w, "Transmit fuel level on", fuel);
            return page.build();
        }

        page.add(RUN, DialogControl.Kind.BUTTON, layout.controlsX, y + 62, 154, 20, run(mode), true);
        // These four rows start blank; text() supplies their content by id every time they are
        // drawn.
        page.add(INLET, DialogControl.Kind.LABEL, x, y + 66, layout.listWidth, 9, "", true);
        page.add(TANK, DialogControl.Kind.LABEL, x, y + 82, layout.listWidth, 9, "", true);
        page.add(ENERGY, DialogControl.Kind.LABEL, x, y + 98, layout.listWidth, 9, "", true);
        page.add(STATUS, DialogControl.Kind.LABEL, x, y + 114, layout.listWidth, 9, "", true);
        // The fixed description stops 12 px short of the controls column so the text does not run
        // under the buttons.
        page.add(44, DialogControl.Kind.LABEL, x, y + 136, layout.controlsX - x - 12, 76,
                "Converts 1 mB of fuel into 400 RF, making up to 120 RF/t and "
                        + "delivering up to 80 RF/t: enough for a Survey Dish "
                        + "(20 RF/t) with spare for Battery Modules. On a "
                        + "vehicle it powers the craft directly; placed, it "
                        + "delivers RF from its bottom face.", true);
        return page.build();
    }

    private static void field(DialogPage.Builder page, int id, int x, int y, int width,
            String title, String value) {
        // Titles use id 50 + field id (51 to 53), which keeps them apart from the field ids 1 to 3
        // and from every other id on this page.
        page.add(50 + id, DialogControl.Kind.LABEL, x, y, width, 9, title, true);
        page.add(id, DialogControl.Kind.FIELD, x, y + 12, width, 18, value, true);
    }

    public static String run(int mode) { return "Run: " + ApuRules.modeLabel(mode); }

    public static String text(DialogControl control, boolean inlet, boolean running,
            int fuel, int energy, String fluid) {
        return switch (control.id) {
            case INLET -> "Fuel inlet: " + (inlet ? "Connected" : "Not connected");
            // The capacities of 4000 mB and 20000 RF are fixed in this text. The fluid name is
            // appended only when the tank holds fuel and the name is non-empty, so fuel 250 with a
            // named fluid reads "Fuel  250 / 4000 mB  " followed by the name.
            case TANK -> "Fuel  " + fuel + " / " + 4000 + " mB"
                    + (fuel > 0 && !fluid.isEmpty() ? "  " + fluid : "");
            case ENERGY -> "Energy  " + energy + " / " + 20000 + " RF";
            // Running takes priority. A stopped unit only names the reason when the fuel is
            // exactly 0.
            case STATUS -> running ? "Running" : fuel == 0 ? "Stopped: no fuel" : "Stopped";
            // Ids without live text, such as the tabs, the buttons and the description, keep the
            // label they were built with.
            default -> control.label;
        };
    }

    public static int color(DialogControl control, boolean inlet, boolean running) {
        // The inlet row's colour depends on whether it is connected. The status row changes colour
        // only while running, and every other control shares the last colour.
        if (control.id == INLET) return inlet ? 0x8FE3A4 : 0xE3A48F;
        if (control.id == STATUS && running) return 0x8FE3A4;
        return 0xABCFE8;
    }

    private ApuDialog() {}
}
