/*
 * Keeps a signal control's detent and wire limits, turns the detent into a level, and sends that
 * level to the control's channels and neighbours. setStep builds one level per channel and runs
 * the whole update as one unit, handed to the update batch on the server. While it feeds its own
 * levels back through applyLinkedLevels it sets ownStep; levels arriving without that mark come
 * from linked controls and move the detent instead. The limits, type and mount change through the
 * configure methods, which check their input before changing the limits or type. The step and
 * limits are saved under ControlStep, LowLimit and HighLimit.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

/**
 * A signal control's block entity: the binary control's channels, mount and transmission, with a
 * detent step 0..3 whose level lies between the wire limits (low 1.., high ..15, at least 2 apart).
 */
public class NativeSignalControlBlockEntity extends NativeBinaryControlBlockEntity {
    public static final int STEPS = SignalControlData.STEPS;
    /**
     * The current detent; setStep and loading keep it within 0..STEPS-1.
     */
    private int step;
    /**
     * The defaults 5 and 15 match the fallbacks used when a save has no limits, and they pass
     * validWireLimits.
     */
    private int low = 5;
    private int high = 15;
    /** Set while the control itself pushes its level, so the linked-level echo keeps the step. */
    private boolean ownStep;

    public NativeSignalControlBlockEntity(BlockPos position, BlockState state) {
        super(EvmeVelBootstrap.SIGNAL_CONTROL_ENTITY.get(), position, state);
    }

    /**
     * Low must be at least 1, high at most 15, with a gap of two or more: 5..15 and 1..3 pass,
     * 5..6 fails on the gap and 0..10 on the low end.
     */
    public static boolean validWireLimits(int low, int high) {
        return low >= 1 && high <= 15 && high - low >= 2;
    }

    @Override public boolean supportsSignalControl() { return true; }

    @Override public boolean isSelectableControlType() {
        return getBlockState().getBlock() instanceof NativeSignalControlBlock block && block.hasSelectableType();
    }

    @Override public int getControlType() {
        return getBlockState().getBlock() instanceof NativeSignalControlBlock block ? block.controlType() : 0;
    }

    @Override public int getLowLimit() { return low; }

    @Override public int getHighLimit() { return high; }

    public int getStep() { return step; }

    /** The level of the current detent, sent on the channels and to neighbours. */
    @Override public int getOutputLevel() {
        return SignalControlData.levelForStep(step, low, high);
    }

    /** Moves to a detent (0..3) and sends its level; other steps are refused. */
    public boolean setStep(int next) {
        // An out-of-range step returns false before anything changes.
        if (next < 0 || next >= STEPS) return false;
        step = next;
        int value = getOutputLevel();
        // Every channel gets the same level; a control with no channels builds an empty map.
        Map<Integer, Integer> levels = new HashMap<>();
        ChannelList channels = getRedstoneChannels();
        for (int i = 0; i < channels.size(); i++) levels.put(channels.get(i), value);
        // The update is one runnable so the server can hand it to the batch and the client can run
        // it at once, with the same steps in the same order.
        Runnable apply = () -> {
            ownStep = true;
            try {
                // The finally clears ownStep even if applying throws, so later linked levels are
                // not ignored from then on.
                applyLinkedLevels(levels);
            } finally {
                ownStep = false;
            }
            // The block state and the change mark come after the echo, so they see the step this
            // call chose.
            linkedState();
            changed();
            if (level != null && !level.isClientSide) {
                // With channels the level goes out as a latch on them; without channels only the
                // neighbour output is flagged.
                if (!channels.isEmpty()) NativeRedstoneChannels.latchLevelChanged(this, value);
                else NativeRedstoneChannels.outputChanged(this);
            }
            notifyPhysical();
        };
        if (level != null && !level.isClientSide) NativeSignalUpdateBatch.apply(apply);
        else apply.run();
        return true;
    }

    /** A linked control in range moved: take the detent nearest the strongest level received. */
    @Override public void applyLinkedLevels(Map<Integer, Integer> next) {
        super.applyLinkedLevels(next);
        if (ownStep || next.isEmpty()) return;
        // Starts at 0, so an all-zero map snaps to the step for level 0.
        int strongest = 0;
        for (int value : next.values()) strongest = Math.max(strongest, value);
        int nearest = SignalControlData.stepForLevel(strongest, low, high);
        // Only a real change touches the block state, so repeated equal levels stay quiet.
        if (nearest != step) {
            step = nearest;
            linkedState();
            changed();
        }
    }

    /** The block state shows the detent. */
    @Override protected boolean linkedState() {
        // Client copies never write the block; the server's change reaches them through the client
        // update.
        if (level == null || level.isClientSide) return false;
        BlockState state = getBlockState();
        // Blocks without the LEVEL property, or already showing this step, are left alone and
        // report false.
        if (!state.hasProperty(NativeSignalControlBlock.LEVEL) || state.getValue(NativeSignalControlBlock.LEVEL) == step) return false;
        level.setBlock(worldPosition, state.setValue(NativeSignalControlBlock.LEVEL, step), Block.UPDATE_CLIENTS);
        return true;
    }

    public boolean configureLimits(int nextLow, int nextHigh) {
        if (!validWireLimits(nextLow, nextHigh)) return false;
        // Equal limits send nothing; changed ones resend the current detent at its new level.
        if (low != nextLow || high != nextHigh) {
            low = nextLow;
            high = nextHigh;
            // The detent stays; its level follows the new limits.
            setStep(step);
        }
        return true;
    }

    /** Copied limits that do not fit are ignored. */
    public void configureCopiedLimits(int nextLow, int nextHigh) {
        configureLimits(nextLow, nextHigh);
    }

    /**
     * A selectable control becomes the family member of the type; the block entity stays, since the
     * four controls share one type. Non-selectable controls and types outside 0..2 are refused.
     */
    public boolean configureType(int type) {
        if (!isSelectableControlType() || type < 0 || type > 2) return false;
        // Choosing the current type, or having no level yet, succeeds without touching the block.
        if (type == getControlType() || level == null) return true;
        BlockState old = getBlockState();
        // Facing, rotation and shown detent carry over, so the swapped block keeps the control's
        // look and placement.
        BlockState next = NativeSignalControlBlock.family(type).defaultBlockState()
                .setValue(NativeSignalControlBlock.FACING, old.getValue(NativeSignalControlBlock.FACING))
                .setValue(NativeSignalControlBlock.ROTATION, old.getValue(NativeSignalControlBlock.ROTATION))
                .setValue(NativeSignalControlBlock.LEVEL, old.getValue(NativeSignalControlBlock.LEVEL));
        level.setBlock(worldPosition, next, Block.UPDATE_ALL);
        // Updates the cached state so getControlType and isSelectableControlType read the new
        // block at once.
        setBlockState(next);
        changed();
        return true;
    }

    /** The dialog's edit: limits and mount always, the type (-1 for none) on selectable controls. */
    public boolean configureSignal(ControlMountSettings mount, int nextLow, int nextHigh, int type) {
        // && binds tighter than ||, so a real type (0..2) on a non-selectable control is refused
        // while -1 passes on any control. All input checks run before anything changes.
        if (mount == null || !validWireLimits(nextLow, nextHigh) || type < -1 || type > 2
                || type >= 0 && !isSelectableControlType()) return false;
        // A refused mount stops here, before the limits or the type change.
        if (!configureMount(mount)) return false;
        configureLimits(nextLow, nextHigh);
        // -1 keeps the type; otherwise the swap's result is returned, after the mount and the
        // limits are already applied.
        return type < 0 || configureType(type);
    }

    @Override public CompoundTag configuration() {
        CompoundTag result = super.configuration();
        // These keys match what place reads, so a copied configuration carries its limits.
        result.putInt("LowLimit", low);
        result.putInt("HighLimit", high);
        result.putInt("ControlType", getControlType());
        return result;
    }

    /** A placed copy takes the copied limits and starts off. */
    @Override public void place(CompoundTag settings, int ownRotation) {
        // Both keys must be ints and form valid limits; otherwise the current limits stay.
        if (settings.contains("LowLimit", Tag.TAG_INT) && settings.contains("HighLimit", Tag.TAG_INT)
                && validWireLimits(settings.getInt("LowLimit"), settings.getInt("HighLimit"))) {
            low = settings.getInt("LowLimit");
            high = settings.getInt("HighLimit");
        }
        // The detent is reset before super.place runs, whatever detent the source had.
        step = 0;
        super.place(settings, ownRotation);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys fall back to the field defaults; an invalid saved pair keeps the current
        // limits.
        int savedLow = tag.contains("LowLimit", Tag.TAG_INT) ? tag.getInt("LowLimit") : 5;
        int savedHigh = tag.contains("HighLimit", Tag.TAG_INT) ? tag.getInt("HighLimit") : 15;
        if (validWireLimits(savedLow, savedHigh)) {
            low = savedLow;
            high = savedHigh;
        }
        // Clamped to 0..STEPS-1: a missing key reads as 0 and a saved 7 becomes STEPS - 1.
        step = Math.max(0, Math.min(STEPS - 1, tag.getInt("ControlStep")));
        super.loadAdditional(tag, registries);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("ControlStep", step);
        tag.putInt("LowLimit", low);
        tag.putInt("HighLimit", high);
    }
}
