/*
 * Block entity for one cell of a 3×3 large door. Each cell stores its column and row relative to
 * an anchor cell at 0,0, and several anchors can be joined into a group led by one door. A cell
 * that finds a root rebuilds its fluid pose from the leader's cached geometry and binds to the
 * leader's root publication. It also publishes its own visual, which largeVisual() merges lazily
 * with the leader's newest root model. Saved data holds the cell role and an optional seated gear
 * arm, and a signature of control inputs decides whether publication must rerun the power update.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.credentials.NativeDoorCredentialService;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.fluid.NativeOpeningFluidRegions;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearSeatedSection;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class NativeLargeDoorEntity extends NativeProgrammableDoorEntity {
    /**
     * Set by assign and by loading; loading clears it when the stored column or row lies outside
     * 0..2, which keeps such a cell from counting as an anchor.
     */
    private boolean assigned;
    /**
     * Chooses the row axis passed to NativeLargeDoorLifecycle, and makes fluid faces DOWN and UP
     * instead of the block facing.
     */
    private boolean horizontal;
    private boolean join;
    private int column;
    private int row;
    /**
     * The join flag only counts on the anchor; a non-anchor cell with join set still reports false
     * here.
     */
    public final boolean joinEnabled() {
        return this.isAnchor() && this.join;
    }

    final void setJoin(boolean join) {
        this.join = join;
    }

    @Override
    protected void writeItemChoices(CompoundTag tag) {
        // Only the enabled case writes the key, so an absent LargeDoorJoin means joining is off.
        if (this.joinEnabled()) tag.putBoolean("LargeDoorJoin", true);
    }

    final void resolveJoinedAssembly() {
        // Replaces the default one-door projection; columns and rows count whole 3×3 doors in the
        // group, and column and row give this door's place among them.
        LargeDoorJoin.Group<NativeLargeDoorEntity> group = NativeLargeDoorJoins.group(this);
        this.joined = new JoinProjection(group.anchor, group.columns, group.rows, group.column, group.row);
    }

    final void refreshJoinedAssembly() {
        // Only the anchor walks its cells, and power is recomputed on the server only, before the
        // cells refresh.
        if (this.level == null || !this.isAnchor()) return;
        if (!this.level.isClientSide) NativeLargeDoorLifecycle.updatePower(this);
        Direction face = this.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        for (int x = 0; x < 3; ++x) for (int y = 0; y < 3; ++y) {
            BlockPos pos = NativeLargeDoorLifecycle.cell(this.worldPosition, face, this.horizontal, x, y);
            // A cell is touched only if it is loaded and points back to this anchor, so cells of a
            // neighbouring door are left alone; each one rebuilds its fluid geometry, queues a
            // fluid update and requests new model data.
            if (NativeLargeDoorLifecycle.loaded(this.level, pos) && this.level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part && part.anchorPos().equals(this.worldPosition)) {
                part.refreshFluidGeometry();
                NativeFluidWorld.queue(part);
                part.requestModelDataUpdate();
            }
        }
    }

    public final boolean rendersAssembly() {
        // True only for an anchor that leads its join group; with the default projection a lone
        // anchor is its own leader.
        return this.isAnchor() && this.joined.leader() == this;
    }

    public NativeLargeDoorEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, true, false);
        // The effective fluids start as the stored ones, and the first visual uses the cell's own
        // position as anchor with no geometry, which resolves to HALF UPPER.
        this.effective = this.containedFluids().snapshot();
        this.publishProjection(this.settings(), state, pos, null);
    }

    public final void assign(BlockPos anchor) { this.assign(anchor, false); }

    public final void assign(BlockPos anchor, boolean horizontal) {
        this.horizontal = horizontal;
        Direction front = this.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        // Column is the distance from the anchor along the facing's counter-clockwise side, and
        // row is the distance along the axis rows() picks; both are set before the isAnchor check
        // below, which reads them.
        this.column = NativeLargeDoorLifecycle.distance(anchor, this.worldPosition, front.getCounterClockWise());
        this.row = NativeLargeDoorLifecycle.distance(anchor, this.worldPosition, NativeLargeDoorLifecycle.rows(front, horizontal));
        this.assigned = true;
        NativeLargeDoorTargets.add(this);
        // Only the anchor, and only on the server, registers redstone channels.
        if (this.level != null && !this.level.isClientSide && this.isAnchor()) {
            NativeRedstoneChannels.queueRegistration(this);
        }
        // Published without geometry, so the cell shows HALF UPPER until refreshFluidGeometry
        // supplies one.
        this.publishProjection(this.settings(), this.getBlockState(), anchor, null);
        NativeFluidWorld.queue(this);
        this.setChanged();
    }

    public final boolean isHorizontal() { return this.horizontal; }
    public final boolean isAnchor() { return this.assigned && this.column == 0 && this.row == 0; }
    public final int column() { return this.column; }
    public final int row() { return this.row; }
    public final BlockPos anchorPos() {
        // Without a level, or once the block is no longer a large door block, the cell is its own
        // anchor; otherwise it steps back by -column and -row, so a cell at column 2, row 1
        // returns the position two columns and one row back.
        return this.level == null || !(this.getBlockState().getBlock() instanceof NativeLargeDoorBlock) ? this.worldPosition : NativeLargeDoorLifecycle.cell(this.worldPosition, this.getBlockState().getValue(NativeLargeDoorBlock.FACING), this.horizontal, -this.column, -this.row);
    }

    private static final String SEATED_ARM = "NativeSeatedArm";
    private NativeGearSeatedSection seatedArm;
    /**
     * Raw tag kept when a stored arm could not be read, so that a save writes it back untouched.
     */
    private Tag retainedSeatedArm;

    final NativeGearSeatedSection seatedArm() {
        return this.seatedArm;
    }

    final boolean retainedSeatedArm() {
        return this.retainedSeatedArm != null;
    }

    final void seatArm(NativeGearSeatedSection arm) {
        // Installing an arm, even null, drops any retained receipt, so the next save writes only
        // the live section or no arm at all.
        this.seatedArm = arm;
        this.retainedSeatedArm = null;
        this.setChanged();
    }

    public final boolean holdsArmSection(NativeGearEntity tile) {
        return this.seatedArm != null && this.seatedArm.belongsTo(tile);
    }

    /**
     * Used for both saves and client update tags, so both sides get the same role; when join is
     * off the key is removed rather than written as false.
     */
    private void writeRole(CompoundTag tag) {
        tag.putBoolean("LargeDoorAssigned", this.assigned);
        tag.putInt("LargeDoorColumn", this.column);
        tag.putInt("LargeDoorRow", this.row);
        if (this.horizontal) tag.putBoolean("LargeDoorHorizontal", true);
        if (this.joinEnabled()) tag.putBoolean("LargeDoorJoin", true);
        else tag.remove("LargeDoorJoin");
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Data without a schema marker predates large doors being stored as hinged, non-sliding doors.
        if (!tag.contains("SpaceDoorSchema") && this.getBlockState().getBlock() instanceof NativeLargeDoorBlock) {
            // The copy leaves the caller's tag unchanged, and the forced values reach the
            // superclass load as sliding off with schema 2.
            tag = tag.copy();
            tag.putBoolean("SpaceDoorSliding", false);
            tag.putInt("SpaceDoorSchema", 2);
        }
        // Both arm fields are cleared first, so a reload without the key keeps no arm from an
        // earlier load.
        this.seatedArm = null;
        this.retainedSeatedArm = null;
        if (tag.contains(SEATED_ARM)) {
            Tag receipt = tag.get(SEATED_ARM);
            try {
                // A value that is not a compound is handled like a failed read and ends in the
                // retained branch.
                if (!(receipt instanceof CompoundTag section)) throw new IllegalArgumentException("Invalid seated arm receipt");
                this.seatedArm = NativeGearSeatedSection.read(registries, this.worldPosition, section);
            } catch (RuntimeException unavailable) {
                // Keep the raw receipt so it is written back unchanged on save.
                this.retainedSeatedArm = receipt.copy();
            }
            // The key is stripped from a copy, so the tag passed to the superclass load no longer
            // carries it.
            tag = tag.copy();
            tag.remove(SEATED_ARM);
        }
        // getBoolean and getInt give false and 0 for absent keys, so data without a role loads as
        // an unassigned cell at column 0, row 0.
        this.join = tag.getBoolean("LargeDoorJoin");
        this.horizontal = tag.getBoolean("LargeDoorHorizontal");
        this.assigned = tag.getBoolean("LargeDoorAssigned");
        this.column = tag.getInt("LargeDoorColumn");
        this.row = tag.getInt("LargeDoorRow");
        // An out-of-range position keeps its numbers but loses assigned, so isAnchor stays false
        // for it.
        if (this.column < 0 || this.column > 2 || this.row < 0 || this.row > 2) this.assigned = false;
        super.loadAdditional(tag, registries);
        // Once loaded, the cell is registered as a target and any cached join group containing it
        // is dropped.
        NativeLargeDoorTargets.add(this);
        NativeLargeDoorJoins.invalidate(this);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The role is written after the superclass save, so writeRole's handling of LargeDoorJoin
        // is what ends up in the tag; a readable arm is saved fresh, otherwise the retained
        // receipt is copied back.
        super.saveAdditional(tag, registries);
        this.writeRole(tag);
        if (this.seatedArm != null) tag.put(SEATED_ARM, this.seatedArm.save());
        else if (this.retainedSeatedArm != null) tag.put(SEATED_ARM, this.retainedSeatedArm.copy());
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The client tag gets the role but not the seated arm.
        this.writeRole(tag);
        return tag;
    }

    /**
     * Per-cell render data: the shared visual, the anchor position it was published with, this
     * cell's column and row (group coordinates once bound), and the leader's geometry.
     */
    public record LargeVisual(NativeProgrammableDoorEntity.Visual shared, BlockPos anchor, int column, int row, NativeLargeDoorGeometry.Snapshot geometry) {}

    /**
     * The leader's visual with HALF LOWER, its geometry, and a version that publishRoot raises by
     * one on each replacement.
     */
    private record RootModel(Visual shared, NativeLargeDoorGeometry.Snapshot geometry, long version) {}

    /**
     * Mutable holder, so that bound cells see a leader's later root models through one shared
     * reference.
     */
    private static final class RootPublication { volatile RootModel value; }

    private long rootVersion;
    private final RootPublication rootPublication = new RootPublication();
    /**
     * The leader holder this cell follows, or null when unbound; largeVisual() and
     * modelDataRevision read through it.
     */
    private volatile RootPublication binding;
    private volatile LargeVisual largeVisual;
    public static final ModelProperty<LargeVisual> LARGE_VISUAL = new ModelProperty<>();
    /**
     * Last signature stored by controlPowerChanged; preparePublication and publicationCompleted
     * compare the current signature with it.
     */
    private ControlSignature controls;

    private void publishProjection(NativeDoorSettings settings, BlockState raw, BlockPos anchor, NativeLargeDoorGeometry.Snapshot geometry) { this.publishProjection(settings, raw, anchor, geometry, this.column, this.row); }
    /**
     * Holds the instance lock, like the install step in largeVisual(), so the two never
     * interleave; HALF is LOWER only when geometry exists and this cell is the given anchor.
     */
    private synchronized void publishProjection(NativeDoorSettings settings, BlockState raw, BlockPos anchor, NativeLargeDoorGeometry.Snapshot geometry, int column, int row) {
        BlockState resolved = raw.setValue(NativeLargeDoorBlock.PAIRED, true).setValue(NativeLargeDoorBlock.HINGE, DoorHingeSide.RIGHT).setValue(NativeLargeDoorBlock.HALF, geometry != null && this.worldPosition.equals(anchor) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
        LargeVisual previous = this.largeVisual;
        // Returns early when every input is the same object as before, so unchanged inputs raise
        // no revision; readers come from the bound root model if one is published, otherwise from
        // this cell.
        if (previous != null && previous.shared().settings() == settings && previous.shared().state() == resolved && previous.shared().recovery() == this.placementRecovery() && previous.shared().readers() == (this.binding != null && this.binding.value != null ? this.binding.value.shared().readers() : this.readerProjection())
                && previous.anchor().equals(anchor) && previous.column() == column && previous.row() == row && previous.geometry() == geometry) return;
        // The panel side is NONE without a panel, RIGHT for a sliding door and LEFT otherwise.
        SpaceDoorControlPanel.Side side = settings.door().panel ? settings.door().sliding ? SpaceDoorControlPanel.Side.RIGHT : SpaceDoorControlPanel.Side.LEFT : SpaceDoorControlPanel.Side.NONE;
        this.largeVisual = new LargeVisual(new Visual(settings, resolved, side, true, this.placementRecovery(), this.binding != null && this.binding.value != null ? this.binding.value.shared().readers() : this.readerProjection()), anchor.immutable(), column, row, geometry);
        // Each new visual raises modelRevision, which modelDataRevision adds to the root version.
        ++this.modelRevision;
        this.requestModelDataUpdate();
    }

    /**
     * Merges the leader's newest root model into this cell's visual on read; a cell that is
     * unbound or has no published model returns its own visual unchanged.
     */
    public final LargeVisual largeVisual() {
        LargeVisual current = this.largeVisual;
        RootPublication link = this.binding;
        RootModel published = link == null ? null : link.value;
        if (current == null || published == null) return current;
        Visual common = published.shared();
        // The root state is stored as LOWER, so each cell derives HALF again from whether it is
        // the anchor recorded in its own visual.
        BlockState state = common.state().setValue(NativeLargeDoorBlock.HALF, this.worldPosition.equals(current.anchor()) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
        if (current.shared().settings() == common.settings() && current.shared().state() == state && current.shared().readers() == common.readers() && current.shared().recovery() == common.recovery() && current.geometry() == published.geometry()) return current;
        LargeVisual observed = current;
        // Anchor, column and row come from the cell's own visual; settings, state, side, recovery,
        // readers and geometry come from the root model.
        current = new LargeVisual(new Visual(common.settings(), state, common.side(), true, common.recovery(), common.readers()), current.anchor(), current.column(), current.row(), published.geometry());
        // Only install the rebuilt visual if nothing changed while it was built.
        synchronized (this) {
            // If the visual, the binding or the model changed meanwhile, the rebuilt copy is
            // dropped and the visual now stored is returned.
            if (this.largeVisual == observed && this.binding == link && link.value == published) this.largeVisual = current;
            else current = this.largeVisual;
        }
        return current;
    }

    /**
     * Starts as a one-door group led by this cell at group position 0,0 until
     * resolveJoinedAssembly replaces it.
     */
    private volatile JoinProjection joined = JoinProjection.local(this);

    /**
     * Runs on the leader during each cell's refresh; a new model and version are made only when
     * settings, state, readers, recovery or geometry differ by identity, so cells refreshing
     * against the same inputs share one model.
     */
    private void publishRoot(NativeLargeDoorGeometry.Snapshot geometry) {
        BlockState state = this.getBlockState()
            .setValue(NativeLargeDoorBlock.PAIRED, true)
            .setValue(NativeLargeDoorBlock.HINGE, DoorHingeSide.RIGHT)
            .setValue(NativeLargeDoorBlock.HALF, DoubleBlockHalf.LOWER);
        NativeDoorSettings profile = this.settings();
        NativeDoorCredentialService.Projection readers = this.readerProjection();
        RootModel before = this.rootPublication.value;
        if (before == null || before.shared().settings() != profile || before.shared().state() != state || before.shared().readers() != readers || before.shared().recovery() != this.placementRecovery() || before.geometry() != geometry) {
            SpaceDoorControlPanel.Side side = profile.door().panel ? profile.door().sliding ? SpaceDoorControlPanel.Side.RIGHT : SpaceDoorControlPanel.Side.LEFT : SpaceDoorControlPanel.Side.NONE;
            this.rootPublication.value = new RootModel(new Visual(profile, state, side, true, this.placementRecovery(), readers), geometry, ++this.rootVersion);
        }
        // Set even when the model is unchanged, so the leader also follows its own publication.
        this.binding = this.rootPublication;
    }

    @Override
    public ModelData getModelData() {
        LargeVisual visual = this.largeVisual();
        // Without a large visual the superclass data is used unchanged.
        if (visual == null) return super.getModelData();
        return super.getModelData().derive()
            .with(SETTINGS, visual.shared().settings())
            .with(VISUAL, visual.shared())
            .with(LARGE_VISUAL, visual)
            .with(NativeFluidRenderSnapshot.DATA, this.fluidRenderSnapshot())
            .build();
    }

    private long modelRevision;

    /**
     * The cell's own revision plus the bound root version, so a rise on either side raises the sum
     * while the binding holds; for example, 3 plus root version 5 gives 8, and an unbound cell
     * adds 0.
     */
    @Override public long modelDataRevision() {
        RootPublication link = this.binding;
        return this.modelRevision + (link != null && link.value != null ? link.value.version() : 0L);
    }

    /**
     * Queues fluid updates for the other loaded cells of the door at the given anchor that point
     * back to it; this cell is skipped.
     */
    private void queueAssembly(BlockPos anchor, Direction face) {
        if (this.level == null) return;
        for (int x = 0; x < 3; ++x) for (int y = 0; y < 3; ++y) {
            BlockPos pos = NativeLargeDoorLifecycle.cell(anchor, face, this.horizontal, x, y);
            if (!pos.equals(this.worldPosition) && NativeFluidWorld.loaded(this.level, pos) && this.level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part && part.anchorPos().equals(anchor)) {
                NativeFluidWorld.queue(part);
            }
        }
    }

    /**
     * Cached leader geometry, reused while the settings and block state are the same objects it
     * was last checked against.
     */
    private NativeLargeDoorGeometry.Snapshot rootGeometry;
    private NativeDoorSettings rootGeometrySettings;
    private BlockState rootGeometryState;

    private NativeLargeDoorGeometry.Snapshot rootGeometry(int columns, int rows) {
        BlockState state = this.getBlockState();
        NativeDoorSettings settings = this.settings();
        boolean open = state.getValue(NativeLargeDoorBlock.OPEN);
        // The iris step is only part of the key for iris doors; every other door uses 0.
        int step = settings.iris() ? irisStep(open) : 0;
        // Fast path when settings and state are identical and orientation, group size and iris
        // step match the cached snapshot.
        if (this.rootGeometry != null && this.rootGeometrySettings == settings && this.rootGeometryState == state && this.rootGeometry.key().horizontal() == this.horizontal && this.rootGeometry.columns() == columns && this.rootGeometry.rows() == rows && this.rootGeometry.key().irisStep() == step) return this.rootGeometry;
        NativeLargeDoorGeometry.Key key = NativeLargeDoorGeometry.key(settings, state.getValue(NativeLargeDoorBlock.FACING), open, this.horizontal, step);
        NativeLargeDoorGeometry.Snapshot before = this.rootGeometry;
        // An equal key with the same group size keeps the old snapshot object, so identity checks
        // in refreshFluidGeometry and preparePublication see no change.
        if (before == null || !before.key().equals(key) || before.columns() != columns || before.rows() != rows) {
            this.rootGeometry = NativeLargeDoorGeometry.build(key, this.worldPosition, columns, rows);
            // Only non-iris geometry queues the door's other cells here.
            if (!key.iris()) this.queueAssembly(this.worldPosition, key.face());
        }
        this.rootGeometrySettings = settings;
        this.rootGeometryState = state;
        return this.rootGeometry;
    }

    final NativeLargeDoorGeometry.Snapshot rootGeometrySnapshot() {
        JoinProjection layout = this.joined;
        // Only the join leader hands out geometry; every other cell gets null.
        return layout.leader() == this ? this.rootGeometry(layout.columns(), layout.rows()) : null;
    }

    final NativeLargeDoorGeometry.Part irisCollisionPart() {
        NativeLargeDoorEntity root = this.level == null ? null : NativeLargeDoorLifecycle.root(this.level, this.worldPosition);
        if (root == null) return null;
        JoinProjection group = root.joined;
        NativeLargeDoorEntity leader = group.leader();
        if (!leader.settings().iris()) return null;
        NativeLargeDoorGeometry.Snapshot geometry = leader.rootGeometry(group.columns(), group.rows());
        // Group coordinates add three cells per joined door, so cell column 1, row 2 in the door
        // at group column 1, row 0 asks for part 4, 2.
        return geometry.part(this.column + group.column() * 3, this.row + group.row() * 3);
    }

    private record JoinProjection(NativeLargeDoorEntity leader, int columns, int rows, int column, int row) {
        static JoinProjection local(NativeLargeDoorEntity tile) { return new JoinProjection(tile, 1, 1, 0, 0); }
    }

    /**
     * A single full-block box, used as the volume whenever the cell has no door geometry.
     */
    private static final NativeFluidVolume EMPTY_VOLUME = NativeFluidVolume.build(List.of(new AABB(0, 0, 0, 1, 1, 1)), NativeFluidVolume.SINGLE_SIDE);
    /**
     * Swapped as a whole through the volatile field, so readers see geometry, plane, volume and
     * revision from one build.
     */
    private record FluidPose(NativeLargeDoorGeometry.Snapshot geometry, int column, int row, NativeDoorFluidGeometry.Plane plane, NativeFluidVolume volume, long revision) {}

    private volatile FluidPose fluidPose = new FluidPose(null, 0, 0, null, EMPTY_VOLUME, 0L);
    private NativeFluidSlots.Snapshot effectiveBase;
    private volatile NativeFluidSlots.Snapshot effective;
    private int openingWater = -1;
    private long effectiveRevision;
    private final NativeOpeningFluidRegions largeFluidRegions = new NativeOpeningFluidRegions();

    @Override public NativeFluidRegions fluidSurfaceRegions() {
        NativeLargeDoorGeometry.Snapshot geometry = this.fluidPose.geometry();
        return geometry != null && geometry.key().shaped() ? null : this.largeFluidRegions.snapshot();
    }

    @Override public void refreshFluidGeometry() {
        FluidPose before = this.fluidPose;
        NativeLargeDoorEntity root = this.level == null ? null : NativeLargeDoorLifecycle.root(this.level, this.worldPosition);
        // Without a root, or with a position outside 0..2, the cell falls back to an unbound state
        // without geometry; the revision only rises if it had geometry before, and then its former
        // door's cells are queued first.
        if (root == null || this.column < 0 || this.column > 2 || this.row < 0 || this.row > 2) {
            if (before.geometry() != null) {
                this.queueAssembly(this.anchorPos(), this.getBlockState().getValue(NativeLargeDoorBlock.FACING));
                this.fluidPose = new FluidPose(null, this.column, this.row, null, EMPTY_VOLUME, before.revision() + 1L);
            }
            this.publishEffective(0);
            this.largeFluidRegions.clear();
            this.binding = null;
            this.publishProjection(this.settings(), this.getBlockState(), this.anchorPos(), null);
            return;
        }
        JoinProjection group = root.joined;
        NativeLargeDoorEntity leader = group.leader();
        // Column 2 in the door at group column 1 becomes group column 5; rows work the same way.
        int groupColumn = this.column + group.column() * 3;
        int groupRow = this.row + group.row() * 3;
        NativeLargeDoorGeometry.Snapshot geometry = leader.rootGeometry(group.columns(), group.rows());
        // Fluid shape is rebuilt only when the leader's geometry object or this cell's group
        // position changes; otherwise the pose and its revision stay.
        if (before.geometry() != geometry || before.column() != groupColumn || before.row() != groupRow) {
            NativeDoorFluidGeometry.Snapshot built = NativeLargeDoorFluidGeometry.build(leader.settings(), geometry, groupColumn, groupRow);
            this.fluidPose = new FluidPose(geometry, groupColumn, groupRow, built.plane(), built.volume(), before.revision() + 1L);
        }
        // The effective fluids add water from the opening sources, which depend on the fluid
        // facing and whether the geometry is open.
        this.publishEffective(NativeDoorOpeningFluids.sources(this.level, this.worldPosition, this.fluidFacing(), geometry.key().open(), this.containedFluids().snapshot()));
        NativeDoorFluidGeometry.Plane plane = this.fluidPose.plane();
        // Shaped geometry uses no surface regions, matching fluidSurfaceRegions returning null;
        // horizontal doors prepare a region with 0.999 limits, and vertical ones use the door
        // preparation.
        if (geometry.key().shaped()) this.largeFluidRegions.clear();
        else if (this.horizontal) this.largeFluidRegions.prepare(plane.x(), plane.y(), plane.z(), plane.near(), plane.far(), geometry.key().open(), this.effectiveFluidSnapshot(), 0.999, 0.999);
        else this.largeFluidRegions.prepareDoor(this, plane.x(), plane.z(), plane.near(), plane.far(), geometry.key().open(), this.effectiveFluidSnapshot());
        // The root is republished before binding, so the largeVisual() call at the end merges the
        // newest model into this cell's visual straight away.
        leader.publishRoot(geometry);
        this.binding = leader.rootPublication;
        this.publishProjection(leader.settings(), leader.getBlockState(), leader.getBlockPos(), geometry, groupColumn, groupRow);
        this.largeVisual();
    }

    private void publishEffective(int water) {
        NativeFluidSlots.Snapshot stored = this.containedFluids().snapshot();
        // Nothing happens when the stored slots' revision and the water value match the last call;
        // otherwise a new snapshot gets its own rising revision.
        if (this.effectiveBase != null && this.effectiveBase.revision == stored.revision && this.openingWater == water) return;
        this.effectiveBase = stored;
        this.openingWater = water;
        this.effective = stored.withOpeningWater(water, ++this.effectiveRevision);
    }

    @Override public NativeFluidSlots.Snapshot effectiveFluidSnapshot() {
        NativeFluidSlots.Snapshot value = this.effective;
        // Falls back to the stored slots while no effective snapshot is set.
        return value == null ? this.containedFluids().snapshot() : value;
    }

    @Override public NativeFluidVolume fluidVolumeSnapshot() { return this.fluidPose.volume(); }

    @Override public long fluidGeometryRevision() { return this.fluidPose.revision(); }

    /**
     * True only while the pose holds door geometry; the fallback pose has none.
     */
    @Override public boolean openingFluidVolume() { return this.fluidPose.geometry() != null; }

    @Override public int containedFluidSide(double x, double y, double z) {
        NativeDoorFluidGeometry.Plane plane = this.fluidPose.plane();
        // Without a plane every point reports side 0.
        return plane == null ? 0 : plane.side(x, y, z);
    }

    /**
     * Horizontal doors lie flat, so their fluid faces are DOWN and UP; vertical doors use the
     * block facing and its opposite.
     */
    private Direction fluidFacing() {
        return this.horizontal ? Direction.DOWN : this.getBlockState().getValue(NativeLargeDoorBlock.FACING);
    }

    @Override public Direction[] fluidPlacementFaces() {
        NativeDoorFluidGeometry.Plane plane = this.fluidPose.plane();
        // A new array is returned each call, empty while no plane exists.
        return plane == null ? new Direction[0] : new Direction[]{this.fluidFacing(), this.fluidFacing().getOpposite()};
    }

    void openingChanged() { this.markWaterGushDirty(); }

    @Override public void containedFluidsChanged() {
        super.containedFluidsChanged();
        // Gush marking happens on the server only, but the fluid update is queued on both sides.
        if (this.level != null && !this.level.isClientSide) this.markWaterGushDirty();
        NativeFluidWorld.queue(this);
    }

    /**
     * Loading registers the cell and drops cached joins; removal and chunk unload also drop it
     * from the targets before the superclass runs.
     */
    @Override public void onLoad() { super.onLoad(); NativeLargeDoorTargets.add(this); NativeLargeDoorJoins.invalidate(this); }

    @Override public void setRemoved() { NativeLargeDoorJoins.invalidate(this); NativeLargeDoorTargets.remove(this); super.setRemoved(); }

    @Override public void onChunkUnloaded() { NativeLargeDoorJoins.invalidate(this); NativeLargeDoorTargets.remove(this); super.onChunkUnloaded(); }

    @Override protected Boolean legacySlidingModel() {
        // Large door blocks report FALSE; for any other block null is passed back.
        return this.getBlockState().getBlock() instanceof NativeLargeDoorBlock ? Boolean.FALSE : null;
    }

    @Override protected NativeProgrammableDoorEntity controlRoot() {
        return this.level == null ? null : NativeLargeDoorLifecycle.root(this.level, this.worldPosition);
    }

    @Override protected boolean controlRole() {
        // Only the anchor of a large door block takes the control role.
        return this.getBlockState().getBlock() instanceof NativeLargeDoorBlock && this.isAnchor();
    }

    @Override protected boolean controlStructureComplete() {
        return this.level != null && NativeLargeDoorLifecycle.complete(this.level, this);
    }

    @Override protected int controlLocalSignal() {
        return NativeLargeDoorLifecycle.localPower(this.level, this);
    }

    @Override protected void controlPowerChanged() {
        NativeLargeDoorLifecycle.updatePower(this);
        this.controls = this.controlSignature();
    }

    @Override protected NativeProgrammableDoorEntity credentialMate() {
        // No other door serves as this one's credential mate.
        return null;
    }

    @Override protected boolean readerUsable(ServerPlayer player) {
        return this.level != null && NativeLargeDoorLifecycle.authorized(this.level, this, player);
    }

    @Override protected void queueFluidParts() {
        NativeFluidWorld.queue(this);
        // Beyond this cell, only an iris anchor that leads its group queues more cells: every cell
        // of the group, so a two-by-one group queues 6 by 3, that is 18 positions.
        if (this.level == null || !this.settings().iris() || !this.isAnchor()) return;
        JoinProjection group = this.joined;
        if (group.leader() != this) return;
        Direction face = this.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        for (int column = 0; column < group.columns() * 3; ++column)
            for (int row = 0; row < group.rows() * 3; ++row)
                NativeFluidWorld.queueAt(this.level, NativeLargeDoorLifecycle.cell(this.worldPosition, face, this.horizontal, column, row));
    }

    @Override protected void preparePublication() {
        NativeLargeDoorJoins.invalidate(this);
        NativeLargeDoorGeometry.Snapshot before = this.rootGeometry;
        // A changed control signature reruns the power update, which also stores the new
        // signature.
        boolean update = !Objects.equals(this.controls, this.controlSignature());
        if (update) this.controlPowerChanged();
        this.refreshFluidGeometry();
        // If power was updated, the geometry object is unchanged or there is no level, the loop is
        // skipped; otherwise every loaded cell of this anchor's door rebuilds against the new
        // geometry.
        if (update || before == this.rootGeometry || this.level == null) return;
        Direction face = this.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        for (int x = 0; x < 3; ++x) for (int y = 0; y < 3; ++y) {
            BlockPos pos = NativeLargeDoorLifecycle.cell(this.worldPosition, face, this.horizontal, x, y);
            if (NativeFluidWorld.loaded(this.level, pos) && this.level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part && part.anchorPos().equals(this.worldPosition)) part.refreshFluidGeometry();
        }
    }

    /**
     * The reader-open flag counts only while security mode is above 0; the channels and the
     * channel signal come from the redstone state.
     */
    private ControlSignature controlSignature() {
        SpaceDoorData doorData = this.settings().door();
        return new ControlSignature(this.getRedstoneChannels(), doorData.trigger, this.settings().securityMode(), this.settings().panelMode(), this.settings().securityMode() > 0 && this.securityOpen(), this.channelSignal());
    }

    @Override protected void publicationCompleted() {
        // A signature that still differs from the stored one after publication is reported as a
        // local input change.
        if (!Objects.equals(this.controls, this.controlSignature())) this.localInputChanged();
    }

    /**
     * Record equality compares all six components, which is what Objects.equals uses above.
     */
    private record ControlSignature(ChannelList channels, int trigger, int security, int panel, boolean readerOpen, boolean signal) {}
}
