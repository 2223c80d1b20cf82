/*
 * Checks that a data chip can be put into the mount recess of assembled frame machines through the
 * normal client click path, in both Survival and Creative. Fixtures 0 to 2 use the three designs
 * in Survival, and fixtures 3 to 5 repeat them in Creative. For each fixture, nine aim points on a
 * 3x3 grid over the mount surface are clicked. Stage 0 rebuilds the fixture. Each point then
 * cycles through stages 1 to 3: empty the mount and give the server player two chips, aim and
 * click on the client, and finally verify on the server that the chip landed and that the hand
 * count follows the game mode.
 */
package com.evmevel.client;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityConstructor;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class MachineMountClientChecks {
    /**
     * Corner of the rebuilt structure; stage 0 clears the box from -1 to +5 around it before
     * building.
     */
    private static final BlockPos ROOT = new BlockPos(42, 80, 24);
    private static final String[] DESIGNS = {"vector_fold_array", "meridian_core", "oculus_drive"};
    /**
     * Fixture index 0 to 6: fixture % 3 picks the design, fixture >= 3 selects Creative, and 6
     * means done.
     */
    private static int fixture = 0;
    /**
     * Grid point 0 to 8: point % 3 and point / 3 give column and row offsets of -1, 0 or +1, each
     * scaled by 0.12 along u and v.
     */
    private static int point = 0;
    private static int stage = 0;
    private static int ticks = 0;

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Machine mount client: " + why);
    }

    /**
     * Returns true only after all six fixtures. The world and server player are fetched on every
     * call and captured by the queued lambdas.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (fixture == DESIGNS.length * 2) return true;
        WorldServer world = mc.func_71401_C().func_71218_a(0);
        EntityPlayerMP player = mc.func_71401_C().func_184103_al()
                .func_152612_a(mc.field_71439_g.func_70005_c_());
        boolean creative = fixture >= DESIGNS.length;

        if (stage == 0) {
            mc.func_71401_C().func_152344_a(() -> {
                // A constructor left by the previous fixture gives up its contents through
                // takeForDrop before the block is removed.
                if (world.func_175625_s(ROOT) instanceof TileEntityConstructor) {
                    ((TileEntityConstructor) world.func_175625_s(ROOT)).takeForDrop();
                }
                world.func_175698_g(ROOT);
                // Clears a 7x7x7 region so the new frame starts in empty space.
                for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-1, -1, -1), ROOT.func_177982_a(5, 5, 5))) {
                    world.func_175698_g(p);
                }
                FrameMachineDesign spec = FrameMachineDesign.get(DESIGNS[fixture % DESIGNS.length]);
                // Frame layers 0 and 2 are placed before assemble is called, and assemble must
                // report success.
                BridgeMachineChecks.frame(world, ROOT, spec, 0);
                BridgeMachineChecks.frame(world, ROOT, spec, 2);
                TileEntityConstructor constructor =
                        (TileEntityConstructor) world.func_175625_s(ROOT);
                require(constructor.assemble(), "fixture assembles " + spec.design);
                player.func_71033_a(creative ? GameType.CREATIVE : GameType.SURVIVAL);
                player.field_71071_by.field_70461_c = 0;
                // The held slot is reset on the server and sent to the client, and the client slot
                // is also set after the lambda, so both sides hold slot 0.
                player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.func_70095_a(false);
                MachineMountSurface surface = constructor.mount();
                // Places the player 2.5 blocks out from the mount centre along its normal, at the
                // root's height.
                player.field_71135_a.func_147364_a(surface.center.field_72450_a + surface.normal.field_72450_a * 2.5,
                        ROOT.func_177956_o(),
                        surface.center.field_72449_c + surface.normal.field_72449_c * 2.5, 0.0F, 0.0F);
            }).get();
            mc.field_71442_b.func_78746_a(creative ? GameType.CREATIVE : GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.func_147108_a(null);
            stage = 1;
            point = 0;
            ticks = 0;
            return false;
        }
        ticks++;
        // Each stage after 0 waits 10 ticks from its last reset before acting; reaching 600 ticks
        // fails the run with the sync state.
        if (ticks < 10) return false;
        require(ticks < 600, "bounded synchronization fixture=" + fixture + " point=" + point
                + " stage=" + stage + " held=" + mc.field_71439_g.func_184614_ca().func_190916_E()
                + " root=" + mc.field_71441_e.func_175625_s(ROOT));
        if (stage == 1) {
            if (!(mc.field_71441_e.func_175625_s(ROOT) instanceof TileEntityConstructor)) return false;
            TileEntityConstructor tile = (TileEntityConstructor) mc.field_71441_e.func_175625_s(ROOT);
            // Stage 1 waits until the client copy of the constructor has a mount surface.
            if (tile.mount() == null) return false;
            mc.func_71401_C().func_152344_a(() -> {
                ((TileEntityConstructor) world.func_175625_s(ROOT)).takeForDrop();
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.DATA_CHIP, 2, 4));
                player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
            }).get();
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Waits until the client holds the two chips and its mode flag matches the fixture.
            if (mc.field_71439_g.func_184614_ca().func_190916_E() != 2
                    || mc.field_71442_b.func_78758_h() != creative) return false;
            MachineMountSurface mount =
                    ((TileEntityConstructor) mc.field_71441_e.func_175625_s(ROOT)).mount();
            // For example, point 5 gives column 5 % 3 - 1 = 1 and row 5 / 3 - 1 = 0, so the target
            // is the centre plus 0.12 u; point 0 is the -u,-v corner and point 4 is the centre.
            Vec3d target = mount.center
                    .func_178787_e(mount.u.func_186678_a((point % 3 - 1) * 0.12))
                    .func_178787_e(mount.v.func_186678_a((point / 3 - 1) * 0.12));
            Vec3d delta = target.func_178788_d(mc.field_71439_g.func_174824_e(1.0F));
            // Yaw comes from atan2(-dx, dz), and pitch is negative when the target is above the
            // eye, so the view points along delta.
            float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
            float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b,
                    Math.hypot(delta.field_72450_a, delta.field_72449_c)));
            mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = yaw;
            mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = pitch;
            // The rotation packet gives the server the same facing that the client uses for the
            // click.
            mc.func_147114_u().func_147297_a(new CPacketPlayer.Rotation(
                    yaw, pitch, false));
            Vec3d start = mc.field_71439_g.func_174824_e(1.0F);
            // Casts a ray of length 5 from the eye toward the target; its block, side and hit
            // vector feed the use click.
            RayTraceResult hit = mc.field_71441_e.func_147447_a(
                    start, start.func_178787_e(delta.func_72432_b().func_186678_a(5.0)), false, false, false);
            require(hit != null, "visible recess ray reaches model");
            require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e,
                    hit.func_178782_a(), hit.field_178784_b, hit.field_72307_f, EnumHand.MAIN_HAND)
                            == EnumActionResult.SUCCESS,
                    "client consumes click on " + DESIGNS[fixture % DESIGNS.length]
                            + " point=" + point + " hit=" + hit.func_178782_a());
            stage = 3;
            ticks = 0;
            return false;
        }

        // Stage 3: the constructor must be non-empty with the value-4 chip in slot 0, and the hand
        // must hold 1 chip in Survival or 2 in Creative.
        mc.func_71401_C().func_152344_a(() -> {
            TileEntityConstructor constructor =
                    (TileEntityConstructor) world.func_175625_s(ROOT);
            require(!constructor.func_191420_l() && constructor.func_70301_a(0).func_77960_j() == 4,
                    "chip retained after normal packet on "
                            + DESIGNS[fixture % DESIGNS.length] + " point=" + point);
            require(player.func_184614_ca().func_190916_E() == (creative ? 2 : 1),
                    "native inventory accounting mode=" + player.field_71134_c.func_73081_b()
                            + " creativeFlag=" + player.field_71075_bZ.field_75098_d
                            + " fixture=" + fixture + " point=" + point + " creative=" + creative
                            + " serverSlot=" + player.field_71071_by.field_70461_c
                            + " serverCount=" + player.func_184614_ca().func_190916_E()
                            + " clientSlot=" + mc.field_71439_g.field_71071_by.field_70461_c
                            + " clientCount=" + mc.field_71439_g.func_184614_ca().func_190916_E());
        }).get();
        // Nine points complete a fixture; 6 fixtures times 9 points gives the 54 clicks named in
        // the pass message.
        if (++point == 9) {
            fixture++;
            stage = 0;
            if (fixture == DESIGNS.length * 2) {
                System.out.println("[evmevel] machine-mount-client PASS " +
                        "54 native packet clicks three console-equipped machines " +
                        "survival/creative blank recess center/edges/corners retained chips");
            }
        } else {
            stage = 1;
        }
        ticks = 0;
        return fixture == DESIGNS.length * 2;
    }
}
