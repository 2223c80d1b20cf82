/*
 * Armor texture picker: it previews the armor stack the player holds and lists the textures for
 * it. On a pick it validates the choice, writes it to the local stack and reports it to the server
 * with the window id. Setup takes the dialog size from ArmorDialog before the superclass positions
 * the screen, then builds the list and one done button.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerProgrammableArmor;
import com.evmevel.items.ItemProgrammableArmor;
import com.evmevel.network.MessageProgrammableArmor;
import com.evmevel.network.PacketHandler;
import com.evmevel.ui.ArmorDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;

/** Material picker for programmable armor. */
public final class GuiProgrammableArmor extends GuiMaterialPicker {
    private final ContainerProgrammableArmor armor;
    private HousingTextureList textures;
    /**
     * Rebuilt on every setup; drawing reads the caption and preview positions from it.
     */
    private ArmorDialog layout;

    public GuiProgrammableArmor(ContainerProgrammableArmor armor) {
        super(armor);
        this.armor = armor;
    }

    @Override protected HousingTextureList materialPicker() { return textures; }

    @Override
    public void func_73866_w_() {
        layout = new ArmorDialog(field_146294_l, field_146295_m);
        field_146999_f = layout.width; field_147000_g = layout.height;
        super.func_73866_w_();
        // Filled from the held stack and opened on its current texture; custom choices are routed
        // to select.
        textures = HousingTextureList.forArmor(armor.stack(field_146297_k.field_71439_g),
                layout.picker.x, layout.picker.y, layout.picker.width, ItemProgrammableArmor.texture(armor.stack(field_146297_k.field_71439_g)))
                .visibleRows(layout.rows)
                .custom(this::select);
        field_146292_n.add(ForgeDialogWidgets.button(layout.done));
    }

    void select(int choice) {
        // An invalid choice returns before anything changes, so neither the stack nor the server
        // is touched.
        if (!ItemProgrammableArmor.validTexture(armor.stack(field_146297_k.field_71439_g), choice)) return;
        // Written to the local stack first, so the preview drawn from that stack shows the new
        // texture at once.
        ItemProgrammableArmor.setTexture(armor.stack(field_146297_k.field_71439_g), choice);
        textures.setSelected(choice);
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableArmor(field_147002_h.field_75152_c, choice));
    }

    /**
     * Every button closes the screen whatever its id.
     */
    protected void func_146284_a(GuiButton button) { field_146297_k.field_71439_g.func_71053_j(); }

    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        // A click inside the picker is consumed even when it picks nothing; only a pick applies a
        // texture.
        if (textures.click(x, y, button)) {
            if (textures.picked()) select(textures.selected()); return;
        }
        super.func_73864_a(x, y, button);
    }

    protected void func_146976_a(float partial, int x, int y) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g,
                ArmorDialog.SHELL.body);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
        field_146289_q.func_78276_b(armor.stack(field_146297_k.field_71439_g).func_82833_r(),
                field_147003_i + ArmorDialog.SHELL.titleX, field_147009_r + ArmorDialog.SHELL.titleY, 0xffffff);
        field_146289_q.func_78276_b(layout.caption.label, layout.caption.x, layout.caption.y, 0xccddee);
        textures.draw(field_146289_q, x, y);
        // Item lighting and depth are enabled just for the preview render, and lighting is
        // switched off again afterwards.
        RenderHelper.func_74520_c(); GlStateManager.func_179126_j();
        field_146296_j.func_180450_b(armor.stack(field_146297_k.field_71439_g), layout.preview.x, layout.preview.y);
        RenderHelper.func_74518_a();
    }

    @Override public void func_73863_a(int x, int y, float partial) { func_146276_q_(); super.func_73863_a(x, y, partial); }
}
