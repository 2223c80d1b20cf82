/*
 * Drives an in-game check, one step per call of tick, that builds a ground vehicle holding a pilot
 * seat, programmable doors, programmable and vanilla trapdoors and a redstone screen. It then
 * proves that real right clicks through the client's own click path board the seat, toggle each
 * door and press screen rows. tick is a phase state machine: setup runs once on the integrated
 * server thread, then seat, driving, door, screen, hover and status steps follow, most of them
 * waiting 25 calls before the next. Server-side checks are scheduled on the server thread and
 * awaited with get, so both copies are compared in one call, and any failed require throws and
 * ends the run.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTaxiMode;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Real vanilla right-click proof at legitimate seat and door surfaces. */
public final class VehicleInteractionRuntimeChecks {
    /**
     * UUID of the spawned vehicle; the server and client lookups both find their copies by it.
     */
    private static UUID id;
    /**
     * ticks counts calls since the last step and is reset to 0 after each step; phase picks the
     * step; doorCase indexes the 34 door runs, two per root; totalTicks counts every call and caps
     * the run.
     */
    private static int ticks, phase, doorCase, totalTicks;
    /**
     * Local cell positions inside the vehicle structure, except ORIGIN, which is the world
     * position where the vehicle is spawned and reset.
     */
    private static final BlockPos SEAT = new BlockPos(40, 20, 1), DOOR = new BlockPos(36, 20, 1),
            PAIR = new BlockPos(24, 20, 1), LARGE = new BlockPos(32, 20, 1),
            ORIGIN = new BlockPos(160, 101, 40);
    private static final BlockPos SCREEN = new BlockPos(28, 22, 4);
    /**
     * doorCells gets every door and trapdoor cell in setup order, and doorState filters it into
     * groups; trapRoots gets one root per trapdoor pair or vanilla trapdoor, 14 in all, and is
     * indexed by doorCase.
     */
    private static final java.util.List<BlockPos> doorCells = new java.util.ArrayList<>(),
            trapRoots = new java.util.ArrayList<>();
    /**
     * Latched once the status checks pass, so later calls return true at once.
     */
    private static boolean finished;
    /**
     * Serialized structure as built, before any click; after every door cycle the live structure
     * must write back equal to it.
     */
    private static net.minecraft.nbt.NBTTagCompound originalStructure;
    /**
     * Single failure path: each failed check throws with its reason, which stops the run.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException("vehicle clicks: " + reason);
    }
    /**
     * Server copy of the vehicle, looked up by id in world 0 of the integrated server; only call
     * it inside a task scheduled on the server thread.
     */
    private static EntityGroundVehicle server(Minecraft mc) {
        return (EntityGroundVehicle) mc.func_71401_C().func_71218_a(0).func_175733_a(id);
    }
    /**
     * First player in the integrated server's list, used as the test player on the server side.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }
    /**
     * Scans the vehicles loaded in the client world for the one with id, and throws if the client
     * has not received it yet.
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e)) {
            if (craft.func_110124_au().equals(id)) return craft;
        }
        throw new IllegalStateException("vehicle click snapshot unavailable");
    }
    /**
     * Builds the fixture on the server thread: clears the player's mount and hand, enables flight,
     * lays a stone floor and spawns the vehicle. It fills doorCells and trapRoots, so it must run
     * once, before any door step or the door-case count is read.
     */
    private static void setup(Minecraft mc) {
        WorldServer world = mc.func_71401_C().func_71218_a(0);
        EntityPlayerMP player = player(mc);
        player.func_184210_p();
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71075_bZ.field_75100_b = true;
        player.field_71075_bZ.field_75101_c = true;
        player.func_71016_p();
        // One stone layer one block below ORIGIN, 61 by 68 blocks, so the vehicle has ground under
        // it; flag 2 sends each change to clients.
        for (BlockPos pos : BlockPos.func_177980_a(ORIGIN.func_177982_a(-8, -1, -32), ORIGIN.func_177982_a(52, -1, 35))) {
            world.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
        }
        // A cell at local 0,0,0 plus a stone floor under the seat, screen and doors, x 22 to 42
        // and z 0 to 4 at y 19.
        java.util.List<VehicleStructure.Cell> cells = new java.util.ArrayList<>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null));
        for (int x = 22; x <= 42; x++) for (int z = 0; z <= 4; z++)
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 19, z), Blocks.field_150348_b.func_176223_P(), null));
        // Pilot seat, lower and upper half.
        cells.add(new VehicleStructure.Cell(SEAT, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        // The upper half is the same block with UPPER set, so seatClick can require the exact half
        // it aimed at.
        cells.add(new VehicleStructure.Cell(SEAT.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
                .func_177226_a(BlockPilotSeat.UPPER, true), null));
        // The screen tile is configured off-world and only its NBT goes into the cell. Both rows
        // drive channel 19372, and row 1 is made a slider, which screenClick and phases 11 and 12
        // rely on.
        TileEntityAnimatedScreenSelector screen = new TileEntityAnimatedScreenSelector();
        screen.func_174878_a(SCREEN);
        screen.redstoneScreen(0).configureRows(java.util.Arrays.asList("Door", "Level"),
                java.util.Arrays.asList(ChannelList.of(19372), ChannelList.of(19372)), 14);
        screen.redstoneScreen(0).rows().get(1).slider = true;
        cells.add(new VehicleStructure.Cell(SCREEN, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(),
                screen.func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
        // Doors are fetched by registry name and type-checked, so a wrong registration fails here
        // rather than during a click.
        Block normal = Block.func_149684_b("evmevel:programmable_door");
        Block large = Block.func_149684_b("evmevel:large_programmable_door");
        require(normal instanceof BlockConfigurableSpaceDoor && large instanceof BlockLargeProgrammableDoor,
                "registered programmable doors");
        // Three two-high doors: the single DOOR and the double PAIR, whose east leaf gets the
        // right hinge so the two leaves mirror. Each half carries its own tile with face texture
        // 14, which doorState reads back after every toggle.
        for (BlockPos lower : new BlockPos[]{DOOR, PAIR, PAIR.func_177974_f()}) {
            for (int row = 0; row < 2; row++) {
                BlockPos pos = lower.func_177981_b(row);
                TileEntitySpaceDoor tile = new TileEntitySpaceDoor();
                tile.func_174878_a(pos);
                tile.setFaceTexture(14);
                cells.add(new VehicleStructure.Cell(pos, normal.func_176223_P()
                        .func_177226_a(BlockDoor.field_176520_a, EnumFacing.NORTH)
                        .func_177226_a(BlockDoor.field_176521_M, lower.equals(PAIR.func_177974_f())
                                ? BlockDoor.EnumHingePosition.RIGHT : BlockDoor.EnumHingePosition.LEFT)
                        .func_177226_a(BlockDoor.field_176523_O, row == 0 ? BlockDoor.EnumDoorHalf.LOWER
                                : BlockDoor.EnumDoorHalf.UPPER), tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
                doorCells.add(pos);
            }
        }
        // The 3 by 3 large door spreads from LARGE along the horizontal turn of north and upward;
        // every tile is assigned LARGE as its root, and doorState finds all nine by block type.
        EnumFacing width = EnumFacing.NORTH.func_176735_f();
        for (int column = 0; column < 3; column++) for (int row = 0; row < 3; row++) {
            BlockPos pos = LARGE.func_177967_a(width, column).func_177981_b(row);
            TileEntityLargeProgrammableDoor tile = new TileEntityLargeProgrammableDoor();
            tile.func_174878_a(pos);
            tile.assign(LARGE);
            tile.setFaceTexture(14);
            cells.add(new VehicleStructure.Cell(pos, large.func_176223_P()
                    .func_177226_a(BlockDoor.field_176520_a, EnumFacing.NORTH),
                    tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
            doorCells.add(pos);
        }
        // Programmable and diagonal trapdoor pairs for every mode and both motions.
        for (int kind = 0; kind < 2; kind++) for (int mode = 0; mode < 3; mode++) for (int motion = 0; motion < 2; motion++) {
            // Roots step 2 in x so each pair's east partner at x plus 1 never overlaps the next
            // root: kind 0 spans x 2 to 12, kind 1 x 14 to 24. Example: kind 1, mode 2, motion 1
            // gives 2 + 12 + 8 + 2 = 24.
            BlockPos root = new BlockPos(2 + kind * 12 + mode * 4 + motion * 2, 22, 8);
            trapRoots.add(root);
            Block trap = kind == 0 ? ModBlocks.PROGRAMMABLE_TRAPDOOR : ModBlocks.PROGRAMMABLE_DIAGONAL_TRAPDOOR;
            for (int part = 0; part < 2; part++) {
                BlockPos pos = root.func_177965_g(part);
                TileEntityProgrammableTrapdoor tile = kind == 0 ? new TileEntityProgrammableTrapdoor()
                        : new TileEntityProgrammableDiagonalTrapdoor();
                tile.func_174878_a(pos);
                // Both halves of a pair share the same mode and motion, so every mode is covered
                // with each motion for both trapdoor kinds.
                tile.setTileTexture(motion == 1);
                tile.configure(14, mode, motion == 1, 0, 0);
                net.minecraft.nbt.NBTTagCompound data = tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
                // Saved link to the other half of the pair, checked again after rotation.
                data.func_74772_a("TrapdoorPartner", root.func_177965_g(1 - part).func_177986_g());
                cells.add(new VehicleStructure.Cell(pos, trap.func_176223_P()
                        .func_177226_a(BlockTrapDoor.field_176284_a, EnumFacing.NORTH), data));
                doorCells.add(pos);
            }
        }
        // The vanilla trapdoors are placed after the 12 programmable roots, so their x is 2 + 12 *
        // 2 = 26, then 28, on row z 12; each is a single cell without a partner.
        for (Block trap : new Block[]{Blocks.field_150415_aT, Blocks.field_180400_cw}) {
            BlockPos root = new BlockPos(2 + trapRoots.size() * 2, 22, 12);
            trapRoots.add(root);
            doorCells.add(root);
            // Vanilla trapdoors keep their tile entity data, if they create one.
            net.minecraft.tileentity.TileEntity tile = trap.createTileEntity(world, trap.func_176223_P());
            // World and position are set only when a tile exists; otherwise the cell stores no
            // tile data.
            if (tile != null) tile.func_145834_a(world);
            if (tile != null) tile.func_174878_a(root);
            cells.add(new VehicleStructure.Cell(root, trap.func_176223_P(),
                    tile == null ? null : tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
        }
        // The structure's seat is SEAT and its facing north; the snapshot is written before
        // spawning, so later world changes cannot enter it.
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(VehicleTaxiMode.withSetting(new VehicleStructure(cells, SEAT,
                EnumFacing.NORTH, 1), false));
        originalStructure = craft.structure.write();
        craft.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
        require(world.func_72838_d(craft), "fixture spawn");
        id = craft.func_110124_au();
        // Moves the player off the vehicle; aim later places the eyes exactly where each click
        // needs them.
        player.func_70634_a(200.5, 120, 38.5);
    }
    /**
     * Puts the client player's eyes at eye looking at at, in Minecraft angles: yaw 0 faces +z and
     * grows toward -x, negative pitch looks up. Example: at one block east of eye gives yaw
     * atan2(-1, 0) = -90 degrees and pitch 0. Previous and head yaws are overwritten too, so no
     * interpolation from the old facing leaks into the pick.
     */
    private static void aim(Minecraft mc, Vec3d eye, Vec3d at) {
        Vec3d delta = at.func_178788_d(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b,
                Math.hypot(delta.field_72450_a, delta.field_72449_c)));
        // The feet position is eye minus eye height, because the pick ray starts at the eyes.
        mc.field_71439_g.func_70080_a(eye.field_72450_a, eye.field_72448_b - mc.field_71439_g.func_70047_e(),
                eye.field_72449_c, yaw, pitch);
        mc.field_71439_g.field_70758_at = mc.field_71439_g.field_70759_as = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70127_C = pitch;
    }
    /**
     * Runs the vanilla right-click path against the current aim, with the server told the same
     * position first.
     */
    private static void click(Minecraft mc) throws Exception {
        // Send the aimed position and rotation to the server before clicking.
        mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketPlayer.PositionRotation(
                mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A, false));
        // The vanilla crosshair target is a miss, so only the vehicle hit can be used.
        mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS,
                mc.field_71439_g.func_174824_e(1), EnumFacing.UP, BlockPos.field_177992_a);
        // rightClickMouse is private, so it is found by either of its two names and invoked
        // reflectively; anything it throws propagates to tick.
        ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag",
                new Class[0]).invoke(mc);
    }
    /**
     * Aims from local z -1 to z 1.5 through x 40.5, either 0.5 above the seat's base, into the
     * lower half, or 1.4, into the upper half. Local points go through toWorld, so the same aim
     * still works after phase 1 turns the vehicle 90 degrees. It requires a BOARD pick on that
     * exact half before clicking.
     */
    private static void seatClick(Minecraft mc, boolean upper) throws Exception {
        EntityGroundVehicle craft = client(mc);
        double y = SEAT.func_177956_o() + (upper ? 1.4 : 0.5);
        Vec3d outside = craft.toWorld(new Vec3d(40.5, y, -1.0));
        Vec3d seatSurface = craft.toWorld(new Vec3d(40.5, y, 1.5));
        aim(mc, outside, seatSurface);
        VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
        require(target != null && target.craft == craft && target.hit.action == VehicleSelection.Action.BOARD,
                "far seat selected");
        require(target.hit.cell.pos.equals(upper ? SEAT.func_177984_a() : SEAT), "requested seat half selected");
        click(mc);
    }
    /**
     * Tries candidate aims in a fixed order and clicks on the first whose pick is a DOOR action on
     * a cell of this door with the expected block; if none matches it throws, listing every
     * surface tried.
     */
    private static void doorClick(Minecraft mc, BlockPos root) throws Exception {
        EntityGroundVehicle craft = client(mc);
        Block expected = craft.view.func_180495_p(root).func_177230_c();
        // Candidate surfaces are the centres of the door's boxes, approached from all six sides.
        java.util.List<net.minecraft.util.math.Vec3d> surfaces = new java.util.ArrayList<>();
        if (expected instanceof BlockLargeProgrammableDoor) {
            for (net.minecraft.util.math.AxisAlignedBB box : ((BlockLargeProgrammableDoor)
                    expected).geometry(craft.view, root)) surfaces.add(box.func_189972_c());
        } else {
            // Trapdoor pairs extend east and doors extend up, so the second surface is the partner
            // cell's box centre in local coordinates.
            for (BlockPos pos : expected instanceof BlockTrapDoor ? new BlockPos[]{root, root.func_177974_f()}
                    : new BlockPos[]{root, root.func_177984_a()}) surfaces.add(craft.view.func_180495_p(pos)
                    .func_185900_c(craft.view, pos).func_186670_a(pos).func_189972_c());
        }
        // Each eye sits 2 blocks out from the centre along one local axis, in the order -z, +z,
        // -x, +x, above, below.
        for (net.minecraft.util.math.Vec3d surface : surfaces) for (net.minecraft.util.math.Vec3d direction
                : new net.minecraft.util.math.Vec3d[]{new net.minecraft.util.math.Vec3d(0, 0, -2),
                new net.minecraft.util.math.Vec3d(0, 0, 2), new net.minecraft.util.math.Vec3d(-2, 0, 0),
                new net.minecraft.util.math.Vec3d(2, 0, 0), new net.minecraft.util.math.Vec3d(0, 2, 0),
                new net.minecraft.util.math.Vec3d(0, -2, 0)}) {
            aim(mc, craft.toWorld(surface.func_178787_e(direction)), craft.toWorld(surface));
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            // Accepted cells: the root; for trapdoors its east partner; for doors the upper half,
            // and for PAIR also the east leaf's lower cell.
            if (target != null && target.craft == craft
                    && (target.hit.cell.pos.equals(root) || (expected instanceof BlockTrapDoor
                    ? target.hit.cell.pos.equals(root.func_177974_f())
                    : target.hit.cell.pos.equals(root.func_177984_a()) || (root.equals(PAIR)
                    && target.hit.cell.pos.equals(root.func_177974_f()))))
                    && target.hit.cell.state.func_177230_c() == expected
                    && target.hit.action == VehicleSelection.Action.DOOR) {
                click(mc); return;
            }
        }
        throw new IllegalStateException("no accessible door surface at " + root + " block="
                + expected.getClass().getName() + " state=" + craft.view.func_180495_p(root)
                + " surfaces=" + surfaces);
    }
    /** Checks that the whole door group is open or closed on the client copy and on the server. */
    private static void doorState(Minecraft mc, BlockPos root, boolean open) throws Exception {
        // The block at root on the client copy decides how the group is formed and how large it
        // must be.
        EntityGroundVehicle client = client(mc);
        Block expected = client.view.func_180495_p(root).func_177230_c();
        int count = 0;
        boolean trap = expected instanceof BlockTrapDoor;
        java.util.List<BlockPos> group = new java.util.ArrayList<>();
        // Group rules: a trapdoor root alone, plus its east partner for programmable kinds; for
        // LARGE every door cell holding the large door block; otherwise the root and the cell
        // above, plus the east column when root is PAIR.
        for (BlockPos pos : doorCells) if (trap ? pos.equals(root)
                || (expected instanceof BlockProgrammableTrapdoor && pos.equals(root.func_177974_f()))
                : root.equals(LARGE) ? client.view.func_180495_p(pos).func_177230_c() == expected
                : pos.equals(root) || pos.equals(root.func_177984_a()) || (root.equals(PAIR)
                && (pos.equals(root.func_177974_f()) || pos.equals(root.func_177974_f().func_177984_a()))))
            group.add(pos);
        for (BlockPos pos : group) {
            require(client.view.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b) == open,
                    "client complete door group");
            count++;
            // This verifies the tile held by the client copy, not the server state.
            net.minecraft.tileentity.TileEntity localTile = client.view.func_175625_s(pos);
            // Tiles whose class lies in the package named by this prefix are queried reflectively
            // for getState, whose text must read OPENED or CLOSED.
            if (localTile != null && localTile.getClass().getName().startsWith("net.malisis.doors.tileentity."))
                require(localTile.getClass().getMethod("getState").invoke(localTile).toString()
                        .equals(open ? "OPENED" : "CLOSED"), "Malisis rendered tile state follows block operation");
            // The appearance values set in setup, 14, must survive each toggle.
            if (expected instanceof BlockProgrammableTrapdoor)
                require(((TileEntityProgrammableTrapdoor) client.view.func_175625_s(pos)).getHousingTexture() == 14,
                        "trapdoor material preserved");
            else if (client.view.func_175625_s(pos) instanceof TileEntitySpaceDoor)
                require(((TileEntitySpaceDoor) client.view.func_175625_s(pos)).getFaceTexture() == 14,
                        "private appearance preserved");
        }
        // Expected sizes: 2 per programmable trapdoor pair, 1 per vanilla trapdoor, 9 for the
        // large door, 4 for the double door and 2 for the single door, so a missing or extra cell
        // fails here.
        require(count == (trap ? (expected instanceof BlockProgrammableTrapdoor ? 2 : 1)
                : root.equals(LARGE) ? 9 : root.equals(PAIR) ? 4 : 2), "expected group size");
        // The server copy is checked on the server thread; a failed require there surfaces on this
        // thread as the exception thrown by get.
        mc.func_71401_C().func_152344_a(() -> {
            EntityGroundVehicle craft = server(mc);
            for (BlockPos pos : group) require(craft.view.func_180495_p(pos)
                    .func_177229_b(BlockDoor.field_176519_b) == open, "server complete door group");
            // Only when open: a copy of the structure with this group forced closed gets its own
            // collision, and its boxes, compared as text, must differ from the live vehicle's,
            // showing that opening rebuilt the geometry.
            if (open) {
                java.util.List<VehicleStructure.Cell> closed = new java.util.ArrayList<>();
                for (VehicleStructure.Cell cell : craft.structure.cells)
                    closed.add(new VehicleStructure.Cell(cell.pos, group.contains(cell.pos)
                            ? cell.state.func_177226_a(BlockDoor.field_176519_b, false) : cell.state, cell.tileData()));
                VehicleCollision closedGeometry = new VehicleCollision(new VehicleWorld(craft.field_70170_p,
                        new VehicleStructure(closed, craft.structure.seat, craft.structure.facing,
                        craft.structure.gearCount)));
                require(!closedGeometry.boxes.toString().equals(craft.collision.boxes.toString()),
                        "open/closed operation rebuilds distinct collision geometry");
            }
        }).get();
    }
    /**
     * Scans a 33 by 33 grid over the screen cell's x-y face in steps of 1/32, casting local rays
     * from z -2 to z 2. A ray is used only if its column lies in [90, 100) and the rows at the ray
     * and 0.01 above and below all equal index. The first match is offset by SCREEN, turned into
     * world space, aimed, required to pick a SCREEN action on this cell, and clicked.
     */
    private static void screenClick(Minecraft mc, int index) throws Exception {
        EntityGroundVehicle craft = client(mc);
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) craft.view.func_175625_s(SCREEN);
        net.minecraft.block.state.IBlockState state = craft.view.func_180495_p(SCREEN);
        for (int y = 0; y <= 32; y++) for (int x = 0; x <= 32; x++) {
            net.minecraft.util.math.Vec3d start = new net.minecraft.util.math.Vec3d(x / 32.0, y / 32.0, -2);
            net.minecraft.util.math.Vec3d end = start.func_72441_c(0, 0, 4);
            double column = RedstoneScreenInteractions.hitColumn(state, tile, 0, start, end);
            if (column < 90.0 || column >= 100.0) continue;
            double row = RedstoneScreenInteractions.hitRow(state, tile, 0, start, end, 2);
            // The same row must be hit slightly above and below, away from row seams.
            if (row != index || RedstoneScreenInteractions.hitRow(state, tile, 0, start.func_72441_c(0, .01, 0),
                    end.func_72441_c(0, .01, 0), 2) != index
                    || RedstoneScreenInteractions.hitRow(state, tile, 0, start.func_72441_c(0, -.01, 0),
                    end.func_72441_c(0, -.01, 0), 2) != index) continue;
            aim(mc, craft.toWorld(start.func_178787_e(new net.minecraft.util.math.Vec3d(SCREEN))),
                    craft.toWorld(end.func_178787_e(new net.minecraft.util.math.Vec3d(SCREEN))));
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            require(target != null && target.craft == craft && target.hit.action
                    == VehicleSelection.Action.SCREEN && target.hit.cell.pos.equals(SCREEN), "rotated screen surface selected");
            click(mc);
            return;
        }
        throw new IllegalStateException("no accessible screen row " + index);
    }
    /**
     * Advances the run by at most one step per call and returns true once every phase, including
     * the delegated hover and status checks, has passed. Phases 0 to 4 cover boarding and driving,
     * 5 to 8 cycle the doors, 10 to 12 the screen, 13 and 14 delegate.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (finished) return true;
        // Counts every call, waits included, so a step that never becomes ready fails after 5000
        // calls, reporting the phase and door case.
        require(++totalTicks <= 5000, "timed out at phase=" + phase
                + " door-case=" + doorCase + " elapsed-ticks=" + totalTicks);
        // Only the very first call sets up: ticks++ is evaluated first, so later calls never
        // match.
        if (ticks++ == 0 && phase == 0) {
            // Removes whatever the client world holds under entity id -40000.
            net.minecraft.entity.Entity old = mc.field_71441_e.func_73045_a(-40000);
            if (old != null) old.func_70106_y();
            mc.field_71441_e.func_73028_b(-40000);
            // Show the GUI in first-person view.
            mc.field_71474_y.field_74319_N = false;
            mc.field_71474_y.field_74320_O = 0;
            mc.func_71401_C().func_152344_a(() -> setup(mc)).get();
            // Printed after setup has filled trapRoots, so the count is 6 + 14 * 2 = 34.
            System.out.println("[evmevel][reprolab] vehicle-clicks START door-cases=" + (6 + trapRoots.size() * 2));
        }
        // Phases 13 and 14 come before the wait below, so the delegated checkers are ticked on
        // every call.
        if (phase == 13) {
            if (HoverClientRuntimeChecks.tick(mc, output)) {
                VehicleStatusClientRuntimeChecks.begin(mc);
                phase = 14;
            }
            return false;
        }
        if (phase == 14) {
            if (VehicleStatusClientRuntimeChecks.tick(mc, output)) {
                finished = true; return true;
            }
            return false;
        }
        // All other steps wait until ticks reaches 25 since the last reset.
        if (ticks < 25) return false;
        // Phase 0 also waits until the client has the vehicle with its structure; ticks keeps
        // climbing meanwhile, so the seat click fires on the first call the copy is present.
        if (phase == 0) {
            boolean ready = false;
            for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e))
                if (craft.func_110124_au().equals(id) && craft.structure != null) ready = true;
            if (!ready) return false;
        }
        ticks = 0;
        if (phase == 10) { screenClick(mc, 0); phase++; return false; }
        // After each screen click on channel 19372: row 0 must be active and the slider row above
        // zero on the client, and the server channel above zero. After the slider click the level
        // must also equal that row's segmentValue(2).
        if (phase == 11 || phase == 12) {
            RedstoneScreenContents controls = ((TileEntityAnimatedScreenSelector) client(mc).view
                    .func_175625_s(SCREEN)).redstoneScreen(0);
            require(controls.rows().get(0).active() && controls.rows().get(1).level() > 0,
                    "client screen rows reflect received channel update");
            if (phase == 12) require(controls.rows().get(1).level() == controls.rows().get(1).segmentValue(2),
                    "slider click changes the synchronized level from full power");
            mc.func_71401_C().func_152344_a(() -> require(RedstoneChannels.level(
                    player(mc).field_70170_p, 19372) > 0, "actual screen click publishes server channel")).get();
            if (phase == 11) { screenClick(mc, 1); phase++; return false; }
            // The server vehicle is removed before the hover checks begin.
            mc.func_71401_C().func_152344_a(() -> server(mc).func_70106_y()).get();
            System.out.println("[evmevel][reprolab] vehicle-screen-clicks PASS rotated-button slider client-sync server-channels");
            HoverClientRuntimeChecks.begin(mc); phase = 13; return false;
        }
        if (phase == 0) { seatClick(mc, false); phase++; return false; }
        if (phase == 1) {
            require(mc.field_71439_g.func_184187_bx() == client(mc), "real click mounts distant lower seat on client");
            // Checks the mount on the server, then dismounts, sets yaw 90 and zero vertical
            // motion, and recentres, so the upper-seat click runs against a turned vehicle.
            mc.func_71401_C().func_152344_a(() -> {
                require(player(mc).func_184187_bx() == server(mc), "real click mounts on server");
                player(mc).func_184210_p();
                // Dismount, then turn the vehicle a quarter and put it back at the origin.
                server(mc).field_70177_z = 90.0F; server(mc).field_70181_x = 0;
                server(mc).func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
            }).get();
            phase++; return false;
        }
        if (phase == 2) { seatClick(mc, true); phase++; return false; }
        if (phase == 3) {
            require(mc.field_71439_g.func_184187_bx() == client(mc), "real click mounts rotated distant upper seat");
            // Holds forward and right through the key bindings, so by the next step the vehicle
            // has had 25 calls of input.
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), true);
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), true);
            phase++; return false;
        }
        if (phase == 4) {
            // Held forward and right keys must have turned the vehicle and raised its propulsion.
            require(Math.abs(client(mc).field_70177_z - 90) > 3
                    && client(mc).view.propulsionLevel > 0, "real click enables W/A-D network controls");
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
            // Dismounts and zeroes speed, steering and yaw, then recentres, so the first door case
            // starts unrotated.
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = server(mc);
                player(mc).func_184210_p();
                craft.driveSpeed = 0; craft.steering = 0; craft.field_70177_z = 0;
                craft.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
            }).get();
            phase++; return false;
        }
        // Two door cases per root, the first unrotated and the second at yaw 90. Example: doorCase
        // 9 gives trapRoots index (9 - 6) / 2 = 1.
        BlockPos root = doorCase < 2 ? DOOR : doorCase < 4 ? PAIR
                : doorCase < 6 ? LARGE : trapRoots.get((doorCase - 6) / 2);
        // Phase 5 opens the door; phase 6 checks it open and closes it; phase 7 checks it closed.
        if (phase == 5) { doorClick(mc, root); phase++; return false; }
        if (phase == 6) {
            doorState(mc, root, true);
            doorClick(mc, root); phase++; return false;
        }
        if (phase == 7) {
            doorState(mc, root, false);
            doorCase++;
            System.out.println("[evmevel][reprolab] vehicle-clicks progress=" + doorCase + "/"
                    + (6 + trapRoots.size() * 2) + " elapsed-ticks=" + totalTicks);
            // After the 34th case: screenshot, pass line, then the structure checks on the server.
            if (doorCase == 6 + trapRoots.size() * 2) {
                javax.imageio.ImageIO.write(net.minecraft.util.ScreenShotHelper.func_186719_a(mc.field_71443_c,
                        mc.field_71440_d, mc.func_147110_a()), "png", new File(output, "shot_vehicle_clicks.png"));
                System.out.println("[evmevel][reprolab] vehicle-clicks PASS distant-lower-upper-seats rotated-boarding "
                        + "network-driving programmable-2cell-paired-3x3-doors open-close state-sync private-settings "
                        + "vanilla-programmable-diagonal-trapdoors-all-positions-both-motions");
                mc.func_71401_C().func_152344_a(() -> {
                    // Every door was closed again, so the live structure must serialize exactly as
                    // built.
                    VehicleStructure original = server(mc).structure;
                    require(original.write().equals(originalStructure),
                            "all door/trapdoor cycles preserve complete private settings and links");
                    VehicleStructure cycle = original;
                    // Four quarter turns, each rotating the previous result through a fresh view
                    // of it; after each, every programmable trapdoor tile must form a two-member
                    // group containing the position stored as its partner.
                    for (int turn = 0; turn < 4; turn++) {
                        cycle = VehicleRotation.rotate(cycle, new VehicleWorld(server(mc).field_70170_p, cycle), 1);
                        VehicleWorld rotatedView = new VehicleWorld(server(mc).field_70170_p, cycle);
                        for (VehicleStructure.Cell cell : cycle.cells)
                            // Each programmable trapdoor must still resolve its saved partner after rotation.
                            if (cell.state.func_177230_c() instanceof BlockProgrammableTrapdoor) {
                                TileEntityProgrammableTrapdoor tile =
                                        (TileEntityProgrammableTrapdoor) rotatedView.func_175625_s(cell.pos);
                                require(tile.group().size() == 2,
                                        "rotated programmable and diagonal trapdoor partner links remain complete");
                                BlockPos partner = BlockPos.func_177969_a(cell.tileData().func_74763_f("TrapdoorPartner"));
                                require(tile.group().stream().anyMatch(member -> member.func_174877_v().equals(partner)),
                                        "rotated group resolves its transformed saved partner");
                            }
                    }
                    // Four quarter turns make a full turn, so the serialized result must equal the
                    // unrotated one.
                    require(cycle.write().equals(original.write()),
                            "door and trapdoor state/NBT return exactly after four cardinal rotations");
                }).get();
                phase = 10; return false;
            }
            // Sets yaw for the next case, 90 when doorCase is odd, and recentres the vehicle.
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = server(mc);
                craft.field_70177_z = doorCase % 2 == 0 ? 0 : 90;
                craft.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
            }).get();
            // Phase 8 matches no step, so after the next wait it falls through to the reset to 5,
            // giving the repositioned vehicle one idle interval.
            phase = 8; return false;
        }
        phase = 5; return false;
    }
}
