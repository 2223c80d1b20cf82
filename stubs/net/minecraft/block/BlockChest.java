// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IStringSerializable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.world.ILockableContainer;

public class BlockChest extends BlockContainer {
    public static final PropertyDirection field_176459_a = BlockHorizontal.field_185512_D;
    public enum Type { BASIC, TRAP }
    public final Type field_149956_a;

    public BlockChest(Type type) {
        super(Material.field_151575_d);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176459_a, EnumFacing.NORTH));
        this.field_149956_a = type;
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public net.minecraft.util.EnumBlockRenderType func_149645_b(IBlockState state) { return net.minecraft.util.EnumBlockRenderType.ENTITYBLOCK_ANIMATED; }
    @Override public TileEntity func_149915_a(World world, int meta) { return new TileEntityChest(); }
    public ILockableContainer func_180676_d(World world, BlockPos pos) { return func_189418_a(world, pos, false); }
    /**
     * allowBlocked is ignored and neighbours are not merged; Minecraft returns null for a blocked
     * chest unless allowBlocked, and a joined double inventory beside a matching chest.
     */
    public ILockableContainer func_189418_a(World world, BlockPos pos, boolean allowBlocked) {
        TileEntity te = world.func_175625_s(pos);
        return te instanceof TileEntityChest c ? c : null;
    }
    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state, net.minecraft.entity.EntityLivingBase placer, net.minecraft.item.ItemStack stack) {
        // Only turns the chest to face the placer; Minecraft also joins neighbouring chests and
        // takes a custom name from the stack.
        world.func_180501_a(pos, state.func_177226_a(field_176459_a, EnumFacing.func_176733_a(placer.field_70177_z).func_176734_d()), 3);
    }
    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntity te = world.func_175625_s(pos);
        if (te instanceof net.minecraft.inventory.IInventory inv) net.minecraft.inventory.InventoryHelper.func_180175_a(world, pos, inv);
        super.func_180663_b(world, pos, state);
    }
    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, net.minecraft.entity.player.EntityPlayer player, net.minecraft.util.EnumHand hand, EnumFacing facing, float x, float y, float z) {
        if (world.field_72995_K) return true;
        ILockableContainer c = func_180676_d(world, pos);
        if (c != null) player.func_71007_a(c);
        return true;
    }
    @Override public IBlockState func_176203_a(int meta) {
        EnumFacing f = EnumFacing.func_82600_a(meta);
        return func_176223_P().func_177226_a(field_176459_a, f.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.NORTH : f);
    }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176459_a).func_176745_a(); }
    @Override public IBlockState func_185499_a(IBlockState state, net.minecraft.util.Rotation rot) { return state.func_177226_a(field_176459_a, rot.func_185831_a(state.func_177229_b(field_176459_a))); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176459_a}); }
}
