/*
 * Computes a rigid transform that carries each child anchor point onto its parent anchor point
 * when both sets lie on one line, keeping the rotation of preferred apart from aligning the line
 * and a twist about it. solve validates its inputs and returns the first problem found as a
 * Failure inside a Result. It then takes the line directions from anchor 0 and the first distinct
 * anchor and checks every pair against them. Finally it builds the rotation and translation and
 * rechecks all anchors against the result. The class holds no state.
 */
package com.evmevel.physics;

import java.util.List;

public final class CouplerLineConstraint {
    public static final int MAX_ANCHORS = 64;
    /**
     * Absolute tolerance used for every distance and span comparison in solve.
     */
    public static final double EPSILON = 1e-7;

    public enum Failure { COUNT, NONFINITE, DEGENERATE, NONCOLLINEAR, UNEQUAL_SPAN, FRAME, TWIST }

    public static final class Anchor {
        /**
         * p is the parent point and c the child point of one pair; a successful result maps c onto
         * p.
         */
        public final double px,py,pz,cx,cy,cz;
        public Anchor(double px,double py,double pz,double cx,double cy,double cz){this.px=px;this.py=py;this.pz=pz;this.cx=cx;this.cy=cy;this.cz=cz;}
    }

    public static final class Result {
        public final RigidTransform transform;
        public final Failure failure;
        private Result(RigidTransform t, Failure f){transform=t;failure=f;}
        /**
         * Failed results carry a null transform and a Failure, successful ones a null failure.
         */
        public boolean accepted(){return transform!=null;}
    }

    private static Result fail(Failure f){return new Result(null,f);}

    public static Result solve(List<Anchor> anchors, RigidTransform preferred, double freeTwist, double maximumTwist) {
        if (anchors == null || anchors.size() < 2 || anchors.size() > MAX_ANCHORS) return fail(Failure.COUNT);
        // Angles are in degrees: maximumTwist must lie in [0,180] and bound |freeTwist|, so a
        // maximum of 30 with a free twist of -40 fails.
        if (!Double.isFinite(freeTwist) || !Double.isFinite(maximumTwist) || maximumTwist < 0.0 || maximumTwist > 180.0 || Math.abs(freeTwist) > maximumTwist) return fail(Failure.TWIST);
        if (!rotation(preferred)) return fail(Failure.FRAME);
        for (int i = 0; i < anchors.size(); i++) {
            Anchor a = anchors.get(i);
            if (a == null || !isFinite(a.px) || !isFinite(a.py) || !isFinite(a.pz) || !isFinite(a.cx) || !isFinite(a.cy) || !isFinite(a.cz)) return fail(Failure.NONFINITE);
        }
        // The first anchor distinct from anchor 0 defines the coupling line direction.
        Anchor zero = anchors.get(0);
        // far stays null only if every parent point lies within EPSILON of anchor 0's parent
        // point.
        Anchor far = null; double span = 0.0;
        for (int i = 1; i < anchors.size(); i++) {
            Anchor a = anchors.get(i);
            double len = length(a.px - zero.px, a.py - zero.py, a.pz - zero.pz);
            if (len > EPSILON) { far = a; span = len; break; }
        }
        if (far == null) return fail(Failure.DEGENERATE);
        double ix = (far.px - zero.px) / span, iy = (far.py - zero.py) / span, iz = (far.pz - zero.pz) / span;
        double jx = far.cx - zero.cx, jy = far.cy - zero.cy, jz = far.cz - zero.cz;
        double childSpan = length(jx, jy, jz);
        if (childSpan <= EPSILON) return fail(Failure.DEGENERATE);
        // A rigid motion keeps distances, so the parent and child spans must agree within EPSILON.
        if (Math.abs(childSpan - span) > EPSILON) return fail(Failure.UNEQUAL_SPAN);
        jx /= childSpan; jy /= childSpan; jz /= childSpan;
        for (int i = 0; i < anchors.size(); i++) {
            Anchor a = anchors.get(i);
            double pdx = a.px - zero.px, pdy = a.py - zero.py, pdz = a.pz - zero.pz;
            double cdx = a.cx - zero.cx, cdy = a.cy - zero.cy, cdz = a.cz - zero.cz;
            double plon = pdx * ix + pdy * iy + pdz * iz;
            double clon = cdx * jx + cdy * jy + cdz * jz;
            // Each offset splits into a length along its line (plon, clon) and a perpendicular
            // remainder. A remainder above EPSILON puts the point off its line, and unequal
            // lengths mean unequal spacing.
            if (length(pdx - ix * plon, pdy - iy * plon, pdz - iz * plon) > EPSILON || length(cdx - jx * clon, cdy - jy * clon, cdz - jz * clon) > EPSILON) return fail(Failure.NONCOLLINEAR);
            if (Math.abs(plon - clon) > EPSILON) return fail(Failure.UNEQUAL_SPAN);
        }
        // Rotate the child line (in the preferred frame) onto the parent line.
        double[] rr = preferred.r;
        double ax = rr[0] * jx + rr[1] * jy + rr[2] * jz;
        double ay = rr[3] * jx + rr[4] * jy + rr[5] * jz;
        double az = rr[6] * jx + rr[7] * jy + rr[8] * jz;
        double kx = ay * iz - az * iy;
        double ky = az * ix - ax * iz;
        double kz = ax * iy - ay * ix;
        double sine = length(kx, ky, kz);
        double cosine = Math.max(-1.0, Math.min(1.0, ax * ix + ay * iy + az * iz));
        RigidTransform align;
        // The 1e-12 threshold separates a usable axis from nearly parallel or opposite lines.
        // Example: identity preferred, i=(1,0,0), j=(0,1,0) gives k=(0,0,-1), sine 1 and cosine 0,
        // so 90 degrees about k.
        if (sine > 1e-12) {
            align = RigidTransform.rotation(kx, ky, kz, Math.toDegrees(Math.atan2(sine, cosine)));
        } else if (cosine >= 0.0) {
            align = RigidTransform.IDENTITY;
        } else {
            // Opposite directions: turn 180 degrees about an axis perpendicular to the line.
            double tx = 0.0, ty = 0.0, tz = 0.0;
            // Choosing the axis where a is smallest keeps the cross product away from zero;
            // a=(0,0,1) picks t=(1,0,0) and axis (0,1,0).
            if (Math.abs(ax) <= Math.abs(ay) && Math.abs(ax) <= Math.abs(az)) tx = 1.0;
            else if (Math.abs(ay) <= Math.abs(az)) ty = 1.0;
            else tz = 1.0;
            align = RigidTransform.rotation(ay*tz-az*ty, az*tx-ax*tz, ax*ty-ay*tx, 180.0);
        }
        // freeTwist turns about the parent direction i.
        RigidTransform twist = RigidTransform.rotation(ix, iy, iz, freeTwist);
        // Only the rotation part of preferred is used; the translation is solved below.
        RigidTransform rot = twist.then(align).then(new RigidTransform(preferred.r, 0,0,0));
        double[] r = rot.r;
        // Translation is p0 minus the rotated c0, so anchor 0 maps exactly.
        double x = zero.px - (r[0]*zero.cx + r[1]*zero.cy + r[2]*zero.cz);
        double y = zero.py - (r[3]*zero.cx + r[4]*zero.cy + r[5]*zero.cz);
        double z = zero.pz - (r[6]*zero.cx + r[7]*zero.cy + r[8]*zero.cz);
        RigidTransform result = new RigidTransform(r, x, y, z);
        // Applies result to every child point and reports any residual above EPSILON as
        // UNEQUAL_SPAN.
        for (int i=0;i<anchors.size();i++){Anchor a=anchors.get(i); if(length(result.x+r[0]*a.cx+r[1]*a.cy+r[2]*a.cz-a.px,result.y+r[3]*a.cx+r[4]*a.cy+r[5]*a.cz-a.py,result.z+r[6]*a.cx+r[7]*a.cy+r[8]*a.cz-a.pz)>EPSILON)return fail(Failure.UNEQUAL_SPAN);}
        return new Result(result,null);
    }
    /**
     * Values above 1e6 in magnitude are also rejected and reported as NONFINITE.
     */
    private static boolean isFinite(double v){return Double.isFinite(v)&&Math.abs(v)<=1e6;}
    private static double length(double x,double y,double z){return Math.sqrt(x*x+y*y+z*z);}
    /**
     * Accepts only non-null matrices with finite entries, columns orthonormal within 1e-8 and
     * determinant 1, so reflections fail with FRAME.
     */
    private static boolean rotation(RigidTransform t){if(t==null)return false;double[] r=t.r;for(double v:r)if(!Double.isFinite(v))return false;for(int a=0;a<3;a++)for(int b=a;b<3;b++){double d=r[a]*r[b]+r[3+a]*r[3+b]+r[6+a]*r[6+b];if(Math.abs(d-(a==b?1:0))>1e-8)return false;}
        double c=r[0]*(r[4]*r[8]-r[5]*r[7])-r[1]*(r[3]*r[8]-r[5]*r[6])+r[2]*(r[3]*r[7]-r[4]*r[6]); return Math.abs(c-1.0)<1e-8;}
    private CouplerLineConstraint(){}
}
