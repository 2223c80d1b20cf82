/*
 * Gives every block state the same model location, evmevel:data_chip_programmer with variant
 * normal, so no state property selects a different model.
 */
package com.evmevel.programmer.client;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.statemap.StateMapperBase;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Maps every block state to the single data_chip_programmer model. */
@SideOnly(Side.CLIENT)
public final class ProgrammerStateMapper extends StateMapperBase {
    @Override protected ModelResourceLocation func_178132_a(IBlockState state) {
        // The state argument is ignored, so a property change never switches the model.
        return new ModelResourceLocation("evmevel:data_chip_programmer", "normal");
    }
}
