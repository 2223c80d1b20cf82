/*
 * Holds two public, reassignable static strategies for appliance activation and display, with
 * inert defaults: PRODUCT reports false and DISPLAY does nothing. display() reads DISPLAY at call
 * time, so a reassignment affects every later call.
 */
package com.evmevel.neoforge.appliances;

import net.minecraft.server.level.ServerPlayer;

/** Replaceable hooks for appliance product activation and display. */
public final class NativeApplianceHooks {
    private NativeApplianceHooks() {}
    @FunctionalInterface
    public interface Product {
        boolean activate(ServerPlayer player, NativeApplianceEntity appliance);
    }

    @FunctionalInterface
    public interface Display {
        void display(ServerPlayer player, NativeApplianceEntity appliance);
    }

    public static Product PRODUCT = (player, appliance) -> false;
    public static Display DISPLAY = (player, appliance) -> {};

    /** Runs the installed display hook. */
    public static void display(ServerPlayer player, NativeApplianceEntity appliance) {
        DISPLAY.display(player, appliance);
    }
}
