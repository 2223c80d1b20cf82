package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The legacy jobs that work in the Forge launcher, each played as a player would, with one mistake the mod checks for. */
class LegacyJobsTest {
    /** Job 6: the trigger dialog saves each trigger's channels and level rule; the channel field takes no letters. */
    @Test
    void triggerBlocksSaveChannelsAndLevelRule() throws Exception {
        String out = legacy("place programmable_trigger_block 0 64 2", "place programmable_trigger_block 2 64 2",
                "hold configurizer", "use 0 64 2", "click 2", "type 7 xyz", "type 7 4,9", "click 4", "click 3", "close",
                "use 2 64 2", "click 2", "type 7 12", "click 4", "click 4", "close", "show 0 64 2", "show 2 64 2");
        assertTrue(after(out, "type 7 xyz").contains("typed: \"\""), out);
        String first = after(out, "show 0 64 2"), second = after(out, "show 2 64 2");
        assertTrue(first.contains("RedstoneChannels:[I;4,9]") && first.contains("TriggerLevelStates:1b,TriggerExactLevel:0,"), out);
        assertTrue(second.contains("RedstoneChannels:[I;12]") && second.contains("TriggerLevelStates:0b,TriggerExactLevel:1,"), out);
    }

    /** Job 10: a plain click opens nothing; the glass dialog saves the frame, tint and diagonal size. */
    @Test
    void glassDialogSavesFrameTintAndSize() throws Exception {
        String out = legacy("place programmable_glass 0 64 2", "place programmable_diagonal_corner_glass 6 64 2",
                "use 0 64 2", "gui", "hold configurizer", "use 0 64 2", "click 3", "click 4", "click 5", "close",
                "use 6 64 2", "click 6", "click 7", "close", "show 0 64 2", "show 6 64 2");
        assertTrue(after(out, "use 0 64 2").contains("client PASS, server PASS") && after(out, "gui").contains("no screen open"), out);
        String glass = after(out, "show 0 64 2"), diagonal = after(out, "show 6 64 2");
        assertTrue(glass.contains("FrameTile:1b") && glass.contains("GlassFramed:0b"), out);
        assertTrue(diagonal.contains("GlassTint:2") && diagonal.contains("CornerDiagonalMode:2"), out);
    }

    /** Job 11: a canopy opens on a click, one with a blocked second cell is refused, the glass canopy takes channels. */
    @Test
    void canopiesOpenAndTakeChannels() throws Exception {
        String out = legacy("place canopy 0 64 4", "use 0 64 4", "tick 20", "show 0 64 5",
                "place programmable_block 12 64 5", "place canopy 12 64 4",
                "place front_canopy_glass 8 64 4", "hold configurizer", "use 8 64 4", "click 2", "type -1 5, 7", "close",
                "show 8 64 4");
        assertTrue(after(out, "show 0 64 5").contains("Open:1b") && after(out, "show 0 64 5").contains("Progress:1.0f"), out);
        assertTrue(after(out, "place canopy 12 64 4").contains("FAIL: minecraft:air"), out);
        assertTrue(after(out, "show 8 64 4").contains("CanopyChannels:[I;5,7]"), out);
    }

    /** Job 14: four cells form one door that opens together; the editor's settings reach every cell, a bad tread does not. */
    @Test
    void segmentedDoorFormsOpensAndTakesSettings() throws Exception {
        String out = legacy("place segmented_door 0 64 4", "place segmented_door 0 65 4", "place segmented_door 1 64 4",
                "place segmented_door 1 65 4", "place segmented_door 5 64 4", "tick 2", "use 0 64 4", "tick 30",
                "show 1 65 4", "show 5 64 4", "hold configurizer", "use 0 64 4", "click 4", "click 2", "type -1 99",
                "click 1", "type -1 3, 9", "click 0", "show 1 65 4");
        String opened = after(out, "show 1 65 4");
        assertTrue(opened.contains("SegmentedColumns:2") && opened.contains("SegmentedHeight:2") && opened.contains("SegmentedOpen:1b"), out);
        assertTrue(after(out, "show 5 64 4").contains("SegmentedOpen:0b"), out);
        String edited = after(out, "show 1 65 4", 2);
        assertTrue(edited.contains("{Direction:1,") && edited.contains("SegmentedSpeed:5") && edited.contains("RedstoneChannels:[I;3,9]"), out);
        assertFalse(edited.contains("SegmentedTread"), out);
    }

    /** Job 15: both trapdoors open on a click; a lone comma disables Done; the dialog saves motion, position, channel, width. */
    @Test
    void trapdoorsOpenAndTakeTheirSettings() throws Exception {
        String out = legacy("place programmable_trapdoor 0 64 4", "place programmable_diagonal_trapdoor 3 64 4", "tick 2",
                "use 0 64 4", "use 3 64 4", "tick 20", "show 0 64 4", "show 3 64 4", "hold configurizer", "use 0 64 4",
                "click 2", "click 3", "click 1", "type -1 ,", "gui", "type -1 6", "click -2", "show 0 64 4",
                "use 3 64 4", "click 3", "close", "show 3 64 4");
        assertTrue(after(out, "show 0 64 4").contains("open=true") && after(out, "show 3 64 4").contains("open=true"), out);
        assertTrue(after(out, "gui").contains("button \"Done\" (inactive)"), out);
        String plain = after(out, "show 0 64 4", 2);
        assertTrue(plain.contains("TrapdoorPosition:1,") && plain.contains("TrapdoorSliding:1b") && plain.contains("RedstoneChannels:[I;6]"), out);
        assertTrue(after(out, "show 3 64 4", 2).contains("DiagonalFullWidth:1b"), out);
    }

    /** Job 15: the opening picked in a joined group's dialog turns every trapdoor of the group. */
    @Test
    void trapdoorGroupTakesTheChosenOpening() throws Exception {
        String out = legacy("place programmable_trapdoor 0 64 4", "place programmable_trapdoor 1 64 4",
                "place programmable_trapdoor 2 64 4", "tick 2", "hold configurizer", "use 1 64 4", "click 5", "close",
                "tick 5", "show 0 64 4", "show 2 64 4");
        assertTrue(after(out, "show 0 64 4").contains("facing=west") && after(out, "show 2 64 4").contains("facing=west"), out);
    }

    /** Job 16: powered, the ramp captures its platform and gives it back unpowered; a slab whose path hits the ground refuses. */
    @Test
    void rampCapturesAndReturnsItsPlatform() throws Exception {
        String out = legacy("place programmable_ramp 0 70 4", "place minecraft:stone 0 70 3", "place minecraft:stone 0 70 2",
                "use 0 70 4", "click 7", "click 9", "click 1", "type -1 12", "close",
                "place minecraft:redstone_block 1 70 4", "tick 70", "show 0 70 4", "show 0 70 2", "break 1 70 4", "tick 70",
                "show 0 70 2", "place programmable_ramp_slab 6 64 4", "place minecraft:stone 6 64 3",
                "place minecraft:redstone_block 7 64 4", "tick 20", "show 6 64 4");
        String open = after(out, "show 0 70 4");
        assertTrue(open.contains("TreadPixels:4,") && open.contains("SpeedMode:2,") && open.contains("RedstoneChannels:[I;12]"), out);
        assertTrue(open.contains("Status:\"Captured 2 blocks\"") && open.contains("Open:1b"), out);
        assertTrue(after(out, "show 0 70 2").contains("evmevel:controlled_ramp"), out);
        assertTrue(after(out, "show 0 70 2", 2).contains("minecraft:stone"), out);
        assertTrue(after(out, "show 6 64 4").contains("Status:\"The ramp's path is blocked at 6, 61, 3\""), out);
    }

    /** Job 17: a chair under a block is refused; the chair's and the seat's dialogs save style, height and join. */
    @Test
    void chairAndSeatTakeTheirSettings() throws Exception {
        String out = legacy("place programmable_chair 0 64 4", "place connected_seat 2 64 4", "show 0 65 4",
                "place programmable_block 5 65 4", "place programmable_chair 5 64 4", "hold configurizer",
                "use 0 64 4", "click 2", "click 5", "click -1", "use 2 64 4", "click 0", "click 1", "click -1",
                "show 0 64 4", "show 2 64 4");
        assertTrue(after(out, "show 0 65 4").contains("upper=true"), out);
        assertTrue(after(out, "place programmable_chair 5 64 4").contains("FAIL: minecraft:air"), out);
        assertTrue(after(out, "show 0 64 4").contains("ChairStyle:2,ChairHeight:2"), out);
        assertTrue(after(out, "show 2 64 4").contains("ChairHeight:2,SeatJoin:0b"), out);
    }

    /** Job 19: a button with no support is refused; the rocker switch latches its channel (a trapdoor follows), the button pulses. */
    @Test
    void switchLatchesItsChannelAndButtonPulses() throws Exception {
        String out = legacy("place push_button 2 64 4", "place programmable_block 0 64 3", "place programmable_block 2 64 3",
                "place rocker_switch 0 64 4", "place push_button 2 64 4", "place programmable_trapdoor 7 64 4", "tick 2",
                "hold configurizer", "use 0 64 4", "click 1", "type -1 12", "click -2", "use 7 64 4", "click 1",
                "type -1 12", "click -2", "hold blank_module", "use 0 64 4", "use 2 64 4", "tick 2", "show 0 64 4",
                "show 2 64 4", "show 7 64 4", "tick 30", "show 2 64 4", "use 0 64 4", "tick 2", "show 7 64 4");
        assertTrue(after(out, "place push_button 2 64 4").contains("FAIL: minecraft:air"), out);
        assertTrue(after(out, "show 0 64 4").contains("on=true") && after(out, "show 0 64 4").contains("LatchedChannels:[I;12]"), out);
        assertTrue(after(out, "show 7 64 4").contains("open=true") && after(out, "show 7 64 4", 2).contains("open=false"), out);
        assertTrue(after(out, "show 2 64 4").contains("on=true") && after(out, "show 2 64 4", 2).contains("on=false"), out);
    }

    /** Job 20: a lever in mid-air is refused; each click moves a control one detent and sends its level on the channel. */
    @Test
    void signalControlsSendTheirDetentLevels() throws Exception {
        String out = legacy("place thruster_lever 0 70 4", "place programmable_block 0 64 3", "place programmable_block 2 64 3",
                "place thruster_lever 0 64 4", "place wall_slider 2 64 4", "hold configurizer", "use 0 64 4", "click 1",
                "type -1 20", "click -2", "use 2 64 4", "click 1", "type -1 21", "click -2", "hold blank_module",
                "use 0 64 4", "tick 2", "show 0 64 4", "use 0 64 4", "use 0 64 4", "use 2 64 4", "tick 2", "show 0 64 4",
                "show 2 64 4", "use 0 64 4", "tick 2", "show 0 64 4");
        assertTrue(after(out, "place thruster_lever 0 70 4").contains("FAIL: minecraft:air"), out);
        assertTrue(after(out, "show 0 64 4").contains("LatchedLevels:[I;5],LatchedChannels:[I;20]"), out);
        assertTrue(after(out, "show 0 64 4", 2).contains("LatchedLevels:[I;15],LatchedChannels:[I;20]"), out);
        assertTrue(after(out, "show 2 64 4").contains("LatchedLevels:[I;5],LatchedChannels:[I;21]"), out);
        assertTrue(after(out, "show 0 64 4", 3).contains("LatchedLevels:[I;0],LatchedChannels:[I;]"), out);
    }

    /** Job 20: the base height and low limit chosen in the channel dialog reach the server's control. */
    @Test
    void signalControlDialogSavesItsMountAndLimits() throws Exception {
        String out = legacy("place programmable_block 0 64 3", "place thruster_lever 0 64 4", "hold configurizer", "use 0 64 4",
                "click 3", "click 1", "click 2", "click -2", "tick 5", "show 0 64 4");
        assertTrue(after(out, "show 0 64 4").contains("BaseHeight:1") && after(out, "show 0 64 4").contains("LowLimit:6"), out);
    }

    /** Job 21: a lone comma sends nothing; the receiver takes its channel's level and drives its output; the transmitter samples its input. */
    @Test
    void wirelessReceiverFollowsItsChannel() throws Exception {
        String out = legacy("place redstone_transmitter_block 0 64 4", "place redstone_receiver_block 3 64 4",
                "place programmable_block 6 64 3", "place rocker_switch 6 64 4", "hold configurizer", "use 6 64 4",
                "click 1", "type -1 12", "click -2", "hold blank_module", "use 3 64 4", "click 1", "type -1 ,",
                "show 3 64 4", "type -1 12", "click 2", "click 3", "click -2", "place programmable_trapdoor 3 64 5",
                "tick 2", "use 6 64 4", "tick 2", "show 3 64 4", "show 3 64 5", "place minecraft:redstone_block 0 64 5",
                "tick 2", "show 0 64 4");
        assertTrue(after(out, "show 3 64 4").contains("RedstoneChannels:[I;],"), out);
        String receiver = after(out, "show 3 64 4", 2);
        assertTrue(receiver.contains("RedstoneChannels:[I;12]") && receiver.contains("WirelessAnalog:0b,WirelessOn:8,"), out);
        assertTrue(receiver.contains("WirelessReceived:15") && after(out, "show 3 64 5").contains("open=true"), out);
        assertTrue(after(out, "show 0 64 4").contains("WirelessInput:15"), out);
    }

    /** Job 24: a plate in mid-air is refused; gold plates set to Released give no output under one player, full output without. */
    @Test
    void pressurePlateSensesAndReleases() throws Exception {
        String out = legacy("place programmable_pressure_plate 0 70 2", "place programmable_pressure_plate 0 64 2",
                "place programmable_pressure_plate 3 64 2", "hold configurizer", "use 0 64 2 up", "click 2",
                "command tp Dev 0.5 64 2.5", "click 3", "close", "show 0 64 2", "command tp Dev 0.5 66 6.5", "tick 25",
                "show 0 64 2", "use 3 64 2 up", "click 3", "click 2", "close", "show 3 64 2");
        assertTrue(after(out, "place programmable_pressure_plate 0 70 2").contains("FAIL: minecraft:air"), out);
        String pressed = after(out, "show 0 64 2"), released = after(out, "show 0 64 2", 2);
        assertTrue(pressed.contains("[power=1]") && pressed.contains("PlateMode:2,PlateSensitivity:1,PlateOutput:0"), out);
        assertTrue(released.contains("[power=0]") && released.contains("PlateOutput:15"), out);
        assertTrue(after(out, "show 3 64 2").contains("PlateMode:2,PlateSensitivity:1,PlateOutput:15"), out);
    }

    /** Job 25: the card slot refuses a chip, takes a card and gives it back; the chip slot set to pulse turns off by itself. */
    @Test
    void tokenSlotsTakeTheirTokens() throws Exception {
        String out = legacy("place minecraft:stone 0 64 1", "place minecraft:stone 3 64 1", "place access_card_slot 0 64 2",
                "place data_chip_slot 3 64 2", "hold data_chip", "use 0 64 2", "show 0 64 2", "hold access_card",
                "use 0 64 2", "show 0 64 2", "use 0 64 2", "show 0 64 2", "hold configurizer", "use 3 64 2", "click 1",
                "click 3", "close", "hold data_chip", "use 3 64 2", "show 3 64 2", "tick 25", "show 3 64 2");
        assertTrue(after(out, "use 0 64 2").contains("client PASS, server PASS") && !after(out, "show 0 64 2").contains("InsertedToken"), out);
        assertTrue(after(out, "show 0 64 2", 2).contains("on=true") && after(out, "show 0 64 2", 2).contains("InsertedToken:{id:\"evmevel:access_card\""), out);
        assertTrue(after(out, "show 0 64 2", 3).contains("on=false") && !after(out, "show 0 64 2", 3).contains("InsertedToken"), out);
        assertTrue(after(out, "show 3 64 2").contains("on=true") && after(out, "show 3 64 2").contains("TokenBehavior:1,"), out);
        assertTrue(after(out, "show 3 64 2", 2).contains("on=false") && after(out, "show 3 64 2", 2).contains("InsertedToken:{id:\"evmevel:data_chip\""), out);
    }

    /** Job 29: a stick opens the chest, not the settings; the configurizer's dialog saves layout, join and face overrides. */
    @Test
    void storageOpensItsChestAndSavesItsHousing() throws Exception {
        String out = legacy("place programmable_storage 0 64 2", "place programmable_storage 2 64 2", "hold minecraft:stick",
                "use 0 64 2", "gui", "close", "hold configurizer", "use 0 64 2", "click 3", "click 4", "close",
                "use 2 64 2", "click 2", "close", "show 0 64 2", "show 2 64 2");
        assertTrue(after(out, "gui").contains("screen GuiChest"), out);
        assertTrue(after(out, "show 0 64 2").contains("MainTextureLayout:1,") && after(out, "show 0 64 2").contains("TextureJoinDirection:2"), out);
        assertTrue(after(out, "show 2 64 2").contains("FaceTexturesEnabled:1b"), out);
    }

    /** Job 31: Done refuses a throughput of letters; the battery's and the port's faces, throughput and channels are saved. */
    @Test
    void resourcePortsSaveTheirSettings() throws Exception {
        String out = legacy("place battery_block 0 64 2", "place power_port 2 64 2", "hold minecraft:stick", "use 0 64 2",
                "type 12 abc", "click 11", "type 12 250", "click 5", "click 2", "click 3", "type 7 3,5", "close",
                "use 2 64 2", "click 8", "type 12 40", "click 2", "type 6 7", "click 4", "show 0 64 2", "show 2 64 2");
        assertFalse(after(out, "click 11").contains("screen now closed"), out);
        String battery = after(out, "show 0 64 2"), port = after(out, "show 2 64 2");
        assertTrue(battery.contains("PortFaces:[I;0,0,0,1,0,0]") && battery.contains("PortThroughput:250L"), out);
        assertTrue(battery.contains("PortRedstoneMode:1") && battery.contains("RedstoneChannels:[I;3,5]"), out);
        assertTrue(port.contains("PortFaces:[I;0,0,2,1,0,1]") && port.contains("PortThroughput:40L") && port.contains("RedstoneChannels:[I;7]"), out);
    }

    /** Job 32: a stick's edit of the APU is not saved; the configurizer's mode and channels are; a tank at the inlet is seen. */
    @Test
    void apuSavesModeAndChannelsOnlyWithTheConfigurizer() throws Exception {
        String out = legacy("place apu 0 64 2", "place apu 3 64 2", "hold minecraft:stick", "use 0 64 2", "click 3",
                "close", "show 0 64 2", "hold configurizer", "use 0 64 2", "click 3", "click 3", "click 1", "type 3 1,2",
                "type 4 4", "type 5 6", "close", "use 3 64 2", "click 3", "click 3", "click 3", "close",
                "place hexagonal_fuel_tank 1 64 2 east", "tick 40", "show 0 64 2", "show 3 64 2");
        assertTrue(after(out, "show 0 64 2").contains("ApuMode:0,"), out);
        String first = after(out, "show 0 64 2", 2);
        assertTrue(first.contains("ApuMode:2,ApuReceive:[I;1,2],ApuRfChannels:[I;4],ApuFuelChannels:[I;6],ApuInlet:1b"), out);
        assertTrue(after(out, "show 3 64 2").contains("ApuMode:3,") && after(out, "show 3 64 2").contains("ApuInlet:0b"), out);
    }

    /** Job 34: the autopilot saves its activation and channels; the waypoint refuses a delay of letters, then saves its settings. */
    @Test
    void autopilotAndWaypointSaveTheirSettings() throws Exception {
        String out = legacy("place autopilot 0 64 2", "place waypoint 3 64 2", "use 0 64 2", "click 1", "click 2",
                "type 4 2,4", "click 3", "use 3 64 2", "click 3", "click 4", "click 5", "click 6", "type 8 abc", "click 2",
                "type 8 40", "click 2", "show 0 64 2", "show 3 64 2");
        assertFalse(after(out, "click 2", 2).contains("screen now closed"), out);
        assertTrue(after(out, "show 0 64 2").contains("RedstoneChannels:[I;2,4],RedstoneChannel:2,AutopilotTrigger:2,"), out);
        assertTrue(after(out, "show 3 64 2").contains("WaypointAuto:0b,WaypointDirect:1b,WaypointDelay:40,WaypointStop:2,WaypointDepart:2,WaypointHeight:8"), out);
    }

    /** Job 37: mode channels are sent only once all three fields parse. */
    @Test
    void pilotModesSendChannelsOnlyWhenAllParse() throws Exception {
        String out = legacy("place programmable_block 0 65 4", "place vehicle_controller 0 66 4", "hold configurizer",
                "use 0 66 4", "type 1 12", "type 2 3, 4", "type 3 5,,6", "tick 8", "show 0 66 4", "type 3 x7", "tick 8",
                "show 0 66 4");
        assertTrue(after(out, "show 0 66 4").contains("VehicleModeChannels0:{RedstoneChannels:[I;],"), out);
        String saved = after(out, "show 0 66 4", 2);
        assertTrue(saved.contains("VehicleModeChannels0:{RedstoneChannels:[I;12],") && saved.contains("VehicleModeChannels1:{RedstoneChannels:[I;3,4],"), out);
        assertTrue(saved.contains("VehicleModeChannels2:{RedstoneChannels:[I;7],") && saved.contains("VehicleControllerControls:1b"), out);
    }

    /** Job 41: clicks lock and unlock couplers; a broken channel list is not stored; the dialog saves channels, polarity and articulation. */
    @Test
    void couplersLockAndTakeTheirSettings() throws Exception {
        String out = legacy("place programmable_block 0 65 3", "place square_coupler 0 65 4 north",
                "place vehicle_coupler_slab 3 65 4 north", "use 0 65 4", "use 3 65 4", "use 3 65 4", "tick 2",
                "show 0 65 4", "show 3 65 4", "hold configurizer", "use 0 65 4", "type 4 1,,2", "tick 8", "type 4 9, 10",
                "click 1", "click 2", "tick 8", "click 3", "tick 2", "show 0 65 4", "use 3 65 4", "type 4 4", "tick 8",
                "click 3", "tick 2", "show 3 65 4");
        assertTrue(after(out, "show 0 65 4").contains("locked=true") && after(out, "show 3 65 4").contains("locked=false"), out);
        String square = after(out, "show 0 65 4", 2);
        assertTrue(square.contains("CouplerArticulation:1b,RedstoneChannels:[I;9,10],") && square.contains("CouplerInverted:1b"), out);
        assertFalse(out.contains("RedstoneChannels:[I;1,2]"), out);
        assertTrue(after(out, "show 3 65 4", 2).contains("RedstoneChannels:[I;4],"), out);
    }

    /** Job 44: a wheel with no slab is refused, a large one fills 2x2; the gear's dialog settings extend it into reserved cells. */
    @Test
    void landingGearTakesSettingsAndExtends() throws Exception {
        String out = legacy("place wheel_small 8 65 3 south", "place programmable_slab 6 65 4", "place wheel_large 6 65 3 south",
                "show 7 66 3", "place landing_gear 0 66 4", "hold configurizer", "use 0 66 4", "click 1", "click 2",
                "click 2", "click 4", "type 6 5, 6", "click 0", "tick 8", "click 5", "tick 40", "show 0 66 4",
                "show 0 64 4");
        assertTrue(after(out, "place wheel_small 8 65 3 south").contains("FAIL: minecraft:air"), out);
        assertTrue(after(out, "show 7 66 3").contains("evmevel:wheel_large[facing=north,part=3]"), out);
        String gear = after(out, "show 0 66 4");
        assertTrue(gear.contains("extended=true") && gear.contains("GearSize:1,ExtensionPixels:32,RedstoneMode:2,RedstoneChannels:[I;5,6],"), out);
        assertTrue(after(out, "show 0 64 4").contains("lower=true") && after(out, "show 0 64 4").contains("GearHasOwner:1b"), out);
    }

    /** Job 48: a scan with no surface reports it; with one, the dialog's settings are saved and the blocks leave and come back. */
    @Test
    void turntableScansAndRestoresItsBlocks() throws Exception {
        String out = legacy("place turntable_controller 0 64 0 south", "use 0 64 0", "click 7", "tick 5", "close",
                "show 0 64 0", "place turntable_surface 0 64 -1 down", "place turntable_surface 1 64 -1 down",
                "place turntable_surface 0 64 -2 down", "place turntable_surface 1 64 -2 down",
                "place programmable_block 0 65 -1", "place minecraft:stone 1 65 -2", "use 0 64 0", "click 4", "click 1",
                "click 11", "type 12 3,5", "type 14 7", "click 2", "click 10", "click 7", "tick 100", "show 0 64 0",
                "show 0 65 -1", "show 1 65 -2", "click 8", "tick 100", "close", "show 0 64 0", "show 0 65 -1",
                "show 1 65 -2");
        assertTrue(after(out, "show 0 64 0").contains("Error:\"Place Programmable Surface blocks in front of the controller\""), out);
        String scanned = after(out, "show 0 64 0", 2);
        assertTrue(scanned.contains("ScanMode:1,") && scanned.contains("RPM:5.5d") && scanned.contains("Clockwise:0b"), out);
        assertTrue(scanned.contains("ScanChannels:\"3, 5\"") && scanned.contains("DirectionChannels:\"7\""), out);
        assertTrue(after(out, "show 0 65 -1").contains("minecraft:air") && after(out, "show 1 65 -2").contains("minecraft:air"), out);
        assertTrue(after(out, "show 0 64 0", 3).contains("Status:\"Restored at 0 degrees\""), out);
        assertTrue(after(out, "show 0 65 -1", 2).contains("evmevel:programmable_block") && after(out, "show 1 65 -2", 2).contains("minecraft:stone"), out);
    }

    /** Job 56: the empty hand opens no settings; the configurizer opens each block's dialog and none on stone. */
    @Test
    void configurizerOpensDialogsOnlyWhereThereAreSome() throws Exception {
        String out = legacy("place programmable_block 0 64 0", "place square_coupler 2 64 0", "place minecraft:stone 6 64 0",
                "use 0 64 0", "gui", "use 2 64 0", "gui", "hold configurizer", "use 0 64 0", "gui", "close", "use 2 64 0",
                "gui", "click 2", "close", "show 2 64 0", "use 6 64 0", "gui");
        assertTrue(after(out, "use 0 64 0").contains("client PASS, server PASS") && after(out, "gui").contains("no screen open"), out);
        assertTrue(after(out, "gui", 2).contains("no screen open"), out);
        assertTrue(after(out, "gui", 3).contains("screen GuiProgrammableWall") && after(out, "gui", 4).contains("screen GuiCoupler"), out);
        assertTrue(after(out, "show 2 64 0").contains("CouplerArticulation:1b"), out);
        assertTrue(after(out, "use 6 64 0").contains("client PASS, server PASS") && after(out, "gui", 5).contains("no screen open"), out);
    }

    /** Job 44: breaking a helper cell of the extended gear takes the whole gear, so its settings drop only once. */
    @Test
    void brokenHelperCellTakesTheWholeGear() throws Exception {
        String out = legacy("place landing_gear 0 66 4", "hold configurizer", "use 0 66 4", "click 1", "click 2", "click 2",
                "click 4", "type 6 5, 6", "click 0", "tick 8", "click 5", "tick 40", "hold air", "break 0 64 4", "tick 5",
                "show 0 66 4", "entities");
        assertTrue(after(out, "show 0 66 4").contains("minecraft:air"), out);
        assertTrue(after(out, "entities").contains("gear_extender"), out);
    }
}
