/*
 * Caches and draws the client-side picture of navigation map screens: each screen tile, whether
 * fixed or carried on a ground vehicle, gets an Entry holding its canvas, map and control
 * textures, the last image packet and the pan/zoom motion. The client tick walks both caches,
 * drops stale entries and sends request packets at a limited rate. The receive methods check
 * serial numbers before `apply` copies pixels into the map texture and `updateUI` redraws the
 * control strip. The `table`, `display` and `glass` methods set an entry's surface basis and then
 * call `draw`, which layers background, map, controls and markers. `trim` keeps the caches within
 * a count and byte budget, and a world change clears everything.
 */
package com.evmevel.client;

import com.evmevel.animation.VisualClock;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationMap;
import com.evmevel.navigation.NavigationMotion;
import com.evmevel.navigation.NavigationOverlay;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.navigation.NavigationViewport;
import com.evmevel.navigation.ObserverPower;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.network.MessageNavigationRequest;
import com.evmevel.network.MessageVehicleNavigationImage;
import com.evmevel.network.MessageVehicleNavigationRequest;
import com.evmevel.network.PacketHandler;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.GL11;

/**
 * Registered on the client event bus so the static `tick(ClientTickEvent)` handler below runs
 * every client tick.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class NavigationMapRenderer {
    private NavigationMapRenderer() {}
    /**
     * Outer map is in insertion order; the per-vehicle inner maps are created access-ordered in
     * `images`, so `trim` evicts their least recently used screens first.
     */
    private static final Map<EntityGroundVehicle, Map<BlockPos, Entry>> CARRIED_IMAGES =
            new LinkedHashMap<>();

    /**
     * Budget for the estimate returned by `Entry.bytes`, not a measured memory figure.
     */
    static final int CACHE_BYTES = 16 * 1024 * 1024;
    /**
     * Shared across every entry, so all screens together send at most one request per 150-unit gap
     * of the request clock.
     */
    private static long nextRequest;
    /**
     * `apply` calls `trim` while `tick` is iterating these same maps, and removing during that
     * iteration would break the iterator. `trim` therefore only sets `trimPending` while this flag
     * is up, and the tick's finally block runs the deferred trim.
     */
    private static boolean ticking;
    private static boolean trimPending;
    /**
     * Access order means every `get`, including lookups in `changed`, `ready` and `receive`, moves
     * an entry to the tail, so `trim`, which removes from the head, drops the least recently
     * touched entry.
     */
    private static final Map<BlockPos, Entry> IMAGES = new LinkedHashMap<>(32, 0.75F, true);
    private static final VisualClock CLOCK = new VisualClock();
    private static World world;
    /**
     * Only ever incremented, and `clear` does not reset it, so a response to a request sent before
     * a clear or an interaction can never match a newer serial.
     */
    private static int sequence;
    private static double visualTicks;
    /**
     * Public counters. The vehicle `receive` compares `uiUploads` before and after to tell whether
     * `updateUI` already ran.
     */
    public static long mapUploads;
    public static long uiUploads;
    public static long acknowledgements;
    /**
     * Indexed by button position 0 to 7 in `updateUI`; index 6 is empty because that button is
     * drawn as a crosshair icon instead of text.
     */
    private static final String[] LABELS = {
            "<",
            ">",
            "^",
            "v",
            "+",
            "-",
            "",
            "SET"
    };

    /**
     * Per-screen state shared by the request, receive and draw paths; `delete` releases its
     * textures, so an entry must be removed from its cache right after.
     */
    private static final class Entry {
        TileEntity tile;
        final Block block;
        final int slot;
        final boolean glass;
        float opacity = 1F;
        boolean vehicleFollow;
        boolean vehicleMissing;
        NavigationCanvas canvas;
        /**
         * Identity token compared with `==` in `refresh`; a change forces the canvas to be
         * recomputed.
         */
        Object shape;
        DynamicTexture texture;
        DynamicTexture ui;
        ResourceLocation resource;
        ResourceLocation uiResource;
        /**
         * Starts at 1 by 1 to match the placeholder texture made in `entry`, so `apply`
         * reallocates only when a packet's size differs.
         */
        int textureWidth = 1;
        int textureHeight = 1;
        int serial;
        /**
         * Revision of the image last accepted. It is sent back in each request, and a pixel-less
         * packet with a different revision forces a full re-request.
         */
        int revision;
        /**
         * Height in pixels of the prompt band drawn by `updateUI`; `draw` samples exactly that
         * many atlas rows.
         */
        int promptHeight;
        long requested;
        long received;
        long due;
        /**
         * `waiting` means a request is unanswered, `pending` means a request should be sent once
         * `due` passes, and `interactionPending` keeps the loading pulse on until a response is
         * applied.
         */
        boolean waiting;
        boolean pending;
        boolean interactionPending;
        double loadingStarted;
        MessageNavigationImage data;
        /**
         * A response held back while the motion is still settling; a newer one replaces it, and
         * `tick` applies it once settling ends.
         */
        MessageNavigationImage queued;
        final NavigationMotion motion = new NavigationMotion();
        /**
         * Default of 4 matches the `c.scale(4)` that `draw` uses before any data arrives.
         */
        int targetZoom = 4;
        /**
         * Surface frame. `tex` and `point` map canvas pixel (x, y) to origin o plus u times x plus
         * v times y, nudged along normal n by a small layer distance.
         */
        double ox;
        double oy;
        double oz;
        double ux;
        double uy;
        double uz;
        double vx;
        double vy;
        double vz;
        double nx;
        double ny;
        double nz;
        /**
         * Cache key for `table`: the basis is recomputed only when the plane object changes
         * identity.
         */
        Object geometry;

        Entry(TileEntity tile, int slot) {
            this.tile = tile;
            this.block = tile.func_145838_q();
            this.slot = slot;
            // Glass entries use the glass vertex format, per-vertex opacity and transparent map
            // background.
            this.glass = tile instanceof TileEntityProgrammableGlass
                    || block instanceof BlockProgrammableDiagonalGlass;
        }

        /**
         * Accepts a replacement tile only if it is the same class on the same block. A different
         * instance is swapped in and `shape` is reset so the next `refresh` recomputes; false
         * tells the caller to discard the entry.
         */
        boolean rebind(TileEntity replacement) {
            if (tile.getClass() != replacement.getClass()
                    || block != replacement.func_145838_q()) return false;
            if (tile != replacement) {
                tile = replacement;
                shape = null;
            }
            return true;
        }

        /**
         * Releases both registered textures without nulling the fields, so the entry must not be
         * drawn again.
         */
        void delete() {
            Minecraft mc = Minecraft.func_71410_x();
            if (resource != null) mc.func_110434_K().func_147645_c(resource);
            if (uiResource != null) mc.func_110434_K().func_147645_c(uiResource);
        }

        /**
         * Estimate: each texture pixel counts 8 bytes, each packet pixel 4, plus 640 fixed. A 256
         * by 256 map with its 384 by 128 UI and 256 by 256 data comes to 524288 + 393216 + 262144
         * + 640 = 1180288, so about 14 such entries fill the 16 MiB budget.
         */
        int bytes() {
            return (texture == null ? 0 : texture.func_110565_c().length * 8)
                    + (ui == null ? 0 : ui.func_110565_c().length * 8)
                    + (data == null || data.pixels == null ? 0 : data.pixels.length * 4)
                    + (queued == null || queued.pixels == null ? 0 : queued.pixels.length * 4)
                    + 640;
        }
    }

    /**
     * Deletes every texture in both caches and zeroes `nextRequest` so the next eligible screen
     * can ask at once; `sequence` is kept so late replies still fail the serial check.
     */
    public static void clear() {
        for (Entry e : IMAGES.values()) e.delete();
        IMAGES.clear();
        for (Map<BlockPos, Entry> entries : CARRIED_IMAGES.values()) {
            for (Entry e : entries.values()) e.delete();
        }
        CARRIED_IMAGES.clear();
        nextRequest = 0L;
    }

    /**
     * Compares by identity with the client's current world, so switching worlds or leaving one
     * (null) wipes all cached screens before anything is reused.
     */
    private static void checkWorld() {
        if (world != Minecraft.func_71410_x().field_71441_e) {
            clear();
            world = Minecraft.func_71410_x().field_71441_e;
        }
    }

    /**
     * Totals entries and estimated bytes across both caches, then evicts from the head of `IMAGES`
     * first and then each vehicle group in turn. It stops once there are at most 32 entries and
     * the bytes fit the budget. With 34 small entries it removes only the two least recently used
     * fixed screens.
     */
    private static void trim() {
        if (ticking) {
            trimPending = true;
            return;
        }
        int bytes = 0;
        int count = IMAGES.size();
        for (Entry e : IMAGES.values()) bytes += e.bytes();
        for (Map<BlockPos, Entry> entries : CARRIED_IMAGES.values()) {
            count += entries.size();
            for (Entry e : entries.values()) bytes += e.bytes();
        }
        List<Map<BlockPos, Entry>> groups = new ArrayList<>();
        groups.add(IMAGES);
        groups.addAll(CARRIED_IMAGES.values());
        for (Map<BlockPos, Entry> group : groups) {
            Iterator<Entry> it = group.values().iterator();
            while ((count > 32 || bytes > CACHE_BYTES) && it.hasNext()) {
                Entry e = it.next();
                bytes -= e.bytes();
                count--;
                e.delete();
                it.remove();
            }
        }
    }

    /**
     * Carried tiles are grouped under the vehicle found from the tile's world; all other tiles
     * share `IMAGES`.
     */
    private static Map<BlockPos, Entry> images(TileEntity tile) {
        if (!NavigationVehicle.carried(tile)) return IMAGES;
        EntityGroundVehicle craft = NavigationVehicle.craft(tile.func_145831_w());
        return CARRIED_IMAGES.computeIfAbsent(craft, k -> new LinkedHashMap<>(16, 0.75F, true));
    }

    /**
     * Resolves the owning tile, since several tiles can share one screen. The cached entry is
     * replaced when a fixed tile is a different object, the slot differs or `rebind` refuses.
     * Carried tiles may be new objects for the same screen and go through `rebind` instead.
     */
    private static Entry entry(TileEntity raw, int slot) {
        checkWorld();
        TileEntity tile = NavigationService.owner(raw);
        if (tile == null) tile = raw;
        Map<BlockPos, Entry> cache = images(tile);
        Entry e = cache.get(tile.func_174877_v());
        if (e == null
                || NavigationVehicle.carried(tile) == false && e.tile != tile
                || e.slot != slot
                || !e.rebind(tile)) {
            if (e != null) e.delete();
            e = new Entry(tile, slot);
            cache.put(tile.func_174877_v(), e);
        }
        // Runs on every lookup, so a change of shape or canvas size is noticed during rendering,
        // not just in the tick.
        refresh(e);
        // A fresh entry starts with a 1 by 1 texture in the map background colour, so `draw` has
        // something to sample before the first image arrives.
        if (e.texture == null) {
            e.texture = new DynamicTexture(1, 1);
            e.texture.func_110565_c()[0] = 0xFF121D29;
            e.texture.func_110564_a();
            e.resource = Minecraft.func_71410_x().func_110434_K().func_110578_a(
                    "navigation_map",
                    e.texture);
            updateUI(e);
            trim();
        }
        return e;
    }

    /**
     * Picks a shape token by tile kind: an Integer code for glass, the navigation plane for
     * tables, the chip group for plain animated selectors, and the block state otherwise. If the
     * token and canvas are unchanged it returns early. A size change resets revision and request
     * timing so a full image is requested at once.
     */
    private static void refresh(Entry e) {
        TileEntity tile = e.tile;
        int slot = e.slot;
        Object shape = e.glass ? glassShape(tile)
                : tile instanceof TileEntityNavigationTable
                ? ((TileEntityNavigationTable)tile).navigationPlane()
                : tile instanceof TileEntityAnimatedScreenSelector
                && tile.func_145838_q().getClass() == BlockAnimatedScreenSelector.class
                ? ScreenChipGroups.group((TileEntityAnimatedScreenSelector)tile)
                : tile.func_145831_w().func_180495_p(tile.func_174877_v());
        // The glass codes are boxed Integers from 0 to 9, inside the Integer cache, so equal codes
        // are the same object and `==` works here.
        if (e.canvas != null && e.shape == shape) return;
        NavigationCanvas canvas = NavigationViewport.canvas(tile, slot);
        boolean resized = e.canvas == null
                || e.canvas.width != canvas.width
                || e.canvas.height != canvas.height;
        e.shape = shape;
        e.canvas = canvas;
        e.geometry = null;
        if (resized) {
            e.requested = 0L;
            e.revision = 0;
            e.pending = true;
            e.due = 0L;
        }
    }

    /**
     * Encodes the glass variant as one small number: programmable glass gives 0 or 1 by frame. A
     * selector gives 2 plus 1 if framed, 2 if full-width diagonal and 4 if half-height, so framed
     * and half-height gives 7, and the codes never collide.
     */
    private static Integer glassShape(TileEntity tile) {
        if (tile instanceof TileEntityProgrammableGlass) {
            return ((TileEntityProgrammableGlass)tile).isFramed()?1:0;
        }
        TileEntityAnimatedScreenSelector slope = (TileEntityAnimatedScreenSelector)tile;
        return 2 + (slope.isGlassFramed() ? 1 : 0)
                + (slope.isDiagonalFullWidth() ? 2 : 0)
                + (slope.isDiagonalHalfHeight() ? 4 : 0);
    }

    /**
     * Runs at the end of the client tick. The visual clock is sampled even while paused, with the
     * pause flag passed in, but polling is skipped without a world or player or during pause.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        checkWorld();
        Minecraft mc = Minecraft.func_71410_x();
        visualTicks = CLOCK.sample(System.nanoTime(), mc.func_147113_T());
        if (world == null || mc.field_71439_g == null || mc.func_147113_T()) return;
        long now = Minecraft.func_71386_F();
        ticking = true;
        try {
            tick(IMAGES, now);
            Iterator<Map.Entry<EntityGroundVehicle, Map<BlockPos, Entry>>> it =
                    CARRIED_IMAGES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<EntityGroundVehicle, Map<BlockPos, Entry>> group = it.next();
                EntityGroundVehicle craft = group.getKey();
                // A vehicle group is dropped when the vehicle is no longer live or the world's
                // entity with that id is another object. Its textures are released first.
                if (!NavigationVehicle.live(craft)
                        || mc.field_71441_e.func_73045_a(craft.func_145782_y()) != craft) {
                    for (Entry e : group.getValue().values()) e.delete();
                    it.remove();
                    continue;
                }
                tick(group.getValue(), now);
            }
        } finally {
            ticking = false;
            if (trimPending) {
                trimPending = false;
                trim();
            }
        }
    }

    /**
     * For each entry, in order: drop it if it has become stale; skip it while it cannot be shown
     * to this player; apply a queued image once motion settles; then send at most one request if
     * its timers allow.
     */
    private static void tick(Map<BlockPos, Entry> images, long now) {
        Minecraft mc = Minecraft.func_71410_x();
        Iterator<Entry> it = images.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            boolean carried = NavigationVehicle.carried(e.tile);
            if (carried) {
                // A carried screen's tile may be recreated; if a new owning tile at that position
                // cannot be rebound, the entry is dropped.
                TileEntity current = e.tile.func_145831_w().func_175625_s(e.tile.func_174877_v());
                if (current != null && NavigationService.owner(current) == current && current != e.tile
                        && !e.rebind(current)) {
                    e.delete();
                    it.remove();
                    continue;
                }
            }
            if (e.tile.func_145837_r() || NavigationService.owner(e.tile) != e.tile) {
                e.delete();
                it.remove();
                continue;
            }
            refresh(e);
            World context = e.tile.func_145831_w();
            // These checks skip the entry without removing it: unloaded chunk, a different tile at
            // the position, slot not selected, or player not allowed to use it. It resumes when
            // they pass.
            if (!context.func_175668_a(e.tile.func_174877_v(), false)
                    || context.func_175625_s(e.tile.func_174877_v()) != e.tile
                    || !NavigationService.selected(e.tile, e.slot)
                    || !NavigationService.usable(mc.field_71439_g, e.tile)) continue;
            if (e.queued != null && !e.motion.settling(visualTicks)) {
                MessageNavigationImage queued = e.queued;
                e.queued = null;
                apply(e, queued);
            }
            // Requests go out when an interaction request is due, when an answered entry's refresh
            // interval has passed (750 for carried screens, 2000 otherwise), or when a request has
            // gone unanswered for more than 12000 as a retry.
            long interval = carried ? 750L : 2000L;
            boolean request = e.pending && now >= e.due
                    || !e.waiting && now - e.requested > interval
                    || e.waiting && now - e.requested > 12000L;
            // The global 150 gap means other eligible entries wait for later ticks instead of all
            // sending at once.
            if (!request || now < nextRequest) continue;
            nextRequest = now + 150L;
            e.serial = ++sequence;
            e.requested = now;
            e.pending = false;
            e.waiting = true;
            // Width-to-height ratio in sixteenths, clamped to 8..64. A 128 by 96 canvas gives
            // round(21.33) = 21, and a 400 by 40 canvas gives 160, clamped to 64.
            int aspect = Math.max(8, Math.min(64,
                    (int)Math.round(e.canvas.width * 16.0 / e.canvas.height)));
            if (carried) {
                PacketHandler.INSTANCE.sendToServer(
                        new MessageVehicleNavigationRequest(
                                NavigationVehicle.craft(context),
                                e.tile.func_174877_v(),
                                e.slot,
                                e.serial,
                                aspect,
                                e.revision));
            } else {
                PacketHandler.INSTANCE.sendToServer(
                        new MessageNavigationRequest(
                                e.tile.func_174877_v(),
                                e.slot,
                                e.serial,
                                aspect,
                                e.revision));
            }
        }
    }

    /**
     * Looks up or creates the entry, which may refresh its canvas, then selects its map texture
     * resource and resets the colour to opaque white.
     */
    public static void bind(TileEntity raw, int slot, double ignoredAspect) {
        Entry e = entry(raw, slot);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(e.resource);
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
    }

    /**
     * Action 0 does not move the view; it only marks a refresh as due.
     */
    public static void changed(BlockPos pos) {
        changed(pos, 0);
    }

    /**
     * Looks only in the fixed cache; carried screens need the tile overload below.
     */
    public static void changed(BlockPos pos, int action) {
        change(IMAGES.get(pos), action);
    }

    public static void changed(TileEntity raw, int action) {
        TileEntity tile = NavigationService.owner(raw);
        if (tile == null) return;
        change(images(tile).get(tile.func_174877_v()), action);
    }

    /**
     * Applies a control action. 1 to 4 pan, 5 and 6 change zoom, 8 recentres, 7 and 0 move
     * nothing. Every action then bumps the serial so in-flight replies are ignored, and schedules
     * a request 100 later.
     */
    private static void change(Entry e, int action) {
        // While following a vehicle, pans are ignored on every screen except tables, which matches
        // the greyed buttons in `updateUI`.
        if (e == null
                || e.vehicleFollow && !(e.tile instanceof TileEntityNavigationTable)
                && action >= 1 && action <= 4) return;
        // Snaps the motion to the vehicle's current centre at the current scale, so any following
        // move starts from where the view is drawn.
        if (e.vehicleFollow && e.data != null) {
            Vec3d center = NavigationVehicle.center(NavigationVehicle.craft(
                    e.tile.func_145831_w()));
            e.motion.snap(center.field_72450_a, center.field_72449_c,
                    e.motion.scale(visualTicks));
        }
        // On carried screens a pan (only reachable on tables here) ends vehicle-follow, and action
        // 8 turns it on when the vehicle has an observer.
        if (NavigationVehicle.carried(e.tile)) {
            if (action >= 1 && action <= 4) e.vehicleFollow = false;
            if (action == 8 && NavigationVehicle.hasObserver(NavigationVehicle.craft(
                    e.tile.func_145831_w()))) e.vehicleFollow = true;
        }
        // Targets are taken from the running motion if one is active, so repeated presses stack
        // instead of restarting from the last image.
        if (e.data != null && action > 0 && action != 7) {
            double x = e.motion.active ? e.motion.targetX : e.data.x;
            double z = e.motion.active ? e.motion.targetZ : e.data.z;
            int zoom = e.motion.active ? e.targetZoom : e.data.zoom;
            NavigationCanvas c = e.canvas;
            // A pan step is a quarter of the visible span. With width 128 and scale 2 per pixel,
            // horizontal = round(128 × 2 / 4) = 64 world units.
            int horizontal = Math.max(1, (int)Math.round(c.width * c.scale(
                    zoom) / 4.0));
            int vertical = Math.max(1, (int)Math.round((c.mapBottom - c.mapTop)
                    * c.scale(zoom) / 4.0));
            switch (action) {
            case 1:
                x -= horizontal;
                break;
            case 2:
                x += horizontal;
                break;
            case 3:
                z -= vertical;
                break;
            case 4:
                z += vertical;
                break;
            case 5:
                zoom = Math.max(0, zoom - 1);
                break;
            case 6:
                zoom = Math.min(NavigationMap.SPANS.length - 1, zoom + 1);
                break;
            // Recentre order: the vehicle when following, the data's marker if present, else the
            // player's rounded position.
            case 8:
                if (e.vehicleFollow) {
                    Vec3d center = NavigationVehicle.center(NavigationVehicle
                            .craft(e.tile.func_145831_w()));
                    x = center.field_72450_a;
                    z = center.field_72449_c;
                } else if (e.data.marker) {
                    x = e.data.chipX;
                    z = e.data.chipZ;
                } else if (Minecraft.func_71410_x().field_71439_g != null) {
                    x = Math.round(Minecraft.func_71410_x().field_71439_g.field_70165_t);
                    z = Math.round(Minecraft.func_71410_x().field_71439_g.field_70161_v);
                }
                break;
            default:
                break;
            }
            e.targetZoom = zoom;
            // Targets are rounded and passed through `NavigationMap.bound` before the motion
            // starts toward them.
            e.motion.move(NavigationMap.bound(Math.round(x)), NavigationMap.bound(
                    Math.round(z)), c.scale(zoom), visualTicks);
        }
        // Restarts the loading pulse phase and updates `visualTicks` at once, so this frame's draw
        // uses the same clock value.
        e.loadingStarted = CLOCK.sample(System.nanoTime(), Minecraft.func_71410_x()
                .func_147113_T());
        visualTicks = e.loadingStarted;
        e.interactionPending = true;
        // Any held response belongs to the old view, so it is dropped.
        e.queued = null;
        e.serial = ++sequence;
        e.waiting = true;
        e.pending = true;
        e.due = Minecraft.func_71386_F() + 100L;
    }

    /**
     * True once a fixed screen at that position has applied at least one response; carried screens
     * are not looked up.
     */
    static boolean ready(BlockPos pos) {
        Entry e = IMAGES.get(pos);
        return e != null && e.received > 0L;
    }

    /**
     * Accepts a fixed-screen image only if its chunk is loaded and the tile there is still the
     * entry's tile.
     */
    public static void receive(MessageNavigationImage packet) {
        checkWorld();
        Entry e = IMAGES.get(packet.pos);
        if (e == null || world == null || !world.func_175668_a(packet.pos, false)
                || world.func_175625_s(packet.pos) != e.tile) return;
        receive(e, packet);
    }

    /**
     * The entity must be a ground vehicle whose unique id matches the packet token. The screen
     * must be cached for it, still selected in the vehicle's view, and waiting for this serial.
     */
    public static void receive(MessageVehicleNavigationImage packet) {
        checkWorld();
        if (world == null) return;
        Entity raw = world.func_73045_a(packet.entity);
        if (!(raw instanceof EntityGroundVehicle)
                || !raw.func_110124_au().equals(packet.token)) return;
        EntityGroundVehicle craft = (EntityGroundVehicle)raw;
        Map<BlockPos, Entry> group = CARRIED_IMAGES.get(craft);
        Entry e = group == null ? null : group.get(packet.image.pos);
        if (e == null
                || !NavigationVehicle.live(craft)
                || !NavigationService.selected(craft.view.func_175625_s(packet.image.pos),
                        packet.image.slot)
                || e.serial != packet.image.serial) return;
        // Follow and missing flags are taken from the packet. If they changed but the nested
        // `receive` did not rebuild the UI (the upload counter is unchanged), the UI is rebuilt
        // here so the greyed buttons and prompt follow.
        boolean changed = e.vehicleFollow != packet.follow
                || e.vehicleMissing != packet.missing;
        e.vehicleFollow = packet.follow;
        e.vehicleMissing = packet.missing;
        long uploads = uiUploads;
        receive(e, packet.image);
        if (changed && uploads == uiUploads) updateUI(e);
    }

    private static void receive(Entry e, MessageNavigationImage packet) {
        // Replies to older requests or another slot are dropped.
        if (e.serial != packet.serial || e.slot != packet.slot) return;
        // A full image made for a different canvas size is discarded and a new request is
        // scheduled 250 later.
        if (packet.revision > 0 && (packet.canvasWidth != e.canvas.width
                || packet.canvasHeight != e.canvas.height)) {
            e.pending = true;
            e.due = Minecraft.func_71386_F() + 250L;
            return;
        }
        // While the view is still animating, the reply is held instead of shown. `trim` runs
        // because queued pixels count toward the byte estimate.
        if (e.motion.settling(visualTicks)) {
            e.queued = packet;
            trim();
            return;
        }
        apply(e, packet);
    }

    /**
     * Pixel packets are copied into the map texture, reallocated if the size changed. A packet
     * without pixels is an acknowledgement that is valid only if its revision matches ours;
     * otherwise revision resets to 0 and a full request is due at once.
     */
    private static void apply(Entry e, MessageNavigationImage packet) {
        MessageNavigationImage old = e.data;
        if (packet.pixels != null) {
            if (e.textureWidth != packet.width || e.textureHeight != packet.height) {
                Minecraft.func_71410_x().func_110434_K().func_147645_c(e.resource);
                e.texture = new DynamicTexture(packet.width, packet.height);
                e.textureWidth = packet.width;
                e.textureHeight = packet.height;
                e.resource = Minecraft.func_71410_x().func_110434_K().func_110578_a(
                        "navigation_map",
                        e.texture);
            }
            int[] pixels = e.texture.func_110565_c();
            // Copies `packet.pixels.length` values, which relies on the array holding width ×
            // height pixels.
            System.arraycopy(packet.pixels, 0, pixels, 0, packet.pixels.length);
            // On glass, pixels equal to the map background colour become fully transparent so the
            // glass shows through.
            if (e.glass) {
                for (int i = 0; i < pixels.length; i++)
                    if (pixels[i] == 0xFF121D29) pixels[i] = 0;
            }
            e.texture.func_110564_a();
            mapUploads++;
        } else {
            if (e.revision != packet.revision) {
                e.revision = 0;
                e.pending = true;
                e.due = 0L;
                return;
            }
            acknowledgements++;
        }
        e.waiting = false;
        e.pending = false;
        e.interactionPending = false;
        e.received = Minecraft.func_71386_F();
        e.revision = packet.revision;
        e.data = packet;
        // The motion snaps to the image centre and scale, so the view matches the picture just
        // uploaded.
        e.motion.snap(packet.x, packet.z, e.canvas.scale(packet.zoom));
        e.targetZoom = packet.zoom;
        // The control texture is rebuilt only when a value it displays changed, or on the first
        // response.
        if (old == null
                || old.x != packet.x
                || old.z != packet.z
                || old.zoom != packet.zoom
                || old.hasChip != packet.hasChip
                || old.noSignal != packet.noSignal
                || old.write != packet.write
                || old.unlinked != packet.unlinked
                || old.noPower != packet.noPower) updateUI(e);
        trim();
    }

    /**
     * Paints the 384 by 128 control atlas that `draw` samples: status text in rows 0 to 20, eight
     * 24-pixel buttons in rows 24 to 48, and a centred prompt from row 64 down.
     */
    private static void updateUI(Entry e) {
        BufferedImage image = new BufferedImage(384, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setFont(new Font("Monospaced", Font.PLAIN, 11));
            g.setColor(new Color(0xCCE7EE));
            String point = e.data == null ? "ACQUIRING TERRAIN"
                    : e.data.noPower ? "NO POWER"
                    : e.data.noSignal || e.vehicleMissing ? "NO SIGNAL"
                    : "X " + e.data.x + " Z " + e.data.z + " N^";
            if (e.data != null && e.data.write)
                point = NavigationOverlay.zoomLabel(e.data.zoom) + "  " + point;
            g.drawString(point, 3, 14);
            for (int i = 0; i < 8; i++) {
                int x = i * 24;
                g.setColor(new Color(0x304958));
                g.fillRect(x + 1, 25, 22, 22);
                // SET (button 7) is greyed without a chip, and the four pan buttons are greyed
                // while following a vehicle on a non-table screen.
                g.setColor(i == 7 && (e.data == null || !e.data.hasChip)
                        || e.vehicleFollow && !(e.tile instanceof
                        TileEntityNavigationTable) && i < 4 ? new Color(0x71818A) : Color.WHITE);
                if (i == 6) {
                    g.drawOval(x + 7, 31, 10, 10);
                    g.drawLine(x + 12, 28, x + 12, 34);
                    g.drawLine(x + 12, 38, x + 12, 44);
                    g.drawLine(x + 4, 36, x + 10, 36);
                    g.drawLine(x + 14, 36, x + 20, 36);
                } else {
                    g.drawString(LABELS[i], x + (24 - g.getFontMetrics().stringWidth(LABELS[i]))
                            / 2, 40);
                }
            }
            // Prompt font is a third of the map height less margins, clamped to 10..14. A map 70
            // high gives 66 / 3 − 4 = 18, clamped to 14; one 40 high gives 12 − 4 = 8, raised to
            // 10.
            int font = Math.min(14, Math.max(10, (e.canvas.mapBottom - e.canvas.mapTop
                    - 4) / 3 - 4));
            int lineHeight = font + 4;
            String[] prompt = e.data != null && e.data.noPower ? ObserverPower
                    .noPowerHaiku()
                    : e.vehicleMissing ? new String[] {
                "No scans reach this ship",
                "Fit a Dish or Array here",
                "Then the maps will wake"
            } : e.data != null && e.data.unlinked ? new String[] {
                "Seek a Survey Dish",
                "Or a Sentinel Array",
                "Set redstone channels"
            } : new String[] {
                "NO SIGNAL"
            };
            g.setFont(new Font("Monospaced", Font.PLAIN, font));
            // Limited by both the atlas width and the canvas width minus an 8-pixel margin, since
            // `draw` shows only that centred band of the prompt.
            int available = Math.min(384, e.canvas.width - 8);
            // Shrink the prompt font until its widest line fits the canvas.
            while (font > 6) {
                int widest = 0;
                for (String line : prompt)
                    widest = Math.max(widest, g.getFontMetrics().stringWidth(line));
                if (widest <= available) break;
                g.setFont(new Font("Monospaced", Font.PLAIN, --font));
            }
            lineHeight = font + 4;
            // `draw` maps exactly this many atlas rows from row 64, so it must match the lines
            // drawn below.
            e.promptHeight = lineHeight * prompt.length;
            g.setColor(new Color(0xCCE7EE));
            for (int i = 0; i < prompt.length; i++)
                g.drawString(prompt[i], (384 - g.getFontMetrics().stringWidth(prompt[i])) / 2,
                        64 + font + i * lineHeight);
        } finally {
            g.dispose();
        }
        if (e.ui == null) {
            e.ui = new DynamicTexture(384, 128);
            e.uiResource = Minecraft.func_71410_x().func_110434_K().func_110578_a(
                    "navigation_controls",
                    e.ui);
        }
        // Copies the painted ARGB pixels straight into the dynamic texture's array before upload.
        image.getRGB(0, 0, 384, 128, e.ui.func_110565_c(), 0, 384);
        e.ui.func_110564_a();
        uiUploads++;
    }

    /**
     * Builds a 384 by 384 image with the packet's pixels stretched into the band from y 20 to 350.
     */
    static BufferedImage image(MessageNavigationImage packet, String status) {
        BufferedImage result = new BufferedImage(384, 384, BufferedImage.TYPE_INT_ARGB);
        BufferedImage map = new BufferedImage(packet.width, packet.height,
                BufferedImage.TYPE_INT_ARGB);
        map.setRGB(0, 0, packet.width, packet.height, packet.pixels, 0, packet.width);
        Graphics2D g = result.createGraphics();
        try {
            g.drawImage(map, 0, 20, 384, 330, null);
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * Tables take their frame from the navigation plane: origin relative to the tile position, a
     * basis scaled by 1/256 per canvas pixel, and V negated so canvas y runs opposite to the
     * plane's V.
     */
    public static void table(TileEntityNavigationTable tile) {
        Entry e = entry(tile, 0);
        NavigationLayout.Screen screen = tile.navigationPlane();
        if (e.geometry != screen) {
            e.geometry = screen;
            e.ox = screen.topLeft.x - tile.func_174877_v().func_177958_n();
            e.oy = screen.topLeft.y - tile.func_174877_v().func_177956_o();
            e.oz = screen.topLeft.z - tile.func_174877_v().func_177952_p();
            e.ux = screen.basisU.x / 256.0;
            e.uy = screen.basisU.y / 256.0;
            e.uz = screen.basisU.z / 256.0;
            e.vx = -screen.basisV.x / 256.0;
            e.vy = -screen.basisV.y / 256.0;
            e.vz = -screen.basisV.z / 256.0;
            e.nx = screen.normal.x;
            e.ny = screen.normal.y;
            e.nz = screen.normal.z;
        }
        draw(e);
    }

    /**
     * Only a chip group's owner draws, covering the whole group. The origin moves from the owner's
     * top-right corner by 16 per extra column and row. With 3 columns that is topRight.x + 32.
     */
    static void display(TileEntityAnimatedScreenSelector tile, int slot) {
        ScreenChipGroups.Group group = tile.func_145838_q().getClass()
                == BlockAnimatedScreenSelector.class ? ScreenChipGroups.group(tile) : null;
        Entry e = entry(tile, slot);
        ScreenSurface.Quad surface = RedstoneScreenInteractions.surface(tile
                .func_145831_w().func_180495_p(tile.func_174877_v()), tile, slot);
        GlStateManager.func_179094_E();
        try {
            // Returning inside the try still pops the matrix pushed above.
            if (group != null && tile != group.owner) return;
            int cols = group == null ? 1 : group.columns;
            int rows = group == null ? 1 : group.rows;
            e.ox = surface.topRight.x + 16 * (cols - 1);
            e.oy = surface.topRight.y + 16 * (rows - 1);
            e.oz = surface.topRight.z;
            // A fixed step of 1/16 per canvas pixel, running toward −x; vertical steps spread the
            // surface height, extended by the extra rows, over the canvas height.
            e.ux = -1.0 / 16.0;
            e.uy = 0;
            e.uz = 0;
            e.vx = 0;
            e.vy = (surface.bottomRight.y - surface.topRight.y - 16 * (rows - 1)) /
                    e.canvas.height;
            e.vz = (surface.bottomRight.z - surface.topRight.z) / e.canvas.height;
            e.nx = 0;
            e.ny = surface.ny;
            e.nz = surface.nz;
            draw(e);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Glass spans one surface. u runs from the top-right to the top-left corner over the canvas
     * width, and `opacity` scales every vertex alpha.
     */
    static void glass(TileEntity tile, ScreenSurface.Quad surface, float opacity) {
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        GlStateManager.func_179098_w();
        Entry e = entry(tile, 0);
        e.ox = surface.topRight.x;
        e.oy = surface.topRight.y;
        e.oz = surface.topRight.z;
        e.ux = (surface.topLeft.x - surface.topRight.x) / e.canvas.width;
        e.uy = 0;
        e.uz = 0;
        e.vx = 0;
        e.vy = (surface.bottomRight.y - surface.topRight.y) / e.canvas.height;
        e.vz = (surface.bottomRight.z - surface.topRight.z) / e.canvas.height;
        e.nx = 0;
        e.ny = surface.ny;
        e.nz = surface.nz;
        e.opacity = opacity;
        draw(e);
    }

    /**
     * Draws four layers, each in one batch: background, map image, control atlas, then solid
     * overlays. Polygon offset and the per-layer normal nudges in `tex` and `point` keep each
     * layer above the one before.
     */
    private static void draw(Entry e) {
        NavigationCanvas c = e.canvas;
        Minecraft mc = Minecraft.func_71410_x();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, 0.01F);
            GlStateManager.func_179147_l();
            GlStateManager.func_187428_a(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO);
            GL11.glEnable(0x8037);
            GL11.glPolygonOffset(-1F, -4F);
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240F, 240F);
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            b.func_178969_c(0, 0, 0);
            // Shows the loading pulse while an interaction or request is outstanding, a reply is
            // queued, or no image exists.
            boolean loading = e.interactionPending || e.pending || e.queued != null
                    || e.data == null;
            double viewX = e.data == null ? 0 : e.motion.x(visualTicks);
            double viewZ = e.data == null ? 0 : e.motion.z(visualTicks);
            double scale = e.data == null ? c.scale(4) : e.motion.scale(visualTicks);
            // Follows the vehicle between ticks: the view is the vehicle centre shifted by the
            // previous-tick offset scaled by 1 − partial. If the view drifts more than a tenth of
            // a canvas pixel from the image centre, the pulse shows.
            if (e.vehicleFollow) {
                Vec3d center = NavigationVehicle.center(NavigationVehicle.craft(
                        e.tile.func_145831_w()));
                double partial = mc.func_184121_ak();
                EntityGroundVehicle craft = NavigationVehicle.craft(e.tile.func_145831_w());
                viewX = center.field_72450_a + (craft.field_70142_S - craft.field_70165_t)
                        * (1 - partial);
                viewZ = center.field_72449_c + (craft.field_70136_U - craft.field_70161_v)
                        * (1 - partial);
                if (e.data != null && (Math.abs(viewX - e.data.x) > scale * 0.1
                        || Math.abs(viewZ - e.data.z) > scale * 0.1)) loading = true;
            }
            GlStateManager.func_179132_a(false);
            // The opaque background, and depth writes, happen only at full opacity, so translucent
            // glass keeps what lies behind it.
            if (e.opacity == 1F) {
                beginSolid(b, e);
                rect(b, e, 0, loading ? 0 : c.mapTop, c.width, loading ? c.height : c.mapBottom,
                        loading ? NavigationMotion.pulse(visualTicks - e.loadingStarted + 20)
                                : 0xFF121D29);
                Tessellator.func_178181_a().func_78381_a();
                GlStateManager.func_179132_a(true);
            }
            GlStateManager.func_179098_w();
            mc.func_110434_K().func_110577_a(e.resource);
            b.func_181668_a(7, e.glass ? BlockSurfaceFormat.get() : DefaultVertexFormats
                    .field_181707_g);
            if (e.data != null) {
                // Places the last image relative to the animated view. With data scale 2 and
                // current scale 4 the ratio is 0.5, and an image centre 40 units right of the view
                // sits 10 pixels right of the canvas centre.
                double ratio = c.scale(e.data.zoom) / scale;
                double w = e.data.canvasWidth * ratio;
                // Height covers only the map band the server image held: its canvas height minus
                // the non-map rows, at least 1.
                double h = Math.max(1, e.data.canvasHeight - (c.height - (c.mapBottom
                        - c.mapTop))) * ratio;
                double left = c.width / 2.0 + (e.data.x - viewX) / scale - w / 2.0;
                double top = (c.mapTop + c.mapBottom) / 2.0 + (e.data.z - viewZ) / scale - h
                        / 2.0;
                // Clipped to the map band; the texture coordinates shrink in step so the visible
                // part is not stretched.
                double x = Math.max(0, left);
                double y = Math.max(c.mapTop, top);
                double X = Math.min(c.width, left + w);
                double Y = Math.min(c.mapBottom, top + h);
                if (X > x && Y > y)
                    quad(b, e, x, y, X, Y, (x - left) / w, (y - top) / h, (X - left) / w, (Y - top)
                            / h);
            }
            Tessellator.func_178181_a().func_78381_a();
            GlStateManager.func_179132_a(false);
            GL11.glPolygonOffset(-2F, -8F);
            mc.func_110434_K().func_110577_a(e.uiResource);
            b.func_181668_a(7, e.glass ? BlockSurfaceFormat.get() : DefaultVertexFormats
                    .field_181707_g);
            // The header strip is cut to the canvas width minus 20 and to the atlas width.
            double header = Math.min(c.width - 20, 384);
            uiQuad(b, e, 0, 0, header, 20, 0, 0, header / 384.0, 20 / 128.0);
            for (int i = 0; i < c.count; i++) {
                int x = c.buttonX(i), y = c.buttonY(i);
                uiQuad(b, e, x, y, x + 24, y + 24, i * 24.0 / 384.0, 24 / 128.0, (i + 1) * 24.0
                        / 384.0, 48 / 128.0);
            }
            // The prompt band is shown only for no-signal, no-power or missing-vehicle states,
            // centred in the map band.
            if (e.data != null && (e.data.noSignal || e.data.noPower || e.vehicleMissing)) {
                double width = Math.min(c.width - 8, 384);
                double left = (c.width - width) / 2.0;
                double top = (c.mapTop + c.mapBottom - e.promptHeight) / 2.0;
                double u = (384.0 - width) / 2.0 / 384.0;
                uiQuad(b, e, left, top, left + width, top + e.promptHeight, u, 64 / 128.0,
                        u + width / 384.0, (64 + e.promptHeight) / 128.0);
            }
            Tessellator.func_178181_a().func_78381_a();
            GL11.glPolygonOffset(-1F, -4F);
            // Depth writes follow opacity for the overlay layer.
            GlStateManager.func_179132_a(e.opacity == 1F);
            beginSolid(b, e);
            MessageNavigationImage data = e.data;
            if (data != null && !data.noSignal && !e.vehicleMissing) {
                double cx = c.width / 2.0, cy = (c.mapTop + c.mapBottom) / 2.0;
                // Crosshair lines stop 5 pixels from the centre, leaving room for the ring of
                // radius 5.
                if (data.hasChip || e.vehicleFollow) {
                    rect(b, e, 0, cy - 0.6, cx - 5, cy + 0.6, 0xE8FFFFFF);
                    rect(b, e, cx + 5, cy - 0.6, c.width, cy + 0.6, 0xE8FFFFFF);
                    rect(b, e, cx - 0.6, c.mapTop, cx + 0.6, cy - 5, 0xE8FFFFFF);
                    rect(b, e, cx - 0.6, cy + 5, cx + 0.6, c.mapBottom, 0xE8FFFFFF);
                    ring(b, e, cx, cy, 5, 0xE8FFFFFF);
                }
                if (data.write) {
                    data.overlay.drawCircles(c, viewX, viewZ, scale, (x, y, endX, endY, color) ->
                            circleSegment(b, e, x, y, endX, endY, color));
                    data.overlay.drawRadar(c, viewX, viewZ, scale, mc.field_71441_e.func_82737_E(),
                            (x, y, endX, endY, color) -> circleSegment(b, e, x, y, endX, endY,
                                    color), (x, y, endX, endY, color) -> circleSegment(b, e, x, y,
                                            endX, endY, color));
                    // `players` holds x, z pairs; dots within 3 pixels of the map band edge are
                    // skipped.
                    for (int i = 0; i < data.overlay.players.length; i += 2) {
                        double px = cx + (data.overlay.players[i] - viewX) / scale,
                                py = cy + (data.overlay.players[i + 1] - viewZ) / scale;
                        if (px < 3 || px > c.width - 3 || py < c.mapTop + 3 || py > c.mapBottom - 3)
                            continue;
                        rect(b, e, px - 2.5, py - 2.5, px + 2.5, py + 2.5, 0xFFFCADFF);
                    }
                }
                if (data.marker) {
                    double x = c.width / 2.0 + (data.chipX - viewX) / scale,
                            y = cy + (data.chipZ - viewZ) / scale;
                    if (x >= 5 && x < c.width - 5 && y >= c.mapTop + 5 && y < c.mapBottom - 5)
                        ring(b, e, x, y, 5, 0xFFFFDF46);
                }
                if (mc.field_71439_g != null) {
                    // The player's arrow direction comes from yaw: dx = −sin, dy = cos.
                    double x = c.width / 2.0 + (mc.field_71439_g.field_70165_t - viewX) / scale,
                            y = cy + (mc.field_71439_g.field_70161_v - viewZ) / scale,
                            direction = Math.toRadians(mc.field_71439_g.field_70177_z);
                    double dx = -Math.sin(direction), dy = Math.cos(direction);
                    // Off-map players are clamped to the edge, pointing towards them.
                    if (x < 7 || x > c.width - 7 || y < c.mapTop + 7 || y > c.mapBottom - 7) {
                        double ax = x - c.width / 2.0, ay = y - cy, len = Math.hypot(ax, ay);
                        dx = ax / Math.max(1, len);
                        dy = ay / Math.max(1, len);
                        x = Math.max(7, Math.min(c.width - 7, x));
                        y = Math.max(c.mapTop + 7, Math.min(c.mapBottom - 7, y));
                    }
                    // Four points form the arrow: a tip 7 ahead, wings 4 back and 4 to each side,
                    // and a notch 2 back.
                    point(b, e, x + dx * 7, y + dy * 7, 0xFF5EF1FF);
                    point(b, e, x - dx * 4 - dy * 4, y - dy * 4 + dx * 4, 0xFF5EF1FF);
                    point(b, e, x - dx * 2, y - dy * 2, 0xFF5EF1FF);
                    point(b, e, x - dx * 4 + dy * 4, y - dy * 4 - dx * 4, 0xFF5EF1FF);
                }
            }
            Tessellator.func_178181_a().func_78381_a();
            GlStateManager.func_179098_w();
        }
    }

    /**
     * Emits the corners in order top-left, bottom-left, bottom-right, top-right at the map layer.
     */
    private static void quad(
            BufferBuilder b,
            Entry e,
            double x,
            double y,
            double X,
            double Y,
            double u,
            double v,
            double U,
            double V) {
        tex(b, e, x, y, u, v);
        tex(b, e, x, Y, u, V);
        tex(b, e, X, Y, U, V);
        tex(b, e, X, y, U, v);
    }

    /**
     * Same winding at layer 0.008, above the solid overlays at 0.0045 and the map at 0.004.
     */
    private static void uiQuad(
            BufferBuilder b,
            Entry e,
            double x,
            double y,
            double X,
            double Y,
            double u,
            double v,
            double U,
            double V) {
        tex(b, e, x, y, u, v, 0.008);
        tex(b, e, x, Y, u, V, 0.008);
        tex(b, e, X, Y, U, V, 0.008);
        tex(b, e, X, y, U, v, 0.008);
    }

    private static void tex(BufferBuilder b, Entry e, double x, double y, double u, double v) {
        tex(b, e, x, y, u, v, 0.004);
    }

    /**
     * Vertex elements must follow the format chosen before the batch: glass adds colour with
     * opacity, a fixed lightmap and the normal.
     */
    private static void tex(
            BufferBuilder b,
            Entry e,
            double x,
            double y,
            double u,
            double v,
            double layer) {
        b.func_181662_b(
                e.ox + e.ux * x + e.vx * y + e.nx * layer,
                e.oy + e.uy * x + e.vy * y + e.ny * layer,
                e.oz + e.uz * x + e.vz * y + e.nz * layer);
        if (e.glass) {
            b.func_181666_a(1, 1, 1, e.opacity);
        }
        b.func_187315_a(u, v);
        if (e.glass) b.func_187314_a(240, 240).func_181663_c((float)e.nx, (float)e.ny, (float)e.nz);
        b.func_181675_d();
    }

    /**
     * Draws a segment as a quad 1.7 wide, 0.85 each side. From (0,0) to (10,0), half = 0.085 and
     * the corners sit at y ±0.85.
     */
    private static void circleSegment(
            BufferBuilder b,
            Entry e,
            double x,
            double y,
            double endX,
            double endY,
            int color) {
        double dx = endX - x, dy = endY - y, half = 0.85 / Math.hypot(dx, dy);
        double nx = dy * half, ny = -dx * half;
        point(b, e, x + nx, y + ny, color);
        point(b, e, x - nx, y - ny, color);
        point(b, e, endX - nx, endY - ny, color);
        point(b, e, endX + nx, endY + ny, color);
    }

    /**
     * Solid shapes sample a white texture, so the vertex colour alone decides their colour.
     */
    private static void beginSolid(BufferBuilder b, Entry e) {
        Minecraft.func_71410_x().func_110434_K().func_110577_a(RenderIdentifierCache.white());
        b.func_181668_a(7, e.glass ? BlockSurfaceFormat.get() : DefaultVertexFormats
                .field_181709_i);
    }

    /**
     * Glass multiplies alpha by opacity: alpha 0xE8 (232) at opacity 0.5 becomes 116. The two
     * branches emit texture and colour in different orders to match their vertex formats.
     */
    private static void point(BufferBuilder b, Entry e, double x, double y, int argb) {
        b.func_181662_b(e.ox + e.ux * x + e.vx * y + e.nx * 0.0045, e.oy + e.uy * x + e.vy * y
                + e.ny * 0.0045, e.oz + e.uz * x + e.vz * y + e.nz * 0.0045);
        if (e.glass) {
            b.func_181669_b(
                    (argb >> 16) & 255,
                    (argb >> 8) & 255,
                    argb & 255,
                    Math.round((argb >>> 24) * e.opacity));
            b.func_187315_a(0.5, 0.5)
                    .func_187314_a(240, 240)
                    .func_181663_c((float)e.nx, (float)e.ny, (float)e.nz);
        } else {
            b.func_187315_a(0.5, 0.5)
                    .func_181669_b((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >>> 24);
        }
        b.func_181675_d();
    }

    private static void rect(
            BufferBuilder b,
            Entry e,
            double x,
            double y,
            double X,
            double Y,
            int argb) {
        point(b, e, x, y, argb);
        point(b, e, x, Y, argb);
        point(b, e, X, Y, argb);
        point(b, e, X, y, argb);
    }

    /**
     * Four bars one pixel wide form a square outline of side 2r; r = 5 gives a 10 by 10 box.
     */
    private static void ring(BufferBuilder b, Entry e, double x, double y, double r, int color) {
        rect(b, e, x - r, y - r, x + r, y - r + 1, color);
        rect(b, e, x - r, y + r - 1, x + r, y + r, color);
        rect(b, e, x - r, y - r, x - r + 1, y + r, color);
        rect(b, e, x + r - 1, y - r, x + r, y + r, color);
    }
}
