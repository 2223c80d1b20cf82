/*
 * Drives one builder's job through selecting a design, starting a job, feeding it RF and finishing
 * it. A production job consumes one item from slot 0 and puts the product in slot 1, while a
 * digitize job writes the block in slot 0 into the chip in slot 3. RF reaches the job through
 * receiveEnergy on the energy field, which calls receive, and through tick, which draws from the
 * owner's battery. budget() keeps both paths inside one rate() allowance per game tick. export
 * pushes finished products to neighbours, save and read persist the job and throw on any snapshot
 * that fails validation, and restoreInventory reads the owner's slots to rebind a loaded digitize
 * job to its chip by a SHA-256 fingerprint.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.machines.SynthesisRecipePolicy;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.copier.NativeCopyMaterials;
import com.evmevel.neoforge.credentials.NativeChipTypes;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.transfer.NativeMatterMigration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class NativeSynthesisRuntime {
    /**
     * Work cost used for digitizing, for non-synthesis builders, and as the default persisted
     * cost; readScalars treats it as the minimum legal cost.
     */
    public static final int COST = 8000;
    public static final int RATE = 20;
    /**
     * Design index whose product comes from the template learned on the chip rather than from a
     * fixed blueprint.
     */
    public static final int DYNAMIC = 5;
    /**
     * Upper bound on a chip's serialized size, enforced both when admitting a chip and when
     * rebinding a saved digitize job.
     */
    private static final int MAX_CHIP_BYTES = 64 * 1024;

    private final NativeBuilderEntity owner;
    private int selected;
    private int building;
    private int work;
    /**
     * Per-game-tick counters reset by budget(): received counts all RF accepted by receive, worked
     * counts RF applied to the job from both receive and tick.
     */
    private int received;
    private int worked;
    private int mode;
    private int workCost = COST;
    private boolean active;
    private boolean connected;
    private boolean visual;
    /**
     * Long.MIN_VALUE makes the first budget() call always reset the counters.
     */
    private long last = Long.MIN_VALUE;
    private long lastWorked = Long.MIN_VALUE;
    private long nextExport;
    /**
     * Visual flags for rendering; working is also written directly by visualWorking without
     * marking the owner changed.
     */
    private boolean working;
    private boolean exporting;
    /**
     * Digitize job snapshots of the input block and chip, compared against the live slots by
     * fits() to detect swaps mid-job.
     */
    private ItemStack digitizeBlock = ItemStack.EMPTY;
    private ItemStack scanChip = ItemStack.EMPTY;
    private ItemStack productionTemplate = ItemStack.EMPTY;
    /**
     * Holds one copy of an input that carried component data, so a reload can return exactly that
     * item; plain inputs are refunded as the base ingredient instead.
     */
    private ItemStack ingredientEscrow = ItemStack.EMPTY;
    /**
     * SHA-256 fingerprint of the admitted chip's encoding, taken when the job starts and checked
     * again by restoreInventory after loading.
     */
    private byte[] chipHash = new byte[0];
    private ItemStack admissionChip = ItemStack.EMPTY;
    private byte[] admissionHash = new byte[0];
    private boolean admissionAllowed;
    /**
     * Set while finish() rewrites slots, so inventoryChanged does not cancel the job that is
     * completing.
     */
    private boolean completing;
    /**
     * Counts how many times a chip was serialized for admission; chipAdmitted only serializes when
     * the chip stack differs from its cache.
     */
    static long admissionSerializations;
    /**
     * Caches keyed on the exact chip or input stack, so template parsing and eligibility checks
     * rerun only when the stack changes.
     */
    private ItemStack cachedChip = ItemStack.EMPTY;
    private ItemStack cachedTemplate = ItemStack.EMPTY;
    private ItemStack cachedInput = ItemStack.EMPTY;
    private boolean inputEligible;
    private ItemStack catalogSource = ItemStack.EMPTY;
    private int catalogChoices;

    public final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return receive(amount, simulate);
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // Energy is never extracted from the builder.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return work + owner.batteryEnergy();
        }

        @Override
        public int getMaxEnergyStored() {
            // Capacity reports the cost of the running job, or of the selected design when idle,
            // plus the battery capacity.
            return (active ? workCost : selectedCost()) + owner.batteryCapacity();
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    NativeSynthesisRuntime(NativeBuilderEntity owner) {
        this.owner = owner;
        // Press builders start on design 1 for both the selection and the reported build.
        if (owner.press()) {
            building = 1;
            selected = 1;
        }
    }

    public int mode() {
        return mode;
    }

    public boolean digitizing() {
        return owner.synthesis() && mode == 1;
    }

    public boolean mode(int next) {
        // Modes are only 0 (production) and 1 (digitize), and switching is refused while a job
        // runs or either the input or output slot holds anything.
        if (next < 0 || next > 1 || !owner.synthesis() || active || !owner.owned(0).isEmpty()
                || !owner.owned(1).isEmpty()) {
            return false;
        }
        // Reselecting the current mode reports success without marking the owner changed.
        if (mode == next) {
            return true;
        }
        mode = next;
        owner.changed();
        return true;
    }

    public boolean working() {
        return working;
    }

    public void visualWorking(boolean value) {
        working = value;
    }

    public boolean exporting() {
        return exporting;
    }

    private void working(boolean value) {
        // Marks the owner changed only on a transition, so repeated calls each tick do not mark it
        // again.
        if (working != value) {
            working = value;
            owner.changed();
        }
    }

    private void spent(int rf) {
        if (rf > 0) {
            // lastWorked feeds the check at the end of tick that keeps the working flag on for one
            // tick after the last RF was spent.
            lastWorked = owner.getLevel().getGameTime();
            working(true);
        }
    }

    public int selected() {
        return selected;
    }

    public int building() {
        // While idle with an empty output the selection is shown; otherwise the design actually
        // being built or awaiting export.
        return !active && owner.owned(1).isEmpty() ? selected : building;
    }

    public float progress() {
        // For example, 4000 work against a cost of 8000 gives 0.5; an idle production builder with
        // a product waiting reports 1.
        return active ? work / (float) workCost : !digitizing() && !owner.owned(1).isEmpty() ? 1F : 0F;
    }

    public boolean active() {
        return active;
    }

    public boolean connected() {
        return connected;
    }

    void connection(boolean value) {
        connected = value;
    }

    public int selectedCost() {
        return digitizing() ? COST
                : designCost(selected, dynamic(selected) ? learnedTemplate() : ItemStack.EMPTY);
    }

    /**
     * A dynamic design is priced by the template block's path only when its id is in the
     * evmevel namespace; any other block uses "digitized_block".
     */
    private int designCost(int design, ItemStack template) {
        if (!owner.synthesis()) {
            return COST;
        }
        var blueprint = NativeBuilderProducts.towerBlueprint(design);
        if (dynamic(design)) {
            blueprint = "digitized_block";
            if (template.getItem() instanceof BlockItem item) {
                var id = BuiltInRegistries.BLOCK.getKey(item.getBlock());
                if (id.getNamespace().equals("evmevel")) {
                    blueprint = id.getPath();
                }
            }
        }
        // Cost is looked up per machine id and blueprint name, so the same blueprint may cost
        // differently on another machine.
        return SynthesisRecipePolicy.requiredRf(owner.design().id(), blueprint);
    }

    private int maxDesign() {
        // Synthesis designs span indices 0 to 11; other builders allow one index per part, clamped
        // to 0 when they have no parts.
        return owner.synthesis() ? 11
                : Math.max(0, NativeBuilderProducts.parts(owner.design().id()).size() - 1);
    }

    private int rate() {
        return SynthesisRecipePolicy.rfPerTick(owner.design().id());
    }

    private boolean dynamic(int index) {
        return owner.synthesis() && index == DYNAMIC;
    }

    private ItemStack learnedTemplate() {
        var chip = owner.owned(3);
        // The cached template is re-read from the chip only when the slot-3 stack stops matching
        // the stack it was read from.
        if (!ItemStack.matches(chip, cachedChip)) {
            cachedChip = NativeCredentialItems.ownedCopy(chip);
            cachedTemplate = NativeBlockRecipeData.read(chip);
        }
        return cachedTemplate;
    }

    public ItemStack dynamicTemplate() {
        // Returns a copy so callers cannot alter the cached template.
        return learnedTemplate().copy();
    }

    public boolean dynamicAvailable() {
        return !learnedTemplate().isEmpty();
    }

    public ItemStack previewTemplate() {
        // Priority: a finished dynamic product in the output, then the template committed by a
        // running job, then the selected design's learned template.
        if (!owner.owned(1).isEmpty() && dynamic(building)) {
            return owner.owned(1).copyWithCount(1);
        }
        if (active && !digitizing() && dynamic(building)) {
            return productionTemplate.copy();
        }
        return dynamic(selected) ? dynamicTemplate() : ItemStack.EMPTY;
    }

    public ItemStack previewInput() {
        if (!digitizing()) {
            return ItemStack.EMPTY;
        }
        // A running digitize job shows its snapshot; otherwise the live input slot is shown.
        var item = !digitizeBlock.isEmpty() ? digitizeBlock : owner.owned(0);
        return item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1);
    }

    public ItemStack product(int index) {
        // A dynamic design shows the running job's committed template if there is one, so swapping
        // chips mid-job does not change the shown product; otherwise the chip's current template.
        return owner.synthesis()
                ? dynamic(index)
                        ? active && dynamic(building) && !productionTemplate.isEmpty()
                                ? productionTemplate.copy()
                                : dynamicTemplate()
                        : result(index)
                : NativeBuilderProducts.partResult(owner.design().id(), index);
    }

    private int catalogChoices() {
        var chip = owner.owned(3);
        // Any chip that is not a catalog chip clears the cache and enables nothing extra.
        if (!NativeChipTypes.type(chip).equals("catalog")) {
            catalogSource = ItemStack.EMPTY;
            catalogChoices = 0;
            return 0;
        }
        // The mask is rebuilt only when the chip stack changes; catalogs with any Version other
        // than 1 contribute no bits.
        if (!ItemStack.matches(chip, catalogSource)) {
            catalogSource = NativeCredentialItems.ownedCopy(chip);
            catalogChoices = 0;
            var tag = NativeChipTypes.data(chip);
            var catalog = tag.getCompound("Catalog");
            if (catalog.getInt("Version") == 1) {
                // Design ids are listed under this machine's id, and each entry is canonicalised
                // before being compared with the known blueprints.
                var ids = catalog.getCompound("Designs").getList(owner.design().id(), Tag.TAG_STRING);
                for (var entry : ids) {
                    var id = BuilderRecipeCatalog.canonical(entry.getAsString());
                    if (owner.synthesis()) {
                        // Synthesis catalogs can only unlock indices 3 to 11; for example, an
                        // entry matching towerBlueprint(4) sets bit 4, adding 16 to the mask.
                        for (int index = 3; index <= 11; index++) {
                            if (id.equals(NativeBuilderProducts.towerBlueprint(index))) {
                                catalogChoices |= 1 << index;
                            }
                        }
                    } else {
                        var index = NativeBuilderProducts.PRESS.indexOf(id);
                        if (index >= 0) {
                            catalogChoices |= 1 << index;
                        }
                    }
                }
            }
        }
        return catalogChoices;
    }

    public int pressChoices() {
        if (!owner.press()) {
            return 0;
        }
        // Starts from the catalog mask, then clears bits for press parts that are unavailable and
        // sets bits for parts enabled by default.
        int enabled = catalogChoices();
        for (int i = 0; i <= maxDesign(); i++) {
            if (!NativeBuilderProducts.pressPartAvailable(i)) {
                enabled &= ~(1 << i);
            } else if (NativeBuilderProducts.partDefault(owner.design().id(), i)) {
                enabled |= 1 << i;
            }
        }
        return enabled;
    }

    public int choices() {
        if (owner.press()) {
            return pressChoices();
        }
        if (!owner.synthesis()) {
            return 0;
        }
        // Designs 0 to 2 are always offered. For example, catalog bits 3 and 4 with the ramp
        // unavailable and no learned template give 0b11111, which is 31.
        int options = 0b111 | catalogChoices();
        if (!NativeBuilderProducts.rampAvailable()) {
            // Bit 6 is the tower ramp, which is removed even when a catalog unlocks it.
            options &= ~(1 << 6);
        }
        if (dynamicAvailable()) {
            options |= 1 << DYNAMIC;
        }
        return options;
    }

    private boolean towerRamp(int index) {
        return owner.synthesis() && index == 6;
    }

    private boolean permitted() {
        // Gantry builders ignore the choice mask and accept only designs that are enabled by
        // default.
        if (owner.gantry()) {
            return NativeBuilderProducts.partDefault(owner.design().id(), selected);
        }
        return (choices() & (1 << selected)) != 0;
    }

    public void select(int index) {
        // Invalid or locked indices are ignored silently; other builders only need the index to be
        // in range.
        if (index < 0 || index > maxDesign()
                || (owner.press() || owner.synthesis()) && (choices() & (1 << index)) == 0) {
            return;
        }
        selected = index;
        owner.changed();
    }

    public static ItemStack result(int index) {
        return NativeBuilderProducts.result(index);
    }

    private void budget() {
        long now = owner.getLevel().getGameTime();
        // Resets the counters once per game tick, so receive and tick share one allowance of
        // rate() RF per tick.
        if (now != last) {
            last = now;
            worked = 0;
            received = 0;
        }
    }

    private boolean eligibleInput() {
        var current = owner.owned(0);
        // Eligibility is recomputed only when the input stack changes.
        if (!ItemStack.matches(current, cachedInput)) {
            cachedInput = NativeCredentialItems.ownedCopy(current);
            inputEligible = NativeBlockRecipeData.eligible(current);
        }
        return inputEligible;
    }

    private boolean chipAdmitted() {
        var chip = owner.owned(3);
        if (!ItemStack.matches(chip, admissionChip)) {
            // The cache key is set before any checks, so a rejected chip is not serialized again
            // on later calls until it changes.
            admissionChip = chip.copy();
            admissionAllowed = false;
            admissionHash = new byte[0];
            if (NativeBlockRecipeData.canDigitizeChip(chip)) {
                admissionSerializations++;
                var encoded = chip.save(owner.getLevel().registryAccess());
                // Oversized chips stay refused; accepted chips record the hash that start() copies
                // into chipHash.
                if (encoded.sizeInBytes() <= MAX_CHIP_BYTES) {
                    admissionChip = NativeCredentialItems.ownedCopy(chip);
                    admissionHash = hash(encoded);
                    admissionAllowed = true;
                }
            }
        }
        return admissionAllowed;
    }

    void inventoryChanged() {
        // Swapping the chip drops its admission, so the new chip is hashed fresh before a later
        // digitize job can start.
        if (!admissionChip.isEmpty() && !ItemStack.matches(admissionChip, owner.owned(3))) {
            admissionChip = ItemStack.EMPTY;
            admissionHash = new byte[0];
            admissionAllowed = false;
        }
        // A digitize job whose block or chip was swapped is cancelled, except while finish() is
        // writing slots and on visual copies.
        if (active && digitizing() && !completing && !visual && !fits()) {
            cancel();
        }
    }

    private boolean queued() {
        if (active || !owner.owned(1).isEmpty()) {
            return false;
        }
        // Digitizing needs exactly one eligible block and an admitted chip; production needs an
        // input the owner accepts in slot 0 and a permitted design.
        return digitizing() ? owner.owned(0).getCount() == 1 && eligibleInput() && chipAdmitted()
                : owner.canPlaceItem(0, owner.owned(0)) && permitted();
    }

    private boolean fits() {
        if (digitizing()) {
            // Both snapshots must still match the live slots, so a swapped block or chip stops the
            // job.
            return active && ItemStack.matches(digitizeBlock, owner.owned(0))
                    && ItemStack.matches(scanChip, owner.owned(3));
        }
        // Production cannot continue while a previous product still occupies the output.
        if (!owner.owned(1).isEmpty()) {
            return false;
        }
        if (owner.press()) {
            return NativeBuilderProducts.pressPartAvailable(building);
        }
        return !towerRamp(building) || NativeBuilderProducts.rampAvailable();
    }

    static boolean ingredient(String machine, ItemStack stack) {
        // The assembly press takes only matter ingots; every other machine accepts programmable
        // feedstock.
        return !stack.isEmpty() && (machine.equals("assembly_press")
                ? stack.is(EvmeVelBootstrap.MATTER_INGOT.get())
                : NativeCopyMaterials.programmableFeedstock(stack));
    }

    static ItemStack baseIngredient(String machine) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("evmevel",
                BuilderRecipeCatalog.input(machine))));
    }

    static ItemStack refund(CompoundTag work, HolderLookup.Provider registries, String machine) {
        // Jobs without escrow get back a fresh base ingredient for the machine.
        if (!work.contains("Ingredient")) {
            return baseIngredient(machine);
        }
        // Escrow is only valid on an active production job and needs registries to parse, so any
        // other combination is treated as corrupt.
        if (!work.getBoolean("Active") || work.getInt("Mode") != 0 || registries == null
                || !work.contains("Ingredient", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Unexpected builder ingredient ownership");
        }
        var raw = NativeMatterMigration.item(work.getCompound("Ingredient"));
        if (raw.sizeInBytes() > 16 * 1024) {
            throw new IllegalArgumentException("Builder ingredient size");
        }
        var stack = ItemStack.parse(registries, raw)
                .orElseThrow(() -> new IllegalArgumentException("Builder ingredient item"));
        // The parsed stack must be one valid ingredient whose re-saved form equals the stored tag
        // exactly, so nothing in the tag is lost or changed when parsing.
        if (!ingredient(machine, stack) || stack.getCount() != 1
                || !raw.equals(stack.save(registries))) {
            throw new IllegalArgumentException("Builder ingredient round trip");
        }
        return stack;
    }

    private void start() {
        if (!owner.enabled() || !queued()) {
            return;
        }
        // A digitize job leaves the block in the slot and only snapshots it; the block is consumed
        // in finish().
        if (digitizing()) {
            digitizeBlock = NativeCredentialItems.ownedCopy(owner.owned(0));
            scanChip = NativeCredentialItems.ownedCopy(owner.owned(3));
            chipHash = admissionHash.clone();
        } else {
            building = selected;
            if (dynamic(building)) {
                productionTemplate = dynamicTemplate();
                // A dynamic design whose chip holds no template aborts here, before the input is
                // consumed.
                if (productionTemplate.isEmpty()) {
                    return;
                }
            }
            var input = owner.owned(0);
            if (!input.getComponentsPatch().isEmpty()) {
                ingredientEscrow = input.copyWithCount(1);
            }
            input.shrink(1);
        }
        // The cost is fixed at start, so later chip changes cannot reprice a running job.
        workCost = digitizing() ? COST : designCost(building, productionTemplate);
        active = true;
        work = 0;
        lastWorked = Long.MIN_VALUE;
        owner.changed();
    }

    private void cancel() {
        active = false;
        work = 0;
        digitizeBlock = scanChip = ItemStack.EMPTY;
        chipHash = new byte[0];
        working(false);
        owner.changed();
    }

    private void finish() {
        if (active && work >= workCost && fits()) {
            // The flag is reset in finally so that an exception thrown by a slot write cannot
            // leave inventoryChanged permanently blocked.
            completing = true;
            try {
                if (digitizing()) {
                    // The template is written into a copy of the chip, which then replaces the
                    // chip in slot 3 after the block is consumed.
                    var written = NativeCredentialItems.ownedCopy(owner.owned(3));
                    NativeBlockRecipeData.write(written, digitizeBlock, owner.getLevel().registryAccess());
                    owner.owned(0).shrink(1);
                    owner.own(3, written);
                    digitizeBlock = scanChip = ItemStack.EMPTY;
                    chipHash = new byte[0];
                } else {
                    owner.own(1, product(building));
                    productionTemplate = ingredientEscrow = ItemStack.EMPTY;
                }
                active = false;
                work = 0;
                working(false);
                // Clearing nextExport lets export push the new product on the next tick without
                // waiting for the throttle.
                nextExport = 0;
                owner.changed();
            } finally {
                completing = false;
            }
        }
    }

    private int receive(int amount, boolean simulate) {
        if (!owner.available() || !owner.formed() || !owner.production()) {
            return 0;
        }
        // budget() must run before the allowance is computed so stale counters from an earlier
        // tick are discarded.
        budget();
        if (!simulate) {
            // Real transfers first try to start a queued job, so the same RF can go into a job
            // that starts in this call.
            start();
        }
        // Intake is capped by what is left of this tick's allowance; for example, rate 100 with 30
        // already received allows at most 70.
        int available = Math.max(0, Math.min(amount, rate() - received));
        // A simulated call with a queued job estimates against the selected design's full cost,
        // since no job has started yet.
        int recipe = owner.enabled() && (active && fits() || simulate && queued())
                ? Math.min(Math.min(available, rate() - worked),
                        active ? workCost - work : selectedCost())
                : 0;
        // Whatever the job does not take is offered to the battery; with 70 available and a job
        // needing 50, the battery is offered 20.
        int charge = owner.receiveBatteryEnergy(available - recipe, true);
        if (!simulate) {
            received += recipe + charge;
            worked += recipe;
            work += recipe;
            spent(recipe);
            // The battery is charged for real only after the simulated probe fixed how much it
            // accepts.
            owner.receiveBatteryEnergy(charge, false);
            if (recipe + charge > 0) {
                owner.changed();
            }
            // finish() runs after the work is credited, so the last transfer that reaches the cost
            // completes the job in the same call.
            finish();
        }
        return recipe + charge;
    }

    public void tick() {
        if (!owner.available() || !owner.production() || !owner.formed()) {
            working(false);
            return;
        }
        // Catches block or chip swaps that did not pass through inventoryChanged.
        if (digitizing() && active && !fits()) {
            cancel();
        }
        budget();
        // Export runs before start so a finished product can leave and free the output for the
        // next job in the same tick.
        export();
        start();
        if (active && owner.enabled() && fits()) {
            // The battery supplies only what the tick's allowance and the job's remaining cost
            // still permit after any receive calls this tick.
            int used = owner.extractBatteryEnergy(Math.min(rate() - worked,
                    active ? workCost - work : selectedCost()), false);
            worked += used;
            work += used;
            spent(used);
            if (used > 0) {
                owner.changed();
            }
            finish();
        }
        // Work done in this tick or the previous one keeps the flag on, so work that arrives at
        // different points in the tick does not make it flicker.
        working(active && owner.enabled() && lastWorked >= owner.getLevel().getGameTime() - 1);
        // Neighbour connections are rechecked every fifth game tick.
        if (owner.getLevel().getGameTime() % 5 == 0) {
            owner.refreshConnections();
        }
    }

    private void export() {
        if (digitizing()) {
            return;
        }
        long now = owner.getLevel().getGameTime();
        // The exporting flag stops re-entry if a neighbour's insertion leads back into this
        // builder.
        if (exporting || now < nextExport || !owner.synthesisReady() || owner.owned(1).isEmpty()) {
            return;
        }
        // Exports are throttled to every 8 ticks; any successful transfer below shortens this to
        // the next tick.
        nextExport = now + 8;
        exporting = true;
        try {
            // Products are offered first to the side counter-clockwise of the facing, then
            // downward, both relative to the item port.
            for (var side : new Direction[] { owner.facing().getCounterClockWise(), Direction.DOWN }) {
                if (!owner.available() || owner.owned(1).isEmpty()) {
                    return;
                }
                var at = owner.itemPort().relative(side);
                // Unloaded positions and blocked ramp positions are skipped without querying any
                // capability.
                if (!NativeBuilderFormation.loaded(owner.getLevel(), at)
                        || NativeRampHeldOwners.blocked(owner.getLevel(), at)) {
                    continue;
                }
                var target = owner.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, at,
                        side.getOpposite());
                if (target != null) {
                    var before = owner.owned(1);
                    // The remainder replaces the output slot, so a partial insertion leaves the
                    // rest for the next attempt.
                    var remainder = ItemHandlerHelper.insertItemStacked(target, before.copy(), false);
                    owner.own(1, remainder);
                    if (remainder.getCount() != before.getCount()) {
                        nextExport = now + 1;
                    }
                }
            }
        } finally {
            exporting = false;
        }
    }

    public void saveVisual(CompoundTag tag) {
        tag.putInt("Selected", selected);
        tag.putInt("Building", building);
        tag.putInt("Work", work);
        // WorkCost and Mode are written only when they differ from their defaults, which
        // readScalars restores when the keys are absent.
        if (active && workCost != COST) {
            tag.putInt("WorkCost", workCost);
        }
        tag.putBoolean("Active", active);
        tag.putBoolean("Connected", connected);
        if (mode != 0) {
            tag.putInt("Mode", mode);
        }
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        saveVisual(tag);
        // Owned stacks are saved only while the job that owns them is running, and read throws
        // when these keys appear in any other state.
        if (active && digitizing()) {
            tag.put("DigitizeBlock", digitizeBlock.save(registries));
            tag.putByteArray("DigitizeChipHash", chipHash);
        }
        if (active && !digitizing() && dynamic(building)) {
            tag.put("ProductionTemplate", productionTemplate.save(registries));
        }
        if (!ingredientEscrow.isEmpty()) {
            tag.put("Ingredient", ingredientEscrow.save(registries));
        }
    }

    public void readVisual(CompoundTag tag, ItemStack template) {
        // Visual snapshots may hold only the scalar keys; any stack key is rejected as a snapshot
        // from a future format.
        readScalars(tag, Set.of("Selected", "Building", "Work", "Active", "Connected", "Mode", "WorkCost"));
        requireCommittedCost(template);
        visual = true;
        // A visual snapshot carries scalars only and owns no stacks.
        productionTemplate = ItemStack.EMPTY;
        scanChip = ItemStack.EMPTY;
        digitizeBlock = ItemStack.EMPTY;
        chipHash = new byte[0];
    }

    private void readScalars(CompoundTag tag, Set<String> fields) {
        working = false;
        lastWorked = Long.MIN_VALUE;
        nextExport = 0;
        // Unknown keys are rejected rather than ignored.
        if (!fields.containsAll(tag.getAllKeys())) {
            throw new IllegalArgumentException("Future builder work snapshot");
        }
        for (String key : List.of("Selected", "Building", "Work", "Mode", "WorkCost")) {
            if (tag.contains(key) && !tag.contains(key, Tag.TAG_INT)) {
                throw new IllegalArgumentException("Builder work integer type");
            }
        }
        for (String key : List.of("Active", "Connected")) {
            if (tag.contains(key) && (!tag.contains(key, Tag.TAG_BYTE)
                    || tag.getByte(key) < 0 || tag.getByte(key) > 1)) {
                throw new IllegalArgumentException("Builder work boolean type");
            }
        }

        // Validate the whole scalar snapshot before adopting any field.
        int selectedIndex = tag.getInt("Selected");
        int buildingIndex = tag.getInt("Building");
        int savedWork = tag.getInt("Work");
        int savedMode = tag.getInt("Mode");
        boolean savedActive = tag.getBoolean("Active");
        int savedCost = tag.contains("WorkCost") ? tag.getInt("WorkCost") : COST;
        // The cost is never below COST, and a non-default cost is legal only for an active
        // synthesis production job; for example, WorkCost 12000 with Active false is rejected.
        if (savedCost < COST || savedCost != COST
                && (!savedActive || !owner.synthesis() || savedMode != 0)) {
            throw new IllegalArgumentException("Builder work cost");
        }
        // Work must lie between 0 and the cost, and an inactive job must hold no work.
        if (selectedIndex < 0 || selectedIndex > maxDesign() || buildingIndex < 0
                || buildingIndex > maxDesign() || savedWork < 0 || savedWork > savedCost
                || !savedActive && savedWork != 0 || savedMode < 0 || savedMode > 1
                || savedMode == 1 && !owner.synthesis()) {
            throw new IllegalArgumentException("Builder work snapshot");
        }
        // A builder backed by a drive must not hold any work state.
        if (owner.drive() != null && (savedActive || selectedIndex != 0 || buildingIndex != 0
                || savedMode != 0)) {
            throw new IllegalArgumentException("Drive cannot own builder work");
        }
        // Fields are assigned only after every check passes, so a rejected snapshot leaves the
        // previous state in place.
        selected = selectedIndex;
        building = buildingIndex;
        work = savedWork;
        workCost = savedCost;
        active = savedActive;
        connected = tag.getBoolean("Connected");
        mode = savedMode;
    }

    public void read(CompoundTag tag) {
        // Without a level no registries exist, and any snapshot with an escrow or owned stack is
        // then rejected.
        read(tag, owner.getLevel() == null ? null : owner.getLevel().registryAccess());
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries) {
        readScalars(tag, Set.of("Selected", "Building", "Work", "Active", "Connected", "Mode", "WorkCost",
                "DigitizeBlock", "DigitizeChipHash", "ProductionTemplate", "Ingredient"));
        ingredientEscrow = tag.contains("Ingredient")
                ? refund(tag, registries, owner.design().id())
                : ItemStack.EMPTY;
        visual = false;
        productionTemplate = scanChip = digitizeBlock = ItemStack.EMPTY;
        chipHash = new byte[0];
        // The chip hash must be exactly 32 bytes, the length of a SHA-256 digest; the chip
        // snapshot itself stays empty until restoreInventory rebinds it.
        if (active && digitizing()) {
            if (registries == null || !tag.contains("DigitizeBlock", Tag.TAG_COMPOUND)
                    || !tag.contains("DigitizeChipHash", Tag.TAG_BYTE_ARRAY)
                    || tag.getByteArray("DigitizeChipHash").length != 32) {
                throw new IllegalArgumentException("Digitize snapshot identity");
            }
            digitizeBlock = template(tag.getCompound("DigitizeBlock"), registries);
            chipHash = tag.getByteArray("DigitizeChipHash").clone();
        } else if (tag.contains("DigitizeBlock") || tag.contains("DigitizeChipHash")) {
            throw new IllegalArgumentException("Unexpected Digitize ownership");
        }
        if (active && !digitizing() && dynamic(building)) {
            if (registries == null || !tag.contains("ProductionTemplate", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Missing production template");
            }
            productionTemplate = template(tag.getCompound("ProductionTemplate"), registries);
        } else if (tag.contains("ProductionTemplate")) {
            throw new IllegalArgumentException("Unexpected production template");
        }
        // Run last so that dynamic jobs are checked against the template just parsed.
        requireCommittedCost(productionTemplate);
    }

    private void requireCommittedCost(ItemStack template) {
        // A committed non-default cost must equal what the design costs now with the same
        // template, otherwise the snapshot is rejected.
        if (workCost != COST && workCost != designCost(building, template)) {
            throw new IllegalArgumentException("Builder work cost");
        }
    }

    static ItemStack template(CompoundTag tag, HolderLookup.Provider registries) {
        tag = NativeMatterMigration.item(tag);
        // The template must fit in 16 KiB, be a single eligible block, and save back to exactly
        // the tag it came from.
        if (tag.sizeInBytes() > 16 * 1024) {
            throw new IllegalArgumentException("Builder template bound");
        }
        var stack = ItemStack.parse(registries, tag)
                .orElseThrow(() -> new IllegalArgumentException("Builder template item"));
        if (stack.getCount() != 1 || !NativeBlockRecipeData.eligible(stack)
                || !tag.equals(stack.save(registries))) {
            throw new IllegalArgumentException("Builder template data");
        }
        return stack;
    }

    void restoreInventory(HolderLookup.Provider registries) {
        if (!active || !digitizing()) {
            return;
        }
        var chip = owner.owned(3);
        // After loading, the live block must still match the snapshot and the chip must be
        // accepted, before the chip's encoding is compared with the saved hash.
        if (!ItemStack.matches(digitizeBlock, owner.owned(0))
                || !NativeCredentialItems.accepts(chip, true)) {
            throw new IllegalArgumentException("Digitize saved input identity");
        }
        var encoded = chip.save(registries);
        if (encoded.sizeInBytes() > MAX_CHIP_BYTES || !Arrays.equals(chipHash, hash(encoded))) {
            throw new IllegalArgumentException("Digitize saved chip identity");
        }
        if (NativeBlockRecipeData.canDigitizeChip(chip)) {
            scanChip = NativeCredentialItems.ownedCopy(chip);
        } else {
            // The saved chip can no longer be digitized, so the job is dropped.
            cancel();
        }
    }

    private static byte[] hash(Tag value) {
        // SHA-256 is a standard algorithm every Java platform must provide, so its absence is
        // rethrown unchecked.
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            fingerprint(value, digest);
            return digest.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void fingerprint(Tag value, MessageDigest digest) {
        // Each tag starts with its type id. Compound keys are sorted so the hash does not depend
        // on key order, and a zero byte closes each compound so nesting stays distinct.
        digest.update((byte) value.getId());
        if (value instanceof CompoundTag compound) {
            var keys = new ArrayList<>(compound.getAllKeys());
            Collections.sort(keys);
            for (var key : keys) {
                text(key, digest);
                fingerprint(compound.get(key), digest);
            }
            digest.update((byte) 0);
        } else if (value instanceof ListTag list) {
            // Lists and byte arrays are prefixed with their length so adjacent elements cannot run
            // together.
            text(Integer.toString(list.size()), digest);
            for (var element : list) {
                fingerprint(element, digest);
            }
        } else if (value instanceof ByteArrayTag bytes) {
            var data = bytes.getAsByteArray();
            text(Integer.toString(data.length), digest);
            digest.update(data);
        } else {
            // Remaining tags are hashed by their text form.
            text(value.toString(), digest);
        }
    }

    private static void text(String text, MessageDigest digest) {
        // Writes a 4-byte big-endian length before the UTF-8 bytes; for a 5-byte string the prefix
        // is 0, 0, 0, 5, so concatenated strings stay unambiguous.
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }
}
