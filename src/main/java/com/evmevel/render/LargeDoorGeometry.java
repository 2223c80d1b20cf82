package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Collision boxes of a large door, three blocks wide and three high, in block units from its root.
 * Boxes are laid out for a door facing north (its plane across x, centred at z = 0.5 plus the
 * depth offset) and turned to the door's 2D facing (0 south, 1 west, 2 north, 3 east).
 */
public final class LargeDoorGeometry {
    private static final double SPAN = 3.0, LEAF = 1.0 / 16.0, POST = 2.0 / 16.0;

    private LargeDoorGeometry() {
    }

    public static final class Box {
        public final double x0, y0, z0, x1, y1, z1;

        public Box(double x0, double y0, double z0, double x1, double y1, double z1) {
            this.x0 = Math.min(x0, x1);
            this.y0 = Math.min(y0, y1);
            this.z0 = Math.min(z0, z1);
            this.x1 = Math.max(x0, x1);
            this.y1 = Math.max(y0, y1);
            this.z1 = Math.max(z0, z1);
        }
    }

    /**
     * The frame (posts and lintel when framed), the leaf while closed (a swinging leaf stands
     * along its hinge post when open; sliding leaves leave the opening), and last, with a control
     * panel, the panel's pad on the near side, or the far side at depth 2.
     */
    public static List<Box> boxes(boolean framed, boolean sliding, int direction, boolean open, double depthOffset,
            int facing, boolean panel, boolean farDepth) {
        List<Box> local = new ArrayList<>();
        double c = 0.5 + depthOffset;
        if (framed) {
            local.add(new Box(0, 0, c - POST, POST, SPAN, c + POST));
            local.add(new Box(SPAN - POST, 0, c - POST, SPAN, SPAN, c + POST));
            local.add(new Box(POST, SPAN - POST, c - POST, SPAN - POST, SPAN, c + POST));
        }
        if (!open) {
            local.add(new Box(0, 0, c - LEAF, SPAN, SPAN, c + LEAF));
        } else if (!sliding) {
            local.add(new Box(0, 0, c, 2 * LEAF, SPAN, c + SPAN - 2 * POST));
        }
        if (panel) {
            double z0 = farDepth ? c + POST : c - POST - 3.0 / 16.0;
            local.add(new Box(SPAN - 1.0 / 16.0, SpaceDoorControlPanel.Y0 / 16.0, z0, SPAN,
                    SpaceDoorControlPanel.Y1 / 16.0, z0 + 3.0 / 16.0));
        }
        List<Box> result = new ArrayList<>(local.size());
        for (Box b : local) result.add(turn(b, facing));
        return result;
    }

    /** Adds one iris blade strip across the opening (x0..x1, y0..y1) at the door plane. */
    public static void irisStrip(List<Box> list, double x0, double y0, double x1, double y1, double depth, int facing) {
        double c = 0.5 + depth;
        list.add(turn(new Box(x0, y0, c - LEAF, x1, y1, c + LEAF), facing));
    }

    /** From the north-facing layout to the facing, within the door's footprint. */
    private static Box turn(Box b, int facing) {
        switch (facing & 3) {
            case 0: return new Box(SPAN - b.x1, b.y0, 1 - b.z1, SPAN - b.x0, b.y1, 1 - b.z0);
            case 1: return new Box(b.z0, b.y0, SPAN - b.x1, b.z1, b.y1, SPAN - b.x0);
            case 3: return new Box(1 - b.z1, b.y0, b.x0, 1 - b.z0, b.y1, b.x1);
            default: return b;
        }
    }
}
