// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.protocol.game;

/** The client side's receiver of game packets. */
public interface ClientGamePacketListener {}
