/*
 * Runs a fixed series of TransmitterSlots.normalize checks over hand-built tile tags, and require
 * throws IllegalStateException at the first expectation that fails. run covers these cases: a tag
 * with no module inventory, a tag with a transmitter item installed in
 * ForgeData/VandorTransmitters, explicit settings beside a module, and cockpit and viewscreen
 * hosts whose modules belong to single controls or rows. It then calls savedServerLayouts, which
 * replays a five-row screen and single-slot hosts built with savedModule. A PASS line is printed
 * after each of the two groups.
 */
package com.evmevel.redstone;

import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.Arrays;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** Deterministic old-module, wireless-settings, and independent-row checks. */
public final class TransmitterMigrationChecks {
	/**
	 * A tag with channels 41 and 73 and an unknown ForgeCaps entry, but no VandorTransmitters
	 * inventory, must come back from normalize as the identical object.
	 */
	public static void run() {
		NBTTagCompound released = new TileEntityRedstoneChannel().func_189515_b(new NBTTagCompound());
		ChannelData.write(released, ChannelList.of(41, 73));
		NBTTagCompound caps = new NBTTagCompound();
		caps.func_74778_a("foreign:opaque", "preserve me");
		released.func_74782_a("ForgeCaps", caps);
		require(TransmitterSlots.normalize(released) == released,
			"released configured tiles stay byte-for-byte unchanged");

		// From here, old is that tag plus a transmitter item (metadata 1, channels 41 and 73) in
		// slot main of ForgeData/VandorTransmitters.
		NBTTagCompound old = released.func_74737_b();
		NBTTagCompound forge = new NBTTagCompound();
		NBTTagCompound slots = new NBTTagCompound();
		ItemStack item = new ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, 1);
		ItemRedstoneTransmitter.configure(item, ChannelList.of(41, 73));
		slots.func_74782_a("main", item.func_77955_b(new NBTTagCompound()));
		forge.func_74782_a("VandorTransmitters", slots);
		old.func_74782_a("ForgeData", forge);

		// original is taken before normalize, so the first check can show that old itself was not
		// modified and that the foreign ForgeCaps entry was carried over.
		NBTTagCompound original = old.func_74737_b();
		NBTTagCompound converted = TransmitterSlots.normalize(old);
		require(old.equals(original) && converted.func_74775_l("ForgeCaps").equals(caps),
			"caller and opaque capabilities preserved");
		require(!converted.func_74775_l("ForgeData").func_74764_b("VandorTransmitters"),
			"obsolete item inventory removed");
		// Reading old into a real tile must give the module's channels and a range of 64, and
		// writing then rereading that tile must keep both. A second normalize of the converted tag
		// must then return it unchanged.
		TileEntityRedstoneChannel reloaded = new TileEntityRedstoneChannel();
		reloaded.func_145839_a(old);
		require(TransmitterSlots.channels(reloaded).equals(ChannelList.of(41, 73)) && TransmitterSlots.range(reloaded) == 64,
			"installed module channels and range survive actual tile read");
		NBTTagCompound persisted = reloaded.func_189515_b(new NBTTagCompound());
		reloaded.func_145839_a(persisted);
		require(TransmitterSlots.range(reloaded) == 64 && TransmitterSlots.channels(reloaded).equals(ChannelList.of(41, 73)),
			"built-in settings survive roundtrip");
		require(TransmitterSlots.normalize(converted) == converted, "conversion is idempotent");

		// Explicit settings (range 8, channel 99, Local false) are stored next to the module.
		// After normalize the range must be 64, while the channels and the Local flag keep their
		// saved values.
		NBTTagCompound stale = old.func_74737_b();
		NBTTagCompound staleSettings = new NBTTagCompound();
		NBTTagCompound staleMain = new NBTTagCompound();
		staleMain.func_74768_a(TransmissionSettings.RANGE, 8);
		staleMain.func_74783_a(TransmissionSettings.CHANNELS, new int[] {99});
		staleMain.func_74757_a(TransmissionSettings.LOCAL, false);
		staleSettings.func_74782_a("main", staleMain);
		stale.func_74775_l("ForgeData").func_74782_a(TransmissionSettings.SETTINGS, staleSettings);
		NBTTagCompound fixedSettings = TransmitterSlots.normalize(stale)
			.func_74775_l("ForgeData").func_74775_l(TransmissionSettings.SETTINGS);
		NBTTagCompound fixed = fixedSettings.func_74775_l("main");
		require(fixed.func_74762_e(TransmissionSettings.RANGE) == 64
			&& Arrays.equals(fixed.func_74759_k(TransmissionSettings.CHANNELS), new int[] {99})
			&& !fixed.func_74767_n(TransmissionSettings.LOCAL),
			"legacy host resets range64 while preserving explicit channels and local setting");

		// The same settings without the module inventory must be left alone, both the instance and
		// the range of 8.
		NBTTagCompound existing = stale.func_74737_b();
		existing.func_74775_l("ForgeData").func_82580_o("VandorTransmitters");
		require(TransmitterSlots.normalize(existing) == existing
				&& existing.func_74775_l("ForgeData").func_74775_l(TransmissionSettings.SETTINGS)
					.func_74775_l("main").func_74762_e(TransmissionSettings.RANGE) == 8,
			"no-module built-in range remains unchanged");

		// A cockpit keeps the module in a slot named after the control, here cockpit_toggle for
		// the control with Id toggle. Its channels must land on that control's entry in
		// CockpitControls, while its range becomes the shared main range of 64.
		NBTTagCompound cockpit = old.func_74737_b();
		cockpit.func_74778_a("id", "evmevel:cockpit");
		NBTTagList controls = new NBTTagList();
		NBTTagCompound control = new NBTTagCompound();
		control.func_74778_a("Id", "toggle");
		controls.func_74742_a(control);
		cockpit.func_74782_a("CockpitControls", controls);
		NBTTagCompound controlSlots = new NBTTagCompound();
		controlSlots.func_74782_a("cockpit_toggle", slots.func_74781_a("main"));
		cockpit.func_74775_l("ForgeData").func_74782_a("VandorTransmitters", controlSlots);
		NBTTagCompound convertedCockpit = TransmitterSlots.normalize(cockpit);
		require(ChannelData.read(convertedCockpit.func_150295_c("CockpitControls", 10).func_150305_b(0), 0)
				.equals(ChannelList.of(41, 73)),
			"old per-control targets survive shared built-in range conversion");
		require(convertedCockpit.func_74775_l("ForgeData").func_74775_l(TransmissionSettings.SETTINGS)
				.func_74775_l("main").func_74762_e(TransmissionSettings.RANGE) == 64,
			"old per-control range becomes shared built-in range");

		// On a viewscreen, the module in slot row_1_0 must end up as the channels of row 0 in
		// RedstoneSecondary's Rows list.
		NBTTagCompound screen = old.func_74737_b();
		screen.func_74778_a("id", "evmevel:programmable_viewscreen");
		NBTTagCompound surface = new NBTTagCompound();
		NBTTagList rows = new NBTTagList();
		rows.func_74742_a(new NBTTagCompound());
		surface.func_74782_a("Rows", rows);
		screen.func_74782_a("RedstoneSecondary", surface);
		NBTTagCompound rowSlots = new NBTTagCompound();
		rowSlots.func_74782_a("row_1_0", slots.func_74781_a("main"));
		screen.func_74775_l("ForgeData").func_74782_a("VandorTransmitters", rowSlots);
		require(ChannelData.read(TransmitterSlots.normalize(screen).func_74775_l("RedstoneSecondary")
				.func_150295_c("Rows", 10).func_150305_b(0), 0).equals(ChannelList.of(41, 73)),
			"old secondary row targets survive conversion");
		savedServerLayouts();
		System.out.println("[evmevel][reprolab] transmitter-migration PASS released-settings-no-items "
			+ "installed-module-to-built-in channels range reload opaque-ForgeCaps");
	}

	/**
	 * Replays saved-server layouts: a five-row primary screen and three single-slot hosts, all
	 * holding transmitter items from savedModule.
	 */
	private static void savedServerLayouts() {
		// Five-row screen layout: each row has its own output channel and module,
		// and only the last row carries an ON level.
		int[] rows = {8009, 8010, 8011, 8012, 8003};
		NBTTagCompound screen = new NBTTagCompound();
		NBTTagCompound forge = new NBTTagCompound();
		NBTTagCompound inventory = new NBTTagCompound();
		NBTTagCompound primary = new NBTTagCompound();
		NBTTagList taps = new NBTTagList();
		// Row 0's module sits in slot main, and rows 1 to 4 use row_0_1 to row_0_4. Each row
		// stores its channel with matching Level and Levels values, which are 15 only for the last
		// row.
		for (int i = 0; i < rows.length; ++i) {
			NBTTagCompound row = new NBTTagCompound();
			ChannelData.write(row, ChannelList.of(rows[i]));
			row.func_74768_a("Level", i == 4 ? 15 : 0);
			row.func_74783_a("Levels", new int[] {i == 4 ? 15 : 0});
			taps.func_74742_a(row);
			inventory.func_74782_a(i == 0 ? "main" : "row_0_" + i, savedModule(rows[i]));
		}
		primary.func_74782_a("Rows", taps);
		screen.func_74782_a("RedstonePrimary", primary);
		screen.func_74778_a("id", "evmevel:programmable_viewscreen");
		forge.func_74782_a("VandorTransmitters", inventory);
		forge.func_74757_a("VandorSharedScreenTransmitter", true);
		screen.func_74782_a("ForgeData", forge);
		// After conversion the main settings must hold range 64 and row 0's channel 8009 as the
		// shared default. RedstonePrimary must still equal the rows as built.
		NBTTagCompound convertedScreen = TransmitterSlots.normalize(screen);
		NBTTagCompound mainSettings = convertedScreen.func_74775_l("ForgeData")
			.func_74775_l(TransmissionSettings.SETTINGS).func_74775_l("main");
		require(mainSettings.func_74762_e(TransmissionSettings.RANGE) == 64
				&& Arrays.equals(mainSettings.func_74759_k(TransmissionSettings.CHANNELS), new int[] {8009}),
			"saved five-row host restores main range and shared default");
		require(convertedScreen.func_74775_l("RedstonePrimary").equals(primary),
			"saved per-row channels and ON level remain exact");

		// Each host uses the same channel for its own input and for its module: 8010 for
		// redstone_light and 1010 otherwise. Only redstone_channel also carries existing settings
		// of range 256, channel 1010 and Local true.
		for (String id : new String[] {"redstone_channel", "redstone_light", "programmable_ramp"}) {
			int channel = id.equals("redstone_light") ? 8010 : 1010;
			NBTTagCompound host = new NBTTagCompound();
			NBTTagCompound forgeData = new NBTTagCompound();
			NBTTagCompound inv = new NBTTagCompound();
			host.func_74778_a("id", "evmevel:" + id);
			ChannelData.write(host, ChannelList.of(channel));
			inv.func_74782_a("main", savedModule(channel));
			forgeData.func_74782_a("VandorTransmitters", inv);
			NBTTagCompound customized = new NBTTagCompound();
			if (id.equals("redstone_channel")) {
				NBTTagCompound settings = new NBTTagCompound();
				settings.func_74768_a(TransmissionSettings.RANGE, 256);
				settings.func_74783_a(TransmissionSettings.CHANNELS, new int[] {1010});
				settings.func_74757_a(TransmissionSettings.LOCAL, true);
				customized.func_74782_a("main", settings);
				forgeData.func_74782_a(TransmissionSettings.SETTINGS, customized);
			}
			host.func_74782_a("ForgeData", forgeData);
			NBTTagCompound normalized = TransmitterSlots.normalize(host);
			NBTTagCompound settings = normalized.func_74775_l("ForgeData")
				.func_74775_l(TransmissionSettings.SETTINGS).func_74775_l("main");
			// Every host must end with range 64 and its module's channel in the main settings,
			// keep its own input channels, and lose the module inventory. For redstone_channel,
			// the saved Local and Channels values must also survive.
			require(settings.func_74762_e(TransmissionSettings.RANGE) == 64
					&& Arrays.equals(settings.func_74759_k(TransmissionSettings.CHANNELS), new int[] {channel}),
				"saved " + id + " restores exact output settings");
			require(ChannelData.read(normalized, 0).equals(ChannelList.of(channel)),
				"saved " + id + " input channels remain independent");
			if (id.equals("redstone_channel"))
				require(settings.func_74767_n(TransmissionSettings.LOCAL)
						&& Arrays.equals(settings.func_74759_k(TransmissionSettings.CHANNELS), new int[] {1010}),
					"saved existing Local/Channels settings remain exact while range resets64");
			require(!normalized.func_74775_l("ForgeData").func_74764_b("VandorTransmitters"),
				"saved " + id + " no longer owns hardware");
		}
		System.out.println("[evmevel][reprolab] saved-server-transmission-layouts PASS "
			+ "five-independent-screen-rows active-level main-settings "
			+ "light-input ramp-input installed-range64 existing-local-setting");
	}

	/**
	 * Builds a saved transmitter item (metadata 2) set to one channel, with an extra ForgeCaps
	 * entry attached under a foreign key.
	 */
	private static NBTTagCompound savedModule(int channel) {
		ItemStack stack = new ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, 2);
		ItemRedstoneTransmitter.configure(stack, ChannelList.of(channel));
		NBTTagCompound saved = stack.func_77955_b(new NBTTagCompound());
		NBTTagCompound caps = new NBTTagCompound();
		caps.func_74782_a("astralsorcery:cap_item_amulet_holder", new NBTTagCompound());
		saved.func_74782_a("ForgeCaps", caps);
		return saved;
	}

	/**
	 * A failing check stops the whole run, and the exception message names the expectation that
	 * failed.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException("transmitter migration: " + message);
	}

	private TransmitterMigrationChecks() { }
}
