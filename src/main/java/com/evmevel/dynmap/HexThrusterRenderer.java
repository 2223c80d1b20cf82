/*
 * Draws hexagonal thruster blocks for dynmap by looking up polygon lists in a JSON file loaded
 * once. The lookup key combines the block id, facing, a mode of off, on or stream taken from
 * tile-entity fields and block state, and the block's place in a connected group. Neighbours in
 * the panel plane join a 2x2 or 3x3 group through ConnectedSquare when they share block name,
 * facing and mode and allow joining. Each polygon is emitted as a triangle fan, and results are
 * rebuilt on every call rather than cached.
 */
package com.evmevel.dynmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.blocks.PanelPlane;
import com.evmevel.render.ConnectedSquare;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

public final class HexThrusterRenderer extends CustomRenderer {

    /**
     * Returned as a clone so callers cannot change the shared array.
     */
    private static final String[] FIELDS = {
        "PropulsionJoin", "ParticleLevel", "ParticleStream",
        "SignalBrightness", "ParticleThreshold",
        "ChannelLevel", "RedstoneInverted"
    };

    private static final JsonObject DATA = load();

    private static JsonObject load() {

        try (InputStream in =
                 HexThrusterRenderer.class.getResourceAsStream(
                     "/assets/evmevel/data/dynmap_hex_thrusters.json")) {

            if (in == null) {
                throw new IOException("Missing hexagonal map geometry");
            }

            return new JsonParser()
                .parse(new InputStreamReader(in, "UTF-8"))
                .getAsJsonObject();

        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getTileEntityFieldsNeeded() {

        return FIELDS.clone();
    }

    @Override
    protected int getMaximumTextureCount() {

        return DATA.getAsJsonArray("textures").size();
    }

    /**
     * The block's own fields are read without an offset, and every other cell is read relative to
     * it.
     */
    private static Object field(
            MapDataContext c, String name, int x, int y, int z) {

        return x == 0 && y == 0 && z == 0
            ? c.getBlockTileEntityField(name)
            : c.getBlockTileEntityFieldAt(name, x, y, z);
    }

    /**
     * Booleans count as 1 or 0; null and any other type give the fallback.
     */
    private static int integer(Object value, int fallback) {

        return value instanceof Number
            ? ((Number) value).intValue()
            : value instanceof Boolean
                ? ((Boolean) value) ? 1 : 0
                : fallback;
    }

    private static boolean join(
            MapDataContext c, int x, int y, int z) {

        // A block with no PropulsionJoin field joins by default.
        return integer(field(c, "PropulsionJoin", x, y, z), 1) != 0;
    }

    /**
     * The first matching facing of the six wins, and the result is "north" when none match.
     */
    private static String facing(DynmapBlockState state) {

        for (String name : new String[] {
                 "north", "east", "south", "west", "up", "down"
             }) {

            if (state.isStateMatch("facing", name)) {
                return name;
            }
        }

        return "north";
    }

    /**
     * When ParticleLevel is absent, the particle amount falls back to ParticleStream and then to
     * the particles block-state property. An inverted level is mirrored, so 3 becomes 12. For
     * example, a proportional block at level 5 that is inverted reaches 10, which meets the
     * default threshold of 8, so it streams.
     */
    private static String mode(MapDataContext c,
                               DynmapBlockState state, int x, int y, int z) {

        if (!state.isStateMatch("powered", "true")) {
            return "off";
        }

        int particles =
            integer(
                field(c, "ParticleLevel", x, y, z),
                integer(
                    field(c, "ParticleStream", x, y, z),
                    state.isStateMatch("particles", "true") ? 1 : 0));
        boolean proportional =
            integer(
                field(c, "SignalBrightness", x, y, z), 0) != 0;
        int level =
            integer(
                field(c, "ChannelLevel", x, y, z), 0);

        if (integer(
                field(c, "RedstoneInverted", x, y, z), 0) != 0) {

            level = 15 - level;
        }

        boolean stream =
            particles > 0
                && (!proportional
                    || level
                        >= integer(
                            field(c, "ParticleThreshold",
                                  x, y, z), 8));

        return stream ? "stream" : "on";
    }

    @Override
    public RenderPatch[] getRenderPatchList(MapDataContext context) {

        DynmapBlockState self = context.getBlockType();
        String face = facing(self);
        String mode = mode(context, self, 0, 0, 0);
        PanelPlane plane = PanelPlane.of(EnumFacing.func_176739_a(face));
        // Each candidate cell (u, v) maps to a world offset through the plane's right and up
        // vectors. A non-joining block stays a single block without checking neighbours.
        ConnectedSquare.Part part =
            join(context, 0, 0, 0)
                ? ConnectedSquare.findPartitioned(
                      3,
                      (u, v) -> {
                          int x =
                                  plane.right.func_82601_c() * u
                                      + plane.up.func_82601_c() * v;
                          int y =
                                  plane.right.func_96559_d() * u
                                      + plane.up.func_96559_d() * v;
                          int z =
                                  plane.right.func_82599_e() * u
                                      + plane.up.func_82599_e() * v;
                          DynmapBlockState next =
                                  x == 0 && y == 0 && z == 0
                                      ? self : context
                                          .getBlockTypeAt(x, y, z);

                          return next != null
                              && self.blockName.equals(next.blockName)
                              && face.equals(facing(next))
                              && mode.equals(
                                  mode(context, next, x, y, z))
                              && join(context, x, y, z);
                      }
                  )
                : ConnectedSquare.Part.SINGLE;
        // Single blocks use "single", 3-wide groups use names such as "s3_x1_y2", and 2x2 groups
        // name corners, so x 1 and y 0 gives "bottom_right".
        String selected =
            part.isSingle()
                ? "single"
                : part.size == 3
                    ? "s3_x" + part.x + "_y" + part.y
                    : part.y == 0
                        ? part.x == 0 ? "bottom_left" : "bottom_right"
                        : part.x == 0 ? "top_left" : "top_right";
        // A name without a colon gives indexOf -1, so the whole name is used.
        String id =
            self.blockName.substring(
                self.blockName.indexOf(':') + 1);
        JsonArray faces =
            DATA.getAsJsonObject("states").getAsJsonArray(
                id + "/" + face + "/" + mode + "/" + selected);

        // An unknown combination of id, facing, mode and part draws nothing.
        if (faces == null) {
            return new RenderPatch[0];
        }

        List<RenderPatch> patches = new ArrayList<>();

        // Each entry holds the texture index followed by the polygon's vertices.
        for (JsonElement entry : faces) {

            // Element 0 is the texture index; every later element is an x, y, z, u, v row.
            JsonArray polygon = entry.getAsJsonArray();
            List<MapSurface.Vertex> vertices = new ArrayList<>();

            for (int i = 1; i < polygon.size(); i++) {

                JsonArray v = polygon.get(i).getAsJsonArray();
                vertices.add(
                    new MapSurface.Vertex(
                        new Vec3d(
                            v.get(0).getAsDouble(),
                            v.get(1).getAsDouble(),
                            v.get(2).getAsDouble()
                        ),
                        v.get(3).getAsDouble(),
                        v.get(4).getAsDouble()
                    )
                );
            }

            // Emit the polygon as a triangle fan.
            for (int i = 1; i < vertices.size() - 1; i++) {

                // A polygon with n vertices yields n - 2 triangles sharing vertex 0, so a quad
                // gives (0,1,2) and (0,2,3), and fewer than three vertices emit nothing.
                MapSurface.emit(
                    context, patches,
                    Arrays.asList(
                        vertices.get(0),
                        vertices.get(i),
                        vertices.get(i + 1)),
                    polygon.get(0).getAsInt());
            }
        }

        return patches.toArray(new RenderPatch[0]);
    }
}
