package com.evmevel.client;

public final class CustomBlockTextures {
    private CustomBlockTextures() {}
}

