/*
 * Places both halves of a native door as one step and undoes them if any step fails. choices
 * merges fresh defaults, a linked neighbor's settings and the placed item's tag into one settings
 * value before anything is written. install then stages the lower and upper blocks, gives the
 * lower entity those settings and channels, and runs the caller's owned callback only after both
 * halves check out. While install runs, a per-thread scope marks the base and the block above, so
 * callers of mutating can tell that those two cells belong to this placement. Clients and
 * neighbors are updated, and the lower entity published, only after success.
 */
package com.evmevel.neoforge.door;

import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Atomic folded placement for complete native doors.
 */
final class NativeDoorPlacement {
    /**
     * Level and lower position of the placement running on this thread.
     */
    private record Scope(Level level, BlockPos base) {}
    /**
     * Holds the innermost active placement; install saves and restores any outer value, so nested
     * placements on one thread unwind correctly.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    /**
     * True only for the same Level instance, compared by identity, and only for the base or the
     * block directly above it; false when no placement is active on this thread.
     */
    static boolean mutating(Level level, BlockPos position) {
        Scope scope = ACTIVE.get();
        return scope != null && scope.level == level
                && (scope.base.equals(position) || scope.base.above().equals(position));
    }

    /**
     * Folds every configuration choice before either half mutates the world.
     */
    static NativeDoorSettings choices(NativeDoorSettings fallback, CompoundTag item,
                                      NativeDoorSettings neighbor, int face) {
        // A missing neighbor falls back to the fresh defaults.
        NativeDoorSettings neighborSettings = neighbor == null ? fallback : neighbor;
        SpaceDoorData neighborData = neighborSettings.door();
        // Neighbor door data is kept only if its direction is valid and its design is below 21 or
        // exactly 29; design 25, for example, resets both the settings and the door data to the
        // fallback.
        if (!SpaceDoorData.validDirection(neighborData.direction, false) ||
                neighborData.design >= 21 &&
                        neighborData.design != 29) {
            neighborSettings = fallback;
            neighborData = fallback.door();
        }
        // Door shape comes from the neighbor, while frames, glass, textures, panel and security
        // values start from the fallback.
        SpaceDoorData door = neighborData;
        FrameSettings frames = fallback.frames();
        NativeDoorGlass glass = fallback.glass();
        int faceTexture = fallback.faceTexture();
        int layoutChoice = fallback.rawLayout();
        int panelChoice = fallback.rawPanelMode();
        int panelDesign = fallback.securityMode();
        int requiredOperations = fallback.securityAllowed();
        boolean tile = fallback.tileTexture();
        // An item tag overrides frames, glass, textures, panel and security values, and its
        // settings also supply iris blades and diagonal corners.
        if (item != null) {
            NativeDoorSettings configured = NativeDoorSettings.read(item);
            SpaceDoorData itemDoor = configured.door();
            frames = configured.frames();
            glass = configured.glass();
            // Layout reads DoorTextureLayout when it is stored as an int; otherwise a true
            // DoorTileTexture gives 1 and anything else gives 0. An item with only DoorTileTexture
            // true therefore yields layout 1 with tile on.
            int configuredLayout = item.contains("DoorTextureLayout", Tag.TAG_INT)
                    ? item.getInt("DoorTextureLayout") : item.getBoolean("DoorTileTexture") ? 1 : 0;
            if (!TextureLayoutMode.valid(configuredLayout))
                throw new IllegalArgumentException("Invalid configured door texture layout");
            layoutChoice = configuredLayout;
            tile = configuredLayout == 1;
            neighborSettings = configured;
            faceTexture = configured.faceTexture();
            // The item's door data replaces the neighbor's only under the same direction and
            // design rule applied to the neighbor.
            if (SpaceDoorData.validDirection(itemDoor.direction, false) &&
                    (itemDoor.design < 21 || itemDoor.design == 29))
                door = itemDoor;
            // Without a DoorPanelMode int, the panel choice follows the chosen door's panel flag,
            // giving 1 or 0.
            panelChoice = item.contains("DoorPanelMode", Tag.TAG_INT)
                    ? configured.rawPanelMode() : door.panel ? 1 : 0;
            panelDesign = configured.securityMode();
            requiredOperations = configured.securityAllowed();
        }
        // Panel mode 2 survives only for face 0; any other face lowers it to 1.
        if (face != 0 && panelChoice == 2) panelChoice = 1;
        // The door data is copied unchanged except for the flag after direction, which is set from
        // face == 0.
        return new NativeDoorSettings(new SpaceDoorData(door.design, door.detail, door.framed, door.direction,
                face == 0, door.sliding, door.hinges, door.trigger, door.panel),
                faceTexture, layoutChoice, tile, face, panelChoice, panelDesign,
                requiredOperations, frames, glass, neighborSettings.irisBlades(),
                neighborSettings.diagonalFrameCorners());
    }

    /**
     * Placement without reader recovery data.
     */
    static boolean install(BlockPlaceContext context, NativeProgrammableDoorBlock root,
                           BlockState full, CompoundTag item, int face, Runnable owned) {
        return install(context, root, full, item, null, face, owned);
    }

    static boolean install(BlockPlaceContext context, NativeProgrammableDoorBlock root,
                           BlockState full, CompoundTag item, CompoundTag reader, int face, Runnable owned) {
        Level level = context.getLevel();
        BlockPos base = context.getClickedPos();
        // Prior states of both cells are captured before anything changes, so rollback can put
        // them back.
        BlockState[] previous = {level.getBlockState(base), level.getBlockState(base.above())};
        NativeProgrammableDoorEntity[] entities = new NativeProgrammableDoorEntity[2];
        Scope previousScope = ACTIVE.get();
        ACTIVE.set(new Scope(level, base));
        boolean installed = false;
        // body keeps an escaping failure so rollback failures can be attached to it. state and
        // requestedChannels keep the computed values so a retained root can still receive them.
        Throwable body = null;
        NativeDoorSettings state = null;
        ChannelList requestedChannels = ChannelList.EMPTY;
        try {
            NativeDoorSettings fallback = NativeDoorSettings.fresh(false, root.slidingModel());
            BlockPos mate = NativeDoorLifecycle.mateForPlacement(level, base, root, full);
            NativeDoorSettings neighbor = null;
            if (mate != null && level.getBlockEntity(mate) instanceof NativeProgrammableDoorEntity existing)
                neighbor = existing.placementSettings();
            NativeDoorSettings settings = choices(fallback, item, neighbor, face);
            state = settings;
            ChannelList channels = ChannelList.EMPTY;
            if (item != null) {
                // A missing or negative SpaceDoorChannel gives channel 0, since getInt returns 0
                // for a missing key.
                ChannelList single = ChannelList.of(Math.max(0, item.getInt("SpaceDoorChannel")));
                try {
                    // A RedstoneChannels array that ChannelList.of rejects falls back to the
                    // single channel instead of failing the placement.
                    channels = item.contains("RedstoneChannels", CompoundTag.TAG_INT_ARRAY)
                            ? ChannelList.of(item.getIntArray("RedstoneChannels")) : single;
                } catch (IllegalArgumentException ignored) {
                    channels = single;
                }
            }
            requestedChannels = channels;
            for (int index = 0; index < 2; index++) {
                BlockPos position = index == 0 ? base : base.above();
                // The lower half is staged first, and only it receives the settings, channels and
                // reader recovery.
                BlockState part = full.setValue(NativeProgrammableDoorBlock.HALF,
                        index == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                // A cell that does not hold exactly the staged state, or has no door entity, ends
                // placement with false and leaves the cleanup to the finally block.
                if (!root.stagePart(level, position, part) || level.getBlockState(position) != part ||
                        !(level.getBlockEntity(position) instanceof NativeProgrammableDoorEntity door))
                    return false;
                entities[index] = door;
                if (index == 0) {
                    door.installPlacement(settings, channels);
                    // If the new entity refuses the reader tag, the exception aborts placement and
                    // triggers rollback.
                    if (reader != null && !door.restoreOpaqueCredentialRecovery(
                            reader, level.registryAccess()))
                        throw new IllegalStateException("Opaque reader recovery changed during placement");
                }
            }
            // Both entities are checked again, since staging the upper half could have replaced
            // the lower one.
            if (level.getBlockEntity(base) != entities[0] ||
                    level.getBlockEntity(base.above()) != entities[1])
                return false;
            // The caller's callback runs only once both halves are confirmed, and installed is set
            // only if it returns normally.
            owned.run();
            installed = true;
            return true;
        } catch (RuntimeException | Error failure) {
            // Rethrown as is; the finally block may attach rollback failures to it as suppressed.
            body = failure;
            throw failure;
        } finally {
            Throwable rollback = null;
            try {
                // The upper half is undone before the lower. A cell is restored only while it
                // still holds this door block and, if an entity was recorded, that same entity.
                if (!installed)
                    for (int index = 1; index >= 0; index--) {
                        BlockPos position = index == 0 ? base : base.above();
                        try {
                            // A failure is reported only when restorePart returns false and the
                            // cell still differs from its prior state.
                            if (level.getBlockState(position).is(root) &&
                                    (entities[index] == null ||
                                            level.getBlockEntity(position) == entities[index]) &&
                                    !root.restorePart(level, position, previous[index]) &&
                                    level.getBlockState(position) != previous[index])
                                throw new IllegalStateException("Refused door placement rollback at " + position);
                        } catch (RuntimeException | Error rollbackFailure) {
                            // The first rollback failure is kept and later ones are added as
                            // suppressed, so both cells are always attempted.
                            if (rollback == null) rollback = rollbackFailure;
                            else rollback.addSuppressed(rollbackFailure);
                        }
                    }
                // When a non-empty reader was given and the base still holds exactly the full
                // state with no entity, the bare block is reverted to its prior state.
                if (!installed && reader != null && !reader.isEmpty() &&
                        level.getBlockState(base) == full && level.getBlockEntity(base) == null) {
                    try {
                        if (!level.setBlock(base, previous[0], Block.UPDATE_CLIENTS) &&
                                level.getBlockState(base) != previous[0])
                            throw new IllegalStateException(
                                    "Ownerless recovery placement remains at " + base);
                    } catch (RuntimeException | Error rollbackFailure) {
                        if (rollback == null) rollback = rollbackFailure;
                        else rollback.addSuppressed(rollbackFailure);
                    }
                }
                // A root still owning the base after a failed placement is kept. If no lower
                // entity was staged but one now sits under the full state, it first gets the
                // computed settings, channels and reader recovery; then retainPlacementRecovery is
                // called on it.
                if (!installed && level.getBlockState(base).is(root) &&
                        level.getBlockEntity(base) instanceof NativeProgrammableDoorEntity owner &&
                        (owner == entities[0] ||
                                entities[0] == null && level.getBlockState(base) == full)) {
                    if (entities[0] == null && state != null) {
                        owner.installPlacement(state, requestedChannels);
                        if (reader != null && !owner.restoreOpaqueCredentialRecovery(
                                reader, level.registryAccess()))
                            throw new IllegalStateException(
                                    "Opaque reader recovery refused on retained root");
                    }
                    owner.retainPlacementRecovery();
                }
            } finally {
                // Runs even if the rollback steps throw, so the thread never keeps a stale scope.
                if (previousScope == null) ACTIVE.remove();
                else ACTIVE.set(previousScope);
            }
            // With no body failure, as on a false return path, a rollback failure replaces the
            // return with an exception; otherwise it rides on the body failure as suppressed.
            if (rollback != null) {
                if (body == null)
                    throw new IllegalStateException(
                            "Door placement rollback failed; surviving root retains ownership", rollback);
                body.addSuppressed(rollback);
            }
            // On success, both halves are sent to clients and their neighbors are updated after
            // the scope is cleared, so mutating no longer reports these cells; the lower entity is
            // then published.
            if (installed) {
                for (BlockPos position : new BlockPos[] {base, base.above()}) {
                    level.sendBlockUpdated(position, level.getBlockState(position),
                            level.getBlockState(position), Block.UPDATE_CLIENTS);
                    level.updateNeighborsAt(position, root);
                }
                entities[0].publish();
            }
        }
    }
}
