// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockPressurePlateWeighted extends BlockBasePressurePlate {
    public static final PropertyInteger field_176579_a = PropertyInteger.func_177719_a("power", 0, 15);
    private final int maxWeight;

    public BlockPressurePlateWeighted(Material material, int maxWeight) { this(material, maxWeight, material.func_151565_r()); }
    protected BlockPressurePlateWeighted(Material material, int maxWeight, MapColor color) {
        super(material, color);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176579_a, 0));
        this.maxWeight = maxWeight;
    }
    @Override protected int func_180669_e(World world, BlockPos pos) {
        int n = Math.min(world.func_72872_a(Entity.class, field_185511_c.func_186670_a(pos)).size(), maxWeight);
        if (n <= 0) return 0;
        float f = (float) Math.min(maxWeight, n) / (float) maxWeight;
        return (int) Math.ceil(f * 15.0F);
    }
    @Override protected void func_185507_b(World world, BlockPos pos) { world.func_184133_a(null, pos, SoundEvents.field_187776_dp, SoundCategory.BLOCKS, 0.3F, 0.90000004F); }
    @Override protected void func_185508_c(World world, BlockPos pos) { world.func_184133_a(null, pos, SoundEvents.field_187774_do, SoundCategory.BLOCKS, 0.3F, 0.75F); }
    @Override protected int func_176576_e(IBlockState state) { return state.func_177229_b(field_176579_a); }
    @Override protected IBlockState func_176575_a(IBlockState state, int strength) { return state.func_177226_a(field_176579_a, strength); }
    @Override public int func_149738_a(World world) { return 10; }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176579_a, meta); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176579_a); }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176579_a}); }
}
