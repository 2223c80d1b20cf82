// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

public class SoundEvent extends net.minecraftforge.registries.IForgeRegistryEntry.Impl<SoundEvent> {
    private final ResourceLocation soundName;
    public SoundEvent(ResourceLocation name) { this.soundName = name; }
    public ResourceLocation func_187503_a() { return soundName; }
}
