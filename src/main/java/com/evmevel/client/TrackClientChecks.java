/*
 * Runs a client-side self-test of the Track blocks and throws on the first failed condition. It
 * checks which Track registry items show in creative tabs and compares the baked quad extents with
 * `TrackGeometry` bounds over many style, facing, mask and mount combinations. It also renders
 * swing-arm fixtures into offscreen framebuffers and counts non-background pixels, checks the foot
 * transform in both payload modes, and renders the gear dialog with an injected error to count
 * coloured pixels. `arm` builds each fixture from hand-written NBT inside a `VehicleWorld`.
 * `render` and `errorDialog` both call `projection` and `clear` first and always run `finish` in a
 * finally block.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackGeometry;
import com.evmevel.gear.track.TrackParts;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.property.IExtendedBlockState;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class TrackClientChecks {
    /**
     * Every check in this class goes through here, so the first false condition aborts the whole
     * run and later checks never execute.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("Track client: " + message);
    }

    /**
     * Checks run in a fixed order: registry visibility, mesh bounds, rotating render sheet, foot
     * transform, then the error dialog. The PASS line prints only if all of them hold, and
     * `output` is used as the directory for every PNG written.
     */
    public static void run(Minecraft mc, File output) throws Exception {
        // Exactly one Track registry item is visible in JEI/creative, and it is the canonical one.
        int visible = 0;
        for (TrackBlock block : TrackRegistry.BLOCKS) {
            Item item = Item.func_150898_a(block);
            boolean shown = false;
            // An item counts as shown when at least one of its tabs is non-null; an empty tab
            // array leaves it hidden.
            for (Object tab : item.getCreativeTabs()) shown |= tab != null;
            if (shown) visible++;
            else require(block != TrackRegistry.COMPACT, "canonical Track remains available");
        }
        // Together with the loop's rule that `COMPACT` may not be hidden, this makes `COMPACT` the
        // one visible Track item.
        require(visible == 1, "only one creative/JEI Track registry item");

        // Compare the extent of the emitted quad vertices with the selection/collision bounds.
        int cases = 0;
        // Each facing in the array adds 3 styles × 4 masks × 3 mounts = 36 cases, and `cases`
        // counts the ones that pass.
        for (int style = 0; style < 3; style++) for (EnumFacing facing : EnumFacing.field_176754_o)
        for (int mask : new int[] {0, 1, 5, 15})
        for (TrackAppearance.Mount mount : new TrackAppearance.Mount[]
             {TrackAppearance.Mount.NONE, TrackAppearance.Mount.SOCKET, TrackAppearance.Mount.TOP_HIGH}) {
            TrackAppearance appearance = new TrackAppearance(mask, mount, 0, 0);
            IBlockState state = ((IExtendedBlockState) TrackRegistry.COMPACT.func_176223_P()
                    .func_177226_a(TrackBlock.FACING, facing))
                    .withProperty(TrackAppearance.PROPERTY, appearance)
                    .withProperty(TrackAppearance.STYLE, style);
            // The model is chosen from the clean state, but quads are asked for with the full
            // extended state so that appearance and style reach the model.
            IBakedModel model = mc.func_175602_ab().func_184389_a(((IExtendedBlockState) state).getClean());
            List<BakedQuad> quads = model.func_188616_a(state, null, 0L);
            require(!quads.isEmpty(), "canonical Track emits selected style " + style
                    + " facing=" + facing + " assembled="
                    + state.func_177229_b(TrackBlock.ASSEMBLED)
                    + " model=" + model.getClass().getName());
            AxisAlignedBB bounds = TrackGeometry.bounds(TrackTopology.Style.values()[style], facing, appearance);
            // Indices 0–2 hold the minimum x, y, z and indices 3–5 the maximum, matching the order
            // of `expected`; the infinities let the first vertex set both.
            double[] actual = {
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
            };
            for (BakedQuad q : quads) {
                require(q.func_187508_a() != mc.func_147117_R().func_174944_f(),
                        "selected style native sprite resolves");
                int[] data = q.func_178209_a();
                for (int v = 0; v < 4; v++) for (int axis = 0; axis < 3; axis++) {
                    // `data.length / 4` is the per-vertex stride for four vertices, and each
                    // vertex begins with x, y, z stored as float bits. With 28 ints, for example,
                    // vertex 2's y sits at 2*7+1 = 15.
                    double c = Float.intBitsToFloat(data[v * data.length / 4 + axis]);
                    actual[axis] = Math.min(actual[axis], c);
                    actual[axis + 3] = Math.max(actual[axis + 3], c);
                }
            }
            double[] expected = {bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c,
                    bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f};
            // The 0.00002 tolerance absorbs float rounding, so every face of the mesh extent must
            // meet the bound on that side.
            for (int i = 0; i < 6; i++) require(Math.abs(actual[i] - expected[i]) < 0.00002D,
                    "native rotated geometry and selection/collision bounds agree style="
                    + style + " side=" + facing + " component=" + i
                    + " native=" + actual[i] + " bound=" + expected[i]);
            cases++;
        }

        // The sheet is 768×256, with each style in its own 256-pixel column; style 1 occupies x
        // 256–511.
        BufferedImage sheet = new BufferedImage(256 * 3, 256, BufferedImage.TYPE_INT_ARGB);
        for (int style = 0; style < 3; style++) {
            GearTileEntity arm = arm(mc, style, true, 0D);
            BufferedImage image = render(mc, arm);
            int ink = 0;
            for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) {
                int rgb = image.getRGB(x, y); sheet.setRGB(style * 256 + x, y, rgb);
                // `clear` fills with 32, 48, 64, which is 0x20, 0x30, 0x40, so any pixel other
                // than 0x203040 after masking alpha counts as drawn. More than 800 of the 65536
                // pixels must be drawn.
                if ((rgb & 0x00ffffff) != 0x203040) ink++;
            }
            require(ink > 800, "actual rotating Track assembly visibly renders style=" + style);
        }
        ImageIO.write(sheet, "png", new File(output, "shot_track_rotating_styles.png"));

        // With rotate on, foot vertices at y −0.5 and +0.5 must land at the same y. With rotate
        // off, their y difference must stay exactly 1.
        for (boolean rotate : new boolean[]{false, true}) {
            GearTileEntity arm = arm(mc, 0, rotate, 0D);
            GearMotion.Vec a = arm.pose(0D).transformFootVertex(0.5, -0.5, 0.5);
            GearMotion.Vec b = arm.pose(0D).transformFootVertex(0.5, 0.5, 0.5);
            require(rotate ? Math.abs(b.y - a.y) < 1e-8 : Math.abs(b.y - a.y - 1D) < 1e-8,
                    "actual saved Track payload rotate/level mode controls native foot transform");
            // `onArm` applied to `SINGLE` must drop the mount to `NONE`, and `forCell` must then
            // yield exactly one part.
            TrackAppearance selected = TrackGeometry.onArm(TrackAppearance.SINGLE);
            require(selected.mount == TrackAppearance.Mount.NONE
                    && TrackParts.forCell(TrackTopology.Style.COMPACT, EnumFacing.NORTH, selected).size() == 1,
                    "rotating swivel replaces Track socket instead of drawing overlapping joint");
        }
        errorDialog(mc, output);
        System.out.println("[sampleworks][reprolab] track-client PASS canonical-one-creative/JEI item "
                + "savedstyle emitted-mesh-bound-comparisons=" + cases
                + " actual rotated styles FBO joint replacement rotate/level normals and compact ERROR dialog");
    }

    /**
     * Builds an assembled swing-arm controller at (2,2,2) plus two compact Track cells, all from
     * NBT. It returns the tile entity that the `VehicleWorld` view creates, not one from the
     * client world. A progress of exactly 1 also marks the target as deployed.
     */
    private static GearTileEntity arm(Minecraft mc, int style, boolean rotate, double progress) {
        BlockPos root = new BlockPos(2, 2, 2);
        GearTileEntity template = new GearTileEntity();
        template.func_174878_a(root);
        // Starting from a fresh tile's written NBT keeps its default keys, and the lines below
        // override only the gear settings.
        NBTTagCompound tag = template.func_189515_b(new NBTTagCompound());
        tag.func_74757_a("GearController", true);
        tag.func_74757_a("GearOperational", true);
        tag.func_74757_a("GearConfigured", true);
        tag.func_74768_a("GearHeight", 1);
        tag.func_74768_a("GearFootFacing", EnumFacing.NORTH.func_176736_b());
        tag.func_74778_a("GearKind", "TRACK");
        tag.func_74778_a("GearMode", rotate ? "ROTATE" : "ROTATE_LEVEL");
        tag.func_74778_a("GearDirection", "NORTH");
        tag.func_74757_a("ArmRotatePayload", rotate);
        tag.func_74780_a("GearProgress", progress);
        tag.func_74757_a("GearTargetDeployed", progress == 1D);
        NBTTagList feet = new NBTTagList();
        // Two int triples, one for each Track cell added by the loop below (z = 0 and z = 1).
        feet.func_74742_a(new NBTTagIntArray(new int[]{0, -1, 0}));
        feet.func_74742_a(new NBTTagIntArray(new int[]{0, -1, 1}));
        tag.func_74782_a("GearFeet", feet);

        List<VehicleStructure.Cell> cells = new java.util.ArrayList<VehicleStructure.Cell>();
        cells.add(new VehicleStructure.Cell(root, GearRegistry.GEAR_SWING_ARM.func_176223_P()
                .func_177226_a(com.evmevel.gear.GearBlock.ASSEMBLED, true), tag));
        for (int z = 0; z < 2; z++) {
            BlockPos at = root.func_177977_b().func_177970_e(z);
            TrackTile track = new TrackTile(); track.func_174878_a(at); track.style(style);
            NBTTagCompound data = track.func_189515_b(new NBTTagCompound());
            // Each Track cell records its offset back to `root` in the form `func_177986_g`
            // returns.
            data.func_74772_a("GearOwnerOffset", root.func_177973_b(at).func_177986_g());
            cells.add(new VehicleStructure.Cell(at, TrackRegistry.COMPACT.func_176223_P()
                    .func_177226_a(TrackBlock.ASSEMBLED, true), data));
        }
        VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        GearTileEntity arm = (GearTileEntity) view.func_175625_s(root);
        // Without an operational TRACK controller, the render and transform checks would be
        // testing a different fixture.
        require(arm.isOperational() && arm.assembly().kind()
                == com.evmevel.gear.core.GearTopology.FootKind.TRACK,
                "isolated native Track controller fixture");
        return arm;
    }

    /**
     * Draws the arm into a 256×256 framebuffer with a ±1.8 view, tilted 25° about x and 35° about
     * y, then reads the pixels back; `finish` runs even if drawing throws.
     */
    private static BufferedImage render(Minecraft mc, GearTileEntity arm) {
        Framebuffer frame = new Framebuffer(256, 256, true);
        projection(-1.8, 1.8, -1.8, 1.8);
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            clear(frame);
            GlStateManager.func_179114_b(25F, 1F, 0F, 0F);
            GlStateManager.func_179114_b(35F, 0F, 1F, 0F);
            GearRenderer renderer = new GearRenderer(); renderer.func_147497_a(
                    TileEntityRendererDispatcher.field_147556_a);
            // The −0.5 offsets on x and z put the root block's centre on the rotation axis.
            renderer.func_192841_a(arm, -0.5D, 0D, -0.5D, 1F, -1, 1F);
            // Waits for drawing to complete so the read-back sees the finished frame.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, frame);
        } finally { finish(mc, frame); }
    }

    private static void errorDialog(Minecraft mc, File output) throws Exception {
        // `lastError` is private, so reflection injects the message that the dialog should show.
        Field error = GearTileEntity.class.getDeclaredField("lastError");
        error.setAccessible(true);
        // The player's current container is saved here and restored in the outer finally, along
        // with turning key repeat off, whatever the outcome.
        Container previous = mc.field_71439_g.field_71070_bA;
        try {
            for (int[] size : new int[][]{{320, 240}, {460, 340}}) {
                GearTileEntity arm = arm(mc, 0, true, 1D);
                error.set(arm, "Clear the Track stroke before deploying");
                GuiModularGear gui = new GuiModularGear(new ContainerModularGear(arm));
                gui.field_147002_h.field_75152_c = -93;
                gui.func_146280_a(mc, size[0], size[1]);
                Framebuffer frame = new Framebuffer(size[0], size[1], true);
                projection(0D, size[0], size[1], 0D);
                try (TurntableRenderState ignored = new TurntableRenderState()) {
                    clear(frame); gui.func_73863_a(-1, -1, 0F);
                    BufferedImage image = ScreenShotHelper.func_186719_a(size[0], size[1], frame);
                    int red = 0;
                    // Scans a strip from 20 to 2 pixels above the dialog's bottom edge, with rows
                    // clamped to the image and columns inset 12 pixels per side. For example,
                    // guiTop 40 and ySize 160 give rows 180–197.
                    for (int y = Math.max(0, gui.getGuiTop() + gui.getYSize() - 20);
                         y < Math.min(size[1], gui.getGuiTop() + gui.getYSize() - 2); y++)
                        for (int x = gui.getGuiLeft() + 12; x < gui.getGuiLeft() + gui.getXSize() - 12; x++)
                            if ((image.getRGB(x, y) & 0x00ffffff) == 0xFF8888) red++;
                    // More than 25 pixels in that strip must exactly match 0xFF8888.
                    require(red > 25, "server Track deploy error is visibly red in compact dialog");
                    ImageIO.write(image, "png", new File(output, "shot_track_error_dialog_" + size[0] + ".png"));
                } finally { finish(mc, frame); }
            }
        } finally {
            mc.field_71439_g.field_71070_bA = previous; Keyboard.enableRepeatEvents(false);
        }
    }

    /**
     * `render` passes a symmetric ±1.8 box, while `errorDialog` passes bottom = height and top =
     * 0, so y = 0 is the top edge as in GUI coordinates. Depth spans ±1000, and the calls must be
     * undone by `finish`.
     */
    private static void projection(double left, double right, double bottom, double top) {
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(left, right, bottom, top, -1000D, 1000D);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
    }
    private static void clear(Framebuffer frame) {
        frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179132_a(true);
        // This fill colour is the 0x203040 background that `render`'s ink count skips.
        GlStateManager.func_179082_a(32/255F, 48/255F, 64/255F, 1F);
        GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GlStateManager.func_179126_j(); GlStateManager.func_179098_w(); GlStateManager.func_179140_f();
        GlStateManager.func_179129_p(); GlStateManager.func_179084_k(); GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(516, 0.1F); GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        Minecraft.func_71410_x().field_71460_t.func_175072_h();
    }
    /**
     * Paired with `projection`, it reverses that method's calls and then switches away from the
     * offscreen frame; both callers run it in finally.
     */
    private static void finish(Minecraft mc, Framebuffer frame) {
        GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(5888); frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
    }
    private TrackClientChecks() {}
}
