/*
 * Drives a tick-by-tick scenario that builds a vehicle with one placed arm, turns a manual
 * redstone transmitter on, catches the arm mid-retraction, and submits Safe Park while a task
 * holds VehicleTransfer's IO executor. It then stops the process at the "painting-parked" fault
 * point after durable checkpoints. After a restart, verify reloads the saved metadata and compares
 * the recovered vehicle's join-time snapshot with the saved evidence. It then checks for one
 * owner, an empty destination, exact cargo counts, and the arm settling at phase 0. Static fields
 * carry state between calls, while the metadata file carries the expectations across the restart.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ManualRedstoneData;
import com.evmevel.redstone.RedstoneChannels;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Fixture for placed-arm Safe Park plus crash/restart recovery. */
public final class VehicleSafeParkArmRecoveryChecks {
	private static final BlockPos BASE = new BlockPos(600, 101, 600);
	/**
	 * stage steps through 0, -1, 1, 2, 3 and 4 while setting up; verify reuses it, moving from 0
	 * to 1 once the pre-motion comparison has passed. ticks counts run calls, and checks counts
	 * every need call for the PASS line.
	 */
	private static int stage, ticks, checks;
	private static long createdAt;
	/**
	 * Where the transmitter was used and its range; saveInputBaseline matches both against the
	 * live manual redstone entries.
	 */
	private static BlockPos manualOrigin;
	private static int manualRange;
	private static EntityGroundVehicle craft;
	/**
	 * Structure-local cell of the arm; verify restores it from the saved ArmCell.
	 */
	private static BlockPos armPos;
	/**
	 * Held by the IO blocker task; need counts it down on any failure so that task is not left
	 * waiting.
	 */
	private static CountDownLatch release;
	private static Future<?> blocker;
	/**
	 * Set while a TransferCheckpoint is being stepped across calls; verify builds it once phase 0
	 * is first seen.
	 */
	private static TransferCheckpoint checkpoint;
	/**
	 * Keyed by identity, so two instances sharing a UUID get separate entries; putIfAbsent in
	 * joined keeps each instance's first snapshot.
	 */
	private static final Map<EntityGroundVehicle, Evidence> JOINED = new IdentityHashMap<EntityGroundVehicle, Evidence>();

	/**
	 * Snapshot of a vehicle's UUID, pose, hover state, serialized structure and arm state in one
	 * compound, which verify compares tag by tag.
	 */
	private static final class Evidence {
		final NBTTagCompound value = new NBTTagCompound();

		Evidence(EntityGroundVehicle vehicle) {
			value.func_186854_a("UUID", vehicle.func_110124_au());
			value.setTag("Craft", vehicle.structure.write());
			value.setDouble("X", vehicle.field_70165_t);
			value.setDouble("Y", vehicle.field_70163_u);
			value.setDouble("Z", vehicle.field_70161_v);
			value.func_74776_a("Yaw", vehicle.field_70177_z);
			value.func_74776_a("Pitch", vehicle.field_70125_A);
			value.setBoolean("Hover", vehicle.hover);
			value.setDouble("HoverTarget", vehicle.hoverTarget);
			int arms = 0;
			// ArmCell, ArmPhase and ArmTarget are overwritten for each gear found, so with several
			// arms only the last one's values remain; Arms holds the count, and verify requires it
			// to be 1.
			for (VehicleStructure.Cell cell : vehicle.structure.cells) {
				TileEntity raw = vehicle.view.tiles.get(cell.pos);
				if (!(raw instanceof GearTileEntity))
					continue;
				GearTileEntity gear = (GearTileEntity) raw;
				value.setLong("ArmCell", cell.pos.toLong());
				value.setDouble("ArmPhase", gear.progress());
				value.setBoolean("ArmTarget", gear.target());
				arms++;
			}
			value.setInteger("Arms", arms);
		}
	}

	/**
	 * Counts every assertion; on failure it releases the IO blocker before throwing with the
	 * current stage and tick.
	 */
	private static void need(boolean ok, String why) {
		checks++;
		if (!ok) {
			if (release != null)
				release.countDown();
			throw new IllegalStateException("Safe Park arm cold: " + why + " stage=" + stage + " ticks=" + ticks);
		}
	}

	private static File metadata(WorldServer world) {
		return new File(world.getSaveHandler().getWorldDirectory(), "safe-park-arm-fixture.nbt");
	}

	private static NBTTagCompound read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return CompressedStreamTools.readCompressed(in);
		}
	}

	/**
	 * Serializes in memory, writes and fsyncs a sibling ".tmp", then atomically renames it over
	 * the target and syncs the directory, so a killed process leaves either the old or the new
	 * compound whole.
	 */
	private static void write(File file, NBTTagCompound data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CompressedStreamTools.writeCompressed(data, bytes);
		Path target = file.toPath();
		Path temporary = target.resolveSibling(file.getName() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(temporary.toFile())) {
			out.write(bytes.toByteArray());
			out.getFD().sync();
		}
		Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		JournalFiles.syncDirectory(target.getParent());
	}

	/**
	 * For a Class owner this reads a static field of that class, otherwise an instance field of
	 * the owner's runtime class; getDeclaredField does not search superclasses.
	 */
	private static Object field(Object owner, String key) throws Exception {
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(key);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	@SuppressWarnings("unchecked")
	private static Object work(WorldServer world) throws Exception {
		ArrayDeque<Object> q = ((Map<WorldServer, ArrayDeque<Object>>) field(VehicleTransfer.class, "WORK"))
				.get(world);
		return q == null ? null : q.peek();
	}

	@SubscribeEvent
	public void joined(EntityJoinWorldEvent event) {
		if (event.getWorld().isRemote || !(event.getEntity() instanceof EntityGroundVehicle))
			return;
		EntityGroundVehicle vehicle = (EntityGroundVehicle) event.getEntity();
		if (vehicle.structure != null && JOINED.size() < 8)
			JOINED.putIfAbsent(vehicle, new Evidence(vehicle));
	}

	private static GearTileEntity arm() {
		return (GearTileEntity) craft.view.getTileEntity(armPos);
	}

	/**
	 * Chunks under x -20..+25 and z -20..+20 around BASE. With BASE at 600, x runs from 580>>4 =
	 * 36 to 625>>4 = 39 and z from 36 to 620>>4 = 38, giving 12 chunks.
	 */
	private static Set<Chunk> chunks(WorldServer world) {
		Set<Chunk> result = new LinkedHashSet<Chunk>();
		for (int x = (BASE.getX() - 20) >> 4; x <= (BASE.getX() + 25) >> 4; x++)
			for (int z = (BASE.getZ() - 20) >> 4; z <= (BASE.getZ() + 20) >> 4; z++)
				result.add(world.getChunkFromBlockCoords(new BlockPos(x << 4, BASE.getY(), z << 4)));
		return result;
	}

	/**
	 * Does one stage's work per call, or waits by returning false; only verify returns true. A
	 * "verify2-" phase selects the second-restart checks.
	 */
	public static boolean run(WorldServer world, EntityPlayerMP player, String phase) throws Exception {
		// Fails on the 1800th call, which bounds the whole scenario.
		need(++ticks < 1800, "bounded asynchronous recovery");
		// Logs on calls 1, 21, 41 and so on; arm state is appended only once craft and armPos are
		// set.
		if (ticks % 20 == 1)
			System.out.println("[evmevel] cold-arm-server phase=" + phase + " stage=" + stage + " tick=" + ticks
					+ (craft == null || armPos == null ? ""
							: " phase=" + arm().progress() + " target=" + arm().target()));
		if (phase.startsWith("verify"))
			return verify(world, player, phase.startsWith("verify2-"));
		if (stage == 0) {
			// armPos ends up as the last structure cell whose tile is a gear.
			craft = VehicleSafeParkFixture.create(world, player, BASE, VehicleSafeParkArmFixture::place);
			craft.field_70177_z = 0;
			for (VehicleStructure.Cell cell : craft.structure.cells)
				if (craft.view.getTileEntity(cell.pos) instanceof GearTileEntity)
					armPos = cell.pos;
			need(armPos != null, "actual placed arm captured");
			// Clear the layer below the fixture, then lay stone filler on the destination side.
			for (BlockPos at : BlockPos.getAllInBox(BASE.add(-20, -1, -20), BASE.add(25, -1, 20)))
				world.setBlockToAir(at);
			for (BlockPos at : BlockPos.getAllInBox(BASE.add(14, -1, -8), BASE.add(25, -1, 8)))
				world.setBlockState(at, Blocks.STONE.getDefaultState(), 2);
			// Controller block centre in world space; the player is placed there with z reduced by
			// 3.
			Vec3d control = craft.toWorld(new Vec3d(craft.structure.controller().pos).func_72441_c(.5, .5, .5));
			player.func_70634_a(control.x, control.y, control.z - 3);
			createdAt = world.getTotalWorldTime();
			stage = -1;
			return false;
		}
		if (stage == -1) {
			// Waits at least 10 world ticks after creation before using the transmitter.
			if (world.getTotalWorldTime() - createdAt < 10)
				return false;
			ItemStack transmitter = new ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, 3);
			// saveInputBaseline later searches for channel 6154077 together with the origin and
			// range recorded below, before the item is used.
			ItemRedstoneTransmitter.configure(transmitter, ChannelList.of(6154077));
			player.func_184611_a(EnumHand.MAIN_HAND, transmitter);
			manualOrigin = player.func_180425_c().toImmutable();
			manualRange = ItemRedstoneTransmitter.range(transmitter);
			// Uses the transmitter through its own item handler; saveInputBaseline later requires
			// level 15 on the channel at manualOrigin.
			transmitter.func_77973_b().func_77659_a(world, player, EnumHand.MAIN_HAND);
			stage = 1;
			return false;
		}
		if (stage == 1) {
			// Waits for a retracting arm (target false) with progress strictly inside 0.2..0.85;
			// 0.5 proceeds, while 0.2 or 0.9 keeps waiting.
			if (arm().target() || arm().progress() >= .85 || arm().progress() <= .2)
				return false;
			// The payload must be captured, not materialized, and have no grid mapping at the
			// current fractional phase.
			need(arm().payload() != null && !arm().payload().materialized()
					&& arm().payload().gridMapping(arm(), arm().progress()) == null,
					"genuine moving fractional captured payload");
			player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
			Vec3d at = craft.toWorld(new Vec3d(craft.structure.controller().pos).func_72441_c(.5, .5, .5));
			player.func_70634_a(at.x, at.y, at.z - 3);
			CountDownLatch entered = new CountDownLatch(1);
			release = new CountDownLatch(1);
			// Parks a task on the IO executor until release is counted down in stage 3; the
			// 5-second await confirms the task actually started.
			blocker = ((ExecutorService) field(VehicleTransfer.class, "IO")).submit(() -> {
				entered.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			need(entered.await(5, TimeUnit.SECONDS), "existing transfer worker blocked");
			VehicleSafePark.submit(player, craft, craft.structure.controller().pos);
			Object submitted = work(world);
			need(submitted != null, "actual service queued");
			// Wraps the queued item's failed consumer to log the player, controller position and a
			// player flag before delegating, so any refusal shows its context.
			Field failure = submitted.getClass().getDeclaredField("failed");
			failure.setAccessible(true);
			@SuppressWarnings("unchecked")
			Consumer<Exception> previous = (Consumer<Exception>) failure.get(submitted);
			failure.set(submitted, (Consumer<Exception>) error -> {
				System.out.println("[evmevel] cold-arm-service-refusal " + error + " actor=" + player.func_174791_d()
						+ " controller=" + craft.toWorld(
								new Vec3d(craft.structure.controller().pos).func_72441_c(.5, .5, .5))
						+ " flying=" + player.field_71075_bZ.field_75100_b);
				previous.accept(error);
			});
			stage = 2;
			return false;
		}
		if (stage == 2) {
			Object operation = work(world);
			// Polls until the head item holds this exact craft instance and has captured
			// beforeStructure.
			if (operation == null || field(operation, "held") != craft || field(operation, "beforeStructure") == null)
				return false;
			VehicleStructure before = (VehicleStructure) field(operation, "beforeStructure");
			// Preflight must keep the same structure object, and the arm must still be strictly
			// between phases 0 and 1.
			need(before == craft.structure && arm().progress() > 0 && arm().progress() < 1,
					"server preflight source identity fractional");
			// Expected evidence, the held structure and the manual-input baseline are stored
			// durably before any chunk checkpoint.
			NBTTagCompound data = new NBTTagCompound();
			data.setTag("Expected", new Evidence(craft).value);
			data.setTag("HeldCraft", before.write());
			saveInputBaseline(world, data);
			write(metadata(world), data);
			checkpoint = new TransferCheckpoint(world, chunks(world));
			stage = 3;
			return false;
		}
		if (stage == 3) {
			if (!checkpoint.step())
				return false;
			checkpoint.close();
			checkpoint = null;
			// barrier runs on whichever thread reaches the "painting-parked" point; its checked
			// exceptions surface wrapped in IllegalStateException.
			VehicleTransfer.testFault = point -> {
				if (point.equals("painting-parked"))
					try {
						barrier(world, phase);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
			};
			// The blocker is released only now; get waits for it to finish and rethrows if it
			// failed.
			release.countDown();
			blocker.get();
			// With no return here, stage 4's check runs in this same call.
			stage = 4;
		}
		if (stage == 4) {
			// The queued Safe Park must still be present on every call until barrier halts the
			// process.
			need(work(world) != null, "actual Safe Park ended before crash barrier; inspect service refusal");
		}
		return false;
	}

	/**
	 * Requires the transmitter's live entry at level 15, forces the engine-saved file to disk, and
	 * checks that its "data" compound equals the live serialization before copying the baseline
	 * into metadata.
	 */
	private static void saveInputBaseline(WorldServer world, NBTTagCompound metadata) throws Exception {
		ManualRedstoneData live = ManualRedstoneData.get(world);
		boolean found = false;
		for (ManualRedstoneData.Entry entry : live.entries)
			if (entry.channel == 6154077 && entry.range == manualRange && entry.pos.equals(manualOrigin))
				found = true;
		need(found && RedstoneChannels.level(world, manualOrigin, 6154077) == 15,
				"actual transmitter ON source/channel/range/level before crash");
		NBTTagCompound expected = live.func_189551_b(new NBTTagCompound());
		world.getPerWorldStorage().saveAllData();
		File file = world.getSaveHandler().getMapFileFromName("evmevel_manual_redstone");
		need(file.isFile(), "engine saved actual manual input data");
		// The file is opened for write only to call force(true), which flushes content and
		// metadata; the directory sync follows.
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
			channel.force(true);
		}
		JournalFiles.syncDirectory(file.toPath().getParent());
		need(read(file).getCompoundTag("data").equals(expected),
				"actual saved manual entries exactly match live ON input baseline");
		metadata.setTag("ManualInput", expected);
		metadata.setLong("ManualPosition", manualOrigin.toLong());
		metadata.setInteger("ManualRange", manualRange);
		metadata.setInteger("ManualLevel", 15);
	}

	private static void barrier(WorldServer world, String phase) throws Exception {
		NBTTagCompound data = read(metadata(world));
		// The per-dimension vehicle record supplies ParkedCraft and Origin for the destination.
		NBTTagCompound record = read(new File(world.getSaveHandler().getWorldDirectory(),
				"data/evmevel-vehicle-" + world.provider.getDimension() + ".nbt"));
		VehicleStructure parked = VehicleStructure.read(record.getCompoundTag("ParkedCraft"));
		BlockPos origin = BlockPos.fromLong(record.getLong("Origin"));
		Set<Chunk> targets = new LinkedHashSet<Chunk>();
		for (VehicleStructure.Cell cell : parked.cells) {
			BlockPos at = origin.add(cell.pos);
			// Only chunk x is compared: with the craft at x 600 (chunk 37), a cell at x 614 (chunk
			// 38) passes, while x 605 fails.
			need(at.getX() >> 4 != craft.func_180425_c().getX() >> 4,
					"destination chunk distinct from old held entity");
			targets.add(world.getChunkFromBlockCoords(at));
		}
		// Parked structure and destination go into metadata before the checkpoint, so verify knows
		// which cells to inspect.
		data.setTag("ParkedCraft", parked.write());
		data.setLong("Destination", origin.toLong());
		write(metadata(world), data);
		try (TransferCheckpoint partial = new TransferCheckpoint(world, targets)) {
			// Steps the destination checkpoint every 25 ms for up to 45 seconds, then gives up
			// with an IOException.
			long until = System.nanoTime() + 45_000_000_000L;
			while (!partial.step()) {
				if (System.nanoTime() > until)
					throw new IOException("Partial arm destination checkpoint timeout");
				Thread.sleep(25);
			}
		}
		System.out.println("[evmevel] arm-durable-crash " + phase
				+ " held fractional source checkpoint/newer chosen native arm+cargo destination");
		System.out.flush();
		try (FileOutputStream out = new FileOutputStream(new File(world.getSaveHandler().getWorldDirectory(), "arm-crash-ready.txt"))) {
			// Writes the part of the runtime name before "@" to arm-crash-ready.txt and fsyncs it
			// as the signal that the process is ready to be killed.
			out.write(ManagementFactory.getRuntimeMXBean().getName().split("@")[0].getBytes(StandardCharsets.US_ASCII));
			out.getFD().sync();
		}
		// Block here for good so the process can be killed at this point.
		new CountDownLatch(1).await();
	}

	/**
	 * Returns false while waiting for pending transfers, the vehicle's load, the arm reaching
	 * phase 0 or the checkpoint, and true once everything has passed.
	 */
	private static boolean verify(WorldServer world, EntityPlayerMP player, boolean second) throws Exception {
		NBTTagCompound data = read(metadata(world));
		// The second restart compares against Stable, written by the first verify; the first
		// restart compares against Expected from stage 2.
		NBTTagCompound expected = data.getCompoundTag(second ? "Stable" : "Expected");
		need(expected.hasUniqueId("UUID"),
				"required " + (second ? "stable" : "original") + " evidence retained");
		UUID id = expected.getUniqueId("UUID");
		// Requests the chunk at the recorded position before the pending-transfer check and the
		// UUID lookup.
		world.getChunkFromBlockCoords(new BlockPos(expected.getDouble("X"), expected.getDouble("Y"),
				expected.getDouble("Z")));
		if (VehicleTransfer.pending(world))
			return false;
		Entity entity = world.getEntityFromUuid(id);
		if (!(entity instanceof EntityGroundVehicle))
			return false;
		craft = (EntityGroundVehicle) entity;
		// stage starts at 0 in a fresh process, so this pre-motion comparison runs once; setting
		// stage to 1 marks it done.
		if (stage == 0) {
			Evidence observed = JOINED.get(craft);
			need(observed != null, "prelaunch read-only join observed final actual world-owned instance before motion");
			NBTTagCompound joined = observed.value;
			need(joined.getCompoundTag("Craft").equals(expected.getCompoundTag("Craft")),
					"exact " + (second ? "stable" : "original held") + " Craft at final recovered owner join BEFORE motion");
			for (String scalar : new String[] { "X", "Y", "Z", "Yaw", "Pitch", "Hover", "HoverTarget",
					"ArmCell", "ArmPhase", "ArmTarget", "Arms" })
				need(Objects.equals(joined.getTag(scalar), expected.getTag(scalar)),
						"exact pre-motion " + (second ? "stable " : "") + "scalar " + scalar
								+ " expected=" + expected.getTag(scalar) + " actual=" + joined.getTag(scalar));
			// Exactly one arm with a false target; the first restart must see the fractional held
			// source, and the second must see phase exactly 0.
			need(joined.getInteger("Arms") == 1 && !joined.getBoolean("ArmTarget"),
					"one original retraction target retained");
			if (second)
				need(joined.getDouble("ArmPhase") == 0, "stable endpoint survived second restart");
			else
				need(joined.getDouble("ArmPhase") > 0 && joined.getDouble("ArmPhase") < 1
								&& joined.getCompoundTag("Craft").equals(data.getCompoundTag("HeldCraft")),
						"genuine original fractional source at join");
			need(!craft.field_70128_L && !craft.ownershipBlocked && !craft.transferInProgress && craft.structure != null,
					"recovered usable source");
			need(craft.hover && craft.hoverTarget == expected.getDouble("HoverTarget"), "Hover target retained");
			armPos = BlockPos.fromLong(expected.getLong("ArmCell"));
			player.field_71075_bZ.field_75101_c = true;
			player.field_71075_bZ.field_75100_b = true;
			player.func_71016_p();
			Vec3d near = craft.toWorld(new Vec3d(craft.structure.controller().pos).func_72441_c(.5, .5, .5));
			player.func_70634_a(near.x, near.y, near.z - 3);
			stage = 1;
		}
		// Checked on every call: exactly one live loaded entity carries this UUID.
		int owners = 0;
		for (Entity other : world.loadedEntityList)
			if (!other.field_70128_L && other.func_110124_au().equals(id))
				owners++;
		need(owners == 1, "one live moving owner");
		VehicleStructure parked = VehicleStructure.read(data.getCompoundTag("ParkedCraft"));
		BlockPos origin = BlockPos.fromLong(data.getLong("Destination"));
		// Every cell of the parked copy at its destination must be air with no tile entity.
		for (VehicleStructure.Cell cell : parked.cells) {
			BlockPos at = origin.add(cell.pos);
			world.getChunkFromBlockCoords(at);
			need(world.isAirBlock(at) && world.getTileEntity(at) == null,
					"newer chosen native owner removed " + at);
		}
		int diamonds = 0, emeralds = 0;
		// Sums slot 7 of chests named "Safe Park cargo" and slot 3 of the chest at each gear
		// payload's origin; the totals must be exactly 11 and 7.
		for (TileEntity tile : craft.view.tiles.values()) {
			if (tile instanceof TileEntityChest) {
				TileEntityChest chest = (TileEntityChest) tile;
				if (chest.getName().equals("Safe Park cargo"))
					diamonds += chest.getStackInSlot(7).func_190916_E();
			}
			if (tile instanceof GearTileEntity) {
				GearTileEntity gear = (GearTileEntity) tile;
				if (gear.payload() != null) {
					TileEntity raw = gear.payload().view(gear).getTileEntity(BlockPos.ORIGIN);
					if (raw instanceof TileEntityChest)
						emeralds += ((TileEntityChest) raw).getStackInSlot(3).func_190916_E();
				}
			}
		}
		need(diamonds == 11 && emeralds == 7, "both original cargo owners exact once");
		// No item entities of either counted item type may remain in the box around BASE.
		need(world
				.func_175647_a(EntityItem.class, new AxisAlignedBB(BASE).func_186662_g(40), item -> item.func_92059_d()
						.func_77973_b() == Items.field_151045_i || item.func_92059_d().func_77973_b() == Items.field_151166_bC)
				.isEmpty(), "no loose duplicate cargo");
		GearTileEntity moving = arm();
		need(moving != null && !moving.parkingHeld() && !moving.target(),
				"original target false remains live and not parking-held");
		// On the first restart the arm may still be moving, so this keeps polling; on the second
		// it must already be at 0.
		if (moving.progress() != 0) {
			need(!second, "second restart must retain completed phase0");
			return false;
		}
		need(!moving.motionBlocked(), "real source motion reaches unblocked phase0");
		// Built once per process over the craft's current chunk plus the 12 fixture chunks.
		if (checkpoint == null) {
			// The first observation of phase 0 is saved as the Stable evidence for the second restart.
			if (!second) {
				data.setTag("Stable", new Evidence(craft).value);
				write(metadata(world), data);
			}
			Set<Chunk> stableChunks = new LinkedHashSet<Chunk>();
			stableChunks.add(world.getChunkFromBlockCoords(craft.func_180425_c()));
			stableChunks.addAll(chunks(world));
			checkpoint = new TransferCheckpoint(world, stableChunks);
		}
		// Keeps stepping on later calls until the checkpoint reports done, then prints PASS.
		if (!checkpoint.step())
			return false;
		checkpoint.close();
		System.out.println("[evmevel] arm-durable-recovery PASS " + (second ? "verify2-" : "verify-") + "safe-park-arm-partial checks="
				+ checks + (second ? " stable-second-restart" : " exact-pre-motion-held-source")
				+ " chosen-native-retired cargo11+7 once actual-target0 stable-checkpoint");
		return true;
	}
}
