/*
 * Stores one wireless endpoint's channels, output levels, sampled input and transmission settings,
 * and keeps the channel registry and nearby redstone in step with them. Configuration methods
 * first validate. Then, inside NativeRedstoneChannels.batch, they unregister the endpoint, change
 * fields and re-register through channelsChanged. changed then syncs clients and queues neighbour
 * updates through NativeSignalUpdateBatch. Registration is queued on load and undone on removal or
 * chunk unload, and beforeChannelRegistration samples input as the endpoint joins. Saved NBT this
 * class does not read is kept and written back on each save.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.RedstoneData;
import com.evmevel.persistence.WirelessRedstoneData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeWirelessRedstoneBlockEntity extends BlockEntity implements NativeChannelMember {
	/**
	 * channels is the list registered with the registry. On a receiver it is the receive list; on
	 * a transmitter it is kept equal to transmission, the list it sends on.
	 */
	private ChannelList channels = ChannelList.EMPTY, transmission = ChannelList.EMPTY;
	/**
	 * local starts true on receivers and false on transmitters (see the constructor). On a
	 * transmitter it gates whether the block itself also outputs its input. initialized is
	 * persisted through RedstoneData.Source.
	 */
	private boolean analog = true, local, initialized;
	/**
	 * on and off are the 0..15 levels a receiver outputs. input is a transmitter's last sampled
	 * level and received the last channel level delivered. range starts at 16 on transmitters and
	 * -1 on receivers. dirtyPorts is a bitmask of faces awaiting neighbour notification.
	 */
	private int on = 15, off, input, received, range, dirtyPorts;
	/**
	 * Holds the last loaded tag minus identity and attachment keys, and also carries the
	 * transmission settings under ForgeData.
	 */
	private CompoundTag retained = new CompoundTag();
	private RedstoneData.Source source = new RedstoneData.Source(0, false, false, 0);
	private ControlMountSettings savedMount = ControlMountSettings.of(0, 0, 0);

	public NativeWirelessRedstoneBlockEntity(BlockPos position, BlockState state) {
		super(EvmeVelBootstrap.WIRELESS_ENTITY.get(), position, state);
		range = transmitter() ? 16 : -1;
		local = !transmitter();
	}

	public boolean transmitter() {
		// Derived from the current block on every call, so it turns false once the block has been
		// replaced.
		return getBlockState().getBlock() instanceof NativeWirelessRedstoneBlock block && block.transmitter();
	}

	public boolean analog() {
		return analog;
	}

	public int onLevel() {
		return on;
	}

	public int offLevel() {
		return off;
	}

	public Direction port() {
		return getBlockState().getValue(NativeWirelessRedstoneBlock.FACING);
	}

	public int getOutputLevel() {
		// Transmitters never drive this output; receivers map received through analog, on and off.
		return transmitter() ? 0 : WirelessRedstoneData.outputLevel(analog, received, on, off);
	}

	@Override public BlockEntity channelBlockEntity() {
		return this;
	}

	@Override public ChannelList getRedstoneChannels() {
		return channels;
	}

	@Override public ChannelList transmittedChannels() {
		return transmission;
	}

	public ChannelList transmissionChannels() {
		return transmission;
	}

	@Override public int transmissionRange() {
		return range;
	}

	public boolean localRedstone() {
		return local;
	}

	public int mountRotation() {
		return source.mountRotation;
	}

	/**
	 * Applies settings copied from another endpoint. A null receive list is rejected. Transmission
	 * values apply only when canTransmit is set, and then require a transmitter and a valid
	 * channel/range pair. A transmitter registers the copied transmit list when given one, and
	 * otherwise its existing transmission list; a receiver registers receive.
	 */
	public boolean configureCopiedMetadata(ChannelList receive, boolean canTransmit, ChannelList transmit, int transmitRange,
			boolean transmitLocal, int mountRotation) {
		if (receive == null || canTransmit
				&& (!transmitter() || !TransmissionSettings.validConfiguration(transmit, transmitRange))) return false;
		ServerLevel serverLevel = server();
		if (serverLevel == null || !isChannelMemberActive()) return false;
		NativeRedstoneChannels.batch(serverLevel, () -> {
		// Unregistering before the fields change lets the registry drop the old channels before
		// channelsChanged registers the new ones.
		NativeRedstoneChannels.unregister(this);
		channels = transmitter() ? (canTransmit ? transmit : transmission) : receive;
		// Only the channel and mount rotation are replaced; localOn and initialized carry over.
		source = new RedstoneData.Source(channels.first(), source.localOn, source.initialized, mountRotation);
		if (canTransmit) {
			transmission = transmit;
			range = transmitRange;
			local = transmitLocal;
			// The settings are also written into retained, so the next save stores them and
			// loadAdditional reads them back.
			CompoundTag forgeData = retained.getCompound("ForgeData");
			CompoundTag transmission = forgeData.getCompound("VandorTransmission");
			CompoundTag main = new CompoundTag();
			main.putIntArray("Channels", transmit.toArray());
			main.putInt("Range", transmitRange);
			main.putBoolean("Local", transmitLocal);
			transmission.put("main", main);
			forgeData.put("VandorTransmission", transmission);
			retained.put("ForgeData", forgeData);
		}
		NativeRedstoneChannels.channelsChanged(this);
		changed(true);
		});
		return true;
	}

	@Override public boolean isChannelMemberActive() {
		return getBlockState().getBlock() instanceof NativeWirelessRedstoneBlock
				&& NativeChannelMember.super.isChannelMemberActive();
	}

	@Override public int localSignalLevel(int channel) {
		// The channel argument is ignored: a transmitter offers the same level from its sampled
		// input on every channel, and a receiver offers 0.
		return transmitter() ? WirelessRedstoneData.sourceLevel(analog, input) : 0;
	}

	/**
	 * Returns the server level only on its own thread with channels open. Any other thread throws,
	 * and a client level or closed channels give null, so callers skip their work.
	 */
	private ServerLevel server() {
		if (level instanceof ServerLevel serverLevel) {
			if (!serverLevel.getServer().isSameThread()) {
				throw new IllegalStateException("Wireless endpoint changes require the owning server thread");
			}
			return NativeRedstoneChannels.open(serverLevel) ? serverLevel : null;
		}
		return null;
	}

	@Override public void setChannelLevel(int value) {
		// A client still records the value, while a server with channels closed ignores it. A new
		// level that maps to the same output level triggers no update.
		if (level instanceof ServerLevel && server() == null) return;
		int old = getOutputLevel();
		received = WirelessRedstoneData.level(value);
		if (old != getOutputLevel()) changed(true);
	}

	/**
	 * The chunk is always marked dirty, but the client sync and neighbour notification happen only
	 * when server() returns a level.
	 */
	private void changed(boolean notify) {
		setChanged();
		ServerLevel serverLevel = server();
		if (serverLevel == null) return;
		serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		if (notify) notifyPhysical();
	}

	/**
	 * Each direction owns the bit at its 3D data value, 0 to 5. For example, marking NORTH (2) and
	 * SOUTH (3) sets 0b1100, which is 12.
	 */
	private void markPort(Direction port) {
		dirtyPorts |= 1 << port.get3DDataValue();
	}

	private void notifyPhysical() {
		// Both faces on the port axis are marked, because transmitters and receivers answer on
		// opposite ones.
		markPort(port());
		markPort(port().getOpposite());
		// Emission waits until after the current batch's signal updates; with no batch active, a
		// new one is opened just to carry it.
		if (NativeSignalUpdateBatch.isActive()) {
			NativeSignalUpdateBatch.afterSignals(this, this::emitPhysical);
			return;
		}
		NativeSignalUpdateBatch.apply(
				() -> NativeSignalUpdateBatch.afterSignals(this, this::emitPhysical));
	}

	private void emitPhysical() {
		ServerLevel serverLevel = server();
		if (serverLevel == null || !isChannelMemberActive()) return;
		// The mask is copied and cleared before notifying, so faces marked by the updates this
		// causes are kept for the next emission.
		int snapshot = dirtyPorts;
		dirtyPorts = 0;
		// Neighbours of the block itself are notified, then neighbours of each block on a marked
		// face, reaching blocks two steps away that a strongly powered neighbour feeds.
		notifyAround(serverLevel, worldPosition, getBlockState().getBlock());
		for (Direction direction : Direction.values()) {
			if ((snapshot & 1 << direction.get3DDataValue()) != 0) {
				notifyAround(serverLevel, worldPosition.relative(direction), getBlockState().getBlock());
			}
		}
	}

	static void notifyAround(ServerLevel serverLevel, BlockPos position, Block block) {
		// Positions whose chunk is not loaded, the centre or any neighbour, get no update.
		if (!serverLevel.hasChunkAt(position)) return;
		for (Direction direction : Direction.values()) {
			BlockPos neighbor = position.relative(direction);
			if (serverLevel.hasChunkAt(neighbor)) serverLevel.neighborChanged(neighbor, block, position);
		}
	}

	public void sampleInput() {
		ServerLevel serverLevel = server();
		// Only an active transmitter with open channels samples. outputChanged and the neighbour
		// update fire only when the sampled level actually changes.
		if (serverLevel == null || !transmitter() || !isChannelMemberActive()) return;
		NativeRedstoneChannels.batch(serverLevel, () -> {
		if (sample(serverLevel)) {
			NativeRedstoneChannels.outputChanged(this);
			changed(true);
		}
		});
	}

	/**
	 * Reads the block on the port face; an unloaded source chunk reads 0. If that block conducts
	 * (shouldCheckWeakPower), the strongest direct signal from its six neighbours is used;
	 * otherwise its plain signal toward this block. This endpoint is one of those six and is
	 * queried with side port.getOpposite(), which a transmitter's getSignal never answers, so it
	 * cannot feed itself.
	 */
	private boolean sample(ServerLevel serverLevel) {
		Direction port = port();
		int sampled = 0;
		BlockPos sourcePosition = worldPosition.relative(port);
		if (serverLevel.hasChunkAt(sourcePosition)) {
			BlockState state = serverLevel.getBlockState(sourcePosition);
			if (state.shouldCheckWeakPower(serverLevel, sourcePosition, port)) {
				for (Direction candidate : Direction.values()) {
					BlockPos neighbor = sourcePosition.relative(candidate);
					if (serverLevel.hasChunkAt(neighbor)) {
						sampled = Math.max(sampled, serverLevel.getBlockState(neighbor)
								.getDirectSignal(serverLevel, neighbor, candidate));
					}
				}
			} else {
				sampled = state.getSignal(serverLevel, sourcePosition, port);
			}
		}
		sampled = WirelessRedstoneData.level(sampled);
		if (sampled == input) return false;
		input = sampled;
		return true;
	}

	public boolean configure(ChannelList receive, boolean analogOutput, int onValue, int offValue, Direction port) {
		// Rejects on or off levels outside 0..15 and a null receive list or port. A transmitter
		// ignores receive and keeps registering its transmission list.
		if (receive == null || onValue < 0 || onValue > 15 || offValue < 0 || offValue > 15 || port == null) return false;
		ServerLevel serverLevel = server();
		if (serverLevel == null || !isChannelMemberActive()) return false;
		NativeRedstoneChannels.batch(serverLevel, () -> {
		NativeRedstoneChannels.unregister(this);
		Direction oldPort = port();
		// The old faces are marked before setBlock moves the port, so both the old and new axes
		// are notified. With only UPDATE_CLIENTS, setBlock notifies no neighbours itself.
		markPort(oldPort);
		markPort(oldPort.getOpposite());
		channels = transmitter() ? transmission : receive;
		analog = analogOutput;
		on = onValue;
		off = offValue;
		serverLevel.setBlock(worldPosition,
				getBlockState().setValue(NativeWirelessRedstoneBlock.FACING, port), Block.UPDATE_CLIENTS);
		// A transmitter re-samples because its port may now face a different block.
		if (transmitter()) sample(serverLevel);
		NativeRedstoneChannels.channelsChanged(this);
		changed(true);
		});
		return true;
	}

	public boolean configureTransmission(ChannelList members, int transmitRange, boolean transmitLocal) {
		// Only transmitters accept this. A configuration equal to the current one returns true
		// without unregistering or notifying anyone. Otherwise channels and transmission both
		// become members, so what the transmitter registers matches what it sends.
		if (!transmitter() || !TransmissionSettings.validConfiguration(members, transmitRange)) return false;
		ServerLevel serverLevel = server();
		if (serverLevel == null || !isChannelMemberActive()) return false;
		if (members.equals(transmission) && members.equals(channels)
				&& transmitRange == range && transmitLocal == local) return true;
		NativeRedstoneChannels.batch(serverLevel, () -> {
		NativeRedstoneChannels.unregister(this);
		transmission = members;
		channels = members;
		range = transmitRange;
		local = transmitLocal;
		CompoundTag forgeData = retained.getCompound("ForgeData");
		// This local transmission shadows the field; it is the ForgeData/VandorTransmission
		// compound kept in retained.
		CompoundTag transmission = forgeData.getCompound("VandorTransmission");
		CompoundTag main = new CompoundTag();
		main.putIntArray("Channels", members.toArray());
		main.putInt("Range", transmitRange);
		main.putBoolean("Local", transmitLocal);
		transmission.put("main", main);
		forgeData.put("VandorTransmission", transmission);
		retained.put("ForgeData", forgeData);
		NativeRedstoneChannels.channelsChanged(this);
		changed(true);
		});
		return true;
	}

	@Override public void beforeChannelRegistration() {
		// Does nothing off-server or once the block has been replaced. Otherwise it refreshes a
		// transmitter's input, sets initialized and sends a full update with neighbour
		// notification.
		ServerLevel serverLevel = server();
		if (serverLevel == null || !isChannelMemberActive()) return;
		if (transmitter()) sample(serverLevel);
		initialized = true;
		changed(true);
	}

	@Override public void onLoad() {
		super.onLoad();
		if (level != null && !level.isClientSide) {
			// Registration is only queued here, and only on the server side.
			NativeRedstoneChannels.queueRegistration(this);
		}
	}

	@Override public void setRemoved() {
		// Both removal and chunk unload leave the registry, so entities that leave the world are
		// dropped from it.
		NativeRedstoneChannels.unregister(this);
		super.setRemoved();
	}

	@Override public void onChunkUnloaded() {
		NativeRedstoneChannels.unregister(this);
		super.onChunkUnloaded();
	}

	/**
	 * A missing key, a non-int-array value or an array that ChannelList.of rejects with
	 * IllegalArgumentException all yield the fallback.
	 */
	private static ChannelList readChannels(CompoundTag tag, String key, ChannelList fallback) {
		try {
			return tag.contains(key, Tag.TAG_INT_ARRAY) ? ChannelList.of(tag.getIntArray(key)) : fallback;
		} catch (IllegalArgumentException malformed) { return fallback; }
	}

	/**
	 * Builds a tag with only the user-facing settings, separate from the full save: the channel
	 * list and its first entry, the mount, and the wireless levels.
	 */
	public CompoundTag configuration() {
		CompoundTag saved = new CompoundTag();
		saved.putInt("Channel", channels.first());
		saved.putIntArray("RedstoneChannels", channels.toArray());
		ControlMountSettings.write(new ModernHousingTags(saved),
				savedMount.height, savedMount.tilt, savedMount.direction);
		saved.putBoolean("WirelessAnalog", analog);
		saved.putInt("WirelessOn", on);
		saved.putInt("WirelessOff", off);
		return saved;
	}

	@Override protected void loadAdditional(CompoundTag saved, HolderLookup.Provider provider) {
		super.loadAdditional(saved, provider);
		retained = saved.copy();
		// Identity, component and attachment keys are stripped so that merging retained on save
		// cannot overwrite the entries super writes.
		for (String key : List.of("id", "x", "y", "z", "components", "NeoForgeData",
				"neoforge:attachments")) {
			retained.remove(key);
		}
		ModernHousingTags housing = new ModernHousingTags(saved);
		source = RedstoneData.Source.read(housing);
		initialized = source.initialized;
		savedMount = ControlMountSettings.read(
				housing, savedMount.height, savedMount.tilt, savedMount.direction);
		// Without a usable RedstoneChannels array, the list falls back to the single channel
		// stored in source.
		channels = readChannels(saved, "RedstoneChannels", ChannelList.of(source.channel));
		analog = WirelessRedstoneData.savedAnalog(
				saved.contains("WirelessAnalog"), saved.getBoolean("WirelessAnalog"));
		on = WirelessRedstoneData.savedOn(saved.contains("WirelessOn", Tag.TAG_INT), saved.getInt("WirelessOn"));
		off = WirelessRedstoneData.level(saved.getInt("WirelessOff"));
		input = WirelessRedstoneData.level(saved.getInt("WirelessInput"));
		received = WirelessRedstoneData.level(saved.getInt("WirelessReceived"));
		CompoundTag forgeData = saved.getCompound("ForgeData");
		CompoundTag transmission = forgeData.getCompound("VandorTransmission").getCompound("main");
		// When keys are missing, transmission falls back to channels on a transmitter and to an
		// empty list on a receiver. Range and local receive the role from transmitter() for their
		// defaults.
		this.transmission = TransmissionSettings.readChannels(
				transmission.contains("Channels", Tag.TAG_INT_ARRAY),
				transmission.getIntArray("Channels"), transmitter() ? channels : ChannelList.EMPTY);
		range = TransmissionSettings.readRange(transmission.contains("Range", Tag.TAG_INT),
				transmission.getInt("Range"), transmitter());
		local = TransmissionSettings.readLocal(transmission.contains("Local", Tag.TAG_BYTE),
				transmission.getBoolean("Local"), !transmitter());
		// level can be null while loading before placement; onLoad queues registration in that
		// case.
		if (level != null && !level.isClientSide) {
			NativeRedstoneChannels.queueRegistration(this);
		}
	}

	@Override protected void saveAdditional(CompoundTag saved, HolderLookup.Provider provider) {
		super.saveAdditional(saved, provider);
		// retained is merged first, so every key written below overrides its retained copy while
		// unknown keys pass through.
		saved.merge(retained);
		ModernHousingTags housing = new ModernHousingTags(saved);
		// initialized comes from the field, not from source, so a registration since load is
		// saved.
		new RedstoneData.Source(channels.first(), source.localOn, initialized, source.mountRotation).write(housing);
		saved.putIntArray("RedstoneChannels", channels.toArray());
		ControlMountSettings.write(
				housing, savedMount.height, savedMount.tilt, savedMount.direction);
		// The latched arrays are written empty only when absent, so retained values are kept.
		if (!saved.contains("LatchedChannels")) saved.putIntArray("LatchedChannels", new int[0]);
		if (!saved.contains("LatchedLevels")) saved.putIntArray("LatchedLevels", new int[0]);
		saved.putBoolean("WirelessAnalog", analog);
		saved.putInt("WirelessOn", on);
		saved.putInt("WirelessOff", off);
		saved.putInt("WirelessInput", input);
		saved.putInt("WirelessReceived", received);
	}

	@Override public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
		// The client receives the full saved data, which its getSignal path reads directly.
		return saveWithoutMetadata(provider);
	}

	@Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
