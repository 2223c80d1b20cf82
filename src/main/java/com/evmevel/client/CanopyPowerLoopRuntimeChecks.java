/*
 * Runs an in-world check of a large redstone-driven front canopy switched by an industrial lever
 * on one channel, first on the server thread and then through the live client. setup builds the
 * fixture. run steps server ticks by hand through three ON/OFF cycles, a manual close under HIGH
 * input, an NBT reload and inverted activation. tick is a per-client-tick state machine: it queues
 * one server task at a time in pending, waits for that task, and advances stage as the client copy
 * of the canopy reaches open or closed endpoints.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.File;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class CanopyPowerLoopRuntimeChecks {
    /**
     * HELPER, two blocks east of ROOT, must lie inside the canopy footprint, and LEVER, one block
     * north of HELPER, must be outside it; setup requires both.
     */
    private static final BlockPos ROOT = new BlockPos(1102, 91, 258);
    private static final BlockPos HELPER = ROOT.func_177965_g(2);
    private static final BlockPos LEVER = HELPER.func_177978_c();
    private static final int CHANNEL = 1801;
    /**
     * -1 means not started. tick moves through stages 0–7 and sets 8 once the final report is
     * printed.
     */
    private static int stage = -1;
    private static int ticks;
    /**
     * hold counts consecutive ticks at an endpoint, stageTicks counts ticks spent in stage 1, and
     * ticks is the overall timeout counter.
     */
    private static int hold;
    private static int stageTicks;
    private static Future<?> diagnostic;
    /**
     * Only one server task is outstanding at a time. tick returns early until pending is done, and
     * get rethrows any failure from the server thread.
     */
    private static Future<?> pending;

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("canopy power loop: " + message);
    }

    private static TileEntityCanopy canopy(World world) {
        return TileEntityCanopy.at(world, ROOT);
    }

    /**
     * Covers the inclusive box from ROOT+(-3,-2,-5) to ROOT+(9,7,8), which is 13 × 10 × 14 = 1820
     * positions. Each position's chunk is fetched before the block there is set to air.
     */
    private static void clear(World world) {
        for (BlockPos pos : BlockPos.func_177980_a(
            ROOT.func_177982_a(-3, -2, -5), ROOT.func_177982_a(9, 7, 8))) {
            world.func_175726_f(pos);
            world.func_175698_g(pos);
        }
    }

    /**
     * The canopy settings are written into the item stack's tag, and that stack is passed to the
     * block's placement callback.
     */
    private static void setup(World world) {
        clear(world);
        BlockCanopy block =
            (BlockCanopy) Block.func_149684_b("evmevel:large_front_canopy_glass");
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.depth = 24;
        settings.scale = 50;
        settings.hinge = 2;
        settings.openable = true;
        settings.redstone = true;
        settings.channels = ChannelList.of(CHANNEL);
        ItemStack stack = new ItemStack(block);
        NBTTagCompound nbtItem = new NBTTagCompound();
        settings.write(nbtItem);
        stack.func_77982_d(nbtItem);
        IBlockState state = block.func_176223_P()
            .func_177226_a(BlockCanopy.FACING, EnumFacing.NORTH);
        // Flag 3 both notifies neighbours and sends the change to clients.
        world.func_180501_a(ROOT, state, 3);
        block.func_180633_a(world, ROOT, state, null, stack);
        require(canopy(world) != null && canopy(world).cells().contains(HELPER),
            "release fixture owns physical neighbor cell");
        require(world.func_175623_d(LEVER), "lever lies outside canopy footprint");
        // Places stone at y−1 under ROOT+(-2..3, z -4..-1) and one block under the lever, which is
        // then placed as a floor lever.
        for (BlockPos floor : BlockPos.func_177980_a(ROOT.func_177982_a(-2, -1, -4),
            ROOT.func_177982_a(3, -1, -1))) {
            world.func_180501_a(floor, Blocks.field_150348_b.func_176223_P(), 3);
        }
        world.func_180501_a(LEVER.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        BlockIndustrialLever lever = (BlockIndustrialLever)
            Block.func_149684_b("evmevel:industrial_power_lever");
        world.func_180501_a(LEVER, lever.func_176223_P()
            .func_177226_a(BlockIndustrialLever.FLOOR, true), 3);
        ((TileEntityRedstoneChannel) world.func_175625_s(LEVER))
            .setRedstoneChannels(ChannelList.of(CHANNEL));
    }

    /**
     * Checks the closed endpoint: no cell may be released, and every footprint cell must hold a
     * canopy tile whose anchor equals ROOT.
     */
    private static void closedOwnership(World world) {
        TileEntityCanopy owner = canopy(world);
        require(owner != null && !owner.hasReleasedCells(), "closed endpoint has no released helpers");
        for (BlockPos pos : owner.cells()) {
            TileEntity candidate = world.func_175625_s(pos);
            require(candidate instanceof TileEntityCanopy
                    && ROOT.equals(((TileEntityCanopy) candidate).anchor),
                "closed endpoint helper is initialized and belongs to exact root: "
                    + pos + " tile=" + candidate);
        }
    }

    /**
     * Activates the lever through its block callback only when its powered state differs, so
     * asking for the current state changes nothing. In every case it then requires the lever's
     * local latch and the channel level to match on.
     */
    private static void lever(World world, EntityPlayerMP actor, boolean on) {
        IBlockState current = world.func_180495_p(LEVER);
        if (current.func_177229_b(BlockIndustrialLever.POWERED) != on) {
            ((BlockIndustrialLever) current.func_177230_c()).func_180639_a(world, LEVER, current,
                actor, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
        }
        require(((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).isLocalOn() == on,
            "actual lever latch matches requested state");
        require(RedstoneChannels.level(world, CHANNEL) > 0 == on,
            "actual channel bank has requested level");
    }

    /**
     * World time and sneaking are restored, and the fixture area is cleared, in finally, so this
     * happens even when a check throws.
     */
    public static void run(World world, EntityPlayerMP actor) {
        long time = world.func_82737_E();
        boolean sneaking = actor.func_70093_af();
        actor.func_70095_a(false);
        try {
            setup(world);
            TileEntityCanopy owner = canopy(world);
            // At full open HELPER must be air, meaning its cell was released. After OFF, the
            // canopy has 80 ticks to reach progress 0 with the target still closed.
            for (int cycle = 0; cycle < 3; cycle++) {
                lever(world, actor, true);
                advance(world, owner, 24, true);
                require(owner.progress == 1 && world.func_175623_d(HELPER),
                    "powered canopy releases its helper");
                lever(world, actor, false);
                advance(world, owner, 80, false);
                require(owner.progress == 0 && !owner.targetOpen,
                    "real lever OFF stays closed through helper restoration and callbacks");
            }
            lever(world, actor, true);
            advance(world, owner, 24, true);
            // toggle closes the canopy while the lever stays ON. The channel must still read 15,
            // so the close comes from the manual override and not from lost input.
            owner.toggle();
            advance(world, owner, 80, false);
            require(owner.progress == 0 && !owner.targetOpen
                    && RedstoneChannels.level(world, CHANNEL) == 15,
                "manual close survives unchanged HIGH input");
            // Writes the tile to fresh NBT and reads it back into the same tile, then re-reads
            // power. The following 24 ticks must stay closed.
            owner.func_145839_a(owner.func_189515_b(new NBTTagCompound()));
            owner.refreshPower();
            advance(world, owner, 24, false);
            require(owner.progress == 0, "manual override persists across NBT reload with same input");
            // Lever OFF then ON gives a fresh ON input, which must reopen the canopy within 24
            // ticks.
            lever(world, actor, false);
            advance(world, owner, 8, false);
            lever(world, actor, true);
            advance(world, owner, 24, true);
            // With activateOnPower false, the still-HIGH channel means closed, and refreshPower
            // must apply that at once. Lever OFF must then open the canopy.
            owner.large.activateOnPower = false;
            owner.refreshPower();
            advance(world, owner, 24, false);
            require(owner.progress == 0, "inversion change immediately reapplies current input");
            lever(world, actor, false);
            advance(world, owner, 24, true);
            require(owner.progress == 1, "inverted OFF opens normally");
            System.out.println("[evmevel][reprolab] canopy-power-loop-world PASS"
                + " actual-lever physical-neighbor three-OFF-cycles manual-HIGH-close reload inversion");
        } finally {
            clear(world);
            world.func_82738_a(time);
            actor.func_70095_a(sneaking);
        }
    }

    /**
     * Steps the world clock one tick at a time, re-reading power and running the tile update each
     * tick. On every tick the target must equal expected, and progress may move only toward it:
     * non-decreasing when opening and non-increasing when closing, starting from its value on
     * entry.
     */
    private static void advance(World world, TileEntityCanopy owner, int count, boolean expected) {
        float last = owner.progress;
        for (int i = 0; i < count; i++) {
            world.func_82738_a(world.func_82737_E() + 1);
            owner.refreshPower();
            owner.func_73660_a();
            require(owner.targetOpen == expected, "unchanged input must not reverse target at tick " + i);
            require(expected ? owner.progress >= last : owner.progress <= last,
                "server progress never restarts during one command");
            last = owner.progress;
        }
    }

    /**
     * Queues action on the integrated server's thread, passing the overworld and the server player
     * matching the client player's UUID.
     */
    private static void task(Minecraft minecraft, BiConsumer<World, EntityPlayerMP> action) {
        pending = minecraft.func_71401_C().func_152344_a(() -> action.accept(
            minecraft.func_71401_C().func_71218_a(0),
            minecraft.func_71401_C().func_184103_al()
                .func_177451_a(minecraft.field_71439_g.func_110124_au())));
    }

    /**
     * Call once per client tick; it returns true only after the final report. It fails when ticks
     * reaches 2200, counted from the call after the start.
     */
    public static boolean tick(Minecraft minecraft, File directory) throws Exception {
        if (stage == -1) {
            stage = 0;
            hold = 0;
            ticks = 0;
            // Runs the whole server sequence, then rebuilds the fixture. It clears sneaking and
            // the main hand, moves the player to x+0.5, z−2 of ROOT, and turns the lever on for
            // the client stages.
            task(minecraft, (world, actor) -> {
                run(world, actor);
                setup(world);
                actor.func_70095_a(false);
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5,
                    ROOT.func_177956_o(), ROOT.func_177952_p() - 2, 0, 0);
                lever(world, actor, true);
            });
            return false;
        }
        require(++ticks < 2200, "normal-world client fixture timed out at stage " + stage);
        if (pending != null) {
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
        }
        if (stage == 7) {
            System.out.println("[evmevel][reprolab] canopy-power-loop-client PASS"
                + " actual-lever-OFF actual-right-click-HIGH blocked-close foreign-removal"
                + " authoritative-packets stable-endpoints normal-world-ticks");
            stage = 8;
            return true;
        }
        // Client stages read the canopy from the client world, so each endpoint reflects what
        // reached the client. Nothing advances until that tile exists.
        TileEntityCanopy client = canopy(minecraft.field_71441_e);
        if (client == null) return false;
        // At exactly 180 ticks in stage 1, prints the client state and queues a server-side dump.
        // From 200 ticks on, it waits for that dump to finish and then fails with the client
        // state.
        if (stage == 1) {
            if (++stageTicks == 180) {
                System.out.println("[evmevel][reprolab] canopy-loop diagnostic CLIENT progress="
                    + client.progress + " target=" + client.targetOpen + " wait="
                    + client.waitingForReservations + " released=" + client.hasReleasedCells()
                    + " pos=" + minecraft.field_71439_g.func_174791_d()
                    + " paused=" + minecraft.func_147113_T() + " screen=" + minecraft.field_71462_r);
                diagnostic = minecraft.func_71401_C().func_152344_a(() -> {
                    World serverWorld = minecraft.func_71401_C().func_71218_a(0);
                    TileEntityCanopy server = canopy(serverWorld);
                    System.out.println("[evmevel][reprolab] canopy-loop diagnostic SERVER root="
                        + (server == null ? "missing" : "progress=" + server.progress
                        + " target=" + server.targetOpen + " wait=" + server.waitingForReservations
                        + " released=" + server.hasReleasedCells() + " draws=" + server.draws()
                        + " invalid=" + server.func_145837_r()
                        + " local=" + server.hasLocalRedstoneSignal()
                        + " NBT=" + server.func_189515_b(new NBTTagCompound()))
                        + " bank=" + RedstoneChannels.level(serverWorld, CHANNEL)
                        + " lever=" + serverWorld.func_180495_p(LEVER)
                        + " helper=" + serverWorld.func_180495_p(HELPER)
                        + " time=" + serverWorld.func_82737_E());
                });
            }
            if (stageTicks >= 200) {
                if (diagnostic != null && !diagnostic.isDone()) return false;
                if (diagnostic != null) diagnostic.get();
                require(false, "OFF close did not settle: client progress=" + client.progress
                    + " target=" + client.targetOpen
                    + " wait=" + client.waitingForReservations
                    + " released=" + client.hasReleasedCells()
                    + " pos=" + minecraft.field_71439_g.func_174791_d());
            }
        }
        // Stage 0 waits until the client sees the canopy fully open, then turns the lever off.
        if (stage == 0 && client.targetOpen && client.progress == 1) {
            task(minecraft, (world, actor) -> lever(world, actor, false));
            stage = 1;
            hold = 0;
            stageTicks = 0;
        } else if (stage == 1) {
            // Needs 50 consecutive closed ticks. Once hold has started, leaving the closed state
            // fails instead of resetting the count.
            if (client.progress == 0 && !client.targetOpen) {
                if (++hold >= 50) {
                    task(minecraft, (world, actor) -> {
                        require(canopy(world).progress == 0 && !canopy(world).targetOpen,
                            "authoritative OFF endpoint remains closed");
                        closedOwnership(world);
                        lever(world, actor, true);
                    });
                    stage = 2;
                    hold = 0;
                }
            } else if (hold > 0) require(false, "client OFF endpoint restarted after closing");
        } else if (stage == 2 && client.targetOpen && client.progress == 1) {
            // With the lever still ON, right-clicks the canopy with an empty hand through the
            // client controller, which must report SUCCESS.
            minecraft.field_71439_g.func_70095_a(false);
            minecraft.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            require(minecraft.field_71442_b.func_187099_a(minecraft.field_71439_g,
                minecraft.field_71441_e, ROOT, EnumFacing.UP,
                new Vec3d(ROOT).func_72441_c(0.5, 0.5, 0.5), EnumHand.MAIN_HAND)
                    == EnumActionResult.SUCCESS, "actual client right-click accepted by canopy");
            stage = 3;
            hold = 0;
        } else if (stage == 3) {
            if (client.progress == 0 && !client.targetOpen) {
                if (++hold >= 50) {
                    task(minecraft, (world, actor) -> {
                        require(canopy(world).progress == 0 && !canopy(world).targetOpen,
                            "authoritative manual HIGH close remains closed");
                        closedOwnership(world);
                        // OFF then ON gives a fresh HIGH input, so stage 4 can wait for the canopy
                        // to reopen.
                        lever(world, actor, false);
                        lever(world, actor, true);
                    });
                    stage = 4;
                    hold = 0;
                }
            } else if (hold > 0) require(false, "client manual close endpoint restarted");
        } else if (stage == 4 && client.targetOpen && client.progress == 1) {
            // With the canopy open, places a foreign block in the released HELPER cell before
            // lever OFF.
            task(minecraft, (world, actor) -> {
                require(world.func_175623_d(HELPER), "open helper available for foreign obstruction");
                world.func_180501_a(HELPER, Blocks.field_150340_R.func_176223_P(), 3);
                lever(world, actor, false);
            });
            stage = 5;
            hold = 0;
        } else if (stage == 5 && !client.targetOpen && client.waitingForReservations) {
            require(client.progress == 1, "blocked close stays visibly open");
            if (++hold >= 30) {
                task(minecraft, (world, actor) -> {
                    require(world.func_180495_p(HELPER).func_177230_c() == Blocks.field_150340_R,
                        "foreign obstruction preserved");
                    world.func_175698_g(HELPER);
                });
                stage = 6;
                hold = 0;
            }
        } else if (stage == 6) {
            // Stage 6 needs a settled close after the obstacle is removed, then checks ownership
            // and clears the area.
            if (client.progress == 0 && !client.targetOpen) {
                if (++hold >= 50) {
                    task(minecraft,
                        (world, actor) -> {
                            require(canopy(world).progress == 0 && !canopy(world).targetOpen,
                                "authoritative obstacle-release endpoint remains closed");
                            closedOwnership(world);
                            clear(world);
                        });
                    stage = 7;
                }
            } else if (hold > 0) require(false, "client released-obstacle close restarted");
        }
        return stage == 8;
    }
}
