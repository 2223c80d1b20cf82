/*
 * Renders each of seven waterlogged block ids into a 160-pixel offscreen framebuffer and checks
 * that the water pass never repaints opaque pixels where the block meets a solid neighbour or, for
 * an opening block, its own water plane. run places the fixture at a fixed position and surrounds
 * it with water. For every horizontal facing and contact side it picks an eye point and a view
 * direction, draws the opaque pass, snapshots the view centre, draws the water pass and compares
 * the two. The GL matrices and attributes, the render pass, the view entity and the static camera
 * position in ActiveRenderInfo are swapped out for the probe and restored in the finally block.
 * The case count and the repaint count are checked at the end, and a problem with either is thrown
 * as an IllegalStateException.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.WorldVertexBufferUploader;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

final class SubmergedContactViewChecks {
    static void run(Minecraft mc, File output) throws Exception {
        BlockPos base = new BlockPos(350, 52, 146);
        int cases = 0;
        int failures = 0;
        // The background colour as read back from a freshly cleared probe. It is sampled once, at
        // the first case, and is the "nothing drawn" reference for every later pixel count.
        Integer emptySky = null;
        // At most eight failing case descriptions are kept, so the final message stays bounded.
        List<String> repaired = new ArrayList<String>();
        Entity oldLook = mc.func_175606_aa();
        // A client-side player entity is made the render view entity, so renderers that read the
        // viewer position see the probe's eye point.
        EntityOtherPlayerMP camera = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(
                UUID.fromString("902d3aee-c01d-4ae4-b74d-54925cd02691"), "ContactProbe"));
        // The field is looked up under both names, so the static camera position can be
        // overwritten and later restored.
        Field camField = ReflectionHelper.findField(ActiveRenderInfo.class,
                "position", "field_178811_e");
        Object oldCam = camField.get(null);
        // The probe is 160×160 with a depth buffer, and every pixel check reads only its 32×32
        // centre.
        Framebuffer probe = new Framebuffer(160, 160, true);
        int oldPass = MinecraftForgeClient.getRenderPass();
        // Each attribute and matrix push here is matched by a pop in finally. The projection is a
        // 35° square frustum with a 0.002 near plane, so an eye only 0.05 from a surface still
        // sees that surface.
        GL11.glPushAttrib(0xFFFFF);
        // 5889 and 5888 are the standard GL_PROJECTION and GL_MODELVIEW matrix modes.
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GLU.gluPerspective(35, 1, .002f, 10);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try {
            // Pins the static camera position at the origin for the whole sweep; finally puts the
            // saved value back.
            camField.set(null, Vec3d.field_186680_a);
            mc.func_175607_a(camera);
            String[] walls = {"programmable_wall", "programmable_glass", "programmable_porthole_wall",
                    "programmable_diagonal_wall", "programmable_diagonal_glass", "programmable_diagonal_porthole",
                    "programmable_door"};
            // field_176754_o holds the four horizontal facings, so each id is tested in four
            // orientations.
            for (String id : walls) for (EnumFacing outward : EnumFacing.field_176754_o) {
                clear(mc, base);
                Block b = Block.func_149684_b("evmevel:" + id);
                // Opening blocks take the door path: two halves, FACING from BlockVandorDoor, and
                // contacts only along the facing axis.
                boolean opening = b instanceof BlockConfigurableSpaceDoor;
                IBlockState state = b.func_176223_P();
                if (opening) state = state.func_177226_a(BlockVandorDoor.FACING, outward);
                else if (b instanceof BlockProgrammableWall) {
                    state = state.func_177226_a(BlockProgrammableWall.FACING, outward);
                } else state = state.func_177226_a(BlockGlassWall.ROTATED,
                        outward.func_176740_k() == EnumFacing.Axis.X);
                mc.field_71441_e.func_180501_a(base, state, 2);
                if (opening) mc.field_71441_e.func_180501_a(base.func_177984_a(), state.func_177226_a(BlockVandorDoor.HALF,
                        BlockDoor.EnumDoorHalf.UPPER), 2);
                TileEntity tile = mc.field_71441_e.func_175625_s(base);
                // Sides 0 and 1 each get a full 1000 mB of water, and so does the upper half of an
                // opening block.
                for (int side = 0; side < 2; side++) {
                    WaterloggedParts.data(tile).set(side, new FluidStack(FluidRegistry.WATER, 1000));
                    if (opening) WaterloggedParts.data(mc.field_71441_e.func_175625_s(base.func_177984_a())).set(side,
                            new FluidStack(FluidRegistry.WATER, 1000));
                }
                // Water fills all six neighbours, except that for an opening block the cell above
                // holds its upper half, so UP is skipped.
                for (EnumFacing side : EnumFacing.values()) if (!opening || side != EnumFacing.UP) {
                    mc.field_71441_e.func_180501_a(base.func_177972_a(side), Blocks.field_150355_j.func_176223_P(), 2);
                }
                for (EnumFacing contact : EnumFacing.values()) {
                    // An opening block is viewed only from its two faces along the outward axis,
                    // giving 2 contacts instead of 6.
                    if (opening && contact.func_176740_k() != outward.func_176740_k()) continue;
                    BlockPos reveal = base.func_177972_a(contact);
                    Vec3d eye, look;
                    if (opening) {
                        // Place the eye just off the water plane on either side of the door.
                        double[] p = OpeningFluids.plane(mc.field_71441_e, base);
                        // top is the side opposite outward. p[0] and p[2] form the horizontal
                        // normal, and p[3] or p[4] gives the plane offset used for that side.
                        boolean top = contact == outward.func_176734_d();
                        double face = p[top ? 3 : 4];
                        Vec3d n = new Vec3d(p[0], 0, p[2]);
                        Vec3d centre = new Vec3d(.5, .5, .5);
                        // Projects the block centre onto the plane n·x = face. For example, with n
                        // = (1,0,0) and face = 0.6, n·centre = 0.5 and plane = (0.6, 0.5, 0.5). On
                        // the top side the eye is then (0.55, 0.5, 0.5), looking along +x.
                        Vec3d plane = centre.func_178787_e(n.func_186678_a(face - n.func_72430_b(centre)));
                        eye = plane.func_178787_e(n.func_186678_a(top ? -.05 : .05));
                        look = n.func_186678_a(top ? 1 : -1);
                    } else {
                        // The stone in this neighbour is the opaque surface whose pixels the water
                        // pass must leave unchanged.
                        mc.field_71441_e.func_180501_a(reveal, Blocks.field_150348_b.func_176223_P(), 2);
                        // Pick the largest water cell that touches the contact face.
                        AxisAlignedBB mouth = null;
                        double area = 0;
                        for (WaterloggedParts.Cell cell : WaterloggedParts.volume(mc.field_71441_e, base).cells) {
                            AxisAlignedBB c = cell.box;
                            // exposure is the gap between the cell and the block boundary on the
                            // contact side. For EAST, a cell with maxX 0.999 has exposure 0.001,
                            // which is under the 0.002 limit, so it counts as touching.
                            double exposure = contact == EnumFacing.WEST ? c.field_72340_a
                                : contact == EnumFacing.EAST ? 1 - c.field_72336_d
                                : contact == EnumFacing.DOWN ? c.field_72338_b
                                : contact == EnumFacing.UP ? 1 - c.field_72337_e
                                : contact == EnumFacing.NORTH ? c.field_72339_c : 1 - c.field_72334_f;
                            // Despite its name this is the cell's volume. Cells thinner than 0.01
                            // on any axis are rejected, so the eye never sits in a sliver.
                            double cellArea = (c.field_72336_d - c.field_72340_a) * (c.field_72337_e - c.field_72338_b)
                                    * (c.field_72334_f - c.field_72339_c);
                            if (exposure < .002 && Math.min(c.field_72336_d - c.field_72340_a,
                                    Math.min(c.field_72337_e - c.field_72338_b,
                                    c.field_72334_f - c.field_72339_c)) > .01 && cellArea > area) {
                                mouth = c;
                                area = cellArea;
                            }
                        }
                        // When no water cell touches this side, the stone goes back to water and
                        // no case is counted, which the final 760 check then reports.
                        if (mouth == null) {
                            mc.field_71441_e.func_180501_a(reveal, Blocks.field_150355_j.func_176223_P(), 2);
                            continue;
                        }
                        // The eye sits at the chosen cell's centre and looks straight at the stone
                        // face.
                        eye = mouth.func_189972_c();
                        look = new Vec3d(contact.func_176730_m());
                    }
                    // Each contact gets five turns, in steps of 0.4° about Y and 0.2° about X,
                    // reaching ±0.8° and ±0.4°.
                    for (int yaw = -2; yaw <= 2; yaw++) {
                        probe.func_147610_a(true);
                        // The rotations are applied before gluLookAt, so they tilt the view in eye
                        // space.
                        GlStateManager.func_179096_D();
                        Vec3d target = eye.func_178787_e(look);
                        // A near-vertical look would be parallel to a Y up vector and make
                        // gluLookAt degenerate, so Z is used as up when |y| > 0.9.
                        Vec3d upAxis = Math.abs(look.field_72448_b) > .9 ? new Vec3d(0, 0, 1) : new Vec3d(0, 1, 0);
                        GlStateManager.func_179114_b(yaw * .4f, 0, 1, 0);
                        GlStateManager.func_179114_b(yaw * .2f, 1, 0, 0);
                        GLU.gluLookAt((float) eye.field_72450_a, (float) eye.field_72448_b, (float) eye.field_72449_c,
                                (float) target.field_72450_a, (float) target.field_72448_b, (float) target.field_72449_c,
                                (float) upAxis.field_72450_a, (float) upAxis.field_72448_b, (float) upAxis.field_72449_c);
                        // The entity is placed at the eye's world position. Its previous position
                        // is copied, so an interpolated read gives the same point at any partial
                        // tick.
                        camera.func_70107_b(base.func_177958_n() + eye.field_72450_a,
                                base.func_177956_o() + eye.field_72448_b, base.func_177952_p() + eye.field_72449_c);
                        camera.field_70169_q = camera.field_70165_t;
                        camera.field_70167_r = camera.field_70163_u;
                        camera.field_70166_s = camera.field_70161_v;
                        GlStateManager.func_179082_a(.16f, .18f, .20f, 1);
                        GlStateManager.func_179132_a(true);
                        // 16640 is GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT. Lighting and fog are
                        // turned off so the two passes are compared under the same fixed state.
                        GlStateManager.func_179086_m(16640);
                        GlStateManager.func_179126_j();
                        GlStateManager.func_179089_o();
                        GlStateManager.func_179140_f();
                        GlStateManager.func_179106_n();
                        GlStateManager.func_179131_c(1, 1, 1, 1);
                        // Because it is read after the first clear, this is the clear colour as
                        // the framebuffer stores it. Comparisons use it rather than the float
                        // values above.
                        if (emptySky == null) {
                            emptySky = ScreenShotHelper.func_186719_a(160, 160, probe).getRGB(80, 80);
                        }
                        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                        ForgeHooksClient.setRenderPass(0);
                        if (opening) {
                            // The opening block is drawn by its tile renderer using the state
                            // returned by the block for this world and position.
                            IBlockState actual = state.func_177230_c().func_176221_a(state, mc.field_71441_e, base);
                            TESlidingDoor.renderSpaceDoor((TileEntitySpaceDoor) tile, actual,
                                    actual.func_177229_b(BlockVandorDoor.FACING), 0, 0, 0, 0);
                        } else {
                            // Only the stone neighbour goes into the opaque pass. Translating by
                            // -base keeps its vertices relative to base, like the eye point. Mode
                            // 7 is GL_QUADS.
                            BufferBuilder buf = new BufferBuilder(4096);
                            buf.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                            buf.func_178969_c(-base.func_177958_n(), -base.func_177956_o(), -base.func_177952_p());
                            IBlockState mouthState = mc.field_71441_e.func_180495_p(reveal);
                            mc.func_175602_ab().func_175019_b().func_178267_a(mc.field_71441_e,
                                    mc.func_175602_ab().func_184389_a(mouthState), mouthState,
                                    reveal, buf, false);
                            buf.func_178977_d();
                            new WorldVertexBufferUploader().func_181679_a(buf);
                        }
                        BufferedImage opaque = ScreenShotHelper.func_186719_a(160, 160, probe);
                        int visible = 0;
                        // The centre window is 32×32 = 1024 pixels, and at least 900 must differ
                        // from the background. Otherwise the fixture was not in view, and the run
                        // stops with a saved image rather than counting a failure.
                        for (int x = 64; x < 96; x++) for (int y = 64; y < 96; y++) {
                            if (opaque.getRGB(x, y) != emptySky) visible++;
                        }
                        if (visible < 900) {
                            ImageIO.write(opaque, "png", new File(output, "contact-fixture-failure.png"));
                            throw new IllegalStateException("Opaque contact fixture missing: " + id + " " +
                                outward + " " + contact + " pixels=" + visible + " eye=" + eye + " turn=" + yaw);
                        }
                        // Water pass must leave the opaque pixels in the view centre untouched.
                        ForgeHooksClient.setRenderPass(1);
                        // The water pass draws the fixture's tile. If any centre pixel changes,
                        // this case counts as one failure, however many pixels changed.
                        WaterloggedRenderer.render(tile, 0, 0, 0);
                        BufferedImage watered = ScreenShotHelper.func_186719_a(160, 160, probe);
                        int repaint = 0;
                        for (int x = 64; x < 96; x++) for (int y = 64; y < 96; y++) {
                            if (opaque.getRGB(x, y) != watered.getRGB(x, y)) repaint++;
                        }
                        if (repaint > 0) {
                            failures++;
                            if (repaired.size() < 8) repaired.add(id + " " + outward + " " + contact + " turn=" + yaw +
                                " pixels=" + repaint);
                        }
                        // One pair of sample images is kept per id and contact, taken from the
                        // NORTH facing with the straight view.
                        if (outward == EnumFacing.NORTH && yaw == 0) {
                            String name = "submerged-contact-" + id + "-" + contact;
                            ImageIO.write(opaque, "png", new File(output, name + "-opaque.png"));
                            ImageIO.write(watered, "png", new File(output, name + "-water.png"));
                        }
                        cases++;
                    }
                    // Puts back the water that the stone replaced before the next contact.
                    if (!opening) mc.field_71441_e.func_180501_a(reveal, Blocks.field_150355_j.func_176223_P(), 2);
                }
            }
        } finally {
            // This runs even after a thrown check. The pops go in reverse order of the pushes:
            // modelview first, since it is the current mode, then projection, then attributes.
            clear(mc, base);
            mc.func_175607_a(oldLook);
            camField.set(null, oldCam);
            ForgeHooksClient.setRenderPass(oldPass);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            // Frees the probe and rebinds the main framebuffer, so later rendering goes to the
            // screen again.
            probe.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
        }
        // (6 ids × 6 contacts + 1 id × 2 contacts) × 4 facings × 5 turns = 760, which holds when
        // exactly one id is an opening block. Any skipped contact lowers the count. A
        // fixture-missing exception thrown earlier skips this check altogether.
        if (cases != 760) throw new IllegalStateException("Submerged contact coverage incomplete: " +
            cases + " / 760");
        if (failures > 0) throw new IllegalStateException("Submerged opaque contacts repainted by water: " +
            failures + " / " + cases + " " + repaired);
        System.out.println("[evmevel][reprolab] submerged-contact-views PASS cases=" + cases +
            " seven families four facings six contacts door both sides five yaw/pitch steps opaque pixels unchanged");
    }

    /**
     * Sets to air the 3×4×3 box from one block below and beside base up to two above it. That box
     * covers the fixture, an upper half, and every water or stone neighbour that run places.
     */
    private static void clear(Minecraft mc, BlockPos base) {
        for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-1, -1, -1), base.func_177982_a(1, 2, 1))) {
            mc.field_71441_e.func_175698_g(pos);
        }
    }
}
