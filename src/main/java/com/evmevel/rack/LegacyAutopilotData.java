/*
 * Keeps the NBT keys a legacy autopilot tile held that the rack does not own, and writes them back
 * into later saves. The constructor copies every key outside OWN and snapshots both the original
 * ForgeCaps and the caps present at read time. preserve re-adds the missing extras and, while the
 * current caps still equal that snapshot, restores the original caps.
 */
package com.evmevel.rack;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;

public final class LegacyAutopilotData {
	private static final Set<String> OWN = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
					"id", "x", "y", "z", "ForgeData", "ForgeCaps", "Channel", "Channels",
					"RedstoneChannels", "AutopilotTrigger", "RouteMarker", "RouteMarkerMeta",
					"AutopilotHigh", "AutopilotEnabled", "AutopilotStatus",
					"AutopilotDepartureAt", "AutopilotDepartureSeat",
					"AutopilotDepartureOwnerMost", "AutopilotDepartureOwnerLeast",
					"AutopilotDepartureMode", "AutopilotDepartureHeight",
					"AutopilotDepartureDirect", "AutopilotDepartureWaypoint"
	)));

	private final NBTTagCompound extras = new NBTTagCompound();
	private NBTTagCompound originalCaps;
	private final NBTTagCompound capsAtRead;

	public LegacyAutopilotData(NBTTagCompound original, NBTTagCompound nativeAtRead) {
		for (String key : original.func_150296_c()) if (!OWN.contains(key)) {
			extras.func_74782_a(key, original.func_74781_a(key).func_74737_b());
		}
		originalCaps = original.func_150297_b("ForgeCaps", 10) ?
						original.func_74775_l("ForgeCaps").func_74737_b() : null;
		capsAtRead = nativeAtRead.func_74775_l("ForgeCaps").func_74737_b();
	}

	public NBTTagCompound preserve(NBTTagCompound current) {
		// A key the current tag already has is never overwritten.
		for (String key : extras.func_150296_c()) if (!current.func_74764_b(key)) {
			current.func_74782_a(key, extras.func_74781_a(key).func_74737_b());
		}
		if (originalCaps != null) {
			// Once the live caps differ from the read-time snapshot, the original caps are dropped
			// for good, so the newer data wins in this and every later save.
			if (current.func_74775_l("ForgeCaps").equals(capsAtRead)) {
				current.func_74782_a("ForgeCaps", originalCaps.func_74737_b());
			} else {
				originalCaps = null;
			}
		}
		return current;
	}

	public static NBTTagCompound moduleBackup(NBTTagCompound original) {
		// Removes the id, position and Forge keys from a copy, leaving only the tile's own data.
		NBTTagCompound result = original.func_74737_b();
		for (String key : new String[] {
						"id", "x", "y", "z", "ForgeCaps", "ForgeData"
		}) result.func_82580_o(key);
		return result;
	}
}
