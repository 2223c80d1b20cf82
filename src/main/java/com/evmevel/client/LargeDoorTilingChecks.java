/*
 * Runs an in-game client check, one call per tick, that builds a stone floor on the integrated
 * server, places four large programmable doors as a 2 x 2 block and joins them. It then
 * screenshots the doors with texture layout mode 0 and again with mode 1, and requires the two
 * frames to differ. tick advances a shared stage counter. World changes run on the server thread
 * as futures held in pending, and tick waits for each to finish before going on. Any failed check
 * throws, naming the current stage.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class LargeDoorTilingChecks {
    /**
     * Centre of the work area: everything from -10 to +10 horizontally and 0 to 10 upward around
     * it is cleared, and its bottom layer becomes the stone floor.
     */
    private static final BlockPos FLOOR = new BlockPos(60, 100, 60);
    /**
     * stage and ticks persist across calls; next resets ticks, so every wait and the timeout count
     * from the start of the current stage.
     */
    private static int stage;
    private static int ticks;
    /**
     * Stays -1 here; it is passed to setFaceTexture on every anchor and printed in the result
     * line.
     */
    private static int choice = -1;
    private static Future<?> pending;
    /**
     * Frame captured in stage 1 with layout mode 0, kept for comparison in stage 2.
     */
    private static BufferedImage stretched;

    private LargeDoorTilingChecks() {
    }

    /**
     * Returns true only once the comparison passes; false means call again next tick. Nothing is
     * counted until the player, client world and integrated server all exist.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) return false;
        // Pre-increment means a stage fails on its 800th counted call.
        require(++ticks < 800, "timeout");
        if (pending != null) {
            if (!pending.isDone()) return false;
            // get rethrows any exception from the server task, wrapped, so a failed require inside
            // build or layout surfaces on this thread.
            pending.get();
            pending = null;
        }
        if (stage == 0) {
            mc.field_71474_y.field_74319_N = true;
            mc.field_71474_y.field_74334_X = 70.0f;
            mc.field_71474_y.field_74345_l = 0;
            mc.field_71474_y.field_82881_y = false;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            // Schedules build on the integrated server's thread and stores its future; the next
            // calls wait on it.
            pending = mc.func_71401_C().func_152344_a(() -> build(mc));
            next(1);
            return false;
        }
        if (stage != 1 && stage != 2) return false;
        // The view is forced from the 50th tick of the stage, and the capture waits until the
        // 70th.
        if (ticks < 50) return false;
        // Current and previous yaw and pitch are set together so the rendered view does not
        // interpolate between old and new angles.
        mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = 180.0f;
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = 0.0f;
        if (ticks < 70) return false;
        BufferedImage shot = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        ImageIO.write(shot, "png", new File(output, "large_door_tiling-" + (stage == 1 ? "stretch" : "tile") + ".png"));
        if (stage == 1) {
            stretched = shot;
            pending = mc.func_71401_C().func_152344_a(() -> layout(mc, 1));
            next(2);
            return false;
        }
        // Mean change per colour channel on a 0 to 255 scale; 2.5 means the sampled channels moved
        // by 2.5 levels on average.
        double difference = difference(stretched, shot);
        System.out.println(String.format(Locale.ROOT, "[evmevel] large-door-tiling measured choice=%d mean difference=%.2f", choice, difference));
        require(difference > 2.5, "Tile changes the joined 6 x 6 opening from one stretched copy: mean difference " + difference);
        System.out.println("[evmevel] large-door-tiling PASS joined 2 x 2 upright Large Doors repeat their artwork in Tile");
        return true;
    }

    private static void build(Minecraft mc) {
        // Runs on the server thread and finds the server-side player by the client player's UUID.
        EntityPlayerMP serverPlayer = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
        WorldServer world = serverPlayer.func_71121_q();
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        world.func_72877_b(6000L);
        world.func_72912_H().func_76084_b(false);
        // Clears a 21 x 11 x 21 box, then refills only its bottom layer with stone.
        for (BlockPos at : BlockPos.func_177980_a(FLOOR.func_177982_a(-10, 0, -10), FLOOR.func_177982_a(10, 10, 10))) world.func_175698_g(at);
        for (BlockPos at : BlockPos.func_177980_a(FLOOR.func_177982_a(-10, 0, -10), FLOOR.func_177982_a(10, 0, 10)))
            world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
        serverPlayer.func_71033_a(GameType.CREATIVE);
        serverPlayer.field_71075_bZ.field_75100_b = true;
        serverPlayer.func_71016_p();

        BlockLargeProgrammableDoor door = (BlockLargeProgrammableDoor) Block.func_149684_b("evmevel:large_programmable_door");
        serverPlayer.field_71135_a.func_147364_a(FLOOR.func_177958_n() + 0.5, FLOOR.func_177956_o() + 1, FLOOR.func_177952_p() + 5.5, 180.0f, 0.0f);
        serverPlayer.field_70177_z = 180.0f;
        // The first door is placed by clicking the top face of the FLOOR block.
        place(serverPlayer, world, door, FLOOR, EnumFacing.UP, 0.5f, 1.0f, 0.5f);
        TileEntityLargeProgrammableDoor first = anchor(world, door);
        require(first != null, "first Large Door placed");
        EnumFacing front = world.func_180495_p(first.func_174877_v()).func_177229_b(BlockVandorDoor.FACING);
        EnumFacing across = front.func_176735_f();
        // Further doors are placed against cells that cell computes from the first door's anchor
        // and facing, with the side clicked derived from that facing.
        BlockPos sideCell = first.cell(first.func_174877_v(), front, 2, 1);
        place(serverPlayer, world, door, sideCell, across, 0.5f, 0.5f, 0.5f);
        BlockPos topCell = first.cell(first.func_174877_v(), front, 1, 2);
        place(serverPlayer, world, door, topCell, EnumFacing.UP, 0.5f, 1.0f, 0.5f);
        // The second door is an anchor at the first door's height but a different position; if
        // several match, the last in scan order wins.
        TileEntityLargeProgrammableDoor second = null;
        for (TileEntityLargeProgrammableDoor tile : anchors(world, door))
            if (!tile.func_174877_v().equals(first.func_174877_v()) && tile.func_174877_v().func_177956_o() == first.func_174877_v().func_177956_o())
                second = tile;
        require(second != null, "second Large Door beside the first");
        place(serverPlayer, world, door, second.cell(second.func_174877_v(), front, 1, 2), EnumFacing.UP, 0.5f, 1.0f, 0.5f);

        List<TileEntityLargeProgrammableDoor> doors = anchors(world, door);
        // anchors counts only anchor tiles, so this checks four separate doors, not cells.
        require(doors.size() == 4, "four Large Doors placed: " + doors.size());
        for (TileEntityLargeProgrammableDoor tile : doors) {
            tile.configure(23, 0, true, 0, false, false, true, 0, true);
            tile.setPlacementDepth(1);
            tile.setJoin(true);
        }
        // Join is enabled on every door before any joinChanged call, so each notification sees all
        // neighbours already set to join.
        for (TileEntityLargeProgrammableDoor tile : doors) door.joinChanged(world, tile);
        TileEntityLargeProgrammableDoor any = doors.get(0);
        require(any.joinedGroup().columns == 2 && any.joinedGroup().rows == 2,
                "the four doors join into one 2 x 2 group: " + any.joinedGroup().columns + " x " + any.joinedGroup().rows);
        // Called directly because build already runs on the server thread.
        layout(mc, 0);
        // Moves the player 9 blocks out from FLOOR with eyes at FLOOR height + 4, e.g. 104 for a
        // floor at y 100, facing yaw 180.
        serverPlayer.field_71135_a.func_147364_a(FLOOR.func_177958_n() + 0.5, FLOOR.func_177956_o() + 3.5 - serverPlayer.func_70047_e() + 0.5, FLOOR.func_177952_p() + 9.5, 180.0f, 0.0f);
    }

    /**
     * Sets the face texture and layout mode on every anchor in dimension 0, marks it dirty and
     * sends a block update with flag 3 so clients redraw it.
     */
    private static void layout(Minecraft mc, int mode) {
        WorldServer world = mc.func_71401_C().func_71218_a(0);
        BlockLargeProgrammableDoor door = (BlockLargeProgrammableDoor) Block.func_149684_b("evmevel:large_programmable_door");
        for (TileEntityLargeProgrammableDoor tile : anchors(world, door)) {
            tile.setFaceTexture(choice);
            tile.setTextureLayout(mode);
            tile.func_70296_d();
            world.func_184138_a(tile.func_174877_v(), world.func_180495_p(tile.func_174877_v()), world.func_180495_p(tile.func_174877_v()), 3);
        }
    }

    private static void place(EntityPlayerMP serverPlayer, WorldServer world, BlockLargeProgrammableDoor door, BlockPos clicked,
                              EnumFacing side, float x, float y, float z) {
        // Each placement uses a fresh door stack as a click on the given side with hit offsets x,
        // y, z, requires SUCCESS, then empties the hand.
        serverPlayer.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(door));
        require(serverPlayer.func_184614_ca().func_179546_a(serverPlayer, world, clicked, EnumHand.MAIN_HAND, side, x, y, z)
                == EnumActionResult.SUCCESS, "Large Door placement at " + clicked + " " + side);
        serverPlayer.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    }

    /**
     * Returns the first anchor in scan order, or null when none exists.
     */
    private static TileEntityLargeProgrammableDoor anchor(WorldServer world, BlockLargeProgrammableDoor door) {
        List<TileEntityLargeProgrammableDoor> all = anchors(world, door);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<TileEntityLargeProgrammableDoor> anchors(WorldServer world, BlockLargeProgrammableDoor door) {
        List<TileEntityLargeProgrammableDoor> result = new ArrayList<>();
        // Starts one block above FLOOR, so the stone layer is skipped.
        for (BlockPos at : BlockPos.func_177980_a(FLOOR.func_177982_a(-10, 1, -10), FLOOR.func_177982_a(10, 10, 10))) {
            TileEntity raw = world.func_175625_s(at);
            if (raw instanceof TileEntityLargeProgrammableDoor && ((TileEntityLargeProgrammableDoor) raw).isAnchor())
                result.add((TileEntityLargeProgrammableDoor) raw);
        }
        return result;
    }

    // Mean per-channel difference over every second pixel of the central half of the frame.
    private static double difference(BufferedImage before, BufferedImage after) {
        long total = 0;
        int count = 0;
        // Samples every second pixel of the middle half in each direction; an 854 x 480 frame
        // gives 214 x 120 pixels, 77040 channel values. Both images must share a size. With no
        // samples the result is NaN, which fails the threshold check.
        for (int y = before.getHeight() / 4; y < before.getHeight() * 3 / 4; y += 2)
            for (int x = before.getWidth() / 4; x < before.getWidth() * 3 / 4; x += 2) {
                int pixel = before.getRGB(x, y);
                int other = after.getRGB(x, y);
                // Alpha is ignored; only red, green and blue are compared.
                total += Math.abs(((pixel >> 16) & 255) - ((other >> 16) & 255))
                        + Math.abs(((pixel >> 8) & 255) - ((other >> 8) & 255))
                        + Math.abs((pixel & 255) - (other & 255));
                count += 3;
            }
        return (double) total / count;
    }

    private static void next(int value) {
        stage = value;
        ticks = 0;
    }

    private static void require(boolean ok, String message) {
        // The message carries the stage so a failure shows which phase it came from.
        if (!ok) throw new IllegalStateException("large-door-tiling stage=" + stage + " " + message);
    }
}
