// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

public class NetworkSystem {
    private final net.minecraft.server.MinecraftServer server;
    /**
     * Never filled here, unlike the game's endpoint list.
     */
    private final List<io.netty.channel.ChannelFuture> field_151274_e = new ArrayList<>();
    public NetworkSystem(net.minecraft.server.MinecraftServer server) { this.server = server; }
    public net.minecraft.server.MinecraftServer func_151267_d() { return server; }
}
