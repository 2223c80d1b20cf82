/*
 * Repairs one journaled ramp operation at startup by returning its recorded actors to their
 * original positions. The constructor checks the journal and refuses anything it cannot prove. It
 * needs exactly one operation, a known header, at most 128 participants, and no live state that
 * needs adoption. All non-player actors must stay inside one entity chunk, and no actor body may
 * overlap a captured source shape. poll is then called again and again on the server thread and
 * moves through numbered phases: read entity chunks, compare-and-write the changed actor records,
 * wait for the write, sync, check the original space and repair player files, then run the
 * journal's own recovery. PENDING means call again; close releases anything still held.
 */
package com.evmevel.neoforge.ramp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeRampColdActorRecovery implements AutoCloseable {
  private final ServerLevel level;
  private final NativeRampJournal.Operation operation;
  private final NativeRampActorIntent intent;
  private NativeRampActorStorage.Permit permit;
  private final ChunkPos actorChunk;
  private final List<ChunkPos> inspect;
  private final Map<UUID, NativeRampActorIntent.Participant> actors;
  private final Map<UUID, Optional<CompoundTag>> players;
  /**
   * -1 means not started. Phase 0 reads chunks, 1 writes, 2 waits for the write, 3 syncs, 4
   * handles space and players, 5 runs journal recovery, and 6 is done.
   */
  private int phase = -1;
  /**
   * Position in inspect for the chunk read in progress.
   */
  private int index;
  private CompletableFuture<Void> playerRepair;
  private boolean originalSpaceProven;
  private CompletableFuture<Optional<CompoundTag>> reading;
  /**
   * expected and replacement are set by inspectActors; a null replacement means no record needs
   * rewriting.
   */
  private Optional<CompoundTag> expected;
  private CompoundTag replacement;
  private NativeRampActorStorage.Prepared prepared;
  private CompletableFuture<Void> completion;

  NativeRampColdActorRecovery(
      ServerLevel level, List<NativeRampJournal.Operation> operations) {
    this.level = level;
    if (operations.size() != 1) throw new IllegalStateException("Cold actor repair supports one operation at a time");
    operation = operations.getFirst();
    intent = NativeRampJournal.startupActorIntent(operation);
    if (!NativeRampJournal.knownActorRecoveryHeader(operation) || intent == null
        || intent.participants().size() > 128)
      throw new IllegalStateException("Unproven actor recovery header/count retained");
    players = NativeRampJournal.startupPlayerReceipts(operation);
    if (NativeRampJournal.startupActiveReceipt(operation)
        && !NativeRampJournal.returningActors(operation))
      throw new IllegalStateException("Healthy ACTIVE Ramp actors need authenticated support adoption; initial intent cannot rewind them");
    if (!players.isEmpty() && NativeRampJournal.startupPlayerNeedsAdoption(operation))
      throw new IllegalStateException("Healthy Ramp player ownership needs active adoption; initial intent cannot rewind it");
    HashMap<UUID, NativeRampActorIntent.Participant> map = new HashMap<>();
    ChunkPos selected = null;
    long work = 0;
    for (var actor : intent.participants()) {
      // Players are kept in player files, not entity chunks, so only non-player actors are tied to
      // the actor chunk.
      if (!actor.type().equals("minecraft:player")) {
        ChunkPos from = chunk(actor.from());
        // A non-player actor's from and to points must lie in the same chunk, and every non-player
        // actor must share that one chunk.
        if (!from.equals(chunk(actor.to())) || (selected != null && !selected.equals(from)))
          throw new IllegalStateException("Cross-record actor ownership requires a separate durable handoff");
        selected = from;
        map.put(actor.id(), actor);
      }
      AABB body = body(actor);
      // The budget counts every actor–shape pair, so 128 actors over 8,192 shapes reaches the
      // limit of 1,048,576. The overlap test uses strict inequalities, so bodies that only touch a
      // shape's face pass.
      for (NativeRampGeometry.Origin source : operation.assembly().originalAlignment()
          .footprint().origins()) for (AABB box : source.shapes()) if (++work > 1_048_576L)
        throw new IllegalStateException("Actor original-shape validation budget");
        else {
        BlockPos p = source.position();
        if (body.maxX > p.getX() + box.minX && body.minX < p.getX() + box.maxX
            && body.maxY > p.getY() + box.minY && body.minY < p.getY() + box.maxY
            && body.maxZ > p.getZ() + box.minZ && body.minZ < p.getZ() + box.maxZ)
          throw new IllegalStateException("Actor original body overlaps captured sources");
      }
    }
    actorChunk = selected;
    actors = Map.copyOf(map);
    ArrayList<ChunkPos> chunks = new ArrayList<>();
    if (actorChunk != null) {
      // The actor chunk first, then its eight neighbours.
      chunks.add(actorChunk);
      for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) if (x != 0 || z != 0)
        chunks.add(new ChunkPos(actorChunk.x + x, actorChunk.z + z));
      // A storage permit is taken only when a non-player actor exists; otherwise actorChunk and
      // permit stay null.
      permit = NativeRampActorStorage.acquire(level);
    }
    inspect = List.copyOf(chunks);
  }

  NativeRampJournal.Status poll() {
    NativeRampRiders.requireThread(level);
    // With no non-player actors there is nothing in entity storage to read, so the run starts at
    // the player phase.
    if (phase == -1) phase = actors.isEmpty() ? 4 : 0;
    if (phase == 0) {
      // Only one chunk read is in flight at a time.
      if (reading == null) reading = permit.read(inspect.get(index));
      if (!reading.isDone()) return NativeRampJournal.Status.PENDING;
      var raw = reading.join();
      reading = null;
      // Index 0 is the actor chunk. Each neighbour must be missing or hold no entities, so no
      // other record can be involved.
      if (index == 0) inspectActors(raw);
      else if (raw.isPresent() && !raw.get().getList("Entities", 10).isEmpty())
        throw new IllegalStateException(
            "Cold actor repair requires an empty neighbouring entity chunk "
                + inspect.get(index) + " count=" + raw.get().getList("Entities", 10).size());
      if (++index < inspect.size()) return NativeRampJournal.Status.PENDING;
      phase = 1;
    }
    if (phase == 1) {
      // When no record changed, the write and its wait are skipped and the run goes straight to
      // sync.
      if (replacement != null) {
        // The raw chunk just read serves as the compare value, so the write is refused if storage
        // changed after the read.
        if (prepared == null) prepared = permit.prepareWrite(actorChunk, expected, replacement);
        if (!prepared.ready()) return NativeRampJournal.Status.PENDING;
        var receipt = prepared.commit();
        if (receipt.status() == NativeRampActorStorage.Status.PENDING)
          return NativeRampJournal.Status.PENDING;
        if (receipt.status() != NativeRampActorStorage.Status.SUBMITTED)
          throw new IllegalStateException("Actor record compare refused: " + receipt.reason());
        completion = receipt.completion();
        prepared = null;
        phase = 2;
      } else phase = 3;
      expected = null;
      replacement = null;
    }
    // join rethrows any write failure before the permit is synced.
    if (phase == 2) { if (!completion.isDone()) return NativeRampJournal.Status.PENDING; completion.join(); completion = null; phase = 3; }
    if (phase == 3) {
      // The permit is closed only after sync completes.
      if (completion == null) completion = permit.sync();
      if (!completion.isDone()) return NativeRampJournal.Status.PENDING;
      completion.join();
      completion = null;
      permit.close();
      permit = null;
      phase = 4;
    }
    if (phase == 4) {
      // The original space is checked once before the player repair and checked again after it.
      if (!originalSpaceProven) { proveOriginalSpace(); originalSpaceProven = true; }
      if (!players.isEmpty()) {
        if (playerRepair == null) playerRepair = NativeRampPlayerStorage.repair(
            level.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR), intent, players,
            NativeRampJournal.returningActors(operation));
        if (!playerRepair.isDone()) return NativeRampJournal.Status.PENDING;
        playerRepair.join();
        proveOriginalSpace();
      }
      if (level.getBlockEntity(operation.root()) instanceof NativeRampEntity owner && !owner.inert())
        NativeRampAuthorization.recovered(owner, NativeRampJournal.permissionIdentity(operation));
      // The journal marks the actors as returned before its own recovery runs in phase 5.
      NativeRampJournal.startupActorsReturned(level, operation, intent);
      phase = 5;
    }
    if (phase == 5) {
      var result = NativeRampJournal.recover(level, operation);
      if (result == NativeRampJournal.Status.REFUSED)
        throw new IllegalStateException("Actor source restore retained: " + operation.error());
      // Any status other than DONE or REFUSED keeps the run waiting.
      if (result != NativeRampJournal.Status.DONE) return NativeRampJournal.Status.PENDING;
      NativeRampJournal.startupActorRecoveryComplete(level);
      phase = 6;
    }
    // Returned once phase 6 is reached, and again on any later call.
    return NativeRampJournal.Status.READY;
  }

  /**
   * level.getChunk loads each touched chunk at once, capped at 64 chunks. Any block collision box
   * meeting an actor body refuses the repair, capped at 131,072 boxes.
   */
  private void proveOriginalSpace() {
    var chunks = new LinkedHashSet<ChunkPos>();
    for (BlockPos pos : NativeRampJournal.startupCoordinates(operation)) chunks.add(new ChunkPos(pos));
    if (chunks.size() > 64) throw new IllegalStateException("Actor source recovery chunk budget");
    for (ChunkPos pos : chunks) level.getChunk(pos.x, pos.z);
    int boxes = 0;
    for (var actor : intent.participants()) {
      AABB body = body(actor);
      for (var shape : level.getBlockCollisions(null, body)) for (AABB box : shape.toAabbs())
        if (++boxes > 131_072) throw new IllegalStateException("Actor original collision query budget");
        else if (box.intersects(body))
        throw new IllegalStateException("Actor original space is obstructed; operation retained");
    }
  }

  private static AABB body(NativeRampActorIntent.Participant actor) {
    // The 1.0E-7 shrink stops faces that only touch from counting as overlap.
    if (!actor.type().equals("minecraft:player")) return actor.body().deflate(1.0E-7);
    var p = actor.from();
    AABB standing = EntityType.PLAYER.getDimensions().makeBoundingBox(p.x, p.y, p.z);
    AABB crouching = EntityDimensions.scalable(0.6F, 1.5F)
        .makeBoundingBox(p.x, p.y, p.z);
    // A player's stored body must be exactly the standing box or the 0.6 × 1.5 crouching box at
    // its from point. Either way the standing box is returned, so a crouching player is checked at
    // full height.
    if (!actor.body().equals(standing) && !actor.body().equals(crouching))
      throw new IllegalStateException("Unproven player body retained");
    return standing.deflate(1.0E-7);
  }

  private void inspectActors(Optional<CompoundTag> raw) {
    if (raw.isEmpty()) throw new IllegalStateException("Actor records are missing; operation retained");
    CompoundTag chunk = raw.get();
    // Records written under any other data version are refused rather than read.
    if (chunk.getInt("DataVersion") != SharedConstants.getCurrentVersion()
        .getDataVersion().getVersion()) throw new IllegalStateException("Unproven actor chunk data version retained");
    ListTag entities = chunk.getList("Entities", 10);
    // The entity list must match the non-player actors exactly; for example, 3 records for 2
    // actors refuses, so records of unrelated entities are never rewritten.
    if (entities.size() != actors.size()) throw new IllegalStateException(
        "Cold actor repair cannot rewrite unrelated or missing actor records count="
            + entities.size() + " expected=" + actors.size());
    HashSet<UUID> found = new HashSet<>();
    CompoundTag changed = null;
    for (int i = 0; i < entities.size(); i++) {
      CompoundTag row = entities.getCompound(i);
      if (!row.hasUUID("UUID")) throw new IllegalStateException("Actor UUID unavailable");
      var actor = actors.get(row.getUUID("UUID"));
      if (actor == null || !found.add(actor.id())) throw new IllegalStateException(
          "Actor record identity is unrelated or duplicated");
      boolean returning = NativeRampJournal.returningActors(operation);
      var result = returning ? NativeRampActorRecord.classifyReturn(row, actor)
          : NativeRampActorRecord.classify(row, actor);
      if (result.state() == NativeRampActorRecord.State.REFUSED)
        throw new IllegalStateException("Actor physical record retained: " + result.reason());
      if (result.state() == NativeRampActorRecord.State.TRANSFERRED) {
        // The chunk is copied only when the first TRANSFERRED record is found, and each returned
        // row replaces its entry at the same index.
        if (changed == null) changed = chunk.copy();
        changed.getList("Entities", 10).set(i,
            NativeRampActorRecord.returned(row, actor, returning));
      }
    }
    expected = raw;
    replacement = changed;
  }

  private static ChunkPos chunk(Vec3 point) {
    // Coordinates are floored before the shift, so x = -0.5 gives block -1 and chunk -1.
    return new ChunkPos(Mth.floor(point.x) >> 4, Mth.floor(point.z) >> 4);
  }

  @Override
  public void close() {
    if (prepared != null) { prepared.close(); prepared = null; }
    if (permit != null) { permit.close(); permit = null; }
    reading = null;
    completion = null;
    expected = null;
    replacement = null;
  }
}
