/*
 * Places two programmable storages whose item lists use the old Count and Damage layout, and
 * compares how each one is saved back.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 32: vanilla items saved by 1.12 load as 1.21 stacks through the 1.12.2 item list and the data fixer. */
class PortOldWorldItemsJobsTest {
    /** A 1.12 storage with two vanilla items loads them as 1.21 stacks; an id 1.12 never had (barrel) is refused. */
    @Test
    void oldStorageLoadsVanillaItemsAndRefusesNewIds() throws Exception {
        String output = port("place programmable_storage 0 64 2 north {Items:[{Slot:0b,id:\"minecraft:iron_ingot\",Count:3b,Damage:0s},"
                        + "{Slot:5b,id:\"minecraft:redstone\",Count:12b,Damage:0s}]}", "show 0 64 2",
                "place programmable_storage 2 64 2 north {Items:[{Slot:0b,id:\"minecraft:barrel\",Count:1b,Damage:0s}]}", "show 2 64 2");
        // Known ids come back in the newer form: Count:3b becomes count:3 and Damage is dropped.
        // The barrel list is checked to come back exactly as written, still in the old layout.
        assertTrue(after(output, "show 0 64 2").contains("Items:[{count:3,Slot:0b,id:\"minecraft:iron_ingot\"},"
                + "{count:12,Slot:5b,id:\"minecraft:redstone\"}]"), output);
        assertTrue(after(output, "show 2 64 2").contains("Items:[{Slot:0b,id:\"minecraft:barrel\",Count:1b,Damage:0s}]"), output);
    }
}
