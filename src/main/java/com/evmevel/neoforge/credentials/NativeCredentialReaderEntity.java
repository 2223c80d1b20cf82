/*
 * Runs a block that reads one credential token: the token state lives in a NativeTokenReader, is
 * offered to automation as a one-slot Container, and its output level drives redstone channels and
 * neighbouring blocks. Server-side changes funnel through publish, which rebuilds the immutable
 * Visual snapshot, marks the entity dirty, syncs the ON block property and notifies channels and
 * neighbours. Clients receive a projection tag from getUpdateTag and install it through
 * applyProjection, which leaves the entity inert and projection-only so no reader logic runs
 * there. Loading validates and migrates saved data; any failure leaves the reader inert, keeping
 * the whole original tag for a recovery item. Channel registration is queued on load and finished
 * in beforeChannelRegistration, which resumes the reader.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeBinaryControlBlockEntity;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.copifier.NativeCopifierReaderEdit;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.screen.NativeChipDisplay;
import com.evmevel.neoforge.screen.NativeScreenChipView;
import com.evmevel.neoforge.vehicle.NativeVehicleControllerEntity;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.RedstoneData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class NativeCredentialReaderEntity extends BlockEntity implements NativeChannelMember, Container {
    /**
     * Keys that belong to the token reader: on load they are copied out into the reader's own data
     * and stripped from retained, so at save time reader.write is their only source.
     */
    private static final List<String> READER_FIELDS = List.of(
            "TokenLogo", "TokenRejectedUntil", "ChipSlot", "AnyToken", "AllowedTokens", "TokenBehavior",
            "TokenPulseUntil", "TokenToggled", "TokenToggleApplied", "TokenInsertStarted",
            "TokenInsertionSequence", "TokenReturnTo", "TokenReturnToMost", "TokenReturnToLeast",
            "InsertedToken");
    /**
     * Fixed at construction; it is passed to the reader, enables the chip display in project, and
     * rules out vehicle operation.
     */
    private final boolean chip;
    /**
     * Replaced as a whole on load and on failure rather than reset; the chip display cache
     * compares against this instance by identity.
     */
    private NativeTokenReader reader;
    /**
     * Immutable snapshot read by getters and rendering; it is swapped as one volatile reference so
     * readers never see half an update.
     */
    public record Visual(
            ControlMountSettings mount, int rotation, int allowed, NativeTokenReader.Visual contents,
            NativeTokenReader.Motion motion, boolean inert, int behavior, NativeScreenChipView chipView) {}
    /**
     * Saved tag minus reader fields, id and position keys and platform-loaded fields, merged back
     * first at save so unrecognised data survives a round trip; while inert it holds the entire
     * original tag.
     */
    private CompoundTag retained = new CompoundTag();
    private ChannelList channels = ChannelList.EMPTY;
    private ChannelList transmission = ChannelList.EMPTY;
    private ControlMountSettings mount = ControlMountSettings.of(0, 0, 0);
    private int rotation, range = 16;
    /**
     * pending marks a registration not yet completed, publishing guards against re-entry,
     * projectionOnly marks state taken from a projection tag, and removing is set once the block
     * is being broken.
     */
    private boolean inert, local = true, pending = true, publishing, recoveryTaken, initialized, projectionOnly, removing;
    private volatile Visual visual;
    private volatile ModelData modelData = ModelData.EMPTY;

    @Override public ModelData getModelData() { return modelData; }

    /**
     * ModelData is rebuilt only when rotation, height, tilt or direction differ, so a token
     * insertion that only changes contents keeps the same ModelData and triggers no client model
     * refresh.
     */
    private void installVisual(Visual next) {
        Visual previous = visual;
        boolean geometry = previous == null || previous.rotation() != next.rotation()
                || previous.mount().height != next.mount().height || previous.mount().tilt != next.mount().tilt
                || previous.mount().direction != next.mount().direction;
        if (geometry) {
            modelData = ModelData.builder().with(NativeBinaryControlBlockEntity.VISUAL,
                    new NativeBinaryControlBlockEntity.Visual(next.mount(), next.rotation())).build();
        }
        visual = next;
        if (geometry && level != null && level.isClientSide) requestModelDataUpdate();
    }
    /**
     * Long.MIN_VALUE together with null display and displayReader means no chip display is cached.
     */
    private long displayRevision = Long.MIN_VALUE;
    private NativeChipDisplay display;
    private NativeTokenReader displayReader;

    /**
     * Projects immediately so visual is non-null before getters such as behavior() or chipView()
     * can dereference it.
     */
    public NativeCredentialReaderEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean chip) {
        super((BlockEntityType<NativeCredentialReaderEntity>)type, pos, state);
        this.chip = chip;
        reader = newReader();
        project();
    }

    /**
     * Each reader gets a host that routes its change notifications into publish and its tick
     * requests to this block position.
     */
    private NativeTokenReader newReader() {
        return new NativeTokenReader(new NativeTokenReader.Host() {
            @Override public BlockEntity owner() { return NativeCredentialReaderEntity.this; }
            @Override public boolean usable(ServerPlayer player) { return NativeCredentialReaderEntity.this.usable(player); }
            @Override public void changed() { publish(); }
            // Ticks are scheduled only on the server while active, and the delay is raised to at
            // least one tick, so a request of 0 becomes 1.
            @Override public void schedule(int ticks) {
                if (level instanceof ServerLevel server && !inert && !removing)
                    server.scheduleTick(worldPosition, getBlockState().getBlock(), Math.max(1, ticks));
            }
            @Override public boolean chip(boolean ignored) { return chip; }
        }, chip);
    }
    /**
     * Vehicle operation needs a non-chip, active reader in behavior 0 whose token matches and is
     * not being returned.
     */
    public boolean permitsVehicleOperation() { return !chip && !inert() && !reader.returning()
            && reader.behavior() == 0 && reader.matches(); }
    public boolean chip() { return chip; }
    public boolean vehicleAccessMount() { if (chip || level == null
            || !(getBlockState().getBlock() instanceof NativeCredentialReaderBlock block)) return false;
        // The controller is looked up on the side the block is supported from, and only if that
        // chunk is already loaded, so the check never loads a chunk.
        BlockPos controller = worldPosition.relative(block.supportDirection(getBlockState()));
        return level.hasChunkAt(controller)
                && level.getBlockEntity(controller) instanceof NativeVehicleControllerEntity; }
    /**
     * A client projection always sets the local inert flag, so there the server's inert state is
     * taken from the visual instead.
     */
    public boolean inert() { return (projectionOnly && level != null && level.isClientSide ? visual.inert : inert); }
    public Visual visual() { return visual; }
    public NativeScreenChipView chipView() { return visual.chipView; }
    public ControlMountSettings mountSettings() { return mount; }
    public int mountRotation() { return rotation; }
    public int behavior() { return visual.behavior; }
    public boolean localRedstone() { return local; }
    /**
     * Editing needs an active reader, the owning server thread, open redstone channels and edit
     * permission for the player.
     */
    public boolean usable(ServerPlayer player) {
        return !inert && !removing && level instanceof ServerLevel server && server.getServer().isSameThread()
                && NativeRedstoneChannels.open(server) && NativeConfigurationAccess.canEditDialog(player, this);
    }
    /**
     * Zero while inert or removing; without a level the reader is asked at game time 0.
     */
    public int outputLevel() { return !inert && !removing ? reader.outputLevel(level == null ? 0L : level.getGameTime()) : 0; }
    /**
     * With local redstone off the signal travels only over channels and the block itself emits
     * nothing.
     */
    public int physicalLevel() { return local ? outputLevel() : 0; }
    public boolean interact(ServerPlayer player, InteractionHand hand) {
        return usable(player) && reader.interact(player, hand, false);
    }
    public boolean holdingCredential(ServerPlayer player, InteractionHand hand) {
        return reader.holdingCredential(player, hand, false);
    }
    /**
     * Gates every Container operation, so automation sees an empty, unmodifiable container
     * whenever the reader is inactive or off the owning thread.
     */
    private boolean inventoryActive() { return !inert && !removing && level instanceof ServerLevel server
            && server.getServer().isSameThread()
            && NativeRedstoneChannels.open(server) && isChannelMemberActive(); }
    @Override public int getContainerSize() { return 1; }
    @Override public int getMaxStackSize() { return 1; }
    @Override public boolean isEmpty() { return !inventoryActive() || reader.inventoryStack().isEmpty(); }
    @Override public ItemStack getItem(int slot) { return slot == 0 && inventoryActive()
            ? reader.inventoryStack() : ItemStack.EMPTY; }
    /**
     * Any positive amount takes the single token; removal is refused while publish is running so
     * neighbour updates it triggers cannot change the token mid-publish.
     */
    @Override public ItemStack removeItem(int slot, int amount) {
        return slot == 0 && amount > 0 && inventoryActive() && !publishing
                ? reader.takeFromInventory() : ItemStack.EMPTY; }
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 1); }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot == 0 && inventoryActive() && !publishing) reader.setFromInventory(stack);
    }
    /**
     * Insertion by automation is allowed only for behaviors 0 and 1, when no token is being
     * returned and the reader authorizes the stack.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 && inventoryActive() && reader.behavior() < 2 && !reader.returning() && reader.authorized(stack);
    }
    @Override public void clearContent() { if (inventoryActive() && !publishing) reader.takeFromInventory(); }
    @Override public boolean stillValid(Player player) {
        return player instanceof ServerPlayer server && usable(server);
    }
    /**
     * removing is set before the drop is taken so output, tick scheduling and container access
     * stop from then on.
     */
    ItemStack takeForRemoval() { removing = true; return takeForDrop(); }
    public ItemStack takeForDrop() { return inert ? ItemStack.EMPTY : reader.takeForDrop(); }
    /**
     * Only an inert reader with retained data gives a recovery item, and only once per load; it
     * carries a copy of retained under NativeReaderRecovery, a key loadAdditional refuses, so the
     * item cannot be placed back as a working reader's data.
     */
    public ItemStack recoveryForRemoval(Item item) {
        if (!inert || recoveryTaken || retained.isEmpty()) return ItemStack.EMPTY;
        recoveryTaken = true; ItemStack result = new ItemStack(item); CompoundTag tag = new CompoundTag();
        tag.put("NativeReaderRecovery", retained.copy()); result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return result;
    }
    public NativeCopifierReaderEdit.Settings copiedSettings() {
        // Settings must be read on the server thread so the snapshot is consistent with channel
        // state.
        if (level instanceof ServerLevel server && !server.getServer().isSameThread())
            throw new IllegalStateException("Reader copy requires owning thread");
        return new NativeCopifierReaderEdit.Settings(mount, rotation, channels,
                transmission, range, local, outputLevel() > 0);
    }
    /**
     * Applies settings copied from another reader; a refused or inapplicable plan leaves
     * everything unchanged and returns false.
     */
    public boolean configureCopied(CompoundTag values) {
        if (publishing || inert || removing || !(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !NativeRedstoneChannels.open(server) || !isChannelMemberActive()) return false;
        NativeCopifierReaderEdit.Plan plan;
        try { plan = NativeCopifierReaderEdit.prepare(copiedSettings(), values); }
        catch (IllegalArgumentException refused) { return false; }
        if (!plan.applicable()) return false; NativeCopifierReaderEdit.Settings next = plan.settings();
        // retained is copied, and each nested compound copied before editing, only when a
        // Transmission compound is supplied, so the live tag is not touched until the batch swaps
        // it in.
        CompoundTag nextRetained = retained;
        if (values.contains("Transmission", Tag.TAG_COMPOUND)) {
            nextRetained = retained.copy();
            CompoundTag forge = nextRetained.getCompound("ForgeData").copy();
            CompoundTag all = forge.getCompound("VandorTransmission").copy();
            CompoundTag main = all.getCompound("main").copy();
            main.putIntArray("Channels", next.outputs().toArray());
            main.putInt("Range", next.range()); main.putBoolean("Local", next.local());
            all.put("main", main); forge.put("VandorTransmission", all); nextRetained.put("ForgeData", forge);
        }
        CompoundTag staged = nextRetained;
        // All fields change inside one channel batch together with publish and channelsChanged, so
        // the channel system sees the new settings as a single update.
        NativeRedstoneChannels.batch(server, () -> {
            retained = staged; mount = next.mount(); rotation = next.rotation();
            channels = next.channels(); transmission = next.outputs(); range = next.range(); local = next.local();
            publish(); NativeRedstoneChannels.channelsChanged(this);
        });
        return true;
    }
    public boolean configure(ServerPlayer player, boolean any, int allowed, int behavior,
            ControlMountSettings next) {
        // Behavior must be within 0 to 3 and the mount must pass validation; an invalid request
        // changes nothing.
        if (publishing || !usable(player) || next == null || !ControlMountSettings.valid(next.height, next.tilt, next.direction)
                || behavior < 0 || behavior > 3) return false;
        // configureLocal is evaluated first so it always runs; the other tests only decide whether
        // a publish is needed.
        boolean changed = reader.configureLocal(any, allowed, behavior)
                || mount.height != next.height || mount.tilt != next.tilt || mount.direction != next.direction
                || !channels.equals(transmission);
        // Receiving channels are reset to follow the transmitted list; true is returned even when
        // nothing changed.
        mount = next; channels = transmission;
        if (changed) { publish(); NativeRedstoneChannels.channelsChanged(this); }
        return true;
    }
    public boolean configureMount(ServerPlayer player, ControlMountSettings next) {
        if (publishing || !usable(player) || next == null) return false;
        // Only reprojects and sends a client update with flag 2, without publish, so no channel or
        // neighbour notification follows a mount change.
        mount = next; project(); setChanged(); level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        return true;
    }
    /**
     * Channel holds the first channel alongside the full RedstoneChannels list; readChannels uses
     * Channel only when the list is missing or invalid.
     */
    public CompoundTag configuration() { CompoundTag out = new CompoundTag();
        out.putInt("Channel", channels.first()); out.putIntArray("RedstoneChannels", channels.toArray());
        ControlMountSettings.write(new ModernHousingTags(out), mount.height, mount.tilt, mount.direction); return out; }
    /**
     * The item keeps only channel and mount settings, and BLOCK_ENTITY_DATA is removed so the
     * token and reader state are not carried onto the item.
     */
    @Override public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag out = new CompoundTag(); out.put("RedstoneChannelSettings", configuration());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(out));
        stack.remove(DataComponents.BLOCK_ENTITY_DATA);
    }
    /**
     * Applies choices made at placement; rotation is masked to 0..3, so 5 becomes 1, and
     * transmitted channels start equal to receiving channels.
     */
    public void place(CompoundTag choices, int ownRotation) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !NativeRedstoneChannels.open(server) || !isChannelMemberActive()) return;
        channels = readChannels(choices); transmission = channels; rotation = ownRotation & 3;
        mount = ControlMountSettings.read(new ModernHousingTags(choices), 0, 0, 0);
        publish(); NativeRedstoneChannels.channelsChanged(this);
    }

    public boolean configureTransmission(ServerPlayer player, ChannelList next, int nextRange, boolean nextLocal) {
        if (publishing || !usable(player) || !TransmissionSettings.validConfiguration(next, nextRange)) return false;
        // Transmission settings are written into retained under ForgeData, VandorTransmission,
        // main, the same path loadAdditional reads them back from; nested compounds are copied
        // before editing and then put back.
        CompoundTag forge = retained.getCompound("ForgeData").copy();
        CompoundTag settings = forge.getCompound("VandorTransmission").copy();
        CompoundTag main = settings.getCompound("main").copy();
        main.putIntArray("Channels", next.toArray());
        main.putInt("Range", nextRange); main.putBoolean("Local", nextLocal);
        settings.put("main", main); forge.put("VandorTransmission", settings);
        retained.put("ForgeData", forge);
        transmission = next; channels = next; range = nextRange; local = nextLocal;
        publish(); NativeRedstoneChannels.channelsChanged(this); return true;
    }

    /**
     * Inert readers, including client projections, never advance reader state.
     */
    public void scheduledTick() { if (!inert) reader.scheduledTick(); }
    /**
     * Without a level the snapshot is taken at game time 0.
     */
    private void project() { long now = level == null ? 0L : level.getGameTime(); NativeTokenReader.Visual contents = reader.visual(now);
        NativeTokenReader.Motion motion = reader.motion(now); NativeScreenChipView view = null;
        if (chip && !inert) { long revision = reader.contentsRevision();
            // The chip display is rebuilt only when the reader instance or its contents revision
            // changes, so repeated projections reuse the prepared display.
            if (displayReader != reader || displayRevision != revision) {
                display = NativeChipDisplay.prepare(reader.tokenCopy()); displayReader = reader; displayRevision = revision;
            } view = NativeScreenChipView.of(display, contents, motion, 0);
        } else { display = null; displayReader = null; displayRevision = Long.MIN_VALUE; }
        installVisual(new Visual(mount, rotation, reader.effectiveAllowed(), contents, motion, inert, reader.behavior(), view));
    }
    /**
     * A nested call, for example from the reader's changed callback during neighbour updates, only
     * reprojects and does not re-enter the update sequence.
     */
    private void publish() {
        if (publishing) { project(); return; } publishing = true; try {
            // Off the server or while inactive the method stops after projection, saving and view
            // notification, so nothing reaches channels or neighbours.
            initialized = true; project(); setChanged(); project(); NativeCredentialReaderViews.changed(this);
            if (!(level instanceof ServerLevel server) || !isChannelMemberActive()) return;
            BlockState state = getBlockState(); boolean on = outputLevel() > 0;
            // The ON property is written only when it differs from the output, using flag 2 to
            // update clients without a neighbour update, since those follow explicitly below.
            if (state.hasProperty(NativeMountedSwitchBlock.ON)
                    && state.getValue(NativeMountedSwitchBlock.ON).booleanValue() != on)
                server.setBlock(worldPosition, state.setValue(NativeMountedSwitchBlock.ON, on), 2);
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
            NativeRedstoneChannels.outputChanged(this);
            // Update direct neighbours and, through conductive neighbours, the blocks they power.
            for (Direction face : Direction.values()) { BlockPos neighbor = worldPosition.relative(face);
                if (server.hasChunkAt(neighbor)) { server.neighborChanged(neighbor, getBlockState().getBlock(), worldPosition);
                    // A second ring of updates is sent only through conductive blocks, which can
                    // pass the signal on.
                    if (server.getBlockState(neighbor).isRedstoneConductor(server, neighbor)) for (Direction side : Direction.values()) {
                        BlockPos target = neighbor.relative(side); if (server.hasChunkAt(target))
                            server.neighborChanged(target, getBlockState().getBlock(), neighbor); } } }
        } finally { publishing = false; }
    }

    @Override public BlockEntity channelBlockEntity() { return this; }
    /**
     * Removal and inert state take the reader off the channel network on top of the default rule.
     */
    @Override public boolean isChannelMemberActive() { return !removing && !inert && NativeChannelMember.super.isChannelMemberActive(); }
    @Override public ChannelList getRedstoneChannels() { return channels; }
    @Override public ChannelList transmittedChannels() { return transmission; }
    @Override public int transmissionRange() { return range; }
    /**
     * Every channel receives the same level; incoming levels are ignored because the reader only
     * transmits.
     */
    @Override public int localSignalLevel(int channel) { return outputLevel(); }
    @Override public void setChannelLevel(int ignored) {}
    @Override public void beforeChannelRegistration() {
        // Runs once per pending load; reader.resume may change state, so activity is rechecked
        // before publishing.
        if (!pending || !isChannelMemberActive()) return; pending = false;
        reader.resume(true); if (isChannelMemberActive()) publish();
    }
    /**
     * pending is set again so the queued registration resumes the reader once registered.
     */
    @Override public void onLoad() { super.onLoad(); pending = true; NativeCredentialReaderViews.changed(this);
        if (level instanceof ServerLevel) NativeRedstoneChannels.queueRegistration(this); }
    @Override public void setLevel(Level level) { super.setLevel(level);
        // A projection loaded before a level was known is projected again once a server level is
        // attached.
        if (projectionOnly && !level.isClientSide) { project(); NativeCredentialReaderViews.changed(this); } }
    @Override public void setRemoved() { NativeRedstoneChannels.unregister(this); super.setRemoved();
        NativeCredentialReaderViews.changed(this); }
    @Override public void onChunkUnloaded() { NativeRedstoneChannels.unregister(this); super.onChunkUnloaded();
        NativeCredentialReaderViews.changed(this); }

    private static ChannelList readChannels(CompoundTag tag) {
        // The legacy Channel value is clamped at 0, so a saved -3 with no list gives a list
        // holding only channel 0.
        return readChannels(tag, tag.getInt("Channel")); }
    private static ChannelList readChannels(CompoundTag tag, int legacy) {
        ChannelList fallback = ChannelList.of(Math.max(0, legacy));
        if (!tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) return fallback;
        try { return ChannelList.of(tag.getIntArray("RedstoneChannels")); }
        catch (IllegalArgumentException invalid) { return fallback; }
    }

    /**
     * A tag marked as a projection is installed as an inert copy; any other tag goes through
     * validation, and any RuntimeException leaves the reader inert with the original tag kept
     * whole.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag original = tag.copy();
        if (tag.getBoolean("ReaderProjection")) { retained = original; inert = true; projectionOnly = true;
            reader = newReader(); applyProjection(tag); if (level instanceof ServerLevel) project(); return; }
        projectionOnly = false;
        try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(this)) {
            // Tags carrying recovery data are refused so a recovery item's payload cannot restore
            // a working reader.
            if (tag.contains("NativeReaderRecovery")) throw new IllegalArgumentException("Reader recovery ownership");
            // ForgeCaps is accepted only as an empty compound; any other content is refused.
            if (original.contains("ForgeCaps") && (!(original.get("ForgeCaps") instanceof CompoundTag caps)
                    || !caps.isEmpty())) {
                throw new IllegalArgumentException("Unsupported legacy reader capability ownership");
            }
            CompoundTag prepared = original.copy();
            // Older module data is migrated into the current layout, and refused if it is not a
            // compound or cannot be installed.
            if (prepared.getCompound("ForgeData").contains("VandorTransmitters")) {
                if (!prepared.getCompound("ForgeData").contains("VandorTransmitters", Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Unknown reader module envelope");
                }
                NativeTransmissionMigration.Result migration = NativeTransmissionMigration.read(prepared);
                if (!migration.installable()) throw new IllegalArgumentException("Unknown reader development module ownership");
                prepared = migration.install();
            }
            NativePlatformComponents.requireSupported(prepared, registries);
            // The guard must report success after the base load, otherwise the whole load fails.
            super.loadAdditional(prepared, registries); guard.requireSuccessful();
            NativeTokenReader next = newReader(); CompoundTag data = new CompoundTag();
            for (String key : READER_FIELDS) if (prepared.contains(key)) data.put(key, prepared.get(key).copy());
            // The new reader is built apart from the live one and becomes current only after every
            // later step succeeds.
            next.read(data, registries); if (next.opaqueOccupied()) throw new IllegalArgumentException("Unresolved physical reader owner");
            // The chip display is prepared before anything is committed, so a failure here leaves
            // the previous display in place.
            NativeChipDisplay nextDisplay = chip ? NativeChipDisplay.prepare(next.tokenCopy()) : null;
            ModernHousingTags primitive = new ModernHousingTags(prepared);
            RedstoneData.Source source = RedstoneData.Source.read(primitive);
            channels = readChannels(prepared, source.channel);
            CompoundTag config = prepared.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
            // Without a saved Channels array, the transmitted list falls back to the receiving
            // channels.
            transmission = TransmissionSettings.readChannels(config.contains("Channels", Tag.TAG_INT_ARRAY),
                    config.getIntArray("Channels"), channels);
            range = TransmissionSettings.readRange(config.contains("Range", Tag.TAG_INT), config.getInt("Range"), true);
            local = TransmissionSettings.readLocal(config.contains("Local", Tag.TAG_BYTE),
                    config.getBoolean("Local"), true);
            mount = ControlMountSettings.read(primitive, 0, 0, 0);
            rotation = source.mountRotation; initialized = source.initialized; reader = next; display = nextDisplay;
            displayReader = next; displayRevision = next.contentsRevision();
            // Reader fields and id and position keys are removed from retained because save writes
            // them afresh.
            retained = prepared; for (String key : READER_FIELDS) retained.remove(key);
            for (String key : List.of("id", "x", "y", "z")) retained.remove(key);
            NativePlatformComponents.forgetLoadedFields(retained); inert = false;
        } catch (RuntimeException failure) { retained = original; inert = true; reader = newReader();
            channels = transmission = ChannelList.EMPTY; mount = ControlMountSettings.of(0, 0, 0); rotation = 0; }
        // recoveryTaken is reset on every load, so each loaded inert reader can give one recovery
        // item.
        recoveryTaken = false; project(); NativeCredentialReaderViews.changed(this); pending = true;
        if (level instanceof ServerLevel && !inert) NativeRedstoneChannels.queueRegistration(this);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // retained is merged first so that the fields written afterwards take precedence; an inert
        // reader saves only retained.
        tag.merge(retained.copy());
        if (inert) { NativePlatformComponents.clearForInertSave(this); return; }
        super.saveAdditional(tag, registries); tag.merge(reader.write(registries));
        ModernHousingTags primitive = new ModernHousingTags(tag);
        new RedstoneData.Source(channels.first(), outputLevel() > 0, initialized, rotation).write(primitive);
        tag.putIntArray("RedstoneChannels", channels.toArray());
        // Each channel latches the same level: channels [3, 7] at output 15 give LatchedChannels
        // [3, 7] and LatchedLevels [15, 15], while output 0 gives [] and [0, 0].
        int[] levels = new int[channels.size()]; Arrays.fill(levels, outputLevel());
        tag.putIntArray("LatchedChannels", outputLevel() > 0 ? channels.toArray() : new int[0]);
        tag.putIntArray("LatchedLevels", levels);
        ControlMountSettings.write(primitive, mount.height, mount.tilt, mount.direction);
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * The ReaderProjection marker makes a load of this tag take the inert projection path instead
     * of restoring reader state.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { project(); CompoundTag out = configuration();
        Visual v = visual; out.putBoolean("ReaderProjection", true); out.putBoolean("ChipSlot", chip);
        out.putInt("MountRotation", rotation); out.putInt("AllowedTokens", v.allowed);
        out.putInt("TokenBehavior", v.behavior); out.putIntArray("TransmitChannels", transmission.toArray());
        out.putInt("TransmitRange", range); out.putBoolean("LocalRedstone", local);
        out.putBoolean("ReaderInert", inert); out.putInt("Company", v.contents.company());
        out.putInt("Logo", v.contents.logo()); out.putBoolean("Icon", v.contents.icon());
        out.putInt("Output", v.contents.output()); out.putBoolean("Occupied", v.contents.occupied());
        out.putLong("Sequence", v.motion.sequence()); out.putInt("Age", v.motion.age());
        out.putBoolean("Returning", v.motion.returning()); out.putInt("Rejected", v.motion.rejectedFor());
        out.putLong("RejectionDeadline", v.motion.rejectionDeadline());
        if (v.chipView != null) out.put("ReaderChipView", v.chipView.write());
        return out; }
    /**
     * Servers ignore update tags; only the client installs projections.
     */
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (level == null || !level.isClientSide) return; applyProjection(tag);
    }

    /**
     * Every value is parsed and checked before any field is assigned, so a malformed tag is
     * dropped whole and the previous state stays in place.
     */
    private void applyProjection(CompoundTag tag) { boolean installed = false; try {
            ControlMountSettings nextMount = ControlMountSettings.read(new ModernHousingTags(tag), 0, 0, 0);
            NativeTokenReader.Visual contents = new NativeTokenReader.Visual(chip, tag.getInt("Company"),
                    tag.getInt("Logo"), tag.getBoolean("Icon"), tag.getInt("Output"), tag.getBoolean("Occupied"));
            NativeTokenReader.Motion motion = new NativeTokenReader.Motion(tag.getLong("Sequence"), tag.getInt("Age"),
                    tag.getBoolean("Returning"), tag.getInt("Rejected"), tag.getLong("RejectionDeadline"));
            int behavior = tag.getInt("TokenBehavior");
            if (behavior < 0 || behavior > 3)
                throw new IllegalArgumentException("Reader behavior projection");
            ChannelList nextChannels = readChannels(tag);
            ChannelList nextTransmission = ChannelList.of(tag.getIntArray("TransmitChannels"));
            int nextRange = tag.getInt("TransmitRange");
            if (!TransmissionSettings.validRange(nextRange))
                throw new IllegalArgumentException("Reader range projection");
            NativeScreenChipView nextView = null;
            // A chip view is accepted only on a chip reader that is not inert, and only when its
            // contents and motion match the projected values exactly.
            if (tag.contains("ReaderChipView")) { if (!chip || tag.getBoolean("ReaderInert")
                    || !tag.contains("ReaderChipView", Tag.TAG_COMPOUND))
                    throw new IllegalArgumentException("Reader chip view envelope");
                nextView = NativeScreenChipView.read(tag.getCompound("ReaderChipView"));
                if (!nextView.reader.equals(contents) || nextView.motion.sequence() != motion.sequence()
                        || nextView.motion.age() != motion.age()
                        || nextView.motion.rejectedFor() != motion.rejectedFor()
                        || nextView.motion.rejectionDeadline() != motion.rejectionDeadline())
                    throw new IllegalArgumentException("Incoherent reader chip view"); }
            mount = nextMount; rotation = tag.getInt("MountRotation") & 3;
            channels = nextChannels; transmission = nextTransmission; range = nextRange;
            local = tag.getBoolean("LocalRedstone"); inert = true; projectionOnly = true;
            // Allowed tokens are masked to seven bits, so 130 becomes 2.
            installVisual(new Visual(nextMount, rotation, tag.getInt("AllowedTokens") & 127, contents, motion,
                tag.getBoolean("ReaderInert"), behavior, nextView));
            installed = true;
        } catch (RuntimeException ignored) {}
        if (installed) NativeCredentialReaderViews.changed(this); }
}
