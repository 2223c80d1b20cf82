/*
 * Checks a requested ramp configuration against the controller's mounting face and the caller's
 * rights, then runs a three-step commit. admit returns an Admission holding either a normalized
 * copy of the request or a refusal message. execute hands an accepted admission to a
 * caller-supplied Transaction, calling recoverPrevious, then commitChoices, then activate, and
 * stops after recovery unless recovery reports READY.
 */
package com.evmevel.ramp;

import java.util.Objects;

/**
 * Validates and commits a complete ramp configuration.
 */
public final class RampConfigurationPolicy {
    /**
     * Settings as sent; admit validates them and builds a new Request rather than changing this
     * one.
     */
    public static final class Request {
        public final int startHalf;
        public final int endHalf;
        public final int treadPixels;
        public final boolean powerOn;
        public final boolean elevator;
        public final int direction;
        public final int travel;
        public final boolean extend;
        public final int speed;
        public final boolean matchTextures;
        public final int interpolation;
        public final int escalator;
        public final boolean moat;
        public final boolean verticalLayout;

        public Request(int startHalf, int endHalf, int treadPixels, boolean powerOn,
                       boolean elevator, int direction, int travel, boolean extend,
                       int speed, boolean matchTextures, int interpolation,
                       int escalator, boolean moat, boolean verticalLayout) {
            this.startHalf = startHalf;
            this.endHalf = endHalf;
            this.treadPixels = treadPixels;
            this.powerOn = powerOn;
            this.elevator = elevator;
            this.direction = direction;
            this.travel = travel;
            this.extend = extend;
            this.speed = speed;
            this.matchTextures = matchTextures;
            this.interpolation = interpolation;
            this.escalator = escalator;
            this.moat = moat;
            this.verticalLayout = verticalLayout;
        }
    }

    /**
     * Accepted exactly when choices is non-null; admit builds accepted admissions with a null
     * error.
     */
    public static final class Admission {
        public final Request choices;
        /** A refusal without a message to show has a null message. */
        public final String error;

        private Admission(Request choices, String error) {
            this.choices = choices;
            this.error = error;
        }

        public boolean accepted() { return choices != null; }
    }

    private static Admission refuse(String message) {
        return new Admission(null, message);
    }

    public static Admission admit(
            Request request, int blockScanFace, boolean serverSide,
            boolean ownerMayReconfigure, boolean elevatorCopyAllowed) {
        // A malformed call context throws instead of refusing, unlike the user-facing checks
        // below.
        if (request == null || blockScanFace < 0 || blockScanFace > 5) {
            throw new IllegalArgumentException("Ramp request/context");
        }
        // Vertical layout needs blockScanFace 2 to 5, which later also becomes the stored
        // direction.
        if (request.verticalLayout && blockScanFace < 2) {
            return refuse("Y layout needs a side-mounted controller");
        }
        // These mode and style checks run before the permission check, so a request breaking them
        // is refused with a message even when the caller lacks rights or is not server-side.
        if (request.moat && (request.elevator || request.extend
                || request.escalator != 0
                || request.travel != 0)) {
            return refuse("Moat mode uses vertical offsets without lift, fill or escalator travel");
        }
        if (request.escalator < 0
                || request.escalator > 2) {
            return refuse("Choose a valid escalator mode");
        }
        if (request.escalator != 0
                && (request.travel != 0
                        || request.elevator || request.extend)) {
            return refuse("Escalators need vertical travel without lift or fill");
        }
        if (request.interpolation < 0
                || request.interpolation > 2) {
            return refuse("Choose a valid interpolation style");
        }
        // Not server-side, or neither right held, gives a refusal with a null message; the range
        // checks after this run only for permitted server-side calls.
        if (!serverSide || !(ownerMayReconfigure || elevatorCopyAllowed)) {
            return refuse(null);
        }
        // Still checked for vertical layouts, although their direction is then replaced by
        // blockScanFace.
        if (request.direction < 2
                || request.direction > 5) {
            return refuse("Choose a horizontal ramp direction");
        }
        if (request.travel < 0
                || request.travel > 2) {
            return refuse("Choose a travel direction");
        }
        if (request.speed < 0
                || request.speed > 2) {
            return refuse("Choose a valid speed");
        }
        // Offsets are in half blocks, so 32 is 16 blocks; widening to long keeps Math.abs of
        // Integer.MIN_VALUE from staying negative and passing. E.g. endHalf 33 (16.5 blocks) is
        // refused.
        if (Math.abs((long) request.startHalf) > 32L
                || Math.abs((long) request.endHalf) > 32L) {
            return refuse("Offsets must be -16 to 16 blocks");
        }
        if (!ControllerPlatform.validTreadPixels(request.treadPixels)) {
            return refuse("Tread size must be 1, 2, 4, 8 or 16 pixels");
        }
        // Escalator modes force startHalf to 0, and vertical layouts store the mount face as
        // direction; every other field is copied unchanged.
        return new Admission(new Request(
                request.escalator != 0 ? 0 : request.startHalf,
                request.endHalf, request.treadPixels, request.powerOn,
                request.elevator,
                request.verticalLayout ? blockScanFace : request.direction,
                request.travel, request.extend, request.speed, request.matchTextures,
                request.interpolation, request.escalator,
                request.moat, request.verticalLayout), null);
    }

    public enum Stage { READY, PENDING, REFUSED }

    public static final class Outcome {
        public final boolean choicesCommitted;
        public final Stage activation;

        private Outcome(boolean choicesCommitted, Stage activation) {
            this.choicesCommitted = choicesCommitted;
            this.activation = activation;
        }
    }

    public interface Transaction {
        Stage recoverPrevious();
        void commitChoices(Request choices);
        Stage activate();
    }

    /**
     * A refused admission never touches the transaction. A recovery result other than READY is
     * returned as the activation stage with nothing committed, and a null stage from the
     * transaction throws.
     */
    public static Outcome execute(Admission admission, Transaction transaction) {
        if (admission == null || transaction == null) throw new NullPointerException();
        if (!admission.accepted()) return new Outcome(false, Stage.REFUSED);
        Stage recovery = Objects.requireNonNull(transaction.recoverPrevious());
        if (recovery != Stage.READY) return new Outcome(false, recovery);
        // Commit happens only after recovery is READY and activation only after the commit, so
        // choicesCommitted true means commitChoices returned.
        transaction.commitChoices(admission.choices);
        return new Outcome(true, Objects.requireNonNull(transaction.activate()));
    }

    private RampConfigurationPolicy() {}
}
