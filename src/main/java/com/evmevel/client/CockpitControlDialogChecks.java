/*
 * Builds an unplaced cockpit tile in the client world and drives the real cockpit GUI against it,
 * reading private GUI state through reflection. It checks that new dialogs open on page 3 whatever
 * surface or throttle the player looks at. It then clicks real display and throttle buttons and
 * asserts their effect on the tile, and checks the throttle knob textures in both on/off states.
 * Finally it writes screenshots of the throttle page at two sizes and a two-frame model capture.
 * The player pose and the previous screen are restored in finally.
 */
package com.evmevel.client;

import com.evmevel.client.cockpits.CockpitModels;
import com.evmevel.client.cockpits.CockpitRenderer;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.tiles.TileEntityCockpit;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

// Drives the real cockpit dialog GUI and captures screenshots of its throttle page.
final class CockpitControlDialogChecks {
    static void run(Minecraft mc, File output) throws Exception {
        TileEntityCockpit tile = new TileEntityCockpit("cockpit");
        tile.func_145834_a(mc.field_71441_e);
        tile.func_174878_a(new BlockPos(2048, 128, 2048));
        ContainerCockpit container = new ContainerCockpit(tile, null);
        container.field_75152_c = -77;

        // The page index and the button list are private, so they are read through reflection; the
        // button field tries its readable name first and falls back to the other field name.
        Field page = GuiCockpit.class.getDeclaredField("page");
        page.setAccessible(true);
        Field buttons;
        try { buttons = GuiScreen.class.getDeclaredField("buttonList"); }
        catch (NoSuchFieldException ignored) { buttons = GuiScreen.class.getDeclaredField("field_146292_n"); }
        buttons.setAccessible(true);

        Vec3d original = mc.field_71439_g.func_174791_d();
        float yaw = mc.field_71439_g.field_70177_z;
        float pitch = mc.field_71439_g.field_70125_A;
        GuiScreen previous = mc.field_71462_r;
        try {
            // Looking at any surface or throttle pivot must open a new dialog
            // on the leftmost Screen tab.
            for (int i = 0; i < tile.data().surfaces.size(); i++) {
                CockpitData.Surface surface = tile.data().surfaces.get(i);
                // The target is the centre of the surface in world coordinates, and the eye sits
                // 0.1 off it along the surface normal.
                Vec3d target = surface.point(.5, .5).func_178787_e(new Vec3d(tile.func_174877_v()));
                Vec3d eye = target.func_178787_e(surface.normal.func_186678_a(.1));
                look(mc, eye, target);
                GuiCockpit gui = new GuiCockpit(container);
                require(page.getInt(gui) == 3, "new dialog starts on leftmost Screen tab " + surface.id);
            }
            for (Map.Entry<String, Vec3d> part : tile.data().pivots.entrySet()) {
                if (part.getKey().startsWith("throttle_")) {
                    // For throttles the eye sits at the seat at rider height plus the player's eye
                    // height, in cockpit-local coordinates that are shifted into world space
                    // below.
                    Vec3d eye = new Vec3d(tile.data().seat.field_72450_a, tile.data().riderY + mc.field_71439_g.func_70047_e(), tile.data().seat.field_72449_c);
                    // The target lies 4.5/16 = 0.28125 along a lever tilted 22.5 degrees toward
                    // +z, which is about 0.260 up and 0.108 along z from the pivot.
                    Vec3d target = part.getValue().func_72441_c(0, Math.cos(Math.toRadians(22.5)) * 4.5 / 16.0, Math.sin(Math.toRadians(22.5)) * 4.5 / 16.0);
                    look(mc, eye.func_178787_e(new Vec3d(tile.func_174877_v())), target.func_178787_e(new Vec3d(tile.func_174877_v())));
                    GuiCockpit gui = new GuiCockpit(container);
                    require(page.getInt(gui) == 3, "new dialog starts on leftmost Screen tab " + part.getKey());
                }
            }

            GuiCockpit displays = new GuiCockpit(container);
            displays.func_146280_a(mc, 854, 480);
            // Display pages start at page 2, so the page 3 that a new dialog opens on maps to
            // display index 1.
            int displayIndex = page.getInt(displays) - 2;
            TileEntityCockpit.Display screen = tile.displays.get(displayIndex);
            List<GuiButton> options = (List<GuiButton>)buttons.get(displays);
            // Display page button ids: 35 split, 36 half, 33 blank.
            GuiButton split = options.stream().filter(b -> b.field_146127_k == 35).findFirst().get();
            // Each click lands one pixel inside the button's top-left corner.
            displays.func_73864_a(split.field_146128_h + 1, split.field_146129_i + 1, 0);
            require(screen.split, "real split button enables two screen surfaces");
            GuiButton half = options.stream().filter(b -> b.field_146127_k == 36).findFirst().get();
            displays.func_73864_a(half.field_146128_h + 1, half.field_146129_i + 1, 0);
            GuiButton blank = options.stream().filter(b -> b.field_146127_k == 33).findFirst().get();
            displays.func_73864_a(blank.field_146128_h + 1, blank.field_146129_i + 1, 0);
            // After half is selected, blank must clear only the bottom texture and keep the top
            // texture set.
            require(screen.bottomTexture == -1 && screen.texture != -1, "bottom selection keeps top");

            for (String model : new String[] { "cockpit", "cockpit_single" }) {
                for (CockpitModels.Part part : CockpitModels.rig(model).parts) {
                    if (!part.id.startsWith("throttle_")) continue;
                    for (boolean on : new boolean[] { false, true }) {
                        IBakedModel baked = CockpitModels.baked(part.modelResource, -1, on);
                        Set<String> names = new HashSet<>();
                        // Null state and side with seed 0 collect the general quads, and each
                        // sprite name found is recorded for the artwork check.
                        for (BakedQuad q : baked.func_188616_a(null, null, 0L)) names.add(q.func_187508_a().func_94215_i());
                        require(names.contains(on ? "evmevel:blocks/thruster_controls/32px/cyan" : "evmevel:models/cockpits/amber"),
                                "knob artwork " + model + " " + part.id + " on=" + on + " " + names);
                    }
                }
            }

            TileEntityCockpit.Control throttle = tile.control("throttle_left");
            int index = tile.controls.indexOf(throttle);
            for (int[] size : new int[][] { { 854, 480 }, { 480, 270 } }) {
                GuiCockpit gui = new GuiCockpit(container);
                // Control pages follow the display pages, so the left throttle page is 2 plus the
                // display count plus its index in controls.
                page.setInt(gui, 2 + tile.displays.size() + index);
                gui.func_146280_a(mc, size[0], size[1]);
                List<GuiButton> list = (List<GuiButton>)buttons.get(gui);
                GuiButton low = null, high = null;
                for (GuiButton b : list) {
                    require(b.field_146127_k != 40, "physical throttle must not offer Toggle/Pulse");
                    if (b.field_146127_k == 42) low = b;
                    if (b.field_146127_k == 43) high = b;
                    // Every button must fit fully inside the window, checked at both 854x480 and
                    // 480x270.
                    require(b.field_146128_h >= 0 && b.field_146129_i >= 0 && b.field_146128_h + b.field_146120_f <= size[0] && b.field_146129_i + b.field_146121_g <= size[1], "throttle dialog bounds");
                }
                require(low != null && high != null, "Thruster Lever low/high controls");
                // Mouse button 0 raises the low limit and button 1 lowers it, so the expected
                // value goes 5, then 6, then back to 5, and the second size starts from 5.
                gui.func_73864_a(low.field_146128_h + 2, low.field_146129_i + 2, 0);
                require(throttle.min == 6, "left click increases low limit");
                gui.func_73864_a(low.field_146128_h + 2, low.field_146129_i + 2, 1);
                require(throttle.min == 5, "right click decreases low limit");
                // The GUI is drawn once so the framebuffer holds the dialog before it is saved as
                // a PNG named after the width.
                gui.func_73863_a(0, 0, 0);
                ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(output, "cockpit-throttle-dialog-" + size[0] + ".png"));
            }

            // Frame 0 renders the single-throttle layout, frame 1 the twin layout.
            DocumentationRenderCapture.capture(output, "cockpit-throttle-layout", 2, 2.15, 28, -28, 1.0, 0.65, 0.10, frame -> {
                // Frame 0 sets one throttle and frame 1 sets two. The throttle detent is frame *
                // 3, and every other control keeps its visual detent 0.
                tile.setThrottleCount(frame == 0 ? 1 : 2);
                CockpitRenderer.renderAnimated(tile.modelId(), 0, 0, 0,
                        EnumFacing.NORTH, 15728880,
                        id -> id.startsWith("throttle_") ? frame * 3 : tile.visualDetent(id, 0),
                        tile.sideTexture(), tile.getHeight());
            });
        } finally {
            mc.field_71439_g.func_70107_b(original.field_72450_a, original.field_72448_b, original.field_72449_c);
            mc.field_71439_g.field_70177_z = yaw;
            mc.field_71439_g.field_70125_A = pitch;
            mc.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] cockpit-control-dialog PASS leftmost initial Screen tab, four-step limits, left/right cycling and single/twin model captures");
    }

    private static void look(Minecraft mc, Vec3d eye, Vec3d target) {
        mc.field_71439_g.func_70107_b(eye.field_72450_a, eye.field_72448_b - mc.field_71439_g.func_70047_e(), eye.field_72449_c);
        Vec3d d = target.func_178788_d(eye);
        // Yaw comes from atan2(-dx, dz) and pitch from the negated elevation angle, so a target
        // straight ahead on +z gives yaw 0, and one straight below gives pitch 90, matching the
        // downward aim used in the canopy checks.
        mc.field_71439_g.field_70177_z = (float)Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c));
        mc.field_71439_g.field_70125_A = (float)-Math.toDegrees(Math.atan2(d.field_72448_b, Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c)));
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Cockpit control dialog: " + message);
    }
}
