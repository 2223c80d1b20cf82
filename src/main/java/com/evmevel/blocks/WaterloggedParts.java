/*
 * Lets programmable slabs, stairs, panels and opening parts hold fluid on two sides, 0 and 1, kept
 * in a ContainedFluids record reached through the tile entity. A high-priority right-click handler
 * moves fluid between a held container and the side that the hit point falls on. volume cuts the
 * block into a grid from its collision boxes and gives each cell to a side through RUNS and side.
 * It caches the result on the tile's record, and faces are built from the same grid only when
 * first read. The remaining queries map world points, boxes and entities to the fluid of the cell
 * that contains them, for material tests, fog, view state and light.
 */
package com.evmevel.blocks;

import com.evmevel.fluid.FluidRuns;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Registered on the event bus for this mod id, so the static bucket handler receives right-click
 * events.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class WaterloggedParts {
    private WaterloggedParts() {}

    /** Fluid of a world block: its registered fluid, or water/lava by material. */
    public static Fluid nativeFluid(IBlockState s) {
        // A fluid registered for the block wins; otherwise only the water and lava materials map
        // to fluids, and any other block gives null.
        Fluid registered = FluidRegistry.lookupFluidForBlock(s.func_177230_c());
        return registered != null ? registered
                : s.func_185904_a() == Material.field_151586_h ? FluidRegistry.WATER
                : s.func_185904_a() == Material.field_151587_i ? FluidRegistry.LAVA : null;
    }

    /**
     * wet and the bucket handler return early for any block that fails this test.
     */
    public static boolean supports(IBlockState s) {
        return s.func_177230_c() instanceof BlockProgrammableSlab
                || s.func_177230_c() instanceof BlockProgrammableStairs
                || panel(s)
                || OpeningFluids.supports(s);
    }

    public static boolean panel(IBlockState s) {
        return s.func_177230_c() instanceof BlockProgrammableWall
                || s.func_177230_c() instanceof BlockProgrammableGlass;
    }

    /**
     * Only these five tile types carry a record, checked in this order; any other tile, including
     * null, yields null, which callers treat as a part that cannot hold fluid.
     */
    public static ContainedFluids data(TileEntity te) {
        if (te instanceof SegmentedDoorTile) return ((SegmentedDoorTile) te).fluids;
        if (te instanceof TileEntitySpaceDoor) return ((TileEntitySpaceDoor) te).fluids;
        if (te instanceof TileEntityProgrammableTrapdoor) return ((TileEntityProgrammableTrapdoor) te).fluids;
        if (te instanceof TileEntityAnimatedScreenSelector) return ((TileEntityAnimatedScreenSelector) te).fluids;
        if (te instanceof TileEntityProgrammableGlass) return ((TileEntityProgrammableGlass) te).fluids;
        return null;
    }

    /**
     * Opening parts report OpeningFluids.effective and never read the stored record here; other
     * parts without a record give null.
     */
    public static FluidStack fluid(World w, BlockPos p, int side) {
        if (OpeningFluids.supports(w.func_180495_p(p))) return OpeningFluids.effective(w, p, side);
        ContainedFluids d = data(w.func_175625_s(p));
        return d == null ? null : d.get(side);
    }

    /**
     * A part is wet when its record holds any fluid. An opening part with nothing stored still
     * counts when OpeningFluids reports adjacent water and either side then has an effective
     * fluid. That test needs a World, so a plain IBlockAccess sees only stored fluid. A part with
     * no record is never wet.
     */
    public static boolean wet(IBlockAccess w, BlockPos p) {
        if (!supports(w.func_180495_p(p))) return false;
        ContainedFluids d = data(w.func_175625_s(p));
        return d != null && (d.any() || w instanceof World
                && OpeningFluids.supports(w.func_180495_p(p))
                && OpeningFluids.adjacentWater((World) w, p)
                && (fluid((World) w, p, 0) != null || fluid((World) w, p, 1) != null));
    }

    /**
     * A bucket used on a part that keeps fluid fills the empty side it points at, or drains the
     * filled side into an empty bucket; a full bucket on a filled side is refused.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void bucket(PlayerInteractEvent.RightClickBlock event) {
        World w = event.getWorld();
        BlockPos p = event.getPos();
        // With no hit vector or an unsupported block, the event is left to other handlers.
        if (event.getHitVec() == null || !supports(w.func_180495_p(p))) return;
        ContainedFluids d = data(w.func_175625_s(p));
        IFluidHandlerItem item = FluidUtil.getFluidHandler(event.getItemStack());
        // Items without a fluid handler, and parts without a record, are also left alone.
        if (d == null || item == null) return;
        // The hit is made block-local before the side is chosen; for example, a hit at (10.3,
        // 64.5, 7.8) on block (10, 64, 7) is tested as (0.3, 0.5, 0.8).
        int side = side(w, p, event.getHitVec().func_178788_d(new Vec3d(p)));
        // A simulated drain of everything shows whether the item offers fluid, without changing
        // the item.
        FluidStack offered = item.drain(Integer.MAX_VALUE, false);
        boolean filling = offered != null && offered.amount > 0;
        // An empty container on an empty side does nothing, and the click passes through.
        if (!filling && !d.occupied(side)) return;
        // From here the click is consumed on both client and server, so normal block activation
        // does not follow.
        event.setCanceled(true);
        // Filling a side that already holds fluid fails instead of mixing or replacing the fluids.
        if (filling && d.occupied(side)) {
            event.setCancellationResult(EnumActionResult.FAIL);
            return;
        }
        // Only the server changes the record and the player's items; the client only sets the
        // result.
        if (!w.field_72995_K) {
            if (filling) {
                // The offered amount is drained from the item for real and stored as that side's
                // fluid.
                d.set(side, item.drain(offered.amount, true));
            } else {
                FluidStack stored = d.get(side);
                // The item takes what it can of the stored stack; if it takes nothing, the side
                // stays unchanged.
                int filled = item.fill(stored, true);
                if (filled <= 0) {
                    event.setCancellationResult(EnumActionResult.FAIL);
                    return;
                }
                // The remainder is computed on a copy of the stored stack. For example, 1000
                // stored and 1000 filled leaves 0, so the side is cleared, while a container that
                // takes 250 leaves 750.
                FluidStack rest = stored.copy();
                rest.amount -= filled;
                d.set(side, rest.amount > 0 ? rest : null);
            }
            EntityPlayer player = event.getEntityPlayer();
            // Outside creative mode the container that the handler returns replaces the used one.
            // A single held item is swapped in the hand; from a larger stack one item is removed,
            // and the new container goes to the inventory or is dropped if it does not fit.
            if (!player.field_71075_bZ.field_75098_d) {
                ItemStack held = event.getItemStack();
                if (held.func_190916_E() == 1) player.func_184611_a(event.getHand(), item.getContainer());
                else {
                    held.func_190918_g(1);
                    if (!player.field_71071_by.func_70441_a(item.getContainer())) player.func_71019_a(item.getContainer(), false);
                }
            }
        }
        // Reported for every accepted action, on client and server alike.
        event.setCancellationResult(EnumActionResult.SUCCESS);
    }

    /** Fluid-region cell in block-local coordinates. */
    public static final class Cell {
        public final AxisAlignedBB box;
        /**
         * Side, 0 or 1, whose stored fluid fills this box.
         */
        public final int side;
        Cell(AxisAlignedBB b, int s) { box = b; side = s; }
    }

    /** Partition engine that splits a block into side-owned fluid cells. */
    private static final FluidRuns<AxisAlignedBB, Cell, World, BlockPos> RUNS =
            new FluidRuns<AxisAlignedBB, Cell, World, BlockPos>() {
                // Axis 0, 1 and 2 select the x, y and z of the box's lower corner.
                protected double minimum(AxisAlignedBB b, int axis) {
                    return axis == 0 ? b.field_72340_a : axis == 1 ? b.field_72338_b : b.field_72339_c;
                }
                // Same axis mapping, for the upper corner.
                protected double maximum(AxisAlignedBB b, int axis) {
                    return axis == 0 ? b.field_72336_d : axis == 1 ? b.field_72337_e : b.field_72334_f;
                }
                // Arguments arrive as min x, y, z then max x, y, z, the box constructor's order.
                protected Cell createCell(double a, double b, double c, double d,
                                          double e, double f, int side) {
                    return new Cell(new AxisAlignedBB(a, b, c, d, e, f), side);
                }
                /** Without an aperture plane the block's own side rule decides;
                 *  with one, the point is compared against the plane's midpoint. */
                protected int side(World w, BlockPos part, double[] n, double x, double y, double z) {
                    // For a plane n = (1, 0, 0, 0.4, 0.6) the midpoint is 0.5, so a point at x =
                    // 0.3 goes to side 0 and one at x = 0.7 goes to side 1.
                    return n == null ? WaterloggedParts.side(w, part,
                            new Vec3d(x, y, z))
                            : x * n[0] + y * n[1] + z * n[2] < (n[3] + n[4]) / 2
                                    ? 0 : 1;
                }
            };

    /** Rendered fluid face owned by exactly one side. */
    public static final class Face {
        /**
         * Four block-local corners, ordered per facing as volumeFaces lists them.
         */
        public final Vec3d[] vertices;
        public final int side;
        /**
         * 0, 1 or 2 for the x, y or z axis that the face is perpendicular to.
         */
        public final int axis;

        Face(Vec3d[] v, int side, int axis) {
            vertices = v;
            this.side = side;
            this.axis = axis;
        }
    }

    /** Block-local fluid volume: solid boxes, side-owned cells and their faces. */
    public static final class Volume {
        /**
         * Block-local collision boxes clipped to the unit cube; a later build compares them to
         * decide whether the cache can be reused.
         */
        final List<AxisAlignedBB> solid;
        public final List<Cell> cells = new java.util.ArrayList<>();
        /**
         * faces is this lazy list, so the first read of faces triggers face building.
         */
        private final DeferredFaces deferred = new DeferredFaces();
        public final List<Face> faces = deferred;

        Volume(List<AxisAlignedBB> s) { solid = s; }

        public boolean hasSide(int side) {
            for (Cell c : cells) if (c.side == side) return true;
            return false;
        }
    }

    /**
     * Side (0 or 1) containing a block-local point, decided by geometry only.
     */
    public static int side(IBlockAccess w, BlockPos pos, Vec3d local) {
        IBlockState s = w.func_180495_p(pos);
        // Opening parts delegate to OpeningFluids only with a full World; with a plain
        // IBlockAccess they go on to the checks below.
        if (w instanceof World && OpeningFluids.supports(s))
            return OpeningFluids.side((World) w, pos, local);
        // Slabs, stairs and any other non-panel block put every point on side 0.
        if (!panel(s)) return 0;
        // Corner glass splits by its own geometry.
        if (s.func_177230_c() instanceof BlockProgrammableCornerGlass)
            return ((BlockProgrammableCornerGlass) s.func_177230_c()).geometry(w, pos, s)
                    .side(local.field_72450_a, local.field_72448_b, local.field_72449_c);
        EnumFacing flat = PanelJoins.flatFacing(s, w, pos);
        // across is the depth from the panel's flat side; for example, facing EAST a point at x =
        // 0.9 has across 0.1. Any facing other than EAST, SOUTH or WEST uses z as it is.
        double across = flat == EnumFacing.EAST ? 1 - local.field_72450_a
                : flat == EnumFacing.SOUTH ? 1 - local.field_72449_c
                : flat == EnumFacing.WEST ? local.field_72450_a : local.field_72449_c;
        double coordinate = across;
        // Default threshold: flatNear in sixteenths plus an eighth; for example, flatNear 2 gives
        // 2/16 + 0.125 = 0.25, so across below 0.25 is side 0.
        double upper = PanelJoins.flatNear(s, w, pos) / 16.0 + 0.125D;
        if (s.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) s.func_177230_c()).isDiagonalShape()) {
            int g = BlockProgrammableWall.geometry(w, pos);
            boolean inverted = s.func_177229_b(BlockProgrammableWall.INVERTED);
            // Geometry 2 splits by height instead, comparing y with band plus near at this depth
            // plus an eighth.
            if (g == 2) {
                coordinate = local.field_72448_b;
                upper = DiagonalWallGeometry.band(g, inverted)
                        + DiagonalWallGeometry.near(g, inverted, across) + 0.125D;
            } else {
                // Other diagonal shapes keep across but move the threshold with height and with
                // the wall's two flat ends.
                upper = DiagonalWallGeometry.near(g, inverted, local.field_72448_b, BlockProgrammableWall.flatEnd(s, w, pos, false),
                        BlockProgrammableWall.flatEnd(s, w, pos, true)) + 0.125D;
            }
        }
        return coordinate < upper ? 0 : 1;
    }

    /** Grid partition of a block into fluid cells, shared by simulation and rendering.
     *  Cached on the tile entity for the current tick, and reused while the
     *  collision boxes, state and facing stay the same. */
    public static Volume volume(World w, BlockPos p) { return volume(w, p, true); }
    public static Volume uncachedVolume(World w, BlockPos p) { return volume(w, p, false); }

    /**
     * A volume built this tick at this position is reused outright. Otherwise the clipped boxes
     * are rebuilt, and the old volume is kept, with its tick refreshed, only if boxes, state and
     * facing index all match. Only cached calls read or write the record, so uncachedVolume always
     * builds afresh.
     */
    private static Volume volume(World w, BlockPos p, boolean cached) {
        TileEntity te = w.func_175625_s(p);
        ContainedFluids d = data(te);
        long tick = w.func_82737_E();
        if (cached && d != null && d.geometry != null && d.geometryTick == tick && p.equals(d.geometryPos))
            return d.geometry;
        // The actual state is used so that the cache comparison includes properties that depend on
        // neighbours.
        IBlockState state = w.func_180495_p(p).func_185899_b(w, p);
        // Panels store their flat facing's index, so a turned panel with equal boxes still
        // rebuilds; other blocks use 0.
        int mapping = panel(state) ? PanelJoins.flatFacing(state, w, p).func_176745_a() : 0;
        java.util.List<AxisAlignedBB> solid = new java.util.ArrayList<>();
        // Boxes are gathered against the full block; only those touching it are kept, shifted to
        // block-local space and clipped.
        state.func_185908_a(w, p, new AxisAlignedBB(p), solid, null, false);
        java.util.List<AxisAlignedBB> local = new java.util.ArrayList<>();
        for (AxisAlignedBB b : solid) if (b.func_72326_a(new AxisAlignedBB(p)))
            local.add(localIntersection(b, -p.func_177958_n(), -p.func_177956_o(), -p.func_177952_p()));
        if (cached && d != null && d.geometry != null
                && d.geometry.solid.equals(local) && d.geometryState == state
                && d.geometryMapping == mapping && p.equals(d.geometryPos)) {
            d.geometryTick = tick;
            return d.geometry;
        }
        Volume v = new Volume(local);
        // Each axis gets its sorted distinct cut points: 0, 1 and every box edge. For example, a
        // slab spanning y 0 to 0.5 gives y cuts {0, 0.5, 1}, which is two layers.
        double[][] values = new double[3][];
        for (int axis = 0; axis < 3; axis++) {
            java.util.TreeSet<Double> set = new java.util.TreeSet<>();
            set.add(0D); set.add(1D);
            // Opening parts are also cut at 0.5.
            if (OpeningFluids.supports(state)) {
                set.add(0.5D);
                double[] n = OpeningFluids.plane(w, p);
                // When the plane normal lies almost entirely on this axis, n[3] and n[4] divided
                // by that component are positions along it, kept only if strictly between 0 and 1.
                if (Math.abs(n[axis]) > 0.999) for (int i = 3; i < 5; i++) {
                    double v1 = n[i] / n[axis]; if (v1 > 0 && v1 < 1) set.add(v1);
                }
            }
            for (AxisAlignedBB b : local) {
                set.add(axis == 0 ? b.field_72340_a : axis == 1 ? b.field_72338_b : b.field_72339_c);
                set.add(axis == 0 ? b.field_72336_d : axis == 1 ? b.field_72337_e : b.field_72334_f);
            }
            values[axis] = set.stream().mapToDouble(Double::doubleValue).toArray();
        }
        // Openings assign cells to a side by their aperture plane.
        double[] openingPlane = OpeningFluids.supports(state) ? OpeningFluids.plane(w, p) : null;
        // RUNS fills v.cells from the grid, boxes and plane; with no plane, each cell's side comes
        // from side above.
        RUNS.append(v.cells, local, values, w, p, openingPlane);
        java.util.List<Cell> fluidCells = v.cells;
        // The lambda captures the same cut values as the cells, because face building re-indexes
        // the cells against them.
        v.deferred.source = () -> volumeFaces(fluidCells, values);
        if (cached && d != null) {
            d.geometry = v;
            // An immutable copy of the position is stored, so the cache key cannot change if p is
            // later mutated.
            d.geometryPos = p.func_185334_h();
            d.geometryTick = tick;
            d.geometryState = state;
            d.geometryMapping = mapping;
        }
        return v;
    }

    /**
     * Shifts a box by (x, y, z) and clips it to the unit cube. Plain boxes are handled field by
     * field, ordering each axis's ends first; subclasses use their own offset and intersect calls.
     * For example, (10.2, 64, 7)–(11, 64.5, 8.3) at block (10, 64, 7) becomes (0.2, 0, 0)–(1, 0.5,
     * 1).
     */
    private static AxisAlignedBB localIntersection(AxisAlignedBB b, double x, double y, double z) {
        if (b.getClass() != AxisAlignedBB.class) return b.func_72317_d(x, y, z).func_191500_a(new AxisAlignedBB(0, 0, 0, 1, 1, 1));
        double minX = b.field_72340_a + x, minY = b.field_72338_b + y, minZ = b.field_72339_c + z;
        double maxX = b.field_72336_d + x, maxY = b.field_72337_e + y, maxZ = b.field_72334_f + z;
        double nx = Math.min(minX, maxX), ny = Math.min(minY, maxY), nz = Math.min(minZ, maxZ);
        double xx = Math.max(minX, maxX), xy = Math.max(minY, maxY), xz = Math.max(minZ, maxZ);
        return new AxisAlignedBB(Math.max(nx, 0), Math.max(ny, 0), Math.max(nz, 0),
                Math.min(xx, 1), Math.min(xy, 1), Math.min(xz, 1));
    }

    /** Defers face construction until the faces are first used. */
    private static final class DeferredFaces extends java.util.AbstractList<Face> {
        /**
         * Cleared after its first use, so the faces are built at most once.
         */
        private java.util.function.Supplier<List<Face>> source;
        private List<Face> value;

        /**
         * Synchronized so that concurrent first reads build the list only once; with no builder,
         * the result is an empty list.
         */
        private synchronized List<Face> value() {
            if (value == null) {
                value = source == null ? Collections.emptyList() : source.get();
                source = null;
            }
            return value;
        }

        @Override public Face get(int index) { return value().get(index); }
        @Override public int size() { return value().size(); }
        @Override public java.util.Iterator<Face> iterator() { return value().iterator(); }
        /**
         * Writes first force the build, then go to the built list.
         */
        @Override public void add(int index, Face element) { value().add(index, element); }
        @Override public Face set(int index, Face element) { return value().set(index, element); }
        @Override public Face remove(int index) { return value().remove(index); }
    }

    /**
     * Marks each grid cell with the side of the fluid cell covering it, then emits a quad for each
     * grid-cell face whose neighbour lies outside the grid, is unmarked, or belongs to the other
     * side. Faces between same-side neighbours are skipped, so adjacent cells of one side draw
     * only their outer surface.
     */
    private static List<Face> volumeFaces(List<Cell> cells, double[][] values) {
        int nx = values[0].length - 1, ny = values[1].length - 1, nz = values[2].length - 1;
        List<Face> faces = new java.util.ArrayList<>();
        byte[][][] owner = new byte[nx][ny][nz];
        // -1 marks grid cells that no fluid cell covers.
        for (byte[][] xy : owner) for (byte[] row : xy) java.util.Arrays.fill(row, (byte) -1);
        for (Cell c : cells) {
            // Exact indices need each cell edge to be one of the cut values. For example, a cell
            // spanning y 0.5 to 1 with cuts {0, 0.5, 1} gives y indices 1 and 2, which covers
            // layer 1 only.
            int x0 = java.util.Arrays.binarySearch(values[0], c.box.field_72340_a);
            int x1 = java.util.Arrays.binarySearch(values[0], c.box.field_72336_d);
            int y0 = java.util.Arrays.binarySearch(values[1], c.box.field_72338_b);
            int y1 = java.util.Arrays.binarySearch(values[1], c.box.field_72337_e);
            int z0 = java.util.Arrays.binarySearch(values[2], c.box.field_72339_c);
            int z1 = java.util.Arrays.binarySearch(values[2], c.box.field_72334_f);
            for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++)
                java.util.Arrays.fill(owner[x][y], z0, z1, (byte) c.side);
        }
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            if (owner[x][y][z] < 0) continue;
            int s = owner[x][y][z];
            double x0 = values[0][x], x1 = values[0][x + 1];
            double y0 = values[1][y], y1 = values[1][y + 1];
            double z0 = values[2][z], z1 = values[2][z + 1];
            for (EnumFacing f : EnumFacing.values()) {
                int ax = x + f.func_82601_c(), ay = y + f.func_96559_d(), az = z + f.func_82599_e();
                // A face toward the other side's cell is kept, so both sides draw their shared
                // boundary.
                if (ax >= 0 && ax < nx && ay >= 0 && ay < ny && az >= 0 && az < nz && owner[ax][ay][az] == s) continue;
                Vec3d[] q = f == EnumFacing.DOWN
                        ? new Vec3d[]{new Vec3d(x0,y0,z0), new Vec3d(x1,y0,z0), new Vec3d(x1,y0,z1), new Vec3d(x0,y0,z1)}
                        : f == EnumFacing.UP
                        ? new Vec3d[]{new Vec3d(x0,y1,z0), new Vec3d(x0,y1,z1), new Vec3d(x1,y1,z1), new Vec3d(x1,y1,z0)}
                        : f == EnumFacing.WEST
                        ? new Vec3d[]{new Vec3d(x0,y1,z0), new Vec3d(x0,y0,z0), new Vec3d(x0,y0,z1), new Vec3d(x0,y1,z1)}
                        : f == EnumFacing.EAST
                        ? new Vec3d[]{new Vec3d(x1,y1,z0), new Vec3d(x1,y1,z1), new Vec3d(x1,y0,z1), new Vec3d(x1,y0,z0)}
                        : f == EnumFacing.NORTH
                        ? new Vec3d[]{new Vec3d(x0,y1,z0), new Vec3d(x1,y1,z0), new Vec3d(x1,y0,z0), new Vec3d(x0,y0,z0)}
                        : new Vec3d[]{new Vec3d(x0,y1,z1), new Vec3d(x0,y0,z1), new Vec3d(x1,y0,z1), new Vec3d(x1,y1,z1)};
                // The axis comes from the facing, so DOWN and UP give 1.
                faces.add(new Face(q, s, f.func_176740_k() == EnumFacing.Axis.X ? 0 : f.func_176740_k() == EnumFacing.Axis.Y ? 1 : 2));
            }
        }
        return faces;
    }

    /** World-space boxes of the fluid cells. */
    public static List<AxisAlignedBB> gaps(IBlockAccess w, BlockPos p) {
        // Non-World accesses get an empty list because volume needs a World; cells are shifted
        // back to world space.
        if (!(w instanceof World)) return Collections.emptyList();
        List<AxisAlignedBB> out = new ArrayList<>();
        for (Cell c : volume((World) w, p).cells) out.add(c.box.func_186670_a(p));
        return out;
    }

    private static Material fluidMaterial(FluidStack f) {
        // Water and lava map directly; other fluids use their block's default material, or null
        // when they have no block.
        if (f.getFluid() == FluidRegistry.WATER) return Material.field_151586_h;
        if (f.getFluid() == FluidRegistry.LAVA) return Material.field_151587_i;
        return f.getFluid().getBlock() == null ? null : f.getFluid().getBlock().func_176223_P().func_185904_a();
    }

    /** Fluid held by the cell containing a world point, or null. */
    private static FluidStack fluidAt(IBlockAccess w, BlockPos p, double x, double y, double z) {
        // Dry parts and non-World accesses give null. Cell bounds are inclusive, so a point on a
        // shared face takes the first listed cell whose side has fluid.
        if (!(w instanceof World) || !wet(w, p)) return null;
        double lx = x - p.func_177958_n(), ly = y - p.func_177956_o(), lz = z - p.func_177952_p();
        for (Cell c : volume((World) w, p).cells)
            if (lx >= c.box.field_72340_a && lx <= c.box.field_72336_d && ly >= c.box.field_72338_b
                    && ly <= c.box.field_72337_e && lz >= c.box.field_72339_c && lz <= c.box.field_72334_f) {
                FluidStack f = fluid((World) w, p, c.side);
                if (f != null) return f;
            }
        return null;
    }

    /** Fluid held by the cell containing a world point, or null. */
    public static FluidStack atPoint(IBlockAccess w, BlockPos p, Vec3d point) {
        return fluidAt(w, p, point.field_72450_a, point.field_72448_b, point.field_72449_c);
    }

    /** Forge's material query: true when a filled cell of that material meets the box; null defers. */
    public static Boolean intersects(World w, BlockPos p, AxisAlignedBB box, Material material) {
        // Returns TRUE at the first matching cell and never FALSE, so callers fall back to their
        // own test.
        if (!wet(w, p)) return null;
        for (Cell c : volume(w, p).cells) {
            FluidStack f = fluid(w, p, c.side);
            if (f != null && fluidMaterial(f) == material && c.box.func_186670_a(p).func_72326_a(box)) return Boolean.TRUE;
        }
        return null;
    }

    /**
     * Like intersects, but any fluid counts regardless of material.
     */
    public static Boolean liquid(World w, BlockPos p, AxisAlignedBB box) {
        if (!wet(w, p)) return null;
        for (Cell c : volume(w, p).cells)
            if (fluid(w, p, c.side) != null && c.box.func_186670_a(p).func_72326_a(box)) return Boolean.TRUE;
        return null;
    }

    /** Whether the entity's tested height lies in a filled cell of the material; null defers. */
    public static Boolean entity(IBlockAccess w, BlockPos p, Entity e, double height, Material material, boolean head) {
        // The point tested is the entity's x and z at the given height.
        FluidStack f = fluidAt(w, p, e.field_70165_t, height, e.field_70161_v);
        return f != null && fluidMaterial(f) == material ? Boolean.TRUE : null;
    }

    /** Inside a filled cell the viewer sees the fluid's block. */
    public static IBlockState viewpoint(IBlockState state, IBlockAccess w, BlockPos p, Vec3d point) {
        FluidStack f = fluidAt(w, p, point.field_72450_a, point.field_72448_b, point.field_72449_c);
        // A fluid without a block leaves the given state unchanged.
        return f != null && f.getFluid().getBlock() != null ? f.getFluid().getBlock().func_176223_P() : state;
    }

    @SideOnly(Side.CLIENT)
    public static Vec3d fogColor(World w, BlockPos p, Entity e, Vec3d original, float partialTicks) {
        // The camera position for this partial tick decides which cell the viewer is in.
        Vec3d eye = ActiveRenderInfo.func_178806_a(e, partialTicks);
        FluidStack f = fluidAt(w, p, eye.field_72450_a, eye.field_72448_b, eye.field_72449_c);
        if (f == null || f.getFluid().getBlock() == null) return original;
        IBlockState fluidState = f.getFluid().getBlock().func_176223_P();
        // The colour comes from the fluid block's own fog colour for its default state.
        return f.getFluid().getBlock().getFogColor(w, p, fluidState, e, original, partialTicks);
    }

    /** Light of the brightest stored fluid. */
    public static int light(IBlockAccess w, BlockPos p) {
        // A null access gives no light.
        if (w == null) return 0;
        ContainedFluids d = data(w.func_175625_s(p));
        int light = 0;
        for (int side = 0; side < 2; side++) {
            // With a World the effective fluid is used, so opening parts report OpeningFluids'
            // view; otherwise the record is read directly. For example, luminosity 0 and 15 on the
            // two sides gives 15.
            FluidStack f = w instanceof World ? fluid((World) w, p, side) : d == null ? null : d.get(side);
            if (f != null && f.getFluid() != null) light = Math.max(light, f.getFluid().getLuminosity());
        }
        return light;
    }
}
