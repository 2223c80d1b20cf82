/*
 * Four landing gear variants, each with a string id and flags: nonWheeled is set for all but
 * WHEEL, ski only for SKI, and angled only for ANGLED.
 */
package com.evmevel.neoforge.legacylanding;

public enum NativeLegacyLandingKind {
    WHEEL("landing_gear", false, false, false),
    SKI("ski_landing_gear", true, true, false),
    STRUT("landing_strut", true, false, false),
    ANGLED("angled_landing_strut", true, false, true);

    public final String id;
    public final boolean nonWheeled;
    public final boolean ski;
    public final boolean angled;

    NativeLegacyLandingKind(String id, boolean nonWheeled, boolean ski, boolean angled) {
        this.id = id; this.nonWheeled = nonWheeled; this.ski = ski; this.angled = angled;
    }
}
