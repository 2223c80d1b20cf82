/*
 * Holds the validated pose of one trapdoor leaf and writes its eight corners for an opening
 * fraction. It dispatches to the diagonal, cover, sliding-surface or plain corner writer. A
 * centre-split pose is expanded by piece into two half-span poses, the second turned two quarter
 * turns. Writing the split pose itself produces only the first half. Poses are immutable and
 * compare and hash by value.
 */
package com.evmevel.render;

/** Captures reusable pose fields and one resolved open leaf.*/
public final class TrapdoorLeafPose {
    public final boolean diagonal;
    public final int position;
    public final int turns;
    public final boolean inverted;
    public final boolean sliding;
    public final boolean cover;
    public final boolean surface;
    public final boolean intoWall;
    public final boolean reverse;
    public final boolean closedReverse;
    public final int lift;
    public final double hinge;
    public final double travel;
    public final double overhang;
    public final boolean splitCenter;
    /**
     * Fraction of the leaf width this pose covers: 1.0 for whole leaves and 0.5 for each
     * centre-split piece.
     */
    public final double span;

    public TrapdoorLeafPose(boolean diagonal, int position, int turns,
                            boolean inverted, boolean sliding, boolean cover,
                            boolean surface, boolean intoWall, boolean reverse,
                            boolean closedReverse, int lift, double hinge,
                            double travel, double overhang) {
        // Public constructors always give a full span. Only the second one allows a centre split.
        this(diagonal, position, turns, inverted, sliding, cover, surface,
                intoWall, reverse, closedReverse, lift, hinge, travel, overhang,
                false, 1.0);
    }

    public TrapdoorLeafPose(boolean diagonal, int position, int turns,
                            boolean inverted, boolean sliding, boolean cover,
                            boolean surface, boolean intoWall, boolean reverse,
                            boolean closedReverse, int lift, double hinge,
                            double travel, double overhang,
                            boolean splitCenter) {
        this(diagonal, position, turns, inverted, sliding, cover, surface,
                intoWall, reverse, closedReverse, lift, hinge, travel,
                overhang, splitCenter, 1.0);
    }

    /**
     * Every pose passes through here. span is 0.5 only when called from piece.
     */
    private TrapdoorLeafPose(boolean diagonal, int position, int turns,
                             boolean inverted, boolean sliding, boolean cover,
                             boolean surface, boolean intoWall, boolean reverse,
                             boolean closedReverse, int lift, double hinge,
                             double travel, double overhang,
                             boolean splitCenter, double span) {
        // Only non-diagonal, non-cover leaves may split in the centre.
        if (splitCenter && (diagonal || cover)) {
            throw new IllegalArgumentException("Unsupported trapdoor split");
        }
        this.splitCenter = splitCenter;
        this.span = span;
        // Accepted ranges: position 0 to 2, turns 0 to 3, lift exactly 1 or -1, finite hinge
        // within 8, travel 0.9375 to 8, and overhang 0 to 1/16.
        if (position < 0 || position > 2 || turns < 0 || turns > 3
                || lift != 1 && lift != -1
                || !Double.isFinite(hinge)
                || !Double.isFinite(travel)
                || !Double.isFinite(overhang)
                || Math.abs(hinge) > 8.0 || travel < 0.9375D
                || travel > 8.0 || overhang < 0.0 || overhang > 1.0 / 16.0) {
            throw new IllegalArgumentException("Trapdoor resolved geometry");
        }
        this.diagonal = diagonal;
        this.position = position;
        this.turns = turns;
        this.inverted = inverted;
        this.sliding = sliding;
        this.cover = cover;
        this.surface = surface;
        this.intoWall = intoWall;
        this.reverse = reverse;
        this.closedReverse = closedReverse;
        this.lift = lift;
        this.hinge = hinge;
        this.travel = travel;
        this.overhang = overhang;
    }

    /**
     * An unsplit pose has only piece 0, which is the pose itself. A split pose builds a new half
     * pose on each call.
     */
    public TrapdoorLeafPose piece(int pieceIndex) {
        if (!splitCenter) {
            if (pieceIndex != 0) {
                throw new IllegalArgumentException("Trapdoor piece");
            }
            return this;
        }
        if (pieceIndex < 0 || pieceIndex > 1) {
            throw new IllegalArgumentException("Trapdoor piece");
        }
        // Each half spans half the leaf; piece 1 is turned two quarter turns from piece 0.
        return new TrapdoorLeafPose(
                false, position, turns + 2 * pieceIndex & 3,
                inverted, sliding, cover, surface,
                intoWall, reverse, closedReverse,
                lift, hinge, travel, overhang,
                false, 0.5);
    }

    public void write(double fraction, boolean authoritative, double[][] out) {
        // Only the first half is written; the second half comes from piece(1).
        if (splitCenter) {
            piece(0).write(fraction, authoritative, out);
            return;
        }
        // Half pieces are never diagonal or cover, and go through the plain corner writer with
        // their span.
        if (span != 1.0) {
            // For sliding surface pieces, the first quarter of the motion only lifts. At fraction
            // 0.1 the geometry stays at 0 and the leaf rises 0.4 of closedLift; at 0.625 it has
            // slid to 0.5 with full lift.
            double geometryFraction = sliding && surface
                    ? Math.max(0.0, (fraction - 0.25) / 0.75) : fraction;
            TrapdoorGeometry.writeCorners(
                    position, sliding, turns, geometryFraction,
                    hinge, travel, span, out);
            if (sliding && surface) {
                // Raises the leaf from its position's low height to 1/1024 above one block.
                double closedLift = (1.0 + 1.0 / 1024.0)
                        - TrapdoorGeometry.low(position);
                double surfaceLift = closedLift * Math.min(1.0, fraction * 4.0);
                for (double[] corner : out) {
                    corner[1] += surfaceLift;
                }
            }
            return;
        }
        if (diagonal) {
            // An authoritative closed state, with fraction exactly 0, uses closedReverse and lift
            // 1 in place of the moving values.
            DiagonalTrapdoorGeometry.writeCorners(
                    position, inverted, turns, sliding,
                    authoritative && fraction == 0 ? closedReverse : reverse,
                    fraction, hinge, travel,
                    authoritative && fraction == 0 ? 1 : lift,
                    intoWall, out);
        } else if (cover) {
            // Cover leaves place themselves by overhang and do not use hinge or travel.
            TrapdoorGeometry.writeCoverCorners(
                    position, sliding, turns, fraction, overhang, out);
        } else if (sliding && surface) {
            TrapdoorGeometry.writeSurfaceCorners(
                    position, turns, fraction, hinge, travel, out);
        } else {
            TrapdoorGeometry.writeCorners(
                    position, sliding, turns, fraction, hinge, travel, out);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TrapdoorLeafPose)) {
            return false;
        }
        TrapdoorLeafPose other = (TrapdoorLeafPose) object;
        return splitCenter == other.splitCenter
                && span == other.span
                && diagonal == other.diagonal
                && position == other.position
                && turns == other.turns
                && inverted == other.inverted
                && sliding == other.sliding
                && cover == other.cover
                && surface == other.surface
                && intoWall == other.intoWall
                && reverse == other.reverse
                && closedReverse == other.closedReverse
                && lift == other.lift
                && Double.doubleToLongBits(hinge)
                == Double.doubleToLongBits(other.hinge)
                && Double.doubleToLongBits(travel)
                == Double.doubleToLongBits(other.travel)
                && Double.doubleToLongBits(overhang)
                == Double.doubleToLongBits(other.overhang);
    }

    @Override
    public int hashCode() {
        // Packs the eight flags into separate bits so they fold into the hash as a single value.
        int flags = (diagonal ? 1 : 0)
                | (inverted ? 2 : 0)
                | (sliding ? 4 : 0)
                | (cover ? 8 : 0)
                | (surface ? 16 : 0)
                | (intoWall ? 32 : 0)
                | (reverse ? 64 : 0)
                | (closedReverse ? 128 : 0);
        int result = 31 * (splitCenter ? 1 : 0) + Double.hashCode(span);
        result = 31 * result + ((flags * 31 + position) * 31 + turns) * 31 + lift;
        result = 31 * result + Double.hashCode(hinge);
        result = 31 * result + Double.hashCode(travel);
        return 31 * result + Double.hashCode(overhang);
    }
}
