package com.evmevel.tiles;

public final class ScreenHousingTextures {
    private ScreenHousingTextures() {}
}

