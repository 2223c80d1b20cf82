/*
 * Applies one surface edit to a screen, or to its whole edit group, on the server thread in two
 * phases. First every member is checked and planned, and its current settings are snapshotted.
 * Then everything is rechecked, and only if nothing changed are all plans installed inside one
 * redstone batch while activation guards are held. Every refusal returns false before any install,
 * so no member is left half-edited.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.screen.ScreenFamily;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;

public final class NativeScreenSurfaceGroups {

	private NativeScreenSurfaceGroups() {
	}

	/** Returns false without a visible mutation when any rectangle member cannot accept the edit. */
	public static boolean apply(
		NativeScreenEntity origin,
		NativeScreenSurfaceEdit edit,
		Predicate<NativeScreenEntity> authorized
	) {
		if (origin == null || edit == null || authorized == null
			|| !(origin.getLevel() instanceof ServerLevel level)
			|| !level.getServer().isSameThread()
			|| !NativeScreenGroups.installed(level, origin) || !origin.activationEditAllowed())
			return false;
		if ((edit.choice() == -4 || edit.choice() == -5)
			&& !NativeScreenChipInteractions.available(origin, edit.slot())) return false;

		// Only the `SCREEN` family widens to the group, and only for choices -4 and -5 or a slot
		// whose chip is selected; every other edit targets the origin alone.
		boolean selectFamily = origin.family() == ScreenFamily.SCREEN
			&& (edit.choice() == -4 || edit.choice() == -5
				|| origin.chips().selected(edit.slot()));
		List<NativeScreenEntity> group = selectFamily
			? NativeScreenGroups.editMembers(origin) : List.of(origin);
		IdentityHashMap<NativeScreenEntity, NativeScreenSettings> snapshot = new IdentityHashMap<>();
		IdentityHashMap<NativeScreenEntity, NativeScreenSurfaceEdit.Result> results = new IdentityHashMap<>();

		for (NativeScreenEntity member : group) {
			if (!NativeScreenGroups.installed(level, member)
				|| !member.activationEditAllowed() || !authorized.test(member))
				return false;
			NativeScreenSurfaceEdit.Result result = member.planSurface(edit);
			if (result == null) return false;
			snapshot.put(member, member.screenSettings());
			results.put(member, result);
		}

		// Settings are compared by identity with the snapshot, so any member whose settings were
		// replaced during planning aborts the whole edit.
		for (NativeScreenEntity member : group) if (!NativeScreenGroups.installed(level, member)
			|| !member.activationEditAllowed() || member.screenSettings() != snapshot.get(member))
			return false;
		// The group is also re-read, so a membership change since planning aborts as well.
		if (selectFamily && !NativeScreenGroups.editMembers(origin).equals(group)) return false;

		// Guard every target's activation group while the planned surfaces are installed.
		for (NativeScreenEntity member : group) {
			NativeScreenPowerService.queueTopology(member);
			member.guardActivationGroup(true);
		}
		try {
			NativeRedstoneChannels.batch(level, () -> {
				for (NativeScreenEntity member : group)
					member.installSurface(results.get(member), edit.slot());
				NativeScreenPowerService.refresh(origin);
			});
		} finally {
			// Guards are released in `finally`, so an exception during install does not leave any
			// member guarded.
			for (NativeScreenEntity member : group) member.guardActivationGroup(false);
		}
		return true;
	}
}
