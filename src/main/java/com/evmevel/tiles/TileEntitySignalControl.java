/*
 * Turns a detent step and two wire limits into an output level through SignalControlData and sends
 * it on every listed channel and to neighbours. setStep sets ownStep while it calls the inherited
 * linked-level path, so its own level is not read back as a remote move. applyLinkedLevels moves
 * the step to the detent nearest the strongest received level. requestStep holds the new detent
 * for SETTLE_TICKS of world time; callers poll ticksUntilSettled and then take settleStep once.
 * The limits persist in saves and copied configuration, while a mounted copy always starts at step
 * 0.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;

/**
 * A thruster lever, throttle or wall slider: the channel control's channels, mount and
 * transmission, with a detent step 0..3 whose level lies between the wire limits (low 1..,
 * high ..15, at least 2 apart). A step requested in a vehicle settles a few ticks later.
 */
public class TileEntitySignalControl extends TileEntityRedstoneChannel {
    public static final int STEPS = SignalControlData.STEPS;
    /** Ticks a requested step waits before it settles. */
    private static final long SETTLE_TICKS = 4L;
    private int step;
    private int low = 5;
    private int high = 15;
    private boolean ownStep;
    /**
     * -1 means no request is pending; otherwise the detent waiting to settle.
     */
    private int requested = -1;
    /**
     * World time at which the pending request may settle.
     */
    private long settleAt;

    /**
     * 5..15 and 1..3 pass; 2..3 fails the gap of 2, and 0..10 fails the low bound.
     */
    public static boolean validLimits(int low, int high) { return low >= 1 && high <= 15 && high - low >= 2; }

    public static int levelForStep(int step, int low, int high) { return SignalControlData.levelForStep(step, low, high); }

    public static int stepForLevel(int level, int low, int high) { return SignalControlData.stepForLevel(level, low, high); }

    public int levelForStep(int step) { return levelForStep(step, low, high); }

    public int getLowLimit() { return low; }

    public int getHighLimit() { return high; }

    /** The detent shown: a requested step until it settles, else the current one. */
    public int getStep() { return requested >= 0 ? requested : step; }

    @Override public boolean isChannelLatch() { return true; }

    /**
     * Uses the settled step, not the request, so a pending request changes nothing on the wire.
     */
    @Override public int getOutputLevel() { return levelForStep(step); }

    @Override public int localSignalLevel(int channel) { return getOutputLevel(); }

    @Override public boolean hasLocalRedstoneSignal() { return getOutputLevel() > 0; }

    /** Moves to a detent (0..3) and sends its level on the channels and to neighbours. */
    public boolean setStep(int next) {
        // Out-of-range steps are refused; an equal step is still sent again, which configureLimits
        // relies on.
        if (next < 0 || next >= STEPS) return false;
        step = next;
        int value = getOutputLevel();
        Map<Integer, Integer> levels = new HashMap<>();
        ChannelList channels = getRedstoneChannels();
        // Every channel in the list receives the same level.
        for (int i = 0; i < channels.size(); i++) levels.put(channels.get(i), value);
        ownStep = true;
        try {
            applyLinkedLevels(levels);
        } finally {
            // Cleared in finally so an exception cannot leave later linked levels ignored.
            ownStep = false;
        }
        linkedState();
        changed();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            // With channels the latch level is published; with none, only a local input change is
            // reported.
            if (!channels.isEmpty()) RedstoneChannels.latchLevelChanged(this, value);
            else RedstoneChannels.inputChanged(this);
        }
        notifyPhysical();
        return true;
    }

    /** Asks for the next detent (the previous one when reversed), wrapping 3 to 0. */
    public void requestStep(boolean reverse) {
        // floorMod keeps the result in 0..3: step 0 reversed gives 3, step 3 forward gives 0.
        // Starting from getStep lets repeated requests advance from the pending detent.
        requested = Math.floorMod(getStep() + (reverse ? -1 : 1), STEPS);
        // Each new request restarts the wait.
        settleAt = now() + SETTLE_TICKS;
        changed();
    }

    /**
     * 0 with nothing pending, and never negative once the time has passed.
     */
    public long ticksUntilSettled() { return requested < 0 ? 0L : Math.max(0L, settleAt - now()); }

    /** The settled request, once; -1 when none is pending. */
    public int settleStep() {
        int result = requested;
        // Clears the request so a second call returns -1; the step itself is not moved here.
        requested = -1;
        return result;
    }

    /**
     * 0 without a world, so settle times then count from 0.
     */
    private long now() { return field_145850_b == null ? 0L : field_145850_b.func_82737_E(); }

    /** A linked control moved: take the detent nearest the strongest level received. */
    @Override
    public void applyLinkedLevels(Map<Integer, Integer> next) {
        // The inherited handling runs first, even for this tile's own broadcast.
        super.applyLinkedLevels(next);
        if (ownStep || next.isEmpty()) return;
        int strongest = 0;
        // Null values are skipped; when all are zero the strongest is 0.
        for (Integer value : next.values()) if (value != null) strongest = Math.max(strongest, value);
        int nearest = stepForLevel(strongest, low, high);
        // Only a different detent updates the switch block and neighbours; nothing is sent back on
        // the channels.
        if (nearest != step) {
            step = nearest;
            linkedState();
            changed();
            notifyPhysical();
        }
    }

    /** The switch shows on while the detent is raised; LEVEL itself comes from the tile. */
    @Override
    protected boolean linkedState() {
        // Returns whether the switch block was changed.
        if (field_145850_b == null || field_145850_b.field_72995_K) return false;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        if (!(state.func_177230_c() instanceof BlockVandorSwitch)) return false;
        boolean on = step > 0;
        // Already showing the wanted state: no block change.
        if (state.func_177229_b(BlockVandorSwitch.ON).booleanValue() == on) return false;
        ((BlockVandorSwitch) state.func_177230_c()).applyLinkedState(field_145850_b, field_174879_c, state, on);
        return true;
    }

    public boolean configureLimits(int nextLow, int nextHigh) {
        if (!validLimits(nextLow, nextHigh)) return false;
        if (low != nextLow || high != nextHigh) {
            low = nextLow;
            high = nextHigh;
            // Re-sends the current detent at the new limits, so step 3 with high moved from 15 to
            // 12 now outputs the new level.
            setStep(step);
        }
        return true;
    }

    public int getControlType() {
        // 0 without a world or when another block stands here.
        return field_145850_b != null && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockSignalControl
                ? ((BlockSignalControl) field_145850_b.func_180495_p(field_174879_c).func_177230_c()).controlType() : 0;
    }

    @Override
    public NBTTagCompound configuration() {
        NBTTagCompound result = super.configuration();
        result.func_74768_a("LowLimit", low);
        result.func_74768_a("HighLimit", high);
        result.func_74768_a("ControlType", getControlType());
        return result;
    }

    /** A placed copy takes the copied limits and starts off. */
    @Override
    public void readMount(NBTTagCompound settings) {
        // Both keys must hold type 3 values forming a valid pair; otherwise the current limits
        // stay.
        if (settings.func_150297_b("LowLimit", 3) && settings.func_150297_b("HighLimit", 3)
                && validLimits(settings.func_74762_e("LowLimit"), settings.func_74762_e("HighLimit"))) {
            low = settings.func_74762_e("LowLimit");
            high = settings.func_74762_e("HighLimit");
        }
        // Reset before the inherited mount read, whatever step the copy had.
        step = 0;
        super.readMount(settings);
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_74768_a("ControlStep", step);
        tag.func_74768_a("LowLimit", low);
        tag.func_74768_a("HighLimit", high);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        // Missing keys fall back to 5 and 15; an invalid pair leaves the current limits untouched.
        int savedLow = tag.func_150297_b("LowLimit", 3) ? tag.func_74762_e("LowLimit") : 5;
        int savedHigh = tag.func_150297_b("HighLimit", 3) ? tag.func_74762_e("HighLimit") : 15;
        if (validLimits(savedLow, savedHigh)) {
            low = savedLow;
            high = savedHigh;
        }
        // Clamped to 0..STEPS-1, so a saved 7 reads as 3 and -1 as 0.
        step = Math.max(0, Math.min(STEPS - 1, tag.func_74762_e("ControlStep")));
        // The inherited state is read after the limits and step are in place.
        super.func_145839_a(tag);
    }
}
