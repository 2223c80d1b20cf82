package com.evmevel.blocks;

public final class ProgrammableHousingState {
    private ProgrammableHousingState() {}
}

