/*
 * Runs one builder's synthesis job. It takes one ingredient from input slot 0, gathers energy as
 * work until the recipe's cost is met, then puts the result in output slot 1 and pushes it to
 * neighbouring inventories. In digitizing mode it instead writes the single block held in slot 0
 * onto the owner's chip. Energy offered through receiveEnergy goes to accept, which feeds the job
 * before the batteries, while tick draws battery energy; both paths call start and finish. State
 * is saved under a "Synthesis" compound, and data that fails checks on read is kept verbatim in
 * failedData, which stops mode changes, item transfer and new jobs.
 */
package com.evmevel.machines;

import com.evmevel.copier.CopyMaterials;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.persistence.RenamedBlocks;
import com.evmevel.programmer.CatalogChipData;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.tiles.TileEntityConstructor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/**
 * One instance per owner tile; the owner supplies the world, the chip in its slot 0, the batteries
 * and the change notifications.
 */
public final class SynthesisRuntime {
    /**
     * result() clamps a design index into this array and appends "_core" to build the core item
     * id.
     */
    public static final String[] DESIGNS = {"synthesis_tower", "assembly_press", "enclosed_gantry"};
    /**
     * REQUIRED_RF is the default work cost and the fixed cost of every digitize job; WorkCost is
     * only saved when a job's cost differs from it.
     */
    public static final int RF_PER_TICK = 20, REQUIRED_RF = 8000;

    private final TileEntityConstructor owner;
    /**
     * Recipe ids read from NBT, held until resolveSavedRecipes can turn them into indices; null
     * once resolved or when none was saved.
     */
    private String loadedSelected, loadedBuilding;
    /**
     * Set when a saved id is missing from the known list or saved data fails checks; while set,
     * start and outputFits refuse to run a recipe job.
     */
    private boolean unknownRecipe;
    /**
     * Block stack fixed at start for a digitized_block job, so that output() keeps returning the
     * same block if the chip changes mid-job.
     */
    private ItemStack productionTemplate = ItemStack.field_190927_a;
    /**
     * Holds the consumed ingredient only when it is matter carrying a tag, so drop can return that
     * exact stack; otherwise drop creates a plain ingredient.
     */
    private ItemStack ingredientEscrow = ItemStack.field_190927_a;
    private boolean digitizing;
    /**
     * digitizeBlock is the copy of slot 0 captured when a scan starts; cachedBlock is the block
     * read from the chip, refreshed by recipes().
     */
    private ItemStack digitizeBlock = ItemStack.field_190927_a, cachedBlock = ItemStack.field_190927_a;
    private ItemStack scanChip = ItemStack.field_190927_a;
    /**
     * Digest of the chip's NBT taken at scan start; it is saved while scanChip is not, and on read
     * the chip copy is restored only if the current chip hashes to the same bytes.
     */
    private byte[] digitizeChipHash = new byte[0];
    /**
     * Non-null means the saved compound could not be restored; write then emits it unchanged and
     * the runtime stays frozen.
     */
    private NBTTagCompound failedData;
    private ItemStack cachedChip = ItemStack.field_190927_a;
    private String cachedMachine = "";
    private List<String> cachedRecipes = Collections.emptyList();
    /**
     * selected and building are indices into known(); work counts energy put into the running job
     * and workCost is its target.
     */
    private int selected, building, work, workCost = REQUIRED_RF;
    /**
     * received and worked are per-tick totals reset by resetBudget when the world tick changes,
     * and both count against rate(); lastWorked is the tick of the last spend, nextExport the
     * earliest export tick, and exporting guards export against re-entry.
     */
    private boolean active; private long transferTick = Long.MIN_VALUE; private int received, worked; public boolean connected; private boolean working, exporting; private long lastWorked = Long.MIN_VALUE, nextExport;

    public boolean digitizing() { return digitizing; }

    /**
     * Switches mode only when nothing is in progress: installed, core is a synthesis core, no
     * active job, both slots empty and no failed data; the return value says whether it switched.
     */
    public boolean mode(boolean scan) {
        if (!installed() || !owner.synthesis() || active || !inventory.getStackInSlot(0).func_190926_b()
                || !inventory.getStackInSlot(1).func_190926_b() || failedData != null) return false;
        digitizing = scan; owner.synthesisChanged(); return true;
    }

    /**
     * Empty while frozen, the captured block during an active scan, and otherwise whatever sits in
     * slot 0.
     */
    public ItemStack scanningBlock() {
        return failedData != null ? ItemStack.field_190927_a
                : active ? digitizeBlock : inventory.getStackInSlot(0);
    }

    public boolean working() { return working; }
    /**
     * Sets the flag directly without synthesisChanged, unlike the private overload below.
     */
    public void visualWorking(boolean value) { working = value; }
    public boolean exporting() { return exporting; }

    /**
     * Notifies the owner only when the value actually changes, so repeated calls each tick do not
     * spam updates.
     */
    private void working(boolean value) {
        if (working != value) { working = value; owner.synthesisChanged(); }
    }

    /**
     * Records the world tick of any positive spend; tick keeps working true while lastWorked is
     * within one tick of now.
     */
    private void spent(int rf) {
        if (rf > 0) { lastWorked = owner.func_145831_w().func_82737_E(); working(true); }
    }
    public SynthesisRuntime(TileEntityConstructor owner) { this.owner = owner; }

    /**
     * Resolves the item "evmevel:" plus the catalog's input name for the given machine.
     */
    public static Item ingredient(String machine) {
        return Item.field_150901_e.func_82594_a(new ResourceLocation("evmevel:" + BuilderRecipeCatalog.input(machine)));
    }

    public static boolean matter(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() == ingredient("synthesis_tower");
    }

    /**
     * Out-of-range designs are clamped, for example 5 becomes 2 giving
     * evmevel:enclosed_gantry_core, and -1 becomes 0 giving evmevel:synthesis_tower_core.
     */
    public static ItemStack result(int design) {
        return new ItemStack(Item.field_150901_e.func_82594_a(new ResourceLocation("evmevel:" + DESIGNS[Math.max(0, Math.min(2, design))] + "_core")));
    }

    /**
     * Falls back to synthesis_tower while the owner has no core.
     */
    public String machine() { return owner.core() == null ? "synthesis_tower" : owner.core().design; }
    public List<String> recipes() {
        String machine = machine();
        ItemStack chip = owner.func_70301_a(0);
        // Rebuilds the cache when the machine changes or the chip no longer equals the stored
        // copy; a copy is stored so that changes to the slot's own stack are detected.
        if (!machine.equals(cachedMachine) || !ItemStack.func_77989_b(chip, cachedChip)) {
            cachedMachine = machine;
            cachedChip = chip.func_77946_l();
            cachedBlock = BlockRecipeData.read(chip);
            cachedRecipes = BuilderRecipeCatalog.available(machine, CatalogChipData.designs(chip, machine));
        }
        return cachedRecipes;
    }

    // Maps recipe ids restored from NBT back to indices once the core is known.
    private void resolveSavedRecipes() {
        // Needs the core because known() depends on machine(); without it the saved ids stay
        // pending.
        if (owner.core() == null) return;
        List<String> ids = known();
        if (loadedSelected != null && !loadedSelected.isEmpty()) {
            int i = ids.indexOf(loadedSelected);
            // On a miss the method returns early, so the building id is not resolved in that call,
            // and unknownRecipe stays set.
            if (i < 0) { unknownRecipe = true; return; }
            selected = i; loadedSelected = null;
        }
        if (loadedBuilding != null && !loadedBuilding.isEmpty()) {
            int i = ids.indexOf(loadedBuilding);
            if (i < 0) { unknownRecipe = true; return; }
            building = i; loadedBuilding = null;
        }
    }
    /**
     * Digitizing accepts any eligible block; assembly_press accepts only its own ingredient item;
     * other machines accept programmable feedstock.
     */
    public boolean input(ItemStack stack) {
        if (digitizing) return BlockRecipeData.eligible(stack);
        return "assembly_press".equals(machine()) ? stack.func_77973_b() == ingredient(machine())
                : CopyMaterials.programmableFeedstock(stack);
    }
    private List<String> known() { return BuilderRecipeCatalog.known(machine()); }
    /**
     * An out-of-range index falls back to the first id, and an empty list yields an empty id.
     */
    public String recipe(int index) { List<String> all = known(); return all.isEmpty() ? "" : all.get(index >= 0 && index < all.size() ? index : 0); }
    public int index(String id) { return known().indexOf(id); }

    /**
     * Other ids name the output item directly; digitized_block yields the job's template while
     * that job is running, else the block currently on the chip.
     */
    public ItemStack output(int index) {
        if (index < 0 || index >= known().size()) return ItemStack.field_190927_a;
        String id = recipe(index);
        if ("digitized_block".equals(id)) {
            if (active && !digitizing && index == building && !productionTemplate.func_190926_b()) return productionTemplate.func_77946_l();
            recipes(); return cachedBlock.func_77946_l(); }
        return new ItemStack(Item.field_150901_e.func_82594_a(new ResourceLocation("evmevel:" + id)));
    }

    /**
     * A selection is allowed only if it is in range, enabled by the chip through recipes(), and
     * has a non-empty output.
     */
    private boolean permitted() {
        return selected >= 0 && selected < known().size() && recipes().contains(recipe(selected))
                && !output(selected).func_190926_b();
    }

    public int selected() { resolveSavedRecipes(); return selected; }
    /**
     * While idle with an empty output slot, the selection is shown as what would be built next.
     */
    public int building() { resolveSavedRecipes(); return !active && inventory.getStackInSlot(1).func_190926_b() ? selected : building; }
    public boolean active() { return active; }
    /**
     * For example, 2000 work of an 8000 cost gives 0.25; an idle machine with output still waiting
     * reports 1.
     */
    public float progress() { return active ? (float) work / workCost : inventory.getStackInSlot(1).func_190926_b() ? 0F : 1F; }

    public void select(int design) {
        resolveSavedRecipes();
        // Ignores out-of-range designs, designs the chip does not enable, and reselection of the
        // current design, so the owner is notified only on a real change.
        if (design < 0 || design >= known().size() || !recipes().contains(recipe(design)) || selected == design) return;
        selected = design; loadedSelected = null; owner.synthesisChanged();
    }

    private boolean outputFits() {
        if (digitizing) {
            // A scan stays valid only while slot 0 still equals the captured block and the chip
            // still equals the one seen at start; any swap fails here and tick cancels the scan.
            return active && BlockRecipeData.canDigitizeChip(owner.func_70301_a(0))
                    && !digitizeBlock.func_190926_b()
                    && ItemStack.func_77989_b(digitizeBlock, inventory.getStackInSlot(0))
                    && ItemStack.func_77989_b(scanChip, owner.func_70301_a(0));
        }
        if (unknownRecipe || building < 0 || building >= known().size()) return false;
        // An active digitized_block job without a template takes one from the chip, for instance
        // after a load that saved none, and cannot finish while the chip holds no block.
        if (active && "digitized_block".equals(recipe(building)) && productionTemplate.func_190926_b()) {
            recipes();
            if (cachedBlock.func_190926_b()) return false;
            productionTemplate = cachedBlock.func_77946_l();
            owner.synthesisChanged();
        }
        ItemStack output = inventory.getStackInSlot(1), result = output(building);
        // Output fits into an empty slot, or onto a stack of the same item and tag that is still
        // below its maximum size.
        return !result.func_190926_b() && (output.func_190926_b()
                || ItemStack.func_179545_c(output, result) && ItemStack.func_77970_a(output, result) && output.func_190916_E() < output.func_77976_d());
    }

    private void start() {
        // Frozen data blocks every start.
        if (failedData != null) return;
        if (digitizing) {
            // A scan needs exactly one eligible block and a chip that can be digitized; the block
            // is not consumed here, only copied, and is taken from the slot when the scan
            // finishes.
            if (owner.synthesisEnabled() && !active && inventory.getStackInSlot(1).func_190926_b()
                    && inventory.getStackInSlot(0).func_190916_E() == 1
                    && BlockRecipeData.eligible(inventory.getStackInSlot(0))
                    && BlockRecipeData.canDigitizeChip(owner.func_70301_a(0))) {
                digitizeBlock = inventory.getStackInSlot(0).func_77946_l();
                digitizeChipHash = chipHash(owner.func_70301_a(0));
                scanChip = owner.func_70301_a(0).func_77946_l();
                active = true; work = 0; workCost = REQUIRED_RF; lastWorked = Long.MIN_VALUE;
                owner.synthesisChanged();
            }
            return;
        }
        resolveSavedRecipes();
        if (!unknownRecipe && owner.synthesisEnabled() && !active && inventory.getStackInSlot(1).func_190926_b() && input(inventory.getStackInSlot(0)) && permitted()) {
            // The cost is fixed at start, so later selection changes do not alter a running job.
            building = selected; loadedBuilding = null; workCost = selectedCost();
            productionTemplate = "digitized_block".equals(recipe(building)) ? cachedBlock.func_77946_l() : ItemStack.field_190927_a;
            // Exactly one ingredient is consumed up front; the energy that follows pays for it.
            ItemStack consumed = inventory.extractItem(0, 1, false);
            ingredientEscrow = matter(consumed) && consumed.func_77942_o() ? consumed : ItemStack.field_190927_a;
            active = true; work = 0; lastWorked = Long.MIN_VALUE; owner.synthesisChanged();
        }
    }

    /**
     * For digitized_block, the cost is looked up by the block on the chip rather than the recipe
     * id, and it falls back to the recipe id when the chip holds no block.
     */
    public int selectedCost() {
        if (digitizing) return REQUIRED_RF;
        String design = recipe(selected());
        if ("digitized_block".equals(design)) {
            recipes();
            ResourceLocation block = cachedBlock.func_190926_b() ? null : cachedBlock.func_77973_b().getRegistryName();
            // Costs are keyed by path for evmevel blocks and by full id for others, such as
            // "minecraft:stone".
            if (block != null) design = "evmevel".equals(block.func_110624_b()) ? block.func_110623_a() : block.toString();
        }
        return SynthesisRecipePolicy.requiredRf(machine(), design);
    }
    private int rate() { return SynthesisRecipePolicy.rfPerTick(machine()); }

    /**
     * Clears the per-tick totals once per world tick; a second call in the same tick keeps the
     * totals so accept and tick share one limit.
     */
    private void resetBudget() {
        long tick = owner.func_145831_w().func_82737_E();
        if (tick != transferTick) { transferTick = tick; received = 0; worked = 0; }
    }

    /**
     * Runs only on the server, in a loaded chunk, while this owner is still the tile at its
     * position, the structure is formed and the position is not locked.
     */
    private boolean installed() {
        return owner.func_145831_w() != null && !owner.func_145831_w().field_72995_K
                && owner.func_145831_w().func_175667_e(owner.func_174877_v())
                && owner.func_145831_w().func_175625_s(owner.func_174877_v()) == owner
                && owner.formed() && !ArmTransactions.locked(owner.func_145831_w(), owner.func_174877_v());
    }

    // Energy goes to the running recipe first; whatever is left charges the batteries.
    private int accept(int amount, boolean simulate) {
        if (!installed() || !owner.builder()) return 0;
        // For example, with a rate of 100, 60 already received this tick and 80 offered, the
        // budget is 40.
        resetBudget(); int budget = Math.max(0, Math.min(amount, rate() - received));
        // Only a real transfer may start a job, so a simulated offer leaves state untouched.
        if (!simulate) start();
        boolean canStart = owner.synthesisEnabled() && !active && inventory.getStackInSlot(1).func_190926_b()
                && input(inventory.getStackInSlot(0)) && (digitizing
                ? BlockRecipeData.canDigitizeChip(owner.func_70301_a(0))
                : permitted());
        // A real transfer feeds only an active job whose output fits; a simulation also reports
        // what a startable job could take, using selectedCost. With a budget of 40, 100 of rate
        // left and 30 work remaining, caps is 30 and 10 goes on to the batteries.
        int caps = owner.synthesisEnabled() && active && outputFits() || simulate && canStart
                ? Math.min(Math.min(budget, rate() - worked), active ? workCost - work : selectedCost())
                : 0;
        // The battery amount is first simulated and then committed below, so the reported total
        // matches what was stored.
        int leftover = budget - caps, battery = owner.receiveBatteryEnergy(leftover, true);
        if (!simulate) {
            received += caps + battery; worked += caps; work += caps; spent(caps);
            owner.receiveBatteryEnergy(battery, false);
            if (caps + battery > 0) owner.synthesisChanged();
            // Each real transfer may complete the job at once, without waiting for the next tick.
            finish();
        }
        return caps + battery;
    }

    private void finish() {
        // Completes only when work has reached the cost and the output still fits.
        if (!active || work < workCost || !outputFits()) return;
        if (digitizing) {
            // The block is written into a copy of the chip and the copy is set back into owner
            // slot 0.
            ItemStack written = owner.func_70301_a(0).func_77946_l(); BlockRecipeData.write(written, digitizeBlock);
            ItemStack input = inventory.extractItem(0, 1, false); owner.func_70299_a(0, written);
            // If the owner slot does not then hold the written chip, the removed block goes back
            // to slot 0 and the scan stays active, so finish is tried again later.
            if (!ItemStack.func_77989_b(written, owner.func_70301_a(0))) { inventory.setStackInSlot(0, input); return; }
            active = false; work = 0; digitizeBlock = ItemStack.field_190927_a;
            scanChip = ItemStack.field_190927_a; digitizeChipHash = new byte[0]; working(false); owner.synthesisChanged();
            return;
        }
        ItemStack out = inventory.getStackInSlot(1);
        // An empty slot gets a fresh result, while an existing stack grows by one; outputFits has
        // already checked the stack size.
        if (out.func_190926_b()) inventory.setStackInSlot(1, output(building));
        else { out.func_190917_f(1); inventory.setStackInSlot(1, out); }
        active = false; work = 0; productionTemplate = ingredientEscrow = ItemStack.field_190927_a;
        // Resetting nextExport lets the new result be pushed out on the next tick.
        working(false); nextExport = 0; owner.synthesisChanged();
    }

    /**
     * Each tick cancels a scan whose block or chip changed, exports, tries to start, then draws
     * battery energy within the same per-tick budget that accept uses.
     */
    public void tick() {
        if (!installed()) { working(false); return; }
        if (digitizing && active && !outputFits()) {
            active = false;
            work = 0;
            digitizeBlock = ItemStack.field_190927_a;
            scanChip = ItemStack.field_190927_a;
            digitizeChipHash = new byte[0];
            working(false);
            owner.synthesisChanged();
        }
        export(); start(); resetBudget();
        if (owner.synthesisEnabled() && active && outputFits()) {
            // The draw is limited by both the rate left this tick and the work left in the job.
            int increment = owner.extractBatteryEnergy(Math.min(rate() - worked, workCost - work), false);
            if (increment > 0) { worked += increment; work += increment; spent(increment);
                owner.synthesisChanged(); finish(); }
        }
        // For example, lastWorked equal to the previous tick still counts, so the flag does not
        // flicker between transfers.
        working(active && owner.synthesisEnabled() && lastWorked >= owner.func_145831_w().func_82737_E() - 1);
        // Connections are refreshed every fifth world tick.
        if (owner.func_145831_w().func_82737_E() % 5 == 0) owner.refreshSynthesisConnections();
    }

    private void export() {
        if (digitizing) return;
        long now = owner.func_145831_w().func_82737_E();
        // Pushes out at most every 8 ticks, or on the next tick after something moved; scans never
        // export.
        if (exporting || now < nextExport || !owner.synthesisReady() || inventory.getStackInSlot(1).func_190926_b()) return;
        // While the flag is set, slot 1 refuses extraction and export cannot re-enter itself
        // through a neighbour's callback.
        nextExport = now + 8; exporting = true;
        try {
            // Tries a side derived from the facing first and then down, stopping once the output
            // slot is empty or the machine is no longer installed.
            for (EnumFacing side : new EnumFacing[] { owner.facing().func_176735_f(), EnumFacing.DOWN }) {
                if (!installed() || inventory.getStackInSlot(1).func_190926_b()) break;
                BlockPos target = owner.synthesisItemPort().func_177972_a(side);
                if (!owner.func_145831_w().func_175667_e(target) || ArmTransactions.locked(owner.func_145831_w(), target))
                    continue;
                TileEntity tile = owner.func_145831_w().func_175625_s(target);
                if (tile == null) continue;
                IItemHandler handler = tile.getCapability(
                        CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side.func_176734_d());
                if (handler == null) continue;
                ItemStack before = inventory.getStackInSlot(1);
                ItemStack remainder = ItemHandlerHelper.insertItemStacked(
                        handler, before.func_77946_l(), false);
                inventory.setStackInSlot(1, remainder);
                // If anything moved, export is retried on the next tick rather than after 8.
                if (remainder.func_190916_E() != before.func_190916_E()) nextExport = now + 1;
            }
        } finally { exporting = false; }
    }

    public void write(NBTTagCompound tag) {
        if (failedData != null) {
            // Frozen data is written back unchanged so nothing from it is lost.
            tag.func_74782_a("Synthesis", failedData.func_74737_b());
            return;
        }
        NBTTagCompound data = new NBTTagCompound();
        if (digitizing) {
            data.func_74768_a("Mode", 1);
            if (active) {
                data.func_74782_a("DigitizeBlock",
                        digitizeBlock.func_77955_b(new NBTTagCompound()));
                data.func_74773_a("DigitizeChipHash", digitizeChipHash);
            }
        }
        if (active && !ingredientEscrow.func_190926_b())
            data.func_74782_a("Ingredient", ingredientEscrow.func_77955_b(new NBTTagCompound()));
        if (active && !productionTemplate.func_190926_b())
            data.func_74782_a("ProductionTemplate", productionTemplate.func_77955_b(new NBTTagCompound()));
        data.func_74782_a("Inventory", inventory.serializeNBT());
        data.func_74768_a("Selected", selected);
        // A saved id that has not been resolved yet is written back as read, so it survives a save
        // made before the core is known.
        data.func_74778_a("SelectedRecipe", loadedSelected == null ? recipe(selected) : loadedSelected);
        data.func_74768_a("Building", building);
        data.func_74778_a("BuildingRecipe", loadedBuilding == null ? recipe(building) : loadedBuilding);
        data.func_74768_a("Work", work);
        if (active && workCost != REQUIRED_RF) data.func_74768_a("WorkCost", workCost);
        data.func_74757_a("Active", active);
        data.func_74757_a("Connected", connected);
        tag.func_74782_a("Synthesis", data);
    }

    public void read(NBTTagCompound tag) {
        // Transient flags are reset so a loaded machine starts idle for display and export.
        working = false; lastWorked = Long.MIN_VALUE; nextExport = 0;
        NBTTagCompound data = tag.func_74775_l("Synthesis"); failedData = null;
        digitizing = data.func_74762_e("Mode") == 1;
        digitizeBlock = data.func_150297_b("DigitizeBlock", 10)
                ? new ItemStack(data.func_74775_l("DigitizeBlock")) : ItemStack.field_190927_a;
        digitizeChipHash = data.func_74770_j("DigitizeChipHash");
        // Forces the size to 6 so the handler keeps its six slots whatever size was saved.
        NBTTagCompound items = data.func_74775_l("Inventory").func_74737_b(); items.func_74768_a("Size", 6); inventory.deserializeNBT(items);
        // Indices are clamped to 0..255; the saved recipe ids take precedence once resolved.
        selected = Math.max(0, Math.min(255, data.func_74762_e("Selected"))); building = Math.max(0, Math.min(255, data.func_74762_e("Building")));
        // A saved cost is honoured only for recipe jobs and only if positive; scans always use
        // REQUIRED_RF.
        workCost = !digitizing && data.func_74762_e("WorkCost") > 0 ? data.func_74762_e("WorkCost") : REQUIRED_RF;
        // Work is clamped into 0..workCost, so saved progress never exceeds the target.
        work = Math.max(0, Math.min(workCost, data.func_74762_e("Work")));
        active = data.func_74767_n("Active"); connected = data.func_74767_n("Connected");
        loadedSelected = data.func_150297_b("SelectedRecipe", 8)
                ? BuilderRecipeCatalog.canonical(data.func_74779_i("SelectedRecipe")) : null;
        loadedBuilding = data.func_150297_b("BuildingRecipe", 8)
                ? BuilderRecipeCatalog.canonical(data.func_74779_i("BuildingRecipe")) : null;
        unknownRecipe = false;
        // Clearing the cached machine forces recipes() to rebuild on next use.
        cachedMachine = "";
        // Data that cannot be restored safely is kept verbatim and the machine is frozen.
        ItemStack input = inventory.getStackInSlot(0);
        // A scan whose input is no longer an eligible block cannot be resumed, so the data is
        // frozen.
        if (digitizing && !input.func_190926_b() && !BlockRecipeData.eligible(input)) {
            failedData = data.func_74737_b();
            active = false;
            unknownRecipe = true;
        }
        productionTemplate = ingredientEscrow = ItemStack.field_190927_a;
        if (data.func_74764_b("Ingredient")) {
            // An escrowed ingredient is accepted only for an active recipe job with a count of one
            // and valid feedstock; anything else freezes the data.
            ItemStack saved = new ItemStack(RenamedBlocks.itemData(data.func_74775_l("Ingredient")));
            if (active && !digitizing && saved.func_190916_E() == 1
                    && CopyMaterials.programmableFeedstock(saved)) {
                ingredientEscrow = saved;
            } else {
                failedData = data.func_74737_b();
                active = false;
                unknownRecipe = true;
            }
        }
        if (active && !digitizing && "digitized_block".equals(loadedBuilding)) {
            // A missing saved template is taken from the chip, but a saved one must be a single
            // eligible block.
            productionTemplate = data.func_74764_b("ProductionTemplate")
                    ? new ItemStack(data.func_74775_l("ProductionTemplate"))
                    : BlockRecipeData.read(owner.func_70301_a(0));
            if (data.func_74764_b("ProductionTemplate") && (productionTemplate.func_190916_E() != 1
                    || !BlockRecipeData.eligible(productionTemplate))) {
                failedData = data.func_74737_b();
                active = false;
                unknownRecipe = true;
            }
        }
        // The chip copy is restored only if the current chip hashes to the saved digest; otherwise
        // outputFits fails and tick cancels the scan.
        scanChip = digitizing && active && Arrays.equals(
                digitizeChipHash, chipHash(owner.func_70301_a(0)))
                ? owner.func_70301_a(0).func_77946_l() : ItemStack.field_190927_a;
        // Freezes on a Mode tag that is not an int or lies outside 0..1, or on an active scan with
        // an ineligible block or a digest that is not 32 bytes long, the SHA-256 length.
        if (data.func_74764_b("Mode") && (!data.func_150297_b("Mode", 3)
                || data.func_74762_e("Mode") < 0 || data.func_74762_e("Mode") > 1)
                || digitizing && active && (!BlockRecipeData.eligible(digitizeBlock)
                || digitizeChipHash.length != 32)) {
            failedData = data.func_74737_b();
            active = false;
            unknownRecipe = true;
        }
    }

    /**
     * Spills all six slots at the owner's centre and empties them.
     */
    public void drop() {
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.func_190926_b()) InventoryHelper.func_180173_a(owner.func_145831_w(),
                    owner.func_174877_v().func_177958_n() + 0.5, owner.func_174877_v().func_177956_o() + 0.5,
                    owner.func_174877_v().func_177952_p() + 0.5, stack);
            inventory.setStackInSlot(i, ItemStack.field_190927_a);
        }
        // An active recipe job also returns its consumed ingredient, or a plain one when nothing
        // was escrowed.
        if (active && !digitizing) InventoryHelper.func_180173_a(owner.func_145831_w(),
                owner.func_174877_v().func_177958_n() + 0.5, owner.func_174877_v().func_177956_o() + 0.5,
                owner.func_174877_v().func_177952_p() + 0.5,
                ingredientEscrow.func_190926_b() ? new ItemStack(ingredient(machine())) : ingredientEscrow);
        ingredientEscrow = ItemStack.field_190927_a; active = false; work = 0;
        digitizeBlock = ItemStack.field_190927_a; scanChip = ItemStack.field_190927_a;
        digitizeChipHash = new byte[0]; working(false);
        // The frozen copy is updated to an empty, inactive inventory so that saving after the drop
        // does not restore the spilled items.
        if (failedData != null) {
            failedData = failedData.func_74737_b(); failedData.func_74782_a("Inventory", inventory.serializeNBT());
            failedData.func_74757_a("Active", false); failedData.func_74768_a("Work", 0);
        }
    }

    /**
     * Non-chips yield an empty digest, which never matches a real 32-byte digest.
     */
    private static byte[] chipHash(ItemStack stack) {
        if (!ChipJournal.isChip(stack)) return new byte[0];
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            fingerprint(stack.func_77955_b(new NBTTagCompound()), digest);
            return digest.digest();
        } catch (NoSuchAlgorithmException invalid) {
            throw new IllegalStateException(invalid);
        }
    }

    // Feeds NBT into the digest with sorted keys so equal data always hashes the same.
    private static void fingerprint(NBTBase value, MessageDigest digest) {
        // The tag type id comes first, so tags of different types with the same text hash
        // differently.
        digest.update(value.func_74732_a());
        if (value instanceof NBTTagCompound) {
            NBTTagCompound compound = (NBTTagCompound) value;
            List<String> keys = new ArrayList<>(compound.func_150296_c());
            Collections.sort(keys);
            for (String key : keys) {
                hashText(key, digest);
                fingerprint(compound.func_74781_a(key), digest);
            }
            // A terminator marks the end of each compound, so nested and sibling keys cannot be
            // confused.
            digest.update((byte) 0);
        } else if (value instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) value;
            // The element count is hashed before the elements, separating lists of different
            // lengths.
            hashText(Integer.toString(list.func_74745_c()), digest);
            for (int index = 0; index < list.func_74745_c(); index++)
                fingerprint(list.func_179238_g(index), digest);
        } else if (value instanceof NBTTagByteArray) {
            byte[] bytes = ((NBTTagByteArray) value).func_150292_c();
            hashText(Integer.toString(bytes.length), digest);
            digest.update(bytes);
        } else hashText(value.toString(), digest);
    }

    // Length-prefixed so adjacent strings cannot run into each other.
    private static void hashText(String value, MessageDigest digest) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length is written as four big-endian bytes; "ab" is hashed as 0, 0, 0, 2 followed by
        // its two bytes.
        digest.update((byte) (bytes.length >>> 24)); digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8)); digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    /**
     * A one-slot view for automation: the input view only inserts into slot 0 and the output view
     * only extracts from slot 1, and both refuse while not installed.
     */
    public IItemHandler port(boolean input) {
        return new IItemHandler() {
            public int getSlots() { return 1; }
            public ItemStack getStackInSlot(int slot) {
                if (slot != 0) return ItemStack.field_190927_a;
                return inventory.getStackInSlot(input ? 0 : 1);
            }
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return slot == 0 && input && installed() ? inventory.insertItem(0, stack, simulate) : stack;
            }
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return slot == 0 && !input && installed() ? inventory.extractItem(1, amount, simulate) : ItemStack.field_190927_a;
            }
            public int getSlotLimit(int slot) { return 64; }
        };
    }

    /**
     * Slot 0 is the input, slot 1 the output, and slots 2 to 5 hold battery modules; slot 1
     * accepts no insertion through this handler, and frozen data rejects all.
     */
    public final ItemStackHandler inventory = new ItemStackHandler(6) {
        public boolean isItemValid(int slot, ItemStack stack) { return failedData == null && ((slot == 0 ? input(stack)
                : slot >= 2 && ModuleBatteryData.valid(stack))); }
        // Slot 0 holds a single block while digitizing, and each battery slot holds one module.
        public int getSlotLimit(int slot) { return slot < 2 && (slot != 0 || !digitizing) ? 64 : 1; }
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return isItemValid(slot, stack) ? super.insertItem(slot, stack, simulate) : stack;
        }
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Frozen data and an export in progress both block extraction, the latter only for the
            // output slot.
            return failedData == null && (slot != 1 || !exporting)
                    ? super.extractItem(slot, amount, simulate) : ItemStack.field_190927_a;
        }
        protected void onContentsChanged(int slot) { owner.synthesisSlotChanged(slot); }
    };

    /**
     * Accepts energy through accept and never gives any back; stored energy counts job work plus
     * battery charge, and capacity is the job's cost, or the selected cost while idle, plus
     * battery capacity.
     */
    public final IEnergyStorage energy = new IEnergyStorage() {
        public int receiveEnergy(int max, boolean simulate) { return accept(Math.max(0, max), simulate); }
        public int extractEnergy(int max, boolean simulate) { return 0; }
        public int getEnergyStored() { return work + owner.batteryEnergy(); }
        public int getMaxEnergyStored() { return (active ? workCost : selectedCost()) + owner.batteryCapacity(); }
        public boolean canExtract() { return false; }
        public boolean canReceive() { return true; }
    };
}
