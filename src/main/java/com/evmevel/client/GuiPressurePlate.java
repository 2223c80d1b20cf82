/*
 * Pressure plate settings screen: it keeps local copies of the plate's output mode, entity
 * sensitivity, housing texture and channel text. It sends the whole set to the server in one
 * PlateMessage whenever one of them changes or the player leaves. Setup rebuilds every control
 * from the layout and the current page, and carries the texture list view and the typed channel
 * text across rebuilds. Page 0 shows the texture picker and page 1 shows a help line.
 */
package com.evmevel.client;

import com.evmevel.network.PacketHandler;
import com.evmevel.plate.PlateContainer;
import com.evmevel.plate.PlateMessage;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.PlateDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/**
 * Lets the player choose housing, channels, power mode, and entity sensitivity.
 */
public final class GuiPressurePlate extends GuiMaterialPicker {
    private final PlateContainer container;
    private HousingTextureList textures;
    private GuiTextField channels;
    /**
     * Seeded from the tile in the constructor and afterwards changed only by cycling here; the
     * server learns the new value through send.
     */
    private int mode;
    private int sensitivity;
    /**
     * Tab index set by buttons 100 and 101: 0 shows the texture picker, 1 the help text.
     */
    private int page;

    public GuiPressurePlate(PlateContainer container) {
        super(container);
        this.container = container;
        mode = container.tile.mode();
        sensitivity = container.tile.sensitivity();
    }

    /**
     * The base class gets the list only on page 0 and gets null while the help tab is open.
     */
    @Override protected HousingTextureList materialPicker() { return page == 0 ? textures : null; }

    @Override
    public void func_73866_w_() {
        // Read before the field is replaced below: the first setup takes the tile's channels,
        // later rebuilds take what the player typed, so switching tabs or resizing keeps unsent
        // edits.
        String draft = channels == null ? ChannelFields.text(container.tile.getRedstoneChannels())
                : channels.func_146179_b();
        com.evmevel.ui.ProgrammableDialogLayout layout = new com.evmevel.ui.ProgrammableDialogLayout(
                field_146294_l, field_146295_m);
        // Size is set before the superclass setup, which centres the screen from it; the button
        // list is then cleared so only the controls added below remain.
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_(); field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        // The first build selects the tile's stored texture; rebuilds keep the current selection,
        // and keepView carries over the old list's view.
        textures = HousingTextureList.forCategory("Trapdoors", layout.listX, field_147009_r + 62,
                layout.listWidth, textures == null ? container.tile.texture() : textures.selected())
                .visibleRows(PlateDialog.pickerRows(layout))
                .keepView(textures);
        channels = new GuiTextField(0, field_146289_q, layout.controlsX, field_147009_r + 49, 154, 18);
        ChannelFields.configure(channels);
        channels.func_146180_a(draft); channels.func_146189_e(false);
        // The controls depend on page, mode and sensitivity, which is why a tab change reruns
        // setup; tab labels are trimmed to the button width minus 4 pixels.
        for (PlateDialog.Control control : PlateDialog.controls(layout, page, mode, sensitivity)) {
            GuiButton button = control.tab
                    ? new DialogTabButton(control.id, control.x, control.y, control.width, control.height,
                            field_146289_q.func_78269_a(control.label, control.width - 4))
                    : new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label);
            button.field_146124_l = control.enabled; field_146292_n.add(button);
        }
    }

    private void send() {
        // When parse gives null nothing is sent, so unparsable channel text never replaces the
        // server's settings; otherwise the full state goes out with the container's window id.
        ChannelList list = ChannelFields.parse(channels);
        if (list != null) PacketHandler.INSTANCE.sendToServer(new PlateMessage(field_147002_h.field_75152_c,
                textures.selected(), mode, sensitivity, list.toString()));
    }

    protected void func_146284_a(GuiButton button) {
        switch (button.field_146127_k) {
        case 100:
        case 101:
            // Id 100 gives page 0 and id 101 gives page 1; setup then swaps the controls.
            page = button.field_146127_k - 100; func_73866_w_(); break;
        case 1:
            // The button is relabelled in place without a rebuild, then the new mode is sent.
            mode = GuiOptionCycle.next(mode, PlateDialog.modes());
            button.field_146126_j = PlateDialog.output(mode); send(); break;
        case 3:
            sensitivity = GuiOptionCycle.next(sensitivity, PlateDialog.sensitivities());
            button.field_146126_j = PlateDialog.sensitivity(sensitivity); send(); break;
        case 90: send(); break;
        // Sends, then closes the screen.
        case 2: send(); field_146297_k.field_71439_g.func_71053_j(); break;
        }
    }

    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        // Right clicks on buttons 1 and 3 go to GuiOptionCycle with this action handler as its
        // callback; once it reports the click handled, nothing else sees it.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a,
                1, 3)) return;
        // A click inside the picker is consumed even when it picks nothing; only an actual pick
        // sends.
        if (page == 0 && textures.click(x, y, button)) {
            if (textures.picked()) send(); return;
        }
        super.func_73864_a(x, y, button);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Escape (key code 1) or the inventory key sends before the superclass closes the screen
        // for those keys, so leaving saves the current state.
        if (key == 1 || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) send();
        super.func_73869_a(c, key);
    }

    @Override public void func_73876_c() { super.func_73876_c(); channels.func_146178_a(); }
    /**
     * Undoes the key repeat switched on in setup.
     */
    @Override public void func_146281_b() { Keyboard.enableRepeatEvents(false); super.func_146281_b(); }
    public boolean func_73868_f() { return false; }

    protected void func_146976_a(float partial, int x, int y) {
        // Fills the whole dialog, then a 24-pixel header band across its top.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, -15129812);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 24, -13612968);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
        if (page == 0) textures.draw(field_146289_q, x, y);
    }

    protected void func_146979_b(int x, int y) {
        field_146289_q.func_78276_b("Programmable Pressure Plate", 12, 8, 0xffffff);
        // Wrapped to the dialog width minus 24 pixels, starting 12 pixels in.
        if (page == 1) field_146289_q.func_78279_b("Wood: On/Off. Gold: full power at 15 entities. Iron: full power at 150.",
                12, 142, field_146999_f - 24, 0xc0c8d0);
    }

    @Override
    public void func_73863_a(int x, int y, float partial) {
        // Lighting and depth are switched off before and after the superclass draw, so the channel
        // field drawn last sits over the rest.
        GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
        func_146276_q_(); super.func_73863_a(x, y, partial);
        GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
        channels.func_146194_f();
    }
}
