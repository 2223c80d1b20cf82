// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; opens no window.
package com.mojang.blaze3d.platform;

/** The game window's size in pixels and its GUI scale (the GUI size is the pixel size divided by the scale, rounded up). */
public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Same as getWidth here; the game keeps screen and framebuffer sizes apart.
     */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    /**
     * Always 0 here; the game returns its GLFW window handle.
     */
    public long getWindow() {
        return 0L;
    }
}
