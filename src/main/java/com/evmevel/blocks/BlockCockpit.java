/*
 * Pilot-seat block that hands its placement, shape, collision boxes, ray hits, activation and
 * removal to CockpitAssembly at the block's position. A TileEntityCockpit built from the design
 * string holds the data for each block. The design string also picks the facing rule used at
 * placement. Signal output comes from TransmitterSlots and is the same on every side, and each
 * drop carries the tile entity's saved tag.
 */
package com.evmevel.blocks;

import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityCockpit;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockCockpit extends BlockPilotSeat {
    /**
     * Passed to the parent and to each new tile entity; only the exact value "cockpit" selects the
     * along-player facing rule.
     */
    public final String design;

    public BlockCockpit(String design) {
        super(design);
        this.design = design;
    }

    public boolean func_149744_f(IBlockState state) {
        return true;
    }

    @Override
    public int func_180656_a(IBlockState state, IBlockAccess w, BlockPos p, EnumFacing side) {
        // The side is ignored, so every face reports the same level read at this position.
        return TransmitterSlots.localOutput(w, p);
    }

    @Override
    public int func_176211_b(IBlockState state, IBlockAccess w, BlockPos p, EnumFacing side) {
        // Delegates to func_180656_a, so both signal queries give the same level for any side.
        return func_180656_a(state, w, p, side);
    }

    @Override
    public IBlockState func_180642_a(World w, BlockPos p, EnumFacing s, float x, float y, float z, int meta,
            EntityLivingBase pl) {
        // A design of "cockpit" takes its facing from alongPlayer; any other design, such as
        // "canopy", takes it from towardPlayer.
        return func_176223_P().func_177226_a(FACING, design.equals("cockpit") ? DirectionalPlacement.alongPlayer(pl) : DirectionalPlacement.towardPlayer(pl));
    }

    @Override
    public TileEntity createTileEntity(World w, IBlockState state) {
        return new TileEntityCockpit(design);
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess w, BlockPos p) {
        // Returns the stored state unchanged, without adding any properties that depend on
        // neighbours.
        return state;
    }

    @Override
    public void func_189540_a(IBlockState state, World w, BlockPos p, Block neighbor, BlockPos fromPos) {
        // Any neighbour change, whatever block or position it comes from, asks CockpitAssembly to
        // restore the structure above.
        CockpitAssembly.restoreAbove(w, p);
    }

    @Override
    public void func_180633_a(World w, BlockPos p, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        // The assembly is installed only when w.field_72995_K is false; a placer that is not a
        // player is passed as null.
        if (!w.field_72995_K) {
            CockpitAssembly.install(w, p, placer instanceof EntityPlayer ? (EntityPlayer) placer : null);
        }
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) {
        return CockpitAssembly.bounds(source, pos);
    }

    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess w, BlockPos p) {
        return null;
    }

    @Override
    public void func_185477_a(IBlockState state, World w, BlockPos p, AxisAlignedBB queryBox,
            List<AxisAlignedBB> boxes, Entity entity, boolean isActual) {
        // CockpitAssembly fills the boxes for this position; the entity and isActual arguments are
        // not used.
        CockpitAssembly.collision(w, p, queryBox, boxes);
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World w, BlockPos p, Vec3d start, Vec3d end) {
        return CockpitAssembly.ray(w, p, start, end);
    }

    @Override
    public boolean func_180639_a(World w, BlockPos p, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing side, float x, float y, float z) {
        return CockpitAssembly.activate(w, p, player, hand);
    }

    @Override
    public void func_180663_b(World w, BlockPos p, IBlockState state) {
        // Removes the assembly using the facing of the state being broken, before the parent's own
        // handling runs.
        CockpitAssembly.remove(w, p, state.func_177229_b(FACING));
        super.func_180663_b(w, p, state);
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess w, BlockPos p, IBlockState state, int fortune) {
        // Exactly one stack of this block is added; the tag is attached only when the tile entity
        // at p is a TileEntityCockpit.
        ItemStack item = new ItemStack(this);
        TileEntity t = w.func_175625_s(p);
        if (t instanceof TileEntityCockpit) {
            item.func_77983_a("BlockEntityTag", t.func_189515_b(new NBTTagCompound()));
        }
        drops.add(item);
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World w, BlockPos p, EntityPlayer player) {
        NonNullList<ItemStack> drops = NonNullList.func_191196_a();
        // Fortune 0 is used, and because getDrops always adds one item, index 0 exists and the
        // picked stack has the same tag as a drop.
        getDrops(drops, w, p, state, 0);
        return (ItemStack) drops.get(0);
    }
}
