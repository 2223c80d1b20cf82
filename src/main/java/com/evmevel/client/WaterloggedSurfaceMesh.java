/*
 * Builds and caches, for each tile entity, the fluid surface polygons inside waterlogged block
 * positions, for client rendering. entry gathers a Source for the tile's own position and for each
 * loaded, wet neighbour. build turns each Source into convex regions (lists of half-space planes)
 * plus boundary and divider surfaces, with separate handling for openings, panels and cell-based
 * volumes. The tile's own surfaces are then trimmed where they meet the same fluid across a face.
 * The result goes into a per-world cache that is reused until the tile instance or a fluid, panel
 * or vehicle revision changes, while contact builds one uncached Source for cutting polygons
 * against.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.render.DiagonalMeshClip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class WaterloggedSurfaceMesh {
    /**
     * A convex polygon of fluid surface in block-local coordinates. side is the fluid slot (0 or
     * 1), axis is 0, 1 or 2 for x, y or z, and boundary is the cube face it lies on, or null for
     * an interior divider or pane.
     */
    static final class Surface { final Vec3d[] vertices; final Vec3d normal; final int side; final int axis; final EnumFacing boundary;
        /**
         * The normal comes from the vertex winding and is scaled to unit length, so vertex order
         * decides which way the surface faces.
         */
        Surface(List<double[]> polygon, int side, int axis, EnumFacing boundary) { vertices = new Vec3d[polygon.size()]; for (int i = 0; i < vertices.length; i++) { double[] p = polygon.get(i); vertices[i] = new Vec3d(p[0], p[1], p[2]); } normal = normal(polygon).func_72432_b(); this.side = side; this.axis = axis; this.boundary = boundary; } }
    /**
     * A convex volume stored as planes {x, y, z, d}. The box planes built below show that each
     * plane keeps the points where x*px + y*py + z*pz <= d, so add(-1,0,0,-0.25) means px >= 0.25.
     */
    private static final class Region { final List<double[]> planes = new ArrayList<double[]>(); final int side;
        Region(int side) { this.side = side; }
        Region add(double x, double y, double z, double d) { planes.add(new double[] { x, y, z, d }); return this; } }
    /**
     * Per-position working data: volume and fluids are read from the world, and build fills
     * regions and surfaces. splitRegions stops an opening from merging its two sides even when
     * they hold the same fluid.
     */
    private static final class Source { final WaterloggedParts.Volume volume; final FluidStack[] fluids; final List<Region> regions = new ArrayList<Region>(); final List<Surface> surfaces = new ArrayList<Surface>(); boolean splitRegions;
        Source(World world, BlockPos pos) { this(world, pos, false); }
        /**
         * When detached is set, the volume comes from the uncached lookup and stays null for panel
         * and opening states; the build branches for those states never read it.
         */
        Source(World world, BlockPos pos, boolean detached) { volume = detached ? !WaterloggedParts.panel(world.func_180495_p(pos)) && !OpeningFluids.supports(world.func_180495_p(pos)) ? WaterloggedParts.uncachedVolume(world, pos) : null : WaterloggedParts.volume(world, pos); fluids = new FluidStack[] { WaterloggedParts.fluid(world, pos, 0), WaterloggedParts.fluid(world, pos, 1) }; } }
    /**
     * Cached result for one tile. volumes and fluids follow the seven-slot layout of entry, with
     * fluids stored at index*2 + side, and the three revisions are snapshots taken when the mesh
     * was built.
     */
    static final class Entry { final Object[] volumes; final FluidStack[] fluids; final List<Surface> mesh; final WeakReference<TileEntity> tile; final long fluidsRevision; final long panelsRevision; final int vehicleRevision;
        Entry(Object[] volumes, FluidStack[] fluids, List<Surface> mesh, TileEntity tile) { this.volumes = volumes; this.fluids = fluids; this.mesh = mesh; this.tile = new WeakReference<TileEntity>(tile); fluidsRevision = com.evmevel.blocks.ContainedFluids.revision(); panelsRevision = panelRevision(); vehicleRevision = vehicleRevision(tile.func_145831_w()); } }
    /**
     * Adds the two revision counters, so a change in either one changes the total and makes cached
     * entries stale.
     */
    private static long panelRevision() { return com.evmevel.tiles.GlassMaterials.revision() + com.evmevel.tiles.TileEntityAnimatedScreenSelector.getPortholeRevision(); }
    /**
     * Any world that is not a VehicleWorld reports 0.
     */
    private static int vehicleRevision(World world) { return world instanceof com.evmevel.vehicle.VehicleWorld ? ((com.evmevel.vehicle.VehicleWorld) world).tileRevision : 0; }
    /**
     * Maps an immutable block position to its Entry. entry registers the cache with its world when
     * creating it, and unloaded removes it again.
     */
    private static final class WorldCache extends com.evmevel.world.NeighbourhoodCache<Entry> { final Map<BlockPos, Entry> entries = super.entries; WorldCache() { super(2048); } }
    /**
     * Weak keys let an unloaded World be collected even if unloaded never ran for it.
     */
    private static final Map<World, WorldCache> WORLDS = new WeakHashMap<World, WorldCache>();
    /**
     * Ignores worlds that are not remote; for a remote world it drops the cache and unregisters it
     * from that world.
     */
    @SubscribeEvent public static void unloaded(WorldEvent.Unload event) { if (!event.getWorld().field_72995_K) return; WorldCache cache = WORLDS.remove(event.getWorld()); if (cache != null) event.getWorld().func_72848_b(cache); }

    static List<Surface> get(TileEntity tile) {
        return entry(tile).mesh;
    }

    /**
     * Returns the cached Entry or rebuilds it. All seven Sources are built before any trimming,
     * because trimming the tile's own surfaces needs each neighbour's regions.
     */
    static Entry entry(TileEntity tile) {
        World world = tile.func_145831_w(); BlockPos pos = tile.func_174877_v(); WorldCache cache = WORLDS.get(world);
        if (cache == null) { cache = new WorldCache(); WORLDS.put(world, cache); world.func_72954_a(cache); } Entry cached = cache.entries.get(pos);
        // A cache hit needs the very same TileEntity instance, not just the same position, plus
        // unchanged fluid, panel and vehicle revisions; a replaced tile at the same position
        // triggers a rebuild.
        if (cached != null && cached.tile.get() == tile && cached.fluidsRevision == com.evmevel.blocks.ContainedFluids.revision() && cached.panelsRevision == panelRevision() && cached.vehicleRevision == vehicleRevision(world)) return cached;
        // Slot 0 is the tile's own position and slots 1 to 6 are its neighbours in
        // EnumFacing.values() order, so the neighbour across a face sits at that face's index plus
        // one. fluids holds two entries per slot.
        Source[] sources = new Source[7]; Object[] volumes = new Object[7]; FluidStack[] fluids = new FluidStack[14];
        for (int index = 0; index < 7; index++) {
            BlockPos at = index == 0 ? pos : pos.func_177972_a(EnumFacing.values()[index - 1]);
            // Unloaded or dry positions leave their slot null, so later steps treat them as having
            // no regions.
            if (!world.func_175667_e(at) || !WaterloggedParts.wet(world, at)) continue;
            Source source = new Source(world, at); sources[index] = source; volumes[index] = source.volume;
            fluids[index * 2] = source.fluids[0]; fluids[index * 2 + 1] = source.fluids[1];
        }
        // Each Source is built at its own position, so its regions are in that block's local
        // coordinates.
        for (int i = 0; i < sources.length; i++) if (sources[i] != null) build(sources[i], world, i == 0 ? pos : pos.func_177972_a(EnumFacing.values()[i - 1]));
        List<Surface> mesh = new ArrayList<Surface>(); Source own = sources[0];
        if (own != null)
        for (Surface surface : own.surfaces) {
            // Surfaces on a side with no fluid are dropped.
            FluidStack fluid = own.fluids[surface.side]; if (fluid == null) continue;
            List<List<double[]>> pieces = new ArrayList<List<double[]>>(); pieces.add(points(surface.vertices));
            // A boundary face is skipped entirely when the loaded block across it is the same
            // native fluid or its opposite side blocks rendering. If that block is not loaded, the
            // face is kept and only trimmed below.
            if (surface.boundary != null) {
                BlockPos next = pos.func_177972_a(surface.boundary);
                if (world.func_175667_e(next)) {
                    IBlockState liquid = world.func_180495_p(next); Fluid nativeFluid = WaterloggedParts.nativeFluid(liquid);
                    if (nativeFluid == fluid.getFluid() || liquid.doesSideBlockRendering(world, next, surface.boundary.func_176734_d())) continue;
                }
            }
            Source neighbor = surface.boundary == null ? null : sources[surface.boundary.func_176745_a() + 1];
            // Cuts away every part of the face that lies inside a neighbour region holding the
            // same fluid, so two touching volumes of one fluid show no wall between them. Each
            // subtraction can split a piece, so pieces is replaced by the remainders.
            if (neighbor != null) for (Region region : neighbor.regions) if (equal(fluid, neighbor.fluids[region.side])) { List<List<double[]>> remaining = new ArrayList<List<double[]>>(); for (List<double[]> piece : pieces) subtract(piece, region, surface.boundary, remaining); pieces = remaining; }
            // Pieces with an area of 1e-10 or less are clipping slivers and are discarded.
            for (List<double[]> piece : pieces) if (area(piece) > 1.0e-10) {
                // Water and lava tops come down to the fluid height in the world, never up.
                if ((fluid.getFluid() == FluidRegistry.WATER || fluid.getFluid() == FluidRegistry.LAVA)) {
                    // Only vertices above y 0.998 are candidates, which includes the 0.999 top of
                    // uncovered space doors. For example, a world height of 0.875 moves y from 1.0
                    // to 0.875, while a height of 0.998 or more leaves it unchanged.
                    for (double[] point : piece) if (point[1] > 0.998) {
                        double height = ContainedFluidHeights.height(world, pos, fluid.getFluid(), point[0], point[2]);
                        if (height < 0.998) point[1] = height;
                    }
                }
                mesh.add(new Surface(piece, surface.side, surface.axis, surface.boundary));
            }
        }
        // The key is made immutable so that a mutable position passed in cannot change after it is
        // stored.
        Entry entry = new Entry(volumes, fluids, mesh, tile); cache.entries.put(pos.func_185334_h(), entry); return entry;
    }

    // Regions of a single source built outside the cache, used to cut polygons against it.
    static final class Contact { final Source source; final FluidStack fluid;
        Contact(Source source, FluidStack fluid) { this.source = source; this.fluid = fluid; }
        /**
         * True when some surface of a side holding the contact fluid lies on the given cube face.
         */
        boolean touches(EnumFacing face) { for (Surface surface : source.surfaces) if (surface.boundary == face && equal(fluid, source.fluids[surface.side])) return true; return false; }
        /**
         * Unlike the private subtract, this returns the parts of the polygon that lie inside each
         * region whose side holds a different fluid or none, one clipped piece per region. Regions
         * of the contact fluid are skipped.
         */
        List<List<double[]>> subtract(List<double[]> polygon, EnumFacing offset) {
            List<List<double[]>> pieces = new ArrayList<List<double[]>>();
            for (Region region : source.regions) {
                if (equal(fluid, source.fluids[region.side])) continue;
                List<double[]> piece = polygon;
                for (double[] plane : region.planes) {
                    // Shifts the plane into the polygon's block. A point p here is p - offset in
                    // the source block, so n·(p - offset) <= d becomes n·p <= d + n·offset.
                    double d = plane[3] + plane[0] * offset.func_82601_c() + plane[1] * offset.func_96559_d() + plane[2] * offset.func_82599_e();
                    piece = DiagonalMeshClip.plane(piece, plane[0], plane[1], plane[2], d);
                    if (area(piece) < 1.0e-10) break; }
                if (area(piece) > 1.0e-10) pieces.add(piece); }
            return pieces; }
    }

    /**
     * Returns null when the tile has no world, its state does not support waterlogging, or neither
     * side holds the given fluid.
     */
    static Contact contact(TileEntity tile, FluidStack fluid) {
        if (tile == null || tile.func_145831_w() == null) return null;
        World world = tile.func_145831_w(); BlockPos pos = tile.func_174877_v();
        IBlockState state = world.func_180495_p(pos);
        if (!WaterloggedParts.supports(state)) return null;
        Source source = new Source(world, pos, true);
        if (!equal(fluid, source.fluids[0]) && !equal(fluid, source.fluids[1])) return null;
        FluidStack first = source.fluids[0], second = source.fluids[1];
        // Both sides temporarily get the requested fluid, because build skips null sides and would
        // otherwise emit no regions for them; splitRegions keeps an opening's sides apart. The
        // real fluids are restored afterwards, so Contact compares regions against them.
        source.fluids[0] = fluid; source.fluids[1] = fluid; source.splitRegions = true;
        build(source, world, pos);
        source.fluids[0] = first; source.fluids[1] = second;
        return new Contact(source, fluid);
    }

    /**
     * Null-aware fluid equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean equal(FluidStack a, FluidStack b) { return a == null ? b == null : b != null && a.isFluidEqual(b); }
    private static List<double[]> points(Vec3d[] vertices) { List<double[]> out = new ArrayList<double[]>(); for (Vec3d v : vertices) out.add(new double[] { v.field_72450_a, v.field_72448_b, v.field_72449_c }); return out; }
    private static List<double[]> clip(List<double[]> polygon, double[] plane) { return DiagonalMeshClip.plane(polygon, plane[0], plane[1], plane[2], plane[3]); }

    // Adds the parts of the polygon lying outside the region, shifted by offset, to out.
    private static void subtract(List<double[]> polygon, Region region, EnumFacing offset, List<List<double[]>> out) {
        // Peels the polygon against each plane in turn. The part beyond the plane goes to out, and
        // the part still inside moves on to the next plane, so together the outputs cover the
        // polygon minus the convex region.
        List<double[]> inside = polygon;
        for (double[] plane : region.planes) {
            double d = plane[3] + plane[0] * offset.func_82601_c() + plane[1] * offset.func_96559_d() + plane[2] * offset.func_82599_e();
            // Keeps n·p >= d + 1e-8, so a strip 1e-8 wide just beyond the plane ends up in neither
            // part.
            List<double[]> outside = DiagonalMeshClip.plane(inside, -plane[0], -plane[1], -plane[2], -d - 1.0e-8);
            if (area(outside) > 1.0e-10) out.add(outside);
            inside = DiagonalMeshClip.plane(inside, plane[0], plane[1], plane[2], d);
            // Stops once nothing is left inside; whatever survives every plane lies within the
            // region and is dropped.
            if (area(inside) < 1.0e-10) return; } }

    /**
     * Builds regions and surfaces for an opening block split by the plane from
     * OpeningFluids.plane, where p[0..2] is the plane's normal and p[3] and p[4] are the offsets
     * bounding sides 0 and 1.
     */
    private static void opening(Source source, World world, BlockPos pos) {
        double[] p = OpeningFluids.plane(world, pos); boolean open = OpeningFluids.open(world, pos);
        // joined gives a single region with no divider when the opening is open, both sides hold
        // the same non-null fluid, and splitting is not forced.
        boolean joined = !source.splitRegions && open && source.fluids[0] != null && equal(source.fluids[0], source.fluids[1]); int regions = joined ? 1 : 2;
        for (int side = 0; side < regions; side++) {
            if (source.fluids[side] == null) continue;
            // A side counts as covered when the block above is the same native fluid, or a
            // waterloggable block with that fluid in either slot.
            BlockPos above = pos.func_177984_a(); boolean covered = WaterloggedParts.nativeFluid(world.func_180495_p(above)) == source.fluids[side].getFluid();
            if (!covered && WaterloggedParts.supports(world.func_180495_p(above))) covered = equal(source.fluids[side], WaterloggedParts.fluid(world, above, 0)) || equal(source.fluids[side], WaterloggedParts.fluid(world, above, 1));
            // Only an uncovered space door lowers its top to 0.999; covered doors and every other
            // block keep a height of 1.
            double height = world.func_180495_p(pos).func_177230_c() instanceof BlockConfigurableSpaceDoor && !covered ? .999d : 1.0d;
            Region region = new Region(side).add(-1,0,0,0).add(1,0,0,1).add(0,-1,0,0).add(0,1,0,height).add(0,0,-1,0).add(0,0,1,1); double sign = side == 0 ? 1.0d : -1.0d;
            double limit = side == 0 ? p[3] : p[4];
            // Open sides share the midpoint, so p[3] = 0.4 and p[4] = 0.6 give 0.5 for both.
            // Closed sides move 0.001 apart, giving 0.399 and 0.601.
            if (open) limit = (p[3] + p[4]) / 2.0d; else limit += side == 0 ? -.001d : .001d;
            // Side 0 keeps n·x <= limit; side 1 negates every component and so keeps n·x >= limit.
            double[] divider = { sign * p[0], sign * p[1], sign * p[2], sign * limit }; if (!joined) region.planes.add(divider); source.regions.add(region);
            // Unit-cube faces, scaled to the region height and clipped by all of its planes,
            // become the boundary surfaces.
            for (EnumFacing face : EnumFacing.values()) { List<double[]> polygon = cube(face); for (double[] point : polygon) point[1] *= height; for (double[] plane : region.planes) polygon = clip(polygon, plane); if (area(polygon) > 1.0e-10) source.surfaces.add(new Surface(polygon, side, axis(face), face)); }
            if (!joined) {
                // Picks the axis where the normal's component has the largest magnitude, then lays
                // a unit square over the other two axes.
                int axis = Math.abs(p[0]) > Math.abs(p[1]) ? Math.abs(p[0]) > Math.abs(p[2]) ? 0 : 2 : Math.abs(p[1]) > Math.abs(p[2]) ? 1 : 2; int a = (axis + 1) % 3, b = (axis + 2) % 3; List<double[]> face = new ArrayList<double[]>();
                // Solves the plane equation for the dominant coordinate at each corner, which puts
                // all four corners on n·x = limit.
                for (double[] uv : new double[][] { { 0,0 }, { 1,0 }, { 1,1 }, { 0,1 } }) { double[] point = new double[3]; point[a] = uv[0]; point[b] = uv[1]; point[axis] = (limit - p[a] * point[a] - p[b] * point[b]) / p[axis]; face.add(point); }
            // Clips only by the six box planes; the seventh plane is the divider, which the quad
            // already lies on.
            for (int i = 0; i < 6; i++) face = clip(face, region.planes.get(i));
                // Reverses the winding when needed so the quad's normal points along the divider
                // normal, out of its side's region.
                if (area(face) > 1.0e-10) { Vec3d normal = normal(face); if (normal.field_72450_a * divider[0] + normal.field_72448_b * divider[1] + normal.field_72449_c * divider[2] < 0.0d) java.util.Collections.reverse(face); source.surfaces.add(new Surface(face, side, axis, null)); } } } }

    /**
     * Fills a Source's regions and surfaces according to its block. Openings go to opening, other
     * non-panel blocks use the boxes and faces of their volume, and panels get one region per side
     * and band, bounded by a sloped pane.
     */
    private static void build(Source source, World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos); if (OpeningFluids.supports(state)) { opening(source, world, pos); return; }
        if (!WaterloggedParts.panel(state)) {
            // Each cell box becomes six planes; for example, a box from 0.25 to 1 in x gives -x <=
            // -0.25 and x <= 1.
            for (WaterloggedParts.Cell cell : source.volume.cells) { AxisAlignedBB b = cell.box; source.regions.add(new Region(cell.side).add(-1,0,0,-b.field_72340_a).add(1,0,0,b.field_72336_d).add(0,-1,0,-b.field_72338_b).add(0,1,0,b.field_72337_e).add(0,0,-1,-b.field_72339_c).add(0,0,1,b.field_72334_f)); }
            // A face gets a boundary only when all of its vertices lie on one cube face.
            for (WaterloggedParts.Face face : source.volume.faces) { List<double[]> polygon = points(face.vertices); source.surfaces.add(new Surface(polygon, face.side, face.axis, boundary(polygon))); }
            return;
        }
        EnumFacing facing = PanelJoins.flatFacing(state, world, pos); BlockProgrammableWall wall = state.func_177230_c() instanceof BlockProgrammableWall ? (BlockProgrammableWall) state.func_177230_c() : null;
        boolean diagonal = wall != null && wall.isDiagonalShape();
        int mode = diagonal ? BlockProgrammableWall.geometry(world, pos) : 0; boolean inverted = diagonal && state.func_177229_b(BlockProgrammableWall.INVERTED); boolean shallow = diagonal && mode == 2;
        double lower = diagonal ? BlockProgrammableWall.flatEnd(state, world, pos, false) : Double.NaN;
        double upper = diagonal ? BlockProgrammableWall.flatEnd(state, world, pos, true) : Double.NaN;
        // A diagonal wall with a flat end is split into three bands along its length (0 to 0.25,
        // 0.25 to 0.75 and 0.75 to 1); everything else is a single band.
        double[] cuts = diagonal && (!Double.isNaN(lower) || !Double.isNaN(upper)) ? new double[] { 0, .25, .75, 1.0 } : new double[] { 0, 1.0 };
        boolean inset = state.func_177230_c() instanceof BlockProgrammableGlass && PanelJoins.flatCorner(state, world, pos) == null || wall != null && wall.isPortholeShape();
        int fill = diagonal ? BlockProgrammableWall.fill(world, pos) : 0;
        for (int side = 0; side < 2; side++) {
            // Bit 0 of fill skips side 0, and bit 1 skips side 1.
            if ((fill & (1 << side)) != 0) continue;
            for (int band = 0; band + 1 < cuts.length; band++) {
                double lo = cuts[band], hi = cuts[band + 1];
                double a = diagonal ? com.evmevel.render.DiagonalWallGeometry.near(mode, inverted, lo, lower, upper) : PanelJoins.flatNear(state, world, pos) / 16.0;
                double b = diagonal ? com.evmevel.render.DiagonalWallGeometry.near(mode, inverted, hi, lower, upper) : a;
                // Side 0 sits in front of the pane and side 1 behind it, each pushed 0.001 further
                // away; a plain panel gives -0.001 and 0.251.
                double depth = (side == 0 ? inset ? 0.0625d : 0.0d : inset ? 0.1875d : 0.25d) + (side == 0 ? -.001d : .001d);
                // The depth line runs from a at lo to b at hi, shifted by depth. For a plain panel
                // with a near value of 4/16, slope is 0 and intercept is 0.249 for side 0 and
                // 0.501 for side 1.
                double slope = (b - a) / (hi - lo), intercept = a - slope * lo + depth + (shallow ? com.evmevel.render.DiagonalWallGeometry.band(mode, inverted) : 0.0d);
                // The local planes bound the band along y, or along z in the shallow mode, and are
                // rotated into world space for the facing.
                Region region = new Region(side); region.add(-1,0,0,0).add(1,0,0,1).add(0,-1,0,0).add(0,1,0,1).add(0,0,-1,0).add(0,0,1,1); region.planes.add(worldPlane(facing, shallow ? new double[] { 0,0,-1,-lo } : new double[] { 0,-1,0,-lo })); region.planes.add(worldPlane(facing, shallow ? new double[] { 0,0,1,hi } : new double[] { 0,1,0,hi }));
                // Without shallow, side 0 keeps z <= slope*y + intercept and side 1 keeps z >= it;
                // shallow swaps the roles of y and z.
                double sign = side == 0 ? 1.0d : -1.0d; double[] plane = worldPlane(facing, shallow ? new double[] { 0,sign,-sign*slope,sign*intercept } : new double[] { 0,-sign*slope,sign,sign*intercept }); region.planes.add(plane); source.regions.add(region);
                for (EnumFacing face : EnumFacing.values()) { List<double[]> polygon = cube(face); for (double[] limit : region.planes) polygon = clip(polygon, limit); if (area(polygon) > 1.0e-10) source.surfaces.add(new Surface(polygon, side, axis(face), face)); }
                // Pane corners span x from 0 to 1 across the band and sit on the depth line, then
                // are rotated into world space.
                List<double[]> pane = new ArrayList<double[]>(); for (double[] v : new double[][] { { 0, lo }, { 1, lo }, { 1, hi }, { 0, hi } }) { double depthAt = slope * v[1] + intercept; pane.add(worldPoint(facing, shallow ? new double[] { v[0], depthAt, v[1] } : new double[] { v[0], v[1], depthAt })); }
                // The pane is clipped with the unit-cube bounds and wound so it faces along the
                // region's pane plane; it is stored with no boundary.
                pane = DiagonalMeshClip.polygon(new double[] { 0,0,0,1,1,1 }, pane.toArray(new double[0][])); if (area(pane) > 1.0e-10) { Vec3d normal = normal(pane); if (normal.func_72430_b(new Vec3d(plane[0], plane[1], plane[2])) < 0.0d) java.util.Collections.reverse(pane); source.surfaces.add(new Surface(pane, side, shallow ? 1 : axis(facing), null)); }
            }
        }
    }

    /**
     * Rotates local coordinates about the vertical axis for a facing. North, up and down leave
     * points unchanged, and east maps (x, y, z) to (1 - z, y, x).
     */
    private static double[] worldPoint(EnumFacing facing, double[] p) { switch (facing) { case EAST: return new double[] { 1-p[2], p[1], p[0] }; case SOUTH: return new double[] { 1-p[0], p[1], 1-p[2] }; case WEST: return new double[] { p[2], p[1], 1-p[0] }; default: return p.clone(); } }
    /**
     * Rotates a plane by mapping its normal as a vector (tip minus origin) and adding the rotated
     * normal dotted with the moved origin to d. For east, z <= c becomes -x <= c - 1, which is x
     * >= 1 - c.
     */
    private static double[] worldPlane(EnumFacing facing, double[] p) { double[] origin = worldPoint(facing, new double[] { 0,0,0 }), tip = worldPoint(facing, new double[] { p[0],p[1],p[2] }); double x = tip[0]-origin[0], y = tip[1]-origin[1], z = tip[2]-origin[2]; return new double[] { x,y,z,p[3]+x*origin[0]+y*origin[1]+z*origin[2] }; }
    private static int axis(EnumFacing face) { return face.func_176740_k() == EnumFacing.Axis.X ? 0 : face.func_176740_k() == EnumFacing.Axis.Y ? 1 : 2; }
    /**
     * Returns the first face, in EnumFacing order, whose plane holds every vertex within 1e-8, or
     * null if none does; an empty polygon matches the first face.
     */
    private static EnumFacing boundary(List<double[]> polygon) { for (EnumFacing face : EnumFacing.values()) { int axis = axis(face); double edge = face.func_176743_c() == EnumFacing.AxisDirection.POSITIVE ? 1.0d : 0.0d; boolean on = true; for (double[] p : polygon) on &= Math.abs(p[axis] - edge) < 1.0e-8; if (on) return face; } return null; }
    /**
     * Sums the cross products of consecutive vertices. For a planar polygon the result is
     * perpendicular to it, follows the right-hand rule of its winding, and has a length of twice
     * its area. Fewer than three vertices give the zero vector.
     */
    private static Vec3d normal(List<double[]> polygon) { Vec3d result = Vec3d.field_186680_a; if (polygon.size() < 3) return result; for (int i = 0; i < polygon.size(); i++) { double[] a = polygon.get(i), b = polygon.get((i + 1) % polygon.size()); result = result.func_178787_e(new Vec3d(a[0], a[1], a[2]).func_72431_c(new Vec3d(b[0], b[1], b[2]))); } return result; }
    /**
     * For example, the cube's down face has a summed normal of (0, -2, 0), so its area is 1.
     */
    private static double area(List<double[]> polygon) { return normal(polygon).func_72433_c() / 2.0d; }
    /**
     * Fresh arrays are created on every call, so callers can scale or clip the points without
     * affecting later calls.
     */
    private static List<double[]> cube(EnumFacing face) { // ccw viewed from outside
        double[][] p; switch (face) { case EAST: p = new double[][] { { 1,1,0 }, { 1,1,1 }, { 1,0,1 }, { 1,0,0 } }; break; case WEST: p = new double[][] { { 0,1,0 }, { 0,0,0 }, { 0,0,1 }, { 0,1,1 } }; break; case DOWN: p = new double[][] { { 0,0,0 }, { 1,0,0 }, { 1,0,1 }, { 0,0,1 } }; break; case UP: p = new double[][] { { 0,1,0 }, { 0,1,1 }, { 1,1,1 }, { 1,1,0 } }; break; case NORTH: p = new double[][] { { 0,1,0 }, { 1,1,0 }, { 1,0,0 }, { 0,0,0 } }; break; default: p = new double[][] { { 0,1,1 }, { 0,0,1 }, { 1,0,1 }, { 1,1,1 } }; }
        return new ArrayList<double[]>(Arrays.asList(p));
    }
}
