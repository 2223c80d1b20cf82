// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload { Type<? extends CustomPacketPayload> type(); record Type<T extends CustomPacketPayload>(net.minecraft.resources.ResourceLocation id) {} }
