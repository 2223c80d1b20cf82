/*
 * Drives a directional appliance block whose TileEntityChipAppliance holds inventory slots and
 * reacts to redstone and clicks. Clicks are mapped onto two square regions on the front face, a
 * chip slot and a button, each described by a MachineMountSurface. The scanner variant adds a
 * top-face area that swaps one item in slot 1 by hand. Clicks that hit none of these open GUI 22.
 * Contents spill as item drops when the block breaks, except while VehicleTransfer reports the
 * world as mutating.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityChipAppliance;
import com.evmevel.vehicle.VehicleTransfer;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class BlockChipAppliance extends BlockVandorDirectional {
    /**
     * Passed into each new tile entity and also enables the top-face slot interaction.
     */
    private final boolean scanner;

    public BlockChipAppliance(String name, boolean scanner) {
        super(name);
        this.scanner = scanner;
    }

    @Override public boolean hasTileEntity(IBlockState state) { return true; }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityChipAppliance(scanner);
    }

    public boolean scanner() { return scanner; }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
        // Only the server reacts, and only while this position is loaded, so the tile is not
        // loaded just to handle a redstone change.
        if (!world.field_72995_K && world.func_175668_a(pos, false)) {
            TileEntity raw = world.func_175625_s(pos);
            if (raw instanceof TileEntityChipAppliance) ((TileEntityChipAppliance)raw).redstoneChanged();
        }
    }

    public static MachineMountSurface front(TileEntityChipAppliance tile, boolean button) {
        EnumFacing facing = tile.func_145831_w().func_180495_p(tile.func_174877_v()).func_177229_b(FACING);
        // Points are given in the block's local frame on the front face and rotated to the facing.
        // The button sits at x 0.25 and the chip slot at 0.75, both at height 0.75, and z -0.015
        // places them just outside the face.
        Vec3d point = MachineMountSurface.rotate(new Vec3d(button ? 0.25 : 0.75, 0.75, -0.015), facing, 1D, 1D);
        return new MachineMountSurface(point, facing, button ? 0.20 : 0.375, button ? 0.20 : 0.375);
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer actor, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityChipAppliance)) return false;
        TileEntityChipAppliance tile = (TileEntityChipAppliance)raw;
        // Players the inventory rejects get no interaction at all, not even the GUI.
        if (!tile.func_70300_a(actor)) return false;
        // Sneaking or holding the CONFIGURIZER skips the surface regions and goes straight to the
        // GUI.
        if (!actor.func_70093_af() && actor.func_184586_b(hand).func_77973_b() != ModItems.CONFIGURIZER) {
            EnumFacing facing = state.func_177229_b(FACING);
            MachineMountSurface chip = front(tile, false), button = front(tile, true);
            Vec3d hit = new Vec3d(hitX, hitY, hitZ);
            if (side == facing && near(hit, chip)) return TokenSlotInteractions.activate(tile, actor, hand);
            if (side == facing && near(hit, button)) {
                if (!world.field_72995_K) tile.activate(actor);
                return true;
            }
            // The scanner's top area is the central square from 0.125 to 0.875 on both horizontal
            // axes of the upper face.
            if (scanner && side == EnumFacing.UP && hitX >= 0.125 && hitX <= 0.875
                    && hitZ >= 0.125 && hitZ <= 0.875) {
                if (!world.field_72995_K) {
                    ItemStack held = actor.func_184586_b(hand);
                    if (held.func_190926_b()) {
                        // With an empty hand, slot 1 is emptied into the player's inventory, and
                        // anything that does not fit is dropped at the player.
                        ItemStack original = tile.func_70304_b(1);
                        if (!actor.field_71071_by.func_70441_a(original) && !original.func_190926_b()) actor.func_71019_a(original, false);
                    } else if (tile.func_70301_a(1).func_190926_b() && tile.func_94041_b(1, held)) {
                        ItemStack original = held.func_77946_l();
                        original.func_190920_e(1);
                        tile.func_70299_a(1, original);
                        if (!actor.field_71075_bZ.field_75098_d) held.func_190918_g(1);
                    }
                }
                return true;
            }
        }
        if (!world.field_72995_K) actor.openGui(EvmeVel.instance, 22, world,
                pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }

    private static boolean near(Vec3d hit, MachineMountSurface surface) {
        // The hit offset is projected onto the surface's u and v axes and compared with half of
        // each extent. A 0.375 square accepts offsets up to 0.1875 on each axis.
        Vec3d offset = hit.func_178788_d(surface.center);
        return Math.abs(offset.func_72430_b(surface.u)) <= surface.width / 2.0
                && Math.abs(offset.func_72430_b(surface.v)) <= surface.height / 2.0;
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // Slot contents drop at the block center only on the server and only while no vehicle
        // transfer is rewriting the world.
        if (!world.field_72995_K && !VehicleTransfer.isMutating(world)) {
            TileEntity raw = world.func_175625_s(pos);
            if (raw instanceof TileEntityChipAppliance) {
                TileEntityChipAppliance tile = (TileEntityChipAppliance)raw;
                for (int i = 0; i < tile.func_70302_i_(); i++) {
                    ItemStack stack = tile.func_70304_b(i);
                    if (!stack.func_190926_b()) InventoryHelper.func_180173_a(world,
                            pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5,
                            pos.func_177952_p() + 0.5, stack);
                }
            }
        }
        super.func_180663_b(world, pos, state);
    }
}
