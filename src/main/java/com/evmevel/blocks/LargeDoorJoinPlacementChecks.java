/*
 * Runs a client-side self-check of large doors: on the integrated server it builds test pits and
 * queues right-clicks with a door stack, then counts and inspects the doors that result. The
 * server-tick Observer drives run, a setup/click/sneak stage machine that publishes one Click at a
 * time; the client tick performs that click once the held item matches and marks it done, and run
 * reads the world only after it settles. Seven scenarios place four doors into a 2x2 in given
 * orders, and three more build a pair and then sneak-click. Recorded failures are thrown together
 * at the end, and any exception travels back through failure to the client thread.
 */
package com.evmevel.blocks;

import com.evmevel.render.LargeDoorJoin;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Places Join On Large Doors through real client right-clicks and checks that
 * four of them form one 2x2 door in several placement orders, and that a
 * sneak-click on the left or right half places the next door on that side.
 */
@SideOnly(Side.CLIENT)
public final class LargeDoorJoinPlacementChecks {
    private LargeDoorJoinPlacementChecks() {
    }

    /**
     * Each scenario's pit sits at an offset from this point (see min): order scenarios are 12
     * blocks apart along x, and sneak scenarios sit on a row 30 blocks further along z.
     */
    private static final BlockPos ORIGIN = new BlockPos(110, 85, 40);
    /** Placement orders of the slots A northwest, B southwest, C northeast, D southeast. */
    private static final String[] ORDERS = {
        "ABCD", "ACBD", "ACDB", "CDAB", "CADB", "ABCD", "ABCD"
    };
    /**
     * Vertical hit fraction per scenario; scenarios 5 and 6 repeat order ABCD with clicks near the
     * bottom and top of the clicked face, and requestSlot clamps later scenarios to the last
     * entry.
     */
    private static final float[] HIT_Y = {0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.1F, 0.9F};
    /**
     * Gathered across every scenario and thrown as one exception only after all scenarios have
     * run, so one bad order does not hide the rest.
     */
    private static final List<String> failures = new ArrayList<>();
    private static int scenario;
    private static int index;
    private static int ticks;
    private static int doorsBefore;
    private static String stage = "setup";
    private static ItemStack stack;
    private static boolean registered;
    /**
     * complete, failure and click are volatile because the server tick thread writes them and the
     * client tick thread reads them.
     */
    private static volatile boolean complete;
    private static volatile Throwable failure;
    private static volatile Click click;

    /**
     * A click request passed from run on the server thread to tick on the client thread; result
     * and done flow back. waited counts client ticks before firing, and settle counts server ticks
     * after firing.
     */
    private static final class Click {
        final BlockPos pos;
        final EnumFacing face;
        final Vec3d hit;
        final boolean sneak;
        volatile EnumActionResult result;
        volatile boolean done;
        int waited;
        int settle;

        Click(BlockPos pos, EnumFacing face, Vec3d hit, boolean sneak) {
            this.pos = pos;
            this.face = face;
            this.hit = hit;
            this.sneak = sneak;
        }
    }

    /**
     * Called once per client tick; returns true only after every scenario has passed. It closes
     * any open screen, registers the server observer once and rethrows a server-side failure on
     * this thread.
     */
    public static boolean tick(Minecraft mc) {
        if (mc.field_71462_r != null) {
            mc.func_147108_a(null);
        }
        mc.field_71474_y.field_82881_y = false;
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(mc.func_71401_C()));
            registered = true;
        }
        if (failure != null) {
            throw new IllegalStateException("Large Door join placement check", failure);
        }
        Click pending = click;
        if (pending != null && !pending.done && mc.field_71439_g != null) {
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            // The sneak state is set locally and also sent to the server, because the server
            // checks sneaking when it handles the click.
            if (mc.field_71439_g.func_70093_af() != pending.sneak) {
                mc.field_71439_g.func_70095_a(pending.sneak);
                mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g,
                        pending.sneak ? CPacketEntityAction.Action.START_SNEAKING
                                : CPacketEntityAction.Action.STOP_SNEAKING));
            }
            // hold changes slot 0 on the server, so the client waits until the synced stack
            // reaches it; after 200 ticks without it the check fails.
            if (mc.field_71439_g.func_184614_ca().func_77973_b() != Item.func_150898_a(door())) {
                if (++pending.waited > 200) {
                    throw new IllegalStateException("door-join client never held the door stack: held="
                            + mc.field_71439_g.func_184614_ca());
                }
                return false;
            }
            // waited also counts ticks spent waiting for the stack, so a click fires no sooner
            // than its fourth tick.
            if (++pending.waited < 4) {
                return false;
            }
            pending.result = mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e,
                    pending.pos, pending.face, pending.hit, EnumHand.MAIN_HAND);
            // Sneaking is released straight after the click so the next, plain click does not
            // inherit it.
            if (pending.sneak) {
                mc.field_71439_g.func_70095_a(false);
                mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g,
                        CPacketEntityAction.Action.STOP_SNEAKING));
            }
            pending.done = true;
        }
        return complete;
    }

    @SideOnly(Side.CLIENT)
    public static final class Observer {
        private final MinecraftServer server;

        private Observer(MinecraftServer server) {
            this.server = server;
        }

        @SubscribeEvent
        public void tick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END || complete || failure != null
                    || server.func_184103_al().func_181057_v().isEmpty()) {
                return;
            }
            try {
                complete = run(server.func_71218_a(0), server.func_184103_al().func_181057_v().get(0));
            } catch (RuntimeException | LinkageError error) {
                failure = error;
            }
            if (complete || failure != null) {
                MinecraftForge.EVENT_BUS.unregister(this);
            }
        }
    }

    /**
     * Looks the door up in the block registry by id; the cast fails if that id maps to some other
     * block.
     */
    private static BlockLargeProgrammableDoor door() {
        return (BlockLargeProgrammableDoor) Block.field_149771_c.func_82594_a(
                new ResourceLocation("evmevel", "large_programmable_door"));
    }

    /**
     * Clears a box from min+(-4,-1,minZ-4) to min+(sizeX+4,5,minZ+sizeZ+4), fills the min.y layer
     * with a floor block and leaves a hole of sizeX by sizeZ starting at min.z+minZ. For example
     * floor(world, min, -3, 6, 12) leaves a hole spanning x min.x..min.x+5 and z min.z-3..min.z+8.
     */
    private static void floor(WorldServer world, BlockPos min, int minZ, int sizeX, int sizeZ) {
        for (BlockPos at : BlockPos.func_177980_a(min.func_177982_a(-4, -1, minZ - 4),
                min.func_177982_a(sizeX + 4, 5, minZ + sizeZ + 4))) {
            boolean hole = at.func_177958_n() >= min.func_177958_n() && at.func_177958_n() < min.func_177958_n() + sizeX
                    && at.func_177952_p() >= min.func_177952_p() + minZ
                    && at.func_177952_p() < min.func_177952_p() + minZ + sizeZ;
            world.func_180501_a(at, at.func_177956_o() == min.func_177956_o() && !hole
                    ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }
    }

    /**
     * Builds the test stack: it places one plain door in a spare pit 20 blocks west of ORIGIN,
     * copies that tile's item settings with LargeDoorJoin set to true, removes the template and
     * stores the settings on a stack of 32 doors.
     */
    private static ItemStack joiningStack(WorldServer world, EntityPlayerMP player) {
        BlockPos spare = ORIGIN.func_177982_a(-20, 0, 0);
        floor(world, spare, 0, 3, 3);
        ItemStack plain = new ItemStack(door());
        player.func_184611_a(EnumHand.MAIN_HAND, plain);
        if (plain.func_77973_b().func_180614_a(player, world, spare.func_177982_a(-1, 0, 1), EnumHand.MAIN_HAND,
                EnumFacing.EAST, 1.0F, 0.5F, 0.5F) != EnumActionResult.SUCCESS) {
            throw new IllegalStateException("door-join template door placed");
        }
        // The door placed against the east face of spare+(-1,0,1) has its root in the next cell
        // east, spare+(0,0,1).
        TileEntityLargeProgrammableDoor template = door().root(world, spare.func_177982_a(0, 0, 1));
        NBTTagCompound settings = template.itemSettings().func_74737_b();
        settings.func_74757_a("LargeDoorJoin", true);
        world.func_175698_g(template.func_174877_v());
        // The pit is cleared a second time so nothing left by the template door remains.
        floor(world, spare, 0, 3, 3);
        ItemStack result = new ItemStack(door(), 32);
        result.func_190925_c("SpaceDoorSettings").func_179237_a(settings);
        return result;
    }

    /**
     * Puts a fresh copy of the shared stack in slot 0 and pushes container changes so that the
     * client can see the door in hand.
     */
    private static void hold(EntityPlayerMP player) {
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.func_70299_a(0, stack.func_77946_l());
        player.field_71069_bz.func_75142_b();
    }

    /**
     * Scenario 0 maps to ORIGIN and scenario 3 to ORIGIN+(36,0,0); sneak scenario 8
     * (ORDERS.length+1) maps to ORIGIN+(12,0,30).
     */
    private static BlockPos min() {
        return scenario < ORDERS.length
                ? ORIGIN.func_177982_a(scenario * 12, 0, 0)
                : ORIGIN.func_177982_a((scenario - ORDERS.length) * 12, 0, 30);
    }

    /**
     * Counts door cells in the single layer y = min.y over min+(-4,-8) to min+(10,14); run expects
     * each successful placement to add exactly 9 of these cells.
     */
    private static int doors(WorldServer world) {
        int count = 0;
        BlockPos min = min();
        for (BlockPos at : BlockPos.func_177980_a(min.func_177982_a(-4, 0, -8), min.func_177982_a(10, 0, 14))) {
            if (world.func_180495_p(at).func_177230_c() instanceof BlockLargeProgrammableDoor) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lists every door root in the same area as doors counts, with its facing, joins and group
     * size. A cell is skipped unless it is its own root, so each door appears once.
     */
    private static String describe(WorldServer world) {
        StringBuilder out = new StringBuilder();
        BlockPos min = min();
        for (BlockPos at : BlockPos.func_177980_a(min.func_177982_a(-4, 0, -8), min.func_177982_a(10, 0, 14))) {
            if (!(world.func_175625_s(at) instanceof TileEntityLargeProgrammableDoor)) {
                continue;
            }
            TileEntityLargeProgrammableDoor root = door().root(world, at);
            if (root == null || !root.func_174877_v().equals(at)) {
                continue;
            }
            LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group = root.joinedGroup();
            out.append(" root").append(at).append(" facing=")
                    .append(world.func_180495_p(at).func_177229_b(BlockVandorDoor.FACING))
                    .append(" joins=").append(root.joins())
                    .append(" group=").append(group.columns).append("x").append(group.rows);
        }
        return out.toString();
    }

    /**
     * The player is given the stack and moved to stand with yaw and pitch before click is
     * published, so the client never fires a request whose setup is not finished.
     */
    private static void request(EntityPlayerMP player, BlockPos pos, EnumFacing face,
                                Vec3d hit, boolean sneak, Vec3d stand, float yaw, float pitch) {
        hold(player);
        player.field_71135_a.func_147364_a(stand.field_72450_a, stand.field_72448_b, stand.field_72449_c, yaw, pitch);
        click = new Click(pos, face, hit, sneak);
    }

    /**
     * Slots A and B are clicked from the west wall, C and D from the east wall; north slots use
     * z+1 and south slots z+4. For slot D the wall is min+(6,0,4), the face is WEST and the hit is
     * (min.x+6, min.y+HIT_Y, min.z+4.5). The player stands above the centre of the pit looking
     * down toward that wall.
     */
    private static void requestSlot(EntityPlayerMP player, char slot) {
        BlockPos min = min();
        boolean west = slot == 'A' || slot == 'B';
        boolean north = slot == 'A' || slot == 'C';
        BlockPos wall = west ? min.func_177982_a(-1, 0, north ? 1 : 4) : min.func_177982_a(6, 0, north ? 1 : 4);
        EnumFacing face = west ? EnumFacing.EAST : EnumFacing.WEST;
        Vec3d hit = new Vec3d(wall.func_177958_n() + (west ? 1 : 0),
                wall.func_177956_o() + HIT_Y[Math.min(scenario, HIT_Y.length - 1)],
                wall.func_177952_p() + 0.5);
        request(player, wall, face, hit, false,
                new Vec3d(min.func_177958_n() + 3, min.func_177956_o() + 3, min.func_177952_p() + 2.5),
                west ? 90.0F : -90.0F, 50.0F);
    }

    /**
     * Advances one step per server tick and returns true only when all ORDERS.length+3 scenarios
     * are done without recorded failures.
     */
    private static boolean run(WorldServer world, EntityPlayerMP player) {
        ticks++;
        if (stage.equals("setup")) {
            if (ticks < 20) return false;
            if (scenario >= ORDERS.length + 3) {
                if (!failures.isEmpty()) {
                    throw new IllegalStateException("door-join " + failures.size()
                            + " failure(s): " + String.join(" | ", failures));
                }
                System.out.println("[evmevel] door-join PASS orders="
                        + String.join(",", ORDERS)
                        + " first-click placements form one 2x2 door/sneak-click left and right halves place on that side");
                return true;
            }
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            BlockPos min = min();
            // Sneak scenarios use a 6x12 hole starting 3 blocks further north, leaving room for a
            // door on either side of the first pair.
            if (scenario < ORDERS.length) {
                floor(world, min, 0, 6, 6);
            } else {
                floor(world, min, -3, 6, 12);
            }
            stack = joiningStack(world, player);
            index = 0;
            stage = "click";
            // Baseline for the 9-cell check made after each click.
            doorsBefore = doors(world);
            ticks = 0;
            requestSlot(player, scenario < ORDERS.length ? ORDERS[scenario].charAt(0) : 'A');
            return false;
        }
        Click pending = click;
        if (stage.equals("click")) {
            if (pending == null || !pending.done) return false;
            // Eight server ticks pass after the client reports the click, giving the placement
            // time to appear before cells are counted.
            if (++pending.settle < 8) return false;
            int now = doors(world);
            String label = scenario < ORDERS.length
                    ? ORDERS[scenario] + "@" + HIT_Y[scenario] + " door " + (index + 1)
                            + "=" + ORDERS[scenario].charAt(index)
                    : "sneak setup door " + (index + 1);
            // Any count other than 9 new cells records the failure and skips the rest of this
            // scenario.
            if (now != doorsBefore + 9) {
                failures.add(label + ": first click placed " + (now - doorsBefore)
                        + " door cells (client result=" + pending.result + ");"
                        + describe(world));
                next();
                return false;
            }
            doorsBefore = now;
            index++;
            click = null;
            if (scenario < ORDERS.length) {
                if (index < 4) {
                    requestSlot(player, ORDERS[scenario].charAt(index));
                    return false;
                }
                checkJoined(world);
                next();
                return false;
            }
            // In sneak scenarios the first two plain clicks place slot A and then slot B.
            if (index == 1) {
                requestSlot(player, 'B');
                return false;
            }
            BlockPos min = min();
            // The two-door pair must already form one group of 2 before the sneak click means
            // anything.
            if (index == 2 && door().root(world, min).joinedGroup().members.size() != 2) {
                failures.add("sneak setup pair joined;" + describe(world));
                next();
                return false;
            }
            // Scenario 9 sneak-clicks near the east edge (x+0.95) of the north door and then of
            // the south door, expecting a second row and a full 2x2 once index reaches 4.
            if (scenario == ORDERS.length + 2) {
                if (index == 4) {
                    checkJoined(world);
                    next();
                    return false;
                }
                BlockPos clicked = index == 2 ? min.func_177982_a(2, 0, 1) : min.func_177982_a(2, 0, 4);
                request(player, clicked, EnumFacing.UP,
                        new Vec3d(clicked.func_177958_n() + 0.95, clicked.func_177956_o() + 1,
                                clicked.func_177952_p() + 0.5),
                        true, new Vec3d(min.func_177958_n() - 3, min.func_177956_o() + 2, min.func_177952_p() + 3),
                        -90.0F, 40.0F);
                return false;
            }
            // Scenario 7 sneak-clicks the centre top of the north door (left) and scenario 8 that
            // of the south door (right); the new door is expected at min+(0,0,-3) or min+(0,0,6)
            // respectively.
            boolean left = scenario == ORDERS.length;
            BlockPos clicked = left ? min.func_177982_a(1, 0, 1) : min.func_177982_a(1, 0, 4);
            request(player, clicked, EnumFacing.UP,
                    new Vec3d(clicked.func_177958_n() + 0.5, clicked.func_177956_o() + 1,
                            clicked.func_177952_p() + 0.5),
                    true, new Vec3d(min.func_177958_n() - 3, min.func_177956_o() + 2, min.func_177952_p() + 3),
                    -90.0F, 40.0F);
            stage = "sneak";
            return false;
        }
        if (stage.equals("sneak")) {
            if (pending == null || !pending.done) return false;
            if (++pending.settle < 8) return false;
            boolean left = scenario == ORDERS.length;
            BlockPos min = min();
            BlockPos expected = left ? min.func_177982_a(0, 0, -3) : min.func_177982_a(0, 0, 6);
            BlockPos wrong = left ? min.func_177982_a(0, 0, 6) : min.func_177982_a(0, 0, -3);
            TileEntityLargeProgrammableDoor placed = door().root(world, expected);
            TileEntityLargeProgrammableDoor other = door().root(world, wrong);
            String where = "client result=" + pending.result + " expectedSide="
                    + (placed == null ? "empty" : "door")
                    + " otherSide=" + (other == null ? "empty" : "door")
                    + " new cells=" + (doors(world) - doorsBefore)
                    + ";" + describe(world);
            System.out.println("[evmevel] door-join sneak " + (left ? "left" : "right")
                    + " half: " + where);
            // The scenario passes only with a door on the expected side and no door on the
            // opposite side.
            if (placed == null || other != null) {
                failures.add("sneak-click on the " + (left ? "left" : "right")
                        + " half places the next door on that side: " + where);
            }
            next();
            return false;
        }
        return false;
    }

    /**
     * Passes when the root at min heads a 2x2 group of four, the roots at min+(0,0,3), min+(3,0,0)
     * and min+(3,0,3) share its anchor, and after the door is triggered at the anchor every member
     * reports OPEN.
     */
    private static void checkJoined(WorldServer world) {
        BlockPos min = min();
        TileEntityLargeProgrammableDoor first = door().root(world, min);
        LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group =
                first == null ? null : first.joinedGroup();
        boolean joined = group != null && group.columns == 2 && group.rows == 2
                && group.members.size() == 4;
        if (joined) {
            for (BlockPos at : new BlockPos[] {min.func_177982_a(0, 0, 3), min.func_177982_a(3, 0, 0),
                    min.func_177982_a(3, 0, 3)}) {
                // A missing root at one of these cells throws, which ends the run through failure
                // rather than a recorded entry.
                joined &= door().root(world, at).joinedGroup().anchor == group.anchor;
            }
            door().func_176512_a(world, group.anchor.func_174877_v(), true);
            for (TileEntityLargeProgrammableDoor member : group.members) {
                joined &= world.func_180495_p(member.func_174877_v()).func_177229_b(BlockVandorDoor.OPEN);
            }
        }
        String name = scenario < ORDERS.length ? ORDERS[scenario] + "@" + HIT_Y[scenario] : "sneak-built second row";
        System.out.println("[evmevel] door-join order=" + name + " "
                + (joined ? "joined 2x2" : "NOT joined") + describe(world));
        if (!joined) {
            failures.add(name + ": four Join On doors did not form one 2x2 door that opens together;"
                    + describe(world));
        }
    }

    /**
     * Moves to the next scenario and resets stage, ticks and click; index and stack are rebuilt in
     * the next setup.
     */
    private static void next() {
        scenario++;
        stage = "setup";
        ticks = 0;
        click = null;
    }
}
