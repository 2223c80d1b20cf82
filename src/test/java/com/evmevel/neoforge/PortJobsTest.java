/*
 * Plays each port scenario through the launcher with LauncherRun.port, mostly including one wrong
 * move by the player. It checks the printed results: block states and tile data from show, the
 * open screen from gui, and the outcome of each use or place. Every test starts a fresh run with
 * the shared options. times repeats groups of actions, and TOO_MANY checks that a channel list is
 * cut to its first 64 entries.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.tiles.FilesystemTextureDiscovery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The port's jobs (jobs.md), each played through the NeoForge launcher with a player's mistake. */
class PortJobsTest {
    /** 65 channels: one more than ChannelList allows. */
    private static final String TOO_MANY = IntStream.rangeClosed(1, 65).mapToObj(Integer::toString).collect(Collectors.joining(","));

    /** The port reads both as it starts: the texture folder (job 3) and the landing gear conversion, which registers its command. */
    private static Map<String, String> options;

    @BeforeAll
    static void options() throws Exception {
        // getResource must find /port-textures on the test classpath. A null URL throws here, in
        // @BeforeAll, and fails every test.
        options = Map.of("evmevel.textureDirectory", Path.of(PortJobsTest.class.getResource("/port-textures").toURI()).toString(),
                "evmevel.telescopicLanding", "true");
    }

    private static List<String> times(int n, String... actions) {
        // Collections.addAll appends the whole group on each round, so times(2, a, b) gives a, b,
        // a, b; an n of 0 gives an empty list.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) Collections.addAll(out, actions);
        return out;
    }

    /** Job 3: PNGs in the texture folder (the test resources' port-textures) become finishes. */
    @Test
    void folderTexturesBecomeFinishes() throws Exception {
        // broken panel names the file that is no image; brushed steel and dark oak plank name PNGs
        // in the Metal and Wood folders.
        String out = port(options, "place programmable_block 0 64 2", "place programmable_block 1 64 2", "hold configurizer",
                "use 0 64 2", "type -1 broken panel", "click-at 126 97", "close", "show 0 64 2",
                "use 0 64 2", "type -1 brushed steel", "click-at 126 97", "close", "show 0 64 2",
                "use 1 64 2", "type -1 dark oak plank", "click-at 126 97", "close", "show 1 64 2");
        // The file that is no image was skipped: no row matches it, so nothing is saved.
        assertTrue(after(out, "show 0 64 2").contains("housingTexture:0,"), out);
        // Finish ids come from FilesystemTextureDiscovery.identifier on the path relative to the
        // texture folder.
        assertTrue(after(out, "show 0 64 2", 2).contains("housingTexture:" + FilesystemTextureDiscovery.identifier("Metal/brushed_steel.png") + ","), out);
        assertTrue(after(out, "show 1 64 2").contains("housingTexture:" + FilesystemTextureDiscovery.identifier("Wood/dark_oak_plank.png") + ","), out);
    }

    /** Job 4: the slab and the stairs keep their own finish and step orientation; an empty hand opens no dialog. */
    @Test
    void slabAndStairsSaveTheirShapeSettings() throws Exception {
        // The slab is first used with an empty hand. In the stairs dialog, click 6 sets the step
        // orientation saved as StairRoll.
        String out = port(options, "place programmable_slab 0 64 2", "place programmable_stairs 2 64 2 east",
                "hold minecraft:air", "use 0 64 2", "gui", "hold configurizer",
                "use 0 64 2", "type -1 Finish 5", "click-at 126 121", "close", "show 0 64 2",
                "use 2 64 2", "type -1 Finish 9", "click-at 126 121", "click 6", "close", "show 2 64 2");
        // With an empty hand the use still passes on both sides but opens nothing.
        assertTrue(after(out, "use 0 64 2").contains("client PASS, server PASS"), out);
        assertTrue(after(out, "gui").contains("no screen open"), out);
        assertTrue(after(out, "show 0 64 2").contains("housingTexture:5,"), out);
        String stairs = after(out, "show 2 64 2");
        // The comma after each value keeps housingTexture:9 from matching 90-something and
        // StairRoll:1 from matching 10-something.
        assertTrue(stairs.contains("housingTexture:9,") && stairs.contains("StairRoll:1,"), out);
    }

    /** Job 5: a flat wall's finish and join, a porthole wall's shape; an empty hand opens no dialog. */
    @Test
    void wallsSaveFinishJoinAndPortholeShape() throws Exception {
        // Click 4 in the wall dialog sets the join; click 7 in the porthole wall dialog sets its
        // shape.
        String out = port(options, "place programmable_wall 0 64 2", "place programmable_porthole_wall 3 64 2",
                "hold minecraft:air", "use 0 64 2", "gui", "hold configurizer",
                "use 0 64 2", "type -1 Finish 5", "click-at 126 97", "click 4", "close", "show 0 64 2",
                "use 3 64 2", "click 7", "close", "show 3 64 2");
        assertTrue(after(out, "gui").contains("no screen open"), out);
        String wall = after(out, "show 0 64 2");
        // The wall stores finish 5 and join direction 2.
        assertTrue(wall.contains("housingTexture:5,") && wall.contains("TextureJoinDirection:2,"), out);
        assertTrue(after(out, "show 3 64 2").contains("PortholeShape:1,"), out);
    }

    /** Job 6: the diagonal wall's geometry turns its state over; the porthole keeps its look's facing and its layout. */
    @Test
    void diagonalGeometryReachesTheBlockState() throws Exception {
        // Three clicks on the diagonal wall set inverted, full width and fill 1. The porthole is
        // placed facing east and given click 5.
        String out = port(options, "place programmable_diagonal_wall 0 64 2", "place programmable_diagonal_porthole 2 64 2 east",
                "hold minecraft:air", "use 0 64 2", "gui", "hold configurizer",
                "use 0 64 2", "click 5", "click 8", "click 6", "close", "show 0 64 2",
                "use 2 64 2", "click 5", "close", "show 2 64 2");
        assertTrue(after(out, "gui").contains("no screen open"), out);
        String wall = after(out, "show 0 64 2");
        // The inverted flag reaches the block state, and the width and fill reach the tile data.
        assertTrue(wall.contains("inverted=true") && wall.contains("DiagonalFullWidth:1b") && wall.contains("DiagonalFill:1"), out);
        String porthole = after(out, "show 2 64 2");
        // After click 5 the porthole's state reads facing west, and it stores layout 1.
        assertTrue(porthole.contains("facing=west") && porthole.contains("MainTextureLayout:1,"), out);
    }

    /** Job 7: a bucket of water goes into the open part of a slab and of stairs; a second into the full slab is refused. */
    @Test
    void partialBlocksHoldOneBucket() throws Exception {
        // The slab gets two buckets in a row and the stairs one; each bucket is held again because
        // using one empties the hand.
        String out = port(options, "place programmable_slab 0 64 2", "place programmable_stairs 2 64 2",
                "hold minecraft:water_bucket", "use 0 64 2 up", "hold minecraft:water_bucket", "use 0 64 2 up",
                "hold minecraft:water_bucket", "use 2 64 2 up", "show 0 64 2", "show 2 64 2");
        // The second bucket on the slab must fail on both client and server.
        assertTrue(after(out, "use 0 64 2 up", 2).contains("client FAIL, server FAIL"), out);
        // The water sits in Side0 at 1000, one bucket.
        String water = "ContainedFluids:{Side0:{amount:1000,id:\"minecraft:water\"}}";
        assertTrue(after(out, "show 0 64 2").contains(water), out);
        assertTrue(after(out, "show 2 64 2").contains(water), out);
    }

    /** Job 8: flat glass saves its finish, layout and tint, corner glass its tint; an empty hand opens no dialog. */
    @Test
    void glassSavesItsOwnSettings() throws Exception {
        // Flat glass gets finish 5 and clicks 5 and 4; corner glass gets click 5 only.
        String out = port(options, "place programmable_glass 0 64 2", "place programmable_corner_glass 4 64 2",
                "hold minecraft:air", "use 0 64 2", "gui", "hold configurizer",
                "use 0 64 2", "type -1 Finish 5", "click-at 126 97", "click 5", "click 4", "close", "show 0 64 2",
                "use 4 64 2", "click 5", "close", "show 4 64 2");
        assertTrue(after(out, "gui").contains("no screen open"), out);
        String flat = after(out, "show 0 64 2");
        // The flat glass stores finish 5, layout 2 and tint 2.
        assertTrue(flat.contains("GlassMaterial:5,") && flat.contains("GlassTextureLayout:2,") && flat.contains("GlassTint:2,"), out);
        String corner = after(out, "show 4 64 2");
        // Corner glass stores the tint but keeps GlassMaterial at -1.
        assertTrue(corner.contains("GlassTint:2,") && corner.contains("GlassMaterial:-1,"), out);
    }

    /** Job 10: trigger artwork and channels; 65 channels keep the first 64; a button on channel 5 signals only its trigger. */
    @Test
    void triggerFollowsItsChannel() throws Exception {
        // Block 0 64 2 gets finish 3, an on texture of 8 and the 65-entry list, and later channel
        // 5; block 2 64 2 gets 7 and 9. A button on an iron block is set to channel 5 and pressed
        // by hand.
        String out = port(options, "place programmable_trigger_block 0 64 2", "place programmable_trigger_block 2 64 2",
                "hold configurizer", "use 0 64 2", "type -1 Finish 3", "click-at 126 97", "click-at 212 49",
                "type -1 Finish 8", "click-at 126 97", "click-at 304 49", "type -1 " + TOO_MANY, "close", "show 0 64 2",
                "use 0 64 2", "click-at 304 49", "type -1 5", "click -2",
                "use 2 64 2", "click-at 304 49", "type -1 7, 9", "click -2",
                "place minecraft:iron_block 0 64 5", "place push_button 0 64 6",
                "use 0 64 6", "click-at 239 44", "type -2 5", "click -1",
                "hold minecraft:air", "use 0 64 6", "tick 2", "show 0 64 2", "show 2 64 2");
        String refused = after(out, "show 0 64 2");
        // The expected list is TOO_MANY cut before its last comma, which is channels 1 to 64.
        assertTrue(refused.contains("RedstoneChannels:[I;" + TOO_MANY.substring(0, TOO_MANY.lastIndexOf(',')) + "]"), out);
        String a = after(out, "show 0 64 2", 2);
        // The channel-5 trigger keeps its finishes and reads level 15 with a signal.
        assertTrue(a.contains("housingTexture:3,") && a.contains("TriggerOnTexture:8,") && a.contains("ChannelLevel:15,") && a.contains("ChannelSignal:1b"), out);
        String b = after(out, "show 2 64 2");
        // The trigger on channels 7 and 9 stays at level 0.
        assertTrue(b.contains("RedstoneChannels:[I;7,9]") && b.contains("ChannelLevel:0,"), out);
    }

    /** Job 11: receivers on channels 5 and 8 with a button on 5; 65 channels keep the first 64. */
    @Test
    void receiverBlocksHearOnlyTheirChannel() throws Exception {
        // The first receiver is given the 65-entry list, then channel 5; the second gets channel
        // 8. A button on channel 5 is pressed by hand.
        String out = port(options, "place redstone_receiver_block 2 64 2", "place redstone_receiver_block 4 64 2",
                "place minecraft:iron_block 6 64 2", "place push_button 6 64 3", "hold minecraft:air",
                "use 2 64 2", "click 2", "click 1", "type 0 " + TOO_MANY, "click -1", "show 2 64 2",
                "use 2 64 2", "click 1", "type 0 5", "click -1",
                "use 4 64 2", "click 1", "type 0 8", "click -1",
                "hold configurizer", "use 6 64 3", "click-at 239 44", "type -2 5", "click -1",
                "hold minecraft:air", "use 6 64 3", "tick 2", "show 2 64 2", "show 4 64 2");
        String refused = after(out, "show 2 64 2");
        // The saved list ends at 63, 64, so the 65th channel was dropped; the receiver's state
        // also reads facing west.
        assertTrue(refused.contains("facing=west") && refused.contains(",63,64]"), out);
        // After the press, the channel-5 receiver reads 15.
        assertTrue(after(out, "show 2 64 2", 2).contains("WirelessReceived:15,"), out);
        // The channel-8 receiver reads 0.
        assertTrue(after(out, "show 4 64 2").contains("WirelessReceived:0,"), out);
    }

    /** Job 14: a push button and a rocker switch latch their channels; 65 channels leave the old one; the button lets go. */
    @Test
    void binaryControlsLatchTheirChannels() throws Exception {
        // The button's dialog gets the 65-entry list first, then channel 5; the switch gets
        // channel 7. Each has a trigger on its channel.
        String out = port(options, "place minecraft:iron_block 0 64 3", "place minecraft:iron_block 2 64 3",
                "place push_button 0 64 4", "place rocker_switch 2 64 4",
                "place programmable_trigger_block 0 64 8", "place programmable_trigger_block 2 64 8", "hold configurizer",
                "use 0 64 8", "click-at 304 49", "type -1 5", "click -2", "use 2 64 8", "click-at 304 49", "type -1 7", "click -2",
                "use 0 64 4", "click 1", "click-at 239 44", "type -2 " + TOO_MANY, "click -1", "show 0 64 4",
                "use 0 64 4", "click-at 239 44", "type -2 5", "click -1",
                "use 2 64 4", "click-at 239 44", "type -2 7", "click -1",
                "hold minecraft:air", "use 0 64 4", "use 2 64 4", "tick 2",
                "show 2 64 4", "show 0 64 8", "show 2 64 8", "tick 25", "show 0 64 4");
        String refused = after(out, "show 0 64 4");
        // The refused list leaves the button on channel 0; click 1 in its dialog left BaseTilt at
        // 1.
        assertTrue(refused.contains("RedstoneChannels:[I;0]") && refused.contains("BaseTilt:1,"), out);
        // The rocker switch is on and latches level 15.
        assertTrue(after(out, "show 2 64 4").contains("on=true") && after(out, "show 2 64 4").contains("LatchedLevels:[I;15]"), out);
        // Both triggers, on 5 and on 7, read 15.
        assertTrue(after(out, "show 0 64 8").contains("ChannelLevel:15,") && after(out, "show 2 64 8").contains("ChannelLevel:15,"), out);
        // After 25 more ticks the push button's state is off again.
        assertTrue(after(out, "show 0 64 4", 2).contains("on=false"), out);
    }

    /** Job 15: a thruster lever (made a twin throttle) and a wall slider send their limits' levels; Low never reaches High. */
    @Test
    void signalControlsSendLevelsWithinTheirLimits() throws Exception {
        // Click 0 makes the lever the twin throttle; its channel is 5, and the slider's is 6.
        List<String> actions = new ArrayList<>(List.of("place minecraft:iron_block 0 64 3", "place minecraft:iron_block 2 64 3",
                "place thruster_lever 0 64 4", "place wall_slider 2 64 4",
                "place redstone_receiver_block 0 64 8", "place redstone_receiver_block 2 64 8", "hold minecraft:air",
                "use 0 64 8", "click 1", "type 0 5", "click -1", "use 2 64 8", "click 1", "type 0 6", "click -1",
                "hold configurizer", "use 0 64 4", "click 0", "click-at 239 44", "type 2 5"));
        // Eleven repeats of click 3 in the lever's dialog end with LowLimit 3, below HighLimit 15.
        actions.addAll(times(11, "click 3"));
        actions.addAll(List.of("click -1", "show 0 64 4", "use 2 64 4", "click-at 239 44", "type 2 6", "click -1",
                "hold minecraft:air", "use 0 64 4", "use 2 64 4", "tick 2", "show 0 64 8", "show 2 64 8"));
        String out = port(options, actions.toArray(String[]::new));
        String lever = after(out, "show 0 64 4");
        assertTrue(lever.contains("evmevel:airliner_throttle") && lever.contains("LowLimit:3,") && lever.contains("HighLimit:15,"), out);
        // The receiver on 5 reads 3 from the lever.
        assertTrue(after(out, "show 0 64 8").contains("WirelessReceived:3,"), out);
        // The receiver on 6 reads 5 from the slider.
        assertTrue(after(out, "show 2 64 8").contains("WirelessReceived:5,"), out);
    }

    /** Job 16: the configurizer opens each block's own dialog, and none on a vanilla block. */
    @Test
    void configurizerOpensEachBlocksDialog() throws Exception {
        String out = port(options, "place programmable_block 0 64 2", "place minecraft:iron_block 6 64 1", "place rocker_switch 6 64 2",
                "hold configurizer", "use 6 64 1", "gui", "use 0 64 2", "close", "use 6 64 2", "close");
        // The configurizer on an iron block passes but leaves no screen open.
        assertTrue(after(out, "use 6 64 1").contains("client PASS, server PASS") && after(out, "gui").contains("no screen open"), out);
        // The programmable block opens the cube screen.
        assertTrue(after(out, "use 0 64 2").contains("opened NativeCubeScreen"), out);
        // The rocker switch opens the binary control screen.
        assertTrue(after(out, "use 6 64 2").contains("opened NativeBinaryControlScreen"), out);
    }

    /** Job 17: a door needs a floor; the dialog's motion and layout stay on their door; use opens both doors. */
    @Test
    void doorsPlaceOnAFloorAndOpen() throws Exception {
        // The door at 8 64 2 has no iron block below it; the other two stand on iron floors at y
        // 63.
        String out = port(options, "place minecraft:iron_block 0 63 2", "place minecraft:iron_block 4 63 2",
                "place programmable_door 8 64 2", "place programmable_door 0 64 2", "place space_sliding_door 4 64 2",
                "hold configurizer", "use 0 64 2", "click 0", "click 3", "close",
                "hold minecraft:air", "use 0 64 2", "use 4 64 2", "tick 30", "show 0 64 2", "show 4 64 2");
        // That placement fails and leaves air.
        assertTrue(after(out, "place programmable_door 8 64 2").contains("FAIL: Block{minecraft:air}"), out);
        String a = after(out, "show 0 64 2");
        // The dialog's clicks left slide direction 1 and layout 1 on the first door, and the
        // empty-hand use opened it.
        assertTrue(a.contains("open=true") && a.contains("SpaceSlideDirection:1,DoorTextureLayout:1,"), out);
        String b = after(out, "show 4 64 2");
        // The space sliding door opens too and keeps direction 0.
        assertTrue(b.contains("evmevel:space_sliding_door") && b.contains("open=true") && b.contains("SpaceSlideDirection:0,"), out);
    }

    /** Job 19: a dialog edit before the columns form is dropped; after the first use the settings reach both columns. */
    @Test
    void segmentedDoorFormsThenKeepsItsSettings() throws Exception {
        // The first edit comes before any empty-hand use. The second comes after a use and 40
        // ticks, and another use and 40 ticks follow.
        String out = port(options, "place minecraft:iron_block 0 63 2", "place minecraft:iron_block 1 63 2",
                "place segmented_door 0 64 2", "place segmented_door 0 65 2", "place segmented_door 1 64 2", "place segmented_door 1 65 2",
                "hold configurizer", "use 0 64 2", "click 3", "click -1", "show 0 64 2",
                "hold minecraft:air", "use 0 64 2", "tick 40",
                "hold configurizer", "use 0 64 2", "click 3", "click 5", "click -1",
                "hold minecraft:air", "use 0 64 2", "tick 40", "show 0 64 2", "show 1 64 2");
        String early = after(out, "show 0 64 2");
        // The early edit is not kept: slide 0 and not configured.
        assertTrue(early.contains("SegmentedSlide:0,") && early.contains("SegmentedConfigured:0b"), out);
        // Both columns carry slide 1, speed 5, a width of two columns and the open flag.
        for (String column : List.of(after(out, "show 0 64 2", 2), after(out, "show 1 64 2")))
            assertTrue(column.contains("SegmentedSlide:1,") && column.contains("SegmentedSpeed:5,") && column.contains("SegmentedColumns:2,")
                    && column.contains("SegmentedOpen:1b"), out);
    }

    /** Job 20: linked trapdoors share their settings and open together; 65 channels keep the first 64; the diagonal one widens. */
    @Test
    void linkedTrapdoorsShareSettings() throws Exception {
        // A show is taken right after typing the 65-entry list, then channel 5 replaces it before
        // Done. The diagonal trapdoor gets click 4.
        String out = port(options, "place programmable_trapdoor 0 64 2", "place programmable_trapdoor 1 64 2", "place programmable_diagonal_trapdoor 4 64 2",
                "hold configurizer", "use 0 64 2", "click 3", "click 5", "click 1", "type 2 " + TOO_MANY, "show 0 64 2",
                "type 2 5", "click -1", "use 4 64 2", "click 4", "click -1",
                "hold minecraft:air", "use 0 64 2", "tick 20", "show 0 64 2", "show 1 64 2", "show 4 64 2");
        // That first show already ends at 63, 64.
        assertTrue(after(out, "show 0 64 2").contains(",63,64]"), out);
        // Both linked trapdoors are open and share sliding, layout 2 and channel 5.
        for (String door : List.of(after(out, "show 0 64 2", 2), after(out, "show 1 64 2")))
            assertTrue(door.contains("open=true") && door.contains("TrapdoorSliding:1b") && door.contains("TrapdoorTextureLayout:2,")
                    && door.contains("RedstoneChannels:[I;5]"), out);
        String diagonal = after(out, "show 4 64 2");
        // The diagonal trapdoor stays closed but stores the full width.
        assertTrue(diagonal.contains("open=false") && diagonal.contains("DiagonalFullWidth:1b"), out);
    }

    /** Job 21: a light toggles by hand and saves finish, channels and trigger; a channel list that does not parse greys Done. */
    @Test
    void lightsToggleAndSaveTheirSettings() throws Exception {
        // The light is used once before the configurizer is held. 4,,9 has an empty entry and
        // greys Done; 3, 5 parses and is kept.
        String out = port(options, "place programmable_light 0 64 2", "place programmable_light_slab 2 64 2",
                "use 0 64 2", "show 0 64 2", "hold configurizer",
                "use 0 64 2", "type 5 Finish 5", "click-at 126 97", "click 3", "type 5 4,,9", "gui",
                "type 5 3, 5", "click 6", "click 4", "show 0 64 2",
                "use 2 64 2", "type 5 Finish 7", "click-at 126 97", "click 6", "close", "show 2 64 2");
        // After the bare-hand use the light stores LightOn false.
        assertTrue(after(out, "show 0 64 2").contains("LightOn:0b"), out);
        // The gui print shows Done inactive while 4,,9 is typed.
        assertTrue(after(out, "gui").contains("\"Done\" (inactive)"), out);
        String light = after(out, "show 0 64 2", 2);
        // The light stores face finish 5, trigger 1 and channels 3 and 5.
        assertTrue(light.contains("LightFaceTexture:5,") && light.contains("LightTrigger:1,") && light.contains("RedstoneChannels:[I;3,5]"), out);
        String slab = after(out, "show 2 64 2");
        // The light slab stores finish 7 and the join set by click 6.
        assertTrue(slab.contains("LightFaceTexture:7,") && slab.contains("LightJoin:1b"), out);
    }

    /** Job 26: a chip reader refuses an access card, which the card reader then takes; the chip reader takes a data chip. */
    @Test
    void credentialReadersTakeOnlyTheirToken() throws Exception {
        // The access card is used on the chip slot first, then on the card slot; the data chip
        // follows on the chip slot.
        String out = port(options, "place programmable_block 0 64 1", "place programmable_block 3 64 1",
                "place access_card_slot 0 64 2", "place data_chip_slot 3 64 2",
                "hold access_card", "use 3 64 2", "use 0 64 2", "tick 2", "show 0 64 2", "show 3 64 2",
                "hold data_chip", "use 3 64 2", "tick 2", "show 3 64 2");
        String card = after(out, "show 0 64 2");
        // The card slot is on and holds the card.
        assertTrue(card.contains("on=true") && card.contains("InsertedToken:{count:1,id:\"evmevel:access_card\"}"), out);
        String refused = after(out, "show 3 64 2");
        // The refused chip slot stays off and has no InsertedToken at all.
        assertTrue(refused.contains("on=false") && !refused.contains("InsertedToken"), out);
        String chip = after(out, "show 3 64 2", 2);
        // The same slot then takes the data chip and turns on.
        assertTrue(chip.contains("on=true") && chip.contains("InsertedToken:{count:1,id:\"evmevel:data_chip\"}"), out);
    }

    /** Job 28: a finish search without a match chooses nothing; each storage keeps its own settings. */
    @Test
    void storageDialogSavesItsSettings() throws Exception {
        // zzzz matches nothing, so the click picks no row; clicks 0 and 2 follow.
        String out = port(options, "place programmable_storage 0 64 2", "place programmable_storage 3 64 2", "hold configurizer",
                "use 0 64 2", "type 3 zzzz", "click-at 126 97", "show 0 64 2", "click 0", "click 2", "close", "show 0 64 2",
                "use 3 64 2", "type 3 Finish 8", "click-at 126 97", "close", "show 3 64 2");
        // With no match the storage keeps housing texture 14.
        assertTrue(after(out, "show 0 64 2").contains("housingTexture:14,"), out);
        String first = after(out, "show 0 64 2", 2);
        // Clicks 0 and 2 saved face textures and layout 1, and the finish is still 14.
        assertTrue(first.contains("FaceTexturesEnabled:1b") && first.contains("MainTextureLayout:1,") && first.contains("housingTexture:14,"), out);
        // The second storage keeps its own finish, 8.
        assertTrue(after(out, "show 3 64 2").contains("housingTexture:8,"), out);
    }

    /** Job 31: the creative tab gets its own stacks and the added ones; the ingredients are plain items that open nothing. */
    @Test
    void creativeTabAndPlainIngredients() throws Exception {
        // The ingot and the plate are used in the air; the block at 0 64 2 is then used with the
        // plate still held.
        String out = port(options, "hold programmable_matter_ingot", "use-item", "hold programmable_plate", "use-item",
                "place programmable_block 0 64 2", "use 0 64 2", "gui");
        // The tab's contents show only in the launcher's load lines: 101 stacks of its own, 58 added by the event.
        assertTrue(java.util.regex.Pattern.compile("creative tab evmevel:evmevel\\D*101\\D+58\\D").matcher(out).find(), out);
        // Using an ingredient passes on both sides, and the line after holding the plate names it.
        assertTrue(after(out, "use-item").contains("client PASS, server PASS") && after(out, "hold programmable_plate").contains("evmevel:programmable_plate"), out);
        // Using the block with the plate opens no screen.
        assertTrue(after(out, "use 0 64 2").contains("client PASS, server PASS") && after(out, "gui").contains("no screen open"), out);
    }

    /** Job 38: the infuser refuses a block as input, infuses an iron ingot and charges a battery module. */
    @Test
    void infuserMakesMatterAndChargesBatteries() throws Exception {
        // The same sequence of clicks moves each held stack into an infuser. The first gets a
        // programmable block, then an iron ingot and a redstone block, and the second a battery
        // module and redstone.
        String out = port(options, "place programmable_matter_infuser 0 64 2", "place programmable_matter_infuser 3 64 2",
                "hold programmable_block", "use 0 64 2", "click-at 161 199", "click-at 101 91", "close", "show 0 64 2",
                "hold minecraft:iron_ingot", "use 0 64 2", "click-at 161 199", "click-at 101 91", "close",
                "hold minecraft:redstone_block", "use 0 64 2", "click-at 161 199", "click-at 173 91", "close",
                "hold battery_module", "use 3 64 2", "click-at 161 199", "click-at 101 91", "close",
                "hold minecraft:redstone", "use 3 64 2", "click-at 161 199", "click-at 173 91", "close",
                "tick 250", "show 0 64 2", "show 3 64 2");
        // The programmable block is refused, so the first show lists no items.
        assertTrue(after(out, "show 0 64 2").contains("Items:[]"), out);
        // After 250 ticks slot 2 holds one programmable matter ingot.
        assertTrue(after(out, "show 0 64 2", 2).contains("{Slot:2b,Stack:{count:1,id:\"evmevel:programmable_matter_ingot\"}}"), out);
        // The second infuser's battery reads 1650 energy.
        assertTrue(after(out, "show 3 64 2").contains("BatteryEnergy:1650"), out);
    }

    /** Job 41: square couplers lock on their channel; channel text that does not parse keeps the dialog open. */
    @Test
    void couplersLockOnTheirChannel() throws Exception {
        // A rocker on channel 5 sits on the block at 0 64 6. Typing abc and then click 5 leaves
        // the coupler's dialog open; channel 5 is then typed and click 5 given again.
        String out = port(options, "place programmable_block 0 64 6", "place rocker_switch 0 64 5 south", "hold configurizer",
                "use 0 64 5", "click-at 239 44", "type 2 5", "click -1",
                "place square_coupler 0 64 2 west", "place square_coupler 1 64 2 east", "tick 2",
                "use 0 64 2", "type 1 abc", "click 5", "gui", "type 1 5", "click 5",
                "use 1 64 2", "type 1 5", "click 3", "click 5",
                "hold minecraft:air", "use 0 64 5", "tick 3", "show 0 64 2", "show 1 64 2");
        // The gui print shows the coupler screen still open after the bad text.
        assertTrue(after(out, "gui").contains("screen NativeCouplerScreen"), out);
        String first = after(out, "show 0 64 2"), second = after(out, "show 1 64 2");
        // The first coupler is locked on channel 5.
        assertTrue(first.contains("locked=true") && first.contains("RedstoneChannels:[I;5]"), out);
        // The second coupler's click 3 left articulation on, and it is locked.
        assertTrue(second.contains("locked=true") && second.contains("CouplerArticulation:1b"), out);
    }

    /** Job 42: gear columns assemble and stow by hand; a column that mixes arm types is refused. */
    @Test
    void gearColumnsAssembleAndStow() throws Exception {
        // Three columns hang under blocks at y 67: extenders over a wheel, one swing arm, and an
        // extender over a swing arm over a plate.
        String out = port(options, "place programmable_block 0 67 2", "place gear_extender 0 66 2 up", "place gear_extender 0 65 2 up",
                "place landing_wheel 0 64 2 up", "place programmable_block 3 67 2", "place gear_swing_arm 3 66 2 up",
                "place programmable_block 6 67 2", "place gear_extender 6 66 2 up", "place gear_swing_arm 6 65 2 up",
                "place landing_plate 6 64 2 up", "tick 5", "show 6 66 2",
                "hold minecraft:air", "use 0 65 2", "use 3 66 2", "tick 100", "show 0 66 2", "show 3 66 2");
        String mixed = after(out, "show 6 66 2");
        // The mixed column does not assemble and stores the error text.
        assertTrue(mixed.contains("assembled=false") && mixed.contains("GearError:\"Do not mix arm types in a column\""), out);
        // The two good columns, used by hand and given 100 ticks, end assembled with progress 0
        // and no deploy target.
        for (String arm : List.of(after(out, "show 0 66 2"), after(out, "show 3 66 2")))
            assertTrue(arm.contains("assembled=true") && arm.contains("GearProgress:0.0d") && arm.contains("GearTargetDeployed:0b"), out);
    }

    /** Job 43: the track dialog, opened by hand or with the configurizer, cycles the style; an ingot opens nothing. */
    @Test
    void trackStylesCycle() throws Exception {
        // Each track stands on a block. The compact one is used by hand, the armoured with the
        // configurizer and the bogie with an ingot.
        String out = port(options, "place programmable_block 0 63 2", "place compact_track 0 64 2 down",
                "place programmable_block 3 63 2", "place armoured_track 3 64 2 down",
                "place programmable_block 6 63 2", "place bogie_track 6 64 2 down", "tick 3",
                "hold minecraft:air", "use 0 64 2", "click 0", "tick 2", "click 1",
                "hold configurizer", "use 3 64 2", "click 0", "tick 2", "click 0", "tick 2", "click 1",
                "hold programmable_matter_ingot", "use 6 64 2", "gui", "tick 2", "show 0 64 2", "show 3 64 2", "show 6 64 2");
        // Using the ingot on the bogie passes but opens no screen.
        assertTrue(after(out, "use 6 64 2").contains("client PASS, server PASS") && after(out, "gui").contains("no screen open"), out);
        // The compact track ends at style 1.
        assertTrue(after(out, "show 0 64 2").contains("TrackStyle:1,"), out);
        // The armoured track ends at style 0.
        assertTrue(after(out, "show 3 64 2").contains("TrackStyle:0,"), out);
        // The bogie track keeps style 2.
        assertTrue(after(out, "show 6 64 2").contains("TrackStyle:2,"), out);
    }

    /** Job 44: side wheels go on a slab's side, not on a full block; the large wheel's four cells break together. */
    @Test
    void sideWheelsNeedASlab() throws Exception {
        // The small wheel goes on the slab's south face; the large one is placed at 6 64 2, and 7
        // 65 2 is shown.
        String out = port(options, "place programmable_slab 0 64 3", "place wheel_small 0 64 2 south",
                "place programmable_slab 6 64 3", "place wheel_large 6 64 2 south", "show 7 65 2",
                "place programmable_block 9 64 3", "place wheel_small 9 64 2 south",
                "break 6 65 2", "show 6 64 2", "show 7 64 2");
        // The small wheel's placement is consumed and its state faces north, part 0.
        assertTrue(after(out, "place wheel_small 0 64 2 south").contains("CONSUME: Block{evmevel:wheel_small}[facing=north,part=0]"), out);
        // The large wheel fills 7 65 2 as part 3.
        assertTrue(after(out, "show 7 65 2").contains("Block{evmevel:wheel_large}[facing=north,part=3]"), out);
        // Against a full block the small wheel fails and leaves air.
        assertTrue(after(out, "place wheel_small 9 64 2 south").contains("FAIL: Block{minecraft:air}"), out);
        // Breaking 6 65 2 also removes 6 64 2 and 7 64 2.
        assertTrue(after(out, "show 6 64 2").contains("Block{minecraft:air}") && after(out, "show 7 64 2").contains("Block{minecraft:air}"), out);
    }

    /** Job 47: two flat tables join, take a chip and save the dialog's speed and channel; an ingot installs nothing. */
    @Test
    void navigationTablesJoinAndTakeAChip() throws Exception {
        // The chip goes into the second flat table and the ingot into the angled one. The
        // configurizer's dialog then sets the speed and channel 12.
        String out = port(options, "place navigation_table_flat 0 64 2", "place navigation_table_flat 1 64 2",
                "place navigation_table_angled 4 64 2", "tick 3",
                "hold data_chip", "use 1 64 2 south", "hold programmable_matter_ingot", "use 4 64 2 south", "close",
                "hold configurizer", "use 0 64 2 south", "click 5", "click 1", "type 3 12", "tick 2", "click 2", "tick 2",
                "show 1 64 2", "show 4 64 2");
        String joined = after(out, "show 1 64 2");
        // The second flat table's state and data show the join, the width of 2, the chip, channel
        // 12 and speed 2.
        assertTrue(joined.contains("connections=8") && joined.contains("NavigationWidth:2,") && joined.contains("NavigationChip:{count:1,id:\"evmevel:data_chip\"}")
                && joined.contains("NavigationChannels:[I;12]") && joined.contains("NavigationSpeed:2"), out);
        // The angled table took no chip.
        assertFalse(after(out, "show 4 64 2").contains("NavigationChip:"), out);
    }

    /** Job 50: a fluid port gated on channel 9 moves water from tank A to tank B; a negative throughput greys Done. */
    @Test
    void fluidPortMovesWaterWhileItsChannelIsOn() throws Exception {
        // Two buckets go into tank A. The port's dialog gets throughput -5 first, then 250 and
        // channel 9, and the rocker on 9 is switched on last.
        String out = port(options, "place hexagonal_fuel_tank 0 64 2", "place fluid_port 0 64 3", "place hexagonal_fuel_tank 0 64 4",
                "place minecraft:iron_block 3 64 6", "place rocker_switch 3 64 7",
                "hold minecraft:water_bucket", "use 0 64 2 west", "hold minecraft:water_bucket", "use 0 64 2 west",
                "hold minecraft:air", "use 0 64 3 west", "click 5", "click 5", "click 6", "click 9", "type 12 -5", "gui", "click 11",
                "tick 1", "show 0 64 3", "type 12 250", "click 2", "click 3", "type 5 9", "click 4", "tick 10", "show 0 64 4",
                "hold configurizer", "use 3 64 7", "click-at 239 44", "type -2 9", "click -1",
                "hold minecraft:air", "use 3 64 7", "tick 4", "show 0 64 2", "show 0 64 3", "show 0 64 4");
        // With -5 typed Done is greyed, and the port keeps throughput 0.
        assertTrue(after(out, "gui").contains("\"Done\" (inactive)") && after(out, "show 0 64 3").contains("PortThroughput:0L"), out);
        // Before the channel is on, tank B has no fluid.
        assertFalse(after(out, "show 0 64 4").contains("NativeTankFluid"), out);
        // At the end tank A has none either: of the 2000 poured in, 1000 is in the port and 1000
        // in tank B.
        assertFalse(after(out, "show 0 64 2").contains("NativeTankFluid"), out);
        String port = after(out, "show 0 64 3", 2);
        // The port holds 1000 and stores 250; PortFaces gives two faces the values 1 and 2 and the
        // other four 0.
        assertTrue(port.contains("PortFluid:{amount:1000,") && port.contains("PortFaces:[I;0,0,1,2,0,0]") && port.contains("PortThroughput:250L"), out);
        // After the channel is on, tank B holds one bucket of water.
        assertTrue(after(out, "show 0 64 4", 2).contains("NativeTankFluid:{amount:1000,id:\"minecraft:water\"}"), out);
    }

    /** Job 51: two connected tanks hold 16 buckets a cell, the 17th goes on to the next; lava is refused by the water. */
    @Test
    void connectedTanksShareTheirFluid() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place hexagonal_fuel_tank 0 64 2", "place hexagonal_fuel_tank 0 64 3"));
        // times(17, ...) uses seventeen water buckets on the first tank, each held afresh.
        actions.addAll(times(17, "hold minecraft:water_bucket", "use 0 64 2 west"));
        actions.addAll(List.of("hold minecraft:lava_bucket", "use 0 64 2 east", "close", "show 0 64 2", "show 0 64 3"));
        String out = port(options, actions.toArray(String[]::new));
        // The lava bucket on the east face opens the buffer screen.
        assertTrue(after(out, "use 0 64 2 east").contains("opened NativeBufferScreen"), out);
        // The first cell holds 16000 and the second 1000, so the seventeenth bucket went on to the
        // next cell.
        assertTrue(after(out, "show 0 64 2").contains("NativeTankFluid:{amount:16000,id:\"minecraft:water\"}"), out);
        assertTrue(after(out, "show 0 64 3").contains("NativeTankFluid:{amount:1000,id:\"minecraft:water\"}"), out);
    }

    /** Job 57: three tables in a row connect, a click does nothing, and breaking the middle one parts the ends. */
    @Test
    void industrialTablesConnect() throws Exception {
        String out = port(options, "place industrial_table 4 64 2", "place industrial_table 5 64 2", "place industrial_table 6 64 2",
                "show 5 64 2", "hold minecraft:air", "use 5 64 2", "break 5 64 2", "show 4 64 2", "show 6 64 2");
        // The middle table links on both sides.
        assertTrue(after(out, "show 5 64 2").contains("left=true,right=true"), out);
        // A bare-hand use passes and changes nothing asserted.
        assertTrue(after(out, "use 5 64 2").contains("client PASS, server PASS"), out);
        // Once the middle breaks, both ends link to nothing.
        assertTrue(after(out, "show 4 64 2").contains("left=false,right=false") && after(out, "show 6 64 2").contains("left=false,right=false"), out);
    }

    /** The convert-landing-gear command (runs/neoforge/59): refused off a wheel and without supports, queued with them. */
    @Test
    void convertLandingGearCommandChecksItsTarget() throws Exception {
        // 5 64 5 holds nothing; the wheel at 0 64 2 is tried before and after a block is put above
        // it.
        String out = port(options, "place landing_gear 0 64 2", "tick 3",
                "command evmevel convert-landing-gear 5 64 5", "command evmevel convert-landing-gear 0 64 2",
                "place programmable_block 0 65 2", "command evmevel convert-landing-gear 0 64 2");
        // The first command rejects the empty position.
        assertTrue(after(out, "command evmevel convert-landing-gear 5 64 5").contains("| Select a loaded stationary telescopic wheel"), out);
        // The first try on the wheel reports the missing supports.
        assertTrue(after(out, "command evmevel convert-landing-gear 0 64 2").contains("| Complete the source and modular mounting supports"), out);
        String queued = after(out, "command evmevel convert-landing-gear 0 64 2", 2);
        // The third command returns 1 and reports the conversion as queued.
        assertTrue(queued.contains("result 1") && queued.contains("| Stationary landing gear conversion queued."), out);
    }

    /** Job 20: a trapdoor whose item carries only a texture still goes to the upper half that was clicked. */
    @Test
    void trapdoorWithATextureTakesTheClickedHalf() throws Exception {
        // The held trapdoor's block entity data carries only an id and housingTexture. The use
        // hits the south face high up, at 0.5 0.8 1, and the trapdoor appears at 0 64 3.
        String out = port(options, "place programmable_block 0 64 2",
                "hold programmable_trapdoor[block_entity_data={id:\"evmevel:programmable_trapdoor\",housingTexture:16}]",
                "use 0 64 2 south 0.5 0.8 1", "show 0 64 3");
        String placed = after(out, "show 0 64 3");
        // It sits in the top half at position 2 and keeps housing texture 16.
        assertTrue(placed.contains("half=top") && placed.contains("TrapdoorPosition:2") && placed.contains("housingTexture:16"), out);
    }
}
