// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/** Edits the four lines of one side of a sign: typed characters and Backspace change the current line (stored into the sign at once), arrows and Enter move between lines. */
public abstract class AbstractSignEditScreen extends Screen {
    protected final SignBlockEntity sign;
    private SignText text;
    private final String[] messages;
    private final boolean isFrontText;
    private int line;

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        this(sign, isFrontText, filtered, Component.translatable("sign.edit"));
    }

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered, Component title) {
        super(title);
        this.sign = sign;
        this.isFrontText = isFrontText;
        this.text = sign.getText(isFrontText);
        this.messages = new String[4];
        for (int i = 0; i < 4; i++) messages[i] = text.getMessage(i, filtered).getString();
    }

    @Override
    protected void init() {
        // Only these keys act, and Backspace drops the line's last character; Minecraft's screen
        // keeps a cursor within the line and also handles left, right, Delete and clipboard keys.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onDone())
                .bounds(width / 2 - 100, height / 4 + 144, 200, 20).build());
    }

    /**
     * Only closes the screen; Minecraft's screen also sends the lines to the server when it is
     * removed, which never happens here.
     */
    private void onDone() {
        if (minecraft != null) minecraft.setScreen(null);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (character < ' ' || character == 127 || character == 167) return false;
        String next = messages[line] + character;
        if (font != null && font.width(next) > sign.getMaxTextLineWidth()) return true;
        setMessage(next);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        switch (key) {
            case 265 -> line = (line + 3) % 4;
            case 264, 257, 335 -> line = (line + 1) % 4;
            case 259 -> {
                if (!messages[line].isEmpty()) setMessage(messages[line].substring(0, messages[line].length() - 1));
            }
            default -> {
                return super.keyPressed(key, scan, modifiers);
            }
        }
        return true;
    }

    private void setMessage(String message) {
        messages[line] = message;
        text = text.setMessage(line, Component.literal(message));
        sign.setText(text, isFrontText);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        onDone();
    }
}
