/*
 * Adopts one saved ACTIVE Ramp operation after startup, driven by repeated calls to poll on the
 * server thread that return PENDING until the work finishes. The first call starts an asynchronous
 * raw read of the root chunk. Later calls check that saved root against the journal's identity and
 * recipe, step a NativeRampHealthyActors helper until it reports ready, and wait for obsolete
 * actors to be retired. The code then loads every chunk the assembly may cover and confirms that
 * the loaded root matches the raw snapshot. Each cell is sorted into owned part, unknown proxy or
 * foreign block before the frame is republished under the held-owner mutation scope.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.ramp.RampLifecycle;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

final class NativeRampHealthyAdoption implements AutoCloseable {
    private final ServerLevel level;
    private final NativeRampJournal.Operation operation;
    /**
     * Null until the first poll. After that it keeps the same future, so later polls only test
     * whether it has completed and then re-read its result.
     */
    private java.util.concurrent.CompletableFuture<Optional<CompoundTag>> reading;
    /**
     * Set only as the last step of a successful adoption. A throw earlier leaves it false.
     */
    private boolean done;
    private boolean actorsReady;
    /**
     * Non-null only while the actors step is running across polls. It is dropped once that step
     * reports ready, so close has nothing left to release.
     */
    private NativeRampHealthyActors actors;

    NativeRampHealthyAdoption(ServerLevel level, NativeRampJournal.Operation operation) {
        this.level = level;
        this.operation = operation;
        // The constructor refuses unless recovery admission is active for this level and the
        // journal holds the startup receipt. It also refuses if the journal still reports retained
        // active actors.
        if (!NativeRampRecoveryAdmission.active(level) || !NativeRampJournal.startupActiveReceipt(operation)
                || NativeRampJournal.retainedActiveActors(operation)) {
            throw new IllegalStateException("Healthy Ramp adoption requires its durable startup receipt");
        }
    }

    NativeRampJournal.Status poll() {
        NativeRampRiders.requireThread(level);
        if (done) {
            return NativeRampJournal.Status.READY;
        }
        if (reading == null) {
            // The read is asynchronous, so this poll returns at once and validation waits until
            // the future is done.
            reading = level.getChunkSource().chunkMap.read(new ChunkPos(operation.root()));
            return NativeRampJournal.Status.PENDING;
        }
        if (!reading.isDone()) {
            return NativeRampJournal.Status.PENDING;
        }
        // The future is already done here, so join does not block. An empty result means no saved
        // root chunk exists, which is fatal.
        CompoundTag raw = reading.join().orElseThrow(() -> new IllegalStateException(
                "Saved ACTIVE Ramp root chunk is missing"));
        // NBT tag type 3 is an int. The raw chunk must carry exactly the running game's data
        // version; an older or missing version is rejected rather than upgraded.
        if (!raw.contains("DataVersion", 3)
                || raw.getInt("DataVersion") != SharedConstants.getCurrentVersion().getDataVersion().getVersion()) {
            throw new IllegalStateException("Unproven ACTIVE root chunk data version retained");
        }
        NativeRampSavedRoot.Root saved = NativeRampSavedRoot.read(raw, operation.root());
        NativeRampRootIdentity identity = NativeRampJournal.rootIdentity(level, operation);
        BlockState state = NativeRawCell.decodePalette(level.registryAccess(), saved.state(), Map.of());
        CompoundTag tile = saved.tile();
        // The saved root must match the journal identity in normalized block state, owner UUID and
        // block-entity type id. Its NeoForgeData must also carry this operation's id.
        if (NativeRampRuntime.normalized(state) != identity.state
                || !tile.hasUUID("NativeRampOwner")
                || !tile.getUUID("NativeRampOwner").equals(identity.owner)
                || !tile.getString("id").equals(identity.type.toString())
                || !tile.getCompound("NeoForgeData").hasUUID("VandorRampJournal")
                || !tile.getCompound("NeoForgeData").getUUID("VandorRampJournal").equals(operation.id())) {
            throw new IllegalStateException("Saved ACTIVE Ramp root identity/marker changed");
        }
        // A root tile with no saved runtime falls back to the journal's initial runtime for this
        // operation.
        NativeRampRuntime runtime = tile.contains("NativeRampRuntime")
                ? NativeRampRuntime.read(tile.getCompound("NativeRampRuntime"), operation.root(), level.registryAccess())
                : NativeRampJournal.initialRuntime(level, operation);
        // A held runtime cannot be adopted. The owner, state, type, operation id and recipe bytes
        // must all agree with the journal.
        if (runtime.held || !runtime.owner.equals(identity.owner) || runtime.rootState != identity.state
                || !runtime.type.equals(identity.type)
                || !runtime.frame.operation.equals(operation.id())
                || !Arrays.equals(runtime.frame.recipe, NativeRampJournal.recipeIdentity(operation))) {
            throw new IllegalStateException("ACTIVE Ramp runtime identity or held state is not adoptable");
        }
        NativeRampAssembly assembly = operation.assembly();
        // The target geometry is the assembly's cells with both timeline ends set to the observed
        // position, so no motion is in progress.
        Set<BlockPos> target = assembly.cells(runtime.frame.timeline.observed, runtime.frame.timeline.observed);
        // The saved reservation must lie inside the potential cells and cover every target cell.
        if (!assembly.potential().containsAll(runtime.frame.cells)
                || !runtime.frame.cells.containsAll(target)) {
            throw new IllegalStateException("Saved ACTIVE reservation does not cover its committed geometry");
        }
        // The actors helper is created once and may need several polls. The rest of the adoption
        // waits until it reports ready.
        if (!actorsReady) {
            if (actors == null) {
                actors = new NativeRampHealthyActors(level, operation, runtime);
            }
            if (!actors.poll()) {
                return NativeRampJournal.Status.PENDING;
            }
            actorsReady = true;
            actors = null;
        }
        if (NativeRampJournal.retireObsoleteActors(level, operation) != NativeRampJournal.Status.READY) {
            return NativeRampJournal.Status.PENDING;
        }
        // Chunk positions are deduplicated, with the root chunk first. For example, 200 potential
        // cells spread over a 3 by 3 chunk area give at most 10 entries, well under the cap of 64
        // enforced before any chunk is loaded.
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        chunks.add(new ChunkPos(operation.root()));
        for (BlockPos pos : assembly.potential()) {
            chunks.add(new ChunkPos(pos));
        }
        if (chunks.size() > 64) {
            throw new IllegalStateException("ACTIVE Ramp chunk admission bound");
        }
        for (ChunkPos pos : chunks) {
            level.getChunk(pos.x, pos.z);
        }
        // After the loads, the root must be a live NativeRampEntity that is not inert, and its
        // identity and settings must still match.
        if (!(level.getBlockEntity(operation.root()) instanceof NativeRampEntity owner) || owner.inert()) {
            throw new IllegalStateException("ACTIVE Ramp root factory or snapshot is unavailable");
        }
        identity.require(owner);
        if (!NativeRampJournal.sameRuntimeChoices(assembly.settings(), owner.settings())) {
            throw new IllegalStateException("ACTIVE Ramp root choices changed");
        }
        NativeRampRuntime actualSaved = owner.loadedRuntime();
        // The raw and loaded roots must agree: both lack a runtime, or both serialize to equal
        // tags. Anything else means the root changed after the raw read.
        if ((actualSaved == null) != !tile.contains("NativeRampRuntime")
                || actualSaved != null && !actualSaved.write().equals(runtime.write())) {
            throw new IllegalStateException("Root changed between raw admission and physical load");
        }
        LinkedHashMap<BlockPos, NativeRampPartEntity> retained = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, NativeRampPartEntity> old = new LinkedHashMap<>();
        // The revision starts from the saved frame and is raised to the highest publication
        // revision of any owned part found below.
        long revision = runtime.frame.revision;
        for (BlockPos pos : assembly.potential()) {
            // Shifting block coordinates right by 4 gives chunk coordinates. A null chunk here
            // means a chunk loaded above has since been unloaded.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) {
                throw new IllegalStateException("ACTIVE Ramp chunk disappeared");
            }
            BlockState block = chunk.getBlockState(pos);
            BlockEntity entity = chunk.getBlockEntities().get(pos);
            // Part blocks whose entity is not in the chunk's map fall back to a level lookup.
            if (block.getBlock() instanceof NativeRampPartBlock && entity == null) {
                entity = level.getBlockEntity(pos);
            }
            // Plain air with no entity and no pending block-entity NBT is treated as empty and
            // skipped.
            if (block.isAir() && entity == null && chunk.getBlockEntityNbt(pos) == null) {
                continue;
            }
            // A proxy block owned by this operation, with a publication, must still match the
            // assembly's part recipe. It is recorded in old, and also in retained when it lies in
            // the target.
            if (block.is(NativeRampJournal.frameProxy(operation).getBlock())
                    && entity instanceof NativeRampPartEntity part
                    && part.belongs(operation.id(), operation.root())
                    && part.publication() != null) {
                NativeRampPartData data = part.data();
                if (!assembly.part(pos, data.motion(), data.belt()).write().equals(data.write())) {
                    throw new IllegalStateException("ACTIVE part recipe or material changed");
                }
                old.put(pos, part);
                revision = Math.max(revision, part.publication().revision());
                if (target.contains(pos)) {
                    retained.put(pos, part);
                }
            } else if (block.getBlock() instanceof NativeRampPartBlock
                    && (entity == null
                    || entity instanceof NativeRampPartEntity part && !part.ownershipKnown())) {
                throw new IllegalStateException("Unknown ACTIVE Ramp proxy snapshot retained");
            } else if (target.contains(pos)) {
                throw new IllegalStateException("Foreign block obstructs saved ACTIVE Ramp geometry");
            }
        }
        // The new revision is strictly above every revision seen; addExact throws on overflow. For
        // example, saved revision 5 with a part published at 7 gives 8.
        revision = Math.addExact(revision, 1L);
        RampLifecycle.Timeline t = runtime.frame.timeline;
        // The motion is stopped at the observed position and restamped with the current game time.
        NativeRampPartData.Motion motion = new NativeRampPartData.Motion(t.sequence, level.getGameTime(),
                t.observed, t.observed, t.duration, false, t.observed);
        NativeRampPartData.Belt old2 = runtime.frame.belt;
        // Belt mode 0 maps to NONE. Any other mode keeps its mode, speed and observed value,
        // restamped at the current game time.
        NativeRampPartData.Belt belt = old2.mode() == 0 ? NativeRampPartData.Belt.NONE
                : new NativeRampPartData.Belt(old2.mode(), old2.speed(), old2.observed(), level.getGameTime(),
                false, old2.observed());
        NativeRampFramePublisher.Frame frame = new NativeRampFramePublisher.Frame(target, motion, belt, revision);
        NativeRampJournal.bindAdoptedOwner(level, operation, owner);
        NativeRampPartPublisher.Prepared prepared = NativeRampPartPublisher.prepareRetaining(
                level, NativeRampJournal.frameProxy(operation), operation.id(), operation.root(), assembly, target,
                motion, belt, revision, 67108864L, retained);
        // Both the install and the retirements run inside the mutation scope, which
        // NativeRampHeldOwners.setBlock requires for its writes.
        try (NativeRampHeldOwners.Scope mutation = NativeRampHeldOwners.mutate(operation)) {
            prepared.install();
            for (Map.Entry<BlockPos, NativeRampPartEntity> entry : old.entrySet()) {
                // Old parts outside the target are cleared to air. Each must still be the same
                // entity and still owned by this operation; otherwise the retirement fails.
                if (!target.contains(entry.getKey())) {
                    if (level.getBlockEntity(entry.getKey()) != entry.getValue()
                            || !entry.getValue().belongs(operation.id(), operation.root())) {
                        throw new IllegalStateException("ACTIVE retirement owner changed");
                    }
                    if (!NativeRampHeldOwners.setBlock(level, entry.getKey(), Blocks.AIR.defaultBlockState(),
                            16)) {
                        throw new IllegalStateException("ACTIVE retirement refused");
                    }
                }
            }
        }
        owner.controller().adopt(operation, runtime, frame);
        // Clients are sent updates for every potential cell that held an old part or now lies in
        // the target.
        for (BlockPos pos : assembly.potential()) {
            if (old.containsKey(pos) || target.contains(pos)) {
                BlockState current = level.getBlockState(pos);
                level.sendBlockUpdated(pos, NativeRampJournal.frameProxy(operation), current, 2);
            }
        }
        owner.runtimeChanged(true);
        this.done = true;
        return NativeRampJournal.Status.READY;
    }

    @Override
    public void close() {
        // Closes an actors helper left mid-step, for example when adoption is abandoned before it
        // reports ready.
        if (actors != null) {
            actors.close();
            actors = null;
        }
    }
}
