package com.evmevel.neoforge.ramp;

/**
 * What a ramp command reports back: whether the controller admitted it, whether the choices were
 * stored, whether movement is still pending, whether activation was refused, and the status shown.
 */
public record NativeRampReceipt(boolean admitted, boolean choicesCommitted, boolean actionPending,
        boolean activationRefused, NativeRampMenu.Status status) {
}
