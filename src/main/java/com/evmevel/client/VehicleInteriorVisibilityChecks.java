/*
 * Places a temporary ground vehicle in the client world with the player seated inside, then
 * renders it at ten headings and checks the result pixel by pixel. `run` saves every player, view
 * and shadow-flag value it overwrites, and restores them in its finally block. `camera` clears and
 * aims an offscreen framebuffer before each draw. `colored` counts the pixels that were drawn. At
 * each heading an optional OptiFine shadow-pass draw comes first and must leave the `drawn` set
 * and the fallback count untouched; the main-camera fallback must then draw the hull.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Project;

/**
 * Renders a seated first-person view of a ground vehicle at several
 * headings and checks that the hull and its interior tiles stay visible
 * through the fallback draw, including under the OptiFine shadow pass
 * when OptiFine is present.
 */
final class VehicleInteriorVisibilityChecks {
    static void run(Minecraft mc, File output) throws Exception {
        // Stays null when the OptiFine class is absent, and every shadow-pass step checks for
        // that. Only a missing class is treated as absent; a missing field still throws out of
        // `run`.
        Field shadow = null;
        try {
            shadow = Class.forName("net.optifine.shaders.Shaders")
                    .getField("isShadowPass");
        } catch (ClassNotFoundException optionalRuntime) {
            /* Without OptiFine the shadow-pass checks are skipped. */
        }
        // Static field, so the null receiver is used; the saved value is written back in the
        // finally block.
        boolean oldShadow = shadow != null && shadow.getBoolean(null);
        int oldView = mc.field_71474_y.field_74320_O;
        Vec3d before = mc.field_71439_g.func_174791_d();
        double px = mc.field_71439_g.field_70169_q;
        double py = mc.field_71439_g.field_70167_r;
        double pz = mc.field_71439_g.field_70166_s;
        double lx = mc.field_71439_g.field_70142_S;
        double ly = mc.field_71439_g.field_70137_T;
        double lz = mc.field_71439_g.field_70136_U;
        float yaw = mc.field_71439_g.field_70177_z;
        float pitch = mc.field_71439_g.field_70125_A;
        // Both targets are 320x240, which must match the size passed to the screenshot reads and
        // the aspect ratio in `camera`.
        Framebuffer frame = new Framebuffer(320, 240, true);
        Framebuffer shadowTarget = new Framebuffer(320, 240, true);
        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
        VehicleStructure structure = fixture();
        craft.install(structure);
        craft.hover = true;
        craft.field_98038_p = true;
        // Puts the seat column directly over the player's x/z, 12 blocks higher. For example, a
        // player at x=100.3 with the seat at x=12 gives 88.3, floored by BlockPos to 88, so the
        // seat sits at x=100.
        BlockPos origin = new BlockPos(
                before.field_72450_a - structure.seat.func_177958_n(),
                before.field_72448_b + 12.0,
                before.field_72449_c - structure.seat.func_177952_p());
        craft.func_70107_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
        // Copies the placed coordinates into the craft's two other coordinate triples so all
        // stored copies agree with the placement.
        craft.field_70169_q = craft.field_70142_S = craft.field_70165_t;
        craft.field_70167_r = craft.field_70137_T = craft.field_70163_u;
        craft.field_70166_s = craft.field_70136_U = craft.field_70161_v;
        // The same fixed id is passed to the removal call in the finally block, so both must
        // change together.
        mc.field_71441_e.func_73027_a(-47101, craft);
        require(craft.isAddedToWorld(), "isolated craft is registered for fallback");

        RenderManager manager = mc.func_175598_ae();
        RenderGroundVehicle renderer = new RenderGroundVehicle(manager);
        // Reads the renderer's static `drawn` set (null instance) so the test can inspect it and
        // also seed or clear it.
        @SuppressWarnings("unchecked")
        Set<EntityGroundVehicle> drawn = (Set<EntityGroundVehicle>) ReflectionHelper.getPrivateValue(
                RenderGroundVehicle.class, null, "drawn");
        // `seated` is the camera point; every render call below passes the craft position minus
        // this point as its offset.
        Vec3d seated = craft.seatPosition(craft.visualPose(1.0f), mc.field_71439_g);
        float forward = structure.facing.func_185119_l();
        // Both matrix stacks are pushed here and popped in reverse order in the finally block,
        // which then leaves modelview mode selected.
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        // The resource is closed when the try body ends, before the finally block restores the
        // world and player state.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            mc.field_71474_y.field_74320_O = 0; /* first-person seated view */
            // The player is moved to the seat, and all three coordinate triples are set to it, so
            // the render manager is cached at that point.
            mc.field_71439_g.func_70107_b(seated.field_72450_a, seated.field_72448_b, seated.field_72449_c);
            mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = seated.field_72450_a;
            mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = seated.field_72448_b;
            mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = seated.field_72449_c;
            manager.func_180597_a(mc.field_71441_e, mc.field_71466_p,
                    mc.field_71439_g, null, mc.field_71474_y, 1.0f);
            manager.func_178628_a(seated.field_72450_a, seated.field_72448_b, seated.field_72449_c);

            /* Warm the renderer up with a series of forward-facing frames
             * before the heading checks. */
            for (int i = 0; i < 32; i++) {
                camera(mc, frame, forward);
                RenderGroundVehicle.beginFrame();
                renderer.func_76986_a(craft, craft.field_70165_t - seated.field_72450_a,
                        craft.field_70163_u - seated.field_72448_b,
                        craft.field_70161_v - seated.field_72449_c, 0.0f, 1.0f);
            }

            // Counts the headings that passed; it appears only in the PASS line.
            int cases = 0;
            // Offsets are in degrees from the structure's forward yaw. They include pairs on
            // either side of ±45 (44 and 46), quarter turns, and the reverse view at 180.
            for (int offset : new int[] {-90, -46, -44, -22, 0, 22, 44, 46, 90, 180}) {
                float heading = forward + offset;
                // Both yaw fields get the heading and both pitch fields get zero, so the view is
                // level.
                mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = heading;
                mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 0.0f;

                /* A draw during the OptiFine shadow pass must neither mark
                 * the craft as drawn nor trigger the late fallback. */
                camera(mc, shadowTarget, heading);
                // Starts a fresh frame, so the single fallback draw required below is counted from
                // this point.
                RenderGroundVehicle.beginFrame();
                if (shadow != null) {
                    shadow.setBoolean(null, true);
                    require(VehicleRenderPass.shadow(), "OptiFine shadow flag detected");
                    renderer.func_76986_a(craft, craft.field_70165_t - seated.field_72450_a,
                            craft.field_70163_u - seated.field_72448_b,
                            craft.field_70161_v - seated.field_72449_c, 0.0f, 1.0f);
                    // The shadow draw renders the craft directly, yet it must not enter `drawn`;
                    // otherwise the main-camera fallback below would skip the hull.
                    require(!drawn.contains(craft), "shadow draw must not satisfy main-view fallback");
                    int fallback = RenderGroundVehicle.fallbackDraws();
                    RenderGroundVehicle.renderMissing(1.0f);
                    require(RenderGroundVehicle.fallbackDraws() == fallback,
                            "no late world fallback inside shadow pass");
                    // Cleared before the main camera runs so the following checks render as the
                    // normal view.
                    shadow.setBoolean(null, false);
                } else {
                    // Without OptiFine there is no shadow draw, so the set is cleared directly to
                    // leave the craft unmarked for the fallback.
                    drawn.clear();
                }

                /* The main camera must then draw the hull through the fallback. */
                camera(mc, frame, heading);
                RenderGroundVehicle.renderMissing(1.0f);
                // Exactly one fallback draw is expected since `beginFrame`, and it must be the one
                // that marks the craft as drawn.
                require(drawn.contains(craft) && RenderGroundVehicle.fallbackDraws() == 1,
                        "main camera draws hull when origin is outside the visible section");
                // Reads the offscreen frame back into an image of the same 320x240 size.
                BufferedImage image = ScreenShotHelper.func_186719_a(320, 240, frame);
                int pixels = colored(image);
                // Out of 76,800 pixels, more than 100 must be non-black, which shows that some of
                // the hull or interior reached the frame.
                require(pixels > 100, "interior pixels remain visible heading=" + offset
                        + " count=" + pixels);
                // Only the forward heading checks the tile count, writes the reference image and
                // runs the negative control.
                if (offset == 0) {
                    require(RenderGroundVehicle.tileDraws() > 0,
                            "interior screen/tile renderers survive fallback");
                    ImageIO.write(image, "png",
                            new File(output, "vehicle-interior-forward.png"));

                    /* With the craft already marked as drawn the fallback
                     * is skipped and the frame stays empty. */
                    camera(mc, frame, heading);
                    // Marking the craft first makes `renderMissing` treat it as already drawn, so
                    // the freshly cleared frame must stay fully black.
                    drawn.add(craft);
                    RenderGroundVehicle.renderMissing(1.0f);
                    BufferedImage hidden = ScreenShotHelper.func_186719_a(320, 240, frame);
                    ImageIO.write(hidden, "png",
                            new File(output, "vehicle-interior-old-shadow-bookkeeping.png"));
                    require(colored(hidden) == 0, "old bookkeeping reproduces the empty interior");
                }
                cases++;
            }
            System.out.println("[evmevel][reprolab] vehicle-interior-visibility PASS"
                    + " headings=" + cases
                    + " first-person hull and tile pixels, hidden origin fallback,"
                    + " old-pass negative control; OptiFine shadow flag="
                    + (shadow != null));
        } finally {
            if (shadow != null) {
                shadow.setBoolean(null, oldShadow);
            }
            // Cleanup runs even after a failed check, so no test craft is left in the world or in
            // the renderer's bookkeeping.
            craft.func_70106_y();
            mc.field_71441_e.func_73028_b(-47101);
            RenderGroundVehicle.cleanup(mc.field_71441_e);
            mc.field_71439_g.func_70107_b(before.field_72450_a, before.field_72448_b, before.field_72449_c);
            mc.field_71439_g.field_70169_q = px;
            mc.field_71439_g.field_70167_r = py;
            mc.field_71439_g.field_70166_s = pz;
            mc.field_71439_g.field_70142_S = lx;
            mc.field_71439_g.field_70137_T = ly;
            mc.field_71439_g.field_70136_U = lz;
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
            mc.field_71474_y.field_74320_O = oldView;
            // Sets the render manager's cached position from the saved triple.
            manager.func_178628_a(lx, ly, lz);
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            // Frees both offscreen targets, then rebinds the main framebuffer so normal rendering
            // resumes on it.
            frame.func_147608_a();
            shadowTarget.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Binds `target`, clears it to opaque black with depth writes on, and enables depth and alpha
     * testing (alpha above 0.1). It then sets a 75-degree 4:3 perspective spanning 0.05 to 160 and
     * aims the view at `yaw`. The added 180 degrees turns the modelview to the player's heading,
     * and the downward shift lowers the scene by the player's eye height.
     */
    private static void camera(Minecraft mc, Framebuffer target, float yaw) {
        target.func_147610_a(true);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179082_a(0.0f, 0.0f, 0.0f, 1.0f);
        GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GlStateManager.func_179126_j();
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(GL11.GL_GREATER, 0.1f);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179096_D();
        Project.gluPerspective(75.0f, 320.0f / 240.0f, 0.05f, 160.0f);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179096_D();
        GlStateManager.func_179114_b(yaw + 180.0f, 0.0f, 1.0f, 0.0f);
        GlStateManager.func_179109_b(0.0f, -mc.field_71439_g.func_70047_e(), 0.0f);
    }

    /**
     * Masks off alpha and counts any non-zero RGB. Because `camera` clears to black, each counted
     * pixel was drawn after the clear.
     */
    private static int colored(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * When the system property names a file, the vehicle is read from the `Craft` compound of that
     * compressed NBT file. Otherwise a built-in cabin is assembled.
     */
    private static VehicleStructure fixture() throws Exception {
        String file = System.getProperty("evmevel.interiorFixture", "");
        if (!file.isEmpty()) {
            try (InputStream input = new FileInputStream(file)) {
                return VehicleStructure.read(CompressedStreamTools.func_74796_a(input).func_74775_l("Craft"));
            }
        }
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // A second seat block sits at the structure origin, well outside the cabin, while the seat
        // passed to the structure is inside it.
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
        BlockPos seat = new BlockPos(12, 1, 4);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        // Adds only the faces of the box x 10..15, y 0..5, z 2..6: 180 positions minus the 48
        // interior ones gives 132 shell cells around the seat at (12,1,4).
        for (int x = 10; x <= 15; x++) {
            for (int z = 2; z <= 6; z++) {
                for (int y = 0; y <= 5; y++) {
                    if (y == 0 || y == 5 || x == 10 || x == 15 || z == 2 || z == 6) {
                        cells.add(new VehicleStructure.Cell(new BlockPos(x, y, z),
                                Blocks.field_150340_R.func_176223_P(), null));
                    }
                }
            }
        }
        // The screen tile is placed inside the cabin at (14,2,4) facing west, toward the seat. Its
        // saved NBT goes into the cell so the tile renderer has data to draw.
        TileEntityAnimatedScreenSelector screen = new TileEntityAnimatedScreenSelector();
        BlockPos at = new BlockPos(14, 2, 4);
        screen.func_174878_a(at);
        cells.add(new VehicleStructure.Cell(at, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P()
                .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.WEST),
                screen.func_189515_b(new NBTTagCompound())));
        // Forward is east, so the seat at x=12 looks toward the screen at x=14.
        return new VehicleStructure(cells, seat, EnumFacing.EAST, 1);
    }

    /**
     * Each failed check throws with a prefixed message, which ends `run` through its finally
     * block.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("Vehicle interior visibility: " + message);
        }
    }
}
