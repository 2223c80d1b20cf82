// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.integrated;

import java.io.File;

/** The server that runs inside the client, on the host's one thread. */
public class IntegratedServer extends net.minecraft.server.MinecraftServer {
    private boolean isPublic;
    public boolean func_71344_c() { return isPublic; }
    public IntegratedServer(File savesDirectory, String folderName) { super(savesDirectory, folderName); }
    public IntegratedServer() { super(); }
    @Override public boolean func_71262_S() { return false; }
}
