package com.evmevel.tiles;

public final class FaceTextures {
}

