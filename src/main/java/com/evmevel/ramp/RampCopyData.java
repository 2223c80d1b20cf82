/*
 * Prepares ramp tile NBT for copying: canonicalizeSets reorders two position lists in place so
 * identical tiles serialize identically, and relocated moves a snapshot taken at its recorded
 * origin onto the position held in its own x, y and z fields.
 */
package com.evmevel.ramp;

import com.evmevel.vehicle.VehicleTileData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;

public final class RampCopyData {
    public static final String ORIGIN = "RampJournalOrigin";

    private RampCopyData() {}

    /**
     * Sorts the cell and canopy-blocker lists of a ramp tile by position
     * (X, then Y, then Z) so equal tiles produce equal NBT.
     */
    public static NBTTagCompound canonicalizeSets(NBTTagCompound tag) {
        // Tags with any other id are returned untouched.
        if (!"evmevel:programmable_ramp".equals(tag.func_74779_i("id"))) return tag;
        for (String key : new String[]{"Cells", "RampCanopyBlockers"}) {
            // 9 = list tag, 10 = compound tag
            if (!tag.func_150297_b(key, 9)) continue;
            NBTTagList original = tag.func_150295_c(key, 10);
            // Lists of zero or one entry are already in order.
            if (original.func_74745_c() < 2) continue;
            List<NBTTagCompound> entries = new ArrayList<>();
            for (int i = 0; i < original.func_74745_c(); i++) {
                entries.add(original.func_150305_b(i));
            }
            // List.sort is stable, so entries at the same position keep their original relative
            // order.
            entries.sort((a, b) -> {
                BlockPos pa = position(a);
                BlockPos pb = position(b);
                int order = Integer.compare(pa.func_177958_n(), pb.func_177958_n());
                if (order == 0) order = Integer.compare(pa.func_177956_o(), pb.func_177956_o());
                if (order == 0) order = Integer.compare(pa.func_177952_p(), pb.func_177952_p());
                return order;
            });
            NBTTagList sorted = new NBTTagList();
            for (NBTTagCompound entry : entries) sorted.func_74742_a(entry);
            // The sorted list replaces the original under the same key, so the passed tag itself
            // is changed and returned.
            tag.func_74782_a(key, sorted);
        }
        return tag;
    }

    /**
     * Entries with an X key use their X, Y and Z ints; any other entry is read from its Pos long,
     * so both entry formats sort together.
     */
    private static BlockPos position(NBTTagCompound tag) {
        return tag.func_74764_b("X")
                ? new BlockPos(tag.func_74762_e("X"), tag.func_74762_e("Y"), tag.func_74762_e("Z"))
                : BlockPos.func_177969_a(tag.func_74763_f("Pos"));
    }

    /**
     * Moves a snapshot's payload from its recorded origin to the tile's
     * current position, if the two differ.
     */
    public static NBTTagCompound relocated(NBTTagCompound snapshot) {
        // 4 = long tag
        if (!snapshot.func_150297_b(ORIGIN, 4)) return snapshot;
        BlockPos current = new BlockPos(
                snapshot.func_74762_e("x"), snapshot.func_74762_e("y"), snapshot.func_74762_e("z"));
        BlockPos recorded = BlockPos.func_177969_a(snapshot.func_74763_f(ORIGIN));
        // When the position equals the origin the snapshot itself is returned, so callers get no
        // copy.
        if (current.equals(recorded)) return snapshot;

        NBTTagCompound out = VehicleTileData.translated(snapshot, current.func_177973_b(recorded));
        // x, y and z are written after translation so the result stays at the current position.
        out.func_74768_a("x", current.func_177958_n());
        out.func_74768_a("y", current.func_177956_o());
        out.func_74768_a("z", current.func_177952_p());
        return out;
    }
}
