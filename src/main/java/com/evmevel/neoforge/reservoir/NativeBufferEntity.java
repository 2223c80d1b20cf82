/*
 * Holds the shared state of battery and tank block entities: housing settings, a shape flag, a
 * fullness output, and subclass contents read and written through abstract hooks. A server load
 * either succeeds completely or leaves the entity inert, and an inert entity keeps its raw tag and
 * writes it back unchanged on save. Inert or improperly installed entities refuse configuration
 * and skip ticking. Content changes only set a dirty flag, which serverTick flushes at most once
 * every five ticks, while configuration publishes at once. Clients receive a reduced tag from
 * getUpdateTag, and readPublic applies it.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.ui.ProgrammableBlockDialog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.fluids.FluidStack;

public abstract class NativeBufferEntity extends ProgrammableBlockEntity {
    /**
     * Any loaded tag that contains this key is rejected and leaves the entity inert.
     */
    public static final String RECOVERY = "NativeBufferPlacementRecovery";

    /**
     * The redstone output that getSignal reads, and that is published alongside content updates.
     */
    private final NativeBufferOutput fullness = new NativeBufferOutput(this);
    private boolean block;
    /**
     * Set while the saved data could not be parsed; configuration, ticking and normal saving all
     * check it.
     */
    private boolean inert;
    private boolean customCasing;
    /**
     * Set between chunk unload or removal and the next onLoad, so installed() stays false in that
     * window.
     */
    private boolean unloading;
    private boolean dirty;
    private boolean forcedRecovery;
    private int syncTicks;
    /**
     * An untouched copy of the last tag whose load failed, written back on save.
     */
    private CompoundTag failed;

    public final NativeBufferOutput fullness() {
        return fullness;
    }

    /**
     * Rejects the change unless the entity is installed, the player may edit it, and the channels
     * and range are valid. It then publishes without a topology change.
     */
    public final boolean configureOutput(Player player, ChannelList channels, int range, boolean local) {
        if (!installed() || !NativeConfigurationAccess.canEditDialog(player, this)
                || !TransmissionSettings.validConfiguration(channels, range))
            return false;
        fullness.configure(channels, range, local);
        publish(false);
        return true;
    }

    /**
     * Goes up by one for each dirty flush in serverTick, not for immediate publishes.
     */
    final long resourcePublicationCount() {
        return publishedResourceUpdates;
    }

    protected NativeBufferEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean block) {
        super(type, pos, state, defaults());
        this.block = block;
    }

    public final boolean blockShape() {
        return block;
    }

    public final boolean inert() {
        return inert;
    }

    /**
     * A battery without a custom casing reports -1, the same value configure accepts for "no
     * casing".
     */
    public final int casing() {
        return this instanceof NativeBatteryEntity && !customCasing
                ? -1
                : settings().mainTexture;
    }

    public final Direction facing() {
        return getBlockState().getValue(NativeBufferBlock.FACING);
    }

    /**
     * True only on the server thread, for the exact entity instance in a chunk that is loaded
     * right now, whose block state still matches, and that is not being moved. The shift by 4
     * converts block coordinates to chunk coordinates, so x = -1 falls in chunk -1.
     */
    public final boolean installed() {
        if (inert || unloading || isRemoved() || !(level instanceof ServerLevel server)
                || !server.getServer().isSameThread())
            return false;
        LevelChunk chunk = server.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        return chunk != null && chunk.getBlockEntities().get(worldPosition) == this
                && chunk.getBlockState(worldPosition) == getBlockState()
                && !NativeStationaryPlacement.mutating(level, worldPosition)
                && !NativeRampHeldOwners.blocked(level, worldPosition);
    }

    /**
     * Casing -1 is allowed only for batteries, and other values must be in the finish catalog.
     * Layout must be 1 or 2, and a battery must use 1. For example, a tank with casing -1 is
     * refused.
     */
    public final boolean configure(Player player, int casing, int layout, boolean block) {
        if (!installed() || !NativeConfigurationAccess.canEditDialog(player, this)
                || !((this instanceof NativeBatteryEntity && casing == -1) || ModernFinishCatalog.validChoice(casing))
                || (layout != 1 && layout != 2) || this instanceof NativeBatteryEntity && layout != 1)
            return false;
        this.block = block;
        installCasing(casing, layout);
        casingConfigured(casing);
        // changed() clears the dirty flag and publishes immediately with a topology change, so any
        // pending content update goes out with it.
        changed();
        return true;
    }

    protected final void installCasing(int choice, int layout) {
        // A choice of -1 is stored as texture 0 with customCasing false, which is how casing()
        // later reports -1 again.
        customCasing = choice != -1;
        updateSettings(new ProgrammableBlockDialog.State(choice == -1 ? 0 : choice, layout, false,
                new int[] { -1, -1, -1, -1, -1, -1 }, -1));
    }

    protected void casingConfigured(int choice) {
    }

    protected final void contentsChanged() {
        contentsChanged(false);
    }

    /**
     * setChanged marks the entity for saving, and dirty defers the client sync to serverTick. A
     * change in fluid identity rebuilds tank groups right away.
     */
    protected final void contentsChanged(boolean fluidIdentityChanged) {
        setChanged();
        dirty = true;
        if (fluidIdentityChanged && this instanceof NativeHexTankEntity)
            NativeTankGroups.invalidate(level);
    }

    protected final void changed() {
        dirty = false;
        publish(true);
    }

    private void publish(boolean topologyChanged) {
        setChanged();
        if (topologyChanged && this instanceof NativeHexTankEntity)
            NativeTankGroups.invalidate(level);
        if (level != null) {
            // On the client the model data is refreshed before the block update is sent.
            if (level.isClientSide)
                requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    final void forceRecovery(boolean value) {
        forcedRecovery = value;
    }

    /**
     * Reads and clears the mark in one step, so it is consumed at most once.
     */
    final boolean takeRecovery() {
        boolean value = forcedRecovery;
        forcedRecovery = false;
        return value;
    }

    public final void serverTick() {
        if (!installed())
            return;
        // The counter runs only while installed and whether or not the entity is dirty. A change
        // made at count 1 is flushed when the count reaches 5, and the count then resets to 0.
        syncTicks++;
        if (syncTicks < 5)
            return;
        syncTicks = 0;
        if (dirty) {
            dirty = false;
            publishedResourceUpdates += 1L;
            fullness.publish();
            publish(false);
        }
    }

    protected abstract void readContents(CompoundTag tag, HolderLookup.Provider registries);

    protected abstract void writeContents(CompoundTag tag, HolderLookup.Provider registries);

    private long publishedResourceUpdates;

    public abstract int amount();

    public abstract int capacity();

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Clients load through readPublic, the counterpart of getUpdateTag, rather than the full
        // server format.
        if (level != null && level.isClientSide) {
            readPublic(tag, registries);
            return;
        }
        // The entity is marked inert and the raw tag is copied before parsing, so any exception
        // below leaves both in place.
        inert = true;
        failed = tag.copy();
        try {
            NativePlatformComponents.requireSupported(tag, registries);
            // A schema entry must be an int equal to 1 when present; a missing schema entry is
            // accepted.
            if (tag.contains(RECOVERY) || tag.contains("NativeBufferSchema")
                    && (!tag.contains("NativeBufferSchema", Tag.TAG_INT) || tag.getInt("NativeBufferSchema") != 1))
                throw new IllegalArgumentException("Unsupported storage owner");
            // Legacy capability data is accepted only as an empty compound.
            if (tag.contains("ForgeCaps")
                    && (!tag.contains("ForgeCaps", Tag.TAG_COMPOUND) || !tag.getCompound("ForgeCaps").isEmpty()))
                throw new IllegalArgumentException("Unsupported legacy storage capabilities");
            CompoundTag housing = tag;
            // A battery's legacy capitalised texture key is copied into a new tag under the
            // current name, with version 1. The original tag stays unmodified, so the failed copy
            // still holds the raw data.
            if (this instanceof NativeBatteryEntity && !tag.contains("housingTexture")
                    && tag.contains("HousingTexture", Tag.TAG_INT)) {
                housing = tag.copy();
                housing.putInt("housingTexture", tag.getInt("HousingTexture"));
                housing.putInt("HousingTextureVersion", 1);
            }
            // The guard is closed even if loading throws, and requireSuccessful raises an error
            // that is caught below.
            try (var platform = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(housing, registries);
                platform.requireSuccessful();
            }
            // When the key is absent, the shape defaults to true for batteries and false for
            // tanks.
            block = tag.contains("BlockShape") ? tag.getBoolean("BlockShape") : this instanceof NativeBatteryEntity;
            customCasing = tag.contains("housingTexture", Tag.TAG_INT)
                    || this instanceof NativeBatteryEntity && tag.contains("HousingTexture", Tag.TAG_INT);
            readContents(tag, registries);
            fullness.load(tag);
            // The entity becomes usable only after every read above has succeeded.
            inert = false;
            failed = null;
        } catch (RuntimeException unsupported) {
            inert = true;
        }
        // Tank groups are rebuilt whether the load succeeded or not.
        if (this instanceof NativeHexTankEntity)
            NativeTankGroups.invalidate(level);
    }

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // An inert entity writes back exactly what it loaded and skips the normal fields.
        if (inert && failed != null) {
            tag.merge(failed.copy());
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        // The legacy key is always dropped, and the current key too when there is no custom
        // casing, so reloading gives customCasing false again.
        if (this instanceof NativeBatteryEntity) {
            tag.remove("HousingTexture");
            if (!customCasing)
                tag.remove("housingTexture");
        }
        tag.putInt("NativeBufferSchema", 1);
        tag.putBoolean("BlockShape", block);
        writeContents(tag, registries);
        fullness.write(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The inert flag is always sent; an inert entity sends nothing else, so clients never see
        // its unparsed data.
        tag.putBoolean("NativeBufferInert", inert);
        if (inert)
            return tag;
        HousingSettings.write(new ModernHousingTags(tag), settings().mainTexture, -1, settings().layout,
                settings().layout == 1, false, new int[] { -1, -1, -1, -1, -1, -1 });
        if (this instanceof NativeBatteryEntity && !customCasing)
            tag.remove("housingTexture");
        tag.putBoolean("BlockShape", block);
        writeContents(tag, registries);
        fullness.write(tag);
        return tag;
    }

    private void readPublic(CompoundTag tag, HolderLookup.Provider registries) {
        // Values are captured before reading so that tank groups are rebuilt only when something
        // that affects grouping actually changed.
        boolean previousInert = inert;
        boolean previousBlock = block;
        int previousTexture = settings().mainTexture;
        int previousLayout = settings().layout;
        FluidStack previousFluid = this instanceof NativeHexTankEntity tank ? tank.storedFluid() : FluidStack.EMPTY;
        inert = tag.getBoolean("NativeBufferInert");
        if (!inert) {
            super.loadAdditional(tag, registries);
            block = tag.contains("BlockShape") ? tag.getBoolean("BlockShape") : this instanceof NativeBatteryEntity;
            customCasing = tag.contains("housingTexture", Tag.TAG_INT);
            try {
                readContents(tag, registries);
                fullness.load(tag);
            } catch (RuntimeException invalid) {
                inert = true;
            }
        }
        if (this instanceof NativeHexTankEntity tank) {
            FluidStack current = tank.storedFluid();
            // Going from empty to water triggers a rebuild; water to water with the same
            // components does not.
            if (previousInert != inert || previousBlock != block
                    || previousTexture != settings().mainTexture || previousLayout != settings().layout
                    || previousFluid.isEmpty() != current.isEmpty()
                    || !previousFluid.isEmpty() && !FluidStack.isSameFluidSameComponents(previousFluid, current))
                NativeTankGroups.invalidate(level);
        }
        requestModelDataUpdate();
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readPublic(tag, registries);
        if (level != null && level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Cleared so that installed() can become true again after a reload.
        unloading = false;
        fullness.loaded();
        if (this instanceof NativeHexTankEntity)
            NativeTankGroups.invalidate(level);
    }

    @Override
    public void onChunkUnloaded() {
        // Set before the output is notified, so installed() is already false during the callbacks.
        unloading = true;
        fullness.unloaded();
        if (this instanceof NativeHexTankEntity)
            NativeTankGroups.invalidate(level);
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        // Removal follows the same order as chunk unload.
        unloading = true;
        fullness.unloaded();
        if (this instanceof NativeHexTankEntity)
            NativeTankGroups.invalidate(level);
        super.setRemoved();
    }
}
