// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the host's translations call.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/** The en_us language: the lang files assets/NAMESPACE/lang/en_us.json of the class path's folders, read once. */
public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        // Only folders on the class path are read here, never jars; Minecraft's default language
        // loads just the vanilla en_us file as a class path resource.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path assets = Path.of(entry).resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                    JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()
                            .forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
