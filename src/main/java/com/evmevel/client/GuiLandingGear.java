/*
 * Presents a two-page landing-gear dialog: buttons and the extension slider are laid out by
 * LandingGearDialog, and the receive-channel field shows only on page 1. Tab ids 100 and 101
 * switch pages by rebuilding. Mode, size, page and the last sent extension are kept in this
 * screen, seeded from the tile. Size and slider changes are sent to the server at once, while mode
 * and channels go out only on apply (id 90) or submit (id 3 or key 28), and submit also closes.
 * Each screen update checks the tile's configuration revision to pull in changes made elsewhere.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.network.MessageLandingGear;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.ui.LandingGearDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;

/** Tabbed configuration screen for landing gear: activation mode, size, extension length and channels. */
public final class GuiLandingGear extends GuiContainer {

    private final TileEntityLandingGear tile;
    private int mode;
    private int size;
    private int page;
    private GuiTextField channel;
    GuiSlider length;
    /**
     * Pixel length most recently sent or read from the tile; the slider callback compares against
     * it, so a snap to the same step sends nothing.
     */
    private int lastSentPixels;
    /**
     * Configuration revision of the tile that this screen has already applied.
     */
    private int seenRevision;

    public GuiLandingGear(TileEntityLandingGear tile) {
        super(new ContainerRedstoneChannel(tile));
        this.tile = tile;
        mode = tile.getMode();
        size = tile.getSize();
        lastSentPixels = tile.getExtensionPixels();
        seenRevision = tile.getConfigurationRevision();
        field_146999_f = 280;
        field_147000_g = 246;
    }

    @Override
    public void func_73866_w_() {
        String draft = channel == null ? ChannelFields.text(tile.getRedstoneChannels()) : channel.func_146179_b();
        // The height comes from the screen height before the base setup, which centres the dialog
        // with it.
        field_147000_g = LandingGearDialog.height(field_146295_m);
        super.func_73866_w_();
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        channel = new GuiTextField(1, field_146289_q, field_147003_i + 14, field_147009_r + 68, 252, 18);
        ChannelFields.configure(channel);
        channel.func_146180_a(draft);
        // The field exists on both pages but shows only on page 1, and it starts unfocused after
        // every rebuild.
        channel.func_146189_e(page == 1);
        channel.func_146195_b(false);
        for (LandingGearDialog.Control control : LandingGearDialog.controls(field_147003_i, field_147009_r, field_147000_g, page, mode,
                size, lastSentPixels, nonWheeled())) {
            GuiButton button;
            if (control.tab) button = new DialogTabButton(control.id, control.x, control.y, control.width,
                    control.height, control.label);
            else if (control.id == 0) button = new RedstoneActivationButton(control.id, control.x, control.y,
                    control.width, mode);
            else if (control.id == 2) {
                // The slider runs from 0 to 8 with one unit per eight pixels and starts at
                // lastSentPixels / 8; for example, 24 pixels starts it at 3.0.
                length = new GuiSlider(control.id, control.x, control.y, control.width, control.height, "", "",
                        0.0, 8.0, lastSentPixels / 8.0, false, true,
                        slider -> {
                            // Snap to steps of eight pixels and only send actual changes.
                            int pixels = slider.getValueInt() * 8;
                            // Resetting to the whole step keeps the knob on the value that was
                            // sent; when getValueInt gives 3, the knob sits at exactly 3.0 and 24
                            // pixels are sent.
                            slider.setValue(pixels / 8.0);
                            slider.field_146126_j = LandingGearDialog.lengthLabel(pixels);
                            if (pixels != lastSentPixels) {
                                lastSentPixels = pixels;
                                PacketHandler.INSTANCE.sendToServer(new MessageLandingGear(tile.func_174877_v(), pixels));
                            }
                        });
                // The first label comes from the layout, and after that the callback replaces the
                // slider's text on each move.
                length.field_146126_j = control.label; button = length;
            } else button = new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label);
            button.field_146124_l = control.enabled; button.field_146125_m = control.visible; field_146292_n.add(button);
        }
    }

    private boolean nonWheeled() {
        return tile.func_145838_q() instanceof BlockNonWheeledLandingGear;
    }

    private String sizeLabel() {
        return LandingGearDialog.sizeLabel(size, nonWheeled());
    }

    private void submit() {
        ChannelList value = ChannelFields.parse(channel);
        // Invalid channel text leaves the screen open and sends nothing.
        if (value == null) return;
        PacketHandler.INSTANCE.sendToServer(new MessageLandingGear(tile.func_174877_v(), mode, value.first(),
                length.getValueInt() * 8, size).withChannels(value));
        field_146297_k.field_71439_g.func_71053_j();
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Tab ids map directly to pages, 100 to 0 and 101 to 1. The rebuild keeps the typed
        // channel text through the draft.
        if (b.field_146127_k == 100 || b.field_146127_k == 101) { page = b.field_146127_k - 100; func_73866_w_(); return; }
        if (b.field_146127_k == 90) {
            // Apply sends the same full message as submit but keeps the screen open.
            ChannelList v = ChannelFields.parse(channel);
            if (v != null) PacketHandler.INSTANCE.sendToServer(
                    new MessageLandingGear(tile.func_174877_v(), mode, v.first(), length.getValueInt() * 8, size).withChannels(v));
            return;
        }
        if (b.field_146127_k == 0) {
            mode = GuiOptionCycle.next(mode, 3);
            // A mode change only updates the activation button in place and is not sent until
            // apply or submit.
            for (GuiButton button : field_146292_n) if (button.field_146127_k == 0) ((RedstoneActivationButton) button).setMode(mode);
        } else if (b.field_146127_k == 4) {
            // Non-wheeled gear flips between sizes 0 and 4, and any other value becomes 0. Wheeled
            // gear uses GuiOptionCycle.next with LandingGearDialog.wheelSizes() as the count.
            size = nonWheeled() ? (size == 0 ? 4 : 0) : GuiOptionCycle.next(size, LandingGearDialog.wheelSizes());
            for (GuiButton button : field_146292_n) if (button.field_146127_k == 4) button.field_146126_j = sizeLabel();
            // The size goes out at once, with mode -1 and channel 0 sent alongside the current
            // length and the new size.
            PacketHandler.INSTANCE.sendToServer(new MessageLandingGear(tile.func_174877_v(), -1, 0, length.getValueInt() * 8, size));
        } else if (b.field_146127_k == 3) submit();
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Key code 28 submits from either page. Other keys reach the field only on page 1, and any
        // key the field does not consume falls to the standard handling.
        if (key == 28) submit();
        else if (page != 1 || !channel.func_146201_a(c, key)) super.func_73869_a(c, key);
    }

    @Override protected void func_73864_a(int x, int y, int b) throws IOException {
        // Right-clicks on buttons 0 or 4 are handled by GuiOptionCycle and return here.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, b, this::func_146284_a, 0, 4)) return;
        super.func_73864_a(x, y, b);
        if (page == 1) channel.func_146192_a(x, y, b);
    }
    @Override public void func_73876_c() {
        super.func_73876_c(); channel.func_146178_a();
        // Pick up configuration changes made elsewhere unless the slider is being dragged.
        if (!length.dragging && seenRevision != tile.getConfigurationRevision()) {
            // Reloading also rewrites lastSentPixels so the slider callback does not send the
            // tile's value straight back. Mode and the channel text are left as the user set them.
            seenRevision = tile.getConfigurationRevision();
            lastSentPixels = tile.getExtensionPixels();
            size = tile.getSize();
            for (GuiButton button : field_146292_n) if (button.field_146127_k == 4) button.field_146126_j = sizeLabel();
            length.setValue(lastSentPixels / 8.0);
            length.field_146126_j = LandingGearDialog.lengthLabel(lastSentPixels);
        }
    }
    @Override public void func_146281_b() { super.func_146281_b(); Keyboard.enableRepeatEvents(false); }
    @Override protected void func_146976_a(float partial, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xEE171B23);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
    }
    @Override protected void func_146979_b(int mouseX, int mouseY) {
        // The block name is trimmed to 50 pixels less than the dialog width.
        field_146289_q.func_78276_b(field_146289_q.func_78269_a(new ItemStack(tile.func_145838_q()).func_82833_r(),
                field_146999_f - 50), 14, 12, 0xFFFFFF);
        if (page == 1) field_146289_q.func_78276_b("Receive channels", 14, 54, 0xDDDDDD);
        if (page == 1) field_146289_q.func_78276_b("On: extend with power; Off: without", 14, 132, 0xBBBBBB);
        if (page == 1) field_146289_q.func_78276_b("Manual: right-click to move", 14, 146, 0xBBBBBB);
    }
    @Override public void func_73863_a(int mouseX, int mouseY, float partial) {
        // Lighting is disabled after the container drawing so the text field is drawn unlit. The
        // field is drawn on every page, but it is only visible on page 1.
        func_146276_q_(); super.func_73863_a(mouseX, mouseY, partial); GlStateManager.func_179140_f(); channel.func_146194_f();
    }
}
