/*
 * Drives a client-side check, one step per client tick, that a seated pilot can aim at an open
 * canopy and close it with a real right click. Each of six cases builds a pilot seat and two
 * canopy blocks on the server thread, either left in the world (cases 0 to 2) or captured into a
 * ground vehicle (cases 3 to 5), and the case number modulo 3 picks the canopy motion settings.
 * The tick method walks three phases: set up and wait, aim at a canopy triangle and click, then
 * confirm on the server that the canopy shut and the pilot still rides. Static counters carry this
 * state between ticks, and any failed check throws with the case number.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCanopies;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class SeatedCanopyClickRuntimeChecks {
    private static final BlockPos SEAT = new BlockPos(128, 30, 128);
    /**
     * One block up and one north of the seat; vehicle cases also keep it relative to the structure
     * origin in capturedCanopy.
     */
    private static final BlockPos CANOPY = SEAT.func_177984_a().func_177978_c();
    /**
     * Case index 0 to 5: below 3 is a parked seat, 3 and up a vehicle.
     */
    private static int mode;
    /**
     * Client ticks since the current phase began; reset on entering phase 2 and on each new case.
     */
    private static int ticks;
    /**
     * 0 runs setup, 1 waits for the open canopy and clicks, 2 waits and checks the server result.
     */
    private static int phase;
    private static EntityGroundVehicle serverCraft;
    private static BlockPos capturedCanopy;

    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("seated canopy: " + text + " case=" + mode);
    }
    private static EntityPlayerMP player(Minecraft mc) {
        // First player on the integrated server's list; calls that touch it are made on the server
        // thread.
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Runs on the server thread: drops the last case's craft and mount, rebuilds the site, seats
     * the player and opens the canopy, in the world or inside a new vehicle.
     */
    private static void setup(Minecraft mc) {
        EntityPlayerMP player = player(mc);
        World world = player.field_70170_p;
        player.func_184210_p();
        if (serverCraft != null) { serverCraft.func_70106_y(); serverCraft = null; }
        // Clears an 11 by 7 by 11 box from one below to five above the seat so earlier cases leave
        // no blocks behind.
        for (BlockPos pos : BlockPos.func_177980_a(SEAT.func_177982_a(-5, -1, -5),
                SEAT.func_177982_a(5, 5, 5)))
            world.func_175698_g(pos);
        world.func_180501_a(SEAT.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
        BlockPilotSeat seat = (BlockPilotSeat) ModBlocks.PILOT_SEAT;
        world.func_180501_a(SEAT, seat.func_176223_P(), 2);
        // Runs the placement hook as for a player-placed block; the seat's tile is then read back
        // and configured.
        seat.func_180633_a(world, SEAT, seat.func_176223_P(), player, new ItemStack(seat));
        TileEntityPilotSeat pilot = (TileEntityPilotSeat) world.func_175625_s(SEAT);
        pilot.setTaxiMode(false); pilot.setHeight(1);
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.angle = 1;
        // Cases 0 and 3 keep motion 0 without forward slide, 1 and 4 slide forward, 2 and 5 use
        // motion 1.
        settings.motion = mode % 3 == 2 ? 1 : 0;
        settings.slideForward = mode % 3 == 1;
        for (String kind : new String[] { "canopy", "regular_canopy_glass" }) {
            BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:" + kind);
            BlockPos pos = kind.equals("canopy") ? CANOPY : CANOPY.func_177970_e(2);
            ItemStack item = new ItemStack(block);
            NBTTagCompound tag = new NBTTagCompound();
            // The settings go into the item's tag, which is handed to the placement hook below.
            settings.write(tag); item.func_77982_d(tag);
            world.func_180501_a(pos, block.func_176223_P(), 2);
            block.func_180633_a(world, pos, block.func_176223_P(), player, item);
        }
        player.func_70095_a(false); player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        if (mode < 3) {
            seat.func_180639_a(world, SEAT, world.func_180495_p(SEAT), player,
                    EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5f, 0.5f, 0.5f);
            require(player.func_184187_bx() instanceof EntityChairSeat, "parked seat boards");
            player.func_184187_bx().func_184232_k(player);
            TileEntityCanopy tile = TileEntityCanopy.at(world, CANOPY).owner();
            // Opens the canopy and runs 16 updates on its owner tile before syncing it to clients.
            tile.toggle(); for (int tick = 0; tick < 16; tick++) tile.func_73660_a();
            tile.sync();
        } else {
            // The structure origin is one below and one north of the seat; cells, the seat offset
            // and the canopy key are all stored relative to it.
            BlockPos origin = SEAT.func_177977_b().func_177978_c();
            // A linked set keeps insertion order and drops a position listed twice, such as the
            // canopy cell if cells() also returns it.
            Set<BlockPos> positions = new LinkedHashSet<>();
            positions.add(SEAT.func_177977_b());
            positions.add(SEAT);
            positions.addAll(TileEntityCanopy.at(world, CANOPY).cells());
            positions.add(CANOPY.func_177970_e(2));
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (BlockPos pos : positions) {
                TileEntity tile = world.func_175625_s(pos);
                // Each cell keeps its block state and, when a tile entity exists, its saved NBT
                // shifted by minus the origin to match the relative cell position.
                cells.add(new VehicleStructure.Cell(pos.func_177973_b(origin),
                        world.func_180495_p(pos), tile == null ? null : VehicleTileData.translated(
                        tile.func_189515_b(new NBTTagCompound()),
                        BlockPos.field_177992_a.func_177973_b(origin))));
            }
            serverCraft = new EntityGroundVehicle(world);
            serverCraft.install(new VehicleStructure(cells, SEAT.func_177973_b(origin),
                    EnumFacing.NORTH, 1));
            // A 13 by 13 stone floor at y 39 centred on x and z 160, under the craft spawned at y
            // 40.
            for (BlockPos pos : BlockPos.func_177980_a(new BlockPos(154, 39, 154),
                    new BlockPos(166, 39, 166)))
                world.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
            serverCraft.func_70107_b(160.0, 40.0, 160.0);
            require(world.func_72838_d(serverCraft), "craft spawns");
            require(serverCraft.board(player), "captured seat boards");
            serverCraft.func_184232_k(player);
            capturedCanopy = CANOPY.func_177973_b(origin);
            require(VehicleCanopies.toggle(serverCraft, capturedCanopy), "captured canopy opens");
            // Advances the captured canopy animation 16 steps, as the parked case does with tile
            // updates.
            for (int tick = 0; tick < 16; tick++) VehicleCanopyTestSteps.step(serverCraft);
        }
        // Sends the player's position with yaw 0 and pitch -30, so every case starts from the same
        // view.
        player.field_71135_a.func_147364_a(player.field_70165_t, player.field_70163_u,
                player.field_70161_v, 0f, -30f);
    }

    /**
     * Called once per client tick; returns true only after all six cases pass, while failures
     * throw from require.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (++ticks == 1 && phase == 0) {
            mc.field_71474_y.field_74320_O = 0; mc.field_71474_y.field_74319_N = false;
            mc.field_71439_g.field_70145_X = false;
            // Setup runs on the server thread and get() blocks the client until it finishes.
            mc.func_71401_C().func_152344_a(() -> setup(mc)).get();
            phase = 1;
        }
        if (phase == 1 && ticks >= 40) {
            require(mc.field_71439_g.func_184218_aH(), "client has mounted passenger");
            EntityGroundVehicle craft = mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle
                    ? (EntityGroundVehicle) mc.field_71439_g.func_184187_bx() : null;
            // Vehicle cases wait for the craft and its structure to reach the client, failing if
            // still absent at tick 200.
            if (mode >= 3 && (craft == null || craft.structure == null)) {
                require(ticks < 200, "captured structure arrives");
                return false;
            }
            TileEntityCanopy tile = mode < 3 ? TileEntityCanopy.at(mc.field_71441_e, CANOPY)
                    : TileEntityCanopy.at(craft.view, capturedCanopy);
            // Waits until the client sees the canopy fully open, progress exactly 1, with the same
            // 200-tick limit.
            if (tile == null || tile.progress != 1f) {
                require(ticks < 200, "open canopy pose arrives");
                return false;
            }
            tile = tile.owner();
            boolean selected = false;
            mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Faces are split into triangle fans from vertex 0; the inner loop stops once one
            // triangle is selected, so later faces do no work and only one click is made.
            for (CanopyMesh.Face face : tile.faces()) {
                for (int triangle = 1; triangle < face.vertices.length - 1 && !selected; triangle++) {
                    Vec3d a = face.vertices[0];
                    Vec3d b = face.vertices[triangle];
                    Vec3d c = face.vertices[triangle + 1];
                    // Skips degenerate triangles: a squared cross-product length under 1e-12 means
                    // the three points are nearly in a line.
                    if (b.func_178788_d(a).func_72431_c(c.func_178788_d(a)).func_189985_c() < 1.0e-12) continue;
                    // Aims at the triangle's centroid, turned by the canopy facing and moved to
                    // the tile position; in a vehicle it is then mapped to world space.
                    Vec3d target = CanopyMesh.rotate(a.func_178787_e(b).func_178787_e(c)
                            .func_186678_a(1d / 3d), tile.facing())
                            .func_178787_e(new Vec3d(tile.func_174877_v()));
                    if (craft != null) target = craft.toWorld(target);
                    Vec3d look = target.func_178788_d(mc.field_71439_g.func_174824_e(1f))
                            .func_72432_b();
                    // Turns the look vector into angles: (0, 0, 1) gives yaw 0, (-1, 0, 0) gives
                    // yaw 90, straight up gives pitch -90; y is clamped so rounding cannot push
                    // asin out of range.
                    float yaw = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
                    float pitch = (float) -Math.toDegrees(Math.asin(MathHelper
                            .func_151237_a(look.field_72448_b, -1, 1)));
                    mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = yaw;
                    mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = pitch;
                    if (craft == null) {
                        // Parked canopy: let the vanilla picker choose the block under the crosshair.
                        mc.field_71460_t.func_78473_a(1f);
                        OffsetTrapdoorSelection.updateTarget(1f);
                        selected = mc.field_71476_x != null
                                && mc.field_71476_x.field_72313_a == RayTraceResult.Type.BLOCK
                                && mc.field_71476_x.func_178782_a().equals(CANOPY);
                    } else {
                        // Vehicle cases ask the craft's pointing helper and accept only a canopy
                        // action on this craft.
                        VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
                        selected = hit != null && hit.craft == craft
                                && hit.hit.action == VehicleSelection.Action.CANOPY;
                    }
                    if (selected) {
                        // Copies the aim to the server player and waits, so server-side handling
                        // of the click sees the same view.
                        mc.func_71401_C().func_152344_a(() -> {
                            player(mc).field_70177_z = yaw;
                            player(mc).field_70125_A = pitch;
                        }).get();
                        // Replaces the client hit result with a MISS so no world block target is
                        // left from the picking above.
                        if (craft != null) mc.field_71476_x = new RayTraceResult(
                                RayTraceResult.Type.MISS, mc.field_71439_g.func_174824_e(1f), 
                                EnumFacing.UP, BlockPos.field_177992_a);
                        // Invokes the client's private right-click handler by reflection, so the
                        // click takes the normal input path.
                        ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag")
                                .invoke(mc);
                    }
                }
            }
            require(selected, "seated pilot can target an open canopy surface");
            phase = 2; ticks = 0;
        }
        if (phase == 2 && ticks >= 30) {
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityCanopy tile = mode < 3
                        ? TileEntityCanopy.at(player(mc).field_70170_p, CANOPY)
                        : TileEntityCanopy.at(serverCraft.view, capturedCanopy);
                // After the 30-tick wait the canopy must be targeted closed and fully shut, with
                // the pilot still riding.
                require(!tile.owner().targetOpen && tile.owner().progress == 0f,
                        "real seated click closes on server");
                require(player(mc).func_184218_aH(), "click keeps pilot seated");
            }).get();
            System.out.println("[evmevel][reprolab] seated-canopy-click PASS "
                    + (mode < 3 ? "parked" : "vehicle") + " motion=" + (mode % 3));
            // Phase 0 with ticks 0 makes the next tick run setup for the next case.
            mode++; phase = 0; ticks = 0;
            // After case 5 the player leaves the seat and the last craft is removed before
            // reporting completion.
            if (mode == 6) {
                mc.func_71401_C().func_152344_a(() -> {
                    player(mc).func_184210_p();
                    if (serverCraft != null) serverCraft.func_70106_y();
                }).get();
                return true;
            }
        }
        return false;
    }
}
