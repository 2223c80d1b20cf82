/*
 * Turns movement-key inputs into one value per tick on each of two axes: forward drives pitch and
 * strafe drives roll. receive records the latest inputs whenever they arrive, and advance runs
 * once per tick; forward and strafe then read what that tick applied. Calling advance while not
 * piloting clears both axes. Each Axis makes a press released between two ticks still apply for
 * one tick, and lets a key held steadily ride over a single tick with no input.
 */
package com.evmevel.physics;

/** Per-tick smoothing for held versus immediately released movement keys. */
public final class FlightKeyboardControls {
    private final Axis pitch = new Axis();
    private final Axis roll = new Axis();

    public void receive(int forward, int strafe) {
        pitch.receive(forward);
        roll.receive(strafe);
    }

    public void advance(boolean piloting) {
        if (piloting) {
            pitch.advance();
            roll.advance();
        } else {
            clear();
        }
    }

    public int forward() {
        return pitch.applied;
    }

    public int strafe() {
        return roll.applied;
    }

    public void clear() {
        pitch.clear();
        roll.clear();
    }

    private static final class Axis {
        /**
         * Three ticks of applied input make a hold steady, which arms the one-tick bridge.
         */
        private static final int STEADY_STEPS = 3;
        private int held;
        private int tap;
        private int heldSteps;
        private int applied;
        private boolean fresh;
        private boolean heldApplied;
        private boolean bridge;
        private boolean gap;

        void receive(int keys) {
            if (keys != held) {
                // A value that changes before any tick applied it is kept as a tap, so a brief
                // press is not lost.
                if (held != 0 && !heldApplied) {
                    tap = held;
                }
                held = keys;
                heldSteps = 0;
                bridge = false;
                heldApplied = false;
            }
            fresh = true;
        }

        void advance() {
            applied = 0;
            if (fresh) {
                if (held == 0) {
                    // With no key now, the tap left by a short press plays for exactly one tick,
                    // since tap is reset at the end of advance.
                    applied = tap;
                } else {
                    applied = held;
                    heldApplied = true;
                    if (heldSteps < STEADY_STEPS) {
                        heldSteps++;
                    }
                    // The bridge is armed only after three consecutive applied ticks of the same
                    // held value.
                    bridge = heldSteps == STEADY_STEPS;
                }
            } else if (bridge) {
                applied = held;
                bridge = false;
            } else if (gap) {
                // A second tick in a row with no input resets the steady count, so the next hold
                // must rebuild three ticks before it can bridge again.
                heldSteps = 0;
            }
            // gap records that this tick had no input, for the check above on the next tick.
            gap = !fresh;
            fresh = false;
            tap = 0;
        }

        void clear() {
            applied = 0;
            heldSteps = 0;
            tap = 0;
            held = 0;
            gap = false;
            bridge = false;
            heldApplied = false;
            fresh = false;
        }
    }
}
