/*
 * Caches vehicle shapes decoded from item NBT or built from a structure, together with optional
 * sampled preview detail, and draws them as compiled, turning block meshes inside a GUI rectangle.
 * shape() and remember() fill an access-ordered shape cache bounded by entry count and total
 * sample bytes, and evicting a shape through dropShape also frees its compiled meshes. draw()
 * looks up or compiles one display list per shape and colour set, bounded by its own count and
 * byte limits, then replays it under a scaled, tilted and rotated transform. angle() keeps
 * per-owner turning state so a speed change continues from the current angle. clear() releases
 * every list and resets all caches and counters.
 */
package com.evmevel.client;

import com.evmevel.animation.VisualClock;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehicleShape;
import com.evmevel.vehicle.VehicleStructure;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.lwjgl.opengl.GL11;

/** Client runtime only: draws the supplied GUI shape into the supplied GUI rectangle. */
public final class VehicleShapeRenderer {
    // Small access-ordered working set of recently seen designs.
    private static final Map<int[], VehicleShape> SHAPES =
            new LinkedHashMap<int[], VehicleShape>(128, 0.75F, true);
    /**
     * SAMPLE_BUDGET caps the total bytes of samples held in DETAILS; sampleBytes is the running
     * sum, raised in remember and lowered in dropShape and clear.
     */
    private static final int SAMPLE_BUDGET = 8 * 1024 * 1024;
    private static int sampleBytes;
    private static final Map<VehicleShape, VehiclePreviewSampler.Sample> DETAILS =
            new IdentityHashMap<VehicleShape, VehiclePreviewSampler.Sample>();

    /**
     * Returns null when the tag is null or its VehicleShape array is not exactly 54 ints long;
     * otherwise a cached shape is returned before decoding both the shape and any preview sample
     * from the tag.
     */
    public static VehicleShape shape(NBTTagCompound tag) {
        if (tag == null) return null;
        int[] key = tag.func_74759_k("VehicleShape");
        if (key.length != 54) return null;
        VehicleShape shape = SHAPES.get(key);
        if (shape != null) return shape;
        return remember(VehicleShape.read(tag), VehiclePreviewSampler.read(tag));
    }

    public static VehicleShape shape(VehicleStructure structure) {
        return remember(VehicleShape.of(structure), VehiclePreviewSampler.sample(structure));
    }

    /**
     * Evicts least recently accessed shapes until there is room: fewer than 128 entries and, when
     * a sample is given, sampleBytes plus its size within the budget. For example, with 7 MiB held
     * and a 2 MiB sample, old entries are dropped until the sum fits. The loop stops once the
     * cache is empty, so a sample larger than the whole budget is still stored.
     */
    private static VehicleShape remember(VehicleShape shape, VehiclePreviewSampler.Sample sample) {
        while (!SHAPES.isEmpty() && (SHAPES.size() >= 128
                || sample != null && sampleBytes + sample.bytes() > SAMPLE_BUDGET)) {
            // In access order the first value is the least recently used; dropShape runs before
            // it.remove so that shape's sample and meshes are released and the byte counters stay
            // in step.
            Iterator<VehicleShape> it = SHAPES.values().iterator();
            dropShape(it.next());
            it.remove();
        }
        if (sample != null) {
            DETAILS.put(shape, sample);
            sampleBytes += sample.bytes();
        }
        // The cache is keyed by the shape's bits array, which is the value shape(tag) looks up.
        SHAPES.put(shape.bits, shape);
        return shape;
    }

    /** Prefer the preview snapshot; fall back to the controller's shape. */
    public static VehicleShape controller(TileEntityVehicleController controller) {
        // When the preview tag is null or holds no valid shape, shape(tag) returns null and the
        // controller's own shape is used.
        VehicleShape shape = shape(controller.preview);
        return shape == null ? controller.shape : shape;
    }

    private static void dropShape(VehicleShape shape) {
        VehiclePreviewSampler.Sample sample = DETAILS.remove(shape);
        if (sample != null) sampleBytes -= sample.bytes();
        // Each mesh's bytes are taken off retained so that the byte limit in draw keeps matching
        // the lists still allocated.
        Mesh[] meshes = MESHES.remove(shape);
        if (meshes == null) return;
        for (Mesh mesh : meshes) {
            if (mesh != null) {
                retained -= mesh.bytes;
                GLAllocation.func_74523_b(mesh.list);
            }
        }
    }

    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Compiled preview meshes per shape, one per colour set.
     * Colours are baked into vertices.
     */
    private static final Map<VehicleShape, Mesh[]> MESHES =
            new LinkedHashMap<VehicleShape, Mesh[]>(32, 0.75F, true);
    /** Owners are weakly keyed so a discarded owner drops its motion state. */
    private static final Map<Object, Motion> MOTION = new WeakHashMap<Object, Motion>();
    /**
     * A compiled display list id paired with the byte size of the vertex data recorded into it.
     */
    private static final class Mesh {
        final int list; final int bytes;
        Mesh(int list, int bytes) { this.list = list; this.bytes = bytes; }
    }
    /**
     * Per-owner turning state: the clock tick of the last call, the accumulated angle, and the
     * speed step that applies to the interval since that tick.
     */
    private static final class Motion {
        double tick; double angle; int speed;
        Motion(double tick, int speed) { this.tick = tick; this.speed = speed; }
    }
    /**
     * MAX and MAX_BYTES bound MESHES by the number of shape entries and by the retained vertex
     * bytes.
     */
    private static final int MAX = 128;
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static int retained;
    /** Number of meshes compiled so far. */
    static int meshBuilds;

    /** Continuous preview angle for an owner's visual state. */
    public static double angle(Object owner, int speed) {
        return angleAt(owner, ticks(), speed);
    }

    /** GL-free core of {@link #angle}. */
    static double angleAt(Object owner, double tick, int speed) {
        // The angle grows by elapsed ticks times 0.6 * 2^speed, using the speed stored by the
        // previous call, so a new speed only affects later intervals. For example, a stored speed
        // of 1 and 10 elapsed ticks add 10 * 0.6 * 2 = 12. An owner's first call starts at the
        // current tick and returns 0.
        Motion motion = MOTION.get(owner);
        if (motion == null) { motion = new Motion(tick, speed); MOTION.put(owner, motion); }
        motion.angle += (tick - motion.tick) * (0.6 * (1 << motion.speed));
        motion.tick = tick;
        // Clamp the speed step to 0..2.
        motion.speed = Math.max(0, Math.min(2, speed));
        return motion.angle;
    }

    /** Frees compiled meshes and drops all cached state. */
    static void clear() {
        // Every non-null list is deleted before the maps are emptied; retained and sampleBytes are
        // reset to zero to match the empty caches.
        for (Mesh[] group : MESHES.values())
            for (Mesh mesh : group) if (mesh != null) GLAllocation.func_74523_b(mesh.list);
        MESHES.clear();
        MOTION.clear();
        SHAPES.clear();
        DETAILS.clear();
        VehiclePreviewSampler.clear();
        retained = 0;
        sampleBytes = 0;
    }

    private VehicleShapeRenderer() {}

    /**
     * Samples the shared visual clock with the current nanoTime and a value read from the client
     * instance.
     */
    public static double ticks() { return CLOCK.sample(System.nanoTime(), Minecraft.func_71410_x().func_147113_T()); }

    public static void draw(VehicleShape shape, float cx, float cy, float width, float height) {
        // Default turntable angle is 1.2 times the clock ticks.
        draw(shape, cx, cy, width, height, ticks() * 1.2D);
    }

    private static final int[] COLORS = {0xEEEEEE, 0xFFD34D, 0xFF6868, 0x8AFF75,
            0xA78BFF, 0xFF9B45, 0xA5E0E6};

    /**
     * Metadata outside 0..6 falls back to the first colour; for example, meta 9 gives 0xEEEEEE.
     */
    static int chipColor(ItemStack chip) {
        int meta = chip.func_77960_j();
        return COLORS[meta >= 0 && meta < COLORS.length ? meta : 0];
    }

    public static void draw(VehicleShape shape, float cx, float cy,
                            float width, float height, double angle) {
        // Colour set 6 is the last entry of COLORS.
        draw(shape, cx, cy, width, height, angle, 6);
    }

    /** Draw with the colour set picked by the chip's metadata. */
    public static void drawChip(VehicleShape shape, float cx, float cy, float width,
                                float height, double angle, ItemStack chip) {
        int meta = chip.func_77960_j();
        draw(shape, cx, cy, width, height, angle, meta >= 0 && meta < COLORS.length ? meta : 0);
    }

    /**
     * colorSet indexes both COLORS and each shape's Mesh group, so it must lie in
     * 0..COLORS.length-1.
     */
    private static void draw(VehicleShape shape, float cx, float cy, float width, float height,
                             double angle, int colorSet) {
        if (shape == null) return;
        VehiclePreviewSampler.Sample sample = DETAILS.get(shape);
        // Sampled shapes carry their own colours, so the colour set is ignored.
        if (sample != null) colorSet = 0;
        GlStateManager.func_179094_E();
        try (TurntableRenderState gl = new TurntableRenderState()) {
            GlStateManager.func_179137_b(cx, cy, 0.5D);
            GlStateManager.func_179139_a(1D, 1D, 0.005D);
            // Unsampled shapes use a fixed span of 20; the scale fits that span into the smaller
            // of width and height. For example, width 40 and height 30 give min(2, 1.5) = 1.5.
            float span = sample == null ? 20F : sample.span;
            float scale = Math.min(width / span, height / span);
            // Uniform scale with Y flipped for GUI space, then tilt and turn.
            GlStateManager.func_179152_a(scale, -scale, scale);
            GlStateManager.func_179114_b(22F, 1F, 0F, 0F);
            GlStateManager.func_179114_b((float) angle, 0F, 1F, 0F);
            // Centre the shape on the pivot.
            GlStateManager.func_179109_b(
                    sample == null ? -shape.centerX : -sample.centerX,
                    sample == null ? -shape.centerY : -sample.centerY,
                    sample == null ? -shape.centerZ : -sample.centerZ);

            GlStateManager.func_179090_x();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);

            // A missing group, or an empty slot for this colour set, causes a new display list to
            // be compiled.
            Mesh[] group = MESHES.get(shape);
            Mesh mesh = group == null ? null : group[colorSet];
            if (mesh == null) {
                int list = GLAllocation.func_74526_a(1);
                GL11.glNewList(list, GL11.GL_COMPILE);
                int bytes;
                // build runs while the list is recording; the finally block ends the list even if
                // build throws.
                try {
                    bytes = build(shape, COLORS[colorSet], sample);
                } finally { GL11.glEndList(); }
                mesh = new Mesh(list, bytes);
                meshBuilds++;
                // Least recently used groups are freed until there are fewer than MAX entries and
                // the new bytes fit in MAX_BYTES, or until the map is empty, so a single oversized
                // mesh is still kept.
                while (!MESHES.isEmpty() && (MESHES.size() >= MAX || retained + bytes > MAX_BYTES)) {
                    Iterator<Mesh[]> it = MESHES.values().iterator();
                    Mesh[] old = it.next(); it.remove();
                    for (Mesh item : old) if (item != null) {
                        retained -= item.bytes; GLAllocation.func_74523_b(item.list);
                    }
                }
                // The group is looked up again because the eviction loop may have removed this
                // shape's group.
                group = MESHES.get(shape);
                if (group == null) { group = new Mesh[COLORS.length]; MESHES.put(shape, group); }
                group[colorSet] = mesh;
                retained += bytes;
            }
            // Replays the cached or newly compiled list under the transform set up above.
            GlStateManager.func_179148_o(mesh.list);
        } finally { GlStateManager.func_179121_F(); }
    }

    /**
     * The grid is 12 cells on each axis for plain shapes, or the sample's own size. Every occupied
     * cell emits a quad only for each face that lies on the grid boundary or borders an empty
     * cell. The result is the byte size, found as the vertex count times the vertex size.
     */
    private static int build(VehicleShape shape, int rgb, VehiclePreviewSampler.Sample sample) {
        int xs = sample == null ? 12 : sample.width;
        int ys = sample == null ? 12 : sample.height;
        int zs = sample == null ? 12 : sample.depth;
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_178969_c(0D, 0D, 0D);
        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (int y = 0; y < ys; y++)
            for (int z = 0; z < zs; z++)
                for (int x = 0; x < xs; x++) {
                    if (!occupied(shape, sample, x, y, z)) continue;
                    // A sample supplies a colour per cell; otherwise every cell uses the colour
                    // set's rgb.
                    int color = sample == null ? rgb : sample.color(x, y, z);
                    // Emit only exposed faces, each with its own per-channel shade.
                    if (z == 0 || !occupied(shape, sample, x, y, z - 1))
                        face(b, x,y,z,  x,y+1,z,  x+1,y+1,z,  x+1,y,z, shade(color, 85,165,16), shade(color,140,224,8), shade(color,165,230,0));
                    if (z == zs - 1 || !occupied(shape, sample, x, y, z+1))
                        face(b, x,y,z+1,  x+1,y,z+1,  x+1,y+1,z+1,  x,y+1,z+1, shade(color,112,165,16), shade(color,181,224,8), shade(color,200,230,0));
                    if (x == 0 || !occupied(shape, sample, x - 1, y, z))
                        face(b, x,y,z,  x,y,z+1,  x,y+1,z+1,  x,y+1,z, shade(color,65,165,16), shade(color,119,224,8), shade(color,150,230,0));
                    if (x == xs - 1 || !occupied(shape, sample, x + 1, y, z))
                        face(b, x+1,y,z,  x+1,y+1,z,  x+1,y+1,z+1,  x+1,y,z+1, shade(color,90,165,16), shade(color,156,224,8), shade(color,180,230,0));
                    if (y == ys - 1 || !occupied(shape, sample, x, y + 1, z))
                        face(b, x,y+1,z,  x,y+1,z+1,  x+1,y+1,z+1,  x+1,y+1,z, shade(color,165,165,16), shade(color,224,224,8), shade(color,230,230,0));
                    if (y == 0 || !occupied(shape, sample, x, y - 1, z))
                        face(b, x,y,z,  x+1,y,z,  x+1,y,z+1,  x,y,z+1, shade(color,50,165,16), shade(color,90,224,8), shade(color,110,230,0));
                }
        int bytes = b.func_178989_h() * DefaultVertexFormats.field_181706_f.func_177338_f();
        Tessellator.func_178181_a().func_78381_a();
        return bytes;
    }

    private static boolean occupied(VehicleShape shape, VehiclePreviewSampler.Sample sample,
                                    int x, int y, int z) {
        return sample == null ? shape.occupied(x, y, z) : sample.occupied(x, y, z);
    }

    /** Convert an 8-bit palette channel to whole-number brightness without wrapping. */
    private static int shade(int rgb, int numerator, int denominator, int shift) {
        // Takes the 8-bit channel at the given shift, scales it by numerator/denominator and
        // clamps at 255. For example, a red channel of 0xFF on the first face gives 255 * 85 / 165
        // = 131, while the upward face uses 165/165 for red and keeps 255.
        return Math.min(255, ((rgb >> shift) & 0xFF) * numerator / denominator);
    }

    /**
     * Emits one quad as four vertices in the given corner order, all with the same colour and
     * alpha 255.
     */
    private static void face(BufferBuilder b, double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double dx, double dy, double dz, int red, int green, int blue) {
        b.func_181662_b(ax, ay, az).func_181669_b(red, green, blue, 255).func_181675_d();
        b.func_181662_b(bx, by, bz).func_181669_b(red, green, blue, 255).func_181675_d();
        b.func_181662_b(cx, cy, cz).func_181669_b(red, green, blue, 255).func_181675_d();
        b.func_181662_b(dx, dy, dz).func_181669_b(red, green, blue, 255).func_181675_d();
    }

}
