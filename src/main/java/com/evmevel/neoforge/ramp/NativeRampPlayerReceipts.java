package com.evmevel.neoforge.ramp;

final class NativeRampPlayerReceipts {
    private NativeRampPlayerReceipts() {
    }
}
