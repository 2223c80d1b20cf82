/*
 * Runs the server-side state machine for one ramp block entity. It captures and journals a ramp
 * operation, publishes the assembled platform, moves it along a timeline toward a requested pose,
 * and runs an optional escalator belt while players are near. It then returns and restores the
 * original blocks. Requests come in through requestPose, configure, inputChanged, resumed and
 * adopt, and these usually end in schedule, which books a one-tick block tick only while
 * RampLifecycle.work reports work. scheduledTick then dispatches on the phase, installing frames
 * through NativeRampFrameCommand and moving to HELD or RESTORING when a step is refused or fails.
 * Methods that call level() throw off the server thread.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.ramp.RampBeltPolicy;
import com.evmevel.ramp.RampLifecycle;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side controller for a ramp operation. */
public final class NativeRampController {
    /**
     * HELD makes scheduledTick return at once and requestPose refuse; while held, configure only
     * queues choices. RESTORING calls journal recovery on each tick until it reports DONE.
     */
    public enum Phase { IDLE, PREPARING, PUBLISHING, ACTIVE, RETURNING, RESTORING, HELD }

    private final NativeRampEntity owner;
    /**
     * Supplies the generated-part block state; prepare throws when its block is not a
     * NativeRampPartBlock.
     */
    private final Supplier<BlockState> parts;
    private NativeRampJournal.Operation operation;
    private NativeRampFramePublisher.Frame frame;
    /**
     * Replaced by whatever each frame command or notice retry returns.
     */
    private NativeRampFrameCommand.Notices notices = new NativeRampFrameCommand.Notices(Set.of(), "");
    /**
     * At rest at pose 0 with duration 60 until adopt, publish or restore replaces it.
     */
    private RampLifecycle.Timeline timeline =
            new RampLifecycle.Timeline(0, 0, 0, 0, 0, 0, 60, false);
    /**
     * Settings accepted while an operation is attached; they are committed only when restore
     * finishes. While set, reaching pose 0 always leads to a return instead of staying assembled.
     */
    private NativeRampSettings queuedChoices;
    private Phase phase = Phase.IDLE;
    /**
     * Last accepted target, always in 0..1; publish reads it once activation completes.
     */
    private double requested;
    /**
     * Compared exactly with each new signal target so that repeated identical edges are ignored.
     */
    private double lastSignalTarget;
    /**
     * False makes the next evaluateInput act even when the target has not changed.
     */
    private boolean signalKnown;
    private boolean error;
    private boolean waitingCanopy;
    private boolean resumed;
    /**
     * Means a stopped frame must be published on the next tick before any movement or belt step.
     */
    private boolean stopPending;
    private String stoppedError = "";
    /**
     * Revision for published frames; incremented when a request or return starts and reset to the
     * revision of each installed frame.
     */
    private long revision;
    /**
     * Belt rider state keyed by the operation id; reset and dropped when restore completes.
     */
    private NativeRampBeltRiders.State beltState;
    private boolean beltRequested;
    /**
     * Set only by refreshActivity when a live, non-spectator player is inside the activity radius.
     */
    private boolean nearby;
    /**
     * Keeps the belt off until the next refreshActivity clears it.
     */
    private boolean beltWaiting;
    /**
     * Lets publishStopped skip republishing when the installed stopped frame already shows the
     * current pose.
     */
    private boolean controlsStoppedPublished;
    private String text = "Retracted";
    /**
     * Sends each payload to one player through NeoForge's PacketDistributor.
     */
    private static final NativeRampRiders.Sync SYNC =
            (recipient, payload) -> PacketDistributor.sendToPlayer(recipient, payload);

    NativeRampController(NativeRampEntity owner, Supplier<BlockState> parts) {
        this.owner = Objects.requireNonNull(owner);
        this.parts = Objects.requireNonNull(parts);
    }

    public Phase phase() { return phase; }

    public boolean attached() { return operation != null; }

    public double committedPose() { return timeline.observed; }

    /**
     * Zero until a frame has been published or adopted.
     */
    public double committedBeltDistance() { return frame == null ? 0 : frame.belt().observed(); }

    /** Snapshot of the active operation, or the loaded runtime when no server-side operation is attached. */
    NativeRampRuntime runtimeSnapshot() {
        // On a client level, or without both an operation and a frame, the runtime stored on the
        // owner is returned as is.
        if (!(owner.getLevel() instanceof ServerLevel) || operation == null || frame == null) {
            return owner.loadedRuntime();
        }
        // No snapshot is produced while the journal lacks a startup-active receipt or while
        // restoring.
        if (!NativeRampJournal.startupActiveReceipt(operation) || phase == Phase.RESTORING) return null;
        // The returning flag records a RETURNING phase so that adopt can bring that phase back.
        NativeRampActiveState active = new NativeRampActiveState(operation.id(),
                NativeRampJournal.recipeIdentity(operation), frame.revision(), timeline,
                frame.cells(), phase == Phase.RETURNING, frame.belt());
        return new NativeRampRuntime(owner.ownerIdentity(), BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(owner.getType()),
                owner.getBlockState(), active, queuedChoices, requested, lastSignalTarget, signalKnown, phase == Phase.HELD,
                error, text);
    }

    /** Adopts one startup-audited retained operation. */
    void adopt(NativeRampJournal.Operation operation, NativeRampRuntime saved,
            NativeRampFramePublisher.Frame installedFrame) {
        ServerLevel world = level();
        // Adoption needs recovery admission, the owner still installed in its loaded chunk, no
        // attached operation, and a saved frame that names this operation id; otherwise it throws
        // before changing any field.
        if (!NativeRampRecoveryAdmission.active(world) || !installed(world)
                || this.operation != null || !saved.frame.operation.equals(operation.id())) {
            throw new IllegalStateException("Ramp controller adoption authority changed");
        }
        this.operation = operation;
        frame = installedFrame;
        beltState = new NativeRampBeltRiders.State(operation.id());
        NativeRampActivity.watch(this);
        RampLifecycle.Timeline old = saved.frame.timeline;
        // The timeline is rebased on now: sequence plus one, both time fields set to the current
        // game time, the start pose taken from the old observed pose, and target and duration
        // kept. For example, old observed 0.4, target 1 and moving gives a timeline moving from
        // 0.4 to 1; at observed 1 it stays at rest.
        timeline = new RampLifecycle.Timeline(
                Math.addExact(old.sequence, 1), world.getGameTime(), world.getGameTime(),
                old.observed, old.target, old.observed, old.duration,
                old.moving && old.observed != old.target);
        revision = installedFrame.revision();
        queuedChoices = saved.queued;
        requested = saved.requested;
        lastSignalTarget = saved.signal;
        signalKnown = saved.signalKnown;
        // The belt request is derived again from the escalator mode and the saved signal; nearby
        // stays false until refreshActivity runs.
        beltRequested = owner.settings().escalator() != 0 && saved.signal > 0;
        phase = saved.frame.returning ? Phase.RETURNING : Phase.ACTIVE;
        text = saved.status;
        error = saved.error;
        waitingCanopy = false;
        stopPending = false;
        // Marks the controller resumed so that a later resumed() call does not force input
        // evaluation.
        resumed = true;
        owner.adoptedRuntime();
    }

    public NativeRampMenu.Status status() {
        // Pending covers the preparing, publishing and restoring phases, canopy waits and an
        // unpublished stopped frame.
        return new NativeRampMenu.Status(text, error, phase == Phase.PREPARING || phase == Phase.PUBLISHING
                || phase == Phase.RESTORING || waitingCanopy || stopPending, timeline.moving, revision);
    }

    private ServerLevel level() {
        // Throws on a client level or when called off the server thread.
        if (!(owner.getLevel() instanceof ServerLevel server) || !server.getServer().isSameThread()) {
            throw new IllegalStateException("Ramp controller requires server thread");
        }
        return server;
    }

    private boolean installed(ServerLevel level) {
        BlockPos p = owner.getBlockPos();
        // Block coordinates shifted right by 4 give chunk coordinates; getChunkNow returns null
        // for an unloaded chunk without loading it, so the ramp then counts as not installed.
        var chunk = level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
        // The chunk must map this position to this exact owner, so a different block entity at the
        // same position does not count.
        return !owner.inert() && !owner.isRemoved() && chunk != null
                && chunk.getBlockEntities().get(p) == owner;
    }

    private void changed() { owner.runtimeChanged(false); }

    private void status(String next, boolean failed) {
        // A null message becomes a generic failure text; longer ones are cut to 256 characters, so
        // a 300-character message keeps its first 256.
        String message = next == null ? "Ramp operation failed" : next.substring(0, Math.min(256, next.length()));
        // The owner is notified only when the text or the error flag actually changes.
        boolean notify = !text.equals(message) || error != failed;
        text = message;
        error = failed;
        owner.runtimeChanged(notify);
    }

    private void schedule() {
        ServerLevel world = level();
        // A tick is booked only when work() is nonzero, so an idle ramp stops ticking.
        if (installed(world) && work() != 0)
            world.scheduleTick(owner.getBlockPos(), owner.getBlockState().getBlock(), 1);
    }

    private int work() {
        // Transitional phases and a pending stop are passed as a single flag together with motion,
        // belt running and canopy waiting.
        return RampLifecycle.work(false, phase == Phase.PREPARING || phase == Phase.PUBLISHING
                || phase == Phase.RETURNING || phase == Phase.RESTORING || stopPending,
                timeline.moving, beltRunning(), waitingCanopy);
    }

    private NativeRampReceipt receipt(boolean admitted, boolean choices, boolean refused) {
        // Pending and status are read after the caller's changes, so the receipt reflects the new
        // state.
        return new NativeRampReceipt(admitted, choices, status().pending(), refused, status());
    }

    public NativeRampMenu.Outcome configure(ServerPlayer actor, NativeRampSettings choices) {
        ServerLevel world = level();
        // Refused unless installed and the actor may edit the dialog; while an operation is
        // attached, only its recorded actor may reconfigure.
        if (!installed(world) || !NativeConfigurationAccess.canEditDialog(actor, owner)) return receipt(false, false, true).outcome(owner.settings());
        if (operation != null && !Objects.equals(NativeRampAuthorization.actorId(owner), actor.getUUID()))
            return receipt(false, false, true).outcome(owner.settings());
        if (!NativeRampAuthorization.authorize(owner, actor)) return receipt(false, false, true).outcome(owner.settings());
        // Choices are checked as a placement plan built from the current settings, the scan facing
        // and item choices resolved against the horizontal facing.
        NativeRampConfiguration.Plan plan = NativeRampConfiguration.placement(
                owner.settings(), owner.scanFacing().get3DDataValue(),
                choices.itemChoices(owner.horizontalFacing().get3DDataValue()), true, true, true);
        // An invalid plan or a missing or rejected admission refuses without changing anything.
        if (!plan.valid() || plan.admission() == null || !plan.admission().accepted())
            return receipt(false, false, true).outcome(owner.settings());
        // The admitted settings are the plan result with the requested analog-deployment value.
        NativeRampSettings admitted = plan.result().withAnalogDeployment(choices.analogDeployment());
        // With no operation, or when the admitted settings equal the current ones, they commit at
        // once and input is evaluated with force so the new mode takes effect.
        if (operation == null || admitted.equals(owner.settings())) {
            owner.commitRuntimeChoices(admitted);
            signalKnown = false;
            evaluateInput(true);
            return receipt(true, true, error).outcome(owner.settings());
        }
        // Otherwise the settings wait and the target drops to 0. Before a frame exists or while
        // publishing, a PREPARING operation switches to RESTORING; an ACTIVE or RETURNING one
        // begins a return; HELD and RESTORING are left alone.
        queuedChoices = admitted;
        requested = 0.0;
        if (frame == null || phase == Phase.PUBLISHING) {
            if (phase == Phase.PREPARING) phase = Phase.RESTORING;
            schedule();
        } else if (phase != Phase.HELD && phase != Phase.RESTORING) {
            beginReturn();
        }
        return receipt(true, false, error).outcome(owner.settings());
    }

    /** Recovers a moving operation level loaded after this controller. */
    void resumed() {
        ServerLevel world = level();
        if (!installed(world)) return;
        // A journal operation at this root that differs from the attached one takes over and is
        // recovered instead of evaluating input.
        NativeRampJournal.Operation pending = NativeRampJournal.atRoot(world, owner.getBlockPos());
        if (pending != null && pending != operation) {
            operation = pending;
            phase = Phase.RESTORING;
            status("Recovering original platform", false);
            schedule();
            return;
        }
        // Only the first resume forces input evaluation; later ones act only when the signal
        // changed.
        boolean initial = !resumed;
        resumed = true;
        evaluateInput(initial);
        refreshActivity();
        schedule();
    }

    /** Reacts to a server-read neighbor/power edge. */
    void inputChanged() {
        if (installed(level())) evaluateInput(false);
    }

    private void evaluateInput(boolean force) {
        NativeRampSettings choices = owner.settings();
        // The target comes from the analog flag, escalator mode, powerOn, and the physical and
        // received power.
        double next = RampLifecycle.signalTarget(choices.analogDeployment(), choices.escalator() != 0,
                choices.powerOn(), owner.visual().physicalPower(), owner.visual().receivedPower());
        // Unchanged targets are skipped unless forced or not yet known; the comparison is exact,
        // with no tolerance.
        if (!force && signalKnown && Double.compare(next, lastSignalTarget) == 0) return;
        signalKnown = true;
        lastSignalTarget = next;
        beltRequested = choices.escalator() != 0 && next > 0;
        // In escalator mode the ramp always asks for full deployment and the signal only controls
        // the belt. For example, signal 0 with an escalator requests pose 1.0 with beltRequested
        // false.
        requestPose(choices.escalator() == 0 ? next : 1.0);
        refreshActivity();
    }

    /** Submits a terminal or interpreted analog control-stream command. */
    public NativeRampReceipt requestPose(double target) {
        ServerLevel world = level();
        // Non-finite or out-of-range targets, an uninstalled owner or a HELD phase are refused
        // before any field changes.
        if (!Double.isFinite(target) || target < 0 || target > 1 || !installed(world)
                || phase == Phase.HELD) return receipt(false, false, true);
        // Without a recorded actor, automation cannot proceed and an error status asks for
        // reconfiguration.
        if (NativeRampAuthorization.actorId(owner) == null) {
            status("Reconfigure to authorize automation", true);
            return receipt(false, false, true);
        }
        requested = target;
        waitingCanopy = false;
        stopPending = false;
        if (operation == null) {
            // With no operation, target 0 and startHalf 0 need no assembly, so the ramp just
            // reports retracted; any other target starts capture.
            if (target == 0 && owner.settings().startHalf() == 0) {
                phase = Phase.IDLE;
                status("Retracted", false);
                return receipt(true, false, false);
            }
            prepare();
        } else if (phase == Phase.ACTIVE || phase == Phase.RETURNING) {
            // Target 0 with startHalf 0 returns and restores the original blocks; otherwise the
            // timeline retargets, including to 0 when startHalf is nonzero.
            if (target == 0 && owner.settings().startHalf() == 0) beginReturn();
            else startTimeline(target);
        }
        schedule();
        return receipt(true, false, error);
    }

    private void prepare() {
        ServerLevel world = level();
        ServerPlayer actor = NativeRampAuthorization.permissionActor(owner);
        NativeRampCapture.Result selection = NativeRampCapture.select(owner, actor);
        // Each failed check records an error status and leaves the phase unchanged.
        if (!selection.accepted()) { status(selection.error(), true); return; }
        NativeRampClearance.Result clearance = NativeRampClearance.inspect(
                owner, actor, selection.plan(), requested > 0);
        // PENDING sets waitingCanopy, and scheduledTick calls prepare again while no operation is
        // attached.
        if (clearance.status() == NativeRampClearance.Status.PENDING) {
            waitingCanopy = true;
            status(clearance.error(), false);
            return;
        }
        if (clearance.status() != NativeRampClearance.Status.READY) {
            status(clearance.error(), true);
            return;
        }
        BlockState state = parts.get();
        if (!(state.getBlock() instanceof NativeRampPartBlock))
            throw new IllegalStateException("Ramp generated-part factory is unavailable");
        state = state.setValue(NativeRampPartBlock.FACING, selection.plan().facing());
        // Duration follows the plan length, the start and end halves and the speed.
        int duration = RampLifecycle.duration(selection.plan().length(),
                owner.settings().startHalf(), owner.settings().endHalf(), owner.settings().speed());
        // The initial part motion is at rest at pose 0 with that duration.
        NativeRampPartData.Motion motion = new NativeRampPartData.Motion(
                0, world.getGameTime(), 0, 0, duration, false, 0);
        var choices = owner.settings();
        NativeRampPartData.Belt belt = choices.escalator() == 0 ? NativeRampPartData.Belt.NONE
                : new NativeRampPartData.Belt(choices.escalator(), choices.speed(), 0,
                world.getGameTime(), false, 0);
        NativeRampJournal.Start started = NativeRampJournal.prepareAssembly(
                owner, actor, selection.plan(), state, motion, belt);
        // The operation is kept and watched whenever the journal returns one, even when the start
        // is refused.
        operation = started.operation();
        if (operation != null) {
            beltState = new NativeRampBeltRiders.State(operation.id());
            NativeRampActivity.watch(this);
        }
        if (started.status() == NativeRampJournal.Status.REFUSED) { status(started.error(), true); return; }
        // From PREPARING, scheduledTick drives the journal steps through publish.
        phase = Phase.PREPARING;
        status("Preparing platform", false);
    }

    private void startTimeline(double target) {
        ServerLevel world = level();
        var choices = owner.settings();
        // Duration is recomputed from current settings, so a speed change applies to the next
        // request.
        int duration = RampLifecycle.duration(operation.assembly().footprint().length(),
                choices.startHalf(), choices.endHalf(), choices.speed());
        stopPending = false;
        // The current timeline is retargeted at the current game time.
        timeline = timeline.request(target, world.getGameTime(), duration);
        phase = Phase.ACTIVE;
        revision++;
        // Moving up reports Deploying and moving down Retracting; at rest the target decides
        // between Deployed and Retracted.
        status(timeline.moving ? (target > timeline.observed ? "Deploying" : "Retracting")
                : target > 0 ? "Deployed" : "Retracted", false);
        schedule();
    }

    private void beginReturn() {
        if (operation == null) return;
        // A deployed ramp with a running belt must first publish a stopped belt.
        stopPending = deployed() && frame.belt().running();
        phase = Phase.RETURNING;
        ServerLevel world = level();
        // When deployed, the ramp stops where it is, which alignOriginal accepts; otherwise it
        // moves toward 0 over the same duration.
        timeline = deployed() ? timeline.stopped(world.getGameTime()) : timeline.request(
                0, world.getGameTime(), timeline.duration);
        revision++;
        status("Returning platform", false);
        schedule();
    }

    public void scheduledTick() {
        ServerLevel world = level();
        // Nothing happens while uninstalled or HELD, and no further tick is booked.
        if (!installed(world) || phase == Phase.HELD) return;
        try {
            // A canopy wait retries capture; if prepare fails again it records the error and
            // returns.
            if (waitingCanopy && operation == null) {
                waitingCanopy = false;
                prepare();
            }
            if (phase == Phase.PREPARING && operation == null) {
                prepare();
                schedule();
                return;
            }
            if (operation == null) return;
            if (frame != null && (phase == Phase.ACTIVE || phase == Phase.RETURNING)) {
                // While a frame is live, outstanding notices are retried on every tick.
                notices = NativeRampFrameCommand.retry(world, operation, notices, frame.cells());
            }
            if (world.noSave && frame != null && (phase == Phase.ACTIVE || phase == Phase.RETURNING)) {
                // With saving disabled, hold the ramp and publish a stopped frame.
                if (!error && timeline.moving)
                    timeline = timeline.request(timeline.target, world.getGameTime(), timeline.duration);
                // An existing error keeps its own text; otherwise the stop is attributed to
                // disabled saving.
                stoppedError = error ? text : "Saving is disabled";
                stopPending = true;
                status(stoppedError, error);
                publishStopped();
                // A deployed ramp also puts the belt to sleep until refreshActivity clears
                // beltWaiting.
                if (deployed()) beltWaiting = true;
                schedule();
                return;
            }
            // Checks run in order: restoring, then journal publication, then stop publication,
            // return completion, motion and belt.
            if (phase == Phase.RESTORING) { restore(); schedule(); return; }
            if (phase == Phase.PREPARING || phase == Phase.PUBLISHING) {
                publish();
                schedule();
                return;
            }
            if (phase == Phase.ACTIVE || phase == Phase.RETURNING) {
                if (stopPending) { publishStopped(); schedule(); return; }
                // A return completes once at rest either at pose 0 or at a deployed rest pose; the
                // original alignment is then installed.
                if (phase == Phase.RETURNING && !timeline.moving && (timeline.observed == 0 || deployed())) {
                    alignOriginal();
                    schedule();
                    return;
                }
                // Motion advances at most once per game tick; the belt only advances while the
                // ramp is not moving.
                if (timeline.moving && timeline.lastTick != world.getGameTime()) advance();
                else if (beltRunning()) advanceBelt();
            }
            schedule();
        } catch (RuntimeException failure) {
            phase = Phase.HELD;
            timeline = timeline.stopped(world.getGameTime());
            status(failure.getMessage(), true);
        }
    }

    private void publish() {
        ServerLevel world = level();
        ServerPlayer actor = NativeRampAuthorization.permissionActor(owner);
        // Journal steps run one per tick: PREPARED is armed, ARMED captures riders and applies,
        // APPLIED builds the first frame and activates. PENDING waits for a later tick.
        NativeRampJournal.Status result = NativeRampJournal.poll(world, operation);
        if (result == NativeRampJournal.Status.REFUSED) {
            phase = Phase.HELD;
            status(operation.error(), true);
            return;
        }
        if (result == NativeRampJournal.Status.PENDING) return;
        if (operation.phase() == NativeRampJournal.Phase.PREPARED) {
            NativeRampJournal.arm(world, operation, actor);
            return;
        }
        if (operation.phase() == NativeRampJournal.Phase.ARMED) {
            NativeRampAssembly assembly = operation.assembly();
            NativeRampRiderPlan riders = NativeRampRiderPlan.prepare(world, assembly.footprint(),
                    assembly.original().getBlock() instanceof StairBlock,
                    0, 0, true, false);
            // With no rider plan, capture stops with an error and the operation is recovered.
            if (riders == null) {
                phase = Phase.RESTORING;
                status("Platform capture stopped: a rider is obstructed", true);
                return;
            }
            NativeRampJournal.Status applied = NativeRampJournal.applyAssembly(
                    world, operation, actor, riders, SYNC);
            if (applied == NativeRampJournal.Status.REFUSED) {
                // A refused apply holds when the operation requires actor alignment and recovers
                // otherwise.
                phase = operation.requiresActorAlignment() ? Phase.HELD : Phase.RESTORING;
                status(operation.error(), true);
                return;
            }
            phase = Phase.PUBLISHING;
            status("Publishing platform", false);
            return;
        }
        if (operation.phase() == NativeRampJournal.Phase.APPLIED) {
            // The first frame is built once and reused if activation is still pending on later
            // ticks.
            if (frame == null) {
                NativeRampAssembly assembly = operation.assembly();
                int duration = RampLifecycle.duration(assembly.footprint().length(),
                        owner.settings().startHalf(), owner.settings().endHalf(), owner.settings().speed());
                timeline = new RampLifecycle.Timeline(0, world.getGameTime(), world.getGameTime(),
                        0, 0, 0, duration, false);
                var choices = owner.settings();
                NativeRampPartData.Belt belt = choices.escalator() == 0 ? NativeRampPartData.Belt.NONE
                        : new NativeRampPartData.Belt(choices.escalator(), choices.speed(), 0,
                        world.getGameTime(), false, 0);
                // Cells are taken at pose 0, with the initial belt and revision 0.
                frame = new NativeRampFramePublisher.Frame(
                        assembly.cells(0, 0), motion(timeline), belt, 0);
            }
            NativeRampJournal.Status active = NativeRampJournal.activate(world, operation);
            // PENDING simply waits; only REFUSED holds with the operation's error.
            if (active != NativeRampJournal.Status.READY) {
                if (active == NativeRampJournal.Status.REFUSED) {
                    phase = Phase.HELD;
                    status(operation.error(), true);
                }
                return;
            }
            notices = NativeRampJournal.retryInitialNotices(world, operation);
            // After activation, a requested 0 with startHalf 0 or queued choices goes straight to
            // return; any other value starts the timeline toward it.
            if (requested == 0 && (owner.settings().startHalf() == 0 || queuedChoices != null)) beginReturn();
            else startTimeline(requested);
        }
    }

    private static NativeRampPartData.Motion motion(RampLifecycle.Timeline value) {
        // Copies the timeline fields into part motion; the last-tick time is not carried over.
        return new NativeRampPartData.Motion(value.sequence, value.started, value.from,
                value.target, value.duration, value.moving, value.observed);
    }

    private NativeRampFramePublisher.Frame frozen() {
        // Builds the installed frame pinned at the committed pose, not moving, with its belt
        // stopped; every frame command receives it along with the candidate.
        NativeRampPartData.Motion current = frame.motion();
        double pose = timeline.observed;
        return new NativeRampFramePublisher.Frame(frame.cells(),
                new NativeRampPartData.Motion(current.sequence(), current.started(), pose, pose,
                        current.duration(), false, pose), stoppedBelt(), frame.revision());
    }

    private void advance() {
        ServerLevel world = level();
        // The pose sampled at the current game time becomes the committed observed pose.
        RampLifecycle.Timeline proposed = timeline.committed(
                world.getGameTime(), timeline.sample(world.getGameTime(), 0));
        // The revision goes up only on the tick where motion ends.
        long nextRevision = timeline.moving && !proposed.moving ? Math.addExact(revision, 1L) : revision;
        // Cells are built from the current pose and the pose sampled one tick ahead.
        NativeRampFramePublisher.Frame candidate = new NativeRampFramePublisher.Frame(
                operation.assembly().cells(proposed.observed, proposed.sample(world.getGameTime() + 1, 0)),
                motion(proposed), stoppedBelt(), nextRevision);
        NativeRampFrameCommand.Receipt result = NativeRampFrameCommand.advance(
                world, operation, NativeRampAuthorization.permissionActor(owner), frozen(), candidate,
                Math.addExact(nextRevision, 1L), SYNC);
        notices = result.notices();
        if (result.outcome() == NativeRampFrameCommand.Outcome.INSTALLED) {
            controlsStoppedPublished = false;
            timeline = proposed;
            frame = result.frame();
            revision = frame.revision();
            // Once motion is installed again, a leftover disabled-saving notice is replaced by a
            // movement status.
            if (timeline.moving && !error && text.equals("Saving is disabled"))
                status(phase == Phase.RETURNING ? "Returning platform" : "Moving platform", false);
            if (!timeline.moving) {
                status(timeline.observed > 0 ? "Deployed" : "Retracted", false);
                // Coming to rest at 0 with startHalf 0 or queued choices switches to RETURNING so
                // that the next tick aligns the original blocks.
                if (timeline.observed == 0 && (owner.settings().startHalf() == 0 || queuedChoices != null)) {
                    phase = Phase.RETURNING;
                } else {
                    refreshActivity();
                }
            }
        } else if (result.outcome() == NativeRampFrameCommand.Outcome.PENDING) {
            // A pending install retargets the same target from the current game time and reports
            // the reason without an error.
            timeline = timeline.request(timeline.target, world.getGameTime(), timeline.duration);
            status(result.error(), false);
        } else {
            if (result.frame() != null) { frame = result.frame(); revision = frame.revision(); }
            timeline = timeline.stopped(world.getGameTime());
            // HELD_FAILURE holds the ramp; any other failure queues a stopped frame with the error
            // text and publishes it at once.
            if (result.outcome() == NativeRampFrameCommand.Outcome.HELD_FAILURE) phase = Phase.HELD;
            else { stoppedError = result.error(); stopPending = true; }
            status(result.error(), true);
            if (stopPending) publishStopped();
        }
        changed();
    }

    private void publishStopped() {
        // Skips republishing when a stopped frame was already installed at exactly the current
        // observed pose.
        if (controlsStoppedPublished && frame.motion().observed() == timeline.observed) {
            stopPending = false;
            return;
        }
        ServerLevel world = level();
        double pose = timeline.observed;
        // The new revision is one above the larger of the local and installed revisions.
        long nextRevision = Math.addExact(Math.max(revision, frame.revision()), 1L);
        NativeRampPartData.Motion stopped = new NativeRampPartData.Motion(
                timeline.sequence, world.getGameTime(), pose, pose, timeline.duration, false, pose);
        NativeRampFramePublisher.Frame candidate = new NativeRampFramePublisher.Frame(
                operation.assembly().cells(pose, pose), stopped, stoppedBelt(), nextRevision);
        NativeRampFrameCommand.Receipt result = NativeRampFrameCommand.advance(
                world, operation, NativeRampAuthorization.permissionActor(owner), frozen(), candidate,
                Math.addExact(nextRevision, 1L), SYNC);
        notices = result.notices();
        if (result.outcome() == NativeRampFrameCommand.Outcome.INSTALLED) {
            controlsStoppedPublished = true;
            frame = result.frame(); revision = frame.revision(); stopPending = false;
            status(stoppedError, error);
        } else if (result.outcome() != NativeRampFrameCommand.Outcome.PENDING) {
            if (result.frame() != null) { frame = result.frame(); revision = frame.revision(); }
            stopPending = false;
            phase = Phase.HELD;
            status(stoppedError + "; stopped publication: " + result.error(), true);
        }
    }

    private void alignOriginal() {
        ServerLevel world = level();
        NativeRampPartData.Motion stationary = new NativeRampPartData.Motion(
                timeline.sequence + 1, world.getGameTime(), 0, 0, timeline.duration, false, 0);
        NativeRampFramePublisher.Frame candidate = new NativeRampFramePublisher.Frame(
                operation.assembly().originalAlignment().cells(0, 0), stationary,
                NativeRampPartData.Belt.NONE, revision += 1L);
        NativeRampFrameCommand.Receipt result = NativeRampFrameCommand.alignOriginal(
                world, operation, NativeRampAuthorization.permissionActor(owner), frozen(), candidate,
                revision + 1L, SYNC, beltState);
        // Once installed, recovery begins; a pending result stays in RETURNING and retries on the
        // next tick.
        if (result.outcome() == NativeRampFrameCommand.Outcome.INSTALLED) {
            frame = result.frame(); notices = result.notices(); phase = Phase.RESTORING;
            status("Restoring original blocks", false);
        } else if (result.outcome() != NativeRampFrameCommand.Outcome.PENDING) {
            phase = Phase.HELD;
            status(result.error(), true);
        }
    }

    private boolean deployed() {
        return frame != null && RampBeltPolicy.deployed(
                frame.belt().mode(), timeline.moving, timeline.observed);
    }

    private boolean beltRunning() {
        // The belt runs only when ACTIVE, error-free, not sleeping, requested, with a player
        // nearby and the ramp deployed.
        return phase == Phase.ACTIVE && !error && !beltWaiting && beltRequested && nearby && deployed();
    }

    private NativeRampPartData.Belt stoppedBelt() {
        NativeRampPartData.Belt belt = frame.belt();
        // Mode 0 means no belt; otherwise the belt is frozen at its observed distance with the
        // current tick.
        if (belt.mode() == 0) return NativeRampPartData.Belt.NONE;
        return new NativeRampPartData.Belt(belt.mode(), belt.speed(), belt.observed(),
                level().getGameTime(), false, belt.observed());
    }

    boolean belongs(Level world) {
        return owner.getLevel() == world;
    }

    /** Reapplies the proximity policy when this ramp belongs to the given server. */
    boolean refreshActivity(MinecraftServer server) {
        return owner.getLevel() instanceof ServerLevel world
                && world.getServer() == server && refreshActivity();
    }

    /** Reapplies bounded proximity policy; returns false when no escalator operation is attached. */
    boolean refreshActivity() {
        if (!(owner.getLevel() instanceof ServerLevel world) || !installed(world)
                || operation == null || owner.settings().escalator() == 0) return false;
        boolean was = beltRunning();
        // A belt that was running, or asleep with a player near, keeps the wider 40-block radius;
        // otherwise the radius is 32. The belt therefore starts within 32 blocks but keeps running
        // out to 40.
        boolean retainExitRadius = beltWaiting && nearby && beltRequested && !error;
        beltWaiting = false;
        double radius = !was && !retainExitRadius ? 32.0 : 40.0;
        nearby = false;
        if (deployed() && phase == Phase.ACTIVE) {
            var spec = operation.assembly().footprint();
            // The scan stops at the first live, non-spectator player near any origin's belt point.
            for (ServerPlayer player : world.players()) {
                if (!player.isAlive() || player.isSpectator()) continue;
                for (var origin : spec.origins()) {
                    BlockPos source = origin.position();
                    // Along is the origin's position in the footprint, either height above sourceY
                    // or its projection on the facing minus minimumAlong.
                    double along = spec.verticalLayout() ? source.getY() - spec.sourceY()
                            : source.getX() * spec.facing().getStepX()
                                    + source.getZ() * spec.facing().getStepZ() - spec.minimumAlong();
                    // Along is scaled by end over length minus one, with length 1 dividing by 1;
                    // for example end 3, length 4 and along 2 gives offset 2.
                    double offset = spec.end() * along / Math.max(1, spec.length() - 1);
                    double x = source.getX() + 0.5 + (spec.verticalLayout() ? spec.facing().getStepX() * offset : 0.0);
                    double y = source.getY() + (spec.verticalLayout() ? 0.5 : spec.high() + offset);
                    double z = source.getZ() + 0.5 + (spec.verticalLayout() ? spec.facing().getStepZ() * offset : 0.0);
                    // Squared distances avoid a square root; a 40-block radius compares against
                    // 1600.
                    if (player.distanceToSqr(x, y, z) <= radius * radius) {
                        nearby = true;
                        break;
                    }
                }
                if (nearby) break;
            }
        }
        // Status is refreshed when the running state flips, or when deployed at rest without
        // error.
        if (was != beltRunning() || deployed() && !timeline.moving && !error) {
            String next = beltRunning() ? "Escalator running"
                    : beltRequested ? "Escalator sleeping (no nearby player)" : "Escalator stopped";
            if (!next.equals(text)) status(next, false);
            // A belt that should stop but still runs in the installed frame queues a stopped
            // frame.
            if (!beltRunning() && frame.belt().running()) {
                stoppedError = text;
                stopPending = true;
            }
            schedule();
        }
        return true;
    }

    private void advanceBelt() {
        ServerLevel world = level();
        // A running belt already installed on this game tick is not advanced again.
        if (frame.belt().running() && frame.belt().tick() == world.getGameTime()) return;
        NativeRampFrameCommand.Receipt result = NativeRampFrameCommand.advanceBelt(
                world, operation, NativeRampAuthorization.permissionActor(owner), frozen(),
                frame.belt().running() ? revision : Math.addExact(revision, 1L), SYNC, beltState);
        notices = result.notices();
        if (result.outcome() == NativeRampFrameCommand.Outcome.INSTALLED) {
            controlsStoppedPublished = false;
            frame = result.frame();
            revision = frame.revision();
            if (!error && text.equals("Saving is disabled")) status("Escalator running", false);
            changed();
        } else if (result.outcome() == NativeRampFrameCommand.Outcome.PENDING) {
            // Pending sleeps the belt until refreshActivity and publishes a stopped frame without
            // marking an error.
            beltWaiting = true;
            stoppedError = result.error();
            stopPending = true;
            status(stoppedError, false);
            publishStopped();
        } else {
            if (result.frame() != null) { frame = result.frame(); revision = frame.revision(); }
            stoppedError = result.error();
            stopPending = true;
            status(stoppedError, true);
            publishStopped();
        }
    }

    private void restore() {
        // Recovery is polled on each tick; DONE detaches everything and returns to IDLE.
        NativeRampJournal.Status result = NativeRampJournal.recover(level(), operation);
        if (result == NativeRampJournal.Status.DONE) {
            operation = null; frame = null;
            if (beltState != null) beltState.reset();
            beltState = null;
            NativeRampActivity.unwatch(this);
            phase = Phase.IDLE;
            // The timeline returns to rest at 0, keeping its sequence and duration.
            timeline = new RampLifecycle.Timeline(timeline.sequence, level().getGameTime(),
                    level().getGameTime(), 0, 0, 0, timeline.duration, false);
            status("Retracted", false);
            // Queued settings commit only after recovery and then force input evaluation, which
            // may start a new operation.
            if (queuedChoices != null) {
                NativeRampSettings next = queuedChoices;
                queuedChoices = null;
                owner.commitRuntimeChoices(next);
                signalKnown = false;
                evaluateInput(true);
            }
        } else if (result == NativeRampJournal.Status.REFUSED) {
            phase = Phase.HELD;
            status(operation.error(), true);
        }
    }
}
