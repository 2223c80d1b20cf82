// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

public class FluidUtil {
    public static IFluidHandlerItem getFluidHandler(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) return null;
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(1);
        return copy.getCapability(CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY, null);
    }

    public static IFluidHandler getFluidHandler(World world, BlockPos pos, EnumFacing side) {
        // Only a tile entity's capability is looked up in this stub; Forge's FluidUtil also wraps
        // fluid blocks and vanilla liquids standing at the position.
        TileEntity tile = world.func_175625_s(pos);
        return tile == null ? null : tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side);
    }

    public static FluidStack getFluidContained(ItemStack stack) {
        IFluidHandlerItem handler = getFluidHandler(stack);
        return handler == null ? null : handler.drain(Integer.MAX_VALUE, false);
    }

    /** The full bucket of the fluid: vanilla's water and lava buckets, else the universal bucket of a fluid given one. */
    public static ItemStack getFilledBucket(FluidStack stack) {
        // The vanilla water and lava buckets come back here even for a stack that carries a tag;
        // Forge returns them only for a stack without one.
        if (stack.getFluid() == FluidRegistry.WATER) return new ItemStack(net.minecraft.init.Items.field_151131_as);
        if (stack.getFluid() == FluidRegistry.LAVA) return new ItemStack(net.minecraft.init.Items.field_151129_at);
        if (!FluidRegistry.hasBucket(stack.getFluid())) return ItemStack.field_190927_a;
        ItemStack bucket = new ItemStack(FluidRegistry.universalBucket);
        bucket.func_77982_d(new FluidStack(stack, 1000).writeToNBT(new net.minecraft.nbt.NBTTagCompound()));
        return bucket;
    }

    /** Empties the held container into the handler, or else fills it from the handler; true if fluid moved. */
    public static boolean interactWithFluidHandler(EntityPlayer player, EnumHand hand, IFluidHandler handler) {
        ItemStack held = player.func_184586_b(hand);
        if (held.func_190926_b() || handler == null) return false;
        ItemStack one = held.func_77946_l();
        one.func_190920_e(1);
        IFluidHandlerItem item = one.getCapability(CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY, null);
        if (item == null) return false;
        boolean moved = false;
        // This stub empties an item that holds any fluid and fills it only when it holds none;
        // Forge tries filling first, empties only if that fails, and plays the fluid's sound.
        FluidStack offered = item.drain(Integer.MAX_VALUE, false);
        if (offered != null && offered.amount > 0) {
            int accepted = handler.fill(offered, false);
            if (accepted > 0) {
                FluidStack drained = item.drain(accepted, true);
                if (drained != null) { handler.fill(drained, true); moved = true; }
            }
        } else {
            FluidStack available = handler.drain(Integer.MAX_VALUE, false);
            if (available != null) {
                int taken = item.fill(available, false);
                if (taken > 0) {
                    FluidStack drained = handler.drain(new FluidStack(available, taken), true);
                    if (drained != null) { item.fill(drained, true); moved = true; }
                }
            }
        }
        if (!moved) return false;
        if (!player.field_71075_bZ.field_75098_d) {
            ItemStack result = item.getContainer();
            if (held.func_190916_E() == 1) player.func_184611_a(hand, result);
            else {
                held.func_190918_g(1);
                if (!player.field_71071_by.func_70441_a(result)) player.func_71019_a(result, false);
            }
        }
        return true;
    }
}
