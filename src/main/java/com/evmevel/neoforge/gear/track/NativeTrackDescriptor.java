/*
 * Holds an immutable track assembly: a style index 0 to 2 and between 1 and 64 feet, each a cell
 * offset with an appearance key. The constructor enforces every invariant, so both read and
 * capture end by calling it. write and read use schema 1 NBT with one four-int array per foot.
 * capture resolves each foot cell to a world position through the owner's mount orientation and
 * requires every member to be a complete track of one style.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.gear.track.core.TrackVisualState;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearFormation;
import com.evmevel.neoforge.gear.NativeGearOrientation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NativeTrackDescriptor {
    /**
     * The cell is relative to the owning gear, before mount rotation; the appearance value is what
     * TrackVisualState.strict decodes.
     */
    public record Foot(GearTopology.Cell cell, int appearance) {}

    private final int style;
    private final List<Foot> feet;

    public NativeTrackDescriptor(int style, List<Foot> feet) {
        if (style < 0 || style > 2 || feet.isEmpty() || feet.size() > 64) {
            throw new IllegalArgumentException("Invalid Track descriptor");
        }
        HashSet<GearTopology.Cell> seen = new HashSet<>();
        for (Foot foot : feet) {
            // The long casts matter because Math.abs(Integer.MIN_VALUE) stays negative as an int
            // and would pass the > 64 test. As a long, it becomes 2147483648 and is rejected.
            if (foot == null || !seen.add(foot.cell())
                    || Math.abs((long) foot.cell().x) > 64
                    || Math.abs((long) foot.cell().y) > 8
                    || Math.abs((long) foot.cell().z) > 64) {
                throw new IllegalArgumentException("Track footprint bounds/duplicates");
            }
            TrackVisualState state = TrackVisualState.strict(foot.appearance());
            // A foot whose appearance decodes to a SOCKET mount is refused.
            if (state.mount == TrackVisualState.Mount.SOCKET) {
                throw new IllegalArgumentException("Duplicate arm socket");
            }
        }
        this.style = style;
        this.feet = List.copyOf(feet);
    }

    public TrackTopology.Style style() {
        // Indexing is in range because the constructor limits style to 0 to 2.
        return TrackTopology.Style.values()[style];
    }

    public List<Foot> feet() {
        return feet;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 1);
        tag.putInt("Style", style);
        ListTag list = new ListTag();
        for (Foot foot : feet) {
            GearTopology.Cell cell = foot.cell();
            // Each foot is stored as the array [x, y, z, appearance], which read expects to have
            // exactly four elements.
            list.add(new IntArrayTag(new int[]{cell.x, cell.y, cell.z, foot.appearance()}));
        }
        tag.put("Feet", list);
        return tag;
    }

    public static NativeTrackDescriptor read(CompoundTag tag) {
        // Beyond the schema and type checks, tags larger than 8192 bytes are refused.
        if (!tag.contains("Schema", net.minecraft.nbt.Tag.TAG_INT)
                || tag.getInt("Schema") != 1
                || !tag.contains("Style", net.minecraft.nbt.Tag.TAG_INT)
                || !tag.contains("Feet", net.minecraft.nbt.Tag.TAG_LIST) || tag.sizeInBytes() > 8 * 1024) {
            throw new IllegalArgumentException("Malformed Track descriptor");
        }
        ListTag list = (ListTag) tag.get("Feet");
        // An empty ListTag reports element type 0, so an empty Feet list fails here as well as a
        // list of a wrong type.
        if (list.size() > 64 || list.getElementType() != net.minecraft.nbt.Tag.TAG_INT_ARRAY) {
            throw new IllegalArgumentException("Track descriptor list");
        }
        ArrayList<Foot> feet = new ArrayList<>();
        for (net.minecraft.nbt.Tag raw : list) {
            int[] cell = ((IntArrayTag) raw).getAsIntArray();
            if (cell.length != 4) throw new IllegalArgumentException("Track descriptor cell");
            feet.add(new Foot(new GearTopology.Cell(cell[0], cell[1], cell[2]), cell[3]));
        }
        // Bounds, duplicates and style range are checked again by the constructor.
        return new NativeTrackDescriptor(tag.getInt("Style"), feet);
    }

    public static NativeTrackDescriptor capture(NativeGearEntity owner, GearTopology.Assembly assembly) {
        // Non-track assemblies yield null rather than an exception.
        if (assembly == null || assembly.kind() != GearTopology.FootKind.TRACK) {
            return null;
        }
        ArrayList<Foot> feet = new ArrayList<>();
        int style = -1;
        boolean rebuilt = false;
        for (GearTopology.Cell cell : assembly.feet()) {
            BlockPos pos = owner.getBlockPos().offset(
                    NativeGearOrientation.vector(owner.mount(), new BlockPos(cell.x, cell.y, cell.z)));
            if (!(NativeGearFormation.at(owner.getLevel(), pos) instanceof NativeTrackEntity tile)) {
                throw new IllegalArgumentException("Load every Track member");
            }
            // The first resolved member triggers one rebuild of the runtime state, before any
            // completeness check reads it.
            if (!rebuilt) {
                NativeTrackRuntime.rebuild(tile);
                rebuilt = true;
            }
            if (!tile.complete()) throw new IllegalArgumentException("Complete the Track topology");
            // The first member fixes the style, and any later member with a different ordinal
            // throws.
            if (style < 0) style = tile.style().ordinal();
            else if (style != tile.style().ordinal()) {
                throw new IllegalArgumentException("Use one Track style");
            }
            feet.add(new Foot(cell, tile.appearance().onArm().key()));
        }
        return new NativeTrackDescriptor(style, feet);
    }
}
