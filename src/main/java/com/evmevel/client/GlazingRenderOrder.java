/*
 * Draws translucent tile entities in back-to-front order instead of the order the engine visits
 * them. In render pass 0, handle records every eligible tile with its render arguments. On the
 * first pass-1 call for a recorded tile, it sorts all recorded tiles by depth. Where the tiles'
 * panes lie on different axes, it also builds an occlusion graph from screen-space overlap and
 * plane sides, and reorders through OcclusionOrder. It then renders the whole list at once and
 * suppresses the engine's own pass-1 calls for those tiles. begin and end bracket each world view
 * and reset all shared static state.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammablePortholeBlock;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.render.OcclusionOrder;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

final class GlazingRenderOrder {
    /**
     * Set through the system property; when true, the sweep axis is never chosen by cost and stays
     * horizontal.
     */
    private static final boolean LEGACY_BENCHMARK = Boolean.getBoolean("evmevel.benchmarkLegacyGlazing");

    /**
     * Caps how many tiles one frame records; tiles seen after the cap are left to the engine's
     * normal order.
     */
    private static final int LIMIT = 16384;
    /**
     * Status text rebuilt by each sort, with the draw count, plane count, sweep axis, pairs tested
     * and cycle statistics.
     */
    static String diagnostics = "";
    /**
     * Counts pass-1 calls for tiles that were not recorded in pass 0; reset by begin.
     */
    static int lateDraws;
    static long sortNanos;
    static boolean batchPanes = true;

    private static final Matrix4f inverse = new Matrix4f();
    /**
     * One recorded call: the dispatcher arguments plus the sort data. Instances are pooled and
     * reused across frames.
     */
    private static final class Draw {
        TileEntity tile;
        double x, y, z;
        float partial;
        int stage;
        float alpha;
        /**
         * Axis of the flat pane: 0 for X, 2 for Z, or -1 when the tile has no single flat plane.
         */
        int axis;
        /**
         * Sort key; more negative values are drawn earlier.
         */
        double depth;
        double plane;
        final GlassPanePreparation glass = new GlassPanePreparation();
        void set(TileEntity tile, double x, double y, double z, float partial, int stage, float alpha) {
            this.tile = tile; this.x = x; this.y = y; this.z = z; this.partial = partial; this.stage = stage; this.alpha = alpha;
        }
    }

    /**
     * flushing guards against re-entry while this class itself calls the dispatcher; flushed marks
     * that this frame's list has already been drawn.
     */
    private static World world;
    private static boolean flushing, flushed;
    private static final Map<TileEntity, Draw> visible = new IdentityHashMap<>();
    private static final List<Draw> pool = new ArrayList<>(), ordered = new ArrayList<>();
    /**
     * Drops tile references and pane data so pooled Draws keep no tiles alive; the pool itself is
     * kept for reuse.
     */
    private static void clear() { for (Draw d : ordered) { d.tile = null; d.glass.clear(); } ordered.clear(); visible.clear(); }
    static void begin(World view) { end(); world = view; lateDraws = 0; GlassPaneBatch.draws = 0; GlassPaneBatch.panes = 0; }
    static void end() { clear(); world = null; flushing = flushed = false; }
    /**
     * Returns true only when the call was absorbed, because the tile was drawn or is being drawn
     * in the sorted flush, so the caller must skip its own render.
     */
    static boolean handle(TileEntity tile, double x, double y, double z, float partial, int stage, float alpha) {
        // Re-entrant calls from the flush, other worlds, destroy-stage overlays (stage >= 0) and
        // shadow passes all fall through to normal rendering.
        if (flushing || world == null || tile.func_145831_w() != world || stage >= 0 || VehicleRenderPass.shadow()) return false;
        int pass = MinecraftForgeClient.getRenderPass();
        if (pass == 0) {
            // A pass 0 after a flush starts a new frame, so last frame's list is discarded before
            // recording.
            if (flushed) { clear(); flushed = false; }
            // Pass 0 only records: duplicates are ignored, and only tiles that also render in pass
            // 1 are kept. A Draw is taken from the pool at index ordered.size() and allocated only
            // when the pool is exhausted.
            if (!visible.containsKey(tile) && visible.size() < LIMIT && tile.shouldRenderInPass(1)) { int i = ordered.size(); if (i == pool.size()) pool.add(new Draw()); Draw d = pool.get(i); d.set(tile,x,y,z,partial,stage,alpha); ordered.add(d); visible.put(tile, d); }
            return false;
        }
        if (pass != 1) return false;
        if (!visible.containsKey(tile)) { lateDraws++; return false; }
        // Tiles after the first in this pass were already drawn by the flush below.
        if (flushed) return true;

        TileEntityRendererDispatcher manager = TileEntityRendererDispatcher.field_147556_a;
        matrix.clear(); GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
        projection.clear(); GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        viewport.clear(); GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
        // Pads screen bounds by four pixels. Dividing by projection scale times viewport size
        // converts pixels into the view-space x/-z units that Plane.add produces.
        marginX = 4.0 / (Math.abs(projection.get(0)) * Math.max(1, viewport.get(2)));
        marginY = 4.0 / (Math.abs(projection.get(5)) * Math.max(1, viewport.get(3)));
        long sort = System.nanoTime();
        matrix.position(0); inverse.load(matrix); Matrix4f.invert(inverse, inverse);
        // ordered is non-empty here, because the tile passed the visible check above.
        Draw first = ordered.get(0);
        // Block position minus render offset gives the world point of the render origin. Adding
        // the translation of the inverted modelview gives the camera's world position.
        double cx = first.tile.func_174877_v().func_177958_n() - first.x + inverse.m30;
        double cy = first.tile.func_174877_v().func_177956_o() - first.y + inverse.m31;
        double cz = first.tile.func_174877_v().func_177952_p() - first.z + inverse.m32;
        for (Draw d : ordered) d.depth = depth(d,cx,cy,cz,matrix);
        // Ties on depth are broken by block position so the order stays stable from frame to
        // frame.
        ordered.sort((a,b) -> { int c = Double.compare(a.depth,b.depth); return c != 0 ? c : a.tile.func_174877_v().compareTo(b.tile.func_174877_v()); });
        finitePlanes(cx,cy,cz);
        sortNanos = System.nanoTime() - sort;
        flushing = true;
        try (TurntableRenderState saved = new TurntableRenderState(); GlassPaneBatch batch = new GlassPaneBatch()) {
            // Skips tiles that were removed, replaced or no longer render in pass 1. When a tile
            // cannot be batched, the pending batch is flushed first so draw order is kept. The
            // dispatcher call re-enters handle, which returns false because flushing is set.
            for (Draw d : ordered) if (world.func_175625_s(d.tile.func_174877_v()) == d.tile && d.tile.shouldRenderInPass(1) && (!batchPanes || !batch.append(d.tile,d.x,d.y,d.z,d.glass))) { batch.flush(); manager.func_192854_a(d.tile,d.x,d.y,d.z,d.partial,d.stage,d.alpha); }
        } finally { flushing = false; flushed = true; }
        return true;
    }
    /**
     * Also fills d.axis, d.plane and the captured glass data used by batching and by finitePlanes.
     */
    private static double depth(Draw d, double cx, double cy, double cz, FloatBuffer matrix) {
        TileEntity tile = d.tile;
        d.glass.clear();
        long token = GlassSurfaceGroups.mutation();
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        int axis = -1; double plane = 0, depth = 0;
        // Glass counts as a flat pane only when flatCorner returns null. ROTATED puts the pane on
        // the X axis.
        if (state.func_177230_c() instanceof BlockProgrammableGlass && tile instanceof TileEntityProgrammableGlass && GlassSurfaceGroups.flatCorner((TileEntityProgrammableGlass)tile,state) == null) {
            d.glass.capture((TileEntityProgrammableGlass) tile, state, token);
            boolean rotated = state.func_177229_b(BlockGlassWall.ROTATED);
            axis = rotated ? 0 : 2;
            depth = PanelDepth.offset(state.func_177229_b(BlockGlassWall.DEPTH)) / 16.0;
            plane = rotated ? tile.func_174877_v().func_177958_n() + 0.5 - depth : tile.func_174877_v().func_177952_p() + 0.5 + depth;
        } else if (state.func_177230_c() instanceof BlockProgrammableWall) {
            BlockProgrammableWall wall = (BlockProgrammableWall)state.func_177230_c();
            if (wall.isPortholeShape() && !wall.isDiagonalShape() && PanelJoins.flatCorner(state, tile.func_145831_w(), tile.func_174877_v()) == null) {
                EnumFacing face = state.func_177229_b(BlockProgrammableWall.FACING);
                axis = face.func_176740_k() == EnumFacing.Axis.X ? 0 : 2;
                depth = wall instanceof BlockProgrammablePortholeBlock ? 0 : PanelDepth.offset(state.func_177229_b(BlockProgrammableWall.DEPTH)) / 16.0;
                // The plane moves against the facing's offset on its axis. For example, facing +X
                // with depth 0.25 at x=10 gives a plane at 10.5 - 0.25 = 10.25.
                plane = (axis == 0 ? tile.func_174877_v().func_177958_n() : tile.func_174877_v().func_177952_p()) + 0.5 - (axis == 0 ? face.func_82601_c() : face.func_82599_e()) * depth;
            }
        }
        if (tile instanceof TileEntityAnimatedScreenSelector) {
            TileEntityAnimatedScreenSelector porthole = (TileEntityAnimatedScreenSelector)tile;
            int paneAxis = PortholeRetained.paneAxis(porthole);
            // A porthole's own pane axis and coordinate take precedence over the block-based
            // plane.
            if (paneAxis >= 0) { axis = paneAxis; plane = PortholeRetained.paneCoordinate(porthole); }
        }
        d.axis = axis; d.plane = plane;
        // Flat panes sort by negated distance to the camera along their axis. With cx=4, a plane
        // at x=10.5 gives -6.5 and one at 7.5 gives -3.5, so the farther one is drawn first.
        if (axis >= 0) return -Math.abs(plane - (axis == 0 ? cx : cz));
        // Other tiles use view-space z of the block centre. The camera looks down -z, so farther
        // tiles get more negative values and come first.
        return (tile.func_174877_v().func_177958_n() + 0.5 - cx) * matrix.get(2) + (tile.func_174877_v().func_177956_o() + 0.5 - cy) * matrix.get(6) + (tile.func_174877_v().func_177952_p() + 0.5 - cz) * matrix.get(10);
    }
    /**
     * World extent on X and Z plus the projected screen rectangle of one draw, used for overlap
     * tests.
     */
    private static final class Plane {
        final int axis; final double coordinate; final Draw draw;
        double minX = Double.POSITIVE_INFINITY, minZ = minX, maxX = Double.NEGATIVE_INFINITY, maxZ = maxX, left, right, bottom, top;
        Plane(Draw d) { draw = d; axis = d.axis; coordinate = d.plane; }
        void add(Draw d, double cx, double cy, double cz) {
            BlockPos p = d.tile.func_174877_v();
            double x0 = p.func_177958_n(), y0 = p.func_177956_o(), z0 = p.func_177952_p();
            double x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1; boolean apertureBounds = false;
            if (d.tile instanceof TileEntityAnimatedScreenSelector) { AxisAlignedBB b = PortholeRetained.paneBounds((TileEntityAnimatedScreenSelector) d.tile); if (b != null) { x0=b.field_72340_a; y0=b.field_72338_b; z0=b.field_72339_c; x1=b.field_72336_d; y1=b.field_72337_e; z1=b.field_72334_f; apertureBounds = true; } }
            // A canopy uses the union of its boxes, replacing any earlier bounds.
            if (d.tile instanceof TileEntityCanopy) { java.util.List<AxisAlignedBB> bx = ((TileEntityCanopy)d.tile).boxes(); if (!bx.isEmpty()) { x0=y0=z0=Double.POSITIVE_INFINITY; x1=y1=z1=Double.NEGATIVE_INFINITY; for (int b=0;b<bx.size();b++) { AxisAlignedBB a=bx.get(b); x0=Math.min(x0,a.field_72340_a); y0=Math.min(y0,a.field_72338_b); z0=Math.min(z0,a.field_72339_c); x1=Math.max(x1,a.field_72336_d); y1=Math.max(y1,a.field_72337_e); z1=Math.max(z1,a.field_72334_f); } } }
            // Without porthole aperture bounds, the box is flattened to 1/16 either side of the
            // plane on its axis.
            if (!apertureBounds && axis == 0) { x0 = coordinate - 0.0625; x1 = coordinate + 0.0625; }
            if (!apertureBounds && axis == 2) { z0 = coordinate - 0.0625; z1 = coordinate + 0.0625; }
            minX = x0; minZ = z0; maxX = x1; maxZ = z1;
            int valid = 0; bottom = left = Double.POSITIVE_INFINITY; top = right = Double.NEGATIVE_INFINITY;
            for (int i=0;i<8;i++) {
                double x=((i&1)==0?x0:x1)-cx, y=((i&2)==0?y0:y1)-cy, z=((i&4)==0?z0:z1)-cz;
                double ax=x*matrix.get(0)+y*matrix.get(4)+z*matrix.get(8), ay=x*matrix.get(1)+y*matrix.get(5)+z*matrix.get(9), az=x*matrix.get(2)+y*matrix.get(6)+z*matrix.get(10);
                // Corners at or behind the camera (w <= 0.001) are skipped. The others are divided
                // by w to get perspective screen coordinates.
                double w=-az; if (w<=.001) continue; valid++; ax/=w; ay/=w; left=Math.min(left,ax); right=Math.max(right,ax); bottom=Math.min(bottom,ay); top=Math.max(top,ay);
            }
            // A box that crosses the camera plane gets unbounded bounds so it overlaps everything.
            // A box with no visible corner keeps empty bounds and overlaps nothing.
            if (valid > 0 && valid < 8) { bottom = left = Double.NEGATIVE_INFINITY; top = right = Double.POSITIVE_INFINITY; }
            else if (valid == 8) { left -= marginX; right += marginX; bottom -= marginY; top += marginY; }
        }
    }
    private static double marginX, marginY;
    private static final FloatBuffer projection = BufferUtils.createFloatBuffer(16), matrix = BufferUtils.createFloatBuffer(16);
    private static final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    private static void finitePlanes(double cx, double cy, double cz) {
        // When every draw has the same non-negative axis, the panes are parallel and the depth
        // sort is already a full back-to-front order.
        int axis = ordered.get(0).axis; boolean parallel = axis >= 0; for (Draw d : ordered) if (d.axis != axis) { parallel = false; break; }
        if (parallel) { diagnostics = "draws=" + ordered.size() + " parallel=true"; return; }
        List<Plane> planes = new ArrayList<>(); for (Draw d : ordered) { Plane p = new Plane(d); p.add(d,cx,cy,cz); planes.add(p); }
        diagnostics = "draws=" + ordered.size() + " planes=" + planes.size();
        int n = planes.size(); BitSet[] edges = new BitSet[n]; for (int i=0;i<n;i++) edges[i]=new BitSet();
        Integer[] index = new Integer[n]; for (int i=0;i<n;i++) index[i]=i;
        boolean vertical = false;
        if (!LEGACY_BENCHMARK) {
            // Sweeps along whichever screen axis has fewer overlapping intervals, which lowers the
            // number of pairs tested below.
            vertical = projectedPairs(planes, true) < projectedPairs(planes, false);
        }
        boolean sweepVertical = vertical; Arrays.sort(index,(a,b)->Double.compare(sweepVertical ? planes.get(a).bottom : planes.get(a).left,sweepVertical ? planes.get(b).bottom : planes.get(b).left));
        long pairs = 0;
        for (int localA=0; localA<n; localA++) {
            for (int localB=localA+1; localB<n; localB++) {
                int a=index[localA], b=index[localB]; Plane first=planes.get(a), second=planes.get(b);
                // Indices are sorted by start on the sweep axis. Once a later start reaches this
                // plane's end, no later plane can overlap it.
                if (sweepVertical ? second.bottom >= first.top : second.left >= first.right) break;
                pairs++;
                // Rectangles that only touch or are apart on either axis impose no order.
                if (first.right <= second.left || second.right <= first.left || first.top <= second.bottom || second.top <= first.bottom) continue;
                // Both results use the same sign convention, where negative means a is drawn
                // before b. One undetermined result defers to the other. Contradictory results add
                // no edge.
                int aOverB=relation(first,second,cx,cz), bOverA=-relation(second,first,cx,cz);
                if (aOverB == 0 || bOverA == 0 || aOverB == bOverA) {
                    int rel=aOverB != 0 ? aOverB : bOverA;
                    // An edge from x to y means x must be drawn before y.
                    if (rel != 0) edges[rel<0?a:b].set(rel<0?b:a);
                }
            }
        }
        // The depth-sorted order is replaced by the graph order from OcclusionOrder.
        OcclusionOrder.Result result = OcclusionOrder.sort(edges); ordered.clear(); for (int i : result.order) ordered.add(planes.get(i).draw);
        // Tallies members per component id to report the largest component.
        int largest=0; int[] counts=new int[n]; for (int id:result.component) largest=Math.max(largest,++counts[id]);
        diagnostics += " sweep=" + (sweepVertical ? "Y" : "X") + " pairs=" + pairs + " cyclic-components=" + result.cyclicComponents + " largest=" + largest;
    }
    /**
     * Counts overlapping pairs among the non-empty intervals on one screen axis. For [0,2], [1,3]
     * and [4,5], the starts are 0,1,4 and the ends are 2,3,5. This adds 0, then 1, then 0, for a
     * total of 1.
     */
    private static long projectedPairs(List<Plane> planes, boolean vertical) {
        int valid = 0; double[] starts = new double[planes.size()], ends = new double[starts.length];
        for (Plane p : planes) { double start = vertical ? p.bottom : p.left; double end = vertical ? p.top : p.right; if (start < end) { starts[valid]=start; ends[valid++]=end; } }
        Arrays.sort(starts, 0, valid); Arrays.sort(ends, 0, valid); long activeBefore = 0;
        // j counts intervals that end at or before this start, so i - j is the number of
        // earlier-starting intervals still open.
        for (int i = 0, j = 0; i < valid; i++) { while (j < valid && ends[j] <= starts[i]) j++; activeBefore += i - j; }
        return activeBefore;
    }
    /**
     * Returns -1 when earlier lies wholly on the far side of later's plane from the camera, so it
     * is drawn first. Returns 1 when it lies wholly on the near side, and 0 when the plane
     * straddles it, the camera is on it, or later has no plane.
     */
    private static int relation(Plane earlier, Plane later, double cx, double cz) {
        if (later.axis < 0) return 0;
        double camera=later.axis == 0 ? cx : cz, a0 = later.axis == 0 ? earlier.minX : earlier.minZ, a1 = later.axis == 0 ? earlier.maxX : earlier.maxZ, plane = later.coordinate;
        // Example: with a plane at x=10.5 and the camera at x=4, a box with minX 11 lies beyond
        // the plane, so the result is -1. A 1e-5 tolerance treats near-touching as straddling.
        if (camera > plane + 1e-5) { if (a1 <= plane - 1e-5) return -1; if (a0 >= plane + 1e-5) return 1; }
        else if (camera < plane - 1e-5) { if (a0 >= plane + 1e-5) return -1; if (a1 <= plane - 1e-5) return 1; }
        return 0;
    }
    private GlazingRenderOrder() {}
}
