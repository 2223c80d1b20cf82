// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; plays nothing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** The sounds of one sound event; getSound picks one at random by weight. */
public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final ResourceLocation location;
    private final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public ResourceLocation getResourceLocation() {
        return location;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getWeight() {
        int weight = 0;
        for (Sound sound : list) weight += sound.getWeight();
        return weight;
    }

    public Sound getSound(RandomSource random) {
        int total = getWeight();
        // An empty list or a total weight of zero gives null here, where Minecraft returns its
        // empty sound.
        if (list.isEmpty() || total <= 0) return null;
        int pick = random.nextInt(total);
        for (Sound sound : list) {
            pick -= sound.getWeight();
            if (pick < 0) return sound;
        }
        return list.get(list.size() - 1);
    }

    public void addSound(Sound sound) {
        list.add(sound);
    }
}
