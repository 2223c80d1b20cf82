/*
 * Runs each Canopy unit's open and close motion on the server. The real() check gates every entry
 * point: it passes only on the server thread, for an available, installed unit whose position has
 * no transfer hold. toggle, refreshPower and settingsChanged stage a new open target in the links.
 * tick then moves the progress toward that target, releases open reservations once the unit is
 * fully open, and asks Access whether a close may go ahead. The per-entity State flags carry these
 * requests from the calls that set them to the next tick.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.persistence.CanopySettingsData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Drives Canopy opening motion, redstone control and close retries on the server. */
public final class NativeCanopyControl {
	private NativeCanopyControl() {}

	/**
	 * tick treats any result other than READY, PENDING included, as a blocked close.
	 */
	public enum Close {READY, PENDING, REFUSED}

	public interface Access extends NativeCanopyReservations.Access {
		Close prepareClose(NativeCanopyEntity owner);
	}

	/**
	 * Per-entity flags read by tick. review asks for open reservations to be released again once
	 * fully open, retry asks for prepareClose on the next closing tick, and channelsPending and
	 * powerInitialized run one-time redstone setup.
	 */
	static final class State {
		boolean review = true;
		boolean retry = true;
		boolean powerInitialized;
		boolean channelsPending = true;

		void reset() {
			channelsPending = true;
			retry = true;
			review = true;
			powerInitialized = false;
		}
	}

	/**
	 * Because && binds tighter than ||, canopy and long_canopy are always openable, while any
	 * other kind needs both supported settings and the openable flag.
	 */
	public static boolean opening(NativeCanopyEntity owner) {
		return owner.kind().equals("canopy")
			|| owner.kind().equals("long_canopy")
			|| CanopySettingsData.supports(owner.kind()) && owner.settings().data().openable;
	}

	private static boolean real(NativeCanopyEntity owner) {
		return owner.getLevel() instanceof ServerLevel server && server.getServer().isSameThread()
			&& owner.available() && NativeCanopyLifecycle.installed(owner)
			&& !NativeTransferHolds.reserved(server, owner.getBlockPos());
	}

	/** Asks the unit's owner to try closing again on its next tick. */
	public static void retryClose(NativeCanopyEntity host) {
		if (real(host)) NativeCanopyLifecycle.owner(host).control.retry = true;
	}

	/**
	 * Setting both flags makes the next tick recheck the close and re-release open reservations
	 * for the new shape.
	 */
	private static void geometryChanged(NativeCanopyEntity owner) {
		owner.control.retry = true;
		owner.control.review = true;
	}

	public static boolean toggle(NativeCanopyEntity owner) {
		if (!real(owner) || !owner.publication().draws() || !opening(owner)) return false;
		// Only the open target flips; progress and waiting are kept, and tick performs the motion.
		owner.stageLinks(owner.links().withMotion(owner.links().progress(), !owner.links().open(), owner.links().waiting()));
		geometryChanged(owner);
		owner.notifyChanged();
		return true;
	}

	/** Returns 15 if any footprint cell of the unit receives loaded redstone power, otherwise 0. */
	static int localPower(NativeCanopyEntity owner) {
		if (!real(owner) || !owner.publication().draws() || !opening(owner) || !owner.settings().data().redstone) return 0;
		for (NativeCanopyEntity member : NativeCanopyLifecycle.members(owner)) for (BlockPos cell : NativeCanopyFootprint.cells(
				member.kind(), member.getBlockPos(), member.facing(), member.settings(), member.links())) {
			if (NativeLoadedRedstonePower.level(owner.getLevel(), cell) > 0) return 15;
		}
		return 0;
	}

	public static void refreshPower(NativeCanopyEntity owner) {
		if (!real(owner) || !owner.publication().draws() || !opening(owner) || !owner.settings().data().redstone) return;
		// Power from a redstone channel or from any footprint cell counts as powered.
		boolean powered = owner.channelPowered || localPower(owner) > 0;
		NativeCanopyLinks links = owner.links();
		boolean polarity = owner.settings().data().activateOnPower;
		// Nothing to do while power and polarity match the last recorded state.
		if (links.powerKnown() && links.lastPower() == powered && links.lastPolarity() == polarity) return;
		// The unit opens when power matches polarity: powered with activateOnPower true opens, and
		// unpowered with it false also opens.
		boolean target = powered == polarity;
		// Recording powerKnown with this power and polarity lets repeated calls return early until
		// either one changes.
		owner.stageLinks(new NativeCanopyLinks(links.anchor(), links.pair(), links.joinedWidth(), links.centered(),
			links.hollow(), links.footprint(), links.released(), links.waiting(), target,
			links.progress(), true, powered, polarity));
		owner.setChanged();
		// links still holds the old state, so this compares the new target with the previous one.
		if (target != links.open()) {
			geometryChanged(owner);
			owner.notifyChanged();
		}
	}

	static void settingsChanged(NativeCanopyEntity owner) {
		if (!real(owner)) return;
		NativeCanopyLinks links = owner.links();
		// Clearing powerKnown stops the early return, so the refreshPower call below always
		// recomputes the target.
		owner.stageLinks(new NativeCanopyLinks(links.anchor(), links.pair(), links.joinedWidth(), links.centered(),
			links.hollow(), links.footprint(), links.released(), links.waiting(), links.open(),
			links.progress(), false, links.lastPower(), links.lastPolarity()));
		geometryChanged(owner);
		NativeRedstoneChannels.channelsChanged(owner);
		refreshPower(owner);
	}

	public static void tick(NativeCanopyEntity owner, Access access) {
		if (!real(owner)) return;
		State control = owner.control;
		// Runs once per reset: channels are unregistered and then registered again.
		if (control.channelsPending) { control.channelsPending = false;
			NativeRedstoneChannels.unregister(owner); NativeRedstoneChannels.channelsChanged(owner); }
		if (!control.powerInitialized && owner.publication().draws() && opening(owner)
			&& owner.settings().data().redstone) { control.powerInitialized = true; refreshPower(owner); }
		// Units that are not drawn or not openable skip all motion.
		if (!owner.publication().draws() || !opening(owner)) { NativeCanopyLifecycle.prepare(owner); return; }

		NativeCanopyLinks links = owner.links();
		// Reopening while waiting clears the wait and sets review, so reservations are released at
		// full open.
		if (links.open() && links.waiting()) {
			owner.stageLinks(links.withMotion(links.progress(), true, false)); control.review = true; owner.notifyChanged();
			links = owner.links();
		}
		if (links.open() && links.progress() == 1F && control.review) { control.review = false;
			NativeCanopyReservations.releaseOpen(owner, access); links = owner.links(); }
		// The retry flag limits prepareClose to one call per request.
		if (!links.open() && control.retry) { control.retry = false;
			boolean blocked = access.prepareClose(owner) != Close.READY; links = owner.links();
			// A blocked close that already reached zero goes back to fully open and waits.
			if (blocked && links.progress() == 0F) {
				owner.stageLinks(links.withMotion(1F, false, true));
				NativeCanopyReservations.releaseOpen(owner, access); owner.notifyChanged();
			} else if (blocked != links.waiting()) {
				owner.stageLinks(links.withMotion(links.progress(), false, blocked)); owner.notifyChanged();
			}
			links = owner.links();
		}
		if (links.waiting()) { NativeCanopyLifecycle.prepare(owner); return; }

		// Each tick moves one sixteenth, clamped to 0..1, so a full travel takes 16 ticks; for
		// example, 0.9375 while opening becomes 1.0, and 0 while closing stays 0, so nothing
		// changes.
		float next = Math.max(0F, Math.min(1F, links.progress() + (links.open() ? 1 : -1) / 16F));
		if (next != links.progress()) {
			owner.stageLinks(links.withMotion(next, links.open(), false));
			owner.setChanged();
			// Releasing here and clearing review keeps the check above from releasing again on the
			// next tick.
			if (next == 1F) { control.review = false; NativeCanopyReservations.releaseOpen(owner, access); }
			// Only the end points notify; steps in between are only marked changed.
			if (next == 0F || next == 1F) owner.notifyChanged();
		}
		NativeCanopyLifecycle.prepare(owner);
	}
}
