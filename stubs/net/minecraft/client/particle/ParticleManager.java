// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

// Keeps the particles added to it; nothing is drawn.
public class ParticleManager {
    private final List<Particle> particles = new ArrayList<>();

    public void func_78873_a(Particle particle) {
        // Added at once; the game queues it first.
        particles.add(particle);
    }

    public void func_78868_a() {
        particles.removeIf(p -> {
            p.func_189213_a();
            return !p.func_187113_k();
        });
    }
}
