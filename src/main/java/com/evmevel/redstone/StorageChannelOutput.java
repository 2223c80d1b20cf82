/*
 * Turns the fill level of a battery, a hex tank or one of an APU's two stores into a redstone
 * strength from 0 to 15, and feeds it to wireless channels and local redstone. Batteries and hex
 * tanks each expose one instance through fullnessOutput, which of and all look up; an APU exposes
 * two, one for RF and one for fuel. publish recomputes the level and compares it with the last
 * value it sent. Only when the value changes does it notify RedstoneChannels and, for non-APU
 * hosts with local redstone on, TransmitterSlots.
 */
package com.evmevel.redstone;

import com.evmevel.appliance.ApuRules;
import com.evmevel.tiles.TileEntityAPU;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityHexTank;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public final class StorageChannelOutput implements RedstoneChannelMember {
	private final TileEntity tile;
	private final boolean apuFuel;
	/**
	 * Last level sent by publish. It starts at 0, so a store that stays empty never triggers a
	 * notification.
	 */
	private int published;

	public StorageChannelOutput(TileEntityBattery tile) {
		this.tile = tile;
		this.apuFuel = false;
	}

	public StorageChannelOutput(TileEntityHexTank tile) {
		this.tile = tile;
		this.apuFuel = false;
	}

	private StorageChannelOutput(TileEntityAPU tile, boolean fuel) {
		this.tile = tile;
		this.apuFuel = fuel;
	}

	public static StorageChannelOutput apu(TileEntityAPU tile, boolean fuel) {
		return new StorageChannelOutput(tile, fuel);
	}

	public static List<StorageChannelOutput> all(TileEntity tile) {
		if (tile instanceof TileEntityAPU) {
			TileEntityAPU apu = (TileEntityAPU) tile;
			return Arrays.asList(apu.rfOutput, apu.fuelOutput);
		}
		StorageChannelOutput single = of(tile);
		return single == null ? Collections.<StorageChannelOutput>emptyList() : Collections.singletonList(single);
	}

	public static StorageChannelOutput of(TileEntity tile) {
		if (tile instanceof TileEntityBattery) return ((TileEntityBattery) tile).fullnessOutput;
		if (tile instanceof TileEntityHexTank) return ((TileEntityHexTank) tile).fullnessOutput;
		return null;
	}

	/**
	 * Every constructor takes an APU, a battery or a hex tank, so a tile that is neither an APU
	 * nor a battery is a hex tank and the final cast holds. An inert battery reports 0 whatever it
	 * stores.
	 */
	public int level() {
		if (tile instanceof TileEntityAPU) {
			TileEntityAPU apu = (TileEntityAPU) tile;
			return apuFuel ? ApuRules.level(apu.fuel(), 4000)
			               : ApuRules.level(apu.energy(), 20000);
		}
		if (tile instanceof TileEntityBattery) {
			TileEntityBattery battery = (TileEntityBattery) tile;
			return battery.inert() ? 0 : level(battery.stored(), 100000);
		}
		TileEntityHexTank tank = (TileEntityHexTank) tile;
		return level(tank.tank.getFluidAmount(), 16000);
	}

	/**
	 * Zero or negative amounts give 0, and any positive amount gives at least 1, scaled so that a
	 * full store reaches 15. With capacity 100000, 50000 stored gives 1 + 14*50000/100000 = 8, and
	 * 100000 gives 15. The long product keeps 14*amount from overflowing, and min caps overfilled
	 * stores at 15.
	 */
	private static int level(int amount, int capacity) {
		return amount <= 0 ? 0 : Math.min(15, 1 + (int) ((long) 14 * amount / capacity));
	}

	@Override public TileEntity channelTile() { return tile; }
	@Override public String transmitterSlot() {
		return tile instanceof TileEntityAPU ? (apuFuel ? "apu_fuel" : "apu_rf") : "main";
	}
	@Override public ChannelList transmittedChannels() {
		if (tile instanceof TileEntityAPU) {
			TileEntityAPU apu = (TileEntityAPU) tile;
			return apuFuel ? apu.fuelChannels() : apu.rfChannels();
		}
		return TransmitterSlots.channels(this);
	}
	@Override public int transmissionRange() {
		return tile instanceof TileEntityAPU ? 0 : TransmitterSlots.range(this);
	}
	@Override public int getRedstoneChannel() { return 0; }
	@Override public void setRedstoneChannel(int ignored) { throw new UnsupportedOperationException(); }
	@Override public boolean hasLocalRedstoneSignal() { return level() > 0; }
	@Override public int localSignalLevel(int channel) { return level(); }
	@Override public void setChannelSignal(boolean ignored) { }

	public void publish() {
		World world = tile.func_145831_w();
		if (world == null || world.field_72995_K || !isChannelMemberActive()) return;
		int next = level();
		if (next == published) return;
		published = next;
		if (!transmittedChannels().isEmpty()) RedstoneChannels.inputChanged(this);
		if (!(tile instanceof TileEntityAPU) && TransmitterSlots.localRedstone(tile))
			TransmitterSlots.notifyLocalOutput(tile);
	}

	public static int localLevel(TileEntity tile) {
		StorageChannelOutput output = of(tile);
		return output != null && TransmitterSlots.localRedstone(tile) ? output.level() : 0;
	}
}
