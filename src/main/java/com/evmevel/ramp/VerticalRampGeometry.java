/*
 * Builds collision boxes for vertical-layout ramps, where each tread of a block is displaced
 * horizontally by an offset. dx and dz turn a facing and a direction code into a horizontal unit
 * step; pieces produces the current boxes of every tread in one block, optionally as a moving
 * belt, through add, which stretches a tread box along that step between a low and high offset.
 * sweep gives the box one tread covers between two poses.
 */
package com.evmevel.ramp;

import java.util.ArrayList;
import java.util.List;

/**
 * Collision geometry for ramps in the vertical layout.
 */
public final class VerticalRampGeometry {
    public static final class Piece {
        public final RampGeometry.Box box;
        public final double dx;
        public final double dy;
        public final double dz;
        public final int step;

        Piece(RampGeometry.Box box, double dx, double dy, double dz, int step) {
            this.box = box;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.step = step;
        }
    }

    public static int beltSign(boolean yLayout, double end, int direction) {
        // E.g. yLayout false, end -2, direction 2 gives -1 × -1 = 1.
        int declinedY = (yLayout || end >= 0.0) ? 1 : -1;
        return declinedY * (direction == 1 ? 1 : -1);
    }

    public static int dx(RampGeometry.Direction facing, int direction) {
        // Direction 0 steps along the facing; any other direction steps across it, 1 keeping the
        // sign and other values flipping it. E.g. facing NORTH, direction 2 gives dx 1, dz 0.
        if (direction == 0) {
            return facing == RampGeometry.Direction.EAST ? 1
                    : (facing == RampGeometry.Direction.WEST ? -1 : 0);
        }
        int axisDx = facing == RampGeometry.Direction.NORTH ? -1
                : (facing == RampGeometry.Direction.SOUTH ? 1 : 0);
        return direction == 1 ? axisDx : -axisDx;
    }

    public static int dz(RampGeometry.Direction facing, int direction) {
        if (direction == 0) {
            return facing == RampGeometry.Direction.SOUTH ? 1
                    : (facing == RampGeometry.Direction.NORTH ? -1 : 0);
        }
        int axisDz = facing == RampGeometry.Direction.EAST ? -1
                : (facing == RampGeometry.Direction.WEST ? 1 : 0);
        return direction == 1 ? axisDz : -axisDz;
    }

    public static List<Piece> pieces(
            RampGeometry.Direction facing, int originX, int originY, int originZ,
            RampGeometry.Box nativeBox, int baseY, int planes, int eighths,
            double start, double end, double pose, boolean elevator, int direction,
            boolean extend, boolean vertical, int interpolation, boolean belt,
            double beltDistance) {
        List<Piece> out = new ArrayList<>();
        // Elevators treat the block as one tread spanning 0 to 1; otherwise there is one pass per
        // treadCount step.
        for (int step = 0; step < (elevator
                ? 1 : ControllerPlatform.treadCount(eighths)); step++) {
            double y0 = Math.max(nativeBox.minY,
                    elevator ? 0.0 : ControllerPlatform.treadStart(step, eighths));
            double y1 = Math.min(nativeBox.maxY,
                    elevator ? 1.0 : ControllerPlatform.treadEnd(step, eighths));
            // Treads clipped to nothing by the block's native box produce no piece.
            if (y1 - y0 < RampLifecycle.ENDPOINT_EPSILON) continue;

            double lift = ControllerPlatform.offsetPixels(
                    originY - baseY, step, planes, eighths, start, end, pose,
                    elevator, vertical, interpolation);
            if (belt) {
                double subPlane = eighths / 16.0;
                // For belts the tread's run position plus beltDistance goes through
                // EscalatorGeometry.phase, and the offset comes from that phase instead of the
                // pose.
                double phase = EscalatorGeometry.phase(
                        originY - baseY + step * subPlane + beltDistance,
                        planes * 16);
                lift = EscalatorGeometry.height(phase, planes, eighths, end,
                        interpolation);
                // The part of the tread pushed past the top of the run wraps
                // around into a second box.
                double shift = phase - (originY - baseY + step * subPlane);
                // shift is how far the belt carried this tread from its resting height; the first
                // box is cut where it meets the run top at baseY + planes.
                add(out, facing, originX, originY, originZ, nativeBox, y0,
                        Math.min(y1, baseY + planes - originY - shift), direction,
                        lift, lift, shift, step);
                if (originY + y1 + shift > baseY + planes) {
                    // The overflow part uses phase - planes and shift - planes, so it sits one run
                    // height lower with that position's offset.
                    add(out, facing, originX, originY, originZ, nativeBox,
                            Math.max(y0, baseY + planes - originY - shift), y1,
                            direction,
                            EscalatorGeometry.height(phase - planes, planes,
                                    eighths, end, interpolation),
                            EscalatorGeometry.height(phase - planes, planes,
                                    eighths, end, interpolation),
                            shift - planes, step);
                }
            } else {
                // With extend the box spans from the pose-0 offset to the current one, covering
                // the whole distance travelled; otherwise it sits at the current offset.
                double initial = ControllerPlatform.offsetPixels(
                        originY - baseY, step, planes, eighths, start, end, 0.0,
                        elevator, vertical, interpolation);
                add(out, facing, originX, originY, originZ, nativeBox, y0, y1,
                        direction,
                        extend ? Math.min(initial, lift) : lift,
                        extend ? Math.max(initial, lift) : lift,
                        0.0, step);
            }
        }
        return out;
    }

    /**
     * A positive step grows the box by lo on its minimum side and hi on its maximum, a negative
     * one by -hi and -lo, so it covers offsets lo..hi along the step. E.g. sx -1, lo 0.25, hi 0.75
     * shifts minX by -0.75 and maxX by -0.25.
     */
    private static void add(
            List<Piece> out, RampGeometry.Direction facing, int originX, int originY,
            int originZ, RampGeometry.Box nativeBox, double y0, double y1,
            int direction, double lo, double hi, double beltShift, int step) {
        if (y1 - y0 < RampLifecycle.ENDPOINT_EPSILON) return;
        int sx = dx(facing, direction), sz = dz(facing, direction);
        RampGeometry.Box box = new RampGeometry.Box(
                originX + nativeBox.minX + (sx > 0 ? lo : (sx < 0 ? -hi : 0.0)),
                originY + y0 + beltShift,
                originZ + nativeBox.minZ + (sz > 0 ? lo : (sz < 0 ? -hi : 0.0)),
                originX + nativeBox.maxX + (sx > 0 ? hi : (sx < 0 ? -lo : 0.0)),
                originY + y1 + beltShift,
                originZ + nativeBox.maxZ + (sz > 0 ? hi : (sz < 0 ? -lo : 0.0)));
        // The piece's displacement is the low offset along the step plus the belt's vertical
        // shift.
        out.add(new Piece(box, sx * lo, beltShift, sz * lo, step));
    }

    public static RampGeometry.Box sweep(
            RampGeometry.Direction facing, int originX, int originY, int originZ,
            double y0, double y1, int baseY, int planes, int eighths, int step,
            double start, double end, double oldPose, double newPose, boolean elevator,
            int direction, boolean extend, boolean vertical, int interpolation,
            boolean belt) {
        // Offsets at the old and new pose bound the swept distance; extend stretches it to the
        // pose-0 offset too.
        double a = ControllerPlatform.offsetPixels(originY - baseY, step, planes,
                eighths, start, end, oldPose, elevator, vertical, interpolation);
        double b = ControllerPlatform.offsetPixels(originY - baseY, step, planes,
                eighths, start, end, newPose, elevator, vertical, interpolation);
        double lo = Math.min(a, b), hi = Math.max(a, b);
        if (extend) {
            double initial = ControllerPlatform.offsetPixels(originY - baseY, step,
                    planes, eighths, start, end, 0.0, elevator, vertical,
                    interpolation);
            lo = Math.min(lo, initial);
            hi = Math.max(hi, initial);
        }
        // Unlike pieces, the span is clipped to the passed y0..y1 and the box uses the full block
        // width, not a native box.
        double clippedY0 = originY + Math.max(y0,
                elevator ? 0.0 : ControllerPlatform.treadStart(step, eighths));
        double clippedY1 = originY + Math.min(y1,
                elevator ? 1.0 : ControllerPlatform.treadEnd(step, eighths));
        // Belt treads ignore the poses and y0..y1, spanning escalator heights one sub-plane below
        // and above the tread start over the tread's full height.
        if (belt) {
            double subPlane = eighths / 16.0;
            double treadY = originY - baseY + ControllerPlatform.treadStart(step, eighths);
            double left = EscalatorGeometry.height(treadY - subPlane, planes,
                    eighths, end, interpolation);
            double right = EscalatorGeometry.height(treadY + subPlane, planes,
                    eighths, end, interpolation);
            lo = Math.min(left, right);
            hi = Math.max(left, right);
            clippedY0 = originY + ControllerPlatform.treadStart(step, eighths);
            clippedY1 = originY + ControllerPlatform.treadEnd(step, eighths);
        }
        // A tread with no height yields a zero-size box at the origin rather than null.
        if (clippedY1 - clippedY0 < RampLifecycle.ENDPOINT_EPSILON) {
            return new RampGeometry.Box(originX, originY, originZ,
                    originX, originY, originZ);
        }
        int sx = dx(facing, direction), sz = dz(facing, direction);
        return new RampGeometry.Box(
                originX + (sx > 0 ? lo : (sx < 0 ? -hi : 0.0)), clippedY0,
                originZ + (sz > 0 ? lo : (sz < 0 ? -hi : 0.0)),
                originX + 1 + (sx > 0 ? hi : (sx < 0 ? -lo : 0.0)),
                Math.max(clippedY0, clippedY1),
                originZ + 1 + (sz > 0 ? hi : (sz < 0 ? -lo : 0.0)));
    }

    private VerticalRampGeometry() {}
}
