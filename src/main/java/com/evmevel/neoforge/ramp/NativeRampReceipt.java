/*
 * Immutable value returned by a ramp command; outcome copies its four flags and status, with the
 * caller's choices, into a NativeRampMenu.Outcome in that constructor's argument order.
 */
package com.evmevel.neoforge.ramp;

/**
 * What a ramp command reports back: whether the controller admitted it, whether the choices were
 * stored, whether movement is still pending, whether activation was refused, and the status shown.
 */
public record NativeRampReceipt(boolean admitted, boolean choicesCommitted, boolean actionPending,
        boolean activationRefused, NativeRampMenu.Status status) {
    /** The dialog's outcome of this receipt for the given choices. */
    public NativeRampMenu.Outcome outcome(NativeRampSettings choices) {
        return new NativeRampMenu.Outcome(choices, status, admitted, choicesCommitted, actionPending, activationRefused);
    }
}
