/*
 * Records per-label CPU wall-clock durations over a fixed number of render frames, and GPU
 * durations too when the context supports GL timestamp queries, then summarizes them as a JSON
 * report. start fills a ring of reusable tokens, each holding its own pair of query objects.
 * Callers bracket work with begin and end, and renderTick brackets each Forge render tick itself
 * and records the time between frames. Tokens ended with GPU timing stay waiting until poll finds
 * their results, so stop can leave queries pending that later render ticks drain before
 * finishOutput writes the automatic report. All state is static and the GL calls need the calling
 * thread to hold the current context.
 */
package com.evmevel.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GLContext;

/** GL timer-query capture of CPU and GPU render intervals, written out as a JSON report. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GlassPaneGpuTimers {
    /**
     * Number of ring tokens, so at most this many scopes can be open or awaiting GPU results at
     * once; begin counts a drop beyond that.
     */
    private static final int CAPACITY = 128;
    /**
     * Per-label sample cap; samples past it go into that series' own dropped count, not the global
     * one.
     */
    private static final int SAMPLE_LIMIT = 8192;
    /**
     * Maximum label count begin will create; renderTick adds frame-interval without this check,
     * but once present it counts toward the cap.
     */
    private static final int LABEL_LIMIT = 16;
    /**
     * Tokens handed out round-robin from cursor; null before the first start and right after
     * clearQueries.
     */
    private static final Token[] RING = new Token[CAPACITY];
    /**
     * Insertion-ordered, so report emits labels in first-use order.
     */
    private static final Map<String, Series> SERIES = new LinkedHashMap<>();
    private static boolean capturing;
    private static boolean gpu;
    private static int cursor;
    private static int frames;
    private static int frameLimit;
    /**
     * Ended GPU tokens whose results poll has not yet collected; nonzero keeps renderTick polling
     * after capture stops.
     */
    private static int pending;
    /**
     * Scopes lost because the label cap was reached or no ring token was free.
     */
    private static int dropped;
    /**
     * System.nanoTime of the previous render-tick START; zero means no frame has started, so the
     * first tick records no interval.
     */
    private static long frameStart;
    private static Token frameToken;
    private static JsonObject startContext;
    private static JsonObject endContext;
    private static Path automaticOutput;
    private static boolean outputPending;
    private static String lastOutput = "";
    private static String failure = "";

    /**
     * Handle from begin passed back to end: open between those calls, waiting after end until poll
     * reads its queries, and handed out again only when neither flag is set.
     */
    public static final class Token {
        private int startQuery;
        private int endQuery;
        private int frame;
        private long cpuStart;
        private long cpuNanos;
        private boolean open;
        private boolean waiting;
        private Series series;

        private Token() { }
    }

    /**
     * Parallel fixed-size arrays; index i across cpu, gpu and frame is one sample.
     */
    private static final class Series {
        final long[] cpu = new long[SAMPLE_LIMIT];
        final long[] gpu = new long[SAMPLE_LIMIT];
        final int[] frame = new int[SAMPLE_LIMIT];
        int size;
        int dropped;
        /**
         * Keeps the first SAMPLE_LIMIT samples and only counts later ones; a gpu value of -1 marks
         * a CPU-only sample.
         */
        void add(long cpuNanos, long gpuNanos, int atFrame) {
            if (size == SAMPLE_LIMIT) {
                dropped++;
                return;
            }
            cpu[size] = cpuNanos;
            gpu[size] = gpuNanos;
            frame[size++] = atFrame;
        }
    }

    /**
     * Resets all capture state and records the next limit frames, e.g. start(300) stops at the
     * 300th render-tick END; out-of-range limits are rejected before any state changes.
     */
    public static void start(int limit) {
        if (limit < 1 || limit > 10_000) {
            throw new IllegalArgumentException("Frames must be between 1 and 10000");
        }
        // Deletes the previous ring's query objects so repeated starts do not pile up GL queries;
        // tokens still waiting from an earlier capture are discarded with their results.
        clearQueries();
        SERIES.clear();
        dropped = 0;
        pending = 0;
        frames = 0;
        cursor = 0;
        frameStart = 0L;
        frameToken = null;
        frameLimit = limit;
        failure = "";
        lastOutput = "";
        automaticOutput = null;
        outputPending = false;
        // GPU timing needs glQueryCounter with GL_TIMESTAMP, provided by core OpenGL 3.3 or
        // ARB_timer_query.
        gpu = GLContext.getCapabilities().OpenGL33 || GLContext.getCapabilities().GL_ARB_timer_query;
        if (gpu) {
            for (int i = 0; i < CAPACITY; i++) {
                Token token = new Token();
                token.startQuery = GL15.glGenQueries();
                token.endQuery = GL15.glGenQueries();
                RING[i] = token;
            }
        } else {
            // These tokens keep query ids of zero, which clearQueries skips when deleting.
            for (int i = 0; i < CAPACITY; i++) {
                RING[i] = new Token();
            }
        }
        // Kept so report can compare it with the snapshot stop takes.
        startContext = context();
        endContext = null;
        capturing = true;
    }

    /**
     * Must be called after start, since start resets the path to null and no report would then be
     * written.
     */
    public static void automaticOutput(Path path) { automaticOutput = path; }

    public static boolean active() { return capturing; }
    public static boolean draining() { return pending > 0; }

    /**
     * Returns null when not capturing, when a new label would exceed LABEL_LIMIT, or when every
     * token is busy; end accepts that null. The scan advances cursor past each token it inspects,
     * so it checks each at most once: with cursor 5 and tokens 5 and 6 busy it returns token 7 and
     * leaves cursor at 8.
     */
    public static Token begin(String label) {
        if (!capturing) return null;
        Series series = SERIES.get(label);
        if (series == null) {
            if (SERIES.size() >= LABEL_LIMIT) {
                dropped++;
                return null;
            }
            SERIES.put(label, series = new Series());
        }
        for (int i = 0; i < CAPACITY; i++) {
            Token token = RING[cursor];
            cursor = (cursor + 1) % CAPACITY;
            if (token.open || token.waiting) continue;
            token.series = series;
            // A scope is attributed to the frame count current when it opened.
            token.frame = frames;
            token.open = true;
            token.cpuStart = System.nanoTime();
            if (gpu) ARBTimerQuery.glQueryCounter(token.startQuery, ARBTimerQuery.GL_TIMESTAMP);
            return token;
        }
        dropped++;
        return null;
    }

    public static void end(Token token) {
        if (token == null || !token.open) return;
        if (gpu) ARBTimerQuery.glQueryCounter(token.endQuery, ARBTimerQuery.GL_TIMESTAMP);
        token.cpuNanos = System.nanoTime() - token.cpuStart;
        token.open = false;
        // With GPU timing the sample waits for poll to read both queries; without it the CPU time
        // is stored at once with gpu -1 and the token is immediately reusable.
        if (gpu) {
            token.waiting = true;
            pending++;
        } else {
            token.series.add(token.cpuNanos, -1L, token.frame);
            token.series = null;
        }
    }

    /**
     * Availability is read from the end query; ready tokens get end minus begin as their GPU
     * duration, others are retried on a later call. Ends with finishOutput so the automatic report
     * is written as soon as nothing is pending.
     */
    public static void poll() {
        if (pending == 0) {
            finishOutput();
            return;
        }
        for (Token token : RING) {
            if (token == null || !token.waiting) continue;
            int available = GL15.glGetQueryObjecti(token.endQuery, GL15.GL_QUERY_RESULT_AVAILABLE);
            if (available == 0) continue;
            long end = ARBTimerQuery.glGetQueryObjectui64(token.endQuery, GL15.GL_QUERY_RESULT);
            long begin = ARBTimerQuery.glGetQueryObjectui64(token.startQuery, GL15.GL_QUERY_RESULT);
            // A negative difference is clamped, e.g. begin 1,000,500 and end 1,000,200 store 0.
            token.series.add(token.cpuNanos, Math.max(0L, end - begin), token.frame);
            token.series = null;
            token.waiting = false;
            pending--;
        }
        finishOutput();
    }

    /**
     * Closes the open render-event scope and snapshots the end context; if an output path was set,
     * poll writes the report here when nothing is pending, otherwise a later render tick's poll
     * does.
     */
    public static void stop() {
        if (!capturing) return;
        end(frameToken);
        frameToken = null;
        capturing = false;
        endContext = context();
        outputPending = automaticOutput != null;
        poll();
    }

    /**
     * Returns early when idle. At START it drains queries, then, while capturing, records the
     * interval since the previous START and opens render-event; at END it closes that scope and
     * counts the frame. After stop it keeps polling at START until queries and output are done.
     */
    @SubscribeEvent
    public static void renderTick(TickEvent.RenderTickEvent event) {
        if (!capturing && pending == 0 && !outputPending) return;
        if (event.phase == TickEvent.Phase.START) {
            poll();
            if (!capturing) return;
            long now = System.nanoTime();
            if (frameStart != 0L) {
                Series intervals = SERIES.get("frame-interval");
                // Created directly, so it bypasses LABEL_LIMIT and the ring and never carries a
                // GPU value.
                if (intervals == null) SERIES.put("frame-interval", intervals = new Series());
                intervals.add(now - frameStart, -1L, frames);
            }
            frameStart = now;
            frameToken = begin("render-event");
        } else if (capturing) {
            end(frameToken);
            frameToken = null;
            // frames counts completed ticks, so with frameLimit 3 the third END calls stop and
            // frames reads 3.
            if (++frames >= frameLimit) stop();
        }
    }

    /**
     * Sections needing the Minecraft instance, its settings object or the camera entity are left
     * out when those are null.
     */
    private static JsonObject context() {
        Minecraft mc = Minecraft.func_71410_x();
        JsonObject context = new JsonObject();
        context.addProperty("gl_vendor", GL11.glGetString(GL11.GL_VENDOR));
        context.addProperty("gl_renderer", GL11.glGetString(GL11.GL_RENDERER));
        context.addProperty("gl_version", GL11.glGetString(GL11.GL_VERSION));
        context.addProperty("java_version", System.getProperty("java.version"));
        context.addProperty("block_vertex_stride", DefaultVertexFormats.field_176600_a.func_177338_f());
        context.addProperty("native_policy", GlassPanePolicy.diagnostics());
        context.addProperty("native_coverage", GlassPaneTerrain.diagnostics());
        coverage(context, "frame_coverage", "GlassFrameRetained");
        coverage(context, "porthole_coverage", "PortholeRetained");
        if (mc != null) {
            context.addProperty("width", mc.field_71443_c);
            context.addProperty("height", mc.field_71440_d);
            if (mc.field_71474_y != null) {
                context.addProperty("render_distance", mc.field_71474_y.field_151451_c);
                context.addProperty("fps_limit", mc.field_71474_y.field_74350_i);
                context.addProperty("vsync", mc.field_71474_y.field_74352_v);
            }
            Entity camera = mc.func_175606_aa();
            if (camera != null) {
                context.addProperty("camera_x", camera.field_70165_t);
                context.addProperty("camera_y", camera.field_70163_u);
                context.addProperty("camera_z", camera.field_70161_v);
                context.addProperty("yaw", camera.field_70177_z);
                context.addProperty("pitch", camera.field_70125_A);
            }
        }
        // Reflection lets this run without the optional shaders class on the classpath; a missing
        // class and other reflective or linkage failures yield different strings.
        try {
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
            Field field = shaders.getDeclaredField("shaderPack");
            field.setAccessible(true);
            Object pack = field.get(null);
            context.addProperty("shader_pack", pack == null ? "none" : String.valueOf(pack.getClass().getMethod("getName").invoke(pack)));
        } catch (ClassNotFoundException absent) {
            context.addProperty("shader_pack", "OptiFine not installed");
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            context.addProperty("shader_pack", "unavailable through this OptiFine version");
        }
        return context;
    }

    /**
     * Invokes a static diagnostics method on the named class in this package, storing a fallback
     * string if reflection or linking fails.
     */
    private static void coverage(JsonObject context, String key, String renderer) {
        try {
            context.addProperty(key, String.valueOf(Class.forName("com.evmevel.client." + renderer)
                    .getMethod("diagnostics").invoke(null)));
        } catch (ReflectiveOperationException | LinkageError absent) {
            context.addProperty(key, "unavailable in this build");
        }
    }

    /**
     * Summarizes the first size values in milliseconds with nearest-rank percentiles on a sorted
     * copy, leaving the input unchanged. For size 20, p50 reads index 9, p95 index ceil(19)-1 = 18
     * and p99 index ceil(19.8)-1 = 19; size 0 emits only the count.
     */
    private static JsonObject stats(long[] input, int size) {
        long[] sorted = Arrays.copyOf(input, size);
        Arrays.sort(sorted);
        double total = 0.0D;
        for (long value : sorted) total += value;
        JsonObject stats = new JsonObject();
        stats.addProperty("count", size);
        if (size > 0) {
            stats.addProperty("mean_ms", total / size / 1_000_000.0D);
            stats.addProperty("p50_ms", sorted[(size - 1) / 2] / 1_000_000.0D);
            stats.addProperty("p95_ms", sorted[(int) Math.ceil(size * 0.95D) - 1] / 1_000_000.0D);
            stats.addProperty("p99_ms", sorted[(int) Math.ceil(size * 0.99D) - 1] / 1_000_000.0D);
            stats.addProperty("max_ms", sorted[size - 1] / 1_000_000.0D);
        }
        return stats;
    }

    /**
     * Can run mid-capture and reflects the current counters; end is null until stop runs.
     */
    public static JsonObject report() {
        JsonObject report = new JsonObject();
        report.addProperty("schema", 1);
        report.addProperty("active", capturing);
        report.addProperty("frames", frames);
        report.addProperty("requested_frames", frameLimit);
        report.addProperty("gpu_timestamps", gpu);
        report.addProperty("pending_queries", pending);
        report.addProperty("ring_dropped_intervals", dropped);
        report.addProperty("sample_limit_per_label", SAMPLE_LIMIT);
        report.addProperty("scope", "frame-interval is render-start to render-start; render-event "
            + "covers Forge RenderTick START to END; retained/porthole scopes cover the named pane, "
            + "frame or housing submissions only, not the complete shader shadow pass. Native panes "
            + "share terrain draws. Nested scopes overlap and must not be summed.");
        report.add("start", startContext);
        report.add("end", endContext);
        // The camera comparison needs both snapshots to have had a camera; any component differing
        // by more than 0.0001 sets moved.
        if (startContext != null && endContext != null && startContext.has("camera_x") && endContext.has("camera_x")) {
            boolean moved = false;
            for (String key : new String[] {"camera_x", "camera_y", "camera_z", "yaw", "pitch"}) {
                if (Math.abs(startContext.get(key).getAsDouble() - endContext.get(key).getAsDouble()) > 0.0001D) moved = true;
            }
            report.addProperty("camera_changed_between_endpoints", moved);
        }
        JsonObject series = new JsonObject();
        for (Map.Entry<String, Series> entry : SERIES.entrySet()) {
            Series values = entry.getValue();
            JsonObject row = new JsonObject();
            row.add("cpu", stats(values.cpu, values.size));
            // frame-interval samples hold -1 for gpu, so gpu stats are skipped for it, and for all
            // labels when GPU timing is off.
            if (gpu && !entry.getKey().equals("frame-interval")) row.add("gpu", stats(values.gpu, values.size));
            row.addProperty("sample_limit_dropped_intervals", values.dropped);
            JsonArray samples = new JsonArray();
            // One row per sample, in recording order, matching sample_columns.
            for (int i = 0; i < values.size; i++) {
                JsonArray sample = new JsonArray();
                sample.add(values.frame[i]);
                sample.add(values.cpu[i]);
                sample.add(values.gpu[i]);
                samples.add(sample);
            }
            row.addProperty("sample_columns", "frame,cpu_ns,gpu_ns (-1 when unavailable)");
            row.add("samples", samples);
            series.add(entry.getKey(), row);
        }
        report.add("intervals", series);
        return report;
    }

    /**
     * Creates missing parent directories, then writes pretty-printed UTF-8 JSON, replacing any
     * existing file.
     */
    public static void writeReport(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.write(path, new GsonBuilder().setPrettyPrinting().create()
                .toJson(report()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * outputPending is cleared before writing, so the report is attempted once and a failure is
     * recorded in failure and not retried.
     */
    private static void finishOutput() {
        if (!capturing && pending == 0 && outputPending) {
            outputPending = false;
            try {
                writeReport(automaticOutput);
                lastOutput = automaticOutput.toString();
            } catch (IOException error) {
                failure = error.toString();
            }
        }
    }

    public static String status() {
        return "Glass profile " + (capturing ? "recording" : pending > 0 ? "draining GPU queries" : "stopped")
            + ": " + frames + "/" + frameLimit + " frames, GPU=" + gpu
            + ", pending=" + pending + ", dropped=" + dropped
            + (lastOutput.isEmpty() ? "" : "; saved " + lastOutput)
            + (failure.isEmpty() ? "" : "; save failed: " + failure);
    }

    /**
     * Zero ids belong to tokens that never generated queries and are skipped; every slot ends
     * null.
     */
    private static void clearQueries() {
        for (int i = 0; i < CAPACITY; i++) {
            Token token = RING[i];
            if (token != null) {
                if (token.startQuery != 0) GL15.glDeleteQueries(token.startQuery);
                if (token.endQuery != 0) GL15.glDeleteQueries(token.endQuery);
            }
            RING[i] = null;
        }
    }

    private GlassPaneGpuTimers() { }
}
