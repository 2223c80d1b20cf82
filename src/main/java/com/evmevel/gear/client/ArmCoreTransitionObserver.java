/*
 * Records what the gear arm renderer and the Constructor core renderer actually submit to GL
 * during a verification run. It writes one JSON row per event to a line-delimited ledger and raw
 * world-space vertex positions to a gzipped binary stream. install puts wrappers into the
 * Tessellator singleton field, the two tile-renderer registrations and the arm payload VBO cache,
 * so core bodies and payload VBO draws all reach observe. observe turns buffer positions into
 * world coordinates using the modelview captured when the enclosing tile render began. All state
 * is static and shared by these hooks; the expected order is install or installMachine, then
 * start, then event-driven frames, then finish, after which the harness reads the counters and
 * failure.
 */
package com.evmevel.gear.client;

import com.google.gson.Gson;
import com.evmevel.client.VehicleRenderPass;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.ArmPayloadHarvest;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityConstructor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector4f;

import sun.misc.Unsafe;

/**
 * Verification-only interposition for the gear arm renderer and the
 * Constructor core renderer.
 *
 * Payload vertices are read back from the actual bound VBO, so the
 * ledger proves the submitted bytes rather than the object model fed to
 * the compiler.
 */
@SideOnly(Side.CLIENT)
public final class ArmCoreTransitionObserver {
    private static final ArmCoreTransitionObserver EVENTS = new ArmCoreTransitionObserver();
    private static final Gson JSON = new Gson();
    /**
     * The ledger is non-null from install until finish, and install uses that to reject a second
     * installation.
     */
    private static java.io.Writer ledger;
    private static java.io.DataOutputStream vertices;
    /**
     * X coordinate source for the east witness check on payload VBOs; while null that check is
     * skipped.
     */
    private static BlockPos sourceOrigin;
    /**
     * Only a gear render at exactly this position gets a Context, and frame-end visibility
     * inspects the tile found here.
     */
    private static BlockPos expectedRoot;
    /**
     * Core tiles at these positions are recorded even outside any gear render; install copies the
     * caller's set into a new HashSet.
     */
    private static Set<BlockPos> nativeCells;
    private static boolean recording;
    /**
     * frame advances once per render tick and stamps every row; rows caps the ledger at 4096 rows;
     * draws caps the vertex stream at 512 records.
     */
    private static int frame, rows, draws, nativeDraws;
    private static int capturedDraws;
    private static int vboDraws;
    /**
     * Frame of the first observation made inside a gear context, or -1 until then; it starts the
     * three-frame screenshot window in world.
     */
    private static int firstCaptured = -1;
    /**
     * Holds only the first mismatch message, because each assignment is guarded by failure ==
     * null.
     */
    private static String failure;
    /**
     * Identity-based so each payload object gets its header written once, whatever its equals
     * method says.
     */
    private static final Set<ArmPayload> HEADERS =
            Collections.newSetFromMap(new IdentityHashMap<ArmPayload, Boolean>());
    private static Context gearContext;
    private static TileEntityConstructor coreContext;
    /**
     * Number of non-empty Tessellator draws within the current core render: the first is reported
     * as core-body, later ones as core-layer.
     */
    private static int coreCall;
    /**
     * Shared scratch buffer for GL matrix reads; every user clears it before glGetFloat, and it is
     * touched only from the render thread.
     */
    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);
    private static SubmissionListener listener;
    /**
     * Enables the level-basis and east witness checks on payload VBOs; installMachine turns it
     * off.
     */
    private static boolean asymmetric = true;
    private static boolean rootSectionAdmitted;
    private static boolean payloadInFrustum;
    private static String visibility = "not rendered";
    /**
     * mainFrame and mainBodies count main-pass core bodies in the current frame; a stale mainFrame
     * makes frame-end read zero bodies.
     */
    private static int mainFrame = -1;
    private static int mainBodies;
    private static int badOwnerFrames;
    private static boolean checkOwners;
    /**
     * World-space points of the latest main-pass core body, reused at frame end to count triangles
     * still in the viewport.
     */
    private static float[] lastCoreWorld;
    private static int visibleCoreTriangles;
    private static int missingVisibleFrames;
    /**
     * Last frame with a main-pass core body; frame end compares it with the current frame to
     * detect a visible core that was not drawn.
     */
    private static int lastCapturedFrame = -1;
    private static int ownerDrawFrame = -1;
    private static int ownerDraws;
    /**
     * Incremented once per frame in which a second main-pass core body arrives.
     */
    private static int duplicateOwnerFrames;
    /**
     * Looked up under either of the two names given, so the field is found in both naming
     * environments.
     */
    private static final java.lang.reflect.Field RENDER_INFOS =
            ReflectionHelper.findField(RenderGlobal.class, "renderInfos", "field_72755_R");
    /**
     * Resolved lazily from the class of the first render info element seen, since that class is
     * only reachable through an instance.
     */
    private static java.lang.reflect.Field INFO_CHUNK;
    /**
     * Outer modelview and camera offset for core renders outside a gear render, set by the core
     * wrapper before it delegates.
     */
    private static Matrix4f NATIVE_OUTER;
    private static double[] NATIVE_CAMERA;

    public static void sourceOrigin(BlockPos origin) { sourceOrigin = origin; }

    public static void checkMainOwners() { checkOwners = true; }

    public static int badOwnerFrames() { return badOwnerFrames; }

    public static int visibleCoreTriangles() { return visibleCoreTriangles; }

    public static int missingVisibleFrames() { return missingVisibleFrames; }

    public static int duplicateOwnerFrames() { return duplicateOwnerFrames; }

    /** Exercises OptiFine's real shadow global through the admission gate. */
    public static void checkAdmissionGuards(GearTileEntity root) throws Exception {
        // Uses reflection because the shaders class is only present at runtime; the static flag is
        // read and written with a null target.
        Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
        Field shadow = shaders.getField("isShadowPass");
        // The previous flag value is restored in the finally block, so the check leaves the shadow
        // state as it found it.
        boolean previous = shadow.getBoolean(null);
        // Clears admissions left by earlier frames so only the calls below can admit the root.
        GearRenderAdmission.beginFrame();
        try {
            // With the shadow flag raised, both drawn and mechanism must fail to admit the root,
            // and renderMissing must not raise the fallback draw count.
            shadow.setBoolean(null, Boolean.TRUE);
            GearRenderAdmission.drawn(root);
            GearRenderAdmission.mechanism(root);
            if (GearRenderAdmission.admitted(root)) {
                throw new IllegalStateException("OptiFine shadow satisfied main arm admission");
            }
            int before = GearRenderAdmission.fallbackDraws();
            GearRenderAdmission.renderMissing(1.0f);
            if (GearRenderAdmission.fallbackDraws() != before) {
                throw new IllegalStateException("World fallback emitted during shadow pass");
            }
            // With the flag cleared, a single drawn call must admit the root again.
            shadow.setBoolean(null, Boolean.FALSE);
            GearRenderAdmission.drawn(root);
            if (!GearRenderAdmission.admitted(root)) {
                throw new IllegalStateException("Main arm admission was not retained");
            }
            // The far probe sits 299 blocks past the unit box's x = 1 face and must exceed
            // root.func_145833_n(); the centre probe (0.5, 0.5, 0.5) lies inside and must give
            // exactly 0.
            AxisAlignedBB distance = new AxisAlignedBB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
            if (GearRenderAdmission.distanceSquared(distance, 300.0, 0.0, 0.0) <=
                    root.func_145833_n() ||
                    GearRenderAdmission.distanceSquared(distance, 0.5, 0.5, 0.5) != 0.0) {
                throw new IllegalStateException("Actual surface distance gate failed");
            }
        } finally {
            shadow.setBoolean(null, previous);
            // Resets admission again so the test's own admissions do not carry into the next real
            // frame.
            GearRenderAdmission.beginFrame();
        }
        System.out.println("[evmevel][saved-core-visual] admission-policy PASS " +
                "OptiFine shadow/main/fallback guard and far/inside surface distance");
    }

    public static int frames() { return frame; }

    public static boolean payloadInFrustum() { return payloadInFrustum; }

    public static String visibility() { return visibility; }

    /**
     * Installs the observer with a submission listener for core bodies and
     * without the captured payload level-basis check.
     */
    public static void installMachine(File output, BlockPos root, Set<BlockPos> cells,
            SubmissionListener watched) throws Exception {
        listener = watched;
        // Clearing asymmetric before install means payload-vbo records skip the level-basis and
        // east witness checks; it stays false for the rest of the run.
        asymmetric = false;
        install(output, root, cells);
    }

    /**
     * Reads the live GL modelview, so it must run on the render thread while the matrix of
     * interest is current.
     */
    private static Matrix4f matrix() {
        MATRIX.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MATRIX);
        Matrix4f matrix = new Matrix4f();
        matrix.load(MATRIX);
        return matrix;
    }

    /**
     * Flattens in Matrix4f.store order, column-major, into a fresh array suitable for JSON.
     */
    private static float[] array(Matrix4f matrix) {
        FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
        matrix.store(buffer);
        buffer.flip();
        float[] values = new float[16];
        buffer.get(values);
        return values;
    }

    /**
     * Computes inverse(outer) × current, the transform from submission space back to the space at
     * the start of the tile render; for example, an outer translation of (2,0,0) and a current
     * translation of (5,0,0) give a relative translation of (3,0,0).
     */
    private static Matrix4f relative(Matrix4f outer, Matrix4f current) {
        Matrix4f inverse = Matrix4f.invert(outer, null);
        if (inverse == null) throw new IllegalStateException("Singular real modelview");
        return Matrix4f.mul(inverse, current, null);
    }

    private static void row(Map<String, Object> value) {
        // rows is only incremented while recording; after 4096 rows further rows are silently
        // dropped.
        if (!recording || rows++ >= 4096) return;
        try {
            value.put("frame", frame);
            // Records the framebuffer bound at write time so main and offscreen passes can be told
            // apart.
            value.put("fbo", GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));
            ledger.write(JSON.toJson(value));
            ledger.write('\n');
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void install(File output, BlockPos root, Set<BlockPos> cells)
            throws Exception {
        if (ledger != null) throw new IllegalStateException("Observer already installed");
        expectedRoot = root;
        nativeCells = new HashSet<BlockPos>(cells);
        // Creates the output directory; the ledger and the gzipped vertex stream are both opened
        // inside it.
        output.mkdirs();
        ledger = new java.io.BufferedWriter(
                new java.io.FileWriter(new File(output, "core-transition-frames.jsonl")));
        vertices = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(
                        new File(output, "core-transition-vertices.bin.gz")))));

        // Captured before any replacement so the wrapper can forward both buffer access and the
        // draw to the original.
        final Tessellator original = Tessellator.func_178181_a();
        // The capacity passed to the superclass only sizes the wrapper's own builder, which the
        // overrides never hand out.
        Tessellator watching = new Tessellator(16) {
            @Override public BufferBuilder func_178180_c() { return original.func_178180_c(); }
            @Override public void func_78381_a() {
                // Observes before delegating, so the bytes read are the ones about to be drawn;
                // outside a core render or when not recording it only forwards.
                if (coreContext != null && recording) observeBody(original.func_178180_c());
                original.func_78381_a();
            }
        };
        // Replaces the first static field of type Tessellator, then checks that the singleton
        // accessor returns the wrapper and that the wrapper shares the original builder.
        for (Field field : Tessellator.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) ||
                    field.getType() != Tessellator.class) continue;
            replaceFinal(field, null, watching);
            if (Tessellator.func_178181_a() != watching ||
                    watching.func_178180_c() != original.func_178180_c()) {
                throw new IllegalStateException("Actual Tessellator observer was not installed with the original buffer");
            }
            break;
        }

        // The current gear renderer is fetched before rebinding so the wrapper can delegate to it.
        final TileEntitySpecialRenderer<GearTileEntity> gear =
                TileEntityRendererDispatcher.field_147556_a.func_147546_a(
                        GearTileEntity.class);
        ClientRegistry.bindTileEntitySpecialRenderer(GearTileEntity.class,
                new TileEntitySpecialRenderer<GearTileEntity>() {
                    @Override public void func_192841_a(GearTileEntity te, double x, double y,
                            double z, float pt, int stage, float alpha) {
                        // Saving and restoring the previous context lets nested renders finish
                        // without leaving the wrong arm attributed to later draws.
                        Context previous = gearContext;
                        if (recording && te.func_174877_v().equals(expectedRoot)) {
                            gearContext = new Context(te, x, y, z);
                        }
                        try {
                            gear.func_192841_a(te, x, y, z, pt, stage, alpha);
                        } finally {
                            gearContext = previous;
                        }
                    }

                    // The fast path only forwards and sets no gear context.
                    @Override public void renderTileEntityFast(GearTileEntity te, double x,
                            double y, double z, float pt, int stage, float alpha,
                            net.minecraft.client.renderer.BufferBuilder buffer) {
                        gear.renderTileEntityFast(te, x, y, z, pt, stage, alpha, buffer);
                    }

                    @Override public void func_147497_a(net.minecraft.client.renderer.
                            tileentity.TileEntityRendererDispatcher dispatcher) {
                        // Both the wrapper and the delegate receive the dispatcher, since the
                        // wrapper is what the registry now holds.
                        super.func_147497_a(dispatcher);
                        gear.func_147497_a(dispatcher);
                    }

                    @Override public boolean func_188185_a(GearTileEntity te) {
                        return gear.func_188185_a(te);
                    }
                });
        final TileEntitySpecialRenderer<TileEntityConstructor> core =
                TileEntityRendererDispatcher.field_147556_a.func_147546_a(
                        TileEntityConstructor.class);
        ClientRegistry.bindTileEntitySpecialRenderer(
                TileEntityConstructor.class,
                new TileEntitySpecialRenderer<TileEntityConstructor>() {
                    @Override public void func_192841_a(TileEntityConstructor te, double x,
                            double y, double z, float pt, int stage, float alpha) {
                        TileEntityConstructor previous = coreContext;
                        int oldCall = coreCall;
                        Context previousContext = gearContext;
                        // A core render is recorded while recording when it happens inside a gear
                        // render or when its position is one of the native cells.
                        boolean interested = recording && (gearContext != null ||
                                nativeCells.contains(te.func_174877_v()));
                        if (interested) {
                            coreContext = te;
                            coreCall = 0;
                        }
                        try {
                            // Outside a gear render the outer matrix and camera come from this
                            // call; for example, a tile at (10,64,-3) drawn at offset
                            // (2.5,-1,0.25) gives camera (7.5,65,-3.25), which observe adds to
                            // relative-space points.
                            if (interested && gearContext == null) {
                                NATIVE_OUTER = matrix();
                                NATIVE_CAMERA = new double[] {
                                        te.func_174877_v().func_177958_n() - x,
                                        te.func_174877_v().func_177956_o() - y,
                                        te.func_174877_v().func_177952_p() - z
                                };
                            }
                            core.func_192841_a(te, x, y, z, pt, stage, alpha);
                        } finally {
                            // All three values are restored so a nested core render inside a gear
                            // render leaves the outer attribution intact.
                            coreContext = previous;
                            coreCall = oldCall;
                            gearContext = previousContext;
                        }
                    }

                    @Override public void renderTileEntityFast(TileEntityConstructor te,
                            double x, double y, double z, float pt,
                            int stage, float alpha,
                            net.minecraft.client.renderer.BufferBuilder buffer) {
                        boolean interested = recording && (gearContext != null ||
                                nativeCells.contains(te.func_174877_v()));
                        TileEntityConstructor previous = coreContext;
                        int oldCall = coreCall;
                        // Snapshot of func_178989_h before delegating; anything above it
                        // afterwards was appended by this tile.
                        int start = buffer.func_178989_h();
                        try {
                            if (interested) {
                                coreContext = te;
                                coreCall = 0;
                                if (gearContext == null) {
                                    NATIVE_OUTER = matrix();
                                    NATIVE_CAMERA = new double[] {
                                            te.func_174877_v().func_177958_n() - x,
                                            te.func_174877_v().func_177956_o() - y,
                                            te.func_174877_v().func_177952_p() - z
                                    };
                                }
                            }
                            core.renderTileEntityFast(te, x, y, z, pt, stage, alpha, buffer);
                            if (interested && buffer.func_178989_h() > start) {
                                // duplicate leaves the builder's own position and limit untouched;
                                // the slice starts at byte start × stride, for example start 24
                                // and stride 28 give byte 672.
                                java.nio.ByteBuffer source = buffer.func_178966_f().duplicate();
                                int stride = buffer.func_178973_g().func_177338_f();
                                source.position(start * stride);
                                source.limit(buffer.func_178989_h() * stride);
                                // The byte order is copied because a slice starts big-endian,
                                // which would misread the float positions.
                                observe("core-body", source.slice().order(
                                                buffer.func_178966_f().order()),
                                        buffer.func_178973_g(),
                                        buffer.func_178989_h() - start);
                                // Counts this tile's submission as native or captured depending on
                                // whether a gear render encloses it.
                                if (gearContext == null) nativeDraws++; else capturedDraws++;
                            }
                        } finally {
                            coreContext = previous;
                            coreCall = oldCall;
                        }
                    }

                    @Override public void func_147497_a(net.minecraft.client.renderer.
                            tileentity.TileEntityRendererDispatcher dispatcher) {
                        super.func_147497_a(dispatcher);
                        core.func_147497_a(dispatcher);
                    }

                    @Override public boolean func_188185_a(TileEntityConstructor te) {
                        return core.func_188185_a(te);
                    }
                });

        // Reads the renderer's private static cache, which is later swapped for a wrapping map.
        Field field = ArmPayloadRenderer.class.getDeclaredField("CACHE");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final Map<GearTileEntity, Object> cache = (Map<GearTileEntity, Object>) field.get(null);
        // If the root's non-materialized payload already has a cache entry, its buffers were
        // stored without WatchedBuffer wrapping and its draws would go unseen, so install refuses.
        for (GearTileEntity existing : cache.keySet()) {
            if (existing.func_174877_v().equals(root) &&
                    existing.func_145831_w() == Minecraft.func_71410_x().field_71441_e &&
                    existing.payload() != null && !existing.payload().materialized()) {
                throw new IllegalStateException(
                        "Observer must install before first captured payload render");
            }
        }
        // get, remove and clear go straight to the cache, and other AbstractMap methods derive
        // from entrySet over the same cache; only put adds behaviour.
        Map<GearTileEntity, Object> observed = new AbstractMap<GearTileEntity, Object>() {
            @Override public Set<Map.Entry<GearTileEntity, Object>> entrySet() {
                return cache.entrySet();
            }

            @Override public Object get(Object key) { return cache.get(key); }

            @Override public Object remove(Object key) { return cache.remove(key); }

            @Override public void clear() { cache.clear(); }

            // Wraps each VertexBuffer in the value's buffers map in place before storing, so the
            // renderer drawing through that value reaches WatchedBuffer.
            @Override public Object put(GearTileEntity key, Object value) {
                try {
                    Field buffers = value.getClass().getDeclaredField("buffers");
                    Field format = value.getClass().getDeclaredField("format");
                    buffers.setAccessible(true);
                    format.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Map<Object, VertexBuffer> layers =
                            (Map<Object, VertexBuffer>) buffers.get(value);
                    for (Map.Entry<Object, VertexBuffer> entry : layers.entrySet()) {
                        entry.setValue(new WatchedBuffer((VertexFormat) format.get(value),
                                entry.getValue()));
                    }
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                }
                return cache.put(key, value);
            }
        };
        // The VBO cache map is a static final field, so it is replaced
        // through Unsafe's field offset.
        replaceFinal(field, null, observed);
        if (field.get(null) != observed)
            throw new IllegalStateException("Actual VBO map observer was not installed");
        MinecraftForge.EVENT_BUS.register(EVENTS);
    }

    /**
     * Writes through Unsafe at the field's offset, which ignores final; static fields use the
     * static base and offset, instance fields use target and the object offset.
     */
    private static void replaceFinal(Field field, Object target, Object value) throws Exception {
        Field singleton = Unsafe.class.getDeclaredField("theUnsafe");
        singleton.setAccessible(true);
        Unsafe unsafe = (Unsafe) singleton.get(null);
        if (Modifier.isStatic(field.getModifiers())) {
            unsafe.putObjectVolatile(unsafe.staticFieldBase(field),
                    unsafe.staticFieldOffset(field), value);
        } else {
            unsafe.putObjectVolatile(target, unsafe.objectFieldOffset(field), value);
        }
    }

    private static void observeBody(BufferBuilder source) {
        // Empty draws return before coreCall advances, so the first non-empty draw is still
        // reported as core-body.
        int count = source.func_178989_h();
        if (count == 0) return;
        observe(coreCall++ == 0 ? "core-body" : "core-layer", source.func_178966_f(),
                source.func_178973_g(), count);
        // Only the first body of each core render counts as a draw, split into native and captured
        // by the presence of a gear context.
        if (coreCall == 1) {
            if (gearContext == null) nativeDraws++; else capturedDraws++;
        }
    }

    private static void observe(String kind, ByteBuffer source, VertexFormat format, int count) {
        // Accepts 1 to 65536 vertices and throws otherwise, so a zero-byte or oversized buffer
        // stops the run instead of being logged.
        if (count < 1 || count > 65536) throw new IllegalStateException("Bounded actual submission");
        int offset = -1;
        // Position offset comes from the first element whose usage is POSITION; its three
        // components are read as floats at offset, +4 and +8.
        for (int i = 0; i < format.func_177345_h(); i++) {
            if (format.func_177348_c(i).func_177375_c() == VertexFormatElement.EnumUsage.POSITION) {
                offset = format.func_181720_d(i);
                break;
            }
        }
        if (offset < 0) throw new IllegalStateException("No actual position field");
        Matrix4f raw = matrix();
        // Gear renders use the matrix and camera stored in their Context, and any other render
        // uses the native values set by the core wrapper.
        Matrix4f outer = gearContext == null ? NATIVE_OUTER : gearContext.outer;
        Matrix4f relative = relative(outer, raw);
        double[] camera = gearContext == null ? NATIVE_CAMERA : new double[] {
                gearContext.cameraX, gearContext.cameraY, gearContext.cameraZ
        };
        // Raw local X range before transformation, used only by the east witness check.
        double localMinX = Double.POSITIVE_INFINITY, localMaxX = Double.NEGATIVE_INFINITY;
        double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
        double y0 = x0, y1 = x1, z0 = x0, z1 = x1;
        float[] points = new float[count * 3];
        for (int i = 0; i < count; i++) {
            // Absolute indexing from the buffer's own start, vertex i at i × stride + offset, so
            // the buffer's position is ignored; for the fast-path slice index 0 is the first
            // appended vertex.
            int index = i * format.func_177338_f() + offset;
            localMinX = Math.min(localMinX, source.getFloat(index));
            localMaxX = Math.max(localMaxX, source.getFloat(index));
            Vector4f point = Matrix4f.transform(relative, new Vector4f(
                    source.getFloat(index), source.getFloat(index + 4),
                    source.getFloat(index + 8), 1f), null);
            // World coordinate equals the relative-space point plus the camera offset; a relative
            // point (1,0,0) with camera (7.5,65,-3.25) lands at (8.5,65,-3.25).
            double x = point.x + camera[0];
            double y = point.y + camera[1];
            double z = point.z + camera[2];
            points[i * 3] = (float) x;
            points[i * 3 + 1] = (float) y;
            points[i * 3 + 2] = (float) z;
            x0 = Math.min(x0, x);
            y0 = Math.min(y0, y);
            z0 = Math.min(z0, z);
            x1 = Math.max(x1, x);
            y1 = Math.max(y1, y);
            z1 = Math.max(z1, z);
        }
        // LinkedHashMap keeps keys in insertion order, so every row serialises its fields in a
        // stable order.
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("kind", kind);
        record.put("vertices", count);
        record.put("modelview", array(raw));
        record.put("outer", array(outer));
        record.put("relative", array(relative));
        record.put("bounds", new double[] {
                x0, y0, z0, x1, y1, z1
        });
        if (coreContext != null) {
            record.put("corePos", coreContext.func_174877_v().toString());
            record.put("coreFacing", coreContext.facing().name());
            record.put("coreWorld", coreContext.func_145831_w().getClass().getSimpleName());
            record.put("coreWorldIdentity",
                    System.identityHashCode(coreContext.func_145831_w()));
            record.put("coreTileIdentity", System.identityHashCode(coreContext));
            record.put("nativeRenderId", String.valueOf(coreContext.renderIdentity()));
            record.put("nativeRenderEpoch", String.valueOf(coreContext.renderEpoch));
            record.put("nativeRenderOwner", String.valueOf(coreContext.renderOwner));
            record.put("nativeRenderReady", coreContext.renderAppearanceReady());
        }
        if (gearContext != null) {
            GearTileEntity arm = gearContext.gear;
            record.put("mount", arm.mountDirection().name());
            record.put("revision", arm.motionRevision());
            record.put("hinge", arm.hingeMode().name());
            record.put("direction", arm.direction().name());
            record.put("kink", arm.kinkDirection().name());
            record.put("operational", arm.isOperational());
            // HEADERS.add is true only on a payload object's first appearance; the header is then
            // cut to at most 16384 characters.
            if (arm.payload() != null && HEADERS.add(arm.payload())) {
                String header = arm.payload().write().toString();
                record.put("firstHeader", header.length() <= 16384
                        ? header : header.substring(0, 16384));
            }
            record.put("mode", arm.mode().name());
            record.put("authority", arm.progress());
            record.put("rendered", GearRenderer.renderedProgress(arm, 1.0f));
            record.put("payloadIdentity", System.identityHashCode(arm.payload()));
            record.put("payloadOffset", arm.payload() == null ? "null" :
                    arm.payload().offset.toString());
            record.put("cells", arm.payload() == null ? 0 :
                    arm.payload().blocks.cells.size());
            record.put("materialized", arm.payload() != null &&
                    arm.payload().materialized());
            if (firstCaptured < 0) firstCaptured = frame;
            // Sums each upper 3x3 entry's deviation from identity; a 90° turn about Y gives m00 =
            // m22 = 0 and m02, m20 = ±1, for an error of 4, far above the 1.0e-4 limit.
            if (asymmetric && kind.equals("payload-vbo")) {
                double level = Math.abs(relative.m00 - 1) + Math.abs(relative.m11 - 1) +
                        Math.abs(relative.m22 - 1) + Math.abs(relative.m01) +
                        Math.abs(relative.m02) + Math.abs(relative.m10) +
                        Math.abs(relative.m12) + Math.abs(relative.m20) +
                        Math.abs(relative.m21);
                record.put("levelBasisError", level);
                record.put("localX", new double[] { localMinX, localMaxX });
                // Translation column plus camera X gives where the payload's local origin lands in
                // world X.
                record.put("worldOriginX", relative.m30 + camera[0]);
                if (level > 1.0e-4 && failure == null) failure =
                        "actual captured level payload basis changed in frame " + frame +
                                " error=" + level;
                // The east witness requires the origin to sit within 0.001 of sourceOrigin's X and
                // the raw local X range to be exactly 3 to 5.
                if (sourceOrigin != null) {
                    double expected = sourceOrigin.func_177958_n();
                    if ((Math.abs(relative.m30 + camera[0] - expected) > 0.001 ||
                            Math.abs(localMinX - 3) > 0.001 || Math.abs(localMaxX - 5) > 0.001) &&
                            failure == null) failure =
                            "actual EAST witness changed side/origin in frame " + frame +
                                    " sourceX=" + expected + " originX=" +
                                    (relative.m30 + camera[0]) +
                                    " localX=" + localMinX + ".." + localMaxX;
                }
            }
        }
        // Only main-pass bodies feed the per-frame counters and lastCoreWorld; shadow-pass bodies
        // are still logged but are not counted.
        if (kind.equals("core-body") && !VehicleRenderPass.shadow()) {
            if (mainFrame != frame) { mainFrame = frame; mainBodies = 0; }
            mainBodies++;
            lastCoreWorld = points;
            lastCapturedFrame = frame;
            if (ownerDrawFrame != frame) {
                ownerDrawFrame = frame;
                ownerDraws = 0;
            }
            // Testing == 2 rather than >= 2 counts a frame once however many extra bodies follow.
            if (++ownerDraws == 2) duplicateOwnerFrames++;
        }
        // The listener receives shadow-pass bodies too, and gets the same ByteBuffer that observe
        // read.
        if (listener != null && kind.equals("core-body")) {
            listener.submitted(coreContext, source, format, count, frame);
        }
        record.put("shadow", VehicleRenderPass.shadow());
        row(record);
        try {
            // Each record is frame, kind, vertex count, then three floats per vertex; draws keeps
            // counting past 512, so later records are skipped.
            if (draws++ < 512) {
                vertices.writeInt(frame);
                vertices.writeUTF(kind);
                vertices.writeInt(count);
                for (float value : points) vertices.writeFloat(value);
            }
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void start() { recording = true; }

    public static interface SubmissionListener {
        void submitted(TileEntityConstructor core,
                java.nio.ByteBuffer source, VertexFormat format, int count,
                int frame);
    }

    public static String failure() { return failure; }

    public static int capturedDraws() { return capturedDraws; }

    public static int vboDraws() { return vboDraws; }

    public static int nativeDraws() { return nativeDraws; }

    public static void finish() throws java.io.IOException {
        // Recording stops first so hooks firing during shutdown write nothing; both streams are
        // then closed and set to null.
        recording = false;
        if (ledger != null) { ledger.flush(); ledger.close(); ledger = null; }
        if (vertices != null) { vertices.close(); vertices = null; }
    }

    @SubscribeEvent
    public void frame(TickEvent.RenderTickEvent event) {
        // Counting only the START phase advances frame once per render tick.
        if (event.phase == TickEvent.Phase.START) frame++;
    }

    @SubscribeEvent
    public void world(RenderWorldLastEvent event) {
        if (!recording) return;
        Minecraft mc = Minecraft.func_71410_x();
        int nativeOwners = 0;
        // Counts native cells whose tile is a formed TileEntityConstructor at frame end.
        for (BlockPos at : nativeCells) {
            if (mc.field_71441_e.func_175625_s(at)
                    instanceof TileEntityConstructor &&
                    ((TileEntityConstructor)
                            mc.field_71441_e.func_175625_s(at)).formed()) {
                nativeOwners++;
            }
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("kind", "frame-end");
        record.put("nativeOwners", nativeOwners);
        record.put("worldModelview", array(matrix()));
        record.put("partial", event.getPartialTicks());
        // visibility runs before bodies is evaluated because it refreshes visibleCoreTriangles
        // from the latest core body.
        visibility(mc, record);
        int bodies = mainFrame == frame ? mainBodies : 0;
        record.put("mainBodies", bodies);
        // With owner checking on, a frame with visible core triangles must carry exactly one
        // main-pass body; zero or two both count as bad.
        if (checkOwners && visibleCoreTriangles > 0 && bodies != 1) badOwnerFrames++;
        record.put("badOwnerFrames", badOwnerFrames);
        row(record);
        try {
            // Flushing every frame keeps the ledger readable up to the last completed frame.
            ledger.flush();
            // Screenshots cover the first captured frame and the two after it, for example frames
            // 40, 41 and 42 when firstCaptured is 40.
            if (firstCaptured >= 0 && frame - firstCaptured >= 0 &&
                    frame - firstCaptured < 3) {
                java.awt.image.BufferedImage image = net.minecraft.util.ScreenShotHelper.
                        func_186719_a(mc.field_71443_c, mc.field_71440_d,
                                mc.func_147110_a());
                javax.imageio.ImageIO.write(image, "png", new File(
                        Minecraft.func_71410_x().field_71412_D,
                        "core-transition-frame-" + frame + ".png"));
            }
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void visibility(Minecraft mc, Map<String, Object> record) {
        net.minecraft.tileentity.TileEntity raw = mc.field_71441_e.func_175625_s(expectedRoot);
        // Without a gear tile at the root no visibility fields are added and the previous
        // visibility values stay as they were.
        if (!(raw instanceof GearTileEntity)) return;
        GearTileEntity arm = (GearTileEntity) raw;
        // Clearing the low four bits gives the 16-block section origin; root (37,70,-5) maps to
        // (32,64,-16), since negatives round down.
        BlockPos section = new BlockPos(expectedRoot.func_177958_n() & ~15,
                expectedRoot.func_177956_o() & ~15, expectedRoot.func_177952_p() & ~15);
        // Reset each frame and set only when a render info in the list holds a chunk whose
        // func_178568_j equals the section.
        rootSectionAdmitted = false;
        try {
            for (Object info : (Iterable<?>) RENDER_INFOS.get(mc.field_71438_f)) {
                if (INFO_CHUNK == null) INFO_CHUNK = ReflectionHelper.findField(
                        info.getClass(), "renderChunk", "field_178036_a");
                RenderChunk chunk = (RenderChunk) INFO_CHUNK.get(info);
                if (chunk.func_178568_j().equals(section)) {
                    rootSectionAdmitted = true;
                    break;
                }
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        // The frustum origin blends each pair of camera coordinate fields by the value from
        // func_184121_ak.
        Frustum frustum = new Frustum();
        Entity camera = mc.func_175606_aa();
        double x = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) *
                mc.func_184121_ak();
        double y = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) *
                mc.func_184121_ak();
        double z = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) *
                mc.func_184121_ak();
        frustum.func_78547_a(x, y, z);
        MATRIX.clear();
        org.lwjgl.opengl.GL11.glGetFloat(org.lwjgl.opengl.GL11.GL_PROJECTION_MATRIX, MATRIX);
        Matrix4f projection = new Matrix4f();
        projection.load(MATRIX);
        // Counts triangles of the last captured core body that survive clipping against the
        // current modelview and projection, with the camera subtracted first.
        visibleCoreTriangles = clippedTriangles(lastCoreWorld, matrix(), projection,
                x, y, z);
        // A visible core counts as missing when no main-pass core body was captured in this frame.
        if (visibleCoreTriangles > 0 && lastCapturedFrame != frame) missingVisibleFrames++;
        record.put("actualCoreTrianglesInViewport", visibleCoreTriangles);
        record.put("missingVisibleFrames", missingVisibleFrames);
        record.put("projection", array(projection));
        if (mc.field_71476_x != null) {
            record.put("rayHit", mc.field_71476_x.field_72307_f == null ? "null" :
                    mc.field_71476_x.field_72307_f.toString());
            record.put("rayBlock", String.valueOf(mc.field_71476_x.func_178782_a()));
            if (mc.field_71476_x.hitInfo instanceof ArmPayloadHarvest.Target) {
                record.put("rayPayloadCell", ((ArmPayloadHarvest.Target)
                        mc.field_71476_x.hitInfo).cell.toString());
            }
        }
        record.put("camera", new double[] {
                camera.field_70165_t, camera.field_70163_u, camera.field_70161_v,
                camera.field_70177_z, camera.field_70125_A
        });
        record.put("fov", mc.field_71474_y.field_74334_X);
        record.put("root", expectedRoot.toString());
        record.put("rootSection", section.toString());
        record.put("rootSectionAdmitted", rootSectionAdmitted);
        record.put("rootRenderBounds", arm.getRenderBoundingBox().toString());
        record.put("phase", arm.progress());
        record.put("mode", arm.mode().name());
        record.put("operational", arm.isOperational());
        record.put("ownershipJournal", arm.payload() != null &&
                arm.payload().hasOwnershipJournal());
        record.put("renderTransfer", arm.coreRenderTransfer == null ? "null" :
                arm.coreRenderTransfer.write().toString());
        payloadInFrustum = false;
        ArmPayload payload = arm.payload();
        if (payload != null) {
            net.minecraft.util.math.AxisAlignedBB local = payload.blocks.bounds;
            net.minecraft.util.math.AxisAlignedBB bounds = null;
            // Bits 0, 1 and 2 of i choose the minimum or maximum of X, Y and Z, so all eight local
            // corners are transformed, shifted by the root position and merged into one box.
            for (int i = 0; i < 8; i++) {
                net.minecraft.util.math.Vec3d corner = payload.transform(arm,
                        arm.progress(), (i & 1) == 0 ? local.field_72340_a : local.field_72336_d,
                        (i & 2) == 0 ? local.field_72338_b : local.field_72337_e,
                        (i & 4) == 0 ? local.field_72339_c : local.field_72334_f)
                        .func_178787_e(new net.minecraft.util.math.Vec3d(expectedRoot));
                net.minecraft.util.math.AxisAlignedBB point =
                        new net.minecraft.util.math.AxisAlignedBB(corner.field_72450_a,
                                corner.field_72448_b, corner.field_72449_c, corner.field_72450_a,
                                corner.field_72448_b, corner.field_72449_c);
                bounds = bounds == null ? point : bounds.func_111270_a(point);
            }
            // Tested against the frustum set at the camera position above; the flag stays false
            // when there is no payload.
            payloadInFrustum = frustum.func_78546_a(bounds);
            record.put("payloadBounds", bounds.toString());
            record.put("payloadInFrustum", payloadInFrustum);
            record.put("materialized", payload.materialized());
            record.put("payloadIdentity", System.identityHashCode(payload));
        }
        // Summary kept for the harness through visibility(), rebuilt on every frame-end call that
        // finds the gear tile.
        visibility = "section=" + section + " admitted=" + rootSectionAdmitted +
                " payloadInFrustum=" + payloadInFrustum + " actualTriangles=" +
                visibleCoreTriangles + " rootBounds=" + arm.getRenderBoundingBox();
    }

    /**
     * Treats the float array as quads of four vertices, twelve floats each, ignoring a trailing
     * partial group; each quad is clipped in homogeneous space and counted as size − 2 triangles
     * when its projected area is non-zero.
     */
    private static int clippedTriangles(float[] vertices, Matrix4f view, Matrix4f projection,
            double cameraX, double cameraY, double cameraZ) {
        if (vertices == null) return 0;
        int triangles = 0;
        for (int at = 0; at + 11 < vertices.length; at += 12) {
            List<double[]> polygon = new ArrayList<double[]>();
            for (int corner = 0; corner < 4; corner++) {
                int offset = at + corner * 3;
                Vector4f point = Matrix4f.transform(view, new Vector4f(
                        (float) (vertices[offset] - cameraX),
                        (float) (vertices[offset + 1] - cameraY),
                        (float) (vertices[offset + 2] - cameraZ), 1f), null);
                point = Matrix4f.transform(projection, point, null);
                polygon.add(new double[] { point.x, point.y, point.z, point.w });
            }
            // Clips against six planes in turn, emitting a crossing point wherever an edge changes
            // side and keeping vertices on the inner side; a quad cut by one plane can grow to
            // five vertices and count as three triangles.
            for (int plane = 0; plane < 6 && !polygon.isEmpty(); plane++) {
                List<double[]> clipped = new ArrayList<double[]>();
                double[] previous = polygon.get(polygon.size() - 1);
                double before = distance(previous, plane);
                for (double[] next : polygon) {
                    double after = distance(next, plane);
                    if ((before >= 0) != (after >= 0)) {
                        // Parameter of the crossing along the edge; before 2 and after -1 give t =
                        // 2/3.
                        double t = before / (before - after);
                        double[] cross = new double[4];
                        for (int i = 0; i < 4; i++) {
                            cross[i] = previous[i] + t * (next[i] - previous[i]);
                        }
                        clipped.add(cross);
                    }
                    if (after >= 0) clipped.add(next);
                    previous = next;
                    before = after;
                }
                polygon = clipped;
            }
            if (polygon.size() < 3) continue;
            double area = 0;
            for (int i = 0; i < polygon.size(); i++) {
                double[] first = polygon.get(i);
                double[] second = polygon.get((i + 1) % polygon.size());
                // Edges with w at or near zero are skipped to avoid dividing by it during the
                // perspective divide.
                if (first[3] <= 1.0e-9 || second[3] <= 1.0e-9) continue;
                area += (first[0] / first[3]) * (second[1] / second[3]) -
                        (second[0] / second[3]) * (first[1] / first[3]);
            }
            // A fully clipped or edge-on polygon has near-zero area and adds nothing.
            if (Math.abs(area) > 1.0e-8) triangles += polygon.size() - 2;
        }
        return triangles;
    }

    /**
     * Plane/2 selects x, y or z, and even planes test w + c while odd planes test w − c, so inside
     * means -w ≤ c ≤ w; plane 3 is y ≤ w.
     */
    private static double distance(double[] point, int plane) {
        return point[3] + ((plane & 1) == 0 ? point[plane / 2] : -point[plane / 2]);
    }

    private ArmCoreTransitionObserver() { }

    /**
     * Built when the gear wrapper starts a render, capturing the camera offset and the outer
     * modelview that observe later inverts, so it must be created while that modelview is current.
     */
    private static final class Context {
        final GearTileEntity gear;
        final double cameraX, cameraY, cameraZ;
        final Matrix4f outer;

        Context(GearTileEntity gear, double x, double y, double z) {
            this.gear = gear;
            this.cameraX = gear.func_174877_v().func_177958_n() - x;
            this.cameraY = gear.func_174877_v().func_177956_o() - y;
            this.cameraZ = gear.func_174877_v().func_177952_p() - z;
            this.outer = matrix();
        }
    }

    /**
     * Stands in for each cached payload buffer, forwarding every operation to delegate and
     * inspecting draws made inside a recorded gear render.
     */
    private static final class WatchedBuffer extends VertexBuffer {
        final VertexBuffer delegate;
        final VertexFormat format;

        WatchedBuffer(VertexFormat format, VertexBuffer delegate) {
            // Constructs the superclass and then calls the superclass's func_177362_c, leaving all
            // later work to delegate.
            super(format);
            super.func_177362_c();
            this.format = format;
            this.delegate = delegate;
        }

        @Override public void func_177359_a() { delegate.func_177359_a(); }

        @Override public void func_177361_b() { delegate.func_177361_b(); }

        @Override public void func_181722_a(java.nio.ByteBuffer data) { delegate.func_181722_a(data); }

        @Override public void func_177362_c() { delegate.func_177362_c(); }

        @Override public void func_177358_a(int count) {
            if (recording && gearContext != null) {
                // Reads whatever buffer is bound to GL_ARRAY_BUFFER at call time, so it depends on
                // the delegate's buffer having been bound first; sizes above 2 MiB are refused.
                int bytes = GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
                if (bytes < 0 || bytes > 2 * 1024 * 1024) {
                    throw new IllegalStateException("Bounded witness VBO");
                }
                java.nio.ByteBuffer source = BufferUtils.createByteBuffer(bytes);
                GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, source);
                // Vertex count is the whole buffer's bytes divided by stride, regardless of the
                // count argument; with a 32-byte stride a full 2 MiB gives exactly 65536, and an
                // empty buffer makes observe throw.
                observe("payload-vbo", source, format, bytes / format.func_177338_f());
                vboDraws++;
            }
            delegate.func_177358_a(count);
        }
    }
}
