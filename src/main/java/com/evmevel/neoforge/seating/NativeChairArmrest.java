/*
 * Models one armrest of a chair tile as a member of the redstone channel system: it keeps a
 * selected channel list, a per-channel latched level map, a local level, a min/max range and a
 * mode of toggle, slider or pulse. The owner tile resolves the selection into target channels and
 * gates whether the armrest is active. configure and cycle change state through
 * NativeRedstoneChannels, often inside a batch, and notify the owner through armrestsChanged. read
 * and write persist the state; read rejects a bad tag before assigning any field.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.redstone.NativeChannelLatch;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelList;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** One independently configured physical armrest. */
final class NativeChairArmrest implements NativeChannelLatch {
	static final int LEFT = 3;
	static final int RIGHT = 4;
	/**
	 * Mode values run 0 to 2 in this order; configure and read rely on TOGGLE..PULSE being that
	 * contiguous range.
	 */
	static final int TOGGLE = 0;
	static final int SLIDER = 1;
	static final int PULSE = 2;

	final NativeChairEntity owner;
	final String id;
	private ChannelList channels = ChannelList.EMPTY;
	/**
	 * Latched levels 0..15 by channel; transmissionChanged and read keep only entries for current
	 * target channels.
	 */
	private final Map<Integer, Integer> levels = new HashMap<>();
	/**
	 * configure and read keep min and max within 0..15 and at least 2 apart.
	 */
	private int min = 5;
	private int max = 15;
	/**
	 * Local level used when no channel is connected; in pulse mode it is 15 while a pulse is
	 * pending.
	 */
	private int level;
	private int kind = SLIDER;
	/**
	 * Game time at which the current pulse ends; 0 means no pulse is pending.
	 */
	private long pulseUntil;

	NativeChairArmrest(NativeChairEntity owner, String id) {
		this.owner = owner;
		this.id = id;
	}

	int level() {
		return level;
	}

	int kind() {
		return kind;
	}

	int min() {
		return min;
	}

	int max() {
		return max;
	}

	@Override
	public BlockEntity channelBlockEntity() {
		return owner;
	}

	/** The raw selection, before the owner resolves it into {@link #getRedstoneChannels}. */
	ChannelList selectedChannels() {
		return channels;
	}

	@Override
	public ChannelList getRedstoneChannels() {
		return owner.controlTargets(channels);
	}

	@Override
	public ChannelList transmittedChannels() {
		return getRedstoneChannels();
	}

	@Override
	public int transmissionRange() {
		return owner.cockpitOptions().range();
	}

	@Override
	public boolean isChannelMemberActive() {
		return NativeChannelLatch.super.isChannelMemberActive() && !owner.inert()
				&& !owner.heldForTransfer() && owner.armrestEnabled(this)
				&& ((NativeSeatBlock) owner.getBlockState().getBlock()).complete(owner.getLevel(), owner.getBlockPos());
	}

	@Override
	public boolean isChannelLatch() {
		return kind != PULSE;
	}

	@Override
	public int latchedLevel(int channel) {
		// A channel with no latched entry reads 0.
		return levels.getOrDefault(channel, 0);
	}

	@Override
	public int localSignalLevel(int channel) {
		// A pulse outputs 15 while the game time is before pulseUntil and 0 otherwise, including
		// when the tile has no level.
		return kind == PULSE ? owner.getLevel() != null && pulseUntil > owner.getLevel().getGameTime() ? 15 : 0
				: latchedLevel(channel);
	}

	@Override
	public ChannelList latchedChannels() {
		return NativeChannelLatch.activeChannels(levels);
	}

	@Override
	public boolean latchOn() {
		ChannelList targets = getRedstoneChannels();
		// With no target channels the local level decides; otherwise every target must be latched
		// active.
		return targets.isEmpty() ? level > 0 : latchedChannels().containsAll(targets);
	}

	@Override
	public void applyLinkedLatch(boolean on) {
		// Non-target entries in the map are left as they are.
		for (int channel : getRedstoneChannels().toArray()) levels.put(channel, on ? 15 : 0);
		owner.setChanged();
	}

	@Override
	public void applyLinkedLevels(Map<Integer, Integer> next) {
		levels.clear();
		levels.putAll(next);
		owner.setChanged();
	}

	@Override
	public void setChannelLevel(int value) {
		// Pulses and unconnected armrests ignore channel level updates.
		if (kind == PULSE || getRedstoneChannels().isEmpty()) return;
		// A toggle reads as on only while every target channel is powered.
		if (kind == TOGGLE) value = value > 0 && allPowered() ? 15 : 0;
		// An unchanged level skips the owner notification.
		if (level == value) return;
		level = value;
		owner.armrestsChanged();
	}

	private boolean allPowered() {
		// On the client this is always false; on the server an empty target list gives true.
		if (owner.getLevel() instanceof ServerLevel server) {
			for (int channel : getRedstoneChannels().toArray())
				if (NativeRedstoneChannels.level(server, owner.getBlockPos(), channel) == 0) return false;
			return true;
		}
		return false;
	}

	boolean configure(ChannelList next, int low, int high) {
		return configure(next, low, high, kind);
	}

	boolean configure(ChannelList next, int low, int high, int nextKind) {
		// Rejects a range narrower than 2 (min 5, max 6 fails), any non-slider mode on a cockpit,
		// a non-server level, closed channels, or an inactive armrest.
		if (low < 0 || high > 15 || high - low < 2 || nextKind < 0 || nextKind > 2
				|| owner.kind() == NativeSeatKind.COCKPIT && nextKind != SLIDER
				|| !(owner.getLevel() instanceof ServerLevel server)
				|| !NativeRedstoneChannels.open(server) || !isChannelMemberActive()) return false;
		// An identical configuration succeeds without touching the channel system.
		if (next.equals(channels) && low == min && high == max && nextKind == kind) return true;
		NativeRedstoneChannels.batch(server, () -> {
			// A mode change unregisters the old membership first, and moving into or out of pulse
			// clears the pulse, the local level and every latched level.
			if (kind != nextKind) {
				NativeRedstoneChannels.unregister(this);
				if (kind == PULSE || nextKind == PULSE) {
					pulseUntil = 0L;
					level = 0;
					levels.clear();
				}
			}
			kind = nextKind;
			channels = next;
			min = low;
			max = high;
			// Latched levels are trimmed to the new targets before the registry is told the
			// channels changed.
			transmissionChanged();
			NativeRedstoneChannels.channelsChanged(this);
			owner.armrestsChanged();
			NativeSeatUpdates.trackArmrests(owner);
		});
		return true;
	}

	void transmissionChanged() {
		ChannelList targets = getRedstoneChannels();
		levels.keySet().removeIf(channel -> !targets.contains(channel));
	}

	private int detent(int step) {
		// Cockpit sliders map steps through SignalControlData; other armrests use four fixed detents.
		return owner.kind() == NativeSeatKind.COCKPIT ? SignalControlData.levelForStep(step, min, max)
				: step == 0 ? 0 : min + (max - min) * (step - 1) / 2;
	}

	int step() {
		// Non-cockpit armrests snap to the nearest detent; on a tie the lower step wins because
		// the comparison is strict. Level 7 with detents 0, 5, 10, 15 gives step 1.
		if (owner.kind() == NativeSeatKind.COCKPIT) return SignalControlData.stepForLevel(level, min, max);

		int step = 0;
		for (int i = 1; i < 4; i++)
			if (Math.abs(detent(i) - level) < Math.abs(detent(step) - level)) step = i;
		return step;
	}

	void cycle() {
		cycle(1);
	}

	void cycle(int direction) {
		if (kind == PULSE) {
			// A pulse lasts 20 ticks from the server's current game time.
			if (!(owner.getLevel() instanceof ServerLevel server) || !isChannelMemberActive()) return;
			pulseUntil = server.getGameTime() + 20L;
			level = 15;
			NativeRedstoneChannels.outputChanged(this);
			owner.armrestsChanged();
			NativeSeatUpdates.trackArmrests(owner);
			return;
		}

		if (kind == TOGGLE) {
			boolean connected = !getRedstoneChannels().isEmpty();
			// The toggle publishes the opposite of its current state: when connected, whether all
			// targets are powered, otherwise whether the local level is above 0.
			publish((connected ? allPowered() : level > 0) ? 0 : 15, connected);
			return;
		}

		int step = step();
		// Skip a detent that would leave the level unchanged.
		int next = detent(Math.floorMod(step + direction, 4));
		if (next == detent(step)) next = detent(Math.floorMod(step + 2 * direction, 4));
		publish(next, !getRedstoneChannels().isEmpty());
	}

	private void publish(int next, boolean connected) {
		// Without channels the level is stored locally; with channels it goes to the latch system
		// instead of being set here.
		if (!connected) {
			level = next;
			owner.armrestsChanged();
		} else NativeRedstoneChannels.latchLevelChanged(this, next);
	}

	boolean pendingPulse() {
		return kind == PULSE && pulseUntil > 0L;
	}

	void expirePulse(long now) {
		// The pulse ends once now reaches pulseUntil.
		if (!pendingPulse() || now < pulseUntil) return;
		pulseUntil = 0L;
		level = 0;
		NativeRedstoneChannels.outputChanged(this);
		owner.armrestsChanged();
	}

	/**
	 * Every check runs before any field is assigned, so a false result leaves the armrest
	 * unchanged.
	 */
	boolean read(CompoundTag tag) {
		try {
			if (tag.contains("RedstoneChannels") && !tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)
					|| tag.contains("LevelChannels") && !tag.contains("LevelChannels", Tag.TAG_INT_ARRAY)
					|| tag.contains("Levels") && !tag.contains("Levels", Tag.TAG_INT_ARRAY)) return false;
			int low = tag.contains("Min", Tag.TAG_INT) ? tag.getInt("Min") : 5;
			int high = tag.contains("Max", Tag.TAG_INT) ? tag.getInt("Max") : 15;
			int value = tag.getInt("Level");
			if (low < 0 || high > 15 || high - low < 2 || value < 0 || value > 15) return false;
			ChannelList next = tag.contains("RedstoneChannels") ? ChannelList.of(tag.getIntArray("RedstoneChannels"))
					: ChannelList.of(tag.getInt("Channel"));
			ChannelList targets = owner.controlTargets(next);
			// Without LevelChannels the saved levels line up with the resolved targets.
			int[] keys = tag.contains("LevelChannels") ? tag.getIntArray("LevelChannels") : targets.toArray();
			int[] saved = tag.getIntArray("Levels");
			if (keys.length > 64 || saved.length > 64) return false;
			Map<Integer, Integer> bank = new HashMap<>();
			for (int i = 0; i < keys.length; i++) {
				// A key with no saved level falls back to the Level value.
				int stored = i < saved.length ? saved[i] : value;
				if (stored < 0 || stored > 15) return false;
				// Keep only levels for channels this armrest transmits.
				if (targets.contains(keys[i])) bank.put(keys[i], stored);
			}
			channels = next;
			levels.clear();
			levels.putAll(bank);
			min = low;
			max = high;
			level = value;
			// Cockpits are always sliders, and a missing Kind means slider; other values are
			// clamped into 0..2.
			kind = owner.kind() == NativeSeatKind.COCKPIT || !tag.contains("Kind", Tag.TAG_INT) ? SLIDER
					: Math.clamp(tag.getInt("Kind"), TOGGLE, PULSE);
			// A negative Until is stored as 0.
			pulseUntil = kind == PULSE ? Math.max(0L, tag.getLong("Until")) : 0L;
			if (kind == PULSE) {
				levels.clear();
				// A pulse without a pending expiry is off.
				if (pulseUntil == 0L) level = 0;
			}
			return true;
		} catch (IllegalArgumentException invalid) { return false; }
	}

	CompoundTag write(CompoundTag tag) {
		tag.putString("Id", id);
		tag.putInt("Kind", kind);
		// Removing Until keeps a stale pulse time from surviving in a reused tag.
		if (pendingPulse()) tag.putLong("Until", pulseUntil);
		else tag.remove("Until");
		tag.putInt("Min", min);
		tag.putInt("Max", max);
		tag.putInt("Level", level);
		int[] keys = getRedstoneChannels().toArray();
		int[] saved = new int[keys.length];
		// Targets with no latched entry are saved as 0.
		for (int i = 0; i < saved.length; i++) saved[i] = latchedLevel(keys[i]);
		// RedstoneChannels is the requested selection; LevelChannels/Levels is the live set.
		tag.putIntArray("RedstoneChannels", channels.toArray());
		tag.putIntArray("LevelChannels", keys);
		tag.putIntArray("Levels", saved);
		return tag;
	}
}
