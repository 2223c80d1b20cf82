// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

/** A listener holding child listeners: clicks go to the child under the mouse, keys and drags to the focused one. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    default Optional<GuiEventListener> getChildAt(double x, double y) {
        for (GuiEventListener child : children()) if (child.isMouseOver(x, y)) return Optional.of(child);
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && isDragging()) {
            setDragging(false);
            if (getFocused() != null) return getFocused().mouseReleased(x, y, button);
        }
        return getChildAt(x, y).filter(child -> child.mouseReleased(x, y, button)).isPresent();
    }

    @Override
    default boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return getFocused() != null && isDragging() && button == 0 && getFocused().mouseDragged(x, y, button, dx, dy);
    }

    @Override
    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return getChildAt(x, y).filter(child -> child.mouseScrolled(x, y, scrollX, scrollY)).isPresent();
    }

    @Override
    default boolean keyPressed(int key, int scan, int modifiers) {
        return getFocused() != null && getFocused().keyPressed(key, scan, modifiers);
    }

    @Override
    default boolean keyReleased(int key, int scan, int modifiers) {
        return getFocused() != null && getFocused().keyReleased(key, scan, modifiers);
    }

    @Override
    default boolean charTyped(char character, int modifiers) {
        return getFocused() != null && getFocused().charTyped(character, modifiers);
    }

    @Override
    default void setFocused(boolean focused) {
    }

    @Override
    default boolean isFocused() {
        return getFocused() != null;
    }
}
