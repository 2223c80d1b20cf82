/*
 * Renders a modular wheel assembly offscreen for four variants and throws at the first pixel or
 * geometry check that fails. run reads gear blocks at fixed world positions into a vehicle
 * snapshot and installs it in a client-side vehicle. It then draws six poses through draw and
 * compares them with difference, checking each result with require. The poses are stitched into
 * one labelled montage PNG. checkLock reads vertex positions through vertices instead of pixels,
 * and checks that steering turns edges by exactly the vehicle's taxi wheel angle.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

final class ModularWheelVisualChecks {
    /**
     * Side length in pixels of each pose image and its framebuffer; the montage is 6 × SIZE wide
     * and 4 rows of SIZE + 20 tall (1536 × 1104), leaving a 20-pixel label strip under each row.
     */
    private static final int SIZE = 256;

    static void run(Minecraft mc, File directory) throws Exception {
        BufferedImage montage = new BufferedImage(SIZE * 6, (SIZE + 20) * 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = montage.createGraphics();
        try {
            for (int variant = 0; variant < 4; variant++) {
                int index = variant;
                // The snapshot is built inside the callable, and get() blocks until it returns, so
                // the vehicle below is only built once capture is complete; an exception inside
                // the callable surfaces at get().
                VehicleStructure snapshot = mc.func_71401_C().func_175586_a(() -> {
                    World world = mc.func_71401_C().func_71218_a(0);
                    // Each variant reads a gear 10 blocks further along x: variant 2 reads (440,
                    // 32, 120). The cast fails if no GearTileEntity is there.
                    BlockPos source = new BlockPos(420 + index * 10, 32, 120);
                    GearTileEntity gear = (GearTileEntity) world.func_175625_s(source);
                    // Member positions are stored relative to this origin, and the view origin set
                    // later repeats the same offsets.
                    BlockPos origin = source.func_177982_a(-2, -gear.assembly().columnHeight(), -2);
                    List<VehicleStructure.Cell> cells = new ArrayList<>();
                    // The pilot seat sits at local zero with no tile data, matching the seat
                    // position passed to the VehicleStructure constructor.
                    cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
                    for (BlockPos member : gear.members()) {
                        // Each member keeps its world block state and saved tile NBT; the NBT is
                        // shifted by the same offset from origin to local zero.
                        cells.add(new VehicleStructure.Cell(member.func_177973_b(origin),
                                world.func_180495_p(member),
                                VehicleTileData.translated(world.func_175625_s(member).func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(origin))));
                    }
                    return new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1);
                }).get();
                EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
                craft.install(snapshot);
                craft.func_70107_b(0.0, 0.0, 0.0);
                GearTileEntity root = null;
                // The last controller gear found becomes root; if none is found, the run aborts.
                for (TileEntity tile : craft.view.tiles.values()) {
                    if (tile instanceof GearTileEntity && ((GearTileEntity) tile).isController()) {
                        root = (GearTileEntity) tile;
                    }
                }
                if (root == null) {
                    throw new IllegalStateException("Modular wheel render root missing");
                }
                // Equals this variant's capture origin (420 + 10·variant − 2, 32 − columnHeight,
                // 120 − 2), so view coordinates line up with the world positions the members were
                // read from.
                craft.view.origin = new BlockPos(418 + variant * 10, 32 - root.assembly().columnHeight(), 118);
                BufferedImage[] poses = new BufferedImage[6];
                poses[0] = draw(mc, craft, root);
                // Moving 0.31 along −z must change more than 8 pixels, showing that the tyre rolls
                // with displacement.
                craft.func_70107_b(0.0, 0.0, -0.31);
                poses[1] = draw(mc, craft, root);
                require(difference(poses[0], poses[1]) > 8, "tyre rolls with Taxi displacement variant=" + variant);
                // Returning to the start must come within 20 changed pixels of pose 0, so the
                // rolling phase has to follow position back.
                craft.func_70107_b(0.0, 0.0, 0.0);
                poses[2] = draw(mc, craft, root);
                require(difference(poses[0], poses[2]) < 20, "reverse travel restores the tyre phase");
                // Full left and full right must differ by more than 8 pixels.
                craft.steering = -1.0f;
                poses[3] = draw(mc, craft, root);
                craft.steering = 1.0f;
                poses[4] = draw(mc, craft, root);
                require(difference(poses[3], poses[4]) > 8, "wheel and bracket steer both ways variant=" + variant);
                // Steering stays at 1.0 and the craft moves 0.4, yet the hover pose must stay
                // within 20 pixels of pose 0, so hover has to suppress both roll and steer.
                craft.hover = true;
                craft.func_70107_b(0.0, 0.0, -0.4);
                poses[5] = draw(mc, craft, root);
                require(difference(poses[0], poses[5]) < 20, "Hover freezes rolling and steering");
                // Columns follow the pose indexes; each label is drawn in the strip, 15 pixels
                // below its image.
                for (int col = 0; col < 6; col++) {
                    canvas.drawImage(poses[col], col * SIZE, variant * (SIZE + 20), null);
                    canvas.setColor(Color.WHITE);
                    canvas.drawString(new String[] { "Stopped", "Forward", "Reverse", "Steer left", "Steer right", "Hover" }[col],
                            col * SIZE + 8, variant * (SIZE + 20) + SIZE + 15);
                }
                // The structure is rebuilt with every wheel-kind gear cell turned to air, keeping
                // the seat, facing and gear count unchanged.
                List<VehicleStructure.Cell> missing = new ArrayList<>();
                for (VehicleStructure.Cell cell : snapshot.cells) {
                    boolean wheel = cell.state.func_177230_c() instanceof GearBlock
                            && ((GearBlock) cell.state.func_177230_c()).kind() == GearBlock.Kind.WHEEL;
                    missing.add(wheel ? new VehicleStructure.Cell(cell.pos, Blocks.field_150350_a.func_176223_P(), null) : cell);
                }
                craft.install(new VehicleStructure(missing, snapshot.seat, snapshot.facing, snapshot.gearCount));
                // Geometry and rendering run again for each remaining controller; their results
                // are discarded, so only an exception from them fails the run.
                for (TileEntity tile : craft.view.tiles.values()) {
                    if (tile instanceof GearTileEntity && ((GearTileEntity) tile).isController()) {
                        GearTileEntity stale = (GearTileEntity) tile;
                        GearGeometry.boxes(stale, stale.progress());
                        draw(mc, craft, stale);
                    }
                }
                craft.func_70106_y();
            }
        } finally {
            canvas.dispose();
            mc.func_147110_a().func_147610_a(true);
        }
        ImageIO.write(montage, "png", new File(directory, "shot_modular_wheel_motion.png"));
        System.out.println("[evmevel][reprolab] modular-wheel-animation PASS both sizes and arm types actual tyre-roll reverse steering and Hover pixels");
    }

    /**
     * Compares vertex positions at steering 0 against steering −1 and +1, and saves a picture for
     * each direction. The caller's steering value is restored even when a check throws.
     */
    static void checkLock(Minecraft mc, EntityGroundVehicle craft, GearTileEntity root, File output) throws Exception {
        float original = craft.steering;
        try {
            craft.steering = 0.0f;
            float[] straight = vertices(root);
            for (int direction : new int[] { -1, 1 }) {
                craft.steering = direction;
                float[] turned = vertices(root);
                require(turned.length == straight.length, "same modular geometry through steering");
                int turningEdges = 0;
                // Index i addresses vertex i/2 in the flat x,z array, so each step compares the
                // edge ending at that vertex before and after turning.
                for (int i = 2; i < straight.length; i += 2) {
                    double ax = straight[i] - straight[i - 2];
                    double az = straight[i + 1] - straight[i - 1];
                    double bx = turned[i] - turned[i - 2];
                    double bz = turned[i + 1] - turned[i - 1];
                    // An i divisible by 8 starts a new four-vertex group, so the edge joining the
                    // previous group is skipped; edges with squared length under 0.001 have no
                    // usable direction.
                    if (i % 8 == 0 || ax * ax + az * az < 0.001) {
                        continue;
                    }
                    // The signed angle from the straight edge to the turned edge is atan2(cross,
                    // dot): (1,0) turned to (0,1) gives cross 1 and dot 0, so 90 degrees.
                    double yaw = Math.toDegrees(Math.atan2(ax * bz - az * bx, ax * bx + az * bz));
                    // Edges that did not rotate belong to parts that do not steer. Every edge that
                    // did rotate must turn by direction × taxiWheelAngle within 0.1 degrees.
                    if (Math.abs(yaw) < 0.01) {
                        continue;
                    }
                    require(Math.abs(yaw - direction * craft.taxiWheelAngle()) < 0.1,
                            "nose wheel edge yaw=" + yaw + " input=" + direction);
                    turningEdges++;
                }
                // More than four turning edges are needed in each direction.
                require(turningEdges > 4, "bracket and wheel have moving edges");
                ImageIO.write(draw(mc, craft, root), "png",
                        new File(output, "shot_taxi_nose_" + (direction < 0 ? "left" : "right") + ".png"));
            }
        } finally {
            craft.steering = original;
        }
    }

    /**
     * Renders root uncached into a fresh buffer and copies each vertex's floats at byte offsets 0
     * and 8 of its stride as an x,z pair; the float at offset 4 is not read, and the result holds
     * two floats per vertex.
     */
    private static float[] vertices(GearTileEntity root) {
        BufferBuilder buffer = new BufferBuilder(262144);
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        new GearRenderer().renderUncached(root, 0.0, 0.0, 0.0, 1.0f, buffer);
        buffer.func_178977_d();
        ByteBuffer bytes = buffer.func_178966_f();
        int stride = buffer.func_178973_g().func_177338_f();
        float[] points = new float[buffer.func_178989_h() * 2];
        for (int i = 0; i < buffer.func_178989_h(); i++) {
            points[2 * i] = bytes.getFloat(i * stride);
            points[2 * i + 1] = bytes.getFloat(i * stride + 8);
        }
        return points;
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("modular wheel animation: " + message);
        }
    }

    /**
     * Counts differing pixels over the SIZE × SIZE area, from 0 to 65536; both images must be at
     * least that size.
     */
    private static int difference(BufferedImage first, BufferedImage second) {
        int changed = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (first.getRGB(x, y) != second.getRGB(x, y)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Renders root into a new framebuffer with a fixed view box and returns its pixels. Matrices
     * and GL attributes are pushed first and popped in finally, and the framebuffer is deleted, so
     * repeated draws do not pile up state.
     */
    private static BufferedImage draw(Minecraft mc, EntityGroundVehicle craft, GearTileEntity root) {
        Framebuffer target = new Framebuffer(SIZE, SIZE, true);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-3.4, 3.4, -3.4, 3.4, -20.0, 20.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try {
            target.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.0f, 0.0f, 0.0f, 1.0f);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            GlStateManager.func_179096_D();
            // The camera angles are fixed (18 degrees about x, then 60 about y) and identical for
            // every pose, so pixel differences come only from the model.
            GlStateManager.func_179114_b(18.0f, 1.0f, 0.0f, 0.0f);
            GlStateManager.func_179114_b(60.0f, 0.0f, 1.0f, 0.0f);
            BlockPos at = root.func_174877_v();
            // Translating by minus the root position and rendering at that position cancels the
            // block coordinates. The half arm-width terms and the half column-height term then
            // offset the assembly within the view box.
            GlStateManager.func_179137_b(-at.func_177958_n() - root.armWidth() * 0.5,
                    -at.func_177956_o() + root.assembly().columnHeight() * 0.5 - 0.5,
                    -at.func_177952_p() - root.armWidth() * 0.5);
            GearRenderer renderer = new GearRenderer();
            renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            renderer.func_192841_a(root, at.func_177958_n(), at.func_177956_o(), at.func_177952_p(), 1.0f, -1, 1.0f);
            // Drawing must finish before the framebuffer pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(SIZE, SIZE, target);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }
}
