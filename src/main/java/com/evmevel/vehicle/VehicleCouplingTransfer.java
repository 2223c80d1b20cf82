/*
 * Runs vehicle coupling transfers (a block fragment joining or leaving a vehicle, or one vehicle
 * splitting into two) as journaled, recoverable steps per server world. submit queues a Work; tick
 * works on the queue head over several calls: prepare builds the journal record and its Hold, a
 * background task saves it, then one atomic block switches world cells and vehicle entities to the
 * After state and marks it Installed, and later calls sync latches, checkpoint, commit, publish
 * and delete the journal. On failure an uncommitted hold is rolled back to Before. load turns
 * journals left on disk into cold-loaded holds that recover later rolls back or finishes.
 * Meanwhile busy, locked and joining block edits, new transfers and entity joins for everything a
 * hold or queued work covers.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.copier.CopyWorld;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.persistence.RetiredCockpitGlass;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelRange;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.WorldActionAuthorization;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public final class VehicleCouplingTransfer {
	/**
	 * Per-world FIFO of submitted transfers; tick only ever works on the head, and submit refuses
	 * a ninth entry.
	 */
	private static final Map<WorldServer, ArrayDeque<Work>> QUEUES =
			new IdentityHashMap<WorldServer, ArrayDeque<Work>>();
	/**
	 * Journal holds per world, keyed by journal file; the LinkedHashMap keeps insertion order. An
	 * entry is added once the journal write has succeeded (tick) or a file has been read (load),
	 * and finish removes it after deleting the file.
	 */
	private static final Map<WorldServer, Map<Path, Hold>> HOLDS =
			new IdentityHashMap<WorldServer, Map<Path, Hold>>();
	/**
	 * Vehicle UUIDs named by a journal that failed to load or that shared a UUID with another
	 * journal; busy, joining and beforeTick keep those vehicles frozen, and recover skips holds
	 * whose vehicle UUID is listed.
	 */
	private static final Map<WorldServer, Set<UUID>> QUARANTINE =
			new IdentityHashMap<WorldServer, Set<UUID>>();
	/**
	 * Worlds whose journal directory was scanned without an I/O error; while a server world is
	 * missing here, locked reports every position as held and joining refuses every vehicle.
	 */
	private static final Set<WorldServer> LOADED =
			Collections.newSetFromMap(new IdentityHashMap<WorldServer, Boolean>());
	/**
	 * The Work this thread is validating, so locked ignores that work's own queued fragment and
	 * hold while its plan inspects the world.
	 */
	private static final ThreadLocal<Work> VALIDATING = new ThreadLocal<Work>();
	/**
	 * The vehicle installEntity is spawning on this thread, so joining lets that one entity in
	 * although a hold names its UUID.
	 */
	private static final ThreadLocal<EntityGroundVehicle> SPAWNING =
			new ThreadLocal<EntityGroundVehicle>();

	/**
	 * Hook called with a stage name at each point where tick, syncLatches, rollback, publish and
	 * finish have just done durable work.
	 */
	interface Fault { void check(String stage); }
	static Fault fault;
	/**
	 * Stages run only when a fault is set and the evmevel.reprolab property exists; otherwise
	 * this does nothing.
	 */
	private static void check(String stage) {
		if (fault != null && System.getProperty("evmevel.reprolab") != null)
			fault.check(stage);
	}

	/**
	 * One submitted coupling. tick resumes it across calls from these fields: hold is set by
	 * prepare, journal is the future of the background save, and journalReady is set once that
	 * save succeeded and the hold was registered in HOLDS.
	 */
	private static final class Work {
		final VehicleCouplingPlan plan;
		final EntityPlayerMP actor;
		final Runnable completed;
		final Consumer<Exception> failed;
		Hold hold;
		Future<?> journal;
		boolean journalReady;
		boolean failedCallback;

		Work(EntityPlayerMP actor, VehicleCouplingPlan plan, Runnable completed,
				Consumer<Exception> failed) {
			this.actor = actor;
			this.plan = plan;
			this.completed = completed;
			this.failed = failed;
		}
	}

	/**
	 * In-memory form of one journal record plus the live entities and checkpoint it controls.
	 * Holds created by prepare and by load are handled by the same rollback, latch sync and finish
	 * code.
	 */
	private static final class Hold {
		final WorldServer world;
		final Path file;
		final NBTTagCompound record;
		final UUID id;
		final UUID detachedId;
		VehicleStructure fragment;
		VehicleStructure fragmentGeometry;
		final BlockPos origin;
		EntityGroundVehicle craft;
		EntityGroundVehicle detached;
		TransferCheckpoint checkpoint;
		/**
		 * Set by recover after its first rollback or reinstall so later retries go straight to
		 * finish; tick's failure path clears it.
		 */
		boolean recovering;
		/**
		 * Set once finish starts retiring, so a repeated finish skips checkpoint and commit; a
		 * latch sync clears it because the changed record must be checkpointed again.
		 */
		boolean retirementPending;
		/**
		 * True for holds read from disk by load; rollback then accepts fragment cells that are
		 * clear or match, and split latch sync skips live verification.
		 */
		boolean coldLoaded;
		/**
		 * Channel bridge members made by ensureBridge; an empty list means nothing is registered
		 * for this hold.
		 */
		final List<FrozenLink> links = new ArrayList<FrozenLink>();

		/**
		 * Every check throws IllegalArgumentException, so load quarantines the record and prepare
		 * fails before anything is written. Schema must be 1 or 2 with a Vehicle UUID; schema 1
		 * may not carry Detached, and schema 2 needs a Detached UUID that differs from Vehicle.
		 */
		Hold(WorldServer world, Path file, NBTTagCompound source) {
			this.world = world;
			this.file = file;
			record = source.func_74737_b();
			validateSignals(record);
			int schema = record.func_74762_e("Schema");
			if ((schema != 1 && schema != 2) || !record.func_186855_b("Vehicle") ||
					(schema == 1 && record.func_74764_b("Detached")))
				throw new IllegalArgumentException("Unknown coupling journal");
			id = record.func_186857_a("Vehicle");
			validateEntity(record.func_74775_l("Before"), id, world);
			validateEntity(record.func_74775_l("After"), id, world);
			if (schema == 2) {
				NBTTagCompound child = record.func_74775_l("Detached");
				if (!child.func_186855_b("UUID") || child.func_186857_a("UUID").equals(id))
					throw new IllegalArgumentException("Invalid split vehicle UUID");
				detachedId = child.func_186857_a("UUID");
				validateEntity(child, detachedId, world);
			} else detachedId = null;
			fragment = VehicleStructure.readDisplay(record.func_74775_l("Fragment"));
			fragmentGeometry = fragment;
			// A separate validation geometry is only accepted for an attaching schema-1 record,
			// and it must pass validateProjection against the fragment under the After snapshot's
			// coupler scope.
			if (record.func_74764_b("FragmentValidation")) {
				if (!record.func_150297_b("FragmentValidation", 10) ||
						!record.func_74767_n("Attaching") || schema != 1)
					throw new IllegalArgumentException("Invalid scoped fragment validation envelope");
				fragmentGeometry = VehicleStructure.readDisplay(
						record.func_74775_l("FragmentValidation"));
				VehicleArmCouplerFragmentReceipt.validateProjection(fragment, fragmentGeometry,
						savedScope(record.func_74775_l("After")));
			}
			origin = BlockPos.func_177969_a(record.func_74763_f("Origin"));
			if (fragment.cells.isEmpty())
				throw new IllegalArgumentException("Empty coupling journal fragment");
			// Split records never place fragment cells in the world, so only other records are
			// held to the world height.
			if (!splitting()) for (VehicleStructure.Cell cell : fragment.cells) {
				BlockPos at = origin.func_177971_a(cell.pos);
				if (at.func_177956_o() < 0 || at.func_177956_o() >= world.func_72800_K())
					throw new IllegalArgumentException("Coupling journal outside world height");
			}
		}

		/**
		 * A hold is a split exactly when a detached UUID was read, which the constructor allows
		 * only for schema 2.
		 */
		boolean splitting() {
			return detachedId != null;
		}

		boolean identifies(UUID value) {
			return id.equals(value) || splitting() && detachedId.equals(value);
		}

		String[] entityKeys() {
			return splitting() ? new String[] { "Before", "After", "Detached" } :
					new String[] { "Before", "After" };
		}

		boolean attaching() {
			return record.func_74767_n("Attaching");
		}

		boolean rolledBack() {
			return record.func_74767_n("RolledBack");
		}

		/**
		 * Only non-split holds claim world blocks; the position is looked up in the fragment
		 * relative to origin.
		 */
		boolean owns(BlockPos at) {
			return !splitting() && fragment.at(at.func_177973_b(origin)) != null;
		}

		/**
		 * recover waits until this is true: every fragment cell (non-split only) and every saved
		 * entity position must pass the world check.
		 */
		boolean loaded() {
			if (!splitting()) for (VehicleStructure.Cell cell : fragment.cells)
				if (!world.func_175668_a(origin.func_177971_a(cell.pos), false))
					return false;
			for (String name : entityKeys())
				if (!world.func_175668_a(position(record.func_74775_l(name)), false))
					return false;
			return true;
		}

		/**
		 * Chunks the checkpoint must cover: fragment cells, saved entity positions, and the
		 * current positions of the live craft and of a detached vehicle that is not dead; the
		 * linked set drops repeats.
		 */
		Set<Chunk> chunks() {
			Set<Chunk> result = new LinkedHashSet<Chunk>();
			if (!splitting()) for (VehicleStructure.Cell cell : fragment.cells)
				result.add(world.func_175726_f(origin.func_177971_a(cell.pos)));
			for (String name : entityKeys())
				result.add(world.func_175726_f(position(record.func_74775_l(name))));
			if (craft != null) result.add(world.func_175726_f(craft.func_180425_c()));
			if (detached != null && !detached.field_70128_L)
				result.add(world.func_175726_f(detached.func_180425_c()));
			return result;
		}
	}

	/**
	 * Two signal formats are accepted. With a SpatialSignals list, each row needs an enabled
	 * channel, level 0 to 15 and range 0, 16, 64 or 256, and schema-2 rows also need a saved local
	 * position; for example a row with range 32 is rejected. Without it, the Frozen and HeldLatch
	 * channel and level arrays must have equal lengths of at most 65535; Frozen levels must be 1
	 * to 15, held latch levels 0 to 15.
	 */
	private static void validateSignals(NBTTagCompound record) {
		if (record.func_150297_b("SpatialSignals", 9)) {
			NBTTagList rows = record.func_150295_c("SpatialSignals", 10);
			for (int i = 0; i < rows.func_74745_c(); i++) {
				NBTTagCompound row = rows.func_150305_b(i);
				int channel = row.func_74762_e("Channel");
				int level = row.func_74762_e("Level");
				int range = row.func_74762_e("Range");
				if (record.func_74762_e("Schema") == 2 &&
						(!row.func_74767_n("HasLocal") || !row.func_150297_b("Local", 4)))
					throw new IllegalArgumentException("Split signal has no saved local source");
				if (!ChannelRange.enabled(channel) || level < 0 || level > 15 ||
						(range != 0 && range != 16 && range != 64 && range != 256))
					throw new IllegalArgumentException("Invalid spatial coupling signal");
			}
			return;
		}
		for (String prefix : new String[] { "Frozen", "HeldLatch" }) {
			int[] channels = record.func_74759_k(prefix + "Channels");
			int[] levels = record.func_74759_k(prefix + "Levels");
			if (channels.length != levels.length || channels.length > 65535)
				throw new IllegalArgumentException("Invalid frozen coupling signal bank");
			for (int i = 0; i < channels.length; i++)
				if (!ChannelRange.enabled(channels[i]) || levels[i] <
						(prefix.equals("Frozen") ? 1 : 0) || levels[i] > 15)
					throw new IllegalArgumentException("Invalid frozen coupling signal");
		}
	}

	/**
	 * Returns null when the snapshot has no coupler generation; otherwise the scope is built from
	 * the snapshot's own UUID and that generation, and a generation without a UUID is rejected.
	 */
	private static VehicleWorld.CouplerScope savedScope(NBTTagCompound tag) {
		UUID generation = EntityGroundVehicle.readCouplerGeneration(tag);
		if (generation == null) return null;
		if (!tag.func_186855_b("UUID"))
			throw new IllegalArgumentException("Scoped coupling snapshot has no vehicle identity");
		return VehicleWorld.CouplerScope.external(tag.func_186857_a("UUID"), generation);
	}

	/**
	 * Checks one saved vehicle snapshot before it is trusted: UUID must equal the expected id, Pos
	 * needs 3 entries and Rotation 2, each coordinate finite with magnitude at most 3.0000128E7
	 * and y from 0 up to the world height, rotations finite. The structure must also satisfy
	 * ownership metadata and its saved coupler scope and still encode, or the record is refused.
	 */
	private static void validateEntity(NBTTagCompound tag, UUID id, WorldServer world) {
		if (!tag.func_186855_b("UUID") || !tag.func_186857_a("UUID").equals(id))
			throw new IllegalArgumentException("Coupling vehicle UUID mismatch");
		NBTTagList pos = tag.func_150295_c("Pos", 6);
		NBTTagList rotation = tag.func_150295_c("Rotation", 5);
		if (pos.func_74745_c() != 3 || rotation.func_74745_c() != 2)
			throw new IllegalArgumentException("Invalid coupling entity pose");
		for (int i = 0; i < 3; i++) {
			double value = pos.func_150309_d(i);
			if (!Double.isFinite(value) || Math.abs(value) > 3.0000128E7D ||
					(i == 1 && (value < 0.0D || value >= world.func_72800_K())))
				throw new IllegalArgumentException("Coupling entity pose outside world");
		}
		for (int i = 0; i < 2; i++)
			if (!Float.isFinite(rotation.func_150308_e(i)))
				throw new IllegalArgumentException("Invalid coupling orientation");
		EntityGroundVehicle.validateCouplerOwnershipMetadata(tag);
		VehicleStructure structure = VehicleStructure.read(tag.func_74775_l("Craft"));
		structure.requireCouplerScope(savedScope(tag));
		try {
			structure.encode();
		} catch (IOException invalid) {
			throw new IllegalArgumentException("Coupling vehicle data exceeds save limit", invalid);
		}
	}

	private static boolean quarantined(WorldServer world, UUID id) {
		Set<UUID> ids = QUARANTINE.get(world);
		return ids != null && ids.contains(id);
	}

	/**
	 * Adds every UUID the record names (Vehicle and the Before, After and Detached snapshots),
	 * even from a record that failed validation, so each vehicle it mentions stays blocked.
	 */
	private static void quarantine(WorldServer world, NBTTagCompound record) {
		Set<UUID> ids = QUARANTINE.computeIfAbsent(world, w -> new HashSet<UUID>());
		if (record.func_186855_b("Vehicle")) ids.add(record.func_186857_a("Vehicle"));
		for (String name : new String[] { "Before", "After", "Detached" }) {
			NBTTagCompound entity = record.func_74775_l(name);
			if (entity.func_186855_b("UUID")) ids.add(entity.func_186857_a("UUID"));
		}
	}

	// Keeps a held vehicle's saved redstone output on the channel network while its coupling is pending.
	private static class FrozenLink implements RedstoneChannelMember {
		final Hold hold;
		/**
		 * Bare tile placed at the Before snapshot's position, giving the channel network a world
		 * and position for this link.
		 */
		final TileEntity anchor = new TileEntity() {};
		final int channel;
		int level;
		/**
		 * Cleared by removeBridge before unregistering so the network treats a stale reference as
		 * inactive.
		 */
		boolean active = true;

		FrozenLink(Hold hold, int channel, int level) {
			this.hold = hold;
			this.channel = channel;
			this.level = level;
			anchor.func_145834_a(hold.world);
			anchor.func_174878_a(position(hold.record.func_74775_l("Before")));
		}

		public ChannelList transmittedChannels() {
			return ChannelList.of(channel);
		}

		public int transmissionRange() {
			return 0;
		}

		public TileEntity channelTile() {
			return anchor;
		}

		public boolean isChannelMemberActive() {
			return active;
		}

		public int getRedstoneChannel() {
			return channel;
		}

		/**
		 * A link's channel comes from the journal and is fixed for its lifetime, so changing it is
		 * refused.
		 */
		public void setRedstoneChannel(int ignored) {
			throw new UnsupportedOperationException();
		}

		public boolean hasLocalRedstoneSignal() {
			return level > 0;
		}

		public int localSignalLevel(int ignored) {
			return level;
		}

		public void setChannelSignal(boolean ignored) {
		}
	}

	/**
	 * Bridge member for one held latch of the array format; index is its slot in HeldLatchLevels
	 * so updates land in the right place.
	 */
	private static final class FrozenLatch extends FrozenLink implements RedstoneChannelLatch {
		final int index;

		FrozenLatch(Hold hold, int channel, int level, int index) {
			super(hold, channel, level);
			this.index = index;
		}

		public boolean isChannelLatch() {
			return true;
		}

		public boolean latchOn() {
			return level > 0;
		}

		public int latchedLevel(int ignored) {
			return level;
		}

		public void applyLinkedLatch(boolean on) {
			applyLinkedLevels(Collections.singletonMap(channel, on ? 15 : 0));
		}

		/**
		 * Clamps the incoming level to 0 to 15, with a missing channel counting as 0; for example
		 * 20 becomes 15. A changed level is written into the record at index, PendingLatches is
		 * set and the journal saved. If the save fails the in-memory record still carries
		 * PendingLatches, so the next syncLatches applies the change and saves again.
		 */
		public void applyLinkedLevels(Map<Integer, Integer> next) {
			int value = Math.max(0, Math.min(15,
					next.getOrDefault(channel, 0)));
			if (value == level) return;
			level = value;
			int[] saved = hold.record.func_74759_k("HeldLatchLevels");
			saved[index] = value;
			hold.record.func_74783_a("HeldLatchLevels", saved);
			hold.record.func_74757_a("PendingLatches", true);
			try {
				save(hold.file, hold.record);
			} catch (IOException unavailable) {
				EvmeVel.logger.error("Pending coupling latch update retained in memory; checkpoint remains blocked", unavailable);
			}
		}
	}

	/**
	 * Bridge member for one SpatialSignals row: it transmits at the row's range from the row's
	 * saved Position, and only rows saved as latches accept updates.
	 */
	private static final class SpatialLink extends FrozenLink implements RedstoneChannelLatch {
		final int index;
		final int range;
		final boolean latch;

		/**
		 * The row is validated again because ensureBridge can build links from any record passed
		 * to it.
		 */
		SpatialLink(Hold hold, NBTTagCompound row, int index) {
			super(hold, row.func_74762_e("Channel"), row.func_74762_e("Level"));
			this.index = index;
			this.range = row.func_74762_e("Range");
			this.latch = row.func_74767_n("Latch");
			if (!ChannelRange.enabled(channel) || level < 0 || level > 15 ||
					(range != 0 && range != 16 && range != 64 && range != 256))
				throw new IllegalArgumentException("Invalid spatial coupling signal");
			anchor.func_174878_a(BlockPos.func_177969_a(row.func_74763_f("Position")));
		}

		public int transmissionRange() {
			return range;
		}

		public boolean isChannelLatch() {
			return latch;
		}

		public boolean latchOn() {
			return level > 0;
		}

		public int latchedLevel(int channel) {
			return level;
		}

		public void applyLinkedLatch(boolean on) {
			applyLinkedLevels(Collections.singletonMap(channel, on ? 15 : 0));
		}

		/**
		 * Only a latch row follows linked levels; the new level goes into that row of the record,
		 * then PendingLatches is set and the journal saved, as in FrozenLatch.
		 */
		public void applyLinkedLevels(Map<Integer, Integer> values) {
			int next = values.getOrDefault(channel, 0);
			if (!latch || next == level) return;
			level = next;
			hold.record.func_150295_c("SpatialSignals", 10).func_150305_b(index).func_74768_a("Level", next);
			hold.record.func_74757_a("PendingLatches", true);
			try {
				save(hold.file, hold.record);
			} catch (IOException failure) {
				EvmeVel.logger.error("Spatial coupling latch update retained; checkpoint remains blocked", failure);
			}
		}
	}

	/**
	 * Writes one SpatialSignals row per transmitted channel of the source. Sources with a negative
	 * range are skipped. Non-latch channels at level 0 or below are left out, while latch channels
	 * are written even at 0 so a saved off state can be matched later. The local grid position is
	 * added only when the member's tile lives in a VehicleWorld.
	 */
	private static void collectSpatial(NBTTagList rows, RedstoneChannelMember source) {
		if (source.transmissionRange() < 0) return;
		boolean latch = source instanceof RedstoneChannelLatch &&
				((RedstoneChannelLatch) source).isChannelLatch();
		for (int channel : source.transmittedChannels().toArray()) {
			int level = source.localSignalLevel(channel);
			if (!latch && level <= 0) continue;
			NBTTagCompound row = new NBTTagCompound();
			row.func_74768_a("Channel", channel);
			row.func_74768_a("Level", Math.max(0, Math.min(15, level)));
			row.func_74768_a("Range", source.transmissionRange());
			row.func_74772_a("Position", source.channelPosition().func_177986_g());
			row.func_74778_a("Slot", source.transmitterSlot());
			row.func_74757_a("Latch", latch);
			if (source.channelTile().func_145831_w() instanceof VehicleWorld) {
				row.func_74757_a("HasLocal", true);
				row.func_74772_a("Local", source.channelTile().func_174877_v().func_177986_g());
			}
			rows.func_74742_a(row);
		}
	}

	/**
	 * Finds the saved latch levels for one member of a snapshot being rebuilt, keyed by channel.
	 * For a split entity snapshot, the member's grid position is shifted into the grid the rows
	 * were saved in, using DetachedGridOrigin for the detached vehicle or the Before seat against
	 * the source seat for the main one, and rows match on Local and Slot. Otherwise the world
	 * position is worked out (fragment origin, or the snapshot's pose applied to the block centre)
	 * and rows match on Position and Slot.
	 */
	private static Map<Integer, Integer> spatialLevels(Hold hold, VehicleStructure source,
			RedstoneChannelMember member, NBTTagCompound entity) {
		if (hold.splitting() && entity != null) {
			BlockPos shift = entity.func_186857_a("UUID").equals(hold.detachedId) ?
					BlockPos.func_177969_a(hold.record.func_74763_f("DetachedGridOrigin")) :
					BlockPos.func_177969_a(hold.record.func_74775_l("Before").func_74775_l("Craft").func_74763_f("Seat")).func_177973_b(source.seat);
			BlockPos original = member.channelTile().func_174877_v().func_177971_a(shift);
			Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
			NBTTagList rows = hold.record.func_150295_c("SpatialSignals", 10);
			for (int i = 0; i < rows.func_74745_c(); i++) {
				NBTTagCompound row = rows.func_150305_b(i);
				if (row.func_74767_n("Latch") && row.func_74767_n("HasLocal") &&
						row.func_74763_f("Local") == original.func_177986_g() &&
						row.func_74779_i("Slot").equals(member.transmitterSlot()))
					levels.put(row.func_74762_e("Channel"), row.func_74762_e("Level"));
			}
			return levels;
		}
		BlockPos pos;
		if (entity == null) pos = hold.origin.func_177971_a(member.channelTile().func_174877_v());
		else {
			NBTTagList location = entity.func_150295_c("Pos", 6);
			NBTTagList rotation = entity.func_150295_c("Rotation", 5);
			VehiclePose pose = new VehiclePose(location.func_150309_d(0), location.func_150309_d(1),
					location.func_150309_d(2), rotation.func_150308_e(0));
			pos = new BlockPos(pose.world(new Vec3d(member.channelTile().func_174877_v()).func_72441_c(0.5D, 0.5D, 0.5D),
					source.bounds.field_72336_d / 2.0D, source.bounds.field_72334_f / 2.0D));
		}
		Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
		NBTTagList rows = hold.record.func_150295_c("SpatialSignals", 10);
		for (int i = 0; i < rows.func_74745_c(); i++) {
			NBTTagCompound row = rows.func_150305_b(i);
			if (row.func_74767_n("Latch") && row.func_74763_f("Position") == pos.func_177986_g() &&
					row.func_74779_i("Slot").equals(member.transmitterSlot()))
				levels.put(row.func_74762_e("Channel"), row.func_74762_e("Level"));
		}
		return levels;
	}

	/**
	 * Flattens tiles into channel members: the tile itself, every control of a cockpit, and the
	 * redstone rows of each of the four screen sides that publish them.
	 */
	private static List<RedstoneChannelMember> members(Collection<TileEntity> tiles) {
		List<RedstoneChannelMember> result = new ArrayList<RedstoneChannelMember>();
		for (TileEntity tile : tiles) {
			if (tile instanceof RedstoneChannelMember)
				result.add((RedstoneChannelMember)tile);
			if (tile instanceof TileEntityCockpit)
				result.addAll(((TileEntityCockpit)tile).controls);
			if (tile instanceof TileEntityAnimatedScreenSelector)
				for (int side = 0; side < 4; side++) {
					TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)tile;
					if (screen.publishesRedstoneRows(side))
						result.addAll(screen.redstoneScreen(side).rows());
				}
		}
		return result;
	}

	/**
	 * Merges one member's positive levels into the map, keeping the highest per channel. Channels
	 * at or below 0 are skipped and levels are clamped to 0 to 15. A latch counts its latched
	 * level too; for example local 3 and latched 9 give 9, while an existing 12 for that channel
	 * stays 12.
	 */
	private static void levels(Map<Integer, Integer> levels, RedstoneChannelMember member) {
		for (int channel : member.getRedstoneChannels().toArray()) if (channel > 0) {
			int level = Math.max(0, Math.min(15, member.localSignalLevel(channel)));
			if (member instanceof RedstoneChannelLatch &&
					((RedstoneChannelLatch)member).isChannelLatch())
				level = Math.max(level, ((RedstoneChannelLatch)member).latchedLevel(channel));
			if (level > 0) levels.put(channel, Math.max(levels.getOrDefault(channel, 0), level));
		}
	}

	/**
	 * Returns at once if links exist, so repeated calls register nothing twice; a record with no
	 * signals never creates links. The spatial format wins whenever SpatialSignals is present;
	 * otherwise the array format is checked again and each latch keeps its array index.
	 */
	private static void ensureBridge(Hold hold) {
		if (!hold.links.isEmpty()) return;
		if (hold.record.func_150297_b("SpatialSignals", 9)) {
			NBTTagList rows = hold.record.func_150295_c("SpatialSignals", 10);
			for (int i = 0; i < rows.func_74745_c(); i++) {
				SpatialLink link = new SpatialLink(hold, rows.func_150305_b(i), i);
				hold.links.add(link);
				RedstoneChannels.register(link);
			}
			return;
		}
		int[] channels = hold.record.func_74759_k("FrozenChannels");
		int[] values = hold.record.func_74759_k("FrozenLevels");
		int[] latches = hold.record.func_74759_k("HeldLatchChannels");
		int[] levels = hold.record.func_74759_k("HeldLatchLevels");
		if (channels.length != values.length || channels.length > 65535 ||
				latches.length != levels.length || latches.length > 65535)
			throw new IllegalArgumentException("Invalid frozen coupling signal bank");
		for (int i = 0; i < channels.length; i++) {
			if (!ChannelRange.enabled(channels[i]) || values[i] < 1 || values[i] > 15)
				throw new IllegalArgumentException("Invalid frozen coupling output");
			FrozenLink link = new FrozenLink(hold, channels[i], values[i]);
			hold.links.add(link);
			RedstoneChannels.register(link);
		}
		for (int i = 0; i < latches.length; i++) {
			if (!ChannelRange.enabled(latches[i]) || levels[i] < 0 || levels[i] > 15)
				throw new IllegalArgumentException("Invalid held coupling latch");
			FrozenLink link = new FrozenLatch(hold, latches[i], levels[i], i);
			hold.links.add(link);
			RedstoneChannels.register(link);
		}
	}

	/**
	 * Latch channels go into the latch map with their latched level, including 0, so an off latch
	 * is still recorded; every other member is merged through levels into the output map.
	 */
	private static void collectLevels(Map<Integer, Integer> independent,
			Map<Integer, Integer> latches, RedstoneChannelMember source) {
		if (source instanceof RedstoneChannelLatch && ((RedstoneChannelLatch)source).isChannelLatch()) {
			RedstoneChannelLatch latch = (RedstoneChannelLatch)source;
			for (int channel : source.getRedstoneChannels().toArray()) if (channel > 0)
				latches.put(channel, Math.max(latches.getOrDefault(channel, 0),
						Math.max(0, Math.min(15, latch.latchedLevel(channel)))));
		} else levels(independent, source);
	}

	/**
	 * Stores the map as two parallel arrays in iteration order; prepare passes TreeMaps, so
	 * channels are written in ascending order.
	 */
	private static void writeLevels(NBTTagCompound tag, String key, Map<Integer, Integer> map) {
		int[] channels = new int[map.size()];
		int[] levels = new int[map.size()];
		int i = 0;
		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			channels[i] = entry.getKey();
			levels[i++] = entry.getValue();
		}
		tag.func_74783_a(key + "Channels", channels);
		tag.func_74783_a(key + "Levels", levels);
	}

	private static void removeBridge(Hold hold) {
		for (FrozenLink link : hold.links) {
			link.active = false;
			RedstoneChannels.unregister(link);
		}
		hold.links.clear();
	}

	/**
	 * Once a fragment is published, the members of its real world tiles are registered with the
	 * channel network to take over from the frozen links; splits own no world cells, so nothing is
	 * done for them.
	 */
	private static void registerWorldSources(Hold hold) {
		if (hold.splitting()) return;
		List<TileEntity> tiles = new ArrayList<TileEntity>();
		for (VehicleStructure.Cell cell : hold.fragment.cells) {
			TileEntity tile = hold.world.func_175625_s(hold.origin.func_177971_a(cell.pos));
			if (tile != null) tiles.add(tile);
		}
		for (RedstoneChannelMember source : members(tiles)) RedstoneChannels.register(source);
	}

	private VehicleCouplingTransfer() {
	}

	/**
	 * One folder per dimension under a data folder of the world's save directory; load scans it
	 * and prepare names files inside it.
	 */
	private static Path directory(WorldServer world) {
		return world.func_72860_G().func_75765_b().toPath().resolve("data")
				.resolve("evmevel-couplings-" + world.field_73011_w.getDimension());
	}

	/**
	 * True when the vehicle is quarantined, has queued work for this same instance, or is named by
	 * any hold's UUIDs; null or non-server vehicles are never busy.
	 */
	public static boolean busy(EntityGroundVehicle craft) {
		if (craft == null || !(craft.field_70170_p instanceof WorldServer)) return false;
		if (quarantined((WorldServer)craft.field_70170_p, craft.func_110124_au())) return true;
		ArrayDeque<Work> queue = QUEUES.get(craft.field_70170_p);
		if (queue != null) for (Work work : queue) if (work.plan.craft == craft) return true;
		Map<Path, Hold> holds = HOLDS.get(craft.field_70170_p);
		if (holds != null) for (Hold hold : holds.values()) if (hold.identifies(craft.func_110124_au())) return true;
		return false;
	}

	/**
	 * Loads journals on first use; if that fails, every position reads as locked. A position is
	 * held by a hold that owns it or by a queued non-split plan whose fragment covers it, except
	 * for the hold and work this thread is validating.
	 */
	public static boolean locked(World world, BlockPos pos) {
		if (world instanceof WorldServer && !LOADED.contains(world)) {
			load((WorldServer)world);
			if (!LOADED.contains(world)) return true;
		}
		Map<Path, Hold> holds = HOLDS.get(world);
		if (holds != null) for (Hold hold : holds.values()) {
			Work own = VALIDATING.get();
			if ((own == null || own.hold != hold) && hold.owns(pos)) return true;
		}
		ArrayDeque<Work> queue = QUEUES.get(world);
		if (queue != null) for (Work work : queue)
			if (VALIDATING.get() != work && work.plan.split == null &&
					work.plan.fragment.at(pos.func_177973_b(work.plan.fragmentOrigin)) != null)
				return true;
		return false;
	}

	/**
	 * Refuses a missing plan or actor, an actor in another world or a non-server world, a vehicle
	 * already busy, or a full queue of 8. The vehicle's chests are closed and it is marked in
	 * transfer before queueing, so it stays frozen while waiting; missing callbacks become no-ops
	 * so tick can call them unconditionally.
	 */
	public static void submit(EntityPlayerMP actor, VehicleCouplingPlan plan, Runnable completed,
			Consumer<Exception> failed) {
		if (plan == null || actor == null || actor.field_70170_p != plan.craft.field_70170_p ||
				!(plan.craft.field_70170_p instanceof WorldServer))
			throw new IllegalArgumentException("Invalid coupling authorization");
		if (busy(plan.craft))
			throw new IllegalArgumentException("Vehicle coupling or recovery is already in progress");
		WorldServer world = (WorldServer)plan.craft.field_70170_p;
		ArrayDeque<Work> queue = QUEUES.computeIfAbsent(world, w -> new ArrayDeque<Work>());
		if (queue.size() >= 8) throw new IllegalArgumentException("Coupling queue is full");
		VehicleChests.close(plan.craft);
		plan.craft.setTransferInProgress(true);
		queue.add(new Work(actor, plan, completed == null ? () -> {} : completed,
				failed == null ? error -> {} : failed));
	}

	/**
	 * The finally block clears the marker even when validation throws, so a failed plan never
	 * keeps locked ignoring its cells.
	 */
	private static void validate(Work work) throws Exception {
		VALIDATING.set(work);
		try {
			work.plan.validate(work.actor);
		} finally {
			VALIDATING.remove();
		}
	}

	private static NBTTagList coordinates(double x, double y, double z) {
		NBTTagList list = new NBTTagList();
		list.func_74742_a(new NBTTagDouble(x));
		list.func_74742_a(new NBTTagDouble(y));
		list.func_74742_a(new NBTTagDouble(z));
		return list;
	}

	/**
	 * Pos must have exactly 3 entries; the block position is built from them.
	 */
	private static BlockPos position(NBTTagCompound entity) {
		NBTTagList list = entity.func_150295_c("Pos", 6);
		if (list.func_74745_c() != 3)
			throw new IllegalArgumentException("Invalid coupling entity position");
		return new BlockPos(list.func_150309_d(0), list.func_150309_d(1), list.func_150309_d(2));
	}

	/**
	 * A split uses the plan's first output snapshot as is. Otherwise the Before snapshot is reused
	 * with the new craft, position and optional coupler generation. HoverTarget moves by the
	 * plan's height change: a target of 70 with plan.y 65 and beforeY 64 becomes 71. Occupied
	 * pilot seats and the taxi return seat are moved by the shift between the after and before
	 * seats.
	 */
	private static NBTTagCompound after(NBTTagCompound before, VehicleCouplingPlan plan) {
		if (plan.split != null) return plan.split.first.func_74737_b();
		NBTTagCompound tag = before.func_74737_b();
		if (plan.afterGeneration != null)
			tag.func_186854_a("CouplerAssociationGeneration", plan.afterGeneration);
		tag.func_74782_a("Craft", plan.after.write());
		tag.func_74782_a("Pos", coordinates(plan.x, plan.y, plan.z));
		tag.func_74780_a("HoverTarget", before.func_74769_h("HoverTarget") + plan.y - plan.beforeY);
		BlockPos shift = plan.after.seat.func_177973_b(plan.before.seat);
		NBTTagCompound seats = tag.func_74775_l("OccupiedPilotSeats");
		for (String name : seats.func_150296_c()) if (seats.func_150297_b(name, 4))
			seats.func_74772_a(name, BlockPos.func_177969_a(seats.func_74763_f(name)).func_177971_a(shift).func_177986_g());
		if (tag.func_150297_b("TaxiReturnSeat", 4))
			tag.func_74772_a("TaxiReturnSeat", BlockPos.func_177969_a(tag.func_74763_f("TaxiReturnSeat"))
					.func_177971_a(shift).func_177986_g());
		return tag;
	}

	/**
	 * Fails while the world's saving flag is set. The plan is validated again after the vehicle's
	 * signals are persisted, so the snapshot taken next matches a still-valid plan. The record
	 * gets schema, split data, actor, vehicle, Before and After snapshots, fragment, origin and
	 * the attaching flag, then the current signals of the vehicle's latches, channel tiles and
	 * cockpit controls plus, when attaching, every member of the fragment's world tiles. The
	 * journal file gets a random name, and building the Hold runs the same checks load would.
	 */
	private static Hold prepare(WorldServer world, Work work) throws Exception {
		if (world.field_73058_d) throw new IOException("World saving is disabled");
		validate(work);
		EntityGroundVehicle craft = work.plan.craft;
		craft.signals.persist();
		validate(work);
		NBTTagCompound before = craft.func_189511_e(new NBTTagCompound());
		NBTTagCompound tag = new NBTTagCompound();
		tag.func_74768_a("Schema", work.plan.split == null ? 1 : 2);
		if (work.plan.split != null) {
			tag.func_74782_a("Detached", work.plan.split.second.func_74737_b());
			tag.func_74772_a("DetachedGridOrigin", work.plan.split.detachedOrigin.func_177986_g());
		}
		tag.func_186854_a("AuthorizedActor", work.actor.func_110124_au());
		tag.func_186854_a("Vehicle", craft.func_110124_au());
		tag.func_74782_a("Before", before);
		tag.func_74782_a("After", after(before, work.plan));
		tag.func_74782_a("Fragment", work.plan.fragment.write());
		if (work.plan.attaching && work.plan.afterGeneration != null)
			tag.func_74782_a("FragmentValidation", work.plan.fragmentGeometry.write());
		tag.func_74772_a("Origin", work.plan.fragmentOrigin.func_177986_g());
		tag.func_74757_a("Attaching", work.plan.attaching);
		NBTTagList spatial = new NBTTagList();
		Map<Integer, Integer> outputs = new TreeMap<Integer, Integer>();
		Map<Integer, Integer> latches = new TreeMap<Integer, Integer>();
		for (RedstoneChannelMember member : members(craft.view.tiles.values())) {
			if (member instanceof RedstoneChannelLatch || member instanceof TileEntityRedstoneChannel ||
					member instanceof TileEntityCockpit.Control) {
				collectLevels(outputs, latches, member);
				collectSpatial(spatial, member);
			}
		}
		if (work.plan.attaching) {
			List<TileEntity> source = new ArrayList<TileEntity>();
			for (VehicleStructure.Cell cell : work.plan.fragment.cells) {
				TileEntity tile = world.func_175625_s(work.plan.fragmentOrigin.func_177971_a(cell.pos));
				if (tile != null) source.add(tile);
			}
			for (RedstoneChannelMember member : members(source)) {
				collectLevels(outputs, latches, member);
				collectSpatial(spatial, member);
			}
		}
		// SpatialSignals is always stored here, even when empty, so holds prepared here read their
		// signals in the spatial format while the arrays below stay in the record.
		tag.func_74782_a("SpatialSignals", spatial);
		writeLevels(tag, "Frozen", outputs);
		writeLevels(tag, "HeldLatch", latches);
		Path file = directory(world).resolve(UUID.randomUUID() + ".nbt");
		Hold hold = new Hold(world, file, tag);
		hold.craft = craft;
		return hold;
	}

	// Writes to a temporary file first and moves it into place atomically.
	static void save(Path file, NBTTagCompound record) throws IOException {
		Files.createDirectories(file.getParent());
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CompressedStreamTools.func_74799_a(record, bytes);
		// The limit matches read's file size limit, so any journal saved here can be read back by
		// load.
		if (bytes.size() > 16777216)
			throw new IOException("Coupling journal exceeds 16 MiB");
		try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
			out.write(bytes.toByteArray());
			// The data is synced before the move so the renamed file never appears without its
			// contents on disk.
			out.getFD().sync();
		}
		Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		// Syncing the directory makes the rename itself durable.
		JournalFiles.syncDirectory(file.getParent());
	}

	/**
	 * Refuses files over 16 MiB and bounds the decompressed read with a 128 MiB size tracker
	 * before the result is passed through RetiredCockpitGlass.itemData.
	 */
	static NBTTagCompound read(Path file) throws IOException {
		if (Files.size(file) > 16777216L)
			throw new IOException("Oversized coupling journal");
		try (InputStream in = Files.newInputStream(file)) {
			return RetiredCockpitGlass.itemData(CompressedStreamTools.func_152456_a(new DataInputStream(
					new GZIPInputStream(in)), new NBTSizeTracker(128L * 1024L * 1024L)));
		}
	}

	/**
	 * Closes the held vehicles' chests. For non-split holds, it also reaches players whose current
	 * container differs from their default one and who are inside the fragment's bounds widened by
	 * 8 blocks or within squared distance 64 of the craft.
	 */
	private static void closeContainers(Hold hold) {
		if (hold.craft != null) VehicleChests.close(hold.craft);
		if (hold.splitting()) {
			if (hold.detached != null) VehicleChests.close(hold.detached);
			return;
		}
		AxisAlignedBB area = hold.fragment.bounds.func_186670_a(hold.origin).func_186662_g(8.0D);
		for (EntityPlayer player : hold.world.field_73010_i) if (player.field_71070_bA !=
				player.field_71069_bz && (area.func_72318_a(player.func_174791_d()) ||
				hold.craft != null && player.func_70068_e(hold.craft) < 64.0D)) player.func_71053_j();
	}

	/**
	 * Binds every loaded vehicle with one of the hold's UUIDs to the craft or detached slot; a
	 * second live vehicle with the same UUID throws rather than being silently replaced. Each
	 * match has its signals closed and is marked in transfer and ownership-blocked.
	 */
	private static void holdCraft(Hold hold) {
		for (Entity entity : hold.world.field_72996_f)
			if (entity instanceof EntityGroundVehicle && hold.identifies(entity.func_110124_au())) {
				EntityGroundVehicle craft = (EntityGroundVehicle)entity;
				if (hold.id.equals(craft.func_110124_au())) {
					if (hold.craft != null && hold.craft != craft && !hold.craft.field_70128_L)
						throw new IllegalStateException("Duplicate coupling vehicle UUID");
					hold.craft = craft;
				} else {
					if (hold.detached != null && hold.detached != craft && !hold.detached.field_70128_L)
						throw new IllegalStateException("Duplicate detached vehicle UUID");
					hold.detached = craft;
				}
				craft.signals.close();
				craft.setTransferInProgress(true);
				craft.ownershipBlocked = true;
			}
	}

	/**
	 * Only cells with tile data are touched, and only those whose tile exists and passes the world
	 * check. With a chunk given, cells outside it are skipped; chunk coordinates are block
	 * coordinates shifted right by 4, so x 35 falls in chunk 2.
	 */
	private static void freeze(Hold hold, Chunk only) {
		if (hold.splitting()) return;
		for (VehicleStructure.Cell cell : hold.fragment.cells) if (cell.hasTileData()) {
			BlockPos at = hold.origin.func_177971_a(cell.pos);
			if (only != null && (at.func_177958_n() >> 4 != only.field_76635_g ||
					at.func_177952_p() >> 4 != only.field_76647_h)) continue;
			if (!hold.world.func_175668_a(at, false)) continue;
			if (hold.world.func_175625_s(at) != null) CopyWorld.freeze(hold.world, at);
		}
	}

	private static boolean full(Hold hold) {
		return hold.fragment.matches(hold.world, hold.origin);
	}

	private static boolean empty(Hold hold) {
		return CopyWorld.empty(hold.world, hold.fragment, hold.origin);
	}

	/**
	 * Reads the held latch arrays as a channel-to-level map; a repeated channel keeps its later
	 * level.
	 */
	private static Map<Integer, Integer> latchLevels(Hold hold) {
		int[] channels = hold.record.func_74759_k("HeldLatchChannels");
		int[] values = hold.record.func_74759_k("HeldLatchLevels");
		Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
		for (int i = 0; i < channels.length; i++) levels.put(channels[i], values[i]);
		return levels;
	}

	/**
	 * Returns a rebuilt structure with the saved latch levels applied to its latch tiles, using a
	 * throwaway VehicleWorld over the structure. A fragment snapshot (entity null) uses the
	 * validation geometry when the record has one and the After scope unless attaching without it;
	 * an entity snapshot uses that entity's own scope.
	 */
	private static VehicleStructure latchSnapshot(Hold hold, WorldServer world,
			VehicleStructure source, Map<Integer, Integer> levels, NBTTagCompound entity) {
		VehicleStructure geometry = entity == null && hold.record.func_150297_b("FragmentValidation", 10) ?
				hold.fragmentGeometry : source;
		VehicleWorld view = entity == null ? new VehicleWorld(world, geometry, hold.attaching() &&
				!hold.record.func_150297_b("FragmentValidation", 10) ? null :
				savedScope(hold.record.func_74775_l("After"))) : new VehicleWorld(world, source,
						savedScope(entity));
		Set<BlockPos> changed = new HashSet<BlockPos>();
		for (RedstoneChannelMember member : members(view.tiles.values())) {
			if (!(member instanceof RedstoneChannelLatch) || !((RedstoneChannelLatch)member).isChannelLatch()) continue;
			RedstoneChannelLatch latch = (RedstoneChannelLatch)member;
			// Spatial records take levels per member through spatialLevels; array-format records
			// use one shared channel map for every latch.
			Map<Integer, Integer> memberLevels = hold.record.func_150297_b("SpatialSignals", 9) ?
					spatialLevels(hold, source, member, entity) : levels;
			Map<Integer, Integer> next = new HashMap<Integer, Integer>();
			boolean selected = false;
			for (int channel : member.getRedstoneChannels().toArray()) {
				selected |= memberLevels.containsKey(channel);
				next.put(channel, memberLevels.getOrDefault(channel, latch.latchedLevel(channel)));
			}
			// A latch with no channel present in the saved levels is left untouched; a selected
			// latch keeps its current latched level on any channel that has no saved entry.
			if (!selected) continue;
			TileEntity owner = member.channelTile();
			// Channel tiles are rewritten through their saved data: with channels [3, 7] and next
			// {3: 10}, LatchedLevels becomes [10, 0], LatchedChannels [3] and LocalOn false,
			// because LocalOn needs every channel on.
			if (owner instanceof TileEntityRedstoneChannel) {
				NBTTagCompound data = owner.func_189515_b(new NBTTagCompound());
				ChannelList channels = member.getRedstoneChannels();
				int[] saved = new int[channels.size()];
				List<Integer> on = new ArrayList<Integer>();
				for (int i = 0; i < saved.length; i++) {
					saved[i] = next.getOrDefault(channels.get(i), 0);
					if (saved[i] > 0) on.add(channels.get(i));
				}
				data.func_74783_a("LatchedLevels", saved);
				data.func_74783_a("LatchedChannels", on.stream().mapToInt(Integer::intValue).toArray());
				data.func_74757_a("LocalOn", !channels.isEmpty() && on.size() == channels.size());
				owner.func_145839_a(data);
			} else latch.applyLinkedLevels(next);
			changed.add(owner.func_174877_v());
		}
		// Unchanged cells are kept as they are; changed cells take the tile's new data merged with
		// the capabilities of the original cell data.
		List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
		for (VehicleStructure.Cell cell : source.cells) {
			if (!changed.contains(cell.pos)) {
				cells.add(cell);
				continue;
			}
			TileEntity tile = view.func_175625_s(cell.pos);
			NBTTagCompound data = VehicleTileData.retainCapabilities(cell.tileData(), tile.func_189515_b(new NBTTagCompound()));
			IBlockState state = cell.state;
			// Switch and lever blocks get their on or powered property set to whether the channel
			// tile now outputs a positive level, so the block matches its tile.
			if (tile instanceof TileEntityRedstoneChannel) {
				boolean on = ((TileEntityRedstoneChannel)tile).getOutputLevel() > 0;
				if (state.func_177228_b().containsKey(BlockVandorSwitch.ON))
					state = state.func_177226_a((IProperty)BlockVandorSwitch.ON, on);
				else if (state.func_177228_b().containsKey(BlockIndustrialLever.POWERED))
					state = state.func_177226_a((IProperty)BlockIndustrialLever.POWERED, on);
			}
			// Screen rows other than pulse and status rows get Level as the highest saved level
			// and Active only when there is at least one channel and every one is positive;
			// missing saved entries count as 0.
			for (int slot = 0; slot < 4; slot++) {
				String key = TileEntityAnimatedScreenSelector.redstoneTag(slot);
				if (data.func_150297_b(key, 10)) {
					NBTTagList rows = data.func_74775_l(key).func_150295_c("Rows", 10);
					for (int i = 0; i < rows.func_74745_c(); i++) {
						NBTTagCompound row = rows.func_150305_b(i);
						if (row.func_74767_n("Pulse") || row.func_74767_n("Status"))
							continue;
						int[] channels = row.func_74759_k("RedstoneChannels");
						int[] saved = row.func_74759_k("Levels");
						int max = 0;
						boolean all = channels.length > 0;
						for (int n = 0; n < channels.length; n++) {
							int value = n < saved.length ? saved[n] : 0;
							max = Math.max(max, value);
							all &= value > 0;
						}
						row.func_74768_a("Level", max);
						row.func_74757_a("Active", all);
					}
				}
			}
			// Cockpit controls of kind 2 are skipped; kind 1 takes the highest level and other
			// kinds take 15 only when all levels are positive. For Levels [4, 0], kind 1 gets 4
			// and kind 0 gets 0.
			if (data.func_150297_b("CockpitControls", 9)) {
				NBTTagList controls = data.func_150295_c("CockpitControls", 10);
				for (int i = 0; i < controls.func_74745_c(); i++) {
					NBTTagCompound control = controls.func_150305_b(i);
					if (control.func_74762_e("Kind") == 2) continue;
					int[] saved = control.func_74759_k("Levels");
					int max = 0;
					boolean all = saved.length > 0;
					for (int level : saved) { max = Math.max(max, level); all &= level > 0; }
					control.func_74768_a("Level", control.func_74762_e("Kind") == 1 ? max : all ? 15 : 0);
				}
			}
			cells.add(new VehicleStructure.Cell(cell.pos, state, data));
		}
		// A display-only source stays display-only; otherwise seat, facing and gear count are
		// carried over.
		return source.displayOnly ? VehicleStructure.display(cells) :
				new VehicleStructure(cells, source.seat, source.facing, source.gearCount);
	}

	/**
	 * Applies latch changes recorded while the hold waited. Split holds go to syncSplitLatches.
	 * Otherwise the fragment snapshots are rebuilt and the world is checked: occupied cells are
	 * read back and must give the same latch-adjusted snapshot, and vacant cells must be empty.
	 * The new record is saved with PendingLatches still set, so a crash before the reinstall
	 * repeats this sync. Only after that are the fragment and craft reinstalled and the flag
	 * cleared.
	 */
	private static void syncLatches(Hold hold) throws Exception {
		if (!hold.record.func_74767_n("PendingLatches")) return;
		if (hold.splitting()) {
			syncSplitLatches(hold);
			return;
		}
		Map<Integer, Integer> levels = latchLevels(hold);
		VehicleStructure nextFragment = latchSnapshot(hold, hold.world, hold.fragment, levels, null);
		VehicleStructure nextGeometry = hold.record.func_150297_b("FragmentValidation", 10) ?
				latchSnapshot(hold, hold.world, hold.fragmentGeometry, levels, null) : nextFragment;
		// The fragment occupies the world when rolled back while attaching, or not rolled back
		// while detaching.
		boolean occupied = hold.rolledBack() ? hold.attaching() : !hold.attaching();
		if (occupied) {
			List<VehicleStructure.Cell> actual = new ArrayList<>();
			for (VehicleStructure.Cell cell : hold.fragment.cells) {
				BlockPos at = hold.origin.func_177971_a(cell.pos);
				TileEntity tile = hold.world.func_175625_s(at);
				actual.add(new VehicleStructure.Cell(cell.pos, hold.world.func_180495_p(at),
						tile == null ? null : VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()),
								BlockPos.field_177992_a.func_177973_b(hold.origin))));
			}
			if (!latchSnapshot(hold, hold.world, VehicleStructure.display(actual), levels, null)
					.write().equals(nextFragment.write()))
				throw new IllegalArgumentException("Coupling resources changed while applying pending latch controls");
		} else if (!empty(hold)) throw new IllegalArgumentException("Coupling world cells changed while holding latch input");
		NBTTagCompound next = hold.record.func_74737_b();
		for (String key : new String[] { "Before", "After" }) {
			NBTTagCompound entity = next.func_74775_l(key);
			entity.func_74782_a("Craft", latchSnapshot(hold, hold.world, VehicleStructure.read(
					entity.func_74775_l("Craft")), levels, entity).write());
		}
		next.func_74782_a("Fragment", nextFragment.write());
		if (next.func_150297_b("FragmentValidation", 10))
			next.func_74782_a("FragmentValidation", nextGeometry.write());
		next.func_74757_a("PendingLatches", true);
		// A committed record also gets PendingLatchCheckpoint, which finish clears only after a
		// new checkpoint and which load turns back into PendingLatches.
		if (next.func_74767_n("Committed")) next.func_74757_a("PendingLatchCheckpoint", true);
		save(hold.file, next);
		hold.record.func_179237_a(next);
		hold.fragment = nextFragment;
		hold.fragmentGeometry = nextGeometry;
		hold.retirementPending = false;
		// The current checkpoint covered the old content, so it is dropped and finish starts a new
		// one.
		if (hold.checkpoint != null) {
			hold.checkpoint.close();
			hold.checkpoint = null;
		}
		try (AutoCloseable atomic = VehicleTransfer.atomic(hold.world)) {
			if (occupied)
				CopyWorld.install(hold.world, hold.fragment, hold.origin,
						prepareFragment(hold), true);
			applyCraft(hold, hold.rolledBack());
			hold.record.func_74757_a("PendingLatches", false);
			save(hold.file, hold.record);
			check("latches");
		}
	}

	/**
	 * Split holds have no world cells to check. With before set, the fragment should be present
	 * when attaching; otherwise present when detaching; every other case requires empty cells.
	 */
	private static void requireWorld(Hold hold, boolean before) {
		if (hold.splitting()) return;
		boolean occupied = before ? hold.attaching() : !hold.attaching();
		if (occupied ? !full(hold) : !empty(hold))
			throw new IllegalArgumentException("Coupled section changed; exact ownership backup retained");
	}

	private static void stamp(Hold hold) throws Exception {
		stamp(hold, hold.rolledBack());
	}

	/**
	 * Takes the next ownership epoch from the larger of the two snapshot epochs plus 1: Before 4
	 * and After 6 give 7. Both snapshots and the journal get the epoch before the ownership update
	 * is written and published, so the journal is never behind it. A split also advances the
	 * detached vehicle's own epoch, whose update's last argument is the reverse of before.
	 */
	private static void stamp(Hold hold, boolean before) throws Exception {
		VehicleOwnership.Update update = VehicleOwnership.prepare(hold.world, hold.id,
				Math.max(hold.record.func_74775_l("Before").func_74763_f("TransferEpoch"),
						hold.record.func_74775_l("After").func_74763_f("TransferEpoch")) + 1L, true);
		hold.record.func_74775_l("Before").func_74772_a("TransferEpoch", update.epoch);
		hold.record.func_74775_l("After").func_74772_a("TransferEpoch", update.epoch);
		save(hold.file, hold.record);
		update.write();
		update.publish(hold.world);
		if (hold.splitting()) {
			NBTTagCompound child = hold.record.func_74775_l("Detached");
			VehicleOwnership.Update next = VehicleOwnership.prepare(hold.world, hold.detachedId,
					child.func_74763_f("TransferEpoch") + 1L, !before);
			child.func_74772_a("TransferEpoch", next.epoch);
			save(hold.file, hold.record);
			next.write();
			next.publish(hold.world);
		}
	}

	/**
	 * Installs the main vehicle from Before or After; the detached vehicle is installed only for a
	 * split going forward. A missing or dead entity is replaced by a new one carrying the saved
	 * UUID.
	 */
	private static void applyCraft(Hold hold, boolean before) throws Exception {
		if (hold.craft == null || hold.craft.field_70128_L) {
			hold.craft = new EntityGroundVehicle(hold.world);
			hold.craft.func_184221_a(hold.id);
		}
		hold.craft = installEntity(hold, hold.record.func_74775_l(before ? "Before" : "After"),
				hold.craft, hold.id);
		if (hold.splitting() && !before) {
			if (hold.detached == null || hold.detached.field_70128_L) {
				hold.detached = new EntityGroundVehicle(hold.world);
				hold.detached.func_184221_a(hold.detachedId);
			}
			hold.detached = installEntity(hold, hold.record.func_74775_l("Detached"),
					hold.detached, hold.detachedId);
		}
	}

	/**
	 * The snapshot is proven usable (vehicle world, moving block support, collision, encoding)
	 * before the entity is touched. After reading the data the entity's structure must equal the
	 * snapshot exactly. The entity stays frozen with zero motion, and if it is not already in the
	 * world it is spawned under SPAWNING so joining admits it; a cancelled spawn fails the step.
	 */
	private static EntityGroundVehicle installEntity(Hold hold, NBTTagCompound source,
			EntityGroundVehicle existing, UUID id) throws Exception {
		NBTTagCompound data = source.func_74737_b();
		VehicleStructure snapshot = VehicleStructure.read(data.func_74775_l("Craft"));
		VehicleWorld view = new VehicleWorld(hold.world, snapshot, savedScope(data));
		MovingBlockSupport.validate(snapshot, view);
		VehicleCollision collision = new VehicleCollision(view);
		snapshot.encode();
		EntityGroundVehicle craft = existing;
		if (craft == null || craft.field_70128_L) {
			craft = new EntityGroundVehicle(hold.world);
			craft.func_184221_a(id);
		}
		craft.signals.close();
		craft.func_70020_e(data);
		if (craft.structure == null || craft.view == null ||
				!craft.structure.write().equals(snapshot.write()))
			throw new IllegalStateException("Coupled vehicle cannot be installed exactly");
		craft.collision = collision;
		craft.collisionCache.reset(craft.view, collision);
		craft.setTransferInProgress(true);
		craft.ownershipBlocked = true;
		craft.field_70179_y = craft.field_70181_x = craft.field_70159_w = 0.0D;
		craft.func_70107_b(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
		if (!hold.world.field_72996_f.contains(craft)) {
			SPAWNING.set(craft);
			try {
				if (!hold.world.func_72838_d(craft))
					throw new IOException("Coupling recovery vehicle spawn was cancelled");
			} finally {
				SPAWNING.remove();
			}
		}
		hold.world.func_72866_a(craft, false);
		return craft;
	}

	/**
	 * Refuses to remove a detached vehicle that still has passengers, leaving the split for
	 * recovery.
	 */
	private static void removeDetached(Hold hold) {
		if (hold.detached != null && !hold.detached.field_70128_L) {
			if (!hold.detached.func_184188_bt().isEmpty())
				throw new IllegalStateException("Detached vehicle has unexpected occupants; split recovery retained");
			hold.detached.signals.close();
			hold.detached.func_70106_y();
			hold.world.func_72973_f(hold.detached);
		}
		hold.detached = null;
	}

	/**
	 * Live verification runs only for installed holds not read from disk. Every saved entity
	 * snapshot is rebuilt with latch levels, then the same save, drop-checkpoint and reinstall
	 * order as syncLatches is used, with no world cells involved.
	 */
	private static void syncSplitLatches(Hold hold) throws Exception {
		if (hold.record.func_74767_n("Installed") && !hold.coldLoaded) verify(hold);
		NBTTagCompound next = hold.record.func_74737_b();
		Map<Integer, Integer> levels = latchLevels(hold);
		for (String key : hold.entityKeys()) {
			NBTTagCompound entity = next.func_74775_l(key);
			entity.func_74782_a("Craft", latchSnapshot(hold, hold.world, VehicleStructure.read(
					entity.func_74775_l("Craft")), levels, entity).write());
		}
		next.func_74757_a("PendingLatches", true);
		if (next.func_74767_n("Committed")) next.func_74757_a("PendingLatchCheckpoint", true);
		save(hold.file, next);
		hold.record.func_179237_a(next);
		hold.retirementPending = false;
		if (hold.checkpoint != null) { hold.checkpoint.close(); hold.checkpoint = null; }
		try (AutoCloseable atomic = VehicleTransfer.atomic(hold.world)) {
			applyCraft(hold, hold.rolledBack());
			hold.record.func_74757_a("PendingLatches", false);
			save(hold.file, hold.record);
			check("latches");
		}
	}

	/**
	 * Without a validation geometry an attaching fragment is prepared with no coupler scope;
	 * otherwise the After snapshot's scope applies.
	 */
	private static Map<BlockPos, TileEntity> prepareFragment(Hold hold) {
		return CopyWorld.prepare(hold.world, hold.fragment, hold.origin, hold.fragmentGeometry,
				hold.attaching() && !hold.record.func_150297_b("FragmentValidation", 10) ?
				null : savedScope(hold.record.func_74775_l("After")));
	}

	/**
	 * Restores world cells to Before: an attach puts the fragment back, a detach clears it, and a
	 * split only removes the detached vehicle.
	 */
	private static void worldBefore(Hold hold) {
		if (hold.splitting()) {
			removeDetached(hold);
			return;
		}
		if (hold.attaching()) CopyWorld.install(hold.world, hold.fragment, hold.origin,
				prepareFragment(hold), true);
		else CopyWorld.clear(hold.world, hold.fragment, hold.origin);
	}

	/**
	 * Puts world cells into the After state, the reverse of worldBefore; splits leave the world
	 * alone.
	 */
	private static void worldAfter(Hold hold) {
		if (hold.splitting()) return;
		if (hold.attaching()) CopyWorld.clear(hold.world, hold.fragment, hold.origin);
		else CopyWorld.install(hold.world, hold.fragment, hold.origin,
				prepareFragment(hold), true);
	}

	/**
	 * A rolled-back split must have no live detached vehicle; a forward split needs one whose
	 * structure still equals the saved Detached craft. The world cells and the main craft's
	 * structure must then match the snapshot for the current side.
	 */
	private static void verify(Hold hold) throws Exception {
		if (hold.splitting()) {
			if (hold.rolledBack()) {
				if (hold.detached != null && !hold.detached.field_70128_L)
					throw new IllegalArgumentException("Rollback still has a detached owner");
			} else if (hold.detached == null || hold.detached.field_70128_L ||
					hold.detached.structure == null || !hold.detached.structure.write().equals(
							hold.record.func_74775_l("Detached").func_74775_l("Craft")))
				throw new IllegalArgumentException("Detached vehicle changed; split recovery retained");
		}
		requireWorld(hold, hold.rolledBack());
		if (hold.craft == null || hold.craft.structure == null ||
				!hold.craft.structure.write().equals(hold.record.func_74775_l(
						hold.rolledBack() ? "Before" : "After").func_74775_l("Craft")))
			throw new IllegalArgumentException("Held vehicle changed; coupling backup retained");
	}

	/**
	 * The world must be in a recognised state first. Cold holds accept cells that are clear or
	 * match, installed holds must show the After layout, and otherwise the fragment must be full
	 * or empty, or, for an internal call, clear or matching. Then ownership is stamped, world and
	 * craft go back to Before, RolledBack is saved and the cells are frozen again.
	 */
	private static void rollback(Hold hold, boolean internal) throws Exception {
		try (AutoCloseable atomic = VehicleTransfer.atomic(hold.world)) {
			ensureBridge(hold);
			if (hold.checkpoint != null) {
				hold.checkpoint.close();
				hold.checkpoint = null;
			}
			if (!hold.splitting() && hold.coldLoaded) {
				if (!CopyWorld.clearOrMatches(hold.world, hold.fragment, hold.origin, false))
					throw new IllegalArgumentException("Cold coupling section changed; exact backup retained");
			} else if (!hold.splitting() && hold.record.func_74767_n("Installed"))
				requireWorld(hold, false);
			else if (!hold.splitting() && !full(hold) && !empty(hold) && (!internal ||
					!CopyWorld.clearOrMatches(hold.world, hold.fragment, hold.origin, true)))
				throw new IllegalArgumentException("Interrupted coupling section changed; backup retained");
			if (hold.splitting() && hold.record.func_74767_n("Installed") && !hold.coldLoaded &&
					!hold.rolledBack())
				verify(hold);
			stamp(hold, true);
			worldBefore(hold);
			applyCraft(hold, true);
			hold.record.func_74757_a("RolledBack", true);
			save(hold.file, hold.record);
			check("rollback");
			freeze(hold, null);
			hold.coldLoaded = false;
		}
	}

	/**
	 * Occupied fragment cells are published one by one, and each tile is granted to the
	 * authorizing actor when the record names one.
	 */
	private static void publish(Hold hold) {
		if (hold.splitting()) {
			check("publish");
			return;
		}
		boolean occupied = hold.rolledBack() ? hold.attaching() : !hold.attaching();
		if (occupied) for (VehicleStructure.Cell cell : hold.fragment.cells) {
			CopyWorld.publish(hold.world, hold.origin.func_177971_a(cell.pos));
			if (hold.record.func_186855_b("AuthorizedActor"))
				WorldActionAuthorization.grant(hold.world.func_175625_s(hold.origin.func_177971_a(
						cell.pos)), hold.record.func_186857_a("AuthorizedActor"));
			check("publish");
		}
		if (!occupied) check("publish");
	}

	/**
	 * Returns false until the checkpoint has stepped to completion over several ticks, then saves
	 * Committed. Retiring registers the bridge and world sources, deletes the journal and removes
	 * the hold from HOLDS. Each output vehicle is then unfrozen, its signals reopened and ticked,
	 * and sent to every player within squared distance 65536; the bridge is removed even if that
	 * fails.
	 */
	private static boolean finish(Hold hold) throws Exception {
		if (hold.world.field_73058_d)
			throw new IOException("World saving is disabled; coupling remains locked");
		verify(hold);
		if (!hold.retirementPending) {
			check("checkpoint");
			if (hold.checkpoint == null)
				hold.checkpoint = new TransferCheckpoint(hold.world, hold.chunks());
			if (!hold.checkpoint.step()) return false;
			hold.checkpoint = null;
			check("commit");
			hold.record.func_74757_a("Committed", true);
			hold.record.func_74757_a("PendingLatchCheckpoint", false);
			save(hold.file, hold.record);
		}
		try (AutoCloseable atomic = VehicleTransfer.atomic(hold.world)) {
			ensureBridge(hold);
			publish(hold);
			registerWorldSources(hold);
			hold.retirementPending = true;
			Files.deleteIfExists(hold.file);
			check("retire");
			JournalFiles.syncDirectory(hold.file.getParent());
			HOLDS.get(hold.world).remove(hold.file);
			try {
				List<EntityGroundVehicle> outputs = new ArrayList<EntityGroundVehicle>();
				outputs.add(hold.craft);
				if (hold.splitting() && !hold.rolledBack())
					outputs.add(hold.detached);
				for (EntityGroundVehicle craft : outputs) {
					craft.ownershipBlocked = false;
					craft.setTransferInProgress(false);
					craft.signals.open();
					craft.signals.tick();
					for (EntityPlayer player : hold.world.field_73010_i)
						if (player instanceof EntityPlayerMP && player.func_70068_e(craft) < 65536.0D)
							VehicleNetwork.send((EntityPlayerMP)player, craft.structure,
									craft.func_145782_y(), craft.func_110124_au(),
									new BlockPos(craft), false, false);
					VehicleNetwork.state(craft);
				}
				if (!hold.splitting())
					CopyWorld.notify(hold.world, hold.fragment, hold.origin);
			} finally {
				removeBridge(hold);
			}
		}
		return true;
	}

	/**
	 * Works on the queue head in three phases, one per call until the last: prepare and start the
	 * background journal save, then switch world and entities once the save has finished, then
	 * sync latches and finish on each call until finish returns true.
	 */
	public static void tick(WorldServer world) {
		load(world);
		if (!LOADED.contains(world)) return;
		ArrayDeque<Work> queue = QUEUES.get(world);
		if (queue == null || queue.isEmpty()) return;
		Work work = queue.peek();
		if (!TransferCoordinator.acquire(world, work)) return;
		try {
			if (work.hold == null) {
				work.hold = prepare(world, work);
				// The background save gets its own snapshot of the record so later changes on the
				// server thread cannot reach it mid-write.
				NBTTagCompound stable = work.hold.record.func_74737_b();
				Path file = work.hold.file;
				work.journal = TransferJournalIO.submit(() -> save(file, stable));
				return;
			}
			if (!work.journalReady) {
				if (!work.journal.isDone()) return;
				work.journal.get();
				validate(work);
				HOLDS.computeIfAbsent(world, w -> new LinkedHashMap<Path, Hold>()).put(work.hold.file, work.hold);
				work.journalReady = true;
				check("journal");
				try (AutoCloseable atomic = VehicleTransfer.atomic(world)) {
					ensureBridge(work.hold);
					validate(work);
					closeContainers(work.hold);
					holdCraft(work.hold);
					freeze(work.hold, null);
					// Ownership is stamped before the world changes and again once Installed is
					// saved, so the saved epoch is newer than any published before the install.
					stamp(work.hold);
					check("world");
					worldAfter(work.hold);
					check("entity");
					applyCraft(work.hold, false);
					verify(work.hold);
					work.hold.record.func_74757_a("Installed", true);
					save(work.hold.file, work.hold.record);
					check("install");
					stamp(work.hold);
					work.hold.craft.transferEpoch = work.hold.record.func_74775_l("After")
							.func_74763_f("TransferEpoch");
					if (work.hold.splitting()) work.hold.detached.transferEpoch =
							work.hold.record.func_74775_l("Detached").func_74763_f("TransferEpoch");
				}
				return;
			}
			syncLatches(work.hold);
			if (finish(work.hold)) {
				TransferCoordinator.release(world, work);
				queue.remove(work);
				try {
					work.completed.run();
				} catch (RuntimeException callback) {
					EvmeVel.logger.warn("Coupling completion callback failed after durable ownership", callback);
				}
			}
		} catch (Exception failure) {
			// Once the journal is durable and still present or being retired, the hold is restored
			// instead of dropped: pending latches are applied, an uncommitted hold is rolled back,
			// and cells and vehicles are frozen again. Errors there are attached to the original
			// failure, and the hold stays in HOLDS for recover.
			if (work.journalReady && work.hold != null && (Files.exists(work.hold.file) ||
					work.hold.retirementPending)) {
				try {
					syncLatches(work.hold);
					if (!work.hold.record.func_74767_n("Committed")) rollback(work.hold, true);
					freeze(work.hold, null);
					holdCraft(work.hold);
				} catch (Exception blocked) {
					failure.addSuppressed(blocked);
				}
				work.hold.recovering = false;
			} else {
				// The file is deleted only after the background save finished, so that save cannot
				// create it again afterwards.
				if (work.hold != null && work.journal != null && work.journal.isDone()) {
					try {
						Files.deleteIfExists(work.hold.file);
					} catch (IOException cleanup) {
						failure.addSuppressed(cleanup);
					}
				}
				work.plan.craft.setTransferInProgress(false);
			}
			TransferCoordinator.release(world, work);
			queue.remove(work);
			work.failedCallback = true;
			try {
				work.failed.accept(failure);
			} catch (RuntimeException callback) {
				EvmeVel.logger.warn("Coupling failure callback unavailable", callback);
			}
		}
	}

	/**
	 * Adding to LOADED first makes nested calls return at once. The barrier waits for background
	 * journal saves to finish before files are read; if it fails, the world stays unloaded and
	 * every position reads as locked. More than 32 journals abort the scan.
	 */
	public static void load(WorldServer world) {
		if (!LOADED.add(world)) return;
		Path dir = directory(world);
		try {
			TransferJournalIO.barrier();
		} catch (Exception unavailable) {
			LOADED.remove(world);
			EvmeVel.logger.error("Coupling journal disk worker unavailable; transfers remain locked", unavailable);
			return;
		}
		if (!Files.isDirectory(dir)) return;
		Set<UUID> seen = new HashSet<UUID>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.nbt")) {
			int count = 0;
			for (Path file : files) {
				if (++count > 32) throw new IOException("Too many pending coupling journals");
				// A journal already held from an aborted scan is kept as it is.
				Hold held = HOLDS.getOrDefault(world, Collections.<Path, Hold>emptyMap()).get(file);
				if (held != null) { seen.add(held.id); if (held.splitting()) seen.add(held.detachedId); continue; }
				NBTTagCompound record = null;
				try {
					record = read(file);
					// A checkpoint interrupted after a latch change re-arms the latch sync so the
					// change is applied again.
					if (record.func_74767_n("PendingLatchCheckpoint")) record.func_74757_a("PendingLatches", true);
					Hold hold = new Hold(world, file, record);
					hold.coldLoaded = true;
					// A hold sharing a UUID with an earlier journal quarantines that UUID, so
					// recover skips both holds.
					if (!seen.add(hold.id) || hold.splitting() && !seen.add(hold.detachedId))
						quarantine(world, record);
					HOLDS.computeIfAbsent(world, w -> new LinkedHashMap<Path, Hold>()).put(file, hold);
					try (AutoCloseable atomic = VehicleTransfer.atomic(world)) {
						ensureBridge(hold);
					}
				} catch (Exception error) {
					if (record != null) quarantine(world, record);
					EvmeVel.logger.error("Coupling journal retained but unavailable {}",
							file.getFileName(), error);
				}
			}
		} catch (IOException | DirectoryIteratorException error) {
			// Out of LOADED the whole world reads as held, and the next call reads the rest. The
			// holds read so far stay, so recovery can retire them.
			LOADED.remove(world);
			EvmeVel.logger.error("Coupling recovery journals unavailable", error);
		}
	}

	/**
	 * Returns true to keep the vehicle out: when journals cannot be loaded, when it is
	 * quarantined, or when a hold names it, except the entity installEntity is spawning.
	 */
	public static boolean joining(EntityGroundVehicle craft) {
		if (SPAWNING.get() == craft) return false;
		if (!(craft.field_70170_p instanceof WorldServer)) return false;
		WorldServer world = (WorldServer)craft.field_70170_p;
		load(world);
		if (!LOADED.contains(world) || quarantined(world, craft.func_110124_au())) return true;
		Map<Path, Hold> holds = HOLDS.get(world);
		if (holds != null) for (Hold hold : holds.values()) if (hold.identifies(craft.func_110124_au())) return true;
		return false;
	}

	/**
	 * Re-applies the freeze every tick to quarantined vehicles and to all held vehicles,
	 * containers and cells, since entities and tiles can reappear between ticks.
	 */
	public static void beforeTick(WorldServer world) {
		load(world);
		for (Entity entity : world.field_72996_f)
			if (entity instanceof EntityGroundVehicle && quarantined(world, entity.func_110124_au())) {
				EntityGroundVehicle craft = (EntityGroundVehicle)entity;
				VehicleChests.close(craft);
				craft.signals.close();
				craft.setTransferInProgress(true);
				craft.ownershipBlocked = true;
			}
		Map<Path, Hold> holds = HOLDS.get(world);
		if (holds != null) for (Hold hold : holds.values()) {
			holdCraft(hold);
			closeContainers(hold);
			freeze(hold, null);
		}
	}

	/**
	 * Freezes held cells in the newly loaded chunk only.
	 */
	public static void chunkLoaded(Chunk chunk) {
		if (!(chunk.func_177412_p() instanceof WorldServer)) return;
		WorldServer world = (WorldServer)chunk.func_177412_p();
		load(world);
		Map<Path, Hold> holds = HOLDS.get(world);
		if (holds != null) for (Hold hold : holds.values()) freeze(hold, chunk);
	}

	/**
	 * Skips holds that are quarantined, belong to queued work, are not fully loaded, or whose
	 * world has saving disabled. The first pass rolls back an uncommitted hold that was not
	 * already rolled back in this run, or reinstalls a committed or rolled-back hold whose
	 * vehicles are missing, refusing a live split whose output vanished. Each later call only runs
	 * finish; on failure the checkpoint is dropped and everything is frozen again.
	 */
	public static void recover(WorldServer world) {
		load(world);
		Map<Path, Hold> holds = HOLDS.get(world);
		if (holds == null) return;
		Set<Hold> active = Collections.newSetFromMap(new IdentityHashMap<Hold, Boolean>());
		ArrayDeque<Work> queue = QUEUES.get(world);
		if (queue != null) for (Work work : queue) if (work.hold != null) active.add(work.hold);
		for (Hold hold : new ArrayList<Hold>(holds.values())) {
			if (quarantined(world, hold.id) || active.contains(hold) || !hold.loaded() ||
					world.field_73058_d) continue;
			if (!TransferCoordinator.acquire(world, hold)) continue;
			try {
				holdCraft(hold);
				freeze(hold, null);
				syncLatches(hold);
				if (!hold.recovering) {
					if (!hold.record.func_74767_n("Committed") && (!hold.rolledBack() ||
							hold.coldLoaded)) rollback(hold, false);
					else if (hold.craft == null || hold.splitting() && !hold.rolledBack() &&
							(hold.detached == null || hold.detached.field_70128_L)) {
						if (hold.splitting() && !hold.coldLoaded && hold.record.func_74767_n("Installed"))
							throw new IllegalArgumentException("A live split output disappeared; restore it before recovery");
						stamp(hold);
						applyCraft(hold, hold.rolledBack());
					}
					hold.recovering = true;
				}
				finish(hold);
			} catch (Exception blocked) {
				if (hold.checkpoint != null) { hold.checkpoint.close(); hold.checkpoint = null; }
				try { freeze(hold, null); holdCraft(hold); } catch (Exception preserve) { blocked.addSuppressed(preserve); }
				EvmeVel.logger.warn("Coupling recovery remains locked {}", hold.file.getFileName(), blocked);
			} finally {
				TransferCoordinator.release(world, hold);
			}
		}
	}

	/**
	 * Drops all state for the world, closing checkpoints and bridges and releasing coordinator
	 * claims; journal files stay on disk for the next load.
	 */
	public static void unload(WorldServer world) {
		ArrayDeque<Work> queue = QUEUES.remove(world);
		if (queue != null) for (Work work : queue) TransferCoordinator.release(world, work);
		Map<Path, Hold> holds = HOLDS.remove(world);
		if (holds != null) for (Hold hold : holds.values()) {
			if (hold.checkpoint != null) hold.checkpoint.close();
			removeBridge(hold);
			TransferCoordinator.release(world, hold);
		}
		LOADED.remove(world);
		QUARANTINE.remove(world);
	}

	/**
	 * Counts holds plus quarantined UUIDs, not journal files.
	 */
	public static int pendingCount(WorldServer world) {
		Map<Path, Hold> holds = HOLDS.get(world);
		return (holds == null ? 0 : holds.size()) +
				(QUARANTINE.containsKey(world) ? QUARANTINE.get(world).size() : 0);
	}

	/**
	 * Runs beforeTick and tick every 25 ms until the queue empties or 65 seconds pass, then fails
	 * if work remains.
	 */
	public static void drainForChecks(WorldServer world) throws Exception {
		long deadline = System.nanoTime() + 65_000_000_000L;
		while (QUEUES.containsKey(world) && !QUEUES.get(world).isEmpty() &&
				System.nanoTime() < deadline) {
			beforeTick(world);
			tick(world);
			Thread.sleep(25L);
		}
		if (QUEUES.containsKey(world) && !QUEUES.get(world).isEmpty())
			throw new IllegalStateException("Coupling queue did not finish its checkpoint");
	}
}
