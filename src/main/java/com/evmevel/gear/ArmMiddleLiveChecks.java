/*
 * Runs a client-side test loop, advancing once per call to tick. The loop builds middle-hinge
 * swing arms on the integrated server, clicks them through a real use-item packet, and checks the
 * payload after each move and after a save and reload. The fixture index encodes mount, arm size,
 * joining and payload rotation. stage tracks progress within one fixture: setup at 0, then two
 * click-and-wait pairs (1 then 2, 3 then 4), before the next fixture starts. The static counters
 * are shared between the client half of tick and the server task it schedules, and tick returns
 * true once the last fixture has passed.
 */
package com.evmevel.gear;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client/server interaction lab for ordinary supported middle-hinge arms. */
@SideOnly(Side.CLIENT)
public final class ArmMiddleLiveChecks {
    /**
     * Centre of the test site; each stage-0 build wipes the cube from -8 to +8 around it.
     */
    private static final BlockPos ROOT = new BlockPos(1180, 150, 40);
    /**
     * Fixture to begin with, read from a system property so a run can resume part-way; the pass
     * line counts only the fixtures from here on.
     */
    private static final int FIRST = Integer.getInteger("evmevel.armDoubleStart", 0);
    private static int fixture = FIRST;
    private static int stage;
    /**
     * ticks counts calls to tick, and started holds its value when the current stage began, so the
     * 300 and 450 tick limits are measured per stage.
     */
    private static int ticks;
    private static int started;
    /**
     * Set once the click packet has been sent for stage 1 or 3; the server half only advances
     * those stages after it is set.
     */
    private static boolean clicked;
    /**
     * Makes ArmCopifierChecks run once, on the first server pass.
     */
    private static boolean copifier;
    private static final boolean DOUBLE_ONLY = Boolean.getBoolean("evmevel.armDoubleOnly");

    /**
     * Strips the mount part of the fixture (six mounts in double-only mode, two otherwise),
     * leaving 0..7, whose bits pick size (bit 0), rotation (bit 1) and joining (bit 2). For
     * example, fixture 13 outside double-only mode gives 6: a regular arm, rotating, joined,
     * mounted EAST.
     */
    private static int variants() {
        return fixture / (DOUBLE_ONLY ? 6 : 2);
    }

    private static boolean joined() {
        return variants() / 4 == 1;
    }

    private static boolean rotates() {
        return variants() / 2 % 2 == 1;
    }

    /**
     * Double-only mode cycles through all six facings; otherwise even fixtures mount DOWN and odd
     * ones EAST.
     */
    private static EnumFacing mount() {
        return DOUBLE_ONLY
                ? EnumFacing.values()[fixture % 6]
                : fixture % 2 == 0 ? EnumFacing.DOWN : EnumFacing.EAST;
    }

    private static GearBlock block() {
        return variants() % 2 == 0 ? GearRegistry.GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_SWING_ARM;
    }

    /**
     * Maps a local offset through the mount frame and adds it to ROOT; on a WEST mount, x is
     * negated first.
     */
    private static BlockPos at(int x, int y, int z) {
        return ROOT.func_177971_a(ArmOrientation.vector(mount(),
                new BlockPos(mount() == EnumFacing.WEST ? -x : x, y, z)));
    }

    private static void require(boolean ok, String detail) {
        if (!ok) {
            throw new IllegalStateException("arm-middle fixture=" + fixture
                    + " stage=" + stage + " tick=" + ticks + ": " + detail);
        }
    }

    /**
     * Returns true only after the final fixture passes; the total is 48 in double-only mode (6
     * mounts times 8 variants) and 16 otherwise (2 times 8).
     */
    public static boolean tick(Minecraft mc) throws Exception {
        if (fixture >= (DOUBLE_ONLY ? 48 : 16)) {
            System.out.println("[evmevel][reprolab] arm-middle PASS cases="
                    + ((DOUBLE_ONLY ? 48 : 16) - FIRST)
                    + " start=" + FIRST
                    + " supported ordinary placement actual-click real-async-journals "
                    + "regular/Large independent/joined upright/sideways rotate/level reload "
                    + "reverse native mining");
            return true;
        }
        ticks++;
        mc.func_147108_a(null);
        if (stage == 1 || stage == 3) {
            // Click stages fail after 300 ticks, reporting the client's game mode, slot, held
            // stack and the server sync status.
            require(ticks - started < 300, "client synchronization mode="
                    + mc.field_71442_b.func_178889_l() + " slot="
                    + mc.field_71439_g.field_71071_by.field_70461_c + " held="
                    + mc.field_71439_g.func_184614_ca() + " server="
                    + ArmInteractionSync.status());
            TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
            // The click is sent once, and only after all of these hold: the client sees the
            // configured arm at ROOT with the expected mount; the player is in creative on slot 0
            // with an empty hand; the player stands where the server teleported them (odd fixtures
            // sit 0.25 further in x); and the sync layer acknowledges.
            if (!clicked && raw instanceof GearTileEntity
                    && ((GearTileEntity) raw).middleHinge()
                    && ((GearTileEntity) raw).mountDirection() == mount()
                    && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                    && mc.field_71439_g.field_71071_by.field_70461_c == 0
                    && mc.field_71439_g.func_184614_ca().func_190926_b()
                    && mc.field_71439_g.func_70092_e(ROOT.func_177958_n() + 3.5 + (fixture & 1) * 0.25,
                    ROOT.func_177956_o() + 2, ROOT.func_177952_p() - 2.5) < 0.0001D
                    && ArmInteractionSync.acknowledged(mc)) {
                // Sending the packet exercises the real client-to-server path rather than calling
                // the server directly.
                mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                        ROOT, mount(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
                clicked = true;
            }
            // Until the click is sent, the server task is skipped for this tick.
            if (!clicked) {
                return false;
            }
        }
        // The fixture itself runs on the integrated server thread.
        return mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP actor = mc.func_71401_C()
                    .func_184103_al().func_181057_v().get(0);
            if (!copifier) {
                ArmCopifierChecks.run(world, actor);
                copifier = true;
            }
            // Stage 0 clears the site, sets the player up, and builds one column, or two at x 0
            // and 2 when joined; each column is a support block at y 1 and two arm blocks placed
            // from y 1 down to y 0.
            if (stage == 0) {
                for (BlockPos cell : BlockPos.func_177980_a(
                        ROOT.func_177982_a(-8, -8, -8), ROOT.func_177982_a(8, 8, 8))) {
                    world.func_175713_t(cell);
                    world.func_175698_g(cell);
                }
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                actor.field_71071_by.field_70461_c = 0;
                for (int x : new int[]{0, 2}) {
                    if (x == 2 && !joined()) {
                        continue;
                    }
                    world.func_180501_a(at(x, 1, 0), Blocks.field_150348_b.func_176223_P(), 2);
                    actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
                    for (int y = 1; y >= 0; y--) {
                        require(actor.func_184614_ca().func_179546_a(actor, world,
                                at(x, y, 0), EnumHand.MAIN_HAND, mount(),
                                0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                                "ordinary supported column placement");
                    }
                    GearTileEntity arm = (GearTileEntity) world.func_175625_s(at(x, 0, 0));
                    arm.operator(actor);
                    require(arm.rebuild(), "column forms " + arm.error());
                    NBTTagCompound settings = arm.settings();
                    settings.func_74757_a("MiddleHinge", true);
                    settings.func_74768_a("HingeMode", 2);
                    // Double-only mode also cycles the kink direction through 0..3 along with the
                    // variant.
                    settings.func_74768_a("KinkDirection",
                            DOUBLE_ONLY ? variants() % 4 : 0);
                    settings.func_74768_a("Direction", 0);
                    settings.func_74757_a("RotatePayload", rotates());
                    settings.func_74757_a("JoinArms", joined());
                    settings.func_74768_a("JoinRange", 3);
                    arm.configure(settings);
                }
                // Payload blocks go two below each column and, when joined, also at x 1 between
                // them, giving the 3 cells checked later instead of 1.
                for (int x = 0; x <= (joined() ? 2 : 0); x++) {
                    world.func_180501_a(at(x, -2, 0),
                            Blocks.field_150407_cf.func_176223_P(), 2);
                }
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
                require(arm.rebuild(), "joined topology forms " + arm.error());
                // The rebuild from ROOT must find both columns when joined, and one otherwise.
                require(arm.columns().size() == (joined() ? 2 : 1), "expected support count");
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.field_71069_bz.func_75142_b();
                // This teleport point matches the distance test on the client, which is what lets
                // the stage-1 click go ahead.
                actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 3.5 + (fixture & 1) * 0.25,
                        ROOT.func_177956_o() + 2, ROOT.func_177952_p() - 2.5, 0, 0);
                stage = 1;
                started = ticks;
                clicked = false;
                return false;
            }
            // Every later pass resolves the loaded controller at ROOT and requires it to keep its
            // middle hinge.
            GearTileEntity arm = ((GearTileEntity) world.func_175625_s(ROOT)).loadedController();
            require(arm != null && arm.middleHinge(), "middle hinge survives loaded owner");
            // Click stages advance once the client has sent its packet, and the stage timer
            // restarts.
            if (stage == 1 || stage == 3) {
                if (!clicked) {
                    return false;
                }
                stage++;
                started = ticks;
                return false;
            }
            // Motion stages fail after 450 ticks; while a transaction lock or block is reported,
            // the check just waits.
            require(ticks - started < 450, "motion or journal completes progress="
                    + arm.progress() + " target=" + arm.target() + " error=" + arm.error());
            if (ArmTransactions.locked(world, ROOT) || ArmTransactions.blocked(arm)) {
                return false;
            }
            // After the first click, waits for progress 0 and checks that the payload owns exactly
            // 3 cells when joined or 1 otherwise. It then round-trips the arm through its saved
            // NBT to confirm the hinge persists before asking for the second click.
            if (stage == 2) {
                if (arm.progress() != 0) {
                    return false;
                }
                require(arm.payload() != null && arm.payload().blocks.cells.size()
                        == (joined() ? 3 : 1), "exact attachment ownership at active endpoint");
                NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
                arm.func_145839_a(saved);
                arm.operator(actor);
                arm.onLoad();
                require(arm.middleHinge(), "saved hinge survives active reload");
                stage = 3;
                started = ticks;
                clicked = false;
                return false;
            }
            // After the second click, waits for progress 1, then requires every payload block back
            // in place and the first one breakable by the player, leaving that spot empty.
            if (arm.progress() != 1) {
                return false;
            }
            for (int x = 0; x <= (joined() ? 2 : 0); x++) {
                require(world.func_180495_p(at(x, -2, 0)).func_177230_c() == Blocks.field_150407_cf,
                        "reversal restores native source payload");
            }
            require(actor.field_71134_c.func_180237_b(at(0, -2, 0))
                    && world.func_175623_d(at(0, -2, 0)), "restored payload remains normally mineable");
            System.out.println("[evmevel][reprolab] arm-middle case PASS fixture=" + fixture
                    + " mount=" + mount() + " size=" + block().sizeClass()
                    + " joined=" + joined() + " rotates=" + rotates());
            // Moves on to the next fixture and resets the per-stage state.
            fixture++;
            stage = 0;
            started = ticks;
            clicked = false;
            return false;
        }).get();
    }

    private ArmMiddleLiveChecks() {}
}
