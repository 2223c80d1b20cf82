/*
 * Scripts a run of documentation screenshots across client ticks. Each stage builds or changes a
 * scene on the integrated server and places the player as a fixed camera, then waits for the
 * rendered state to settle and asks render to save a PNG. tick and render share the static stage,
 * pending and captured fields, so render must run after tick each frame for a stage to finish.
 * Stages 0 to 5 are handled here; from stage 6 on both methods pass every call to
 * JoinedArmAnimationDocumentation.
 */
package com.evmevel.client;

import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.block.BlockColored;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

public final class JoinedArmDocumentation {
    /**
     * Every placement and camera position is an offset from this cell, and the capture checks read
     * the tile entity here.
     */
    private static final BlockPos ROOT = new BlockPos(32, 80, 32);
    /**
     * -1 means no stage has been set up; the first tick moves it straight to stage 0.
     */
    private static int stage = -1;
    private static int settle;
    /**
     * Screenshot name waiting for render to write, or null when no capture is requested.
     */
    private static String pending;
    /**
     * Set by render once the stage's image is saved, which lets the next tick advance.
     */
    private static boolean captured;
    private static boolean done;
    private static File directory;

    private static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException("joined-arm documentation: " + reason);
    }

    /**
     * Returns false while work remains. On each call it either waits on the current stage's
     * capture conditions or, once the image is captured, advances and sets up the next stage.
     */
    public static boolean tick(Minecraft client, File dir) throws Exception {
        if (stage < 0) {
            // Client options are written only before stage 0, so every capture renders with the
            // same settings.
            client.field_71474_y.field_151451_c = 3;
            client.field_71474_y.field_74345_l = 0;
            client.field_71474_y.field_74352_v = false;
            client.field_71474_y.field_74350_i = 60;
            client.field_71474_y.field_74347_j = false;
        }
        directory = dir;
        if (stage >= 6) return JoinedArmAnimationDocumentation.tick(client, dir);
        if (done) return true;
        if (stage >= 0 && !captured) {
            // Fails the run on the 400th waiting tick, so a scene that never reaches its shot
            // state cannot stall forever.
            require(++settle < 400, "bounded rendered state");
            // Checks start only at the 40th tick of a stage.
            if (settle < 40) return false;
            GearTileEntity tile = (GearTileEntity) client.field_71441_e.func_175625_s(ROOT);
            // Checks use the controller the client-side tile reports; while there is no tile or no
            // controller, the tick waits.
            if (tile != null && tile.loadedController() != null) tile = tile.loadedController();
            else return false;
            // Stages 3 and 5 are only captured once the controller is at rest holding its payload.
            if ((stage == 3 || stage == 5) && (tile.progress() != 0.0 || tile.payload() == null)) return false;
            // Unlike the other conditions, a group that does not hold exactly four columns fails
            // stage 2 at once instead of waiting.
            if (stage == 2) require(tile.columns().size() == 4, "documented four-corner group");
            // Once deployed, stage 4 sends a use-on-block packet at ROOT's top face on each tick
            // the configuration screen is not open, so the screen opens through the server.
            if (stage == 4) {
                if (!tile.fullyDeployed()) return false;
                if (!(client.field_71462_r instanceof GuiModularGear)) {
                    client.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(ROOT, EnumFacing.UP, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
                    return false;
                }
            }
            // Names are 1-based, so stage 0 writes shot_joined_arm_1.png.
            if (pending == null) pending = "shot_joined_arm_" + (stage + 1) + ".png";
            return false;
        }
        stage++;
        captured = false;
        settle = 0;
        if (stage == 6) return JoinedArmAnimationDocumentation.tick(client, dir);
        // Scene changes run on the server thread, and get() blocks this tick until they finish, so
        // a failing require surfaces here wrapped by the future.
        client.func_71401_C().func_175586_a(() -> {
            WorldServer world = client.func_71401_C().func_71218_a(0);
            EntityPlayerMP player = client.func_71401_C().func_184103_al().func_181057_v().get(0);
            world.func_82736_K().func_82764_b("doDaylightCycle", "false");
            world.func_72877_b(6000L);
            world.func_72912_H().func_76084_b(false);
            // Stages 0 and 5 reset the box from (-8,-1,-8) to (12,8,12) around ROOT. The layer
            // just below ROOT becomes stone and every other cell becomes air.
            if (stage == 0 || stage == 5) for (BlockPos target : BlockPos.func_177980_a(ROOT.func_177982_a(-8, -1, -8), ROOT.func_177982_a(12, 8, 12)))
                world.func_180501_a(target, target.func_177956_o() == ROOT.func_177956_o() - 1 ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
            // Four corner stacks at x and z in {0, 4}: the first extender is used on the floor's
            // top face, the second on top of the first, and each use must succeed.
            if (stage == 0) for (int x : new int[]{0, 4}) for (int z : new int[]{0, 4}) {
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_EXTENDER, 2));
                for (int y = 0; y < 2; y++) require(player.func_184614_ca().func_179546_a(player, world, ROOT.func_177982_a(x, y - 1, z), EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 1F, 0.5F) == EnumActionResult.SUCCESS, "ordinary supported stack");
            }
            // Only cells with x or z at 0 or 4 are set, so 16 of the 25 footprint cells form a
            // ring at height 2.
            if (stage == 1) for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) if (x == 0 || x == 4 || z == 0 || z == 4)
                world.func_180501_a(ROOT.func_177982_a(x, 2, z), Blocks.field_192443_dR.func_176223_P().func_177226_a(BlockColored.field_176581_a, EnumDyeColor.LIGHT_BLUE), 2);
            // Each corner gear is rebuilt, then its edited settings are written back through
            // configure, joining arms within range 4 and carrying a load at height 2.
            if (stage == 2) for (int x : new int[]{0, 4}) for (int z : new int[]{0, 4}) {
                GearTileEntity gear = (GearTileEntity) world.func_175625_s(ROOT.func_177982_a(x, 0, z));
                gear.rebuild();
                NBTTagCompound settings = gear.settings();
                settings.func_74757_a("JoinArms", true); settings.func_74768_a("JoinRange", 4); settings.func_74757_a("CarryLoad", true); settings.func_74768_a("LoadHeight", 2);
                gear.configure(settings);
            }
            if (stage == 2) world.func_180501_a(ROOT.func_177982_a(2, 3, 0), Blocks.field_150486_ae.func_176223_P(), 2);
            // Stages 3 and 4 send the controller to its two targets. The capture then waits for
            // rest with a payload in stage 3, or for full deployment in stage 4.
            if (stage == 3) ((GearTileEntity) world.func_175625_s(ROOT)).loadedController().target(false);
            if (stage == 4) ((GearTileEntity) world.func_175625_s(ROOT)).loadedController().target(true);
            // A single stack of three swing arms rises from the floor at ROOT, with a block placed
            // on top at height 3.
            if (stage == 5) {
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_SWING_ARM, 3));
                for (int y = 0; y < 3; y++) require(player.func_184614_ca().func_179546_a(player, world, ROOT.func_177981_b(y - 1), EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 1F, 0.5F) == EnumActionResult.SUCCESS, "rotating stack");
                GearTileEntity gear = (GearTileEntity) world.func_175625_s(ROOT);
                gear.rebuild();
                NBTTagCompound settings = gear.settings();
                settings.func_74768_a("Direction", 0); settings.func_74757_a("RotatePayload", false);
                gear.configure(settings);
                world.func_180501_a(ROOT.func_177981_b(3), Blocks.field_192443_dR.func_176223_P(), 2);
                gear.target(false);
            }
            // The view centres on the 5x5 group at 2.5 across, or on the lone column in stage 5.
            // The eye sits at -6, +4, -8 from that point.
            Vec3d center = new Vec3d(ROOT).func_72441_c(stage == 5 ? 0.5 : 2.5, 1.8, stage == 5 ? -1.0 : 2.5);
            Vec3d eye = center.func_72441_c(-6.0, 4.0, -8.0);
            if (stage == 4) eye = new Vec3d(ROOT).func_72441_c(1.5, 3.0, -3.0);
            Vec3d view = center.func_178788_d(eye);
            // Stage 0 example: view = (6, -4, 8), so yaw = atan2(-6, 8) ≈ -36.9 degrees and pitch
            // = -atan2(-4, hypot(6, 8) = 10) ≈ 21.8 degrees, looking down at the centre.
            float yaw = (float) Math.toDegrees(Math.atan2(-view.field_72450_a, view.field_72449_c));
            float pitch = (float) -Math.toDegrees(Math.atan2(view.field_72448_b, Math.hypot(view.field_72450_a, view.field_72449_c)));
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.field_71075_bZ.field_75101_c = true;
            player.func_71016_p();
            // The y passed is eye.y minus the player's eye height, so the view point itself lands
            // on eye.
            player.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c, yaw, pitch);
            // Only stage 4 holds the configurizer, the item held when its GUI packet is sent.
            player.func_184611_a(EnumHand.MAIN_HAND, stage == 4 ? new ItemStack(ModItems.CONFIGURIZER) : ItemStack.field_190927_a);
            player.field_70179_y = player.field_70181_x = player.field_70159_w = 0.0;
            return null;
        }).get();
        // Open screens are closed on every stage change, and stage 4 reopens its GUI from the
        // capture loop.
        client.func_147108_a(null);
        client.field_71474_y.field_74319_N = stage != 4;
        client.field_71474_y.field_74320_O = 0;
        client.field_71474_y.field_74330_P = false;
        return false;
    }

    /**
     * While a name is pending, saves the current framebuffer as a PNG in directory, clears pending
     * and marks the stage captured; a write failure stops the run.
     */
    public static void render(Minecraft client) {
        if (stage >= 6) { JoinedArmAnimationDocumentation.render(client); return; }
        if (pending == null) return;
        try {
            ImageIO.write(ScreenShotHelper.func_186719_a(client.field_71443_c, client.field_71440_d, client.func_147110_a()), "png", new File(directory, pending));
            System.out.println("[evmevel] joined-arm-doc-stage " + (stage + 1) + " captured");
            pending = null;
            captured = true;
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private JoinedArmDocumentation() {}
}
