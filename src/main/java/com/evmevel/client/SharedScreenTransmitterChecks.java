/*
 * Places an animated screen selector at a fixed server position, gives its two toggle rows their
 * own channel targets plus shared transmitter defaults, and uses require to assert how row
 * toggles, range and physical-power settings and label saves affect channel levels. It then saves
 * the screen's NBT relative to the origin, removes the placed block, rebuilds the screen inside a
 * ground vehicle and asserts that the carried copy keeps both row targets and follows a range
 * change. Any failed check throws IllegalStateException. The finally block closes the vehicle's
 * signals, kills it and clears the block whether or not the checks passed.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.InlineTransmitters;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.util.Arrays;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class SharedScreenTransmitterChecks {
    /**
     * Every failure message gets the same prefix, so one exception type names whichever check
     * broke.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Shared screen transmitter: " + message);
    }

    static void run(WorldServer world, EntityPlayerMP actor) {
        BlockPos at = new BlockPos(1040, 200, 1040);
        EntityGroundVehicle craft = null;
        try {
            // The box runs from x offset -2 to +16, so it covers both the position 8 blocks east
            // of the screen and the area around the vehicle, which sits at that same offset.
            for (BlockPos pos : BlockPos.func_177980_a(at.func_177982_a(-2, -2, -2), at.func_177982_a(16, 3, 3))) {
                world.func_175726_f(pos);
            }
            world.func_180501_a(at, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector screen =
                (TileEntityAnimatedScreenSelector) world.func_175625_s(at);
            screen.setSurfaceTexture(0, -2);
            RedstoneScreenContents contents = screen.redstoneScreen(0);
            // Each row gets its own single channel (28731 and 28732), separate from the shared
            // default channel set just below, so the later checks can tell row targets from
            // defaults.
            require(contents.configureRows(Arrays.asList("Doors", "Lights"),
                Arrays.asList(ChannelList.of(28731), ChannelList.of(28732)), 0),
                "configure independent row targets");
            // The last argument sets physical power output: the checks below expect level 15 on
            // the block face when it is true and 0 when it is false.
            TransmitterSlots.configure(screen, ChannelList.of(28733), 256, true);

            ContainerAnimatedScreenSelector menu =
                new ContainerAnimatedScreenSelector(actor.field_71071_by, screen);
            InlineTransmitters.attach(menu, actor);
            InlineTransmitters.Binding binding = InlineTransmitters.binding(menu);
            // The inline transmitter settings must add no container slots, and the binding exposes
            // the screen as source 0 and nothing as source 1.
            require(menu.field_75151_b.isEmpty() && binding.source(0) == screen &&
                binding.source(1) == null, "built-in settings append no module or hotbar slots");

            // Turning row 0 on must raise only its own channel to 15; the second row's channel and
            // the shared default 28733 must stay at 0.
            contents.toggleRow(0);
            require(RedstoneChannels.level(world, at, 28731) == 15 &&
                RedstoneChannels.level(world, at, 28732) == 0 &&
                RedstoneChannels.level(world, at, 28733) == 0,
                "row target overrides the shared defaults without bridging the other row");
            contents.toggleRow(1);
            require(RedstoneChannels.level(world, at, 28732) == 15,
                "the shared settings broadcast a second distinct row");

            // With range 4, a probe 8 blocks away must read 0 on both row channels, while the
            // block face still gives 15 because physical power is on.
            TransmitterSlots.configure(screen, ChannelList.EMPTY, 4, true);
            require(screen.func_145838_q().func_180656_a(world.func_180495_p(at), world, at, EnumFacing.UP) == 15,
                "shared toggle rows emit physical power when enabled");
            require(RedstoneChannels.level(world, at.func_177965_g(8), 28731) == 0 &&
                RedstoneChannels.level(world, at.func_177965_g(8), 28732) == 0,
                "range reduction withdraws every distant row output");
            // Range 16 with physical power off: the face drops to 0, yet both rows, still ON, read
            // 15 again at the screen.
            TransmitterSlots.configure(screen, ChannelList.EMPTY, 16, false);
            require(screen.func_145838_q().func_180656_a(world.func_180495_p(at), world, at, EnumFacing.UP) == 0,
                "shared toggle rows suppress physical power independently");
            require(RedstoneChannels.level(world, at, 28731) == 15 &&
                RedstoneChannels.level(world, at, 28732) == 15,
                "increasing shared range restores saved ON row levels");

            // The labels change but the channel lists stay the same, and the next check confirms
            // that saving did not swap them for the transmitter's empty defaults.
            require(contents.configureRows(Arrays.asList("Door bank", "Light bank"),
                Arrays.asList(ChannelList.of(28731), ChannelList.of(28732)), 0),
                "saving row labels retains targets");
            require(contents.rows().get(0).channels.equals(ChannelList.of(28731)) &&
                contents.rows().get(1).channels.equals(ChannelList.of(28732)),
                "row save does not replace channels with transmitter defaults");

            // The offset is origin minus the screen position, (-1040, -200, -1040), which makes
            // the saved position relative so it matches the chassis cell at the origin.
            NBTTagCompound saved = VehicleTileData.translated(
                screen.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(at));
            // Both channels must read 0 once the tile entity and block are gone, before the
            // vehicle opens its own signals.
            world.func_175713_t(at);
            world.func_175698_g(at);
            require(RedstoneChannels.level(world, at, 28731) == 0 &&
                RedstoneChannels.level(world, at, 28732) == 0,
                "native source retires before carried ownership opens");

            // The screen cell carries the saved NBT, and the pilot seat sits one block east at (1,
            // 0, 0), which is also passed as a second position argument.
            VehicleStructure chassis = new VehicleStructure(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a,
                    ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), saved),
                new VehicleStructure.Cell(new BlockPos(1, 0, 0),
                    ModBlocks.PILOT_SEAT.func_176223_P(), null)), new BlockPos(1, 0, 0),
                EnumFacing.NORTH, 1);
            craft = new EntityGroundVehicle(world);
            craft.install(chassis);
            // The vehicle is placed 8 blocks east of the removed screen, inside the box loaded
            // earlier.
            craft.func_70107_b(at.func_177958_n() + 8, at.func_177956_o(),
                at.func_177952_p());
            craft.view.origin = new BlockPos(craft);
            craft.signals.open();
            craft.signals.tick();
            // After open and one tick, both carried rows must still broadcast 15 at the vehicle,
            // while the shared default channel stays at 0.
            require(RedstoneChannels.level(world, new BlockPos(craft), 28731) == 15 &&
                RedstoneChannels.level(world, new BlockPos(craft), 28732) == 15 &&
                RedstoneChannels.level(world, new BlockPos(craft), 28733) == 0,
                "carried rows preserve both targets through shared settings");
            TileEntityAnimatedScreenSelector carried =
                (TileEntityAnimatedScreenSelector) craft.view.func_175625_s(BlockPos.field_177992_a);
            // The range change is made on the vehicle's own tile entity, and a tick is needed
            // before a probe 8 blocks away can read 0.
            TransmitterSlots.configure(carried, ChannelList.EMPTY, 4, false);
            craft.signals.tick();
            require(RedstoneChannels.level(world, new BlockPos(craft).func_177965_g(8), 28731) == 0 &&
                RedstoneChannels.level(world, new BlockPos(craft).func_177965_g(8), 28732) == 0,
                "range change reaches every carried row");
            System.out.println("[evmevel][reprolab] shared-screen-transmitter PASS built-in-range " +
                "no-item-slots independent-targets physical-toggle saved-labels " +
                "native-carried-handoff range-change");
        } finally {
            if (craft != null) {
                craft.signals.close();
                craft.func_70106_y();
            }
            // Runs even when a check throws, so the test block never stays at the fixed position.
            world.func_175698_g(at);
        }
    }
}
