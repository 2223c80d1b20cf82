// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play;

import net.minecraft.network.INetHandler;
import net.minecraft.network.play.client.*;

/**
 * Server callbacks that client packets dispatch to; only nine, where Minecraft's interface
 * declares many more.
 */
public interface INetHandlerPlayServer extends INetHandler {
    void processTryUseItemOnBlock(CPacketPlayerTryUseItemOnBlock packet);
    void processPlayerDigging(CPacketPlayerDigging packet);
    void processHeldItemChange(CPacketHeldItemChange packet);
    void processEntityAction(CPacketEntityAction packet);
    void processPlayer(CPacketPlayer packet);
    void processCustomPayload(CPacketCustomPayload packet);
    void processEnchantItem(CPacketEnchantItem packet);
    void processCloseWindow(CPacketCloseWindow packet);
    void processClickWindow(CPacketClickWindow packet);
}
