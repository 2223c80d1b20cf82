/*
 * Keeps a coupler block's LOCKED property in step with redstone: channel levels and local power
 * are fed through a CouplerInput, and sample() writes the resulting lock state back to the block.
 * The entity queues itself with NativeRedstoneChannels on load and unregisters on removal or chunk
 * unload, and input handling stays off until the callback set up in beforeChannelRegistration sets
 * inputReady. configure and toggle are the server-side edit paths, and both end in publish() so
 * clients receive the new settings through the update tag. Saved data that fails validation makes
 * the entity inert and is kept verbatim in retained so it survives a save unchanged.
 */
package com.evmevel.neoforge.coupler;

import com.evmevel.coupler.CouplerInput;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.redstone.ChannelList;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NativeCouplerEntity extends BlockEntity implements NativeChannelMember {
	private static final String CHANNELS = "RedstoneChannels";
	private static final String INVERTED = "CouplerInverted";
	public static final String ARTICULATION = "CouplerArticulation";
	private static final String OVERRIDE = "CouplerManualOverride";
	private static final String MANUAL = "CouplerManualRequested";

	private final CouplerInput input = new CouplerInput();
	private ChannelList channels = ChannelList.EMPTY;
	/**
	 * received holds the last channel level as on or off; inert marks an entity whose saved data
	 * failed to load, which stops channel membership, engagement and pairing.
	 */
	private boolean inverted, articulated, received, inert;
	/**
	 * False from each onLoad until the post-registration callback runs; requestSample, configure
	 * and toggle do nothing while it is false.
	 */
	private boolean inputReady;
	// Data from the last load that this entity does not own; written back on save.
	private CompoundTag retained = new CompoundTag();

	NativeCouplerEntity(BlockPos position, BlockState state) {
		super(NativeCouplerBindings.ENTITY, position, state);
	}

	public boolean inert() {
		return inert;
	}

	public boolean inverted() {
		return inverted;
	}

	public boolean articulated() {
		return articulated;
	}

	public boolean engaged() {
		// An inert coupler never counts as engaged, whatever its LOCKED property says.
		return !inert && getBlockState().getValue(NativeCouplerBlock.LOCKED);
	}

	public boolean paired() {
		if (!engaged() || level == null)
			return false;
		var direction = NativeCouplerBlock.facing(getBlockState());
		var neighbor = worldPosition.relative(direction);
		// getChunkNow checks the neighbor's chunk without loading it; >> 4 turns block coordinates
		// into chunk coordinates, e.g. x = 17 gives chunk 1 and x = -1 gives chunk -1.
		return level.getChunkSource().getChunkNow(neighbor.getX() >> 4, neighbor.getZ() >> 4) != null
			&& level.getBlockEntity(neighbor) instanceof NativeCouplerEntity mate
			&& !mate.inert()
			&& NativeCouplerBlock.pair(getBlockState(), mate.getBlockState(), direction);
	}

	private boolean available() {
		// Every state change needs a server level, the server's own thread, an open channel system
		// and an active member.
		return level instanceof ServerLevel server
			&& server.getServer().isSameThread()
			&& NativeRedstoneChannels.open(server)
			&& isChannelMemberActive();
	}

	@Override
	public boolean isChannelMemberActive() {
		return !inert && NativeChannelMember.super.isChannelMemberActive()
			&& !NativeTransferHolds.reserved(level, worldPosition);
	}

	@Override
	public BlockEntity channelBlockEntity() {
		return this;
	}

	@Override
	public ChannelList getRedstoneChannels() {
		return channels;
	}

	@Override
	public void setChannelLevel(int value) {
		// Any positive level counts as on, e.g. 15 and 1 both set received, while 0 clears it.
		received = value > 0;
		requestSample();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		inputReady = false;
		if (level instanceof ServerLevel)
			NativeRedstoneChannels.queueRegistration(this);
	}

	@Override
	public void beforeChannelRegistration() {
		// inputReady is set inside the afterSignals callback, so input handling starts together
		// with the first sample rather than at registration.
		NativeSignalUpdateBatch.afterSignals(this, () -> {
			inputReady = true;
			sample();
		});
	}

	@Override
	public void setRemoved() {
		if (level instanceof ServerLevel)
			NativeRedstoneChannels.unregister(this);
		super.setRemoved();
	}

	@Override
	public void onChunkUnloaded() {
		if (level instanceof ServerLevel)
			NativeRedstoneChannels.unregister(this);
		super.onChunkUnloaded();
	}

	void requestSample() {
		if (!inputReady || !available())
			return;
		// While a signal batch is active, the sample is handed to afterSignals instead of running
		// at once.
		if (NativeSignalUpdateBatch.isActive())
			NativeSignalUpdateBatch.afterSignals(this, this::sample);
		else
			sample();
	}

	private void sample() {
		if (!inputReady || !available())
			return;
		var previousOverride = input.overridden();
		// The input is on if a channel is on or the block has loaded redstone power; CouplerInput
		// combines this with inverted and any manual override into the wanted lock state.
		var desired = input.sample(received || NativeLoadedRedstonePower.level(level, worldPosition) != 0, inverted);
		var state = getBlockState();
		if (state.getValue(NativeCouplerBlock.LOCKED) != desired) {
			// Flag 2 sends the change to clients without neighbor updates, and the entity is
			// marked dirty only when setBlock reports that the change was made.
			if (level.setBlock(worldPosition, state.setValue(NativeCouplerBlock.LOCKED, desired), 2))
				setChanged();
		} else if (previousOverride != input.overridden()) {
			setChanged();
		}
	}

	boolean configure(ChannelList bank, boolean invert, boolean hinge) {
		if (!inputReady || !available())
			return false;
		// With the same channels and inversion only the articulation can differ, so the override
		// and channel registration are left as they are.
		if (channels.equals(bank) && inverted == invert) {
			if (articulated != hinge) {
				articulated = hinge;
				publish();
			}
			return true;
		}
		articulated = hinge;
		channels = bank;
		inverted = invert;
		// New channels or a new inversion drop any manual override, then membership is announced
		// again and the lock state is recomputed before clients are told.
		input.clearOverride();
		NativeRedstoneChannels.channelsChanged(this);
		sample();
		publish();
		return true;
	}

	boolean toggle() {
		if (!inputReady || !available())
			return false;
		// The first sample brings LOCKED up to date so engaged() reflects the current input; the
		// manual request asks for the opposite, and the second sample applies it.
		sample();
		input.manual(!engaged());
		sample();
		publish();
		return true;
	}

	private void publish() {
		setChanged();
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	public static ChannelList readChannels(CompoundTag tag) {
		var bank = ChannelList.of(tag.getIntArray(CHANNELS));
		// Falls back to the single-channel key when no channel list is stored.
		return bank.isEmpty() && tag.contains("RedstoneChannel", 3) ? ChannelList.of(tag.getInt("RedstoneChannel")) : bank;
	}

	public static CouplerInput readInput(CompoundTag tag) {
		var result = new CouplerInput();
		result.read(tag.getBoolean(OVERRIDE), tag.getBoolean(MANUAL));
		return result;
	}

	public static boolean inverted(CompoundTag tag) {
		return tag.getBoolean(INVERTED);
	}

	public static void expireManualState(CompoundTag tag) {
		// Only the override flag is cleared; the stored MANUAL value stays in the tag.
		tag.putBoolean(OVERRIDE, false);
	}

	private void read(CompoundTag tag) {
		// Types 11, 3 and 1 are the NBT int-array, int and byte tags; all checks run before any
		// field is set, and each flag must be a byte of 0 or 1, so a byte of 2 is rejected.
		if ((tag.contains(CHANNELS) && !tag.contains(CHANNELS, 11))
			|| (tag.contains("RedstoneChannel") && !tag.contains("RedstoneChannel", 3)))
			throw new IllegalArgumentException("Coupler channel data");
		for (var key : List.of(INVERTED, ARTICULATION, OVERRIDE, MANUAL))
			if (tag.contains(key) && (!tag.contains(key, 1) || tag.getByte(key) < 0 || tag.getByte(key) > 1))
				throw new IllegalArgumentException("Coupler control data");
		channels = readChannels(tag);
		inverted = tag.getBoolean(INVERTED);
		articulated = tag.getBoolean(ARTICULATION);
		input.read(tag.getBoolean(OVERRIDE), tag.getBoolean(MANUAL));
	}

	public static CompoundTag manualState(CompoundTag tag, boolean locked) {
		tag.putBoolean(OVERRIDE, true);
		tag.putBoolean(MANUAL, locked);
		return tag;
	}

	private void write(CompoundTag tag) {
		tag.putIntArray(CHANNELS, channels.toArray());
		tag.putBoolean(INVERTED, inverted);
		// Articulation is written only when true; an absent key reads back as false.
		if (articulated)
			tag.putBoolean(ARTICULATION, true);
		else
			tag.remove(ARTICULATION);
		tag.putBoolean(OVERRIDE, input.overridden());
		tag.putBoolean(MANUAL, input.manualRequested());
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		// The full tag is copied first so that, if validation fails, everything, including the bad
		// data, is kept for the next save.
		retained = tag.copy();
		try {
			NativePlatformComponents.requireSupported(tag, registries);
			if (tag.contains("ForgeCaps") && (!tag.contains("ForgeCaps", 10) || !tag.getCompound("ForgeCaps").isEmpty()))
				throw new IllegalArgumentException("Unsupported legacy Coupler capabilities");
			if (tag.contains("CouplerFrameUp") || tag.contains("VehicleArmCouplerAssociation") || tag.getBoolean("VehicleArmCouplerReleased"))
				throw new IllegalArgumentException("Coupler belongs to an unsupported moving assembly");
			read(tag);
			try (var guard = NativePlatformComponents.guardLoad(this)) {
				super.loadAdditional(tag, registries);
				guard.requireSuccessful();
			}
			// After a successful load, keys that this class or the base load handle are dropped,
			// leaving only unrecognized data to be merged back on save.
			for (var key : List.of("id", "x", "y", "z", CHANNELS, "RedstoneChannel", INVERTED, ARTICULATION, OVERRIDE, MANUAL, "ForgeCaps"))
				retained.remove(key);
			NativePlatformComponents.forgetLoadedFields(retained);
			inert = false;
		} catch (RuntimeException invalid) {
			// Any runtime failure in validation or in the guarded base load leaves the entity
			// inert with no channels.
			channels = ChannelList.EMPTY;
			inert = true;
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		// retained is merged first, so the keys written afterwards by the base save and write()
		// take precedence over it.
		tag.merge(retained.copy());
		// An inert coupler skips super.saveAdditional and write(), so its retained data is saved
		// in place of current fields.
		if (inert) {
			NativePlatformComponents.clearForInertSave(this);
			return;
		}
		super.saveAdditional(tag, registries);
		write(tag);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		var tag = new CompoundTag();
		write(tag);
		// The inert flag is sent only to clients in the update tag and is not part of saved data.
		tag.putBoolean("CouplerInert", inert);
		return tag;
	}

	@Override
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		read(tag);
		inert = tag.getBoolean("CouplerInert");
	}

	@Override
	public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
		// Block-entity data packets go through the same path as the initial update tag.
		handleUpdateTag(packet.getTag(), registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
