/*
 * Lets the player edit a surface tile's on texture, off texture and texture layout, keeping local
 * copies of the three values taken from the tile. Each change updates the local copy, sends all
 * three values to the server with the container's window id, then reruns the init method to
 * rebuild the texture list and buttons from the new state. The active flag decides which texture
 * the list shows and which one a pick overwrites. Switching tabs rebuilds the dialog without
 * sending anything.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerSurface;
import com.evmevel.network.MessageProgrammableSurface;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.TurntableTextures;
import com.evmevel.ui.SurfaceDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;

/**
 * Dialog for choosing the on and off textures and the texture layout of a programmable surface.
 */
public final class GuiProgrammableSurface extends GuiMaterialPicker {
    private final TileEntityTurntableSurface tile;
    private String on;
    private String off;
    private int layout;
    /**
     * Starts false, so the dialog opens on the off texture.
     */
    private boolean active = false;
    private HousingTextureList textures;

    public GuiProgrammableSurface(ContainerSurface container) {
        super(container);
        this.tile = container.tile;
        this.on = tile.surfaceOn;
        this.off = tile.surfaceOff;
        this.layout = tile.textureLayout;
    }

    @Override
    protected HousingTextureList materialPicker() {
        return textures;
    }

    @Override
    public void func_73866_w_() {
        // This local shadows the layout field, which is why the control loop below reads
        // this.layout explicitly.
        ProgrammableDialogLayout layout = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_();
        field_146292_n.clear();

        // When keepView receives its argument, the field still holds the previous list (null on
        // the first init), because the field is replaced only after the new list is built.
        textures = new HousingTextureList(
                        layout.listX, field_147009_r + 54, layout.listWidth,
                        TurntableTextures.materialChoice(active ? on : off), 8)
                .visibleRows(layout.rows(true))
                .keepView(textures)
                .custom(this::choose);

        for (SurfaceDialog.Control control : SurfaceDialog.controls(layout.shared(), active, this.layout)) {
            GuiButton button = control.tab
                    ? new DialogTabButton(control.id, control.x, control.y, control.width, control.height, control.label)
                    : new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label);
            button.field_146124_l = control.enabled;
            field_146292_n.add(button);
        }
    }

    /**
     * Called both by the list's custom callback and by a click that picks an entry. The selection
     * goes to whichever texture the active tab shows.
     */
    void choose(int choice) {
        String selected = TurntableTextures.fromMaterialChoice(choice);
        if (active) on = selected; else off = selected;
        send();
        // Rebuilds so the list and controls show the new texture.
        func_73866_w_();
    }

    private void send() {
        // Always sends all three values, so changing one still resends the other two unchanged.
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableSurface(field_147002_h.field_75152_c, on, off, layout));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 2) {
            // Closes the screen through the player without sending anything.
            field_146297_k.field_71439_g.func_71053_j();
            return;
        } else if (button.field_146127_k == 90 || button.field_146127_k == 91) {
            // Tab 90 edits the on texture, tab 91 the off texture
            active = button.field_146127_k == 90;
            func_73866_w_();
            return;
        } else if (button.field_146127_k == 3) {
            textures.customInventory();
            return;
        }
        // Only button 1 changes synced state. Any other id returns here without sending or
        // rebuilding.
        if (button.field_146127_k == 1) layout = GuiOptionCycle.next(layout, 3);
        else return;
        send();
        func_73866_w_();
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // Tries the right-click option cycle for button 1 first, which routes through the same
        // action handler. A handled click stops here.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, mouseButton, this::func_146284_a, 1))
            return;
        // A click the list takes ends here even if nothing was picked.
        if (textures.click(mouseX, mouseY, mouseButton)) {
            if (textures.picked()) choose(textures.selected());
            return;
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    /**
     * Left empty because all drawing happens in the draw method below.
     */
    @Override
    protected void func_146976_a(float partial, int mouseX, int mouseY) {
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partial) {
        func_146276_q_();
        // Draws the dark panel, then a lighter 18-pixel header strip over its top, then the title.
        // Super is called last so the buttons draw above the list.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + field_147000_g, 0xFF101012);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f,
                field_147009_r + 18, 0xFF202028);
        field_146289_q.func_78276_b("Programmable Surface", field_147003_i + 8, field_147009_r + 5, 0xFFFFFFFF);
        textures.draw(field_146289_q, mouseX, mouseY);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 18);
        super.func_73863_a(mouseX, mouseY, partial);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
