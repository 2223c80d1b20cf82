/*
 * Adds appearance lines to the Waila tooltip body for six tile entity types, behind a config
 * toggle. The one class is both the plugin and the data provider. Waila calls register once to add
 * the toggle and bind this instance to each tile class. getWailaBody then runs on the client for
 * any of those blocks.
 */
package com.evmevel.compat;

import com.evmevel.client.ProgrammableTooltip;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.List;

import mcp.mobius.waila.api.IWailaConfigHandler;
import mcp.mobius.waila.api.IWailaDataAccessor;
import mcp.mobius.waila.api.IWailaDataProvider;
import mcp.mobius.waila.api.IWailaPlugin;
import mcp.mobius.waila.api.IWailaRegistrar;
import mcp.mobius.waila.api.WailaPlugin;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@WailaPlugin("evmevel")
public final class WailaCompat implements IWailaPlugin, IWailaDataProvider {
	/**
	 * Config key shared by register, which creates the toggle, and getWailaBody, which reads it.
	 */
	public static final String APPEARANCE = "evmevel.appearance";

	@Override
	public void register(IWailaRegistrar registrar) {
		// The toggle defaults to true, so appearance lines show until a player turns them off.
		registrar.addConfig("Example Works", APPEARANCE, true);
		// One instance serves all six tile classes, so every one of them goes through the same
		// getWailaBody.
		registrar.registerBodyProvider(this,
				TileEntityAnimatedScreenSelector.class);
		registrar.registerBodyProvider(this, TileEntitySpaceDoor.class);
		registrar.registerBodyProvider(this,
				TileEntityProgrammableTrapdoor.class);
		registrar.registerBodyProvider(this,
				TileEntityProgrammableGlass.class);
		registrar.registerBodyProvider(this, TileEntityCanopy.class);
		registrar
				.registerBodyProvider(this, SegmentedDoorTile.class);
	}

	@Override
	@SideOnly(Side.CLIENT)
	public List<String> getWailaBody(ItemStack stack, List<String> tooltip,
			IWailaDataAccessor accessor, IWailaConfigHandler config) {
		// When the toggle is off, the tooltip comes back untouched; otherwise ProgrammableTooltip
		// adds lines for the looked-at block position into the same list.
		if (config.getConfig(APPEARANCE))
			ProgrammableTooltip.append(accessor.getWorld(),
					accessor.getPosition(), tooltip);
		// Returns the list it was given, extended in place when the toggle is on.
		return tooltip;
	}
}
