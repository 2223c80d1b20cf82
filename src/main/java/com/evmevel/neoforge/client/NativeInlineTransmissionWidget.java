/*
 * Inline editor for redstone transmission settings: a range slider, a local-redstone toggle and a
 * channel text field. Edits reach the `Sender` only through `flush`. `flush` runs when the slider
 * moves, when local is toggled, when the field loses focus, on clicks outside the field, on Enter
 * or Escape, and from `hide`. It sends only when the channels parse, and only if something changed
 * or an edit is pending. The host screen must add `controls()`, forward clicks and keys to
 * `mouseClicked` and `specialKey`, and call `renderLabels`.
 */
package com.evmevel.neoforge.client;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.ui.InlineTransmissionDialog;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class NativeInlineTransmissionWidget {
    @FunctionalInterface
    public interface Sender {
        void send(ChannelList channels, int range, boolean local);
    }

    private final Sender sender;
    private final EditBox channels;
    private final NativeIntegerSlider range;
    private final Button localButton;
    private final List<AbstractWidget> controls;
    /**
     * Last values sent, or the ones given at construction; `flush` compares against them to skip
     * repeat sends.
     */
    private ChannelList observed;
    /**
     * `index` points into `TransmissionSettings.RANGES`; `x` and `y` are kept by `layout` for
     * `renderLabels`.
     */
    private int observedRange, index, x, y;
    /**
     * `dirty` is set by text edits and the local toggle, so that those changes get sent even if
     * the channels and range match what was sent before.
     */
    private boolean local, dirty;
    private boolean localHidden;

    public NativeInlineTransmissionWidget(Font font, int x, int y, int width, ChannelList channels,
                                          int range, boolean local, Sender sender) {
        this.sender = sender;
        this.observed = channels;
        this.observedRange = range;
        this.local = local;
        this.index = index(range);
        this.channels = new EditBox(font, x + 100,
                y + InlineTransmissionDialog.channelY(false),
                width - 100, 18,
                Component.literal("Transmit channels")) {
            // Losing focus flushes, so leaving the field commits valid text.
            @Override
            public void setFocused(boolean focused) {
                boolean lost = isFocused() && !focused;
                super.setFocused(focused);
                if (lost) flush();
            }
        };
        this.channels.setMaxLength(768);
        // The filter allows only digits, commas and spaces; `ChannelList.parse` can still reject
        // the text.
        this.channels.setFilter(value -> value.matches("[0-9, ]*"));
        this.channels.setValue(channels.isEmpty() ? "" : channels.toString());
        // Each edit marks the field dirty and recolours it, but sending waits for `flush`.
        this.channels.setResponder(value -> {
            dirty = true;
            validate();
        });
        // The slider covers indices 0 to 6, and every change sends at once.
        this.range = new NativeIntegerSlider(x, y, width, 20,
                0, 6, index, selected -> Component.literal(
                        InlineTransmissionDialog.rangeLabel(selected)), selected -> {
            this.index = selected;
            flush();
        }).sourceForge();
        this.localButton = NativeDialogButton.builder(Component.empty(), ignored -> {
            this.local = !this.local;
            dirty = true;
            labelLocal();
            flush();
        }).bounds(x, y + 22,
                width, 20).build();
        labelLocal();
        this.controls = List.of(this.range, localButton, this.channels);
        layout(x, y, width);
    }

    /**
     * A range not found in `RANGES` falls back to index 2.
     */
    private static int index(int range) {
        for (int i = 0; i < TransmissionSettings.RANGES.length; i++)
            if (TransmissionSettings.RANGES[i] == range) return i;
        return 2;
    }

    public void hideLocal() {
        localHidden = true;
        localButton.visible = false;
        localButton.active = false;
        // The full width is recovered as the field width plus 100, undoing the `width - 100` set
        // in `layout`; the field also moves to the row without the toggle.
        layout(x, y, channels.getWidth() + 100);
    }

    private int channelRow() {
        return InlineTransmissionDialog.channelY(localHidden);
    }

    public void layout(int x, int y, int width) {
        this.x = x;
        this.y = y;
        range.setPosition(x, y);
        range.setWidth(width);
        localButton.setPosition(x, y + 22);
        localButton.setWidth(width);
        channels.setPosition(x + 100, y + channelRow());
        channels.setWidth(width - 100);
    }

    public List<AbstractWidget> controls() { return controls; }
    public EditBox channelField() { return channels; }
    public AbstractSliderButton rangeControl() { return range; }
    public Button localControl() { return localButton; }
    public int rangeIndex() { return index; }
    public boolean localRedstone() { return local; }

    private ChannelList validate() {
        ChannelList parsed = ChannelList.parse(channels.getValue());
        // Invalid text turns the field red and the method returns null.
        channels.setTextColor(parsed == null ? 0xFF7777 : 0xE0E0E0);
        return parsed;
    }

    /**
     * Returns false and sends nothing when the text does not parse. Otherwise it returns true,
     * sending only on a change: with channels "1,2", the same range and no pending edit, nothing
     * is sent.
     */
    public boolean flush() {
        ChannelList parsed = validate();
        if (parsed == null) return false;
        int selected = TransmissionSettings.RANGES[index];
        if (!dirty && parsed.equals(observed) && selected == observedRange) return true;
        sender.send(parsed, selected, local);
        observed = parsed;
        observedRange = selected;
        dirty = false;
        return true;
    }

    private void labelLocal() {
        localButton.setMessage(Component.literal(InlineTransmissionDialog.localLabel(local)));
    }

    public void hide() {
        flush();
        channels.setFocused(false);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left and right clicks both toggle local here and consume the click.
        if ((button == 0 || button == 1) && localButton.isMouseOver(mouseX, mouseY)) {
            localButton.playDownSound(Minecraft.getInstance().getSoundManager());
            localButton.onPress();
            channels.setFocused(false);
            return true;
        }
        // A left click on the slider returns without flushing; the slider's own change callback
        // sends the new value.
        if (button == 0 && range.isMouseOver(mouseX, mouseY)) return false;
        // Clicking outside the field commits it and drops focus, but still returns false so the
        // host handles the click.
        if (!channels.isMouseOver(mouseX, mouseY)) {
            flush();
            channels.setFocused(false);
        }
        return false;
    }

    public boolean specialKey(int key) {
        if (!channels.isFocused()) return false;
        // Enter, keypad Enter and Escape commit and unfocus the field. Escape returns false so the
        // host can still process it.
        if (key == 257 || key == 335 || key == 256) {
            flush();
            channels.setFocused(false);
            return key != 256;
        }
        return false;
    }

    public void renderLabels(GuiGraphics graphics, Font font) {
        renderLabels(graphics, font, "Transmit channels");
    }

    public void renderLabels(GuiGraphics graphics, Font font, String caption) {
        // The caption sits at the left edge, 5 pixels below the top of the channel field's row.
        graphics.drawString(font, caption, x,
                y + channelRow() + 5, 0xDAE8F0, false);
    }
}
