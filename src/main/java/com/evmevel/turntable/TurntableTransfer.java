/*
 * Moves a captured region of blocks and entities into an EntityTurntable and places it back,
 * rotated, guarded by one recovery record per turntable under the world's data folder. capture and
 * restore run their checks first, then journal the prior state, mutate the world, flush it and
 * mark the record retiring; if any step throws, rollback rebuilds the journaled state and the
 * failure is rethrown with any recovery error suppressed. The "Captured" flag says whether the
 * contents belong inside the turntable, and "Return" holds where its blocks sit in the world.
 * recover replays leftover records under the TransferCoordinator lock.
 */
package com.evmevel.turntable;

import com.mojang.authlib.GameProfile;
import com.evmevel.EvmeVel;
import com.evmevel.persistence.RetiredCockpitGlass;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.TransferCoordinator;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ThreadedFileIOBase;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.world.BlockEvent;

public final class TurntableTransfer {

	private TurntableTransfer() {
	}

	/**
	 * One folder per dimension, so records from different dimensions do not collide.
	 */
	private static Path directory(WorldServer world) {
		return world.func_72860_G().func_75765_b().toPath().resolve("data").resolve("evmevel-turntables-" + world.field_73011_w.getDimension());
	}

	private static Path file(WorldServer world, UUID id) {
		return directory(world).resolve(id + ".nbt");
	}

	/**
	 * True only on the server, when no transaction currently holds this entity and either queued
	 * work or a record file exists for its UUID.
	 */
	public static boolean pending(EntityTurntable entity) {
		return !entity.field_70170_p.field_72995_K && !TurntableTransactions.active(entity)
			&& (TurntableTransactions.queued((WorldServer)entity.field_70170_p, entity.func_110124_au()) || Files.exists(file((WorldServer)entity.field_70170_p, entity.func_110124_au())));
	}

	/**
	 * Stores an orphan record unless one is pending, then removes the entity; recover later places
	 * its contents back because rollback treats an orphan with Return like an uncaptured record.
	 */
	public static void deferOrphan(WorldServer world, EntityTurntable entity) throws Exception {
		if (!pending(entity)) {
			NBTTagCompound out = new NBTTagCompound();
			out.func_74768_a("Schema", 1);
			out.func_74757_a("Captured", false);
			out.func_74757_a("Orphan", true);
			out.func_74782_a("Display", entity.func_189511_e(new NBTTagCompound()));
			if (entity.snapshot != null) {
				try {
					// Saves the contents at the current angle and view; a snapshot that cannot
					// rotate is stored unrotated.
					out.func_74782_a("Return", entity.snapshot.rotated(entity.angle(), entity.view).write());
				} catch (IllegalArgumentException unsupported) {
					out.func_74782_a("Return", entity.snapshot.write());
				}
			}
			save(file(world, entity.func_110124_au()), out);
		}
		world.func_72973_f(entity);
	}

	/**
		Replaces the recovery record at the given path. Writing through a temporary
		sibling and moving it atomically prevents a partial final file; an old valid
		record therefore remains usable.
	*/
	static void save(Path path, NBTTagCompound nbt) throws IOException {
		Files.createDirectories(path.getParent());
		Path staged = path.resolveSibling(path.getFileName() + ".tmp");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serialising to memory first keeps a failing encoder from leaving a staged file behind.
		CompressedStreamTools.func_74799_a(nbt, bytes);
		try (FileOutputStream out = new FileOutputStream(staged.toFile())) {
			out.write(bytes.toByteArray());
			// Forcing the bytes to disk before the rename means the moved file is complete.
			out.getFD().sync();
		}
		Files.move(staged, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void flush(WorldServer world) throws Exception {
		if (TurntableTransactions.current() != null) {
			// Inside a running transaction the world is not saved here.
			return;
		}
		// Saves every chunk and waits for the background writer so the world on disk matches
		// before the record is retired.
		world.func_73044_a(true, null);
		ThreadedFileIOBase.func_178779_a().func_75734_a();
	}

	static NBTTagCompound read(Path path) throws IOException {
		try (InputStream in = Files.newInputStream(path)) {
			return RetiredCockpitGlass.itemData(CompressedStreamTools.func_74796_a(in));
		}
	}

	private static void journal(WorldServer world, EntityTurntable entity, boolean captured) throws Exception {
		journal(world, entity, captured, null);
	}

	private static void journal(WorldServer world, EntityTurntable entity, boolean captured, TurntableSnapshot target) throws Exception {
		// Refuses to start a transfer while level saving is disabled.
		if (world.field_73058_d) throw new IOException("World saving is disabled");
		NBTTagCompound out = new NBTTagCompound();
		out.func_74768_a("Schema", 1);
		out.func_74757_a("Captured", captured);
		out.func_74782_a("Display", entity.func_189511_e(new NBTTagCompound()));
		// Return is written only by restore, giving rollback the rotated placement to remove.
		if (target != null) out.func_74782_a("Return", target.write());
		// Handed to TurntableTransactions rather than written here, unlike deferOrphan, which
		// calls save directly.
		TurntableTransactions.journal(file(world, entity.func_110124_au()), out);
	}

	private static EntityPlayerMP actor(WorldServer world, EntityTurntable entity, EntityPlayerMP online) {
		if (online != null) return online;
		if (entity.actor == null) throw new IllegalArgumentException("Missing turntable owner");
		// Without an online player, checks and events run as a fake player carrying the stored
		// owner UUID.
		return FakePlayerFactory.get(world, new GameProfile(entity.actor, "Turntable"));
	}

	private static boolean loaded(WorldServer world, TurntableSnapshot snapshot) {
		// The corner cells may lie in any orientation, so min and max are taken per axis before
		// the area check; layers run from 1 to height.
		BlockPos a = snapshot.layout.cell(0, 0, 1), b = snapshot.layout.cell(snapshot.layout.size - 1, snapshot.layout.size - 1, snapshot.height);
		BlockPos min = new BlockPos(Math.min(a.func_177958_n(), b.func_177958_n()), Math.min(a.func_177956_o(), b.func_177956_o()), Math.min(a.func_177952_p(), b.func_177952_p()));
		BlockPos max = new BlockPos(Math.max(a.func_177958_n(), b.func_177958_n()), Math.max(a.func_177956_o(), b.func_177956_o()), Math.max(a.func_177952_p(), b.func_177952_p()));
		return snapshot.layout.loaded(world) && world.func_175706_a(min, max, false);
	}

	private static Map<UUID, Entity> entities(WorldServer world) {
		Map<UUID, Entity> result = new HashMap<>();
		// Dead entities are skipped, so a UUID still awaiting removal is not treated as present.
		for (Entity e : world.field_72996_f) if (!e.field_70128_L) result.put(e.func_110124_au(), e);
		return result;
	}

	private static void removeEntities(WorldServer world, TurntableSnapshot snapshot) {
		Map<UUID, Entity> live = entities(world);
		for (TurntableSnapshot.FrozenEntity frozen : snapshot.entities) {
			Entity e = live.get(frozen.id);
			if (e != null) {
				// Riding links are broken in both directions before removal.
				e.func_184210_p();
				e.func_184226_ay();
				world.func_72973_f(e);
			}
		}
	}

	/**
		Builds every captured entity before block mutation, checking that its type
		is available and that its unique identity is reproduced.
	*/
	private static List<Entity> prepare(WorldServer world, TurntableSnapshot snapshot) {
		List<Entity> result = new ArrayList<>();
		for (TurntableSnapshot.FrozenEntity frozen : snapshot.entities) {
			Entity e = EntityList.func_75615_a(frozen.data(), world);
			if (e == null) throw new IllegalArgumentException("A captured entity type is unavailable; contents retained");
			if (!e.func_110124_au().equals(frozen.id)) throw new IllegalArgumentException("Captured entity identity mismatch");
			result.add(e);
		}
		return result;
	}

	private static void spawn(WorldServer world, TurntableSnapshot snapshot, List<Entity> entities) throws IOException {
		Map<UUID, Entity> live = entities(world);
		for (Entity e : entities) {
			// Entities already live by UUID are skipped, so a repeat after partial spawning does
			// not duplicate them.
			if (!live.containsKey(e.func_110124_au())) {
				if (!world.func_72838_d(e)) throw new IOException("An entity spawn was prevented; contents retained");
				live.put(e.func_110124_au(), e);
			}
		}
		// Mounts are restored only after every entity exists, since both rider and parent must be
		// looked up live.
		for (TurntableSnapshot.FrozenEntity frozen : snapshot.entities)
			if (frozen.parent != null && !live.get(frozen.id).func_184205_a(live.get(frozen.parent), true))
				throw new IOException("Could not restore captured mount");
	}

	public static void capture(WorldServer world, TileEntityTurntableController controller, TurntableSnapshot snapshot, EntityPlayerMP player) throws Exception {
		TurntableTransactions.Work work = TurntableTransactions.current();
		// Reuses the entity of the running transaction so a retry keeps the same UUID and record
		// file, and installs the snapshot only once.
		EntityTurntable entity = work != null && work.entity != null ? work.entity : new EntityTurntable(world);
		if (entity.snapshot == null) {
			entity.controller = controller.func_174877_v();
			entity.controllerKey = controller.key;
			entity.actor = player.func_110124_au();
			entity.install(snapshot);
		}
		if (work != null) work.entity = entity;
		// The load check precedes the journal, so an unloaded volume fails without any record.
		if (!loaded(world, snapshot)) throw new IOException("Load the complete capture volume first");
		journal(world, entity, false);
		try {
			TurntableTransactions.mutated();
			// Blocks go first, then the turntable entity appears, then the frozen entities leave
			// the world; controller state is set before the flush so it is saved with them.
			VehicleTransfer.blocks(world, snapshot.blocks, snapshot.origin, false);
			if (!world.func_72838_d(entity)) throw new IOException("A protection rule prevented the turntable entity");
			removeEntities(world, snapshot);
			controller.captureId = entity.func_110124_au();
			controller.changed();
			flush(world);
			TurntableTransactions.retiring(file(world, entity.func_110124_au()));
		} catch (Exception failure) {
			// The new entity is removed first; rollback of this uncaptured record puts the blocks
			// and entities back.
			world.func_72973_f(entity);
			try {
				rollback(world, TurntableTransactions.original(file(world, entity.func_110124_au())));
				flush(world);
				TurntableTransactions.retiring(file(world, entity.func_110124_au()));
			} catch (Exception restoreFailure) {
				// Recovery errors are attached to the original failure, which is what the caller
				// sees.
				failure.addSuppressed(restoreFailure);
			}
			throw failure;
		}
	}

	public static void restore(WorldServer world, EntityTurntable entity, EntityPlayerMP online) throws Exception {
		if (entity.snapshot == null) throw new IOException("Captured components are unavailable; contents retained");
		if (pending(entity)) throw new IOException("A previous transfer requires recovery");
		// All checks below use the snapshot turned to the entity's current angle and view.
		TurntableSnapshot rotated = entity.snapshot.rotated(entity.angle(), entity.view);
		EntityPlayerMP player = actor(world, entity, online);
		if (!loaded(world, rotated)) throw new IOException("Load the complete return volume first");
		// Entities are built before any block changes, so an unavailable type fails with nothing
		// moved.
		List<Entity> foreign = prepare(world, rotated);
		List<BlockSnapshot> placed = new ArrayList<>();
		for (VehicleStructure.Cell cell : rotated.blocks.cells) {
			BlockPos pos = rotated.origin.func_177971_a(cell.pos);
			// Each target cell must be within build height, loaded, inside the world border,
			// permitted for the player and air.
			if (pos.func_177956_o() < 0 || pos.func_177956_o() >= world.func_72800_K() || !world.func_175667_e(pos) || !world.func_175723_af().func_177746_a(pos))
				throw new IOException("Load the complete rotated return space first");
			VehicleService.permission(player, pos);
			if (!world.func_175623_d(pos)) throw new IOException("Return space is blocked at " + pos);
			// Snapshots of the still-empty positions feed the multi-place event after placement.
			placed.add(BlockSnapshot.getBlockSnapshot(world, pos));
		}
		Map<UUID, Entity> live = entities(world);
		for (TurntableSnapshot.FrozenEntity frozen : rotated.entities)
			if (live.containsKey(frozen.id)) throw new IOException("A captured entity UUID is already present; contents retained");
		// Journaled as captured with the rotated placement, so a rollback removes exactly these
		// blocks and respawns the turntable if it is gone.
		journal(world, entity, true, rotated);
		try {
			TurntableTransactions.mutated();
			VehicleTransfer.blocks(world, rotated.blocks, rotated.origin, true);
			WorldActionAuthorization.installed(world, rotated.blocks, rotated.origin, player.func_110124_au());
			// The placement event is posted after the blocks are set; a cancellation throws and
			// the rollback undoes them. The base state is the block below the origin.
			if (!placed.isEmpty() && MinecraftForge.EVENT_BUS.post(new BlockEvent.MultiPlaceEvent(placed, world.func_180495_p(rotated.origin.func_177977_b()), player, EnumHand.MAIN_HAND)))
				throw new IOException("A protection rule prevented restoring the contents");
			spawn(world, rotated, foreign);
			world.func_72973_f(entity);
			TileEntityTurntableController controller = entity.owner();
			if (controller != null) {
				controller.captureId = null;
				boolean legacy = controller.legacyCapture();
				controller.reverse = false;
				// The angle is rounded to a quarter turn: 178 becomes 180, and -90 reports as 270
				// through floorMod.
				if (!legacy && controller.enabled) controller.restored(Math.round(entity.angle() / 90.0D) * 90L);
				else controller.release();
				controller.status("Restored at " + Math.floorMod((int)Math.round(entity.angle() / 90.0D) * 90, 360) + " degrees");
				controller.changed();
			}
			flush(world);
			TurntableTransactions.retiring(file(world, entity.func_110124_au()));
		} catch (Exception failure) {
			try {
				rollback(world, TurntableTransactions.original(file(world, entity.func_110124_au())));
				flush(world);
				TurntableTransactions.retiring(file(world, entity.func_110124_au()));
			} catch (Exception recoveryFailure) {
				failure.addSuppressed(recoveryFailure);
			}
			throw failure;
		}
	}

	private static void rollback(WorldServer world, NBTTagCompound nbt) throws Exception {
		// TurntableTransactions is rolled back before the world is touched.
		TurntableTransactions.rollback();
		if (nbt.func_74762_e("Schema") != 1) throw new IOException("Unknown turntable recovery schema");
		EntityTurntable saved = new EntityTurntable(world);
		// The saved entity is rebuilt from its Display NBT to recover its snapshot, owner, actor
		// and UUID.
		saved.func_70020_e(nbt.func_74775_l("Display"));
		TurntableSnapshot snapshot = saved.snapshot;
		if (snapshot == null || !loaded(world, snapshot)) throw new IOException("Recovery volume unavailable");
		boolean captured = nbt.func_74767_n("Captured");
		// Captured records and orphans use their Return placement when present; otherwise the
		// blocks are expected at the capture's own position.
		TurntableSnapshot blockSnapshot = (captured || nbt.func_74767_n("Orphan")) && nbt.func_150297_b("Return", 10) ? TurntableSnapshot.read(nbt.func_74775_l("Return")) : snapshot;
		if (!loaded(world, blockSnapshot)) throw new IOException("Recovery return volume unavailable");
		List<VehicleStructure.Cell> existing = new ArrayList<>();
		for (VehicleStructure.Cell cell : blockSnapshot.blocks.cells) {
			BlockPos pos = blockSnapshot.origin.func_177971_a(cell.pos);
			// Every cell must be loaded and hold air or exactly the saved state; a different block
			// stops recovery and keeps the record.
			if (!world.func_175667_e(pos) || (!world.func_175623_d(pos) && world.func_180495_p(pos) != cell.state))
				throw new IOException("Recovery blocked by changed blocks at " + pos);
			if (!world.func_175623_d(pos)) existing.add(cell);
		}
		// Outside a transaction the block contents of non-air cells are also compared, as are live
		// captured entities below.
		if (TurntableTransactions.current() == null && !VehicleStructure.display(existing).matches(world, blockSnapshot.origin)) throw new IOException("Recovery blocked by changed block contents; journal retained");
		Map<UUID, Entity> live = entities(world);
		Entity present = live.get(saved.func_110124_au());
		// An existing entity with this UUID must be the turntable itself.
		if (present != null && !(present instanceof EntityTurntable)) throw new IOException("Recovery entity UUID conflict");
		if (captured && TurntableTransactions.current() == null) {
			for (TurntableSnapshot.FrozenEntity frozen : blockSnapshot.entities) {
				Entity entity = live.get(frozen.id);
				if (entity != null && !TurntableSnapshot.frozenData(entity, EntityList.func_191301_a(entity)).equals(frozen.data()))
					throw new IOException("Recovery blocked by changed entity contents; journal retained");
			}
		}
		// Captured: contents go back into the turntable, which is spawned if absent. Otherwise the
		// blocks and entities are placed, ownership recorded, and the stale turntable removed
		// before its entities spawn.
		if (captured) {
			VehicleTransfer.blocks(world, blockSnapshot.blocks, blockSnapshot.origin, false);
			removeEntities(world, snapshot);
			if (present == null && !world.func_72838_d(saved)) throw new IOException("Recovery spawn denied");
		} else {
			List<Entity> foreign = prepare(world, blockSnapshot);
			VehicleTransfer.blocks(world, blockSnapshot.blocks, blockSnapshot.origin, true);
			WorldActionAuthorization.installed(world, blockSnapshot.blocks, blockSnapshot.origin, saved.actor);
			if (present != null) world.func_72973_f(present);
			spawn(world, blockSnapshot, foreign);
		}
		TileEntityTurntableController controller = saved.owner();
		if (controller != null) {
			controller.captureId = captured ? saved.func_110124_au() : null;
			// Rebinding each surface tile to the controller restores the link the capture held.
			if (captured) { controller.layout = snapshot.layout;
				for (BlockPos cell : snapshot.layout.cells) {
					TileEntity tile = world.func_175625_s(cell);
					if (tile instanceof TileEntityTurntableSurface) ((TileEntityTurntableSurface)tile).bind(controller);
				}
			} else controller.release();
			controller.changed();
		}
	}

	public static void recover(WorldServer world) {
		Path path = directory(world);
		if (!Files.isDirectory(path)) return;
		Object owner = new Object();
		if (!TransferCoordinator.acquire(world, owner)) return;
		// The glob skips staged .tmp files, so a half-written save is not replayed.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(path, "*.nbt")) {
			for (Path recovery : files) {
				try {
					// Records whose UUID still has queued work are left for that work; a file name
					// that is not a UUID throws and is skipped.
					if (TurntableTransactions.queued(world, UUID.fromString(recovery.getFileName().toString().replace(".nbt", "")))) continue;
					try (InputStream in = Files.newInputStream(recovery)) {
						rollback(world, CompressedStreamTools.func_74796_a(in));
						flush(world);
						// The record is deleted only after a successful rollback and flush.
						Files.delete(recovery);
					}
				} catch (Exception ignored) {
					// The record is kept when its recovery fails.
				}
			}
		} catch (IOException failure) {
			EvmeVel.logger.error("Cannot inspect turntable recovery records", failure);
		} finally {
			TransferCoordinator.release(world, owner);
		}
	}
}
