/*
 * Streams the fill level of a battery or hex tank to an open status screen. sample reads three
 * ints (stored amount, capacity and a fluid colour or -1). On each change detection it samples
 * again and hands the array to WindowPropertyDeltas, which sends only the values that changed for
 * each listener. The client rebuilds the ints from the split property updates.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityHexTank;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidTankProperties;

public final class ContainerStorageStatus extends Container {
    public final TileEntity tile;
    /**
     * Index 0 is the stored amount, 1 is the capacity, and 2 is a fluid colour, or -1 when there
     * is none.
     */
    public final int[] values = new int[3];
    private final WindowPropertyDeltas<IContainerListener> deltas = new WindowPropertyDeltas<>((listener, id, value) -> listener.func_71112_a(this, id, value));

    public ContainerStorageStatus(TileEntity tile) {
        this.tile = tile;
        // Sampling in the constructor fills the array before the first listener receives its full
        // set.
        sample();
    }

    private void sample() {
        if (tile instanceof TileEntityBattery) {
            IEnergyStorage e = tile.getCapability(CapabilityEnergy.ENERGY, null);
            values[0] = e.getEnergyStored(); values[1] = e.getMaxEnergyStored(); values[2] = -1;
        } else if (tile instanceof TileEntityHexTank) {
            // Amounts and capacities are summed over every tank, and the colour ends as that of
            // the last non-empty tank.
            values[0] = values[1] = 0; values[2] = -1;
            for (IFluidTankProperties p : ((TileEntityHexTank) tile).getTankProperties()) {
                values[1] += p.getCapacity(); FluidStack f = p.getContents();
                // Water and lava get fixed colour constants; any other fluid uses its own colour
                // for that stack.
                if (f != null) { values[0] += f.amount; values[2] = f.getFluid() == FluidRegistry.WATER ? 0xFF3F76E4 : f.getFluid() == FluidRegistry.LAVA ? 0xFFFF831A : f.getFluid().getColor(f); }
            }
        }
    }
    public void func_75142_b() { super.func_75142_b(); sample(); for (IContainerListener listener : field_75149_d) deltas.sendChanges(listener, values); }
    /**
     * Dropping the snapshot makes a listener that is added again receive all values as new.
     */
    public void func_82847_b(IContainerListener listener) { super.func_82847_b(listener); deltas.removeListener(listener); }
    public void func_75137_b(int id, int data) { WindowPropertyDeltas.receive(values, id, data); }
    /**
     * The screen closes once the tile is removed, is in another world, is replaced, or the
     * player's distance to it exceeds 64.
     */
    public boolean func_75145_c(EntityPlayer player) { return !tile.func_145837_r() && tile.func_145831_w() == player.field_70170_p && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile && player.func_174818_b(tile.func_174877_v()) <= 64D; }
    public ItemStack func_82846_b(EntityPlayer player, int slot) { return ItemStack.field_190927_a; }
}
