package com.evmevel.client;

public final class ControlItemPadding {
    private ControlItemPadding() {}
}

