/*
 * A client screen for choosing a track's style. The style button cycles an index over
 * TrackDialog.styles() and sends only that index, under the "TrackStyle" key, to the server; the
 * done button closes the screen. The style button is enabled unless the gear tile is a controller
 * that is not fully deployed, and this is checked again on every tick. Each frame the screen shows
 * the track's status, or its error when one is set, in at most four wrapped lines.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.network.MessageModularGear;
import com.evmevel.network.PacketHandler;
import com.evmevel.ui.TrackDialog;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.nbt.NBTTagCompound;

public final class GuiTrack extends GuiContainer {
    private final ContainerModularGear container;
    private final TrackTile track;
    private int style;

    public GuiTrack(ContainerModularGear container) {
        super(container);
        // The screen only works for gear containers that carry a track; any other container is
        // rejected here.
        if (container.track == null) throw new IllegalArgumentException("Track dialog needs a Track");
        this.container = container;
        track = container.track;
        // The style is held as the enum's ordinal so it can be cycled and sent as an int.
        style = track.style().ordinal();
        field_146999_f = 280;
        field_147000_g = 146;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        field_146292_n.clear();
        // The style control must come first in this array, because labels() reads index 0 of the
        // button list as the style button.
        for (TrackDialog.Control control : new TrackDialog.Control[] {TrackDialog.style(field_147003_i,
                field_147009_r, style, styleEnabled()), TrackDialog.done(field_147003_i, field_147009_r)}) {
            GuiButton button = new GuiButton(control.id, control.x, control.y, control.width,
                    control.height, control.label);
            button.field_146124_l = control.enabled;
            field_146292_n.add(button);
        }
    }

    private boolean styleEnabled() {
        // A non-controller tile always allows style changes; a controller allows them only once
        // fully deployed.
        return !container.tile.isController() || container.tile.fullyDeployed();
    }

    private void labels() {
        ((GuiButton)field_146292_n.get(0)).field_146126_j = TrackDialog.styleLabel(style);
        ((GuiButton)field_146292_n.get(0)).field_146124_l = styleEnabled();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Id 4 closes the screen, and any id other than 0 is ignored.
        if (button.field_146127_k == 4) {
            field_146297_k.field_71439_g.func_71053_j(); return;
        }
        if (button.field_146127_k != 0) return;
        // Cycles over TrackDialog.styles() options and sends a compound holding only the new
        // style.
        style = GuiOptionCycle.next(style, TrackDialog.styles());
        NBTTagCompound settings = new NBTTagCompound();
        settings.func_74768_a("TrackStyle", style);
        PacketHandler.INSTANCE.sendToServer(new MessageModularGear(field_147002_h.field_75152_c, settings));
        labels();
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + field_147000_g, 0xFF19232C);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        DialogHeader.logo(0, 0, field_146999_f);
        field_146289_q.func_78276_b("Track", 12, 12, 0xFFFFFF);
        String failure = track.error();
        // An empty error string means there is no failure. In that case the status text is drawn
        // in grey-blue; otherwise the formatted failure is drawn in red.
        String status = failure.isEmpty() ? track.status() : TrackDialog.failed(failure);
        List<String> lines = field_146289_q.func_78271_c(status, 256);
        // Text is wrapped to 256 pixels and drawn 9 pixels apart starting at y 70, so at most four
        // lines land at 70, 79, 88 and 97.
        for (int i = 0; i < Math.min(4, lines.size()); i++)
            field_146289_q.func_78276_b(lines.get(i), 12, 70 + i * 9,
                    failure.isEmpty() ? 0xCDD7E4 : 0xFF8888);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        func_191948_b(mouseX, mouseY);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // A right click on the style button runs the same handler as a left click.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, mouseButton,
                this::func_146284_a, 0)) return;
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Refreshes the label and re-checks the enabled rule every tick, since the deployment
        // state can change while the screen is open.
        labels();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
