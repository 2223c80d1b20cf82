// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlas;

/** Keeps the live particles: add() takes new ones, tick() ticks them and drops the dead. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /** The engine's own particle atlas, which the texture manager then knows by its location. */
    public ParticleEngine() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft != null) minecraft.getTextureManager().register(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    public void add(Particle particle) {
        // Joins the live list at once; the game queues new particles and takes them in on its next
        // tick.
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    public int count() {
        return particles.size();
    }

    public void clearParticles() {
        particles.clear();
    }
}
