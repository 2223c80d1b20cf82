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

public class BlockLever extends Block {
    public static final PropertyEnum<EnumOrientation> field_176360_a = PropertyEnum.func_177709_a("facing", EnumOrientation.class);
    public static final PropertyBool field_176359_b = PropertyBool.func_177716_a("powered");
    public enum EnumOrientation implements IStringSerializable {
        DOWN_X(0, "down_x", EnumFacing.DOWN), EAST(1, "east", EnumFacing.EAST), WEST(2, "west", EnumFacing.WEST), SOUTH(3, "south", EnumFacing.SOUTH),
        NORTH(4, "north", EnumFacing.NORTH), UP_Z(5, "up_z", EnumFacing.UP), UP_X(6, "up_x", EnumFacing.UP), DOWN_Z(7, "down_z", EnumFacing.DOWN);
        private final int meta; private final String n; private final EnumFacing facing;
        EnumOrientation(int meta, String n, EnumFacing facing) { this.meta = meta; this.n = n; this.facing = facing; }
        public int func_176855_a() { return meta; }
        public EnumFacing func_176852_c() { return facing; }
        public static EnumOrientation func_176853_a(int meta) { return values()[meta & 7]; }
        public static EnumOrientation func_176856_a(EnumFacing clicked, EnumFacing entityFacing) {
            switch (clicked) {
                case DOWN: return entityFacing.func_176740_k() == EnumFacing.Axis.X ? DOWN_X : DOWN_Z;
                case UP: return entityFacing.func_176740_k() == EnumFacing.Axis.X ? UP_X : UP_Z;
                case NORTH: return NORTH;
                case SOUTH: return SOUTH;
                case WEST: return WEST;
                default: return EAST;
            }
        }
        public String func_176610_l() { return n; }
        @Override public String toString() { return n; }
    }
    public BlockLever() {
        super(Material.field_151594_q);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176360_a, EnumOrientation.NORTH).func_177226_a(field_176359_b, false));
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public net.minecraft.util.math.AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) { return field_185506_k; }
    /**
     * Plays no click sound, unlike Minecraft's lever, which plays one between storing the toggled
     * state and notifying neighbours.
     */
    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, net.minecraft.entity.player.EntityPlayer player, net.minecraft.util.EnumHand hand, EnumFacing facing, float x, float y, float z) {
        if (world.field_72995_K) return true;
        state = state.func_177231_a(field_176359_b);
        world.func_180501_a(pos, state, 3);
        world.func_175685_c(pos, this, false);
        world.func_175685_c(pos.func_177972_a(state.func_177229_b(field_176360_a).func_176852_c().func_176734_d()), this, false);
        return true;
    }
    /**
     * Takes the clicked face as is, without Minecraft's check that the lever can attach there or
     * its fallback search over the other sides.
     */
    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, net.minecraft.entity.EntityLivingBase placer) {
        return func_176223_P().func_177226_a(field_176359_b, false).func_177226_a(field_176360_a, EnumOrientation.func_176856_a(facing, placer.func_174811_aO()));
    }
    @Override public boolean func_149744_f(IBlockState state) { return true; }
    @Override public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return state.func_177229_b(field_176359_b) ? 15 : 0; }
    @Override public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return !state.func_177229_b(field_176359_b) ? 0 : state.func_177229_b(field_176360_a).func_176852_c() == side ? 15 : 0;
    }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176360_a, EnumOrientation.func_176853_a(meta & 7)).func_177226_a(field_176359_b, (meta & 8) > 0); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176360_a).func_176855_a() | (state.func_177229_b(field_176359_b) ? 8 : 0); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176360_a, field_176359_b}); }
}
