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

public class BlockRedstoneWire extends Block {
    /**
     * Only power is kept; Minecraft's wire state also has four side-connection properties.
     */
    public static final PropertyInteger field_176351_O = PropertyInteger.func_177719_a("power", 0, 15);
    public BlockRedstoneWire() {
        super(Material.field_151594_q);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(field_176351_O, 0));
    }
    @Override public IBlockState func_176203_a(int meta) { return func_176223_P().func_177226_a(field_176351_O, Math.max(0, Math.min(15, meta + 0))); }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(field_176351_O) - 0; }
    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[] {field_176351_O}); }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
}
