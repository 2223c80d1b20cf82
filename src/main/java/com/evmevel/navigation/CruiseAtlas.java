/*
 * Builds 64×64 ARGB terrain images of world regions, keyed by Tile (block origin plus blocks per
 * pixel), and keeps one atlas per World instance until that world unloads. request() returns a
 * cached image or submits sample() to a single daemon worker, which reads a detached copy of the
 * biome layer tree and CruiseRelief noise. Finished futures are moved into an access-ordered cache
 * on later request() calls, so an image is seen one or more calls after it is asked for. Without a
 * usable detached tree (and no single-biome provider), or after the worker fails, request()
 * instead builds one tile at a time on the calling thread, a few blocks per world tick. The static
 * helpers derive tile steps, horizon and forecast distances from altitude and speed.
 */
package com.evmevel.navigation;

import com.evmevel.EvmeVel;
import com.evmevel.core.CruiseLayerTransformer;
import com.evmevel.network.MessageCruiseTerrain;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeForest;
import net.minecraft.world.biome.BiomeJungle;
import net.minecraft.world.biome.BiomeMushroomIsland;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.biome.BiomeSavanna;
import net.minecraft.world.biome.BiomeSwamp;
import net.minecraft.world.biome.BiomeTaiga;
import net.minecraft.world.gen.layer.GenLayer;
import net.minecraft.world.gen.layer.GenLayerAddIsland;
import net.minecraft.world.gen.layer.GenLayerRiverMix;
import net.minecraft.world.gen.layer.GenLayerShore;
import net.minecraft.world.gen.layer.GenLayerSmooth;
import net.minecraft.world.gen.layer.GenLayerZoom;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class CruiseAtlas {
    /**
     * Pixels per tile side; every image array holds SIZE * SIZE = 4096 colours.
     */
    public static final int SIZE = 64;

    /**
     * Keyed by identity, so each World object gets its own atlas regardless of equals().
     */
    private static final Map<World, CruiseAtlas> WORLDS = new IdentityHashMap<>();
    /**
     * The third constructor argument makes iteration follow access order, so the first key is
     * always the least recently read or written tile, which retain() evicts.
     */
    private final LinkedHashMap<Tile, MessageCruiseTerrain> cache =
            new LinkedHashMap<Tile, MessageCruiseTerrain>(128, 0.75F, true);
    /**
     * Tiles submitted to the worker whose results have not yet been moved into the cache;
     * request() keeps at most four here.
     */
    private final Map<Tile, Future<MessageCruiseTerrain>> pending = new HashMap<>();
    /**
     * One thread means sample() never runs concurrently, which the shared scratch pool and
     * CruiseRelief's reused arrays rely on; a daemon thread does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Vandor flight seed atlas");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Detached layer tree, or null when none could be proven independent of the live provider.
     */
    private final GenLayer layer;
    /**
     * Parents of the zoom layers under the river mix's land chain; entry k has cells 2^(k+1) times
     * wider than the top, i.e. 4 << (k+1) blocks.
     */
    private final List<GenLayer> landLevels = new ArrayList<>();
    /**
     * Once set it is never cleared, so every later request() uses the calling-thread path.
     */
    private boolean workerFailed;
    private final CruiseRelief relief;
    private final boolean amplified, vanillaRelief;
    /**
     * Non-zero only for a provider of exactly BiomeProviderSingle; sample() then fills every pixel
     * with it.
     */
    private final int constant;
    private final Map<Integer, Integer> colors = new HashMap<>();
    private final CruiseScratch scratch = new CruiseScratch();
    /**
     * State of the one tile being built on the calling thread: the tile, its image, how many of
     * its 64 8×8 blocks are done, and the last world tick that advanced it.
     */
    private Tile fallback;
    private int[] fallbackImage;
    private int fallbackPixel;
    /**
     * Starts at Long.MIN_VALUE so the first fallback call always does work.
     */
    private long fallbackTick = Long.MIN_VALUE;

    /**
     * Immutable cache key: x and z are block coordinates of the image's top-left pixel and step is
     * blocks per pixel.
     */
    public static final class Tile {
        public final int x, z, step;

        public Tile(int x, int z, int step) {
            this.x = x; this.z = z; this.step = step;
        }

        @Override
        public int hashCode() {
            // Example: Tile(1, 2, 4) hashes to (31 + 2) * 31 + 4 = 1027; overflow just wraps.
            return (x * 31 + z) * 31 + step;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Tile)) return false;
            Tile t = (Tile) other;
            return x == t.x && z == t.z && step == t.step;
        }
    }

    /**
     * The constructor runs on the first request for a world and may do reflective tree inspection
     * there.
     */
    public static CruiseAtlas forWorld(World world) {
        return WORLDS.computeIfAbsent(world, CruiseAtlas::new);
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Unloads whose world has field_72995_K set are ignored.
        if (event.getWorld().field_72995_K) return;
        CruiseAtlas atlas = WORLDS.remove(event.getWorld());
        // shutdownNow interrupts a running sample(), which notices the flag at its next box and
        // stops.
        if (atlas != null) atlas.worker.shutdownNow();
    }

    private CruiseAtlas(World world) {
        BiomeProvider live = world.func_72959_q();
        // Exact class comparison, so subclasses of BiomeProviderSingle are sampled normally.
        constant = live.getClass() == BiomeProviderSingle.class
                ? NavigationService.biomeColor(live.func_180631_a(BlockPos.field_177992_a)) : 0;

        // Use a freshly built vanilla layer tree only when it shares no node with
        // the live provider's tree, so the worker can sample it off the server thread.
        GenLayer detached = null;
        // Only an exact BiomeProvider with the layer transformer installed is considered.
        if (live.getClass() == BiomeProvider.class && CruiseLayerTransformer.installed) {
            try {
                Field field = ReflectionHelper.findField(BiomeProvider.class,
                                                         "genBiomes", "field_76944_d");
                GenLayer original = (GenLayer) field.get(live);
                // A second provider built from the same world yields a fresh tree to use as the
                // candidate replica.
                GenLayer replica = (GenLayer) field.get(new BiomeProvider(world.func_72912_H()));
                Set<GenLayer> used = Collections.newSetFromMap(new IdentityHashMap<>());
                // vanilla() fills used with every node reachable from the live tree; the replica
                // root must not be one of them.
                if (vanilla(original, used) && !used.contains(replica)) {
                    Set<GenLayer> copy = Collections.newSetFromMap(new IdentityHashMap<>());
                    // The replica must also be all vanilla and share no node with the live tree,
                    // e.g. a layer instance reused by both builds rejects it.
                    if (vanilla(replica, copy) && Collections.disjoint(used, copy)) detached = replica;
                }
            } catch (ReflectiveOperationException | RuntimeException unsupported) {
                // Any reflection or layer failure leaves layer null, which selects the
                // calling-thread fallback.
                EvmeVel.logger.debug("Flight atlas using world biome sampling", unsupported);
            }
        }
        this.layer = detached;
        // For any other root type landLevels stays empty and sample() always queries the root.
        if (layer instanceof GenLayerRiverMix) prepareLandLevels((GenLayerRiverMix) layer);

        WorldType type = world.func_72912_H().func_76067_t();
        this.amplified = type == WorldType.field_151360_e;
        this.vanillaRelief = amplified
                || type == WorldType.field_77137_b || type == WorldType.field_77135_d;
        // relief exists only with a detached tree; constant and layer need different exact
        // provider classes, so sample() never reaches relief while it is null.
        this.relief = layer != null ? new CruiseRelief(world.func_72905_C()) : null;

        // Ids missing from this map are painted with a fixed default in sample().
        for (Biome biome : Biome.field_185377_q) {
            colors.put(Biome.func_185362_a(biome), landColor(biome));
        }
    }

    /**
     * The first matching instanceof wins; the taiga override applies only when func_185353_n() is
     * at least 0.15, and unmatched biomes use NavigationService.biomeColor.
     */
    private static int landColor(Biome biome) {
        if (biome instanceof BiomeSwamp) return 0xFF626A3E;
        if (biome instanceof BiomeJungle) return 0xFF357143;
        if (biome instanceof BiomeForest) return 0xFF456D43;
        if (biome instanceof BiomeTaiga && biome.func_185353_n() >= 0.15D) return 0xFF4C6857;
        if (biome instanceof BiomeSavanna) return 0xFFA9A563;
        if (biome instanceof BiomeMushroomIsland) return 0xFF89798A;
        return NavigationService.biomeColor(biome);
    }

    // Walks the land chain below the river mix and keeps the parent of each
    // zoom layer, giving coarser layers for large tile steps.
    private void prepareLandLevels(GenLayerRiverMix mix) {
        try {
            Field land = ReflectionHelper.findField(GenLayerRiverMix.class,
                                                    "biomePatternGeneratorChain", "field_75910_b");
            Field parent = ReflectionHelper.findField(GenLayer.class, "parent", "field_75909_a");
            GenLayer node = (GenLayer) land.get(mix);
            // The walk stops at the first node of any other type; only zoom layers contribute a
            // level.
            while (node instanceof GenLayerSmooth || node instanceof GenLayerShore
                    || node instanceof GenLayerZoom || node instanceof GenLayerAddIsland) {
                boolean zoom = node instanceof GenLayerZoom;
                node = (GenLayer) parent.get(node);
                if (zoom) landLevels.add(node);
            }
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            // A partial list is discarded, so sample() falls back to the top layer for every step.
            landLevels.clear();
        }
    }

    /**
     * Depth-first check that every GenLayer-typed field, declared anywhere from the node's class
     * up through GenLayer, holds a layer from the vanilla package; seen collects all visited
     * nodes.
     */
    private static boolean vanilla(GenLayer node, Set<GenLayer> seen) throws IllegalAccessException {
        // Null and already-visited nodes count as vanilla, which also ends cycles and shared
        // branches.
        if (node == null || !seen.add(node)) return true;
        // Any non-vanilla node makes the tree unsafe to use off-thread.
        if (!node.getClass().getName().startsWith("net.minecraft.world.gen.layer.")) return false;
        for (Class<?> type = node.getClass(); GenLayer.class.isAssignableFrom(type);
             type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                if (!GenLayer.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                if (!vanilla((GenLayer) f.get(node), seen)) return false;
            }
        }
        return true;
    }

    private MessageCruiseTerrain sample(Tile tile) {
        byte[] heights = null;
        int[] pixels = new int[SIZE * SIZE];
        if (constant != 0) {
            Arrays.fill(pixels, constant);
            return image(tile, pixels, null);
        }

        // Large steps read from a coarser land layer when one is available.
        int zoom = tile.step < 64 ? 0
                : Math.min(landLevels.size(), Integer.numberOfTrailingZeros(tile.step / 4));
        int cell = 1 << (zoom + 2);
        GenLayer generator = zoom == 0 ? layer : landLevels.get(zoom - 1);

        // stride is the number of source cells per pixel; the layer is queried in
        // boxes of group x group pixels, and coarse strides paint 2x2 blocks.
        int stride = tile.step / cell;
        // Example: step 16 at zoom 0 gives stride 4, group 32 and width 125, so four queries each
        // cover a 32×32 pixel box, keeping every 4th cell; step 8192 with 32-block cells gives
        // stride 256, group 1 and detail 2, one single-cell query per 2×2 block.
        int group = Math.max(1, Math.min(SIZE, 128 / stride));
        int detail = stride >= 128 ? 2 : 1;
        try {
            for (int row = 0; row < SIZE; row += Math.max(group, detail)) {
                for (int col = 0; col < SIZE; col += Math.max(group, detail)) {
                    // Lets shutdownNow() end a long tile between queries.
                    if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                    int width = (group - 1) * stride + 1;
                    scratch.reset();
                    // Coordinates are in layer cells of the chosen level: tile origin divided by
                    // cell size plus the box offset in cells.
                    int[] ids = generator.func_75904_a(tile.x / cell + col * stride,
                                                  tile.z / cell + row * stride, width, width);
                    for (int j = 0; j < group; j += detail) {
                        for (int i = 0; i < group; i += detail) {
                            // Pixel (i, j) of the box is cell (i * stride, j * stride) of the
                            // width-wide result, i.e. index (j * width + i) * stride.
                            int color = colors.getOrDefault(ids[(j * width + i) * stride],
                                                            0xFF427440);
                            fill(pixels, row + j, col + i, detail, color);
                        }
                    }
                }
            }

            // Lightens or darkens every pixel except those of colour 0xFF28659B using two noise
            // scales (1/16 and 1/128 per block); light stays within 0.82–1.18, e.g. a red of 230
            // at 1.18 caps at 255.
            for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                int i = r * SIZE + c;
                int color = pixels[i];
                if (color == 0xFF28659B) continue;
                int x = tile.x + c * tile.step;
                int z = tile.z + r * tile.step;
                double n = relief.surface.func_151601_a(x * 0.0625, z * 0.0625);
                double broad = relief.surface.func_151601_a(x * 0.0078125, z * 0.0078125);
                double light = 1.0 + Math.max(-0.18, Math.min(0.18, n * 0.017 + broad * 0.014));
                pixels[i] = 0xFF000000
                        | Math.min(255, (int) (((color >> 16) & 255) * light)) << 16
                        | Math.min(255, (int) (((color >> 8) & 255) * light)) << 8
                        | Math.min(255, (int) ((color & 255) * light));
            }
            }
            // Close steps on vanilla terrain types get seed-derived relief shading.
            if (vanillaRelief && tile.step <= 128) heights = relief.shade(tile, layer, scratch, amplified, pixels);
        } finally {
            // Runs even on cancellation or a layer exception, so the thread-local pool is never
            // left bound.
            scratch.release();
        }
        return image(tile, pixels, heights);
    }

    private static MessageCruiseTerrain image(Tile t, int[] pixels, byte[] heights) {
        return new MessageCruiseTerrain(0, t.x, t.z, t.step, pixels, heights);
    }

    /**
     * Paints a width × width square; callers keep it in bounds (2×2 on even positions, 8×8 on
     * multiples of 8).
     */
    private static void fill(int[] pixels, int row, int col, int width, int color) {
        for (int r = row; r < row + width; r++) {
            Arrays.fill(pixels, r * SIZE + col, r * SIZE + col + width, color);
        }
    }

    public MessageCruiseTerrain request(World world, Tile tile) {
        MessageCruiseTerrain hit = cache.get(tile);
        if (hit != null) return hit;
        // Fallback applies after a worker failure, or when there is neither a detached tree nor a
        // constant colour.
        if (workerFailed || layer == null && constant == 0) {
            // Only one fallback tile is built at a time; requests for other tiles return null
            // until it finishes.
            if (fallback == null) {
                fallback = tile;
                fallbackPixel = 0;
                fallbackImage = new int[SIZE * SIZE];
            }
            // Advances at most once per value of func_82737_E.
            if (fallbackTick != world.func_82737_E()) {
                // Sample the world on its own thread, at most eight 8x8 blocks per
                // tick and within a 0.5 ms budget.
                fallbackTick = world.func_82737_E();
                long deadline = System.nanoTime() + 500_000L;
                int stop = Math.min(64, fallbackPixel + 8);
                do {
                    // Block index p maps to column (p % 8) * 8 and row (p / 8) * 8, e.g. p = 10
                    // gives column 16, row 8; one colour is taken at the block's top-left corner.
                    int c = fallbackPixel % 8 * 8;
                    int r = fallbackPixel / 8 * 8;
                    int color = NavigationService.cruiseColor(world,
                            fallback.x + c * fallback.step,
                            fallback.z + r * fallback.step, fallback.step);
                    fill(fallbackImage, r, c, 8, color);
                    ++fallbackPixel;
                } while (fallbackPixel < stop && System.nanoTime() < deadline);
                if (fallbackPixel == 64) {
                    retain(fallback, image(fallback, fallbackImage, null));
                    // Clearing fallback lets the next uncached request start a new tile.
                    fallback = null;
                    fallbackImage = null;
                }
            }
            return cache.get(tile);
        }

        // Drains finished futures into the cache before looking up the requested tile.
        Iterator<Map.Entry<Tile, Future<MessageCruiseTerrain>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Tile, Future<MessageCruiseTerrain>> entry = it.next();
            if (!entry.getValue().isDone()) continue;
            try {
                retain(entry.getKey(), entry.getValue().get());
            } catch (ExecutionException e) {
                // A worker exception switches this atlas permanently to the calling-thread path
                // and drops all pending work.
                workerFailed = true;
                worker.shutdownNow();
                pending.clear();
                EvmeVel.logger.warn("Flight seed worker failed; switching to world-thread biome sampling",
                                       e.getCause());
                return null;
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the unusable entry is dropped.
                Thread.currentThread().interrupt();
            }
            it.remove();
        }
        hit = cache.get(tile);
        // Returns null while the tile is already queued or four tiles are queued; the caller must
        // ask again later.
        if (hit != null || pending.size() >= 4 || pending.containsKey(tile)) return hit;
        pending.put(tile, worker.submit(() -> sample(tile)));
        return hit;
    }

    /** Whether tiles are generated on the worker from a detached layer tree. */
    public boolean usesDetachedLayers() {
        return layer != null && !workerFailed;
    }

    private void retain(Tile tile, MessageCruiseTerrain pixels) {
        cache.put(tile, pixels);
        // Evict the least recently used tile once the cache exceeds 8000 entries.
        if (cache.size() > 8000) {
            // One removal per insert keeps the cache at 8000 tiles at most.
            cache.remove(cache.keySet().iterator().next());
        }
    }

    public static final int RESIDENT_TILES = 192;

    public static int nearStep(double altitude) {
        // Altitude is truncated before dividing, then rounded down to a power of two, at least 4;
        // e.g. 3000 gives 23, so 16, and anything below 1024 gives 4.
        return Math.max(4, Integer.highestOneBit((int) altitude / 128));
    }

    public static double horizon(double altitude) {
        // At least 8192 blocks; sixteen times altitude above 512.
        return Math.max(8192.0D, altitude * 16.0D);
    }

    public static double forecastDistance(double groundSpeed, int near) {
        // Two minutes of ground speed, negatives as zero, capped at 64 near steps; e.g. near 4
        // caps at 256.
        return Math.min(near * 64, Math.max(0.0D, groundSpeed) * 120.0D);
    }

    public static int radius(int scale, int near) {
        // Scales up to four times the near step get radius 2, coarser ones 1.
        return scale <= near * 4 ? 2 : 1;
    }

    public static int[] scales(int near) {
        // Example: near 4 yields {4, 256, 16, 64}, with the en-route scale second.
        int enroute = near * 64;
        return new int[] { near, enroute, near * 4, near * 16 };
    }
}
