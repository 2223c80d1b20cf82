/*
 * Works out the finite materials a player must supply to copy a captured vehicle structure outside
 * creative mode, and checks whether a supplied stack can pay a given need. forSnapshot starts
 * collect, which walks every cell of the snapshot. For each cell it prices the block through base,
 * replaces that price with a resource-carrying item when storedResources and resourceData allow
 * one, and adds inventory contents through inventory. Arm payloads and ramp sequences are priced
 * by calling collect again on small nested structures, and each level adds to the same depth
 * budget. Every amount goes through add into one shared list of Need entries. Anything that cannot
 * be priced stops the copy with an IllegalArgumentException instead of being skipped.
 */
package com.evmevel.copier;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockCockpit;
import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.blocks.BlockConstructorPart;
import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.gear.LargeGearBlock;
import com.evmevel.persistence.RetiredCockpitGlass;
import com.evmevel.ports.ResourcePortBlock;
import com.evmevel.ports.ResourcePortData;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.programmer.ProgrammerBlock;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpitPart;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.TransferNetworkCompat;
import com.evmevel.vehicle.VehicleForeignCompat;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockDoublePlant;
import net.minecraft.block.BlockPistonExtension;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockSnow;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityBrewingStand;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/** Exact finite materials needed for a recovery copy. */
public final class CopyMaterials
{
    /**
     * One merged requirement. The exact flag decides whether satisfies checks a supplied stack
     * strictly through matches or through the looser capability, tier and retained-state rules.
     */
    public static final class Need
    {
        public final ItemStack item;
        public final boolean exact;
        /**
         * Mutable so that add can grow it in place as more of the same material is found. It is a
         * long so that merged totals can pass the int range, with Math.addExact throwing on long
         * overflow.
         */
        public long count;

        /**
         * Package-private, so outside this class only add builds needs. The quantity is held in
         * count, separate from the stored item.
         */
        Need(ItemStack item, long count, boolean exact)
        {
            this.exact = exact;
            this.item = item.func_77946_l();
            this.item.func_190920_e(1);
            this.count = count;
        }

        /**
         * The item's text followed by the merged total, for example "... x 130" after adding 64
         * and 66 of the same material.
         */
        public String description()
        {
            return item.func_82833_r() + " x " + this.count;
        }
    }

    /**
     * Only static members are used; nothing creates an instance.
     */
    private CopyMaterials() {}

    /** Returns every non-creative cost and refuses anything it cannot account for. */
    public static List<Need> forSnapshot(VehicleStructure snapshot, VehicleWorld view, boolean creative)
    {
        List<Need> result = new ArrayList<Need>();

        if (!creative)
        {
            // Depth 0 starts the nesting budget that collect checks on each nested call.
            collect(snapshot, view, result, 0);
        }

        // ArrayList.sort is stable, so exact needs come first and each group keeps the order in
        // which cells were visited. Exact needs are carrier items and inventory contents;
        // non-exact needs are block materials. In creative mode the list is empty.
        result.sort((a, b) -> Boolean.compare(b.exact, a.exact));

        // Callers cannot add or remove needs, although each Need's count field stays writable.
        return Collections.unmodifiableList(result);
    }

    /**
     * Inventory contents, tokens and bin items use this overload, so they are always recorded as
     * exact needs.
     */
    private static void add(List<Need> needs, ItemStack item, long count)
    {
        add(needs, item, count, true);
    }

    private static void add(List<Need> needs, ItemStack item, long count, boolean exact)
    {
        // Negative counts mean corrupt stored data and are refused. Zero counts and empty stacks
        // add nothing, which is how base signals a cell with no cost.
        if (count < 0L) throw new IllegalArgumentException("Invalid stored item count");

        if (item.func_190926_b() || count == 0L) return;

        // The limit applies to each single call. For example, a bin reporting 2,147,483,648 items
        // is refused, but many smaller additions can still build a total above the int range.
        if (count > Integer.MAX_VALUE) throw new IllegalArgumentException("Stored item count is too large to account for safely");

        // Linear scan. An entry merges only with one that has the same exact flag, so the same
        // item needed as a carrier and as a block material stays two separate entries.
        for (Need need : needs)
        {
            if (need.exact == exact && matches(need.item, item))
            {
                need.count = Math.addExact(need.count, count);
                return;
            }
        }

        // Caps the list at 32,768 distinct entries. This bounds the list size and the linear scan
        // each add performs.
        if (needs.size() >= 32_768) throw new IllegalArgumentException("Too many distinct stored materials");

        needs.add(new Need(item, count, exact));
    }

    /** Material identity deliberately ignores dropped counts. */
    public static boolean matches(ItemStack a, ItemStack b)
    {
        // Both stacks must be non-empty, and their item, metadata value and tag comparison must
        // all agree. Stack sizes are not compared, so a full stack matches a template of one.
        return !a.func_190926_b() && !b.func_190926_b()
            && a.func_77973_b() == b.func_77973_b()
            && a.func_77960_j() == b.func_77960_j()
            && ItemStack.func_77970_a(a, b);
    }

    /** Uses Forge's capability-aware equality for analytic materials and pure internal material blocks. */
    public static boolean satisfies(Need need, ItemStack supplied)
    {
        // Exact needs, such as carriers and inventory contents, accept only a strict match.
        if (need.exact) return matches(need.item, supplied);

        if (supplied.func_190926_b()
            || need.item.func_77973_b() != supplied.func_77973_b()
            || need.item.func_77960_j() != supplied.func_77960_j())
        {
            return false;
        }

        // Forge capability data must agree with the template's.
        if (!supplied.areCapsCompatible(need.item)) return false;

        NBTTagCompound tier = need.item.func_77978_p();

        // Tier templates come from the Mekanism branch in collect (NBT type 3 is int). A tagged
        // supply must equal the template tag exactly. An untagged or empty supply pays only for
        // tier 0: tier 0 accepts a plain block, tier 2 does not.
        if (tier != null && tier.func_150297_b("tier", 3))
        {
            NBTTagCompound actual = supplied.func_77978_p();

            return actual != null && !actual.func_82582_d() ? tier.equals(actual) : tier.func_74762_e("tier") == 0;
        }

        // For other materials, an untagged supply always pays.
        if (!supplied.func_77942_o()) return true;

        // A resource port item whose block entity data still holds resources cannot pay, so its
        // stored contents are not consumed as ordinary material.
        if (supplied.func_77973_b() instanceof ItemBlock
            && ((ItemBlock) supplied.func_77973_b()).func_179223_d() instanceof ResourcePortBlock
            && ResourcePortData.hasResources(supplied.func_179543_a("BlockEntityTag"))) return false;

        String domain = supplied.func_77973_b().getRegistryName().func_110624_b();

        // Tagged supplies can pay only when their item is registered under the evmevel or
        // minecraft domain and their tag holds no retained state.
        return (domain.equals("evmevel") || domain.equals("minecraft")) && !retained(supplied.func_77978_p(), 0);
    }

    /** An unprogrammed programmable block with default capabilities and no retained state can pay. */
    public static boolean programmableFeedstock(ItemStack stack)
    {
        // The stack must be the programmable block item, have capabilities compatible with a
        // freshly made one, and either have no tag or have a tag in which retained finds nothing.
        return !stack.func_190926_b()
            && stack.func_77973_b() == Item.func_150898_a(ModBlocks.PROGRAMMABLE_BLOCK)
            && stack.areCapsCompatible(new ItemStack(ModBlocks.PROGRAMMABLE_BLOCK))
            && (!stack.func_77942_o() || !retained(stack.func_77978_p(), 0));
    }

    /** Recognizes stored material or computational state whose absence would destroy player-owned value. */
    private static boolean retained(NBTBase tag, int depth)
    {
        // Past 32 levels the tag is treated as retained. This refuses the stack rather than
        // recursing further.
        if (depth > 32) return true;

        if (tag instanceof NBTTagCompound)
        {
            NBTTagCompound data = (NBTTagCompound) tag;

            for (String key : data.func_150296_c())
            {
                NBTBase value = data.func_74781_a(key);

                // Any ForgeCaps entry that is not an empty compound counts as state.
                if (key.equals("ForgeCaps") && (!(value instanceof NBTTagCompound) || !((NBTTagCompound) value).func_82582_d())) return true;

                // A non-empty list under any of the three inventory key spellings counts as stored
                // items.
                if ((key.equals("Items") || key.equals("Inventory") || key.equals("inventory")) && value instanceof NBTTagList && ((NBTTagList) value).func_74745_c() > 0) return true;

                // An inserted token counts only when its compound builds a non-empty stack.
                if (key.equals("InsertedToken") && value instanceof NBTTagCompound && !new ItemStack((NBTTagCompound) value).func_190926_b()) return true;

                // Any numeric value above zero under these energy or amount keys counts as stored
                // value. For example, Energy 0 passes and Energy 1 does not.
                if ((key.equals("Energy") || key.equals("energy") || key.equals("energyStored") || key.equals("electricityStored") || key.equals("Amount")) && value instanceof NBTPrimitive && ((NBTPrimitive) value).func_150286_g() > 0.0) return true;

                // Every value is also searched below, so a keyed entry nested inside any compound
                // or list is found. For example, Items inside BlockEntityTag is found at depth 1.
                if (retained(value, depth + 1)) return true;
            }
        }
        else if (tag instanceof NBTTagList)
        {
            NBTTagList list = (NBTTagList) tag;

            // List elements are checked one by one, each one level deeper.
            for (int i = 0; i < list.func_74745_c(); i++)
            {
                if (retained(list.func_179238_g(i), depth + 1)) return true;
            }
        }

        // Primitive tags and strings never count as retained.
        return false;
    }

    private static void collect(VehicleStructure snapshot, VehicleWorld view, List<Need> needs, int depth)
    {
        // Depths 0 through 7 are allowed, which is the top structure plus seven nested levels.
        if (depth >= 8) throw new IllegalArgumentException("Captured material nesting exceeds eight structures");
        for (VehicleStructure.Cell cell : snapshot.cells)
        {
            // NBT type 8 is string. A non-blank loot table means the contents do not exist yet and
            // cannot be priced.
            if (cell.tileData() != null && cell.tileData().func_150297_b("LootTable", 8) && !cell.tileData().func_74779_i("LootTable").isEmpty())
            {
                throw new IllegalArgumentException("Open loot containers before Survival copying them");
            }
            TileEntity tile = view.func_175625_s(cell.pos);

            // A toolbox costs one carrier item as an exact need, and none of the pricing below
            // applies to it.
            if (VehicleForeignCompat.toolbox(tile))
            {
                ItemStack carrier = VehicleForeignCompat.toolboxMaterial(tile, cell.state);
                add(needs, carrier, 1L);
                continue;
            }

            if (TransferNetworkCompat.copyableThermal(tile))
            {
                // Any extra capability data on the duct is refused. Otherwise each part returned
                // by the compat layer is added with its own stack size.
                if (!cell.tileData().func_74775_l("ForgeCaps").func_82582_d()) throw new IllegalArgumentException("A Thermal Dynamics duct has an additional capability without a Survival material adapter");
                for (ItemStack part : TransferNetworkCompat.thermalCopyMaterials(tile)) add(needs, part, part.func_190916_E());
                continue;
            }
            // The block price is worked out first, because the tier and resource steps below may
            // change or replace it.
            ItemStack base = base(cell, view);
            boolean carrier = false;
            NBTTagCompound data = cell.tileData();

            // Mekanism machine tiers are stored on the actual tile rather than on a pick-block capability.
            // A missing tier is refused rather than treated as a Basic block.
            if (CopyStorage.mekanismStore(tile))
            {
                // Valid tiers are the integers 0 through 3. A missing or non-int tag, or a value
                // such as 4, stops the copy.
                if (!data.func_150297_b("tier", 3) || data.func_74762_e("tier") < 0 || data.func_74762_e("tier") > 3) throw new IllegalArgumentException("Survival copy requires a finite Mekanism storage tier");
                // Only the tier is placed on the price, so satisfies compares supplies against
                // this single-key tag.
                NBTTagCompound tier = new NBTTagCompound();
                tier.func_74768_a("tier", data.func_74762_e("tier"));
                base.func_77982_d(tier);
            }

            if (storedResources(tile, cell.tileData()))
            {
                // Only batteries, hex tanks and resource ports can carry stored resources into the
                // copy, and only when the cell has a priced block. Any other tile reported by
                // storedResources stops the copy.
                if (base.func_190926_b() || !(tile instanceof TileEntityBattery) && !(tile instanceof TileEntityHexTank) && !(tile instanceof ResourcePortTile)) throw new IllegalArgumentException("Empty stored energy, fluids or fuel before Survival copying " + cell.state.func_177230_c().func_149732_F());
                NBTTagCompound source = cell.tileData();
                ItemStack pick;

                if (tile instanceof ResourcePortTile)
                {
                    // The item carries a copy of the source tags without the position keys.
                    pick = new ItemStack(cell.state.func_177230_c());
                    // The block entity data is copied and placed under BlockEntityTag. Removing id
                    // and the coordinates keeps the carried data free of the source position.
                    NBTTagCompound raw = source.func_74737_b();

                    for (String key : new String[] {"id", "x", "y", "z"}) raw.func_82580_o(key);

                    pick.func_77983_a("BlockEntityTag", raw);
                }
                else pick = cell.state.func_177230_c().getPickBlock(cell.state, null, view, cell.pos, null);
                NBTTagCompound paid = pick.func_179543_a("BlockEntityTag");

                // The carrier must reproduce every resource key the source holds, or the copy
                // would lose value.
                if (paid == null || !resourceData(source, paid)) throw new IllegalArgumentException("Stored resources have no lossless material item: " + cell.state.func_177230_c().func_149732_F());

                base = pick;
                // Setting carrier makes the price an exact need and skips the inventory walk,
                // because the carried tag already holds the contents (Items is one of the compared
                // keys).
                carrier = true;
            }
            // An empty base adds nothing, because add returns early on a count of zero.
            add(needs, base, base.func_190926_b() ? 0L : base.func_190916_E(), carrier);

            if (!carrier) inventory(tile, needs);

            // Without tile data there is no payload or ramp state left to price.
            if (data == null)
            {
                continue;
            }

            // NBT type 10 is compound. Pending ownership journal entries stop the copy.
            if (data.func_150297_b("ArmPayload", 10))
            {
                NBTTagCompound payload = data.func_74775_l("ArmPayload");

                if (payload.func_150295_c("OwnershipJournal", 10).func_74745_c() > 0) throw new IllegalArgumentException("Finish the arm's recovery before copying it");

                // A closed arm copy will receive a fresh finite payload. The live payload was costed above.
                if (!payload.func_74767_n("Materialized"))
                {
                    // The held blocks are validated for copying before their cost joins the same
                    // list one level deeper.
                    VehicleStructure held = VehicleStructure.readDisplay(payload.func_74775_l("Blocks"));

                    VehicleWorld nested = new VehicleWorld(view.parent, held);
                    MovingBlockSupport.validateCopy(held, nested);
                    collect(held, nested, needs, depth + 1);
                }
            }

            // A ramp's material cost follows the sequence it is currently displaying.
            if (tile instanceof TileEntityRampController) ramp(snapshot, view, cell, needs, depth);
        }
    }

    /**
     * Only keys present on the source are compared, and each must be equal on the item. Extra keys
     * on the item are ignored. For example, source Energy 500 with item Energy 500 passes, but a
     * source Tank that the item lacks fails.
     */
    private static boolean resourceData(NBTTagCompound source, NBTTagCompound item)
    {
        for (String key : new String[] {"Energy", "Tank", "ContainedFluids", "PortEnergy", "PortFluid", "Items"})
        {
            if (source.func_74764_b(key) && !Objects.equals(source.func_74781_a(key), item.func_74781_a(key))) return false;
        }
        return true;
    }

    /**
     * Returns true only when the material-only replica cannot represent stored value.
     */
    private static boolean storedResources(TileEntity tile, NBTTagCompound tag)
    {
        // Without a tile or its data nothing can be detected, and the cell is treated as empty.
        if (tile == null || tag == null) return false;
        // An inert rack or port is reported as holding resources, which makes collect treat the
        // cell as carrying stored value.
        if (tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).inert()) return true;
        if (tile instanceof ResourcePortTile && ((ResourcePortTile) tile).inert()) return true;

        // NBT type 99 matches any numeric tag.
        if (tile instanceof TileEntityBattery && tag.func_150297_b("Energy", 99) && tag.func_74769_h("Energy") > 0.0) return true;

        if (tile instanceof ResourcePortTile && ResourcePortData.hasResources(tag)) return true;

        ContainedFluids contained = WaterloggedParts.data(tile);
        if (contained != null && contained.any()) return true;

        // A furnace with a burning fuel timer holds value that a fresh block would not have.
        if (tile instanceof TileEntityFurnace && tag.func_74765_d("BurnTime") > 0) return true;

        // Probe both the generic external capability and the machine's every-side local tank exposure.
        for (EnumFacing side : new EnumFacing[] {null, EnumFacing.DOWN, EnumFacing.UP, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.EAST})
        {
            IEnergyStorage energy = tile.getCapability(CapabilityEnergy.ENERGY, side);
            if (energy != null && energy.getEnergyStored() > 0) return true;

            IFluidHandler fluids = tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side);
            if (fluids != null) for (IFluidTankProperties tank : fluids.getTankProperties()) if (tank.getContents() != null && tank.getContents().amount > 0) return true;
        }

        // The gas tank is inspected by reflection through its gasTank field and getStored method.
        // Its result is returned directly, so the numeric key checks below do not run for it. If
        // reflection fails, the copy stops rather than assuming the tank is empty.
        if (tile.getClass().getName().equals("mekanism.common.tile.TileEntityGasTank"))
        {
            try
            {
                Object gas = tile.getClass().getField("gasTank").get(tile);
                return ((Number) gas.getClass().getMethod("getStored").invoke(gas)).intValue() > 0;
            }
            catch (ReflectiveOperationException unsupported) { throw new IllegalArgumentException("Cannot account for the gas tank contents exactly"); }
        }
        if (tile.getClass().getName().equals("mekanism.common.tile.TileEntityEnergyCube") || tile.getClass().getName().startsWith("blusunrize.immersiveengineering.common.blocks.metal.TileEntityCapacitor"))
        {
            // For these energy blocks, any of the three numeric keys above zero counts as stored
            // energy.
            for (String key : new String[] {"electricityStored", "energyStored", "Energy"})
            {
                if (tag.func_150297_b(key, 99) && tag.func_74769_h(key) > 0.0) return true;
            }
        }
        return false;
    }

    private static void inventory(TileEntity tile, List<Need> needs)
    {
        // Called only for cells that are not carriers. Cells without a tile add no contents.
        if (tile == null) return;

        if (tile instanceof TileEntityModuleRack)
        {
            // Mission inputs are part of the rack's finite state.
            for (int slot = 0; slot < 4; slot++)
            {
                // Exactly the rack's first four slots are priced, and the method returns before
                // any other inventory source is read.
                ItemStack item = ((TileEntityModuleRack) tile).getStackInSlot(slot);
                add(needs, item, item.func_190916_E());
            }
            return;
        }

        // Mekanism reports a quantity larger than the vanilla stack limit; ordinary inventories never hide
        // material beyond their reported stack size.
        if (tile.getClass().getName().equals("mekanism.common.tile.TileEntityBin"))
        {
            try
            {
                // The count is read by reflection and may be larger than any single stack. For
                // example, 5,000 cobblestone becomes one exact need of 5,000.
                long count = ((Number) tile.getClass().getMethod("getItemCount").invoke(tile)).longValue();
                if (count < 0L) throw new IllegalArgumentException("Invalid stored bin count");
                ItemStack type = (ItemStack) tile.getClass().getField("itemType").get(tile);
                if (count > 0L && type.func_190926_b()) throw new IllegalArgumentException("Stored bin items cannot be identified");
                add(needs, type, count);
                return;
            }
            catch (ReflectiveOperationException unsupported) { throw new IllegalArgumentException("Cannot account for the bin inventory exactly"); }
        }

        // A non-null list from the compat layer takes priority over the generic inventory paths
        // and returns early.
        List<ItemStack> foreign = VehicleForeignCompat.inventory(tile);

        if (foreign != null)
        {
            for (ItemStack item : foreign)
            {
                add(needs, item, item.func_190916_E());
            }
            return;
        }

        if (tile instanceof IInventory)
        {
            IInventory inventory = (IInventory) tile;

            int slots = inventory.func_70302_i_();
            // Slot counts outside 0 to 8,192 are refused, so a very large reported size cannot
            // drive the loop.
            if (slots < 0 || slots > 8192) throw new IllegalArgumentException("Inventory slot count exceeds the copy limit");
            for (int slot = 0; slot < slots; slot++)
            {
                ItemStack item = inventory.func_70301_a(slot);
                add(needs, item, item.func_190916_E());
            }
        }
        else
        {
            // Sideless access is tried first. Otherwise the first side that exposes a handler is
            // used, and only that handler's slots are counted.
            IItemHandler handler = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null);

            if (handler == null)
            {
                for (EnumFacing side : EnumFacing.values())
                {
                    handler = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side);
                    if (handler != null) break;
                }
            }

            if (handler != null)
            {
                int slots = handler.getSlots();
                if (slots < 0 || slots > 8192) throw new IllegalArgumentException("Inventory slot count exceeds the copy limit");
                for (int slot = 0; slot < slots; slot++)
                {
                    ItemStack item = handler.getStackInSlot(slot);
                    add(needs, item, item.func_190916_E());
                }
            }
        }

        // Screen chips, door key tokens and brewing fuel are priced only when none of the earlier
        // early-return paths ran.
        if (tile instanceof TileEntityAnimatedScreenSelector)
        {
            ItemStack token = ((TileEntityAnimatedScreenSelector) tile).ownedChip();
            add(needs, token, token.func_190916_E());
        }

        if (tile instanceof TileEntitySpaceDoor)
        {
            TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
            // Each door has two key readers, and slot 0 of each one is priced.
            for (int side = 0; side < 2; side++)
            {
                ItemStack token = door.keyReader(side).func_70301_a(0);
                add(needs, token, token.func_190916_E());
            }
        }

        // Stored brewing fuel is paid for with one blaze powder.
        if (tile instanceof TileEntityBrewingStand)
        {
            // The tile is written to a fresh compound so that the byte-typed Fuel value can be
            // read.
            NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
            if (tag.func_74771_c("Fuel") > 0) add(needs, new ItemStack(Items.field_151065_br), 1L);
        }
    }

    private static ItemStack base(VehicleStructure.Cell cell, VehicleWorld view)
    {
        // Returns the material for a single cell. An empty result means the cell costs nothing,
        // because its material is counted at another cell or is internal. The order of the checks
        // decides which rule applies.
        Block block = cell.state.func_177230_c();

        // Attachable recovery fixtures are internal machinery, not fresh player material.
        TileEntity tile = view.func_175625_s(cell.pos);
        if (VehicleForeignCompat.materialDummy(tile)) return ItemStack.field_190927_a;

        // Only raw feedstock costs material. Every deployed authored coordinate is a zero-material echo.
        if (block instanceof ProgrammerBlock && cell.state.func_177229_b(ProgrammerBlock.PART).intValue() != 0) return ItemStack.field_190927_a;

        // A recorded material frame pays with frame feedstock; every authored structure block is an echo.
        if (block instanceof BlockConstructorPart)
        {
            NBTTagCompound data = cell.tileData();
            // Only frames flagged with ConstructorMatter cost anything.
            if (data == null || !data.func_74767_n("ConstructorMatter")) return ItemStack.field_190927_a;

            // The replica is deliberately material-pure. A line that retains prior input cannot be duplicated
            // for the price of the single frame reconstructed here.
            NBTTagCompound frame = data.func_74775_l("ConstructorFrameData");
            // Frames that hold retained state or any capability data stop the copy, because one
            // fresh programmable block could not reproduce them.
            if (retained(frame, 0) || !frame.func_74775_l("ForgeCaps").func_82582_d())
            {
                throw new IllegalArgumentException("Empty programmable frame inventories and capabilities before Survival copying.");
            }

            return new ItemStack(ModBlocks.PROGRAMMABLE_BLOCK);
        }

        // Their payload, endpoint role and substitute material are retained exactly elsewhere.
        if (block instanceof BlockControlledRamp || block instanceof BlockPistonExtension || tile instanceof TileEntityCockpitPart) return ItemStack.field_190927_a;

        // Double blocks have one obtainable item and one recorded upper identity.
        if (block instanceof BlockLargeProgrammableDoor)
        {
            // Only the cell at the root position pays for the large door. A door without a root
            // stops the copy.
            TileEntityLargeProgrammableDoor root = ((BlockLargeProgrammableDoor) block).root(view, cell.pos);
            if (root == null) throw new IllegalArgumentException("Complete the large door before copying it");
            if (!root.func_174877_v().equals(cell.pos)) return ItemStack.field_190927_a;
        }
        else if (block instanceof BlockDoor && !(block instanceof BlockVandorDoor) && cell.state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER)
        {
            return ItemStack.field_190927_a;
        }
        if (block instanceof BlockBed && cell.state.func_177229_b(BlockBed.field_176472_a) == BlockBed.EnumPartType.HEAD) return ItemStack.field_190927_a;

        if (block instanceof BlockDoublePlant && cell.state.func_177229_b(BlockDoublePlant.field_176492_b) == BlockDoublePlant.EnumBlockHalf.UPPER) return ItemStack.field_190927_a;

        // Every upper seat voxel belongs to the member recorded by its lower pilot cell. Counting and placing
        // it independently would fabricate a second seat from one player-paid unit.
        if ((block instanceof BlockBridgeChair || block instanceof BlockConnectedSeat || block instanceof BlockPilotSeat && !(block instanceof BlockCockpit)) && cell.state.func_177229_b(BlockBridgeChair.UPPER)) return ItemStack.field_190927_a;

        // Manual and moved-block canopies, and every member of a moved motor, are components of an authored
        // structure. Their standard pick-block must not create an extra process-local machine.
        if (tile instanceof TileEntityCanopy && ((TileEntityCanopy) tile).anchor != null && !((TileEntityCanopy) tile).anchor.equals(cell.pos)) return ItemStack.field_190927_a;
        // Landing gear with an owner costs nothing. Wheels and large gears are priced only at
        // their root cell.
        if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).owner() != null) return ItemStack.field_190927_a;
        if (block instanceof BlockWheel && !((BlockWheel) block).root(cell.pos, cell.state).equals(cell.pos)) return ItemStack.field_190927_a;
        if (block instanceof LargeGearBlock && !((LargeGearBlock) block).componentRoot(view, cell.pos, cell.state).equals(cell.pos)) return ItemStack.field_190927_a;

        ItemStack result = block.func_185473_a(view, cell.pos, cell.state);

        // Every block that reaches this point must have an obtainable item, or the copy stops.
        if (result.func_190926_b()) throw new IllegalArgumentException("No obtainable material item for " + block.func_149732_F());

        result = result.func_77946_l();

        // A double slab costs two slabs and snow costs one item per layer.
        int count = result.func_190916_E();

        // A double slab costs 2, and snow costs its layer count, for example 3 for three layers.
        // Any count outside 1 to 64 is refused.
        if (block instanceof BlockSlab && ((BlockSlab) block).func_176552_j()) count = 2;

        if (block instanceof BlockSnow) count = cell.state.func_177229_b(BlockSnow.field_176315_a);

        if (count < 1 || count > 64) throw new IllegalArgumentException("Block material quantity is not recoverable exactly");

        result.func_190920_e(count);
        result.func_77982_d(null);

        return result;
    }

    private static BlockPos position(NBTTagCompound tag)
    {
        // NBT type 99 matches any numeric tag. Separate X, Y and Z values are used when present;
        // for example, {X:3,Y:64,Z:-2} gives (3,64,-2). Otherwise the packed long under Pos is
        // decoded.
        return tag.func_150297_b("X", 99) ? new BlockPos(tag.func_74762_e("X"), tag.func_74762_e("Y"), tag.func_74762_e("Z")) : BlockPos.func_177969_a(tag.func_74763_f("Pos"));
    }

    private static void ramp(VehicleStructure outer, VehicleWorld view, VehicleStructure.Cell controller, List<Need> needs, int depth)
    {
        NBTTagCompound data = controller.tileData();
        // Both lists hold compounds (type 10). With no sources, the ramp adds no cost.
        NBTTagList sources = data.func_150295_c("Sources", 10);
        NBTTagList tiles = data.func_150295_c("RampSourceTiles", 10);

        if (sources.func_74745_c() == 0) return;

        IBlockState original = RetiredCockpitGlass.readState(data.func_74775_l("Original"));
        Map<BlockPos, NBTTagCompound> saved = new HashMap<BlockPos, NBTTagCompound>();

        // Maps each saved tile to its position. If two entries share a position, the later one
        // wins.
        for (int i = 0; i < tiles.func_74745_c(); i++) saved.put(position(tiles.func_150305_b(i)), tiles.func_150305_b(i).func_74775_l("Tile"));

        for (int i = 0; i < sources.func_74745_c(); i++)
        {
            BlockPos at = position(sources.func_150305_b(i));
            // A source whose cell is still present with the original state is already priced by
            // the outer loop. The comparison checks that it is the same state object.
            VehicleStructure.Cell live = outer.at(at);

            if (live == null || live.state != original)
            {
                NBTTagCompound tile = saved.get(at);
                // Builds a one-cell structure at the origin holding the original state. The saved
                // tile data is shifted by the origin minus the source position; for example, a
                // source at (2,1,0) is shifted by (-2,-1,0).
                VehicleStructure nested = VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(BlockPos.field_177992_a, original, tile == null ? null : VehicleTileData.translated(tile, BlockPos.field_177992_a.func_177973_b(at)))));
                VehicleWorld local = new VehicleWorld(view.parent, nested);
                MovingBlockSupport.validateCopy(nested, local);
                // The nested cost shares the outer depth budget, so deep ramp chains also hit the
                // eight-structure limit.
                collect(nested, local, needs, depth + 1);
            }
        }
    }
}
