/*
 * Decides which block entities a copy may carry, and prepares their saved tags for a new position.
 * `supported` and `same` are handed to `NativeRawCell.stage` as its acceptance test and its
 * tag-equality test. `stage` then throws for staged tiles whose state cannot be copied. `at`
 * rewrites a source cell's tag for its target position, copy owner and actor. `emptyCopiedBuffer`
 * clears stored energy or fluid from buffer cells.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderPartEntity;
import com.evmevel.neoforge.navigation.NativeNavigationTableEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartEntity;
import com.evmevel.neoforge.ports.NativeResourcePortEntity;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.reservoir.NativeBufferBlock;
import com.evmevel.neoforge.reservoir.NativeBufferEntity;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenOwnership;
import com.evmevel.neoforge.storage.NativeStorageEntity;
import com.evmevel.neoforge.surface.NativeSurfaceBlock;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.vehicle.NativeVehicleControllerEntity;
import com.evmevel.surface.TextureJoinSettings;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;

final class NativeCopyTiles {
    private NativeCopyTiles() {
    }

    /**
     * Most mod tiles pass only when not inert. Builder and observer part entities pass here
     * whatever their state, and `stage` checks their inert flag afterwards. Vanilla types are
     * matched at the end.
     */
    static boolean supported(BlockEntity tile) {
        if (tile instanceof NativeVehicleControllerEntity || NativeCopyVehicle.supportsSeat(tile)) {
            return true;
        }
        if (tile instanceof NativeBuilderEntity builder) {
            return !builder.inert();
        }
        if (tile instanceof NativeBuilderPartEntity) {
            return true;
        }
        if (tile instanceof NativeScreenEntity screen) {
            return !screen.inert();
        }
        if (tile instanceof NativeObserverEntity observer) {
            return !observer.inert();
        }
        if (tile instanceof NativeObserverPartEntity) {
            return true;
        }
        if (tile instanceof NativeNavigationTableEntity table) {
            return !table.inert();
        }
        if (tile instanceof NativeStorageEntity storage) {
            return !storage.inert();
        }
        if (tile instanceof NativeRackEntity rack) {
            return !rack.inert();
        }
        if (tile instanceof NativeSurfaceEntity surface) {
            return !surface.inert();
        }
        if (tile instanceof NativeResourcePortEntity port) {
            return !port.inert();
        }
        if (tile instanceof NativeBufferEntity buffer) {
            return !buffer.inert();
        }
        // Reached only by tiles that none of the earlier checks matched. A programmable entity is
        // accepted only on these three blocks, and rejected on any other block.
        if (tile instanceof ProgrammableBlockEntity) {
            Block block = tile.getBlockState().getBlock();
            return block == EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get()
                    || block == EvmeVelBootstrap.PROGRAMMABLE_SLAB.get()
                    || block == EvmeVelBootstrap.PROGRAMMABLE_STAIRS.get();
        }
        // Exact class comparison rather than instanceof, so subclasses of these vanilla types are
        // rejected.
        return tile.getClass() == ChestBlockEntity.class
                || tile.getClass() == TrappedChestBlockEntity.class
                || tile.getClass() == BarrelBlockEntity.class
                || tile.getClass() == SignBlockEntity.class
                || tile.getClass() == HangingSignBlockEntity.class;
    }

    /**
     * Treats tags as equal when they differ only in forms that mean the same thing. For example
     * {keepPacked:0b, NeoForgeData:{}} equals {}. Two nulls are equal. One null against a tag is
     * unequal.
     */
    static boolean same(CompoundTag first, CompoundTag second) {
        if (Objects.equals(first, second)) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // Works on copies because normalizing and removing keys mutate the tag, and the caller's
        // tags must stay as they were.
        CompoundTag a = first.copy();
        CompoundTag b = second.copy();
        for (CompoundTag tag : List.of(a, b)) {
            TextureJoinSettings.normalizeLegacy(new ModernHousingTags(tag));
            // A false keepPacked is dropped so that it compares equal to an absent key.
            if (tag.contains("keepPacked", Tag.TAG_BYTE) && !tag.getBoolean("keepPacked")) {
                tag.remove("keepPacked");
            }
            if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND) && tag.getCompound("NeoForgeData").isEmpty()) {
                tag.remove("NeoForgeData");
            }
        }
        return a.equals(b);
    }

    static BlockEntity stage(ServerLevel world, NativeRawCell cell) {
        if (cell.hasTile()) {
            CompoundTag raw = cell.tile();
            // A container still holding a LootTable key is refused before any staging happens.
            if (raw.contains("LootTable")) {
                throw new IllegalArgumentException("Open loot containers before copying");
            }
        }
        // The returned tile has passed `supported`. The checks below reject states that pass that
        // test but still cannot be copied.
        BlockEntity tile = cell.stage(world, NativeCopyTiles::supported, NativeCopyTiles::same);
        if (tile instanceof NativeScreenEntity screen) {
            NativeCopyScreens.requireCopyable(screen, cell.tile());
        }
        // A builder must be empty, not processing and not connected. Any one of these conditions
        // is enough to refuse it.
        if (tile instanceof NativeBuilderEntity builder
                && (!builder.isEmpty() || builder.processing() || builder.connected())) {
            throw new IllegalArgumentException("Empty and disconnect the idle builder before copying");
        }
        if (tile instanceof NativeBuilderPartEntity part && part.inert()) {
            throw new IllegalArgumentException("Builder part failed ownership staging");
        }
        if (tile instanceof NativeObserverPartEntity observerPart && observerPart.inert()) {
            throw new IllegalArgumentException("Observer part failed ownership staging");
        }
        // Programmable tiles other than storage and buffer are accepted only if their raw tag
        // needs no change: ownership must be installable, and reading the transmission must give
        // an installable result whose installed tag equals the raw tag exactly.
        if (tile instanceof ProgrammableBlockEntity && !(tile instanceof NativeStorageEntity)
                && !(tile instanceof NativeBufferEntity)) {
            CompoundTag raw = cell.tile();
            if (!NativeScreenOwnership.installable(raw)) {
                throw new IllegalArgumentException("Owned building controls require their complete copy adapter");
            }
            NativeTransmissionMigration.Result transmission = NativeTransmissionMigration.read(raw);
            if (!transmission.installable() || !transmission.install().equals(raw)) {
                throw new IllegalArgumentException("Owned building transmission requires its copy adapter");
            }
        }
        return tile;
    }

    /**
     * Mutates the tag returned by `source.tile()` and wraps it in a cell at the target. A cell
     * without tile data keeps only the new position.
     */
    static NativeRawCell at(NativeRawCell source, BlockPos target, UUID copyOwner, UUID actor) {
        CompoundTag raw = source.tile();
        if (raw != null) {
            // Overwrites the position keys so the saved tag addresses the target block rather than
            // the source.
            raw.putInt("x", target.getX());
            raw.putInt("y", target.getY());
            raw.putInt("z", target.getZ());
            NativeCopyObservers.translateIdentity(source, target, copyOwner, raw);
            NativeCopyBuilders.translateIdentity(source, target, copyOwner, raw);
            NativeCopyVehicle.assign(source, raw, actor);
            if (source.state.getBlock() instanceof NativeScreenBlock) {
                NativeCopyScreens.resetReceived(raw);
            }
            if (source.state.getBlock() instanceof NativeSurfaceBlock) {
                // Surface tiles lose every owner field, both the plain and the split-key forms.
                for (String field : List.of("Owner", "OwnerKey", "OwnerKeyMost", "OwnerKeyLeast")) {
                    raw.remove(field);
                }
            }
        }
        return new NativeRawCell(target, source.state, raw, 2097152);
    }

    /**
     * Expects every buffer cell to carry a tile tag, because `raw` is written without a null
     * check. Non-buffer cells are returned as the same instance.
     */
    static NativeRawCell emptyCopiedBuffer(NativeRawCell cell) {
        if (cell.state.getBlock() instanceof NativeBufferBlock buffer) {
            CompoundTag raw = cell.tile();
            // Batteries keep their energy key set to zero. Tanks instead lose both fluid keys
            // entirely.
            if (buffer.battery) {
                raw.putInt("Energy", 0);
            } else {
                raw.remove("Tank");
                raw.remove("NativeTankFluid");
            }
            return new NativeRawCell(cell.pos, cell.state, raw, NativeCopyPlan.LIMITS.tileBytes());
        }
        return cell;
    }
}
