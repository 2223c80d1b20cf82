/*
 * Checks FilesystemTextureDiscovery.scan on a temporary folder. Readable PNGs become entries,
 * while oversized or broken files are reported through the warning callback and skipped. An empty
 * folder yields one hidden sample entry. Each entry takes its category from its folder path, its
 * label from the file name and its key from identifier.
 */
package com.evmevel.tiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How PNGs in the texture folder become finishes (job 3). */
class FilesystemTextureDiscoveryRulesTest {
    /**
     * Writes a blank ARGB image of the given size as a PNG, creating any missing parent folders
     * first.
     */
    private static void png(Path file, int width, int height) throws Exception {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "PNG", file.toFile());
    }

    @Test
    void imagesBecomeEntriesAndTheRestIsSkipped(@TempDir Path root) throws Exception {
        png(root.resolve("plate.png"), 16, 16);
        // The upper-case .PNG extension is still picked up.
        png(root.resolve("Hull/Deck/steel_deck.PNG"), 300, 200);
        // 2049 pixels wide is over what the scan accepts, so this file is skipped with a warning.
        png(root.resolve("Hull/huge.png"), 2049, 1);
        Files.writeString(root.resolve("Hull/broken.png"), "not an image");
        List<String> warnings = new ArrayList<>();
        List<FilesystemTextureDiscovery.Entry> entries = FilesystemTextureDiscovery.scan(root, warnings::add, (i, e) -> { }).entries;
        // Two of the four files pass; huge.png and broken.png give the two warnings.
        assertEquals(2, entries.size());
        assertEquals(2, warnings.size());
        // The Hull/Deck image comes back before the root one.
        FilesystemTextureDiscovery.Entry deck = entries.get(0), plate = entries.get(1);
        assertEquals("Hull/Deck", deck.category);
        // Underscores become spaces and the extension is dropped.
        assertEquals("steel deck", deck.label);
        assertEquals(FilesystemTextureDiscovery.identifier("Hull/Deck/steel_deck.PNG"), deck.key);
        // A file in the root folder gets the category "Filesystem".
        assertEquals("Filesystem", plate.category);
        assertTrue(plate.key >= 0x40000000, "keys are positive and never zero");
        // A folder that already has images gets no Example folder created.
        assertTrue(Files.notExists(root.resolve("Example")));
    }

    @Test
    void anEmptyFolderGetsAHiddenSample(@TempDir Path root) {
        // With no images, scan adds one entry: the hidden SAMPLE.
        List<FilesystemTextureDiscovery.Entry> entries = FilesystemTextureDiscovery.scan(root, warning -> { }, (i, e) -> { }).entries;
        assertEquals(1, entries.size());
        assertEquals(FilesystemTextureDiscovery.SAMPLE, entries.get(0).source);
        assertTrue(entries.get(0).hidden);
    }
}
