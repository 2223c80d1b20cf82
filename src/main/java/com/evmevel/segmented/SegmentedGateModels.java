/*
 * Parses the twelve bundled gate model files (three kinds by four parts) into SegmentedGateShape
 * models when the class initialises, then precomputes connector lists for every pair of parts
 * toward the row above and the row below. Each file is read with a 64 KiB cap, and a file without
 * "elements" follows its "parent" chain up to 16 levels inside the evmevel namespace. Any missing,
 * oversized or malformed file makes class initialisation fail. Lookups then index these tables by
 * kind and by a join mask reduced to a part.
 */
package com.evmevel.segmented;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Loads canonical gate geometry from bundled models and rejects malformed ones.
 */
public final class SegmentedGateModels {
    private static final int MAX_MODEL_BYTES = 64 * 1024;
    /**
     * Indexed by kind, then part, in the same part order as SegmentedGateJoin's part names.
     */
    private static final SegmentedGateShape.Model[][] MODELS = new SegmentedGateShape.Model[3][4];
    /**
     * Indexed by kind, own part, peer part, then side: 1 above, 0 below.
     */
    private static final List<SegmentedGateShape.Connector>[][][][] CONNECTORS = new List[3][4][4][2];
    static {
        for (int kind = 0; kind < 3; kind++) {
            for (int part = 0; part < 4; part++) {
                MODELS[kind][part] = read(kind, part);
            }
        }
        for (int kind = 0; kind < 3; kind++) {
            for (int part = 0; part < 4; part++) {
                for (int peer = 0; peer < 4; peer++) {
                    for (int side = 0; side < 2; side++) {
                        // Built for every combination whether or not the masks join; connectors()
                        // filters by the join bit, 8 above and 4 below.
                        CONNECTORS[kind][part][peer][side] = SegmentedGateShape.connectors(
                                MODELS[kind][part], MODELS[kind][peer], side == 1,
                                side == 1 ? 1 << 3 : 1 << 2);
                    }
                }
            }
        }
    }

    /**
     * Reduces a mask to the same part index as SegmentedGateJoin.variantIndex, so geometry and
     * model ids agree; mask 13 (LEFT | BELOW | ABOVE) has low bits 1 and gives part 3.
     */
    private static int part(int mask) {
        if ((mask & ~15) != 0) {
            throw new IllegalArgumentException("Gate mask");
        }
        switch (mask & 3) {
            case 1:
                return 3;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    private static void kind(int kind) {
        if (kind < 0 || kind > 2) {
            throw new IllegalArgumentException("Gate kind");
        }
    }

    /**
     * Returns parsed geometry for one gate kind and join mask.
     */
    public static SegmentedGateShape.Model model(int kind, int mask) {
        kind(kind);
        return MODELS[kind][part(mask)];
    }

    /**
     * Returns precomputed connector geometry toward the row above or below,
     * or an empty list when that side is not joined.
     */
    public static List<SegmentedGateShape.Connector> connectors(
            int kind, int mask, int peerMask, boolean above) {
        kind(kind);
        int part = part(mask);
        int peer = part(peerMask);
        // Even when the own mask lacks the bit and an empty list is returned, peerMask has already
        // been range-checked above.
        return (mask & (above ? 1 << 3 : 1 << 2)) == 0 ? Collections.<SegmentedGateShape.Connector>emptyList()
                : CONNECTORS[kind][part][peer][above ? 1 : 0];
    }

    /**
     * Returns the source model document, taking elements from its parents when absent.
     */
    public static JsonObject document(int kind, int mask) {
        kind(kind);
        // Strips the "evmevel:" prefix from the model id to form the classpath resource path.
        String path = "/assets/evmevel/models/"
                + SegmentedGateJoin.model(kind, mask).substring("evmevel:".length())
                + ".json";
        try {
            // raw parses afresh on every call, so adding elements changes only the returned
            // object.
            JsonObject root = raw(path);
            if (!root.has("elements")) {
                // Re-reads this file and walks its parents, taking elements from the first
                // ancestor that has them.
                root.add("elements", elements(path, 0).get("elements"));
            }
            return root;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read canonical gate artwork " + path, failure);
        }
    }

    /**
     * Requires exactly three entries; a non-numeric entry throws, and read reports it with the
     * path.
     */
    private static float[] vector(JsonObject object, String name) {
        JsonArray values = object.getAsJsonArray(name);
        if (values == null || values.size() != 3) {
            throw new IllegalArgumentException("Gate vector " + name);
        }
        return new float[] {values.get(0).getAsFloat(), values.get(1).getAsFloat(),
                values.get(2).getAsFloat()};
    }

    private static SegmentedGateShape.Model read(int kind, int part) {
        // Same order as SegmentedGateJoin.style and its part names, so the indexes line up.
        String[] styles = {"picket", "industrial", "lattice"};
        String[] parts = {"single", "left", "middle", "right"};
        String path = "/assets/evmevel/models/block/segmented_gates/"
                + styles[kind] + "_" + parts[part] + ".json";
        try {
            JsonObject root = elements(path, 0);
            JsonArray elements = root.getAsJsonArray("elements");
            // Each model must hold 1 through 128 elements.
            if (elements == null || elements.size() < 1
                    || elements.size() > 128) {
                throw new IOException("Gate element capacity " + path);
            }
            SegmentedGateShape.Element[] prepared = new SegmentedGateShape.Element[elements.size()];
            // Bit i is set when faces[i] is present; only "up" and "north" give 2 + 4 = 6.
            String[] faces = {"down", "up", "north", "south", "west", "east"};
            for (int index = 0; index < prepared.length; index++) {
                JsonObject element = elements.get(index).getAsJsonObject();
                JsonObject faceMap = element.getAsJsonObject("faces");
                int mask = 0;
                if (faceMap == null) {
                    throw new IOException("Missing gate faces");
                }
                for (int face = 0; face < faces.length; face++) {
                    if (faceMap.has(faces[face])) {
                        mask |= 1 << face;
                    }
                }
                JsonObject rotation = element.has("rotation")
                        ? element.getAsJsonObject("rotation") : null;
                int axis = -1;
                float angle = 0.0F;
                float[] origin = null;
                boolean rescale = false;
                // Without rotation, axis stays -1, angle 0 and origin null; a rotation lacking
                // axis or angle throws a NullPointerException, caught below.
                if (rotation != null) {
                    String name = rotation.get("axis").getAsString();
                    axis = "x".equals(name) ? 0 : "y".equals(name) ? 1
                            : "z".equals(name) ? 2 : -1;
                    if (axis < 0) {
                        throw new IOException("Invalid gate axis");
                    }
                    angle = rotation.get("angle").getAsFloat();
                    origin = vector(rotation, "origin");
                    rescale = rotation.has("rescale") && rotation.get("rescale").getAsBoolean();
                }
                prepared[index] = new SegmentedGateShape.Element(vector(element, "from"),
                        vector(element, "to"), axis, angle, origin, rescale, mask);
            }
            return new SegmentedGateShape.Model(kind, prepared);
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Cannot prepare canonical gate geometry " + path, failure);
        }
    }

    private static JsonObject raw(String path) throws IOException {
        try (InputStream stream = SegmentedGateModels.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("Missing canonical gate model " + path);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4_096];
            int count;
            while ((count = stream.read(chunk)) != -1) {
                // Checked before writing, so a file may be exactly 65536 bytes but not one byte
                // more.
                if (bytes.size() + count > MAX_MODEL_BYTES) {
                    throw new IOException("Oversized canonical gate model " + path);
                }
                bytes.write(chunk, 0, count);
            }
            // A top level that is not a JSON object throws from getAsJsonObject.
            return new JsonParser().parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /**
     * The depth limit stops parent cycles; the pattern accepts only lowercase letters, digits,
     * underscores and slashes after the namespace, so a parent path contains no dots.
     */
    private static JsonObject elements(String path, int depth) throws IOException {
        if (depth >= 16) {
            throw new IOException("Gate parent depth");
        }
        JsonObject root = raw(path);
        if (root.has("elements")) {
            return root;
        }
        if (!root.has("parent")) {
            throw new IOException("Missing gate elements");
        }
        String parent = root.get("parent").getAsString();
        if (!parent.matches("evmevel:[a-z0-9_/]+")) {
            throw new IOException("Invalid canonical gate parent");
        }
        return elements("/assets/evmevel/models/" + parent.substring("evmevel:".length()) + ".json",
                depth + 1);
    }

    private SegmentedGateModels() {
    }
}
