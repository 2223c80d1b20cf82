/*
 * Block entity that marks a position as part of a ramp operation, holding the operation UUID and
 * the root controller position. install and each load register it with NativeRampReservations, and
 * removal or chunk unload unregisters it. Data that fails validation makes the part inert: its
 * original tag is kept and saved back unchanged, and the part reports no ownership.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativePlatformComponents;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class NativeRampJournalPart extends BlockEntity {
    private UUID operation;
    private BlockPos root = BlockPos.ZERO;
    private boolean inert;
    /**
     * Raw tag kept from load or refusal. Saves merge it in first, so keys this class does not read
     * survive a round trip.
     */
    private CompoundTag retained = new CompoundTag();

    public NativeRampJournalPart(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public final void install(UUID operation, BlockPos root) {
        this.operation = Objects.requireNonNull(operation);
        this.root = root.immutable();
        this.inert = false;
        NativeRampReservations.add(this);
    }

    /**
     * Ownership counts only when the part is not inert and an operation id is set. Otherwise
     * belongs returns false and operationId returns null.
     */
    public boolean ownershipKnown() { return !inert && operation != null; }

    public final boolean belongs(UUID id, BlockPos owner) {
        return ownershipKnown() && id.equals(operation) && root.equals(owner);
    }

    public final UUID operationId() { return ownershipKnown() ? operation : null; }
    public final BlockPos controller() { return root; }

    /**
     * Base parts report no physical bounds by returning null; subclasses may override this.
     */
    public List<AABB> physicalBounds() { return null; }

    /**
     * Makes the part inert while keeping the given tag for later saves; it does not remove the
     * part from NativeRampReservations.
     */
    protected final void refuseSnapshot(CompoundTag original) {
        retained = original.copy();
        operation = null;
        inert = true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        NativeRampReservations.add(this);
    }

    @Override
    public void setRemoved() {
        NativeRampReservations.remove(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        NativeRampReservations.remove(this);
        super.onChunkUnloaded();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag original = tag.copy();
        try {
            // Requires schema 1, an Operation UUID, integer root coordinates and a root within 64
            // blocks of this position on every axis. The long casts stop the subtraction from
            // overflowing: a RootX of 2147483647 at x -10 gives a distance far over 64 instead of
            // wrapping to a negative number.
            if (!tag.contains("NativeRampPartSchema", Tag.TAG_INT) ||
                    tag.getInt("NativeRampPartSchema") != 1 ||
                    !tag.hasUUID("Operation") ||
                    !tag.contains("RootX", Tag.TAG_INT) ||
                    !tag.contains("RootY", Tag.TAG_INT) ||
                    !tag.contains("RootZ", Tag.TAG_INT) ||
                    Math.abs((long) tag.getInt("RootX") - worldPosition.getX()) > 64L ||
                    Math.abs((long) tag.getInt("RootY") - worldPosition.getY()) > 64L ||
                    Math.abs((long) tag.getInt("RootZ") - worldPosition.getZ()) > 64L)
                throw new IllegalArgumentException("Unknown Ramp marker");
            NativePlatformComponents.requireSupported(tag, registries);
            try (NativePlatformComponents.LoadScope platform = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(tag.copy(), registries);
                platform.requireSuccessful();
            }
            operation = tag.getUUID("Operation");
            root = new BlockPos(tag.getInt("RootX"), tag.getInt("RootY"),
                    tag.getInt("RootZ"));
            NativePlatformComponents.forgetLoadedFields(original);
            retained = original;
            inert = false;
        } catch (RuntimeException failure) {
            retained = original;
            operation = null;
            inert = true;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Inert parts write back only the retained tag, skipping the schema fields and the base
        // save.
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            tag.merge(retained.copy());
            return;
        }
        tag.merge(retained.copy());
        write(tag);
        super.saveAdditional(tag, registries);
    }

    private void write(CompoundTag tag) {
        tag.putInt("NativeRampPartSchema", 1);
        if (operation != null) tag.putUUID("Operation", operation);
        tag.putInt("RootX", root.getX());
        tag.putInt("RootY", root.getY());
        tag.putInt("RootZ", root.getZ());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag);
        // Clients get only the marker fields plus an Inert flag, never the retained tag.
        tag.putBoolean("Inert", inert);
        return tag;
    }
}
