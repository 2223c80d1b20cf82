/*
 * Keeps autopilot state as a compound under "RackAutopilot" inside a module item's tag. The state
 * getter hands out a copy, or the defaults of a fresh autopilot tile, and the setter stores a copy
 * back by replacing the whole item tag. Because of this, configure, placed and signal all follow
 * the same read, edit and write-back order, and an edit shows on the item only after that write.
 * Settings are type-checked before they are read, and legacy migration stores a backup before the
 * parsed state.
 */
package com.evmevel.rack;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityAutopilot;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Autopilot state stored directly in a module item's tag. */
public final class ModuleAutopilotData {
    public static final String LEGACY = "LegacyAutopilotData";

    private ModuleAutopilotData() {}

    /**
     * Returns a copy, so callers can edit it without touching the item; if the key is absent or
     * not a compound (type 10), the defaults written by a new autopilot tile are returned instead.
     */
    public static NBTTagCompound state(ItemStack module) {
        if (module.func_77942_o() && module.func_77978_p().func_150297_b("RackAutopilot", 10))
            return module.func_77978_p().func_74775_l("RackAutopilot").func_74737_b();
        return new TileEntityAutopilot().writeAutopilotData(new NBTTagCompound());
    }

    public static void state(ItemStack module, NBTTagCompound state) {
        // Copies the current tag rather than editing it, then sets the copy as the item's tag, so
        // keys other than "RackAutopilot" are kept.
        NBTTagCompound data = module.func_77942_o() ? module.func_77978_p().func_74737_b()
                : new NBTTagCompound();
        data.func_74782_a("RackAutopilot", state.func_74737_b());
        module.func_77982_d(data);
    }

    public static AutopilotModuleSettings settings(ItemStack module) {
        // A "RackAutopilot" entry of the wrong type throws here, whereas state() alone would
        // quietly return defaults.
        if (module.func_77942_o() && module.func_77978_p().func_74764_b("RackAutopilot")
                && !module.func_77978_p().func_150297_b("RackAutopilot", 10))
            throw new IllegalArgumentException("Invalid module navigation data");
        NBTTagCompound data = state(module);
        // Type 3 is int, 11 is int array and 8 is string; a present key of another type throws
        // instead of being read as 0 or empty.
        for (String key : new String[] {"AutopilotTrigger", "RouteMarkerMeta"})
            if (data.func_74764_b(key) && !data.func_150297_b(key, 3))
                throw new IllegalArgumentException("Invalid module setting type");
        if ((data.func_74764_b("RedstoneChannels") && !data.func_150297_b("RedstoneChannels", 11))
                || (data.func_74764_b("RouteMarker") && !data.func_150297_b("RouteMarker", 8)))
            throw new IllegalArgumentException("Invalid module setting type");
        // A missing trigger defaults to 1, a missing marker to "minecraft:concrete", and missing
        // metadata reads as 0.
        return new AutopilotModuleSettings(ChannelData.read(data, 0),
                data.func_74764_b("AutopilotTrigger") ? data.func_74762_e("AutopilotTrigger") : 1,
                data.func_74764_b("RouteMarker") ? data.func_74779_i("RouteMarker")
                        : "minecraft:concrete",
                data.func_74762_e("RouteMarkerMeta"));
    }

    public static void configure(ItemStack module, AutopilotModuleSettings settings) {
        NBTTagCompound data = state(module);
        ChannelData.write(data, settings.channels);
        data.func_74768_a("AutopilotTrigger", settings.activation);
        data.func_74778_a("RouteMarker", settings.marker);
        data.func_74768_a("RouteMarkerMeta", settings.markerMetadata);
        // Any reconfiguration also switches the autopilot off.
        data.func_74757_a("AutopilotEnabled", false);
        data.func_74778_a("AutopilotStatus", "Off");
        state(module, data);
    }

    /**
     * Resets run-time state (disabled, signal low, status Off, departure time 0) and drops the
     * departure keys, while leaving the configured settings alone.
     */
    public static void placed(ItemStack module) {
        NBTTagCompound data = state(module);
        data.func_74757_a("AutopilotEnabled", false);
        data.func_74757_a("AutopilotHigh", false);
        data.func_74778_a("AutopilotStatus", "Off");
        data.func_74772_a("AutopilotDepartureAt", 0L);
        for (String key : new String[] {"AutopilotDepartureSeat",
                "AutopilotDepartureOwnerMost", "AutopilotDepartureOwnerLeast",
                "AutopilotDepartureWaypoint"}) data.func_82580_o(key);
        state(module, data);
    }

    /** Keeps a backup of the legacy tag, then migrates its state into the module. */
    public static void legacy(ItemStack module, NBTTagCompound original) {
        // The backup is attached first, and state(module, ...) then copies this updated tag, so
        // the backup survives next to the migrated state.
        NBTTagCompound data = module.func_77942_o() ? module.func_77978_p().func_74737_b()
                : new NBTTagCompound();
        data.func_74782_a(LEGACY, LegacyAutopilotData.moduleBackup(original));
        module.func_77982_d(data);
        TileEntityAutopilot parsed = new TileEntityAutopilot();
        parsed.readAutopilotData(TransmitterSlots.normalize(original));
        state(module, parsed.writeAutopilotData(new NBTTagCompound()));
    }

    public static boolean powered(NBTTagCompound data, boolean high) {
        // Uses the same default trigger of 1 as settings().
        int trigger = data.func_74764_b("AutopilotTrigger") ? data.func_74762_e("AutopilotTrigger") : 1;
        return AutopilotModuleSettings.powered(trigger, high);
    }

    public static boolean signal(ItemStack module, boolean high) {
        NBTTagCompound data = state(module);
        // The power state before the change comes from the stored flag, and a repeated level
        // returns false without a write; only an unpowered-to-powered edge enables the route, and
        // losing power does not disable it.
        boolean before = powered(data, data.func_74767_n("AutopilotHigh"));
        if (data.func_74767_n("AutopilotHigh") == high) return false;
        data.func_74757_a("AutopilotHigh", high);
        if (!before && powered(data, high)) {
            data.func_74757_a("AutopilotEnabled", true);
            data.func_74778_a("AutopilotStatus", "Following route");
        }
        state(module, data);
        return true;
    }
}
