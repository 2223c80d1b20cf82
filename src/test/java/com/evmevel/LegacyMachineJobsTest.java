/*
 * Plays scripted sessions with the legacy machines through LauncherRun.legacy, which takes one
 * action string per step and returns the whole transcript, with each step echoed as "> action".
 * Each test reads the part of the transcript after a chosen echo, either through after with an
 * optional occurrence number or through substring between two echoes. It then checks the block's
 * saved NBT, the dropped entities, the inventory lines or the action-bar text. Steps run in the
 * order given, so ticks must follow a use or click before its result is shown.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The legacy machines and items, played through the Forge launcher with aimed use, slots and crafting. */
class LegacyMachineJobsTest {
    @Test
    void transmitterReachesAsFarAsItsVariantsRange() throws Exception {
        // A receiver is tuned to channel 5 through its dialog, then one transmitter of each
        // variant, tuned to channel 5, is fired from two spots. From 0.5 64 4.5 the receiver is
        // about 40 blocks away. From 0.5 64 40.5 it is about 53 blocks away (39.5 across, 36
        // along), which is inside 64 but past 16. The first check cuts the transcript between the
        // first show and the second teleport, so the later reading of 15 cannot satisfy it.
        String out = legacy("place redstone_receiver_block 40 64 4", "use 40 64 4", "click 1", "type -1 5", "click -2",
                "command tp 0.5 64 4.5", "hold redstone_transmitter 0 1 {RedstoneChannels:[I;5]}", "use-item", "tick 2", "show 40 64 4",
                "command tp 0.5 64 40.5", "hold redstone_transmitter 1 1 {RedstoneChannels:[I;5]}", "use-item", "tick 2", "show 40 64 4");
        // The short variant (16 blocks) does not reach a receiver 40 blocks off; the medium one (64) does.
        assertTrue(out.substring(out.indexOf("> show 40 64 4"), out.indexOf("> command tp 0.5 64 40.5")).contains("WirelessReceived:0"), out);
        // The second show follows the medium transmitter's use.
        assertTrue(after(out, "show 40 64 4", 2).contains("WirelessReceived:15"), out);
    }

    @Test
    void programmerStampsTheMastersCompanyAndCopiesCards() throws Exception {
        // The first use tries a blank card in the master socket, and the second seats a card of
        // damage 3. A stick then opens the dialog, and the blank card from hotbar slot 2 and the
        // damage-5 card from slot 3 are shift-clicked in, each followed by a button (click 6, then
        // click 7).
        String out = legacy("place data_chip_programmer 0 64 2", "hold access_card", "use 0 64 2 up", "show 0 64 2",
                "hold access_card 3", "use 0 64 2 up", "slot 2", "hold access_card", "slot 3", "hold access_card 5", "slot 1",
                "hold minecraft:stick", "use 0 64 2 north", "click-at 150 173 shift", "tick 2", "click 6", "tick 2", "show 0 64 2",
                "click-at 168 173 shift", "tick 2", "click 7", "tick 2", "show 0 64 2");
        // The master socket refuses a blank card.
        assertTrue(out.substring(out.indexOf("> show 0 64 2"), out.indexOf("> hold access_card 3")).contains("Items:[]"), out);
        // Program stamps the master's company on the input card; Copy copies the next input onto the output.
        assertTrue(out.contains("Items:[{Slot:0b,id:\"evmevel:access_card\",Count:1b,Damage:3s},"
                + "{Slot:2b,id:\"evmevel:access_card\",Count:1b,Damage:3s}]"), out);
        // At the third show the damage-5 card sits in input slot 1, and output slot 2 now has
        // damage 5 where Program had left a damage-3 card.
        assertTrue(after(out, "show 0 64 2", 3).contains("{Slot:1b,id:\"evmevel:access_card\",Count:1b,Damage:5s},"
                + "{Slot:2b,id:\"evmevel:access_card\",Count:1b,Damage:5s}]"), out);
    }

    @Test
    void printerPrintsTheSeatedJournalOnceInkAndPaperAreIn() throws Exception {
        // The first use, at hit 0.25 0.75 on the south face, seats the journal chip. The second,
        // at 0.75 0.75, presses run before any ink or paper is in. Three dye of damage 0 and three
        // paper then go into hotbar slots 2 and 3 and are shift-clicked in from the dialog, and
        // click 2 runs one print.
        String out = legacy("place printer 3 64 2", "hold data_chip 0 1 {ChipType:\"journal\",JournalTitle:\"Log\",JournalPages:[\"Hello\"]}",
                "use 3 64 2 south 0.25 0.75 1.0", "hold air", "use 3 64 2 south 0.75 0.75 1.0", "tick 2",
                "slot 2", "hold minecraft:dye 0 3", "slot 3", "hold minecraft:paper 0 3", "slot 1", "hold minecraft:stick",
                "use 3 64 2 south", "click-at 172 192 shift", "click-at 190 192 shift", "tick 1", "click 2", "tick 5",
                "show 3 64 2", "entities");
        // The run button with no ink or paper is refused.
        assertTrue(after(out, "use 3 64 2 south 0.75 0.75 1.0").contains("[action bar] Add one ink sac and one paper per print."), out);
        // Three of each went in and one print ran, so 3 - 1 = 2 ink and 2 paper remain in the two
        // input slots.
        assertTrue(after(out, "show 3 64 2").contains("ApplianceInput0:{id:\"minecraft:dye\",Count:2b,Damage:0s},ApplianceInput1:{id:\"minecraft:paper\",Count:2b"), out);
        // The printed book drops as an entity that carries the chip's title and its page text,
        // stored as a JSON text component.
        assertTrue(after(out, "entities").contains("of 1 minecraft:written_book {title:\"Log\",author:\"Dev\",resolved:1b,pages:[\"{\\\"text\\\":\\\"Hello\\\"}\"]}"), out);
    }

    @Test
    void infuserMakesMatterIngotsAndDropsItsSlotsWhenBroken() throws Exception {
        // Two iron ingots, ten redstone and one stone sit in hotbar slots 2, 3 and 4 and are
        // shift-clicked from the dialog. The dialog is closed and 410 ticks pass before the tile
        // is shown.
        String out = legacy("place programmable_matter_infuser 0 64 2", "slot 2", "hold minecraft:iron_ingot 0 2", "slot 3",
                "hold minecraft:redstone 0 10", "slot 4", "hold minecraft:stone", "slot 1", "use 0 64 2",
                "click-at 172 192 shift", "click-at 190 192 shift", "click-at 208 192 shift", "close", "tick 410",
                "show 0 64 2", "inventory", "break 0 64 2", "entities");
        // One of the two iron ingots is left in slot 0 and one matter ingot is in output slot 2.
        // Slot 1 is absent from the list, so no redstone is left.
        assertTrue(after(out, "show 0 64 2").contains("Items:[{Slot:0b,id:\"minecraft:iron_ingot\",Count:1b,Damage:0s},"
                + "{Slot:2b,id:\"evmevel:programmable_matter_ingot\",Count:1b,Damage:0s}]"), out);
        // Stone is no input: the click moves it out of the hotbar, not into the infuser.
        assertTrue(after(out, "inventory").contains("1 minecraft:stone"), out);
        // Breaking the block drops both the leftover iron ingot and the made matter ingot as item
        // entities.
        assertTrue(after(out, "entities").contains("of 1 minecraft:iron_ingot"), out);
        assertTrue(after(out, "entities").contains("of 1 evmevel:programmable_matter_ingot"), out);
    }
    @Test
    void storageKeepsItemsInItsSlotsAndSpillsThemWhenBroken() throws Exception {
        // The 40 cobblestone are shift-clicked from hotbar slot 2 into the storage. The two plain
        // clicks carry the stick from hotbar slot 1 into storage slot 26.
        String out = legacy("place programmable_storage 0 64 2", "slot 2", "hold minecraft:cobblestone 0 40", "slot 1",
                "hold minecraft:stick", "use 0 64 2", "click-at 152 180 shift", "click-at 134 180", "click-at 278 91", "tick 1",
                "show 0 64 2", "close", "break 0 64 2", "entities");
        // The full stack of 40 stays at slot 0 and the stick at slot 26, each where it was clicked
        // in.
        assertTrue(after(out, "show 0 64 2").contains("Items:[{Slot:0b,id:\"minecraft:cobblestone\",Count:40b,Damage:0s},"
                + "{Slot:26b,id:\"minecraft:stick\",Count:1b,Damage:0s}]"), out);
        // The contents spill out; the dropped block carries its housing but no copy of them.
        String drops = after(out, "entities");
        assertTrue(drops.contains("of 1 minecraft:stick") && drops.contains("of 1 evmevel:programmable_storage {BlockEntityTag:"), out);
        assertFalse(drops.contains("Items:"), out);
    }

    @Test
    void portsMoveFluidItemsAndPowerBetweenTheirFaces() throws Exception {
        // Three stages run in one world. First, a fluid port sits between a tank filled by a water
        // bucket at z 3 and an empty tank at z 1. Second, a matter port sits between two storages,
        // with 5 cobblestone in the one at z 3. Third, a battery module is charged in the infuser
        // with 8 redstone over 220 ticks, shift-clicked back out and set in a rack in front of a
        // battery block. Clicks 9 and 11 in each port's dialog set its faces before 10 ticks let
        // it move what it holds.
        String out = legacy("place fluid_port 0 64 2", "place hexagonal_fuel_tank 0 64 3", "place hexagonal_fuel_tank 0 64 1",
                "hold minecraft:water_bucket", "use 0 64 3", "tick 10", "show 0 64 3",
                "hold minecraft:stick", "use 0 64 2", "click 9", "click 11", "tick 10", "show 0 64 1",
                "place matter_port 4 64 2", "place programmable_storage 4 64 3", "place programmable_storage 4 64 1",
                "slot 2", "hold minecraft:cobblestone 0 5", "slot 1", "hold minecraft:stick", "use 4 64 3",
                "click-at 152 180 shift", "close", "use 4 64 2", "click 9", "click 11", "tick 10", "show 4 64 1",
                "place programmable_matter_infuser 8 64 2", "slot 2", "hold battery_module", "slot 3", "hold minecraft:redstone 0 8",
                "slot 1", "use 8 64 2", "click-at 172 192 shift", "click-at 190 192 shift", "close", "tick 220",
                "use 8 64 2", "click-at 318 84 shift", "close", "place battery_block 12 64 1", "place module_rack 12 64 2",
                "slot 9", "use 12 64 2 south 0.4 0.8 1.0", "slot 1", "hold air", "use 12 64 2 south", "click 1", "click 4",
                "click 5", "tick 20", "show 12 64 1", "show 0 64 2");
        // Until the port pulls from its input face, the water stays in the first tank.
        assertTrue(after(out, "show 0 64 3").contains("Tank:{FluidName:\"water\",Amount:1000}"), out);
        // Once the faces are set and 10 ticks pass, the whole 1000 of water is in the tank at z 1.
        assertTrue(after(out, "show 0 64 1").contains("Tank:{FluidName:\"water\",Amount:1000}"), out);
        // All 5 cobblestone reach the storage on the far side, at its slot 0.
        assertTrue(after(out, "show 4 64 1").contains("Items:[{Slot:0b,id:\"minecraft:cobblestone\",Count:5b"), out);
        // A battery module charged in the infuser, in a rack whose power port gives out, charges the battery behind it.
        assertTrue(after(out, "show 12 64 1").contains("Energy:10000"), out);
        // The client reads the port's facing from its metadata as the server wrote it.
        assertFalse(after(out, "show 0 64 2").contains("the client sees"), out);
    }

    @Test
    void rackTakesModulesAtTheirSlotsAndSavesTheAutopilotsPage() throws Exception {
        // The blank module, used at hit 0.4 0.8, fills the first slot. The autopilot module is
        // then tried at that same point and at 0.4 0.6. In the dialog, type 7 enters 4,9, which is
        // saved on the module as [I;4,9], with 4, the first entry, as RedstoneChannel.
        String out = legacy("place module_rack 0 64 2", "hold blank_module", "use 0 64 2 south 0.4 0.8 1.0", "hold autopilot_module",
                "use 0 64 2 south 0.4 0.8 1.0", "use 0 64 2 south 0.4 0.6 1.0", "tick 2", "hold air", "use 0 64 2 south",
                "click 2", "click 4", "type 7 4,9", "click 5", "click 6", "tick 2", "show 0 64 2");
        // The first slot is taken by the blank module, so the autopilot module goes only into the second.
        assertTrue(after(out, "show 0 64 2").contains("Items:[{id:\"evmevel:blank_module\",Count:1b,Damage:0s,Slot:0b},"
                + "{id:\"evmevel:autopilot_module\",Count:1b,Damage:0s,tag:{RackAutopilot:{RedstoneChannels:[I;4,9],RedstoneChannel:4,AutopilotTrigger:2,"), out);
    }
}
