/*
 * Decides whether a cell holding a loose gear foot may be turned along with an arm endpoint. For a
 * quarter-turn given as a row-major 3x3 integer basis, it rewrites the foot's block state and tile
 * data. foot and largeWheel classify the block state, and admitted adds the tile-data checks on
 * top; state and data each re-run admitted before they map the mount direction through the basis.
 * Local facings are turned by carrying them into world space through the old mount frame, rotating
 * them there, and reading them back through the new mount frame. inverse supplies the transposed
 * basis for turning the other way.
 */
package com.evmevel.gear;

import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

/** Validation and quarter-turn orientation for one unowned gear foot at an arm endpoint. */
final class ArmLooseGearData {
    /**
     * Tile keys that tie the foot to an owner or an arm payload; admitted refuses a cell that
     * carries any one of them.
     */
    private static final String[] OWNERSHIP = {
            "GearOwnerOffset", "ArmPayload", "ArmStoredSections", "TaxiArm", "GearParkingHold"
    };
    /**
     * Integer facings stored relative to the mount; each one present must hold 0 to 3, and data
     * remaps each one present through localFacing.
     */
    private static final String[] LOCAL_FACINGS = {
            "GearFootFacing", "GearSourceFootFacing", "ArmFootFacing"
    };

    static boolean largeWheel(IBlockState s) {
        // The class is compared exactly, so a subclass of LargeGearBlock does not count; the wheel
        // kind and a state collection of size three are also required.
        return s.func_177230_c().getClass() == LargeGearBlock.class
                && ((GearBlock) s.func_177230_c()).kind() == GearBlock.Kind.WHEEL
                && s.func_177227_a().size() == 3;
    }

    static boolean foot(IBlockState s) {
        if (largeWheel(s)) {
            return true;
        }
        // Any other foot must be exactly GearBlock, not a subclass, with a state collection of
        // size two; the cast below relies on this class check.
        if (s.func_177230_c().getClass() != GearBlock.class || s.func_177227_a().size() != 2) {
            return false;
        }
        GearBlock block = (GearBlock) s.func_177230_c();
        // Only size class 1 plates, skis and wheels qualify; any other kind or size is not a foot.
        return block.sizeClass() == 1
                && (block.kind() == GearBlock.Kind.PLATE
                || block.kind() == GearBlock.Kind.SKI
                || block.kind() == GearBlock.Kind.WHEEL);
    }

    static boolean admitted(VehicleStructure.Cell cell) {
        // foot runs first, so the ASSEMBLED read only happens on gear states; assembled feet and
        // controller tiles are refused.
        if (!foot(cell.state) || !cell.hasTileData()
                || cell.state.func_177229_b(GearBlock.ASSEMBLED)
                || cell.tileBoolean("GearController")) {
            return false;
        }
        // The stored id must equal the id looked up for GearTileEntity; a null lookup also refuses
        // the cell.
        ResourceLocation id = TileEntity.func_190559_a(GearTileEntity.class);
        if (id == null || !id.toString().equals(cell.tileString("id"))
                || !cell.hasTileKey("ArmMountDirection", 8)) {
            return false;
        }
        for (String key : OWNERSHIP) {
            if (cell.hasTileKey(key)) {
                return false;
            }
        }
        // The component frame must be valid, and a large wheel with an explicit component frame of
        // DOWN is refused; state takes that frame as a large wheel's mount.
        if (!ArmFootComponentFrame.valid(cell.tileData())
                || largeWheel(cell.state)
                && cell.hasTileKey("ArmFootComponentFrame")
                && ArmFootComponentFrame.frame(cell) == EnumFacing.DOWN) {
            return false;
        }
        // valueOf throws IllegalArgumentException for a name that is not a facing, and the catch
        // turns that into a refusal; GearDirection, when present, must also pass the axis test.
        try {
            EnumFacing.valueOf(cell.tileString("ArmMountDirection"));
            if (cell.hasTileKey("GearDirection")
                    && !EnumFacing.valueOf(cell.tileString("GearDirection")).func_176740_k().func_176722_c()) {
                return false;
            }
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        // For feet other than large wheels, a string component frame must name the same facing as
        // ArmMountDirection.
        if (!largeWheel(cell.state)
                && cell.hasTileKey("ArmFootComponentFrame", 8)
                && !cell.tileString("ArmFootComponentFrame").equals(cell.tileString("ArmMountDirection"))) {
            return false;
        }
        for (String key : LOCAL_FACINGS) {
            // Each local facing present must be an integer tag in 0..3; a key stored with another
            // tag type is refused, not skipped.
            if (cell.hasTileKey(key)
                    && (!cell.hasTileKey(key, 3)
                    || cell.tileInteger(key) < 0 || cell.tileInteger(key) > 3)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Multiplies the facing's unit offset by the row-major basis and picks the facing for the
     * product; for example, the basis {0,0,1, 0,1,0, -1,0,0} sends offset (1,0,0) to (0,0,-1).
     */
    static EnumFacing mapFacing(EnumFacing value, int[] basis) {
        int x = value.func_82601_c();
        int y = value.func_96559_d();
        int z = value.func_82599_e();
        return EnumFacing.func_176737_a(
                basis[0] * x + basis[1] * y + basis[2] * z,
                basis[3] * x + basis[4] * y + basis[5] * z,
                basis[6] * x + basis[7] * y + basis[8] * z);
    }

    static EnumFacing localFacing(
            EnumFacing oldMount, EnumFacing newMount, EnumFacing local, int[] basis) {
        // Carries the local facing into world space through the old mount frame, rotates it by the
        // basis, then reads it back through the new mount frame, so the facing keeps its place
        // relative to the turned mount.
        BlockPos world = ArmOrientation.vector(oldMount, new BlockPos(local.func_176730_m()));
        BlockPos moved = new BlockPos(
                basis[0] * world.func_177958_n() + basis[1] * world.func_177956_o() + basis[2] * world.func_177952_p(),
                basis[3] * world.func_177958_n() + basis[4] * world.func_177956_o() + basis[5] * world.func_177952_p(),
                basis[6] * world.func_177958_n() + basis[7] * world.func_177956_o() + basis[8] * world.func_177952_p());
        BlockPos next = ArmOrientation.inverse(newMount, moved);
        EnumFacing result = EnumFacing.func_176737_a(
                next.func_177958_n(), next.func_177956_o(), next.func_177952_p());
        // A result that fails the axis test throws instead of being returned; admitted does not
        // check this, so both state and data can throw from here.
        if (!result.func_176740_k().func_176722_c()) {
            throw new IllegalArgumentException("Landing foot frame is not planar");
        }
        return result;
    }

    /**
     * Returns null rather than throwing for a cell that admitted refuses; a large wheel's mount is
     * its component frame, and any other foot's mount is ArmMountDirection.
     */
    static IBlockState state(VehicleStructure.Cell cell, int[] basis) {
        if (!admitted(cell)) {
            return null;
        }
        EnumFacing mount = largeWheel(cell.state)
                ? ArmFootComponentFrame.frame(cell)
                : EnumFacing.valueOf(cell.tileString("ArmMountDirection"));
        EnumFacing next = mapFacing(mount, basis);
        return cell.state.func_177226_a(GearBlock.FACING, localFacing(
                mount, next, cell.state.func_177229_b(GearBlock.FACING), basis));
    }

    /**
     * Writes into the compound returned by cell.tileData() and returns that same compound. Unlike
     * state, the mount here is always read from ArmMountDirection, and the large-wheel component
     * frame is remapped separately further down.
     */
    static NBTTagCompound data(VehicleStructure.Cell cell, int[] basis) {
        if (!admitted(cell)) {
            throw new IllegalArgumentException(
                    "Only an unowned supported landing foot can rotate at an arm endpoint");
        }
        EnumFacing mount = EnumFacing.valueOf(cell.tileString("ArmMountDirection"));
        EnumFacing next = mapFacing(mount, basis);
        NBTTagCompound data = cell.tileData();
        data.func_74778_a("ArmMountDirection", next.name());
        if (data.func_150297_b("GearDirection", 8)) {
            data.func_74778_a("GearDirection", localFacing(
                    mount, next, EnumFacing.valueOf(data.func_74779_i("GearDirection")), basis)
                    .name());
        }
        // ArmKinkDirection is checked only here: a present key that is not a string tag throws.
        if (data.func_74764_b("ArmKinkDirection")) {
            if (!data.func_150297_b("ArmKinkDirection", 8)) {
                throw new IllegalArgumentException("Invalid kink direction");
            }
            data.func_74778_a("ArmKinkDirection", localFacing(
                    mount, next, EnumFacing.valueOf(data.func_74779_i("ArmKinkDirection")), basis)
                    .name());
        }
        for (String key : LOCAL_FACINGS) {
            // Each stored 0..3 index becomes a facing, is remapped through localFacing, and is
            // stored back as an index.
            if (data.func_150297_b(key, 3)) {
                data.func_74768_a(key, localFacing(
                        mount, next, EnumFacing.func_176731_b(data.func_74762_e(key)), basis)
                        .func_176736_b());
            }
        }
        // Large wheels always get a component frame written, mapped from their current frame;
        // other feet only update a frame that is already stored as a string.
        if (largeWheel(cell.state)) {
            ArmFootComponentFrame.write(data, mapFacing(ArmFootComponentFrame.frame(cell), basis));
        } else if (cell.hasTileKey("ArmFootComponentFrame", 8)) {
            data.func_74778_a("ArmFootComponentFrame",
                    mapFacing(ArmFootComponentFrame.frame(cell), basis).name());
        }
        return data;
    }

    /**
     * Returns the transpose of the row-major basis, result[row*3+col] = basis[col*3+row]; for
     * example, result[1] takes basis[3]. The transpose undoes the turn when the basis is a
     * rotation matrix.
     */
    static int[] inverse(int[] basis) {
        int[] result = new int[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                result[row * 3 + col] = basis[col * 3 + row];
            }
        }
        return result;
    }

    private ArmLooseGearData() {
    }
}
