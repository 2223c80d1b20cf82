package com.evmevel.neoforge.ramp;

final class NativeRampPlayerRecord {
    enum State { ORIGINAL, TRANSFERRED }

    private NativeRampPlayerRecord() {
    }
}
