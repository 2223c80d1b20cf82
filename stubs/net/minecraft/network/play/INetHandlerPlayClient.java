// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play;

import net.minecraft.network.INetHandler;
import net.minecraft.network.play.server.*;

/** What the client side does with each server packet; a handler overrides the ones it handles. */
public interface INetHandlerPlayClient extends INetHandler {
    /**
     * Each method here defaults to doing nothing, so an unhandled packet is dropped; the game's
     * interface declares them all abstract.
     */
    default void handleBlockChange(SPacketBlockChange packet) { }
    default void handleChat(SPacketChat packet) { }
    default void handleChunkData(SPacketChunkData packet) { }
    default void handleCustomPayload(SPacketCustomPayload packet) { }
    default void handleEntityMetadata(SPacketEntityMetadata packet) { }
    default void handleEntityTeleport(SPacketEntityTeleport packet) { }
    default void handleHeldItemChange(SPacketHeldItemChange packet) { }
    default void handleSetSlot(SPacketSetSlot packet) { }
    default void handleUpdateTileEntity(SPacketUpdateTileEntity packet) { }
    default void handleWindowItems(SPacketWindowItems packet) { }
    default void handleSpawnObject(SPacketSpawnObject packet) { }
    default void handleDestroyEntities(SPacketDestroyEntities packet) { }
    default void handleSetPassengers(SPacketSetPassengers packet) { }
}
