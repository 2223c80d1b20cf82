/*
 * Gives landing gear without wheels per-cell shapes cut from the whole gear's rotated boxes, and
 * for skis links stacked and neighbouring segments. vehicleBoxes turns the parent's world boxes to
 * the block's facing. worldBoxes asks for those boxes at the gear root and clips them to one cell,
 * and that feeds the bounding box, the collision list and the ray trace. connectedRoot walks ski
 * roots downward so a click reaches the lowest root, and connectedEnd tests whether a matching ski
 * continues along the facing axis.
 */
package com.evmevel.blocks;

import com.evmevel.gear.GearBlock;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntitySkiLandingGear;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockNonWheeledLandingGear extends BlockTelescopicLandingGear
{
    /**
     * When true the block makes the ski tile entity and lets connectedRoot walk below its own
     * root; connectedEnd answers false whenever this is false.
     */
    public final boolean ski;
    public final boolean angled;

    public BlockNonWheeledLandingGear(String name, boolean ski, boolean angled)
    {
        super(name);
        this.ski = ski;
        this.angled = angled;
    }

    // Boxes are rotated to the block's facing around the footprint center (0.5 for size 4), then
    // moved back to world space.
    @Override public List<AxisAlignedBB> vehicleBoxes(IBlockAccess world, BlockPos pos)
    {
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        for (AxisAlignedBB box : super.vehicleBoxes(world, pos))
        {
            // Each box is first made relative to pos so the rotation works on block-local numbers;
            // the final offset by pos restores world space.
            AxisAlignedBB local = box.func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p());
            TileEntityLandingGear tile = root(world, pos);
            // Any size but 4, or a missing root tile, gives a zero shift, so the box is rotated
            // without recentring.
            double center = tile != null && tile.getSize() == 4 ? 0.5 : 0;
            local = local.func_72317_d(-center, 0, -center);
            local = PanelPlacement.rotateFromNorth(local, (EnumFacing) world.func_180495_p(pos).func_177229_b(FACING))
                .func_72317_d(center, 0, center);
            result.add(local.func_186670_a(pos));
        }
        return result;
    }

    private List<AxisAlignedBB> worldBoxes(IBlockAccess world, BlockPos pos)
    {
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        // Boxes are always built at the root's position, so every cell of one gear cuts its shape
        // from the same set; no root yields an empty list.
        TileEntityLandingGear root = super.root(world, pos);
        if (root == null) return result;
        AxisAlignedBB cell = new AxisAlignedBB(pos);
        // The cell is shrunk by 0.000001 for the overlap test, so a box that only touches a face
        // of this cell is skipped; each kept box is clipped to the cell.
        for (AxisAlignedBB box : vehicleBoxes(world, root.func_174877_v()))
            if (box.func_72326_a(cell.func_186664_h(0.000001)))
                result.add(box.func_191500_a(cell));
        return result;
    }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos)
    {
        AxisAlignedBB result = null;
        // Pieces merge into one enclosing box by repeated union; e.g. pieces spanning y 0..0.3 and
        // y 0.5..1 give y 0..1, gap included.
        for (AxisAlignedBB box : worldBoxes(world, pos)) result = result == null ? box : result.func_111270_a(box);
        // With no pieces the result is a zero-size box; otherwise it is moved from world to
        // block-relative coordinates, the frame a bounding box must be in.
        return result == null ? new AxisAlignedBB(0, 0, 0, 0, 0, 0)
            : result.func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p());
    }

    @Override public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB query,
        List<AxisAlignedBB> boxes, Entity entity, boolean actual)
    {
        // Unlike the bounding box, each clipped piece is added on its own, and only when it meets
        // the query box.
        for (AxisAlignedBB box : worldBoxes(world, pos)) if (box.func_72326_a(query)) boxes.add(box);
    }

    @Override public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
        Vec3d start, Vec3d end)
    {
        RayTraceResult nearest = null;
        // The hit with the smallest squared distance from start wins, and it is reported at this
        // cell's pos rather than the root's.
        for (AxisAlignedBB box : worldBoxes(world, pos))
        {
            RayTraceResult hit = box.func_72327_a(start, end);
            if (hit != null && (nearest == null
                || start.func_72436_e(hit.field_72307_f) < start.func_72436_e(nearest.field_72307_f)))
                nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
        }
        return nearest;
    }

    // For skis, follows the chain of gear roots downward (at most 256 steps) to the lowest one.
    public BlockPos connectedRoot(IBlockAccess world, BlockPos pos)
    {
        TileEntityLandingGear root = super.root(world, pos);
        if (root == null) return pos;
        BlockPos current = root.func_174877_v();
        if (!ski) return current;
        // The walk stops at y 0, at an unloaded position in a World, at another block, at a cell
        // with no root, or when the next root is not strictly lower, so each step goes down and
        // the loop always ends.
        for (int n = 0; n < 256 && current.func_177956_o() > 0; n++)
        {
            BlockPos below = current.func_177977_b();
            if (world instanceof World && !((World) world).func_175667_e(below)) break;
            IBlockState state = world.func_180495_p(below);
            if (state.func_177230_c() != this) break;
            TileEntityLandingGear next = super.root(world, below);
            if (next == null || next.func_174877_v().func_177956_o() >= current.func_177956_o()) break;
            current = next.func_174877_v();
        }
        return current;
    }

    @Override public TileEntity createTileEntity(World world, IBlockState state)
    {
        return ski ? new TileEntitySkiLandingGear() : super.createTileEntity(world, state);
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
        EntityPlayer player, EnumHand hand, EnumFacing face, float x, float y, float z)
    {
        BlockPos root = connectedRoot(world, pos);
        return super.func_180639_a(world, root, world.func_180495_p(root), player, hand, face, x, y, z);
    }

    // Whether a ski of the same size, axis and progress continues this one in front or behind.
    public boolean connectedEnd(IBlockAccess world, BlockPos pos, boolean front)
    {
        TileEntityLandingGear tile = super.root(world, pos);
        if (tile == null || !ski) return false;
        EnumFacing facing = (EnumFacing) world.func_180495_p(pos).func_177229_b(FACING);
        // A size-4 ski covers two cells along its facing, so the next segment is sought two blocks
        // away; e.g. facing north with front true checks two blocks north.
        int step = tile.getSize() == 4 ? 2 : 1;
        BlockPos next = pos.func_177967_a(front ? facing : facing.func_176734_d(), step);
        if (world instanceof World && !((World) world).func_175667_e(next)
            || world.func_180495_p(next).func_177230_c() != this) return false;
        TileEntityLandingGear other = super.root(world, next);
        // Only the axis is compared, so a neighbour facing the opposite way still counts; progress
        // must match to within 0.001.
        return other != null && other.getSize() == tile.getSize()
            && ((EnumFacing) world.func_180495_p(next).func_177229_b(FACING)).func_176740_k() == facing.func_176740_k()
            && Math.abs(other.progress - tile.progress) < 0.001;
    }

    public static boolean forbidsTaxi(Block block)
    {
        // Every block of this class counts, ski or not; a GearBlock counts only for kind PLATE or
        // SKI.
        return block instanceof BlockNonWheeledLandingGear || block instanceof GearBlock && (
            ((GearBlock) block).kind() == GearBlock.Kind.PLATE
            || ((GearBlock) block).kind() == GearBlock.Kind.SKI);
    }
}
