/*
 * Converts legacy transmitter-module NBT into per-slot transmission settings and reads, writes and
 * applies those settings for redstone channel members. Settings live in each tile's custom data
 * under one compound keyed by the member's transmitter slot, holding "Channels", "Range" and
 * "Local". Reads go through savedSettings, which never creates tile data; writes go through the
 * tile's data and then settingsChanged, which re-registers the member inside a transfer bracket
 * and tells clients, vehicles and neighbours. Parsed channel lists are cached per member and
 * rebuilt whenever the slot's tag instance changes.
 */
package com.evmevel.redstone;

import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.plate.PlateTile;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.tiles.TileEntityWirelessRedstone;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

public final class TransmitterSlots {
	private static final String SETTINGS = "VandorTransmission";
	public static final int[] RANGES = TransmissionSettings.RANGES;
	/**
	 * Reflective handle on the tile's custom data, so a lookup can see that none exists yet
	 * instead of creating it.
	 */
	private static final Field CUSTOM_DATA = ReflectionHelper.findField(TileEntity.class, "customTileData");
	/**
	 * Shared empty result for missing settings; callers only read it or copy it, since a write
	 * would leak into every later lookup.
	 */
	private static final NBTTagCompound NO_DATA = new NBTTagCompound();
	private TransmitterSlots() {}
	/**
	 * Returns a tag with legacy modules converted and the schema marker gone, without mutating the
	 * caller's tag.
	 */
	public static NBTTagCompound migrated(NBTTagCompound source) {
		NBTTagCompound result = normalize(source);
		if (result.func_74764_b("TransmitterSchema")) {
			// normalize returns the caller's own tag when it had nothing to convert, so it is
			// copied before the marker is removed.
			if (result == source) {
				result = source.func_74737_b();
			}
			result.func_82580_o("TransmitterSchema");
		}
		return result;
	}
	// Moves settings of legacy transmitter items into the per-slot transmission settings.
	public static NBTTagCompound normalize(NBTTagCompound source) {
		// Reading a missing compound yields an empty detached one, so the check below simply fails
		// when no legacy data exists.
		NBTTagCompound original = source.func_74775_l("ForgeData");
		if (!original.func_150297_b("VandorTransmitters", 10)) {
			return source;
		}
		NBTTagCompound result = source.func_74737_b();
		NBTTagCompound forge = result.func_74775_l("ForgeData");
		NBTTagCompound modules = forge.func_74775_l("VandorTransmitters");
		NBTTagCompound settings = forge.func_74775_l(SETTINGS);
		boolean installed = false;
		ChannelList main = ChannelList.EMPTY;
		// Slot names are visited in sorted order, so the result does not depend on the key set's
		// iteration order.
		for (String slot : new TreeSet<String>(modules.func_150296_c())) {
			ItemStack item = new ItemStack(modules.func_74775_l(slot));
			int range = ItemRedstoneTransmitter.range(item);
			// A negative range marks a stack that is not a usable transmitter; such slots are
			// skipped and do not count as installed.
			if (range < 0) continue;
			installed = true;
			ChannelList channels = ItemRedstoneTransmitter.channels(item);
			if (slot.equals("main")) main = channels;
			// A slot "cockpit_X" fills the control whose Id is X, and only if that control has no
			// channels yet, so existing configuration wins.
			if (slot.startsWith("cockpit_")) {
				NBTTagList controls = result.func_150295_c("CockpitControls", 10);
				for (int i = 0; i < controls.func_74745_c(); i++) {
					NBTTagCompound control = controls.func_150305_b(i);
					if (slot.equals("cockpit_" + control.func_74779_i("Id"))
							&& ChannelData.read(control, 0).isEmpty()) {
						ChannelData.write(control, channels);
						if (!control.func_150297_b("LevelChannels", 11)) control.func_74783_a("LevelChannels", channels.toArray());}
				}
				continue;
			}
			if (slot.startsWith("row_")) {
				// A slot "row_1_3" splits into side 1 (the secondary screen) and row 3;
				// out-of-range or non-numeric parts skip the slot, and continue moves to the next
				// slot.
				String[] coordinates = slot.split("_");
				if (coordinates.length == 3) {
					try {
						int side = Integer.parseInt(coordinates[1]);
						int row = Integer.parseInt(coordinates[2]);
						if (side < 0 || side >= 2) continue;
						NBTTagList rows = result.func_74775_l(side == 0 ? "RedstonePrimary" : "RedstoneSecondary")
								.func_150295_c("Rows", 10);
						if (row < 0 || row >= rows.func_74745_c()) continue;
						if (ChannelData.read(rows.func_150305_b(row), 0).isEmpty()) {
							ChannelData.write(rows.func_150305_b(row), channels);	}
					} catch (NumberFormatException ignored) {}}
			}
		}
		// Any installed module gives the main slot range 64; stored main channels are kept,
		// otherwise the "main" module's channels are used.
		if (installed) {
			NBTTagCompound configured = settings.func_74775_l("main");
			configured.func_74768_a("Range", 64);
			if (!configured.func_150297_b("Channels", 11) && !main.isEmpty()) {
				configured.func_74783_a("Channels", main.toArray());}
			// Nested compounds read earlier may be detached empty ones, so each level is written
			// back to its parent.
			settings.func_74782_a("main", configured);
			forge.func_74782_a(SETTINGS, settings);}
		forge.func_82580_o("VandorTransmitters");
		forge.func_82580_o("VandorSharedScreenTransmitter");
		result.func_82580_o("TransmitterSchema");
		// An emptied ForgeData compound is dropped rather than kept as an empty tag.
		if (forge.func_82582_d()) {
			result.func_82580_o("ForgeData"); } else {
			result.func_74782_a("ForgeData", forge); }
		return result;}
	// Reads the custom data field directly so that looking up settings never creates tile data.
	private static NBTTagCompound savedSettings(TileEntity tile, String slot) {
		try {
			NBTTagCompound data = (NBTTagCompound) CUSTOM_DATA.get(tile);
			if (data == null || !data.func_150297_b(SETTINGS, 10)) return NO_DATA;
			NBTTagCompound all = data.func_74775_l(SETTINGS);
			return all.func_150297_b(slot, 10) ? all.func_74775_l(slot) : NO_DATA;
		} catch (IllegalAccessException brokenForge) {
			throw new IllegalStateException("Cannot read transmission settings", brokenForge);
		}
	}
	/**
	 * Settings are looked up on the member's tile under the member's own slot, so several members
	 * on one tile keep separate settings.
	 */
	private static NBTTagCompound configuration(RedstoneChannelMember member) { return savedSettings(member.channelTile(), member.transmitterSlot()); }
	public static void writePublic(RedstoneChannelMember member, NBTTagCompound tag) {
		NBTTagCompound configured = configuration(member);
		// A copy is written so the receiver cannot alter the tile's stored settings through the
		// tag.
		if (!configured.func_82582_d()) tag.func_74782_a(SETTINGS, configured.func_74737_b());
	}
	public static void readPublic(RedstoneChannelMember member, NBTTagCompound tag) {
		NBTTagCompound data = member.channelTile().getTileData();
		NBTTagCompound all = data.func_74775_l(SETTINGS);
		// A tag without settings clears this slot's stored settings, so a sync can reset a member
		// to its defaults.
		if (tag.func_150297_b(SETTINGS, 10)) {
			all.func_74782_a(member.transmitterSlot(), tag.func_74775_l(SETTINGS).func_74737_b());
			data.func_74782_a(SETTINGS, all);
		} else {
			all.func_82580_o(member.transmitterSlot()); }
	}
	/**
	 * Weak keys let unloaded members drop out; the map is synchronized because lookups happen from
	 * whichever thread calls channels.
	 */
	private static final Map<RedstoneChannelMember, SavedChannels> CONFIG_CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());
	// Channels parsed from a settings tag, reused while the member keeps the same tag instance.
	private static final class SavedChannels {
		final NBTTagCompound identity;
		final ChannelList channels;
		SavedChannels(NBTTagCompound tag) {
			identity = tag;
			channels = TransmissionSettings.readChannels(
					tag.func_150297_b("Channels", 11), tag.func_74759_k("Channels"), ChannelList.EMPTY);}
	}
	public static boolean supported(RedstoneChannelMember member) {
		// Since && binds tighter than ||, a constructor counts only when its navigation radius is
		// positive.
		return member instanceof StorageChannelOutput
				|| member instanceof TileEntityConstructor
				&& NavigationSources.radius((TileEntityConstructor) member) > 0
				|| outputOnly(member)
				|| member instanceof TileEntityCockpit
				|| member instanceof TileEntityCockpit.Control
				|| member instanceof TileEntityAnimatedScreenSelector
				|| member instanceof RedstoneScreenContents.Row;	}
	public static ChannelList channels(RedstoneChannelMember member) {
		NBTTagCompound configured = configuration(member);
		if (configured.func_150297_b("Channels", 11)) {
			SavedChannels cached = CONFIG_CACHE.get(member);
			// The cache is checked by reference: configure and readPublic store new tag instances,
			// which forces a reparse, while changes made inside the same instance are not seen.
			if (cached == null || cached.identity != configured) {
				cached = new SavedChannels(configured);
				CONFIG_CACHE.put(member, cached);}
			return cached.channels;}
		// Without stored channels, output-only members derive their default from their current
		// channels and others from an empty list.
		boolean output = outputOnly(member);
		return TransmissionSettings.defaultChannels(output, output ? member.getRedstoneChannels() : ChannelList.EMPTY);
	}
	public static boolean validRange(int range) { return TransmissionSettings.validRange(range); }
	public static int range(RedstoneChannelMember member) {
		NBTTagCompound configured = configuration(member);
		boolean present = configured.func_150297_b("Range", 3);
		// When no range is stored, 0 is passed as the value, and the last argument tells readRange
		// whether the member may have a range at all.
		return TransmissionSettings.readRange(present, present ? configured.func_74762_e("Range") : 0, present || supported(member));
	}
	public static boolean localRedstone(TileEntity tile) {
		NBTTagCompound configured = savedSettings(tile, "main");
		boolean present = configured.func_150297_b("Local", 1);
		// Without a stored flag, batteries, screen selectors, cockpits and wireless blocks in
		// transmitter mode pass false as the fallback; other tiles pass true.
		return TransmissionSettings.readLocal(present, present && configured.func_74767_n("Local"),
				present || !(tile instanceof TileEntityBattery)
				&& !(tile instanceof TileEntityAnimatedScreenSelector)
				&& !(tile instanceof TileEntityCockpit)
				&& (!(tile instanceof TileEntityWirelessRedstone)
				|| !((TileEntityWirelessRedstone) tile).transmitter()));
	}
	public static int localOutput(IBlockAccess world, BlockPos pos) {
		TileEntity tile = world.func_175625_s(pos);
		if (tile == null || !localRedstone(tile)) return 0;
		int level = 0;
		// Cockpit output is the highest level among active controls of any kind except 3; for
		// example, active levels 7 and 12 give 12.
		if (tile instanceof TileEntityCockpit) {
			for (TileEntityCockpit.Control control : ((TileEntityCockpit) tile).controls) {
				if (control.kind != 3 && control.active()) level = Math.max(level, control.level);
			}
		} else if (tile instanceof TileEntityAnimatedScreenSelector) {
			TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
			for (int side = 0; side < 4; side++) {
				if (!screen.publishesRedstoneRows(side)) continue;
				for (RedstoneScreenContents.Row row : screen.redstoneScreen(side).rows()) {
					// Status rows are ignored; a slider contributes its level and any other row 15
					// when active or 0 otherwise.
					if (!row.status) level = Math.max(level, row.slider ? row.level() : row.active() ? 15 : 0); }
			}
		}
		// The result is clamped into the redstone range, so a level of 20 becomes 15 and a
		// negative one 0.
		return Math.max(0, Math.min(15, level));
	}
	public static boolean localRedstone(IBlockAccess world, BlockPos pos) {
		TileEntity tile = world.func_175625_s(pos);
		// A position without a tile counts as local so that plain blocks keep normal redstone
		// behaviour.
		return tile == null || localRedstone(tile);
	}
	public static void configure(RedstoneChannelMember member, ChannelList channels, int range, boolean local) {
		if (!TransmissionSettings.validConfiguration(channels, range) || !supported(member)) {
			throw new IllegalArgumentException("Invalid transmission settings");}
		// Nothing is written when the settings match, except that an output-only member whose live
		// channels differ is still republished.
		if (channels.equals(channels(member)) && range == range(member) && local == localRedstone(member.channelTile())
				&& (!outputOnly(member) || channels.equals(member.getRedstoneChannels()))) {
			return;}
		TileEntity tile = member.channelTile();
		// Read before writing, because afterwards it would return the new value and neighbours
		// would never be notified.
		boolean previousLocal = localRedstone(tile);
		NBTTagCompound data = tile.getTileData();
		NBTTagCompound all = data.func_74775_l(SETTINGS);
		// A fresh compound replaces the slot's tag, which also invalidates the cached channel list
		// for this member.
		NBTTagCompound next = new NBTTagCompound();
		next.func_74783_a("Channels", channels.toArray());
		next.func_74768_a("Range", range);
		next.func_74757_a("Local", local);
		all.func_74782_a(member.transmitterSlot(), next);
		data.func_74782_a(SETTINGS, all);
		settingsChanged(member);
		if (previousLocal != local) notifyLocalOutput(tile);
	}
	// Updates the neighbours, and through solid neighbours their neighbours, after the local output changed.
	public static void notifyLocalOutput(TileEntity tile) {
		World world = tile.func_145831_w();
		// Only runs on the server and only for loaded positions, so an update never loads chunks.
		if (world == null || world.field_72995_K || !world.func_175667_e(tile.func_174877_v())) return;
		BlockPos pos = tile.func_174877_v();
		Block block = world.func_180495_p(pos).func_177230_c();
		for (EnumFacing face : EnumFacing.values()) {
			BlockPos neighbor = pos.func_177972_a(face);
			if (!world.func_175667_e(neighbor)) continue;
			world.func_190524_a(neighbor, block, pos);
			// A normal-cube neighbour conducts power, so its six neighbours are updated too,
			// including this tile's own position.
			if (world.func_180495_p(neighbor).func_185915_l()) {
				for (EnumFacing side : EnumFacing.values()) {
					BlockPos target = neighbor.func_177972_a(side);
					if (world.func_175667_e(target)) world.func_190524_a(target, block, neighbor); }
			}
		}
	}
	public static boolean outputOnly(RedstoneChannelMember member) {
		if (member instanceof TileEntityCockpit.Control || member instanceof RedstoneScreenContents.Row || member instanceof TileEntityConstructor) return false;
		TileEntity tile = member.channelTile();
		// Latches count only when the tile is not a wireless block or is one in transmitter mode;
		// token slots count unless they are constructors.
		return member instanceof RedstoneChannelLatch && (!(tile instanceof TileEntityWirelessRedstone) || ((TileEntityWirelessRedstone) tile).transmitter())
				|| tile instanceof TileEntityTokenSlot && !(tile instanceof TileEntityConstructor) || tile instanceof PlateTile
				|| tile instanceof TileEntityWaypoint;
	}
	public static void settingsChanged(RedstoneChannelMember member) {
		World world = member.channelTile().func_145831_w();
		boolean placed = world != null && !world.field_72995_K;
		// On a server world, publishing is bracketed by begin and end transfer, and the finally
		// block closes the bracket even if publishing throws.
		if (placed) RedstoneChannels.beginTransfer(world);
		try { publishSettings(member); } finally { if (placed) RedstoneChannels.endTransfer(world); }
	}
	private static void publishSettings(RedstoneChannelMember member) {
		TileEntity tile = member.channelTile();
		// Screen selector rows on sides 0 and 1 are unregistered before the member, so the old
		// registrations do not stay active.
		if (!(member instanceof StorageChannelOutput) && tile instanceof TileEntityAnimatedScreenSelector) {
			TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
			for (int side = 0; side < 2; side++) {
				for (RedstoneScreenContents.Row row : screen.redstoneScreen(side).rows()) RedstoneChannels.unregister(row); }
		}
		RedstoneChannels.unregister(member);
		// Output-only members take their configured channels before registering, so they register
		// under the new list.
		if (outputOnly(member)) member.setRedstoneChannels(channels(member));
		tile.func_70296_d();
		RedstoneChannels.register(member);
		if (!(member instanceof StorageChannelOutput) && tile instanceof TileEntityAnimatedScreenSelector) {
			TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
			for (int i = 0; i < 2; i++) {
				screen.redstoneScreen(i).finishLoading();
				if (tile.func_145831_w() instanceof VehicleWorld) {
					VehicleWorld view = (VehicleWorld) tile.func_145831_w();
					// Vehicle signal tables are updated only for a placed craft whose parent world
					// is the server.
					if (view.craft != null && !view.parent.field_72995_K) {
						for (RedstoneScreenContents.Row row : screen.redstoneScreen(i).rows()) view.craft.signals.transmitterChanged(row); } }
			}
		}
		if (tile instanceof TileEntityCockpit) ((TileEntityCockpit) tile).sharedTransmitterChanged();
		if (tile.func_145831_w() instanceof VehicleWorld) {
			VehicleWorld view = (VehicleWorld) tile.func_145831_w();
			if (view.craft != null && !view.parent.field_72995_K) view.craft.signals.transmitterChanged(member); }
		if (tile.func_145831_w() != null && !tile.func_145831_w().field_72995_K) {
			IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
			// Flag 2 sends the block update to clients without causing another neighbour update.
			tile.func_145831_w().func_184138_a(tile.func_174877_v(), state, state, 2);
		}}
}
