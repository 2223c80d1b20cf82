/*
 * Renders assorted utility blocks from precomputed geometry in a bundled JSON file, loaded once
 * into DATA. The file's textures array sets the texture count, and its states object maps a key
 * built from the block id, facing and some block states to a list of faces. Each face is a texture
 * index followed by vertices of x, y, z, u and v, passed to MapSurface.emit as one polygon.
 */
package com.evmevel.dynmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

public final class UtilityModelRenderer extends CustomRenderer {
    /**
     * Loaded during class initialization; a missing resource or read error becomes an
     * IllegalStateException, so the class cannot initialize without its data.
     */
    private static final JsonObject DATA = load();

    private static JsonObject load() {
        try (InputStream stream = UtilityModelRenderer.class.getResourceAsStream(
                "/assets/evmevel/data/dynmap_utility_models.json")) {
            if (stream == null) throw new IOException("Missing utility map geometry");
            return new JsonParser().parse(new InputStreamReader(stream, "UTF-8")).getAsJsonObject();
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Override
    public String[] getTileEntityFieldsNeeded() {
        return new String[]{"TrackStyle"};
    }

    @Override
    protected int getMaximumTextureCount() {
        return DATA.getAsJsonArray("textures").size();
    }

    private static String property(DynmapBlockState state, String name, String fallback,
                                   String... values) {
        // Returns the first listed value the state matches, in list order, and the fallback when
        // none match.
        for (String value : values) if (state.isStateMatch(name, value)) return value;
        return fallback;
    }

    @Override
    public RenderPatch[] getRenderPatchList(MapDataContext ctx) {
        DynmapBlockState state = ctx.getBlockType();
        // Drops the namespace; a name without a colon stays whole, since indexOf gives -1.
        String id = state.blockName.substring(state.blockName.indexOf(':') + 1);
        if (id.equals("compact_track") || id.equals("armoured_track") || id.equals("bogie_track")) {
            Object style = ctx.getBlockTileEntityField("TrackStyle");
            // The three track blocks swap geometry by TrackStyle: values 0, 1 and 2 select
            // compact, armoured and bogie, and any other value keeps the block's own id.
            if (style instanceof Number) {
                int choice = ((Number)style).intValue();
                if (choice >= 0 && choice < 3) id = new String[]{"compact_track","armoured_track",
                        "bogie_track"}[choice];
            }
        }
        // Facing defaults to north when the state matches none of the six values.
        String facing = property(state, "facing", "north",
                "north", "east", "south", "west", "up", "down");
        // Geometry is stored per block id, facing and any shape-relevant state
        String key = id + "/" + facing;
        // Only these blocks add state parts to the key; e.g. a locked top coupler slab facing east
        // looks up vehicle_coupler_slab/east/true/top.
        if (id.equals("data_chip_programmer")) key += "/" + property(state, "part",
                "0", "0", "1", "2", "3");
        else if (id.equals("square_coupler") || id.equals("vehicle_coupler_slab")) {
            key += "/" + property(state, "locked", "false", "false", "true");
            if (id.equals("vehicle_coupler_slab")) key += "/" + property(state, "half",
                    "bottom", "bottom", "top");
        }
        JsonArray faces = DATA.getAsJsonObject("states").getAsJsonArray(key);
        // An unknown key draws nothing instead of failing.
        if (faces == null) return new RenderPatch[0];
        List<RenderPatch> result = new ArrayList<>();
        for (JsonElement element : faces) {
            JsonArray face = element.getAsJsonArray();
            int texture = face.get(0).getAsInt();
            List<MapSurface.Vertex> polygon = new ArrayList<>();
            // Element 0 is the texture index, so vertices start at 1.
            for (int i = 1; i < face.size(); i++) {
                JsonArray v = face.get(i).getAsJsonArray();
                polygon.add(new MapSurface.Vertex(
                        new Vec3d(v.get(0).getAsDouble(),v.get(1).getAsDouble(),v.get(2).getAsDouble()),
                        v.get(3).getAsDouble(),v.get(4).getAsDouble()));
            }
            MapSurface.emit(ctx,result,polygon,texture);
        }
        return result.toArray(new RenderPatch[0]);
    }
}
