/*
 * Each test hands port() a scripted list of actions (placing blocks, using them, clicking dialog
 * buttons, typing into fields, ticking the world, showing a block or the entities) and checks the
 * printed text with after(), whose last argument picks which occurrence of that action to read
 * after. For example, after(output, "tick 40", 2) reads what follows the second tick 40. Every
 * assertion passes the whole output as its message, so a failure prints the full run. The tests
 * share no fields.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The port's jobs as the sweep of their recorded runs found them, played through the NeoForge launcher. */
class PortSweepJobsTest {
    /** Job 40: a hull with a cockpit and a programmable door assembles into a vehicle and parks back into blocks. */
    @Test
    void vehicleWithCockpitAndDoorAssemblesAndParks() throws Exception {
        List<String> actions = new ArrayList<>();
        // The glass floor covers x -3..3 and z -3..5, 63 blocks at y 62, and leaves y 63 empty
        // between it and the hull at y 64.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 5; z++) actions.add("place minecraft:glass " + x + " 62 " + z);
        actions.addAll(List.of("place vehicle_controller 0 64 2", "place programmable_block 1 64 2", "place programmable_block -1 64 2",
                "place cockpit 0 64 1", "place programmable_block 2 64 2", "place programmable_door 2 65 2",
                "use 0 64 2", "click 6", "tick 5", "click 7", "tick 40", "show 0 64 1",
                // the vehicle settles onto the floor; its controller cell opens the menu, which parks it as blocks
                "use-entity evmevel:ground_vehicle 0 0.5 0", "click -1", "tick 40", "show 0 63 1", "show 2 64 2"));
        String output = port(actions.toArray(String[]::new));
        // The first tick 40 follows the assembling clicks and the second follows the parking
        // click, so indexes 1 and 2 tell the two messages apart.
        assertTrue(after(output, "tick 40", 1).contains("action bar | Vehicle assembled"), output);
        assertTrue(after(output, "show 0 64 1", 1).contains("Block{minecraft:air}"), output);
        assertTrue(after(output, "tick 40", 2).contains("action bar | Vehicle parked"), output);
        // After parking, the cockpit placed at y 64 is found at y 63, and the door's lower half,
        // placed at y 65, is found at y 64: each block comes back one cell lower, where the
        // settled vehicle left it.
        assertTrue(after(output, "show 0 63 1", 1).contains("Block{evmevel:cockpit}[facing=north,upper=false,section=0]"), output);
        assertTrue(after(output, "show 2 64 2", 1).contains("Block{evmevel:programmable_door}[facing=south,half=lower"), output);
    }

    /**
     * Job 56: a barrel carried by the table opens on use; Restore is refused while an entity stands on the table, and once
     * the stand is knocked down the blocks come back.
     */
    @Test
    void turntableRestoresOnceTheTableIsClear() throws Exception {
        // The four surfaces at x 0..1, z 0..1 form the table; the programmable block at 0 65 0 is
        // what the first scan takes, and the barrel is used afterwards to show that a carried
        // container still opens.
        String output = port("place turntable_surface 0 64 0 down", "place turntable_surface 1 64 0 down",
                "place turntable_surface 0 64 1 down", "place turntable_surface 1 64 1 down", "place turntable_controller 0 64 -1",
                "place programmable_block 0 65 0", "place minecraft:barrel 1 65 1", "tick 2", "use 0 64 -1 north", "click 8", "tick 50",
                "close", "use 1 65 1 south", "close",
                "place minecraft:armor_stand 1 65 0", "use 0 64 -1 north", "click 9", "tick 50", "close", "show 0 65 0",
                "attack-entity minecraft:armor_stand", "use 0 64 -1 north", "click 9", "tick 50", "entities", "show 0 65 0");
        // The first show follows the Restore asked for with the stand on the table, so air there
        // means the refusal held; the second follows the stand's removal and finds the block back.
        assertTrue(after(output, "show 0 65 0", 1).contains("Block{minecraft:air}"), output);
        assertTrue(after(output, "use 1 65 1 south", 1).contains("opened ContainerScreen"), output);
        assertTrue(after(output, "attack-entity minecraft:armor_stand", 1).contains(", hurt, removed"), output);
        assertFalse(after(output, "entities", 1).contains("armor_stand"), output);
        assertTrue(after(output, "show 0 65 0", 2).contains("Block{evmevel:programmable_block}"), output);
    }

    /** Jobs 39 and 40: a scanned hull written to a vehicle chip; the copy controller builds it from that chip once its chest holds the parts. */
    @Test
    void copyControllerBuildsTheVehicleChipsDesign() throws Exception {
        // The scanned hull holds one vehicle controller, two programmable blocks and one pilot
        // seat; the chip written under the name Rover is then put into the mount beside the copy
        // controller at x 10.
        String output = port("place vehicle_controller 0 64 2", "place programmable_block 1 64 2", "place programmable_block -1 64 2",
                "place pilot_seat 0 64 1", "place data_chip_slot 0 64 3 north", "hold tab 98", "use 0 64 3", "hold minecraft:air",
                "use 0 64 2 east", "click 6", "tick 2", "type 4 Rover", "click 5", "close", "use 0 64 3 south",
                // the chip in a mount on the copy controller, a 3 x 3 output pad, the material chest behind it
                "place copy_controller 10 64 2", "place turntable_surface 9 64 2", "place data_chip_slot 10 64 3 north", "use 10 64 3",
                "place turntable_surface 11 64 2", "place turntable_surface 12 64 2", "place turntable_surface 13 64 2",
                "place turntable_surface 11 65 2", "place turntable_surface 12 65 2", "place turntable_surface 13 65 2",
                "place turntable_surface 11 66 2", "place turntable_surface 12 66 2", "place turntable_surface 13 66 2",
                "place minecraft:chest 10 64 1", "use 10 64 2 east", "click 7", "click 4", "click 3", "close", "show 10 64 2",
                "hold vehicle_controller 1 slot 5", "hold programmable_block 2 slot 6", "hold pilot_seat 1 slot 7", "use 10 64 1 north",
                "tick 1", "slot 59 shift", "slot 60 shift", "slot 61 shift", "close", "use 10 64 2 east", "click 3", "close", "tick 100",
                "show 12 64 4", "show 12 64 3");
        assertTrue(after(output, "click 5", 1).contains("| Wrote Vehicle Chip"), output);
        // The first start runs with the chest still empty, so the copy stops and reports the
        // controller as missing.
        assertTrue(after(output, "show 10 64 2", 1).contains("CopyError:\"Missing material: Vehicle Controller x 1\""), output);
        // Hotbar slots 5, 6 and 7 hold exactly the scanned parts (1 controller, 2 programmable
        // blocks, 1 pilot seat) and are shift-clicked into the chest as slots 59 to 61. After the
        // second start and 100 ticks the copy stands on the pad: the name shows at 12 64 4, and
        // the seat is one lower in z, just as it stood one lower in z than the controller in the
        // scan.
        assertTrue(after(output, "show 12 64 4", 1).contains("VehicleName:\"Rover\""), output);
        assertTrue(after(output, "show 12 64 3", 1).contains("Block{evmevel:pilot_seat}"), output);
    }

    /**
     * Job 40: a rider who leaves the game takes the vehicle along and comes back with it; the vehicle, read anew, takes
     * no rider until its own admission has run, then carries the player again, who kept the inventory and leaves it by sneaking.
     */
    @Test
    void vehicleComesBackWithTheRiderWhoLeftAndJoinedAgain() throws Exception {
        List<String> actions = new ArrayList<>();
        // The 5 by 15 glass floor (x -2..2, z -2..12) gives the vehicle room to be driven forward
        // after the relog.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 12; z++) actions.add("place minecraft:glass " + x + " 62 " + z);
        actions.addAll(List.of("place vehicle_controller 0 64 2", "place programmable_block 1 64 2", "place programmable_block -1 64 2",
                "place pilot_seat 0 64 3", "use 0 64 2 north", "click 6", "tick 5", "click 7", "tick 40",
                "use-entity evmevel:ground_vehicle", "hold configurizer slot 3", "tick 5", "relog", "entities", "tick 5",
                "use-entity evmevel:ground_vehicle 0 0.5 1", "keys forward", "tick 20", "keys", "entities", "player",
                // sneaking leaves the taxi
                "sneak on", "tick 2", "sneak off", "entities"));
        String output = port(actions.toArray(String[]::new));
        // The first listing comes right after the relog: the vehicle is back at its parked spot
        // and nobody rides it yet.
        String back = after(output, "entities", 1);
        assertTrue(back.contains("evmevel:ground_vehicle at 0.50 63.00 2.50") && !back.contains("riding"), output);
        // The second listing follows boarding and 20 ticks on the forward key, so the player rides
        // and the vehicle has left that spot.
        String driven = after(output, "entities", 2);
        assertTrue(driven.contains("riding") && !driven.contains("evmevel:ground_vehicle at 0.50 63.00 2.50"), output);
        // The configurizer was put in slot 3 before the relog, so finding it there afterwards
        // shows the inventory was kept.
        assertTrue(after(output, "player", 1).contains("slot 3: 1 evmevel:configurizer"), output);
        assertFalse(after(output, "entities", 3).contains("riding"), output);
    }

    /** Job 11: a transmitter block sends the signal in front of it (its port) on its channel, and nothing from behind. */
    @Test
    void transmitterBlockSendsItsPortsSignal() throws Exception {
        // Both blocks are set to channel 5 through their dialogs; the first redstone block goes at
        // z 1 and the second at z 3 of the transmitter at 0 64 2.
        String output = port("place redstone_transmitter_block 0 64 2", "place redstone_receiver_block 2 64 2",
                "use 2 64 2", "click 1", "type 0 5", "click -1", "use 0 64 2", "click 1", "type 4 5", "click 3", "click -1",
                "place minecraft:redstone_block 0 64 1", "tick 2", "show 2 64 2", "place minecraft:redstone_block 0 64 3", "tick 2",
                "show 2 64 2");
        // With power only on the z 1 side the receiver reads 0, so that side is not the port.
        assertTrue(after(output, "show 2 64 2", 1).contains("WirelessReceived:0,"), output);
        // The z 1 block is still in place when the z 3 block arrives, so the 15 can only come from
        // the z 3 side.
        assertTrue(after(output, "show 2 64 2", 2).contains("WirelessReceived:15,"), output);
    }

    /** Job 37: a formed navigation computer cycles its activity on use; the configurizer opens its drive dialog, which saves. */
    @Test
    void navigationComputerCyclesActivityAndSavesItsDriveSettings() throws Exception {
        // The core, with two programmable blocks stacked on it, is used before and after 100
        // ticks; the configurizer then opens the drive dialog, whose saved values are read back
        // from the block.
        String output = port("place paladyne_navigation_core 0 64 2", "place programmable_block 0 65 2",
                "place programmable_block 0 66 2", "use 0 64 2", "tick 100", "use 0 64 2", "hold configurizer", "use 0 64 2",
                "click 5", "click 4", "close", "show 0 64 2");
        // Index 2 picks the second bare-handed use, after the 100 ticks, and not the third use,
        // which is made with the configurizer.
        assertTrue(after(output, "use 0 64 2", 2).contains("action bar | Activity Computing"), output);
        assertTrue(after(output, "show 0 64 2", 1).contains("Speed:2,Inverted:0b,Keyboard:-2,Animated:0b"), output);
    }

    /** Job 47: a lone table has no module bay; two joined tables take the module at the bay's hotspot and give it back. */
    @Test
    void joinedNavigationTablesKeepAModuleInTheirBay() throws Exception {
        // The table at x 10 stands alone while those at x 0 and x 1 touch. Every use aims at the
        // same hit point, 0.5 0.2 1 on the south face.
        String output = port("place navigation_table_flat 10 64 2", "place navigation_table_flat 0 64 2",
                "place navigation_table_flat 1 64 2", "tick 3", "hold navigation_data_module", "use 10 64 2 south 0.5 0.2 1",
                "show 10 64 2", "use 0 64 2 south 0.5 0.2 1", "show 0 64 2", "hold minecraft:air", "use 0 64 2 south 0.5 0.2 1",
                "player");
        // The lone table keeps no module, so the module is still in hand for the use on the joined
        // tables.
        assertFalse(after(output, "show 10 64 2", 1).contains("NavigationModule:"), output);
        assertTrue(after(output, "show 0 64 2", 1).contains("NavigationModule:{count:1,id:\"evmevel:navigation_data_module\"}"), output);
        assertTrue(after(output, "player", 1).contains("mainhand: 1 evmevel:navigation_data_module"), output);
    }

    /** Job 51: a battery under a running APU (fuel from the test data pack) stores energy only once its top face takes input. */
    @Test
    void batteryUnderARunningApuChargesThroughItsInputFace() throws Exception {
        // Lava is poured into the tank at x 48, which feeds the APU at x 50 through the fluid port
        // between them at x 49; the battery sits directly under the APU.
        String output = port("place apu 50 64 2", "place fluid_port 49 64 2", "place hexagonal_fuel_tank 48 64 2 east",
                "hold minecraft:lava_bucket", "use 48 64 2 north", "hold minecraft:air", "use 49 64 2 north", "click 7", "click 8",
                "click 8", "click 9", "type 12 250", "click 11", "place battery_block 50 63 2", "tick 40", "show 50 63 2",
                "use 50 63 2 north", "click 4", "click 11", "tick 40", "show 50 63 2");
        // The commas around Energy:0 pin the whole tag, so a value such as Energy:40, or a tag
        // whose name only ends in Energy, does not match.
        assertTrue(after(output, "show 50 63 2", 1).contains(",Energy:0,"), output);
        // The second reading follows the battery's dialog clicks and 40 more ticks; a nonzero
        // Energy means its face now takes input.
        assertFalse(after(output, "show 50 63 2", 2).contains(",Energy:0,"), output);
    }

    /** Job 50: a matter port moves a chest's stack into the chest on its output face once its faces are set, not before. */
    @Test
    void matterPortMovesItemsBetweenChests() throws Exception {
        // The source chest at x 5 gets five programmable blocks shift-clicked in from hotbar slot
        // 5; the port at x 6 sits between it and the target chest at x 7.
        String output = port("place minecraft:chest 5 64 3", "place matter_port 6 64 3", "place minecraft:chest 7 64 3",
                "hold programmable_block 5 slot 5", "use 5 64 3 north", "tick 1", "slot 59 shift", "close", "tick 10", "show 7 64 3",
                "use 6 64 3 south", "click 7", "click 8", "click 8", "click 9", "type 12 4", "click 11", "tick 10", "show 7 64 3");
        // Ten ticks with the port's faces unset move nothing, so the target chest is still empty.
        assertTrue(after(output, "show 7 64 3", 1).contains("Items:[]"), output);
        // Once the faces are set, all five arrive as one stack in slot 0 within ten ticks.
        assertTrue(after(output, "show 7 64 3", 2).contains("Items:[{count:5,Slot:0b,id:\"evmevel:programmable_block\"}]"), output);
    }

    /** Job 35: the configurizer on a stand's bare legs opens nothing; on the programmable helmet it wears, the editor saves its finish. */
    @Test
    void armourOnAStandIsEditedWhereItIsWorn() throws Exception {
        // Uses at height 1.8 aim at the stand's head and the use at 0.7 at its legs; the first
        // head use puts the helmet on, and the second, with the configurizer, opens the editor.
        String output = port("place minecraft:armor_stand 0 64 2", "hold programmable_helmet",
                "use-entity minecraft:armor_stand 0 1.8 0", "hold configurizer", "use-entity minecraft:armor_stand 0 0.7 0",
                "use-entity minecraft:armor_stand 0 1.8 0", "tick 1", "type 0 Finish 5", "click-at 150 75", "close", "entities");
        assertFalse(after(output, "use-entity minecraft:armor_stand 0 0.7 0", 1).contains("opened"), output);
        // Index 2 is the second use at 1.8, made with the configurizer in hand.
        assertTrue(after(output, "use-entity minecraft:armor_stand 0 1.8 0", 2).contains("opened NativeArmorScreen"), output);
        assertTrue(after(output, "entities", 1).contains("head: 1 evmevel:programmable_helmet \"Programmable Helmet\" {\"minecraft:custom_data\":{ArmorTexture:5}}"), output);
    }

    /** Job 7: a sponge placed beside stairs that hold a bucket of water takes the water and turns wet. */
    @Test
    void spongeDrainsTheWaterHeldByStairs() throws Exception {
        String output = port("place programmable_stairs 2 64 2", "hold minecraft:water_bucket", "use 2 64 2 up", "show 2 64 2",
                "place minecraft:sponge 3 64 2", "tick 2", "show 2 64 2", "show 3 64 2");
        // Side0 holds one bucket, amount 1000 of water, before the sponge is placed beside the
        // stairs at x 3.
        assertTrue(after(output, "show 2 64 2", 1).contains("ContainedFluids:{Side0:{amount:1000,id:\"minecraft:water\"}}"), output);
        // Two ticks later the stairs' fluid map is empty and the sponge has turned wet.
        assertTrue(after(output, "show 2 64 2", 2).contains("ContainedFluids:{}"), output);
        assertTrue(after(output, "show 3 64 2", 1).contains("Block{minecraft:wet_sponge}"), output);
    }

    /** Job 41: the vehicle's coupler takes a parked section whose coupler faces it, once that section stands free of the floor. */
    @Test
    void vehicleCouplerAttachesAFreeStandingSection() throws Exception {
        List<String> actions = new ArrayList<>();
        // The glass floor covers x -2..3 and z 0..4 at y 62; the section's blocks at y 63 rest
        // directly on it.
        for (int x = -2; x <= 3; x++) for (int z = 0; z <= 4; z++) actions.add("place minecraft:glass " + x + " 62 " + z);
        actions.addAll(List.of("place vehicle_controller 0 64 2", "place programmable_block -1 64 2", "place pilot_seat 0 64 1",
                "place square_coupler 1 64 2 west", "place programmable_block 3 63 2", "place square_coupler 2 63 2 east",
                "use 0 64 2 north", "click 6", "tick 5", "click 7", "tick 40", "use-entity evmevel:ground_vehicle 1 0.5 0", "tick 5",
                "break 2 62 2", "break 3 62 2", "use-entity evmevel:ground_vehicle 1 0.5 0", "tick 60", "show 3 63 2"));
        String output = port(actions.toArray(String[]::new));
        // Index 1 is the first attempt, made while glass still lies under the section, so it is
        // refused.
        assertTrue(after(output, "use-entity evmevel:ground_vehicle 1 0.5 0", 1).contains("action bar | Leave a gap around the other sides of the Coupler section"), output);
        // Breaking the glass under x 2 and x 3 frees the section; the second attempt attaches it,
        // and its programmable block leaves its cell.
        assertTrue(after(output, "tick 60", 1).contains("action bar | Coupler section attached"), output);
        assertTrue(after(output, "show 3 63 2", 1).contains("Block{minecraft:air}"), output);
    }
}
