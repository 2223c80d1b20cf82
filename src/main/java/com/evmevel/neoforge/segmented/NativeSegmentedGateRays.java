/*
 * Computes per-row gate masks for one segmented door column. On the client the work goes to a
 * provider set with bindClient, and the default provider fills zeros until one is bound. On the
 * server it finds the loaded neighbor columns on each side and keeps only those whose layout,
 * settings and timing match. It then builds a SegmentedGateContext from the styles and poses of
 * the door and its neighbors, and writes one mask per row into the caller's array.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.segmented.SegmentedGateContext;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class NativeSegmentedGateRays {
    @FunctionalInterface public interface ClientMasks {void fill(NativeSegmentedDoorEntity owner,double pose,int[] out);}
    /**
     * Volatile so that a provider bound on one thread is seen by threads that read it later.
     */
    private static volatile ClientMasks client=(owner,pose,out)->Arrays.fill(out,0);
    private NativeSegmentedGateRays(){}
    public static void bindClient(ClientMasks provider){client=Objects.requireNonNull(provider);}
    /**
     * One scratch per thread, reused across calls so that preparedMask reads the state that
     * prepare wrote.
     */
    private static final ThreadLocal<SegmentedGateContext.Scratch> SCRATCH=ThreadLocal.withInitial(SegmentedGateContext.Scratch::new);
    public static void masks(SegmentedGateContext context,double pose,double left,double right,int rotation,int[] out){
        context.prepare(pose,left,right,rotation,SCRATCH.get());
        // Rows past the context height are zeroed, so the whole caller array is written every
        // time.
        for(int row=0;row<out.length;row++)out[row]=row<context.height()?context.preparedMask(row,SCRATCH.get()):0;
    }
    private static int[] styles(NativeSegmentedDoorEntity owner){
        NativeSegmentedVisual visual=owner.publication().visual();
        int[] styles=new int[visual.height()];
        // One style per visual row, taken from that row's texture.
        for(int row=0;row<styles.length;row++)styles[row]=NativeSegmentedArtwork.gate(visual.texture(row));
        return styles;
    }
    private static boolean compatible(NativeSegmentedDoorEntity root,NativeSegmentedDoorEntity neighbor,
            int offset){
        // The neighbor was fetched by block position, and the column-index check also confirms it
        // sits in the adjacent column of a layout that matches; any single mismatch rejects it.
        if(neighbor==null||neighbor.topOffset()!=0||!neighbor.formed()||
                root.getBlockState().getBlock()!=neighbor.getBlockState().getBlock()||
                root.height()!=neighbor.height()||
                root.columnsCount()!=neighbor.columnsCount()||
                root.column()+offset!=neighbor.column()||
                root.facing()!=neighbor.facing())return false;
        NativeSegmentedDoorSettings first=root.settings(),second=neighbor.settings();
        return first.direction==second.direction&&first.straight==second.straight&&
                first.position==second.position&&
                root.ticksPerSection()==neighbor.ticksPerSection();
    }
    /**
     * Two columns move together only when both carry the same non-null motion identity and
     * identical start, duration, target and initial pose. The pose is compared by bit pattern, so
     * 0.0 and -0.0 differ while two NaNs match.
     */
    private static boolean moving(NativeSegmentedDoorEntity root,NativeSegmentedDoorEntity neighbor){
        UUID first=root.publication().motion().motionIdentity();
        return first!=null&&first.equals(neighbor.publication().motion().motionIdentity())&&
                root.started()==neighbor.started()&&root.duration()==neighbor.duration()&&
                root.targetOpen()==neighbor.targetOpen()&&
                Double.doubleToLongBits(root.initialPose())==
                Double.doubleToLongBits(neighbor.initialPose());
    }
    public static void masks(NativeSegmentedDoorEntity root,double pose,int[] out){
        if(root.getLevel().isClientSide){client.fill(root,pose,out);return;}
        // The right neighbor is one block along the facing's clockwise direction and the left one
        // is one block against it; each is looked up only when the column index says such a column
        // exists.
        Direction outward=root.facing().getClockWise();BlockPos base=root.getBlockPos();
        NativeSegmentedDoorEntity left=root.column()>0?NativeSegmentedTargets.loaded(root.getLevel(),base.relative(outward,-1)):null;
        NativeSegmentedDoorEntity right=root.column()+1<root.columnsCount()?NativeSegmentedTargets.loaded(root.getLevel(),base.relative(outward)):null;
        boolean hasLeft=compatible(root,left,-1),hasRight=compatible(root,right,1);
        boolean leftMoving=hasLeft&&moving(root,left),rightMoving=hasRight&&moving(root,right);
        NativeSegmentedDoorSettings settings=root.settings();
        SegmentedGateContext context=new SegmentedGateContext(root.height(),root.columnsCount(),
                root.column(),settings.direction,settings.straight,settings.depthOffset(),
                root.publication().motion().motionIdentity()!=null,
                (hasLeft?1:0)|(hasRight?2:0),(leftMoving?1:0)|(rightMoving?2:0),styles(root),
                hasLeft?styles(left):null,hasRight?styles(right):null);
        // Uses the same facing-to-rotation numbering as NativeSegmentedGeometry.
        int rotation=switch(root.facing()){case NORTH->0;case EAST->3;case SOUTH->2;case WEST->1;default->throw new IllegalArgumentException("Horizontal gate facing");};
        // A neighbor moving in step uses this pose, a stationary one uses its own pose(0), and an
        // absent one gets NaN.
        double leftPose=hasLeft?leftMoving?pose:left.pose(0):Double.NaN;
        double rightPose=hasRight?rightMoving?pose:right.pose(0):Double.NaN;
        masks(context,pose,leftPose,rightPose,rotation,out);
    }
}
