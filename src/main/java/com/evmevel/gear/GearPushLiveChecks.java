/*
 * Drives a client-side, tick-by-tick reproduction of an Arm pushing blocks in a single-player
 * world, running fixtures from FIRST up to but not including LIMIT. tick is called repeatedly and
 * does nothing for 80 ticks. After that, each call runs its world work as a task on the integrated
 * server thread and waits for the result. fixture, stage and ticks are static and carry over
 * between calls. Each fixture moves through stage 0 (reset the player), stage -1 (build the arm,
 * any joined columns and the Surfaces), stage 1 (a refused push), stage 2 (a completed push) and
 * stage 3 (retraction), then advances to the next fixture.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.gear.core.GearMotion;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Real Minecraft reproduction for Arm push validation. */
@SideOnly(Side.CLIENT)
public final class GearPushLiveChecks {
    /**
     * Turntable Surface state looked up by registry name with its FACING set to face; every
     * Surface the fixtures place comes from here.
     */
    private static IBlockState surface(EnumFacing face) {
        return Block.func_149684_b("evmevel:turntable_surface").func_176223_P()
                .func_177226_a(BlockTurntableSurface.FACING, face);
    }

    /**
     * System properties select the fixture range; tick's first call requires 0 <= FIRST < LIMIT <=
     * 24, so the defaults run all 24 fixtures.
     */
    private static final int FIRST = Integer.getInteger("evmevel.armPushFixture", 0);
    private static final int LIMIT = Integer.getInteger("evmevel.armPushLimit", 24);
    /**
     * ticks is reset to 80 on entering stage -1, stage 1 and the next fixture, so the 320-tick
     * placement limit and the 800-tick motion limit (stages 1 to 3 together) count from those
     * points.
     */
    private static int fixture = FIRST, stage, ticks;
    private static final BlockPos ROOT = new BlockPos(620, 170, 260);

    /**
     * Multiplies each coordinate by n; side uses n = -1 to flip a direction.
     */
    private static BlockPos scale(BlockPos p, int n) { return new BlockPos(p.func_177958_n() * n, p.func_177956_o() * n, p.func_177952_p() * n); }

    /**
     * Prefixes fixture, stage and ticks so a failure identifies the case and step.
     */
    private static void require(boolean ok, String reason) {
        if (!ok) throw new IllegalStateException("push fixture=" + fixture + " stage=" + stage
                + " ticks=" + ticks + ": " + reason);
    }

    /**
     * Lateral offset across face: u and v are the arm's local X and Z unit directions, each
     * flipped if it orders below the origin, then combined as x*u + z*v. If u came back as
     * (-1,0,0), it becomes (1,0,0), so side(face, 2, 0) always lands two blocks in the positive
     * direction.
     */
    private static BlockPos side(EnumFacing face, int x, int z) {
        BlockPos u = ArmOrientation.vector(face, new BlockPos(1, 0, 0));
        BlockPos v = ArmOrientation.vector(face, new BlockPos(0, 0, 1));
        if (u.compareTo(BlockPos.field_177992_a) < 0) u = scale(u, -1);
        if (v.compareTo(BlockPos.field_177992_a) < 0) v = scale(v, -1);
        return scale(u, x).func_177971_a(scale(v, z));
    }

    /**
     * Timeout diagnostic: for each box that changes between the current progress and the next
     * step, the swept union is shrunk by 0.0001 so boxes that only touch are excluded, then
     * checked against foreign boxes. At most 8 hits are listed, and only the shorter list's length
     * is compared.
     */
    private static String blockers(GearTileEntity arm) {
        StringBuilder result = new StringBuilder(" controller=" + arm.func_174877_v()
                + " owner=" + arm.owner() + " operational=" + arm.isOperational()
                + " members=" + arm.members()
                + " payload=" + (arm.payload() == null ? "none"
                : arm.payload().blocks.cells.size() + " cells native=" + arm.payload().materialized()));
        double next = GearMotion.advance(arm.progress(), arm.target(), 1, 24);
        List<AxisAlignedBB> old = GearGeometry.boxes(arm, arm.progress());
        List<AxisAlignedBB> after = GearGeometry.boxes(arm, next);
        int found = 0;
        for (int i = 0; i < Math.min(old.size(), after.size()) && found < 8; i++) {
            if (old.get(i).equals(after.get(i))) continue;
            AxisAlignedBB swept = old.get(i).func_111270_a(after.get(i)).func_186664_h(0.0001);
            List<AxisAlignedBB> obstacles = GearGeometry.foreign(arm.func_145831_w(), arm, swept);
            if (!obstacles.isEmpty()) {
                result.append(" collision[").append(i).append("] swept=").append(swept)
                        .append(" obstacles=").append(obstacles);
                found++;
            }
        }
        return result.toString();
    }

    /**
     * Returns true only after every fixture in range has passed; false means call again. The first
     * call checks the range, closes any open screen and clears a settings flag.
     */
    public static boolean tick(Minecraft mc) throws Exception {
        if (++ticks == 1) {
            require(FIRST >= 0 && LIMIT > FIRST && LIMIT <= 24,
                    "fixture range must satisfy 0 <= start < limit <= 24; start=" + FIRST
                            + " limit=" + LIMIT);
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
        }
        if (ticks < 80) return false;
        // The client must mirror what stage 0 set on the server: creative, flying, slot 0, empty
        // main hand, and a squared distance under 1 from the point 4 blocks above ROOT's centre.
        boolean clientReady = mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71075_bZ.field_75100_b
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_184614_ca().func_190926_b()
                && mc.field_71439_g.func_70092_e(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 4,
                ROOT.func_177952_p() + 0.5) < 1;
        String client = "position=" + mc.field_71439_g.func_174791_d()
                + " distanceSq=" + mc.field_71439_g.func_174818_b(ROOT)
                + " mode=" + mc.field_71442_b.func_178889_l()
                + " flying=" + mc.field_71439_g.field_71075_bZ.field_75100_b
                + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                + " held=" + mc.field_71439_g.func_184614_ca();
        // get() blocks the client thread until the server task finishes, so a require failure
        // inside it ends this call with an exception.
        return Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                    .func_181057_v().get(0);
            if (fixture == LIMIT) {
                System.out.println("[evmevel][reprolab] arm-push PASS range=["
                        + FIRST + "," + LIMIT + ") cases=" + (LIMIT - FIRST)
                        + " regular-Large joined-line-rectangle connected-Surface"
                        + " four-horizontal-faces retracted-config incremental-gap"
                        + " return-original leave-contacted reload"
                        + " real-asynchronous-journals");
                return true;
            }
            // fixture % 4 picks the horizontal face and fixture % 8 picks regular or Large;
            // fixture 13, for example, gives face index 1 and 13 % 8 = 5, so Large.
            EnumFacing face = EnumFacing.field_176754_o[fixture % 4];
            GearBlock block = (fixture % 8) < 4 ? GearRegistry.GEAR_EXTENDER : GearRegistry.LARGE_GEAR_EXTENDER;
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            // Stage 0 resets the server-side player to the state clientReady checks for, then
            // teleports it above ROOT.
            if (stage == 0) {
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                actor.field_71071_by.field_70461_c = 0;
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.field_71069_bz.func_75142_b();
                actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 4,
                        ROOT.func_177952_p() + 0.5, 0, 0);
                stage = -1;
                ticks = 80;
                return false;
            }
            // Stage -1 waits up to 240 ticks for the client to show that reset, then rebuilds the
            // fixture from scratch.
            if (stage == -1) {
                require(ticks < 320, "fixture client placement synchronization: " + client
                        + " actor=" + actor.func_174791_d()
                        + " mode=" + actor.field_71134_c.func_73081_b()
                        + " flying=" + actor.field_71075_bZ.field_75100_b
                        + " slot=" + actor.field_71071_by.field_70461_c
                        + " held=" + actor.func_184614_ca());
                if (!clientReady) return false;
                // Clears a 17x7x17 box around ROOT, removing anything left by the previous
                // fixture.
                for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-8, -3, -8), ROOT.func_177982_a(8, 3, 8))) {
                    world.func_175698_g(at);
                }
                world.func_180501_a(ROOT.func_177972_a(face.func_176734_d()), Blocks.field_150348_b.func_176223_P(), 3);
                // Four extenders placed through the item path from ROOT along face form the native
                // arm.
                for (int n = 0; n < 4; n++) {
                    BlockPos at = ROOT.func_177967_a(face, n);
                    require(((ItemBlock) Item.func_150898_a(block)).placeBlockAt(
                            new ItemStack(block), actor, world, at, face, 0.5F, 0.5F, 0.5F,
                            block.func_176223_P()), "ordinary arm placement");
                }
                arm = (GearTileEntity) world.func_175625_s(ROOT);
                arm.operator(actor);
                require(arm.rebuild(), "native arm forms " + arm.error());
                // Fixtures 8-15 add one joined column two blocks to the side; fixtures 16-23 fill
                // a 2x2 grid at offsets 0 and 2. ROOT's own column, at offset (0,0), is only
                // rebuilt and flagged.
                if (fixture >= 8) {
                    for (int x : new int[] {0, 2}) {
                        for (int z : fixture >= 16 ? new int[] {0, 2} : new int[] {0}) {
                            BlockPos base = ROOT.func_177971_a(side(face, x, z));
                            if (!base.equals(ROOT)) {
                                world.func_180501_a(base.func_177972_a(face.func_176734_d()),
                                        Blocks.field_150348_b.func_176223_P(), 3);
                                for (int n = 0; n < 4; n++) {
                                    require(((ItemBlock) Item.func_150898_a(block))
                                            .placeBlockAt(new ItemStack(block), actor, world, base.func_177967_a(face, n),
                                                    face, 0.5F, 0.5F, 0.5F, block.func_176223_P()),
                                            "ordinary joined column placement");
                                }
                            }
                            GearTileEntity member = (GearTileEntity) world.func_175625_s(base);
                            member.operator(actor);
                            require(member.rebuild(), "joined column forms");
                            NBTTagCompound settings = member.settings();
                            settings.func_74757_a("JoinArms", true);
                            member.configure(settings);
                        }
                    }
                    // A Surface row three wide (3x3 from fixture 16) four blocks out spans the
                    // columns, so the group must rebuild with 2 or 4 columns.
                    for (int x = 0; x <= 2; x++) {
                        for (int z = 0; z <= (fixture >= 16 ? 2 : 0); z++) {
                            world.func_180501_a(ROOT.func_177967_a(face, 4).func_177971_a(side(face, x, z)),
                                    surface(face), 3);
                        }
                    }
                    require(arm.rebuild() && arm.columns().size() == (fixture >= 16 ? 4 : 2),
                            "joined group forms before motion");
                }
                // Two stacked Surfaces in front of ROOT; the arm is then set to retract, and stage
                // 1 waits until progress reaches 0.
                world.func_180501_a(ROOT.func_177967_a(face, 4), surface(face), 3);
                world.func_180501_a(ROOT.func_177967_a(face, 4).func_177984_a(), surface(face), 3);
                arm.target(false);
                stage = 1;
                ticks = 80;
                return false;
            }
            // Single timeout for stages 1 to 3: 720 ticks after stage 1 starts, it dumps arm,
            // lock, player and blockers state.
            if (ticks >= 800) require(false, "motion timeout progress=" + arm.progress()
                    + " target=" + arm.target() + " error=" + arm.error()
                    + " locked=" + ArmTransactions.locked(world, ROOT)
                    + " actor=" + actor.func_174791_d()
                    + " mode=" + actor.field_71134_c.func_73081_b()
                    + " flying=" + actor.field_71075_bZ.field_75100_b
                    + " slot=" + actor.field_71071_by.field_70461_c
                    + " held=" + actor.func_184614_ca()
                    + " client=" + client + blockers(arm));
            // Stage 1 places iron three blocks out, one up, with bedrock two beyond it. The push
            // must be refused up front, leaving progress 0, the payload materialized and the upper
            // Surface in place.
            if (stage == 1 && arm.progress() == 0.0 && !ArmTransactions.locked(world, ROOT)) {
                NBTTagCompound options = arm.settings();
                options.func_74757_a("PushBlocks", true);
                arm.configure(options);
                world.func_180501_a(ROOT.func_177967_a(face, 3).func_177984_a(),
                        Blocks.field_150339_S.func_176223_P(), 3);
                BlockPos obstruction = ROOT.func_177967_a(face, 5).func_177984_a();
                world.func_180501_a(obstruction, Blocks.field_150357_h.func_176223_P(), 3);
                arm.target(true);
                boolean prepared = arm.preparePayloadMotion();
                require(!prepared, "complete push path refuses before source removal: prepared progress="
                        + arm.progress() + " error=" + arm.error());
                require(arm.progress() == 0.0 && arm.payload().materialized(),
                        "refused push leaves the payload materialized progress=" + arm.progress()
                                + " materialized=" + arm.payload().materialized());
                require(world.func_180495_p(ROOT.func_177967_a(face, 1).func_177984_a()).func_177230_c()
                                instanceof BlockTurntableSurface,
                        "refused push keeps the upper Surface in place: "
                                + world.func_180495_p(ROOT.func_177967_a(face, 1).func_177984_a())
                                + " lower=" + world.func_180495_p(ROOT.func_177967_a(face, 1)));
                // With the bedrock gone, the same push is retried, and stage 2 waits for full
                // extension.
                world.func_175698_g(obstruction);
                arm.target(true);
                stage = 2;
                return false;
            }
            // The Surface must be four blocks out again and the iron at five out, two blocks from
            // where it started; the saved NBT must also reload as a GearTileEntity.
            if (stage == 2 && arm.progress() == 1.0 && !ArmTransactions.locked(world, ROOT)) {
                require(world.func_180495_p(ROOT.func_177967_a(face, 4)).func_177230_c()
                        instanceof BlockTurntableSurface,
                        "initial Surface moves three blocks " + arm.error());
                require(world.func_180495_p(ROOT.func_177967_a(face, 5).func_177984_a()).func_177230_c() == Blocks.field_150339_S,
                        "block beyond air moves only two blocks " + arm.error());
                NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
                require(GearTileEntity.class.isInstance(TileEntity.func_190200_a(world, saved)),
                        "push settings reload");
                arm.target(false);
                stage = 3;
                return false;
            }
            // After retraction, both Surfaces and every joined Surface are back one block out, the
            // iron stays where it was pushed, and the stone support is intact.
            if (stage == 3 && arm.progress() == 0.0 && !ArmTransactions.locked(world, ROOT)) {
                require(
                        world.func_180495_p(ROOT.func_177967_a(face, 1)).func_177230_c()
                                instanceof BlockTurntableSurface
                        && world.func_180495_p(ROOT.func_177967_a(face, 1).func_177984_a()).func_177230_c()
                        instanceof BlockTurntableSurface
                        && world.func_180495_p(ROOT.func_177967_a(face, 5).func_177984_a()).func_177230_c()
                                == Blocks.field_150339_S,
                        "retraction returns original Surface layer and leaves contacted blocks "
                                + arm.error());
                if (fixture >= 8) {
                    for (int x = 0; x <= 2; x++) {
                        for (int z = 0; z <= (fixture >= 16 ? 2 : 0); z++) {
                            require(world.func_180495_p(ROOT.func_177967_a(face, 1).func_177971_a(side(face, x, z))).func_177230_c()
                                            instanceof BlockTurntableSurface,
                                    "every joined original Surface returns natively");
                        }
                    }
                }
                require(world.func_180495_p(ROOT.func_177972_a(face.func_176734_d())).func_177230_c()
                        == Blocks.field_150348_b, "mounting support remains in place");
                System.out.println("[evmevel][reprolab] arm-push case PASS fixture=" + fixture);
                fixture++;
                stage = 0;
                ticks = 80;
            }
            return false;
        }).get());
    }
}
