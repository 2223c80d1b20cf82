package com.evmevel.rack;

/** Immutable module classification and four-slot occupancy logic for a module rack. */
public final class ModuleRackPolicy {
    public static final int EMPTY = 0;
    public static final int BLANK = 1;
    public static final int AUTOPILOT = 2;
    public static final int BATTERY = 3;
    public static final int SPEED = 4;

    public static final String BLANK_ID = "evmevel:blank_module";
    public static final String AUTOPILOT_ID = "evmevel:autopilot_module";
    public static final String SPEED_ID = "evmevel:speed_autopilot_module";
    public static final String BATTERY_ID = "evmevel:battery_module";

    private ModuleRackPolicy() {}

    public static int kind(String id) {
        // The speed module maps to EMPTY here. Only flightKind recognizes it.
        return BLANK_ID.equals(id) ? BLANK
                : AUTOPILOT_ID.equals(id) ? AUTOPILOT
                : BATTERY_ID.equals(id) ? BATTERY : EMPTY;
    }

    /** Flight-time role. The speed module is not a constructed module kind. */
    public static int flightKind(String id) {
        return SPEED_ID.equals(id) ? SPEED : kind(id);
    }

    /** Packs a slot's kind as two bits at slot*2, or a speed flag at bit 8+slot. */
    public static int flightSlot(int slot, int kind) {
        // Two bits hold EMPTY..BATTERY (0..3). SPEED does not fit, so it uses flag bits 8..11.
        // Example: AUTOPILOT in slot 2 gives 0x20, and SPEED in slot 2 gives 0x400.
        if (!ModuleRackGeometry.validSlot(slot) || kind < EMPTY || kind > SPEED)
            throw new IllegalArgumentException("Invalid flight module slot");
        return kind == SPEED ? 1 << 8 + slot : kind << slot * 2;
    }

    /** Rejects unknown bits and speed slots that also carry a base kind. */
    public static boolean validFlightKinds(int packed) {
        // Only the 8 kind bits and the 4 speed flags (0xFFF) may be set.
        if ((packed & ~0xFFF) != 0) return false;
        for (int slot = 0; slot < ModuleRackGeometry.SLOTS; slot++)
            if (flightSlotKind(packed, slot) == SPEED && slotKind(packed, slot) != EMPTY)
                return false;
        return true;
    }

    /** Both constructed components and speed flags occupy their slots. */
    public static int flightOccupied(int packed) { return occupied(packed) | packed >>> 8 & 0x0F; }

    public static int slotKind(int packed, int slot) {
        // Speed flags are ignored, and invalid slots read as EMPTY.
        return ModuleRackGeometry.validSlot(slot) ? packed >>> slot * 2 & 0x03 : EMPTY;
    }

    public static int flightSlotKind(int packed, int slot) {
        if (!ModuleRackGeometry.validSlot(slot)) return EMPTY;
        // A speed flag takes precedence over the slot's two kind bits.
        return (packed & 1 << 8 + slot) != 0 ? SPEED : packed >>> slot * 2 & 0x03;
    }

    /** Rejects bits outside the four two-bit slot kinds. */
    public static boolean validKinds(int packed) {
        // Every two-bit value is a defined kind, so only bits above the low 8 are rejected.
        if ((packed & 0xFFFFFF00) != 0) return false;
        return true;
    }

    public static int blankKinds(int occupied) {
        int packed = 0;
        for (int slot = 0; slot < ModuleRackGeometry.SLOTS; slot++)
            if ((occupied & 1 << slot) != 0) packed |= BLANK << slot * 2;
        return packed;
    }

    public static int occupied(int packed) {
        int mask = 0;
        for (int slot = 0; slot < ModuleRackGeometry.SLOTS; slot++)
            if (slotKind(packed, slot) != EMPTY) mask |= 1 << slot;
        return mask;
    }

    public static int autopilots(int packed) {
        int count = 0;
        for (int slot = 0; slot < ModuleRackGeometry.SLOTS; slot++)
            if (slotKind(packed, slot) == AUTOPILOT) count++;
        return count;
    }

    /** Redstone level 0..15 proportional to the number of occupied slots. */
    public static int signalLevel(int occupied) {
        // Rounds n*15/4 to the nearest level: 1 slot gives 4, 2 give 8, 3 give 11 and 4 give 15.
        // Bits beyond the four slots are ignored.
        return (Integer.bitCount(occupied & ModuleRackGeometry.ALL_SLOTS) * 15 + 2) / 4;
    }
}
