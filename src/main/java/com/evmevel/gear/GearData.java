/*
 * Rotates stored gear, arm and track block data about the vertical axis by whole quarter turns,
 * for block states, tile cells and raw NBT tags. Offsets kept in world terms are rotated directly.
 * Offsets and facings kept relative to a mount or source frame are taken out of that frame into
 * world terms, rotated, and brought back through the rotated frame. A vertical frame stays put,
 * and only horizontal frames turn. Nested taxi, stored-section and payload compounds go to their
 * own rotate methods with the same turn count and world, and malformed stored values raise
 * IllegalArgumentException after earlier keys may already have been rewritten.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class GearData {
    private GearData() {}

    // Rotates an offset about the vertical axis by the given number of quarter turns.
    private static BlockPos vector(BlockPos pos, int turns) {
        // floorMod maps negative turns into 0..3, so -1 acts as 3; one turn sends north (0,0,-1)
        // to east (1,0,0) and leaves y unchanged.
        switch (Math.floorMod(turns, 4)) {
            case 1: return new BlockPos(-pos.func_177952_p(), pos.func_177956_o(), pos.func_177958_n());
            case 2: return new BlockPos(-pos.func_177958_n(), pos.func_177956_o(), -pos.func_177952_p());
            case 3: return new BlockPos(pos.func_177952_p(), pos.func_177956_o(), -pos.func_177958_n());
            default: return pos;
        }
    }

    /**
     * Returns null for cells ArmLooseGearData does not admit; otherwise builds a row-major 3x3
     * matrix whose rows give the new x, y and z, and lets ArmGridTiles produce the rotated state
     * and tile data while the cell keeps its position. For one turn the rows read x' = -z, y' = y,
     * z' = x, the same map as vector.
     */
    public static VehicleStructure.Cell rotateLooseFoot(VehicleStructure.Cell cell, int turns) {
        if (!ArmLooseGearData.admitted(cell)) return null;
        int[] basis;
        switch (Math.floorMod(turns, 4)) {
            case 1: basis = new int[]{0, 0, -1, 0, 1, 0, 1, 0, 0}; break;
            case 2: basis = new int[]{-1, 0, 0, 0, 1, 0, 0, 0, -1}; break;
            case 3: basis = new int[]{0, 0, 1, 0, 1, 0, -1, 0, 0}; break;
            default: basis = new int[]{1, 0, 0, 0, 1, 0, 0, 0, 1}; break;
        }
        return new VehicleStructure.Cell(cell.pos, ArmGridTiles.state(cell, basis), ArmGridTiles.data(cell, basis));
    }

    /**
     * Returns null unless the state is a foot carrying a component frame key. It throws for an
     * unknown frame or, for anything but a large wheel, when the component frame string differs
     * from the mount direction. The facing property is then recomputed by localFacing from the old
     * frame, the turned frame, the current facing and a rotation matrix.
     */
    public static IBlockState rotateComponentState(VehicleStructure.Cell cell, int turns) {
        if (!ArmLooseGearData.foot(cell.state) || !cell.hasTileKey("ArmFootComponentFrame")) return null;
        if (!ArmFootComponentFrame.valid(cell.tileData()))
            throw new IllegalArgumentException("Unknown landing component frame");
        if (!ArmLooseGearData.largeWheel(cell.state)
                && !cell.tileString("ArmFootComponentFrame").equals(cell.tileString("ArmMountDirection")))
            throw new IllegalArgumentException("Landing foot metadata frame differs from its mounting frame");
        EnumFacing frame = ArmFootComponentFrame.frame(cell);
        EnumFacing next = frame;
        // Only horizontal frames follow the rotation; up/down stay put.
        for (int i = 0; i < Math.floorMod(turns, 4); i++)
            if (next.func_176740_k().func_176722_c()) next = next.func_176746_e();
        // For turns = 1 the axes map to x (0,0,1), y (0,1,0), z (-1,0,0), giving rows {0,0,-1},
        // {0,1,0}, {1,0,0}, identical to the rotateLooseFoot basis.
        BlockPos x = vector(new BlockPos(1, 0, 0), turns), y = vector(new BlockPos(0, 1, 0), turns),
                z = vector(new BlockPos(0, 0, 1), turns);
        // Row-major rotation matrix built from the rotated unit axes.
        int[] basis = {x.func_177958_n(), y.func_177958_n(), z.func_177958_n(), x.func_177956_o(), y.func_177956_o(),
                z.func_177956_o(), x.func_177952_p(), y.func_177952_p(), z.func_177952_p()};
        return cell.state.func_177226_a(GearBlock.FACING,
                ArmLooseGearData.localFacing(frame, next, cell.state.func_177229_b(GearBlock.FACING), basis));
    }

    /**
     * Passes no world, so a tag holding ArmPayload throws below, and other nested compounds
     * receive null.
     */
    public static void rotate(NBTTagCompound tag, int turns) { rotate(tag, turns, null); }

    /**
     * Mutates tag in place. The source frame and the mount are read before any key is rewritten,
     * since each turn count is derived from an old frame and its turned frame together.
     */
    public static void rotate(NBTTagCompound tag, int turns, World parent) {
        // Type 8 is a string tag; without a string under this key the source frame counts as DOWN.
        EnumFacing sourceFrame = tag.func_150297_b("GearSourceFootComponentFrame", 8)
                ? EnumFacing.valueOf(tag.func_74779_i("GearSourceFootComponentFrame")) : EnumFacing.DOWN;
        EnumFacing nextSourceFrame = sourceFrame;
        for (int i = 0; i < Math.floorMod(turns, 4); i++)
            if (nextSourceFrame.func_176740_k().func_176722_c())
                nextSourceFrame = nextSourceFrame.func_176746_e();
        // North in source-local coordinates goes to world terms through the old frame, is rotated,
        // and comes back through the new frame; a result of (1,0,0) counts as one turn, (0,0,1) as
        // two, (-1,0,0) as three, and anything else as zero.
        BlockPos sourceNorth = ArmOrientation.inverse(nextSourceFrame,
                vector(ArmOrientation.vector(sourceFrame, new BlockPos(0, 0, -1)),
                turns));
        // Quarter turns seen in the source frame's local coordinates, derived from where north ends up.
        int sourceTurns = sourceNorth.func_177958_n() == 1 ? 1 :
                sourceNorth.func_177952_p() == 1 ? 2 : sourceNorth.func_177958_n() == -1 ? 3 : 0;
        if (tag.func_74764_b("GearSourceFootComponentFrame")) {
            if (!ArmFootComponentFrame.valid(tag))
                throw new IllegalArgumentException("Unknown source footprint frame");
            // DOWN is saved by dropping the key, matching the default used when reading it above.
            if (nextSourceFrame == EnumFacing.DOWN)
                tag.func_82580_o("GearSourceFootComponentFrame");
            else tag.func_74778_a("GearSourceFootComponentFrame", nextSourceFrame.name());
        }
        if (tag.func_74764_b("ArmFootComponentFrame")) {
            if (!ArmFootComponentFrame.valid(tag))
                throw new IllegalArgumentException("Unknown landing component frame");
            EnumFacing frame = EnumFacing.valueOf(tag.func_74779_i("ArmFootComponentFrame"));
            for (int i = 0; i < Math.floorMod(turns, 4); i++)
                if (frame.func_176740_k().func_176722_c()) frame = frame.func_176746_e();
            tag.func_74778_a("ArmFootComponentFrame", frame.name());
        }
        // A missing or unrecognised ArmMountDirection makes valueOf throw and leaves DOWN; a
        // vertical mount is never turned.
        EnumFacing mount = EnumFacing.DOWN;
        try {
            mount = EnumFacing.valueOf(tag.func_74779_i("ArmMountDirection"));
        } catch (IllegalArgumentException ignored) {
        }
        EnumFacing nextMount = mount;
        if (mount.func_176740_k().func_176722_c())
            for (int i = 0; i < Math.floorMod(turns, 4); i++) nextMount = nextMount.func_176746_e();
        // Type 4 is a long; these offsets are packed BlockPos longs in world terms, so they are
        // rotated directly without going through the mount frame.
        for (String key : new String[]{"GearOwnerOffset", "TrackLeaderOffset"}) if (tag.func_150297_b(key, 4))
            tag.func_74772_a(key, vector(BlockPos.func_177969_a(tag.func_74763_f(key)), turns).func_177986_g());
        // Type 10 selects compound entries, and each member's packed Offset is rotated like the
        // world offsets above.
        NBTTagList trackMembers = tag.func_150295_c("TrackMembers", 10);
        for (int i = 0; i < trackMembers.func_74745_c(); i++) {
            NBTTagCompound entry = trackMembers.func_150305_b(i);
            entry.func_74772_a("Offset", vector(BlockPos.func_177969_a(entry.func_74763_f("Offset")), turns)
                    .func_177986_g());
        }
        for (String key : new String[]{"GearFeet", "GearColumns"}) if (tag.func_74764_b(key)) {
            NBTTagList old = tag.func_150295_c(key, 11);
            // A list of another element type comes back as a fresh empty list rather than the stored tag.
            if (old != tag.func_74781_a(key))
                throw new IllegalArgumentException("Invalid modular arm topology");
            boolean feet = key.equals("GearFeet");
            List<GearTopology.Cell> offsets = new ArrayList<GearTopology.Cell>(old.func_74745_c());
            for (int i = 0; i < old.func_74745_c(); i++) {
                int[] xyz = old.func_150306_c(i);
                if (xyz.length != 3)
                    throw new IllegalArgumentException("Invalid modular arm topology");
                BlockPos offset = new BlockPos(xyz[0], xyz[1], xyz[2]);
                // Feet are mount-relative, so they go out through the old mount and back through
                // the new one; columns are rotated as plain world offsets.
                BlockPos rotated = feet ? ArmOrientation.inverse(nextMount, vector(ArmOrientation.vector(mount, offset), turns))
                        : vector(offset, turns);
                offsets.add(new GearTopology.Cell(rotated.func_177958_n(), rotated.func_177956_o(),
                        rotated.func_177952_p()));
            }
            // Sorting with compareFeet puts the rewritten foot list back in that comparator's
            // order after rotation has changed the coordinates.
            if (feet) offsets.sort(GearTopology::compareFeet);
            NBTTagList list = new NBTTagList();
            for (GearTopology.Cell offset : offsets)
                list.func_74742_a(new NBTTagIntArray(new int[]{offset.x, offset.y, offset.z}));
            tag.func_74782_a(key, list);
        }
        // Type 11 is an int array; the contact point is mount-relative, is handled like the foot
        // offsets, and must have exactly three entries.
        if (tag.func_150297_b("GearTrackContact", 11)) {
            int[] xyz = tag.func_74759_k("GearTrackContact");
            if (xyz.length != 3) throw new IllegalArgumentException("Invalid Track mounting contact");
            BlockPos contact = ArmOrientation.inverse(nextMount, vector(ArmOrientation.vector(mount,
                    new BlockPos(xyz[0], xyz[1], xyz[2])), turns));
            tag.func_74783_a("GearTrackContact", new int[]{contact.func_177958_n(), contact.func_177956_o(),
                    contact.func_177952_p()});
        }
        // localTurns comes from the mount the same way sourceTurns came from the source frame, and
        // it turns every mount-relative facing below.
        BlockPos north = ArmOrientation.inverse(nextMount, vector(ArmOrientation.vector(mount,
                new BlockPos(0, 0, -1)), turns));
        // Quarter turns seen in the mount's local coordinates.
        int localTurns = north.func_177958_n() == 1 ? 1 :
                north.func_177952_p() == 1 ? 2 : north.func_177958_n() == -1 ? 3 : 0;
        // The new mount is written only where a string mount was stored, so an absent mount stays
        // absent.
        if (tag.func_150297_b("ArmMountDirection", 8)) {
            tag.func_74778_a("ArmMountDirection", nextMount.name());
        }
        // A missing or unknown GearDirection is skipped without error.
        try {
            EnumFacing facing = EnumFacing.valueOf(tag.func_74779_i("GearDirection"));
            for (int i = 0; i < localTurns; i++) facing = facing.func_176746_e();
            tag.func_74778_a("GearDirection", facing.name());
        } catch (IllegalArgumentException ignored) {
        }
        // Unlike GearDirection, a present kink must be a horizontal facing name, or the method
        // throws.
        if (tag.func_74764_b("ArmKinkDirection")) {
            if (!tag.func_150297_b("ArmKinkDirection", 8))
                throw new IllegalArgumentException("Invalid kink direction");
            EnumFacing kink = EnumFacing.valueOf(tag.func_74779_i("ArmKinkDirection"));
            if (!kink.func_176740_k().func_176722_c())
                throw new IllegalArgumentException("Invalid kink direction");
            for (int i = 0; i < localTurns; i++) kink = kink.func_176746_e();
            tag.func_74778_a("ArmKinkDirection", kink.name());
        }
        // Keep the foot facing in the source frame once the source and local rotations diverge.
        if (sourceTurns != localTurns && !tag.func_74764_b("GearSourceFootFacing")
                && tag.func_74767_n("GearController") && !"NONE".equals(tag.func_74779_i("GearKind"))
                && tag.func_150297_b("GearFootFacing", 3))
            tag.func_74768_a("GearSourceFootFacing", tag.func_74762_e("GearFootFacing"));
        // A copy made just above still holds the unrotated GearFootFacing, because that key is
        // turned only further down; the copy is turned by sourceTurns, while ArmFootFacing and
        // GearFootFacing are turned by localTurns. Type 3 is an int holding a horizontal facing
        // index.
        if (tag.func_150297_b("GearSourceFootFacing", 3)) {
            EnumFacing foot = EnumFacing.func_176731_b(tag.func_74762_e("GearSourceFootFacing"));
            for (int i = 0; i < sourceTurns; i++) foot = foot.func_176746_e();
            tag.func_74768_a("GearSourceFootFacing", foot.func_176736_b());
        }
        if (tag.func_150297_b("ArmFootFacing", 3)) {
            EnumFacing foot = EnumFacing.func_176731_b(tag.func_74762_e("ArmFootFacing"));
            for (int i = 0; i < localTurns; i++) foot = foot.func_176746_e();
            tag.func_74768_a("ArmFootFacing", foot.func_176736_b());
        }
        if (tag.func_150297_b("GearFootFacing", 3)) {
            EnumFacing foot = EnumFacing.func_176731_b(tag.func_74762_e("GearFootFacing"));
            for (int i = 0; i < localTurns; i++) foot = foot.func_176746_e();
            tag.func_74768_a("GearFootFacing", foot.func_176736_b());
        }
        // Nested compounds are replaced by what their own rotate methods return, with the same
        // turns and world.
        if (tag.func_150297_b("TaxiArm", 10))
            tag.func_74782_a("TaxiArm", GearTaxiState.rotate(tag.func_74775_l("TaxiArm"), turns, parent));
        if (tag.func_150297_b("ArmStoredSections", 10))
            tag.func_74782_a("ArmStoredSections",
                    ArmStoredSections.rotate(tag.func_74775_l("ArmStoredSections"), turns, parent));
        // A null parent, which includes every call through the two-argument overload, throws
        // before the payload is touched.
        if (tag.func_150297_b("ArmPayload", 10)) {
            if (parent == null)
                throw new IllegalArgumentException("Rotating an arm payload requires its read-only world view");
            tag.func_74782_a("ArmPayload", ArmPayload.rotate(tag.func_74775_l("ArmPayload"), turns, parent));
        }
        if (tag.func_150297_b("Appearance", 10)) {
            TrackAppearance old = TrackAppearance.read(tag.func_74775_l("Appearance"));
            // The 4-bit side masks are rotated cyclically, one bit per quarter turn.
            int side = ((old.sideMask << Math.floorMod(turns, 4)) | (old.sideMask >> (4 - Math.floorMod(turns, 4)))) & 15;
            // For turns = 1 and a mask of 0011, (0110 | 0000) & 15 gives 0110; at zero turns the
            // right shift by four clears a 4-bit mask, so it comes back unchanged. Belt mask,
            // mount and bridge mask are copied as they were.
            tag.func_74782_a("Appearance", new TrackAppearance(old.beltMask, old.mount, side, old.bridgeMask, ((old.lowerSideMask << Math.floorMod(turns, 4)) | (old.lowerSideMask >> (4 - Math.floorMod(turns, 4)))) & 15).write());
        }
    }
}
