// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client;

/** The mouse's buttons and position, as the launcher last reported them. */
public class MouseHandler {
    private boolean leftPressed;
    private boolean rightPressed;
    private double xpos;
    private double ypos;

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public boolean isRightPressed() {
        return rightPressed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPressed(boolean left, boolean right) {
        leftPressed = left;
        rightPressed = right;
    }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
