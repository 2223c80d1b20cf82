/*
 * Precomputes the collision boxes and outline edges of a diagonal screen for one facing, inversion
 * and shallow flag, and answers ray picks. The constructor builds both from DiagonalScreenProfile
 * in a north-facing frame and turns every box and point to the facing. trace turns sample points
 * back with local() and asks DiagonalScreenProfile.contains, so picking follows the exact profile
 * rather than the boxes. of() builds a new instance on every call.
 */
package com.evmevel.blocks;

import com.evmevel.render.DiagonalScreenProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

/**
 * The wedge of a diagonal screen: its collision slices, selection outline and exact pick, all
 * from DiagonalScreenProfile. Shapes are laid out facing north and turned to the facing.
 */
public final class DiagonalScreenShape {
    /** One-sixteenth-deep slices, block-local. */
    public final AxisAlignedBB[] collision;
    /** Outline edges, each x,y,z,x,y,z block-local. */
    public final double[][] outline;
    private final EnumFacing facing;
    private final boolean inverted, shallow;

    private DiagonalScreenShape(EnumFacing facing, boolean inverted, boolean shallow) {
        this.facing = facing;
        this.inverted = inverted;
        this.shallow = shallow;
        int first = DiagonalScreenProfile.firstSlice(shallow);
        // One box per sixteenth of depth, from firstSlice up to 15; for example, a firstSlice of 0
        // gives 16 boxes, and slice 15 spans z 0.9375 to 1 before rotation.
        collision = new AxisAlignedBB[16 - first];
        for (int slice = first; slice < 16; slice++) {
            double height = DiagonalScreenProfile.height(slice, shallow);
            // Each box is full width and as tall as the profile height, standing on the floor, or
            // hanging from the top (y from 1 - height to 1) when inverted.
            collision[slice - first] = PanelPlacement.rotateFromNorth(new AxisAlignedBB(0, inverted ? 1 - height : 0, slice / 16.0,
                    1, inverted ? 1 : height, (slice + 1) / 16.0), facing);
        }
        // Side profile in (z, y): floor, back, top edge, then down the slope to the front lip.
        double z0 = first / 16.0, drop = shallow ? 0.25 : 0.0, slopeStart = Math.max(0.0625, drop);
        double[][] profile = {{z0, 0}, {1, 0}, {1, 1}, {0.9375, 1}, {0.9375, 0.9375 - drop},
                {slopeStart, Math.max(0.0625, slopeStart - drop)}, {z0, 0.0625}};
        List<double[]> edges = new ArrayList<>();
        // Each point joins the next one, with the last wrapping to the first, by an edge on both
        // side faces (x 0 and x 1), plus one edge across the width at the point. That makes three
        // edges per point, 21 for the seven points.
        for (int i = 0; i < profile.length; i++) {
            double[] a = profile[i], b = profile[(i + 1) % profile.length];
            for (double x : new double[] {0, 1}) edges.add(edge(x, a, x, b));
            edges.add(edge(0, a, 1, a));
        }
        outline = edges.toArray(new double[0][]);
    }

    private double[] edge(double xa, double[] a, double xb, double[] b) {
        // Inversion mirrors y to 1 - y before turning, matching how the inverted collision boxes
        // hang from the top.
        Vec3d p = world(xa, inverted ? 1 - a[1] : a[1], a[0], facing), q = world(xb, inverted ? 1 - b[1] : b[1], b[0], facing);
        return new double[] {p.field_72450_a, p.field_72448_b, p.field_72449_c, q.field_72450_a, q.field_72448_b, q.field_72449_c};
    }

    public static DiagonalScreenShape of(EnumFacing facing, boolean inverted) { return of(facing, inverted, false); }

    public static DiagonalScreenShape of(EnumFacing facing, boolean inverted, boolean shallow) {
        return new DiagonalScreenShape(facing, inverted, shallow);
    }

    /** A north-local point turned to the facing, as PanelPlacement.rotateFromNorth turns boxes. */
    public static Vec3d world(double x, double y, double z, EnumFacing facing) {
        // Example: facing EAST turns (0, 0, 0.25) into (0.75, 0, 0). Facings other than the three
        // named, UP and DOWN included, stay as north.
        switch (facing) {
            case EAST: return new Vec3d(1 - z, y, x);
            case SOUTH: return new Vec3d(1 - x, y, 1 - z);
            case WEST: return new Vec3d(z, y, 1 - x);
            default: return new Vec3d(x, y, z);
        }
    }

    private Vec3d local(Vec3d p) {
        // Exact inverse of world() for each facing, so local(world(p)) gives p back; the two
        // switches must change together.
        switch (facing) {
            case EAST: return new Vec3d(p.field_72449_c, p.field_72448_b, 1 - p.field_72450_a);
            case SOUTH: return new Vec3d(1 - p.field_72450_a, p.field_72448_b, 1 - p.field_72449_c);
            case WEST: return new Vec3d(1 - p.field_72449_c, p.field_72448_b, p.field_72450_a);
            default: return p;
        }
    }

    private boolean inside(Vec3d worldLocal) {
        Vec3d p = local(worldLocal);
        return DiagonalScreenProfile.contains(p.field_72450_a, p.field_72448_b, p.field_72449_c, inverted, shallow);
    }

    /**
     * First point of the segment inside the wedge, found by stepping and then bisecting to 1e-9
     * of the segment, or null for a miss. Coordinates are world ones; pos is the block's origin.
     */
    public RayTraceResult trace(BlockPos pos, Vec3d start, Vec3d end) {
        Vec3d origin = new Vec3d(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        Vec3d a = start.func_178788_d(origin), b = end.func_178788_d(origin);
        Vec3d d = b.func_178788_d(a);
        // Samples 4097 points from t = 0 to t = 1 inclusive; a start that is already inside
        // returns the start itself without bisecting.
        int steps = 4096;
        double previous = 0;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            if (!inside(a.func_178787_e(scale(d, t)))) { previous = t; continue; }
            // After the first inside sample, lo is the last outside t and hi the inside one. The
            // 60 halvings only ever move hi to inside points, so the returned point is never
            // outside the wedge.
            double lo = i == 0 ? 0 : previous, hi = t;
            if (i > 0) for (int k = 0; k < 60; k++) {
                double mid = (lo + hi) / 2;
                if (inside(a.func_178787_e(scale(d, mid)))) hi = mid; else lo = mid;
            }
            Vec3d hit = a.func_178787_e(scale(d, hi));
            // The hit is moved back to world coordinates; the face comes from the ray direction
            // alone, not from where it struck.
            return new RayTraceResult(hit.func_178787_e(origin), side(d), pos);
        }
        return null;
    }

    private static Vec3d scale(Vec3d v, double t) { return new Vec3d(v.field_72450_a * t, v.field_72448_b * t, v.field_72449_c * t); }

    /** The face the ray enters through: against its largest component. */
    private static EnumFacing side(Vec3d d) {
        // Ties favour y, then x over z. Example: d = (0, -1, 0.2) is mostly downward and gives UP;
        // a zero-length d also gives UP.
        double x = Math.abs(d.field_72450_a), y = Math.abs(d.field_72448_b), z = Math.abs(d.field_72449_c);
        if (y >= x && y >= z) return d.field_72448_b > 0 ? EnumFacing.DOWN : EnumFacing.UP;
        if (x >= z) return d.field_72450_a > 0 ? EnumFacing.WEST : EnumFacing.EAST;
        return d.field_72449_c > 0 ? EnumFacing.NORTH : EnumFacing.SOUTH;
    }
}
