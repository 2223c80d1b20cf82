/*
 * Lists the seat kinds with the registry path of each. It also defines the two groupings other
 * code branches on: adjustable pilot height and connected seats.
 */
package com.evmevel.neoforge.seating;

public enum NativeSeatKind {
    CHAIR("programmable_chair"), LUXURY("luxury_seat"), MILITARY("military_seat"), PILOT("pilot_seat"),
    ADVANCED("chair_siderests"), COCKPIT("cockpit");
    public final String id;
    public boolean adjustablePilotHeight() { return this == PILOT || this == ADVANCED; }
    NativeSeatKind(String id) {
        this.id = id;
    }

    public boolean connected() {
        return this == LUXURY || this == MILITARY;
    }
}
