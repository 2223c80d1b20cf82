/*
 * Implements a single-stack battery item whose charge lives on the stack itself and is read and
 * written through ModuleBatteryData. The energy capability, tooltip and durability bar all read
 * that same stored value against a fixed capacity of 10000. The creative tab lists both an empty
 * and a charged stack.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.rack.ModuleBatteryData;

import java.util.List;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public final class ItemBatteryModule extends Item
{
    public ItemBatteryModule()
    {
        setRegistryName("evmevel", "battery_module");
        func_77655_b("evmevel.battery_module");
        func_77637_a(EvmeVel.VANDOR_LABS_TAB);
        func_77625_d(1);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_150895_a(final CreativeTabs tab, final NonNullList<ItemStack> items)
    {
        if (func_194125_a(tab))
        {
            items.add(new ItemStack(this));

            // The second entry is charged with a non-simulated receive of 10000, so the listed
            // stack actually carries that stored energy.
            final ItemStack full = new ItemStack(this);

            ModuleBatteryData.receive(full, 10000, false);
            items.add(full);
        }
    }

    @Override
    public ICapabilityProvider initCapabilities(
        final ItemStack stack, final NBTTagCompound nbt)
    {
        return new ICapabilityProvider()
        {
            /** Stateless wrapper over the energy stored on the stack. */
            private final IEnergyStorage energy = new IEnergyStorage()
            {
                @Override
                public int receiveEnergy(final int amount, final boolean simulate)
                {
                    return ModuleBatteryData.receive(stack, amount, simulate);
                }

                @Override
                public int extractEnergy(final int amount, final boolean simulate)
                {
                    return ModuleBatteryData.extract(stack, amount, simulate);
                }

                @Override
                public int getEnergyStored()
                {
                    return ModuleBatteryData.energy(stack);
                }

                @Override
                public int getMaxEnergyStored()
                {
                    // Fixed capacity; it matches the tooltip and the bar calculation below.
                    return 10000;
                }

                @Override

                public boolean canReceive()
                {
                    // Receiving and extracting are both gated by the same ModuleBatteryData.valid
                    // check.
                    return ModuleBatteryData.valid(stack);
                }

                @Override

                public boolean canExtract()
                {
                    return ModuleBatteryData.valid(stack);
                }
            };

            @Override
            public boolean hasCapability(final Capability<?> cap,
                final EnumFacing side)
            {
                // Only the energy capability is offered, and the side is ignored, so every face
                // answers the same.
                return cap == CapabilityEnergy.ENERGY;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T getCapability(final Capability<T> cap,
                final EnumFacing side)
            {
                return cap == CapabilityEnergy.ENERGY
                    ? (T)CapabilityEnergy.ENERGY.cast(energy) : null;
            }
        };
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_77624_a(final ItemStack stack, final World world,
        final List<String> lines, final ITooltipFlag flag)
    {
        // For example, 2500 stored shows as "2500 / 10000 RF".
        lines.add(ModuleBatteryData.energy(stack) + " / " + 10000 + " RF");
    }

    @Override
    public boolean showDurabilityBar(final ItemStack stack)
    {
        return true;
    }

    @Override
    public double getDurabilityForDisplay(final ItemStack stack)
    {
        // Returns the fraction that is empty. With 2500 stored it gives 1 − 0.25 = 0.75, and a
        // full stack gives 0.
        return 1.0 - ModuleBatteryData.energy(stack) / 10000.0;
    }

    @Override
    public int getRGBDurabilityForDisplay(final ItemStack stack)
    {
        // A fixed color, whatever the charge.
        return 0xFF4033;
    }
}
