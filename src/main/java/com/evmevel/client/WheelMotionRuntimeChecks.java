/*
 * Runs a client-side self-check of wheel and landing-gear motion, handling one of eight variants
 * per tick call: kinds 0 to 2 are wheels and kinds 3 to 7 are gear sizes. begin resets the shared
 * static state, finds the gear block, sizes the montage and asserts the sign and scale rules of
 * VehicleWheelMotion on a probe vehicle. tick then waits for a stable parked position, builds a
 * one-part vehicle for the current kind, places the matching reference block in the world, renders
 * several poses offscreen and compares their pixels. After the last variant it writes the montage
 * as a PNG and puts the parked block back as it was. Every failed check throws
 * IllegalStateException through require, and begin must be called before the first tick.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

public final class WheelMotionRuntimeChecks {
    /**
     * Local position of the tested part inside each snapshot; the pilot seat sits at the structure
     * origin and the part sits here.
     */
    private static final BlockPos ROOT = new BlockPos(4, 4, 4);
    /**
     * Width and height of every offscreen render and of each montage cell.
     */
    private static final int PIXELS = 256;
    /**
     * Pose labels in image order: index 0 is the placed world block, 1 is the captured part at
     * rest, and 2 to 8 follow the travel and steering tables in tick.
     */
    private static final String[] POSES = {"parked", "neutral", "forward", "reverse", "left", "right", "stopped", "Hover", "Hover moved"};

    /**
     * Index of the variant under test (0 to 7); a value of 8 or more makes tick report completion.
     */
    private static int variant;
    private static int startupTicks;
    /**
     * Consecutive calls that have seen the same candidate position, reset whenever it changes or
     * the readiness check fails.
     */
    private static int settledTicks;
    /**
     * Chosen world position for the reference block, fixed once and then reused by every variant
     * and by the final restore.
     */
    private static BlockPos parked;
    private static BlockPos pendingParked;
    private static BlockTelescopicLandingGear gear;

    /**
     * Collects every pose of every variant into one image written after the last variant.
     */
    private static BufferedImage montage;
    /**
     * Block state and tile data found at the parked position before testing, kept so the last tick
     * can restore them.
     */
    private static IBlockState parkedBefore;
    private static NBTTagCompound parkedTileBefore;

    /**
     * Single failure path; the prefix marks the source of the exception.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException("wheel motion: " + reason);
    }

    /**
     * Must run before tick, since tick reads gear, montage and the counters that are reset here.
     */
    public static void begin(Minecraft mc) {
        variant = 0;
        startupTicks = 0;
        settledTicks = 0;
        parked = null;
        pendingParked = null;
        gear = null;
        // Takes the first registered block that is a telescopic landing gear but not the
        // non-wheeled subclass, so the gear has wheels to roll.
        for (Block block : Block.field_149771_c) {
            if (block instanceof BlockTelescopicLandingGear && !(block instanceof BlockNonWheeledLandingGear)) { gear = (BlockTelescopicLandingGear)block; break; }
        }
        require(gear != null, "landing gear registered");
        // Worked size: 9 poses times 256 pixels gives 2304 columns, and 8 variants times a
        // 280-pixel row gives 2240 rows.
        montage = new BufferedImage(PIXELS * POSES.length, 2240, BufferedImage.TYPE_INT_RGB);
        directionMath(mc);
    }

    /**
     * Builds a two-cell structure of a pilot seat at the origin plus one wheel or gear at ROOT;
     * kind selects the wheel size or, from 3 upward, the gear size.
     */
    private static VehicleStructure snapshot(Minecraft mc, int kind) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        if (kind < 3) {
            // Kind 0, 1 or 2 picks the small, medium or large wheel block by registry name, so
            // kind must stay below 3 on this path.
            BlockWheel wheel = (BlockWheel)Block.func_149684_b("evmevel:wheel_" + new String[]{"small","medium","large"}[kind]);
            IBlockState state = wheel.func_176223_P().func_177226_a(BlockWheel.FACING, EnumFacing.WEST);
            List<BlockPos> members = wheel.members(ROOT, state);
            // A wheel may span several blocks; member n gets the PART value n so each cell knows
            // which piece of the wheel it is.
            for (int n = 0; n < members.size(); n++) cells.add(new VehicleStructure.Cell(members.get(n), state.func_177226_a(BlockWheel.PART, n), null));
        } else {
            // Gear data comes from a fresh tile at ROOT, then the size, extension, mode and
            // progress are overwritten so the gear is fully extended.
            TileEntityLandingGear tile = new TileEntityLandingGear();
            tile.func_174878_a(ROOT);
            NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
            // Kind 3 maps to gear size 0 and kind 7 to size 4, matching the SIZES lookup used for
            // the name in tick.
            data.func_74768_a("GearSize", kind - 3);
            data.func_74768_a("ExtensionPixels", 16);
            data.func_74768_a("RedstoneMode", 0);
            data.func_74776_a("Progress", 1.0F);
            cells.add(new VehicleStructure.Cell(ROOT, gear.func_176223_P().func_177226_a(BlockTelescopicLandingGear.EXTENDED, Boolean.TRUE), data));
        }
        return new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1);
    }

    /**
     * VehicleWheelMotion keeps travel state on the probe between calls, so the order of samples
     * matters: each check depends on the pose sampled before it.
     */
    private static void directionMath(Minecraft mc) {
        EntityGroundVehicle probe = new EntityGroundVehicle(mc.field_71441_e);
        probe.install(snapshot(mc, 0));
        double x = mc.field_71439_g.field_70165_t, y = mc.field_71439_g.field_70163_u, z = mc.field_71439_g.field_70161_v;
        require(VehicleWheelMotion.samplePose(probe, new VehiclePose(x, y, z, 0)) == 0.0, "initial sample is stationary");
        // Moving 0.3 toward negative z, which is north and the structure's facing, must return a
        // travel of +0.3 counted from the first sample.
        double forward = VehicleWheelMotion.samplePose(probe, new VehiclePose(x, y, z - 0.3, 0));
        require(Math.abs(forward - 0.3) < 1.0e-8, "forward displacement accumulates positively");
        // Going back to the starting z must return the total to zero, showing the value is
        // cumulative signed distance rather than a count of moves.
        require(Math.abs(VehicleWheelMotion.samplePose(probe, new VehiclePose(x, y, z, 0))) < 1.0e-8, "reverse displacement unwinds travel");
        // A 0.3 step along x is sideways to a north-facing craft and must leave travel at zero.
        require(Math.abs(VehicleWheelMotion.samplePose(probe, new VehiclePose(x + 0.3, y, z, 0))) < 1.0e-8, "lateral displacement does not spin wheels");
        double stopped = VehicleWheelMotion.samplePose(probe, new VehiclePose(x + 0.3, y, z, 0));
        require(stopped == VehicleWheelMotion.samplePose(probe, new VehiclePose(x + 0.3, y, z, 0)), "stationary sampling cannot advance rotation");
        probe.hover = true;
        probe.steering = 1.0F;
        // With hover set, a further 0.4 move must not change travel and steering must read zero
        // even with steering input at 1.
        require(stopped == VehicleWheelMotion.samplePose(probe, new VehiclePose(x + 0.3, y, z - 0.4, 0)) && VehicleWheelMotion.steer(probe) == 0.0F,
            "Hover freezes rolling and steering");
        probe.hover = false;
        // A jump of 10 blocks on two axes is treated as a teleport and must leave the stored
        // travel unchanged.
        require(stopped == VehicleWheelMotion.samplePose(probe, new VehiclePose(x + 10.0, y, z - 10.0, 0)), "teleports do not create rotation bursts");
        require(VehicleWheelMotion.roll(0.3, 0.5, 1.0) == -VehicleWheelMotion.roll(-0.3, 0.5, 1.0), "forward and reverse angles oppose each other");
        require(VehicleWheelMotion.roll(0.3, 0.5, -1.0) == -VehicleWheelMotion.roll(0.3, 0.5, 1.0), "opposite axle orientation reverses roll");
        // Doubling the radius from 0.5 to 1.0 must halve the roll angle for the same 0.3 distance,
        // within 1e-5.
        require(Math.abs((VehicleWheelMotion.roll(0.3, 1.0, 1.0) * 2.0F) - VehicleWheelMotion.roll(0.3, 0.5, 1.0)) < 1.0e-5, "radius controls rotation distance");
        probe.steering = -1.0F;
        float left = VehicleWheelMotion.steer(probe);
        probe.steering = 1.0F;
        // Full left and full right input must give steer angles of equal size and opposite sign,
        // and neither may be zero.
        require(left == -VehicleWheelMotion.steer(probe) && left != 0.0F, "left and right steering oppose each other");
        // The probe is only used for these calculations and is removed afterwards.
        probe.func_70106_y();
    }

    /**
     * Rejects a null box, any non-finite coordinate, or a box whose maximum is not strictly above
     * its minimum on every axis.
     */
    private static void finite(AxisAlignedBB box, String name) {
        require(box != null && Double.isFinite(box.field_72340_a) && Double.isFinite(box.field_72338_b) && Double.isFinite(box.field_72339_c)
            && Double.isFinite(box.field_72336_d) && Double.isFinite(box.field_72337_e) && Double.isFinite(box.field_72334_f), "finite " + name + " bounds");
        require(box.field_72336_d > box.field_72340_a && box.field_72337_e > box.field_72338_b && box.field_72334_f > box.field_72339_c, "nonempty " + name + " bounds");
    }

    /**
     * The model for the state must differ from the one func_174951_a returns, as its failure
     * message requires a real baked model for the wheel.
     */
    private static void textureBounds(Minecraft mc, IBlockState state) {
        IBakedModel model = mc.func_175602_ab().func_175023_a().func_178125_b(state);
        require(model != mc.func_175602_ab().func_175023_a().func_178126_b().func_174951_a(), "wheel has a baked model");
        // Gathers the quads with no side plus those for all six sides, so every face of the model
        // is checked.
        List<BakedQuad> quads = new ArrayList<BakedQuad>(model.func_188616_a(state, null, 0L));
        for (EnumFacing side : EnumFacing.values()) quads.addAll(model.func_188616_a(state, side, 0L));
        require(!quads.isEmpty(), "wheel baked quads exist");
        for (BakedQuad quad : quads) {
            // stride is the vertex size in ints; the element-0 offset is divided by 4 to turn it
            // into an int index within one vertex.
            int stride = quad.getFormat().func_181719_f();
            int uv = quad.getFormat().func_177344_b(0) / 4;
            int[] vertices = quad.func_178209_a();
            for (int n = 0; n < 4; n++) {
                // Worked example: with a stride of 7 and a uv index of 4, vertex 2 reads u from
                // int 18 and v from int 19, both stored as float bits.
                double u = Float.intBitsToFloat(vertices[n * stride + uv]);
                double v = Float.intBitsToFloat(vertices[n * stride + uv + 1]);
                // Each coordinate must lie within the quad's sprite bounds, allowing 1e-6 of slack
                // for float rounding.
                require(Double.isFinite(u) && Double.isFinite(v)
                    && u >= quad.func_187508_a().func_94209_e() - 1.0e-6D && u <= quad.func_187508_a().func_94212_f() + 1.0e-6D
                    && v >= quad.func_187508_a().func_94206_g() - 1.0e-6D && v <= quad.func_187508_a().func_94210_h() + 1.0e-6D,
                    "baked wheel UV remains inside its stitched sprite: " + quad.func_187508_a().func_94215_i());
            }
        }
    }

    /**
     * Draws one frame into a new 256-pixel offscreen target and returns its pixels; whole draws
     * the full vehicle, placed draws the world-block version, and otherwise the moving-part
     * renderer runs.
     */
    private static BufferedImage render(Minecraft mc, EntityGroundVehicle craft, int kind, boolean placed, boolean whole) {
        Framebuffer target = new Framebuffer(PIXELS, PIXELS, true);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        // Kinds 6 and 7 use a wider view of 2.5 instead of 2.1 so the two largest gear sizes stay
        // in frame.
        double extent = kind >= 6 ? 2.5 : 2.1;
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-extent, extent, -extent, extent, -20.0, 20.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The tile-entity dispatcher's world and coordinates are shared global state; they are
        // saved here and restored in finally even if drawing throws.
        World oldWorld = TileEntityRendererDispatcher.field_147556_a.field_147550_f;
        double oldEntityX = TileEntityRendererDispatcher.field_147556_a.field_147560_j;
        double oldEntityY = TileEntityRendererDispatcher.field_147556_a.field_147561_k;
        double oldEntityZ = TileEntityRendererDispatcher.field_147556_a.field_147558_l;
        try {
            target.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            // Clearing to opaque black makes empty pixels read as zero RGB, which occupied and the
            // silhouette comparison depend on.
            GlStateManager.func_179082_a(0.0F, 0.0F, 0.0F, 1.0F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GlStateManager.func_179096_D();
            // Fixed tilts of 18 and 60 degrees give every variant the same view, so pixel
            // differences come only from pose changes.
            GlStateManager.func_179114_b(18.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(60.0F, 0.0F, 1.0F, 0.0F);
            // Worked example: a wheel kind of 0 or 1 centres on (4.75, 4.5, 4.5), the large wheel
            // on (4.75, 5.0, 4.0), most gear on (4.5, 3.75, 4.5), and kind 7 on (5.0, 3.75, 5.0).
            double centerX = ROOT.func_177958_n() + (kind == 7 ? 1.0 : (kind < 3 ? 0.75 : 0.5));
            double centerY = ROOT.func_177956_o() + (kind == 2 ? 1.0 : (kind < 3 ? 0.5 : -0.25));
            double centerZ = ROOT.func_177952_p() + (kind == 2 ? 0.0 : (kind == 7 ? 1.0 : 0.5));
            GlStateManager.func_179137_b(-centerX, -centerY, -centerZ);
            if (whole) {
                // RenderGroundVehicle.beginFrame is called before each whole-vehicle draw; the
                // wheel path in tick calls this branch four times in a row.
                RenderGroundVehicle.beginFrame();
                new RenderGroundVehicle(mc.func_175598_ae()).func_76986_a(craft, 0, 0, 0, 0, 1);
            } else if (kind < 3) {
                // The placed path draws the baked block model at ROOT with no motion, matching how
                // the block looks when set in the world.
                if (placed) {
                    GlStateManager.func_179094_E();
                    GlStateManager.func_179109_b(ROOT.func_177958_n(), ROOT.func_177956_o(), ROOT.func_177952_p());
                    mc.func_175602_ab().func_175019_b().func_178262_a(
                        mc.func_175602_ab().func_175023_a().func_178125_b(craft.structure.at(ROOT).state), 1.0F, 1.0F, 1.0F, 1.0F);
                    GlStateManager.func_179121_F();
                } else {
                    VehicleWheelRenderer.render(craft, Collections.singletonList(craft.structure.at(ROOT)), 1.0F);
                }
            } else {
                // The placed gear uses the tile set in the world at parked; the captured gear uses
                // the tile in the vehicle's view at ROOT.
                TileEntityLandingGear tile = placed ? (TileEntityLandingGear)mc.field_71441_e.func_175625_s(parked) : (TileEntityLandingGear)craft.view.func_175625_s(ROOT);
                TileEntityRendererDispatcher.field_147556_a.field_147550_f = tile.func_145831_w();
                // Setting the dispatcher coordinates to the view centre makes the gear renderer
                // draw relative to the same point as the other paths.
                TileEntityRendererDispatcher.field_147556_a.field_147560_j = centerX;
                TileEntityRendererDispatcher.field_147556_a.field_147561_k = centerY;
                TileEntityRendererDispatcher.field_147556_a.field_147558_l = centerZ;
                TELandingGear renderer = (TELandingGear)TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                require(renderer != null, "landing gear renderer registered");
                renderer.func_192841_a(tile, ROOT.func_177958_n(), ROOT.func_177956_o(), ROOT.func_177952_p(), 1.0F, -1, 1.0F);
            }
            // Waits for all drawing to finish before the framebuffer pixels are read.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(PIXELS, PIXELS, target);
        } finally {
            TileEntityRendererDispatcher.field_147556_a.field_147550_f = oldWorld;
            TileEntityRendererDispatcher.field_147556_a.field_147560_j = oldEntityX;
            TileEntityRendererDispatcher.field_147556_a.field_147561_k = oldEntityY;
            TileEntityRendererDispatcher.field_147556_a.field_147558_l = oldEntityZ;
            // Pops the matrices in the reverse order of the pushes above, then resets the depth,
            // cull, lighting and colour state and returns drawing to the main framebuffer.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179145_e();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            // The offscreen target is created on every call and freed here, so repeated renders do
            // not build up framebuffers.
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Counts differing pixels, ignoring alpha; in silhouette mode a pixel counts only when it is
     * black in one image and not in the other, so shading changes are ignored.
     */
    private static int difference(BufferedImage first, BufferedImage second, boolean silhouette) {
        int changed = 0;
        for (int y = 0; y < PIXELS; y++) for (int x = 0; x < PIXELS; x++) {
            int firstRgb = first.getRGB(x, y) & 0x00FFFFFF;
            int secondRgb = second.getRGB(x, y) & 0x00FFFFFF;
            if (silhouette ? (firstRgb == 0) != (secondRgb == 0) : firstRgb != secondRgb) changed++;
        }
        return changed;
    }

    /**
     * Counts pixels that are not black, which is the area the drawn part covers against the
     * cleared background.
     */
    private static int occupied(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < PIXELS; y++) for (int x = 0; x < PIXELS; x++) if ((image.getRGB(x, y) & 0x00FFFFFF) != 0) count++;
        return count;
    }

    /**
     * Returns false while more calls are needed and true once all eight variants pass; each call
     * after the parked setup tests exactly one variant.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (variant >= 8) return true;
        if (parked == null) {
            // Setup fails after 199 calls that have not fixed a parked position, with the player
            // position in the message.
            require(++startupTicks < 200, "spawn/reference chunk readiness timeout player=" + mc.field_71439_g.func_180425_c());
            BlockPos candidate = mc.field_71439_g.func_180425_c().func_177981_b(8).func_185334_h();
            // If either the player position or the candidate fails this readiness check, the
            // settle count restarts.
            if (!mc.field_71441_e.func_175667_e(mc.field_71439_g.func_180425_c()) || !mc.field_71441_e.func_175667_e(candidate)) {
                pendingParked = null;
                settledTicks = 0;
                return false;
            }
            // Trace: the first call that sees a new candidate records it, and the next three calls
            // raise settledTicks to 1, 2 and 3, so the same candidate must hold for four calls in
            // a row.
            if (!candidate.equals(pendingParked)) { pendingParked = candidate; settledTicks = 0; return false; }
            if (++settledTicks < 3) return false;
            parked = candidate;
            parkedBefore = mc.field_71441_e.func_180495_p(parked);
            TileEntity old = mc.field_71441_e.func_175625_s(parked);
            // Only the tile's NBT is kept, since the tile itself may be replaced when the test
            // block is placed.
            parkedTileBefore = old == null ? null : old.func_189515_b(new NBTTagCompound());
        }
        // The wheel item checks run once, on the first variant, before any vehicle is built.
        if (variant == 0) WheelItemRuntimeChecks.run(mc, output);
        int kind = variant;
        VehicleStructure snapshot = snapshot(mc, kind);
        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
        craft.install(snapshot);
        // The craft is offset so its local ROOT lands on parked; for example, parked (10, 70, -3)
        // gives a base of (6, 66, -7).
        double baseX = parked.func_177958_n() - ROOT.func_177958_n(), baseY = parked.func_177956_o() - ROOT.func_177956_o(), baseZ = parked.func_177952_p() - ROOT.func_177952_p();
        craft.func_70107_b(baseX, baseY, baseZ);
        // These three fields are set to the base, and the pose loop later sets them to the craft's
        // current coordinates after each move.
        craft.field_70142_S = baseX;
        craft.field_70137_T = baseY;
        craft.field_70136_U = baseZ;
        craft.view.origin = new BlockPos(baseX, baseY, baseZ);
        finite(craft.func_184177_bl(), "craft");
        VehicleStructure.Cell root = snapshot.at(ROOT);
        // Wheels have baked block models whose UVs are checked; gear is drawn from a tile entity,
        // so its render box is checked instead.
        if (kind < 3) textureBounds(mc, root.state); else finite(craft.view.func_175625_s(ROOT).getRenderBoundingBox(), "landing gear");

        // Place the reference block (and, for gear, its tile data) at the parked position.
        boolean installed = mc.field_71441_e.func_180501_a(parked, root.state, 2);
        // Identity comparison requires exactly the snapshot's state object; the message reports
        // the world's answer, the placement result and both states.
        require(mc.field_71441_e.func_180495_p(parked) == root.state, "parked reference state installed kind=" + kind
            + " at=" + parked + " loaded=" + mc.field_71441_e.func_175667_e(parked) + " changed=" + installed
            + " expected=" + root.state + " actual=" + mc.field_71441_e.func_180495_p(parked));
        if (kind >= 3) {
            TileEntity tile = mc.field_71441_e.func_175625_s(parked);
            if (tile == null) { tile = gear.createTileEntity(mc.field_71441_e, root.state); mc.field_71441_e.func_175690_a(parked, tile); }
            require(tile instanceof TileEntityLandingGear, "parked reference gear tile installed");
            // The gear data stored for ROOT is shifted by parked minus ROOT before it is read into
            // the placed tile.
            NBTTagCompound tag = VehicleTileData.translated(root.tileData(), parked.func_177973_b(ROOT));
            tile.func_145839_a(tag);
        }
        // Gives the craft a first motion sample at its base before the captured neutral pose is
        // drawn.
        VehicleWheelMotion.sample(craft, 1.0F);

        if (kind >= 3) {
            // The uncached render is the reference; cacheModels is switched back on in finally so
            // a failure cannot leave caching off.
            TELandingGear.cacheModels = false;
            BufferedImage reference;
            try { reference = render(mc, craft, kind, false, false); }
            finally { TELandingGear.cacheModels = true; }
            BufferedImage cached = render(mc, craft, kind, false, false);
            require(difference(reference, cached, false) == 0, "prepared gear vertices match vanilla pixels kind=" + kind);
            // A warm draw must not add to modelBuilds, and after clearWheelModels the count must
            // grow while the pixels still match the reference exactly.
            int builds = TELandingGear.modelBuilds;
            render(mc, craft, kind, false, false);
            require(TELandingGear.modelBuilds == builds, "warm gear draw reuses prepared vertices");
            TELandingGear.clearWheelModels();
            cached = render(mc, craft, kind, false, false);
            require(TELandingGear.modelBuilds > builds && difference(reference, cached, false) == 0,
                "gear model reload rebuilds identical vertices");
            System.out.println("[evmevel][reprolab] gear-prepared-model PASS size=" + kind
                + " exact-vanilla-pixels warm-reuse reload-invalidation");
        }

        BufferedImage[] images = new BufferedImage[POSES.length];
        images[0] = render(mc, craft, kind, true, false);
        images[1] = render(mc, craft, kind, false, false);
        // Entries are indexed by pose minus 2 and measured as distance toward negative z from the
        // base: forward and reverse are 0.29 and -0.29, left and right add full steering, stopped
        // returns to 0.29, and the hover poses go on to 0.70 and 1.00.
        double[] travel = {0.29, -0.29, 0.29, 0.29, 0.29, 0.70, 1.00};
        float[] steering = {0.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, -1.0F};
        for (int p = 2; p < POSES.length; p++) {
            // Hover is on only for the last two poses, where steering input is still nonzero, so
            // any visible steer there would fail the hover check.
            craft.hover = p >= 7;
            craft.steering = steering[p - 2];
            craft.func_70107_b(baseX, baseY, baseZ - travel[p - 2]);
            // Run after each move so these fields match the new position before sampling.
            craft.field_70142_S = craft.field_70165_t;
            craft.field_70137_T = craft.field_70163_u;
            craft.field_70136_U = craft.field_70161_v;
            VehicleWheelMotion.sample(craft, 1.0F);
            images[p] = render(mc, craft, kind, false, false);
        }
        String name = kind < 3 ? "wheel_" + new String[]{"small","medium","large"}[kind] : "gear_" + BlockTelescopicLandingGear.SIZES[kind - 3];
        // Every pose must cover more than 200 non-black pixels, so a blank or clipped render
        // cannot pass the comparisons below.
        for (int p = 0; p < images.length; p++) require(occupied(images[p]) > 200, name + " visible in " + POSES[p]);
        require(difference(images[1], images[2], false) > 20, name + " forward motion changes actual rendered wheel pixels");
        require(difference(images[2], images[3], false) > 20, name + " reverse pose differs from forward");
        require(difference(images[4], images[5], false) > 20, name + " left/right steering changes rendered pixels");
        // Stopped and forward share position 0.29 and zero steering, so at most 4 pixels may
        // differ; the same limit holds across the hover poses.
        require(difference(images[2], images[6], false) <= 4, name + " stopped wheels retain their travel angle");
        require(difference(images[6], images[7], false) <= 4 && difference(images[7], images[8], false) <= 4, name + " Hover freezes roll and centers steering");

        // Only wheels have a dedicated moving-part path to compare with the full vehicle draw.
        if (kind < 3) {
            craft.hover = false;
            craft.steering = 0;
            int before = VehicleWheelRenderer.draws;
            BufferedImage dedicated = render(mc, craft, kind, false, false);
            BufferedImage whole = null;
            // Four whole-vehicle frames are drawn and only the last is compared; the draw counter
            // must rise, showing the moving-wheel path ran.
            for (int warm = 0; warm < 4; warm++) whole = render(mc, craft, kind, false, true);
            require(VehicleWheelRenderer.draws > before, "full vehicle renderer invokes moving wheel path");
            // Fewer than 100 pixels may differ in coverage between the part alone and the full
            // vehicle, as the failure message says the wheel must not also appear in the static
            // hull mesh.
            require(difference(dedicated, whole, true) < 100, "moving wheel is not duplicated in static hull mesh: " + name);
        }

        Graphics2D graphics = montage.createGraphics();
        graphics.setColor(Color.WHITE);
        for (int p = 0; p < images.length; p++) {
            // Variant kind fills row kind times 280, with the image 24 pixels down and its label
            // at 17; pose p fills column p times 256.
            graphics.drawImage(images[p], p * PIXELS, kind * 280 + 24, null);
            graphics.drawString(name + " / " + POSES[p], p * PIXELS + 5, kind * 280 + 17);
        }
        graphics.dispose();
        // The test craft is removed before moving on, so each variant starts from a fresh vehicle.
        craft.func_70106_y();
        System.out.println("[evmevel][reprolab] wheel-render-variant PASS " + name
            + " parked/captured forward/reverse left/right stationary Hover texture-bounds");

        variant++;
        if (variant < 8) return false;
        // Once the last variant has passed, the montage is written and the parked block and any
        // saved tile are restored.
        ImageIO.write(montage, "png", new File(output, "shot_wheel_gear_motion_matrix.png"));
        mc.field_71441_e.func_175713_t(parked);
        mc.field_71441_e.func_180501_a(parked, parkedBefore, 2);
        if (parkedTileBefore != null) {
            // The saved tile is rebuilt from its NBT and set back only if that succeeds; otherwise
            // only the block state is restored.
            TileEntity restored = TileEntity.func_190200_a(mc.field_71441_e, parkedTileBefore);
            if (restored != null) mc.field_71441_e.func_175690_a(parked, restored);
        }
        RenderGroundVehicle.cleanup(mc.field_71441_e);
        System.out.println("[evmevel][reprolab] wheel-motion-client PASS three-wheel/five-gear sizes signed-distance actual-frame-differences steer stop Hover baked-atlas-UVs finite-bounds no-static-duplicates");
        return true;
    }

    /**
     * Holds only static checks and state, so it is never instantiated.
     */
    private WheelMotionRuntimeChecks() {}
}
