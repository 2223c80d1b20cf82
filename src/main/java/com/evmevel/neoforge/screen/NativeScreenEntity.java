/*
 * Holds one screen block's state as an immutable Snapshot and derives a Visual read model from it;
 * the Snapshot covers settings, frames, glass playback, four control slots with a presence
 * bitmask, and transmission. Edits go through the apply methods or configureCopied, which check
 * activationEditAllowed and raise the editing guard. Each then swaps the whole snapshot inside a
 * redstone channel batch and calls changed, which republishes, marks the block dirty and notifies
 * clients and neighbours, deferring while a signal batch is active. Loading migrates and decodes
 * NBT, falling back to defaults and an inert state on any runtime failure. Saving merges the
 * retained tag and then overwrites it with snapshot fields.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.copier.NativeCopyService;
import com.evmevel.neoforge.copifier.NativeCopifierScreenEdit;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.neoforge.vehicle.NativeVehicleStatus;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.screen.ScreenAppearance;
import com.evmevel.screen.ScreenArtworkMigration;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenJoinSignature;
import com.evmevel.screen.ScreenPowerQueries;
import com.evmevel.screen.VehicleInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Acts as the host for NativeScreenControlService; controlService is created last in the
 * constructor, so anything reached before that point must tolerate it being null.
 */
public class NativeScreenEntity extends BlockEntity implements NativeScreenControlService.Host {
    private final ScreenFamily family;
    private final Catalog catalog;
    /**
     * Snapshot decoded from the factory tag; loadAdditional falls back to it when stored data
     * can't be read.
     */
    private final Snapshot defaults;
    /**
     * Never mutated, only replaced; readers copy it into a local first so every field they use
     * comes from the same snapshot.
     */
    private volatile Snapshot snapshot;
    /**
     * Last loaded tag, or the factory tag before any load; saveAdditional merges it before writing
     * so keys this class doesn't decode survive a save, and an inert screen saves only this.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Set when loading fails, or on the client when the update tag carries NativeScreenInert; it
     * zeroes power, channels and local output and blocks edits.
     */
    private boolean inert;
    /**
     * Guard raised for the duration of an edit so editing() reports true and activationEditAllowed
     * refuses nested edits.
     */
    private boolean editingDisplay;
    /**
     * Cleared on each load and set when a copied plan includes activation; it forces writeSnapshot
     * to save the current activation.
     */
    private boolean copiedActivation;
    /**
     * Locally sensed power from 0 to 15; the server sets it through installPhysicalPower, the
     * client through installPreparedClientPower or the update tag.
     */
    private int physicalPower;
    /**
     * Local output most recently announced to neighbours; notifyWorld compares it with
     * localOutput() so unchanged output causes no neighbour updates.
     */
    private int notifiedOutput;
    /**
     * Counter bumped by geometry-changing edits and on every server-side load; clients take the
     * server's value from the update tag.
     */
    private long geometryRevision;
    // Immutable read model, replaced as a whole on every publish.
    private volatile Visual visual;
    // Display arm data; only meaningful on display arm blocks.
    private NativeDisplayArmData arm = NativeDisplayArmData.DEFAULT;
    /**
     * Cached arm shape; null means armShape() must rebuild it.
     */
    private NativeDisplayArmShape armShape;

    private final NativeScreenChipService chipService = new NativeScreenChipService(this);

    private final NativeScreenControlService controlService;
    /**
     * Activation as last loaded; writeSnapshot compares it with the current one to decide whether
     * the stored DisplayActivation tag is kept verbatim.
     */
    private NativeScreenActivation savedActivation;
    private NativeScreenPowerView preparedPowerView;
    /**
     * Cache for preparedPowerQueries(); rebuilt only when one of its inputs differs.
     */
    private volatile ScreenPowerQueries.Context preparedPowerQueries;
    NativeScreenJoinedPower.Group joinedPower;

    public NativeScreenEntity(
            BlockEntityType<?> type, BlockPos position, BlockState state,
            ScreenFamily family, Catalog catalog) {
        super((BlockEntityType) type, position, state);
        this.family = Objects.requireNonNull(family);
        this.catalog = Objects.requireNonNull(catalog);
        // Builds the factory tag for the catalog's default housing and frame; Yoke screens get
        // their controls seeded before decoding, the same step loadAdditional runs before its own
        // decode.
        CompoundTag fresh = NativeScreenFactory.choices(
                family, catalog, catalog.defaultHousing(), catalog.defaultFrame());
        if (yoke()) NativeYokeGeometry.initializeControls(fresh);
        defaults = decode(fresh);
        // Starts from the defaults, so savedActivation matches and a save before any load writes
        // the factory tag.
        snapshot = defaults;
        savedActivation = snapshot.settings.activation();
        retained = fresh;
        // Publishes an initial Visual so visual() is never null; chipService already exists
        // because field initializers run before this body.
        publishLocal();
        controlService = new NativeScreenControlService(this);
    }

    // ── Copy and paste ──

    public final NativeCopifierScreenEdit.State copiedSettings() {
        // Throws if called off the server thread; only the first two control slots are carried
        // into the copied state.
        serverThread();
        Snapshot current = snapshot;
        return NativeCopifierScreenEdit.state(
                family,
                current.settings,
                current.frames,
                current.controls.subList(0, 2),
                current.transmission);
    }

    public final boolean configureCopied(CompoundTag values) {
        // Refused unless an edit is currently allowed; a plan that fails to prepare or isn't
        // applicable also returns false, leaving the snapshot untouched.
        if (!activationEditAllowed()) return false;
        NativeCopifierScreenEdit.Plan plan;
        try {
            plan = NativeCopifierScreenEdit.prepare(copiedSettings(), values);
        } catch (IllegalArgumentException refused) {
            return false;
        }
        if (!plan.applicable()) return false;

        // before fixes the pre-edit state; the stage callbacks below reuse its glass and its
        // frames or transmission while reading controls and presence fresh from the current
        // snapshot, so controls staged through stageCopiedControls in the meantime are kept.
        Snapshot before = snapshot;
        NativeCopifierScreenEdit.State result = plan.result();
        // Transmission is only staged when it actually differs, e.g. a different range or local
        // flag.
        boolean transmit = !before.transmission.equals(result.transmission());
        // One-element array lets the lambda report the result back out of the batch.
        boolean[] accepted = {false};
        editingDisplay = true;
        try {
            // Three stages are handed to the control service: scalar settings only, then full
            // settings and frames (announcing a channel change if channels differ), then
            // transmission; it returns whether the copy was accepted.
            NativeRedstoneChannels.batch((ServerLevel) level, () -> {
                accepted[0] = controlService.applyCopied(
                        plan,
                        () -> snapshot = new Snapshot(
                                plan.scalar().settings(),
                                before.frames,
                                before.glass,
                                snapshot.controls,
                                snapshot.present,
                                before.transmission),
                        () -> {
                            snapshot = new Snapshot(
                                    result.settings(),
                                    result.frames(),
                                    before.glass,
                                    snapshot.controls,
                                    snapshot.present,
                                    before.transmission);
                            if (!before.settings.channels().equals(result.settings().channels())) {
                                NativeRedstoneChannels.channelsChanged(this);
                            }
                        },
                        () -> snapshot = new Snapshot(
                                snapshot.settings,
                                snapshot.frames,
                                snapshot.glass,
                                snapshot.controls,
                                snapshot.present,
                                result.transmission()),
                        transmit);
                // Publication is done only once the copy is accepted: geometry is bumped, the
                // Visual rebuilt, topology queued, and the power refresh plus world notification
                // wait until pending signals settle.
                if (accepted[0]) {
                    controlService.refreshPublication();
                    if (plan.activation()) {
                        // Forces the copied activation to be written even when it equals the saved one.
                        copiedActivation = true;
                    }
                    geometryRevision++;
                    publishLocal();
                    setChanged();
                    NativeScreenPowerService.queueTopology(this);
                    NativeSignalUpdateBatch.afterSignals(this, () -> {
                        NativeScreenPowerService.refresh(this);
                        changed(false);
                    });
                }
            });
        } finally {
            // Cleared in finally so an exception inside the batch can't leave the screen
            // permanently marked as editing.
            editingDisplay = false;
        }
        return accepted[0];
    }

    @Override
    public void stageCopiedControls(int slot, NativeScreenControls controls) {
        replaceControls(slot, controls);
    }

    public final ScreenFamily family() { return family; }

    public boolean yoke() { return getBlockState().getBlock() instanceof NativeYokeScreenBlock; }

    public boolean displayArm() { return getBlockState().getBlock() instanceof NativeDisplayArmBlock; }

    public NativeDisplayArmData arm() { return arm; }

    /** Horizontal facing of this Screen's block state. */
    public Direction displayFacing() {
        return getBlockState().getValue(NativeScreenBlock.HORIZONTAL_FACING);
    }

    /** Cached arm shape, rebuilt when cleared or when the mount or facing changes. */
    public NativeDisplayArmShape armShape() {
        // Mount and facing are compared by their 3D data values against the cached geometry; a
        // mismatch or a cleared cache builds a new shape from the current arm data.
        int mount = getBlockState().getValue(NativeDisplayArmBlock.MOUNT).get3DDataValue();
        int facing = displayFacing().get3DDataValue();
        if (armShape == null
                || armShape.geometry().mountFace != mount
                || armShape.geometry().screenFacing != facing) {
            armShape = new NativeDisplayArmShape(arm.geometry(getBlockState()), worldPosition);
        }
        return armShape;
    }

    /** Replaces the arm data and facing; refused on non-arm blocks, when editing isn't allowed, or for vertical facings. */
    public boolean setDisplayArm(NativeDisplayArmData next, Direction facing) {
        if (!displayArm()
                || !activationEditAllowed()
                || !facing.getAxis().isHorizontal()) {
            return false;
        }
        // Identical data and facing count as success without touching the world.
        if (arm.equals(next) && displayFacing() == facing) return true;
        // Rotate the block first; give up if the world refuses the change.
        if (displayFacing() != facing
                && !level.setBlock(
                        worldPosition,
                        getBlockState().setValue(NativeScreenBlock.HORIZONTAL_FACING, facing),
                        Block.UPDATE_CLIENTS)) {
            return false;
        }

        // Arm data changes inside a channel batch; the cached shape is dropped and changed(true)
        // bumps the geometry revision.
        NativeRedstoneChannels.batch((ServerLevel) level, () -> {
            arm = next;
            armShape = null;
            controlService.refreshPublication();
            changed(true);
        });
        return true;
    }

    @Override
    public int controlSlots() {
        return 4;
    }

    /** Whether split rows are available; never on Yoke screens. */
    public boolean supportsSplitRows() {
        // Display arms pass their pose's half flag so the family can decide whether split rows
        // fit.
        return !yoke() && NativeScreenSplitRows.supports(family, displayArm() && arm.pose().half);
    }

    @Override
    public boolean supportsRowSlot(int slot) {
        // Split-half slots depend on split support; other slots depend on the family.
        return NativeScreenSplitRows.half(slot) ? supportsSplitRows() : family.supportsSlot(slot);
    }

    @Override
    public boolean publishesRows(int slot) {
        // A stored split flag counts only while split rows are supported here.
        return NativeScreenSplitRows.publishes(
                snapshot.frames, snapshot.frames.split && supportsSplitRows(), slot);
    }

    @Override
    public int rowTransmissionRange() {
        return transmission().range();
    }

    @Override
    public int rowCapacity(int slot) {
        // Split halves hold 4 rows; Yoke screens hold 6 in slot 0 and 3 elsewhere; other screens
        // ask the family. decode uses this to size each slot's controls.
        return NativeScreenSplitRows.half(slot)
                ? 4
                : yoke() ? (slot == 0 ? 6 : 3) : family.standaloneControlRows(slot);
    }

    public final NativeScreenSettings screenSettings() { return snapshot.settings; }

    public final Transmission transmission() { return snapshot.transmission; }

    public final Visual visual() { return visual; }

    public final boolean inert() { return inert; }

    @Override
    public final NativeScreenControls controls(int slot) {
        // Accepts slots 0 to 3 only.
        if (slot < 0 || slot >= controlSlots()) throw new IllegalArgumentException("Screen slot");
        return snapshot.controls.get(slot);
    }

    /** Returns the cached power query context, rebuilt when any of its inputs changed. */
    public final ScreenPowerQueries.Context preparedPowerQueries() {
        // Reads the volatile visual once so every input comes from a single published model.
        Visual v = visual;
        NativeScreenSettings s = v.settings();
        ScreenData d = s.scalar();
        ScreenPowerQueries.Context old = preparedPowerQueries;
        boolean r0 = v.controls().get(0).enabled();
        boolean r1 = v.controls().get(1).enabled();
        boolean split = v.frames().split;
        boolean overrides = v.appearance().overrides;
        // The cached context is reused only when all thirteen compared inputs match, each compared
        // with ==; any difference builds and caches a new context.
        if (old != null
                && old.family == family
                && old.mode == s.activation().data().mode
                && old.playback == d.displayMode
                && old.gated == d.redstoneEnabled
                && old.primaryRows == r0
                && old.secondaryRows == r1
                && old.channelLevel == s.channelLevel()
                && old.channelSignal == d.channelSignal
                && old.split == split
                && old.small == d.smallInput
                && old.overrides == overrides
                && old.primarySurface == s.primarySurface()
                && old.secondarySurface == s.secondarySurface()) return old;
        return preparedPowerQueries = new ScreenPowerQueries.Context(
                family, s.activation().data().mode, d.displayMode, d.redstoneEnabled,
                r0, r1, s.channelLevel(), d.channelSignal, split,
                d.smallInput, overrides, s.primarySurface(), s.secondarySurface());
    }

    public final NativeScreenPowerView preparedPowerView() { return preparedPowerView; }

    public final void preparedPowerView(NativeScreenPowerView view) { preparedPowerView = view; }

    /** Installs a client-side power value; throws outside a live client Screen or for values outside 0..15. */
    public final boolean installPreparedClientPower(int value) {
        if (level == null
                || !level.isClientSide
                || inert
                || value < 0
                || value > 15) {
            throw new IllegalStateException("Client Screen power projection unavailable");
        }
        // An unchanged value returns false without republishing.
        if (physicalPower == value) return false;
        physicalPower = value;
        publishLocal();
        return true;
    }

    ScreenJoinSignature joinSignature() {
        // Built from one snapshot read, so settings, frames and controls are consistent.
        Snapshot current = snapshot;
        return NativeScreenJoining.signature(
                family, current.settings, current.frames, current.controls, catalog);
    }

    // ── Snapshot codec ──

    private Snapshot decode(CompoundTag tag) {
        // Settings and frames are read first, with the catalog validating frame, surface and split
        // artwork choices.
        NativeScreenSettings s = NativeScreenSettings.read(tag, catalog);
        ModernHousingTags access = new ModernHousingTags(tag);
        FrameSettings frames = FrameSettings.read(
                access, catalog::validFrame, catalog::validFrameSurface,
                catalog::validSplitArtwork);
        List<NativeScreenControls> controls = new ArrayList<>(controlSlots());
        int present = 0;
        // A slot counts as present only if the tag holds a compound under its key, yet every slot
        // is read, from an empty compound when absent; keys for slots 0 and 2 give a mask of
        // 0b0101, i.e. 5.
        for (int slot = 0; slot < controlSlots(); slot++) {
            String key = NativeScreenSplitRows.key(slot);
            if (tag.contains(key, Tag.TAG_COMPOUND)) present |= 1 << slot;
            controls.add(NativeScreenControls.read(tag.getCompound(key), rowCapacity(slot)));
        }
        // Transmission lives under ForgeData, VandorTransmission, main; each field passes a
        // presence flag and a fallback to TransmissionSettings, such as false for Local and an
        // empty channel list for Channels.
        CompoundTag main = tag.getCompound("ForgeData")
                .getCompound("VandorTransmission").getCompound("main");
        Transmission transmission = new Transmission(
                TransmissionSettings.readRange(main.contains("Range", Tag.TAG_INT), main.getInt("Range"), true),
                TransmissionSettings.readLocal(
                        main.contains("Local", Tag.TAG_BYTE), main.getBoolean("Local"), false),
                TransmissionSettings.readChannels(
                        main.contains("Channels", Tag.TAG_INT_ARRAY), main.getIntArray("Channels"), ChannelList.EMPTY));
        return new Snapshot(
                s, frames, PanelPlayback.read(tag), controls, present, transmission);
    }

    private void publishLocal() {
        // Effective power is the larger of channel level and physical power, or 0 when inert;
        // channel 7 and physical 12 give 12.
        int power = inert ? 0 : Math.max(snapshot.settings.channelLevel(), physicalPower);
        Visual previous = visual;
        // Chip groups are told when the settings or frames objects change, inert flips, or the
        // enabled flag of slot 0 or 1 changes.
        if (previous == null
                || previous.settings != snapshot.settings
                || previous.frames != snapshot.frames
                || previous.inert != inert
                || previous.controls.get(0).enabled() != snapshot.controls.get(0).enabled()
                || previous.controls.get(1).enabled() != snapshot.controls.get(1).enabled()) {
            NativeScreenChipGroups.changed(level, worldPosition);
        }
        ScreenAppearance appearance;
        // Inert screens always look dark.
        if (inert) {
            appearance = ScreenAppearance.DARK;
        } else if (previous != null
                && !previous.inert
                && previous.settings == snapshot.settings
                && previous.frames == snapshot.frames
                && previous.effectivePower == power
                && (previous.physicalPower > 0) == (physicalPower > 0)
                && previous.controls.get(0).enabled() == snapshot.controls.get(0).enabled()
                && previous.controls.get(1).enabled() == snapshot.controls.get(1).enabled()) {
            appearance = previous.appearance;
        } else {
            appearance = NativeScreenAppearance.of(
                    family, snapshot.settings, snapshot.frames, snapshot.controls,
                    physicalPower, catalog);
        }
        // A new Visual is always published; its physical power is 0 while inert.
        visual = new Visual(
                family, snapshot.settings, snapshot.frames, snapshot.glass,
                snapshot.controls, power, inert ? 0 : physicalPower, inert,
                geometryRevision, appearance, chipService.view(), chipService.page());
    }

    public final NativeScreenChipView chipView() { return chipService.view(); }

    public final NativeScreenChipView chipDisplay(NativeScreenChipView contents) {
        return chipService.display(contents);
    }

    public final int chipPage() { return chipService.page(); }

    /** Chip used for navigation. */
    public final ItemStack storedChip() { return chipService.navigationChip(); }

    final NativeScreenChipService chips() { return chipService; }

    /**
     * Lets the chip service republish and notify without bumping geometry.
     */
    void chipChanged() { changed(false); }

    private void notifyWorld() {
        // Does nothing without a level; otherwise marks dirty and sends the block to clients.
        if (level == null) return;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        // Only the server publishes light and, when local output differs from the last announced
        // value, notifies neighbours.
        if (!level.isClientSide) {
            NativeScreenLight.publish(this);
            int output = localOutput();
            if (output != notifiedOutput) {
                notifiedOutput = output;
                notifyLocalOutput();
            }
        }
    }

    /** Notifies neighbours, and the blocks next to conducting neighbours, of a changed local output. */
    private void notifyLocalOutput() {
        // Positions in unloaded chunks are skipped; each neighbour is told, and when a neighbour
        // conducts redstone all six positions around it are told too, with that neighbour as the
        // source.
        Block block = getBlockState().getBlock();
        for (Direction face : Direction.values()) {
            BlockPos neighbor = worldPosition.relative(face);
            if (!level.hasChunkAt(neighbor)) continue;
            level.neighborChanged(neighbor, block, worldPosition);
            if (level.getBlockState(neighbor).isRedstoneConductor(level, neighbor)) {
                for (Direction side : Direction.values()) {
                    BlockPos target = neighbor.relative(side);
                    if (level.hasChunkAt(target)) level.neighborChanged(target, block, neighbor);
                }
            }
        }
    }

    private void changed(boolean geometry) {
        // Geometry edits bump the revision before the Visual is rebuilt, so the new Visual carries
        // it.
        if (geometry) geometryRevision++;
        publishLocal();
        setChanged();
        // On a server with an active signal batch, the world notification waits until signals
        // settle so neighbours see the final output; otherwise it runs now.
        if (level instanceof ServerLevel && NativeSignalUpdateBatch.isActive()) {
            NativeSignalUpdateBatch.afterSignals(this, this::notifyWorld);
        } else {
            notifyWorld();
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Keeps an untouched copy for the failure path, which must save exactly what was loaded.
        CompoundTag original = tag.copy();
        copiedActivation = false;
        // Every check, migration and decode runs before any field changes, so a failure leaves
        // nothing half-installed before the catch resets to defaults.
        try {
            if (!NativeScreenOwnership.screenStorageInstallable(
                    original, NativeVehicleStatus.supports(getBlockState()))) {
                throw new IllegalArgumentException("Deferred Screen ownership or selected surface");
            }
            NativePlatformComponents.requireSupported(original, registries);
            NativeScreenTransmissionMigration.Result transmission =
                    NativeScreenTransmissionMigration.read(tag);
            CompoundTag migrated =
                    NativeScreenArtworkMigration.normalize(transmission.install(), catalog);
            if (yoke()) NativeYokeGeometry.initializeControls(migrated);
            Snapshot next = decode(migrated);
            NativeDisplayArmData nextArm =
                    displayArm() ? NativeDisplayArmData.read(migrated) : NativeDisplayArmData.DEFAULT;
            NativeScreenChipService.Prepared nextChip = chipService.prepare(migrated, registries);

            // The platform load runs inside a guard scope and must report success, otherwise the
            // whole load fails.
            try (NativePlatformComponents.LoadScope platform =
                    NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(migrated.copy(), registries);
                platform.requireSuccessful();
            }
            NativePlatformComponents.forgetLoadedFields(migrated);
            // Fields are only swapped after everything succeeded.
            snapshot = next;
            arm = nextArm;
            armShape = null;
            chipService.install(nextChip);
            savedActivation = next.settings.activation();
            retained = migrated;
            // Only a client honours the inert flag from the tag; a server that loads successfully
            // is never inert.
            inert = level != null && level.isClientSide
                    && tag.getBoolean("NativeScreenInert");
        } catch (RuntimeException failure) {
            // Unreadable data keeps the original tag and turns the Screen inert.
            snapshot = defaults;
            arm = NativeDisplayArmData.DEFAULT;
            armShape = null;
            chipService.clear();
            retained = original;
            inert = true;
        }
        // Clients take physical power from the projected tag; the server starts from 0 and
        // recomputes.
        physicalPower = level != null && level.isClientSide
                ? NativeScreenProjection.power(tag) : 0;
        // A client adopts the server's revision, clamped to at least 0, when present; otherwise
        // the local revision is bumped, e.g. 4 becomes 5, invalidating geometry built before the
        // load.
        geometryRevision = level != null && level.isClientSide
                && tag.contains("NativeScreenGeometryRevision", Tag.TAG_LONG)
                ? Math.max(0L, tag.getLong("NativeScreenGeometryRevision"))
                : geometryRevision + 1L;
        publishLocal();
        if (level != null && level.isClientSide) NativeScreenLight.publish(this);
        NativeScreenChipGroups.changed(level, worldPosition);
        NativeScreenPowerViews.changed(this);
        controlService.savedChanged();
        // On the server, inert screens leave the channel network while the rest queue to join.
        if (level instanceof ServerLevel) {
            NativeScreenPowerService.queueTopology(this);
            if (inert) NativeRedstoneChannels.unregister(this);
            else NativeRedstoneChannels.queueRegistration(this);
        }
    }

    /**
     * publicProjection is true for client update tags and false for saves.
     */
    private void writeSnapshot(CompoundTag tag, boolean publicProjection,
            HolderLookup.Provider registries) {
        chipService.write(tag, publicProjection, registries);
        if (displayArm()) arm.write(tag, displayFacing());
        // Saves drop the client-only keys, which could arrive through the retained merge.
        if (!publicProjection) {
            for (String key : new String[] {"NativeScreenPower", "NativeScreenGeometryRevision", "NativeScreenInert"})
                tag.remove(key);
        }
        snapshot.settings.write(tag);
        // Keep the saved activation as loaded unless it was changed or copied.
        if (!publicProjection
                && !copiedActivation
                && snapshot.settings.activation().equals(savedActivation)) {
            if (retained.contains("DisplayActivation")) {
                tag.put("DisplayActivation", retained.get("DisplayActivation").copy());
            } else {
                tag.remove("DisplayActivation");
            }
        }
        snapshot.frames.write(new ModernHousingTags(tag));
        snapshot.glass.write(tag);
        // Present slots are written and absent slots have their key removed, so presence
        // round-trips through decode.
        for (int slot = 0; slot < controlSlots(); slot++) {
            String key = NativeScreenSplitRows.key(slot);
            if ((snapshot.present & (1 << slot)) != 0) {
                // Saves keep unknown row keys; public projections start from an empty row.
                CompoundTag row = publicProjection ? new CompoundTag() : tag.getCompound(key).copy();
                snapshot.controls.get(slot).write(row);
                tag.put(key, row);
            } else {
                tag.remove(key);
            }
        }
        // Saves copy the existing ForgeData at each level so entries beside main survive;
        // projections start empty and carry only the main transmission.
        CompoundTag forge = publicProjection ? new CompoundTag() : tag.getCompound("ForgeData").copy();
        CompoundTag all = forge.getCompound("VandorTransmission").copy();
        CompoundTag main = all.getCompound("main").copy();
        main.putInt("Range", snapshot.transmission.range);
        main.putBoolean("Local", snapshot.transmission.local);
        main.putIntArray("Channels", snapshot.transmission.channels.toArray());
        all.put("main", main);
        forge.put("VandorTransmission", all);
        tag.put("ForgeData", forge);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Retained data goes in first so the snapshot writes below overwrite just their own keys.
        tag.merge(retained.copy());
        if (inert) {
            // An inert Screen saves its retained tag unchanged.
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        writeSnapshot(tag, false, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Built from scratch rather than from retained, then extended with the keys loadAdditional
        // reads on the client.
        CompoundTag tag = new CompoundTag();
        writeSnapshot(tag, true, registries);
        // Taken from the Visual, so an inert screen sends 0.
        tag.putInt("NativeScreenPower", visual.physicalPower);
        tag.putLong("NativeScreenGeometryRevision", geometryRevision);
        if (inert) tag.putBoolean("NativeScreenInert", true);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ── Channel member contract ──

    @Override
    public BlockEntity channelBlockEntity() { return this; }

    @Override
    public ChannelList getRedstoneChannels() {
        // An inert screen reports no channels.
        return inert ? ChannelList.EMPTY : snapshot.settings.channels();
    }

    @Override
    public boolean isChannelMemberActive() {
        // Inactive when inert, or on the server while a vehicle transfer or copy holds this
        // position's channels; the remaining conditions come from the Host default.
        return !inert
                && (!(level instanceof ServerLevel server)
                || (!NativeVehicleTransfer.holdsScreenChannels(server, worldPosition)
                && !NativeCopyService.holdsScreenChannels(server, worldPosition)))
                && NativeScreenControlService.Host.super.isChannelMemberActive();
    }

    @Override
    public void setChannelLevel(int value) {
        serverThread();
        // Out-of-range values, inert or client screens, inactive members and an unchanged level
        // are ignored.
        if (inert || value < 0 || value > 15) return;
        if (!(level instanceof ServerLevel) || !isChannelMemberActive()) return;
        if (snapshot.settings.channelLevel() == value) return;
        NativeScreenSettings old = snapshot.settings;
        ScreenData data = old.scalar();
        // Rebuilds the scalar data with its boolean argument set from value > 0, so level 5 gives
        // true and 0 gives false; every other field is copied.
        ScreenData scalar = new ScreenData(data.selectedScreen, data.redstoneEnabled,
                data.displayMode, data.framed, data.animationSpeedIndex, data.inputPanel,
                data.secondaryInputPanel, data.wallPosition, data.smallInput,
                data.redstoneChannel, value > 0, data.housingTexture);
        // Only the channel level changes in the new settings.
        NativeScreenSettings next = new NativeScreenSettings(scalar, old.housing(), old.activation(),
                old.channels(), value, old.inverted(), old.primarySurface(), old.secondarySurface(),
                old.ceilingMounted(), old.ceilingPosition(), old.surfaceLayout(),
                old.surfaceTileSides(), old.shallowDiagonal());
        snapshot = new Snapshot(next, snapshot.frames, snapshot.glass,
                snapshot.controls, snapshot.present, snapshot.transmission);
        changed(false);
    }

    @Override
    public void beforeChannelRegistration() {
        // Control loading finishes before the power refresh that follows it.
        controlService.finishLoading();
        localInputChanged();
    }

    /** Refreshes Screen power after a local input change. */
    public final void localInputChanged() {
        serverThread();
        // Ignored while inert, on a client, or when not an active channel member.
        if (inert
                || !(level instanceof ServerLevel)
                || !isChannelMemberActive()) return;
        NativeScreenPowerService.refresh(this);
    }

    @Override
    public void reconcileControlOutput() {
        if (!(level instanceof ServerLevel) || !isChannelMemberActive()) return;
        // Republishes and notifies only when local output differs from what neighbours were last
        // told.
        if (localOutput() != notifiedOutput) changed(false);
    }

    // ── Editing ──

    NativeScreenSurfaceEdit.Result planSurface(NativeScreenSurfaceEdit edit) {
        // Vehicle-instrument choices are refused on blocks without vehicle support by returning
        // null.
        if (VehicleInstrument.includes(edit.choice())
                && !NativeVehicleStatus.supports(getBlockState())) {
            return null;
        }
        return edit.apply(family, snapshot.settings, catalog);
    }

    void installSurface(NativeScreenSurfaceEdit.Result next, int slot) {
        // Nothing happens when the settings object is the same and the slot's enabled flag already
        // matches.
        if (next.settings() == snapshot.settings && controls(slot).enabled() == next.rowsEnabled()) return;
        // The new settings are published before the control service updates the slot, then changed
        // notifies.
        geometryRevision++;
        snapshot = new Snapshot(next.settings(), snapshot.frames, snapshot.glass,
                snapshot.controls, snapshot.present, snapshot.transmission);
        publishLocal();
        controlService.setEnabled(slot, next.rowsEnabled());
        changed(false);
    }

    boolean applySurface(NativeScreenSurfaceEdit edit) {
        serverThread();
        if (!activationEditAllowed() || edit == null) return false;
        // Choices -4 and -5 also need the chip interaction for the slot to be available.
        if ((edit.choice() == -4 || edit.choice() == -5)
                && !NativeScreenChipInteractions.available(this, edit.slot())) return false;
        NativeScreenSurfaceEdit.Result next = planSurface(edit);
        if (next == null) return false;
        // Topology is queued before the batch so the refresh inside it runs against the new
        // layout.
        NativeScreenPowerService.queueTopology(this);
        editingDisplay = true;
        try {
            NativeRedstoneChannels.batch((ServerLevel) level, () -> {
                installSurface(next, edit.slot());
                NativeScreenPowerService.refresh(this);
            });
        } finally {
            editingDisplay = false;
        }
        return true;
    }

    boolean applyDisplay(NativeScreenDisplayEdit edit) {
        serverThread();
        // These checks are written inline instead of calling activationEditAllowed.
        if (editing() || edit == null || inert) return false;
        if (!(level instanceof ServerLevel server)
                || !NativeRedstoneChannels.open(server)
                || !isChannelMemberActive()) return false;
        NativeScreenSettings old = snapshot.settings;
        NativeScreenSettings next = edit.apply(family, old, catalog);
        if (next == null) return false;
        // A null result refuses the edit; returning the same object counts as success with nothing
        // to do.
        if (next == old) return true;

        ScreenData before = old.scalar();
        ScreenData after = next.scalar();
        // Only screen, input panel, small input, framed and housing changes count as geometry.
        boolean geometry = !before.selectedScreen.equals(after.selectedScreen)
                || !before.inputPanel.equals(after.inputPanel)
                || !before.secondaryInputPanel.equals(after.secondaryInputPanel)
                || before.smallInput != after.smallInput
                || before.framed != after.framed
                || old.housing() != next.housing();
        NativeScreenPowerService.queueTopology(this);
        editingDisplay = true;
        try {
            NativeRedstoneChannels.batch(server, () -> {
                if (geometry) geometryRevision++;
                snapshot = new Snapshot(next, snapshot.frames, snapshot.glass,
                        snapshot.controls, snapshot.present, snapshot.transmission);
                publishLocal();
                NativeScreenPowerService.refresh(this);
                changed(false);
                // Channel members are told about new channels after the world notification.
                if (!old.channels().equals(next.channels())) NativeRedstoneChannels.channelsChanged(this);
            });
        } finally {
            editingDisplay = false;
        }
        return true;
    }

    boolean applyTransmission(NativeScreenTransmissionEdit edit) {
        serverThread();
        if (edit == null || !activationEditAllowed()) return false;
        Transmission next = edit.apply(snapshot.transmission);
        // An unchanged transmission object counts as success.
        if (next == snapshot.transmission) return true;
        editingDisplay = true;
        try {
            // Snapshot swap, control service update and notification share one batch; a present
            // mask of 0b0100 becomes 0b0111, so both first slots are saved.
            NativeRedstoneChannels.batch((ServerLevel) level, () -> {
                // Marks the first two control slots as present.
                snapshot = new Snapshot(snapshot.settings, snapshot.frames, snapshot.glass,
                        snapshot.controls, snapshot.present | 3, next);
                publishLocal();
                controlService.transmissionChanged();
                changed(false);
            });
        } finally {
            editingDisplay = false;
        }
        return true;
    }

    boolean applyFrames(NativeScreenFrameEdit edit) {
        serverThread();
        if (edit == null || !activationEditAllowed()) return false;
        FrameSettings next = edit.apply(snapshot.frames);
        // An unchanged frames object counts as success.
        if (next == snapshot.frames) return true;
        NativeScreenPowerService.queueTopology(this);
        editingDisplay = true;
        try {
            NativeRedstoneChannels.batch((ServerLevel) level, () -> {
                geometryRevision++;
                snapshot = new Snapshot(snapshot.settings, next, snapshot.glass,
                        snapshot.controls, snapshot.present, snapshot.transmission);
                publishLocal();
                controlService.refreshPublication();
                NativeScreenPowerService.refresh(this);
                changed(false);
            });
        } finally {
            editingDisplay = false;
        }
        return true;
    }

    boolean applyLayout(NativeScreenLayoutEdit edit) {
        serverThread();
        return edit != null && activationEditAllowed() && applyGeometry(edit.apply(snapshot.settings));
    }

    boolean applyProfile(boolean shallow) {
        serverThread();
        // Shallow profiles apply only to the diagonal family.
        return family == ScreenFamily.DIAGONAL
                && activationEditAllowed()
                && applyGeometry(snapshot.settings.withShallowDiagonal(shallow));
    }

    private boolean applyGeometry(NativeScreenSettings next) {
        // Shared by layout and profile edits; the same settings object is treated as success,
        // otherwise geometry is bumped inside a batch.
        if (next == snapshot.settings) return true;
        NativeScreenPowerService.queueTopology(this);
        editingDisplay = true;
        try {
            NativeRedstoneChannels.batch((ServerLevel) level, () -> {
                snapshot = new Snapshot(next, snapshot.frames, snapshot.glass,
                        snapshot.controls, snapshot.present, snapshot.transmission);
                geometryRevision++;
                publishLocal();
                NativeScreenPowerService.refresh(this);
                changed(false);
            });
        } finally {
            editingDisplay = false;
        }
        return true;
    }

    boolean applyRows(int slot, NativeScreenRowEdit edit) {
        serverThread();
        if (edit == null || !activationEditAllowed() || !supportsRowSlot(slot)) return false;
        editingDisplay = true;
        try {
            boolean half = NativeScreenSplitRows.half(slot);
            // Queries the power service for this slot before deciding whether rows may be
            // configured.
            NativeScreenPowerService.queryGetters(this, slot == 1 ? 16 : 8);
            // Split halves only need to publish; other slots also need row artwork (-2) on their surface.
            boolean selected = half
                    ? publishesRows(slot)
                    : publishesRows(slot) && visual.appearance.surface(slot) == -2;
            // Returns false without configuring when the slot isn't selected; the guard is still
            // cleared in finally.
            return selected && controlService.configure(slot, edit);
        } finally {
            editingDisplay = false;
        }
    }

    boolean activationEditAllowed() {
        // Requires a live, non-editing screen on the server thread with the channel network open
        // and membership active.
        return !inert
                && !editing()
                && level instanceof ServerLevel server
                && server.getServer().isSameThread()
                && NativeRedstoneChannels.open(server)
                && isChannelMemberActive();
    }

    NativeScreenSettings planActivation(NativeScreenActivationEdit edit) {
        // Activation edits also see the join signature of this screen.
        return edit.apply(family, snapshot.settings, joinSignature(), catalog);
    }

    void guardActivationGroup(boolean guard) {
        // Raises or lowers the editing guard directly; the caller must lower it afterwards.
        editingDisplay = guard;
    }

    void installActivation(NativeScreenSettings settings) {
        // Updates the local Visual only; publishActivation later does the dirty-marking and world
        // notification.
        snapshot = new Snapshot(settings, snapshot.frames, snapshot.glass,
                snapshot.controls, snapshot.present, snapshot.transmission);
        publishLocal();
    }

    void publishActivation() {
        changed(false);
    }

    boolean installPhysicalPower(int value) {
        // Returns whether the value changed; publishPower performs the notification.
        if (physicalPower == value) return false;
        physicalPower = value;
        publishLocal();
        return true;
    }

    void publishPower() {
        changed(false);
    }

    boolean editing() {
        // controlService may still be null while the constructor runs.
        return editingDisplay || controlService != null && controlService.editing();
    }

    NativeScreenControlService controlService() {
        return controlService;
    }

    private void replaceControls(int slot, NativeScreenControls data) {
        // Copies the list before changing one slot, since snapshot lists are unmodifiable; slot 2
        // sets presence bit 4.
        ArrayList<NativeScreenControls> controls = new ArrayList<>(snapshot.controls);
        controls.set(slot, data);
        snapshot = new Snapshot(snapshot.settings, snapshot.frames, snapshot.glass,
                controls, snapshot.present | (1 << slot), snapshot.transmission);
    }

    @Override
    public void installControlData(int slot, NativeScreenControls data, boolean notify) {
        replaceControls(slot, data);
        // Without notify, the Visual is rebuilt and the block marked dirty, but clients and
        // neighbours aren't told.
        if (notify) {
            changed(false);
        } else {
            publishLocal();
            setChanged();
        }
    }

    public final int localOutput() {
        // Non-local transmission and inert screens emit nothing.
        if (inert || !snapshot.transmission.local) return 0;
        // Screens held by a copy emit no local output.
        if (level instanceof ServerLevel server
                && NativeCopyService.holdsScreenChannels(server, worldPosition)) return 0;
        int result = 0;
        // Row activity is checked against the current game time, or 0 without a level.
        long now = level == null ? 0L : level.getGameTime();
        for (int slot = 0; slot < controlSlots(); slot++) {
            // Only enabled, published rows contribute; status rows never do.
            if (!publishesRows(slot) || !controls(slot).enabled()) continue;
            for (NativeScreenControls.Row row : controls(slot).rows()) {
                if (!row.status()) {
                    // Slider rows give their level and other rows give 15 when active, else 0; the
                    // maximum wins, so a slider at 6 beside an active button yields 15.
                    result = Math.max(
                            result, row.slider() ? row.level() : row.active(now) ? 15 : 0);
                }
            }
        }
        return result;
    }

    private void serverThread() {
        // Throws only on a server level off its thread; clients and a null level pass.
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) {
            throw new IllegalStateException("Screen authority requires the server thread");
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On a server, loading queues topology and channel registration; display arms also join
        // the arm targets.
        if (displayArm()) NativeDisplayArmTargets.add(this);
        if (level != null && level.isClientSide) NativeScreenLight.publish(this);
        NativeScreenChipGroups.changed(level, worldPosition);
        NativeScreenPowerViews.changed(this);
        if (level instanceof ServerLevel) {
            NativeScreenPowerService.queueTopology(this);
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    @Override
    public void setRemoved() {
        // Leaves arm targets and the channel network and stops the control service before the
        // block entity is removed.
        if (displayArm()) NativeDisplayArmTargets.remove(this);
        NativeScreenChipGroups.changed(level, worldPosition);
        NativeScreenPowerViews.changed(this);
        NativeScreenPowerService.queueTopology(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        controlService.stop();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // Mirrors setRemoved for chunk unloads.
        if (displayArm()) NativeDisplayArmTargets.remove(this);
        NativeScreenChipGroups.changed(level, worldPosition);
        NativeScreenPowerViews.changed(this);
        NativeScreenPowerService.queueTopology(this);
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
        controlService.stop();
        super.onChunkUnloaded();
    }

    public interface Catalog extends NativeScreenDisplayEdit.Catalog,
            ScreenArtworkMigration.Catalog {
        default boolean validSplitArtwork(int choice) {
            // Split artwork may be row artwork (-2), a vehicle instrument or a valid material.
            return choice == -2
                    || VehicleInstrument.includes(choice)
                    || validMaterial(choice);
        }

        int defaultHousing();
        boolean validFrame(int selection);
        boolean validFrameSurface(int selection);
        int screenArtwork(String path);
        int inputArtwork(String path);
    }

    /** Transmission settings of a Screen; the range must be valid. */
    public record Transmission(int range, boolean local, ChannelList channels) {
        /**
         * Rejects null channels and invalid ranges; a failure during loadAdditional lands in its
         * catch and makes the screen inert.
         */
        public Transmission {
            Objects.requireNonNull(channels);
            if (!TransmissionSettings.validRange(range)) throw new IllegalArgumentException("Screen range");
        }
    }

    /** Immutable read model published on every local change. */
    public record Visual(
            ScreenFamily family, NativeScreenSettings settings, FrameSettings frames,
            PanelPlayback glass, List<NativeScreenControls> controls,
            int effectivePower, int physicalPower, boolean inert,
            long geometryRevision, ScreenAppearance appearance,
            NativeScreenChipView chip, int chipPage) {
        public Visual {
            // Stores an unmodifiable copy of the controls list.
            controls = List.copyOf(controls);
        }

        public Visual(
                ScreenFamily family, NativeScreenSettings settings, FrameSettings frames,
                PanelPlayback glass, List<NativeScreenControls> controls,
                int effectivePower, int physicalPower, boolean inert, long geometryRevision,
                ScreenAppearance appearance) {
            // Builds a Visual without chip data: a null chip view and page 0.
            this(family, settings, frames, glass, controls, effectivePower, physicalPower,
                    inert, geometryRevision, appearance, null, 0);
        }
    }

    private record Snapshot(
            NativeScreenSettings settings, FrameSettings frames, PanelPlayback glass,
            List<NativeScreenControls> controls, int present, Transmission transmission) {
        Snapshot {
            // Controls are copied into an unmodifiable list; present is a bitmask with bit n set
            // when slot n was stored or edited.
            controls = List.copyOf(controls);
        }
    }

}
