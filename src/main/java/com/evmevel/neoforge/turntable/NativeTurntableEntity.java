/*
 * Runs one turntable controller block: on the server it owns the captured payload, the rotation
 * angle, the pending quarter turn and the redstone signal state, and on the client it keeps a
 * reduced replica rebuilt from update tags and angle packets. Each server tick registers
 * collision, reads signals to detect rising and falling edges, checks that the surface may rotate,
 * then steps the angle toward a target quarter or spins continuously, sending each new angle to
 * players tracking the chunk. Server-side changes call setChanged and publish, which sends a block
 * update built by getUpdateTag and consumed by handleUpdateTag. Loading validates every field into
 * locals before assigning any; a failure leaves the owner inert, and the untouched original tag is
 * kept in retained so the next save writes it back.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.redstone.ChannelList;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server turntable owner and compact render replica. */
final class NativeTurntableEntity extends BlockEntity {
    /**
     * Tag keys used for both saving and syncing; they are package-visible rather than private.
     */
    static final String CAPTURE = "TurntableCapture";
    static final String KEY = "TurntableKey";
    static final String ANGLE = "TurntableAngle";
    static final String TARGET = "TurntableTarget";
    static final String SIGNALS = "TurntableSignals";
    static final String OPERATOR = "TurntableOperator";
    /**
     * Bit flags that signals() combines into one mask; the four bits fit in 0x0f, the range
     * loadAdditional requires for a saved SIGNALS value.
     */
    private static final int SCAN_POWER = 1;
    private static final int ROTATION_POWER = 2;
    private static final int DIRECTION_POWER = 4;
    private static final int RESTORE_POWER = 8;
    private static final String SCHEMA = "TurntableSchema";
    /**
     * Arguments in order: height 4, scan mode 0, rotation mode 1, 1.0 rpm, snap tolerance 0.0,
     * clockwise, and empty scan, rotation, direction and restore channel banks.
     */
    static final TurntableSettings DEFAULT_SETTINGS = new TurntableSettings(
        4, 0, 1, 1.0D, 0.0D, true, ChannelList.EMPTY, ChannelList.EMPTY,
        ChannelList.EMPTY, ChannelList.EMPTY
    );

    /**
     * Identifies this owner in angle payloads and rotation checks; load or a client update
     * replaces this random value.
     */
    private UUID key = UUID.randomUUID();
    private TurntableSettings settings = DEFAULT_SETTINGS;

    private NativeTurntableCapture capture;
    private NativeTurntableMotion motion;
    private NativeTurntableTargets targets;
    private UUID interactionId;
    /**
     * Ring buffer of the last six advance steps, holding each step's game tick and its angle
     * before the step; nextInteractionStep is the next slot to write and interactionSteps counts
     * filled slots, up to six.
     */
    private final long[] interactionTicks = new long[6];
    private final float[] interactionAngles = new float[interactionTicks.length];
    private int interactionSteps;
    private int nextInteractionStep;
    /**
     * Client collision body built from the appearance; collisionIndexed records whether this owner
     * is registered with NativeTurntableCollisions, so registration changes only on a transition.
     */
    private NativeTurntableCollisions.Body publicBody;
    private boolean collisionIndexed;
    private double angle;
    /**
     * -1 means no pending turn; 0 to 3 select a heading of quarter times 90 degrees.
     */
    private int target = -1;
    /**
     * Last signal mask read, the baseline for edge detection; signalsReady is false after load so
     * the first reading only seeds it.
     */
    private int previousSignals;
    private boolean signalsReady;
    private boolean spinning;
    /**
     * Set when a spin is stopped, and held until the rotation signal drops so a still-powered
     * input does not restart the spin.
     */
    private boolean rotationBlocked;
    private UUID operator;
    private float clientAngle;
    /**
     * Highest angle sequence the client has accepted; Long.MIN_VALUE lets the first one through.
     */
    private long lastSequence = Long.MIN_VALUE;
    private boolean clientMoving;
    /**
     * Loaded tag minus the fields this class owns, merged back into every save.
     */
    private CompoundTag retained = new CompoundTag();
    private boolean inert;

    /**
     * Server-side appearance tag that update tags copy out to clients.
     */
    private CompoundTag visualProjection;
    private NativeTurntableVisual clientVisual;
    private CompoundTag clientAppearance;
    private boolean clientCaptured;
    private boolean clientBusy;
    private String status = "Place a square Surface in front of the controller";

    NativeTurntableEntity(BlockPos pos, BlockState state) {
        super(NativeTurntableBindings.entity, pos, state);
    }

    UUID key() {
        return key;
    }

    TurntableSettings settings() {
        return settings;
    }

    Direction facing() {
        return getBlockState().getValue(NativeTurntableBlock.FACING);
    }

    NativeTurntableCapture capture() {
        return capture;
    }

    /**
     * False once a failed load has left this owner inert.
     */
    boolean available() {
        return !inert;
    }

    /**
     * True while this owner is inert or holds a capture.
     */
    boolean protectsContents() {
        return inert || capture != null;
    }

    /**
     * Requires a live, non-inert owner on the server thread that is still the block entity
     * registered at its position in the loaded chunk.
     */
    boolean installed(ServerLevel world) {
        if (inert || isRemoved() || level != world || !world.getServer().isSameThread()) {
            return false;
        }
        // Shifting by 4 turns block coordinates into chunk coordinates, so x = 37 gives chunk 2;
        // getChunkNow returns null for an unloaded chunk rather than loading it.
        LevelChunk chunk = world.getChunkSource().getChunkNow(
            worldPosition.getX() >> 4, worldPosition.getZ() >> 4
        );
        // The identity check rejects a stale instance after another block entity has replaced it
        // at this position.
        return chunk != null && chunk.getBlockEntities().get(worldPosition) == this;
    }

    boolean busy() {
        // The server asks the transfer registry each time; the client can only report the last
        // replicated flag.
        return level instanceof ServerLevel world ? NativeTurntableTransfers.busy(world, this) : clientBusy;
    }

    boolean hasCapture() {
        return level instanceof ServerLevel ? capture != null : clientCaptured;
    }

    String status() {
        return status;
    }

    NativeTurntableVisual visual() {
        return clientVisual;
    }

    /** Latest client angle received from the server. */
    float visualAngle() {
        return clientAngle;
    }

    double positionAngle() {
        return angle;
    }

    NativeTurntableTargets targets() {
        return targets;
    }

    UUID interactionId() {
        return interactionId;
    }

    /**
     * True when the value matches the current angle, or an angle recorded by advance no more than
     * six ticks before the given tick. For example, a step recorded at tick 100 with angle 45
     * matches at ticks 100 to 106, but not at 107 or at any tick before 100. Requires a tolerance
     * of 1.0E-4.
     */
    boolean recentAngle(float value, long tick) {
        if (Math.abs((float) angle - value) < 1.0E-4F) {
            return true;
        }
        for (int index = 0; index < interactionSteps; index++) {
            if (tick >= interactionTicks[index]
                && tick - interactionTicks[index] <= interactionTicks.length
                && Math.abs(interactionAngles[index] - value) < 1.0E-4F) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a capture. The replacement and its projection are built before anything is
     * assigned, so an exception from either leaves the old capture in place; clients are sent an
     * update only when the appearance is recomputed.
     */
    void replaceTile(int index, CompoundTag raw, boolean updateAppearance) {
        NativeTurntableCapture replacement = capture.withTile(index, raw);
        CompoundTag appearance = updateAppearance
            ? NativeTurntableVisual.project(replacement, worldPosition, level.registryAccess())
            : null;
        capture = replacement;
        setChanged();
        if (appearance != null) {
            visualProjection = appearance;
            publish();
        }
    }

    boolean moving() {
        // On the server, motion means a pending quarter or a continuous spin.
        return level instanceof ServerLevel ? target >= 0 || spinning : clientMoving;
    }

    /**
     * Only sets the target and status, so a quarter of 2 reports "Turning to 180 degrees"; tick
     * performs the motion. The surface check may itself stop rotation and replace the status.
     */
    boolean turn(int quarter) {
        if (!(level instanceof ServerLevel world) || !installed(world)
            || busy() || spinning || capture == null) {
            return false;
        }
        if (quarter < 0 || quarter > 3 || !rotationSurfaceReady(world)) {
            return false;
        }
        target = quarter;
        setChanged();
        status("Turning to " + quarter * 90 + " degrees");
        return true;
    }

    /**
     * Collision registration happens before the noSave and busy checks. busy is checked again
     * after checkSignals because a signal may have just started a transfer.
     */
    static void tick(ServerLevel world, NativeTurntableEntity owner) {
        if (owner.capture != null && !owner.collisionIndexed && owner.installed(world)) {
            owner.indexCollision(true);
        }
        if (world.noSave || !owner.installed(world) || owner.busy()) {
            return;
        }
        owner.checkSignals(world);
        if (owner.capture == null || owner.busy() || !owner.moving()
            || !owner.rotationSurfaceReady(world)) {
            return;
        }
        // For a continuous spin, direction comes only from the clockwise setting, and no target
        // applies.
        double speed = TurntableGeometry.degreesPerTick(owner.settings.rpm);
        if (owner.spinning) {
            owner.advance(world, owner.settings.clockwise ? speed : -speed);
            return;
        }
        double heading = owner.target * 90;
        // Gives the shortest signed difference in [-180, 180). With the heading at 0 and the angle
        // at 350: (0 - 350 + 540) % 360 - 180 = 10, so the turn is +10. With the heading at 270
        // and the angle at 10: 800 % 360 - 180 = -100.
        double distance = (heading - owner.angle + 540.0D) % 360.0D - 180.0D;
        // When close enough, the angle is set exactly to the heading so no drift accumulates, and
        // the target is cleared.
        if (Math.abs(distance) < 1.0E-7D) {
            owner.angle = heading;
            owner.target = -1;
            owner.setChanged();
            owner.status("Turntable stopped at " + (int) heading + " degrees");
        } else {
            // The step is clamped to the remaining distance, so a distance of 10 at speed 6 moves
            // 6 and then 4, without overshooting.
            owner.advance(
                world, Math.copySign(Math.min(Math.abs(distance), speed), distance)
            );
        }
    }

    private boolean rotationSurfaceReady(ServerLevel world) {
        // Any blocker reported by the capture stops rotation and becomes the status.
        String reason = capture.rotationBlocker(world, worldPosition, key);
        if (reason == null) {
            return true;
        }
        stopRotation(reason);
        return false;
    }

    /**
     * A stopped spin sets rotationBlocked, so checkSignals will not restart it until the rotation
     * signal falls; both the spin and any pending target are cleared.
     */
    private void stopRotation(String reason) {
        rotationBlocked |= spinning;
        if (moving()) {
            spinning = false;
            target = -1;
            setChanged();
        }
        status(reason);
    }

    /**
     * An obstacle aborts before riders move or the angle changes. Riders move first, then the
     * angle from before the step is recorded, then the angle advances. The game time sent as the
     * sequence lets clients drop reordered packets, because readAngle only accepts a strictly
     * larger sequence.
     */
    private void advance(ServerLevel world, double step) {
        NativeTurntableMotion.Frame frame = motion.prepare(world, angle, step);
        if (frame.obstacle() != null) {
            stopRotation(frame.obstacle());
            return;
        }
        NativeTurntableRiders.apply(frame.riders());

        interactionTicks[nextInteractionStep] = world.getGameTime();
        interactionAngles[nextInteractionStep] = (float) angle;
        // The write slot wraps after the sixth entry, from 5 back to 0, while the count stays at
        // six.
        nextInteractionStep = (nextInteractionStep + 1) % interactionAngles.length;
        interactionSteps = Math.min(interactionSteps + 1, interactionAngles.length);
        angle = TurntableGeometry.wrap(angle + step);
        setChanged();
        PacketDistributor.sendToPlayersTrackingChunk(
            world, new ChunkPos(worldPosition),
            new NativeTurntableAnglePayload(
                worldPosition, key, world.getGameTime(), (float) angle
            )
        );
    }

    /**
     * Acts only after configureSignals has set an operator and the channel network is open. The
     * direction edge flips clockwise; with no capture, the scan edge requests a capture; with a
     * capture, the rotation level drives spinning and the restore edge can start a restore.
     */
    private void checkSignals(ServerLevel world) {
        if (operator == null || !NativeRedstoneChannels.open(world)) {
            return;
        }
        int next = signals(world);
        // Example: a previous mask of 0b0010 and a next mask of 0b1001 give rose = 0b1001, so scan
        // and restore both rose, and fallingRotation is true.
        int rose = next & ~previousSignals;
        boolean fallingRotation = (previousSignals & ROTATION_POWER) != 0
            && (next & ROTATION_POWER) == 0;
        if (next != previousSignals) {
            previousSignals = next;
            setChanged();
        }
        if (!signalsReady) {
            // The first reading after load only seeds the edge baseline.
            signalsReady = true;
            return;
        }
        if ((rose & DIRECTION_POWER) != 0) {
            settings = new TurntableSettings(
                settings.height, settings.scanMode, settings.rotationMode, settings.rpm,
                settings.snapTolerance, !settings.clockwise, settings.scanChannels,
                settings.rotationChannels, settings.directionChannels,
                settings.restoreChannels
            );
            setChanged();
            publish();
        }

        if (capture == null) {
            if ((rose & SCAN_POWER) != 0) {
                requestFromSignal(world, false);
            }
            return;
        }
        // Dropping the rotation signal clears the block, so the next rise can spin again.
        if ((next & ROTATION_POWER) == 0) {
            rotationBlocked = false;
        }

        // A restore edge suppresses spinning on the tick it arrives, even while rotation is
        // powered.
        boolean run = (next & ROTATION_POWER) != 0 && !rotationBlocked
            && (rose & RESTORE_POWER) == 0;
        if (run != spinning) {
            spinning = run;
            if (run) {
                target = -1;
            }
            setChanged();
            status(run ? "Rotating on signal" : "Turntable paused");
        }

        // && binds tighter than ||: restore runs on a restore edge, or when rotation has just
        // fallen and the angle is within the snap tolerance.
        if ((rose & RESTORE_POWER) != 0
            || fallingRotation && TurntableGeometry.canAutoSnap(angle, settings.snapTolerance)) {
            target = -1;
            setChanged();
            // The pending target is cleared so no quarter turn competes with the restore.
            requestFromSignal(world, true);
        }
    }

    private int signals(ServerLevel world) {
        // Parsed as (scanMode != 0 && scan bank empty) || rotation bank empty. The neighbor signal
        // is read only when an empty bank could use it; direction and restore banks are always
        // given false, so an empty one never fires.
        boolean physical = settings.scanMode != 0 && settings.scanChannels.isEmpty()
            || settings.rotationChannels.isEmpty()
            ? world.hasNeighborSignal(worldPosition)
            : false;
        // The scan bit can only be set while scanMode is nonzero.
        boolean patternPowered
            = settings.scanMode != 0 && TurntableSettings.active(
                settings.scanMode, powered(world, settings.scanChannels, physical)
            );
        return (patternPowered ? SCAN_POWER : 0)
            | (TurntableSettings.active(
                settings.rotationMode, powered(world, settings.rotationChannels, physical)
            ) ? ROTATION_POWER : 0)
            | (powered(world, settings.directionChannels, false) ? DIRECTION_POWER : 0)
            | (powered(world, settings.restoreChannels, false) ? RESTORE_POWER : 0);
    }

    /**
     * An empty bank follows the given physical signal; otherwise every listed channel must be
     * powered.
     */
    private boolean powered(ServerLevel world, ChannelList channels, boolean physical) {
        if (channels.isEmpty()) {
            return physical;
        }
        for (int i = 0; i < channels.size(); i++) {
            if (NativeRedstoneChannels.level(
                world, worldPosition, channels.get(i)
            ) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The stored operator must be online and still allowed to edit this owner. The quarter is the
     * nearest heading: an angle of 134 rounds 1.49 to 1, and an angle of 350 rounds 3.89 to 4,
     * which floorMod turns into 0. A refusal's message becomes the status.
     */
    private void requestFromSignal(ServerLevel world, boolean restoring) {
        ServerPlayer actor = world.getServer().getPlayerList().getPlayer(operator);
        if (actor == null || !NativeConfigurationAccess.canEditDialog(actor, this)) {
            status("An authorized operator must be nearby for signal transfers");
            return;
        }
        try {
            int quarter = Math.floorMod((int) Math.round(angle / 90.0D), 4);
            NativeTurntableTransfers.request(this, actor, restoring, quarter);
        } catch (IllegalArgumentException refusal) {
            status(refusal.getMessage());
        }
    }

    /**
     * The tolerance arrives in tenths, so 25 steps becomes 2.5. The baseline is sampled right away
     * and marked ready, so inputs already powered are not seen as fresh edges.
     */
    boolean configureSignals(ServerPlayer actor, NativeTurntableSignalsPayload update) {
        if (busy() || !NativeConfigurationAccess.canEditDialog(actor, this)) {
            return false;
        }
        settings = new TurntableSettings(
            settings.height, update.scanMode(), update.rotationMode(), settings.rpm,
            update.snapSteps() / 10.0D, update.clockwise(), update.scan(), update.rotation(),
            update.direction(), update.restore()
        );
        operator = actor.getUUID();
        previousSignals = signals(actor.serverLevel());
        signalsReady = true;
        rotationBlocked = false;
        setChanged();
        publish();
        return true;
    }

    /**
     * Drops updates for another key, for an empty turntable, for an older or equal sequence, or
     * for a value that is non-finite or outside [0, 360].
     */
    void readAngle(UUID owner, long sequence, float value) {
        if (!key.equals(owner) || !clientCaptured || sequence <= lastSequence
            || !Float.isFinite(value) || value < 0.0F || value > 360.0F) {
            return;
        }
        lastSequence = sequence;
        clientAngle = value;
    }

    /**
     * A null value becomes a generic refusal, and text is cut to 512 characters, the limit
     * handleUpdateTag enforces. An update is sent only when the text changes, so a repeated
     * blocker does not resend every tick.
     */
    void status(String value) {
        String next = value == null ? "Turntable transfer refused"
            : value.substring(0, Math.min(512, value.length()));
        if (!status.equals(next)) {
            status = next;
            publish();
        }
    }

    boolean setHeight(int height) {
        // Height cannot change while a capture exists or a transfer runs.
        if (busy() || hasCapture()) {
            return false;
        }
        if (settings.height == height) {
            return true;
        }
        settings = withHeight(height);
        setChanged();
        publish();
        return true;
    }

    /**
     * Half steps 1 to 20 map to 0.5 to 10 rpm, so 5 gives 2.5 rpm; this is the same range
     * handleUpdateTag accepts.
     */
    boolean setSpeed(int halfSteps) {
        if (busy() || halfSteps < 1 || halfSteps > 20) {
            return false;
        }
        if (settings.rpm == halfSteps / 2.0D) {
            return true;
        }
        settings = withSpeed(halfSteps / 2.0D);
        setChanged();
        publish();
        return true;
    }

    private TurntableSettings withSpeed(double rpm) {
        return withHeightAndSpeed(settings.height, rpm);
    }

    private TurntableSettings withHeight(int height) {
        return withHeightAndSpeed(height, settings.rpm);
    }

    /**
     * Flag 2 sends the block update to clients, which then receive getUpdatePacket.
     */
    void publish() {
        if (level instanceof ServerLevel world && installed(world)) {
            world.sendBlockUpdated(
                worldPosition, getBlockState(), getBlockState(), 2
            );
        }
    }

    /**
     * Sequence carries the server game time, so this angle is ordered against angle payloads by
     * the same rule. The appearance is copied before it goes into the tag.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(KEY, key);
        tag.putInt("Height", settings.height);
        tag.putDouble("RPM", settings.rpm);
        tag.putBoolean("Captured", hasCapture());
        if (interactionId != null) {
            tag.putUUID("InteractionId", interactionId);
        }
        tag.putBoolean("Busy", busy());
        tag.putBoolean("Inert", inert);
        tag.putString("Status", status);
        tag.putFloat("Angle", (float) angle);
        tag.putBoolean("Moving", moving());
        if (level instanceof ServerLevel world) {
            tag.putLong("Sequence", world.getGameTime());
        }
        writeSignalSettings(tag);
        if (visualProjection != null) {
            tag.put("Appearance", visualProjection.copy());
        }
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * A changed key resets lastSequence so the new owner's sequences are accepted. RPM is kept
     * only if it is finite, in 0.5 to 10 and a multiple of 0.5: 2.5 doubles to 5 and passes, while
     * 2.3 doubles to 4.6 and the previous rpm stays.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (level == null || !level.isClientSide || !tag.hasUUID(KEY)
            || !tag.contains("Height", Tag.TAG_INT) || tag.getInt("Height") < 1
            || tag.getInt("Height") > 16 || tag.getString("Status").length() > 512) {
            // Malformed payloads are ignored.
            return;
        }
        UUID nextKey = tag.getUUID(KEY);
        if (!key.equals(nextKey)) {
            lastSequence = Long.MIN_VALUE;
        }
        key = nextKey;
        settings = withHeight(tag.getInt("Height"));
        double speed = tag.getDouble("RPM");
        if (Double.isFinite(speed) && speed >= 0.5D && speed <= 10.0D
            && speed * 2.0D == Math.rint(speed * 2.0D)) {
            settings = withSpeed(speed);
        }
        settings = readSignalSettings(tag, settings);
        clientCaptured = tag.getBoolean("Captured");
        interactionId = tag.hasUUID("InteractionId") ? tag.getUUID("InteractionId") : null;
        clientMoving = tag.getBoolean("Moving");
        readAngle(key, tag.getLong("Sequence"), tag.getFloat("Angle"));
        // Without a capture, the displayed angle returns to 0.
        if (!clientCaptured) {
            clientAngle = 0.0F;
        }
        clientBusy = tag.getBoolean("Busy");
        inert = tag.getBoolean("Inert");
        status = tag.getString("Status");
        try {
            CompoundTag projection = tag.getCompound("Appearance");
            // The visual, body and targets are decoded again only when the appearance differs, so
            // repeated identical updates reuse them; a decoding error clears the visual.
            if (clientCaptured && !projection.isEmpty()) {
                if (clientAppearance == null || !clientAppearance.equals(projection)) {
                    clientVisual = NativeTurntableVisual.read(projection, registries);
                    publicBody = NativeTurntableCollisions.Body.client(
                        clientVisual, worldPosition
                    );
                    targets = NativeTurntableTargets.client(clientVisual, worldPosition);
                    clientAppearance = projection.copy();
                }
            } else {
                clientVisual = null;
            }
        } catch (RuntimeException invalid) {
            clientVisual = null;
            clientAppearance = null;
        }
        // Without a visual, the body and targets are dropped too, and the cached appearance is
        // forgotten so the next valid one decodes.
        if (clientVisual == null) {
            clientAppearance = null;
            publicBody = null;
            targets = null;
        }
        indexCollision(publicBody != null);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    /**
     * The server takes the body from its motion geometry, and the client from the appearance.
     */
    NativeTurntableCollisions.Body body() {
        return level instanceof ServerLevel ? motion == null ? null : motion.body() : publicBody;
    }

    /**
     * NativeTurntableCollisions is called only when registration actually changes.
     */
    private void indexCollision(boolean present) {
        if (collisionIndexed == present) {
            return;
        }
        collisionIndexed = present;
        NativeTurntableCollisions.update(this, present);
    }

    /**
     * Registration is withdrawn before removal, and on chunk unload below.
     */
    @Override
    public void setRemoved() {
        indexCollision(false);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        indexCollision(false);
        super.onChunkUnloaded();
    }

    /**
     * Unclaimed fields come first, and this owner's keys are written after them. Operator and
     * signals are written only together, which loadAdditional requires.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Fields not claimed by this owner are written back unchanged; an inert owner saves
        // nothing else.
        tag.merge(retained);
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, registries);
        tag.putInt(SCHEMA, 1);
        tag.putDouble(ANGLE, angle);
        tag.putInt(TARGET, target);
        tag.putUUID(KEY, key);
        tag.putInt("Height", settings.height);
        tag.putDouble("RPM", settings.rpm);
        writeSignalSettings(tag);
        if (operator != null) {
            tag.putUUID(OPERATOR, operator);
            tag.putInt(SIGNALS, previousSignals);
        }
        if (capture != null) {
            tag.put(CAPTURE, capture.save());
        }
    }

    /**
     * Everything is validated and built into locals, then the platform load runs under a guard,
     * and only then are fields assigned. Any runtime failure marks the owner inert and keeps the
     * original tag to write back. A missing ANGLE reads as 0.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag original = tag.copy();
        try {
            if (!tag.contains(SCHEMA, Tag.TAG_INT) || tag.getInt(SCHEMA) != 1
                || !tag.hasUUID(KEY)
                || tag.contains(CAPTURE) && !tag.contains(CAPTURE, Tag.TAG_COMPOUND)
                || !tag.contains("Height", Tag.TAG_INT)
                || !tag.contains("ScanMode", Tag.TAG_INT)
                || !tag.contains("RotationMode", Tag.TAG_INT)
                || !tag.contains("RPM", Tag.TAG_DOUBLE)
                || !tag.contains("AutoSnapTolerance", Tag.TAG_DOUBLE)
                || !tag.contains("Clockwise", Tag.TAG_BYTE)
                || tag.getByte("Clockwise") < 0 || tag.getByte("Clockwise") > 1) {
                throw new IllegalArgumentException("Malformed Turntable owner");
            }
            if (tag.contains(OPERATOR) != tag.contains(SIGNALS)
                || tag.contains(OPERATOR) && (
                    !tag.hasUUID(OPERATOR) || !tag.contains(SIGNALS, Tag.TAG_INT)
                        || (tag.getInt(SIGNALS) & ~0x0f) != 0
                )) {
                throw new IllegalArgumentException("Invalid Turntable operator or signal state");
            }
            TurntableSettings next = readSignalSettings(
                tag,
                withHeightAndSpeed(tag.getInt("Height"), tag.getDouble("RPM"))
            );
            NativeTurntableCapture payload = tag.contains(CAPTURE)
                ? NativeTurntableCapture.read(
                    registries, tag.getCompound(CAPTURE), worldPosition
                )
                : null;
            double nextAngle = tag.getDouble(ANGLE);
            int nextTarget = tag.contains(TARGET) ? tag.getInt(TARGET) : -1;
            // Saved motion rules: the angle is in [0, 360) and the target in -1 to 3, and with no
            // capture the angle must be 0 and no turn pending.
            if (tag.contains(ANGLE) && !tag.contains(ANGLE, Tag.TAG_DOUBLE)
                || tag.contains(TARGET) && !tag.contains(TARGET, Tag.TAG_INT)
                || !Double.isFinite(nextAngle) || nextAngle < 0.0D || nextAngle >= 360.0D
                || nextTarget < -1 || nextTarget > 3
                || payload == null && (nextAngle != 0.0D || nextTarget >= 0)) {
                throw new IllegalArgumentException("Invalid Turntable saved motion");
            }
            CompoundTag projection = payload == null
                ? null
                : NativeTurntableVisual.project(payload, worldPosition, registries);
            NativeTurntableMotion geometry = payload == null
                ? null
                : new NativeTurntableMotion(payload);
            NativeTurntableTargets selection = payload == null
                ? null
                : NativeTurntableTargets.server(payload);
            // Component data is checked against the untouched copy before the superclass load
            // runs.
            NativePlatformComponents.requireSupported(original, registries);
            try (NativePlatformComponents.LoadScope guard
                     = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(tag, registries);
                guard.requireSuccessful();
            }
            settings = next;
            key = tag.getUUID(KEY);
            capture = payload;
            visualProjection = projection;
            motion = geometry;
            targets = selection;
            // Each load that has a capture gets a fresh interaction id, and the step history
            // starts empty.
            interactionId = payload == null ? null : UUID.randomUUID();
            interactionSteps = 0;
            nextInteractionStep = 0;
            angle = nextAngle;
            target = nextTarget;
            operator = tag.hasUUID(OPERATOR) ? tag.getUUID(OPERATOR) : null;
            previousSignals = tag.getInt(SIGNALS);
            // Spinning restarts only from a live signal reading, and that first reading just seeds
            // the baseline.
            signalsReady = false;
            spinning = false;
            inert = false;
            retained = original;
            // Fields this class writes itself are removed, so save does not merge stale copies of
            // them.
            for (String field : new String[]{
                SCHEMA, KEY, CAPTURE, ANGLE, TARGET, OPERATOR, SIGNALS, "Height", "ScanMode",
                "RotationMode", "RPM", "AutoSnapTolerance", "Clockwise", "ScanChannels",
                "RotationChannels", "DirectionChannels", "RestoreChannels"
            }) {
                retained.remove(field);
            }
            NativePlatformComponents.forgetLoadedFields(retained);
        } catch (RuntimeException failure) {
            inert = true;
            capture = null;
            visualProjection = null;
            motion = null;
            targets = null;
            interactionId = null;
            angle = 0.0D;
            target = -1;
            operator = null;
            spinning = false;
            retained = original;
        }
    }

    /**
     * Copies every other setting from the current one.
     */
    private TurntableSettings withHeightAndSpeed(int height, double rpm) {
        return new TurntableSettings(
            height, settings.scanMode, settings.rotationMode, rpm,
            settings.snapTolerance, settings.clockwise, settings.scanChannels,
            settings.rotationChannels, settings.directionChannels,
            settings.restoreChannels
        );
    }

    /**
     * Shared by save and update tags; channel banks are written as text that channels() parses
     * back.
     */
    private void writeSignalSettings(CompoundTag tag) {
        tag.putInt("ScanMode", settings.scanMode);
        tag.putInt("RotationMode", settings.rotationMode);
        tag.putDouble("AutoSnapTolerance", settings.snapTolerance);
        tag.putBoolean("Clockwise", settings.clockwise);
        tag.putString("ScanChannels", settings.scanChannels.toString());
        tag.putString("RotationChannels", settings.rotationChannels.toString());
        tag.putString("DirectionChannels", settings.directionChannels.toString());
        tag.putString("RestoreChannels", settings.restoreChannels.toString());
    }

    /**
     * Height and rpm come from the base; mode and tolerance values read as 0 when missing.
     */
    private static TurntableSettings readSignalSettings(
        CompoundTag tag, TurntableSettings base
    ) {
        return new TurntableSettings(
            base.height,
            tag.getInt("ScanMode"),
            tag.getInt("RotationMode"),
            base.rpm,
            tag.getDouble("AutoSnapTolerance"),
            tag.getBoolean("Clockwise"),
            channels(tag, "ScanChannels"),
            channels(tag, "RotationChannels"),
            channels(tag, "DirectionChannels"),
            channels(tag, "RestoreChannels")
        );
    }

    /**
     * A missing or non-string bank throws, which loadAdditional turns into an inert owner.
     */
    private static ChannelList channels(CompoundTag tag, String field) {
        if (!tag.contains(field, Tag.TAG_STRING)) {
            throw new IllegalArgumentException("Invalid Turntable channel bank");
        }
        return ChannelList.parse(tag.getString(field));
    }
}
