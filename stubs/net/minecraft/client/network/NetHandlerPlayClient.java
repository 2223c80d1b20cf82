// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.network;

import java.util.function.Consumer;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;

// The client end of the connection: packets sent go to the sink the launcher installs (its server side).
public class NetHandlerPlayClient {
    private NetworkManager netManager;

    /**
     * Until a sink is set, sent packets are dropped; Minecraft's handler sends them over its
     * network manager.
     */
    private Consumer<Packet<?>> sink = p -> { };

    public NetHandlerPlayClient() {
    }

    public NetHandlerPlayClient(NetworkManager netManager, Consumer<Packet<?>> sink) {
        this.netManager = netManager;
        this.sink = sink;
    }

    // The launcher's hook: where sent packets go (the server side in the same process).
    public void setPacketSink(Consumer<Packet<?>> sink) {
        this.sink = sink;
    }

    public void func_147297_a(Packet<?> packet) {
        sink.accept(packet);
    }

    public NetworkManager func_147298_b() {
        return netManager;
    }

    // handleEntityTeleport: the stand-in moves nothing itself.
    public void func_147275_a(net.minecraft.network.play.server.SPacketEntityTeleport packet) {
    }
}
