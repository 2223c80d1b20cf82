/*
 * Runtime checks that build small block layouts in a server world, exercise the mod's couplers,
 * vehicle scans, device placement, carried channel signals, ramp scaffolding, nested landing gear
 * and rotation of block data, and throw on the first broken expectation. run is the server entry
 * point: it clears a fixed box, builds a thruster-and-coupler craft, checks scans and coupler
 * settings, then calls the other helpers in order inside the same try, so the box is cleared again
 * even when a helper throws. Each helper builds and removes its own fixture. models is a separate
 * client-side check of coupler block states and their baked models.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.compat.RampMaterials;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.MessageCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.RedstoneFixtureTransmitters;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class Utility26RuntimeChecks {
    /**
     * Every check goes through here, so the first false condition aborts the whole run with an
     * IllegalStateException whose message carries the given reason; later checks never run after a
     * failure.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("2.6 utility: " + why);
    }

    static void run(WorldServer world, EntityPlayerMP actor) {
        // The fixture lives at this fixed position; the same box from base-(2,2,2) to
        // base+(10,6,4) is emptied here and again in the finally block, so earlier leftovers
        // cannot affect the scan.
        BlockPos base = new BlockPos(470, 104, 160);
        for (BlockPos p : BlockPos.func_177980_a(
                base.func_177982_a(-2, -2, -2), base.func_177982_a(10, 6, 4))) {
            world.func_175698_g(p);
        }
        BlockCoupler coupler = (BlockCoupler) Block.func_149684_b(
                "evmevel:square_coupler");
        Block thruster = Block.func_149684_b("evmevel:impulse_engine");
        try {
            // Lays three columns at x = 0..2: a terrain block under each thruster, the thruster
            // facing down, and a hull block above it. The scan must treat the downward thrusters
            // as the lower boundary and stop there.
            for (int x = 0; x < 3; x++) {
                world.func_180501_a(base.func_177965_g(x).func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                world.func_180501_a(base.func_177965_g(x), thruster.func_176223_P()
                        .func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN), 2);
                world.func_180501_a(base.func_177965_g(x).func_177984_a(), Blocks.field_150339_S.func_176223_P(), 2);
            }
            BlockPos seat = base.func_177981_b(2);
            world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            // The seat's placement callback is run with the actor as placer, as a real placement
            // would do, before the scan starts from this seat.
            ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), actor,
                    new ItemStack(ModBlocks.PILOT_SEAT));
            world.func_180501_a(base.func_177974_f().func_177981_b(2), Block.func_149684_b(
                    "evmevel:vehicle_controller").func_176223_P(), 2);
            // Two couplers face each other at base+(3,1,0) and base+(4,1,0), with one extra block
            // east of them at base+(5,1,0). That block is reachable only across the coupler pair.
            BlockPos leftPos = base.func_177982_a(3, 1, 0);
            BlockPos rightPos = leftPos.func_177974_f();
            BlockPos extra = rightPos.func_177974_f();
            world.func_180501_a(leftPos, coupler.func_176223_P()
                    .func_177226_a(BlockCoupler.FACING, EnumFacing.EAST), 2);
            world.func_180501_a(rightPos, coupler.func_176223_P()
                    .func_177226_a(BlockCoupler.FACING, EnumFacing.WEST), 2);
            world.func_180501_a(extra, Blocks.field_150340_R.func_176223_P(), 2);
            TileCoupler first = (TileCoupler) world.func_175625_s(leftPos);
            TileCoupler second = (TileCoupler) world.func_175625_s(rightPos);
            // Tries all four signal combinations. The extra block must be in the scan only when
            // both gates are on. For example, onA=true and onB=false must leave it out, which
            // shows that each coupler gates the link on its own.
            for (boolean onA : new boolean[] {false, true}) {
                for (boolean onB : new boolean[] {false, true}) {
                    first.setChannelSignal(onA);
                    second.setChannelSignal(onB);
                    VehicleScan scan = new VehicleScan(world, seat);
                    // Each step gets a budget of 128 and the loop stops once step returns true or
                    // after 100 calls. A scan that never finishes leaves result null, and the next
                    // check reports scan.error.
                    for (int i = 0; i < 100 && !scan.step(128); i++) {}
                    require(scan.result != null, "thruster boundary scan: " + scan.error);
                    require(scan.result.gearCount == 3,
                            "three downward thrusters provide boundaries");
                    // Positions in the result are looked up relative to scan.origin, so world
                    // positions are shifted by it first. The block under base is the terrain under
                    // the first thruster and must not be captured.
                    require(scan.result.at(base.func_177977_b().func_177973_b(scan.origin)) == null,
                            "thruster scanned into terrain");
                    require((scan.result.at(extra.func_177973_b(scan.origin)) != null)
                                    == (onA && onB),
                            "two independent coupler gates");
                }
            }
            // With inverted set, the gate is connected while its signal is off and releases when
            // the signal is on, which is the reverse of the loop above.
            first.configure(ChannelList.of(64123, 64124), true);
            first.setChannelSignal(false);
            require(first.connected(), "inverted no-signal lock");
            first.setChannelSignal(true);
            require(!first.connected(), "inverted powered release");
            TileCoupler restored = new TileCoupler();
            // Writes the tile to a fresh compound and reads it into a new tile, so the inverted
            // flag and both channels must survive a save and load.
            restored.func_145839_a(first.func_189515_b(new NBTTagCompound()));
            require(restored.inverted() && restored.getRedstoneChannels().size() == 2,
                    "saved gate configuration");
            ByteBuf bytes = Unpooled.buffer();
            // Encodes a message and decodes it from the same buffer. Once decoding is done, no
            // bytes may be left readable, so the write and read sides must agree on the layout
            // exactly.
            new MessageCoupler(9, "64123,64124", true).toBytes(bytes);
            new MessageCoupler().fromBytes(bytes);
            require(!bytes.isReadable(), "coupler packet round trip consumes exact payload");
            bytes.release();
            bytes = Unpooled.buffer();
            // The buffer holds an int 9, a short 257 and 258 zero bytes. fromBytes must reject
            // this with an IllegalArgumentException; any other result leaves refused false. The
            // finally releases the buffer either way.
            bytes.writeInt(9); bytes.writeShort(257); bytes.writeZero(258);
            boolean refused = false;
            try {
                new MessageCoupler().fromBytes(bytes);
            } catch (IllegalArgumentException expected) {
                refused = true;
            } finally {
                bytes.release();
            }
            require(refused, "oversized packet refused before allocation");
            // These helpers run at positions offset from base, each with its own cleanup. Being
            // inside this try, the outer box is still cleared if one of them fails.
            devicePlacement(world, actor, base.func_177982_a(16, 3, 0));
            carriedCoupler(world, base.func_177985_f(3));
            scaffolds(world, actor, base.func_177982_a(0, 0, 12));
            foreignRotations(world);
            nestedLanding(world, actor);
        } finally {
            for (BlockPos p : BlockPos.func_177980_a(
                    base.func_177982_a(-2, -2, -2), base.func_177982_a(10, 6, 4))) {
                world.func_175698_g(p);
            }
        }
        System.out.println("[evmevel][reprolab] utility26-boundaries PASS coupler-off-on-inverted saved-settings bounded-packet down-thrusters terrain-excluded device-defaults");
    }

    private static void devicePlacement(WorldServer world, EntityPlayerMP actor, BlockPos at) {
        world.func_175726_f(at);
        // Looks up the housing index for the dark interior option. It must be above zero and map
        // back to its own texture path, not to the index-zero default.
        int dark = ScreenHousingTextures.screenIndex("door_inner");
        require(dark > 0 && ScreenHousingTextures.texture(dark).equals(
                        "evmevel:blocks/programmable_glass/door_side"),
                "Door Interior Dark resolves its actual native material rather than fallback zero");
        // All seven device ids must be registered as screen-selector blocks. Each id is placed
        // four times at the same spot, and the finally clears the spot after every try.
        for (String id : new String[] {"programmable_viewscreen", "programmable_diagonal_screen",
                "programmable_half_input", "programmable_input", "programmable_half_console",
                "programmable_console", "programmable_diagonal_half_screen"}) {
            Block block = Block.func_149684_b("evmevel:" + id);
            require(block instanceof BlockAnimatedScreenSelector, "registered device " + id);
            net.minecraft.item.ItemBlock item = (net.minecraft.item.ItemBlock)
                    net.minecraft.item.Item.func_150898_a(block);
            for (int mode = 0; mode < 4; mode++) {
                try {
                    // Takes the single stack the item offers in the creative tab, the way a player
                    // would get it, and copies it before adding any tag.
                    NonNullList<ItemStack> creative = NonNullList.func_191196_a();
                    item.func_150895_a(com.evmevel.EvmeVel.VANDOR_LABS_TAB, creative);
                    require(creative.size() == 1, "creative placement stack " + id);
                    ItemStack stack = creative.get(0).func_77946_l();
                    // Mode 0 places the plain stack. Mode 1 adds only SmallInput. Modes 2 and 3
                    // also set an explicit housing, 0 or 9, along with the version field.
                    if (mode > 0) {
                        NBTTagCompound tag = new NBTTagCompound();
                        tag.func_74757_a("SmallInput", true);
                        if (mode > 1) {
                            tag.func_74768_a("housingTexture", mode == 2 ? 0 : 9);
                            tag.func_74768_a("HousingTextureVersion", 1);
                        }
                        stack.func_77983_a("BlockEntityTag", tag);
                    }
                    net.minecraft.block.state.IBlockState state =
                            block.func_180642_a(world, at, EnumFacing.UP,
                                    0.5F, 0.5F, 0.5F, 0, actor);
                    // Places through the item's placement path, with the state the block chooses
                    // for an up face hit at the block centre, so placement-time defaults are
                    // applied as they are in play.
                    require(item.placeBlockAt(stack, actor, world, at, EnumFacing.UP,
                            0.5F, 0.5F, 0.5F, state), "actual fresh ItemBlock placement " + id);
                    TileEntityAnimatedScreenSelector tile =
                            (TileEntityAnimatedScreenSelector) world.func_175625_s(at);
                    // The expected housing follows the mode. Modes 0 and 1 carry no housing, so
                    // they must get the dark default. For example, mode 2 expects 0 and mode 3
                    // expects 9.
                    int expected = mode < 2 ? dark : mode == 2 ? 0 : 9;
                    require(tile.getHousingTexture() == expected,
                            "placed device housing " + id + " mode=" + mode);
                    // Builds a new tile from the saved compound, so the chosen housing must
                    // survive saving and not be reset to the default on load.
                    TileEntityAnimatedScreenSelector loaded =
                            (TileEntityAnimatedScreenSelector) net.minecraft.tileentity.TileEntity
                                    .func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
                    require(loaded != null && loaded.getHousingTexture() == expected,
                            "saved device selection " + id);
                } finally {
                    world.func_175698_g(at);
                }
            }
        }
    }

    private static void carriedCoupler(WorldServer world, BlockPos sourcePos) {
        Block sourceBlock = null;
        // Uses the first registered block that is a BlockIndustrialLever as the signal source, so
        // a run can fail if no such block is registered.
        for (Block block : Block.field_149771_c) {
            if (block instanceof BlockIndustrialLever) {
                sourceBlock = block;
                break;
            }
        }
        require(sourceBlock != null, "channel source fixture");
        // Encases the source position on all six sides before placing the source. The loop below
        // checks that the same tile stays mounted there.
        for (EnumFacing side : EnumFacing.values()) {
            world.func_180501_a(sourcePos.func_177972_a(side), Blocks.field_150348_b.func_176223_P(), 2);
        }
        world.func_180501_a(sourcePos, sourceBlock.func_176223_P(), 2);
        TileEntityRedstoneChannel source = (TileEntityRedstoneChannel) world.func_175625_s(sourcePos);
        // The source is equipped for channel 64321 and registered, so it can drive that channel
        // for the whole world.
        RedstoneFixtureTransmitters.equip(source, ChannelList.of(64321));
        RedstoneChannels.register(source);

        // The receiver coupler is never placed in the world. Its saved data, with position (1,0,0)
        // and channel 64321 not inverted, becomes a cell of a two-cell vehicle snapshot, with the
        // seat at the origin.
        TileCoupler receiver = new TileCoupler();
        receiver.func_174878_a(new BlockPos(1, 0, 0));
        receiver.configure(ChannelList.of(64321), false);
        VehicleStructure snapshot = new VehicleStructure(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a,
                        ModBlocks.PILOT_SEAT.func_176223_P(), null),
                new VehicleStructure.Cell(receiver.func_174877_v(),
                        Block.func_149684_b("evmevel:square_coupler").func_176223_P(),
                        receiver.func_189515_b(new NBTTagCompound()))), BlockPos.field_177992_a,
                EnumFacing.NORTH, 3);
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        try {
            craft.install(snapshot);
            craft.func_70107_b(sourcePos.func_177958_n() + 10, sourcePos.func_177956_o() + 4, sourcePos.func_177952_p());
            // Signals are opened after the craft gets its structure and position, and are closed
            // in the finally before the entity is removed.
            craft.signals.open();
            // The sequence on, off, on checks that the gate follows a change in both directions
            // and again after a reversal.
            for (boolean on : new boolean[] {true, false, true}) {
                source.setLocalOn(on);
                require(world.func_175625_s(sourcePos) == source, "channel source remains mounted");
                // Before each tick, the channel level must already read 15 when on and 0 when off.
                // A gate failure then points at the carried side, not at the source.
                require(RedstoneChannels.level(world, 64321) == (on ? 15 : 0),
                        "channel bank fixture follows source");
                craft.signals.tick();
                // After one tick, LOCKED must match the channel both in the craft's rendered view
                // and in its structure snapshot, so the signal has to be written into the stored
                // state as well as the view.
                require(craft.view.func_180495_p(receiver.func_174877_v())
                                .func_177229_b(BlockCoupler.LOCKED).booleanValue() == on,
                        "carried channel gate " + on);
                require(craft.structure.at(receiver.func_174877_v())
                                .state.func_177229_b(BlockCoupler.LOCKED).booleanValue() == on,
                        "carried gate saved in immutable snapshot");
            }
        } finally {
            craft.signals.close();
            craft.func_70106_y();
            world.func_175698_g(sourcePos);
            for (EnumFacing side : EnumFacing.values()) {
                world.func_175698_g(sourcePos.func_177972_a(side));
            }
        }
        System.out.println("[evmevel][reprolab] carried-couplers PASS parent-channel-input snapshot-state repeated-reversal");
    }

    private static void scaffolds(WorldServer world, EntityPlayerMP actor, BlockPos root) {
        Block scaffold = Block.func_149684_b("immersiveengineering:metal_decoration1");
        // Stops at once when the scaffold block is not present, so none of the ramp checks below
        // run without it.
        require(scaffold != null && scaffold != Blocks.field_150350_a, "IE fixture installed");
        // The actor's position is saved and set back in the outer finally. It is moved next to the
        // ramp because configure and request both work with the actor.
        Vec3d before = actor.func_174791_d();
        actor.func_70107_b(root.func_177958_n() + 0.5, root.func_177956_o() + 1, root.func_177952_p() + 2);
        try {
            // Tests six metadata variants of the scaffold block. Each one must be accepted as
            // scaffolding, then placed north of a fresh ramp controller.
            for (int meta : new int[] {1, 2, 3, 5, 6, 7}) {
                net.minecraft.block.state.IBlockState material = scaffold.func_176203_a(meta);
                require(RampMaterials.isScaffolding(material), "scaffold accepted " + meta);
                world.func_180501_a(root, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P(), 2);
                world.func_180501_a(root.func_177978_c(), material, 2);
                TileEntityRampController controller =
                        (TileEntityRampController) world.func_175625_s(root);
                try {
                    controller.setOwner(actor);
                    // Each variant is configured, captured and released. A false result reports
                    // the controller's status text.
                    require(controller.configure(actor, 1, 2, true, true, false, true),
                            "scaffold ramp configuration: " + controller.status);
                    require(controller.request(true), "scaffold capture: " + controller.status);
                    require(controller.attached(), "scaffold captured " + meta);
                    controller.request(false);
                } finally {
                    world.func_175698_g(root);
                }
                // The ramp is removed in the finally before this check, so the scaffold north of
                // it must still be there after capture and release.
                require(world.func_180495_p(root.func_177978_c()).func_177230_c() == scaffold,
                        "scaffold recovery " + meta);
                world.func_175698_g(root.func_177978_c());
            }
        } finally {
            actor.func_70107_b(before.field_72450_a, before.field_72448_b, before.field_72449_c);
        }
        System.out.println("[evmevel][reprolab] scaffolding-ramps PASS variants=6 capture-recovery");
    }

    private static void nestedLanding(WorldServer world, EntityPlayerMP actor) {
        BlockPos base = new BlockPos(460, 120, 200);
        // Clears base+(-1,-7,-1) to base+(8,4,2) before and after. That box holds the seven-block
        // row at base and columns down to y-6.
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-1, -7, -1), base.func_177982_a(8, 4, 2))) {
            world.func_175698_g(p);
        }
        try {
            for (int x = 0; x < 7; x++) {
                world.func_180501_a(base.func_177965_g(x), Blocks.field_150339_S.func_176223_P(), 2);
            }
            // Under x = 0, 3 and 6 the column from the top down is extender, plate, payload block,
            // extender, plate, ground. This gives two stacked landing layers per column.
            for (int x : new int[] {0, 3, 6}) {
                for (int y : new int[] {-1, -4}) {
                    world.func_180501_a(base.func_177982_a(x, y, 0),
                            GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
                }
                for (int y : new int[] {-2, -5}) {
                    world.func_180501_a(base.func_177982_a(x, y, 0),
                            GearRegistry.LANDING_PLATE.func_176223_P(), 2);
                }
                world.func_180501_a(base.func_177982_a(x, -3, 0), Blocks.field_150339_S.func_176223_P(), 2);
                world.func_180501_a(base.func_177982_a(x, -6, 0), Blocks.field_150348_b.func_176223_P(), 2);
                // Each extender's tile must rebuild and report a landing assembly; otherwise
                // gear.error() explains why.
                for (int y : new int[] {-1, -4}) {
                    GearTileEntity gear = (GearTileEntity) world.func_175625_s(base.func_177982_a(x, y, 0));
                    require(gear.rebuild() && gear.isLandingAssembly(), "nested gear fixture " + gear.error());
                }
            }
            BlockPos seat = base.func_177984_a();
            world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), actor,
                    new ItemStack(ModBlocks.PILOT_SEAT));
            world.func_180501_a(base.func_177974_f().func_177984_a(),
                    Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), 2);
            VehicleScan scan = new VehicleScan(world, seat);
            for (int i = 0; i < 100 && !scan.step(128); i++) {}
            require(scan.result != null, "nested landing scan " + scan.error);
            // Six extenders are placed, but only the outermost layer of each column may count, so
            // gearCount must be 3.
            require(scan.result.gearCount == 3, "only outermost landing supports count");
            // For each column, the lower plate at y-5 and the payload at y-3 between the layers
            // must be captured. The ground at y-6 must be left out.
            for (int x : new int[] {0, 3, 6}) {
                require(scan.result.at(base.func_177982_a(x, -5, 0).func_177973_b(scan.origin)) != null,
                        "lower landing plate captured");
                require(scan.result.at(base.func_177982_a(x, -3, 0).func_177973_b(scan.origin)) != null,
                        "intermediate payload captured");
                require(scan.result.at(base.func_177982_a(x, -6, 0).func_177973_b(scan.origin)) == null,
                        "outer landing boundary excludes ground");
            }
        } finally {
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-1, -7, -1), base.func_177982_a(8, 4, 2))) {
                world.func_175698_g(p);
            }
        }
        System.out.println("[evmevel][reprolab] nested-landing-boundaries PASS layers=2 intermediate-blocks outermost-supports terrain-excluded");
    }

    private static void foreignRotations(WorldServer world) {
        Block glow = Block.func_149684_b("mekanism:glowpanel");
        // When the other mod's glow panel block is missing, these checks print a notice and return
        // without failing, so they are optional.
        if (glow == null || glow == Blocks.field_150350_a) {
            System.out.println("[evmevel][reprolab] optional Mekanism rotation checks unavailable");
            return;
        }
        int count = 0;
        // Runs once per facing, six times in all. Each time it builds a fresh tile at (1,0,0) with
        // its saved side set to that facing.
        for (EnumFacing side : EnumFacing.values()) {
            BlockPos p = new BlockPos(1, 0, 0);
            net.minecraft.tileentity.TileEntity tile =
                    glow.createTileEntity(world, glow.func_176223_P());
            tile.func_174878_a(p);
            tile.func_145834_a(world);
            NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
            tag.func_74768_a("side", side.func_176745_a());
            VehicleStructure source = new VehicleStructure(Arrays.asList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a,
                            ModBlocks.PILOT_SEAT.func_176223_P(), null),
                    new VehicleStructure.Cell(p, glow.func_176223_P(), tag)),
                    BlockPos.field_177992_a, EnumFacing.NORTH, 3);
            // The two-cell structure is validated and then given one quarter turn, with a
            // VehicleWorld built over the structure being turned.
            VehicleRotation.validate(source, new VehicleWorld(world, source));
            VehicleStructure rotated = VehicleRotation.rotate(source,
                    new VehicleWorld(world, source), 1);
            // After one turn the stored side must equal the clockwise rotation of the original.
            // For example, NORTH becomes EAST, while UP and DOWN keep their value because that
            // rotation does not change vertical facings.
            require(rotated.at(VehicleRotation.cell(p, 2, 1, 1))
                            .tileData().func_74762_e("side")
                            == Rotation.CLOCKWISE_90.func_185831_a(side).func_176745_a(),
                    "glow panel actual quarter turn");
            // Three more turns make four in all. The written form must then equal the source's, so
            // repeated turns may not drift or lose tile data.
            for (int i = 0; i < 3; i++) {
                rotated = VehicleRotation.rotate(rotated,
                        new VehicleWorld(world, rotated), 1);
            }
            require(source.write().equals(rotated.write()), "glow panel NBT four-turn round trip");
            count++;
        }
        System.out.println("[evmevel][reprolab] mekanism-glowpanel-rotation PASS orientations=" + count);
    }

    static void models(Minecraft mc) {
        // Client-side only. For each of the 12 combinations of facing and LOCKED, the state must
        // survive a metadata round trip and resolve to a model other than the shared missing
        // model.
        BlockCoupler block = (BlockCoupler) Block.func_149684_b("evmevel:square_coupler");
        int count = 0;
        for (EnumFacing facing : EnumFacing.values()) {
            for (boolean locked : new boolean[] {false, true}) {
                net.minecraft.block.state.IBlockState state = block.func_176223_P()
                        .func_177226_a(BlockCoupler.FACING, facing)
                        .func_177226_a(BlockCoupler.LOCKED, locked);
                require(block.func_176203_a(block.func_176201_c(state)) == state,
                        "coupler state round trip");
                net.minecraft.client.renderer.block.model.IBakedModel model =
                        mc.func_175602_ab().func_184389_a(state);
                require(model != mc.func_175602_ab().func_175023_a()
                                .func_178126_b().func_174951_a(), "coupler native model " + facing + locked);
                // Collects the general quads and the quads for each of the six sides, then checks
                // that none of them uses the placeholder sprite named missingno.
                List<net.minecraft.client.renderer.block.model.BakedQuad> faces =
                        new ArrayList<>(model.func_188616_a(state, null, 0L));
                for (EnumFacing side : EnumFacing.values()) {
                    faces.addAll(model.func_188616_a(state, side, 0L));
                }
                for (net.minecraft.client.renderer.block.model.BakedQuad face : faces) {
                    require(!face.func_187508_a().func_94215_i().equals("missingno"),
                            "coupler artwork packaged " + facing + locked);
                }
                int quads = faces.size();
                // The combined quad count must be at least 36 for each state. The printed count is
                // 12 when all states pass.
                require(quads >= 36, "nine authored cuboids " + facing + locked);
                count++;
            }
        }
        System.out.println("[evmevel][reprolab] coupler-models PASS variants=" + count);
    }
}
