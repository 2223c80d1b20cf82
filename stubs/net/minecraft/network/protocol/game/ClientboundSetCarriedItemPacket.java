// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;
    public ClientboundSetCarriedItemPacket(int slot) { this.slot = slot; }
    public int getSlot() { return slot; }
}
