/*
 * Checks that captured observer frames are complete and carry only whitelisted tile data, and
 * rewrites observer identities when a copy is placed. validate walks each formed core's frame
 * volume and removes the captured part cells it expects, so any parts left over have no captured
 * core. It returns the positions the layout marks as frame. translateIdentity derives new UUIDs
 * deterministically so that a core and its parts agree at the destination, and requireIdle checks
 * a live observer entity.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverDesigns;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverTransactions;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Copier rules for observer frames.
 */
final class NativeCopyObservers {
    /**
     * These are the tile keys a core may carry as they are. Any other key must pass the narrower
     * checks in copySafe, or the core is rejected.
     */
    private static final Set<String> CORE = Set.of(
        "id", "x", "y", "z", "ObserverKey", "ConstructorCoreX", "ConstructorCoreZ",
        "ObserverInverted", "ObserverWidth", "ObserverRadar", "ObserverRedstone",
        "TransmittedChannels", "TransmissionRange", "RedstoneChannels");

    static Set<BlockPos> validate(List<NativeRawCell> cells) {
        List<NativeRawCell> owners = new ArrayList<>();
        Map<BlockPos, NativeRawCell> parts = new HashMap<>();
        for (NativeRawCell cell : cells) {
            if (cell.state.getBlock() instanceof NativeObserverCoreBlock) owners.add(cell);
            if (cell.state.getBlock() instanceof NativeObserverPartBlock) {
                parts.put(cell.pos, cell);
            }
        }

        Set<BlockPos> matter = new HashSet<>();
        Set<UUID> keys = new HashSet<>();
        for (NativeRawCell owner : owners) {
            CompoundTag raw = owner.tile();
            // keys.add returns false for a repeated ObserverKey, so two captured cores sharing one
            // identity are also rejected.
            if (!(Boolean.TRUE.equals(owner.state.getValue(NativeObserverCoreBlock.FORMED))
                    && raw != null && raw.hasUUID("ObserverKey")
                    && keys.add(raw.getUUID("ObserverKey"))
                    && raw.getAllKeys().stream().allMatch(key -> copySafe(raw, key)))) {
                throw new IllegalArgumentException("Copy requires a complete formed observer without foreign ownership");
            }
            NativeObserverCoreBlock core = (NativeObserverCoreBlock) owner.state.getBlock();
            NativeObserverDesigns.Design design = NativeObserverDesigns.scaled(
                core.design.id(), raw.getInt("ObserverWidth"));
            CoreLayout layout = new CoreLayout(
                design.width(), design.height(), design.depth(),
                owner.state.getValue(NativeObserverCoreBlock.FACING).get3DDataValue(),
                raw.getInt("ConstructorCoreX"), raw.getInt("ConstructorCoreZ"));
            if (!layout.canonicalCorner()) throw new IllegalArgumentException("Unknown observer frame corner");
            boolean inverted = raw.getBoolean("ObserverInverted");
            // Walks the design box in local coordinates. CoreLayout maps x and z to world offsets,
            // and an inverted frame steps downward from the core instead of upward.
            for (int x = 0; x < design.width(); x++) {
                for (int y = 0; y < design.height(); y++) {
                    for (int z = 0; z < design.depth(); z++) {
                        BlockPos pos = owner.pos.offset(
                            layout.x(x, z), inverted ? -y : y, layout.z(x, z));
                        if (pos.equals(owner.pos)) continue;
                        // Removing the part means each part can be claimed by only one core. Any
                        // part still in the map after the loop had no matching core in the
                        // capture.
                        NativeRawCell cell = parts.remove(pos);
                        if (cell == null || !cell.hasTile()) {
                            throw new IllegalArgumentException("Capture the entire observer frame");
                        }
                        // The part must record the offset from itself to this core, along with the
                        // core's key.
                        NativeObserverTransactions.requirePart(
                            cell.tile(), owner.pos.subtract(pos), raw.getUUID("ObserverKey"));
                        NativeConstructorFrame.validatePart(cell.tile(), layout.frame(x, y, z));
                        // Every cell in the box is validated, but only cells the layout marks as
                        // frame are returned.
                        if (layout.frame(x, y, z)) matter.add(pos);
                    }
                }
            }
        }
        if (!parts.isEmpty()) {
            throw new IllegalArgumentException("Capture each observer part with its own frame core");
        }
        return matter;
    }

    /**
     * Beyond the core whitelist, the only keys accepted are keepPacked stored as a byte equal to
     * 0, and the listed attachment or capability compounds when they are present and empty.
     */
    private static boolean copySafe(CompoundTag raw, String key) {
        return CORE.contains(key)
            || key.equals("keepPacked") && raw.contains(key, Tag.TAG_BYTE)
                && raw.getByte(key) == 0
            || Set.of("NeoForgeData", "components", "ForgeCaps", "neoforge:attachments").contains(key)
                && raw.contains(key, Tag.TAG_COMPOUND) && raw.getCompound(key).isEmpty();
    }

    static boolean observer(BlockState state) {
        return state.getBlock() instanceof NativeObserverCoreBlock
            || state.getBlock() instanceof NativeObserverPartBlock;
    }

    /**
     * Builds a name-based UUID from the copy owner, the destination core position and the old
     * UUID. A part finds the core position from its ConstructorOwner offset, so when its
     * ObserverOwner equals the core's old ObserverKey, both get the same new UUID. Pasting again
     * with the same copyOwner at the same spot gives the same UUIDs.
     */
    static void translateIdentity(NativeRawCell cell, BlockPos destination, UUID copyOwner, CompoundTag raw) {
        if (!observer(cell.state)) return;
        boolean part = cell.state.getBlock() instanceof NativeObserverPartBlock;
        String field = part ? "ObserverOwner" : "ObserverKey";
        // Parts store their core as an offset; a core is its own owner.
        BlockPos ownerPos = part ? destination.offset(BlockPos.of(raw.getLong("ConstructorOwner"))) : destination;
        String label = "evmevel:copy-observer/" + copyOwner + "/" + ownerPos.asLong()
            + "/" + raw.getUUID(field);
        raw.putUUID(field, UUID.nameUUIDFromBytes(label.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Passes only when the position holds an observer entity that is neither inert nor pending
     * formation. A missing block entity, or one of another type, also throws.
     */
    static void requireIdle(ServerLevel world, BlockPos pos) {
        if (world.getBlockEntity(pos) instanceof NativeObserverEntity observer
                && !observer.inert() && !observer.pendingFormation()) {
            return;
        }
        throw new IllegalArgumentException("Wait for the observer's physical ownership operation to finish");
    }

    private NativeCopyObservers() {}
}
