/*
 * Maps clicks on a rack block to module slots in sixteenths of a block on the front face. The
 * frontX and frontY methods turn a hit inside the unit cube into face-local coordinates for facing
 * indexes 0..5. hitSlot scales these to 0..16 and tests the module column first, then the button
 * column. housingFace checks whether a box lies flat on a clicked side.
 */
package com.evmevel.rack;

/** Pure module-slot geometry in the rack's local front-face coordinate system. */
public final class ModuleRackGeometry {
    public static final int SLOTS = 4;
    /**
     * One bit for each of the four slots.
     */
    public static final int ALL_SLOTS = 0x0F;

    public static final double RIM = 1.0D;
    public static final double FASCIA_MIN_X = 13.0D;
    public static final double FASCIA_DEPTH = 15.0D;
    public static final double MODULE_MIN_X = 1.25D;
    public static final double MODULE_MAX_X = 12.75D;
    public static final double BUTTON_MIN_X = 13.875D;
    public static final double BUTTON_MAX_X = 14.875D;
    public static final double BUTTON_HALF_HEIGHT = 0.9375D;
    private ModuleRackGeometry() {}

    public static boolean validSlot(int slot) { return slot >= 0 && slot < SLOTS; }

    /**
     * Slot 0 is at the top (11.75..14.75) and slot 3 at the bottom (1.25..4.25); each slot is 3
     * high with a 0.5 gap between them.
     */
    public static double slotMinY(int slot) { return 11.75D - 3.5D * slot; }

    public static double slotMaxY(int slot) { return slotMinY(slot) + 3.0D; }

    public static double slotCenterY(int slot) { return (slotMinY(slot) + slotMaxY(slot)) / 2.0D; }

    /**
     * Any side other than the front itself, with both indexes in 0..5, counts.
     */
    public static boolean hasClosedBoundary(int front, int clicked) {
        return front >= 0 && front <= 5 && clicked >= 0 && clicked <= 5 && clicked != front;
    }

    public static boolean housingFace(int front, int clicked, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ) {
        if (!hasClosedBoundary(front, clicked)) return false;
        // Faces 0 and 1 use the Y extent, 2 and 3 the Z extent, and 4 and 5 the X extent; even
        // faces sit at 0 and odd faces at 1, and both box bounds must lie on that plane within
        // 1e-6.
        double min = clicked < 2 ? minY : clicked < 4 ? minZ : minX;
        double max = clicked < 2 ? maxY : clicked < 4 ? maxZ : maxX;
        double target = (clicked & 1) == 0 ? 0.0D : 1.0D;
        return Math.abs(min - target) <= 1.0e-6D && Math.abs(max - target) <= 1.0e-6D;
    }

    public static double frontX(int front, double clickedX, double clickedZ) {
        switch (front) {
            case 0: case 1: case 3: return clickedX;
            case 2: return 1.0D - clickedX;
            case 4: return clickedZ;
            case 5: return 1.0D - clickedZ;
            default: return Double.NaN;
        }
    }

    public static double frontY(int front, double clickedY, double clickedZ) {
        switch (front) {
            case 0: return clickedZ;
            case 1: return 1.0D - clickedZ;
            case 2: case 3: case 4: case 5: return clickedY;
            default: return Double.NaN;
        }
    }

    /** Returns the slot under a click on the front face, or -1 outside the module and button areas. */
    public static int hitSlot(int front, int clicked, double clickedX, double clickedY,
            double clickedZ) {
        // Only hits on the front face itself, with all coordinates inside the unit cube, are
        // considered.
        if (front != clicked || !unit(clickedX) || !unit(clickedY) || !unit(clickedZ)) return -1;
        double x = 16.0D * frontX(front, clickedX, clickedZ);
        double y = 16.0D * frontY(front, clickedY, clickedZ);
        // A front index outside 0..5 yields NaN.
        if (Double.isNaN(x)) return -1;
        if (x >= RIM && x < FASCIA_MIN_X) {
            for (int slot = 0; slot < SLOTS; slot++) {
                // The top and bottom slots stretch to the face edges (slot 0 up to 15, slot 3 down
                // to 1), but the gaps between slots, such as 11.25..11.75, still return -1.
                double min = slot == SLOTS - 1 ? RIM : slotMinY(slot);
                double max = slot == 0 ? FASCIA_DEPTH : slotMaxY(slot);
                if (y >= min && y < max) return slot;
            }
            return -1;
        }
        // Buttons cover x 13.875..14.875 and y within 0.9375 of a slot's centre; for example, slot
        // 1 is centred at 9.75, so it covers 8.8125..10.6875.
        if (x < BUTTON_MIN_X || x > BUTTON_MAX_X) return -1;
        for (int slot = 0; slot < SLOTS; slot++)
            if (Math.abs(y - slotCenterY(slot)) <= BUTTON_HALF_HEIGHT) return slot;
        return -1;
    }

    private static boolean unit(double value) { return value >= 0.0D && value <= 1.0D; }
}
