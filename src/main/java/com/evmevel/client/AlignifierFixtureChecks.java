/*
 * Drives an in-game check of the Alignifier tool, one sample block at a time, as a state machine
 * advanced by tick on the client thread. For each sample the server side builds a fixture and aims
 * the player, the client right-clicks and holds use, the server turns the player and then verifies
 * the block's saved pose, and the client finally waits for that same pose to reach its own world
 * before releasing use. Server work runs through server(), which reports back through the volatile
 * ready and failure fields that tick polls. index, stage and ticks persist between calls, so tick
 * must be called once per client tick until it returns true.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.items.ItemAlignifier;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityProgrammableChair;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

final class AlignifierFixtureChecks {
    /**
     * Each sample names a block, the AlignmentMode written onto the tool, whether the aimed block
     * is the one above the placed block, and the height, tilt and direction values pose() expects
     * afterwards.
     */
    private enum Sample {
        CHAIR_HEIGHT("programmable_chair", 0, true, 2, 0, 0),
        CHAIR_TURN("programmable_chair", 1, true, 1, 2, 0),
        CONNECTED("luxury_seat", 0, false, 2, 0, 0),
        PILOT("pilot_seat", 0, true, 3, 0, 0),
        ADVANCED("chair_siderests", 0, false, 3, 0, 0),
        LEVER("industrial_power_lever", 0, false, 3, 0, 0),
        ROCKER("rocker_switch", 1, false, 0, 2, 1),
        SLIDER("wall_slider", 1, false, 0, 2, 1),
        READER("access_card_slot", 0, false, 3, 0, 0),
        WRONG_MODE("rocker_switch", 2, false, 0, 0, 0),
        CONTROLLER("vehicle_controller", 0, false, 0, 0, 0),
        STRUCTURE("minecraft:stone", 0, false, 0, 0, 0);

        final String id;
        final int mode;
        final boolean upper;
        final int height;
        final int tilt;
        final int direction;

        Sample(String id, int mode, boolean upper, int height, int tilt, int direction) {
            // Ids without a namespace get "evmevel:", so "programmable_chair" becomes
            // "evmevel:programmable_chair" while "minecraft:stone" stays as given.
            this.id = id.contains(":") ? id : "evmevel:" + id;
            this.mode = mode;
            this.upper = upper;
            this.height = height;
            this.tilt = tilt;
            this.direction = direction;
        }

        /**
         * The last three samples are expected not to engage the tool: their right-click need not
         * succeed, use must not stay held, and they skip the boarding check and the key release.
         */
        boolean active() {
            return this != WRONG_MODE && this != CONTROLLER && this != STRUCTURE;
        }
    }

    private static final Sample[] SAMPLES = Sample.values();
    private static int index;
    private static int stage;
    private static int ticks;
    /**
     * ready and failure are written on the server thread and read on the client thread; eye is set
     * by prepare() on the server and read by the client's aim check.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    private static volatile Vec3d eye;

    private AlignifierFixtureChecks() {}

    /**
     * Returns true once every sample has passed; a stored server failure, or a stage lasting over
     * 100 ticks, throws with the sample and stage attached.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException(
                    "alignifier fixtures " + SAMPLES[index] + " stage " + stage, failure);
        }
        if (index == SAMPLES.length) {
            return true;
        }
        Sample sample = SAMPLES[index];
        // Samples sit on a 4-wide grid 5 blocks apart at y 100; index 5, for example, gives x 8 +
        // 1*5 = 13 and z 24 + 1*5 = 29, so each cleared fixture area stays apart from its
        // neighbours.
        BlockPos pos = new BlockPos(8 + index % 4 * 5, 100, 24 + index / 4 * 5);
        // ticks restarts on every stage change, so the limit applies to each stage on its own.
        if (++ticks > 100) {
            throw new IllegalStateException("alignifier fixtures timed out at "
                    + sample + " stage " + stage
                    + " mode=" + mc.field_71442_b.func_178889_l()
                    + " held=" + mc.field_71439_g.func_184614_ca()
                    + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                    + " expected eye=" + eye + " actual=" + mc.field_71439_g.func_174824_e(1f));
        }
        switch (stage) {
            case 0:
                server(mc, (world, player) -> prepare(world, player, pos, sample));
                next(1);
                return false;
            case 1:
                // Waits until the server step has finished and the client has caught up with
                // everything prepare() set: game mode, hotbar slot 0, the tool with the sample's
                // mode, an eye within the .001 tolerance of the chosen eye, and the placed block.
                if (!ready || mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                        || mc.field_71439_g.field_71071_by.field_70461_c != 0
                        || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.ALIGNIFIER
                        || ItemAlignifier.mode(mc.field_71439_g.func_184614_ca()) != sample.mode
                        || mc.field_71439_g.func_174824_e(1f).func_72436_e(eye) > .001
                        || mc.field_71441_e.func_180495_p(pos).func_177230_c() != Block.func_149684_b(sample.id)) {
                    return false;
                }
                // A reach-5 ray from the client view must land on the intended block before
                // clicking; otherwise the stage retries next tick.
                RayTraceResult hit = mc.field_71439_g.func_174822_a(5, 1f);
                if (hit == null || !hit.func_178782_a().equals(sample.upper ? pos.func_177984_a() : pos)) {
                    return false;
                }
                EnumActionResult result = mc.field_71442_b.func_187099_a(
                        mc.field_71439_g, mc.field_71441_e, hit.func_178782_a(), hit.field_178784_b,
                        hit.field_72307_f, EnumHand.MAIN_HAND);
                // Only eligible samples must report SUCCESS, but the client's held-use state must
                // match eligibility for every sample.
                require(!sample.active() || result == EnumActionResult.SUCCESS,
                        sample + " consumes ordinary right-click");
                require(mc.field_71439_g.func_184587_cr() == sample.active(),
                        sample + " client held use matches eligibility");
                if (sample.active()) {
                    // Holding the use key keeps the tool in use across the following ticks rather
                    // than acting as a single click.
                    use(mc, true);
                }
                next(2);
                return false;
            case 2:
                // Eight ticks give the held use time to reach the server before the server checks
                // it.
                if (ticks < 8) {
                    return false;
                }
                server(mc, (world, player) -> {
                    require(player.func_184587_cr() == sample.active(),
                            sample + " server held use matches eligibility");
                    // Mode 1 samples are turned to angles 45 and -15, all others to 0 and -24,
                    // while the player's position is kept; the height, tilt and direction in each
                    // Sample are what pose() must then find.
                    float angle = sample.mode == 1 ? 45f : 0f;
                    player.field_71135_a.func_147364_a(player.field_70165_t, player.field_70163_u,
                            player.field_70161_v, angle, sample.mode == 1 ? -15f : -24f);
                });
                next(3);
                return false;
            case 3:
                // Waits for the turn step to finish plus eight more ticks before reading the
                // server's saved pose.
                if (!ready || ticks < 8) {
                    return false;
                }
                server(mc, (world, player) -> {
                    require(pose(world, pos, sample), sample + " authoritative pose and ordinary state");
                    if (sample.active()) {
                        // Even when the tool acts on a seat, the player must not end up riding it.
                        require(player.func_184187_bx() == null, sample + " tool does not board");
                    }
                });
                next(4);
                return false;
            case 4:
                // Repeats the pose check against the client world, so this stage passes only after
                // the server's state has synced.
                if (!ready || !pose(mc.field_71441_e, pos, sample)) {
                    return false;
                }
                if (sample.active()) {
                    // Releases the key and ends the use so the next sample starts with nothing
                    // held.
                    use(mc, false);
                    mc.field_71442_b.func_78766_c(mc.field_71439_g);
                }
                System.out.println("[evmevel][reprolab] alignifier-fixture PASS " + sample);
                index++;
                next(0);
                // The next sample's stage 0 runs on the following tick; true is returned as soon
                // as the last sample passes.
                return index == SAMPLES.length;
            default:
                throw new IllegalStateException("Invalid Alignifier fixture stage " + stage);
        }
    }

    /**
     * Every stage change also restarts the tick counter used by the timeout and the eight-tick
     * waits.
     */
    private static void next(int value) {
        stage = value;
        ticks = 0;
    }

    private static void use(Minecraft mc, boolean held) {
        KeyBinding.func_74510_a(mc.field_71474_y.field_74313_G.func_151463_i(), held);
    }

    /**
     * Clears ready, then queues step on the integrated server's thread with dimension 0 and the
     * first listed player; ready becomes true only if the step completes, and a runtime exception
     * or linkage error is stored in failure for the next tick to rethrow.
     */
    private static void server(final Minecraft mc, final ServerStep step) {
        ready = false;
        mc.func_71401_C().func_152344_a(() -> {
            try {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP player = (EntityPlayerMP) mc.func_71401_C()
                        .func_184103_al().func_181057_v().get(0);
                step.run(world, player);
                ready = true;
            } catch (RuntimeException | LinkageError exception) {
                failure = exception;
            }
        });
    }

    private static void prepare(WorldServer world, EntityPlayerMP player,
                                BlockPos pos, Sample sample) {
        // Puts the player into a known state before every fixture, so results do not depend on the
        // previous sample.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_70177_z = 0;
        player.field_70125_A = 0;
        player.func_70095_a(false);
        Block block = Block.func_149684_b(sample.id);
        // Levers and Vandor switches attach to a wall, so they are placed against a horizontal
        // neighbour clicked on its NORTH face; every other block goes onto the block under pos
        // from above.
        boolean wallMounted = block instanceof BlockIndustrialLever || block instanceof BlockVandorSwitch;
        BlockPos support = wallMounted ? pos.func_177968_d() : pos.func_177977_b();
        // Clears x -1..1, y 0..2 and z -3..1 around pos, which covers the target, the block above
        // it and the approach where the eye is placed, so leftovers cannot block placement or the
        // aim ray.
        for (BlockPos clear : BlockPos.func_177980_a(pos.func_177982_a(-1, 0, -3), pos.func_177982_a(1, 2, 1))) {
            world.func_175698_g(clear);
        }
        world.func_180501_a(support, Blocks.field_150371_ca.func_176223_P(), 3);
        // The sample is placed through LiveGallery.place with the item stack rather than set
        // directly, so placement takes the item's own path.
        require(LiveGallery.place(world, player, new ItemStack(block), support,
                        wallMounted ? EnumFacing.NORTH : EnumFacing.UP, .5f, .5f, .5f),
                sample + " real item placement");
        require(world.func_180495_p(pos).func_177230_c() == block, sample + " correct placed target");
        // Both programmable chair samples get style 1, which pose() requires of bridge chairs.
        if (sample == Sample.CHAIR_HEIGHT || sample == Sample.CHAIR_TURN) {
            TileEntityProgrammableChair chair = (TileEntityProgrammableChair) world.func_175625_s(pos);
            chair.setStyle(1);
        }
        BlockPos hit = sample.upper ? pos.func_177984_a() : pos;
        double distance = 2;
        eye = null;
        // Tries eye heights inside the target block, .25 first and .125 last, 2 blocks back along
        // -z, casting 5 blocks along +z; the first ray that hits the target becomes eye, e.g.
        // target (13, 101, 29) with .25 gives eye (13.5, 101.25, 27).
        for (double y : new double[] { .25, .375, .5, .625, .125 }) {
            final Vec3d candidate = new Vec3d(hit).func_72441_c(.5, y, -distance);
            RayTraceResult trace = world.func_147447_a(
                    candidate, candidate.func_72441_c(0, 0, 5), false, false, false);
            if (trace != null && trace.func_178782_a().equals(hit)) {
                eye = candidate;
                break;
            }
        }
        require(eye != null, sample + " unobstructed actual target ray");
        ItemStack tool = new ItemStack(ModItems.ALIGNIFIER);
        // The mode lives in the tool's AlignmentMode tag, which stage 1 reads back on the client
        // through ItemAlignifier.mode.
        tool.func_77983_a("AlignmentMode", new NBTTagInt(sample.mode));
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND, tool);
        player.field_71069_bz.func_75142_b();
        // Subtracts func_70047_e from eye's y so that the player's view point, not the feet, lands
        // on eye, matching the client's stage 1 comparison.
        player.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(),
                eye.field_72449_c, 0, 0);
    }

    /**
     * Writes the tile into a fresh compound and compares its saved values; a missing tile or any
     * other tile type counts as not yet posed.
     */
    private static boolean pose(World world, BlockPos pos, Sample sample) {
        // STRUCTURE has no tile to inspect, so only the block at pos is compared.
        if (sample == Sample.STRUCTURE) {
            return world.func_180495_p(pos).func_177230_c() == Blocks.field_150348_b;
        }
        TileEntity tile = world.func_175625_s(pos);
        if (tile == null) {
            return false;
        }
        NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        if (tile instanceof TileEntityProgrammableChair) {
            // Chairs must match height and angle, and bridge chairs must also keep style 1.
            return data.func_74762_e("ChairHeight") == sample.height
                    && data.func_74762_e("ChairAngle") == sample.tilt
                    && (!(world.func_180495_p(pos).func_177230_c() instanceof BlockBridgeChair)
                    || data.func_74762_e("ChairStyle") == 1);
        }
        if (tile instanceof TileEntityPilotSeat) {
            return data.func_74762_e("PilotHeight") == sample.height;
        }
        if (tile instanceof TileEntityRedstoneChannel) {
            if (data.func_74762_e("BaseHeight") != sample.height
                    || data.func_74762_e("BaseTilt") != sample.tilt
                    || data.func_74762_e("TiltDirection") != sample.direction) {
                return false;
            }
            // Besides the three pose values, the control must stay unpowered or off, so aligning
            // it never flips its ordinary state.
            return world.func_180495_p(pos).func_177230_c() instanceof BlockIndustrialLever
                    ? !world.func_180495_p(pos).func_177229_b(BlockIndustrialLever.POWERED)
                    : !world.func_180495_p(pos).func_177229_b(BlockVandorSwitch.ON);
        }
        return false;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("alignifier fixtures " + message);
        }
    }

    private interface ServerStep {
        void run(WorldServer world, EntityPlayerMP player);
    }
}
