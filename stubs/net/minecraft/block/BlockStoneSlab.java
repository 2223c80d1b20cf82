// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** A half slab (with its top or bottom half) or the double slab; the wooden slab shares it. */
public class BlockStoneSlab extends BlockSlab {
    private final boolean isDouble;

    public BlockStoneSlab(boolean isDouble) {
        super(Material.field_151576_e);
        this.isDouble = isDouble;
        field_149787_q = isDouble;
        IBlockState s = field_176227_L.func_177621_b();
        if (!isDouble) s = s.func_177226_a(field_176554_a, EnumBlockHalf.BOTTOM);
        func_180632_j(s);
    }
    @Override public boolean func_176552_j() { return isDouble; }
    /**
     * Ignores meta and gives the block's own key; Minecraft's stone slab adds the variant name.
     */
    @Override public String func_150002_b(int meta) { return func_149739_a(); }
    @Override public IProperty<?> func_176551_l() { return field_176554_a; }
    @Override public Comparable<?> func_185674_a(ItemStack stack) { return EnumBlockHalf.BOTTOM; }
    /**
     * Reads only the half from bit 8; Minecraft's stone slab also reads a stone variant from the
     * low three bits.
     */
    @Override public IBlockState func_176203_a(int meta) { return isDouble ? func_176223_P() : func_176223_P().func_177226_a(field_176554_a, (meta & 8) == 0 ? EnumBlockHalf.BOTTOM : EnumBlockHalf.TOP); }
    @Override public int func_176201_c(IBlockState s) { return !isDouble && s.func_177229_b(field_176554_a) == EnumBlockHalf.TOP ? 8 : 0; }
    /** A half slab placed against a block's underside, or the upper half of a side, takes the top half. */
    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        IBlockState s = func_176203_a(meta);
        return isDouble || facing != EnumFacing.DOWN && (facing == EnumFacing.UP || hitY <= 0.5F) ? s : s.func_177226_a(field_176554_a, EnumBlockHalf.TOP);
    }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176554_a}); }
}
