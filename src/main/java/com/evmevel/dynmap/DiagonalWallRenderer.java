/*
 * Builds dynmap render patches for a diagonal wall block from its block state (inverted, facing)
 * and tile fields (half height, full width, fill, texture). The wall is walked along its length
 * coordinate y from 0 to 1 and cut into slabs wherever a fill plane crosses it. Each slab becomes
 * a box of eight corners between a lower and an upper surface, emitted as four faces, plus end
 * caps at the two ends of the wall. Every corner is built in local u, y, depth terms and mapped to
 * block space by point, which applies the half-height swap and the facing rotation.
 */
package com.evmevel.dynmap;

import com.evmevel.render.DiagonalWallGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

final class DiagonalWallRenderer extends HousingRenderer {
    public RenderPatch[] getRenderPatchList(MapDataContext context) { return patches(context); }
    static RenderPatch[] patches(MapDataContext context) {
        DynmapBlockState state = context.getBlockType();
        boolean inverted=state.isStateMatch("inverted","true"), half=booleanValue(context.getBlockTileEntityField("DiagonalHalfHeight"));
        // Half height wins over full width, so mode is 2, 1 or 0. Fill is clamped to 0..3: bit 1
        // stretches the lower surface down to low and bit 2 stretches the upper surface up to
        // high, so fill 3 fills both sides.
        int mode=half?2:(booleanValue(context.getBlockTileEntityField("DiagonalFullWidth"))?1:0), fill=Math.max(0,Math.min(3,integer(context.getBlockTileEntityField("DiagonalFill"),0)));
        EnumFacing facing=state.isStateMatch("facing","east")?EnumFacing.EAST:state.isStateMatch("facing","south")?EnumFacing.SOUTH:state.isStateMatch("facing","west")?EnumFacing.WEST:EnumFacing.NORTH;
        int texture=texture(context.getBlockTileEntityField("housingTexture")); List<RenderPatch> patches=new ArrayList<RenderPatch>();
        // An inverted half wall works in -0.5..0.5, and point adds the 0.5 back.
        double span=DiagonalWallGeometry.span(mode), low=half&&inverted?-0.5:0.0, high=half&&inverted?0.5:1.0;
        // split the wall where the fill planes cross it
        SortedSet<Double> breaks=new TreeSet<Double>(Arrays.asList(0.0,1.0));
        // Each fill plane maps to t = (wall + 0.125) / span and is mirrored when inverted. Only
        // values strictly inside 0..1 are added, and the TreeSet keeps the breaks sorted and drops
        // duplicates.
        for(double wall:new double[]{low,high-0.25}){double t=(wall+0.125)/span; if(inverted)t=1.0-t; if(t>0.0&&t<1.0)breaks.add(t);}
        Double previous=null;
        for(double split:breaks){
            // The first break only opens the first slab.
            if(previous==null){previous=split;continue;}
            double y0=previous, y1=split; previous=split;
            double n0=DiagonalWallGeometry.near(mode,inverted,y0), n1=DiagonalWallGeometry.near(mode,inverted,y1);
            // The wall band runs from near to near + 0.25. A fill bit replaces that edge with low
            // or high when that extends it further.
            double low0=(fill&1)!=0?Math.min(low,n0):n0, low1=(fill&1)!=0?Math.min(low,n1):n1;
            double high0=(fill&2)!=0?Math.max(high,n0+0.25):n0+0.25, high1=(fill&2)!=0?Math.max(high,n1+0.25):n1+0.25;
            // Corners 0 to 3 are the lower surface and 4 to 7 the upper, with u running across the
            // wall and y along it.
            double[][] p={{0,y0,low0},{1,y0,low0},{1,y1,low1},{0,y1,low1},{0,y0,high0},{1,y0,high0},{1,y1,high1},{0,y1,high1}};
            // These are the lower face, the upper face with reversed winding, and the two edge
            // faces at u = 0 and u = 1. The first two are textured by u and the edges by depth
            // minus low.
            int index=0; for(int[] face:new int[][]{{0,1,2,3},{5,4,7,6},{4,0,3,7},{1,5,6,2}}){
                List<MapSurface.Vertex> vertices=new ArrayList<MapSurface.Vertex>();
                for(int v:face) vertices.add(new MapSurface.Vertex(point(p[v][0],p[v][1],p[v][2],half,inverted,facing), index<2?p[v][0]:p[v][2]-(fill==0?0.0:low), 1.0-p[v][1]));
                MapSurface.emit(context, patches, vertices, texture); index++;
            }
            // Caps go only on the wall's two ends, because inner splits join slabs that continue
            // each other.
            if(y0==0.0) cap(context,patches,p,new int[]{4,5,1,0},half,inverted,facing,texture,fill==0?0.0:low);
            if(y1==1.0) cap(context,patches,p,new int[]{3,2,6,7},half,inverted,facing,texture,fill==0?0.0:low);
        }
        return patches.toArray(new RenderPatch[0]);
    }
    private static Vec3d point(double u,double v,double w,boolean half,boolean inverted,EnumFacing facing){
        // A half-height wall lies flat: the length becomes height and the depth becomes the length
        // axis.
        if(half){double y=v; v=w+(inverted?0.5:0.0); w=y;}
        // The shape is rotated about the vertical axis. North is unchanged, and east maps (u, v,
        // w) to (1 - w, v, u).
        switch(facing){case EAST:return new Vec3d(1-w,v,u); case SOUTH:return new Vec3d(1-u,v,1-w); case WEST:return new Vec3d(w,v,1-u); default:return new Vec3d(u,v,w);}
    }
    private static void cap(MapDataContext context,List<RenderPatch> patches,double[][] p,int[] i,boolean half,boolean inverted,EnumFacing facing,int texture,double low){
        List<MapSurface.Vertex> vertices=new ArrayList<MapSurface.Vertex>(); for(int v:i) vertices.add(new MapSurface.Vertex(point(p[v][0],p[v][1],p[v][2],half,inverted,facing),p[v][0],p[v][2]-low)); MapSurface.emit(context,patches,vertices,texture);
    }
}
