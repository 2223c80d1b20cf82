// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; plays nothing.
package net.minecraft.client.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

/** Sound files by location; no decoder exists here, so file streams fail. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.failedFuture(new java.io.FileNotFoundException("No audio decoder for " + location));
    }
}
