/*
 * Models a flat rectangle in space by its centre, in-plane axes u and v, normal and size, and
 * tests whether a segment or a player's reach ray crosses it from the front side. The facing
 * constructor builds a vertical rectangle with v pointing up, while rotate maps a point in a
 * width-by-depth footprint onto a facing.
 */
package com.evmevel.blocks;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

/**
 * One rectangular mount surface, hit-tested against a segment or the player's reach.
 * Only rays that come in against the normal count as hits.
 */
public final class MachineMountSurface {
    public final Vec3d center;
    public final Vec3d u;
    public final Vec3d v;
    public final Vec3d normal;
    public final double width;
    public final double height;

    public MachineMountSurface(Vec3d center, EnumFacing facing, double width, double height) {
        this.center = center;
        this.width = width;
        this.height = height;
        this.normal = new Vec3d(facing.func_176730_m());
        EnumFacing right = facing.func_176746_e();
        // u is the negated horizontal part of the facing's rotated direction, so the width runs
        // horizontally across the surface.
        this.u = new Vec3d(-right.func_82601_c(), 0.0, -right.func_82599_e());
        this.v = new Vec3d(0.0, 1.0, 0.0);
    }

    public MachineMountSurface(Vec3d center, Vec3d u, Vec3d v, Vec3d normal, double width, double height) {
        this.center = center;
        this.u = u;
        this.v = v;
        this.normal = normal;
        this.width = width;
        this.height = height;
    }

    /**
     * The dot product with the normal must be negative, so the segment points into the face; t
     * locates the plane crossing along it. For normal (0,0,1), centre z=0, start z=2, end z=-2:
     * denominator -4, t=0.5. The crossing counts within half-size plus 0.025 on u and v.
     */
    public boolean hit(Vec3d start, Vec3d end) {
        Vec3d delta = end.func_178788_d(start);
        double denominator = delta.func_72430_b(normal);
        if (denominator >= -1.0E-8) return false;
        double t = center.func_178788_d(start).func_72430_b(normal) / denominator;
        if (t < 0.0 || t > 1.0) return false;
        Vec3d local = start.func_178787_e(delta.func_186678_a(t)).func_178788_d(center);
        return Math.abs(local.func_72430_b(u)) <= width / 2.0 + 0.025
                && Math.abs(local.func_72430_b(v)) <= height / 2.0 + 0.025;
    }

    /**
     * The same test along the look ray from the eye out to reach distance, with a wider 0.035
     * margin.
     */
    public boolean hit(EntityPlayer player) {
        double reach = player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e();
        Vec3d start = player.func_174824_e(1.0F);
        Vec3d delta = Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z).func_186678_a(reach);
        double denominator = delta.func_72430_b(normal);
        if (denominator >= -1.0E-8) return false;
        double t = center.func_178788_d(start).func_72430_b(normal) / denominator;
        if (t < 0.0 || t > 1.0) return false;
        Vec3d local = start.func_178787_e(delta.func_186678_a(t)).func_178788_d(center);
        return Math.abs(local.func_72430_b(u)) <= width / 2.0 + 0.035
                && Math.abs(local.func_72430_b(v)) <= height / 2.0 + 0.035;
    }

    /**
     * SOUTH mirrors both axes, WEST and EAST swap x and z, and any other facing returns p
     * unchanged. EAST maps (1,0,0.2) with depth 1 to (0.8,0,1).
     */
    public static Vec3d rotate(Vec3d p, EnumFacing facing, double width, double depth) {
        switch (facing) {
            case SOUTH: return new Vec3d(width - p.field_72450_a, p.field_72448_b, depth - p.field_72449_c);
            case WEST: return new Vec3d(p.field_72449_c, p.field_72448_b, width - p.field_72450_a);
            case EAST: return new Vec3d(depth - p.field_72449_c, p.field_72448_b, p.field_72450_a);
            default: return p;
        }
    }
}
