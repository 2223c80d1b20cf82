/*
 * Runs an in-game self-test of the vehicle weight estimator against a live server world and throws
 * IllegalStateException on the first failed check. Each scenario builds display structures from
 * cells and runs VehicleWeight in bounded slices through estimate(source, view). That call also
 * proves the source structure and every tile's NBT are left unchanged. The cases cover single
 * blocks, chests, a nested shulker, a data chip, joined tanks, buckets and ingots, shared
 * capability handlers, and controller NBT persistence. When the optional mod is present, they also
 * cover its bins and tanks. The static assertions counter is shared state that run() resets and
 * then reports in its final PASS line.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWeight;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTank;
import net.minecraftforge.fluids.IFluidTank;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.ItemStackHandler;

final class VehicleWeightRuntimeChecks {
    /**
     * Counts every require() call, passing or failing, so the PASS line shows how many checks ran;
     * close() counts through require().
     */
    private static int assertions;

    private static void require(boolean ok, String why) {
        assertions++;
        if (!ok) throw new IllegalStateException("vehicle-weight: " + why);
    }

    /**
     * Absolute tolerance of 1e-8 weight units, so expected values must be computed the same way
     * the estimator computes them.
     */
    private static void close(double actual, double expected, String why) {
        require(Math.abs(actual - expected) < 0.00000001D,
                why + " actual=" + actual + " expected=" + expected);
    }

    /**
     * The tile, if any, is serialized into the cell when cell() is called, so each later change to
     * a tile needs a fresh cell() call before estimating again.
     */
    private static VehicleStructure.Cell cell(BlockPos at, IBlockState state, TileEntity tile) {
        if (tile != null) tile.func_174878_a(at);
        return new VehicleStructure.Cell(at, state, tile == null ? null : tile.func_189515_b(new NBTTagCompound()));
    }

    /**
     * Snapshots the source and the tile NBT, runs the estimator to completion, then checks that
     * neither snapshot changed.
     */
    private static VehicleWeight.Result estimate(VehicleStructure source, VehicleWorld view) {
        NBTTagCompound before = source.write();
        Map<BlockPos, NBTTagCompound> tiles = new HashMap<BlockPos, NBTTagCompound>();
        // Anonymous tiles are skipped because they are the capability-only fixtures in
        // capability(); their handlers are checked directly there instead.
        for (TileEntity tile : view.tiles.values()) {
            if (!tile.getClass().isAnonymousClass())
                tiles.put(tile.func_174877_v(), tile.func_189515_b(new NBTTagCompound()));
        }

        VehicleWeight weight = new VehicleWeight(source, view);
        // step() returns true when the work is finished. Each slice gets the fixed argument 17 and
        // a deadline 2 ms ahead, and more than 20000 slices is treated as non-termination.
        for (int slices = 0; !weight.step(17, System.nanoTime() + 2000000L); ) {
            if (++slices > 20000) throw new IllegalStateException("Weight work did not terminate");
        }
        require(before.equals(source.write()), "source snapshot remains immutable");
        for (Map.Entry<BlockPos, NBTTagCompound> tile : tiles.entrySet()) {
            require(tile.getValue().equals(view.func_175625_s(tile.getKey())
                            .func_189515_b(new NBTTagCompound())),
                    "inventory/fluid reads never extract or drain " + tile.getKey());
        }
        return weight.result();
    }

    /**
     * Builds a display structure from the cells with its own VehicleWorld, and fails if the result
     * is marked incomplete.
     */
    private static double estimate(WorldServer world, VehicleStructure.Cell... cells) {
        VehicleStructure source = VehicleStructure.display(Arrays.asList(cells));
        VehicleWeight.Result result = estimate(source, new VehicleWorld(world, source));
        require(!result.incomplete, "known inventories and fluids completely accounted");
        return result.units;
    }

    /**
     * Weight of one block's default state at the origin with no tile, used as a per-material
     * reference.
     */
    private static double block(WorldServer world, Block block) {
        return estimate(world, cell(BlockPos.field_177992_a, block.func_176223_P(), null));
    }

    static void run(WorldServer world, ItemStack writtenChip) throws Exception {
        assertions = 0;
        double stone = block(world, Blocks.field_150348_b);
        double wood = block(world, Blocks.field_150344_f);
        double iron = block(world, Blocks.field_150339_S);
        double gold = block(world, Blocks.field_150340_R);
        // Stone is pinned to exactly 1.0, and the other expectations are expressed relative to
        // stone, wood and iron.
        close(stone, 1.0D, "stone reference unit");
        require(gold > iron && iron > stone && stone > wood, "material ordering");
        close(block(world, Blocks.field_150376_bx), wood * 0.5D, "slab uses half material");
        close(block(world, Blocks.field_150476_ad), wood * 0.75D, "stairs use three quarters");
        require(block(world, Blocks.field_150410_aZ) < block(world, Blocks.field_150359_w),
                "thin pane lighter than full glass");

        TileEntityChest first = new TileEntityChest(), second = new TileEntityChest();
        // Baseline for an empty chest; later chest scenarios subtract or add multiples of this
        // value.
        double empty = estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first));
        first.func_70299_a(2, new ItemStack(Blocks.field_150339_S, 64));
        second.func_70299_a(7, new ItemStack(Blocks.field_150344_f, 64));
        // Two chests side by side: expected is both empty bodies plus 64 of each block, for
        // example 2*empty + 64*iron + 64*wood. This requires each half's inventory to be counted
        // exactly once.
        close(estimate(world,
                cell(BlockPos.field_177992_a, Blocks.field_150486_ae.func_176223_P(), first),
                cell(BlockPos.field_177992_a.func_177974_f(), Blocks.field_150486_ae.func_176223_P(), second)),
                empty * 2.0D + 64.0D * (iron + wood), "adjacent chest halves counted once each");
        first.func_174888_l();

        ItemStack shulker = new ItemStack(Blocks.field_190987_dv);
        first.func_70299_a(0, shulker.func_77946_l());
        // The shulker is first placed with no BlockEntityTag, so unfilled covers the chest plus an
        // empty shulker.
        double unfilled = estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first));
        // Builds the shulker's BlockEntityTag with an Items list holding 16 iron blocks in slot 4,
        // so the estimate must read item NBT rather than only the outer stack.
        NBTTagList list = new NBTTagList();
        NBTTagCompound stored = new ItemStack(Blocks.field_150339_S, 16)
                .func_77955_b(new NBTTagCompound());
        stored.func_74774_a("Slot", (byte) 4);
        list.func_74742_a(stored);
        NBTTagCompound nested = new NBTTagCompound();
        nested.func_74782_a("Items", list);
        shulker.func_77983_a("BlockEntityTag", nested);
        first.func_70299_a(0, shulker);
        close(estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first)), unfilled + 16.0D * iron,
                "nested shulker contents");

        first.func_174888_l();
        ItemStack blank = new ItemStack(ModItems.DATA_CHIP);
        VehicleChip.blank(blank);
        first.func_70299_a(0, blank);
        // A blank chip is the reference: a copy of the written chip must weigh the same, so
        // encoded design data adds no mass.
        double blankMass = estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first));
        first.func_70299_a(0, writtenChip.func_77946_l());
        close(estimate(world, cell(BlockPos.field_177992_a,
                        Blocks.field_150486_ae.func_176223_P(), first)), blankMass,
                "chip design bytes do not become physical cargo");

        Block tank = Block.func_149684_b("evmevel:hexagonal_fuel_tank");
        IBlockState tankState = tank.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.UP);
        TileEntityHexTank lower = new TileEntityHexTank(), upper = new TileEntityHexTank();
        // Two empty hex tanks stacked vertically give the body weight before any fluid is added.
        double tanks = estimate(world,
                cell(BlockPos.field_177992_a, tankState, lower),
                cell(BlockPos.field_177992_a.func_177984_a(), tankState, upper));
        // 1000 + 2000 mB of water adds 1.2 units, which is 0.4 per 1000 mB. Each cell contributes
        // its own tank once, even though the tanks are joined.
        lower.tank.setFluid(new FluidStack(FluidRegistry.WATER, 1000));
        upper.tank.setFluid(new FluidStack(FluidRegistry.WATER, 2000));
        close(estimate(world,
                cell(BlockPos.field_177992_a, tankState, lower),
                cell(BlockPos.field_177992_a.func_177984_a(), tankState, upper)),
                tanks + 1.2D, "joined tank fluid counted by per-cell ownership");

        first.func_174888_l();
        first.func_70299_a(0, new ItemStack(Items.field_151131_as));
        double water = estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first));
        first.func_70299_a(0, new ItemStack(Items.field_151133_ar));
        // Filled bucket minus empty bucket must be 0.4, the same rate as 1000 mB in a tank.
        close(water - estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first)), 0.4D, "carried bucket contents");

        first.func_174888_l();
        first.func_70299_a(0, new ItemStack(Items.field_151042_j, 9));
        // Nine ingots above the empty chest must equal one iron block, so ingot mass is derived
        // from the storage block.
        close(estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first)) - empty, iron, "nine metal ingots equal their storage block");
        first.func_70299_a(0, new ItemStack(Items.field_151048_u));
        double sword = estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first));
        first.func_70299_a(0, new ItemStack(Items.field_151045_i));
        require(sword > estimate(world, cell(BlockPos.field_177992_a,
                Blocks.field_150486_ae.func_176223_P(), first)), "diamond tools are not treated as one loose gem");

        // Both helpers take the iron reference so their expectations use the same material value
        // as above.
        capability(world, iron);
        optional(world, iron);

        TileEntityVehicleController old = new TileEntityVehicleController();
        // A fresh controller must not write a VehicleWeight key, so a value is written only after
        // one has been set.
        require(!old.func_189515_b(new NBTTagCompound()).func_74764_b("VehicleWeight"),
                "legacy default omits annotation");
        old.vehicleWeight = 123.5D;
        old.vehicleWeightVersion = 1;
        old.vehicleWeightIncomplete = true;
        TileEntityVehicleController loaded = new TileEntityVehicleController();
        // Writes the configured controller and reads it into a new instance; the weight, version
        // and incomplete flag must all survive.
        loaded.func_145839_a(old.func_189515_b(new NBTTagCompound()));
        close(loaded.vehicleWeight, 123.5D, "weight NBT round trip");
        require(loaded.vehicleWeightVersion == 1 && loaded.vehicleWeightIncomplete,
                "estimator version and partial marker persist");

        System.out.println("[evmevel][reprolab] vehicle-weight PASS assertions=" + assertions
                + " materials partial-shapes stack-counts double-chest nested-shulker joined-tanks"
                + " bucket-contents shared-capability no-design-ghost-mass read-only bounded-work NBT");
    }

    /**
     * Two stone cells share one view whose tile map is rewritten for each phase. The stone body
     * alone is always 2.0, so only the shared contents change the result.
     */
    private static void capability(WorldServer world, double iron) {
        VehicleStructure source = VehicleStructure.display(Arrays.asList(
                cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null),
                cell(BlockPos.field_177992_a.func_177974_f(), Blocks.field_150348_b.func_176223_P(), null)));
        VehicleWorld view = new VehicleWorld(world, source);
        ItemStackHandler handler = new ItemStackHandler(2);
        handler.setStackInSlot(1, new ItemStack(Blocks.field_150339_S, 5));
        // Both positions get distinct anonymous tiles returning the same ItemStackHandler.
        // Expected is 2.0 + 5*iron, not 2.0 + 10*iron, so handlers seen twice must be
        // deduplicated.
        for (BlockPos at : new BlockPos[]{BlockPos.field_177992_a, BlockPos.field_177992_a.func_177974_f()}) {
            TileEntity tile = new TileEntity() {
                @Override @SuppressWarnings("unchecked")
                public <T> T getCapability(Capability<T> capability, EnumFacing side) {
                    return capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY ? (T) handler : null;
                }
            };
            tile.func_145834_a(view);
            tile.func_174878_a(at);
            view.tiles.put(at, tile);
        }
        VehicleWeight.Result result = estimate(source, view);
        close(result.units, 2.0D + 5.0D * iron, "shared inventory handler counted once");
        require(handler.getStackInSlot(1).func_190916_E() == 5, "capability not consumed");

        // One 4000 mB tank holding 1000 mB is exposed from both positions: 2.0 stone + 0.4 water =
        // 2.4, counted once.
        FluidTank shared = new FluidTank(4000);
        shared.fill(new FluidStack(FluidRegistry.WATER, 1000), true);
        view.tiles.clear();
        for (BlockPos at : new BlockPos[]{BlockPos.field_177992_a, BlockPos.field_177992_a.func_177974_f()}) {
            TileEntity tile = new TileEntity() {
                @Override @SuppressWarnings("unchecked")
                public <T> T getCapability(Capability<T> capability, EnumFacing side) {
                    return capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY ? (T) shared : null;
                }
            };
            tile.func_145834_a(view);
            tile.func_174878_a(at);
            view.tiles.put(at, tile);
        }
        close(estimate(source, view).units, 2.4D, "shared fluid handler counted once");
        require(shared.getFluidAmount() == 1000, "shared tank is never drained");

        // A 9000-slot empty handler on one cell must still let the estimate finish within the
        // slice limit, but with the incomplete flag set.
        ItemStackHandler oversized = new ItemStackHandler(9000);
        TileEntity tile = new TileEntity() {
            @Override @SuppressWarnings("unchecked")
            public <T> T getCapability(Capability<T> capability, EnumFacing side) {
                return capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY ? (T) oversized : null;
            }
        };
        tile.func_145834_a(view);
        tile.func_174878_a(BlockPos.field_177992_a);
        view.tiles.clear();
        view.tiles.put(BlockPos.field_177992_a, tile);
        require(estimate(source, view).incomplete,
                "oversized unknown handler remains bounded and marked partial");
    }

    /**
     * Returns at once unless the "mekanism" mod is loaded. Otherwise it scans that namespace's
     * blocks for each meta 0–15 and tests the first bin tile type and the first fluid-tank tile
     * type it finds.
     */
    private static void optional(WorldServer world, double iron) throws Exception {
        if (!Loader.isModLoaded("mekanism")) return;
        Set<String> tested = new HashSet<String>();
        for (Block block : Block.field_149771_c) {
            ResourceLocation id = block.getRegistryName();
            if (id == null || !id.func_110624_b().equals("mekanism")) continue;
            for (int meta = 0; meta < 16; meta++) {
                IBlockState state;
                TileEntity tile;
                // A meta that throws while making a state or tile is skipped rather than failing
                // the run.
                try {
                    state = block.func_176203_a(meta);
                    tile = block.createTileEntity(world, state);
                } catch (RuntimeException badState) {
                    continue;
                }
                if (tile == null) continue;
                String type = tile.getClass().getName();
                // tested.add() returns false for a type already seen, so each tile class is
                // estimated only once across all metas and blocks.
                if (!(type.endsWith(".TileEntityBin") || type.endsWith(".TileEntityFluidTank")) ||
                        !tested.add(type)) continue;
                double body = estimate(world, cell(BlockPos.field_177992_a, state, tile));
                if (type.endsWith(".TileEntityBin")) {
                    // The bin fields are set by reflection so its total count exceeds 64. The
                    // weight difference must then be count*iron, the whole stored amount rather
                    // than one extractable stack.
                    tile.getClass().getField("itemType").set(tile, new ItemStack(Blocks.field_150339_S));
                    tile.getClass().getField("cacheCount").setInt(tile, 4096);
                    tile.getClass().getField("bottomStack").set(tile, new ItemStack(Blocks.field_150339_S, 3));
                    long count = ((Number) tile.getClass().getMethod("getItemCount").invoke(tile)).longValue();
                    require(count > 64L, "Mekanism bin fixture exceeds extraction stack");
                    close(estimate(world, cell(BlockPos.field_177992_a, state, tile)) - body,
                            count * iron, "Mekanism full bin count rather than extraction window");
                } else {
                    IFluidTank tank = (IFluidTank) tile.getClass().getField("fluidTank").get(tile);
                    // 5000 mB of water at 0.4 per 1000 mB gives the expected +2.0.
                    require(tank.fill(new FluidStack(FluidRegistry.WATER, 5000), true) == 5000,
                            "Mekanism tank fixture filled");
                    close(estimate(world, cell(BlockPos.field_177992_a, state, tile)) - body,
                            2.0D, "Mekanism fluid capability contents");
                }
            }
        }
        // Exactly two distinct types must have been tested; a missing bin or tank fails the run.
        require(tested.size() == 2, "installed Mekanism bin and fluid tank fixtures present");
        System.out.println("[evmevel][reprolab] vehicle-weight-mekanism PASS full-bin-count"
                + " fluid-tank read-only exact-NBT");
    }

    private VehicleWeightRuntimeChecks() {}
}
