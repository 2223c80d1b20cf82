// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.storage.ISaveHandler;

public class WorldServerMulti extends WorldServer {
    private final WorldServer delegate;
    public WorldServerMulti(MinecraftServer server, ISaveHandler saveHandler, int dimensionId, WorldServer delegate, Profiler profiler) {
        // This is a copy; vanilla's DerivedWorldInfo reads through to the delegate.
        super(server, saveHandler, new net.minecraft.world.storage.WorldInfo(delegate.func_72912_H()), dimensionId, profiler);
        this.delegate = delegate;
    }
}
