/*
 * Pairs a pad of surface blocks to the left of the controller (the input) with one to the right
 * (the output), claims their cells under a per-controller key, and hands copy requests to
 * NativeCopyService. Players enter through configure, request and checkAreas, which record the
 * acting player and rescan both pads through scan. Redstone and surface edits only queue work in
 * NativeCopyUpdates; the later deferred and scheduled calls rescan pads when refresh is set and
 * turn a rising redstone edge into a request. Saved data is checked field by field in
 * loadAdditional, and any unreadable tag leaves the entity inert and keeps the tag so it is
 * written back unchanged. Clients receive a reduced tag from getUpdateTag, marked CopyPublic so it
 * cannot be loaded as saved contents.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.CopySettings;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.surface.NativeSurfaceBlock;
import com.evmevel.neoforge.surface.NativeSurfaceController;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.redstone.ChannelList;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeCopyControllerEntity extends BlockEntity implements NativeSurfaceController, NativeChannelMember {
    /**
     * Claim identity passed to surface tiles through canClaim, bind and claimedBy; a loaded tag
     * without a key gets a fresh random one.
     */
    private UUID key = UUID.randomUUID();
    /**
     * UUID of the last player who authorized this controller; redstone-triggered copies and
     * deferred rescans run as this player.
     */
    private UUID actor;
    /**
     * Arguments are height, increment, activation mode, channels and chip flag: height 4, no
     * channels, no chip, and activation 0, which makes signal() return early so redstone never
     * starts a copy.
     */
    private CopySettings settings = new CopySettings(4, 0, 0, ChannelList.EMPTY, false);
    private NativeSurfaceLayout input;
    private NativeSurfaceLayout output;
    /**
     * Set when saved data could not be read; it makes installed() false, hides redstone channels
     * and reduces saving to the retained tag.
     */
    private boolean inert;
    /**
     * known and high form the edge detector: until known is true a sample only records the level,
     * so a signal already present at load or after a settings change does not fire.
     */
    private boolean known;
    private boolean high;
    /**
     * Pending rescan of both pads, acted on by deferred() once no copy is running.
     */
    private boolean refresh = true;
    /**
     * Client-side copy of the server's busy state, read from CopyBusy in the update tag.
     */
    private boolean clientBusy;
    /**
     * Game time up to which the output pad shows as active; 0 means no active display.
     */
    private long activeUntil;
    /**
     * Remaining active ticks read from a tag, turned into an absolute activeUntil in onLoad.
     */
    private int loadedActiveTicks;
    private String status = "Place matching rectangular surfaces on the left and right";
    private String error = "";
    /**
     * Tag contents this class does not own, kept from load and merged back on save.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Counters: scan() increments topologyScans and each server-side changed() increments packets.
     */
    public long topologyScans, packets;

    public NativeCopyControllerEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, BlockPos pos,
                                      BlockState state) {
        super((BlockEntityType<?>) type, pos, state);
    }

    public boolean inert() {
        return inert;
    }

    public CopySettings settings() {
        return settings;
    }

    /**
     * Looks for a chip in all six directions around the controller through
     * NativeCopyPlan.mountedChip.
     */
    public boolean hasChipMount() {
        for (var direction : Direction.values()) {
            if (NativeCopyPlan.mountedChip(level, worldPosition, direction) != null) {
                return true;
            }
        }
        return false;
    }

    public UUID key() {
        return key;
    }

    public UUID actorId() {
        return actor;
    }

    public String status() {
        return status;
    }

    public String error() {
        return error;
    }

    public Direction front() {
        return getBlockState().getValue(NativeCopyControllerBlock.FACING);
    }

    public BlockPos chest() {
        return worldPosition.relative(front().getOpposite());
    }

    public NativeSurfaceLayout input() {
        return input;
    }

    public NativeSurfaceLayout output() {
        return output;
    }

    /**
     * On the client the mirrored flag answers; on the server, or before a level is set,
     * NativeCopyService is asked.
     */
    public boolean busy() {
        return level != null && level.isClientSide ? clientBusy : NativeCopyService.busy(this);
    }

    boolean installed() {
        // Rejects client levels, calls off the server thread, removed or inert entities.
        if (!(level instanceof ServerLevel world) || !world.getServer().isSameThread() || isRemoved() || inert) {
            return false;
        }
        // Only the instance registered in its loaded chunk owns copy state and timers.
        var chunk = world.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        // The loaded chunk must hold this exact object at this position; a chunk that is not
        // loaded yields null and counts as not installed. Chunk coordinates come from an
        // arithmetic shift, so x = 37 gives 2 and x = -1 gives -1.
        return chunk != null && chunk.getBlockEntities().get(worldPosition) == this;
    }

    public void authorize(ServerPlayer player) {
        // Throws rather than returning false, so request and checkAreas abort and signal() can
        // report the message through failure().
        if (!installed() || player.serverLevel() != level || !player.isAlive() || player.isSpectator()) {
            throw new IllegalArgumentException("Copy actor unavailable");
        }
        // Marks the entity dirty so the actor is saved, then queues a deferred update.
        actor = player.getUUID();
        setChanged();
        NativeCopyUpdates.queue(this);
    }

    public ServerPlayer actor() {
        // Returns null unless the stored actor is online, alive, not a spectator and in this
        // level; callers treat null as a refusal.
        return level instanceof ServerLevel world && actor != null
                && world.getServer().getPlayerList().getPlayer(actor) instanceof ServerPlayer online
                && online.serverLevel() == world && online.isAlive() && !online.isSpectator() ? online : null;
    }

    public boolean configure(ServerPlayer player, CopySettings choices) {
        // Re-check the live map tile immediately before mutation.
        if (installed() && !busy() && NativeConfigurationAccess.canEditDialog(player, this)) {
            // Evaluated against the old settings before they are replaced, because afterwards the
            // comparison would be against itself.
            var edge = choices.changesEdgeBank(settings);
            settings = Objects.requireNonNull(choices);
            // Forgetting the last level makes the next sample only record it, so switching edge
            // settings cannot by itself trigger a copy.
            if (edge) {
                known = false;
            }
            authorize(player);
            // New settings can change the chip mode and so which pads exist, so a rescan is
            // queued; channelsChanged lets the redstone channel registry pick up the new channel
            // list.
            refresh = true;
            NativeRedstoneChannels.channelsChanged(this);
            changed();
            return true;
        }
        return false;
    }

    public void request(ServerPlayer player) {
        // Throws for an uninstalled or busy controller, which signal() converts into a failure
        // message.
        if (!installed() || busy()) {
            throw new IllegalArgumentException("A copy is already in progress");
        }
        authorize(player);
        // Pads are rescanned first so the service receives current layouts; a refused scan throws
        // before the error is cleared or anything is submitted.
        refreshPads(player);
        error = "";
        NativeCopyService.submit(this, player);
    }

    public void checkAreas(ServerPlayer player) {
        // Same rescan as request but without submitting a copy; refusals propagate to the caller.
        authorize(player);
        refreshPads(player);
    }

    // Caps messages at 512 characters; a missing message becomes a generic refusal.
    private static String bounded(String value) {
        // A 600-character message keeps its first 512 characters.
        return value == null ? "Copy refused" : value.length() > 512 ? value.substring(0, 512) : value;
    }

    public void status(String value) {
        var next = bounded(value);
        // An unchanged message sends no client update.
        if (!status.equals(next)) {
            status = next;
            changed();
        }
    }

    public void failure(String value) {
        var next = bounded(value);
        if (!error.equals(next)) {
            error = next;
            changed();
        }
    }

    public void completed() {
        // Show the completed copy as active for 20 ticks.
        activeUntil = level.getGameTime() + 20;
        status = "Copy complete";
        error = "";
        changed();
        // activity() makes the surface tiles redraw their active state.
        activity();
        if (level instanceof ServerLevel world) {
            // The tick fires when activeUntil is reached, and scheduled() then clears the active
            // display.
            world.scheduleTick(worldPosition, getBlockState().getBlock(), 20);
        }
    }

    /**
     * Runs from the update queue; rescans pending pads while idle, then samples redstone.
     */
    public void deferred() {
        if (!installed()) {
            return;
        }
        if (refresh && !busy()) {
            var player = actor();
            if (player == null) {
                // Keeps refresh set, so the rescan is retried on a later call once the actor is
                // back online.
                failure("The configuring player must be online to check changed pads");
                return;
            }
            try {
                refreshPads(player);
            } catch (IllegalArgumentException refused) {
                // Stop retrying until a refresh is requested again.
                refresh = false;
                failure(refused.getMessage());
            }
        }
        // Reached even when no rescan was needed, so queued redstone changes are still sampled.
        signal();
    }

    public void scheduled() {
        if (!installed()) {
            return;
        }
        // Completed at game time 100 gives activeUntil 120; a tick at 120 or later resets it to 0
        // and redraws.
        if (activeUntil > 0 && level.getGameTime() >= activeUntil) {
            activeUntil = 0;
            changed();
            activity();
        }
        deferred();
    }

    private void signal() {
        // Activation 0 disables redstone control entirely.
        if (!installed() || busy() || settings.activation == 0) {
            return;
        }
        var world = (ServerLevel) level;
        var signal = false;
        // With channels listed, every channel must carry a level above 0; with none, the redstone
        // power at the controller's position decides.
        if (!settings.channels.isEmpty()) {
            signal = true;
            for (var channel = 0; channel < settings.channels.size(); channel++) {
                if (NativeRedstoneChannels.level(world, worldPosition, settings.channels.get(channel)) <= 0) {
                    signal = false;
                    break;
                }
            }
        } else {
            signal = NativeLoadedRedstonePower.level(world, worldPosition) > 0;
        }
        // settings.active maps the raw signal to the activation state chosen by the mode.
        var active = settings.active(signal);
        // Fires only on an inactive-to-active transition seen after at least one earlier sample.
        var edge = known && !high && active;
        known = true;
        high = active;
        // known and high are saved fields, so the entity is marked dirty on every sample.
        setChanged();
        if (edge) {
            var player = actor();
            if (player == null) {
                failure("The configuring player must be online to authorize a copy");
                return;
            }
            try {
                // Refusals are recorded as the error instead of propagating, because this runs
                // from the update queue.
                request(player);
            } catch (IllegalArgumentException refused) {
                failure(refused.getMessage());
            }
        }
    }

    public void refreshPads(ServerPlayer player) {
        // Throws without touching claims when a copy is running.
        if (!installed() || busy()) {
            throw new IllegalArgumentException("Wait for the current copy to finish");
        }
        try {
            scan(player);
        } catch (IllegalArgumentException refused) {
            // A failed scan drops both pads and their claims before rethrowing, so no half-valid
            // layout stays in place.
            release();
            throw refused;
        }
    }

    private NativeSurfaceLayout scanPad(BlockPos seed, Predicate<BlockPos> side, String label) {
        try {
            // Collects the cells connected to the seed that pass the side filter; the pad's facing
            // comes from the seed block's FACING property.
            return new NativeSurfaceLayout(NativeSurfaceLayout.connected(level, seed, side, false),
                    level.getBlockState(seed).getValue(NativeSurfaceBlock.FACING), true);
        } catch (IllegalArgumentException refused) {
            // Prefix the refusal with the pad it came from.
            throw new IllegalArgumentException(label + " pad: " + refused.getMessage());
        }
    }

    private void scan(ServerPlayer player) {
        topologyScans++;
        // right is the controller's right-hand direction; the input seed is the neighbour on the
        // opposite side and the output seed the neighbour toward it.
        var right = front().getCounterClockWise();
        // In chip mode there is no input pad and left stays null.
        var left = settings.chip ? (NativeSurfaceLayout) null : scanPad(worldPosition.relative(right.getOpposite()),
                position -> side(position, right) < 0, "Input (left)");
        var next = scanPad(worldPosition.relative(right), position -> side(position, right) > 0, "Output (right)");
        // Width, height and normal must all agree, so a 3x2 input against a 2x3 output is refused.
        if (left != null && (left.geometry.width != next.geometry.width || left.geometry.height != next.geometry.height
                || left.normal != next.normal)) {
            throw new IllegalArgumentException("Input and output rectangles must match dimensions and facing");
        }
        // Set.add returns false on a repeat, which is how a cell shared by both pads is detected.
        var cells = new HashSet<BlockPos>(left == null ? List.<BlockPos>of() : left.cells);
        for (var position : next.cells) {
            if (!cells.add(position)) {
                throw new IllegalArgumentException("Input and output pads overlap");
            }
        }
        // Verification must finish on every cell before mutation.
        for (var position : cells) {
            // Each cell needs a loaded chunk, a live surface entity that this controller and key
            // may claim, permission for the player to interact and use an item there, and no hold
            // by a ramp.
            if (!level.hasChunkAt(position)
                    || !(level.getBlockEntity(position) instanceof NativeSurfaceEntity tile)
                    || tile.inert() || !tile.canClaim(worldPosition, key)
                    || !level.mayInteract(player, position)
                    || !player.mayUseItemAt(position, Direction.UP, player.getMainHandItem())
                    || NativeRampHeldOwners.blocked(level, position)) {
                throw new IllegalArgumentException("Surface claim/permission changed");
            }
        }
        var previousInput = input;
        var previousOutput = output;
        // Layouts are replaced before the old ones are released, and only cells absent from the
        // new union are released, so cells kept across rescans never lose their claim.
        input = left;
        output = next;
        releaseCells(previousInput, previousOutput, cells);
        for (var position : cells) {
            var tile = (NativeSurfaceEntity) level.getBlockEntity(position);
            // Cells already claimed by this controller and key are left alone; only newly gained
            // cells are bound and scheduled.
            if (!tile.claimedBy(worldPosition, key)) {
                tile.bind(worldPosition, key);
                tile.schedule();
            }
        }
        refresh = false;
        error = "";
        // For example a 3 x 2 output with height 4 gives "Ready: 3 x 2, height 4".
        status = "Ready: " + next.geometry.width + " x " + next.geometry.height + ", height " + settings.height;
        changed();
    }

    private int side(BlockPos position, Direction right) {
        // Dot product of the horizontal offset with right, so positive is right of the controller
        // and negative is left; with right pointing east a cell two blocks west gives -2. Height
        // is ignored.
        return (position.getX() - worldPosition.getX()) * right.getStepX()
                + (position.getZ() - worldPosition.getZ()) * right.getStepZ();
    }

    public void release() {
        // Does nothing on the client or without a level.
        if (level == null || level.isClientSide) {
            return;
        }
        var oldInput = input;
        var oldOutput = output;
        input = null;
        output = null;
        // An empty keep set releases every cell still claimed by this controller.
        releaseCells(oldInput, oldOutput, Set.of());
    }

    private void releaseCells(NativeSurfaceLayout first, NativeSurfaceLayout second, Set<BlockPos> keep) {
        for (var area : new NativeSurfaceLayout[]{first, second}) {
            if (area == null) {
                continue;
            }
            for (var position : area.cells) {
                // Cells in unloaded chunks, or now claimed by another controller or key, are
                // skipped.
                if (!keep.contains(position) && level.hasChunkAt(position)
                        && level.getBlockEntity(position) instanceof NativeSurfaceEntity tile
                        && tile.claimedBy(worldPosition, key)) {
                    tile.release();
                }
            }
        }
    }

    public boolean sameSurfaceSide(BlockPos first, BlockPos next) {
        var right = front().getCounterClockWise();
        // Compares signs only; a cell in the controller's own column (side 0) matches only other
        // side-0 cells.
        return Integer.signum(side(first, right)) == Integer.signum(side(next, right));
    }

    // Artwork only joins cells on the same side of the controller.
    @Override
    public boolean joinsArtwork() {
        return false;
    }

    @Override
    public boolean joinsArtwork(BlockPos first, BlockPos next) {
        return sameSurfaceSide(first, next);
    }

    @Override
    public boolean surfaceSeed(BlockPos position) {
        // The output seed always qualifies; the input seed qualifies only when not in chip mode.
        var right = front().getCounterClockWise();
        return position.equals(worldPosition.relative(right))
                || !settings.chip && position.equals(worldPosition.relative(right.getOpposite()));
    }

    @Override
    public boolean acceptsExtension(BlockPos existing, BlockPos added) {
        return sameSurfaceSide(existing, added);
    }

    // Drop the current pads and rescan them on the next deferred update.
    @Override
    public void surfaceChanged() {
        if (!installed()) {
            return;
        }
        // While a copy runs the pads are kept so the copy keeps its cells; the rescan is still
        // flagged for afterwards.
        if (!busy()) {
            release();
        }
        refresh = true;
        failure("Surfaces changed; check both complete rectangles");
        NativeCopyUpdates.queue(this);
    }

    @Override
    public boolean ownsSurface(BlockPos position) {
        return input != null && input.cells.contains(position)
                || output != null && output.cells.contains(position);
    }

    @Override
    public NativeSurfaceLayout surfaceLayout(BlockPos position) {
        // Input is checked first; a position in neither pad gives null.
        return input != null && input.cells.contains(position) ? input
                : output != null && output.cells.contains(position) ? output : null;
    }

    @Override
    public boolean surfaceActive(BlockPos position) {
        // Only output cells show as active, either while a copy runs or until activeUntil passes.
        return (busy() || level != null && activeUntil > level.getGameTime())
                && output != null && output.cells.contains(position);
    }

    @Override
    public boolean surfaceLocked() {
        return busy();
    }

    @Override
    public UUID surfaceKey() {
        return key;
    }

    private void activity() {
        for (var area : new NativeSurfaceLayout[]{input, output}) {
            if (area == null) {
                continue;
            }
            for (var position : area.cells) {
                // Only tiles in loaded chunks are notified.
                if (level.hasChunkAt(position) && level.getBlockEntity(
                        position) instanceof NativeSurfaceEntity tile) {
                    tile.activityChanged();
                }
            }
        }
    }

    public void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            packets++;
            // Sends the update tag to clients tracking this block; the state is passed as both old
            // and new since only entity data changed.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
        activity();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Adds the remaining ticks to the current game time, since the load may have happened
        // before a level was available.
        if (loadedActiveTicks > 0 && level != null) {
            activeUntil = level.getGameTime() + loadedActiveTicks;
            loadedActiveTicks = 0;
        }
        // Saved pads are rescanned before use, and channel registration is queued on the server
        // only.
        refresh = true;
        NativeCopyUpdates.queue(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    @Override
    public void setRemoved() {
        // Leaves the update queue and the channel registry before the entity is gone, so neither
        // calls back into a removed entity.
        NativeCopyUpdates.remove(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        NativeCopyUpdates.remove(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        super.onChunkUnloaded();
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    @Override
    public ChannelList getRedstoneChannels() {
        // An inert controller reports no channels.
        return inert ? ChannelList.EMPTY : settings.channels;
    }

    @Override
    public boolean isChannelMemberActive() {
        return !inert && NativeChannelMember.super.isChannelMemberActive();
    }

    @Override
    public void beforeChannelRegistration() {
        NativeCopyUpdates.queue(this);
    }

    @Override
    public void setChannelLevel(int ignoredLevel) {
        // The reported level is not used; signal() reads channel levels itself in the queued
        // update.
        NativeCopyUpdates.queue(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the public choices go to clients: no actor and no edge state. CopyPublic lets
        // loadAdditional tell a client sync apart from saved data.
        var tag = new CompoundTag();
        writeChoices(tag);
        tag.putBoolean("CopyPublic", true);
        tag.putBoolean("NativeCopyInert", inert);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void writeChoices(CompoundTag tag) {
        tag.putUUID("CopyKey", key);
        tag.putBoolean("CopyBusy", busy());
        tag.putInt("CopyActiveTicks", level == null ? 0
                : (int) Math.max(0, Math.min(20, activeUntil - level.getGameTime())));
        tag.putBoolean("CopyUseChip", settings.chip);
        tag.putInt("CopyHeight", settings.height);
        tag.putInt("CopyIncrement", settings.increment);
        tag.putInt("CopyMode", settings.activation);
        // The channel list is stored as its string form and read back with ChannelList.parse.
        tag.putString("CopyChannels", settings.channels.toString());
        tag.putString("CopyStatus", status);
        tag.putString("CopyError", error);
        if (input != null) {
            tag.put("CopyInput", input.save());
        }
        if (output != null) {
            tag.put("CopyOutput", output.save());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Retained data is merged first, so this class's own fields written afterwards override
        // any stale copies.
        tag.merge(retained.copy());
        if (inert) {
            // An inert entity writes back only the retained original tag.
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        writeChoices(tag);
        tag.putInt("NativeCopySchema", 1);
        if (actor != null) {
            tag.putUUID("CopyActor", actor);
        }
        tag.putBoolean("CopyKnown", known);
        tag.putBoolean("CopyHigh", high);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Everything is read and validated before any field is replaced.
        var original = tag.copy();
        // Any RuntimeException below, including the validation refusals, ends in the inert branch.
        try {
            // CopyPublic is accepted only on a client; anywhere else it is refused as saved
            // contents.
            var physicalPublic = level != null && level.isClientSide
                    && tag.getBoolean("CopyPublic");
            if (tag.getBoolean("CopyPublic") && !physicalPublic) {
                throw new IllegalArgumentException("Public copy choices cannot be physical contents");
            }
            // A present schema must be the int 1; anything else is refused.
            if (tag.contains("NativeCopySchema")
                    && (!tag.contains("NativeCopySchema", Tag.TAG_INT)
                    || tag.getInt("NativeCopySchema") != 1)) {
                throw new IllegalArgumentException("Future Copy Controller schema");
            }
            for (var field : List.of("CopyHeight", "CopyIncrement", "CopyMode",
                    "CopyActiveTicks")) if (tag.contains(field) && !tag.contains(field, Tag.TAG_INT)) {
                throw new IllegalArgumentException("Copy setting field type");
            }
            for (var field : List.of("CopyUseChip", "CopyBusy", "CopyKnown", "CopyHigh", "CopyPublic")) {
                // Booleans must be bytes of 0 or 1; a stored 2 is refused.
                if (tag.contains(field) && (!tag.contains(field, Tag.TAG_BYTE)
                        || tag.getByte(field) < 0 || tag.getByte(field) > 1)) {
                    throw new IllegalArgumentException("Copy boolean field type");
                }
            }
            for (var field : List.of("CopyStatus", "CopyError")) if (tag.contains(field)
                    && !tag.contains(field, Tag.TAG_STRING)) {
                throw new IllegalArgumentException("Copy message field type");
            }
            if (tag.contains("CopyChannels") && !tag.contains("CopyChannels", Tag.TAG_STRING)) {
                throw new IllegalArgumentException("Copy channels type");
            }
            var channels = ChannelList.parse(tag.getString("CopyChannels"));
            // A missing height defaults to 1, while a missing increment or mode reads as 0.
            var nextSettings = new CopySettings(
                    tag.contains("CopyHeight") ? tag.getInt("CopyHeight") : 1,
                    tag.getInt("CopyIncrement"), tag.getInt("CopyMode"),
                    channels, tag.getBoolean("CopyUseChip"));
            var nextKey = NativeCopyLayouts.uuid(tag, "CopyKey", false);
            var nextActor = NativeCopyLayouts.uuid(tag, "CopyActor", false);
            var nextInput = tag.contains("CopyInput") ? NativeSurfaceLayout.read(
                    tag.getCompound("CopyInput"), worldPosition, true) : null;
            var nextOutput = tag.contains("CopyOutput") ? NativeSurfaceLayout.read(
                    tag.getCompound("CopyOutput"), worldPosition, true) : null;
            // Client syncs skip the platform load and leave retained unchanged.
            if (!physicalPublic) {
                NativePlatformComponents.requireSupported(original, registries);
                try (var guard = NativePlatformComponents.guardLoad(this)) {
                    super.loadAdditional(original, registries);
                    guard.requireSuccessful();
                }
                retained = original.copy();
                // Strips every field this class writes, including the Most/Least UUID forms, so a
                // later save does not duplicate or revive stale values.
                for (var field : List.of("NativeCopySchema", "CopyKey", "CopyKeyMost", "CopyKeyLeast",
                        "CopyActor", "CopyActorMost", "CopyActorLeast",
                        "CopyKnown", "CopyHigh", "CopyHeight", "CopyIncrement", "CopyMode",
                        "CopyChannels", "CopyUseChip", "CopyInput", "CopyOutput",
                        "CopyStatus", "CopyError", "CopyBusy", "CopyActiveTicks")) {
                    retained.remove(field);
                }
                NativePlatformComponents.forgetLoadedFields(retained);
            }
            settings = nextSettings;
            key = nextKey == null ? UUID.randomUUID() : nextKey;
            actor = nextActor;
            input = nextInput;
            output = nextOutput;
            known = tag.getBoolean("CopyKnown");
            high = tag.getBoolean("CopyHigh");
            clientBusy = tag.getBoolean("CopyBusy");
            // Clamped to 0..20, so 50 becomes 20 and -3 becomes 0.
            loadedActiveTicks = Math.max(0, Math.min(20, tag.getInt("CopyActiveTicks")));
            activeUntil = level == null ? 0 : level.getGameTime() + loadedActiveTicks;
            status = bounded(tag.getString("CopyStatus"));
            error = bounded(tag.getString("CopyError"));
            // Read only from NativeCopyInert, which the update tag carries; saved data written by
            // saveAdditional has no such field.
            inert = tag.getBoolean("NativeCopyInert");
            // Saved pads are rescanned before they are used again.
            refresh = true;
        } catch (RuntimeException unreadable) {
            // The whole original is kept so saving writes it back, and the entity turns inert with
            // no pads.
            retained = original;
            inert = true;
            input = output = null;
            clientBusy = false;
        }
    }
}
