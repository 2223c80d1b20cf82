// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * A screen: init(minecraft, width, height) clears its widgets and runs init(); widgets added by addRenderableWidget are
 * both drawn and handed events; the focused child gets keys and typed characters; Escape closes it.
 */
public abstract class Screen implements ContainerEventHandler, Renderable {
    /**
     * Modifier bits from the last keyPressed or charTyped, read by the has...Down checks;
     * Minecraft asks the window's live key state instead, so here they can stay stale until the
     * next key or character arrives.
     */
    private static int modifiers;
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
    }

    public void clearFocus() {
        setFocused(null);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    protected void setInitialFocus() {
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        narratables.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        if (listener instanceof NarratableEntry entry) narratables.remove(entry);
        children.remove(listener);
        if (focused == listener) focused = null;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing; Minecraft dims or blurs what lies behind the screen here.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void renderTransparentBackground(GuiGraphics graphics) {
    }

    public void tick() {
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    /**
     * Besides Escape, Minecraft also moves focus with Tab and the arrow keys here; this stub
     * passes every other key straight to the focused child.
     */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        Screen.modifiers = modifiers;
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return ContainerEventHandler.super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        Screen.modifiers = modifiers;
        return ContainerEventHandler.super.charTyped(character, modifiers);
    }

    public void onClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }

    public void removed() {
    }

    public void added() {
    }

    public static boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }

    /** Shift with the last key, or held as the sneak key (left shift). */
    public static boolean hasShiftDown() {
        Minecraft minecraft = Minecraft.getInstance();
        return (modifiers & 1) != 0 || minecraft != null && minecraft.options != null && minecraft.options.keyShift.isDown();
    }

    public static boolean hasAltDown() {
        return (modifiers & 4) != 0;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
