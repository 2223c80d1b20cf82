package com.evmevel.render;

/** Consumes one panel quad. */
public interface PanelQuadSink<C, M>
{
    /**
     * Called once per quad with its four corners a, b, c and d.
     */
    void quad(C context, M material, boolean authoredAtlas, double[] a, double[] b, double[] c, double[] d);
}
