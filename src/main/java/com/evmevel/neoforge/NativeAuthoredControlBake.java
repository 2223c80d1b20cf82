/*
 * Rebuilds a plain baked block model so its quads sit exactly on the faces described by authored
 * JSON elements. The authored elements' faces are computed once in block space, with per-element
 * rotation and optional rescale first, then the x/y blockstate rotation about the block centre.
 * Each baked quad is then matched by corner positions against that face list and rewritten with
 * the face's exact positions, corner order and facing, keeping its other vertex data. The
 * rewritten quads for all seven side keys are captured up front and served by a wrapper; models of
 * any other class pass through unchanged.
 */
package com.evmevel.neoforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Native baked-quad adapter for authored control overrides. */
final class NativeAuthoredControlBake {
    /**
     * True only when the class is exactly SimpleBakedModel, so subclasses fail, or when the model
     * is a wrapper already returned by correct.
     */
    static boolean isStatic(BakedModel model) {
        return model.getClass() == SimpleBakedModel.class || model instanceof Corrected;
    }

    static BakedModel correct(
            BakedModel shared,
            BlockState state,
            NativeMountedControlGeometry.Authored authored) {
        // Exact-class test, so a Corrected result passed in again is returned as is and never
        // corrected twice.
        if (shared.getClass() != SimpleBakedModel.class) return shared;
        // Computed once and shared by every side's quads below.
        List<Face> faces = faces(authored);
        Map<Direction, List<BakedQuad>> sides = new HashMap<>();
        // The null key holds the general, unculled quads; HashMap accepts it, so getQuads(state,
        // null, ...) finds them later.
        for (Direction side : new Direction[]{null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            List<BakedQuad> quads = new ArrayList<>();
            // Quads are captured once here with seed 0, empty ModelData and no layer; whatever
            // these arguments select is what the wrapper serves from then on.
            for (BakedQuad quad : shared.getQuads(state, side, RandomSource.create(0L), ModelData.EMPTY, null)) {
                quads.add(correct(quad, faces));
            }
            sides.put(side, List.copyOf(quads));
        }
        return new Corrected(shared, sides);
    }

    /**
     * Answers both getQuads overloads from the stored map, ignoring state, random, data and layer;
     * all seven keys are filled, so any Direction or null finds a list. Other calls go to the
     * wrapped model.
     */
    private static final class Corrected extends BakedModelWrapper<BakedModel> {
        private final Map<Direction, List<BakedQuad>> sides;

        Corrected(BakedModel shared, Map<Direction, List<BakedQuad>> sides) {
            super(shared);
            this.sides = sides;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return this.sides.get(side);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                ModelData data, RenderType layer) {
            return this.sides.get(side);
        }
    }

    /**
     * Four block-space corners, in the order the corrected quad's vertices will take, plus the
     * facing derived from them.
     */
    private record Face(float[][] points, Direction direction) {}
    /** Box corner indices (bit 4 = x, 2 = y, 1 = z) of each face, in Direction 3D data order. */
    private static final int[][] VERTICES = {
            {1, 0, 4, 5}, {2, 3, 7, 6}, {6, 4, 0, 2},
            {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}
    };

    private static float[][] identity() {
        float[][] value = new float[4][4];
        for (int i = 0; i < 4; i++) value[i][i] = 1.0F;
        return value;
    }

    /**
     * Rows a and b are the other two axes in cyclic order, giving a right-handed rotation; axis 1
     * gives a=2, b=0. An axis of -1, from a name outside "xyz", indexes out of bounds and throws.
     */
    private static float[][] rotation(int axis, float degrees) {
        float[][] value = identity();
        float radians = degrees * (float) (Math.PI / 180.0);
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians);
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        value[a][a] = c; value[a][b] = -s; value[b][a] = s; value[b][b] = c; value[axis][axis] = 1.0F - c + c;
        return value;
    }

    /**
     * Plain 4x4 product; applying multiply(a, b) to a point equals applying b first, then a.
     */
    private static float[][] multiply(float[][] a, float[][] b) {
        float[][] value = new float[4][4];
        for (int row = 0; row < 4; row++) for (int column = 0; column < 4; column++) {
            value[row][column] = a[row][0] * b[0][column]
                    + a[row][1] * b[1][column]
                    + a[row][2] * b[2][column]
                    + a[row][3] * b[3][column];
        }
        return value;
    }

    /**
     * Treats the point as (x, y, z, 1): column 3 adds the translation and the bottom row is
     * ignored.
     */
    private static float[] apply(float[][] matrix, float[] point) {
        return new float[] {
                matrix[0][0] * point[0] + matrix[0][1] * point[1] + matrix[0][2] * point[2] + matrix[0][3],
                matrix[1][0] * point[0] + matrix[1][1] * point[1] + matrix[1][2] * point[2] + matrix[1][3],
                matrix[2][0] * point[0] + matrix[2][1] * point[1] + matrix[2][2] * point[2] + matrix[2][3],
        };
    }

    /**
     * Converts model pixels to block units, so [8, 16, 0] becomes [0.5, 1, 0].
     */
    private static float[] vector(JsonArray value) {
        return new float[] {
                value.get(0).getAsFloat() / 16.0F,
                value.get(1).getAsFloat() / 16.0F,
                value.get(2).getAsFloat() / 16.0F
        };
    }

    private static List<Face> faces(NativeMountedControlGeometry.Authored authored) {
        // Angles are negated, and because of the product order the x rotation is applied before
        // the y rotation.
        float[][] blockState = multiply(rotation(1, -authored.y()), rotation(0, -authored.x()));
        float[][] toCenter = identity();
        float[][] toBlock = identity();
        for (int i = 0; i < 3; i++) { toCenter[i][3] = 0.5F; toBlock[i][3] = -0.5F; }
        // Shifts by -0.5, rotates, shifts back, so the turn pivots on the block centre; with y=90
        // the point (1, y, 0.5) lands on (0.5, y, 1).
        blockState = multiply(multiply(toCenter, blockState), toBlock);
        // The block matrix is applied only when either angle is nonzero.
        boolean rotated = authored.x() != 0 || authored.y() != 0;
        List<Face> faces = new ArrayList<>();
        for (JsonElement entry : authored.elements()) {
            JsonObject element = entry.getAsJsonObject();
            float[] min = vector(element.getAsJsonArray("from"));
            float[] max = vector(element.getAsJsonArray("to"));
            float[][] corners = new float[8][];
            JsonObject elementRotation = element.has("rotation") ? element.getAsJsonObject("rotation") : null;
            float[][] elementMatrix = elementRotation == null ? null : rotation("xyz".indexOf(elementRotation.get("axis").getAsString()), elementRotation.get("angle").getAsFloat());
            float[] origin = elementRotation == null ? null : vector(elementRotation.getAsJsonArray("origin"));
            // Corner index bits follow VERTICES: bit 4 picks x, 2 picks y, 1 picks z from min or
            // max.
            for (int corner = 0; corner < 8; corner++) {
                float[] point = new float[] {
                        (((corner & 4) == 0) ? min : max)[0],
                        (((corner & 2) == 0) ? min : max)[1],
                        (((corner & 1) == 0) ? min : max)[2]
                };
                if (elementRotation != null) {
                    for (int i = 0; i < 3; i++) point[i] -= origin[i];
                    point = apply(elementMatrix, point);
                    // Rescale acts relative to the origin, before it is added back, and stretches
                    // only the two non-axis coordinates: magnitude 22.5 scales by about 1.082, any
                    // other magnitude by about 1.414.
                    if (elementRotation.has("rescale") && elementRotation.get("rescale").getAsBoolean()) {
                        float angle = Math.abs(elementRotation.get("angle").getAsFloat());
                        float extra = angle == 22.5F ? (float) (1.0 / Math.cos(Math.PI / 8.0) - 1.0) : (float) (1.0 / Math.cos(Math.PI / 4.0) - 1.0);
                        int axis = "xyz".indexOf(elementRotation.get("axis").getAsString());
                        for (int i = 0; i < 3; i++) if (i != axis) point[i] *= 1.0F + extra;
                    }
                    for (int i = 0; i < 3; i++) point[i] += origin[i];
                }
                if (rotated) point = apply(blockState, point);
                corners[corner] = point;
            }
            // Each declared face takes its four corners in the order VERTICES lists for the named
            // direction, after both rotations.
            for (String side : element.getAsJsonObject("faces").keySet()) {
                Direction source = Direction.byName(side);
                float[][] points = new float[4][];
                for (int i = 0; i < 4; i++) points[i] = corners[VERTICES[source.get3DDataValue()][i]];
                // Facing comes from the moved corners, so after y=90 a face declared north is
                // classed east.
                Direction direction = direction(points);
                // For an element without its own rotation the corners span an axis-aligned
                // rectangle, so they are rebuilt from its bounds in the new direction's VERTICES
                // order; rotated elements keep the transformed corners.
                if (elementRotation == null) {
                    float[] sourceMin = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
                    float[] sourceMax = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
                    for (float[] point : points) for (int i = 0; i < 3; i++) {
                        sourceMin[i] = Math.min(sourceMin[i], point[i]);
                        sourceMax[i] = Math.max(sourceMax[i], point[i]);
                    }
                    for (int i = 0; i < 4; i++) {
                        int corner = VERTICES[direction.get3DDataValue()][i];
                        points[i] = new float[] {
                                (((corner & 4) == 0) ? sourceMin : sourceMax)[0],
                                (((corner & 2) == 0) ? sourceMin : sourceMax)[1],
                                (((corner & 1) == 0) ? sourceMin : sourceMax)[2]
                        };
                    }
                }
                faces.add(new Face(points, direction));
            }
        }
        return faces;
    }

    /**
     * The normal is (p2-p1)×(p0-p1); the UP corners {2,3,7,6} give (0,1,0). The direction with the
     * largest positive dot product wins, earlier in values() on a tie. A degenerate face yields
     * NaN, every comparison fails and UP is returned.
     */
    private static Direction direction(float[][] points) {
        float ax = points[0][0] - points[1][0], ay = points[0][1] - points[1][1], az = points[0][2] - points[1][2];
        float bx = points[2][0] - points[1][0], by = points[2][1] - points[1][1], bz = points[2][2] - points[1][2];
        float x = by * az - bz * ay, y = bz * ax - bx * az, z = bx * ay - by * ax;
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        x /= length; y /= length; z /= length;
        Direction selected = Direction.UP;
        float selectedScore = 0.0F;
        for (Direction candidate : Direction.values()) {
            float score = x * candidate.getStepX() + y * candidate.getStepY() + z * candidate.getStepZ();
            if (score >= 0.0F && score > selectedScore) {
                selected = candidate;
                selectedScore = score;
            }
        }
        return selected;
    }

    private static BakedQuad correct(BakedQuad quad, List<Face> faces) {
        int[] data = quad.getVertices();
        // The first three ints of each vertex are its x, y, z floats as raw bits.
        int stride = data.length / 4;
        double bestScore = Double.POSITIVE_INFINITY;
        Face best = null;
        int[] bestVertices = null;
        for (Face face : faces) {
            int[] vertices = new int[4];
            boolean[] used = new boolean[4];
            double score = 0.0;
            boolean valid = true;
            // Greedy: each face corner takes the nearest still-unused quad vertex by summed
            // per-axis distance, so no vertex serves two corners.
            for (int corner = 0; corner < 4; corner++) {
                int bestVertex = -1;
                double bestDistance = Double.POSITIVE_INFINITY;
                for (int vertex = 0; vertex < 4; vertex++) {
                    if (used[vertex]) continue;
                    double distance = 0.0;
                    for (int axis = 0; axis < 3; axis++) {
                        distance += Math.abs(Float.intBitsToFloat(data[vertex * stride + axis]) - face.points[corner][axis]);
                    }
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestVertex = vertex;
                    }
                }
                // Any corner farther than 0.00001 rejects the whole face for this quad.
                if (bestDistance > 0.00001) {
                    valid = false;
                    break;
                }
                used[bestVertex] = true;
                vertices[corner] = bestVertex;
                score += bestDistance;
            }
            if (valid) {
                int first = vertices[0], second = vertices[1], third = vertices[2];
                float ux = Float.intBitsToFloat(data[second * stride]) - Float.intBitsToFloat(data[first * stride]);
                float uy = Float.intBitsToFloat(data[second * stride + 1]) - Float.intBitsToFloat(data[first * stride + 1]);
                float uz = Float.intBitsToFloat(data[second * stride + 2]) - Float.intBitsToFloat(data[first * stride + 2]);
                float vx = Float.intBitsToFloat(data[third * stride]) - Float.intBitsToFloat(data[first * stride]);
                float vy = Float.intBitsToFloat(data[third * stride + 1]) - Float.intBitsToFloat(data[first * stride + 1]);
                float vz = Float.intBitsToFloat(data[third * stride + 2]) - Float.intBitsToFloat(data[first * stride + 2]);
                // The matched order's winding must agree with the quad's current direction.
                // Without this, the two opposite faces of a zero-thickness element, which share
                // identical corners, would both match.
                float dot = (uy * vz - uz * vy) * quad.getDirection().getStepX()
                        + (uz * vx - ux * vz) * quad.getDirection().getStepY()
                        + (ux * vy - uy * vx) * quad.getDirection().getStepZ();
                if (dot <= 0.0F) valid = false;
            }
            // Lowest total distance wins; on equal scores the earlier face is kept.
            if (valid && score < bestScore) {
                bestScore = score;
                best = face;
                bestVertices = vertices;
            }
        }
        // A quad that matches no face is returned untouched.
        if (best == null) return quad;
        int[] corrected = data.clone();
        for (int corner = 0; corner < 4; corner++) {
            // The whole matched vertex, including its texture coordinates and remaining
            // attributes, moves into the face's corner slot; only the position is then overwritten
            // with the face's exact point.
            System.arraycopy(data, bestVertices[corner] * stride, corrected, corner * stride, stride);
            for (int axis = 0; axis < 3; axis++) corrected[corner * stride + axis] = Float.floatToRawIntBits(best.points[corner][axis]);
        }
        // Facing is replaced by the face's direction; tint index, sprite, shading and ambient
        // occlusion are carried over from the original quad.
        return new BakedQuad(corrected, quad.getTintIndex(), best.direction, quad.getSprite(),
                quad.isShade(), quad.hasAmbientOcclusion());
    }

    private NativeAuthoredControlBake() {}
}
