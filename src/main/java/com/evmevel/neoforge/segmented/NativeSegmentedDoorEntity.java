/*
 * Acts as the block entity for one cell of a segmented door. Each cell sits in a grid of columns,
 * each column hanging below a root cell. A cell holds its own configuration, its place in the grid
 * (offset below the root, height, column index and count) and the current motion (target, start
 * tick, duration, starting pose). Server ticks first run deferred refresh and power work, then let
 * the root settle a finished motion. Changes go through `publish`, which scans the neighbouring
 * cells, derives window layouts and gives each cell an immutable `Publication` before marking it
 * dirty and sending block updates. Fluids are handled by `NativeSegmentedFluids`, and NBT load,
 * save and sync keep values clamped and fall back to an inert cell when a tag cannot be read.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.copifier.NativeCopifierSegmentedEdit;
import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.SegmentedWindowLayout;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedCellArtwork;
import com.evmevel.tiles.MaterialChoicePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class NativeSegmentedDoorEntity extends BlockEntity implements NativeChannelMember, ContainedFluidHost {
    /**
     * Upper bound for `height` and for `topOffset` + 1 when a saved tag is clamped in
     * `loadAdditional`.
     */
    public static final int MAX_HEIGHT = 32;
    /**
     * Upper bound for `columns` when loading; `column` is clamped to one less than this.
     */
    public static final int MAX_COLUMNS = 32;
    NativeSegmentedDoorSettings settings = NativeSegmentedDoorSettings.DEFAULT;
    /**
     * Copy of the last loaded tag without id, position, component and attachment keys.
     * `saveAdditional` merges it back so keys this class never writes survive a round trip.
     */
    CompoundTag retained = new CompoundTag();
    /**
     * Set when `loadAdditional` fails. While set, `at` skips the cell, fluid actions are refused,
     * the update tag is empty and save writes only the retained keys.
     */
    boolean inert;
    /**
     * Both pending flags start true, so the first server tick after creation runs a column refresh
     * and a power refresh.
     */
    boolean refreshPending = true;
    boolean powerPending = true;
    /**
     * Last channel level seen by `setChannelLevel`, reduced to on (level > 0) or off.
     */
    boolean channelSignal;
    ChannelList channels = ChannelList.EMPTY;
    /**
     * Number of blocks down from the column's root; 0 marks the root, and `root()` looks the root
     * up with `above(topOffset)`.
     */
    int topOffset;
    int height = 1;
    /**
     * Index of this cell's column within `columns`; loading rejects a value that is not below
     * `columns`.
     */
    int column;
    int columns = 1;
    int ticksPerSection = 10;
    /**
     * -1 means no explicit texture; `validTexture` always accepts -1.
     */
    int texture = -1;
    /**
     * Length of the current motion in ticks; `pose` divides by at least 1, so 0 cannot divide by
     * zero.
     */
    int duration = 1;
    boolean targetOpen;
    boolean localRedstone = true;
    boolean signalOpens = true;
    boolean formed;
    boolean configured;
    /**
     * Pose at the start of the motion, in [0, 1]; `pose` moves it toward 1 when `targetOpen` is
     * set and toward 0 otherwise.
     */
    double from;
    long started;
    /**
     * Compared in `handleUpdateTag` to drop an update that is older than the state already held
     * for the same identity.
     */
    long sequence;
    /**
     * Random for a new cell and replaced by the saved value on load, so sync updates can be
     * matched to the same door state.
     */
    UUID identity = UUID.randomUUID();
    UUID motionIdentity;
    /**
     * Replaced as a whole record, and volatile, so a reader on another thread sees either the old
     * or the new publication, never a mix.
     */
    private volatile Publication publication;
    private volatile NativeSegmentedTerrainSnapshot.ClientProjection clientTerrain =
            NativeSegmentedTerrainSnapshot.ClientProjection.EMPTY;
    /**
     * No-op by default; it is only called for client-side levels, from `notifyClientPublication`.
     */
    private static volatile Consumer<NativeSegmentedDoorEntity> clientObserver = ignored -> {
    };

    public static void clientObserver(Consumer<NativeSegmentedDoorEntity> observer) {
        clientObserver = Objects.requireNonNull(observer);
    }

    public final NativeSegmentedTerrainSnapshot.ClientProjection clientTerrain() {
        return this.clientTerrain;
    }

    public final void clientTerrain(NativeSegmentedTerrainSnapshot.ClientProjection next) {
        // Only a server level is refused; a cell with no level yet may still take a projection.
        if (this.level != null && !this.level.isClientSide()) {
            throw new IllegalStateException("Segmented terrain flags are client-only");
        }
        this.clientTerrain = Objects.requireNonNull(next);
    }

    private void notifyClientPublication() {
        if (this.level != null && this.level.isClientSide()) {
            clientObserver.accept(this);
        }
    }

    public NativeSegmentedDoorEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) type, pos, state);
        // Gives the cell a publication straight away so `publication()` is never null. Field
        // initializers such as `fluidState` have already run by this point.
        publishLocal();
    }

    SegmentedCellArtwork cellArtwork = SegmentedCellArtwork.INHERITED;

    public final SegmentedCellArtwork cellArtwork() {
        return this.cellArtwork;
    }

    public final int effectiveTexture() {
        return this.cellArtwork.effective(this.texture);
    }

    /**
     * A present key that is not an int (NBT type 3) throws, which makes a load inert. A missing
     * key means the cell inherits the door texture.
     */
    private void readCellArtwork(CompoundTag tag) {
        String key = "SegmentedCellTexture";
        if (tag.contains(key) && !tag.contains(key, 3)) {
            throw new IllegalArgumentException("Invalid segment artwork type");
        }
        this.cellArtwork = tag.contains(key)
                ? SegmentedCellArtwork.explicit(tag.getInt(key), NativeSegmentedDoorEntity::validTexture)
                : SegmentedCellArtwork.INHERITED;
    }

    /**
     * The key must be removed when not overridden, because `saveAdditional` merges the retained
     * tag first and an old override would otherwise come back.
     */
    private void writeCellArtwork(CompoundTag tag) {
        String key = "SegmentedCellTexture";
        if (this.cellArtwork.overridden) {
            tag.putInt(key, this.cellArtwork.choice);
        } else {
            tag.remove(key);
        }
    }

    public final NativeSegmentedDoorSettings settings() {
        return this.settings;
    }

    public final int topOffset() {
        return this.topOffset;
    }

    public final int height() {
        return this.height;
    }

    public final int column() {
        return this.column;
    }

    public final int columnsCount() {
        return this.columns;
    }

    public final int ticksPerSection() {
        return this.ticksPerSection;
    }

    public final int texture() {
        return this.texture;
    }

    public final int duration() {
        return this.duration;
    }

    public final long sequence() {
        return this.sequence;
    }

    public final long started() {
        return this.started;
    }

    public final double initialPose() {
        return this.from;
    }

    public final boolean targetOpen() {
        return this.targetOpen;
    }

    public final boolean formed() {
        return this.formed;
    }

    public final boolean configured() {
        return this.configured;
    }

    public final boolean localRedstone() {
        return this.localRedstone;
    }

    public final boolean signalOpens() {
        return this.signalOpens;
    }

    public final boolean inert() {
        return this.inert;
    }

    public final Publication publication() {
        return this.publication;
    }

    final NativeSegmentedFluids fluidState = new NativeSegmentedFluids(this);

    public final void stopFluids() {
        this.fluidState.update(true);
    }

    public final void capturePlacementFluids(BlockState previous) {
        this.fluidState.capturePlacement(previous);
    }

    @Override
    public boolean fluidActionsAllowed() {
        return !this.inert;
    }

    @Override
    public boolean openingFluidVolume() {
        return !this.inert;
    }

    /**
     * Offers the back face first, then the front face, both taken from the block's facing.
     */
    @Override
    public Direction[] fluidPlacementFaces() {
        return new Direction[]{this.facing().getOpposite(), this.facing()};
    }

    @Override
    public BlockEntity fluidOwner() {
        return this;
    }

    @Override
    public NativeFluidSlots containedFluids() {
        return this.fluidState.slots();
    }

    @Override
    public NativeFluidRegions fluidSurfaceRegions() {
        return this.fluidState.surfaceRegions();
    }

    @Override
    public NativeFluidSlots.Snapshot effectiveFluidSnapshot() {
        return this.fluidState.effective();
    }

    @Override
    public NativeFluidVolume fluidVolumeSnapshot() {
        return this.fluidState.volume();
    }

    @Override
    public long fluidGeometryRevision() {
        return this.fluidState.revision();
    }

    @Override
    public long modelDataRevision() {
        return this.fluidState.modelRevision();
    }

    @Override
    public NativeFluidRenderSnapshot fluidRenderSnapshot() {
        return this.fluidState.render();
    }

    @Override
    public void publishFluidRenderSnapshot(NativeFluidRenderSnapshot snapshot) {
        this.fluidState.render(snapshot);
    }

    @Override
    public void refreshFluidGeometry() {
        this.fluidState.refresh();
    }

    @Override
    public int containedFluidSide(double x, double y, double z) {
        return this.fluidState.side(x, y, z);
    }

    @Override
    public void containedFluidsChanged() {
        this.fluidState.changed();
    }

    /**
     * When no client terrain projection has been staged (identity check against `EMPTY`), an
     * unstaged snapshot is built from this cell's own facing, texture, offset, height and
     * settings.
     */
    @Override
    public ModelData getModelData() {
        NativeSegmentedTerrainSnapshot terrain = this.clientTerrain.terrain();
        if (terrain == NativeSegmentedTerrainSnapshot.EMPTY) {
            terrain = NativeSegmentedTerrainSnapshot.unstaged(
                    this.facing(), this.texture, this.topOffset, this.height, this.settings);
        }
        return ModelData.builder()
                .with(NativeFluidRenderSnapshot.DATA, this.fluidState.render())
                .with(NativeSegmentedTerrainSnapshot.DATA, terrain)
                .build();
    }

    /**
     * Falls back to NORTH when the current block state has no FACING property, for example while
     * the block is being replaced.
     */
    public Direction facing() {
        return this.getBlockState().hasProperty(NativeSegmentedDoorBlock.FACING)
                ? this.getBlockState().getValue(NativeSegmentedDoorBlock.FACING) : Direction.NORTH;
    }

    /**
     * Returns null when the level is missing, the chunk is not loaded, the block entity is another
     * type, removed or inert. Callers can therefore treat a non-null result as a live door cell.
     */
    public static NativeSegmentedDoorEntity at(Level level, BlockPos pos) {
        if (level == null || !level.hasChunkAt(pos)) return null;
        var raw = level.getBlockEntity(pos);
        return raw instanceof NativeSegmentedDoorEntity tile && !tile.isRemoved() && !tile.inert ? tile : null;
    }

    /**
     * Off-thread access is only refused for server levels. The final identity check makes a stale
     * instance that has been replaced in the world report false.
     */
    boolean installed() {
        if (this.level instanceof ServerLevel server && !server.getServer().isSameThread()) {
            throw new IllegalStateException("Segmented world access requires server thread");
        }
        return !this.inert && this.level != null && !this.isRemoved()
                && this.level.hasChunkAt(this.worldPosition)
                && this.level.getBlockEntity(this.worldPosition) == this;
    }

    /**
     * A neighbour counts only if it is the same block and faces the same way; a door of another
     * kind or rotation beside it is ignored.
     */
    NativeSegmentedDoorEntity neighbor(Direction side) {
        NativeSegmentedDoorEntity other = at(this.level, this.worldPosition.relative(side));
        return other != null && other.getBlockState().getBlock() == this.getBlockState().getBlock()
                && other.facing() == this.facing() ? other : null;
    }

    /**
     * Falls back to this cell when the root position holds no live door cell, so callers always
     * get a non-null entity.
     */
    public NativeSegmentedDoorEntity root() {
        NativeSegmentedDoorEntity other = this.topOffset == 0
                ? this : at(this.level, this.worldPosition.above(this.topOffset));
        return other == null ? this : other;
    }

    /**
     * Linear interpolation over the motion, with the progress clamped to [0, 1]. Example: from 0,
     * target open, started 100, duration 40, game time 120, partial 0 gives t = 0.5 and pose 0.5.
     * Before `started` the result is `from`; after the end it is the target.
     */
    public double pose(double partial) {
        double time = this.level == null ? 0.0 : this.level.getGameTime();
        double t = Math.max(0.0, Math.min(1.0, (time - this.started + partial)
                / Math.max(1, this.duration)));
        return this.from + ((this.targetOpen ? 1 : 0) - this.from) * t;
    }

    public void scheduleRefresh() {
        this.refreshPending = true;
        this.powerPending = true;
    }

    /**
     * Publishes again now that the level is set, because the visible flag in `project` needs a
     * level. Channel registration is queued only on the server.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        this.publishLocal();
        NativeSegmentedTargets.add(this);
        this.fluidState.loaded();
        this.scheduleRefresh();
        if (this.level != null && !this.level.isClientSide()) {
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    /**
     * Unregisters before the base removal; the observer is told afterwards so it sees the cell
     * already marked removed.
     */
    @Override
    public void setRemoved() {
        NativeSegmentedTargets.remove(this);
        NativeFluidWorld.removed(this);
        NativeRedstoneChannels.unregister(this);
        super.setRemoved();
        this.notifyClientPublication();
    }

    @Override
    public void onChunkUnloaded() {
        NativeSegmentedTargets.remove(this);
        NativeFluidWorld.unloaded(this);
        NativeRedstoneChannels.unregister(this);
        super.onChunkUnloaded();
        this.notifyClientPublication();
    }

    /**
     * Order matters: geometry is refreshed before power, so power is computed for the current
     * column, and motion is settled after both.
     */
    public void tickServer() {
        if (!this.installed() || this.level.isClientSide()) return;
        if (this.refreshPending) {
            this.refreshPending = false;
            this.refreshColumn();
        }
        if (this.powerPending) {
            this.powerPending = false;
            NativeSegmentedDoorLifecycle.refreshPower(this);
        }
        // Only the root settles a motion, once its duration has elapsed and `from` is not yet at
        // the target. Example: target open, from 0.3, started 100, duration 40 makes every column
        // member's `from` 1.0 at game time 140. That makes the condition false, so `publishMotion`
        // runs once per motion.
        if (this.topOffset == 0 && this.from != (this.targetOpen ? 1 : 0) && this.level.getGameTime() - this.started >= this.duration) {
            List<NativeSegmentedDoorEntity> all = NativeSegmentedDoorLifecycle.columnMembers(this);
            for (NativeSegmentedDoorEntity t : all) {
                t.from = this.targetOpen ? 1.0 : 0.0;
            }
            publishMotion(all);
        }
        this.fluidState.tick();
    }

    public void refreshColumn() {
        NativeSegmentedDoorLifecycle.refreshColumn(this);
    }

    public List<NativeSegmentedDoorEntity> roots() {
        return NativeSegmentedDoorLifecycle.roots(this);
    }

    /**
     * Reads the target from the root so that clicking any cell flips the whole column the same
     * way.
     */
    public void toggle(Player player) {
        this.operate(player, !this.root().targetOpen);
    }

    public void operate(Player player, boolean open) {
        NativeSegmentedDoorLifecycle.operate(this, player, open);
    }

    /**
     * Only this cell's artwork changes, but all members are republished. Neighbouring cells'
     * window joins depend on each cell's effective texture through `joined` in `publish`.
     */
    public void configureCellTexture(Player player, int choice, boolean inherit) {
        SegmentedCellArtwork next = inherit
                ? SegmentedCellArtwork.INHERITED
                : SegmentedCellArtwork.explicit(choice, NativeSegmentedDoorEntity::validTexture);
        List<NativeSegmentedDoorEntity> all = NativeSegmentedDoorLifecycle.members(NativeSegmentedDoorLifecycle.roots(this));
        NativeSegmentedDoorLifecycle.permissions(this, player, all);
        this.cellArtwork = next;
        this.configured = true;
        publish(all);
    }

    /**
     * Does not republish; the caller must publish for the change to reach the visuals.
     */
    void clearCellArtwork() {
        this.cellArtwork = SegmentedCellArtwork.INHERITED;
    }

    /**
     * Same call as `configurePart` except the final flag is false here and true there.
     */
    public void configureAll(Player player, ChannelList next, int ticks, boolean local, boolean opens, int texture,
                             NativeSegmentedDoorSettings settings) {
        NativeSegmentedDoorLifecycle.configure(this, player, next, ticks, local, opens, texture, settings, false);
    }

    public void configurePart(Player player, ChannelList next, int ticks, boolean local, boolean opens, int texture,
                              NativeSegmentedDoorSettings settings) {
        NativeSegmentedDoorLifecycle.configure(this, player, next, ticks, local, opens, texture, settings, true);
    }

    static void publish(List<NativeSegmentedDoorEntity> all) {
        publish(all, false);
    }

    static void publishMotion(List<NativeSegmentedDoorEntity> all) {
        publish(all, true);
    }

    /**
     * Works in four passes over `all`: build every publication, then update fluids, then mark
     * dirty, then send updates. By the time any block update or observer runs, every member
     * already holds its new publication.
     */
    private static void publish(List<NativeSegmentedDoorEntity> all, boolean rootsOnly) {
        if (all.isEmpty()) return;
        NativeSegmentedDoorEntity first = all.get(0).root();
        // The grid is anchored at column 0 of the root's row, found by stepping left by the first
        // root's `column`.
        Direction right = first.facing().getClockWise();
        BlockPos origin = first.getBlockPos().relative(right, -first.column);
        Map<BlockPos, NativeSegmentedDoorEntity> grid = new HashMap<>();
        // Only cells that exist, are live and face the same way enter the grid, so gaps read as
        // null cells below.
        for (int x = 0; x < first.columns; x++) {
            for (int row = 0; row < first.height; row++) {
                BlockPos pos = origin.relative(right, x).below(row);
                NativeSegmentedDoorEntity t = at(first.level, pos);
                if (t != null && t.facing() == first.facing()) grid.put(pos, t);
            }
        }
        SegmentedWindowLayout[] layouts = SegmentedWindowLayout.derive(first.columns, first.height, new SegmentedWindowLayout.Cells() {
            // Layout `y` counts from the bottom, while world rows count down from the top, hence
            // `height - 1 - y`.
            private NativeSegmentedDoorEntity cell(int x, int y) {
                return grid.get(origin.relative(right, x).below(first.height - 1 - y));
            }

            @Override
            public boolean joined(int x, int y) {
                NativeSegmentedDoorEntity t = this.cell(x, y);
                // A cell joins its neighbours only with no gate in its effective artwork (gate <
                // 0) and both the window and join settings enabled.
                return t != null && NativeSegmentedArtwork.gate(t.effectiveTexture()) < 0
                        && t.settings.window && t.settings.join;
            }

            @Override
            public int shape(int x, int y) {
                NativeSegmentedDoorEntity t = this.cell(x, y);
                return t == null ? -1 : t.settings.shape;
            }

            @Override
            public int facing(int x, int y) {
                NativeSegmentedDoorEntity t = this.cell(x, y);
                return t == null ? -1 : t.facing().get3DDataValue();
            }
        });
        for (NativeSegmentedDoorEntity t : all) {
            List<Integer> artwork = new ArrayList<>();
            List<NativeSegmentedDoorSettings> rows = new ArrayList<>();
            List<SegmentedWindowLayout> windows = new ArrayList<>();
            NativeSegmentedDoorEntity owner = t.root();
            for (int row = 0; row < t.height; row++) {
                // Rows are read down from this cell's own root. A missing cell falls back to this
                // cell's settings and texture, so each list still has exactly `height` entries.
                NativeSegmentedDoorEntity part = grid.get(owner.getBlockPos().below(row));
                rows.add(part != null ? part.settings : t.settings);
                artwork.add(part != null ? part.effectiveTexture()
                        : t.effectiveTexture());
                // Layouts are stored row-major from the bottom. Example: 3 columns, height 2,
                // column 1, top row 0 gives (2 - 1 - 0) * 3 + 1 = 4. An index outside the array
                // falls back to a single-cell layout.
                int at = (t.height - 1 - row) * first.columns + t.column;
                windows.add(at >= 0 && at < layouts.length ? layouts[at]
                        : SegmentedWindowLayout.SINGLE);
            }
            t.publication = t.project(rows, windows, artwork);
        }
        for (NativeSegmentedDoorEntity t : all) {
            t.fluidState.localChanged();
            t.refreshFluidGeometry();
            // For motion publications every member gets the motion change, but only roots send
            // block updates in the last pass.
            if (rootsOnly) t.fluidState.motionChanged();
        }
        for (NativeSegmentedDoorEntity t : all) {
            t.setChanged();
        }
        for (NativeSegmentedDoorEntity t : all) {
            if (!rootsOnly || t.topOffset == 0) t.publicationChanged();
        }
    }

    /**
     * Flag 3 notifies neighbours and sends the change to clients; old and new states are the same,
     * so only the block entity data is resynced.
     */
    protected void publicationChanged() {
        this.notifyClientPublication();
        if (this.level != null) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * The visual is visible only for a formed, non-inert cell in a level. The motion records the
     * pose at the current tick with no partial tick.
     */
    private Publication project(List<NativeSegmentedDoorSettings> rows, List<SegmentedWindowLayout> windows,
                                List<Integer> artwork) {
        return new Publication(new NativeSegmentedVisual(
                this.columns, this.height, this.column, this.facing(), this.texture, this.settings, rows,
                windows, !this.inert && this.formed && this.level != null, false, false, false, false, artwork),
                new NativeSegmentedVisual.Motion(this.identity, this.motionIdentity, this.sequence,
                        this.targetOpen, this.pose(0.0), this.ticksPerSection, this.started, this.duration));
    }

    /**
     * Treats the cell as standalone: each row uses its own settings and texture with a single-cell
     * layout. It reads no level or neighbours, so it works in the constructor and during load.
     */
    void publishLocal() {
        List<Integer> artwork = new ArrayList<>();
        List<NativeSegmentedDoorSettings> rows = new ArrayList<>();
        List<SegmentedWindowLayout> windows = new ArrayList<>();
        for (int row = 0; row < this.height; row++) {
            rows.add(this.settings);
            artwork.add(this.effectiveTexture());
            windows.add(SegmentedWindowLayout.SINGLE);
        }
        this.publication = this.project(rows, windows, artwork);
        this.fluidState.localChanged();
        this.notifyClientPublication();
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    @Override
    public ChannelList getRedstoneChannels() {
        return this.channels;
    }

    /**
     * Only a change between on and off schedules a power refresh, on this cell and on its root;
     * repeated equal levels do nothing.
     */
    @Override
    public void setChannelLevel(int level) {
        boolean next = level > 0;
        if (this.channelSignal != next) {
            this.channelSignal = next;
            this.powerPending = true;
            this.root().powerPending = true;
        }
    }

    @Override
    public boolean isChannelMemberActive() {
        return !this.inert && NativeChannelMember.super.isChannelMemberActive();
    }

    /**
     * Accepts -1 or a custom choice outright. A catalog choice must be visible and either general
     * or in an accepted top-level category, taken before the first '/': "Doors/Wood" is checked as
     * "Doors".
     */
    public static boolean validTexture(int value) {
        if (value == -1 || MaterialChoicePolicy.isCustom(value)) return true;
        if (!ModernFinishCatalog.validChoice(value)) return false;
        var e = ModernFinishCatalog.option(value);
        String category = e.category();
        int separator = category.indexOf('/');
        if (separator >= 0) category = category.substring(0, separator);
        return e.visible() && (e.general() || category.equals("Doors")
                || category.equals("Double Doors") || category.equals("Frames") || category.equals("Frame"));
    }

    /**
     * Always writes the configured flag as true, so a cell that takes this tag counts as
     * configured.
     */
    public CompoundTag configuration() {
        CompoundTag tag = new CompoundTag();
        this.settings.write(tag);
        this.writeCellArtwork(tag);
        tag.putInt("SegmentedTexture", this.texture);
        tag.putInt("SegmentedSpeed", this.ticksPerSection);
        tag.putBoolean("SegmentedLocalRedstone", this.localRedstone);
        tag.putBoolean("SegmentedSignalOpens", this.signalOpens);
        tag.putBoolean("SegmentedConfigured", true);
        return tag;
    }

    /**
     * True only on the server thread, with redstone channels open for that level and this cell
     * installed.
     */
    public final boolean copiedAvailable() {
        return this.level instanceof ServerLevel server && server.getServer().isSameThread()
                && NativeRedstoneChannels.open(server) && this.installed();
    }

    public final NativeCopifierSegmentedEdit.State copiedState() {
        if (!this.copiedAvailable()) {
            throw new IllegalArgumentException("Unavailable copied Segmented Door section");
        }
        return new NativeCopifierSegmentedEdit.State(
                this.settings, this.channels, this.ticksPerSection, this.localRedstone,
                this.signalOpens, this.texture, this.cellArtwork);
    }

    /**
     * Every refusal returns false instead of throwing: a missing, dead or spectating actor,
     * another level, a lacking permission, a malformed or inapplicable plan, or a refused
     * configuration.
     */
    public final boolean configureCopied(CompoundTag values, Player actor) {
        if (!this.copiedAvailable() || actor == null || !actor.isAlive() || actor.isSpectator()
                || actor.level() != this.level || !this.level.mayInteract(actor, this.worldPosition)
                || !actor.mayUseItemAt(this.worldPosition, Direction.UP, actor.getMainHandItem())) {
            return false;
        }
        NativeCopifierSegmentedEdit.Plan plan;
        try {
            plan = NativeCopifierSegmentedEdit.prepare(this.copiedState(), values);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        if (!plan.applicable()) return false;
        NativeCopifierSegmentedEdit.State next = plan.state();
        if (plan.configuration()) {
            try {
                NativeSegmentedDoorLifecycle.configure(this, actor, next.channels(), next.ticks(),
                        next.local(), next.opens(), next.texture(), next.settings(), true, next.artwork());
            } catch (IllegalArgumentException refused) {
                return false;
            }
        } else {
            this.channels = next.channels();
            NativeRedstoneChannels.channelsChanged(this);
            this.setChanged();
            this.publicationChanged();
            this.powerPending = true;
            this.root().powerPending = true;
        }
        return true;
    }

    /**
     * Adds the channel list to the shared configuration keys for use as item data.
     */
    public CompoundTag itemSettings() {
        CompoundTag tag = this.configuration();
        tag.putIntArray("RedstoneChannels", this.channels.toArray());
        return tag;
    }

    /**
     * Publishes this cell only; neighbours are not republished here. A missing speed reads as 0
     * and clamps to 5; an invalid or missing texture becomes -1.
     */
    public void applyItemConfiguration(CompoundTag tag, ChannelList selected) {
        if (selected == null) throw new IllegalArgumentException("Missing channels");
        this.readCellArtwork(tag);
        this.settings = NativeSegmentedDoorSettings.read(tag);
        this.texture = tag.contains("SegmentedTexture", 3)
                && validTexture(tag.getInt("SegmentedTexture"))
                ? tag.getInt("SegmentedTexture") : -1;
        this.ticksPerSection = clamp(tag.getInt("SegmentedSpeed"), 5, 30);
        this.localRedstone = tag.getBoolean("SegmentedLocalRedstone");
        this.signalOpens = tag.getBoolean("SegmentedSignalOpens");
        this.channels = selected;
        this.configured = true;
        this.publishLocal();
    }

    public void configure(Player player, ChannelList next, int ticks, boolean local, boolean opens) {
        NativeSegmentedDoorLifecycle.configureLegacy(this, player, next, ticks, local, opens);
    }

    public void configureTexture(Player player, int choice) {
        NativeSegmentedDoorLifecycle.configureTexture(this, player, choice);
    }

    /**
     * Accepts the int-array UUID form, or the pair of Most/Least longs (type 99 matches any
     * numeric tag); otherwise returns the fallback.
     */
    private static java.util.UUID uuid(CompoundTag tag, String key, java.util.UUID fallback) {
        if (tag.hasUUID(key)) {
            return tag.getUUID(key);
        }
        return tag.contains(key + "Most", 99) && tag.contains(key + "Least", 99)
                ? new java.util.UUID(tag.getLong(key + "Most"), tag.getLong(key + "Least")) : fallback;
    }

    /**
     * Clears both forms before writing the long pair, so a value merged in from `retained` cannot
     * linger. A null value leaves no key at all.
     */
    private static void writeUuid(CompoundTag tag, String key, java.util.UUID value) {
        tag.remove(key);
        tag.remove(key + "Most");
        tag.remove(key + "Least");
        if (value == null) return;
        tag.putLong(key + "Most", value.getMostSignificantBits());
        tag.putLong(key + "Least", value.getLeastSignificantBits());
    }

    /**
     * Any runtime failure, including the placement-recovery flag and a column not below the column
     * count, makes the cell inert. Fields already assigned before the failing step keep their new
     * values; the fallback resets only geometry, settings and motion.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        this.retained = tag.copy();
        for (String key : List.of("id", "x", "y", "z",
                "components", "NeoForgeData", "neoforge:attachments")) {
            this.retained.remove(key);
        }
        try {
            if (tag.getBoolean("SegmentedPlacementRecovery")) {
                throw new IllegalArgumentException("Unfinished Segmented placement recovery");
            }
            super.loadAdditional(tag, registries);
            this.fluidState.read(tag, registries);
            this.readCellArtwork(tag);
            this.settings = NativeSegmentedDoorSettings.read(tag);
            this.topOffset = clamp(tag.getInt("SegmentedTopOffset"), 0, MAX_HEIGHT - 1);
            this.height = clamp(tag.getInt("SegmentedHeight"), 1, MAX_HEIGHT);
            this.column = clamp(tag.getInt("SegmentedColumn"), 0, MAX_COLUMNS - 1);
            this.columns = clamp(tag.getInt("SegmentedColumns"), 1, MAX_COLUMNS);
            if (this.column >= this.columns) throw new IllegalArgumentException("Invalid Segmented span");
            // An absent speed defaults to 10 ticks; any value is clamped into 5..30.
            this.ticksPerSection = clamp(tag.contains("SegmentedSpeed") ? tag.getInt("SegmentedSpeed") : 10, 5, 30);
            this.texture = tag.contains("SegmentedTexture", 3)
                    && validTexture(tag.getInt("SegmentedTexture"))
                    ? tag.getInt("SegmentedTexture") : -1;
            this.targetOpen = tag.getBoolean("SegmentedOpen");
            // Local redstone and signal-opens default to true when the keys are absent, unlike the
            // other booleans, which default to false.
            this.localRedstone = !tag.contains("SegmentedLocalRedstone") || tag.getBoolean("SegmentedLocalRedstone");
            this.signalOpens = !tag.contains("SegmentedSignalOpens") || tag.getBoolean("SegmentedSignalOpens");
            this.formed = tag.getBoolean("SegmentedFormed");
            this.configured = tag.getBoolean("SegmentedConfigured");
            this.from = tag.getDouble("SegmentedFrom");
            // A NaN or infinite pose becomes 0 and is then clamped into [0, 1].
            if (!Double.isFinite(this.from)) this.from = 0.0;
            this.from = Math.max(0.0, Math.min(1.0, this.from));
            this.started = tag.getLong("SegmentedStarted");
            this.sequence = Math.max(0L, tag.getLong("SegmentedSequence"));
            // Duration is clamped into 1..960 ticks, which keeps `pose` finite.
            this.duration = clamp(tag.getInt("SegmentedDuration"), 1, 960);
            this.identity = uuid(tag, "SegmentedIdentity", this.identity);
            this.motionIdentity = uuid(tag, "SegmentedMotion", null);
            this.channels = readChannels(tag);
            this.inert = false;
            this.publishLocal();
        } catch (RuntimeException failed) {
            this.inert = true;
            this.formed = false;
            this.settings = NativeSegmentedDoorSettings.LEGACY;
            this.column = 0;
            this.topOffset = 0;
            this.columns = 1;
            this.height = 1;
            this.from = 0.0;
            this.sequence = 0;
            this.duration = 1;
            this.publishLocal();
        }
        // Runs for both outcomes, so the next server tick re-derives the column and power either
        // way.
        this.scheduleRefresh();
    }

    /**
     * A missing or malformed channel array yields an empty list instead of failing the whole load.
     */
    private static ChannelList readChannels(CompoundTag tag) {
        if (!tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
            return ChannelList.EMPTY;
        }
        try {
            return ChannelList.of(tag.getIntArray("RedstoneChannels"));
        } catch (IllegalArgumentException malformed) {
            return ChannelList.EMPTY;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The retained tag is merged first, and current values then overwrite it. An inert cell stops
     * after the merge, so it writes back what it read, without the stripped keys.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.merge(this.retained);
        if (this.inert) return;
        NativeSegmentedDoorSettings.Saved original = new NativeSegmentedDoorSettings.Saved(this.retained);
        // When settings are unchanged from those last loaded, the saved form is kept as it was
        // read; otherwise the edited form is written.
        tag.merge(this.settings.same(original.settings)
                ? original.unchanged() : original.edited(this.settings));
        // Column index and count are written only for non-legacy settings.
        if (!this.settings.same(NativeSegmentedDoorSettings.LEGACY)) {
            tag.putInt("SegmentedColumn", this.column);
            tag.putInt("SegmentedColumns", this.columns);
        }
        tag.putInt("SegmentedTopOffset", this.topOffset);
        tag.putInt("SegmentedHeight", this.height);
        tag.putInt("SegmentedSpeed", this.ticksPerSection);
        this.writeCellArtwork(tag);
        if (this.texture >= 0) tag.putInt("SegmentedTexture", this.texture);
        else tag.remove("SegmentedTexture");
        tag.putBoolean("SegmentedOpen", this.targetOpen);
        tag.putBoolean("SegmentedLocalRedstone", this.localRedstone);
        tag.putBoolean("SegmentedSignalOpens", this.signalOpens);
        tag.putBoolean("SegmentedFormed", this.formed);
        tag.putBoolean("SegmentedConfigured", this.configured);
        tag.putDouble("SegmentedFrom", this.from);
        tag.putLong("SegmentedStarted", this.started);
        tag.putLong("SegmentedSequence", this.sequence);
        tag.putInt("SegmentedDuration", this.duration);
        writeUuid(tag, "SegmentedIdentity", this.identity);
        writeUuid(tag, "SegmentedMotion", this.motionIdentity);
        tag.putIntArray("RedstoneChannels", this.channels.toArray());
        this.fluidState.write(tag);
    }

    /**
     * Sends an empty tag for an inert cell. Fluids use the public writer, and the retained keys
     * are not sent.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (this.inert) return tag;
        this.writeCellArtwork(tag);
        this.settings.write(tag);
        tag.putInt("SegmentedColumn", this.column);
        tag.putInt("SegmentedColumns", this.columns);
        tag.putInt("SegmentedTopOffset", this.topOffset);
        tag.putInt("SegmentedHeight", this.height);
        tag.putInt("SegmentedSpeed", this.ticksPerSection);
        tag.putInt("SegmentedTexture", this.texture);
        tag.putBoolean("SegmentedLocalRedstone", this.localRedstone);
        tag.putBoolean("SegmentedSignalOpens", this.signalOpens);
        tag.putBoolean("SegmentedConfigured", this.configured);
        tag.putIntArray("RedstoneChannels", this.channels.toArray());
        tag.putBoolean("SegmentedOpen", this.targetOpen);
        tag.putBoolean("SegmentedFormed", this.formed);
        tag.putDouble("SegmentedFrom", this.from);
        tag.putLong("SegmentedStarted", this.started);
        tag.putLong("SegmentedSequence", this.sequence);
        tag.putInt("SegmentedDuration", this.duration);
        writeUuid(tag, "SegmentedIdentity", this.identity);
        writeUuid(tag, "SegmentedMotion", this.motionIdentity);
        this.fluidState.writePublic(tag, registries);
        return tag;
    }

    /**
     * Drops an update only for the same identity with a lower sequence; an equal sequence is
     * applied again. The client then republishes the whole column so neighbours' layouts follow.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        java.util.UUID incoming = uuid(tag, "SegmentedIdentity", null);
        if (incoming != null && incoming.equals(this.identity)
                && tag.getLong("SegmentedSequence") < this.sequence) {
            return;
        }
        this.loadWithComponents(tag, registries);
        if (this.level != null && this.level.isClientSide() && !this.inert) {
            publish(NativeSegmentedDoorLifecycle.columnMembers(this));
        }
    }

    /**
     * Routes packets through `handleUpdateTag` so they get the same staleness check.
     */
    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        this.handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Pairs the static visual with the motion snapshot; `publish` and `publishLocal` replace it as
     * a whole.
     */
    public record Publication(NativeSegmentedVisual visual, NativeSegmentedVisual.Motion motion) {
    }
}
