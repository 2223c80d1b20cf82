/*
 * Exercises the cockpit and side-rest chair mechanisms against a live server world and a real
 * player, and throws an IllegalStateException through require at the first broken expectation. run
 * branches on the tile's design. The chair branch sweeps four cushion heights. The cockpit branch
 * chains checks for the actuator clock, placement facing, canopies, levers, screen lift, seat
 * slide and mount sync. Between stages the tile is reloaded from a compound saved before the
 * mutating steps, so later checks start from the same pose. Helpers that change the player's
 * creative flag, held item, position or view restore them in finally blocks. finish jumps a saved
 * animation to its end, and levers and vehicle are package-visible so a cockpit inside a ground
 * vehicle can be checked with the same rules.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyReservations;
import com.evmevel.cockpit.CockpitActuator;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.cockpit.CockpitReservations;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpitPart;
import com.evmevel.vehicle.EntityGroundVehicle;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

final class CockpitMechanismRuntimeChecks {
    /**
     * Every failed check throws at once with a "cockpit mechanism:" prefix, so later checks never
     * run on a broken state.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("cockpit mechanism: " + message);
    }

    /**
     * Designs other than "chair_siderests" and "cockpit" return without checking anything.
     */
    static void run(WorldServer world, EntityPlayerMP player, TileEntityCockpit tile) {
        if (tile.design().equals("chair_siderests")) {
            // Captures the design's unmodified data so every height can be compared against the
            // same baseline offsets.
            CockpitData original = CockpitData.get(tile.design());
            for (int height = 0; height < 4; height++) {
                // A fresh dialog is opened per height, and another after the saves, so the height
                // has to come back from the tile rather than from the dialog's own state.
                ContainerCockpit dialog = new ContainerCockpit(tile, null);
                require(dialog.func_75145_c(player), "height dialog reachable");
                NBTTagCompound casing = new NBTTagCompound();
                casing.func_74768_a("Height", height);
                casing.func_74768_a("SideTexture", tile.sideTexture());
                // Sends the casing page with the new height and the tile's current side texture,
                // so only the height changes.
                dialog.update(player, 0, casing);

                // The pilot page re-sends the tile's current trigger, channel and per-mode values;
                // saving it must not reset the height set just before.
                NBTTagCompound pilot = new NBTTagCompound();
                pilot.func_74757_a("Pilot", true);
                pilot.func_74757_a("Taxi", false);
                pilot.func_74768_a("Trigger", tile.getRedstoneMode());
                pilot.func_74778_a("Channels", ChannelFields.text(tile.getRedstoneChannels()));
                for (int mode = 0; mode < 3; mode++) {
                    pilot.func_74778_a("Mode" + mode, tile.modeChannels(mode).toString());
                }
                dialog.update(player, 0, pilot);
                dialog = new ContainerCockpit(tile, null);
                require(dialog.tile.getHeight() == height, "height survives pilot page save and dialog reopening");

                // The drop falls by two pixels per height step: height 0 gives 6/16 = 0.375
                // blocks, height 1 gives 0.25, height 2 gives 0.125 and height 3 gives 0, the
                // unlowered pose.
                double drop = (6 - height * 2) / 16.0;
                require(Math.abs(tile.data().seat.field_72448_b
                        - (original.seat.field_72448_b - drop)) < 1e-8,
                    "cushion height in two-pixel steps");
                require(Math.abs(tile.data().surfaces.get(0).origin.field_72448_b
                        - (original.surfaces.get(0).origin.field_72448_b - drop)) < 1e-8,
                    "armrest touch height follows seat");
                // The rider sits 0.725 above the design's riderY, less the same drop; at height 0
                // that is riderY + 0.35.
                require(Math.abs(tile.seatHeight() - (original.riderY + 0.725 - drop)) < 1e-8,
                    "rider follows cushion");
                // Round-trips the tile through a new compound into a separate instance to prove
                // the height is persisted, not only held in memory.
                TileEntityCockpit copy = (TileEntityCockpit) TileEntity.func_190200_a(world,
                    tile.func_189515_b(new NBTTagCompound()));
                require(copy.getHeight() == height, "height survives save");
                // Armrest sliders are re-aimed at every height because the pivots move with the
                // cushion.
                sliders(tile, player);
                // Lowering shifts the support boxes down, so each box must keep a non-negative
                // minimum Y and a positive height.
                for (AxisAlignedBB b : tile.data().boxes) {
                    require(b.field_72338_b >= 0.0 && b.field_72337_e > b.field_72338_b,
                        "lowered supports stay above floor");
                }
            }
            // Leaves the chair at height 0 once the sweep is done.
            tile.setHeight(0);
            return;
        }
        if (!tile.design().equals("cockpit")) return;

        // A standalone actuator toggled at tick 100 is sampled at ticks 98, 115 and 130: a sample
        // before the start must stay at 0, tick 115 must be past 0.4, and 30 ticks after the start
        // it must be fully at 1.
        CockpitActuator skew = new CockpitActuator();
        skew.toggle(100L);
        require(skew.sample(98.0) == 0.0
            && skew.sample(115.0) > 0.4
            && skew.sample(130.0) == 1.0, "small client clock skew holds initial pose");

        // Asks the block already in the world for its placement state when clicked on the top
        // face, and expects its facing to equal the player's horizontal facing.
        Block block = world.func_180495_p(tile.func_174877_v()).func_177230_c();
        require(block.func_180642_a(world, tile.func_174877_v(), EnumFacing.UP,
            0.0F, 0.0F, 0.0F, 0, player).func_177229_b(BlockVandorDirectional.FACING)
            == player.func_174811_aO(), "cockpit places along player facing");
        // Counts the moving-part entries whose value is 1 and caps them at 32.
        require(tile.data().moving.values().stream().filter(part -> part.intValue() == 1).count() <= 32,
            "rigid seat collision boxes are not sliced redundantly");

        // Canopy checks run before the screen and seat steps, while the tile is still in its
        // initial pose.
        PlainCanopyGlassPilotChecks.run(world, player, tile.facing());
        canopies(tile, player);
        rearCanopies(tile, player);
        wallCanopies(tile, player);
        CockpitCanopyInteractionChecks.movement(tile, player);
        CanopyOrientationChecks.run(world, player);
        levers(tile, player);
        // Snapshot used below to undo the screen and seat changes and as the base compound for the
        // seat-slide motion sweep.
        NBTTagCompound before = tile.func_189515_b(new NBTTagCompound());

        // The screen lift is first checked through its target, then pushed to the end of its
        // motion with finish.
        tile.toggleScreens();
        require(tile.screenLift.target(), "screen button retracts");
        finish(tile, "CockpitScreenLift", world.func_82737_E());
        require(Math.abs(tile.screens(0) - 1.0) < 1e-8, "screen bank reaches housing");
        // A copy rebuilt from the saved compound and attached to the world must report the same
        // target and a fully raised screen bank of exactly 1.0.
        TileEntityCockpit saved = (TileEntityCockpit) TileEntity.func_190200_a(world,
            tile.func_189515_b(new NBTTagCompound()));
        saved.func_145834_a(world);
        require(saved.screenLift.target() && saved.screens(0) == 1.0, "screen pose persists");
        tile.func_145839_a(before);

        // The rear sweep is the set of cells the seat occupies when extended; the first one is
        // blocked with stone to prove extension is refused.
        Set<BlockPos> rear = CockpitReservations.rear(tile, tile.facing());
        require(!rear.isEmpty(), "seat has a rear sweep");
        BlockPos obstruction = rear.iterator().next();
        world.func_180501_a(obstruction, Blocks.field_150348_b.func_176223_P(), 2);
        // A refused toggle must also leave the slide target unset, so no half-started motion
        // remains.
        require(!tile.toggleSeat(player) && !tile.seatSlide.target(),
            "occupied rear refuses extension");
        world.func_175698_g(obstruction);
        require(tile.toggleSeat(player), "clear seat extension");
        // While extended, every rear cell must resolve back to this cockpit as its root.
        for (BlockPos p : rear) {
            require(CockpitAssembly.root(world, p) == tile, "rear reservation owned");
        }
        finish(tile, "CockpitSeatSlide", world.func_82737_E());
        // Once the slide has finished, the seat sits exactly one block behind the design's seat
        // along Z in local coordinates.
        require(Math.abs(tile.seatLocation().field_72449_c - tile.data().seat.field_72449_c - 1.0) < 1e-8,
            "seat travels one block backwards");
        // Levers are re-checked with the seat extended; levers adds seatSlide(0) to each grip
        // target so the rays follow the moved seat.
        levers(tile, player);
        require(tile.toggleSeat(player), "seat returns");
        finish(tile, "CockpitSeatSlide", world.func_82737_E());
        // One reservation tick after the return must clear every rear cell back to air.
        CockpitReservations.tick(tile);
        for (BlockPos p : rear) require(world.func_175623_d(p), "rear cells released after return");
        tile.func_145839_a(before);

        // Writes the mount's spawn data into a buffer and reads it into a second mount built with
        // no anchor, as a client would on spawn.
        EntityChairSeat seat = new EntityChairSeat(world, tile.func_174877_v(), tile.seatHeight());
        ByteBuf spawn = Unpooled.buffer();
        seat.writeSpawnData(spawn);
        EntityChairSeat received = new EntityChairSeat(world);
        received.readSpawnData(spawn);
        spawn.release();
        require(tile.func_174877_v().equals(received.getChairPos()), "mount spawn carries exact chair anchor");
        // Sweeps both directions of the slide at ages 0 to 30 ticks by injecting a
        // CockpitSeatSlide state into a copy of the snapshot: extending starts from 0 aiming at
        // true, returning starts from 1 aiming at false.
        for (boolean returning : new boolean[] {false, true}) {
            for (int age = 0; age <= 30; age++) {
                NBTTagCompound motion = before.func_74737_b();
                NBTTagCompound state = new NBTTagCompound();
                state.func_74757_a("Target", !returning);
                state.func_74780_a("From", returning ? 1.0 : 0.0);
                state.func_74772_a("Started", world.func_82737_E() - age);
                motion.func_74782_a("CockpitSeatSlide", state);
                tile.func_145839_a(motion);
                // At each partial tick the received mount's rider X and Z must match the tile's
                // interpolated seat, rotated to the tile's facing and offset by its position; Y is
                // not compared.
                for (float partial : new float[] {0.0F, 0.25F, 0.5F, 0.75F}) {
                    Vec3d expected = CockpitData.rotate(
                        tile.seatLocation(partial), tile.facing()).func_178787_e(
                        new Vec3d(tile.func_174877_v()));
                    Vec3d rider = received.cockpitRiderPosition(player, partial);
                    require(Math.abs(expected.field_72450_a - rider.field_72450_a) < 1e-8
                        && Math.abs(expected.field_72449_c - rider.field_72449_c) < 1e-8,
                        "rider stays on cushion throughout reversible motion");
                }
            }
        }
        // Restores the snapshot so the tile leaves this check in its pre-test state.
        tile.func_145839_a(before);
    }

    /**
     * Places each canopy kind against a stone wall set just behind the raised rear cells and
     * checks the client prediction, server placement and cleanup for each one.
     */
    private static void wallCanopies(TileEntityCockpit tile, EntityPlayerMP player) {
        World world = tile.func_145831_w();
        EnumFacing facing = tile.facing(), back = facing.func_176734_d();
        // Lists the cockpit's cells for its position and facing; canopy positions are chosen from
        // these.
        List<BlockPos> body = tile.data().cells(tile.func_174877_v(), facing);
        ItemStack held = player.func_184614_ca();
        boolean creative = player.field_71075_bZ.field_75098_d;
        Vec3d old = player.func_174791_d();
        float yaw = player.field_70177_z, pitch = player.field_70125_A;
        int cases = 0;
        try {
            // Creative mode is forced for the whole loop; the player's previous flag, held item,
            // position and view are put back in the finally block.
            player.field_71075_bZ.field_75098_d = true;
            for (String id : new String[] {"canopy", "long_canopy", "regular_canopy_glass"}) {
                for (BlockPos rear : body) {
                    // Keeps only cells one block above the cockpit origin with no body cell
                    // directly behind them, so the wall goes just past the cockpit's back edge.
                    if (rear.func_177956_o()
                            != tile.func_174877_v().func_177956_o() + 1
                            || body.contains(rear.func_177972_a(back))) continue;
                    BlockPos wall = rear.func_177972_a(back);
                    world.func_180501_a(wall, Blocks.field_150348_b.func_176223_P(), 2);
                    BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:" + id);
                    ItemStack stack = new ItemStack(block);
                    player.func_184611_a(EnumHand.MAIN_HAND, stack);

                    // Stand three blocks in front of the wall and look back at its face.
                    Vec3d target = new Vec3d(wall).func_72441_c(0.5, 0.75, 0.5);
                    // With facing north, the eye ends three blocks north of the wall point, and
                    // the back yaw then turns the player to look south at the wall's north face.
                    Vec3d eye = target.func_178787_e(new Vec3d(facing.func_176730_m())
                        .func_186678_a(3.0));
                    // The player is positioned so that its eye, not its feet, is at the computed
                    // point.
                    player.func_70107_b(eye.field_72450_a,
                        eye.field_72448_b - player.func_70047_e(), eye.field_72449_c);
                    player.field_70177_z = back.func_185119_l();
                    player.field_70125_A = 0.0F;
                    RayTraceResult hit = world.func_147447_a(player.func_174824_e(1.0F),
                        player.func_174824_e(1.0F).func_178787_e(player.func_70040_Z().func_186678_a(5.0)),
                        false, false, false);
                    require(hit != null && hit.func_178782_a().equals(wall)
                            && hit.field_178784_b == facing, "wall-behind-seat ray reaches wall face");

                    require(((ItemBlock) stack.func_77973_b()).func_179222_a(world, wall,
                            facing, player, stack), "client accepts canopy from wall directly behind cockpit "
                            + id + "/" + facing);
                    // Hit coordinates are converted to offsets within the wall block, the form the
                    // server placement call takes.
                    require(player.field_71134_c.func_187251_a(player, world, stack,
                            EnumHand.MAIN_HAND, wall, facing,
                            (float) (hit.field_72307_f.field_72450_a - wall.func_177958_n()),
                            (float) (hit.field_72307_f.field_72448_b - wall.func_177956_o()),
                            (float) (hit.field_72307_f.field_72449_c - wall.func_177952_p()))
                        == EnumActionResult.SUCCESS, "server wall-behind-seat placement");
                    TileEntityCanopy shell = TileEntityCanopy.at(world, rear);
                    // For a canopy of length n, the constituent returned by the shell at the rear
                    // cell must lie n - 1 blocks forward of that rear cell.
                    require(shell != null && shell.constituent().func_174877_v().equals(
                            rear.func_177967_a(facing, block.length - 1)),
                        "canopy rear sits flush against wall and extends forward");
                    // The owner's facing only has to match for opening canopies; plain glass skips
                    // that part, but every kind must keep the cockpit root and its collision
                    // boxes.
                    require((!block.opening() || shell.owner().facing() == facing)
                            && CockpitAssembly.root(world, rear) == tile
                            && !CockpitAssembly.boxes(world, rear).isEmpty(),
                        "shared cockpit geometry preserved");
                    // Breaking the canopy at its constituent must leave both the wall and the
                    // cockpit in place; the wall is then cleared for the next case.
                    world.func_175655_b(shell.constituent().func_174877_v(), false);
                    require(world.func_180495_p(wall).func_177230_c() == Blocks.field_150348_b
                            && CockpitAssembly.root(world, rear) == tile,
                        "wall and cockpit retained after canopy removal");
                    world.func_175698_g(wall);
                    cases++;
                }
            }
        } finally {
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75098_d = creative;
            player.func_70107_b(old.field_72450_a, old.field_72448_b, old.field_72449_c);
            player.field_70177_z = yaw;
            player.field_70125_A = pitch;
        }
        // Three canopy kinds times two qualifying rear columns gives the six expected cases.
        require(cases == 6, "both wall columns, opening canopies and plain glass checked");
        System.out.println("[evmevel][reprolab] cockpit-wall-canopy PASS cases="
            + cases + " " + facing + " real wall ray client prediction server placement retained wall and cockpit");
    }

    /**
     * Clicks the back face of the cockpit's rearmost cell and the cell above it with a stone block
     * behind, and checks that each canopy stays aligned with the cockpit's back.
     */
    private static void rearCanopies(TileEntityCockpit tile, EntityPlayerMP player) {
        World world = tile.func_145831_w();
        EnumFacing facing = tile.facing(), back = facing.func_176734_d();
        BlockPos rear = tile.func_174877_v();
        // Picks the cell at origin level that lies furthest back: a cell replaces rear only if its
        // offset from the current rear, projected on the back direction, is positive. With facing
        // north, back is +Z, so a cell one further south wins.
        for (BlockPos cell : tile.data().cells(tile.func_174877_v(), facing)) {
            if (cell.func_177956_o() == tile.func_174877_v().func_177956_o()
                    && cell.func_177973_b(rear).func_177958_n() * back.func_176730_m().func_177958_n()
                    + cell.func_177973_b(rear).func_177952_p() * back.func_176730_m().func_177952_p() > 0) {
                rear = cell;
            }
        }
        ItemStack held = player.func_184614_ca();
        boolean creative = player.field_71075_bZ.field_75098_d;
        player.field_71075_bZ.field_75098_d = true;
        try {
            for (String id : new String[] {"canopy", "long_canopy"}) {
                for (int height = 0; height <= 1; height++) {
                    BlockPos clicked = rear.func_177981_b(height);
                    // The wall is always one block behind and one above the rear cell, whichever
                    // of the two heights is clicked.
                    BlockPos wall = rear.func_177972_a(back).func_177984_a();
                    world.func_180501_a(wall, Blocks.field_150348_b.func_176223_P(), 2);
                    BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:" + id);
                    ItemStack stack = new ItemStack(canopy);
                    player.func_184611_a(EnumHand.MAIN_HAND, stack);
                    require(((ItemBlock) stack.func_77973_b()).func_179222_a(world, clicked,
                            back, player, stack), "client rear cockpit placement accepted");
                    // Succeeds only if the canopy can be placed even though the block behind the
                    // cockpit is occupied.
                    require(player.field_71134_c.func_187251_a(player, world, stack,
                            EnumHand.MAIN_HAND, clicked, back, 0.5F, 0.5F, 0.5F)
                        == EnumActionResult.SUCCESS,
                        "rear canopy placement without rear clearance " + id
                            + "/" + facing + "/" + height);
                    // The shell is looked up one block above rear in both height cases, so the
                    // canopy must end up there.
                    TileEntityCanopy shell = TileEntityCanopy.at(world, rear.func_177984_a());
                    require(shell != null, "canopy back aligned with cockpit back");
                    shell = shell.constituent();
                    // Only the long canopy gets the headroom check, because headroom reads its
                    // roof's angled glass.
                    if (id.equals("long_canopy")) headroom(tile, shell, player);
                    // A non-positive projection on the back direction means no shell cell lies
                    // behind the rear cell.
                    for (BlockPos cell : shell.cells()) {
                        require(cell.func_177973_b(rear).func_177958_n() * back.func_176730_m().func_177958_n()
                                + cell.func_177973_b(rear).func_177952_p() * back.func_176730_m().func_177952_p() <= 0,
                            "shell does not extend behind cockpit");
                    }
                    world.func_175655_b(shell.constituent().func_174877_v(), false);
                    require(world.func_180495_p(wall).func_177230_c() == Blocks.field_150348_b,
                        "rear wall retained");
                    world.func_175698_g(wall);
                    // After the canopy is removed, the cell above rear must again resolve to this
                    // cockpit.
                    require(CockpitAssembly.root(world, rear.func_177984_a()) == tile,
                        "cockpit restored after aligned canopy removal");
                    System.out.println("[evmevel][reprolab] cockpit-rear-canopy PASS "
                        + id + "/" + facing + "/" + height);
                }
            }
        } finally {
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75098_d = creative;
        }
    }

    /**
     * Places each canopy kind on top of every cockpit cell one block above the origin, then checks
     * shared reservations, collision and control routing before and after removal.
     */
    private static void canopies(TileEntityCockpit tile, EntityPlayerMP player) {
        ItemStack held = player.func_184614_ca();
        boolean creative = player.field_71075_bZ.field_75098_d;
        player.field_71075_bZ.field_75098_d = true;
        try {
            for (String id : new String[] {"canopy", "long_canopy", "regular_canopy_glass"}) {
                for (BlockPos anchor : tile.data().cells(tile.func_174877_v(), tile.facing())) {
                    if (anchor.func_177956_o() != tile.func_174877_v().func_177956_o() + 1) continue;
                    BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:" + id);
                    ItemStack stack = new ItemStack(canopy);
                    player.func_184611_a(EnumHand.MAIN_HAND, stack);

                    // A canopy must reach its placement path, not the seat.
                    require(!CockpitAssembly.activate(tile.func_145831_w(), tile.func_174877_v(),
                        player, EnumHand.MAIN_HAND), "held canopy reaches placement");

                    // Stored before placement so the collision boxes can later be compared exactly
                    // with those seen through the canopy.
                    List<AxisAlignedBB> body = CockpitAssembly.boxes(tile.func_145831_w(), anchor);
                    require(!body.isEmpty(), "raised cockpit geometry exercised");
                    require(((ItemBlock) stack.func_77973_b()).func_179222_a(tile.func_145831_w(),
                            anchor, EnumFacing.UP, player, stack), "client accepts raised cockpit click");
                    require(player.field_71134_c.func_187251_a(player, tile.func_145831_w(), stack,
                            EnumHand.MAIN_HAND, anchor, EnumFacing.UP, 0.5F, 0.1F, 0.5F)
                        == EnumActionResult.SUCCESS, "canopy over raised cockpit " + id + tile.facing());
                    // The canopy block replaces the cockpit's upper reservation block in that
                    // cell.
                    require(tile.func_145831_w().func_180495_p(anchor).func_177230_c() == canopy,
                        "shell shares upper cockpit reservation");
                    require(CockpitAssembly.root(tile.func_145831_w(), tile.func_174877_v()) == tile,
                        "canopy retains cockpit");
                    require(CockpitAssembly.boxes(tile.func_145831_w(), anchor).equals(body),
                        "shared raised cockpit collision retained");
                    require(CockpitAssembly.root(tile.func_145831_w(), anchor) == tile,
                        "shared cell resolves cockpit controls");
                    TileEntityCanopy shell = TileEntityCanopy.at(tile.func_145831_w(), anchor);
                    CockpitCanopyInteractionChecks.configuration(tile, shell, player);
                    // Opening shells are forced into a fully open pose, with previous and progress
                    // both at 1, and their reservations released. Restoring the footprint must
                    // then succeed next to the cockpit's own helper cells, and the closed pose is
                    // set back afterwards.
                    if (shell.opening()) {
                        shell.targetOpen = true;
                        shell.previous = 1; shell.progress = 1;
                        CanopyReservations.releaseOpen(shell);
                        require(CockpitAssembly.root(tile.func_145831_w(), anchor) == tile,
                            "opening shell preserves cockpit");
                        require(CanopyReservations.restoreFootprint(shell),
                            "closing shell accepts shared cockpit helpers");
                        shell.targetOpen = false; shell.previous = 0; shell.progress = 0;
                    }
                    // Breaking the canopy without drops must put a cockpit part tile back in the
                    // cell.
                    tile.func_145831_w().func_175655_b(anchor, false);
                    require(tile.func_145831_w().func_175625_s(anchor) instanceof TileEntityCockpitPart,
                        "removing canopy restores upper reservation");
                    require(CockpitAssembly.root(tile.func_145831_w(), tile.func_174877_v()) == tile,
                        "canopy removal retains cockpit");
                }
            }
        } finally {
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75098_d = creative;
        }
    }

    /**
     * Temporarily sets the long canopy roof's angle to 2 and checks that a seated rider's head
     * stays under its glass.
     */
    private static void headroom(
        TileEntityCockpit tile, TileEntityCanopy shell, EntityPlayerMP player
    ) {
        TileEntityCanopy roof = shell.owner();
        int before = roof.large.angle;
        try {
            roof.large.angle = 2;
            EntityChairSeat mount = new EntityChairSeat(tile.func_145831_w(),
                tile.func_174877_v(), tile.seatHeight());
            // Rider feet position at partial tick 0 for a fresh mount at the chair's seat height.
            Vec3d feet = mount.cockpitRiderPosition(player, 0);
            List<CanopyMesh.Face> glassFaces = new ArrayList<>();
            for (CanopyMesh.Face face : roof.faces()) {
                // Only faces that are glazed or have a glass base material are traced, so frame
                // faces cannot register a hit.
                if (!face.glazing && !"glass".equals(face.baseMaterial)) continue;
                glassFaces.add(face);
            }
            int samples = 0;
            double nearest = Double.POSITIVE_INFINITY;
            // Samples a 3 by 3 grid spaced 0.24 apart around the feet, each probe starting 0.8 up
            // and tracing 2 blocks straight upwards.
            for (double x : new double[] {-0.24, 0, 0.24})
                for (double z : new double[] {-0.24, 0, 0.24}) {
                    Vec3d base = feet.func_72441_c(x, 0.8, z);
                    RayTraceResult glass = CanopyMesh.trace(glassFaces, "posed", roof.width(), 0.0,
                        roof.facing(), roof.func_174877_v(), base, base.func_72441_c(0.0, 2.0, 0.0));
                    if (glass == null) continue;
                    // Clearance is the glass hit height minus the feet height and the player's
                    // height; for example a hit 2.0 above the feet with a height of 1.8 gives 0.2.
                    nearest = Math.min(nearest, glass.field_72307_f.field_72448_b
                        - feet.field_72448_b - player.field_70131_O);
                    samples++;
                }
            // At least one probe must hit glass, otherwise the clearance would stay at positive
            // infinity and the check below would pass without testing anything.
            require(samples > 0, "head is under the aligned windshield");
            require(nearest >= 0.0, "head penetrates Long Angled canopy by "
                + (-nearest) + " at " + roof.func_174877_v() + " facing " + tile.facing());
            System.out.println("[evmevel] cockpit headroom PASS " + tile.facing()
                + " samples=" + samples + " clearance=" + nearest);
        } finally {
            // The roof angle is restored even when a check throws.
            roof.large.angle = before;
        }
    }

    /**
     * Aims from the seated eye at every pivot at four steps and checks that each activation
     * advances only the selected control, wrapping from 15 back to 0.
     */
    private static void sliders(TileEntityCockpit tile, EntityPlayerMP player) {
        // Eye point in local cockpit coordinates: seat X and Z, with riderY plus the player's eye
        // height as Y.
        Vec3d eye = new Vec3d(tile.data().seat.field_72450_a,
            tile.data().riderY + player.func_70047_e(), tile.data().seat.field_72449_c);
        for (Map.Entry<String, Vec3d> part : tile.data().pivots.entrySet()) {
            for (int step = 0; step < 4; step++) {
                // Every control starts each step at step * 5, so any unintended change shows up as
                // a difference from that level.
                for (TileEntityCockpit.Control output : tile.controls) output.level = step * 5;
                TileEntityCockpit.Control selected = tile.control(part.getKey());
                // The aim point is 0.1 above the pivot and moves step/16 further towards -Z each
                // step.
                Vec3d target = part.getValue().func_72441_c(0.0, 0.1, -step / 16.0);
                Vec3d start = CockpitData.rotate(eye, tile.facing()).func_178787_e(
                    new Vec3d(tile.func_174877_v()));
                // The world ray starts at the rotated eye and runs 6 blocks towards the rotated
                // target, both shifted to the tile's world position.
                Vec3d end = start.func_178787_e(
                    CockpitData.rotate(target, tile.facing()).func_178787_e(
                        new Vec3d(tile.func_174877_v())).func_178788_d(start).func_72432_b().func_186678_a(6));
                RayTraceResult hit = tile.func_145831_w().func_147447_a(
                    start, end, false, false, false);
                require(hit != null && CockpitAssembly.root(tile.func_145831_w(),
                    hit.func_178782_a()) == tile, "world ray reaches armrest " + part.getKey());
                // use receives the same ray shifted back to be relative to the tile.
                require(tile.use(start.func_178788_d(new Vec3d(tile.func_174877_v())),
                    end.func_178788_d(new Vec3d(tile.func_174877_v())), player), "armrest activation");
                // Step 2 starts the selected control at 10 and expects 15; step 3 expects (3 + 1)
                // % 4 * 5 = 0, the wrap.
                require(selected.level == ((step + 1) % 4) * 5, "correct armrest slider "
                    + part.getKey() + " height=" + tile.getHeight() + " facing="
                    + tile.facing() + " step=" + step);
                for (TileEntityCockpit.Control other : tile.controls) {
                    if (other != selected) require(other.level == step * 5,
                        "other armrest output unchanged");
                }
            }
        }
    }

    /**
     * Rewrites the named animation's start time to 30 ticks before now and reloads the tile, which
     * puts that motion at its end, as the 30-tick actuator sample above reaches 1.0.
     */
    private static void finish(TileEntityCockpit tile, String key, long now) {
        NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
        tag.func_74775_l(key).func_74772_a("Started", now - 30L);
        tile.func_145839_a(tag);
    }

    /**
     * Aims at each throttle grip at four lever angles from the current seat position, including
     * any seat slide, and expects each use to advance that lever by one step.
     */
    static void levers(TileEntityCockpit tile, EntityPlayerMP player) {
        Vec3d eye = new Vec3d(tile.seatLocation().field_72450_a,
            tile.data().riderY + player.func_70047_e(), tile.seatLocation().field_72449_c);
        for (Map.Entry<String, Vec3d> part : tile.data().pivots.entrySet()) if (part.getKey().startsWith("throttle_")) {
            for (int step = 0; step < 4; step++) {
                TileEntityCockpit.Control c = tile.control(part.getKey());
                // Setting kind to 1 forces the control to behave as a lever, and the level is
                // preset to match the grip angle aimed at.
                c.kind = 1; c.level = step * 5;
                // Grip angles run 22.5, 0, -22.5 and -45 degrees for steps 0 to 3; the grip sits
                // 4.5/16 from the pivot, split between Y by cosine and Z by sine.
                double angle = Math.toRadians(22.5 - step * 22.5);
                Vec3d target = part.getValue().func_72441_c(0, Math.cos(angle) * 4.5 / 16.0,
                    Math.sin(angle) * 4.5 / 16.0 + tile.seatSlide(0));
                Vec3d end = eye.func_178787_e(target.func_178788_d(eye).func_72432_b().func_186678_a(8.0));
                // Rays here are rotated but not shifted by the tile position, since controlRay and
                // use are given tile-relative points.
                require(tile.controlRay(CockpitData.rotate(eye, tile.facing()),
                    CockpitData.rotate(end, tile.facing())) != null, "actual grip selection ray");
                require(tile.use(CockpitData.rotate(eye, tile.facing()),
                    CockpitData.rotate(end, tile.facing()), player), "seated lever ray");
                require(c.level == ((step + 1) % 4) * 5,
                    "seated ray selects correct lever " + part.getKey() + " step " + step);
            }
        }
    }

    /**
     * Repeats the screen, lever and seat checks on a cockpit inside a ground vehicle, where
     * extending the seat can replace the tile in the vehicle's view.
     */
    static void vehicle(EntityGroundVehicle craft, TileEntityCockpit tile, EntityPlayerMP player) {
        if (player.func_184187_bx() != craft) {
            // Boards the player only if it is not already riding this vehicle.
            require(craft.board(player, craft.structure.seat), "pilot seated for mechanism check");
        }
        tile.toggleScreens(); require(tile.screenLift.target(), "server-owned vehicle screen button");
        // The second toggle undoes the first, so the lever rays run with the screens where they
        // started.
        tile.toggleScreens(); levers(tile, player);
        Vec3d before = craft.toWorld(new Vec3d(tile.func_174877_v()).func_178787_e(tile.data().seat));
        // The failure message includes seatBlockReason to show why the sweep was refused.
        require(tile.toggleSeat(player), "vehicle seat extends with clear sweep: "
            + tile.seatBlockReason);
        // The tile is fetched again from the vehicle view at the seat position, since the seat
        // toggle can leave a different instance there, and the rest of the check uses that one.
        TileEntityCockpit moved = (TileEntityCockpit) craft.view.func_175625_s(craft.structure.seat);
        Vec3d after = craft.toWorld(new Vec3d(moved.func_174877_v()).func_178787_e(moved.data().seat));
        // The seat's world position, taken through the vehicle transform, must be the same before
        // and after extension, with squared distance under 1e-8.
        require(before.func_72436_e(after) < 1e-8, "expanding vehicle preserves anchor world pose");
        require(moved.seatSlide.target(), "vehicle extension target survives snapshot");
        finish(moved, "CockpitSeatSlide", craft.field_70170_p.func_82737_E());
        for (BlockPos p : CockpitReservations.rear(moved, moved.facing()))
            require(CockpitAssembly.root(craft.view, p) == moved, "vehicle contains rear seat reservations");
        require(moved.toggleSeat(player), "vehicle seat returns");
        finish(moved, "CockpitSeatSlide", craft.field_70170_p.func_82737_E());
        // Notifies the vehicle that the cockpit changed once the seat is back.
        craft.signals.cockpitChanged(moved);
        System.out.println("[evmevel][reprolab] cockpit-mechanisms PASS four heights"
            + " seated-lever-rays reversible-screen-lift blocked-seat-sweep"
            + " rear-reservations pose-preserving-vehicle-extension");
    }
}
