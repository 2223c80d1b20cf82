/*
 * Extended state container for programmable housings, plus a helper that writes render values into
 * an extended state. sample applies each ProgrammableHousingState property through with(), which
 * skips any property the block did not declare.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.FaceTextures;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/** State container of programmable housings; sample fills whichever housing properties the block declares. */
public class HousingBlockState extends ExtendedBlockState {
    public HousingBlockState(Block block, IProperty<?>[] properties, IUnlistedProperty<?>[] unlisted) {
        super(block, properties, unlisted);
    }

    public static IExtendedBlockState sample(IExtendedBlockState state, int finish, int sideFinish,
            FaceTextures faces, int tileSides, int visible, int light) {
        // Each step returns the state for the next one, so the chain must keep reassigning state;
        // the order of the six properties does not matter.
        state = with(state, ProgrammableHousingState.FINISH, finish);
        state = with(state, ProgrammableHousingState.SIDE_FINISH, sideFinish);
        state = with(state, ProgrammableHousingState.FACES, faces);
        state = with(state, ProgrammableHousingState.TILE_SIDES, tileSides);
        state = with(state, ProgrammableHousingState.VISIBLE, visible);
        return with(state, ProgrammableHousingState.LIGHT, light);
    }

    private static <V> IExtendedBlockState with(IExtendedBlockState state, IUnlistedProperty<V> property, V value) {
        // Membership is tested against getUnlistedNames, and an undeclared property returns the
        // given state untouched. For example, a block declaring only FINISH and LIGHT receives
        // just those two values.
        return state.getUnlistedNames().contains(property) ? state.withProperty(property, value) : state;
    }
}
