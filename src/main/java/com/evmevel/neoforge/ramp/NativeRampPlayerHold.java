package com.evmevel.neoforge.ramp;

public final class NativeRampPlayerHold {
    private NativeRampPlayerHold() {
    }
}
