/*
 * Runs an assembled block structure as one entity that taxis on wheels, hovers or flies, and lets
 * riders use its carried blocks as controls. On the server, install turns a transfer snapshot into
 * hull geometry, coupler articulation, propulsion, resources, meters, mechanisms, seats and
 * panels, then publishes poses, settings and readouts through synched data keys. On the client,
 * readSpawnData rebuilds the hull, seats, panels and meters from the appearance tag, and
 * onSyncedDataUpdated decodes later updates. Each server tick runs meters, resources and
 * mechanisms, then drive, which hands motion to autonavigation, the ground or hover mover, or the
 * flight, glide and descent steps chosen by flight phase. Pilot key masks from input count only
 * while at most ten ticks old. interact traces the player's look ray in the vehicle's local frame
 * and offers the hit to cockpit, mechanisms, couplers, navigation glass, park actions, APU,
 * engine, controller, status actions, meters and seats in that order.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.drives.MaxwellEngine;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.apu.NativeApuBindings;
import com.evmevel.neoforge.apu.NativeApuBlock;
import com.evmevel.neoforge.apu.NativeApuMenu;
import com.evmevel.neoforge.apu.NativeApuState;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderFormation;
import com.evmevel.neoforge.builders.NativeBuilderPartBlock;
import com.evmevel.neoforge.builders.NativeDriveBindings;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.builders.NativeDriveSettings;
import com.evmevel.neoforge.builders.NativeMaxwellTank;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearPayloadTrace;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.glass.NativeGlassNavigation;
import com.evmevel.neoforge.navigation.NativeNavigationRuntime;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenGeometry;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.waypoint.NativeWaypointSettings;
import com.evmevel.persistence.ChairSettings;
import com.evmevel.physics.AircraftAttitude;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.physics.FlightHeadingHold;
import com.evmevel.physics.FlightKeyboardControls;
import com.evmevel.physics.FlightSpeedHold;
import com.evmevel.physics.RigidTransform;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.joml.Vector3f;

public final class NativeGroundVehicle extends Entity
        implements IEntityWithComplexSpawn {
    /**
     * Compound key that holds all vehicle state inside the entity tag; readAdditionalSaveData
     * drops it from the retained copy only after a successful load.
     */
    private static final String SAVE_KEY = "Vehicle";
    /**
     * readSavedVehicle rejects any "Schema" value other than this one, so a changed layout must
     * bump it.
     */
    private static final int SCHEMA = 1;
    /**
     * Whitelist for the "Vehicle" compound: readSavedVehicle refuses the whole save if the
     * compound holds any key outside this set.
     */
    private static final Set<String> VEHICLE_FIELDS = Set.of(
            "Schema", "Blocks", "Pilot", "Facing", "Owner", "Mode", "Speed",
            "HoverTarget", "Pitch", "Bank", "FlightPhase", "LaunchTicks",
            "PilotAssignment", "SpeedHold", "HeadingHold", "Cruise",
            "Autonavigation", "SeatAssignments", "CouplerJointPose",
            "FlightCabin");
    /**
     * Keys the base entity reads and writes itself; readAdditionalSaveData copies every other
     * top-level key into retained so that addAdditionalSaveData can merge them back unchanged.
     */
    private static final Set<String> ENTITY_FIELDS = Set.of(
            "id", "UUID", "Pos", "Motion", "Rotation", "FallDistance", "Fire",
            "Air", "OnGround", "Invulnerable", "PortalCooldown", "CustomName",
            "CustomNameVisible", "Silent", "NoGravity", "Glowing",
            "TicksFrozen", "HasVisualFire", "Tags", "Passengers",
            "NeoForgeData", "neoforge:attachments");

    /**
     * Values of the MODE byte. statusModes uses mode() + 1 as a bit index, so bit 1 is taxi, bit 2
     * hover, bit 3 flight and bit 0 park.
     */
    public static final int TAXI = 0;
    public static final int HOVER = 1;
    public static final int FLIGHT = 2;
    /**
     * Values of flightPhase. Many checks compare with >= CRUISE or >= LANDING, so the numeric
     * order matters; readSavedVehicle accepts only RUNWAY to GLIDING while in FLIGHT mode and
     * NO_FLIGHT otherwise.
     */
    private static final int NO_FLIGHT = 0;
    private static final int RUNWAY = 1;
    private static final int CRUISE = 2;
    private static final int LANDING = 3;
    private static final int RETURN_HOVER = 4;
    private static final int CRUISE_RETURN_HOVER = 5;
    private static final int GLIDING = 6;
    /**
     * Set true at the end of install and false when a load starts or fails; admitted() also needs
     * a hull, so the client is admitted only after readSpawnData built one.
     */
    private static final EntityDataAccessor<Boolean> READY =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.BOOLEAN);
    /**
     * Mechanism poses from mechanisms.publicData(); the server republishes them when the mechanism
     * revision changes and the client feeds them to mechanisms.receive.
     */
    private static final EntityDataAccessor<CompoundTag> DOOR_POSES =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    /**
     * Per-arm packed pose keyed by Long.toString of the local root's asLong(); armPose accepts
     * values in [0, 2^18) and uses the low 16 bits as the arm phase.
     */
    private static final EntityDataAccessor<CompoundTag> ARM_POSES =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    /**
     * Pilot seat root in local coordinates for clients, where the pilot field stays null and
     * pilotSeat() falls back to this value.
     */
    private static final EntityDataAccessor<BlockPos> PILOT =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.BLOCK_POS);
    /**
     * Height of the pilot cushion above the pilot block's Y, used by the client's fallback rider
     * attachment point.
     */
    private static final EntityDataAccessor<Float> CUSHION =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<net.minecraft.core.Direction> FACING =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Byte> MODE =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.BYTE);
    /**
     * Hull pitch in degrees; each client tick copies it into clientPitch so renderPitch can
     * interpolate between ticks.
     */
    private static final EntityDataAccessor<Float> PITCH =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BANK =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.FLOAT);
    /**
     * Ground clearance from hull.clearance, refreshed every 10 server ticks only when status
     * panels exist; the default -1 reads as unknown.
     */
    private static final EntityDataAccessor<Float> CLEARANCE =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.FLOAT);
    /**
     * Compound written by publishFlightReadout and decoded into clientReadout,
     * clientBatteryCharge, clientApuFlags and clientGauges on the client.
     */
    private static final EntityDataAccessor<CompoundTag> FLIGHT_READOUT =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    /**
     * Wheel steering, moved toward the strafe axis (-1, 0 or 1) by at most 0.18 per tick in drive
     * and reset to 0 in flight and autonavigation.
     */
    private static final EntityDataAccessor<Float> STEERING =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.FLOAT);
    /**
     * Speed hold setting; publishSpeedHold turns a positive value negative whenever the hold
     * cannot run, and only values other than 0 are saved.
     */
    private static final EntityDataAccessor<Integer> SPEED_HOLD =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SPEED_HOLD_READY =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.BOOLEAN);
    /**
     * Autonavigation status code, or -1 when no autonavigation module is installed;
     * hasAutonavigation tests for >= 0.
     */
    private static final EntityDataAccessor<Integer> AUTONAVIGATION =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.INT);
    final static EntityDataAccessor<net.minecraft.core.BlockPos> CRUISE_ROUTE =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.BLOCK_POS);
    /**
     * High-altitude flight state; highFlight, flightAltitude, routeX and routeZ all read from it,
     * and flightMove hands movement to it once it is active.
     */
    private final NativeVehicleCruise cruise =
            new NativeVehicleCruise(this);
    /**
     * Updated each server tick while cruising or gliding below high flight with a pilot aboard,
     * closed in every other tick and on removal.
     */
    private final NativeFlightTerrain flightTerrain =
            new NativeFlightTerrain(this);
    /**
     * Block snapshot given to install; null means nothing is installed, and then
     * addAdditionalSaveData writes only the retained tags.
     */
    private NativeTransferSnapshot snapshot;
    /**
     * Horizontal offset of the pilot cushion from its block corner; the y component is always
     * written as 0 because CUSHION carries the height.
     */
    private static final EntityDataAccessor<Vector3f> SEAT_SHIFT =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.VECTOR3);
    /**
     * Seat layout built from the carried seat blocks; starts and resets to EMPTY, so seats.at
     * returns no seat before install.
     */
    private NativeVehicleSeats seats =
            NativeVehicleSeats.EMPTY;
    /**
     * Tracks riders walking inside the cabin during flight; its state reaches clients through
     * CABIN via publishCabin.
     */
    private final NativeFlightCabin cabin =
            new NativeFlightCabin(this);
    private static final EntityDataAccessor<CompoundTag> CABIN =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    /**
     * Client-only copy of last tick's bounds, kept only when the vehicle has more than one body so
     * culling covers both poses.
     */
    private AABB previousClientBounds;
    /**
     * Set only for the duration of a startRiding call in board or restoreTransferSeat, so
     * mountSeat picks the requested seat; both are cleared in a finally block.
     */
    private Player boardingRider;
    private NativeVehicleSeats.Seat boardingSeat;
    /**
     * Departure record stored in the root cell's tile tag at local BlockPos.ZERO; snapshot()
     * rewrites that tag when it changes.
     */
    private NativeWaypointDeparture parkedWaypoint;
    /**
     * Marks that the root cell's tile must be rewritten by snapshot(); the input and output fields
     * cache one rewrite, keyed by the identity of the composed snapshot.
     */
    private boolean waypointSnapshotChanged;
    private NativeTransferSnapshot waypointSnapshotInput;
    private NativeTransferSnapshot waypointSnapshotOutput;
    private NativeVehicleHull hull;
    private NativeVehicleArticulation articulation;
    private static final EntityDataAccessor<CompoundTag> JOINT_POSES =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    private NativeVehiclePropulsion propulsion;
    private NativeVehicleResources resources;
    /**
     * Last arm revision copied into ARM_POSES; tick republishes the poses and rebuilds the
     * bounding box when resources report a different one.
     */
    private int armRevision;
    private NativeVehicleMeters meters;
    private NativeVehicleAutonavigation autonavigation;
    private static final EntityDataAccessor<CompoundTag> METER_LEVELS =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> MAXWELL_SETTINGS =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<CompoundTag> SEAT_ASSIGNMENTS =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.COMPOUND_TAG);
    /**
     * Client appearance built in readSpawnData; null on the server and after a failed spawn read.
     */
    private NativeVehicleVisual visual;

    /**
     * Returns 0 until meters exist, which makes every bit of the surface value read as off.
     */
    public int meterSurface(BlockPos pos, int slot) {
        return meters == null ? 0 : meters.surface(pos, slot);
    }

    /**
     * Throttle surfaces sit at consecutive slots starting at FIRST_THROTTLE; the low four bits
     * give a level from 0 to 15.
     */
    public int cockpitThrottleLevel(BlockPos pos, int side) {
        return meterSurface(
                pos, NativeVehicleCockpit.FIRST_THROTTLE + side)
                & 0xF;
    }

    /**
     * Bit 28 of the surface value carries the visible flag, separate from the low level bits.
     */
    public boolean cockpitSurfaceVisible(BlockPos pos, int slot) {
        return (meterSurface(pos, slot) & 0x10000000) != 0;
    }

    /**
     * Client-only arm block entities rebuilt in readSpawnData, keyed by arm root; the server reads
     * arms from resources instead.
     */
    private java.util.Map<BlockPos, NativeGearEntity> visualArms =
            java.util.Map.of();
    private java.util.Set<BlockPos> visualPayloadRoots = java.util.Set.of();

    /**
     * The server uses the live resources; a client without resources uses the roots collected from
     * the spawn appearance.
     */
    Set<BlockPos> armPayloadRoots() {
        return resources == null ? visualPayloadRoots : resources.armPayloadRoots();
    }

    /**
     * Without a hull nothing can be checked, so the sweep counts as blocked.
     */
    boolean armSweepClear(BlockPos owner, AABB centeredSweep) {
        return hull != null && hull.armSweepClear(this, owner, centeredSweep);
    }

    public NativeGearEntity visualArm(BlockPos root) {
        return visualArms.get(root);
    }

    /**
     * Traces the arm's payload along the segment and returns a new hit only when it is nearer than
     * previous. The phase comes from the synced pose's low 16 bits, so 32768 gives about 0.5, or
     * from arm.progress() when no valid pose is published. Both ends are shifted by half a block
     * on x and z, the same shift used for glass and status panel rays. previous.distance() is
     * squared, as pickBody's square root shows, so squared distances compare directly.
     */
    NativeVehicleHull.TargetHit closerArmPayload(
            BlockPos root, Vec3 start, Vec3 end,
            NativeVehicleHull.TargetHit previous
    ) {
        NativeGearEntity arm = resources == null
                ? visualArms.get(root)
                : resources.armAt(root);
        if (arm == null || arm.payloadView() == null) return previous;
        int packed = armPose(root);
        double phase = packed < 0 ? arm.progress()
                : (packed & 0xFFFF) / 65535.0;
        NativeGearPayloadTrace.Hit hit = NativeGearPayloadTrace.trace(
                arm,
                start.add(0.5, 0.0, 0.5),
                end.add(0.5, 0.0, 0.5),
                phase
        );
        return hit != null && hit.distanceSquared() < previous.distance()
                ? new NativeVehicleHull.TargetHit(root, hit.distanceSquared())
                : previous;
    }

    /**
     * Status panels found in the carried blocks; statusAction checks them for a clicked target.
     */
    private java.util.List<NativeVehicleStatus.Panel> status = java.util.List.of();
    private java.util.Set<BlockPos> clientApuCells = java.util.Set.of();
    /**
     * Client APU flags keyed by gaugePosition of the cell, holding only values 0 to 3 decoded from
     * FLIGHT_READOUT.
     */
    private final java.util.Map<Integer, Integer> clientApuFlags = new java.util.HashMap<>();
    /**
     * -1 means no battery value has arrived yet, and batteryCharge then falls back to the
     * appearance's value.
     */
    private int clientBatteryCharge = -1;
    /**
     * Only glass displays with an interactive instrument choice or the navigation choice -5 are
     * kept, as addGlass filters them.
     */
    private java.util.Map<BlockPos, NativeGlassDisplay.Panel> glassPanels=java.util.Map.of();
    private java.util.Map<BlockPos, com.evmevel.redstone.ChannelList> glassNavigationChannels = java.util.Map.of();
    private java.util.Set<BlockPos> clientEngineCells = java.util.Set.of();
    private java.util.Map<BlockPos, Integer> clientEngineCapacities = java.util.Map.of();
    /**
     * Appearance compound produced by install and sent to clients as spawn data.
     */
    private CompoundTag visualTag;
    private NativeVehicleMechanisms mechanisms;
    private long mechanismRevision;
    /**
     * Last readout decoded from FLIGHT_READOUT; clients use it because propulsion is never built
     * on their side.
     */
    private NativeVehiclePropulsion.Readout clientReadout =
            NativeVehiclePropulsion.Readout.EMPTY;
    private final Map<Integer, Integer> clientGauges = new HashMap<>();
    /**
     * Client view of one engine's settings, unpacked from the low 16 bits of a packed int, with
     * bit 16 as the redstone flag.
     */
    public record MaxwellSettings(NativeDriveSettings.Engine engine, boolean redstone) {
        private static final MaxwellSettings DEFAULT = new MaxwellSettings(
                NativeDriveSettings.Engine.DEFAULT, false
        );
    }
    private final Map<Integer, MaxwellSettings> clientMaxwellSettings = new HashMap<>();
    /**
     * Top-level tags outside ENTITY_FIELDS, kept so they are written back; while a load has failed
     * this still holds the "Vehicle" compound, so the save survives unchanged.
     */
    private CompoundTag retained = new CompoundTag();
    private BlockPos pilot;
    private net.minecraft.core.Direction heading;
    private UUID owner;
    /**
     * Set while an emergency park is pending; it blocks mounting, mode changes and pilot input
     * until finishEmergencyPark clears it.
     */
    private UUID emergencyOwner;
    private double speed;
    private double hoverTarget;
    /**
     * Smoothed forward clearance used to slow an approaching aircraft; NaN means no sample is
     * being tracked.
     */
    private double approachClearance = Double.NaN;
    private float elevatorRate;
    private float rollRate;
    private int flightPhase;
    private int launchTicks;
    /**
     * Game time of the last accepted pilot key mask; drive treats the keys as held only while this
     * is at most 10 ticks old.
     */
    private long inputAt = Long.MIN_VALUE;
    /**
     * Game time of the last handled use key, so a second use packet in the same tick is ignored.
     */
    private long usedAt = Long.MIN_VALUE;
    /**
     * After the pilot disconnects in high flight, server ticks return early until this time unless
     * a pilot is aboard again.
     */
    private long awaitingPilotUntil = Long.MIN_VALUE;
    /**
     * Set to 1200 ticks after an emergency park request; finishEmergencyPark cancels once game
     * time reaches it.
     */
    private long emergencyDeadline;
    /**
     * Latest pilot key mask: bit 1 forward, 2 back, 8 and 4 the two strafe directions, 16 rise or
     * brake, 32 descend, 64 boost.
     */
    private int keys;
    private final FlightKeyboardControls flightKeyboard =
            new FlightKeyboardControls();
    /**
     * Client interpolation target and yaw set by lerpTo; interpolation counts the ticks left to
     * reach them.
     */
    private Vec3 target;
    private float targetYaw;
    private float clientPitch;
    private float previousClientPitch;
    private float clientBank;
    private float previousClientBank;
    private int interpolation;

    public NativeGroundVehicle(
            EntityType<? extends NativeGroundVehicle> type,
            Level level
    ) {
        super(type, level);
    }

    /**
     * Registers the vehicle with the cruise observers when it enters a level;
     * readAdditionalSaveData refreshes that registration after each load.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        NativeVehicleObservers.updateCruise(this);
    }

    /**
     * Closes resource outputs, terrain tracking and any cruise arrival before the vehicle leaves
     * the cruise observers.
     */
    @Override
    public void onRemovedFromLevel() {
        if (resources != null) resources.closeOutputs();
        flightTerrain.close();
        cruise.closeArrival();
        NativeVehicleObservers.removeCruise(this);
        super.onRemovedFromLevel();
    }

    /**
     * Every key gets a default here so getters work before install; AUTONAVIGATION starts at -1
     * (no module) and CLEARANCE at -1 (unknown).
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(READY, false);
        data.define(PILOT, BlockPos.ZERO);
        data.define(CUSHION, (float) ChairSettings.pilotCushion(0));
        data.define(SEAT_SHIFT, new Vector3f());
        data.define(SEAT_ASSIGNMENTS, new CompoundTag());
        data.define(CABIN, new CompoundTag());
        data.define(FACING, net.minecraft.core.Direction.NORTH);
        data.define(MODE, (byte) 0);
        data.define(PITCH, 0.0F);
        data.define(BANK, 0.0F);
        data.define(SPEED, 0.0F);
        data.define(HEADING_HOLD, 0);
        data.define(SPEED_HOLD, 0);
        data.define(SPEED_HOLD_READY, false);
        data.define(AUTONAVIGATION, -1);
        data.define(STEERING, 0.0F);
        data.define(METER_LEVELS, new CompoundTag());
        data.define(ARM_POSES, new CompoundTag());
        data.define(DOOR_POSES, new CompoundTag());
        data.define(JOINT_POSES, new CompoundTag());
        data.define(MAXWELL_SETTINGS, new CompoundTag());
        data.define(FLIGHT_READOUT, new CompoundTag());
        data.define(CLEARANCE, -1.0F);
        data.define(CRUISE_ROUTE, BlockPos.ZERO);
    }

    /**
     * Builds the snapshot to save or transfer by letting propulsion, resources, meters and
     * mechanisms each return a snapshot with their live state. If the parked waypoint changed
     * since install, the root cell's tile tag gets "WaypointDeparture" written or removed; the
     * rewritten snapshot is reused while the composed input is the same object.
     */
    public NativeTransferSnapshot snapshot() {
        var registries = level().registryAccess();
        NativeTransferSnapshot saved = propulsion == null ? snapshot : propulsion.snapshot(registries);
        if (resources != null) saved = resources.snapshot(saved, registries);
        if (meters != null) saved = meters.snapshot(saved);
        if (mechanisms != null) saved = mechanisms.snapshot(saved);
        // A null composed snapshot skips the rewrite and is returned as is.
        if (waypointSnapshotChanged && saved != null) {
            if (waypointSnapshotInput != saved) {
                ArrayList<NativeRawCell> cells =
                        new ArrayList<>(saved.cells().size());
                for (NativeRawCell cell : saved.cells()) {
                    if (cell.pos.equals(BlockPos.ZERO)) {
                        CompoundTag tag = cell.tile();
                        if (parkedWaypoint == null) {
                            tag.remove("WaypointDeparture");
                        } else {
                            tag.put("WaypointDeparture", parkedWaypoint.write());
                        }
                        cells.add(new NativeRawCell(
                                cell.pos, cell.state, tag,
                                NativeVehicleStructure.LIMITS.tileBytes()
                        ));
                    } else {
                        cells.add(cell);
                    }
                }
                // Remember which composed snapshot the cached output belongs to, so the cells are
                // copied again only when a subsystem returns a new snapshot.
                waypointSnapshotInput = saved;
                waypointSnapshotOutput = new NativeTransferSnapshot(
                        cells, NativeVehicleStructure.LIMITS
                );
            }
            return waypointSnapshotOutput;
        }
        return saved;
    }

    /**
     * An equal value returns early so the cached rewrite stays valid; any change clears the cache
     * key so the next snapshot() rebuilds it.
     */
    void parkedWaypoint(NativeWaypointDeparture next) {
        if (java.util.Objects.equals(parkedWaypoint, next)) return;
        parkedWaypoint = next;
        waypointSnapshotChanged = true;
        waypointSnapshotInput = null;
    }

    /**
     * A departure setting of 2 is refused with an exception unless propulsion can hover, before
     * autonavigation resumes the route and its status is republished.
     */
    void resumeWaypoint(NativeWaypointDeparture route,
                        NativeWaypointSettings settings) {
        if (settings.depart() == 2
                && !propulsion.canHover(this)) {
            throw new IllegalArgumentException(
                    "This craft cannot hover from the waypoint"
            );
        }
        autonavigation.resume(route);
        publishAutonavigation();
    }

    NativeVehicleResources resources() {
        return resources;
    }

    /**
     * Body 0 is the root body; without articulation every cell belongs to it.
     */
    public int bodyAt(BlockPos local) {
        return articulation == null ? 0 : articulation.bodyAt(local);
    }

    public int bodyCount() {
        return articulation == null ? 1 : articulation.bodies();
    }

    /**
     * Body 0 and indices outside the built bodies get the identity transform, so callers can pass
     * bodyAt results without a range check.
     */
    public RigidTransform bodyTransform(int body, float partial) {
        return articulation == null || body < 1 || body >= articulation.bodies()
                ? RigidTransform.IDENTITY
                : articulation.body(body, partial, level().isClientSide);
    }

    /**
     * Without articulation there are no couplers, so these alignment checks pass and drivesCell
     * reports no driven cells.
     */
    boolean couplersAligned() {
        return articulation == null || articulation.aligned();
    }

    boolean couplersParkable() {
        return articulation == null || articulation.parkable();
    }

    boolean sectionLift() {
        return articulation == null || articulation.sectionLift();
    }

    boolean drivesCell(BlockPos at) {
        return articulation != null && articulation.drivenCells().contains(at);
    }

    NativeVehicleArticulation articulation() {
        return articulation;
    }

    NativeVehicleHull hull() {
        return hull;
    }

    public NativeVehicleVisual visual() {
        return visual;
    }
    public NativeVehicleMechanisms mechanisms() {
        return mechanisms;
    }
    public NativeVehicleCanopies.Visual canopy(BlockPos local) {
        return visual == null ? null : visual.canopies().get(local);
    }

    public java.util.List<NativeVehicleStatus.Panel> statusPanels() {
        return status;
    }

    /**
     * The server keeps the pilot field set by install; on the client it is null and the synced
     * PILOT value is used.
     */
    public BlockPos pilotSeat() {
        return pilot != null ? pilot : entityData.get(PILOT);
    }

    public net.minecraft.core.Direction facing() {
        return heading != null ? heading : entityData.get(FACING);
    }

    public UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public int mode() {
        return entityData.get(MODE);
    }

    public float hullPitch() {
        return entityData.get(PITCH);
    }

    public float hullBank() {
        return entityData.get(BANK);
    }

    /**
     * Pitch uses a plain lerp while bank uses rotLerp, which takes the short way across the ±180
     * degree wrap.
     */
    public float renderPitch(float partial) {
        return Mth.lerp(partial, previousClientPitch, clientPitch);
    }

    public float renderBank(float partial) {
        return Mth.rotLerp(partial, previousClientBank, clientBank);
    }

    public Vec3 rotateLocalDirection(Vec3 direction, float yaw, float pitch) {
        return rotateLocalDirection(direction, yaw, pitch, hullBank());
    }

    /**
     * Rotates a local direction by yaw, pitch and bank relative to the vehicle's facing; the
     * three-argument form supplies the current hull bank.
     */
    public Vec3 rotateLocalDirection(
            Vec3 direction, float yaw, float pitch, float bank) {
        return NativeVehicleHull.rotate(
                direction, yaw, pitch, bank, facing());
    }

    public float driveSpeed() {
        return entityData.get(SPEED);
    }

    /**
     * The client reads the flag from the spawn appearance and the server from the installed
     * resources; both are false before install.
     */
    public boolean hasSpeedModule() {
        return level().isClientSide ? visual != null && visual.speedModule
                : resources != null && resources.speedModule();
    }

    /**
     * The client trusts the synced flag. On the server FLIGHT and CRUISE share the value 2, so the
     * check is true while the phase is cruise and a speed module is fitted.
     */
    public boolean canHoldSpeed() {
        return level().isClientSide
                ? entityData.get(SPEED_HOLD_READY)
                : hasSpeedModule() && flightPhase == FLIGHT;
    }

    private static final EntityDataAccessor<Integer> HEADING_HOLD =
            SynchedEntityData.defineId(
                    NativeGroundVehicle.class,
                    EntityDataSerializers.INT);

    public int headingHoldSetting() {
        return entityData.get(HEADING_HOLD);
    }

    /**
     * Compass heading from the hull's facing plus the entity yaw, as used by the heading hold.
     */
    public float compassHeading() {
        return com.evmevel.physics.FlightHeadingHold.compass(
                facing().toYRot(), getYRot());
    }

    public int speedHoldSetting() {
        return entityData.get(SPEED_HOLD);
    }

    public boolean hasAutonavigation() {
        return entityData.get(AUTONAVIGATION) >= 0;
    }

    public boolean autonavigationRunning() {
        return NativeVehicleAutonavigation.running(
                entityData.get(AUTONAVIGATION));
    }

    public String autonavigationStatus() {
        return hasAutonavigation()
                ? NativeVehicleAutonavigation.label(
                entityData.get(AUTONAVIGATION))
                : "";
    }

    /**
     * -1 tells clients there is no installed autonavigation module; otherwise the current status
     * code is sent.
     */
    private void publishAutonavigation() {
        entityData.set(
                AUTONAVIGATION,
                autonavigation != null && autonavigation.installed()
                        ? autonavigation.status()
                        : -1
        );
    }

    /**
     * When the holds cannot run, positive settings are made negative so they stop steering but
     * keep their magnitude.
     */
    private void publishSpeedHold() {
        boolean ready = canHoldSpeed();
        entityData.set(SPEED_HOLD_READY, ready);
        if (!ready && headingHoldSetting() > 0) {
            entityData.set(HEADING_HOLD, -headingHoldSetting());
        }
        if (!ready && speedHoldSetting() > 0) {
            entityData.set(SPEED_HOLD, -speedHoldSetting());
        }
    }

    /**
     * Wheels turn only in taxi while below the flight phases and with a level hull. The angle is
     * the wheel angle for the current speed, scaled by steering and by the wheel's role; for
     * example a role of 0 leaves that wheel straight.
     */
    public float wheelSteering(BlockPos root) {
        if (hull == null || mode() == 1 || flightPhase >= 2
                || hullPitch() != 0.0F || hullBank() != 0.0F) {
            return 0.0F;
        }
        NativeTaxiWheels wheels = hull.taxiWheels(facing());
        return -wheels.wheelAngle(driveSpeed())
                * entityData.get(STEERING)
                * wheels.role(root);
    }

    /**
     * Needs an installed hull; callers must check admitted() first.
     */
    public Vec3 wheelCentre(BlockPos root) {
        return hull.taxiWheels(facing()).centre(root);
    }

    /**
     * Returns -1 (unknown) in high flight or at altitude 256 and above, where no clearance is
     * sampled.
     */
    public float groundClearance() {
        return highFlight() || flightAltitude() >= 256.0
                ? -1.0F
                : entityData.get(CLEARANCE);
    }

    public boolean highFlight() {
        return cruise.active();
    }

    boolean approachingTerrain() {
        return cruise.approaching();
    }

    public double flightAltitude() {
        return cruise.altitude();
    }

    public double routeX() {
        return cruise.x();
    }

    public double routeZ() {
        return cruise.z();
    }

    /**
     * The server computes a fresh readout; the client, or a server before install, returns the
     * last decoded one.
     */
    public NativeVehiclePropulsion.Readout flightReadout() {
        return propulsion != null && !level().isClientSide
                ? propulsion.readout(this)
                : clientReadout;
    }

    /**
     * Values outside [0, 2^18) are treated as missing, so 262144 or a negative value yields -1
     * just like an absent key.
     */
    public int armPose(BlockPos local) {
        CompoundTag poses = entityData.get(ARM_POSES);
        String key = Long.toString(local.asLong());
        int value = poses.contains(key, Tag.TAG_INT)
                ? poses.getInt(key) : -1;
        return value >= 0 && value < (1 << 18) ? value : -1;
    }

    /**
     * The server reads resources directly; the client prefers the synced charge and falls back to
     * the appearance value, then 0.
     */
    public int batteryCharge() {
        if (!level().isClientSide && resources != null) {
            return resources.batteryCharge();
        }
        return clientBatteryCharge >= 0 ? clientBatteryCharge
                : visual == null ? 0 : visual.batteryCharge;
    }

    /**
     * Returns -1 for a cell with no synced flags.
     */
    public int apuFlags(BlockPos local) {
        return clientApuFlags.getOrDefault(
                NativeVehiclePropulsion.gaugePosition(local), -1);
    }

    /**
     * Both sides require an admitted, living vehicle, a living non-spectator in the same level,
     * and the cell centre within 8 blocks of the eye (64 squared). The client only checks that the
     * cell held an APU at spawn; the server also needs a real APU there, the owner as actor, no
     * transfer escrow and permission to interact at the cell's world position.
     */
    public boolean canUseApu(Player actor, BlockPos target) {
        if (!admitted() || !isAlive() || !actor.isAlive() || actor.isSpectator()
                || actor.level() != level()
                || toWorld(target).distanceToSqr(actor.getEyePosition()) > 64.0
        ) return false;
        if (level().isClientSide) return clientApuCells.contains(target);
        return resources.apu(target) != null && actor.getUUID().equals(owner)
                && !NativeVehicleTransfer.escrowed(this)
                && level().mayInteract(actor, BlockPos.containing(toWorld(target)));
    }

    /**
     * Returns the EMPTY reading when no resources exist or no APU sits at the cell.
     */
    public NativeApuMenu.Reading apuReading(BlockPos target) {
        NativeVehicleApu apu = resources == null ? null : resources.apu(target);
        return apu == null ? NativeApuMenu.Reading.EMPTY
                : new NativeApuMenu.Reading(
                apu.state.fuel(), apu.state.energy(),
                apu.state.running(), apu.inlet()
        );
    }

    /**
     * Runs only on the server and only after canUseApu passes; resources decide whether the
     * settings were applied.
     */
    public boolean configureApu(Player actor, BlockPos local, NativeApuState.Settings settings) {
        return !level().isClientSide && canUseApu(actor, local)
                && resources.configureApu(local, settings, level().registryAccess());
    }

    /**
     * Gauge values keyed by gaugePosition of the core; -1 means no value was synced for that
     * engine.
     */
    public int maxwellGauge(BlockPos core) {
        return clientGauges.getOrDefault(
                NativeVehiclePropulsion.gaugePosition(core), -1);
    }

    public MaxwellSettings maxwellSettings(BlockPos core) {
        return clientMaxwellSettings.getOrDefault(
                NativeVehiclePropulsion.gaugePosition(core),
                MaxwellSettings.DEFAULT);
    }

    /**
     * The client answers from capacities computed at spawn; the server asks the live tank and
     * returns 0 when none exists.
     */
    public int maxwellCapacity(BlockPos core) {
        if (level().isClientSide) {
            return clientEngineCapacities.getOrDefault(core, 0);
        }
        NativeMaxwellTank tank = propulsion == null ? null : propulsion.tank(core);
        return tank == null ? 0 : tank.capacity();
    }

    /**
     * Client-only decoding of server-published keys. A key published before readSpawnData built
     * the mechanisms, articulation or meters is skipped here, which is safe because readSpawnData
     * reads the current values of those keys itself.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (level().isClientSide && key.equals(DOOR_POSES) && mechanisms != null) {
            mechanisms.receive(entityData.get(DOOR_POSES), level().getGameTime());
            // Door poses can change collision shapes, so the bounding box is rebuilt once a hull
            // exists.
            if (hull != null) setBoundingBox(makeBoundingBox());
        }
        if (level().isClientSide && key.equals(CABIN)) {
            cabin.receive(entityData.get(CABIN));
        }
        if (level().isClientSide && key.equals(JOINT_POSES)
                && articulation != null) {
            articulation.receive(
                    entityData.get(JOINT_POSES), tickCount < 2);
        }
        if (level().isClientSide
                && key.equals(METER_LEVELS) && meters != null) {
            meters.receive(
                    entityData.get(METER_LEVELS));
        }
        if (level().isClientSide && key.equals(MAXWELL_SETTINGS)) {
            clientMaxwellSettings.clear();
            // "Engines" holds pairs: engine position, then packed settings. For example 0x10005
            // unpacks engine settings 5 with the redstone flag set; an invalid array leaves the
            // map empty.
            int[] engines = entityData.get(MAXWELL_SETTINGS).getIntArray("Engines");
            if (!NativeVehiclePropulsion.engineArrayValid(engines)) return;
            for (int i = 0; i < engines.length; i += 2) {
                int settings = engines[i + 1];
                clientMaxwellSettings.put(engines[i], new MaxwellSettings(
                        NativeDriveSettings.Engine.unpack(settings & 0xFFFF),
                        (settings & 0x10000) != 0
                ));
            }
        }
        if (level().isClientSide && key.equals(FLIGHT_READOUT)) {
            CompoundTag data = entityData.get(FLIGHT_READOUT);
            clientReadout = new NativeVehiclePropulsion.Readout(
                    data.getDouble("Mass"),
                    data.getDouble("EffectiveMass"),
                    data.getInt("Drives"),
                    data.getInt("Fuel"),
                    data.getInt("Capacity"),
                    data.getDouble("Thrust"),
                    data.getDouble("TakeoffMass"),
                    data.getDouble("RatedTakeoffMass"),
                    data.getDouble("Ceiling"),
                    data.getBoolean("CanHover")
            );
            // 3 is the NBT int tag id, so a missing or mistyped charge stores -1.
            clientBatteryCharge = data.contains("BatteryCharge", 3)
                    ? data.getInt("BatteryCharge") : -1;
            clientApuFlags.clear();
            int[] apus = data.getIntArray("ApuFlags");
            // APU flags come in pairs of position and value; an odd length or more than two
            // entries per allowed cell is dropped whole, and single values outside 0 to 3 are
            // skipped.
            if (apus.length % 2 == 0
                    && apus.length <= 2 * NativeVehicleStructure.LIMITS.cells()) {
                for (int i = 0; i < apus.length; i += 2) {
                    if (apus[i + 1] >= 0 && apus[i + 1] <= 3) {
                        clientApuFlags.put(apus[i], apus[i + 1]);
                    }
                }
            }
            clientGauges.clear();
            int[] gauges = data.getIntArray("Gauges");
            // Gauges also arrive as position and value pairs; an invalid array leaves the map
            // cleared.
            if (!NativeVehiclePropulsion.gaugeArrayValid(gauges)) return;
            for (int index = 0; index < gauges.length; index += 2) {
                clientGauges.put(gauges[index], gauges[index + 1]);
            }
        }
    }

    /**
     * Server side only; it needs propulsion and resources, so it runs only after install. The
     * receiving side is the FLIGHT_READOUT branch of onSyncedDataUpdated.
     */
    private void publishFlightReadout() {
        NativeVehiclePropulsion.Readout readout = flightReadout();
        CompoundTag data = new CompoundTag();
        data.putDouble("Mass", readout.mass());
        data.putDouble("EffectiveMass", readout.effectiveMass());
        data.putInt("Drives", readout.drives());
        data.putInt("Fuel", readout.fuel());
        data.putInt("Capacity", readout.capacity());
        data.putDouble("Thrust", readout.thrust());
        data.putDouble("TakeoffMass", readout.takeoffMass());
        data.putDouble(
                "RatedTakeoffMass", readout.ratedTakeoffMass());
        data.putDouble("Ceiling", readout.ceiling());
        data.putBoolean("CanHover", readout.canHover());
        data.putIntArray("Gauges", propulsion.gauges());
        data.putInt("BatteryCharge", resources.batteryCharge());
        data.putIntArray("ApuFlags", resources.apuFlags());
        entityData.set(FLIGHT_READOUT, data);
    }

    /**
     * A vehicle is usable only when the server marked it ready and this side has a hull.
     */
    public boolean admitted() {
        return entityData.get(READY) && hull != null;
    }

    /**
     * Validates the snapshot, pilot seat and facing before building the coupler topology; the
     * private overload trusts its input.
     */
    public void install(NativeTransferSnapshot blocks, BlockPos localPilot,
                        net.minecraft.core.Direction facing) {
        NativeVehicleStructure.validate(
                blocks, localPilot, facing, level().registryAccess());
        install(blocks, localPilot, facing,
                NativeVehicleArticulation.build(blocks));
    }

    /**
     * Builds seats, appearance, propulsion, meters, resources, mechanisms and hull into locals
     * first, so an exception from any of these builders, such as the appearance limit, leaves the
     * fields as they were. Only after that are the fields assigned and the synched keys published.
     */
    private void install(NativeTransferSnapshot blocks,
            BlockPos localPilot,
            net.minecraft.core.Direction facing,
            NativeVehicleArticulation topology) {
        var states = new java.util.LinkedHashMap<BlockPos, BlockState>();
        var customCollision = new java.util.HashMap<BlockPos, java.util.List<AABB>>();
        var glassPanels = new java.util.HashMap<
                BlockPos, NativeGlassDisplay.Panel>();
        var glassChannels = new java.util.HashMap<
                BlockPos, com.evmevel.redstone.ChannelList>();
        var seatSettings = new java.util.HashMap<BlockPos, CompoundTag>();
        // One pass collects block states, seat tiles, collision for shallow diagonal screens and
        // glass, glass panels and, for navigation glass (choice -5), its redstone channels.
        for (NativeRawCell cell : blocks.cells()) {
            states.put(cell.pos, cell.state);
            if (NativeCarriedSeat.root(cell.state)) {
                seatSettings.put(cell.pos, cell.tile());
            }
            if (cell.state.getBlock() instanceof NativeScreenBlock screen
                    && screen.family() == com.evmevel.screen.ScreenFamily.DIAGONAL
            ) {
                addShallowScreen(cell.pos, cell.state, cell.tile(), screen, customCollision);
            }
            if (NativeGlassDisplay.block(cell.state)) {
                CompoundTag raw = cell.tile();
                addGlass(cell.pos, cell.state, raw, customCollision, glassPanels);
                NativeGlassDisplay.Panel panel = glassPanels.get(cell.pos);
                if (panel != null && panel.choice() == -5) {
                    glassChannels.put(cell.pos, NativeGlassNavigation.readChannels(
                            raw, panel.diagonal()));
                }
            }
        }
        NativeVehicleSeats seats = NativeVehicleSeats.build(
                states, seatSettings, customCollision, topology.drivenCells());
        CompoundTag appearance = NativeVehicleVisual.project(blocks, level().registryAccess());
        NativeVehiclePropulsion drive = new NativeVehiclePropulsion(
                blocks, level().registryAccess(), topology.drivenCells());
        NativeVehicleMeters controls = NativeVehicleMeters.server(
                blocks, level().getGameTime());
        NativeVehicleResources installedResources =
                new NativeVehicleResources(
                        blocks, level(), drive, controls,
                        topology.drivenCells()
                );
        CompoundTag layout = topology.layout();
        if (!layout.isEmpty()) {
            appearance.put("CouplerBodies", layout);
            // 1 << 20 is 1,048,576 bytes, the same cap readSpawnData puts on the spawn tag, so an
            // appearance that clients would reject is refused here.
            if (appearance.sizeInBytes() > 1 << 20) {
                throw new IllegalArgumentException("Vehicle appearance limit");
            }
        }
        NativeVehicleMechanisms systems =
                NativeVehicleMechanisms.server(
                        blocks, level().registryAccess(), level().getGameTime());
        NativeVehicleHull geometry = new NativeVehicleHull(
                states,
                systems.collisionWith(installedResources::armCollisionByRoot),
                customCollision,
                NativeVehicleCanopies.ownedCollision(
                        NativeVehicleCanopies.owners(blocks)
                ),
                topology
        );
        mechanisms = systems;
        mechanismRevision = systems.revision();
        entityData.set(DOOR_POSES, systems.publicData());
        articulation = topology;
        entityData.set(JOINT_POSES, topology.network());
        this.snapshot = blocks;
        hull = geometry;
        propulsion = drive;
        resources = installedResources;
        autonavigation = new NativeVehicleAutonavigation(
                this, installedResources.autonavigation
        );
        // The parked departure is read back from the root cell at local BlockPos.ZERO, the same
        // cell snapshot() rewrites.
        for (NativeRawCell cell : blocks.cells()) {
            if (cell.pos.equals(BlockPos.ZERO)) {
                parkedWaypoint = NativeWaypointDeparture.read(cell.tile());
                break;
            }
        }
        // A fresh install matches its own snapshot, so no waypoint rewrite is pending.
        waypointSnapshotChanged = false;
        waypointSnapshotInput = null;
        publishAutonavigation();
        armRevision = installedResources.armRevision();
        entityData.set(ARM_POSES, installedResources.armPoses());
        meters = controls;
        entityData.set(METER_LEVELS, controls.publicData());
        status = NativeVehicleStatus.panels(blocks);
        this.glassPanels = java.util.Map.copyOf(glassPanels);
        glassNavigationChannels = java.util.Map.copyOf(glassChannels);
        visualTag = appearance;
        this.pilot = localPilot.immutable();
        this.seats = seats;
        this.heading = facing;
        entityData.set(PILOT, pilot);
        entityData.set(FACING, heading);
        // Example: a cushion at local (2.5, 5.4, 3.5) on a pilot block at (2, 5, 3) publishes
        // CUSHION 0.4 and SEAT_SHIFT (0.5, 0, 0.5).
        Vec3 cushion = seats.at(pilot).cushion();
        entityData.set(CUSHION,
                (float) (cushion.y - pilot.getY()));
        entityData.set(SEAT_SHIFT, new Vector3f(
                (float) (cushion.x - pilot.getX()),
                0.0F,
                (float) (cushion.z - pilot.getZ())
        ));
        entityData.set(READY, true);
        entityData.set(MAXWELL_SETTINGS, drive.engineSettings());
        // The readout needs server-side propulsion and resources, so clients never build it here.
        if (!level().isClientSide) publishFlightReadout();
        setBoundingBox(makeBoundingBox());
    }

    /**
     * Shown only to a Creative player holding the Configurizer while the vehicle is admitted and
     * not in high flight.
     */
    public boolean showsEmergencyPark(Player actor) {
        return actor != null && actor.isCreative() && !highFlight() && admitted()
                && actor.getMainHandItem().is(
                EvmeVelBootstrap.CONFIGURIZER.get());
    }

    /**
     * Parking also requires that nobody rides the vehicle.
     */
    public boolean canPark() {
        return getPassengers().isEmpty() && canParkWithRiders();
    }

    /**
     * A running autonavigation blocks parking unless it stands at a parked waypoint.
     */
    boolean canParkWithRiders() {
        return settledTaxi() && (!autonavigationRunning()
                || parkedWaypoint != null);
    }

    public boolean canRideTurntable() {
        return settledTaxi() && !isPassenger() && couplersAligned()
                && !autonavigationRunning()
                && emergencyOwner == null
                && !NativeVehicleTransfer.escrowed(this);
    }

    /**
     * Settled means installed, alive, in taxi mode, on the ground, with |speed| under 0.001 and
     * squared motion under 1e-6.
     */
    private boolean settledTaxi() {
        return snapshot != null && admitted() && isAlive()
                && mode() == TAXI && onGround()
                && Math.abs(speed) < 0.001
                && getDeltaMovement().lengthSqr() < 1.0E-6;
    }

    /**
     * NaN without a hull, so no support height can be compared.
     */
    public double turntableSupportY() {
        return hull == null ? Double.NaN : getY() + hull.supportFloor();
    }

    /**
     * Checks support for the pose, through the articulated stop check when couplers are active,
     * and returns level bounds at that pose; an unsupported pose returns null.
     */
    public AABB turntableBounds(Vec3 position, float yaw) {
        boolean supported = articulation.active()
                ? hull.articulate(this, 0.0).stopSupported(
                new NativeVehicleHull.ArticulatedMove.Pose(
                        position, yaw, 0.0F, 0.0F,
                        articulation.current()))
                : hull.supportedPose(this, position, yaw);
        return supported
                ? hull.bounds(position, yaw, 0.0F, 0.0F, facing()) : null;
    }

    boolean hasHoverLift() {
        return admitted() && propulsion.canHover(this);
    }

    /**
     * Outside hover the current pose must be supported; in hover the vehicle needs lift and a
     * clear pose at the 0.35 airborne margin.
     */
    boolean validCouplingPose() {
        if (mode() != HOVER) {
            return turntableBounds(position(), getYRot()) != null;
        }
        if (!hasHoverLift()) return false;
        return articulation.active()
                ? hull.articulate(this, 0.35).clearPose()
                : hull.clearPose(this, position(), getYRot());
    }

    public void positionTurntablePassengers() {
        for (Entity rider : getPassengers()) positionRider(rider);
    }

    /**
     * Returns null unless the rider sits in an assigned seat of this vehicle; otherwise it places
     * the rider's box at the seat cushion for the given position and yaw.
     */
    public AABB turntablePassengerBounds(Entity rider, Vec3 position,
                                         float yaw) {
        NativeVehicleSeats.Seat seat = assignedSeat(rider);
        if (seat == null || rider.getVehicle() != this) return null;
        Vec3 at = position.add(bodyOffset(
                        seat.root(), seat.cushion(), yaw))
                .subtract(rider.getVehicleAttachmentPoint(this));
        return rider.getDimensions(rider.getPose()).makeBoundingBox(at);
    }

    /**
     * Returns null when flight can be chosen or is already active. Admission problems come first;
     * a taxiing vehicle must also be grounded, which clients judge from a synced clearance in [0,
     * 0.002).
     */
    public String flightBlocker(Player actor) {
        if (mode() == FLIGHT) return null;
        NativeVehiclePropulsion.Readout readout = flightReadout();
        String reason = com.evmevel.physics.FlightAdmission.blocker(
                readout.drives() > 0 || readout.ratedTakeoffMass() > 0.0,
                readout.thrust(), readout.fuel(), readout.effectiveMass(),
                isPilot(actor));
        if (reason != null) return reason;
        boolean grounded = onGround() || level().isClientSide
                && groundClearance() >= 0.0F && groundClearance() < 0.002;
        return mode() == TAXI && !grounded
                ? "Flight: settle on the ground"
                : null;
    }

    /**
     * Returns a bitmask of selectable modes: bit 0 park, bit 1 taxi, bit 2 hover, bit 3 flight,
     * with the current mode's bit always set. Example: a pilot parked in taxi with hover lift and
     * flight clearance gets 2 | 1 | 4 | 8 = 15.
     */
    public int statusModes(Player actor) {
        if (!admitted() || !isAlive()
                || emergencyOwner != null
                || !level().isClientSide
                && NativeVehicleTransfer.escrowed(this)
        ) return 0;
        int selected = mode() + 1;
        int mask = 1 << selected;
        // Parking needs taxi mode, no running autonavigation, ground contact, near-zero speed and
        // a yaw within 12 degrees of a multiple of 90.
        boolean parkedPose = mode() == TAXI && !autonavigationRunning()
                && (onGround() || level().isClientSide
                && groundClearance() >= 0.0F
                && groundClearance() < 0.002)
                && Math.abs(driveSpeed()) < 0.001
                && Mth.degreesDifferenceAbs(getYRot(),
                Math.round(getYRot() / 90.0F) * 90.0F) <= 12.0F;
        if (parkedPose && couplersParkable()) mask |= 1;
        if (!isPilot(actor)) return mask;
        NativeVehiclePropulsion.Readout reading = flightReadout();
        // Taxi is offered from any mode except hover, and from hover only within 3 blocks of
        // ground by the synced clearance.
        if (mode() != HOVER
                || groundClearance() >= 0.0F
                && groundClearance() <= 3.0F
        ) mask |= 2;
        if (reading.canHover()) mask |= 4;
        if (flightBlocker(actor) == null) mask |= 8;
        return mask;
    }

    @Override
    protected AABB makeBoundingBox() {
        // Before install the base entity box is used; afterwards the hull computes bounds from
        // position, yaw, pitch, bank and facing.
        return hull == null
                ? super.makeBoundingBox()
                : hull.bounds(position(), getYRot(),
                hullPitch(), hullBank(), facing());
    }

    @Override
    public boolean isPickable() {
        return admitted() && isAlive();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The vehicle ignores all damage.
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity rider) {
        // The client accepts any passenger; the server decides through mayMount.
        return level().isClientSide || mayMount(rider);
    }

    @Override
    public boolean hasExactlyOnePlayerPassenger() {
        // In high flight or transfer escrow this always reports false, whatever the passengers
        // are.
        return !highFlight() && !NativeVehicleTransfer.escrowed(this)
                && super.hasExactlyOnePlayerPassenger();
    }

    /**
     * Only a living, non-spectator server player in the same level can mount an admitted vehicle
     * with no pending emergency park or escrow, and only when a seat is chosen and allowed.
     */
    boolean mayMount(Entity rider) {
        if (!(rider instanceof ServerPlayer player) || !player.isAlive()
                || player.isSpectator() || player.level() != level()
                || !admitted() || !isAlive() || emergencyOwner != null
                || NativeVehicleTransfer.escrowed(this)) return false;
        NativeVehicleSeats.Seat seat = mountSeat(player);
        return seat != null && mayUseSeat(player, seat);
    }

    /**
     * The pilot seat is limited to the owner, any player while there is no owner, or Creative
     * players; every seat must also be free for this UUID in the synced assignments.
     */
    private boolean mayUseSeat(ServerPlayer rider,
                               NativeVehicleSeats.Seat seat) {
        return (!seat.pilot() || owner == null
                || owner.equals(rider.getUUID()) || rider.isCreative())
                && NativeVehicleSeats.available(
                entityData.get(SEAT_ASSIGNMENTS),
                seat.root(), rider.getStringUUID());
    }

    /**
     * A seat chosen by board or restoreTransferSeat wins; otherwise an existing assignment, then
     * the pilot seat. In high flight only an existing assignment is used.
     */
    private NativeVehicleSeats.Seat mountSeat(ServerPlayer rider) {
        if (boardingRider == rider) return boardingSeat;
        NativeVehicleSeats.Seat assigned = assignedSeat(rider);
        return assigned != null || highFlight()
                ? assigned : seats.at(pilotSeat());
    }

    /**
     * Assignments map a rider UUID string to the seat root as a long; a missing or mistyped entry
     * returns null.
     */
    NativeVehicleSeats.Seat assignedSeat(Entity rider) {
        CompoundTag assignments = entityData.get(SEAT_ASSIGNMENTS);
        String key = rider.getStringUUID();
        return assignments.contains(key, Tag.TAG_LONG)
                ? seats.at(BlockPos.of(
                assignments.getLong(key))) : null;
    }

    /**
     * Every current passenger must have an assignment entry, and each must be a connected, living
     * player seated rather than walking in the cabin; otherwise the transfer is refused with the
     * message shown.
     */
    CompoundTag liveSeatAssignments() {
        CompoundTag assigned = entityData.get(SEAT_ASSIGNMENTS);
        if (assigned.size() != getPassengers().size()) {
            throw new IllegalArgumentException(
                    "Wait for the assigned riders before transferring the vehicle");
        }
        for (Entity rider : getPassengers()) {
            if (!(rider instanceof ServerPlayer player)
                    || player.hasDisconnected()
                    || !player.isAlive()
                    || assignedSeat(rider) == null
                    || walkingInCabin(rider)) {
                throw new IllegalArgumentException(
                        "Seat all riders before transferring the vehicle");
            }
        }
        // Returns a copy so the caller cannot change the synced tag.
        return assigned.copy();
    }

    boolean mayRestoreTransferSeat(ServerPlayer rider, BlockPos root) {
        NativeVehicleSeats.Seat seat = seats.at(root);
        if (seat == null || rider.level() != level()
                || !rider.isAlive() || rider.isSpectator()) return false;
        return mayUseSeat(rider, seat);
    }

    /**
     * Returns true at once if the rider already sits in this seat. Otherwise it mounts with force
     * set and teleports the rider to its current position and rotation, so the client moves with
     * the new mount.
     */
    boolean restoreTransferSeat(ServerPlayer rider, BlockPos root) {
        NativeVehicleSeats.Seat seat = seats.at(root);
        if (!mayRestoreTransferSeat(rider, root) || !admitted() || !isAlive()
                || emergencyOwner != null
                || NativeVehicleTransfer.escrowed(this)) return false;
        if (rider.getVehicle() == this) {
            return seat.equals(assignedSeat(rider));
        }
        if (rider.isPassenger()) return false;
        boardingRider = rider;
        boardingSeat = seat;
        try {
            if (!rider.startRiding(this, true)) return false;
            rider.connection.teleport(
                    rider.getX(), rider.getY(), rider.getZ(),
                    rider.getYRot(), rider.getXRot());
            return true;
        } finally {
            boardingRider = null;
            boardingSeat = null;
        }
    }

    /**
     * Edits a copy and sets it back, so the synced value changes to a new tag and reaches clients.
     */
    private void assignSeat(
            Entity rider,
            NativeVehicleSeats.Seat seat
    ) {
        CompoundTag assignments =
                entityData.get(SEAT_ASSIGNMENTS).copy();
        if (seat == null) {
            assignments.remove(rider.getStringUUID());
        } else {
            assignments.putLong(rider.getStringUUID(),
                    seat.root().asLong());
        }
        entityData.set(SEAT_ASSIGNMENTS, assignments);
    }

    /**
     * The helm is the first player passenger whose assigned seat is the pilot seat, so a player in
     * any other seat is never the pilot.
     */
    private Player helm() {
        for (Entity rider : getPassengers()) {
            if (rider instanceof Player player) {
                NativeVehicleSeats.Seat seat =
                        assignedSeat(player);
                if (seat != null && seat.pilot()) return player;
            }
        }
        return null;
    }

    public boolean isPilot(Player rider) {
        return rider != null && helm() == rider;
    }

    private ServerPlayer pilot() {
        return helm() instanceof ServerPlayer rider ? rider : null;
    }

    NativeVehicleSeats.Seat seatAt(BlockPos root) {
        return seats.at(root);
    }

    /**
     * Walking riders stand in the cabin during flight; many seat and control checks treat them
     * differently from seated riders.
     */
    public boolean walkingInCabin(Entity rider) {
        return cabin.walking(rider);
    }

    public Vec3 cabinFeet(Entity rider) {
        return cabin.feet(rider);
    }

    /**
     * Standing up is allowed only in the cruise phase with no emergency park pending.
     */
    boolean canStandInFlight() {
        return flightPhase == FLIGHT && emergencyOwner == null;
    }

    void publishCabin(CompoundTag data) {
        entityData.set(CABIN, data);
    }

    @Override
    public boolean canRiderInteract() {
        return true;
    }

    /**
     * Walking riders stand at their cabin feet point plus their own attachment offset; seated
     * riders sit at the seat cushion, moved with the seat's body. Without an assignment the server
     * uses zero, while the client uses the synced pilot seat, cushion height and shift.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(
            Entity passenger,
            EntityDimensions dimensions,
            float scale
    ) {
        NativeVehicleSeats.Seat seat =
                assignedSeat(passenger);
        Vec3 feet = cabin.feet(passenger);
        if (seat != null && feet != null) {
            return bodyOffset(seat.root(), feet)
                    .add(passenger.getVehicleAttachmentPoint(this));
        }
        if (seat != null) {
            return bodyOffset(seat.root(), seat.cushion());
        }
        if (!level().isClientSide) return Vec3.ZERO;
        BlockPos at = pilotSeat();
        Vector3f shift = entityData.get(SEAT_SHIFT);
        Vec3 fallback =
                new Vec3(at.getX() + shift.x(),
                        at.getY() + entityData.get(CUSHION),
                        at.getZ() + shift.z());
        return bodyOffset(at, fallback);
    }

    /**
     * In grounded taxi mode, searches rings 1 to 4 blocks out from the rider's block in the order
     * DismountHelper gives for the vehicle's heading, trying heights from one above to two below.
     * A spot is taken only if its chunk is loaded and the rider's box there misses the vehicle's
     * box; otherwise the base location is raised by 0.02.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(
            LivingEntity passenger
    ) {
        if (admitted() && mode() == TAXI && onGround()) {
            BlockPos seat = BlockPos.containing(passenger.position());
            var heading = net.minecraft.core.Direction.fromYRot(
                    getYRot() + facing().toYRot());
            NativeVehicleSeats.Seat assigned =
                    assignedSeat(passenger);
            // A seat on a coupled body uses that body's turned seat facing, found by transforming
            // a unit step and taking the nearest horizontal direction.
            if (assigned != null && bodyAt(assigned.root()) != 0) {
                Vec3 forward = Vec3.atLowerCornerOf(
                        assigned.facing().getNormal());
                Vec3 worldForward = bodyOffset(assigned.root(), forward)
                        .subtract(bodyOffset(
                                assigned.root(), Vec3.ZERO));
                heading = net.minecraft.core.Direction.getNearest(
                        worldForward.x, 0.0, worldForward.z);
            }
            int[][] offsets = DismountHelper.offsetsForDirection(heading);
            for (int radius = 1; radius <= 4; radius++) {
                for (int[] direction : offsets) {
                    BlockPos at = seat.offset(
                            direction[0] * radius, 0,
                            direction[1] * radius);
                    if (!level().hasChunkAt(at)) continue;
                    for (int dy = 1; dy >= -2; dy--) {
                        Vec3 feet = DismountHelper.findSafeDismountLocation(
                                passenger.getType(), level(), at.above(dy), true);
                        if (feet != null && !getBoundingBox().intersects(
                                passenger.getDimensions(passenger.getPose())
                                        .makeBoundingBox(feet))) return feet;
                    }
                }
            }
        }
        return super.getDismountLocationForPassenger(passenger).add(
                0.0, 0.02, 0.0);
    }

    /**
     * Boarding is refused for riders already riding, in high flight, or without permission at the
     * seat's world position; the chosen seat reaches mountSeat through the boarding fields.
     */
    private boolean board(ServerPlayer rider,
                          NativeVehicleSeats.Seat seat) {
        if (rider.isPassenger() || highFlight()
                || !level().mayInteract(
                rider, BlockPos.containing(toWorld(seat.root())))) return false;
        boardingRider = rider;
        boardingSeat = seat;
        try {
            return rider.startRiding(this);
        } finally {
            boardingRider = null;
            boardingSeat = null;
        }
    }

    @Override
    protected void addPassenger(Entity rider) {
        // After the base adds the rider, a server player is given the seat mountSeat chose and
        // placed on it.
        super.addPassenger(rider);
        if (rider instanceof ServerPlayer player) {
            NativeVehicleSeats.Seat seat = mountSeat(player);
            if (seat != null) {
                assignSeat(player, seat);
                positionRider(player);
            }
        }
    }

    /**
     * Lets a rider who kept an assignment rejoin during high flight; the forced mount skips the
     * usual mount checks, and the terrain is refreshed after.
     */
    boolean resumeFlightSeat(ServerPlayer rider) {
        if (!highFlight() || rider.isPassenger()
                || assignedSeat(rider) == null) return false;
        if (!rider.startRiding(this, true)) return false;
        rider.connection.teleport(
                rider.getX(), rider.getY(), rider.getZ(),
                rider.getYRot(), rider.getXRot());
        cruise.refreshTerrain();
        return true;
    }

    /**
     * Keeps only the assignments of riders still aboard, after the cabin keeps only its occupied
     * entries.
     */
    void releaseVacantFlightSeats() {
        cabin.retainOccupied();
        CompoundTag occupied = new CompoundTag();
        CompoundTag assignments = entityData.get(SEAT_ASSIGNMENTS);
        for (Entity rider : getPassengers()) {
            String key = rider.getStringUUID();
            if (assignments.contains(key, Tag.TAG_LONG)) {
                occupied.putLong(key, assignments.getLong(key));
            }
        }
        entityData.set(SEAT_ASSIGNMENTS, occupied);
    }

    @Override
    protected void removePassenger(Entity rider) {
        // The helm is checked before removal because afterwards the rider no longer counts as a
        // passenger.
        boolean wasPilot = helm() == rider;
        super.removePassenger(rider);
        if (level().isClientSide) return;
        // A disconnect during high flight keeps the seat and cabin entry for resumeFlightSeat; if
        // the pilot left, server ticks pause for 60 ticks.
        if (highFlight() && rider instanceof ServerPlayer player
                && player.hasDisconnected()) {
            if (wasPilot) awaitingPilotUntil = level().getGameTime() + 60L;
        } else {
            cabin.remove(rider);
            assignSeat(rider, null);
        }
        if (wasPilot) resetHelmInput();
    }

    /**
     * Clears keys, keyboard state and input time so drive sees no held keys.
     */
    private void resetHelmInput() {
        keys = 0;
        flightKeyboard.clear();
        inputAt = Long.MIN_VALUE;
    }

    @Override
    public InteractionResult interact(Player actor, InteractionHand hand) {
        // Escrow is only known on the server, so the client skips that check.
        if (!admitted() || hand != InteractionHand.MAIN_HAND
                || !actor.isAlive() || actor.isSpectator()
                || !level().isClientSide
                && NativeVehicleTransfer.escrowed(this)) {
            return InteractionResult.PASS;
        }
        Ray ray = localRay(actor);
        if (ray == null) return InteractionResult.PASS;
        // The hull trace gives the nearest clicked cell and its squared distance, which also
        // limits how far cockpit controls can be reached.
        NativeVehicleHull.TargetHit traced = trace(ray, actor);
        NativeVehicleMeters.CockpitClick cockpit =
                cockpitHit(actor, ray, traced.distance());
        if (cockpit != null) {
            // Cockpit clicks need the seated pilot and interaction permission at the seat; a click
            // with no meter row is handled as an instrument action, which must also pass
            // availableStatus.
            if (actor instanceof ServerPlayer rider && isPilot(rider)) {
                BlockPos seat = assignedSeat(rider).root();
                BlockPos at = BlockPos.containing(toWorld(seat));
                if (level().mayInteract(rider, at)) {
                    if (cockpit.click() != null) {
                        meters.activate(
                                seat, cockpit.click(),
                                level().getGameTime()
                        );
                    } else if (rider.mayUseItemAt(
                            at, net.minecraft.core.Direction.UP,
                            rider.getMainHandItem()
                    )) {
                        int action = availableStatus(
                                rider, cockpit.instrumentAction(),
                                true, showsEmergencyPark(rider));
                        if (action >= 0) {
                            applyStatusAction(rider, seat, action);
                        }
                    }
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        BlockPos target = traced.pos();
        if (target == null) return InteractionResult.PASS;
        // Doors and other mechanisms take the click next; a consumed action on the server can
        // change collision, so the bounds are rebuilt.
        InteractionResult mechanismUse =
                mechanisms.interact(this, target, actor);
        if (mechanismUse != InteractionResult.PASS) {
            if (!level().isClientSide && mechanismUse.consumesAction()) {
                setBoundingBox(makeBoundingBox());
            }
            return mechanismUse;
        }
        // An empty hand on a coupler cell toggles it, unless the actor rides some other vehicle.
        if (hull.isCoupler(target) && actor.getItemInHand(hand).isEmpty()
                && (!actor.isPassenger() || actor.getVehicle() == this)) {
            if (actor instanceof ServerPlayer server) {
                NativeVehicleTransfer.toggleCoupler(
                        server, this, target
                );
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // The ray is moved into the frame of the body that owns the target so panels on coupled
        // sections are hit correctly.
        Ray targetRay = ray.inBody(bodyTransform(bodyAt(target), 1.0F));
        int navigation = navigationAction(actor, targetRay, target);
        if (navigation != 0) {
            if (actor instanceof ServerPlayer rider) {
                NativeNavigationRuntime.glassAction(
                        rider, this, target, navigation);
            } else {
                NativeGlassNavigation.CLIENT.pan(
                        this, target, navigation);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        int action = statusAction(actor, targetRay, target);
        // Emergency park (6) and park (0) win over every other use of the cell
        if (action == 6 || action == 0) {
            // Only the server applies the action; both sides report success so the client does not
            // try other uses.
            if (actor instanceof ServerPlayer rider) {
                applyStatusAction(rider, target, action);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (canUseApu(actor, target)) {
            if (actor instanceof ServerPlayer server) {
                NativeApuBindings.openCarried(
                        server, this, target,
                        resources.apu(target).state.settings()
                );
            }
            return InteractionResult.sidedSuccess(
                    level().isClientSide
            );
        }
        if (isEngineCell(target)) {
            if (actor instanceof ServerPlayer server) {
                // The clicked cell may be any engine part, so the owning core is looked up and
                // rechecked by canUseEngine.
                BlockPos core = resources.engineOwner(target);
                if (!canUseEngine(server, core, target)) {
                    return InteractionResult.FAIL;
                }
                NativeDriveBindings.openCarried(
                        server, this, target,
                        new NativeDriveBindings.Edit(
                                0, core,
                                propulsion.settings(core),
                                propulsion.channels(core)
                        )
                );
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // The root cell at local zero, or any cell clicked with the Configurizer, opens the
        // vehicle bindings.
        if (controllerHit(actor, target)) {
            return NativeVehicleBindings.open(actor, this)
                    ? InteractionResult.sidedSuccess(level().isClientSide)
                    : InteractionResult.PASS;
        }
        if (action >= 0) {
            if (actor instanceof ServerPlayer rider) {
                applyStatusAction(rider, target, action);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        NativeVehicleMeters.Click row = meterHit(actor, targetRay, target);
        if (row != null) {
            if (actor instanceof ServerPlayer rider
                    && level().mayInteract(
                    rider, BlockPos.containing(toWorld(target)))) {
                meters.activate(
                        target, row, level().getGameTime()
                );
            }
            return InteractionResult.sidedSuccess(
                    level().isClientSide
            );
        }
        // Seats are last: sneaking past everything above, a rider walking in the cabin may take a
        // free seat, and a player on foot with an empty hand boards.
        NativeVehicleSeats.Seat seat = seats.clicked(target);
        if (seat == null || actor.isPassenger() && !walkingInCabin(actor)
                || !actor.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        if (actor instanceof ServerPlayer rider) {
            if (walkingInCabin(rider) && mayUseSeat(rider, seat)
                    && (highFlight() || level().mayInteract(
                    rider, BlockPos.containing(toWorld(seat.root()))))) {
                assignSeat(rider, seat);
                cabin.sit(rider);
                positionRider(rider);
            } else if (!rider.isPassenger()) board(rider, seat);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Action codes: 6 emergency park, 0 park, 4 toggle autonavigation, 5 next autonavigation
     * entry, speed autopilot panel codes, and anything else a mode request for action - 1, so 1
     * taxi, 2 hover and 3 flight.
     */
    private void applyStatusAction(ServerPlayer rider, BlockPos target, int action) {
        if (action == 6) {
            requestEmergencyPark(rider);
        } else if (action == 0) {
            NativeVehicleTransfer.park(rider, this);
        } else if (action == 4 || action == 5) {
            if (rider == pilot() && level().mayInteract(rider, BlockPos.containing(toWorld(target)))) {
                if (action == 4) {
                    autonavigation.toggle();
                } else {
                    autonavigation.next();
                }
                publishAutonavigation();
            }
        } else if (SpeedAutopilotPanel.control(action)) {
            if (rider == pilot() && !NativeVehicleTransfer.escrowed(this)
                    && level().mayInteract(rider, BlockPos.containing(toWorld(target)))
            ) {
                if (SpeedAutopilotPanel.heading(action)) {
                    entityData.set(HEADING_HOLD, FlightHeadingHold.change(
                            headingHoldSetting(), action, compassHeading()));
                } else {
                    entityData.set(SPEED_HOLD, FlightSpeedHold.change(
                            speedHoldSetting(), action, speed));
                }
            }
        } else {
            requestMode(rider, action - 1);
        }
    }

    @Override
    public InteractionResult interactAt(
            Player actor,
            Vec3 hit,
            InteractionHand hand
    ) {
        return interact(actor, hand);
    }

    /**
     * Uses the block's local point at half height, with x and z as stored.
     */
    Vec3 toWorld(BlockPos local) {
        return toWorld(local, new Vec3(local.getX(),
                local.getY() + 0.5, local.getZ()));
    }

    public Vec3 toWorld(BlockPos owner, Vec3 point) {
        return position().add(bodyOffset(owner, point));
    }

    private Vec3 bodyOffset(BlockPos owner, Vec3 point) {
        return bodyOffset(owner, point, getYRot());
    }

    /**
     * A point on a coupled body is first placed by that body's transform, then rotated with the
     * hull's yaw, pitch and bank into a world offset from the vehicle position.
     */
    private Vec3 bodyOffset(
            BlockPos owner, Vec3 point, float yaw
    ) {
        int body = bodyAt(owner);
        if (body != 0) {
            double[] posed = bodyTransform(body, 1.0F)
                    .point(point.x, point.y, point.z);
            point = new Vec3(posed[0], posed[1], posed[2]);
        }
        return rotateLocalDirection(point, yaw, hullPitch());
    }

    /**
     * The client relies on the engine cells found at spawn; the server asks resources for an
     * owning core.
     */
    private boolean isEngineCell(BlockPos target) {
        return level().isClientSide
                ? clientEngineCells.contains(target)
                : resources.engineOwner(target) != null;
    }

    /**
     * Same reach and actor rules as canUseApu. On the server the core must own the clicked cell,
     * the actor must be the owner, nothing may be escrowed, and the actor must be allowed to
     * interact and use the held item at the cell's world position.
     */
    public boolean canUseEngine(
            Player actor,
            BlockPos core,
            BlockPos target
    ) {
        if (!admitted() || !isAlive() || !actor.isAlive() || actor.isSpectator()
                || actor.level() != level()
                || actor.getEyePosition().distanceToSqr(toWorld(target)) > 64.0
        ) return false;
        if (level().isClientSide) {
            return clientEngineCells.contains(target);
        }
        BlockPos physical = BlockPos.containing(toWorld(target));
        return core != null && core.equals(resources.engineOwner(target))
                && actor.getUUID().equals(owner)
                && !NativeVehicleTransfer.escrowed(this)
                && level().mayInteract(actor, physical)
                && actor.mayUseItemAt(
                        physical, net.minecraft.core.Direction.UP,
                        actor.getMainHandItem()
                );
    }

    /**
     * After a successful change the packed engine settings are republished so clients update their
     * MaxwellSettings.
     */
    public boolean configureEngine(
            ServerPlayer actor,
            BlockPos target,
            NativeDriveBindings.Edit edit
    ) {
        if (!canUseEngine(actor, edit.root(), target)
                || !propulsion.configure(edit.root(),
                edit.config(), edit.channels())
        ) return false;
        entityData.set(MAXWELL_SETTINGS, propulsion.engineSettings());
        return true;
    }

    /**
     * canUseEngine proves the core owns the clicked cell before its tank is purged; the fuel
     * change is published at once instead of waiting for the 10-tick readout.
     */
    public boolean purgeEngine(ServerPlayer actor, BlockPos core, BlockPos target) {
        if (!canUseEngine(actor, core, target)) return false;
        propulsion.tank(core).purge();
        propulsion.fuelChanged();
        publishFlightReadout();
        return true;
    }

    private static boolean controllerHit(Player actor, BlockPos target) {
        return target.equals(BlockPos.ZERO)
                || actor.getMainHandItem().is(
                EvmeVelBootstrap.CONFIGURIZER.get());
    }

    /**
     * Runs the same checks as interact, in the same order, without acting, and reports whether the
     * look ray would hit something usable.
     */
    public boolean pointsAtMountedControl(Player actor) {
        Ray ray = localRay(actor);
        if (ray == null) return false;
        NativeVehicleHull.TargetHit traced = trace(ray, actor);
        if (cockpitHit(actor, ray, traced.distance()) != null) return true;
        BlockPos target = traced.pos();
        if (target == null) return false;
        if (mechanisms.contains(target)) return true;
        Ray targetRay =
                ray.inBody(bodyTransform(bodyAt(target), 1.0F));
        if (navigationAction(actor, targetRay, target) != 0) return true;
        if (walkingInCabin(actor)) {
            return seats.clicked(target) != null
                    && actor.getMainHandItem().isEmpty();
        }
        if (!isEngineCell(target) && !canUseApu(actor, target)
                && !controllerHit(actor, target)) {
            return statusAction(actor, targetRay, target) >= 0
                    || meterHit(actor, targetRay, target) != null;
        }
        return true;
    }

    /**
     * Cockpit controls work only for the seated pilot who is not sneaking and has an empty main
     * hand; the ray is moved into the seat's body frame and limited by the hull obstruction
     * distance.
     */
    private NativeVehicleMeters.CockpitClick cockpitHit(
            Player actor, Ray ray, double obstruction
    ) {
        NativeVehicleSeats.Seat seat = isPilot(actor) && !walkingInCabin(actor)
                ? assignedSeat(actor) : null;
        if (meters == null || seat == null
                || actor.isShiftKeyDown()
                || !actor.getMainHandItem().isEmpty()) {
            return null;
        }
        Ray seatRay = ray.inBody(bodyTransform(bodyAt(seat.root()), 1.0F));
        return meters.cockpitHit(
                seat.root(), seatRay.start, seatRay.end, obstruction);
    }

    private NativeVehicleMeters.Click meterHit(
            Player actor, Ray ray, BlockPos target
    ) {
        return meters == null || actor.isShiftKeyDown()
                ? null
                : meters.hit(target, ray.start, ray.end);
    }

    /**
     * A segment in vehicle-local coordinates; inBody moves both ends into a body's frame by the
     * inverse transform and returns itself for the identity pose.
     */
    record Ray(Vec3 start, Vec3 end) {
        Ray inBody(RigidTransform pose) {
            if (pose == RigidTransform.IDENTITY) return this;
            return new Ray(inverse(pose, start), inverse(pose, end));
        }
        private static Vec3 inverse(RigidTransform pose, Vec3 point) {
            double[] local = pose.inverse(point.x, point.y, point.z);
            return new Vec3(local[0], local[1], local[2]);
        }
    }

    /**
     * Reach is the smaller of 8 blocks and the player's interaction range. Outside high flight,
     * terrain hit first shortens the ray, so the vehicle cannot be clicked through walls; a ray
     * over unloaded columns returns null.
     */
    private Ray localRay(Player actor) {
        if (hull == null) return null;
        Vec3 start = actor.getEyePosition();
        Vec3 end = start.add(actor.getLookAngle().scale(
                Math.min(8.0, actor.entityInteractionRange())));
        if (!NativeVehicleHull.loadedColumns(level(),
                new AABB(start, end).inflate(1.0E-5))) return null;
        if (!highFlight()) {
            BlockHitResult terrain = level().clip(new ClipContext(
                    start, end,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    actor));
            if (terrain.getType() != HitResult.Type.MISS) {
                end = terrain.getLocation();
            }
        }
        return rootRay(
                start, end, position(), getYRot(),
                hullPitch(), hullBank()
        );
    }

    private Ray rootRay(Vec3 start, Vec3 end, Vec3 at,
                        float yaw, float pitch, float bank) {
        return new Ray(
                NativeVehicleHull.inverse(start, at, yaw, pitch, bank, facing()),
                NativeVehicleHull.inverse(end, at, yaw, pitch, bank, facing())
        );
    }

    /**
     * A seated rider's own seat cells are skipped so the ray passes through the seat being sat in.
     */
    private NativeVehicleHull.TargetHit trace(
            Ray ray, Entity actor, float partial
    ) {
        NativeVehicleSeats.Seat seat = actor.getVehicle() == this
                && !walkingInCabin(actor) ? assignedSeat(actor) : null;
        return hull.trace(this, ray, seat == null ? Set.of()
                : seat.cells(), partial);
    }

    private NativeVehicleHull.TargetHit trace(Ray ray,
                                              Player actor) {
        return trace(ray, actor, 1.0F);
    }

    /**
     * Traces with the interpolated render pose and returns the world hit point. The hull distance
     * is squared, so the fraction is its square root over the segment length: a hit at squared
     * distance 4 on a segment of squared length 16 lies halfway along.
     */
    public Vec3 pickBody(
            Entity actor,
            Vec3 start,
            Vec3 end,
            float partial
    ) {
        if (!admitted()) return null;
        float yaw = Mth.rotLerp(partial, yRotO, getYRot());
        Ray ray = rootRay(
                start, end, getPosition(partial), yaw,
                renderPitch(partial), renderBank(partial)
        );
        NativeVehicleHull.TargetHit hit =
                trace(ray, actor, partial);
        if (hit.pos() == null) return null;
        return start.lerp(
                end, Math.sqrt(hit.distance()
                        / start.distanceToSqr(end)));
    }

    public BlockPos hit(Player actor) {
        Ray ray = localRay(actor);
        return ray == null ? null : trace(ray, actor).pos();
    }

    /**
     * Only glass whose instrument choice is -5 acts as navigation glass.
     */
    public NativeGlassDisplay.Panel navigationGlass(BlockPos local) {
        NativeGlassDisplay.Panel panel = glassPanels.get(local);
        return panel != null && panel.choice() == -5 ? panel : null;
    }

    public com.evmevel.redstone.ChannelList navigationGlassChannels(
            BlockPos local
    ) {
        return glassNavigationChannels.getOrDefault(
                local, com.evmevel.redstone.ChannelList.EMPTY);
    }

    public BlockPos navigationGlassPosition(BlockPos local) {
        return BlockPos.containing(
                NativeVehicleObservers.worldPoint(this, local));
    }

    /**
     * Read access needs an admitted vehicle, a living non-spectator in the same level, navigation
     * glass at the cell, no escrow on the server, and the cell within 8 blocks of the eye.
     */
    public boolean canReadNavigationGlass(
            Player actor, BlockPos local
    ) {
        return admitted() && isAlive() && actor.isAlive()
                && !actor.isSpectator() && actor.level() == level()
                && navigationGlass(local) != null
                && (level().isClientSide
                || !NativeVehicleTransfer.escrowed(this))
                && actor.getEyePosition().distanceToSqr(
                toWorld(local)) <= 64.0;
    }

    public boolean canUseNavigationGlass(
            Player actor, BlockPos local
    ) {
        if (!canReadNavigationGlass(actor, local)) return false;
        BlockPos pos = BlockPos.containing(toWorld(local));
        return level().mayInteract(actor, pos)
                && actor.mayUseItemAt(
                pos, net.minecraft.core.Direction.UP,
                actor.getMainHandItem()
        );
    }

    /**
     * Returns 0 for no action: sneaking, holding an item, missing rights or a non-navigation cell
     * all fall back to other uses.
     */
    private int navigationAction(Player actor, Ray ray, BlockPos target) {
        NativeGlassDisplay.Panel pane = navigationGlass(target);
        return pane == null || actor.isShiftKeyDown()
                || !actor.getMainHandItem().isEmpty()
                || !canUseNavigationGlass(actor, target) ? 0
                : pane.navigationAction(
                ray.start.add(0.5, 0.0, 0.5),
                ray.end.add(0.5, 0.0, 0.5));
    }

    /**
     * Glass panels answer alone for their cell; status panels are checked in order until one
     * yields an allowed action. Emergency park (6) needs the emergency conditions, and -1 means no
     * action.
     */
    private int statusAction(Player actor, Ray ray, BlockPos target) {
        boolean emergency = showsEmergencyPark(actor);
        boolean mounted = isPilot(actor);
        NativeGlassDisplay.Panel glass = glassPanels.get(target);
        if (glass != null) {
            int requested = glass.action(
                    ray.start.add(0.5, 0.0, 0.5),
                    ray.end.add(0.5, 0.0, 0.5));
            return availableStatus(actor, requested, mounted, emergency);
        }
        for (NativeVehicleStatus.Panel panel : status) {
            if (!panel.pos().equals(target)) continue;
            int selected = panel.action(ray.start, ray.end);
            if (selected == 6) {
                return emergency ? selected : -1;
            }
            int action = availableStatus(actor, selected, mounted, emergency);
            if (action >= 0) return action;
        }
        return -1;
    }

    /**
     * Decides whether a requested action may run. Autonavigation actions need the pilot, a module
     * and a mode other than flight; speed autopilot codes need the pilot and an active hold; other
     * codes must be 0 to 3. Non-pilots may only park, and every mode or park action must be set in
     * statusModes, except the pilot's server-side flight request, which goes on so requestMode can
     * tell the pilot why flight is refused.
     */
    private int availableStatus(Player actor, int selected,
                                boolean mounted, boolean emergency) {
        if (selected == 6) {
            return emergency ? selected : -1;
        }
        if (selected == 4 || selected == 5) {
            return mounted && hasAutonavigation()
                    && mode() != FLIGHT ? selected : -1;
        }
        if (SpeedAutopilotPanel.control(selected)) {
            return mounted && canHoldSpeed() ? selected : -1;
        }
        if (selected < 0 || selected >= 4) return -1;
        if (mounted && selected == 3 && !level().isClientSide) {
            return selected;
        }
        return (selected != 0 && !mounted)
                || (statusModes(actor) & (1 << selected)) == 0
                ? -1 : selected;
    }

    /**
     * Only diagonal screens flagged as shallow in their tile tag get custom collision from the
     * screen geometry.
     */
    private static void addShallowScreen(
            BlockPos pos, BlockState state, CompoundTag raw,
            NativeScreenBlock screen,
            Map<BlockPos, java.util.List<AABB>> collision
    ) {
        if (raw == null || !raw.getBoolean(
                "ShallowDiagonalScreen")) return;
        NativeScreenGeometry shape = NativeScreenGeometry.of(
                screen.family(), screen.screenState(state),
                false, -1, false, -1, false, true);
        collision.put(pos, shape.collision());
    }

    /**
     * Diagonal glass always gets its own collision boxes; only interactive or navigation panels
     * are kept for clicks.
     */
    private static void addGlass(BlockPos pos, BlockState state, CompoundTag raw,
                                 Map<BlockPos, java.util.List<AABB>> collision,
                                 Map<BlockPos, NativeGlassDisplay.Panel> panels) {
        if (NativeGlassDisplay.isDiagonal(state)) {
            collision.put(pos,
                    NativeGlassDisplay.diagonalGeometry(state, raw).boxes());
        }
        NativeGlassDisplay.Panel panel =
                NativeGlassDisplay.fromSnapshot(pos, state, raw);
        if (panel != null && (VehicleInstrument.interactive(panel.choice())
                || panel.choice() == -5)) {
            panels.put(pos, panel);
        }
    }

    /**
     * Accepts key masks only from a rider of this vehicle in the same level who is alive, not a
     * spectator, with the vehicle admitted and not escrowed.
     */
    void input(ServerPlayer actor, int mask) {
        if (actor.getVehicle() != this
                || actor.level() != level()
                || actor.isSpectator()
                || !actor.isAlive()
                || !admitted()
                || NativeVehicleTransfer.escrowed(this)) return;
        long now = level().getGameTime();
        // 128 is the use key rather than a movement mask
        if (mask == 128) {
            // The use key works for the pilot or a cabin walker once per tick, and only while no
            // container menu is open.
            if ((actor == pilot()
                    || walkingInCabin(actor))
                    && now != usedAt
                    && actor.containerMenu == actor.inventoryMenu) {
                interact(actor, InteractionHand.MAIN_HAND);
                usedAt = now;
            }
            return;
        }
        // In flight mode the cabin may take the mask for walking, and then the pilot's held keys
        // are cleared.
        if (mode() == FLIGHT
                && cabin.input(actor, mask)) {
            if (actor == pilot()) resetHelmInput();
            return;
        }
        if (actor != pilot()) return;
        if (emergencyOwner != null) return;
        keys = mask;
        // From the cruise phase on, the keyboard state also receives the forward and strafe axes.
        if (flightPhase >= CRUISE) {
            flightKeyboard.receive(
                    axis(mask, 1, 2), axis(mask, 8, 4));
        }
        inputAt = now;
    }

    /**
     * The client only advances visual state: render attitude, articulation, interpolation, cabin
     * and mechanisms, rebuilding bounds when bodies move or shapes change. The server stops under
     * escrow, pauses while a disconnected pilot is awaited in high flight, and otherwise runs
     * meters, resources, mechanisms, cabin, drive and couplers before publishing state.
     */
    @Override
    public void tick() {
        super.tick();
        if (!admitted()) return;
        if (level().isClientSide) {
            previousClientBounds = bodyCount() > 1
                    ? getBoundingBox() : null;
            previousClientPitch = clientPitch;
            clientPitch = hullPitch();
            previousClientBank = clientBank;
            clientBank = hullBank();
            articulation.clientTick();
            tickInterpolation();
            cabin.clientTick();
            Map<BlockPos, java.util.List<AABB>> shapes = mechanisms.collision();
            mechanisms.advance(level().getGameTime());
            // A changed collision map object means the mechanisms produced new shapes.
            if (articulation.active()
                    || shapes != mechanisms.collision()) {
                setBoundingBox(makeBoundingBox());
            }
            return;
        }
        if (NativeVehicleTransfer.escrowed(this)) {
            resources.closeOutputs();
            return;
        }
        if (highFlight() && pilot() == null
                && level().getGameTime() < awaitingPilotUntil) return;
        meters.expire(level().getGameTime());
        resources.tick(this);
        Map<BlockPos, java.util.List<AABB>>
                mechanismShapes = mechanisms.collision();
        mechanisms.tick(
                this, resources, level().getGameTime()
        );
        if (mechanismRevision != mechanisms.revision()) {
            mechanismRevision = mechanisms.revision();
            entityData.set(DOOR_POSES, mechanisms.publicData());
        }
        if (mechanismShapes != mechanisms.collision()) {
            setBoundingBox(makeBoundingBox());
        }
        if (armRevision != resources.armRevision()) {
            armRevision = resources.armRevision();
            entityData.set(ARM_POSES, resources.armPoses());
            setBoundingBox(makeBoundingBox());
        }
        // A full meter sample is asked for every 5th tick; the levels are republished only when
        // the sample reports a change.
        if (meters.sample(this, resources, tickCount % 5 == 0)) {
            entityData.set(METER_LEVELS, meters.publicData());
        }
        cabin.serverTick();
        drive();
        resources.couplers.tick(this, resources);
        publishAutonavigation();
        publishSpeedHold();
        // Terrain is tracked only while cruising or gliding below high flight with a pilot aboard.
        if ((flightPhase == CRUISE
                || flightPhase == GLIDING) && !highFlight()
                && pilot() != null) flightTerrain.update();
        else flightTerrain.close();
        if (emergencyOwner != null) finishEmergencyPark();
        // The readout and clearance go out every 10 ticks instead of every tick.
        if (tickCount % 10 == 0) {
            publishFlightReadout();
            if (!status.isEmpty()) {
                entityData.set(CLEARANCE,
                        hull.clearance(this));
            }
        }
    }

    /**
     * With several bodies, culling uses the union of this tick's and last tick's bounds so moving
     * sections are not culled early.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        AABB current = getBoundingBox();
        return previousClientBounds == null
                ? current : current.minmax(previousClientBounds);
    }

    /**
     * Gives 1, 0 or -1: with keys 1 | 8, axis(keys, 1, 2) is 1 and axis(keys, 8, 4) is 1; with
     * both bits of a pair set the result is 0.
     */
    private static int axis(int keys, int positive, int negative) {
        return ((keys & positive) != 0 ? 1 : 0)
                - ((keys & negative) != 0 ? 1 : 0);
    }

    /**
     * Drives one server tick. Stale or absent pilot input becomes zero keys, thrust is burned for
     * runway, cruise and gliding phases, and autonavigation may take the whole tick. Flight phases
     * go to flight; otherwise the runway roll, taxi and hover are moved here, with articulated
     * vehicles going to driveArticulated.
     */
    private void drive() {
        ServerPlayer pilot = pilot();
        boolean active = pilot != null && !walkingInCabin(pilot)
                && inputAt >= 0
                && level().getGameTime() - inputAt <= 10;
        int motion = active ? keys : 0;
        int forward = axis(motion, 1, 2);
        int strafe = axis(motion, 8, 4);
        boolean braking = (motion & 16) != 0;
        // Bit 16 both brakes in taxi and raises in hover, so braking and rising share a key.
        int riseInput = (motion & 16) != 0 ? 1 : 0;
        int descentInput = (motion & 32) != 0 ? 1 : 0;
        double mass = propulsion.mass(this);
        double thrust = propulsion.burn(this,
                flightPhase == RUNWAY || flightPhase == CRUISE
                        || flightPhase == GLIDING,
                mass);
        // A parked waypoint is cleared once autonavigation is not active.
        if (!autonavigation.active() && parkedWaypoint != null) {
            parkedWaypoint(null);
        }
        if (autonavigation.tick(braking)) return;
        if (flightPhase >= CRUISE) {
            entityData.set(STEERING, 0.0F);
            flightKeyboard.advance(
                    active && launchTicks == 0);
            flight(
                    active,
                    flightKeyboard.forward(),
                    flightKeyboard.strafe(),
                    mass,
                    thrust
            );
            entityData.set(SPEED, (float) speed);
            fallDistance = 0.0F;
            return;
        }
        boolean runway = flightPhase == RUNWAY;
        // The runway roll ends back in taxi when input stops, the brake is pressed, the wheels
        // leave the ground or the mass can no longer fly.
        if (runway && (!active || braking || !onGround()
                || !FlightEnvelope.canFly(mass, thrust))) {
            setMode(TAXI, NO_FLIGHT);
            runway = false;
        }
        boolean hover = mode() == HOVER;
        boolean boost = hover && (motion & 64) != 0;
        double push = propulsion.thrusterSpeedShare(this);
        // Example: a thruster share of 0.25 gives a hover cruise speed of 0.8 × max(0.35, 0.5) =
        // 0.4, or 0.5 with boost; in taxi the same share gives lerp(0.25, 0.3, 0.4) = 0.325.
        double normalSpeed = hover
                ? 0.8 * Math.max(0.35, Math.sqrt(push))
                * (boost ? 1.25 : 1.0)
                : Mth.lerp(push, 0.3, 0.4);
        double targetSpeed = runway ? 0.6
                : !hover && braking ? 0.0 : forward * normalSpeed;
        // Rates per tick: the runway uses the takeoff acceleration, driving uses 0.028 with boost,
        // 0.018 with a forward key or 0.008 without, and braking or idle input uses 0.045.
        speed = approach(
                speed, targetSpeed,
                runway
                        ? FlightEnvelope.takeoffAcceleration(mass, thrust)
                        : active && (hover || !braking)
                        ? forward == 0 ? 0.008
                        : boost ? 0.028 : 0.018
                        : 0.045
        );
        float steering = hover
                ? 0.0F : (float) approach(
                entityData.get(STEERING),
                strafe,
                0.18
        );
        entityData.set(STEERING, steering);
        NativeTaxiWheels wheels = hull.taxiWheels(facing());
        // Hover yaws at 2.4 degrees per tick per strafe step; taxi turns through the wheels, so a
        // stopped vehicle turns by whatever wheels.turn gives at speed 0.
        float turn = hover ? 2.4F * strafe
                : wheels.turn(steering, speed);
        if (articulation.active()) {
            driveArticulated(
                    hover, runway, forward, riseInput - descentInput,
                    turn
            );
            return;
        }
        // Only a grounded taxi turns about the wheel pivot; hover turns about the origin, and the
        // pivot shift keeps the pivot fixed in the world.
        Vec3 pivot = !hover && onGround()
                ? wheels.pivot : Vec3.ZERO;
        float oldYaw = getYRot();
        float yaw = hull.turn(this, oldYaw, turn, pivot);
        Vec3 pivotShift = NativeVehicleHull.pivotShift(
                facing(), pivot, oldYaw, yaw
        );
        setYRot(Mth.wrapDegrees(yaw));
        int verticalInput = riseInput - descentInput;
        Vec3 at = position().add(pivotShift);
        Vec3 heading = NativeVehicleHull.rotate(
                new Vec3(
                        facing().getStepX(), 0.0, facing().getStepZ()
                ), yaw, 0.0F, facing());
        double dx = heading.x * speed;
        double dz = heading.z * speed;
        // Taxi adds 0.04 gravity per tick to the vertical motion, with a fall speed of at most
        // 0.5.
        double dy = hover
                ? hoverRise(yaw, verticalInput)
                : Math.max(-0.5, getDeltaMovement().y - 0.04);
        // Movement is clipped against the world axis by axis: vertical first, then x, then z from
        // the new point.
        double movedY = hull.clip(this, at, yaw, dy, net.minecraft.core.Direction.Axis.Y);
        double movedX = hull.clip(
                this, at.add(0.0, movedY, 0.0), yaw, dx,
                net.minecraft.core.Direction.Axis.X
        );
        double movedZ = hull.clip(
                this, at.add(movedX, movedY, 0.0), yaw, dz,
                net.minecraft.core.Direction.Axis.Z
        );
        // Supported means a downward move was stopped while the bounds sit over loaded columns.
        boolean supported = dy < 0.0 && movedY != dy
                && NativeVehicleHull.loadedColumns(
                level(), hull.bounds(at, yaw, 0.0F, 0.0F, facing())
                        .move(0.0, dy, 0.0)
        );
        // A blocked horizontal move on the ground tries a step: lift up to 0.5, move across, then
        // drop back by the lift plus 0.04. The step is taken only if it covers more ground and
        // something stops the drop.
        if (supported && (movedX != dx || movedZ != dz)) {
            double up = hull.clip(this, at, yaw, 0.5, Direction.Axis.Y);
            if (up > 0.001) {
                double stepX = hull.clip(
                        this, at.add(0.0, up, 0.0), yaw, dx, Direction.Axis.X
                );
                double stepZ = hull.clip(
                        this, at.add(stepX, up, 0.0), yaw, dz, Direction.Axis.Z
                );
                double down = hull.clip(
                        this, at.add(stepX, up, stepZ),
                        yaw, -up - 0.04, Direction.Axis.Y
                );
                if (stepX * stepX + stepZ * stepZ
                        > movedX * movedX + movedZ * movedZ
                        && down > -up - 0.04) {
                    movedX = stepX;
                    movedY = up + down;
                    movedZ = stepZ;
                }
            }
        }
        // Any clipped horizontal move ends the vehicle's speed, so it does not push against a
        // wall.
        if (movedX != dx || movedZ != dz) speed = 0.0;
        // A hover climb or descent that is blocked resets the hover target to the reached height.
        if (hover && movedY != dy) {
            hoverTarget = at.y + movedY;
        }
        setOnGround(supported);
        setPos(at.x + movedX, at.y + movedY, at.z + movedZ);
        setBoundingBox(makeBoundingBox());
        // Vertical motion is kept only while falling freely, so gravity builds up; otherwise it is
        // reset to 0.
        setDeltaMovement(
                movedX + pivotShift.x,
                !supported && movedY == dy ? movedY : 0.0,
                movedZ + pivotShift.z
        );
        // A runway roll lifts off once speed reaches 0.6 with the backward axis held (forward <
        // 0); losing support or speed drops it back to taxi.
        if (runway) {
            if (!supported || speed == 0.0) {
                setMode(TAXI, NO_FLIGHT);
            } else if (speed >= 0.6 && forward < 0) {
                setMode(FLIGHT, CRUISE);
                launchTicks = hull.launchTicks();
            }
        }
        entityData.set(SPEED, (float) speed);
        fallDistance = 0.0F;
    }

    /**
     * Same steps as the rigid mover, but each move goes through the articulated solver: turn about
     * the articulation pivot, lower, then move along x and z, with a step-up when support is found
     * but the horizontal move fell short.
     */
    private void driveArticulated(boolean hover, boolean runway,
                                  int forward, int verticalInput,
                                  float turn) {
        NativeVehicleHull.ArticulatedMove motion =
                hull.articulate(this, hover ? 0.35 : 0.0);
        NativeVehicleHull.ArticulatedMove.Pose start = motion.start();
        Vec3 pivot = articulation.pivot();
        float targetYaw = start.yaw() + turn;
        Vec3 shifted = start.position().add(NativeVehicleHull.pivotShift(
                facing(), pivot, start.yaw(), targetYaw
        ));
        NativeVehicleHull.ArticulatedMove.Pose turning =
                motion.advance(start, shifted, targetYaw,
                        start.pitch(), start.bank());
        Vec3 heading = NativeVehicleHull.rotate(
                new Vec3(
                        facing().getStepX(), 0.0, facing().getStepZ()
                ), turning.yaw(), 0.0F, facing());
        double dx = heading.x * speed;
        double dz = heading.z * speed;
        double dy = hover
                ? hoverRise(turning.yaw(), verticalInput)
                : Math.max(-0.5, getDeltaMovement().y - 0.04);
        NativeVehicleHull.ArticulatedMove.Pose lowered =
                moveArticulated(motion, turning, 0.0, dy, 0.0);
        boolean supported = dy < 0.0
                && lowered.position().y
                > turning.position().y + dy + 1.0E-5
                && motion.stopSupported(lowered);
        NativeVehicleHull.ArticulatedMove.Pose alongX =
                moveArticulated(motion, lowered, dx, 0.0, 0.0);
        NativeVehicleHull.ArticulatedMove.Pose settled =
                moveArticulated(motion, alongX, 0.0, 0.0, dz);
        // A hover tick that moved nothing lets the solver settle the sections from the start pose.
        if (hover && settled == start) {
            settled = motion.settle(start);
        }
        if (supported
                && !matches(settled.position(), turning.position()
                .add(dx, settled.position().y
                        - turning.position().y, dz))) {
            NativeVehicleHull.ArticulatedMove.Pose raised =
                    moveArticulated(motion, turning, 0.0, 0.5, 0.0);
            double rise = raised.position().y - turning.position().y;
            if (rise > 0.001) {
                NativeVehicleHull.ArticulatedMove.Pose stepX =
                        moveArticulated(motion, raised, dx, 0.0, 0.0);
                NativeVehicleHull.ArticulatedMove.Pose stepZ =
                        moveArticulated(motion, stepX, 0.0, 0.0, dz);
                NativeVehicleHull.ArticulatedMove.Pose stepped =
                        moveArticulated(
                                motion, stepZ, 0.0, -rise - 0.04, 0.0);
                // The step is kept only if it covers more horizontal ground than the plain move,
                // by more than 1e-6 squared, and ends supported.
                if (stepped.position().subtract(raised.position())
                        .horizontalDistanceSqr()
                        > settled.position()
                        .subtract(turning.position())
                        .horizontalDistanceSqr() + 1.0E-6
                        && motion.stopSupported(stepped)) {
                    settled = stepped;
                }
            }
        }
        Vec3 moved = settled.position().subtract(turning.position());
        if (Math.abs(moved.x - dx) > 1.0E-5
                || Math.abs(moved.z - dz) > 1.0E-5) {
            speed = 0.0;
        }
        supported = supported && motion.stopSupported(settled);
        if (hover && Math.abs(moved.y - dy) > 1.0E-5) {
            hoverTarget = settled.position().y;
        }
        setOnGround(supported);
        applyArticulated(motion, settled);
        Vec3 delta =
                settled.position().subtract(start.position());
        setDeltaMovement(
                delta.x,
                !supported && !(Math.abs(moved.y - dy) > 1.0E-5)
                        ? moved.y : 0.0,
                delta.z
        );
        if (runway) {
            if (!supported || speed == 0.0) {
                setMode(TAXI, NO_FLIGHT);
            } else if (speed >= 0.6 && forward < 0) {
                setMode(FLIGHT, CRUISE);
                launchTicks = hull.launchTicks();
            }
        }
        entityData.set(SPEED, (float) speed);
        fallDistance = 0.0F;
    }

    /**
     * 1e-10 squared distance, so points within 1e-5 blocks count as equal.
     */
    private static boolean matches(Vec3 first, Vec3 second) {
        return first.distanceToSqr(second) < 1.0E-10;
    }

    /**
     * Moves a pose by an offset while keeping its yaw, pitch and bank, letting the solver clip it.
     */
    private static NativeVehicleHull.ArticulatedMove.Pose moveArticulated(
            NativeVehicleHull.ArticulatedMove motion,
            NativeVehicleHull.ArticulatedMove.Pose from,
            double x, double y, double z
    ) {
        return motion.advance(
                from,
                from.position().add(x, y, z),
                from.yaw(),
                from.pitch(),
                from.bank()
        );
    }

    /**
     * Commits the pose to the solver, then copies yaw, pitch, bank and position to the entity and
     * republishes joint poses for clients.
     */
    private void applyArticulated(
            NativeVehicleHull.ArticulatedMove motion,
            NativeVehicleHull.ArticulatedMove.Pose pose
    ) {
        motion.commit(pose);
        setYRot(Mth.wrapDegrees(pose.yaw()));
        entityData.set(PITCH, pose.pitch());
        entityData.set(BANK, pose.bank());
        setPos(
                pose.position().x,
                pose.position().y,
                pose.position().z
        );
        setBoundingBox(makeBoundingBox());
        entityData.set(JOINT_POSES, articulation.network());
    }

    /**
     * Stops all motion and steering so a blocked or finished autonavigation leg leaves the vehicle
     * still.
     */
    void brakeAutonavigation() {
        speed = 0.0;
        setDeltaMovement(Vec3.ZERO);
        entityData.set(SPEED, 0.0F);
        entityData.set(STEERING, 0.0F);
    }

    /**
     * Moves one autonavigation tick along leg, steering toward lookAhead when it has length. The
     * yaw change is limited to 3 degrees per tick, and travel is 0.12 scaled by the cosine of the
     * remaining heading error, never below a factor of 0.25: an error of 60 degrees gives 0.06 per
     * tick. Returns false and brakes when the move is blocked, and true for a leg shorter than
     * 1e-8.
     */
    boolean followAutonavigation(
            BlockPos rack, Vec3 leg, Vec3 lookAhead
    ) {
        double distance = leg.horizontalDistance();
        if (distance < 1.0E-8) return true;
        Vec3 heading =
                lookAhead.horizontalDistanceSqr() > 1.0E-9
                        ? lookAhead : leg;
        var forward = facing();
        float desired = (float) Math.toDegrees(
                Math.atan2(heading.z, heading.x)
                        - Math.atan2(
                        forward.getStepZ(), forward.getStepX()
                ));
        float oldYaw = getYRot();
        // The vehicle turns about the rack's x and z, so the rack stays in place while the hull
        // yaws.
        Vec3 pivot = new Vec3(
                rack.getX(), 0.0, rack.getZ()
        );
        float turn = Mth.clamp(
                Mth.wrapDegrees(desired - oldYaw), -3.0F, 3.0F
        );
        if (articulation.active()) {
            return followArticulated(
                    leg, distance, pivot, oldYaw + turn
            );
        }
        float yaw = hull.turn(this, oldYaw, turn, pivot);
        double travel = Math.min(distance, 0.12 * Math.max(
                0.25, Math.cos(Math.toRadians(
                        Mth.wrapDegrees(desired - yaw)))));
        Vec3 offset = NativeVehicleHull.pivotShift(
                forward, pivot, oldYaw, yaw
        );
        Vec3 at = position().add(offset);
        Vec3 proposed =
                leg.scale(travel / distance);
        double dx = hull.clip(
                this, at, yaw, proposed.x, Direction.Axis.X
        );
        double dz = hull.clip(
                this, at.add(dx, 0.0, 0.0), yaw, proposed.z,
                Direction.Axis.Z
        );
        // A move cut short on either axis by more than 1e-6 is not taken.
        Vec3 next = at.add(dx, 0.0, dz);
        // Any shortened horizontal move brakes and reports failure. So does a requested turn that
        // the hull refused entirely, and a taxi step to where nothing stops a 0.04 drop.
        boolean clear = !(Math.abs(dx - proposed.x) > 1.0E-6)
                && !(Math.abs(dz - proposed.z) > 1.0E-6)
                && (mode() != TAXI
                || hull.clip(
                this, next, yaw, -0.04,
                Direction.Axis.Y
        ) != -0.04)
                && (turn == 0.0F || yaw != oldYaw);
        if (!clear) {
            brakeAutonavigation();
            return false;
        }
        setYRot(Mth.wrapDegrees(yaw));
        setPos(next.x, next.y, next.z);
        setBoundingBox(makeBoundingBox());
        setDeltaMovement(offset.add(dx, 0.0, dz));
        entityData.set(STEERING, 0.0F);
        speed = travel;
        entityData.set(SPEED, (float) speed);
        fallDistance = 0.0F;
        return true;
    }

    /**
     * The articulated follower turns to the given yaw with pitch and bank forced to 0 and travels
     * up to 0.12 without the cosine slowdown; any refused turn, shortened move or, in taxi,
     * unsupported end brakes and returns false.
     */
    private boolean followArticulated(
            Vec3 leg, double distance, Vec3 pivot, float yaw
    ) {
        NativeVehicleHull.ArticulatedMove motion =
                hull.articulate(
                        this, mode() == HOVER ? 0.35 : 0.0);
        NativeVehicleHull.ArticulatedMove.Pose start = motion.start();
        Vec3 point = start.position().add(
                NativeVehicleHull.pivotShift(
                        facing(), pivot, start.yaw(), yaw
                )
        );
        NativeVehicleHull.ArticulatedMove.Pose turned =
                motion.advance(start, point, yaw, 0.0F, 0.0F);
        double travel = Math.min(distance, 0.12);
        Vec3 direction =
                leg.scale(travel / distance);
        NativeVehicleHull.ArticulatedMove.Pose end =
                moveArticulated(
                        motion, turned, direction.x, 0.0, direction.z
                );
        boolean clear = !(Math.abs(Mth.wrapDegrees(
                yaw - turned.yaw())) > 0.001)
                && matches(end.position(), turned.position()
                .add(direction.x, 0.0, direction.z))
                && (mode() != TAXI
                || motion.stopSupported(end));
        if (!clear) {
            brakeAutonavigation();
            return false;
        }
        applyArticulated(motion, end);
        setDeltaMovement(end.position()
                .subtract(start.position()));
        entityData.set(STEERING, 0.0F);
        speed = travel;
        entityData.set(SPEED, (float) speed);
        fallDistance = 0.0F;
        return true;
    }

    /**
     * Returns the vertical distance actually allowed. The rigid path only clips and leaves the
     * move to the caller, while the articulated path commits the solver pose and republishes
     * joints itself.
     */
    private double advanceVertical(double amount, double airborne) {
        if (!articulation.active()) {
            return hull.clip(
                    this, position(), getYRot(), amount, Direction.Axis.Y
            );
        }
        NativeVehicleHull.ArticulatedMove motion =
                hull.articulate(this, airborne);
        NativeVehicleHull.ArticulatedMove.Pose start = motion.start();
        NativeVehicleHull.ArticulatedMove.Pose end =
                moveArticulated(motion, start, 0.0, amount, 0.0);
        motion.commit(end);
        entityData.set(JOINT_POSES, articulation.network());
        return end.position().y - start.position().y;
    }

    enum WaypointMode { READY, MOVING, BLOCKED }

    /**
     * Prepares the vehicle for a waypoint in hover or taxi. Any flight phase blocks; taxi is ready
     * on the ground. A hover target outside the hull ceiling or below one above the world floor
     * blocks; otherwise the vehicle climbs or sinks toward it and returns MOVING until it is
     * within 0.001 or the move is fully blocked.
     */
    WaypointMode waypointMode(boolean hover, double altitude) {
        if (flightPhase != NO_FLIGHT) return WaypointMode.BLOCKED;
        if (!hover && mode() == TAXI) {
            return onGround()
                    ? WaypointMode.READY : WaypointMode.BLOCKED;
        }
        if (hover) {
            if (!propulsion.canHover(this)
                    || altitude > hull.ceiling(
                    this, getYRot(), 0.0F, 0.0F)
                    || altitude < level().getMinBuildHeight() + 1) {
                return WaypointMode.BLOCKED;
            }
            if (mode() == TAXI) {
                finishFlight(HOVER);
            }
            hoverTarget = altitude;
            if (Math.abs(getY() - altitude) < 0.001) {
                brakeAutonavigation();
                setOnGround(hull.groundWithin(this, 0.002));
                return WaypointMode.READY;
            }
        } else if (hull.groundWithin(this, 0.002)) {
            setOnGround(true);
            finishFlight(TAXI);
            return WaypointMode.READY;
        }
        double move = hover
                ? hoverRise(getYRot(), 0) : -0.24;
        // The hover step is cut to the remaining distance so it does not pass the target height.
        if (hover && Math.abs(move) > Math.abs(altitude - getY())) {
            move = altitude - getY();
        }
        double clipped = advanceVertical(move, hover ? 0.35 : 0.0);
        brakeAutonavigation();
        if (Math.abs(clipped) < 1.0E-8) {
            return WaypointMode.BLOCKED;
        }
        setPos(getX(), getY() + clipped, getZ());
        setBoundingBox(makeBoundingBox());
        setDeltaMovement(0.0, clipped, 0.0);
        setOnGround(false);
        fallDistance = 0.0F;
        return WaypointMode.MOVING;
    }

    /**
     * Returns this tick's vertical speed in hover. The acceleration is 0.03 + 0.105 × (1 − load),
     * so a full or unrated load gives 0.03. The target speed is the speed that can still brake to
     * zero at the hover target, capped at 0.42: with acceleration 0.03 and 0.3 to go, ticks =
     * (sqrt(81) − 1) / 2 = 4 and the speed is 0.3 / 4 + 0.03 × 3 / 2 = 0.12.
     */
    private double hoverRise(
            float yaw, int verticalInput
    ) {
        double floor = level().getMinBuildHeight() + 1;
        double ceiling = hull.ceiling(this, yaw, 0.0F, 0.0F);
        double capacity = propulsion.hoverCapacity();
        double load = capacity > 0.0
                ? Math.min(1.0, propulsion.grossMass(this) / capacity)
                : 1.0;
        double acceleration = 0.03 + 0.105 * (1.0 - load);
        // A held climb or descend key aims at the ceiling or the floor; afterwards the target
        // becomes the braking point, so releasing the key stops smoothly.
        if (verticalInput != 0) {
            hoverTarget = verticalInput > 0 ? ceiling : floor;
        }
        hoverTarget = Mth.clamp(hoverTarget, floor, ceiling);
        double delta = hoverTarget - getY();
        double distance = Math.abs(delta);
        int ticks = Math.max(1, (int) Math.ceil(
                (Math.sqrt(1.0 + 8.0 * distance / acceleration)
                        - 1.0) * 0.5));
        double targetSpeed = Math.min(0.42, distance / ticks
                + acceleration * (ticks - 1) * 0.5);
        // The result is clamped so this tick can never pass the floor or the ceiling.
        double rise = Mth.clamp(
                approach(getDeltaMovement().y,
                        Math.copySign(targetSpeed, delta), acceleration),
                Math.min(0.0, floor - getY()),
                Math.max(0.0, ceiling - getY())
        );
        if (verticalInput != 0) {
            // Distance covered while braking from this speed: from 0.12 at 0.03 per tick takes 4
            // ticks and 4 × (0.12 − 0.045) = 0.3 blocks.
            int stopTicks = (int) Math.ceil(Math.abs(rise) / acceleration);
            double stoppingDistance =
                    stopTicks * (Math.abs(rise)
                            - acceleration * (stopTicks - 1) * 0.5);
            hoverTarget = Mth.clamp(
                    getY() + Math.copySign(stoppingDistance, rise),
                    floor, ceiling
            );
        }
        return rise;
    }

    /**
     * Entering any flight phase stops autonavigation; keyboard state is reset and the cabin is
     * cleared whenever the mode is not flight.
     */
    private void setMode(int mode, int phase) {
        if (phase != NO_FLIGHT && autonavigation != null
                && autonavigation.active()) {
            autonavigation.stop(
                    NativeVehicleAutonavigation.Status.OFF
            );
        }
        flightPhase = phase;
        flightKeyboard.clear();
        entityData.set(MODE, (byte) mode);
        if (mode != FLIGHT) cabin.clear();
    }

    boolean assembleHover() {
        if (!hasHoverLift()) return false;
        finishFlight(HOVER);
        return true;
    }

    /**
     * Only the pilot can change mode, and not during an emergency park. Flight needs thrust, a
     * flyable mass and, from taxi, ground contact, and starts in cruise from hover or on the
     * runway from taxi. Hover needs lift. A request during cruise or later phases only switches to
     * a recovery or landing phase, and taxi from hover needs ground within 3 blocks.
     */
    private void requestMode(ServerPlayer rider, int mode) {
        if (rider != pilot() || mode == mode() || emergencyOwner != null) return;
        if (mode == FLIGHT) {
            double available = propulsion.thrust(this, true);
            // No thrust at all gets a message that depends on whether a Maxwell Drive is fitted.
            if (available == 0.0) {
                notifyPilot(
                        rider,
                        propulsion.hasMaxwell()
                                ? "Fuel and enable the Maxwell Drive before selecting Flight."
                                : "Flight requires a Maxwell Drive or Vehicle Thrusters."
                );
                return;
            }
            if (!FlightEnvelope.canFly(
                    propulsion.mass(this), available
            )) {
                notifyPilot(
                        rider,
                        "Effective weight exceeds the available takeoff limit."
                );
                return;
            }
            if (mode() == TAXI && !onGround()) {
                notifyPilot(rider, "Takeoff requires a runway.");
                return;
            }
            // A backward speed is cleared so the runway roll starts from rest.
            speed = Math.max(0.0, speed);
            launchTicks = 0; keys = 0;
            setMode(FLIGHT, mode() == HOVER ? CRUISE : RUNWAY);
            return;
        }
        if (mode == HOVER && !propulsion.canHover(this)) {
            double mass = propulsion.grossMass(this);
            double capacity = propulsion.hoverCapacity();
            // Example message: a capacity of 40 with a gross mass of 52.5 reads "supports 40
            // weight units. This craft weighs 52.5."
            notifyPilot(
                    rider,
                    mass > capacity && capacity > 0.0
                            ? String.format(Locale.ROOT,
                            "Hover lift supports %d weight units. This craft weighs %.1f.",
                            (int) capacity, mass
                    )
                            : !sectionLift()
                            ? "Hover requires three lift blocks in each connected Coupler section and a Vehicle Thruster."
                            : "Hover requires three lift blocks and a Vehicle Thruster."
            );
            return;
        }
        if (flightPhase >= CRUISE) {
            flightPhase = mode == HOVER ? hoverRecoveryPhase() : LANDING;
            return;
        }
        if (mode == TAXI && mode() == HOVER
                && !hull.groundWithin(this, 3.0)) {
            notifyPilot(rider, "Descend within three blocks of solid ground before selecting Taxi.");
            return;
        }
        if (autonavigation.active()) {
            autonavigation.stop(
                    NativeVehicleAutonavigation.Status.OFF
            );
        }
        finishFlight(mode);
    }

    /**
     * Emergency park also needs the owner, nearness to the vehicle, no escrow and either no riders
     * or the actor as the only rider.
     */
    boolean mayEmergencyPark(ServerPlayer actor) {
        return showsEmergencyPark(actor) && actor.getUUID().equals(owner)
                && NativeVehicleMenu.near(actor, this)
                && !NativeVehicleTransfer.escrowed(this)
                && (getPassengers().isEmpty()
                || getPassengers().size() == 1
                && getFirstPassenger() == actor);
    }

    /**
     * Stops autonavigation and all input, and grants 1200 ticks to finish; a hovering or flying
     * vehicle is sent into the landing phase first.
     */
    boolean requestEmergencyPark(ServerPlayer actor) {
        if (!mayEmergencyPark(actor)) {
            notifyPilot(actor, "Emergency Park requires the vehicle owner, Creative Mode and the Configurizer.");
            return false;
        }
        if (autonavigation != null && autonavigation.active()) {
            autonavigation.stop(
                    NativeVehicleAutonavigation.Status.OFF
            );
            publishAutonavigation();
        }
        emergencyOwner = actor.getUUID();
        emergencyDeadline = level().getGameTime() + 1200L;
        keys = 0;
        flightKeyboard.clear();
        inputAt = Long.MIN_VALUE;
        speed = 0.0;
        if (mode() != TAXI) setMode(FLIGHT, LANDING);
        notifyPilot(actor, "Preparing Emergency Park.");
        return true;
    }

    /**
     * Cancels when the owner is gone, dead, in another level, no longer qualifies, out of time or
     * more than 8 blocks from the bounds. It waits until the vehicle taxis still on the ground,
     * then snaps yaw to the nearest multiple of 90 before parking: a yaw of 47 turns by 43 to 90.
     */
    private void finishEmergencyPark() {
        ServerLevel world = (ServerLevel) level();
        ServerPlayer actor = world.getServer().getPlayerList().getPlayer(emergencyOwner);
        if (actor == null || !actor.isAlive() || actor.level() != world
                || !showsEmergencyPark(actor)
                || world.getGameTime() >= emergencyDeadline
                || getBoundingBox().distanceToSqr(actor.getEyePosition()) > 64.0) {
            emergencyOwner = null;
            if (actor != null) notifyPilot(actor, "Emergency Park canceled. The vehicle remains assembled.");
            return;
        }
        if (mode() != TAXI || !onGround() || Math.abs(speed) > 0.001) return;
        emergencyOwner = null;
        float yaw = getYRot();
        float turn = Mth.wrapDegrees(
                Math.round(yaw / 90.0F) * 90 - yaw);
        float accepted = hull.turn(this, yaw, turn);
        // The hull may accept only part of the turn; anything short of the full snap gives up with
        // a message.
        if (Math.abs(Mth.wrapDegrees(accepted - yaw - turn)) > 0.001) {
            notifyPilot(actor, "Emergency Park needs room to align the hull with the block grid.");
            return;
        }
        setYRot(Mth.wrapDegrees(accepted));
        setBoundingBox(makeBoundingBox());
        if (actor.getVehicle() == this) actor.stopRiding();
        NativeVehicleTransfer.park(actor, this);
    }

    private static void notifyPilot(ServerPlayer rider, String message) {
        rider.displayClientMessage(Component.literal(message), true);
    }

    /**
     * Runs one flight tick. Cruise falls to hover recovery, landing or gliding when the mass
     * cannot fly or no pilot is aboard, and gliding resumes cruise once flight is possible.
     * Landing phases or an altitude more than 0.02 above the ceiling go to flightDescent;
     * otherwise attitude, speed and climb are worked out and passed to flightMove.
     */
    private void flight(boolean active, int forward, int strafe,
                        double mass, double thrust) {
        if (flightPhase == CRUISE
                && (!FlightEnvelope.canFly(mass, thrust) || pilot() == null)) {
            flightPhase = propulsion.canHover(this)
                    ? hoverRecoveryPhase()
                    : pilot() == null ? LANDING : GLIDING;
        }
        if (flightPhase == GLIDING) {
            if (pilot() == null) flightPhase = LANDING;
            else if (FlightEnvelope.canFly(mass, thrust)) {
                flightPhase = CRUISE;
            } else {
                glide();
                return;
            }
        }

        double altitude = flightAltitude();
        double ceiling = propulsion.ceiling(mass, thrust);
        // Thrust no greater than the thrusters alone limits cruise speed to 1.0 and caps the
        // ceiling at 200 in high flight or the hull ceiling below it.
        boolean thrusterOnly =
                thrust <= propulsion.thrusterThrust();
        boolean geographicallyPowered =
                cruise.allowsTransit() && !thrusterOnly;
        if (!geographicallyPowered) {
            ceiling = Math.min(ceiling,
                    highFlight()
                            ? 200.0
                            : hull.ceiling(
                    this, getYRot(), hullPitch(), hullBank()));
        }
        if (flightPhase >= LANDING || altitude > ceiling + 0.02) {
            flightDescent(ceiling);
            return;
        }

        double response = FlightEnvelope.response(mass, thrust);
        setOnGround(false);
        boolean launching = launchTicks > 0;
        rollRate = AircraftAttitude.rollRate(
                rollRate, active && !launching ? strafe : 0, response
        );
        float bank = AircraftAttitude.bank(hullBank(), rollRate);
        // Strafe input while the heading hold is on turns the hold off by negating the setting;
        // with no strafe the hold sets the bank.
        if (canHoldSpeed() && headingHoldSetting() > 0
                && !launching) {
            if (active && strafe != 0) {
                entityData.set(HEADING_HOLD,
                        -headingHoldSetting());
            } else {
                bank = FlightHeadingHold.bank(
                        headingHoldSetting(),
                        compassHeading(), hullBank());
            }
        }
        double roll = Math.toRadians(bank);
        // The elevator input is the inverted forward axis, scaled up to 1.06 at full response.
        elevatorRate = AircraftAttitude.elevatorRate(
                elevatorRate, active && !launching
                        ? (float) (-forward)
                        * (float) (0.7 + 0.36 * response) : 0.0F
        );
        float pitch = AircraftAttitude.pitch(
                hullPitch(),
                (float) (elevatorRate * Math.cos(roll))
        );
        float yaw = getYRot()
                + AircraftAttitude.coordinatedTurn(roll, response)
                + (float) (elevatorRate * Math.sin(roll));
        // A pilot walking in the cabin gets a level hull: pitch moves toward 0 by 2.25 degrees per
        // tick and both rates are cleared.
        if (walkingInCabin(pilot())) {
            pitch = (float) approach(hullPitch(), 0.0, 2.25);
            bank = AircraftAttitude.levelBank(hullBank());
            roll = Math.toRadians(bank); yaw = getYRot();
            elevatorRate = 0.0F; rollRate = 0.0F;
        }
        // During launch the hull climbs 0.17 per tick with yaw and bank held, and pitches 3
        // degrees in the last two launch ticks.
        if (launching) {
            pitch = launchTicks <= 2 ? 3.0F : 0.0F; bank = 0.0F;
            yaw = getYRot(); launchTicks--;
        }

        double targetSpeed = FlightEnvelope.reserveCruiseSpeed(
                altitude, mass, thrust);
        if (thrusterOnly) {
            targetSpeed = Math.min(
                    targetSpeed, 1.0
            );
        }
        boolean approaching = false;
        // Below 256 outside high flight, the clearance 60 blocks ahead is smoothed and may lower
        // the target speed; an approach that lowers it brakes at least 0.06 per tick.
        if (!highFlight()
                && cruise.allowsTransit()
                && altitude < 256.0) {
            float clearance = hull.clearance(this, 60.0);
            approachClearance = FlightEnvelope.smoothClearance(
                    approachClearance,
                    clearance >= 0.0F
                            ? clearance : Double.POSITIVE_INFINITY);
            double approachSpeed = FlightEnvelope.approachSpeed(
                    targetSpeed, approachClearance,
                    launching || getDeltaMovement().y > 0.05 && pitch > 2.0F,
                    hull.length(facing())
            );
            approaching = approachSpeed < targetSpeed;
            targetSpeed = approachSpeed;
        } else approachClearance = Double.NaN;
        if (canHoldSpeed()) {
            targetSpeed = FlightSpeedHold.limit(
                    targetSpeed, speedHoldSetting());
        }
        double acceleration = FlightEnvelope.acceleration(
                mass, thrust
        ) * AircraftAttitude.propulsion(pitch)
                * (1.0 + targetSpeed / 10.0);
        // Example: flying at 2.0 toward a target of 1.0 brakes 0.019 + 1.0 × 0.024 = 0.043 per
        // tick; braking never exceeds 0.12.
        double deceleration = Math.min(
                0.12, 0.019
                        + Math.max(0.0, speed - targetSpeed) * 0.024
        );
        if (approaching) deceleration = Math.max(deceleration, 0.06);
        speed = approach(speed, targetSpeed,
                speed <= targetSpeed ? acceleration : deceleration);
        // In high flight, turning sink and nose-down pitch change the speed through descentSpeed.
        if (!launching && highFlight()) {
            double drop = AircraftAttitude.bankSink(roll, speed)
                    - Math.sin(Math.toRadians(pitch)) * speed;
            speed = FlightEnvelope.descentSpeed(speed, altitude, drop);
        }

        Vec3 movement = NativeVehicleHull.rotate(new Vec3(
                        facing().getStepX() * speed, 0.0,
                        facing().getStepZ() * speed
                ), yaw, pitch, facing());
        if (!geographicallyPowered) {
            ceiling = Math.min(ceiling, hull.ceiling(
                    this, yaw, pitch, bank));
        }
        double vertical = launching ? 0.17
                : movement.y - AircraftAttitude.bankSink(roll, speed);
        double rise = FlightEnvelope.sustainableClimb(
                vertical, ceiling - altitude
        );
        // A blocked move stops the craft and hands over to hover recovery when hover is possible,
        // or to landing.
        if (!flightMove(
                new Vec3(movement.x, rise, movement.z),
                yaw, pitch, bank, geographicallyPowered)) {
            flightPhase = propulsion.canHover(this)
                    ? hoverRecoveryPhase() : LANDING;
            speed = 0.0; setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Returns false when the world blocks the move. Articulated vehicles must reach the exact pose
     * asked for. A rigid hull touching with its wheels drops the downward part of the move and
     * keeps its attitude; if even that is not clear it stays put but still reports success.
     * Climbing above 256 with enterCruise set enters high flight.
     */
    private boolean flightMove(
            Vec3 travel, float yaw, float pitch,
            float bank, boolean enterCruise
    ) {
        boolean highFlight = cruise.active();
        if (!highFlight && articulation.active()) {
            NativeVehicleHull.ArticulatedMove step =
                    hull.articulate(this, 0.35);
            NativeVehicleHull.ArticulatedMove.Pose start = step.start();
            NativeVehicleHull.ArticulatedMove.Pose end =
                    step.advance(
                            start, start.position().add(travel),
                            yaw, pitch, bank
                    );
            if (!matches(end.position(), start.position().add(travel))
                    || Math.abs(Mth.wrapDegrees(
                    end.yaw() - yaw)) > 0.001
                    || Math.abs(end.pitch() - pitch) > 0.001
                    || Math.abs(Mth.wrapDegrees(
                    end.bank() - bank)) > 0.001) {
                return false;
            }
            applyArticulated(step, end);
            setDeltaMovement(travel);
            if (enterCruise && travel.y > 0.0
                    && getY() > 256.0) {
                cruise.enter();
            }
            return true;
        }
        if (!highFlight) {
            NativeVehicleHull.FlightContact contact =
                    hull.flightContact(this, yaw, pitch, bank, travel);
            if (contact == NativeVehicleHull.FlightContact.OBSTRUCTION)
                return false;
            if (contact == NativeVehicleHull.FlightContact.WHEEL) {
                Vec3 tangent = new Vec3(
                        travel.x, Math.max(0.0, travel.y), travel.z
                );
                pitch = hullPitch(); bank = hullBank();
                if (hull.flightContact(
                        this, yaw, pitch, bank, tangent)
                        != NativeVehicleHull.FlightContact.CLEAR) {
                    setDeltaMovement(Vec3.ZERO);
                    return true;
                }
                travel = tangent;
            }
        }
        setYRot(Mth.wrapDegrees(yaw));
        entityData.set(PITCH, pitch);
        entityData.set(BANK, bank);
        // In high flight, position is handled by the cruise state rather than by moving the
        // entity.
        if (highFlight) {
            setBoundingBox(makeBoundingBox());
            cruise.move(travel);
        } else {
            setPos(
                    getX() + travel.x,
                    getY() + travel.y,
                    getZ() + travel.z
            );
            setBoundingBox(makeBoundingBox());
            if (enterCruise && travel.y > 0.0
                    && getY() > 256.0) {
                cruise.enter();
            }
        }
        setDeltaMovement(travel);
        return true;
    }

    /**
     * The recovery phase depends on whether the craft is in high flight.
     */
    private int hoverRecoveryPhase() {
        return cruise.active()
                ? CRUISE_RETURN_HOVER : RETURN_HOVER;
    }

    /**
     * Handles landing and hover recovery. High flight sinks toward 200 by at most min(3, 0.26 +
     * altitude / 3500) per tick, so 3000 gives about 1.12; a landing there with a zero ceiling and
     * a pilot glides instead. Lower down the hull is levelled first, in place or lifted by 0.12,
     * then it sinks by up to 0.24 per tick until ground ends the flight.
     */
    private void flightDescent(double ceiling) {
        rollRate = 0.0F; elevatorRate = 0.0F;
        approachClearance = Double.NaN;
        boolean landing = flightPhase == LANDING;
        boolean cruiseRecovery = flightPhase == CRUISE_RETURN_HOVER;
        boolean resumeHover = cruiseRecovery || flightPhase == RETURN_HOVER;
        float bank = AircraftAttitude.levelBank(hullBank());
        if (cruise.active() && landing && ceiling == 0.0
                && emergencyOwner == null && pilot() != null) {
            flightPhase = GLIDING; glide(); return;
        }
        // Speed drops by at least 0.09 per tick, or a fifteenth of itself when faster.
        speed = approach(speed, 0.0, Math.max(0.09, speed / 15.0));
        float pitch = (float) approach(hullPitch(), 0.0, 1.5);
        if (cruise.active()) {
            double target = landing || resumeHover
                    ? 200.0 : ceiling;
            double descent = Math.max(
                    -Math.min(3.0, 0.26 + flightAltitude() / 3500.0),
                    target - flightAltitude()
            );
            flightMove(new Vec3(0.0, Math.min(0.0, descent), 0.0),
                    getYRot(), pitch, bank, false); return;
        }
        boolean level = hullPitch() == 0.0F && hullBank() == 0.0F;
        if (!level && (flightMove(Vec3.ZERO, getYRot(),
                pitch, bank, false) || flightMove(
                new Vec3(0.0, 0.12, 0.0),
                getYRot(), pitch, bank, false))) return;
        // For a plain hover recovery the target is the current height, so hover resumes as soon as
        // the hull is level.
        double target = cruiseRecovery ? 200.0
                : resumeHover ? getY() : ceiling;
        if (resumeHover && level && getY() <= target + 0.01) {
            finishFlight(HOVER); return;
        }
        double descent = landing || resumeHover && !level
                ? -0.24 : Mth.clamp(target - getY(), -0.24, 0.0);
        double accepted = advanceVertical(descent, 0.0);
        if (accepted != 0.0) {
            setPos(getX(), getY() + accepted, getZ());
            setBoundingBox(makeBoundingBox());
            setDeltaMovement(0.0, accepted, 0.0); return;
        }
        boolean grounded = descent < 0.0
                && hull.groundWithin(this, 0.002);
        setOnGround(grounded); setDeltaMovement(Vec3.ZERO);
        if (grounded && (landing || resumeHover)) {
            finishFlight(resumeHover ? HOVER : TAXI);
        }
    }

    /**
     * Runs one unpowered glide tick. Pitch recovers toward level unless the clearance is within
     * the flare height, where the flare pitch and a landing speed take over. Touching wheels with
     * bank under 12 and pitch under 18 settles up to 1.5 blocks onto supported ground and ends in
     * taxi, keeping the horizontal step as rollout speed; other contact switches to landing.
     */
    private void glide() {
        elevatorRate = 0.0F; rollRate = 0.0F;
        float bank = AircraftAttitude.levelBank(hullBank());
        double length = hull.length(facing());
        double flareHeight =
                AircraftAttitude.flareHeight(length, -getDeltaMovement().y);
        float clearance = highFlight()
                ? -1.0F : hull.clearance(this, flareHeight + 1.0);
        boolean flare =
                clearance >= 0.0F && clearance <= flareHeight;
        float pitch = flare
                ? AircraftAttitude.flarePitch(hullPitch(), length)
                : AircraftAttitude.recoveryPitch(
                hullPitch(), hullPitch(), 0.0, true
        );
        // Nose-down pitch raises the glide speed: pitch −10 gives 0.78 + 0.26 = 1.04, with at most
        // 0.68 added.
        double target = 0.78
                + Math.min(0.68, Math.max(0.0F, -pitch) * 0.026);
        double deceleration = Math.min(
                0.12, 0.019
                        + Math.max(0.0, speed - target) * 0.024
        );
        if (flare) {
            target = Math.min(Math.max(speed, target),
                    FlightEnvelope.landingSpeed(length));
            deceleration = Math.max(deceleration, 0.06);
        }
        speed = approach(
                speed, target,
                speed < target ? 0.009 : deceleration);
        double drop = AircraftAttitude.bankSink(
                Math.toRadians(bank), speed
        ) - Math.sin(Math.toRadians(pitch)) * speed;
        speed = FlightEnvelope.descentSpeed(
                speed, flightAltitude(), Math.max(0.06, drop)
        );
        Vec3 travel = NativeVehicleHull.rotate(new Vec3(
                facing().getStepX() * speed, 0.0,
                facing().getStepZ() * speed
        ), getYRot(), pitch, facing());
        // Each glide step sinks at least 0.06 blocks plus any turning sink.
        Vec3 step = new Vec3(
                travel.x, Math.min(-0.06, travel.y
                - AircraftAttitude.bankSink(Math.toRadians(bank), speed)), travel.z);
        if (!highFlight() && !articulation.active()
                && hull.flightContact(
                this, getYRot(), pitch, bank, step)
                == NativeVehicleHull.FlightContact.WHEEL) {
            if (Math.abs(hullBank()) < 12.0F
                    && Math.abs(hullPitch()) < 18.0F
                    && hull.flightContact(this, getYRot(), 0.0F, 0.0F,
                    new Vec3(step.x, 0.0, step.z))
                    == NativeVehicleHull.FlightContact.CLEAR
                    && flightMove(Vec3.ZERO, getYRot(), 0.0F, 0.0F, false)
                    && hullPitch() == 0.0F && hullBank() == 0.0F) {
                double reach = Math.min(1.5, Math.max(0.0,
                        getBoundingBox().minY
                                - level().getMinBuildHeight()));
                double settle = hull.clip(
                        this, position(), getYRot(),
                        -reach, Direction.Axis.Y);
                if (settle > -reach && hull.supportedPose(
                        this, position().add(0.0, settle, 0.0), getYRot())) {
                    double rollout = step.horizontalDistance();
                    setPos(getX(), getY() + settle, getZ());
                    finishFlight(TAXI); speed = rollout; setOnGround(true);
                    return;
                }
            }
            flightPhase = LANDING;
        } else if (!flightMove(step, getYRot(), pitch, bank, false)) {
            flightPhase = LANDING;
        }
    }

    /**
     * Returns to a ground or hover mode with a level hull, hover target at the current height, and
     * all speed, launch and key state cleared.
     */
    private void finishFlight(int nextMode) {
        setMode(nextMode, NO_FLIGHT);
        entityData.set(PITCH, 0.0F);
        entityData.set(BANK, 0.0F);
        hoverTarget = getY();
        speed = 0.0; launchTicks = 0; keys = 0; setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Moves value toward target by at most amount: approach(0.3, 0.6, 0.018) is 0.318, and
     * approach(0.61, 0.6, 0.018) is 0.6.
     */
    private static double approach(
            double value, double target, double amount
    ) {
        return value + Mth.clamp(target - value, -amount, amount);
    }

    /**
     * Jumps of more than 128 blocks (16384 squared) snap the pose and render attitude at once;
     * otherwise the target is stored and reached over at least one tick.
     */
    @Override
    public void lerpTo(
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            int ticks
    ) {
        if (this.distanceToSqr(x, y, z) > 16384.0) {
            super.lerpTo(x, y, z, yaw, pitch, ticks);
            setOldPosAndRot();
            clientPitch = hullPitch();
            previousClientPitch = clientPitch;
            clientBank = hullBank();
            previousClientBank = clientBank;
            interpolation = 0;
            return;
        }
        target = new Vec3(x, y, z);
        targetYaw = yaw;
        interpolation = Math.max(1, ticks);
    }

    /**
     * Each tick covers 1 / remaining of the gap, so with 3 ticks left it moves a third, then half,
     * then the rest.
     */
    private void tickInterpolation() {
        if (interpolation == 0) return;
        Vec3 point = position().lerp(
                target, 1.0 / interpolation);
        setYRot(Mth.rotLerp(1.0F / interpolation,
                getYRot(), targetYaw));
        setPos(point.x, point.y, point.z);
        setBoundingBox(makeBoundingBox());
        interpolation--;
    }

    /**
     * While interpolating these report the target; otherwise the current position and yaw.
     */
    public double lerpTargetX() {
        return interpolation > 0 ? target.x : getX();
    }

    public double lerpTargetY() {
        return interpolation > 0 ? target.y : getY();
    }

    public double lerpTargetZ() {
        return interpolation > 0 ? target.z : getZ();
    }

    public float lerpTargetYRot() {
        return interpolation > 0 ? targetYaw : getYRot();
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        buffer.writeNbt(visualTag);
    }

    /**
     * Reads at most 1 << 20 bytes of appearance NBT and rejects extra trailing bytes. It rebuilds
     * seats, mechanisms, hull, articulation, panels, arm views and meters from the cells and reads
     * the current synced poses; any RuntimeException leaves hull null, so the vehicle stays
     * unadmitted on this client.
     */
    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        try {
            if (!(buffer.readNbt(NbtAccounter.create(
                    1L << 20)) instanceof CompoundTag tag)
                    || buffer.isReadable()) return;
            NativeVehicleVisual appearance = NativeVehicleVisual.read(
                    tag, buffer.registryAccess());
            var states = new java.util.LinkedHashMap<BlockPos, BlockState>();
            var engines = new java.util.HashSet<BlockPos>();
            var apus = new java.util.HashSet<BlockPos>();
            var capacities = new java.util.HashMap<BlockPos, Integer>();
            var customCollision =
                    new java.util.HashMap<BlockPos, java.util.List<AABB>>();
            var glassPanels = new java.util.HashMap<
                    BlockPos, NativeGlassDisplay.Panel>();
            var seatSettings = new java.util.HashMap<BlockPos, CompoundTag>();
            var arms = new java.util.HashMap<BlockPos, NativeGearEntity>();
            var payloads = new java.util.HashSet<BlockPos>();
            for (NativeVehicleVisual.Cell cell : appearance.cells()) {
                states.put(cell.pos(), cell.state());
                // Arm controllers get client block entities loaded from the carried data so their
                // payloads can be drawn and traced.
                if (cell.state().getBlock() instanceof NativeGearBlock block) {
                    CompoundTag data = cell.appearance();
                    if (data.getBoolean("GearController")
                            && block.newBlockEntity(
                            cell.pos(), cell.state()
                    ) instanceof NativeGearEntity arm) {
                        arm.loadWithComponents(
                                data, buffer.registryAccess()
                        );
                        arm.loadCarriedView(
                                data, buffer.registryAccess()
                        );
                        arms.put(cell.pos(), arm);
                        if (arm.payloadView() != null) {
                            payloads.add(cell.pos());
                        }
                    }
                }
                if (NativeCarriedSeat.root(cell.state())) {
                    seatSettings.put(cell.pos(), cell.appearance());
                }
                if (cell.state().getBlock() instanceof NativeScreenBlock screen
                        && screen.family() == com.evmevel.screen.ScreenFamily.DIAGONAL
                ) {
                    addShallowScreen(
                            cell.pos(), cell.state(), cell.appearance(),
                            screen, customCollision
                    );
                }
                if (NativeGlassDisplay.block(cell.state())) {
                    addGlass(cell.pos(), cell.state(), cell.appearance(),
                            customCollision, glassPanels);
                }
                var cellBlock = cell.state().getBlock();
                if (cellBlock instanceof NativeApuBlock) apus.add(cell.pos());
                // Any part block counts as an engine cell, while a core counts only for the
                // LONGBURN design, which also records a tank capacity from its formation width.
                if (cellBlock instanceof NativeBuilderPartBlock) {
                    engines.add(cell.pos());
                } else if (cellBlock instanceof NativeBuilderCoreBlock core
                        && core.design.drive() == NativeDriveDesign.LONGBURN
                ) {
                    engines.add(cell.pos());
                    int width = NativeBuilderFormation.width(
                            core.design, cell.appearance());
                    capacities.put(cell.pos(),
                            MaxwellEngine.tankCapacity(width));
                }
            }
            clientApuCells = java.util.Set.copyOf(apus);
            clientEngineCells = java.util.Set.copyOf(engines);
            clientEngineCapacities = java.util.Map.copyOf(capacities);
            NativeVehicleArticulation topology =
                    NativeVehicleArticulation.fromLayout(
                            states, tag.getCompound("CouplerBodies"));
            seats = NativeVehicleSeats.build(
                    states, seatSettings, customCollision,
                    topology.drivenCells());
            mechanisms = NativeVehicleMechanisms.client(
                    appearance, buffer.registryAccess(),
                    level().getGameTime()
            );
            mechanisms.receive(
                    entityData.get(DOOR_POSES), level().getGameTime()
            );
            hull = new NativeVehicleHull(
                    states, mechanisms::collision, customCollision,
                    NativeVehicleCanopies.ownedCollision(
                            appearance.canopies()
                    ),
                    topology
            );
            articulation = topology;
            articulation.receive(
                    entityData.get(JOINT_POSES), true
            );
            java.util.ArrayList<NativeVehicleStatus.Panel> panels =
                    new java.util.ArrayList<>();
            for (NativeVehicleVisual.Cell cell : appearance.cells()) {
                panels.addAll(NativeVehicleStatus.panels(
                        cell.pos(), cell.state(), cell.appearance()));
            }
            status = java.util.List.copyOf(panels);
            this.glassPanels = java.util.Map.copyOf(glassPanels);
            visualArms = java.util.Map.copyOf(arms);
            visualPayloadRoots = java.util.Set.copyOf(payloads);
            visual = appearance;
            meters = NativeVehicleMeters.client(appearance);
            meters.receive(
                    entityData.get(METER_LEVELS));
            setBoundingBox(makeBoundingBox());
        } catch (RuntimeException invalidAppearance) {
            hull = null;
            visualArms = java.util.Map.of();
            visualPayloadRoots = java.util.Set.of();
            visual = null;
        }
    }

    /**
     * Checked save contents returned by readSavedVehicle and handed to install and the field
     * restores.
     */
    public record SavedVehicle(
            NativeTransferSnapshot snapshot,
            BlockPos pilot,
            net.minecraft.core.Direction facing,
            UUID owner,
            int mode,
            double speed,
            double hoverTarget,
            float pitch,
            float bank,
            int flightPhase,
            int launchTicks,
            NativeVehicleCruise.Route route,
            CompoundTag seatAssignments,
            CompoundTag cabin,
            int speedHold,
            int headingHold,
            NativeVehicleArticulation articulation
    ) {}

    /**
     * Validates and decodes the "Vehicle" compound, throwing IllegalArgumentException for any
     * unsupported layout or impossible pose. Facing must be a horizontal 3D data value (2 to 5),
     * speed finite and within 75, and a non-flight save must carry no phase, attitude, launch or
     * route. Flight saves need a phase from RUNWAY to GLIDING, launch ticks from 0 to 64 and no
     * route on the runway, and their speed is cut to 15.
     */
    public static SavedVehicle readSavedVehicle(
            CompoundTag entityTag, HolderLookup.Provider registries
    ) {
        if (!(entityTag.get(SAVE_KEY) instanceof CompoundTag data)
                || !VEHICLE_FIELDS.containsAll(data.getAllKeys())
                || !(data.contains("Schema", Tag.TAG_INT)
                && data.getInt("Schema") == SCHEMA
                && data.contains("Blocks", Tag.TAG_COMPOUND)
                && data.contains("Pilot", Tag.TAG_LONG)
                && data.contains("Facing", Tag.TAG_INT)
                && data.contains("Mode", Tag.TAG_BYTE)
                && data.contains("Speed", Tag.TAG_DOUBLE)
                && data.contains("HoverTarget", Tag.TAG_DOUBLE)
                && data.contains("Pitch", Tag.TAG_FLOAT)
                && (!data.contains("Owner") || data.hasUUID("Owner"))
                && (!data.contains("HeadingHold")
                || data.contains("HeadingHold", Tag.TAG_INT))
                && (!data.contains("SpeedHold")
                || data.contains("SpeedHold", Tag.TAG_INT))
                && (!data.contains("Autonavigation")
                || data.contains("Autonavigation",
                Tag.TAG_COMPOUND)))) {
            throw new IllegalArgumentException(
                    "Unsupported native vehicle snapshot"
            );
        }
        int face = data.getInt("Facing");
        int mode = data.getByte("Mode");
        double speed = data.getDouble("Speed");
        double hoverTarget = data.getDouble("HoverTarget");
        float pitch = data.getFloat("Pitch");
        float bank = data.getFloat("Bank");
        int phase = data.getByte("FlightPhase");
        int launch = data.getByte("LaunchTicks");
        NativeVehicleCruise.Route route =
                NativeVehicleCruise.Route.read(data);
        if (face < 2 || face > 5 || mode < TAXI || mode > FLIGHT
                || !Double.isFinite(speed)
                || Math.abs(speed) > 75.0
                || !Double.isFinite(hoverTarget)
                || !AircraftAttitude.validPitch(pitch)
                || !AircraftAttitude.validBank(bank)
                || data.contains("Bank")
                && !data.contains("Bank", Tag.TAG_FLOAT)
                || mode != FLIGHT
                && (phase != NO_FLIGHT || pitch != 0.0F
                || bank != 0.0F || launch != 0
                || route != null)
                || data.contains("PilotAssignment")
                && !data.hasUUID("PilotAssignment")
                || mode == FLIGHT
                && (phase < RUNWAY || phase > GLIDING
                || speed < 0.0 || launch < 0 || launch > 64)
                || route != null && phase == RUNWAY
                || data.contains("FlightPhase")
                && !data.contains("FlightPhase", Tag.TAG_BYTE)
                || data.contains("LaunchTicks")
                && !data.contains("LaunchTicks", Tag.TAG_BYTE)) {
            throw new IllegalArgumentException("Invalid native vehicle pose");
        }
        if (mode == FLIGHT) speed = Math.min(speed, 15.0);
        // Block entity data is read with an empty map for every tile.
        NativeTransferSnapshot blocks = NativeTransferSnapshot.read(
                registries, data.getCompound("Blocks"),
                NativeVehicleStructure.LIMITS,
                tag -> java.util.Map.of());
        BlockPos pilot = BlockPos.of(data.getLong("Pilot"));
        net.minecraft.core.Direction facing =
                net.minecraft.core.Direction.from3DDataValue(face);
        NativeVehicleStructure.validate(
                blocks, pilot, facing, registries);
        NativeVehicleArticulation articulation =
                NativeVehicleArticulation.build(blocks);
        articulation.restore(data.get("CouplerJointPose"));
        var seatRoots = new java.util.HashSet<BlockPos>();
        for (NativeRawCell cell : blocks.cells()) {
            if (NativeCarriedSeat.root(cell.state)) {
                seatRoots.add(cell.pos);
            }
        }
        CompoundTag assignments =
                NativeVehicleSeats.readAssignments(
                        data, pilot, seatRoots);
        // Cabin walkers are read only for saves in the cruise phase or later.
        CompoundTag cabin = NativeFlightCabin.read(
                data, assignments, mode == FLIGHT && phase >= CRUISE);
        return new SavedVehicle(
                blocks, pilot, facing,
                data.hasUUID("Owner") ? data.getUUID("Owner") : null,
                mode, speed, hoverTarget, pitch, bank,
                phase, launch, route, assignments, cabin,
                FlightSpeedHold.stored(data.getInt("SpeedHold")),
                FlightHeadingHold.stored(data.getInt("HeadingHold")),
                articulation
        );
    }

    /**
     * Clears every derived field and synced flag first, so a failed load leaves an unadmitted
     * vehicle rather than stale parts. After install, the saved mode, holds, autonavigation,
     * route, seats, cabin and attitude are restored; on any failure the vehicle stays not ready
     * and the retained "Vehicle" compound is saved back unchanged.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        NativeVehicleObservers.removeCruise(this);
        if (resources != null) resources.closeOutputs();
        retained = new CompoundTag();
        for (String key : tag.getAllKeys()) {
            if (!ENTITY_FIELDS.contains(key)) {
                retained.put(key, tag.get(key).copy());
            }
        }
        entityData.set(READY, false);
        entityData.set(HEADING_HOLD, 0);
        entityData.set(SPEED_HOLD, 0);
        entityData.set(SPEED_HOLD_READY, false);
        entityData.set(AUTONAVIGATION, -1);
        autonavigation = null;
        snapshot = null;
        seats = NativeVehicleSeats.EMPTY;
        entityData.set(SEAT_ASSIGNMENTS, new CompoundTag());
        cabin.clear();
        awaitingPilotUntil = Long.MIN_VALUE;
        hull = null;
        articulation = null;
        propulsion = null;
        resources = null;
        visual = null;
        visualTag = null;
        status = java.util.List.of();
        try {
            SavedVehicle saved = readSavedVehicle(
                    tag, level().registryAccess());
            install(
                    saved.snapshot,
                    saved.pilot,
                    saved.facing,
                    saved.articulation
            );
            owner = saved.owner;
            speed = saved.speed;
            hoverTarget = saved.hoverTarget;
            launchTicks = saved.launchTicks;
            // A saved RETURN_HOVER that still has a route resumes as CRUISE_RETURN_HOVER.
            setMode(
                    saved.mode,
                    saved.route != null
                            && saved.flightPhase == RETURN_HOVER
                            ? CRUISE_RETURN_HOVER
                            : saved.flightPhase
            );
            // Hold settings are kept only if the vehicle has a speed module; otherwise they stay
            // 0.
            if (hasSpeedModule()) {
                entityData.set(
                        HEADING_HOLD,
                        saved.headingHold
                );
            }
            if (hasSpeedModule()) {
                entityData.set(SPEED_HOLD,
                        saved.speedHold);
            }
            publishSpeedHold();
            // Autonavigation is loaded only for taxi and hover saves.
            if (mode() == TAXI || mode() == HOVER) {
                autonavigation.load(
                        tag.getCompound(SAVE_KEY)
                                .getCompound("Autonavigation")
                );
            }
            publishAutonavigation();
            cruise.restore(saved.route);
            entityData.set(
                    SEAT_ASSIGNMENTS,
                    saved.seatAssignments
            );
            cabin.restore(
                    saved.cabin, saved.seatAssignments
            );
            // If a route was saved with someone assigned to the pilot seat, ticks pause for 100
            // ticks so that rider can come back.
            if (saved.route != null
                    && saved.seatAssignments.getAllKeys()
                    .stream().anyMatch(key -> seats.at(
                    BlockPos.of(saved.seatAssignments
                            .getLong(key))).pilot())) {
                awaitingPilotUntil =
                        level().getGameTime() + 100L;
            }
            entityData.set(PITCH, saved.pitch);
            entityData.set(BANK, saved.bank);
            entityData.set(SPEED, (float) speed);
            setBoundingBox(makeBoundingBox());
            retained.remove(SAVE_KEY);
        } catch (RuntimeException | LinkageError unavailable) {
            snapshot = null;
            hull = null;
            articulation = null;
            propulsion = null;
            if (resources != null) resources.closeOutputs();
            resources = null;
            visualTag = null;
            entityData.set(READY, false);
        }
        NativeVehicleObservers.updateCruise(this);
    }

    /**
     * Retained tags go in first so the fresh "Vehicle" compound replaces any copy among them.
     * Optional fields are written only when they differ from their defaults, matching the optional
     * checks in readSavedVehicle.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.merge(retained);
        if (snapshot == null) return;
        CompoundTag data = new CompoundTag();
        data.putInt("Schema", SCHEMA);
        data.put("Blocks", snapshot().write());
        data.putLong("Pilot", pilotSeat().asLong());
        data.putInt("Facing", facing().get3DDataValue());
        if (owner != null) data.putUUID("Owner", owner);
        data.putByte("Mode", (byte) mode());
        data.putDouble("Speed", speed);
        if (autonavigation != null
                && autonavigation.active()) {
            data.put("Autonavigation",
                    autonavigation.save());
        }
        data.putDouble("HoverTarget", hoverTarget);
        data.putFloat("Pitch", hullPitch());
        if (hullBank() != 0.0F) {
            data.putFloat("Bank", hullBank());
        }
        if (flightPhase != NO_FLIGHT) {
            data.putByte("FlightPhase", (byte) flightPhase);
        }
        if (launchTicks != 0) {
            data.putByte("LaunchTicks", (byte) launchTicks);
        }
        CompoundTag assignments =
                entityData.get(SEAT_ASSIGNMENTS);
        if (!assignments.isEmpty()) {
            data.put("SeatAssignments",
                    assignments.copy());
        }
        CompoundTag walkers = cabin.save(true);
        if (!walkers.isEmpty()) {
            data.put("FlightCabin", walkers);
        }
        if (headingHoldSetting() != 0) {
            data.putInt("HeadingHold",
                    headingHoldSetting());
        }
        if (speedHoldSetting() != 0) {
            data.putInt("SpeedHold", speedHoldSetting());
        }
        CompoundTag joints =
                articulation.save();
        if (!joints.isEmpty()) {
            data.put("CouplerJointPose", joints);
        }
        cruise.write(data);
        tag.put(SAVE_KEY, data);
    }
}
