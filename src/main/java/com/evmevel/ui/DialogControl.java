/*
 * Immutable description of one dialog control: its id, kind, position, size, label and enabled
 * flag. The protected constructor maps a boolean tab flag onto TAB or BUTTON for subclasses and
 * same-package callers, while the public constructor takes any Kind.
 */
package com.evmevel.ui;

import java.util.Objects;

public class DialogControl {
    public final Kind kind;

    public enum Kind { BUTTON, ACTIVATION, TAB, SLIDER, FIELD, LABEL, PICKER, SLOT }

    public final int id;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final String label;
    public final boolean tab;
    public final boolean enabled;

    /**
     * ACTIVATION and TAB also count as buttons; sliders, fields, labels, pickers and slots do not.
     */
    public boolean isButton() { return kind == Kind.BUTTON || kind == Kind.ACTIVATION || kind == Kind.TAB; }

    protected DialogControl(int id, int x, int y, int width, int height, String label,
                            boolean tab, boolean enabled) {
        this(id, tab ? Kind.TAB : Kind.BUTTON, x, y, width, height, label, enabled);
    }

    public DialogControl(int id, Kind kind, int x, int y, int width, int height,
                         String label, boolean enabled) {
        // Zero extents are allowed; only negative ones throw.
        if (width < 0 || height < 0) throw new IllegalArgumentException("Negative dialog extent");
        this.kind = Objects.requireNonNull(kind);
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.label = label;
        // tab is derived from kind, so it is true exactly for TAB controls whichever constructor
        // is used.
        this.tab = kind == Kind.TAB;
        this.enabled = enabled;
    }
}
