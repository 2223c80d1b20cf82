// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class MouseEvent extends Event {
    private final int x, y, dx, dy, dwheel, button;
    private final boolean buttonstate;
    private final long nanoseconds;

    /**
     * Takes the values as arguments, unlike Forge, whose constructor reads them from the current
     * LWJGL mouse event.
     */
    public MouseEvent(int x, int y, int dx, int dy, int dwheel, int button, boolean buttonstate, long nanoseconds) {
        this.x = x; this.y = y; this.dx = dx; this.dy = dy; this.dwheel = dwheel; this.button = button;
        this.buttonstate = buttonstate; this.nanoseconds = nanoseconds;
    }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getDx() { return dx; }
    public int getDy() { return dy; }
    public int getDwheel() { return dwheel; }
    public int getButton() { return button; }
    public boolean isButtonstate() { return buttonstate; }
    public long getNanoseconds() { return nanoseconds; }
}
