package com.evmevel.tiles;

public final class CustomBlockMaterials {
    private CustomBlockMaterials() {}
}

