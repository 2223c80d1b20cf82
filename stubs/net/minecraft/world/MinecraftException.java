// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

public class MinecraftException extends Exception {
    public MinecraftException(String msg) { super(msg); }
}
