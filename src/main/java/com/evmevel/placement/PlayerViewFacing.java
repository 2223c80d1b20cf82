package com.evmevel.placement;

/** Picks the block face that points back toward a player's view. */
public final class PlayerViewFacing {
    private PlayerViewFacing() {}

    /**
     * Views steeper than 45 degrees use either the top or bottom face;
     * shallower views use the opposite of the given horizontal facing.
     *
     * @param playerPitch the player view pitch, in degrees
     */
    public static int towardView(float playerPitch, int screenHorizontalFacing) {
        if (screenHorizontalFacing < 2 || screenHorizontalFacing > 5) {
            throw new IllegalArgumentException("Horizontal view facing required");
        }

        // A pitch of exactly 45 or -45 counts as shallow. XOR with 1 swaps the pairs 2/3 and 4/5.
        return playerPitch > 45 ? 1 : playerPitch < -45 ? 0 : screenHorizontalFacing ^ 1;
    }
}
