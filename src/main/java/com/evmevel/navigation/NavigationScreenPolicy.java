/*
 * Combines two optional requirement flags, each with its matching condition, into one visibility
 * result.
 */
package com.evmevel.navigation;

public final class NavigationScreenPolicy {
    private NavigationScreenPolicy() {}
    public static boolean visible(boolean redstone, boolean security,
            boolean powered, boolean credential) {
        // A disabled flag always passes; an enabled one needs its condition, so security without
        // credential hides.
        return (!redstone || powered) && (!security || credential);
    }
}
