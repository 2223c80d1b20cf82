/*
 * Each test hands LauncherRun.legacy a script of player commands (place, hold, use, click, sneak,
 * tick, show, gui and so on) and gets back one transcript in which every command is echoed as ">
 * command" and followed by what it produced. Assertions look for text anywhere in it, cut the
 * stretch between two echoes with indexOf, or read what follows a later run of a command through
 * after. The order of the script matters, since each command acts on the world the earlier ones
 * left. Every assertion passes the whole transcript as its message, so a failure prints the full
 * run.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Legacy jobs that rest on the Forge launcher's player actions and the host parts they meet, played as a player plays them. */
class LegacyLauncherJobsTest {
    @Test
    void rockerSwitchOpensItsChannelDialogOnASneakingClick() throws Exception {
        // The plain click comes before the sneak, so the first gui is the only one that can report
        // no screen.
        String out = legacy("place minecraft:stone 0 64 3", "place rocker_switch 0 64 4 north", "use 0 64 4", "gui",
                "sneak on", "use 0 64 4", "gui");
        // A plain click flips the switch and opens nothing; sneaking, the same click opens its dialog.
        assertTrue(out.contains("> gui\n  no screen open"), out);
        // With 2, after reads the output of the second gui, which runs after the sneaking click.
        assertTrue(after(out, "gui", 2).contains("screen GuiRedstoneChannel"), out);
    }

    @Test
    void chairCarriesThePlayerOnBothSidesUntilHeSneaks() throws Exception {
        // One tick after the use lets the seating reach both sides before entities lists them;
        // sneaking then needs one more tick before the second listing.
        String out = legacy("place programmable_chair 0 64 2", "use 0 65 2", "tick 1", "entities", "sneak on", "tick 1", "entities");
        // The seated stretch ends at the sneak echo, so the later listing can never satisfy this
        // match.
        String seated = out.substring(out.indexOf("> entities"), out.indexOf("> sneak on"));
        // (?s) lets .* cross lines, so the server player line must come before the client player
        // line, and both must end in riding EntityChairSeat; \d+ accepts any entity id.
        assertTrue(seated.matches("(?s).*server:\\s+EntityPlayerMP #\\d+ at [^\\n]* riding EntityChairSeat.*client:\\s+EntityPlayerSP #\\d+ at [^\\n]* riding EntityChairSeat.*"), out);
        // The second listing follows the sneak and a tick, and no entity in it may be riding
        // anything.
        assertFalse(after(out, "entities", 2).contains("riding"), out);
    }

    @Test
    void receiverOffLevelFollowsTheSliderDrag() throws Exception {
        // The gui command runs between the click at x 300 and the drag, so its 13 is the level
        // that click set. Dragging left to x 150 along the same y 168, then click 5, leaves
        // WirelessOff:4 on the tile.
        String out = legacy("place redstone_receiver_block 3 64 4", "use 3 64 4", "click 1", "click-at 300 168", "gui",
                "drag 300 168 150 168", "click 5", "show 3 64 4");
        assertTrue(after(out, "gui").contains("\"Off level: 13\""), out);
        assertTrue(after(out, "show 3 64 4").contains("WirelessOff:4"), out);
    }

    @Test
    void transmitterItemChannelsSetWhileSneakingSendAndCopyByCrafting() throws Exception {
        // The receiver takes channel 5 through its dialog (type -1 5, then click -2). The first
        // transmitter use has no channels. Sneaking opens the item's editor, where 5 is typed, and
        // the plain use after sneak off sends. The craft row pairs slot 2's blank damage-3
        // transmitter with the configured one in slot 1.
        String out = legacy("place redstone_receiver_block 3 64 4", "use 3 64 4", "click 1", "type -1 5", "click -2",
                "hold redstone_transmitter 1", "use-item", "tick 2", "show 3 64 4",
                "sneak on", "use-item", "tick 2", "type -1 5", "click 0", "sneak off", "use-item", "tick 2", "show 3 64 4",
                "slot 2", "hold redstone_transmitter 3", "craft - - - 2 1 - - - -");
        // An item with no channels toggles nothing; the one given channel 5 in its editor turns the receiver on.
        assertTrue(out.substring(out.indexOf("> show 3 64 4"), out.indexOf("> sneak on")).contains("WirelessReceived:0"), out);
        // 15 is full redstone strength, read from the second show, after the configured item was
        // used.
        assertTrue(after(out, "show 3 64 4", 2).contains("WirelessReceived:15"), out);
        // The crafted item keeps the blank's damage 3 but carries the other's channels, written as
        // the NBT int array [I;5].
        assertTrue(after(out, "craft - - - 2 1 - - - -").contains("crafted 1 evmevel:redstone_transmitter damage 3 {RedstoneChannels:[I;5]"), out);
    }

    @Test
    void batteryTakesTransmissionFromItsInlineTransmitterControls() throws Exception {
        // A stick is held so the use opens the dialog rather than acting with an empty hand; draw
        // renders a frame before the click at 427 310 lands on the Transmitter control.
        String out = legacy("place battery_block 0 64 2", "hold minecraft:stick", "use 0 64 2", "click 2", "click 5", "show 0 64 2",
                "draw", "click-at 427 310", "close", "show 0 64 2");
        // Until a frame lays the controls out, the Transmitter button saves nothing.
        assertFalse(out.substring(out.indexOf("> show 0 64 2"), out.indexOf("> draw")).contains("VandorTransmission"), out);
        // The saved transmission holds an empty channel array, any numeric range and Local:1b.
        assertTrue(after(out, "show 0 64 2", 2).matches("(?s).*VandorTransmission:\\{main:\\{Channels:\\[I;\\],Range:\\d+,Local:1b}}.*"), out);
    }

    @Test
    void pressurePlateSensesThePlayerWalkingOntoIt() throws Exception {
        // Yaw 0 faces positive z in Minecraft, so holding forward for 9 ticks walks the player
        // from z 0.5 onto the plate at 5 64 2; the bare keys command then lets go.
        String out = legacy("place programmable_pressure_plate 0 70 0", "place programmable_pressure_plate 5 64 2",
                "command tp 5.5 64 0.5", "look 0 0", "keys forward", "tick 9", "keys", "show 5 64 2");
        // The plate at y 70 has nothing built beneath it, and its placement fails naming
        // minecraft:air.
        assertTrue(after(out, "place programmable_pressure_plate 0 70 0").contains("FAIL: minecraft:air"), out);
        // power=15 in the block state is the plate's full signal while the player stands on it.
        assertTrue(after(out, "show 5 64 2").contains("programmable_pressure_plate[power=15]"), out);
    }

    @Test
    void scannerJournalsTheBookOntoTheChipSeatedInItsSocket() throws Exception {
        // The book goes in through the top face and the chip through the south face at hit point
        // 0.25 0.75 1.0, where the socket sits; the second Scan then has 40 ticks to finish.
        String out = legacy("place scanner 0 64 2", "hold minecraft:stick", "use 0 64 2 south", "click 2", "close",
                "hold minecraft:written_book 0 1 {title:\"Log\",author:\"Dev\",pages:[\"{\\\"text\\\":\\\"Hello\\\"}\"]}", "use 0 64 2 up",
                "hold data_chip", "use 0 64 2 south 0.25 0.75 1.0", "hold minecraft:stick", "use 0 64 2 south", "click 2", "tick 40", "show 0 64 2");
        // Scan with no chip seated is refused on the server, which tells the player.
        assertTrue(after(out, "click 2", 2).contains("clicked \"Scan\""), out);
        // The refusal of the first Scan reaches the player as an action bar line.
        assertTrue(out.contains("[action bar] Insert a Data Chip."), out);
        // The chip's tag records its journal type, the book's title and the page as the plain text
        // Hello, taken out of the page's JSON.
        assertTrue(after(out, "show 0 64 2").contains("InsertedToken:{id:\"evmevel:data_chip\",Count:1b,Damage:0s,tag:{ChipType:\"journal\",JournalTitle:\"Log\",JournalPages:[\"Hello\""), out);
    }

    @Test
    void hexTankTakesWaterFromABucketAndRefusesLava() throws Exception {
        String out = legacy("place hexagonal_fuel_tank 0 64 2", "hold minecraft:water_bucket", "use 0 64 2",
                "hold minecraft:lava_bucket", "use 0 64 2", "inventory", "show 0 64 2");
        // 1000 is one bucket's worth, from the water bucket alone.
        assertTrue(after(out, "show 0 64 2").contains("Tank:{FluidName:\"water\",Amount:1000}"), out);
        // The refused lava bucket stays in the inventory.
        assertTrue(after(out, "inventory").contains("minecraft:lava_bucket"), out);
    }

    @Test
    void navigationTableTakesTheModuleAtItsBay() throws Exception {
        // Two tables stand side by side and settle for 5 ticks. The first use gives no hit point;
        // the second aims at x 0.5, y 0.234 on the north face, low where the bay is.
        String out = legacy("place navigation_table_flat 0 64 0 south", "place navigation_table_flat 1 64 0 south", "tick 5",
                "hold navigation_data_module", "use 1 64 0 north", "tick 3", "show 1 64 0", "use 1 64 0 north 0.5 0.234 0.0", "tick 3", "show 1 64 0");
        // A click at the middle of the face misses the bay low on the front.
        assertFalse(out.substring(out.indexOf("> show 1 64 0"), out.indexOf("> use 1 64 0 north 0.5")).contains("NavigationDataModule"), out);
        // The second show follows the aimed use and finds the module stored in the table.
        assertTrue(after(out, "show 1 64 0", 2).contains("NavigationDataModule:{id:\"evmevel:navigation_data_module\""), out);
    }

    @Test
    void configurizerOpensTheTurntableDialogOnItsTurningBlocks() throws Exception {
        // After the controller's click 7 and 40 ticks, use-entity aims at 0.5 65.5 -0.5, the
        // centre of the block placed at 0 65 -1, now an EntityTurntable.
        String out = legacy("place turntable_controller 0 64 0 south", "place turntable_surface 0 64 -1 down", "place turntable_surface 1 64 -1 down",
                "place turntable_surface 0 64 -2 down", "place turntable_surface 1 64 -2 down", "place programmable_block 0 65 -1",
                "use 0 64 0", "click 7", "tick 40", "close", "hold configurizer", "place minecraft:stone 5 64 5", "use 5 64 5", "gui",
                "use-entity EntityTurntable 0.5 65.5 -0.5", "gui");
        // The configurizer on a block with no dialog opens nothing; on the turning entity, its controller's dialog.
        assertTrue(out.contains("> gui\n  no screen open"), out);
        // The second gui follows the use on the entity.
        assertTrue(after(out, "gui", 2).contains("screen GuiTurntable"), out);
    }

    @Test
    void alignifierDragRaisesTheSwitchAndArmourDialogOpensFromTheOffHand() throws Exception {
        // The alignifier grabs the switch; pitch -25 looks up, and release ends the drag. Then two
        // helmet uses, and the configurizer is used with a chestplate in the off hand.
        String out = legacy("place minecraft:stone 0 64 0", "place rocker_switch 0 64 1 north", "hold alignifier", "use 0 64 1",
                "tick 2", "look -180 -25", "tick 3", "release", "show 0 64 1",
                "hold programmable_helmet", "use-item", "hold programmable_helmet", "use-item",
                "hold off programmable_chestplate", "hold configurizer", "use-item", "gui");
        // Looking up while the drag is held leaves BaseHeight:3 on the switch.
        assertTrue(after(out, "show 0 64 1").contains("BaseHeight:3"), out);
        // A second helmet while one is worn is refused.
        assertTrue(after(out, "use-item", 3).contains("off hand item: client SUCCESS, server SUCCESS"), out);
        // This echo belongs to the second helmet use; the first one equips the helmet.
        assertTrue(out.contains("> use-item\n  item: client FAIL, server FAIL"), out);
        // The configurizer used with armour in the off hand opens the armour dialog.
        assertTrue(after(out, "gui").contains("screen GuiProgrammableArmor"), out);
    }
}
