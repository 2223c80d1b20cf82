/*
 * Places each frame machine design as a formed block next to the player, in every facing of
 * EnumFacing.field_176754_o, and renders it into 128-pixel offscreen images to assert pixel-level
 * behaviour. For designs with a chip, run rewrites the tile's own tag through the empty,
 * inserting, inserted, retained and legacy-security states and captures the mount with reader. For
 * each authored surface slot it compares screen-off, artwork and inactive states with surface.
 * Both helpers draw through capture, which sets up a fixed projection on a fresh framebuffer and
 * restores the render state afterwards. Any failed check throws through require, the test block is
 * always removed, and a PASS line with the counters is printed only when every check holds.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.client.constructors.MachineVisualMotion;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.tiles.TileEntityConstructor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class MachineDisplayVisualChecks {
    /**
     * Width and height of every capture, and the upper bound for whole-image comparisons:
     * differences over 0..SIZE checks all 128 × 128 = 16384 pixels.
     */
    private static final int SIZE = 128;

    /**
     * Turns a failed check into an IllegalStateException prefixed "Machine pixels: ", which aborts
     * run after its finally block removes the test block.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Machine pixels: " + why);
    }

    static void run(Minecraft mc, File output) throws Exception {
        // One position, at player x + 2, fixed y 90 and player z + 2, is reused for every design
        // and facing, so each placement replaces the previous block and tile.
        BlockPos pos = new BlockPos(mc.field_71439_g.field_70165_t + 2, 90, mc.field_71439_g.field_70161_v + 2);
        int readers = 0;
        int surfaces = 0;
        try {
            for (FrameMachineDesign spec : FrameMachineDesign.all()) {
                // Designs with neither a chip nor surfaces have nothing to capture, so no block is
                // placed for them.
                if (!spec.hasChip() && spec.surfaces.length <= 0) continue;
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    BlockConstructorCore block =
                        (BlockConstructorCore) Block.func_149684_b("evmevel:" + spec.block);
                    mc.field_71441_e.func_180501_a(pos, block.func_176223_P()
                        .func_177226_a(BlockVandorDirectional.FACING, facing)
                        .func_177226_a(BlockConstructorCore.FORMED, true), 2);
                    TileEntityConstructor tile = (TileEntityConstructor) mc.field_71441_e.func_175625_s(pos);
                    // The tile's own written tag is edited and read back through func_145839_a, so
                    // each state change takes the same load path as saved data. The tag is reused
                    // for every later step, so keys set earlier stay in force.
                    NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
                    tag.func_74757_a("NavigationSecurity", spec.hasChip());
                    tag.func_74757_a("NavigationScreenOn", false);
                    tag.func_74772_a("TokenInsertStarted", mc.field_71441_e.func_82737_E());
                    tag.func_74772_a("TokenInsertionSequence", 1L);
                    tile.func_145839_a(tag);
                    if (spec.hasChip()) {
                        MachineMountSurface mount = tile.mount();
                        // Captured before InsertedToken is set and while the screen is off, giving
                        // the baseline with no chip in the holder.
                        BufferedImage empty = reader(mc, tile, mount, 0, false);
                        tag.func_74782_a("InsertedToken", new ItemStack(ModItems.DATA_CHIP, 1, 4)
                            .func_77955_b(new NBTTagCompound()));
                        tag.func_74757_a("NavigationScreenOn", true);
                        tile.func_145839_a(tag);
                        BufferedImage inserting = reader(mc, tile, mount, 0, false);
                        // Ages 0, 8 and 40 drive TokenSlotVisualMotion. The checks below need ages
                        // 0 and 8 to differ on more than 100 pixels, and ages 8 and 40 to match
                        // exactly, so the motion must be over by age 8.
                        BufferedImage inserted = reader(mc, tile, mount, 8, false);
                        BufferedImage retained = reader(mc, tile, mount, 40, false);
                        BufferedImage reference = reader(mc, tile, mount, 40, true);
                        require(differences(inserting, inserted, 0, SIZE) > 100,
                            "native insertion moves into holder " + spec.design + facing);
                        // Only the central square from 52 to 75 on both axes is compared (24 × 24
                        // = 576 pixels). reader centres the mount in the image, so the holder sits
                        // there, and more than 30 of those pixels must change.
                        require(differences(empty, inserted, 52, 76) > 30,
                            "chip remains visible in holder " + spec.design + facing);
                        // The two images are written before the matching require throws, so a
                        // failing pair is left on disk to inspect.
                        if (differences(inserted, retained, 0, SIZE) != 0) {
                            ImageIO.write(inserted, "png", new File(output,
                                "reader-before-" + spec.design + "-" + facing + ".png"));
                            ImageIO.write(retained, "png", new File(output,
                                "reader-retained-" + spec.design + "-" + facing + ".png"));
                        }
                        require(differences(inserted, retained, 0, SIZE) == 0,
                            "retained chip stays after animation " + spec.design + facing);
                        // The reference capture draws the mount directly through TETokenSlot.
                        // Inside the central 576 pixels it must match the full renderer's output
                        // exactly.
                        require(differences(inserted, reference, 52, 76) == 0,
                            "same authored mount contents and proportions " + spec.design + facing);
                        // Clearing NavigationSecurity and reloading must keep the mount, keep the
                        // tile non-empty by func_191420_l and leave screenSettings().security
                        // false. The render at age 40 must then be unchanged. The mount captured
                        // before these reloads is still the one passed to reader.
                        tag.func_74757_a("NavigationSecurity", false);
                        tile.func_145839_a(tag);
                        require(tile.mount() != null && !tile.func_191420_l()
                                && !tile.screenSettings().security,
                            "legacy Security false leaves visible data holder and retained chip");
                        BufferedImage dataOnly = reader(mc, tile, mount, 40, false);
                        require(differences(dataOnly, inserted, 0, SIZE) == 0,
                            "legacy Security false cannot hide or change native data holder "
                                + spec.design + facing);
                        tag.func_74757_a("NavigationSecurity", true);
                        tile.func_145839_a(tag);
                        require(differences(inserted, reader(mc, tile, mount, 40, false), 0, SIZE) == 0,
                            "legacy Security true is ignored without changing retained holder");
                        if (spec.design.equals("standalone_dish")
                                || spec.design.equals("meridian_core")) {
                            // For these two designs, the authored chip_anchor is rotated for the
                            // facing, width and depth, then shifted by the tile position minus the
                            // pivot. The result must land on mount.center within 1.0e-16 by
                            // func_72436_e.
                            Vec3d anchor = new Vec3d(spec.chip_anchor[0], spec.chip_anchor[1],
                                spec.chip_anchor[2]);
                            Vec3d mapped = MachineMountSurface.rotate(anchor, facing,
                                spec.width, spec.depth).func_178787_e(new Vec3d(
                                tile.func_174877_v().func_177973_b(tile.pivot())));
                            require(mapped.func_72436_e(mount.center) < 1.0e-16,
                                "visible native holder maps to actual interaction anchor");
                            ImageIO.write(inserted, "png", new File(output,
                                "machine_socket_" + spec.design + "_" + facing + ".png"));
                        }
                        if (facing == EnumFacing.NORTH) {
                            ImageIO.write(inserted, "png", new File(output,
                                "machine_reader_" + spec.design + ".png"));
                            ImageIO.write(dataOnly, "png", new File(output,
                                "machine_reader_data_only_" + spec.design + ".png"));
                        }
                        readers++;
                    }
                    // Holds one texture index per surface slot, with -1 meaning none. Each slot is
                    // set to artwork and then reset to -1 before the next, so at most one slot
                    // shows artwork at a time.
                    int[] choices = new int[spec.surfaces.length];
                    Arrays.fill(choices, -1);
                    for (int slot = 0; slot < choices.length; slot++) {
                        choices[slot] = -1;
                        tag.func_74783_a("MachineSurfaceTextures", choices);
                        tag.func_74757_a("NavigationScreenOn", true);
                        tile.func_145839_a(tag);
                        // Three captures per slot: off has index -1 with the screen on, on has the
                        // artwork index with the screen on, and inactive keeps the artwork with
                        // the screen off.
                        BufferedImage off = surface(mc, tile, slot);
                        choices[slot] = NavigationRuntimeChecks.artwork();
                        tag.func_74783_a("MachineSurfaceTextures", choices);
                        tile.func_145839_a(tag);
                        BufferedImage on = surface(mc, tile, slot);
                        tag.func_74757_a("NavigationScreenOn", false);
                        tile.func_145839_a(tag);
                        BufferedImage inactive = surface(mc, tile, slot);
                        // 40 to 87 on both axes covers the central 48 × 48 pixels. With the screen
                        // off, the artwork must not change a single one of them.
                        require(differences(off, inactive, 40, 88) == 0,
                            "inactive surface stays black inside actual model");
                        // The screen is switched back on so that the next slot's off capture is
                        // again taken with the screen on.
                        tag.func_74757_a("NavigationScreenOn", true);
                        tile.func_145839_a(tag);
                        // 10 to 117 covers 108 × 108 = 11664 pixels. Artwork must change more than
                        // 500 of them compared with the empty screen.
                        require(differences(off, on, 10, 118) > 500,
                            "selected artwork on authored " + spec.design
                                + spec.surfaces[slot].id + facing);
                        if (facing == EnumFacing.NORTH) ImageIO.write(on, "png", new File(output,
                            "machine_surface_" + spec.design + "_" + slot + ".png"));
                        choices[slot] = -1;
                        surfaces++;
                    }
                }
            }
        } finally {
            // Runs on failure as well, so a failed check never leaves the test block in the world.
            mc.field_71441_e.func_175698_g(pos);
        }
        System.out.println("[evmevel] machine-display-pixels PASS reader-poses="
            + readers + " surfaces=" + surfaces
            + " native insertion retained data chip always-visible mount "
            + "legacy-security-ignored exact authored screen/keyboard planes four facings");
    }

    /**
     * Counts pixels whose packed ARGB values differ within the square [min, max) × [min, max); the
     * same range is used for both axes. For example, min 52 and max 76 checks 576 pixels. Both
     * images must be at least max pixels wide and high.
     */
    private static int differences(BufferedImage a, BufferedImage b, int min, int max) {
        int count = 0;
        for (int x = min; x < max; x++) for (int y = min; y < max; y++) {
            if (a.getRGB(x, y) != b.getRGB(x, y)) count++;
        }
        return count;
    }

    /**
     * Frames a 0.9 × 0.9 block area, half extent 0.45, around the mount. The Y rotation of 180
     * plus the facing's modelYRotation is applied before the mount is moved to the origin. The
     * machine motion is pinned at 0, while age drives only the token slot motion.
     */
    private static BufferedImage reader(Minecraft mc, TileEntityConstructor tile,
            MachineMountSurface mount, double age, boolean reference) throws Exception {
        Vec3d center = mount.center.func_178788_d(new Vec3d(tile.func_174877_v()));
        return capture(mc, 0.45, 0.45, () -> {
            int turn = NavigationLayout.Facing.valueOf(tile.facing().name()).modelYRotation;
            GlStateManager.func_179114_b(180F + turn, 0, 1, 0);
            MachineVisualMotion.at(0, () -> TokenSlotVisualMotion.at(age, () -> {
                // The reference branches pass the negated absolute mount.center to TETokenSlot as
                // offsets. The full renderer is called at 0, 0, 0, so it needs the explicit
                // translation by the centre relative to the tile position instead.
                if (reference && tile.builder()) {
                    TETokenSlot.embedded(tile, mount, -mount.center.field_72450_a, -mount.center.field_72448_b,
                        -mount.center.field_72449_c, 0);
                } else if (reference) {
                    TETokenSlot.nativeMount(tile, mount, -mount.center.field_72450_a,
                        -mount.center.field_72448_b, -mount.center.field_72449_c, 0);
                } else {
                    GlStateManager.func_179137_b(-center.field_72450_a, -center.field_72448_b, -center.field_72449_c);
                    TEConstructor renderer = (TEConstructor)
                        TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                    renderer.func_192841_a(tile, 0, 0, 0, 0, -1, 1);
                }
            }));
        });
    }

    private static BufferedImage surface(Minecraft mc, TileEntityConstructor tile, int slot)
            throws Exception {
        FrameMachineDesign spec = tile.core().specification();
        FrameMachineDesign.Surface surface = spec.surfaces[slot];
        // Each authored corner is rotated with the same rotate call that is used for the chip
        // anchor, then taken relative to the pivot. The centre is the midpoint of corners 0 and 2,
        // u runs along edge 0→1, v along edge 0→3, and n is their normalised cross product.
        Vec3d[] p = new Vec3d[4];
        for (int i = 0; i < 4; i++) {
            double[] point = surface.corners[i];
            p[i] = MachineMountSurface.rotate(new Vec3d(point[0], point[1], point[2]),
                tile.facing(), spec.width, spec.depth)
                .func_178788_d(new Vec3d(tile.pivot()));
        }
        Vec3d center = p[0].func_178787_e(p[2]).func_186678_a(0.5d);
        Vec3d u = p[1].func_178788_d(p[0]).func_72432_b();
        Vec3d v = p[3].func_178788_d(p[0]).func_72432_b();
        Vec3d n = u.func_72431_c(v).func_72432_b();
        // Column-major basis change that lays the surface plane flat towards the camera.
        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        matrix.put(new float[] {
            (float) u.field_72450_a, (float) v.field_72450_a, (float) n.field_72450_a, 0,
            (float) u.field_72448_b, (float) v.field_72448_b, (float) n.field_72448_b, 0,
            (float) u.field_72449_c, (float) v.field_72449_c, (float) n.field_72449_c, 0,
            0, 0, 0, 1}).flip();
        // Half extents of 0.6 times each edge length make the frame 1.2 times the surface, so the
        // surface fills about 128 / 1.2 ≈ 107 pixels. This matches the 10 to 117 region that run
        // checks.
        return capture(mc, p[1].func_72438_d(p[0]) * 0.6, p[3].func_72438_d(p[0]) * 0.6,
            () -> {
                // The translation is issued after the matrix, so it acts on points first: the
                // surface centre moves to the origin before the u, v, n rows turn it to face the
                // camera.
                GlStateManager.func_179110_a(matrix);
                GlStateManager.func_179137_b(-center.field_72450_a, -center.field_72448_b, -center.field_72449_c);
                TEConstructor renderer = (TEConstructor)
                    TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                MachineVisualMotion.at(0, () -> renderer.func_192841_a(tile, 0, 0, 0, 0, -1, 1));
            });
    }

    /**
     * A fresh SIZE framebuffer with depth is created per capture and released in finally. The
     * projection spans ±halfWidth, ±halfHeight and -16 to 16 in depth.
     */
    private static BufferedImage capture(Minecraft mc, double halfWidth, double halfHeight,
            Runnable render) throws Exception {
        Framebuffer frame = new Framebuffer(SIZE, SIZE, true);
        TurntableRenderState saved = new TurntableRenderState();
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-halfWidth, halfWidth, -halfHeight, halfHeight, -16, 16);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            frame.func_147610_a(true);
            // A fixed clear colour makes the background identical in every capture, so differences
            // count only pixels where the model itself changed.
            GlStateManager.func_179082_a(0.12F, 0.16F, 0.20F, 1);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            render.run();
            // The pixels are read before the finally block unbinds and releases the framebuffer.
            return ScreenShotHelper.func_186719_a(SIZE, SIZE, frame);
        } finally {
            // The matrices pushed above are popped in reverse order, leaving modelview active.
            // Then the saved render state is closed, the frame is released and the main
            // framebuffer is bound again, so later game rendering is unaffected.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            saved.close();
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }
}
