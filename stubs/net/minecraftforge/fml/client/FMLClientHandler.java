// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.client;

import net.minecraft.client.Minecraft;

public class FMLClientHandler {
    private static final FMLClientHandler INSTANCE = new FMLClientHandler();
    public static FMLClientHandler instance() { return INSTANCE; }
    public Minecraft getClient() { return Minecraft.func_71410_x(); }
    /** No OptiFine here. */
    public boolean hasOptifine() { return false; }
}
