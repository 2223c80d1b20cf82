/*
 * Ties a TileEntityVehicleController to a directional block and gives it two actions on the side
 * where field_72995_K is false. Placement records the placing player's func_110124_au as owner
 * once. A main-hand click either opens GUI_PILOT_MODES at the block's coordinates when the held
 * item is ModItems.CONFIGURIZER, or asks VehicleService.previewController to preview for the
 * player.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehicleService;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * The vehicle controller: the block a vehicle is scanned from and driven through. The first
 * player to place it owns it; a click previews the vehicle, a Configurizer click opens its modes.
 */
public class BlockVehicleController extends BlockVandorDirectional {
    public BlockVehicleController() {
        super("vehicle_controller");
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityVehicleController();
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // The owner is assigned only when field_72995_K is false, the placer is a player and the
        // tile is a TileEntityVehicleController with no owner yet; any other placer leaves owner
        // null.
        TileEntity tile = world.func_175625_s(pos);
        // Only the first placer owns the controller.
        if (!world.field_72995_K && placer instanceof EntityPlayer && tile instanceof TileEntityVehicleController
                && ((TileEntityVehicleController) tile).owner == null) {
            ((TileEntityVehicleController) tile).owner = placer.func_110124_au();
            // func_70296_d is called only on the branch that just wrote the owner.
            tile.func_70296_d();
        }
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Off-hand clicks return false, so only the main-hand click is handled.
        if (hand != EnumHand.MAIN_HAND) return false;
        // When field_72995_K is set the click is reported as handled without acting, so the GUI
        // and the preview start only from the other side.
        if (world.field_72995_K) return true;
        // The Configurizer check wins over the preview; any other held item, including an empty
        // hand, previews.
        if (player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER) {
            player.openGui(EvmeVel.instance, GuiHandler.GUI_PILOT_MODES, world, pos.func_177958_n(), pos.func_177956_o(),
                    pos.func_177952_p());
        } else if (player instanceof EntityPlayerMP && !player.func_175149_v()) {
            VehicleService.previewController((EntityPlayerMP) player, pos);
        }
        return true;
    }
}
