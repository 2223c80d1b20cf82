// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class ItemBlock extends Item {
    protected final Block field_150939_a;

    public ItemBlock(Block block) {
        this.field_150939_a = block;
        // Vanilla fills this map at registration; here the first ItemBlock constructed for a block
        // wins.
        if (block != null) BLOCK_TO_ITEM.putIfAbsent(block, this);
    }
    public Block func_179223_d() { return field_150939_a; }
    @Override public String func_77667_c(ItemStack stack) { return field_150939_a.func_149739_a(); }
    @Override public String func_77658_a() { return field_150939_a.func_149739_a(); }
    @Override public CreativeTabs func_77640_w() { return field_150939_a.func_149708_J(); }
    @Override public CreativeTabs[] getCreativeTabs() { CreativeTabs t = func_77640_w(); return t == null ? new CreativeTabs[0] : new CreativeTabs[] {t}; }
    @Override public Item func_77637_a(CreativeTabs tab) { field_150939_a.func_149647_a(tab); return this; }
    @Override public void func_150895_a(CreativeTabs tab, net.minecraft.util.NonNullList<ItemStack> items) { if (func_194125_a(tab)) field_150939_a.func_149666_a(tab, items); }

    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        IBlockState there = world.func_180495_p(pos);
        if (!there.func_177230_c().func_176200_f(world, pos)) pos = pos.func_177972_a(facing);
        ItemStack stack = player.func_184586_b(hand);
        if (stack.func_190926_b() || !player.func_175151_a(pos, facing, stack) || !world.func_190527_a(field_150939_a, pos, false, facing, null))
            return EnumActionResult.FAIL;
        int meta = func_77647_b(stack.func_77960_j());
        IBlockState state = field_150939_a.getStateForPlacement(world, pos, facing, hitX, hitY, hitZ, meta, player, hand);
        // Vanilla plays the place sound and returns SUCCESS even when placeBlockAt fails; here
        // failure gives FAIL.
        if (!placeBlockAt(stack, player, world, pos, facing, hitX, hitY, hitZ, state)) return EnumActionResult.FAIL;
        stack.func_190918_g(1);
        return EnumActionResult.SUCCESS;
    }
    /**
     * Vanilla treats a replaceable snow layer as an upward hit in place; that case is missing
     * here.
     */
    public boolean func_179222_a(World world, BlockPos pos, EnumFacing side, EntityPlayer player, ItemStack stack) {
        if (!world.func_180495_p(pos).func_177230_c().func_176200_f(world, pos)) pos = pos.func_177972_a(side);
        return world.func_190527_a(field_150939_a, pos, false, side, null);
    }
    public boolean placeBlockAt(ItemStack stack, EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, IBlockState newState) {
        if (!world.func_180501_a(pos, newState, 11)) return false;
        IBlockState state = world.func_180495_p(pos);
        if (state.func_177230_c() == field_150939_a) {
            func_179224_a(world, player, pos, stack);
            field_150939_a.func_180633_a(world, pos, state, player, stack);
        }
        return true;
    }
    public static boolean func_179224_a(World world, EntityPlayer player, BlockPos pos, ItemStack stack) {
        NBTTagCompound data = stack.func_179543_a("BlockEntityTag");
        if (data == null) return false;
        // Vanilla also stops without a server and refuses operator-only tile data from
        // non-operators; neither check is made here.
        TileEntity tile = world.func_175625_s(pos);
        if (tile == null) return false;
        NBTTagCompound merged = tile.func_189515_b(new NBTTagCompound()), before = merged.func_74737_b();
        merged.func_179237_a(data);
        merged.func_74768_a("x", pos.func_177958_n()); merged.func_74768_a("y", pos.func_177956_o()); merged.func_74768_a("z", pos.func_177952_p());
        if (merged.equals(before)) return false;
        tile.func_145839_a(merged);
        tile.func_70296_d();
        return true;
    }
    @Override
    public void func_77624_a(ItemStack stack, World world, java.util.List<String> tooltip, net.minecraft.client.util.ITooltipFlag flag) {
        field_150939_a.addInformation(stack, world, tooltip, flag);
    }
}
