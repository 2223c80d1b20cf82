/*
 * Recognises Industrial Renewal structure blocks by registry path and carries them through quarter
 * turns. Plain parts must have no tile at all. The four catwalk and catwalk-stair blocks must have
 * a tile of one exact class whose EnabledFacings array holds strictly ascending, valid facing
 * indices. rotate turns a block state property by property, and rotateTile turns and re-sorts the
 * saved faces so the rotated data still passes supported.
 */
package com.evmevel.vehicle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;

/** Industrial Renewal structure blocks and their persisted catwalk rail faces. */
public final class IndustrialRenewalVehicle {
    private static final Set<String> PARTS = new HashSet<String>(Arrays.asList(
        "block_steel", "block_chimney", "concrete", "wall_concrete",
        "industrial_floor", "window", "block_hazard", "aisle_hazard",
        "caution_hazard", "defective_hazard", "fire_hazard", "radiation_hazard",
        "safety_hazard", "sign_c", "sign_hv", "sign_ra", "catwalk",
        "catwalk_steel", "catwalk_gate", "catwalk_hatch", "catwalk_ladder",
        "catwalk_ladder_steel", "catwalk_stair", "catwalk_stair_steel",
        "catwalk_pillar", "catwalk_steel_pillar", "catwalk_column",
        "catwalk_column_steel", "handrail", "handrail_steel", "scaffold",
        "platform", "brace", "brace_steel", "frame", "roof", "light",
        "fluorescent", "fire_extinguisher"));
    private static final String TILE_PACKAGE =
        "cassiokf.industrialrenewal.tileentity.";
    /**
     * Tile data key under which catwalk tiles store their rail faces as an int array.
     */
    private static final String FACES = "EnabledFacings";

    private IndustrialRenewalVehicle() {}

    public static boolean structure(IBlockState state) {
        ResourceLocation id = state.func_177230_c().getRegistryName();
        return id != null && "industrialrenewal".equals(id.func_110624_b())
            && PARTS.contains(id.func_110623_a());
    }

    /**
     * Accepts plain structure blocks and the four catwalk rail blocks whose
     * saved faces are strictly ascending, valid facing indices.
     */
    public static boolean supported(VehicleStructure.Cell cell, TileEntity tile) {
        if (!structure(cell.state)) {
            return false;
        }
        // A null result marks a plain part, which must have no live tile, no saved tile data, and
        // no block that would create a tile.
        String required = railTile(cell.state);
        if (required == null) {
            return tile == null && !cell.hasTileData()
                && !cell.state.func_177230_c().hasTileEntity(cell.state);
        }
        // The tile must be exactly the class railTile names for this block, so a stair tile on a
        // flat catwalk is refused.
        if (tile == null || !required.equals(tile.getClass().getName())) {
            return false;
        }
        NBTTagCompound data = cell.tileData();
        if (data == null || !data.func_150297_b(FACES, 11)) {
            return false;
        }
        // Starting at -1 admits index 0 and rejects every negative value, and each later face must
        // exceed the one before. So {2,5} passes, {2,2} fails as a duplicate, {7} fails because
        // only six facing indices exist, and an empty array passes.
        int previous = -1;
        for (int face : data.func_74759_k(FACES)) {
            if (face <= previous || face >= EnumFacing.field_82609_l.length) {
                return false;
            }
            previous = face;
        }
        return true;
    }

    private static String railTile(IBlockState state) {
        // Both callers check structure() first, so the registry name is non-null here.
        switch (state.func_177230_c().getRegistryName().func_110623_a()) {
        case "catwalk": case "catwalk_steel": return TILE_PACKAGE + "TileEntityCatWalk";
        case "catwalk_stair": case "catwalk_stair_steel":
            return TILE_PACKAGE + "TileEntityCatWalkStair";
        default: return null;
        }
    }

    /** Rotates and re-sorts the saved rail faces of catwalk tiles. */
    public static void rotateTile(IBlockState state, NBTTagCompound data, Rotation rotation) {
        if (!structure(state) || railTile(state) == null) {
            return;
        }
        int[] faces = data.func_74759_k(FACES);
        for (int i = 0; i < faces.length; i++) {
            faces[i] = rotation.func_185831_a(
                EnumFacing.func_82600_a(faces[i])).func_176745_a();
        }
        // Rotation can break the order: a clockwise turn maps {2,5} (north, east) to {5,3}, and
        // sorting restores {3,5}, which is what supported demands.
        Arrays.sort(faces);
        data.func_74783_a(FACES, faces);
    }

    /** Rotates one captured Industrial Renewal block by its facing properties. */
    static IBlockState rotate(IBlockState source, Rotation rotation) {
        // The block's own rotation runs first. Each property is then rewritten from the source's
        // value, so properties that no rule matches keep what the block's rotation produced.
        IBlockState result = source.func_185907_a(rotation);
        for (IProperty<?> property : source.func_177227_a()) {
            result = rotateProperty(source, result, property, rotation);
        }
        return result;
    }

    private static <T extends Comparable<T>> IBlockState rotateProperty(
        IBlockState source, IBlockState result, IProperty<T> property,
        Rotation rotation
    ) {
        T value = source.func_177229_b(property);
        if (value instanceof EnumFacing) {
            return setNamed(
                result, property,
                rotation.func_185831_a((EnumFacing) value).func_176610_l());
        }
        // For non-enum facing properties, a "down_" prefix (five characters) is stripped, the rest
        // is rotated by name and the prefix is put back. For example, "down_north" turned
        // clockwise becomes "down_east", and names that are not facings fall through.
        if ("facing".equals(property.func_177701_a())) {
            String name = property.func_177702_a(value);
            boolean slopesDown = name.startsWith("down_");
            EnumFacing face = EnumFacing.func_176739_a(
                slopesDown ? name.substring(5) : name);
            if (face != null) {
                return setNamed(
                    result, property,
                    (slopesDown ? "down_" : "")
                        + rotation.func_185831_a(face).func_176610_l());
            }
        }
        // Values are read from source, not result, so moving north onto east does not lose the
        // original east value, which its own pass moves on to south.
        EnumFacing side = EnumFacing.func_176739_a(property.func_177701_a());
        if (value instanceof Boolean && side != null
            && side.func_176740_k().func_176722_c()) {
            // Horizontal side booleans move to the property of the rotated side.
            IProperty<?> target = source.func_177230_c().func_176194_O()
                .func_185920_a(rotation.func_185831_a(side).func_176610_l());
            if (target != null && target.func_177699_b() == Boolean.class) {
                return setNamed(
                    result, (IProperty<Boolean>) target,
                    property.func_177702_a(value));
            }
        }
        return result;
    }

    private static <T extends Comparable<T>> IBlockState setNamed(
        IBlockState state, IProperty<T> property, String name
    ) {
        // A name the property cannot parse throws rather than leaving the earlier value in place.
        T value = property.func_185929_b(name).orNull();
        if (value == null) {
            throw new IllegalArgumentException(
                "Invalid Industrial Renewal " + property.func_177701_a()
                    + " " + name);
        }
        return state.func_177226_a(property, value);
    }
}
