// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import java.util.List;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockPressurePlate extends BlockBasePressurePlate {
    public enum Sensitivity { EVERYTHING, MOBS }
    public static final PropertyBool field_176580_a = PropertyBool.func_177716_a("powered");
    private final Sensitivity sensitivity;

    public BlockPressurePlate(Material material, Sensitivity sensitivity) {
        super(material);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176580_a, false));
        this.sensitivity = sensitivity;
    }
    @Override protected int func_176576_e(IBlockState state) { return state.func_177229_b(field_176580_a) ? 15 : 0; }
    @Override protected IBlockState func_176575_a(IBlockState state, int strength) { return state.func_177226_a(field_176580_a, strength > 0); }
    @Override protected void func_185507_b(World world, BlockPos pos) {
        world.func_184133_a(null, pos, field_149764_J == Material.field_151575_d ? SoundEvents.field_187895_gX : SoundEvents.field_187776_dp, SoundCategory.BLOCKS, 0.3F, 0.8F);
    }
    @Override protected void func_185508_c(World world, BlockPos pos) {
        world.func_184133_a(null, pos, field_149764_J == Material.field_151575_d ? SoundEvents.field_187893_gW : SoundEvents.field_187774_do, SoundCategory.BLOCKS, 0.3F, 0.7F);
    }
    @Override protected int func_180669_e(World world, BlockPos pos) {
        AxisAlignedBB box = field_185511_c.func_186670_a(pos);
        List<? extends Entity> list = sensitivity == Sensitivity.EVERYTHING ? world.func_72839_b(null, box) : world.func_72872_a(EntityLivingBase.class, box);
        for (Entity e : list) if (!e.func_145773_az()) return 15;
        return 0;
    }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176580_a, meta == 1); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176580_a) ? 1 : 0; }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176580_a}); }
}
