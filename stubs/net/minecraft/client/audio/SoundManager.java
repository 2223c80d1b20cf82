// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.audio;

import paulscode.sound.SoundSystem;

// No audio device: the sound system accepts sources and plays nothing.
public class SoundManager {
    private SoundSystem field_148620_e = new SoundSystem();
    private boolean field_148617_f = true;
}
