// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.codec;

public interface StreamDecoder<I, T> { T decode(I buffer); }
