/*
 * Reads a bundled JSON manifest of canopy artwork once, when the class initializes, and exposes
 * its texture entries as an unmodifiable list. Loading throws if the resource is missing or
 * unreadable, or if its model and texture counts differ from the fixed values checked.
 */
package com.evmevel.neoforge.canopy;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Read-only manifest of the bundled canopy artwork textures. */
public final class NativeCanopyArtwork {
    public record Texture(String id, String original, int width, int height,
                          String sha256) {}
    private record Data(String sourceSha256, int models, List<Texture> textures) {}
    /**
     * Set during class initialization, so an exception from load surfaces as an initialization
     * error on the class's first use.
     */
    private static final Data DATA = load();

    private NativeCanopyArtwork() {}

    public static List<Texture> textures() {
        return DATA.textures;
    }

    private static Data load() {
        try (InputStream in = NativeCanopyArtwork.class.getResourceAsStream(
                "/assets/evmevel/data/canopy_artwork.json")) {
            if (in == null)
                throw new IllegalStateException("Missing native canopy artwork");
            Data data = new Gson().fromJson(new InputStreamReader(in,
                    StandardCharsets.UTF_8), Data.class);
            // A manifest whose model or texture count differs from these fixed values is rejected
            // outright rather than partly used.
            if (data.models != 39 || data.textures.size() != 7)
                throw new IllegalStateException("Native canopy artwork coverage");
            // List.copyOf makes the texture list unmodifiable and also rejects null entries.
            return new Data(data.sourceSha256, data.models,
                    List.copyOf(data.textures));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

}
