// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int scaledWidth;
    private final int scaledHeight;
    private final double scaledWidthD;
    private final double scaledHeightD;
    private final int scaleFactor;

    public ScaledResolution(Minecraft mc) {
        int w = mc.field_71443_c;
        int h = mc.field_71440_d;
        int guiScale = mc.field_71474_y.field_74335_Z;
        int factor = 1;
        if (guiScale == 0) guiScale = 1000;
        while (factor < guiScale && w / (factor + 1) >= 320 && h / (factor + 1) >= 240) factor++;
        // Minecraft lowers an odd factor above 1 by one when the Unicode font is on; this stub
        // never does.
        scaleFactor = factor;
        scaledWidthD = (double) w / factor;
        scaledHeightD = (double) h / factor;
        scaledWidth = (int) Math.ceil(scaledWidthD);
        scaledHeight = (int) Math.ceil(scaledHeightD);
    }

    public int func_78326_a() {
        return scaledWidth;
    }

    public int func_78328_b() {
        return scaledHeight;
    }

    public double func_78327_c() {
        return scaledWidthD;
    }

    public double func_78324_d() {
        return scaledHeightD;
    }

    public int func_78325_e() {
        return scaleFactor;
    }
}
