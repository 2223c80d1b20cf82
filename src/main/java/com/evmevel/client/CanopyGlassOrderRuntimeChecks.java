/*
 * Checks offscreen that the canopy glass keeps tinting an opaque background behind it across
 * several draw orders and real renderers. `run` builds a small `VehicleWorld` for each case with
 * `fixture`, renders it several times through `draw` in different draw-order modes, and compares
 * the 256-pixel-square readbacks with `differences`. Any failed comparison throws an
 * `IllegalStateException` from `require` and ends the whole run. `draw` temporarily replaces the
 * tile entity dispatcher's world and camera fields, the GL matrices, attributes and framebuffer,
 * and restores them all in its finally block, so it has to be called on the thread that owns the
 * GL context. Result images are written as PNG files into the output directory.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

final class CanopyGlassOrderRuntimeChecks {
    /**
     * Canopy position. Background cells sit at `ROOT` plus (x, y, 2), and both the view transform
     * and the dispatcher camera in `draw` are derived from it.
     */
    private static final BlockPos ROOT = new BlockPos(3, 3, 3);
    /**
     * Edge length in pixels of the offscreen framebuffer, of every readback image and of each
     * montage panel; `differences` scans exactly `SIZE` by `SIZE` pixels.
     */
    private static final int SIZE = 256;

    /**
     * Every failed check throws instead of being counted, so one failure aborts all remaining
     * cases.
     */
    private static void require(boolean ok, String text) {
        if (!ok)
            throw new IllegalStateException("canopy glass order: " + text);
    }

    private static void clean(String stage) {
        // `glGetError` returns one queued flag per call. Any non-zero code fails with the stage
        // label, so an error left by earlier code shows up at the "entry" checkpoint rather than
        // being blamed on a later step.
        int error = GL11.glGetError();
        require(error == GL11.GL_NO_ERROR, "OpenGL error " + error + " at " + stage);
    }

    /** Pilot seat, canopy, then a width-by-width grid of background cells two blocks behind. Negative material keeps native glass. */
    private static VehicleWorld fixture(Minecraft mc, int width, int material, String background) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        // Pilot seat at the structure origin, which is also where the vehicle and turntable modes
        // place their entity or surface cell.
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        TileEntityCanopy canopy = new TileEntityCanopy();
        canopy.func_174878_a(ROOT);
        canopy.anchor = ROOT;
        // Fixed large-panel settings shared by every case; the native case (negative material)
        // keeps tint 1 and the default material.
        canopy.large.depth = 16;
        canopy.large.scale = 71;
        canopy.large.shade = 14;
        canopy.large.tint = 1;
        if (material >= 0) {
            // For material 0 or 1 a material is chosen from an item stack and the tint becomes the
            // loop value, so material 0 gives tint 0 and material 1 gives tint 1.
            canopy.large.material = CustomBlockMaterials.choice(new ItemStack(Blocks.field_150340_R));
            canopy.large.tint = material;
        }
        // Base tile data is written first and the large-panel settings go into the same compound,
        // so the cell's NBT carries both.
        NBTTagCompound tag = canopy.func_189515_b(new NBTTagCompound());
        canopy.large.write(tag);
        // Width 3 selects the front canopy glass block and any other width the large one; facing
        // north matches the structure facing below.
        cells.add(new VehicleStructure.Cell(ROOT,
                (width == 3 ? Block.func_149684_b("evmevel:front_canopy_glass")
                        : Block.func_149684_b("evmevel:large_front_canopy_glass")).func_176223_P()
                        .func_177226_a((IProperty) BlockCanopy.FACING, EnumFacing.NORTH),
                tag));
        // Example: width 3 gives nine cells at (3..5, 3..5, 5); width 5 gives 25 cells reaching
        // (7, 7, 5).
        for (int x = 0; x < width; x++)
            for (int y = 0; y < width; y++) {
                BlockPos pos = ROOT.func_177982_a(x, y, 2);
                NBTTagCompound data = null;
                final IBlockState state;
                // "vanilla" yields a plain block with no tile data. Any other name that is not
                // "wall" or "porthole" (here "screen") falls through to the screen selector block.
                if (background.equals("vanilla"))
                    state = Blocks.field_150339_S.func_176223_P();
                else {
                    state = (background.equals("wall") || background.equals("porthole")
                            ? (background.equals("porthole") ? ModBlocks.PROGRAMMABLE_PORTHOLE_WALL
                            : ModBlocks.PROGRAMMABLE_WALL).func_176223_P().func_177226_a(
                            (IProperty) BlockProgrammableWall.FACING, EnumFacing.NORTH)
                            : ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P()
                            .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.NORTH));
                    // Every non-vanilla cell, wall and porthole included, gets the same selector
                    // tile data with glass shade 14 and a housing texture.
                    TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
                    tile.func_174878_a(pos);
                    tile.setGlassShade(14);
                    tile.setHousingTexture(CustomBlockMaterials.choice(new ItemStack(Blocks.field_150339_S)));
                    data = tile.func_189515_b(new NBTTagCompound());
                }
                cells.add(new VehicleStructure.Cell(pos, state, data));
            }
        // Structure origin zero, facing north; the `VehicleWorld` serves these cells by position,
        // which `draw` relies on for `func_175625_s(ROOT)`.
        return new VehicleWorld(mc.field_71441_e,
                new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
    }

    /**
     * Draws only the cells in the plane `ROOT` z + 2, so the seat and canopy are never part of the
     * background.
     */
    private static void background(Minecraft mc, VehicleWorld world, int pass) {
        // State is reset on every call, so each pass starts from the same depth, cull, lighting
        // and colour settings whatever was drawn before it.
        GlStateManager.func_179126_j();
        GlStateManager.func_179140_f();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179089_o();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        // Block models are batched into one draw only in pass 0, using the block atlas; tile
        // entities are considered in both passes.
        if (pass == 0) {
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            // The Forge render layer is set to SOLID only while models are tessellated and is
            // cleared in finally, so an exception cannot leave it set.
            ForgeHooksClient.setRenderLayer(BlockRenderLayer.SOLID);
            try {
                for (VehicleStructure.Cell c : world.structure.cells)
                    if (c.pos.func_177952_p() == ROOT.func_177952_p() + 2
                            && c.state.func_185901_i() == EnumBlockRenderType.MODEL)
                        mc.func_175602_ab().func_175018_a(c.state, c.pos, world, b);
            } finally {
                ForgeHooksClient.setRenderLayer(null);
            }
            Tessellator.func_178181_a().func_78381_a();
        }
        // A tile is drawn only if it exists, wants this pass and has a registered renderer.
        // Absolute block coordinates are passed because the modelview already holds the whole view
        // transform.
        for (VehicleStructure.Cell c : world.structure.cells)
            if (c.pos.func_177952_p() == ROOT.func_177952_p() + 2) {
                TileEntity t = world.func_175625_s(c.pos);
                if (t != null && t.shouldRenderInPass(pass)
                        && TileEntityRendererDispatcher.field_147556_a.func_147547_b(t) != null)
                    TileEntityRendererDispatcher.field_147556_a.func_147549_a(t, c.pos.func_177958_n(),
                            c.pos.func_177956_o(), c.pos.func_177952_p(), 1F);
            }
    }

    /** Renders the fixture offscreen in the given draw order mode, reads it back and restores GL state. */
    private static BufferedImage draw(Minecraft mc, VehicleWorld world, int width, boolean right, int mode) {
        // One label per call, reused in every `clean` message so a GL error names the case and
        // mode.
        String checkpoint = "width=" + width + " right=" + right + " mode=" + mode;
        clean("entry " + checkpoint);
        // These saved values, the pushed attributes and the dispatcher fields below are all
        // restored in the finally block.
        int oldFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int oldClient = GL11.glGetInteger(GL13.GL_CLIENT_ACTIVE_TEXTURE);
        int oldMatrix = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        int previousPass = MinecraftForgeClient.getRenderPass();
        int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glPushClientAttrib(3);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        // Offscreen target with a depth buffer, deleted in finally.
        Framebuffer fbo = new Framebuffer(SIZE, SIZE, true);
        TileEntityRendererDispatcher d = TileEntityRendererDispatcher.field_147556_a;
        World oldWorld = d.field_147550_f;
        double ox = d.field_147560_j, oy = d.field_147561_k, oz = d.field_147558_l;
        clean("FBO creation " + checkpoint);
        // Orthographic box of ±0.75 × width in x and y and ±40 in depth; width 3 gives ±2.25 and
        // width 5 gives ±3.75, so the grid plus a margin fills the frame.
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-width * .75D, width * .75D, -width * .75D, width * .75D, -40D, 40D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        // Both matrices are pushed before the try, so the finally block can pop them
        // unconditionally.
        GlStateManager.func_179094_E();
        try {
            fbo.func_147610_a(true);
            // States are set both directly and through `GlStateManager`, keeping its cached flags
            // in line with the real GL state.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            GlStateManager.func_179089_o();
            GlStateManager.func_179140_f();
            GL11.glDisable(GL11.GL_LIGHTING);
            GlStateManager.func_179132_a(true);
            // Clears to a dark blue-grey; pixels not covered by any geometry keep this colour in
            // every mode, so they compare equal.
            GlStateManager.func_179082_a(.08f, .12f, .18f, 1);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179096_D();
            // Tilts 8 degrees about X and yaws 162 (right) or 198 (left), then moves the grid
            // centre to the origin; for width 3 the translation is (-4.5, -4.5, -3.5).
            GlStateManager.func_179114_b(8, 1, 0, 0);
            GlStateManager.func_179114_b(right ? 180 - 18 : 180 + 18, 0, 1, 0);
            GlStateManager.func_179137_b(-ROOT.func_177958_n() - width / 2D, -ROOT.func_177956_o() - width / 2D,
                    -ROOT.func_177952_p() - .5D);
            // Dispatcher camera in front of the glass, 8 blocks to the chosen side; for width 3,
            // right gives (12.5, 6.5, -9) and left gives (-3.5, 6.5, -9).
            d.field_147550_f = world;
            d.field_147560_j = ROOT.func_177958_n() + width / 2D + (right ? 8 : -8);
            d.field_147561_k = ROOT.func_177956_o() + width / 2D + 2D;
            d.field_147558_l = ROOT.func_177952_p() - 12D;
            clean("projection setup " + checkpoint);
            TileEntityCanopy canopy = (TileEntityCanopy) world.func_175625_s(ROOT);
            TECanopy renderer = (TECanopy) d.func_147547_b(canopy);
            require(renderer != null, "registered canopy renderer");
            // Modes 6 and 7 rebuild the fixture as a captured turntable snapshot: schema 1, height
            // 16, one upward surface cell at the origin, and the structure's display blocks.
            if (mode == 6 || mode == 7) {
                NBTTagCompound data = new NBTTagCompound();
                NBTTagCompound surface = new NBTTagCompound();
                NBTTagList members = new NBTTagList();
                members.func_74742_a(new NBTTagLong(BlockPos.field_177992_a.func_177986_g()));
                surface.func_74768_a("Normal", EnumFacing.UP.func_176745_a());
                surface.func_74782_a("Cells", members);
                data.func_74768_a("Schema", 1);
                data.func_74768_a("Height", 16);
                data.func_74782_a("Surface", surface);
                data.func_74782_a("Blocks", VehicleStructure.display(world.structure.cells).write());
                data.func_74772_a("Origin", BlockPos.field_177992_a.func_177986_g());
                EntityTurntable table = new EntityTurntable(mc.field_71441_e);
                table.install(TurntableSnapshot.read(data));
                RenderTurntable turntableRenderer = new RenderTurntable(mc.func_175598_ae());
                double cx = d.field_147560_j, cy = d.field_147561_k, cz = d.field_147558_l;
                if (mode == 7) {
                    // Mode 7 turns the table 90 degrees. It also rotates the camera point 90
                    // degrees about the table's UP axis and the modelview 90 degrees about Y
                    // around the table, so the result is still compared against the unrotated
                    // reference.
                    table.setAngle(90D);
                    double[] camera = TurntableGeometry.rotate(cx - table.field_70165_t, cy - table.field_70163_u,
                            cz - table.field_70161_v, TurntableGeometry.Face.UP, 90D);
                    cx = camera[0] + table.field_70165_t;
                    cy = camera[1] + table.field_70163_u;
                    cz = camera[2] + table.field_70161_v;
                    GlStateManager.func_179137_b(table.field_70165_t, table.field_70163_u, table.field_70161_v);
                    GlStateManager.func_179114_b(90F, 0F, 1F, 0F);
                    GlStateManager.func_179137_b(-table.field_70165_t, -table.field_70163_u, -table.field_70161_v);
                }
                // Translating by the camera and passing the table position minus the camera cancel
                // out, leaving the table at its world position under the view transform.
                GlStateManager.func_179137_b(cx, cy, cz);
                try {
                    turntableRenderer.func_76986_a(table, table.field_70165_t - cx, table.field_70163_u - cy,
                            table.field_70161_v - cz, 0F, 1F);
                } finally {
                    // The entity is killed and the renderer's static state cleared even when
                    // rendering throws.
                    table.func_70106_y();
                    RenderTurntable.clear();
                }
            } else if (mode == 5) {
                // Mode 5 uses the real vehicle renderer, with the entity at the origin to match
                // the structure origin.
                EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
                craft.install(world.structure);
                craft.func_70107_b(0, 0, 0);
                RenderGroundVehicle vehicleRenderer = new RenderGroundVehicle(mc.func_175598_ae());
                GlStateManager.func_179137_b(d.field_147560_j, d.field_147561_k, d.field_147558_l);
                try {
                    // Repeated frames so the vehicle renderer's cached paths are exercised.
                    for (int warm = 0; warm < 64; warm++) {
                        // Each warm-up frame clears colour and depth, so only the last of the 64
                        // frames remains in the image.
                        GlStateManager.func_179132_a(true);
                        GlStateManager.func_179086_m(16640);
                        RenderGroundVehicle.beginFrame();
                        vehicleRenderer.func_76986_a(craft, -d.field_147560_j, -d.field_147561_k, -d.field_147558_l,
                                0F, 1F);
                    }
                } finally {
                    craft.func_70106_y();
                    RenderGroundVehicle.cleanup(mc.field_71441_e);
                }
            } else if (mode < 2) {
                // Modes 0 and 1 draw both background passes first and the canopy once afterwards,
                // with last argument 0 for mode 0 and -1 for mode 1; `run` requires these two
                // images to differ visibly.
                for (int pass = 0; pass < 2; pass++) {
                    ForgeHooksClient.setRenderPass(pass);
                    background(mc, world, pass);
                }
                renderer.renderPass(canopy, ROOT.func_177958_n(), ROOT.func_177956_o(), ROOT.func_177952_p(), 1F,
                        -1, 1F, mode == 0 ? 0 : -1);
            } else if (mode == 4) {
                // Negative control: canopy drawn once, before the background passes.
                ForgeHooksClient.setRenderPass(0);
                renderer.renderPass(canopy, ROOT.func_177958_n(), ROOT.func_177956_o(), ROOT.func_177952_p(), 1F,
                        -1, 1F, -1);
                background(mc, world, 0);
                ForgeHooksClient.setRenderPass(1);
                background(mc, world, 1);
            } else {
                // Mode 2 draws the canopy before the background in each pass and mode 3 after it;
                // any mode value not handled above draws only the background.
                for (int pass = 0; pass < 2; pass++) {
                    ForgeHooksClient.setRenderPass(pass);
                    // With this system property set, the canopy is drawn only in pass 0 with -1.
                    // Otherwise it is drawn in each pass its `shouldRenderInPass` accepts, with
                    // the pass number as the last argument.
                    boolean legacy = Boolean.getBoolean("evmevel.canopyGlassLegacyOrder");
                    if (mode == 2 && (legacy ? pass == 0 : canopy.shouldRenderInPass(pass)))
                        renderer.renderPass(canopy, ROOT.func_177958_n(), ROOT.func_177956_o(),
                                ROOT.func_177952_p(), 1F, -1, 1F, legacy ? -1 : pass);
                    background(mc, world, pass);
                    if (mode == 3 && (legacy ? pass == 0 : canopy.shouldRenderInPass(pass)))
                        renderer.renderPass(canopy, ROOT.func_177958_n(), ROOT.func_177956_o(),
                                ROOT.func_177952_p(), 1F, -1, 1F, legacy ? -1 : pass);
                }
            }
            // All commands must finish before the error check and the readback.
            GL11.glFinish();
            clean("drawing " + checkpoint);
            BufferedImage image = ScreenShotHelper.func_186719_a(SIZE, SIZE, fbo);
            clean("texture readback " + checkpoint);
            return image;
        } finally {
            // Restoration runs even after a failed check, so later cases and the game see the
            // original render pass, dispatcher camera and world.
            ForgeHooksClient.setRenderPass(previousPass);
            d.field_147550_f = oldWorld;
            d.field_147560_j = ox;
            d.field_147561_k = oy;
            d.field_147558_l = oz;
            // Pops in reverse order of the pushes: modelview, then projection, then leaves
            // modelview selected.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            clean("matrix cleanup " + checkpoint);
            // Client attributes, framebuffer binding and server attributes are restored as
            // separate checked steps, so a failing restore names its own stage.
            GL11.glPopClientAttrib();
            clean("client attribute restore " + checkpoint);
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, oldFramebuffer);
            clean("original framebuffer restore " + checkpoint);
            GL11.glPopAttrib();
            clean("server attribute restore " + checkpoint);
            // Restores the client and active texture units and tells `GlStateManager` the active
            // unit as well.
            OpenGlHelper.func_77472_b(oldClient);
            OpenGlHelper.func_77473_a(oldActive);
            GlStateManager.func_179138_g(oldActive);
            // Forces depth, cull, lighting, depth writes and white colour on, both directly and
            // through the cache, overriding whatever the attribute pop restored.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_LIGHTING);
            GL11.glDepthMask(true);
            GL11.glColor4f(1, 1, 1, 1);
            GlStateManager.func_179126_j();
            GlStateManager.func_179089_o();
            GlStateManager.func_179145_e();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // The main framebuffer is bound after deleting the FBO, then the saved binding is
            // bound again, so the caller's framebuffer ends up bound.
            fbo.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, oldFramebuffer);
            GlStateManager.func_179144_i(oldTexture);
            GlStateManager.func_179128_n(oldMatrix);
            clean("FBO and texture cleanup " + checkpoint);
        }
    }

    /**
     * Counts pixels whose largest absolute R, G or B difference exceeds `threshold`; alpha is
     * ignored. Example: 0x102030 against 0x10202A differs by 6 in blue, so it counts at threshold
     * 2 but not at 8.
     */
    private static int differences(BufferedImage a, BufferedImage b, int threshold) {
        int changed = 0;
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                int diff = Math.max(Math.abs(((p >> 16) & 255) - ((q >> 16) & 255)),
                        Math.max(Math.abs(((p >> 8) & 255) - ((q >> 8) & 255)), Math.abs((p & 255) - (q & 255))));
                if (diff > threshold)
                    changed++;
            }
        return changed;
    }

    static void run(Minecraft mc, File output) throws Exception {
        // 2 widths × 3 materials × 4 backgrounds × 2 sides gives 48 cases.
        int cases = 0;
        for (int width : new int[]{3, 5})
            for (int material : new int[]{-1, 0, 1}) // native glass, then two material tints
                for (String bg : new String[]{"wall", "screen", "vanilla", "porthole"})
                    // Porthole backgrounds skip the Forge pass order modes below.
                    for (boolean right : new boolean[]{false, true}) {
                // One fixture per case, shared by every draw of that case.
                VehicleWorld fixture = fixture(mc, width, material, bg);
                BufferedImage base = draw(mc, fixture, width, right, 0);
                BufferedImage reference = draw(mc, fixture, width, right, 1);
                String name = "w" + width + "_" + (material < 0 ? "native"
                        : (material == 0 ? "35" : "65")) + "_" + bg + "_"
                        + (right ? "right" : "left");
                // Threshold 8 with more than 100 changed pixels: base and reference must differ
                // clearly, not just by rounding noise.
                int visible = differences(base, reference, 8);
                require(visible > 100,
                        "glass visibly changes opaque background " + name + " pixels=" + visible);
                // Mode 4 draws the canopy before any background, and it must also differ clearly
                // from the reference for the comparisons to mean anything.
                int broken = differences(reference, draw(mc, fixture, width, right, 4), 8);
                require(broken > 100,
                        "negative control catches original single-pass overwritten tint " + name
                                + " pixels=" + broken);
                // Only width 3, native glass and wall or screen backgrounds, four cases in all, go
                // through the real vehicle renderer.
                if (width == 3 && material < 0 && (bg.equals("wall") || bg.equals("screen"))) {
                    BufferedImage vehicle = draw(mc, fixture, width, right, 5);
                    ImageIO.write(vehicle, "png",
                            new File(output, "shot_canopy_glass_vehicle_" + name + ".png"));
                    // Threshold 2 with at most 16 mismatched pixels tolerates small rasterisation
                    // differences.
                    int changed = differences(reference, vehicle, 2);
                    require(changed <= 16,
                            "actual vehicle renderer retains same glazing/background " + name
                                    + " mismatch=" + changed);
                }
                // Captured turntable at angles 0 and 90.
                for (int capturedMode : new int[]{6, 7}) {
                    // Each captured angle is saved with its mode in the file name before being
                    // compared.
                    BufferedImage turntable = draw(mc, fixture, width, right, capturedMode);
                    ImageIO.write(turntable, "png",
                            new File(output, "shot_canopy_glass_turntable_" + capturedMode + "_"
                                    + name + ".png"));
                    int turntableMismatch = differences(reference, turntable, 2);
                    require(turntableMismatch <= 16,
                            "captured turntable retains glazing/background " + name + " mode="
                                    + capturedMode + " mismatch=" + turntableMismatch);
                }
                // Four panels side by side: base at x 0, reference at 256, mode 2 at 512 and mode
                // 3 at 768; porthole cases leave the last two black.
                BufferedImage montage = new BufferedImage(SIZE * 4, SIZE, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = montage.createGraphics();
                g.drawImage(base, 0, 0, null);
                g.drawImage(reference, SIZE, 0, null);
                for (int mode = 2; mode < 4 && !bg.equals("porthole"); mode++) {
                    BufferedImage actual = draw(mc, fixture, width, right, mode);
                    g.drawImage(actual, SIZE * mode, 0, null);
                    int changed = differences(reference, actual, 2);
                    // On a mismatch the montage is written before failing, so the failing order
                    // can be inspected on disk.
                    if (changed > 16) {
                        g.dispose();
                        ImageIO.write(montage, "png",
                                new File(output, "shot_canopy_glass_order_" + name + ".png"));
                        require(false, "parked Forge passes preserve tint " + name + " order="
                                + mode + " mismatch=" + changed + " visible=" + visible);
                    }
                }
                g.dispose();
                ImageIO.write(montage, "png",
                        new File(output, "shot_canopy_glass_order_" + name + ".png"));
                // Any failure throws, so a printed count always equals the 48 cases.
                cases++;
            }
        System.out.println("[evmevel][reprolab] canopy-glass-order PASS cases=" + cases
                + " native-35-65 front3-large5 wall-screen-vanilla-porthole left-right"
                + " opposite-opaque-tile-orders real-Forge-passes captured-turntable"
                + " angles=0,90 visible-tint pixel-reference");
    }

    /**
     * Static entry point only; no instances.
     */
    private CanopyGlassOrderRuntimeChecks() {}
}
