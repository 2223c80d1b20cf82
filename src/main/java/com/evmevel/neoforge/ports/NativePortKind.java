/*
 * Lists the three port kinds, each with an id, a texture name, a display title and the unit string
 * for its per-tick transfer rate.
 */
package com.evmevel.neoforge.ports;

/** The resource port kinds. */
public enum NativePortKind {
    POWER("power_port", "power", "Power Port", "RF/t"),
    FLUID("fluid_port", "fluid", "Fluid Port", "mB/t"),
    MATTER("matter_port", "matter", "Matter Port", "items/t");

    public final String id;
    public final String texture;
    public final String title;
    public final String units;

    NativePortKind(String id, String texture, String title, String units) {
        this.id = id;
        this.texture = texture;
        this.title = title;
        this.units = units;
    }
}
