/*
 * Runs a self-check that throws IllegalStateException on the first failed case and otherwise
 * prints one PASS line with the number of cases. It checks LargeCanopySettings.key against a
 * field-by-field reference string and checks that a repeated call returns the identical String. It
 * also checks that computing the key leaves written NBT unchanged, that changes which leave the
 * key text the same keep the cached key, and, through reflection, that TileEntityCanopy.modelId
 * returns fixed names and the same instance for each kind and mask.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityCanopy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.minecraft.nbt.NBTTagCompound;

/** Self-checks that canopy settings keys match their fields and are reused, and that model ids stay stable. */
final class CanopySettingsKeyChecks {
	private static String reference(LargeCanopySettings s) {
		// Any field added to the key but not to this string, or ordered differently, fails every
		// check.
		return s.depth + ":" + s.scale + ":" + s.shade + ":" + s.tint + ":" + s.mount + ":" + s.motion
				+ ":" + s.hinge + ":" + s.angle + ":" + s.material + ":" + s.textureLayout()
				+ ":" + s.slideForward + ":" + s.openable + ":" + s.redstone + ":"
				+ s.activateOnPower + ":" + s.channels;
	}

	private static void check(LargeCanopySettings s) {
		String key = s.key();
		// The identity comparison requires key() to return a cached instance on the second call.
		if (!key.equals(reference(s)) || s.key() != key) throw new IllegalStateException("Canopy key value/reuse mismatch");
	}

	static void run() {
		try {
			int cases = 0;
			// Covers every shade id × four tints × materials -1 and 0, i.e. eight cases per shade
			// id.
			for (int shade = 0; shade < GlassTextures.IDS.length; shade++)
				for (int tint = 0; tint < 4; tint++)
					for (int material : new int[] {-1, 0}) {
						LargeCanopySettings s = new LargeCanopySettings();
						s.shade = shade;
						s.tint = tint;
						s.material = material;
						check(s);
						NBTTagCompound first = new NBTTagCompound();
						s.write(first);
						// key() is called between two writes so any side effect of caching on
						// saved data shows up as a difference.
						s.key();
						NBTTagCompound second = new NBTTagCompound();
						s.write(second);
						if (!first.equals(second)) throw new IllegalStateException("Canopy cache changed saved settings");
						cases++;
					}
			LargeCanopySettings s = new LargeCanopySettings();
			check(s);
			// Changes accumulate on the same object, so each check sees all earlier field edits;
			// fields of other types are left as they are but still checked.
			for (Field field : LargeCanopySettings.class.getFields()) {
				if (Modifier.isStatic(field.getModifiers())) continue;
				if (field.getType() == int.class) field.setInt(s, field.getInt(s) + 1);
				else if (field.getType() == boolean.class) field.setBoolean(s, !field.getBoolean(s));
				else if (field.getType() == ChannelList.class) field.set(s, ChannelList.of(7, 8));
				check(s);
				cases++;
			}
			s.textureLayout(2);
			check(s);
			String retained = s.key();
			// After textureLayout(2) toggling tileMaterial must return the very same key object,
			// so a change that leaves the key text the same must not rebuild it.
			s.tileMaterial = !s.tileMaterial;
			if (s.key() != retained) throw new IllegalStateException("Semantically identical layout rebuilt key");
			s.channels = ChannelList.of(7, 8);
			retained = s.key();
			// A new but equal channel list must also keep the cached key instance.
			s.channels = ChannelList.of(7, 8);
			if (s.key() != retained) throw new IllegalStateException("Equal channel bank rebuilt key");
			Method model = TileEntityCanopy.class.getDeclaredMethod("modelId", BlockCanopy.class, int.class);
			model.setAccessible(true);
			for (String kind : new String[] {
					"regular_canopy_glass", "angled_front_1x1", "angled_front_1x2" }) {
				BlockCanopy block = new BlockCanopy(kind);
				for (int mask = 0; mask < 16; mask++) {
					// Masking with 0xb keeps bits 1, 2 and 8 and drops 4, e.g. mask 5 gives
					// connected 1 and name "angled_front_1x1_01", while mask 4 gives the plain
					// kind.
					int connected = mask & 0xb;
					// Regular glass encodes the full mask, e.g. mask 10 gives "regular_1x1_0a".
					String expected = kind.equals("regular_canopy_glass") ? String.format(
							Locale.ROOT, "regular_1x1_%02x", mask)
							: connected == 0 ? kind : String.format(
									Locale.ROOT, "%s_%02x", kind, connected);
					String result = (String)model.invoke(null, block, mask);
					// The second invoke must return the identical String, so model ids are
					// expected to be interned or cached.
					if (!expected.equals(result) || result != model.invoke(null, block, mask)) {
						throw new IllegalStateException("Canopy model name changed " + kind + ':' + mask);
					}
					cases++;
				}
			}
			for (String kind : new String[] {
					"canopy", "long_canopy", "front_canopy_glass", "large_front_canopy_glass" }) {
				BlockCanopy block = new BlockCanopy(kind);
				// These kinds are checked at mask 0 only and must return the kind name itself.
				if (!model.invoke(null, block, 0).equals(kind)) {
					throw new IllegalStateException("Fixed canopy model changed");
				}
				cases++;
			}
			System.out.println("[evmevel][reprolab] canopy-settings-key PASS cases=" + cases +
					" exact prior key strings direct field/layout/channel edits no saved data changes model masks stable retained keys");
		} catch (ReflectiveOperationException e) {
			// Reflection failures, including a missing modelId method, are reported like a failed
			// check.
			throw new IllegalStateException(e);
		}
	}

	private CanopySettingsKeyChecks() { }
}
