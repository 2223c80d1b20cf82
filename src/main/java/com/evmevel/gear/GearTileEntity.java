/*
 * Holds the state of one gear or arm cell. The cell that owns an assembly acts as controller and
 * keeps the topology, the cached member cells and the motion settings; every other cell records
 * only an owner position and receives copied settings. When field_72995_K is false, rebuild scans
 * the column and feet through GearAssembly and binds members, and configure validates and applies
 * settings. Also on that side, func_73660_a reads redstone through input, moves progress toward
 * the deployed target with GearMotion.advance, prepares or restores any carried payload around
 * each stroke, and reports changes through sync and MessageGearMotion. Saving goes through
 * writeOwnData and loading through readGearData, with a parking-hold path that checks an incoming
 * snapshot against the placed payload and a quarantine that keeps a refused tag untouched.
 * Collision and render bounds come from GearGeometry and from GearMotion poses cached by progress.
 */
package com.evmevel.gear;

import com.evmevel.EvmeVel;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.core.ArmAngleAdjustment;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmLandingAngles;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.ArmResourceIndicator;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearMountFrame;
import com.evmevel.gear.core.GearPoseCache;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.core.LandingAnglePolicy;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackStyles;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.ports.EnergyEndpointPresence;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.LandingGearCovers;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.Constants;

/**
 * A controller is recognised by a non-null assembly. loadedController lets any member reach it,
 * and many queries and guards below work from that controller's fields rather than the member's
 * own copies.
 */
public class GearTileEntity extends TileEntity implements ITickable, RedstoneChannelMember {
    /**
     * Tick count passed to GearMotion.advance for each animation step in func_73660_a.
     */
    public static final int ANIMATION_TICKS = 24;

    /**
     * Absolute position of the controlling cell. rebuild sets it on every bound member and sets it
     * to the controller's own position on the controller. It is saved as an offset from this cell
     * and cleared by clearBinding and releaseAssembly.
     */
    @Nullable
    private BlockPos owner;
    /**
     * Only the controller holds a topology; rebuild sets it to null on the other members it binds.
     * isController, isOperational, loadedController and many guards test it.
     */
    @Nullable
    private GearTopology.Assembly assembly;
    /**
     * Column roots stored as offsets from this cell, refilled from scan results by
     * relativeColumns. writeOwnData writes a single field_177992_a entry when the list is empty,
     * and readGearData restores that same fallback.
     */
    private final List<BlockPos> columns = new ArrayList<>();
    /**
     * Absolute cells of this assembly, recomputed by rebuildMemberCache from columns, column
     * height, mountDirection and feet. cachedMembersIntact and the bind loop in rebuild walk this
     * set.
     */
    private final Set<BlockPos> members = new HashSet<>();
    /**
     * Effective foot direction: configuredFootFacing when one is set, otherwise the direction
     * found by the last scan.
     */
    private EnumFacing footFacing = EnumFacing.NORTH;
    /**
     * Direction the scanned foot blocks actually face. cachedMembersIntact checks placed feet
     * against it even when footFacing has been overridden.
     */
    private EnumFacing sourceFootFacing = EnumFacing.NORTH;
    /**
     * True when the loaded tag carried GearSourceFootFacing, so writeOwnData keeps that key even
     * when it equals footFacing.
     */
    private boolean sourceFootFacingExplicit;
    /**
     * Foot direction chosen through configure; null means follow the scan. It is saved as
     * ArmFootFacing, and rebuild and landingBoxes use it ahead of scanned values.
     */
    private EnumFacing configuredFootFacing;
    /**
     * Set together with the DOUBLE hinge by upgradeHingeAtRest; hingeDrop is zero whenever it is
     * set.
     */
    private boolean middleHinge;
    /**
     * Saved only when it is DOUBLE. configure refuses to change it unless the swing arm is fully
     * deployed at a zero-degree physical start.
     */
    private ArmHinge.Mode hingeMode = ArmHinge.Mode.SINGLE;
    /**
     * Carried attachment, if any. preparePayloadMotion captures or detaches it before a stroke,
     * and restorePayloadEndpoint restores an unmaterialized one at the endpoint. A payload with an
     * ownership journal makes isOperational false.
     */
    private ArmPayload payload;
    /**
     * Set when payload preparation has to wait, for example on stored sections, a blocked
     * transaction or an awaited player. func_73660_a then returns without marking the arm blocked.
     */
    private boolean payloadPreparationPending;
    /**
     * Rider plan filled elsewhere in the package. A non-empty rider list makes func_73660_a send a
     * motion message on every step instead of following the throttled schedule.
     */
    GearGeometry.MovePlan riderPlan;
    private boolean carryLoad;
    /**
     * Remembers whether any join or carry-load key was present in the loaded tag, so writeOwnData
     * rewrites those keys even at their default values.
     */
    private boolean joinedSettingsPresent;
    /**
     * Output flag for resource transfer; powerInputConnected reports false while it is set.
     */
    private boolean resourceOut;

    public ArmHinge.Mode hingeMode() {
        return hingeMode;
    }
    /**
     * Explicit kink choice. Null makes kinkDirection fall back to the fold direction, so the kink
     * follows later direction changes.
     */
    @Nullable
    private GearMotion.Direction configuredKink;

    public GearMotion.Direction kinkDirection() {
        return configuredKink == null ? direction : configuredKink;
    }

    public boolean explicitKink() {
        return configuredKink != null;
    }
    private GearPoseCache poseCache;

    /**
     * Created on first use, so tiles that never compute a pose never allocate the cache.
     */
    private GearPoseCache poseCache() {
        if (poseCache == null) {
            poseCache = new GearPoseCache();
        }
        return poseCache;
    }

    public boolean middleHinge() {
        return middleHinge;
    }

    public boolean canConfigureFootFacing() {
        // Only a controller whose foot kind allows a configurable facing returns true; members and
        // unbound cells return false.
        return assembly != null && assembly.kind().configurableFacing();
    }

    public boolean resourceOut() {
        return resourceOut;
    }

    /**
     * Resolves the controller first. For each column it then examines the cell next to the column
     * root on the side given by func_176734_d of mountDirection. A gear tile there is asked the
     * same question recursively, so stacked arms chain back to a source; any other tile counts
     * when EnergyEndpointPresence reports it connected. The search runs inside ArmResource.forward
     * with this tile and false as arguments.
     */
    public boolean powerInputConnected() {
        GearTileEntity root = loadedController();
        // Only a controller in inbound POWER mode that can act as an endpoint can report a
        // connected input.
        if (root == null || root.resourceOut || root.resourceTransfer != ArmResource.POWER
                || !root.resourceEndpointAvailable()) {
            return false;
        }
        return ArmResource.forward(this, false, () -> {
            for (BlockPos column : root.columns()) {
                BlockPos at = root.field_174879_c.func_177971_a(column)
                        .func_177972_a(root.mountDirection().func_176734_d());
                // Unloaded neighbours are skipped, so the query does not reach into unloaded
                // cells.
                if (!GearAssembly.loaded(root.field_145850_b, at)) continue;
                TileEntity source = root.field_145850_b.func_175625_s(at);
                if (source instanceof GearTileEntity ? ((GearTileEntity) source).powerInputConnected()
                        : source != null && EnergyEndpointPresence.connected(source, root.mountDirection())) {
                    return true;
                }
            }
            return false;
        });
    }
    /**
     * Transfer mode that configure copies to owned column roots. DISABLED makes notifyTips do
     * nothing and is left out of the saved tag.
     */
    private ArmResource resourceTransfer = ArmResource.DISABLED;
    private ArmResourceTransfer resourceConnection;
    private ArmResourceIndicator resourceIndicator;
    private ArmResourceTransfer tipConnection;
    /**
     * Created on first use; resourceBarActive reads the field directly and reports false while it
     * is still null.
     */
    private ArmResourceIndicator indicator() {
        if (resourceIndicator == null) resourceIndicator = new ArmResourceIndicator();
        return resourceIndicator;
    }
    /**
     * Records a transfer. When the indicator's publish returns true for the current func_82737_E
     * time, func_175641_c is called for this cell's block with 0 and the mode ordinal.
     */
    void resourceTransferred(ArmResource mode) {
        if (indicator().publish(mode, field_145850_b.func_82737_E())) {
            field_145850_b.func_175641_c(field_174879_c,
                    field_145850_b.func_180495_p(field_174879_c).func_177230_c(), 0, mode.ordinal());
        }
    }
    /**
     * Records a received pulse at the current func_82737_E time; resourceBarActive reads it back
     * through active.
     */
    void resourcePulse(ArmResource mode) { indicator().receive(mode, field_145850_b.func_82737_E()); }
    public boolean resourceBarActive(ArmResource mode) {
        return resourceIndicator != null && field_145850_b != null
                && resourceIndicator.active(mode, field_145850_b.func_82737_E());
    }
    /**
     * Presence, the integer-type test and the raw value are passed separately, so ArmResource.read
     * can tell a missing key from a wrong-typed one.
     */
    private static ArmResource readResource(NBTTagCompound tag, String key) {
        return ArmResource.read(tag.func_74764_b(key), tag.func_150297_b(key, Constants.NBT.TAG_INT),
                tag.func_74762_e(key));
    }
    public ArmResource resourceTransfer() { return resourceTransfer; }
    /**
     * Only plain arms (foot kind NONE) transfer resources; landing assemblies and members return
     * false.
     */
    public boolean canTransferResources() {
        return assembly != null && assembly.kind() == GearTopology.FootKind.NONE;
    }
    /**
     * True only when the arm is fully settled. Outside a VehicleWorld it must be past its first
     * server tick. It must also be an operational plain arm with no failed snapshot, pending
     * preparation, start adjustment, unverified parking geometry or taxi data. Progress must sit
     * exactly at the target endpoint, 1.0 for deployed and 0.0 otherwise. An ownership journal on
     * the payload also makes it false.
     */
    boolean resourceEndpointAvailable() {
        return (!firstServerTick || field_145850_b instanceof VehicleWorld) && isOperational()
                && canTransferResources() && !hasFailedArmSnapshot() && !payloadPreparationPending
                && !adjustingStart && !parkingHoldNeedsGeometry && taxiState == null
                && progress == (target() ? 1.0 : 0.0) && (payload == null || !payload.hasOwnershipJournal());
    }
    /**
     * Created on first use and then reused.
     */
    ArmResourceTransfer resourceConnection() {
        if (resourceConnection == null) resourceConnection = new ArmResourceTransfer(this);
        return resourceConnection;
    }
    /**
     * The cached tip handler is replaced whenever it does not report tipFor the requested base.
     */
    ArmResourceTransfer tipConnection(GearTileEntity base) {
        if (tipConnection == null || !tipConnection.tipFor(base)) tipConnection = ArmResourceTransfer.tip(base);
        return tipConnection;
    }
    /**
     * Reports a capability when this tile's own input or a tip input offers it, and otherwise
     * defers to the default lookup. getCapability checks in the same order, so the two methods
     * agree.
     */
    @Override
    public boolean hasCapability(Capability<?> capability, EnumFacing side) {
        return ArmResourceTransfer.input(this, side, capability) != null
                || ArmResourceTransfer.tipInput(this, side, capability) != null
                || super.hasCapability(capability, side);
    }
    @Override
    public <T> T getCapability(Capability<T> capability, EnumFacing side) {
        T input = ArmResourceTransfer.input(this, side, capability);
        if (input == null) input = ArmResourceTransfer.tipInput(this, side, capability);
        return input != null ? input : super.getCapability(capability, side);
    }
    /**
     * Join reach and carry height. configure rejects values outside 1 to 32 and readGearData
     * clamps them into that range; the defaults are 32 and 1.
     */
    private int joinRange = 32;
    private int loadHeight = 1;
    private boolean joinEnabled;
    /**
     * Raw ArmPayload tag kept when ArmPayload.read fails. It is rewritten unchanged on save and
     * keeps the arm non-operational.
     */
    private NBTTagCompound failedPayload;
    /**
     * Same fallback for ArmStoredSections. While it is set, func_73660_a stops right after the
     * fixed-mount step, and hasStoredSections stays true.
     */
    private NBTTagCompound failedStoredSections;
    /**
     * Sections held out of the world. While they exist, rebuild only re-validates the layout and
     * releaseAssembly refuses to run.
     */
    ArmStoredSections storedSections;
    /**
     * Player UUID saved as ArmOperator and set through operator(EntityPlayer).
     */
    private UUID operator;
    /**
     * Set once recoverOnBreak has dropped a recovery item, so a second call drops nothing.
     */
    private boolean recoveryDropped;

    public boolean joinEnabled() { return joinEnabled; }
    public int joinRange() { return joinRange; }
    public boolean carryLoad() { return carryLoad; }
    public int loadHeight() { return loadHeight; }
    /**
     * Carrying a load needs an extending arm whose mount axis is EnumFacing.Axis.Y; swing arms and
     * fixed mounts return false.
     */
    public boolean canCarryLoad() {
        return !isSwingArmController() && !isFixedMount() && mountDirection.func_176740_k() == EnumFacing.Axis.Y;
    }
    /**
     * Marks preparation as waiting; preparePayloadMotion clears the flag when it next runs.
     */
    void awaitPayloadJournal() { payloadPreparationPending = true; }
    /**
     * Cancels a pending preparation. When progress sits exactly at 0.0 or 1.0, the target is set
     * to that endpoint, so the arm stays put instead of retrying the stroke. Mid-stroke the target
     * is left unchanged.
     */
    void preparationRejected(String reason) {
        payloadPreparationPending = false;
        if (progress == 0.0 || progress == 1.0) deployedTarget = progress == 1.0;
        motionBlocked = false;
        lastError = reason;
        sync();
    }
    public boolean hasStoredSections() {
        // Unreadable sections also count, so callers treat a failed read as still holding
        // sections.
        return storedSections != null || failedStoredSections != null;
    }
    public List<VehicleStructure.Cell> storedSectionCells() {
        return storedSections == null ? Collections.emptyList() : storedSections.cells;
    }
    /**
     * True only on an idle, retracted, operational plain-arm controller in EXTEND mode that holds
     * stored sections and no payload. Each stored cell must also use the controller's own block,
     * be a member, be loaded (outside a VehicleWorld), satisfy func_175623_d and have no tile.
     */
    public boolean validVacantStoredSections() {
        if (storedSections == null || hasFailedArmSnapshot() || payload != null || progress != 0.0
                || mode != GearMotion.Mode.EXTEND || !isOperational() || isLandingAssembly()
                || loadedController() != this || field_145850_b == null) return false;
        for (VehicleStructure.Cell section : storedSections.cells) {
            BlockPos at = field_174879_c.func_177971_a(section.pos);
            if (section.state.func_177230_c() != func_145838_q() || !members.contains(at)
                    || (!(field_145850_b instanceof VehicleWorld) && !GearAssembly.loaded(field_145850_b, at))
                    || !field_145850_b.func_175623_d(at)
                    || field_145850_b.func_175625_s(at) != null) return false;
        }
        return true;
    }
    public boolean hasFailedArmSnapshot() {
        // Any unreadable payload or sections, or a quarantined parking snapshot, counts as a
        // failed snapshot.
        return failedPayload != null || failedStoredSections != null || parkingQuarantine != null;
    }
    public boolean hasRetainedPayload() {
        // A materialized payload alone does not count. An unmaterialized payload, stored or failed
        // sections, a failed payload, taxi data or a quarantine each does; recoverOnBreak and
        // releaseAssembly rely on this test.
        return parkingQuarantine != null || taxiState != null || hasStoredSections()
                || failedPayload != null || (payload != null && !payload.materialized());
    }
    public boolean recoveryDropped() { return recoveryDropped; }
    /**
     * Runs once, only when field_72995_K is false and something is retained. The full tag from
     * func_189515_b is attached under ArmRecovery to a dropped item, then the payload and section
     * fields are cleared so later saves no longer carry them. A TrackBlock drops as
     * TrackRegistry.COMPACT instead of itself.
     */
    public void recoverOnBreak(Block block) {
        if (field_145850_b == null || field_145850_b.field_72995_K || !hasRetainedPayload() || recoveryDropped) return;
        if (block instanceof TrackBlock) {
            block = TrackRegistry.COMPACT;
        }
        ItemStack item = new ItemStack(block);
        NBTTagCompound recovery = func_189515_b(new NBTTagCompound());
        // A materialized payload is removed from the recovery tag, matching hasRetainedPayload,
        // which does not count it as retained.
        if (payload != null && payload.materialized()) recovery.func_82580_o("ArmPayload");
        item.func_77983_a("ArmRecovery", recovery);
        Block.func_180635_a(field_145850_b, field_174879_c, item);
        recoveryDropped = true;
        payload = null;
        failedPayload = null;
        storedSections = null;
        failedStoredSections = null;
    }
    /**
     * Moves the live payload into failedPayload as written NBT and disables the arm. Later saves
     * keep that snapshot, and isOperational stays false.
     */
    public void quarantinePayload() {
        if (payload != null) {
            failedPayload = payload.write();
            payload = null;
        }
        operational = false;
        motionBlocked = true;
        lastError = "Attachment unavailable; original snapshot retained";
        sync();
    }
    public ArmPayload payload() { return payload; }
    /**
     * Compare-and-swap of the payload. It is allowed only when this tile is installed in a
     * VehicleWorld whose parent has field_72995_K false, the current payload is exactly expected,
     * and next is a non-null unmaterialized snapshot. Otherwise it throws and nothing changes.
     */
    public void installCapturedCoupler(ArmPayload expected, ArmPayload next) {
        if (!(field_145850_b instanceof VehicleWorld) || ((VehicleWorld) field_145850_b).parent.field_72995_K
                || field_145850_b.func_175625_s(field_174879_c) != this || payload != expected || next == null
                || next.materialized()) {
            throw new IllegalArgumentException("Captured arm owner changed");
        }
        payload = next;
    }

    /**
     * Counterpart for a VehicleWorld whose parent has field_72995_K set. It asks the payload for
     * an observer update, swaps it in only when one is returned, and reports whether the payload
     * changed.
     */
    public boolean applyObserverVisualStatus(NBTTagCompound incoming) {
        if (!(field_145850_b instanceof VehicleWorld) || !((VehicleWorld) field_145850_b).parent.field_72995_K
                || field_145850_b.func_175625_s(field_174879_c) != this || payload == null) {
            return false;
        }
        ArmPayload next = payload.observerVisualUpdate(this, incoming);
        if (next == null) return false;
        payload = next;
        return true;
    }
    /**
     * Compare-and-swap for carried settings. It requires a WorldServer with func_152345_ab true,
     * this tile installed and operational, and no ArmTransactions lock. The payload must be
     * exactly expected, unmaterialized and without a journal, and next must also be
     * unmaterialized. Any failed condition throws before anything changes; success syncs.
     */
    void installCoreSettings(ArmPayload expected, ArmPayload next) {
        if (field_145850_b == null || field_145850_b.field_72995_K || !(field_145850_b instanceof WorldServer)
                || !field_145850_b.func_73046_m().func_152345_ab()
                || field_145850_b.func_175625_s(field_174879_c) != this || !isOperational() || payload != expected
                || expected == null || expected.materialized() || expected.hasOwnershipJournal()
                || ArmTransactions.locked(field_145850_b, field_174879_c) || next == null || next.materialized()) {
            throw new IllegalArgumentException("Carried machine ownership changed");
        }
        payload = next;
        sync();
    }
    /**
     * Drops one cell from an unmaterialized payload, then re-registers geometry so collision
     * follows the smaller attachment.
     */
    void removePayloadCell(BlockPos cell) {
        if (payload == null || payload.materialized()) {
            throw new IllegalArgumentException("Payload is no longer captured");
        }
        payload = payload.without(cell);
        sync();
        GearGeometry.register(this);
    }
    /**
     * Null players are ignored; otherwise the UUID is recorded and the tile is authorized for that
     * player.
     */
    public void operator(EntityPlayer player) {
        if (player != null) {
            operator = player.func_110124_au();
            WorldActionAuthorization.authorize(this, player);
            func_70296_d();
        }
    }
    /**
     * Called before a stroke; returns true when motion may proceed. Landing assemblies skip all
     * payload work. Plain arms refuse journalled or failed snapshots and let ArmActiveLanding veto
     * the stroke, then prune removed cells. In turn they try a surface capture, an empty
     * stored-section restore, a swing-arm endpoint capture and a capture of the cell past the
     * column end, then check a start adjustment, run pushing preflight, detach a materialized
     * payload and consult ArmTransactions. Any runtime or linkage error becomes lastError and
     * returns false.
     */
    public boolean preparePayloadMotion() {
        // Cleared first, so a call that does not set it again ends any earlier wait.
        payloadPreparationPending = false;
        if (assembly == null || assembly.kind() != GearTopology.FootKind.NONE) return true;
        if (payload != null && payload.hasOwnershipJournal()) {
            lastError = "Original attachment cells need recovery before this snapshot can move";
            return false;
        }
        if (failedPayload != null) {
            lastError = "Attachment snapshot could not be loaded; original data retained";
            return false;
        }
        try {
            if (!ArmActiveLanding.prepare(this)) return false;
            refreshMaterializedPayload();
            // Unreadable stored sections become a thrown refusal, so the catch below records the
            // message.
            if (failedStoredSections != null) {
                throw new IllegalArgumentException("Stored arm sections are unavailable; recovery retained");
            }
            // Surface capture applies to an extending arm resting at either endpoint with no
            // transaction lock. Either nothing is carried, or a materialized payload belongs to a
            // multi-column joined group or is a surface layer.
            if (mode == GearMotion.Mode.EXTEND && (progress == 0.0 || progress == 1.0)
                    && (payload == null || ((joinEnabled && columns.size() > 1)
                    || payload.isSurfaceLayer()) && payload.materialized())
                    && !ArmTransactions.locked(field_145850_b, field_174879_c)) {
                // The foot offset is turned into a world-axis vector, and error totals each
                // component's distance from the nearest integer. For example, (0, -3.0, 0) gives 0
                // and captures at offset (0, -3, 0), while (0, -2.5, 0) gives 0.5 and skips the
                // capture.
                Vec3d shift = ArmOrientation.vector(mountDirection, 0.0,
                        pose(progress).footOffsetY(), 0.0);
                double error = Math.abs(shift.field_72450_a - Math.rint(shift.field_72450_a))
                        + Math.abs(shift.field_72448_b - Math.rint(shift.field_72448_b))
                        + Math.abs(shift.field_72449_c - Math.rint(shift.field_72449_c));
                // Only a whole-block foot offset can capture the attachment on the grid
                if (error < 1.0e-8) {
                    payload = ArmPayload.discover(this,
                            WorldActionAuthorization.actor(this),
                            new BlockPos(Math.rint(shift.field_72450_a), Math.rint(shift.field_72448_b),
                                    Math.rint(shift.field_72449_c)));
                    sync();
                    // Discovery found nothing. Any stored sections are restored as empty, and a
                    // restore that cannot finish yet leaves preparation pending.
                    if (payload == null) {
                        if (!ArmStoredSections.restoreEmpty(this)) {
                            payloadPreparationPending = true;
                            return false;
                        }
                        return true;
                    }
                }
            }
            // With stored sections but nothing carried, the same empty restore has to succeed
            // before the arm moves.
            if (payload == null && storedSections != null
                    && !ArmStoredSections.restoreEmpty(this)) {
                payloadPreparationPending = true;
                return false;
            }
            // A swing arm at an endpoint may capture whatever its endpoint reports when nothing is
            // carried, or when its materialized payload is a joined multi-column group, a single
            // cell or a surface layer. If capture returns null, there is nothing to carry and
            // motion proceeds.
            if (isSwingArmController() && (progress == 0.0 || progress == 1.0)
                    && !ArmTransactions.locked(field_145850_b, field_174879_c)
                    && (payload == null || (payload.materialized()
                        && ((joinEnabled && columns.size() > 1) || payload.blocks.cells.size() == 1
                            || payload.isSurfaceLayer())))) {
                ArmPayload.Endpoint endpoint = ArmPayload.endpoint(this, progress);
                if (endpoint != null) {
                    payload = endpoint.capture(WorldActionAuthorization.actor(this));
                    sync();
                    if (payload == null) return true;
                }
            }
            if (payload == null) {
                // Fallback attachment cell lies columnHeight cells past the controller in the
                // mount frame; for a column of height 3 it is localCell(0, -3, 0).
                BlockPos attachment = localCell(0, -assembly.columnHeight(), 0);
                if (!GearAssembly.loaded(field_145850_b, attachment)) {
                    lastError = "Load the attachment first";
                    return false;
                }
                // When func_175623_d is true for that cell, nothing is discovered. The only
                // remaining check is a start adjustment from the deployed endpoint, which must
                // still prove the start pose clear.
                if (field_145850_b.func_175623_d(attachment)) {
                    if (adjustingStart && progress == 1.0 && !GearGeometry.startClear(this, null)) {
                        throw new IllegalArgumentException("Starting angle is blocked; previous position retained");
                    }
                    return true;
                }
                EntityPlayer actor = WorldActionAuthorization.actor(this);
                // Discovering an attachment needs an EntityPlayerMP actor; any other actor leaves
                // an instruction in lastError.
                if (!(actor instanceof EntityPlayerMP)) {
                    lastError = "Use the Configurizer before moving this attachment";
                    return false;
                }
                payload = ArmPayload.discover(this, (EntityPlayerMP) actor);
                sync();
            }
            // Start adjustment from the deployed endpoint. The clearance test runs against a
            // captured copy of a materialized payload. The finally block restores the original and
            // clears poses again, so no pose computed with the copy stays in the cache.
            if (adjustingStart && progress == 1.0) {
                ArmPayload original = payload;
                try {
                    if (original != null && original.materialized()) {
                        payload = original.capturedCopy();
                    }
                    clearPoses();
                    if (!GearGeometry.startClear(this, original)) {
                        throw new IllegalArgumentException("Starting angle is blocked; previous position retained");
                    }
                } finally {
                    payload = original;
                    clearPoses();
                }
            }
            // Preflight runs before detach, so a refusal thrown here reaches the catch while the
            // materialized payload is still untouched.
            GearPushing.preflight(this);
            if (payload != null && payload.materialized()) {
                // A payload whose placed blocks no longer match is refreshed first; the actor is
                // passed only when it is an EntityPlayerMP.
                if (!payload.matchesPlaced(this)) {
                    EntityPlayer actor = WorldActionAuthorization.actor(this);
                    payload = payload.refreshPlaced(this,
                            actor instanceof EntityPlayerMP ? (EntityPlayerMP) actor : null);
                }
                if (!payload.detach(this)) return false;
                sync();
            }
            // A blocked transaction is treated as a wait rather than a failure. pending is set, so
            // func_73660_a returns without flagging the arm.
            if (ArmTransactions.blocked(this)) {
                payloadPreparationPending = true;
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError denied) {
            // AwaitingPlayer also counts as a wait; every other exception only records its
            // message.
            if (denied instanceof WorldActionAuthorization.AwaitingPlayer) {
                payloadPreparationPending = true;
            }
            lastError = denied.getMessage();
            // A journal left on the payload disables the arm until func_73660_a reconciles it.
            if (payload != null && payload.hasOwnershipJournal()) {
                operational = false;
                sync();
            }
            return false;
        }
    }
    /**
     * Runs only when field_72995_K is false and the payload is materialized. pruneRemoved returns
     * the same instance when nothing changed, so an identity check decides whether to store, sync
     * and re-register. When every cell is gone, the parking hold is dropped too.
     */
    private void refreshMaterializedPayload() {
        if (payload == null || !payload.materialized() || field_145850_b == null || field_145850_b.field_72995_K) return;
        ArmPayload remaining = payload.pruneRemoved(this);
        if (remaining != payload) {
            payload = remaining;
            if (remaining == null) releaseParkingHold();
            sync();
            GearGeometry.register(this);
        }
    }
    /**
     * Asks ArmAngleAdjustment whether the retained start adjustment is finished for the current
     * progress and target. On completion the physical angles, phase and target become the resting
     * state. Signal memory is reset so the next input re-reads redstone, and the collision key is
     * invalidated.
     */
    private void finishStartAdjustment() {
        if (!adjustingStart) return;
        ArmAngleAdjustment.Completion completed
                = ArmAngleAdjustment.retained(startAngle, activeAngle, true, savedEndAngle)
                .complete(progress, deployedTarget);
        if (!completed.finished) return;
        startAngle = completed.angles.physicalStart;
        activeAngle = completed.angles.physicalEnd;
        progress = previousProgress = completed.phase;
        deployedTarget = completed.target;
        adjustingStart = false;
        signalKnown = false;
        boxesAt = Double.NaN;
        // Only the host that owns the angles pushes the finished adjustment to members, and only
        // to those whose owner is this cell.
        if (authoritativeAngleHost()) {
            for (BlockPos at : members) {
                TileEntity tile = field_145850_b.func_175625_s(at);
                if (tile instanceof GearTileEntity && tile != this) {
                    GearTileEntity member = (GearTileEntity) tile;
                    if (!field_174879_c.equals(member.owner)) continue;
                    member.startAngle = startAngle;
                    member.activeAngle = activeAngle;
                    member.landingAnglesVersion = landingAnglesVersion;
                    member.adjustingStart = false;
                    member.progress = member.previousProgress = progress;
                    member.deployedTarget = deployedTarget;
                    member.signalKnown = false;
                    member.sync();
                }
            }
        }
        sync();
    }
    /**
     * Runs only when progress equals the target endpoint, and restores an unmaterialized payload
     * there. A failure blocks motion and keeps the snapshot. If a journal was left the arm is
     * disabled; otherwise the tile is only marked through func_70296_d.
     */
    private void restorePayloadEndpoint() {
        if (progress != (deployedTarget ? 1.0 : 0.0)) return;
        try {
            if (payload != null && (progress == 0.0 || progress == 1.0)
                    && !payload.materialized() && payload.restore(this, progress)) {
                sync();
            }
        } catch (RuntimeException | LinkageError failure) {
            motionBlocked = true;
            lastError = "Attachment snapshot retained: " + failure.getMessage();
            if (payload != null && payload.hasOwnershipJournal()) {
                operational = false;
                sync();
            } else func_70296_d();
        }
    }
    /**
     * Direction in which the column grows from the controller; localCell, rebuildMemberCache and
     * notifyTip all step along it. Changing it schedules a rebuild.
     */
    private EnumFacing mountDirection = EnumFacing.DOWN;
    /**
     * Frame of loose foot components. componentFrameExplicit decides whether writeOwnData stores
     * the frame's name or lets ArmFootComponentFrame.write encode it.
     */
    private EnumFacing componentFrame = EnumFacing.DOWN;
    /**
     * Frame read from the first scanned foot during rebuild. It is DOWN for plain arms or when
     * there are no feet, and in that case the saved key is removed.
     */
    private EnumFacing sourceFootComponentFrame = EnumFacing.DOWN;
    private boolean componentFrameExplicit;
    /**
     * Taxi data, checked by validateTaxiState before it is stored. While it is set, func_73660_a
     * only reads redstone and does not advance progress.
     */
    private NBTTagCompound taxiState;
    /**
     * One-shot flag raised when existing taxi data is cleared; consumeTaxiClear reads and resets
     * it.
     */
    private boolean taxiClearPending;
    private boolean pushBlocks;
    /**
     * Makes swing arms use ROTATE instead of ROTATE_LEVEL, both in rebuild and in configure.
     */
    private boolean rotatePayload;
    /**
     * True while a track assembly runs its extended stroke; activeExtension, stowedFootY, input
     * and landingDeployed branch on it.
     */
    private boolean trackExtensionStroke;
    /**
     * Direction of that track stroke, taken from the sign of activeExtension when
     * formTrackAtActivePose starts it.
     */
    private boolean trackRetractingStroke;
    /**
     * Latched by latchRetractionStroke when a fully deployed plain arm is told to retract;
     * activeExtension then reports minimumExtension.
     */
    private boolean armRetractingStroke;
    /**
     * The two forming flags are true only inside formTrackAtActivePose or formLandingAtActivePose.
     * They let rebuild re-mesh feet in place instead of releasing the assembly.
     */
    private boolean formingActiveTrack;
    private boolean formingActiveFoot;

    /**
     * Checks the tag with GearTaxiState, then matches its height against the assembly. The
     * expected column height is Height minus Amount when Phase is 1, and Height otherwise; for
     * example Height 5, Phase 1, Amount 2 requires a column of 3. The arm must also extend DOWN
     * from a single column with a supported foot kind.
     */
    private void validateTaxiState(NBTTagCompound state) {
        GearTaxiState.validate(state);
        int expected = state.func_74762_e("Height")
                - (state.func_74762_e("Phase") == 1 ? state.func_74762_e("Amount") : 0);
        if (assembly == null || assembly.columnHeight() != expected
                || !GearTaxiState.supportsFoot(assembly.kind())
                || mode != GearMotion.Mode.EXTEND
                || mountDirection != EnumFacing.DOWN
                || columns.size() != 1) {
            throw new IllegalArgumentException("Taxi arm topology does not match its retained sections");
        }
    }

    /**
     * False whenever another snapshot is retained or the arm is not operational. A validation
     * exception reads as false rather than escaping.
     */
    public boolean validTaxiState() {
        if (taxiState == null || failedPayload != null || failedStoredSections != null
                || storedSections != null || payload != null || !isOperational()) return false;
        try {
            validateTaxiState(taxiState);
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Only phase 1 counts. This checks the tag on its own, without the topology match that
     * validateTaxiState adds.
     */
    public boolean hasTaxiSections() {
        if (taxiState == null || taxiState.func_74762_e("Phase") != 1) return false;
        try {
            GearTaxiState.validate(taxiState);
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }
    /**
     * Missing taxi data reads as height 0, level 0, phase -1 and amount 0.
     */
    public int taxiHeight() { return taxiState == null ? 0 : taxiState.func_74762_e("Height"); }
    public double taxiLevel() { return taxiState == null ? 0 : taxiState.func_74769_h("Level"); }
    /**
     * Read-and-reset, so only one caller sees a given clear.
     */
    public boolean consumeTaxiClear() {
        boolean clear = taxiClearPending;
        taxiClearPending = false;
        return clear;
    }
    public boolean hasTaxiData() { return taxiState != null; }
    public int taxiPhase() { return taxiState == null ? -1 : taxiState.func_74762_e("Phase"); }
    public int taxiAmount() { return taxiState == null ? 0 : taxiState.func_74762_e("Amount"); }
    /**
     * Returns a copy, so callers cannot edit the retained tag.
     */
    public NBTTagCompound taxiState() { return taxiState == null ? null : taxiState.func_74737_b(); }
    public void clearTaxiError() {
        motionBlocked = false;
        lastError = "";
        func_70296_d();
    }
    /**
     * Validation runs before anything is stored, so a bad tag throws and the old data stays. A
     * copy of the argument is stored.
     */
    public void taxiState(NBTTagCompound next) {
        if (next != null) validateTaxiState(next);
        if (next == null && taxiState != null) taxiClearPending = true;
        taxiState = next == null ? null : next.func_74737_b();
        func_70296_d();
    }
    public boolean pushBlocks() { return pushBlocks; }
    /**
     * Pushing needs an extending, non-landing arm whose mount axis passes func_176722_c; swing
     * arms, fixed mounts and landing gear return false.
     */
    public boolean canPushBlocks() {
        return mountDirection.func_176740_k().func_176722_c() && mode == GearMotion.Mode.EXTEND
                && !isLandingAssembly();
    }
    /**
     * True only for a track assembly while its extended-stroke flag is set.
     */
    public boolean isExtendedTrackStroke() {
        return trackExtensionStroke && assembly != null && assembly.kind() == GearTopology.FootKind.TRACK;
    }
    /**
     * Taxi data decides when present: the gear counts as deployed only in phase 1 at progress 1.0
     * with valid data. A swing landing arm with explicit angles is deployed when its foot is
     * upright at the current progress and the arm rests at its target. Otherwise the gear must be
     * fully deployed, or be an extended track stroke retracted to 0.0 with a retract target.
     */
    public boolean landingDeployed() {
        if (taxiState != null) {
            return taxiState.func_74762_e("Phase") == 1 && progress == 1.0 && validTaxiState();
        }
        if (isSwingArmController() && isLandingAssembly() && landingAnglesVersion == 1) {
            return !adjustingStart
                    && landingEndpoints().uprightAt(progress)
                    && progress == (deployedTarget ? 1.0 : 0.0);
        }
        return fullyDeployed() || isExtendedTrackStroke() && !deployedTarget && progress == 0.0;
    }

    /**
     * True only at the resting endpoint that matches the target, and only when the wheel foot is
     * upright there.
     */
    public boolean foldedWheelSupport(double phase) {
        return phase == (deployedTarget ? 1.0 : 0.0) && uprightSideWheelAt(phase);
    }

    /**
     * Maps the foot origin and a point one unit up through the pose, then takes the y component of
     * their difference in the mount frame. A value above 0.999999999 means the foot's up axis lies
     * along the frame's y within rounding. Only a swing-arm wheel landing gear whose mount axis
     * passes func_176722_c can pass, and only at an exact endpoint outside a start adjustment.
     */
    public boolean uprightSideWheelAt(double phase) {
        if (!mountDirection.func_176740_k().func_176722_c() || !isLandingAssembly()
                || assembly.kind() != GearTopology.FootKind.WHEEL
                || !isSwingArmController() || (phase != 0.0 && phase != 1.0) || adjustingStart) {
            return false;
        }
        GearMotion.Pose pose = pose(phase);
        GearMotion.Vec base = pose.transformFootVertex(0.0, 0.0, 0.0);
        GearMotion.Vec up = pose.transformFootVertex(0.0, 1.0, 0.0);
        return GearMountFrame.y(mountDirection.ordinal(),
                up.x - base.x, up.y - base.y, up.z - base.z) > 0.999999999D;
    }

    /**
     * Returns -1 unless this is landing gear mounted DOWN. Swing arms with explicit angles take
     * the safe target from the landing endpoints; other landing gear uses 1.
     */
    public int taxiSafeTarget() {
        return mountDirection != EnumFacing.DOWN || !isLandingAssembly() ? -1
                : isSwingArmController() && landingAnglesVersion == 1
                        ? landingEndpoints().safeTarget(deployedTarget) : 1;
    }

    /**
     * Uses the parent world when carried in a VehicleWorld, so a carried arm follows its host's
     * field_72995_K flag.
     */
    private boolean authoritativeAngleHost() {
        World physical = field_145850_b instanceof VehicleWorld ? ((VehicleWorld) field_145850_b).parent
                : field_145850_b;
        return physical != null && !physical.field_72995_K;
    }

    /**
     * True only when this call ended an adjustment that was in progress inside a VehicleWorld on
     * the authoritative host.
     */
    public boolean finishCapturedAngleAdjustment() {
        if (!(field_145850_b instanceof VehicleWorld) || !authoritativeAngleHost()) return false;
        boolean before = adjustingStart;
        finishStartAdjustment();
        return before && !adjustingStart;
    }

    /**
     * A null message is replaced, so error() always has text to show.
     */
    public void showError(String message) {
        lastError = message == null ? "Arm operation unavailable" : message;
        sync();
    }

    /**
     * Rebuilds with the current pose treated as an extended track stroke, retracting when
     * activeExtension is negative. Only plain arms or an existing extended track stroke qualify,
     * and only with no payload of either kind. A failed rebuild restores both earlier stroke
     * flags. formingActiveTrack is cleared in the finally block whether rebuild succeeds, fails or
     * throws.
     */
    public boolean formTrackAtActivePose() {
        if (assembly == null || (assembly.kind() != GearTopology.FootKind.NONE
                && !isExtendedTrackStroke()) || payload != null || failedPayload != null) {
            return false;
        }
        formingActiveTrack = true;
        boolean previousStroke = trackExtensionStroke;
        boolean previousRetracting = trackRetractingStroke;
        trackRetractingStroke = activeExtension() < 0.0;
        trackExtensionStroke = true;
        try {
            boolean formed = rebuild();
            if (!formed) {
                trackExtensionStroke = previousStroke;
                trackRetractingStroke = previousRetracting;
            }
            return formed;
        } finally {
            formingActiveTrack = false;
        }
    }
    /**
     * Lets rebuild re-mesh same-kind feet in place; the flag is cleared afterwards even when
     * rebuild throws.
     */
    boolean formLandingAtActivePose() {
        formingActiveFoot = true;
        try {
            return rebuild();
        } finally {
            formingActiveFoot = false;
        }
    }
    /**
     * Computes landing boxes for a proposed foot layout. It swaps in a topology validated for the
     * current column height, plus the chosen facing (configuredFootFacing wins over the argument),
     * and restores both fields in the finally block. Requires an existing assembly.
     */
    List<AxisAlignedBB> landingBoxes(GearTopology.FootKind kind, EnumFacing facing,
            List<GearTopology.Cell> feet, Map<BlockPos, IBlockState> states) {
        GearTopology.Assembly previous = assembly;
        EnumFacing old = footFacing;
        try {
            assembly = GearTopology.validate(previous.columnHeight(), kind, feet).assembly();
            footFacing = configuredFootFacing == null ? facing : configuredFootFacing;
            return GearGeometry.landingBoxes(this, states);
        } finally {
            assembly = previous;
            footFacing = old;
        }
    }
    /**
     * Configured end angle in degrees, default 90. During a start adjustment it temporarily holds
     * the requested start instead.
     */
    private double activeAngle = 90.0;
    /**
     * Configured extension, kept within -8 to 8 by configure and readGearData.
     */
    private double activeExtension = 1.0;
    /**
     * Resting start angle in degrees; written to the saved tag only when non-zero.
     */
    private double startAngle;
    /**
     * Holds the configured end angle while adjustingStart is true.
     */
    private double savedEndAngle;
    private boolean adjustingStart;
    /**
     * -1 when unknown. Version 1 makes landing gear use the explicit start and end angles; any
     * other value fixes landing gear at 0 and 90 degrees.
     */
    private int landingAnglesVersion = -1;
    /**
     * Receives every input passed to landingEndpoints through get.
     */
    private final LandingAnglePolicy.Cache landingAngleCache = new LandingAnglePolicy.Cache();

    /**
     * Saved tags use ArmLandingAnglesVersion and settings tags use LandingAnglesVersion. Presence,
     * type and value are passed to ArmLandingAngles.version together.
     */
    private static int readLandingAngleVersion(NBTTagCompound tag, boolean saved) {
        String key = saved ? "ArmLandingAnglesVersion" : "LandingAnglesVersion";
        return ArmLandingAngles.version(tag.func_74764_b(key),
                tag.func_150297_b(key, Constants.NBT.TAG_INT), tag.func_74762_e(key));
    }

    public int landingAnglesVersion() { return landingAnglesVersion; }

    /**
     * Landing gear without explicit angles swings to 90 degrees whatever activeAngle says;
     * physicalStartAngle likewise gives 0.
     */
    private double physicalEndAngle() {
        return isLandingAssembly() && landingAnglesVersion != 1 ? 90.0 : activeAngle;
    }

    /**
     * Throws for non-landing assemblies. Without explicit angles the evaluation uses 0 and 90;
     * with them, the user-facing values from startAngle and configuredEndAngle.
     */
    public LandingAnglePolicy.Result landingEndpoints() {
        if (!isLandingAssembly()) {
            throw new IllegalStateException("Landing layout unavailable");
        }
        return landingAngleCache.get(mode, direction, assembly.columnHeight(), armSize(),
                stowedFootY(), hingeDrop(), footMountOffset(), hingeMode, kinkDirection(),
                landingAnglesVersion == 1 ? startAngle() : 0.0,
                landingAnglesVersion == 1 ? configuredEndAngle() : 90.0, assembly.feet());
    }

    /**
     * Evaluates candidate settings before configure commits them. The foot Y is fixed at 0.1875,
     * the 3/16 that stowedFootY returns for landing gear outside EXTEND mode. The 85/640 drop
     * mirrors hingeDrop but is judged by the candidate hinge mode: it applies only to a SINGLE
     * hinge in level rotation on a size 2 wheel.
     */
    private LandingAnglePolicy.Result proposedLandingEndpoints(
            double start, double end, int direction, boolean rotate, ArmHinge.Mode hinge,
            GearMotion.Direction kink) {
        GearMotion.Mode motion = rotate ? GearMotion.Mode.ROTATE : GearMotion.Mode.ROTATE_LEVEL;
        double drop = hinge == ArmHinge.Mode.SINGLE
                && motion == GearMotion.Mode.ROTATE_LEVEL && armSize() == 2
                && assembly.kind() == GearTopology.FootKind.WHEEL ? 85.0 / 640.0 : 0.0;
        return LandingAnglePolicy.evaluate(motion,
                GearMotion.Direction.values()[direction], assembly.columnHeight(), armSize(), 0.1875,
                drop, footMountOffset(), hinge, kink, new ArmLandingAngles(1, start, end),
                assembly.feet());
    }

    /**
     * Settings for copying to another arm. ArmLandingAngles.copied adjusts the version and raw
     * angles according to whether this is landing gear, and its values overwrite the keys that
     * settings wrote.
     */
    public NBTTagCompound copiedSettings() {
        NBTTagCompound tag = settings();
        ArmLandingAngles angles = new ArmLandingAngles(landingAnglesVersion,
                startAngle(), configuredEndAngle()).copied(isLandingAssembly());
        tag.func_74768_a("LandingAnglesVersion", angles.version);
        tag.func_74780_a("StartAngle", angles.rawStart);
        tag.func_74780_a("ActiveAngle", angles.rawEnd);
        return tag;
    }
    /**
     * During a start adjustment activeAngle carries the requested start and savedEndAngle carries
     * the end, so these two accessors return the configured values either way.
     */
    public double startAngle() { return adjustingStart ? activeAngle : startAngle; }
    public double configuredEndAngle() { return adjustingStart ? savedEndAngle : activeAngle; }
    public double physicalStartAngle() {
        return isLandingAssembly() && landingAnglesVersion != 1 ? 0.0 : startAngle;
    }
    public EnumFacing mountDirection() { return mountDirection; }
    public EnumFacing componentFrame() { return componentFrame; }

    /**
     * A frame counts as explicit unless it is DOWN on a LargeGearBlock. Only a real change of
     * frame or explicitness clears poses, re-registers geometry and syncs; a null frame throws.
     */
    void componentFrame(EnumFacing frame) {
        Objects.requireNonNull(frame);
        boolean explicit = frame != EnumFacing.DOWN || !(func_145838_q() instanceof LargeGearBlock);
        if (componentFrame != frame || componentFrameExplicit != explicit) {
            componentFrame = frame;
            componentFrameExplicit = explicit;
            clearPoses();
            GearGeometry.register(this);
            sync();
        }
    }

    /**
     * A changed mount moves every cell position, so a rebuild is scheduled instead of trusting the
     * member cache.
     */
    public void setMountDirection(EnumFacing face) {
        if (mountDirection != face) {
            mountDirection = face;
            scheduleRebuild();
            sync();
        }
    }

    /**
     * Turns an offset in the arm's local frame into a world cell, rotating it through
     * ArmOrientation for mountDirection and adding this tile's position.
     */
    public BlockPos localCell(int x, int y, int z) {
        return field_174879_c.func_177971_a(ArmOrientation.vector(mountDirection, new BlockPos(x, y, z)));
    }

    public BlockPos localCell(GearTopology.Cell cell) { return localCell(cell.x, cell.y, cell.z); }
    public boolean isLandingAssembly() {
        return assembly != null && assembly.kind() != GearTopology.FootKind.NONE;
    }
    public boolean rotatePayload() { return rotatePayload; }
    public double activeAngle() { return activeAngle; }
    public double configuredActiveExtension() { return activeExtension; }
    public boolean armRetractionStroke() { return armRetractingStroke; }
    public boolean trackRetractionStroke() { return trackRetractingStroke; }
    /**
     * Joining requires identical trigger, motion, hinge, angle, extension, join, load and channel
     * settings. The start is compared through the stored startAngle field rather than
     * startAngle().
     */
    boolean sameJoinConfiguration(GearTileEntity other) {
        return triggerMode == other.triggerMode && direction == other.direction
                && hingeMode == other.hingeMode && kinkDirection() == other.kinkDirection()
                && pushBlocks == other.pushBlocks && rotatePayload == other.rotatePayload
                && activeAngle == other.activeAngle && startAngle == other.startAngle
                && activeExtension == other.activeExtension
                && joinEnabled == other.joinEnabled
                && joinRange == other.joinRange
                && carryLoad == other.carryLoad && loadHeight == other.loadHeight
                && legacyAnyChannels == other.legacyAnyChannels
                && channels.equals(other.channels);
    }
    /**
     * Lowest extension for the column: -0.5 for a single cell, otherwise 1 minus the height, so a
     * 4-cell column gives -3.
     */
    public double minimumExtension() {
        return assembly == null || assembly.columnHeight() == 1 ? -0.5 : 1.0 - assembly.columnHeight();
    }

    /**
     * Latches once, when a fully deployed plain arm has its target flipped to retracted. Returns
     * whether the latch happened; later calls return false until the flag is cleared.
     */
    public boolean latchRetractionStroke() {
        if (assembly == null || progress != 1.0 || deployedTarget
                || assembly.kind() != GearTopology.FootKind.NONE || armRetractingStroke) return false;
        armRetractingStroke = true;
        sync();
        return true;
    }

    /**
     * Swing arms, fixed mounts and unassembled cells use the configured value. An extended track
     * stroke reports the column height until it is retracting, then minimumExtension. A plain arm
     * reports the column height while progress is below 1.0 and no retraction is latched, and
     * minimumExtension otherwise; for height 3 that is 3, then -2.
     */
    public double activeExtension() {
        if (assembly == null || isSwingArmController() || isFixedMount()) return activeExtension;
        if (isExtendedTrackStroke() && !trackRetractingStroke) return assembly.columnHeight();
        if (assembly.kind() == GearTopology.FootKind.NONE) {
            return progress != 1.0 && !armRetractingStroke
                    ? assembly.columnHeight() : minimumExtension();
        }
        if (isExtendedTrackStroke()) return minimumExtension();
        return activeExtension;
    }
    private GearMotion.Mode mode = GearMotion.Mode.EXTEND;
    private GearMotion.Direction direction = GearMotion.Direction.NORTH;
    /**
     * Target endpoint: true drives progress toward 1.0 and false toward 0.0. Fixed mounts are
     * pinned to true.
     */
    private boolean deployedTarget = true;
    /**
     * Set by acceptCouplerPassive on the authoritative host and cleared by any user command
     * through clearCouplerPassive.
     */
    private boolean couplerPassive;
    /**
     * Edge detector for input. While signalKnown is true, a level equal to lastSignal is ignored;
     * setting it false makes the next input act on the current level.
     */
    private boolean signalKnown;
    private boolean lastSignal;
    /**
     * When true, input ORs local power with every channel; when false, all listed channels must be
     * powered.
     */
    private boolean legacyAnyChannels;

    public boolean couplerPassive() { return couplerPassive; }
    /**
     * Checks that this tile is the installed, live carried owner. The parent must have
     * field_72995_K false and func_152345_ab true, and the craft must be ready, present in the
     * parent and not transferring. Only then is the arm marked passive, once. motionRevision is
     * raised with Math.addExact, so an overflow throws instead of wrapping; a repeat call changes
     * nothing.
     */
    public void acceptCouplerPassive() {
        if (!(field_145850_b instanceof VehicleWorld)) {
            throw new IllegalStateException("Passive arm commit requires installed carried owner");
        }
        VehicleWorld view = (VehicleWorld) field_145850_b;
        EntityGroundVehicle craft = view.craft;
        if (view.parent.field_72995_K || view.parent.func_73046_m() == null
                || !view.parent.func_73046_m().func_152345_ab()
                || craft == null || craft.view != view || craft.structure != view.structure || !craft.couplerScopeReady()
                || view.tiles.get(field_174879_c) != this || craft.field_70128_L || craft.transferInProgress
                || craft.ownershipBlocked
                || view.parent.func_73045_a(craft.func_145782_y()) != craft || !isOperational()
                || isFixedMount() || isLandingAssembly()) {
            throw new IllegalStateException("Passive arm commit requires authoritative live owner");
        }
        if (!couplerPassive) {
            motionRevision = Math.addExact(motionRevision, 1);
            couplerPassive = true;
            func_70296_d();
        }
    }
    /**
     * Returns whether the arm had been passive. The revision is bumped only when the carried owner
     * is non-client and installed, the same conditions acceptCouplerPassive checks.
     */
    private boolean clearCouplerPassive() {
        if (!couplerPassive) return false;
        if (field_145850_b instanceof VehicleWorld) {
            VehicleWorld view = (VehicleWorld) field_145850_b;
            if (!view.parent.field_72995_K && view.craft != null && view.craft.view == view
                    && view.tiles.get(field_174879_c) == this) motionRevision = Math.addExact(motionRevision, 1);
        }
        couplerPassive = false;
        func_70296_d();
        return true;
    }
    public boolean usesLegacyInput() { return legacyAnyChannels; }
    /**
     * Offsets per foot kind: 13/16 for plain arms, 11/16 for tracks, 11/16 for size 2 wheels, 9/16
     * for smaller wheels, and 0 for other kinds or unassembled cells.
     */
    public double footMountOffset() {
        if (assembly != null && assembly.kind() == GearTopology.FootKind.NONE) return 13.0 / 16.0;
        if (assembly != null && assembly.kind() == GearTopology.FootKind.TRACK) return 11.0 / 16.0;
        return assembly != null && assembly.kind() == GearTopology.FootKind.WHEEL
                ? (armSize() == 2 ? 11.0 / 16.0 : 9.0 / 16.0) : 0.0;
    }
    // Converts a resting legacy centre hinge to the double hinge once every member is loaded
    private void upgradeHingeAtRest() {
        // Applies only to a swing-arm controller that is not a member, rests fully deployed at
        // zero start outside a VehicleWorld, and has no failed snapshot, stored sections,
        // unmaterialized or journalled payload, lock or broken member.
        if (hingeMode != ArmHinge.Mode.LEGACY_CENTER || !isSwingArmController() || assembly == null
                || owner != null || progress != 1.0 || !deployedTarget || startAngle != 0.0
                || adjustingStart || field_145850_b instanceof VehicleWorld || hasFailedArmSnapshot()
                || storedSections != null || (payload != null
                        && (!payload.materialized() || payload.hasOwnershipJournal()))
                || ArmTransactions.locked(field_145850_b, field_174879_c) || !cachedMembersIntact()) return;
        // Every member must hold a gear tile before anything is written, so the upgrade applies to
        // the whole group or not at all.
        for (BlockPos at : members) {
            TileEntity raw = field_145850_b.func_175625_s(at);
            if (!(raw instanceof GearTileEntity)) return;
        }
        hingeMode = ArmHinge.Mode.DOUBLE;
        boxesAt = Double.NaN;
        for (BlockPos at : members) {
            GearTileEntity member = (GearTileEntity) field_145850_b.func_175625_s(at);
            member.hingeMode = hingeMode;
            member.middleHinge = true;
            member.boxesAt = Double.NaN;
            member.sync();
        }
        sync();
    }
    /**
     * Landing feet outside a track stroke use fixed heights. In EXTEND mode the value is 5.75/16 -
     * (3/16 + footMountOffset) when the offset is positive, otherwise 2.75/16; a 9/16 wheel gives
     * -6.25/16. Other modes use 3/16. Plain arms and track strokes place the foot at minus height
     * minus activeExtension, for example -4 for height 3 and extension 1.
     */
    private double stowedFootY() {
        if (assembly.kind() != GearTopology.FootKind.NONE && !isExtendedTrackStroke()) {
            if (mode == GearMotion.Mode.EXTEND) {
                return footMountOffset() > 0.0 ? 5.75 / 16.0 - (3.0 / 16.0 + footMountOffset()) : 2.75 / 16.0;
            }
            return 3.0 / 16.0;
        }
        return -assembly.columnHeight() - activeExtension();
    }

    /**
     * Drop of 85/640 (0.1328125) for a size 2 wheel on a level-rotating arm without a middle
     * hinge, and 0 otherwise.
     */
    private double hingeDrop() {
        return !middleHinge && mode == GearMotion.Mode.ROTATE_LEVEL
                && armSize() == 2 && assembly.kind() == GearTopology.FootKind.WHEEL
                ? 85.0 / 640.0 : 0.0;
    }

    /**
     * Requires an assembly. Every pose input, including the stowed foot height, hinge drop and
     * both physical angles, is passed to the cache's get.
     */
    public GearMotion.Pose pose(double progress) {
        return poseCache().get(mode, direction, assembly.columnHeight(), progress, stowedFootY(),
                hingeDrop(), footMountOffset(), physicalEndAngle(), physicalStartAngle(), hingeMode,
                kinkDirection(), armSize());
    }
    /**
     * Fixes both angles at the argument and progress at 1.0, giving the pose at exactly that
     * angle.
     */
    public GearMotion.Pose poseAtAngle(double angle) {
        return poseCache().get(mode, direction, assembly.columnHeight(), 1.0,
                stowedFootY(), hingeDrop(), footMountOffset(), angle, angle, hingeMode,
                kinkDirection(), armSize());
    }
    /**
     * Stroke position from 0.0 to 1.0; every setter clamps into that range.
     */
    private double progress = 1.0;
    /**
     * Whether the last endpoint reached was 1.0. surfaceDepartureSaved marks when the value must
     * be written in a mid-stroke save, and surfaceDepartureTarget is the target it was recorded
     * under.
     */
    private boolean surfaceDepartureActive = true;
    private boolean surfaceDepartureSaved = true;
    private boolean surfaceDepartureTarget = true;
    /**
     * Transient handoff object for surface visuals; it is not saved.
     */
    public transient Object surfaceVisualHandoff;
    /**
     * Refreshes the endpoint record before answering.
     */
    public boolean surfaceActive() { rememberSurfaceEndpoint(); return surfaceDepartureActive; }

    /**
     * A new target marks the record as worth saving. Reaching an endpoint rewrites the active
     * flag, so mid-stroke the flag still tells which end the arm left from.
     */
    private void rememberSurfaceEndpoint() {
        if (surfaceDepartureTarget != deployedTarget) {
            surfaceDepartureTarget = deployedTarget;
            surfaceDepartureSaved = true;
        }
        if (progress == 0.0 || progress == 1.0) {
            surfaceDepartureActive = progress == 1.0;
            surfaceDepartureSaved = true;
        }
    }
    /**
     * Progress before the current tick's step; renderProgress interpolates from it.
     */
    private double previousProgress = 1.0;
    /**
     * Bumped by sync and by passive changes. acceptMotion needs an exact match, while
     * acceptCouplerFrame accepts this value or higher.
     */
    private int motionRevision;
    public transient int clientUpdates;
    /**
     * Last accepted motion tick. It is reset to Long.MIN_VALUE on read, so any later tick is
     * accepted if the revision fits.
     */
    private long lastMotionTick = Long.MIN_VALUE;
    /**
     * The parking hold freezes motion after a parked snapshot is read. parkingHoldNeedsGeometry
     * stays true until the payload's grid mapping is confirmed.
     */
    private boolean parkingHold;
    private boolean parkingHoldNeedsGeometry;
    /**
     * Copy of the parked tag; until the hold resolves, saves write it overlaid with current data.
     */
    private NBTTagCompound parkingOriginal;
    /**
     * Refused tag kept verbatim. While it is set, saves reproduce it and many entry points return
     * early.
     */
    private NBTTagCompound parkingQuarantine;
    /**
     * Makes the first input after a restored hold re-read the signal as its baseline.
     */
    private boolean parkingSignalBaseline;

    public int motionRevision() { return motionRevision; }
    public boolean parkingHeld() { return parkingHold && parkingQuarantine == null; }
    public boolean parkingQuarantined() { return parkingQuarantine != null; }
    public boolean motionBlocked() { return motionBlocked; }

    private void releaseParkingHold() {
        parkingHold = false;
        parkingHoldNeedsGeometry = false;
        parkingSignalBaseline = false;
    }

    /**
     * Clears target, then deep-copies every key of source into it, so the written tag equals
     * source with no leftovers.
     */
    private static NBTTagCompound exactInto(NBTTagCompound target, NBTTagCompound source) {
        for (String key : new ArrayList<>(target.func_150296_c())) target.func_82580_o(key);
        for (String key : source.func_150296_c()) {
            target.func_74782_a(key, source.func_74781_a(key).func_74737_b());
        }
        return target;
    }

    /**
     * Stores a copy of the refused tag and drops every live binding, payload, section and geometry
     * registration. The tile is left inert, and its saves reproduce that copy.
     */
    private void quarantineParking(NBTTagCompound original) {
        parkingQuarantine = original.func_74737_b();
        parkingHold = false;
        parkingHoldNeedsGeometry = false;
        parkingSignalBaseline = false;
        operational = false;
        assembly = null;
        owner = null;
        payload = null;
        storedSections = null;
        failedPayload = null;
        failedStoredSections = null;
        taxiState = null;
        members.clear();
        columns.clear();
        clearPoses();
        GearGeometry.remove(this);
        lastError = "Arm parking snapshot retained; incompatible stationary ownership";
    }

    public boolean validateParkingHoldInstalled() { return validateParkingHoldInstalled(false); }

    /**
     * Without a hold there is nothing to check. Otherwise this tile must be the one registered at
     * its cell, read from VehicleWorld.tiles or through func_175726_f, on a loaded GearBlock, with
     * no blocked transaction or pending load. When geometry is unconfirmed or a receipt is
     * requested, each placed payload cell must be loaded, must hold exactly the snapshot state
     * apart from the coupler lock, and must have a tile where the snapshot has tile data.
     */
    public boolean validateParkingHoldInstalled(boolean requireNativeReceipt) {
        if (field_145850_b == null || parkingQuarantine != null) return false;
        if (!parkingHold && !parkingHoldNeedsGeometry) return true;
        if (ArmTransactions.blocked(this)
                || WorldActionAuthorization.awaitingLoad(this)
                || !GearAssembly.loaded(field_145850_b, field_174879_c)) return false;
        TileEntity installed = field_145850_b instanceof VehicleWorld
                ? ((VehicleWorld) field_145850_b).tiles.get(field_174879_c)
                : field_145850_b.func_175726_f(field_174879_c).func_177434_r().get(field_174879_c);
        if (installed != this
                || !(field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof GearBlock)) {
            return false;
        }
        if (!parkingHoldNeedsGeometry && !requireNativeReceipt) return true;
        if (payload != null && payload.materialized()) {
            for (int i = 0; i < payload.blocks.cells.size(); i++) {
                BlockPos at = payload.placedCellPosition(this, i);
                if (!GearAssembly.loaded(field_145850_b, at)) return false;
                VehicleStructure.Cell nativeCell = field_145850_b instanceof VehicleWorld
                        ? ((VehicleWorld) field_145850_b).structure.at(at) : null;
                if (field_145850_b instanceof VehicleWorld && nativeCell == null) return false;
                IBlockState actual = nativeCell == null
                        ? field_145850_b.func_180495_p(at) : nativeCell.state;
                IBlockState expected = payload.placedCellState(i);
                // The coupler lock flag may legitimately differ from the snapshot
                if (expected.func_177230_c() instanceof BlockCoupler
                        && actual.func_177230_c() == expected.func_177230_c()) {
                    expected = expected.func_177226_a(BlockCoupler.LOCKED,
                            actual.func_177229_b(BlockCoupler.LOCKED));
                }
                if (actual != expected) return false;
                if (payload.blocks.cells.get(i).hasTileData()
                        && (field_145850_b instanceof VehicleWorld ? ((VehicleWorld) field_145850_b).tiles.get(at)
                            : field_145850_b.func_175726_f(at).func_177434_r().get(at)) == null) return false;
            }
        }
        // A receipt check only tests compatibility; without one, validateParkingGeometry may
        // quarantine on a mismatch.
        return requireNativeReceipt ? parkingGeometryCompatible() : validateParkingGeometry();
    }

    /**
     * Confirms the hold once. On a mismatch the whole parked tag is quarantined. On success the
     * flag clears and the payload and section entries are dropped from parkingOriginal;
     * currentData rewrites both from live state anyway.
     */
    private boolean validateParkingGeometry() {
        if (!parkingHoldNeedsGeometry) return parkingQuarantine == null;
        if (!parkingGeometryCompatible()) {
            quarantineParking(parkingOriginal);
            return false;
        }
        parkingHoldNeedsGeometry = false;
        parkingOriginal.func_82580_o("ArmPayload");
        parkingOriginal.func_82580_o("ArmStoredSections");
        return true;
    }

    /**
     * Needs an operational hold and a payload that is materialized, or carried in a VehicleWorld.
     * The payload's grid mapping at the current progress must put every cell at its placed
     * position with its placed state.
     */
    private boolean parkingGeometryCompatible() {
        if (!parkingHold || !isOperational() || payload == null
                || (!payload.materialized() && !(field_145850_b instanceof VehicleWorld))) return false;
        ArmGridMapping mapping = payload.gridMapping(this, progress);
        if (mapping == null) return false;
        for (int i = 0; i < payload.blocks.cells.size(); i++) {
            VehicleStructure.Cell cell = payload.blocks.cells.get(i);
            if (!mapping.cell(cell.pos).equals(payload.placedCellPosition(this, i)) ||
                    mapping.state(cell) != payload.placedCellState(i)) return false;
        }
        return true;
    }

    /**
     * Returns whether the flag changed, so callers can sync only on a change.
     */
    public boolean captureBlocked(boolean value) {
        boolean changed = motionBlocked != value;
        motionBlocked = value;
        return changed;
    }
    /**
     * Accepts an update only for the current revision and a strictly newer tick on an operational
     * arm. A fixed mount keeps its target true whatever is sent.
     */
    public boolean acceptMotion(int revision, long tick, boolean target, boolean blocked) {
        if (revision != motionRevision || tick <= lastMotionTick || !isOperational()) return false;
        lastMotionTick = tick;
        deployedTarget = isFixedMount() || target;
        motionBlocked = blocked;
        return true;
    }
    /**
     * Frame checks for a VehicleWorld whose parent has field_72995_K set. The craft must own this
     * view and structure, and this tile must be installed. The revision may not be lower than ours
     * or above Integer.MAX_VALUE, the tick may not be older, and the phase must be finite and
     * within 0 to 1.
     */
    public boolean canAcceptCouplerFrame(long revision, long tick, double phase) {
        if (!(field_145850_b instanceof VehicleWorld)) return false;
        VehicleWorld view = (VehicleWorld) field_145850_b;
        EntityGroundVehicle craft = view.craft;
        return view.parent.field_72995_K && craft != null && craft.view == view
                && craft.structure == view.structure && view.tiles.get(field_174879_c) == this
                && craft.couplerScopeReady()
                && isOperational() && revision >= motionRevision
                && revision <= Integer.MAX_VALUE && tick >= lastMotionTick
                && Double.isFinite(phase) && phase >= 0.0 && phase <= 1.0;
    }
    /**
     * The int cast is lossless because canAcceptCouplerFrame caps revision at Integer.MAX_VALUE;
     * progress is then corrected to the frame's phase.
     */
    public boolean acceptCouplerFrame(long revision, long tick, boolean target,
            boolean passive, double phase) {
        if (!canAcceptCouplerFrame(revision, tick, phase)) return false;
        motionRevision = (int) revision;
        lastMotionTick = tick;
        deployedTarget = isFixedMount() || target;
        couplerPassive = passive;
        correctProgress(phase);
        return true;
    }
    /**
     * Clamps into 0 to 1, with fixed mounts forced to 1.0. It keeps the old value for
     * interpolation and invalidates the collision key; any change marks surface departure state
     * for saving.
     */
    public void correctProgress(double value) {
        rememberSurfaceEndpoint();
        if (value != progress) surfaceDepartureSaved = true;
        previousProgress = progress;
        progress = isFixedMount() ? 1.0 : Math.max(0.0, Math.min(1.0, value));
        boxesAt = Double.NaN;
    }
    /**
     * Cleared when a snapshot problem or unloaded member stops operation. isOperational also
     * requires an assembly and no payload journal.
     */
    private boolean operational = true;
    private boolean motionBlocked;
    /**
     * Set by the first configure. From then on, rebuild keeps the user's direction and target
     * instead of taking the block's facing and a deployed target.
     */
    private boolean configured;
    /**
     * Progress for which cachedBoxes was computed. NaN compares unequal to every value, so
     * assigning it forces the next collisionBoxes call to recompute.
     */
    private double boxesAt = Double.NaN;
    /**
     * Access-ordered map of poses, so its values iterator yields the least recently used entry
     * first.
     */
    private final LinkedHashMap<Double, List<AxisAlignedBB>> poses = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Total box count across cached poses, kept at or below 8192.
     */
    private int poseBoxes;

    // Access-ordered cache bounded by entry count and total box count
    List<AxisAlignedBB> boxesAt(double value) {
        List<AxisAlignedBB> found = poses.get(value);
        if (found != null) return found;
        found = GearGeometry.computeBoxes(this, value);
        // A pose with more than 8192 boxes is returned uncached, because caching it would evict
        // every entry including itself. Eviction then removes least recently used entries until
        // there are at most 32 entries and 8192 boxes; with 32 entries cached, adding one drops
        // the oldest.
        if (found.size() > 8192) return found;
        poses.put(value, found);
        poseBoxes += found.size();
        while (poses.size() > 32 || poseBoxes > 8192) {
            Iterator<List<AxisAlignedBB>> iterator = poses.values().iterator();
            poseBoxes -= iterator.next().size();
            iterator.remove();
        }
        return found;
    }

    /**
     * Empties the pose cache and resets its box count and the collision key together, so all three
     * stay consistent.
     */
    private void clearPoses() {
        poses.clear();
        poseBoxes = 0;
        boxesAt = Double.NaN;
    }
    /**
     * Boxes for boxesAt, returned by collisionBoxes until progress moves.
     */
    private List<AxisAlignedBB> cachedBoxes = Collections.emptyList();
    /**
     * Non-operational arms have no collision boxes. Otherwise GearGeometry.boxes is recomputed
     * only when progress differs from boxesAt.
     */
    public List<AxisAlignedBB> collisionBoxes() {
        if (!isOperational()) return Collections.emptyList();
        if (boxesAt != progress) {
            cachedBoxes = GearGeometry.boxes(this, progress);
            boxesAt = progress;
        }
        return cachedBoxes;
    }

    /**
     * Applies the same clamping and bookkeeping as correctProgress.
     */
    public void captureProgress(double next) {
        rememberSurfaceEndpoint();
        if (next != progress) surfaceDepartureSaved = true;
        previousProgress = progress;
        progress = isFixedMount() ? 1.0 : Math.max(0.0, Math.min(1.0, next));
        boxesAt = Double.NaN;
    }
    /**
     * Countdown to a deferred rebuild, -1 when idle. scheduleRebuild starts it at 2; func_73660_a
     * decrements it to 1, then 0, and fires rebuild on the third tick when it reaches -1.
     */
    private int rebuildDelay = -1;
    /**
     * Makes the periodic integrity check retry rebuild after a temporary scan failure or an
     * unloaded joined member.
     */
    private boolean retryUnavailable;
    /**
     * True until func_73660_a has done its first-load migration and neighbour rebuild requests.
     * Outside a VehicleWorld, resourceEndpointAvailable also waits for it.
     */
    private boolean firstServerTick = true;
    /**
     * Re-entry guard while releaseAssembly unbinds members; rebuild and releaseAssembly refuse
     * while it is set.
     */
    private boolean releasing;
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * 0 ignores redstone, 1 aims for on while powered, and 2 aims for on while unpowered.
     * configure rejects other values and readGearData clamps them.
     */
    public int triggerMode;
    /**
     * Status text returned by error(). It is saved as GearError and truncated to 512 characters on
     * read.
     */
    private String lastError = "The gear has not been assembled yet.";
    /**
     * Render transfer received with update tags and written back into them by func_189517_E_.
     */
    public ArmCoreRenderTransfer coreRenderTransfer;
    public Object coreVisualHandoff;

    /**
     * A blocked arm with no message gets a default, and a null message becomes a generic one, so
     * callers always receive text.
     */
    public String error() {
        if (motionBlocked && (lastError == null || lastError.isEmpty())) {
            return "Motion blocked; clear the stroke";
        }
        return lastError == null ? "Arm motion unavailable" : lastError;
    }

    /**
     * Read-only views, so callers cannot change the member set or the column list.
     */
    public Set<BlockPos> members() { return Collections.unmodifiableSet(members); }
    public List<BlockPos> columns() { return Collections.unmodifiableList(columns); }
    public double progress() { return progress; }
    /**
     * Fixed mounts always report a deploy target.
     */
    public boolean target() { return isFixedMount() || deployedTarget; }
    @Override
    public TileEntity channelTile() { return this; }
    @Override
    public int getRedstoneChannel() { return channels.first(); }
    @Override
    public ChannelList getRedstoneChannels() { return channels; }
    @Override
    public void setRedstoneChannel(int channel) {
        setRedstoneChannels(ChannelList.of(channel));
    }
    /**
     * Refused while quarantined or while the parking geometry cannot be confirmed. A changed list
     * ends passive mode and the parking hold and forgets the last signal, so the next input acts
     * on the new channels; an identical list only syncs.
     */
    @Override
    public void setRedstoneChannels(ChannelList value) {
        if (parkingQuarantine != null || (parkingHoldNeedsGeometry && !validateParkingHoldInstalled())) return;
        if (!channels.equals(value)) {
            clearCouplerPassive();
            releaseParkingHold();
            signalKnown = false;
        }
        channels = value;
        sync();
    }
    /**
     * input pulls power from channels and component cells, so this tile reports no local signal
     * and ignores pushed channel signals.
     */
    @Override
    public boolean hasLocalRedstoneSignal() { return false; }
    @Override
    public void setChannelSignal(boolean powered) {}
    /**
     * Any call, even with the current value, ends coupler passive mode and the parking hold, and
     * syncs when either was released. Fixed mounts return after that release without changing the
     * target. A real change refreshes LandingGearCovers.
     */
    public void target(boolean value) {
        if (parkingQuarantine != null || (parkingHoldNeedsGeometry && !validateParkingHoldInstalled())) return;
        boolean held = parkingHold;
        boolean passive = clearCouplerPassive();
        releaseParkingHold();
        if (isFixedMount()) return;
        if (deployedTarget == value) {
            if (held || passive) sync();
            return;
        }
        deployedTarget = value;
        sync();
        if (field_145850_b != null) LandingGearCovers.refresh(field_145850_b, field_174879_c);
    }

    /**
     * Checks each loaded column root. A gear block there counts as powered when any loaded
     * component cell is powered; any other block is checked at its own cell. An empty column list
     * checks only this cell, through field_177992_a.
     */
    private boolean localPower() {
        List<BlockPos> roots = columns.isEmpty() ? Collections.singletonList(BlockPos.field_177992_a) : columns;
        for (BlockPos column : roots) {
            BlockPos at = field_174879_c.func_177971_a(column);
            if (!GearAssembly.loaded(field_145850_b, at)) continue;
            IBlockState state = field_145850_b.func_180495_p(at);
            if (state.func_177230_c() instanceof GearBlock) {
                for (BlockPos cell : ((GearBlock) state.func_177230_c()).componentCells(field_145850_b, at)) {
                    if (GearAssembly.loaded(field_145850_b, cell)
                            && LoadedRedstonePower.isPowered(field_145850_b, cell)) {
                        return true;
                    }
                }
            } else if (LoadedRedstonePower.isPowered(field_145850_b, at)) return true;
        }
        return false;
    }

    /**
     * Skipped while quarantined, unconfirmed, adjusting the start, on trigger 0, or without a
     * world. Power is read from channels and local cells, and the target changes only when the
     * level differs from the last one seen.
     */
    public void input() {
        if (parkingQuarantine != null || (parkingHoldNeedsGeometry && !validateParkingHoldInstalled())
                || adjustingStart || triggerMode == 0 || field_145850_b == null) return;
        if (parkingSignalBaseline) {
            signalKnown = false;
            parkingSignalBaseline = false;
        }
        World bus = field_145850_b instanceof VehicleWorld ? ((VehicleWorld) field_145850_b).parent : field_145850_b;
        boolean powered;
        // Legacy wiring ORs local power with any channel whose level is above 0. Current wiring
        // uses local power when no channels are listed and otherwise requires every channel to be
        // powered.
        if (legacyAnyChannels) {
            powered = localPower();
            for (int i = 0; i < channels.size(); i++) {
                powered |= RedstoneChannels.level(field_145850_b, field_174879_c, channels.get(i)) > 0;
            }
        } else {
            powered = channels.isEmpty() ? localPower()
                    : RedstoneChannels.allPowered(field_145850_b, field_174879_c, channels);
        }
        // A restored parking hold only records the current signal as its baseline
        if (parkingHold && !signalKnown) {
            signalKnown = true;
            lastSignal = powered;
            return;
        }
        if (signalKnown && powered == lastSignal) return;
        signalKnown = true;
        lastSignal = powered;
        // Trigger 1 follows power and trigger 2 inverts it. Plain arms and extended track strokes
        // invert once more, so for them power with trigger 1 sets the target to false.
        boolean on = triggerMode == 1 ? powered : !powered;
        target(assembly != null && (assembly.kind() == GearTopology.FootKind.NONE
                || isExtendedTrackStroke()) ? !on : on);
    }
    public boolean isController() { return assembly != null; }
    /**
     * Needs an assembly, the operational flag and no ownership journal on the payload.
     */
    public boolean isOperational() {
        return assembly != null && operational && (payload == null || !payload.hasOwnershipJournal());
    }
    @Nullable public GearTopology.Assembly assembly() { return assembly; }
    public EnumFacing footFacing() { return footFacing; }
    public GearMotion.Mode mode() { return mode; }
    public GearMotion.Direction direction() { return direction; }
    @Nullable public BlockPos owner() { return owner; }

    /**
     * Width 2 arms shift by half of LargeGearBlock.offset for the block's facing along x and z;
     * width 1 arms shift by nothing.
     */
    public double armShiftX() { return armShift().func_177958_n() * 0.5; }
    public double armShiftZ() { return armShift().func_177952_p() * 0.5; }
    public double armShiftX(BlockPos column) { return columnShift(column).func_177958_n() * 0.5; }
    public double armShiftZ(BlockPos column) { return columnShift(column).func_177952_p() * 0.5; }

    private BlockPos columnShift(BlockPos column) {
        IBlockState state = field_145850_b.func_180495_p(field_174879_c.func_177971_a(column));
        return armWidth() == 2 && state.func_177230_c() instanceof GearBlock
                ? LargeGearBlock.offset(state.func_177229_b(GearBlock.FACING), 1, 1) : BlockPos.field_177992_a;
    }

    private BlockPos armShift() {
        return armWidth() == 2 ? LargeGearBlock.offset(field_145850_b.func_180495_p(field_174879_c)
                .func_177229_b(GearBlock.FACING), 1, 1) : BlockPos.field_177992_a;
    }

    /**
     * Falls back to 1 when there is no world or the block here is not a GearBlock. armSize and
     * armWidth both read the block state on every call.
     */
    public int armSize() {
        return field_145850_b == null
                || !(field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof GearBlock)
                ? 1 : ((GearBlock) field_145850_b.func_180495_p(field_174879_c).func_177230_c()).sizeClass();
    }
    public int armWidth() {
        return field_145850_b == null
                || !(field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof GearBlock)
                ? 1 : ((GearBlock) field_145850_b.func_180495_p(field_174879_c).func_177230_c()).width();
    }
    /**
     * Requires the cell to be loaded, so an unloaded swing arm reads as not swinging.
     */
    public boolean isSwingArmController() {
        return field_145850_b != null && GearAssembly.loaded(field_145850_b, field_174879_c)
                && GearAssembly.isSwingArm(field_145850_b.func_180495_p(field_174879_c));
    }
    /**
     * Interpolates from the value before this tick's step to the current one.
     */
    public double renderProgress(float partialTicks) {
        return GearMotion.interpolate(previousProgress, progress, partialTicks);
    }
    /**
     * Fixed mounts count as deployed at any progress; other arms need a deploy target and progress
     * at 1.0.
     */
    public boolean fullyDeployed() {
        return isFixedMount() || deployedTarget && progress >= 1.0;
    }
    public boolean isFixedMount() { return mode == GearMotion.Mode.STATIC; }
    /**
     * A controller returns itself. A member returns its owner's tile only when that cell is loaded
     * and holds a gear tile that has an assembly and lists this cell as a member; any mismatch
     * gives null.
     */
    @Nullable public GearTileEntity loadedController() {
        if (assembly != null) return this;
        if (owner == null || field_145850_b == null || !GearAssembly.loaded(field_145850_b, owner)) return null;
        TileEntity tile = field_145850_b.func_175625_s(owner);
        if (!(tile instanceof GearTileEntity)) return null;
        GearTileEntity root = (GearTileEntity) tile;
        return root.assembly == null || !root.members.contains(field_174879_c) ? null : root;
    }
    /**
     * Unbound cells and cells of a non-operational group stay collidable; an operational group is
     * collidable only when fully deployed.
     */
    public boolean hasLoadedController() { GearTileEntity root = loadedController(); return root != null && root.operational; }
    public boolean isPartCollidable() { GearTileEntity root = loadedController(); return root == null || !root.operational || root.fullyDeployed(); }

    /**
     * func_190201_b delegates to func_145834_a, which also rebuilds the member cache and clears
     * poses for the new world.
     */
    @Override protected void func_190201_b(World world) { func_145834_a(world); }
    @Override public void func_145834_a(World world) {
        super.func_145834_a(world);
        rebuildMemberCache();
        clearPoses();
    }

    /**
     * Every load resets firstServerTick. When field_72995_K is set, geometry waits for
     * func_73660_a; otherwise the member cache, geometry registration and surface discovery run
     * through DeferredTileLoad.
     */
    @Override
    public void onLoad() {
        WorldActionAuthorization.resumed(this);
        firstServerTick = true;
        if (field_145850_b == null || field_145850_b.field_72995_K) {
            clientGeometryPending = true;
            return;
        }
        DeferredTileLoad.schedule(this, () -> {
            rebuildMemberCache();
            GearGeometry.register(this);
            ArmSurfaceActivity.discover(this);
        });
    }

    /**
     * Both removal paths unregister geometry. func_145843_s revokes authorization, while a chunk
     * unload only marks it unloaded.
     */
    @Override
    public void func_145843_s() {
        WorldActionAuthorization.revoke(this);
        GearGeometry.remove(this);
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        WorldActionAuthorization.unloaded(this);
        GearGeometry.remove(this);
        super.onChunkUnload();
    }

    /**
     * Always drops cached poses. The countdown starts only when field_72995_K is false and no
     * rebuild is pending, so repeated calls do not push it back.
     */
    public void scheduleRebuild() {
        clearPoses();
        if (field_145850_b != null && !field_145850_b.field_72995_K && rebuildDelay < 0) rebuildDelay = 2;
    }

    /**
     * Routes a change at pos to the controller that should rescan: the tile's loaded controller,
     * or failing that its former owner. After that, an extender forwards to the top of its column,
     * and a foot asks GearAssembly for the controllers near it.
     */
    public static void requestNearbyRebuild(World world, BlockPos pos) {
        if (world.field_72995_K || !GearAssembly.loaded(world, pos)) return;
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof GearTileEntity) {
            GearTileEntity part = (GearTileEntity) tile;
            GearTileEntity root = part.loadedController();
            if (root != null) {
                root.scheduleRebuild();
                return;
            }
            if (part.owner != null && GearAssembly.loaded(world, part.owner)) {
                TileEntity former = world.func_175625_s(part.owner);
                if (former instanceof GearTileEntity) ((GearTileEntity) former).scheduleRebuild();
            }
        }
        IBlockState state = world.func_180495_p(pos);
        if (GearAssembly.isExtender(state)) {
            BlockPos top = GearAssembly.topOfColumn(world, pos);
            if (top != null) {
                TileEntity root = world.func_175625_s(top);
                if (root instanceof GearTileEntity) ((GearTileEntity) root).scheduleRebuild();
            }
        } else if (GearAssembly.isFoot(state)) {
            GearAssembly.requestControllersNearFoot(world, pos);
        }
    }

    /**
     * Set by onLoad and readGearData when field_72995_K is set. It is cleared once the tile is
     * installed at its loaded cell and its geometry is registered.
     */
    private boolean clientGeometryPending;

    /**
     * Quarantined tiles do nothing. When field_72995_K is set, the tick only finishes deferred
     * geometry and records previousProgress. Otherwise it reconciles payload ownership, restores
     * snapshots, does first-load work and rebuilds, checks integrity and reads redstone, then
     * takes one animation step.
     */
    @Override
    public void func_73660_a() {
        if (field_145850_b == null || parkingQuarantine != null) return;
        if (clientGeometryPending && field_145850_b.field_72995_K && field_145850_b.func_175667_e(field_174879_c)
                && field_145850_b.func_175625_s(field_174879_c) == this) {
            clientGeometryPending = false;
            rebuildMemberCache();
            GearGeometry.register(this);
            ArmSurfaceActivity.discover(this);
        }
        // Fixed mounts are re-pinned here, before the later checks that may return early.
        if (isFixedMount()) { deployedTarget = true; progress = 1.0; }
        // Unreadable sections, recovery pauses, blocked transactions, pending authorization and an
        // unconfirmed parking hold all stop the tick before progress is touched.
        if (failedStoredSections != null) return;
        if (ArmRecoveryRuntimeChecks.paused(this)
                || ArmTransactions.blocked(this)
                || WorldActionAuthorization.awaitingLoad(this)) return;
        if (!validateParkingHoldInstalled()) return;
        // Recorded before any change, so renderProgress interpolates from here.
        previousProgress = progress;
        if (field_145850_b.field_72995_K) return;
        refreshMaterializedPayload();
        // A journalled payload is reconciled before anything else. Without an actor the error
        // message is recorded. An incomplete reconcile syncs any change in journal size and waits;
        // success makes the arm operational again.
        if (payload != null && payload.hasOwnershipJournal()) {
            EntityPlayer actor;
            try {
                actor = WorldActionAuthorization.actor(this);
            } catch (IllegalArgumentException denied) {
                lastError = denied.getMessage();
                return;
            }
            int before = payload.ownershipJournalSize();
            try {
                boolean reconciled = payload.reconcileOwnership(
                        field_145850_b, actor instanceof EntityPlayerMP ? (EntityPlayerMP) actor : null);
                if (before != payload.ownershipJournalSize()) sync();
                if (!reconciled) {
                    lastError = "Original attachment cells need recovery; snapshot retained";
                    return;
                }
                operational = true;
                sync();
            } catch (RuntimeException | LinkageError failure) {
                if (before != payload.ownershipJournalSize()) sync();
                lastError = "Attachment ownership recovery blocked; snapshot retained";
                return;
            }
        }
        // A disabled arm that holds an unmaterialized snapshot and targets deploy tries to restore
        // it at 1.0; success resets progress to 1.0 and re-enables the arm.
        if (payload != null && !payload.materialized() && !operational
                && deployedTarget && assembly != null) {
            try {
                if (payload.restore(this, 1.0)) {
                    previousProgress = progress = 1.0;
                    operational = true;
                    scheduleRebuild();
                    sync();
                }
            } catch (RuntimeException | LinkageError failure) {
                lastError = "Attachment recovery blocked; snapshot retained";
                return;
            }
        }
        // On the first server tick a LargeGearBlock migrates first. If migration is not finished
        // or this tile has been replaced, the rest waits for a later tick.
        if (firstServerTick) {
            IBlockState initial = field_145850_b.func_180495_p(field_174879_c);
            if (initial.func_177230_c() instanceof LargeGearBlock
                    && !((LargeGearBlock) initial.func_177230_c())
                            .migrateCompact(field_145850_b, field_174879_c, initial)) return;
            if (field_145850_b.func_175625_s(field_174879_c) != this) return;
            firstServerTick = false;
            rebuildMemberCache();
            requestNearbyRebuild(field_145850_b, field_174879_c);
            notifyTips();
        }
        if (rebuildDelay >= 0 && --rebuildDelay < 0) rebuild();
        upgradeHingeAtRest();
        // Staggered once-a-second integrity check per position
        if ((field_145850_b.func_82737_E() + (field_174879_c.func_177986_g() & 0xfL)) % 20L == 0L) {
            // A controller rebuilds when a retry is pending, when it is disabled, or when its
            // cached members broke. An orphaned member whose owner is loaded but no longer claims
            // it unbinds and asks for a rescan.
            if (retryUnavailable || assembly != null && (!operational || !cachedMembersIntact())) {
                rebuild();
            } else if (assembly == null && owner != null
                    && GearAssembly.loaded(field_145850_b, owner) && loadedController() == null) {
                clearBinding();
                requestNearbyRebuild(field_145850_b, field_174879_c);
            }
        }
        // Taxi data suspends animation; only redstone input is processed.
        if (taxiState != null) {
            input();
            return;
        }
        if (!isOperational()) return;
        // A joined group disables itself as soon as any member is unloaded, and the integrity
        // check retries it later.
        if (joinEnabled && columns.size() > 1) {
            for (BlockPos member : members) {
                if (!GearAssembly.loaded(field_145850_b, member)) {
                    operational = false;
                    retryUnavailable = true;
                    lastError = "Load every joined arm to resume";
                    sync();
                    return;
                }
            }
        }
        // A blocked start adjustment caught mid-stroke while retracting is sent back toward
        // deploy.
        if (adjustingStart && motionBlocked && progress > 0.0 && progress < 1.0 && !deployedTarget) {
            deployedTarget = true;
            sync();
        }
        // Finishing the adjustment and restoring an endpoint payload come before input, so
        // redstone acts on the settled state.
        finishStartAdjustment();
        restorePayloadEndpoint();
        input();
        // A parking hold keeps progress still and clears the blocked flag every tick.
        if (parkingHold) {
            motionBlocked = false;
            return;
        }
        latchRetractionStroke();
        double before = progress;
        double next = GearMotion.advance(progress, deployedTarget, 1.0, ANIMATION_TICKS);
        boolean hadPayload = payload != null;
        boolean wasMaterialized = hadPayload && payload.materialized();
        // Preparation runs only when progress would change this tick.
        boolean prepared = next == before || preparePayloadMotion();
        if (prepared && next != before) {
            try {
                prepared = GearPushing.prepare(this, next);
            } catch (RuntimeException | LinkageError refused) {
                lastError = refused.getMessage();
                prepared = false;
            }
        }
        // A waiting preparation returns quietly and leaves motionBlocked unchanged.
        if (!prepared && payloadPreparationPending) return;
        // Blocked when preparation or pushing refused, or when GearGeometry.canMove rejects the
        // step.
        boolean blocked = next != before && (!prepared || !GearGeometry.canMove(this, before, next));
        // A plain arm blocked while leaving an endpoint is sent back by setting its target to the
        // endpoint it sits at. If the payload is absent, materialized, was unmaterialized before
        // this tick, or can be restored now, the block clears and the preparation reason or a
        // default message is shown. Otherwise the arm stays blocked with the snapshot kept.
        if (blocked && (before == 0.0 || before == 1.0)
                && assembly.kind() == GearTopology.FootKind.NONE) {
            String reason = lastError;
            boolean restored = payload == null || payload.materialized()
                    || (hadPayload && !wasMaterialized);
            if (!restored && payload != null && !payload.hasOwnershipJournal()) {
                try {
                    restored = payload.restore(this, before);
                } catch (RuntimeException | LinkageError failure) {
                    lastError = "Attachment restore blocked; original snapshot retained";
                }
            }
            deployedTarget = before == 1.0;
            if (restored) {
                finishStartAdjustment();
                motionBlocked = false;
                lastError = !prepared && reason != null && !reason.isEmpty()
                        ? reason : "Motion blocked; returned to the previous position";
                sync();
                MessageGearMotion.send(this);
                return;
            }
            motionBlocked = true;
            lastError = "Motion blocked; attachment snapshot retained for recovery";
            sync();
            MessageGearMotion.send(this);
            return;
        }
        // Each change of blocked state is synced and broadcast once.
        if (blocked != motionBlocked) {
            motionBlocked = blocked;
            sync();
            MessageGearMotion.send(this);
        }
        if (blocked || next == before) return;
        lastError = "";
        boolean riders = riderPlan != null && !riderPlan.riders.isEmpty();
        // The endpoint record is refreshed on both sides of the step, so leaving an endpoint still
        // records which end it was.
        rememberSurfaceEndpoint();
        surfaceDepartureSaved = true;
        progress = next;
        rememberSurfaceEndpoint();
        // The collision key is invalidated, entities are pushed, and the tile is marked dirty for
        // the new progress.
        boxesAt = Double.NaN;
        if (riders) MessageGearMotion.send(this);
        GearGeometry.pushEntities(this);
        func_70296_d();
        // On arrival at an endpoint, reaching 1.0 schedules a rebuild. The payload is then
        // restored, a start adjustment may finish, a message is sent and landing covers refresh.
        if (progress == 0.0 || progress == 1.0) {
            if (progress == 1.0) scheduleRebuild();
            restorePayloadEndpoint();
            finishStartAdjustment();
            MessageGearMotion.send(this);
            if (field_145850_b != null) LandingGearCovers.refresh(field_145850_b, field_174879_c);
        } else if (!riders && (before == 0.0 || before == 1.0
                || field_145850_b.func_82737_E() % 3L == 0L)) {
            // Mid-stroke updates are throttled unless riders already received one
            MessageGearMotion.send(this);
        }
    }
    /**
     * Checks that each member is loaded and still correct; cells held in stored sections are
     * skipped. Extenders must match the root's block and be intact. Feet must match the assembly's
     * kind name, face sourceFootFacing unless they are plates, have the arm's size if they are
     * wheels, and be intact. Each checked member's tile must name this cell as owner, and its
     * state must be ASSEMBLED.
     */
    private boolean cachedMembersIntact() {
        if (assembly == null) return false;
        IBlockState rootState = field_145850_b.func_180495_p(field_174879_c);
        for (BlockPos member : members) {
            if (!GearAssembly.loaded(field_145850_b, member)) return false;
            if (storedSections != null && storedSections.at(member.func_177973_b(field_174879_c)) != null) continue;
            IBlockState state = field_145850_b.func_180495_p(member);
            if (GearAssembly.isExtender(state)) {
                if (state.func_177230_c() != rootState.func_177230_c()) return false;
                GearBlock block = (GearBlock) state.func_177230_c();
                if (!block.componentIntact(field_145850_b, block.componentRoot(field_145850_b, member, state))) return false;
            } else if (GearAssembly.isFoot(state)
                    && ((GearBlock) state.func_177230_c()).kind().name().equals(assembly.kind().name())) {
                if (assembly.kind() != GearTopology.FootKind.PLATE
                        && state.func_177229_b(GearBlock.FACING) != sourceFootFacing) return false;
                if (assembly.kind() == GearTopology.FootKind.WHEEL
                        && ((GearBlock) state.func_177230_c()).sizeClass() != armSize()) return false;
                GearBlock block = (GearBlock) state.func_177230_c();
                if (!block.componentIntact(field_145850_b, block.componentRoot(field_145850_b, member, state))) return false;
            } else {
                return false;
            }
            TileEntity tile = field_145850_b.func_175625_s(member);
            if (!(tile instanceof GearTileEntity) || !field_174879_c.equals(((GearTileEntity) tile).owner)) return false;
            if (!state.func_177229_b(GearBlock.ASSEMBLED)) return false;
        }
        return true;
    }

    /**
     * Rescans and rebinds the assembly around this cell and returns whether an operational
     * assembly results. It runs only when field_72995_K is false, not during a release or blocked
     * transaction, and not with a failed or journalled payload.
     */
    public boolean rebuild() {
        if (field_145850_b == null || field_145850_b.field_72995_K || releasing
                || ArmTransactions.blocked(this)) return false;
        if (failedPayload != null || (payload != null && payload.hasOwnershipJournal())) {
            operational = false;
            lastError = "Attachment snapshot unavailable; original data retained";
            return false;
        }
        // Cancels any countdown, since this call is the rebuild.
        rebuildDelay = -1;
        GearTileEntity existing = loadedController();
        // With stored sections the layout is frozen. The controller only recomputes members and
        // intactness, and a member forwards to it.
        if (existing != null && existing.hasStoredSections()) {
            if (existing != this) return existing.rebuild();
            rebuildMemberCache();
            operational = failedStoredSections == null && cachedMembersIntact();
            retryUnavailable = !operational;
            if (!operational) lastError = "Load every joined arm before extending";
            return operational;
        }
        // Only a loaded extender can be scanned from.
        if (!GearAssembly.loaded(field_145850_b, field_174879_c)
                || !GearAssembly.isExtender(field_145850_b.func_180495_p(field_174879_c))) return false;
        // A plain arm deployed with a payload whose single landing mount points another way keeps
        // its current layout while its members are intact.
        if (assembly != null && assembly.kind() == GearTopology.FootKind.NONE
                && payload != null && payload.materialized() && progress == 1.0
                && payload.singleLandingMount() != null
                && payload.singleLandingMount() != mountDirection && cachedMembersIntact()) {
            if (!operational) lastError = "";
            return true;
        }
        GearAssembly.Scan scan = GearAssembly.scan(field_145850_b, field_174879_c);
        if (!scan.valid()) {
            lastError = scan.error;
            retryUnavailable = scan.temporary;
            // A temporary scan failure keeps the assembly but disables it; a permanent one
            // releases it.
            if (scan.temporary && assembly != null) {
                if (operational) {
                    operational = false;
                    sync();
                }
                return false;
            }
            releaseAssembly();
            return false;
        }
        // The scan names a primary cell, and any other cell hands the rebuild to it.
        if (!field_174879_c.equals(scan.primary)) {
            TileEntity primary = field_145850_b.func_175625_s(scan.primary);
            return primary instanceof GearTileEntity && ((GearTileEntity) primary).rebuild();
        }
        retryUnavailable = false;
        // Cells the new assembly would occupy: each column stepped along mountDirection for the
        // column height, plus the feet for landing gear.
        Set<BlockPos> prospective = new HashSet<>();
        for (BlockPos column : scan.columns) {
            for (int n = 0; n < scan.assembly.columnHeight(); n++) {
                prospective.add(column.func_177967_a(mountDirection, n));
            }
        }
        if (scan.assembly.kind() != GearTopology.FootKind.NONE) {
            for (GearTopology.Cell foot : scan.assembly.feet()) prospective.add(localCell(foot));
        }
        // A cell still owned by another controller that retains a payload blocks the merge, unless
        // that controller is fully deployed and releases successfully.
        for (BlockPos member : prospective) {
            TileEntity raw = field_145850_b.func_175625_s(member);
            if (!(raw instanceof GearTileEntity)) continue;
            GearTileEntity former = ((GearTileEntity) raw).loadedController();
            if (former != null && former != this && former.hasRetainedPayload()
                    && (!former.fullyDeployed() || !former.releaseAssembly())) {
                lastError = "Restore the existing arm attachment before merging its controller";
                return false;
            }
        }
        // A new controller adopts the settings of the first foreign group its feet belong to
        if (assembly == null) for (GearTopology.Cell foot : scan.assembly.feet()) {
            TileEntity raw = field_145850_b.func_175625_s(localCell(foot));
            GearTileEntity former = raw instanceof GearTileEntity
                    ? ((GearTileEntity) raw).loadedController() : null;
            if (former == null || former == this) continue;
            if (!former.fullyDeployed()) {
                lastError = "Deploy the connected group before changing its controller";
                return false;
            }
            // Uses command false for a passive group, so the adopted passive state is not cleared;
            // signal memory is copied only for passive groups.
            configure(former.settings(), !former.couplerPassive);
            couplerPassive = former.couplerPassive;
            if (couplerPassive) {
                signalKnown = former.signalKnown;
                lastSignal = former.lastSignal;
            }
            break;
        }
        boolean genericBefore = assembly != null && assembly.kind() == GearTopology.FootKind.NONE;
        GearMotion.Mode previousMode = mode;
        // Swing arms take their direction from the block's facing until configured, unless already
        // level-rotating, and pick ROTATE or ROTATE_LEVEL from rotatePayload. Other arms are
        // STATIC on a mount block and EXTEND otherwise.
        if (isSwingArmController()) {
            if (mode != GearMotion.Mode.ROTATE_LEVEL && !configured) {
                direction = GearMotion.Direction.valueOf(field_145850_b.func_180495_p(field_174879_c)
                        .func_177229_b(GearBlock.FACING).name());
            }
            mode = rotatePayload ? GearMotion.Mode.ROTATE : GearMotion.Mode.ROTATE_LEVEL;
        } else {
            mode = field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof GearBlock
                    && ((GearBlock) field_145850_b.func_180495_p(field_174879_c).func_177230_c()).kind()
                    == GearBlock.Kind.MOUNT ? GearMotion.Mode.STATIC : GearMotion.Mode.EXTEND;
        }
        EnumFacing scannedFoot = configuredFootFacing == null
                ? scan.footFacing : configuredFootFacing;
        // Unchanged means the same height, kind, foot facing, feet and relative columns. With
        // intact members the assembly is only re-enabled, syncing when it was disabled or the mode
        // changed.
        boolean unchanged = assembly != null
                && assembly.columnHeight() == scan.assembly.columnHeight()
                && assembly.kind() == scan.assembly.kind() && footFacing == scannedFoot
                && assembly.feet().equals(scan.assembly.feet())
                && columns.equals(relativeColumns(scan.columns));
        if (unchanged && cachedMembersIntact()) {
            if (!operational) lastError = "";
            if (!operational || mode != previousMode) {
                operational = true;
                sync();
            }
            return true;
        }
        boolean desiredTarget = deployedTarget;
        if (!unchanged) {
            boolean stationary = progress == 0.0 || progress == 1.0;
            boolean sameColumns = assembly != null
                    && assembly.columnHeight() == scan.assembly.columnHeight()
                    && columns.equals(relativeColumns(scan.columns));
            // Feet may change in place, without a release, when columns and height match and the
            // arm rests with no payload. This covers a track re-mesh, a track collapsing to a
            // plain arm during an extended stroke, or a same-kind foot being formed.
            boolean footRemesh = sameColumns && stationary && payload == null
                    && failedPayload == null && ((assembly.kind() == GearTopology.FootKind.TRACK
                        && (scan.assembly.kind() == GearTopology.FootKind.TRACK
                            || trackExtensionStroke
                            && scan.assembly.kind() == GearTopology.FootKind.NONE))
                        || formingActiveFoot && assembly.kind() != GearTopology.FootKind.NONE
                            && assembly.kind() == scan.assembly.kind());
            // Also handled in place: forming landing feet on a plain arm with the same columns, or
            // forming a track on a single column rooted at this cell from a plain arm or a track
            // stroke.
            if (footRemesh || formingActiveFoot && genericBefore && sameColumns
                    && scan.assembly.kind() != GearTopology.FootKind.NONE
                    || formingActiveTrack && (genericBefore || isExtendedTrackStroke())
                    && scan.assembly.kind() == GearTopology.FootKind.TRACK
                    && scan.columns.size() == 1 && scan.columns.get(0).equals(field_174879_c)) {
                // Feet change in place: unbind only members that drop out of the new layout
                for (BlockPos member : new ArrayList<>(members)) {
                    if (prospective.contains(member) || !GearAssembly.loaded(field_145850_b, member)) continue;
                    TileEntity old = field_145850_b.func_175625_s(member);
                    if (old instanceof GearTileEntity && field_174879_c.equals(((GearTileEntity) old).owner)) {
                        ((GearTileEntity) old).clearBinding();
                    }
                }
                assembly = null;
                GearGeometry.remove(this);
                members.clear();
                owner = null;
            } else {
                // Any other topology change needs every column controller fully deployed. It then
                // releases this assembly and resets progress to 1.0, keeping the target only if
                // the user configured one.
                for (BlockPos column : scan.columns) {
                    TileEntity raw = field_145850_b.func_175625_s(column);
                    if (raw instanceof GearTileEntity && ((GearTileEntity) raw).assembly != null
                            && !((GearTileEntity) raw).fullyDeployed()) {
                        lastError = "Deploy the connected group before changing its topology";
                        return false;
                    }
                }
                if (!releaseAssembly()) return false;
                previousProgress = progress = 1.0;
                deployedTarget = configured ? desiredTarget : true;
            }
        }
        // Other controllers among the new columns are released first; a refusal aborts the
        // rebuild.
        for (BlockPos column : scan.columns) {
            TileEntity raw = field_145850_b.func_175625_s(column);
            if (raw instanceof GearTileEntity && raw != this && ((GearTileEntity) raw).assembly != null
                    && !((GearTileEntity) raw).releaseAssembly()) return false;
        }
        if (isFixedMount()) { deployedTarget = true; previousProgress = progress = 1.0; }
        assembly = scan.assembly;
        // Switching between plain arm and landing gear flips the meaning of power in input, so
        // signal memory is reset.
        if (genericBefore != (assembly.kind() == GearTopology.FootKind.NONE)) {
            signalKnown = false;
        }
        columns.clear();
        columns.addAll(relativeColumns(scan.columns));
        operational = true;
        footFacing = scannedFoot;
        sourceFootFacing = scan.footFacing;
        // Landing gear records the frame of its first foot; plain arms and footless layouts use
        // DOWN.
        sourceFootComponentFrame = scan.assembly.kind() == GearTopology.FootKind.NONE
                || scan.assembly.feet().isEmpty() ? EnumFacing.DOWN
                : ArmFootComponentFrame.frame(field_145850_b, localCell(scan.assembly.feet().get(0)));
        // Binds every member. The controller's hinge, push, rotation and angle settings are copied
        // to the other members, and their own assemblies and registrations are cleared before each
        // is marked ASSEMBLED.
        owner = field_174879_c.func_185334_h();
        rebuildMemberCache();
        lastError = "";
        for (BlockPos member : members) {
            GearTileEntity tile = (GearTileEntity) field_145850_b.func_175625_s(member);
            tile.owner = field_174879_c.func_185334_h();
            if (tile != this) {
                tile.direction = direction; tile.middleHinge = middleHinge;
                tile.hingeMode = hingeMode; tile.configuredKink = configuredKink;
                tile.pushBlocks = pushBlocks; tile.rotatePayload = rotatePayload;
                tile.activeAngle = activeAngle; tile.startAngle = startAngle;
                tile.assembly = null; GearGeometry.remove(tile);
                tile.members.clear(); tile.rebuildDelay = -1;
                tile.retryUnavailable = false; tile.operational = true;
            }
            tile.setAssembled(true);
            tile.sync();
        }
        boxesAt = Double.NaN;
        GearGeometry.register(this);
        ArmSurfaceActivity.discover(this);
        sync();
        notifyTips();
        return true;
    }
    /**
     * Converts absolute roots into offsets from this cell, the form stored in columns.
     */
    private List<BlockPos> relativeColumns(List<BlockPos> roots) {
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos root : roots) result.add(root.func_177973_b(field_174879_c));
        return result;
    }

    /**
     * For each column cell up to the column height, a loaded gear block contributes all its
     * component cells. Other cells are added unless passageFootprint reports them, except the cell
     * at the column root, which is added regardless. Landing gear also adds its feet.
     */
    private void rebuildMemberCache() {
        members.clear();
        if (assembly == null) return;
        for (BlockPos column : columns) {
            for (int i = 0; i < assembly.columnHeight(); i++) {
                BlockPos at = field_174879_c.func_177971_a(column).func_177967_a(mountDirection, i);
                if (field_145850_b != null && GearAssembly.loaded(field_145850_b, at)
                        && field_145850_b.func_180495_p(at).func_177230_c() instanceof GearBlock) {
                    members.addAll(((GearBlock) field_145850_b.func_180495_p(at).func_177230_c())
                            .componentCells(field_145850_b, at));
                } else if (i == 0 || field_145850_b == null
                        || !GearAssembly.passageFootprint(field_145850_b, field_174879_c.func_177971_a(column), at)) {
                    members.add(at);
                }
            }
        }
        if (assembly.kind() != GearTopology.FootKind.NONE) {
            for (GearTopology.Cell foot : assembly.feet()) members.add(localCell(foot));
        }
    }

    /**
     * Unbinds the group so its cells can be rescanned. It refuses when field_72995_K is set, while
     * releasing or blocked, and while sections are stored; an unassembled cell refuses if it
     * retains a payload and otherwise just unbinds. A controller first restores any unmaterialized
     * payload at 1.0. It then resets itself to deployed and gives its settings, passive state and
     * signal memory to each member it owned before unbinding them.
     */
    public boolean releaseAssembly() {
        if (field_145850_b == null || field_145850_b.field_72995_K || releasing
                || ArmTransactions.blocked(this)) return false;
        GearTileEntity root = loadedController();
        if (root != null && root != this) return root.releaseAssembly();
        if (hasStoredSections()) {
            lastError = "Extend the arms before changing their sections or joining";
            return false;
        }
        if (assembly == null) {
            if (hasRetainedPayload()) return false;
            if (owner != null) clearBinding();
            return true;
        }
        try {
            if (payload != null && !payload.materialized()
                    && !payload.restore(this, 1.0)) {
                lastError = "Clear the attachment construction position before dismantling this arm";
                operational = false;
                sync();
                return false;
            }
        } catch (RuntimeException | LinkageError failure) {
            lastError = "Attachment restore failed; original snapshot retained";
            operational = false;
            sync();
            return false;
        }
        if (ArmTransactions.blocked(this)) return false;
        payload = null;
        // Set before members are configured, so rebuild and releaseAssembly refuse re-entry until
        // the loop finishes.
        releasing = true;
        // Captured before the loop, since each member's configure and clearBinding run after the
        // controller has lost its assembly.
        NBTTagCompound retainedSettings = settings();
        boolean retainedPassive = couplerPassive;
        boolean retainedKnown = signalKnown;
        boolean retainedSignal = lastSignal;
        List<BlockPos> former = new ArrayList<>(members);
        assembly = null;
        GearGeometry.remove(this);
        boxesAt = Double.NaN;
        members.clear();
        previousProgress = progress = 1.0;
        deployedTarget = true;
        for (BlockPos member : former) {
            if (!GearAssembly.loaded(field_145850_b, member)) continue;
            TileEntity raw = field_145850_b.func_175625_s(member);
            if (!(raw instanceof GearTileEntity)) continue;
            GearTileEntity tile = (GearTileEntity) raw;
            if (field_174879_c.equals(tile.owner)) {
                tile.configure(retainedSettings, !retainedPassive);
                tile.couplerPassive = retainedPassive;
                if (retainedPassive) {
                    tile.signalKnown = retainedKnown;
                    tile.lastSignal = retainedSignal;
                }
                tile.clearBinding();
                tile.scheduleRebuild();
            }
        }
        owner = null;
        sync();
        releasing = false;
        // The cell now at the column top is asked to rescan, so the remaining blocks can form a
        // new assembly.
        BlockPos newTop = GearAssembly.topOfColumn(field_145850_b, field_174879_c);
        if (newTop != null && !newTop.equals(field_174879_c)) {
            TileEntity raw = field_145850_b.func_175625_s(newTop);
            if (raw instanceof GearTileEntity) ((GearTileEntity) raw).scheduleRebuild();
        }
        return true;
    }

    /**
     * Also re-registers geometry and clears this cell's ASSEMBLED state.
     */
    private void clearBinding() {
        owner = null;
        GearGeometry.register(this);
        setAssembled(false);
        sync();
    }

    /**
     * Writes the block state only when the cell is loaded, holds a GearBlock and the flag differs,
     * passing 2 as the update flag.
     */
    private void setAssembled(boolean assembled) {
        if (!GearAssembly.loaded(field_145850_b, field_174879_c)) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        if (state.func_177230_c() instanceof GearBlock && state.func_177229_b(GearBlock.ASSEMBLED) != assembled) {
            field_145850_b.func_180501_a(field_174879_c, state.func_177226_a(GearBlock.ASSEMBLED, assembled), 2);
        }
    }

    /**
     * User-facing settings, using keys distinct from the saved ones (Trigger rather than
     * GearTrigger). Angles come from startAngle and configuredEndAngle, so an adjustment in
     * progress reports what the user set.
     */
    public NBTTagCompound settings() {
        NBTTagCompound tag = new NBTTagCompound();
        if (landingAnglesVersion >= 0) tag.func_74768_a("LandingAnglesVersion", landingAnglesVersion);
        tag.func_74768_a("ResourceTransfer", resourceTransfer.ordinal()); tag.func_74757_a("ResourceOut", resourceOut);
        tag.func_74768_a("Trigger", triggerMode);
        tag.func_74768_a("FootFacing", footFacing.func_176736_b());
        tag.func_74768_a("Direction", direction.ordinal());
        tag.func_74757_a("Deployed", deployedTarget);
        tag.func_74778_a("Channels", channels.toString());
        tag.func_74757_a("LegacyAnyChannels", legacyAnyChannels);
        tag.func_74757_a("PushBlocks", pushBlocks);
        tag.func_74757_a("RotatePayload", rotatePayload);
        tag.func_74757_a("MiddleHinge", middleHinge);
        tag.func_74768_a("HingeMode", hingeMode.ordinal());
        tag.func_74768_a("KinkDirection", kinkDirection().ordinal());
        tag.func_74757_a("JoinArms", joinEnabled); tag.func_74768_a("JoinRange", joinRange);
        tag.func_74757_a("CarryLoad", carryLoad); tag.func_74768_a("LoadHeight", loadHeight);
        tag.func_74780_a("ActiveAngle", configuredEndAngle());
        tag.func_74780_a("StartAngle", startAngle());
        tag.func_74780_a("ActiveExtension", activeExtension);
        int trackStyle = TrackStyles.style(this);
        if (trackStyle >= 0) tag.func_74768_a("TrackStyle", trackStyle);
        return tag;
    }
    /**
     * The public entry treats every call as a user command.
     */
    public void configure(NBTTagCompound tag) {
        configure(tag, true);
    }

    /**
     * command is false when settings are adopted or handed over, so passive mode is kept and no
     * input runs. Every check that throws comes before the first assignment to a field of this
     * tile, apart from the foot swap undone in its finally block. The settings are then stored,
     * and group fields are copied to other column roots when a group setting or pushing changed.
     */
    private void configure(NBTTagCompound tag, boolean command) {
        if (parkingQuarantine != null || (parkingHoldNeedsGeometry && !validateParkingHoldInstalled())) return;
        // Missing resource keys keep the current values; a change to either is pushed to column
        // roots at the end.
        ArmResource resource = tag.func_74764_b("ResourceTransfer") ? readResource(tag, "ResourceTransfer") : resourceTransfer;
        boolean output = tag.func_74764_b("ResourceOut") ? ArmResource.output(true,
            tag.func_150297_b("ResourceOut", Constants.NBT.TAG_BYTE), tag.func_74771_c("ResourceOut")) : resourceOut;
        boolean resourceChanged = resource != resourceTransfer || output != resourceOut;
        int trigger = tag.func_74762_e("Trigger"), dir = tag.func_74762_e("Direction");
        ChannelList values = ChannelList.parse(tag.func_74779_i("Channels"));
        if (trigger < 0 || trigger > 2 || dir < 0 || dir > 3 || values == null) {
            throw new IllegalArgumentException("Invalid gear settings");
        }
        // Landing gear keeps its angles unless the tag carries version 1. A legacy landing arm
        // that adopts version 1 is measured from a start of 0.
        int incomingLandingVersion = readLandingAngleVersion(tag, false);
        boolean explicitAngles = incomingLandingVersion == 1;
        boolean adoptLegacyLanding = isLandingAssembly() && landingAnglesVersion != 1 && explicitAngles;
        boolean retainLandingAngles = isLandingAssembly() && !explicitAngles;
        int nextLandingVersion = retainLandingAngles ? landingAnglesVersion
                : incomingLandingVersion >= 0 ? incomingLandingVersion : landingAnglesVersion;
        double requestedStart = retainLandingAngles ? startAngle()
                : tag.func_150297_b("StartAngle", Constants.NBT.TAG_DOUBLE)
                        ? tag.func_74769_h("StartAngle") : startAngle();
        // The start must be finite, within -180 to 180 and a multiple of 15: -165 passes, 37.5
        // fails.
        if (!Double.isFinite(requestedStart) || requestedStart < -180.0 || requestedStart > 180.0
                || Math.rint(requestedStart / 15.0) * 15.0 != requestedStart) {
            throw new IllegalArgumentException(
                    "Starting angle must use 15 degree steps within -180 to 180");
        }
        boolean changeStart = requestedStart != (adoptLegacyLanding ? 0.0 : startAngle());
        // Before assembly the start angle is stored directly instead of being driven to
        boolean installStart = changeStart && (assembly == null || releasing);
        if (installStart) changeStart = false;
        // On an assembled arm a new start is a driven adjustment. It needs a fully deployed swing
        // arm with no adjustment already in progress.
        if (changeStart && (!isSwingArmController() || !fullyDeployed() || adjustingStart)) {
            throw new IllegalArgumentException("Return the Rotating Arm to its starting position before changing its start angle");
        }
        double angle = retainLandingAngles ? configuredEndAngle()
                : tag.func_150297_b("ActiveAngle", Constants.NBT.TAG_DOUBLE)
                        ? tag.func_74769_h("ActiveAngle") : configuredEndAngle();
        // Only a changed end angle is step-checked here; the range check comes later.
        if (angle != configuredEndAngle() && Math.rint(angle / 15.0) * 15.0 != angle) throw new IllegalArgumentException("End angle must use 15 degree steps");
        // While adjusting, the end may not change. angle is replaced by activeAngle, so the later
        // assignment keeps the start target in place.
        if (adjustingStart) {
            if (angle != savedEndAngle) {
                throw new IllegalArgumentException("Wait for the starting angle adjustment before changing the end angle");
            }
            angle = activeAngle;
        }
        double extension = tag.func_150297_b("ActiveExtension", Constants.NBT.TAG_DOUBLE)
                ? tag.func_74769_h("ActiveExtension") : activeExtension;
        boolean rotate = tag.func_150297_b("RotatePayload", Constants.NBT.TAG_BYTE) ? tag.func_74767_n("RotatePayload") : rotatePayload;
        boolean push = tag.func_150297_b("PushBlocks", Constants.NBT.TAG_BYTE) ? tag.func_74767_n("PushBlocks") : pushBlocks;
        boolean middle = tag.func_150297_b("MiddleHinge", Constants.NBT.TAG_BYTE)
                ? tag.func_74767_n("MiddleHinge") : middleHinge;
        if ((tag.func_74764_b("HingeMode") && !tag.func_150297_b("HingeMode", Constants.NBT.TAG_INT))
                || (tag.func_74764_b("KinkDirection") && !tag.func_150297_b("KinkDirection", Constants.NBT.TAG_INT))) {
            throw new IllegalArgumentException("Malformed hinge settings");
        }
        ArmHinge.Mode hinge = ArmHinge.readChoice(middle,
                tag.func_150297_b("HingeMode", Constants.NBT.TAG_INT) ? tag.func_74762_e("HingeMode") : null);
        GearMotion.Direction kink = configuredKink;
        // A new kink is recorded when one was already explicit, when it differs from the
        // direction, or when the direction itself changes. Picking the current direction therefore
        // keeps the kink following it.
        if (tag.func_150297_b("KinkDirection", Constants.NBT.TAG_INT)) {
            int value = tag.func_74762_e("KinkDirection");
            if (value < 0 || value > 3) throw new IllegalArgumentException("Invalid kink direction");
            GearMotion.Direction selected = GearMotion.Direction.values()[value];
            if (configuredKink != null || selected != direction || dir != direction.ordinal()) {
                kink = selected;
            }
        }
        // Swing landing gear with explicit angles must keep at least one valid endpoint under the
        // proposed angles, direction, rotation and hinge.
        if (isLandingAssembly() && isSwingArmController() && nextLandingVersion == 1
                && !proposedLandingEndpoints(requestedStart, adjustingStart ? savedEndAngle : angle, dir, rotate, hinge,
                kink == null ? GearMotion.Direction.values()[dir] : kink).valid()) {
            throw new IllegalArgumentException("Choose angles with at least one grid-aligned landing-foot endpoint");
        }
        // A changed hinge or effective kink needs a fully deployed swing arm at a physical start
        // of 0 with no adjustment in progress.
        boolean hingeChanged = hinge != hingeMode
                || (kink == null ? direction : kink) != kinkDirection();
        if (hingeChanged && assembly != null && (!isSwingArmController() || !fullyDeployed()
                || physicalStartAngle() != 0.0 || adjustingStart)) {
            throw new IllegalArgumentException("Return the Rotating Arm to a zero-degree Start before changing its hinge");
        }
        boolean pushChanged = push != pushBlocks;
        // Pushing may change only at an endpoint and with no unmaterialized payload.
        if (push != pushBlocks && (progress != 0.0 && progress != 1.0
                || payload != null && !payload.materialized())) {
            throw new IllegalArgumentException("Return to rest before changing pushing");
        }
        boolean join = tag.func_150297_b("JoinArms", Constants.NBT.TAG_BYTE) ? tag.func_74767_n("JoinArms") : joinEnabled;
        boolean load = tag.func_150297_b("CarryLoad", Constants.NBT.TAG_BYTE) ? tag.func_74767_n("CarryLoad") : carryLoad;
        int range = tag.func_150297_b("JoinRange", Constants.NBT.TAG_INT) ? tag.func_74762_e("JoinRange") : joinRange;
        int height = tag.func_150297_b("LoadHeight", Constants.NBT.TAG_INT) ? tag.func_74762_e("LoadHeight") : loadHeight;
        if (range < 1 || range > 32 || height < 1 || height > 32) throw new IllegalArgumentException("Platform ranges must be from 1 to 32 blocks");
        if (load && !canCarryLoad()) throw new IllegalArgumentException("Carry load requires a vertically moving Extender Arm");
        // FootFacing is read through func_176731_b, then separately rejected when it is outside 0
        // to 3.
        EnumFacing requestedFoot = tag.func_150297_b("FootFacing", Constants.NBT.TAG_INT)
                ? EnumFacing.func_176731_b(tag.func_74762_e("FootFacing")) : footFacing;
        if (tag.func_150297_b("FootFacing", Constants.NBT.TAG_INT)
                && (tag.func_74762_e("FootFacing") < 0 || tag.func_74762_e("FootFacing") > 3)) {
            throw new IllegalArgumentException("Invalid landing foot direction");
        }
        boolean changeFoot = requestedFoot != footFacing;
        // Changing the foot of an assembled arm needs a configurable foot and full deployment.
        if (changeFoot && assembly != null && (!canConfigureFootFacing() || !fullyDeployed())) {
            throw new IllegalArgumentException("Deploy the landing gear assembly before changing its direction");
        }
        // Outside a VehicleWorld the new facing is tried on the collision boxes at the current
        // progress. Any foreign overlap refuses it, and the finally block restores footFacing.
        if (changeFoot && assembly != null && field_145850_b != null && !(field_145850_b instanceof VehicleWorld)) {
            EnumFacing previousFoot = footFacing;
            footFacing = requestedFoot;
            try {
                for (AxisAlignedBB box : GearGeometry.computeBoxes(this, progress)) {
                    if (!GearGeometry.foreign(field_145850_b, this, box.func_186664_h(0.0001)).isEmpty()) {
                        throw new IllegalArgumentException("The selected landing foot direction is obstructed");
                    }
                }
            } finally {
                footFacing = previousFoot;
            }
        }
        // Group settings shared by joined arms may change only when fully deployed.
        boolean groupChanged = nextLandingVersion != landingAnglesVersion
                || hingeChanged || join != joinEnabled || range != joinRange
                || load != carryLoad || height != loadHeight || angle != activeAngle
                || rotate != rotatePayload || dir != direction.ordinal();
        if (groupChanged && !fullyDeployed()) throw new IllegalArgumentException("Extend fully before changing joined platform settings");
        if (!Double.isFinite(angle) || angle < -180.0 || angle > 180.0 || !Double.isFinite(extension) || extension < -8.0 || extension > 8.0) throw new IllegalArgumentException("Arm stroke is out of range");
        if ((dir != direction.ordinal() || angle != activeAngle || rotate != rotatePayload) && !fullyDeployed()) throw new IllegalArgumentException("Deploy fully before changing the fold direction");
        if (tag.func_150297_b("TrackStyle", Constants.NBT.TAG_INT)) {
            if (assembly != null && !fullyDeployed()
                    && TrackStyles.style(this) != tag.func_74762_e("TrackStyle")) {
                throw new IllegalArgumentException("Deploy fully before changing track style");
            }
            TrackStyles.apply(this, tag.func_74762_e("TrackStyle"));
        }
        // Any effective change counts as a command, and only a command clears coupler passive
        // mode.
        boolean commandChanged = hingeChanged || changeFoot || triggerMode != trigger
                || !channels.equals(values) || dir != direction.ordinal()
                || push != pushBlocks || join != joinEnabled || range != joinRange
                || load != carryLoad || height != loadHeight || rotate != rotatePayload
                || angle != activeAngle || extension != activeExtension
                || requestedStart != startAngle()
                || (tag.func_150297_b("LegacyAnyChannels", Constants.NBT.TAG_BYTE)
                        && legacyAnyChannels != tag.func_74767_n("LegacyAnyChannels"))
                || (trigger == 0 && deployedTarget != (isFixedMount()
                        || tag.func_74767_n("Deployed")));
        if (command && commandChanged) clearCouplerPassive();
        // Assignments start here. A legacy landing arm adopting explicit angles starts from 0, and
        // an unassembled or releasing arm takes the new start directly.
        if (adoptLegacyLanding) startAngle = 0.0;
        if (installStart) startAngle = requestedStart;
        landingAnglesVersion = nextLandingVersion;
        if (changeFoot) configuredFootFacing = footFacing = requestedFoot;
        // A new trigger, channel list or legacy flag forgets the last signal, so input re-reads
        // it.
        if (triggerMode != trigger || !channels.equals(values)) signalKnown = false;
        if (tag.func_150297_b("LegacyAnyChannels", Constants.NBT.TAG_BYTE)
                && legacyAnyChannels != tag.func_74767_n("LegacyAnyChannels")) {
            legacyAnyChannels = tag.func_74767_n("LegacyAnyChannels");
            signalKnown = false;
        }
        releaseParkingHold();
        configured = true;
        middleHinge = middle;
        hingeMode = hinge;
        configuredKink = kink;
        pushBlocks = push;
        resourceTransfer = resource; resourceOut = output;
        joinEnabled = join; joinRange = range; carryLoad = load; loadHeight = height;
        rotatePayload = rotate; activeAngle = angle; activeExtension = extension;
        // Starts an adjustment: the end is parked in savedEndAngle, activeAngle takes the
        // requested start, and the target becomes retract. The arm is thus driven to the new start
        // before finishStartAdjustment installs it.
        if (changeStart) {
            savedEndAngle = angle;
            activeAngle = requestedStart;
            adjustingStart = true;
        }
        if (isSwingArmController()) mode = rotate ? GearMotion.Mode.ROTATE : GearMotion.Mode.ROTATE_LEVEL;
        triggerMode = trigger; channels = values; direction = GearMotion.Direction.values()[dir];
        boxesAt = Double.NaN;
        // With trigger 0 the tag's Deployed flag sets the target; a start adjustment then
        // overrides it.
        if (triggerMode == 0) deployedTarget = isFixedMount() || tag.func_74767_n("Deployed");
        if (changeStart) deployedTarget = false;
        // Commands read redstone at once, so a new trigger takes effect within this call.
        if (command) input();
        sync();
        if (field_145850_b != null) LandingGearCovers.refresh(field_145850_b, field_174879_c);
        // Only other column roots are updated here, not every member; a group change then
        // schedules a rebuild of this controller.
        if ((groupChanged || pushChanged) && field_145850_b != null && !field_145850_b.field_72995_K) {
            for (BlockPos column : new ArrayList<>(columns)) {
                TileEntity raw = field_145850_b.func_175625_s(field_174879_c.func_177971_a(column));
                if (!(raw instanceof GearTileEntity) || raw == this) continue;
                GearTileEntity member = (GearTileEntity) raw;
                member.joinEnabled = join; member.joinRange = range;
                member.carryLoad = load; member.loadHeight = height;
                member.direction = direction; member.middleHinge = middleHinge;
                member.hingeMode = hingeMode; member.configuredKink = configuredKink;
                member.pushBlocks = pushBlocks; member.rotatePayload = rotatePayload;
                member.activeAngle = activeAngle; member.startAngle = startAngle;
                member.landingAnglesVersion = landingAnglesVersion;
                member.activeExtension = activeExtension; member.mode = mode;
                member.sync();
            }
            if (groupChanged) scheduleRebuild();
        }
        // On a WorldServer, a resource change updates the column roots this controller owns, then
        // notifies neighbours of each loaded column root and of its tip.
        if (resourceChanged && field_145850_b instanceof WorldServer) {
            for (BlockPos column : columns) {
                BlockPos at = field_174879_c.func_177971_a(column); if (!GearAssembly.loaded(field_145850_b, at)) continue;
                TileEntity raw = field_145850_b.func_175625_s(at);
                if (raw instanceof GearTileEntity && raw != this && field_174879_c.equals(((GearTileEntity) raw).owner)) {
                    GearTileEntity member = (GearTileEntity) raw;
                    member.resourceTransfer = resource;
                    member.resourceOut = output;
                    member.sync();
                }
                field_145850_b.func_175685_c(at, field_145850_b.func_180495_p(at).func_177230_c(), false);
                notifyTip(at);
            }
        }
    }
    /**
     * Only a controller in a WorldServer that transfers resources on a plain arm notifies tips,
     * one for each column.
     */
    private void notifyTips() {
        if (!(field_145850_b instanceof WorldServer) || owner == null || !owner.equals(field_174879_c)
                || resourceTransfer == ArmResource.DISABLED
                || assembly == null || !canTransferResources()) return;
        for (BlockPos column : new ArrayList<>(columns)) notifyTip(field_174879_c.func_177971_a(column));
    }

    /**
     * Tests the cell's unit box, adjusted by func_186664_h(0.001), against the geometry boxes at
     * the current progress.
     */
    public boolean occupiesNow(BlockPos cell) {
        if (assembly == null || field_145850_b == null) return false;
        AxisAlignedBB inside = new AxisAlignedBB(cell).func_186664_h(0.001);
        for (AxisAlignedBB box : GearGeometry.boxes(this, progress)) {
            if (box.func_72326_a(inside)) return true;
        }
        return false;
    }

    /**
     * The tip is columnHeight - 1 cells from base along mountDirection, so a height 1 column
     * notifies base itself and height 4 notifies the cell three steps away.
     */
    void notifyTip(BlockPos base) {
        if (field_145850_b == null || assembly == null) return;
        BlockPos tip = base.func_177967_a(mountDirection(), Math.max(0, assembly.columnHeight() - 1));
        if (GearAssembly.loaded(field_145850_b, tip)) {
            field_145850_b.func_175685_c(tip, field_145850_b.func_180495_p(tip).func_177230_c(), false);
        }
    }
    /**
     * Common after-change step. It refreshes the surface endpoint and activity, drops cached
     * poses, re-registers geometry when a payload is carried and marks the tile dirty. When
     * field_72995_K is false and the cell is loaded, it also bumps motionRevision and calls
     * func_184138_a with the unchanged state and flag 2.
     */
    public void sync() {
        rememberSurfaceEndpoint();
        ArmSurfaceActivity.refresh(this);
        clearPoses();
        if (payload != null) GearGeometry.register(this);
        func_70296_d();
        if (field_145850_b == null || field_145850_b.field_72995_K
                || !GearAssembly.loaded(field_145850_b, field_174879_c)) return;
        // Each such sync bumps the revision, so acceptMotion refuses any update that still carries
        // an earlier one.
        motionRevision++;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        field_145850_b.func_184138_a(field_174879_c, state, state, 2);
    }

    /**
     * A quarantine is written back key for key, and a pending parking hold writes the parked tag
     * overlaid with current data. Only otherwise are the base data and own data written.
     */
    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        if (parkingQuarantine != null) return exactInto(tag, parkingQuarantine);
        if (parkingOriginal != null) return exactInto(tag, currentData(parkingOriginal));
        super.func_189515_b(tag);
        return writeOwnData(tag);
    }

    /**
     * Requires the parked tag's id to match this tile's registered id. The copy loses every key
     * the current state might omit, so stale values cannot survive, and it takes this cell's
     * coordinates before writeOwnData fills it.
     */
    public NBTTagCompound currentData(NBTTagCompound original) {
        if (parkingQuarantine != null) return parkingQuarantine.func_74737_b();
        ResourceLocation expected = TileEntity.func_190559_a(GearTileEntity.class);
        if (original == null || expected == null
                || !expected.toString().equals(original.func_74779_i("id"))) {
            throw new IllegalArgumentException("Original arm identity unavailable");
        }
        NBTTagCompound result = original.func_74737_b();
        for (String key : new String[] {"GearParkingHold", "GearCouplerPassive",
                "ArmOperatorMost", "ArmOperatorLeast", "ArmStoredSections", "ArmPayload",
                "TaxiArm", "ArmJoinEnabled", "ArmJoinRange", "ArmCarryLoad", "ArmLoadHeight",
                "TrackRetractingStroke", "ArmRetractingStroke", "GearOwnerOffset", "GearHeight",
                "GearKind", "GearFootFacing", "GearSourceFootFacing", "GearFeet",
                "GearTrackContact"}) {
            result.func_82580_o(key);
        }
        result.func_74768_a("x", field_174879_c.func_177958_n());
        result.func_74768_a("y", field_174879_c.func_177956_o());
        result.func_74768_a("z", field_174879_c.func_177952_p());
        return writeOwnData(result);
    }

    /**
     * Pose subset for motion sync: revision, blocked, target, signal memory and progress, plus
     * surface departure only mid-stroke when it is marked for saving.
     */
    public NBTTagCompound currentPoseData() {
        NBTTagCompound tag = new NBTTagCompound();
        if (couplerPassive) tag.func_74757_a("GearCouplerPassive", true);
        if (parkingHold) tag.func_74757_a("GearParkingHold", true);
        tag.func_74768_a("GearRevision", motionRevision);
        tag.func_74757_a("GearBlocked", motionBlocked);
        tag.func_74757_a("GearTargetDeployed", deployedTarget);
        tag.func_74757_a("GearSignalKnown", signalKnown);
        tag.func_74757_a("GearLastSignal", lastSignal);
        tag.func_74780_a("GearProgress", progress);
        rememberSurfaceEndpoint();
        if (surfaceDepartureSaved && progress > 0.0 && progress < 1.0) {
            tag.func_74757_a("SurfaceDepartureActive", surfaceDepartureActive);
        }
        return tag;
    }

    /**
     * Each optional key is removed when its value is the default, because currentData passes an
     * older tag in and a left-over value would otherwise survive.
     */
    private NBTTagCompound writeOwnData(NBTTagCompound tag) {
        if (componentFrameExplicit) {
            tag.func_74778_a("ArmFootComponentFrame", componentFrame.name());
        } else {
            ArmFootComponentFrame.write(tag, componentFrame);
        }
        if (assembly == null || assembly.kind() == GearTopology.FootKind.NONE
                || sourceFootComponentFrame == EnumFacing.DOWN) {
            tag.func_82580_o("GearSourceFootComponentFrame");
        } else {
            tag.func_74778_a("GearSourceFootComponentFrame", sourceFootComponentFrame.name());
        }
        if (couplerPassive) tag.func_74757_a("GearCouplerPassive", true);
        else tag.func_82580_o("GearCouplerPassive");
        if (parkingHold) tag.func_74757_a("GearParkingHold", true);
        else tag.func_82580_o("GearParkingHold");
        if (operator != null) tag.func_186854_a("ArmOperator", operator);
        if (failedStoredSections != null) {
            tag.func_74782_a("ArmStoredSections", failedStoredSections.func_74737_b());
        } else if (storedSections != null) {
            tag.func_74782_a("ArmStoredSections", storedSections.write());
        }
        if (failedPayload != null) tag.func_74782_a("ArmPayload", failedPayload.func_74737_b());
        else if (payload != null) tag.func_74782_a("ArmPayload", payload.write());
        if (taxiState != null) tag.func_74782_a("TaxiArm", taxiState.func_74737_b());
        if (resourceOut) tag.func_74757_a("ArmResourceOut", true); else tag.func_82580_o("ArmResourceOut");
        if (resourceTransfer != ArmResource.DISABLED) tag.func_74768_a("ArmResourceTransfer", resourceTransfer.ordinal());
        else tag.func_82580_o("ArmResourceTransfer");
        tag.func_74768_a("GearRevision", motionRevision);
        if (configuredFootFacing != null) tag.func_74768_a("ArmFootFacing", configuredFootFacing.func_176736_b());
        else tag.func_82580_o("ArmFootFacing");
        // Join keys are written only when they were present on load or differ from the defaults:
        // off, 32, off and 1.
        if (joinedSettingsPresent || joinEnabled || carryLoad || joinRange != 32 || loadHeight != 1) {
            tag.func_74757_a("ArmJoinEnabled", joinEnabled);
            tag.func_74768_a("ArmJoinRange", joinRange);
            tag.func_74757_a("ArmCarryLoad", carryLoad);
            tag.func_74768_a("ArmLoadHeight", loadHeight);
        }
        if (landingAnglesVersion >= 0) {
            tag.func_74768_a("ArmLandingAnglesVersion", landingAnglesVersion);
        } else {
            tag.func_82580_o("ArmLandingAnglesVersion");
        }
        tag.func_74757_a("TrackExtensionStroke", trackExtensionStroke);
        if (trackRetractingStroke) tag.func_74757_a("TrackRetractingStroke", true);
        if (armRetractingStroke) tag.func_74757_a("ArmRetractingStroke", true);
        tag.func_74778_a("ArmMountDirection", mountDirection.name());
        if (pushBlocks) tag.func_74757_a("ArmPushBlocks", true); else tag.func_82580_o("ArmPushBlocks");
        tag.func_74757_a("ArmRotatePayload", rotatePayload);
        if (middleHinge) tag.func_74757_a("ArmMiddleHinge", true);
        else tag.func_82580_o("ArmMiddleHinge");
        // Only DOUBLE is saved as an ordinal; for other modes readHinge passes a null mode to
        // ArmHinge.readSaved.
        if (hingeMode == ArmHinge.Mode.DOUBLE) {
            tag.func_74768_a("ArmHingeMode", hingeMode.ordinal());
        } else {
            tag.func_82580_o("ArmHingeMode");
        }
        if (configuredKink != null) {
            tag.func_74778_a("ArmKinkDirection", configuredKink.name());
        } else {
            tag.func_82580_o("ArmKinkDirection");
        }
        tag.func_74780_a("ArmActiveAngle", activeAngle);
        if (startAngle != 0.0) {
            tag.func_74780_a("ArmStartAngle", startAngle);
        } else {
            tag.func_82580_o("ArmStartAngle");
        }
        if (adjustingStart) {
            tag.func_74757_a("ArmAdjustingStart", true);
            tag.func_74780_a("ArmSavedEndAngle", savedEndAngle);
        } else {
            tag.func_82580_o("ArmAdjustingStart");
            tag.func_82580_o("ArmSavedEndAngle");
        }
        tag.func_74780_a("ArmActiveExtension", activeExtension);
        // Owner is stored as a func_177986_g-packed offset from this cell.
        if (owner != null) tag.func_74772_a("GearOwnerOffset", owner.func_177973_b(field_174879_c).func_177986_g());
        tag.func_74768_a("GearTrigger", triggerMode); tag.func_74778_a("GearChannels", channels.toString());
        NBTTagList columnList = new NBTTagList();
        // An empty column list writes one field_177992_a entry.
        for (BlockPos column : columns.isEmpty() ? Collections.singletonList(BlockPos.field_177992_a) : columns) {
            columnList.func_74742_a(new NBTTagIntArray(new int[] {column.func_177958_n(), column.func_177956_o(),
                    column.func_177952_p()}));
        }
        tag.func_74782_a("GearColumns", columnList);
        tag.func_74757_a("GearConfigured", configured); tag.func_74757_a("GearBlocked", motionBlocked);
        tag.func_74778_a("GearError", lastError == null ? "" : lastError);
        tag.func_74778_a("GearMode", mode.name());
        tag.func_74778_a("GearDirection", direction.name());
        tag.func_74757_a("GearTargetDeployed", deployedTarget);
        tag.func_74757_a("GearSignalKnown", signalKnown);
        tag.func_74757_a("GearLastSignal", lastSignal);
        tag.func_74757_a("GearLegacyAnyChannels", legacyAnyChannels);
        tag.func_74780_a("GearProgress", progress);
        rememberSurfaceEndpoint();
        if (surfaceDepartureSaved && progress > 0.0 && progress < 1.0) {
            tag.func_74757_a("SurfaceDepartureActive", surfaceDepartureActive);
        } else {
            tag.func_82580_o("SurfaceDepartureActive");
        }
        tag.func_74757_a("GearOperational", operational);
        tag.func_74757_a("GearController", assembly != null);
        if (assembly != null) {
            tag.func_74768_a("GearHeight", assembly.columnHeight());
            tag.func_74778_a("GearKind", assembly.kind().name());
            tag.func_74768_a("GearFootFacing", footFacing.func_176736_b());
            if (assembly.kind() == GearTopology.FootKind.NONE || !sourceFootFacingExplicit
                    && sourceFootFacing == footFacing) {
                tag.func_82580_o("GearSourceFootFacing");
            } else {
                tag.func_74768_a("GearSourceFootFacing", sourceFootFacing.func_176736_b());
            }
            NBTTagList feet = new NBTTagList();
            for (GearTopology.Cell foot : assembly.feet()) {
                feet.func_74742_a(new NBTTagIntArray(new int[] {foot.x, foot.y, foot.z}));
            }
            tag.func_74782_a("GearFeet", feet);
            // The anchor foot is written only when its x or z is non-zero.
            GearTopology.Cell contact = assembly.anchorFoot();
            if (contact.x == 0 && contact.z == 0) tag.func_82580_o("GearTrackContact");
            else tag.func_74783_a("GearTrackContact", new int[]{contact.x, contact.y, contact.z});
        }
        return tag;
    }

    /**
     * Rejects wrong-typed hinge or kink keys and unknown kink names, since Enum.valueOf throws
     * IllegalArgumentException for them. ArmHinge.readSaved then picks the mode from
     * ArmMiddleHinge and the optional ordinal.
     */
    private static ArmHinge.Mode readHinge(NBTTagCompound tag) {
        if ((tag.func_74764_b("ArmHingeMode") && !tag.func_150297_b("ArmHingeMode", Constants.NBT.TAG_INT))
                || (tag.func_74764_b("ArmKinkDirection")
                && !tag.func_150297_b("ArmKinkDirection", Constants.NBT.TAG_STRING))) {
            throw new IllegalArgumentException("Malformed saved hinge settings");
        }
        if (tag.func_150297_b("ArmKinkDirection", Constants.NBT.TAG_STRING)) {
            GearMotion.Direction.valueOf(tag.func_74779_i("ArmKinkDirection"));
        }
        return ArmHinge.readSaved(tag.func_74767_n("ArmMiddleHinge"),
                tag.func_150297_b("ArmHingeMode", Constants.NBT.TAG_INT)
                        ? tag.func_74762_e("ArmHingeMode") : null);
    }

    /**
     * Refuses every tag while quarantined. A hinge or landing-version read that throws, an invalid
     * component frame or a malformed passive flag is refused: a tile holding a payload, stored
     * sections or taxi data keeps them and reports the error, and any other tile quarantines the
     * incoming tag. Tags without a parking key are read directly; a parking envelope is validated,
     * read and checked, and on failure the earlier state is reloaded or the tag quarantined.
     */
    @Override
    public void func_145839_a(NBTTagCompound tag) {
        if (parkingQuarantine != null) {
            lastError = "Incoming arm snapshot refused; retained parking recovery requires replacement";
            return;
        }
        try {
            readHinge(tag);
            readLandingAngleVersion(tag, true);
        } catch (IllegalArgumentException invalid) {
            if (payload != null || storedSections != null || taxiState != null) {
                lastError = "Incoming hinge settings refused; prior ownership retained";
            } else quarantineParking(tag);
            return;
        }
        if (!ArmFootComponentFrame.valid(tag)) {
            if (payload != null || storedSections != null || taxiState != null) {
                lastError = "Incoming component frame refused; prior ownership retained";
            } else {
                quarantineParking(tag);
            }
            return;
        }
        // The passive flag must be a byte of 0 or 1 when present.
        if (tag.func_74764_b("GearCouplerPassive") && (
                !tag.func_150297_b("GearCouplerPassive", Constants.NBT.TAG_BYTE)
                || tag.func_74771_c("GearCouplerPassive") < 0 || tag.func_74771_c("GearCouplerPassive") > 1)) {
            if (payload != null || storedSections != null || taxiState != null) {
                lastError = "Incoming passive arm state refused; prior ownership retained";
            } else quarantineParking(tag);
            return;
        }
        // A tag without a parking key clears all parking state before the read.
        boolean heldIncoming = tag.func_74764_b("GearParkingHold");
        if (!heldIncoming) {
            parkingHold = false;
            parkingHoldNeedsGeometry = false;
            parkingSignalBaseline = false;
            parkingOriginal = null;
            parkingQuarantine = null;
            readGearData(tag);
            return;
        }
        // Snapshot the current state so a rejected parking envelope can be rolled back
        NBTTagCompound previous = payload == null && storedSections == null && parkingQuarantine == null
                ? null : func_189515_b(new NBTTagCompound());
        // Kept as the original so a refusal can quarantine exactly what arrived.
        NBTTagCompound original = tag.func_74737_b();
        try {
            if (!tag.func_150297_b("GearParkingHold", Constants.NBT.TAG_BYTE)) {
                throw new IllegalArgumentException("Invalid parking hold type");
            }
            if (tag.func_74767_n("GearParkingHold")) {
                // A held envelope must carry typed progress, revision, target, controller and
                // operational flags, the last two set true, a mode, and compound sections if any
                // are present.
                if (!tag.func_150297_b("GearProgress", Constants.NBT.TAG_DOUBLE)
                        || !tag.func_150297_b("GearRevision", Constants.NBT.TAG_INT)
                        || !tag.func_150297_b("GearTargetDeployed", Constants.NBT.TAG_BYTE)
                        || !tag.func_150297_b("GearController", Constants.NBT.TAG_BYTE)
                        || !tag.func_74767_n("GearController")
                        || !tag.func_150297_b("GearOperational", Constants.NBT.TAG_BYTE)
                        || !tag.func_74767_n("GearOperational")
                        || !tag.func_150297_b("GearMode", Constants.NBT.TAG_STRING)
                        || tag.func_74764_b("ArmStoredSections")
                        && !tag.func_150297_b("ArmStoredSections", Constants.NBT.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Incomplete parking hold envelope");
                }
            }
            parkingQuarantine = null;
            parkingHold = false;
            readGearData(tag);
            // After the read, the hold is accepted only for an operational, non-static plain arm
            // with a payload free of journals. It also needs no failed snapshot, taxi data or
            // adjustment, and a saved progress within 0 to 1. The geometry check is deferred to
            // validateParkingHoldInstalled.
            if (tag.func_74767_n("GearParkingHold")) {
                if (!operational || mode == GearMotion.Mode.STATIC || assembly == null
                        || assembly.kind() != GearTopology.FootKind.NONE
                        || payload == null || payload.hasOwnershipJournal() || hasFailedArmSnapshot()
                        || taxiState != null || adjustingStart
                        || !Double.isFinite(tag.func_74769_h("GearProgress"))
                        || tag.func_74769_h("GearProgress") < 0.0
                        || tag.func_74769_h("GearProgress") > 1.0) {
                    throw new IllegalArgumentException("Incompatible parking hold");
                }
                parkingHold = true;
                parkingHoldNeedsGeometry = true;
                parkingOriginal = original;
                parkingSignalBaseline = true;
                previousProgress = progress;
            } else {
                parkingOriginal = null;
                parkingHoldNeedsGeometry = false;
                parkingSignalBaseline = false;
            }
        } catch (RuntimeException | LinkageError failure) {
            // On failure, a tile that held data reloads its own earlier save, and an empty tile
            // quarantines the refused tag.
            if (previous != null) {
                parkingQuarantine = null;
                parkingHold = false;
                parkingOriginal = null;
                parkingHoldNeedsGeometry = false;
                func_145839_a(previous);
                lastError = "Incoming parking snapshot refused; prior owned attachment retained";
            } else quarantineParking(original);
        }
    }

    /**
     * Reads every saved field with bounds. Unreadable payloads and sections are kept as raw NBT,
     * ranges are clamped, and unknown enum names fall back to defaults. The controller topology is
     * restored only when GearTopology validates it and every foot parses. Invalid taxi data or any
     * failed snapshot leaves the arm disabled. When field_72995_K is set, geometry is marked
     * pending and the proxy is told the previous payload.
     */
    private void readGearData(NBTTagCompound tag) {
        ArmPayload previousVisualPayload = payload;
        // Authorization is told a read is starting before any field changes.
        WorldActionAuthorization.reading(this);
        super.func_145839_a(tag);
        storedSections = null;
        failedStoredSections = null;
        if (tag.func_150297_b("ArmStoredSections", Constants.NBT.TAG_COMPOUND)) {
            try {
                storedSections = ArmStoredSections.read(tag.func_74775_l("ArmStoredSections"));
            } catch (RuntimeException | LinkageError invalid) {
                failedStoredSections = tag.func_74775_l("ArmStoredSections").func_74737_b();
            }
        }
        clearPoses();
        operator = tag.func_186855_b("ArmOperator") ? tag.func_186857_a("ArmOperator") : null;
        payload = null;
        failedPayload = null;
        if (tag.func_150297_b("ArmPayload", Constants.NBT.TAG_COMPOUND)) {
            try {
                payload = ArmPayload.read(tag.func_74775_l("ArmPayload"));
            } catch (RuntimeException | LinkageError failure) {
                failedPayload = tag.func_74775_l("ArmPayload").func_74737_b();
            }
        }
        motionRevision = tag.func_74762_e("GearRevision");
        // Every real tick is newer than this, so the first update after a read is accepted when
        // its revision matches.
        lastMotionTick = Long.MIN_VALUE;
        mountDirection = parseEnum(EnumFacing.class, tag.func_74779_i("ArmMountDirection"), EnumFacing.DOWN);
        componentFrame = tag.func_150297_b("ArmFootComponentFrame", Constants.NBT.TAG_STRING)
                ? EnumFacing.valueOf(tag.func_74779_i("ArmFootComponentFrame")) : EnumFacing.DOWN;
        componentFrameExplicit = tag.func_150297_b("ArmFootComponentFrame", Constants.NBT.TAG_STRING);
        sourceFootComponentFrame = tag.func_150297_b("GearSourceFootComponentFrame", Constants.NBT.TAG_STRING)
                ? EnumFacing.valueOf(tag.func_74779_i("GearSourceFootComponentFrame")) : EnumFacing.DOWN;
        configuredFootFacing = tag.func_150297_b("ArmFootFacing", Constants.NBT.TAG_INT)
                ? EnumFacing.func_176731_b(tag.func_74762_e("ArmFootFacing")) : null;
        resourceTransfer = readResource(tag, "ArmResourceTransfer");
        resourceOut = ArmResource.output(tag.func_74764_b("ArmResourceOut"),
                tag.func_150297_b("ArmResourceOut", Constants.NBT.TAG_BYTE),
                tag.func_74771_c("ArmResourceOut"));
        joinedSettingsPresent = tag.func_74764_b("ArmJoinEnabled") || tag.func_74764_b("ArmJoinRange")
                || tag.func_74764_b("ArmCarryLoad") || tag.func_74764_b("ArmLoadHeight");
        joinEnabled = tag.func_74767_n("ArmJoinEnabled");
        joinRange = tag.func_150297_b("ArmJoinRange", Constants.NBT.TAG_INT)
                ? Math.max(1, Math.min(32, tag.func_74762_e("ArmJoinRange"))) : 32;
        carryLoad = tag.func_74767_n("ArmCarryLoad");
        loadHeight = tag.func_150297_b("ArmLoadHeight", Constants.NBT.TAG_INT)
                ? Math.max(1, Math.min(32, tag.func_74762_e("ArmLoadHeight"))) : 1;
        middleHinge = tag.func_74767_n("ArmMiddleHinge");
        hingeMode = readHinge(tag);
        configuredKink = tag.func_150297_b("ArmKinkDirection", Constants.NBT.TAG_STRING)
                ? GearMotion.Direction.valueOf(tag.func_74779_i("ArmKinkDirection")) : null;
        pushBlocks = tag.func_74767_n("ArmPushBlocks");
        rotatePayload = tag.func_74767_n("ArmRotatePayload");
        trackExtensionStroke = tag.func_74767_n("TrackExtensionStroke");
        trackRetractingStroke = tag.func_74767_n("TrackRetractingStroke");
        armRetractingStroke = tag.func_74767_n("ArmRetractingStroke");
        landingAnglesVersion = readLandingAngleVersion(tag, true);
        startAngle = tag.func_150297_b("ArmStartAngle", Constants.NBT.TAG_DOUBLE)
                ? tag.func_74769_h("ArmStartAngle") : 0.0;
        adjustingStart = tag.func_74767_n("ArmAdjustingStart");
        savedEndAngle = tag.func_74769_h("ArmSavedEndAngle");
        // A start outside -180 to 180, or a bad saved end during an adjustment, throws here;
        // activeAngle and activeExtension below are clamped instead.
        if (!Double.isFinite(startAngle) || Math.abs(startAngle) > 180.0
                || adjustingStart && (!Double.isFinite(savedEndAngle)
                        || Math.abs(savedEndAngle) > 180.0)) {
            throw new IllegalArgumentException("Invalid saved rotating-arm endpoints");
        }
        activeAngle = tag.func_150297_b("ArmActiveAngle", Constants.NBT.TAG_DOUBLE)
                && Double.isFinite(tag.func_74769_h("ArmActiveAngle"))
                ? Math.max(-180.0, Math.min(180.0, tag.func_74769_h("ArmActiveAngle")))
                : 90.0;
        activeExtension = tag.func_150297_b("ArmActiveExtension", Constants.NBT.TAG_DOUBLE)
                && Double.isFinite(tag.func_74769_h("ArmActiveExtension"))
                ? Math.max(-8.0, Math.min(8.0, tag.func_74769_h("ArmActiveExtension"))) : 1.0;
        configured = tag.func_74767_n("GearConfigured");
        motionBlocked = tag.func_74767_n("GearBlocked");
        lastError = tag.func_74779_i("GearError");
        // Error text is capped at 512 characters.
        if (lastError.length() > 512) lastError = lastError.substring(0, 512);
        boxesAt = Double.NaN;
        owner = tag.func_150297_b("GearOwnerOffset", Constants.NBT.TAG_LONG)
                ? field_174879_c.func_177971_a(BlockPos.func_177969_a(tag.func_74763_f("GearOwnerOffset"))) : null;
        triggerMode = Math.max(0, Math.min(2, tag.func_74762_e("GearTrigger")));
        ChannelList read = ChannelList.parse(tag.func_74779_i("GearChannels"));
        channels = read == null ? ChannelList.EMPTY : read;
        columns.clear();
        NBTTagList columnList = tag.func_150295_c("GearColumns", Constants.NBT.TAG_INT_ARRAY);
        // At most 64 column entries are read, and each is kept only with three coordinates within
        // plus or minus 64. An empty result becomes a single field_177992_a entry.
        if (columnList.func_74745_c() <= 64) for (int i = 0; i < columnList.func_74745_c(); i++) {
            int[] xyz = columnList.func_150306_c(i);
            if (xyz.length == 3
                    && Math.abs((long) xyz[0]) <= 64L
                    && Math.abs((long) xyz[1]) <= 64L
                    && Math.abs((long) xyz[2]) <= 64L) {
                columns.add(new BlockPos(xyz[0], xyz[1], xyz[2]));
            }
        }
        if (columns.isEmpty()) columns.add(BlockPos.field_177992_a);
        mode = parseEnum(GearMotion.Mode.class, tag.func_74779_i("GearMode"), GearMotion.Mode.EXTEND);
        direction = parseEnum(GearMotion.Direction.class, tag.func_74779_i("GearDirection"), GearMotion.Direction.NORTH);
        couplerPassive = tag.func_74767_n("GearCouplerPassive");
        // A missing target key means deployed, and missing or non-finite progress means 1.0.
        deployedTarget = !tag.func_74764_b("GearTargetDeployed") || tag.func_74767_n("GearTargetDeployed");
        signalKnown = tag.func_74767_n("GearSignalKnown");
        lastSignal = tag.func_74767_n("GearLastSignal");
        legacyAnyChannels = tag.func_74767_n("GearLegacyAnyChannels");
        double savedProgress = tag.func_74764_b("GearProgress") ? tag.func_74769_h("GearProgress") : 1.0;
        previousProgress = progress = Double.isFinite(savedProgress) ? Math.max(0.0, Math.min(1.0, savedProgress)) : 1.0;
        surfaceDepartureTarget = deployedTarget;
        surfaceDepartureSaved = tag.func_150297_b("SurfaceDepartureActive", Constants.NBT.TAG_BYTE);
        // Without a saved flag, surfaceDepartureActive is true at 1.0 or mid-stroke with a retract
        // target. For example, progress 0.4 with target false gives true, and with target true
        // gives false.
        surfaceDepartureActive = surfaceDepartureSaved ? tag.func_74767_n("SurfaceDepartureActive")
                : progress >= 1.0 || progress > 0.0 && !deployedTarget;
        rememberSurfaceEndpoint();
        operational = !tag.func_74764_b("GearOperational") || tag.func_74767_n("GearOperational");
        assembly = null; sourceFootFacing = EnumFacing.NORTH;
        sourceFootFacingExplicit = tag.func_150297_b("GearSourceFootFacing", Constants.NBT.TAG_INT);
        // A controller's topology is rebuilt from at most 64 feet. A TRACK kind with a three-value
        // contact is checked by validateTrackContact.
        if (tag.func_74767_n("GearController")) {
            NBTTagList rawFeet = tag.func_150295_c("GearFeet", Constants.NBT.TAG_INT_ARRAY);
            if (rawFeet.func_74745_c() <= 64) {
                List<GearTopology.Cell> feet = new ArrayList<>();
                for (int i = 0; i < rawFeet.func_74745_c(); i++) {
                    int[] xyz = rawFeet.func_150306_c(i);
                    if (xyz.length == 3) feet.add(new GearTopology.Cell(xyz[0], xyz[1], xyz[2]));
                }
                GearTopology.FootKind kind = parseEnum(GearTopology.FootKind.class,
                        tag.func_74779_i("GearKind"), GearTopology.FootKind.PLATE);
                int[] contact = tag.func_74759_k("GearTrackContact");
                GearTopology.Result result = kind == GearTopology.FootKind.TRACK
                        && contact.length == 3
                        ? GearTopology.validateTrackContact(tag.func_74762_e("GearHeight"), feet,
                            new GearTopology.Cell(contact[0], contact[1], contact[2]))
                        : GearTopology.validate(tag.func_74762_e("GearHeight"), kind, feet);
                if (result.isValid() && feet.size() == rawFeet.func_74745_c()) {
                    assembly = result.assembly();
                    owner = field_174879_c.func_185334_h();
                    // The & 3 keeps the index passed to func_176731_b within 0 to 3.
                    footFacing = EnumFacing.func_176731_b(tag.func_74762_e("GearFootFacing") & 3);
                    sourceFootFacing = tag.func_150297_b("GearSourceFootFacing", Constants.NBT.TAG_INT)
                            ? EnumFacing.func_176731_b(tag.func_74762_e("GearSourceFootFacing")) : footFacing;
                }
            }
        }
        taxiClearPending = false;
        taxiState = tag.func_150297_b("TaxiArm", Constants.NBT.TAG_COMPOUND)
                ? tag.func_74775_l("TaxiArm").func_74737_b() : null;
        if (taxiState != null) {
            try {
                validateTaxiState(taxiState);
            } catch (RuntimeException invalid) {
                operational = false;
                lastError = "Taxi arm recovery data retained: " + invalid.getMessage();
            }
        }
        // Failed snapshots and journalled payloads disable the arm whatever the saved operational
        // flag says.
        if (failedStoredSections != null || failedPayload != null
                || payload != null && payload.hasOwnershipJournal()) operational = false;
        rebuildMemberCache();
        GearGeometry.register(this);
        if (field_145850_b != null && field_145850_b.field_72995_K) clientGeometryPending = true;
        if (field_145850_b != null && field_145850_b.field_72995_K && EvmeVel.proxy != null) {
            EvmeVel.proxy.armPayloadAppearanceChanged(this, previousVisualPayload);
        }
    }
    /**
     * Unknown or empty names return the fallback instead of throwing.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String value, T fallback) {
        try { return Enum.valueOf(type, value); } catch (IllegalArgumentException exception) { return fallback; }
    }
    /**
     * Update tag: the normal save plus the render transfer, unless the tile is quarantined.
     */
    @Override public NBTTagCompound func_189517_E_() {
        if (parkingQuarantine == null) {
            NBTTagCompound tag = func_189515_b(new NBTTagCompound());
            if (coreRenderTransfer != null) tag.func_74782_a("CoreRenderTransfer", coreRenderTransfer.write());
            return tag;
        }
        // Quarantined data stays server-side; clients only get a placeholder shell
        NBTTagCompound shell = new NBTTagCompound();
        ResourceLocation id = TileEntity.func_190559_a(GearTileEntity.class);
        if (id != null) shell.func_74778_a("id", id.toString());
        shell.func_74768_a("x", field_174879_c.func_177958_n());
        shell.func_74768_a("y", field_174879_c.func_177956_o());
        shell.func_74768_a("z", field_174879_c.func_177952_p());
        shell.func_74757_a("GearOperational", false);
        shell.func_74757_a("GearController", false);
        shell.func_74778_a("GearError", "Arm parking snapshot retained for recovery");
        return shell;
    }
    /**
     * The tag is read before the render transfer, because the transfer is resolved against the
     * newly read payload.
     */
    @Override public void handleUpdateTag(NBTTagCompound tag) {
        func_145839_a(tag);
        readCoreRenderTransfer(tag);
        clientUpdates++;
    }
    private void readCoreRenderTransfer(NBTTagCompound tag) {
        coreRenderTransfer = tag.func_150297_b("CoreRenderTransfer", Constants.NBT.TAG_COMPOUND)
                ? ArmCoreRenderTransfer.read(tag.func_74775_l("CoreRenderTransfer"), payload, field_174879_c)
                : null;
        if (EvmeVel.proxy != null) {
            EvmeVel.proxy.coreRenderTransferChanged(this);
        }
    }
    /**
     * The packet carries the same update tag, with type 0.
     */
    @Override public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }
    /**
     * previousProgress is put back to its value before the packet, so interpolation continues from
     * the pose already drawn. func_175704_b is then called for this cell.
     */
    @Override public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity packet) {
        double previous = progress;
        NBTTagCompound incoming = packet.func_148857_g();
        func_145839_a(incoming);
        readCoreRenderTransfer(incoming);
        clientUpdates++;
        previousProgress = previous;
        if (field_145850_b != null) field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }
    /**
     * The tile survives state changes within the same block, such as setAssembled flipping
     * ASSEMBLED.
     */
    @Override public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        return oldState.func_177230_c() != newState.func_177230_c();
    }
    /**
     * Tiles carrying a payload opt out of the fast renderer.
     */
    @Override public boolean hasFastRenderer() { return payload == null; }
    @Override public double func_145833_n() { return 65536.0; }

    /**
     * Unassembled cells cover their loose parts or component cells. Assembled ones cover a cube
     * around the controller sized for every pose, enlarged for any payload, plus a swept box when
     * rotating level.
     */
    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        if (assembly == null) {
            // Size 2 cells with a non-DOWN frame use their loose wheel boxes when there are any.
            // Other size 2 cells widen their component cells by 0.5 for wheels and 2/16 otherwise,
            // and swing arms and wheels also extend one block down.
            if (armSize() == 2 && field_145850_b != null && componentFrame != EnumFacing.DOWN) {
                List<AxisAlignedBB> loose = GearGeometry.looseWheelBoxes(this);
                if (!loose.isEmpty()) {
                    AxisAlignedBB extent = new AxisAlignedBB(field_174879_c);
                    for (AxisAlignedBB box : loose) extent = extent.func_111270_a(box);
                    return extent;
                }
            }
            if (armSize() == 2 && field_145850_b != null) {
                AxisAlignedBB extent = new AxisAlignedBB(field_174879_c);
                GearBlock block = (GearBlock) field_145850_b.func_180495_p(field_174879_c).func_177230_c();
                for (BlockPos cell : block.componentCells(field_145850_b, field_174879_c)) {
                    extent = extent.func_111270_a(new AxisAlignedBB(cell));
                }
                extent = extent.func_72314_b(block.kind() == GearBlock.Kind.WHEEL ? 0.5 : 2.0 / 16.0, 0.0,
                        block.kind() == GearBlock.Kind.WHEEL ? 0.5 : 2.0 / 16.0);
                return !isSwingArmController() && block.kind() != GearBlock.Kind.WHEEL ? extent
                        : extent.func_111270_a(extent.func_72317_d(0.0, -1.0, 0.0));
            }
            return isSwingArmController()
                ? new AxisAlignedBB(field_174879_c.func_177958_n(), field_174879_c.func_177956_o() - 1,
                    field_174879_c.func_177952_p(), field_174879_c.func_177958_n() + 1,
                    field_174879_c.func_177956_o() + 1, field_174879_c.func_177952_p() + 1)
                : new AxisAlignedBB(field_174879_c);
        }
        // With minX -1 and maxX 0, rx = max(1.5, 0.5) = 1.5.
        double rx = Math.max(Math.abs(assembly.minX() - 0.5), Math.abs(assembly.maxX() + 0.5));
        double rz = Math.max(Math.abs(assembly.minZ() - 0.5), Math.abs(assembly.maxZ() + 0.5));
        // Column height plus 9/16, extended below by any positive stroke for plain arms and track
        // strokes.
        double ry = assembly.columnHeight() + 9.0 / 16.0;
        if ((assembly.kind() == GearTopology.FootKind.NONE
                || isExtendedTrackStroke()) && !isSwingArmController()
                && !isFixedMount()) {
            ry += Math.max(0.0, activeExtension());
        }
        // Radius of the covering sphere plus one block. For rx = rz = 0.5 and height 2, ry is
        // 2.5625 and the radius is sqrt(0.25 + 6.566 + 0.25) + 1, about 3.66.
        double radius = Math.sqrt(rx * rx + ry * ry + rz * rz) + 1.0;
        // A payload can raise the radius to its own offset-based half-diagonal plus the column
        // height, the stroke length and 2.
        if (payload != null) {
            AxisAlignedBB b = payload.blocks.bounds;
            double px = Math.max(Math.abs(payload.offset.func_177958_n() - 0.5),
                    Math.abs(payload.offset.func_177958_n() + b.field_72336_d - 0.5));
            double py = Math.max(Math.abs(payload.offset.func_177956_o() - 0.5),
                    Math.abs(payload.offset.func_177956_o() + b.field_72337_e - 0.5));
            double pz = Math.max(Math.abs(payload.offset.func_177952_p() - 0.5),
                    Math.abs(payload.offset.func_177952_p() + b.field_72334_f - 0.5));
            radius = Math.max(radius, Math.sqrt(px * px + py * py + pz * pz)
                    + assembly.columnHeight() + Math.abs(activeExtension()) + 2.0);
        }
        AxisAlignedBB rigidBounds = new AxisAlignedBB(field_174879_c.func_177958_n() + 0.5 - radius,
                field_174879_c.func_177956_o() + 9.0 / 16.0 - radius, field_174879_c.func_177952_p() + 0.5 - radius,
                field_174879_c.func_177958_n() + 0.5 + radius, field_174879_c.func_177956_o() + 9.0 / 16.0 + radius,
                field_174879_c.func_177952_p() + 0.5 + radius);
        if (mode != GearMotion.Mode.ROTATE_LEVEL) return rigidBounds;
        // Level-rotating feet sweep by height + 4/16, which is 2.25 for height 2. The swept box
        // spans x and z past the feet by that amount and y from height below the controller up by
        // 1 plus that amount, and it is unioned with the rigid cube.
        double travel = assembly.columnHeight() + 9.0 / 16.0 - 5.0 / 16.0;
        AxisAlignedBB sweptLevelFeet = new AxisAlignedBB(field_174879_c.func_177958_n() + assembly.minX() - travel,
                field_174879_c.func_177956_o() - assembly.columnHeight(),
                field_174879_c.func_177952_p() + assembly.minZ() - travel,
                field_174879_c.func_177958_n() + assembly.maxX() + 1.0 + travel,
                field_174879_c.func_177956_o() - assembly.columnHeight() + 1.0 + travel,
                field_174879_c.func_177952_p() + assembly.maxZ() + 1.0 + travel);
        return rigidBounds.func_111270_a(sweptLevelFeet);
    }
}
