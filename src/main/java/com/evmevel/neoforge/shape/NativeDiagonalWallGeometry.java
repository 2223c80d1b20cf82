/*
 * Builds the collision, fluid and selection boxes of a diagonal wall panel from an immutable Pose.
 * build walks sixteen slices of the block, placing a panel four sixteenths thick at the offset
 * DiagonalWallGeometry.near gives for each slice, and adds optional fill and corner-arm boxes. It
 * then cuts the result with the pose's Clip, rotated to the facing. The resulting Geometry caches
 * fluid regions lazily per porthole flag, and its equality rests only on the pose.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.render.PanelCornerGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class NativeDiagonalWallGeometry {
    /**
     * In mode 2 the panel lies on its side, with slices running along depth and the slope becoming
     * a height.
     */
    public record Pose(Direction facing, boolean inverted, int mode, int fill, Join join, double lowerEnd, double upperEnd, boolean hideLower, boolean hideUpper, Clip clip, NativePanelLayout layout) {
        public Pose {
            // The low two bits of fill select front and back fill. join may be null, meaning a
            // panel without corner arms.
            if (facing.getAxis() == Direction.Axis.Y || mode < 0 || mode > 2 || fill < 0 || fill > 3 || Double.isInfinite(lowerEnd) || Double.isInfinite(upperEnd)) throw new IllegalArgumentException("Diagonal pose");
            Objects.requireNonNull(clip); Objects.requireNonNull(layout);
        }
        public Pose withLayout(NativePanelLayout next) { return new Pose(facing, inverted, mode, fill, join, lowerEnd, upperEnd, hideLower, hideUpper, clip, next); }
    }
    /**
     * corner() builds a fresh mutable Corner on each call and copies the flat offsets onto it.
     */
    public record Join(Boolean frontRight, Boolean backRight, boolean straightLeft, boolean straightRight, Double frontFlat, Double backFlat) { public PanelCornerGeometry.Corner corner() { PanelCornerGeometry.Corner value = new PanelCornerGeometry.Corner(frontRight, backRight, straightLeft, straightRight); value.frontFlat = frontFlat; value.backFlat = backFlat; return value; } }
    // Boxes of six coordinates each: the first is kept, the following ones are cut out.
    public static final class Clip {
        /**
         * NONE keeps a box from -2 to 3 on every axis, so boxes inside that range pass untouched.
         */
        public static final Clip NONE = new Clip(-2, -2, -2, 3, 3, 3); private final double[] values; private final int hash;
        /**
         * The coordinates are cloned and the hash computed once, so equal coordinate lists give
         * equal Clips.
         */
        public Clip(double... values) { if (values.length < 6 || values.length % 6 != 0) throw new IllegalArgumentException("Diagonal clip coordinates"); this.values = values.clone(); for (double value : values) if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite clip"); hash = Arrays.hashCode(this.values); }
        public int size() { return values.length; } public double at(int index) { return values[index]; } public double[] scaled(double scale) { double[] result = values.clone(); for (int i = 0; i < result.length; i++) result[i] *= scale; return result; }
        @Override public int hashCode() { return hash; } @Override public boolean equals(Object other) { return other instanceof Clip clip && Arrays.equals(values, clip.values); }
    }
    public static final class Geometry implements NativeWallGeometry {
        private final Pose pose; private final List<AABB> boxes; private final List<AABB> fluidBoxes; private final AABB bounds; private final AABB selection;
        private volatile NativeFluidRegions plainRegions; private volatile NativeFluidRegions portholeRegions;
        private Geometry(Pose pose, List<AABB> boxes, List<AABB> fluidBoxes, AABB bounds, AABB selection) { this.pose = pose; this.boxes = List.copyOf(boxes); this.fluidBoxes = List.copyOf(fluidBoxes); this.bounds = bounds; this.selection = selection; }
        public Pose pose() { return pose; }
        @Override public List<AABB> boxes() { return boxes; } @Override public List<AABB> fluidBoxes() { return fluidBoxes; } @Override public AABB bounds() { return bounds; } @Override public AABB selectionBounds() { return selection; } @Override public Direction facing() { return pose.facing; } @Override public int depth() { return 0; } @Override public boolean diagonal() { return true; } @Override public NativePanelLayout layout() { return pose.layout; }
        /**
         * Every pose field that feeds fluid regions is compared, but layout and the hide flags are
         * left out, so geometries differing only in those count as the same fluid shape.
         */
        @Override public boolean sameFluidGeometry(NativeWallGeometry other) { return other instanceof Geometry diagonal && pose.facing == diagonal.pose.facing && pose.inverted == diagonal.pose.inverted && pose.mode == diagonal.pose.mode && pose.fill == diagonal.pose.fill && Objects.equals(pose.join, diagonal.pose.join) && Double.compare(pose.lowerEnd, diagonal.pose.lowerEnd) == 0 && Double.compare(pose.upperEnd, diagonal.pose.upperEnd) == 0 && pose.clip.equals(diagonal.pose.clip); }
        /**
         * Sharing boxes and cached regions is sound here because layout feeds neither the boxes
         * nor fluidRegions.
         */
        @Override public Geometry withLayout(NativePanelLayout next) { if (pose.layout.equals(next)) return this; Geometry result = new Geometry(pose.withLayout(next), boxes, fluidBoxes, bounds, selection); result.plainRegions = plainRegions; result.portholeRegions = portholeRegions; return result; }
        /**
         * Returns 0 before the panel's centre and 1 after it. The normal is mirrored for EAST and
         * SOUTH, and 0.125 is half the four-sixteenths thickness. In mode 2 the test uses height,
         * offset by band.
         */
        @Override public int side(double x, double y, double z) { double normal = pose.facing == Direction.EAST ? 1 - x : pose.facing == Direction.SOUTH ? 1 - z : pose.facing == Direction.WEST ? x : z; double coordinate = normal; double mid = DiagonalWallGeometry.near(pose.mode,pose.inverted,y,pose.lowerEnd,pose.upperEnd)+.125; if(pose.mode==2){coordinate=y;mid=DiagonalWallGeometry.band(pose.mode,pose.inverted)+DiagonalWallGeometry.near(pose.mode,pose.inverted,normal)+.125;} return coordinate < mid ? 0 : 1; }
        @Override public Direction[] placementFaces() { return pose.mode==2?new Direction[]{Direction.DOWN,Direction.UP}:NativeWallGeometry.super.placementFaces(); }
        /**
         * Double-checked locking: the second read inside synchronized keeps two threads from both
         * building and publishing regions.
         */
        @Override public NativeFluidRegions fluidRegions(boolean porthole) { NativeFluidRegions value=porthole?portholeRegions:plainRegions; if(value==null) synchronized(this){ value=porthole?portholeRegions:plainRegions; if(value==null){ value=NativeFluidRegions.diagonal(pose.facing,pose.inverted,pose.mode,pose.fill,pose.lowerEnd,pose.upperEnd,porthole); if(porthole) portholeRegions=value; else plainRegions=value; } } return value; }
        @Override public boolean equals(Object other) { return other instanceof Geometry g && pose.equals(g.pose); } @Override public int hashCode() { return pose.hashCode(); }
    }
    private static final AABB UNIT=new AABB(0,0,0,1,1,1);
    public static Geometry build(Pose pose) { List<AABB> boxes=new ArrayList<>(); PanelCornerGeometry.Corner corner=pose.join==null?null:pose.join.corner(); boolean half=pose.mode==2; double base=half&&pose.inverted?.5:0;
        // Each slice samples near at its two ends, scaled to sixteenths. l and r widen the slice
        // across x to the corner's reach, defaulting to 0 to 16.
        for(int slice=0;slice<16;slice++){double start=16*DiagonalWallGeometry.near(pose.mode,pose.inverted,slice/16D,pose.lowerEnd,pose.upperEnd),end=16*DiagonalWallGeometry.near(pose.mode,pose.inverted,(slice+1)/16D,pose.lowerEnd,pose.upperEnd),n0=Math.min(start,end),n1=Math.max(start,end),l=corner==null?0:Math.min(corner.left(n0),corner.left(n1)),r=corner==null?16:Math.max(corner.right(n0),corner.right(n1));
            // The panel spans n0 to n1+4 in depth, so a slice where near goes from 2/16 to 3/16
            // covers 2 to 7 sixteenths.
            boxes.add(diagonalBox(new AABB(l/16,slice/16D,n0/16,r/16,(slice+1)/16D,(n1+4)/16),pose));
            // fill bit 1 fills the front side, bit 2 the back side
            if(half){if((pose.fill&1)!=0)boxes.add(rotate(new AABB(0,0,slice/16D,1,Math.max(0,base+(n1+4)/16D),(slice+1)/16D),pose.facing)); if((pose.fill&2)!=0)boxes.add(rotate(new AABB(0,Math.min(1,base+n0/16D),slice/16D,1,1,(slice+1)/16D),pose.facing));}
            else{if((pose.fill&1)!=0)boxes.add(rotate(new AABB(l/16,slice/16D,0,r/16,(slice+1)/16D,Math.max(0,n1/16)),pose.facing)); if((pose.fill&2)!=0)boxes.add(rotate(new AABB(l/16,slice/16D,Math.min(1,(n0+4)/16),r/16,(slice+1)/16D,1),pose.facing));}
            // After clipping, bounds is the union of all boxes, or the unit cell when clipping
            // left nothing.
            if(corner!=null){if(corner.frontRight!=null)arm(boxes,pose,corner,corner.frontRight,true,slice,n0,n1); if(corner.backRight!=null)arm(boxes,pose,corner,corner.backRight,false,slice,n0,n1);}} boxes=clip(boxes,pose); AABB bounds=boxes.isEmpty()?UNIT:boxes.getFirst(); for(AABB box:boxes)bounds=bounds.minmax(box);
        // Fluid boxes keep only the parts of each box inside the unit cell that have positive size
        // on every axis.
        List<AABB> fluid=new ArrayList<>(); for(AABB box:boxes) if(box.intersects(UNIT)){AABB cut=box.intersect(UNIT); if(cut.getXsize()>0&&cut.getYsize()>0&&cut.getZsize()>0)fluid.add(cut);}
        // The selection depth runs from -2/16 to half the block plus 2/16 (full block plus 2/16 in
        // mode 1), so mode 0 uninverted gives -0.125 to 0.625. Fill or a corner widens it to at
        // least 0 to 1.
        double low=-.125+base, high=(pose.mode==1?16:8)/16D+2/16D+base; if(pose.fill!=0||corner!=null){low=Math.min(0,low);high=Math.max(1,high);} AABB selection=half?new AABB(0,low,0,1,high,1):rotate(new AABB(corner==null?0:-.125,0,low,corner==null?1:1.125,1,high),pose.facing);
        return new Geometry(pose,boxes,fluid,bounds,selection);
    }
    /**
     * A front arm is skipped when the panel sits at depth 0 or less, and a back arm when its back
     * reaches 16. Otherwise the arm is four sixteenths wide and runs from the panel to that block
     * face.
     */
    private static void arm(List<AABB> boxes,Pose pose,PanelCornerGeometry.Corner corner,boolean right,boolean front,int slice,double n0,double n1){ if(front?n1<=0:n0+4>=16)return; double x0=Math.min(corner.armLeft(n0,right,front),corner.armLeft(n1,right,front)), x1=Math.max(corner.armLeft(n0,right,front),corner.armLeft(n1,right,front))+4; boxes.add(diagonalBox(new AABB(x0/16,slice/16D,(front?0:n0)/16,x1/16,(slice+1)/16D,(front?n1+4:16)/16),pose)); }
    /**
     * Swapping y and z turns slices into depth strips and depth into height, raised half a block
     * when inverted.
     */
    private static AABB diagonalBox(AABB box,Pose pose){ if(pose.mode==2){double base=pose.inverted?.5:0; box=new AABB(box.minX,base+box.minZ,box.minY,box.maxX,base+box.maxZ,box.maxY);} return rotate(box,pose.facing); }
    private static AABB rotate(AABB box,Direction face){return NativeFlatWallGeometry.rotate(box,face);}
    private static AABB clipBox(Clip clip,int offset,Direction facing){return rotate(new AABB(clip.at(offset),clip.at(offset+1),clip.at(offset+2),clip.at(offset+3),clip.at(offset+4),clip.at(offset+5)),facing);}
    /**
     * Boxes are trimmed to the first clip box. Each further box is then carved out by splitting
     * every overlapping piece into up to six non-overlapping pieces: x slabs, then below and
     * above, then front and behind. A unit cube with a centred half-size hole yields six pieces.
     */
    private static List<AABB> clip(List<AABB> boxes,Pose pose){List<AABB> pieces=new ArrayList<>();AABB primary=clipBox(pose.clip,0,pose.facing);for(AABB box:boxes)if(box.intersects(primary))pieces.add(box.intersect(primary));for(int offset=6;offset<pose.clip.size();offset+=6){AABB obstacle=clipBox(pose.clip,offset,pose.facing);List<AABB> next=new ArrayList<>();for(AABB piece:pieces){if(!piece.intersects(obstacle)){next.add(piece);continue;}AABB cut=piece.intersect(obstacle);add(next,piece.minX,piece.minY,piece.minZ,cut.minX,piece.maxY,piece.maxZ);add(next,cut.maxX,piece.minY,piece.minZ,piece.maxX,piece.maxY,piece.maxZ);add(next,cut.minX,piece.minY,piece.minZ,cut.maxX,cut.minY,piece.maxZ);add(next,cut.minX,cut.maxY,piece.minZ,cut.maxX,piece.maxY,piece.maxZ);add(next,cut.minX,cut.minY,piece.minZ,cut.maxX,cut.maxY,cut.minZ);add(next,cut.minX,cut.minY,cut.maxZ,cut.maxX,cut.maxY,piece.maxZ);}pieces=next;}return pieces;}
    /**
     * Empty boxes are dropped, so cuts flush with a piece's edge add nothing.
     */
    private static void add(List<AABB> out,double x0,double y0,double z0,double x1,double y1,double z1){if(x1>x0&&y1>y0&&z1>z0)out.add(new AABB(x0,y0,z0,x1,y1,z1));}
    private NativeDiagonalWallGeometry(){}
}
