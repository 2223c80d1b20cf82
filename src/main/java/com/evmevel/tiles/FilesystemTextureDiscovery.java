/*
 * Builds a catalog of PNG textures found under a root directory, using only JDK types. scan
 * creates the root and, when it has no subdirectory, seeds an Example category with a generated
 * 16x16 sample. It then walks all PNG files in relative-path order and turns each decodable image
 * within MAX_DIMENSION into an Entry keyed by a CRC32-derived identifier of its slash-separated
 * relative path. Failures for a single file or for the whole root go to the warning consumer
 * instead of being thrown, so a partial catalog is still returned. Each added or replaced entry is
 * also pushed to an EntrySink with its list index.
 */
package com.evmevel.tiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Minecraft-free scanner for PNG textures below a texture directory.
 */
public final class FilesystemTextureDiscovery {
    /**
     * Largest accepted width or height; bigger images are skipped with a warning.
     */
    public static final int MAX_DIMENSION = 2048;
    /**
     * Slash-separated like every entry source, so the hide step can compare it directly.
     */
    public static final String SAMPLE = "Example/sample_panel.png";

    /**
     * Immutable record of one texture; source is the slash-separated path relative to the root and
     * category is its directory part.
     */
    public static final class Entry {
        public final int key;
        public final String id;
        public final String source;
        public final String category;
        public final String label;
        public final int width;
        public final int height;
        public final boolean hidden;

        private Entry(int key, String source, String category, String label,
                      int width, int height, boolean hidden) {
            this.key = key;
            // Hex of the key, e.g. key 0x40000001 gives "file_40000001"; because identifier always
            // sets bit 30, the hex part always has eight digits.
            id = "file_" + Integer.toHexString(key);
            this.source = source;
            this.category = category;
            this.label = label;
            this.width = width;
            this.height = height;
            this.hidden = hidden;
        }

        /**
         * Returns a copy with hidden set, since all fields are final.
         */
        private Entry hidden() {
            return new Entry(key, source, category, label, width, height, true);
        }
    }

    /**
     * Result of a scan; entries is wrapped read-only, in sorted relative-path order.
     */
    public static final class Catalog {
        public final Path root;
        public final List<Entry> entries;

        private Catalog(Path root, List<Entry> entries) {
            this.root = root;
            this.entries = Collections.unmodifiableList(entries);
        }

        /**
         * Resolves a source path against the root and normalizes it.
         */
        public Path file(String relative) {
            return root.resolve(relative).normalize();
        }
    }

    /** Stable one-way identity from a slash-normalized relative PNG path. */
    public static int identifier(String relative) {
        CRC32 crc = new CRC32();
        crc.update(relative.getBytes(StandardCharsets.UTF_8));
        // Keeps the low 30 CRC bits and forces bit 30, so every result is positive and lies in
        // 0x40000000..0x7FFFFFFF; different paths can still collide, which scan reports.
        return 0x40000000 | ((int) crc.getValue() & 0x3FFFFFFF);
    }

    /**
     * The evmevel.textureDirectory system property, when set, replaces the default; the absolute
     * normalized result matches the form scan compares walked paths against.
     */
    public static Path root(Path defaultRoot) {
        return Paths.get(System.getProperty("evmevel.textureDirectory",
                defaultRoot.toString())).toAbsolutePath().normalize();
    }

    public static Catalog discover(Path defaultRoot, Consumer<String> warning) {
        // Scans with a sink that ignores every update.
        return scan(root(defaultRoot), warning, (index, entry) -> { });
    }

    public static Catalog scan(Path root, Consumer<String> warning,
                               EntrySink publish) {
        List<Entry> entries = new ArrayList<>();
        try {
            // Creates the root on a first run so the listing below does not fail; an error here
            // goes to the outer catch and yields an empty catalog.
            Files.createDirectories(root);
            boolean categoryExists;
            try (Stream<Path> children = Files.list(root)) {
                // Only direct children are checked, so loose PNGs in the root do not count as a
                // category.
                categoryExists = children.anyMatch(Files::isDirectory);
            }
            // Seed an example category with a sample texture when the root has no
            // subdirectories.
            if (!categoryExists) {
                Path category = root.resolve("Example");
                Files.createDirectories(category);
                Path sample = category.resolve("sample_panel.png");
                if (!Files.exists(sample)) {
                    BufferedImage image = new BufferedImage(16, 16,
                            BufferedImage.TYPE_INT_ARGB);
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            // The left and top edges get one color, the right and bottom edges a
                            // second, and the inner 14x14 area a third; row or column 0 wins at
                            // the corners (0,15) and (15,0).
                            image.setRGB(x, y, x != 0 && y != 0
                                    ? x != 15 && y != 15 ? 0xFF323E50 : 0xFF151A22
                                    : 0xFF637389);
                        }
                    }
                    // Written only when absent, so an existing sample file is left as it is.
                    ImageIO.write(image, "PNG", sample.toFile());
                }
            }

            List<Path> files = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(root)) {
                // Extension matching ignores case, and the second filter keeps only paths whose
                // normalized absolute form stays under root.
                walk.filter(p -> Files.isRegularFile(p)
                        && p.getFileName().toString().toLowerCase(Locale.ROOT)
                        .endsWith(".png"))
                        .filter(p -> p.toAbsolutePath().normalize()
                                .startsWith(root))
                        .forEach(files::add);
            }
            // Sorting by relative path makes entry order, and which of two colliding files keeps
            // its id, independent of walk order.
            files.sort(Comparator.comparing(p -> root.relativize(p).toString()));

            Set<Integer> used = new HashSet<>();
            for (Path file : files) {
                try {
                    BufferedImage image = ImageIO.read(file.toFile());
                    // A null image from ImageIO or an oversize one becomes an IOException so the
                    // catch below logs and skips just this file.
                    if (image == null || image.getWidth() > MAX_DIMENSION
                            || image.getHeight() > MAX_DIMENSION)
                        throw new IOException("Expected a PNG no larger than " +
                                MAX_DIMENSION + " pixels per dimension");
                    // Separators become '/' so a file gets the same identifier and source on every
                    // platform.
                    String relative = root.relativize(file).toString()
                            .replace(File.separatorChar, '/');
                    int id = identifier(relative);
                    // On a collision the later file in sorted order is skipped and the earlier one
                    // keeps the id.
                    if (!used.add(id))
                        throw new IOException("Texture identifier collision; " +
                                "rename this file");
                    int slash = relative.lastIndexOf('/');
                    // Files directly under the root fall into "Filesystem"; nested files use their
                    // whole directory path, e.g. "Frame/metal/a.png" gives "Frame/metal".
                    String category = slash < 0 ? "Filesystem" :
                            relative.substring(0, slash);
                    String name = file.getFileName().toString();
                    // The label drops the four-character extension and turns underscores into
                    // spaces, e.g. "sample_panel.png" becomes "sample panel".
                    entries.add(new Entry(id, relative, category,
                            name.substring(0, name.length() - 4)
                                    .replace('_', ' '), image.getWidth(),
                            image.getHeight(), false));
                    // Published right after adding, so the index passed matches the entry's list
                    // position.
                    publish.update(entries.size() - 1,
                            entries.get(entries.size() - 1));
                } catch (IOException error) {
                    warning.accept("Skipping " + file + ": " +
                            error.getMessage());
                }
            }
            // The sample is hidden when it is the only entry of the Example category.
            long examples = entries.stream()
                    .filter(entry -> entry.category.equals("Example")).count();
            // Hiding happens only when Example holds exactly one entry and that entry is the
            // sample; the sink then gets the hidden copy at the same index.
            if (examples == 1)
                for (int i = 0; i < entries.size(); i++)
                    if (entries.get(i).source.equals(SAMPLE)) {
                        entries.set(i, entries.get(i).hidden());
                        publish.update(i, entries.get(i));
                    }
        } catch (IOException error) {
            // Root-level failures end the scan but keep the entries found so far.
            warning.accept("Could not initialize filesystem textures at " + root +
                    ": " + error.getMessage());
        }
        return new Catalog(root, entries);
    }

    /**
     * Called once per added entry and again when an entry is replaced by its hidden copy.
     */
    public interface EntrySink {
        void update(int index, Entry entry);
    }

    private FilesystemTextureDiscovery() { }
}
