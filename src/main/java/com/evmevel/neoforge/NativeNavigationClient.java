/*
 * Keeps a client-side cache of navigation map images sent by the server, keyed by craft id, block
 * position and slot, and draws each map onto a canvas. Drawing a map finds or creates its State,
 * applies a queued image once motion has settled, and sends a NativeNavigationPayload request at
 * most every 20 ticks. Replies come back through receive, which drops any reply whose serial is
 * not the latest and retargets the NavigationMotion. Button presses go through action, which pans
 * or zooms the target and makes the next tick's draw send a request. The tick handler evicts
 * states unseen for 200 ticks, trim caps total texture memory and state count, and clear runs on
 * level change, logout and resource reload; install must run at client setup to connect the hooks.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationMap;
import com.evmevel.navigation.NavigationMotion;
import com.evmevel.navigation.NavigationOverlay;
import com.evmevel.navigation.ObserverPower;
import com.evmevel.neoforge.glass.NativeGlassNavigation;
import com.evmevel.neoforge.navigation.NativeNavigationImage;
import com.evmevel.neoforge.navigation.NativeNavigationPayload;
import com.evmevel.neoforge.navigation.NativeNavigationTableClient;
import com.evmevel.neoforge.navigation.NativeNavigationTableEntity;
import com.evmevel.neoforge.navigation.NativeNavigationTableHooks;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeNavigationClient {
    /**
     * Identifies one map view; the table, block-position and glass paths pass craftId 0 when no
     * craft is involved, so their views never collide with a craft's view.
     */
    private record Key(int craftId, net.minecraft.core.BlockPos pos, int slot) {
    }

    /**
     * Subclassing RenderType exposes its protected shard constants, such as
     * TRANSLUCENT_TRANSPARENCY, NO_CULL and VIEW_OFFSET_Z_LAYERING, which mapLayer uses.
     */
    private static final class Types extends net.minecraft.client.renderer.RenderType {
        private Types() {
            super("evmevel_navigation_ui", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 1536, false, false, () -> {}, () -> {});
        }

        /**
         * UI writes colour but not depth and adds view-offset layering, so stacked foreground
         * shapes at small depth steps do not hide one another; BACKGROUND also writes depth.
         */
        static final RenderType UI = mapLayer(false);
        static final RenderType BACKGROUND = mapLayer(true);

        /**
         * Both layers sample a plain white texture with the position-texture-colour shader, so the
         * vertex colour alone decides each pixel.
         */
        private static RenderType mapLayer(boolean textured) {
            RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ResourceLocation.withDefaultNamespace("textures/misc/white.png"), false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(textured ? COLOR_DEPTH_WRITE : COLOR_WRITE)
                    .setOutputState(MAIN_TARGET);
            if (!textured) {
                state.setLayeringState(VIEW_OFFSET_Z_LAYERING);
            }
            return RenderType.create(textured ? "evmevel_navigation_base" : "evmevel_navigation_ui",
                    DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                    state.createCompositeState(false));
        }
    }

    private static VertexConsumer foreground(MultiBufferSource buffers) {
        return buffers.getBuffer(Types.UI);
    }

    /**
     * Per-view mutable data. request holds the tick of the last request, and its start value of
     * -100 lets the first draw request at once. lastSeen is the tick of the last draw and drives
     * eviction. queued holds a received image until the motion settles, and then it becomes image.
     * action is a pending button code that is sent with the next request and then reset.
     */
    private static final class State {
        /**
         * Incremented on each request; receive accepts only a reply carrying the current value, so
         * replies to older requests are dropped.
         */
        int serial;
        /**
         * Revision of the last applied image, echoed back to the server in every request.
         */
        int revision;
        long request = -100L;
        long lastSeen;
        NativeNavigationImage image;
        NativeNavigationImage queued;
        DynamicTexture texture;
        ResourceLocation id;
        final NavigationMotion motion = new NavigationMotion();
        int action;
        boolean waiting;
        boolean loading;
        double loadingStart;
    }

    private static final Map<Key, State> STATES = new HashMap<>();
    private static final com.evmevel.animation.VisualClock CLOCK = new com.evmevel.animation.VisualClock();
    /**
     * Last level seen by state(); compared by identity so that a new level object clears every
     * cached view.
     */
    private static Object world;
    private static long tick;
    private static int textureId;

    /**
     * Samples the shared visual clock from nanoTime and the pause flag; every motion, pulse and
     * settling check in this class uses this time base.
     */
    private static double now() {
        Minecraft m = Minecraft.getInstance();
        return CLOCK.sample(System.nanoTime(), m.isPaused());
    }

    private NativeNavigationClient() {
    }

    /**
     * Replaces static hooks on other classes. Glass maps a null craft to id 0, and table actions
     * use the linked reader's position when there is one, so a table and its reader share one
     * view.
     */
    public static void install() {
        NativeNavigationImage.RECEIVER = NativeNavigationClient::receive;
        NativeGlassNavigation.CLIENT = (craft, pos, code) -> NativeNavigationClient.action(craft == null ? 0 : craft.getId(), pos, 0, code);
        NativeNavigationTableHooks.CLIENT_ACTION =
                (t, code) -> NativeNavigationClient.action(
                        t.reader() == null ? t.getBlockPos() : t.reader().getBlockPos(),
                        0,
                        code);
        NativeNavigationTableClient.MAP = NativeNavigationClient::table;
    }

    /**
     * A changed level clears all views and releases their textures before the new key is made;
     * pos.immutable() keeps a stored key from changing if the caller later mutates a mutable
     * position.
     */
    private static State state(int craftId, net.minecraft.core.BlockPos pos, int slot) {
        Minecraft m = Minecraft.getInstance();
        if (world != m.level) {
            clear();
            world = m.level;
        }
        return STATES.computeIfAbsent(new Key(craftId, pos.immutable(), slot), k -> new State());
    }

    public static void action(net.minecraft.core.BlockPos pos, int slot, int action) {
        action(0, pos, slot, action);
    }

    /**
     * Changes the local target first so the view animates at once, then queues the code for the
     * server. A pan step is a quarter of the visible map in world units: width 128 at scale 2
     * gives round(128*2/4) = 64, so action 1 moves x 64 left, clamped by NavigationMap.bound. Zoom
     * halves or doubles the scale within the first and last SPANS over 384. Action 8 recentres on
     * the pin, or on the player for views with no craft.
     */
    private static void action(int craftId, net.minecraft.core.BlockPos pos, int slot, int action) {
        State s = state(craftId, pos, slot);
        NativeNavigationImage image = s.image;
        if (image != null) {
            double x = s.motion.targetX, z = s.motion.targetZ;
            double scale = s.motion.targetScale;
            int dx = Math.max(1, (int) Math.round(image.width() * scale / 4.0));
            int dz = Math.max(1, (int) Math.round((image.mapBottom() - image.mapTop()) * scale / 4.0));
            switch (action) {
                case 1 -> x = NavigationMap.bound(Math.round(x) - dx);
                case 2 -> x = NavigationMap.bound(Math.round(x) + dx);
                case 3 -> z = NavigationMap.bound(Math.round(z) - dz);
                case 4 -> z = NavigationMap.bound(Math.round(z) + dz);
                case 5 -> scale = Math.max((double) NavigationMap.SPANS[0] / 384.0, scale / 2.0);
                case 6 -> scale = Math.min((double) NavigationMap.SPANS[NavigationMap.SPANS.length - 1] / 384.0, scale * 2.0);
                case 8 -> {
                    if (image.pin()) {
                        x = image.pinX();
                        z = image.pinZ();
                    } else if (craftId == 0 && Minecraft.getInstance().player != null) {
                        x = Math.round(Minecraft.getInstance().player.getX());
                        z = Math.round(Minecraft.getInstance().player.getZ());
                    }
                }
                default -> {
                }
            }
            double time = now();
            // Motion and the loading pulse start only when the target really changed, so a pan
            // that is clamped at the map edge shows no pulse.
            if (x != s.motion.targetX || z != s.motion.targetZ || scale != s.motion.targetScale) {
                s.motion.move(x, z, scale, time);
                s.loading = true;
                s.loadingStart = time;
            }
        } else {
            s.loading = true;
            s.loadingStart = now();
        }
        // The code waits here until request sends it. The 20-tick check in draw passes once tick
        // advances by one: an action at tick 100 sets request to 81, and the draw at tick 101 sees
        // a gap of 20.
        s.action = action;
        s.waiting = true;
        // makes the next draw send a request right away
        s.request = tick - 19L;
    }

    /**
     * The serial is pre-incremented so the reply to this request is the only one receive will
     * accept. action is cleared after sending, so each button code reaches the server once.
     */
    private static void request(int craftId, net.minecraft.core.BlockPos pos, int slot, State s) {
        s.request = tick;
        s.waiting = true;
        if (s.image == null && !s.loading) {
            s.loading = true;
            s.loadingStart = now();
        }
        PacketDistributor.sendToServer(new NativeNavigationPayload(pos, slot,
                ++s.serial, s.action, s.revision, craftId));
        s.action = 0;
    }

    /**
     * The first image snaps the motion with no animation. Later images move the motion only if
     * their centre or zoom differs from the current target, for example when the server clamped
     * the request. The image is applied now unless the motion is still settling; otherwise draw
     * applies it later.
     */
    private static void receive(NativeNavigationImage image) {
        State s = STATES.get(new Key(image.craftId(), image.pos(), image.slot()));
        if (s == null || image.serial() != s.serial) {
            return;
        }
        double time = now();
        if (s.image == null) {
            s.motion.snap(image.x(), image.z(), NavigationMap.SPANS[image.zoom()] / 384.0);
        } else if (s.motion.targetX != image.x() || s.motion.targetZ != image.z()
                || s.motion.targetScale != NavigationMap.SPANS[image.zoom()] / 384.0) {
            s.motion.move(image.x(), image.z(), (double) NavigationMap.SPANS[image.zoom()] / 384.0, time);
        }
        s.queued = image;
        s.waiting = false;
        s.loading = false;
        if (!s.motion.settling(time)) {
            apply(s);
        }
    }

    /**
     * An image with null pixels keeps the current texture and only updates metadata and revision.
     * New pixels release the old texture, then register a new one under a fresh id from the
     * counter.
     */
    private static void apply(State s) {
        NativeNavigationImage incoming = s.queued;
        if (incoming == null) {
            return;
        }
        s.queued = null;
        if (incoming.pixels() != null) {
            if (s.texture != null) {
                Minecraft.getInstance().getTextureManager().release(s.id);
            }
            NativeImage data =
                    new NativeImage(incoming.columns(), incoming.rows(), false);
            for (int y = 0; y < incoming.rows(); y++) {
                for (int x = 0; x < incoming.columns(); x++) {
                    // Pixels are row-major at y*columns+x; the channel swap below turns 0xff112233
                    // into 0xff332211 and leaves alpha and green untouched.
                    int c = incoming.pixels()[y * incoming.columns() + x];
                    // swap the red and blue channels
                    data.setPixelRGBA(x, y, c & 0xff00ff00 | c >>> 16 & 255 | (c & 255) << 16);
                }
            }
            s.texture = new DynamicTexture(data);
            s.id = ResourceLocation.fromNamespaceAndPath("evmevel",
                    "navigation/dynamic_" + (++textureId));
            Minecraft.getInstance().getTextureManager().register(s.id, s.texture);
        }
        s.image = incoming;
        s.revision = incoming.revision();
        // The view just filled is passed as keep, so the budget cannot evict it.
        trim(s);
    }

    /**
     * Draws only when the table has navigation selected and owns its reader. The matrix maps
     * canvas pixels to the plane: column 0 is basisU scaled by widthBlocks per canvas pixel,
     * column 1 is negated basisV so y grows downward, and column 2 is the normal so depth values
     * lift shapes off the plane. The translation is the overlay origin relative to the block,
     * because the pose stack starts at the block corner.
     */
    public static void table(NativeNavigationTableEntity t, PoseStack poses, MultiBufferSource buffers,
                             int light, float partial) {
        if (!t.selectedNavigation() || !t.ownsReader()) {
            return;
        }
        NavigationLayout.Screen plane = t.plane();
        NavigationCanvas c = t.canvas();
        NavigationLayout.Vec3 q = plane.overlayPoint(0.0, 0.0), u = plane.basisU, v = plane.basisV, n = plane.normal;
        net.minecraft.core.BlockPos p = t.getBlockPos();
        Matrix4f pixel = new Matrix4f().zero()
                .m00((float) (u.x * plane.widthBlocks / c.width)).m01((float) (u.y * plane.widthBlocks / c.width))
                .m02((float) (u.z * plane.widthBlocks / c.width))
                .m10((float) (-v.x * plane.heightBlocks / c.height)).m11((float) (-v.y * plane.heightBlocks / c.height))
                .m12((float) (-v.z * plane.heightBlocks / c.height))
                .m20((float) n.x).m21((float) n.y).m22((float) n.z)
                .m30((float) (q.x - p.getX())).m31((float) (q.y - p.getY())).m32((float) (q.z - p.getZ())).m33(1);
        draw(t.getBlockPos(), 0, c, new Matrix4f(poses.last().pose()).mul(pixel), buffers);
    }

    public static void draw(net.minecraft.core.BlockPos pos, int slot, NavigationCanvas c, Matrix4f matrix,
                            MultiBufferSource buffers) {
        draw(0, pos, slot, c, matrix, buffers, 1.0F, true);
    }

    /**
     * The order is: apply any queued image, maybe request, draw backgrounds, the map texture,
     * labels, buttons, messages, overlay, crosshair and markers. Backgrounds are drawn only at
     * full opacity, and every other colour is faded by tint. Callers that pass request false draw
     * cached data without polling.
     */
    public static void draw(int craftId, net.minecraft.core.BlockPos pos, int slot, NavigationCanvas c, Matrix4f matrix,
                            MultiBufferSource buffers, float opacity, boolean request) {
        State s = state(craftId, pos, slot);
        s.lastSeen = tick;
        double time = now();
        if (s.queued != null && !s.motion.settling(time)) {
            apply(s);
        }
        // Polling is limited to once per 20 ticks and stops while the game is paused.
        if (request && tick - s.request >= 20L && !Minecraft.getInstance().isPaused()) {
            request(craftId, pos, slot, s);
        }
        boolean loading = s.loading || s.motion.settling(time);
        int pulse = NavigationMotion.pulse(time - s.loadingStart + 20.0);
        if (opacity == 1.0F) {
            // The full panel is at depth 0 and the map band is a little in front at 0.0004; both
            // pulse while loading or settling.
            rectangle(buffers.getBuffer(Types.BACKGROUND), matrix, 0, 0, c.width, c.height, 0.0, loading ? pulse : 0xff09121c);
            rectangle(buffers.getBuffer(Types.BACKGROUND), matrix, 0, c.mapTop, c.width, c.mapBottom, 0.0004, loading ? pulse : 0xff121d29);
        }
        NativeNavigationImage image = s.image;
        if (image != null && s.texture != null) {
            // The image covers image.width()*oldScale world units centred on image.x(), and is
            // turned into canvas pixels at the current animated scale, so it stretches and slides
            // during a zoom or pan until the new image arrives.
            double scale = s.motion.scale(time), cx = s.motion.x(time), cz = s.motion.z(time);
            double oldScale = (double) NavigationMap.SPANS[image.zoom()] / 384.0;
            double left = c.width / 2.0 + (image.x() - cx - image.width() * oldScale / 2.0) / scale;
            double right = left + image.width() * oldScale / scale;
            double top = (c.mapTop + c.mapBottom) / 2.0
                    + (image.z() - cz - (image.mapBottom() - image.mapTop()) * oldScale / 2.0) / scale;
            double bottom = top + (image.mapBottom() - image.mapTop()) * oldScale / scale;
            // The rectangle is clipped to the map band and UVs are cut to match. Canvas width 128,
            // image width 128 and oldScale = scale = 1 with the view 32 units right of the image
            // give left -32 and right 96, so l is 0 and u0 is 32/128 = 0.25.
            float l = (float) Math.max(0.0, left), r = (float) Math.min(c.width, right);
            float topEdge = (float) Math.max(c.mapTop, top), b = (float) Math.min(c.mapBottom, bottom);
            if (r > l && b > topEdge) {
                VertexConsumer target = buffers.getBuffer(RenderType.entityTranslucent(s.id));
                quad(target, matrix, l, topEdge, r, b,
                        (float) ((l - left) / (right - left)), (float) ((topEdge - top) / (bottom - top)),
                        (float) ((r - left) / (right - left)), (float) ((b - top) / (bottom - top)), opacity);
            }
        }
        // Text is lifted 0.008 along the normal so it sits above the button quads at 0.006.
        Matrix4f text = new Matrix4f(matrix).translate(0.0F, 0.0F, 0.008F);
        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        // The zoom label appears only for writable images; otherwise a fixed title is shown.
        label(font, buffers, text,
                image != null && image.writable() ? NavigationOverlay.zoomLabel(image.zoom()) : "NAVIGATION",
                6, 1, tint(0xffa7cfde, opacity));
        if (image != null) {
            String coordinates = Math.round(s.motion.x(time)) + ", " + Math.round(s.motion.z(time));
            label(font, buffers, text, font.plainSubstrByWidth(coordinates, c.width - 12), 6, 11,
                    tint(0xff8eafbe, opacity));
        }
        // Labels are chosen by button index, while the icon branch checks c.actionAt(i); code 8
        // gets a drawn crosshair icon instead of text.
        String[] labels = {"<", ">", "^", "v", "+", "-", "", "WRITE"};
        for (int i = 0; i < c.count; i++) {
            int x = c.buttonX(i), y = c.buttonY(i);
            rectangle(foreground(buffers), matrix, x + 1, y + 1, x + 23, y + 23, 0.006, tint(loading ? pulse : 0xff23384b, opacity));
            if (c.actionAt(i) == 8) {
                rectangle(foreground(buffers), matrix, x + 11, y + 4, x + 13, y + 20, 0.009, tint(0xffb9e4ed, opacity));
                rectangle(foreground(buffers), matrix, x + 4, y + 11, x + 20, y + 13, 0.009, tint(0xffb9e4ed, opacity));
                rectangle(foreground(buffers), matrix, x + 8, y + 8, x + 16, y + 16, 0.01, tint(loading ? pulse : 0xff23384b, opacity));
            } else {
                label(font, buffers, text, labels[i], x + (24 - font.width(labels[i])) / 2, y + 8, tint(0xffcfe3eb, opacity));
            }
        }
        // The no-power text takes priority, then the unlinked hint, then the no-coverage line.
        if (image != null && (image.empty() || image.noPower())) {
            String[] lines = image.noPower() ? ObserverPower.noPowerHaiku()
                    : image.unlinked() ? new String[] {"Seek a Survey Dish", "Or a Sentinel Array", "Set redstone channels"}
                    : new String[] {"No scanned coverage"};
            for (int i = 0; i < lines.length; i++) {
                // Each line is centred horizontally; the first sits 12 px above the map band's
                // middle, with 12 px between lines.
                label(font, buffers, text, lines[i], (c.width - font.width(lines[i])) / 2,
                        (c.mapTop + c.mapBottom) / 2 + i * 12 - 12, tint(0xffb2c7cf, opacity));
            }
        }
        if (image != null) {
            if (image.writable() && !image.empty()) {
                VertexConsumer lines = foreground(buffers);
                double scale = s.motion.scale(time), viewX = s.motion.x(time), viewZ = s.motion.z(time);
                // Circle and radar strokes arrive as segments in canvas pixels and are turned into
                // thin quads on the UI layer.
                image.overlay().drawCircles(c, viewX, viewZ, scale, (x, y, endX, endY, color) -> circleSegment(lines, matrix, x, y, endX, endY, color));
                image.overlay().drawRadar(c, viewX, viewZ, scale, Minecraft.getInstance().level.getGameTime(),
                        (x, y, endX, endY, color) -> circleSegment(lines, matrix, x, y, endX, endY, color),
                        (x, y, endX, endY, color) -> circleSegment(lines, matrix, x, y, endX, endY, color));
                // players is a flat array of x,z pairs; dots within 3 px of the band edge are
                // skipped.
                for (int i = 0; i < image.overlay().players.length; i += 2) {
                    double x = c.width / 2.0 + (image.overlay().players[i] - viewX) / scale;
                    double y = (c.mapTop + c.mapBottom) / 2.0 + (image.overlay().players[i + 1] - viewZ) / scale;
                    if (x >= 3 && x <= c.width - 3 && y >= c.mapTop + 3 && y <= c.mapBottom - 3) {
                        rectangle(lines, matrix, (int) x - 2, (int) y - 2, (int) x + 3, (int) y + 3, 0.004, 0xfffcadff);
                    }
                }
            }
            // A centre reticle with four 6 px arms and a gap in the middle, drawn only on
            // eight-button canvases.
            if (c.count == 8) {
                int cx = c.width / 2, cy = (c.mapTop + c.mapBottom) / 2;
                VertexConsumer target = foreground(buffers);
                rectangle(target, matrix, cx - 9, cy, cx - 3, cy + 1, 0.004, tint(0xffb9e4ed, opacity));
                rectangle(target, matrix, cx + 4, cy, cx + 10, cy + 1, 0.004, tint(0xffb9e4ed, opacity));
                rectangle(target, matrix, cx, cy - 9, cx + 1, cy - 3, 0.004, tint(0xffb9e4ed, opacity));
                rectangle(target, matrix, cx, cy + 4, cx + 1, cy + 10, 0.004, tint(0xffb9e4ed, opacity));
            }
            if (image.pin()) {
                marker(s, c, matrix, buffers, image.pinX(), image.pinZ(), tint(0xfff0d25e, opacity), 0.0F);
            }
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                double x = player.getX(), z = player.getZ();
                // When the player rides the matching craft in high flight, the marker moves by the
                // route position minus the craft's real position.
                if (craftId != 0 && player.level().getEntity(craftId) instanceof NativeGroundVehicle craft
                        && craft.highFlight()) {
                    x += craft.routeX() - craft.getX();
                    z += craft.routeZ() - craft.getZ();
                }
                marker(s, c, matrix, buffers, x, z, tint(0xff4ce5e7, opacity), player.getYRot());
            }
        }
    }

    /**
     * UV 0.5,0.5 samples the middle of the white texture, so only the colour counts.
     */
    private static void ink(VertexConsumer vertices, Matrix4f matrix, float x, float y, float z, int color) {
        vertices.addVertex(matrix, x, y, z).setUv(0.5F, 0.5F).setColor(color);
    }

    /**
     * Corners go bottom-left, bottom-right, top-right, top-left, making one QUADS primitive;
     * culling is off, so winding does not hide it.
     */
    private static void rectangle(VertexConsumer vertices, Matrix4f matrix, int left, int top,
                                  int right, int bottom, double depth, int color) {
        float z = (float) depth;
        ink(vertices, matrix, left, bottom, z, color);
        ink(vertices, matrix, right, bottom, z, color);
        ink(vertices, matrix, right, top, z, color);
        ink(vertices, matrix, left, top, z, color);
    }

    /**
     * Widens a segment into a quad 1.7 units thick: half is 0.85 over the segment length, so
     * (nx,ny) is a perpendicular of length 0.85. From (0,0) to (10,0), half is 0.085 and (nx,ny)
     * is (0,-0.85).
     */
    private static void circleSegment(VertexConsumer vertices, Matrix4f matrix, double x, double y,
                                      double endX, double endY, int color) {
        double dx = endX - x;
        double dy = endY - y;
        double half = 0.85 / Math.hypot(dx, dy);
        double nx = dy * half, ny = -dx * half;
        ink(vertices, matrix, (float) (x + nx), (float) (y + ny), 0.004F, color);
        ink(vertices, matrix, (float) (x - nx), (float) (y - ny), 0.004F, color);
        ink(vertices, matrix, (float) (endX - nx), (float) (endY - ny), 0.004F, color);
        ink(vertices, matrix, (float) (endX + nx), (float) (endY + ny), 0.004F, color);
    }

    /**
     * Projects a world x,z into canvas pixels with the same formula as the map, and skips points
     * within 4 px of the band edge. A heading dot sits 7 px away along the yaw: yaw 0 gives offset
     * (0,7) and yaw 90 gives (-7,0).
     */
    private static void marker(State s, NavigationCanvas c, Matrix4f m, MultiBufferSource buffers, double x, double z, int color, float yaw) {
        double time = now();
        double scale = s.motion.scale(time);
        int px = (int) Math.round(c.width / 2.0 + (x - s.motion.x(time)) / scale);
        int py = (int) Math.round((c.mapTop + c.mapBottom) / 2.0 + (z - s.motion.z(time)) / scale);
        if (px < 4 || px >= c.width - 4 || py < c.mapTop + 4 || py >= c.mapBottom - 4) {
            return;
        }
        rectangle(foreground(buffers), m, px - 2, py - 2, px + 3, py + 3, 0.004, color);
        double angle = Math.toRadians(yaw);
        int dx = (int) Math.round(-Math.sin(angle) * 7.0);
        int dy = (int) Math.round(Math.cos(angle) * 7.0);
        rectangle(foreground(buffers), m, px + dx - 1, py + dy - 1, px + dx + 2, py + dy + 2, 0.004, color);
    }

    private static void label(net.minecraft.client.gui.Font f, MultiBufferSource b,
                              Matrix4f m, String text, int x, int y, int color) {
        // Text uses polygon-offset mode and full-bright light 0xf000f0, so it is unaffected by
        // world lighting.
        f.drawInBatch(text, x, y, color, false, m, b, net.minecraft.client.gui.Font.DisplayMode.POLYGON_OFFSET, 0, 0xf000f0);
    }

    /**
     * Scales only the alpha byte: 0xff at opacity 0.5 becomes round(255*0.5) = 128, that is 0x80.
     */
    private static int tint(int color, float opacity) {
        return color & 0x00ffffff | Math.round((color >>> 24) * opacity) << 24;
    }

    /**
     * White vertex colour leaves the texture unchanged except for the faded alpha.
     */
    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer v, Matrix4f m,
                             float l, float t, float r, float b, float u0, float v0, float u1, float v1, float opacity) {
        int color = tint(0xffffffff, opacity);
        point(v, m, l, b, u0, v1, color);
        point(v, m, r, b, u1, v1, color);
        point(v, m, r, t, u1, v0, color);
        point(v, m, l, t, u0, v0, color);
    }

    /**
     * After the shared vertex helper, this adds the overlay and an upward normal, which the entity
     * vertex format used by the texture pass expects.
     */
    private static void point(com.mojang.blaze3d.vertex.VertexConsumer v, Matrix4f m,
                              float x, float y, float u, float w, int color) {
        com.evmevel.neoforge.NativeOverlayCanvas.vertex(v, m, x, y, 0.001F, color, u, w, 0xf000f0, true);
        v.setOverlay(OverlayTexture.NO_OVERLAY).setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Counts client ticks for request throttling and evicts views that have not been drawn for
     * more than 200 ticks, releasing their textures.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        tick++;
        Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            State s = it.next();
            if (tick - s.lastSeen > 200L) {
                if (s.id != null) {
                    Minecraft.getInstance().getTextureManager().release(s.id);
                }
                it.remove();
            }
        }
    }

    /**
     * Budgets 32 MiB of RGBA texture data at 4 bytes per pixel, or 128 views. It removes the least
     * recently drawn view other than keep, one at a time, and stops when only keep is left.
     */
    private static void trim(State keep) {
        long bytes = 0L;
        for (State state : STATES.values()) {
            if (state.image != null && state.texture != null) {
                bytes += (long) state.image.columns() * state.image.rows() * 4L;
            }
        }
        while (bytes > 33554432L || STATES.size() > 128) {
            Key oldest = null;
            long seen = Long.MAX_VALUE;
            for (Map.Entry<Key, State> entry : STATES.entrySet()) {
                if (entry.getValue() != keep && entry.getValue().lastSeen < seen) {
                    oldest = entry.getKey();
                    seen = entry.getValue().lastSeen;
                }
            }
            if (oldest == null) {
                break;
            }
            State removed = STATES.remove(oldest);
            if (removed.image != null) {
                bytes -= (long) removed.image.columns() * removed.image.rows() * 4L;
            }
            if (removed.id != null) {
                Minecraft.getInstance().getTextureManager().release(removed.id);
            }
        }
    }

    /**
     * Setting world to null makes the next state() call treat the level as new as well.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
        world = null;
    }

    /**
     * Covers only views with craft id 0; a settling motion counts as loading, matching the pulse
     * in draw.
     */
    public static boolean loading(net.minecraft.core.BlockPos pos, int slot) {
        State state = STATES.get(new Key(0, pos, slot));
        return state != null && (state.loading || state.motion.settling(now()));
    }

    public static NativeNavigationImage image(net.minecraft.core.BlockPos pos, int slot) {
        return image(0, pos, slot);
    }

    public static NativeNavigationImage image(int craftId, net.minecraft.core.BlockPos pos, int slot) {
        State state = STATES.get(new Key(craftId, pos, slot));
        return state == null ? null : state.image;
    }

    /**
     * Releases each registered texture before the map is emptied, so no dynamic texture stays
     * registered after its view is gone.
     */
    public static void clear() {
        for (State s : STATES.values()) {
            if (s.id != null) {
                Minecraft.getInstance().getTextureManager().release(s.id);
            }
        }
        STATES.clear();
    }

    /**
     * On the mod bus, install is queued to run on the main thread after setup, and every resource
     * reload clears all cached views and their textures.
     */
    @EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class Registration {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            e.enqueueWork(NativeNavigationClient::install);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                    (manager) -> NativeNavigationClient.clear());
        }
    }
}
