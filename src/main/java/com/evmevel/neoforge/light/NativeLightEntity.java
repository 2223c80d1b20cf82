/*
 * Block entity for a programmable light that keeps its settings as an immutable Profile decoded
 * from block NBT, together with a retained copy of the normalized tag so that keys it does not
 * rewrite survive a save. loadAdditional validates, migrates and decodes the tag, and any
 * RuntimeException turns the light inert: it falls back to the default profile and saves the
 * received tag back unchanged. Runtime updates run as stage() then install(), publishLight() and
 * notifyStage(), with a Visual derived through ProgrammableLightPolicy. Edits build a draft tag
 * (retained plus the written profile), overlay the changes and pass it to applyDraft. Rendering
 * reads a volatile PreparedRenderPublication that pairs the Visual, a projection and matching
 * ModelData.
 */
package com.evmevel.neoforge.light;

import com.evmevel.light.ProgrammableLightJoining;
import com.evmevel.light.ProgrammableLightPolicy;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.copifier.NativeCopifierLightEdit;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeScreenArtworkMigration;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenOwnership;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.neoforge.screen.NativeScreenTransmissionMigration;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.persistence.LightData;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

public class NativeLightEntity extends BlockEntity implements NativeChannelMember {
    /**
     * ModelData keys that prepared() fills, so a renderer gets the visual and projection from
     * getModelData as one consistent pair.
     */
    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();
    public static final ModelProperty<NativeLightRenderProjection> PROJECTION = new ModelProperty<>();

    /**
     * Replaced as a whole object, so a reader on another thread sees a visual, projection and
     * ModelData that belong together. It is set in the constructor and never cleared afterwards.
     */
    private volatile PreparedRenderPublication preparedRender;
    /**
     * Counts only the publishRenderProjection calls that actually replaced preparedRender.
     */
    private long renderPublications;
    private final NativeScreenEntity.Catalog catalog;
    /**
     * Built once in the constructor from fresh settings. It is the fallback after a failed load
     * and during placement recovery, and stays unchanged.
     */
    private final Profile defaults;
    private Profile profile;
    /**
     * The last normalized tag, or the raw received tag when inert. saveAdditional merges it in
     * first, so keys that write() never touches are saved back.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Registries from the last load, used by itemSettings when the entity has no level.
     */
    private HolderLookup.Provider codecRegistries = RegistryAccess.EMPTY;
    private volatile Visual visual;
    /**
     * Starts true so that the first stage() always projects a new visual and reports a change.
     */
    private boolean inert, unloading, dirty = true;
    private int physicalPower;
    /**
     * Pre-incremented before every new projection and stored in Visual.revision, so two visuals
     * with equal content still differ by revision.
     */
    private long visualRevision;
    /**
     * Counts writes to the auxiliary light manager made by publishLight.
     */
    private long lightPublications;
    /**
     * Holds the stack from prepareRecoveryDrop until takeRecoveryDrop hands it out once.
     * loadAdditional clears it.
     */
    private ItemStack forcedRemoval = ItemStack.EMPTY;

    /**
     * Builds the public pair and a ModelData carrying both values under VISUAL and PROJECTION.
     */
    private static PreparedRenderPublication prepared(Visual visual, NativeLightRenderProjection projection) {
        return new PreparedRenderPublication(
                new RenderPublication(visual, projection),
                ModelData.builder()
                        .with(VISUAL, visual)
                        .with(PROJECTION, projection)
                        .build());
    }

    public final RenderPublication renderPublication() {
        return preparedRender.values;
    }

    public final NativeLightRenderProjection renderProjection() {
        return preparedRender.values.projection();
    }

    public final long renderPublications() {
        return renderPublications;
    }

    /**
     * Returns false only when the published visual is the same instance as the current one and the
     * projection is equal. A re-projected visual with identical content still republishes. For
     * example, after stage() installs a new Visual, passing the current projection returns true,
     * reuses the old projection instance and increments renderPublications.
     */
    final boolean publishRenderProjection(NativeLightRenderProjection projection) {
        RenderPublication previous = preparedRender == null ? null : preparedRender.values;
        if (previous != null && previous.visual() == visual
                && previous.projection().equals(projection)) {
            return false;
        }
        // Reuse the already published projection instance when it is equal.
        NativeLightRenderProjection stable = previous != null
                && previous.projection().equals(projection)
                ? previous.projection() : projection;
        preparedRender = prepared(visual, stable);
        ++renderPublications;
        return true;
    }

    /**
     * Asks the platform to refresh model data. On the client it also calls sendBlockUpdated with
     * flag 2, which marks the block for re-rendering there.
     */
    final void notifyRenderProjection() {
        requestModelDataUpdate();
        if (level != null && level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    public NativeLightEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                             NativeScreenEntity.Catalog catalog) {
        // The defaults use fresh light and screen settings, frames read from an empty tag, and a
        // transmission with no channels, range 16 and not local. transmissionPresent is false, so
        // write() emits no transmission block until one is loaded or configured.
        super(type, pos, state);
        this.catalog = Objects.requireNonNull(catalog);
        var fresh = NativeScreenSettings.fresh(catalog);
        defaults = new Profile(NativeLightSettings.fresh(), fresh,
                FrameSettings.read(new ModernHousingTags(new CompoundTag()), catalog::validFrame,
                        catalog::validFrameSurface, catalog::validMaterial),
                PanelGlassSettings.fresh(), PanelPlayback.DEFAULT,
                new Transmission(ChannelList.EMPTY, 16, false), false);
        profile = defaults;
        // Revision 0 is used only here. Later projections pre-increment visualRevision and start
        // at 1.
        visual = project(profile, 0, false, 0L);
        // Sets preparedRender before any caller can reach getModelData or renderPublication, so
        // both always find a value.
        preparedRender = prepared(visual, NativeLightRenderProjection.SINGLE);
    }

    public final NativeLightSettings settings() { return profile.light(); }
    public final NativeScreenSettings inheritedSettings() { return profile.inherited(); }
    public final Transmission transmission() { return profile.transmission(); }
    public final Visual visual() { return visual; }
    public final boolean inert() { return inert; }
    /**
     * False when inert, unloading or removed. Manual use, configuration and channel membership all
     * require it.
     */
    public final boolean available() { return !inert && !unloading && !isRemoved(); }
    public final long lightPublications() { return lightPublications; }

    public final NativeLightBlock.Kind kind() {
        // If the current block is not a NativeLightBlock, the kind falls back to FULL.
        return getBlockState().getBlock() instanceof NativeLightBlock block
                ? block.kind() : NativeLightBlock.Kind.FULL;
    }
    final boolean small() {
        // smallInput counts only for FRAME lights. Every other kind reports false, whatever the
        // stored flag says.
        return kind() == NativeLightBlock.Kind.FRAME && profile.inherited().scalar().smallInput;
    }

    /**
     * Turns a normalized tag into a Profile without changing any field. It can throw, and the
     * throw reaches the caller's catch.
     */
    private Profile decode(CompoundTag tag) {
        var inherited = NativeScreenSettings.read(tag, catalog);
        var access = new ModernHousingTags(tag);
        var frames = FrameSettings.read(access, catalog::validFrame, catalog::validFrameSurface,
                catalog::validMaterial);
        // Negative glass material ids become -1 instead of being looked up in the catalog.
        var glass = PanelGlassSettings.read(access, value -> value < 0 ? -1 : catalog.material(value));
        // CompoundTag.getCompound returns an empty compound for a missing key, so this chain works
        // when ForgeData or any nested level is absent. Each reader then gets the presence check
        // and falls back to its given default.
        var main = tag.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
        var transmission = new Transmission(TransmissionSettings.readChannels(main.contains("Channels", Tag.TAG_INT_ARRAY),
                main.getIntArray("Channels"), ChannelList.EMPTY), TransmissionSettings.readRange(
                        main.contains("Range", Tag.TAG_INT), main.getInt("Range"), true),
                TransmissionSettings.readLocal(main.contains("Local", Tag.TAG_BYTE),
                        main.getBoolean("Local"), false));
        // transmissionPresent records whether the tag held a "main" compound. Only then does
        // write() emit the transmission block again.
        return new Profile(NativeLightSettings.read(tag, inherited.channels(), catalog::material),
                inherited, frames, glass, PanelPlayback.read(tag), transmission, tag.getCompound("ForgeData").getCompound(
                        "VandorTransmission").contains("main", Tag.TAG_COMPOUND));
    }

    /**
     * Refuses data that the light cannot own: uninstallable screen ownership, a RedstonePrimary or
     * RedstoneSecondary entry that is not an empty compound, and a VandorTransmitters envelope or
     * slot that is not a compound. Each refusal throws IllegalArgumentException, which
     * loadAdditional turns into an inert light.
     */
    private static void ownership(CompoundTag tag) {
        if (!NativeScreenOwnership.installable(tag)) {
            throw new IllegalArgumentException("Deferred Light reader ownership");
        }
        for (String name : List.of("RedstonePrimary", "RedstoneSecondary")) {
            if (tag.contains(name) && (!tag.contains(name, Tag.TAG_COMPOUND)
                    || !tag.getCompound(name).isEmpty())) {
                throw new IllegalArgumentException("Deferred Light control bank");
            }
        }
        var forge = tag.getCompound("ForgeData");
        if (forge.contains("VandorTransmitters")) {
            if (!forge.contains("VandorTransmitters", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Future Light module envelope");
            }
            var modules = forge.getCompound("VandorTransmitters");
            for (String slot : modules.getAllKeys()) {
                if (!modules.contains(slot, Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Future Light module slot");
                }
                var stack = modules.getCompound(slot);
                // A slot may be an empty compound. A non-empty one needs a numeric Count above
                // zero. For example, {} passes, while {Count:0b} and {Count:"1"} both throw.
                if (!stack.isEmpty() && (!(stack.get("Count") instanceof NumericTag)
                        || stack.getByte("Count") <= 0)) {
                    throw new IllegalArgumentException("Unknown Light module representation");
                }
            }
        }
    }

    /**
     * An inert light exports a copy of its retained tag as received. A live light saves without
     * metadata, using the level's registries or, without a level, those from the last load. The
     * position, the id and the runtime-only keys are then stripped, so only settings remain.
     */
    public final CompoundTag itemSettings() {
        CompoundTag tag = inert ? retained.copy()
                : saveWithoutMetadata(level == null ? codecRegistries : level.registryAccess());
        for (String name : List.of("id", "x", "y", "z", "ChannelLevel", "ChannelSignal",
                "JoinedSignalLevel", "LightGroupPowered", "LightEffective", "NativeLightInert")) {
            tag.remove(name);
        }
        return tag;
    }
    /**
     * Copy of the retained tag. For an inert light this is the unreadable or recovery data that
     * was kept.
     */
    public final CompoundTag recoverySnapshot() { return retained.copy(); }
    public final boolean recoveryRequired() { return inert; }
    final void prepareRecoveryDrop(ItemStack stack) { forcedRemoval = stack.copy(); }
    /**
     * Returns the pending stack and resets it to EMPTY, so a second call yields ItemStack.EMPTY.
     */
    final ItemStack takeRecoveryDrop() {
        ItemStack stack = forcedRemoval;
        forcedRemoval = ItemStack.EMPTY;
        return stack;
    }

    /**
     * An immutable settings snapshot. Every edit builds a new instance, and stage() detects a
     * change by identity with next != profile.
     */
    record Profile(NativeLightSettings light, NativeScreenSettings inherited, FrameSettings frames,
                   PanelGlassSettings glass, PanelPlayback playback, Transmission transmission,
                   boolean transmissionPresent) {
    }

    static final class Prepared {
        final CompoundTag snapshot;
        final HolderLookup.Provider registries;

        Prepared(CompoundTag snapshot, HolderLookup.Provider registries) {
            // Copied here, and installItem copies again, so neither the caller's tag nor a later
            // load can change the stored snapshot.
            this.snapshot = snapshot.copy();
            this.registries = registries;
        }
    }

    /**
     * Validates item data on a throwaway entity with no level. It writes that entity's defaults,
     * overlays the raw item tag, strips the transient keys and loads the result. Recovery-marked
     * tags are refused before loading, and a load that ends inert throws. The returned snapshot is
     * the draft's full save. Because the draft has no level, loading publishes the SINGLE
     * projection directly and queues nothing with the services.
     */
    static Prepared prepareItem(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                CompoundTag raw, HolderLookup.Provider registries) {
        NativeLightEntity draft = new NativeLightEntity(type, pos, state,
                NativeScreenCatalog.INSTANCE);
        CompoundTag merged = new CompoundTag();
        // Default values are written first, so keys missing from the item data keep those defaults
        // after the merge.
        draft.write(merged, false);
        if (raw != null) {
            if (raw.contains("LightRecoverySnapshot") || raw.contains("LightPlacementRecovery")) {
                throw new IllegalArgumentException("Recovery Light cannot be placed");
            }
            merged.merge(raw.copy());
        }
        for (String name : List.of("id", "x", "y", "z", "ChannelLevel", "ChannelSignal",
                "JoinedSignalLevel", "LightGroupPowered", "LightEffective", "NativeLightInert")) {
            merged.remove(name);
        }
        draft.loadWithComponents(merged, registries);
        if (draft.inert) throw new IllegalArgumentException("Unsupported Light item ownership");
        // The snapshot is the draft's normalized save, so installItem loads data that has already
        // passed one full load.
        return new Prepared(draft.saveWithoutMetadata(registries), registries);
    }

    final void installItem(Prepared prepared) {
        // Runs the full loadAdditional path again, now with this entity's level, which also queues
        // the redstone and light services.
        loadWithComponents(prepared.snapshot.copy(), prepared.registries);
        if (inert) throw new IllegalArgumentException(
                "Prepared Light platform data failed installation");
        // Clears any unloading flag left by an earlier unload before the light is published.
        unloading = false;
        publishRenderProjection(NativeLightRenderProjection.SINGLE);
        NativeLightRenderService.queue(this);
    }

    /**
     * Keeps the refused snapshot with a LightPlacementRecovery marker and shows a failed, dark
     * default visual. Since an inert saveAdditional writes only the retained tag, the marker is
     * saved. A later load then throws on it and stays inert, and prepareItem refuses it.
     */
    final void retainPlacementRecovery(Prepared prepared) {
        retained = prepared.snapshot.copy();
        retained.putBoolean("LightPlacementRecovery", true);
        profile = defaults;
        inert = true;
        dirty = true;
        physicalPower = 0;
        visual = project(defaults, 0, true, ++visualRevision);
        publishRenderProjection(NativeLightRenderProjection.SINGLE);
        NativeLightRenderService.queue(this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        forcedRemoval = ItemStack.EMPTY;
        // Copied before any migration, so a failed load keeps exactly what was received.
        CompoundTag original = tag.copy();
        codecRegistries = registries;
        try {
            NativePlatformComponents.requireSupported(original, registries);
            if (tag.contains("LightPlacementRecovery") || tag.contains("LightRecoverySnapshot")) {
                throw new IllegalArgumentException("Light placement recovery");
            }
            // An absent schema is accepted. A schema that is present must be the int 1. For
            // example, NativeLightSchema 2, or 1 stored as a string, throws.
            if (tag.contains("NativeLightSchema") && (!tag.contains("NativeLightSchema", Tag.TAG_INT)
                    || tag.getInt("NativeLightSchema") != 1)) {
                throw new IllegalArgumentException("Future Light schema");
            }
            ownership(original);
            var modules = NativeScreenTransmissionMigration.read(original);
            CompoundTag normalized = NativeScreenArtworkMigration.normalize(modules.install(), catalog);
            var next = decode(normalized);
            // The superclass load runs inside the platform guard. requireSuccessful throws when
            // that guarded load did not succeed, which sends control to the catch.
            try (NativePlatformComponents.LoadScope platform =
                    NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(normalized.copy(), registries);
                platform.requireSuccessful();
            }
            profile = next;
            retained = normalized;
            // After a successful load a server light is never inert. A client becomes inert only
            // when the server's update tag carried NativeLightInert.
            inert = level != null && level.isClientSide
                    && tag.getBoolean("NativeLightInert");
            if (!inert) NativePlatformComponents.forgetLoadedFields(retained);
        } catch (RuntimeException failed) {
            // Keep the unreadable data untouched and fall back to an inert light.
            profile = defaults;
            retained = original;
            inert = true;
        }
        // Power and visual are rebuilt after every load. dirty makes the next stage() reproject
        // and notify, even when nothing else changed.
        physicalPower = 0;
        dirty = true;
        visual = project(profile, 0, inert, ++visualRevision);
        // Without a server level, the LightEffective values from the server replace the locally
        // computed on state, level and emitted value. Values outside 0..15 make the client light
        // inert. For example, Level 16 gives a dark default visual with inert true.
        if ((level == null || level.isClientSide)
                && tag.contains("LightEffective", Tag.TAG_COMPOUND) && !inert) {
            CompoundTag effective = tag.getCompound("LightEffective");
            int value = effective.getInt("Level");
            int emitted = effective.getInt("Emitted");
            if (value >= 0 && value <= 15 && emitted >= 0 && emitted <= 15) {
                var local = visual;
                visual = new Visual(local.kind(), local.facing(), local.upper(),
                        local.small(), local.settings(), local.housing(), local.frames(),
                        local.glass(), local.playback(), effective.getBoolean("On"),
                        value, emitted, visualRevision);
            } else {
                inert = true;
                visual = project(defaults, 0, true, ++visualRevision);
            }
        }
        if (level instanceof ServerLevel) {
            if (!inert) NativeRedstoneChannels.queueRegistration(this);
            NativeLightService.queue(this);
        }
        // With no level, as during prepareItem, the projection is published directly. Otherwise
        // the render service is queued for it.
        if (level == null) {
            publishRenderProjection(NativeLightRenderProjection.SINGLE);
        } else {
            NativeLightRenderService.queue(this);
        }
        requestModelDataUpdate();
    }

    // A public projection omits retained private data such as the display activation.
    private void write(CompoundTag tag, boolean publicProjection) {
        // The inherited screen settings go first. Private mode then copies DisplayActivation from
        // retained, or removes it, so a stale value in the target tag does not outlive the
        // retained state.
        profile.inherited().write(tag);
        if (!publicProjection) {
            if (retained.contains("DisplayActivation")) {
                tag.put("DisplayActivation", retained.get("DisplayActivation").copy());
            } else {
                tag.remove("DisplayActivation");
            }
        }
        profile.light().write(tag);
        profile.frames().write(new ModernHousingTags(tag));
        profile.glass().write(new ModernHousingTags(tag));
        profile.playback().write(tag);
        // Stamps the schema that loadAdditional accepts and removes the keys that only update tags
        // carry.
        tag.putInt("NativeLightSchema", 1);
        tag.remove("LightEffective");
        tag.remove("NativeLightInert");
        if (profile.transmissionPresent()) {
            // Private mode copies the existing ForgeData, VandorTransmission and main compounds,
            // so sibling keys survive. Public mode builds fresh compounds and replaces ForgeData
            // with only the three main fields.
            var forge = publicProjection ? new CompoundTag()
                    : tag.getCompound("ForgeData").copy();
            var all = publicProjection ? new CompoundTag()
                    : forge.getCompound("VandorTransmission").copy();
            var main = publicProjection ? new CompoundTag()
                    : all.getCompound("main").copy();
            main.putIntArray("Channels", profile.transmission().channels().toArray());
            main.putInt("Range", profile.transmission().range());
            main.putBoolean("Local", profile.transmission().local());
            all.put("main", main);
            forge.put("VandorTransmission", all);
            tag.put("ForgeData", forge);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The retained tag is merged first. An inert light stops here, so its save holds the
        // retained data. A live light then lets the superclass and write() overwrite the keys its
        // profile derives.
        tag.merge(retained.copy());
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        write(tag, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, true);
        CompoundTag effective = new CompoundTag();
        effective.putBoolean("On", visual.on());
        effective.putInt("Level", visual.level());
        effective.putInt("Emitted", visual.emitted());
        tag.put("LightEffective", effective);
        if (inert) tag.putBoolean("NativeLightInert", true);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public ModelData getModelData() {
        return preparedRender.modelData();
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    /**
     * direct is the larger of the channel level and the physical power. For example, channel level
     * 5 and physical 9 give direct 9. A failed projection forces brightness 0 and off. The on
     * state sees a signal when channelSignal is set or physical power is above 0.
     */
    private Visual project(Profile value, int physical, boolean failed, long revision) {
        var data = value.light().light();
        int direct = Math.max(value.inherited().channelLevel(), physical);
        int brightness = failed ? 0 : ProgrammableLightPolicy.level(data.signalBrightness,
                data.configuredLevel, data.join, direct, data.joinedLevel, data.offset);
        boolean on = !failed && ProgrammableLightPolicy.on(data.signalBrightness, brightness,
                data.trigger, data.manualOn, data.join,
                value.inherited().scalar().channelSignal || physical > 0, data.joinedPower);
        // Shape fields come from the current block state. Facing defaults to NORTH when FACING is
        // missing, upper is true only for a top SLAB, and small only for a FRAME with smallInput.
        BlockState state = getBlockState();
        NativeLightBlock.Kind kind = kind();
        return new Visual(kind, state.hasProperty(NativeLightBlock.FACING)
                ? state.getValue(NativeLightBlock.FACING) : Direction.NORTH,
                kind == NativeLightBlock.Kind.SLAB && state.getValue(NativeLightBlock.HALF) == Half.TOP,
                kind == NativeLightBlock.Kind.FRAME && value.inherited().scalar().smallInput,
                value.light(), value.inherited().housing(), value.frames(), value.glass(),
                value.playback(), on, brightness,
                ProgrammableLightPolicy.emitted(on, brightness), revision);
    }

    /**
     * Result of stage(). Nothing in it takes effect until install(), and notify tells notifyStage
     * whether to act.
     */
    static final class Stage {
        final Profile profile;
        final int physical;
        final Visual visual;
        final boolean notify;

        Stage(Profile profile, int physical, Visual visual, boolean notify) {
            this.profile = profile;
            this.physical = physical;
            this.visual = visual;
            this.notify = notify;
        }
    }

    /**
     * Computes the next state without touching the profile or visual, although a change does
     * advance visualRevision. A settlement level below 0 keeps the stored joined level. The
     * LightData is rebuilt only when the joined level or joined power differs, so otherwise next
     * stays the same instance. For example, level -1, the same power, the same physical input and
     * dirty false give notify false and the current visual.
     */
    final Stage stage(int physical, ProgrammableLightJoining.Settlement settlement) {
        Profile next = profile;
        var old = next.light().light();
        int joined = settlement.level < 0 ? old.joinedLevel : settlement.level;
        if (joined != old.joinedLevel || settlement.powered != old.joinedPower) {
            LightData data = new LightData(old.texture, old.faceTexture, old.offFaceTexture,
                    old.configuredLevel, old.signalBrightness, old.offset, joined, old.manualOn,
                    old.join, old.trigger, settlement.powered);
            next = new Profile(new NativeLightSettings(data), next.inherited(), next.frames(),
                    next.glass(), next.playback(), next.transmission(), next.transmissionPresent());
        }
        boolean changed = dirty || next != profile || physical != physicalPower;
        Visual result = changed ? project(next, physical, inert, ++visualRevision) : visual;
        return new Stage(next, physical, result, changed);
    }

    /**
     * Applies a staged result and clears dirty. applyDraft shows the order: install, then
     * publishLight, then notifyStage.
     */
    final void install(Stage stage) {
        profile = stage.profile;
        physicalPower = stage.physical;
        visual = stage.visual;
        dirty = false;
    }

    /**
     * Server only, and only while the light service reports this entity installed. The emitted
     * level is written only when it differs from the manager's value, so repeated calls do not
     * count again.
     */
    final void publishLight() {
        if (level instanceof ServerLevel && NativeLightService.installed(this)) {
            AuxiliaryLightManager manager = level.getAuxLightManager(worldPosition);
            if (manager != null && manager.getLightAt(worldPosition) != visual.emitted()) {
                manager.setLightAt(worldPosition, visual.emitted());
                ++lightPublications;
            }
        }
    }

    /**
     * Does nothing for an unchanged stage. setChanged marks the block entity for saving, and the
     * client update with flag 2 is sent only from an installed server light.
     */
    final void notifyStage(Stage stage) {
        if (!stage.notify) return;
        setChanged();
        requestModelDataUpdate();
        if (level instanceof ServerLevel && NativeLightService.installed(this)) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Does nothing when the trigger forbids manual toggling or the value is already set. It only
     * records the change and sets dirty. The visual updates on the next stage().
     */
    final void stageManual(boolean value) {
        var old = profile.light().light();
        if (!ProgrammableLightPolicy.manualToggleAllowed(old.trigger) || old.manualOn == value) {
            return;
        }
        LightData data = new LightData(old.texture, old.faceTexture, old.offFaceTexture,
                old.configuredLevel, old.signalBrightness, old.offset, old.joinedLevel, value,
                old.join, old.trigger, old.joinedPower);
        profile = new Profile(new NativeLightSettings(data), profile.inherited(), profile.frames(),
                profile.glass(), profile.playback(), profile.transmission(),
                profile.transmissionPresent());
        dirty = true;
    }

    public final boolean manualUse(Player player) {
        return manualUse(player, Direction.UP);
    }

    /**
     * The checks short-circuit in order, so NativeLightService.manual runs only after the level,
     * service, availability and player permission checks have passed.
     */
    public final boolean manualUse(Player player, Direction face) {
        return level instanceof ServerLevel && NativeLightService.installed(this)
                && available() && player.isAlive() && !player.isSpectator()
                && player.level() == level && level.mayInteract(player, worldPosition)
                && player.mayUseItemAt(worldPosition, face,
                        player.getMainHandItem()) && NativeLightService.manual(this);
    }

    /**
     * Settings edit that keeps the runtime state (joined level, manual on and joined power) and
     * takes everything else from choices. An unchanged edit returns true without a batch.
     * Otherwise the profile changes inside a redstone channel batch. This path replaces the
     * profile only and leaves the retained tag as it was.
     */
    public final boolean configure(Player player, NativeLightSettings choices, ChannelList channels) {
        if (!(level instanceof ServerLevel world) || !NativeLightService.installed(this)
                || !available()
                || !NativeConfigurationAccess.canEdit(player, this)) {
            return false;
        }
        LightData value = choices.light();
        // Negative texture ids mean none and skip the catalog check. For example, a face texture
        // of 7 that the catalog rejects refuses the whole edit.
        if (value.faceTexture >= 0 && !catalog.validMaterial(value.faceTexture)
                || value.offFaceTexture >= 0 && !catalog.validMaterial(value.offFaceTexture)) {
            return false;
        }
        var old = profile.light().light();
        LightData data = new LightData(value.texture, value.faceTexture, value.offFaceTexture,
                value.configuredLevel, value.signalBrightness, value.offset, old.joinedLevel,
                old.manualOn, value.join, value.trigger, old.joinedPower);
        if (data.equals(old) && channels.equals(profile.inherited().channels())) {
            return true;
        }
        NativeRedstoneChannels.batch(world, () -> {
            var previous = profile.inherited();
            var source = previous.scalar();
            // The primary redstone channel is set to the first entry of the new list. All other
            // scalar fields are copied unchanged.
            var scalar = new ScreenData(source.selectedScreen,
                    source.redstoneEnabled, source.displayMode, source.framed,
                    source.animationSpeedIndex, source.inputPanel, source.secondaryInputPanel,
                    source.wallPosition, source.smallInput, channels.first(), source.channelSignal,
                    source.housingTexture);
            var inherited = new NativeScreenSettings(scalar, previous.housing(), previous.activation(),
                    channels, previous.channelLevel(), previous.inverted(), previous.primarySurface(),
                    previous.secondarySurface(), previous.ceilingMounted(), previous.ceilingPosition(),
                    previous.surfaceLayout(), previous.surfaceTileSides(), previous.shallowDiagonal());
            profile = new Profile(new NativeLightSettings(data), inherited, profile.frames(),
                    profile.glass(), profile.playback(), profile.transmission(),
                    profile.transmissionPresent());
            dirty = true;
            NativeRedstoneChannels.channelsChanged(this);
            NativeLightService.changedChannel(this);
        });
        return true;
    }

    private boolean editable(Player player) {
        return level instanceof ServerLevel && available() && NativeLightService.installed(this)
                && NativeConfigurationAccess.canEdit(player, this);
    }

    /**
     * A full private write into an empty tag, without the retained keys.
     */
    public final CompoundTag copiedSettings() {
        CompoundTag fields = new CompoundTag();
        write(fields, false);
        return fields;
    }

    /**
     * Runs only on the server thread of an available, installed light. The copier plan is built
     * from this kind, the current settings and the incoming values. A refused plan
     * (IllegalArgumentException) or a non-applicable one returns false. Otherwise the plan's
     * fields are merged over the draft.
     */
    public final boolean configureCopied(CompoundTag values) {
        if (!(level instanceof ServerLevel world) || !world.getServer().isSameThread()
                || !NativeLightService.installed(this) || !available()) {
            return false;
        }
        NativeCopifierLightEdit.Plan plan;
        try {
            plan = NativeCopifierLightEdit.prepare(kind(), copiedSettings(), values);
        } catch (IllegalArgumentException refused) {
            return false;
        }
        if (!plan.applicable()) return false;
        CompoundTag next = draft();
        next.merge(plan.fields());
        return applyDraft(next);
    }

    /**
     * The retained tag with the current profile written over it. applyDraft compares against it to
     * detect edits.
     */
    private CompoundTag draft() {
        CompoundTag tag = retained.copy();
        write(tag, false);
        return tag;
    }

    // Edits that leave light data, channels and size unchanged are applied directly;
    // the rest go through a redstone channel batch.
    private boolean applyDraft(CompoundTag tag) {
        // A draft equal to the current one needs no work and counts as success.
        CompoundTag previous = draft();
        if (previous.equals(tag)) return true;
        var next = decode(tag);
        // The direct path replaces the profile and retained tag and projects a new visual with the
        // current physical power. It then runs the install, publish and notify steps at once.
        if (next.light().light().equals(profile.light().light())
                && next.inherited().channels().equals(profile.inherited().channels())
                && next.inherited().scalar().smallInput
                        == profile.inherited().scalar().smallInput) {
            profile = next;
            retained = tag.copy();
            var stage = new Stage(profile, physicalPower,
                    project(profile, physicalPower, false, ++visualRevision), true);
            install(stage);
            // Republishing the current projection succeeds because the visual is a new instance,
            // so ModelData picks up the new visual.
            publishRenderProjection(renderProjection());
            publishLight();
            notifyStage(stage);
            return true;
        }
        // Every caller checks that the level is a ServerLevel before reaching this point. This
        // path defers reprojection: it sets dirty and informs the channel registry and the light
        // service.
        NativeRedstoneChannels.batch((ServerLevel) level, () -> {
            profile = next;
            retained = tag.copy();
            dirty = true;
            NativeRedstoneChannels.channelsChanged(this);
            NativeLightService.changedChannel(this);
        });
        return true;
    }

    /**
     * Writes the edit into the draft under the NBT keys that decode reads, so both edit paths
     * apply it like loaded data. smallInput is written only for a FRAME whose size actually
     * changes. Layout 1 also sets SlabTileSides; for example, layout 0 clears it.
     */
    public final boolean configure(Player player, NativeLightEdit edit, ChannelList channels) {
        if (edit == null || channels == null || !edit.valid() || !editable(player)) return false;
        CompoundTag tag = draft();
        tag.putInt("LightFaceTexture", edit.faceTexture());
        tag.putInt("LightOffFaceTexture", edit.offFaceTexture());
        tag.putInt("LightLevel", edit.level());
        tag.putBoolean("LightJoin", edit.join());
        tag.putInt("housingTexture", edit.housing());
        tag.putInt("HousingTextureVersion", 1);
        tag.putInt("LightTrigger", edit.trigger());
        if (kind() == NativeLightBlock.Kind.FRAME && edit.small() != small()) {
            tag.putBoolean("smallInput", edit.small());
        }
        tag.putInt("MainTextureLayout", edit.layout());
        tag.putBoolean("SlabTileSides", edit.layout() == 1);
        tag.putBoolean("SignalBrightness", edit.signalBrightness());
        tag.putInt("LightOffset", edit.offset());
        tag.putIntArray("RedstoneChannels", channels.toArray());
        tag.putInt("RedstoneChannel", channels.first());
        return applyDraft(tag);
    }

    /**
     * Each id may be -1 for none or must be valid in the catalog, and artworkVersion must be 0 or
     * 1. The written settings keep the current profile's artworkVersion rather than the supplied
     * one.
     */
    public final boolean configureFrames(Player player, FrameSettings frames) {
        if (!editable(player) || frames == null
                || frames.front != -1 && !catalog.validFrame(frames.front)
                || frames.interior != -1 && !catalog.validFrameSurface(frames.interior)
                || frames.exterior != -1 && !catalog.validFrameSurface(frames.exterior)
                || frames.artworkVersion != 0 && frames.artworkVersion != 1
                || frames.splitTop != -1 && !catalog.validMaterial(frames.splitTop)
                || frames.splitBottom != -1 && !catalog.validMaterial(frames.splitBottom)) {
            return false;
        }
        CompoundTag tag = draft();
        new FrameSettings(frames.front, frames.interior, frames.exterior,
                profile.frames().artworkVersion, frames.splitTop, frames.splitBottom,
                frames.tile, frames.displayFit, frames.split, frames.bare)
                .write(new ModernHousingTags(tag));
        return applyDraft(tag);
    }

    public final boolean configureGlass(Player player, PanelGlassSettings glass) {
        return false;
    }

    /**
     * Each nesting level is copied before it is changed, so other keys in ForgeData and
     * VandorTransmission are kept. Since "main" now exists, decode sets transmissionPresent to
     * true.
     */
    public final boolean configureTransmission(Player player, ChannelList channels, int range, boolean local) {
        if (!editable(player) || !TransmissionSettings.validConfiguration(channels, range)) {
            return false;
        }
        CompoundTag tag = draft();
        var forge = tag.getCompound("ForgeData").copy();
        var all = forge.getCompound("VandorTransmission").copy();
        var main = all.getCompound("main").copy();
        main.putIntArray("Channels", channels.toArray());
        main.putInt("Range", range);
        main.putBoolean("Local", local);
        all.put("main", main);
        forge.put("VandorTransmission", all);
        tag.put("ForgeData", forge);
        return applyDraft(tag);
    }

    /**
     * Stores the channel level, sets channelSignal when the level is above 0 and keeps every other
     * field. For example, 0 clears the signal. It sets dirty, so the next stage() reprojects.
     */
    private void channel(int value) {
        var old = profile.inherited();
        var source = old.scalar();
        var scalar = new ScreenData(source.selectedScreen,
                source.redstoneEnabled, source.displayMode, source.framed,
                source.animationSpeedIndex, source.inputPanel, source.secondaryInputPanel,
                source.wallPosition, source.smallInput, source.redstoneChannel,
                value > 0, source.housingTexture);
        var inherited = new NativeScreenSettings(scalar, old.housing(), old.activation(), old.channels(),
                value, old.inverted(), old.primarySurface(), old.secondarySurface(),
                old.ceilingMounted(), old.ceilingPosition(), old.surfaceLayout(),
                old.surfaceTileSides(), old.shallowDiagonal());
        profile = new Profile(profile.light(), inherited, profile.frames(), profile.glass(),
                profile.playback(), profile.transmission(), profile.transmissionPresent());
        dirty = true;
    }

    @Override public BlockEntity channelBlockEntity() { return this; }
    @Override public ChannelList getRedstoneChannels() {
        // Inert lights report no channels.
        return inert ? ChannelList.EMPTY : profile.inherited().channels();
    }
    /**
     * Always empty, so this member transmits on no channel.
     */
    @Override public ChannelList transmittedChannels() { return ChannelList.EMPTY; }
    @Override public int transmissionRange() { return profile.transmission().range(); }
    /**
     * Returns the loaded redstone power at this block's position for any channel number asked.
     */
    @Override public int localSignalLevel(int channel) {
        return NativeLoadedRedstonePower.level(level, worldPosition);
    }
    @Override public boolean isChannelMemberActive() {
        return available() && NativeLightService.installed(this);
    }
    /**
     * Ignores values outside 0..15, inactive members and unchanged levels. Otherwise it updates
     * the profile and tells the light service.
     */
    @Override public void setChannelLevel(int value) {
        if (level instanceof ServerLevel && value >= 0 && value <= 15
                && isChannelMemberActive() && value != profile.inherited().channelLevel()) {
            channel(value);
            NativeLightService.changedChannel(this);
        }
    }
    @Override public void beforeChannelRegistration() {
        NativeLightService.queue(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        unloading = false;
        NativeLightRenderService.queue(this);
        if (level instanceof ServerLevel) {
            if (!inert) NativeRedstoneChannels.queueRegistration(this);
            NativeLightService.queue(this);
        }
    }

    @Override
    public void setBlockState(BlockState state) {
        super.setBlockState(state);
        // Skipped while profile is still unset. Kind, facing and half come from the block state,
        // so a new state needs a new visual and a dirty stage.
        if (profile != null) {
            dirty = true;
            visual = project(profile, physicalPower, inert, ++visualRevision);
            NativeLightRenderService.queue(this);
            if (level instanceof ServerLevel) NativeLightService.queue(this);
        }
    }

    @Override
    public void setRemoved() {
        // Set before the superclass call, so available() is already false while the services are
        // told.
        unloading = true;
        NativeLightRenderService.queue(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
            NativeLightService.retired(this);
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // Unlike setRemoved, this queues the service by level and position instead of retiring the
        // entity.
        unloading = true;
        NativeLightRenderService.queue(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
            NativeLightService.queue(level, worldPosition);
        }
        super.onChunkUnloaded();
    }

    /**
     * Immutable render snapshot. loadAdditional accepts level and emitted values only within 0..15
     * from the server, and revision tells equal-content visuals apart.
     */
    public record Visual(NativeLightBlock.Kind kind, Direction facing, boolean upper, boolean small,
                         NativeLightSettings settings, HousingSettings housing,
                         FrameSettings frames, PanelGlassSettings glass,
                         PanelPlayback playback, boolean on,
                         int level, int emitted, long revision) {
    }

    public record RenderPublication(
            Visual visual,
            NativeLightRenderProjection projection) {}

    private record PreparedRenderPublication(
            RenderPublication values,
            ModelData modelData) {}

    /**
     * Rejects null channels and any range that TransmissionSettings.validRange refuses. The
     * default range of 16 passes through this check as well.
     */
    public record Transmission(ChannelList channels, int range, boolean local) {
        public Transmission {
            Objects.requireNonNull(channels);
            if (!TransmissionSettings.validRange(range)) {
                throw new IllegalArgumentException("Light transmission range");
            }
        }
    }
}
