/*
 * Computes the boxes of wall, floor and ceiling controls: the body box on the support face for
 * each kind of block, the flat footprint under it, and the outline and collision shapes after the
 * mount settings raise and tilt the body. Every entry point first resolves the mounting face and
 * the effective quarter turn from the block state. Power levers take these from their own floor
 * and facing properties, signal controls from NativeSignalControlPoses, and other controls from
 * the supplied turn. The code then builds the body and hands its corners to a
 * ControlMountTransform. It also reads the cuboids of bundled JSON models for the same poses,
 * following parent models.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeReaderGeometry;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.render.ControlMountTransform;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Where a mounted control's body sits in its cell, and the ControlMountTransform that raises and
 * tilts it by its mount settings. Bodies are given on the face plane (across, along, outward) and
 * turned with the control's quarter turns on floors and ceilings.
 */
public final class NativeMountedControlGeometry {
    /** Blocks whose geometry family differs from their registry name. */
    public interface Profile {
        String mountedFamily();
    }

    /** A bundled model's cuboids and the block-state turn (degrees about x, then y) applied to them. */
    public record Authored(JsonArray elements, int x, int y) {
        /**
         * A null element list becomes an empty array, so callers can iterate without a null check.
         */
        public Authored {
            elements = elements == null ? new JsonArray() : elements;
        }
    }

    /** The mounting face, the effective quarter turn, the footprint on the face and the body box. */
    public record Pose(Direction face, int rotation, AABB support, AABB body) {
    }

    /**
     * One model pixel in block units; the sizes below are written as pixel counts times PX.
     */
    private static final double PX = 1.0 / 16.0;
    /** Collision and outline boxes of one control stay small; the budget only guards bad input. */
    private static final int SHAPE_BUDGET = 262_144;

    private NativeMountedControlGeometry() {
    }

    /** Floor and ceiling mounts keep their quarter turn (masked to 0..3); wall mounts have none. */
    public static int rotation(BlockState state, int rotation) {
        // Masking keeps any int in range; for example, 5 becomes 1 and -1 becomes 3.
        return face(state).getAxis() == Direction.Axis.Y ? rotation & 3 : 0;
    }

    /** A floor power lever turns with its facing; wall levers have no turn. */
    public static int powerRotation(BlockState state) {
        return state.getValue(NativePowerLeverBlock.FLOOR) ? state.getValue(NativePowerLeverBlock.FACING).get2DDataValue() : 0;
    }

    /** The face of the cell the control stands out from, its normal pointing away from the support. */
    public static Direction face(BlockState state) {
        // Power levers carry their own FLOOR flag and horizontal FACING instead of the directional
        // FACING, so they are resolved first, and a floor lever always faces up.
        if (state.getBlock() instanceof NativePowerLeverBlock) {
            return state.getValue(NativePowerLeverBlock.FLOOR) ? Direction.UP : state.getValue(NativePowerLeverBlock.FACING);
        }
        return state.getValue(DirectionalBlock.FACING);
    }

    public static String family(Block block) {
        // Blocks implementing Profile name their own family; all others use their registry path,
        // which authored also uses as the bundled model name.
        return block instanceof Profile profile ? profile.mountedFamily() : BuiltInRegistries.BLOCK.getKey(block).getPath();
    }

    public static Pose pose(BlockState state, int rotation) {
        Direction face = face(state);
        // Power levers ignore the supplied turn and take it from their facing. The size is the
        // lever's default size, while other blocks pass the turn, which body ignores for them.
        int turn = state.getBlock() instanceof NativePowerLeverBlock ? powerRotation(state) : rotation(state, rotation);
        AABB body = body(state, turn, size(state, turn));
        return new Pose(face, turn, footprint(face, body), body);
    }

    private static int size(BlockState state, int fallback) {
        return state.getBlock() instanceof NativePowerLeverBlock lever ? lever.defaultSize() : fallback;
    }

    /** The body box on the support face before any raise or tilt. */
    static AABB body(BlockState state, int rotation, int size) {
        Block block = state.getBlock();
        Direction face = face(state);
        if (block instanceof NativeSignalControlBlock signal) {
            // Signal controls start from the support box of their pose and grow it outward along
            // the face normal by a depth that depends on the kind, for example 8 pixels for a
            // thruster lever.
            AABB support = NativeSignalControlPoses.support(state, rotation);
            double depth = switch (signal.controlKind()) {
                case "thruster_lever" -> 8 * PX;
                case "wall_slider" -> 3 * PX;
                default -> 6 * PX;
            };
            return support.expandTowards(face.getStepX() * depth, face.getStepY() * depth, face.getStepZ() * depth);
        }
        double across, along, depth;
        if (block instanceof NativePowerLeverBlock lever) {
            // Size 1 is the large lever. Twin levers are wider across than along and single levers
            // the reverse; for example, a large single lever is 4 across, 6 along and 10 pixels
            // deep.
            boolean large = size == 1;
            across = (lever.isTwin() ? (large ? 6 : 4) : (large ? 4 : 3)) * PX;
            along = (lever.isTwin() ? (large ? 4 : 3) : (large ? 6 : 4)) * PX;
            depth = (lever.isTwin() ? (large ? 8 : 5) : (large ? 10 : 6)) * PX;
        } else if (block instanceof NativeCredentialReaderBlock reader) {
            across = 3 * PX;
            along = (reader.chip() ? 3.0 : 4.4) * PX;
            // Reader depth is given directly in block units, 0.10, rather than as a pixel count.
            depth = 0.10;
        } else if ("rocker_switch".equals(family(block))) {
            across = 3 * PX;
            along = 4 * PX;
            depth = 3 * PX;
        } else {
            across = 3 * PX;
            along = 3 * PX;
            depth = 2 * PX;
        }
        // The corners lie at minus and plus across and along on the face plane and run from 0 to
        // depth outward; NativeReaderGeometry.point maps them into block space for the face and
        // turn.
        return new AABB(NativeReaderGeometry.point(face, rotation, -across, -along, 0.0),
                NativeReaderGeometry.point(face, rotation, across, along, depth));
    }

    /** The body's face on the support plane, as a flat box. */
    private static AABB footprint(Direction face, AABB body) {
        // For a face on the positive side of its axis, the support lies at the body's low end,
        // otherwise at its high end; for example, UP uses body.minY and DOWN uses body.maxY.
        double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? body.min(face.getAxis()) : body.max(face.getAxis());
        return switch (face.getAxis()) {
            case X -> new AABB(plane, body.minY, body.minZ, plane, body.maxY, body.maxZ);
            case Y -> new AABB(body.minX, plane, body.minZ, body.maxX, plane, body.maxZ);
            case Z -> new AABB(body.minX, body.minY, plane, body.maxX, body.maxY, plane);
        };
    }

    private static ControlMountTransform<Vec3, AABB> transform(Direction face, int rotation, ControlMountSettings mount, AABB body) {
        // The face is passed as its 3D data value and the box as six coordinates; Vec3::new and
        // AABB::new let the transform build Minecraft vectors and boxes.
        return new ControlMountTransform<>(face.get3DDataValue(), rotation, mount.height, mount.tilt, mount.direction,
                body.minX, body.minY, body.minZ, body.maxX, body.maxY, body.maxZ, Vec3::new, AABB::new);
    }

    /** Switches and readers; rotation is the control's own quarter turn. */
    public static ControlMountTransform<Vec3, AABB> transform(BlockState state, ControlMountSettings mount, int rotation) {
        int turn = rotation(state, rotation);
        // Size 0 is passed because these controls have no size, and body reads the size only for
        // power levers.
        return transform(face(state), turn, mount, body(state, turn, 0));
    }

    public static ControlMountTransform<Vec3, AABB> signalTransform(BlockState state, ControlMountSettings mount, int rotation) {
        int turn = NativeSignalControlPoses.rotation(state, rotation);
        return transform(face(state), turn, mount, body(state, turn, 0));
    }

    public static ControlMountTransform<Vec3, AABB> powerTransform(BlockState state, ControlMountSettings mount, int size) {
        int turn = powerRotation(state);
        return transform(face(state), turn, mount, body(state, turn, size));
    }

    /**
     * Dispatches on the kind of block so that outline and shape share one path; value is the lever
     * size for power levers and the quarter turn otherwise.
     */
    private static ControlMountTransform<Vec3, AABB> any(BlockState state, ControlMountSettings mount, int value) {
        Block block = state.getBlock();
        return block instanceof NativePowerLeverBlock ? powerTransform(state, mount, value)
                : block instanceof NativeSignalControlBlock ? signalTransform(state, mount, value)
                : transform(state, mount, value);
    }

    private static AABB box(BlockState state, int value) {
        Block block = state.getBlock();
        // Picks the turn exactly as the matching transform does, so the box handed to the
        // transform is the same box the transform was built from.
        int turn = block instanceof NativePowerLeverBlock ? powerRotation(state)
                : block instanceof NativeSignalControlBlock ? NativeSignalControlPoses.rotation(state, value)
                : rotation(state, value);
        return body(state, turn, block instanceof NativePowerLeverBlock ? value : 0);
    }

    /**
     * The highlight box: the raised and tilted body with its footing on the support face. For power
     * levers value is the lever size, otherwise the quarter turn.
     */
    public static VoxelShape outline(BlockState state, ControlMountSettings mount, int value) {
        AABB body = box(state, value);
        return Shapes.create(any(state, mount, value).bounds(body.minX, body.minY, body.minZ, body.maxX, body.maxY, body.maxZ));
    }

    /** Collision: the tilted body filled down to the support face in one-pixel slices. */
    public static VoxelShape shape(BlockState state, ControlMountSettings mount, int value) {
        AABB body = box(state, value);
        // With no raise and no tilt, the body is returned as one box and the sliced wedge is
        // skipped; the mount direction then has no effect.
        if (mount.height == 0 && mount.tilt == 0) return Shapes.create(body);
        return NativeVoxelShapes.union(any(state, mount, value).wedgeBoxes(body.minX, body.minY, body.minZ,
                body.maxX, body.maxY, body.maxZ), SHAPE_BUDGET);
    }

    public static VoxelShape powerShape(BlockState state, ControlMountSettings mount, int size) {
        return shape(state, mount, size);
    }

    /** The authored cuboids of the pose's bundled model, with the block-state turn of that pose. */
    public static Authored authored(BlockState state, int rotation, int size) {
        Block block = state.getBlock();
        Direction face = face(state);
        if (block instanceof NativeSignalControlBlock) {
            // Signal controls take their model path from NativeSignalControlPoses and get no extra
            // block-state turn, unlike the other controls.
            return new Authored(elements(NativeSignalControlPoses.modelPath(state, rotation)), 0, 0);
        }
        int turn = block instanceof NativePowerLeverBlock ? powerRotation(state) : rotation(state, rotation);
        // Large power levers (size 1) use the family model with a _large suffix.
        String name = family(block) + (block instanceof NativePowerLeverBlock && size == 1 ? "_large" : "");
        // Ceiling models flip 180 degrees about x and wall models tip 90; y is the wall's yaw or,
        // on floors and ceilings, the quarter turn in degrees. For example, a floor control with
        // turn 2 gets x 0 and y 180, and a west wall control gets x 90 and y 90.
        int x = face == Direction.DOWN ? 180 : face.getAxis().isHorizontal() ? 90 : 0;
        int y = face.getAxis().isHorizontal() ? (int) face.toYRot() % 360 : turn * 90;
        return new Authored(elements("/assets/evmevel/models/block/" + name + ".json"), x, y);
    }

    /** The item model's cuboids, unturned. */
    public static Authored authoredItem(String family) {
        return new Authored(elements("/assets/evmevel/models/item/" + family + ".json"), 0, 0);
    }

    /** A bundled model's elements, following parents; none when the model is not bundled. */
    private static JsonArray elements(String path) {
        // At most 17 files are read, so a parent chain that loops or runs too deep ends with no
        // elements.
        for (int depth = 0; depth <= 16 && path != null; depth++) {
            try (InputStream input = NativeMountedControlGeometry.class.getResourceAsStream(path)) {
                if (input == null) return new JsonArray();
                JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                // A model's own elements take precedence; only a model without elements defers to
                // its parent.
                if (json.has("elements")) return json.getAsJsonArray("elements");
                if (!json.has("parent")) return new JsonArray();
                String[] id = json.get("parent").getAsString().split(":", 2);
                // A namespaced parent ns:path maps to /assets/ns/models/path.json, and a parent
                // without a namespace is looked up under the minecraft namespace.
                path = id.length == 2 ? "/assets/" + id[0] + "/models/" + id[1] + ".json"
                        : "/assets/minecraft/models/" + id[0] + ".json";
            } catch (IOException | RuntimeException unreadable) {
                // Malformed JSON, a read failure or a parent that is not a string gives an empty
                // array rather than failing the caller.
                return new JsonArray();
            }
        }
        return new JsonArray();
    }
}
