/*
 * Converts face-relative coordinates into world space for each Direction, passing the face ordinal
 * to GearMountFrame to choose the transform. Vectors and block positions are transformed about the
 * origin. Points and boxes are shifted so the transform pivots on the block centre.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearMountFrame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeGearOrientation {
    public static Vec3 vector(Direction face,double x,double y,double z){
        return new Vec3(GearMountFrame.x(face.ordinal(),x,y,z),GearMountFrame.y(face.ordinal(),x,y,z),GearMountFrame.z(face.ordinal(),x,y,z));
    }
    public static BlockPos vector(Direction face,BlockPos point) {
        Vec3 v = vector(face, point.getX(), point.getY(), point.getZ());
        // The int cast truncates toward zero, so a component of -0.5 becomes 0, not -1.
        return new BlockPos((int)v.x, (int)v.y, (int)v.z);
    }
    // Horizontal faces are undone by the opposite face; the others map to themselves.
    public static BlockPos inverse(Direction face,BlockPos point) {
        Direction direction=switch(face){case NORTH->Direction.SOUTH;case SOUTH->Direction.NORTH;case EAST->Direction.WEST;case WEST->Direction.EAST;default->face;};
        return vector(direction,point);
    }
    public static Vec3 point(Direction face,double x,double y,double z){
        // The half-block shift before and after the transform moves the pivot from the block
        // corner to the block centre.
        return vector(face,x-0.5,y-0.5,z-0.5).add(0.5,0.5,0.5);
    }
    // Bounds of the eight rotated corners of the box.
    public static AABB box(Direction face,AABB box){
        // The bounds start at opposite infinities so that the first corner sets all six.
        double lx=Double.POSITIVE_INFINITY,ly=lx,lz=lx,hx=Double.NEGATIVE_INFINITY,hy=hx,hz=hx;
        for(int n=0;n<8;n++){
            // Bits 0, 1 and 2 of n choose min or max for x, y and z. For example, n=5 (binary 101)
            // gives maxX, minY, maxZ.
            Vec3 p=point(face,(n&1)==0?box.minX:box.maxX,(n&2)==0?box.minY:box.maxY,(n&4)==0?box.minZ:box.maxZ);
            lx=Math.min(lx,p.x);ly=Math.min(ly,p.y);lz=Math.min(lz,p.z);hx=Math.max(hx,p.x);hy=Math.max(hy,p.y);hz=Math.max(hz,p.z);
        }
        return new AABB(lx,ly,lz,hx,hy,hz);
    }
    private NativeGearOrientation() {}
}
