// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Writes a chunk as {xPos, zPos, block_entities: [...]}. */
public class ChunkSerializer {
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        // Minecraft also writes sections, heightmaps, status and data version; this writes only
        // position and block entities.
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        ListTag bes = new ListTag();
        for (var pos : chunk.getBlockEntitiesPos()) {
            var be = chunk.getBlockEntity(pos);
            if (be != null) bes.add(be.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("block_entities", bes);
        return tag;
    }
}
