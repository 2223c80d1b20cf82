/*
 * Supplies block-local layout values and helpers for drawing and hit-testing builder machines. The
 * static constants describe the synthesis tower. Spec bundles the same layout for each machine,
 * using the tower values or values derived from width for the other builders. forMachine maps a
 * machine name to one of three shared Spec instances. Rack bay positions and hits are worked out
 * by ModuleRackGeometry in pixel units and divided by 16.
 */
package com.evmevel.machines;

import com.evmevel.rack.ModuleRackGeometry;

/** Tower proportions. All coordinates are block-local. */
public final class SynthesisPresentation {
    public static final double RACK_X = 0.0;
    public static final double RACK_Y = 0.0, RACK_Z = 0.375;
    public static final double CHIP_X = 0.5, CHIP_Y = 1.5, CHIP_Z = 0.35;
    public static final double SCREEN_X = 2.125, SCREEN_Y = 1.5, SCREEN_Z = 0.35;
    public static final double SCREEN_SIZE = 0.75, SCREEN_FRAME = 0.875;
    public static final double KEYBOARD_X = 1.625, KEYBOARD_Y = 1.000625,
            KEYBOARD_Z = 0.0625;
    public static final double KEYBOARD_WIDTH = 1.0, KEYBOARD_DEPTH = 0.5;
    public static final double RENDER_FRONT = 0.5;
    public static final double CORE_Y = 2.25;

    private SynthesisPresentation() {
    }

    /** Scales a preview so its diagonal fits the tower screen. */
    public static double screenPreviewScale(double width, double height,
            double depth) {
        // 0.65625 equals SCREEN_SIZE times 0.875, which matches Spec.previewScale for the tower.
        // For example, a 1x1x1 preview scales by about 0.379.
        return 0.65625 / Math.sqrt(width * width + height * height + depth * depth);
    }

    public static double bayCenterY(int bay) {
        // An invalid bay number throws instead of giving a position.
        if (!ModuleRackGeometry.validSlot(bay))
            throw new IllegalArgumentException("Rack bay");
        // The slot centre comes in pixels, so it is divided by 16 to get block units.
        return RACK_Y + ModuleRackGeometry.slotCenterY(bay) / 16.0;
    }

    public static double bayButtonX() {
        return RACK_X + 1.625 / 16.0;
    }

    public static double rackFront() {
        // The tower rack front sits 1/16 of a block ahead of RACK_Z, the same as Spec.rackFront,
        // since 1.0 - 0.9375 = 0.0625.
        return RACK_Z + 0.0625;
    }

    public static int bayAt(double x, double y) {
        // Coordinates are shifted to rack-local values before the hit test.
        return ModuleRackGeometry.hitSlot(2, 2, x - RACK_X, y - RACK_Y, 0);
    }

    public static final class Spec {
        public final int width, depth;
        public final double rackX, rackY, rackZ;
        public final double chipX, chipY, chipZ;
        public final double screenX, screenY, screenZ, screenSize, screenFrame;
        public final double keyboardX, keyboardY, keyboardZ;
        public final double keyboardWidth, keyboardDepth;

        /**
         * Depth is 3 for every machine. Non-tower machines place the screen and keyboard relative
         * to width; for example, width 4 puts the screen at x 3.625 and the keyboard at x 3.3125.
         */
        private Spec(int width, boolean tower) {
            this.width = width;
            this.depth = 3;
            this.rackX = RACK_X;
            this.rackY = RACK_Y;
            this.rackZ = tower ? RACK_Z : 0.0;
            this.chipX = CHIP_X;
            this.chipY = CHIP_Y;
            this.chipZ = tower ? CHIP_Z : 0.35;
            this.screenX = tower ? SCREEN_X : width - 0.375;
            this.screenY = SCREEN_Y;
            this.screenZ = tower ? SCREEN_Z : -0.025;
            this.screenSize = tower ? SCREEN_SIZE : 0.5;
            this.screenFrame = tower ? SCREEN_FRAME : 0.625;
            this.keyboardWidth = tower ? KEYBOARD_WIDTH : 0.625;
            this.keyboardDepth = tower ? KEYBOARD_DEPTH : 0.3125;
            this.keyboardX = tower ? KEYBOARD_X : width - 0.6875;
            this.keyboardY = KEYBOARD_Y;
            this.keyboardZ = tower ? KEYBOARD_Z : -0.25;
        }

        public int bayAt(double x, double y) {
            return ModuleRackGeometry.hitSlot(2, 2, x - rackX, y - rackY, 0);
        }

        public double rackFront() {
            return rackZ + 1.0 - 0.9375;
        }

        public double previewScale(double width, double height, double depth) {
            return screenSize * 0.875
                    / Math.sqrt(width * width + height * height + depth * depth);
        }
    }

    /**
     * Specs have only final fields and are shared, so forMachine returns the same instance for
     * each name.
     */
    private static final Spec TOWER = new Spec(3, true);
    private static final Spec PRESS = new Spec(4, false);
    private static final Spec GANTRY = new Spec(5, false);

    public static Spec forMachine(String machine) {
        if ("synthesis_tower".equals(machine)) {
            return TOWER;
        }
        if ("assembly_press".equals(machine)) {
            return PRESS;
        }
        if ("enclosed_gantry".equals(machine)) {
            return GANTRY;
        }
        // Unknown names, including null, throw.
        throw new IllegalArgumentException("Not a builder: " + machine);
    }
}
