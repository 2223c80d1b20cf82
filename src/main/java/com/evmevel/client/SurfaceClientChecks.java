/*
 * Runs client-side assertions for the turntable surface. It covers gear departure-state
 * transitions and their NBT round trips, offscreen renders of each selectable texture in two
 * layout modes, held-item transforms and footprints, damaged pad groups, and the configuration
 * dialog at two viewport sizes. run is the entry point: it calls SurfaceRenderChecks.run,
 * heldItem, damagedPads, the texture render loop and dialogs in that order, and the first failed
 * require throws, so nothing after it runs. Each render helper draws into its own Framebuffer
 * inside a TurntableRenderState, captures pixels with ScreenShotHelper and counts pixels whose
 * colour differs from the 0x203040 clear colour as drawn. PNG captures go into the out directory
 * and a PASS line is printed per section.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.container.ContainerSurface;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.surface.SquareLayout;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSurfaceLayout;
import com.evmevel.turntable.TurntableTextures;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/** Actual gear departure, dialog, native held-item, FBO tile/fit and dirty-state checks. */
final class SurfaceClientChecks {
    /**
     * Every check goes through here. A false condition throws IllegalStateException with msg after
     * the "Surface client: " prefix, and that exception ends the whole run.
     */
    private static void require(boolean ok, String msg) {
        if (!ok) throw new IllegalStateException("Surface client: " + msg);
    }

    static void run(Minecraft mc, File out) throws Exception {
        // A fresh gear moved to progress 0.5 must already report surfaceActive, and calling
        // target(false) then target(true) midstroke must keep it active.
        GearTileEntity gear = new GearTileEntity();
        gear.correctProgress(0.5D);
        require(gear.surfaceActive(), "departure from extended endpoint remains active");
        gear.target(false); gear.target(true);
        require(gear.surfaceActive(), "reversing midstroke retains departure texture");
        // The compound written by func_189515_b is kept as the reference. A second compound from
        // func_74737_b has the "SurfaceDepartureActive" key removed, giving a snapshot without
        // that key. Loading it and calling sync must not make the key reappear in the next written
        // compound.
        NBTTagCompound reversedMidstroke = gear.func_189515_b(new NBTTagCompound());
        NBTTagCompound legacyFlight = reversedMidstroke.func_74737_b();
        legacyFlight.func_82580_o("SurfaceDepartureActive");
        GearTileEntity legacy = new GearTileEntity();
        legacy.func_145839_a(legacyFlight); legacy.sync();
        require(!legacy.func_189515_b(new NBTTagCompound()).func_74764_b("SurfaceDepartureActive"), "previous-release in-flight snapshots keep their original NBT shape before gameplay resumes");
        // Loading the unmodified compound must restore the active flag. The same gear then walks
        // from the other end: progress 0 deactivates it, and a target(true), 0.5, target(false)
        // round started from there stays inactive. Progress 1 activates it again.
        GearTileEntity load = new GearTileEntity();
        load.func_145839_a(reversedMidstroke);
        require(load.surfaceActive(), "reload keeps departure texture");
        load.correctProgress(0.0D); require(!load.surfaceActive(), "retracted endpoint becomes inactive");
        load.target(true); load.correctProgress(0.5D); load.target(false);
        require(!load.surfaceActive(), "reversing departure from retracted endpoint stays inactive");
        load.correctProgress(1.0D); require(load.surfaceActive(), "extended endpoint becomes active");

        // Order matters only for failure reporting: the first failing section stops the run, so
        // later sections report nothing.
        SurfaceRenderChecks.run(mc);
        heldItem(mc, out); damagedPads(mc, out);
        // Holds one rolling hash per capture, so identical renders collapse into a single entry
        // and only distinct images add to the count.
        Set<Integer> frames = new HashSet<Integer>();
        // Starts at index 6 and renders each id in mode 1 and mode 2, named "tile" and "fit" in
        // the file names. With IDS of length L this makes 2*(L-6) renders, so the later
        // requirement of 12 distinct hashes needs L of at least 12.
        for (int i = 6; i < TurntableTextures.IDS.length; i++) for (int mode : new int[]{1, 2}) {
            BufferedImage image = render(mc, TurntableTextures.IDS[i], mode, false);
            // Only the first id in mode 1 is rendered a second time with hostileAppState. All
            // 256x256 ARGB values of that render must equal the clean capture exactly.
            if (i == 6 && mode == 1) {
                BufferedImage contaminated = render(mc, TurntableTextures.IDS[i], mode, true);
                require(Arrays.equals(image.getRGB(0, 0, 256, 256, null, 0, 256), contaminated.getRGB(0, 0, 256, 256, null, 0, 256)), "actual TESR pixels survive incoming alpha/depth/texture/translation contamination");
            }
            ImageIO.write(image, "png", new File(out, "shot_surface_" + TurntableTextures.IDS[i] + "_" + (mode == 1 ? "tile" : "fit") + ".png"));
            // Masking with 0xffffff drops alpha before comparing to the background. The hash
            // multiplies by 31 and adds each colour in row order over all 65536 pixels.
            int painted = 0, hash = 1;
            for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) {
                int c = image.getRGB(x, y) & 0xffffff;
                if (c != 0x203040) painted++;
                hash = 31 * hash + c;
            }
            // 40000 of the 65536 pixels is about 61 percent of the frame, so a render that leaves
            // most of the view at the clear colour fails.
            require(painted > 40000, "actual multi-cell selected artwork visibly fills pad " + TurntableTextures.IDS[i] + " pixels=" + painted);
            frames.add(hash);
        }
        // Twelve renders that all differ reach the minimum, while two identical tile and fit
        // frames for the same id would count once and can push the total below it.
        require(frames.size() >= 12, "native selected artwork and Tile/Fit produce distinct actual frames");
        dialogs(mc, out);
        System.out.println("[evmevel][reprolab] surface-client PASS 16 actual native-artwork multi-cell Tile/Fit FBO frames compact GUI320/460 wheel/drag previous/next independent state selection");
    }

    /**
     * Reflection reaches the GuiProgrammableSurface fields textures, layout, on, off and active by
     * name, so renaming any of them makes this throw NoSuchFieldException. The player's
     * field_71070_bA container is saved first, and the finally block puts it back and turns
     * keyboard repeat events off even when a check fails.
     */
    static void dialogs(Minecraft mc, File out) throws Exception {
        TileEntityTurntableSurface tile = new TileEntityTurntableSurface();
        Field picker = GuiProgrammableSurface.class.getDeclaredField("textures");
        Field layout = GuiProgrammableSurface.class.getDeclaredField("layout");
        Field on = GuiProgrammableSurface.class.getDeclaredField("on");
        Field off = GuiProgrammableSurface.class.getDeclaredField("off");
        Field activeField = GuiProgrammableSurface.class.getDeclaredField("active");
        for (Field field : new Field[]{picker, layout, on, off, activeField}) field.setAccessible(true);
        Container previous = mc.field_71439_g.field_71070_bA;
        try {
            // Runs the same sequence at 320x240 and 460x340. Click coordinates come from a
            // ProgrammableDialogLayout built with the same size rather than fixed offsets, so they
            // move with the layout.
            for (int[] size : new int[][]{{320, 240}, {460, 340}}) {
                GuiProgrammableSurface gui = new GuiProgrammableSurface(new ContainerSurface(tile));
                gui.field_147002_h.field_75152_c = -91;
                gui.func_146280_a(mc, size[0], size[1]);
                ProgrammableDialogLayout layout2 = new ProgrammableDialogLayout(size[0], size[1]);
                // Only the left and top edges are checked against zero, and only the bottom edge
                // against the viewport height. The right edge is not checked against the width.
                require(gui.getGuiTop() >= 0 && gui.getGuiLeft() >= 0 && gui.getGuiTop() + gui.getYSize() <= size[1], "dialog fits compact viewport");
                HousingTextureList list = (HousingTextureList) picker.get(gui);
                // The wheel uses a delta of -120 at a point inside the list. The click lands 3
                // pixels past listWidth, the scrollbar's hit region, and the drag goes to 40
                // pixels above the layout bottom. release ends the drag before the next clicks.
                require(list.wheel(layout2.listX + 4, layout2.top + 87, -120), "wheel addresses surface picker");
                require(list.click(layout2.listX + layout2.listWidth + 3, layout2.top + 98, 0), "surface scrollbar hit region");
                require(list.drag(layout2.top + layout2.height - 40), "surface scrollbar drag");
                list.release();
                // From the default layout 2, mouse button 1 on the layout control must give 1, and
                // button 0 on the same spot must return to 2, so stepping goes both ways.
                gui.func_73864_a(layout2.controlsX + 3, layout2.top + 34, 1);
                require(((Integer) layout.get(gui)).intValue() == 1, "right click selects previous layout from default Fit");
                gui.func_73864_a(layout2.controlsX + 3, layout2.top + 34, 0);
                require(((Integer) layout.get(gui)).intValue() == 2, "left click selects next layout back to Fit");
                list.setSelected(ScreenHousingTextures.DEFAULT_TRAPDOOR);
                require(list.selected() == ScreenHousingTextures.DEFAULT_TRAPDOOR, "main trapdoor artwork selectable on surface");
                GuiButton inactive = layout2.tab(91, 0, 2, "Inactive");
                // Clicks 3 pixels in from the tab button's field_146128_h and field_146129_i
                // position, which places the click inside the button.
                gui.func_73864_a(inactive.field_146128_h + 3, inactive.field_146129_i + 3, 0);
                require(!((Boolean) activeField.get(gui)).booleanValue(), "Inactive tab selects inactive artwork");
                // The active artwork is read before choose, so the check below can prove that
                // choosing on the Inactive tab changes only off. The expected off value is the
                // fromMaterialChoice round trip of the chosen material string.
                String selectedOn = (String) on.get(gui);
                gui.choose(TurntableTextures.materialChoice("landing"));
                require(off.get(gui).equals(TurntableTextures.fromMaterialChoice(TurntableTextures.materialChoice("landing"))) && on.get(gui).equals(selectedOn), "inactive selection preserves active artwork");
                String selectedOff = (String) off.get(gui);
                GuiButton active = layout2.tab(90, 1, 2, "Active");
                gui.func_73864_a(active.field_146128_h + 3, active.field_146129_i + 3, 0);
                require(((Boolean) activeField.get(gui)).booleanValue(), "Active artwork tab above picker selects active state");
                gui.choose(TurntableTextures.materialChoice("copier-output"));
                require(off.get(gui).equals(selectedOff) && on.get(gui).equals(TurntableTextures.fromMaterialChoice(TurntableTextures.materialChoice("copier-output"))), "active selection preserves inactive artwork");
                // One dialog capture is written per width, as shot_surface_dialog_320.png and
                // shot_surface_dialog_460.png.
                ImageIO.write(DialogRenderCapture.image(mc, gui, size[0], size[1]), "png", new File(out, "shot_surface_dialog_" + size[0] + ".png"));
            }
        } finally {
            mc.field_71439_g.field_71070_bA = previous;
            Keyboard.enableRepeatEvents(false);
        }
        System.out.println("[evmevel][reprolab] surface-dialog PASS actual320/460 compact/normal scroll/drag/previous/next independent Active/Inactive");
    }

    private static void heldItem(Minecraft mc, File out) throws Exception {
        // Compares the surface item against plain stone, a full cube, used as the reference for
        // transforms and pixel footprint.
        ItemStack surface = new ItemStack(Block.func_149684_b("evmevel:turntable_surface"));
        ItemStack stone = new ItemStack(Blocks.field_150348_b);
        IBakedModel model = mc.func_175599_af().func_184393_a(surface, mc.field_71441_e, mc.field_71439_g);
        IBakedModel native16 = mc.func_175599_af().func_184393_a(stone, mc.field_71441_e, mc.field_71439_g);
        int frames = 0;
        // The GUI transform keeps its own value, with 0.5 in the x of field_178363_d. Only the six
        // other transform types below must match stone.
        require(model.func_177552_f().func_181688_b(ItemCameraTransforms.TransformType.GUI).field_178363_d.x == 0.5F, "Surface padded GUI transform is retained");
        for (ItemCameraTransforms.TransformType type : new ItemCameraTransforms.TransformType[]{
            ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND,
            ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND,
            ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
            ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND,
            ItemCameraTransforms.TransformType.GROUND,
            ItemCameraTransforms.TransformType.FIXED
        }) {
            ItemTransformVec3f surfaceTransform = model.func_177552_f().func_181688_b(type);
            ItemTransformVec3f nativeTransform = native16.func_177552_f().func_181688_b(type);
            // All three vector fields of the surface transform must equal stone's for the current
            // type.
            require(surfaceTransform.field_178364_b.equals(nativeTransform.field_178364_b)
                && surfaceTransform.field_178365_c.equals(nativeTransform.field_178365_c)
                && surfaceTransform.field_178363_d.equals(nativeTransform.field_178363_d), "Surface uses native cube_all camera transform " + type);
            BufferedImage image = itemFrame(mc, surface, type);
            BufferedImage nativeImage = itemFrame(mc, stone, type);
            // Indices 0 to 3 are min x, min y, max x and max y of the drawn pixels, and index 4 is
            // their count. Each edge may differ from stone's by at most one pixel, and more than
            // 20 pixels must be drawn.
            int[] actual = inkBounds(image), expected = inkBounds(nativeImage);
            require(actual[4] > 20, "actual held Surface geometry is visible " + type);
            for (int i = 0; i < 4; i++) require(Math.abs(actual[i] - expected[i]) <= 1, "actual Surface held/ground/fixed footprint matches a normal block " + type);
            // Only the first-person right-hand frame is saved as an image; the others are checked
            // only.
            if (type == ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND) ImageIO.write(image, "png", new File(out, "shot_surface_native_hand_size.png"));
            frames++;
        }
        System.out.println("[evmevel][reprolab] surface-held-size PASS actualcameraFBO=" + frames + " nativecube_all first/third bothhands ground fixed; paddedGUIunchanged");
    }

    /**
     * Min x and min y start at 64 and max x and max y at -1, so the first drawn pixel sets all
     * four. A single drawn pixel at (10, 20) gives {10, 20, 10, 20, 1}, and an empty image returns
     * {64, 64, -1, -1, 0}.
     */
    private static int[] inkBounds(BufferedImage image) {
        int[] box = new int[]{64, 64, -1, -1, 0};
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) if ((image.getRGB(x, y) & 0xffffff) != 0x203040) {
            box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y);
            box[2] = Math.max(box[2], x); box[3] = Math.max(box[3], y); box[4]++;
        }
        return box;
    }

    static BufferedImage itemFrame(Minecraft mc, ItemStack stack, ItemCameraTransforms.TransformType type) {
        // A 64x64 target shared by the surface and stone renders, so their bounds compare in the
        // same pixel space.
        Framebuffer frame = new Framebuffer(64, 64, true);
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        // The same ±0.8 box is used for both stacks, so any size difference in the model shows up
        // as different bounds.
        GlStateManager.func_179130_a(-0.8D, 0.8D, -0.8D, 0.8D, -10.0D, 10.0D);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true); GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            // 0.1254902, 0.1882353 and 0.2509804 are 32/255, 48/255 and 64/255, the same colour as
            // the 0x203040 key tested in inkBounds and the other pixel counts.
            GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a); GlStateManager.func_179098_w();
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            // 516 is GL_GREATER in OpenGL, so fragments with alpha at or below 0.1 are dropped
            // instead of drawn.
            GlStateManager.func_179141_d(); GlStateManager.func_179092_a(516, 0.1F);
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F); mc.field_71460_t.func_175072_h();
            RenderHelper.func_74520_c();
            mc.func_175599_af().func_181564_a(stack, type);
            RenderHelper.func_74518_a();
            // The capture is taken inside the try, so its return value already holds the pixels
            // when the finally block runs.
            return ScreenShotHelper.func_186719_a(64, 64, frame);
        } finally {
            // Repeats the mode 5889 and 5888 matrix calls made before the try and calls
            // func_147608_a on frame. It then calls func_147610_a on the game's framebuffer, so
            // this cleanup also happens when rendering throws.
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    private static void damagedPads(Minecraft mc, File out) throws Exception {
        // Counts pad renders: six normals, two removal cases and three surviving pads each give
        // 36.
        int checked = 0;
        Block surface = Block.func_149684_b("evmevel:turntable_surface");
        Block controller = Block.func_149684_b("evmevel:turntable_controller");
        // Each normal is tried with the group's root cell removed and with a non-root member
        // removed.
        for (EnumFacing normal : EnumFacing.values()) for (boolean rootLost : new boolean[]{false, true}) {
            TurntableGeometry.Face face = TurntableGeometry.Face.valueOf(normal.name());
            // The owner controller sits two blocks from start along normal.func_176734_d(), and
            // the four cells come from face.point over a 2x2 grid at depth 0.
            BlockPos start = new BlockPos(3, 3, 3), owner = start.func_177967_a(normal.func_176734_d(), 2);
            List<BlockPos> cells = new ArrayList<BlockPos>();
            for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
                double[] d = face.point(a, b, 0.0D); cells.add(start.func_177963_a(d[0], d[1], d[2]));
            }
            SquareLayout square = SquareLayout.of(cells, normal);
            // When the root is not removed, the first cell in list order that is not the root is
            // removed instead.
            BlockPos lost = rootLost ? square.root : cells.stream().filter(p -> !p.equals(square.root)).findFirst().get();
            TileEntityTurntableController cursor = new TileEntityTurntableController();
            // The controller is stored disabled with a new random captureId, and its layout is the
            // full 2x2 square read back through write.
            cursor.func_174878_a(owner); cursor.enabled = false; cursor.captureId = UUID.randomUUID();
            cursor.layout = TurntableSurfaceLayout.read(square.write());
            List<VehicleStructure.Cell> snapshot = new ArrayList<VehicleStructure.Cell>();
            snapshot.add(new VehicleStructure.Cell(owner, controller.func_176223_P(), cursor.func_189515_b(new NBTTagCompound())));
            for (BlockPos pos : cells) if (!pos.equals(lost)) {
                TileEntityTurntableSurface padTile = new TileEntityTurntableSurface();
                // Each surviving pad still carries the owner, cursor.key and the full 2x2 group,
                // so only the missing cell makes the snapshot damaged.
                padTile.func_174878_a(pos); padTile.owner = owner; padTile.ownerKey = cursor.key; padTile.surfaceOff = "landing"; padTile.setGroup(square);
                snapshot.add(new VehicleStructure.Cell(pos, surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING, normal), padTile.func_189515_b(new NBTTagCompound())));
            }
            // Tiles are read back from a VehicleWorld over the displayed snapshot, not from the
            // objects built above.
            VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(snapshot));
            for (BlockPos pos : cells) if (!pos.equals(lost)) {
                TileEntityTurntableSurface live = (TileEntityTurntableSurface) view.func_175625_s(pos);
                // Each remaining pad must be locked with no controller and fall back to a one-cell
                // appearance layout rooted at its own position.
                require(live.locked() && live.controller() == null && live.appearanceLayout().size == 1 && live.appearanceLayout().root.equals(pos), "damaged recovery claim keeps each remaining cell protected and self-rendered " + normal + rootLost);
                BufferedImage image = damagedFace(mc, live, normal);
                int opaque = 0;
                for (int color : image.getRGB(0, 0, 64, 64, null, 0, 64)) {
                    if ((color & 0xffffff) != 0x203040) opaque++;
                }
                // 1800 of the 4096 pixels is about 44 percent of the 64x64 frame.
                require(opaque > 1800, "actual damaged pad TESR remains opaque and visible after " + (rootLost ? "root" : "member") + " removal " + normal + " pixels=" + opaque);
                checked++;
                // One image per normal: only in the root-removed case, and only for the first
                // surviving cell.
                if (rootLost && pos.equals(cells.stream().filter(p -> !p.equals(lost)).findFirst().get()))
                    ImageIO.write(image, "png", new File(out, "shot_surface_damaged_" + normal.func_176610_l() + ".png"));
            }
        }
        System.out.println("[evmevel][reprolab] surface-damaged-client PASS actual-TESR-FBO-cases=" + checked + " six normals root/member removal retained protection self-root opaque faces");
    }

    /**
     * Renders one pad through TETurntableSurface into a 64x64 frame so that damagedPads can count
     * its visible pixels.
     */
    static BufferedImage damagedFace(Minecraft mc, TileEntityTurntableSurface live, EnumFacing face) {
        Framebuffer frame = new Framebuffer(64, 64, true);
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-0.6D, 0.6D, -0.6D, 0.6D, -4.0D, 4.0D);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F); GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            mc.field_71460_t.func_175072_h();
            // The 90-degree call uses axis (1,0,0) for Y-axis faces and (0,1,0) for X-axis faces.
            // Z-axis faces get no rotation.
            if (face.func_176740_k() == EnumFacing.Axis.Y) GlStateManager.func_179114_b(90F, 1F, 0F, 0F);
            else if (face.func_176740_k() == EnumFacing.Axis.X) GlStateManager.func_179114_b(90F, 0F, 1F, 0F);
            TETurntableSurface renderer = new TETurntableSurface();
            renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            // Offsets of -0.5 on each axis centre the unit block in the ±0.6 view box.
            renderer.func_192841_a(live, -0.5D, -0.5D, -0.5D, 0F, -1, 1F);
            return ScreenShotHelper.func_186719_a(64, 64, frame);
        } finally {
            // Same cleanup as in itemFrame: the matrix calls mirror the setup and both
            // framebuffers are handled even when rendering fails.
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    private static BufferedImage render(Minecraft mc, String id, int layout, boolean hostileAppState) {
        // The tile is placed in the client world at a fixed position, and its appearance is set by
        // editing the written compound and loading it back.
        TileEntityTurntableSurface tile = new TileEntityTurntableSurface();
        tile.func_145834_a(mc.field_71441_e); tile.func_174878_a(new BlockPos(540, 110, 180));
        NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
        // Sets SurfaceOff to the id, SurfaceLayout to the mode and SurfaceGroupSize to 4.
        tag.func_74778_a("SurfaceOff", id); tag.func_74768_a("SurfaceLayout", layout);
        tag.func_74768_a("SurfaceGroupSize", 4); tile.func_145839_a(tag);
        // The loaded tile must report a 4-cell group rooted at its own position, so the render
        // goes through the grouped root path.
        require(tile.appearanceLayout().size == 4 && tile.appearanceLayout().root.equals(tile.func_174877_v()), "FBO fixture invokes actual grouped root renderer");
        // The atlas sprite for texture(id, true) must report a width of 512.
        require(mc.func_147117_R().func_110572_b(TurntableTextures.texture(id, true)).func_94211_a() == 512, "actual native Surface atlas retains512 master " + id);
        Framebuffer frame = new Framebuffer(256, 256, true);
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-2.2D, 2.2D, -2.2D, 2.2D, -10.0D, 10.0D);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a); GlStateManager.func_179098_w();
            // 515 is GL_LEQUAL, the baseline depth test that the contaminated case inverts.
            GlStateManager.func_179141_d(); GlStateManager.func_179092_a(516, 0.1F); GlStateManager.func_179143_c(515);
            GlStateManager.func_179135_a(true, true, true, true); mc.field_71460_t.func_175072_h();
            GlStateManager.func_179114_b(90F, 1F, 0F, 0F);
            if (hostileAppState) {
                // Leave a strict alpha test, an inverted depth test, the lightmap unit active
                // without texturing and a buffer translation behind; the renderer must reset
                // them itself or these real pixels change.
                GlStateManager.func_179092_a(516, 1.0F); GlStateManager.func_179143_c(516);
                GlStateManager.func_179138_g(OpenGlHelper.field_77476_b); GlStateManager.func_179090_x();
                Tessellator.func_178181_a().func_178180_c().func_178969_c(99.0D, 99.0D, 99.0D);
            }
            TETurntableSurface r = new TETurntableSurface();
            r.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            // A non-origin offset: the renderer must enter the tile-local pose itself.
            r.func_192841_a(tile, -2.0D, -1.0D, -2.0D, 0F, -1, 1F);
            // glFinish waits for all queued drawing to complete before the pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, frame);
        } finally {
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * A private constructor, since every member is static and nothing creates instances.
     */
    private SurfaceClientChecks() { }
}
