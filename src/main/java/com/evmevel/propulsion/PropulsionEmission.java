/*
 * Works out, from a block id and its power state, how many particles a propulsion block emits and
 * where. The id chooses a style, which fixes colour and speed. The power level and the array size
 * set the particle count, and multi-block arrays emit once from their centre, reached by stepping
 * along the face's right and up directions. Every particle goes to a caller-supplied Sink.
 */
package com.evmevel.propulsion;

/** Deterministic particle emission recipe for powered propulsion blocks. */
public final class PropulsionEmission {
    public interface Sink {
        void particle(double x, double y, double z, int face, int color, int style,
                float speed, float scale, boolean core);
    }

    private PropulsionEmission() { }

    public static int style(String id) {
        // Substring tests run in order and the first match wins; ids matching none, such as
        // antigravity_plate, get style 4.
        if (id.contains("rocket")) {
            return 0;
        }
        if (id.contains("ion")) {
            return 1;
        }
        if (id.contains("plasma") || id.contains("repulsor")) {
            return 2;
        }
        return id.contains("impulse") ? 3 : 4;
    }

    public static int color(int style) {
        // Styles 1 and 4 share the default cyan.
        return style == 0 ? 0xFF8A24 : style == 2 ? 0xC36AFF : style == 3 ? 0xFF4438 : 0x4DEBFF;
    }

    public static float speed(int style) {
        return style == 0 ? 0.25F : style == 1 ? 0.17F : style == 2 ? 0.13F : style == 3 ? 0.085F : 0.10F;
    }

    public static int right(int face) {
        // Up and down faces use direction 5 as their right axis; side faces rotate by one step.
        return face < 2 ? 5 : PropulsionPlacement.rotateFacing(face, 1);
    }

    public static int up(int face) {
        return face == 1 ? 3 : face == 0 ? 2 : 1;
    }

    public static int dx(int face) {
        return face == 4 ? -1 : face == 5 ? 1 : 0;
    }

    public static int dy(int face) {
        return face == 0 ? -1 : face == 1 ? 1 : 0;
    }

    public static int dz(int face) {
        return face == 2 ? -1 : face == 3 ? 1 : 0;
    }

    public static void emit(String id, int px, int py, int pz, int face, boolean powered,
            boolean primary, int level, int size, int column, int row, Sink sink) {
        // Only powered primary blocks with a positive level emit, and in arrays larger than 1 only
        // the cell at column 0, row 0 does.
        if (!powered || !primary || level <= 0 || size > 1 && (column != 0 || row != 0)) {
            return;
        }
        int style = style(id);
        int base = style == 2 ? 3 : style == 4 ? 1 : 2;
        // Arrays add particles per side: e.g. base 2 and size 3 give 2 × 3 + 2 = 8 core particles.
        int core = size > 1 ? base * size + size - 1 : base;
        // Level 2 triples the count and level 3 multiplies it by six, e.g. 8 becomes 48; any other
        // level keeps just the core.
        int count = core * (level == 2 ? 3 : level == 3 ? 6 : 1);
        float wider = level == 2 ? 1.75F : 2.75F;
        // For example, size 3 gives 0.94; the 1.25 cap is first hit at size 7.
        float scale = size > 1 ? Math.min(1.25F, 0.70F + size * 0.08F) : 1.0F;
        double center = (size - 1) * 0.5D;
        double x = px + 0.5D;
        double y = py + 0.5D;
        double z = pz + 0.5D;
        if (size > 1) {
            int right = right(face);
            int up = up(face);
            // Moves from the emitting cell to the array centre: with size 3, column 0 shifts one
            // block along right.
            x += dx(right) * (center - column) + dx(up) * (center - row);
            y += dy(right) * (center - column) + dy(up) * (center - row);
            z += dz(right) * (center - column) + dz(up) * (center - row);
        }
        for (int i = 0; i < count; i++) {
            // The first core particles use the base scale and the rest are widened; the core flag
            // is set only for single blocks.
            sink.particle(x, y, z, face, color(style), style, speed(style),
                    i < core ? scale : scale * wider, size == 1 && i < core);
        }
    }
}
