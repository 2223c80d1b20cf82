/*
 * Rebuilds an exported plate vehicle from an NBT fixture, checks that assembly is refused without
 * a dedicated controller and then works once one is added, and drives the craft with real key
 * bindings. tick is called once per client tick and moves through a stage machine. Stage 0 calls
 * prepare, and the later stages board the craft, hold one binding each for a fixed number of ticks
 * and verify the result on the server. Static fields carry state between calls: id names the
 * assembled vehicle, and the start values hold positions compared after each hold. scenario picks
 * the gear Trigger value, and the run ends after two passes.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;

/**
 * End-to-end real-input check of Hover on an exported plate vehicle: assembly is refused
 * without a dedicated controller and works once one is attached.
 */
final class ExistingVehicleHoverChecks {
    /**
     * Anchors the cleared area and the fixture placement: each fixture block's Pos offset is added
     * to this point.
     */
    private static final BlockPos ORIGIN = new BlockPos(184, 100, 48);
    /**
     * Set at the end of prepare and used by both server and client to look up the assembled
     * vehicle.
     */
    private static UUID id;
    private static int stage;
    private static int ticks;
    /**
     * Runs 0 then 1, giving Trigger values 1 and 2; reaching 2 ends the run successfully.
     */
    private static int scenario;
    /**
     * Never reset, so both scenarios share one budget of 1200 tick calls.
     */
    private static int total;
    private static double startY, startX, startZ;
    private static float startYaw;

    /**
     * Takes the first entry of the player list, so it needs at least one connected player or
     * get(0) throws.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Casts whatever the server lookup returns for id; it is only called after prepare has set id.
     */
    private static EntityGroundVehicle server(Minecraft mc) {
        return (EntityGroundVehicle) mc.func_71401_C()
                .func_71218_a(0).func_175733_a(id);
    }

    /**
     * Returns null until the client has loaded an entity with the same UUID; stage 1 waits on
     * exactly that.
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        for (EntityGroundVehicle car : VehicleLookup.loaded(mc.field_71441_e))
            if (car.func_110124_au().equals(id)) return car;
        return null;
    }

    private static void key(KeyBinding binding, boolean pressed) {
        KeyBinding.func_74510_a(binding.func_151463_i(), pressed);
    }

    /**
     * Releases all seven bindings so no key held in one stage or scenario carries into the next.
     */
    private static void keys(Minecraft mc) {
        key(mc.field_71474_y.field_74351_w, false);
        key(mc.field_71474_y.field_74368_y, false);
        key(mc.field_71474_y.field_74370_x, false);
        key(mc.field_71474_y.field_74366_z, false);
        key(mc.field_71474_y.field_74314_A, false);
        key(mc.field_71474_y.field_74311_E, false);
        key(mc.field_71474_y.field_151444_V, false);
    }

    /**
     * Returns true only after both scenarios pass; any failed require throws IllegalStateException
     * out of this call. Each stage waits for a tick threshold so client and server state can catch
     * up after the previous action.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Pre-increment, so the 1200th call fails and reports where the run stopped.
        require(++total < 1200, "timeout stage=" + stage + " scenario=" + scenario);
        mc.field_71474_y.field_82881_y = false;
        if (stage == 0) {
            // Stage 0 resets input, rebuilds the world and vehicle synchronously, and returns so
            // the stage-1 checks start on the next call.
            keys(mc);
            mc.func_147108_a(null);
            prepare(mc);
            stage = 1;
            ticks = 0;
            return false;
        }
        // May be null; only stage 1 tests for that, and later stages compare this client copy
        // against the player's riding entity.
        EntityGroundVehicle craft = client(mc);
        ticks++;
        // Boards only after more than 25 ticks and once the client copy has its structure; get()
        // blocks until the server task ends and rethrows its failure.
        if (stage == 1 && ticks > 25 && craft != null && craft.structure != null) {
            mc.func_71401_C().func_152344_a(() ->
                    require(server(mc).board(player(mc)),
                            "board actual cockpit")).get();
            stage = 2;
            ticks = 0;
        } else if (stage == 2 && ticks > 25 && mc.field_71439_g.func_184187_bx() == craft) {
            require(craft.func_184179_bs() == mc.field_71439_g,
                    "client recognizes controlling pilot");
            require(craft.hover && !craft.transferInProgress,
                    "direct Hover is released for input");
            // Taken from the client copy but compared against the server copy after the hold.
            startY = craft.field_70163_u;
            key(mc.field_71474_y.field_74314_A, true);
            stage = 3;
            ticks = 0;
        } else if (stage == 3 && ticks >= 40) {
            key(mc.field_71474_y.field_74314_A, false);
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle car = server(mc);
                // The server copy must rise more than 1.0 above startY after 40 ticks. On failure
                // the message gathers flags, the collision probe, the private input fields and
                // nearby blockers.
                require(car.field_70163_u > startY + 1.0,
                        "Space ascends with deploy-on-" + (scenario == 0 ? "ON" : "OFF")
                                + " gear; ack=" + car.acknowledgedInput()
                                + " hover=" + car.hover + " hold=" + car.transferInProgress
                                + " y=" + car.field_70163_u + " start=" + startY
                                + " target=" + car.hoverTarget
                                + " dy=" + car.field_70181_x + " loaded="
                                + car.collision.loaded(car.field_70170_p, car.field_70165_t, car.field_70163_u,
                                car.field_70161_v, 0.0, 0.18, 0.0, car.field_70177_z)
                                + " bounds=" + car.collision.bounds
                                + " inputs=" + diagnostic(car)
                                + " blockers=" + blockers(car));
            }).get();
            // Horizontal start is read from the client copy just before the next binding is held.
            startX = craft.field_70165_t;
            startZ = craft.field_70161_v;
            key(mc.field_71474_y.field_74351_w, true);
            stage = 4;
            ticks = 0;
        } else if (stage == 4 && ticks >= 40) {
            key(mc.field_71474_y.field_74351_w, false);
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle car = server(mc);
                // Needs more than 0.5 of horizontal travel; for example 0.3 in x and 0.4 in z
                // gives exactly 0.5 and fails.
                require(Math.hypot(car.field_70165_t - startX, car.field_70161_v - startZ) > 0.5,
                        "W drives in Hover");
            }).get();
            startYaw = craft.field_70177_z;
            key(mc.field_71474_y.field_74366_z, true);
            stage = 5;
            ticks = 0;
        } else if (stage == 5 && ticks >= 25) {
            key(mc.field_71474_y.field_74366_z, false);
            // The yaw change is passed through MathHelper.func_76142_g before its absolute value
            // is compared with 5.
            mc.func_71401_C().func_152344_a(() ->
                    require(Math.abs(MathHelper.func_76142_g(server(mc).field_70177_z
                            - startYaw)) > 5.0F, "A/D controls yaw")).get();
            // One screenshot per scenario, named by the scenario index, written to the output
            // directory.
            ImageIO.write(ScreenShotHelper.func_186719_a(
                            mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                    "png", new File(output, "actual-plate-hover-" + scenario + ".png"));
            keys(mc);
            // Removes the vehicle on the server before the next scenario clears and rebuilds the
            // same area; the transfer flag is set before the player and vehicle calls.
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle car = server(mc);
                car.setTransferInProgress(true);
                player(mc).func_184210_p();
                car.func_70106_y();
            }).get();
            System.out.println("[evmevel][reprolab] actual-plate-hover-case PASS controller "
                    + "required; real client Space/W/A-D; gear trigger=" + (scenario + 1));
            // The first pass returns to stage 0 for the second Trigger value, and the second pass
            // ends the run.
            if (++scenario == 2) {
                System.out.println("[evmevel][reprolab] actual-plate-hover PASS private build "
                        + "controller absence/presence and both redstone deployment modes");
                return true;
            }
            stage = 0;
            ticks = 0;
        }
        return false;
    }

    /**
     * Reads the fixture from the file named by the evmevel.hoverFixture property on the calling
     * thread, then makes every world edit inside one server task that the caller waits on.
     */
    private static void prepare(Minecraft mc) throws Exception {
        NBTTagCompound fixture;
        try (InputStream stream = new FileInputStream(
                System.getProperty("evmevel.hoverFixture"))) {
            fixture = CompressedStreamTools.func_74796_a(stream);
        }
        // Every exception inside the task is wrapped in IllegalStateException, which the trailing
        // get() rethrows to tick.
        mc.func_71401_C().func_152344_a(() -> {
            try {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = player(mc);
                actor.func_184210_p();
                // Covers ORIGIN offset by (-16,-1,-16) through (24,14,24); the layer at ORIGIN's Y
                // minus one gets field_150348_b and every other cell gets field_150350_a, all with
                // flag 2.
                for (BlockPos pos : BlockPos.func_177980_a(ORIGIN.func_177982_a(-16, -1, -16),
                        ORIGIN.func_177982_a(24, 14, 24))) {
                    world.func_175726_f(pos);
                    world.func_180501_a(pos, pos.func_177956_o() == ORIGIN.func_177956_o() - 1
                                    ? Blocks.field_150348_b.func_176223_P()
                                    : Blocks.field_150350_a.func_176223_P(),
                            2);
                }
                // delta is ORIGIN minus the saved Origin, so a saved origin of (180,100,40) gives
                // (4,0,8); it is only applied to tile data, because block positions come from the
                // Pos offsets.
                int[] old = fixture.func_74759_k("Origin");
                BlockPos delta = ORIGIN.func_177973_b(new BlockPos(old[0], old[1], old[2]));
                BlockPos seat = null;
                NBTTagList blocks = fixture.func_150295_c("Blocks", 10);
                List<BlockPos> positions = new ArrayList<>();
                // The first pass places every block and records positions in list order, so the
                // second pass can pair each NBT cell with its position by index.
                for (int i = 0; i < blocks.func_74745_c(); i++) {
                    NBTTagCompound cell = blocks.func_150305_b(i);
                    int[] xyz = cell.func_74759_k("Pos");
                    BlockPos pos = ORIGIN.func_177982_a(xyz[0], xyz[1], xyz[2]);
                    Block block = Block.func_149684_b(cell.func_74779_i("Name"));
                    require(block != null, "fixture block available "
                            + cell.func_74779_i("Name"));
                    world.func_180501_a(pos, block.func_176203_a(cell.func_74762_e("Meta")), 2);
                    positions.add(pos);
                }
                // Tile data is loaded only after all blocks exist. Any cockpit found becomes the
                // seat and is owned by the player, and with several cockpits the last one wins.
                for (int i = 0; i < blocks.func_74745_c(); i++) {
                    NBTTagCompound cell = blocks.func_150305_b(i);
                    BlockPos pos = positions.get(i);
                    TileEntity tile = world.func_175625_s(pos);
                    if (tile != null && cell.func_150297_b("Tile", 10))
                        tile.func_145839_a(VehicleTileData.translated(cell.func_74775_l("Tile"),
                                delta));
                    if (tile instanceof TileEntityCockpit) {
                        seat = pos;
                        ((TileEntityCockpit) tile).owner = actor.func_110124_au();
                    }
                }
                require(seat != null, "actual cockpit exported");
                actor.func_70634_a(seat.func_177958_n() + 0.5, seat.func_177956_o() + 1, seat.func_177952_p() + 2);
                VehicleScan missing = new VehicleScan(world, seat);
                // Calls step(256) until it returns true, at most 1000 times; the empty loop body
                // is intended.
                for (int i = 0; i < 1000 && !missing.step(256); i++);
                require(missing.error == null && missing.result != null,
                        "actual source scan " + missing.error);
                require(!missing.result.hasDedicatedController(),
                        "actual build lacks dedicated controller");
                // A refusal counts only if the message matches exactly; any other exception type
                // propagates. The source blocks must also still match the scan.
                boolean denied = false;
                try {
                    VehicleTransfer.assemble(world, missing.result, missing.origin, actor);
                } catch (IllegalArgumentException denial) {
                    denied = denial.getMessage().equals("Vehicle Controller missing");
                }
                require(denied && missing.result.matches(world, missing.origin),
                        "missing controller refuses assembly without changing source blocks");
                BlockPos controller = null;
                // Finds the first empty neighbour of a programmable block that VehicleScan.touches
                // accepts for that face; the label breaks out of both loops at the first hit.
                findControllerSpace:
                for (BlockPos pos : positions)
                    if (world.func_180495_p(pos).func_177230_c() == ModBlocks.PROGRAMMABLE_BLOCK)
                        for (EnumFacing facing : EnumFacing.values()) {
                            BlockPos candidate = pos.func_177972_a(facing);
                            if (world.func_175623_d(candidate)
                                    && VehicleScan.touches(
                                    world, pos, world.func_180495_p(pos), facing)) {
                                controller = candidate;
                                break findControllerSpace;
                            }
                        }
                require(controller != null, "isolated controller attachment available");
                // Places the controller by registry name and assigns its owner; the cast expects
                // the placed block to create a TileEntityVehicleController.
                world.func_180501_a(controller, Block.func_149684_b(
                        "evmevel:vehicle_controller").func_176223_P(), 2);
                ((TileEntityVehicleController) world.func_175625_s(controller))
                        .owner = actor.func_110124_au();
                // Rescans from the same seat, and every fixture position must now appear in the
                // result relative to the new scan origin.
                VehicleScan scan = new VehicleScan(world, seat);
                for (int i = 0; i < 1000 && !scan.step(256); i++);
                require(scan.error == null && scan.result != null
                                && scan.result.hasDedicatedController(),
                        "same build finds added controller " + scan.error);
                for (BlockPos pos : positions)
                    require(scan.result.at(pos.func_177973_b(scan.origin)) != null,
                            "every attached component captured: "
                                    + world.func_180495_p(pos) + " at " + pos);
                EntityGroundVehicle car = VehicleTransfer.assemble(
                        world, scan.result, scan.origin, actor);
                require(car.hover && car.structure.hasNonWheeledGear,
                        "plate-only assembly enters Hover directly");
                // Iterates over a copy of the tile values and gives each controller gear the
                // scenario's Trigger through a read-modify-write of its settings.
                for (TileEntity raw : new ArrayList<>(car.view.tiles.values())) {
                    if (raw instanceof GearTileEntity && ((GearTileEntity) raw).isController()) {
                        GearTileEntity gear = (GearTileEntity) raw;
                        NBTTagCompound settings = gear.settings();
                        settings.func_74768_a("Trigger", scenario + 1);
                        gear.configure(settings);
                    }
                }
                id = car.func_110124_au();
            } catch (Exception error) {
                throw new IllegalStateException("Actual plate Hover reproduction", error);
            }
        }).get();
    }

    /**
     * Offsets each collision box to the vehicle's position and queries colliding boxes in it grown
     * 0.18 upward. Obstacles for which func_72323_b(body, 0.18) is below 0.179 are reported, and
     * the text stops growing once it passes 2500 characters.
     */
    private static String blockers(EntityGroundVehicle car) {
        String result = "";
        for (AxisAlignedBB local : car.collision.boxes) {
            AxisAlignedBB body =
                    local.func_72317_d(car.field_70165_t, car.field_70163_u, car.field_70161_v);
            for (AxisAlignedBB obstacle :
                    car.field_70170_p.func_184144_a(car,
                            body.func_72321_a(0.0, 0.18, 0.0))) {
                if (obstacle.func_72323_b(body, 0.18) < 0.179) {
                    // Looks up the block state at the obstacle's centre to name what is in the
                    // way.
                    BlockPos at = new BlockPos((obstacle.field_72340_a + obstacle.field_72336_d) / 2,
                            (obstacle.field_72338_b + obstacle.field_72337_e) / 2,
                            (obstacle.field_72339_c + obstacle.field_72334_f) / 2);
                    result += " hull=" + body + " obstacle=" + obstacle
                            + " state=" + car.field_70170_p.func_180495_p(at);
                    if (result.length() > 2500) return result;
                }
            }
        }
        return result;
    }

    /**
     * Reads five private fields by reflection. Any failure returns the exception text instead of
     * throwing, so the assertion message can still be built.
     */
    private static String diagnostic(EntityGroundVehicle car) {
        try {
            String result = "";
            for (String name : new String[] {"vertical", "verticalAt", "lastInput",
                    "forward", "brake"}) {
                Field field = EntityGroundVehicle.class.getDeclaredField(name);
                field.setAccessible(true);
                result += name + "=" + field.get(car) + ",";
            }
            return result + "time=" + car.field_70170_p.func_82737_E();
        } catch (Exception error) {
            return error.toString();
        }
    }

    /**
     * Every check in this class fails with the same prefix through this method.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Actual plate Hover: " + message);
    }
}
