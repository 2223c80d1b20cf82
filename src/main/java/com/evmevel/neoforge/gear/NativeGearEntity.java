/*
 * Holds the state of one section of a multi-block moving arm, and on the section that owns the
 * formation it also runs the arm. On the server, tick first rebuilds the formation when asked. It
 * then turns redstone into a deployed or retracted target and steps progress between 0 and 1,
 * committing a step only after block pushing, target clearance and a rider plan all accept it.
 * Member sections point at the owning section through owner, and that section alone keeps the
 * assembly, columns, member list and door passages. Saved and synced state goes through stateTag
 * and loadAdditional, which validates strictly and turns the section inert, keeping its original
 * tag, when any check throws. Clients get either a full descriptor or a motion-only packet, and
 * accept it only when identity, view header and a rising revision all match.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.ArmAngleAdjustment;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmLandingAngles;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.ArmResourceIndicator;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearPoseCache;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.core.LandingAnglePolicy;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.door.NativeLargeDoorEntity;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.gear.track.NativeTrackDescriptor;
import com.evmevel.neoforge.gear.track.NativeTrackEntity;
import com.evmevel.neoforge.gear.track.NativeTrackGeometry;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.redstone.ChannelList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Implementing NativeChannelMember lets the redstone channel registry call
 * beforeChannelRegistration and setChannelLevel on this section and read its channels through
 * getRedstoneChannels.
 */
public class NativeGearEntity extends BlockEntity implements NativeChannelMember {
    /**
     * Passed to GearMotion.advance as the duration, with a step of 1 on each server tick that
     * moves the arm.
     */
    public static final int DURATION = 24;
    /**
     * Tag key for the parking hold. stateTag writes it only in full saves while parkingHeld is
     * set. loadAdditional accepts it only as byte 1 on a foot-less assembly with no angle
     * adjustment, and only with a payload present that, if materialized, was captured at the saved
     * progress.
     */
    static final String PARKING_HOLD = "NativeGearParkingHold";

    /**
     * Immutable snapshot rebuilt by publish after each sync, load, motion packet and carried pose.
     * It lives in a volatile field, so a reader gets one whole set of values rather than fields
     * taken from different updates.
     */
    public record Visual(NativeGearSettings settings, Direction mount, BlockPos owner, GearTopology.Assembly assembly,
                         List<BlockPos> columns, double progress, boolean target, boolean blocked, boolean inert,
                         int revision) {
    }

    private NativeGearSettings settings = NativeGearSettings.defaults();
    /**
     * Non-null while a change of the starting angle is still being worked through. While it is
     * set, it supplies the physical angles, refuses shape changes, makes input return early, keeps
     * resources from moving and forces configure to choose a retracted target.
     */
    private ArmAngleAdjustment angleAdjustment;
    private final LandingAnglePolicy.Cache landingAngleCache = new LandingAnglePolicy.Cache();
    private GearPoseCache poseCache;
    private Direction mount = Direction.DOWN;
    private Direction componentFrame = Direction.DOWN;
    /**
     * When false, install copies the foot facing from the block FACING of the first foot, and
     * stateTag drops ArmFootFacing. configure sets it once a new foot facing is chosen.
     */
    private boolean footFacingExplicit;
    /**
     * Position of the controlling section. It equals worldPosition on the controller and is null
     * while the section belongs to no formation.
     */
    private BlockPos owner;
    private GearTopology.Assembly assembly;
    /**
     * On the controller this holds every cell from restoredMembers minus the door passages.
     * Non-root sections keep an empty list.
     */
    private List<BlockPos> members = List.of();
    /**
     * Offsets of the column bases from the controller. The default single ZERO entry stands for
     * one column at the section itself.
     */
    private List<BlockPos> columns = List.of(BlockPos.ZERO);
    /**
     * Feet of a size-2 wheel assembly whose cell holds PART 0. When the set is empty, wheelRoot
     * reads the block at the foot instead.
     */
    private Set<GearTopology.Cell> wheelRoots = Set.of();
    /**
     * Interior column cells where a large door is seated in place of an arm section. They are left
     * out of members and checked with doorCell instead.
     */
    private Set<BlockPos> doorPassages = Set.of();
    /**
     * Last loaded or recovery tag. A full save starts from a copy of it, so keys this class does
     * not write survive, and an inert section saves it unchanged.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Saved in full tags so actor can find the player again after the weak reference below is
     * cleared or the arm is reloaded.
     */
    private UUID operator;
    /**
     * A weak reference does not keep the player object alive. actor checks it before falling back
     * to a lookup by operator.
     */
    private WeakReference<ServerPlayer> authorizedActor = new WeakReference<>(null);
    private NativeGearStoredSections storedSections;
    private boolean retractionStroke;
    private NativeGearPayload payload;
    private NativeGearPayloadView payloadView;
    /**
     * Regenerated whenever the payload or its view changes. Clients accept a reused cached view
     * and motion-only packets only while the header they hold matches.
     */
    private UUID viewHeader = UUID.randomUUID();
    /**
     * Optional hook that receives every update packet getUpdatePacket builds.
     */
    static BiConsumer<NativeGearEntity, ClientboundBlockEntityDataPacket> packetProbe;
    /**
     * Together with sentHeader and sentDescriptor, records what the last update packet was built
     * from, so getUpdatePacket can tell whether a motion-only packet is enough.
     */
    private NativeGearPayload sentPayload;
    private UUID sentHeader;
    private CompoundTag sentDescriptor;
    /**
     * Persistent identity written into every tag. Clients, motion packets and the landing journal
     * reject data carrying a different one.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * Set on the client from loadedIdentity. Until it is true, acceptsFull takes any full tag;
     * after that, only tags with the same identity and no lower revision.
     */
    private boolean clientIdentityKnown;
    private boolean loadedIdentity;
    private boolean inert;
    private boolean initialized;
    /**
     * Starts true and is set again after every load, so the first authorized tick or channel
     * registration runs rebuild before anything moves.
     */
    private boolean rebuild = true;
    private boolean inputDirty = true;
    /**
     * True asks for the deployed end at progress 1, false for the retracted end at progress 0.
     */
    private boolean target = true;
    private boolean blocked;
    private boolean signalKnown;
    /**
     * Last combined redstone power seen by input. A command is sent only when it changes, or on
     * the first reading after signalKnown is cleared.
     */
    private boolean lastSignal;
    private boolean parkingHeld;
    /**
     * Stroke position from 0 to 1. Sections reset by release, or by a failed load, rest at 1.
     */
    private double progress = 1;
    /**
     * Last of 0 or 1 that the arm actually stood at. A blocked or refused stroke tries to return
     * here, and load rejects any other value.
     */
    private double lastEndpoint = 1;
    /**
     * Last channel level reported. It is only compared to skip repeated reports, because input
     * reads the channel level itself.
     */
    private int received;
    /**
     * Raised by each sync with addExact. Clients drop motion packets whose revision is not higher
     * than the one they hold.
     */
    private int revision;
    private String error = "Complete the mounting struts first";
    /**
     * Written by publish on the server or client thread, and read through visual.
     */
    private volatile Visual visual;
    /**
     * Cache keys for geometryReach, compared by reference, so any newly built settings, list or
     * payload object forces a recomputation.
     */
    private GearTopology.Assembly reachAssembly;
    private List<BlockPos> reachColumns;
    private NativeGearPayload reachPayload;
    private NativeGearPayloadView reachView;
    private NativeGearSettings reachSettings;
    private double reach;
    /**
     * Four-slot ring buffer of recent phases and the game times they were seen. interactionHead is
     * the next slot to write, and interactionCount stops at 4.
     */
    private final double[] interactionPhases = new double[4];
    private final long[] interactionTicks = new long[4];
    private int interactionHead;
    private int interactionCount;
    /**
     * NaN never equals a phase, so storing NaN forces the next collisionBoxes call to recompute.
     * interactionBoxPhase works the same way for interactionBoxes.
     */
    private double boxesPhase = Double.NaN;
    /**
     * Cache keys for interactionSources, compared by reference like the reach keys.
     */
    private GearTopology.Assembly sourceAssembly;
    private List<BlockPos> sourceColumns;
    private Set<GearTopology.Cell> sourceWheels;
    private NativeGearSettings sourceSettings;
    private Direction sourceMount;
    /**
     * Holds the cached result that interactionSources returns, rebuilt only when one of the source
     * keys changes.
     */
    private List<BlockPos> interactionSources = List.of();
    private NativeTrackDescriptor sourceTracks;
    private List<AABB> boxes = List.of();
    private double interactionBoxPhase = Double.NaN;
    private List<AABB> interactionBoxes = List.of();
    private NativeGearResourceTransfer resourceConnection;
    private ArmResourceIndicator resourceIndicator;

    public NativeTrackDescriptor trackDescriptor() {
        // loadAdditional requires a descriptor for track assemblies and rejects one for any other
        // kind, so this is null for every non-track arm.
        return trackDescriptor;
    }

    /**
     * Subclasses may override this to reject a loaded tag. It runs right after validateOwn, and
     * any exception it throws makes the section inert with its original tag retained.
     */
    protected void validateFamily(CompoundTag tag) {
    }

    private boolean landing() {
        // True once the assembly has landing feet of any kind.
        return assembly != null && assembly.kind() != GearTopology.FootKind.NONE;
    }

    /**
     * Makes the same choice as mode(), but for a given settings value, so prospective settings can
     * be judged before they are stored.
     */
    private GearMotion.Mode modeFor(NativeGearSettings choices) {
        return definition().kind == NativeGearDefinition.Kind.MOUNT ? GearMotion.Mode.STATIC
                : definition().kind == NativeGearDefinition.Kind.ROTATING
                ? (choices.rotatePayload() ? GearMotion.Mode.ROTATE : GearMotion.Mode.ROTATE_LEVEL)
                : GearMotion.Mode.EXTEND;
    }

    private double landingStowed(GearMotion.Mode mode) {
        // Gives the same stowed offset that pose computes for an assembly with feet. In EXTEND
        // mode with socket offset 0 it is 3/16 - 1/64 = 11/64. A size-2 wheel, with socket 11/16,
        // gives 23/64 - (12/64 + 44/64) = -33/64. Any other mode gives 3/16.
        return mode == GearMotion.Mode.EXTEND
                ? (socketOffset() > 0 ? 23 / 64D - (0.1875 + socketOffset()) : 11 / 64D)
                : 3 / 16D;
    }

    private double landingHingeDrop(NativeGearSettings choices) {
        // Gives the same hinge drop that pose uses: 17/128 only for a size-2 wheel landing
        // assembly in ROTATE_LEVEL mode without a middle hinge, and 0 otherwise.
        return !choices.middleHinge() && modeFor(choices) == GearMotion.Mode.ROTATE_LEVEL
                && definition().size == 2 && landing() && assembly.kind() == GearTopology.FootKind.WHEEL ? 17 / 128D : 0;
    }

    private double physicalStartAngle() {
        // An adjustment in progress wins. After that, landing assemblies whose angle version is
        // not 1 use a fixed 0 start, matching the 90 end below. Every other arm uses its saved
        // start and active angles.
        return angleAdjustment != null ? angleAdjustment.physicalStart
                : landing() && settings.landingAnglesVersion() != 1 ? 0
                : settings.startAngle();
    }

    private double physicalEndAngle() {
        return angleAdjustment != null ? angleAdjustment.physicalEnd
                : landing() && settings.landingAnglesVersion() != 1 ? 90
                : settings.activeAngle();
    }

    /** True while a change of the starting angle is still being applied. */
    public boolean adjustingStart() {
        // finishStartAdjustment clears the adjustment once it reports finished.
        return angleAdjustment != null;
    }

    /** Validation of the currently saved Landing-Foot angle pair. */
    public LandingAnglePolicy.Result landingEndpoints() {
        if (!landing()) {
            throw new IllegalStateException("Landing layout unavailable");
        }
        // The saved angles count only under landing angle version 1. Other versions are judged at
        // the fixed 0 and 90 that physicalStartAngle and physicalEndAngle use.
        return landingAngleCache.get(mode(), GearMotion.Direction.values()[settings.direction()],
                assembly.columnHeight(), definition().size, landingStowed(mode()), landingHingeDrop(settings),
                socketOffset(), settings.hingeMode(), GearMotion.Direction.values()[settings.kinkDirection()],
                settings.landingAnglesVersion() == 1 ? settings.startAngle() : 0,
                settings.landingAnglesVersion() == 1 ? settings.activeAngle() : 90,
                assembly.feet());
    }

    /** Evaluates prospective settings without using the cache. */
    public LandingAnglePolicy.Result landingEndpoints(NativeGearSettings next) {
        // Unlike the cached overload, this takes mode, directions and the whole angle pair from
        // next. Column height, size and feet still come from the current assembly and definition,
        // so it needs an assembly to be present.
        return LandingAnglePolicy.evaluate(modeFor(next), GearMotion.Direction.values()[next.direction()],
                assembly.columnHeight(), definition().size, landingStowed(modeFor(next)), landingHingeDrop(next),
                socketOffset(), next.hingeMode(), GearMotion.Direction.values()[next.kinkDirection()], next.angles(),
                assembly.feet());
    }

    /** Refuses hard-blocked discrete angles without treating them as a transient motion failure. */
    private boolean refuseAngleSettings(String reason) {
        // The reason is stored and synced so it can be shown, but blocked and the settings stay as
        // they were, and the arm keeps moving under its old settings.
        error = reason;
        sync();
        return false;
    }

    /** Applies a finished starting-angle adjustment to the saved settings. */
    private void finishStartAdjustment() {
        // Runs from tick before motion and again after each committed step.
        if (angleAdjustment == null) {
            return;
        }
        // complete decides from the current progress and target whether the arm has reached the
        // point where the new angles can take over.
        var completed = angleAdjustment.complete(progress, target);
        if (!completed.finished) {
            return;
        }
        // Once finished, the physical angles become the saved ones and progress and lastEndpoint
        // snap to the phase the adjustment reports. signalKnown is then cleared so the next input
        // re-reads redstone, and a rebuild is requested.
        settings = settings.withAngles(new ArmLandingAngles(settings.landingAnglesVersion(),
                completed.angles.physicalStart, completed.angles.physicalEnd));
        progress = lastEndpoint = completed.phase;
        target = completed.target;
        angleAdjustment = null;
        signalKnown = false;
        inputDirty = true;
        requestRebuild();
        sync();
    }

    private GearPoseCache poseCache() {
        if (poseCache == null) poseCache = new GearPoseCache();
        return poseCache;
    }

    public Direction componentFrame() {
        return componentFrame;
    }

    public boolean wheelRoot(GearTopology.Cell foot) {
        // Any size other than 2 counts every foot as a root. Otherwise the installed set decides,
        // and only when that set is empty is the gear section at the foot read, which counts when
        // its PART is 0.
        if (definition().size != 2) return true;
        if (!wheelRoots.isEmpty()) {
            return wheelRoots.contains(foot);
        }
        BlockPos at = worldPosition.offset(NativeGearOrientation.vector(mount, new BlockPos(
                foot.x, foot.y, foot.z)));
        NativeGearEntity tile = NativeGearFormation.at(level, at);
        return tile != null && tile.getBlockState().getValue(NativeGearBlock.PART) == 0;
    }

    public void authorize(ServerPlayer actor) {
        // Accepted only on the server thread, for a player in this level, and on a section that
        // holds authority. The UUID is stored for saving and the weak reference for a direct
        // lookup.
        if (actor.level() != level || !actor.getServer().isSameThread() || !authority()) {
            throw new IllegalArgumentException("Arm actor authority");
        }
        operator = actor.getUUID();
        authorizedActor = new WeakReference<>(actor);
        setChanged();
    }

    ServerPlayer actor() {
        // The cached player is used only while it is alive, not spectating, in this level and
        // still matching operator. Otherwise the server player list is searched by UUID, which
        // gives null on a client or when no operator is set.
        ServerPlayer actor = authorizedActor.get();
        if (actor != null && actor.level() == level && actor.isAlive() && !actor.isSpectator()
                && Objects.equals(operator, actor.getUUID())) {
            return actor;
        }
        return level instanceof ServerLevel server && operator != null
                ? server.getServer().getPlayerList().getPlayer(operator) : null;
    }

    void journalPayload(NativeGearPayload next) {
        journalPayload(next, storedSections);
    }

    void journalPayload(NativeGearPayload next, NativeGearStoredSections sections) {
        // Refuses unless it runs on the server thread and the formation lookup at this position
        // still returns this instance, so a replaced block entity cannot take journal data.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || NativeGearFormation.at(level, worldPosition) != this) {
            throw new IllegalStateException("Arm journal root identity changed");
        }
        // A materialized payload has no public view. The fresh header set below makes clients
        // replace their view rather than reuse a cached one.
        NativeGearPayloadView nextView = next == null || next.materialized() ? null
                : next.view(worldPosition, level.registryAccess());
        // The remembered endpoint failure was found for the old payload, so it is dropped when the
        // payload object changes.
        if (payload != next) {
            unavailableEndpoint = null;
        }
        payload = next;
        payloadView = nextView;
        viewHeader = UUID.randomUUID();
        storedSections = sections;
        sync();
    }

    void journalWaiting(String reason) {
        // Syncs only when the reason differs from the stored error. Longer reasons are cut to 256
        // characters, the limit validateOwn puts on saved text.
        if (!Objects.equals(error, reason)) {
            error = reason.length() > 256 ? reason.substring(0, 256) : reason;
            sync();
        }
    }

    void journalFailure(String reason) {
        // Setting blocked stops tick from moving the arm until command or configure clears it.
        blocked = true;
        error = reason.length() > 256 ? reason.substring(0, 256) : reason;
        sync();
    }

    /** Returns an interrupted stroke to its last endpoint when the path is clear, then records the failure. */
    void pushFailure(String reason) {
        // At an endpoint the target is pinned to that endpoint, so the arm stays where it is.
        // Mid-stroke it goes back to lastEndpoint only when the journal is idle, the path is clear
        // and the rider plan commits; otherwise it stays put. In every case the failure is
        // recorded and the arm is blocked.
        if (progress == 0 || progress == 1) {
            target = progress == 1;
        } else if (!NativeGearJournal.busy(this)
                && NativeGearTargets.clearPath(this, progress, lastEndpoint)) {
            // The rider plan moves from the current boxes to the boxes at lastEndpoint, and
            // progress changes only if it commits.
            var returned = NativeGearRiderPlan.prepare(this, collisionBoxes(),
                    NativeGearGeometry.boxes(this, lastEndpoint));
            if (returned != null && returned.commit()) {
                progress = lastEndpoint;
                target = lastEndpoint == 1;
            }
        }
        journalFailure(reason);
    }

    public boolean hasStoredSections() {
        return storedSections != null;
    }

    NativeGearStoredSections sections() {
        return storedSections;
    }

    public boolean retractionStroke() {
        return retractionStroke;
    }

    /** Resolves the Payload-visible extension without changing the stored maximum. */
    public double activeExtension() {
        // Without an assembly the height is taken as 1.
        int height = assembly == null ? 1 : assembly.columnHeight();
        // A foot-less extender derives the visible extension from column height. At progress 1, or
        // during a retraction stroke, it is 1 - height, or -0.5 for height 1; otherwise it is
        // height. Height 3 gives -2 when deployed and 3 while extending. Every other arm uses the
        // saved setting.
        return assembly != null && assembly.kind() == GearTopology.FootKind.NONE
                && definition().kind == NativeGearDefinition.Kind.EXTENDER
                ? progress == 1 || retractionStroke ? (height == 1 ? -0.5 : 1 - height) : height
                : settings.activeExtension();
    }

    private void latchRetraction() {
        // Latches once: a foot-less extender resting at 1 that is now targeted to retract marks
        // the stroke as a retraction. That keeps activeExtension at its negative value for the
        // whole stroke, and the interaction history is dropped because the shape changes.
        if (assembly != null && assembly.kind() == GearTopology.FootKind.NONE
                && definition().kind == NativeGearDefinition.Kind.EXTENDER && progress == 1
                && !target && !retractionStroke) {
            clearInteractionHistory();
            retractionStroke = true;
            sync();
        }
    }

    /**
     * Last endpoint failure together with the inputs it was found under. cachedEndpointFailure
     * returns it only while all of those inputs are unchanged.
     */
    private UnavailableEndpoint unavailableEndpoint;

    String cachedEndpointFailure(NativeGearPayload current) {
        var known = unavailableEndpoint;
        // Payload, assembly and mount are compared by reference, settings by equals and the phase
        // exactly, so any step of progress misses the memo.
        return known != null && known.payload == current && known.settings.equals(settings)
                && known.assembly == assembly && known.mount == mount && known.phase == progress
                && known.retracting == retractionStroke ? known.reason : null;
    }

    void rememberEndpointFailure(NativeGearPayload current, String reason) {
        unavailableEndpoint = new UnavailableEndpoint(current, settings, assembly, mount, progress,
                retractionStroke, reason);
    }

    private record UnavailableEndpoint(NativeGearPayload payload, NativeGearSettings settings,
                                       GearTopology.Assembly assembly, Direction mount, double phase,
                                       boolean retracting, String reason) {
    }

    public NativeGearPayloadView payloadView() {
        return payloadView;
    }

    /** Reloads the carried payload view of a controller detached from the world. */
    public void loadCarriedView(CompoundTag appearance, HolderLookup.Provider registries) {
        // Only for a controller that is not placed in a level. The loaded view must be captured
        // rather than materialized, and a tag without CarriedArmView leaves the current view in
        // place.
        if (level != null || !controller()) {
            throw new IllegalStateException("Expected detached Arm controller");
        }
        if (appearance.contains("CarriedArmView")) {
            payloadView = NativeGearPayloadView.read(appearance.getCompound("CarriedArmView"), registries);
            if (payloadView.materialized()) {
                throw new IllegalArgumentException("Expected captured Arm view");
            }
        }
    }

    private void refreshView(HolderLookup.Provider registries) {
        // Only server-side loads call this. Clients take their view from the tag instead.
        payloadView = payload == null || payload.materialized() ? null
                : payload.view(worldPosition, registries);
    }

    public NativeGearPayload payload() {
        return payload;
    }

    public boolean ownsCaptured() {
        // Also counts inert sections whose retained tag still names a payload or stored sections
        // under either key spelling, because that data was never loaded into fields.
        return storedSections != null || payload != null && !payload.materialized()
                || inert && (retained.contains("NativeGearPayload") || retained.contains("ArmPayload")
                || retained.contains("ArmStoredSections") || retained.contains("NativeGearStoredSections"));
    }

    public UUID identity() {
        return identity;
    }

    /** Cheap bound on how far the arm's geometry can reach; cached until its inputs change. */
    public double geometryReach() {
        // The cache is compared by reference, so a changed settings or list object recomputes it
        // even when its contents are equal.
        if (reachAssembly != assembly || reachColumns != columns || reachPayload != payload
                || reachView != payloadView || reachSettings != settings) {
            reachAssembly = assembly;
            reachColumns = columns;
            reachPayload = payload;
            reachView = payloadView;
            reachSettings = settings;
            int height = assembly == null ? 1 : assembly.columnHeight();
            // Manhattan bound: base is 2 * height + 8 + |extension|, and each column, foot and
            // payload cell adds its distance, with payload cells also adding the frame offset and
            // 3. Height 2, extension 0 and a column at (3,0,-1) give base 12 and reach 16.
            double base = 2 * height + 8 + Math.abs(settings.activeExtension());
            reach = base;
            for (BlockPos column : columns) {
                reach = Math.max(reach, base + distance(column));
            }
            if (assembly != null) {
                for (var foot : assembly.feet()) {
                    reach = Math.max(reach, base + Math.abs(foot.x)
                            + Math.abs(foot.y) + Math.abs(foot.z));
                }
            }
            if (payloadView != null) {
                NativeGearPayload.Transform frame = payloadView.reference();
                double offset = Math.abs(frame.tx()) + Math.abs(frame.ty()) + Math.abs(frame.tz());
                for (var cell : payloadView.cells()) {
                    reach = Math.max(reach, base + offset + distance(cell.source()) + 3);
                }
            }
        }
        return reach;
    }

    private static double distance(BlockPos pos) {
        // Each coordinate is cast to double before abs, so Integer.MIN_VALUE cannot stay negative
        // the way it would under int abs.
        return Math.abs((double) pos.getX()) + Math.abs((double) pos.getY()) + Math.abs((double) pos.getZ());
    }

    private void clearInteractionHistory() {
        interactionCount = 0;
        interactionHead = 0;
    }

    private void recordInteractionPhase() {
        // Records only on the server thread, so client-side syncs leave the buffer alone.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()) {
            return;
        }
        // (head + 3) % 4 is the slot written last; head 0 gives slot 3. A repeat of the same phase
        // only refreshes that slot's time, so an arm standing still keeps a single entry.
        int previous = (interactionHead + 3) % 4;
        if (interactionCount > 0 && interactionPhases[previous] == progress) {
            interactionTicks[previous] = level.getGameTime();
            return;
        }
        interactionPhases[interactionHead] = progress;
        interactionTicks[interactionHead] = level.getGameTime();
        interactionHead = (interactionHead + 1) % 4;
        interactionCount = Math.min(4, interactionCount + 1);
    }

    public double[] recentInteractionPhases() {
        // Clients and other threads get an empty array.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()) {
            return new double[0];
        }
        double[] result = new double[interactionCount];
        int count = 0;
        long now = level.getGameTime();
        // Walks from newest to oldest; with head 2, age 0 reads slot 1 and age 1 reads slot 0.
        for (int age = 0; age < interactionCount; age++) {
            int index = (interactionHead + 3 - age) % 4;
            // Keeps only entries stamped no later than now and at most 8 ticks ago, so a game time
            // that went backwards drops them.
            if (now >= interactionTicks[index]
                    && now - interactionTicks[index] <= 8L) {
                result[count++] = interactionPhases[index];
            }
        }
        return Arrays.copyOf(result, count);
    }

    /** Header cell associated with each main, joint, and live wheel/track interaction box. */
    public List<BlockPos> interactionSources() {
        // Rebuilt when any of assembly, columns, wheel roots, settings, mount or track descriptor
        // is a different object from the cached one.
        if (sourceAssembly != assembly || sourceColumns != columns || sourceWheels != wheelRoots
                || sourceSettings != settings || sourceMount != mount
                || sourceTracks != trackDescriptor) {
            sourceAssembly = assembly;
            sourceColumns = columns;
            sourceWheels = wheelRoots;
            sourceSettings = settings;
            sourceMount = mount;
            sourceTracks = trackDescriptor;
            ArrayList<BlockPos> result = new ArrayList<>();
            if (assembly != null) {
                boolean swing = definition().kind == NativeGearDefinition.Kind.ROTATING;
                boolean fixed = definition().kind == NativeGearDefinition.Kind.MOUNT;
                // Entries per column: 2, plus the linkage model box counts for a rotating arm
                // (upper and lower when it has a middle hinge) or 1 otherwise, plus 1 unless it is
                // a foot-less mount. A foot-less extender column gives 2 + 1 + 1 = 4 entries, a
                // foot-less mount 3.
                int perColumn = 2
                        + (swing ? settings.middleHinge()
                        ? NativeGearGeometry.model("swing_linkage_upper", true).size()
                        + NativeGearGeometry.model("swing_linkage_lower", true).size()
                        : NativeGearGeometry.model("swing_linkage", true).size() : 1)
                        + (assembly.kind() == GearTopology.FootKind.NONE && fixed ? 0 : 1);
                for (BlockPos column : columns) {
                    BlockPos address = worldPosition.offset(column);
                    // The same column address is repeated once per counted box.
                    for (int i = 0; i < perColumn; i++) result.add(address);
                }
                if (assembly.kind() != GearTopology.FootKind.NONE) {
                    for (var foot : assembly.feet()) {
                        // Wheel cells that are not roots add no entries.
                        if (assembly.kind() == GearTopology.FootKind.WHEEL && !wheelRoot(foot)) {
                            continue;
                        }
                        BlockPos address = worldPosition.offset(NativeGearOrientation.vector(
                                mount, new BlockPos(foot.x, foot.y, foot.z)));
                        // Track feet add one entry per box that NativeTrackGeometry gives for the
                        // foot's style, facing and appearance. A missing descriptor or foot entry
                        // throws.
                        if (assembly.kind() == GearTopology.FootKind.TRACK) {
                            if (trackDescriptor == null) {
                                throw new IllegalStateException("Missing Track interaction descriptor");
                            }
                            var view = trackDescriptor.feet().stream()
                                    .filter(candidate -> candidate.cell().equals(foot))
                                    .findFirst().orElseThrow();
                            int count = NativeTrackGeometry.boxes(trackDescriptor.style().ordinal(),
                                    settings.footFacing(), view.appearance()).size();
                            for (int i = 0; i < count; i++) result.add(address);
                        } else {
                            result.add(address);
                            // Ski feet add two entries; every other non-track foot adds one.
                            if (assembly.kind() == GearTopology.FootKind.SKI) {
                                result.add(address);
                            }
                        }
                    }
                }
            }
            interactionSources = List.copyOf(result);
        }
        return interactionSources;
    }

    /** Shared visible Arm geometry without ordinary cell terrain or payload collision. */
    public List<AABB> interactionBoxes(double phase) {
        // Recomputed only for a phase different from the last one; changedGeometry resets the key
        // to NaN.
        if (interactionBoxPhase != phase) {
            interactionBoxes = NativeGearGeometry.mechanismBoxes(this, phase);
            interactionBoxPhase = phase;
        }
        return interactionBoxes;
    }

    private NativeTrackDescriptor trackDescriptor;

    public NativeGearEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Publishing here means visual is never null, even before the first sync or load.
        publish();
    }

    public NativeGearDefinition definition() {
        // Reads the definition from the current block, which must be a NativeGearBlock for the
        // cast to hold.
        return ((NativeGearBlock) getBlockState().getBlock()).definition();
    }

    public CompoundTag itemChoices() {
        // An inert section keeps its data only in retained, so it has no live choices to hand out.
        if (inert) {
            throw new IllegalStateException("Inert arm has retained ownership");
        }
        CompoundTag result = settings.choices();
        result.putBoolean("Deployed", target);
        return result;
    }

    /** Copy of the snapshot retained by an inert arm. */
    public CompoundTag recoverySnapshot() {
        if (!inert) {
            throw new IllegalStateException("Healthy arm has no retained failure");
        }
        return retained.copy();
    }

    /** Makes this arm inert, retaining a recovery snapshot for the given placement. */
    public void retainPlacementRecovery(Direction face, CompoundTag choices) {
        if (!authority()) {
            throw new IllegalStateException("Arm recovery placement authority");
        }
        // The snapshot is taken from the current state before anything is cleared; the face and
        // choices then overwrite the mount and saved settings inside it.
        CompoundTag snapshot = stateTag(true);
        snapshot.putString("ArmMountDirection", face.name());
        NativeGearSettings.readChoices(choices).writeSaved(snapshot);
        retained = snapshot;
        // Once inert, saveAdditional writes retained verbatim, and the formation fields are
        // cleared so the section no longer acts as part of any arm.
        inert = true;
        assembly = null;
        trackDescriptor = null;
        owner = null;
        members = List.of();
        columns = List.of(BlockPos.ZERO);
        doorPassages = Set.of();
        NativeRedstoneChannels.unregister(this);
        sync();
    }

    private ArmResourceIndicator indicator() {
        if (resourceIndicator == null) resourceIndicator = new ArmResourceIndicator();
        return resourceIndicator;
    }

    public boolean powerInputConnected() {
        // Checked on the controller: there is no power input when it sends resources out,
        // transfers something other than power, or is not at rest.
        NativeGearEntity root = controllerEntity();
        if (root == null || root.settings.resourceOut()
                || root.settings.resourceTransfer() != ArmResource.POWER
                || !root.resourceEndpointAvailable()) {
            return false;
        }
        // The column walk runs inside ArmResource.forward, and its result is returned.
        Boolean connected = ArmResource.forward(this, false, () -> {
            for (BlockPos column : root.columns) {
                // The cell checked lies behind each column base, opposite the mount. Another gear
                // section there answers recursively; otherwise that block's energy capability,
                // queried on its side facing the arm, must allow extraction. Unloaded cells are
                // skipped.
                BlockPos at = root.worldPosition.offset(column).relative(root.mount.getOpposite());
                if (!NativeFluidWorld.loaded(root.level, at)) continue;
                BlockEntity blockEntity = root.level.getBlockEntity(at);
                if (blockEntity instanceof NativeGearEntity source) {
                    if (source.powerInputConnected()) return true;
                    continue;
                }
                IEnergyStorage energy = root.level.getCapability(
                        Capabilities.EnergyStorage.BLOCK, at, root.mount);
                if (energy != null && energy.canExtract()) return true;
            }
            return false;
        });
        return connected;
    }

    void resourceTransferred(ArmResource mode) {
        // The block event carries the mode ordinal as its data, and it is sent only when the
        // indicator reports a publish for this game time.
        if (indicator().publish(mode, level.getGameTime())) {
            level.blockEvent(worldPosition, getBlockState().getBlock(), 0, mode.ordinal());
        }
    }

    void resourcePulse(ArmResource mode) {
        indicator().receive(mode, level.getGameTime());
    }

    public boolean resourceBarActive(ArmResource mode) {
        // Returns false on a detached section or when no indicator has been created yet.
        return resourceIndicator != null && level != null
                && resourceIndicator.active(mode, level.getGameTime());
    }

    public boolean canTransferResources() {
        return assembly != null && assembly.kind() == GearTopology.FootKind.NONE;
    }

    /** True only when the completed Arm is at rest and may exchange resources. */
    boolean resourceEndpointAvailable() {
        // At rest means progress at the target's endpoint (1 when deployed, 0 when retracted),
        // with no angle change running, no captured payload and an idle journal. Member sections
        // answer false because controller() is false for them.
        return initialized && controller() && canTransferResources() && angleAdjustment == null
                && progress == (target ? 1 : 0)
                && (payload == null || payload.materialized())
                && !NativeGearJournal.busy(this);
    }

    public boolean canCarryWithVehicle() {
        // Every check reads the controller: it must be whole and built, foot-less, with no door
        // passages, a column at the root, no block pushing, no pending rebuild or angle change,
        // and a payload whenever it is set to carry a load.
        NativeGearEntity root = controllerEntity();
        if (root == null || root.inert || inert || !root.controller()
                || !root.canTransferResources() || !root.initialized || root.rebuild
                || root.angleAdjustment != null || !root.doorPassages.isEmpty()
                || !root.completeMembers() || !root.columns.contains(BlockPos.ZERO)
                || root.settings.pushBlocks()
                || root.settings.carryLoad() && root.payload == null) {
            return false;
        }
        // Settled means parked, or resting at the target endpoint without a block and with
        // redstone either unused or already read. The journal must then report READY and be idle.
        boolean settled = root.parkingHeld
                || root.progress == (root.target ? 1 : 0) && !root.blocked
                && (root.settings.trigger() == 0 || root.signalKnown);
        return settled && NativeGearJournal.readyToPrepare(root) == NativeGearJournal.Status.READY
                && !NativeGearJournal.busy(root);
    }

    /** Installs the serialized pose of a detached Vehicle-carried Arm directly. */
    public void carriedPose(double phase, boolean deployed, boolean retracting,
                            boolean powered, boolean hit) {
        // Only a detached, foot-less controller is accepted, and the phase must be finite and
        // within 0 to 1.
        if (getLevel() != null || !controller() || !canTransferResources()
                || !Double.isFinite(phase) || phase < 0 || phase > 1) {
            throw new IllegalStateException("Invalid detached Vehicle arm pose");
        }
        progress = phase;
        target = deployed;
        retractionStroke = retracting;
        signalKnown = true;
        lastSignal = powered;
        blocked = hit;
        error = hit ? "Motion blocked; clear the arm stroke" : "";
        // lastEndpoint moves only when the phase is an endpoint, so a mid-stroke pose keeps the
        // previous endpoint to return to.
        if (phase == 0 || phase == 1) {
            lastEndpoint = phase;
        }
        // Both box caches are reset, and publish refreshes the visual. No sync runs because there
        // is no level to notify.
        interactionBoxPhase = Double.NaN;
        boxesPhase = Double.NaN;
        publish();
    }

    NativeGearResourceTransfer resourceConnection() {
        if (resourceConnection == null) resourceConnection = new NativeGearResourceTransfer(this);
        return resourceConnection;
    }

    public NativeGearSettings settings() {
        return settings;
    }

    public Direction mount() {
        return mount;
    }

    public BlockPos owner() {
        return owner;
    }

    public GearTopology.Assembly assembly() {
        return assembly;
    }

    public List<BlockPos> members() {
        return members;
    }

    public List<BlockPos> columns() {
        return columns;
    }

    public double progress() {
        return progress;
    }

    public double lastNativeEndpoint() {
        return lastEndpoint;
    }

    public boolean target() {
        return target;
    }

    public boolean blocked() {
        return blocked;
    }

    public boolean inert() {
        return inert;
    }

    public boolean controller() {
        // Non-root sections hold a null assembly after install, so only the root counts, even
        // though every member's owner points at it.
        return assembly != null && worldPosition.equals(owner);
    }

    public String error() {
        return error;
    }

    public Visual visual() {
        return visual;
    }

    public NativeGearEntity controllerEntity() {
        if (controller()) return this;
        // A non-root section looks its controller up through owner; an unowned one has none.
        return owner == null ? null : NativeGearFormation.at(level, owner);
    }

    boolean authority() {
        // Besides being live and on the server thread, the section needs the channel registry open
        // for this level and must still be the instance the formation lookup finds at its
        // position.
        return !inert && !isRemoved() && level instanceof ServerLevel server && server.getServer().isSameThread()
                && NativeRedstoneChannels.open(server)
                && NativeGearFormation.at(level, worldPosition) == this;
    }

    public double socketOffset() {
        // Socket offsets: no feet 13/16, size-2 wheel 11/16, other wheel 9/16, track 11/16, any
        // other foot kind 0. Only 0 sends pose and landingStowed to the 11/64 branch.
        if (assembly == null || assembly.kind() == GearTopology.FootKind.NONE) {
            return 13 / 16D;
        }
        return assembly.kind() == GearTopology.FootKind.WHEEL
                ? (definition().size == 2 ? 11 / 16D : 9 / 16D)
                : assembly.kind() == GearTopology.FootKind.TRACK ? 11 / 16D : 0;
    }

    public GearMotion.Mode mode() {
        return definition().kind == NativeGearDefinition.Kind.MOUNT ? GearMotion.Mode.STATIC
                : definition().kind == NativeGearDefinition.Kind.ROTATING
                ? settings.rotatePayload() ? GearMotion.Mode.ROTATE : GearMotion.Mode.ROTATE_LEVEL
                : GearMotion.Mode.EXTEND;
    }

    public GearMotion.Pose pose(double phase) {
        int height = assembly == null ? 1 : assembly.columnHeight();
        // Foot-less stowed offset is -height - activeExtension. A deployed height-3 extender gives
        // -3 - (-2) = -1, and while extending -3 - 3 = -6.
        double stowed = assembly == null || assembly.kind() == GearTopology.FootKind.NONE ? -height - activeExtension() : 3D / 16;
        // Feet in EXTEND mode take the same values landingStowed gives.
        if (assembly != null && assembly.kind() != GearTopology.FootKind.NONE && mode() == GearMotion.Mode.EXTEND) {
            stowed = socketOffset() > 0
                    ? 23D / 64 - (0.1875 + socketOffset()) : stowed - 1D / 64;
        }
        // Same rule as landingHingeDrop, but with this arm's current settings.
        double hingeDrop = !settings.middleHinge() && mode() == GearMotion.Mode.ROTATE_LEVEL
                && definition().size == 2 && assembly != null
                && assembly.kind() == GearTopology.FootKind.WHEEL ? 17 / 128D : 0;
        // Looked up through the lazily built pose cache, with the physical angles so that a
        // running adjustment is shown.
        return poseCache().get(mode(), GearMotion.Direction.values()[settings.direction()], height,
                phase, stowed, hingeDrop, socketOffset(), physicalEndAngle(),
                physicalStartAngle(), settings.hingeMode(),
                GearMotion.Direction.values()[settings.kinkDirection()], definition().size);
    }

    /** Pose with both endpoints at the given angle, used to preview a swing endpoint. */
    public GearMotion.Pose poseAtAngle(double angle) {
        // Bypasses the cache and uses phase 1 with zero stowed offset and hinge drop, so between
        // calls only the angle changes.
        return GearMotion.pose(mode(), GearMotion.Direction.values()[settings.direction()],
                assembly == null ? 1 : assembly.columnHeight(), 1.0, 0, 0, socketOffset(),
                angle, angle, settings.hingeMode(),
                GearMotion.Direction.values()[settings.kinkDirection()], definition().size);
    }

    public List<AABB> collisionBoxes() {
        // Unassembled and inert sections have no collision.
        if (assembly == null || inert) {
            return List.of();
        }
        // Recomputed only when progress has moved since the last call.
        if (boxesPhase != progress) {
            boxes = NativeGearGeometry.boxes(this, progress);
            boxesPhase = progress;
        }
        return boxes;
    }

    private void changedGeometry() {
        // Both box caches are dropped and the target registry is told, so later collision checks
        // do not use old shapes.
        interactionBoxPhase = Double.NaN;
        boxesPhase = Double.NaN;
        NativeGearTargets.changed(this);
    }

    private void publish() {
        // Columns are copied so the snapshot stays fixed even if the field is replaced.
        visual = new Visual(settings, mount, owner, assembly, List.copyOf(columns), progress, target,
                blocked, inert, revision);
    }

    private void sync() {
        // The phase is logged first. The revision then rises with addExact, which throws at
        // overflow rather than wrapping to a value clients would reject as old. Caches are dropped
        // before publish so the visual and collisions agree, and finally the chunk is marked dirty
        // and clients are sent an update.
        recordInteractionPhase();
        revision = Math.addExact(revision, 1);
        changedGeometry();
        publish();
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public void release() {
        // Nothing is released while stored sections exist or the section lacks authority.
        if (!authority() || storedSections != null) return;
        List<BlockPos> previous = members;
        // members includes the root cell whenever columns contain ZERO, so the controller resets
        // itself as well.
        for (BlockPos pos : previous) {
            NativeGearEntity tile = NativeGearFormation.at(level, pos);
            // Only sections still owned by this controller are touched. Each one returns to an
            // unassembled rest at progress 1 with a deployed target and a pending rebuild, which
            // its queued channel registration runs.
            if (tile == null || !worldPosition.equals(tile.owner)) continue;
            tile.clearInteractionHistory();
            tile.owner = null;
            tile.assembly = null;
            tile.trackDescriptor = null;
            tile.wheelRoots = Set.of();
            tile.members = List.of();
            tile.columns = List.of(BlockPos.ZERO);
            tile.doorPassages = Set.of();
            tile.lastEndpoint = 1;
            tile.progress = 1;
            tile.target = true;
            tile.initialized = false;
            tile.rebuild = true;
            tile.sync();
            // The ASSEMBLED property is cleared only where the block has it and it is set, so no
            // needless block update is sent.
            BlockState state = level.getBlockState(pos);
            if (state.hasProperty(NativeGearBlock.ASSEMBLED) && state.getValue(NativeGearBlock.ASSEMBLED)) {
                level.setBlock(pos, state.setValue(NativeGearBlock.ASSEMBLED, false), Block.UPDATE_CLIENTS);
            }
            NativeRedstoneChannels.queueRegistration(tile);
        }
    }

    public void requestRebuild() {
        // Clients and inert sections are not flagged. On the server the rebuild runs on the next
        // tick or channel registration.
        if (level instanceof ServerLevel && !inert) {
            rebuild = true;
            inputDirty = true;
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    public void placed(Direction face, CompoundTag choices) {
        // Requires authority, so placement changes nothing on clients or on an inert section.
        if (!authority()) {
            throw new IllegalStateException("Arm placement authority");
        }
        clearInteractionHistory();
        mount = Objects.requireNonNull(face);
        // Foot definitions also take the placement face as their component frame.
        if (definition().foot()) {
            componentFrame = face;
        }
        if (choices != null) {
            footFacingExplicit = choices.getBoolean("NativeGearFootFacingExplicit");
            settings = NativeGearSettings.readChoices(choices);
            // Without an explicit direction, the motion direction comes from the block FACING,
            // matched by enum name into GearMotion.Direction.
            if (!choices.getBoolean("NativeGearDirectionExplicit")) {
                CompoundTag inherited = settings.editableChoices();
                inherited.putInt("Direction", GearMotion.Direction.valueOf(
                        getBlockState().getValue(NativeGearBlock.FACING).name()).ordinal());
                settings = NativeGearSettings.readChoices(inherited);
            }
            // A missing Deployed byte means deployed.
            target = !choices.contains("Deployed", Tag.TAG_BYTE) || choices.getBoolean("Deployed");
        }
        requestRebuild();
        sync();
    }

    private void install(NativeGearFormation.Scan scan) {
        // Checks every member before anything changes: each must exist and not be inert, and a
        // member still held by another controller must have that controller at progress 1.
        if (!authority() || !worldPosition.equals(scan.root())) {
            throw new IllegalStateException("Arm assembly owner");
        }
        for (BlockPos pos : scan.members()) {
            NativeGearEntity tile = NativeGearFormation.at(level, pos);
            if (tile == null || tile.inert) {
                throw new IllegalStateException("Arm member changed during formation");
            }
            // A member already owned by this controller, or by none, passes whatever its progress.
            NativeGearEntity old = tile.controllerEntity();
            if (old != null && old != this && old.progress != 1) {
                throw new IllegalArgumentException("Return every arm to rest before joining");
            }
        }
        // The descriptor is captured before assembly is replaced, and stored only after the
        // section is initialized.
        NativeTrackDescriptor nextTracks = NativeTrackDescriptor.capture(this, scan.assembly());
        // Interaction history is kept only when kind, height, feet and columns all stay the same.
        if (assembly == null || assembly.kind() != scan.assembly().kind()
                || assembly.columnHeight() != scan.assembly().columnHeight()
                || !assembly.feet().equals(scan.assembly().feet())
                || !columns.equals(scan.columns())) {
            clearInteractionHistory();
        }
        // signalKnown is cleared only when the foot kind changes, so the next input reads redstone
        // afresh.
        if (assembly == null || assembly.kind() != scan.assembly().kind()) signalKnown = false;
        assembly = scan.assembly();
        // A materialized payload is dropped once feet are present, with a new view header so
        // clients discard their view.
        if (assembly.kind() != GearTopology.FootKind.NONE && payload != null && payload.materialized()) {
            payload = null;
            payloadView = null;
            viewHeader = UUID.randomUUID();
        }
        members = scan.members();
        columns = scan.columns();
        owner = worldPosition;
        // Door passages are the cells restoredMembers expects that the scan did not return as
        // members.
        HashSet<BlockPos> missingSections = new HashSet<>(restoredMembers(worldPosition, mount,
                assembly, columns));
        missingSections.removeAll(members);
        doorPassages = Set.copyOf(missingSections);
        HashSet<GearTopology.Cell> roots = new HashSet<>();
        // For size-2 wheels the roots are the feet whose section has PART 0; other assemblies get
        // an empty set.
        if (assembly.kind() == GearTopology.FootKind.WHEEL && definition().size == 2) {
            for (var foot : assembly.feet()) {
                NativeGearEntity member = NativeGearFormation.at(level, worldPosition.offset(
                        NativeGearOrientation.vector(mount, new BlockPos(foot.x, foot.y, foot.z))));
                if (member != null && member.getBlockState().getValue(NativeGearBlock.PART) == 0) {
                    roots.add(foot);
                }
            }
        }
        wheelRoots = Set.copyOf(roots);
        // Without an explicit facing, the first foot's FACING is taken as its horizontal data
        // value.
        if (!footFacingExplicit && assembly.kind() != GearTopology.FootKind.NONE) {
            var foot = assembly.feet().getFirst();
            NativeGearEntity member = NativeGearFormation.at(level, worldPosition.offset(
                    NativeGearOrientation.vector(mount, new BlockPos(foot.x, foot.y, foot.z))));
            if (member != null) {
                settings = settings.withFootFacing(member.getBlockState().getValue(NativeGearBlock.FACING)
                        .get2DDataValue());
            }
        }
        // A successful install clears any earlier formation error.
        error = "";
        initialized = true;
        rebuild = false;
        trackDescriptor = nextTracks;
        // Members other than the root take only owner, settings and mount from it. Their own
        // assembly and lists are cleared, so all formation data stays on the root.
        for (BlockPos pos : members) {
            NativeGearEntity tile = NativeGearFormation.at(level, pos);
            if (tile != this) {
                tile.owner = worldPosition;
                tile.assembly = null;
                tile.trackDescriptor = null;
                tile.wheelRoots = Set.of();
                tile.members = List.of();
                tile.columns = List.of(BlockPos.ZERO);
                tile.doorPassages = Set.of();
                tile.settings = settings;
                tile.mount = mount;
                tile.rebuild = false;
                tile.initialized = true;
                tile.sync();
            }
            // ASSEMBLED is set on every member that has the property, the root included.
            BlockState state = level.getBlockState(pos);
            if (state.hasProperty(NativeGearBlock.ASSEMBLED) && !state.getValue(NativeGearBlock.ASSEMBLED)) {
                level.setBlock(pos, state.setValue(NativeGearBlock.ASSEMBLED, true), Block.UPDATE_CLIENTS);
            }
        }
        sync();
        // Capabilities at each column base are invalidated so neighbours query them again under
        // the new formation.
        if (settings.resourceTransfer() != ArmResource.DISABLED) {
            invalidateResourceInputs();
        }
    }

    private static List<BlockPos> restoredMembers(BlockPos root, Direction mount,
                                                  GearTopology.Assembly assembly, List<BlockPos> columns) {
        // Cells are column bases stepped along the mount up to the column height, followed by the
        // foot cells. Columns ZERO and (1,0,0) at height 2 with mount DOWN give root, root below,
        // root east, root east below. The linked set drops duplicates and keeps this order.
        if (assembly == null) return List.of();
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        for (BlockPos column : columns) {
            for (int i = 0; i < assembly.columnHeight(); i++) {
                result.add(root.offset(column).relative(mount, i));
            }
        }
        if (assembly.kind() != GearTopology.FootKind.NONE) {
            for (var foot : assembly.feet()) {
                result.add(root.offset(NativeGearOrientation.vector(
                        mount, new BlockPos(foot.x, foot.y, foot.z))));
            }
        }
        return List.copyOf(result);
    }

    boolean interiorSection(BlockPos pos) {
        if (assembly == null) return false;
        for (BlockPos column : columns) {
            BlockPos start = worldPosition.offset(column);
            // Interior skips the first and last step of each column: height 4 gives steps 1 and 2,
            // and height 2 or less gives none.
            for (int step = 1; step < assembly.columnHeight() - 1; step++) {
                if (start.relative(mount, step).equals(pos)) return true;
            }
        }
        return false;
    }

    void noteDoorSection(BlockPos pos, boolean seated) {
        // Only the controller changes passages, and only for interior cells.
        if (!authority() || !controller() || !interiorSection(pos)) return;
        HashSet<BlockPos> passages = new HashSet<>(doorPassages);
        // Set add and remove return true only when something changed, so a repeated report does
        // not sync.
        if (seated ? passages.add(pos) : passages.remove(pos)) {
            updateDoorPassages(passages);
        }
    }

    private void updateDoorPassages(Set<BlockPos> next) {
        doorPassages = Set.copyOf(next);
        // Members are recomputed from the saved shape rather than rescanned.
        members = restoredMembers(worldPosition, mount, assembly, columns).stream()
                .filter(pos -> !doorPassages.contains(pos)).toList();
        sync();
    }

    /** Reconstructs door passages from the doors actually seated in interior sections. */
    private void reconcileSeatedDoors() {
        // Runs at the start of each authorized rebuild. Non-controllers have no passages to
        // reconcile.
        if (!controller()) return;
        HashSet<BlockPos> passages = new HashSet<>(doorPassages);
        for (BlockPos column : columns) {
            for (int step = 1; step < assembly.columnHeight() - 1; step++) {
                BlockPos pos = worldPosition.offset(column).relative(mount, step);
                // Unloaded cells keep whatever passage state they had.
                if (!NativeGearFormation.loaded(level, pos)) continue;
                // A cell whose door holds this arm's section becomes a passage. It stops being one
                // only when a gear section owned by this controller sits there; any other block
                // leaves it as it was.
                if (level.getBlockEntity(pos) instanceof NativeLargeDoorEntity door
                        && door.holdsArmSection(this)) {
                    passages.add(pos);
                } else {
                    NativeGearEntity section = NativeGearFormation.at(level, pos);
                    if (section != null && worldPosition.equals(section.owner())) {
                        passages.remove(pos);
                    }
                }
            }
        }
        if (!passages.equals(doorPassages)) updateDoorPassages(passages);
    }

    private Set<BlockPos> readDoorPassages(CompoundTag tag, GearTopology.Assembly geometry,
                                           Direction direction, List<BlockPos> offsets) {
        // An absent key means no passages.
        if (!tag.contains("GearDoorPassages")) return Set.of();
        // The key must be a long array and there must be an assembly to check it against.
        if (!tag.contains("GearDoorPassages", Tag.TAG_LONG_ARRAY) || geometry == null) {
            throw new IllegalArgumentException("Malformed arm door passages");
        }
        // Entries are offsets from worldPosition packed with BlockPos.asLong, the form stateTag
        // writes.
        long[] cells = tag.getLongArray("GearDoorPassages");
        HashSet<BlockPos> interior = new HashSet<>();
        for (BlockPos column : offsets) {
            for (int step = 1; step < geometry.columnHeight() - 1; step++) {
                interior.add(column.relative(direction, step));
            }
        }
        // A present but empty array, or one with more entries than there are interior cells, is
        // rejected.
        if (cells.length == 0 || cells.length > interior.size()) {
            throw new IllegalArgumentException("Arm door passage bounds");
        }
        HashSet<BlockPos> positions = new HashSet<>();
        for (long value : cells) {
            // Each offset must be an interior cell of the given columns and appear only once.
            BlockPos offset = BlockPos.of(value);
            if (!interior.contains(offset) || !positions.add(worldPosition.offset(offset))) {
                throw new IllegalArgumentException("Arm door passage outside its column");
            }
        }
        return Set.copyOf(positions);
    }

    public boolean formationReady() {
        return initialized;
    }

    public boolean completeMembers() {
        return cachedMembersIntact();
    }

    private boolean cachedMembersIntact() {
        // Non-controllers report false.
        if (!controller()) return false;
        // Each passage must still hold a door.
        for (BlockPos pos : doorPassages) {
            if (!NativeGearFormation.doorCell(level, pos)) return false;
        }
        for (BlockPos pos : members) {
            if (!NativeGearFormation.loaded(level, pos)) return false;
            // Any unloaded member makes the formation incomplete. A cell held as a stored section
            // counts as present even with no block entity there.
            if (storedSections != null && storedSections.at(pos) != null) continue;
            NativeGearEntity member = NativeGearFormation.at(level, pos);
            // Each remaining member must be live, owned here and share the mount. Foot-less
            // assemblies also need the same definition in every member.
            if (member == null || member.inert || !worldPosition.equals(member.owner)
                    || member.mount != mount
                    || assembly.kind() == GearTopology.FootKind.NONE
                    && member.definition() != definition()) return false;
        }
        return true;
    }

    /** Joins one added landing foot while the Arm is whole and stopped at rest. */
    void appendFoot(ServerPlayer actor, BlockPos added) {
        // The arm must be a rotating one with feet, stopped retracted at 0, with no payload or
        // stored sections, an idle journal and no hold on its position.
        if (!authority() || inert || !controller() || assembly == null
                || assembly.kind() == GearTopology.FootKind.NONE
                || progress != 0 || target
                || definition().kind != NativeGearDefinition.Kind.ROTATING
                || payload != null || storedSections != null
                || NativeGearJournal.busy(this)
                || NativeGearHolds.blocked(level, worldPosition)) {
            throw new IllegalArgumentException("Stop the Rotating Arm before extending its landing gear");
        }
        // The new scan must match the current formation exactly except for one added member and
        // one added foot.
        NativeGearFormation.Scan scan = NativeGearFormation.scan(this);
        if (!scan.valid() || !scan.root().equals(worldPosition)
                || scan.assembly().kind() != assembly.kind()
                || scan.assembly().columnHeight() != assembly.columnHeight()
                || !scan.columns().equals(columns)
                || scan.members().size() != members.size() + 1
                || !scan.members().containsAll(members) || !scan.members().contains(added)
                || scan.assembly().feet().size() != assembly.feet().size() + 1
                || !scan.assembly().feet().containsAll(assembly.feet())) {
            throw new IllegalArgumentException("The landing gear cannot join the stopped assembly");
        }
        // The preview is built by swapping the new assembly in for a moment; the finally block
        // restores the old one even if geometry throws.
        GearTopology.Assembly prior = assembly;
        List<AABB> preview;
        try {
            assembly = scan.assembly();
            preview = NativeGearGeometry.mechanismBoxes(this, progress);
        } finally {
            assembly = prior;
        }
        // The added cell is excluded from targets while the preview is checked.
        boolean clear = NativeGearTargets.excluding(this, Set.of(added), () -> {
            for (AABB box : preview) {
                // Shrinking by 1e-4 keeps faces that only touch neighbours from counting, and
                // boxes with no volume left are skipped.
                AABB inside = box.deflate(1e-4);
                if (inside.getXsize() <= 0 || inside.getYsize() <= 0 || inside.getZsize() <= 0) {
                    continue;
                }
                for (BlockPos at : BlockPos.betweenClosed(
                        BlockPos.containing(inside.minX, inside.minY, inside.minZ),
                        BlockPos.containing(inside.maxX, inside.maxY, inside.maxZ))) {
                    // Every block under a box must be loaded and usable by the acting player.
                    if (!NativeGearFormation.loaded(level, at) || !level.mayInteract(actor, at)
                            || !actor.mayUseItemAt(at, Direction.UP, actor.getMainHandItem())) {
                        return false;
                    }
                }
                // No block collision shape may overlap the shrunken box.
                for (VoxelShape collision : level.getBlockCollisions(null, inside)) {
                    if (Shapes.joinIsNotEmpty(Shapes.create(inside), collision, BooleanOp.AND)) {
                        return false;
                    }
                }
                // Any living entity other than the actor in the box refuses the join.
                if (!level.getEntities(actor, inside, Entity::isAlive).isEmpty()) return false;
            }
            return true;
        });
        if (!clear) {
            throw new IllegalArgumentException("Clear the visible landing gear position first");
        }
        install(scan);
    }

    private void rebuild() {
        // Rebuild order: reconcile doors, defer to a controller holding stored sections, rebuild
        // from stored sections, scan, hand off to another root, refuse a mid-stroke shape change,
        // then install.
        if (!authority()) return;
        reconcileSeatedDoors();
        NativeGearEntity existing = controllerEntity();
        // When another controller still holds stored sections, that controller is asked to rebuild
        // and this section counts as done.
        if (existing != null && existing != this && existing.hasStoredSections()) {
            existing.requestRebuild();
            initialized = true;
            rebuild = false;
            return;
        }
        // With stored sections the formation is not rescanned. Members come from the saved shape,
        // and rebuild stays set until every section is loaded.
        if (storedSections != null) {
            members = restoredMembers(worldPosition, mount, assembly, columns).stream()
                    .filter(pos -> !doorPassages.contains(pos)).toList();
            initialized = true;
            rebuild = !cachedMembersIntact();
            if (rebuild) error = "Load every arm section before extending";
            return;
        }
        // The scan is read from the world around this section.
        NativeGearFormation.Scan scan = NativeGearFormation.scan(this);
        if (!scan.valid()) {
            error = scan.error();
            initialized = true;
            // A pending scan is retried on the next tick. A controller caught mid-stroke is also
            // marked blocked so it stops.
            rebuild = scan.pending();
            if (controller() && progress != 1) {
                blocked = true;
                sync();
            }
            return;
        }
        // Nothing happens when the scanned root has no gear section.
        NativeGearEntity root = NativeGearFormation.at(level, scan.root());
        if (root == null) return;
        // When the scan found a different root, that root is flagged and queued, and this section
        // is done.
        if (root != this) {
            root.rebuild = true;
            NativeRedstoneChannels.queueRegistration(root);
            initialized = true;
            rebuild = false;
            return;
        }
        // A changed shape is not installed while the arm is mid-stroke; the error asks for a
        // return to rest.
        if (assembly != null && progress != 1 && (assembly.columnHeight() != scan.assembly().columnHeight()
                || assembly.kind() != scan.assembly().kind()
                || !members.equals(scan.members()) || !columns.equals(scan.columns()))) {
            error = "Return the arm to rest before changing its assembly";
            rebuild = false;
            initialized = true;
            return;
        }
        // install refusals become the shown error instead of escaping the tick.
        try {
            install(scan);
        } catch (IllegalArgumentException refused) {
            error = Objects.toString(refused.getMessage(), "Arm formation refused");
            rebuild = false;
            initialized = true;
        }
    }

    /** Produces the saved snapshot of this arm with the given Landing Feet adopted, and stages it. */
    CompoundTag landingAfter(GearTopology.FootKind kind, List<GearTopology.Cell> feet, int facing,
                             Set<GearTopology.Cell> roots, HolderLookup.Provider registries) {
        // Only a rotating, foot-less controller resting at 0 with no payload or stored sections
        // may adopt feet.
        if (!controller() || inert || progress != 0 || assembly.kind() != GearTopology.FootKind.NONE
                || payload != null || storedSections != null
                || definition().kind != NativeGearDefinition.Kind.ROTATING) {
            throw new IllegalArgumentException("Active arm is not ready to adopt feet");
        }
        // Feet are validated against the current column height before any tag is built.
        GearTopology.Result topology = GearTopology.validate(assembly.columnHeight(), kind, feet);
        if (!topology.isValid()) throw new IllegalArgumentException(topology.error());
        // The image starts from a full save of the current state, and the keys below overwrite it.
        CompoundTag tag = saveWithFullMetadata(registries);
        // An explicit facing wins over the one offered by the feet.
        var choices = footFacingExplicit ? settings : settings.withFootFacing(facing);
        choices.writeSaved(tag);
        // ArmFootFacing is kept only when explicit, while GearFootFacing below is written in every
        // case.
        if (!footFacingExplicit) tag.remove("ArmFootFacing");
        tag.putInt("GearFootFacing", choices.footFacing());
        tag.putString("GearKind", kind.name());
        tag.putBoolean("GearOperational", true);
        tag.putBoolean("GearSignalKnown", false);
        tag.putBoolean("GearBlocked", false);
        tag.putString("GearError", "");
        // One above the current revision, so clients treat the image as newer.
        tag.putInt("GearRevision", Math.addExact(revision, 1));
        ListTag list = new ListTag();
        for (var foot : topology.assembly().feet()) {
            list.add(new IntArrayTag(new int[]{foot.x, foot.y, foot.z}));
        }
        tag.put("GearFeet", list);
        tag.remove("GearWheelRoots");
        if (!roots.isEmpty()) {
            ListTag rootList = new ListTag();
            // Roots are sorted by x, then y, then z, so the same set always writes the same list.
            roots.stream().sorted(Comparator.comparingInt((GearTopology.Cell cell) -> cell.x)
                    .thenComparingInt(cell -> cell.y).thenComparingInt(cell -> cell.z))
                    .forEach(cell -> rootList.add(new IntArrayTag(new int[]{cell.x, cell.y, cell.z})));
            tag.put("GearWheelRoots", rootList);
        }
        // The image is staged for this cell before being returned.
        NativeGearSnapshot.stage(registries, new NativeGearSnapshot.Cell(
                worldPosition, getBlockState(), tag), true);
        return tag;
    }

    /** Applies a landing after-image to this arm and authorizes the acting player. */
    void journalLanding(CompoundTag after, ServerPlayer actor) {
        // The image must carry this section's identity, and authority must hold.
        if (!authority() || !after.hasUUID("NativeGearIdentity")
                || !identity.equals(after.getUUID("NativeGearIdentity"))) {
            throw new IllegalStateException("Landing journal root identity changed");
        }
        CompoundTag installed = after.copy();
        // The revision becomes the larger of the current and the image's own, plus one, so clients
        // accept the installed state.
        installed.putInt("GearRevision", Math.addExact(Math.max(revision, installed.getInt("GearRevision")), 1));
        loadWithComponents(installed, level.registryAccess());
        // After loading, the result must be a live landing controller resting at 0; anything else
        // throws.
        if (inert || !controller() || assembly.kind() == GearTopology.FootKind.NONE || progress != 0) {
            throw new IllegalStateException("Landing journal after-image refused");
        }
        // authorize marks the entity changed; the update below resends it to clients.
        authorize(actor);
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public boolean canConfigureFootFacing() {
        return assembly != null && assembly.kind().configurableFacing();
    }

    public boolean canPushBlocks() {
        return mount.getAxis().isHorizontal()
                && definition().kind == NativeGearDefinition.Kind.EXTENDER
                && assembly != null && assembly.kind() == GearTopology.FootKind.NONE;
    }

    public boolean configureStandaloneTrack(NativeGearSettings next) {
        // Only an unassembled, unowned track section may be configured alone, and never with
        // pushing or load carrying or while a ramp hold covers it.
        if (!authority() || !(this instanceof NativeTrackEntity)
                || owner != null || assembly != null
                || next.pushBlocks() || next.carryLoad()
                || NativeRampHeldOwners.blocked(level, worldPosition)) {
            return false;
        }
        settings = Objects.requireNonNull(next);
        signalKnown = false;
        inputDirty = true;
        requestRebuild();
        sync();
        return true;
    }

    public boolean configure(NativeGearSettings next, boolean requestedTarget) {
        // Requires an authoritative controller. Pushing may be turned on only when it is already
        // on or canPushBlocks allows it.
        if (!authority() || !controller() || next.pushBlocks() && !settings.pushBlocks()
                && !canPushBlocks()) {
            return false;
        }
        NativeGearSettings prior = settings;
        // The prior settings are passed along with next, before any checks compare them.
        next = Objects.requireNonNull(next).retainLegacyAngles(prior, landing());
        // Rotating landing arms on angle version 1 need the new pair to pass
        // landingEndpoints(next). A refusal keeps the old settings but shows why.
        if (landing() && definition().kind == NativeGearDefinition.Kind.ROTATING
                && next.landingAnglesVersion() == 1
                && !landingEndpoints(next).valid()) {
            return refuseAngleSettings("Choose angles with at least one grid-aligned landing-foot endpoint");
        }
        // A changed start angle begins an adjustment from the old pair toward the new one at the
        // current progress and target. begin may refuse, and its message is shown.
        boolean startChanged = definition().kind == NativeGearDefinition.Kind.ROTATING
                && next.angles().start(landing()) != prior.angles().start(landing());
        ArmAngleAdjustment adjustment = angleAdjustment;
        if (startChanged) {
            try {
                adjustment = ArmAngleAdjustment.idle(
                        prior.angles().start(landing()), prior.angles().end(landing()))
                        .begin(next.angles().start(landing()), next.angles().end(landing()),
                                progress, target);
            } catch (IllegalArgumentException refused) {
                return refuseAngleSettings(refused.getMessage());
            }
        }
        if (next.hingeMode() != prior.hingeMode()
                || next.kinkDirection() != prior.kinkDirection()) {
            // Hinge changes are only accepted at rest with a zero starting angle.
            if (progress != 1 || physicalStartAngle() != 0) {
                return false;
            }
        }
        // Pushing changes only at an endpoint, with no captured payload and an idle journal.
        if (next.pushBlocks() != prior.pushBlocks()) {
            if (progress != 0 && progress != 1 || payload != null && !payload.materialized() || NativeGearJournal.busy(this)) return false;
        }
        // A change to any of these fields counts as a shape change.
        boolean shape = next.landingAnglesVersion() != prior.landingAnglesVersion()
                || next.direction() != prior.direction()
                || next.rotatePayload() != prior.rotatePayload()
                || next.hingeMode() != prior.hingeMode() || next.kinkDirection() != prior.kinkDirection()
                || next.join() != prior.join() || next.joinRange() != prior.joinRange()
                || next.carryLoad() != prior.carryLoad() || next.loadHeight() != prior.loadHeight()
                || next.startAngle() != prior.startAngle() || next.activeAngle() != prior.activeAngle()
                || next.activeExtension() != prior.activeExtension()
                || next.footFacing() != prior.footFacing();
        // Shape changes wait until a running angle adjustment finishes.
        if (angleAdjustment != null && shape) {
            return refuseAngleSettings("Wait for the starting angle adjustment to finish");
        }
        // Shape changes also require the arm deployed at 1, with no stored sections, no captured
        // payload and an idle journal.
        if (shape && (progress != 1 || storedSections != null
                || payload != null && !payload.materialized() || NativeGearJournal.busy(this))) {
            return false;
        }
        // An arm with feet may carry a load only in EXTEND mode.
        if (assembly.kind() != GearTopology.FootKind.NONE && next.carryLoad() && mode() != GearMotion.Mode.EXTEND) {
            return false;
        }
        // Taken before settings are replaced; after sync, a resource change invalidates the column
        // capabilities.
        boolean resourceChanged = next.resourceTransfer() != prior.resourceTransfer()
                || next.resourceOut() != prior.resourceOut();
        // Shape changes drop the interaction history because old phases no longer match the
        // geometry.
        if (shape) clearInteractionHistory();
        // Choosing a facing marks it explicit, so later installs stop copying it from the feet.
        if (next.footFacing() != prior.footFacing()) footFacingExplicit = true;
        settings = next;
        angleAdjustment = adjustment;
        signalKnown = false;
        inputDirty = true;
        blocked = false;
        error = "";
        // With no redstone trigger the requested target applies, and mounts always take deployed.
        // Otherwise input sets the target from redstone after signalKnown is cleared above.
        if (next.trigger() == 0) target = definition().kind == NativeGearDefinition.Kind.MOUNT
                || requestedTarget;
        // A running adjustment forces a retracted target.
        if (angleAdjustment != null) target = false;
        requestRebuild();
        NativeRedstoneChannels.channelsChanged(this);
        sync();
        // Capabilities are invalidated only after sync, once the new settings are published.
        if (resourceChanged) invalidateResourceInputs();
        return true;
    }

    private void invalidateResourceInputs() {
        // Each column base is invalidated, because resource inputs are looked up at those
        // positions.
        for (BlockPos column : columns) {
            level.invalidateCapabilities(worldPosition.offset(column));
        }
    }

    public boolean parkingHeld() {
        return parkingHeld;
    }

    /** Clears the parking hold of a detached Vehicle-carried Arm. */
    public void releaseCarriedParkingHold() {
        // Only valid for an arm not placed in a level.
        if (level != null) throw new IllegalStateException("Expected detached Vehicle arm");
        parkingHeld = false;
    }

    public boolean command(boolean deployed) {
        // Mounts never take commands. Any other authoritative controller returns true even when
        // nothing changes.
        if (!authority() || !controller() || definition().kind == NativeGearDefinition.Kind.MOUNT) return false;
        // sync runs only when the target differs, the arm is blocked, or it is parked; a command
        // clears all three.
        if (target != deployed || blocked || parkingHeld) {
            parkingHeld = false;
            target = deployed;
            blocked = false;
            error = "";
            sync();
        }
        return true;
    }

    private void input() {
        // Nothing is read with no trigger set or while an angle adjustment runs.
        if (!authority() || !controller() || settings.trigger() == 0 || angleAdjustment != null) return;
        boolean power = false;
        // With no channels, any column base with loaded redstone power counts.
        if (settings.channels().isEmpty()) {
            for (BlockPos column : columns) {
                power |= NativeLoadedRedstonePower.level(level, worldPosition.offset(column)) > 0;
            }
        } else {
            // With channels, legacyAnyChannels ORs them starting from false; otherwise they are
            // ANDed starting from true. Channels a on and b off give false under AND and true
            // under OR.
            power = !settings.legacyAnyChannels();
            for (int i = 0; i < settings.channels().size(); i++) {
                boolean on = NativeRedstoneChannels.level((ServerLevel) level, worldPosition,
                        settings.channels().get(i)) > 0;
                power = settings.legacyAnyChannels() ? power || on : power && on;
            }
        }
        // A parked arm's first reading only records the signal, so loading or parking does not
        // send a command.
        if (parkingHeld && !signalKnown) {
            signalKnown = true;
            lastSignal = power;
            setChanged();
            return;
        }
        // Commands go out only on a change of power, or on the first reading after signalKnown is
        // cleared.
        if (!signalKnown || lastSignal != power) {
            signalKnown = true;
            lastSignal = power;
            // Trigger 1 treats power as on; any other nonzero trigger inverts it.
            boolean on = settings.trigger() == 1 ? power : !power;
            // Foot-less assemblies invert once more: with trigger 1, rising power commands a
            // retract.
            command(assembly.kind() == GearTopology.FootKind.NONE ? !on : on);
            setChanged();
        }
    }

    /** Upgrades a legacy center hinge to the double hinge once the arm is whole and at rest. */
    private void upgradeHingeAtRest() {
        // Only a complete, rotating legacy-center arm deployed at 1 with a zero start angle, no
        // stored sections, no captured payload and an idle journal is upgraded.
        if (settings.hingeMode() != ArmHinge.Mode.LEGACY_CENTER
                || definition().kind != NativeGearDefinition.Kind.ROTATING || progress != 1
                || !target || settings.startAngle() != 0 || storedSections != null
                || payload != null && !payload.materialized() || NativeGearJournal.busy(this)
                || !completeMembers()) {
            return;
        }
        // The new settings object is pushed to every member so they all share it, and each member
        // clears its history and syncs.
        settings = settings.withHingeMode(ArmHinge.Mode.DOUBLE);
        clearInteractionHistory();
        for (BlockPos at : members) {
            NativeGearEntity member = NativeGearFormation.at(level, at);
            if (member != null && member != this) {
                member.settings = settings;
                member.clearInteractionHistory();
                member.sync();
            }
        }
        sync();
    }

    public static void tick(Level world, BlockPos pos, BlockState state, NativeGearEntity tile) {
        // Skipped on clients, without authority, before initialization, or while a transfer hold
        // covers this position.
        if (!(world instanceof ServerLevel) || !tile.authority() || !tile.initialized
                || NativeTransferHolds.blocked(world, pos)) {
            return;
        }
        // A tick that rebuilds does nothing else.
        if (tile.rebuild) {
            tile.rebuild();
            return;
        }
        // Member sections never move themselves; only the controller runs the steps below.
        if (!tile.controller()) {
            return;
        }
        // Order per tick: finish any angle adjustment, try the hinge upgrade, read redstone, then
        // move.
        tile.finishStartAdjustment();
        tile.upgradeHingeAtRest();
        // inputDirty is cleared before input runs; input itself returns early when the trigger is
        // 0.
        if (tile.inputDirty || tile.settings.trigger() != 0) {
            tile.inputDirty = false;
            tile.input();
        }
        // A parked arm still reads redstone but does not move.
        if (tile.parkingHeld) {
            return;
        }
        // The retraction latch is set before the payload service runs, so the service sees the
        // stroke flag.
        tile.latchRetraction();
        // The payload service may hold motion for this tick.
        if (!NativeGearPayloadService.beforeTick(tile)) {
            return;
        }
        // Moves only when not blocked, not a mount, and not yet at the target endpoint.
        if (!tile.blocked && tile.definition().kind != NativeGearDefinition.Kind.MOUNT
                && tile.progress != (tile.target ? 1 : 0)) {
            // One step of size 1 over DURATION toward the target. before comes from the cache at
            // the current progress, after is built fresh for next.
            double next = GearMotion.advance(tile.progress, tile.target, 1, DURATION);
            List<AABB> before = tile.collisionBoxes();
            List<AABB> after = NativeGearGeometry.boxes(tile, next);
            try {
                // A false result from pushing just waits for a later tick. A thrown refusal goes
                // to pushFailure, which may return the arm to its last endpoint.
                if (!NativeGearPushing.prepare(tile, next, before, after)) {
                    return;
                }
            } catch (RuntimeException refused) {
                tile.pushFailure(Objects.toString(refused.getMessage(), "Native block contact refused"));
                return;
            }
            // Riders are planned only when the target registry reports the stroke clear, and
            // progress moves only if the plan commits.
            NativeGearRiderPlan riders = NativeGearTargets.clear(tile, tile.progress, next, before, after)
                    ? NativeGearRiderPlan.prepare(tile, before, after) : null;
            if (riders != null && riders.commit()) {
                tile.progress = next;
                // Reaching 0 or 1 records the new endpoint.
                if (next == 0 || next == 1) {
                    tile.lastEndpoint = next;
                }
                tile.finishStartAdjustment();
                tile.sync();
                return;
            }
            // A refused step blocks the arm and then tries the same return to lastEndpoint as
            // pushFailure, without the journal check.
            tile.blocked = true;
            tile.error = "Motion blocked; clear the arm stroke";
            // No return is attempted when the arm already stands at lastEndpoint.
            if (tile.progress != tile.lastEndpoint
                    && NativeGearTargets.clearPath(tile, tile.progress, tile.lastEndpoint)) {
                var returned = NativeGearRiderPlan.prepare(tile, before,
                        NativeGearGeometry.boxes(tile, tile.lastEndpoint));
                if (returned != null && returned.commit()) {
                    tile.progress = tile.lastEndpoint;
                    tile.target = tile.lastEndpoint == 1;
                }
            }
            tile.sync();
        }
    }

    private static long packed(BlockPos pos) {
        // Packs x into the top 26 bits, y into the middle 12 and z into the low 26. (1, -1, 2)
        // packs y as 0xfff at bit 26 and z as 2 in the low bits.
        return ((long) pos.getX() & 0x3ffffffL) << 38 | ((long) pos.getY() & 0xfffL) << 26
                | ((long) pos.getZ() & 0x3ffffffL);
    }

    private static BlockPos unpack(long value) {
        // Shifts sign-extend each field: y is moved up by 26 so its top bit reaches bit 63, then
        // shifted down by 52. A stored y of 0xfff comes back as -1, and x uses an arithmetic shift
        // by 38.
        return new BlockPos((int) (value >> 38), (int) (value << 26 >> 52), (int) (value << 38 >> 38));
    }

    public static BlockPos savedOwnerOffset(CompoundTag tag) {
        // A missing key reads as 0 and unpacks to offset (0,0,0).
        return unpack(tag.getLong("GearOwnerOffset"));
    }

    /** Rotates a saved owner offset; tags without one are left unchanged. */
    public static void rotateSavedOwnerOffset(CompoundTag tag, Rotation rotation) {
        // The offset is rotated about the origin and packed again.
        if (tag.contains("GearOwnerOffset", Tag.TAG_LONG)) {
            tag.putLong("GearOwnerOffset", packed(savedOwnerOffset(tag).rotate(rotation)));
        }
    }

    private static Direction readMount(CompoundTag tag) {
        // A missing mount means DOWN. Names are matched case-insensitively, and unknown ones
        // throw, which makes the load inert.
        if (!tag.contains("ArmMountDirection", Tag.TAG_STRING)) {
            return Direction.DOWN;
        }
        try {
            return Direction.valueOf(tag.getString("ArmMountDirection").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Unknown arm mounting face", invalid);
        }
    }

    private static void validateOwn(CompoundTag tag) {
        // 2097152 bytes is 2 × 1024 × 1024; larger tags are refused before any parsing.
        if (tag.sizeInBytes() > 2097152) {
            throw new IllegalArgumentException("Arm NBT exceeds bounded host budget");
        }
        // Each list holds at most 64 int arrays of length 3, with each coordinate within ±64 and
        // no repeated cell. Coordinates are cast to long before abs so Integer.MIN_VALUE is
        // caught.
        for (String key : List.of("GearColumns", "GearFeet", "GearWheelRoots")) {
            if (tag.contains(key) && !tag.contains(key, Tag.TAG_LIST)) {
                throw new IllegalArgumentException("Malformed arm list " + key);
            }
            if (tag.contains(key)) {
                ListTag list = (ListTag) tag.get(key);
                // Only a non-empty list has an element type to check.
                if (list.size() > 64 || !list.isEmpty() && list.getElementType() != Tag.TAG_INT_ARRAY) {
                    throw new IllegalArgumentException("Arm list bound/type " + key);
                }
                Set<BlockPos> unique = new HashSet<>();
                for (Tag raw : list) {
                    int[] cell = ((IntArrayTag) raw).getAsIntArray();
                    if (cell.length != 3 || Math.abs((long) cell[0]) > 64 || Math.abs((long) cell[1]) > 64
                            || Math.abs((long) cell[2]) > 64
                            || !unique.add(new BlockPos(cell[0], cell[1], cell[2]))) {
                        throw new IllegalArgumentException("Arm list cell bound/duplicate " + key);
                    }
                }
            }
        }
        // Present keys must have the expected tag type; absent keys pass and take defaults later.
        for (String key : List.of("GearController", "GearOperational", "GearTargetDeployed", "GearBlocked",
                "GearSignalKnown", "GearLastSignal", "NativeGearInert", "ArmRetractingStroke")) {
            if (tag.contains(key) && !tag.contains(key, Tag.TAG_BYTE)) {
                throw new IllegalArgumentException("Malformed arm boolean " + key);
            }
        }
        for (String key : List.of("GearHeight", "GearRevision", "NativeGearSchema")) {
            if (tag.contains(key) && !tag.contains(key, Tag.TAG_INT)) {
                throw new IllegalArgumentException("Malformed arm integer " + key);
            }
        }
        // Text fields must be strings of at most 256 characters.
        for (String key : List.of("ArmMountDirection", "ArmFootComponentFrame", "GearKind", "GearMode", "GearError")) {
            if (tag.contains(key) && (!tag.contains(key, Tag.TAG_STRING) || tag.getString(key).length() > 256)) {
                throw new IllegalArgumentException("Malformed arm text " + key);
            }
        }
        for (String key : List.of("GearProgress", "NativeGearLastEndpoint")) {
            if (tag.contains(key) && !tag.contains(key, Tag.TAG_DOUBLE)) {
                throw new IllegalArgumentException("Malformed arm phase " + key);
            }
        }
        if (tag.contains("GearOwnerOffset") && !tag.contains("GearOwnerOffset", Tag.TAG_LONG)) {
            throw new IllegalArgumentException("Malformed arm owner offset");
        }
        if (tag.contains("NativeGearStoredSections") && !tag.contains("NativeGearStoredSections", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Malformed stored arm sections type");
        }
        if (tag.contains("NativeGearPayload") && !tag.contains("NativeGearPayload", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Malformed arm payload type");
        }
        // The identity must be a valid UUID when present.
        if (tag.contains("NativeGearIdentity") && !tag.hasUUID("NativeGearIdentity")) {
            throw new IllegalArgumentException("Malformed arm identity");
        }
    }

    private static GearTopology.Assembly readAssembly(CompoundTag tag) {
        // Non-controller tags carry no assembly.
        if (!tag.getBoolean("GearController")) return null;
        int height = tag.getInt("GearHeight");
        // An unknown kind name throws here, which loadAdditional turns into an inert section.
        GearTopology.FootKind kind = GearTopology.FootKind.valueOf(tag.getString("GearKind"));
        List<GearTopology.Cell> feet = new ArrayList<>();
        for (Tag raw : tag.getList("GearFeet", Tag.TAG_INT_ARRAY)) {
            int[] cell = ((IntArrayTag) raw).getAsIntArray();
            if (cell.length != 3) throw new IllegalArgumentException("Invalid arm foot offset");
            feet.add(new GearTopology.Cell(cell[0], cell[1], cell[2]));
        }
        // Feet are validated against the height and kind just as a live formation would be.
        var result = GearTopology.validate(height, kind, feet);
        if (!result.isValid()) throw new IllegalArgumentException(result.error());
        return result.assembly();
    }

    private boolean acceptsFull(CompoundTag input) {
        // Server loads and clients that have not yet learned an identity accept any full tag.
        // After that, a client needs the same identity and a revision no lower than its own.
        return level == null || !level.isClientSide || !clientIdentityKnown
                || input.hasUUID("NativeGearIdentity") && identity.equals(input.getUUID("NativeGearIdentity"))
                && input.getInt("GearRevision") >= revision;
    }

    @Override
    protected void loadAdditional(CompoundTag input, HolderLookup.Provider registries) {
        // A refused tag leaves the client's state untouched.
        if (!acceptsFull(input)) return;
        // The untouched copy becomes retained, both on success and when the catch makes the
        // section inert.
        CompoundTag original = input.copy();
        unavailableEndpoint = null;
        // A load may change the shape, so the endpoint memo and interaction history are cleared
        // first.
        clearInteractionHistory();
        try {
            // Everything is parsed into locals before any field changes. A throw anywhere in the
            // try sends control to the catch, which resets the fields.
            validateOwn(input);
            validateFamily(input);
            NativeTrackDescriptor nextTracks = input.contains("NativeTrackFootView")
                    ? NativeTrackDescriptor.read(input.getCompound("NativeTrackFootView"))
                    : null;
            // A tag without an identity gets a fresh one, and loadedIdentity records that it was
            // missing.
            identity = input.hasUUID("NativeGearIdentity")
                    ? input.getUUID("NativeGearIdentity") : UUID.randomUUID();
            // Only schema 1, or no schema key, is accepted.
            if (input.contains("NativeGearSchema")
                    && (!input.contains("NativeGearSchema", Tag.TAG_INT)
                    || input.getInt("NativeGearSchema") != 1)) {
                throw new IllegalArgumentException("Future arm schema");
            }
            // These keys belong to retained ownership this class does not load, so their presence
            // makes the section inert with the tag kept for recovery.
            for (String key : List.of("ArmPayload", "ArmStoredSections", "GearParkingOriginal",
                    "GearTaxi", "GearTaxiState", "TaxiArm")) {
                if (input.contains(key)) {
                    throw new IllegalArgumentException("Retained arm ownership requires recovery");
                }
            }
            NativeGearStoredSections nextSections = input.contains("NativeGearStoredSections")
                    ? NativeGearStoredSections.read(registries, worldPosition, identity,
                    readMount(input), definition(), input.getCompound("NativeGearStoredSections")) : null;
            NativeGearPayload nextPayload = input.contains("NativeGearPayload")
                    ? NativeGearPayload.read(registries, worldPosition,
                    input.getCompound("NativeGearPayload")) : null;
            // NativeGearReuseView keeps the current view, which is allowed only when it exists,
            // the header matches and the payload is reported present.
            NativeGearPayloadView nextView = input.getBoolean("NativeGearReuseView") ? payloadView
                    : input.contains("NativeGearPublicView")
                    ? NativeGearPayloadView.read(input.getCompound("NativeGearPublicView"), registries) : null;
            if (input.getBoolean("NativeGearReuseView")
                    && (nextView == null || !input.hasUUID("NativeGearViewHeader")
                    || !viewHeader.equals(input.getUUID("NativeGearViewHeader"))
                    || !input.getBoolean("NativeGearPayloadPresent"))) {
                throw new IllegalArgumentException("Missing cached arm appearance header");
            }
            // A materialized payload must not arrive with a public view.
            if (nextView != null && nextView.materialized()) {
                throw new IllegalArgumentException("Materialized arm must clear its public payload");
            }
            NativeGearSettings nextSettings = NativeGearSettings.readSaved(input);
            ArmAngleAdjustment nextAdjustment = null;
            // Malformed adjustment keys are rejected before they are read.
            if (input.contains("ArmAdjustingStart") && !input.contains("ArmAdjustingStart", Tag.TAG_BYTE)
                    || input.contains("ArmSavedEndAngle")
                    && !input.contains("ArmSavedEndAngle", Tag.TAG_DOUBLE)) {
                throw new IllegalArgumentException("Malformed angle adjustment");
            }
            // A saved adjustment is rebuilt from the saved angles plus the saved end, and the
            // settings then take the configured angles it reports.
            if (input.getBoolean("ArmAdjustingStart")) {
                if (definition().kind != NativeGearDefinition.Kind.ROTATING
                        || !input.contains("ArmSavedEndAngle", Tag.TAG_DOUBLE)) {
                    throw new IllegalArgumentException("Incomplete retained angle adjustment");
                }
                nextAdjustment = ArmAngleAdjustment.retained(nextSettings.startAngle(),
                        nextSettings.activeAngle(), true, input.getDouble("ArmSavedEndAngle"));
                nextSettings = nextSettings.withAngles(new ArmLandingAngles(nextSettings.landingAnglesVersion(),
                        nextAdjustment.configuredStart(), nextAdjustment.configuredEnd()));
            }
            Direction nextMount = readMount(input);
            // Missing progress means deployed at 1; the value must be finite and within 0 to 1.
            double nextProgress = input.contains("GearProgress", Tag.TAG_DOUBLE)
                    ? input.getDouble("GearProgress") : 1;
            if (!Double.isFinite(nextProgress) || nextProgress < 0 || nextProgress > 1) {
                throw new IllegalArgumentException("Invalid arm progress");
            }
            // readAssembly validates the feet, so an invalid assembly throws here.
            GearTopology.Assembly nextAssembly = readAssembly(input);
            if (nextAssembly != null && nextAssembly.kind() == GearTopology.FootKind.TRACK
                    && nextTracks == null) {
                throw new IllegalArgumentException("Track ownership requires its complete immutable descriptor");
            }
            // A track descriptor must name exactly the same feet as the assembly, compared as
            // sets.
            if (nextTracks != null && (nextAssembly == null
                    || nextAssembly.kind() != GearTopology.FootKind.TRACK
                    || !new HashSet<>(nextTracks.feet().stream().map(NativeTrackDescriptor.Foot::cell).toList())
                    .equals(new HashSet<>(nextAssembly.feet())))) {
                throw new IllegalArgumentException("Track descriptor assembly mismatch");
            }
            // Columns are capped at ±64 on each axis here as well as in validateOwn.
            List<BlockPos> nextColumns = new ArrayList<>();
            for (Tag raw : input.getList("GearColumns", Tag.TAG_INT_ARRAY)) {
                int[] cell = ((IntArrayTag) raw).getAsIntArray();
                if (cell.length != 3 || Math.abs(cell[0]) > 64 || Math.abs(cell[1]) > 64
                        || Math.abs(cell[2]) > 64) {
                    throw new IllegalArgumentException("Invalid arm column");
                }
                nextColumns.add(new BlockPos(cell[0], cell[1], cell[2]));
            }
            // An empty list stands for the single column at the section itself.
            if (nextColumns.isEmpty()) nextColumns.add(BlockPos.ZERO);
            // Passages are checked against the loaded mount and columns, not the current ones.
            Set<BlockPos> nextPassages = readDoorPassages(input, nextAssembly, nextMount, nextColumns);
            // A passage may not sit on a cell held as a stored section.
            if (nextSections != null && nextPassages.stream().anyMatch(pos -> nextSections.at(pos) != null)) {
                throw new IllegalArgumentException("Door passage overlaps an owned arm section");
            }
            // Parking is checked against the loaded assembly, adjustment, payload and progress.
            if (input.contains("NativeGearParkingHold")
                    && (!input.contains("NativeGearParkingHold", Tag.TAG_BYTE)
                    || input.getByte("NativeGearParkingHold") != 1
                    || nextAssembly == null
                    || nextAssembly.kind() != GearTopology.FootKind.NONE
                    || nextAdjustment != null || nextPayload == null
                    || nextPayload.materialized()
                    && nextPayload.capturePhase() != nextProgress)) {
                throw new IllegalArgumentException("Invalid parked Arm motion hold");
            }
            parkingHeld = input.getBoolean(PARKING_HOLD);
            // Platform components must be supported before the base load runs, and the guard
            // requires it to succeed.
            NativePlatformComponents.requireSupported(original, registries);
            try (var platform = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(original.copy(), registries);
                platform.requireSuccessful();
            }
            // Fields the base load consumed are removed before the copy is kept as retained.
            NativePlatformComponents.forgetLoadedFields(original);
            retained = original;
            // Accepts either a UUID or the separate most and least long pair.
            operator = input.hasUUID("ArmOperator") ? input.getUUID("ArmOperator")
                    : input.contains("ArmOperatorMost", Tag.TAG_LONG)
                    && input.contains("ArmOperatorLeast", Tag.TAG_LONG)
                    ? new UUID(input.getLong("ArmOperatorMost"), input.getLong("ArmOperatorLeast")) : null;
            // The player reference is not restored from a tag; actor finds the player again by
            // operator.
            authorizedActor = new WeakReference<>(null);
            payload = nextPayload;
            trackDescriptor = nextTracks;
            storedSections = nextSections;
            retractionStroke = input.getBoolean("ArmRetractingStroke");
            settings = nextSettings;
            angleAdjustment = nextAdjustment;
            // A facing counts as explicit only when ArmFootFacing was saved.
            footFacingExplicit = input.contains("ArmFootFacing", Tag.TAG_INT);
            mount = nextMount;
            // Without a saved frame, foot definitions other than the large wheel take the mount
            // and everything else takes DOWN. stateTag omits the key exactly when it would match
            // that default.
            componentFrame = input.contains("ArmFootComponentFrame", Tag.TAG_STRING)
                    ? Direction.valueOf(input.getString("ArmFootComponentFrame"))
                    : definition().foot() && definition() != NativeGearDefinition.LARGE_WHEEL
                    ? mount : Direction.DOWN;
            progress = nextProgress;
            // Without a saved endpoint, progress 0 gives 0 and anything else gives 1. Any value
            // other than 0 or 1 is refused.
            lastEndpoint = input.contains("NativeGearLastEndpoint", Tag.TAG_DOUBLE)
                    ? input.getDouble("NativeGearLastEndpoint") : nextProgress == 0 ? 0 : 1;
            if (lastEndpoint != 0 && lastEndpoint != 1) {
                throw new IllegalArgumentException("Invalid arm recovery endpoint");
            }
            // A missing target means deployed.
            target = !input.contains("GearTargetDeployed", Tag.TAG_BYTE) || input.getBoolean("GearTargetDeployed");
            blocked = input.getBoolean("GearBlocked");
            error = input.getString("GearError");
            if (error.length() > 256) error = error.substring(0, 256);
            signalKnown = input.getBoolean("GearSignalKnown");
            lastSignal = input.getBoolean("GearLastSignal");
            revision = input.getInt("GearRevision");
            // A saved owner offset wins. Without one, a controller owns itself and a plain section
            // has no owner.
            owner = input.contains("GearOwnerOffset", Tag.TAG_LONG)
                    ? worldPosition.offset(unpack(input.getLong("GearOwnerOffset")))
                    : nextAssembly != null ? worldPosition : null;
            assembly = nextAssembly;
            HashSet<GearTopology.Cell> nextWheelRoots = new HashSet<>();
            // Roots may exist only on size-2 wheel assemblies, and only for feet of that assembly.
            for (Tag raw : input.getList("GearWheelRoots", Tag.TAG_INT_ARRAY)) {
                int[] cell = ((IntArrayTag) raw).getAsIntArray();
                var foot = new GearTopology.Cell(cell[0], cell[1], cell[2]);
                if (nextAssembly == null || nextAssembly.kind() != GearTopology.FootKind.WHEEL
                        || definition().size != 2 || !nextAssembly.feet().contains(foot)) {
                    throw new IllegalArgumentException("Wheel root outside its source footprint");
                }
                nextWheelRoots.add(foot);
            }
            wheelRoots = Set.copyOf(nextWheelRoots);
            columns = List.copyOf(nextColumns);
            doorPassages = nextPassages;
            // Members come from the loaded shape minus passages, not from a world scan.
            members = nextAssembly == null ? List.of()
                    : restoredMembers(worldPosition, mount, nextAssembly, columns).stream()
                    .filter(pos -> !doorPassages.contains(pos)).toList();
            // The payload is migrated after the new fields are in place, since it is handed this
            // section.
            if (payload != null) payload = payload.migrateLegacy(this);
            inert = input.getBoolean("NativeGearInert");
            loadedIdentity = input.hasUUID("NativeGearIdentity");
            // Clients take the view and header from the tag, while the server derives the view
            // from its own payload.
            if (level != null && level.isClientSide) {
                clientIdentityKnown = loadedIdentity;
                payloadView = nextView;
                viewHeader = input.hasUUID("NativeGearViewHeader")
                        ? input.getUUID("NativeGearViewHeader") : UUID.randomUUID();
            } else {
                refreshView(registries);
            }
            // Heavy and sync-only keys are dropped from retained; a full save writes payload and
            // sections again from the fields.
            for (String heavy : List.of("NativeGearPayload", "NativeGearStoredSections",
                    "NativeGearPublicView", "NativeGearViewHeader", "NativeGearReuseView",
                    "NativeGearPayloadPresent")) {
                retained.remove(heavy);
            }
        } catch (RuntimeException failure) {
            // Any failure makes the section inert, keeps the untouched tag as retained and resets
            // the fields to an unassembled blocked rest.
            NativePlatformComponents.clearForInertSave(this);
            retained = original;
            trackDescriptor = null;
            payload = null;
            payloadView = null;
            storedSections = null;
            wheelRoots = Set.of();
            retractionStroke = false;
            settings = NativeGearSettings.defaults();
            angleAdjustment = null;
            assembly = null;
            trackDescriptor = null;
            owner = null;
            members = List.of();
            columns = List.of(BlockPos.ZERO);
            doorPassages = Set.of();
            lastEndpoint = 1;
            progress = 1;
            target = true;
            blocked = true;
            inert = true;
            error = "Original arm snapshot retained";
        }
        // Runs after both paths. Inert sections never stay parked.
        if (inert) parkingHeld = false;
        // A rebuild is requested and redstone input re-read on the next authorized tick or
        // registration.
        initialized = false;
        rebuild = true;
        inputDirty = true;
        changedGeometry();
        publish();
        // Inert sections leave the channel registry; others queue for registration, which runs the
        // rebuild.
        if (level instanceof ServerLevel) {
            if (inert) NativeRedstoneChannels.unregister(this);
            else NativeRedstoneChannels.queueRegistration(this);
        }
    }

    private CompoundTag stateTag(boolean full) {
        // Full tags start from retained so unknown keys survive; partial tags start empty.
        CompoundTag tag = full ? retained.copy() : new CompoundTag();
        if (trackDescriptor != null) tag.put("NativeTrackFootView", trackDescriptor.write());
        else tag.remove("NativeTrackFootView");
        // Settings are written first so the adjustment keys below can replace the angle values
        // under the same keys.
        settings.writeSaved(tag);
        // putDouble replaces whatever writeSaved stored, so the physical angles are saved along
        // with the end angle the adjustment keeps.
        if (angleAdjustment != null) {
            tag.putDouble("ArmStartAngle", angleAdjustment.physicalStart);
            tag.putDouble("ArmActiveAngle", angleAdjustment.physicalEnd);
            tag.putBoolean("ArmAdjustingStart", true);
            tag.putDouble("ArmSavedEndAngle", angleAdjustment.savedEnd);
        } else {
            tag.remove("ArmAdjustingStart");
            tag.remove("ArmSavedEndAngle");
        }
        // Dropped unless a facing was chosen explicitly, so a full tag built from retained cannot
        // keep an old value.
        if (!footFacingExplicit) tag.remove("ArmFootFacing");
        // Large wheels record their frame only when it differs from DOWN, matching the default
        // loadAdditional uses.
        if (definition().foot() && (definition() != NativeGearDefinition.LARGE_WHEEL
                || componentFrame != Direction.DOWN)) {
            tag.putString("ArmFootComponentFrame", componentFrame.name());
        } else {
            tag.remove("ArmFootComponentFrame");
        }
        // Schema and identity are written in every tag, full or partial.
        tag.putInt("NativeGearSchema", 1);
        tag.putUUID("NativeGearIdentity", identity);
        // Operator, stored sections and payload are written only in full tags. Partial tags remove
        // them, so update tags sent to clients carry none of them.
        if (full && operator != null) tag.putUUID("ArmOperator", operator);
        else tag.remove("ArmOperator");
        if (full && storedSections != null) {
            tag.put("NativeGearStoredSections", storedSections.write(identity));
        } else tag.remove("NativeGearStoredSections");
        // The key is removed when the flag is false, so an old value in retained does not survive.
        if (retractionStroke) tag.putBoolean("ArmRetractingStroke", true);
        else tag.remove("ArmRetractingStroke");
        if (full && payload != null) tag.put("NativeGearPayload", payload.write());
        else tag.remove("NativeGearPayload");
        // Motion fields follow; getUpdatePacket strips these same keys when comparing descriptors.
        tag.putString("ArmMountDirection", mount.name());
        tag.putDouble("GearProgress", progress);
        tag.putDouble("NativeGearLastEndpoint", lastEndpoint);
        tag.putBoolean("GearTargetDeployed", target);
        tag.putBoolean("GearBlocked", blocked);
        tag.putString("GearError", error);
        tag.putBoolean("GearSignalKnown", signalKnown);
        tag.putBoolean("GearLastSignal", lastSignal);
        tag.putInt("GearRevision", revision);
        tag.putString("GearMode", mode().name());
        tag.putBoolean("GearConfigured", true);
        tag.putInt("GearFootFacing", settings.footFacing());
        // GearController follows from the assembly being present and owned by this section.
        tag.putBoolean("GearController", controller());
        tag.putBoolean("GearOperational", assembly != null && !inert);
        // The owner is saved as an offset packed by packed, so a moved or rotated structure keeps
        // its link.
        if (owner != null) tag.putLong("GearOwnerOffset", packed(owner.subtract(worldPosition)));
        else tag.remove("GearOwnerOffset");
        ListTag list = new ListTag();
        for (BlockPos column : columns) {
            list.add(new IntArrayTag(new int[]{column.getX(), column.getY(), column.getZ()}));
        }
        tag.put("GearColumns", list);
        // The parking hold is kept only in full saves.
        if (full && parkingHeld) tag.putBoolean(PARKING_HOLD, true);
        else tag.remove(PARKING_HOLD);
        // Passages are saved sorted, as offsets from worldPosition packed with asLong, the form
        // readDoorPassages expects.
        if (doorPassages.isEmpty()) tag.remove("GearDoorPassages");
        else tag.putLongArray("GearDoorPassages", doorPassages.stream().sorted()
                .map(pos -> pos.subtract(worldPosition)).mapToLong(BlockPos::asLong).toArray());
        // Removed first so that an empty set leaves no stale list from retained.
        tag.remove("GearWheelRoots");
        if (!wheelRoots.isEmpty()) {
            ListTag rootList = new ListTag();
            wheelRoots.stream().sorted(Comparator.comparingInt((GearTopology.Cell cell) -> cell.x)
                    .thenComparingInt(cell -> cell.y).thenComparingInt(cell -> cell.z))
                    .forEach(cell -> rootList.add(new IntArrayTag(new int[]{cell.x, cell.y, cell.z})));
            tag.put("GearWheelRoots", rootList);
        }
        if (assembly != null) {
            tag.putInt("GearHeight", assembly.columnHeight());
            tag.putString("GearKind", assembly.kind().name());
            ListTag feet = new ListTag();
            for (var foot : assembly.feet()) {
                feet.add(new IntArrayTag(new int[]{foot.x, foot.y, foot.z}));
            }
            tag.put("GearFeet", feet);
        }
        return tag;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // An inert section clears its platform components and writes retained verbatim, skipping
        // the base save.
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            tag.merge(retained.copy());
            return;
        }
        // The merge happens before the base save, so the base class's own keys land last.
        tag.merge(stateTag(true));
        super.saveAdditional(tag, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The partial state plus the inert flag, view header, payload presence and, when there is
        // one, the view itself.
        CompoundTag tag = stateTag(false);
        tag.putBoolean("NativeGearInert", inert);
        tag.putUUID("NativeGearViewHeader", viewHeader);
        tag.putBoolean("NativeGearPayloadPresent", payloadView != null);
        if (payloadView != null) {
            // A live payload writes a fresh view tag; otherwise the stored view is written back.
            tag.put("NativeGearPublicView", payload != null ? payload.viewTag(worldPosition, registries)
                    : payloadView.write());
        }
        return tag;
    }

    /**
     * Keys removed from the descriptor before comparison, so motion alone never forces a full
     * packet.
     */
    private static final List<String> MOTION_KEYS = List.of("GearProgress", "NativeGearLastEndpoint",
            "GearTargetDeployed", "GearBlocked", "GearError", "GearSignalKnown", "GearLastSignal",
            "GearRevision");

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Chooses one of three forms: a full tag with the view, a full tag that reuses the
        // client's view, or a motion-only tag.
        ClientboundBlockEntityDataPacket packet = ClientboundBlockEntityDataPacket.create(this, (tile, registries) -> {
            CompoundTag descriptor = stateTag(false);
            descriptor.putBoolean("NativeGearInert", inert);
            // The motion fields go out in a motion-only tag, so they are not part of the
            // descriptor compared below.
            for (String key : MOTION_KEYS) descriptor.remove(key);
            // A JVM system property can force a full packet every time.
            boolean force = Boolean.getBoolean("evmevel.gearFullMotionPackets");
            // A new payload object or view header means the client's view is out of date.
            boolean header = sentPayload != payload
                    || !Objects.equals(sentHeader, viewHeader);
            // A full packet is sent when forced, when the descriptor changed, or when the header
            // did.
            boolean full = force || !descriptor.equals(sentDescriptor) || header;
            // The sent state is recorded before the tag is built, so the next packet compares
            // against this one.
            sentDescriptor = descriptor;
            sentPayload = payload;
            sentHeader = viewHeader;
            if (full) {
                // A descriptor-only change sends the full state without the view.
                // NativeGearReuseView tells the client to keep its cached view, which
                // handleUpdateTag allows only when the header matches.
                if (!header && !force) {
                    CompoundTag base = stateTag(false);
                    base.putBoolean("NativeGearInert", inert);
                    base.putUUID("NativeGearViewHeader", viewHeader);
                    base.putBoolean("NativeGearPayloadPresent", payloadView != null);
                    if (payloadView != null) base.putBoolean("NativeGearReuseView", true);
                    return base;
                }
                // A header change, or a forced packet, sends the complete update tag including the
                // view.
                return getUpdateTag(level.registryAccess());
            }
            // Motion-only: identity, header and payload presence let the client check the packet
            // belongs to the state it holds.
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("NativeGearMotionOnly", true);
            tag.putUUID("NativeGearIdentity", identity);
            tag.putUUID("NativeGearViewHeader", viewHeader);
            tag.putBoolean("NativeGearPayloadPresent", payloadView != null);
            tag.putInt("GearRevision", revision);
            tag.putDouble("GearProgress", progress);
            tag.putDouble("NativeGearLastEndpoint", lastEndpoint);
            tag.putBoolean("GearTargetDeployed", target);
            tag.putBoolean("GearBlocked", blocked);
            tag.putString("GearError", error);
            tag.putBoolean("GearSignalKnown", signalKnown);
            tag.putBoolean("GearLastSignal", lastSignal);
            return tag;
        });
        // The probe sees each packet after it is built.
        if (packetProbe != null) packetProbe.accept(this, packet);
        return packet;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        // Packets go through the same path as initial update tags.
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Full tags reuse the cached view only when the client has one under the same header.
        // Otherwise the tag is dropped, and a later full packet with the view is needed.
        if (!tag.getBoolean("NativeGearMotionOnly")) {
            if (tag.getBoolean("NativeGearReuseView") && (payloadView == null
                    || !tag.hasUUID("NativeGearViewHeader")
                    || !viewHeader.equals(tag.getUUID("NativeGearViewHeader")))) return;
            // acceptsFull also runs inside loadAdditional, so a stale full tag changes nothing.
            if (acceptsFull(tag)) loadWithComponents(tag, registries);
            return;
        }
        // Motion-only tags must match identity, view header and payload presence, and carry a
        // strictly higher revision.
        if (!tag.hasUUID("NativeGearIdentity") || !identity.equals(tag.getUUID("NativeGearIdentity"))
                || !tag.hasUUID("NativeGearViewHeader") || !viewHeader.equals(tag.getUUID("NativeGearViewHeader"))
                || tag.getBoolean("NativeGearPayloadPresent") != (payloadView != null)
                || !tag.contains("GearRevision", Tag.TAG_INT) || tag.getInt("GearRevision") <= revision) return;
        // Read before the type checks below, which still reject a missing or wrongly typed key.
        double phase = tag.getDouble("GearProgress");
        double endpoint = tag.getDouble("NativeGearLastEndpoint");
        // Phase and endpoint ranges, and the error length, are checked just as in a load.
        if (!tag.contains("GearProgress", Tag.TAG_DOUBLE) || !Double.isFinite(phase) || phase < 0 || phase > 1
                || !tag.contains("NativeGearLastEndpoint", Tag.TAG_DOUBLE)
                || endpoint != 0 && endpoint != 1 || tag.getString("GearError").length() > 256) return;
        progress = phase;
        lastEndpoint = endpoint;
        revision = tag.getInt("GearRevision");
        target = tag.getBoolean("GearTargetDeployed");
        blocked = tag.getBoolean("GearBlocked");
        error = tag.getString("GearError");
        signalKnown = tag.getBoolean("GearSignalKnown");
        lastSignal = tag.getBoolean("GearLastSignal");
        // Only caches and the visual are refreshed; nothing is marked dirty on the client.
        changedGeometry();
        publish();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A load can run before level is set, so the client flag is taken here from loadedIdentity
        // as well.
        if (level != null && level.isClientSide) clientIdentityKnown = loadedIdentity;
        // Every loaded section, client or server, joins the target registry.
        NativeGearTargets.add(this);
        if (level instanceof ServerLevel && !inert) {
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    @Override
    public void setRemoved() {
        // Removal leaves both the target and channel registries before the base class marks the
        // entity removed.
        NativeGearTargets.remove(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // Unloading leaves the registries just as removal does.
        NativeGearTargets.remove(this);
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.unregister(this);
        }
        super.onChunkUnloaded();
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    @Override
    public ChannelList getRedstoneChannels() {
        // Only the controller, or an unowned section, reports channels; members and inert sections
        // report none.
        return inert || owner != null && !owner.equals(worldPosition)
                ? ChannelList.EMPTY : settings.channels();
    }

    @Override
    public void beforeChannelRegistration() {
        // Registration waits while gear or transfer holds cover this position.
        if (!authority() || NativeGearHolds.blocked(level, worldPosition)
                || NativeTransferHolds.blocked(level, worldPosition)) return;
        // A pending rebuild runs now, before the section is marked initialized and its input is
        // re-read.
        if (rebuild) rebuild();
        initialized = true;
        inputDirty = true;
    }

    @Override
    public void setChannelLevel(int value) {
        // Only a new level marks input dirty; input reads the channel level directly.
        if (!authority() || received == value) return;
        received = value;
        inputDirty = true;
    }
}
