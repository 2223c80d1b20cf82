/*
 * Records which player authorized each ramp controller and ties that record to the live block
 * entity. A per-level saved record maps a block position to an actor, a random nonce and the block
 * entity type. A controller counts as authorized only while a nonce bound in memory to that exact
 * object matches the record. Chunk saves write each controller's nonce into the chunk data, and
 * chunk loads cache those proofs so the controller can rebind after it is read and resumed. The
 * lifecycle hooks keep the authorization through an unload, while other removals and reads revoke
 * it.
 */
package com.evmevel.neoforge.ramp;

import com.mojang.authlib.GameProfile;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeRampAuthorization {
	private static final String FILE = "evmevel_ramp_authorization";
	private static final String TAG = "NativeRampActionProofs";
	private static final int MAX_RECEIPTS = 65_536;
	private static final int MAX_CHUNK_PROOFS = 4_096;
	/**
	 * The type is the block entity type's registry key as a string, so a receipt stops applying
	 * once a different kind of block entity occupies the position.
	 */
	private record Receipt(UUID actor, UUID nonce, String type) { }
	private static String type(NativeRampEntity controller) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(controller.getType()).toString(); }
	/**
	 * Weak keys let controllers be collected without explicit cleanup. BOUND holds the nonce of an
	 * active authorization, PENDING holds it between an unload and the next resume, UNLOADED marks
	 * controllers that left through a chunk unload, and LOADED caches immutable proof maps read
	 * from each chunk's data.
	 */
	private static final Map<NativeRampEntity, UUID> BOUND = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<NativeRampEntity, UUID> PENDING = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Set<NativeRampEntity> UNLOADED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private static final Map<LevelChunk, Map<Long, UUID>> LOADED = Collections.synchronizedMap(new WeakHashMap<>());
	private NativeRampAuthorization() { }

	private static boolean main(NativeRampEntity controller) {
		return controller != null && controller.getLevel() instanceof ServerLevel level && level.getServer().isSameThread();
	}

	/**
	 * True only on the server thread, for a controller that is neither inert nor removed and is
	 * the very object the loaded chunk holds at its position. This keeps detached or stale copies
	 * from obtaining or using authorization.
	 */
	private static boolean installed(NativeRampEntity controller) {
		if (!main(controller) || controller.inert() || controller.isRemoved()) return false;
		ServerLevel level = (ServerLevel) controller.getLevel();
		BlockPos position = controller.getBlockPos();
		LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
		return chunk != null && chunk.getBlockEntities().get(position) == controller;
	}
	private static Data data(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), FILE);
	}

	/**
	 * authorize needs the player to pass the configuration dialog check; grantInstalled and adopt
	 * use placement and journal checks instead.
	 */
	public static boolean authorize(NativeRampEntity controller, ServerPlayer player) {
		return installed(controller) && player != null && NativeConfigurationAccess.canEditDialog(player, controller) && grant(controller, player);
	}

	static boolean grantInstalled(NativeRampEntity controller, ServerPlayer player) {
		return installed(controller) && NativeStationaryPlacement.mutating(controller.getLevel(), controller.getBlockPos()) && grant(controller, player);
	}

	static boolean adopt(NativeRampEntity controller, NativeRampJournal.Operation operation) {
		if (!installed(controller) || !NativeRampJournal.adoptionAllows((ServerLevel) controller.getLevel(), operation, controller))
			return false;
		// The grant goes to a fake player that carries the identity the journal assigns to the
		// operation.
		return grant(controller, FakePlayerFactory.get((ServerLevel) controller.getLevel(),
				new GameProfile(NativeRampJournal.permissionIdentity(operation), "RampRecovery")));
	}

	/**
	 * Clears the authorization only when the stored actor equals expected and the type still
	 * matches. The cached chunk proof is rebuilt without this position because the cached maps are
	 * immutable.
	 */
	static void recovered(NativeRampEntity controller, UUID expected) {
		if (!installed(controller)) return;
		ServerLevel level = (ServerLevel) controller.getLevel();
		Data state = data(level);
		Receipt receipt = state.rows.get(controller.getBlockPos().asLong());
		if (receipt == null || !receipt.actor.equals(expected) || !receipt.type.equals(type(controller))) return;
		state.rows.remove(controller.getBlockPos().asLong()); state.setDirty();
		BOUND.remove(controller); PENDING.remove(controller); UNLOADED.remove(controller);
		LevelChunk chunk = level.getChunkSource().getChunkNow(controller.getBlockPos().getX()>>4, controller.getBlockPos().getZ()>>4);
		if (chunk != null) { synchronized (LOADED) { Map<Long, UUID> old = LOADED.get(chunk); if (old != null) { HashMap<Long, UUID> next = new HashMap<>(old); next.remove(controller.getBlockPos().asLong()); LOADED.put(chunk, Map.copyOf(next)); } } }
		controller.setChanged();
	}

	/**
	 * Each grant replaces any receipt at the position with a fresh random nonce, which invalidates
	 * nonces held by other objects or older chunk data. New positions are refused once 65,536
	 * receipts exist, and every grant is refused while the record holds unreadable data.
	 */
	private static boolean grant(NativeRampEntity controller, ServerPlayer player) {
		if (!installed(controller) || player == null || player.level() != controller.getLevel() || !player.isAlive() || player.isSpectator()) return false;
		Data state = data((ServerLevel) controller.getLevel());
		if (state.opaque != null || (!state.rows.containsKey(controller.getBlockPos().asLong()) && state.rows.size() >= MAX_RECEIPTS)) return false;
		Receipt next = new Receipt(player.getUUID(), UUID.randomUUID(), type(controller));
		state.rows.put(controller.getBlockPos().asLong(), next); state.setDirty();
		BOUND.put(controller, next.nonce); PENDING.remove(controller); UNLOADED.remove(controller);
		controller.setChanged(); return true;
	}

	/**
	 * Returns null unless the receipt's nonce matches the one bound to this object, so a receipt
	 * loaded from disk authorizes nothing until resumed rebinds it.
	 */
	public static UUID actorId(NativeRampEntity controller) {
		if (!installed(controller) || UNLOADED.contains(controller)) return null;
		Receipt receipt = data((ServerLevel) controller.getLevel()).rows.get(controller.getBlockPos().asLong());
		return receipt == null || !receipt.type.equals(type(controller)) || !receipt.nonce.equals(BOUND.get(controller)) ? null : receipt.actor;
	}

	public static ServerPlayer permissionActor(NativeRampEntity controller) {
		UUID actor = actorId(controller);
		if (actor == null) throw new IllegalArgumentException("Reconfigure to authorize automation");
		return FakePlayerFactory.get((ServerLevel) controller.getLevel(), new GameProfile(actor, "Automation"));
	}

	/**
	 * A controller that was unloaded keeps its nonce by moving it to PENDING for resumed. Any
	 * other read replaces the controller's data in place, so the authorization is revoked.
	 */
	static void reading(NativeRampEntity controller) {
		if (!main(controller)) return;
		if (UNLOADED.remove(controller)) {
			UUID nonce = BOUND.remove(controller);
			if (nonce != null) PENDING.put(controller, nonce);
		} else revoke(controller);
	}

	/**
	 * Takes the nonce from PENDING, then BOUND, then the proof cached from the chunk's saved data.
	 * It binds that nonce only if it equals the stored receipt's nonce for the same type;
	 * otherwise any binding is dropped.
	 */
	static void resumed(NativeRampEntity controller) {
		if (!installed(controller)) return;
		ServerLevel level = (ServerLevel) controller.getLevel();
		UUID nonce = PENDING.remove(controller);
		if (nonce == null) nonce = BOUND.get(controller);
		if (nonce == null) {
			BlockPos position = controller.getBlockPos();
			LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX()>>4, position.getZ()>>4);
			Map<Long, UUID> proof = LOADED.get(chunk); if (proof != null) nonce = proof.get(position.asLong());
		}
		UNLOADED.remove(controller);
		Receipt receipt = data(level).rows.get(controller.getBlockPos().asLong());
		if (nonce != null && receipt != null && receipt.type.equals(type(controller)) && nonce.equals(receipt.nonce)) BOUND.put(controller, nonce); else BOUND.remove(controller);
	}

	/**
	 * A removal that follows an unload keeps the receipt, so the controller can be restored when
	 * its chunk returns.
	 */
	static void removed(NativeRampEntity controller) {
		if (!UNLOADED.contains(controller)) revoke(controller);
	}

	static void unloaded(NativeRampEntity controller) {
		if (main(controller)) UNLOADED.add(controller);
	}

	/**
	 * Deletes the stored receipt only if its nonce belongs to this controller, so revoking a stale
	 * object cannot erase a newer grant at the same position.
	 */
	static void revoke(NativeRampEntity controller) {
		if (!main(controller)) return;
		UNLOADED.remove(controller);
		UUID nonce = BOUND.remove(controller);
		UUID pending = PENDING.remove(controller);
		if (nonce == null) nonce = pending;
		if (nonce == null) return;
		Data state = data((ServerLevel) controller.getLevel());
		Receipt receipt = state.rows.get(controller.getBlockPos().asLong());
		if (receipt != null && nonce.equals(receipt.nonce)) { state.rows.remove(controller.getBlockPos().asLong()); state.setDirty(); }
	}

	/**
	 * Writes the position and nonce of each bound or pending controller into the chunk data. With
	 * none, the tag is removed so older proofs do not persist. More than 4,096 proofs throws
	 * rather than saving a partial list.
	 */
	@SubscribeEvent
	public static void saving(ChunkDataEvent.Save event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) return;
		if (!level.getServer().isSameThread()) throw new IllegalStateException("Ramp authority chunk publication requires the server thread");
		ListTag proofs = new ListTag();
		for (BlockEntity entity : chunk.getBlockEntities().values()) {
			if (entity instanceof NativeRampEntity controller && !controller.isRemoved()) {
				UUID nonce = BOUND.get(controller); if (nonce == null) nonce = PENDING.get(controller);
				if (nonce == null) continue;
				if (proofs.size() >= MAX_CHUNK_PROOFS) throw new IllegalStateException("Ramp authority chunk proof limit");
				CompoundTag row = new CompoundTag(); row.putLong("Position", controller.getBlockPos().asLong()); row.putUUID("Nonce", nonce); proofs.add(row);
			}
		}
		if (proofs.isEmpty()) event.getData().remove(TAG); else event.getData().put(TAG, proofs);
	}
	@SubscribeEvent
	public static void loaded(ChunkDataEvent.Load event) {
		if (!(event.getChunk() instanceof LevelChunk chunk)) return;
		// Proofs are accepted all or nothing. A row missing a field, a position outside this chunk
		// or a duplicate position clears the whole set, and a list over 4,096 rows is ignored.
		LOADED.remove(chunk); CompoundTag all = event.getData(); HashMap<Long, UUID> proofs = new HashMap<>();
		if (all.contains(TAG, Tag.TAG_LIST)) {
			ListTag list = all.getList(TAG, Tag.TAG_COMPOUND);
			if (list.size() <= MAX_CHUNK_PROOFS) for (Tag raw : list) { CompoundTag row = (CompoundTag)raw; if (!row.contains("Position", Tag.TAG_LONG) || !row.hasUUID("Nonce")) { proofs.clear(); break; } long position = row.getLong("Position"); BlockPos pos = BlockPos.of(position); if ((pos.getX()>>4) != chunk.getPos().x || (pos.getZ()>>4) != chunk.getPos().z || proofs.put(position, row.getUUID("Nonce")) != null) { proofs.clear(); break; } }
		}
		// Cached proofs across all chunks are capped by an estimated memory budget.
		if (!proofs.isEmpty()) synchronized (LOADED) {
			// Each chunk is estimated at 160 bytes plus 96 per proof, so 10 proofs count as 1,120
			// bytes. If the total including this chunk would exceed 8 MiB, its proofs are not
			// cached.
			long bytes = 160L + 96L * proofs.size();
			for (var entry : LOADED.entrySet()) if (entry.getKey() != chunk) bytes += 160L + 96L * entry.getValue().size();
			if (bytes <= 8L * 1024 * 1024) LOADED.put(chunk, Map.copyOf(proofs));
		}
	}
	/**
	 * Iterating views of the synchronized wrappers requires holding their locks. Clearing this
	 * level's entries keeps them from outliving it.
	 */
	@SubscribeEvent
	public static void worldUnload(LevelEvent.Unload event) { if (event.getLevel() instanceof ServerLevel level) { synchronized (BOUND) { BOUND.keySet().removeIf(controller -> controller.getLevel() == level); } synchronized (PENDING) { PENDING.keySet().removeIf(controller -> controller.getLevel() == level); } synchronized (UNLOADED) { UNLOADED.removeIf(controller -> controller.getLevel() == level); } synchronized (LOADED) { LOADED.keySet().removeIf(chunk -> chunk.getLevel() == level); } } }

	/**
	 * Stored receipts keyed by packed block position, plus the raw tag when loading failed.
	 */
	private static final class Data extends SavedData {
		private final Map<Long, Receipt> rows = new HashMap<>();
		// Unreadable stored data is kept verbatim and blocks new grants.
		private CompoundTag opaque;
		static Data load(CompoundTag input, HolderLookup.Provider ignored) {
			// A bad schema, a malformed or duplicate row, or a list whose elements are not all
			// compounds turns the whole record opaque with no rows. The size comparison catches
			// the last case, because getList yields an empty list for another element type.
			Data state = new Data(); try { if (!input.contains("Schema", Tag.TAG_INT) || input.getInt("Schema") != 1 || !input.contains("Receipts", Tag.TAG_LIST)) throw new IllegalArgumentException(); ListTag list = input.getList("Receipts", Tag.TAG_COMPOUND); if (list.size() > MAX_RECEIPTS || list.size() != ((ListTag)input.get("Receipts")).size()) throw new IllegalArgumentException(); for (Tag raw : list) { CompoundTag row = (CompoundTag)raw; if (!row.contains("Position", Tag.TAG_LONG) || !row.hasUUID("Actor") || !row.hasUUID("Nonce") || !row.contains("Type", Tag.TAG_STRING) || ResourceLocation.tryParse(row.getString("Type")) == null || state.rows.put(row.getLong("Position"), new Receipt(row.getUUID("Actor"), row.getUUID("Nonce"), row.getString("Type"))) != null) throw new IllegalArgumentException(); } } catch (RuntimeException corrupt) { state.rows.clear(); state.opaque = input.copy(); }
			return state;
		}
		/**
		 * An opaque record is written back as a copy of what was read, so unreadable data survives
		 * saves unchanged.
		 */
		@Override public CompoundTag save(CompoundTag output, HolderLookup.Provider ignored) { if (opaque != null) return opaque.copy(); output.putInt("Schema", 1); ListTag list = new ListTag(); for (var entry : rows.entrySet()) { CompoundTag row = new CompoundTag(); row.putLong("Position", entry.getKey()); row.putUUID("Actor", entry.getValue().actor); row.putUUID("Nonce", entry.getValue().nonce); row.putString("Type", entry.getValue().type); list.add(row); } output.put("Receipts", list); return output; }
	}
}
