package com.evmevel.tiles;

public final class RedstoneScreenContents {
    public static final class Row implements com.evmevel.redstone.RedstoneChannelMember {
    }
}

