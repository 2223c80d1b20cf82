// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.CompoundDataFixer;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.relauncher.Side;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    /** Set by the host launcher: the running (integrated) server, and the server thread. */
    public static MinecraftServer server;
    public static Thread serverThread;
    private final CompoundDataFixer dataFixer = new CompoundDataFixer();

    public static FMLCommonHandler instance() { return INSTANCE; }

    public EventBus bus() { return MinecraftForge.EVENT_BUS; }
    /**
     * Always CLIENT in this stub, even on a dedicated server; Forge reports the physical side the
     * game runs on.
     */
    public Side getSide() { return Side.CLIENT; }
    /** SERVER on the server thread (or when no client runs), else CLIENT. */
    public Side getEffectiveSide() {
        Thread t = Thread.currentThread();
        return t == serverThread || t.getName().startsWith("Server thread") ? Side.SERVER : Side.CLIENT;
    }
    public MinecraftServer getMinecraftServerInstance() { return server; }
    public CompoundDataFixer getDataFixer() { return dataFixer; }
}
