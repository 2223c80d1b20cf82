/*
 * Holds a 27-slot chest inventory and its storage settings, and loads and saves both through NBT
 * with strict checks. A load first builds the new settings and items on the side and commits them
 * only if every step succeeds. Any RuntimeException instead makes the entity inert and keeps the
 * whole incoming tag in retained, so the next save writes it back as it came. The item handler and
 * the mutators refuse access unless the entity is installed in its loaded chunk on the server
 * thread. Each settings change publishes an immutable Visual with a higher revision, which feeds
 * the model data and the client update tag, while the lifecycle hooks hand the entity to
 * NativeStorageLifecycle.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeCopiedHousingMetadata;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.screen.NativeScreenOwnership;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public class NativeStorageEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Saves always write the integer 1 here, and a load rejects any other value or tag type, while
     * an absent key is accepted as an older owner.
     */
    public static final String SCHEMA = "NativeStorageSchema";
    /**
     * If any of these three keys is present, the load fails and the entity goes inert; PREVIOUS is
     * written by that failure path itself, so an inert tag that is saved and reloaded stays inert.
     */
    public static final String RECOVERY = "NativeStorageRecoverySnapshot";
    public static final String PLACEMENT_RECOVERY = "NativeStoragePlacementRecovery";
    public static final String PREVIOUS = "NativeStoragePreviousInventory";
    public static final ModelProperty<Visual> VISUAL = new ModelProperty<>();

    private NativeStorageSettings settings = NativeStorageSettings.fresh();
    private NonNullList<ItemStack> items = NativeStorageInventory.empty();
    /**
     * Holds the last committed tag without its item keys, or the full failed tag while inert; each
     * save merges it in first so that keys this class does not handle are kept.
     */
    private CompoundTag retained = new CompoundTag();
    private boolean inert;
    private boolean loading;
    private boolean unloading;
    private boolean forcedRecovery;
    private int comparator;
    /**
     * Rises by one on each publish, so the first published Visual has revision 1 and the initial
     * one has 0.
     */
    private long revision;
    /**
     * Counts every comparator recomputation done by signal().
     */
    private long inventoryScans;
    /**
     * The visual and model references are volatile and are replaced together in publish(), so a
     * reader on another thread sees the latest snapshot.
     */
    private volatile Visual visual = new Visual(settings, false, 0L);
    private volatile ModelData model = ModelData.builder().with(VISUAL, visual).build();
    /**
     * Reads, inserts and extracts are quietly refused (empty result, or the offered stack handed
     * back) unless installed(); setStackInSlot goes through mutation() and throws instead.
     */
    private final IItemHandlerModifiable handler = new InvWrapper(this) {
        @Override
        public ItemStack getStackInSlot(int slot) {
            return installed() ? super.getStackInSlot(slot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return installed() ? super.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return installed() ? super.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            mutation();
            super.setStackInSlot(slot, stack);
        }
    };

    public NativeStorageEntity(BlockEntityType<?> type, BlockPos position, BlockState state) {
        super((BlockEntityType) type, position, state);
    }

    public final NativeStorageSettings settings() { return settings; }
    public final Visual visual() { return visual; }
    public final boolean inert() { return inert; }
    /**
     * Unlike installed(), this does not check the thread, the chunk or the block state.
     */
    public final boolean available() { return !inert && !loading && !unloading && !isRemoved(); }
    public final int comparator() { return inert ? 0 : comparator; }
    public final long inventoryScans() { return inventoryScans; }
    public final IItemHandler itemHandler() { return handler; }
    @Override public ModelData getModelData() { return model; }

    /**
     * True only on the owning ServerLevel's server thread, with this exact instance registered at
     * its position in a loaded chunk, a matching NativeStorageBlock state, and no stationary
     * placement running at that spot.
     */
    public final boolean installed() {
        if (inert || loading || unloading || isRemoved() || !(level instanceof ServerLevel server)
                || !server.getServer().isSameThread()) {
            return false;
        }
        // The shift turns block coordinates into chunk coordinates; getChunkNow does not load
        // chunks, and a null result counts as not installed.
        LevelChunk chunk = server.getChunkSource().getChunkNow(
                worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        return chunk != null && chunk.getBlockEntities().get(worldPosition) == this
                && chunk.getBlockState(worldPosition) == getBlockState()
                && getBlockState().getBlock() instanceof NativeStorageBlock
                && !NativeStationaryPlacement.mutating(level, worldPosition);
    }

    /**
     * With no level yet only the flags are checked, so a detached entity can still be filled; once
     * it has a level, it must be installed.
     */
    private void mutation() {
        if (inert || loading || unloading || isRemoved()
                || (level != null && !installed())) {
            throw new IllegalStateException("Unavailable Storage inventory owner");
        }
    }

    /**
     * Subclass hook, called after each new Visual has been built.
     */
    protected void published(Visual next) {}

    private void publish() {
        visual = new Visual(settings, inert, ++revision);
        model = ModelData.builder().with(VISUAL, visual).build();
        published(visual);
        // On the client, this asks for a model data refresh so the renderer picks up the new
        // snapshot.
        if (level != null && level.isClientSide) requestModelDataUpdate();
    }

    private void signal() {
        inventoryScans++;
        // The vanilla helper reads slots through getItem, so an inert or loading entity reads as
        // empty and gives 0 here.
        comparator = inert ? 0
                : net.minecraft.world.inventory.AbstractContainerMenu.getRedstoneSignalFromContainer(this);
    }

    @Override
    protected void loadAdditional(CompoundTag input, HolderLookup.Provider registries) {
        forcedRecovery = false;
        // Clients get only the settings and the inert flag from the update tag, so items never
        // reach them.
        if (level != null && level.isClientSide) {
            settings = NativeStorageSettings.read(input);
            inert = input.getBoolean("NativeStorageInert");
            publish();
            return;
        }

        CompoundTag original = input.copy();
        // An inert owner keeps its retained data as the base when the new tag carries no items
        if (inert && !retained.isEmpty() && !input.contains("Items", Tag.TAG_LIST)) {
            // Keys from input override the retained ones, so a settings-only tag still carries the
            // preserved extra data.
            original = retained.copy();
            original.merge(input.copy());
        }
        // The old list is kept both as a fallback for tags without Items and for saving it under
        // PREVIOUS if the load fails.
        NonNullList<ItemStack> previous = items;
        // Both flags are set before validation so that reads give empty and mutations throw during
        // the load, and inert stays true unless the whole try block completes.
        loading = true;
        inert = true;
        try {
            NativePlatformComponents.requireSupported(original, registries);
            if (original.contains(RECOVERY) || original.contains(PLACEMENT_RECOVERY)
                    || original.contains(PREVIOUS)) {
                throw new IllegalArgumentException("Storage recovery owner");
            } else if (original.contains(SCHEMA) && (!original.contains(SCHEMA, Tag.TAG_INT)
                    || original.getInt(SCHEMA) != 1)) {
                throw new IllegalArgumentException("Future Storage owner schema");
            } else if (original.contains("ForgeCaps") && (!(
                    original.get("ForgeCaps") instanceof CompoundTag caps) || !caps.isEmpty())) {
                throw new IllegalArgumentException("Unsupported Storage block capabilities");
            } else if (!NativeScreenOwnership.installable(original)) {
                throw new IllegalArgumentException("Unsupported Storage owned module");
            }
            // Transmission data is normalized first, so settings, items and the base load all read
            // the migrated tag.
            CompoundTag normalized = NativeTransmissionMigration.read(original).install();
            NativeStorageSettings next = NativeStorageSettings.read(normalized, settings);
            // Items are staged into a new list, so a later failure leaves previous untouched for
            // the catch block.
            NonNullList<ItemStack> staged = NativeStorageInventory.read(
                    normalized, registries, previous);
            try (NativePlatformComponents.LoadScope platform =
                         NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(normalized.copy(), registries);
                platform.requireSuccessful();
            }
            // Commit point: nothing reaches the fields until the super load and the platform check
            // have passed.
            settings = next;
            items = staged;
            retained = normalized.copy();
            // Item keys are stripped so retained never holds stale items; saveAdditional writes
            // fresh ones.
            for (String key : List.of(
                    "Items", NativeStorageInventory.SCHEMA, NativeStorageInventory.DATA_VERSION)) {
                retained.remove(key);
            }
            NativePlatformComponents.forgetLoadedFields(retained);
            inert = false;
        } catch (RuntimeException failure) {
            // A failed tag with no Items list would lose the items already held, so they are
            // written under PREVIOUS, which also makes any later reload of this tag fail again.
            if (!input.contains("Items", Tag.TAG_LIST)
                    && previous.stream().anyMatch(stack -> !stack.isEmpty())) {
                CompoundTag preserved = new CompoundTag();
                NativeStorageInventory.write(preserved, previous, registries);
                original.put(PREVIOUS, preserved);
            }
            // The full failed tag, including any Items list, becomes retained so an inert save
            // reproduces it.
            retained = original;
            items = NativeStorageInventory.empty();
            settings = NativeStorageSettings.fresh();
            inert = true;
        } finally {
            loading = false;
        }
        // Runs after loading is cleared, so the comparator reflects the committed state, or 0 when
        // inert.
        signal();
        publish();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Merged first so the super, settings and inventory writes below override overlapping
        // keys.
        tag.merge(retained.copy());
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        settings.write(tag);
        NativeStorageInventory.write(tag, items, registries);
        tag.putInt(SCHEMA, 1);
    }

    /**
     * Reads the volatile visual once, so settings and the inert flag come from the same snapshot.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        Visual view = visual;
        view.settings.write(tag);
        tag.putBoolean("NativeStorageInert", view.inert);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Returns false when refused and true when applied or unchanged; settings are compared in
     * serialized form so equal content neither bumps the revision nor marks the chunk dirty.
     */
    public final boolean configure(Player player, NativeStorageSettings next) {
        if (next == null || !installed()
                || !NativeConfigurationAccess.canEdit(player, this)) return false;
        CompoundTag before = new CompoundTag();
        settings.write(before);
        CompoundTag after = new CompoundTag();
        next.write(after);
        if (before.equals(after)) return true;
        settings = next;
        publish();
        // The base setChanged skips the override, which would rescan the comparator and queue
        // lifecycle work, since no items changed.
        super.setChanged();
        // Flag 2 sends the block update to clients without neighbor updates, and getUpdateTag
        // supplies the new settings.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        return true;
    }

    public final CompoundTag copiedConfiguration() {
        if (!installed()) throw new IllegalStateException("Unavailable Storage configuration owner");
        return NativeCopiedHousingMetadata.snapshot(settings.housing(), retained);
    }

    /**
     * A rejected metadata edit (IllegalArgumentException) returns false with no change; it counts
     * as unchanged only when both the settings and the retained metadata are equal.
     */
    public final boolean configureCopied(NativeStorageSettings next, FrameSettings frames,
            ChannelList channels, int range, boolean local, ChannelList transmitted) {
        if (next == null || !installed()
                || !NativeCopiedHousingMetadata.valid(frames, channels, range, transmitted)) return false;
        CompoundTag metadata;
        try {
            metadata = NativeCopiedHousingMetadata.edit(
                    retained, frames, channels, range, local, transmitted);
        } catch (IllegalArgumentException unsupported) {
            return false;
        }
        CompoundTag before = new CompoundTag();
        settings.write(before);
        CompoundTag after = new CompoundTag();
        next.write(after);
        if (before.equals(after) && retained.equals(metadata)) return true;
        settings = next;
        retained = metadata;
        publish();
        super.setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        return true;
    }

    /**
     * Matches NativeStorageInventory.empty() and the three-row chest menu.
     */
    @Override public int getContainerSize() { return 27; }
    @Override public int getMaxStackSize() { return 64; }

    @Override
    public boolean isEmpty() {
        if (inert || loading) return true;
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return inert || loading ? ItemStack.EMPTY : items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        mutation();
        // setChanged runs only if something was actually removed, so an empty slot triggers no
        // comparator rescan.
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        mutation();
        ItemStack removed = ContainerHelper.takeItem(items, slot);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        mutation();
        // The stack is stored first and then clamped in place, so the stored instance is cut too:
        // 100 items of a kind that stacks to 64 become 64, and 20 items of a kind that stacks to
        // 16 become 16.
        items.set(slot, stack);
        if (!stack.isEmpty() && stack.getCount() > Math.min(getMaxStackSize(), stack.getMaxStackSize())) {
            stack.setCount(Math.min(getMaxStackSize(), stack.getMaxStackSize()));
        }
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) { return !inert; }

    @Override
    public void clearContent() {
        mutation();
        items.clear();
        setChanged();
    }

    @Override
    public void setChanged() {
        // Skipped while loading, because loadAdditional calls signal itself at the end.
        if (loading) return;
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) {
            throw new IllegalStateException("Storage mutation off server thread");
        }
        signal();
        super.setChanged();
        // While a stationary placement is changing this spot, the entity is queued for later
        // instead of updating comparators at once.
        if (level instanceof ServerLevel && NativeStationaryPlacement.mutating(level, worldPosition)) {
            NativeStorageLifecycle.queue(this);
        } else if (installed()) {
            NativeStorageLifecycle.comparators(this);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is the squared distance, so the player must be within 8 blocks of the block centre.
        return installed() && player.level() == level
                && player.distanceToSqr(worldPosition.getCenter()) <= 64.0;
    }

    @Override public Component getDisplayName() {
        return Component.translatable("block.evmevel.programmable_storage");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory player, Player actor) {
        return stillValid(actor) ? ChestMenu.threeRows(id, player, this) : null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Clearing unloading lets a reloaded entity become installed again before it is queued.
        unloading = false;
        NativeStorageLifecycle.queue(this);
    }

    @Override
    public void onChunkUnloaded() {
        // Set before retiring, so installed() is already false while NativeStorageLifecycle
        // handles it.
        unloading = true;
        NativeStorageLifecycle.retired(this);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        unloading = true;
        NativeStorageLifecycle.retired(this);
        super.setRemoved();
    }

    /**
     * Skips mutation checks and the setChanged override, so contents can be cleared even when not
     * installed; the comparator is zeroed directly with no rescan.
     */
    final void droppedContents() {
        items.clear();
        comparator = 0;
        super.setChanged();
    }

    final void forceRecovery(boolean value) { forcedRecovery = value; }

    /**
     * Read-and-clear: a flag is reported once, and loadAdditional also resets it.
     */
    final boolean takeForcedRecovery() {
        boolean result = forcedRecovery;
        forcedRecovery = false;
        return result;
    }

    /**
     * The appearance is derived from the housing settings when the three-argument constructor is
     * used.
     */
    public record Visual(NativeStorageSettings settings, boolean inert, long revision,
            ProgrammableBlockDialog.State appearance) {
        public Visual(NativeStorageSettings settings, boolean inert, long revision) {
            this(settings, inert, revision, project(settings));
        }

        private static ProgrammableBlockDialog.State project(NativeStorageSettings settings) {
            HousingSettings h = settings.housing();
            return new ProgrammableBlockDialog.State(h.mainTexture, h.layout(),
                    h.facesEnabled, h.faces(), -1);
        }
    }
}
