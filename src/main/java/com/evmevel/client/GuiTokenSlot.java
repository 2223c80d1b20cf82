/*
 * A client screen for editing a token-slot tile. The constructor copies the tile's behavior,
 * accepted credential, mount height, tilt and direction into local drafts. Each change sends all
 * of these drafts, plus the channel text, to the server as one MessageTokenSlot.
 * CredentialReaderDialog decides the panel size and the button set, and the screen rebuilds both
 * on every init and on every page switch. The screen rewrites button labels from the drafts on
 * every tick, so a label follows its value whether it was changed by a left click or a right
 * click.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.network.MessageTokenSlot;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.ui.CredentialReaderDialog;
import com.evmevel.vehicle.VehicleMounts;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.fml.client.config.GuiButtonExt;

import org.lwjgl.input.Keyboard;

public final class GuiTokenSlot extends GuiContainer {
    private final TileEntityTokenSlot tile;
    private int behavior;
    private int allowed;
    private int height;
    private int tilt;
    private int direction;
    private GuiTextField channels;
    /**
     * The current page. Buttons 100 and 101 set it to 0 or 1, and the credential picker only shows
     * and takes clicks on page 1.
     */
    private int page = 1;

    /**
     * Snapshots the tile's values once. Later edits change only these drafts, never the tile,
     * until the server applies a sent message.
     */
    public GuiTokenSlot(ContainerTokenSlot container) {
        super(container);
        tile = container.tile;
        behavior = tile.behavior;
        allowed = tile.effectiveAllowed();
        height = tile.getBaseHeight();
        tilt = tile.getBaseTilt();
        direction = tile.getTiltDirection();
        // Starting panel size only; init replaces it with the size the layout computes.
        field_146999_f = 308;
        field_147000_g = 160;
    }

    @Override
    public void func_73866_w_() {
        // On the first init the text comes from the tile's channels. On later rebuilds it keeps
        // whatever the existing field holds, so a page switch does not lose edits.
        String oldChannels = channels == null ? ChannelFields.text(tile.getRedstoneChannels())
                : channels.func_146179_b();
        // The panel size must be set before the superclass init, because that init centres the
        // panel using these two values.
        CredentialReaderDialog.Layout layout = new CredentialReaderDialog.Layout(field_146294_l, super.field_146295_m);
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_();

        // Turned back off when the screen closes.
        Keyboard.enableRepeatEvents(true);
        // Init runs again on resize and on page switches, so the old buttons are cleared first to
        // avoid duplicates.
        field_146292_n.clear();
        channels = new GuiTextField(2, field_146289_q, field_147003_i + 12, field_147009_r + 76, layout.fieldWidth, 18);
        ChannelFields.configure(channels);
        channels.func_146180_a(oldChannels);
        // The field is hidden and unfocused; its text only matters when save() validates it and
        // sends it.
        channels.func_146189_e(false);
        channels.func_146195_b(false);

        for (CredentialReaderDialog.Control control : layout.controls(page, standalone(), VehicleMounts.vehicleReader(tile),
                behavior, height, tilt, direction)) {
            // Tab controls use DialogTabButton, ids 5 and 6 (tilt and direction) use a plain
            // GuiButton, and every other control uses GuiButtonExt.
            GuiButton button = control.tab
                    ? new DialogTabButton(control.id, control.x, control.y, control.width, control.height, control.label)
                    : control.id == 5 || control.id == 6
                    ? new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label)
                    : new GuiButtonExt(control.id, control.x, control.y,
                    control.width, control.height, control.label);
            button.field_146124_l = control.enabled;
            field_146292_n.add(button);
        }
    }

    /**
     * Expose the unsaved drafts rather than the tile's stored values.
     */
    int behaviorDraft() {
        return behavior;
    }

    int acceptedCompany() {
        return allowed;
    }

    String companyLabel() {
        return CredentialFilterPicker.label(tile.chip(), allowed);
    }

    private boolean standalone() {
        return tile.func_145838_q() instanceof BlockTokenSlot;
    }

    /**
     * Maps button ids to draft values: 1 is behavior, 4 is height, 5 is tilt and 6 is direction.
     * Other ids keep their layout label.
     */
    private void labels() {
        for (GuiButton button : field_146292_n) {
            if (button.field_146127_k == 1)
                button.field_146126_j = TileEntityTokenSlot.behaviorName(behavior);
            if (button.field_146127_k == 4)
                button.field_146126_j = CredentialReaderDialog.heightLabel(height);
            if (button.field_146127_k == 5)
                button.field_146126_j = CredentialReaderDialog.tiltLabel(tilt);
            if (button.field_146127_k == 6)
                button.field_146126_j = CredentialReaderDialog.directionLabel(direction);
        }
    }

    private void save() {
        // A null parse marks the channel text as invalid. The field is tinted red and nothing is
        // sent, so the drafts stay local until the text parses again.
        if (ChannelList.parse(channels.func_146179_b()) == null) {
            channels.func_146193_g(0xFF7777);
            return;
        }
        channels.func_146193_g(0xFFFFFF);
        // Sends the window id, every draft and the raw channel text together. The mount values are
        // attached through withMount.
        PacketHandler.INSTANCE.sendToServer(new MessageTokenSlot(field_147002_h.field_75152_c, behavior,
                false, allowed, channels.func_146179_b()).withMount(standalone(), height, tilt, direction));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 100 || button.field_146127_k == 101) {
            // Maps tab ids to page numbers, for example 101 - 100 = page 1. The rebuild then lays
            // out that page's controls.
            page = button.field_146127_k - 100;
            func_73866_w_();
            return;
        }
        // Id 90 saves without changing anything; id 3 closes the screen without saving.
        if (button.field_146127_k == 90) {
            save();
            return;
        }
        if (button.field_146127_k == 3) {
            field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // Ids 4, 5 and 6 step their value through GuiOptionCycle.next with four options. Any other
        // id, including 1, steps behavior the same way.
        if (button.field_146127_k == 4)
            height = GuiOptionCycle.next(height, 4);
        else if (button.field_146127_k == 5)
            tilt = GuiOptionCycle.next(tilt, 4);
        else if (button.field_146127_k == 6)
            direction = GuiOptionCycle.next(direction, 4);
        else
            behavior = GuiOptionCycle.next(behavior, 4);
        // Each cycle is sent at once, and labels() is run straight away instead of waiting for the
        // next tick.
        save();
        labels();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Keys only go to the superclass, so the channel field receives no typed input here.
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // A right click on ids 1, 4, 5 or 6 is handed to GuiOptionCycle, which calls back into
        // actionPerformed. A true result consumes the click.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, mouseButton,
                this::func_146284_a, 1, 4, 5, 6))
            return;
        if (page == 1 && CredentialFilterPicker.click(this, mouseX, mouseY, mouseButton,
                field_147003_i + 12, field_147009_r + 82, tile.chip(), allowed, value -> {
            allowed = value;
            save();
        }))
            return;
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    public void func_73876_c() {
        // Advances the field's cursor blink, then refreshes the labels.
        channels.func_146178_a();
        labels();
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + field_147000_g, 0xFF19232C);
        // A 28-pixel header band drawn over the full-panel fill; the logo sits in it.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + 28, 0xFF304858);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 28);
        if (page == 1)
            CredentialFilterPicker.draw(field_146297_k, field_146289_q, field_147003_i + 12,
                    field_147009_r + 82, tile.chip(), allowed);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(tile.func_145748_c_().func_150260_c(), 12, 10, 0xFFFFFF);
        if (page == 1)
            field_146289_q.func_78276_b("Accepted credential", 12, 68, 0xDAE8F0);
        // The vehicle note only appears on page 0 for vehicle readers. It is wrapped to the panel
        // width minus the 12-pixel margin on each side.
        if (page == 0 && VehicleMounts.vehicleReader(tile))
            field_146289_q.func_78279_b("Vehicle access requires the card to stay inserted.",
                    12, 144, field_146999_f - 24, 0xAABBCC);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // Lighting and depth testing are turned off so the channel field draws flat on top of the
        // container, before the tooltips.
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        channels.func_146194_f();
        func_191948_b(mouseX, mouseY);
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
