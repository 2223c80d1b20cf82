// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common.event;

import net.minecraft.server.MinecraftServer;

/** The server is made and about to load its worlds. */
public class FMLServerAboutToStartEvent extends FMLEvent {
    private final MinecraftServer server;
    public FMLServerAboutToStartEvent(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
}
