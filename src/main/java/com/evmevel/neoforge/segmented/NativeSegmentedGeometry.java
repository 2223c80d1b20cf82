/*
 * Builds hit-test geometry for one segmented door cell. This is a rigid transform that places the
 * panel at the current pose, world bounds derived from that transform, and an optional casing box
 * on one edge chosen by direction and the cell's row or column. Ray traces on a snapshot return
 * whichever of the panel hit and the casing hit is nearer. A folded variant widens the bounds to
 * cover every tread. Boxes are authored for a north-facing unit cell and rotated for the other
 * facings.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.physics.RigidTransform;
import com.evmevel.render.LegacyBoxTrace;
import com.evmevel.segmented.SegmentedGateShape;
import com.evmevel.segmented.SegmentedHitGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class NativeSegmentedGeometry {
    /**
     * Immutable result of snapshot; the folded overload reuses its transform and header unchanged.
     */
    public static final class Snapshot {
        private final RigidTransform transform;
        private final AABB bounds;
        private final AABB header;
        private Snapshot(RigidTransform transform,AABB bounds,AABB header){this.transform=transform;this.bounds=bounds;this.header=header;}
        public AABB bounds(){return bounds;}
        public AABB header(){return header;}
        public double[] matrix(){return transform.columnMajor();}
        /**
         * below and above are neighbor masks, passed as the peer masks for the lower and upper
         * connector lookups.
         */
        public LegacyBoxTrace.Hit traceGate(int kind,int mask,int below,int above,SegmentedGateShape.Hit scratch,
                double sx,double sy,double sz,double ex,double ey,double ez){
            LegacyBoxTrace.Hit panel=SegmentedHitGeometry.traceGate(transform,
                    NativeSegmentedGateModels.model(kind,mask),
                    NativeSegmentedGateModels.connectors(kind,mask,below,false),
                    NativeSegmentedGateModels.connectors(kind,mask,above,true),scratch,
                    sx,sy,sz,ex,ey,ez);
            LegacyBoxTrace.Hit casing=header==null?null:LegacyBoxTrace.clip(header.minX,header.minY,
                    header.minZ,header.maxX,header.maxY,header.maxZ,sx,sy,sz,ex,ey,ez);
            // The casing wins only when it is strictly nearer; on a tie, or when the casing
            // misses, the panel result is returned, which may be null.
            return casing!=null&&(panel==null||casing.distance(sx,sy,sz)<panel.distance(sx,sy,sz))?casing:panel;
        }
        public LegacyBoxTrace.Hit trace(double sx,double sy,double sz,double ex,double ey,double ez){
            // Makes the same nearest choice as traceGate, but against the generic panel geometry
            // instead of a gate model.
            LegacyBoxTrace.Hit panel=SegmentedHitGeometry.trace(transform,sx,sy,sz,ex,ey,ez);
            LegacyBoxTrace.Hit casing=header==null?null:LegacyBoxTrace.clip(header.minX,header.minY,header.minZ,
                    header.maxX,header.maxY,header.maxZ,sx,sy,sz,ex,ey,ez);
            return casing!=null&&(panel==null||casing.distance(sx,sy,sz)<panel.distance(sx,sy,sz))?casing:panel;
        }
    }
    private NativeSegmentedGeometry(){}
    public static Snapshot snapshot(BlockPos root,Direction facing,int purpose,int row,int height,int column,
                                    int width,double pose,int direction,boolean straight){
        int rotation=switch(facing){case NORTH->0;case EAST->3;case SOUTH->2;case WEST->1;
            default->throw new IllegalArgumentException("Horizontal facing required");};
        RigidTransform transform=SegmentedHitGeometry.transform(root.getX(),root.getY(),root.getZ(),rotation,
                row,height,column,width,pose,direction,straight,depth(purpose));
        // The six values fill the two corners passed to the AABB constructor, in order.
        double[] values=new double[6];SegmentedHitGeometry.bounds(transform,values);
        AABB header=header(facing,direction,purpose,height,row,column,width);
        return new Snapshot(transform,new AABB(values[0],values[1],values[2],values[3],values[4],values[5]),
                header==null?null:header.move(root.getX(),root.getY()-row,root.getZ()));
    }
    public static Snapshot snapshot(BlockPos root,Direction facing,int purpose,int row,int height,int column,
                                    int width,double pose,int direction,boolean straight,int pitch){
        Snapshot unfolded=snapshot(root,facing,purpose,row,height,column,width,pose,direction,straight);
        // A pitch of 16, or straight motion, keeps the single-panel bounds.
        if(pitch==16||straight)return unfolded;
        AABB fusedBounds=null;
        // The default branch is never reached, because the call above already threw for any facing
        // that is not horizontal.
        int rotation=switch(facing){case NORTH->0;case EAST->3;case SOUTH->2;case WEST->1;default->0;};
        // Uses 16/pitch treads with integer division, so pitch 4 gives 4 treads and pitch 8 gives
        // 2.
        for(int tread=0;tread<16/pitch;tread++){
            RigidTransform transform=SegmentedHitGeometry.treadTransform(root.getX(),root.getY(),root.getZ(),
                    rotation,row,height,column,width,pose,direction,pitch,depth(purpose),tread);
            double[] values=new double[6];SegmentedHitGeometry.bounds(transform,values);
            AABB step=new AABB(values[0],values[1],values[2],values[3],values[4],values[5]);
            // Builds the union of all tread bounds, while traces still use the unfolded panel
            // transform.
            fusedBounds=fusedBounds==null?step:fusedBounds.minmax(step);
        }
        return new Snapshot(unfolded.transform,fusedBounds,unfolded.header);
    }
    /**
     * In the north frame, purpose 1 shifts the panel 6.5/16 toward negative z, purpose 2 shifts it
     * toward positive z, and any other value leaves it centered.
     */
    private static double depth(int purpose){return purpose==1?-6.5/16:purpose==2?6.5/16:0;}
    public static AABB closedPanel(Direction facing,int purpose){
        // A slab 2/16 thick centered at z 0.5; for purpose 1 it spans z 0.03125 to 0.15625 before
        // rotation.
        return rotated(new AABB(0,0,7/16.0,1,1,9/16.0).move(0,0,depth(purpose)),facing);
    }
    public static AABB header(Direction facing,int direction,int purpose,int height,int row,int column,int width){
        double depth=depth(purpose);AABB box=null;
        // Each casing is a strip 0.125 thick, spanning depth 0.375 to 0.625 plus the purpose shift
        // and reaching 0.002 past the cell edge. Only the first or last row or column for the
        // matching direction gets one; every other cell returns null.
        if(direction==0&&row==0)box=new AABB(0,0.877,0.375+depth,1,1.002,0.625+depth);
        if(direction==1&&row==height-1)box=new AABB(0,-0.002,0.375+depth,1,0.123,0.625+depth);
        if(direction==2&&column==0)box=new AABB(-0.002,0,0.375+depth,0.123,1,0.625+depth);
        if(direction==3&&column==width-1)box=new AABB(0.877,0,0.375+depth,1.002,1,0.625+depth);
        return box==null?null:rotated(box,facing);
    }
    /**
     * Rotates a unit-cell box about the cell's vertical center line: east maps (x,z) to (1-z,x),
     * south to (1-x,1-z) and west to (z,1-x). For example, the north closed panel at z 7/16..9/16
     * becomes x 7/16..9/16 for east.
     */
    private static AABB rotated(AABB source,Direction facing){
        return switch(facing){
            case NORTH -> source;
            case EAST -> new AABB(1-source.maxZ,source.minY,source.minX,
                    1-source.minZ,source.maxY,source.maxX);
            case SOUTH -> new AABB(1-source.maxX,source.minY,1-source.maxZ,
                    1-source.minX,source.maxY,1-source.minZ);
            case WEST -> new AABB(source.minZ,source.minY,1-source.maxX,
                    source.maxZ,source.maxY,1-source.minX);
            default -> throw new IllegalArgumentException("Horizontal Segmented Door facing required");
        };
    }
}
