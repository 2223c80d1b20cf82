/*
 * Trapdoor block whose shape comes from a TileEntityProgrammableTrapdoor. The tile turns the state
 * and an open fraction into corner lists for one or more leaf pieces, and the block boxes each
 * piece for selection, collision and ray tracing, falling back to a plain leaf when no tile is
 * present. Clicks either open the dialog or ask the tile to toggle. Placement forms the tile's
 * group and reads power, neighbour changes reset fluid geometry and power, and removal unlinks the
 * group. Drops keep the tile's settings because world removal is delayed until the harvest builds
 * the item.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ModItems;
import com.evmevel.render.TrapdoorGeometry;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * The programmable trapdoor: a vanilla trapdoor state (facing, open, half) whose leaf shape, settings
 * and group come from its TileEntityProgrammableTrapdoor. Sneaking in creative, or holding the
 * configurizer, opens the dialog; otherwise a click toggles the whole group.
 */
public class BlockProgrammableTrapdoor extends BlockTrapDoor {
    /** Dialog id in GuiHandler. */
    public static final int GUI = 9;

    public BlockProgrammableTrapdoor(String name) {
        super(Material.field_151573_f);
        // Registry name and translation key both derive from the given name, under the evmevel
        // domain and prefix.
        setRegistryName("evmevel", name);
        func_149663_c("evmevel." + name);
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149711_c(5.0F);
        func_149752_b(10.0F);
        func_149672_a(SoundType.field_185852_e);
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityProgrammableTrapdoor();
    }

    /**
     * Null when the cell holds no trapdoor tile. The collision, ray tracing and box methods here
     * then fall back to plain(), and the click handler returns false.
     */
    static TileEntityProgrammableTrapdoor leaf(IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityProgrammableTrapdoor ? (TileEntityProgrammableTrapdoor) tile : null;
    }

    /** Corners of each piece of the leaf in block units for the state's open flag. */
    protected List<double[][]> pieces(IBlockState state, TileEntityProgrammableTrapdoor leaf) {
        // Only the state's open flag picks the fraction, so pieces here are always fully open
        // (1.0) or closed (0.0), never in between.
        return leaf.pieces(state, state.func_177229_b(field_176283_b) ? 1.0 : 0.0);
    }

    /** The box around a piece, in block units. */
    static AxisAlignedBB box(double[][] corners) {
        // The bounds start at the extreme values so the first corner sets every bound; with no
        // corners they stay at these extremes.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (double[] c : corners) {
            x0 = Math.min(x0, c[0]); y0 = Math.min(y0, c[1]); z0 = Math.min(z0, c[2]);
            x1 = Math.max(x1, c[0]); y1 = Math.max(y1, c[1]); z1 = Math.max(z1, c[2]);
        }
        return new AxisAlignedBB(x0, y0, z0, x1, y1, z1);
    }

    /** Boxes of a piece sliced along its length, so a sloped leaf is followed closely. */
    static List<AxisAlignedBB> slices(double[][] corners, int count) {
        // Expects eight corners where corner k (0 to 3) and corner k|4 are the two ends of one
        // lengthwise edge.
        List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
        for (int slice = 0; slice < count; slice++) {
            double[][] part = new double[8][3];
            for (int corner = 0; corner < 8; corner++) {
                // Corners 0 to 3 of a slice lie at the slice's start and 4 to 7 at its end. With
                // count 4 and slice 1 they lie at t 0.25 and 0.5 along each edge.
                double t = (corner & 4) == 0 ? slice / (double) count : (slice + 1) / (double) count;
                double[] a = corners[corner & 3], b = corners[corner | 4];
                for (int axis = 0; axis < 3; axis++) part[corner][axis] = a[axis] + (b[axis] - a[axis]) * t;
            }
            boxes.add(box(part));
        }
        return boxes;
    }

    /** The two half leaves of a split centre in world coordinates, the first half first. */
    public static List<AxisAlignedBB> splitBoxes(IBlockState state, TileEntityProgrammableTrapdoor leaf) {
        // Each piece gets one unsliced box, shifted by the tile's own position rather than a
        // caller-given one.
        List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
        for (double[][] piece : leaf.pieces(state, state.func_177229_b(field_176283_b) ? 1.0 : 0.0))
            boxes.add(box(piece).func_186670_a(leaf.func_174877_v()));
        return boxes;
    }

    /** Local boxes used for collision and ray tracing. */
    protected List<AxisAlignedBB> localBoxes(IBlockState state, TileEntityProgrammableTrapdoor leaf) {
        List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
        for (double[][] piece : pieces(state, leaf)) boxes.add(box(piece));
        return boxes;
    }

    /** Without a tile: a plain leaf at the bottom or top of the block, hinged on its facing edge. */
    static AxisAlignedBB plain(IBlockState state) {
        // The corner writer fills an eight-corner leaf for the state's half, facing turns and open
        // flag, and box() bounds it.
        double[][] out = new double[8][3];
        TrapdoorGeometry.writeCorners(state.func_177229_b(field_176285_M) == DoorHalf.TOP ? 2 : 0, false,
                TileEntityProgrammableTrapdoor.turns(state.func_177229_b(field_176284_a)),
                state.func_177229_b(field_176283_b) ? 1.0 : 0.0, 0.0625, 0.9375, out);
        return box(out);
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        if (leaf == null) return plain(state);
        AxisAlignedBB union = null;
        // The selection box is the union of every piece's box, so a split leaf selects as one box
        // spanning both halves.
        for (double[][] piece : pieces(state, leaf)) union = union == null ? box(piece) : union.func_111270_a(box(piece));
        return union;
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> out,
            Entity entity, boolean actual) {
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        if (leaf == null) {
            func_185492_a(pos, mask, out, plain(state));
            return;
        }
        for (AxisAlignedBB box : localBoxes(state, leaf)) {
            // Boxes are moved to world coordinates before the mask test, and an equal box from an
            // overlapping piece is added only once.
            AxisAlignedBB placed = box.func_186670_a(pos);
            if (placed.func_72326_a(mask) && !out.contains(placed)) out.add(placed);
        }
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        if (leaf == null) return func_185503_a(pos, start, end, plain(state));
        // Each box is traced on its own and the hit nearest to start, by squared distance, wins;
        // null when every box is missed.
        RayTraceResult nearest = null;
        for (AxisAlignedBB box : localBoxes(state, leaf)) {
            RayTraceResult hit = func_185503_a(pos, start, end, box);
            if (hit != null && (nearest == null
                    || start.func_72436_e(hit.field_72307_f) < start.func_72436_e(nearest.field_72307_f))) nearest = hit;
        }
        return nearest;
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing facing, float hitX, float hitY, float hitZ) {
        if (hand != EnumHand.MAIN_HAND) return false;
        ItemStack held = player.func_184586_b(hand);
        // Creative sneaking or a held configurizer takes priority over toggling. Both sides return
        // true so the click is consumed.
        if (player.field_71075_bZ.field_75098_d && player.func_70093_af()
                || !held.func_190926_b() && held.func_77973_b() == ModItems.CONFIGURIZER) {
            if (!world.field_72995_K)
                player.openGui(EvmeVel.instance, GUI, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            return true;
        }
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        // Without a tile, false lets the click fall through. With one, a player the world does not
        // let modify this position still gets true, but no toggle is sent.
        if (leaf == null) return false;
        // Only the server toggles, to the opposite of the clicked leaf's state.
        if (!world.field_72995_K && world.func_175660_a(player, pos))
            leaf.requestOpen(!state.func_177229_b(field_176283_b));
        return true;
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        // Server only: the tile joins its group first, then evaluates power with true, whereas
        // neighbour updates pass false.
        if (leaf == null || world.field_72995_K) return;
        leaf.formGroup();
        leaf.evaluatePower(true);
        // A cover starts open.
        if (leaf.isCover()) leaf.requestOpen(true);
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, net.minecraft.block.Block block, BlockPos fromPos) {
        // The parent neighbour handler is never called, so the vanilla redstone toggling does not
        // run. Power goes only through the tile, after its cached fluid geometry is dropped.
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        if (leaf != null && !world.field_72995_K) {
            leaf.fluids.invalidateGeometry();
            leaf.evaluatePower(false);
        }
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        // Must run before the parent call, which removes the tile.
        if (leaf != null && !world.field_72995_K) leaf.unlink();
        super.func_180663_b(world, pos, state);
    }

    /** One item carrying the leaf's settings. */
    public ItemStack item(TileEntityProgrammableTrapdoor leaf) {
        // A null leaf gives a bare item. Otherwise the settings go under BlockEntityTag, which
        // vanilla block placement copies into the new tile.
        ItemStack stack = new ItemStack(this);
        if (leaf != null) {
            NBTTagCompound tag = leaf.itemSettings();
            stack.func_77983_a("BlockEntityTag", tag);
        }
        return stack;
    }

    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest) {
        // Kept until the harvest so the drop can read the tile's settings.
        if (willHarvest) return true;
        return super.removedByPlayer(state, world, pos, player, willHarvest);
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity te, ItemStack stack) {
        // Only the settings-carrying item is dropped, not the vanilla drops. The block that
        // removedByPlayer kept in place is then set to air on both sides.
        if (!world.field_72995_K)
            func_180635_a(world, pos, item(te instanceof TileEntityProgrammableTrapdoor ? (TileEntityProgrammableTrapdoor) te : null));
        world.func_175698_g(pos);
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        // Pick-block gives the same settings-carrying item that a harvest drops.
        return item(leaf(world, pos));
    }
}
