package com.evmevel.neoforge.gear;

public final class NativeGearJournal {
    public enum Status { READY, PENDING, REFUSED }

    private NativeGearJournal() {
    }
}
