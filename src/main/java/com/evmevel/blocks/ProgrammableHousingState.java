/*
 * Carries a programmable housing's tile data into its extended block state for the model. extend()
 * reads the screen tile at pos and works out which faces are drawn and the block's light. It
 * passes these, with the tile's textures and layout, to HousingBlockState.sample, and falls back
 * to defaults when no tile is present. The properties are built through integer() and the private
 * Property class, which accept any value of their type.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.property.IExtendedBlockState;

import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * The unlisted properties through which programmable housings hand their tile data (finishes,
 * face overrides, visible faces, joins) to the model.
 */
public final class ProgrammableHousingState {
    public static final IUnlistedProperty<Integer> FINISH = integer("finish");
    public static final IUnlistedProperty<Integer> SIDE_FINISH = integer("side_finish");
    public static final IUnlistedProperty<FaceTextures> FACES = new Property<>("faces", FaceTextures.class);
    /** Bit set: whether the sides tile their texture. */
    public static final IUnlistedProperty<Integer> TILE_SIDES = integer("tile_sides");
    /** Bit per face index; 63 shows all six. */
    public static final IUnlistedProperty<Integer> VISIBLE = integer("visible");
    public static final IUnlistedProperty<Integer> LIGHT = integer("light");
    public static final IUnlistedProperty<HousingFaceLayouts> JOINED = new Property<>("joined", HousingFaceLayouts.class);
    public static final IUnlistedProperty<Integer> STAIR_GEOMETRY = integer("stair_geometry");

    private ProgrammableHousingState() {}

    /** Fills the housing's unlisted properties from its screen tile; without one the defaults stand. */
    public static IBlockState extend(IBlockState state, IBlockAccess world, BlockPos pos, boolean slab) {
        // A state without unlisted properties cannot carry the data, so it goes back unchanged.
        if (!(state instanceof IExtendedBlockState)) return state;
        TileEntity raw = world == null ? null : world.func_175625_s(pos);
        TileEntityAnimatedScreenSelector tile = raw instanceof TileEntityAnimatedScreenSelector
                ? (TileEntityAnimatedScreenSelector) raw : null;
        int visible = 0;
        // Each face sets the bit at its index, so a mask with all six faces drawn is 63; without a
        // world every face counts as drawn.
        for (EnumFacing face : EnumFacing.values())
            if (world == null || state.func_185894_c(world, pos, face)) visible |= 1 << face.func_176745_a();
        // Without a tile the defaults are finish 0, side finish -1, the default faces, and layout
        // 1 for a slab or 0 otherwise; light is 0 without a world.
        return HousingBlockState.sample((IExtendedBlockState) state,
                tile == null ? 0 : tile.getHousingTexture(),
                tile == null ? -1 : tile.getSideTexture(),
                tile == null ? FaceTextures.DEFAULT : tile.getFaceTextures(),
                tile == null ? (slab ? 1 : 0) : tile.getMainTextureLayout(), visible,
                world == null ? 0 : state.getLightValue(world, pos));
    }

    /** Packed light of a housing, lit by the block's own light value. */
    public static int light(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The world's packed light at pos, with the block's own light value passed in as its
        // emission.
        return world.func_175626_b(pos, state.getLightValue(world, pos));
    }

    /** An unlisted integer property; any integer is valid. */
    public static IUnlistedProperty<Integer> integer(String name) {
        return new Property<>(name, Integer.class);
    }

    private static final class Property<V> implements IUnlistedProperty<V> {
        private final String name;
        private final Class<V> type;

        Property(String name, Class<V> type) {
            this.name = name;
            this.type = type;
        }

        @Override public String getName() { return name; }
        /**
         * Null is accepted, as is any instance of the type, so an unset property passes
         * validation.
         */
        @Override public boolean isValid(V value) { return value == null || type.isInstance(value); }
        @Override public Class<V> getType() { return type; }
        @Override public String valueToString(V value) { return String.valueOf(value); }
        /**
         * Returns the name, so a printed state shows the property by its name.
         */
        @Override public String toString() { return name; }
    }
}
