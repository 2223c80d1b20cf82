package com.evmevel.render;

/**
 * Housings and input surfaces of screen input blocks, in sixteenths of a block for a block facing
 * north (front at z = 0). A surface is given as a box whose two y/z corners are its bottom and top
 * edges: (y0, z0) the bottom edge, (y1, z1) the top edge, spanning x0..x1.
 */
public final class InputSurfaceLayout {
    /** Keeps input artwork just off its housing face. */
    private static final double LIFT = 0.02;
    private static final Box HALF_CONSOLE_FRONT = new Box(0.5, 3.0 + LIFT, 0.5, 15.5, 8.0 + LIFT, 7.5);
    private static final Box HALF_CONSOLE_REAR = new Box(0.5, 8.0 + LIFT, 8.5, 15.5, 8.0 + LIFT, 15.5);
    private static final Mounted[] CACHE = new Mounted[72];

    private InputSurfaceLayout() {
    }

    public static final class Box {
        public final double x0, y0, z0, x1, y1, z1;

        public Box(double x0, double y0, double z0, double x1, double y1, double z1) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
        }
    }

    /** A housing with the input surface on it. */
    public static final class Mounted {
        public final Box housing, surface;

        Mounted(Box housing, Box surface) {
            this.housing = housing;
            this.surface = surface;
        }
    }

    public static Box halfConsoleFront() {
        return HALF_CONSOLE_FRONT;
    }

    public static Box halfConsoleRear() {
        return HALF_CONSOLE_REAR;
    }

    /** Where along z a ceiling input of the given depth starts for positions 0 (front) to 2 (back). */
    public static double ceilingStart(double depth, int position) {
        return (Math.max(0, Math.min(2, position)) - 1) * depth / 4.0;
    }

    /**
     * A full input: a keyboard lies flat (on the floor, or under the ceiling when upper), a panel
     * stands against the back of the block. Small inputs are 8 by 8, centred.
     */
    public static Mounted fullInput(boolean keyboard, boolean upper, boolean small) {
        return cached(key(0, keyboard, upper, small, 0), () -> {
            double a = small ? 4 : 0, b = small ? 12 : 16;
            if (keyboard) {
                Box housing = upper ? new Box(a, 14, a, b, 16, b) : new Box(a, 0, a, b, 2, b);
                // Facing down under a ceiling, the bottom edge is the back one.
                return new Mounted(housing, upper ? new Box(a, 14 - LIFT, b, b, 14 - LIFT, a) : new Box(a, 2 + LIFT, a, b, 2 + LIFT, b));
            }
            double y0 = small ? (upper ? 8 : 4) : 0, y1 = y0 + (small ? 8 : 16);
            return new Mounted(new Box(a, y0, 14, b, y1, 16), new Box(a, y0, 14 - LIFT, b, y1, 14 - LIFT));
        });
    }

    /** A half-height input: a thin keyboard, or a half-height panel low, in the middle or high on the wall. */
    public static Mounted halfInput(boolean keyboard, boolean upper, int wall, boolean small) {
        int position = Math.max(0, Math.min(2, wall));
        return cached(key(1, keyboard, upper, small, position), () -> {
            double a = small ? 4 : 0, b = small ? 12 : 16;
            if (keyboard) {
                Box housing = upper ? new Box(a, 15, a, b, 16, b) : new Box(a, 0, a, b, 1, b);
                return new Mounted(housing, upper ? new Box(a, 15 - LIFT, b, b, 15 - LIFT, a) : new Box(a, 1 + LIFT, a, b, 1 + LIFT, b));
            }
            double height = small ? 4 : 8, y0 = position * (16 - height) / 2;
            return new Mounted(new Box(a, y0, 14, b, y0 + height, 16),
                    new Box(a, y0, 14 - LIFT, b, y0 + height, 14 - LIFT));
        });
    }

    /** An input hanging from the ceiling, facing down, at one of three depths. */
    public static Mounted ceilingInput(boolean full, boolean small, int position) {
        int at = Math.max(0, Math.min(2, position));
        return cached(key(2, full, false, small, at), () -> {
            double size = small ? 8 : 16, a = (16 - size) / 2, thickness = full ? 2 : 1;
            double z0 = Math.max(0, Math.min(16 - size, a + ceilingStart(size, at)));
            double y = 16 - thickness - LIFT;
            return new Mounted(new Box(a, 16 - thickness, z0, a + size, 16, z0 + size),
                    new Box(a, y, z0 + size, a + size, y, z0));
        });
    }

    private static int key(int kind, boolean a, boolean b, boolean small, int position) {
        return kind * 24 + position * 8 + (a ? 4 : 0) + (b ? 2 : 0) + (small ? 1 : 0);
    }

    private static synchronized Mounted cached(int key, java.util.function.Supplier<Mounted> build) {
        Mounted value = CACHE[key];
        if (value == null) {
            value = build.get();
            CACHE[key] = value;
        }
        return value;
    }
}
