// Stand-in for the game window's input devices (LWJGL 2 would read them through the window, which no person uses here): the launcher's pointer, buttons and keys.
package net.minecraftforge.fml.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.InputImplementation;

/**
 * The platform input LWJGL 2's Mouse and Keyboard are created with, as the game creates them once its window exists:
 * the launcher moves the pointer, presses and releases buttons and keys, and each becomes an event those classes read
 * (pointer in window pixels, origin bottom left). Polling (the window's update) hands the queued events over.
 */
final class StandInInput implements InputImplementation {
    private static final int BUTTONS = 3, KEYS = 256;
    private int x, y, wheel;
    private final byte[] buttons = new byte[BUTTONS];
    private final byte[] keys = new byte[KEYS];
    private final Queue<byte[]> mouseEvents = new ArrayDeque<>(), keyEvents = new ArrayDeque<>();
    private final int width, height;

    private StandInInput(int width, int height) { this.width = width; this.height = height; }

    /** Creates Mouse and Keyboard over a new device of the window's size (marked initialized by hand, so that they need no native window). */
    static StandInInput create(int width, int height) throws ReflectiveOperationException {
        StandInInput input = new StandInInput(width, height);
        Mouse.setClipMouseCoordinatesToWindow(false);
        // A game started again in this process takes the devices over.
        Mouse.destroy();
        Keyboard.destroy();
        for (Class<?> device : new Class<?>[] {Mouse.class, Keyboard.class}) {
            Field initialized = device.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.setBoolean(null, true);
            Method create = device.getDeclaredMethod("create", InputImplementation.class);
            create.setAccessible(true);
            create.invoke(null, input);
        }
        return input;
    }

    int x() { return x; }
    int y() { return y; }

    /** Moves the pointer; a button of -1 only moves it. */
    void mouse(int button, boolean down, int toX, int toY, int dwheel) {
        x = toX; y = toY; wheel += dwheel;
        if (button >= 0) buttons[button] = (byte) (down ? 1 : 0);
        ByteBuffer e = ByteBuffer.allocate(Mouse.EVENT_SIZE);
        e.put((byte) button).put((byte) (down ? 1 : 0)).putInt(toX).putInt(toY).putInt(dwheel).putLong(System.nanoTime());
        mouseEvents.add(e.array());
    }

    void key(int code, char character, boolean down) {
        if (code > 0 && code < KEYS) keys[code] = (byte) (down ? 1 : 0);
        ByteBuffer e = ByteBuffer.allocate(Keyboard.EVENT_SIZE);
        e.putInt(code).put((byte) (down ? 1 : 0)).putInt(character).putLong(System.nanoTime()).put((byte) 0);
        keyEvents.add(e.array());
    }

    /** The window's update: both devices take what happened since. */
    void poll() {
        Mouse.poll();
        Keyboard.poll();
    }

    @Override public boolean hasWheel() { return true; }
    @Override public int getButtonCount() { return BUTTONS; }
    @Override public void createMouse() { }
    @Override public void destroyMouse() { }
    /**
     * Always reports the absolute pointer, and grabMouse keeps no state, so grabbing changes
     * nothing here; with a real window, LWJGL 2's Mouse.poll reads these coordinates as movement
     * since the last poll while the mouse is grabbed.
     */
    @Override public void pollMouse(IntBuffer coords, ByteBuffer state) {
        coords.put(0, x).put(1, y).put(2, wheel);
        wheel = 0;
        for (int i = 0; i < BUTTONS; i++) state.put(i, buttons[i]);
    }
    @Override public void readMouse(ByteBuffer into) {
        while (!mouseEvents.isEmpty() && into.remaining() >= Mouse.EVENT_SIZE) into.put(mouseEvents.poll());
    }
    @Override public void grabMouse(boolean grab) { }
    @Override public int getNativeCursorCapabilities() { return 0; }
    @Override public void setCursorPosition(int toX, int toY) { x = toX; y = toY; }
    @Override public void setNativeCursor(Object handle) { }
    @Override public int getMinCursorSize() { return 1; }
    @Override public int getMaxCursorSize() { return 1; }
    @Override public void createKeyboard() { }
    @Override public void destroyKeyboard() { }
    @Override public void pollKeyboard(ByteBuffer state) {
        for (int i = 0; i < KEYS && i < state.limit(); i++) state.put(i, keys[i]);
    }
    @Override public void readKeyboard(ByteBuffer into) {
        while (!keyEvents.isEmpty() && into.remaining() >= Keyboard.EVENT_SIZE) into.put(keyEvents.poll());
    }
    @Override public Object createCursor(int w, int h, int xHotspot, int yHotspot, int images, IntBuffer pixels, IntBuffer delays) { return null; }
    @Override public void destroyCursor(Object cursor) { }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public boolean isInsideWindow() { return true; }
}
