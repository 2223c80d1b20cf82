/*
 * Holds block cells lying on one face, sorted and measured by SurfaceLayout into width, height,
 * origin, plane and pivot. Layouts come from a flood scan of the world from a seed, from a given
 * collection, or from NBT produced by write; the rectangle flag passes through to SurfaceLayout.
 * Scans go through SurfaceDiscovery with an adapter that reads block state and tile entity lazily,
 * and scans and world reads are counted when a system property is set at startup.
 */
package com.evmevel.surface;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.surface.core.SurfaceDiscovery;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** A set of coplanar turntable surface cells laid out on one face. */
public class SquareLayout
{
    public static final int MAX_SIZE = 32;
    public static final int MAX_CELLS = 1024;

    public final EnumFacing normal;
    public final TurntableGeometry.Face basis;
    /**
     * Sorted in BlockPos order and read-only.
     */
    public final List<BlockPos> cells;
    /**
     * The smallest cell, or a fixed BlockPos constant when there are no cells.
     */
    public final BlockPos root;
    /**
     * Always equal to width; it is the size handed to the disc test.
     */
    public final int size;
    public final int width;
    public final int height;
    public final int minU, minV, plane;
    /** Pivot point of the surface's disc. */
    public final Vec3d pivot;

    protected SquareLayout(Collection<BlockPos> members, EnumFacing normal)
    {
        this(members, normal, false);
    }

    private SquareLayout(Collection<BlockPos> members, EnumFacing normal, boolean rectangle)
    {
        this.normal = normal;
        // Face and EnumFacing must share constant names, or valueOf throws.
        basis = TurntableGeometry.Face.valueOf(normal.name());
        // Copying before sorting leaves the caller's collection alone and makes cell order, root
        // and the saved list independent of set iteration order.
        List<BlockPos> sorted = new ArrayList<>(members); Collections.sort(sorted);
        cells = Collections.unmodifiableList(sorted);
        root = sorted.isEmpty() ? BlockPos.field_177992_a : sorted.get(0);
        List<SurfaceLayout.Cell> geometry = new ArrayList<>();
        for(BlockPos pos : sorted) geometry.add(new SurfaceLayout.Cell(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()));
        SurfaceLayout source = new SurfaceLayout(geometry, basis, rectangle);
        width = source.width; height = source.height; size = width;
        minU = source.minU; minV = source.minV; plane = source.plane;
        pivot = new Vec3d(source.pivotX, source.pivotY, source.pivotZ);
    }

    /** The same cells observed from the opposite side. */
    public SquareLayout reversed()
    {
        // Rectangle mode is passed only when the layout is not square.
        return new SquareLayout(cells, normal.func_176734_d(), width != height);
    }

    /**
     * u and v count from minU and minV, so (0, 0, 0) is the corner at minimum u and v on the
     * plane; depth then shifts the cell along normal.
     */
    public BlockPos cell(int u, int v, int depth)
    {
        double[] point = basis.point(minU + u, minV + v, plane);
        return new BlockPos(point[0], point[1], point[2]).func_177967_a(normal, depth);
    }

    public static SquareLayout scan(World world, BlockPos seed)
    {
        return scan(world, seed, p -> true);
    }

    public static SquareLayout scan(World world, BlockPos seed, Predicate<BlockPos> allowed)
    {
        // The normal comes from the seed block's FACING property, so the seed must carry it.
        return new SquareLayout(connected(world, seed, allowed), readState(world, seed).func_177229_b(BlockTurntableSurface.FACING));
    }

    /** Scan an axial rectangle of connected surface cells regardless of their artwork. */
    public static SquareLayout rectangleAnyArtwork(World world, BlockPos seed, Predicate<BlockPos> allowed)
    {
        return new SquareLayout(connectedAnyArtwork(world, seed, allowed),
                readState(world, seed).func_177229_b(BlockTurntableSurface.FACING), true);
    }

    /** Scan an axial rectangle of connected surface cells with matching artwork. */
    public static SquareLayout rectangle(World world, BlockPos seed, Predicate<BlockPos> allowed)
    {
        return new SquareLayout(connected(world, seed, allowed), readState(world, seed).func_177229_b(BlockTurntableSurface.FACING), true);
    }

    public static SquareLayout rectangle(Collection<BlockPos> cells, EnumFacing normal)
    {
        return new SquareLayout(cells, normal, true);
    }

    public static SquareLayout of(Collection<BlockPos> members, EnumFacing normal)
    {
        return new SquareLayout(members, normal);
    }

    public static SquareLayout single(BlockPos pos, EnumFacing normal)
    {
        return new SquareLayout(Collections.singletonList(pos), normal);
    }

    /**
     * Read once at class load; while false, both counters stay at zero.
     */
    private static final boolean TRACK_DISCOVERY;
    static { TRACK_DISCOVERY = Boolean.getBoolean("evmevel.copySurfaceChecksOnly"); }
    private static long discoveryScans;
    private static long discoveryReads;

    public static long discoveryScans()
    {
        return discoveryScans;
    }

    public static long discoveryReads()
    {
        return discoveryReads;
    }

    private static IBlockState readState(World world, BlockPos pos)
    {
        if(TRACK_DISCOVERY) discoveryReads++;
        return world.func_180495_p(pos);
    }

    private static TileEntity readTile(World world, BlockPos pos)
    {
        if(TRACK_DISCOVERY) discoveryReads++;
        return world.func_175625_s(pos);
    }

    private static boolean readLoaded(World world, BlockPos pos)
    {
        if(TRACK_DISCOVERY) discoveryReads++;
        return world.func_175667_e(pos);
    }

    public static Set<BlockPos> connectedAnyArtwork(World world, BlockPos seed, Predicate<BlockPos> allowed)
    {
        return connected(world, seed, allowed, false);
    }

    public static Set<BlockPos> connected(World world, BlockPos seed, Predicate<BlockPos> allowed)
    {
        return connected(world, seed, allowed, true);
    }

    /**
     * requireArtwork passes through to SurfaceDiscovery.connected, which alone decides when
     * sameArtwork is consulted.
     */
    private static Set<BlockPos> connected(World world, BlockPos seed, Predicate<BlockPos> allowed,
            boolean requireArtwork)
    {
        if(TRACK_DISCOVERY) discoveryScans++;
        // Caches the state of the last position asked about and, on demand, its tile; asking about
        // another position drops both, so repeated questions about one cell read the world once
        // each.
        SurfaceDiscovery.Access<BlockPos> access = new SurfaceDiscovery.Access<BlockPos>()
        {
            private TileEntityTurntableSurface seedAppearance;
            private BlockPos current;
            private IBlockState state;
            private TileEntity tile;
            private boolean tileRead;

            private IBlockState state(BlockPos pos)
            {
                if(!pos.equals(current)) { current = pos; state = readState(world, pos); tile = null; tileRead = false; }
                return state;
            }

            private TileEntity tile(BlockPos pos)
            {
                state(pos);
                // tileRead marks a finished read, so a null tile is not fetched again.
                if(!tileRead) { tile = readTile(world, pos); tileRead = true; }
                return tile;
            }

            public boolean loaded(BlockPos pos) { return readLoaded(world, pos); }
            public boolean surface(BlockPos pos) { return state(pos).func_177230_c() instanceof BlockTurntableSurface; }
            public boolean hasTile(BlockPos pos) { return tile(pos) instanceof TileEntityTurntableSurface; }
            public TurntableGeometry.Face face(BlockPos pos) { return TurntableGeometry.Face.valueOf(state(pos).func_177229_b(BlockTurntableSurface.FACING).name()); }
            public boolean sameArtwork(BlockPos root, BlockPos pos)
            {
                // The seed's tile is read on the first comparison and reused for every later one.
                if(seedAppearance == null) seedAppearance = (TileEntityTurntableSurface) tile(root);
                return seedAppearance.sameArtwork(tile(pos));
            }
            public BlockPos offset(BlockPos pos, int x, int y, int z) { return pos.func_177982_a(x, y, z); }
        };
        return SurfaceDiscovery.connected(access, seed.func_185334_h(), allowed, requireArtwork);
    }

    /** Radius of the rotating disc. */
    public static final double DISC_RADIUS = 0.43;

    public boolean onDisc(double x, double y, double z)
    {
        // Coordinates are taken relative to the pivot and tested against a disc sized by the
        // layout width.
        return TurntableGeometry.onDisc(x - pivot.field_72450_a, y - pivot.field_72448_b, z - pivot.field_72449_c, basis, size);
    }

    public boolean loaded(World world)
    {
        // Stops at the first unloaded cell; an empty layout counts as loaded.
        for(BlockPos pos : cells) if(!world.func_175667_e(pos)) return false;
        return true;
    }

    public NBTTagCompound write()
    {
        NBTTagCompound tag = new NBTTagCompound(); tag.func_74768_a("Normal", normal.func_176745_a());
        NBTTagList values = new NBTTagList();
        // Cells are stored as packed longs in sorted order.
        for(BlockPos pos : cells) values.func_74742_a(new NBTTagLong(pos.func_177986_g()));
        tag.func_74782_a("Cells", values); return tag;
    }

    public static SquareLayout read(NBTTagCompound tag)
    {
        return read(tag, false);
    }

    public static SquareLayout readRectangle(NBTTagCompound tag)
    {
        return read(tag, true);
    }

    private static SquareLayout read(NBTTagCompound tag, boolean rectangle)
    {
        // 4 is the NBT id for long tags, matching the NBTTagLong entries written by write.
        int normal = tag.func_74762_e("Normal"); NBTTagList values = tag.func_150295_c("Cells", 4);
        // Accepts normals 0 to 5 and 1 to MAX_CELLS cells; a repeated position is rejected, not
        // merged.
        if(normal < 0 || normal > 5 || values.func_74745_c() < 1 || values.func_74745_c() > MAX_CELLS)
            throw new IllegalArgumentException("Invalid turntable surface data");
        Set<BlockPos> cells = new HashSet<>();
        for(int i = 0; i < values.func_74745_c(); i++)
            if(!cells.add(BlockPos.func_177969_a(((NBTTagLong) values.func_179238_g(i)).func_150291_c())))
                throw new IllegalArgumentException("Duplicate surface cell");
        return new SquareLayout(cells, EnumFacing.func_82600_a(normal), rectangle);
    }
}
