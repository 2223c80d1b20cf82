/*
 * Block entity for a two-block programmable door. It holds the door's settings, redstone channel
 * list, credential readers and stored fluids, and publishes immutable Visual snapshots that the
 * client model reads through ModelData. Edits go through stage, configureCopied or
 * installPlacement and are then pushed out by publish, which saves, sends a client update and
 * reports channel changes. tickDoor, on the lower half only, refreshes the visual and power state
 * when the dirty flags are set. Client update tags reuse loadAdditional, with receivingProjection
 * set so that only the reader projection is read. Volatile fields let other threads read the
 * latest snapshot without locking.
 */
package com.evmevel.neoforge.door;

import com.evmevel.animation.DoorAnimation;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.copifier.NativeCopifierDoorEdit;
import com.evmevel.neoforge.credentials.NativeDoorCredentialService;
import com.evmevel.neoforge.fluid.ContainedFluidHost;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidRenderSnapshot;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.fluid.NativeOpeningFluidRegions;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.RedstoneData;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Acts as a redstone channel member and a fluid host. Most control work happens only where
 * controlRole holds, meaning the block is the lower half.
 */
public class NativeProgrammableDoorEntity extends BlockEntity implements NativeChannelMember, ContainedFluidHost {
    /**
     * Immutable render snapshot. refreshVisual compares its parts by reference, so a new instance
     * appears only when one of them is a different object.
     */
    public record Visual(NativeDoorSettings settings, BlockState state, SpaceDoorControlPanel.Side side, boolean large,
            boolean recovery, NativeDoorCredentialService.Projection readers) {
        /**
         * Builds a snapshot without reader data, using the EMPTY projection.
         */
        public Visual(NativeDoorSettings settings, BlockState state, SpaceDoorControlPanel.Side side, boolean large,
                boolean recovery) {
            this(settings, state, side, large, recovery, NativeDoorCredentialService.EMPTY);
        }
    }

    /**
     * Model data key for the settings taken from the current Visual.
     */
    public static final ModelProperty<NativeDoorSettings> SETTINGS = new ModelProperty<>();

    /**
     * Model data key for the optional terrain snapshot. getModelData leaves it out while terrain
     * is null.
     */
    public static final ModelProperty<Object> TERRAIN = new ModelProperty<>();
    private volatile Object terrain;

    /**
     * Stores the snapshot passed in. The check is by identity, so passing the same object again
     * does nothing. A block update is sent only on the client, while the entity is still present
     * and its chunk is loaded, so the model is rebuilt.
     */
    public final void terrain(Object snapshot) {
        if (terrain == snapshot) return;
        terrain = snapshot;
        requestModelDataUpdate();
        if (level != null && level.isClientSide && !isRemoved() && level.hasChunkAt(worldPosition))
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();
    private volatile Visual visual;
    private final NativeDoorCredentialService credentials;
    private volatile NativeDoorCredentialService.Projection readerProjection = NativeDoorCredentialService.EMPTY;
    /**
     * Long.MAX_VALUE means no reader tick is pending. Host.schedule keeps the earliest request,
     * and tickCredentialReaders resets the value before it runs.
     */
    private long nextCredentialTick = Long.MAX_VALUE;
    // Set while applying a client update tag, which carries only the reader projection.
    private boolean receivingProjection;
    /**
     * Item stacks held for block-break handling. loadAdditional clears both, so neither survives a
     * reload.
     */
    private ItemStack removalDrop = ItemStack.EMPTY;
    private ItemStack creativeRecoveryDrop = ItemStack.EMPTY;

    /**
     * Stores a copy, so later changes to the caller's stack do not change the stored drop.
     */
    final void prepareRemovalDrop(ItemStack stack) {
        removalDrop = stack.copy();
    }

    /**
     * Returns a fresh copy on each call and leaves the stored drop in place.
     */
    final ItemStack removalDropCopy() {
        return removalDrop.copy();
    }

    final void prepareCreativeRecoveryDrop(ItemStack stack) {
        creativeRecoveryDrop = stack.copy();
    }

    /**
     * One-shot: hands out the stored stack itself and clears the field, so a second call returns
     * EMPTY.
     */
    final ItemStack takeCreativeRecoveryDrop() {
        ItemStack result = creativeRecoveryDrop;
        creativeRecoveryDrop = ItemStack.EMPTY;
        return result;
    }

    private final NativeFluidSlots fluids = new NativeFluidSlots();
    /**
     * Full-block box used whenever no door-specific fluid geometry exists.
     */
    private static final NativeFluidVolume NO_FLUID_VOLUME = NativeFluidVolume.build(
            List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)),
            NativeFluidVolume.SINGLE_SIDE);
    /**
     * Every input to the built fluid geometry. refreshFluidGeometry rebuilds only when a new key
     * is not equal to the old one.
     */
    private record FluidKey(boolean sliding, boolean framed, boolean hinges, int depth, Direction face, boolean open,
            boolean left, boolean paired, int irisDirection, int irisBlades, int irisStep, boolean diagonalFrame) {
        /**
         * Shaped openings, with iris blades or a diagonal frame, use no surface regions.
         * fluidSurfaceRegions then returns null and the regions are cleared.
         */
        boolean shaped() {
            return irisBlades != 0 || diagonalFrame;
        }
    }
    /**
     * Geometry bundle swapped as a whole through one volatile field. The revision goes up each
     * time the key changes, including when it changes to null.
     */
    private record FluidGeometry(FluidKey key, NativeDoorFluidGeometry.Plane plane, NativeFluidVolume volume,
            long revision) {
    }
    private volatile FluidGeometry fluidGeometry = new FluidGeometry(null, null, NO_FLUID_VOLUME, 0L);
    /**
     * Inputs from the last effective-fluid build: the stored snapshot and the opening-water count.
     * They let publishEffectiveFluids skip rebuilding when nothing changed.
     */
    private NativeFluidSlots.Snapshot effectiveBase;
    private volatile NativeFluidSlots.Snapshot effectiveFluids = fluids.snapshot();
    private int effectiveWater = -1;
    private long effectiveRevision;
    private volatile NativeFluidRenderSnapshot fluidRender = NativeFluidRenderSnapshot.EMPTY;

    private boolean visualDirty = true;
    /**
     * Compared by reference in tickDoor to notice block-state changes since the last refresh.
     */
    private BlockState lastRawState;
    private final boolean large;
    private volatile NativeDoorSettings settings;
    /**
     * Iris animation, created lazily by irisStep. It is reset to null when the iris flags change
     * or the iris is turned off.
     */
    private DoorAnimation irisMotion;
    private boolean irisTargetOpen;
    /**
     * Last iris step that queued fluid work. The value -1 forces the next tick to queue.
     */
    private int lastIrisFluidStep = -1;
    /**
     * Copy of the last loaded tag, without position, id and component keys. It is merged back
     * first in saveAdditional, so keys this class does not write again are kept.
     */
    private CompoundTag retained = new CompoundTag();
    private ChannelList channels = ChannelList.EMPTY;
    private boolean channelSignal;
    private boolean securityToggled;
    /**
     * Set when a loaded tag lacks SpaceDoorSchema. migrateSavedModel then derives the motion from
     * the block's model.
     */
    private boolean legacyMotionPending;
    private int waterOutlets;
    private boolean waterGushUpdating;
    private boolean waterGushDirty = true;
    /**
     * Next game time for a water-gush update. Long.MAX_VALUE means none is scheduled.
     */
    private long nextWaterGushTick = Long.MAX_VALUE;
    protected final void markWaterGushDirty() {
        waterGushDirty = true;
    }

    /**
     * Clears the dirty flag. An active gush repeats five ticks later, for example at 105 when the
     * game time is 100. Otherwise nothing runs until the flag is set again.
     */
    final void scheduleWaterGush(boolean active) {
        waterGushDirty = false;
        nextWaterGushTick = active && level != null ? level.getGameTime() + 5L : Long.MAX_VALUE;
    }

    /**
     * Re-entry guard. Returns false while an update is already running, and the caller must pair a
     * true result with endWaterGush.
     */
    final boolean beginWaterGush() {
        if (waterGushUpdating) return false;
        waterGushUpdating = true;
        return true;
    }

    final void endWaterGush() {
        waterGushUpdating = false;
    }

    public final int waterOutlets() {
        return waterOutlets;
    }

    /**
     * Keeps only the low 8 bits, so 0x1FF is stored as 0xFF. The entity is marked changed only
     * when the stored mask actually differs.
     */
    final void setWaterOutlets(int mask) {
        if (waterOutlets != (mask & 255)) {
            waterOutlets = mask & 255;
            setChanged();
        }
    }
    /**
     * localDirty asks tickDoor to re-run the power update. membershipDirty makes publish report
     * channel changes.
     */
    private boolean localDirty = true;
    private boolean membershipDirty;
    private boolean placementRecovery;

    /**
     * The raw cast lets the generic type be passed to super. Credential callbacks are routed
     * through an anonymous Host that points back at this entity. The first Visual has no panel
     * side and no recovery flag.
     */
    public NativeProgrammableDoorEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean large,
            boolean slidingModel) {
        super((BlockEntityType) type, pos, state);
        this.large = large;
        settings = NativeDoorSettings.fresh(large, slidingModel);
        credentials = new NativeDoorCredentialService(new NativeDoorCredentialService.Host() {
            @Override
            public BlockEntity owner() {
                return NativeProgrammableDoorEntity.this;
            }

            @Override
            public boolean usable(ServerPlayer player) {
                return readerUsable(player);
            }

            @Override
            public void changed() {
                credentialsChanged();
            }

            @Override
            public void schedule(int ticks) {
                // Scheduling works only on a server level. Math.max(1, ticks) keeps the time at
                // least one tick ahead: at time 200 with ticks 0, the tick is set to 201 unless an
                // earlier one is already pending.
                if (level instanceof ServerLevel server)
                    nextCredentialTick = Math.min(nextCredentialTick, server.getGameTime() + Math.max(1, ticks));
            }

            @Override
            public boolean securityToggled() {
                return securityToggled;
            }

            @Override
            public void flipSecurityToggle() {
                flipCredentialToggle();
            }
        });
        visual = new Visual(settings, state, SpaceDoorControlPanel.Side.NONE, large, false, readerProjection);
        lastRawState = state;
    }

    public final Visual doorVisual() {
        return visual;
    }

    public final boolean large() {
        return large;
    }

    public final NativeDoorSettings settings() {
        return settings;
    }

    /**
     * Any change to the iris or fullIris flag discards the running animation, so irisStep builds a
     * new one.
     */
    private void installSettings(NativeDoorSettings next) {
        if (settings.iris() != next.iris() || settings.fullIris() != next.fullIris()) {
            irisMotion = null;
            lastIrisFluidStep = -1;
        }
        settings = next;
    }

    /**
     * Returns 0 to 16, where 16 is fully open. Without a level, or for a non-iris door, the value
     * jumps straight to 16 or 0. A new animation is created when none exists or the opening
     * duration changed. When the target flips, the old target is sampled at the current time
     * before switching. The result is rounded, so a sampled fraction of 0.5 gives 8.
     */
    public final int irisStep(boolean open) {
        NativeDoorSettings profile = settings;
        if (level == null || !profile.iris()) return open ? 16 : 0;
        int duration = profile.openingTicks(large);
        double time = level.getGameTime();
        if (irisMotion == null || irisMotion.duration() != duration) {
            irisMotion = new DoorAnimation(duration, profile.closingTicks(large));
            irisTargetOpen = open;
        } else if (irisTargetOpen != open) {
            irisMotion.sample(irisTargetOpen, time);
            irisTargetOpen = open;
        }
        return (int) Math.round(16.0 * irisMotion.sample(open, time));
    }

    /**
     * Queues fluid recomputation only when the iris step changes, not on every tick.
     */
    private void tickIris() {
        if (!settings.iris()) {
            irisMotion = null;
            lastIrisFluidStep = -1;
            return;
        }
        int step = irisStep(getBlockState().getValue(NativeProgrammableDoorBlock.OPEN));
        if (step != lastIrisFluidStep) {
            lastIrisFluidStep = step;
            queueFluidParts();
        }
    }

    /**
     * Throws unless called on the server thread by the active root of a complete structure.
     * Pending legacy motion is migrated first, so the copy reflects the current motion.
     */
    public final NativeCopifierDoorEdit.State copiedState() {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || !isChannelMemberActive()
                || controlRoot() != this) throw new IllegalArgumentException("Unavailable copied Door owner");
        migrateSavedModel();
        return new NativeCopifierDoorEdit.State(settings, channels);
    }

    /**
     * Applies a copied configuration. It returns false for the same ownership problems, for
     * malformed values, or for a plan that does not apply.
     */
    public final boolean configureCopied(CompoundTag values) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || !isChannelMemberActive()
                || controlRoot() != this) return false;
        NativeCopifierDoorEdit.Plan plan;
        try {
            plan = NativeCopifierDoorEdit.prepare(copiedState(), large, values);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        if (!plan.applicable()) return false;
        // The edit runs inside a channel batch. membershipDirty is computed before channels is
        // replaced, and publish at the end pushes everything out.
        NativeRedstoneChannels.batch(server, () -> {
            NativeCopifierDoorEdit.State next = plan.state();
            membershipDirty |= !channels.equals(next.channels());
            installSettings(next.settings());
            channels = next.channels();
            legacyMotionPending = false;
            if (plan.resetSecurity()) {
                securityToggled = false;
            }
            // Credentials are reconfigured only when the copied values include a security
            // compound.
            if (values.contains("door_security", Tag.TAG_COMPOUND)) {
                credentials.configureLocal(settings.securityMode(), settings.securityAllowed());
                refreshReaderProjection();
            }
            visualDirty = true;
            localDirty = true;
            publish();
        });
        return true;
    }

    /**
     * Migrates any legacy motion before returning, so placement copies settings that already carry
     * a motion.
     */
    final NativeDoorSettings placementSettings() {
        migrateSavedModel();
        return settings;
    }

    @Override
    public final ChannelList getRedstoneChannels() {
        return channels;
    }

    public final boolean channelSignal() {
        return channelSignal;
    }

    public final boolean securityToggled() {
        return securityToggled;
    }

    public final boolean legacyMotionPending() {
        return legacyMotionPending;
    }

    @Override
    public ModelData getModelData() {
        // Reads the volatile visual once, so SETTINGS and VISUAL come from the same snapshot.
        Visual snapshot = visual;
        ModelData.Builder b = ModelData.builder()
                .with(SETTINGS, snapshot.settings())
                .with(VISUAL, snapshot)
                .with(NativeFluidRenderSnapshot.DATA, fluidRender);
        Object shape = terrain;
        if (shape != null) b.with(TERRAIN, shape);
        return b.build();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Pending drops and the gush schedule never carry across a load.
        removalDrop = ItemStack.EMPTY;
        creativeRecoveryDrop = ItemStack.EMPTY;
        waterGushDirty = true;
        // The outlet mask is limited to 8 bits, the same as in setWaterOutlets.
        waterOutlets = tag.getInt("DoorWaterOutlets") & 255;
        fluids.read(tag, registries);
        NativeFluidWorld.queue(this);
        placementRecovery = tag.getBoolean("DoorPlacementRecovery");
        // The copy is taken before the identity and component keys are removed, so the tag passed
        // in is not modified.
        retained = tag.copy();
        for (String key : List.of("id", "x", "y", "z", "components", "NeoForgeData", "neoforge:attachments"))
            retained.remove(key);
        CompoundTag settingsTag = tag;
        // Small doors ignore a stored slide direction of 4.
        if (!large() && tag.getInt("SpaceSlideDirection") == 4) {
            settingsTag = tag.copy();
            settingsTag.remove("SpaceSlideDirection");
        }
        installSettings(NativeDoorSettings.read(settingsTag));
        if (receivingProjection) {
            readerProjection = NativeDoorCredentialService.readProjection(tag);
        } else {
            credentials.read(tag, registries, settings.securityMode(), settings.securityAllowed());
            // A time of zero makes the next tickCredentialReaders call on a server run at once.
            nextCredentialTick = 0L;
        }
        // Used when the channel array is missing or invalid. The single legacy channel is clamped
        // to at least 0, so -3 becomes channel 0.
        ChannelList fallback = ChannelList.of(Math.max(0, tag.getInt("RedstoneChannel")));
        try {
            channels = tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)
                    ? ChannelList.of(tag.getIntArray("RedstoneChannels")) : fallback;
        } catch (IllegalArgumentException malformed) {
            channels = fallback;
        }
        // The channel signal is read through the same record that writePublicSettings writes.
        channelSignal = RedstoneData.Member.read(new ModernHousingTags(tag)).signal;
        securityToggled = tag.getBoolean("DoorSecurityToggled");
        if (!receivingProjection) refreshReaderProjection();
        // A missing schema marker means an older save, whose motion is migrated later.
        legacyMotionPending = !tag.contains("SpaceDoorSchema");
        localDirty = true;
        visualDirty = true;
        publishLocalVisual();
        requestModelDataUpdate();
        // Only server lower halves register with the channel system.
        if (level != null && !level.isClientSide && controlRole())
            NativeRedstoneChannels.queueRegistration(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.merge(retained);
        credentials.write(tag, registries);
        tag.putInt("DoorWaterOutlets", waterOutlets);
        fluids.write(tag);
        writePublicSettings(tag);
        tag.putBoolean("DoorSecurityToggled", securityToggled);
        // The recovery key is removed when the flag is false, because retained may still hold an
        // old true value.
        if (placementRecovery) tag.putBoolean("DoorPlacementRecovery", true);
        else tag.remove("DoorPlacementRecovery");
    }

    /**
     * Writes both the channel array and the single-member redstone record, so both forms exist in
     * saved and update tags.
     */
    private void writePublicSettings(CompoundTag tag) {
        settings.write(tag);
        tag.putIntArray("RedstoneChannels", channels.toArray());
        new RedstoneData.Member(channels.first(), channelSignal).write(new ModernHousingTags(tag));
    }

    /**
     * Client tag: settings, channels, fluids, a time-stamped reader projection and flags. It
     * carries no retained data and no full credential state.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writePublicSettings(tag);
        fluids.write(tag);
        credentials.writeProjection(tag, level == null ? 0L : level.getGameTime());
        tag.putBoolean("DoorSecurityToggled", securityToggled);
        if (placementRecovery) tag.putBoolean("DoorPlacementRecovery", true);
        return tag;
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The finally block clears the flag even if loading throws, so later world loads still
        // read full credentials.
        receivingProjection = true;
        try {
            loadWithComponents(tag, registries);
        } finally {
            receivingProjection = false;
        }
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        // Data packets go through the same path as update tags, keeping the projection-only rule.
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Item tag with settings, the first channel under its own key plus the full array, and any
     * subclass item choices.
     */
    public final CompoundTag itemSettings() {
        CompoundTag tag = new CompoundTag();
        settings.write(tag);
        tag.putInt("SpaceDoorChannel", channels.first());
        tag.putIntArray("RedstoneChannels", channels.toArray());
        writeItemChoices(tag);
        return tag;
    }

    /**
     * Extension hook that does nothing in this class.
     */
    protected void writeItemChoices(CompoundTag tag) {
    }

    /**
     * Placement always marks membership dirty and resets credentials to the new security setup. It
     * updates the local visual but does not publish.
     */
    final void installPlacement(NativeDoorSettings next, ChannelList bank) {
        installSettings(next);
        channels = bank;
        credentials.configureLocal(next.securityMode(), next.securityAllowed());
        refreshReaderProjection();
        legacyMotionPending = false;
        membershipDirty = true;
        publishLocalVisual();
    }

    /**
     * Marks the door as recovering. isChannelMemberActive is then false and tickDoor stops before
     * power updates.
     */
    final void retainPlacementRecovery() {
        placementRecovery = true;
        publishLocalVisual();
        preparePublication();
        setChanged();
        requestModelDataUpdate();
    }

    public final boolean placementRecovery() {
        return placementRecovery;
    }

    /**
     * A split value of -1 means no split choice. The artwork version must be 0 or 1.
     */
    public static boolean validFrames(FrameSettings f) {
        return f != null && NativeDoorSettings.frame(f.front) && NativeDoorSettings.surface(f.interior)
                && NativeDoorSettings.surface(f.exterior) && (f.artworkVersion == 0 || f.artworkVersion == 1)
                && (f.splitTop == -1 || ModernFinishCatalog.validChoice(f.splitTop))
                && (f.splitBottom == -1 || ModernFinishCatalog.validChoice(f.splitBottom));
    }

    /**
     * Replaces only the frames. It returns false when the result matches the current settings. It
     * assigns settings directly, so the iris animation is kept, and refreshes the visual without
     * notifying.
     */
    final boolean stageFrames(FrameSettings frames) {
        NativeDoorSettings old = settings;
        NativeDoorSettings next = new NativeDoorSettings(old.door(), old.faceTexture(), old.rawLayout(),
                old.tileTexture(), old.depth(), old.rawPanelMode(), old.securityMode(), old.securityAllowed(), frames,
                old.glass(), old.irisBlades(), old.diagonalFrameCorners());
        if (old.same(next)) return false;
        settings = next;
        refreshVisual(false);
        return true;
    }

    /**
     * Same pattern as stageFrames, but for the glass.
     */
    final boolean stageGlass(NativeDoorGlass glass) {
        if (settings.glass().same(glass)) return false;
        NativeDoorSettings old = settings;
        settings = new NativeDoorSettings(old.door(), old.faceTexture(), old.rawLayout(), old.tileTexture(), old.depth(),
                old.rawPanelMode(), old.securityMode(), old.securityAllowed(), old.frames(), glass, old.irisBlades(),
                old.diagonalFrameCorners());
        refreshVisual(false);
        return true;
    }

    final boolean accepts(NativeDoorEdit edit) {
        return edit != null && edit.accepts(large);
    }

    /**
     * Returns false when neither the settings nor the channels change. Any change to the security
     * mode or allowed set clears the toggle before the credentials are reconfigured.
     */
    final boolean stage(NativeDoorEdit edit, ChannelList next) {
        NativeDoorSettings updated = edit.apply(settings);
        boolean changed = !settings.same(updated) || !channels.equals(next);
        if (!changed) return false;
        if (settings.securityMode() != updated.securityMode()
                || settings.securityAllowed() != updated.securityAllowed())
            securityToggled = false;
        installSettings(updated);
        membershipDirty |= !channels.equals(next);
        channels = next;
        legacyMotionPending = false;
        credentials.configureLocal(updated.securityMode(), updated.securityAllowed());
        refreshReaderProjection();
        refreshVisual(false);
        return true;
    }

    /**
     * Order matters: fluid parts are queued and the visual is rebuilt before saving and the model
     * refresh. The server then sends the update and reports channel changes, and
     * publicationCompleted runs the local input check.
     */
    final void publish() {
        queueFluidParts();
        refreshVisual(false);
        preparePublication();
        setChanged();
        requestModelDataUpdate();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            // The dirty flag is cleared even for an inactive member, so a later publish does not
            // report the old change.
            if (membershipDirty && isChannelMemberActive()) NativeRedstoneChannels.channelsChanged(this);
            membershipDirty = false;
            publicationCompleted();
        }
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    protected NativeProgrammableDoorEntity controlRoot() {
        return level == null ? null : NativeDoorLifecycle.root(level, worldPosition);
    }

    /**
     * Only the lower half of this block acts as the controller.
     */
    protected boolean controlRole() {
        return getBlockState().getBlock() instanceof NativeProgrammableDoorBlock
                && getBlockState().getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    protected boolean controlStructureComplete() {
        return level != null && getBlockState().getBlock() instanceof NativeProgrammableDoorBlock block
                && NativeDoorLifecycle.complete(level, worldPosition, block);
    }

    protected int controlLocalSignal() {
        return NativeDoorLifecycle.localPower(level, worldPosition);
    }

    protected void controlPowerChanged() {
        NativeDoorLifecycle.updatePower(this);
    }

    /**
     * Readers work only for the root entity, and only when the player may edit its dialog.
     */
    protected boolean readerUsable(ServerPlayer player) {
        return controlRoot() == this && NativeConfigurationAccess.canEditDialog(player, this);
    }

    protected void preparePublication() {
    }

    /**
     * By default, a finished publication re-evaluates local input at once.
     */
    protected void publicationCompleted() {
        localInputChanged();
    }

    @Override
    public boolean isChannelMemberActive() {
        // Inactive while recovering, while the server's channel system is closed, on an upper
        // half, or while the structure is incomplete. A non-server level skips the channel system
        // check.
        return !placementRecovery && (!(level instanceof ServerLevel server) || NativeRedstoneChannels.open(server))
                && controlRole() && NativeChannelMember.super.isChannelMemberActive() && controlStructureComplete();
    }

    @Override
    public int localSignalLevel(int channel) {
        return isChannelMemberActive() ? controlLocalSignal() : 0;
    }

    @Override
    public void setChannelLevel(int value) {
        // Any positive level counts as on. Power is updated only when the on/off state flips.
        boolean next = value > 0;
        if (channelSignal == next) return;
        channelSignal = next;
        controlPowerChanged();
    }

    public final void localInputChanged() {
        localDirty = true;
        // On the server, tickDoor runs at once instead of waiting for the next tick.
        if (level != null && !level.isClientSide) tickDoor();
    }

    private void publishLocalVisual() {
        // Uses the raw block state and keeps the previous panel side, because neither needs the
        // resolved structure.
        visual = new Visual(settings, getBlockState(),
                visual == null ? SpaceDoorControlPanel.Side.NONE : visual.side(), large, placementRecovery,
                readerProjection);
        lastRawState = getBlockState();
    }

    public final void markVisualDirty() {
        visualDirty = true;
    }

    public final void refreshVisual() {
        refreshVisual(true);
    }

    /**
     * A missing level or a non-root entity gets only a local visual, rebuilt when any part differs
     * by reference. The root resolves its state and panel side and skips the rebuild when nothing
     * differs. Only the public refreshVisual notifies, and it sends a block update only on the
     * client.
     */
    private void refreshVisual(boolean notify) {
        visualDirty = false;
        lastRawState = getBlockState();
        if (level == null || controlRoot() != this) {
            if (visual.settings() != settings || visual.state() != getBlockState()
                    || visual.recovery() != placementRecovery || visual.readers() != readerProjection) publishLocalVisual();
            return;
        }
        if (!(getBlockState().getBlock() instanceof NativeProgrammableDoorBlock block)) {
            publishLocalVisual();
            return;
        }
        BlockState state = block.resolved(level, worldPosition, getBlockState());
        SpaceDoorControlPanel.Side side = NativeDoorLifecycle.panelSide(this, state);
        Visual old = visual;
        visualDirty = false;
        if (old.settings() == settings && old.state() == state && old.side() == side && old.readers() == readerProjection)
            return;
        visual = new Visual(settings, state, side, large, placementRecovery, readerProjection);
        if (notify) requestModelDataUpdate();
        if (notify && level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Runs on the server lower half only, when marked dirty or when the scheduled time has come.
     */
    public final void tickWaterGush() {
        if (level == null || level.isClientSide
                || getBlockState().getValue(NativeProgrammableDoorBlock.HALF) != DoubleBlockHalf.LOWER) return;
        if (waterGushDirty || level.getGameTime() >= nextWaterGushTick)
            NativeDoorWaterGush.update(this, false);
    }

    /**
     * A raw state change marks everything dirty and queues fluids, even on an upper half. Upper
     * halves then clear their flags. The client only refreshes its visual. The server skips clean
     * or inactive doors and, unless recovering, migrates legacy motion before updating power.
     */
    public final void tickDoor() {
        if (getBlockState() != lastRawState) {
            visualDirty = true;
            localDirty = true;
            NativeFluidWorld.queue(this);
        }
        if (level == null) return;
        if (!controlRole()) {
            visualDirty = false;
            localDirty = false;
            lastRawState = getBlockState();
            return;
        }
        tickIris();
        if (level.isClientSide) {
            if (visualDirty) refreshVisual();
            return;
        }
        if (!visualDirty && !localDirty) return;
        if (!isChannelMemberActive()) {
            visualDirty = false;
            localDirty = false;
            lastRawState = getBlockState();
            return;
        }
        if (visualDirty) refreshVisual();
        if (placementRecovery) return;
        if (localDirty) {
            localDirty = false;
            migrateSavedModel();
            controlPowerChanged();
        }
    }

    public final NativeDoorCredentialService.Projection readerProjection() {
        return readerProjection;
    }

    private void refreshReaderProjection() {
        readerProjection = credentials.projection(level == null ? 0L : level.getGameTime());
    }

    /**
     * Finds the root entity of the paired door, or null when there is no mate or this is not a
     * door block.
     */
    protected NativeProgrammableDoorEntity credentialMate() {
        if (level == null || !(getBlockState().getBlock() instanceof NativeProgrammableDoorBlock block)) return null;
        BlockPos other = NativeDoorLifecycle.mate(level, worldPosition, block);
        return other == null ? null : NativeDoorLifecycle.root(level, other);
    }

    /**
     * Publishes the new projection, then lets the mate re-check its inputs.
     */
    private void credentialsChanged() {
        refreshReaderProjection();
        publish();
        NativeProgrammableDoorEntity other = credentialMate();
        if (other != null) other.localInputChanged();
    }

    /**
     * The mate's toggle is synced and republished only when its security mode is 4.
     */
    private void flipCredentialToggle() {
        securityToggled = !securityToggled;
        NativeProgrammableDoorEntity other = credentialMate();
        if (other != null && other.settings.securityMode() == 4) {
            other.securityToggled = securityToggled;
            other.credentialsChanged();
        }
    }

    /**
     * Open when this root's reader grants access, or when the mate has security enabled and its
     * reader grants access at the same game time.
     */
    public final boolean securityOpen() {
        if (level == null || controlRoot() != this) return false;
        long now = level.getGameTime();
        if (credentials.readerOpen(settings.panelMode(), now)) return true;
        NativeProgrammableDoorEntity other = credentialMate();
        return other != null && other.settings.securityMode() > 0 && other.credentials.readerOpen(other.settings.panelMode(), now);
    }

    public final boolean holdingCredential(ServerPlayer player, InteractionHand hand) {
        return level != null && controlRoot() == this && credentials.holdingCredential(player, hand);
    }

    public final boolean interactCredential(int side, ServerPlayer player, InteractionHand hand) {
        return level != null && controlRoot() == this && settings.securityMode() > 0
                && credentials.interact(side, player, hand);
    }

    public final ItemStack takeCredentialForDrop(int side) {
        return credentials.takeForDrop(side);
    }

    public final boolean opaqueCredential(int side) {
        return credentials.opaqueOccupied(side);
    }

    public final CompoundTag credentialRecovery(HolderLookup.Provider registries) {
        return credentials.rawRecovery(registries);
    }

    public final CompoundTag opaqueCredentialRecovery() {
        CompoundTag tag = new CompoundTag();
        credentials.writeOpaqueRecovery(tag);
        return tag;
    }

    /**
     * Changes and returns the same stack. Existing custom data is copied, the recovery entry is
     * added, and it is stored back only when there is something to attach.
     */
    public final ItemStack attachOpaqueCredentialRecovery(ItemStack stack) {
        CompoundTag recovery = opaqueCredentialRecovery();
        if (!recovery.isEmpty()) {
            CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            custom.put("DoorCredentialRecovery", recovery);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        }
        return stack;
    }

    /**
     * The projection and the local visual are refreshed only after a successful restore.
     */
    final boolean restoreOpaqueCredentialRecovery(CompoundTag recovery, HolderLookup.Provider registries) {
        boolean restored = credentials.restoreOpaqueRecovery(recovery, registries, settings.securityMode(),
                settings.securityAllowed());
        if (restored) {
            refreshReaderProjection();
            publishLocalVisual();
        }
        return restored;
    }

    public final void tickCredentialReaders() {
        // Runs only on a server, only once the scheduled time is due, and only for the root.
        if (!(level instanceof ServerLevel server) || server.getGameTime() < nextCredentialTick
                || controlRoot() != this) return;
        // The field is reset before the tick, so a schedule call made during the tick sets a new
        // time.
        nextCredentialTick = Long.MAX_VALUE;
        credentials.scheduledTick();
    }

    @Override
    public void beforeChannelRegistration() {
        migrateSavedModel();
        credentials.resume();
        refreshReaderProjection();
        localDirty = true;
        tickDoor();
        membershipDirty = false;
    }

    /**
     * Null when the block is not a door block, which leaves migration pending.
     */
    protected Boolean legacySlidingModel() {
        return getBlockState().getBlock() instanceof NativeProgrammableDoorBlock block ? block.slidingModel() : null;
    }

    // Older saves have no schema marker; their motion comes from the block's model.
    private void migrateSavedModel() {
        // A sliding model forces sliding and middle on and the depth to 0. For example, middle
        // false with depth 3 becomes middle true with depth 0. A non-sliding model keeps middle
        // and depth and sets sliding off. The server also saves the result.
        if (!legacyMotionPending) return;
        Boolean model = legacySlidingModel();
        if (model == null) return;
        NativeDoorSettings old = settings;
        SpaceDoorData data = old.door();
        boolean sliding = model;
        SpaceDoorData migrated = new SpaceDoorData(data.design, data.detail, data.framed, data.direction,
                sliding || data.middle, sliding, data.hinges, data.trigger, data.panel);
        settings = new NativeDoorSettings(migrated, old.faceTexture(), old.rawLayout(), old.tileTexture(),
                sliding ? 0 : old.depth(), old.rawPanelMode(), old.securityMode(), old.securityAllowed(), old.frames(),
                old.glass(), old.irisBlades(), old.diagonalFrameCorners());
        legacyMotionPending = false;
        publishLocalVisual();
        visualDirty = true;
        if (level != null && !level.isClientSide) {
            preparePublication();
            setChanged();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        NativeDoorTargets.add(this);
        waterGushDirty = true;
        NativeFluidWorld.queue(this);
        localDirty = true;
        visualDirty = true;
        if (level != null) {
            if (level.isClientSide) migrateSavedModel();
            else if (controlRole()) NativeRedstoneChannels.queueRegistration(this);
        }
    }

    @Override
    public void setRemoved() {
        NativeDoorTargets.remove(this);
        NativeFluidWorld.removed(this);
        NativeRedstoneChannels.unregister(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        NativeDoorTargets.remove(this);
        NativeFluidWorld.unloaded(this);
        NativeRedstoneChannels.unregister(this);
        super.onChunkUnloaded();
    }

    @Override
    public BlockEntity fluidOwner() {
        return this;
    }

    @Override
    public NativeFluidSlots containedFluids() {
        return fluids;
    }

    private final NativeOpeningFluidRegions fluidSurfaceRegions = new NativeOpeningFluidRegions();

    @Override
    public NativeFluidRegions fluidSurfaceRegions() {
        FluidKey key = fluidGeometry.key();
        return key != null && key.shaped() ? null : fluidSurfaceRegions.snapshot();
    }

    @Override
    public NativeFluidSlots.Snapshot effectiveFluidSnapshot() {
        return effectiveFluids;
    }

    @Override
    public NativeFluidVolume fluidVolumeSnapshot() {
        return fluidGeometry.volume();
    }

    @Override
    public long fluidGeometryRevision() {
        return fluidGeometry.revision();
    }

    @Override
    public NativeFluidRenderSnapshot fluidRenderSnapshot() {
        return fluidRender;
    }

    @Override
    public void publishFluidRenderSnapshot(NativeFluidRenderSnapshot snapshot) {
        fluidRender = Objects.requireNonNull(snapshot);
    }

    /**
     * Negative choices and options without a frame give 0. Other values are clamped to 0..5, so 7
     * becomes 5.
     */
    private static int frameLight(int choice) {
        if (choice < 0) return 0;
        ModernFinishCatalog.Frame frame = ModernFinishCatalog.option(choice).frame();
        return frame == null ? 0 : Math.max(0, Math.min(5, frame.light()));
    }

    @Override
    public int intrinsicContainedLight() {
        NativeDoorSettings profile = settings;
        if (!profile.door().framed) return 0;
        FrameSettings frame = profile.frames();
        return Math.max(frame.bare ? 0 : frameLight(frame.front),
                Math.max(frameLight(frame.interior), frameLight(frame.exteriorChoice())));
    }

    @Override
    public boolean openingFluidVolume() {
        return fluidGeometry.key() != null;
    }

    @Override
    public int containedFluidSide(double x, double y, double z) {
        NativeDoorFluidGeometry.Plane plane = fluidGeometry.plane();
        return plane == null ? 0 : plane.side(x, y, z);
    }

    @Override
    public Direction[] fluidPlacementFaces() {
        FluidKey key = fluidGeometry.key();
        return key == null ? new Direction[0] : new Direction[]{key.face(), key.face().getOpposite()};
    }

    @Override
    public void containedFluidsChanged() {
        if (level != null && !level.isClientSide) {
            NativeProgrammableDoorEntity root = NativeDoorLifecycle.root(level, worldPosition);
            if (root != null) root.waterGushDirty = true;
        }
        setChanged();
        requestModelDataUpdate();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public void refreshFluidGeometry() {
        FluidGeometry old = fluidGeometry;
        NativeProgrammableDoorEntity root = level == null ? null : NativeDoorLifecycle.root(level, worldPosition);
        if (root == null || root.large()) {
            if (old.key() != null)
                fluidGeometry = new FluidGeometry(null, null, NO_FLUID_VOLUME, old.revision() + 1L);
            publishEffectiveFluids(0);
            fluidSurfaceRegions.clear();
            return;
        }
        BlockState state = NativeDoorLifecycle.resolved(level, worldPosition, getBlockState());
        NativeDoorSettings profile = root.settings();
        SpaceDoorData door = profile.door();
        boolean open = state.getValue(NativeProgrammableDoorBlock.OPEN);
        boolean rootOpen = root.getBlockState().getValue(NativeProgrammableDoorBlock.OPEN);
        boolean iris = profile.iris();
        FluidKey key = new FluidKey(door.sliding, door.framed, door.hinges, profile.depth(),
                state.getValue(NativeProgrammableDoorBlock.FACING), open,
                state.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.LEFT,
                state.getValue(NativeProgrammableDoorBlock.PAIRED), iris ? door.direction : 0,
                iris ? profile.irisBlades() : 0, iris ? root.irisStep(rootOpen) : 0, profile.diagonalFrame());
        int water = NativeDoorOpeningFluids.sources(level, worldPosition, key.face(), rootOpen,
                fluids.snapshot());
        publishEffectiveFluids(water);
        if (key.equals(old.key())) {
            if (!key.shaped()) prepareFluidSurfaces(rootOpen);
            return;
        }
        boolean upper = state.getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.UPPER;
        NativeDoorFluidGeometry.Snapshot built = NativeDoorFluidGeometry.build(profile, key.face(), open, key.left(),
                key.paired(), upper, key.irisStep(), worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
        fluidGeometry = new FluidGeometry(key, built.plane(), built.volume(), old.revision() + 1L);
        if (key.shaped()) fluidSurfaceRegions.clear();
        else prepareFluidSurfaces(rootOpen);
    }

    /**
     * Requires a built plane, which holds here because callers run this only after a non-null key
     * was set.
     */
    private void prepareFluidSurfaces(boolean open) {
        NativeDoorFluidGeometry.Plane plane = fluidGeometry.plane();
        fluidSurfaceRegions.prepareDoor(this, plane.x(), plane.z(), plane.near(), plane.far(), open,
                effectiveFluids);
    }

    /**
     * Skips the rebuild when both the stored fluid revision and the water count are unchanged.
     * Each rebuild raises the effective revision by one.
     */
    private void publishEffectiveFluids(int water) {
        NativeFluidSlots.Snapshot stored = fluids.snapshot();
        if (effectiveBase != null && stored.revision == effectiveBase.revision && water == effectiveWater) return;
        effectiveBase = stored;
        effectiveWater = water;
        effectiveFluids = stored.withOpeningWater(water, ++effectiveRevision);
    }

    /**
     * Queues this entity and both halves of the door, because geometry depends on the whole
     * structure.
     */
    protected void queueFluidParts() {
        NativeFluidWorld.queue(this);
        if (level != null) {
            BlockPos lower = NativeDoorLifecycle.lower(getBlockState(), worldPosition);
            NativeFluidWorld.queueAt(level, lower);
            NativeFluidWorld.queueAt(level, lower.above());
        }
    }
}
