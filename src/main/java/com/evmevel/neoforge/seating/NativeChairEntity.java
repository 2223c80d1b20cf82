/*
 * Backs seat blocks of several kinds (plain and pilot seats, connected rows, advanced chairs and
 * cockpits) and holds each seat's settings, armrest throttle or slider controls, cockpit touch
 * panel, screen-lift timeline and seat-slide timeline. Server-side handlers check permissions and
 * state, mutate a field, then call changed or armrestsChanged to save, republish the immutable
 * View used as model data, and push block updates. Disk data, item data and client sync all pass
 * through matching read/write helpers. A tag that fails to parse marks the entity inert, and its
 * raw data is kept in retained so saving writes it back. Armrest redstone registration is dropped
 * before reloads, removal and unloads, re-queued afterwards, and suspended while a vehicle
 * transfer or copy holds this position.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.copier.NativeCopyService;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;
import com.evmevel.persistence.ChairSettings;
import com.evmevel.persistence.SeatPose;
import com.evmevel.redstone.ChannelList;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public final class NativeChairEntity extends BlockEntity {
    /**
     * Key in the item's custom data under which configuration() is stored and later read back by
     * applyImplicitComponents.
     */
    public static final String ITEM_SETTINGS = "ChairSettings";
    /**
     * Both model properties are filled in getModelData: VIEW with the last published View, CASING
     * with the cockpit casing option.
     */
    public static final ModelProperty<View> VIEW = new ModelProperty<>();
    public static final ModelProperty<Integer> CASING = new ModelProperty<>();

    /**
     * Both armrests are always constructed, even for kinds that never use them; their ids are
     * throttle_left/right for cockpits and slider_left/right otherwise.
     */
    private final NativeChairArmrest left;
    private final NativeChairArmrest right;
    /** 1 or 2 (default 2); cockpit buttons 0–1 select it. */
    private int throttleCount = 2;
    /**
     * Output level most recently announced to neighbours; reconcileCockpitOutput compares against
     * it so unchanged output causes no block updates.
     */
    private int notifiedCockpitOutput;
    private NativeCockpitOptions cockpitOptions = NativeCockpitOptions.DEFAULT;
    private NativeCockpitPilot cockpitPilot = NativeCockpitPilot.DEFAULT;
    /** Cockpit button id zones. */
    public static final int COCKPIT_THROTTLES = 0, COCKPIT_OPERATE = 2, COCKPIT_LIFT = 6, COCKPIT_SLIDE = 7, COCKPIT_SPLIT = 8, COCKPIT_PARK = 12;
    /**
     * Base button id for advanced-chair height buttons: ids 16 to 19 select heights 0 to 3.
     */
    public static final int CHAIR_HEIGHT = 16;

    public NativeCockpitPilot cockpitPilot() { return cockpitPilot; }
    /**
     * Equal pilot settings are a no-op; otherwise the new value is also written into retained so
     * it travels with saved and item data, then armrestsChanged saves and syncs.
     */
    void configureCockpitPilot(NativeCockpitPilot next) {
        if (next.equals(this.cockpitPilot)) return;
        this.cockpitPilot = next; cockpitPilot.write(retained); armrestsChanged();
    }

    public NativeCockpitOptions cockpitOptions() { return cockpitOptions; }
    /** A casing change rebuilds the model; range or default changes re-register the armrests. */
    void configureCockpitOptions(NativeCockpitOptions next) {
        if (cockpitOptions.equals(next)) return;
        NativeCockpitOptions old = cockpitOptions;
        // Only range or default changes affect channel membership, so only they re-register, on
        // the server and inside one batch; cockpitOptions is assigned between unregister and
        // register so the armrests and touch panel register under the new options.
        if (level instanceof ServerLevel serverLevel
                && (old.range() != next.range() || !old.defaults().equals(next.defaults())))
            NativeRedstoneChannels.batch(serverLevel, () -> {
                unregisterArmrests(); cockpitOptions = next;
                left.transmissionChanged(); right.transmissionChanged(); cockpitTouch.transmissionChanged(); registerArmrests();
            });
        else cockpitOptions = next;
        // A casing change alters the model, so it takes the full changed() path; any other option
        // change only needs the lighter armrest refresh.
        if (old.casing() != next.casing()) changed(); else armrestsChanged();
        // The local option may have been switched, which changes cockpitLocalOutput.
        reconcileCockpitOutput();
    }

    /** Empty selections fall back to the cockpit defaults. */
    ChannelList controlTargets(ChannelList selected) { return usesArmrests() && selected.isEmpty() ? cockpitOptions.defaults() : selected; }
    /** Redstone output while the cockpit's local option is on. */
    public int cockpitLocalOutput() {
        // Zero while there is no touch panel, the local option is off, the entity is inert, the
        // channels are held for transfer, or there is no level.
        if (cockpitTouch == null || !cockpitOptions.local() || inert || heldForTransfer() || level == null) return 0;
        int rows = cockpitTouch.localOutput(level.getGameTime());
        // Takes the strongest of the touch rows and the throttles, counting the right throttle
        // only with two throttles; for example touch 3, left 7, right 12 with one throttle gives
        // 7.
        return Math.max(rows, Math.max(left.level(), throttleCount == 2 ? right.level() : 0));
    }
    /**
     * Announces output changes the way a powered block does: each of the six neighbours is
     * notified, and every neighbour that conducts redstone has its own six neighbours notified
     * too. Positions in unloaded chunks are skipped so notification never loads chunks.
     */
    void reconcileCockpitOutput() {
        if (!usesArmrests() || !(level instanceof ServerLevel serverLevel)) return;
        int output = cockpitLocalOutput(); if (output == notifiedCockpitOutput) return;
        notifiedCockpitOutput = output; Block block = getBlockState().getBlock();
        for (Direction face : Direction.values()) {
            BlockPos neighbor = worldPosition.relative(face);
            if (!level.hasChunkAt(neighbor)) continue;
            level.neighborChanged(neighbor, block, worldPosition);
            if (level.getBlockState(neighbor).isRedstoneConductor(level, neighbor))
                for (Direction side : Direction.values()) {
                    BlockPos target = neighbor.relative(side);
                    if (level.hasChunkAt(target)) level.neighborChanged(target, block, neighbor);
                }
        }
    }

    /** Dispatches a cockpit or advanced-chair control button by id. */
    public boolean cockpitButton(ServerPlayer player, int id) {
        // Every button is refused for non-armrest kinds, inert or held entities, and players the
        // configuration access check rejects.
        if (!usesArmrests() || inert || heldForTransfer() || !NativeConfigurationAccess.canEditDialog(player, this)) return false;
        // Advanced-chair height buttons keep style, angle and join; id 18, for example, requests
        // height 2.
        if (kind() == NativeSeatKind.ADVANCED && id >= CHAIR_HEIGHT && id < CHAIR_HEIGHT + 4)
            return configure(player, settings.style, id - CHAIR_HEIGHT, settings.angle, settings.join);
        // Ids 0 and 1 select one or two throttles.
        if (id >= 0 && id < 2) return setThrottleCount(id + 1);
        if (id == COCKPIT_LIFT) return pressLift(player);
        if (id == COCKPIT_SLIDE) return pressSeat(player);
        // Park ids 12 to 14 pass modes 0 to 2; COCKPIT_SPLIT itself (8) matches none of these
        // branches and returns false.
        if (id >= COCKPIT_PARK && id <= COCKPIT_PARK + 2) return NativeVehicleTransfer.cockpitMode(player, this, id - COCKPIT_PARK, false);
        // Ids 9 to 11 toggle split 1 to 3.
        if (id > COCKPIT_SPLIT && id <= COCKPIT_SPLIT + 3) return cockpitTouch.toggleSplit(id - COCKPIT_SPLIT);
        // Ids 2 to 5 nudge an armrest: even steps pick left, odd steps right, steps 0 and 1 cycle
        // up, 2 and 3 cycle down; id 5 gives step 3, so the right armrest cycles by -1. An armrest
        // that is not an active channel member rejects the press.
        if (id >= 2 && id < 6) {
            int step = id - 2; NativeChairArmrest arm = (step & 1) == 0 ? left : right;
            if (!arm.isChannelMemberActive()) return false; arm.cycle(step < 2 ? 1 : -1); return true;
        }
        return false;
    }
    /**
     * Index 3 is left and 4 is right; any other index yields null, so the accessors below require
     * 3 or 4.
     */
    NativeChairArmrest armrest(int index) { return index == 3 ? left : index == 4 ? right : null; }
    public int armrestLevel(int index) { return armrest(index).level(); }
    public int throttleCount() { return throttleCount; }
    /**
     * Throttle index 0 maps to the left armrest and anything else to the right.
     */
    public int throttleStep(int index) { return armrest(index == 0 ? 3 : 4).step(); }
    /**
     * Because && binds tighter than ||, advanced chairs enable both armrests while cockpits enable
     * the right one only with two throttles.
     */
    boolean armrestEnabled(NativeChairArmrest arm) { return kind() == NativeSeatKind.ADVANCED || kind() == NativeSeatKind.COCKPIT && (arm == left || throttleCount == 2); }
    boolean usesArmrests() { return kind() == NativeSeatKind.ADVANCED || kind() == NativeSeatKind.COCKPIT; }
    /**
     * Only cockpits on a server accept this, and only counts 1 or 2; asking for the current count
     * succeeds without any change.
     */
    boolean setThrottleCount(int count) {
        if (kind() != NativeSeatKind.COCKPIT || !(level instanceof ServerLevel serverLevel) || count < 1 || count > 2) return false;
        if (count == throttleCount) return true;
        // The right armrest is always unregistered first and rejoins its channels only when
        // switching to two throttles, all in one batch.
        NativeRedstoneChannels.batch(serverLevel, () -> {
            NativeRedstoneChannels.unregister(right); throttleCount = count;
            if (count == 2) NativeRedstoneChannels.channelsChanged(right);
        });
        armrestsChanged(); return true;
    }
    public int armrestMin(int index) { return armrest(index).min(); }
    public int armrestMax(int index) { return armrest(index).max(); }
    public int armrestKind(int index) { return armrest(index).kind(); }
    boolean hasArmrestPulse() { return left.pendingPulse() || right.pendingPulse(); }
    boolean tickArmrestPulses(long now) {
        // Pulses are not expired while held for transfer, so they survive the move; the result
        // says whether any pulse is still pending.
        if (heldForTransfer()) return hasArmrestPulse();
        left.expirePulse(now); right.expirePulse(now);
        return hasArmrestPulse();
    }
    public ChannelList armrestChannels(int index) { return armrest(index).selectedChannels(); }
    /**
     * Saves, republishes the View, sends a client update and re-evaluates redstone output, in that
     * order so the output check sees the new levels.
     */
    void armrestsChanged() { setChanged(); publish(); if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); reconcileCockpitOutput(); }

    /**
     * Server-side only: true while vehicle transfer or the copy service holds this position's
     * screen channels.
     */
    boolean heldForTransfer() { return level instanceof ServerLevel serverLevel
            && (NativeVehicleTransfer.holdsScreenChannels(serverLevel, worldPosition) || NativeCopyService.holdsScreenChannels(serverLevel, worldPosition)); }
    /**
     * Stops the touch panel before restarting it so it is never registered twice.
     */
    public void resumeVehicleChannels() { stopTouch(); registerTouch(); registerArmrests(); }
    void registerArmrests() {
        // Proxies, inert entities and held positions never register; the right armrest registers
        // only when enabled by the current throttle count.
        if (!usesArmrests() || NativeSeatBlock.proxy(getBlockState()) || inert || heldForTransfer()) return;
        NativeRedstoneChannels.queueRegistration(left);
        if (armrestEnabled(right)) NativeRedstoneChannels.queueRegistration(right);
        NativeSeatUpdates.trackArmrests(this);
    }
    /**
     * Both armrests are unregistered regardless of throttle count.
     */
    private void unregisterArmrests() { if (usesArmrests() && !NativeSeatBlock.proxy(getBlockState())) {
        NativeRedstoneChannels.unregister(left); NativeRedstoneChannels.unregister(right);
    } }

    @Override public void setRemoved() {
        // Touch and armrest registrations are released before the base class marks the entity
        // removed.
        stopTouch();
        unregisterArmrests();
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        // Same release as removal, since an unloaded entity must not stay registered.
        stopTouch();
        unregisterArmrests();
        super.onChunkUnloaded();
    }

    private boolean readArmrests(CompoundTag tag) {
        // Kinds without armrests and proxies accept any tag.
        if (!usesArmrests() || NativeSeatBlock.proxy(getBlockState())) return true;
        // A present CockpitThrottles must be an int from 1 to 2, otherwise the tag is rejected.
        if (kind() == NativeSeatKind.COCKPIT && tag.contains("CockpitThrottles")
                && (!tag.contains("CockpitThrottles", Tag.TAG_INT) || tag.getInt("CockpitThrottles") < 1 || tag.getInt("CockpitThrottles") > 2))
            return false;
        // An absent key means two throttles; non-cockpit kinds keep their current count.
        throttleCount = kind() == NativeSeatKind.COCKPIT ? (tag.contains("CockpitThrottles") ? tag.getInt("CockpitThrottles") : 2) : throttleCount;
        // A CockpitControls entry of another type is rejected rather than treated as empty.
        if (tag.contains("CockpitControls") && !tag.contains("CockpitControls", Tag.TAG_LIST)) return false;
        ListTag rows = tag.getList("CockpitControls", Tag.TAG_COMPOUND);
        // Each armrest reads the row carrying its own Id; a missing row reads as an empty
        // compound.
        return left.read(armrestTag(rows, left.id)) && right.read(armrestTag(rows, right.id));
    }
    private static CompoundTag armrestTag(ListTag rows, String id) {
        // Returns the first row whose Id matches, or a fresh empty tag that is not added to the
        // list.
        for (int i = 0; i < rows.size(); i++) if (rows.getCompound(i).getString("Id").equals(id)) return rows.getCompound(i);
        return new CompoundTag();
    }
    private void writeArmrests(CompoundTag target) {
        if (!usesArmrests() || NativeSeatBlock.proxy(getBlockState())) return;
        // Starts from a copy of the existing rows so rows for other controls already in target are
        // kept.
        ListTag rows = target.getList("CockpitControls", Tag.TAG_COMPOUND).copy();
        if (kind() == NativeSeatKind.COCKPIT) target.putInt("CockpitThrottles", throttleCount);
        // An advanced chair with no rows gets three placeholder rows with ids touch_right_single/0
        // to 2 ahead of the armrest rows.
        if (rows.isEmpty() && kind() == NativeSeatKind.ADVANCED) for (int index = 0; index < 3; index++) { CompoundTag untouched = new CompoundTag(); untouched.putString("Id", "touch_right_single/" + index); rows.add(untouched); }
        writeArmrest(rows, left); writeArmrest(rows, right); target.put("CockpitControls", rows);
    }
    private static void writeArmrest(ListTag rows, NativeChairArmrest arm) {
        // An existing row is rewritten in place from its old contents; otherwise a new row is
        // appended.
        for (int i = 0; i < rows.size(); i++) if (rows.getCompound(i).getString("Id").equals(arm.id)) { rows.set(i, arm.write(rows.getCompound(i))); return; }
        rows.add(arm.write(new CompoundTag()));
    }

    private static final String CONTROLS = "CockpitControls";
    /**
     * Static clock shared by all instances; it reads 0 until a client binds one.
     */
    private static java.util.function.DoubleSupplier liftClock = () -> 0D;
    private final NativeCockpitTouch cockpitTouch;
    private NativeCockpitLift lift = NativeCockpitLift.DEPLOYED;
    /**
     * 30 is the largest elapsed value getUpdateTag sends and readLift accepts.
     */
    private double liftElapsed = 30D;
    /**
     * receivedLift marks that a synced lift state has arrived, enabling the revision check for
     * later updates.
     */
    private boolean receivedLift; private double liftReceivedAt;
    private static final String SLIDE_ELAPSED = "NativeSeatSlideElapsed";
    private NativeCockpitLift slide = NativeCockpitLift.DEPLOYED;
    /**
     * slidePressedAt starts at negative infinity so seatButtonDrop is zero until the first synced
     * press.
     */
    private boolean receivedSlide, detachedVisual; private double slideFrom, slideStarted, slidePressedAt = Double.NEGATIVE_INFINITY;
    private ChairSettings settings = new ChairSettings(0, 1, 0, true);
    /**
     * part and arms are computed by refreshAppearance; both stay in 0 to 3, arms as a bitmask of 1
     * for the left side and 2 for the right.
     */
    private int pilotHeight, part, arms;
    /**
     * inert means the stored data could not be understood; opaqueProxy means a proxy carried extra
     * data.
     */
    private boolean inert, opaqueProxy;
    /**
     * Raw loaded data minus position keys, merged back under known fields on save so unknown keys
     * are kept.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Set when retained came wrapped in NativeChairRetained; inert saves then re-wrap it.
     */
    private boolean retainedItem;
    /**
     * Volatile because the View is replaced on the game thread and read through getModelData.
     */
    private volatile View view;
    private ItemStack removalDrop;

    /** Client-side clock used to animate the lift and seat slide. */
    public static void bindLiftClientClock(java.util.function.DoubleSupplier clock) { liftClock = clock; }

    public NativeCockpitTouch cockpitTouch() { return cockpitTouch; }
    /**
     * Without a touch panel the read always succeeds.
     */
    private boolean readTouch(CompoundTag tag, boolean replicated) { return cockpitTouch == null || cockpitTouch.read(tag, replicated); }
    private void writeTouch(CompoundTag tag, boolean portable) { if (cockpitTouch != null) cockpitTouch.write(tag, portable); }
    /**
     * Inert entities never start their touch panel.
     */
    void registerTouch() { if (cockpitTouch != null && !inert) cockpitTouch.finishLoading(); }
    private void stopTouch() { if (cockpitTouch != null) cockpitTouch.stop(); }

    public NativeCockpitLift lift() { return lift; }
    public double liftElapsed() { return liftElapsed; }
    /** Client clock time at which the current lift state was received. */
    public double liftReceivedAt() { return liftReceivedAt; }

    /**
     * Position along the lift timeline at the current game time, or 0 without a level.
     */
    double liftPosition() { return level == null ? 0D : lift.at(level.getGameTime()); }
    boolean pressLift(Player player) {
        // Refused off the server thread, when inert or removed, for non-cockpits, when this entity
        // is no longer the one at its position, when the revision can no longer be advanced, or
        // when the cockpit structure is incomplete.
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread() || inert || isRemoved()
                || kind() != NativeSeatKind.COCKPIT || level.getBlockEntity(worldPosition) != this || lift.revision() == Long.MAX_VALUE
                || !((NativeSeatBlock) getBlockState().getBlock()).complete(serverLevel, worldPosition)) return false;
        Direction facing = getBlockState().getValue(NativeSeatBlock.FACING);
        // The clearance check gets the current position and whether the screen is about to
        // retract, which is the case when it is not retracted now.
        if (!NativeCockpitGeometry.clearLift(serverLevel, worldPosition, facing, liftPosition(), !lift.retracted())) {
            player.displayClientMessage(Component.translatable("block.evmevel.cockpit.screen_lift_blocked"), true);
            return false;
        }
        // The new timeline starts at the current game time; the client update carries it with its
        // elapsed time.
        lift = lift.toggle(serverLevel.getGameTime()); setChanged();
        serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }
    /**
     * When update is true the tag comes from client sync: revisions no newer than the current one
     * are ignored once a state has been received, and an elapsed time that is not finite or lies
     * outside 0 to 30 rejects the tag. A malformed timeline throws IllegalArgumentException,
     * turned into false.
     */
    private boolean readLift(CompoundTag tag, boolean update) {
        if (kind() != NativeSeatKind.COCKPIT || NativeSeatBlock.proxy(getBlockState())) return true;
        try {
            NativeCockpitLift parsed = NativeCockpitLift.read(tag);
            if (update) {
                if (receivedLift && parsed.revision() <= lift.revision()) return true;
                double elapsed = tag.getDouble("NativeScreenLiftElapsed");
                if (!Double.isFinite(elapsed) || elapsed < 0D || elapsed > 30D) return false;
                // Records the client clock at arrival so animations can measure from it.
                liftElapsed = elapsed; liftReceivedAt = liftClock.getAsDouble(); receivedLift = true;
            }
            lift = parsed; return true;
        } catch (IllegalArgumentException malformed) { return false; }
    }
    private void writeLift(CompoundTag tag, boolean portable) {
        if (kind() != NativeSeatKind.COCKPIT || NativeSeatBlock.proxy(getBlockState())) return;
        // The portable form keeps only the resting side, with from at the end point and revision
        // and start time 0, so a placed item begins at rest.
        if (portable) new NativeCockpitLift(lift.retracted(), lift.retracted() ? 1D : 0D, 0L, 0L).write(tag); else lift.write(tag);
    }

    NativeCockpitLift slideTimeline() { return slide; }
    /** Marks this as a detached client-side visual copy. */
    public void prepareDetachedVisual(CompoundTag replicated) {
        // If the replicated touch data does not parse, the copy is marked inert.
        detachedVisual = true; if (!readTouch(replicated, true)) inert = true;
    }
    /**
     * Three paths: detached copies sit at their resting end, the server evaluates the timeline at
     * game time, and clients interpolate from slideFrom over 30 ticks of the client clock;
     * slideStarted 100 and clock 115 gives fraction 0.5.
     */
    public double seatPosition() {
        if (level == null) return 0D;
        if (detachedVisual) return slide.retracted() ? 1D : 0D;
        if (!level.isClientSide()) return slide.at(level.getGameTime());
        return NativeCockpitLift.interpolate(slideFrom, slide.retracted(), (liftClock.getAsDouble() - slideStarted) / 30D);
    }
    /** Button press depth: held for 4 ticks after a press, then eased back over 4 more. */
    public double seatButtonDrop() { return 0.028125 * Math.max(0D, Math.min(1D, (slidePressedAt + 8D - liftClock.getAsDouble()) / 4D)); }
    /**
     * Needs the rear space while retracted or still more than 1e-8 away from the deployed end.
     */
    boolean seatNeedsRear() { return slide.retracted() || level != null && slide.at(level.getGameTime()) > 1.0e-8D; }

    boolean seatReturning() { return !slide.retracted() && level != null && slide.moving(level.getGameTime()); }
    boolean pressSeat(Player player) {
        // Same guards as pressLift, applied to the slide timeline.
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread() || inert || isRemoved()
                || kind() != NativeSeatKind.COCKPIT || level.getBlockEntity(worldPosition) != this || slide.revision() == Long.MAX_VALUE
                || !((NativeSeatBlock) getBlockState().getBlock()).complete(serverLevel, worldPosition)) return false;
        Direction facing = getBlockState().getValue(NativeSeatBlock.FACING);
        // Both the clearance check and the rear claim must succeed; either failure shows the
        // blocked message.
        if (!NativeCockpitGeometry.clearSeat(serverLevel, worldPosition, facing, seatPosition(), !slide.retracted())
                || !NativeCockpitRear.claim(this, serverLevel, player)) {
            player.displayClientMessage(Component.translatable("block.evmevel.cockpit.seat_slide_blocked"), true); return false;
        }
        // The toggled timeline is handed to NativeSeatUpdates before the change is saved and
        // synced.
        slide = slide.toggle(serverLevel.getGameTime()); NativeSeatUpdates.trackSlide(this); setChanged();
        serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); return true;
    }
    /**
     * Same validation and revision rules as readLift. The first update starts the animation at
     * parsed.from and backdates its start by elapsed, so elapsed 10 at clock 500 sets slideStarted
     * to 490 and resumes mid-slide. Later updates start from the currently shown position at the
     * current clock and record the press time for the button animation.
     */
    private boolean readSlide(CompoundTag tag, boolean update) {
        if (kind() != NativeSeatKind.COCKPIT || NativeSeatBlock.proxy(getBlockState())) return true;
        try {
            NativeCockpitLift parsed = NativeCockpitLift.read(tag, "CockpitSeatSlide");
            if (update) {
                if (receivedSlide && parsed.revision() <= slide.revision()) return true;
                double elapsed = tag.getDouble(SLIDE_ELAPSED);
                if (!Double.isFinite(elapsed) || elapsed < 0D || elapsed > 30D) return false;
                double now = liftClock.getAsDouble();
                slideFrom = receivedSlide ? seatPosition() : parsed.from();
                slideStarted = receivedSlide ? now : now - elapsed;
                if (receivedSlide) slidePressedAt = now;
                receivedSlide = true;
            }
            slide = parsed; return true;
        } catch (IllegalArgumentException malformed) { return false; }
    }
    private void writeSlide(CompoundTag tag, boolean portable) {
        if (kind() != NativeSeatKind.COCKPIT || NativeSeatBlock.proxy(getBlockState())) return;
        // Portable data and never-toggled slides (revision 0) remove the key instead of writing
        // it.
        if (portable || slide.revision() == 0) tag.remove("CockpitSeatSlide"); else slide.write(tag, "CockpitSeatSlide");
    }

    public NativeChairEntity(BlockPos pos, BlockState state) {
        // The block entity type is chosen from the state.
        super(NativeSeatBindings.type(state), pos, state);
        left = new NativeChairArmrest(this, kind() == NativeSeatKind.COCKPIT ? "throttle_left" : "slider_left");
        right = new NativeChairArmrest(this, kind() == NativeSeatKind.COCKPIT ? "throttle_right" : "slider_right");
        // Only non-proxy cockpits and advanced chairs get a touch panel; every other entity leaves
        // it null, which the touch helpers check.
        cockpitTouch = kind() != NativeSeatKind.COCKPIT && kind() != NativeSeatKind.ADVANCED || NativeSeatBlock.proxy(state) ? null : new NativeCockpitTouch(this);
        // Publishing here means view is never null once constructed.
        publish();
    }

    public NativeSeatKind kind() { return ((NativeSeatBlock) getBlockState().getBlock()).kind; }
    /**
     * The stack is copied on the way in and out so neither side can change the stored drop.
     */
    public void prepareRemoval(ItemStack stack) { removalDrop = stack.copy(); }
    public ItemStack removalDrop() { return removalDrop == null ? null : removalDrop.copy(); }
    /**
     * Appearance is computed before changed() so the first sync carries the right part and arms,
     * then armrests register.
     */
    public void placed() { refreshAppearance(); changed(); registerArmrests(); }
    public void refreshAppearance() {
        // Skipped without a level, for proxies, removed or unloaded entities, or when another
        // entity now occupies the position.
        if (level == null || NativeSeatBlock.proxy(getBlockState()) || isRemoved()
                || !NativeSeatBlock.loaded(level, worldPosition) || level.getBlockEntity(worldPosition) != this) return;
        Direction face = getBlockState().getValue(NativeSeatBlock.FACING); int nextPart = 0, nextArms = 0;
        // Connected kinds derive part from whether the counter-clockwise and clockwise neighbours
        // form a row with this seat.
        if (kind().connected()) nextPart = ChairSettings.part(settings.join, row(worldPosition.relative(face.getCounterClockWise())), row(worldPosition.relative(face.getClockWise())));
        // Pilot seats set bit 1 for a solid block on the counter-clockwise side and bit 2 for the
        // clockwise side; solid only clockwise gives 2.
        if (kind() == NativeSeatKind.PILOT) nextArms = (solid(worldPosition.relative(face.getCounterClockWise())) ? 1 : 0)
                | (solid(worldPosition.relative(face.getClockWise())) ? 2 : 0);
        // Updates are sent only on change, so repeated refreshes from neighbours do not cascade.
        if (part == nextPart && arms == nextArms) return;
        part = nextPart; arms = nextArms; setChanged(); publish();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    private boolean row(BlockPos at) {
        if (!NativeSeatBlock.loaded(level, at)) return false;
        BlockState other = level.getBlockState(at);
        // A row partner must be the same block and a lower half.
        if (!(other.getBlock() instanceof NativeSeatBlock) || !other.is(getBlockState().getBlock()) || other.getValue(NativeSeatBlock.UPPER)) return false;
        NativeChairEntity neighbor = NativeSeatBlock.owner(level, at);
        // The partner also needs a loaded owner entity; connects then compares facing, both
        // heights and the partner's join flag.
        return neighbor != null && ChairSettings.connects(true, true, true, other.getValue(NativeSeatBlock.FACING) == getBlockState().getValue(NativeSeatBlock.FACING), settings.height, neighbor.settings.height, neighbor.settings.join);
    }
    /**
     * Another seat block never counts as solid, only blocks whose collision shape is a full cube.
     */
    private boolean solid(BlockPos at) { if (!NativeSeatBlock.loaded(level, at)) return false; BlockState state = level.getBlockState(at); return !(state.getBlock() instanceof NativeSeatBlock) && Block.isShapeFullBlock(state.getCollisionShape(level, at)); }
    /**
     * Queues a seat update and registers armrests once loaded.
     */
    @Override public void onLoad() { super.onLoad(); NativeSeatUpdates.queue(this); registerArmrests(); }
    void repairUpper() {
        // Only live, loaded, non-inert, non-proxy pilot seats on the server thread that are still
        // the entity at their position repair.
        if (inert || kind() != NativeSeatKind.PILOT || NativeSeatBlock.proxy(getBlockState())
                || !(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread()
                || isRemoved() || !NativeSeatBlock.loaded(serverLevel, worldPosition)
                || serverLevel.getBlockEntity(worldPosition) != this) return;
        // The space above must be loaded, inside build height, air, free of block entities and not
        // held by a ramp.
        BlockPos upper = worldPosition.above(); if (!NativeSeatBlock.loaded(serverLevel, upper)
                || serverLevel.isOutsideBuildHeight(upper) || !serverLevel.getBlockState(upper).isAir()
                || serverLevel.getBlockEntity(upper) != null || NativeRampHeldOwners.blocked(serverLevel, upper)) return;
        // Places the upper half as the same state with UPPER set.
        serverLevel.setBlock(upper, getBlockState().setValue(NativeSeatBlock.UPPER, true), Block.UPDATE_ALL);
    }
    /**
     * A proxy is shareable only when it carries no data of its own: not inert, not opaque, and
     * with no attachments, components or persistent data.
     */
    public boolean proxyShareable() { return NativeSeatBlock.proxy(getBlockState()) && !inert && !opaqueProxy && !hasAttachments() && components().isEmpty() && getPersistentData().isEmpty(); }

    /**
     * Passes both whether TaxiMode is stored as a byte and its value.
     */
    public boolean taxiMode() { return ChairSettings.taxiOnBoarding(retained.contains("TaxiMode", Tag.TAG_BYTE), retained.getBoolean("TaxiMode")); }
    public ChairSettings settings() { return settings; }
    public int pilotHeight() { return pilotHeight; }
    public boolean inert() { return inert; }
    public View view() { return view; }

    private void publish() {
        // Inert entities show a neutral view with default settings and no armrest levels.
        view = inert ? new View(kind(), 0, 1, 0, true, 0, 0, 0)
                : new View(kind(), settings.style, settings.height, settings.angle, settings.join, pilotHeight, part, arms,
                left.level(), right.level(), kind() == NativeSeatKind.COCKPIT && throttleCount == 1);
        requestModelDataUpdate();
    }

    public net.minecraft.world.phys.Vec3 cushionOffset() {
        if (kind() == NativeSeatKind.COCKPIT) {
            // Cockpit cushions move with the seat slide, so they depend on seatPosition.
            return NativeCockpitGeometry.cushion(getBlockState().getValue(NativeSeatBlock.FACING), seatPosition());
        }
        if (kind() == NativeSeatKind.ADVANCED) {
            return NativeAdvancedChairGeometry.cushion(getBlockState().getValue(NativeSeatBlock.FACING), pilotHeight);
        }
        // Other kinds sit at the block centre horizontally.
        return new net.minecraft.world.phys.Vec3(0.5, cushion(), 0.5);
    }

    public double cushion() {
        // The cockpit height comes from the same slide-dependent offset.
        if (kind() == NativeSeatKind.COCKPIT) return cushionOffset().y;
        if (kind() == NativeSeatKind.ADVANCED) {
            return NativeAdvancedChairGeometry.cushion(getBlockState().getValue(NativeSeatBlock.FACING), pilotHeight).y;
        }
        // Plain chairs use style and height, connected kinds use height and whether they are
        // luxury, and the rest use pilot height.
        return kind() == NativeSeatKind.CHAIR ? ChairSettings.cushion(settings.style, settings.height)
                : kind().connected() ? ChairSettings.connectedCushion(kind() == NativeSeatKind.LUXURY, settings.height)
                : ChairSettings.pilotCushion(pilotHeight);
    }

    public double yaw() {
        // Only plain chairs apply their angle setting; other kinds face exactly along FACING.
        return SeatPose.yaw(getBlockState().getValue(NativeSeatBlock.FACING).toYRot(),
                kind() == NativeSeatKind.CHAIR ? settings.angle : 0);
    }

    public boolean configure(Player actor, int style, int height, int angle, boolean join) {
        // Refused for cockpits, proxies, inert entities, clients, off-thread calls and players
        // without edit rights.
        if (kind() == NativeSeatKind.COCKPIT || NativeSeatBlock.proxy(getBlockState()) || inert || !(level instanceof ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread() || !NativeConfigurationAccess.canEditDialog(actor, this)) return false;
        // Pilot-height kinds accept heights 0 to 3 and leave settings untouched; other kinds
        // replace the whole settings record once it validates.
        if (kind().adjustablePilotHeight()) {
            if (height < 0 || height > 3) return false;
            pilotHeight = height;
        } else {
            if (!ChairSettings.valid(style, height, angle)) return false;
            settings = new ChairSettings(style, height, angle, join);
        }
        changed(); return true;
    }

    public boolean configureCopied(ChairSettings next, int nextPilotHeight, Boolean taxi) {
        // Besides the configure guards, requires the entity to be live, loaded, still at its
        // position and not ramp-held, with pilot height 0 to 3; the settings record itself is not
        // validated here.
        if (inert || NativeSeatBlock.proxy(getBlockState()) || !(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread()
                || isRemoved() || !serverLevel.hasChunkAt(worldPosition) || serverLevel.getBlockEntity(worldPosition) != this
                || NativeRampHeldOwners.blocked(serverLevel, worldPosition) || nextPilotHeight < 0 || nextPilotHeight > 3) return false;
        settings = next; pilotHeight = nextPilotHeight;
        // A null taxi flag leaves any stored flag as it is; only pilot seats store it.
        if (kind() == NativeSeatKind.PILOT && taxi != null) retained.putBoolean("TaxiMode", taxi);
        changed(); return true;
    }

    /**
     * Full refresh: recompute appearance, save, republish, then resync this block and the block
     * above and notify neighbours.
     */
    private void changed() {
        refreshAppearance(); setChanged(); publish(); if (level == null) return;
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        BlockPos upper = worldPosition.above();
        if (level.hasChunkAt(upper)) {
            BlockState state = level.getBlockState(upper);
            level.sendBlockUpdated(upper, state, state, Block.UPDATE_ALL);
        }
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        if (level.isClientSide) return;
        // On the server, mounts within two blocks that belong to this position get their pose
        // recomputed from the new settings.
        for (var seat : level.getEntitiesOfClass(NativeChairMount.class, new net.minecraft.world.phys.AABB(worldPosition).inflate(2))) {
            if (worldPosition.equals(seat.chairPos())) seat.updatePose(this);
        }
    }

    public CompoundTag configuration() {
        CompoundTag tag = new CompoundTag();
        // Proxies export nothing.
        if (NativeSeatBlock.proxy(getBlockState())) return tag;
        if (usesArmrests()) { cockpitOptions.write(tag); cockpitPilot.write(tag); }
        // Cockpits export only their options and pilot settings.
        if (kind() == NativeSeatKind.COCKPIT) return tag;
        if (kind().adjustablePilotHeight()) tag.putInt("PilotHeight", pilotHeight);
        else {
            tag.putInt("ChairStyle", settings.style);
            tag.putInt("ChairHeight", settings.height);
            // A zero angle is omitted, and SeatJoin is written only for connected kinds.
            if (settings.angle != 0) tag.putInt("ChairAngle", settings.angle);
            if (kind().connected()) tag.putBoolean("SeatJoin", settings.join);
        }
        return tag;
    }

    private CompoundTag itemData() {
        CompoundTag root = new CompoundTag();
        // Inert data is exported untouched inside the NativeChairRetained wrapper.
        if (inert) root.put("NativeChairRetained", retained.copy());
        else {
            root.put(ITEM_SETTINGS, configuration());
            // Preserved data starts from retained, has current options replaced and gets the
            // portable forms of armrests, lift, slide and touch; it is dropped when empty.
            CompoundTag preserved = retained.copy();
            if (usesArmrests()) cockpitOptions.replace(preserved);
            writeArmrests(preserved); writeLift(preserved, true); writeSlide(preserved, true); writeTouch(preserved, true);
            if (!preserved.isEmpty()) root.put("NativeChairPreserved", preserved);
        }
        return root;
    }

    /** Copies this block entity's components onto the stack. */
    public void writeItem(ItemStack stack) {
        // The components come from collectImplicitComponents, so the stack gets the custom data
        // built by itemData.
        stack.applyComponents(collectComponents());
    }

    private boolean readSettings(CompoundTag tag) {
        // A key of the wrong type fails the read; an absent key falls back to defaults.
        if (tag.contains("TaxiMode") && !tag.contains("TaxiMode", Tag.TAG_BYTE)) return false;
        if (usesArmrests() && !NativeSeatBlock.proxy(getBlockState())) { cockpitOptions = NativeCockpitOptions.read(tag); cockpitPilot = NativeCockpitPilot.read(tag); }
        for (String key : List.of("ChairStyle", "ChairHeight", "ChairAngle", "PilotHeight")) {
            if (tag.contains(key) && !tag.contains(key, Tag.TAG_INT)) return false;
        }
        if (tag.contains("SeatJoin") && !tag.contains("SeatJoin", Tag.TAG_BYTE)) return false;
        // Values pass through ChairSettings normalisers; join defaults to true when SeatJoin is
        // absent.
        settings = new ChairSettings(ChairSettings.style(tag.getInt("ChairStyle")),
                ChairSettings.height(tag.contains("ChairHeight", Tag.TAG_INT), tag.getInt("ChairHeight")),
                ChairSettings.angle(tag.getInt("ChairAngle")),
                !tag.contains("SeatJoin") || tag.getBoolean("SeatJoin"));
        if ((tag.contains("SeatRenderPart") && !tag.contains("SeatRenderPart", Tag.TAG_INT))
                || (tag.contains("PilotArms") && !tag.contains("PilotArms", Tag.TAG_INT))) return false;
        part = tag.getInt("SeatRenderPart");
        arms = tag.getInt("PilotArms");
        // part and arms outside 0 to 3 reject the tag.
        if (part < 0 || part > 3 || arms < 0 || arms > 3) return false;
        pilotHeight = ChairSettings.pilotHeight(tag.getInt("PilotHeight"));
        return true;
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Loading can replace the state of a live entity, so old registrations are released first.
        stopTouch(); unregisterArmrests();
        super.loadAdditional(tag, registries); retainedItem = false;
        // retained is a copy with position keys and keepPacked removed, so saving does not write
        // them back twice.
        retained = tag.copy();
        for (String key : List.of("id", "x", "y", "z")) retained.remove(key);
        if (retained.contains("keepPacked", Tag.TAG_BYTE)) retained.remove("keepPacked");
        // A proxy is opaque if it carries anything beyond its schema, its proxy flag and empty platform containers.
        opaqueProxy = retained.getAllKeys().stream().anyMatch(key -> !key.equals("NativeChairSchema") && !key.equals("NativeChairProxy")
                && (!List.of("components", "NeoForgeData", "neoforge:attachments", "ForgeCaps").contains(key)
                || !retained.contains(key, Tag.TAG_COMPOUND) || !retained.getCompound(key).isEmpty()));
        // Data with platform components this build cannot handle makes the entity inert before
        // anything else is parsed.
        try { NativePlatformComponents.requireSupported(tag, registries); }
        catch (IllegalArgumentException unsupported) { inert = true; publish(); return; }
        // Wrapped retained data stays inert; only a compound wrapper is unwrapped and flagged for
        // re-wrapping on save.
        if (tag.contains("NativeChairRetained")) {
            inert = true;
            if (tag.contains("NativeChairRetained", Tag.TAG_COMPOUND)) { retained = tag.getCompound("NativeChairRetained").copy(); retainedItem = true; }
            publish();
            return;
        }
        // A schema marker other than int 1 fails; readers run in order and stop at the first
        // failure, leaving later fields unread.
        inert = tag.contains("NativeChairSchema") && (!tag.contains("NativeChairSchema", Tag.TAG_INT) || tag.getInt("NativeChairSchema") != 1)
                || !readSettings(tag) || !readArmrests(tag) || !readLift(tag, false)
                || !readSlide(tag, false) || !readTouch(tag, false);
        // registerArmrests returns at once if the load made the entity inert.
        registerArmrests();
        // Only a successful load drops the fields the platform has consumed from retained.
        if (!inert) NativePlatformComponents.forgetLoadedFields(retained);
        publish();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Inert entities write their data back as it came: re-wrapped when it came from an item,
        // otherwise merged raw after the platform's own data is cleared.
        if (inert) {
            if (retainedItem) { super.saveAdditional(tag, registries); tag.put("NativeChairRetained", retained.copy()); }
            else { NativePlatformComponents.clearForInertSave(this); tag.merge(retained); }
            return;
        }
        // retained goes first so every known field written afterwards overrides stale copies of
        // it.
        super.saveAdditional(tag, registries); tag.merge(retained);
        tag.putInt("NativeChairSchema", 1);
        // Proxies save only the schema, the proxy flag and retained data.
        if (NativeSeatBlock.proxy(getBlockState())) { tag.putBoolean("NativeChairProxy", true); return; }
        if (kind() != NativeSeatKind.COCKPIT) tag.merge(configuration());
        if (usesArmrests()) { cockpitOptions.replace(tag); cockpitPilot.write(tag); }
        writeArmrests(tag); writeLift(tag, false); writeSlide(tag, false); writeTouch(tag, false);
        tag.putInt("SeatRenderPart", part);
        tag.putInt("PilotArms", arms);
        // configuration omits a zero angle, so an older ChairAngle merged from retained is
        // removed.
        if (settings.angle == 0) tag.remove("ChairAngle");
    }

    /**
     * Keeps the raw item data as-is and becomes inert, so it is written back unchanged.
     */
    private void retainItem(CompoundTag raw) { retained = raw.copy(); retainedItem = true; inert = true; publish(); }
    @Override protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData custom = input.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return;
        // Branches run in order and any failure hands the whole root to retainItem.
        CompoundTag root = custom.copyTag();
        if (root.contains("NativeChairRetained")) {
            // A non-compound wrapper keeps the entire root instead.
            retainItem(root.contains("NativeChairRetained", Tag.TAG_COMPOUND) ? root.getCompound("NativeChairRetained") : root);
            return;
        }
        if (root.contains("NativeChairPreserved")) {
            if (!root.contains("NativeChairPreserved", Tag.TAG_COMPOUND)) { retainItem(root); return; }
            retained = root.getCompound("NativeChairPreserved").copy();
            // Preserved data carrying platform components or attachments is kept opaque.
            if (retained.contains("components") || retained.contains("neoforge:attachments") || retained.contains("NeoForgeData")) {
                retainItem(root);
                return;
            }
        }
        // Advanced chairs and cockpits with no ChairSettings but a BlockEntityTag read that
        // compound as full block entity data, minus position keys.
        if ((kind() == NativeSeatKind.ADVANCED || kind() == NativeSeatKind.COCKPIT)
                && !root.contains(ITEM_SETTINGS) && root.contains("BlockEntityTag")) {
            if (!root.contains("BlockEntityTag", Tag.TAG_COMPOUND)) { retainItem(root); return; }
            retained = root.getCompound("BlockEntityTag").copy();
            for (String key : List.of("id", "x", "y", "z")) retained.remove(key);
            if (!readSettings(retained) || !readArmrests(retained) || !readLift(retained, false)
                    || !readSlide(retained, false) || !readTouch(retained, false)) { retainItem(root); return; }
        }
        // A ChairSettings entry that is not a compound or fails to parse retains the item data.
        if (root.contains(ITEM_SETTINGS) && (!root.contains(ITEM_SETTINGS, Tag.TAG_COMPOUND) || !readSettings(root.getCompound(ITEM_SETTINGS)))) {
            retainItem(root); return;
        }
        // Without ChairSettings, cockpit options and pilot settings come from the preserved data.
        if (usesArmrests() && !root.contains(ITEM_SETTINGS) && !retained.isEmpty()) {
            cockpitOptions = NativeCockpitOptions.read(retained); cockpitPilot = NativeCockpitPilot.read(retained);
        }
        // Non-empty preserved data must also yield valid armrests, lift, slide and touch state.
        if (!retained.isEmpty()
                && (!readArmrests(retained) || !readLift(retained, false) || !readSlide(retained, false)
                || !readTouch(retained, false))) {
            retainItem(root);
            return;
        }
        publish();
    }

    @Override protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // The item's custom data is always replaced with itemData, inert or not.
        builder.set(DataComponents.CUSTOM_DATA, CustomData.of(itemData()));
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries the configuration plus the full, non-portable control state and the inert flag.
        CompoundTag tag = configuration(); writeArmrests(tag); writeLift(tag, false); writeSlide(tag, false); writeTouch(tag, false);
        tag.putInt("SeatRenderPart", part);
        tag.putInt("PilotArms", arms);
        tag.putBoolean("NativeChairInert", inert);
        // Elapsed ticks let clients resume animations that are already in progress.
        if (kind() == NativeSeatKind.COCKPIT && !NativeSeatBlock.proxy(getBlockState())) {
            tag.putDouble(SLIDE_ELAPSED, level == null ? 30D
                    : Math.clamp(level.getGameTime() - slide.started(), 0, 30));
            tag.putDouble("NativeScreenLiftElapsed", level == null ? 30D :
                    Math.max(0L, Math.min(30L, level.getGameTime() - lift.started())));
        }
        return tag;
    }

    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The entity becomes inert if any reader fails or the server reports it inert.
        inert = !readSettings(tag) || !readArmrests(tag) || !readLift(tag, true)
                || !readSlide(tag, true) || !readTouch(tag, true) || tag.getBoolean("NativeChairInert");
        publish();
        if (level != null) {
            // Both halves are re-rendered, the upper one only if its chunk is loaded.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            BlockPos upper = worldPosition.above();
            if (level.hasChunkAt(upper)) level.sendBlockUpdated(upper, level.getBlockState(upper), level.getBlockState(upper), Block.UPDATE_ALL);
        }
    }

    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // A packet without a tag is ignored.
        if (packet.getTag() != null) handleUpdateTag(packet.getTag(), registries);
    }

    @Override public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag.
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Read by the renderer; view is volatile so the latest published View is seen.
     */
    @Override public ModelData getModelData() { return ModelData.builder().with(VIEW, view).with(CASING, cockpitOptions.casing()).build(); }

    /**
     * Immutable snapshot used as model data; the shorter constructors default the armrest levels
     * to 0 and singleThrottle to false.
     */
    public record View(NativeSeatKind kind, int style, int height, int angle, boolean join, int pilotHeight, int part, int arms,
                       int left, int right, boolean singleThrottle) {
        public View(NativeSeatKind kind, int style, int height, int angle, boolean join, int pilotHeight, int part, int arms, int left, int right) {
            this(kind, style, height, angle, join, pilotHeight, part, arms, left, right, false);
        }
        public View(NativeSeatKind kind, int style, int height, int angle, boolean join, int pilotHeight, int part, int arms) {
            this(kind, style, height, angle, join, pilotHeight, part, arms, 0, 0);
        }
    }
}
