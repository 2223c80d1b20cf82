/*
 * Keeps one trapdoor leaf, which can join nearby leaves into a group, and turns its settings,
 * links and desired open state into a published projection. That projection is a visual, a
 * geometry snapshot and a collision shape, and rendering, fluids and collision queries read it. On
 * the server, tickServer runs repair and power evaluation through the lifecycle helper and
 * collects every leaf that changed. It hands them to publish, which rebuilds projections for whole
 * groups before it writes block states and notifies neighbours. Player and copy configuration
 * apply settings to the whole group, publish, re-register redstone channels in one batch,
 * re-evaluate power and publish again. Collision shapes are cached in a shared map with a byte
 * budget, and a leaf that fails to load turns inert and keeps its raw tag for saving.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.NativeVoxelShapes;
import com.evmevel.neoforge.copifier.NativeCopifierTrapdoorEdit;
import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TrapdoorGroupMotion;
import com.evmevel.render.TrapdoorLeafPose;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * The lifecycle helper gives back leaves as its own interface types, and the code casts them back
 * to this class, so every leaf reachable through access() must be one of these entities.
 */
public class NativeTrapdoorEntity extends BlockEntity implements NativeChannelMember, NativeTrapdoorLifecycle.MutableLeaf, ContainedFluidHost {
    /**
     * Every ContainedFluidHost method below forwards to this helper, which is built with a
     * reference back to this entity.
     */
    private final NativeTrapdoorFluids fluidState = new NativeTrapdoorFluids(this);
    public String failureReason() { return failure; }
    /**
     * Stays null until a load reads a tag carrying a projection. While it is set on a client, it
     * replaces the local link-based answer in canOffsetClosedLeaf.
     */
    private Boolean projectedCanOffset;
    private NativeTrapdoorSettings settings;
    private NativeTrapdoorLinks links;
    /**
     * A copy of the last loaded tag without id and position keys. It is merged into every save so
     * keys this class does not write still survive, and item installation replaces it with an
     * empty tag.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Holds the exception text that made the leaf inert, and is empty otherwise.
     */
    private String failure = "";
    private boolean inert;
    /**
     * Both flags start true, so the first installed server tick after creation repairs links and
     * evaluates power.
     */
    private boolean refreshPending = true;
    private boolean powerPending = true;
    /**
     * The desired open flag, which publish copies into the block state's OPEN property.
     */
    private boolean pendingOpen;
    private boolean projectionInverted;
    /**
     * Set by loadAdditional to the inert result, so the next server tick unregisters the stale
     * channel registration once.
     */
    private boolean registrationResetPending;
    private Direction projectionFacing;
    /**
     * Replaced only as a whole record, so a reader on another thread sees a visual, geometry and
     * collision that belong together. Readers copy the field into a local before they test it.
     */
    private volatile Publication publication;
    private Direction cachedItemFacing = Direction.NORTH;
    private boolean itemInstalled;
    /**
     * A one-shot stack set by prepareRecoveryDrop and cleared by takeRecoveryDrop.
     */
    private ItemStack forcedRecoveryDrop = ItemStack.EMPTY;
    /**
     * Built in access order (third argument true), so iteration starts at the least recently used
     * snapshot and eviction drops the oldest first. It is touched only inside the synchronized
     * collision method.
     */
    private static final Map<NativeTrapdoorGeometry.Snapshot, Collision> COLLISIONS = new LinkedHashMap<>(32, .75F, true);
    /**
     * The running sum of the cost of every cached entry, kept alongside COLLISIONS.
     */
    private static int collisionBytes;
    /**
     * This is 4,194,304 bytes. It caps the whole cache, each single entry, and the estimate for
     * each intermediate union.
     */
    private static final int COLLISION_BUDGET = 4 * 1024 * 1024;

    /**
     * Takes facing, half and open from the block state and default settings and links from an
     * empty tag. It then publishes a single-leaf projection, so the shape accessors work before
     * any load or group formation.
     */
    public NativeTrapdoorEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        projectionFacing = state.getValue(NativeTrapdoorBlock.FACING);
        projectionInverted = state.getValue(NativeTrapdoorBlock.HALF) == Half.TOP;
        pendingOpen = state.getValue(NativeTrapdoorBlock.OPEN);
        // Only the trapdoor block class reports diagonal; any other block counts as the
        // non-diagonal family.
        boolean diagonal = state.getBlock() instanceof NativeTrapdoorBlock block && block.diagonal();
        settings = NativeTrapdoorSettings.read(new CompoundTag(), diagonal);
        links = NativeTrapdoorLinks.read(new CompoundTag(), diagonal);
        publishSingle();
    }

    public void capturePlacementFluids(BlockState state) { fluidState.capturePlacement(state); }
    @Override public boolean openingFluidVolume() { return true; }
    /**
     * An inert leaf refuses fluid actions while it still answers the other fluid queries.
     */
    @Override public boolean fluidActionsAllowed() { return !inert; }
    @Override public net.minecraft.core.Direction[] fluidPlacementFaces() { return fluidState.placementFaces(); }
    @Override public BlockEntity fluidOwner() { return this; }
    @Override public NativeFluidSlots containedFluids() { return fluidState.slots(); }
    @Override public NativeFluidRegions fluidSurfaceRegions() { return fluidState.surfaceRegions(); }
    @Override public NativeFluidSlots.Snapshot effectiveFluidSnapshot() { return fluidState.effective(); }
    @Override public NativeFluidVolume fluidVolumeSnapshot() { return fluidState.volume(); }
    @Override public long fluidGeometryRevision() { return fluidState.revision(); }
    /**
     * Model data shares the fluid revision, so a fluid geometry change also invalidates the model
     * data.
     */
    @Override public long modelDataRevision() { return fluidState.revision(); }
    @Override public NativeFluidRenderSnapshot fluidRenderSnapshot() { return fluidState.render(); }
    @Override public void publishFluidRenderSnapshot(NativeFluidRenderSnapshot value) { fluidState.render(value); }
    @Override public void refreshFluidGeometry() { fluidState.refresh(); }
    @Override public int containedFluidSide(double x, double y, double z) { return fluidState.side(x, y, z); }
    @Override public void containedFluidsChanged() { fluidState.changed(); }
    @Override public ModelData getModelData() { return ModelData.builder().with(NativeFluidRenderSnapshot.DATA, fluidState.render()).build(); }
    public NativeTrapdoorSettings settings() { return settings; }
    @Override public NativeTrapdoorLinks links() { return links; }
    public boolean inert() { return inert; }
    /**
     * Returns null while inert or after a failed publish, because those paths clear publication.
     */
    public NativeTrapdoorVisual trapdoorVisual() { var state = publication; return state == null ? null : state.visual(); }
    public NativeTrapdoorGeometry.Snapshot geometry() { var state = publication; return state == null ? null : state.geometry(); }
    /**
     * An unpublished leaf collides as empty space instead of returning null.
     */
    public VoxelShape collisionShape() { var state = publication; return state == null ? Shapes.empty() : state.collision(); }
    @Override public BlockPos position() { return worldPosition; }
    @Override public boolean diagonal() { return settings.diagonal(); }
    @Override public boolean cover() { return settings.choices().cover; }
    @Override public int geometryPosition() { return settings.choices().position; }
    @Override public boolean sliding() { return settings.choices().sliding; }
    @Override public int trigger() { return settings.choices().trigger; }
    @Override public boolean open() { return pendingOpen; }
    /**
     * A non-diagonal leaf always reports false here, even when projectionInverted is set from a
     * TOP half.
     */
    public boolean inverted() { return diagonal() && projectionInverted; }
    public Direction facing() { return projectionFacing; }
    /**
     * Builds the tag stored on the dropped item. Facing is refreshed from the block state only
     * when the leaf can be offset or is in placement recovery and its chunk is already loaded;
     * otherwise the last cached facing is used. The same flag is passed to item().
     */
    public CompoundTag itemSettings() {
        boolean offset = canOffsetClosedLeaf() || placementRecovery();
        if (offset && level != null) {
            // Shifting by 4 gives the chunk coordinate for negative positions as well: x = -17
            // gives -2. getChunkNow never loads a chunk and returns null when it is absent.
            LevelChunk chunk = level.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
            BlockState state = chunk == null ? null : chunk.getBlockState(worldPosition);
            if (state != null && state.getBlock() instanceof NativeTrapdoorBlock) cachedItemFacing = state.getValue(NativeTrapdoorBlock.FACING);
        }
        return new NativeTrapdoorSettings(settings.choices(), settings.channels(), cachedItemFacing.get2DDataValue(), settings.hingeSide(), settings.rotationFlipped(), diagonal()).item(offset);
    }
    /**
     * Inert leaves that did not come from placement recovery need the opaque recovery path.
     */
    public boolean opaqueRecoveryRequired() { return inert && !placementRecovery(); }
    /**
     * Returns a copy, so callers cannot change what the next save writes.
     */
    public CompoundTag recoverySnapshot() { return retained.copy(); }
    void prepareRecoveryDrop(ItemStack stack) { forcedRecoveryDrop = stack.copy(); }
    /**
     * A second call returns ItemStack.EMPTY, because the field is cleared before returning.
     */
    ItemStack takeRecoveryDrop() {
        var result = forcedRecoveryDrop;
        forcedRecoveryDrop = ItemStack.EMPTY;
        return result;
    }
    public boolean placementRecovery() { return inert && retained.getBoolean("TrapdoorPlacementRecovery"); }
    /**
     * Applies settings taken from an item and rejects the other trapdoor family. Links go back to
     * unlinked defaults, retained data and the inert state are cleared, and the leaf publishes
     * alone. scheduleRefresh lets the next server tick join it to neighbours.
     */
    public void installItemChoices(NativeTrapdoorSettings choices) {
        if (choices.diagonal() != diagonal()) throw new IllegalArgumentException("Trapdoor item family");
        settings = choices;
        projectionFacing = getBlockState().getValue(NativeTrapdoorBlock.FACING);
        projectionInverted = getBlockState().getValue(NativeTrapdoorBlock.HALF) == Half.TOP;
        pendingOpen = getBlockState().getValue(NativeTrapdoorBlock.OPEN);
        cachedItemFacing = Direction.from2DDataValue(choices.facing());
        // The default unlinked relation uses hinge 0.0625 and travel 0.9375. Its reference side is
        // NORTH for diagonal leaves and SOUTH otherwise, and the inverted flag follows the half
        // only for diagonal leaves.
        links = new NativeTrapdoorLinks(null, null, java.util.List.of(), .0625, .9375, diagonal() ? Direction.NORTH : Direction.SOUTH, false, diagonal() && projectionInverted, false, false, false);
        retained = new CompoundTag();
        inert = false;
        failure = "";
        itemInstalled = true;
        publishSingle();
        scheduleRefresh();
    }
    /**
     * Snapshots a full save while the leaf is still active, marks that snapshot as inert placement
     * recovery, then drops the projection. Later saves write only this snapshot, because
     * saveAdditional returns early for inert leaves. It needs a non-null level for the registry
     * access.
     */
    public void retainPlacementRecovery() {
        retained = saveWithoutMetadata(level.registryAccess());
        retained.putBoolean("TrapdoorPlacementRecovery", true);
        retained.putBoolean("TrapdoorInert", true);
        inert = true;
        publication = null;
    }
    boolean itemInstalled() { return itemInstalled; }
    /**
     * These formation setters change fields without publishing, so the formation code must call
     * publishFormation afterwards.
     */
    void formationSettings(NativeTrapdoorSettings value) { settings = value; }
    void formationFacing(Direction value) { projectionFacing = value; }
    /**
     * Publishes the formed tiles, then, when the first tile is on a server level, reports channel
     * changes for every installed tile inside one batch.
     */
    static void publishFormation(Collection<NativeTrapdoorEntity> tiles) {
        publish(tiles);
        if (!tiles.isEmpty()) {
            var first = tiles.iterator().next();
            if (first.level instanceof ServerLevel level) NativeRedstoneChannels.batch(level, () -> { for (var tile : tiles) if (tile.installed()) NativeRedstoneChannels.channelsChanged(tile); });
        }
    }
    /**
     * Runs power evaluation with the third argument true and only collects the affected leaves;
     * publishing is left to the caller.
     */
    static void formationPower(NativeTrapdoorEntity tile, Set<NativeTrapdoorEntity> changed) {
        for (var item : NativeTrapdoorLifecycle.evaluatePower(tile, tile.access(), true, item -> ((NativeTrapdoorEntity) item).localPower())) changed.add((NativeTrapdoorEntity) item);
    }
    /**
     * Only a lone, non-diagonal, active leaf with no partner, no square and no assembly can be
     * offset.
     */
    public boolean canOffsetClosedLeaf() {
        if (inert) return false;
        // The server computes the offset; clients use the published projection value when one was sent.
        if ((level == null || level.isClientSide) && projectedCanOffset != null) return projectedCanOffset;
        return !diagonal() && links.partner() == null && links.square() == null && links.assembly().isEmpty();
    }
    @Override public void installLinks(NativeTrapdoorLinks value) { links = value; }
    @Override public void installOpen(boolean value) { pendingOpen = value; }
    /**
     * True only when the leaf is active, has a level, is not removed, sits in a loaded chunk, and
     * that chunk maps this position to this exact object. A stale copy of the entity therefore
     * never counts as installed.
     */
    private boolean installed() { return !inert && level != null && !isRemoved() && loaded(level, worldPosition) && level.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4).getBlockEntities().get(worldPosition) == this; }
    public static boolean loaded(Level level, BlockPos position) { return level != null && level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null; }
    /**
     * Returns null for an unloaded chunk, a missing or non-trapdoor entity, a removed entity, or
     * an inert leaf. Inert leaves are therefore invisible to grouping and neighbour lookups.
     */
    public static NativeTrapdoorEntity at(Level level, BlockPos position) {
        if (!loaded(level, position)) return null;
        var tile = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4).getBlockEntities().get(position);
        return tile instanceof NativeTrapdoorEntity leaf && !leaf.isRemoved() && !leaf.inert ? leaf : null;
    }
    /**
     * Gives the lifecycle helper a view of neighbours that is bound to this leaf's level at call
     * time.
     */
    private NativeTrapdoorLifecycle.Loaded access() {
        return new NativeTrapdoorLifecycle.Loaded() {
            @Override public boolean loaded(BlockPos position) { return NativeTrapdoorEntity.loaded(level, position); }
            @Override public NativeTrapdoorLifecycle.Leaf leaf(BlockPos position) { return NativeTrapdoorEntity.at(level, position); }
        };
    }
    /**
     * A leaf that is not installed forms a group containing only itself.
     */
    public List<NativeTrapdoorEntity> group() {
        if (!installed()) return List.of(this);
        return NativeTrapdoorLifecycle.group(this, access()).stream().map(item -> (NativeTrapdoorEntity) item).toList();
    }
    /**
     * Only marks work to do; the next installed server tick performs it.
     */
    public void scheduleRefresh() { powerPending = true; refreshPending = true; }

    @Override
    public void onLoad() {
        // Registration is queued on the server rather than done here, and
        // beforeChannelRegistration then runs a tick first.
        super.onLoad();
        NativeTrapdoorTargets.add(this);
        fluidState.localChanged();
        scheduleRefresh();
        if (level != null && !level.isClientSide) NativeRedstoneChannels.queueRegistration(this);
    }

    @Override
    public void setRemoved() {
        NativeTrapdoorTargets.remove(this);
        NativeFluidWorld.removed(this);
        NativeRedstoneChannels.unregister(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        NativeTrapdoorTargets.remove(this);
        NativeFluidWorld.unloaded(this);
        NativeRedstoneChannels.unregister(this);
        super.onChunkUnloaded();
    }

    @Override public BlockEntity channelBlockEntity() { return this; }
    @Override public ChannelList getRedstoneChannels() { return settings.channels(); }
    @Override public boolean isChannelMemberActive() { return installed(); }
    /**
     * The channel argument is ignored, so every channel sees the same local redstone level, and 0
     * when not installed.
     */
    @Override public int localSignalLevel(int channel) { return installed() ? localPower() : 0; }
    /**
     * Any level above 0 counts as a signal. Links and the power flag change only when the signal
     * flips, so repeating the same level does nothing.
     */
    @Override public void setChannelLevel(int level) {
        boolean signal = level > 0;
        if (links.channelSignal() != signal) {
            links = links.power(signal, links.powerKnown(), links.lastPower());
            powerPending = true;
        }
    }

    /**
     * Resolves pending repair and power before the channel system registers this member.
     */
    @Override public void beforeChannelRegistration() { tickServer(); }

    public void tickServer() {
        // This runs before the installed() check because an inert leaf is never installed and
        // would return below. It unregisters once, only when the chunk really holds this object.
        if (registrationResetPending && level != null && !level.isClientSide && loaded(level, worldPosition)
                && level.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4)
                    .getBlockEntities().get(worldPosition) == this) {
            registrationResetPending = false;
            NativeRedstoneChannels.unregister(this);
        }
        // Pending flags stay set on clients and while the leaf is not installed, so the work waits
        // for an installed server tick.
        if (!installed() || level.isClientSide) return;
        Set<NativeTrapdoorEntity> changed = new LinkedHashSet<>();
        // Repair returns the leaves whose links changed, and the whole current group is added so
        // every member republishes its projection.
        if (refreshPending) {
            refreshPending = false;
            for (var item : NativeTrapdoorLifecycle.repair(this, access())) changed.add((NativeTrapdoorEntity) item);
            changed.addAll(group());
        }
        // Unlike the formation and configuration paths, the tick evaluates power with the third
        // argument false.
        if (powerPending) {
            powerPending = false;
            for (var item : NativeTrapdoorLifecycle.evaluatePower(this, access(), false, item -> ((NativeTrapdoorEntity) item).localPower())) changed.add((NativeTrapdoorEntity) item);
        }
        publish(changed);
    }

    private int localPower() { return NativeLoadedRedstonePower.level(level, worldPosition); }

    /**
     * 64.0 is a squared distance, so the player's eyes may be up to 8 blocks from the block
     * centre. A player exactly 8 blocks away still passes.
     */
    public boolean usable(Player player) { return installed() && player.level() == level && player.isAlive() && !player.isSpectator() && player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5) <= 64.0 && level.mayInteract(player, worldPosition) && player.mayUseItemAt(worldPosition, Direction.UP, player.getMainHandItem()); }
    /**
     * Server only. Every group member must be installed and allow the player at the hit face, so
     * one protected member blocks the whole group.
     */
    public boolean canUse(Player player, Direction hit) {
        if (!installed() || level.isClientSide || player.level() != level || !player.isAlive() || player.isSpectator() || player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5) > 64.0) return false;
        for (var item : group()) if (!item.installed() || !level.mayInteract(player, item.worldPosition) || !player.mayUseItemAt(item.worldPosition, hit, player.getMainHandItem())) return false;
        return true;
    }
    public boolean requestOpen(Player player, boolean value) { return requestOpen(player, value, Direction.UP); }
    public boolean requestOpen(Player player, boolean value, Direction hit) {
        if (!canUse(player, hit)) return false;
        requestOpen(value); return true;
    }
    /**
     * Sets the same desired state on each group member and lets publish write OPEN to the block
     * states and play the open or close event.
     */
    public void requestOpen(boolean value) { if (!installed() || level.isClientSide) return; var changed = group(); for (var item : changed) item.pendingOpen = value; publish(changed); }
    /**
     * Requires a server level, the server thread, open redstone channels and an installed leaf.
     */
    public final boolean copiedAvailable() { return level instanceof ServerLevel server && server.getServer().isSameThread() && NativeRedstoneChannels.open(server) && installed(); }
    /**
     * Throws when unavailable. The snapshot uses the current projection facing rather than the
     * stored settings facing.
     */
    public final NativeCopifierTrapdoorEdit.State copiedState() {
        if (!copiedAvailable()) throw new IllegalArgumentException("Unavailable copied Trapdoor leaf");
        var value = new NativeTrapdoorSettings(settings.choices(), settings.channels(), facing().get2DDataValue(), settings.hingeSide(), settings.rotationFlipped(), diagonal());
        return new NativeCopifierTrapdoorEdit.State(value, canOffsetClosedLeaf());
    }
    /**
     * First checks that the edit applies to this leaf. It then prepares a plan for every group
     * member and returns false before any field changes if one member is unavailable, not
     * permitted or rejected, so the edit is all or nothing. Only this leaf's plan is prepared with
     * the third argument true.
     */
    public final boolean configureCopied(CompoundTag values, Player actor) {
        if (!copiedAvailable() || actor == null || actor.level() != level || !actor.isAlive() || actor.isSpectator()) return false;
        try {
            if (!NativeCopifierTrapdoorEdit.prepare(copiedState(), values, true).applicable()) return false;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        var changed = group();
        var plans = new LinkedHashMap<NativeTrapdoorEntity, NativeCopifierTrapdoorEdit.Plan>();
        for (var item : changed) {
            if (!item.copiedAvailable() || !level.mayInteract(actor, item.worldPosition) || !actor.mayUseItemAt(item.worldPosition, Direction.UP, actor.getMainHandItem())) return false;
            try { plans.put(item, NativeCopifierTrapdoorEdit.prepare(item.copiedState(), values, item == this)); }
            catch (IllegalArgumentException ignored) { return false; }
        }
        for (var entry : plans.entrySet()) {
            var item = entry.getKey(); var plan = entry.getValue();
            // Unpairing clears partner, square and assembly before the new settings apply.
            if (plan.unpair()) item.links = item.links.relations(null, null, java.util.List.of());
            item.settings = plan.state().settings();
            item.projectionFacing = Direction.from2DDataValue(item.settings.facing());
            // Power is re-evaluated explicitly after channel re-registration below, so the tick
            // must not repeat it.
            item.powerPending = false;
        }
        publish(changed);
        // The cast holds because copiedAvailable already required a ServerLevel.
        var server = (ServerLevel) level;
        NativeRedstoneChannels.batch(server, () -> { for (var item : changed) NativeRedstoneChannels.channelsChanged(item); });
        // The second publish covers both the edited leaves and any leaf whose power result
        // changed.
        Set<NativeTrapdoorEntity> visual = new LinkedHashSet<>(changed);
        for (var item : changed)
            for (var visualChange : NativeTrapdoorLifecycle.evaluatePower(item, access(), true, value -> ((NativeTrapdoorEntity) value).localPower()))
                visual.add((NativeTrapdoorEntity) visualChange);
        publish(visual);
        return true;
    }
    public int groupOpening() { return NativeTrapdoorFormation.opening(this, group()); }
    public boolean configure(Player player, NativeTrapdoorSettings value) { return configure(player, value, inverted(), null); }
    public boolean configure(Player player, NativeTrapdoorSettings value, boolean inverted, Direction direction) { return configure(player, value, inverted, direction, -1); }
    /**
     * Rejects null settings, an invalid or negative texture, the other family, a leaf that is not
     * installed, and clients. Every member must be usable by the player. The shorter overloads
     * pass opening -1.
     */
    public boolean configure(Player player, NativeTrapdoorSettings value, boolean inverted, Direction direction, int opening) {
        if (value == null || value.choices().texture < 0 || !ModernFinishCatalog.validChoice(value.choices().texture) || value.diagonal() != diagonal() || !installed() || level.isClientSide) return false;
        var changed = group();
        if (changed.stream().anyMatch(item -> !item.usable(player))) return false;
        NativeTrapdoorFormation.setOpening(this, changed, opening);
        // Inversion toggles only for diagonal leaves, and only when the requested flag differs
        // from this leaf's current one.
        boolean invert = diagonal() && inverted() != inverted;
        for (var item : changed) {
            var choices = value.choices();
            // Cover survives only on a member that can be offset or already has cover. For
            // example, a linked leaf without cover gets cover=false even when cover=true was
            // requested.
            boolean cover = choices.cover && item.canOffsetClosedLeaf() || item.cover() && choices.cover;
            if (cover != choices.cover) choices = new TrapdoorData(choices.texture, choices.position, choices.rawLayout, choices.trigger, choices.tileTexture, cover, choices.sliding, choices.intoWall, choices.overSurface);
            // Moving a diagonal leaf into or out of position 2 breaks its existing relations.
            if (item.diagonal() && item.geometryPosition() == 2 != (choices.position == 2)) item.links = item.links.relations(null, null, java.util.List.of());
            if (invert) item.projectionInverted = !item.projectionInverted;
            // A new facing applies only to horizontal directions and to members that can be
            // offset.
            if (direction != null && direction.getAxis().isHorizontal() && item.canOffsetClosedLeaf()) item.projectionFacing = direction;
            // Hinge side and rotation flip come from the request only for this leaf; every other
            // member keeps its own.
            item.settings = new NativeTrapdoorSettings(choices, value.channels(), item.facing().get2DDataValue(),
                    item == this ? value.hingeSide() : item.settings.hingeSide(),
                    item == this ? value.rotationFlipped() : item.settings.rotationFlipped(), diagonal());
            item.powerPending = false;
        }
        publish(changed);
        if (level instanceof ServerLevel server) NativeRedstoneChannels.batch(server, () -> { for (var item : changed) NativeRedstoneChannels.channelsChanged(item); });
        Set<NativeTrapdoorEntity> visual = new LinkedHashSet<>(changed);
        for (var item : changed)
            for (var visualChange : NativeTrapdoorLifecycle.evaluatePower(item, access(), true, value2 -> ((NativeTrapdoorEntity) value2).localPower()))
                visual.add((NativeTrapdoorEntity) visualChange);
        publish(visual);
        return true;
    }

    /**
     * Expands the tiles to their full groups and prepares every projection before installing any.
     * A leaf whose preparation throws becomes inert while the rest still publish. Block states are
     * then written with UPDATE_KNOWN_SHAPE only. Client updates and neighbour shape updates follow
     * in a second pass, once every state in the set is in place.
     */
    private static void publish(Collection<NativeTrapdoorEntity> tiles) {
        if (tiles.isEmpty()) return;
        Set<NativeTrapdoorEntity> all = new LinkedHashSet<>(tiles);
        for (var tile : tiles) all.addAll(tile.group());
        Map<NativeTrapdoorEntity, Publication> prepared = new LinkedHashMap<>();
        for (var tile : all) if (!tile.inert) {
            try { prepared.put(tile, tile.prepareProjection(tile.resolveVisual(tile.group()))); }
            catch (RuntimeException invalid) { tile.inert = true; tile.failure = invalid.toString(); tile.publication = null; }
        }
        prepared.forEach((tile, value) -> tile.publication = value);
        // Fluid refresh and target registration run for inert tiles too, because they loop over
        // the whole set.
        for (var tile : all) { tile.fluidState.refresh(); tile.fluidState.localChanged(); NativeTrapdoorTargets.add(tile); }
        Map<NativeTrapdoorEntity, BlockState> old = new LinkedHashMap<>();
        for (var tile : all) {
            if (tile.inert) continue;
            var before = tile.getBlockState();
            // HALF is TOP for a diagonal leaf when projectionInverted is set, and for a
            // non-diagonal leaf when it is at position 2.
            var desired = before.setValue(NativeTrapdoorBlock.OPEN, tile.pendingOpen)
                .setValue(NativeTrapdoorBlock.FACING, tile.facing())
                .setValue(NativeTrapdoorBlock.HALF, ((tile.diagonal() ? tile.projectionInverted : tile.geometryPosition() == 2) ? Half.TOP : Half.BOTTOM));
            old.put(tile, before);
            // The block is written only when a property actually differs.
            if (tile.level != null && !before.equals(desired)) tile.level.setBlock(tile.worldPosition, desired, Block.UPDATE_KNOWN_SHAPE);
        }
        for (var entry : old.entrySet()) {
            var tile = entry.getKey(); var before = entry.getValue(); var after = tile.getBlockState();
            // Every published tile is marked changed and sent to clients, even when its state did
            // not change.
            tile.setChanged();
            if (tile.level == null) continue;
            tile.level.sendBlockUpdated(tile.worldPosition, before, after, Block.UPDATE_CLIENTS);
            if (!before.equals(after)) {
                // The state was set without shape updates, so neighbours are
                // notified here once the whole group is coherent.
                for (Direction side : Direction.values()) {
                    BlockPos neighbour = tile.worldPosition.relative(side);
                    if (loaded(tile.level, neighbour)) {
                        tile.level.neighborShapeChanged(side.getOpposite(), after, neighbour, tile.worldPosition,
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE, Block.UPDATE_LIMIT);
                    }
                }
            }
            // The sound event plays only when the OPEN property really changed, and pendingOpen
            // picks which event id is used.
            if (before.getValue(NativeTrapdoorBlock.OPEN) != after.getValue(NativeTrapdoorBlock.OPEN)) tile.level.levelEvent(null, tile.pendingOpen ? 1037 : 1036, tile.worldPosition, 0);
        }
    }

    public static VoxelShape localCollisionShape(NativeTrapdoorGeometry.Snapshot geometry) { return collision(geometry); }
    /**
     * Static and synchronized because the cache is shared by every leaf. A snapshot equal to a
     * cached one reuses its shape. Each box is clipped to the unit cell, and boxes outside it or
     * only touching it are dropped: x -0.5..0.25 becomes 0..0.25, while x 1..1.5 is skipped
     * because minX < 1 fails.
     */
    private static synchronized VoxelShape collision(NativeTrapdoorGeometry.Snapshot geometry) {
        Collision exact = COLLISIONS.get(geometry);
        if (exact != null) return exact.shape();
        ArrayList<AABB> boxes = new ArrayList<>(geometry.collisionCount());
        for (int index = 0; index < geometry.collisionCount(); index++) {
            AABB box = geometry.collision(index);
            if (box.maxX > 0 && box.minX < 1 && box.maxY > 0 && box.minY < 1 && box.maxZ > 0 && box.minZ < 1)
                boxes.add(new AABB(Math.max(0, box.minX), Math.max(0, box.minY), Math.max(0, box.minZ),
                    Math.min(1, box.maxX), Math.min(1, box.maxY), Math.min(1, box.maxZ)));
        }
        VoxelShape shape;
        try {
            shape = union(boxes, 0, boxes.size());
        } catch (IllegalStateException invalid) {
            // Keep the exception type and report the surface that was rejected.
            throw new IllegalStateException("Trapdoor local collision union boxes=" + boxes.size()
                + " bounds=" + geometry.bounds(), invalid);
        }
        // The cost adds the snapshot's retained bytes, the shape's estimated retained bytes and a
        // fixed 128 for the entry.
        int cost = geometry.retainedBytes() + NativeVoxelShapes.retainedCost(shape, boxes.size()) + 128;
        // An entry larger than the whole budget throws instead of being cached, and publish then
        // turns the leaf inert.
        if (cost > COLLISION_BUDGET) throw new IllegalStateException("Trapdoor collision snapshot exceeds retained budget");
        COLLISIONS.put(geometry, new Collision(shape, cost));
        collisionBytes += cost;
        // Eviction starts at the least recently used entry. The new entry is last and its cost is
        // within budget, so the loop always stops before removing it.
        var iterator = COLLISIONS.entrySet().iterator();
        while (collisionBytes > COLLISION_BUDGET && iterator.hasNext()) {
            collisionBytes -= iterator.next().getValue().cost;
            iterator.remove();
        }
        return shape;
    }

    /**
     * Joins boxes by recursive halving, so an n-box list is nested only about log2(n) deep. Before
     * each join it estimates the result size: merged coordinate counts per axis, one bit per cell,
     * plus 16 bytes per coordinate and a fixed 14,000. For 10 coordinates per axis that is 1000
     * bits, or 125 bytes + 480 + 14,000 = 14,605.
     */
    private static VoxelShape union(java.util.List<AABB> boxes, int offset, int limit) {
        if (offset == limit) return Shapes.empty();
        if (limit - offset == 1) return Shapes.create(boxes.get(offset));
        int split = (offset + limit) >>> 1;
        VoxelShape first = union(boxes, offset, split);
        VoxelShape second = union(boxes, split, limit);
        // Estimate the memory of the joined voxel shape before the join is attempted.
        long xs = mergedCoordinates(first, second, Direction.Axis.X);
        long ys = mergedCoordinates(first, second, Direction.Axis.Y);
        long zs = mergedCoordinates(first, second, Direction.Axis.Z);
        long words = xs * ys * zs;
        long retained = 14_000L + 16L * (xs + ys + zs) + (words + 7) / 8;
        if (retained > COLLISION_BUDGET) throw new IllegalStateException("Trapdoor native union exceeds checked voxel budget");
        // The unoptimized join skips per-step simplification; the estimate above has already
        // bounded its size.
        return Shapes.joinUnoptimized(first, second, BooleanOp.OR);
    }

    /**
     * Merges the two ascending coordinate lists and counts distinct values within a 1e-7
     * tolerance, taking from the first list on near ties. For [0, 0.5, 1] and [0, 0.25, 1] the
     * merge gives 0, 0, 0.25, 0.5, 1, 1, which counts 4.
     */
    private static int mergedCoordinates(VoxelShape first, VoxelShape second, Direction.Axis axis) {
        DoubleList a = first.getCoords(axis), b = second.getCoords(axis);
        int i = 0, j = 0, count = 0;
        double previous = Double.NaN;
        while (i < a.size() || j < b.size()) {
            double value = i < a.size() && (j >= b.size()
                || a.getDouble(i) < b.getDouble(j) + 1.0E-7) ? a.getDouble(i++) : b.getDouble(j++);
            if (count == 0 || previous < value - 1.0E-7) {
                previous = value;
                count++;
            }
        }
        return count;
    }

    /**
     * Reuses the previous geometry when pose and open flag are equal, and the previous collision
     * when that geometry object is the same one, so neither a new snapshot nor a cache lookup is
     * needed. collision() may throw on budget limits.
     */
    private Publication prepareProjection(NativeTrapdoorVisual visual) {
        var previous = publication;
        var geometry = previous != null && previous.visual().pose().equals(visual.pose()) && previous.visual().open() == visual.open()
            ? previous.geometry() : NativeTrapdoorGeometry.snapshot(visual.pose(), visual.open());
        return new Publication(visual, geometry, previous != null && previous.geometry() == geometry ? previous.collision() : collision(geometry));
    }

    private void installProjection(NativeTrapdoorVisual visual) {
        publication = prepareProjection(visual);
        fluidState.localChanged();
        NativeTrapdoorTargets.add(this);
    }

    /**
     * Resolves a one-leaf visual without neighbour lookups, so cover overhang keeps its default.
     * Any failure makes the leaf inert instead of leaving an old projection.
     */
    private void publishSingle() {
        try { installProjection(resolveVisual(java.util.List.of(this), false)); }
        catch (RuntimeException invalid) { inert = true; failure = invalid.toString(); publication = null; }
    }

    /**
     * The reference is the lowest member by BlockPos ordering (y, then z, then x), or this leaf
     * when the list is empty. A higher member marks the group as bent when an odd number of these
     * hold: member inverted, member facing opposite the reference, reference inverted. The outside
     * is the reference facing, flipped when reference inversion and bend differ.
     */
    private Direction outside(java.util.List<NativeTrapdoorEntity> members) {
        var reference = members.stream().min(Comparator.comparing(BlockEntity::getBlockPos)).orElse(this);
        boolean bent = false;
        for (var member : members) if (member.worldPosition.getY() > reference.worldPosition.getY()
            && member.inverted() ^ member.facing() == reference.facing().getOpposite() != reference.inverted()) bent = true;
        return (reference.inverted() ^ bent) ? reference.facing().getOpposite() : reference.facing();
    }

    /**
     * Only entities with no level may be projected as carried items, and neighbour lookups are
     * disabled for them.
     */
    public NativeTrapdoorVisual carriedVisual(java.util.List<NativeTrapdoorEntity> members) { if (level != null || members.stream().anyMatch(item -> item.level != null)) throw new IllegalStateException("Carried Trapdoor projection requires detached members"); return resolveVisual(members, false); }
    private NativeTrapdoorVisual resolveVisual(java.util.List<NativeTrapdoorEntity> members) { return resolveVisual(members, true); }
    /**
     * Non-diagonal leaves take turn from link order. Hinge and travel default to 0.0625 and 0.9375
     * unless an assembly supplies them.
     */
    private NativeTrapdoorVisual resolveVisual(java.util.List<NativeTrapdoorEntity> members, boolean loadedNeighbours) {
        boolean turn = links.reverse(), closedTurn = turn;
        int lift = 1;
        double hinge = links.assembly().isEmpty() ? .0625 : links.hinge(), travel = links.assembly().isEmpty() ? .9375 : links.travel(), overhang = .0625;
        if (diagonal()) {
            // Except at position 2, a diagonal group of two or more must contain only diagonal
            // members.
            if (geometryPosition() != 2 && members.size() >= 2) for (var member : members) if (!member.diagonal()) throw new IllegalArgumentException("Mixed diagonal relation");
            // Hinge side 0 follows the link order; rotationFlipped inverts the chosen side.
            boolean sideTurn = settings.hingeSide() == 0 ? links.reverse() : settings.hingeSide() == 2;
            closedTurn = sliding() ? links.reverse() : sideTurn ^ settings.rotationFlipped();
            turn = closedTurn;
            if (!sliding() && geometryPosition() != 2 && members.size() >= 2)
                turn = sideTurn ^ this.inverted() != (facing() == outside(members).getOpposite()) ^ settings.rotationFlipped();
            // A sliding diagonal leaf in a group lifts -1 when it faces the group's outside, and 1
            // otherwise.
            if (sliding() && geometryPosition() != 2 && members.size() >= 2) lift = facing() == outside(members) ? -1 : 1;
            // An explicit hinge side on a non-sliding leaf puts the hinge at 0.9375 for side 2 and
            // 0.0625 otherwise; otherwise it follows link order or the assembly hinge.
            hinge = !sliding() && settings.hingeSide() != 0 ? settings.hingeSide() == 2 ? .9375 : .0625
                : links.assembly().isEmpty() ? (links.reverse() ? .9375 : .0625) : links.hinge();
        }
        // Overhang drops to 0 when a matching cover leaf three blocks ahead faces back toward this
        // one. A leaf facing north at z=10 checks z=7 for a south-facing cover.
        if (loadedNeighbours && cover() && level != null) {
            var neighbour = at(level, worldPosition.relative(facing(), 3));
            if (neighbour != null && neighbour.cover() && neighbour.diagonal() == diagonal() && neighbour.geometryPosition() == geometryPosition() && neighbour.facing() == facing().getOpposite()) overhang = 0;
        }
        boolean split = false;
        // Closed non-diagonal assemblies of more than one leaf use the group motion. Leaves are
        // indexed along one axis from the lowest coordinate. For leaves at 4..6, count is 3 and
        // the leaf at 5 has index 1 = 3/2, so it is the split centre; an even count never splits.
        if (!diagonal() && !links.assembly().isEmpty() && members.size() > 1 && NativeTrapdoorFormation.opening(this, members) == 0) {
            boolean x = facing().getAxis() == Direction.Axis.X;
            int lowest = members.stream().mapToInt(tile -> x ? tile.position().getX() : tile.position().getZ()).min().orElseThrow();
            int highest = members.stream().mapToInt(tile -> x ? tile.position().getX() : tile.position().getZ()).max().orElseThrow();
            int leaf = (x ? position().getX() : position().getZ()) - lowest;
            int count = highest - lowest + 1;
            var motion = new TrapdoorGroupMotion(0, leaf, count);
            hinge = motion.hinge;
            travel = motion.travel;
            split = (count & 1) != 0 && leaf == count / 2;
        }
        var pose = new TrapdoorLeafPose(diagonal(), geometryPosition(), NativeTrapdoorGeometry.turns(facing()), inverted(),
            sliding(), cover(), settings.choices().overSurface, settings.choices().intoWall, turn, closedTurn, lift, hinge, travel, overhang, split);
        // The u/v artwork frame maps world axes by facing. Tall diagonal leaves use world y for v,
        // and otherwise v is the horizontal axis that u does not use.
        boolean tall = diagonal() && geometryPosition() != 2, wide = facing().getAxis() == (diagonal() ? Direction.Axis.Z : Direction.Axis.X);
        double ox = wide ? worldPosition.getX() : worldPosition.getZ(), oy = tall ? worldPosition.getY() : wide ? worldPosition.getZ() : worldPosition.getX();
        // Bounds start as this leaf's own unit square and grow by member offsets. A three-wide row
        // centred on this leaf gives u from -1 to 2.
        double minU = 0, minV = 0, maxU = 1, maxV = 1; int joins = 0;
        for (var member : members) {
            double u = (wide ? member.worldPosition.getX() : member.worldPosition.getZ()) - ox;
            double v = (tall ? member.worldPosition.getY() : wide ? member.worldPosition.getZ() : member.worldPosition.getX()) - oy;
            minU = Math.min(minU, u); minV = Math.min(minV, v); maxU = Math.max(maxU, u + 1); maxV = Math.max(maxV, v + 1);
            var memberFrame = ModernFinishCatalog.entry(member.settings.choices().texture).frame();
            // Each bordered neighbour directly beside this leaf sets one bit: 1 for u=-1, 2 for
            // u=1, 4 for screen v=-1, 8 for screen v=1. Tall leaves negate v, so the member above
            // sets bit 4. Corner members and members with a negative texture or no bordered frame
            // add nothing.
            if (member != this && member.settings.choices().texture >= 0 && memberFrame != null && memberFrame.border()) {
                double screenV = tall ? -v : v;
                if (screenV == 0) {
                    if (u == -1) joins |= 1;
                    else if (u == 1) joins |= 2;
                }
                if (u == 0) {
                    if (screenV == -1) joins |= 4;
                    else if (screenV == 1) joins |= 8;
                }
            }
        }
        // Cover leaves replace the group bounds with one unit square shifted along the facing by 1
        // plus the overhang, inward when sliding. Facing +x with overhang 0.0625 and not sliding
        // gives u 1.0625..2.0625 and v 0..1.
        if (cover()) {
            double inset = (sliding() ? -1 : 1) * overhang;
            minU = (wide ? facing().getStepX() : facing().getStepZ()) * (1 + inset);
            minV = (wide ? facing().getStepZ() : facing().getStepX()) * (1 + inset);
            maxU = minU + 1; maxV = minV + 1;
        }
        return new NativeTrapdoorVisual(settings, pose, new NativeTrapdoorVisual.ArtworkBounds(minU, minV, maxU, maxV), joins, pendingOpen);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        forcedRecoveryDrop = ItemStack.EMPTY;
        retained = tag.copy();
        for (String key : java.util.List.of("id", "x", "y", "z")) retained.remove(key);
        try {
            NativePlatformComponents.requireSupported(tag, registries);
            boolean diagonal = getBlockState().getBlock() instanceof NativeTrapdoorBlock block && block.diagonal();
            var choices = NativeTrapdoorSettings.read(tag, diagonal);
            var nextLinks = NativeTrapdoorLinks.read(tag, diagonal);
            // NaN or infinite hinge and travel values are rejected before they can reach geometry.
            if (!Double.isFinite(nextLinks.hinge()) || !Double.isFinite(nextLinks.travel())) throw new IllegalArgumentException("Nonfinite Trapdoor motion");
            boolean nextInert = tag.getBoolean("TrapdoorInert");
            // A projection in the tag is read before fields change, and readProjection uses the
            // newly read settings.
            var restored = !nextInert && tag.contains("TrapdoorProjection", Tag.TAG_COMPOUND) ? readProjection(choices, tag.getCompound("TrapdoorProjection")) : null;
            if (!nextInert) try (var platform = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(tag.copy(), registries);
                platform.requireSuccessful();
            }
            fluidState.read(tag.copy(), registries);
            settings = choices;
            cachedItemFacing = Direction.from2DDataValue(settings.facing());
            links = nextLinks;
            projectionFacing = getBlockState().getValue(NativeTrapdoorBlock.FACING);
            projectionInverted = getBlockState().getValue(NativeTrapdoorBlock.HALF) == Half.TOP;
            pendingOpen = getBlockState().getValue(NativeTrapdoorBlock.OPEN);
            // The offset flag counts only when a projection came with it, as it does in
            // getUpdateTag.
            projectedCanOffset = tag.contains("TrapdoorProjection", Tag.TAG_COMPOUND) ? tag.getBoolean("CanOffsetClosedLeaf") : null;
            itemInstalled = false;
            inert = nextInert; failure = "";
            if (!inert) {
                // A received projection is installed as it is; without one, the leaf computes its
                // own single-leaf projection.
                if (restored != null) installProjection(restored);
                else publishSingle();
            }
            if (inert) {
                publication = null;
                fluidState.disable();
                NativeTrapdoorTargets.remove(this);
            } else NativePlatformComponents.forgetLoadedFields(retained);
            registrationResetPending = inert;
        } catch (RuntimeException invalid) {
            inert = true; registrationResetPending = true; failure = invalid.toString(); publication = null; fluidState.disable(); NativeTrapdoorTargets.remove(this);
        }
        scheduleRefresh();
        fluidState.localChanged();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Retained data is merged first, so every value written below replaces a stale copy. An
        // inert leaf stops after the platform clear and saves only what it retained.
        tag.merge(retained.copy());
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        tag.merge(itemSettings());
        // The cover facing key is kept only for leaves that can be offset.
        if (!canOffsetClosedLeaf()) tag.remove("TrapdoorCoverFacing");
        links.write(tag);
        if (diagonal()) { tag.putBoolean("DiagonalInverted", inverted()); tag.putInt("DiagonalFacing", facing().get2DDataValue()); }
        tag.putInt("TrapdoorSchema", 1);
        fluidState.write(tag);
    }
    /**
     * An inert or unpublished leaf sends only the inert flag. Otherwise the client receives
     * settings, the offset flag, the projection and public fluid data, which its loadAdditional
     * turns into a restored projection and projectedCanOffset.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        var projection = trapdoorVisual();
        if (inert || projection == null) { tag.putBoolean("TrapdoorInert", true); return tag; }
        tag.merge(itemSettings());
        tag.putBoolean("CanOffsetClosedLeaf", canOffsetClosedLeaf());
        tag.put("TrapdoorProjection", writeProjection(projection));
        fluidState.writePublic(tag, registries);
        return tag;
    }

    /**
     * Pose fields derived from settings (family, position, sliding, cover, surface and wall flags)
     * are not written, because readProjection rebuilds them from settings. The keys must stay in
     * step with readProjection.
     */
    private static CompoundTag writeProjection(NativeTrapdoorVisual visual) {
        var tag = new CompoundTag();
        var pose = visual.pose();
        tag.putBoolean("SplitCenter", pose.splitCenter);
        tag.putBoolean("Inverted", pose.inverted);
        tag.putBoolean("Reverse", pose.reverse);
        tag.putBoolean("ClosedReverse", pose.closedReverse);
        tag.putInt("Turns", pose.turns);
        tag.putInt("Lift", pose.lift);
        tag.putDouble("Hinge", pose.hinge);
        tag.putDouble("Travel", pose.travel);
        tag.putDouble("Overhang", pose.overhang);
        tag.putInt("Joins", visual.frameJoins());
        tag.putBoolean("Open", visual.open());
        tag.putDouble("MinU", visual.artwork().minU()); tag.putDouble("MinV", visual.artwork().minV());
        tag.putDouble("MaxU", visual.artwork().maxU()); tag.putDouble("MaxV", visual.artwork().maxV());
        return tag;
    }

    /**
     * Missing keys read back as 0 or false through the CompoundTag getters, so a partial tag still
     * builds a visual.
     */
    private static NativeTrapdoorVisual readProjection(NativeTrapdoorSettings settings, CompoundTag tag) {
        var data = settings.choices();
        var pose = new TrapdoorLeafPose(settings.diagonal(), data.position, tag.getInt("Turns"), tag.getBoolean("Inverted"),
            data.sliding, data.cover, data.overSurface, data.intoWall, tag.getBoolean("Reverse"), tag.getBoolean("ClosedReverse"),
            tag.getInt("Lift"), tag.getDouble("Hinge"), tag.getDouble("Travel"), tag.getDouble("Overhang"), tag.getBoolean("SplitCenter"));
        return new NativeTrapdoorVisual(settings, pose, new NativeTrapdoorVisual.ArtworkBounds(tag.getDouble("MinU"), tag.getDouble("MinV"), tag.getDouble("MaxU"), tag.getDouble("MaxV")), tag.getInt("Joins"), tag.getBoolean("Open"));
    }

    /**
     * The packet is built from getUpdateTag, so clients receive the same projection data.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Groups the three values published together in the volatile field.
     */
    private record Publication(NativeTrapdoorVisual visual, NativeTrapdoorGeometry.Snapshot geometry, VoxelShape collision) {}
    /**
     * A cached shape and the cost that collisionBytes added for it, so eviction can subtract that
     * exact cost.
     */
    private record Collision(VoxelShape shape, int cost) {}
}
