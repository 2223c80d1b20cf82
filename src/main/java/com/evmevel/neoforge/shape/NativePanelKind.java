/*
 * Enumerates the panel kinds: plain wall, porthole and glass.
 */
package com.evmevel.neoforge.shape;

public enum NativePanelKind { WALL, PORTHOLE, GLASS }
