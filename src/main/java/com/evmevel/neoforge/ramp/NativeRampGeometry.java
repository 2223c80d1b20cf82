/*
 * Builds immutable lists of axis-aligned boxes for one ramp part at a given pose in [0, 1]. A
 * validated Spec supplies the scalars and the origin blocks whose shapes are cut into pieces.
 * snapshot takes one of four paths: unclipped pixel boxes when there are no origins, vertical
 * layout, moat, or per-tread stepping. Every box goes through add, which clips it to the spec cell
 * and enforces the piece and finiteness limits. An optional merge then fuses touching boxes, and
 * finish wraps the list with its union bounds and a memory estimate.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.MoatGeometry;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ramp.VerticalRampGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Immutable native geometry snapshots for a complete Ramp pose.
 */
public final class NativeRampGeometry {
    /**
     * Caps the sum over origins of shape count times tread count, which snapshot checks before any
     * geometry is generated.
     */
    private static final int MAX_WORK = 131_072;
    /**
     * Caps the number of pieces that add will accept across every path; reaching it throws rather
     * than truncating.
     */
    private static final int MAX_PIECES = 8_192;

    /** Immutable identity for one block origin's defining shapes. */
    public record Origin(BlockPos position, List<AABB> shapes) {
        /**
         * Each origin needs 1 to 256 shapes, and each shape must have finite, strictly positive
         * extent lying inside the unit block on every axis.
         */
        public Origin { position = position.immutable(); shapes = List.copyOf(shapes);
            if(shapes.isEmpty()||shapes.size()>256) throw new IllegalArgumentException("Ramp source-shape count");
            for (AABB b:shapes) if(!finite(b)||b.minX<0||b.minY<0||b.minZ<0||b.maxX>1||b.maxY>1||b.maxZ>1) throw new IllegalArgumentException("Ramp source shape bounds"); }
    }

    public record Spec(BlockPos cell, Direction facing, int sourceY, int row, int length, int treadPixels,
                       double low, double high, double start, double end, boolean elevator,
                       int travel, boolean extend, boolean fast, int interpolation, boolean verticalLayout,
                       boolean moat, boolean shaped, List<Origin> origins) implements NativeRampBeltGeometry.Profile {
        public Spec { cell=cell.immutable(); origins=List.copyOf(origins);
            // Long casts keep the coordinate differences from overflowing int; high must be
            // strictly above low, so a zero-height band is rejected.
            if(!facing.getAxis().isHorizontal()||row<-64||row>128||Math.abs((long)sourceY-cell.getY())>128||length<1||length>128||treadPixels<1||treadPixels>16||travel<0||travel>2||interpolation<0||interpolation>2||!Double.isFinite(low)||!Double.isFinite(high)||low<0||high>1||high<=low||!Double.isFinite(start)||!Double.isFinite(end)||Math.abs(start)>16||Math.abs(end)>16||origins.size()>128) throw new IllegalArgumentException("Ramp part scalars");
            // Origins must have distinct positions and lie within 64 blocks of the cell on each
            // axis, otherwise construction throws.
            var unique=new HashSet<BlockPos>(); for(Origin source:origins){ if(!unique.add(source.position)) throw new IllegalArgumentException("Duplicate Ramp origin"); if(Math.abs((long)source.position.getX()-cell.getX())>64||Math.abs((long)source.position.getY()-cell.getY())>64||Math.abs((long)source.position.getZ()-cell.getZ())>64) throw new IllegalArgumentException("Ramp part origin bounds"); } } }

    /** One clipped piece with its origin, tread step and motion offset. */
    public record Piece(AABB box, Origin origin, int step, double dx, double dy, double dz) {}

    /** Piece list plus the union bounds and an estimate of retained memory. */
    public static final class Snapshot {
        private final List<Piece> pieces; private final AABB bounds; private final long retainedBytes;
        private Snapshot(List<Piece> pieces, AABB bounds) {
            // The estimate is 160 bytes plus 160 per piece, plus 128 bytes and 80 per shape for
            // each distinct Origin.
            this.pieces = List.copyOf(pieces); this.bounds = bounds; long bytes=160L+160L*pieces.size();
            // Origins are counted by identity, so pieces sharing one Origin object count it once;
            // for example, 10 pieces from one two-shape origin give 160+1600+128+160 = 2048.
            Set<Origin> origins=Collections.newSetFromMap(new IdentityHashMap<>());
            for(Piece piece:pieces) if(piece.origin!=null&&origins.add(piece.origin)) bytes += 128L+80L*piece.origin.shapes.size(); retainedBytes=bytes; }
        public List<Piece> pieces() { return pieces; }
        public AABB bounds() { return bounds; }
        public long retainedBytes() { return retainedBytes; }
    }

    /**
     * Requires strictly positive extent on each axis, so flat or inverted boxes also fail.
     */
    private static boolean finite(AABB b) { return Double.isFinite(b.minX)&&Double.isFinite(b.minY)&&Double.isFinite(b.minZ)
            &&Double.isFinite(b.maxX)&&Double.isFinite(b.maxY)&&Double.isFinite(b.maxZ)
            &&b.maxX>b.minX&&b.maxY>b.minY&&b.maxZ>b.minZ; }

    private static RampGeometry.Box box(AABB b) { return new RampGeometry.Box(b.minX,b.minY,b.minZ,b.maxX,b.maxY,b.maxZ); }

    private static RampGeometry.Box intersect(RampGeometry.Box a, RampGeometry.Box b) {
        double x=Math.max(a.minX,b.minX),y=Math.max(a.minY,b.minY),z=Math.max(a.minZ,b.minZ);
        double X=Math.min(a.maxX,b.maxX),Y=Math.min(a.maxY,b.maxY),Z=Math.min(a.maxZ,b.maxZ);
        // Overlaps of 1e-8 or less on any axis return null, so boxes that only touch produce
        // nothing.
        return X-x>1e-8&&Y-y>1e-8&&Z-z>1e-8?new RampGeometry.Box(x,y,z,X,Y,Z):null; }

    /** Builds the complete geometry for one pose in [0, 1]. */
    public static Snapshot snapshot(Spec spec, double pose) {
        if(!Double.isFinite(pose)||pose<0||pose>1) throw new IllegalArgumentException("Ramp pose");
        // Maps the Minecraft facing to RampGeometry's enum by constant name; valueOf throws if no
        // constant has that name.
        var direction = RampGeometry.Direction.valueOf(spec.facing.name());
        // An elevator moves as a single step; otherwise the tread count follows from the tread
        // width in pixels.
        int count = spec.elevator
                ? 1
                : ControllerPlatform.treadCount(spec.treadPixels);
        long work = 0; for(Origin source:spec.origins) work += (long)source.shapes.size()*count;
        if(work > MAX_WORK) throw new IllegalArgumentException("Ramp geometry work budget");
        var pieces = new ArrayList<Piece>();
        // With no origins and a plain layout, pixel boxes are emitted unclipped, with a null
        // origin, step -1 and zero motion.
        if (spec.origins.isEmpty() && !spec.verticalLayout && !spec.moat && spec.travel==0 && !spec.extend) {
            for (var b:RampGeometry.boxesPixels(direction,spec.cell.getY(),spec.sourceY,spec.low,spec.high,spec.row,spec.length,spec.start,spec.end,spec.treadPixels,pose,spec.elevator,spec.fast,spec.interpolation))
                add(pieces,spec,b,null,-1,0,0,0,false);
            return finish(pieces);
        }
        // The hinge is the cell's coordinate along the facing minus row; for example, facing east
        // with cell x 10 and row 3 gives 7, so an origin at x 12 gets row 5.
        int hinge = spec.cell.getX()*spec.facing.getStepX()+spec.cell.getZ()*spec.facing.getStepZ()-spec.row;
        for (Origin source:spec.origins) {
            BlockPos origin=source.position;
            int row = origin.getX()*spec.facing.getStepX()+origin.getZ()*spec.facing.getStepZ()-hinge;
            for(AABB nativeShape:source.shapes){
            var shape=box(nativeShape);
            // Vertical layout applies only without moat, because the moat branch takes precedence.
            if (spec.verticalLayout && !spec.moat) {
                for (var moved : VerticalRampGeometry.pieces(direction,origin.getX(),origin.getY(),origin.getZ(),shape,spec.sourceY,spec.length,spec.treadPixels,spec.start,spec.end,pose,spec.elevator,spec.travel,spec.extend,spec.fast,spec.interpolation,false,0))
                    add(pieces,spec,moved.box,source,moved.step,moved.dx,moved.dy,moved.dz,true);
            } else if (spec.moat) {
                for(var piece:MoatGeometry.pieces(direction,shape,spec.treadPixels)) {
                    // Each moat piece gets its own step, and the displacement of the local point
                    // (0,0,0) at that step becomes the piece's motion offset.
                    int step=MoatGeometry.step(direction,piece,spec.treadPixels);
                    var whole=MoatGeometry.transform(direction,spec.sourceY,spec.length,spec.treadPixels,spec.start,spec.end,pose,
                            spec.fast,spec.interpolation,origin.getY(),step,MoatGeometry.world(piece,origin.getX(),origin.getY(),origin.getZ()),MoatGeometry.world(shape,origin.getX(),origin.getY(),origin.getZ()));
                    var d=MoatGeometry.point(direction,spec.sourceY,spec.length,spec.treadPixels,spec.start,spec.end,pose,
                            spec.fast,spec.interpolation,origin.getY(),step,0,0,0);
                    add(pieces,spec,whole,source,step,d[0],d[1],d[2],true);
                }
            } else for (int step = 0; step < count; step++) {
                // An elevator uses a full 16-pixel footprint instead of the tread width.
                var footprint=RampGeometry.footprintPixels(direction,step,spec.elevator?16:spec.treadPixels,shape.minY,shape.maxY);
                var part=spec.shaped?intersect(shape,footprint):footprint;
                // In shaped mode, a step whose footprint misses the shape is skipped entirely.
                if(part==null) continue;
                var moved=RampGeometry.movingTread(direction,origin.getX(),origin.getY(),origin.getZ(),shape.minY,shape.maxY,row,spec.length,spec.start,spec.end,spec.treadPixels,step,pose,pose,spec.elevator,spec.travel,spec.extend,spec.fast,spec.interpolation);
                // Shifts the moved box's X and Z edges by however much the shape trimmed from the
                // footprint; Y stays as moved.
                if(spec.shaped) moved=new RampGeometry.Box(moved.minX+part.minX-footprint.minX,moved.minY,moved.minZ+part.minZ-footprint.minZ,
                        moved.maxX+part.maxX-footprint.maxX,moved.maxY,moved.maxZ+part.maxZ-footprint.maxZ);
                double offset = ControllerPlatform.offsetPixels(row,step,spec.length,spec.treadPixels,
                        spec.start,spec.end,pose,spec.elevator,spec.fast,spec.interpolation);
                // Travel 0 puts the offset on dy, travel 1 moves counterclockwise and travel 2
                // clockwise; for example, facing north with travel 1 gives dx = -1, dz = 0.
                int dx=spec.travel==0?0:(spec.travel==1?spec.facing.getCounterClockWise().getStepX():spec.facing.getClockWise().getStepX());
                int dz=spec.travel==0?0:(spec.travel==1?spec.facing.getCounterClockWise().getStepZ():spec.facing.getClockWise().getStepZ());
                add(pieces,spec,moved,source,step,dx*offset,spec.travel==0?offset:0,dz*offset,true);
            }
            }
        }
        // Merging applies only to extended plain tread pieces, not to shaped, vertical or moat
        // output.
        if (spec.extend&&!spec.shaped&&!spec.verticalLayout&&!spec.moat) merge(pieces);
        return finish(pieces);
    }

    private static void add(List<Piece> result, Spec spec, RampGeometry.Box whole,
                            Origin origin, int step, double dx, double dy, double dz, boolean clip) {
        // Clipping to the cell may remove the box entirely, in which case nothing is added and no
        // budget is consumed.
        var b=clip?RampGeometry.clip(whole,spec.cell.getX(),spec.cell.getY(),spec.cell.getZ()):whole;
        if(b==null) return; if(result.size()>=MAX_PIECES) throw new IllegalArgumentException("Ramp part piece budget");
        var nativeBox=new AABB(b.minX,b.minY,b.minZ,b.maxX,b.maxY,b.maxZ); if(!finite(nativeBox)) throw new IllegalArgumentException("Nonfinite Ramp part geometry");
        result.add(new Piece(nativeBox,origin,step,dx,dy,dz));
    }

    /** Builds a snapshot without validation; bounds are the union of all piece boxes. */
    static Snapshot finish(List<Piece> pieces) {
        // An empty list yields a zero-size box at the origin as its bounds.
        AABB bounds=new AABB(0,0,0,0,0,0); boolean first=true;
        for(Piece part:pieces){ bounds=first?part.box:bounds.minmax(part.box); first=false; }
        return new Snapshot(pieces,bounds); }

    /**
     * Repeatedly finds the first pair whose Y and Z spans match with touching or overlapping X
     * spans, or whose Y and X spans match with touching Z spans. It replaces the first with their
     * union, keeps that piece's origin, step and motion, drops the second, and restarts the scan
     * until no pair fuses.
     */
    private static void merge(List<Piece> pieces) {
        boolean changed; do { changed=false;
            for(int i=0;i<pieces.size()&&!changed;i++) for(int j=i+1;j<pieces.size();j++){
                var a=pieces.get(i); var b=pieces.get(j); var x=a.box; var y=b.box;
                boolean sameY=Math.abs(x.minY-y.minY)<1e-8&&Math.abs(x.maxY-y.maxY)<1e-8;
                boolean sameX=Math.abs(x.minX-y.minX)<1e-8&&Math.abs(x.maxX-y.maxX)<1e-8;
                boolean sameZ=Math.abs(x.minZ-y.minZ)<1e-8&&Math.abs(x.maxZ-y.maxZ)<1e-8;
                if((sameY&&sameZ&&x.maxX>=y.minX-1e-8&&y.maxX>=x.minX-1e-8)
                        ||(sameY&&sameX&&x.maxZ>=y.minZ-1e-8&&y.maxZ>=x.minZ-1e-8)){
                    pieces.set(i,new Piece(new AABB(Math.min(x.minX,y.minX),x.minY,Math.min(x.minZ,y.minZ),Math.max(x.maxX,y.maxX),x.maxY,Math.max(x.maxZ,y.maxZ)),a.origin,a.step,a.dx,a.dy,a.dz));
                    pieces.remove(j); changed=true; break;
                }
            }
        } while(changed);
    }
    private NativeRampGeometry() {}
}
