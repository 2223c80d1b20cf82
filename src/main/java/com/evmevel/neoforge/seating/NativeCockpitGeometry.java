/*
 * Loads the cockpit's collision geometry once, from a bundled JSON asset, during class
 * initialization and checks it against a fixed cell layout. It then serves cell shapes, button hit
 * tests and entity-clearance checks from that geometry. Authored boxes are in block units relative
 * to the root block and laid out for NORTH. Each use first moves the moving parts: the screen bank
 * goes down by the lift travel, and the seat goes along +Z by the slide. It then rotates the boxes
 * with NativeAdvancedChairGeometry.turn and shifts them to the root. A bad or missing asset fails
 * class initialization, so every later use of the class fails too.
 */
package com.evmevel.neoforge.seating;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NativeCockpitGeometry {
    /**
     * Number of footprint parts (0..7) that form the 2×2×2 housing; parts from here up to
     * WITH_REAR are the rear cells the sliding seat can reach.
     */
    static final int CELLS = 8;
    static final int WITH_REAR = 12;
    /**
     * Quantization of lift and slide fractions for cache keys; a fraction of 0.5 becomes step 16,
     * so nearby poses share one cached shape.
     */
    private static final int STEPS = 32;
    /**
     * Authored geometry: the seat position, static housing boxes, the screen bank that lifts, and
     * every box that slides with the seat, including both buttons, whose own boxes are also kept
     * as lift and slide.
     */
    private record Source(
        Vec3 cushion,
        List<AABB> housing,
        List<AABB> bank,
        List<AABB> seat,
        AABB lift,
        AABB slide
    ) {
    }

    /**
     * A button hit plus which button it was: slide is true for the seat slide button and false for
     * the screen lift button.
     */
    record Button(BlockHitResult hit, boolean slide) {
    }
    /**
     * Cache key; lift and slide are step counts out of STEPS, not fractions.
     */
    private record Pose(int part, Direction facing, int lift, int slide) {
    }
    private static final Source SOURCE = load();
    /**
     * Bounded by entry count only; each entry is built on first request by the private
     * shape(Pose).
     */
    private static final LoadingCache<Pose, VoxelShape> SHAPES =
        CacheBuilder.newBuilder().maximumSize(2048L)
            .build(CacheLoader.from(NativeCockpitGeometry::shape));

    private NativeCockpitGeometry() {
    }

    static Vec3 cushion(Direction facing) {
        return cushion(facing, 0.0);
    }

    static Vec3 cushion(Direction facing, double slide) {
        return NativeAdvancedChairGeometry.turn(SOURCE.cushion().add(0.0, 0.0, slide), facing);
    }

    // Parts below CELLS are the housing footprint; the remaining parts cover the seat's rear sweep.
    static BlockPos offset(int part, Direction facing) {
        // Bits of a footprint part choose the cell: bit 2 gives x, bit 0 gives y and bit 1 gives
        // z, so part 5 centers on (1.5, 1, 0.5). Rear parts take x from (part - CELLS) >> 1 and y
        // from bit 0 at z 1.5, so part 11 centers on (1.5, 1, 1.5).
        Vec3 center = part < CELLS
            ? new Vec3(0.5 + (part >> 2), part & 1, 0.5 - ((part >> 1) & 1))
            : new Vec3(0.5 + ((part - CELLS) >> 1), part & 1, 1.5);
        // Rotating the cell center rather than a corner keeps the point inside a single block, so
        // containing picks that block.
        return BlockPos.containing(NativeAdvancedChairGeometry.turn(center, facing));
    }

    static VoxelShape shape(int part, Direction facing) {
        return shape(part, facing, 0.0, 0.0);
    }

    /**
     * Single-fraction overload that moves only the screen bank; the seat stays unslid.
     */
    static VoxelShape shape(int part, Direction facing, double progress) {
        return shape(part, facing, progress, 0.0);
    }

    static VoxelShape shape(int part, Direction facing, double lift, double slide) {
        // Fractions are rounded to the nearest 1/STEPS, so the returned shape can lag the exact
        // pose by up to half a step.
        return SHAPES.getUnchecked(new Pose(
            part, facing, (int) Math.round(STEPS * lift), (int) Math.round(STEPS * slide)
        ));
    }

    /**
     * Tests only the screen lift button, at zero seat slide.
     */
    static BlockHitResult button(BlockPos root, Direction facing, BlockPos clicked,
        Vec3 start, Vec3 end) {
        return button(SOURCE.lift(), root, facing, clicked, start, end, 0.0);
    }

    static Button button(BlockPos root, Direction facing, BlockPos clicked,
        Vec3 start, Vec3 end, double slide) {
        // Both buttons ride on the seat, so both are tested at the current slide offset.
        BlockHitResult lift = button(SOURCE.lift(), root, facing, clicked, start, end, slide);
        BlockHitResult seat = button(SOURCE.slide(), root, facing, clicked, start, end, slide);
        // When the ray crosses both buttons, the one nearer the ray start wins; the slide button
        // also wins when the lift button is missed.
        if (seat != null && (lift == null
            || start.distanceToSqr(seat.getLocation())
                < start.distanceToSqr(lift.getLocation()))) {
            return new Button(seat, true);
        }
        return lift == null ? null : new Button(lift, false);
    }

    private static BlockHitResult button(AABB local, BlockPos root, Direction facing,
        BlockPos clicked, Vec3 start, Vec3 end, double slide) {
        // The box is grown by 0.008 on each side so hits that graze the authored edge still count.
        AABB button = turn(local.move(0.0, 0.0, slide), facing).move(root).inflate(0.008);
        Optional<Vec3> hit = button.clip(start, end);
        // A hit that lands in another block is dropped, so a click on one cell never triggers a
        // button part that lies in a neighbouring cell.
        if (hit.isEmpty() || !BlockPos.containing(hit.get()).equals(clicked)) {
            return null;
        }
        // The reported face is UP wherever the ray entered.
        return new BlockHitResult(hit.get(), Direction.UP, clicked, false);
    }

    /**
     * Sweeps each sliding box from its current slide to its target (1.0 when withdrawing, 0.0
     * otherwise) and returns false on the first box whose sweep holds a blocking entity.
     */
    static boolean clearSeat(ServerLevel level, BlockPos root, Direction facing,
        double current, boolean withdrawing) {
        for (AABB part : SOURCE.seat()) {
            AABB from = turn(part.move(0.0, 0.0, current), facing).move(root);
            AABB to = turn(part.move(0.0, 0.0, withdrawing ? 1.0 : 0.0), facing).move(root);
            // The sweep is shrunk by 1.0E-6 so entities only touching its faces do not block. Dead
            // entities, spectating players and anything riding a NativeChairMount of this same
            // cockpit are ignored.
            if (!level.getEntitiesOfClass(LivingEntity.class, from.minmax(to).deflate(1.0E-6),
                entity -> entity.isAlive()
                    && (!(entity instanceof Player player) || !player.isSpectator())
                    && (!(entity.getVehicle() instanceof NativeChairMount mount)
                        || !root.equals(mount.chairPos()))).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    static boolean clearLift(ServerLevel level, BlockPos root, Direction facing,
        double current, boolean retracting) {
        // The bank moves down as the lift retracts: current 0.4 with TRAVEL 0.75 puts it 0.3 below
        // its authored place, and retracting heads for -0.75.
        double from = -NativeCockpitLift.TRAVEL * current;
        double end = retracting ? -NativeCockpitLift.TRAVEL : 0.0;
        for (AABB box : SOURCE.bank()) {
            AABB a = turn(box.move(0.0, from, 0.0), facing).move(root);
            AABB b = turn(box.move(0.0, end, 0.0), facing).move(root);
            AABB swept = a.minmax(b);
            // The sweep is cut off at the root's floor, so entities below the cockpit's base never
            // block the lift.
            if (swept.minY < root.getY()) {
                swept = new AABB(
                    swept.minX, root.getY(), swept.minZ,
                    swept.maxX, swept.maxY, swept.maxZ
                );
            }
            if (!level.getEntitiesOfClass(
                LivingEntity.class,
                swept,
                entity -> entity.isAlive()
                    && (!(entity instanceof Player player) || !player.isSpectator())
            ).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one cell's shape by clipping every relevant box to that cell. Footprint cells get
     * housing, bank and seat boxes; rear cells get only the seat, since only the seat sweeps into
     * them.
     */
    private static VoxelShape shape(Pose pose) {
        BlockPos cell = offset(pose.part(), pose.facing());
        AABB bounds = new AABB(cell);
        VoxelShape shape = Shapes.empty();
        if (pose.part() < CELLS) {
            for (AABB box : SOURCE.housing()) {
                shape = include(shape, turn(box, pose.facing()), bounds, cell);
            }
            for (AABB box : SOURCE.bank()) {
                AABB moved = box.move(
                    0.0, -NativeCockpitLift.TRAVEL * pose.lift() / STEPS, 0.0
                );
                shape = include(shape, turn(moved, pose.facing()), bounds, cell);
            }
        }
        for (AABB box : SOURCE.seat()) {
            AABB moved = box.move(0.0, 0.0, 1.0 * pose.slide() / STEPS);
            shape = include(shape, turn(moved, pose.facing()), bounds, cell);
        }
        // optimize merges the many clipped pieces into a simpler shape before caching.
        return shape.optimize();
    }

    /**
     * Boxes that miss the cell add nothing; the rest are trimmed to the cell and moved into
     * cell-local coordinates, which is what a block shape expects.
     */
    private static VoxelShape include(VoxelShape shape, AABB box, AABB bounds, BlockPos cell) {
        return box.intersects(bounds)
            ? Shapes.or(shape, Shapes.create(box.intersect(bounds).move(
            -cell.getX(), -cell.getY(), -cell.getZ()
            )))
            : shape;
    }

    private static AABB turn(AABB box, Direction facing) {
        Vec3 min = NativeAdvancedChairGeometry.turn(new Vec3(box.minX, box.minY, box.minZ), facing);
        Vec3 max = NativeAdvancedChairGeometry.turn(new Vec3(box.maxX, box.maxY, box.maxZ), facing);
        // Rotation can swap which corner is smaller on an axis; the AABB constructor reorders the
        // corners, so the result is still a valid box.
        return new AABB(min, max);
    }

    private static Source load() {
        String path = "/assets/evmevel/cockpits/cockpit/assembly.json";
        try (InputStream stream = NativeCockpitGeometry.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing authored Cockpit geometry");
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8
            )).getAsJsonObject();
            Set<BlockPos> cells = new HashSet<>();
            // The authored reserved cells must match the eight footprint offsets for NORTH
            // exactly: one missing throws "Changed", one extra throws "Unmapped".
            for (JsonElement entry : json.getAsJsonArray("reserved_cells")) {
                cells.add(BlockPos.containing(vector(entry.getAsJsonArray())));
            }
            for (int part = 0; part < CELLS; part++) {
                if (!cells.remove(offset(part, Direction.NORTH))) {
                    throw new IllegalStateException("Changed Cockpit footprint");
                }
            }
            if (!cells.isEmpty()) {
                throw new IllegalStateException("Unmapped Cockpit reservation");
            }
            ArrayList<AABB> result = new ArrayList<>();
            ArrayList<AABB> bank = new ArrayList<>();
            ArrayList<AABB> seat = new ArrayList<>();
            AABB lift = null;
            AABB slide = null;
            for (JsonElement entry : json.getAsJsonArray("collision_boxes")) {
                JsonObject box = entry.getAsJsonObject();
                AABB bounds = new AABB(
                    vector(box.getAsJsonArray("min")),
                    vector(box.getAsJsonArray("max"))
                );
                String part = box.get("part").getAsString();
                // Boxes are sorted by their part name; names not matched here become static
                // housing.
                if (part.equals("screen_bank")) {
                    bank.add(bounds);
                    continue;
                }
                // Both buttons are also seat boxes, so they slide and collide with the seat; if a
                // button name repeats, the last box is kept as that button.
                if (part.equals("seat_assembly") || part.equals("seat_slide_button")
                    || part.equals("screen_lift_button")) {
                    seat.add(bounds);
                    if (part.equals("screen_lift_button")) {
                        lift = bounds;
                    }
                    if (part.equals("seat_slide_button")) {
                        slide = bounds;
                    }
                    continue;
                }
                result.add(bounds);
            }
            if (bank.isEmpty() || lift == null || slide == null || seat.isEmpty()) {
                throw new IllegalStateException("Missing moving Cockpit geometry");
            }
            Set<BlockPos> rear = new HashSet<>();
            // Every block the seat touches anywhere in its 0..1 slide range, from z = 1 on, must
            // be one of the four rear parts, again with no extras.
            for (AABB box : seat) {
                AABB sweep = box.minmax(box.move(0.0, 0.0, 1.0)).deflate(1.0E-6);
                for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                    BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ)
                )) {
                    if (pos.getZ() >= 1) {
                        rear.add(pos.immutable());
                    }
                }
            }
            for (int part = CELLS; part < WITH_REAR; part++) {
                if (!rear.remove(offset(part, Direction.NORTH))) {
                    throw new IllegalStateException("Changed Cockpit rear clearance");
                }
            }
            if (!rear.isEmpty()) {
                throw new IllegalStateException("Unmapped Cockpit seat sweep");
            }
            return new Source(
                vector(json.getAsJsonArray("seat_position_blocks")), List.copyOf(result),
                List.copyOf(bank), List.copyOf(seat), lift, slide
            );
        } catch (IOException failure) {
            // IOException while closing or reading the stream is rethrown as an initialization
            // error, since load only runs from the static field.
            throw new ExceptionInInitializerError(failure);
        }
    }

    /**
     * Reads the first three array elements as x, y and z; any further elements are ignored.
     */
    private static Vec3 vector(JsonArray value) {
        return new Vec3(
            value.get(0).getAsDouble(),
            value.get(1).getAsDouble(),
            value.get(2).getAsDouble()
        );
    }
}
