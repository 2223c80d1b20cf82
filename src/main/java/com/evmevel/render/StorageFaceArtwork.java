/*
 * Face 2 gets the front artwork, faces 1 and below the top, all others the side.
 */
package com.evmevel.render;

public final class StorageFaceArtwork {
    private StorageFaceArtwork() {}

    public static <T> T select(int face, T front, T side, T top) {
        return face == 2 ? front : face <= 1 ? top : side;
    }
}
