/*
 * Keeps a propulsion block's redstone-light settings, the saved tag it must write back, and an
 * immutable Visual snapshot that the client model reads through ModelData. Loading checks the tag
 * (platform components, transmitter modules, recovery markers and schema version). Any
 * RuntimeException during those checks marks the entity inert and keeps the original tag, so a
 * later save writes that tag back unchanged. project and stage turn the settings and the loaded
 * redstone level into a Visual, and publish stores it and rebuilds ModelData only when it changed.
 * While dirty is set, notifyPublication pushes the result to the block state, the auxiliary light
 * and the clients. Load, state changes, settings edits, removal and chunk unload each queue or
 * retire the entity with NativePropulsionService, and on the server they register or unregister it
 * with NativeRedstoneChannels.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.NativeAuxiliaryLight;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.copifier.NativeCopifierPropulsionEdit;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.neoforge.screen.NativeScreenTransmissionMigration;
import com.evmevel.persistence.RedstoneLightData;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class NativePropulsionEntity extends BlockEntity
        implements NativeChannelMember {
    /**
     * Key under which the current Visual is stored in ModelData for the client model.
     */
    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();
    /**
     * Settings parsed from an empty tag; used as the default and whenever the entity turns inert.
     */
    private static final NativeRedstoneLightSettings FRESH = NativeRedstoneLightSettings.read(new CompoundTag());

    private NativeRedstoneLightSettings settings = FRESH;
    /**
     * Merged first into every save; holds the normalized loaded tag, or the untouched original tag
     * and any recovery marker while inert.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * While true, project reports unpowered, unselected and brightness 0, the channel list is
     * empty and saving writes only the retained tag.
     */
    private boolean inert;
    private boolean unloading;
    /**
     * Starts true so that the first notification pass always runs.
     */
    private boolean dirty = true;
    /**
     * Last redstone level read by stage or stageCurrent; forced to 0 while inert.
     */
    private int physical;
    /**
     * One-shot drop stored by prepareRecoveryDrop and cleared by takeRecoveryDrop.
     */
    private ItemStack forcedRemoval = ItemStack.EMPTY;

    /**
     * Volatile so that a thread calling visual() or getModelData() sees the latest references;
     * publish writes visual before modelData.
     */
    private volatile Visual visual;
    private volatile ModelData modelData;

    public NativePropulsionEntity(
            BlockEntityType<?> type,
            BlockPos pos,
            BlockState state
    ) {
        super((BlockEntityType<NativePropulsionEntity>) type, pos, state);
        // The initial snapshot uses redstone level 0, takes powered from the block state and
        // clears selected.
        Visual initial = project(0, Part.SINGLE);
        publish(new Visual(
                initial.definition,
                initial.facing,
                state.getValue(NativePropulsionBlock.POWERED),
                initial.brightness,
                initial.sideTexture,
                initial.particleLevel,
                false,
                initial.join,
                Part.SINGLE,
                false
        ));
    }

    public final NativeRedstoneLightSettings settings() {
        return settings;
    }

    public final Visual visual() {
        return visual;
    }

    public final boolean inert() {
        return inert;
    }

    /**
     * Usable only while not inert, not unloading and not removed; configureCopied, installSettings
     * and manualUse all require this.
     */
    public final boolean available() {
        return !inert && !unloading && !isRemoved();
    }

    private PropulsionDefinition definition() {
        return ((NativePropulsionBlock) getBlockState().getBlock()).definition();
    }

    /**
     * Only the powered, brightness and selected values depend on the level; sideTexture,
     * particleLevel and join come straight from settings, which are FRESH while inert.
     */
    private Visual project(int physical, Part part) {
        RedstoneLightData data = settings.data();
        return new Visual(
                definition(),
                getBlockState().getValue(NativePropulsionBlock.FACING),
                !inert && data.powered(physical),
                inert ? 0 : data.brightness(physical),
                data.sideTexture,
                data.particleLevel,
                !inert && data.particles(physical),
                data.join,
                part,
                inert
        );
    }

    /**
     * Same as stage, except that powered always comes from the block state, whichever side is
     * running.
     */
    final Visual stageCurrent() {
        physical = inert ? 0
                : NativeLoadedRedstonePower.level(level, worldPosition);
        Visual current = project(physical, Part.SINGLE);
        return new Visual(
                current.definition,
                current.facing,
                !inert && getBlockState()
                        .getValue(NativePropulsionBlock.POWERED),
                current.brightness,
                current.sideTexture,
                current.particleLevel,
                current.selected,
                current.join,
                current.part,
                inert
        );
    }

    /**
     * Revives an entity that setRemoved only marked removed during a shape mutation, and marks it
     * dirty so the new state is republished.
     */
    final void reattach(BlockState state) {
        unloading = false;
        clearRemoved();
        setBlockState(state);
        dirty = true;
    }

    /**
     * Saves a copy of the original tag with a PropulsionShapeRecovery compound naming the block,
     * then goes inert. A later loadAdditional sees the marker, throws and falls into its catch, so
     * the entity reloads inert with the tag kept whole.
     */
    final void retainShapeRecovery(
            CompoundTag original,
            String block) {
        retained = original.copy();
        CompoundTag recovery = new CompoundTag();
        recovery.putString("Block", block);
        retained.put("PropulsionShapeRecovery", recovery);
        settings = FRESH;
        inert = true;
        dirty = true;
        publish(project(0, Part.SINGLE));
    }

    /**
     * Reads the loaded redstone level at this position and projects it.
     */
    final Visual stage() {
        physical = inert ? 0
                : NativeLoadedRedstonePower.level(level, worldPosition);
        Visual current = project(physical, Part.SINGLE);
        // Clients take the powered flag from the block state instead of the computed one
        return level != null && level.isClientSide ? new Visual(
                current.definition,
                current.facing,
                !inert && getBlockState()
                        .getValue(NativePropulsionBlock.POWERED),
                current.brightness,
                current.sideTexture,
                current.particleLevel,
                current.selected,
                current.join,
                current.part,
                inert
        ) : current;
    }

    /**
     * Record equality compares all ten components, so an identical snapshot skips rebuilding
     * ModelData.
     */
    final void publish(Visual next) {
        if (next.equals(visual)) {
            return;
        }

        visual = next;
        modelData = ModelData.builder().with(VISUAL, next).build();
    }

    final boolean needsNotification() {
        return dirty;
    }

    /**
     * Clears dirty before anything else. If the service has not installed this entity, the flag
     * stays cleared and nothing is sent.
     */
    final void notifyPublication() {
        dirty = false;
        if (!NativePropulsionService.installed(this)) {
            return;
        }
        requestModelDataUpdate();
        // On the server the block state's POWERED value is made to match the published visual. The
        // new state then equals visual.powered, so setBlockState sees no difference and does not
        // queue again.
        if (level instanceof ServerLevel
                && getBlockState().getValue(NativePropulsionBlock.POWERED)
                != visual.powered()) {
            BlockState state = getBlockState();
            level.setBlock(
                    worldPosition,
                    state.setValue(
                            NativePropulsionBlock.POWERED,
                            visual.powered()
                    ),
                    Block.UPDATE_CLIENTS
            );
        }
        if (level instanceof ServerLevel) {
            setChanged();
        }
        // The auxiliary light receives the brightness only while powered, and 0 otherwise.
        NativeAuxiliaryLight.publish(
                level,
                worldPosition,
                visual.powered() ? visual.brightness() : 0
        );
        // Triggers the client update, which carries the getUpdateTag contents.
        level.sendBlockUpdated(
                worldPosition,
                getBlockState(),
                getBlockState(),
                Block.UPDATE_CLIENTS
        );
    }

    @Override
    public ModelData getModelData() {
        return modelData;
    }

    // Rejects transmitter module data in a layout this version cannot read
    private static void requireModules(CompoundTag original) {
        // A missing VandorTransmitters key is accepted. A non-compound key, a non-compound slot,
        // or a non-empty item without a numeric Count above 0 throws; for example Count 0 fails.
        CompoundTag forge = original.getCompound("ForgeData");
        if (!forge.contains("VandorTransmitters")) {
            return;
        }
        if (!forge.contains("VandorTransmitters", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException(
                    "Future propulsion module envelope"
            );
        }

        CompoundTag slots = forge.getCompound("VandorTransmitters");
        for (String key : slots.getAllKeys()) {
            if (!slots.contains(key, Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException(
                        "Future propulsion module slot"
                );
            }
            CompoundTag item = slots.getCompound(key);
            if (!item.isEmpty() && (!(item.get("Count") instanceof NumericTag)
                    || item.getByte("Count") <= 0)) {
                throw new IllegalArgumentException(
                        "Future propulsion module item"
                );
            }
        }
    }

    @Override
    protected void loadAdditional(
            CompoundTag tag,
            HolderLookup.Provider registries
    ) {
        // Clears any pending recovery drop before a fresh load.
        forcedRemoval = ItemStack.EMPTY;
        // Copied before any normalization so that the catch path can keep the exact incoming tag.
        CompoundTag original = tag.copy();
        try {
            NativePlatformComponents.requireSupported(original, registries);
            requireModules(original);
            // These markers mean the tag was saved while inert; throwing routes it to the catch,
            // which keeps it whole.
            if (tag.contains("PropulsionRecoverySnapshot")
                    || tag.contains("PropulsionPlacementRecovery")
                    || tag.contains("PropulsionShapeRecovery")) {
                throw new IllegalArgumentException("Retained propulsion owner");
            }
            // An absent schema is accepted; otherwise it must be an int tag (type 3) equal to 1.
            // For example a schema of 2 throws.
            if (tag.contains("NativePropulsionSchema")
                    && (!tag.contains("NativePropulsionSchema", 3)
                    || tag.getInt("NativePropulsionSchema") != 1)) {
                throw new IllegalArgumentException(
                        "Future propulsion schema"
                );
            }
            CompoundTag normalized = NativeScreenTransmissionMigration.read(tag)
                    .install();
            NativeRedstoneLightSettings next =
                    NativeRedstoneLightSettings.read(normalized);
            // settings, retained and inert are assigned only after every check and the super load
            // have returned, so a throw anywhere above leaves them for the catch to set.
            try (NativePlatformComponents.LoadScope platform =
                         NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(normalized.copy(), registries);
                platform.requireSuccessful();
            }
            settings = next;
            retained = normalized;
            // The inert flag from the tag is honoured only on a client, where it arrives from
            // getUpdateTag; a successful server load is always active.
            inert = level != null
                    && level.isClientSide
                    && tag.getBoolean("NativePropulsionInert");
            if (!inert) {
                NativePlatformComponents.forgetLoadedFields(retained);
            }
        } catch (RuntimeException failed) {
            // Unreadable data is kept untouched and the block becomes inert
            settings = FRESH;
            retained = original;
            inert = true;
        }

        // Every load restarts from level 0 and a pending notification.
        physical = 0;
        dirty = true;
        publish(project(0, Part.SINGLE));
        // On a client, the server's effective values override the projection. Brightness must be
        // 0–15: a value of 20 instead marks the entity inert and republishes an unpowered
        // projection.
        if (level != null
                && level.isClientSide
                && tag.contains("PropulsionEffective", Tag.TAG_COMPOUND)
                && !inert) {
            CompoundTag effective = tag.getCompound("PropulsionEffective");
            int brightness = effective.getInt("Brightness");
            if (brightness >= 0 && brightness <= 15) {
                Visual current = visual;
                publish(new Visual(
                        current.definition,
                        current.facing,
                        effective.getBoolean("Powered"),
                        brightness,
                        current.sideTexture,
                        current.particleLevel,
                        effective.getBoolean("Selected"),
                        current.join,
                        Part.SINGLE,
                        false
                ));
            } else {
                inert = true;
                publish(project(0, Part.SINGLE));
            }
        }
        // The service is queued on every load, inert or not.
        NativePropulsionService.queue(this);
    }

    @Override
    protected void saveAdditional(
            CompoundTag tag,
            HolderLookup.Provider registries
    ) {
        // retained goes in first, so keys written afterwards by super and settings overwrite their
        // retained copies.
        tag.merge(retained.copy());
        // An inert entity stops after the merge, so its saved data is the retained tag as it was
        // loaded.
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        settings.write(tag);
        tag.putInt("NativePropulsionSchema", 1);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries only the settings, the inert flag and the effective visual; no schema key is
        // written, so the client load skips the schema check.
        CompoundTag tag = new CompoundTag();
        settings.write(tag);
        tag.putBoolean("NativePropulsionInert", inert);
        CompoundTag effective = new CompoundTag();
        effective.putBoolean("Powered", visual.powered);
        effective.putBoolean("Selected", visual.selected);
        effective.putInt("Brightness", visual.brightness);
        tag.put("PropulsionEffective", effective);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Builds a throwaway entity, saves its default tag, overlays the raw item data and loads the
     * result. An inert outcome throws, so only data that loads fully becomes a Prepared. The
     * candidate has no level, so the inert flag in the tag never applies.
     */
    static Prepared prepareItem(
            NativePropulsionBlock block,
            BlockPos pos,
            BlockState state,
            CompoundTag raw,
            HolderLookup.Provider registries
    ) {
        if (raw != null && (raw.contains("PropulsionRecoverySnapshot")
                || raw.contains("PropulsionPlacementRecovery"))) {
            throw new IllegalArgumentException("Retained propulsion owner");
        }
        NativePropulsionEntity candidate =
                new NativePropulsionEntity(block.entityType(), pos, state);
        CompoundTag merged = candidate.saveWithoutMetadata(registries);
        if (raw != null) {
            merged.merge(raw.copy());
        }
        candidate.loadWithComponents(merged, registries);
        if (candidate.inert) {
            throw new IllegalArgumentException("Unsupported propulsion item owner");
        }
        return new Prepared(candidate.settings, candidate.retained);
    }

    /**
     * Settings capture the current POWERED state of the block before being stored, matching
     * installSettings and onLoad.
     */
    final void installItem(Prepared prepared) {
        settings = prepared.settings.capture(
                getBlockState().getValue(NativePropulsionBlock.POWERED)
        );
        retained = prepared.retained.copy();
        inert = false;
        dirty = true;
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.queueRegistration(this);
        }
        NativePropulsionService.queue(this);
    }

    /**
     * Nests a copy of the prepared tag inside itself under PropulsionPlacementRecovery and goes
     * inert. Both prepareItem and loadAdditional reject that marker.
     */
    final void retainPlacementRecovery(Prepared prepared) {
        retained = prepared.retained.copy();
        CompoundTag config = retained.copy();
        retained.put("PropulsionPlacementRecovery", config);

        settings = FRESH;
        inert = true;
        dirty = true;
        publish(project(0, Part.SINGLE));
    }

    final void prepareRecoveryDrop(ItemStack stack) {
        forcedRemoval = stack.copy();
    }

    final ItemStack takeRecoveryDrop() {
        ItemStack stack = forcedRemoval;
        forcedRemoval = ItemStack.EMPTY;
        return stack;
    }

    /**
     * Returns a copy so callers cannot change the retained tag.
     */
    public final CompoundTag recoverySnapshot() {
        return retained.copy();
    }

    public final boolean configureCopied(
            CompoundTag values,
            Player actor
    ) {
        // Runs only on the owning server thread, with channels open, an installed and available
        // entity, and a living, non-spectator actor in this level.
        if (!(level instanceof ServerLevel world)
                || !world.getServer().isSameThread()
                || !NativeRedstoneChannels.open(world)
                || !available()
                || !NativePropulsionService.installed(this)
                || actor == null
                || actor.level() != world
                || !actor.isAlive()
                || actor.isSpectator()) {
            return false;
        }

        int face = getBlockState()
                .getValue(NativePropulsionBlock.FACING)
                .get3DDataValue();
        // A plan that fails to prepare or is not applicable refuses the copy without changing
        // anything.
        NativeCopifierPropulsionEdit.Plan plan;
        try {
            plan = NativeCopifierPropulsionEdit.prepare(
                    definition(),
                    face,
                    settings,
                    values
            );
        } catch (IllegalArgumentException refused) {
            return false;
        }
        if (!plan.applicable()) {
            return false;
        }

        // Reference comparison: a different definition means the block must change shape first.
        boolean converted = plan.definition() != definition();
        if (converted) {
            if (!NativePropulsionShape.configure(
                    this,
                    plan.definition().shape,
                    actor
            )) {
                return false;
            }
            // definition() reads the block state that the reshape replaced, so the plan is
            // prepared again against the new definition.
            plan = NativeCopifierPropulsionEdit.prepare(
                    definition(),
                    face,
                    settings,
                    values
            );
        }

        // New settings are installed inside a channel batch, and the service is flushed after the
        // signals settle. A reshape alone only needs a refresh.
        if (!settings.equals(plan.settings())) {
            NativeRedstoneLightSettings next = plan.settings();
            NativeRedstoneChannels.batch(world, () -> {
                installSettings(next);
                NativeSignalUpdateBatch.afterSignals(
                        this,
                        () -> NativePropulsionService.flush(world)
                );
            });
        } else if (converted) {
            NativePropulsionService.refresh(this);
        }
        return true;
    }

    /**
     * Throws when the entity is unavailable. Settings capture the block's current POWERED state,
     * and on the server the channel registry is told that channels changed.
     */
    public final void installSettings(NativeRedstoneLightSettings next) {
        if (!available()) {
            throw new IllegalStateException("Inert propulsion owner");
        }
        settings = Objects.requireNonNull(next);
        settings = settings.capture(
                getBlockState().getValue(NativePropulsionBlock.POWERED)
        );
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.channelsChanged(this);
        }
        NativePropulsionService.queue(this);
    }

    /**
     * Replaces only the data part with the new manual mode and keeps the channel list; no queueing
     * happens here.
     */
    final void manualMode(int mode) {
        settings = new NativeRedstoneLightSettings(
                settings.data().manual(mode),
                settings.channels()
        );
    }

    /**
     * Requires the server, an installed and available entity, and a living, non-spectator player
     * in this level who may interact at this position.
     */
    public final boolean manualUse(Player player) {
        if (!(level instanceof ServerLevel)
                || !available()
                || !NativePropulsionService.installed(this)
                || player.level() != level
                || !player.isAlive()
                || player.isSpectator()
                || !level.mayInteract(player, worldPosition)) {
            return false;
        }
        return NativePropulsionService.manual(this);
    }

    /**
     * Stores the received channel level in the data and keeps the channel list.
     */
    private void channel(int value) {
        settings = new NativeRedstoneLightSettings(
                settings.data().channelLevel(value),
                settings.channels()
        );
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    @Override
    public ChannelList getRedstoneChannels() {
        // An inert entity listens on no channels.
        return inert ? ChannelList.EMPTY : settings.channels();
    }

    @Override
    public boolean isChannelMemberActive() {
        return available() && NativePropulsionService.installed(this);
    }

    @Override
    public int localSignalLevel(int channel) {
        // Returns the same local level whatever channel is asked for.
        return NativeLoadedRedstonePower.level(level, worldPosition);
    }

    /**
     * getCompound yields an empty compound for any missing key, so a missing level anywhere along
     * the path gives an empty section.
     */
    private CompoundTag transmission() {
        return retained.getCompound("ForgeData")
                .getCompound("VandorTransmission")
                .getCompound("main");
    }

    /**
     * An empty section gives -1; otherwise the range is read with a flag telling whether Range is
     * an int tag (type 3).
     */
    @Override
    public int transmissionRange() {
        CompoundTag section = transmission();
        return transmission().isEmpty() ? -1
                : TransmissionSettings.readRange(
                section.contains("Range", 3),
                section.getInt("Range"),
                true
        );
    }

    /**
     * Type 11 is an int array tag; when it is absent, readChannels receives ChannelList.EMPTY as
     * the fallback.
     */
    @Override
    public ChannelList transmittedChannels() {
        CompoundTag section = transmission();
        return TransmissionSettings.readChannels(
                section.contains("Channels", 11),
                section.getIntArray("Channels"),
                ChannelList.EMPTY
        );
    }

    /**
     * Values outside 0–15, or equal to the stored level, are ignored; only real changes reach the
     * service.
     */
    @Override
    public void setChannelLevel(int value) {
        if (!(level instanceof ServerLevel)
                || !isChannelMemberActive()
                || value < 0
                || value > 15
                || settings.data().channelLevel == value) {
            return;
        }
        channel(value);
        NativePropulsionService.changedChannel(this);
    }

    @Override
    public void beforeChannelRegistration() {
        NativePropulsionService.queue(this);
    }

    /**
     * Requeues only when the definition, facing or POWERED value differs from the published
     * visual.
     */
    @Override
    public void setBlockState(BlockState state) {
        super.setBlockState(state);
        if (settings != null
                && state.getBlock() instanceof NativePropulsionBlock block
                && (visual == null
                || block.definition() != visual.definition()
                || state.getValue(NativePropulsionBlock.FACING)
                != visual.facing()
                || state.getValue(NativePropulsionBlock.POWERED)
                != visual.powered())) {
            dirty = true;
            NativePropulsionService.queue(this);
        }
    }

    /**
     * onLoad clears unloading and marks the entity dirty. Active entities re-capture POWERED and,
     * on the server, queue channel registration.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        unloading = false;
        dirty = true;
        if (!inert) {
            settings = settings.capture(
                    getBlockState().getValue(NativePropulsionBlock.POWERED)
            );
        }
        if (level instanceof ServerLevel && !inert) {
            NativeRedstoneChannels.queueRegistration(this);
        }
        NativePropulsionService.queue(this);
    }

    /**
     * During a shape mutation the entity is only marked removed, without unregistering or
     * retiring, so reattach can revive it.
     */
    @Override
    public void setRemoved() {
        if (NativePropulsionShape.mutating(level, worldPosition)) {
            super.setRemoved();
            return;
        }
        unloading = true;
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        NativePropulsionService.retire(this);
        super.setRemoved();
    }

    /**
     * Same teardown as setRemoved, but unconditional.
     */
    @Override
    public void onChunkUnloaded() {
        unloading = true;
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        NativePropulsionService.retire(this);
        super.onChunkUnloaded();
    }

    /**
     * Position of one cell in a square partition of the model.
     */
    public record Part(int size, int x, int y) {
        public static final Part SINGLE = new Part(1, 0, 0);

        /**
         * size must be 1–8, and x and y must lie in 0 to size−1. For example Part(2,1,1) is valid,
         * while Part(2,2,0) throws.
         */
        public Part {
            if (size < 1 || size > 8 || x < 0 || y < 0 || x >= size
                    || y >= size) {
                throw new IllegalArgumentException("Propulsion partition");
            }
        }
    }

    /**
     * Immutable snapshot used both as ModelData content and for the change check in publish.
     */
    public record Visual(
            PropulsionDefinition definition,
            Direction facing,
            boolean powered,
            int brightness,
            int sideTexture,
            int particleLevel,
            boolean selected,
            boolean join,
            Part part,
            boolean inert
    ) {}

    /**
     * Result of prepareItem, consumed by installItem or retainPlacementRecovery, each of which
     * copies the tag again.
     */
    static final class Prepared {
        final NativeRedstoneLightSettings settings;
        final CompoundTag retained;

        Prepared(
                NativeRedstoneLightSettings settings,
                CompoundTag retained
        ) {
            this.settings = settings;
            // Copied so the candidate entity's tag is not shared.
            this.retained = retained.copy();
        }
    }
}
