/*
 * Drives a client-side live test, one call per tick, that builds sixteen arm fixtures in the
 * integrated server world and runs each one through real click packets. Work on the server world
 * runs inside scheduled main-thread tasks, and tick waits on their futures. Client-side sync waits
 * and packet sends run directly in tick. Static fields carry progress between calls: fixture picks
 * the layout, stage steps through build, click and verify phases, and ticks with started times
 * each phase. The earlier activation checks must pass and 60 ticks must elapse before any fixture
 * work, and the runtime matrices run once before fixture 0.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.client.GearActivationLiveChecks;
import com.evmevel.client.Mechanism27RuntimeChecks;

import java.io.File;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Normal-path proof for arm improvements. */
@SideOnly(Side.CLIENT)
public final class ArmImprovementsLiveChecks {
    /**
     * Indexed directly by fixture, so it needs one entry for each fixture 0 through 15. Fixtures
     * 0-3 and 12-15 cycle the four horizontal directions, and the joined fixtures 8-11 all face
     * UP.
     */
    private static final EnumFacing[] FACES = {
        EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.UP, EnumFacing.EAST,
        EnumFacing.UP, EnumFacing.EAST, EnumFacing.UP, EnumFacing.UP, EnumFacing.UP, EnumFacing.UP,
        EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST
    };

    /**
     * Current fixture index; once it reaches 16, the next tick takes the summary branch.
     */
    private static int fixture;
    /**
     * Phase within a fixture: 0 builds, odd stages wait for client sync and click the root, and
     * even stages 2 through 8 verify on the server.
     */
    private static int stage;
    /**
     * Counts every tick call after the activation checks have passed.
     */
    private static int ticks;
    /**
     * Tick at which the current stage began. Client waits fail after 240 ticks and server waits
     * after 400.
     */
    private static int started;
    private static boolean matricesDone;
    /**
     * Set when stage 6 mined and re-added Surface while the payload was materialized; stage 8 then
     * expects the added cell at corner instead of third.
     */
    private static boolean activeEdited;

    /**
     * Fixtures 8-11 link several support columns into one assembly.
     */
    private static boolean joined() { return fixture >= 8 && fixture < 12; }
    /**
     * Expected payload cell count: 1 stone for push fixtures, 25 for the joined 5x5 Surface layer,
     * and otherwise 2 for the source and across pair.
     */
    private static int payloadCount() { return push() ? 1 : joined() ? 25 : 2; }
    /**
     * Fixtures 0-3 and 12-15 push stone against an iron obstacle; the rest carry Surface.
     */
    private static boolean push() { return fixture < 4 || fixture >= 12; }
    private static EnumFacing face() { return FACES[fixture]; }
    /**
     * Fixtures sit 24 blocks apart along x, so one fixture's cleared cube never overlaps
     * another's; for example, fixture 5 roots at (136, 104, 32).
     */
    private static BlockPos root() { return new BlockPos(16 + fixture * 24, 104, 32); }
    /**
     * Push fixtures 0-3 use the large extender and 12-15 the small one. Fixtures 4-11 cycle
     * extender, large extender, swing arm and large swing arm by (fixture - 4) % 4, so fixture 10
     * gets the swing arm.
     */
    private static GearBlock block() {
        return push()
            ? (fixture >= 12 ? GearRegistry.GEAR_EXTENDER : GearRegistry.LARGE_GEAR_EXTENDER)
            : new GearBlock[] {GearRegistry.GEAR_EXTENDER, GearRegistry.LARGE_GEAR_EXTENDER,
            GearRegistry.GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_SWING_ARM}[(fixture - 4) % 4];
    }
    private static Block payload() {
        return push() ? Blocks.field_150348_b : Block.func_149684_b("evmevel:turntable_surface");
    }

    /**
     * The message carries fixture, stage and tick, so a failed check shows the phase it came from.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("arm-improvements fixture=" + fixture
            + " stage=" + stage + " tick=" + ticks + ": " + message);
    }

    /**
     * Rotates a local x/z offset into world space for the current facing and returns the face
     * pointing that way. This face is the clicked face when Surface is added beside an existing
     * cell.
     */
    private static EnumFacing side(int x, int z) {
        BlockPos vector = ArmOrientation.vector(face(), new BlockPos(x, 0, z));
        return EnumFacing.func_176737_a(vector.func_177958_n(), vector.func_177956_o(), vector.func_177952_p());
    }

    /**
     * Maps a construction cell to where it currently sits in the world. It subtracts the arm
     * position and payload offset, transforms the cell centre at parameter 0.0, adds the arm
     * position back and floors the result to a block.
     */
    private static BlockPos placed(GearTileEntity arm, BlockPos construction) {
        BlockPos local = construction.func_177973_b(arm.func_174877_v()).func_177973_b(arm.payload().offset);
        return new BlockPos(arm.payload().transform(arm, 0.0, local.func_177958_n() + 0.5,
            local.func_177956_o() + 0.5, local.func_177952_p() + 0.5).func_178787_e(new Vec3d(arm.func_174877_v())));
    }

    /**
     * First player in the integrated server's list; with one player connected, that is the local
     * player.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /** @return true once the runtime matrices and every fixture have passed. */
    public static boolean tick(Minecraft mc) throws Exception {
        // Until the activation checks finish, this returns false without counting ticks.
        if (!GearActivationLiveChecks.tick(mc)) return false;
        if (++ticks < 60) return false;
        if (!matricesDone) {
            // Runs the matrices on the server thread and blocks on the future, so an exception
            // there surfaces from tick.
            mc.func_71401_C().func_175586_a(() -> {
                Mechanism27RuntimeChecks.server(actor(mc).func_71121_q(), actor(mc));
                return null;
            }).get();
            matricesDone = true;
            return false;
        }
        // After the last fixture, runs the client matrices against the directory named by the
        // evmevel.reprolab property, prints the summary and reports completion.
        if (fixture >= 16) {
            Mechanism27RuntimeChecks.client(mc,
                new File(System.getProperty("evmevel.reprolab")));
            System.out.println("[evmevel][reprolab] arm-improvements PASS "
                + "exhaustive-mechanism-matrices analog-ramp stationary-doors tank-storage-cache "
                + "rendered-tanks tabs angle four-horizontal-push-return-original "
                + "Surface-layer-real-async-journals reload reversal mining");
            return true;
        }
        final BlockPos root = root();
        // source is two blocks out from root along the facing, where the payload sits above the
        // two-block arm stack; across is one local +x step from source.
        final BlockPos source = root.func_177967_a(face(), 2);
        final BlockPos across = source.func_177971_a(ArmOrientation.vector(face(), new BlockPos(1, 0, 0)));
        if (stage == 0) {
            mc.func_147108_a(null);
            mc.func_71401_C().func_175586_a(() -> {
                final EntityPlayerMP p = actor(mc);
                final WorldServer world = p.func_71121_q();
                // Creative mode, slot 0 and the empty hand set here are the state that the odd
                // stages wait to see mirrored on the client.
                p.func_71033_a(GameType.CREATIVE);
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_71071_by.field_70461_c = 0;
                // Clears an 11x11x11 cube around root and lays stone on the plane one step behind
                // root. depth is the offset's dot product with the facing, so for UP only the
                // layer at y = 103 becomes stone.
                for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-5, -5, -5),
                        root.func_177982_a(5, 5, 5))) {
                    BlockPos d = at.func_177973_b(root);
                    int depth = d.func_177958_n() * face().func_82601_c()
                        + d.func_177956_o() * face().func_96559_d()
                        + d.func_177952_p() * face().func_82599_e();
                    world.func_180501_a(at, depth == -1
                        ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                }
                // Joined fixtures put the player at -2.5 on x and z, outside a grid that grows
                // toward +x and +z; other fixtures use +3.5. The odd stages compare the client
                // position to this same point.
                p.field_71135_a.func_147364_a(root.func_177958_n() + (joined() ? -2.5 : 3.5),
                    root.func_177956_o() + 2, root.func_177952_p() + (joined() ? -2.5 : 3.5),
                    135.0F, 0.0F);
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
                // Using the item on the stone behind root places the first arm at root, and using
                // it on root places the second arm one block further along the facing.
                for (BlockPos support : new BlockPos[] {root.func_177972_a(face().func_176734_d()), root}) {
                    require(p.func_184614_ca().func_179546_a(p, world, support,
                            EnumHand.MAIN_HAND, face(), 0.5F, 0.5F, 0.5F)
                        == EnumActionResult.SUCCESS, "ordinary supported arm placement");
                }
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(payload(), 2));
                // Clicking the upper arm along the facing places the payload at source.
                require(p.func_184614_ca().func_179546_a(p, world, root.func_177972_a(face()),
                    EnumHand.MAIN_HAND, face(), 0.5F, 0.5F, 0.5F)
                    == EnumActionResult.SUCCESS, "ordinary payload placement");
                if (push()) {
                    // Clicking source with iron puts the obstacle one block beyond source.
                    p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150339_S));
                    require(p.func_184614_ca().func_179546_a(p, world, source,
                        EnumHand.MAIN_HAND, face(), 0.5F, 0.5F, 0.5F)
                        == EnumActionResult.SUCCESS, "ordinary obstacle placement");
                } else {
                    // Copies the source Surface state to across with the arm's facing, which gives
                    // a second payload cell.
                    world.func_180501_a(across,
                        world.func_180495_p(source).func_177226_a(BlockTurntableSurface.FACING, face()), 2);
                }
                if (joined()) {
                    // Fixtures 8 and 9 join a 2x2 grid of columns; 10 and 11 join a single row of two.
                    for (int dx : new int[] {0, 2})
                    for (int dz : fixture >= 10 ? new int[] {0} : new int[] {0, 2}) {
                        // Each extra column is placed by clicking the stone below base and then
                        // base, both with UP, because the joined fixtures face UP.
                        final BlockPos base = root.func_177982_a(dx, 0, dz);
                        if (dx != 0 || dz != 0) {
                            p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
                            for (BlockPos support : new BlockPos[] {base.func_177977_b(), base}) {
                                require(p.func_184614_ca().func_179546_a(p, world, support,
                                    EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F)
                                    == EnumActionResult.SUCCESS, "ordinary joined arm placement");
                            }
                        }
                        GearTileEntity member = (GearTileEntity) world.func_175625_s(base);
                        // Each column, root included, is rebuilt and gets JoinArms set, so the
                        // later root rebuild merges the columns.
                        member.operator(p);
                        require(member.rebuild(), "joined column forms");
                        NBTTagCompound options = member.settings();
                        options.func_74757_a("JoinArms", true);
                        member.configure(options);
                    }
                    // Lays a 5x5 Surface layer at y + 2 from -1 to 3 on x and z with flags 3. It
                    // covers every column's source and replaces source and across with default
                    // states.
                    for (int dx = -1; dx <= 3; dx++)
                    for (int dz = -1; dz <= 3; dz++) {
                        world.func_180501_a(root.func_177982_a(dx, 2, dz), payload().func_176223_P(), 3);
                    }
                }
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(root);
                arm.operator(p);
                require(arm.rebuild(), "normal stack forms");
                // Expects 4 columns for fixtures 8 and 9 and 2 for fixtures 10 and 11.
                if (joined()) require(arm.columns().size() == (fixture >= 10 ? 2 : 4),
                    "all compatible support columns share one assembly");
                NBTTagCompound settings = arm.settings();
                settings.func_74757_a("PushBlocks", push());
                // Only fixture 7, the large swing arm facing east, rotates its payload.
                settings.func_74757_a("RotatePayload", fixture == 7);
                arm.configure(settings);
                // Empties the hand and resends the inventory so the stage 1 check can see an empty
                // main hand on the client.
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.field_71069_bz.func_75142_b();
                return null;
            }).get();
            stage = 1;
            started = ticks;
            return false;
        }
        if (stage == 1 || stage == 3 || stage == 5 || stage == 7) {
            // Fails after 240 ticks of waiting and reports the client state that never matched.
            require(ticks - started < 240, "client sync mode="
                + mc.field_71442_b.func_178889_l()
                + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                + " held=" + mc.field_71439_g.func_184614_ca()
                + " position=" + mc.field_71439_g.func_180425_c());
            // Waits until the client shows creative mode, slot 0, an empty hand, a squared
            // distance of at most 1.0 from the teleport point, and the arm block at root.
            if (mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()
                    || mc.field_71439_g.func_70092_e(root.func_177958_n() + (joined() ? -2.5 : 3.5),
                    root.func_177956_o() + 2, root.func_177952_p() + (joined() ? -2.5 : 3.5)) > 1.0
                    || mc.field_71441_e.func_180495_p(root).func_177230_c() != block()) return false;
            // Sends a real use-item packet on root, so the server handles the activation as an
            // ordinary click.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                root, face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            // Moves to the matching even stage, which verifies on the server.
            stage++;
            started = ticks;
            return false;
        }
        // Even stages run on the server thread. The callable's result becomes tick's return value,
        // and it is false in every path here.
        return mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP p = actor(mc);
            WorldServer world = p.func_71121_q();
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(root);
            require(arm != null, "root survives");
            require(ticks - started < 400, "real asynchronous journal completes"
                + " progress=" + arm.progress() + " target=" + arm.target()
                + " error=" + arm.error());
            if (stage == 2) {
                // Stage 2 waits until the arm rests at progress 0.0 and no transaction holds a
                // lock on root.
                if (arm.progress() != 0.0 || ArmTransactions.locked(world, root)) return false;
                require(!arm.target() && arm.payload() != null
                    && arm.payload().blocks.cells.size() == payloadCount(),
                    "pending journal retains requested action and both payload cells");
                // Push fixtures need stone one block short of source, at root plus the facing, and
                // iron still one block beyond source.
                if (push()) require(world.func_180495_p(source.func_177972_a(face().func_176734_d())).func_177230_c()
                        == Blocks.field_150348_b
                        && world.func_180495_p(source.func_177972_a(face())).func_177230_c()
                        == Blocks.field_150339_S,
                        "retraction returns attached stone and leaves contacted iron");
                // Round-trips the arm through NBT, then restores its operator and calls onLoad, so
                // the next click acts on reloaded state.
                NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound()); arm.func_145839_a(saved);
                arm.operator(p); arm.onLoad(); stage = 3; started = ticks; return false;
            } else {
                // third is two local +x steps from source, and corner is one local +x step and one
                // local +z step from source.
                BlockPos third = across.func_177971_a(ArmOrientation.vector(face(), new BlockPos(1, 0, 0)));
                BlockPos corner = across.func_177971_a(ArmOrientation.vector(face(), new BlockPos(0, 0, 1)));
                if (stage == 6) {
                    // Stage 6 waits for progress 0.0 and no lock, after the third click.
                    if (arm.progress() != 0.0 || ArmTransactions.locked(world, root)) return false;
                    require(arm.payload() != null && arm.payload().blocks.cells.size() == 3,
                        "Surface added at native rest endpoint joins the next real stroke");
                    // Edits happen only while the payload is materialized. The third cell is mined
                    // at its current world position, and a Surface is placed on the local +z side
                    // of across's current position.
                    if (arm.payload().materialized()) {
                        BlockPos at = placed(arm, third), support = placed(arm, across);
                        require(world.func_180495_p(at).func_177230_c() == payload()
                            && p.field_71134_c.func_180237_b(at)
                            && world.func_175623_d(at), "mine newly joined Surface at native active endpoint");
                        p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(payload()));
                        require(p.func_184614_ca().func_179546_a(p, world, support,
                            EnumHand.MAIN_HAND, side(0, 1), 0.5F, 0.5F, 0.5F)
                            == EnumActionResult.SUCCESS, "add connected Surface at native active endpoint");
                        p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                        p.field_71069_bz.func_75142_b(); activeEdited = true;
                    }
                    stage = 7; started = ticks; return false;
                }
                // Stages 4 and 8 wait for progress 1.0 and no lock.
                if (arm.progress() != 1.0 || ArmTransactions.locked(world, root)) return false;
                if (push()) {
                    require(world.func_180495_p(source).func_177230_c() == Blocks.field_150348_b
                        && world.func_180495_p(source.func_177972_a(face())).func_177230_c()
                        == Blocks.field_150339_S, "original platform returns without pulling contacted iron");
                } else require(world.func_180495_p(source).func_177230_c() == payload()
                    && world.func_180495_p(across).func_177230_c() == payload(),
                    "surface layer returns to exact native source ownership");
                // Only fixtures 4-7 add a third Surface at stage 4, on across's local +x side, and
                // then run two more clicks. Push and joined fixtures finish at stage 4.
                if (stage == 4 && !push() && !joined()) {
                    p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(payload()));
                    require(p.func_184614_ca().func_179546_a(p, world, across,
                        EnumHand.MAIN_HAND, side(1, 0), 0.5F, 0.5F, 0.5F)
                        == EnumActionResult.SUCCESS, "add connected Surface at native rest endpoint");
                    require(world.func_180495_p(third).func_177230_c() == payload(),
                        "third native Surface is real before activation");
                    p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    p.field_71069_bz.func_75142_b();
                    stage = 5; started = ticks; return false;
                } else if (stage == 8) {
                    // If stage 6 made edits, corner must hold the added cell and third must stay
                    // empty; otherwise third must hold Surface. Either way, the extra cell is then
                    // mined.
                    BlockPos extra = activeEdited ? corner : third;
                    require(world.func_180495_p(extra).func_177230_c() == payload(),
                        "endpoint Surface edits return as native world blocks");
                    if (activeEdited) require(world.func_175623_d(third),
                        "mined active endpoint Surface is not resurrected");
                    require(p.field_71134_c.func_180237_b(extra)
                        && world.func_175623_d(extra), "edited Surface remains normally mineable after reversal");
                }
                if (joined()) for (int dx = -1; dx <= 3; dx++)
                for (int dz = -1; dz <= 3; dz++) {
                    require(world.func_180495_p(root.func_177982_a(dx, 2, dz)).func_177230_c()
                        == payload(), "all 25 joined Surface cells return as native blocks");
                }
                // Mining source for push fixtures, or across otherwise, checks that the endpoint
                // is an ordinary world block again.
                BlockPos mined = push() ? source : across;
                require(p.field_71134_c.func_180237_b(mined)
                    && world.func_175623_d(mined), "native endpoint remains normally mineable");
                System.out.println("[evmevel][reprolab] arm-improvements case PASS fixture="
                    + fixture + " normal-placement real-click asynchronous-journal native-owner"
                    + " reload reversal mining");
                // Resets the per-fixture state, so the next tick builds the next fixture at its
                // own root.
                fixture++; stage = 0; activeEdited = false; started = ticks;
                if (fixture < 16) return false;
                System.out.println("[evmevel][reprolab] arm-improvements asynchronous-cases complete");
                return false;
            }
        }).get();
    }

    private ArmImprovementsLiveChecks() {}
}
