package com.evmevel.items;

public final class ProgrammableSettings {
    private ProgrammableSettings() {}
}

