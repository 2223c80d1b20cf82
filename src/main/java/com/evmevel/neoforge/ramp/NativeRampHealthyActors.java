/*
 * Walks the stored actor data of chunks around a ramp assembly one chunk at a time. It rebases
 * actors stamped for this operation onto the runtime's current frame and checks legacy actors for
 * support. poll is called repeatedly: it reads a chunk, builds a replacement through project and,
 * if anything changed, performs a compare-and-write through a lazily acquired storage permit.
 * index advances only after that write completes, and after the last chunk the permit is synced
 * and closed. identities, rowsSeen and actors accumulate over the whole run, so duplicate checks
 * and count limits span every chunk.
 */
package com.evmevel.neoforge.ramp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeRampHealthyActors implements AutoCloseable {
    private final ServerLevel level; private final NativeRampJournal.Operation operation; private final
    NativeRampRuntime runtime; private final List<ChunkPos> chunks; private final Map<UUID,String>
    legacy=new HashMap<>(); private NativeRampActorStorage.Permit permit; private int index, actors, rowsSeen;
    private final Set<UUID> identities=new HashSet<>(); private CompletableFuture<Optional<CompoundTag>>
    reading; private Optional<CompoundTag> expected; private CompoundTag replacement;
    private NativeRampActorStorage.Prepared prepared; private CompletableFuture<Void> writing, sync;

    NativeRampHealthyActors(ServerLevel level,NativeRampJournal.Operation operation,NativeRampRuntime runtime){
        this.level=level; this.operation=operation; this.runtime=runtime; var set=new LinkedHashSet<ChunkPos>();
        // Each potential position adds the chunks of its four diagonal neighbours; for example,
        // (15,y,0) yields chunks (0,-1), (0,0), (1,-1) and (1,0). The linked set drops duplicates
        // and keeps first-seen order.
        for(BlockPos pos:operation.assembly().potential()) for(int x:new int[]{-1,1}) for(int z:new int[]{-1,1})
            set.add(new ChunkPos(pos.offset(x,0,z)));
        if(set.size()>64) throw new IllegalArgumentException("Healthy actor support chunk bound"); chunks=List.copyOf(set);
        // Player participants are excluded; more than 128 remaining legacy actors throws.
        for(NativeRampActorIntent.Participant p:NativeRampJournal.legacyActors(operation))if(!p.type().equals("minecraft:player"))legacy.put(p.id(),p.type()); if(legacy.size()>128)throw new IllegalArgumentException("Legacy healthy actor roster bound");
    }

    boolean poll(){
        if(index==chunks.size()){
            // If no chunk needed a write, no permit exists and the walk is done at once; otherwise
            // it waits for the permit's sync before closing.
            if(permit==null)return true;
            if(sync==null)sync=permit.sync();
            if(!sync.isDone())return false;
            sync.join();
            close();
            return true;
        }
        ChunkPos chunk=chunks.get(index);
        // A null expected means the current chunk has not been read yet; the read result also
        // serves as the compare value for the write.
        if(expected==null){
            if(reading==null)reading=NativeRampActorStorage.inspect(level,chunk);
            if(!reading.isDone())return false;
            expected=reading.join(); reading=null; replacement=project(chunk,expected);
        }
        // No stored data or no change means the chunk is skipped without a write.
        if(replacement==null){expected=null;index++;return false;}
        if(writing==null){
            if(permit==null)permit=NativeRampActorStorage.acquire(level);
            if(prepared==null)prepared=permit.prepareWrite(chunk,expected,replacement);
            if(!prepared.ready())return false;
            var result=prepared.commit();
            // PENDING keeps the same prepared write for the next poll, and any status other than
            // SUBMITTED throws.
            if(result.status()==NativeRampActorStorage.Status.PENDING)return false;
            if(result.status()!=NativeRampActorStorage.Status.SUBMITTED)
                throw new IllegalStateException("Healthy actor support compare refused: "+result.reason());
            writing=result.completion(); prepared=null;
        }
        if(!writing.isDone())return false;
        // Per-chunk state is cleared only after the write completes, so a slow write holds the
        // walk on this chunk.
        writing.join(); writing=null; expected=null; replacement=null; index++; return false;
    }

    private CompoundTag project(ChunkPos chunk,Optional<CompoundTag> raw){
        // Returns null for a missing chunk record or when no row changed; the tag is copied only
        // on the first change.
        if(raw.isEmpty())return null;
        var tag=raw.get();
        if(tag.getInt("DataVersion")!=SharedConstants.getCurrentVersion().getDataVersion().getVersion())
            throw new IllegalStateException("Unproven healthy actor data version retained");
        // rowsSeen is cumulative over all chunks, so the 8192 limit covers the whole run.
        var rows=tag.getList("Entities",Tag.TAG_COMPOUND); rowsSeen+=rows.size();
        if(rowsSeen>8192)throw new IllegalStateException("Healthy actor chunk count bound"); CompoundTag changed=null;
        var identity=NativeRampJournal.rootIdentity(level,operation);
        for(int i=0;i<rows.size();i++){
            var row=rows.getCompound(i); if(row.hasUUID("UUID")&&!identities.add(row.getUUID("UUID")))
                throw new IllegalArgumentException("Duplicate native actor UUID retained during healthy admission");
            // A legacy actor that lacks a support stamp must pass requireLegacySupport or the walk
            // throws.
            if(row.hasUUID("UUID")&&legacy.containsKey(row.getUUID("UUID"))&&!row.getCompound("NeoForgeData").contains("NativeRampSupport"))
                requireLegacySupport(row,legacy.get(row.getUUID("UUID")));
            if(row.getCompound("NeoForgeData").contains("NativeRampSupport")){
                if(!row.getCompound("NeoForgeData").contains("NativeRampSupport",Tag.TAG_COMPOUND))
                    throw new IllegalArgumentException("Unknown native actor support witness retained");
                var stamp=NativeRampSupportStamp.read(row.getCompound("NeoForgeData").getCompound("NativeRampSupport"));
                // Stamps belonging to other operations are ignored and not counted toward the
                // 128-actor limit.
                if(!stamp.operation.equals(operation.id()))continue;
                if(++actors>128||!stamp.root.equals(operation.root())||!stamp.owner.equals(identity.owner)
                    ||!Arrays.equals(stamp.recipe,NativeRampJournal.recipeIdentity(operation))
                    ||!stamp.dimension.equals(level.dimension().location().toString())
                    ||!row.hasUUID("UUID")||!row.getUUID("UUID").equals(stamp.actor)
                    ||!row.getString("id").equals(stamp.type))
                    throw new IllegalArgumentException("Healthy actor witness identity/count retained");
                requireWitnessRecord(row,stamp);
                // The rebased position must stay in the chunk being written, because this walk
                // only rewrites one chunk at a time.
                var delta=NativeRampSupportGeometry.rebase(operation.assembly(),stamp,runtime.frame.timeline.observed,runtime.frame.belt.observed());
                var position=stamp.position.add(delta);
                var targetChunk=new ChunkPos(Mth.floor(position.x)>>4,Mth.floor(position.z)>>4);
                if(!targetChunk.equals(chunk))
                    throw new IllegalArgumentException("Cross-chunk healthy actor adoption requires a separate durable handoff");
                var updated=new NativeRampSupportStamp(stamp.actor,stamp.type,stamp.dimension,stamp.operation,
                    stamp.owner,stamp.root,stamp.recipe,runtime.frame.revision,runtime.frame.timeline.observed,runtime.frame.belt.observed(),
                    position,stamp.body.move(delta));
                var next=row.copy();
                var pos=new ListTag(); pos.add(DoubleTag.valueOf(position.x)); pos.add(DoubleTag.valueOf(position.y)); pos.add(DoubleTag.valueOf(position.z));
                next.put("Pos",pos); next.getCompound("NeoForgeData").put("NativeRampSupport",updated.write());
                // The copied row replaces the original only when rewriting Pos and the stamp
                // actually altered it.
                if(!next.equals(row)){if(changed==null)changed=tag.copy();changed.getList("Entities",Tag.TAG_COMPOUND).set(i,next);}
            }
        }
        return changed;
    }

    /**
     * Builds a participant from the stamp's position and body plus the row's motion, fall distance
     * and ground flag, and requires the row to classify as ORIGINAL.
     */
    static void requireWitnessRecord(CompoundTag row,NativeRampSupportStamp stamp){
        var motion=row.getList("Motion",Tag.TAG_DOUBLE);if(motion.size()!=3)throw new IllegalArgumentException("Healthy actor velocity retained");
        var participant=new NativeRampActorIntent.Participant(stamp.actor,stamp.type,stamp.position,stamp.position,stamp.body,
            new Vec3(motion.getDouble(0),motion.getDouble(1),motion.getDouble(2)),row.getFloat("FallDistance"),
            row.getBoolean("OnGround"),false,false,false);
        if(NativeRampActorRecord.classify(row,participant).state()!=NativeRampActorRecord.State.ORIGINAL)
            throw new IllegalArgumentException("Healthy actor native role or support record retained");
    }

    private void requireLegacySupport(CompoundTag row,String type){
        // Only item and pig actors are accepted; their body box is rebuilt from the type's
        // dimensions at the saved Pos.
        EntityType<? extends Entity> entityType=type.equals("minecraft:item")?EntityType.ITEM:
            type.equals("minecraft:pig")?EntityType.PIG:null;
        if(entityType==null||!row.getString("id").equals(type))throw new IllegalArgumentException("Legacy native actor role changed");
        var pos=row.getList("Pos",Tag.TAG_DOUBLE);var motion=row.getList("Motion",Tag.TAG_DOUBLE);
        if(pos.size()!=3||motion.size()!=3)throw new IllegalArgumentException("Legacy native actor physical record retained");
        var p=new Vec3(pos.getDouble(0),pos.getDouble(1),pos.getDouble(2));AABB body=entityType.getDimensions().makeBoundingBox(p.x,p.y,p.z);
        var actor=new NativeRampActorIntent.Participant(row.getUUID("UUID"),type,p,p,body,new Vec3(motion.getDouble(0),motion.getDouble(1),motion.getDouble(2)),row.getFloat("FallDistance"),row.getBoolean("OnGround"),false,false,false);
        // The actor must classify as ORIGINAL and be supported by the assembly at the observed
        // timeline and belt pose.
        if(NativeRampActorRecord.classify(row,actor).state()!=NativeRampActorRecord.State.ORIGINAL||
            !NativeRampSupportGeometry.supported(operation.assembly(),runtime.frame.timeline.observed,runtime.frame.belt.observed(),body))
            throw new IllegalArgumentException("Legacy ACTIVE actor has no authenticated support at saved root pose; retained");
    }

    /**
     * Releases the prepared write before the permit, and nulls each one so repeated calls do
     * nothing.
     */
    @Override public void close(){if(prepared!=null){prepared.close();prepared=null;}if(permit!=null){permit.close();permit=null;}}
}
