/*
 * Simulates one engine plume particle. State's constructor places it just outside a given block
 * side, with style-dependent jitter, speed, colour, size, lifetime and sprite index. tick sweeps
 * its 0.2-wide box against the supplied Boxes one axis at a time (Y, then X, then Z), stops it at
 * the first box in the way, and damps its velocity. tickAir runs the same step with no boxes.
 * finishTick, which tick calls last, adds per-style drag, the sway of style 2 and shrinking.
 */
package com.evmevel.propulsion;

import java.util.Random;

/** Engine plume particle state and movement. */
public final class PropulsionParticle {
    private PropulsionParticle() {
    }

    /**
     * A Boxes with no entries, used by tickAir; coordinate is never reached because clip loops
     * only up to size.
     */
    private static final Boxes EMPTY = new Boxes() {
        @Override
        public int size() {
            return 0;
        }
        @Override
        public double coordinate(int box, int component) {
            throw new IndexOutOfBoundsException();
        }
    };

    /**
     * Packs 240 into both 16-bit halves.
     */
    public static final int FULL_BRIGHT = 240 << 16 | 240;

    public interface Boxes {
        int size();
        /** Components 0..2 are the minimum corner, 3..5 the maximum corner. */
        double coordinate(int box, int component);
    }

    /**
     * strictfp requests strict IEEE evaluation of the floating-point arithmetic.
     */
    public static final strictfp class State {
        public final int style, lifetime, sprite;
        public final float red, green, blue;
        public double x, y, z, previousX, previousY, previousZ, vx, vy, vz;
        public double minX, minY, minZ, maxX, maxY, maxZ;
        public float scale, phase;
        public int age;
        public boolean expired, onGround;

        public State(double x, double y, double z, int side, int rgb,
                int style, float mobility, float spreadMultiplier, Random random) {
            // side selects an exhaust direction through PropulsionEmission; style picks one of
            // five parameter sets.
            if (side < 0 || side > 5 || style < 0 || style > 4 || random == null) {
                throw new IllegalArgumentException("Invalid plume state");
            }
            this.style = style;
            previousX = x;
            previousY = y;
            previousZ = z;
            phase = random.nextFloat() * 6.2831855F;
            int dx = PropulsionEmission.dx(side), dy = PropulsionEmission.dy(side),
                    dz = PropulsionEmission.dz(side);
            // Jitter applies only to axes the side does not point along, so particles spread
            // across the face. spreadMultiplier is floored at 0.25.
            double spread = (style == 1 ? 0.18 : style == 3 ? 0.56
                    : style == 2 ? 0.42 : 0.32) * Math.max(0.25, spreadMultiplier);
            double lx = dx == 0 ? (random.nextDouble() - 0.5) * spread : 0;
            double ly = dy == 0 ? (random.nextDouble() - 0.5) * spread : 0;
            double lz = dz == 0 ? (random.nextDouble() - 0.5) * spread : 0;
            // The spawn point sits 0.54 out from the given position along the side direction.
            position(x + dx * 0.54 + lx, y + dy * 0.54 + ly, z + dz * 0.54 + lz);
            // Speed is mobility times a random factor in [0.78, 1.22).
            double speed = mobility * (0.78 + random.nextDouble() * 0.44);
            double drift = style == 2 ? 0.025 : style == 3 ? 0.018 : 0.009;
            vx = dx * speed + (random.nextDouble() - 0.5) * drift;
            vy = dy * speed + (random.nextDouble() - 0.5) * drift;
            vz = dz * speed + (random.nextDouble() - 0.5) * drift;
            red = ((rgb >> 16) & 0xff) / 255F;
            green = ((rgb >> 8) & 0xff) / 255F;
            blue = (rgb & 0xff) / 255F;
            scale = (style == 2 ? 0.34F : style == 3 ? 0.25F
                    : style == 0 ? 0.2F : 0.16F) + random.nextFloat() * 0.12F;
            // For example, style 0 lives 8 to 13 ticks.
            lifetime = style == 0 ? 8 + random.nextInt(6)
                    : style == 1 ? 16 + random.nextInt(8)
                    : style == 2 ? 18 + random.nextInt(10)
                    : style == 3 ? 22 + random.nextInt(10) : 12 + random.nextInt(8);
            sprite = style == 0 ? 48 : style == 1 ? 65
                    : style == 2 ? 128 : style == 3 ? 7 : 65;
        }

        /**
         * y is the bottom of the box, not its centre; the box is 0.2 long on every axis.
         */
        private void position(double centerX, double topY, double centerZ) {
            x = centerX;
            y = topY;
            z = centerZ;
            double half = 0.1F;
            minX = centerX - half;
            minY = topY;
            minZ = centerZ - half;
            maxX = centerX + half;
            maxY = topY + 0.2F;
            maxZ = centerZ + half;
        }

        private double min(int axis) {
            return axis == 0 ? minX : axis == 1 ? minY : minZ;
        }

        private double max(int axis) {
            return axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
        }

        /**
         * Shortens delta so the box stops at the nearest face of any box that overlaps it on the
         * other two axes and lies wholly ahead in the direction of motion. Boxes already
         * intersecting along this axis do not limit it. Example: moving +0.3 on Y with the
         * particle top at 1.0 and a box bottom at 1.1 gives 0.1.
         */
        private double clip(Boxes boxes, int axis, double delta) {
            int other = axis == 0 ? 1 : 0, sideways = axis == 2 ? 1 : 2;
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.coordinate(i, other + 3) > min(other)
                        && boxes.coordinate(i, other) < max(other)
                        && boxes.coordinate(i, sideways + 3) > min(sideways)
                        && boxes.coordinate(i, sideways) < max(sideways)) {
                    if (delta > 0 && max(axis) <= boxes.coordinate(i, axis)) {
                        double possible = boxes.coordinate(i, axis) - max(axis);
                        if (possible < delta) delta = possible;
                    } else if (delta < 0 && min(axis) >= boxes.coordinate(i, axis + 3)) {
                        double possible = boxes.coordinate(i, axis + 3) - min(axis);
                        if (possible > delta) delta = possible;
                    }
                }
            }
            return delta;
        }

        private void offset(double dx, double dy, double dz) {
            minX += dx;
            maxX += dx;
            minY += dy;
            maxY += dy;
            minZ += dz;
            maxZ += dz;
        }

        /** Tick without any collision boxes. */
        public void tickAir() {
            tick(EMPTY);
        }

        public void tick(Boxes boxes) {
            previousX = x;
            previousY = y;
            previousZ = z;
            // age is compared before incrementing, so with lifetime 8 the flag is set on the ninth
            // tick, and the particle still moves on that tick.
            if (age++ >= lifetime) expired = true;
            // Each axis is clipped with the box already moved along the earlier axes, so the order
            // Y, X, Z decides how corner hits resolve.
            double clippedY = clip(boxes, 1, vy);
            offset(0, clippedY, 0);
            double clippedX = clip(boxes, 0, vx);
            offset(clippedX, 0, 0);
            double clippedZ = clip(boxes, 2, vz);
            offset(0, 0, clippedZ);
            // Position is read back from the box so that clipping shows up in x, y and z.
            x = (minX + maxX) / 2;
            y = minY;
            z = (minZ + maxZ) / 2;
            // Blocked downward motion marks the particle grounded; a blocked horizontal axis loses
            // its velocity.
            onGround = vy != clippedY && vy < 0;
            if (vx != clippedX) vx = 0;
            if (vz != clippedZ) vz = 0;
            vx *= 0.98F;
            vy *= 0.98F;
            vz *= 0.98F;
            if (onGround) {
                vx *= 0.7F;
                vz *= 0.7F;
            }
            finishTick();
        }

        /**
         * Per-style drag runs after the generic 0.98 damping. Style 2 also sways along X and Y by
         * advancing phase 0.45 radians per tick. Scale shrinks 1% per tick for style 1 and 3% for
         * every other style.
         */
        public void finishTick() {
            double drag = style == 0 ? 0.985 : style == 1 ? 0.995
                    : style == 2 ? 0.965 : style == 3 ? 0.945 : 0.97;
            vx *= drag;
            vy *= drag;
            vz *= drag;
            if (style == 2) {
                phase += 0.45F;
                vx += Math.sin(phase) * 0.0025;
                vy += Math.cos(phase * 0.8F) * 0.0025;
            }
            scale *= style == 1 ? 0.99F : 0.97F;
        }
    }
}
