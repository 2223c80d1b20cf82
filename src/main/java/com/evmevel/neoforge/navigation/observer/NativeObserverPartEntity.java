/*
 * Holds the state of one structure part: the offset from this cell to its root observer, and the
 * root's UUID key when it is known. root() checks the owner again on every call instead of caching
 * it. powerInput builds on root() to expose an energy input, but only from below and only at the
 * root's power-port cell. Saving and loading carry unrecognised tag data through `retained`. Any
 * invalid tag turns the part inert while keeping the original data, so it can be written back
 * unchanged.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class NativeObserverPartEntity extends BlockEntity {
    /**
     * Offset relative to this block's position, not absolute. A valid owner never has a zero
     * offset.
     */
    private BlockPos offset = BlockPos.ZERO;
    /**
     * A null key lets any formed observer at the offset be accepted as root.
     */
    private UUID key;
    /**
     * Stays true until owner() binds the part or a valid tag is loaded.
     */
    private boolean inert = true;
    private CompoundTag retained = new CompoundTag();
    /**
     * The cached Input wrapper, together with the root instance it was built for.
     */
    private NativeObserverEntity inputOwner;
    private NativeObserverEntity.Input input;

    public NativeObserverPartEntity(BlockPos pos, BlockState state) {
        super(NativeObserverBindings.PART_ENTITY, pos, state);
    }

    public boolean inert() {
        return inert;
    }

    public BlockPos owner() {
        return worldPosition.offset(offset);
    }

    /**
     * Each axis must be within 16 and the offset must not be zero. For example, a root at
     * (10,64,10) with this part at (12,63,10) gives the offset (-2,1,0). The key is captured only
     * if the root is loaded and is an observer.
     */
    public void owner(BlockPos root) {
        offset = root.subtract(worldPosition);
        if (Math.abs(offset.getX()) > 16 || Math.abs(offset.getY()) > 16
                || Math.abs(offset.getZ()) > 16 || offset.equals(BlockPos.ZERO)) {
            throw new IllegalArgumentException("Observer part offset");
        }
        if (level != null && NativeObserverFormation.loaded(level, root)
                && level.getBlockEntity(root) instanceof NativeObserverEntity tile) {
            key = tile.key();
        }
        inert = false;
        setChanged();
    }

    public NativeObserverEntity root() {
        // Returns null unless both cells are loaded and this entity is still the live one at its
        // position. The owner must also be a formed, non-inert observer, and its key must match
        // whenever a key is stored.
        if (inert || isRemoved() || level == null
                || !NativeObserverFormation.loaded(level, worldPosition)
                || level.getBlockEntity(worldPosition) != this
                || !NativeObserverFormation.loaded(level, owner())
                || !(level.getBlockEntity(owner()) instanceof NativeObserverEntity root)
                || root.inert() || !root.formed() || (key != null && !key.equals(root.key()))
                || worldPosition.equals(owner())) {
            return null;
        }
        NativeObserverDesigns.Design design = root.design();
        CoreLayout layout = root.layout();
        // Converts to the root's layout coordinates by shifting x and z by the pivot. For example,
        // a root at x=100 with pivotX 1 puts a part at x=99 on layout column 0.
        int x = worldPosition.getX() - root.getBlockPos().getX() + layout.pivotX();
        int z = worldPosition.getZ() - root.getBlockPos().getZ() + layout.pivotZ();
        int y = worldPosition.getY() - root.getBlockPos().getY();
        // When the structure is inverted it hangs downward, so negating y makes cells below the
        // root count upward from 0.
        if (root.inverted()) {
            y = -y;
        }
        // A cell outside the design's box gives null, even when the block at the offset is a valid
        // observer.
        return x < 0 || x >= layout.extentX() || z < 0 || z >= layout.extentZ()
                || y < 0 || y >= design.height() ? null : root;
    }

    /**
     * Offers energy only through the bottom face of the part that the root names as its power
     * port.
     */
    IEnergyStorage powerInput(Direction side) {
        if (side != Direction.DOWN) {
            return null;
        }
        NativeObserverEntity established = root();
        if (established == null || !established.powerPort().equals(worldPosition)) {
            return null;
        }
        // The Input is rebuilt only when a different root instance appears, so the same wrapper is
        // returned while the root is unchanged.
        if (established != inputOwner) {
            inputOwner = established;
            input = new NativeObserverEntity.Input(established, this);
        }
        return input;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Retained data is merged first, so the fields written below replace any keys of the same
        // name. An inert part writes only its retained data.
        tag.merge(retained.copy());
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        tag.putLong("ConstructorOwner", offset.asLong());
        if (key != null) {
            tag.putUUID("ObserverOwner", key);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The untouched copy is what gets passed to super and kept on failure, because tag itself
        // is only read.
        CompoundTag original = tag.copy();
        try {
            NativePlatformComponents.requireSupported(original, registries);
            // ConstructorOwner must be a long (tag type 4). ObserverOwner, if present, must be a
            // UUID. ForgeCaps, if present, must be an empty compound (type 10).
            if (!tag.contains("ConstructorOwner", 4)
                    || tag.contains("ObserverOwner") && !tag.hasUUID("ObserverOwner")
                    || tag.contains("ForgeCaps")
                    && (!tag.contains("ForgeCaps", 10)
                    || !tag.getCompound("ForgeCaps").isEmpty())) {
                throw new IllegalArgumentException("Observer part reference schema");
            }
            NativeConstructorFrame.validatePart(tag, true);
            BlockPos next = BlockPos.of(tag.getLong("ConstructorOwner"));
            // Uses the same bounds as owner(root): non-zero, and within 16 on each axis.
            if (next.equals(BlockPos.ZERO) || Math.abs(next.getX()) > 16
                    || Math.abs(next.getY()) > 16 || Math.abs(next.getZ()) > 16) {
                throw new IllegalArgumentException("Observer part reference bounds");
            }
            // The base load runs inside the platform load scope. A failure reported there, like
            // any RuntimeException in this block, ends in the inert fallback below.
            try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(original, registries);
                guard.requireSuccessful();
            }
            offset = next;
            key = tag.hasUUID("ObserverOwner") ? tag.getUUID("ObserverOwner") : null;
            retained = original;
            // Position keys and owner keys are removed from retained because saveAdditional writes
            // them again.
            for (String name : List.of("id", "x", "y", "z", "ConstructorOwner", "ObserverOwner")) {
                retained.remove(name);
            }
            NativePlatformComponents.forgetLoadedFields(retained);
            inert = false;
        } catch (RuntimeException invalid) {
            offset = BlockPos.ZERO;
            key = null;
            inert = true;
            retained = original;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!inert) {
            tag.putLong("ConstructorOwner", offset.asLong());
            if (key != null) {
                tag.putUUID("ObserverOwner", key);
            }
        }
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
