/*
 * Drives a staged run of in-game checks for the controller's vertical (Y) layout. tick is called
 * once per client tick, waits at least 30 calls per stage and fails when a stage reaches 360.
 * Stage 0 runs the world matrix on the integrated server thread: packet round trips, per-face
 * textures, every block/face/mode/material combination, riders and mount refusals. Stages 1 to 4
 * open the real dialog for each of six mounts and exercise its axis button. Stages 5 and 6 render
 * seven modes to PNGs, and stage 7 runs two further suites and returns true. Every helper builds
 * around ROOT and shares the static counters and the fixture label.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.compat.RampStairs;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageRampController;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRamps;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Live dialog, packet and world checks for the Y ramp axis. */
final class RampAxisLiveChecks {
    /**
     * Fixed controller position; every fixture is built around it, and clear wipes the box from
     * (-8,-5,-8) to (8,9,8) around it.
     */
    private static final BlockPos ROOT = new BlockPos(740, 100, 420);
    /**
     * Mounts visited in order by the dialog stages, four side faces and then ceiling and floor;
     * mountIndex indexes this array, so there are six dialog passes.
     */
    private static final EnumFacing[] MOUNTS = {EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.NORTH, EnumFacing.UP, EnumFacing.DOWN};
    /**
     * Progress kept across tick calls: stage selects the step, ticks counts calls since the last
     * stage change, cases counts finished matrix combinations, renderMode runs 0 to 6, mountIndex
     * walks MOUNTS.
     */
    private static int stage, ticks, cases, renderMode, mountIndex;
    /**
     * Label put into every require message; matrix rewrites it per combination and tick sets it to
     * dialog afterwards, so a failure names the fixture that was running.
     */
    private static String fixture = "setup";

    /**
     * All checks go through here, so every failure is an IllegalStateException prefixed with the
     * current fixture.
     */
    private static void require(boolean ok, String why) {if(!ok) throw new IllegalStateException("ramp axis " + fixture + ": " + why);}

    /**
     * Recovery runs first because it needs the controller tile still standing at ROOT; once the
     * box is set to air that tile is gone.
     */
    private static void clear(WorldServer world) {
        TileEntity raw = world.func_175625_s(ROOT);
        if(raw instanceof TileEntityRampController) ((TileEntityRampController) raw).recover(true);
        for(BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-8, -5, -8), ROOT.func_177982_a(8, 9, 8))) {
            // The chunk is loaded first so that setting air also reaches positions in chunks that
            // were not yet loaded.
            world.func_175726_f(p);
            world.func_175698_g(p);
        }
    }

    /**
     * A Y-axis scan (UP or DOWN) cannot be a horizontal facing, so EAST is used for FACING and
     * placement direction then; e.g. scan=UP gives FACING=EAST and ACTIVE_FACE=UP, while
     * scan=SOUTH gives SOUTH for both.
     */
    private static TileEntityRampController place(WorldServer world, EntityPlayerMP actor, BlockRampController block, EnumFacing scan) {
        EnumFacing direction = scan.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.EAST : scan;
        // Flag 3 notifies neighbours and sends the change to clients; the cast on the next line
        // assumes the block creates a TileEntityRampController.
        world.func_180501_a(ROOT, block.func_176223_P().func_177226_a(BlockRampController.FACING, direction).func_177226_a(BlockRampController.ACTIVE_FACE, scan), 3);
        TileEntityRampController tile = (TileEntityRampController) world.func_175625_s(ROOT);
        tile.setOwner(actor);
        tile.setPlacementDirection(direction);
        return tile;
    }

    /**
     * Builds the 2-wide, 3-high wall beside ROOT on face: rows go up 0 to 2 and columns step along
     * face rotated clockwise, so for EAST the second column lies one block south. The list is row
     * by row (row 0 widths 0 and 1, then row 1, then row 2), which filledMaterials relies on when
     * it numbers sources by index.
     */
    private static List<BlockPos> panel(WorldServer world, EnumFacing face, IBlockState material) {
        List<BlockPos> sources = new ArrayList<>();
        for(int row = 0; row < 3; row++) for(int width = 0; width < 2; width++) {
            BlockPos p = ROOT.func_177972_a(face).func_177981_b(row).func_177967_a(face.func_176746_e(), width);
            world.func_180501_a(p, material, 3);
            sources.add(p);
        }
        return sources;
    }

    /**
     * Copies the deployed controller and its generated cells into an in-memory VehicleStructure
     * with a pilot seat at (1,1,1), then checks all four quarter-turns keep each cell's tile data
     * exact. Positions are made relative to offset = ROOT - (4,3,4), so ROOT becomes (4,3,4).
     */
    private static void vehicle(WorldServer world, TileEntityRampController ramp) {
        BlockPos offset = ROOT.func_177982_a(-4, -3, -4);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // A set, so ROOT is added only once even if vehicleCells already lists it.
        Set<BlockPos> positions = new HashSet<>(ramp.vehicleCells());
        positions.add(ROOT);
        for(BlockPos p : positions) {
            TileEntity raw = world.func_175625_s(p);
            // Cells without a tile entity carry a null tag; otherwise the saved NBT is shifted by
            // the negated offset (-736,-97,-416) into structure space and then passed through
            // VehicleEscalators.paused.
            NBTTagCompound tag = raw == null ? null : VehicleEscalators.paused(VehicleTileData.translated(raw.func_189515_b(new NBTTagCompound()), new BlockPos(-offset.func_177958_n(), -offset.func_177956_o(), -offset.func_177952_p())));
            cells.add(new VehicleStructure.Cell(p.func_177973_b(offset), world.func_180495_p(p), tag));
        }
        BlockPos seat = new BlockPos(1, 1, 1);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        VehicleStructure craft = new VehicleStructure(cells, seat, EnumFacing.NORTH, 3);
        VehicleWorld view = new VehicleWorld(world, craft);
        // turn counts 0 to 3 quarter-turns; rotation reads the unrotated view, and each rotated
        // cell's tile as seen through a fresh VehicleWorld must match that cell's stored data.
        for(int turn = 0; turn < 4; turn++) {
            VehicleStructure rotated = VehicleRotation.rotate(craft, view, turn);
            VehicleWorld result = new VehicleWorld(world, rotated);
            for(VehicleStructure.Cell cell : rotated.cells) MovingBlockSupport.requireExactTileData(cell, result.func_175625_s(cell.pos));
        }
    }

    /** Carried vertical controllers must keep their layout and source ownership while signalled. */
    private static void carriedEndpoints(WorldServer world, TileEntityRampController ramp, List<BlockPos> sources) {
        // Same offset as vehicle, so ROOT maps to (4,3,4) and relative = (4,3,4) - (1,1,1) =
        // (3,2,2), the controller measured from the seat.
        BlockPos offset = ROOT.func_177982_a(-4, -3, -4);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Only the six panel sources and the controller are carried here, not the generated cells.
        List<BlockPos> positions = new ArrayList<>(sources);
        positions.add(ROOT);
        for(BlockPos p : positions) {
            TileEntity raw = world.func_175625_s(p);
            NBTTagCompound tag = raw == null ? null : VehicleTileData.translated(raw.func_189515_b(new NBTTagCompound()), new BlockPos(-offset.func_177958_n(), -offset.func_177956_o(), -offset.func_177952_p()));
            // Only the controller's tag is paused; the source tags stay as translated.
            if(p.equals(ROOT)) tag = VehicleEscalators.paused(tag);
            cells.add(new VehicleStructure.Cell(p.func_177973_b(offset), world.func_180495_p(p), tag));
        }
        BlockPos seat = new BlockPos(1, 1, 1), relative = ROOT.func_177973_b(offset).func_177973_b(seat);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        // A real vehicle entity lets signals go through VehicleRamps; the finally block closes its
        // signals and kills it even when a require throws.
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        try {
            craft.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 3));
            // Placed 48 blocks east and south and 16 up, outside the box clear works on, and the
            // view origin follows the entity's block position.
            craft.func_70107_b(ROOT.func_177958_n() + 48, ROOT.func_177956_o() + 16, ROOT.func_177952_p() + 48);
            craft.view.origin = new BlockPos(craft);
            // Load the chunks around the vehicle.
            for(BlockPos p : BlockPos.func_177980_a(new BlockPos(craft).func_177982_a(-16, -8, -16), new BlockPos(craft).func_177982_a(16, 16, 16))) world.func_175726_f(p);
            // Deploy, retract, deploy, retract: each signal must be accepted, and afterwards the
            // carried controller must keep the vertical layout, report the requested open state
            // and an area of 6, the panel size.
            for(boolean deployed : new boolean[]{true, false, true, false}) {
                require(VehicleRamps.signal(craft, craft.structure.seat.func_177971_a(relative), deployed), "carried Y endpoint refused " + deployed);
                // Read through the vehicle's view at the same seat+relative position the signal
                // was sent to.
                TileEntityRampController carried = (TileEntityRampController) craft.view.func_175625_s(craft.structure.seat.func_177971_a(relative));
                require(carried.verticalLayout && carried.isOpen() == deployed && carried.area() == 6, "carried Y endpoint lost its layout or source ownership");
            }
        } finally {
            craft.signals.close();
            craft.func_70106_y();
        }
    }

    /** Armor-stand riders on cube and stair lifts, including a blocked move. */
    private static void riders(WorldServer world, EntityPlayerMP actor) {
        // One pass with a full cube and one with a stair; each rebuilds the site with clear first.
        for(IBlockState material : new IBlockState[]{Blocks.field_150348_b.func_176223_P(), Blocks.field_150476_ad.func_176223_P()}) {
            clear(world);
            TileEntityRampController ramp = place(world, actor, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, EnumFacing.EAST);
            panel(world, EnumFacing.EAST, material);
            require(ramp.configureHalfOffsets(actor, 0, 4, 16, true, false, true, EnumFacing.EAST, 0, false, 1, true, false, 0, 0, false, true), "rider fixture configure");
            RampGeometry.Box top = new RampGeometry.Box(0, 0, 0, 1, 1, 1);
            // For a stair, the box with the highest minY is taken as the tread the rider stands
            // on; for a full cube the unit box stays.
            if(RampStairs.supported(material)) for(RampGeometry.Box shape : RampStairs.boxes(world, material)) if(shape.minY > top.minY) top = shape;
            // The rider starts over the panel column east of ROOT, on top of the second row; with
            // the unit box x = 741.5, y = 103, z = 420.5.
            double x = ROOT.func_177958_n() + 1 + (top.minX + top.maxX) / 2, y = ROOT.func_177956_o() + 2 + top.maxY, z = ROOT.func_177952_p() + (top.minZ + top.maxZ) / 2;
            EntityArmorStand rider = new EntityArmorStand(world, x, y, z);
            // No gravity and a forced on-ground flag keep the stand in place, so any later
            // position change comes from the lift.
            rider.func_189654_d(true);
            rider.field_70122_E = true;
            require(world.func_72838_d(rider), "native rider spawn");
            try {
                // A redstone block west of ROOT powers the controller; elapsed is then driven for
                // ticks 1 to duration+1 to finish the move.
                world.func_180501_a(ROOT.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3);
                ramp.updatePower();
                int total = ramp.durationTicks() + 1;
                for(int t = 1; t <= total; t++) ControllerRuntimeChecks.elapsed(ramp, t);
                // After deployment the rider must be exactly 2 blocks further east, with y and z
                // unchanged, within 1e-6.
                require(!ramp.error && Math.abs(rider.field_70165_t - x - 2) < 1e-6 && Math.abs(rider.field_70163_u - y) < 1e-6 && Math.abs(rider.field_70161_v - z) < 1e-6, "Y lift must carry rider without changing native height/lateral offset");
                // Removing power retracts; the rider must return to its start x and nothing may
                // stay attached.
                world.func_175698_g(ROOT.func_177976_e());
                int total1 = ramp.durationTicks() + 1;
                for(int t = 1; t <= total1; t++) ControllerRuntimeChecks.elapsed(ramp, t);
                require(!ramp.attached() && Math.abs(rider.field_70165_t - x) < 1e-6, "Y lift must return rider and native source blocks");

                // A diamond block where the rider would land, e.g. (743,103,420) for the cube
                // pass, blocks the next deployment.
                BlockPos obstacle = new BlockPos(x + 2, y, z);
                world.func_180501_a(obstacle, Blocks.field_150484_ah.func_176223_P(), 3);
                world.func_180501_a(ROOT.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3);
                ramp.updatePower();
                // The saved state is rewritten so StartTick lies duration+1 ticks in the past and
                // LastStepTick equals it, then restored; one scheduledTick then runs as if the
                // full duration had passed.
                NBTTagCompound jump = ramp.func_189515_b(new NBTTagCompound());
                jump.func_74772_a("StartTick", world.func_82737_E() - ramp.durationTicks() - 1L);
                jump.func_74772_a("LastStepTick", jump.func_74763_f("StartTick"));
                ControllerRuntimeChecks.restoreState(ramp, jump);
                ramp.scheduledTick();
                // The controller must report an error, and the rider must stay at its start x
                // instead of moving part way.
                require(ramp.error && Math.abs(rider.field_70165_t - x) < 1e-6, "blocked rider must not be partly transported");
                require(world.func_180495_p(obstacle).func_177230_c() == Blocks.field_150484_ah, "rider collision must preserve obstacle");
                world.func_175698_g(obstacle);
                world.func_175698_g(ROOT.func_177976_e());
                // Recovery runs here and again in finally, which also kills the rider when a check
                // throws.
                ramp.recover(true);
            } finally {
                rider.func_70106_y();
                ramp.recover(true);
            }
        }
        clear(world);
        System.out.println("[evmevel][reprolab] ramp-axis-riders PASS native cube/stair lift transport reversal exact lateral/height blocked-rider atomicity");
    }

    /**
     * Encodes the same message three ways: variant 0 with no axis call, 1 with vertical layout
     * false and 2 with true. Each encoding must decode with no bytes left, and re-encoding the
     * decoded message must give identical bytes.
     */
    private static void packets() {
        int legacyBytes = 0;
        for(int variant = 0; variant < 3; variant++) {
            MessageRampController packet = MessageRampController.halfOffsets(ROOT, -3, 7, 4, true, false, false, EnumFacing.EAST, 12, 0,
                false, 1, true).withChannels(ChannelList.of(12, 87)).withAnalogDeployment(true).withInterpolation(2);
            // Only variants 1 and 2 call withVerticalLayout, so variant 0 gives the baseline
            // length.
            if(variant > 0) packet.withVerticalLayout(variant == 2);
            ByteBuf bytes = Unpooled.buffer(), again = Unpooled.buffer();
            try {
                packet.toBytes(bytes);
                byte[] before = new byte[bytes.readableBytes()];
                // getBytes copies without moving the reader index, so decoding below still starts
                // at the first byte.
                bytes.getBytes(bytes.readerIndex(), before);
                // E.g. if variant 0 encodes to N bytes, variants 1 and 2 must each be N+5.
                if(variant == 0) legacyBytes = before.length; else require(before.length == legacyBytes + 5, "axis extension must be exactly five bytes");
                MessageRampController decoded = new MessageRampController();
                decoded.fromBytes(bytes);
                // Unread bytes would mean the decoder reads fewer bytes than the encoder writes.
                require(!bytes.isReadable(), "packet left trailing bytes");
                decoded.toBytes(again);
                byte[] after = new byte[again.readableBytes()];
                again.readBytes(after);
                require(Arrays.equals(before, after), "axis/analog/channels/signed offsets packet round trip");
            } finally {
                bytes.release();
                again.release();
            }
        }
        System.out.println("[evmevel][reprolab] ramp-axis-packets PASS legacy=" + legacyBytes + " axis=" + (legacyBytes + 5)
            + " bytes exact round trips legacy/false/true channels analog signed-half-offsets interpolation");
    }

    /** Each source's per-face textures must follow it into filled and ordinary Y layouts on every horizontal face. */
    private static void filledMaterials(WorldServer world, EntityPlayerMP actor) {
        actor.func_71033_a(GameType.CREATIVE);
        actor.func_70107_b(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 0.5);
        int assertions = 0;
        // Eight runs: four horizontal faces, each with fill off and on.
        for(EnumFacing face : EnumFacing.field_176754_o) for(boolean fill : new boolean[]{false, true}) {
            clear(world);
            TileEntityRampController ramp = place(world, actor, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, face);
            List<BlockPos> sources = panel(world, face, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P());
            Map<BlockPos, int[]> choices = new HashMap<>();
            for(int index = 0; index < sources.size(); index++) {
                BlockPos at = sources.get(index);
                TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(at);
                int[] textures = new int[6];
                // Source i gets 9 + 6i + f on face f, so source 0 uses 9 to 14 and source 5 uses
                // 39 to 44; no two sources share a value, so any mix-up shows.
                for(int f = 0; f < 6; f++) textures[f] = 9 + index * 6 + f;
                tile.setHousingTexture(9);
                tile.setFaceTextures(new FaceTextures(true, textures));
                choices.put(at, textures);
            }
            require(ramp.configureHalfOffsets(actor, 0, 4, 8, true, false, false, face, 0, fill, 1, false, false, 0, 0, false, true), "mixed source configure " + ramp.status);
            // Deployed by channel signal rather than redstone, then advanced once to duration+1.
            ramp.setChannelSignal(true);
            ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
            require(ramp.attached() && !ramp.error, "mixed source deploy " + ramp.status);
            for(BlockPos at : ramp.vehicleCells()) {
                TileEntityControlledRamp part = (TileEntityControlledRamp) world.func_175625_s(at);
                // Each box centre is mapped back to a world row and a lateral column (z for X-axis
                // faces, x otherwise); the panel source with that Y and column is the one whose
                // textures the box must carry, and a missing match fails.
                for(RampGeometry.Box box : part.geometry(0)) {
                    // E.g. a part at y=101 with a box from 0 to 1 gives floor(101.5) = 101.
                    int y = (int) Math.floor(at.func_177956_o() + (box.minY + box.maxY) * 0.5);
                    int width = face.func_176740_k() == EnumFacing.Axis.X ? (int) Math.floor(at.func_177952_p() + (box.minZ + box.maxZ) * 0.5) : (int) Math.floor(at.func_177958_n() + (box.minX + box.maxX) * 0.5);
                    BlockPos original = sources.stream().filter(p -> p.func_177956_o() == y && (face.func_176740_k() == EnumFacing.Axis.X ? p.func_177952_p() : p.func_177958_n()) == width).findFirst().orElseThrow(() -> new IllegalStateException("missing expected material lane"));
                    for(EnumFacing normal : EnumFacing.values()) {
                        // normal's index runs 0 to 5 in EnumFacing order, the same order used to
                        // fill each textures array.
                        int expected = choices.get(original)[normal.func_176745_a()];
                        int actual = part.sourceHousing(box, 0, normal);
                        require(actual == expected, "Y fill selected wrong source face=" + face + " fill=" + fill + " cell=" + at + " original=" + original + " normal=" + normal + " expected=" + expected + " actual=" + actual);
                        assertions++;
                    }
                }
            }
            // recover(false) must succeed before the next run clears the site.
            require(ramp.recover(false), "mixed source recovery");
        }
        clear(world);
        System.out.println("[evmevel][reprolab] ramp-axis-materials PASS assertions=" + assertions + " six distinct faces per source all heights/columns four facings filled/ordinary");
    }

    /**
     * Runs packets and filledMaterials, then every combination of full and slab controller,
     * horizontal face, mode 0 to 6 and six materials: 2×4×7×6 = 336 cases. Afterwards it checks a
     * middle seed, runs riders, and checks that ceiling and floor mounts refuse the Y layout.
     */
    private static void matrix(WorldServer world, EntityPlayerMP actor) {
        packets();
        filledMaterials(world, actor);
        actor.func_71033_a(GameType.CREATIVE);
        // Flying is allowed and switched on, and sent to the client.
        actor.field_71075_bZ.field_75101_c = actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.func_70107_b(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 0.5);
        // Stone, a slab in two states (metadata 0 and 8), a stair, the programmable block and
        // glass; index 0, stone, selects the extra rotation, carried and item checks below.
        IBlockState[] materials = {Blocks.field_150348_b.func_176223_P(), Blocks.field_150333_U.func_176203_a(0), Blocks.field_150333_U.func_176203_a(8),
            Blocks.field_150476_ad.func_176223_P(), ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), Blocks.field_150359_w.func_176223_P()};
        for(BlockRampController block : new BlockRampController[]{(BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP_SLAB}) {
            for(EnumFacing face : EnumFacing.field_176754_o) for(int mode = 0; mode < 7; mode++) for(int material = 0; material < materials.length; material++) {
                fixture = block.getRegistryName() + "/" + face + "/mode" + mode + "/material" + material;
                clear(world);
                TileEntityRampController ramp = place(world, actor, block, face);
                List<BlockPos> sources = panel(world, face, materials[material]);
                // Modes decode as 0 plain, 1 fill, 2 lift, 3 lift with fill, 4 and 5 escalator 1
                // and 2, 6 moat; fill reads the low bit only below mode 4, e.g. mode 5 gives
                // escalator 2 without fill.
                boolean lift = mode == 2 || mode == 3, fill = mode < 4 && (mode & 1) != 0, moat = mode == 6;
                int escalator = mode == 4 ? 1 : mode == 5 ? 2 : 0;
                // Moat mode passes -2 in the argument slot that otherwise holds 4.
                require(ramp.configureHalfOffsets(actor, 0, moat ? -2 : 4, 8, true, false, lift, face, 0, fill, 1, true, false, 0, escalator, moat, true), "configure " + ramp.status);
                // The redstone block sits on the side opposite face, behind the controller.
                world.func_180501_a(ROOT.func_177972_a(face.func_176734_d()), Blocks.field_150451_bX.func_176223_P(), 3);
                ramp.updatePower();
                ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
                require(!ramp.error && ramp.attached() && !ramp.isMoving(), "deploy " + ramp.status);
                if(escalator != 0) require(ramp.isEscalatorRunning(), "powered nearby Y escalator must run");
                // Exactly the 2 by 3 panel must be captured, and the captured sources must equal
                // the panel positions in any order.
                require(ramp.area() == 6, "capture exactly the vertical panel");
                require(new HashSet<>(ramp.vehicleSources()).equals(new HashSet<>(sources)), "wrong source plane");
                int visible = 0;
                for(BlockPos p : ramp.vehicleCells()) {
                    require(world.func_175625_s(p) instanceof TileEntityControlledRamp, "missing generated cell " + p);
                    TileEntityControlledRamp part = (TileEntityControlledRamp) world.func_175625_s(p);
                    require(part.verticalLayout, "part lost Y axis");
                    visible += part.geometry(0).size();
                    // Each part is saved and read into a fresh tile at the same world and
                    // position; the copy must keep the vertical flag and the same number of boxes.
                    NBTTagCompound tag = part.func_189515_b(new NBTTagCompound());
                    TileEntityControlledRamp reloaded = new TileEntityControlledRamp();
                    reloaded.func_145834_a(world);
                    reloaded.func_174878_a(p);
                    reloaded.func_145839_a(tag);
                    require(reloaded.verticalLayout && reloaded.geometry(0).size() == part.geometry(0).size(), "part reload geometry differs at " + p + " old=" + part.geometry(0).size() + " new=" + reloaded.geometry(0).size() + " origins=" + part.origins.size() + " tag=" + tag);
                }
                // Across all parts at least one box must exist, so a deployment of only empty
                // parts fails.
                require(visible > 0, "empty deployed shape");
                require(ramp.func_189515_b(new NBTTagCompound()).func_74767_n("RampVerticalLayout"), "controller did not save Y axis");
                // Rotation runs only for the full block on EAST with stone, 7 of the 336 cases,
                // one per mode.
                if(block == ModBlocks.PROGRAMMABLE_RAMP && face == EnumFacing.EAST && material == 0) vehicle(world, ramp);
                // The item is picked while the controller is still configured, for the placement
                // check below.
                ItemStack picked = block.getPickBlock(world.func_180495_p(ROOT), null, world, ROOT, actor);
                world.func_175698_g(ROOT.func_177972_a(face.func_176734_d()));
                require(ramp.recover(false), "recover " + ramp.status);
                // After recovery every source must hold exactly its original block state.
                for(BlockPos p : sources) require(world.func_180495_p(p).equals(materials[material]), "original source not restored at " + p);
                // Carried endpoints run for the full block on EAST with stone, skipping escalator
                // modes, so modes 0, 1, 2, 3 and 6.
                if(block == ModBlocks.PROGRAMMABLE_RAMP && face == EnumFacing.EAST && material == 0 && escalator == 0) carriedEndpoints(world, ramp, sources);
                // Once per block and face, a new controller mounted on the opposite face receives
                // the picked item and must adopt the Y layout facing outward; ProgrammableSettings
                // must then capture the layout and restore it after the flag is cleared by hand.
                if(mode == 0 && material == 0) {
                    clear(world);
                    TileEntityRampController placed = place(world, actor, block, face.func_176734_d());
                    block.func_180633_a(world, ROOT, world.func_180495_p(ROOT), actor, picked);
                    require(placed.verticalLayout && placed.rampDirection() == face.func_176734_d(), "configured Y item must face outward from its new mount");
                    NBTTagCompound copied = ProgrammableSettings.capture(world, ROOT);
                    require(copied.func_74767_n("ramp_vertical_layout"), "Duplifier capture omitted Y layout");
                    placed.verticalLayout = false;
                    require(ProgrammableSettings.apply(world, ROOT, copied, actor) && placed.verticalLayout, "Duplifier apply omitted Y layout");
                }
                cases++;
            }
        }

        // A packed middle supplies two distinct vertical seeds with one lateral direction.
        clear(world);
        // Five stone blocks from y-2 to y+2 one block east, so the column runs both above and
        // below the controller's level.
        TileEntityRampController ramp = place(world, actor, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, EnumFacing.EAST);
        for(int y = -2; y <= 2; y++) world.func_180501_a(ROOT.func_177974_f().func_177981_b(y), Blocks.field_150348_b.func_176223_P(), 3);
        require(ramp.configureHalfOffsets(actor, 0, 2, 16, true, false, false, EnumFacing.EAST, 0, false, 1, true, false, 0, 0, false, true), "middle seed configure");
        ramp.setChannelSignal(true);
        ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
        // All five must be captured with no error, so the seed spreads both up and down.
        require(ramp.area() == 5 && !ramp.error, "middle seed includes both Y directions");
        // The column's top must be vacated after deployment; a diamond placed there must make the
        // reconfigure below, with false as its last argument, be refused with layout and revision
        // unchanged, and the diamond must survive.
        BlockPos blockedSource = ROOT.func_177974_f().func_177981_b(2);
        require(world.func_175623_d(blockedSource), "test needs a vacated source");
        world.func_180501_a(blockedSource, Blocks.field_150484_ah.func_176223_P(), 3);
        long beforeRevision = ramp.configurationRevision();
        require(!ramp.configureHalfOffsets(actor, 0, 2, 16, true, false, false, EnumFacing.EAST, 0, false, 1, true, false, 0, 0, false, false)
            && ramp.verticalLayout && ramp.configurationRevision() == beforeRevision, "blocked axis edit must retain old layout and journal");
        require(world.func_180495_p(blockedSource).func_177230_c() == Blocks.field_150484_ah, "blocked reset erased replacement");
        world.func_175698_g(blockedSource);
        ramp.recover(true);

        riders(world, actor);
        // A ceiling or floor mount must refuse the Y layout and keep its revision.
        for(EnumFacing scan : new EnumFacing[]{EnumFacing.UP, EnumFacing.DOWN}) {
            clear(world);
            // With UP or DOWN, place uses EAST as FACING, yet the Y configure must still be
            // refused with the revision unchanged.
            ramp = place(world, actor, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, scan);
            long revision = ramp.configurationRevision();
            require(!ramp.configureHalfOffsets(actor, 0, 2, 16, true, false, false, EnumFacing.EAST, 0, false, 1, true, false, 0, 0, false, true)
                && revision == ramp.configurationRevision(), "top/bottom mount must refuse Y");
        }
        System.out.println("[evmevel][reprolab] ramp-axis-world PASS cases=" + cases
            + " full/slab all4faces all7modes six-source-materials exact-source recovery part-reload four-rotation-exact-NBT middle-seed and mount restrictions");
        clear(world);
    }

    /**
     * Reads the screen's private button list by reflection, under either of the two field names
     * passed.
     */
    private static List<GuiButton> buttons(GuiRampController gui) {
        return ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
    }

    /**
     * Returns true only after stage 7 completes. Server work is queued on the integrated server
     * and waited on with get(), so each following stage sees its results.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Pause on lost focus is turned off on every call so the run keeps going when the window
        // is not focused.
        mc.field_71474_y.field_82881_y = false;
        // Each stage waits at least 30 calls, since ticks is reset to 0 whenever the stage
        // changes.
        if(++ticks < 30) return false;
        require(ticks < 360, "dialog timeout stage=" + stage + " screen=" + mc.field_71462_r);
        if(stage == 0) {
            // Closes any screen and switches the client to creative before the matrix runs on the
            // server thread.
            mc.func_147108_a(null);
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                matrix(world, actor);
                // After the matrix, a fresh EAST controller is placed, and the player is moved 3
                // blocks south of ROOT facing north (yaw 180) holding the Configurizer in slot 0;
                // detectAndSendChanges pushes the inventory to the client.
                place(world, actor, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, EnumFacing.EAST);
                actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 3, 180, 0);
                actor.field_71071_by.field_70461_c = 0;
                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                actor.field_71069_bz.func_75142_b();
            }).get();
            fixture = "dialog";
            stage++;
            ticks = 0;
            return false;
        }
        if(stage == 1) {
            // Waits until the client sees a controller at ROOT mounted on the current face and the
            // player within squared distance 0.1 (about 0.32 blocks) of the set spot; only then
            // does the server open GUI 1 for ROOT.
            if(mc.field_71441_e.func_175625_s(ROOT) instanceof TileEntityRampController && BlockRampController.scanFacing(mc.field_71441_e.func_180495_p(ROOT)) == MOUNTS[mountIndex]
                && !(mc.field_71439_g.func_70092_e(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 3) > 0.1)) {
                mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                    actor.openGui(EvmeVel.instance, 1, actor.field_70170_p, ROOT.func_177958_n(), ROOT.func_177956_o(), ROOT.func_177952_p());
                }).get();
                stage++;
                ticks = 0;
            }
            return false;
        }
        if(stage == 2) {
            // Waits for the dialog, then presses button 24 through actionPerformed, as a left
            // click would.
            if(!(mc.field_71462_r instanceof GuiRampController)) return false;
            GuiRampController gui = (GuiRampController) mc.field_71462_r;
            gui.func_146284_a(buttons(gui).stream().filter(b -> b.field_146127_k == 24).findFirst().get());
            stage++;
            ticks = 0;
            return false;
        }
        if(stage == 3) {
            // After the left press the server must report X for NORTH and SOUTH mounts and Z for
            // all others, including UP and DOWN.
            boolean ready = mc.func_71401_C().func_175586_a(() -> ((TileEntityRampController)
                mc.func_71401_C().func_71218_a(0).func_175625_s(ROOT)).selectedAxis() ==
                    (MOUNTS[mountIndex].func_176740_k() == EnumFacing.Axis.Z ? EnumFacing.Axis.X : EnumFacing.Axis.Z)).get();
            if(!ready) return false;
            GuiRampController gui = (GuiRampController) mc.field_71462_r;
            // The dialog is laid out and captured at 320×240 and 480×320, each saved as a PNG
            // named by mount and width.
            for(int[] size : new int[][]{{320, 240}, {480, 320}}) {
                gui.func_146280_a(mc, size[0], size[1]);
                ImageIO.write(DialogRenderCapture.image(mc, gui, size[0], size[1]), "png",
                    new File(output, "ramp-axis-dialog-" + MOUNTS[mountIndex].func_176610_l() + "-" + size[0] + ".png"));
            }
            GuiButton button = buttons(gui).stream().filter(b -> b.field_146127_k == 24).findFirst().get();
            // The caption must name the same axis the server reports.
            require(button.field_146126_j.equals("Axis: " + (MOUNTS[mountIndex].func_176740_k() == EnumFacing.Axis.Z ? "X" : "Z")), "selected axis caption");
            // Mouse button 1 is a right click, placed 4 pixels inside the button's corner.
            gui.func_73864_a(button.field_146128_h + 4, button.field_146129_i + 4, 1);
            stage++;
            ticks = 0;
            return false;
        }
        if(stage == 4) {
            // After the right click the axis must return to the mount's own axis, X for UP and
            // DOWN; e.g. EAST gives X and NORTH gives Z.
            boolean ready = mc.func_71401_C().func_175586_a(() -> ((TileEntityRampController)
                mc.func_71401_C().func_71218_a(0).func_175625_s(ROOT)).selectedAxis() ==
                    (MOUNTS[mountIndex].func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.Axis.X : MOUNTS[mountIndex].func_176740_k())).get();
            if(!ready) return false;
            require(buttons((GuiRampController) mc.field_71462_r).stream().anyMatch(b -> b.field_146127_k == 24 &&
                b.field_146126_j.equals("Axis: " + (MOUNTS[mountIndex].func_176740_k() == EnumFacing.Axis.Y ? "X" :
                    MOUNTS[mountIndex].func_176740_k().name()))), "right-click restores mounting axis");
            // Closes the dialog; the next mount is placed on the server and stage 1 waits for the
            // client to see it, until all six are done and stage 5 starts.
            mc.field_71439_g.func_71053_j();
            if(++mountIndex < MOUNTS.length) {
                mc.func_71401_C().func_152344_a(() -> {
                    WorldServer world = mc.func_71401_C().func_71218_a(0);
                    EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                    clear(world);
                    place(world, actor, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, MOUNTS[mountIndex]);
                }).get();
                stage = 1;
            } else stage = 5;
            ticks = 0;
            return false;
        }
        if(stage == 5) {
            // Hides the HUD, sets field of view to 50 and clears the tutorial hint, so screenshots
            // show only the world.
            mc.field_71474_y.field_74319_N = true;
            mc.field_71474_y.field_74334_X = 50;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                clear(world);
                actor.func_70107_b(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 3);
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.field_71069_bz.func_75142_b();
                TileEntityRampController ramp = place(world, actor, (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP, EnumFacing.EAST);
                // Iron for renderMode 1, checked against its atlas in stage 6, stone otherwise.
                panel(world, EnumFacing.EAST, (renderMode == 1 ? Blocks.field_150339_S : Blocks.field_150348_b).func_176223_P());
                // renderMode decodes like the matrix mode (lift 2 and 3, fill on odd modes below
                // 4, escalator 4 and 5, moat 6), but the non-moat value here is 6 instead of 4.
                require(ramp.configureHalfOffsets(actor, 0, renderMode == 6 ? -2 : 6, 8, true, false, renderMode == 2 || renderMode == 3, EnumFacing.EAST, 0,
                    renderMode < 4 && (renderMode & 1) != 0, 1, true, false, 0, renderMode == 4 ? 1 : renderMode == 5 ? 2 : 0, renderMode == 6, true), "render fixture configure " + ramp.status);
                // Powered from the west, behind the EAST mount, then run to completion.
                world.func_180501_a(ROOT.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3);
                ramp.updatePower();
                ControllerRuntimeChecks.elapsed(ramp, ramp.durationTicks() + 1);
                require(!ramp.error, "render fixture deploy " + ramp.status);
                // Moves the player to view the deployment from ROOT + (7,4,6) with yaw 138 and
                // pitch 30.
                actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 7, ROOT.func_177956_o() + 4, ROOT.func_177952_p() + 6, 138, 30);
            }).get();
            stage = 6;
            ticks = 0;
            return false;
        }
        if(stage == 6) {
            // At least 60 calls before capture, then keeps waiting until the client copy of the
            // controller is vertical and attached.
            if(ticks < 60) return false;
            TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
            if(!(raw instanceof TileEntityRampController) || !((TileEntityRampController) raw).verticalLayout || !((TileEntityRampController) raw).attached()) return false;
            // Escalator modes also need a non-zero server belt distance at index 0, showing the
            // belt moved during the wait.
            if(renderMode == 4 || renderMode == 5) require(mc.func_71401_C().func_175586_a(() -> Math.abs(((TileEntityRampController)
                mc.func_71401_C().func_71218_a(0).func_175625_s(ROOT)).beltDistance(0)) > 0).get(), "native scheduled Y belt did not advance");
            // The frame is captured from the framebuffer at the window size.
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                new File(output, "ramp-axis-mode-" + renderMode + ".png"));
            if(renderMode == 1) {
                int vertices = 0;
                // In iron mode each client part from (-4,-4,-4) to (8,8,8) around ROOT with an
                // iron source goes to the atlas check, which returns a vertex count; the sum must
                // be positive.
                for(BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -4, -4), ROOT.func_177982_a(8, 8, 8))) {
                    TileEntity partTile = mc.field_71441_e.func_175625_s(at);
                    if(partTile instanceof TileEntityControlledRamp && ((TileEntityControlledRamp) partTile).source.func_177230_c() == Blocks.field_150339_S)
                        vertices += RampAtlasBoundsChecks.check(mc, (TileEntityControlledRamp) partTile);
                }
                require(vertices > 0, "native iron fill mesh coverage");
                System.out.println("[evmevel][reprolab] ramp-iron-atlas PASS vertices=" + vertices + " all emitted UVs inside source sprite");
            }
            // Each renderMode from 0 to 6 repeats stages 5 and 6; after 6, stage 7 runs.
            if(++renderMode < 7) stage = 5; else stage = 7;
            ticks = 0;
            return false;
        }
        if(stage == 7) {
            // Clears the site and runs the controller and analog suites on the server thread, then
            // returns true to end the run.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                clear(world);
                ControllerRuntimeChecks.run(world, actor);
                RampAnalogRuntimeChecks.run(world, actor);
            }).get();
            System.out.println("[evmevel][reprolab] ramp-axis-live PASS actual-dialog all6mounts side axes X/Y/Z and top/bottom X/Z left/right clicks packets compact/wide seven rendered modes native running belts and legacy controller/analog regressions");
            return true;
        }
        // Any other stage value returns false.
        return false;
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private RampAxisLiveChecks() {}
}
