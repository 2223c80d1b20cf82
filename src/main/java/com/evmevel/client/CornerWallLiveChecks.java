/*
 * Drives an in-game check of the corner wall blocks across client ticks. tick advances a stage
 * counter, hands world edits to the integrated server thread through server, and waits on the
 * volatile serverDone flag before moving on. The first server step, build, clears a test area and
 * then runs flat, diagonal, dialog and stack in that order. Each of those places corner walls
 * through LiveGallery.place and asserts the result with require, which counts every check it is
 * given. The client then takes screenshots, has the server remove the stacked walls, shoots the
 * same view again and requires enough pixels to change between the two images. A server-side error
 * is parked in failure and rethrown on the next tick.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableCornerWall;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.network.MessageCornerGlassGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Real client/server placement and screenshots for the corner wall. */
public final class CornerWallLiveChecks {
    /**
     * Anchor for every fixture and for both galleries, whose shot coordinates are given relative
     * to it.
     */
    private static final BlockPos ORIGIN = new BlockPos(20, 100, 200);
    /**
     * Base of the four-high corner wall column built by stack; both stack shots aim at it by
     * taking its offset from ORIGIN and adding 3.5.
     */
    private static final BlockPos STACK = ORIGIN.func_177982_a(0, 0, 46);
    private static final EnumFacing[] FACINGS = {
            EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST};
    /**
     * 0 waits for the player, 1 runs the first gallery, and 2 runs the removal shot and the image
     * comparison; any other value makes tick do nothing and return false.
     */
    private static int stage;
    /**
     * Counts only stage-0 ticks on which a player exists.
     */
    private static int ticks;
    private static int checks;
    /**
     * Written on the server thread inside server and read by tick on the client thread, hence
     * volatile. serverDone is cleared before each step is queued, so a true left over from the
     * previous step cannot let tick advance early.
     */
    private static volatile boolean serverDone;
    /**
     * Holds the error a server step threw; tick rethrows it, wrapped, on its next call, which ends
     * the run.
     */
    private static volatile Throwable failure;
    /**
     * Current screenshot sequence; it is reset to null between stages so the next stage builds its
     * own.
     */
    private static LiveGallery gallery;

    private CornerWallLiveChecks() {}

    /**
     * Every call adds to the checks total printed on success; a false value throws at once with
     * the corner-wall prefix.
     */
    private static void require(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException("corner-wall " + message);
    }

    /**
     * Looks up a block of this mod by its registry path under the evmevel namespace.
     */
    private static Block block(String id) {
        return Block.func_149684_b("evmevel:" + id);
    }

    /**
     * Queues step on the integrated server and returns at once; the step receives world 0 and the
     * first player in the server's list. serverDone turns true only if the step finishes; a
     * RuntimeException or LinkageError is stored in failure instead.
     */
    private static void server(Minecraft mc, Step step) {
        serverDone = false;
        mc.func_71401_C().func_152344_a(() -> {
            try {
                step.run(mc.func_71401_C().func_71218_a(0),
                        (EntityPlayerMP) mc.func_71401_C().func_184103_al()
                                .func_181057_v().get(0));
                serverDone = true;
            } catch (RuntimeException | LinkageError error) {
                failure = error;
            }
        });
    }

    /**
     * Call once per client tick. It returns true only when every stage has passed, returns false
     * while work is pending, and throws when a check or a server step fails.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        mc.field_71474_y.field_82881_y = false;
        // Runs every tick before the stage switch, so no open GUI screen covers the captured
        // frames.
        if (mc.field_71462_r != null) mc.func_147108_a(null);
        if (failure != null) throw new IllegalStateException("corner-wall server checks", failure);
        switch (stage) {
            case 0:
                // Waits until a player exists and 40 such ticks have passed before scheduling
                // build.
                if (mc.field_71439_g != null && ++ticks >= 40) {
                    server(mc, CornerWallLiveChecks::build);
                    stage = 1;
                }
                return false;
            case 1:
                // Returns false until the build step sets serverDone; if the step failed instead,
                // the failure check at the top of tick throws.
                if (!serverDone) return false;
                if (gallery == null) {
                    gallery = new LiveGallery("corner-wall", ORIGIN);
                    gallery.shot("flat", 4.5, 2.5, -3.5, 0, 35);
                    // The diagonal shots' first coordinate steps by 24 per size, the same spacing
                    // diagonal uses between sizes, so each shot frames one size's fixtures; size 2
                    // uses 2*24 + 9.5 = 57.5.
                    for (int mode = 0; mode < 3; mode++)
                        gallery.shot("diagonal" + mode, mode * 24 + 9.5, 4.5, 30,
                                180, 32);
                    gallery.shot("diagonal-close", 1, 1.3, 15.4, 180, 18);
                    // The removal shot in stage 2 repeats exactly these numbers, so the two stack
                    // images line up pixel for pixel.
                    gallery.shot("stack", STACK.func_177958_n() - ORIGIN.func_177958_n()
                            + 3.5, 1.5, STACK.func_177952_p() - ORIGIN.func_177952_p()
                            + 3.5, 135, -5);
                }
                // gallery.tick returns false until every queued shot is done; only then are the
                // stacked walls removed.
                if (!gallery.tick(mc, output)) return false;
                // Removes the four stacked corner walls at STACK, levels 0 to 3, on the server;
                // stage 2 waits for this before shooting again.
                server(mc, (world, player) -> {
                    for (int y = 0; y < 4; y++)
                        world.func_175698_g(STACK.func_177981_b(y));
                });
                gallery = null;
                stage = 2;
                return false;
            case 2:
                if (!serverDone) return false;
                // Created only once per stage; the second file read below is this shot's output,
                // named with the gallery's corner-wall prefix.
                if (gallery == null)
                    gallery = new LiveGallery("corner-wall", ORIGIN).shot(
                            "stack-removed", STACK.func_177958_n() - ORIGIN.func_177958_n()
                                    + 3.5, 1.5,
                            STACK.func_177952_p() - ORIGIN.func_177952_p() + 3.5,
                            135, -5);
                if (!gallery.tick(mc, output)) return false;
                // Reads the captures of the stack and stack-removed shots; `without` is indexed
                // within `with`'s bounds, so both images must be the same size.
                BufferedImage with = ImageIO.read(
                        new File(output, "corner-wall-stack.png"));
                BufferedImage without = ImageIO.read(
                        new File(output, "corner-wall-stack-removed.png"));
                int differ = 0;
                int total = 0;
                // Compares only a central band: rows from height/8 up to 7*height/8 and columns
                // from 2*width/5 up to 3*width/5. For an 800x600 image that is rows 75 to 524 and
                // columns 320 to 479, giving 72000 pixels.
                for (int y = with.getHeight() / 8; y < with.getHeight() * 7 / 8; y++)
                    for (int x = with.getWidth() * 2 / 5; x < with.getWidth() * 3 / 5;
                         x++) {
                        int a = with.getRGB(x, y);
                        int b = without.getRGB(x, y);
                        total++;
                        // A pixel counts as changed when its summed absolute red, green and blue
                        // differences exceed 40. Channel gaps of 20, 15 and 10 sum to 45 and
                        // count, while 20, 10 and 10 sum to 40 and do not; alpha is ignored.
                        if (Math.abs((a >> 16 & 255) - (b >> 16 & 255))
                                + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                                + Math.abs((a & 255) - (b & 255)) > 40) differ++;
                    }
                System.out.println("[evmevel] corner-wall stack draws: "
                        + differ + " of " + total + " pixels change when it is removed");
                // More than 2% of the band must change: for 72000 pixels the threshold is 1440, so
                // 1441 changed pixels pass and 1440 fail.
                require(differ > total / 50, "stacked corner walls are drawn: only "
                        + differ + " of " + total + " pixels change when they are removed");
                System.out.println("[evmevel][reprolab] corner-wall PASS checks="
                        + checks + " flat depths and diagonal facing/size/lean/end "
                        + "joins, opposite anchors refused, dialog size and slope, "
                        + "stacked corners drawn");
                // Tells the caller the whole sequence is done; stage stays at 2.
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs on the server thread. It puts the player in creative mode with flight, sets the world
     * time, resets the test area and builds the four fixtures at separate offsets from ORIGIN.
     */
    private static void build(WorldServer world, EntityPlayerMP player) {
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        world.func_72877_b(6000);
        // Every position in the box from ORIGIN plus (-4, -1, -8) to ORIGIN plus (76, 6, 52) is
        // overwritten with flag 2. The layer one below ORIGIN gets one block state and every other
        // position another, so fixtures left by an earlier run are wiped. The box reaches 76 along
        // the first axis, past the diagonal grid's farthest offset of 2*24 + 3*6 = 66.
        for (BlockPos at : BlockPos.func_177980_a(ORIGIN.func_177982_a(-4, -1, -8),
                ORIGIN.func_177982_a(76, 6, 52)))
            world.func_180501_a(at, at.func_177956_o() == ORIGIN.func_177956_o() - 1
                    ? Blocks.field_150371_ca.func_176223_P()
                    : Blocks.field_150350_a.func_176223_P(), 2);
        flat(world, player);
        diagonal(world, player);
        dialog(world, player);
        stack(world, player);
        // Empties the main hand once all fixtures are placed.
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    }

    /**
     * For each depth from 0 to 2, sets a north-facing flat wall at a and places a corner by
     * clicking the centre of a's EAST face. It then searches for a perpendicular wall that closes
     * the corner's other end; each depth sits 4 further along the first axis.
     */
    private static void flat(WorldServer world, EntityPlayerMP player) {
        BlockProgrammableWall wall =
                (BlockProgrammableWall) block("programmable_wall");
        BlockProgrammableCornerWall corner =
                (BlockProgrammableCornerWall) block("programmable_corner_wall");
        for (int depth = 0; depth < 3; depth++) {
            BlockPos a = ORIGIN.func_177982_a(depth * 4, 0, 0);
            // The place at which the corner must land when a's EAST face is clicked; the checks
            // below read it back.
            BlockPos at = a.func_177974_f();
            world.func_180501_a(a, wall.func_176223_P().func_177226_a(
                    (IProperty) BlockProgrammableWall.FACING, EnumFacing.NORTH).func_177226_a(
                    (IProperty) BlockProgrammableWall.DEPTH, depth), 3);
            require(LiveGallery.place(world, player, new ItemStack(corner), a,
                    EnumFacing.EAST, 1F, .5F, .5F),
                    "flat corner placed against a depth " + depth + " wall");
            IBlockState placed = world.func_180495_p(at);
            require(placed.func_177230_c() == corner, "flat corner beside the clicked "
                    + "wall, depth " + depth + ": " + placed);
            // The clicked wall must already be joined before the second end is searched for.
            require(BlockProgrammableCornerWall.joins(world, at, a),
                    "flat corner continues the depth " + depth + " wall: " + placed);
            boolean completed = false;
            // Tries the neighbour on one side, then the other, placing an east- or west-facing
            // wall at each depth until joins succeeds. A side that fails is cleared before the
            // other is tried, so its wall cannot linger beside the corner.
            for (EnumFacing step : new EnumFacing[]{EnumFacing.NORTH, EnumFacing.SOUTH}) {
                BlockPos b = at.func_177972_a(step);
                for (EnumFacing facing : new EnumFacing[]{EnumFacing.EAST, EnumFacing.WEST})
                    for (int d = 0; d < 3 && !completed; d++) {
                        world.func_180501_a(b, wall.func_176223_P().func_177226_a(
                                (IProperty) BlockProgrammableWall.FACING, facing).func_177226_a(
                                (IProperty) BlockProgrammableWall.DEPTH, d), 3);
                        if (BlockProgrammableCornerWall.joins(world, at, b))
                            completed = true;
                    }
                if (completed) break;
                world.func_175698_g(b);
            }
            require(completed, "a perpendicular flat wall completes the depth "
                    + depth + " corner");
            // 3 requires both low bits of the joined-ends value, one per end, so both the clicked
            // wall and the found wall must count.
            require(corner.joinedEnds(world, at, world.func_180495_p(at)) == 3,
                    "both ends of the depth " + depth + " corner are joined");
        }
    }

    /**
     * Covers every combination of size 0 to 2, the four FACINGS, upright or inverted lean and the
     * two ends: 3*4*2*2 = 48 cases. Each case gets a diagonal wall and a corner placed against it,
     * plus a check that a wall facing the opposite way on the far side does not join.
     */
    private static void diagonal(WorldServer world, EntityPlayerMP player) {
        BlockProgrammableWall wall =
                (BlockProgrammableWall) block("programmable_diagonal_wall");
        BlockProgrammableCornerWall corner =
                (BlockProgrammableCornerWall) block("programmable_diagonal_corner_wall");
        int joined = 0;
        for (int mode = 0; mode < 3; mode++)
            for (int f = 0; f < 4; f++)
                for (int lean = 0; lean < 2; lean++)
                    for (int end = 0; end < 2; end++) {
                        EnumFacing facing = FACINGS[f];
                        boolean inverted = lean == 1;
                        // Each case gets its own spot, with a first offset of mode*24 + f*6 and a
                        // third offset of 10 + lean*10 + end*5. For example, size 2 with WEST (f =
                        // 3), inverted and end 1 sits at (66, 0, 25) from ORIGIN.
                        BlockPos at0 = ORIGIN.func_177982_a(mode * 24 + f * 6, 0,
                                10 + lean * 10 + end * 5);
                        // The wall's size is stored in its tile entity through setDiagonalGeometry
                        // after the block state is set; the size check below expects the corner to
                        // read this value.
                        world.func_180501_a(at0, wall.func_176223_P().func_177226_a(
                                (IProperty) BlockProgrammableWall.FACING, facing).func_177226_a(
                                (IProperty) BlockProgrammableWall.INVERTED, inverted), 3);
                        ((TileEntityAnimatedScreenSelector) world.func_175625_s(at0))
                                .setDiagonalGeometry(mode, 0);
                        // across picks one of two sides of the wall per end; hx and hz put the hit
                        // at the centre of that face, so EAST gives (1, .5, .5) and NORTH gives
                        // (.5, .5, 0).
                        EnumFacing across = end == 0 ? facing.func_176746_e()
                                : facing.func_176735_f();
                        float hx = across == EnumFacing.EAST ? 1 : across
                                == EnumFacing.WEST ? 0 : .5F;
                        float hz = across == EnumFacing.SOUTH ? 1 : across
                                == EnumFacing.NORTH ? 0 : .5F;
                        String label = "facing=" + facing + " size=" + mode
                                + " inverted=" + inverted + " end=" + end;
                        require(LiveGallery.place(world, player, new ItemStack(corner),
                                at0, across, hx, .5F, hz),
                                "diagonal corner placed against " + label);
                        BlockPos at = at0.func_177972_a(across);
                        require(world.func_180495_p(at).func_177230_c() == corner,
                                "diagonal corner beside the clicked wall: " + label);
                        // The corner must carry the clicked wall's size, read from the tile
                        // entity, for every mode.
                        require(BlockProgrammableCornerWall.size(world, at) == mode,
                                "diagonal corner takes the clicked wall's size: "
                                        + label + " got "
                                        + BlockProgrammableCornerWall.size(world, at));
                        require(BlockProgrammableCornerWall.joins(world, at, at0),
                                "diagonal corner continues the slope exactly: " + label
                                        + " corner=" + world.func_180495_p(at));
                        // other is one step further along across, past the corner. Its wall faces
                        // the opposite way with the same lean and size, and it must not be
                        // accepted as the corner's second end.
                        BlockPos other = at.func_177972_a(across);
                        world.func_180501_a(other, wall.func_176223_P().func_177226_a(
                                (IProperty) BlockProgrammableWall.FACING, facing.func_176734_d())
                                .func_177226_a((IProperty) BlockProgrammableWall.INVERTED,
                                        inverted), 3);
                        ((TileEntityAnimatedScreenSelector) world.func_175625_s(other))
                                .setDiagonalGeometry(mode, 0);
                        require(!BlockProgrammableCornerWall.joins(world, at, other),
                                "opposite-anchored wall does not join: " + label);
                        // Cleared again so each case leaves only the clicked wall and its corner.
                        world.func_175698_g(other);
                        joined++;
                    }
        // joined rises once per fully checked case, so any total other than 48 means a case was
        // skipped.
        require(joined == 48, "every diagonal facing, size, lean and end");
    }

    /**
     * Exercises the corner's geometry dialog. With a size-1 north-facing diagonal wall and a
     * corner placed from it, it opens the selector container for the player, applies each size and
     * slope message in turn and checks the block metadata after each one.
     */
    private static void dialog(WorldServer world, EntityPlayerMP player) {
        BlockProgrammableWall wall =
                (BlockProgrammableWall) block("programmable_diagonal_wall");
        BlockProgrammableCornerWall corner =
                (BlockProgrammableCornerWall) block("programmable_diagonal_corner_wall");
        BlockPos at = ORIGIN.func_177982_a(0, 0, 40);
        world.func_180501_a(at.func_177976_e(), wall.func_176223_P().func_177226_a(
                (IProperty) BlockProgrammableWall.FACING, EnumFacing.NORTH), 3);
        ((TileEntityAnimatedScreenSelector) world.func_175625_s(at.func_177976_e()))
                .setDiagonalGeometry(1, 0);
        require(LiveGallery.place(world, player, new ItemStack(corner),
                at.func_177976_e(), EnumFacing.EAST, 1, .5F, .5F),
                "dialog fixture corner wall");
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(at);
        player.field_71135_a.func_147364_a(at.func_177958_n() + .5,
                at.func_177956_o(), at.func_177952_p() + 3.5, 180, 20);
        player.field_71070_bA = new ContainerAnimatedScreenSelector(
                player.field_71071_by, tile);
        // Gives the container window id 1 for this session.
        player.field_71070_bA.field_75152_c = 1;
        // The low two metadata bits hold the bevel's turn; they are captured once so each message
        // can be checked to leave them unchanged.
        int turn = corner.func_176201_c(world.func_180495_p(at)) & 3;
        for (int size = 0; size < 3; size++)
            for (int flags = 0; flags < 4; flags++) {
                // flags 0 to 3 covers every slope pair, with bit 1 for inverted and bit 2 for far;
                // flags 3, for example, expects metadata bits 4 and 8 both set.
                boolean inverted = (flags & 1) != 0;
                boolean far = (flags & 2) != 0;
                // Runs the message's apply directly on the server thread for each of the 12 size
                // and slope settings.
                MessageCornerGlassGeometry.apply(player,
                        new MessageCornerGlassGeometry(at, size, inverted, far));
                int now = corner.func_176201_c(world.func_180495_p(at));
                require(BlockProgrammableCornerWall.size(world, at) == size,
                        "dialog sets size " + size);
                // Metadata layout being checked: bits 0-1 hold the unchanged turn, value 4 means
                // inverted and value 8 means far.
                require((now & 3) == turn && ((now & 4) != 0) == inverted
                                && ((now & 8) != 0) == far,
                        "dialog sets slope and keeps the bevel's turn: meta=" + now);
            }
        player.func_71053_j();
    }

    /**
     * Builds the column. At each of four heights it sets a depth-0 north-facing flat wall beside
     * STACK and places a corner from that wall's EAST face, which must land at STACK at the same
     * height.
     */
    private static void stack(WorldServer world, EntityPlayerMP player) {
        BlockProgrammableWall wall = (BlockProgrammableWall) block("programmable_wall");
        BlockProgrammableCornerWall corner =
                (BlockProgrammableCornerWall) block("programmable_corner_wall");
        for (int y = 0; y < 4; y++) {
            BlockPos a = STACK.func_177976_e().func_177981_b(y);
            world.func_180501_a(a, wall.func_176223_P().func_177226_a(
                    (IProperty) BlockProgrammableWall.FACING, EnumFacing.NORTH).func_177226_a(
                    (IProperty) BlockProgrammableWall.DEPTH, 0), 3);
            require(LiveGallery.place(world, player, new ItemStack(corner), a,
                    EnumFacing.EAST, 1, .5F, .5F), "stacked corner wall " + y);
            require(world.func_180495_p(STACK.func_177981_b(y)).func_177230_c()
                    == corner, "stacked corner wall " + y + " placed");
        }
    }

    /**
     * A server-thread action; server passes it world 0 and the first player.
     */
    private interface Step {
        void run(WorldServer world, EntityPlayerMP player);
    }
}
