// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.play.client.*;
import net.minecraft.network.play.server.*;

/**
 * Numbers a few PLAY packet classes per direction by list position, so ids differ from Minecraft's
 * protocol ids; other states register no packets, and lookups on them give null.
 */
public enum EnumConnectionState {
    HANDSHAKING(-1), PLAY(0), STATUS(1), LOGIN(2);
    private final int id;
    private final Map<EnumPacketDirection, List<Class<? extends Packet<?>>>> packets = new EnumMap<>(EnumPacketDirection.class);

    EnumConnectionState(int id) { this.id = id; }
    static {
        List<Class<? extends Packet<?>>> server = new ArrayList<>(), client = new ArrayList<>();
        client.add(CPacketPlayerTryUseItemOnBlock.class); client.add(CPacketHeldItemChange.class); client.add(CPacketEntityAction.class);
        client.add(CPacketPlayer.class); client.add(CPacketPlayer.Position.class); client.add(CPacketPlayer.PositionRotation.class);
        client.add(CPacketPlayer.Rotation.class); client.add(CPacketCustomPayload.class);
        server.add(SPacketBlockChange.class); server.add(SPacketChat.class); server.add(SPacketCustomPayload.class); server.add(SPacketEntityMetadata.class);
        server.add(SPacketEntityTeleport.class); server.add(SPacketHeldItemChange.class); server.add(SPacketSetSlot.class);
        server.add(SPacketUpdateTileEntity.class); server.add(SPacketWindowItems.class);
        PLAY.packets.put(EnumPacketDirection.SERVERBOUND, client);
        PLAY.packets.put(EnumPacketDirection.CLIENTBOUND, server);
    }
    public int func_150759_c() { return id; }
    public Integer func_179246_a(EnumPacketDirection direction, Packet<?> packet) {
        List<Class<? extends Packet<?>>> list = packets.get(direction);
        int i = list == null ? -1 : list.indexOf(packet.getClass());
        return i < 0 ? null : i;
    }
    public Packet<?> func_179244_a(EnumPacketDirection direction, int packetId) throws ReflectiveOperationException {
        List<Class<? extends Packet<?>>> list = packets.get(direction);
        return list == null || packetId < 0 || packetId >= list.size() ? null : list.get(packetId).getDeclaredConstructor().newInstance();
    }
    public static EnumConnectionState func_150752_a(Packet<?> packet) {
        for (EnumConnectionState state : values())
            for (List<Class<? extends Packet<?>>> list : state.packets.values()) if (list.contains(packet.getClass())) return state;
        return null;
    }
}
