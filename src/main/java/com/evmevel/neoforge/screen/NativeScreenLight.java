/*
 * Keeps a screen's auxiliary light value in step with its appearance. read refreshes the value
 * before reading it, but only on the server thread, when the chunk is loaded and the screen entity
 * is bound to its position. publish writes the light, and removed clears it to 0.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeAuxiliaryLight;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NativeScreenLight {
    private NativeScreenLight() {}

    public static int read(BlockState state, BlockGetter getter, BlockPos pos) {
        ServerLevel level = null;
        LevelChunk chunk = null;
        // The refresh is accepted in two cases: the ServerLevel itself, or a LevelChunk that is
        // the currently loaded chunk at pos in its server level. Any other getter only reads.
        if (getter instanceof ServerLevel server && server.getServer().isSameThread()) {
            level = server;
            chunk = server.getChunkSource().getChunkNow(
                    pos.getX() >> 4, pos.getZ() >> 4);
        } else if (getter instanceof LevelChunk local
                && local.getLevel() instanceof ServerLevel server
                && server.getServer().isSameThread()
                && server.getChunkSource().getChunkNow(
                        pos.getX() >> 4, pos.getZ() >> 4) == local) {
            level = server;
            chunk = local;
        }
        // The state argument must be the same instance as the chunk's state at pos before the
        // entity there is refreshed.
        if (chunk != null
                && chunk.getBlockState(pos) == state
                && chunk.getBlockEntities().get(pos) instanceof NativeScreenEntity owner
                && bound(level, owner)) {
            NativeScreenPowerService.queryLight(owner);
            publish(owner);
        }
        return NativeAuxiliaryLight.read(getter, pos);
    }

    /**
     * The owner must be live, belong to this level, and be the block entity at its position in a
     * loaded chunk. Its state must match that chunk's state, and its block must be a
     * NativeScreenBlock of the same family. getChunkNow does not load chunks.
     */
    static boolean bound(Level level, NativeScreenEntity owner) {
        if (level == null || owner.isRemoved() || owner.getLevel() != level) {
            return false;
        }
        BlockPos pos = owner.getBlockPos();
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getBlockEntities().get(pos) == owner
                && chunk.getBlockState(pos) == owner.getBlockState()
                && owner.getBlockState().getBlock() instanceof NativeScreenBlock block
                && block.family() == owner.family();
    }

    /**
     * Throws when called off the server thread of a server level. Returns false without publishing
     * when the owner is not bound.
     */
    public static boolean publish(NativeScreenEntity owner) {
        Level level = owner.getLevel();
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) {
            throw new IllegalStateException("Screen light publication requires the owning server thread");
        }
        if (!bound(level, owner)) {
            return false;
        }
        NativeScreenEntity.Visual visual = owner.visual();
        int light = visual.appearance().light;
        // A non-keyboard screen showing split rows publishes a fixed 11 instead of its appearance
        // light. An inert owner always publishes 0.
        if (!owner.family().keyboard && owner.supportsSplitRows()
                && visual.appearance().split
                && NativeScreenSplitRows.hasRows(visual.frames())) {
            light = 11;
        }
        return NativeAuxiliaryLight.publish(level, owner.getBlockPos(),
                owner.inert() ? 0 : light);
    }

    /**
     * Only for server levels, and only while the chunk is still loaded.
     */
    static void removed(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            if (!server.getServer().isSameThread()) {
                throw new IllegalStateException("Screen light removal requires the server thread");
            }
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null) {
                NativeAuxiliaryLight.publish(level, pos, 0);
            }
        }
    }
}
