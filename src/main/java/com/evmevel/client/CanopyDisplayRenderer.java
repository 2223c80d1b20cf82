/*
 * Paints live vehicle instruments into offscreen framebuffers, one set per canopy, and textures
 * the canopy faces with them. Each canopy has two display slots, one for side glass and one for
 * the other faces. Each frame, draw registers the faces it sees and draws every slot whose painted
 * instrument matches the one requested. The client tick handler drops stale or unloaded entries
 * and repaints up to MAX_UPDATES ready slots, oldest first, through capture. Capture saves and
 * restores the bound framebuffer, shader program, matrices and other GL state. A shared tick
 * counter links each slot's seen and updated stamps.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyDisplayHit;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Persistent embedded canopy screens.
 *
 * <p>A live instrument is baked as a texture into the canopy's own faces. Instruments are painted
 * every third client tick at most, with a small per-tick update budget.</p>
 */
@Mod.EventBusSubscriber(value = Side.CLIENT, modid = "evmevel")
public final class CanopyDisplayRenderer {
    /**
     * MAX_UPDATES caps repaints per tick. REFRESH_TICKS is the smallest gap, in ticks, before a
     * slot with an unchanged instrument is repainted.
     */
    private static final int MAX_DISPLAYS = 48, MAX_UPDATES = 6, REFRESH_TICKS = 3;

    /**
     * One slot's offscreen target. Requested is what the latest draw asked for and rendered is
     * what the framebuffer holds now. Seen and updated are the ticks of the last draw request and
     * the last capture. Height is fixed when the slot is created.
     */
    private static final class Display {
        final TileEntityCanopy tile;
        Framebuffer frame;
        VehicleInstrument requested, rendered;
        final int height;
        long seen, updated;
        Display(TileEntityCanopy tile, int height) { this.tile=tile; this.height=height; }
        /**
         * Frees the framebuffer but leaves the field set, so each caller drops the Display or
         * replaces frame straight after.
         */
        void delete() { if (frame != null) frame.func_147608_a(); }
    }

    /**
     * Access-ordered, so the first entry is the canopy drawn least recently, and draw evicts from
     * that end.
     */
    private static final Map<TileEntityCanopy, Display[]> DISPLAYS =
            new LinkedHashMap<TileEntityCanopy, Display[]>(32, 0.75F, true);
    private static long tick;

    private CanopyDisplayRenderer() { }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so tick goes up once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        World world = Minecraft.func_71410_x().field_71441_e;
        List<Display> ready = new ArrayList<Display>();
        Iterator<Map.Entry<TileEntityCanopy, Display[]>> entries = DISPLAYS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<TileEntityCanopy, Display[]> entry = entries.next();
            TileEntityCanopy tile = entry.getKey();
            // A canopy inside a vehicle world is judged by the parent world, so it stays while the
            // client's world is that parent.
            World tileWorld = tile.func_145831_w() instanceof VehicleWorld
                    ? ((VehicleWorld) tile.func_145831_w()).parent : tile.func_145831_w();
            // An invalid tile, a missing client world or a different world frees both slots and
            // removes the entry.
            if (tile.func_145837_r() || world == null || tileWorld != world) {
                dispose(entry.getValue()); entries.remove(); continue;
            }
            Display[] displays = entry.getValue();
            for (int side = 0; side < displays.length; side++) if (displays[side] != null) {
                // A slot unseen for more than 100 ticks is freed. A slot is ready only if it was
                // drawn in the last 2 ticks and either its request changed or REFRESH_TICKS have
                // passed since its last capture. For example, seen at 50, updated at 47 and now at
                // 50 gives a gap of 3, so the slot is ready.
                if (tick - displays[side].seen > 100L) {
                    displays[side].delete(); displays[side] = null;
                } else if (tick - displays[side].seen <= 2L && (displays[side].rendered != displays[side].requested
                        || tick - displays[side].updated >= REFRESH_TICKS)) ready.add(displays[side]);
            }
            // An entry with both slots gone is removed; draw creates it again when needed.
            if (displays[0] == null && displays[1] == null) entries.remove();
        }
        // Slots updated least recently go first, so the capped budget rotates among displays
        // instead of always repainting the same ones.
        ready.sort(Comparator.comparingLong(display -> display.updated));
        for (int i = 0; i < Math.min(MAX_UPDATES, ready.size()); i++) capture(ready.get(i));
    }

    private static void dispose(Display[] displays) {
        for (Display display : displays) if (display != null) display.delete();
    }

    static boolean draw(TileEntityCanopy tile, List<CanopyMesh.Face> faces, boolean pilotHud) {
        // Returns false without registering anything when there are no faces or OpenGlHelper's
        // check fails, leaving the caller to draw the faces another way.
        if (faces.isEmpty() || !OpenGlHelper.func_148822_b()) return false;
        Display[] displays = DISPLAYS.computeIfAbsent(tile, key -> new Display[2]);
        // The map is capped at 24 canopies here: beyond that, the canopy drawn least recently is
        // freed. computeIfAbsent has just moved this tile to the end, so the evicted entry is
        // never this one.
        if (DISPLAYS.size() > 24) {
            Iterator<Display[]> entries = DISPLAYS.values().iterator();
            dispose(entries.next()); entries.remove();
        }
        // Each face refreshes its slot's request and seen stamp. When a side has several faces,
        // the last face's instrument wins. The slot's height comes from the face that created it.
        for (CanopyMesh.Face face : faces) {
            int side = face.sideGlass ? 1 : 0;
            if (displays[side] == null) displays[side] = new Display(tile, CanopyDisplayHit.height(face));
            displays[side].requested = face.display;
            displays[side].seen = tick;
        }
        boolean drawn = false;
        for (int side = 0; side < displays.length; side++) {
            // With pilotHud set, the slot for the other faces is skipped. A slot is drawn only
            // when its framebuffer already holds the requested instrument, so a changed request
            // shows nothing until the next capture.
            if (side == 0 && pilotHud) continue;
            Display display = displays[side];
            if (display == null || display.frame == null || display.rendered != display.requested) continue;
            boolean hud = display.rendered != null && display.rendered.isHud();
            // HUD instruments draw with alpha testing and blending. The current alpha-test flag,
            // function and reference are read from GL first so they can be put back afterwards.
            boolean alpha = hud && GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
            int func = hud ? GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC) : 0;
            float ref = hud ? GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF) : 0;
            if (hud) {
                GlStateManager.func_179141_d();
                GlStateManager.func_179092_a(GL11.GL_GREATER, 0.1F);
                GlStateManager.func_179147_l();
                GlStateManager.func_179120_a(770,771,1,0);
            }
            // Selecting the second unit and then the primary one leaves the primary unit active
            // when the framebuffer texture is bound.
            GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179090_x(); GlStateManager.func_179098_w();
            GlStateManager.func_179144_i(0); display.frame.func_147612_c();
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_178969_c(0,0,0);
            buffer.func_181668_a(7, BlockSurfaceFormat.get());
            // Only faces on this slot's side that show the rendered instrument are emitted.
            for (CanopyMesh.Face face : faces) if (face.sideGlass == (side == 1)
                    && face.display == display.rendered) emit(buffer, face, tile);
            Tessellator.func_178181_a().func_78381_a();
            // Restores the saved alpha function, and turns alpha testing off again only if it was
            // off before.
            if (hud) {
                GlStateManager.func_179084_k();
                GlStateManager.func_179092_a(func, ref);
                if (!alpha) GlStateManager.func_179118_c();
            }
            drawn = true;
        }
        return drawn;
    }

    /**
     * Tells callers whether a slot's framebuffer holds the given instrument; a true side means the
     * side-glass slot.
     */
    static boolean captured(TileEntityCanopy tile, VehicleInstrument instrument, boolean side) {
        Display[] displays = DISPLAYS.get(tile);
        return displays != null && displays[side ? 1 : 0] != null && displays[side ? 1 : 0].rendered == instrument;
    }

    /**
     * Saves the bound framebuffer and shader program, then pushes the projection and modelview
     * matrices. It sets an orthographic projection 128 wide and the slot's height tall, then
     * paints into the slot's framebuffer. The finally restores all of this in reverse even if
     * painting throws. Rendered and updated are set only on success, so a failed capture stays
     * eligible on later ticks.
     */
    private static void capture(Display display) {
        TileEntityCanopy tile = display.tile;
        int height = display.height;
        int framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0,128,height,0,-10,10);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW); GlStateManager.func_179094_E();
        TurntableRenderState saved = new TurntableRenderState();
        try {
            // The shader program is turned off so the instrument draws without it.
            if (program != 0) GL20.glUseProgram(0);
            boolean hud = display.requested != null && display.requested.isHud();
            // HUD instruments render at four times the logical size and others at twice. For
            // example, height 64 gives a 512 by 256 target for a HUD and 256 by 128 otherwise.
            int density = hud ? 4 : 2;
            // The target is rebuilt when it is missing or its width doesn't match the density,
            // such as when a slot switches between HUD and non-HUD. A slot's height never changes,
            // so the width alone decides.
            if (display.frame == null || display.frame.field_147621_c != 128 * density) {
                display.delete();
                display.frame = new Framebuffer(128 * density, height * density, true);
                display.frame.func_147607_a(GL11.GL_LINEAR);
            }
            display.frame.func_147610_a(true); GlStateManager.func_179096_D();
            GL11.glDisable(GL11.GL_SCISSOR_TEST); GL11.glColorMask(true,true,true,true);
            // HUD targets clear to transparent black so only painted pixels show on the glass;
            // other targets clear to opaque black.
            GL11.glClearColor(0, 0, 0, hud ? 0 : 1); GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16384 | 256); GlStateManager.func_179126_j();
            // Long canopies use the sloped HUD painter. A resizable canopy with height 128 uses
            // the plain HUD painter. Every other case, including every non-HUD request, uses the
            // selection screen.
            if (hud && tile.block() != null && "long_canopy".equals(tile.block().kind)) {
                VehicleInstrumentRenderer.draw(display.requested, tile.func_145831_w(),
                        tile.func_174877_v(), height, false,
                        height == 128 && longSlope(tile), true);
            } else if (hud && tile.resizable() && height == 128) {
                VehicleInstrumentRenderer.draw(display.requested, tile.func_145831_w(),
                        tile.func_174877_v(), height, true);
            } else {
                RedstoneScreenRenderer.drawVehicleSelection(display.requested, tile.func_145831_w(),
                        tile.func_174877_v(), height);
            }
            display.rendered = display.requested; display.updated = tick;
        } finally {
            // Binds the framebuffer that was bound before capture began.
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, framebuffer);
            if (program != 0) GL20.glUseProgram(program);
            saved.close();
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        }
    }

    /** Whether the tile is a long canopy set at one of its sloped angles. */
    static boolean longSlope(TileEntityCanopy tile) {
        return tile.block() != null && "long_canopy".equals(tile.block().kind)
                && (tile.large.angle == 2 || tile.large.angle == 3);
    }

    /**
     * Rotates each polygon by the tile's facing and splits it into a fan of triangles from its
     * first vertex, skipping slivers. Each triangle is written as four vertices with the last one
     * repeated. Double-sided faces add a copy with reversed winding, a negated normal and the
     * mirror flag flipped.
     */
    private static void emit(BufferBuilder buffer, CanopyMesh.Face face, TileEntityCanopy tile) {
        for (int vertex=1; vertex < face.vertices.length-1; vertex++) {
            Vec3d point0 = CanopyMesh.rotate(face.vertices[0], tile.facing());
            Vec3d point1 = CanopyMesh.rotate(face.vertices[vertex], tile.facing());
            Vec3d point2 = CanopyMesh.rotate(face.vertices[vertex+1], tile.facing());
            Vec3d normal = point1.func_178788_d(point0).func_72431_c(point2.func_178788_d(point0));
            // A squared length under 1e-16 means the three points are nearly collinear, so there
            // is no usable normal.
            if (normal.func_189985_c() < 1.0E-16D) continue;
            normal = normal.func_72432_b();
            boolean mirror = CanopyDisplayHit.mirrored(face, vertex, vertex+1);
            vertex(buffer, point0, normal, face.uv[0], mirror, 1);
            vertex(buffer, point1, normal, face.uv[vertex], mirror, 1);
            vertex(buffer, point2, normal, face.uv[vertex+1], mirror, 1);
            vertex(buffer, point2, normal, face.uv[vertex+1], mirror, 1); // repeated to close the triangle as a quad
            if (face.doubleSided) {
                vertex(buffer, point2, normal, face.uv[vertex+1], !mirror, -1);
                vertex(buffer, point1, normal, face.uv[vertex], !mirror, -1);
                vertex(buffer, point0, normal, face.uv[0], !mirror, -1);
                vertex(buffer, point0, normal, face.uv[0], !mirror, -1);
            }
        }
    }

    /**
     * Writes one vertex: its position, opaque white color, and a texture coordinate whose u
     * becomes 1 - u when mirrored. It then adds a fixed 240, 240 lightmap coordinate and the
     * normal multiplied by side.
     */
    private static void vertex(BufferBuilder buffer, Vec3d point, Vec3d normal, double[] uv,
                               boolean mirror, int side) {
        buffer.func_181662_b(point.field_72450_a, point.field_72448_b, point.field_72449_c)
              .func_181669_b(255,255,255,255).func_187315_a(mirror?1-uv[0]:uv[0], uv[1])
              .func_187314_a(240,240).func_181663_c((float)normal.field_72450_a*side,
                (float)normal.field_72448_b*side,(float)normal.field_72449_c*side).func_181675_d();
    }
}
