package com.evmevel.neoforge.ramp;

final class NativeRampPlayerStorage {
    private NativeRampPlayerStorage() {
    }
}
