/*
 * Drives a tick-by-tick live test of gear arms in the integrated-server world. It either hands
 * each tick to one of several alternative check suites chosen by boolean system properties, or
 * runs its own 38 fixtures. Each fixture walks a stage machine kept in static fields. The server
 * builds the arm and payload, the client waits to see them and sends a real use-on-block packet,
 * and the server waits for retraction. A second click reverses it, a Configurizer click opens the
 * configuration container, and finally the payload and arm are mined. Server work is queued on the
 * server's main thread and the caller waits on its future, so stages alternate between threads.
 */
package com.evmevel.gear;

import com.evmevel.client.ArmPlacementLiveChecks;
import com.evmevel.client.GuiModularGear;
import com.evmevel.client.LandingAnglesLiveChecks;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.LandingAngleVehicleLiveChecks;
import com.evmevel.vehicle.MekanismTankLiveChecks;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ArmLiveRuntimeChecks {
    /**
     * Order matters for block(): fixtures 0-5 use index 0, 6-11 index 1, 12-17 index 2, 18-23
     * index 3, fixture 24 index 0 and fixture 25 index 2.
     */
    private static final GearBlock[] BLOCKS = {
        GearRegistry.GEAR_EXTENDER, GearRegistry.LARGE_GEAR_EXTENDER,
        GearRegistry.GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_SWING_ARM
    };
    /**
     * Counts calls that reach the fixture path, including the 80-tick warm-up; every timeout is
     * measured as ticks minus started.
     */
    private static int ticks;
    /**
     * Stages run in the order 0, 1, 2, 6, 3, 4, 5 and then the final server block, which resets to
     * 0 for the next fixture.
     */
    private static int stage;
    /**
     * Set when stages 1, 2, 6, 3 and 4 begin; it is not reset on the move from 4 to 5, so the
     * later stages share one budget.
     */
    private static int started;
    /**
     * Starting fixture comes from the evmevel.armLiveStart property (default 0). A start of 38
     * or more skips straight to the replacement and mining path in tick.
     */
    private static int fixture = Integer.getInteger("evmevel.armLiveStart", 0);
    private static boolean savedDone, followupDone, replacementDone;

    /**
     * Fixtures sit 32 blocks apart along x at height 100, so their cleared cubes of ±5 never
     * overlap; fixture 3 roots at x = 111.
     */
    private static BlockPos root() {
        return new BlockPos(15 + fixture * 32, 100, 0);
    }

    // Fixtures 0-23 and 26-37 cycle through all six faces; 24 and 25 are the chest cases facing east.
    private static EnumFacing face() {
        // Example: fixture 29 gives FACES[3], SOUTH; fixture 7 gives FACES[1], DOWN.
        return fixture >= 26 ? FACES[(fixture - 26) % 6]
            : fixture < 24 ? FACES[fixture % 6] : EnumFacing.EAST;
    }

    private static GearBlock block() {
        // Fixtures 26-31 map to index 0 and 32-37 to index 1, so the surroundings cases only
        // exercise the two extenders.
        return fixture >= 26 ? BLOCKS[(fixture - 26) / 6]
            : fixture < 24 ? BLOCKS[fixture / 6] : BLOCKS[(fixture - 24) * 2];
    }

    private static Block payloadBlock() {
        // The chest fixtures carry an inventory so item retention can be checked; every other
        // fixture moves plain stone.
        return fixture == 24 || fixture == 25 ? Blocks.field_150486_ae : Blocks.field_150348_b;
    }

    // Cobblestone cells around the payload and beside the arm that must not be dragged along.
    private static Set<BlockPos> surroundings() {
        Set<BlockPos> cells = new LinkedHashSet<>();
        // Below fixture 26 the set is empty, which makes surroundingsIntact a no-op for those
        // fixtures.
        if (fixture < 26) return cells;
        BlockPos source = root().func_177967_a(face(), 2);
        // Builds a 3 by 4 local grid around the payload, minus the payload cell itself, giving 11
        // cells, each mapped to world space by ArmOrientation.vector for the current face.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 2; z++) {
            if (x != 0 || z != 0) cells.add(source.func_177971_a(ArmOrientation.vector(face(), new BlockPos(x, 0, z))));
        }
        // Adds one cell beside each of the two arm blocks at local x = 1, so the set holds 13
        // cells unless the mapped offsets coincide.
        for (int depth = 0; depth < 2; depth++) {
            cells.add(root().func_177967_a(face(), depth).func_177971_a(ArmOrientation.vector(face(), new BlockPos(1, 0, 0))));
        }
        return cells;
    }

    private static void surroundingsIntact(WorldServer world) {
        // Every cell must still be cobblestone and must not be held by an ArmTransactions lock.
        for (BlockPos at : surroundings()) require(world.func_180495_p(at).func_177230_c() == Blocks.field_150347_e
            && !ArmTransactions.locked(world, at), "surrounding structure stays in place and unlocked at " + at);
    }

    private static final EnumFacing[] FACES = {
        EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST
    };

    /**
     * Aborts the run with the current fixture, face, stage and tick in the message, so a failure
     * names its exact case.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("arm-live fixture=" + fixture + " face=" + face()
                + " stage=" + stage + " tick=" + ticks + ": " + why);
        }
    }

    /**
     * The first property found true wins, so only one alternative suite runs even if several are
     * set.
     */
    public static boolean tick(Minecraft mc) throws Exception {
        if (Boolean.getBoolean("evmevel.armForeignOnly")) return ArmForeignLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armLandingTaxiOnly")) return LandingAngleVehicleLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armLandingAnglesOnly")) return LandingAnglesLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armCoreOnly")) return ArmCoreLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armStartOnly")) return GearStartLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armPushOnly")) return GearPushLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armImprovementsOnly")) return ArmImprovementsLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armWallOnly")) return ArmWallRuntimeChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.mekanismTankOnly")) return MekanismTankLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armPlacementOnly")) return ArmPlacementLiveChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armRiderOnly")) return ArmRiderRuntimeChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armJoinedOnly")) return JoinedArmRuntimeChecks.tick(mc);
        if (Boolean.getBoolean("evmevel.armMiningOnly")) return ArmPayloadMiningRuntimeChecks.tick(mc);
        // Past the last fixture, an optional replacement run happens when
        // evmevel.armSecondFixture is non-empty. replacementDone takes that run's result, so a
        // false result repeats it next tick.
        if (fixture >= 38) {
            String second = System.getProperty("evmevel.armSecondFixture", "");
            if (!replacementDone && !second.isEmpty()) {
                replacementDone = mc.func_71401_C().func_175586_a(() ->
                    ArmReplacementRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                        (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0), second)).get();
                return false;
            }
            // Once the replacement run has succeeded, or if none was requested, every later tick
            // goes to the mining checks.
            return ArmPayloadMiningRuntimeChecks.tick(mc);
        }
        // Closes any client screen while the fixture is built and synced, so a leftover dialog
        // cannot swallow the click.
        if (stage == 0 || stage == 1) mc.func_147108_a(null);
        // Gives the world 80 calls to settle before any check runs.
        if (++ticks < 80) return false;
        // The follow-up checks run once before the first fixture reached and are not repeated per
        // fixture.
        if (!followupDone) {
            mc.func_71401_C().func_175586_a(() -> {
                ArmFollowupRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                    (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                return null;
            }).get();
            followupDone = true;
            return false;
        }
        String saved = System.getProperty("evmevel.armSavedFixture", "");
        // As with the replacement run, a false result leaves savedDone unset and the saved check
        // retries next tick.
        if (!savedDone && !saved.isEmpty()) {
            savedDone = mc.func_71401_C().func_175586_a(() ->
                ArmSavedRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                    (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0), saved)).get();
            return false;
        }
        // The arm occupies root and the next block along face, so the payload sits two blocks out
        // at source.
        BlockPos root = root(), source = root.func_177967_a(face(), 2);
        if (stage == 0) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP p = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                // Creative mode with flight lets the player hover at the fixture; stage 1 waits
                // for the client to see this mode.
                p.func_71033_a(GameType.CREATIVE); p.field_71075_bZ.field_75100_b = true; p.func_71016_p();
                p.field_71071_by.field_70461_c = 0;
                // Places the player 2.5 blocks into the fixture at height 100, where stage 1
                // checks the client position against the same point.
                p.field_71135_a.func_147364_a(root.func_177958_n() + 2.5, 100, 2.5, 135, 0);
                // Clear the fixture area, leaving a stone backing layer one block behind the arm root.
                for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-5, -5, -5), root.func_177982_a(5, 5, 5))) {
                    BlockPos d = at.func_177973_b(root);
                    // Depth is the offset projected on the face direction; with face UP, a cell at
                    // y = 99 has depth -1 and becomes stone.
                    int depth = d.func_177958_n() * face().func_82601_c() + d.func_177956_o() * face().func_96559_d()
                        + d.func_177952_p() * face().func_82599_e();
                    w.func_180501_a(at, depth == -1 ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                }
                // Two blocks are placed by item use: clicking the backing stone puts one at root,
                // then clicking root puts one ahead of it.
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
                for (BlockPos support : new BlockPos[] { root.func_177972_a(face().func_176734_d()), root }) {
                    require(p.func_184614_ca().func_179546_a(p, w, support, EnumHand.MAIN_HAND, face(), 0.5F, 0.5F, 0.5F)
                        == EnumActionResult.SUCCESS, "ordinary arm placement");
                }
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(payloadBlock()));
                // Clicking the front of the second arm block places the payload at source, the
                // cell stage 1 watches for.
                require(p.func_184614_ca().func_179546_a(p, w, root.func_177972_a(face()), EnumHand.MAIN_HAND, face(), 0.5F, 0.5F, 0.5F)
                    == EnumActionResult.SUCCESS, "ordinary payload placement");
                if (fixture == 24 || fixture == 25) {
                    ((IInventory) w.func_175625_s(source)).func_70299_a(0,
                        new ItemStack(Items.field_151045_i, 37));
                }
                // Cobblestone goes in after the payload, so it fills the grid around source
                // without replacing it.
                for (BlockPos at : surroundings()) w.func_180501_a(at, Blocks.field_150347_e.func_176223_P(), 2);
                // The empty hand is pushed to the client, which stage 1 requires before clicking.
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a); p.field_71069_bz.func_75142_b();
                return null;
            }).get();
            stage = 1; started = ticks; return false;
        }
        if (stage == 1) {
            require(ticks - started < 200, "client fixture sync mode=" + mc.field_71442_b.func_178889_l()
                + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca()
                + " pos=" + mc.field_71439_g.func_180425_c());
            // Wait until the client has caught up with the server-side fixture before clicking.
            if (mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                || mc.field_71439_g.field_71071_by.field_70461_c != 0 || !mc.field_71439_g.func_184614_ca().func_190926_b()
                || mc.field_71439_g.func_70092_e(root.func_177958_n() + 2.5, 100, 2.5) > 1
                || mc.field_71441_e.func_180495_p(source).func_177230_c() != payloadBlock()) return false;
            // Even fixtures click root and odd ones the second arm block, so both halves of the
            // two-block arm are shown to take the click.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                fixture % 2 == 0 ? root : root.func_177972_a(face()), face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            stage = 2; started = ticks; return false;
        }
        if (stage == 4) {
            require(ticks - started < 200, "Configurizer opens after completed motion; held="
                + mc.field_71439_g.func_184614_ca());
            // Waits for the Configurizer given on the server in stage 3 to reach the client.
            if (mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER) return false;
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                root, face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            stage = 5; return false;
        }
        if (stage == 5) {
            require(ticks - started < 200, "client receives arm configuration dialog");
            // Once the dialog is open, stage 5 matches no later client branch and falls through to
            // the final server block.
            if (!(mc.field_71462_r instanceof GuiModularGear)) return false;
        }
        if (stage == 6) {
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                root, face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            // The second click asks the arm to reverse; stage 3 then waits for the payload to
            // return.
            stage = 3; started = ticks; return false;
        }
        // The server callable's boolean becomes tick's result; each path inside returns false.
        return mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            GearTileEntity arm = (GearTileEntity) w.func_175625_s(root);
            EntityPlayerMP p = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            require(arm != null, "root survives");
            if (stage == 2) {
                // Allows ten ticks for the click to register before judging the arm's state.
                if (ticks - started < 10) return false;
                require(!arm.target(), "single click must retain retract request while journal is pending; progress="
                    + arm.progress() + " error=" + arm.error());
                require(ticks - started < 240, "retraction completes: " + arm.error());
                // Extenders also wait until their payload is materialized before the move counts
                // as finished.
                if (arm.progress() != 0 || ArmTransactions.locked(w, root)
                    || (block().kind() == GearBlock.Kind.EXTENDER
                    && (arm.payload() == null || !arm.payload().materialized()))) return false;
                require(w.func_175623_d(source) && arm.payload() != null, "payload travels with arm exactly once");
                if (fixture >= 26) {
                    require(arm.payload().blocks.cells.size() == 1, "unjoined extender captures only its tip block");
                    surroundingsIntact(w);
                    // Writes the tile to NBT and reads it back, then restores operator and load
                    // state, to prove the captured payload survives a reload.
                    NBTTagCompound persisted = arm.func_189515_b(new NBTTagCompound());
                    arm.func_145839_a(persisted);
                    arm.operator(p);
                    arm.onLoad();
                    require(arm.payload() != null && arm.payload().blocks.cells.size() == 1,
                        "saved retracted payload survives tile reload");
                }
                if (block().kind() == GearBlock.Kind.EXTENDER) {
                    require(arm.payload().materialized(), "aligned retracted payload becomes a normal block");
                }
                // Aims at the centre of the first collision box and casts from four blocks out
                // along the face, then from four blocks to the side.
                AxisAlignedBB box = arm.collisionBoxes().get(0);
                Vec3d aim = new Vec3d(
                    (box.field_72340_a + box.field_72336_d) / 2, (box.field_72338_b + box.field_72337_e) / 2,
                    (box.field_72339_c + box.field_72334_f) / 2);
                Vec3d endOn = aim.func_178787_e(new Vec3d(face().func_176730_m())
                    .func_186678_a(4));
                RayTraceResult nativeHit = w.func_147447_a(endOn, aim, false, true, false);
                // The end-on ray passes if the arm itself is traced, or if a materialized
                // payload's placed cell is the nearer native hit.
                require(GearInteractions.trace(w, endOn, aim) != null
                    || (arm.payload().materialized() && nativeHit != null
                    && arm.payload().placedCells(arm).contains(nativeHit.func_178782_a())),
                    "end-on ray selects the arm or its nearer native payload");
                require(GearInteractions.trace(w, aim.func_178787_e(ArmOrientation.vector(face(), -4.0, 0.0, 0.0)), aim) != null,
                    "exposed side of retracted arm remains selectable");
                if (fixture == 24 || fixture == 25) {
                    // The captured chest is read through the payload's own view at its local
                    // origin, not from the world.
                    IInventory inventory = (IInventory) arm.payload().view(arm).func_175625_s(BlockPos.field_177992_a);
                    require(inventory.func_70301_a(0).func_190916_E() == 37, "captured chest retains 37 diamonds");
                }
                // Hands off to the client for the second click.
                stage = 6; started = ticks;
                return false;
            }
            else if (stage == 3) {
                require(ticks - started < 240, "reverse and journal retirement complete: " + arm.error());
                // Reversal finishes only at progress 1 with both the root and source unlocked.
                if (arm.progress() != 1 || ArmTransactions.locked(w, root)
                    || ArmTransactions.locked(w, source)) return false;
                require(w.func_180495_p(source).func_177230_c() == payloadBlock(), "reverse restores payload");
                surroundingsIntact(w);
                if (fixture == 24 || fixture == 25) {
                    require(((IInventory) w.func_175625_s(source)).func_70301_a(0).func_190916_E() == 37,
                        "restored chest owns 37 diamonds once");
                }
                // The Configurizer is given here so stage 4 can click with it once the client sees
                // it.
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71069_bz.func_75142_b(); stage = 4; started = ticks; return false;
            }
            // started still holds the tick when stage 3 ended, so stages 4, 5 and this wait share
            // one 200-tick budget.
            require(ticks - started < 200, "server opens arm configuration after motion");
            if (!(p.field_71070_bA instanceof ContainerModularGear)) return false;
            // Closes the container and empties the hand, so the harvests below use a bare hand.
            p.func_71053_j(); p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Each harvest must both succeed and leave air, proving nothing stays locked or
            // rebuilt after the motion.
            require(p.field_71134_c.func_180237_b(source) && w.func_175623_d(source),
                "payload can be mined after movement");
            require(p.field_71134_c.func_180237_b(root) && w.func_175623_d(root),
                "arm can be dismantled after movement");
            System.out.println("[evmevel] arm-live case PASS fixture=" + fixture
                + " block=" + block().getRegistryName() + " face=" + face());
            // Resetting stage to 0 starts the next fixture on the following tick; at 38 the
            // replacement and mining path takes over.
            fixture++; stage = 0; started = ticks;
            if (fixture < 38) return false;
            System.out.println("[evmevel] arm-live PASS cases=38 real click mounted stacks six axes regular/Large"
                + " extender/rotating payload reversal Configurizer mining real ticks disk journals unlocked"
                + " chest inventories; twelve unjoined 3x4 surroundings retained tile reloads");
            return false;
        }).get();
    }

    private ArmLiveRuntimeChecks() {}
}
