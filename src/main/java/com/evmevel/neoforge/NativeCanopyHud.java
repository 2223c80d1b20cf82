/*
 * Builds textured HUD and side-display panels on a canopy from the vehicle's current flight state.
 * draw samples pitch, bank, heading, altitude and speeds, or falls back to values from the block
 * when there is no craft, and packs them with display settings into a Reading. emit looks up or
 * builds a texture for that Reading and writes each prepared Triangle twice, once per side.
 * texture paints FlightInstrumentFace through the Canvas adapter into one shared 512x512 AWT image
 * and copies it into a DynamicTexture. At most 32 textures are cached, least recently used first
 * out; clear releases them and drops the cached samples and font.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.canopy.CanopyFace;
import com.evmevel.canopy.CanopyGlazing;
import com.evmevel.canopy.CanopyPoint;
import com.evmevel.canopy.CanopyTransform;
import com.evmevel.neoforge.canopy.NativeCanopyRenderSnapshot;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.neoforge.vehicle.NativeVehiclePropulsion;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.screen.FlightInstrumentFace;
import com.evmevel.screen.VehicleInstrument;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the flight instrument face into a 128-column texture and maps it
 * onto the canopy's HUD and side display panels.
 */
public final class NativeCanopyHud {
    private static final int SIZE = 512;
    private static final int CACHE = 32;
    /**
     * Access-ordered map, so the first entry in iteration is the least recently used Reading,
     * which texture evicts once the cache is full.
     */
    private static final LinkedHashMap<Reading, ResourceLocation> textures = new LinkedHashMap<>(
            16, 0.75F, true);

    /**
     * Record equality covers every field, so two frames with the same rounded readings and
     * settings share one texture.
     */
    private record Reading(VehicleInstrument view, boolean front, boolean slope,
            boolean longCanopy, int height, int pitch, int bank, int heading,
            int altitude, int speed, int maxSpeed) {}

    private record FlightSample(long tick, int pitch, int bank, int heading,
            int altitude, int speed, int maxSpeed) {}

    /**
     * Weak keys let a sample vanish once its vehicle is no longer referenced elsewhere.
     */
    private static final Map<NativeGroundVehicle, FlightSample> flights =
            new WeakHashMap<>();

    /**
     * Reuses a vehicle's sample for up to three ticks, so every panel shows the
     * same reading and textures are not recomposed every frame.
     */
    private static FlightSample sample(NativeGroundVehicle craft, float partial) {
        long tick = craft.level().getGameTime();
        FlightSample current = flights.get(craft);
        // Example: a sample taken at tick 100 is returned at ticks 100, 101 and 102 and replaced
        // at 103. A game time earlier than the stored tick also forces a fresh sample.
        if (current != null && tick >= current.tick && tick - current.tick < 3)
            return current;
        NativeVehiclePropulsion.Readout flight = craft.flightReadout();
        FlightSample next = new FlightSample(tick,
                Math.round(craft.renderPitch(partial)),
                Math.round(craft.renderBank(partial)),
                Math.round(Mth.positiveModulo(craft.facing().toYRot() + 180
                        + Mth.rotLerp(partial, craft.yRotO, craft.getYRot()), 360)),
                (int) Math.round(craft.flightAltitude()),
                Math.round(Math.abs(craft.driveSpeed()) * 72),
                (int) Math.round(FlightEnvelope.reserveCruiseSpeed(
                        flight.ceiling(), flight.effectiveMass(), flight.thrust()) * 72.0));
        flights.put(craft, next);
        return next;
    }

    /**
     * Shared drawing surface for every texture build; it is cleared at the start of each build and
     * its pixels are copied out before the method returns.
     */
    private static final BufferedImage image = new BufferedImage(SIZE, SIZE,
            BufferedImage.TYPE_INT_ARGB);
    private static BufferedImage font;

    private NativeCanopyHud() {}

    public static void draw(NativeCanopyRenderer.Draw draw,
            NativeCanopyRenderSnapshot canopy, NativeGroundVehicle craft,
            BlockPos origin, float partial, PoseStack poses, MultiBufferSource buffers) {
        if (draw.hud.isEmpty() && draw.sideDisplay.isEmpty())
            return;
        // Without a craft, the canopy facing supplies the heading, the block origin's Y supplies
        // altitude, and attitude and speeds stay at zero.
        FlightSample flight = craft == null ? null : sample(craft, partial);
        int heading = flight == null
                ? Math.round((Direction.from3DDataValue(canopy.facing()).toYRot() + 180) % 360)
                : flight.heading;
        int pitch = flight == null ? 0 : flight.pitch;
        int bank = flight == null ? 0 : flight.bank;
        int altitude = flight == null ? origin.getY() : flight.altitude;
        int speed = flight == null ? 0 : flight.speed;
        int maxSpeed = flight == null ? 0 : flight.maxSpeed;
        CanopySettingsData settings = canopy.settings().data();
        boolean longCanopy = canopy.kind().equals("long_canopy");
        // The HUD reading takes its front and slope flags from the canopy kind and angle, while
        // the side display always passes false for both and uses its own material and display
        // height.
        boolean front = CanopySettingsData.supports(canopy.kind());
        if (!draw.hud.isEmpty())
            emit(draw.hud, new Reading(VehicleInstrument.forChoice(settings.material),
                    front, longCanopy && settings.angle >= 2, longCanopy,
                    CanopyGlazing.displayHeight(false), pitch, bank, heading,
                    altitude, speed, maxSpeed), poses, buffers);
        if (!draw.sideDisplay.isEmpty())
            emit(draw.sideDisplay, new Reading(
                    VehicleInstrument.forChoice(settings.material(true)),
                    false, false, longCanopy,
                    CanopyGlazing.displayHeight(true), pitch, bank, heading,
                    altitude, speed, maxSpeed), poses, buffers);
    }

    private static void emit(List<Triangle> triangles, Reading reading,
            PoseStack poses, MultiBufferSource buffers) {
        ResourceLocation texture = textures.get(reading);
        if (texture == null)
            texture = texture(reading);
        VertexConsumer sink = buffers.getBuffer(RenderType.entityCutout(texture));
        for (Triangle t : triangles) {
            CanopyFace face = t.face;
            CanopyPoint normal = t.normal;
            CanopyPoint a = t.a, b = t.b, c = t.c;
            int i = t.index;
            boolean flip = t.flip;
            // Pass +1 draws the front face; pass -1 swaps a and c to reverse the winding for the
            // back face and inverts the mirror flag so the decal is not read backwards from that
            // side.
            for (int sign = 1; sign >= -1; sign -= 2) {
                boolean mirror = sign > 0 ? flip : !flip;
                // Vertex a uses UV index 0 and c uses i + 1, matching the fan order that triangles
                // built from the face.
                vertex(sink, poses, sign > 0 ? a : c, normal, sign, face,
                        sign > 0 ? 0 : i + 1, mirror);
                vertex(sink, poses, b, normal, sign, face, i, mirror);
                vertex(sink, poses, sign > 0 ? c : a, normal, sign, face,
                        sign > 0 ? i + 1 : 0, mirror);
                // The last vertex is written twice so each triangle fills a four-vertex quad in
                // the buffer.
                vertex(sink, poses, sign > 0 ? c : a, normal, sign, face,
                        sign > 0 ? i + 1 : 0, mirror);
            }
        }
    }

    /**
     * One fan triangle of a canopy face, already rotated to the canopy facing, with UV index i for
     * vertex b and i + 1 for vertex c.
     */
    record Triangle(CanopyFace face, int index,
            CanopyPoint a, CanopyPoint b, CanopyPoint c,
            CanopyPoint normal, boolean flip) {}

    /**
     * Splits each face into a fan around vertex 0: a face with five points yields triangles
     * (0,1,2), (0,2,3) and (0,3,4). The returned list cannot be modified.
     */
    static List<Triangle> triangles(List<CanopyFace> faces, int facing) {
        ArrayList<Triangle> result = new ArrayList<>();
        for (CanopyFace face : faces)
            for (int i = 1; i + 1 < face.points(); i++) {
                CanopyPoint a = CanopyTransform.rotate(face.vertex(0), facing);
                CanopyPoint b = CanopyTransform.rotate(face.vertex(i), facing);
                CanopyPoint c = CanopyTransform.rotate(face.vertex(i + 1), facing);
                CanopyPoint normal = b.subtract(a).crossProduct(c.subtract(a))
                        .normalize();
                // Drops triangles whose rotated corners are collinear or coincident, since their
                // cross product gives no usable normal.
                if (normal.lengthSquared() < 1.0E-12)
                    continue;
                // Mirror projection reverses winding: preserve the decal's
                // orientation for each of the two culled passes.
                boolean flip = (face.u(i) - face.u(0)) * (face.v(i + 1) - face.v(0))
                        - (face.v(i) - face.v(0)) * (face.u(i + 1) - face.u(0)) < 0;
                result.add(new Triangle(face, i, a, b, c, normal, flip));
            }
        return List.copyOf(result);
    }

    private static void vertex(VertexConsumer sink, PoseStack poses, CanopyPoint p,
            CanopyPoint n, int sign, CanopyFace face, int i, boolean flip) {
        // The front pass is pushed 0.002 outward along the normal and the back pass 0.002 inward,
        // with the normal negated to match.
        double lift = sign * .002; // the panel hugs the skin without z-fighting it
        sink.addVertex(poses.last().pose(),
                (float) (p.x + n.x * lift),
                (float) (p.y + n.y * lift),
                (float) (p.z + n.z * lift))
                .setColor(-1)
                .setUv((float) (flip ? 1 - face.u(i) : face.u(i)),
                        (float) (1 - face.v(i)))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(poses.last(), (float) n.x * sign, (float) n.y * sign,
                        (float) n.z * sign);
    }

    private static ResourceLocation texture(Reading reading) {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Clear);
            graphics.fillRect(0, 0, SIZE, SIZE);
            graphics.setComposite(AlphaComposite.SrcOver);
            // The instrument face is drawn 128 units wide, so x is scaled by 4 to fill 512 pixels,
            // and y by 512 over the display height; a height of 256 gives a y scale of 2.
            graphics.scale(4, SIZE / (double) reading.height);
            FlightInstrumentFace.draw(new Canvas(graphics), reading.view,
                    reading.height, reading.pitch, reading.bank, reading.heading,
                    reading.altitude, reading.speed, reading.maxSpeed, reading.front,
                    reading.slope, reading.longCanopy);
        } finally {
            graphics.dispose();
        }
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        ResourceLocation id;
        // A full cache evicts its least recently used entry and reuses that id, so ids never go
        // past canopy_hud_31.
        if (textures.size() == CACHE) {
            Iterator<Map.Entry<Reading, ResourceLocation>> entries = textures.entrySet().iterator();
            id = entries.next().getValue();
            entries.remove();
            manager.release(id);
        } else
            id = ResourceLocation.fromNamespaceAndPath("evmevel",
                    "dynamic/canopy_hud_" + textures.size());
        // The calloc flag gives zero-filled pixels, which is why fully transparent source pixels
        // can be skipped below.
        DynamicTexture texture = new DynamicTexture(SIZE, SIZE, true);
        NativeImage pixels = texture.getPixels();
        int[] colors = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < SIZE; ++y)
            for (int x = 0; x < SIZE; ++x) {
                int c = colors[y * SIZE + x];
                if (c != 0)
                    pixels.setPixelRGBA(x, y, c & 0xFF00FF00 | (c & 0xFF) << 16
                            | (c >>> 16) & 0xFF);
            }
        texture.upload();
        manager.register(id, texture);
        // Inserting the new entry makes it the most recently used, so it survives the next
        // eviction.
        textures.put(reading, id);
        return id;
    }

    /**
     * Releases every cached texture and resets the samples and the glyph sheet, so the next draw
     * rebuilds all of them from current resources.
     */
    public static void clear() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation id : textures.values())
            manager.release(id);
        textures.clear();
        flights.clear();
        font = null;
    }

    /**
     * Adapts FlightInstrumentFace drawing calls to Graphics2D, in the 128-unit coordinate space
     * that texture sets up.
     */
    private static final class Canvas implements FlightInstrumentFace.Canvas {
        private final Graphics2D g;
        private AffineTransform saved;
        private final Path2D.Double quad = new Path2D.Double();
        /**
         * Vertices received toward the current quad, from 0 to 3; it returns to 0 after the fourth
         * one fills the quad.
         */
        private int vertices;

        Canvas(Graphics2D graphics) {
            g = graphics;
        }

        @Override
        public void begin() {}

        @Override
        public void end() {}

        @Override
        public void background(int height, int color) {
            g.setColor(new Color(color, true));
            // Always 128 units wide, the full width of the instrument face before texture's scale
            // of 4.
            g.fillRect(0, 0, 128, height);
        }

        @Override
        public void pushHud(float scale, double x, double y, double originX, double originY) {
            // Only a single transform is kept, and popHud restores the one saved by the latest
            // call.
            saved = g.getTransform();
            g.translate(x, y);
            g.scale(scale, scale);
            g.translate(-originX, -originY);
        }

        @Override
        public void popHud() {
            g.setTransform(saved);
        }

        @Override
        public void vertex(double x, double y, double z, int color) {
            // The z coordinate is ignored; every fourth vertex closes and fills the quad in that
            // vertex's colour.
            if (vertices++ == 0) {
                quad.reset();
                quad.moveTo(x, y);
            } else
                quad.lineTo(x, y);
            if (vertices == 4) {
                quad.closePath();
                g.setColor(new Color(color, true));
                g.fill(quad);
                vertices = 0;
            }
        }

        @Override
        public void label(String value, double x, double y, double width, float scale,
                int rgb) {
            // Glyphs come from the vanilla ASCII font sheet, sampled as an 8x8
            // mask per character and filled in the label colour.
            if (font == null) {
                ResourceLocation path = ResourceLocation.withDefaultNamespace(
                        "textures/font/ascii.png");
                try (InputStream stream = Minecraft.getInstance().getResourceManager()
                        .getResourceOrThrow(path).open()) {
                    font = ImageIO.read(stream);
                } catch (IOException ex) {
                    throw new IllegalStateException("Loading the Minecraft HUD numerals", ex);
                }
            }
            // Widths come from the game font while the glyphs come from the sheet below, so
            // spacing follows the game's own text metrics.
            int measured = Minecraft.getInstance().font.width(value);
            var before = g.getTransform();
            // Shrinks the label to fit the given width and never enlarges it past scale. Example:
            // measured 40, width 20, scale 1 gives fit 0.5, and the text is centred on x by
            // shifting 10 units left.
            double fit = Math.min(scale, width / Math.max(1, measured));
            g.translate(x - measured * fit / 2, y);
            g.scale(fit, fit);
            g.setColor(new Color(rgb | 0xFF000000, true));
            // The sheet holds 16 by 16 glyph cells, so each cell is a sixteenth of its width.
            int cell = font.getWidth() / 16;
            for (int i = 0; i < value.length(); ++i) {
                char ch = value.charAt(i);
                // The degree sign is not sampled from the sheet; it is drawn as a small square
                // outline.
                if (ch == '\u00B0')
                    g.drawRect(0, 0, 2, 2);
                else {
                    int ox = (ch % 16) * cell;
                    int oy = (ch / 16) * cell;
                    for (int row = 0; row < 8; ++row)
                        for (int col = 0; col < 8; ++col)
                            if ((font.getRGB(ox + col * cell / 8, oy + row * cell / 8) >>> 24) > 127)
                                g.fillRect(col, row, 1, 1);
                }
                // Advances by the game font's width for this character, in the already scaled
                // label space.
                g.translate(Minecraft.getInstance().font.width(Character.toString(ch)), 0);
            }
            g.setTransform(before);
        }
    }
}
