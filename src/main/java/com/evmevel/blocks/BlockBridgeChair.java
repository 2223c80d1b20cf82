/*
 * Handles a seat built from two stacked blocks of one block: placement adds the upper half on top,
 * clicks on either half resolve to the lower half's tile, and breaking or losing the lower half
 * takes the other half away. The lower half's tile supplies style, height and angle for the model
 * and the backrest box, and an EntityChairSeat anchor bound to the lower position carries the
 * sitting player. The static helpers take the block as a parameter so both two-block seat kinds
 * can share them.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.persistence.ChairSettings;
import com.evmevel.tiles.TileEntityProgrammableChair;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Two-block programmable chair. The lower half keeps the settings in its tile; the upper half is
 * the backrest. STYLE and HEIGHT are filled in by getActualState and the angle by
 * getExtendedState; only the facing and the half are kept in metadata.
 */
public class BlockBridgeChair extends BlockVandorDirectional {
    public static final PropertyBool UPPER = PropertyBool.func_177716_a("upper");
    public static final PropertyInteger STYLE = PropertyInteger.func_177719_a("style", 0, 4);
    public static final PropertyInteger HEIGHT = PropertyInteger.func_177719_a("height", 0, 2);
    /**
     * Unlisted, so the angle is in neither metadata nor the state list and reaches the model only
     * through getExtendedState.
     */
    public static final IUnlistedProperty<Integer> ANGLE = ProgrammableHousingState.integer("chair_angle");

    /** The chair styles in dialog order; seatY is the cushion height at the default height. */
    public enum Style {
        COMMAND("Command"), COMPANION("Companion"), OPERATOR("Operator"), CONFERENCE("Conference"), MESS_HALL("Mess Hall");

        public final String label;
        public final double seatY;

        Style(String label) {
            this.label = label;
            // Computed once per style at height index 1, the default height the constructor uses.
            this.seatY = ChairSettings.cushion(ordinal(), 1);
        }

        /** Out-of-range indices are clamped. */
        public static Style byIndex(int index) { return values()[ChairSettings.style(index)]; }
    }

    public BlockBridgeChair(String name) {
        super(name);
        // STYLE and HEIGHT are not kept in metadata, so these defaults only hold until the tile's
        // values are read in.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(UPPER, false).func_177226_a(STYLE, 0).func_177226_a(HEIGHT, 1));
        func_149713_g(0);
    }

    @Override protected BlockStateContainer func_180661_e() {
        return new ExtendedBlockState(this, new IProperty[] {FACING, UPPER, STYLE, HEIGHT}, new IUnlistedProperty[] {ANGLE});
    }

    /** Bits 0-1 hold the horizontal facing and bit 2 the upper half. */
    @Override public IBlockState func_176203_a(int meta) {
        // Example: meta 6 is 4 | 2, the upper half with horizontal index 2; the reverse method
        // below returns 6 for that state.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3)).func_177226_a(UPPER, (meta & 4) != 0);
    }

    @Override public int func_176201_c(IBlockState state) {
        return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b() | (state.func_177229_b(UPPER) ? 4 : 0);
    }

    /**
     * Only the lower half owns a tile, so the upper half reads the one below it through chair().
     */
    @Override public boolean hasTileEntity(IBlockState state) { return !state.func_177229_b(UPPER); }

    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityProgrammableChair(); }

    /** The chair tile of either half, or null. */
    static TileEntityProgrammableChair chair(IBlockAccess world, IBlockState state, BlockPos pos) {
        // An upper half looks one block down; a missing tile or one of another class gives null,
        // and the callers then use style 0 and height 1.
        TileEntity tile = world.func_175625_s(state.func_177229_b(UPPER) ? pos.func_177977_b() : pos);
        return tile instanceof TileEntityProgrammableChair ? (TileEntityProgrammableChair) tile : null;
    }

    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntityProgrammableChair tile = chair(world, state, pos);
        // Without a tile the chair shows style 0 at the default height.
        return state.func_177226_a(STYLE, tile == null ? 0 : tile.getStyle()).func_177226_a(HEIGHT, tile == null ? 1 : tile.getHeight());
    }

    @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        // A state that is not extended is returned as it is, without an angle.
        if (!(state instanceof IExtendedBlockState)) return state;
        TileEntityProgrammableChair tile = chair(world, state, pos);
        return ((IExtendedBlockState) state).withProperty(ANGLE, tile == null ? 0 : tile.getAngle());
    }

    @Override public int func_180651_a(IBlockState state) { return 0; }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    /** The lower half is a full block; the backrest rises to the style's back height. */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (!state.func_177229_b(UPPER)) return field_185505_j;
        TileEntityProgrammableChair tile = chair(world, state, pos);
        // The upper block starts one block above the lower half, so 1.0 is taken off the back
        // height to place the top inside this block.
        return new AxisAlignedBB(0, 0, 0, 1, ChairSettings.back(tile == null ? 0 : tile.getStyle(), tile == null ? 1 : tile.getHeight()) - 1.0, 1);
    }

    /**
     * The normal placement check must pass and there must also be room for the upper half.
     */
    @Override public boolean func_176196_c(World world, BlockPos pos) { return canPlaceSeat(world, pos, super.func_176196_c(world, pos)); }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        placeUpper(world, pos, state);
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing face, float x, float y, float z) {
        return activate(world, pos, state, player, hand);
    }

    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        breakSeat(world, pos, state, this);
        super.func_180663_b(world, pos, state);
    }

    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
        dropOrphan(world, pos, state, this);
        super.func_189540_a(state, world, pos, block, from);
    }

    // Rules both two-block seat kinds share.

    /** There must be room for the upper half below the build limit. */
    static boolean canPlaceSeat(World world, BlockPos pos, boolean base) {
        // Example: with func_72800_K() at 256, a lower half at y 254 passes and one at y 255
        // fails; the block above must also pass func_176200_f at its position.
        return base && pos.func_177956_o() < world.func_72800_K() - 1
                && world.func_180495_p(pos.func_177984_a()).func_177230_c().func_176200_f(world, pos.func_177984_a());
    }

    /** The server puts the upper half, with the same facing, above a placed lower half. */
    static void placeUpper(World world, BlockPos pos, IBlockState state) {
        if (world.field_72995_K || state.func_177229_b(UPPER)) return;
        // The upper half copies the placed state with UPPER set, which is how it keeps the same
        // facing.
        world.func_180501_a(pos.func_177984_a(), state.func_177226_a(UPPER, true), 3);
    }

    /**
     * A click on the upper half acts on the lower half. Sneaking or holding a configurizer opens the
     * seat dialog for players who may configure; any other click seats the player.
     */
    static boolean activate(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand) {
        // Off-hand clicks return false, so each click is handled once, through the main hand.
        if (hand != EnumHand.MAIN_HAND) return false;
        BlockPos lower = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos;
        // The lower position must hold this same block as a lower half; an upper half left on its
        // own ignores clicks.
        if (world.func_180495_p(lower).func_177230_c() != state.func_177230_c()
                || world.func_180495_p(lower).func_177229_b(UPPER)) return false;
        TileEntity raw = world.func_175625_s(lower);
        if (!(raw instanceof TileEntityProgrammableChair)) return false;
        TileEntityProgrammableChair tile = (TileEntityProgrammableChair) raw;
        // This path returns true on both sides even when canEditDialog refuses, so a refused
        // dialog still takes the click; only players who fail canConfigure get false.
        if (player.func_70093_af() || player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER) {
            if (!ConfigurationAccess.canConfigure(player)) return false;
            if (!world.field_72995_K && ConfigurationAccess.canEditDialog(player, world, lower))
                player.openGui(EvmeVel.instance, GuiHandler.GUI_PROGRAMMABLE_CHAIR, world,
                        lower.func_177958_n(), lower.func_177956_o(), lower.func_177952_p());
            return true;
        }
        // Seating is decided on the server only; the client reports the click as handled, and the
        // func_175149_v check below also ends it without seating.
        if (world.field_72995_K) return true;
        if (player.func_175149_v()) return true;
        // Anchors are searched in the block grown 0.25 sideways and 1.0 vertically, and one counts
        // only if its getChairPos is this lower position and its field_70128_L is false.
        for (EntityChairSeat seat : world.func_72872_a(EntityChairSeat.class,
                new AxisAlignedBB(lower).func_72314_b(0.25, 1.0, 0.25)))
            if (!seat.field_70128_L && lower.equals(seat.getChairPos())) {
                // An existing anchor is reused; only an empty one can be taken.
                if (seat.func_184188_bt().isEmpty()) player.func_184205_a(seat, true);
                return true;
            }
        // With no anchor found, a new one is made at the tile's seat height and yaw; if it joins
        // the world but the player cannot be put on it, it is removed again, so no empty anchor
        // stays behind.
        EntityChairSeat seat = new EntityChairSeat(world, lower, tile.seatHeight());
        seat.field_70177_z = tile.seatYaw();
        if (world.func_72838_d(seat) && !player.func_184205_a(seat, true)) seat.func_70106_y();
        return true;
    }

    /** Riders leave and the other half goes with this one. */
    static void breakSeat(World world, BlockPos pos, IBlockState state, Block self) {
        // Either half resolves to the same lower position, so both find the anchors the same way.
        BlockPos lower = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos;
        if (!world.field_72995_K) {
            // Only the server removes anchors, and their riders leave first so no player is left
            // on a removed anchor.
            for (EntityChairSeat seat : world.func_72872_a(EntityChairSeat.class,
                    new AxisAlignedBB(lower).func_72314_b(0.25, 1.0, 0.25)))
                if (lower.equals(seat.getChairPos())) {
                    seat.func_184226_ay();
                    seat.func_70106_y();
                }
        }
        BlockPos other = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos.func_177984_a();
        IBlockState partner = world.func_180495_p(other);
        // The partner's own break finds this half already gone, so the removal stops there.
        if (partner.func_177230_c() == self && partner.func_177229_b(UPPER) != state.func_177229_b(UPPER))
            world.func_175698_g(other);
    }

    /** An upper half with no lower half of the same block below it is removed. */
    static void dropOrphan(World world, BlockPos pos, IBlockState state, Block self) {
        // Lower halves never remove themselves here; an upper half goes when the block below is a
        // different block or another upper half.
        if (world.field_72995_K || !state.func_177229_b(UPPER)) return;
        IBlockState below = world.func_180495_p(pos.func_177977_b());
        if (below.func_177230_c() != self || below.func_177229_b(UPPER)) world.func_175698_g(pos);
    }
}
