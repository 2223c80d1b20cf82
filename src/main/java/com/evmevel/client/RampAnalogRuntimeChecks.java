/*
 * Checks analog ramp deployment in a single call to run, against a live world and an acting
 * player. A synthetic Source acts as a redstone channel member on channel 8190, and each level
 * call reports a new strength to RedstoneChannels, which the configured controller follows. The
 * method round-trips the settings packet, builds a stationary ramp and drives it through levels 8,
 * 12, 4, 15 and 0, then carries the same cells on a vehicle and repeats those levels with rotation
 * checks. Nested finally blocks stop the vehicle, unregister the source, recover the controller,
 * clear the area and return the player even when a check throws.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.network.MessageRampController;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Verifies analog ramp deployment: the settings packet round trip, redstone-level targets, persistence,
 * shared pose of controller and generated cells, door support, recovery, and the same behaviour while
 * carried on a vehicle.
 */
final class RampAnalogRuntimeChecks {
    private static void require(boolean ok, String text) {
        if (!ok) {
            throw new IllegalStateException("analog ramp: " + text);
        }
    }

    /**
     * Never placed as a block. It is given a world and position by hand, and it counts as active
     * only while it has a world and has not been invalidated.
     */
    private static final class Source extends TileEntity implements RedstoneChannelMember {
        int level;

        @Override public TileEntity channelTile() {
            return this;
        }

        @Override public boolean isChannelMemberActive() {
            return field_145850_b != null && !func_145837_r();
        }

        @Override public int getRedstoneChannel() {
            // Channel 8190 is both received and transmitted, matching the single channel later set
            // on the controller.
            return 8190;
        }

        @Override public ChannelList transmittedChannels() {
            return ChannelList.of(8190);
        }

        /**
         * The vehicle later sits 32 blocks across and 16 up from root, far nearer than this value.
         */
        @Override public int transmissionRange() {
            return 256;
        }

        /**
         * The channel is fixed, so requests to change it are ignored.
         */
        @Override public void setRedstoneChannel(int channel) {
        }

        @Override public boolean hasLocalRedstoneSignal() {
            return level > 0;
        }

        /**
         * Returns the same strength whatever channel is asked for.
         */
        @Override public int localSignalLevel(int channel) {
            return level;
        }

        @Override public void setChannelSignal(boolean value) {
        }

        /**
         * The field is updated before RedstoneChannels is told, so listeners read the new level.
         */
        void level(int next) {
            level = next;
            RedstoneChannels.inputChanged(this);
        }
    }

    static void run(World world, EntityPlayerMP actor) {
        // Packet round trip with the analog flag both off and on.
        for (boolean analog : new boolean[] {false, true}) {
            MessageRampController sent = MessageRampController
                .halfOffsets(BlockPos.field_177992_a, -3, 7, 16, true, false, false, EnumFacing.SOUTH,
                    8190, 0, false, 1, true)
                .withChannels(ChannelList.of(8190, 8191))
                .withAnalogDeployment(analog);
            ByteBuf wire = Unpooled.buffer();
            try {
                sent.toBytes(wire);
                MessageRampController received = new MessageRampController();
                // Reading advances the wire buffer's reader index to its end.
                received.fromBytes(wire);
                require(ChannelList.of(8190, 8191).equals(received.getRedstoneChannels()),
                    "dialog packet retains channels with analog extension");
                ByteBuf encoded = Unpooled.buffer();
                try {
                    received.toBytes(encoded);
                    // ByteBuf.equals compares readable bytes, so without rewinding, wire would
                    // have none left and the comparison would not test the re-encoded bytes.
                    wire.readerIndex(0);
                    require(wire.equals(encoded), "dialog offsets and analog flag survive packet round trip");
                } finally {
                    encoded.release();
                }
            } finally {
                wire.release();
            }
        }

        BlockPos root = new BlockPos(706, 178, 296);
        // The actor's position is saved so the final cleanup can return the actor there.
        double x = actor.field_70165_t;
        double y = actor.field_70163_u;
        double z = actor.field_70161_v;
        Source source = new Source();
        // The source only gets a world and a position four blocks from root, which is enough for
        // it to take part in channels.
        source.func_145834_a(world);
        source.func_174878_a(root.func_177985_f(4));
        TileEntityRampController controller = null;
        try {
            // The same box is cleared again in the finally block.
            for (BlockPos pos : BlockPos.func_177980_a(root.func_177982_a(-5, -2, -2), root.func_177982_a(5, 6, 6))) {
                world.func_175726_f(pos);
                world.func_175698_g(pos);
            }
            actor.func_70107_b(root.func_177958_n() + 0.5, root.func_177956_o() + 1, root.func_177952_p() - 0.5);
            world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P().func_177226_a((IProperty) BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);
            // Three stone blocks lie one to three steps from root. After a zero signal, the first
            // of them must read as stone again.
            for (int row = 1; row <= 3; row++) {
                world.func_180501_a(root.func_177970_e(row), Blocks.field_150348_b.func_176223_P(), 3);
            }
            controller = (TileEntityRampController) world.func_175625_s(root);
            controller.setOwner(actor);
            require(controller.configureHalfOffsets(actor, 0, 4, 16, true, false, false, EnumFacing.SOUTH, 0,
                false, 1, true, false, 0, 0, false), "configure ordinary three-block platform");
            controller.setRedstoneChannels(ChannelList.of(8190));
            controller.setAnalogDeployment(true);
            // Support for the synthetic source must be refused.
            require(!TransmitterSlots.supported(source),
                "synthetic source must not widen production settings support");

            source.level(8);
            // Letting one tick more than the move duration pass means the ramp should have stopped
            // by the time it is checked. For example, level 8 gives a pose of 8/15, about 0.5333.
            ControllerRuntimeChecks.elapsed(controller, controller.durationTicks() + 1);
            require(controller.attached() && !controller.isMoving() && Math.abs(controller.pose(0) - 0.5333333333333333) < 1.0E-8,
                "level 8 stops at its intermediate deployment");
            // Saves the controller to NBT and checks that both the analog flag and the target pose
            // were written.
            NBTTagCompound saved = controller.func_189515_b(new NBTTagCompound());
            require(saved.func_74767_n("RampAnalogDeployment") && Math.abs(saved.func_74769_h("RampTargetPose") - 0.5333333333333333) < 1.0E-8,
                "analog option and target persist");
            // Checks every cell that holds a generated ramp tile against the controller's pose.
            for (BlockPos pos : controller.vehicleCells()) {
                if (world.func_175625_s(pos) instanceof TileEntityControlledRamp) {
                    TileEntityControlledRamp part = (TileEntityControlledRamp) world.func_175625_s(pos);
                    require(Math.abs(part.pose(0) - controller.pose(0)) < 1.0E-8,
                        "controller and generated cells share analog endpoint");
                }
            }
            // The nearest tread must have a solid top, and a door must be placeable on the block
            // above it.
            require(world.isSideSolid(root.func_177968_d(), EnumFacing.UP)
                    && Blocks.field_180413_ao.func_176196_c(world, root.func_177968_d().func_177984_a()),
                "stationary nearest full-width tread supports ordinary doors");
            // The second tread must not report a solid top.
            require(!world.isSideSolid(root.func_177970_e(2), EnumFacing.UP),
                "moving tread cannot advertise stationary door support");

            // Staying ON while the level changes must still retarget: 12/15 is 0.8.
            source.level(12);
            ControllerRuntimeChecks.elapsed(controller, controller.durationTicks() + 1);
            require(Math.abs(controller.pose(0) - .8) < 1.0E-8, "same ON state with changed analog level retargets");
            // Moving down to 4/15, about 0.2667, checks reversal.
            source.level(4);
            ControllerRuntimeChecks.elapsed(controller, controller.durationTicks() + 1);
            require(Math.abs(controller.pose(0) - 0.26666666666666666) < 1.0E-8, "analog reversal reaches lower target");
            ControllerRuntimeChecks.reload(controller);
            require(controller.analogDeployment && Math.abs(controller.pose(0) - 0.26666666666666666) < 1.0E-8,
                "reload preserves intermediate pose");
            // 15/15 is exactly 1, so an exact comparison is used here.
            source.level(15);
            ControllerRuntimeChecks.elapsed(controller, controller.durationTicks() + 1);
            require(controller.pose(0) == 1, "level 15 fully deploys");
            // A zero signal must detach the ramp and leave stone at the first step.
            source.level(0);
            ControllerRuntimeChecks.elapsed(controller, controller.durationTicks() + 1);
            require(!controller.attached() && world.func_180495_p(root.func_177968_d()).func_177230_c() == Blocks.field_150348_b,
                "zero signal restores native source ownership");

            /* Carry the ramp on a vehicle, drive it through the same levels, and check that generated
               cells follow the controller and that every rotation keeps the tile data exact. */
            List<VehicleStructure.Cell> carriedCells = new ArrayList<>();
            // Takes root and the three steps. Tile NBT is shifted by minus root so stored
            // positions become relative, and cells without tiles carry null.
            for (BlockPos pos : Arrays.asList(root, root.func_177968_d(), root.func_177970_e(2), root.func_177970_e(3))) {
                TileEntity tile = world.func_175625_s(pos);
                NBTTagCompound data = tile == null ? null : VehicleTileData.translated(
                    tile.func_189515_b(new NBTTagCompound()), new BlockPos(-root.func_177958_n(), -root.func_177956_o(),
                        -root.func_177952_p()));
                if (tile instanceof TileEntityRampController) {
                    // The controller's data goes through VehicleEscalators.paused before it is
                    // carried.
                    data = VehicleEscalators.paused(data);
                }
                carriedCells.add(new VehicleStructure.Cell(pos.func_177973_b(root), world.func_180495_p(pos), data));
            }
            // The pilot seat at (2,0,0) is also the seat position given to the structure.
            carriedCells.add(new VehicleStructure.Cell(new BlockPos(2, 0, 0),
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
            // Clear the stationary controller's channels before the vehicle takes over.
            controller.setRedstoneChannels(ChannelList.EMPTY);
            EntityGroundVehicle craft = new EntityGroundVehicle(world);
            try {
                craft.install(new VehicleStructure(carriedCells, new BlockPos(2, 0, 0), EnumFacing.NORTH, 3));
                craft.func_70107_b(root.func_177958_n() + 32, root.func_177956_o() + 16, root.func_177952_p());
                craft.view.origin = new BlockPos(craft);
                // Loads the chunks around the craft before signals open.
                for (BlockPos pos : (Iterable<BlockPos>) BlockPos.func_177980_a(new BlockPos(craft).func_177982_a(-2, -4, -2),
                        new BlockPos(craft).func_177982_a(6, 4, 6))) {
                    world.func_175726_f(pos);
                }
                craft.signals.open();
                int[] levels = {8, 12, 4, 15, 0};
                // Seat (2,0,0) plus (-2,0,0) gives (0,0,0), the carried controller cell.
                BlockPos relative = new BlockPos(-2, 0, 0);
                for (int level : levels) {
                    source.level(level);
                    // After a single signals tick, the carried pose must already equal level/15.
                    // For example, 12 gives 0.8 and 0 gives 0.
                    craft.signals.tick();
                    TileEntityRampController carried = (TileEntityRampController) craft.view.func_175625_s(
                        craft.structure.seat.func_177971_a(relative));
                    require(Math.abs(carried.pose(0) - level / 15.0) < 1.0E-8,
                        "carried analog level " + level + " became " + carried.pose(0));
                    for (TileEntity tile : craft.view.tiles.values()) {
                        if (tile instanceof TileEntityControlledRamp) {
                            require(Math.abs(((TileEntityControlledRamp) tile).pose(0) - carried.pose(0)) < 1.0E-8,
                                "carried generated cell lost analog pose");
                        }
                    }
                    // Rebuilds the structure for each of the four turns in a fresh VehicleWorld
                    // and requires every cell's tile data to match exactly.
                    for (int turn = 0; turn < 4; turn++) {
                        VehicleStructure turned = VehicleRotation.rotate(craft.structure, craft.view, turn);
                        VehicleWorld view = new VehicleWorld(world, turned);
                        for (VehicleStructure.Cell cell : turned.cells) {
                            MovingBlockSupport.requireExactTileData(cell, view.func_175625_s(cell.pos));
                        }
                    }
                }
            } finally {
                // Signals close and the craft is removed even when a level check throws.
                craft.signals.close();
                craft.func_70106_y();
            }
        } finally {
            RedstoneChannels.unregister(source);
            if (controller != null) {
                // The controller is null only when setup failed before it was read, and then
                // nothing is recovered.
                controller.recover(true);
            }
            for (BlockPos pos : BlockPos.func_177980_a(root.func_177982_a(-5, -2, -2), root.func_177982_a(5, 6, 6))) {
                world.func_175698_g(pos);
            }
            actor.func_70107_b(x, y, z);
        }
        // Printed only when every check passed, because any failure throws before reaching this
        // line.
        System.out.println("[evmevel][reprolab] ramp-analog PASS levels-0-4-8-12-15 same-on-retarget reversal persisted-target generated-cell-parity reload stationary-door-support moving-support-refused native-recovery carried-analog-retarget four-rotation-exact-NBT");
    }
}
