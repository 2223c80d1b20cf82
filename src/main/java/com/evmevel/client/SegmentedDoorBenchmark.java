/*
 * Checks and measures the segmented door client code from inside a running client with a current
 * GL context. `contracts` runs its checks in order: the settings packet byte layout and rejection
 * of corrupted bytes, the local animation clock under repeated, reversed and out-of-order targets,
 * stale update packets and pause handling, then `cache`, `bounds` and `icon`. `run` builds a
 * reference-door scene and a vandor scene in detached VehicleWorld instances, captures each phase
 * to PNG and writes median draw time and allocation per phase to a CSV. Any failed check throws
 * IllegalStateException through `require`. Shared render globals such as
 * SegmentedDoorVisuals.authored, the render pass and the GL matrix stacks are changed and then put
 * back in finally blocks.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.animation.VisualClock;
import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorMessage;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

final class SegmentedDoorBenchmark {
    /**
     * Cast to the com.sun extension so getThreadAllocatedBytes can report bytes allocated by the
     * current thread; on a JVM whose bean lacks that interface the cast fails when the class is
     * initialised.
     */
    private static final ThreadMXBean ALLOC = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    private SegmentedDoorBenchmark() {}

    /**
     * Every check funnels through here, so one failure stops the whole run with a message prefixed
     * by "segmented benchmark: ".
     */
    private static void require(boolean b, String s) {
        if (!b) throw new IllegalStateException("segmented benchmark: " + s);
    }

    static void contracts(Minecraft mc, File output) throws Exception {
        // The panel sprite lookup is compared by reference with the object the atlas's second
        // accessor returns; if they are the same object, the check fails as a missing sprite.
        require(mc.func_147117_R().func_110572_b(
                "evmevel:blocks/segmented/segmented_panel")
                != mc.func_147117_R().func_174944_f(), "segmented panel atlas sprite missing");
        // The second constructor argument takes 0, 1 and 2 in turn; each must encode to exactly 20
        // bytes and come back byte for byte after a decode and re-encode.
        for (int i = 0; i < 3; i++) {
            ByteBuf valid = Unpooled.buffer();
            new SegmentedDoorMessage(7, i, 10, true, true, ChannelList.of(17, 27, 37)).toBytes(valid);
            require(valid.readableBytes() == 20, "unexpected settings packet size");
            byte[] bytes = new byte[valid.readableBytes()];
            // getBytes with an absolute index copies without moving the reader index, so this
            // snapshot is taken before fromBytes consumes the buffer.
            valid.getBytes(0, bytes);
            SegmentedDoorMessage round = new SegmentedDoorMessage();
            round.fromBytes(valid);
            ByteBuf again = Unpooled.buffer();
            round.toBytes(again);
            require(Arrays.equals(bytes, ByteBufUtil.getBytes(again)), "settings packet did not round trip");
            // Unpooled buffers are reference counted, so both are released once compared.
            valid.release();
            again.release();
            // Corrupt single settings fields, or append a trailing byte, and expect the decoder to reject it.
            for (int field : new int[] {4, 5, 6, 7, 20}) {
                // Offset 20 equals the encoded length, so that case makes a 21-byte copy whose
                // extra zero byte is the trailing byte, and the guard below skips the write;
                // offset 4 is set to 3, offset 5 to 4, and offsets 6 and 7 to 0xff, all at the
                // original length.
                byte[] copy = Arrays.copyOf(bytes, field == 20 ? bytes.length + 1 : bytes.length);
                if (field < bytes.length) copy[field] = (byte) (field == 4 ? 3 : field == 5 ? 4 : 0xff);
                boolean rejected = false;
                try {
                    new SegmentedDoorMessage().fromBytes(Unpooled.wrappedBuffer(copy));
                } catch (IllegalArgumentException expected) { rejected = true; }
                require(rejected, "malformed settings field accepted " + field);
            }
        }
        ByteBuf extended = Unpooled.buffer();
        // texture(0) adds four bytes to the 20-byte settings layout, giving 24.
        new SegmentedDoorMessage(7, 0, 10, true, true, ChannelList.of(17, 27, 37)).texture(0).toBytes(extended);
        require(extended.readableBytes() == 24, "texture extension byte count");
        SegmentedDoorMessage ext = new SegmentedDoorMessage();
        ext.fromBytes(extended);
        ByteBuf extendedAgain = Unpooled.buffer();
        ext.toBytes(extendedAgain);
        // fromBytes advanced the first buffer's reader index, so its whole encoding is read back
        // by absolute range 0..24 for the comparison.
        require(Arrays.equals(ByteBufUtil.getBytes(extended, 0, 24), ByteBufUtil.getBytes(extendedAgain)),
                "texture settings round trip");
        extended.release();
        extendedAgain.release();

        // A detached tile far from the origin with height 5 and duration 50; started is taken from
        // the world clock so the first samples see the motion as just begun.
        SegmentedDoorTile tile = new SegmentedDoorTile();
        tile.func_145834_a(mc.field_71441_e);
        tile.func_174878_a(new BlockPos(8000, 180, 8000));
        tile.height = 5;
        tile.duration = 50;
        tile.started = mc.field_71441_e.func_82737_E();
        // sample's second argument is a local time; with duration 50, time 10 must give about 10 /
        // 50 = 0.2, accepted between 0.19 and 0.21.
        require(SegmentedDoorVisuals.sample(tile, 0) == 0, "initial closed pose");
        tile.targetOpen = true;
        tile.sequence = 1;
        // Raising sequence and switching the target must not move the pose at once: at time 0 it
        // still reads 0.
        require(SegmentedDoorVisuals.sample(tile, 0) == 0, "new target jumped");
        double partway = SegmentedDoorVisuals.sample(tile, 10);
        require(partway > .19 && partway < .21, "local clock did not advance");
        // Pushing started back by 100000 and setting from to 1 under the same sequence must not
        // restart the motion: time 20 must still give 20 / 50 = 0.4 within 1e-6.
        tile.started -= 100_000;
        tile.from = 1;
        require(Math.abs(SegmentedDoorVisuals.sample(tile, 20) - .4) < 1.0e-6,
                "repeated target or corrected server time restarted motion");
        // A higher sequence with the opposite target reverses from the current pose: it reads 0.4
        // at time 20 and must drop below 0.4 by time 25.
        tile.sequence = 2;
        tile.targetOpen = false;
        require(Math.abs(SegmentedDoorVisuals.sample(tile, 20) - .4) < 1.0e-6, "visual reversal jumped");
        require(SegmentedDoorVisuals.sample(tile, 25) < .4, "reverse did not advance");
        // Sequence 1 is below the 2 already seen, so its open target must be ignored and the
        // reverse keeps running, below 0.3 at time 30.
        tile.sequence = 1;
        tile.targetOpen = true;
        require(SegmentedDoorVisuals.sample(tile, 30) < .3, "out-of-order target reversed motion");

        tile.sequence = 3;
        tile.targetOpen = false;
        // The compound holds the tile's own written state with sequence 2 and open written over
        // it; since 3 is newer, onDataPacket must keep targetOpen false and sequence 3.
        NBTTagCompound stale = tile.func_189515_b(new NBTTagCompound());
        stale.func_74772_a("SegmentedSequence", 2);
        stale.func_74757_a("SegmentedOpen", true);
        tile.onDataPacket(null, new SPacketUpdateTileEntity(tile.func_174877_v(), 0, stale));
        require(!tile.targetOpen && tile.sequence == 3, "stale packet installed");

        VisualClock pause = new VisualClock();
        // The true flag marks the span from 1_000_000_001 to 2_000_000_001 as paused; the sample
        // taken 50_000_000 after resuming must read exactly 1.
        pause.sample(1, false);
        pause.sample(1_000_000_001L, true);
        pause.sample(2_000_000_001L, false);
        require(pause.sample(2_050_000_001L, false) == 1, "pause/resume advanced during pause");
        // cache and bounds each restore SegmentedDoorVisuals.authored in their own finally blocks.
        cache(mc);
        bounds(mc);
        icon(mc, output);
        System.out.println("[evmevel][reprolab] segmented-contracts PASS packet-bytes=20 malformed-lengths settings-roundtrip repeated-delayed-out-of-order reversed-local-clock pause");
    }

    /**
     * Eight untimed warm-up calls, then seven rounds of four calls, with per-call time and
     * allocation taken as the round total divided by four. glFinish before each round drains
     * queued GL work so earlier calls are not billed to that round. Both arrays are sorted on
     * their own and index 3, the median of seven, is returned as {nanoseconds, bytes}; the two
     * medians may come from different rounds.
     */
    private static long[] sample(Runnable work) {
        for (int i = 0; i < 8; i++) work.run();
        long[] times = new long[7];
        long[] allocation = new long[7];
        for (int r = 0; r < times.length; r++) {
            GL11.glFinish();
            long before = ALLOC.getThreadAllocatedBytes(Thread.currentThread().getId());
            long start = System.nanoTime();
            for (int i = 0; i < 4; i++) work.run();
            times[r] = (System.nanoTime() - start) / 4;
            allocation[r] = (ALLOC.getThreadAllocatedBytes(Thread.currentThread().getId()) - before) / 4;
        }
        Arrays.sort(times);
        Arrays.sort(allocation);
        return new long[] {times[3], allocation[3]};
    }

    /**
     * Times single frames while the pose advances: frame f sets progress .20 + f * .015, so frame
     * 0 is 0.20 and frame 32 is 0.68. Unlike sample, each stored value is one draw rather than an
     * average of four.
     */
    private static long[] animated(Scene scene, Minecraft mc) throws Exception {
        long[] times = new long[21];
        long[] allocation = new long[21];
        // The first 12 frames warm up; the remaining 21 are measured and the median is reported.
        for (int frame = 0; frame < 33; frame++) {
            scene.motion(.20 + frame * .015);
            GL11.glFinish();
            long before = ALLOC.getThreadAllocatedBytes(Thread.currentThread().getId());
            long start = System.nanoTime();
            scene.draw(mc);
            if (frame >= 12) {
                times[frame - 12] = System.nanoTime() - start;
                allocation[frame - 12] = ALLOC.getThreadAllocatedBytes(Thread.currentThread().getId()) - before;
            }
        }
        Arrays.sort(times);
        Arrays.sort(allocation);
        // Index 10 is the median of the 21 sorted frames, returned as {nanoseconds, bytes}.
        return new long[] {times[10], allocation[10]};
    }

    static void run(Minecraft mc, File output) throws Exception {
        // The comparison block is named by a system property; setup fails when the property is
        // empty or the lookup yields null.
        String referenceName = System.getProperty("evmevel.referenceDoorBlock", "");
        Block malisisBlock = Block.func_149684_b(referenceName);
        require(malisisBlock != null && !referenceName.isEmpty(),
                "Supply evmevel.referenceDoorBlock for the installed comparison mod");
        // Thread allocation counting is switched on only if it is off and stays on afterwards.
        if (!ALLOC.isThreadAllocatedMemoryEnabled()) ALLOC.setThreadAllocatedMemoryEnabled(true);
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        // The dispatcher's world and three coordinate fields, the Forge render pass and the
        // authored flag are snapshotted here and written back in finally.
        World oldWorld = dispatcher.field_147550_f;
        double oldX = dispatcher.field_147560_j;
        double oldY = dispatcher.field_147561_k;
        double oldZ = dispatcher.field_147558_l;
        int oldPass = MinecraftForgeClient.getRenderPass();
        boolean oldAuthored = SegmentedDoorVisuals.authored;
        // 480x320 has the same 3:2 ratio as the 12 by 8 orthographic box set below, so the
        // captures are not stretched.
        Framebuffer target = new Framebuffer(480, 320, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-6, 6, -4, 4, -100, 100);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (PrintWriter csv = new PrintWriter(new File(output, "segmented-render-comparison.csv"));
             TurntableRenderState ignored = new TurntableRenderState()) {
            SegmentedDoorVisuals.authored = true;
            ForgeHooksClient.setRenderPass(0);
            dispatcher.field_147560_j = 4.5;
            dispatcher.field_147561_k = 2.5;
            dispatcher.field_147558_l = -10;
            target.func_147610_a(true);
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179106_n();
            csv.println("phase,blocks,malisis_ns,vandor_ns,speedup,malisis_alloc_bytes,vandor_alloc_bytes");
            // Each block count gets fresh scenes, closed before the next count so their vertex
            // buffers are freed; count 1 is one 9x5 door, and count 64 is 64 doors, 2880 cells.
            for (int count : new int[] {1, 64}) { try (Scene malisis = new Scene(mc, malisisBlock, false, EnumFacing.NORTH, count);
                 Scene vandor = new Scene(mc, Block.func_149684_b("evmevel:segmented_door"),
                         true, EnumFacing.NORTH, count)) {
                // "animating" reuses the moving setup, but its capture is taken after motion(.35)
                // and it is timed by animated rather than sample.
                for (String phase : new String[] {"closed", "moving", "open", "animating"}) {
                    malisis.phase(phase.equals("animating") ? "moving" : phase);
                    vandor.phase(phase.equals("animating") ? "moving" : phase);
                    GlStateManager.func_179096_D();
                    // Sixty-four doors spread over eight rows 12 blocks apart, so the view is
                    // scaled to .095 and shifted further; the single door uses an unscaled, closer
                    // view.
                    if (count == 64) {
                        GlStateManager.func_179139_a(.095, .095, .095);
                        GlStateManager.func_179114_b(25, 1, 0, 0);
                        GlStateManager.func_179114_b(12, 0, 1, 0);
                        GlStateManager.func_179109_b(-46, -3, -28);
                    } else {
                        GlStateManager.func_179114_b(15, 1, 0, 0);
                        GlStateManager.func_179114_b(12, 0, 1, 0);
                        GlStateManager.func_179137_b(-4.5, -2.5, -1);
                    }
                    long[][] result = new long[2][];
                    Scene[] scenes = {malisis, vandor};
                    for (int i = 0; i < scenes.length; i++) {
                        Scene scene = scenes[i];
                        if (phase.equals("animating")) scene.motion(.35);
                        dispatcher.field_147550_f = scene.world;
                        // The atlas is rebound and the target bound and cleared before each
                        // capture so one scene's image cannot carry into the next.
                        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                        target.func_147610_a(true);
                        GlStateManager.func_179132_a(true);
                        GlStateManager.func_179082_a(.10f, .16f, .23f, 1);
                        GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                        scene.draw(mc);
                        BufferedImage image = ScreenShotHelper.func_186719_a(480, 320, target);
                        // Pixels differing from the top-left pixel count as ink; 100 or fewer
                        // means the scene drew almost nothing.
                        int ink = 0;
                        int background = image.getRGB(0, 0);
                        for (int value : image.getRGB(0, 0, 480, 320, null, 0, 480))
                            if (value != background) ink++;
                        require(ink > 100, "empty segmented capture " + phase + " vandor=" + scene.vandor);
                        ImageIO.write(image, "png", new File(output, "segmented-" + (scene.vandor ? "vandor" : "malisis") + "-" + count + "-" + phase + ".png"));
                        // The PNG is written before timing, so it shows the first frame drawn in
                        // that phase.
                        result[i] = phase.equals("animating") ? animated(scene, mc) : sample(() -> scene.draw(mc));
                    }
                    // Reference median over vandor median: 2,000,000 ns against 500,000 ns gives
                    // 4.0, and any value not above 1 fails after the row is written.
                    double speedup = result[0][0] / (double) result[1][0];
                    csv.println(phase + "," + (count * 45) + "," + result[0][0] + "," + result[1][0] + "," + speedup
                            + "," + result[0][1] + "," + result[1][1]);
                    // Flushing per row keeps finished rows on disk if a later check throws.
                    csv.flush();
                    require(speedup > 1, "segmented render regressed in " + phase + " count=" + count + ": " + speedup);
                    System.out.println("[evmevel][reprolab] segmented-render PASS phase=" + phase + " blocks="
                            + (count * 45) + " speedup=" + speedup + " malisis-ns=" + result[0][0]
                            + " vandor-ns=" + result[1][0] + " allocations=" + result[0][1] + "->" + result[1][1]);
                }
            } }
        } finally {
            SegmentedDoorVisuals.authored = oldAuthored;
            ForgeHooksClient.setRenderPass(oldPass);
            dispatcher.field_147550_f = oldWorld;
            dispatcher.field_147560_j = oldX;
            dispatcher.field_147561_k = oldY;
            dispatcher.field_147558_l = oldZ;
            // Pops modelview then projection, mirroring the pushes before the try and leaving
            // modelview mode active; then the temporary framebuffer is deleted and the game's main
            // framebuffer is bound again.
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * For each facing in the horizontal array, a one-door scene is built and the top tile at (0,
     * 4, 0) is posed at 21 steps, from = 0, 0.05, ... 1.0. Every vertex position emitted by
     * renderTileEntityFast at offset (0, 4, 0) must lie inside getRenderBoundingBox, so no section
     * can extend past the box used for culling.
     */
    private static void bounds(Minecraft mc) throws Exception {
        boolean old = SegmentedDoorVisuals.authored;
        SegmentedDoorVisuals.authored = true;
        SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
        int cases = 0;
        try {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                try (Scene scene = new Scene(mc, Block.func_149684_b("evmevel:segmented_door"), true, facing)) {
                    SegmentedDoorTile tile = (SegmentedDoorTile) scene.world.func_175625_s(new BlockPos(0, 4, 0));
                    AxisAlignedBB bounds = tile.getRenderBoundingBox();
                    for (int frame = 0; frame <= 20; frame++) {
                        tile.from = frame / 20.0;
                        tile.targetOpen = true;
                        tile.started = scene.world.func_82737_E();
                        tile.duration = 100_000;
                        BufferBuilder emitted = new BufferBuilder(4096);
                        emitted.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                        renderer.renderTileEntityFast(tile, 0, 4, 0, 0, -1, 1, emitted);
                        emitted.func_178977_d();
                        // Each vertex starts with three floats at byte offsets 0, 4 and 8 within
                        // its stride, read here as the position.
                        int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
                        for (int vertex = 0; vertex < emitted.func_178989_h(); vertex++) {
                            int offset = vertex * stride;
                            Vec3d position = new Vec3d(emitted.func_178966_f().getFloat(offset),
                                    emitted.func_178966_f().getFloat(offset + 4),
                                    emitted.func_178966_f().getFloat(offset + 8));
                            require(bounds.func_72318_a(position), "render bounds lost section facing=" + facing
                                    + " frame=" + frame);
                        }
                        // cases counts poses checked, 21 per facing.
                        cases++;
                    }
                }
            }
        } finally {
            SegmentedDoorVisuals.authored = old;
        }
        System.out.println("[evmevel][reprolab] segmented-bounds PASS poses=" + cases
                + " four-facings exact-emitted-vertices");
    }

    /**
     * Renders the door's item form into a 32x32 target at (8, 8), so the 16x16 slot covers pixels
     * 8 through 23 on both axes.
     */
    static void icon(Minecraft mc, File output) throws Exception {
        Framebuffer target = new Framebuffer(32, 32, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Orthographic box 0..32 with near 1000 and far 3000; the modelview translate to z = -2000
        // puts the item between them.
        GlStateManager.func_179130_a(0, 32, 32, 0, 1000, 3000);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179109_b(0, 0, -2000);
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            target.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.12549f, .188235f, .25098f, 1);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            RenderHelper.func_74520_c();
            mc.func_175599_af().func_180450_b(new ItemStack(Block.func_149684_b("evmevel:segmented_door")), 8, 8);
            RenderHelper.func_74518_a();
            BufferedImage image = ScreenShotHelper.func_186719_a(32, 32, target);
            int background = image.getRGB(0, 0);
            int ink = 0;
            // The item is drawn at (8, 8); every non-background pixel must stay off the 16x16 slot border.
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
                if (image.getRGB(8 + x, 8 + y) != background) {
                    ink++;
                    // x and y are slot-relative, and ink is allowed only from 1 to 14, so the
                    // one-pixel ring around the slot must stay background.
                    require(x > 0 && x < 15 && y > 0 && y < 15, "segmented icon touches inventory slot edge");
                }
            }
            // More than 20 ink pixels are required, so a blank slot does not pass the edge check
            // above.
            require(ink > 20, "empty segmented icon");
            ImageIO.write(image, "png", new File(output, "segmented-inventory-icon.png"));
            System.out.println("[evmevel][reprolab] segmented-icon PASS padded-inventory-slot");
        } finally {
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * One comparison scene: a detached VehicleWorld filled with one block state and a tile entity
     * per cell. vandor selects the path in every method: vandor tiles are SegmentedDoorTile set
     * through fields plus a baked terrain buffer, reference tiles are set reflectively through
     * their timers. close frees the terrain buffer.
     */
    private static final class Scene implements AutoCloseable {
        final VehicleWorld world;
        final List<TileEntity> tiles = new ArrayList<>();
        final boolean vandor;
        final Minecraft mc;
        /**
         * headers holds the baked solid-layer mesh; it stays null for the reference scene, which
         * then draws tile entities only.
         */
        VertexBuffer headers;
        VertexFormat format;
        int roots;
        /**
         * timers holds the top-row reference timers that motion rewrites; setTimer is the
         * setRelativeStart method found on the last timer looked up.
         */
        final List<Object> timers = new ArrayList<>();
        Method setTimer;

        Scene(Minecraft mc, Block block, boolean vandor) throws Exception {
            this(mc, block, vandor, EnumFacing.NORTH, 1);
        }

        Scene(Minecraft mc, Block block, boolean vandor, EnumFacing facing) throws Exception {
            this(mc, block, vandor, facing, 1);
        }

        Scene(Minecraft mc, Block block, boolean vandor, EnumFacing facing, int blockCount) throws Exception {
            this.mc = mc;
            this.vandor = vandor;
            IBlockState state = block.func_176223_P();
            // Facing is applied only to vandor states.
            if (vandor) state = state.func_177226_a((IProperty) SegmentedDoorBlock.FACING, facing);
            // Each door is a 9x5 wall; doors are laid out in rows of eight.
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (int n = 0; n < blockCount; n++) for (int x = 0; x < 9; x++) for (int y = 0; y < 5; y++)
                cells.add(new VehicleStructure.Cell(new BlockPos(n % 8 * 12 + x, y, n / 8 * 8), state, null));
            world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
            world.origin = new BlockPos(0, 80, 0);
            for (VehicleStructure.Cell c : world.structure.cells) {
                TileEntity raw = block.createTileEntity(world, c.state);
                // A null tile from the block's factory fails the setup.
                require(raw != null, "reference tile factory unavailable");
                raw.func_145834_a(world);
                raw.func_174878_a(c.pos);
                if (vandor) {
                    SegmentedDoorTile t = (SegmentedDoorTile) raw;
                    // topOffset counts cells down from the top row: y = 4 gives 0, y = 0 gives 4.
                    t.topOffset = 4 - c.pos.func_177956_o();
                    t.height = 5;
                    t.formed = true;
                    // The tile is written to a fresh compound and read back, so it passes through
                    // its own load path after the fields above are set.
                    t.func_145839_a(t.func_189515_b(new NBTTagCompound()));
                }
                world.tiles.put(c.pos, raw);
                tiles.add(raw);
            }
        }

        /**
         * Rebuilds the baked mesh: frees any earlier buffer, renders each cell's block model into
         * one quad buffer under the SOLID layer, then uploads it. The previous layer is restored
         * even if baking throws.
         */
        private void terrain() {
            if (headers != null) headers.func_177362_c();
            BlockRenderLayer oldLayer = MinecraftForgeClient.getRenderLayer();
            try {
                ForgeHooksClient.setRenderLayer(BlockRenderLayer.SOLID);
                BufferBuilder b = new BufferBuilder(0x4000);
                format = new VertexFormat(DefaultVertexFormats.field_176600_a);
                b.func_181668_a(GL11.GL_QUADS, format);
                for (VehicleStructure.Cell c : world.structure.cells)
                    mc.func_175602_ab().func_175018_a(
                            c.state.func_185899_b(world, c.pos), c.pos, world, b);
                b.func_178977_d();
                headers = new VertexBuffer(format);
                headers.func_181722_a(b.func_178966_f());
            } finally {
                ForgeHooksClient.setRenderLayer(oldLayer);
            }
        }

        void phase(String name) throws Exception {
            if (vandor) {
                for (TileEntity raw : tiles) {
                    SegmentedDoorTile t = (SegmentedDoorTile) raw;
                    // closed gives from 0, open gives 1 and moving gives 0.5 with an open target;
                    // only closed marks tiles clientBaked and clientSuppressed, and terrain is
                    // rebaked after these flags change.
                    t.from = name.equals("closed") ? 0 : name.equals("open") ? 1 : .5;
                    t.targetOpen = !name.equals("closed");
                    t.started = world.func_82737_E();
                    t.duration = 100_000;
                    t.clientBaked = name.equals("closed");
                    t.clientSuppressed = t.clientBaked;
                }
                terrain();
            } else {
                // The reference door mod is driven reflectively since it is only present at runtime.
                timers.clear();
                // Phase names map by name to CLOSED, OPENED or OPENING; moving sets relative start
                // -1250, every other phase -100000.
                Class<? extends Enum> state = (Class<? extends Enum>) Class.forName("net.malisis.doors.DoorState");
                Object value = Enum.valueOf(state, name.equals("closed") ? "CLOSED"
                        : name.equals("open") ? "OPENED" : "OPENING");
                for (TileEntity raw : tiles) {
                    raw.getClass().getMethod("setState", state).invoke(raw, value);
                    Object doorTimer = raw.getClass().getMethod("getTimer").invoke(raw);
                    setTimer = doorTimer.getClass().getMethod("setRelativeStart", long.class);
                    setTimer.invoke(doorTimer, name.equals("moving") ? -1250L : -100_000L);
                    // Only tiles in row y = 4 keep their timer for motion.
                    if (raw.func_174877_v().func_177956_o() == 4) timers.add(doorTimer);
                }
            }
        }

        void motion(double progress) throws Exception {
            if (vandor) {
                // vandor sets from on root tiles only; reference timers get relative start -(2500
                // * progress), so 0.35 gives -875.
                for (TileEntity raw : tiles)
                    if (((SegmentedDoorTile) raw).isRoot()) ((SegmentedDoorTile) raw).from = progress;
            } else {
                for (Object t : timers) setTimer.invoke(t, -(long) (2500 * progress));
            }
        }

        void draw(Minecraft mc) {
            // Draws the baked mesh if present, then queues every tile that renders in pass 0 at
            // its own block coordinates; preDrawBatch and drawBatch(0) bracket the loop so batched
            // renderers flush once.
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            if (headers != null) BlockMeshVbo.draw(headers, format, BlockRenderLayer.SOLID);
            TileEntityRendererDispatcher d = TileEntityRendererDispatcher.field_147556_a;
            d.preDrawBatch();
            for (TileEntity raw : tiles)
                if (raw.shouldRenderInPass(0))
                    d.func_192854_a(raw, raw.func_174877_v().func_177958_n(), raw.func_174877_v().func_177956_o(),
                            raw.func_174877_v().func_177952_p(), 1, -1, 1);
            d.drawBatch(0);
        }

        @Override public void close() { if (headers != null) headers.func_177362_c(); }
    }

    /**
     * For each horizontal facing, heights 1, 5 and 32 crossed with poses 0, 0.5 and 1 give nine
     * cases, each comparing the cached fast path with renderUncached at offset (.25, 4, .75). Then
     * a repeat render must not change lightSamples, and after the world call at the player's
     * position the next render must add exactly height samples, for example 32 for the tallest
     * case.
     */
    private static void cache(Minecraft mc) throws Exception {
        boolean old = SegmentedDoorVisuals.authored;
        SegmentedDoorVisuals.authored = true;
        SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
        int rendered = 0;
        try {
            for (EnumFacing facing : EnumFacing.field_176754_o) try (Scene scene = new Scene(mc,
                    Block.func_149684_b("evmevel:segmented_door"), true, facing)) {
                SegmentedDoorTile tile = (SegmentedDoorTile) scene.world.func_175625_s(new BlockPos(0, 4, 0));
                for (int height : new int[] {1, 5, 32}) for (double animationPose : new double[] {0, .5, 1}) {
                    tile.height = height;
                    tile.from = animationPose;
                    tile.targetOpen = animationPose > 0;
                    tile.started = scene.world.func_82737_E();
                    tile.duration = 100_000;
                    BufferBuilder expected = new BufferBuilder(4096);
                    BufferBuilder actual = new BufferBuilder(4096);
                    expected.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                    renderer.renderUncached(tile, .25, 4, .75, 0, expected);
                    expected.func_178977_d();
                    actual.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                    renderer.renderTileEntityFast(tile, .25, 4, .75, 0, -1, 1, actual);
                    actual.func_178977_d();
                    // Equal vertex counts come first so the byte loop below reads the same range
                    // in both buffers.
                    require(expected.func_178989_h() == actual.func_178989_h(), "cached topology changed");
                    int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
                    // The first 12 bytes of each vertex are the float position; the rest must match bit for bit.
                    for (int vertex = 0; vertex < expected.func_178989_h(); vertex++)
                        for (int component = 0; component < stride; component += 4) {
                            int byteOffset = vertex * stride + component;
                            if (component < 12) require(Math.abs(expected.func_178966_f().getFloat(byteOffset)
                                    - actual.func_178966_f().getFloat(byteOffset)) < 1.0e-5, "cached position changed");
                            else require(expected.func_178966_f().getInt(byteOffset)
                                    == actual.func_178966_f().getInt(byteOffset), "cached vertex payload changed facing="
                                            + facing + " height=" + height + " pose=" + animationPose
                                            + " vertex=" + vertex + " byte=" + component + " expected="
                                            + Integer.toHexString(expected.func_178966_f().getInt(byteOffset))
                                            + " actual=" + Integer.toHexString(actual.func_178966_f().getInt(byteOffset)));
                        }
                    long before = SegmentedDoorRenderer.lightSamples();
                    BufferBuilder steady = new BufferBuilder(4096);
                    steady.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                    renderer.renderTileEntityFast(tile, .25, 4, .75, 0, -1, 1, steady);
                    steady.func_178977_d();
                    require(before == SegmentedDoorRenderer.lightSamples(), "unchanged cached column resampled light");
                    mc.field_71441_e.func_175679_n(mc.field_71439_g.func_180425_c());
                    BufferBuilder relit = new BufferBuilder(4096);
                    relit.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                    renderer.renderTileEntityFast(tile, .25, 4, .75, 0, -1, 1, relit);
                    relit.func_178977_d();
                    // The light counter must rise by exactly height, so the world update makes
                    // this render sample light again.
                    require(SegmentedDoorRenderer.lightSamples() - before == height,
                            "light update did not invalidate column");
                    rendered++;
                }
            }
        } finally { SegmentedDoorVisuals.authored = old; }
        // retainedBytes across all cases must stay at or under 18 * 1024 * 1024 = 18,874,368
        // bytes.
        require(SegmentedDoorRenderer.retainedBytes() <= 18 * 1024 * 1024, "segmented caches exceeded retained byte budget");
        System.out.println("[evmevel][reprolab] segmented-cache PASS cases=" + rendered
                + " all-facings heights=1,5,32 exact-vertex-payloads repeated-light-reads=0 light-event-invalidation bounded-memory");
    }
}
