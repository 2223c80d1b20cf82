// Stand-in for the Dynmap mod's loading of a mod's custom renderers (no registry serves it): reads the mod's model definition file, creates each renderer it names and renders a block through it.
package org.dynmap.renderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;

public final class StandInDynmap {
    /** A customblock line: the block's id and the renderer made from the class it names. */
    public record Custom(String id, CustomRenderer renderer) {}

    /** A patch as the factory made it: the corner, u and v ends (three points), the u and v bounds, its side and texture. */
    public record Patch(double[] corners, double[] bounds, RenderPatchFactory.SideVisible side, int texture) implements RenderPatch {
        @Override public int getTextureIndex() { return texture; }
    }

    public final List<Custom> customs = new ArrayList<>();
    private String file;

    /** Reads renderdata/MODID-models.txt as Dynmap reads a model definition file, and makes the renderer of each customblock line. */
    public void load(String modId) throws IOException, ReflectiveOperationException {
        file = "renderdata/" + modId + "-models.txt";
        try (InputStream in = StandInDynmap.class.getResourceAsStream("/" + file)) {
            if (in == null) throw new IOException("no " + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("customblock:")) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                for (String pair : line.substring("customblock:".length()).split(",")) {
                    int split = pair.indexOf('=');
                    if (split > 0) fields.put(pair.substring(0, split).strip(), pair.substring(split + 1).strip());
                }
                Object renderer = Class.forName(fields.get("class")).getDeclaredConstructor().newInstance();
                customs.add(new Custom(fields.get("id"), (CustomRenderer) renderer));
            }
        }
    }

    /** The patches of the block's default state, as the map first meets a block before any tile data reaches it. */
    public RenderPatch[] render(Custom custom) {
        IBlockState state = Block.func_149684_b(custom.id()).func_176223_P();
        StringJoiner properties = new StringJoiner(",");
        for (Map.Entry<IProperty<?>, Comparable<?>> entry : state.func_177228_b().entrySet())
            properties.add(entry.getKey().func_177701_a() + "=" + name(entry.getKey(), entry.getValue()));
        DynmapBlockState block = new DynmapBlockState(custom.id(), properties.toString());
        DynmapBlockState air = new DynmapBlockState("minecraft:air", "");
        RenderPatchFactory factory = new RenderPatchFactory() {
            @Override
            public RenderPatch getPatch(double x0, double y0, double z0, double xu, double yu, double zu, double xv,
                    double yv, double zv, double uMin, double uMax, double vMin, double vMinAtUMax, double vMax,
                    double vMaxAtUMax, SideVisible side, int texture) {
                return new Patch(new double[] {x0, y0, z0, xu, yu, zu, xv, yv, zv},
                        new double[] {uMin, uMax, vMin, vMinAtUMax, vMax, vMaxAtUMax}, side, texture);
            }

            @Override
            public RenderPatch getRotatedPatch(RenderPatch patch, int xRotation, int yRotation, int zRotation, int texture) {
                Patch from = (Patch) patch;
                double[] corners = from.corners().clone();
                for (int point = 0; point < 9; point += 3) {
                    rotate(corners, point, 1, 2, xRotation);
                    rotate(corners, point, 2, 0, yRotation);
                    rotate(corners, point, 0, 1, zRotation);
                }
                return new Patch(corners, from.bounds(), from.side(), texture);
            }
        };
        return custom.renderer().getRenderPatchList(new MapDataContext() {
            public RenderPatchFactory getPatchFactory() { return factory; }
            public DynmapBlockState getBlockType() { return block; }
            // Every neighbour reads as air and only the origin as the block itself, unlike Dynmap,
            // which hands a renderer the blocks that really surround it in the world.
            public DynmapBlockState getBlockTypeAt(int x, int y, int z) { return x == 0 && y == 0 && z == 0 ? block : air; }
            // Tile entity fields are always null here, whereas Dynmap fills the fields a renderer
            // names in getTileEntityFieldsNeeded from the block's tile entity.
            public Object getBlockTileEntityField(String field) { return null; }
            public Object getBlockTileEntityFieldAt(String field, int x, int y, int z) { return null; }
            // Coordinates are fixed at 0, whereas Dynmap reports the block's position in the
            // world.
            public int getX() { return 0; }
            public int getY() { return 0; }
            public int getZ() { return 0; }
        });
    }

    /** One line for the file, then one per renderer: the blocks it draws and what it rendered for the first of them. */
    public List<String> summary() {
        List<String> lines = new ArrayList<>();
        lines.add(file + ": " + customs.size() + " custom blocks");
        Map<Class<?>, List<Custom>> byRenderer = new LinkedHashMap<>();
        for (Custom custom : customs) byRenderer.computeIfAbsent(custom.renderer().getClass(), k -> new ArrayList<>()).add(custom);
        for (List<Custom> group : byRenderer.values()) {
            Custom first = group.get(0);
            RenderPatch[] patches = render(first);
            int highest = -1;
            for (RenderPatch patch : patches) highest = Math.max(highest, patch.getTextureIndex());
            lines.add(first.renderer().getClass().getSimpleName() + ": " + group.size() + " blocks; " + first.id() + " "
                    + patches.length + " patches, highest texture " + highest + " of "
                    + first.renderer().getMaximumTextureCount());
        }
        return lines;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(IProperty property, Comparable value) {
        return property.func_177702_a(value);
    }

    /** Turns one point of the corners about the block centre by degrees, in the plane of axes a and b. */
    private static void rotate(double[] corners, int point, int a, int b, int degrees) {
        if (degrees % 360 == 0) return;
        double angle = Math.toRadians(degrees), cos = Math.cos(angle), sin = Math.sin(angle);
        double pa = corners[point + a] - 0.5, pb = corners[point + b] - 0.5;
        corners[point + a] = 0.5 + pa * cos - pb * sin;
        corners[point + b] = 0.5 + pa * sin + pb * cos;
    }
}
