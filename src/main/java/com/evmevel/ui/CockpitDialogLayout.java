/*
 * Builds the screen-space layout for the cockpit configuration dialog. A layout is created from
 * the screen size, which fixes the dialog's centred rectangle. Each page method then turns that
 * rectangle and the caller's current state into an immutable DialogPage of numbered controls. The
 * caller combines pages: a category tab row, optional child tabs, surface tabs, one content page,
 * and the Done button. Control ids are local to each page, so the same id, such as 0 for a picker
 * or a field, is reused across pages. Tab ids are offset per row (200, 300 and 400) so they stay
 * distinct.
 */
package com.evmevel.ui;

import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

/** Layout of the cockpit configuration dialog. */
public final class CockpitDialogLayout {
    public static final int WIDTH = 580;
    public static final int HEIGHT = 280;
    public static final int MARGIN = 12;
    public static final int HEADER = 28;
    public static final int TAB_HEIGHT = 20;
    public static final int CHILD_Y = 50;
    public static final int CHILD_HEIGHT = 18;
    public static final int SURFACE_TAB_Y = 74;
    public static final int CONTENT_Y = 100;
    public static final int DONE_WIDTH = 84;
    public static final int DONE_Y = 26;
    /**
     * Category indexes from DISPLAYS to REDSTONE index LABELS and run contiguously from 0, which
     * is why categories() can loop up to REDSTONE.
     */
    public static final int DISPLAYS = 0;
    public static final int TOUCH = 1;
    public static final int THROTTLE = 2;
    public static final int PILOT = 3;
    public static final int CASING = 4;
    public static final int REDSTONE = 5;
    /**
     * Surface page numbers index SURFACE_LABEL directly, so surface 1 (RECEIVE) is labelled
     * "Redstone", not "Receive".
     */
    public static final int ARTWORK = 0;
    public static final int RECEIVE = 1;
    public static final int ROWS = 2;
    public static final int CONTROLS = 3;
    public static final String CONTROL_ARTWORK_CATEGORY = "Controls/Classic";
    /**
     * Left-to-right tab order is Displays, Controls, Rows, Redstone, which differs from the
     * numeric order of the page constants.
     */
    private static final int[] SURFACE_ORDER = {
        ARTWORK,
        CONTROLS,
        ROWS,
        RECEIVE
    };
    private static final String[] SURFACE_LABEL = {
        "Displays",
        "Redstone",
        "Rows",
        "Controls"
    };
    public static final String DEFAULT_CHANNELS_LABEL = "Default channels";
    private static final String[] LABELS = {
        "Displays",
        "Touch",
        "Throttle",
        "Pilot",
        "Casing",
        "Redstone"
    };

    /**
     * Only the Displays and Pilot categories show an artwork picker.
     */
    public static boolean isArtworkPage(int page) {
        return page == DISPLAYS || page == PILOT;
    }

    /**
     * Pilot artwork is always input artwork; on other pages the caller's touch flag decides.
     */
    public static boolean inputArtwork(int page, boolean touch) {
        return page == PILOT || touch;
    }

    /**
     * Outline and body colours are opaque ARGB values that lighten when the button is hovered.
     */
    public static int buttonOutline(boolean hovered) {
        return hovered ? 0xff64879d : 0xff3c5363;
    }

    public static int buttonBody(boolean hovered) {
        return hovered ? 0xff344e60 : 0xff243642;
    }

    /**
     * Returns a plain RGB value: white when enabled, grey when disabled.
     */
    public static int buttonText(boolean enabled) {
        return enabled ? 0xffffff : 0x8b969d;
    }

    public final int width;
    public final int height;
    public final int left;
    public final int top;

    /**
     * Clamps the dialog to the screen less MARGIN and centres it. For example, a 500x260 screen
     * gives width 488, height 248, left 6 and top 6. A 1000x600 screen keeps 580x280 with left 210
     * and top 160.
     */
    public CockpitDialogLayout(int screenWidth, int screenHeight) {
        width = Math.min(WIDTH, screenWidth - MARGIN);
        height = Math.min(HEIGHT, screenHeight - MARGIN);
        left = (screenWidth - width) / 2;
        top = (screenHeight - height) / 2;
    }

    /**
     * Lays tabs out left to right with ids 200 plus the category index. A hidden category is
     * skipped and takes no space. The selected tab is built disabled, so only the other tabs can
     * be clicked.
     */
    public DialogPage categories(
        int selected,
        IntPredicate visible,
        ToIntFunction<String> measure
    ) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        for (int i = 0; i <= REDSTONE; i++) {
            if (!visible.test(i))
                continue;
            String label = LABELS[i];
            // Each tab is as wide as its measured label plus 7 px of padding, with a 2 px gap to
            // the next tab.
            int w = measure.applyAsInt(label) + 7;
            result.add(200 + i, DialogControl.Kind.TAB, x, top + HEADER, w, TAB_HEIGHT, label, selected != i);
            x += w + 2;
        }
        return result.build();
    }

    /**
     * A child row with fewer than two entries is omitted, giving an empty page. Tab width is
     * capped at 110: a 580-wide dialog with 3 children gives (580-24)/3 = 185, so each tab is 110
     * wide (108 plus a 2 px gap). Ids are 300 plus the child id, and the labels array must be at
     * least as long as ids.
     */
    public DialogPage children(int[] ids, String[] labels, int selected) {
        DialogPage.Builder result = new DialogPage.Builder();
        if (ids.length < 2)
            return result.build();
        int w = Math.min(110, (width - MARGIN * 2) / ids.length);
        for (int i = 0; i < ids.length; i++)
            result.add(300 + ids[i], DialogControl.Kind.TAB, left + MARGIN + i * w, top + CHILD_Y, w - 2, CHILD_HEIGHT, labels[i], ids[i] != selected);
        return result.build();
    }

    public DialogPage surfaceTabs(int selected) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        // Four tabs fit in the inner width, capped at 80 px per step; at width 580 that is min(80,
        // 139) = 80.
        int step = Math.min(80, (width - MARGIN * 2) / SURFACE_ORDER.length);
        for (int page : SURFACE_ORDER) {
            result.add(400 + page, DialogControl.Kind.TAB, x, top + SURFACE_TAB_Y, step - 2, CHILD_HEIGHT, SURFACE_LABEL[page], page != selected);
            x += step;
        }
        return result.build();
    }

    public DialogPage artwork(
        boolean monitor,
        boolean split,
        boolean bottom,
        boolean animated,
        String speed
    ) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        // The right-hand button column is at most 154 wide and right-aligned inside the margin.
        // The picker fills the space to its left, less a 10 px gap.
        int controlWidth = Math.min(154, (width - MARGIN - 18) / 2);
        int right = left + width - controlWidth - MARGIN;
        // A split display adds a fifth row, so the stack tightens to stay above Done.
        int buttonStep = split
            ? Math.min(24, Math.max(18, (height - 26 - 104 - 20) / 4))
            : 24;
        // Buttons stay one pixel shorter than the step so adjacent rows never touch; a 20 px step
        // gives 19 px buttons.
        int buttonHeight = Math.min(20, buttonStep - 1);
        result.add(0, DialogControl.Kind.PICKER, x, top + CONTENT_Y, right - x - 10, height - CONTENT_Y - 34, "", true);

        int stackTop = top + CONTENT_Y + 4;
        result.add(30, DialogControl.Kind.BUTTON, right, stackTop, controlWidth, buttonHeight, "Animation: " + (animated ? "On" : "Off"), true);
        result.add(31, DialogControl.Kind.BUTTON, right, stackTop + buttonStep, controlWidth, buttonHeight, "Speed: " + speed, true);
        result.add(33, DialogControl.Kind.BUTTON, right, stackTop + buttonStep * 2, controlWidth, buttonHeight, "Blank surface", true);
        // The Split display toggle appears only for monitors. The top/bottom editing switch
        // appears only when split is also on.
        if (monitor) {
            result.add(35, DialogControl.Kind.BUTTON, right, stackTop + buttonStep * 3, controlWidth, CHILD_HEIGHT, "Split display: " + (split ? "On" : "Off"), true);
            if (split)
                result.add(36, DialogControl.Kind.BUTTON, right, stackTop + buttonStep * 4, controlWidth, CHILD_HEIGHT, "Editing: " + (bottom ? "Bottom" : "Top"), true);
        }
        return result.build();
    }

    /** Receive page for a cockpit surface. */
    public DialogPage receive(int activation) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        // The local width shadows the field, so this.width is the dialog width and width is the
        // column width, capped at 240.
        int width = Math.min(240, this.width - 24);
        int y = top + CONTENT_Y + 4;
        result.add(100, DialogControl.Kind.LABEL, x, y, width, 8, "Receive channels (blank = local)", true)
            .add(40, DialogControl.Kind.FIELD, x, y + 12, width, 18, "Receive channels", true)
            .add(32, DialogControl.Kind.BUTTON, x, y + 42, width, 20, activation(activation), true);
        return result.build();
    }

    /**
     * Shared by the receive and pilot pages so both show the same activation wording.
     */
    private static String activation(int mode) {
        return "Activation: " + RedstoneActivation.label(mode);
    }

    public DialogPage casing(
        boolean throttles,
        int count,
        boolean heightControl,
        int heightPixels,
        boolean editable
    ) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        int body = width - 24;
        int y = top + CONTENT_Y - 24;
        if (throttles)
            result.add(13, DialogControl.Kind.BUTTON, x, y, body, 20, "Throttles: " + (count == 1 ? "Single" : "Twin"), editable);
        if (heightControl)
            result.add(12, DialogControl.Kind.BUTTON, x, y, body, 20, "Height: +" + heightPixels + "px", editable);
        // When neither the throttle row nor the height row is shown, the picker moves up 24 px to
        // take the empty row's place. Otherwise it starts at CONTENT_Y, below that row.
        int content = !throttles && !heightControl ? CONTENT_Y - 24 : CONTENT_Y;
        // The picker's height stops 34 px above the dialog bottom, leaving the Done row clear.
        // Default casing shares the Done row at its left edge.
        result.add(0, DialogControl.Kind.PICKER, x, top + content, body - 8, height - content - 34, "", true)
            .add(34, DialogControl.Kind.BUTTON, x, doneY(), 110, 20, "Default casing", editable);
        return result.build();
    }

    public DialogPage throttle(
        String label,
        String channels,
        int low,
        int high,
        String operation,
        boolean editable
    ) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        int y = top + CONTENT_Y - 24;
        int w = width - 24;
        // The label and channel fields fill the first 70 px from y; the Low/High row starts at y +
        // 84.
        outputFields(result, x, y, w, label, channels, editable);
        result.add(42, DialogControl.Kind.BUTTON, x, y + 84, w / 2 - 2, 20, "Low: " + low, editable)
            .add(43, DialogControl.Kind.BUTTON, x + w / 2 + 2, y + 84, w / 2 - 2, 20, "High: " + high, editable)
            // The operation row sits below Low/High but never reaches the Done row.
            .add(41, DialogControl.Kind.BUTTON, x, Math.min(y + 106, doneY() - 20), w, 20, operation, editable);
        if (height >= 270)
            result.add(102, DialogControl.Kind.LABEL, x, top + 230, w, 8, "Off 0 / Medium " + ((low + high + 1) / 2) + " - four positions", true);
        return result.build();
    }

    public DialogPage armrest(
        String label,
        String channels,
        int kind,
        int low,
        int high,
        int level,
        boolean editableKind
    ) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        // Label and target fields, then the Kind line, the Low/High row and the operate row.
        int y = top + CONTENT_Y - 24;
        int w = width - 24;
        outputFields(result, x, y, w, label, channels, true);
        String[] types = {"Toggle", "Slider", "Pulse (1 second)"};
        // The kind is clamped into 0 to 2 before indexing types, so out-of-range values show as
        // Toggle or Pulse. Low and High are enabled only for the Slider kind (1).
        result.add(40, DialogControl.Kind.BUTTON, x, y + 74, w, CHILD_HEIGHT, "Control: " + types[Math.max(0, Math.min(2, kind))], editableKind)
            .add(42, DialogControl.Kind.BUTTON, x, y + 94, w / 2 - 2, CHILD_HEIGHT, "Low: " + low, kind == 1)
            .add(43, DialogControl.Kind.BUTTON, x + w / 2 + 2, y + 94, w / 2 - 2, CHILD_HEIGHT, "High: " + high, kind == 1)
            .add(41, DialogControl.Kind.BUTTON, x, Math.min(y + 114, doneY()), w - 90, CHILD_HEIGHT, "Output: " + level + " (operate)", true);
        return result.build();
    }

    /**
     * Adds both text fields with ids 0 and 1, each headed by a label 12 px above it. The labels
     * get ids 100 and 101.
     */
    private static void outputFields(
        DialogPage.Builder page,
        int x,
        int y,
        int w,
        String label,
        String channels,
        boolean editable
    ) {
        page.add(0, DialogControl.Kind.FIELD, x, y + 12, w, 18, label, editable)
            .add(1, DialogControl.Kind.FIELD, x, y + 52, w, 18, channels, editable)
            .add(100, DialogControl.Kind.LABEL, x, y, w, 8, "Label", true)
            .add(101, DialogControl.Kind.LABEL, x, y + 40, w, 8, "Target channels (blank = shared defaults)", true);
    }

    public DialogPage redstone() {
        return new DialogPage.Builder()
            .add(90, DialogControl.Kind.BUTTON, InlineTransmissionDialog.x(left, width), top + 68, InlineTransmissionDialog.width(width), 20, "Transmitter...", true)
            .add(91, DialogControl.Kind.LABEL, left + MARGIN, top + 54, width - 24, 8, "Range for all cockpit controls", true)
            .add(92, DialogControl.Kind.LABEL, left + MARGIN, top + 154 - 10, width - 24, 8, "Target channels are edited on each control page.", true)
            .add(93, DialogControl.Kind.LABEL, left + MARGIN, top + 156, width - 24, 8, "Blank targets use the shared channel defaults.", true)
            .build();
    }

    public DialogPage pilot(boolean taxi, int activation, String[] banks) {
        DialogPage.Builder result = new DialogPage.Builder();
        int x = left + MARGIN;
        int w = width - 24;
        int second = x + w / 2 + 2;
        // The two toggles sit above the four channel fields.
        result.add(10, DialogControl.Kind.BUTTON, x, top + CONTENT_Y - 26, w / 2 - 2, 20, "Taxi on boarding: " + (taxi ? "On" : "Off"), true)
            .add(11, DialogControl.Kind.BUTTON, second, top + CONTENT_Y - 26, w / 2 - 2, 20, activation(activation), true);
        String[] labels = {
            "Trigger channels",
            "Block channels",
            "Taxi channels",
            "Hover channels"
        };
        for (int i = 0; i < 4; i++) {
            // i % 2 picks the column and i / 2 picks the row. Fields 0 and 1 share the first row,
            // and fields 2 and 3 sit 40 px lower, each heading 11 px above its field. The banks
            // array must hold at least four entries.
            int start = x + i % 2 * (w / 2 + 3);
            int y = top + CONTENT_Y + 12 + i / 2 * 40;
            // Each field's heading sits just above it.
            result
                .add(100 + i, DialogControl.Kind.LABEL, start, y - 11, w / 2 - 3, 8, labels[i], true)
                .add(i, DialogControl.Kind.FIELD, start, y, w / 2 - 3, 18, banks[i], true);
        }
        String[] modes = {"Park mode", "Taxi mode", "Hover mode"};
        for (int i = 0; i < 3; i++)
            result.add(20 + i, DialogControl.Kind.BUTTON, x + i * w / 3, top + height - 50, w / 3 - 2, 20, modes[i], true);
        return result.build();
    }

    public DialogControl done() {
        // Done always has id 2 and uses the same position as doneX and doneY, so other pages can
        // align to it.
        return new DialogControl(2, DialogControl.Kind.BUTTON, doneX(), doneY(), DONE_WIDTH, 20, "Done", true);
    }

    public int doneX() {
        // Right-aligned with an 8 px inset.
        return left + width - DONE_WIDTH - 8;
    }

    public int doneY() {
        return top + height - 26;
    }
}
