// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** One end of a connection in this process: each packet sent is handed to the receiver the host set (and kept in order). */
public class Connection {
    /**
     * Sends stop after disconnect; isMemoryConnection is always true, whereas Minecraft checks for
     * a local channel.
     */
    private Consumer<Packet<?>> receiver = p -> {};
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;

    public Connection() {}
    public Connection(Consumer<Packet<?>> receiver) { this.receiver = receiver; }
    public void setReceiver(Consumer<Packet<?>> receiver) { this.receiver = receiver; }
    public void send(Packet<?> packet) { if (!connected) return; sent.add(packet); receiver.accept(packet); }
    public List<Packet<?>> sentPackets() { return sent; }
    public boolean isConnected() { return connected; }
    public void disconnect() { connected = false; }
    public boolean isMemoryConnection() { return true; }
}
