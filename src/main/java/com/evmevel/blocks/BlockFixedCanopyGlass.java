/*
 * Renders fixed canopy glass as a model in both the solid and translucent layers. It passes its
 * tile entity's chunk mesh to the renderer through the unlisted MESH property of an extended
 * state. When the tile has no mesh yet, it asks the proxy to react to an appearance change and
 * returns the plain state.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.tiles.TileEntityCanopy;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

public final class BlockFixedCanopyGlass extends BlockCanopy {
    public static final IUnlistedProperty<Object> MESH = new IUnlistedProperty<Object>() {
        public String getName() {
            return "fixed_canopy_mesh";
        }

        public boolean isValid(Object value) {
            // Null is rejected, so MESH is only set once a mesh exists.
            return value != null;
        }

        public Class<Object> getType() {
            return Object.class;
        }

        public String valueToString(Object value) {
            // Uses the mesh object's own toString.
            return value.toString();
        }
    };

    public BlockFixedCanopyGlass(String id) {
        super(id);
    }

    @Override
    protected net.minecraft.block.state.BlockStateContainer func_180661_e() {
        return new ExtendedBlockState(this, new net.minecraft.block.properties.IProperty[] { FACING },
                new IUnlistedProperty[] { MESH });
    }

    @Override
    public EnumBlockRenderType func_149645_b(IBlockState state) {
        return EnumBlockRenderType.MODEL;
    }

    @Override
    public boolean canRenderInLayer(IBlockState state, net.minecraft.util.BlockRenderLayer layer) {
        return layer == net.minecraft.util.BlockRenderLayer.SOLID
                || layer == net.minecraft.util.BlockRenderLayer.TRANSLUCENT;
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity raw = world.func_175625_s(pos);
        Object mesh = raw instanceof TileEntityCanopy ? ((TileEntityCanopy) raw).chunkMesh : null;
        // A canopy tile with no mesh notifies the proxy, if one is set, each time the extended
        // state is requested.
        if (mesh == null && raw instanceof TileEntityCanopy && EvmeVel.proxy != null) {
            EvmeVel.proxy.canopyAppearanceChanged((TileEntityCanopy) raw);
        }
        // The cast relies on the ExtendedBlockState built above.
        return mesh == null ? state : ((IExtendedBlockState) state).withProperty(MESH, mesh);
    }
}
