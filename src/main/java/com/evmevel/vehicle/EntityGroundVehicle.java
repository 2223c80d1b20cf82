/*
 * Implements a block-built vehicle entity that can taxi, hover and fly, holding its layout in a
 * VehicleStructure that is seen through a VehicleWorld view and collides through VehicleCollision
 * geometry. On the server, each tick polls the control-seat tile, the autopilot and the queued
 * driver input, then advances one ground, takeoff-roll or flight step, and broadcasts state every
 * second tick. On the client, the local driver predicts each input and replays unacknowledged
 * inputs when a server packet disagrees, while everyone else interpolates toward packet poses.
 * Synced entity data shares the speed and heading holds, seat assignments, the transfer flag, the
 * exhaust flag and hover-lift readiness. A coupler association generation decides which snapshots
 * and pose packets may apply, and loading or installing rolls back to the previous or saved data
 * when it fails.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.entity.SafeDismount;
import com.evmevel.gear.GearTaxiState;
import com.evmevel.physics.AircraftAttitude;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.physics.FlightHeadingHold;
import com.evmevel.physics.FlightKeyboardControls;
import com.evmevel.physics.FlightSpeedHold;
import com.evmevel.physics.RigidTransform;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.core.OwnershipSourceRetry;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;

/**
 * The vehicle also carries extra spawn data: a format number and the transfer flag, after which
 * the client asks the server for a full snapshot. The overrides further down make it collidable
 * while alive, never pushable and ignore all damage.
 */
public final class EntityGroundVehicle extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Speed hold setting shared with clients. Zero means no hold. disengageFlightHolds and
     * readFlightMode keep a chosen value by storing it negated, and only a positive value is
     * treated as engaged by advanceFlight and disengageFlightHolds.
     */
    private static final DataParameter<Integer> SPEED_HOLD = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187192_b);

    /**
     * Acts only while canHoldSpeed holds, meaning a speed module and the FLYING phase; in any
     * other phase the panel action is dropped without notice. SpeedAutopilotPanel.heading picks
     * the target: a heading action changes HEADING_HOLD relative to the current compassHeading,
     * any other action changes SPEED_HOLD relative to the current driveSpeed.
     */
    void speedControl(int action) {
        if (canHoldSpeed()) {
            if (SpeedAutopilotPanel.heading(action)) {
                field_70180_af.func_187227_b(HEADING_HOLD,
                        FlightHeadingHold.change(headingHoldSetting(), action, compassHeading()));
            } else {
                field_70180_af.func_187227_b(SPEED_HOLD,
                        FlightSpeedHold.change(speedHoldSetting(), action, driveSpeed));
            }
        }
    }
    /**
     * Client-visible mirror of transferInProgress. setTransferInProgress writes it on the server,
     * and the data-change override below copies it back into the field on receipt.
     */
    private static final DataParameter<Boolean> TRANSFERRING = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187198_h);
    /**
     * Written by the server in advanceController each ground step with the hover sprint decision;
     * clients read it to emit directional exhaust particles every eighth tick.
     */
    private static final DataParameter<Boolean> HOVER_EXHAUST = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187198_h);
    /**
     * Compound that maps each rider's UUID string to a long-packed seat position. A rider without
     * an entry sits in structure.seat. Every writer edits a copy and sets the whole compound back.
     */
    private static final DataParameter<NBTTagCompound> PILOT_SEATS = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_192734_n);

    /**
     * Negates an engaged hold rather than zeroing it, so the chosen value survives in the
     * sign-flipped form: a speed hold of 12 becomes -12. Holds that are already zero or negative
     * are left untouched, so calling this twice is harmless.
     */
    private void disengageFlightHolds() {
        if (headingHoldSetting() > 0) {
            field_70180_af.func_187227_b(HEADING_HOLD, -headingHoldSetting());
        }
        if (speedHoldSetting() > 0) {
            field_70180_af.func_187227_b(SPEED_HOLD, -speedHoldSetting());
        }
    }

    /**
     * Returns a copy, so a caller can keep the assignments across a transfer and edit them without
     * touching the synced compound.
     */
    NBTTagCompound occupiedSeatAssignments() {
        return field_70180_af.func_187225_a(PILOT_SEATS).func_74737_b();
    }

    /**
     * Stores a copy of the given compound, so later edits by the caller do not leak into the
     * synced value.
     */
    void restoreSeatAssignments(NBTTagCompound assignments) {
        field_70180_af.func_187227_b(PILOT_SEATS, assignments.func_74737_b());
    }

    /**
     * Accepts only an entry of long type (NBT type id 4); a missing key or an entry of any other
     * type falls back to the main seat below.
     */
    public BlockPos seatForPassenger(Entity passenger) {
        NBTTagCompound seats = field_70180_af.func_187225_a(PILOT_SEATS);
        String key = passenger.func_110124_au().toString();
        if (seats.func_150297_b(key, 4)) {
            return BlockPos.func_177969_a(seats.func_74763_f(key));
        }
        // Riders without an assignment sit in the vehicle's main seat.
        return structure.seat;
    }

    /**
     * Edits a copy of the synced compound and sets it back as a whole. A null seat removes the
     * rider's entry, which makes seatForPassenger return the main seat for that rider again.
     */
    void assignSeat(Entity passenger, BlockPos seat) {
        NBTTagCompound seats = field_70180_af.func_187225_a(PILOT_SEATS).func_74737_b();
        String key = passenger.func_110124_au().toString();
        if (seat == null) {
            seats.func_82580_o(key);
        } else {
            seats.func_74772_a(key, seat.func_177986_g());
        }
        field_70180_af.func_187227_b(PILOT_SEATS, seats);
    }
    /**
     * Server-computed flag saying the current lift can carry the measured mass.
     * refreshFlightReadout and checkHoverAdmission write it; clients read it through
     * hoverAvailable, since they cannot measure the mass themselves.
     */
    private static final DataParameter<Boolean> HOVER_LIFT_READY = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187198_h);
    /**
     * Package-visible keys for the cruise and cabin helpers in this package; they are defined
     * during data setup through VehicleCruise.define and FlightCabin.define.
     */
    static final DataParameter<BlockPos> CRUISE_ROUTE = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187200_j);
    static final DataParameter<BlockPos> CRUISE_ANCHOR = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187200_j);
    static final DataParameter<Integer> CRUISE_FRACTION = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187192_b);
    static final DataParameter<Integer> CRUISE_HANDOFF = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187192_b);
    static final DataParameter<NBTTagCompound> CABIN_POSITION = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_192734_n);

    /**
     * Heading hold setting with the same sign convention as SPEED_HOLD: positive is engaged,
     * negative keeps a disengaged value, zero is none.
     */
    private static final DataParameter<Integer> HEADING_HOLD = EntityDataManager.func_187226_a(
            EntityGroundVehicle.class, DataSerializers.field_187192_b);

    public int headingHoldSetting() {
        return field_70180_af.func_187225_a(HEADING_HOLD);
    }

    /**
     * Combines the structure's facing angle with the entity yaw through FlightHeadingHold.compass.
     * It reads structure without a null check, so it must only run while a structure is installed.
     */
    public float compassHeading() {
        return FlightHeadingHold.compass(structure.facing.func_185119_l(), field_70177_z);
    }

    /**
     * True only with a speed module and the exact FLYING phase. Takeoff roll, gliding and every
     * recovery phase return false, which blocks panel changes in speedControl and the speed limit
     * in advanceFlight.
     */
    public boolean canHoldSpeed() {
        return structure != null && structure.speedModule && flightPhase == FLYING;
    }

    public int speedHoldSetting() {
        return field_70180_af.func_187225_a(SPEED_HOLD);
    }

    // Last player authorized to operate this vehicle's couplings.
    UUID couplingActor;
    /**
     * ownershipBlocked stops the server tick from simulating and stops boarding. Both flags keep
     * recordCurrentCouplingDriver from replacing couplingActor. transferInProgress also freezes
     * motion each tick and makes input and predict ignore new commands.
     */
    public boolean ownershipBlocked, transferInProgress;
    /**
     * While set and the vehicle has no riders, the server tick only keeps the vehicle parked and
     * sends state every third tick. Boarding, a hover or taxi switch and a flight request all
     * clear it.
     */
    public boolean taxiReturnPending;
    public UUID taxiReturnActor;
    /**
     * Seat the last driver left from. install shifts it along with the main seat, it is saved with
     * the entity, and removePassenger passes it to VehicleTaxiMode.enabled when deciding on taxi
     * parking.
     */
    public BlockPos taxiReturnSeat;
    public long taxiNextAttempt, taxiNextWarning;
    /**
     * Current drive axes read by advanceController. They are set from polled server commands, from
     * client prediction and replay, from the autopilot, and cleared on resets and parking.
     */
    private byte forward;
    private byte strafe;
    private boolean brake;
    public UUID couplingActor() {
        return couplingActor;
    }

    /**
     * A null actor does nothing. A call on the client, or with an actor in another world, dead or
     * spectating, throws. A UUID equal to the stored one returns early; a new one is stored and,
     * when the vehicle is in a loaded chunk, that chunk is marked dirty so the change is saved
     * with it.
     */
    void recordCouplingActor(EntityPlayer actor) {
        if (actor == null) {
            return;
        }
        if (field_70170_p.field_72995_K || actor.field_70170_p != field_70170_p
                || actor.field_70128_L || actor.func_175149_v()) {
            throw new IllegalArgumentException("Coupling authorizer must be present in this world");
        }
        if (actor.func_110124_au().equals(couplingActor)) {
            return;
        }
        couplingActor = actor.func_110124_au();
        if (isAddedToWorld() && field_70170_p.func_175668_a(func_180425_c(), false)) {
            field_70170_p.func_175726_f(func_180425_c()).func_76630_e();
        }
    }

    /**
     * Server-only helper that records the controlling rider as coupling actor when it is a living,
     * non-spectating server player in this world. It is skipped while a transfer runs or ownership
     * is blocked, which keeps recordCouplingActor from throwing here. It runs on input, on
     * mounting, on dismount and on every server tick.
     */
    private void recordCurrentCouplingDriver() {
        if (field_70170_p.field_72995_K || transferInProgress || ownershipBlocked) {
            return;
        }
        Entity driver = func_184179_bs();
        if (driver instanceof EntityPlayerMP && !driver.field_70128_L
                && !((EntityPlayerMP) driver).func_175149_v() && driver.field_70170_p == field_70170_p) {
            recordCouplingActor((EntityPlayerMP) driver);
        }
    }

    /**
     * The coupler must be non-null, live in this vehicle's view world, be the tile at its own
     * position there, and pass the coupler container's usability check for the player. Any failure
     * throws with a player-facing message before recordCouplingActor is reached.
     */
    public void authorizeCouplingGui(EntityPlayerMP player, TileCoupler coupler) {
        if (coupler == null || view == null || coupler.func_145831_w() != view
                || view.func_175625_s(coupler.func_174877_v()) != coupler
                || !new ContainerCoupler(coupler).func_75145_c(player)) {
            throw new IllegalArgumentException(
                    "Open this vehicle's authorized Coupler dialog to enable automation");
        }
        recordCouplingActor(player);
    }

    /**
     * Chests are closed only on the server and only on the off-to-on edge. Turning the transfer on
     * also drops queued, predicted and keyboard input and zeroes motion; turning it off restores
     * nothing, so control resumes from a clean state.
     */
    public void setTransferInProgress(boolean transferring) {
        if (transferring && !transferInProgress && field_70170_p != null && !field_70170_p.field_72995_K) {
            VehicleChests.close(this);
        }
        transferInProgress = transferring;
        field_70180_af.func_187227_b(TRANSFERRING, transferring);
        if (transferring) {
            pendingInputs.clear();
            serverInputs.clear();
            flightKeyboard.clear();
            nextPrediction = null;
            field_70179_y = 0.0;
            field_70181_x = 0.0;
            field_70159_w = 0.0;
        }
    }

    /**
     * Runs whenever a synced value changes. The key is first passed to the cabin; the null check
     * covers calls made before the field initialisers of this class have run. A change of
     * TRANSFERRING is mirrored into the local field, and on clients a transfer start drops
     * predictions and stops motion at once.
     */
    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        if (cabin != null) {
            cabin.changed(key);
        }
        if (TRANSFERRING.equals(key)) {
            transferInProgress = field_70180_af.func_187225_a(TRANSFERRING);
            if (transferInProgress) {
                pendingInputs.clear();
                nextPrediction = null;
                field_70179_y = 0.0;
                field_70181_x = 0.0;
                field_70159_w = 0.0;
            }
        }
    }

    // World tick of the driver's last accepted input.
    private long lastInput = -100L;
    /**
     * Remaining client steps toward the target pose. Each step covers 1/interpolation of the
     * remaining gap, so with 3 steps the vehicle moves a third of the way, then half of the rest,
     * then the remainder.
     */
    private int interpolation;

    // Driver inputs queued for the server tick.
    private final VehicleControls serverInputs = new VehicleControls();
    /**
     * Collects flight pitch and roll keys from accepted server input. It is cleared on every
     * change of driver, mode or transfer state.
     */
    private final FlightKeyboardControls flightKeyboard = new FlightKeyboardControls();
    /**
     * Input recorded by predict on the client. The next client tick queues it in pendingInputs,
     * applies its axes and steps the vehicle once.
     */
    private Control nextPrediction;

    // Reject duplicates and stale snapshots delayed by the network.
    private long lastServerTick = Long.MIN_VALUE;
    /**
     * Visual poses of the previous and current client tick, correction included. visualPose
     * interpolates between them, and every reset sets both to null so flightPose is used until the
     * next tick rebuilds them.
     */
    private VehiclePose previousVisual;
    private VehiclePose currentVisual;
    /**
     * Gap between where the vehicle was shown and where reconciliation placed it. It is added to
     * the drawn pose and shrinks by a factor of 0.65 each client tick, so the drawn vehicle slides
     * to the true position instead of jumping.
     */
    private float correctionYaw;
    /**
     * Sequence of the last input the server acknowledged; -1 means none since the last reset.
     */
    private int lastAcknowledgement = -1;

    // Remote vehicle interpolation buffer.
    private double targetX;
    private double targetY;
    private double targetZ;
    private float targetYaw;

    // Set when a saved vehicle loaded successfully.
    boolean loadedTaxiSupportCheck;
    /**
     * Signed speed along the vehicle's forward axis in blocks per tick; negative values reverse in
     * taxi and hover. In flight it is the speed along the pitched flight path.
     */
    public double driveSpeed;
    /**
     * Smoothed steering value that moves 0.18 per step toward the strafe axis, or back toward 0
     * when controls are not applied.
     */
    public float steering;

    public boolean localDriver;
    public boolean hover;
    /**
     * World Y that the hover controller steers toward; advanceHoverHeight keeps it between 1 and
     * the world height minus the structure's height.
     */
    public double hoverTarget;

    /**
     * One of the phase constants declared below. flying() counts every value from FLYING upward,
     * including RECOVER, both return phases and GLIDING_FLIGHT, while TAKEOFF_ROLL still counts as
     * on the ground.
     */
    private int flightPhase;
    /**
     * Set when flight ends in a touchdown. While it holds, advanceController lets a speed above
     * the taxi limit bleed off gradually instead of clamping it at once.
     */
    private boolean landedFromFlight;
    /**
     * Once set during a recovery, a return to hover aims for altitude 200 instead of holding the
     * current altitude. It is OR-ed in beginFlightRecovery and cleared only by finishFlight, a
     * return to powered flight or a load without flight.
     */
    private boolean cruisingRecovery;
    /**
     * Remaining ticks of scripted liftoff after the takeoff roll. During them the bank is level,
     * the yaw is held, pitch is 0 and then 3 degrees on the last two ticks, and the climb rate is
     * fixed at 0.17.
     */
    private int initialClimb;
    private float flightPitch;
    private float targetPitch;
    private float flightBank;
    private float targetBank;
    private float flightRollRate;
    private float flightElevatorRate;
    /**
     * Smoothed ground clearance used to limit speed on approach. NaN restarts the smoothing
     * whenever the approach conditions in advanceFlight stop holding.
     */
    private double approachClearance = Double.NaN;
    private boolean approaching;
    /**
     * Yaw the pilot's view is anchored to while airborne; NaN outside flight. When flight ends,
     * riders are turned by the gap between this yaw and the hull yaw so their view does not jump.
     */
    private float flightViewYaw = Float.NaN;
    private final VehicleFlightReadout.Sampler flightSampler = new VehicleFlightReadout.Sampler();
    private VehicleFlightReadout flightReadout = VehicleFlightReadout.EMPTY;
    private final VehicleFlightMotion flightMotion = new VehicleFlightMotion(this);
    final FlightCabin cabin = new FlightCabin(this);
    public final VehicleCruise cruise = new VehicleCruise(this);
    /**
     * Client copy of horizontal speed, recovered from each state packet in authoritative.
     */
    private double reportedGroundSpeed;

    public boolean flying()       { return flightPhase >= FLYING; }
    public boolean poweredFlight(){ return flightPhase == TAKEOFF_ROLL || flightPhase == FLYING; }

    /**
     * Also true while gliding: GLIDING_FLIGHT is numerically above RECOVER, so
     * descendingFromFlight holds for it and the second clause reduces to the gliding check.
     */
    public boolean maxwellFlightDemand() {
        return poweredFlight() || (descendingFromFlight() && flightPhase == GLIDING_FLIGHT);
    }
    public boolean takeoffRoll()  { return flightPhase == TAKEOFF_ROLL; }
    /**
     * Numeric check, so RECOVER (3), RETURN_TAXI (4), RETURN_HOVER (5) and GLIDING_FLIGHT (6) all
     * count as descending.
     */
    public boolean descendingFromFlight() { return flightPhase >= RECOVER; }
    /**
     * True only in the FLYING phase while the altitude is more than 0.02 above the readout's
     * maximum, the same margin advanceFlight uses for its atLimit flag.
     */
    public boolean descendingToFlightLimit() {
        return flightPhase == FLYING && flightAltitude() > flightReadout.maximumAltitude() + 0.02;
    }
    public boolean flightLanded() { return descendingFromFlight() && landedFromFlight; }
    public float flightPitch()    { return flightPitch; }
    public float flightBank()     { return flightBank; }
    public boolean flightTilted() { return flightPitch != 0.0F || flightBank != 0.0F; }
    float flightViewYaw() { return flightViewYaw; }
    /**
     * Uses the anchored flight view yaw when one is set, otherwise the pose yaw, so on the ground
     * the pilot view turns with the hull.
     */
    public float pilotViewReference(VehiclePose pose) {
        return Float.isFinite(flightViewYaw) ? flightViewYaw : pose.yaw;
    }
    public RigidTransform pilotView(VehiclePose pose) {
        return pose.viewRotation(pilotViewReference(pose));
    }
    int flightPhase() { return flightPhase; }
    boolean flightLandedState() { return landedFromFlight; }
    public double flightAltitude() { return cruise.altitude(); }
    /**
     * Numbering matches the mode argument of leaveFlight: 1 taxi, 2 hover, 3 flight. Any flight
     * phase wins over the hover flag.
     */
    public int vehicleMode() { return flying() ? 3 : hover ? 2 : 1; }
    /**
     * Clients use the speed recovered from packets in authoritative; the server takes the length
     * of the horizontal motion.
     */
    public double cruiseGroundSpeed() {
        return field_70170_p.field_72995_K ? reportedGroundSpeed : Math.hypot(field_70159_w, field_70179_y);
    }
    /**
     * In flight it sends the full 3D motion length so clients can recover ground speed as
     * sqrt(speed² - dy²): motion (0.3, 0.4, 0) is sent as 0.5 and recovered as sqrt(0.25 - 0.16) =
     * 0.3. On the ground it sends the signed driveSpeed.
     */
    double networkDriveSpeed() {
        return flying() ? Math.sqrt(field_70159_w * field_70159_w + field_70181_x * field_70181_x
                + field_70179_y * field_70179_y) : driveSpeed;
    }
    public VehicleFlightReadout flightReadout() { return flightReadout; }
    /**
     * The values are ordered so that range checks work: flying() tests >= FLYING (2),
     * descendingFromFlight() tests >= RECOVER (3), and readFlightMode clamps saved values into
     * 0..6.
     */
    private static final int NO_FLIGHT = 0, TAKEOFF_ROLL = 1, FLYING = 2,
            RECOVER = 3, RETURN_TAXI = 4, RETURN_HOVER = 5;
    static final int GLIDING_FLIGHT = 6;

    /**
     * Uses the same precondition as refreshFlightReadout: at least one Maxwell cell, three or more
     * lift cells, or an active thruster. Only then is the sampler's inventory marked dirty at the
     * current world time.
     */
    void flightPayloadChanged() {
        if (structure != null && (!structure.maxwellCells.isEmpty()
                || structure.liftCells.size() >= 3 || structure.activeThrusterCount() > 0)) {
            flightSampler.inventoryDirty(field_70170_p.func_82737_E());
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws with a player-facing message: the
     * caller drives, autonavigation is off, no coupling transfer or arm release runs, a drive or
     * thruster exists, thrust is positive, the weight is within the takeoff limit, and, unless
     * hovering, ground contact, extended landing gear and ski traction. A call while already
     * flying or rolling does nothing.
     */
    void requestFlight(EntityPlayerMP player) {
        if (flying() || takeoffRoll()) {
            return;
        }
        if (func_184179_bs() != player) {
            throw new IllegalArgumentException("Sit in the Pilot Seat before selecting Flight.");
        }
        if (autopilot.enabled()) {
            throw new IllegalArgumentException("Turn off Autonavigation before selecting Flight.");
        }
        if (VehicleCouplingTransfer.busy(this) || VehicleCouplings.preparingArmRelease(this)) {
            throw new IllegalArgumentException("Wait for the vehicle coupling transfer.");
        }
        refreshFlightReadout();
        if (flightReadout.drives == 0 && flightReadout.thrusters == 0) {
            throw new IllegalArgumentException("Flight requires a Maxwell Drive or vehicle thrusters.");
        }
        if (flightReadout.thrust <= 0.0) {
            throw new IllegalArgumentException("Fuel and enable a Maxwell Drive before selecting Flight.");
        }
        if (!flightReadout.canFly()) {
            throw new IllegalArgumentException(
                    "Effective weight exceeds the available Maxwell takeoff limit.");
        }
        if (!hover && (!hasGroundContact() || !VehicleLandingGear.extended(this)
                || !VehicleSkiTraction.allowed(this))) {
            throw new IllegalArgumentException(
                    "Takeoff requires ground contact and extended Taxi landing gear.");
        }
        // From hover the vehicle becomes airborne at once with the view anchored to the wrapped
        // current yaw; from taxi it starts a TAKEOFF_ROLL that advanceTakeoff later turns into
        // flight.
        flightPhase = hover ? FLYING : TAKEOFF_ROLL;
        flightViewYaw = hover ? MathHelper.func_76142_g(field_70177_z) : Float.NaN;
        flightElevatorRate = 0.0F;
        flightRollRate = 0.0F;
        flightBank = 0.0F;
        flightPitch = 0.0F;
        landedFromFlight = false;
        cruisingRecovery = false;
        initialClimb = 0;
        // Reverse speed is dropped, so the roll or the flight starts from rest or from forward
        // motion.
        driveSpeed = Math.max(0.0, driveSpeed);
        // Queued, held and keyboard controls are cleared so input given before the mode change is
        // not applied to flight.
        serverInputs.clear();
        flightKeyboard.clear();
        strafe = 0;
        forward = 0;
        brake = false;
        taxiReturnPending = false;
        if (hover) {
            VehicleLandingGear.refreshSignals(this);
        }
    }

    /**
     * Accepts the entity's ground flag or a measured clearance of at most 0.001 blocks, which
     * covers a hull resting on a surface without a collision in the last step.
     */
    private boolean hasGroundContact() {
        return field_70122_E || VehicleFlight.clearance(this) <= 0.001;
    }

    /**
     * Mode 1 asks for taxi and 2 for hover. During the takeoff roll the phase drops straight to
     * NO_FLIGHT; a failed hover switch then throws with the vehicle already back in taxi. In real
     * flight only a recovery phase starts, and the landing or the hover capture happens later in
     * advanceFlightDescent.
     */
    void leaveFlight(int mode) {
        if (VehicleStatus.highModeLocked(this, mode)) {
            throw new IllegalArgumentException(
                    "Descend to Y=256 or below before selecting Taxi or Hover.");
        }
        if (takeoffRoll()) {
            flightPhase = NO_FLIGHT;
            if (mode == 2 && !setHover(true)) {
                throw new IllegalArgumentException(hoverRequirement());
            }
            return;
        }
        if (!flying()) {
            return;
        }
        if (mode == 2 && !checkHoverAdmission()) {
            throw new IllegalArgumentException(hoverRequirement());
        }
        beginFlightRecovery(
                mode == 1 ? RETURN_TAXI : RETURN_HOVER);
    }

    /**
     * Called every server tick and when a flight is requested. Vehicles with no Maxwell cell,
     * fewer than three lift cells and no active thruster get the EMPTY readout and lose hover
     * readiness. Otherwise the controller tile at the control-settings position supplies the
     * authorized weight (0 when the tile is absent or its weight negative) and the incomplete
     * flag, and the sampler builds the readout from the view at the current world time.
     */
    private void refreshFlightReadout() {
        if (structure.maxwellCells.isEmpty() && structure.liftCells.size() < 3
                && structure.activeThrusterCount() == 0) {
            flightReadout = VehicleFlightReadout.EMPTY;
            field_70180_af.func_187227_b(HOVER_LIFT_READY, false);
            return;
        }

        TileEntity raw = view.func_175625_s(VehicleControlSettings.position(structure));
        TileEntityVehicleController controller =
                raw instanceof TileEntityVehicleController ? (TileEntityVehicleController) raw : null;
        double authorized = controller == null ? 0.0 : Math.max(0.0, controller.vehicleWeight);
        flightReadout = flightSampler.sample(view, field_70170_p.func_82737_E(), authorized,
                controller != null && controller.vehicleWeightIncomplete);
        // Hover readiness needs a positive mass, acceptance by VehicleFlight.canHover for that
        // mass, and an active thruster.
        field_70180_af.func_187227_b(HOVER_LIFT_READY, flightReadout.mass > 0.0
                && VehicleFlight.canHover(structure, flightReadout.mass) && structure.activeThruster());
    }

    public boolean hoverAvailable() {
        return field_70180_af.func_187225_a(HOVER_LIFT_READY);
    }
    /**
     * -1 means no measurement. checkHoverAdmission fills it on the server, and it is used for the
     * hover requirement message and as the lift mass when the readout has no positive mass.
     */
    private double hoverAdmissionMass = -1.0;
    /**
     * Passenger currently being moved by a teleport; its dismount skips exit placement, recovery
     * and taxi parking.
     */
    Entity teleportingPassenger;
    /**
     * Set only around the dismount call in exitFlight, restored in a finally block even if
     * dismounting throws.
     */
    public boolean flightDismount;
    /**
     * Hover climb request from flightInput, compared with the previous value to detect changes; it
     * is applied only within 10 ticks of verticalAt.
     */
    private byte vertical;
    private boolean flightSprint;
    /**
     * Speeds in blocks per tick. A taxiing vehicle with an active thruster cruises at 0.3 + (0.4 -
     * 0.3) × push, so full push gives 0.4 and half push 0.35; hover cruise and sprint are scaled
     * by hoverSpeedShare.
     */
    public static final double CRUISE_SPEED = 0.4;
    public static final double UNPOWERED_TAXI_SPEED = 0.3;
    public static final double HOVER_CRUISE_SPEED = 0.8;
    public static final double HOVER_VERTICAL_SPEED = 0.42;
    public static final double HOVER_SPRINT_SPEED = 1.0;

    /**
     * Builds the message from the last admission measurement, so it describes why the most recent
     * hover check failed.
     */
    String hoverRequirement() {
        return VehicleFlight.hoverRequirement(structure, hoverAdmissionMass);
    }

    /**
     * Resets the stored mass first, so a precondition failure leaves -1. It needs at least three
     * lift cells and an active thruster. Clients cannot measure and return the synced flag; the
     * server measures the mass, decides with canHover and publishes the result for clients.
     */
    private boolean checkHoverAdmission() {
        hoverAdmissionMass = -1.0;
        if (structure == null || view == null || structure.liftCells.size() < 3
                || !structure.activeThruster()) {
            return false;
        }
        if (field_70170_p.field_72995_K) {
            return hoverAvailable();
        }
        hoverAdmissionMass = VehicleFlight.measure(structure, view);
        boolean available = VehicleFlight.canHover(structure, hoverAdmissionMass);
        field_70180_af.func_187227_b(HOVER_LIFT_READY, available);
        return available;
    }

    /**
     * Reads the synced flag only, so the answer reflects the last refresh or admission check
     * rather than a fresh measurement.
     */
    private boolean canResumeHover() {
        return hoverAvailable();
    }

    /**
     * Always disengages the holds first. Entering RETURN_HOVER from another phase projects speed
     * onto the horizontal: 1.0 at 60 degrees of pitch becomes cos 60° = 0.5. cruisingRecovery is
     * OR-ed, so once cruise or an altitude above 256 was seen it stays set.
     */
    private void beginFlightRecovery(int phase) {
        disengageFlightHolds();
        if (phase == RETURN_HOVER && flightPhase != RETURN_HOVER) {
            driveSpeed *= Math.cos(Math.toRadians(flightPitch));
        }
        flightPhase = phase;
        cruisingRecovery |= cruise.active() || flightAltitude() > 256.0;
    }

    /**
     * Snapshot of the current position and attitude; NORTH is used as facing while no structure is
     * installed.
     */
    VehiclePose flightPose() {
        return new VehiclePose(field_70165_t, field_70163_u, field_70161_v,
                field_70177_z, flightPitch, flightBank,
                structure == null ? EnumFacing.NORTH : structure.facing);
    }

    AxisAlignedBB flightBounds(VehiclePose pose) { return flightMotion.bounds(pose); }

    /**
     * Attitude is written before position because func_70107_b sizes the box from flightPose
     * whenever the vehicle is tilted, and it must see the new pitch and bank. The view origin
     * follows, motion is flagged as changed and fall distance is cleared.
     */
    void applyFlightPose(VehiclePose pose) {
        field_70177_z = pose.yaw;
        flightPitch = pose.pitch;
        flightBank = pose.bank;
        func_70107_b(pose.x, pose.y, pose.z);
        view.origin = new BlockPos(pose.x, pose.y, pose.z);
        field_70133_I = true;
        field_70143_R = 0.0F;
    }

    /**
     * Holds are written in every phase so a parked vehicle keeps its settings. The other values
     * are written only during a flight phase, and bank and view yaw only when set, matching the
     * defaults that readFlightMode uses when they are absent.
     */
    void writeFlightMode(NBTTagCompound tag) {
        if (headingHoldSetting() != 0) tag.func_74768_a("HeadingHold", headingHoldSetting());
        if (speedHoldSetting() != 0) tag.func_74768_a("SpeedHold", speedHoldSetting());
        if (flightPhase == NO_FLIGHT) return;
        tag.func_74774_a("MaxwellFlightPhase", (byte) flightPhase);
        tag.func_74780_a("MaxwellFlightSpeed", driveSpeed);
        tag.func_74776_a("MaxwellFlightPitch", flightPitch);
        if (flightBank != 0.0F) {
            tag.func_74776_a("MaxwellFlightBank", flightBank);
        }
        if (Float.isFinite(flightViewYaw)) {
            tag.func_74776_a("MaxwellFlightViewYaw", flightViewYaw);
        }
        tag.func_74757_a("MaxwellFlightLanded", landedFromFlight);
        tag.func_74757_a("MaxwellCruiseRecovery", cruisingRecovery);
    }

    /**
     * Restores flight state and tolerates bad values. The phase is clamped into 0..6, so a saved 9
     * becomes GLIDING_FLIGHT. Holds are re-engaged only if the saved phase is FLYING and otherwise
     * stored negative, which keeps the value but disengaged.
     */
    void readFlightMode(NBTTagCompound tag) {
        flightPhase = MathHelper.func_76125_a(tag.func_74771_c("MaxwellFlightPhase"),
                NO_FLIGHT, GLIDING_FLIGHT);
        int heading = FlightHeadingHold.stored(tag.func_74762_e("HeadingHold"));
        field_70180_af.func_187227_b(HEADING_HOLD,
                flightPhase == FLYING ? heading : -Math.abs(heading));
        int hold = FlightSpeedHold.stored(tag.func_74762_e("SpeedHold"));
        field_70180_af.func_187227_b(SPEED_HOLD,
                flightPhase == FLYING ? hold : -Math.abs(hold));
        flightRollRate = 0.0F;
        // A missing view yaw defaults to the hull yaw, and a non-finite one is replaced by it as
        // well; outside flight the anchor stays NaN.
        float savedViewYaw = tag.func_150297_b("MaxwellFlightViewYaw", Constants.NBT.TAG_FLOAT)
                ? tag.func_74760_g("MaxwellFlightViewYaw") : field_70177_z;
        flightViewYaw = flying() ? MathHelper.func_76142_g(
                Float.isFinite(savedViewYaw) ? savedViewYaw : field_70177_z) : Float.NaN;
        if (flightPhase == NO_FLIGHT) {
            flightElevatorRate = 0.0F;
            flightRollRate = 0.0F;
            flightBank = 0.0F;
            flightPitch = 0.0F;
            cruisingRecovery = false;
            landedFromFlight = false;
            return;
        }

        // Non-finite speed or pitch becomes 0. Speed is clamped to 0..cruiseSpeed(10000) and pitch
        // to -85..75 degrees, so a saved pitch of 80 loads as 75. An invalid bank, as judged by
        // AircraftAttitude.validBank, loads as level.
        double savedSpeed = tag.func_74769_h("MaxwellFlightSpeed");
        float savedPitch = tag.func_74760_g("MaxwellFlightPitch");
        driveSpeed = Double.isFinite(savedSpeed)
                ? MathHelper.func_151237_a(savedSpeed, 0.0, FlightEnvelope.cruiseSpeed(10000.0)) : 0.0;
        flightPitch = Float.isFinite(savedPitch)
                ? MathHelper.func_76131_a(savedPitch, -85.0F, 75.0F) : 0.0F;
        float savedBank = tag.func_74760_g("MaxwellFlightBank");
        flightBank = AircraftAttitude.validBank(savedBank) ? savedBank : 0.0F;
        landedFromFlight = tag.func_74767_n("MaxwellFlightLanded");
        cruisingRecovery = tag.func_74767_n("MaxwellCruiseRecovery");
    }

    /**
     * Ends cruise and flight, then snaps to the destination so no interpolation spans the jump.
     * The vehicle is marked grounded with no fall distance, updated at once, every passenger is
     * re-seated and updated, server players' connections are moved to their new positions, and
     * state is broadcast.
     */
    void landAfterTeleport(double x, double y, double z) {
        cruise.endForLanding();
        finishFlight(false);
        snapPosition(x, y, z, field_70177_z);
        hoverTarget = y;
        view.origin = new BlockPos(this);
        field_70122_E = true;
        field_70143_R = 0;
        field_70133_I = true;
        field_70170_p.func_72866_a(this, false);
        for (Entity passenger : func_184188_bt()) {
            func_184232_k(passenger);
            field_70170_p.func_72866_a(passenger, false);
            if (passenger instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) passenger;
                player.field_71135_a.func_147364_a(
                        player.field_70165_t, player.field_70163_u, player.field_70161_v,
                        player.field_70177_z, player.field_70125_A);
            }
        }
        VehicleNetwork.state(this);
    }

    public boolean walkingInCabin(Entity passenger) {
        return cabin.walking(passenger);
    }

    /**
     * Input is reset when the toggling player was the driver or when the toggle changed who
     * drives, so controls from before the toggle are not applied under the new arrangement. The
     * player is re-seated afterwards.
     */
    void toggleCabin(EntityPlayerMP player) {
        Entity previousDriver = func_184179_bs();
        if (cabin.toggle(player)) {
            if (previousDriver == player || previousDriver != func_184179_bs()) {
                resetHelmInput();
            }
            func_184232_k(player);
        }
    }

    /**
     * Ignored for non-passengers and while airborne. A hovering driver leaving without
     * autonavigation first freezes the vehicle at its current height, so it does not keep moving
     * on the last controls.
     */
    public void exitFlight(EntityPlayerMP player) {
        if (!func_184196_w(player) || flying()) {
            return;
        }
        if (func_184179_bs() == player && hover && !autopilot.enabled()) {
            holdHoverPosition();
        }
        flightDismount = true;
        try {
            player.func_184210_p();
        } finally {
            flightDismount = false;
        }
    }

    /**
     * Client-only. Stores the sprint flag and stamps verticalAt with the current world time, which
     * keeps the 10-tick sprint and vertical windows open during prediction and replay.
     */
    public void predictFlight(boolean sprinting) {
        if (!field_70170_p.field_72995_K) return;
        flightSprint = sprinting;
        verticalAt = field_70170_p.func_82737_E();
    }

    public double groundClearance() {
        // At or above altitude 256 the clearance is reported as infinite without a scan.
        if (flightAltitude() >= 256.0) return Double.POSITIVE_INFINITY;
        // The clearance scan is cached for a few ticks.
        if (field_70170_p.func_82737_E() - clearanceAt >= 5) {
            clearance = VehicleFlight.clearance(this);
            clearanceAt = field_70170_p.func_82737_E();
        }
        return clearance;
    }
    private long verticalAt = -100L;
    private long clearanceAt = -100L;
    private double clearance = Double.POSITIVE_INFINITY;
    private double correctionX;
    private double correctionY;
    private double correctionZ;

    /**
     * Reports failure as false instead of throwing. No switch while flying or rolling, and none
     * when the mounts forbid the controller's position. Leaving hover needs ski traction, and
     * entering needs hover admission and a thruster that VehicleFlight.requireThruster accepts.
     * Requesting the current mode returns true after these checks without resetting anything.
     */
    public boolean setHover(boolean requested) {
        if (flying() || takeoffRoll()) return false;
        if (view != null && structure != null && structure.controller() != null
                && !VehicleMounts.allowed(view, structure.controller().pos)) {
            return false;
        }
        if (!requested && structure != null && !VehicleSkiTraction.allowed(this)) {
            return false;
        }
        if (requested && !checkHoverAdmission()) {
            return false;
        }
        if (requested == hover) return true;
        if (requested) {
            try {
                VehicleFlight.requireThruster(structure);
            } catch (IllegalArgumentException unavailable) {
                return false;
            }
        }
        // Leaving hover also needs a fresh clearance of at most 3 blocks and extended landing
        // gear; the fresh value also refreshes the groundClearance cache.
        if (!requested) {
            clearance = VehicleFlight.clearance(this);
            clearanceAt = field_70170_p.func_82737_E();
            if (clearance > 3.0 || !VehicleLandingGear.extended(this)) return false;
        }
        // On a real switch, the current height becomes the hover target, vertical motion stops and
        // input is cleared so the new mode starts level. Entering hover refreshes the landing gear
        // signals.
        hover = requested;
        serverInputs.clear();
        flightKeyboard.clear();
        hoverTarget = field_70163_u;
        field_70181_x = 0.0;
        vertical = 0;
        taxiReturnPending = false;
        if (view != null) view.hover = hover;
        if (requested) VehicleLandingGear.refreshSignals(this);
        return true;
    }

    public void flightInput(EntityPlayerMP player, byte direction, boolean toggle) {
        flightInput(player, direction, toggle, false);
    }

    // 'toggle' asks to switch between Taxi and Hover.
    public void flightInput(EntityPlayerMP player, byte direction, boolean toggle,
                            boolean sprinting) {
        if (func_184179_bs() != player || direction < -1 || direction > 1
                || autopilot.enabled() || flying() || takeoffRoll()) {
            return;
        }
        if (toggle || direction != vertical || sprinting != flightSprint) {
            VehicleCouplings.releaseControlsChanged(this);
        }
        recordCurrentCouplingDriver();
        // A toggle needs a dedicated controller in the structure; without one the player gets an
        // error and nothing else changes.
        if (toggle && !structure.hasDedicatedController()) {
            VehicleNetwork.error(player, "Vehicle Controller missing");
            return;
        }
        if (toggle && !setHover(!hover)) {
            // The message depends on the mode being left: from hover it explains the taxi rule
            // (wheels or skis over ice for non-wheeled gear, otherwise gear and the three-block
            // clearance), from taxi it gives the hover requirement.
            VehicleNetwork.error(player, hover
                    ? structure.activeNonWheeledGear()
                            ? "Taxi requires wheels, or only skis above ice; otherwise select Park near the ground."
                            : "Extend the landing gear fully and descend to within three blocks of solid ground before selecting Taxi."
                    : hoverRequirement());
        }
        vertical = direction;
        flightSprint = sprinting;
        verticalAt = field_70170_p.func_82737_E();
    }

    /**
     * Routed through couplingInput first, so a control change made by the autopilot notifies
     * couplings in the same way as a driver's change.
     */
    public void autopilotControls(byte forwardInput, byte strafeInput, boolean brakeInput) {
        couplingInput(forwardInput, strafeInput, brakeInput);
        forward = forwardInput;
        strafe = strafeInput;
        brake = brakeInput;
    }
    public final VehicleAutopilot autopilot = new VehicleAutopilot(this);
    private final VehicleSteering taxiSteering = new VehicleSteering();

    /**
     * Passes the articulation's root cells while articulation is active, null otherwise.
     */
    VehicleSteering.Profile taxiSteeringProfile() {
        return taxiSteering.profile(view, articulation.active() ? articulation.rootCells() : null);
    }

    /**
     * One client input plus the state predicted right after it was applied; the predicted fields
     * are compared with the server packet carrying the same sequence.
     */
    private static final class Control {
        int sequence;
        byte forward;
        byte strafe;
        boolean brake, sprint;
        boolean predicted;
        double x, y, z, dy, speed;
        float yaw, steering, pitch, bank;

        Control(int sequence, byte forward, byte strafe, boolean brake,
                boolean sprint) {
            this.sequence = sequence;
            this.forward = forward;
            this.strafe = strafe;
            this.brake = brake;
            this.sprint = sprint;
        }
    }

    /**
     * Client inputs not yet acknowledged, in sequence order. The client tick keeps at most 64 by
     * dropping the oldest before adding.
     */
    private final ArrayDeque<Control> pendingInputs = new ArrayDeque<>();
    /**
     * Counters across all vehicles of reconciliations that matched exactly and of those that
     * needed a replay.
     */
    public static long confirmedPredictions, replayedPredictions;
    /**
     * Caps the diagnostic prints below at 20 in total.
     */
    private static int loggedMismatches;

    /**
     * Marks the input as predicted and copies the state that the packet will be checked against.
     */
    private void recordPrediction(Control input) {
        input.predicted = true;
        input.x = field_70165_t;
        input.y = field_70163_u;
        input.z = field_70161_v;
        input.dy = field_70181_x;
        input.speed = driveSpeed;
        input.yaw = field_70177_z;
        input.steering = steering;
        input.pitch = flightPitch;
        input.bank = flightBank;
    }

    /**
     * Exact comparison: Double.compare and Float.compare treat NaN as equal to NaN but 0.0 as
     * different from -0.0, so any difference in one field, even in the last bit, counts as a
     * mismatch and causes a replay.
     */
    private static boolean confirms(Control input, VehicleNetwork.Packet packet) {
        return input != null && input.predicted
                && Double.compare(input.x, packet.x) == 0
                && Double.compare(input.y, packet.y) == 0
                && Double.compare(input.z, packet.z) == 0
                && Double.compare(input.dy, packet.dy) == 0
                && Double.compare(input.speed, packet.speed) == 0
                && Float.compare(input.yaw, packet.yaw) == 0
                && Float.compare(input.steering, packet.steering) == 0
                && Float.compare(input.pitch, packet.flightPitch) == 0
                && Float.compare(input.bank, packet.flightBank) == 0;
    }

    /**
     * When the steering profile has a pivot (not NaN), the offset from the footprint center to the
     * pivot along the facing axis is rotated by the old and the new yaw, and the difference is
     * added to motion. Facing along X with the pivot 1 block ahead, a turn from 0 to 90 degrees
     * adds 1 to motion X and -1 to motion Z.
     */
    private void addTaxiPivotShift(float previousYaw) {
        double pivot = taxiSteeringProfile().pivotForward;
        if (Double.isNaN(pivot)) {
            return;
        }
        double px = structure.bounds.field_72336_d / 2.0;
        double pz = structure.bounds.field_72334_f / 2.0;
        boolean alongX = structure.facing.func_176740_k() == EnumFacing.Axis.X;
        double dx = alongX ? pivot - px : 0.0;
        double dz = alongX ? 0.0 : pivot - pz;
        double before = Math.toRadians(previousYaw);
        double after = Math.toRadians(field_70177_z);
        // Keep the steering pivot fixed in the world while the hull turns.
        field_70159_w += Math.cos(before) * dx - Math.sin(before) * dz
                - (Math.cos(after) * dx - Math.sin(after) * dz);
        field_70179_y += Math.sin(before) * dx + Math.cos(before) * dz
                - (Math.sin(after) * dx + Math.cos(after) * dz);
    }

    /**
     * Tracked vehicles report a fixed 18 degrees; wheeled ones ask TaxiWheelLayout with the
     * profile's radius factor, the current speed and the front wheel count. Without a view the
     * default profile is used.
     */
    public float taxiWheelAngle() {
        VehicleSteering.Profile profile = view == null ? VehicleSteering.DEFAULT : taxiSteeringProfile();
        return profile.tracks == 0
                ? TaxiWheelLayout.wheelAngle(profile.radiusFactor, driveSpeed, profile.frontWheels)
                : 18.0F;
    }

    public double taxiPivotForward() {
        return view == null ? Double.NaN : taxiSteeringProfile().pivotForward;
    }

    public Integer taxiWheelRole(BlockPos pos) {
        return view == null ? null : taxiSteeringProfile().role(pos);
    }

    /**
     * Uses the block containing the local point as owner for articulation.
     */
    public Vec3d toWorld(Vec3d local) {
        return toWorld(local, new BlockPos(local));
    }

    /**
     * Rotates about the footprint center, taken as half the bounds' maximum X and Z, then adds the
     * entity position. Articulated parts are first moved by their owning body, and a tilted
     * vehicle uses the full flight pose. With yaw 90 and 4 by 4 bounds (center 2, 2), local (3, 0,
     * 2) becomes (x + 2, y, z + 3).
     */
    public Vec3d toWorld(Vec3d local, BlockPos owner) {
        double px = structure.bounds.field_72336_d / 2.0;
        double pz = structure.bounds.field_72334_f / 2.0;
        double c = Math.cos(Math.toRadians(field_70177_z));
        double s = Math.sin(Math.toRadians(field_70177_z));
        if (articulation.active()) {
            local = articulation.point(local, owner, 1.0F);
        }
        if (flightTilted()) {
            return flightPose().world(local, px, pz);
        }
        double x = local.field_72450_a - px;
        double z = local.field_72449_c - pz;
        return new Vec3d(field_70165_t + px + c * x - s * z, field_70163_u + local.field_72448_b,
                field_70161_v + pz + s * x + c * z);
    }

    /**
     * Inverse of the level rotation in toWorld: with yaw 90 and center (2, 2), world (x + 2, y, z
     * + 3) returns to local (3, 0, 2). Articulation is not undone here; the owner overload does
     * that.
     */
    public Vec3d toLocal(Vec3d absolute) {
        double px = structure.bounds.field_72336_d / 2.0;
        double pz = structure.bounds.field_72334_f / 2.0;
        double c = Math.cos(Math.toRadians(field_70177_z));
        double s = Math.sin(Math.toRadians(field_70177_z));
        if (flightTilted()) {
            return flightPose().local(absolute, px, pz);
        }
        double x = absolute.field_72450_a - field_70165_t - px;
        double z = absolute.field_72449_c - field_70161_v - pz;
        return new Vec3d(px + c * x + s * z, absolute.field_72448_b - field_70163_u, pz - s * x + c * z);
    }

    public Vec3d toLocal(Vec3d absolute, BlockPos owner) {
        Vec3d local = toLocal(absolute);
        return articulation.active() ? articulation.inverse(local, owner) : local;
    }

    /**
     * Switching between predicting and interpolating drops all queued predictions, corrections and
     * visual history, so neither mode starts from the other's leftovers. Setting the same value
     * again does nothing.
     */
    public void setLocalDriver(boolean value) {
        if (localDriver == value) {
            return;
        }
        localDriver = value;
        pendingInputs.clear();
        lastAcknowledgement = -1;
        lastServerTick = Long.MIN_VALUE;
        nextPrediction = null;
        correctionZ = 0.0;
        correctionY = 0.0;
        correctionX = 0.0;
        correctionYaw = 0.0F;
        currentVisual = null;
        previousVisual = null;
    }

    /**
     * Client side and ignored during a transfer. The input is kept for the next client tick, and
     * the live axes change at once. The sprint flag stored is the current flightSprint.
     */
    public void predict(int sequence, byte nextForward, byte nextStrafe, boolean nextBrake) {
        if (transferInProgress) {
            return;
        }
        nextPrediction = new Control(sequence, nextForward, nextStrafe, nextBrake, flightSprint);
        forward = nextForward;
        strafe = nextStrafe;
        brake = nextBrake;
    }

    public void authoritative(VehicleNetwork.Packet packet) {
        authoritative(packet, null);
    }

    /**
     * Applies one server state packet on the client. It drops packets older than the last one (an
     * equal tick passes only when reindexing), admits the coupler generation and waits for a
     * matching snapshot, feeds arm and body poses, copies mode and flight fields, then snaps,
     * interpolates, or reconciles the local prediction.
     */
    public void authoritative(VehicleNetwork.Packet packet, EntityPlayer localPlayer) {
        if (packet.serverTick < lastServerTick
                || packet.serverTick == lastServerTick && !packet.reindex) {
            return;
        }
        if (!admitCouplerScope(packet.associationGeneration, packet.serverTick)) {
            return;
        }
        if (view != null && !couplerScopeReady()) {
            return;
        }
        // The body pose is applied when the packet carries no arm motion or when the articulation
        // accepts the arm motion.
        if (packet.armMotion.arms.isEmpty()
                || articulation.receiveArmMotion(packet.armMotion, packet.bodyPose, packet.serverTick)) {
            receiveGeneralPose(packet.bodyPose);
        }
        // Joint angles apply only when no general body pose is in use.
        if (packet.jointAngles.length > 0 && (generalBodyPose == null || !generalBodyPose.usesGeneral())) {
            articulation.receive(packet.jointTopology, packet.jointAngles, localDriver);
        }
        hover = packet.flag;
        if (view != null) {
            view.hover = hover;
        }
        hoverTarget = packet.y;
        int oldPhase = flightPhase;
        // If the packet ends the anchored view while this player rides, the player's view is
        // turned by the yaw gap before the anchor is cleared.
        if (localPlayer != null && localPlayer.func_184187_bx() == this && Float.isFinite(flightViewYaw)
                && !Float.isFinite(packet.flightViewYaw)) {
            releasePilotView(localPlayer, packet.yaw);
        }
        // Reverses networkDriveSpeed; max(0, …) keeps rounding from making the square root's
        // argument negative.
        reportedGroundSpeed = Math.sqrt(Math.max(0.0,
                packet.speed * packet.speed - packet.dy * packet.dy));
        flightViewYaw = packet.flightViewYaw;
        flightPhase = packet.flightPhase;
        flightReadout = packet.flightReadout;
        landedFromFlight = packet.flightLanded;
        // A phase change invalidates predictions made under the old phase.
        if (oldPhase != flightPhase) {
            pendingInputs.clear();
            nextPrediction = null;
        }
        long priorTick = lastServerTick;
        lastServerTick = packet.serverTick;
        lastAcknowledgement = packet.sequence;
        // Continuous means both this packet and the previous one came during projected cruise
        // motion and the vertical gap is under 2048 blocks; such packets never snap on distance.
        boolean projected = field_70170_p.field_72995_K && cruise.projected();
        boolean continuous = projected && clientProjectedMotion && priorTick != Long.MIN_VALUE
                && Math.abs(packet.y - field_70163_u) < 2048.0;
        clientProjectedMotion = projected;
        // Snaps on reindex, or on a jump of more than 128 blocks on any axis outside continuous
        // cruise. All attitude, speed and motion fields are taken from the packet, a reindex also
        // forces an entity update when in the world, and every passenger is re-seated.
        if (packet.reindex || !continuous && longPositionChange(packet.x, packet.y, packet.z)) {
            flightPitch = targetPitch = packet.flightPitch;
            flightBank = targetBank = packet.flightBank;
            driveSpeed = packet.speed;
            steering = packet.steering;
            field_70181_x = packet.dy;
            snapPosition(packet.x, packet.y, packet.z, packet.yaw);
            if (packet.reindex && isAddedToWorld()) {
                field_70170_p.func_72866_a(this, false);
            }
            for (Entity passenger : func_184188_bt()) {
                func_184232_k(passenger);
            }
            return;
        }
        // Anyone not predicting discards predictions and interpolates toward the packet. The step
        // count is the tick gap clamped to 2..4 in continuous cruise, so a 6-tick gap uses 4
        // steps; otherwise it is always 3.
        if (projected || !localDriver || transferInProgress || flying() || takeoffRoll()) {
            pendingInputs.clear();
            nextPrediction = null;
            driveSpeed = packet.speed;
            steering = packet.steering;
            field_70181_x = packet.dy;
            targetX = packet.x;
            targetY = packet.y;
            targetZ = packet.z;
            targetYaw = packet.yaw;
            targetPitch = packet.flightPitch;
            targetBank = packet.flightBank;
            interpolation = continuous
                    ? (int) Math.max(2L, Math.min(4L, packet.serverTick - priorTick)) : 3;
            return;
        }
        // Local driver: reconcile the prediction with the server state and replay unacknowledged inputs.
        double oldX = field_70165_t + correctionX;
        double oldY = field_70163_u + correctionY;
        double oldZ = field_70161_v + correctionZ;
        float oldYaw = field_70177_z + correctionYaw;
        Control acknowledged = null;
        // Walks the queue up to the acknowledged sequence. acknowledged ends as the entry with
        // exactly that number, or null when that entry was dropped from the queue.
        for (Control input : pendingInputs) {
            if (input.sequence > packet.sequence) {
                break;
            }
            acknowledged = input.sequence == packet.sequence ? input : null;
        }
        pendingInputs.removeIf(input -> input.sequence <= packet.sequence);
        // A perfect match keeps the current predicted state and the remaining queue untouched.
        if (confirms(acknowledged, packet)) {
            confirmedPredictions++;
            diagnostics.correction(0.0F, pendingInputs.size());
            return;
        }
        replayedPredictions++;
        if (VehicleDiagnostics.ENABLED && acknowledged != null && acknowledged.predicted
                && loggedMismatches < 20) {
            loggedMismatches++;
            System.out.println("[evmevel] prediction mismatch seq=" + packet.sequence + " pending="
                    + pendingInputs.size() + " dx=" + (acknowledged.x - packet.x) + " dy="
                    + (acknowledged.y - packet.y) + " dz=" + (acknowledged.z - packet.z) + " dyaw="
                    + (acknowledged.yaw - packet.yaw) + " dspeed=" + (acknowledged.speed - packet.speed)
                    + " dsteer=" + (acknowledged.steering - packet.steering) + " dmotionY="
                    + (acknowledged.dy - packet.dy));
        } else if (VehicleDiagnostics.ENABLED && loggedMismatches < 20) {
            loggedMismatches++;
            System.out.println("[evmevel] prediction unconfirmed seq=" + packet.sequence + " acknowledged="
                    + (acknowledged != null) + " pending=" + pendingInputs.size());
        }
        // On a mismatch the state is rewound to the server's, then every input still pending is
        // re-applied in order, and each result is recorded again so later packets compare against
        // the replayed states.
        field_70177_z = packet.yaw;
        flightPitch = targetPitch = packet.flightPitch;
        flightBank = targetBank = packet.flightBank;
        driveSpeed = packet.speed;
        steering = packet.steering;
        field_70181_x = packet.dy;
        func_70107_b(packet.x, packet.y, packet.z);
        if (!pendingInputs.isEmpty()) {
            collision.withTerrainCache(field_70170_p, this, () -> {
                for (Control pending : pendingInputs) {
                    forward = pending.forward;
                    strafe = pending.strafe;
                    brake = pending.brake;
                    predictFlight(pending.sprint);
                    advance(true);
                    recordPrediction(pending);
                }
            });
        }
        // error is the squared gap between the shown and the replayed position. Below 16 (a gap
        // under 4 blocks) the gap becomes a correction that fades: a 3-block gap gives error 9 and
        // a correction of 3 blocks, about 1.95 after one client tick. At 4 blocks or more the
        // vehicle jumps and the visual history is dropped.
        double error = (oldX - field_70165_t) * (oldX - field_70165_t)
                + (oldY - field_70163_u) * (oldY - field_70163_u)
                + (oldZ - field_70161_v) * (oldZ - field_70161_v);
        correctionX = error < 16.0 ? oldX - field_70165_t : 0.0;
        correctionY = error < 16.0 ? oldY - field_70163_u : 0.0;
        correctionZ = error < 16.0 ? oldZ - field_70161_v : 0.0;
        diagnostics.correction(MathHelper.func_76142_g(oldYaw - field_70177_z), pendingInputs.size());
        correctionYaw = error < 16.0 ? MathHelper.func_76142_g(oldYaw - field_70177_z) : 0.0F;
        if (error >= 16.0) {
            currentVisual = null;
            previousVisual = null;
        }
    }

    public Vec3d renderCorrection() {
        return new Vec3d(correctionX, correctionY, correctionZ);
    }

    /**
     * The client tick sets both poses together, so a non-null current pose means the previous one
     * is set as well.
     */
    public VehiclePose visualPose(float partial) {
        if (currentVisual == null) {
            return flightPose();
        }
        return previousVisual.interpolate(currentVisual, partial);
    }

    public Vec3d seatPosition(VehiclePose pose, Entity passenger) {
        return seatPosition(pose, passenger, 0.0F);
    }

    public Vec3d seatPosition(VehiclePose pose, Entity passenger, float partial) {
        return seatPosition(pose, passenger, partial, 0.0);
    }

    /**
     * With a tilted pose the eye height is added in vehicle space, so it tilts with the hull; a
     * level pose adds it straight up in world space.
     */
    public Vec3d seatEye(VehiclePose pose, Entity passenger, float partial) {
        return pose.tilted() ? seatPosition(pose, passenger, partial, passenger.func_70047_e())
                : seatPosition(pose, passenger, partial).func_72441_c(0.0, passenger.func_70047_e(), 0.0);
    }

    /**
     * Clients use the visual pose at partial 1, the server the current flight pose. A seated rider
     * on a level vehicle keeps the ordinary eye position; tilted vehicles and cabin walkers
     * compute it from the seat.
     */
    Vec3d interactionEye(Entity passenger) {
        VehiclePose pose = field_70170_p.field_72995_K ? visualPose(1.0F) : flightPose();
        return !pose.tilted() && !cabin.walking(passenger) ? passenger.func_174824_e(1.0F)
                : seatEye(pose, passenger, field_70170_p.field_72995_K ? 1.0F : 0.0F);
    }

    /**
     * Rotates the look vector through the pilot view when the vehicle is tilted or a view yaw is
     * anchored; otherwise it is returned unchanged.
     */
    Vec3d interactionLook(Vec3d look) {
        VehiclePose pose = field_70170_p.field_72995_K ? visualPose(1.0F) : flightPose();
        if (!pose.tilted() && !Float.isFinite(flightViewYaw)) {
            return look;
        }
        double[] direction = pilotView(pose).vector(look.field_72450_a, look.field_72448_b, look.field_72449_c);
        return new Vec3d(direction[0], direction[1], direction[2]);
    }

    /**
     * Cabin walkers use their deck position. A cockpit seat uses the cockpit's rotated seat
     * location, other seats the block center. The height is seat height + 0.35 - 0.725 + rider
     * offset + eye, so seat height 0.5 with rider offset -0.35 gives 0.5 + 0.35 - 0.725 - 0.35 =
     * -0.225 above the seat block.
     */
    private Vec3d seatPosition(VehiclePose pose, Entity passenger, float partial, double eye) {
        double px = structure.bounds.field_72336_d / 2.0;
        double pz = structure.bounds.field_72334_f / 2.0;
        Vec3d deck = cabin.position(passenger, partial);
        if (deck != null) {
            return pose.world(deck.func_72441_c(0.0, eye, 0.0), px, pz);
        }
        BlockPos seat = seatForPassenger(passenger);
        if (view.func_175625_s(seat) instanceof TileEntityCockpit) {
            TileEntityCockpit cockpit = (TileEntityCockpit) view.func_175625_s(seat);
            Vec3d at = CockpitData.rotate(cockpit.seatLocation(partial), cockpit.facing());
            return seatWorld(pose, new Vec3d(seat.func_177958_n() + at.field_72450_a,
                    seat.func_177956_o() + cockpit.seatHeight() + 0.35 - 0.725
                            + passenger.func_70033_W() + eye,
                    seat.func_177952_p() + at.field_72449_c), seat, partial, px, pz);
        }
        return seatWorld(pose, new Vec3d(seat.func_177958_n() + 0.5,
                seat.func_177956_o() + VehicleSeats.height(view, seat) + 0.35 - 0.725
                        + passenger.func_70033_W() + eye,
                seat.func_177952_p() + 0.5), seat, partial, px, pz);
    }

    /**
     * A negative partial, passed by func_184232_k for the previous-tick position, is treated as 0
     * for articulation.
     */
    private Vec3d seatWorld(VehiclePose pose, Vec3d local, BlockPos owner, float partial,
                            double px, double pz) {
        return pose.world(articulation.active()
                ? articulation.point(local, owner, partial < 0.0F ? 0.0F : partial) : local, px, pz);
    }

    /**
     * Without a structure the entity box is used. Otherwise the box is a square around the
     * footprint center with radius half the diagonal plus 2, so 4 by 6 bounds give hypot(2, 3) + 2
     * ≈ 5.61. Articulated vehicles use their render radius across the poses at partial 0 and 1;
     * others cover the corrected current and the previous position plus the entity box grown by 1.
     */
    public AxisAlignedBB func_184177_bl() {
        if (structure == null) {
            return func_174813_aQ();
        }
        double x = structure.bounds.field_72336_d / 2.0;
        double z = structure.bounds.field_72334_f / 2.0;
        double radius = Math.hypot(x, z) + 2.0;
        if (articulation.active()) {
            radius = articulation.renderRadius();
            VehiclePose from = visualPose(0.0F);
            VehiclePose to = visualPose(1.0F);
            return new AxisAlignedBB(from.x + x - radius, from.y - radius, from.z + z - radius,
                    from.x + x + radius, from.y + radius, from.z + z + radius)
                    .func_111270_a(new AxisAlignedBB(to.x + x - radius, to.y - radius, to.z + z - radius,
                            to.x + x + radius, to.y + radius, to.z + z + radius));
        }
        AxisAlignedBB local = new AxisAlignedBB(x - radius, -2.0, z - radius, x + radius,
                structure.bounds.field_72337_e + 2.0, z + radius);
        return local.func_72317_d(field_70165_t + correctionX, field_70163_u + correctionY,
                        field_70161_v + correctionZ)
                .func_111270_a(local.func_72317_d(field_70169_q, field_70167_r, field_70166_s))
                .func_111270_a(func_174813_aQ().func_186662_g(1.0));
    }

    public int acknowledgedInput() {
        return serverInputs.acknowledged();
    }

    /**
     * Whether the last packet came during projected cruise motion; authoritative uses it to judge
     * continuity.
     */
    private boolean clientProjectedMotion;
    /**
     * Cached structure encoding, set back to null by every change of the structure.
     */
    private byte[] encoded;
    private VehicleStructure rotationSource;
    private VehicleStructure rotatedSnapshot;
    private int rotationTurns;
    VehicleArmParkingCurrent armParkingPreview;
    static final String COUPLER_GENERATION = "CouplerAssociationGeneration";
    /**
     * Requires a parkable articulation. Zero turns returns the live structure; otherwise the
     * rotation is cached and reused while both the structure object and the turn count stay the
     * same.
     */
    public VehicleStructure rotatedSnapshot(int turns) {
        articulation.requireParkable();
        if (turns == 0) return structure;
        if (rotationSource != structure || rotationTurns != turns) {
            rotatedSnapshot = VehicleRotation.rotate(structure, view, turns);
            rotationSource = structure;
            rotationTurns = turns;
        }
        return rotatedSnapshot;
    }

    public boolean func_180799_ab() {
        return false;
    }

    /**
     * Starts with a 1 by 1 size; func_70107_b replaces the box with the collision bounds once a
     * structure is installed.
     */
    public EntityGroundVehicle(World world) {
        super(world);
        func_70105_a(1.0F, 1.0F);
        field_70178_ae = true;
        field_70156_m = true;
    }
    /**
     * Saved craft data kept while the structure cannot be used. Saving writes it back unchanged,
     * so a failed load or a rejected body pose does not lose the vehicle.
     */
    private NBTTagCompound unavailable;
    /**
     * Set by install on the server when ramp geometry needs an upgrade; the next server tick
     * performs it.
     */
    private boolean rampGeometryUpgradePending;

    /**
     * Copies the old structure's data first, then stops motion and tears down the runtime; the
     * finally block clears everything even if closing the signals throws.
     */
    public void retainUnavailableSnapshot(VehicleStructure old) {
        unavailable = old.write().func_74737_b();
        field_70179_y = field_70181_x = field_70159_w = 0.0;
        try {
            signals.close();
        } finally {
            structure = null;
            view = null;
            collision = null;
            encoded = null;
            rampGeometryUpgradePending = false;
            collisionCache.clear();
            VehicleLookup.remove(this);
        }
    }

    public void install(VehicleStructure next) {
        install(next, null);
    }

    /**
     * Full installation: holds are cleared when the new layout has no speed module, saved taxi arm
     * state is validated before the swap (and can throw before anything else changes), settings
     * are migrated, seat assignments follow a moved main seat, then the structure is swapped, the
     * view is created or updated under the current coupler scope, collision is rebuilt and the box
     * refreshed through func_70107_b.
     */
    void install(VehicleStructure next, VehicleCollision preparedCollision) {
        VehiclePaintings.entries(next);
        if (!next.speedModule && headingHoldSetting() != 0) {
            field_70180_af.func_187227_b(HEADING_HOLD, 0);
        }
        if (!next.speedModule && speedHoldSetting() != 0) {
            field_70180_af.func_187227_b(SPEED_HOLD, 0);
        }
        for (VehicleStructure.Cell cell : next.cells) {
            NBTTagCompound saved = cell.tileData();
            if (saved != null && saved.func_150297_b("TaxiArm", Constants.NBT.TAG_COMPOUND)) {
                GearTaxiState.validate(saved.func_74775_l("TaxiArm"));
            }
        }
        VehicleAnimationDiagnostics.selectInstall(this);
        long install = VehicleAnimationDiagnostics.start(this);
        VehicleCanopies.forget(this);
        next = VehicleControlSettings.migrate(next);
        // Only the server remaps assignments; clients receive the remapped compound through synced
        // data.
        if (!field_70170_p.field_72995_K && structure != null
                && !structure.seat.equals(next.seat)) {
            // Shift stored seat positions along with the main seat.
            BlockPos shift = next.seat.func_177973_b(structure.seat);
            if (taxiReturnSeat != null) taxiReturnSeat = taxiReturnSeat.func_177971_a(shift);
            NBTTagCompound seats = field_70180_af.func_187225_a(PILOT_SEATS).func_74737_b();
            for (String key : seats.func_150296_c()) {
                if (seats.func_150297_b(key, 4)) {
                    seats.func_74772_a(key, BlockPos.func_177969_a(
                            seats.func_74763_f(key)).func_177971_a(shift).func_177986_g());
                }
            }
            field_70180_af.func_187227_b(PILOT_SEATS, seats);
        }
        if (field_70170_p.field_72995_K) {
            EvmeVel.proxy.vehicleArmVisualSupport(this, null);
        }
        structure = next;
        if (view == null) {
            view = new VehicleWorld(field_70170_p, next, currentCouplerScope());
        } else {
            view.update(next, currentCouplerScope());
        }
        // Reuse prepared collision geometry when one is supplied.
        collision = preparedCollision == null ? new VehicleCollision(view)
                : new VehicleCollision(preparedCollision.geometry());
        encoded = null;
        view.craft = this;
        view.hover = hover;
        // Server views report control changes to the signals.
        if (!field_70170_p.field_72995_K) view.controlUpdates = signals::changed;
        if (field_70170_p.field_72995_K) {
            EvmeVel.proxy.vehicleArmVisualSupport(this, null);
        }
        collisionCache.reset(view, collision);
        rampGeometryUpgradePending = !field_70170_p.field_72995_K
                && VehicleRamps.needsGeometryUpgrade(this);
        func_70107_b(field_70165_t, field_70163_u, field_70161_v);
        VehicleAnimationDiagnostics.elapsed(this, "install-full", install);
    }

    /**
     * Lighter path that swaps the structure without rebuilding the view; it throws unless the
     * view's coupler scope already matches. Components are inherited from the previous structure.
     * Only when bounds is true is collision taken from the cache and the box refreshed, and
     * diagnostics then record the calling method two frames up the stack.
     */
    public void updateCanopies(VehicleStructure next, boolean bounds) {
        if (!couplerScopeReady()) throw new IllegalStateException(
                "Full vehicle installation required when ownership scope changes");
        next.requireCouplerScope(view.couplerScope());
        VehicleStructure original = structure;
        structure = next;
        view.structure = next;
        next.componentView(view);
        next.inheritComponents(original);
        encoded = null;
        if (bounds) {
            long collisionStart = VehicleAnimationDiagnostics.start(this);
            collision = collisionCache.collision(view);
            VehicleAnimationDiagnostics.elapsed(this, "collision-rebuild", collisionStart);
            if (collisionStart != 0) {
                String side = field_70170_p.field_72995_K ? "client/" : "server/";
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                String caller = stack.length > 2
                        ? stack[2].getClassName() + "." + stack[2].getMethodName() : "unknown";
                VehicleAnimationDiagnostics.value(
                        side + "collision-rebuild-count/" + caller, 1L);
                VehicleAnimationDiagnostics.value(
                        side + "collision-boxes-count", collision.boxes.size());
            }
            long boundsStart = VehicleAnimationDiagnostics.start(this);
            func_70107_b(field_70165_t, field_70163_u, field_70161_v);
            VehicleAnimationDiagnostics.elapsed(this, "bounds-and-lookup", boundsStart);
        }
    }

    /**
     * Clears the collision cache, then compares each pilot seat's PilotHeight between old and new
     * data, with missing data counting as 0. Only a change rebuilds collision, refreshes the box
     * and re-seats riders; the cache restarts on the updated view either way.
     */
    public void updateSettings(VehicleStructure next) {
        collisionCache.clear();
        boolean bounds = false;

        for (BlockPos pilotSeat : structure.pilotSeats()) {
            NBTTagCompound old = structure.at(pilotSeat).tileData();
            NBTTagCompound updated = next.at(pilotSeat) == null ? null : next.at(pilotSeat).tileData();
            if ((old == null ? 0 : old.func_74762_e("PilotHeight")) != (updated == null ? 0 : updated.func_74762_e("PilotHeight"))) {
                bounds = true;
            }
        }

        structure = next;
        view.update(next, currentCouplerScope());
        encoded = null;

        if (bounds) {
            collision = new VehicleCollision(view);
            func_70107_b(field_70165_t, field_70163_u, field_70161_v);

            for (Entity rider : func_184188_bt()) {
                func_184232_k(rider);
            }
        }
        collisionCache.restart(view);
    }

    /**
     * Encodes lazily and reuses the result until the structure changes; it needs an installed
     * structure.
     */
    public byte[] snapshotBytes() throws IOException {
        if (encoded == null) encoded = structure.encode();
        return encoded;
    }

    /**
     * Registers the synced keys with their defaults: holds 0 (none), an empty seat map and every
     * flag false; cruise and cabin register their own keys.
     */
    @Override
    protected void func_70088_a() {
        field_70180_af.func_187214_a(HEADING_HOLD, 0);
        field_70180_af.func_187214_a(SPEED_HOLD, 0);
        field_70180_af.func_187214_a(PILOT_SEATS, new NBTTagCompound());
        field_70180_af.func_187214_a(TRANSFERRING, false);
        field_70180_af.func_187214_a(HOVER_EXHAUST, false);
        field_70180_af.func_187214_a(HOVER_LIFT_READY, false);
        VehicleCruise.define(this);
        FlightCabin.define(this);
    }
    public final VehicleDiagnostics diagnostics = new VehicleDiagnostics();
    public VehicleCollision collision;
    public VehicleWorld view;
    public VehicleStructure structure;

    public final VehicleArticulation articulation = new VehicleArticulation(this);
    public final VehicleCollisionCache collisionCache = new VehicleCollisionCache();

    public final VehicleSignals signals = new VehicleSignals(this);
    public long transferEpoch;

    @Override
    public void writeSpawnData(ByteBuf buffer) {
        // Format version followed by the transfer flag.
        buffer.writeInt(1);
        buffer.writeBoolean(transferInProgress);
    }

    /**
     * Only format 1 is understood. The transfer flag is applied when present, then a full snapshot
     * is requested; any other format is ignored without a request.
     */
    @Override
    public void readSpawnData(ByteBuf buffer) {
        if (buffer.readInt() == 1) {
            if (buffer.isReadable()) {
                setTransferInProgress(buffer.readBoolean());
            }
            VehicleNetwork.request(this);
        }
    }

    /**
     * Saves seat assignments, signals, articulation, coupler metadata with the body pose, flight,
     * cruise, cabin, autopilot, hover and taxi state. The craft comes from the live structure, or
     * from the retained unavailable data, so a vehicle that failed to load saves its original
     * data.
     */
    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        tag.func_74782_a("OccupiedPilotSeats",
                field_70180_af.func_187225_a(PILOT_SEATS).func_74737_b());
        signals.persist();
        articulation.write(tag);
        writeCouplerOwnershipMetadata(tag);
        writeFlightMode(tag);
        cruise.write(tag);
        cabin.write(tag);
        if (couplingActor != null) tag.func_186854_a("CouplingActor", couplingActor);
        tag.func_74782_a("AutopilotNavigation", autopilot.write());
        tag.func_74757_a("HoverMode", hover);
        tag.func_74780_a("HoverTarget", hoverTarget);
        tag.func_74772_a("TransferEpoch", transferEpoch);
        tag.func_74757_a("TaxiReturnPending", taxiReturnPending);
        if (taxiReturnSeat != null) tag.func_74772_a("TaxiReturnSeat", taxiReturnSeat.func_177986_g());
        if (taxiReturnActor != null) tag.func_186854_a("TaxiReturnActor", taxiReturnActor);
        if (structure != null) tag.func_74782_a("Craft", structure.write());
        else if (unavailable != null) {
            tag.func_74782_a("Craft", unavailable.func_74737_b());
        }
    }

    /**
     * associationScopeTick is the snapshot tick at which the current generation was adopted;
     * installedCouplerSourceTick is the tick of the snapshot last installed.
     */
    private long associationScopeTick = Long.MIN_VALUE, installedCouplerSourceTick = Long.MIN_VALUE;
    private boolean ownershipSourcePending;
    private long ownershipSourceRetryAt;

    /**
     * Client-only, and skipped inside VehicleWorld views and for dead vehicles. The first request
     * stamps the retry clock with the current time; retryOwnershipSource then decides whether to
     * send now.
     */
    public void requestOwnershipSource() {
        if (field_70170_p == null || !field_70170_p.field_72995_K
                || field_70170_p instanceof VehicleWorld || field_70128_L) {
            return;
        }
        if (!ownershipSourcePending) {
            ownershipSourcePending = true;
            ownershipSourceRetryAt = System.nanoTime();
        }
        retryOwnershipSource();
    }

    /**
     * Called each tick. OwnershipSourceRetry decides from the scheduled time, the current time and
     * whether a snapshot is still decoding whether a retry is due; if so the next attempt is
     * scheduled and a snapshot requested. A successful installScopedSnapshot clears the pending
     * flag.
     */
    private void retryOwnershipSource() {
        if (!ownershipSourcePending || field_70170_p == null || !field_70170_p.field_72995_K
                || field_70170_p instanceof VehicleWorld || field_70128_L) {
            return;
        }
        long now = System.nanoTime();
        boolean decoding = com.evmevel.EvmeVel.proxy != null
                && com.evmevel.EvmeVel.proxy.vehicleSnapshotPending(func_110124_au());
        if (OwnershipSourceRetry.due(true, ownershipSourceRetryAt, now, decoding)) {
            ownershipSourceRetryAt = OwnershipSourceRetry.after(now);
            com.evmevel.vehicle.VehicleNetwork.request(this);
        }
    }

    private UUID couplerAssociationGeneration;
    private NBTTagCompound retainedCouplerAssociation;
    public UUID couplerAssociationGeneration() { return couplerAssociationGeneration; }
    public long couplerAssociationScopeTick() { return associationScopeTick; }
    public long installedCouplerSourceTick() { return installedCouplerSourceTick; }

    /**
     * A null generation is accepted only while none is set; an all-zero UUID is refused. A
     * snapshot at or after the adopted tick takes over its generation and tick and drops retained
     * metadata; an older one passes only with the current generation. With generation A adopted at
     * tick 100, B at tick 90 is refused and B at tick 120 switches to B.
     */
    private boolean admitCouplerScope(UUID generation, long snapshotTick) {
        if (generation == null) return couplerAssociationGeneration == null;
        if (generation.getMostSignificantBits() == 0L && generation.getLeastSignificantBits() == 0L) return false;
        // Older snapshots are accepted only for the current generation.
        if (snapshotTick < associationScopeTick && !generation.equals(couplerAssociationGeneration)) return false;
        if (snapshotTick >= associationScopeTick) {
            couplerAssociationGeneration = generation;
            associationScopeTick = snapshotTick;
            retainedCouplerAssociation = null;
        }
        return generation.equals(couplerAssociationGeneration);
    }

    /**
     * Client-only, and a generation must come with this entity as owner. For the installed
     * generation, snapshots older than the installed source tick are refused. The scope fields are
     * captured before admission so a failed install restores them; the rollback reinstalls the
     * previous structure or tears down when there was none, and if that also fails the previous
     * data is kept as unavailable with the rollback error attached.
     */
    public boolean installScopedSnapshot(VehicleStructure next, UUID owner, UUID generation,
            long snapshotTick) {
        if (field_70170_p == null || !field_70170_p.field_72995_K || generation != null && !func_110124_au().equals(owner)) return false;
        VehicleWorld.CouplerScope installed = view == null ? null : view.couplerScope();
        if (generation != null && installed != null && generation.equals(installed.generation)
                && func_110124_au().equals(installed.owner)
                && snapshotTick < installedCouplerSourceTick) {
            return false;
        }
        UUID previousGeneration = couplerAssociationGeneration;
        long previousTick = associationScopeTick;
        long previousSourceTick = installedCouplerSourceTick;
        NBTTagCompound previousRetained = retainedCouplerAssociation;
        VehicleStructure previous = structure;
        if (!admitCouplerScope(generation, snapshotTick)) return false;
        try { install(next); installedCouplerSourceTick = snapshotTick; ownershipSourcePending = false; return true; }
        catch (RuntimeException | LinkageError failure) {
            couplerAssociationGeneration = previousGeneration;
            associationScopeTick = previousTick;
            installedCouplerSourceTick = previousSourceTick;
            retainedCouplerAssociation = previousRetained;
            try {
                if (previous != null) install(previous);
                else {
                    signals.close();
                    structure = null;
                    view = null;
                    collision = null;
                    encoded = null;
                    collisionCache.clear();
                    VehicleLookup.remove(this);
                }
            } catch (RuntimeException | LinkageError rollback) {
                failure.addSuppressed(rollback);
                if (previous != null) retainUnavailableSnapshot(previous);
            }
            EvmeVel.logger.warn(
                    "Rejected vehicle snapshot; prior client source retained", failure); return false;
        }
    }

    /**
     * Null while no generation is set; otherwise an external scope for this entity's UUID and
     * generation.
     */
    VehicleWorld.CouplerScope currentCouplerScope() {
        return couplerAssociationGeneration == null ? null
                : VehicleWorld.CouplerScope.external(func_110124_au(),
                        couplerAssociationGeneration);
    }

    /**
     * Needs a view whose scope matches the current generation with this entity as owner; no
     * generation matches only a view with no scope.
     */
    public boolean couplerScopeReady() {
        if (view == null) return false;
        VehicleWorld.CouplerScope installed = view.couplerScope();
        return couplerAssociationGeneration == null ? installed == null
                : installed != null && func_110124_au().equals(installed.owner)
                && couplerAssociationGeneration.equals(installed.generation);
    }

    public boolean acceptsCouplerUpdate(UUID generation) {
        return couplerScopeReady() && Objects.equals(generation, couplerAssociationGeneration);
    }

    /**
     * Scoped motion also must not predate the installed snapshot's source tick; unscoped motion
     * skips the tick check.
     */
    public boolean acceptsCouplerMotion(UUID generation, long sourceTick) {
        return acceptsCouplerUpdate(generation)
                && (generation == null || sourceTick >= installedCouplerSourceTick);
    }

    // Captured coupler scope, restored on rollback.
    static final class CouplerScopeSnapshot {
        private final EntityGroundVehicle owner;
        private final UUID generation;
        private final NBTTagCompound retained;

        /**
         * Copies the retained compound, so later edits do not alter the captured state.
         */
        private CouplerScopeSnapshot(EntityGroundVehicle owner) {
            this.owner = owner;
            this.generation = owner.couplerAssociationGeneration;
            this.retained = owner.retainedCouplerAssociation == null ? null
                    : owner.retainedCouplerAssociation.func_74737_b();
        }
    }

    CouplerScopeSnapshot captureCouplerAssociationScope() {
        return new CouplerScopeSnapshot(this);
    }

    /**
     * Server-thread only, and only while the current generation still equals the interlinked one
     * the caller expects; otherwise it throws with nothing changed. A fresh copy is restored, so
     * the same snapshot can be restored again.
     */
    void restoreCouplerAssociationScope(UUID interlinkedGeneration, CouplerScopeSnapshot original) {
        if (original == null || original.owner != this || field_70170_p == null
                || field_70170_p.field_72995_K || field_70170_p.func_73046_m() == null
                || !field_70170_p.func_73046_m().func_152345_ab()
                || !Objects.equals(interlinkedGeneration, couplerAssociationGeneration)) {
            throw new IllegalStateException("Coupler scope rollback owner changed");
        }
        couplerAssociationGeneration = original.generation;
        retainedCouplerAssociation = original.retained == null ? null : original.retained.func_74737_b();
    }

    /**
     * Server-thread only, and it needs an installed structure, no ownership block, the expected
     * current generation and a non-null, non-zero new generation. Retained metadata is dropped
     * because the committed generation replaces it.
     */
    void commitCouplerAssociationGeneration(UUID interlinkedGeneration, UUID generation) {
        if (field_70170_p == null || field_70170_p.field_72995_K || field_70170_p.func_73046_m() == null
                || !field_70170_p.func_73046_m().func_152345_ab() || structure == null || ownershipBlocked
                || !Objects.equals(interlinkedGeneration, couplerAssociationGeneration)
                || generation == null || generation.getMostSignificantBits() == 0L
                && generation.getLeastSignificantBits() == 0L) {
            throw new IllegalStateException("Accepted Coupler ownership generation required");
        }
        couplerAssociationGeneration = generation;
        retainedCouplerAssociation = null;
    }

    /**
     * Copies whichever generation halves exist, whatever their type, so saving can write them back
     * verbatim; null when neither is present.
     */
    private static NBTTagCompound retainedCouplerScope(NBTTagCompound tag) {
        if (!tag.func_74764_b("CouplerAssociationGenerationMost")
                && !tag.func_74764_b("CouplerAssociationGenerationLeast")) return null;
        NBTTagCompound retained = new NBTTagCompound();
        for (String half : new String[] {"Most", "Least"}) {
            String key = "CouplerAssociationGeneration" + half;
            if (tag.func_74764_b(key)) {
                retained.func_74782_a(key, tag.func_74781_a(key).func_74737_b());
            }
        }
        return retained;
    }

    /**
     * Both halves must be long-typed and not both zero; a single half or a wrong type throws. No
     * halves means no generation.
     */
    static UUID readCouplerGeneration(NBTTagCompound tag) {
        if (tag.func_74764_b("CouplerAssociationGenerationMost")
                || tag.func_74764_b("CouplerAssociationGenerationLeast")) {
            if (!tag.func_150297_b("CouplerAssociationGenerationMost",
                    Constants.NBT.TAG_LONG)
                    || !tag.func_150297_b("CouplerAssociationGenerationLeast",
                    Constants.NBT.TAG_LONG)) {
                throw new IllegalArgumentException(
                        "Malformed Coupler ownership generation");
            }
            UUID generation = tag.func_186857_a("CouplerAssociationGeneration");
            if (generation.getMostSignificantBits() == 0L
                    && generation.getLeastSignificantBits() == 0L) {
                throw new IllegalArgumentException(
                        "Empty Coupler ownership generation");
            }
            return generation;
        }
        return null;
    }

    /**
     * Both halves are removed first so no stale value remains. Retained raw entries are written in
     * preference to the current generation.
     */
    void writeCouplerOwnershipMetadata(NBTTagCompound tag) {
        writeGeneralPose(tag);
        tag.func_82580_o("CouplerAssociationGenerationMost");
        tag.func_82580_o("CouplerAssociationGenerationLeast");
        if (retainedCouplerAssociation != null) {
            for (String key : retainedCouplerAssociation.func_150296_c()) {
                tag.func_74782_a(key, retainedCouplerAssociation.func_74781_a(key).func_74737_b());
            }
        } else if (couplerAssociationGeneration != null) {
            tag.func_186854_a("CouplerAssociationGeneration",
                    couplerAssociationGeneration);
        }
    }

    /**
     * Reads the body pose, the raw generation entries and the parsed generation; parsing can throw
     * on malformed halves.
     */
    void retainCouplerOwnershipMetadata(NBTTagCompound tag) {
        generalBodyPose = VehicleBodyPoseState.retain(tag.func_74781_a("CouplerBodyPose"));
        retainedCouplerAssociation = retainedCouplerScope(tag);
        couplerAssociationGeneration = readCouplerGeneration(tag);
    }

    /**
     * If a saved body pose uses the general layout and cannot be applied, the server keeps the
     * craft tag as unavailable and throws. The retained raw entries are dropped only after the
     * whole restore succeeds.
     */
    void restoreCouplerOwnershipMetadata(NBTTagCompound tag) {
        retainCouplerOwnershipMetadata(tag);
        if (generalBodyPose != null) {
            generalBodyPose.readRetained();
            if (generalBodyPose.usesGeneral() && !applyPendingGeneralPose()
                    && !field_70170_p.field_72995_K) {
                if (structure != null) retainUnavailableSnapshot(structure);
                if (tag.func_150297_b("Craft", Constants.NBT.TAG_COMPOUND)) {
                    unavailable = tag.func_74775_l("Craft").func_74737_b();
                }
                throw new IllegalArgumentException(
                        "Saved general body pose has no matching runtime layout");
            }
        }
        retainedCouplerAssociation = null;
    }

    /**
     * Checks without applying anything: the generation halves and, when present, that the body
     * pose is a compound readable as a frame.
     */
    static void validateCouplerOwnershipMetadata(NBTTagCompound tag) {
        readCouplerGeneration(tag);
        if (tag.func_74764_b("CouplerBodyPose")) {
            if (!tag.func_150297_b("CouplerBodyPose", Constants.NBT.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Invalid general body envelope type");
            }
            VehicleBodyPoseFrame.readNBT(tag.func_74775_l("CouplerBodyPose"));
        }
    }

    private VehicleBodyPoseState generalBodyPose;
    private VehicleBodyPoseState.Receiver generalBodyPoseReceiver;
    VehicleBodyPoseFrame currentGeneralPose() {
        return generalBodyPose == null ? VehicleBodyPoseFrame.NONE : generalBodyPose.current();
    }
    boolean generalPoseReady() {
        return generalBodyPose == null || generalBodyPose.ready();
    }

    /**
     * Server-thread only and needs an installed structure without an ownership block. With no
     * state yet, layout 0 and an empty body list return NONE without creating state. Otherwise the
     * commit goes into existing or new state, which is kept only after commit returns.
     */
    VehicleBodyPoseFrame commitGeneralPose(long layout, List<VehicleBodyPoseFrame.Body> bodies) {
        if (field_70170_p == null || field_70170_p.field_72995_K
                || field_70170_p.func_73046_m() == null
                || !field_70170_p.func_73046_m().func_152345_ab()
                || structure == null || ownershipBlocked) {
            throw new IllegalStateException("Accepted server body pose required");
        }
        if (generalBodyPose == null && layout == 0L
                && bodies != null && bodies.isEmpty()) return VehicleBodyPoseFrame.NONE;
        VehicleBodyPoseState transaction = generalBodyPose == null
                ? new VehicleBodyPoseState() : generalBodyPose;
        VehicleBodyPoseFrame accepted = transaction.commit(layout, bodies);
        generalBodyPose = transaction;
        return accepted;
    }
    /**
     * Installing a receiver applies any pose that is already pending.
     */
    void generalPoseReceiver(VehicleBodyPoseState.Receiver receiver) {
        generalBodyPoseReceiver = receiver;
        applyPendingGeneralPose();
    }
    boolean applyPendingGeneralPose() {
        return generalBodyPose != null && generalBodyPose.applyPending(generalBodyPoseReceiver,
                localDriver);
    }
    /**
     * Frames that are not present are ignored; the pose state is created on first use.
     */
    private void receiveGeneralPose(VehicleBodyPoseFrame frame) {
        if (!frame.present()) return;
        if (generalBodyPose == null) generalBodyPose = new VehicleBodyPoseState();
        generalBodyPose.receive(frame, generalBodyPoseReceiver, localDriver);
    }
    private void writeGeneralPose(NBTTagCompound tag) {
        if (generalBodyPose == null) tag.func_82580_o("CouplerBodyPose");
        else generalBodyPose.write(tag);
    }

    /**
     * Non-structural state is read first. The generation is read before install so the view gets
     * the right scope. On any exception or linkage error the runtime is torn down and the craft
     * tag is kept as unavailable, so the next save writes it back. Motion always ends at zero, and
     * loadedTaxiSupportCheck records whether the structure loaded.
     */
    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        generalBodyPose = VehicleBodyPoseState.retain(tag.func_74781_a("CouplerBodyPose"));
        retainedCouplerAssociation = retainedCouplerScope(tag);
        articulation.retain(tag);
        field_70180_af.func_187227_b(PILOT_SEATS, tag.func_74775_l("OccupiedPilotSeats").func_74737_b());
        couplingActor = tag.func_186855_b("CouplingActor") ? tag.func_186857_a("CouplingActor") : null;
        hover = tag.func_74767_n("HoverMode");
        hoverTarget = tag.func_74769_h("HoverTarget");
        transferEpoch = tag.func_74763_f("TransferEpoch");
        taxiReturnPending = tag.func_74767_n("TaxiReturnPending");
        taxiReturnSeat = tag.func_150297_b("TaxiReturnSeat", 4) ? BlockPos.func_177969_a(tag.func_74763_f("TaxiReturnSeat")) : null;
        taxiReturnActor = tag.func_186855_b("TaxiReturnActor") ? tag.func_186857_a("TaxiReturnActor") : null;
        readFlightMode(tag);
        cruise.read(tag);
        try {
            couplerAssociationGeneration = readCouplerGeneration(tag);
            structure = null;
            install(VehicleStructure.read(tag.func_74775_l("Craft")));
            articulation.read(tag);
            cabin.read(tag);
            autopilot.read(tag.func_74775_l("AutopilotNavigation"));
            restoreCouplerOwnershipMetadata(tag);
            // Resumes the pilot seat tile at the control-settings position after loading.
            for (BlockPos seat : Collections.singletonList(
                    VehicleControlSettings.position(structure))) {
                TileEntity tile = view.func_175625_s(seat);

                if (tile instanceof TileEntityPilotSeat) {
                    ((TileEntityPilotSeat) tile).resumeAfterLoad(field_70170_p);
                }
            }
        } catch (Exception | LinkageError failure) {
            // Keep the saved data so the vehicle is not lost.
            articulation.retain(tag);
            signals.close();
            structure = null;
            view = null;
            collision = null;
            encoded = null;
            rampGeometryUpgradePending = false;
            collisionCache.clear();
            VehicleLookup.remove(this);
            unavailable = tag.func_74775_l("Craft").func_74737_b();
            com.evmevel.EvmeVel.logger.error("Vehicle data retained but unavailable: "
                    + func_110124_au(), failure);
        }
        field_70179_y = field_70181_x = field_70159_w = 0.0;
        loadedTaxiSupportCheck = structure != null;
    }

    /**
     * Also resizes the bounding box: tilted flight uses the flight-motion bounds, active
     * articulation its world bounds, and otherwise the collision box for the current yaw moved to
     * the position. The articulation null check covers calls made before field initialisers have
     * run.
     */
    @Override
    public void func_70107_b(double x, double y, double z) {
        super.func_70107_b(x, y, z);
        if (collision != null) {
            func_174826_a(flightTilted() ? flightMotion.bounds(flightPose())
                    : articulation != null && articulation.active()
                    ? articulation.worldBounds(x, y, z, field_70177_z)
                    : collision.bounds(field_70177_z).func_72317_d(x, y, z));
        }
        VehicleLookup.update(this);
    }

    /**
     * 1 without active thrusters; otherwise the square root of the thruster push with a floor of
     * 0.35. Push 0.25 gives 0.5, so hover cruise is 0.8 × 0.5 = 0.4; push 0.09 gives 0.3, raised
     * to 0.35.
     */
    public double hoverSpeedShare() {
        if (structure.activeThrusterCount() <= 0) return 1.0;
        return Math.max(0.35,
                Math.sqrt(thrusterPush()));
    }

    public double hoverCruiseSpeed() {
        return HOVER_CRUISE_SPEED * hoverSpeedShare();
    }

    public double hoverSprintSpeed() {
        return HOVER_SPRINT_SPEED * hoverSpeedShare();
    }

    /**
     * Hover uses the scaled hover cruise speed; taxi runs from 0.3 up to 0.4 with thruster push,
     * and stays at 0.3 without an active thruster.
     */
    public double cruiseSpeed() {
        if (hover) return hoverCruiseSpeed();
        return structure.activeThruster()
                ? UNPOWERED_TAXI_SPEED + (CRUISE_SPEED
                        - UNPOWERED_TAXI_SPEED) * thrusterPush()
                : UNPOWERED_TAXI_SPEED;
    }

    /**
     * Effective thrusters × 200 divided by the readout mass, capped at 1; a mass of 0 or less
     * counts as full push. Three effective thrusters and mass 1200 give 600 / 1200 = 0.5.
     */
    private double thrusterPush() {
        if (structure.activeThrusterCount() <= 0) return 0.0;
        double total = PropulsionGroups.effectiveThrusters(structure);
        double mass = flightReadout.mass;
        return mass > 0.0 ? Math.min(1.0,
                total * 200.0 / mass) : 1.0;
    }

    public double maxwellBurnFactor() {
        return flightReadout.burnLoadFactor();
    }

    public double takeoffAcceleration() {
        return flightReadout.takeoffAcceleration();
    }

    /**
     * Client-side smoothed exhaust level: it rises toward 15 while the vehicle moves more than
     * 0.002 per tick and falls toward 0 otherwise, 1.5 per tick.
     */
    private float propulsion;
    private boolean couplingInputSeen;
    private boolean couplingInputBrake;
    private byte couplingInputForward;
    private byte couplingInputStrafe;

    /**
     * The first call seeds the baseline from the current axes, so a first command equal to them
     * does not count as a change. Later calls notify couplings only when the command differs from
     * the previous one.
     */
    private void couplingInput(byte nextForward, byte nextStrafe, boolean nextBrake) {
        if (!couplingInputSeen) {
            couplingInputSeen = true;
            couplingInputForward = forward;
            couplingInputStrafe = strafe;
            couplingInputBrake = brake;
        }
        if (couplingInputForward != nextForward || couplingInputStrafe != nextStrafe
                || couplingInputBrake != nextBrake) {
            couplingInputForward = nextForward;
            couplingInputStrafe = nextStrafe;
            couplingInputBrake = nextBrake;
            VehicleCouplings.releaseControlsChanged(this);
        }
    }

    /**
     * Server entry for rider input. A cabin walker's input goes to the cabin. Otherwise only the
     * driver counts: hover and flight keep only the latest command, taxi queues commands in order.
     * Accepted input feeds the flight keyboard in flight, coupling change detection, the coupling
     * actor and the 10-tick piloted window.
     */
    public void input(EntityPlayerMP player, int sequence, byte nextForward, byte nextStrafe,
                      boolean nextBrake) {
        if (transferInProgress || player.func_184187_bx() != this) {
            return;
        }
        if (cabin.walking(player)) {
            cabin.input(player, sequence, nextForward, nextStrafe, nextBrake);
            return;
        }
        if (func_184179_bs() != player) {
            return;
        }
        // Hover and flight only keep the newest input; taxi queues them.
        boolean accepted = hover || poweredFlight() || flying()
                ? serverInputs.offerLatest(sequence, nextForward, nextStrafe, nextBrake)
                : serverInputs.offer(sequence, nextForward, nextStrafe, nextBrake);
        if (accepted) {
            if (flying()) {
                flightKeyboard.receive(nextForward, nextStrafe);
            }
            couplingInput(nextForward, nextStrafe, nextBrake);
            recordCurrentCouplingDriver();
            lastInput = field_70170_p.func_82737_E();
        }
    }

    @Override
    protected void func_184200_o(Entity passenger) {
        super.func_184200_o(passenger);
        recordCurrentCouplingDriver();
    }

    /**
     * The first rider in a pilot seat who is not walking in the cabin drives. If every pilot-seat
     * rider is walking, the first of them still counts as driver. Without a structure there is no
     * driver.
     */
    @Override
    public Entity func_184179_bs() {
        if (structure == null) return null;
        Entity cabinPilot = null;
        for (Entity rider : func_184188_bt()) {
            if (!structure.pilotSeats().contains(seatForPassenger(rider))) continue;
            if (!cabin.walking(rider)) return rider;
            if (cabinPilot == null) cabinPilot = rider;
        }
        return cabinPilot;
    }

    // Every attached input consumer resets together with the seat.
    private void resetHelmInput() {
        serverInputs.clear();
        flightKeyboard.clear();
        pendingInputs.clear();
        lastAcknowledgement = -1;
        lastInput = -100L;
        vertical = 0;
        strafe = 0;
        forward = 0;
        verticalAt = -100L;
        brake = false;
    }

    /**
     * A lone rider walking in the cabin stands; with any other rider count, or a seated lone
     * rider, riders sit.
     */
    public boolean shouldRiderSit() {
        return func_184188_bt().size() != 1 || !cabin.walking(func_184179_bs());
    }

    public boolean func_184186_bw() {
        return false;
    }

    /**
     * Boarding is refused during projected cruise and once the rider count reaches the passenger
     * seat count.
     */
    @Override
    protected boolean func_184219_q(Entity passenger) {
        return structure != null && !cruise.projected()
                && func_184188_bt().size() < structure.passengerSeats().size();
    }

    /**
     * Only the main hand counts, and the pointed target must belong to this vehicle.
     */
    @Override
    public boolean func_184230_a(EntityPlayer player, EnumHand hand) {
        if (hand != EnumHand.MAIN_HAND) return false;
        VehicleInteraction.Target target = VehicleInteraction.pointed(player);
        return target != null && target.craft == this
                && VehicleInteraction.activate(player, target);
    }

    public boolean board(EntityPlayer player) {
        return structure != null && board(player, structure.seat);
    }

    /**
     * Server-only. Fails for dead or blocked vehicles, spectators, dead players, other worlds,
     * unknown seats, a seat change during a transfer, riders of another flying vehicle, or a
     * target seat held by a seated rider.
     */
    public boolean board(EntityPlayer player, BlockPos seat) {
        if (field_70170_p.field_72995_K || field_70128_L || ownershipBlocked
                || structure == null || player.func_175149_v()
                || player.field_70128_L || player.field_70170_p != field_70170_p
                || !structure.passengerSeats().contains(seat)) return false;
        boolean alreadyBoard = player.func_184187_bx() == this;
        if (alreadyBoard && transferInProgress) {
            return false;
        }
        if (!alreadyBoard && player.func_184187_bx() instanceof EntityGroundVehicle
                && ((EntityGroundVehicle) player.func_184187_bx()).flying()) {
            return false;
        }
        Entity displaced = null;
        for (Entity rider : func_184188_bt()) {
            if (rider == player || !seat.equals(seatForPassenger(rider))) continue;
            if (!cabin.walking(rider)) return false;
            displaced = rider;
        }
        Entity previousDriver = func_184179_bs();

        BlockPos released = alreadyBoard ? seatForPassenger(player) : null;

        // A walking rider displaced by a new boarder needs a free seat.
        if (displaced != null && released == null) {
            for (BlockPos option : structure.passengerSeats()) {
                boolean occupied = false;
                for (Entity rider : func_184188_bt()) {
                    if (option.equals(seatForPassenger(rider))) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) {
                    released = option;
                    break;
                }
            }
            if (released == null) return false;
        }

        String riderKey = player.func_110124_au().toString();
        boolean hasAssignment = field_70180_af.func_187225_a(PILOT_SEATS).func_150297_b(riderKey, 4);
        BlockPos previousAssignment = hasAssignment ? seatForPassenger(player) : null;
        boolean resumeCabin = !alreadyBoard && cabin.walking(player)
                && seat.equals(previousAssignment);

        // The seat is assigned before mounting, so seat lookups during mounting see it. A failed
        // mount restores the previous assignment, or removes the entry if there was none.
        assignSeat(player, seat);
        if (!alreadyBoard && !player.func_184220_m(this)) {
            assignSeat(player, previousAssignment);
            return false;
        }
        if (displaced != null) assignSeat(displaced, released);
        // Only a rider returning to the seat they walked away from keeps walking.
        if (!resumeCabin) cabin.remove(player);
        taxiReturnPending = false;
        // Input resets when the driver changed or the boarder was already the driver.
        if (previousDriver != func_184179_bs() || previousDriver == player) {
            resetHelmInput();
        }
        func_184232_k(player);
        return true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        signals.open();
        VehicleLookup.update(this);
    }

    /**
     * Ends cruise arrival and look-ahead, forgets canopies, clears the collision cache, closes the
     * signals and leaves the lookup before the base removal.
     */
    @Override
    public void onRemovedFromWorld() {
        cruise.cancelArrival();

        cruise.closeLookAhead();
        VehicleCanopies.forget(this);
        collisionCache.clear();
        signals.close();
        VehicleLookup.remove(this);
        super.onRemovedFromWorld();
    }

    @Override
    public void func_70106_y() {
        VehicleCanopies.forget(this);
        collisionCache.clear();
        signals.close();
        VehicleLookup.remove(this);
        super.func_70106_y();
    }

    /**
     * Places the rider at its seat for the current pose. On clients, walkers and articulated
     * vehicles use partial 1, and the previous-tick positions are set from the pose at partial 0
     * with partial -1, so rendering interpolates between two seat positions.
     */
    @Override
    public void func_184232_k(Entity passenger) {
        if (!func_184196_w(passenger) || structure == null) return;
        Vec3d p = seatPosition(field_70170_p.field_72995_K
                        ? visualPose(1) : flightPose(), passenger,
                field_70170_p.field_72995_K && (cabin.walking(passenger)
                || articulation.active()) ? 1 : 0);
        passenger.func_70107_b(p.field_72450_a, p.field_72448_b, p.field_72449_c);
        if (field_70170_p.field_72995_K) {
            Vec3d old = seatPosition(visualPose(0), passenger, -1);
            passenger.field_70169_q = passenger.field_70142_S = old.field_72450_a;
            passenger.field_70167_r = passenger.field_70137_T = old.field_72448_b;
            passenger.field_70166_s = passenger.field_70136_U = old.field_72449_c;
        }
    }

    @Override
    public double func_70042_X() {
        // Seat positions already include the rider's vertical offset.
        return 0.0;
    }

    /**
     * Exit seat and driver status are captured before the base removal, which changes both
     * lookups. A leaving driver's seat becomes the taxi return seat. The server then clears the
     * rider's cabin state and seat assignment and re-records the coupling driver.
     */
    @Override
    protected void func_184225_p(Entity passenger) {
        BlockPos exitSeat = structure == null ? null : seatForPassenger(passenger);
        boolean wasDriver = func_184179_bs() == passenger;
        if (wasDriver && structure != null) {
            taxiReturnSeat = seatForPassenger(passenger);
        }
        super.func_184225_p(passenger);
        if (!field_70170_p.field_72995_K) {
            cabin.remove(passenger);
            assignSeat(passenger, null);
            recordCurrentCouplingDriver();
        }
        if (wasDriver) {
            serverInputs.clear();
            flightKeyboard.clear();
            pendingInputs.clear();
            lastAcknowledgement = -1;
            lastInput = -100L;
            strafe = 0;
            forward = 0;
            vertical = 0;
            verticalAt = -100L;
        }
        // Exit placement is skipped on clients, without collision, during transfer changes and for
        // a teleporting passenger.
        if (field_70170_p.field_72995_K || collision == null || VehicleTransfer.isMutating(field_70170_p)
                || passenger == teleportingPassenger) {
            return;
        }
        // A flying vehicle left without a driver starts recovery; a hovering one without
        // autonavigation freezes.
        if (wasDriver && flying() && func_184179_bs() == null) {
            beginFlightRecovery(RECOVER);
        } else if (wasDriver && hover && !autopilot.enabled()) {
            holdHoverPosition();
        }
        if (flightDismount && flying()) {
            return;
        }
        if (cruise.projected()) {
            cruise.riderLeft(passenger);
            return;
        }
        // Placement first looks in a 1 by 2 by 1 area at the exit seat's world position, then
        // around the whole vehicle box.
        Vec3d exit = null;
        if (exitSeat != null) {
            Vec3d near = toWorld(new Vec3d(exitSeat).func_72441_c(0.5, 0.0, 0.5));
            AxisAlignedBB seatArea = new AxisAlignedBB(near.field_72450_a - 0.5, near.field_72448_b,
                    near.field_72449_c - 0.5, near.field_72450_a + 0.5, near.field_72448_b + 2.0,
                    near.field_72449_c + 0.5);
            exit = SafeDismount.findNear(field_70170_p, passenger, seatArea, near);
        }
        if (exit == null) {
            exit = SafeDismount.find(field_70170_p, passenger, func_174813_aQ());
        }
        SafeDismount.move(passenger, exit, func_174813_aQ());
        // The last player out of a parked, driverless taxi-enabled vehicle triggers taxi parking.
        if (!field_70128_L && passenger instanceof EntityPlayerMP && func_184188_bt().isEmpty() && !hover
                && !flying() && !takeoffRoll() && !autopilot.enabled()
                && VehicleTaxiMode.enabled(structure, taxiReturnSeat)) {
            VehicleService.taxiParking((EntityPlayerMP) passenger, this);
        }
    }

    /**
     * Zeroes axes, speed, steering and motion, sets the brake and drops every input queue and
     * prediction.
     */
    public void stopForParking() {
        strafe = 0;
        forward = 0;
        brake = true;
        driveSpeed = 0.0;
        steering = 0.0F;
        field_70179_y = field_70181_x = field_70159_w = 0.0;
        pendingInputs.clear();
        serverInputs.clear();
        flightKeyboard.clear();
        nextPrediction = null;
    }

    /**
     * Also closes the vertical and piloted windows and makes the current height the hover target.
     */
    private void holdHoverPosition() {
        stopForParking();
        vertical = 0;
        verticalAt = -100L;
        lastInput = -100L;
        hoverTarget = field_70163_u;
    }

    @Override
    public boolean func_70067_L() {
        return !field_70128_L;
    }

    public boolean canRiderInteract() {
        return true;
    }

    public boolean func_70104_M() {
        return false;
    }

    public AxisAlignedBB func_70046_E() {
        return null;
    }

    public boolean func_70097_a(DamageSource source, float damage) {
        return false;
    }

    public void func_181015_d(BlockPos pos) {}

    /**
     * Ordinary position updates. On clients in active cruise after the first packet they are
     * ignored; a teleport of more than 128 blocks snaps; the local driver ignores the rest; after
     * the first packet only teleports are used.
     */
    @Override
    public void func_180426_a(double x, double y, double z, float yaw, float pitch, int steps,
                              boolean teleport) {
        if (field_70170_p.field_72995_K && cruise.active() && lastServerTick != Long.MIN_VALUE) {
            return;
        }
        if (teleport && longPositionChange(x, y, z)) {
            snapPosition(x, y, z, yaw);
            return;
        }
        if (localDriver) {
            return;
        }
        if (lastServerTick != Long.MIN_VALUE && !teleport) {
            return;
        }
        targetX = x;
        targetY = y;
        targetZ = z;
        targetYaw = yaw;
        // Teleports complete in one step and clear correction and visual history; other updates
        // use the given step count, at least 1.
        interpolation = teleport ? 1 : Math.max(1, steps);
        if (teleport) {
            currentVisual = null;
            previousVisual = null;
            correctionZ = 0.0;
            correctionY = 0.0;
            correctionX = 0.0;
            correctionYaw = 0.0F;
        }
    }

    /**
     * More than 128 blocks on any single axis counts as a long change.
     */
    private boolean longPositionChange(double x, double y, double z) {
        return Math.abs(x - field_70165_t) > 128.0 || Math.abs(y - field_70163_u) > 128.0
                || Math.abs(z - field_70161_v) > 128.0;
    }

    /**
     * Sets current, previous and last-tick positions and the targets to the same values, so
     * nothing interpolates across the jump, and drops predictions and corrections.
     */
    void snapPosition(double x, double y, double z, float yaw) {
        field_70142_S = x;
        field_70169_q = x;
        targetX = x;
        field_70137_T = y;
        field_70167_r = y;
        targetY = y;
        field_70136_U = z;
        field_70166_s = z;
        targetZ = z;
        field_70177_z = yaw;
        field_70126_B = yaw;
        targetYaw = yaw;
        interpolation = 0;
        currentVisual = null;
        previousVisual = null;
        correctionZ = 0.0;
        correctionY = 0.0;
        correctionX = 0.0;
        correctionYaw = 0.0F;
        pendingInputs.clear();
        nextPrediction = null;
        func_70107_b(x, y, z);
    }

    /**
     * Squared motion below 1e-4, meaning a speed under 0.01 blocks per tick.
     */
    public boolean stopped() {
        return field_70159_w * field_70159_w + field_70181_x * field_70181_x
                + field_70179_y * field_70179_y < 1.0E-4;
    }

    @Override
    public void func_70071_h_() {
        long animation = VehicleAnimationDiagnostics.start(this);
        try {
            updateAnimatedVehicle();
        } finally {
            VehicleAnimationDiagnostics.elapsed(this, "entity-full-tick", animation);
        }
    }

    /**
     * Tick order: retry ownership requests; on clients with a mismatched scope only run the base
     * update, stop and re-request; on servers preparing an arm release only poll release inputs;
     * during a transfer stay frozen; otherwise tick canopies, signals, gear and the collision
     * cache, then run the client branch or the server branch.
     */
    private void updateAnimatedVehicle() {
        retryOwnershipSource();
        if (!field_70170_p.field_72995_K && !flying()) {
            cruise.closeLookAhead();
        }
        if (field_70170_p.field_72995_K && view != null && !couplerScopeReady()) {
            // Wait for a snapshot that matches the current coupler scope.
            super.func_70071_h_();
            field_70179_y = field_70181_x = field_70159_w = 0.0;
            // Re-requests on ticks 1, 41, 81 and so on, unless a snapshot is already pending.
            if (field_70173_aa % 40 == 1
                    && !(com.evmevel.EvmeVel.proxy != null
                    && com.evmevel.EvmeVel.proxy.vehicleSnapshotPending(func_110124_au()))) {
                com.evmevel.vehicle.VehicleNetwork.request(this);
            }
            return;
        }
        if (!field_70170_p.field_72995_K && VehicleCouplings.preparingArmRelease(this)) {
            super.func_70071_h_();
            VehicleCouplings.pollArmReleaseInputs(this);
            return;
        }
        if (transferInProgress) {
            field_70179_y = field_70181_x = field_70159_w = 0.0;
            return;
        }
        super.func_70071_h_();
        // Entity pitch stays 0; the vehicle's attitude lives in flightPitch and flightBank.
        field_70127_C = 0.0F;
        field_70125_A = 0.0F;
        if (field_70170_p.field_72995_K) {
            articulation.clientTick();
            cabin.clientTick();
        }
        if (rampGeometryUpgradePending && !field_70170_p.field_72995_K
                && structure != null) {
            rampGeometryUpgradePending = false;
            VehicleRamps.upgradeLoadedGeometry(this);
            rampGeometryUpgradePending = false;
        }
        long supportingTick = VehicleAnimationDiagnostics.start(this);
        // Moving gear is counted only when diagnostics started a timer.
        if (supportingTick != 0L && view != null) {
            int moving = 0;
            for (TileEntity tile : view.tiles.values()) {
                if (tile instanceof TileEntityLandingGear) {
                    TileEntityLandingGear gear = (TileEntityLandingGear) tile;
                    if (gear.progress != gear.previous) moving++;
                }
            }
            VehicleAnimationDiagnostics.value((field_70170_p.field_72995_K
                    ? "client/" : "server/") + "moving-gear-count", moving);
        }
        VehicleCanopies.tick(this);
        VehicleAnimationDiagnostics.elapsed(this, "canopy-tick", supportingTick);
        supportingTick = VehicleAnimationDiagnostics.start(this);
        signals.tick();
        VehicleAnimationDiagnostics.elapsed(this, "signals-tick", supportingTick);
        supportingTick = VehicleAnimationDiagnostics.start(this);
        VehicleLandingGear.tick(this);
        VehicleAnimationDiagnostics.elapsed(this, "landing-gear-tick", supportingTick);
        collisionCache.tick(view);
        if (field_70170_p.field_72995_K) {
            // The previous visual is taken before the new one is built; the first tick uses the
            // current flight pose.
            previousVisual = currentVisual == null ? flightPose() : currentVisual;
            // A 1-block correction falls to about 0.42 after two ticks and below 0.02 after ten.
            correctionX *= 0.65;
            correctionY *= 0.65;
            correctionZ *= 0.65;
            correctionYaw *= 0.65;
            if (structure == null && field_70173_aa % 40 == 1) {
                VehicleNetwork.request(this);
            }
            // The local driver on the ground predicts: a new input is queued (the oldest dropped
            // beyond 64), its axes applied and the vehicle stepped, and the resulting state is
            // recorded on that input. Without a new input the vehicle is still stepped with the
            // held axes.
            if (localDriver && structure != null && !flying() && !takeoffRoll()) {
                Control stored = nextPrediction;
                if (nextPrediction != null) {
                    if (pendingInputs.size() >= 64) {
                        pendingInputs.removeFirst();
                    }
                    pendingInputs.addLast(nextPrediction);
                    forward = nextPrediction.forward;
                    strafe = nextPrediction.strafe;
                    brake = nextPrediction.brake;
                    predictFlight(nextPrediction.sprint);
                    nextPrediction = null;
                }
                advance(true);
                if (stored != null) recordPrediction(stored);
            } else if (interpolation > 0) {
                field_70177_z += MathHelper.func_76142_g(
                        targetYaw - field_70177_z) / interpolation;
                flightPitch += (targetPitch - flightPitch) / interpolation;
                flightBank = AircraftAttitude.wrap(flightBank + AircraftAttitude.wrap(
                        targetBank - flightBank) / interpolation);
                func_70107_b(
                        field_70165_t + (targetX - field_70165_t) / interpolation,
                        field_70163_u + (targetY - field_70163_u) / interpolation,
                        field_70161_v + (targetZ - field_70161_v) / interpolation);
                interpolation--;
            }
            currentVisual = new VehiclePose(
                    field_70165_t + correctionX,
                    field_70163_u + correctionY,
                    field_70161_v + correctionZ,
                    field_70177_z + correctionYaw,
                    flightPitch, flightBank,
                    structure == null ? EnumFacing.NORTH : structure.facing);
            if (view != null) {
                view.origin = new BlockPos(field_70165_t, field_70163_u, field_70161_v);
                double movement = view.recordMotion(
                        field_70165_t - field_70169_q,
                        field_70163_u - field_70167_r,
                        field_70161_v - field_70166_s,
                        field_70177_z);
                propulsion = (float) approach(propulsion, movement > 0.002 ? 15.0 : 0.0, 1.5);
                view.propulsionLevel = Math.round(propulsion);
                view.hover = hover || flying();
                if (view.hover) {
                    // Lift particles every 12 ticks; directional exhaust every 8 while the server
                    // reports sprinting, along the recorded motion or the facing direction signed
                    // by the speed.
                    if (field_70173_aa % 12 == 0) emitFlightParticles(true, Vec3d.field_186680_a);
                    if (field_70180_af.func_187225_a(HOVER_EXHAUST)
                            && field_70173_aa % 8 == 0) {
                        Vec3d direction = movement > 0.002 ? view.propulsionMotion
                                : new Vec3d(structure.facing.func_176730_m())
                                        .func_186678_a(driveSpeed < 0.0 ? -1.0 : 1.0);
                        emitFlightParticles(false, direction);
                    }
                }
            }
            return;
        }

        // A server vehicle without a structure or with ownership blocked does not simulate.
        if (structure == null || ownershipBlocked) {
            field_70179_y = field_70181_x = field_70159_w = 0.0;
            return;
        }
        recordCurrentCouplingDriver();
        refreshFlightReadout();

        if (taxiReturnPending && func_184188_bt().isEmpty()) {
            stopForParking();
            if (field_70173_aa % 3 == 0) {
                VehicleNetwork.state(this);
            }
            return;
        }

        // A mode order or a signal from the control-seat tile rebuilds the structure with the
        // tile's fresh data, so the stored cell matches the tile; the view is updated and the
        // encoding dropped. Signal 1 also triggers VehicleService.signal.
        for (BlockPos seat : Collections.singletonList(
                VehicleControlSettings.position(structure))) {
            TileEntity tile = view.func_175625_s(seat);

            if (tile instanceof TileEntityPilotSeat) {
                TileEntityPilotSeat pilotSeat = (TileEntityPilotSeat) tile;
                int ordered = pilotSeat.pollMode(field_70170_p);
                if (ordered >= 0) {
                    VehicleService.modeSignal(pilotSeat, this, ordered);
                }
                int signal = pilotSeat.poll(field_70170_p);

                if (signal >= 0 || ordered >= 0) {
                    List<VehicleStructure.Cell> updated = new ArrayList<>();

                    for (VehicleStructure.Cell cell : structure.cells) {
                        updated.add(cell.pos.equals(seat) ? new VehicleStructure.Cell(
                                cell.pos, cell.state,
                                pilotSeat.func_189515_b(new NBTTagCompound())) : cell);
                    }

                    structure = new VehicleStructure(updated, structure.seat,
                            structure.facing, structure.gearCount);
                    view.update(structure);
                    encoded = null;
                    if (signal == 1) {
                        VehicleService.signal(pilotSeat, this);
                    }
                }
            }
        }

        // While the autopilot drives, queued driver inputs are discarded.
        boolean automation = !flying() && !takeoffRoll() && autopilot.tick();
        // The autopilot tick can remove the vehicle, so nothing more runs after that.
        if (field_70128_L) return;
        VehicleControls.Command input = serverInputs.poll();

        if (input != null && !automation) {
            forward = input.forward;
            strafe = input.strafe;
            brake = input.brake;
        }

        if (flying()) cabin.serverTick();
        // Piloted means a player drives and sent input within 10 ticks: input at tick 200 keeps
        // the vehicle piloted through tick 210.
        boolean piloted = func_184179_bs() instanceof EntityPlayer
                && field_70170_p.func_82737_E() - lastInput <= 10L;
        boolean walking = cabin.walking(func_184179_bs());
        // A driver walking in the cabin does not steer flight. On the ground the step applies
        // controls under automation or piloting, otherwise it runs with controls released.
        if (flying()) advanceFlight(piloted && !walking);
        else if (takeoffRoll()) advanceTakeoff(piloted);
        else advance(automation || piloted);

        if (field_70173_aa % 2 == 0) {
            VehicleNetwork.state(this);
        }
    }

    private int exhaustCursor;
    private int liftExhaustCursor;

    /**
     * Round robin over lift or exhaust cells with separate cursors, showing at most two per call
     * and trying each cell at most once. Exhaust cells must be active, not lift blocks, and oppose
     * the selected motion; lift cells only need to be active. floorMod keeps the index valid if a
     * cursor wraps negative.
     */
    private void emitFlightParticles(boolean lift, Vec3d selectedMotion) {
        List<VehicleStructure.Cell> exhausts = lift ? structure.liftCells : structure.exhaustCells;
        int displayed = 0;
        for (int attempt = 0; attempt < exhausts.size() && displayed < 2; attempt++) {
            int cursor = lift ? liftExhaustCursor++ : exhaustCursor++;
            VehicleStructure.Cell exhaust = exhausts.get(
                    Math.floorMod(cursor, exhausts.size()));
            if (!structure.isActive(exhaust.pos)
                    || !lift && (VehicleFlight.lift(exhaust.state.func_177230_c())
                            || !VehicleFlight.opposes(exhaust.state, selectedMotion))) continue;
            displayed++;
            EnumFacing facing = (EnumFacing) exhaust.state.func_177229_b(
                    BlockPropulsionLight.FACING);
            Vec3d center = toWorld(new Vec3d(exhaust.pos).func_72441_c(0.5, 0.5, 0.5));
            int kind = TileEntityRedstoneLight.particleStyle(
                    exhaust.state.func_177230_c().getRegistryName().func_110623_a());
            EvmeVel.proxy.spawnRotatedThrusterParticle(field_70170_p, center.field_72450_a,
                    center.field_72448_b, center.field_72449_c, facing,
                    TileEntityRedstoneLight.particleColor(kind), kind,
                    TileEntityRedstoneLight.particleSpeed(kind), 0.65F, field_70177_z);
        }
    }

    /**
     * Wraps one ground step in the collision and articulation sessions and always closes them,
     * even if the step throws. Diagnostics record time, terrain queries and the yaw change.
     */
    private void advance(boolean apply) {
        long started = VehicleDiagnostics.ENABLED ? System.nanoTime() : 0L;
        float before = field_70177_z;
        collision.begin(field_70170_p, this);
        boolean articulated = articulation.begin();
        try {
            advanceController(apply);
        }
        finally {
            if (articulated) articulation.end();
            collision.end();
            if (VehicleDiagnostics.ENABLED) diagnostics.step(System.nanoTime() - started,
                    collision.terrainQueries, MathHelper.func_76142_g(field_70177_z - before));
        }
    }

    private void advanceTakeoff(boolean piloted) {
        // Without piloting, with the brake, or when the readout forbids flight, the roll is
        // cancelled and an ordinary ground step runs instead.
        if (!piloted || brake || !flightReadout.canFly()) {
            flightPhase = NO_FLIGHT;
            advance(piloted);
            return;
        }
        double previous = driveSpeed;
        double x = field_70165_t;
        double z = field_70161_v;
        advance(true);
        // Abort the roll when airborne, blocked, or stopped.
        if (!hasGroundContact() || (driveSpeed > 0.05 && field_70165_t == x && field_70161_v == z)
                || (previous > 0.05 && driveSpeed == 0.0)) {
            flightPhase = NO_FLIGHT;
            return;
        }
        // Liftoff needs speed 0.6 and a negative forward input. The scripted climb lasts 2 +
        // ceil(half hull length × sin 3° / 0.17) ticks, at least 5: a 10-block hull gives 4,
        // raised to 5, a 40-block hull gives 9.
        if (driveSpeed >= 0.6 && forward < 0) {
            flightPhase = FLYING;
            flightViewYaw = MathHelper.func_76142_g(field_70177_z);
            double lift = structure.facing.func_176740_k() == EnumFacing.Axis.X
                    ? structure.bounds.field_72336_d : structure.bounds.field_72334_f;
            initialClimb = Math.max(5,
                    2 + (int) Math.ceil(lift * 0.5 * Math.sin(Math.toRadians(3.0)) / 0.17));
            applyFlightPose(new VehiclePose(
                    field_70165_t, field_70163_u, field_70161_v,
                    field_70177_z, 0.0F, structure.facing));
            VehicleLandingGear.refreshSignals(this);
        }
    }

    private static final double MAX_FORWARD_SPEED = 15.0;

    /**
     * One flight step: phase changes from seating and power, the descent path for recovery phases,
     * then the attitude from keys, heading hold and special cases, the target speed and
     * acceleration, velocity from the attitude, the speed cap, and the move with touchdown or
     * obstruction handling.
     */
    private void advanceFlight(boolean piloted) {
        flightKeyboard.advance(piloted && initialClimb == 0);
        boolean powered = flightReadout.thrust > 0.0;
        boolean seated = !func_184188_bt().isEmpty();
        // A vehicle without riders starts recovery; losing thrust turns powered flight into
        // gliding, and regained thrust resumes powered flight.
        if (flightPhase == FLYING) {
            if (!seated) beginFlightRecovery(RECOVER);
            else if (!powered) beginFlightRecovery(GLIDING_FLIGHT);
        } else if (flightPhase == GLIDING_FLIGHT) {
            if (!seated) beginFlightRecovery(RECOVER);
            else if (powered) { flightPhase = FLYING; cruisingRecovery = false; }
        }
        if (descendingFromFlight() && flightPhase != GLIDING_FLIGHT) {
            advanceFlightDescent();
            return;
        }

        double altitude = flightAltitude();
        // The ceiling is the lower of the readout maximum and the flight-motion ceiling;
        // thruster-only craft stay 2 below the cruise handoff altitude.
        double limit = Math.min(flightReadout.maximumAltitude(),
                flightMotion.ceiling(field_70177_z, flightPitch, flightBank));
        if (flightReadout.thrusterOnly()) {
            limit = Math.min(limit, cruise.handoffAltitude() - 2);
        }
        boolean gliding = flightPhase == GLIDING_FLIGHT;
        boolean atLimit = altitude > limit + 0.02;
        double hullLength = structure.facing.func_176740_k() == EnumFacing.Axis.X ? structure.bounds.field_72336_d : structure.bounds.field_72334_f;
        boolean flaredLanding = false;
        // Outside cruise, a glider or a vehicle over its takeoff limit returns to hover when lift
        // allows and it is low: gliding at altitude 200 or below, or within 1.5 + min(4, 0.8 ×
        // speed) of the ground, which is 3.1 blocks at speed 2.0.
        if (!cruise.active() && (gliding || !flightReadout.canFly())) {
            double clearance = groundClearance();
            if (canResumeHover() && (gliding && altitude <= 200.0
                    || clearance <= 1.5
                    + Math.min(4.0, driveSpeed * 0.8))) {
                beginFlightRecovery(RETURN_HOVER);
                advanceFlightDescent();
                return;
            }
            flaredLanding = clearance <= AircraftAttitude.flareHeight(hullLength, -field_70181_x);
        }
        landedFromFlight = false;
        field_70122_E = false;
        double responseQuality = FlightEnvelope.response(flightReadout.effectiveMass, flightReadout.thrust);
        boolean spinningUp = initialClimb > 0;

        flightRollRate = AircraftAttitude.rollRate(flightRollRate, flightKeyboard.strafe(), responseQuality);
        float bank = AircraftAttitude.bank(flightBank, flightRollRate);
        // Heading hold sets the bank only while engaged and after the scripted climb.
        if (canHoldSpeed() && headingHoldSetting() > 0 && !spinningUp) {
            if (flightKeyboard.strafe() != 0) {
                // A manual roll input disengages heading hold.
                field_70180_af.func_187227_b(HEADING_HOLD, -headingHoldSetting());
            } else {
                bank = FlightHeadingHold.bank(headingHoldSetting(), compassHeading(), flightBank);
            }
        }
        double bankRad = Math.toRadians(bank);
        // Forward input maps to a negative elevator rate scaled by 0.7 + 0.36 × response, so
        // response 0.5 gives 0.88 per unit of input.
        float desiredElevatorRate = (float) -flightKeyboard.forward()
                * (float) (0.7 + 0.36 * responseQuality);
        flightElevatorRate = AircraftAttitude.elevatorRate(flightElevatorRate, desiredElevatorRate);
        // The elevator pitches by its cosine share under bank and yaws by its sine share, so at 90
        // degrees of bank it only turns.
        float pitch = AircraftAttitude.pitch(flightPitch, (float) (flightElevatorRate * Math.cos(bankRad)));
        float yaw = field_70177_z + AircraftAttitude.coordinatedTurn(bankRad, responseQuality)
                + (float) (flightElevatorRate * Math.sin(bankRad));

        // Without a driver, or with the driver walking, wings level, pitch eases to 0 by 2.25
        // degrees per tick and yaw is held.
        if (func_184179_bs() == null || cabin.walking(func_184179_bs())) {
            bank = AircraftAttitude.levelBank(flightBank);
            flightRollRate = 0.0F;
            bankRad = Math.toRadians(bank);
            pitch = (float) approach(flightPitch, 0.0, 2.25);
            yaw = field_70177_z;
        }
        if (gliding || atLimit) {
            pitch = AircraftAttitude.recoveryPitch(flightPitch, pitch,
                    Math.max(0.0, altitude - limit), gliding);
        }
        if (flaredLanding) {
            pitch = AircraftAttitude.flarePitch(flightPitch, hullLength);
            bank = AircraftAttitude.levelBank(flightBank);
            bankRad = Math.toRadians(bank);
            yaw = field_70177_z;
        }
        // The scripted climb overrides every earlier attitude choice and counts down by one each
        // tick.
        if (spinningUp) {
            pitch = initialClimb <= 2 ? 3.0F : 0.0F;
            bank = 0.0F;
            yaw = field_70177_z;
            initialClimb--;
        }
        double noseDown = Math.max(0.0F, -pitch);
        // Gliding speed grows with nose-down pitch, 0.78 plus 0.026 per degree capped at +0.68, so
        // 20 degrees nose down gives 1.30. Powered flight cruises at the readout speed, at least
        // 0.95.
        double cruiseSpeed = gliding ? 0.78 + Math.min(0.68, noseDown * 0.026)
                : Math.max(0.95, flightReadout.cruiseSpeed(altitude));
        // The approach slowdown applies only in dimension 0, outside cruise, below 256 and while
        // powered.
        if (!gliding && !cruise.active() && field_71093_bK == 0 && altitude < 256.0) {
            // Slow down on the approach to the ground.
            approachClearance = FlightEnvelope.smoothClearance(approachClearance, groundClearance());
            double approachSpeed = FlightEnvelope.approachSpeed(cruiseSpeed, approachClearance,
                    field_70181_x > 0.05 && pitch > 2.0F, hullLength);
            approaching = approachSpeed < cruiseSpeed;
            cruiseSpeed = approachSpeed;
        } else {
            approachClearance = Double.NaN;
            approaching = false;
        }
        if (flaredLanding) {
            cruiseSpeed = Math.min(gliding ? Math.max(driveSpeed, cruiseSpeed) : cruiseSpeed,
                    FlightEnvelope.landingSpeed(hullLength));
        }
        if (canHoldSpeed()) cruiseSpeed = FlightSpeedHold.limit(cruiseSpeed, speedHoldSetting());
        double acceleration = gliding ? 0.009
                : FlightEnvelope.acceleration(flightReadout.effectiveMass, flightReadout.thrust)
                * AircraftAttitude.propulsion(pitch) * (1.0 + cruiseSpeed / 10.0);
        // Drag is 0.019 plus 0.024 per unit above the target speed, capped at 0.12; being 2 over
        // gives 0.067. On approach or flare it is at least 0.06.
        double drag = Math.min(0.12,
                0.019 + Math.max(0.0, driveSpeed - cruiseSpeed) * 0.024);
        if (approaching || flaredLanding) {
            drag = Math.max(drag, 0.06);
        }
        // Accelerates when at or below the target, otherwise slows by drag, never overshooting.
        driveSpeed = approach(driveSpeed, cruiseSpeed,
                driveSpeed <= cruiseSpeed ? acceleration : drag);

        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);
        EnumFacing facing = structure.facing;
        // Liftoff is exempt from the descent speed limit.
        if (!spinningUp && field_71093_bK == 0) {
            // The descent speed limit uses sink from bank minus climb from pitch; gliding or above
            // the ceiling counts at least 0.06 of descent.
            double descentRate = AircraftAttitude.bankSink(bankRad, driveSpeed)
                    - Math.sin(pitchRad) * driveSpeed;
            driveSpeed = FlightEnvelope.descentSpeed(driveSpeed, altitude,
                    gliding || atLimit ? Math.max(0.06, descentRate) : descentRate);
        }
        // Horizontal motion points along the facing direction rotated by yaw, scaled by the cosine
        // of pitch.
        double horizontal = Math.cos(pitchRad) * driveSpeed;
        field_70159_w = (facing.func_82601_c() * Math.cos(yawRad)
                - facing.func_82599_e() * Math.sin(yawRad)) * horizontal;
        field_70179_y = (facing.func_82601_c() * Math.sin(yawRad)
                + facing.func_82599_e() * Math.cos(yawRad)) * horizontal;

        // The ceiling is recomputed with the final attitude before the climb rate is limited.
        limit = Math.min(limit, flightMotion.ceiling(yaw, pitch, bank));
        double climbRate = spinningUp ? 0.17
                : Math.sin(pitchRad) * driveSpeed - AircraftAttitude.bankSink(bankRad, driveSpeed);
        // Gliding or above the ceiling always sinks at least 0.06 per tick; otherwise the climb is
        // limited by the room left below the ceiling.
        field_70181_x = gliding || atLimit
                ? Math.min(climbRate, -0.06)
                : FlightEnvelope.sustainableClimb(climbRate, limit - altitude);

        // Cap the total velocity.
        double speedSquared = field_70159_w * field_70159_w + field_70181_x * field_70181_x + field_70179_y * field_70179_y;
        // Motion (12, 9, 9) has length about 17.49, so each component is scaled by 15 / 17.49 ≈
        // 0.858.
        if (speedSquared > MAX_FORWARD_SPEED * MAX_FORWARD_SPEED) {
            double scale = MAX_FORWARD_SPEED / Math.sqrt(speedSquared);
            field_70159_w *= scale;
            field_70181_x *= scale;
            field_70179_y *= scale;
        }

        VehicleFlightMotion.Result result = moveFlight(
                field_70159_w, field_70181_x, field_70179_y, yaw, pitch, bank);
        if (result == VehicleFlightMotion.Result.MOVED) {
            return;
        }
        // An obstruction ends flight when flightMotion.touchdown accepts the motion, carrying the
        // horizontal speed into taxi; otherwise recovery starts with speed and roll rate cleared.
        if (result == VehicleFlightMotion.Result.OBSTRUCTED) {
            if (flightMotion.touchdown(field_70159_w, field_70181_x, field_70179_y)) {
                finishFlight(false, Math.hypot(field_70159_w, field_70179_y));
                landedFromFlight = true;
                field_70122_E = true;
                return;
            }
            beginFlightRecovery(RECOVER);
            flightRollRate = 0.0F;
            driveSpeed = 0.0;
        }
        field_70179_y = field_70181_x = field_70159_w = 0.0;
    }

    /**
     * Preloads terrain along the move. Active cruise handles the move itself when it can;
     * otherwise the flight motion moves, and climbing past the handoff altitude in dimension 0
     * hands the vehicle to cruise.
     */
    private VehicleFlightMotion.Result moveFlight(double dx, double dy, double dz,
                                                  float yaw, float pitch, float bank) {
        cruise.preloadTerrain(dx, dz);
        if (cruise.tiltWouldRaiseArrival(dy, yaw, pitch, bank)) {
            // Keep the current attitude when the new one would raise the arrival point.
            pitch = flightPitch;
            bank = flightBank;
            yaw = field_70177_z;
        }
        if (cruise.active() && cruise.move(dx, dy, dz, yaw, pitch, bank)) {
            applyFlightPose(new VehiclePose(field_70165_t, field_70163_u, field_70161_v,
                    yaw, pitch, bank, structure.facing));
            return VehicleFlightMotion.Result.MOVED;
        }
        boolean atArrival = field_71093_bK == 0 && dy > 0.0
                && field_70163_u + dy > cruise.handoffAltitude();
        VehicleFlightMotion.Result result = flightMotion.move(dx, dy, dz, yaw, pitch, bank);
        if (atArrival && result == VehicleFlightMotion.Result.MOVED) {
            // Hand off to cruise after climbing past the handoff altitude.
            cruise.move(0, 0, 0);
        }
        return result;
    }

    /**
     * Recovery step: return to hover captures at the target altitude, cruise descends quickly, a
     * tilted hull first levels in place, then the vehicle drops until it touches ground and lands
     * into taxi, hover or a stalled recovery.
     */
    private void advanceFlightDescent() {
        double altitude = flightAltitude();
        flightRollRate = 0.0F;
        boolean returnToHover = flightPhase != RETURN_TAXI && canResumeHover();
        // Return to hover aims for 200 after cruise or high flight, else holds the current
        // altitude; taxi returns, or recovery without lift, aim for 0.
        double target = returnToHover ? cruisingRecovery ? 200.0 : altitude : 0.0;
        if (flightPhase == RETURN_HOVER && returnToHover && !cruise.active()
                && altitude <= target + 0.01) {
            advanceHoverApproach();
            return;
        }
        field_70179_y = 0.0;
        field_70159_w = 0.0;
        // Speed drops by the larger of 0.09 and a fifteenth of itself: 3.0 loses 0.2, 0.9 loses
        // 0.09.
        driveSpeed = approach(driveSpeed, 0.0, Math.max(0.09, driveSpeed / 15.0));
        if (cruise.active()) {
            // In cruise the vehicle falls up to 0.26 + altitude / 3500 per tick, capped at 3 and
            // never past the target; altitude 7000 gives 2.26.
            field_70181_x = Math.max(-Math.min(3.0,
                    0.26 + altitude / 3500.0),
                    target - altitude);
            moveFlight(0.0, field_70181_x, 0.0, field_70177_z,
                    (float) approach(flightPitch, 0.0, 1.5),
                    AircraftAttitude.levelBank(flightBank));
            return;
        }
        if (flightTilted()) {
            float pitch = (float) approach(flightPitch, 0.0, 1.5);
            float bank = AircraftAttitude.levelBank(flightBank);
            field_70181_x = 0.0;
            if (moveFlight(0.0, 0.0, 0.0, field_70177_z, pitch, bank)
                    == VehicleFlightMotion.Result.MOVED) {
                return;
            }
            // If levelling is blocked, the vehicle tries to retreat from the obstruction before
            // anything else.
            if (flightMotion.retreat()) {
                return;
            }
        }
        if (returnToHover && altitude <= target + 0.01 && !flightTilted()) {
            finishFlight(true);
            return;
        }
        if (landedFromFlight) {
            if (VehicleLandingGear.extended(this) && VehicleSkiTraction.allowed(this)) {
                finishFlight(false);
            }
            return;
        }
        // Falls at most 0.24 per tick; at or below the target it stops sinking.
        double drop = Math.max(-0.24, target - altitude);
        if (drop >= 0) {
            field_70181_x = 0.0;
            return;
        }
        if (flightTilted()) {
            moveFlight(0.0, drop, 0.0, field_70177_z, flightPitch, flightBank);
            return;
        }
        // Above 256, when the box bottom stays at or above 256 after the drop, the move goes
        // through flight motion instead of terrain clipping.
        if (field_70163_u >= 256.0 && field_70163_u + collision.bounds.field_72338_b
                + drop >= 256.0) {
            moveFlight(0.0, drop, 0.0, field_70177_z, 0.0F, 0.0F);
            return;
        }
        collision.begin(field_70170_p, this);
        boolean articulated = articulation.begin();
        try {
            double accepted = collision.clip(field_70170_p, this, field_70165_t, field_70163_u,
                    field_70161_v, drop, 1, field_70177_z);
            func_70107_b(field_70165_t, field_70163_u + accepted, field_70161_v);
            view.origin = new BlockPos(field_70165_t, field_70163_u, field_70161_v);
            // Ground is reached when the clip shortened the drop by more than 1e-6.
            field_70122_E = accepted > drop + 1.0E-6;
            field_70181_x = field_70122_E ? 0.0 : accepted;
            field_70143_R = 0;
            field_70133_I = true;
        } finally {
            if (articulated) articulation.end();
            collision.end();
        }
        // On touchdown: hover return ends into hover, extended gear with ski traction ends into
        // taxi, otherwise the vehicle stays in RECOVER marked as landed with zero speed.
        if (field_70122_E) {
            if (returnToHover) finishFlight(true);
            else if (VehicleLandingGear.extended(this) && VehicleSkiTraction.allowed(this)) {
                finishFlight(false);
            } else {
                beginFlightRecovery(RECOVER);
                landedFromFlight = true;
                driveSpeed = 0.0;
            }
        }
    }

    /**
     * Slows by 0.04 + 4.5% of speed per tick, so 1.0 loses 0.085. Vertical motion eases toward 0
     * by 0.08, cannot climb past the world's height limit and cannot fall further than the ground
     * clearance. A blocked move falls back to RECOVER; once level, at hover cruise speed or below
     * and with vertical motion under 0.025, flight ends into hover with the remaining speed.
     */
    private void advanceHoverApproach() {
        driveSpeed = approach(driveSpeed, 0.0,
                0.04
                        + 0.045 * driveSpeed);
        double yawRad = Math.toRadians(field_70177_z);
        double yawX = Math.cos(yawRad);
        double yawZ = Math.sin(yawRad);
        EnumFacing facing = structure.facing;
        field_70159_w = (facing.func_82601_c() * yawX - facing.func_82599_e() * yawZ) * driveSpeed;
        field_70179_y = (facing.func_82601_c() * yawZ + facing.func_82599_e() * yawX) * driveSpeed;
        double ceiling = Math.max(0.0, field_70170_p.func_72940_L() - structure.bounds.field_72337_e
                - field_70163_u);
        field_70181_x = Math.min(ceiling, approach(field_70181_x, 0.0,
                0.08));
        if (field_70181_x < 0.0) {
            field_70181_x = Math.max(field_70181_x, -groundClearance());
        }
        float pitch = (float) approach(flightPitch, 0.0, 1.5);
        float bank = AircraftAttitude.levelBank(flightBank);
        if (moveFlight(field_70159_w, field_70181_x, field_70179_y, field_70177_z, pitch, bank)
                != VehicleFlightMotion.Result.MOVED) {
            beginFlightRecovery(RECOVER);
            field_70179_y = field_70181_x = field_70159_w = 0.0;
            driveSpeed = 0.0;
            return;
        }
        if (!flightTilted() && driveSpeed <= hoverCruiseSpeed()
                && Math.abs(field_70181_x) < 0.025) {
            finishFlight(true, driveSpeed);
        }
    }

    /**
     * Turns the rider's yaw, previous yaw and head yaw by the same wrapped gap between the world
     * yaw and the anchored view yaw, so the view stays put while the anchor changes.
     */
    private void releasePilotView(Entity passenger, float worldYaw) {
        float correction = MathHelper.func_76142_g(worldYaw - flightViewYaw);
        passenger.field_70177_z += correction;
        passenger.field_70126_B += correction;
        passenger.func_70034_d(passenger.func_70079_am() + correction);
    }

    private void finishFlight(boolean returnToHover) {
        finishFlight(returnToHover, 0.0);
    }

    /**
     * A hover landing rechecks admission and stays in RECOVER when lift is short. Otherwise cabin
     * walkers are cleared, riders' views are turned back to the hull yaw, all flight state is
     * reset, the hover flag is set, controls are frozen, and carriedSpeed is applied last so
     * touchdown speed carries into taxi or hover.
     */
    private void finishFlight(boolean returnToHover, double carriedSpeed) {
        disengageFlightHolds();
        if (returnToHover && !checkHoverAdmission()) {
            beginFlightRecovery(RECOVER);
            return;
        }
        cabin.clear();
        if (Float.isFinite(flightViewYaw)) {
            for (Entity passenger : func_184188_bt()) {
                if (passenger instanceof EntityPlayer) {
                    releasePilotView(passenger, field_70177_z);
                }
            }
        }
        flightViewYaw = Float.NaN;
        flightPhase = NO_FLIGHT;
        landedFromFlight = false;
        cruisingRecovery = false;
        flightRollRate = 0.0F;
        flightBank = 0.0F;
        flightPitch = 0.0F;
        hover = returnToHover;
        view.hover = returnToHover;
        holdHoverPosition();
        driveSpeed = carriedSpeed;
        if (returnToHover) {
            VehicleLandingGear.refreshSignals(this);
        }
    }

    /**
     * One ground or hover step: speed toward its target, steering, a collision-checked turn with
     * the ski check, motion from facing and yaw, vertical motion from hover or gravity, then
     * per-axis clipping with a step-up attempt and the ski check on the new position.
     */
    private void advanceController(boolean apply) {
        // Hover sprint needs an active thruster, applied controls, the sprint flag, no
        // autonavigation and a vertical stamp within 10 ticks.
        boolean sprinting = hover && structure.activeThruster() && apply
                && flightSprint && !autopilot.enabled()
                && field_70170_p.func_82737_E() - verticalAt <= 10;
        if (!field_70170_p.field_72995_K) {
            field_70180_af.func_187227_b(HOVER_EXHAUST, sprinting);
        }
        double grounded = cruiseSpeed();
        // The takeoff roll always aims at its limit, at least 0.6. Otherwise the target is forward
        // × cruise speed, or forward × the hover sprint speed while sprinting; the brake zeroes
        // the taxi target but not the hover target.
        double limit = hover ? hoverSprintSpeed() : takeoffRoll() ? Math.max(grounded, 0.6) : grounded;
        double target = takeoffRoll() ? limit : apply && (!brake || hover)
                ? forward * (sprinting ? limit : grounded) : 0.0;
        // Takeoff uses the readout acceleration; coasting changes speed by 0.008 per tick, driving
        // 0.018, sprinting 0.028, and braking or unapplied controls 0.045.
        double rate = takeoffRoll() ? flightReadout.takeoffAcceleration()
                : !brake && apply
                ? forward == 0 ? 0.008 : sprinting ? 0.028 : 0.018 : 0.045;
        driveSpeed = approach(driveSpeed, target, rate);
        // After a landing, speed above the taxi limit bleeds off by 0.025 per tick, or 0.055 while
        // braking, instead of being clamped.
        if (landedFromFlight && !hover && !takeoffRoll() && driveSpeed > limit) {
            driveSpeed = approach(driveSpeed, limit, brake ? 0.055 : 0.025);
        } else {
            driveSpeed = MathHelper.func_151237_a(driveSpeed, -limit, limit);
            landedFromFlight = false;
        }
        steering = (float) approach(steering, apply ? strafe : 0, 0.18);
        float steerChange = VehicleControls.yawChange(steering, driveSpeed, hover,
                autopilot.enabled(), hover ? VehicleSteering.DEFAULT : taxiSteeringProfile(),
                field_70122_E);
        float requested = collision.turn(field_70170_p, this,
                field_70165_t, field_70163_u, field_70161_v, field_70177_z, steerChange);
        float previousYaw = field_70177_z;
        // Ski-only vehicles accept a turn only while the skis are on ice.
        if (hover || !structure.activeSkisOnly() || requested == field_70177_z
                || VehicleSkiTraction.onIce(this, field_70165_t, field_70163_u,
                field_70161_v, requested)) {
            field_70177_z = requested;
        }
        if (articulation.active()) {
            articulation.applyTurn();
        }
        EnumFacing facing = structure.facing;
        double yawRad = Math.toRadians(field_70177_z), yawCos = Math.cos(yawRad), yawSin = Math.sin(yawRad);
        field_70159_w = (facing.func_82601_c() * yawCos - facing.func_82599_e() * yawSin) * driveSpeed;
        field_70179_y = (facing.func_82601_c() * yawSin + facing.func_82599_e() * yawCos) * driveSpeed;
        if (!hover && field_70177_z != previousYaw && !articulation.active()) {
            addTaxiPivotShift(previousYaw);
        }

        // Hover height follows the vertical request only within 10 ticks of its stamp and without
        // autonavigation.
        if (hover) {
            int request = apply && !autopilot.enabled()
                    && field_70170_p.func_82737_E() - verticalAt <= 10 ? vertical : 0;
            advanceHoverHeight(request);
        }
        else {
            // Ground vehicles gain 0.04 of fall speed per tick up to 0.5, reaching the cap on the
            // 13th tick from rest.
            field_70181_x = Math.max(-0.5, field_70181_x - 0.04);
        }

        // When the move would enter unloaded terrain, all motion stops for this step.
        if (!(articulation.active()
                ? articulation.loaded(field_70165_t, field_70163_u, field_70161_v,
                field_70159_w, field_70181_x, field_70179_y, field_70177_z)
                : collision.loaded(field_70170_p, field_70165_t, field_70163_u, field_70161_v,
                field_70159_w, field_70181_x, field_70179_y, field_70177_z))) {
            field_70179_y = field_70181_x = field_70159_w = 0.0;
            return;
        }

        // Vertical motion is clipped first; ground contact means a downward move was shortened.
        double actualVertical = collision.clip(field_70170_p, this, field_70165_t,
                field_70163_u, field_70161_v, field_70181_x, 1, field_70177_z);
        field_70122_E = field_70181_x < 0.0 && actualVertical != field_70181_x;
        double actualX = collision.clip(field_70170_p, this, field_70165_t, field_70163_u + actualVertical,
                field_70161_v, field_70159_w, 0, field_70177_z);
        double actualZ = collision.clip(field_70170_p, this, field_70165_t + actualX,
                field_70163_u + actualVertical, field_70161_v, field_70179_y, 2, field_70177_z);
        if (field_70122_E && (actualX != field_70159_w || actualZ != field_70179_y)) {
            // Try stepping up onto a low ledge, then settle back down.
            double lift = collision.clip(field_70170_p, this, field_70165_t, field_70163_u,
                    field_70161_v, 0.5, 1, field_70177_z);
            if (lift > 0.001) {
                double stepX = collision.clip(field_70170_p, this, field_70165_t, field_70163_u
                        + lift, field_70161_v, field_70159_w, 0, field_70177_z);
                double stepZ = collision.clip(field_70170_p, this, field_70165_t + stepX,
                        field_70163_u + lift, field_70161_v, field_70179_y, 2, field_70177_z);
                double settle = collision.clip(field_70170_p, this, field_70165_t + stepX,
                        field_70163_u + lift, field_70161_v + stepZ, -lift - 0.04, 1, field_70177_z);
                if (stepX * stepX + stepZ * stepZ > actualX * actualX + actualZ * actualZ
                        && settle > -lift - 0.04) {
                    actualX = stepX;
                    actualZ = stepZ;
                    actualVertical = lift + settle;
                }
            }
        }
        // Ski-only vehicles stop when the move would leave the ice.
        if (!hover && structure.activeSkisOnly() && (actualX != 0.0 || actualZ != 0.0)
                && !VehicleSkiTraction.onIce(this, field_70165_t + actualX,
                field_70163_u + actualVertical, field_70161_v + actualZ, field_70177_z)) {
            actualX = actualZ = 0.0;
            driveSpeed = 0.0;
        }
        // Any horizontal clip zeroes the drive speed, and each clipped axis loses its motion.
        if (actualX != field_70159_w || actualZ != field_70179_y) driveSpeed = 0.0;
        if (actualX != field_70159_w) field_70159_w = 0.0;
        if (actualZ != field_70179_y) field_70179_y = 0.0;
        if (actualVertical != field_70181_x) field_70181_x = 0.0;

        func_70107_b(field_70165_t + actualX, field_70163_u + actualVertical, field_70161_v + actualZ);
        view.origin = new BlockPos(field_70165_t, field_70163_u, field_70161_v);
        field_70133_I = true;
        field_70143_R = 0;
    }

    /**
     * Acceleration falls with load: 0.03 + 0.105 × (1 - mass / capacity), so an unloaded vehicle
     * gets 0.135 and a full load 0.03. The braking tick count is the smallest n with n(n + 1)/2 ×
     * acceleration covering the distance: 1 block at 0.03 gives 8 ticks and a target speed of 1/8
     * + 0.03 × 3.5 = 0.23, below the 0.42 cap.
     */
    private void advanceHoverHeight(int vertical) {
        double capacity = VehicleFlight.hoverCapacity(structure);
        double liftMass = flightReadout.mass > 0.0 ? flightReadout.mass : hoverAdmissionMass;
        double load = capacity > 0.0 && liftMass > 0.0
                ? Math.min(1.0, liftMass / capacity) : 1.0;
        double acceleration = 0.03 + 0.105 * (1.0 - load);
        double top = field_70170_p.func_72800_K() - structure.bounds.field_72337_e;

        // Holding up aims at the top and holding down at Y 1; after release the last predicted
        // stopping point stays as the target.
        if (vertical != 0) hoverTarget = vertical > 0 ? top : 1.0;
        hoverTarget = MathHelper.func_151237_a(hoverTarget, 1.0, top);

        double distance = hoverTarget - field_70163_u;
        double distanceAbsolute = Math.abs(distance);
        int brakingTicks = Math.max(1, (int) Math.ceil(
                (Math.sqrt(1.0 + 8.0 * distanceAbsolute / acceleration) - 1.0) * 0.5));
        double target = Math.min(HOVER_VERTICAL_SPEED,
                distanceAbsolute / brakingTicks + acceleration * (brakingTicks - 1) * 0.5);
        field_70181_x = approach(field_70181_x, Math.copySign(target, distance), acceleration);
        // Vertical speed is clamped so one step cannot move the vehicle below Y 1 or above the
        // top.
        field_70181_x = MathHelper.func_151237_a(field_70181_x,
                Math.min(0.0, 1.0 - field_70163_u), Math.max(0.0, top - field_70163_u));

        if (vertical != 0) {
            // Target the point where the current vertical speed would come to rest.
            int ticks = (int) Math.ceil(Math.abs(field_70181_x) / acceleration);
            double travel = ticks * (Math.abs(field_70181_x) - acceleration * (ticks - 1) * 0.5);
            hoverTarget = MathHelper.func_151237_a(field_70163_u + Math.copySign(travel, field_70181_x), 1.0, top);
        }
    }

    /**
     * Moves value toward target by at most step without overshooting: approach(0.1, 0.5, 0.18)
     * gives 0.28 and approach(0.4, 0.5, 0.18) gives 0.5.
     */
    private static double approach(double value, double target, double step) {
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }
}
