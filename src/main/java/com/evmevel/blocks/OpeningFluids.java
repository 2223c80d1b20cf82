package com.evmevel.blocks;

import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
Opening and containment queries for waterloggable doors and trapdoors. Each
door is described by an oriented plane; side 0 lies behind its midpoint and
side 1 in front of it.
*/
public final class OpeningFluids {
    /**
     * Static helpers only; never instantiated.
     */
    private OpeningFluids() {
    }

    /**
     * Only these three block families have the open and facing properties that open() and plane()
     * read.
     */
    public static boolean supports(IBlockState state) {
        return state.func_177230_c() instanceof SegmentedDoorBlock
            || state.func_177230_c() instanceof BlockConfigurableSpaceDoor
            || state.func_177230_c() instanceof BlockProgrammableTrapdoor;
    }

    /** Resolves the tile entity that owns a door's state: the anchor of a large
     * door or the lower half of a space door. */
    public static TileEntity root(TileEntity tile) {
        // Anything that is not a space-door tile with a world, including null, comes back
        // unchanged.
        if (!(tile instanceof TileEntitySpaceDoor) || tile.func_145831_w() == null) return tile;
        World world = tile.func_145831_w();
        BlockPos pos = tile.func_174877_v();
        IBlockState state = world.func_180495_p(pos);
        if (tile instanceof TileEntityLargeProgrammableDoor) {
            BlockPos anchor = ((TileEntityLargeProgrammableDoor) tile).anchorPos();
            // An unloaded anchor falls back to this tile rather than forcing a chunk load; a
            // loaded anchor with no tile yields null.
            return world.func_175667_e(anchor) ? world.func_175625_s(anchor) : tile;
        }
        if (tile instanceof TileEntitySpaceDoor && state.func_177230_c() instanceof BlockConfigurableSpaceDoor
                && state.func_177229_b(BlockVandorDoor.HALF) == BlockDoor.EnumDoorHalf.UPPER) {
            // An upper half defers to the block directly below it, which holds the door's state.
            BlockPos lower = pos.func_177977_b();
            return world.func_175667_e(lower) ? world.func_175625_s(lower) : tile;
        }
        return tile;
    }

    /** Whether the door or trapdoor at the position is open. */
    public static boolean open(World world, BlockPos pos) {
        // Segmented doors report openness per cell.
        if (world.func_175625_s(pos) instanceof SegmentedDoorTile)
            return !((SegmentedDoorTile) world.func_175625_s(pos)).closed();
        // Space doors keep their open flag on the root block, so the state is read there and not
        // at the clicked half.
        TileEntity root = root(world.func_175625_s(pos));
        if (root instanceof TileEntitySpaceDoor) pos = root.func_174877_v();
        IBlockState state = world.func_180495_p(pos);
        // Unsupported blocks count as closed. Trapdoors and doors keep openness in different
        // properties.
        return supports(state)
            && Boolean.TRUE.equals(state.func_177229_b(state.func_177230_c() instanceof BlockProgrammableTrapdoor
                ? BlockProgrammableTrapdoor.field_176283_b : BlockVandorDoor.OPEN));
    }

    /** The plane's normal {@code x, y, z} followed by its lowest and highest offsets along that normal. */
    public static double[] plane(World world, BlockPos pos) {
        // The result is {nx, ny, nz, min, max}; side() and ambient() index into it by these
        // positions.
        IBlockState state = world.func_180495_p(pos);
        TileEntity tile = root(world.func_175625_s(pos));
        // Space doors take facing from the root state so both halves report one plane.
        if (tile instanceof TileEntitySpaceDoor) state = world.func_180495_p(tile.func_174877_v());
        if (tile instanceof SegmentedDoorTile) {
            SegmentedDoorTile door = (SegmentedDoorTile) tile;
            EnumFacing f = door.facing();
            // (fx + fz) * 0.5 is the normal dotted with the block centre. For east facing and
            // depthOffset 0 the slab spans 0.4375 to 0.5625.
            double center = (f.func_82601_c() + f.func_82599_e()) * 0.5 - door.settings.depthOffset();
            double half = 0.0625;
            return new double[] {f.func_82601_c(), 0.0, f.func_82599_e(), center - half, center + half};
        }
        if (tile instanceof TileEntityProgrammableTrapdoor) {
            // The 0.0 argument is passed to both corner sources alike.
            double[][] points = tile instanceof TileEntityProgrammableDiagonalTrapdoor
                ? BlockProgrammableDiagonalTrapdoor.corners(state, (TileEntityProgrammableDiagonalTrapdoor) tile, 0.0)
                : ((TileEntityProgrammableTrapdoor) tile).corners(state, 0.0);
            // Corners 1, 2 and 4 are taken as the ends of the three edges meeting at corner 0.
            Vec3d origin = vec(points[0]);
            Vec3d[] edges = {vec(points[1]).func_178788_d(origin), vec(points[2]).func_178788_d(origin),
                vec(points[4]).func_178788_d(origin)};
            // The shortest edge spans the thickness; the other two span the plane.
            int thin = 0;
            // On equal lengths the earlier edge stays the thin one.
            for (int edge = 1; edge < 3; edge++)
                if (edges[edge].func_189985_c() < edges[thin].func_189985_c()) thin = edge;
            // The two other edges are crossed and normalised to a unit normal.
            Vec3d normal = edges[(thin + 1) % 3].func_72431_c(edges[(thin + 2) % 3]).func_72432_b();
            // Pointing the normal along the thin edge fixes which face is side 0, independent of
            // the cross product's handedness.
            if (normal.func_72430_b(edges[thin]) < 0) normal = normal.func_186678_a(-1.0);
            // Min and max over every corner give the slab's full extent along the normal.
            double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
            for (double[] point : points) {
                double offset = normal.func_72430_b(vec(point));
                minimum = Math.min(minimum, offset);
                maximum = Math.max(maximum, offset);
            }
            return new double[] {normal.field_72450_a, normal.field_72448_b, normal.field_72449_c, minimum, maximum};
        }
        EnumFacing facing = state.func_177229_b(BlockVandorDoor.FACING);
        Vec3d normal = new Vec3d(facing.func_176730_m());
        TileEntitySpaceDoor door = tile instanceof TileEntitySpaceDoor ? (TileEntitySpaceDoor) tile : null;
        // Doors without a space-door tile sit centred. Example: south facing, not sliding,
        // positionOffset 0 gives 0.8275, so the slab spans 0.765 to 0.89.
        double center = normal.func_72430_b(new Vec3d(0.5, 0.5, 0.5))
            + (door == null || door.isSliding() ? 0.0 : 0.3275)
            + (door == null ? 0.0 : door.positionOffset());
        // Horizontal large doors lie flat and use a downward normal.
        if (door instanceof TileEntityLargeProgrammableDoor && ((TileEntityLargeProgrammableDoor) door).isHorizontal()) {
            // With a downward normal the offset is -y. Subtracting 1 for positive facings makes
            // north and south match: both give -0.1725 when not sliding, so y is 0.1725.
            double near = facing.func_176743_c() == EnumFacing.AxisDirection.POSITIVE ? 1.0 : 0.0;
            return new double[] {0.0, -1.0, 0.0, center - near - 0.0625, center - near + 0.0625};
        }
        return new double[] {normal.field_72450_a, 0.0, normal.field_72449_c, center - 0.0625, center + 0.0625};
    }

    private static Vec3d vec(double[] point) {
        return new Vec3d(point[0], point[1], point[2]);
    }

    /** Returns {@code 0} for points behind the plane's midpoint along its
     * normal and {@code 1} otherwise. */
    public static int side(World world, BlockPos pos, Vec3d point) {
        double[] plane = plane(world, pos);
        // The point must be in the same frame as the plane's offsets. The plane is recomputed on
        // every call.
        double offset = point.field_72450_a * plane[0] + point.field_72448_b * plane[1] + point.field_72449_c * plane[2];
        // A point exactly on the midpoint counts as side 1.
        return offset < (plane[3] + plane[4]) / 2.0 ? 0 : 1;
    }

    /** Whether any of the six loaded neighbours is water. */
    public static boolean adjacentWater(World world, BlockPos pos) {
        for (EnumFacing face : EnumFacing.values()) {
            BlockPos at = pos.func_177972_a(face);
            // Unloaded neighbours count as dry. Any water material matches, flowing or source.
            if (world.func_175667_e(at) && world.func_180495_p(at).func_185904_a() == Material.field_151586_h) return true;
        }
        return false;
    }

    /** Fluid stored on the side wins; an open door passes stored water from the
     * other side; otherwise neighbouring water on this side is used, or through
     * an open door neighbouring water on the other side. */
    public static FluidStack effective(World world, BlockPos pos, int side) {
        // A tile without stored data leaves both sides empty.
        ContainedFluids stored = WaterloggedParts.data(world.func_175625_s(pos));
        FluidStack own = stored == null ? null : stored.get(side);
        if (own != null) return own;
        boolean open = open(world, pos);
        // side must be 0 or 1, since 1 - side picks the other side.
        FluidStack opposite = stored == null ? null : stored.get(1 - side);
        // Only water crosses an open door. Other stored fluids stay on their own side.
        if (open && opposite != null && opposite.getFluid() == FluidRegistry.WATER) return opposite;
        // This exits before computing the plane when no neighbour is water.
        if (!adjacentWater(world, pos)) return null;
        FluidStack external = ambient(world, pos, side);
        if (external != null) return external;
        // A closed door never lets outside water through from the other side.
        if (!open) return null;
        opposite = ambient(world, pos, 1 - side);
        return opposite != null && opposite.getFluid() == FluidRegistry.WATER ? opposite : null;
    }

    private static FluidStack ambient(World world, BlockPos pos, int side) {
        double[] plane = plane(world, pos);
        // Side 0 looks at faces against the normal, side 1 at faces along it.
        double sign = side == 0 ? -1.0 : 1.0;
        for (EnumFacing face : EnumFacing.values()) {
            // The 0.1 threshold drops faces nearly perpendicular to the normal. An axis normal
            // selects one face; a normal of (0.707, 0, 0.707) selects two.
            if (sign * (plane[0] * face.func_82601_c() + plane[1] * face.func_96559_d()
                + plane[2] * face.func_82599_e()) > 0.1) {
                BlockPos at = pos.func_177972_a(face);
                // Any water neighbour yields a full 1000 mB of water, whether source or flowing.
                if (world.func_175667_e(at) && world.func_180495_p(at).func_185904_a() == Material.field_151586_h)
                    return new FluidStack(FluidRegistry.WATER, 1000);
            }
        }
        return null;
    }
}
