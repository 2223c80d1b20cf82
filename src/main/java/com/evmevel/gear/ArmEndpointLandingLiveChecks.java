/*
 * Runs a client-driven endpoint landing test as a state machine kept in static fields, advanced by
 * one tick call per client tick. Each call may send a use-on-block packet from the client side,
 * then hands a lambda to the integrated server and blocks on its result, so world setup, motion
 * polling and all checks run on the server thread. Stage 0 builds a two-section arm at ROOT.
 * Stages 1 and 3 wait for the client to match the server and then click. Stage 2 places a Plate
 * once progress reaches zero, and stage 4 waits for the return motion and verifies the restored
 * Plate.
 */
package com.evmevel.gear;

import com.evmevel.tiles.WorldActionAuthorization;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Drives the endpoint landing check through simulated client clicks: the
 * first motion is stopped at zero, the activated landing block is installed,
 * and only then the return motion is requested.
 */
@SideOnly(Side.CLIENT)
public final class ArmEndpointLandingLiveChecks {
    private ArmEndpointLandingLiveChecks() {
    }

    /**
     * Fixed test origin; the setup clears the region around it, and both the client wait and the
     * server teleport use the point ROOT plus (3.5, 2, -2.5).
     */
    private static final BlockPos ROOT = new BlockPos(1200, 150, 100);
    /**
     * Current step: 0 setup, 1 and 3 waiting to click, 2 waiting for zero progress, 4 waiting for
     * the return motion. It starts at the static default 0 and is never set back to 0 here, so the
     * sequence runs once per class load.
     */
    private static int stage;
    /**
     * Count of tick calls; started holds the value of ticks when the current stage began, so ticks
     * - started is the stage age checked against the 300- and 400-tick limits.
     */
    private static int ticks;
    private static int started;
    /**
     * Set once the packet for stage 1 or 3 has been sent, so each of those stages sends exactly
     * one click; stage 2 clears it before stage 3.
     */
    private static boolean clicked;
    /**
     * Set by the testBound hook after the binding at ROOT passed its checks; the final check
     * requires it.
     */
    private static boolean activeBound;
    /**
     * Attachment cell chosen in stage 2 for the Plate; the baseline refusal branch checks it
     * again.
     */
    private static BlockPos placed;

    /**
     * The message carries stage and tick; a failure inside the server lambda reaches the caller
     * through get().
     */
    private static void require(boolean condition, String detail) {
        if (!condition) {
            throw new IllegalStateException("arm-endpoint-landing stage=" + stage
                    + " tick=" + ticks + ": " + detail);
        }
    }

    /** @return true once the reversal check has passed or the expected baseline refusal was reproduced. */
    public static boolean tick(Minecraft client) throws Exception {
        // Counted first, so calls that return early still age the stage.
        ticks++;
        client.func_147108_a(null);
        // Only the click stages read client state, and they fail once 300 ticks pass without a
        // click.
        if (stage == 1 || stage == 3) {
            require(ticks - started < 300,
                    "client mode/slot/held/position synchronized mode="
                            + client.field_71442_b.func_178889_l()
                            + " slot=" + client.field_71439_g.field_71071_by.field_70461_c
                            + " held=" + client.field_71439_g.func_184614_ca());
            // Clicks only after the client shows what stage 0 set on the server: creative mode,
            // slot 0, the held-item condition, a position within 1.0 by func_70092_e of the
            // teleport point, and a GearTileEntity at ROOT in the client world.
            if (!clicked && client.field_71442_b.func_178889_l() == GameType.CREATIVE
                    && client.field_71439_g.field_71071_by.field_70461_c == 0
                    && client.field_71439_g.func_184614_ca().func_190926_b()
                    && client.field_71439_g.func_70092_e(ROOT.func_177958_n() + 3.5,
                            ROOT.func_177956_o() + 2, ROOT.func_177952_p() - 2.5) < 1.0
                    && client.field_71441_e.func_175625_s(ROOT)
                            instanceof GearTileEntity) {
                // Sent through the network handler as a real use-on-block packet at ROOT, so the
                // server handles it as player input.
                client.field_71439_g.field_71174_a
                        .func_147297_a(new CPacketPlayerTryUseItemOnBlock(ROOT,
                                EnumFacing.DOWN, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
                clicked = true;
            }
            // Until the click is sent the server lambda is not run, so stages 1 and 3 advance only
            // after a click.
            if (!clicked) {
                return false;
            }
        }
        // get() blocks this client tick until the server has run the lambda, whose boolean becomes
        // the result of this method.
        return client.func_71401_C().func_175586_a(() -> {
            WorldServer level = client.func_71401_C().func_71218_a(0);
            EntityPlayerMP player = (EntityPlayerMP) client.func_71401_C()
                    .func_184103_al().func_181057_v().get(0);
            if (stage == 0) {
                ArmActiveLanding.testObserver =
                        message -> System.out.println("[evmevel][reprolab] arm-endpoint-landing trace "
                                + message);
                ArmEndpointLandingCaps.enable();
                // For the binding at ROOT, requires phase 0, a landing assembly, and a
                // GearTileEntity at the foot cell ROOT.func_177979_c(2) whose loaded controller is
                // this very binding; only then is activeBound set. The long message dumps each of
                // these values.
                ArmActiveLanding.testBound = binding -> {
                    if (binding.func_174877_v().equals(ROOT)) {
                        require(binding.progress() == 0.0D
                                        && binding.isLandingAssembly()
                                        && level.func_175625_s(ROOT.func_177979_c(2))
                                        instanceof GearTileEntity
                                        && ((GearTileEntity) level.func_175625_s(
                                ROOT.func_177979_c(2))).loadedController() == binding,
                                "actual native landing owner binds while still active "
                                        + "phase=" + binding.progress()
                                        + " landing=" + binding.isLandingAssembly()
                                        + " foot=" + level.func_175625_s(ROOT.func_177979_c(2))
                                        + " owner=" + (level.func_175625_s(ROOT.func_177979_c(2))
                                        instanceof GearTileEntity
                                        ? ((GearTileEntity) level.func_175625_s(ROOT.func_177979_c(2))).owner()
                                        : null)
                                        + " controller=" + (level.func_175625_s(ROOT.func_177979_c(2))
                                        instanceof GearTileEntity
                                        ? ((GearTileEntity) level.func_175625_s(ROOT.func_177979_c(2))).loadedController()
                                        : null)
                                        + " bound=" + binding
                                        + " live=" + level.func_175625_s(ROOT)
                                        + " members=" + binding.members());
                        activeBound = true;
                    }
                };
                // Clears every position between ROOT offset by -6 and by +6, so leftovers from
                // earlier runs cannot interfere.
                for (BlockPos scrub : BlockPos.func_177980_a(ROOT.func_177982_a(-6, -6, -6),
                        ROOT.func_177982_a(6, 6, 6))) {
                    level.func_175713_t(scrub);
                    level.func_175698_g(scrub);
                }
                // Server-side mode, flags and slot 0 are what the click stages wait to see
                // mirrored on the client.
                player.func_71033_a(GameType.CREATIVE);
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71071_by.field_70461_c = 0;
                // Support block at ROOT.func_177984_a() for the ordinary supported placement
                // below.
                level.func_180501_a(ROOT.func_177984_a(),
                        Blocks.field_150348_b.func_176223_P(), 2);
                // Exactly two arms, one per placement.
                player.func_184611_a(EnumHand.MAIN_HAND,
                        new ItemStack(GearRegistry.GEAR_SWING_ARM, 2));
                // i = 0 places at ROOT.func_177981_b(1), i = 1 at ROOT.func_177981_b(0), that is
                // ROOT itself, whose tile then serves as the controller; each must return SUCCESS.
                for (int i = 0; i < 2; i++) {
                    require(player.func_184614_ca().func_179546_a(player, level,
                            ROOT.func_177981_b(1 - i),
                            EnumHand.MAIN_HAND, EnumFacing.DOWN, 0.5F, 0.5F, 0.5F)
                            == EnumActionResult.SUCCESS, "ordinary supported arm placement");
                }
                GearTileEntity controller = (GearTileEntity) level.func_175625_s(ROOT);
                // The operator is assigned before rebuild; RotatePayload is then set by reading,
                // editing and writing back the settings.
                controller.operator(player);
                require(controller.rebuild(), "bare column forms");
                NBTTagCompound settings = controller.settings();
                settings.func_74757_a("RotatePayload", true);
                controller.configure(settings);
                // Clearing the hand here matches the held-item condition of the client stage.
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
                // Teleports to ROOT plus (3.5, 2, -2.5), the point the client stage compares
                // against.
                player.field_71135_a.func_147364_a(ROOT.func_177958_n() + 3.5,
                        ROOT.func_177956_o() + 2, ROOT.func_177952_p() - 2.5, 0.0F, 0.0F);
                stage = 1;
                started = ticks;
                return false;
            }

            GearTileEntity controller = (GearTileEntity) level.func_175625_s(ROOT);
            // The click for stage 1 or 3 has gone out; move to the waiting stage and restart its
            // clock.
            if (stage == 1 || stage == 3) {
                stage++;
                started = ticks;
                return false;
            }
            // Every 80 ticks of stage 4 prints kind, operational state, load wait and the
            // transaction diagnostic.
            if (stage == 4 && (ticks - started) % 80 == 0) {
                System.out.println("[evmevel][reprolab] arm-endpoint-landing poll kind="
                        + controller.assembly().kind()
                        + " operational=" + controller.isOperational()
                        + " awaiting=" + WorldActionAuthorization.awaitingLoad(controller)
                        + " " + ArmTransactions.diagnostic(level, ROOT));
            }
            // Stages 2 and 4 each get 400 ticks from their start.
            require(ticks - started < 400,
                    "requested motion completes progress=" + controller.progress()
                            + " target=" + controller.target()
                            + " error=" + controller.error()
                            + " " + ArmTransactions.diagnostic(level, ROOT));
            // While ROOT is locked by a transaction, progress and error are not treated as final.
            if (ArmTransactions.locked(level, ROOT)) {
                return false;
            }
            if (stage == 2) {
                // Stage 2 proceeds only at exactly 0.0.
                if (controller.progress() != 0.0D) {
                    return false;
                }
                // The endpoint for phase 0.0 maps local cell (0, -columnHeight, 0) to a world
                // cell; null means there is no exact grid mapping and fails the run.
                ArmPayload.Endpoint endpoint = ArmPayload.endpoint(controller, 0.0D);
                require(endpoint != null, "activated endpoint has an exact grid mapping");
                placed = endpoint.placed(controller.localCell(0,
                        -controller.assembly().columnHeight(), 0));
                // The Plate needs an empty cell and is placed through the item's placeBlockAt
                // facing UP.
                require(level.func_175623_d(placed), "activated attachment cell is empty");
                require(((ItemBlock) Item.func_150898_a(GearRegistry.LANDING_PLATE))
                        .placeBlockAt(new ItemStack(GearRegistry.LANDING_PLATE), player, level,
                                placed, EnumFacing.UP, 0.5F, 0.5F, 0.5F,
                                GearRegistry.LANDING_PLATE.func_176223_P()),
                        "place native Plate at activated attachment cell");
                // The return motion needs a fresh click, so clicked is cleared.
                stage = 3;
                started = ticks;
                clicked = false;
                return false;
            }
            // Passes early only when the environment variable is exactly "true" and the error
            // holds the refusal text, after checking the Plate still sits at placed.
            if (controller.error().contains("cannot rotate back")
                    && "true".equals(System.getenv("VANDOR_ARMS_210_EXPECT_ENDPOINT_REFUSAL"))) {
                require(level.func_180495_p(placed).func_177230_c()
                                == GearRegistry.LANDING_PLATE,
                        "refused baseline preserves the Plate");
                System.out.println("[evmevel][reprolab] arm-endpoint-landing BASELINE-REFUSAL "
                        + "reproduced exact-grid Plate preserved error=" + controller.error());
                System.out.println("[evmevel][reprolab] utility26-focused PASS "
                        + "arms-210-endpoint-baseline");
                return true;
            }
            // Otherwise waits for progress exactly 1.0, the end of the return motion.
            if (controller.progress() != 1.0D) {
                return false;
            }
            // After reversal the Plate must be at the foot cell ROOT.func_177979_c(2).
            require(level.func_180495_p(ROOT.func_177979_c(2)).func_177230_c()
                            == GearRegistry.LANDING_PLATE,
                    "attached Plate follows reversal to native source endpoint");
            GearTileEntity landing = (GearTileEntity) level.func_175625_s(ROOT.func_177979_c(2));
            // Also requires the hook to have fired, no payload, a foot tile bound to this
            // controller with the same mount direction, and Representation 22 under ForgeCaps and
            // ArmEndpointLandingCaps.KEY in the compound from func_189515_b.
            require(activeBound && controller.isLandingAssembly()
                            && controller.payload() == null
                            && landing.loadedController() == controller
                            && landing.mountDirection() == controller.mountDirection()
                            && landing.func_189515_b(new NBTTagCompound())
                            .func_74775_l("ForgeCaps")
                            .func_74775_l(ArmEndpointLandingCaps.KEY.toString())
                            .func_74762_e("Representation") == 22,
                    "restored Plate retains exact physical frame and native capability representation");
            // Hooks are cleared on success so later code does not call them.
            ArmActiveLanding.testBound = null;
            ArmActiveLanding.testObserver = null;
            System.out.println("[evmevel][reprolab] arm-endpoint-landing PASS aligned activated Plate "
                    + "actual native landing binding active/rest real journals");
            System.out.println("[evmevel][reprolab] utility26-focused PASS arms-210-endpoint");
            return true;
        }).get();
    }
}
