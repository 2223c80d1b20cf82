/*
 * Shows a seat settings dialog whose buttons come from SeatDialogLayout and whose edits go
 * straight to the tile entity and then to the server. Each handled press changes the tile, sends
 * its full join and height state in one MessageConnectedSeat, and rebuilds the screen so the
 * button labels show the new values. Right-clicks on buttons 6 and 11 go through GuiOptionCycle.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerProgrammableChair;
import com.evmevel.network.MessageConnectedSeat;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityConnectedSeat;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.SeatDialogLayout;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.item.ItemStack;

/** Configuration screen for a connected seat: join toggle and seat height. */
public final class GuiConnectedSeat extends GuiContainer {

    private final TileEntityConnectedSeat tile;
    private DialogControl legs;

    public GuiConnectedSeat(TileEntityConnectedSeat tile) {
        super(new ContainerProgrammableChair(tile));
        this.tile = tile;
        // Width and height must be set before setup runs, because the container screen centres the
        // dialog from them when it computes the left and top origin.
        field_146999_f = 260;
        field_147000_g = 134;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // Clearing first makes every rebuild after a press replace the old buttons instead of
        // adding duplicates.
        field_146292_n.clear();
        for (DialogControl control : SeatDialogLayout.connected(field_147003_i, field_147009_r, tile.isJoin(),
                tile.getHeight(), "Done").controls()) {
            if (control.kind == DialogControl.Kind.BUTTON) {
                field_146292_n.add(new GuiButton(control.id, control.x, control.y, control.width, control.height,
                        control.label));
            } else {
                // The only non-button control is the text label drawn in the foreground layer.
                legs = control;
            }
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Id 10 only closes the screen and sends nothing, since every other press has already been
        // sent when it happened.
        if (button.field_146127_k == 10) {
            field_146297_k.func_147108_a(null);
            return;
        }
        if (button.field_146127_k == 6) {
            tile.setJoin(!tile.isJoin());
        } else {
            // Any id other than 10 and 6 changes the height through GuiOptionCycle.next with a
            // count of 3.
            tile.setHeight(GuiOptionCycle.next(tile.getHeight(), 3));
        }
        PacketHandler.INSTANCE.sendToServer(new MessageConnectedSeat(tile.func_174877_v(), tile.isJoin(), tile.getHeight()));
        func_73866_w_();
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xEE171B23);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(new ItemStack(tile.func_145838_q()).func_82833_r(), 14, 12, 0xFFFFFF);
        // Foreground drawing is offset to the dialog origin, so the label's absolute position is
        // converted back by subtracting it; for example, x 150 with a left origin of 100 draws at
        // 50.
        field_146289_q.func_78276_b(legs.label, legs.x - field_147003_i, legs.y - field_147009_r, 0xBBBBBB);
    }

    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        // A right-click that GuiOptionCycle handles returns here, so the normal click handling
        // does not also run.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a, 6, 11)) {
            return;
        }
        super.func_73864_a(x, y, button);
    }
}
