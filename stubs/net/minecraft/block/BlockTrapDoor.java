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

public class BlockTrapDoor extends Block {
    public static final PropertyDirection field_176284_a = BlockHorizontal.field_185512_D;
    public static final PropertyBool field_176283_b = PropertyBool.func_177716_a("open");
    public static final PropertyEnum<DoorHalf> field_176285_M = PropertyEnum.func_177709_a("half", DoorHalf.class);
    public enum DoorHalf implements IStringSerializable { TOP("top"), BOTTOM("bottom"); private final String n; DoorHalf(String n) { this.n = n; } public String func_176610_l() { return n; } @Override public String toString() { return n; } }

    /**
     * Has no neighbour-change handling, so redstone never opens or closes it as it does in
     * Minecraft.
     */
    public BlockTrapDoor(Material material) {
        super(material);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176284_a, EnumFacing.NORTH).func_177226_a(field_176283_b, false).func_177226_a(field_176285_M, DoorHalf.BOTTOM));
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    /**
     * Toggles open and stores it with flag 2 but plays no sound, where Minecraft's trapdoor also
     * plays its open or close sound.
     */
    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, net.minecraft.entity.player.EntityPlayer player, net.minecraft.util.EnumHand hand, EnumFacing facing, float x, float y, float z) {
        if (field_149764_J == Material.field_151573_f) return false;
        world.func_180501_a(pos, state.func_177231_a(field_176283_b), 2);
        return true;
    }
    /**
     * Unlike Minecraft, placement never starts open when the spot is powered; the facing and half
     * rules otherwise match.
     */
    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, net.minecraft.entity.EntityLivingBase placer) {
        IBlockState s = func_176223_P();
        if (facing.func_176740_k().func_176722_c())
            return s.func_177226_a(field_176284_a, facing).func_177226_a(field_176283_b, false).func_177226_a(field_176285_M, hitY > 0.5F ? DoorHalf.TOP : DoorHalf.BOTTOM);
        return s.func_177226_a(field_176284_a, placer.func_174811_aO().func_176734_d()).func_177226_a(field_176283_b, false)
                .func_177226_a(field_176285_M, facing == EnumFacing.UP ? DoorHalf.BOTTOM : DoorHalf.TOP);
    }
    @Override public IBlockState func_176203_a(int meta) {
        EnumFacing f = switch (meta & 3) { case 0 -> EnumFacing.NORTH; case 1 -> EnumFacing.SOUTH; case 2 -> EnumFacing.WEST; default -> EnumFacing.EAST; };
        return func_176223_P().func_177226_a(field_176284_a, f).func_177226_a(field_176283_b, (meta & 4) != 0).func_177226_a(field_176285_M, (meta & 8) == 0 ? DoorHalf.BOTTOM : DoorHalf.TOP);
    }
    @Override public int func_176201_c(IBlockState state) {
        int i = switch (state.func_177229_b(field_176284_a)) { case NORTH -> 0; case SOUTH -> 1; case WEST -> 2; default -> 3; };
        if (state.func_177229_b(field_176283_b)) i |= 4;
        if (state.func_177229_b(field_176285_M) == DoorHalf.TOP) i |= 8;
        return i;
    }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176284_a, field_176283_b, field_176285_M}); }
}
