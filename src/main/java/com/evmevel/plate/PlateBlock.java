/*
 * Pressure plate block whose measuring, sounds and timing follow the sensitivity stored in its
 * PlateTile, with 0 used when that tile is missing. func_180666_a wraps the inherited update and
 * puts the sensitivity in a thread-local, because func_149738_a receives only the world. Power is
 * held in the POWER property and the metadata, side output is zeroed unless TransmitterSlots
 * allows local redstone, and the tile's finish texture reaches the extended state.
 */
package com.evmevel.plate;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.persistence.PressurePlateSettings;
import com.evmevel.redstone.TransmitterSlots;

import net.minecraft.block.BlockBasePressurePlate;
import net.minecraft.block.BlockPressurePlateWeighted;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

public final class PlateBlock extends BlockBasePressurePlate {
    /** Sensitivity of the plate currently being updated, read by the tick rate lookup. */
    private static final ThreadLocal<Integer> SENSING = new ThreadLocal<>();
    public static final PropertyInteger POWER = BlockPressurePlateWeighted.field_176579_a;

    public PlateBlock() {
        super(Material.field_151575_d);
        // Default state starts with POWER 0.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(POWER, 0));
        setRegistryName("evmevel", "programmable_pressure_plate");
        func_149663_c("evmevel.programmable_pressure_plate");
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149711_c(0.5F);
        func_149672_a(SoundType.field_185848_a);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // POWER is a listed property and FINISH an unlisted one, which lets getExtendedState cast
        // the state to IExtendedBlockState.
        return new ExtendedBlockState(this, new IProperty[] { POWER },
                new IUnlistedProperty[] { ProgrammableHousingState.FINISH });
    }

    /**
     * Both side-based outputs return 0 instead of the inherited value unless TransmitterSlots
     * reports local redstone at this position.
     */
    @Override public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return TransmitterSlots.localRedstone(world, pos) ? super.func_180656_a(state, world, pos, side) : 0;
    }
    @Override public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return TransmitterSlots.localRedstone(world, pos) ? super.func_176211_b(state, world, pos, side) : 0;
    }
    @Override protected int func_176576_e(IBlockState state) { return state.func_177229_b(POWER); }
    @Override protected IBlockState func_176575_a(IBlockState state, int strength) {
        // Clamps into 0..15, so strength 20 stores 15 and -3 stores 0.
        return state.func_177226_a(POWER, Math.max(0, Math.min(15, strength)));
    }
    @Override public IBlockState func_176203_a(int meta) {
        // Metadata maps straight to POWER; masking with 15 keeps stray high bits out.
        return func_176223_P().func_177226_a(POWER, meta & 15);
    }
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(POWER); }

    private static int sensitivity(World world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // A missing tile, or one that is not a PlateTile, counts as sensitivity 0.
        return tile instanceof PlateTile ? ((PlateTile) tile).sensitivity() : 0;
    }
    @Override protected int func_180669_e(World world, BlockPos pos) {
        int sensitivity = sensitivity(world, pos);
        // Sensitivity 0 uses the func_72839_b query with no excluded entity, any other sensitivity
        // the Entity-class query, both over the plate box moved to pos; PlateTile.measure turns
        // the result into a strength.
        return PlateTile.measure(sensitivity, sensitivity == 0
                ? world.func_72839_b(null, field_185511_c.func_186670_a(pos))
                : world.func_72872_a(Entity.class, field_185511_c.func_186670_a(pos)));
    }
    public int releaseTicks(World world, BlockPos pos) {
        return PressurePlateSettings.releaseTicks(sensitivity(world, pos));
    }
    @Override public int func_149738_a(World world) {
        // No position is given here, so the value stored by func_180666_a is read; outside that
        // call it is null and sensitivity 0 applies.
        Integer sensitivity = SENSING.get();
        return PressurePlateSettings.releaseTicks(sensitivity == null ? 0 : sensitivity);
    }

    /** Re-runs the plate's state update with its current power. */
    public void resample(World world, BlockPos pos) {
        IBlockState state = world.func_180495_p(pos);
        if (state.func_177230_c() == this) {
            // Acts only while this block is still at pos, starting from its stored POWER.
            func_180666_a(world, pos, state, state.func_177229_b(POWER));
        }
    }

    @Override protected void func_180666_a(World world, BlockPos pos, IBlockState state, int power) {
        // The previous value is restored in finally, so a nested update on the same thread cannot
        // leave the outer one with the wrong sensitivity, and the slot is cleared when there was
        // none.
        Integer previous = SENSING.get();
        SENSING.set(sensitivity(world, pos));
        try {
            super.func_180666_a(world, pos, state, power);
        } finally {
            if (previous == null) SENSING.remove(); else SENSING.set(previous);
        }
        TileEntity tile = world.func_175625_s(pos);
        // Sampling runs after the inherited update has finished and the thread-local has been
        // restored.
        if (tile instanceof PlateTile) ((PlateTile) tile).sample();
    }
    @Override protected void func_185507_b(World world, BlockPos pos) {
        // Sensitivity 0 uses the first sound of each pair with pitches 0.8 and 0.7; other values
        // use the second with 0.9 and 0.75.
        boolean wood = sensitivity(world, pos) == 0;
        world.func_184133_a(null, pos, wood ? SoundEvents.field_187895_gX
                : SoundEvents.field_187776_dp, SoundCategory.BLOCKS, 0.3F, wood ? 0.8F : 0.90000004F);
    }
    @Override protected void func_185508_c(World world, BlockPos pos) {
        boolean wood = sensitivity(world, pos) == 0;
        world.func_184133_a(null, pos, wood ? SoundEvents.field_187893_gW
                : SoundEvents.field_187774_do, SoundCategory.BLOCKS, 0.3F, wood ? 0.7F : 0.75F);
    }

    @Override public BlockRenderLayer func_180664_k() { return BlockRenderLayer.CUTOUT; }
    @Override public boolean hasTileEntity(IBlockState state) { return true; }
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new PlateTile(); }

    @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        return ((IExtendedBlockState) state).withProperty(ProgrammableHousingState.FINISH,
                tile instanceof PlateTile ? ((PlateTile) tile).texture() : 0);
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
            EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // Only the main hand is handled, so the off-hand call does not repeat the action.
        if (hand != EnumHand.MAIN_HAND) return false;
        if (player.func_70093_af() || player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER) {
            // The dialog opens only when field_72995_K is false and canEditDialog allows this
            // player.
            if (!world.field_72995_K && ConfigurationAccess.canEditDialog(player, world, pos)) {
                player.openGui(EvmeVel.instance, 27, world,
                        pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            }
            // Returns true even when the dialog did not open, so the click is still consumed.
            return true;
        }
        return false;
    }
}
