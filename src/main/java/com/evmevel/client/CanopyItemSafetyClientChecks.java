/*
 * Drives two placement cases through the real client and integrated server, one step per call to
 * tick, and shuts the game down once both pass. Static fields hold the case (fixture), the step
 * (stage), a timeout counter and a pending server task; tick returns early while that task runs
 * and rethrows its failure through get. In each case, setup on the server places stone and gives a
 * Survival player the stack. The client's own ray is then aimed at CLICKED and a right-click is
 * sent. Checks on the server, and later on the client, compare the stack, the clicked and foreign
 * stone, and the placed root with that case's expectations. Case 0 expects the placement to be
 * refused with nothing changed; case 1 expects one item used and a root whose depth comes from the
 * outer tag.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class CanopyItemSafetyClientChecks {
    /**
     * The block clicked from above, at (40, 30, 40).
     */
    private static final BlockPos CLICKED = new BlockPos(40, 30, 40);
    /**
     * One up and two east of CLICKED, at (42, 31, 40); the stone placed here must still stand
     * after both cases.
     */
    private static final BlockPos FOREIGN = CLICKED.func_177984_a().func_177965_g(2);
    /**
     * One up, one west and one north of CLICKED, at (39, 31, 39), where case 1 expects the placed
     * root.
     */
    private static final BlockPos FRONT = CLICKED.func_177984_a().func_177976_e().func_177978_c();

    private static int fixture;
    private static int stage;
    private static int ticks;
    private static int delay;
    /**
     * Server-side right-clicks on CLICKED made with the case's item; setup zeroes it and stage 2
     * requires it to be positive.
     */
    private static volatile int serverUses;
    /**
     * Server task scheduled by stage 0 or 2; while it is unfinished, tick does nothing else.
     */
    private static Future<?> pending;
    private static boolean registered;
    private static boolean done;
    private static final Observer OBSERVER = new Observer();

    /**
     * Case 0 uses regular_canopy_glass and case 1 uses front_canopy_glass; the cast throws if the
     * registered block is not a BlockCanopy.
     */
    private static BlockCanopy block() {
        return (BlockCanopy) Block.func_149684_b(
                "evmevel:" + (fixture == 0 ? "regular_canopy_glass" : "front_canopy_glass"));
    }

    /**
     * Builds a new stack on each call, so later checks compare tag contents rather than object
     * identity. Case 0 puts a six-int CanopyFootprint in BlockEntityTag plus a root marker that
     * must come back unchanged. Case 1 sets CanopyDepth to 42 inside BlockEntityTag and to 17 at
     * the root, and the server check expects 17.
     */
    private static ItemStack stack() {
        ItemStack stack = new ItemStack(block(), 2);
        NBTTagCompound root = new NBTTagCompound();
        NBTTagCompound generic = new NBTTagCompound();
        if (fixture == 0) {
            generic.func_74783_a("CanopyFootprint", new int[]{0, 0, 0, 2, 0, 0});
            root.func_74778_a("ProofMarker", "preserve-source-input");
        } else {
            generic.func_74768_a("CanopyDepth", 42); // intentional outer-wins conflict
            root.func_74768_a("CanopyDepth", 17);
        }
        root.func_74782_a("BlockEntityTag", generic);
        stack.func_77982_d(root);
        return stack;
    }

    private static void need(boolean condition, String cause) {
        if (!condition) throw new IllegalStateException("canopy-item-placement fixture="
                + fixture + " stage=" + stage + " " + cause);
    }

    /**
     * Registered on the Forge event bus during the first stage 0 and unregistered when both cases
     * pass.
     */
    public static final class Observer {
        @SubscribeEvent
        public void used(PlayerInteractEvent.RightClickBlock event) {
            // Counts only server-side events (world not remote) at CLICKED where the hand that
            // fired holds this case's item, so client predictions and other clicks are not
            // counted.
            if (!event.getWorld().field_72995_K && event.getPos().equals(CLICKED)
                    && event.getEntityPlayer().func_184586_b(event.getHand()).func_77973_b()
                    == Item.func_150898_a(block())) serverUses++;
        }
    }

    /**
     * The first player in the integrated server's player list.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Runs on the server thread. Case 0 also clears a 10×9×10 box around CLICKED (offsets -4,-2,-4
     * to +5,+6,+5), and case 1 keeps what case 0 left. The player stands at (40.5, 31, 43.5)
     * facing north (yaw 180) with pitch atan2(eyeHeight, 3). The eye ray therefore drops eyeHeight
     * over 3 blocks and meets the top of CLICKED at z = 40.5, its centre.
     */
    private static void setup(Minecraft mc) {
        EntityPlayerMP player = actor(mc);
        World world = player.field_70170_p;
        player.func_71053_j();
        if (fixture == 0) {
            for (BlockPos pos : BlockPos.func_177980_a(
                    CLICKED.func_177982_a(-4, -2, -4), CLICKED.func_177982_a(5, 6, 5))) world.func_175698_g(pos);
        }
        world.func_180501_a(CLICKED, Blocks.field_150348_b.func_176223_P(), 3);
        world.func_180501_a(FOREIGN, Blocks.field_150348_b.func_176223_P(), 3);
        player.field_71134_c.func_73076_a(GameType.SURVIVAL);
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND, stack());
        player.func_70634_a(40.5, 31.0, 43.5);
        player.field_70126_B = player.field_70177_z = 180.0f;
        player.field_70125_A = player.field_70127_C =
                (float) Math.toDegrees(Math.atan2(player.func_70047_e(), 3.0));
        // Flying is allowed and switched on, then abilities, inventory contents and the selected
        // slot are pushed to the client.
        player.field_71075_bZ.field_75101_c = player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_71071_by.func_70296_d();
        player.field_71069_bz.func_75142_b();
        player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        serverUses = 0;
    }

    /**
     * Called once per client tick, and fails after 1200 calls within one case, because ticks
     * resets when a case passes.
     */
    static void tick(Minecraft mc) throws Exception {
        if (done) return;
        if (++ticks > 1200) throw new IllegalStateException(
                "canopy-item-placement timeout fixture=" + fixture + " stage=" + stage
                        + " clientMode=" + mc.field_71442_b.func_178889_l()
                        + " selected=" + mc.field_71439_g.field_71071_by.field_70461_c
                        + " held=" + mc.field_71439_g.func_184614_ca()
                        + " pos=" + mc.field_71439_g.func_174791_d());
        // get rethrows a failed server-side need as an ExecutionException, which ends the run.
        if (pending != null) {
            if (!pending.isDone()) return;
            pending.get();
            pending = null;
        }
        // Closes any screen and switches to first-person view before scheduling setup; stage 1
        // runs only after setup has finished.
        if (stage == 0) {
            if (!registered) {
                MinecraftForge.EVENT_BUS.register(OBSERVER);
                registered = true;
            }
            mc.func_147108_a(null);
            mc.field_71474_y.field_74320_O = 0;
            pending = mc.func_71401_C().func_152344_a(() -> setup(mc));
            stage = 1;
            return;
        }
        // Keeps forcing the client into Survival, flight, slot 0 and a synced slot. It then
        // returns without acting until the client sees the exact stack (count 2, same tag), its
        // position within 0.1 blocks (squared distance 0.01) and both stones.
        if (stage == 1) {
            if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL)
                mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71075_bZ.field_75101_c = mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            mc.field_71439_g.field_70181_x = 0.0;
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.field_71442_b.func_78765_e();
            ItemStack held = mc.field_71439_g.func_184614_ca();
            if (mc.field_71439_g.field_71075_bZ.field_75098_d
                    || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || held.func_190916_E() != 2 || held.func_77973_b() != Item.func_150898_a(block())
                    || !ItemStack.func_77970_a(held, stack())
                    || mc.field_71439_g.func_70092_e(40.5, 31.0, 43.5) > 0.01
                    || mc.field_71441_e.func_180495_p(CLICKED).func_177230_c() != Blocks.field_150348_b
                    || mc.field_71441_e.func_180495_p(FOREIGN).func_177230_c() != Blocks.field_150348_b) return;
            // Aim and previous positions are pinned to the current values before the client's own
            // mouse-over ray is recomputed; the ray must hit the top face of CLICKED.
            mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = 180.0f;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C =
                    (float) Math.toDegrees(Math.atan2(mc.field_71439_g.func_70047_e(), 3.0));
            mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = mc.field_71439_g.field_70165_t;
            mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = mc.field_71439_g.field_70163_u;
            mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = mc.field_71439_g.field_70161_v;
            mc.field_71460_t.func_78473_a(1.0f);
            need(mc.field_71476_x != null && mc.field_71476_x.field_72313_a
                            == RayTraceResult.Type.BLOCK
                            && mc.field_71476_x.func_178782_a().equals(CLICKED)
                            && mc.field_71476_x.field_178784_b == EnumFacing.UP,
                    "actual visible support ray " + mc.field_71476_x);
            // Sends the pinned position and rotation to the server ahead of the click, so the
            // server evaluates the use from the same spot.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.PositionRotation(
                    mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                    mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A, false));
            // Uses the client's own hit vector; the client prediction must be FAIL for the refused
            // case 0 and SUCCESS for case 1.
            EnumActionResult result = mc.field_71442_b.func_187099_a(
                    mc.field_71439_g, mc.field_71441_e, CLICKED, EnumFacing.UP,
                    mc.field_71476_x.field_72307_f, EnumHand.MAIN_HAND);
            need(result == (fixture == 0
                            ? EnumActionResult.FAIL : EnumActionResult.SUCCESS),
                    "client prediction result=" + result);
            stage = 2;
            delay = 0;
            return;
        }
        if (stage == 2) {
            // Waits 20 ticks for the click to be processed on the server before checking there.
            if (++delay < 20) return;
            pending = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc);
                need(player.field_71134_c.func_73081_b() == GameType.SURVIVAL
                                && !player.field_71075_bZ.field_75098_d
                                && player.field_71071_by.field_70461_c == 0,
                        "server mode/slot");
                need(serverUses > 0, "actual server right-click packet observed");
                need(player.field_70170_p.func_180495_p(CLICKED).func_177230_c() == Blocks.field_150348_b
                                && player.field_70170_p.func_180495_p(FOREIGN).func_177230_c()
                                == Blocks.field_150348_b,
                        "clicked support and foreign owner preserved");
                ItemStack held = player.func_184614_ca();
                // Case 0 must keep both items with the exact tag; case 1 uses one item, leaving a
                // count of 1 with the same tag.
                need(held.func_77973_b() == Item.func_150898_a(block())
                                && ItemStack.func_77970_a(held, stack())
                                && held.func_190916_E() == (fixture == 0 ? 2 : 1),
                        "server inventory count/NBT=" + held);
                if (fixture == 0) {
                    // A refusal must leave the cell above CLICKED as air with no canopy tile
                    // entity.
                    need(player.field_70170_p.func_175623_d(CLICKED.func_177984_a())
                                    && TileEntityCanopy.at(player.field_70170_p, CLICKED.func_177984_a()) == null,
                            "refusal publishes no root");
                } else {
                    TileEntityCanopy root = TileEntityCanopy.at(player.field_70170_p, FRONT);
                    // The root at FRONT must take depth 17 from the outer tag over the 42 in
                    // BlockEntityTag, and must have both centred and hollow placement set.
                    need(root != null && root.large.depth == 17 && root.centeredPlacement
                                    && root.hollowPlacement,
                            "canonical partial generic/outer precedence");
                }
            });
            // The stage is set at once, but stage 3 runs only after the scheduled server checks
            // finish without error.
            stage = 3;
        } else if (stage == 3) {
            // Waits until the client's view matches the server's result: held count, item and tag,
            // plus, for case 1, the root at FRONT with depth 17.
            ItemStack held = mc.field_71439_g.func_184614_ca();
            if (held.func_190916_E() != (fixture == 0 ? 2 : 1)
                    || held.func_77973_b() != Item.func_150898_a(block())
                    || !ItemStack.func_77970_a(held, stack())) return;
            if (fixture == 1) {
                TileEntityCanopy root = TileEntityCanopy.at(mc.field_71441_e, FRONT);
                if (root == null || root.large.depth != 17) return;
            }
            need(mc.field_71441_e.func_180495_p(FOREIGN).func_177230_c() == Blocks.field_150348_b,
                    "client foreign owner");
            // Advances to the next case, starting again at stage 0 with a fresh timeout. After
            // case 1, the observer is removed, a summary is printed and the game shuts down.
            ++fixture;
            stage = 0;
            ticks = 0;
            if (fixture == 2) {
                done = true;
                MinecraftForge.EVENT_BUS.unregister(OBSERVER);
                System.out.println("[evmevel][reprolab] canopy-item-placement PASS"
                        + " cases=2 actual-Survival-packets"
                        + " foreign-and-support-preserved"
                        + " unchanged-refused-stack generic-outer-precedence");
                mc.func_71400_g();
            }
        }
    }
}
