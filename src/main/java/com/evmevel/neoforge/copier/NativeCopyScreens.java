/*
 * Guards the copying of captured Screen blocks. requireCopyable rejects screen data that carries
 * credentials or unrecognized saved settings, and resetReceived clears a received redstone level.
 * boundary finds the positions around the captured screens, and requireIsolated requires that the
 * live world holds no other screens or credential readers there.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenOwnership;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.screen.ScreenChipMount;
import com.evmevel.screen.ScreenJoinGeometry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;

final class NativeCopyScreens {
    /**
     * Rejects the screen when its storage is not installable, when a chip is stored in a family
     * without an integrated mount, or when any platform data key is non-empty. It also rejects
     * ForgeData holding anything other than VandorTransmission.main with exactly Range, Local and
     * Channels, and a screen with no redstone channels that still shows a non-zero channel level.
     */
    static void requireCopyable(NativeScreenEntity screen, CompoundTag raw) {
        if (!NativeScreenOwnership.screenStorageInstallable(raw, true) ||
                !screen.storedChip().isEmpty() && !ScreenChipMount.integrated(screen.family()) ||
                opaque(raw, "ForgeCaps") || opaque(raw, "NeoForgeData") ||
                opaque(raw, "neoforge:attachments") || opaque(raw, "components") ||
                !raw.getCompound("ForgeData").getAllKeys().equals(Set.of("VandorTransmission")) ||
                !raw.getCompound("ForgeData").getCompound("VandorTransmission")
                        .getAllKeys().equals(Set.of("main")) ||
                !raw.getCompound("ForgeData").getCompound("VandorTransmission")
                        .getCompound("main").getAllKeys()
                        .equals(Set.of("Range", "Local", "Channels")) ||
                screen.getRedstoneChannels().isEmpty() && screen.screenSettings().channelLevel() != 0) {
            throw new IllegalArgumentException("Screen contains credentials outside an integrated reader or unrecognized saved settings");
        }
    }

    static void resetReceived(CompoundTag raw) {
        // getIntArray yields an empty array when the key is absent, so screens without channels
        // keep their saved level.
        if (raw.getIntArray("RedstoneChannels").length == 0) return;
        raw.putInt("ChannelLevel", 0); raw.putBoolean("ChannelSignal", false);
    }

    private static boolean opaque(CompoundTag raw, String key) {
        // An empty compound is tolerated, while any other tag type or a compound with content
        // counts as opaque.
        return raw.contains(key) && (!(raw.get(key) instanceof CompoundTag value) || !value.isEmpty());
    }

    /**
     * Collects the six face neighbours and the four join-basis steps of each captured screen,
     * minus positions that are themselves captured screens. Construction chips get no boundary at
     * all.
     */
    static Set<BlockPos> boundary(List<NativeRawCell> cells, boolean constructionChip) {
        if (constructionChip) return Set.of();
        HashMap<BlockPos, NativeRawCell> screens = new HashMap<>();
        for (var cell : cells) if (cell.state.getBlock() instanceof NativeScreenBlock) screens.put(cell.pos, cell);
        HashSet<BlockPos> boundary = new HashSet<>();
        for (var cell : screens.values()) {
            for (Direction side : Direction.values()) boundary.add(cell.pos.relative(side));
            NativeScreenBlock block = (NativeScreenBlock) cell.state.getBlock();
            CompoundTag raw = cell.tile();
            ScreenJoinGeometry.Basis basis = ScreenJoinGeometry.basis(block.family(),
                    block.screenState(cell.state), raw.getBoolean("CeilingMounted"));
            for (int step = 0; step < 4; step++) {
                boundary.add(cell.pos.offset(basis.dx(step), basis.dy(step), basis.dz(step)));
            }
        }
        boundary.removeAll(screens.keySet());
        return boundary;
    }

    static void requireIsolated(ServerLevel world, Set<BlockPos> boundary) {
        for (BlockPos pos : boundary) {
            if (world.isOutsideBuildHeight(pos)) throw new IllegalArgumentException("Screen boundary outside build height");
            // Shifting right by 4 gives chunk coordinates, negatives included. getChunkNow does
            // not load chunks, so a null result means part of the boundary is not loaded.
            LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) throw new IllegalArgumentException("Load the complete Screen boundary");
            Block block = chunk.getBlockState(pos).getBlock();
            if (block instanceof NativeScreenBlock || block instanceof NativeCredentialReaderBlock) {
                throw new IllegalArgumentException("Capture the complete Screen group and remove adjacent credential readers");
            }
        }
    }

    private NativeCopyScreens() {}
}
