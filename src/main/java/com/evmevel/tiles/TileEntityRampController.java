/*
 * Turns a platform of blocks into a moving ramp and back again. Choices arrive through
 * configureHalfOffsets, which RampConfigurationPolicy checks, or through applyItemChoices.
 * updatePower then turns local and channel redstone into a target pose. requestPose captures the
 * platform on first deployment: discover finds the blocks, journal records their states, rows and
 * tile data, plan and sweep work out every cell the treads cross, and capture swaps those cells
 * for TileEntityControlledRamp parts. scheduledTick advances the motion and the escalator belt,
 * syncParts pushes the pose to the parts, and at pose zero recover writes every journalled block
 * back.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.EscalatorGeometry;
import com.evmevel.ramp.RampCanopyCoordination;
import com.evmevel.ramp.RampConfigurationPolicy;
import com.evmevel.ramp.RampCopyData;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ramp.RampLifecycle;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.network.NetworkManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Ramp controller: captures the platform in front of its scan face, swaps it for controlled ramp
 * parts, moves their treads between the retracted and deployed poses, and gives the blocks back
 * when it retracts.
 */
public class TileEntityRampController extends TileEntity implements ITickable, RedstoneChannelMember {
    /** Nearest-player distances at which a sleeping escalator wakes and a running one sleeps. */
    private static final double WAKE = 32.0, SLEEP = 48.0;

    /**
     * treadPixels defaults to 8, which is also the fallback applyItemChoices and the load use when
     * a stored value fails validTreadPixels. speed is clamped to 0..2 wherever it is read.
     * escalator is 0 for a plain ramp; any other value makes updatePower keep the ramp deployed
     * and drive only the belt.
     */
    public int treadPixels = 8, speed = 1, escalator;
    public boolean activateOnPower = true, elevator, extendSegments, matchTextures = true, moat, verticalLayout;
    public boolean analogDeployment, vehicleFrozen;
    /**
     * error and status are always set together, by fail, capture, recover and the activate stage.
     * Both are saved and go into the update packet.
     */
    public boolean error;
    public String status = "";

    /**
     * Offsets are counted in half blocks, so the default endHalf of -6 is three blocks down, the
     * same as the EndOffset fallback of -3 on load. direction stays null until something sets it,
     * and rampDirection then falls back to the block's FACING.
     */
    private int startHalf = 0, endHalf = -6, interpolation, travelAxis;
    private EnumFacing direction;
    private ChannelList channels = ChannelList.EMPTY;
    private UUID owner;
    /**
     * asleep is switched only by refreshEscalatorActivity, with the gap between WAKE and SLEEP.
     * waitingForCanopy is cleared by retryCanopyCommand.
     */
    private boolean channelSignal, asleep, waitingForCanopy, verticalMoatSources, signalKnown;
    private int moatGeometryRevision;
    private long configurationRevision;

    /**
     * sources is the journal of captured positions and their states, in discovery order. Its first
     * entry is also saved as "Original", the fallback for entries that have no State. sourceTags
     * holds the saved tile data of those sources, and rows holds each source's index along the
     * heading.
     */
    private final Map<BlockPos, IBlockState> sources = new LinkedHashMap<BlockPos, IBlockState>();
    private final Map<BlockPos, NBTTagCompound> sourceTags = new HashMap<BlockPos, NBTTagCompound>();
    /**
     * attached() is just !parts.isEmpty(), so this set alone decides whether the ramp counts as
     * deployed and must be recovered.
     */
    private final Set<BlockPos> parts = new LinkedHashSet<BlockPos>();
    private final Map<BlockPos, Integer> rows = new HashMap<BlockPos, Integer>();
    /** Cells the deployed ramp took besides its sources, with what they held (usually air). */
    private final Map<BlockPos, IBlockState> cleared = new LinkedHashMap<BlockPos, IBlockState>();
    /**
     * length is the number of rows the journal spans along the heading, never less than 1.
     */
    private int length = 1;

    /**
     * from is the pose at startTick and target is the requested pose, both in 0..1. While moving
     * is set, pose() interpolates between them over duration ticks. lastStepTick marks where
     * scheduledTick last stepped, so it can catch up on missed ticks.
     */
    private double from, target;
    private boolean moving;
    private long startTick, lastStepTick;
    private int duration = 1;
    private double beltDistance;

    // ---- configuration ----

    public boolean configure(EntityPlayerMP player, int start, int drop, boolean top, boolean powerOn,
                             boolean elevator, boolean slow) {
        // Whole blocks become half steps. For example start 1, drop 3 and top give half steps 2
        // and -6. slow chooses speed 2, otherwise 1. Escalator and moat are switched off, and the
        // current layout is kept.
        int end = top ? -Math.abs(drop) : Math.abs(drop);
        return configureHalfOffsets(player, start * 2, end * 2, treadPixels, powerOn, slow, elevator, rampDirection(),
                travelAxis, extendSegments, slow ? 2 : 1, matchTextures, false, interpolation, 0, false, verticalLayout);
    }

    public boolean configureHalfOffsets(EntityPlayerMP player, int start, int end, int pixels, boolean powerOn, boolean slow,
                                        boolean elevator, EnumFacing face, int travel, boolean extend, int speed,
                                        boolean matchTextures, boolean copied, int interpolation, int escalator) {
        // This overload passes moat and vertical as false.
        return configureHalfOffsets(player, start, end, pixels, powerOn, slow, elevator, face, travel, extend, speed,
                matchTextures, copied, interpolation, escalator, false, false);
    }

    public boolean configureHalfOffsets(EntityPlayerMP player, int start, int end, int pixels, boolean powerOn, boolean slow,
                                        boolean elevator, EnumFacing face, int travel, boolean extend, int speed,
                                        boolean matchTextures, boolean copied, int interpolation, int escalator,
                                        boolean moat) {
        // This overload passes vertical as false.
        return configureHalfOffsets(player, start, end, pixels, powerOn, slow, elevator, face, travel, extend, speed,
                matchTextures, copied, interpolation, escalator, moat, false);
    }

    public boolean configureHalfOffsets(EntityPlayerMP player, int start, int end, int pixels, boolean powerOn, boolean slow,
                                        boolean elevator, EnumFacing face, int travel, boolean extend, int speed,
                                        boolean matchTextures, boolean copied, int interpolation, int escalator,
                                        boolean moat, boolean vertical) {
        // Without a world nothing is checked or changed, and the call reports failure.
        if (field_145850_b == null) return false;
        EnumFacing scan = scanFacing();
        // A null or vertical face falls back to rampDirection, so the request always carries a
        // horizontal direction index.
        EnumFacing horizontal = face == null || face.func_176740_k() == EnumFacing.Axis.Y ? rampDirection() : face;
        RampConfigurationPolicy.Request request = new RampConfigurationPolicy.Request(start, end, pixels, powerOn,
                elevator, horizontal.func_176745_a(), travel, extend, slow ? 2 : speed, matchTextures, interpolation,
                escalator, moat, vertical);
        // Anyone may edit when no player is given or no owner is recorded. Otherwise the caller
        // must be the owner or pass player.func_70003_b(2, "").
        boolean mayEdit = player == null || owner == null || owner.equals(player.func_110124_au())
                || player.func_70003_b(2, "");
        RampConfigurationPolicy.Admission admission = RampConfigurationPolicy.admit(request, scan.func_176745_a(),
                !field_145850_b.field_72995_K, mayEdit, copied);
        if (!admission.accepted()) {
            fail(admission.error == null ? "You may not change this ramp" : admission.error);
            return false;
        }
        // The first player whose request is admitted becomes the owner. Calls without a player
        // leave an unowned ramp unowned.
        if (owner == null && player != null) owner = player.func_110124_au();
        RampConfigurationPolicy.Outcome outcome = RampConfigurationPolicy.execute(admission,
                new RampConfigurationPolicy.Transaction() {
                    @Override
                    public RampConfigurationPolicy.Stage recoverPrevious() {
                        // A deployed ramp is put back block for block before new choices apply,
                        // because its parts were built from the old offsets. recover fails only
                        // with no world or with field_72995_K set, and that gives REFUSED.
                        return !attached() || recover(false) ? RampConfigurationPolicy.Stage.READY
                                : RampConfigurationPolicy.Stage.REFUSED;
                    }

                    @Override
                    public void commitChoices(RampConfigurationPolicy.Request choices) {
                        commit(choices);
                    }

                    @Override
                    public RampConfigurationPolicy.Stage activate() {
                        // Clearing error first means the result reflects only this updatePower. If
                        // updatePower's capture fails, fail sets error and this stage reports
                        // REFUSED.
                        error = false;
                        status = "Configured";
                        updatePower();
                        return error ? RampConfigurationPolicy.Stage.REFUSED : RampConfigurationPolicy.Stage.READY;
                    }
                });
        // This can be true even when activation was refused; the error then shows in status.
        return outcome.choicesCommitted;
    }

    private void commit(RampConfigurationPolicy.Request choices) {
        startHalf = choices.startHalf;
        endHalf = choices.endHalf;
        treadPixels = choices.treadPixels;
        activateOnPower = choices.powerOn;
        elevator = choices.elevator;
        EnumFacing chosen = EnumFacing.func_82600_a(choices.direction);
        // A vertical index keeps the previous heading, which may still be null.
        direction = chosen.func_176740_k() == EnumFacing.Axis.Y ? direction : chosen;
        travelAxis = choices.travel;
        extendSegments = choices.extend;
        speed = choices.speed;
        matchTextures = choices.matchTextures;
        interpolation = choices.interpolation;
        escalator = choices.escalator;
        verticalLayout = choices.verticalLayout;
        // Turning moat on from off sets the geometry revision to 2, so usesNativeMoatGeometry
        // becomes true. Turning moat off keeps the revision, but every reader also tests moat.
        if (choices.moat && !moat) moatGeometryRevision = 2;
        moat = choices.moat;
        verticalMoatSources = moat;
        // The revision counts every accepted change of choices, so readers of
        // configurationRevision() can tell the choices moved on. changed() then saves and resends
        // the tile.
        configurationRevision++;
        changed();
    }

    /** The choices an item of this ramp carries (its RampSettings), in the port's item format. */
    public NBTTagCompound itemChoices() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("RampVerticalLayout", verticalLayout);
        tag.func_74757_a("MoatMode", moat);
        tag.func_74768_a("RampInterpolation", interpolation);
        tag.func_74768_a("EscalatorMode", escalator);
        // The rounded keys round differently. startHalf / 2 truncates toward zero (-3 gives -1),
        // while EndOffset rounds away from zero: -5 and -6 both give -3, and 5 gives 3.
        tag.func_74768_a("StartOffset", startHalf / 2);
        tag.func_74768_a("EndOffset", endHalf < 0 ? -((Math.abs(endHalf) + 1) / 2) : (endHalf + 1) / 2);
        tag.func_74768_a("StartOffsetHalfSteps", startHalf);
        tag.func_74768_a("EndOffsetHalfSteps", endHalf);
        tag.func_74768_a("TreadPixels", treadPixels);
        tag.func_74757_a("PowerOn", activateOnPower);
        tag.func_74757_a("Elevator", elevator);
        // Direction is the horizontal index: 0 south, 1 west, 2 north, 3 east.
        tag.func_74768_a("Direction", rampDirection().func_176736_b());
        tag.func_74768_a("TravelAxis", travelAxis);
        tag.func_74757_a("ExtendSegments", extendSegments);
        tag.func_74768_a("Speed", speed);
        tag.func_74757_a("MatchTextures", matchTextures);
        tag.func_74768_a("Channel", channels.isEmpty() ? 0 : channels.first());
        tag.func_74783_a("RedstoneChannels", channels.toArray());
        if (analogDeployment) tag.func_74757_a("RampAnalogDeployment", true);
        return tag;
    }

    /**
     * Takes the choices of a placed item. A vertical layout turns the ramp outward from its mount;
     * otherwise the heading stays the one the ramp was placed with.
     */
    public void applyItemChoices(NBTTagCompound tag) {
        if (tag == null) return;
        // Only the half-step keys are read, clamped to ±32 half steps (16 blocks). A missing start
        // reads 0, and a missing end falls back to -6.
        startHalf = Math.max(-32, Math.min(32, tag.func_74762_e("StartOffsetHalfSteps")));
        endHalf = Math.max(-32, Math.min(32, tag.func_74764_b("EndOffsetHalfSteps") ? tag.func_74762_e("EndOffsetHalfSteps") : -6));
        int pixels = tag.func_74764_b("TreadPixels") ? tag.func_74762_e("TreadPixels") : 8;
        treadPixels = ControllerPlatform.validTreadPixels(pixels) ? pixels : 8;
        // A tag without PowerOn means true; only a stored false turns it off.
        activateOnPower = !tag.func_74764_b("PowerOn") || tag.func_74767_n("PowerOn");
        elevator = tag.func_74767_n("Elevator");
        travelAxis = Math.max(0, Math.min(2, tag.func_74762_e("TravelAxis")));
        extendSegments = tag.func_74767_n("ExtendSegments");
        speed = Math.max(0, Math.min(2, tag.func_74764_b("Speed") ? tag.func_74762_e("Speed") : 1));
        matchTextures = !tag.func_74764_b("MatchTextures") || tag.func_74767_n("MatchTextures");
        interpolation = Math.max(0, Math.min(2, tag.func_74762_e("RampInterpolation")));
        escalator = Math.max(0, Math.min(2, tag.func_74762_e("EscalatorMode")));
        moat = tag.func_74767_n("MoatMode");
        verticalMoatSources = moat;
        analogDeployment = tag.func_74767_n("RampAnalogDeployment");
        EnumFacing scan = scanFacing();
        // A vertical layout needs a horizontal scan face, and the heading then becomes that face,
        // overriding the placed direction.
        verticalLayout = tag.func_74767_n("RampVerticalLayout") && scan.func_176740_k() != EnumFacing.Axis.Y;
        if (verticalLayout) direction = scan;
        // If ChannelList.of rejects the array with IllegalArgumentException, the current channels
        // stay. Otherwise setRedstoneChannels notifies the registry of the change.
        if (tag.func_150297_b("RedstoneChannels", 11)) {
            try {
                setRedstoneChannels(ChannelList.of(tag.func_74759_k("RedstoneChannels")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Unlike configureHalfOffsets, this neither recovers a deployed ramp nor calls
        // updatePower.
        configurationRevision++;
        changed();
    }

    public long configurationRevision() {
        return configurationRevision;
    }

    public int startHalfSteps() {
        return startHalf;
    }

    public int endHalfSteps() {
        return endHalf;
    }

    public int interpolation() {
        return interpolation;
    }

    public int travelAxis() {
        return travelAxis;
    }

    public void setAnalogDeployment(boolean analog) {
        // The revision moves only on a real change, but updatePower runs either way so the current
        // mode takes effect at once.
        if (analogDeployment != analog) {
            analogDeployment = analog;
            configurationRevision++;
            changed();
        }
        updatePower();
    }

    public void setPlacementDirection(EnumFacing facing) {
        // Null and vertical facings are ignored, so direction only ever holds a horizontal face.
        if (facing != null && facing.func_176740_k() != EnumFacing.Axis.Y) {
            direction = facing;
            changed();
        }
    }

    public EnumFacing rampDirection() {
        // The explicit direction wins. Next comes the block's FACING when the block is a
        // BlockVandorDirectional, and NORTH last, so callers never see null.
        if (direction != null) return direction;
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            if (state.func_177230_c() instanceof BlockVandorDirectional) return state.func_177229_b(BlockVandorDirectional.FACING);
        }
        return EnumFacing.NORTH;
    }

    public EnumFacing.Axis selectedAxis() {
        // A vertical layout reports Y even though direction still holds the horizontal scan face.
        return verticalLayout ? EnumFacing.Axis.Y : rampDirection().func_176740_k();
    }

    private EnumFacing scanFacing() {
        IBlockState state = field_145850_b == null ? null : field_145850_b.func_180495_p(field_174879_c);
        // The scan face comes from the controller block's state when it is a BlockRampController,
        // and from the heading otherwise.
        return state != null && state.func_177230_c() instanceof BlockRampController
                ? BlockRampController.scanFacing(state) : rampDirection();
    }

    public int moatGeometryRevision() {
        return moatGeometryRevision;
    }

    public boolean usesNativeMoatGeometry() {
        return moat && moatGeometryRevision > 0;
    }

    public boolean usesVerticalMoatSources() {
        return moat && verticalMoatSources;
    }

    // ---- owner and access ----

    public void setOwner(EntityPlayerMP player) {
        owner = player == null ? null : player.func_110124_au();
        changed();
    }

    public boolean usable(EntityPlayer player) {
        // refreshEscalatorActivity takes the square root of func_70092_e, so the 64.0 here is a
        // squared distance: a reach of 8 blocks from the block centre. The tile must also still be
        // the one at its position.
        return field_145850_b != null && !func_145837_r() && field_145850_b.func_175625_s(field_174879_c) == this
                && player.func_70092_e(field_174879_c.func_177958_n() + 0.5, field_174879_c.func_177956_o() + 0.5,
                        field_174879_c.func_177952_p() + 0.5) <= 64.0;
    }

    public void authorizeInteraction(EntityPlayer player) {
        WorldActionAuthorization.authorize(this, player);
    }

    // ---- redstone ----

    @Override
    public TileEntity channelTile() {
        return this;
    }

    @Override
    public int getRedstoneChannel() {
        return channels.isEmpty() ? 0 : channels.first();
    }

    @Override
    public void setRedstoneChannel(int channel) {
        // A channel of 0 or below clears the list rather than storing a channel 0.
        setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY);
    }

    @Override
    public ChannelList getRedstoneChannels() {
        return channels;
    }

    @Override
    public void setRedstoneChannels(ChannelList next) {
        ChannelList previous = channels;
        // A null list is stored as EMPTY. The registry is told only on a real change, and gets the
        // previous list so it can move the membership. It is not told without a world or with
        // field_72995_K set.
        channels = next == null ? ChannelList.EMPTY : next;
        if (!previous.equals(channels)) {
            changed();
            if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.channelChanged(this, previous);
        }
    }

    @Override
    public boolean hasLocalRedstoneSignal() {
        return field_145850_b != null && field_145850_b.func_175640_z(field_174879_c);
    }

    @Override
    public void setChannelSignal(boolean on) {
        channelSignal = on;
        // The on/off form maps to level 15 or 0, so the saved ChannelLevel agrees with
        // ChannelSignal.
        channelLevel = on ? 15 : 0;
        updatePower();
    }

    @Override
    public void setChannelLevel(int level) {
        channelSignal = level > 0;
        // Levels are clamped to 0..15, and the signal counts as on for any level above 0.
        channelLevel = Math.max(0, Math.min(15, level));
        updatePower();
    }

    private int channelLevel;

    /** Reads the local and channel signals and moves toward what they ask for. */
    public void updatePower() {
        // A ramp frozen inside a parked vehicle keeps its pose until the vehicle lets it go.
        if (field_145850_b == null || field_145850_b.field_72995_K || vehicleFrozen) return;
        int local = field_145850_b.func_175687_A(field_174879_c);
        // A channel that is on always counts as at least 1. For example channelSignal true with
        // channelLevel 0 gives 1.
        int bundled = channelSignal ? Math.max(1, channelLevel) : 0;
        signalKnown = true;
        double wanted = RampLifecycle.signalTarget(analogDeployment, escalator != 0, activateOnPower, local, bundled);
        if (escalator != 0) {
            // An escalator stays deployed; the signal only runs and stops the belt.
            boolean run = wanted > 0.5;
            // The escalator asks for full deployment only when it is detached or short of 1. A
            // repeat request is absorbed by requestPose.
            if (!attached() || target < 1.0) requestPose(1.0);
            // Only a change in the run signal saves and resends the tile.
            if (run != escalatorSignal) {
                escalatorSignal = run;
                changed();
            }
            return;
        }
        // Digital mode snaps the wanted pose to an end: 0.6 becomes 1.0, while exactly 0.5 becomes
        // 0.0. Analog mode passes it through.
        requestPose(analogDeployment ? wanted : wanted > 0.5 ? 1.0 : 0.0);
    }

    private boolean escalatorSignal;

    public boolean isEscalatorRunning() {
        // The belt counts as running only when it is switched on, deployed, awake, free of error
        // and settled at its pose.
        return escalator != 0 && escalatorSignal && attached() && !asleep && !error && !isMoving();
    }

    /** Sleeps the belt when no player is near and wakes it when one comes close. */
    public void refreshEscalatorActivity() {
        if (field_145850_b == null) return;
        // The search only reaches SLEEP blocks. With nobody inside that range the distance becomes
        // MAX_VALUE, and a running belt goes to sleep.
        EntityPlayer near = field_145850_b.func_184137_a(field_174879_c.func_177958_n() + 0.5,
                field_174879_c.func_177956_o() + 0.5, field_174879_c.func_177952_p() + 0.5, SLEEP, false);
        double distance = near == null ? Double.MAX_VALUE : Math.sqrt(near.func_70092_e(field_174879_c.func_177958_n() + 0.5,
                field_174879_c.func_177956_o() + 0.5, field_174879_c.func_177952_p() + 0.5));
        // The gap between the two thresholds keeps the state steady. With a player 40 blocks away
        // a sleeping belt stays asleep and a running one stays running; only 32 or less wakes it,
        // and more than 48 puts it to sleep.
        if (asleep && distance <= WAKE) asleep = false;
        else if (!asleep && distance > SLEEP) asleep = true;
    }

    // ---- motion ----

    public int durationTicks() {
        // The length is at least 1, even before anything has been journalled.
        return RampLifecycle.duration(Math.max(1, length), startHalf, endHalf, speed);
    }

    public boolean request(boolean open) {
        return requestPose(open ? 1.0 : 0.0);
    }

    private boolean requestPose(double wanted) {
        if (field_145850_b == null || field_145850_b.field_72995_K) return false;
        wanted = Math.max(0.0, Math.min(1.0, wanted));
        // Deploying a detached ramp captures first. from starts at 0 because fill leaves every new
        // part at the retracted pose.
        if (wanted > 0.0 && !attached()) {
            if (!capture()) return false;
            from = 0.0;
        }
        // A retract request with nothing attached simply records target 0 and reports success.
        if (!attached()) {
            target = 0.0;
            return true;
        }
        // Asking again for the target already under way changes nothing.
        if (Math.abs(wanted - target) < RampLifecycle.ENDPOINT_EPSILON && (moving || Math.abs(from - wanted) < RampLifecycle.ENDPOINT_EPSILON)) return true;
        long now = field_145850_b.func_82737_E();
        // The current pose is read before from and startTick are overwritten. So reversing
        // mid-travel starts where the treads are: retracting at 0.4 begins at 0.4, not at 1.0.
        double current = pose(0.0);
        from = current;
        target = wanted;
        startTick = now;
        lastStepTick = now;
        // The duration does not depend on how far the pose has to go, so a short reversal takes as
        // many ticks as a full travel. It is recomputed on every request, so new offsets or a new
        // speed apply from the next move.
        duration = durationTicks();
        moving = RampLifecycle.moving(current, wanted);
        syncParts();
        // When the ramp is already at 0, the blocks are given back at once instead of on a later
        // tick.
        if (!moving && wanted == 0.0) finishRetraction();
        changed();
        return true;
    }

    public double pose(double partial) {
        if (!moving) return from;
        long now = field_145850_b == null ? startTick : field_145850_b.func_82737_E();
        // Elapsed ticks plus the partial tick go into ControllerPlatform.pose, which lets a caller
        // ask for a pose between ticks.
        return ControllerPlatform.pose(from, target, now - startTick + partial, duration);
    }

    public boolean isMoving() {
        // The moving flag stays set until the next scheduledTick, so this also checks for arrival
        // and turns false on the arrival tick itself.
        return moving && !RampLifecycle.arrived(pose(0.0), target);
    }

    public boolean isOpen() {
        return attached() && target > 0.0;
    }

    public boolean attached() {
        return !parts.isEmpty();
    }

    public boolean activeForModel() {
        return attached();
    }

    public boolean isWaitingForCanopy() {
        return waitingForCanopy;
    }

    public void retryCanopyCommand() {
        waitingForCanopy = false;
        RampCanopyCoordination.clearRampWait(this);
        updatePower();
    }

    public double beltDistance(double partial) {
        // Between ticks the distance is extrapolated by the rate times the partial tick, but only
        // while the belt runs.
        return isEscalatorRunning() ? beltDistance + EscalatorGeometry.rate(speed) * partial : beltDistance;
    }

    @Override
    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        scheduledTick();
    }

    /** One step of the motion and the belt, catching up on every tick since the last step. */
    public void scheduledTick() {
        if (field_145850_b == null || field_145850_b.field_72995_K || vehicleFrozen) return;
        long now = field_145850_b.func_82737_E();
        // If the saved lastStepTick is ahead of the current tick, elapsed stays 0, and nothing
        // steps until the tick counter passes it.
        long elapsed = Math.max(0L, now - lastStepTick);
        // A second call in the same tick does nothing, so this can be driven from more than one
        // place.
        if (elapsed == 0L) return;
        lastStepTick = now;
        if (moving) {
            double pose = pose(0.0);
            if (RampLifecycle.arrived(pose, target)) {
                // On arrival the pose settles at target. The parts get the settled pose, and a
                // retraction that reached 0 gives the blocks back.
                from = target;
                moving = false;
                syncParts();
                if (target == 0.0) finishRetraction();
                changed();
            } else if (target != 0.0 && target != 1.0) {
                syncParts();
            }
        }
        if (escalator != 0) {
            // The player check runs only on ticks that are multiples of 20.
            if (field_145850_b.func_82737_E() % 20L == 0L) refreshEscalatorActivity();
            if (isEscalatorRunning()) {
                // The belt advances by the ticks that passed, so 3 missed ticks add three times
                // the rate, and every loaded part gets the new distance.
                beltDistance += EscalatorGeometry.rate(speed) * elapsed;
                for (TileEntityControlledRamp part : liveParts()) part.setBeltDistance(beltDistance);
            }
        }
    }

    /** Re-publishes the pose after a load, so parts and clients pick up where the save left off. */
    public void resumeAfterLoad() {
        if (field_145850_b == null) return;
        // No new motion starts here; the saved from, target, startTick and duration are pushed
        // unchanged to the parts.
        syncParts();
    }

    private void syncParts() {
        boolean full = target == 0.0 || target == 1.0;
        for (TileEntityControlledRamp part : liveParts()) {
            // While moving toward 0 or 1, each part gets from, startTick and duration and runs the
            // motion itself. Otherwise it gets a fixed pose at the current tick.
            if (moving && full) part.move(target > from, from, startTick, duration, true);
            else part.move(target > 0.0, pose(0.0), field_145850_b.func_82737_E(), duration, false);
            part.setBeltDistance(beltDistance);
            part.sync();
        }
    }

    private List<TileEntityControlledRamp> liveParts() {
        List<TileEntityControlledRamp> live = new ArrayList<TileEntityControlledRamp>();
        if (field_145850_b == null) return live;
        for (BlockPos pos : parts) {
            // Unloaded positions are skipped but stay in parts, so they are reached again once
            // they load.
            if (!field_145850_b.func_175667_e(pos)) continue;
            TileEntity tile = field_145850_b.func_175625_s(pos);
            // A tile that is not a part, or that belongs to another controller, is left out.
            if (tile instanceof TileEntityControlledRamp && ((TileEntityControlledRamp) tile).belongsTo(field_174879_c)) {
                live.add((TileEntityControlledRamp) tile);
            }
        }
        return live;
    }

    // ---- capture and recovery ----

    /** The state a source is recorded with; the actual state, so shapes drawn from neighbours stay. */
    protected IBlockState capturedSourceState(BlockPos source) {
        IBlockState state = field_145850_b.func_180495_p(source);
        return state.func_185899_b(field_145850_b, source);
    }

    /** The platform in front of the scan face, by position, without changing the world; null when there is none. */
    private Map<BlockPos, IBlockState> discover() {
        World world = field_145850_b;
        EnumFacing scan = scanFacing();
        // The seed is the block right in front of the scan face. Without a loaded, capturable seed
        // there is nothing to capture.
        BlockPos seed = field_174879_c.func_177972_a(scan);
        if (!world.func_175667_e(seed)) return null;
        IBlockState seedState = world.func_180495_p(seed);
        if (!capturable(seedState)) return null;
        RampGeometry.Direction launch = TileEntityControlledRamp.direction(rampDirection());
        ControllerPlatform.Cell first = new ControllerPlatform.Cell(seed.func_177958_n(), seed.func_177956_o(), seed.func_177952_p());
        java.util.function.Predicate<ControllerPlatform.Cell> matches = cell -> {
            BlockPos at = new BlockPos(cell.x, cell.y, cell.z);
            // The controller's own cell and unloaded cells never match. Only the seed's Block
            // matches, so a platform of mixed blocks captures only the seed's kind.
            if (at.equals(field_174879_c) || !world.func_175667_e(at)) return false;
            IBlockState state = world.func_180495_p(at);
            return capturable(state) && state.func_177230_c() == seedState.func_177230_c();
        };
        // The layout picks the flood: a panel for vertical layouts, a vertical search for moats,
        // and the plain search otherwise.
        Set<ControllerPlatform.Cell> cells = verticalLayout ? ControllerPlatform.discoverPanel(first, launch, matches)
                : moat ? ControllerPlatform.discoverVertical(first, launch, matches)
                : ControllerPlatform.discover(first, launch, matches);
        // A flood that reaches the cap has run into terrain rather than a platform.
        if (cells.isEmpty() || cells.size() >= ControllerPlatform.MAX_CELLS) return null;
        Map<BlockPos, IBlockState> found = new LinkedHashMap<BlockPos, IBlockState>();
        for (ControllerPlatform.Cell cell : cells) {
            BlockPos at = new BlockPos(cell.x, cell.y, cell.z);
            found.put(at, capturedSourceState(at));
        }
        return found;
    }

    /** Records sources (and their rows and tile data) as the ramp's journal. */
    private void journal(Map<BlockPos, IBlockState> captured) {
        EnumFacing heading = rampDirection();
        // Tile data is saved before anything changes, because capture replaces these blocks
        // afterwards.
        Map<BlockPos, NBTTagCompound> tags = new HashMap<BlockPos, NBTTagCompound>();
        for (BlockPos at : captured.keySet()) {
            TileEntity tile = field_145850_b.func_175625_s(at);
            if (tile != null) tags.put(at, tile.func_189515_b(new NBTTagCompound()));
        }
        // Rows count forward along the heading. Heading NORTH with sources at z 10, 9 and 8 gives
        // along values -10, -9 and -8, so length is 3 and the rows are 0 (z 10), 1 and 2.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (BlockPos at : captured.keySet()) {
            int along = along(at, heading);
            min = Math.min(min, along);
            max = Math.max(max, along);
        }
        length = max - min + 1;
        sources.clear();
        sourceTags.clear();
        rows.clear();
        // parts is cleared with the rest of the journal, so a ramp being journalled is never
        // counted as attached to earlier parts.
        parts.clear();
        sources.putAll(captured);
        sourceTags.putAll(tags);
        for (BlockPos at : captured.keySet()) rows.put(at, along(at, heading) - min);
    }

    private IBlockState partState() {
        return ModBlocks.CONTROLLED_RAMP.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, rampDirection());
    }

    /** Source collision height: the treads span the source's own box, a full block when it has none. */
    private double[] band(IBlockState source, BlockPos at) {
        AxisAlignedBB box = field_145850_b == null ? null : source.func_185900_c(field_145850_b, at);
        double low = box == null ? 0.0 : box.field_72338_b, high = box == null ? 1.0 : box.field_72337_e;
        // A slab-like box from 0 to 0.5 gives the band {0, 0.5}. An empty box, or one under 1e-6
        // tall, counts as a full block.
        return high - low < 1.0E-6 ? new double[] {0.0, 1.0} : new double[] {low, high};
    }

    /** Every block a source's treads pass through between the retracted and deployed poses. */
    private Set<BlockPos> sweep(BlockPos source, int row, double[] band) {
        Set<BlockPos> cells = new LinkedHashSet<BlockPos>();
        // The source cell is always included, even when no tread box covers it.
        cells.add(source);
        double start = startHalf / 2.0, end = endHalf / 2.0;
        int x = source.func_177958_n(), y = source.func_177956_o(), z = source.func_177952_p();
        if (escalator != 0) {
            // An escalator only takes a vertical column at the source's x and z, from the first to
            // the last block the band occupies up to the end offset.
            int first = RampGeometry.firstOccupiedY(y, band[0], 0.0, end), last = RampGeometry.lastOccupiedY(y, band[1], 0.0, end);
            for (int cy = first; cy <= last; cy++) cells.add(new BlockPos(x, cy, z));
            return cells;
        }
        RampGeometry.Direction facing = TileEntityControlledRamp.direction(rampDirection());
        // An elevator moves one tread per source; a ramp moves treadCount(treadPixels) of them.
        int steps = elevator ? 1 : ControllerPlatform.treadCount(treadPixels);
        for (int step = 0; step < steps; step++) {
            RampGeometry.Box box = RampGeometry.movingTread(facing, x, y, z, band[0], band[1], row, length, start, end,
                    treadPixels, step, 0.0, 1.0, elevator, travelAxis, true, speed == 0, interpolation);
            // The 1e-8 margins keep a box edge that lies exactly on a block face from claiming the
            // next block. X from 2.0 to 3.0 gives only block 2, while 2.0 to 3.2 gives 2 and 3.
            for (int bx = (int) Math.floor(box.minX + 1.0E-8); bx < Math.ceil(box.maxX - 1.0E-8); bx++)
                for (int by = (int) Math.floor(box.minY + 1.0E-8); by < Math.ceil(box.maxY - 1.0E-8); by++)
                    for (int bz = (int) Math.floor(box.minZ + 1.0E-8); bz < Math.ceil(box.maxZ - 1.0E-8); bz++)
                        cells.add(new BlockPos(bx, by, bz));
        }
        return cells;
    }

    /** Which journalled sources draw into which cell; every source at least into its own. */
    private Map<BlockPos, List<BlockPos>> plan() {
        Map<BlockPos, List<BlockPos>> plan = new LinkedHashMap<BlockPos, List<BlockPos>>();
        for (Map.Entry<BlockPos, IBlockState> entry : sources.entrySet()) {
            Integer row = rows.get(entry.getKey());
            for (BlockPos cell : sweep(entry.getKey(), row == null ? 0 : row, band(entry.getValue(), entry.getKey()))) {
                // Origins keep source order, so where sweeps overlap, fill draws the shared cell
                // from the earliest discovered source.
                List<BlockPos> origins = plan.get(cell);
                if (origins == null) plan.put(cell, origins = new ArrayList<BlockPos>());
                origins.add(entry.getKey());
            }
        }
        return plan;
    }

    private boolean free(BlockPos at) {
        IBlockState state = field_145850_b.func_180495_p(at);
        // A cell is free when it holds air or a replaceable material.
        return state.func_177230_c() == Blocks.field_150350_a || state.func_185904_a().func_76222_j();
    }

    private boolean capture() {
        World world = field_145850_b;
        Map<BlockPos, IBlockState> captured = discover();
        if (captured == null) return fail("Place blocks in front of the controller to form the ramp");
        journal(captured);
        Map<BlockPos, List<BlockPos>> plan = plan();
        Map<BlockPos, IBlockState> clearedCells = new LinkedHashMap<BlockPos, IBlockState>();
        for (BlockPos cell : plan.keySet()) {
            // Source cells are not checked, since they are swapped for parts anyway.
            if (captured.containsKey(cell)) continue;
            // Every cell is checked before any block changes, so a blocked path leaves the world
            // untouched. The journal is wiped, attached() stays false, and the next request
            // discovers the platform again.
            if (cell.equals(field_174879_c) || !world.func_175667_e(cell) || !world.func_175701_a(cell) || !free(cell)) {
                sources.clear();
                sourceTags.clear();
                rows.clear();
                return fail("The ramp's path is blocked at " + cell.func_177958_n() + ", " + cell.func_177956_o() + ", "
                        + cell.func_177952_p());
            }
            // The cell's current state is kept so recover can put it back.
            clearedCells.put(cell, world.func_180495_p(cell));
        }
        cleared.clear();
        cleared.putAll(clearedCells);
        for (Map.Entry<BlockPos, List<BlockPos>> entry : plan.entrySet()) {
            BlockPos at = entry.getKey();
            world.func_175713_t(at);
            world.func_180501_a(at, partState(), 2);
            TileEntity tile = world.func_175625_s(at);
            TileEntityControlledRamp part;
            // The tile that came with the part state is reused; only when there is none is a fresh
            // part tile set at the cell.
            if (tile instanceof TileEntityControlledRamp) {
                part = (TileEntityControlledRamp) tile;
            } else {
                part = new TileEntityControlledRamp();
                world.func_175690_a(at, part);
            }
            fill(part, at, entry.getValue());
            parts.add(at);
        }
        error = false;
        status = "Captured " + captured.size() + " blocks";
        return true;
    }

    /**
     * The cells of the ramp at a deployment, for a carried ramp: the sources when retracted, the
     * settled parts otherwise. The journal takes that endpoint, but the world is left alone.
     */
    public List<VehicleStructure.Cell> vehicleEndpoint(double deployment) {
        double pose = Math.max(0.0, Math.min(1.0, deployment));
        // A ramp carried without a journal discovers its platform anew, but only when asked for a
        // deployed pose.
        if (sources.isEmpty() && field_145850_b != null && pose > 0.0) {
            Map<BlockPos, IBlockState> found = discover();
            if (found != null) journal(found);
        }
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        // parts is rebuilt from the journal; no block in the world is changed.
        parts.clear();
        // At the retracted end the sources themselves are returned, and the whole journal is
        // forgotten, leaving this controller detached.
        if (pose <= 0.0) {
            for (Map.Entry<BlockPos, IBlockState> entry : sources.entrySet()) {
                cells.add(new VehicleStructure.Cell(entry.getKey(), entry.getValue(), sourceTags.get(entry.getKey())));
            }
            sources.clear();
            sourceTags.clear();
            rows.clear();
            cleared.clear();
        } else {
            long now = field_145850_b == null ? 0L : field_145850_b.func_82737_E();
            cleared.clear();
            for (Map.Entry<BlockPos, List<BlockPos>> entry : plan().entrySet()) {
                BlockPos at = entry.getKey();
                // Non-source cells are recorded as air, not as whatever the world holds there now.
                if (!sources.containsKey(at)) cleared.put(at, Blocks.field_150350_a.func_176223_P());
                TileEntityControlledRamp part = new TileEntityControlledRamp();
                // The part is given the world and a position only so it can be filled and saved.
                // It is never placed.
                part.func_145834_a(field_145850_b);
                part.func_174878_a(at);
                fill(part, at, entry.getValue());
                part.move(true, pose, now, durationTicks(), false);
                cells.add(new VehicleStructure.Cell(at, partState(), part.func_189515_b(new NBTTagCompound())));
                parts.add(at);
            }
        }
        // The pose settles at the endpoint with no motion running.
        from = target = pose;
        moving = false;
        return cells;
    }

    /** Sets a part up for its cell: drawn from its first origin, restoring what the cell held. */
    private void fill(TileEntityControlledRamp part, BlockPos at, List<BlockPos> origins) {
        BlockPos first = origins.get(0);
        // A part whose first origin is not a journalled source draws from air.
        IBlockState source = sources.containsKey(first) ? sources.get(first) : Blocks.field_150350_a.func_176223_P();
        part.controller = field_174879_c;
        part.source = source;
        // replaced is what the cell held before the ramp: the source state at a source cell, the
        // cleared state at a swept cell, and air otherwise.
        part.replaced = sources.containsKey(at) ? sources.get(at) : cleared.containsKey(at) ? cleared.get(at) : Blocks.field_150350_a.func_176223_P();
        part.sourceTileTags.clear();
        for (BlockPos origin : origins) {
            NBTTagCompound tag = sourceTags.get(origin);
            // Tags are copied so parts never share compounds with the journal.
            if (tag != null) part.sourceTileTags.put(origin, tag.func_74737_b());
        }
        part.origins.clear();
        part.origins.addAll(origins);
        part.row = rows.containsKey(first) ? rows.get(first) : 0;
        part.length = length;
        part.sourceY = first.func_177956_o();
        part.treadPixels = treadPixels;
        part.interpolation = interpolation;
        part.travelAxis = travelAxis;
        part.speed = speed;
        part.escalator = escalator;
        part.extendSegments = extendSegments;
        part.elevator = elevator;
        part.moat = moat;
        part.verticalLayout = verticalLayout;
        part.verticalMoatSources = verticalMoatSources;
        part.vehicleFrozen = vehicleFrozen;
        part.moatGeometryRevision = moatGeometryRevision;
        double[] band = band(source, first);
        part.low = band[0];
        part.high = band[1];
        part.setHalfOffsets(startHalf, endHalf);
        // Every part starts retracted at pose 0 at the current tick; requestPose or
        // vehicleEndpoint move it afterwards.
        part.move(false, 0.0, field_145850_b == null ? 0L : field_145850_b.func_82737_E(), durationTicks(), false);
    }

    private int along(BlockPos at, EnumFacing heading) {
        if (verticalLayout) return at.func_177956_o();
        // The horizontal position is projected onto the heading: heading EAST gives x, NORTH gives
        // -z.
        return at.func_177958_n() * heading.func_82601_c() + at.func_177952_p() * heading.func_82599_e();
    }

    private static boolean capturable(IBlockState state) {
        // Capturable means not air, not a ramp part, not a controller, and not of a material for
        // which func_76224_d holds.
        return state.func_177230_c() != Blocks.field_150350_a && !(state.func_177230_c() instanceof BlockControlledRamp)
                && !(state.func_177230_c() instanceof BlockRampController) && !state.func_185904_a().func_76224_d();
    }

    private boolean fail(String message) {
        error = true;
        status = message;
        changed();
        return false;
    }

    private void finishRetraction() {
        recover(false);
    }

    /** Gives every captured block back and forgets the parts; force skips the owner check of parts. */
    public boolean recover(boolean force) {
        if (field_145850_b == null || field_145850_b.field_72995_K) return false;
        // Cells that are not this controller's parts are skipped. With force they are taken over
        // only if they still hold CONTROLLED_RAMP, so another block built there is left alone.
        for (BlockPos at : new ArrayList<BlockPos>(parts)) {
            TileEntity tile = field_145850_b.func_175625_s(at);
            boolean ours = tile instanceof TileEntityControlledRamp && ((TileEntityControlledRamp) tile).belongsTo(field_174879_c);
            if (!ours && !force) continue;
            if (!ours && field_145850_b.func_180495_p(at).func_177230_c() != ModBlocks.CONTROLLED_RAMP) continue;
            // Each cell gets back its journalled source state, or its cleared state, or air if
            // neither was recorded.
            IBlockState source = sources.containsKey(at) ? sources.get(at) : cleared.get(at);
            field_145850_b.func_175713_t(at);
            field_145850_b.func_180501_a(at, source == null ? Blocks.field_150350_a.func_176223_P() : source, 3);
            NBTTagCompound tag = sourceTags.get(at);
            TileEntity restored = tag == null ? null : field_145850_b.func_175625_s(at);
            if (restored != null) {
                NBTTagCompound copy = tag.func_74737_b();
                // The saved tile data is given the cell's current x, y and z, so data from a
                // journal shifted on load lands on the tile where it now stands.
                copy.func_74768_a("x", at.func_177958_n());
                copy.func_74768_a("y", at.func_177956_o());
                copy.func_74768_a("z", at.func_177952_p());
                restored.func_145839_a(copy);
                restored.func_70296_d();
            }
        }
        // The whole journal is forgotten, including entries for cells that were skipped above.
        parts.clear();
        sources.clear();
        sourceTags.clear();
        rows.clear();
        cleared.clear();
        from = target = 0.0;
        moving = false;
        status = "Retracted";
        changed();
        return true;
    }

    public boolean owns(TileEntityControlledRamp part) {
        return part != null && parts.contains(part.func_174877_v()) && part.belongsTo(field_174879_c);
    }

    public List<BlockPos> vehicleCells() {
        return new ArrayList<BlockPos>(parts);
    }

    public List<BlockPos> vehicleSources() {
        return new ArrayList<BlockPos>(sources.keySet());
    }

    public int area() {
        return sources.size();
    }

    /** The cells the ramp holds at one end of its travel: the sources when closed, the parts otherwise. */
    public List<VehicleStructure.Cell> vehicleEndpoint(boolean closed) {
        // Unlike the pose-based version, this reads the live world and leaves the journal and
        // parts unchanged.
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        if (closed) {
            for (Map.Entry<BlockPos, IBlockState> entry : sources.entrySet()) {
                cells.add(new VehicleStructure.Cell(entry.getKey(), entry.getValue(), sourceTags.get(entry.getKey())));
            }
        } else if (field_145850_b != null) {
            for (BlockPos at : parts) {
                TileEntity tile = field_145850_b.func_175625_s(at);
                cells.add(new VehicleStructure.Cell(at, field_145850_b.func_180495_p(at),
                        tile == null ? null : tile.func_189515_b(new NBTTagCompound())));
            }
        }
        return cells;
    }

    /** World boxes a Moat ramp sweeps between its two poses. */
    public List<AxisAlignedBB> vehicleMoatSweep() {
        List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
        if (!moat) return boxes;
        double start = startHalf / 2.0, end = endHalf / 2.0;
        for (BlockPos at : parts) {
            // Each part gives one column at its x and z, from the lowest block a bottom at 0.0
            // reaches to the highest block a top at 1.0 reaches, over the start and end offsets.
            int low = RampGeometry.firstOccupiedY(at.func_177956_o(), 0.0, start, end);
            int high = RampGeometry.lastOccupiedY(at.func_177956_o(), 1.0, start, end);
            boxes.add(new AxisAlignedBB(at.func_177958_n(), low, at.func_177952_p(), at.func_177958_n() + 1, high + 1,
                    at.func_177952_p() + 1));
        }
        return boxes;
    }

    // ---- life cycle and saving ----

    public void changed() {
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            // Without a world only func_70296_d runs. Otherwise func_184138_a also gets the
            // block's state, the same state as before and after.
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    @Override
    public void onLoad() {
        // Registration with RedstoneChannels happens only with a world and field_72995_K unset,
        // matching the unregistering below.
        if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.register(this);
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            RedstoneChannels.unregister(this);
            // Both leaving paths drop the registry membership; only func_145843_s also clears a
            // pending canopy wait.
            RampCanopyCoordination.clearRampWait(this);
        }
    }

    @Override
    public void onChunkUnload() {
        if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.unregister(this);
    }

    @Override
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState before, IBlockState after) {
        // The tile is kept while the block stays the same, so a state change such as a new FACING
        // does not drop the journal.
        return before.func_177230_c() != after.func_177230_c();
    }

    private static NBTTagCompound at(BlockPos pos) {
        NBTTagCompound entry = new NBTTagCompound();
        // Upper-case keys keep journal positions apart from the lower-case x, y and z that
        // journalShift reads from the tile's own tag.
        entry.func_74768_a("X", pos.func_177958_n());
        entry.func_74768_a("Y", pos.func_177956_o());
        entry.func_74768_a("Z", pos.func_177952_p());
        return entry;
    }

    /** An entry's position (X/Y/Z ints, or a packed Pos long), moved by shift. */
    static BlockPos position(NBTTagCompound entry, BlockPos shift) {
        // Entries may hold X/Y/Z ints or one packed Pos long; either is then moved by shift.
        BlockPos pos = entry.func_74764_b("X")
                ? new BlockPos(entry.func_74762_e("X"), entry.func_74762_e("Y"), entry.func_74762_e("Z"))
                : BlockPos.func_177969_a(entry.func_74763_f("Pos"));
        return pos.func_177971_a(shift);
    }

    /** How far the tile moved since the save recorded its origin (a copy or a carried vehicle). */
    static BlockPos journalShift(NBTTagCompound tag) {
        // Without a stored origin the shift is zero. For example, saved at (10, 64, 10) and loaded
        // at (15, 64, 10), the shift is (5, 0, 0), and every journal entry moves 5 along x.
        if (!tag.func_150297_b(RampCopyData.ORIGIN, 4)) return BlockPos.field_177992_a;
        BlockPos current = new BlockPos(tag.func_74762_e("x"), tag.func_74762_e("y"), tag.func_74762_e("z"));
        return current.func_177973_b(BlockPos.func_177969_a(tag.func_74763_f(RampCopyData.ORIGIN)));
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // The origin is written on every save, so when a copied tag lands elsewhere, journalShift
        // measures the move.
        tag.func_74772_a(RampCopyData.ORIGIN, field_174879_c.func_177986_g());
        tag.func_74768_a("ControllerVersion", 9);
        tag.func_74768_a("StartOffset", startHalf / 2);
        tag.func_74768_a("EndOffset", endHalf < 0 ? -((Math.abs(endHalf) + 1) / 2) : (endHalf + 1) / 2);
        tag.func_74768_a("StartOffsetHalfSteps", startHalf);
        tag.func_74768_a("EndOffsetHalfSteps", endHalf);
        tag.func_74768_a("TreadPixels", treadPixels);
        tag.func_74757_a("ActivateOnPower", activateOnPower);
        tag.func_74757_a("Elevator", elevator);
        tag.func_74757_a("ExtendSegments", extendSegments);
        tag.func_74768_a("SpeedMode", speed);
        tag.func_74757_a("MatchTextures", matchTextures);
        tag.func_74768_a("RampInterpolation", interpolation);
        tag.func_74768_a("EscalatorMode", escalator);
        tag.func_74757_a("MoatMode", moat);
        tag.func_74757_a("RampVerticalLayout", verticalLayout);
        tag.func_74768_a("TravelAxis", travelAxis);
        if (direction != null) tag.func_74768_a("RampDirection", direction.func_176736_b());
        tag.func_74768_a("RedstoneChannel", channels.isEmpty() ? 0 : channels.first());
        tag.func_74783_a("RedstoneChannels", channels.toArray());
        if (analogDeployment) tag.func_74757_a("RampAnalogDeployment", true);
        tag.func_74757_a("VehicleRampFrozen", vehicleFrozen);
        tag.func_74757_a("MoatVerticalSources", verticalMoatSources);
        tag.func_74768_a("MoatGeometryRevision", moatGeometryRevision);
        tag.func_74772_a("ConfigurationRevision", configurationRevision);
        if (owner != null) tag.func_186854_a("Owner", owner);
        tag.func_74757_a("Error", error);
        tag.func_74778_a("Status", status);
        tag.func_74757_a("SignalKnown", signalKnown);
        // Latched and Open both record target > 0.
        tag.func_74757_a("Latched", target > 0.0);
        tag.func_74757_a("ChannelSignal", channelSignal);
        tag.func_74768_a("ChannelLevel", channelLevel);
        tag.func_74757_a("EscalatorRunning", escalatorSignal);
        tag.func_74757_a("Asleep", asleep);
        tag.func_74757_a("WaitingForCanopy", waitingForCanopy);
        tag.func_74757_a("RecoveryPending", false);
        tag.func_74768_a("Length", length);
        // The first source's state is saved on its own as the fallback for entries read without
        // State.
        if (!sources.isEmpty()) tag.func_74782_a("Original", NBTUtil.func_190009_a(new NBTTagCompound(), sources.values().iterator().next()));
        NBTTagList list = new NBTTagList(), tiles = new NBTTagList(), cells = new NBTTagList();
        for (Map.Entry<BlockPos, IBlockState> entry : sources.entrySet()) {
            NBTTagCompound item = at(entry.getKey());
            item.func_74782_a("State", NBTUtil.func_190009_a(new NBTTagCompound(), entry.getValue()));
            Integer row = rows.get(entry.getKey());
            item.func_74768_a("Row", row == null ? 0 : row);
            list.func_74742_a(item);
            NBTTagCompound saved = sourceTags.get(entry.getKey());
            if (saved != null) {
                NBTTagCompound tile = at(entry.getKey());
                tile.func_74782_a("Tile", saved.func_74737_b());
                tiles.func_74742_a(tile);
            }
        }
        for (BlockPos part : parts) cells.func_74742_a(at(part));
        NBTTagList clearedList = new NBTTagList();
        for (Map.Entry<BlockPos, IBlockState> entry : cleared.entrySet()) {
            NBTTagCompound item = at(entry.getKey());
            item.func_74782_a("State", NBTUtil.func_190009_a(new NBTTagCompound(), entry.getValue()));
            clearedList.func_74742_a(item);
        }
        tag.func_74782_a("RampClearedCells", clearedList);
        tag.func_74782_a("Sources", list);
        tag.func_74782_a("RampSourceTiles", tiles);
        tag.func_74782_a("Cells", cells);
        tag.func_74757_a("Open", target > 0.0);
        tag.func_74780_a("StartPose", from);
        tag.func_74780_a("RampTargetPose", target);
        tag.func_74757_a("Moving", moving);
        tag.func_74772_a("StartTick", startTick);
        tag.func_74772_a("LastStepTick", lastStepTick);
        tag.func_74768_a("Duration", duration);
        tag.func_74780_a("EscalatorDistance", beltDistance);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        BlockPos shift = journalShift(tag);
        // A stored TravelAxis of 1 negates both offsets and becomes axis 2. For example
        // StartOffsetHalfSteps 4 then loads as -4.
        boolean left = tag.func_74762_e("TravelAxis") == 1;
        int start = tag.func_74764_b("StartOffset") ? tag.func_74762_e("StartOffset") : 0;
        // A missing EndOffset of -3 gives endHalf -6, the field's default.
        int end = tag.func_74764_b("EndOffset") ? tag.func_74762_e("EndOffset") : -3;
        if (left) {
            start = -start;
            end = -end;
        }
        // Half-step keys win over the rounded whole-block keys, and both go through the same
        // negation.
        startHalf = tag.func_74764_b("StartOffsetHalfSteps") ? tag.func_74762_e("StartOffsetHalfSteps") * (left ? -1 : 1) : start * 2;
        endHalf = tag.func_74764_b("EndOffsetHalfSteps") ? tag.func_74762_e("EndOffsetHalfSteps") * (left ? -1 : 1) : end * 2;
        startHalf = Math.max(-32, Math.min(32, startHalf));
        endHalf = Math.max(-32, Math.min(32, endHalf));
        treadPixels = tag.func_74764_b("TreadPixels") ? tag.func_74762_e("TreadPixels") : 8;
        if (!ControllerPlatform.validTreadPixels(treadPixels)) treadPixels = 8;
        activateOnPower = !tag.func_74764_b("ActivateOnPower") || tag.func_74767_n("ActivateOnPower");
        elevator = tag.func_74767_n("Elevator");
        extendSegments = tag.func_74767_n("ExtendSegments");
        speed = Math.max(0, Math.min(2, tag.func_74764_b("SpeedMode") ? tag.func_74762_e("SpeedMode")
                : tag.func_74764_b("Speed") ? tag.func_74762_e("Speed") : 1));
        matchTextures = !tag.func_74764_b("MatchTextures") || tag.func_74767_n("MatchTextures");
        interpolation = Math.max(0, Math.min(2, tag.func_74762_e("RampInterpolation")));
        escalator = Math.max(0, Math.min(2, tag.func_74762_e("EscalatorMode")));
        moat = tag.func_74767_n("MoatMode");
        verticalLayout = tag.func_74767_n("RampVerticalLayout");
        travelAxis = left ? 2 : Math.max(0, Math.min(2, tag.func_74762_e("TravelAxis")));
        // Math.abs of the remainder keeps the index in 0..3: a stored -1 gives 1, and 6 gives 2.
        direction = tag.func_74764_b("RampDirection") ? EnumFacing.func_176731_b(Math.abs(tag.func_74762_e("RampDirection") % 4)) : null;
        // The single RedstoneChannel key is read first, and a RedstoneChannels array that
        // ChannelList.of accepts replaces it.
        ChannelList read = tag.func_74762_e("RedstoneChannel") > 0 ? ChannelList.of(tag.func_74762_e("RedstoneChannel")) : ChannelList.EMPTY;
        if (tag.func_150297_b("RedstoneChannels", 11)) {
            try {
                read = ChannelList.of(tag.func_74759_k("RedstoneChannels"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The channels are assigned directly, so no registry notification happens here.
        channels = read;
        analogDeployment = tag.func_74767_n("RampAnalogDeployment");
        vehicleFrozen = tag.func_74767_n("VehicleRampFrozen");
        verticalMoatSources = tag.func_74767_n("MoatVerticalSources");
        moatGeometryRevision = tag.func_74762_e("MoatGeometryRevision");
        configurationRevision = tag.func_74763_f("ConfigurationRevision");
        owner = tag.func_186855_b("Owner") ? tag.func_186857_a("Owner") : null;
        error = tag.func_74767_n("Error");
        status = tag.func_74779_i("Status");
        signalKnown = tag.func_74767_n("SignalKnown");
        channelSignal = tag.func_74767_n("ChannelSignal");
        // Without ChannelLevel the level follows ChannelSignal, as 15 or 0.
        channelLevel = tag.func_74764_b("ChannelLevel") ? tag.func_74762_e("ChannelLevel") : channelSignal ? 15 : 0;
        escalatorSignal = tag.func_74767_n("EscalatorRunning");
        asleep = tag.func_74767_n("Asleep");
        waitingForCanopy = tag.func_74767_n("WaitingForCanopy");
        // A stored length below 1 is raised to 1.
        length = Math.max(1, tag.func_74762_e("Length"));
        sources.clear();
        sourceTags.clear();
        rows.clear();
        IBlockState original = tag.func_150297_b("Original", 10) ? NBTUtil.func_190008_d(tag.func_74775_l("Original"))
                : Blocks.field_150350_a.func_176223_P();
        NBTTagList list = tag.func_150295_c("Sources", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound item = list.func_150305_b(i);
            // Every journal position is moved by the shift, so a copied or carried ramp recovers
            // its blocks where it now stands.
            BlockPos pos = position(item, shift);
            sources.put(pos, item.func_150297_b("State", 10) ? NBTUtil.func_190008_d(item.func_74775_l("State")) : original);
            rows.put(pos, item.func_74762_e("Row"));
        }
        NBTTagList tiles = tag.func_150295_c("RampSourceTiles", 10);
        for (int i = 0; i < tiles.func_74745_c(); i++) {
            NBTTagCompound item = tiles.func_150305_b(i);
            sourceTags.put(position(item, shift), item.func_74775_l("Tile").func_74737_b());
        }
        cleared.clear();
        NBTTagList clearedList = tag.func_150295_c("RampClearedCells", 10);
        for (int i = 0; i < clearedList.func_74745_c(); i++) {
            NBTTagCompound item = clearedList.func_150305_b(i);
            cleared.put(position(item, shift), NBTUtil.func_190008_d(item.func_74775_l("State")));
        }
        parts.clear();
        NBTTagList cells = tag.func_150295_c("Cells", 10);
        for (int i = 0; i < cells.func_74745_c(); i++) parts.add(position(cells.func_150305_b(i), shift));
        from = Math.max(0.0, Math.min(1.0, tag.func_74769_h("StartPose")));
        // Without RampTargetPose the target comes from Open, as 1 or 0.
        target = tag.func_74764_b("RampTargetPose") ? Math.max(0.0, Math.min(1.0, tag.func_74769_h("RampTargetPose")))
                : tag.func_74767_n("Open") ? 1.0 : 0.0;
        moving = tag.func_74767_n("Moving");
        startTick = tag.func_74763_f("StartTick");
        // Without LastStepTick, catch-up counts from startTick.
        lastStepTick = tag.func_74764_b("LastStepTick") ? tag.func_74763_f("LastStepTick") : startTick;
        duration = Math.max(1, tag.func_74762_e("Duration"));
        beltDistance = tag.func_74769_h("EscalatorDistance");
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The update tag is the full save tag, so the journal and motion fields go to clients as
        // well.
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 1, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        // The whole tag is read back, replacing the receiving tile's journal and motion state
        // along with its choices.
        func_145839_a(packet.func_148857_g());
    }
}
