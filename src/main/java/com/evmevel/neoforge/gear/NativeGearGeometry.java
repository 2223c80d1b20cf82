/*
 * Turns block-model JSON and a gear entity's pose into collision boxes. Model elements are loaded
 * once per path and slicing mode into a shared cache, converted to block units, and hulled after
 * any element rotation. For each column, boxes() adds fixed housing boxes, then arm pieces that
 * are yawed, stretched and moved through the entity's pose. It then adds feet or track boxes,
 * reorients everything by the mount direction in world space and can append payload boxes. swept()
 * grows the hull of two box sets to cover the arc between two poses.
 */
package com.evmevel.neoforge.gear;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.gear.track.NativeTrackDescriptor;
import com.evmevel.neoforge.gear.track.NativeTrackGeometry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeGearGeometry {
    /**
     * Shared by all callers across threads; each value is an immutable list from load, so cached
     * lists can be handed out directly.
     */
    private static final Map<String, List<AABB>> MODELS = new ConcurrentHashMap<>();

    public static List<AABB> model(String path, boolean split) {
        // The suffix keeps the sliced and unsliced loads of the same path under separate keys.
        // Split mode cuts each rotated element into 8 slices; otherwise it uses 1.
        String cacheKey = path + (split ? "/sliced" : "");
        // ConcurrentHashMap runs load at most once per key. If load throws, the exception reaches
        // the caller and nothing is cached, so the next call tries again.
        return MODELS.computeIfAbsent(cacheKey, key -> load(path, split ? 8 : 1));
    }

    private static JsonArray elements(String path, int depth) {
        // Depth counts parent hops, so a chain longer than 16 parents is reported as a cycle,
        // whether it really loops or not.
        if (depth > 16) {
            throw new IllegalArgumentException("Cyclic arm model");
        }
        // "ns:path" resolves to /assets/ns/models/path.json. A bare path, including a bare parent,
        // resolves to block/gear/ under the evmevel namespace.
        String source = path.contains(":") ? path.split(":", 2)[1] : "block/gear/" + path;
        // The split limit of 2 keeps any later colons inside the path part, for example "a:b:c"
        // gives namespace "a" and source "b:c".
        String namespace = path.contains(":") ? path.split(":", 2)[0] : "evmevel";
        try (InputStream stream = NativeGearGeometry.class.getResourceAsStream("/assets/" + namespace + "/models/" + source + ".json")) {
            // getResourceAsStream returns null when the classpath has no such resource.
            if (stream == null) {
                throw new IllegalArgumentException("Missing arm geometry " + path);
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // A model's own elements replace its parent's completely. A model with neither key
            // yields an empty array, so load caches an empty list.
            if (root.has("elements")) {
                return root.getAsJsonArray("elements");
            }
            return root.has("parent") ? elements(root.get("parent").getAsString(), depth + 1) : new JsonArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read arm geometry", exception);
        }
    }

    /**
     * Model coordinates are sixteenths of a block, for example from [4,0,4] to [12,16,12] becomes
     * 0.25..0.75 wide and 0..1 tall.
     */
    private static AABB raw(JsonArray from, JsonArray to) {
        return new AABB(
            from.get(0).getAsDouble() / 16.0,
            from.get(1).getAsDouble() / 16.0,
            from.get(2).getAsDouble() / 16.0,
            to.get(0).getAsDouble() / 16.0,
            to.get(1).getAsDouble() / 16.0,
            to.get(2).getAsDouble() / 16.0
        );
    }

    private static List<AABB> load(String path, int slices) {
        List<AABB> result = new ArrayList<>();
        for (JsonElement value : elements(path, 0)) {
            JsonObject element = value.getAsJsonObject();
            AABB box = raw(element.getAsJsonArray("from"), element.getAsJsonArray("to"));
            if (element.has("rotation")) {
                // Rotated elements are cut into horizontal slices before rotating each slice.
                double height = (box.maxY - box.minY) / slices;
                // Thin slices each get their own rotated hull, which follows a tilted element more
                // closely than one hull of the whole box. For example, a height of 1.0 over 8
                // slices gives 0.125 per slice.
                for (int index = 0; index < slices; index++) {
                    AABB slice = new AABB(box.minX, box.minY + index * height, box.minZ, box.maxX, box.minY + (index + 1) * height, box.maxZ);
                    result.add(rotated(slice, element.getAsJsonObject("rotation")));
                }
            } else {
                result.add(box);
            }
        }
        // An immutable copy, because the cache shares this list with every caller.
        return List.copyOf(result);
    }

    // Bounding box of the eight transformed corners.
    private static AABB transform(AABB box, Point point) {
        // The bounds start at the opposite infinities, so the first corner sets all six values.
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (int index = 0; index < 8; index++) {
            // Bits 0, 1 and 2 of the index pick max over min for x, y and z. For example, index 5
            // gives (maxX, minY, maxZ), so all 8 corners are visited once.
            Vec3 corner = point.apply((index & 1) == 0 ? box.minX : box.maxX, (index & 2) == 0 ? box.minY : box.maxY, (index & 4) == 0 ? box.minZ : box.maxZ);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The pivot is in sixteenths like the element bounds and the angle is in degrees. Any axis
     * string other than "x" or "y" rotates about z.
     */
    private static AABB rotated(AABB box, JsonObject rotation) {
        JsonArray pivot = rotation.getAsJsonArray("origin");
        double px = pivot.get(0).getAsDouble() / 16.0;
        double py = pivot.get(1).getAsDouble() / 16.0;
        double pz = pivot.get(2).getAsDouble() / 16.0;
        double angle = Math.toRadians(rotation.get("angle").getAsDouble());
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        String axis = rotation.get("axis").getAsString();
        return transform(box, (x, y, z) -> {
            double dx = x - px;
            double dy = y - py;
            double dz = z - pz;
            return switch (axis) {
                // Each case rotates the offset from the pivot in the plane perpendicular to the
                // named axis, leaves that axis unchanged and adds the pivot back.
                case "x" -> new Vec3(dx + px, dy * cosine - dz * sine + py, dy * sine + dz * cosine + pz);
                case "y" -> new Vec3(dx * cosine + dz * sine + px, dy + py, -dx * sine + dz * cosine + pz);
                default -> new Vec3(dx * cosine - dy * sine + px, dx * sine + dy * cosine + py, dz + pz);
            };
        });
    }

    /**
     * Quarter turns about the vertical line through the block centre. floorMod maps negatives, so
     * -1 acts as 3. For example, with turns 1 the point (1, y, 0.5) has dx 0.5 and dz 0 and maps
     * to (0.5, y, 1.0).
     */
    public static AABB yaw(AABB box, int turns) {
        return transform(box, (x, y, z) -> {
            double dx = x - 0.5;
            double dz = z - 0.5;
            return switch (Math.floorMod(turns, 4)) {
                case 1 -> new Vec3(0.5 - dz, y, 0.5 + dx);
                case 2 -> new Vec3(0.5 - dx, y, 0.5 - dz);
                case 3 -> new Vec3(0.5 + dz, y, 0.5 - dx);
                default -> new Vec3(x, y, z);
            };
        });
    }

    // Scales the box vertically around the pivot height 0.5625 to fit the given length.
    private static AABB stretch(AABB box, double length) {
        // A length of 1.0 gives scale 1.0, leaving the model unchanged. A point 1.25 below the
        // pivot lands at 0.3125 - length, so length 2.0 gives scale 1.8 and moves -0.6875 to
        // -1.6875.
        double scale = (length + 0.25) / 1.25;
        return new AABB(box.minX, 0.5625 + (box.minY - 0.5625) * scale, box.minZ, box.maxX, 0.5625 + (box.maxY - 0.5625) * scale, box.maxZ);
    }

    /**
     * Before posing, the vertex is scaled horizontally about the block centre by scaleX and
     * scaleZ. The foot flag chooses the pose's foot transform over its rigid one.
     */
    private static AABB posed(AABB box, GearMotion.Pose pose, boolean foot, int scaleX, int scaleZ) {
        return transform(box, (x, y, z) -> {
            GearMotion.Vec moved = foot
                ? pose.transformFootVertex(0.5 + (x - 0.5) * scaleX, y, 0.5 + (z - 0.5) * scaleZ)
                : pose.transformRigidVertex(0.5 + (x - 0.5) * scaleX, y, 0.5 + (z - 0.5) * scaleZ);
            return new Vec3(moved.x, moved.y, moved.z);
        });
    }

    /**
     * Like posed, but the scaled vertex also gets a horizontal offset, and the pose's upper-link
     * transform is used.
     */
    private static AABB upper(AABB box, GearMotion.Pose pose, int scaleX, int scaleZ, double offsetX, double offsetZ) {
        return transform(box, (x, y, z) -> {
            GearMotion.Vec moved = pose.transformUpperLinkVertex(0.5 + (x - 0.5) * scaleX + offsetX, y, 0.5 + (z - 0.5) * scaleZ + offsetZ);
            return new Vec3(moved.x, moved.y, moved.z);
        });
    }

    /**
     * Only the gear's own boxes, without any payload.
     */
    public static List<AABB> mechanismBoxes(NativeGearEntity entity, double delta) {
        return boxes(entity, delta, false);
    }

    /**
     * The gear's boxes plus those of its payload or payload view.
     */
    public static List<AABB> boxes(NativeGearEntity entity, double delta) {
        return boxes(entity, delta, true);
    }

    private static List<AABB> boxes(NativeGearEntity entity, double delta, boolean withPayload) {
        GearTopology.Assembly assembly = entity.assembly();
        // Without an assembly there is nothing to place, so the result is empty.
        if (assembly == null) {
            return List.of();
        }
        GearMotion.Pose pose = entity.pose(delta);
        List<AABB> absolute = new ArrayList<>();
        int size = entity.definition().size;
        boolean rotating = entity.definition().kind == NativeGearDefinition.Kind.ROTATING;
        boolean mount = entity.definition().kind == NativeGearDefinition.Kind.MOUNT;
        // Column offsets are mapped back through the mount orientation, so every box below is
        // first built in unrotated block-local space.
        for (BlockPos relative : entity.columns()) {
            BlockPos position = NativeGearOrientation.inverse(entity.mount(), relative);
            // A full-width cap over the top eighth of each column.
            absolute.add(new AABB(0.0, 0.875, 0.0, 1.0, 1.0, 1.0).move(position));
            // The body is 0.625 * size wide around the centre, for example -0.125..1.125 for size
            // 2. Mounts extend it down to 0.0 instead of 0.375.
            absolute.add(new AABB(0.5 - 0.3125 * size, mount ? 0.0 : 0.375, 0.5 - 0.3125 * size, 0.5 + 0.3125 * size, 0.875, 0.5 + 0.3125 * size).move(position));
            if (rotating) {
                // The arm is widened by size only along the axes where the pose direction has a
                // nonzero component.
                int scaleX = pose.direction().axisX() != 0 ? size : 1;
                int scaleZ = pose.direction().axisZ() != 0 ? size : 1;
                // The stretch length is the column height less the socket offset.
                double length = assembly.columnHeight() - entity.socketOffset();
                // A double hinge or a kink direction that differs from the direction gives a
                // three-piece arm. The upper body and lower piece are yawed by the kink, and the
                // elbow is yawed by the direction and moved by the kink offsets.
                if (entity.settings().hingeMode() == com.evmevel.gear.core.ArmHinge.Mode.DOUBLE || entity.settings().kinkDirection() != entity.settings().direction()) {
                    for (AABB model : model("swing_linkage_upper_body", true)) {
                        absolute.add(upper(stretch(yaw(model, entity.settings().kinkDirection()), length), pose, scaleX, scaleZ, 0.0, 0.0).move(position));
                    }
                    // The direction settings are used as ordinals. A value outside the enum range
                    // throws ArrayIndexOutOfBoundsException.
                    GearMotion.Direction direction = GearMotion.Direction.values()[entity.settings().direction()];
                    GearMotion.Direction kink = GearMotion.Direction.values()[entity.settings().kinkDirection()];
                    for (AABB model : model("swing_linkage_elbow", true)) {
                        absolute.add(upper(stretch(yaw(model, entity.settings().direction()), length), pose, scaleX, scaleZ,
                            com.evmevel.gear.core.ArmHinge.kinkOffsetX(direction, kink, size), com.evmevel.gear.core.ArmHinge.kinkOffsetZ(direction, kink, size)).move(position));
                    }
                    for (AABB model : model("swing_linkage_lower", true)) {
                        absolute.add(posed(stretch(yaw(model, entity.settings().kinkDirection()), length), pose, false, scaleX, scaleZ).move(position));
                    }
                } else {
                    // With a middle hinge, the upper piece stays at the angle-0 pose while the
                    // lower piece follows the current pose.
                    if (entity.settings().middleHinge()) {
                        for (AABB model : model("swing_linkage_upper", true)) {
                            absolute.add(posed(stretch(yaw(model, entity.settings().direction()), length), entity.poseAtAngle(0.0), false, scaleX, scaleZ).move(position));
                        }
                    }
                    for (AABB model : model(entity.settings().middleHinge() ? "swing_linkage_lower" : "swing_linkage", true)) {
                        absolute.add(posed(stretch(yaw(model, entity.settings().direction()), length), pose, false, scaleX, scaleZ).move(position));
                    }
                }
            } else {
                // Non-rotating gears get a 0.375-wide rod running from rodBottomY plus the socket
                // offset up to rodTopY, scaled by size on both horizontal axes.
                absolute.add(posed(new AABB(0.3125, pose.rodBottomY() + entity.socketOffset(), 0.3125, 0.6875, pose.rodTopY(), 0.6875), pose, false, size, size).move(position));
            }
            // The flatter, square socket is used only when there is no foot and the gear does not
            // rotate. Every other case gets a taller socket that is narrower along z.
            AABB socket = assembly.kind() == GearTopology.FootKind.NONE && !rotating ? new AABB(0.265625, 0.1875, 0.265625, 0.734375, 0.3125, 0.734375) : new AABB(0.25, 0.1875, 0.3125, 0.75, 0.4375, 0.6875);
            // The socket is skipped only for a mount with no foot.
            if (assembly.kind() != GearTopology.FootKind.NONE || !mount) {
                // The socket is lowered by the column height less the socket offset. Track
                // assemblies drop a further 1/64 of a block.
                absolute.add(posed(socket.move(0.0, -assembly.columnHeight() + entity.socketOffset() - (assembly.kind() == GearTopology.FootKind.TRACK ? 0.015625 : 0.0), 0.0), pose, true, size, size).move(position));
            }
        }

        if (assembly.kind() == GearTopology.FootKind.TRACK) {
            NativeTrackDescriptor tracks = entity.trackDescriptor();
            if (tracks == null) {
                // Track assemblies need a descriptor, and its absence is treated as a broken
                // state, not as having no feet.
                throw new IllegalStateException("Track descriptor unavailable");
            }
            for (NativeTrackDescriptor.Foot foot : tracks.feet()) {
                GearTopology.Cell cell = foot.cell();
                for (AABB model : NativeTrackGeometry.boxes(tracks.style().ordinal(), entity.settings().footFacing(),
                    foot.appearance())) {
                    // Track boxes are placed at the foot cell and posed unscaled. They are not
                    // moved by a column position.
                    absolute.add(posed(model.move(cell.x, cell.y, cell.z), pose, true, 1, 1));
                }
            }
        } else for (GearTopology.Cell relative : assembly.feet()) {
            // An assembly with no feet adds nothing for any cell.
            if (assembly.kind() == GearTopology.FootKind.NONE) {
                continue;
            }
            // The foot model faces the opposite way to footFacing: facing 0 gives 2 turns and
            // facing 3 gives 1.
            int turns = Math.floorMod(entity.settings().footFacing() + 2, 4);
            if (assembly.kind() == GearTopology.FootKind.WHEEL) {
                // Only the root cell of each wheel adds a box, so a wheel spanning several cells
                // is counted once.
                if (!entity.wheelRoot(relative)) {
                    continue;
                }
                // The wheel model is reduced to one hull box. orElseThrow fails if the model has
                // no elements. Size 2 chooses the large wheel.
                AABB wheel = model(entity.definition().size == 2 ? "wheel_large" : "wheel", false).stream().reduce(AABB::minmax).orElseThrow();
                absolute.add(posed(yaw(wheel, turns).move(relative.x, relative.y, relative.z), pose, true, 1, 1));
            } else if (assembly.kind() == GearTopology.FootKind.PLATE) {
                absolute.add(posed(new AABB(0, 0, 0, 1, 0.1875, 1).move(relative.x, relative.y, relative.z), pose, true, 1, 1));
            } else {
                // Any other foot kind is two crossing bars, both yawed by the same turns.
                AABB left = new AABB(0.25, 0, 0, 0.75, 0.3125, 1);
                AABB right = new AABB(0, 0.1875, 0.375, 1, 0.3125, 0.625);
                absolute.add(posed(yaw(left, turns).move(relative.x, relative.y, relative.z), pose, true, 1, 1));
                absolute.add(posed(yaw(right, turns).move(relative.x, relative.y, relative.z), pose, true, 1, 1));
            }
        }
        // A DOWN mount keeps the boxes as they are. Any other mount reorients each box about the
        // block origin and then moves it back into world space.
        List<AABB> current = new ArrayList<>(absolute.stream().map(box -> {
            AABB world = box.move(entity.getBlockPos());
            if (entity.mount() == Direction.DOWN) {
                return world;
            }
            AABB local = world.move(-entity.getBlockPos().getX(), -entity.getBlockPos().getY(), -entity.getBlockPos().getZ());
            return NativeGearOrientation.box(entity.mount(), local).move(entity.getBlockPos());
        }).toList());
        // A payload takes precedence, and the view is used only when no payload is present.
        if (withPayload && entity.payload() != null) {
            current.addAll(entity.payload().boxes(entity, delta));
        } else if (withPayload && entity.payloadView() != null) {
            current.addAll(viewBoxes(entity, delta));
        }
        return List.copyOf(current);
    }

    /**
     * Each cell box is offset by its source cell, and its 8 corners are run through the payload
     * transform and hulled. The hull is then shifted by the entity's block position into world
     * space.
     */
    private static List<AABB> viewBoxes(NativeGearEntity entity, double delta) {
        NativeGearPayloadView view = entity.payloadView();
        NativeGearPayload.Transform transform = NativeGearPayload.relativeTransform(entity, delta, view.reference());
        BlockPos root = entity.getBlockPos();
        List<AABB> boxes = new ArrayList<>();
        for (NativeGearPayloadView.Cell cell : view.cells()) {
            for (AABB box : cell.boxes()) {
                double minX = Double.POSITIVE_INFINITY;
                double minY = minX;
                double minZ = minX;
                double maxX = Double.NEGATIVE_INFINITY;
                double maxY = maxX;
                double maxZ = maxX;
                for (int corner = 0; corner < 8; corner++) {
                    Vec3 point = transform.point(cell.source().getX() + ((corner & 1) == 0 ? box.minX : box.maxX),
                        cell.source().getY() + ((corner & 2) == 0 ? box.minY : box.maxY),
                        cell.source().getZ() + ((corner & 4) == 0 ? box.minZ : box.maxZ));
                    minX = Math.min(minX, point.x);
                    minY = Math.min(minY, point.y);
                    minZ = Math.min(minZ, point.z);
                    maxX = Math.max(maxX, point.x);
                    maxY = Math.max(maxY, point.y);
                    maxZ = Math.max(maxZ, point.z);
                }
                boxes.add(new AABB(minX + root.getX(), minY + root.getY(), minZ + root.getZ(),
                    maxX + root.getX(), maxY + root.getY(), maxZ + root.getZ()));
            }
        }
        return boxes;
    }

    /**
     * Non-rotating gears just use the hull of both boxes, shrunk by 0.0001 per side so boxes that
     * only touch do not intersect. With a single hinge, padding is (h + 18) * (1 - cos(Δ/2)), for
     * example h 2 and Δ 90° give 20 * 0.293 ≈ 5.86.
     */
    public static AABB swept(NativeGearEntity entity, AABB before, AABB after, double start, double end) {
        AABB bounds = before.minmax(after);
        if (entity.definition().kind != NativeGearDefinition.Kind.ROTATING) {
            return bounds.deflate(0.0001);
        }
        // Extra room for the arc swept between the two poses; none along the rotation axis.
        double padding = entity.settings().hingeMode() == com.evmevel.gear.core.ArmHinge.Mode.DOUBLE
            ? doublePadding(entity, bounds, start, end)
            : (entity.assembly().columnHeight() + 18)
                * (1.0 - Math.cos(Math.toRadians(Math.abs(entity.pose(end).angleDegrees() - entity.pose(start).angleDegrees()) / 2.0)));
        // The pose direction is mapped through the mount to get the rotation axis. Any axis whose
        // component exceeds 0.5 gets no padding.
        Vec3 local = NativeGearOrientation.vector(entity.mount(), entity.pose(start).direction().axisX(), 0.0,
            entity.pose(start).direction().axisZ());
        return bounds.inflate(
            Math.abs(local.x) > 0.5 ? 0.0 : padding,
            Math.abs(local.y) > 0.5 ? 0.0 : padding,
            Math.abs(local.z) > 0.5 ? 0.0 : padding
        ).deflate(0.0001);
    }

    /**
     * The radius is taken from the hinge point at height 0.5625 to the farthest hull extent,
     * within the plane perpendicular to the rotation axis.
     */
    private static double doublePadding(NativeGearEntity entity, AABB bounds, double start, double end) {
        Vec3 hinge = NativeGearOrientation.point(entity.mount(), 0.5, 0.5625, 0.5).add(Vec3.atLowerCornerOf(entity.getBlockPos()));
        Vec3 axis = NativeGearOrientation.vector(entity.mount(), entity.pose(start).direction().axisX(), 0.0, entity.pose(start).direction().axisZ());
        // This is the largest distance from the hinge along x, over both faces of the hull.
        double minimumX = Math.max(Math.abs(bounds.minX - hinge.x), Math.abs(bounds.maxX - hinge.x));
        double minimumY = Math.max(Math.abs(bounds.minY - hinge.y), Math.abs(bounds.maxY - hinge.y));
        double minimumZ = Math.max(Math.abs(bounds.minZ - hinge.z), Math.abs(bounds.maxZ - hinge.z));
        double radius = axis.x != 0.0 ? Math.hypot(minimumY, minimumZ) : axis.y != 0.0 ? Math.hypot(minimumX, minimumZ) : Math.hypot(minimumX, minimumY);
        double delta = Math.toRadians(Math.abs(entity.pose(end).angleDegrees() - entity.pose(start).angleDegrees()));
        // This uses r * Δ² / 8, the small-angle form of r(1 - cos(Δ/2)). For example, radius 3,
        // column height 2 and Δ = π/2 give (3 + 5) * 2.467 / 8 ≈ 2.47.
        return (radius + 1.25 * (entity.assembly().columnHeight() + 2)) * delta * delta / 8.0;
    }

    /**
     * Maps one corner to its new position; transform hulls the results.
     */
    private interface Point {
        Vec3 apply(double x, double y, double z);
    }

    /**
     * Only static methods, so no instances.
     */
    private NativeGearGeometry() {
    }
}
