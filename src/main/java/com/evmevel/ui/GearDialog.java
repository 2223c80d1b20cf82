/*
 * Lays out the two-page Mechanism dialog as an unmodifiable list of positioned controls. A State
 * snapshot holds the mechanism's abilities and settings, and a Panel holds the geometry derived
 * from the screen size. controls builds each row of unplaced buttons and sliders from the State,
 * then places the rows evenly between the tabs and the Done button. sliderLabel rebuilds slider
 * captions by id, so its ids must match those used here.
 */
package com.evmevel.ui;

import com.evmevel.gear.core.ArmResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure two-page Mechanism layout. */
public final class GearDialog {
    /**
     * Named ids for the tabs and resource controls; other controls use literal ids such as 4 for
     * Done.
     */
    public static final int MECHANISM = 20, REDSTONE = 21, CHANNELS = 22, RESOURCE = 23;
    public static final int RESOURCE_DIRECTION = 24;
    public enum Kind { BUTTON, SLIDER, FIELD }

    /**
     * A mutable snapshot read once per controls call; its flags decide which rows appear and which
     * controls are enabled.
     */
    public static final class State {
        public boolean rotating, fixed, landing, rest, atEndpoint, hingeEditable;
        public boolean canJoin, canCarry, canPush, canFoot;
        public boolean join, carry, push, rotate, target;
        public boolean anglesConfigured, canTransferResources, resourceOut;
        public ArmResource resource = ArmResource.DISABLED;
        public int trigger, joinRange, loadHeight;
        public double start, end;
        public String fold = "North", foot = "North", hinge = "Single", kink = "Inward";
        public String track;
    }

    public static final class Panel {
        public final int width, height, leftColumn, rightColumn, columnWidth, doneY;
        public Panel(int screenWidth, int screenHeight) {
            // For a 300 by 220 screen, width = 288 and height = 208, giving columnWidth 126,
            // rightColumn 150 and doneY 154.
            width = Math.min(380, screenWidth - 12);
            height = Math.min(244, screenHeight - 12);
            // Screens that cannot fit a 232 by 188 panel are rejected rather than laid out.
            if (width < 232 || height < 188) throw new IllegalArgumentException("Mechanism dialog needs a larger view");
            leftColumn = 12;
            columnWidth = (width - 36) / 2;
            rightColumn = 24 + columnWidth;
            doneY = height - 54;
        }
    }

    public static final class Control extends DialogControl {
        // Qualified: the inherited DialogControl.Kind would otherwise shadow GearDialog.Kind here.
        public final GearDialog.Kind kind;
        public final int minimum, maximum;
        public final double value;
        private Control(int id, int x, int y, int width, int height, String label, boolean tab,
                boolean enabled, GearDialog.Kind kind, int minimum, int maximum, double value) {
            // Tabs report the TAB kind to DialogControl; other controls map by name, so each
            // GearDialog.Kind name must exist in DialogControl.Kind.
            super(id, tab ? DialogControl.Kind.TAB : DialogControl.Kind.valueOf(kind.name()),
                    x, y, width, height, label, enabled);
            this.kind = kind; this.minimum = minimum; this.maximum = maximum; this.value = value;
        }
    }

    /**
     * Unplaced controls carry zero position and width until placed copies them with real geometry.
     */
    private static Control button(int id, String label, boolean enabled) {
        return new Control(id, 0, 0, 0, 20, label, false, enabled, Kind.BUTTON, 0, 0, 0.0);
    }

    private static Control slider(int id, String label, int low, int high, double value, boolean enabled) {
        return new Control(id, 0, 0, 0, 20, label, false, enabled, Kind.SLIDER, low, high, value);
    }

    private static Control placed(Control c, int x, int y, int width, int height) {
        return new Control(c.id, x, y, width, height, c.label, c.tab, c.enabled,
                c.kind, c.minimum, c.maximum, c.value);
    }

    public static List<Control> controls(Panel p, State s, int page) {
        // Page 0 is Mechanism and page 1 is Redstone; as with DriveDialog, the tab of the current
        // page is disabled.
        if (page < 0 || page > 1) throw new IllegalArgumentException("Unknown gear page");
        List<Control> out = new ArrayList<>();
        out.add(new Control(MECHANISM, 12, 28, p.columnWidth, 20, "Mechanism", true, page != 0,
                Kind.BUTTON, 0, 0, 0.0));
        out.add(new Control(REDSTONE, p.rightColumn, 28, p.columnWidth, 20, "Redstone", true,
                page != 1, Kind.BUTTON, 0, 0, 0.0));
        if (page == 1) {
            // Redstone controls are disabled while the mechanism is fixed.
            out.add(placed(button(0, "Activation: " + RedstoneActivation.label(s.trigger), !s.fixed), 12, 60, p.width - 24, 20));
            out.add(new Control(CHANNELS, 12, 100, p.width - 24, 18, "Receive channels",
                    false, !s.fixed, Kind.FIELD, 0, 0, 0.0));
        } else {
            List<Control[]> rows = new ArrayList<>();
            // A fixed mechanism is always deployed; a landing one without configured angles
            // toggles Deployed and Stowed, and otherwise the target toggles Start and End.
            String target = s.fixed ? "Always deployed"
                    : s.landing && !s.anglesConfigured ? (s.target ? "Target: Deployed" : "Target: Stowed")
                    : s.target ? "Target: Start" : "Target: End";
            // The target button is usable only when not fixed and the activation trigger is 0.
            rows.add(s.canTransferResources
                    ? new Control[]{button(2, target, !s.fixed && s.trigger == 0),
                    button(RESOURCE, "Transfer: " + s.resource.label(), true)}
                    : new Control[]{button(2, target, !s.fixed && s.trigger == 0)});
            if (s.canTransferResources) rows.add(new Control[]{button(RESOURCE_DIRECTION,
                    s.resourceOut ? "Flow: End to base" : "Flow: Base to end",
                    s.resource != ArmResource.DISABLED)});
            if (s.rotating) {
                rows.add(new Control[]{button(1, "Fold: " + s.fold, s.rest && s.target), button(7,
                        s.rotate ? "Payload: rotates" : "Payload: stays level", s.rest)});
                rows.add(new Control[]{button(18, "Hinge: " + s.hinge, s.hingeEditable), button(19,
                        "Kink: " + s.kink, s.hingeEditable)});
                rows.add(new Control[]{slider(16, "Start", -180, 180, s.start, s.rest),
                        slider(13, "End", -180, 180, s.end, s.rest)});
            } else if (s.canPush || s.canCarry) {
                // Two-slot rows may hold null in one slot, which leaves that column empty.
                rows.add(new Control[]{s.canPush
                        ? button(14, "Push blocks: " + (s.push ? "On" : "Off"), s.atEndpoint) : null,
                        s.canCarry ? button(11, "Carry load: " + (s.carry ? "On" : "Off"), s.rest && s.join) : null});
            }
            if (s.canJoin) rows.add(new Control[]{button(9, "Join arms: " + (s.join ? "On" : "Off"), s.rest),
                    slider(10, "Join range", 1, 32, s.joinRange, s.rest && s.join)});
            // The load height row appears only when carrying, joining and carry are all on.
            if (s.canCarry && s.join && s.carry)
                rows.add(new Control[]{slider(12, "Load height", 1, 32, s.loadHeight, s.rest)});
            if (s.canFoot || s.track != null) rows.add(new Control[]{
                    s.canFoot ? button(17, "Foot: " + s.foot, s.rest) : null,
                    s.track != null ? button(15, "Track: " + s.track, s.rest) : null});
            // Rows share the space from 54 to 6 above Done, at up to 26 pixels each. With doneY
            // 154 and 4 rows, step = (154 - 60) / 4 = 23 and height 20; with 6 rows, step 15 and
            // height 13.
            int step = rows.size() < 2 ? 26 : Math.min(26, (p.doneY - 6 - 54) / rows.size());
            int h = Math.min(20, step - 2);
            for (int i = 0; i < rows.size(); i++) {
                Control[] row = rows.get(i);
                int y = 54 + i * step;
                // One-element rows span the full width; two-element rows split into the left and
                // right columns.
                if (row.length == 1) out.add(placed(row[0], 12, y, p.width - 24, h));
                else {
                    if (row[0] != null) out.add(placed(row[0], 12, y, p.columnWidth, h));
                    if (row[1] != null) out.add(placed(row[1], p.rightColumn, y, p.columnWidth, h));
                }
            }
        }
        // Done is centered and at most 200 pixels wide, shrinking to the panel width minus
        // margins.
        out.add(placed(button(4, "Done", true), (p.width - Math.min(200, p.width - 24)) / 2,
                p.doneY, Math.min(200, p.width - 24), 20));
        return Collections.unmodifiableList(out);
    }

    public static String sliderLabel(int id, double value) {
        // Ids 10 and 12 are in blocks, 16 is Start, and any other id is labelled End in degrees.
        // For example, id 10 with 4.6 gives "Join range: 5 blocks".
        String label = id == 10 ? "Join range" : id == 12 ? "Load height"
                : id == 16 ? "Start" : "End";
        return label + ": " + (int) Math.round(value) + (id == 10 || id == 12 ? " blocks" : " deg");
    }

    private GearDialog() {}
}
