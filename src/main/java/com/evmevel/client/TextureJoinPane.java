/*
 * Handles the texture-join button for any dialog whose tile implements TextureJoinOwner. Button id
 * 240 cycles the join direction by the step GuiOptionCycle.direction() gives, then sends the
 * result with the tile position to the server.
 */
package com.evmevel.client;

import com.evmevel.network.MessageTextureJoin;
import com.evmevel.network.PacketHandler;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.tileentity.TileEntity;

final class TextureJoinPane {
    static boolean action(GuiButton button, TileEntity tile) {
        if (button.field_146127_k == 240 && tile instanceof TextureJoinOwner) {
            TextureJoinOwner owner = (TextureJoinOwner) tile;
            TextureJoinSettings policy = owner.textureJoin()
                    .cycleDirection(GuiOptionCycle.direction());
            owner.setTextureJoin(policy);
            // The new policy is applied to the client tile before the server hears of it, so the
            // dialog shows the change at once.
            PacketHandler.INSTANCE.sendToServer(new MessageTextureJoin(tile.func_174877_v(), policy));
            // true means the click was consumed. Any other button, or a tile without join support,
            // returns false and changes nothing.
            return true;
        }
        return false;
    }

    private TextureJoinPane() {}
}
