/*
 * Provides a light block whose brightness and on/off state live in a TileEntityProgrammableLight
 * created for each placed block, and whose outline comes from ProgrammableLightShape. It turns to
 * face the placer. The light it reports is read from the tile on every query. A server-side click
 * either opens GUI 5 for a sneaking creative player, or, on a manual light, switches every member
 * returned by ProgrammableLightConnections to the opposite of the clicked light's state.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.tiles.TileEntityProgrammableLight;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Programmable light block. */
public class BlockProgrammableLight extends BlockAnimatedScreenSelector {

    public BlockProgrammableLight() {
        this("programmable_light");
    }

    /** Used by variants that register under their own name. */
    protected BlockProgrammableLight(String registryName) {
        // Subclasses pass their own registry name through here, so they share this light setup.
        super(registryName);
        func_149715_a(1.0f);
    }

    @Override
    public TileEntity func_149915_a(World worldIn, int meta) { return new TileEntityProgrammableLight(); }

    @Override
    protected EnumFacing placementFacing(World world, BlockPos pos, EnumFacing clickedFacing, EntityLivingBase placer) { return DirectionalPlacement.towardView(placer); }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) { return ProgrammableLightShape.world(state, source, pos); }

    public boolean func_149662_c(IBlockState state) { return false; }

    @Override
    public boolean func_149686_d(IBlockState state) { return false; }

    @Override
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
        // With a null world or position no tile is looked up, and the result below is 0.
        TileEntity tile = (world == null || pos == null) ? null : world.func_175625_s(pos);
        // The tile's level counts only while it is on: an off light set to level 12 gives 0, and a
        // missing or foreign tile also gives 0.
        return tile instanceof TileEntityProgrammableLight && ((TileEntityProgrammableLight) tile).isOn() ? ((TileEntityProgrammableLight) tile).getLightLevel() : 0;
    }

    /** Sneaking creative players open the settings GUI; otherwise a manual light toggles all connected lights. */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing face, float hitX, float hitY, float hitZ) {
        // Off-hand calls do nothing and report handled, so the work happens only on the main-hand
        // call.
        if (hand != EnumHand.MAIN_HAND) return true;
        // State changes only on the server; the client skips to the shared return value.
        if (!world.field_72995_K) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityProgrammableLight) {
                if (player.func_70093_af()) {
                    // A sneaking player who is not in creative mode gets no action here.
                    if (player.field_71075_bZ.field_75098_d) player.openGui(EvmeVel.instance, 5, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
                } else {
                    TileEntityProgrammableLight selected = (TileEntityProgrammableLight) tile;
                    // Lights that are not manual ignore clicks.
                    if (!selected.isManual()) return true;
                    // The new state is computed once from the clicked light, so the group ends in
                    // one state: a clicked light that is off turns every member on, even members
                    // that were already on.
                    boolean newState = !selected.isOn();
                    for (BlockPos member : ProgrammableLightConnections.members(selected, state)) {
                        TileEntity memberTile = world.func_175625_s(member);
                        // Member positions whose tile is not a programmable light are skipped.
                        if (memberTile instanceof TileEntityProgrammableLight) ((TileEntityProgrammableLight) memberTile).setOn(newState);
                    }
                }
            }
        }
        // Computed the same way on both sides: false only for a sneaking player not in creative
        // mode.
        return !player.func_70093_af() || player.field_71075_bZ.field_75098_d;
    }
}
