// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; plays nothing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

/** Keeps the sounds that are playing (nothing is heard): play adds, stop removes, tick runs tickable ones and drops stopped ones. */
public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> active = new ArrayList<>();
    private final SoundBufferLibrary buffers = new SoundBufferLibrary();

    public void register(WeighedSoundEvents events) {
        registry.put(events.getResourceLocation(), events);
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return registry.get(location);
    }

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        sound.resolve(this);
        if (!active.contains(sound)) active.add(sound);
    }

    public void queueTickingSound(TickableSoundInstance sound) {
        play(sound);
    }

    /**
     * The delay is ignored and the sound starts at once, while Minecraft's SoundManager holds it
     * back for that many ticks.
     */
    public void playDelayed(SoundInstance sound, int delay) {
        play(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop() {
        active.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) active.remove(sound);
            }
        }
    }

    public SoundBufferLibrary buffers() {
        return buffers;
    }
}
