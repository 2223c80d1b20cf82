/*
 * Dialog tab with a single text field for the receive channels of the glass block at pos. Each
 * keystroke the field accepts is parsed, and a channel list that differs from the last one sent
 * goes to the server as a MessageGlassVehicleDisplay. open must run before click, key, update or
 * draw, since those use the field directly; close turns keyboard repeat off again.
 */
package com.evmevel.client;

import com.evmevel.network.MessageGlassVehicleDisplay;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.GlassNavigationDialog;

import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.input.Keyboard;

final class GlassNavigationSettingsPane
{
    static final int TAB = 274;

    private final BlockPos pos;
    private GuiTextField field;
    /**
     * The last channel list sent or opened with, used to avoid sending the same list twice.
     */
    private ChannelList sent;

    GlassNavigationSettingsPane(final BlockPos pos)
    {
        this.pos = pos;
    }

    void tabs(final ProgrammableDialogLayout layout, final List<GuiButton> buttons,
              final int glassTab, final int firstFrame, final int active)
    {
        for (final DialogControl tab : GlassNavigationDialog.tabs(
                layout.shared(), glassTab, firstFrame, active))
            buttons.add(ForgeDialogWidgets.button(tab));
    }

    /**
     * On the first open the field shows the current channels; reopening keeps the text already
     * typed in the old field, while sent is reset to current.
     */
    void open(final ProgrammableDialogLayout layout, final FontRenderer font, final ChannelList current)
    {
        Keyboard.enableRepeatEvents(true);
        final String draft = field == null ? ChannelFields.text(current) : field.func_146179_b();
        field = ForgeDialogWidgets.field(GlassNavigationDialog.field(layout.shared()),
                font, 768);
        ChannelFields.configure(field);
        field.func_146180_a(draft);
        sent = current;
    }

    void close()
    {
        // Calling close again, or before any open, does nothing.
        if (field == null) return;
        field = null;
        Keyboard.enableRepeatEvents(false);
    }

    boolean click(final int x, final int y, final int button)
    {
        return field.func_146192_a(x, y, button);
    }

    boolean key(final char value, final int key)
    {
        if (!field.func_146201_a(value, key)) return false;
        // Nothing is sent while parsing gives null or a list equal to the last one sent.
        final ChannelList channels = ChannelFields.parse(field);
        if (channels != null && !channels.equals(sent))
        {
            sent = channels;
            PacketHandler.INSTANCE.sendToServer(new MessageGlassVehicleDisplay(pos, channels));
        }
        return true;
    }

    void update()
    {
        field.func_146178_a();
    }

    void draw(final FontRenderer font)
    {
        // Draws the label 12 pixels above the field in white.
        font.func_78276_b("Receive channels", field.field_146209_f,
                field.field_146210_g - 12, 0xffffff);
        field.func_146194_f();
    }
}
