/*
 * Runs the navigation table block, which draws its connection count and chip flag from its tile
 * entity at render time. Placing, removing or changing a neighbouring table makes
 * NavigationAssemblies regroup the tables around the position, while other neighbour changes make
 * the tile sample its input. A click is offered in order to the module slot, to the table
 * interaction and then to the token slot of the table returned by reader(). Breaking ejects the
 * module and drops tokens before the block goes, and regrouping runs after it is gone.
 */
package com.evmevel.blocks;

import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationInteractions;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationModuleSlot;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockNavigationTable extends BlockVandorDirectional {
    /**
     * Both values default to 0 and false here and are filled from the tile by renderState when the
     * block is drawn.
     */
    public static final PropertyInteger CONNECTIONS = PropertyInteger.func_177719_a("connections", 0, 15);
    public static final PropertyBool CHIP = PropertyBool.func_177716_a("chip");
    public final NavigationLayout.Kind kind;

    public BlockNavigationTable(String name, NavigationLayout.Kind kind) {
        super(name);
        this.kind = kind;
        // Light opacity 0 lets light pass through the table.
        func_149713_g(0);
        func_180632_j(func_176223_P().func_177226_a(CONNECTIONS, 0)
                .func_177226_a(CHIP, false));
    }

    @Override protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[]{FACING, CONNECTIONS, CHIP});
    }

    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityNavigationTable
                ? ((TileEntityNavigationTable) tile).renderState(state) : state;
    }

    @Override public boolean hasTileEntity(IBlockState state) { return true; }
    @Override public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityNavigationTable();
    }

    public boolean func_149662_c(IBlockState state) { return false; }
    public boolean func_149686_d(IBlockState state) { return false; }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The box is a full block wide and 0.875 (14/16) high.
        return new AxisAlignedBB(0, 0, 0, 1, 0.875D, 1);
    }

    @Override public void func_176213_c(World world, BlockPos pos, IBlockState state) {
        NavigationAssemblies.around(world, pos);
    }

    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos,
            Block neighbor, BlockPos fromPos) {
        // Only a neighbouring table triggers regrouping; any other neighbour only makes this table
        // sample its input.
        if (neighbor instanceof BlockNavigationTable) NavigationAssemblies.around(world, pos);
        else if (world.func_175625_s(pos) instanceof TileEntityNavigationTable) {
            ((TileEntityNavigationTable) world.func_175625_s(pos)).sampleInput();
        }
    }

    /**
     * The module is ejected and tokens dropped while the tile still exists; regrouping runs after
     * the parent removal, so the neighbours no longer see this table.
     */
    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        if (world.func_175625_s(pos) instanceof TileEntityNavigationTable) {
            ((TileEntityNavigationTable) world.func_175625_s(pos)).ejectModule();
        }
        TokenSlotInteractions.drop(world, pos);
        super.func_180663_b(world, pos, state);
        NavigationAssemblies.around(world, pos);
    }

    @Override public void func_180650_b(World world, BlockPos pos, IBlockState state, Random random) {
        TokenSlotInteractions.tick(world, pos);
    }

    /**
     * The table gives no redstone power on any side.
     */
    public boolean func_149744_f(IBlockState state) { return false; }
    @Override public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return 0;
    }
    @Override public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return 0;
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
            EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        TileEntity tile = world.func_175625_s(pos);
        if (!(tile instanceof TileEntityNavigationTable)) return false;
        // Each handler that consumes the click stops the chain, so the module slot takes priority
        // over the table interaction and the token slot.
        if (NavigationModuleSlot.activate((TileEntityNavigationTable) tile, player, hand)) return true;
        if (NavigationInteractions.table((TileEntityNavigationTable) tile, player, hand)) return true;
        TileEntityNavigationTable reader = ((TileEntityNavigationTable) tile).reader();
        // With no reader table the token slot cannot be reached and the click is left unhandled.
        if (reader == null) return false;
        // The token slot is reached by sneaking, with a configurizer, or through a mounted component.
        if (!player.func_70093_af() && player.func_184586_b(hand).func_77973_b() != ModItems.CONFIGURIZER
                && (reader.mount() == null || !reader.mount().hit(player)
                && !reader.accepts(player.func_184586_b(hand)))) return false;
        // Without sneaking or a configurizer, the token slot is reached only through a mount that
        // the player hit or that accepts the held item; with no mount the earlier check returns
        // false.
        return TokenSlotInteractions.activate(reader, player, hand);
    }
}
