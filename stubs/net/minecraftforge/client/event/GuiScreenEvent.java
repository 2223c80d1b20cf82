// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Nests the init, draw, action, mouse and keyboard events, each with a cancelable Pre and a plain
 * Post as in Forge 1.12.2, but lacks the Forge class's BackgroundDrawnEvent and PotionShiftEvent.
 */
public class GuiScreenEvent extends Event {
    private final GuiScreen gui;
    public GuiScreenEvent(GuiScreen gui) { this.gui = gui; }
    public GuiScreen getGui() { return gui; }

    public static class InitGuiEvent extends GuiScreenEvent {
        private List<GuiButton> buttonList;
        public InitGuiEvent(GuiScreen gui, List<GuiButton> buttonList) { super(gui); this.buttonList = buttonList; }
        public List<GuiButton> getButtonList() { return buttonList; }
        public void setButtonList(List<GuiButton> buttonList) { this.buttonList = buttonList; }

        @Cancelable
        public static class Pre extends InitGuiEvent { public Pre(GuiScreen gui, List<GuiButton> buttonList) { super(gui, buttonList); } }
        public static class Post extends InitGuiEvent { public Post(GuiScreen gui, List<GuiButton> buttonList) { super(gui, buttonList); } }
    }

    public static class DrawScreenEvent extends GuiScreenEvent {
        private final int mouseX, mouseY;
        private final float renderPartialTicks;
        public DrawScreenEvent(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
            super(gui); this.mouseX = mouseX; this.mouseY = mouseY; this.renderPartialTicks = renderPartialTicks;
        }
        public int getMouseX() { return mouseX; }
        public int getMouseY() { return mouseY; }
        public float getRenderPartialTicks() { return renderPartialTicks; }

        @Cancelable
        public static class Pre extends DrawScreenEvent { public Pre(GuiScreen gui, int mouseX, int mouseY, float partialTicks) { super(gui, mouseX, mouseY, partialTicks); } }
        public static class Post extends DrawScreenEvent { public Post(GuiScreen gui, int mouseX, int mouseY, float partialTicks) { super(gui, mouseX, mouseY, partialTicks); } }
    }

    public static class ActionPerformedEvent extends GuiScreenEvent {
        private GuiButton button;
        private List<GuiButton> buttonList;
        public ActionPerformedEvent(GuiScreen gui, GuiButton button, List<GuiButton> buttonList) { super(gui); this.button = button; this.buttonList = buttonList; }
        public GuiButton getButton() { return button; }
        public void setButton(GuiButton button) { this.button = button; }
        public List<GuiButton> getButtonList() { return buttonList; }

        @Cancelable
        public static class Pre extends ActionPerformedEvent { public Pre(GuiScreen gui, GuiButton button, List<GuiButton> list) { super(gui, button, list); } }
        public static class Post extends ActionPerformedEvent { public Post(GuiScreen gui, GuiButton button, List<GuiButton> list) { super(gui, button, list); } }
    }

    public static class MouseInputEvent extends GuiScreenEvent {
        public MouseInputEvent(GuiScreen gui) { super(gui); }
        @Cancelable
        public static class Pre extends MouseInputEvent { public Pre(GuiScreen gui) { super(gui); } }
        public static class Post extends MouseInputEvent { public Post(GuiScreen gui) { super(gui); } }
    }

    public static class KeyboardInputEvent extends GuiScreenEvent {
        public KeyboardInputEvent(GuiScreen gui) { super(gui); }
        @Cancelable
        public static class Pre extends KeyboardInputEvent { public Pre(GuiScreen gui) { super(gui); } }
        public static class Post extends KeyboardInputEvent { public Post(GuiScreen gui) { super(gui); } }
    }
}
