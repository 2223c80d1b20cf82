/*
 * Caches 64x64 terrain tiles sent for the vehicle the player rides and draws them as a large,
 * faded terrain field under a rescaled projection while that vehicle flies. receive turns each
 * message into a texture, an optional height grid and a peak height, then rebuilds a
 * coarsest-first render order and each tile's list of coarser parents. tick advances a smoothed
 * opacity and clears everything once the player leaves the vehicle or it drops out of high flight.
 * draw, reached through render or coverMask, culls tiles, cuts a hole where finer levels already
 * cover, and emits triangle strips through vertex, which blends each vertex against the coarser
 * parents drawn beneath it. All state is static and shared by these event handlers and the
 * coverage queries.
 */
package com.evmevel.client;

import com.evmevel.navigation.CruiseAtlas;
import com.evmevel.navigation.CruiseAtlas.Tile;
import com.evmevel.network.MessageCruiseTerrain;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.culling.ClippingHelperImpl;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class CruiseSky {
    /**
     * Vehicle whose tiles are cached; receive sets it on the first message for a new vehicle,
     * clear nulls it, and the public queries test it first.
     */
    private static EntityGroundVehicle owner;
    private static final ClippingHelperImpl skyFrustum = new ClippingHelperImpl();
    /**
     * Insertion order doubles as recency: receive re-inserts a re-sent tile at the end and evicts
     * the first key once more than 192 tiles are held.
     */
    private static final Map<Tile, ResourceLocation> tiles = new LinkedHashMap<>();
    /**
     * All cached tiles sorted by descending step, so coarser levels are drawn before finer ones
     * over them; rebuilt after each new tile.
     */
    private static final List<Tile> renderOrder = new ArrayList<>();
    /**
     * Height bytes of a 17x17 grid per tile, present only when the message carried heights.
     */
    private static final Map<Tile, byte[]> elevations = new HashMap<>();
    /**
     * Highest unsigned height byte of a tile, never below 63; overlap assumes 63 for tiles without
     * heights.
     */
    private static final Map<Tile, Integer> peaks = new HashMap<>();
    /**
     * Coarser tiles holding a tile's corner, coarsest first; a tile with no such parent has no
     * entry, and draw then treats it as having no fade ring.
     */
    private static final Map<Tile, List<Tile>> parents = new HashMap<>();
    /**
     * Scratch for the parents of the tile being drawn, filled in draw and read by vertex; only the
     * first parentCount entries are valid.
     */
    private static final int[] parentSpan = new int[13];
    private static final int[] parentFade = new int[13];
    private static final double[] parentEdge = new double[13];
    private static int parentCount;
    /**
     * Horizontal offset to the position predicted ahead of the vehicle; recomputed by updateLead
     * before each use.
     */
    private static double leadX, leadZ;
    private static int landRed, landGreen, landBlue;
    /**
     * Opacity at the previous and latest client tick; draw interpolates between them with the
     * partial tick.
     */
    private static double previousOpacity, tickOpacity;

    /**
     * Rotates the facing offsets (dx, dz) by the yaw and scales them by the forecast distance,
     * which is zero unless cruising. Example: dx 1, dz 0 and yaw 90 give leadX 0 and leadZ equal
     * to the distance. Without a structure the lead is zero.
     */
    private static void updateLead(EntityGroundVehicle vehicle, int nearStep, float yaw) {
        if (vehicle.structure == null) {
            leadX = leadZ = 0.0;
            return;
        }
        double distance = vehicle.cruise.active()
            ? CruiseAtlas.forecastDistance(vehicle.cruiseGroundSpeed(), nearStep) : 0.0;
        int dx = vehicle.structure.facing.func_82601_c();
        int dz = vehicle.structure.facing.func_82599_e();
        double radians = Math.toRadians(yaw);
        leadX = distance * (dx * Math.cos(radians) - dz * Math.sin(radians));
        leadZ = distance * (dx * Math.sin(radians) + dz * Math.cos(radians));
    }

    // Radius around the camera that finer, fully streamed levels already cover,
    // shrunk by the tile's highest terrain relative to the altitude.
    private static double overlap(Tile tile, double altitude, double eyeMargin) {
        // Example: covered radius 1000, default peak 63, altitude 500 and margin 4 give 1000 * 433
        // / 434 - 8, about 989.7; a peak of 200 gives 1000 * 296 / 434 - 8, about 674, so high
        // terrain shrinks the hole.
        double interior = coveredRadius[Integer.numberOfTrailingZeros(tile.step)];
        double peak = peaks.getOrDefault(tile, 63);
        return Math.max(0.0, interior * Math.min(1.0, (altitude - eyeMargin - peak)
            / Math.max(1.0, altitude - eyeMargin - 62.0)) - 2.0 * eyeMargin);
    }

    // Ramps from 0 to 1 over the outer tenth of the given edge distance.
    private static double underlay(double distance, double edge) {
        // Example: with edge 100, distance 90 gives 0, 95 gives 0.5 and 100 or more gives 1; an
        // edge of zero means no hole, so the result is 1.
        return edge == 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0,
            (distance - edge * 0.9) / (edge * 0.1)));
    }

    // Fades a level out as the distance approaches its ring radius.
    private static double detail(double distance, int span, int fade) {
        // Distance is measured in spans of this level. Example: span 256 and fade 3 give 1 up to
        // 2.6 spans (665.6), 0.625 at 704 and 0 at 768; a fade of zero disables fading.
        return fade == 0 ? 1.0 : Math.max(0.0, Math.min(1.0, (fade - distance / span) * 2.5));
    }

    /**
     * Sentinel forcing updateCoverage to recompute; receive and clear reset it whenever the tile
     * set changes.
     */
    private static long footprintKey = Long.MIN_VALUE;
    /**
     * Radius already covered by complete finer rings, per level, indexed by the step's trailing
     * zero bits, so step 4 uses index 2.
     */
    private static final double[] coveredRadius = new double[13];
    /**
     * Scratch coordinates for axis; at most 17 grid values plus 4 hole boundaries are written.
     */
    private static final double[] xs = new double[32], zs = new double[32];
    private static final int GL12_CLAMP_TO_EDGE = 33071;

    private static void updateCoverage(double centreX, double centreZ, int nearStep) {
        // Only recompute when the camera enters another near-level cell.
        int anchorSpan = nearStep * 64;
        // Packs the near-level cell coordinates and the near step into a BlockPos long, so moving
        // within a cell of 64 near steps reuses the cached radii.
        long anchor = new BlockPos(Math.floor(centreX / anchorSpan), nearStep,
            Math.floor(centreZ / anchorSpan)).func_177986_g();
        if (anchor == footprintKey) return;
        footprintKey = anchor;
        Arrays.fill(coveredRadius, 0.0);
        // A level whose whole ring is present covers every coarser level up to
        // just inside its rim.
        for (int step : CruiseAtlas.scales(nearStep)) {
            // A level counts as complete only if all (2r+1)^2 cells around the camera's cell are
            // cached, for example 25 cells for radius 2.
            int radius = CruiseAtlas.radius(step, nearStep);
            int span = step * 64;
            int centreCellX = (int) Math.floor(centreX / span);
            int centreCellZ = (int) Math.floor(centreZ / span);
            boolean complete = true;
            for (int cellX = -radius; cellX <= radius && complete; cellX++)
            for (int cellZ = -radius; cellZ <= radius; cellZ++)
                if (!tiles.containsKey(new Tile((centreCellX + cellX) * span,
                    (centreCellZ + cellZ) * span, step))) { complete = false; break; }
            if (complete) {
                // Example: radius 2 at span 256 gives (2 - 0.55) * 256 = 371.2 blocks, applied to
                // every coarser index, keeping the largest value found.
                double extent = (radius - 0.55) * span;
                for (int target = Integer.numberOfTrailingZeros(step) + 1;
                    target < coveredRadius.length; target++)
                    coveredRadius[target] = Math.max(coveredRadius[target], extent);
            }
        }
    }

    // Evenly spaced grid coordinates, plus the hole and edge boundaries where
    // they fall inside the tile.
    private static int axis(double[] values, double origin, int span, int cells,
                            int stride, double innerRadius, double edgeRadius) {
        int count = 0;
        // Example: span 256, 16 cells, stride 1 and origin -100 give 17 values from -100 to 156 in
        // steps of 16; stride 2 gives 9.
        for (int i = 0; i <= cells; i += stride)
            values[count++] = origin + (double) (span * i) / cells;
        if (innerRadius > 0.0) {
            int start = count;
            for (int i = 0; i < 4; i++) {
                double value = i == 0 ? -edgeRadius : i == 1 ? -innerRadius
                    : i == 2 ? innerRadius : edgeRadius;
                // Only boundaries strictly inside the tile are added, then sorted in. Example:
                // origin -100, inner 90, edge 100 adds -90, 90 and 100 but not -100.
                if (value > origin && value < origin + span) values[count++] = value;
            }
            if (count != start) Arrays.sort(values, 0, count);
        }
        return count;
    }

    private static boolean covers(Tile tile, double x, double z) {
        // Half-open bounds, so a point on a shared edge belongs to one tile only.
        int span = tile.step * 64;
        return x >= tile.x && x < tile.x + span && z >= tile.z && z < tile.z + span;
    }

    public static boolean ready() {
        return owner != null && owner.cruise.active() && buffered();
    }

    // True when a tile of the near level covers the cruise position.
    public static boolean detailed() {
        if (!ready()) return false;
        int nearStep = CruiseAtlas.nearStep(owner.cruise.altitude());
        for (Tile tile : tiles.keySet())
            if (tile.step == nearStep && covers(tile, owner.cruise.x(), owner.cruise.z()))
                return true;
        return false;
    }

    // True when every level's ring around the cruise position is present.
    public static boolean covered() {
        if (!detailed()) return false;
        int nearStep = CruiseAtlas.nearStep(owner.cruise.altitude());
        // The lead is recomputed here with the vehicle's own yaw, since it may differ from the
        // value draw left behind.
        updateLead(owner, nearStep, owner.field_70177_z);
        for (int step : CruiseAtlas.scales(nearStep)) {
            int span = 64 * step;
            // Levels up to four times the near step are checked around the lead position, coarser
            // ones around the vehicle itself.
            int centreCellX = (int) Math.floor((owner.cruise.x()
                + (step <= nearStep * 4 ? leadX : 0.0)) / span);
            int centreCellZ = (int) Math.floor((owner.cruise.z()
                + (step <= nearStep * 4 ? leadZ : 0.0)) / span);
            int radius = CruiseAtlas.radius(step, nearStep);
            for (int cellX = -radius; cellX <= radius; cellX++)
            for (int cellZ = -radius; cellZ <= radius; cellZ++)
                if (!tiles.containsKey(new Tile((centreCellX + cellX) * span,
                    (centreCellZ + cellZ) * span, step))) return false;
        }
        return true;
    }

    // Diagnostic text listing the missing tiles of each level.
    public static String coverageDiagnostic() {
        if (owner == null) return "no aircraft";
        int nearStep = CruiseAtlas.nearStep(owner.cruise.altitude());
        updateLead(owner, nearStep, owner.field_70177_z);
        StringBuilder out = new StringBuilder("tiles=").append(tiles.size()).append(" pitch=")
            .append(owner.visualPose(1.0F).pitch);
        for (int step : CruiseAtlas.scales(nearStep)) {
            int span = step * 64, radius = CruiseAtlas.radius(step, nearStep), missing = 0;
            // Only levels whose ring radius is 2 are shifted by the lead. Output reads like
            // "tiles=40 pitch=... missing@4=3".
            int centreCellX = (int) Math.floor((owner.cruise.x() + (radius == 2 ? leadX : 0.0)) / span);
            int centreCellZ = (int) Math.floor((owner.cruise.z() + (radius == 2 ? leadZ : 0.0)) / span);
            for (int cellX = -radius; cellX <= radius; cellX++)
            for (int cellZ = -radius; cellZ <= radius; cellZ++)
                if (!tiles.containsKey(new Tile((centreCellX + cellX) * span,
                    (centreCellZ + cellZ) * span, step))) missing++;
            out.append(" missing@").append(step).append('=').append(missing);
        }
        return out.toString();
    }

    // True when a step-4 tile with elevation data covers the cruise position.
    public static boolean reliefAtCenter() {
        if (owner == null) return false;
        for (Tile tile : elevations.keySet())
            if (tile.step == 4 && covers(tile, owner.cruise.x(), owner.cruise.z())) return true;
        return false;
    }

    // True when any tile covers the cruise position.
    public static boolean buffered() {
        if (owner == null) return false;
        for (Tile tile : tiles.keySet()) if (covers(tile, owner.cruise.x(), owner.cruise.z())) return true;
        return false;
    }

    /**
     * Deletes each cached texture from the texture manager before dropping the maps, and resets
     * opacity and the coverage key so the next vehicle starts empty.
     */
    private static void clear() {
        for (ResourceLocation location : tiles.values())
            Minecraft.func_71410_x().func_110434_K().func_147645_c(location);
        tickOpacity = previousOpacity = 0.0;
        footprintKey = Long.MIN_VALUE;
        tiles.clear();
        elevations.clear();
        peaks.clear();
        renderOrder.clear();
        parents.clear();
        owner = null;
    }

    public static void receive(MessageCruiseTerrain message) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Messages are ignored unless the player rides a vehicle of this type whose entity id
        // matches the message.
        if (minecraft.field_71439_g == null
                || !(minecraft.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle))
            return;
        EntityGroundVehicle vehicle = (EntityGroundVehicle) minecraft.field_71439_g.func_184187_bx();
        if (vehicle.func_145782_y() != message.entity) return;
        // A different vehicle discards the previous vehicle's whole cache.
        if (owner != vehicle) {
            clear();
            owner = vehicle;
        }

        Tile tile = new Tile(message.x, message.z, message.step);
        // Removing and re-inserting a known tile moves it to the end of the recency order without
        // building a new texture.
        ResourceLocation known = tiles.remove(tile);
        if (known != null) {
            tiles.put(tile, known);
            return;
        }
        DynamicTexture texture = new DynamicTexture(64, 64);
        // The pixel array is copied into the texture's own data, so it must hold no more than 64 *
        // 64 values.
        System.arraycopy(message.pixels, 0, texture.func_110565_c(), 0, message.pixels.length);
        ResourceLocation location = minecraft.func_110434_K().func_110578_a("flight_terrain", texture);
        texture.func_110564_a();
        // Generate mipmaps where the context supports it and clamp the edges.
        GlStateManager.func_179144_i(texture.func_110552_b());
        ContextCapabilities caps = GLContext.getCapabilities();
        boolean generated = caps.OpenGL30 || caps.GL_EXT_framebuffer_object;
        if (generated) {
            // Six mip levels for a 64-pixel texture, generated through core GL 3.0 or the
            // framebuffer extension; otherwise no mipmaps are made.
            int maxLevel = Integer.numberOfTrailingZeros(64);
            GlStateManager.func_187421_b(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, maxLevel);
            GlStateManager.func_187421_b(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, maxLevel);
            if (caps.OpenGL30) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            else EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
        }
        texture.func_174936_b(true, generated);
        GlStateManager.func_187421_b(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12_CLAMP_TO_EDGE);
        GlStateManager.func_187421_b(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12_CLAMP_TO_EDGE);
        // Coverage must be recomputed once a new tile has arrived.
        footprintKey = Long.MIN_VALUE;
        tiles.put(tile, location);
        if (message.heights != null) {
            elevations.put(tile, message.heights);
            int peak = 63;
            // Height bytes are read unsigned, so values run from 0 to 255; the peak starts at 63.
            for (byte value : message.heights) peak = Math.max(peak, value & 0xFF);
            peaks.put(tile, peak);
        }
        // At 193 tiles the least recently received one is evicted and its texture deleted; the new
        // tile is last, so it survives.
        if (tiles.size() > 192) {
            Tile oldest = tiles.keySet().iterator().next();
            minecraft.func_110434_K().func_147645_c(tiles.remove(oldest));
            elevations.remove(oldest);
            peaks.remove(oldest);
        }
        // Coarsest tiles first; each tile records the coarser tiles covering its corner.
        renderOrder.clear();
        renderOrder.addAll(tiles.keySet());
        renderOrder.sort(Comparator.comparingInt((Tile t) -> t.step).reversed());
        parents.clear();
        // The inner loop stops at the first tile no coarser than the child, which works because
        // renderOrder is sorted by descending step.
        for (Tile child : renderOrder) {
            for (Tile parent : renderOrder) {
                if (parent.step <= child.step) break;
                if (covers(parent, child.x, child.z))
                    parents.computeIfAbsent(child, ignored -> new ArrayList<>()).add(parent);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || owner == null) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // Clears when the player no longer rides the owner, or when not cruising and either not
        // flying or below 200 altitude.
        if (minecraft.field_71439_g == null || minecraft.field_71439_g.func_184187_bx() != owner
                || (!owner.cruise.active() && (!owner.flying() || owner.flightAltitude() < 200.0))) {
            clear();
            return;
        }
        previousOpacity = tickOpacity;
        // Opacity rises at once and falls off gradually.
        double target = owner.cruise.active()
            ? 1.0 : FlightEnvelope.seedOpacity(owner.flightAltitude(), owner.cruise.handoffAltitude());
        // Example: from 1.0 with a target of 0, opacity drops by 0.025 per tick and reaches 0
        // after 40 ticks, while a higher target takes effect immediately.
        tickOpacity = Math.max(target, tickOpacity - (1.0 / 40.0));
    }

    @SubscribeEvent
    public static void render(RenderWorldLastEvent event) {
        draw(event, false, true);
    }

    // Draws the field at full opacity, for use as a coverage mask.
    public static int coverMask(RenderWorldLastEvent event, boolean applyOverlapHoles) {
        return draw(event, true, applyOverlapHoles);
    }

    /**
     * Returns how many drawn-range tiles meet the overlap hole, or 0 when nothing is drawn; all GL
     * state changed inside the try is restored in finally.
     */
    private static int draw(RenderWorldLastEvent event, boolean forStencilMask, boolean applyOverlapHoles) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (owner == null || minecraft.field_71439_g == null
                || minecraft.field_71439_g.func_184187_bx() != owner
                || !owner.flying() || owner.field_71093_bK != 0) return 0;
        float partial = event.getPartialTicks();
        boolean cruise = owner.cruise.active();
        double ownerPreviousX = owner.field_70142_S + partial * (owner.field_70165_t - owner.field_70142_S);
        double ownerPreviousZ = owner.field_70136_U + partial * (owner.field_70161_v - owner.field_70136_U);
        double ownerPreviousY = owner.field_70137_T + partial * (owner.field_70163_u - owner.field_70137_T);
        // Altitude is shifted by the interpolated height so it follows the rendered rather than
        // the ticked position.
        double altitude = owner.cruise.altitude() + ownerPreviousY - owner.field_70163_u;
        double opacity = cruise ? 1.0
            : FlightEnvelope.seedOpacity(altitude, owner.cruise.handoffAltitude());
        // The tick-smoothed opacity is a lower bound so the field eases out.
        opacity = Math.max(opacity, previousOpacity
            + (tickOpacity - previousOpacity) * partial);
        if (opacity <= 0.0) return 0;
        // Below 0.8 opacity the grid is drawn at half resolution.
        boolean lowOpacity = opacity < 0.8;
        // The mask is opaque, but lowOpacity keeps the real value, so stride still depends on the
        // true opacity.
        if (forStencilMask) opacity = 1.0;
        int trimmedFootprints = 0;
        if (CruiseTransitionProfile.ENABLED && !CruiseTransitionProfile.startSeed()) return 0;
        RenderManager manager = minecraft.func_175598_ae();
        double x = manager.field_78730_l
            + (cruise ? owner.cruise.view(true, partial) - ownerPreviousX : 0.0);
        double z = manager.field_78728_n
            + (cruise ? owner.cruise.view(false, partial) - ownerPreviousZ : 0.0);
        // Vertical offset placing terrain height 63 at the given altitude below the vehicle,
        // corrected for the camera's height above it.
        double y = 63.0 - altitude - (manager.field_78731_m - ownerPreviousY);
        int nearStep = CruiseAtlas.nearStep(altitude);
        updateLead(owner, nearStep, owner.visualPose(partial).yaw);
        double horizonBlocks = CruiseAtlas.horizon(altitude);
        double renderDistance = Math.max(32, minecraft.field_71474_y.field_151451_c * 12);
        // Example: 12 chunks gives 144 blocks; against a 4000-block horizon the scale is 0.036,
        // and the depth range starts at 1 - 0.108 = 0.892.
        double scale = renderDistance / horizonBlocks;
        // Scale the projection by the ratio of render distance to horizon.
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179139_a(scale, scale, scale);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179132_a(false); // no depth writes
        // Push the field towards the far end of the depth range.
        GL11.glDepthRange(cruise ? 1.0 : Math.max(0.0, 1.0 - 3.0 * scale), 1.0);
        // These states are captured so finally can restore them exactly as they were found.
        boolean alphaState = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        boolean lightingState = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean blendState = GL11.glIsEnabled(GL11.GL_BLEND);
        int shadeState = GL11.glGetInteger(GL11.GL_SHADE_MODEL);
        try {
        GlStateManager.func_179118_c();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA,
            GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        GlStateManager.func_179140_f();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        Vec3d sky = minecraft.field_71441_e.func_72948_g(partial);
        float sun = minecraft.field_71441_e.func_72971_b(partial);
        // Land colour follows the sun brightness.
        landRed = Math.round(255f * (0.08f + 0.92f * sun));
        landGreen = Math.round(255f * (0.10f + 0.90f * sun));
        landBlue = Math.round(255f * (0.17f + 0.83f * sun));
        skyFrustum.func_78560_b();
        // Coverage radii matter only for overlap holes, which are never cut while cruising.
        if (!cruise) updateCoverage(x, z, nearStep);

        // Keep the overlap clear of the camera, in third person too.
        double overlapMargin = minecraft.field_71474_y.field_74320_O == 0 ? 4.0
            : VehicleClient.cameraDistance() + 4.0;

        for (Tile tile : renderOrder) {
            int span = tile.step * 64;
            double maxX = tile.x - x, maxZ = tile.z - z;
            // Cheap square cull: tiles entirely beyond the horizon distance on either axis are
            // skipped.
            if (maxX > horizonBlocks || maxZ > horizonBlocks || maxX + span < -horizonBlocks
                || maxZ + span < -horizonBlocks) continue;
            List<Tile> coarseParents = parents.get(tile);
            boolean hasParent = coarseParents != null;
            int fadeRadius = CruiseAtlas.radius(tile.step, nearStep);
            // Rings of radius 2 are centred on the predicted lead position.
            double centerX = maxX - (fadeRadius == 2 ? leadX : 0.0);
            double centerZ = maxZ - (fadeRadius == 2 ? leadZ : 0.0);
            // A tile with parents is also skipped outside its level's ring, measured in spans
            // around the lead-adjusted centre; the box then goes to the frustum.
            if ((hasParent && (centerX >= fadeRadius * span || centerZ >= fadeRadius * span
                    || centerX + span <= -fadeRadius * span
                    || centerZ + span <= -fadeRadius * span))
                || !skyFrustum.func_78553_b(maxX, y - 63.0, maxZ, maxX + span, y + 192.0, maxZ + span))
                continue;

            minecraft.func_110434_K().func_110577_a(tiles.get(tile));
            BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
            byte[] relief = elevations.get(tile);
            // With heights the grid has 16 cells per side to match the 17 samples; without, 8
            // suffice.
            int cellCount = relief == null ? 8 : 16;
            int xStride = lowOpacity ? 2 : 1;
            // Outside cruise, the area already covered by finer levels is cut out.
            double edgeRadius = cruise || !applyOverlapHoles ? 0.0
                : overlap(tile, altitude, overlapMargin);
            double innerRadius = edgeRadius * 0.9;
            // Counted before the skip below, so tiles lying wholly inside the hole are included
            // too.
            if (innerRadius > 0.0 && maxX < innerRadius && maxZ < innerRadius
                && maxX + span > -innerRadius && maxZ + span > -innerRadius)
                trimmedFootprints++;
            // Skip tiles that lie entirely inside the hole.
            if (innerRadius > 0.0 && maxX >= -innerRadius && maxZ >= -innerRadius
                && maxX + span <= innerRadius && maxZ + span <= innerRadius) continue;
            parentCount = 0;
            // Parent blending is prepared only for partial opacity outside cruise with holes on;
            // otherwise parentCount stays 0 and vertex uses the tile's own opacity.
            if (!cruise && applyOverlapHoles && opacity < 1.0 && coarseParents != null)
                for (Tile parent : coarseParents) {
                    parentSpan[parentCount] = parent.step * 64;
                    parentFade[parentCount] = parents.containsKey(parent)
                        ? CruiseAtlas.radius(parent.step, nearStep) : 0;
                    parentEdge[parentCount++] = overlap(parent, altitude, overlapMargin);
                }
            int nx = axis(xs, maxX, span, cellCount, xStride, innerRadius, edgeRadius);
            int nz = axis(zs, maxZ, span, cellCount, xStride, innerRadius, edgeRadius);
            double farX = Math.max(Math.abs(maxX), Math.abs(maxX + span));
            double farZ = Math.max(Math.abs(maxZ), Math.abs(maxZ + span));
            // Example: horizon 4000 puts the limit at 1480. Inside it the smoothstep endpoint in
            // vertex is 1, so the atmosphere alpha is 0 wherever land is not already opaque.
            boolean horizonBand = farX * farX + farZ * farZ
                <= horizonBlocks * horizonBlocks * 0.37 * 0.37;
            // Pass 0 draws the fog-coloured atmosphere, pass 1 the textured land;
            // tiles well inside the horizon skip the atmosphere pass.
            for (int pass = horizonBand ? 1 : 0; pass < 2; pass++) {
                boolean atmosphere = pass == 0;
                if (atmosphere) GlStateManager.func_179090_x();
                else GlStateManager.func_179098_w();
                b.func_181668_a(GL11.GL_TRIANGLE_STRIP, DefaultVertexFormats.field_181709_i);
                boolean started = false;
                // One strip per pass holds all rows; cells inside the hole in rows within the hole
                // are left out.
                for (int zi = 0; zi < nz - 1; zi++) {
                    boolean centerRow = innerRadius > 0.0 && zs[zi] >= -innerRadius
                        && zs[zi + 1] <= innerRadius;
                    int xi = 0;
                    while (xi < nx - 1) {
                        if (centerRow && xs[xi] >= -innerRadius && xs[xi + 1] <= innerRadius) {
                            xi++;
                            continue;
                        }
                        // A run covers consecutive cells outside the hole and ends before the next
                        // hole cell or at the row's end.
                        int runStart = xi++;
                        while (xi < nx - 1 && (!centerRow || !(xs[xi] >= -innerRadius)
                                || !(xs[xi + 1] <= innerRadius))) xi++;
                        // Degenerate vertices join separate runs into one strip.
                        if (started) vertex(b, maxX, maxZ, span, xs[runStart], zs[zi],
                            y, opacity, hasParent ? fadeRadius : 0, relief,
                            horizonBlocks, atmosphere, sky, edgeRadius);
                        for (int i = runStart; i <= xi; i++) {
                            vertex(b, maxX, maxZ, span, xs[i], zs[zi], y, opacity,
                                hasParent ? fadeRadius : 0, relief, horizonBlocks,
                                atmosphere, sky, edgeRadius);
                            vertex(b, maxX, maxZ, span, xs[i], zs[zi + 1], y, opacity,
                                hasParent ? fadeRadius : 0, relief, horizonBlocks,
                                atmosphere, sky, edgeRadius);
                        }
                        vertex(b, maxX, maxZ, span, xs[xi], zs[zi + 1], y,
                            opacity, hasParent ? fadeRadius : 0, relief,
                            horizonBlocks, atmosphere, sky, edgeRadius);
                        started = true;
                    }
                }
                Tessellator.func_178181_a().func_78381_a();
            }
        }
        } finally {
            // Pops the projection pushed above and restores the captured states; blending is
            // turned off again only if it was off before.
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            if (alphaState) GlStateManager.func_179141_d();
            if (lightingState) GlStateManager.func_179145_e();
            if (!blendState) GlStateManager.func_179084_k();
            GlStateManager.func_179103_j(shadeState);
            GL11.glDepthRange(0.0, 1.0);
            GlStateManager.func_179132_a(true);
            if (CruiseTransitionProfile.ENABLED) CruiseTransitionProfile.endSeed();
        }
        return trimmedFootprints;
    }

    private static void vertex(BufferBuilder b, double originX, double originZ, int span, double worldX,
                               double worldZ, double eyeY, double opacity, int childRadius,
                               byte[] relief, double horizonBlocks, boolean atmosphere,
                               Vec3d sky, double overlapMargin) {
        // Texture coordinates from 0 to 1 across the tile; vertices are relative to the camera.
        double u = (worldX - originX) / span;
        double v = (worldZ - originZ) / span;
        // Square (Chebyshev) distance, matching the square rings and holes used for culling.
        double baseFactor = Math.max(Math.abs(worldX), Math.abs(worldZ));
        // Radius-2 rings fade around the lead position.
        double fadeFactor = childRadius == 2
            ? Math.max(Math.abs(worldX - leadX), Math.abs(worldZ - leadZ))
            : baseFactor;
        double detailFade = detail(fadeFactor, span, childRadius);
        double distanceRatio = Math.sqrt(worldX * worldX + worldZ * worldZ) / horizonBlocks;
        // Fade out towards the horizon.
        double horizonMask = Math.max(0.0, Math.min(1.0, (1.0 - distanceRatio) / 0.14));
        opacity *= horizonMask;
        // Combine with the coarser parents drawn underneath so the result
        // matches the tile's nominal opacity.
        double parentTransmission = 1.0;
        double visualTransmission = 1.0;
        // Transmission is what coarser layers let through; visual transmission drops to it only
        // where the parent is actually drawn, since underlay is 0 inside the parent's hole.
        for (int i = 0; i < parentCount; i++) {
            double parentVisibility = opacity * detail(baseFactor, parentSpan[i],
                parentFade[i]);
            parentTransmission *= 1.0 - parentVisibility;
            visualTransmission += (parentTransmission - visualTransmission)
                * underlay(baseFactor, parentEdge[i]);
        }
        double childVisibility = opacity * detailFade;
        // Example: child visibility 0.6 over a parent of visibility 0.5 cut out here gives 1 - 0.5
        // * 0.4 = 0.8, the same total as both drawn; with the parent present the child keeps 0.6.
        double childContribution = visualTransmission > 0.0
            ? 1.0 - parentTransmission * (1.0 - childVisibility)
                / visualTransmission : childVisibility;
        childContribution = Math.max(0.0, Math.min(1.0, childContribution));
        childContribution *= underlay(baseFactor, overlapMargin);
        // The land fades into the atmosphere with a smoothstep towards the horizon.
        double endpoint = Math.max(0.0, Math.min(1.0, (0.92 - distanceRatio) / 0.55));
        endpoint = endpoint * endpoint * (3.0 - 2.0 * endpoint);
        double alpha = childContribution * endpoint;
        // Makes land drawn over atmosphere total the full contribution. Example: contribution 0.8
        // and endpoint 0.5 give land 0.4 and atmosphere 0.4 / 0.6, about 0.667, and 0.4 + 0.667 *
        // 0.6 = 0.8.
        if (atmosphere)
            alpha = childContribution >= 1.0 ? 1.0
                : (childContribution - alpha) / (1.0 - alpha);
        int red = atmosphere ? (int) (255f * sky.field_72450_a) : landRed;
        int green = atmosphere ? (int) (255f * sky.field_72448_b) : landGreen;
        int blue = atmosphere ? (int) (255f * sky.field_72449_c) : landBlue;
        double elevation = 0.0;
        if (relief != null) {
            // Bilinear sample of the 17x17 height grid, relative to level 63.
            int grid = 17;
            double gx = u * (grid - 1), gz = v * (grid - 1);
            // Cell indices are clamped to 0..15 so index + grid + 1 stays within the 289 samples,
            // even at u or v of 1.
            int cx = Math.min(grid - 2, Math.max(0, (int) gx));
            int cz = Math.min(grid - 2, Math.max(0, (int) gz));
            int index = cz * grid + cx;
            double top = (relief[index] & 0xFF) + ((relief[index + 1] & 0xFF)
                - (relief[index] & 0xFF)) * (gx - cx);
            double bottom = (relief[index + grid] & 0xFF) + ((relief[index + grid + 1] & 0xFF)
                - (relief[index + grid] & 0xFF)) * (gx - cx);
            // Scaled by detailFade, so relief flattens as the level fades out.
            elevation = (top + (bottom - top) * (gz - cz) - 63.0) * detailFade;
        }
        b.func_181662_b(worldX, eyeY + elevation, worldZ).func_187315_a(u, v).func_181669_b(red, green, blue,
            (int) Math.round(255.0 * alpha)).func_181675_d();
    }

    private CruiseSky() {}
}
