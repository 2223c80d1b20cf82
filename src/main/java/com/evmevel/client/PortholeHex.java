/*
 * A package-private WindowOutline subtype whose four constructors each pass their arguments
 * straight to the matching superclass constructor.
 */
package com.evmevel.client;

import com.evmevel.surface.WindowOutline;

final class PortholeHex extends WindowOutline {
    PortholeHex(double[][] vertices) { super(vertices); }
    PortholeHex(int columns, int rows) { super(columns, rows); }
    PortholeHex(int columns, int rows, int shape) { super(columns, rows, shape); }
    PortholeHex(int columns, int rows, int shape, int border) { super(columns, rows, shape, border); }
}
