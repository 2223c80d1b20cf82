// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.audio;

public class SoundHandler {
    private final SoundManager field_147694_f = new SoundManager();
}
