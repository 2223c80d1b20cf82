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
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IStringSerializable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockDoor extends Block {
    public static final PropertyDirection field_176520_a = BlockHorizontal.field_185512_D;
    public static final PropertyBool field_176519_b = PropertyBool.func_177716_a("open");
    public static final PropertyEnum<EnumHingePosition> field_176521_M = PropertyEnum.func_177709_a("hinge", EnumHingePosition.class);
    public static final PropertyBool field_176522_N = PropertyBool.func_177716_a("powered");
    public static final PropertyEnum<EnumDoorHalf> field_176523_O = PropertyEnum.func_177709_a("half", EnumDoorHalf.class);

    public enum EnumDoorHalf implements IStringSerializable { UPPER, LOWER; public String func_176610_l() { return this == UPPER ? "upper" : "lower"; } @Override public String toString() { return func_176610_l(); } }
    public enum EnumHingePosition implements IStringSerializable { LEFT, RIGHT; public String func_176610_l() { return this == LEFT ? "left" : "right"; } @Override public String toString() { return func_176610_l(); } }

    public BlockDoor(Material material) {
        super(material);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176520_a, EnumFacing.NORTH).func_177226_a(field_176519_b, false)
                .func_177226_a(field_176521_M, EnumHingePosition.LEFT).func_177226_a(field_176522_N, false).func_177226_a(field_176523_O, EnumDoorHalf.LOWER));
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (state.func_177229_b(field_176523_O) == EnumDoorHalf.LOWER) {
            IBlockState up = world.func_180495_p(pos.func_177984_a());
            if (up.func_177230_c() == this) state = state.func_177226_a(field_176521_M, up.func_177229_b(field_176521_M)).func_177226_a(field_176522_N, up.func_177229_b(field_176522_N));
        } else {
            IBlockState down = world.func_180495_p(pos.func_177977_b());
            if (down.func_177230_c() == this) state = state.func_177226_a(field_176520_a, down.func_177229_b(field_176520_a)).func_177226_a(field_176519_b, down.func_177229_b(field_176519_b));
        }
        return state;
    }
    /**
     * Unlike Minecraft's, this sets the open flag on the lower half and marks the range for
     * re-render but plays no open or close sound event.
     */
    public void func_176512_a(World world, BlockPos pos, boolean open) {
        IBlockState s = world.func_180495_p(pos);
        if (s.func_177230_c() != this) return;
        BlockPos lower = s.func_177229_b(field_176523_O) == EnumDoorHalf.LOWER ? pos : pos.func_177977_b();
        IBlockState ls = pos == lower ? s : world.func_180495_p(lower);
        if (ls.func_177230_c() == this && ls.func_177229_b(field_176519_b) != open) {
            world.func_180501_a(lower, ls.func_177226_a(field_176519_b, open), 10);
            world.func_175704_b(lower, pos);
        }
    }
    /**
     * Plays no door sound after toggling, unlike Minecraft, which fires its open or close sound
     * event here.
     */
    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, net.minecraft.entity.player.EntityPlayer player, net.minecraft.util.EnumHand hand, EnumFacing facing, float x, float y, float z) {
        if (field_149764_J == Material.field_151573_f) return false;
        BlockPos lower = state.func_177229_b(field_176523_O) == EnumDoorHalf.LOWER ? pos : pos.func_177977_b();
        IBlockState ls = pos.equals(lower) ? state : world.func_180495_p(lower);
        if (ls.func_177230_c() != this) return false;
        world.func_180501_a(lower, ls.func_177231_a(field_176519_b), 10);
        world.func_175704_b(lower, pos);
        return true;
    }
    @Override public IBlockState func_185499_a(IBlockState state, net.minecraft.util.Rotation rot) {
        return state.func_177229_b(field_176523_O) != EnumDoorHalf.LOWER ? state : state.func_177226_a(field_176520_a, rot.func_185831_a(state.func_177229_b(field_176520_a)));
    }
    @Override public IBlockState func_176203_a(int meta) {
        return (meta & 8) > 0
                ? func_176223_P().func_177226_a(field_176523_O, EnumDoorHalf.UPPER).func_177226_a(field_176521_M, (meta & 1) > 0 ? EnumHingePosition.RIGHT : EnumHingePosition.LEFT).func_177226_a(field_176522_N, (meta & 2) > 0)
                : func_176223_P().func_177226_a(field_176523_O, EnumDoorHalf.LOWER).func_177226_a(field_176520_a, EnumFacing.func_176731_b(meta & 3).func_176735_f()).func_177226_a(field_176519_b, (meta & 4) > 0);
    }
    @Override public int func_176201_c(IBlockState state) {
        int i = 0;
        if (state.func_177229_b(field_176523_O) == EnumDoorHalf.UPPER) {
            i |= 8;
            if (state.func_177229_b(field_176521_M) == EnumHingePosition.RIGHT) i |= 1;
            if (state.func_177229_b(field_176522_N)) i |= 2;
        } else {
            i |= state.func_177229_b(field_176520_a).func_176746_e().func_176736_b();
            if (state.func_177229_b(field_176519_b)) i |= 4;
        }
        return i;
    }
    public static boolean func_176514_f(IBlockAccess world, BlockPos pos) { return (func_176515_e(world, pos) & 4) != 0; }
    /**
     * Combines differently from Minecraft, which packs the lower half's facing and open bits with
     * the upper half's hinge and powered bits. Here the block's own meta is ORed with the meta of
     * its actual state. The upper half's meta never encodes open, so func_176514_f at an upper
     * half gives false even when the door is open, where Minecraft reads open from the lower half.
     */
    public static int func_176515_e(IBlockAccess world, BlockPos pos) {
        IBlockState s = world.func_180495_p(pos);
        return s.func_177230_c().func_176201_c(s) | s.func_177230_c().func_176201_c(s.func_185899_b(world, pos));
    }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176523_O, field_176520_a, field_176519_b, field_176521_M, field_176522_N}); }
}
