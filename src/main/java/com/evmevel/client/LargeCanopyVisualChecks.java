/*
 * Runs a scripted, tick-driven acceptance check of the large canopy block inside a running
 * single-player session, and saves screenshots along the way. Each call to tick advances a state
 * machine held in static fields. The client thread handles screens, camera placement and captures,
 * while checks that need the world are queued onto the integrated server with func_152344_a; the
 * Future they return is stored in pending. No later stage runs until that Future completes, so
 * client and server steps alternate in a fixed order. Failures surface as IllegalStateException
 * from require, directly or through pending.get().
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.container.ContainerLargeCanopy;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCanopy;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

public final class LargeCanopyVisualChecks {
    /**
     * Set once the power-loop checks report success, so they are not run again on later ticks.
     */
    private static boolean powerChecksDone;
    /**
     * Current stage; values are labels rather than a sequence, running 0, 7, 1, 5, 2, 3, 6, 4, 12,
     * 13, 8, 9, 10, 14, 15, 11, 16 to 25, with 24 and 25 repeating per documentation scene.
     */
    private static int state;
    /**
     * Ticks counted since the last reset; a reset happens whenever a pending server task finishes
     * or a stage zeroes it explicitly, so stage thresholds count from that point.
     */
    private static int ticks;
    /**
     * Index into CanopyFrameDocumentationScenes.NAMES for the scene being built or photographed.
     */
    private static int frameScene;
    /**
     * Server task whose completion gates every later stage; null when nothing is outstanding.
     */
    private static Future<?> pending;
    /**
     * The canopy under test; server-side lookups use world 0 at this position, and openGui is
     * called with its coordinates 40, 20, 40.
     */
    private static final BlockPos POS = new BlockPos(40, 20, 40);
    /**
     * Prefixes every failure message with the check name so the aborting exception identifies the
     * run.
     */
    private static void require(boolean ok, String text) { if (!ok) throw new IllegalStateException("large-canopy-live: "+text); }

    // Advances the scripted check by one client tick; returns true once every stage has passed.
    public static boolean tick(Minecraft mc, File output) throws Exception {
        // Nothing happens until the client world, the client player and the integrated server all
        // exist.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_71401_C() == null) return false;
        // The joined-seat checks gate every tick, not only the first, so this stage machine waits
        // whenever they return false.
        if (!JoinedCanopySeatRuntimeChecks.tick(mc)) return false;
        if (!powerChecksDone) {
            if (!CanopyPowerLoopRuntimeChecks.tick(mc, output)) return false;
            powerChecksDone = true;
        }
        // get() rethrows any exception from the server task, wrapped in ExecutionException, which
        // aborts the run instead of letting later stages continue on a bad world.
        if (pending != null) {
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
            // Resetting here makes the next stage's tick threshold measure time since the server
            // work finished.
            ticks = 0;
        }
        ticks++;
        if (state == 0 && ticks == 1) mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
        if (state == 0 && ticks == 80) {
            // One server task runs every server-side runtime check in order, then hands the player
            // the configurizer, moves it beside the canopy and turns on the two ability flags.
            pending = mc.func_71401_C().func_152344_a(() -> {
                // Takes the first entry of the player list; the run assumes exactly one connected
                // player, and get(0) throws if there is none.
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                CanopyReleaseRuntimeChecks.run(player);
                DuplifierRuntimeChecks.run(player);
                DuplifierReleaseRuntimeChecks.run(player);
                MaterialRuntimeChecks.run(player);
                GlassAppearanceRuntimeChecks.run(player);
                JoinedGlassRuntimeChecks.run(player);
                LargeCanopyRuntimeChecks.run(player);
                CanopyOpacityRuntimeChecks.run();
                VehicleCanopyRuntimeChecks.check(player.field_70170_p);
                // Places the item in the slot indexed by field_70461_c.
                player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, new ItemStack(ModItems.CONFIGURIZER));
                player.func_70634_a(40.5, 20.0, 38.5);
                player.field_71075_bZ.field_75100_b=true;
                player.field_71075_bZ.field_75101_c=true;
                // Called after the flags change, so the updated ability state is pushed out.
                player.func_71016_p();
            });
            state = 7;
            return false;
        }
        // Waits for the tile at POS to reach the client world; once ticks reaches 200 without it,
        // require fails.
        if (state == 7 && ticks >= 25) {
            if (TileEntityCanopy.at(mc.field_71441_e, POS) == null) {
                require(ticks < 200, "client destination tile did not arrive");
                return false;
            }
            pending = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                // Opens GUI id 14 for POS on the server; the instanceof check right after runs in
                // the same task, so a refusal shows up through pending.get().
                player.openGui(EvmeVel.instance, 14, player.field_70170_p, 40, 20, 40);
                require(player.field_71070_bA instanceof ContainerLargeCanopy, "server did not authorize canopy container");
            });
            state = 1;
            return false;
        }
        if (state == 1 && ticks == 25) {
            // The failure text names the open screen class (or "null") and the client tile, which
            // tells a refused open apart from a missing tile.
            require(mc.field_71462_r instanceof GuiLargeCanopy, "server did not open owner settings; screen="+(mc.field_71462_r==null?"null":mc.field_71462_r.getClass().getName())+" tile="+TileEntityCanopy.at(mc.field_71441_e, POS));
            CanopyPerformanceRuntimeChecks.run();
            LargeCanopyRuntimeChecks.icons(mc);
            CanopyOpacityRuntimeChecks.icons(mc);
            FrontCanopyDepthVisualChecks.run(mc, output);
            ProgrammableDialogRuntimeChecks.check(mc);
            GuiLargeCanopy gui = (GuiLargeCanopy)mc.field_71462_r;
            CanopySliderRuntimeChecks.check(mc, gui);
            // After this inversion, state 2 expects redstone true and activateOnPower false on the
            // server tile.
            CanopyTriggerInversionChecks.invertInGui(mc);
            // Writes the four slider fields by reflection, bypassing mouse input: depth 80, scale
            // 40, shade 12, tint 0; state 2 later requires exactly these values on the server
            // tile.
            for (String field : new String[] {"depth", "scale", "shade", "tint"}) {
                Field reflected = GuiLargeCanopy.class.getDeclaredField(field);
                reflected.setAccessible(true);
                reflected.setInt(gui, field.equals("depth") ? 80 : field.equals("scale") ? 40 : field.equals("shade") ? 12 : 0);
            }
            // func_73866_w_ runs after the fields are written, so whatever it derives from them
            // sees the forced values. ticks is zeroed by hand because no server task was queued.
            gui.func_73866_w_(); state=5; ticks=0; return false;
        }
        if (state == 5 && ticks == 15) {
            // The capture is taken before apply, so it shows the screen with the forced values.
            shot(mc, output, "large_canopy_settings");
            ((GuiLargeCanopy)mc.field_71462_r).apply();
            state=2; ticks=0; return false;
        }
        if (state == 2 && ticks == 30) {
            pending = mc.func_71401_C().func_152344_a(() -> {
                // Reads the tile from the server's world 0, not the client copy, so the check
                // proves the packet sent by apply reached the server.
                TileEntityCanopy tile = TileEntityCanopy.at(mc.func_71401_C().func_71218_a(0), POS);
                require(tile.large.depth == 80 && tile.large.scale == 40 && tile.large.shade == 12 && tile.large.tint == 0, "GUI live packet not applied");
                require(tile.large.redstone && !tile.large.activateOnPower, "GUI mouse trigger OFF packet applied");
                // The cell count must lie strictly between 25 and 125.
                require(tile.cells().size() < 125 && tile.cells().size() > 25, "live hollow footprint");
            });
            state = 3;
            return false;
        }
        if (state == 3 && ticks == 5) {
            mc.field_71439_g.func_71053_j();
            // Moves the server-side player to the same spot the client sets next, so both sides
            // agree on the camera position.
            pending = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0); player.field_71075_bZ.field_75100_b=true; player.field_71075_bZ.field_75101_c=true; player.func_70634_a(48.0,26.0,35.0); player.func_71016_p(); });
            state=6;
            return false;
        }
        if (state == 6 && ticks == 5) {
            mc.field_71474_y.field_74319_N = true;
            mc.field_71439_g.field_70145_X = true;
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            mc.field_71439_g.func_70107_b(48.0, 26.0, 35.0);
            // Aims the client camera from its eye position at (42.5, 22.5, 42.5). Yaw is
            // atan2(-dx, dz) in degrees: from x 48, z 35, dx is -5.5 and dz is 7.5, giving about
            // 36.3 degrees. Pitch is the negated angle of dy over the horizontal distance.
            Vec3d look = new Vec3d(42.5,22.5,42.5).func_178788_d(mc.field_71439_g.func_174824_e(1.0F));
            // Each assignment chain writes the same angle to both fields of its pair.
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = (float)Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = (float)-Math.toDegrees(Math.atan2(look.field_72448_b, Math.hypot(look.field_72450_a, look.field_72449_c)));
            state=4;
            ticks=0;
            return false;
        }
        if (state == 4 && ticks == 25) {
            shot(mc, output, "large_canopy_5x5_depth80");
            pending = mc.func_71401_C().func_152344_a(() -> {
                TileEntityCanopy tile = TileEntityCanopy.at(mc.func_71401_C().func_71218_a(0), POS);
                LargeCanopySettings settings = new LargeCanopySettings();
                // Copies the live settings by reading what the tile writes into a fresh compound;
                // only material then differs from the tile's current state.
                settings.read(tile.func_189515_b(new NBTTagCompound()));
                settings.material = 8;
                // Applied with a null second argument; the stage fails if apply returns false.
                require(LargeCanopyOwnership.apply(tile, null, settings), "material preview applies");
            });
            state=12;
            return false;
        }
        if (state == 12 && ticks == 30) {
            shot(mc, output, "canopy_material_fit");
            pending = mc.func_71401_C().func_152344_a(() -> {
                TileEntityCanopy tile = TileEntityCanopy.at(mc.func_71401_C().func_71218_a(0), POS);
                LargeCanopySettings settings = new LargeCanopySettings();
                settings.read(tile.func_189515_b(new NBTTagCompound()));
                // Same round trip as the previous stage, now changing only tileMaterial.
                settings.tileMaterial = true;
                require(LargeCanopyOwnership.apply(tile, null, settings), "tile preview applies");
            });
            state=13;
            return false;
        }
        if (state == 13 && ticks == 30) {
            shot(mc, output, "canopy_material_tile");
            mc.field_71439_g.func_71053_j();
            // Clears POS, places a new evmevel:canopy block with flag 2 and calls func_180633_a
            // with the player and a matching stack, so the next checks start from a freshly placed
            // canopy.
            pending = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP p=mc.func_71401_C().func_184103_al().func_181057_v().get(0); p.field_70170_p.func_175698_g(POS); BlockCanopy block=(BlockCanopy)Block.func_149684_b("evmevel:canopy"); p.field_70170_p.func_180501_a(POS, block.func_176223_P(), 2); block.func_180633_a(p.field_70170_p,POS,block.func_176223_P(),p,new ItemStack(block)); p.func_70634_a(40.5,20.0,38.5); });
            state=8;
            return false;
        }
        if (state == 8 && ticks == 25) {
            mc.field_71474_y.field_74319_N = false;
            // Reopens GUI id 14 at POS for the freshly placed block.
            pending = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP p=mc.func_71401_C().func_184103_al().func_181057_v().get(0); p.openGui(EvmeVel.instance,14,p.field_70170_p,40,20,40); });
            state=9;
            return false;
        }
        if (state == 9 && ticks == 25) {
            require(mc.field_71462_r instanceof GuiLargeCanopy, "sliding settings open");
            ProgrammableDialogRuntimeChecks.check(mc);
            GuiLargeCanopy gui=(GuiLargeCanopy)mc.field_71462_r;
            // Chooses the trapdoor texture, then fires synthetic presses for button ids 12 and 11.
            // State 10 requires slideForward, tileMaterial and the trapdoor material on the
            // server.
            gui.choose(ScreenHousingTextures.DEFAULT_TRAPDOOR);
            gui.func_146284_a(new GuiButton(12,0,0,""));
            gui.func_146284_a(new GuiButton(11,0,0,""));
            state=10; ticks=0; return false;
        }
        if (state == 10 && ticks == 30) {
            shot(mc, output, "canopy_slide_forward_settings");
            pending = mc.func_71401_C().func_152344_a(() -> {
                TileEntityCanopy tile=TileEntityCanopy.at(mc.func_71401_C().func_71218_a(0),POS);
                require(tile.large.slideForward && tile.large.tileMaterial, "GUI direction/layout packet applied");
                require(tile.large.material==ScreenHousingTextures.DEFAULT_TRAPDOOR, "unified picker material packet applied");
            });
            state=14;
            return false;
        }
        if (state == 14 && ticks == 5) {
            ((GuiLargeCanopy)mc.field_71462_r).choose(0x1000000D);
            state=15; ticks=0; return false;
        }
        if (state == 15 && ticks == 30) {
            pending = mc.func_71401_C().func_152344_a(() -> {
                TileEntityCanopy tile=TileEntityCanopy.at(mc.func_71401_C().func_71218_a(0),POS);
                require(tile.large.material==-1 && tile.large.shade==13, "unified picker returns to glass");
            });
            state=11;
            return false;
        }
        if (state == 11 && ticks == 5) {
            mc.field_71439_g.func_71053_j();
            // Swaps POS to an evmevel:front_canopy_glass block, placed the same way as the earlier
            // canopy, so the slider checks also run against this second block.
            pending = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP p=mc.func_71401_C().func_184103_al().func_181057_v().get(0); p.field_70170_p.func_175698_g(POS); BlockCanopy block=(BlockCanopy)Block.func_149684_b("evmevel:front_canopy_glass"); p.field_70170_p.func_180501_a(POS, block.func_176223_P(), 2); block.func_180633_a(p.field_70170_p,POS,block.func_176223_P(),p,new ItemStack(block)); });
            state=16;
            return false;
        }
        if (state == 16 && ticks == 25) {
            pending = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP p=mc.func_71401_C().func_184103_al().func_181057_v().get(0); p.openGui(EvmeVel.instance,14,p.field_70170_p,40,20,40); });
            state=17;
            return false;
        }
        if (state == 17 && ticks == 25) {
            require(mc.field_71462_r instanceof GuiLargeCanopy, "three-wide settings open");
            CanopySliderRuntimeChecks.check(mc, (GuiLargeCanopy)mc.field_71462_r);
            state=18; ticks=0; return false;
        }
        if (state == 18 && ticks == 30) {
            pending = mc.func_71401_C().func_152344_a(() -> {
                TileEntityCanopy tile=TileEntityCanopy.at(mc.func_71401_C().func_71218_a(0),POS);
                // After the slider checks on this block, the server must again hold depth 80 and
                // scale 40.
                require(tile.large.depth==80 && tile.large.scale==40, "three-wide drag final settings reached server");
            });
            state=19;
            return false;
        }
        if (state == 19 && ticks == 5) {
            mc.field_71439_g.func_71053_j();
            mc.field_71474_y.field_74319_N=true;
            // Builds the opacity gallery on the server; the three following stages each move the
            // camera, call prepared with index 0, 1 or 2, and capture.
            pending=mc.func_71401_C().func_152344_a(()->CanopyOpacityRuntimeChecks.gallery(mc.func_71401_C().func_71218_a(0)));
            state=20;
            return false;
        }
        if (state == 20 && ticks == 30) {
            camera(mc, 64.5,21,32,new Vec3d(64.5,20.5,40.5));
            state=21; ticks=0; return false;
        }
        if (state == 21 && ticks == 30) {
            CanopyOpacityRuntimeChecks.prepared(mc,0);
            shot(mc, output, "canopy_material_opacity");
            camera(mc, 67.5,23,44,new Vec3d(67.5,21.5,54.5));
            state=22; ticks=0; return false;
        }
        if (state == 22 && ticks == 30) {
            CanopyOpacityRuntimeChecks.prepared(mc,1);
            shot(mc, output, "front_canopy_material_opacity");
            camera(mc, 70.5,25,54,new Vec3d(70.5,22.5,68.5));
            state=23; ticks=0; return false;
        }
        if (state == 23 && ticks == 30) {
            CanopyOpacityRuntimeChecks.prepared(mc,2);
            shot(mc, output, "large_front_canopy_material_opacity");
            frameScene=0;
            // The lambda reads the static frameScene when it runs on the server, not a copied
            // value; this holds because tick returns early while pending is set, so frameScene
            // cannot change before the task runs.
            pending=mc.func_71401_C().func_152344_a(()->CanopyFrameDocumentationScenes.build(mc.func_71401_C().func_71218_a(0),frameScene));
            state=24; return false;
        }
        if (state == 24 && ticks >= 25) {
            // Picks a probe position from the scene index: scenes below 4 use x 104, later ones x
            // 100, and scenes 10 and up use y 25 instead of 20; scene 5, for example, probes (100,
            // 20, 40). The run fails if the tile is still missing when ticks reaches 200.
            if (TileEntityCanopy.at(mc.field_71441_e, new BlockPos(frameScene < 4 ? 104 : 100, frameScene >= 10 ? 25 : 20, 40)) == null) { require(ticks < 200, "documentation fixture did not arrive"); return false; }
            // Field of view is 40 for scenes below 4 and 35 for the rest.
            mc.field_71474_y.field_74334_X=frameScene<4?40.0F:35.0F;
            if (frameScene < 4) camera(mc,108,24,48,new Vec3d(105,21.2,41.5));
            else if (frameScene >= 10) camera(mc,117,21,54,new Vec3d(106.5,24.2,42));
            else if (frameScene >= 8) camera(mc,117,25,54,new Vec3d(106.5,21.2,42));
            else camera(mc,117,28,54,new Vec3d(106.5,22,42));
            state=25; ticks=0; return false;
        }
        if (state == 25 && ticks == 20) {
            shot(mc, output, CanopyFrameDocumentationScenes.NAMES[frameScene]);
            // After capturing the last name in NAMES, prints the pass line and returns true;
            // otherwise the next scene is built and state 24 waits for it.
            if (++frameScene == CanopyFrameDocumentationScenes.NAMES.length) {
                System.out.println("[evmevel][reprolab] large-canopy-live PASS GUI-live continuous-slider-drag both-frame-sizes slide-direction-packet unified-picker fit-tile material-opacity palette depth-extrema rotated-picking ownership vehicle-hull padded-items joined-fixed-frames screenshots=20");
                return true;
            }
            pending=mc.func_71401_C().func_152344_a(()->CanopyFrameDocumentationScenes.build(mc.func_71401_C().func_71218_a(0),frameScene));
            state=24; return false;
        }
        return false;
    }
    /**
     * Computes yaw and pitch from the eye point (y plus func_70047_e) to the target, using the
     * same formulas as state 6. It sets the server player's position and rotation, blocking on
     * get() until the server applies them, then sets the client player to match. Exceptions from
     * the server step propagate to tick.
     */
    private static void camera(Minecraft mc,double x,double y,double z,Vec3d target) throws Exception{Vec3d look=target.func_178788_d(new Vec3d(x,y+mc.field_71439_g.func_70047_e(),z));float yaw=(float)Math.toDegrees(Math.atan2(-look.field_72450_a,look.field_72449_c)),pitch=(float)-Math.toDegrees(Math.atan2(look.field_72448_b,Math.hypot(look.field_72450_a,look.field_72449_c)));mc.func_71401_C().func_152344_a(()->mc.func_71401_C().func_184103_al().func_181057_v().get(0).field_71135_a.func_147364_a(x,y,z,yaw,pitch)).get();mc.field_71439_g.func_70107_b(x,y,z);mc.field_71439_g.field_70177_z=mc.field_71439_g.field_70126_B=yaw;mc.field_71439_g.field_70125_A=mc.field_71439_g.field_70127_C=pitch;}
    private static void shot(Minecraft mc, File output, String name) throws Exception {
        // Captures the framebuffer at the client's field_71443_c by field_71440_d size and writes
        // it as PNG; for example, "large_canopy_settings" becomes shot_large_canopy_settings.png
        // in the output directory.
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                "png", new File(output, "shot_" + name + ".png"));
    }
}
