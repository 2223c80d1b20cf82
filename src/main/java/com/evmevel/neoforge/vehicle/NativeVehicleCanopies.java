/*
 * Reads the canopy block-entity data carried with a vehicle's captured cells and checks that each
 * canopy root, its helper cells and any joined pair are captured together and agree with one
 * another. When cells are moved or rotated, it rewrites the stored anchor, pair and footprint
 * positions. For display, it reduces each drawing canopy to a small appearance tag, turns that tag
 * into a render snapshot with an open progress, and turns those snapshots into collision boxes
 * relative to each block. Every rejected input surfaces as an `IllegalArgumentException` carrying
 * a readable message.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.canopy.NativeCanopyBlock;
import com.evmevel.neoforge.canopy.NativeCanopyFootprint;
import com.evmevel.neoforge.canopy.NativeCanopyGeometry;
import com.evmevel.neoforge.canopy.NativeCanopyLinks;
import com.evmevel.neoforge.canopy.NativeCanopyModels;
import com.evmevel.neoforge.canopy.NativeCanopyRenderSnapshot;
import com.evmevel.neoforge.canopy.NativeCanopySettings;
import com.evmevel.neoforge.seating.NativeSeatBackrests;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.seating.NativeSeatKind;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.persistence.CanopyFootprintData;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Validates, moves and projects carried canopy blocks and their collision for vehicles. */
public final class NativeVehicleCanopies {
    /**
     * Tag key in a projected appearance tag that records whether the cell is the one that draws
     * the canopy.
     */
    private static final String DRAW = "NativeVehicleCanopyDraw";
    /**
     * Cap on the total number of collision boxes summed over all canopies in one `ownedCollision`
     * call.
     */
    private static final int MAX_SHAPES = 8_192;

    public record Visual(NativeCanopyRenderSnapshot canopy, float progress) {}

    /**
     * Parsed view of one canopy cell: its position, block state, block, link data and settings.
     */
    private record Cell(
            BlockPos pos, BlockState state, NativeCanopyBlock block,
            NativeCanopyLinks links, NativeCanopySettings settings) {
        Direction facing() {
            return state.getValue(NativeCanopyBlock.FACING);
        }

        /**
         * A cell whose anchor names another position is a helper inside some root's footprint. A
         * null anchor or a self-anchor makes it a root.
         */
        boolean helper() {
            return links.anchor() != null && !links.anchor().equals(pos);
        }

        /**
         * A root draws unless it is a joined-pair member whose pair points at a different cell,
         * the drawing leader.
         */
        boolean draws() {
            return !helper() && (links.pair() == null || links.pair().equals(pos));
        }

        List<BlockPos> footprint() {
            return NativeCanopyFootprint.cells(
                    block.kind(), pos, facing(), settings, links);
        }
    }

    private NativeVehicleCanopies() {
    }

    public static boolean block(BlockState state) {
        return state.getBlock() instanceof NativeCanopyBlock;
    }

    /**
     * True only for the lower half of a pilot seat paired with a canopy whose kind supports
     * backrests.
     */
    static boolean sharesPilotUpper(BlockState seat, BlockState upper) {
        return seat.getBlock() instanceof NativeSeatBlock block
                && block.kind == NativeSeatKind.PILOT
                && !seat.getValue(NativeSeatBlock.UPPER)
                && upper.getBlock() instanceof NativeCanopyBlock canopy
                && NativeSeatBackrests.supports(canopy.kind());
    }

    /**
     * Rejects non-canopy blocks, missing data, data holding a recovery snapshot and uninitialized
     * canopies. It also rejects footprint and release entries that are not well-formed int arrays.
     * For roots, the footprint must contain the root itself and stay within the structure cell
     * limit. Each released index must fall inside the footprint and must not name the root: with a
     * three-cell footprint, released `[1]` passes, while `[3]` or the root's own index throws.
     */
    private static Cell read(BlockPos pos, BlockState state, CompoundTag raw) {
        if (!(state.getBlock() instanceof NativeCanopyBlock canopy)
                || raw == null || raw.contains("CanopyRecoverySnapshot")
                || raw.getBoolean("CanopyUninitialized")) {
            throw new IllegalArgumentException("Missing carried canopy data");
        }
        if (raw.contains("CanopyFootprint")
                && (!raw.contains("CanopyFootprint", Tag.TAG_INT_ARRAY)
                || CanopyFootprintData.decode(
                raw.getIntArray("CanopyFootprint")) == null)) {
            throw new IllegalArgumentException("Invalid canopy footprint offsets");
        }
        if (raw.contains("CanopyReleasedHelpers")
                && !raw.contains("CanopyReleasedHelpers", Tag.TAG_INT_ARRAY)) {
            throw new IllegalArgumentException("Invalid canopy release indices");
        }
        NativeCanopyLinks links = NativeCanopyLinks.read(raw, pos);
        Cell cell = new Cell(pos, state, canopy, links, NativeCanopySettings.read(raw));
        if (!cell.helper()) {
            List<BlockPos> footprint = cell.footprint();
            if (!footprint.contains(pos)
                    || footprint.size() > NativeVehicleStructure.LIMITS.cells()
                    || Arrays.stream(raw.getIntArray("CanopyReleasedHelpers"))
                    .anyMatch(index -> index < 0 || index >= footprint.size()
                            || footprint.get(index).equals(pos))) {
                throw new IllegalArgumentException("Invalid canopy reservation set");
            }
        }
        return cell;
    }

    /**
     * True for a canopy cell anchored to another cell. The full validation in `read` still runs,
     * so bad data throws instead of returning false.
     */
    static boolean helper(NativeRawCell cell) {
        return block(cell.state) && read(cell.pos, cell.state, cell.tile()).helper();
    }

    /**
     * Lists the other cells that must be captured along with this one. A helper needs only its
     * anchor. A root needs its reserved footprint minus released helpers, plus its pair partners.
     */
    static List<BlockPos> links(NativeRawCell raw, boolean capture) {
        if (!block(raw.state)) return List.of();
        var cell = read(raw.pos, raw.state, raw.tile());
        var links = cell.links;
        if (cell.helper()) return List.of(links.anchor());
        // During capture, a drawing canopy must not be waiting, and its progress must equal
        // exactly 1 when open or 0 when closed.
        if (capture && cell.draws() && (links.waiting()
                || links.progress() != (links.open() ? 1F : 0F)))
            throw new IllegalArgumentException("Wait for the canopy to settle before assembly");
        LinkedHashSet<BlockPos> result =
                new LinkedHashSet<>(NativeCanopyFootprint.reserved(
                        cell.footprint(), links.released()));
        // A drawing leader adds the cells clockwise of its facing: with width 3 facing north, that
        // is one and two blocks east. A follower adds only its leader.
        if (links.pair() != null) {
            if (cell.draws())
                for (int i = 1; i < links.joinedWidth(); i++)
                    result.add(cell.pos.relative(cell.facing().getClockWise(), i));
            else result.add(links.pair());
        }
        // The cell's own position is dropped from the list. The `LinkedHashSet` keeps footprint
        // order and removes duplicates.
        result.remove(cell.pos);
        return List.copyOf(result);
    }

    /**
     * Parses every canopy cell first so that the lookups in the second pass can see the whole
     * hull.
     */
    static void validate(Map<BlockPos, NativeRawCell> hull) {
        HashMap<BlockPos, Cell> canopies = new HashMap<>();
        for (NativeRawCell raw : hull.values()) {
            if (block(raw.state))
                canopies.put(raw.pos, read(raw.pos, raw.state, raw.tile()));
        }
        for (Cell cell : canopies.values()) {
            // A helper needs a captured non-helper root with the same block and facing whose
            // reserved set includes this helper.
            if (cell.helper()) {
                Cell parent = canopies.get(cell.links.anchor());
                if (!same(cell, parent) || parent.helper()
                        || !NativeCanopyFootprint.reserved(
                        parent.footprint(), parent.links.released())
                        .contains(cell.pos))
                    throw new IllegalArgumentException(
                            "Canopy helper has no matching captured root");
                continue;
            }
            // Only the kinds "canopy" and "long_canopy" may join. The leader must draw, be paired
            // and share the width, and the whole row must check out in `validatePair`.
            if (cell.links.pair() != null) {
                Cell root = canopies.get(cell.links.pair());
                if ((!cell.block.kind().equals("canopy")
                        && !cell.block.kind().equals("long_canopy"))
                        || !same(cell, root) || !root.draws()
                        || root.links.pair() == null
                        || root.links.joinedWidth() != cell.links.joinedWidth()
                        || !validatePair(canopies, root, cell))
                    throw new IllegalArgumentException("Incomplete joined canopy");
            }
            // Each reserved cell other than the root must be a matching helper anchored here. The
            // only other thing allowed there is the upper half of a pilot seat under a canopy that
            // supports backrests. An empty or foreign cell throws.
            for (BlockPos part : NativeCanopyFootprint.reserved(
                    cell.footprint(), cell.links.released())) {
                if (part.equals(cell.pos)) continue;
                Cell helper = canopies.get(part);
                if (same(cell, helper) && cell.pos.equals(helper.links.anchor()))
                    continue;
                NativeRawCell shared = hull.get(part);
                if (shared != null && NativeSeatBackrests.supports(cell.block.kind())
                        && shared.state.getBlock() instanceof NativeSeatBlock seat
                        && seat.kind == NativeSeatKind.PILOT
                        && shared.state.getValue(NativeSeatBlock.UPPER))
                    continue;
                throw new IllegalArgumentException(
                        "Include each canopy reservation in the vehicle");
            }
        }
    }

    private static boolean same(Cell source, Cell other) {
        return other != null && source.block == other.block
                && source.facing() == other.facing();
    }

    /**
     * Walks the row from the leader at index 0 to width minus 1, clockwise of its facing. Each
     * cell must match the leader's block and facing, be a non-helper that points at the leader,
     * and share the width. The member must turn up somewhere in that row.
     */
    private static boolean validatePair(
            Map<BlockPos, Cell> canopies, Cell root, Cell member) {
        boolean found = false;
        for (int i = 0; i < root.links.joinedWidth(); i++) {
            Cell cell = canopies.get(root.pos.relative(
                    root.facing().getClockWise(), i));
            if (!same(root, cell) || cell.helper()
                    || !root.pos.equals(cell.links.pair())
                    || cell.links.joinedWidth() != root.links.joinedWidth())
                return false;
            found |= cell == member;
        }
        return found;
    }

    /**
     * Acts only on tags whose id is `evmevel:canopy`. It removes `CanopyWidth` from helper cells
     * and leaves roots unchanged.
     */
    static void canonicalizeHelper(CompoundTag tag) {
        if (!tag.getString("id").equals("evmevel:canopy")) return;
        BlockPos pos = new BlockPos(
                tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        BlockPos anchor = NativeCanopyLinks.read(tag, pos).anchor();
        if (anchor != null && !anchor.equals(pos)) tag.remove("CanopyWidth");
    }

    /**
     * Moves anchor, pair and footprint positions with the cell. Each keeps its offset from the
     * source position, rotated. With `CLOCKWISE_90`, an anchor one block east of the source ends
     * up one block south of the target. Released indices are kept unchanged because the footprint
     * list keeps its order.
     */
    static void translate(
            NativeRawCell raw, CompoundTag tag, BlockPos target, Rotation rotation) {
        NativeCanopyLinks old = NativeCanopyLinks.read(tag, raw.pos);
        NativeCanopyLinks moved = new NativeCanopyLinks(
                position(old.anchor(), raw.pos, target, rotation),
                position(old.pair(), raw.pos, target, rotation),
                old.joinedWidth(), old.centered(), old.hollow(),
                old.footprint() == null ? null
                        : old.footprint().stream()
                        .map(p -> position(p, raw.pos, target, rotation))
                        .toList(),
                old.released(), old.waiting(), old.open(), old.progress(),
                old.powerKnown(), old.lastPower(), old.lastPolarity());
        // Falls back to the built-in model width for this kind when the tag holds no integer
        // width.
        int width = tag.contains("CanopyWidth", Tag.TAG_INT)
                ? tag.getInt("CanopyWidth")
                : NativeCanopyModels.builtin()
                .dimensions(((NativeCanopyBlock) raw.state.getBlock()).kind()).width();
        moved.write(tag, target, tag.getInt("CanopyMask"),
                tag.getInt("CanopyRoofMask"), width);
    }

    private static BlockPos position(
            BlockPos value, BlockPos source, BlockPos target, Rotation rotation) {
        return value == null ? null
                : target.offset(value.subtract(source).rotate(rotation));
    }

    /**
     * Trusts the `DRAW` flag only for an already projected tag, one that has the flag and no
     * coordinates. Raw block-entity data goes through the full `read` validation at its stored
     * position.
     */
    static CompoundTag project(BlockState state, CompoundTag raw) {
        NativeCanopyBlock canopy = (NativeCanopyBlock) state.getBlock();
        boolean draws;
        if (raw.contains(DRAW, Tag.TAG_BYTE) && !raw.contains("x")
                && !raw.contains("y") && !raw.contains("z")) {
            draws = raw.getBoolean(DRAW);
        } else {
            BlockPos pos = new BlockPos(
                    raw.getInt("x"), raw.getInt("y"), raw.getInt("z"));
            draws = read(pos, state, raw).draws();
        }
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(DRAW, draws);
        // A non-drawing cell projects to a tag holding only `DRAW` set to false.
        if (!draws) return tag;
        int width = raw.contains("CanopyWidth", Tag.TAG_INT)
                ? raw.getInt("CanopyWidth")
                : NativeCanopyModels.builtin().dimensions(canopy.kind()).width();
        // Keeps the low four mask bits, and limits the roof mask to those bits, defaulting to the
        // mask itself. Mask `0b10110` becomes `0b0110`, and roof `0b1011` then becomes `0b0010`.
        int mask = raw.getInt("CanopyMask") & 0b1111;
        int roof = raw.contains("CanopyRoofMask", Tag.TAG_INT)
                ? raw.getInt("CanopyRoofMask") & mask : mask;
        float progress = raw.getFloat("Progress");
        // Rejects NaN, infinities and values outside 0 to 1.
        if (!Float.isFinite(progress) || progress < 0F || progress > 1F)
            throw new IllegalArgumentException("Invalid canopy visual progress");
        NativeCanopySettings settings = NativeCanopySettings.read(raw);
        settings.write(tag);
        // Settings are copied over, but channel data is not kept in the appearance tag.
        tag.remove("CanopyChannels");
        tag.putInt("CanopyWidth", width);
        tag.putInt("CanopyMask", mask);
        tag.putInt("CanopyRoofMask", roof);
        tag.putFloat("Progress", progress);
        tag.putBoolean("CenteredPlacement", raw.getBoolean("CenteredPlacement"));
        visual(state, tag);
        return tag;
    }

    /**
     * Expects a projected tag and reads its fields with no defaults. It returns null when the cell
     * does not draw.
     */
    static Visual visual(BlockState state, CompoundTag appearance) {
        if (!appearance.getBoolean(DRAW)) return null;
        NativeCanopyBlock block = (NativeCanopyBlock) state.getBlock();
        int width = appearance.getInt("CanopyWidth");
        NativeCanopyRenderSnapshot visual = new NativeCanopyRenderSnapshot(
                block.kind(), state.getValue(NativeCanopyBlock.FACING)
                .get3DDataValue(), width, appearance.getInt("CanopyMask"),
                appearance.getInt("CanopyRoofMask"),
                appearance.getBoolean("CenteredPlacement"),
                NativeCanopySettings.read(appearance));
        return new Visual(visual, appearance.getFloat("Progress"));
    }

    /**
     * Keys only drawing canopies by position, so helpers and pair followers get no entry.
     */
    static Map<BlockPos, Visual> owners(NativeTransferSnapshot snapshot) {
        HashMap<BlockPos, Visual> result = new HashMap<>();
        for (NativeRawCell cell : snapshot.cells()) {
            if (!block(cell.state)) continue;
            CompoundTag appearance = project(cell.state, cell.tile());
            Visual visual = visual(cell.state, appearance);
            if (visual != null) result.put(cell.pos, visual);
        }
        return result;
    }

    /**
     * Builds boxes at each block's coordinates and shifts them half a block on x and z. The box
     * count is summed across canopies and throws once it passes `MAX_SHAPES`. The returned map
     * cannot be modified.
     */
    static Map<BlockPos, List<AABB>> ownedCollision(
            Map<BlockPos, Visual> owners) {
        if (owners.isEmpty()) return Map.of();
        NativeCanopyGeometry.Cache cache = new NativeCanopyGeometry.Cache(0L);
        HashMap<BlockPos, List<AABB>> collision = new HashMap<>();
        int count = 0;
        for (var entry : owners.entrySet()) {
            BlockPos pos = entry.getKey();
            Visual visual = entry.getValue();
            var shape = cache.prepare(visual.canopy, visual.progress,
                    pos.getX(), pos.getY(), pos.getZ());
            count += shape.boxes().size();
            if (count > MAX_SHAPES)
                throw new IllegalArgumentException(
                        "Carried canopy collision shape limit");
            collision.put(pos, shape.boxes().stream()
                    .map(box -> box.move(-.5, 0, -.5)).toList());
        }
        return Map.copyOf(collision);
    }

    /**
     * Flattens the per-block box lists into one list, without their positions.
     */
    static List<AABB> collision(
            Map<BlockPos, Visual> owners) {
        return ownedCollision(owners).values().stream()
                .flatMap(Collection::stream).toList();
    }

    /**
     * Returns at once when no canopy draws.
     */
    static void requireClearParking(
            ServerLevel world, NativeTransferSnapshot placed) {
        Map<BlockPos, Visual> owners = owners(placed);
        if (owners.isEmpty()) return;
        for (AABB box : collision(owners)) {
            // Undoes the half-block shift and shrinks the box by 1e-6, so a face resting on a
            // block boundary does not reach the neighbour. A box from x 0 to 1 then covers only
            // block 0.
            AABB volume =
                    box.move(.5, 0, .5).deflate(1.0E-6);
            // Every block the box touches must be loaded before collisions are queried. Any
            // terrain collision in the box rejects parking.
            for (BlockPos at : BlockPos.betweenClosed(
                    BlockPos.containing(volume.minX, volume.minY, volume.minZ),
                    BlockPos.containing(volume.maxX, volume.maxY, volume.maxZ)))
                NativeVehicleScan.requireLoaded(world, at);
            if (world.getBlockCollisions(null, volume).iterator().hasNext())
                throw new IllegalArgumentException(
                        "Parking is obstructed by terrain in the canopy overhang");
        }
    }
}
