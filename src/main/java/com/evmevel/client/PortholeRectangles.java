package com.evmevel.client;

import com.evmevel.surface.JoinedRectangles;

/**
 * Porthole-facing name for JoinedRectangles; adds nothing and cannot be instantiated.
 */
final class PortholeRectangles extends JoinedRectangles {
    private PortholeRectangles() {}
}
