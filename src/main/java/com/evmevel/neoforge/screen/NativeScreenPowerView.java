package com.evmevel.neoforge.screen;

/** Handle to a prepared Screen power view that can be invalidated. */
public interface NativeScreenPowerView { void invalidate(); }
