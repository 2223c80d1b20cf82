// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client;

/** A key binding: its name, key code and whether it is held; clicks are counted until consumed. */
public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        this.key = defaultKey;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == key;
    }

    public void setKey(int keyCode) {
        key = keyCode;
    }

    public int getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        // A click is counted on each press edge, where Minecraft's setDown only sets the state and
        // counts clicks elsewhere.
        if (down && !isDown) clickCount++;
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
