// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.protocol;

/** A message between the two sides; T names the listener side that receives it. */
public interface Packet<T> {}
