/*
 * Builds a small ground vehicle holding a lever, a wall slider and a momentary button captured
 * from the block registry, then drives it through clicks and ticks and checks each step with
 * require. The lever and slider share channel LATCH with a lever placed in the world at PARENT, so
 * publishing in either direction is checked. The button runs on channel PULSE and is checked
 * against the world clock for its timed release. The pressed button is then restored from saved
 * data at a world position, and the vehicle's persisted structure is reloaded. Each finally block
 * removes the placed blocks and puts the clock back, and the player's sneaking flag is restored on
 * the outer path.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleSignals;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.NextTickListEntry;
import net.minecraft.world.WorldServer;

/** {@code REPROLAB}: checks that a vehicle's captured lever, wall slider and momentary button
 *  controls stay interactive, linked to their channels, and restorable from saved data. */
final class CapturedControlRuntimeChecks {
    /**
     * Channel numbers. The lever, the slider and the parent lever all use LATCH; only the button
     * uses PULSE.
     */
    private static final int LATCH = 19372, PULSE = 19373;
    /**
     * Positions inside the vehicle structure, next to the pilot seat at the origin.
     */
    private static final BlockPos LEVER = new BlockPos(2, 1, 1);
    private static final BlockPos SLIDER = new BlockPos(3, 1, 1);
    private static final BlockPos BUTTON = new BlockPos(4, 1, 1);
    /**
     * World position of the parent lever. restoredButton places its button three blocks from here.
     */
    private static final BlockPos PARENT = new BlockPos(120, 120, 120);

    /**
     * Fails the whole run on the first broken expectation, naming it in the message.
     */
    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("captured controls: " + what);
    }

    /**
     * Builds one captured cell whose saved tile data carries the given position and channel.
     * Signal-control blocks get a TileEntitySignalControl, so the later getStep casts on SLIDER
     * succeed.
     */
    private static VehicleStructure.Cell cell(BlockPos pos, Block block, int channel) {
        TileEntityRedstoneChannel tile = block instanceof BlockSignalControl
                ? new TileEntitySignalControl() : new TileEntityRedstoneChannel();
        tile.func_174878_a(pos);
        tile.setRedstoneChannel(channel);
        return new VehicleStructure.Cell(pos, block.func_176223_P(),
                tile.func_189515_b(new NBTTagCompound()));
    }

    /**
     * Runs the vehicle checks, then verifies after cleanup that both channels fall to 0.
     */
    static void run(WorldServer world, EntityPlayerMP player) {
        Block lever = null, slider = null, button = null;
        // Scans every registered block. If several match a kind, the last one found is used.
        for (Block candidate : Block.field_149771_c) {
            if (candidate instanceof BlockIndustrialLever) lever = candidate;
            if (candidate instanceof BlockSignalControl
                    && ((BlockSignalControl) candidate).controlKind().equals("wall_slider"))
                slider = candidate;
            if (candidate instanceof BlockVandorSwitch
                    && ((BlockVandorSwitch) candidate).isMomentary())
                button = candidate;
        }
        // Stops the run when any of the three control kinds is not registered.
        require(lever != null && slider != null && button != null, "lever slider button registered");

        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Pilot seat at the structure origin, saved without tile data.
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(cell(LEVER, lever, LATCH));
        cells.add(cell(SLIDER, slider, LATCH));
        cells.add(cell(BUTTON, button, PULSE));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        // The structure origin is the seat cell, facing north.
        craft.install(new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        craft.func_70107_b(100, 150, 100);
        // Fetches the chunk at PARENT before blocks are set there.
        world.func_175726_f(PARENT);
        // Stone goes at the neighbouring position first, then the parent lever, and the parent's
        // tile is bound to LATCH.
        world.func_180501_a(PARENT.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
        world.func_180501_a(PARENT, lever.func_176223_P(), 2);
        TileEntityRedstoneChannel parent =
                (TileEntityRedstoneChannel) world.func_175625_s(PARENT);
        parent.setRedstoneChannel(LATCH);
        // Start time; every later clock change is an offset from it, and both finally blocks set
        // it back.
        long time = world.func_82737_E();
        boolean sneaking = player.func_70093_af();
        // Clicks run with sneaking off. The original flag is put back in the finally block.
        player.func_70095_a(false);
        try {
            // One tick before the first click, so the support checks see a ticked signal state.
            craft.signals.tick();
            require(VehicleSignals.supports(craft.view, LEVER)
                            && VehicleSignals.supports(craft.view, SLIDER)
                            && VehicleSignals.supports(craft.view, BUTTON),
                    "all captured controls interactive");
            // The lever publishes on the channel it shares with the parent lever.
            require(craft.signals.click(LEVER, player), "lever click accepted");
            // Level 15 must reach both the shared channel and the parent tile's output.
            require(RedstoneChannels.level(world, LATCH) == 15
                            && parent.getOutputLevel() == 15,
                    "lever publishes parent channel");
            require(((Boolean) craft.view.func_180495_p(LEVER)
                            .func_177229_b(BlockIndustrialLever.POWERED))
                            && ((Boolean) craft.view.func_180495_p(SLIDER)
                            .func_177229_b(BlockVandorSwitch.ON)),
                    "linked lever and slider visual states");
            // A full-on shared channel pulls the linked slider to its top step, 3.
            require(((TileEntitySignalControl) craft.view.func_175625_s(SLIDER)).getStep() == 3,
                    "linked slider follows high level");
            // Slider clicks wrap high to off, then step to the low detent (level 5).
            require(craft.signals.click(SLIDER, player)
                            && RedstoneChannels.level(world, LATCH) == 0,
                    "slider wraps high to off");
            // From step 0 a second click reaches step 1, and the parent output must follow with
            // level 5.
            require(craft.signals.click(SLIDER, player)
                            && RedstoneChannels.level(world, LATCH) == 5
                            && parent.getOutputLevel() == 5,
                    "slider low detent publishes analog5");
            // Switching the parent off and ticking must carry level 0 back into the vehicle: the
            // lever unpowered and the slider at step 0.
            parent.setLocalOn(false);
            craft.signals.tick();
            require(RedstoneChannels.level(world, LATCH) == 0
                            && !((Boolean) craft.view.func_180495_p(LEVER)
                            .func_177229_b(BlockIndustrialLever.POWERED))
                            && ((TileEntitySignalControl) craft.view.func_175625_s(SLIDER))
                            .getStep() == 0,
                    "parent latch updates both captured controls");

            // The button must stay at 15 for exactly 20 ticks, then drop to 0.
            require(craft.signals.click(BUTTON, player)
                            && RedstoneChannels.level(world, PULSE) == 15,
                    "button publishes momentary source");
            require(((Boolean) craft.view.func_180495_p(BUTTON)
                            .func_177229_b(BlockVandorSwitch.ON)),
                    "button shows pressed visual");
            // Place the captured button in the world from its saved data, including its pressed
            // visual, so restore from NBT is checked and not only the in-memory state.
            restoredButton(world, (BlockVandorSwitch) button, craft.structure.at(BUTTON));
            // At start + 19 the pulse is still 15.
            world.func_82738_a(time + 19);
            craft.signals.tick();
            require(RedstoneChannels.level(world, PULSE) == 15,
                    "button remains high for19 ticks");
            // At start + 20 the channel drops to 0 and the pressed visual clears.
            world.func_82738_a(time + 20);
            craft.signals.tick();
            require(RedstoneChannels.level(world, PULSE) == 0
                            && ((Boolean) craft.view.func_180495_p(BUTTON)
                            .func_177229_b(BlockVandorSwitch.ON)) == false,
                    "button releases at20 ticks");

            // A repeated click before expiry refreshes the pulse.
            require(craft.signals.click(BUTTON, player), "button second pulse");
            // The first repeat press happens at start + 20, so alone it would end at 40. Pressing
            // again at 30 moves the end to 50. Level 15 at 49 therefore proves the refresh, and 0
            // at 50 proves the release.
            world.func_82738_a(time + 30);
            require(craft.signals.click(BUTTON, player), "held button refreshes pulse");
            world.func_82738_a(time + 49);
            craft.signals.tick();
            require(RedstoneChannels.level(world, PULSE) == 15,
                    "repeated press extends pulse");
            world.func_82738_a(time + 50);
            craft.signals.tick();
            require(RedstoneChannels.level(world, PULSE) == 0,
                    "repeated press eventually releases");

            // Persist the signals and rebuild a view from the stored structure.
            require(craft.signals.click(SLIDER, player), "slider before snapshot");
            // The slider click before this leaves step 1 with the lever still powered. The
            // structure rebuilt into a new VehicleWorld must show both.
            craft.signals.persist();
            VehicleWorld reloaded = new VehicleWorld(world, craft.structure);
            require(((TileEntitySignalControl) reloaded.func_175625_s(SLIDER)).getStep() == 1
                            && ((Boolean) reloaded.func_180495_p(LEVER)
                            .func_177229_b(BlockIndustrialLever.POWERED)),
                    "snapshot retains linked control values and visual states");
            // Parent switched off and ticked once more before the vehicle is removed.
            parent.setLocalOn(false);
            craft.signals.tick();
        } finally {
            // Removes the vehicle and both placed blocks, and resets the clock and the sneaking
            // flag, even when a check throws.
            craft.func_70106_y();
            world.func_175698_g(PARENT);
            world.func_175698_g(PARENT.func_177968_d());
            world.func_82738_a(time);
            player.func_70095_a(sneaking);
        }
        // Runs after cleanup, so zero levels show that removing the vehicle withdrew its channel
        // outputs.
        require(RedstoneChannels.level(world, LATCH) == 0
                        && RedstoneChannels.level(world, PULSE) == 0,
                "despawn unregisters outputs");
        System.out.println("[evmevel][reprolab] captured-controls PASS lever wall-slider parent-network linked-controls analog-detents pressed-visual button20-tick-release repeated-press parked-button-reload scheduled-release snapshot cleanup");
    }

    /** Place the captured button at world coordinates, restore its translated NBT/visual state,
     *  and check that its ordinary scheduled release still happens. */
    private static void restoredButton(WorldServer world, BlockVandorSwitch button,
                                       VehicleStructure.Cell captured) {
        // Uses its own start time and its own channel offCh, so the pending-tick and level checks
        // do not depend on the vehicle's channels.
        BlockPos placed = PARENT.func_177965_g(3);
        long time = world.func_82737_E();
        final int offCh = 19374;
        world.func_180501_a(placed.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
        // Places the captured block state as saved, which still has ON set from the earlier click.
        world.func_180501_a(placed, captured.state, 2);
        TileEntityRedstoneChannel tile =
                (TileEntityRedstoneChannel) world.func_175625_s(placed);
        // Shifts the saved tile data by the offset from the captured position to the placed one.
        NBTTagCompound data = VehicleTileData.translated(captured.tileData(),
                placed.func_177973_b(captured.pos));
        // Replace the saved channel list with a single channel; restore must bring back the
        // pressed source from the block state.
        ChannelData.write(data, ChannelList.of(offCh));
        try {
            // Loads the data, runs onLoad, then flushes deferred loads, so the checks below see
            // the finished restore.
            tile.func_145839_a(data);
            tile.onLoad();
            DeferredTileLoad.flush(world);
            require(tile.isLocalOn()
                            && ((Boolean) world.func_180495_p(placed)
                            .func_177229_b(BlockVandorSwitch.ON))
                            && RedstoneChannels.level(world, offCh) == 15,
                    "parked/reloaded pressed button restores source and visual");
            // A restored pressed button must have a pending update for its own block at the placed
            // position.
            require(world.func_184145_b(placed, button),
                    "reloaded pressed button schedules release");
            // Reads the pending ticks for the chunk at the placed position without removing them.
            List<NextTickListEntry> pending = world.func_72920_a(world.func_175726_f(placed), false);
            // The release must be scheduled after the button's normal tick rate.
            require(pending != null && pending.stream().anyMatch(entry
                            -> entry.field_180282_a.equals(placed)
                            && entry.func_151351_a() == button
                            && entry.field_77180_e == time + button.func_149738_a(world)),
                    "reloaded release uses normal button duration");
            // Moves the clock to the release time and runs the block's update tick directly. That
            // must turn the tile off, clear ON and drop offCh to 0.
            world.func_82738_a(time + button.func_149738_a(world));
            button.func_180650_b(world, placed, world.func_180495_p(placed), world.field_73012_v);
            require(!tile.isLocalOn()
                            && !((Boolean) world.func_180495_p(placed)
                            .func_177229_b(BlockVandorSwitch.ON))
                            && RedstoneChannels.level(world, offCh) == 0,
                    "scheduled placed-button tick releases visual and channel");
        } finally {
            // Removes both blocks and restores the clock, even when a check fails.
            world.func_175698_g(placed);
            world.func_175698_g(placed.func_177968_d());
            world.func_82738_a(time);
        }
    }

    /**
     * Holds only static checks and cannot be instantiated.
     */
    private CapturedControlRuntimeChecks() {}
}
