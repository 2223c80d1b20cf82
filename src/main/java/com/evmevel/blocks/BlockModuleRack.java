/*
 * Runs the module rack block, whose tile entity holds modules in numbered slots. A click is mapped
 * by ModuleRackGeometry from the rack's facing and the hit point to a slot index; the module in
 * the held item is then inserted, or the slot's module is moved into the player's inventory.
 * Facing is the only value kept in metadata, and the extended state copies the tile's slot masks,
 * module kinds, housing, battery and power output to the model on each render. An inert rack drops
 * as an item carrying its saved tile data, while breaking any rack spills its modules unless a
 * vehicle transfer is moving the block.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.VehicleAutopilot;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

public final class BlockModuleRack extends BlockVandor {
    public static final PropertyDirection FACING = PropertyDirection.func_177714_a("facing");
    /**
     * These unlisted properties carry per-render data from the tile entity to the model and are
     * never stored in metadata.
     */
    public static final IUnlistedProperty<Integer> OCCUPIED_MASK = ProgrammableHousingState.integer("rack_occupied");
    public static final IUnlistedProperty<Integer> MODULE_MASK = ProgrammableHousingState.integer("rack_modules");
    public static final IUnlistedProperty<Integer> MODULE_KINDS = ProgrammableHousingState.integer("rack_module_kinds");
    public static final IUnlistedProperty<Integer> BATTERY_LEVELS = ProgrammableHousingState.integer("rack_battery_levels");
    public static final IUnlistedProperty<Integer> POWER_OUT = ProgrammableHousingState.integer("rack_power_out");
    public static final IUnlistedProperty<Integer> HOUSING = ProgrammableHousingState.integer("rack_housing");

    public BlockModuleRack() {
        super("module_rack");
        // New racks default to facing south until placement picks a facing.
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.SOUTH));
    }

    protected BlockStateContainer func_180661_e() {
        return new ExtendedBlockState(this, new IProperty[]{FACING},
                new IUnlistedProperty[]{OCCUPIED_MASK, MODULE_MASK, MODULE_KINDS, HOUSING, BATTERY_LEVELS, POWER_OUT});
    }

    /**
     * Only the low three bits hold the facing index, and the unused values 6 and 7 fall back to
     * south; for example meta 9 gives 9 & 7 = 1, which is up.
     */
    @Override public IBlockState func_176203_a(int meta) {
        int side = meta & 7;
        return func_176223_P().func_177226_a(FACING, side < 6 ? EnumFacing.func_82600_a(side) : EnumFacing.SOUTH);
    }

    /**
     * Writes the facing index (0–5), so decoding it above gives back the same state.
     */
    @Override public int func_176201_c(IBlockState state) { return state.func_177229_b(FACING).func_176745_a(); }

    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing,
            float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        // The facing comes only from the placer's view; the clicked face and hit coordinates are
        // ignored.
        return func_176223_P().func_177226_a(FACING, DirectionalPlacement.towardView(placer));
    }

    public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        return state.func_177226_a(FACING, rotation.func_185831_a(state.func_177229_b(FACING)));
    }

    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        return state.func_177226_a(FACING, mirror.func_185803_b(state.func_177229_b(FACING)));
    }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state,
            EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        if (placer instanceof EntityPlayer) WorldActionAuthorization.authorize(world.func_175625_s(pos), (EntityPlayer) placer);
    }


    /**
     * Every neighbour change makes the rack recompute its power, whichever neighbour it was.
     */
    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, Block neighbor, BlockPos from) {
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityModuleRack) ((TileEntityModuleRack) tile).refreshPower();
    }

    @Override public void func_180650_b(World world, BlockPos pos, IBlockState state, Random random) {
        TileEntity tile = world.func_175625_s(pos);
        // A tick starts a departure only when exactly one autopilot is present, so zero, two or
        // more do nothing.
        if (tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).autopilotCount() == 1) {
            VehicleAutopilot.depart((TileEntityModuleRack) tile);
        }
    }

    @Override public boolean hasTileEntity(IBlockState state) { return true; }

    @Override public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityModuleRack();
    }

    public EnumBlockRenderType func_149645_b(IBlockState state) { return EnumBlockRenderType.MODEL; }

    public boolean func_149662_c(IBlockState state) { return false; }

    public boolean func_149686_d(IBlockState state) { return false; }

    /**
     * Face solidity depends on the facing and side indices, and the same test also decides render
     * culling and the face shape below.
     */
    public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return ModuleRackGeometry.hasClosedBoundary(state.func_177229_b(FACING).func_176745_a(), side.func_176745_a());
    }

    @Override public boolean doesSideBlockRendering(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return ModuleRackGeometry.hasClosedBoundary(state.func_177229_b(FACING).func_176745_a(), side.func_176745_a());
    }

    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing side) {
        return isSideSolid(state, world, pos, side) ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED;
    }

    @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // Without a rack tile the model gets empty masks and a housing of -1.
        int occupied = 0, rendered = 0, housing = -1, kinds = 0, battery = 0;
        if (tile instanceof TileEntityModuleRack) {
            TileEntityModuleRack rack = (TileEntityModuleRack) tile;
            battery = rack.batteryChargeLevels();
            occupied = rack.getOccupiedMask();

            kinds = rack.getModuleKinds();
            housing = rack.getHousingTexture();
            // Inside a vehicle world every occupied slot is rendered; elsewhere the rack's render mask decides.
            rendered = world instanceof VehicleWorld ? occupied : rack.getRenderMask();
        }
        return ((IExtendedBlockState) state)
                .withProperty(OCCUPIED_MASK, occupied)
                .withProperty(MODULE_MASK, rendered)
                .withProperty(MODULE_KINDS, kinds)
                .withProperty(HOUSING, housing)
                .withProperty(BATTERY_LEVELS, battery)
                .withProperty(POWER_OUT, tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).powerOut() ? 1 : 0);
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
            EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // Racks are never edited from inside a vehicle world or by a player who cannot edit them.
        if (world instanceof VehicleWorld || !ConfigurationAccess.canEditDialog(player, world, pos)) return false;
        // A negative slot means the hit point is outside every slot.
        int slot = ModuleRackGeometry.hitSlot(state.func_177229_b(FACING).func_176745_a(), side.func_176745_a(), hitX, hitY, hitZ);
        TileEntity tileEntity = world.func_175625_s(pos);
        if (!(tileEntity instanceof TileEntityModuleRack)) return false;
        TileEntityModuleRack rack = (TileEntityModuleRack) tileEntity;
        if (rack.inert()) return false;
        ItemStack stack = player.func_184586_b(hand);

        // The main hand opens configuration when it holds a configurizer, or when it is empty and
        // the click missed every slot.
        if (hand == EnumHand.MAIN_HAND && (stack.func_77973_b() == ModItems.CONFIGURIZER
                || stack.func_190926_b() && slot < 0)) return openConfiguration(world, pos, player);
        if (slot < 0) return false;
        // Each slot is one bit of the occupied mask, so slot 3 tests 1 << 3 = 8.
        boolean occupied = (rack.getOccupiedMask() & (1 << slot)) != 0;

        if (stack.func_190926_b()) {
            // An empty main hand on a free slot leaves the click to an insertable module in the off hand.
            if (occupied || hand != EnumHand.MAIN_HAND || !TileEntityModuleRack.accepts(player.func_184592_cb())) {
                if (!world.field_72995_K && occupied) remove(world, pos, rack, slot, player);
                return true;
            }
            return false;
        }

        // Items the rack cannot hold leave the click unhandled.
        if (!TileEntityModuleRack.accepts(stack)) return false;
        // Insertion happens only on the server and only into a free slot; the creative-mode flag
        // is passed on to insertModule. After a successful insert the inventory is marked changed
        // and the container is synced before the sound plays.
        if (!world.field_72995_K && !occupied && rack.insertModule(slot, stack, player.field_71075_bZ.field_75098_d)) {
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            world.func_184133_a(null, pos, SoundEvents.field_187614_cJ, SoundCategory.BLOCKS, 0.25F, 1.3F);
        }
        // True is returned on both sides, even when insertion failed or the slot was taken.
        return true;
    }

    public static boolean openConfiguration(World world, BlockPos pos, EntityPlayer player) {
        // Permission, tile type and the inert flag are checked again because this public method
        // can be called directly.
        if (!ConfigurationAccess.canEditDialog(player, world, pos) || !(world.func_175625_s(pos) instanceof TileEntityModuleRack)
                || ((TileEntityModuleRack) world.func_175625_s(pos)).inert()) return false;
        if (!world.field_72995_K) {
            WorldActionAuthorization.authorize(world.func_175625_s(pos), player);
            // The GUI is opened with id 32 on the server only, after authorizing the player for
            // the rack tile; the client still returns true.
            player.openGui(EvmeVel.instance, 32, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }
        return true;
    }

    public boolean func_149744_f(IBlockState state) { return true; }
    /**
     * Power is the rack output's level on every side, but only when TransmitterSlots.localRedstone
     * allows it; strong power below returns the same value.
     */
    @Override public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityModuleRack && TransmitterSlots.localRedstone(tile)
                ? ((TileEntityModuleRack) tile).output.level() : 0;
    }
    @Override public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return func_180656_a(state, world, pos, side);
    }

    private static void remove(World world, BlockPos pos, TileEntityModuleRack rack, int slot, EntityPlayer player) {
        ItemStack preview = rack.getStackInSlot(slot);
        // Room is checked against a preview of the slot before anything is removed, so a full
        // inventory leaves the module in place and only shows a message.
        if (!hasRoom(player, preview)) {
            player.func_146105_b(new TextComponentTranslation("message.evmevel.module_rack.inventory_full"),
                    true);
            return;
        }
        ItemStack module = rack.removeModule(slot);
        if (module.func_190926_b()) return;
        // Adding to the inventory shrinks the stack by what fit, so a non-empty remainder is what
        // the inventory could not take.
        player.field_71071_by.func_70441_a(module);
        if (!module.func_190926_b()) {
            // Whatever did not fit goes back into the slot, or is dropped if that fails.
            if (!rack.insertModule(slot, module, false) && !module.func_190926_b()) player.func_71019_a(module, false);
            player.func_146105_b(new TextComponentTranslation(
                    "message.evmevel.module_rack.inventory_full"), true);
            return;
        }
        player.field_71071_by.func_70296_d();
        player.field_71069_bz.func_75142_b();
        world.func_184133_a(null, pos, SoundEvents.field_187617_cK, SoundCategory.BLOCKS, 0.25F, 1.3F);
    }

    /**
     * A main-inventory slot counts if it is empty or can merge the module, while off-hand slots
     * count only for merging into a non-empty stack.
     */
    private static boolean hasRoom(EntityPlayer player, ItemStack module) {
        if (module.func_190926_b()) return true;
        for (ItemStack current : player.field_71071_by.field_70462_a) {
            if (current.func_190926_b() || mergeRoom(current, module, player.field_71071_by.func_70297_j_())) return true;
        }
        for (ItemStack current : player.field_71071_by.field_184439_c) {
            if (!current.func_190926_b() && mergeRoom(current, module, player.field_71071_by.func_70297_j_())) return true;
        }
        return false;
    }

    private static boolean mergeRoom(ItemStack current, ItemStack module, int inventoryLimit) {
        // Merging needs the same item and tags and a count below both the stack limit and the
        // inventory limit; a stack of 1 with a limit of 1 has no room.
        return ItemStack.func_179545_c(current, module) && ItemStack.func_77970_a(current, module)
                && current.func_190916_E() < Math.min(current.func_77976_d(), inventoryLimit);
    }


    /**
     * Every rack yields a plain rack item, but for an inert rack the tile's saved data, minus its
     * id and position keys, is attached as BlockEntityTag so that placing the item restores that
     * data at the new position.
     */
    private ItemStack shell(TileEntity tile) {
        ItemStack drop = new ItemStack(this);
        if (tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).inert()) {
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            for (String key : new String[]{"id", "x", "y", "z"}) saved.func_82580_o(key);
            drop.func_77983_a("BlockEntityTag", saved);
        }
        return drop;
    }

    @Override public ItemStack getPickBlock(IBlockState state, RayTraceResult target,
            World world, BlockPos pos, EntityPlayer player) {
        // Pick-block gives the same item, so an inert rack's data is copied too.
        return shell(world.func_175625_s(pos));
    }

    @Override public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world,
            BlockPos pos, IBlockState state, int fortune) {
        TileEntity tile = world.func_175625_s(pos);
        // Only inert racks replace the normal drops with the data-carrying item.
        if (tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).inert()) drops.add(shell(tile));
        else super.getDrops(drops, world, pos, state, fortune);
    }

    @Override public boolean removedByPlayer(IBlockState state, World world, BlockPos pos,
            EntityPlayer player, boolean willHarvest) {
        // When the player will not harvest, an inert rack still spawns its data-carrying item on
        // the server before the block is removed.
        if (!world.field_72995_K && !willHarvest) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).inert()) func_180635_a(world, pos, shell(tile));
        }
        return super.removedByPlayer(state, world, pos, player, willHarvest);
    }

    @Override public void func_180657_a(World world, EntityPlayer player, BlockPos pos,
            IBlockState state, TileEntity tile, ItemStack tool) {
        // Harvesting an inert rack spawns the data-carrying item in place of the normal harvest
        // drops.
        if (tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).inert()) func_180635_a(world, pos, shell(tile));
        else super.func_180657_a(world, player, pos, state, tile, tool);
    }

    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntity tile = world.func_175625_s(pos);
        // Modules are not dropped while a vehicle transfer is moving the block.
        if (!world.field_72995_K && !VehicleTransfer.isMutating(world) && tile instanceof TileEntityModuleRack) {
            for (ItemStack stack : ((TileEntityModuleRack) tile).drainModules())
                InventoryHelper.func_180173_a(world,
                        pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D, stack);
        }
        super.func_180663_b(world, pos, state);
    }
}
