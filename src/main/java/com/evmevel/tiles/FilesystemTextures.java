/*
 * Maps a PNG path inside the texture folder to its material choice by delegating to
 * FilesystemTextureDiscovery.
 */
package com.evmevel.tiles;

/** Choices of the artwork read from the texture folder on disk (the filesystem material range). */
public final class FilesystemTextures {
    private FilesystemTextures() {}

    /** The material choice of a PNG given by its slash-separated path inside the texture folder. */
    public static int identifier(String relative) {
        return FilesystemTextureDiscovery.identifier(relative);
    }
}
