/*
 * Holds the colors and header metrics that dialogs share. Shell bundles body and header colors,
 * header height, title offset and the header height reserved for the logo, and the named constants
 * are the shells screens pick from. The logo helpers size the mark to fit a header, derive its
 * width from a 12:7 aspect, and place it against the right edge with a margin, centered
 * vertically. The tab helpers treat a disabled tab as the selected one.
 */
package com.evmevel.ui;

/** Visual metrics shared by the programmable dialog and custom panels. */
public final class DialogStyle {
    /** Brand mark drawn at the top right of dialog headers. */
    public static final String LOGO = "evmevel:textures/gui/vandor_logo.png";
    public static final int LOGO_MAX_HEIGHT = 21;
    public static final int LOGO_ASPECT_WIDTH = 12;
    public static final int LOGO_ASPECT_HEIGHT = 7;
    public static final int LOGO_RIGHT = 8;

    public static int logoHeight(int headerHeight) {
        // The logo is 2 px shorter than the header, capped at 21 and never negative: a 24 px
        // header gives 21, and an 18 px header gives 16.
        return Math.max(0, Math.min(LOGO_MAX_HEIGHT, headerHeight - 2));
    }
    public static int logoWidth(int headerHeight) {
        // Integer width from the 12:7 aspect: height 21 gives 36, and height 16 gives 27.
        return logoHeight(headerHeight) * LOGO_ASPECT_WIDTH / LOGO_ASPECT_HEIGHT;
    }
    public static int logoLeft(int left, int width, int headerHeight) {
        // Right-aligns the logo LOGO_RIGHT px inside the dialog's right edge.
        return left + width - logoWidth(headerHeight) - LOGO_RIGHT;
    }
    public static int logoTop(int top, int headerHeight) {
        // Centers the logo vertically, rounding an odd leftover toward the top; a 24 px header
        // with a 21 px logo puts it 1 px down.
        return top + (headerHeight - logoHeight(headerHeight)) / 2;
    }

    public static final class Shell {
        public final int body;
        public final int header;
        public final int headerHeight;
        public final int titleX;
        public final int titleY;
        /** Header height reserved for the logo; zero leaves none. */
        public final int logoHeaderHeight;

        public Shell(int body, int header, int headerHeight, int titleX, int titleY, int logoHeaderHeight) {
            // Shells are checked once when constructed, so an invalid constant below would fail
            // when the class initializes.
            if (headerHeight < 0 || logoHeaderHeight < 0 || logoHeaderHeight == 1) {
                throw new IllegalArgumentException("Dialog header geometry");
            }
            this.body = body;
            this.header = header;
            this.headerHeight = headerHeight;
            this.titleX = titleX;
            this.titleY = titleY;
            this.logoHeaderHeight = logoHeaderHeight;
        }
    }

    public static final Shell RAMP = new Shell(0xFF19232C, 0xFF304858, 28, 14, 10, 24);
    public static final Shell PORT = new Shell(0xFF19232C, 0xFF304858, 28, 12, 10, 28);

    public static final Shell DARK = new Shell(0xFF101012, 0xFF202028, 24, 8, 8, 24);
    public static final Shell PROGRAMMABLE = new Shell(0xFF19232C, 0xFF304858, 24, 12, 8, 24);

    public static final Shell COPIFIER = new Shell(0xFF15171C, 0xFF2A3039, 22, 10, 7, 24);
    /**
     * RACK through BUFFER set header height 0 with a zero header color, yet still keep a logo
     * header height of 24.
     */
    public static final Shell RACK = new Shell(0xEE171B23, 0x00000000, 0, 12, 10, 24);
    public static final Shell SYNTHESIS = new Shell(0xF0171B23, 0x00000000, 0, 12, 10, 24);
    public static final Shell SURFACE = new Shell(0xFF101012, 0xFF202028, 18, 8, 5, 18);
    public static final Shell DARK_TITLE_12 = new Shell(0xFF101012, 0xFF202028, 24, 12, 8, 24);
    public static final Shell SIGNAL = new Shell(0xFF101012, 0xFF304858, 24, 12, 8, 24);
    public static final Shell SEGMENTED = new Shell(0xEE18212C, 0xFF304858, 26, 12, 10, 26);
    public static final Shell CANOPY = new Shell(0xEE101012, 0x00000000, 0, 8, 8, 24);
    public static final Shell GEAR = new Shell(0xFF19232C, 0x00000000, 0, 12, 12, 24);
    public static final Shell LANDING = new Shell(0xEE171B23, 0x00000000, 0, 14, 12, 24);
    public static final Shell CHAIR = new Shell(0xDD171B23, 0x00000000, 0, 14, 11, 24);
    public static final Shell BUFFER = new Shell(0xFF18212C, 0x00000000, 0, 16, 14, 24);

    /**
     * COPY and PROGRAMMER reserve no logo header; logoHeight(0) is max(0, min(21, -2)) = 0, so the
     * logo gets no size.
     */
    public static final Shell COPY = new Shell(0xEE18212C, 0x00000000, 0, 12, 8, 0);
    public static final Shell PROGRAMMER = new Shell(0xFF19232C, 0xFF304858, 24, 15, 8, 0);

    public static final int TAB_IDLE = 0xFF24323E;
    public static final int TAB_HOVER = 0xFF354958;
    public static final int TAB_SELECTED = 0xFF405B6D;
    public static final int TAB_LINE = 0xFF506878;
    public static final int TAB_SELECTED_LINE = 0xFFA4D4E8;
    public static final int TAB_TEXT = 0xFFC4D0D8;
    public static final int TAB_SELECTED_TEXT = 0xFFFFFFFF;
    public static final int LIGHT_SLIDER_TRACK = 0xFF555560;
    public static final int LIGHT_SLIDER_THUMB = 0xFFB8D7E8;

    /** A disabled tab is the selected one. */
    public static int tabBody(boolean enabled, boolean hovered) {
        return !enabled ? TAB_SELECTED : hovered ? TAB_HOVER : TAB_IDLE;
    }
    /**
     * Selected, meaning disabled, tabs take the SELECTED line and text colors.
     */
    public static int tabLine(boolean enabled) { return enabled ? TAB_LINE : TAB_SELECTED_LINE; }
    public static int tabText(boolean enabled) { return enabled ? TAB_TEXT : TAB_SELECTED_TEXT; }

    private DialogStyle() {
    }
}
