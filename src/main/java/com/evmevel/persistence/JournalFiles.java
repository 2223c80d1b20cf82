package com.evmevel.persistence;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** File-system steps shared by the transaction journals. */
public final class JournalFiles {
    private JournalFiles() {
    }

    /**
     * Forces the directory entry changes (a rename or delete) to disk. A missing directory throws
     * NoSuchFileException; hosts that cannot open a directory for syncing skip it.
     */
    public static void syncDirectory(Path directory) throws IOException {
        if (directory == null) {
            return;
        }
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (NoSuchFileException missing) {
            throw missing;
        } catch (IOException | UnsupportedOperationException unsupported) {
            // Some file systems refuse to open or force a directory; the rename itself stands.
        }
    }
}
