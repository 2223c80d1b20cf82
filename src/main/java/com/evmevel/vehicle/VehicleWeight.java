/*
 * Estimates a vehicle's weight in small time-boxed slices. Each call to step reads the structure's
 * cells in order and adds a per-block-state amount derived from keywords in the block's name and
 * its shape. The cell's stored items, fluids, gas and carried payload structures are pushed onto a
 * FIFO task queue, which is drained once every cell has been read. All steps share one running
 * total, memo caches and identity sets that stop a shared inventory, tank or fluid handler from
 * being counted twice. A caller must repeat step until it returns true before calling result.
 * Failures, caps and non-finite amounts set the incomplete flag instead of stopping the estimate.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.BlockCarpet;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockFence;
import net.minecraft.block.BlockPane;
import net.minecraft.block.BlockPressurePlate;
import net.minecraft.block.BlockRailBase;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockSnow;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.BlockTorch;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/** Incremental weight estimate of a vehicle's blocks and their stored items and fluids. */
public final class VehicleWeight {
    public static final int VERSION = 1;
    /**
     * MAX_DEPTH bounds how deeply items inside items and payloads inside payloads are followed.
     * MAX_WORK caps both the queue length and the number of queued tasks run. MAX_SLOTS caps the
     * slots or tanks read from any one inventory or handler.
     */
    private static final int MAX_DEPTH = 8, MAX_WORK = 262_144, MAX_SLOTS = 8192;
    private static final Pattern CAMEL = Pattern.compile("([a-z])([A-Z])");
    private static final Pattern SEPARATORS = Pattern.compile("[^a-z]+");

    /**
     * The incomplete flag is set when any contribution was dropped, capped, guessed or failed, so
     * the units are then only approximate.
     */
    public static final class Result { public final double units; public final boolean incomplete; Result(double units, boolean incomplete) { this.units = units; this.incomplete = incomplete; } }
    private interface Task { void run(); }
    private final VehicleStructure structure; private final VehicleWorld view;
    private final ArrayDeque<Task> pending = new ArrayDeque<>();
    /**
     * Keyed by state identity, so each distinct state is scored once per estimator.
     */
    private final Map<IBlockState, Double> blocks = new IdentityHashMap<>();
    /**
     * Keyed by item id in the high 32 bits and damage in the low 32 bits.
     */
    private final Map<Long, Double> items = new HashMap<>();
    /**
     * Identity sets let an inventory or fluid handler reached from several cells count only once.
     */
    private final Set<Object> inventories = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<String> sharedTanks = new HashSet<>();
    private final Set<Object> fluidHandlers = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * cell is the index of the next structure cell to read. work counts the queued tasks run so
     * far and is compared against MAX_WORK.
     */
    private final int depth; private int cell, work; private double units; private boolean incomplete, done;

    public VehicleWeight(VehicleStructure structure, VehicleWorld view) { this(structure, view, 0); }
    /**
     * Nested estimators for payload structures are built here at depth + 1.
     */
    private VehicleWeight(VehicleStructure structure, VehicleWorld view, int depth) { this.structure = structure; this.view = view; this.depth = depth; }

    /**
     * Each loop pass handles one cell or one queued task. Returns true once everything is done.
     * Returns false when the budget or deadline runs out, and the next call resumes at the same
     * place.
     */
    public boolean step(int budget, long deadline) {
        if (done) return true;
        for (int count = 0; count++ < budget; ) {
            if (cell < structure.cells.size()) {
                VehicleStructure.Cell next = structure.cells.get(cell++); TileEntity tile = view.func_175625_s(next.pos);
                try {
                    // A formed maxwell engine counts its dry mass and fuel in place of its block
                    // and contents. Its parts are skipped by maxwellReservation, so the engine is
                    // counted only once.
                    if (tile instanceof TileEntityConstructor && ((TileEntityConstructor)tile).maxwell() && ((TileEntityConstructor)tile).formed()) {
                        TileEntityConstructor engine = (TileEntityConstructor)tile; add(engine.maxwellDryMass()); fluid(engine.maxwellFuelContents(), 1.0D);
                    } else if (!maxwellReservation(tile)) { add(blocks.computeIfAbsent(next.state, VehicleWeight::blockUnits)); if (tile != null) contents(next, tile, depth); }
                } catch (RuntimeException | LinkageError | ReflectiveOperationException unavailable) { incomplete = true; VehicleCompatibility.warn(next.state.func_177230_c(), "weight estimate", unavailable); }
            } else if (pending.isEmpty()) { done = true; return true; }
            else if (++work > MAX_WORK) { pending.clear(); incomplete = true; done = true; return true; }
            else try { pending.removeFirst().run(); } catch (RuntimeException | LinkageError unavailable) { incomplete = true; VehicleCompatibility.warn(structure.cells.get(0).state.func_177230_c(), "stored-content weight estimate", unavailable); }
            // The clock is checked only every 32 passes, at count 32, 64 and so on, which keeps
            // nanoTime calls rare. A deadline already in the past still allows up to 31 passes.
            if ((count & 31) == 0 && System.nanoTime() >= deadline) return false;
        }
        // The budget was used up. If nothing is left to do, the next call returns true at once.
        return false;
    }
    /**
     * True for a constructor part whose owner is a formed maxwell engine. The engine's own cell
     * accounts for the part's weight.
     */
    private boolean maxwellReservation(TileEntity tile) {
        if (!(tile instanceof TileEntityConstructorPart)) return false;
        TileEntity owner = view.func_175625_s(((TileEntityConstructorPart)tile).owner()); return owner instanceof TileEntityConstructor && ((TileEntityConstructor)owner).maxwell() && ((TileEntityConstructor)owner).formed();
    }
    public Result result() { if (!done) throw new IllegalStateException("Weight estimate pending"); return new Result(units, incomplete); }
    /**
     * A full queue drops the task rather than growing further.
     */
    private void queue(Task task) { if (pending.size() < MAX_WORK) pending.addLast(task); else incomplete = true; }
    /**
     * Amounts that are NaN, infinite or negative are rejected, as is any amount that would push
     * the total to infinity. Each of these flags the estimate instead of adding.
     */
    private void add(double amount) { if (!Double.isFinite(amount) || amount < 0.0D || !Double.isFinite(units + amount)) incomplete = true; else units += amount; }
    /**
     * Example: "minecraft:oakPlanks" becomes "minecraft:oak_Planks", then "minecraft:oak_planks",
     * then "_minecraft_oak_planks_". The padding makes whole-word matching possible.
     */
    private static String words(String hint) { return "_" + SEPARATORS.matcher(CAMEL.matcher(hint).replaceAll("$1_$2").toLowerCase(Locale.ROOT)).replaceAll("_") + "_"; }
    /**
     * Matches whole words only. "_tinted_glass_" does not match "tin", and "_pickaxe_" does not
     * match "axe".
     */
    private static boolean has(String words, String... choices) { for (String choice : choices) if (words.contains("_" + choice + "_")) return true; return false; }
    /**
     * Returns a density factor. The first keyword group that matches wins, so a name holding both
     * "gold" and "iron" scores 7.5. When no keyword matches, it falls back to comparing the given
     * Material against fixed constants, and anything else scores 1.0.
     */
    private static double material(String hint, Material fallback) {
        String w = words(hint); double result;
        if (has(w, "gold", "golden", "uranium", "tungsten")) result = 7.5D;
        else if (has(w, "osmium", "iridium", "platinum")) result = 8.5D;
        else if (has(w, "lead")) result = 4.5D;
        else if (has(w, "silver")) result = 4.2D;
        else if (has(w, "copper", "bronze", "brass")) result = 3.5D;
        else if (has(w, "iron", "steel", "metal", "nickel", "invar", "tin", "zinc")) result = 3.0D;
        else if (has(w, "aluminum", "aluminium")) result = 1.1D;
        else if (has(w, "titanium")) result = 1.8D;
        else if (has(w, "wood", "wooden", "plank", "planks", "log", "oak", "spruce", "birch", "jungle", "acacia", "bamboo")) result = 0.25D;
        else if (has(w, "wool", "cloth", "fabric", "leather")) result = 0.08D;
        else if (has(w, "leaves", "leaf", "plant", "vine")) result = 0.03D;
        else if (has(w, "snow")) result = 0.10D;
        else if (has(w, "ice")) result = 0.37D;
        else if (has(w, "rubber", "plastic")) result = 0.4D;
        else if (has(w, "dirt", "earth", "sand", "gravel", "soil")) result = 0.6D;
        else if (has(w, "brick", "bricks", "clay")) result = 0.8D;
        else if (has(w, "diamond")) result = 1.4D;
        else if (has(w, "glass", "stone", "rock", "marble", "granite", "basalt", "quartz", "concrete", "obsidian", "emerald")) result = 1.0D;
        else if (fallback == Material.field_151573_f || fallback == Material.field_151574_g) result = 3.0D;
        else if (fallback == Material.field_151575_d) result = 0.25D;
        else if (fallback == Material.field_151580_n || fallback == Material.field_151593_r) result = 0.08D;
        else if (fallback == Material.field_151584_j || fallback == Material.field_151585_k || fallback == Material.field_151582_l) result = 0.03D;
        else if (fallback == Material.field_151578_c || fallback == Material.field_151577_b || fallback == Material.field_151595_p) result = 0.6D;
        else if (fallback == Material.field_151597_y || fallback == Material.field_151596_z) result = 0.1D;
        else if (fallback == Material.field_151588_w || fallback == Material.field_151598_x) result = 0.37D;
        else result = 1.0D;
        // Ore blocks keep only a fifth of the excess above 1.0. Iron ore gives 1 + 0.2 × 2.0 =
        // 1.4. Any material below 1.0 rises to 1.0.
        return has(w, "ore") ? Math.max(1.0D, 1.0D + 0.2D * (result - 1.0D)) : result;
    }
    private static double blockUnits(IBlockState state) {
        // Two materials weigh nothing at all.
        Block b = state.func_177230_c(); Material m = state.func_185904_a(); if (m == Material.field_151579_a || m == Material.field_151581_o) return 0.0D;
        String hint = b.getRegistryName() == null ? b.func_149739_a() : b.getRegistryName().toString();
        // Values of properties named variant, type or material are appended to the hint. A stone
        // block with a granite variant can therefore match "granite".
        for (IProperty<?> property : state.func_177227_a()) if (property.func_177701_a().equals("variant") || property.func_177701_a().equals("type") || property.func_177701_a().equals("material")) hint += "_" + state.func_177229_b(property);
        double fraction = 1.0D; String w = words(hint);
        // Shape fraction scales the density. A double slab counts 1.0 and a single slab 0.5. Snow
        // with 3 layers counts 3/8 = 0.375. Class checks come before name keywords, and the first
        // match wins.
        if (b instanceof BlockSlab) fraction = ((BlockSlab)b).func_176552_j() ? 1.0D : 0.5D; else if (b instanceof BlockStairs) fraction = 0.75D; else if (b instanceof BlockSnow) fraction = ((Integer)state.func_177229_b(BlockSnow.field_176315_a)).intValue() / 8.0D;
        else if (b instanceof BlockTrapDoor || b instanceof BlockDoor || has(w, "door", "trapdoor", "canopy")) fraction = 3.0D / 16.0D;
        else if (b instanceof BlockPane || b instanceof BlockFence || has(w, "bars", "bar", "fence")) fraction = 1.0D / 8.0D;
        else if (b instanceof BlockCarpet || b instanceof BlockPressurePlate || b instanceof BlockRailBase) fraction = 1.0D / 16.0D;
        else if (b instanceof BlockTorch || b instanceof BlockButton) fraction = 1.0D / 64.0D;
        else if (has(w, "slab")) fraction = has(w, "double") ? 1.0D : 0.5D; else if (has(w, "stairs", "stair")) fraction = 0.75D;
        else if (has(w, "wall", "panel", "screen", "viewscreen", "console", "tank", "chair", "seat")) fraction = 1.0D / 4.0D; else if (has(w, "chest", "wheel", "track", "gear", "ramp")) fraction = 0.5D; else if (has(w, "card", "chip", "slot", "switch", "slider", "dial")) fraction = 0.05D;
        // Oak stairs give 0.25 × 0.75 = 0.1875.
        return material(hint, m) * fraction;
    }
    private double itemUnits(ItemStack stack) {
        // Results are memoized per id and damage, so NBT differences between stacks never change
        // an item's unit weight.
        long key = (long)Item.func_150891_b(stack.func_77973_b()) << 32 | (long)stack.func_77960_j() & 0xffffffffL; Double known = items.get(key); if (known != null) return known;
        Item item = stack.func_77973_b(); String name = item.getRegistryName() == null ? item.func_77667_c(stack) : item.getRegistryName().toString() + "_" + item.func_77667_c(stack); String w = words(name); double result;
        // Block items reuse the block estimate. Bad metadata falls back to the default state and
        // flags the estimate.
        if (item instanceof ItemBlock) { Block block = ((ItemBlock)item).func_179223_d(); IBlockState state; try { state = block.func_176203_a(stack.func_77960_j()); } catch (RuntimeException badMeta) { state = block.func_176223_P(); incomplete = true; } result = blocks.computeIfAbsent(state, VehicleWeight::blockUnits); }
        else if (has(w, "helmet", "chestplate", "leggings", "boots")) result = material(name, Material.field_151573_f) * (has(w, "helmet") ? 5 : has(w, "chestplate") ? 8 : has(w, "leggings") ? 7 : 4) / 9.0D;
        else if (has(w, "pickaxe", "axe", "sword", "shovel", "hoe")) result = material(name, Material.field_151573_f) * (has(w, "pickaxe", "axe") ? 3 : has(w, "sword", "hoe") ? 2 : 1) / 9.0D + 0.01D;
        else if (has(w, "ingot", "gem", "diamond", "emerald", "dust")) result = material(name, Material.field_151576_e) / 9.0D;
        else if (has(w, "nugget")) result = material(name, Material.field_151576_e) / 81.0D;
        else if (has(w, "plate", "sheet")) result = material(name, Material.field_151573_f) / 18.0D;
        else if (has(w, "bucket")) result = 0.05D; else if (has(w, "chip")) result = 0.002D; else if (has(w, "card", "paper", "map")) result = 0.001D; else if (has(w, "stick")) result = 0.005D;
        else result = 0.01D * material(name, Material.field_151576_e); items.put(key, result); return result;
    }
    /**
     * A null identity skips the dedup check, which suits handlers that come from items. A slot
     * count outside 0 to MAX_SLOTS is clamped and flagged.
     */
    private void inventory(Object identity, final IntFunction<ItemStack> read, int slots, final double copies, final int depth) {
        if (identity != null && !inventories.add(identity)) return;
        if (slots < 0 || slots > MAX_SLOTS) { incomplete = true; slots = Math.max(0, Math.min(MAX_SLOTS, slots)); }
        // The task reads one slot per run, then re-queues itself at the back. Large inventories
        // therefore interleave with other work, and every slot counts toward MAX_WORK.
        final int size = slots; queue(new Task() { int slot; public void run() { if (slot >= size) return; ItemStack stack = read.apply(slot++); if (!stack.func_190926_b()) stack(stack, copies, depth); if (slot < size) queue(this); } });
    }
    private void stack(ItemStack stack, double copies, int depth) {
        // Copies multiply through nesting. Four containers each holding 64 of an item give the
        // inner stack a count of 4 × 64 = 256.
        if (stack.func_190926_b()) return; double count = copies * Math.max(0, stack.func_190916_E()); add(itemUnits(stack) * count);
        // Past MAX_DEPTH the stack's own weight still counts, but its contents are not opened.
        if (depth >= MAX_DEPTH) { incomplete = true; return; }
        IItemHandler inventory = stack.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null); NBTTagCompound block = stack.func_179543_a("BlockEntityTag");
        // A live item handler is preferred. The saved block-entity item list is used only when no
        // handler exists.
        if (inventory != null) inventory(null, inventory::getStackInSlot, inventory.getSlots(), count, depth + 1); else if (block != null) items(block.func_150295_c("Items", 10), count, depth + 1);
        IFluidHandlerItem fluid = stack.getCapability(CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY, null); if (fluid != null) fluids(fluid, count); else if (block != null) {
            // Only the first tank key present is read.
            for (String key : new String[] { "Tank", "Fluid", "cachedFluid" }) if (block.func_150297_b(key, 10)) { fluid(block.func_74775_l(key), count); break; }
            contained(block, count);
        }
    }
    /**
     * Reads one saved stack per task run. An empty list queues nothing.
     */
    private void items(final NBTTagList list, final double copies, final int depth) { if (list.func_74745_c() == 0) return; queue(new Task() { int index; public void run() { stack(new ItemStack(list.func_150305_b(index++)), copies, depth); if (index < list.func_74745_c()) queue(this); } }); }
    private void fluid(FluidStack fluid, double copies) {
        if (fluid == null || fluid.amount <= 0) return;
        // The density magnitude is floored at 1.
        double density = Math.max(1.0D, Math.abs((double)fluid.getFluid().getDensity(fluid)));
        // 0.4 per bucket at density 1000. Example: 2000 mB at density 3000 gives 0.4 × 2 × 3 =
        // 2.4.
        add(copies * 0.4D * fluid.amount / 1000.0D * density / 1000.0D);
    }
    private void fluid(NBTTagCompound data, double copies) {
        FluidStack fluid = FluidStack.loadFluidStackFromNBT(data);
        if (fluid != null) fluid(fluid, copies);
        else if (data.func_74762_e("Amount") > 0) {
            // An unresolvable fluid with a positive Amount is weighed as density 1000 and flagged.
            add(copies * 0.4D * data.func_74762_e("Amount") / 1000.0D); incomplete = true;
        }
    }
    private void fluids(IFluidHandler handler, double copies) {
        // Tanks beyond MAX_SLOTS are ignored and flagged.
        IFluidTankProperties[] tanks = handler.getTankProperties(); if (tanks.length > MAX_SLOTS) incomplete = true;
        for (int i = 0; i < Math.min(MAX_SLOTS, tanks.length); i++) fluid(tanks[i].getContents(), copies);
    }
    /**
     * Reads the saved Side0 and Side1 compounds only.
     */
    private void contained(NBTTagCompound tag, double copies) { NBTTagCompound data = tag.func_74775_l("ContainedFluids"); for (int side = 0; side < 2; side++) if (data.func_150297_b("Side" + side, 10)) fluid(data.func_74775_l("Side" + side), copies); }
    private void contents(VehicleStructure.Cell cell, TileEntity tile, int depth) throws ReflectiveOperationException {
        if (TransferNetworkCompat.onboard(tile)) {
            // These tiles are read from saved cell data rather than the live tile.
            NBTTagCompound data = cell.tileData(); fluid(data.func_74775_l("cacheFluid"), 1.0D); fluid(data.func_74775_l("buff"), 1.0D); NBTTagCompound thermal = data.func_74775_l("Fluid"); fluid(thermal, 1.0D); fluid(thermal.func_74775_l("ConnFluid"), 1.0D);
        } else if (MekanismTankCompat.tank(tile)) {
            // Tanks with the same cached ID share contents, so only the first cell counts them.
            // Without an ID the position is the key, and saved fluid flags the estimate because
            // sharing cannot be ruled out.
            NBTTagCompound data = cell.tileData(); String key = data.func_74779_i("cachedID"); if (key.isEmpty()) { key = cell.pos.toString(); incomplete |= data.func_150297_b("cachedFluid", 10); }
            if (sharedTanks.add("mekanism:" + key)) { fluid(data.func_74775_l("cachedFluid"), 1.0D); items(data.func_150295_c("Items", 10), 1.0D, depth); }
        } else {
            if (tile.getClass().getName().equals("mekanism.common.tile.TileEntityBin")) {
                // Read by reflection on the class name. A failure propagates to step, which flags
                // the cell.
                long count = ((Number)tile.getClass().getMethod("getItemCount").invoke(tile)).longValue(); ItemStack type = (ItemStack)tile.getClass().getField("itemType").get(tile);
                // stack multiplies by stack size, so dividing by it yields the stored count. A
                // count of 1000 with a 64-item type gives 1000/64 copies × 64 = 1000 items.
                if (count > 0L && !type.func_190926_b()) stack(type, count / Math.max(1.0D, type.func_190916_E()), depth);
            } else {
                List<ItemStack> foreign = VehicleForeignCompat.inventory(tile);
                // Each item is queued separately.
                if (foreign != null) for (ItemStack item : foreign) queue(() -> stack(item, 1.0D, depth));
                else if (tile instanceof IInventory) { IInventory inventory = (IInventory)tile; if (!inventory.func_191420_l()) inventory(inventory, inventory::func_70301_a, inventory.func_70302_i_(), 1.0D, depth); }
                else { IItemHandler handler = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null); if (handler == null) for (EnumFacing side : EnumFacing.values()) { handler = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side); if (handler != null) break; } if (handler != null) inventory(handler, handler::getStackInSlot, handler.getSlots(), 1.0D, depth); }
            }
            // The unsided capability is tried first, then each face. The first handler found is
            // used.
            if (tile instanceof TileEntityHexTank) fluid(((TileEntityHexTank)tile).tank.getFluid(), 1.0D); else { IFluidHandler handler = tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, null); if (handler == null) for (EnumFacing side : EnumFacing.values()) { handler = tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side); if (handler != null) break; } if (handler != null && fluidHandlers.add(handler)) fluids(handler, 1.0D); }
            if (tile.getClass().getName().equals("mekanism.common.tile.TileEntityGasTank")) {
                // Stored gas adds 0.0005 per 1000 units.
                Object tank = tile.getClass().getField("gasTank").get(tile); add(Math.max(0.0D, ((Number)tank.getClass().getMethod("getStored").invoke(tank)).doubleValue()) * 0.0005D / 1000.0D);
            }
        }
        ContainedFluids contained = WaterloggedParts.data(tile);
        if (contained != null) for (int side = 0; side < 2; side++) fluid(contained.get(side), 1.0D);
        // Queued token stacks are weighed at the tile's depth.
        if (tile instanceof TileEntityAnimatedScreenSelector) { ItemStack token = ((TileEntityAnimatedScreenSelector)tile).ownedChip(); if (!token.func_190926_b()) queue(() -> stack(token, 1.0D, depth)); }
        if (tile instanceof TileEntitySpaceDoor) for (int side = 0; side < 2; side++) { ItemStack token = ((TileEntitySpaceDoor)tile).keyReader(side).func_70301_a(0); if (!token.func_190926_b()) queue(() -> stack(token, 1.0D, depth)); }
        // Only unmaterialized payloads are estimated, since materialized ones presumably appear as
        // real cells. The payload is weighed at depth + 1 by its own estimator.
        if (tile instanceof GearTileEntity && ((GearTileEntity)tile).hasRetainedPayload()) {
            NBTTagCompound payload = cell.tileData().func_74775_l("ArmPayload");
            if (!payload.func_74767_n("Materialized")) {
                if (depth >= MAX_DEPTH) incomplete = true;
                else {
                    VehicleStructure nested = VehicleStructure.readDisplay(payload.func_74775_l("Blocks")); VehicleWorld nestedView = new VehicleWorld(view.parent, nested); final VehicleWeight estimate = new VehicleWeight(nested, nestedView, depth + 1);
                    // Each run gives the nested estimator 256 steps and about 1 ms, then re-queues
                    // itself until done. Every re-run counts toward this estimator's MAX_WORK.
                    queue(new Task() { public void run() { if (estimate.step(256, System.nanoTime() + 1_000_000L)) { Result result = estimate.result(); add(result.units); incomplete |= result.incomplete; } else queue(this); } });
                }
            }
        }
    }
    /**
     * Returns "not scanned" for non-finite or negative values. 1234.5 becomes "~1,234.5 units".
     * From one million upward, three significant digits in scientific form are used.
     */
    public static String label(double units) { if (!Double.isFinite(units) || units < 0.0D) return "not scanned"; return String.format(Locale.ROOT, units < 1_000_000.0D ? "~%,.1f units" : "~%.3g units", units); }
}
