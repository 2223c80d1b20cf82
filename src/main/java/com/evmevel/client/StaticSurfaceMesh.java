package com.evmevel.client;

public final class StaticSurfaceMesh {
    public static final class Capture {
    }
}

