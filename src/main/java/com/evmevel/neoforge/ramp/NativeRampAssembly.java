/*
 * Builds an immutable description of a ramp's moving parts from a captured plan and staged
 * block-entity tags. Each source becomes an Origin that carries packed stair state and a material
 * read from housing tags, and each Origin is grouped into a column across the facing. The main
 * constructor also builds an original-alignment twin through the private copy constructor: it
 * shares sources and columns, uses neutral settings and a flat footprint spanning exactly the
 * captured positions, and points to itself as its alignment. cells gives the cells reserved for a
 * pose, and part assembles the data for one cell, selecting origins by column in escalator modes
 * or through the source index otherwise.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.persistence.StairState;
import com.evmevel.ramp.RampBeltPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class NativeRampAssembly {
    /**
     * Six -1 entries used as face data for materials that aren't housings.
     */
    private static final int[] NONE = {-1, -1, -1, -1, -1, -1};

    private final NativeRampFootprint.Spec footprint;
    private final NativeRampSettings settings;
    private final BlockState original;
    private final NativeRampSourceIndex index;
    /**
     * Insertion order follows the plan's source order.
     */
    private final Map<BlockPos, NativeRampPartData.Origin> sources;
    /**
     * Keyed by the coordinate across the facing, as computed by column.
     */
    private final Map<Integer, List<NativeRampPartData.Origin>> columns;
    private final Set<BlockPos> potential;
    private final Set<BlockPos> beltCells;
    private final long retainedBytes;
    /**
     * null for an assembly built by prepare; for the alignment twin it is the assembly it was
     * derived from.
     */
    private final NativeRampAssembly alignedFrom;
    private final NativeRampAssembly alignment;

    private NativeRampAssembly(BlockPos root, NativeRampSettings settings, NativeRampCapture.Plan plan,
                               Map<BlockPos, CompoundTag> snapshots) {
        this.alignedFrom = null;
        this.settings = Objects.requireNonNull(settings);
        this.footprint = NativeRampClearance.footprint(root, settings, plan);
        // Taken from the first plan source, so an empty source list throws here.
        this.original = NativeRampPartData.storedState(plan.sources().getFirst().state());
        var origins = new LinkedHashMap<BlockPos, NativeRampPartData.Origin>();
        var columnLists = new HashMap<Integer, ArrayList<NativeRampPartData.Origin>>();
        long bytes = 512L;
        for (var source : plan.sources()) {
            var state = source.state();
            var tag = snapshots.get(source.position());
            // Exact class match, so subclasses of ProgrammableBlock other than the slab and stairs
            // types aren't read as housings.
            boolean housing = state.getBlock().getClass() == ProgrammableBlock.class
                || state.getBlock() instanceof NativeProgrammableSlab
                || state.getBlock() instanceof NativeProgrammableStairs;
            boolean stairs = state.getBlock() instanceof NativeProgrammableStairs;
            // 8 remains the packed state for everything except stairs, which read theirs from the
            // housing tags.
            int packed = 8;
            var material = new NativeRampPartMaterial(state, -1, -1, -1, 0, false, false, NONE);
            if (housing) {
                if (tag == null) {
                    throw new IllegalArgumentException("Missing staged Ramp housing");
                }
                var fields = new ModernHousingTags(tag);
                var saved = HousingSettings.read(fields, 0, true, ModernFinishCatalog::storedChoice,
                    ModernFinishCatalog::validChoice);
                var facing = stairs ? state.getValue(StairBlock.FACING) : state.getValue(BlockStateProperties.FACING);
                // Stairs use the 2D value as is; for others (2 - (v & 3)) & 3 maps 0 to 2, 2 to 0
                // and 3 to 3, because (2 - 3) & 3 is 3.
                int rotation = stairs
                    ? facing.get2DDataValue()
                    : ((2 - (facing.get2DDataValue() & 3)) & 3);
                material = new NativeRampPartMaterial(state,
                    saved.mainTexture,
                    stairs ? saved.sideTexture : -1,
                    stairs ? saved.layout() : saved.rawLayout,
                    rotation,
                    stairs,
                    saved.facesEnabled,
                    saved.faces());
                if (stairs) {
                    packed = StairState.read(fields).packed();
                }
            }
            var origin = new NativeRampPartData.Origin(source.position(), packed, material);
            // The origin's recomputed geometry must match the shapes the capture recorded,
            // otherwise the staged block differs from the plan.
            if (!origin.geometry().shapes().equals(source.shapes())) {
                throw new IllegalArgumentException("Staged Ramp shape changed");
            }
            if (origins.put(source.position(), origin) != null) {
                throw new IllegalArgumentException("Duplicate Ramp source");
            }
            columnLists.computeIfAbsent(column(source.position()), unused -> new ArrayList<>()).add(origin);
            // Estimate: 320 bytes per source plus 80 per shape.
            bytes += 320L + 80L * source.shapes().size();
        }
        this.sources = Collections.unmodifiableMap(origins);
        var frozen = new HashMap<Integer, List<NativeRampPartData.Origin>>();
        for (var entry : columnLists.entrySet()) {
            frozen.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        this.columns = Map.copyOf(frozen);
        this.index = NativeRampSourceIndex.prepare(footprint);
        bytes += index.retainedBytes();
        // Belt cells exist only when an escalator mode is set.
        this.beltCells = settings.escalator() == 0
            ? Set.of() : NativeRampBeltGeometry.cells(footprint);
        var cells = new HashSet<BlockPos>(index.cells());
        cells.addAll(beltCells);
        // Caps the union of indexed cells and belt cells at 8192 before any copies are retained.
        if (cells.size() > 8192) {
            throw new IllegalArgumentException("Ramp assembly cell budget");
        }
        this.potential = Set.copyOf(cells);
        bytes += 96L * potential.size() + 48L * columns.size();
        // Built before the final budget check so its bytes count toward the 12582912-byte (12 MiB)
        // cap.
        this.alignment = new NativeRampAssembly(this);
        bytes += alignment.retainedBytes();
        if (bytes > 12582912L) {
            throw new IllegalArgumentException("Ramp assembly retained budget");
        }
        this.retainedBytes = bytes;
    }

    /**
     * Neutral settings keep only power, texture matching, direction and channels; the footprint
     * starts at the lowest origin Y and spans the origins along the facing, so along values 3, 4
     * and 6 give minimum 3 and length 4.
     */
    private NativeRampAssembly(NativeRampAssembly source) {
        this.alignedFrom = source;
        this.alignment = this;
        this.original = source.original;
        this.sources = source.sources;
        this.columns = source.columns;
        var old = source.settings;
        this.settings = new NativeRampSettings(0, 0, 16,
            old.powerOn(), false, false, 1, old.matchTextures(), 0, 0, false, false,
            0, old.hasDirection(), old.direction(), false, old.channels());
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        for (var origin : source.footprint.origins()) {
            var pos = origin.position();
            int along = pos.getX() * source.footprint.facing().getStepX()
                + pos.getZ() * source.footprint.facing().getStepZ();
            minimum = Math.min(minimum, along);
            maximum = Math.max(maximum, along);
            minY = Math.min(minY, pos.getY());
        }
        this.footprint = new NativeRampFootprint.Spec(source.footprint.root(),
            source.footprint.facing(), minY, minimum, maximum - minimum + 1,
            source.footprint.low(), source.footprint.high(), 0.0, 0.0, 16,
            false, 0, false, false, 0, false, false, source.footprint.origins());
        this.index = NativeRampSourceIndex.prepare(footprint);
        this.beltCells = Set.of();
        this.potential = index.cells();
        // The flat footprint must index exactly the captured positions, no more and no fewer.
        if (!potential.equals(sources.keySet())) {
            throw new IllegalArgumentException("Ramp original alignment escaped captured sources");
        }
        // Not checked against the cap here; the primary constructor adds it to its own total and
        // checks that.
        this.retainedBytes = 512L + index.retainedBytes() + 96L * potential.size();
    }

    public NativeRampAssembly originalAlignment() {
        return alignment;
    }

    /**
     * Identity comparison; only the twin created by source's constructor matches.
     */
    boolean isOriginalAlignmentOf(NativeRampAssembly source) {
        return alignedFrom == source;
    }

    public static NativeRampAssembly prepare(BlockPos root, NativeRampSettings settings,
                                             NativeRampCapture.Plan plan, Map<BlockPos, CompoundTag> stagedSources) {
        return new NativeRampAssembly(root, settings, plan, stagedSources);
    }

    public NativeRampFootprint.Spec footprint() {
        return footprint;
    }

    public NativeRampSettings settings() {
        return settings;
    }

    public BlockState original() {
        return original;
    }

    public Set<BlockPos> potential() {
        return potential;
    }

    public long retainedBytes() {
        return retainedBytes;
    }

    /**
     * A ramp facing along X puts its columns at fixed Z, otherwise at fixed X.
     */
    private int column(BlockPos pos) {
        return footprint.facing().getAxis() == Direction.Axis.X ? pos.getZ() : pos.getX();
    }

    /**
     * Both pose fractions must be finite and within 0 to 1; when the belt policy reserves for this
     * mode and pose, the fixed belt cells are returned instead of footprint cells.
     */
    public Set<BlockPos> cells(double from, double to) {
        if (!Double.isFinite(from) || !Double.isFinite(to) || from < 0 || from > 1
            || to < 0 || to > 1) {
            throw new IllegalArgumentException("Ramp assembly pose");
        }
        return RampBeltPolicy.reservations(settings.escalator(), from, to)
            ? beltCells
            : NativeRampFootprint.cells(footprint, from, to);
    }

    public NativeRampPartData part(BlockPos cell, NativeRampPartData.Motion motion,
                                   NativeRampPartData.Belt belt) {
        // The belt's mode must match the assembly's escalator setting, and the cell must belong to
        // the prepared set.
        if (!potential.contains(cell) || belt.mode() != settings.escalator()) {
            throw new IllegalArgumentException("Ramp part outside prepared assembly");
        }
        List<NativeRampPartData.Origin> selected;
        // Escalator parts carry their whole column; other parts take the indexed origins, mapped
        // back to the stored Origins that hold material and packed state.
        if (settings.escalator() != 0) {
            selected = columns.getOrDefault(column(cell), List.of());
        } else {
            var list = new ArrayList<NativeRampPartData.Origin>();
            for (var origin : index.origins(cell)) {
                var source = sources.get(origin.position());
                if (source == null) {
                    throw new IllegalArgumentException("Unknown indexed Ramp source");
                }
                list.add(source);
            }
            selected = List.copyOf(list);
        }
        var geometry = new ArrayList<NativeRampGeometry.Origin>();
        for (var origin : selected) {
            geometry.add(origin.geometry());
        }
        // Vertical layouts without a moat count rows upward from sourceY; others count along the
        // facing from minimumAlong, so x 10 facing +X with minimumAlong 7 gives row 3.
        int row = footprint.verticalLayout() && !footprint.moat()
            ? cell.getY() - footprint.sourceY()
            : cell.getX() * footprint.facing().getStepX()
                + cell.getZ() * footprint.facing().getStepZ()
                - footprint.minimumAlong();
        var spec = new NativeRampGeometry.Spec(cell,
            footprint.facing(),
            footprint.sourceY(),
            row,
            footprint.length(),
            footprint.treadPixels(), footprint.low(), footprint.high(),
            footprint.start(), footprint.end(), footprint.elevator(),
            footprint.travel(), footprint.extend(), footprint.fast(),
            footprint.interpolation(), footprint.verticalLayout(), footprint.moat(),
            original.getBlock() instanceof StairBlock, geometry);
        return new NativeRampPartData(spec, original, selected, motion, belt);
    }
}
