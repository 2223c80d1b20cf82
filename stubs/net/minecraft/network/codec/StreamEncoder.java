// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.codec;

public interface StreamEncoder<O, T> { void encode(O buffer, T value); }
