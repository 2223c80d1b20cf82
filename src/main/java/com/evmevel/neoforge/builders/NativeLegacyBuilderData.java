/*
 * Converts a Forge-era builder block-entity tag into the NeoForge canonical layout, or throws
 * IllegalArgumentException when the conversion could lose or misread data. convert detects legacy
 * keys and rejects snapshots that mix old and new keys. It then builds a copy with legacy keys
 * stripped and rebuilds Channels, Synthesis, Inventory, BatterySequences and Activation, plus
 * Drive for drive designs. productionWork runs before inventory because the inventory check reads
 * the converted Mode. Most reads are preceded by requireType, so a key present with the wrong NBT
 * type fails instead of silently using a fallback.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.machines.SynthesisRecipePolicy;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.rack.NativeRackData;
import com.evmevel.rack.ModuleRackPolicy;
import com.evmevel.redstone.ChannelList;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static conversion logic and constant key sets; the private constructor prevents
 * instances.
 */
final class NativeLegacyBuilderData {
    /**
     * Keys that exist only in Forge snapshots: any one of them marks the tag as legacy. All of
     * them are removed from the converted copy after their values are checked or carried into new
     * keys.
     */
    private static final Set<String> LEGACY_FIELDS = Set.of(
            "InsertedToken", "MachineSurfaceTextures", "NavigationRedstone",
            "NavigationAnimated", "NavigationSpeed", "NavigationTexture",
            "NavigationSecurity", "NavigationScreenOn", "DriveSignalLevels",
            "DriveInverted", "DriveParticles", "DriveParticleThreshold", "DriveLevel",
            "RedstoneChannels", "RedstoneChannel", "ChipSlot", "AnyToken",
            "AllowedTokens", "TokenLogo", "TokenBehavior", "TokenRejectedUntil",
            "TokenPulseUntil", "TokenToggled", "TokenToggleApplied",
            "TokenInsertStarted", "TokenInsertionSequence", "TokenReturnToMost",
            "TokenReturnToLeast",
            "SynthesisBatterySequences", "SynthesisActivation");
    /**
     * Whitelist of keys allowed inside the old Synthesis compound; productionWork refuses any
     * other key because it would be dropped.
     */
    private static final Set<String> WORK_FIELDS = Set.of("Inventory", "Selected",
            "SelectedRecipe", "Building", "BuildingRecipe", "Work", "WorkCost",
            "Active", "Connected", "Mode");
    /**
     * Only keys allowed in SynthesisBatterySequences, one per bay, mapping in order onto the
     * four-element BatterySequences array.
     */
    private static final Set<String> BAY_FIELDS = Set.of("Bay0", "Bay1", "Bay2", "Bay3");

    /**
     * Conversion applies to designs with a drive or to ids BuilderRecipeCatalog reports as
     * machines; other designs pass through convert unchanged.
     */
    static boolean supports(NativeBuilderDesigns.Design design) {
        return design.drive() != null || BuilderRecipeCatalog.machine(design.id());
    }

    static CompoundTag convert(
            CompoundTag source, NativeBuilderDesigns.Design design, boolean formed,
            HolderLookup.Provider registries
    ) {
        NativeDriveDesign drive = design.drive();
        // A Synthesis compound carrying its own Inventory also counts as legacy, since the
        // canonical layout keeps Inventory at the top level.
        boolean legacy = LEGACY_FIELDS.stream().anyMatch(source::contains)
                || source.getCompound("Synthesis").contains("Inventory");
        // Returns the same instance, not a copy, when nothing needs converting.
        if (!supports(design) || !legacy) {
            return source;
        }
        // Keys written by the canonical layout must not coexist with legacy keys, because it would
        // be unclear which copy wins. Tags over 65536 bytes, a true NavigationSecurity and a
        // non-zero TokenBehavior are also refused.
        if (source.sizeInBytes() > 0x10000 || source.contains("Drive")
                || source.contains("Channels") || source.contains("Inventory")
                || source.contains("BuilderKey")
                || source.contains("Activation") || source.contains("BatterySequences")
                || source.contains("CoreRenderReady")
                || source.contains("TokenReturnToMost")
                || source.contains("TokenReturnToLeast")
                || flag(source, "NavigationSecurity", false)
                || integer(source, "TokenBehavior", 0) != 0) {
            throw new IllegalArgumentException("Ambiguous legacy builder snapshot");
        }
        // A production design, one without a drive, is converted only when formed.
        if (drive == null && !formed) {
            throw new IllegalArgumentException("Unsupported Forge production ownership");
        }

        // These legacy fields are dropped; only their types are validated.
        flag(source, "ChipSlot", false);
        flag(source, "AnyToken", false);
        flag(source, "TokenToggled", false);
        flag(source, "TokenToggleApplied", false);
        flag(source, "NavigationScreenOn", false);
        // Type 3 is an NBT int and type 4 a long; these values are discarded, so a wrong type is
        // the only way they can fail.
        requireType(source, "TokenLogo", 3);
        requireType(source, "AllowedTokens", 3);
        requireType(source, "NavigationTexture", 3);
        requireType(source, "TokenPulseUntil", 4);
        requireType(source, "TokenInsertStarted", 4);
        requireType(source, "TokenInsertionSequence", 4);
        requireType(source, "TokenRejectedUntil", 4);
        // Copying before removal leaves unrelated keys, such as MachineActivity, in the result as
        // they were.
        CompoundTag canonical = source.copy();
        LEGACY_FIELDS.forEach(canonical::remove);
        canonical.putIntArray("Channels", channels(source));

        // Drive designs pass an empty machine id, which productionWork and inventory treat as not
        // being a production machine.
        String machine = drive == null ? design.id() : "";
        CompoundTag work = productionWork(source, machine);
        // Mode comes from the converted work, which stores it only when non-zero, so getInt yields
        // 0 for the default. The chip slot is allowed for every production design and for drives
        // whose design saves a chip.
        ItemStack[] items = inventory(source, machine, work.getInt("Mode"),
                drive == null || drive.savesChip(), registries);
        // An active build together with an item in native slot 1 is refused.
        if (work.getBoolean("Active") && !items[1].isEmpty()) {
            throw new IllegalArgumentException("Active Forge builder output has a separate owner");
        }
        canonical.put("Synthesis", work);
        canonical.put("Inventory", NativeBuilderData.save(items, registries));

        long[] sequences = new long[4];
        requireType(source, "SynthesisBatterySequences", 10);
        CompoundTag oldSequences = source.getCompound("SynthesisBatterySequences");
        // Any key other than Bay0 to Bay3 is refused, and missing bays read as 0 through getLong.
        // Example: {Bay2: 7L} gives [0, 0, 7, 0].
        if (!BAY_FIELDS.containsAll(oldSequences.getAllKeys())) {
            throw new IllegalArgumentException("Unknown Forge battery sequence");
        }
        for (int bay = 0; bay < sequences.length; bay++) {
            String field = "Bay" + bay;
            requireType(oldSequences, field, 4);
            sequences[bay] = oldSequences.getLong(field);
        }
        canonical.putLongArray("BatterySequences", sequences);

        int activation = integer(source, "SynthesisActivation", 0);
        // Activation must be 0, 1 or 2, and drives accept only 0.
        if (activation < 0 || activation > 2 || drive != null && activation != 0) {
            throw new IllegalArgumentException("Legacy builder activation");
        }
        canonical.putInt("Activation", activation);

        // Checked for range only. The default when absent is 1 for production designs and the
        // drive's default activity otherwise.
        int activity = integer(source, "MachineActivity",
                drive == null ? 1 : drive.defaultActivity());
        if (activity < 0 || activity > 2) {
            throw new IllegalArgumentException("Legacy builder activity range");
        }

        requireType(source, "MachineSurfaceTextures", 11);
        // Production designs carry no drive decoration: any surface texture or drive setting key
        // is refused, and the result has no Drive entry.
        if (drive == null) {
            if (source.getIntArray("MachineSurfaceTextures").length != 0
                    || source.contains("DriveParticles")
                    || source.contains("DriveParticleThreshold")
                    || source.contains("DriveLevel")
                    || source.contains("DriveSignalLevels")
                    || source.contains("DriveInverted")) {
                throw new IllegalArgumentException("Unsupported Forge production decoration");
            }
            return canonical;
        }

        // Absent legacy settings fall back to the defaults for this drive's exhaust, so a snapshot
        // setting only NavigationSpeed keeps every other default.
        NativeDriveSettings defaults = NativeDriveSettings.defaults(drive.exhaust);
        int[] finishes = source.getIntArray("MachineSurfaceTextures");
        // Computer drives have one surface (display) and others two (display, then keyboard);
        // extra entries are refused rather than dropped.
        if (finishes.length > (drive.computer() ? 1 : 2)) {
            throw new IllegalArgumentException("Legacy drive surfaces");
        }
        int particles = integer(source, "DriveParticles", defaults.particles());
        int savedLevel = integer(source, "DriveLevel", 15);
        // Particles must be 0 to 3 and DriveLevel 0 to 15.
        if (particles < 0 || particles > 3 || savedLevel < 0 || savedLevel > 15) {
            throw new IllegalArgumentException("Legacy drive settings range");
        }
        // Arguments are positional, each from its legacy key or the default. Example:
        // MachineSurfaceTextures [4] sets display 4 and keeps the default keyboard.
        NativeDriveSettings settings = new NativeDriveSettings(
                flag(source, "NavigationRedstone", defaults.redstone()),
                flag(source, "DriveInverted", defaults.inverted()),
                flag(source, "DriveSignalLevels", defaults.levels()),
                particles,
                integer(source, "DriveParticleThreshold", defaults.threshold()),
                finishes.length > 0 ? finishes[0] : defaults.display(),
                finishes.length > 1 ? finishes[1] : defaults.keyboard(),
                flag(source, "NavigationAnimated", defaults.animated()),
                integer(source, "NavigationSpeed", defaults.speed()));
        canonical.put("Drive", settings.save());
        return canonical;
    }

    /**
     * Builds the seven-slot native inventory. Native slots 0 to 2 and 4 to 6 come from the six old
     * work slots, and slot 3 from InsertedToken; one Budget is shared across both sources.
     */
    private static ItemStack[] inventory(
            CompoundTag source, String machine, int mode, boolean allowsChip,
            HolderLookup.Provider registries
    ) {
        ItemStack[] items = new ItemStack[7];
        Arrays.fill(items, ItemStack.EMPTY);
        ListTag legacy = source.getCompound("Synthesis").getCompound("Inventory")
                .getList("Items", 10);
        // Old work items are accepted only for production machines in mode 0.
        if (!legacy.isEmpty() && (machine.isEmpty() || mode != 0)) {
            throw new IllegalArgumentException("Unsupported Forge builder inventory mode");
        }
        // Tracks which of the six source slots are used, so a repeated Slot value is refused
        // instead of overwriting an item.
        boolean[] seen = new boolean[6];
        NativeInventoryItems.Budget budget = new NativeInventoryItems.Budget();
        for (Tag value : legacy) {
            CompoundTag row = (CompoundTag) value;
            if (!row.contains("Slot", 3)) {
                throw new IllegalArgumentException("Forge builder slot type");
            }
            int sourceSlot = row.getInt("Slot");
            if (sourceSlot < 0 || sourceSlot >= seen.length || seen[sourceSlot]) {
                throw new IllegalArgumentException("Duplicate or invalid Forge builder slot");
            }
            seen[sourceSlot] = true;
            // Slot is removed from the copy so later equality checks compare only item data.
            CompoundTag raw = row.copy();
            raw.remove("Slot");
            requireStackEnvelope(raw);
            String id = raw.getString("id");
            // Slot 3 holds the inserted chip, so later source slots shift up by one.
            int targetSlot = sourceSlot <= 2 ? sourceSlot : sourceSlot + 1;
            ItemStack stack = readInventoryItem(raw, id, registries, budget);
            // A count that differs from the stored byte means the stack was altered on reading;
            // items that own contained items are refused as well.
            if (stack.isEmpty() || stack.getCount() != raw.getByte("Count")
                    || NativeInventoryItems.containedOwnership(stack)) {
                throw new IllegalArgumentException("Lossy Forge builder item");
            }
            // Data chips and access cards must also round-trip exactly to their legacy data.
            if (credential(id)) {
                requireExactCredential(raw, stack, id.equals("evmevel:data_chip"));
            }
            // Example: a row with Slot 4 ends up in items[5], while Slot 2 stays in items[2].
            items[targetSlot] = stack;
        }

        requireType(source, "InsertedToken", 10);
        if (source.contains("InsertedToken")) {
            CompoundTag raw = source.getCompound("InsertedToken");
            requireStackEnvelope(raw);
            // The chip is accepted only when the design allows one, ChipSlot is absent or true,
            // and the tag is a single data chip.
            if (!allowsChip || !flag(source, "ChipSlot", true)
                    || raw.getByte("Count") != 1
                    || !raw.getString("id").equals("evmevel:data_chip")) {
                throw new IllegalArgumentException("Forge builder chip ownership");
            }
            ItemStack stack = NativeInventoryItems.legacy(raw, registries, budget);
            requireExactCredential(raw, stack, true);
            items[3] = stack;
        }
        return items;
    }

    /**
     * Plain items, where ModuleRackPolicy.kind is 0, use the normal legacy reader; rack modules
     * are read through NativeRackData instead.
     */
    private static ItemStack readInventoryItem(
            CompoundTag raw, String id, HolderLookup.Provider registries,
            NativeInventoryItems.Budget budget
    ) {
        if (ModuleRackPolicy.kind(id) == 0) {
            return NativeInventoryItems.legacy(raw, registries, budget);
        }
        // Rack modules keep their own item data; reject structural keys that
        // would make the stored legacy copy ambiguous.
        CompoundTag data = raw.getCompound("tag");
        for (String field : Set.of("Items", "Inventory", "BlockEntityTag", "EntityTag",
                "RackLegacyItem")) {
            if (data.contains(field)) {
                throw new IllegalArgumentException("Ambiguous Forge Rack module item");
            }
        }
        ItemStack stack = NativeRackData.readItem(raw, registries);
        // The RackLegacyItem stored on the read stack must equal the input tag exactly, so a
        // module whose data changed while reading is refused.
        if (!NativeRackData.data(stack).getCompound("RackLegacyItem").equals(raw)) {
            throw new IllegalArgumentException("Lossy Forge Rack module item");
        }
        return stack;
    }

    private static boolean credential(String id) {
        return id.equals("evmevel:data_chip") || id.equals("evmevel:access_card");
    }

    /**
     * Requires a string id, a positive byte Count and a non-negative short Damage; Damage is
     * mandatory, so a row without it fails. tag and ForgeCaps must be compounds when present.
     */
    private static void requireStackEnvelope(CompoundTag raw) {
        if (!raw.contains("id", 8) || !raw.contains("Count", 1)
                || raw.getByte("Count") <= 0 || !raw.contains("Damage", 2)
                || raw.getShort("Damage") < 0) {
            throw new IllegalArgumentException("Forge builder stack types");
        }
        requireType(raw, "tag", 10);
        requireType(raw, "ForgeCaps", 10);
    }

    /**
     * The stack must be accepted for its credential kind, and the legacy form rebuilt from it must
     * equal the raw tag.
     */
    private static void requireExactCredential(
            CompoundTag raw, ItemStack stack, boolean chip
    ) {
        if (!NativeCredentialItems.accepts(stack, chip)
                || !raw.equals(NativeCredentialItems.legacyCredentialData(stack))) {
            throw new IllegalArgumentException("Lossy Forge builder credential");
        }
    }

    /**
     * Without RedstoneChannels, the single RedstoneChannel (default 0) is used, so RedstoneChannel
     * 5 becomes ChannelList.of(new int[]{5}). With RedstoneChannels, the array must already equal
     * what ChannelList returns for it, and a RedstoneChannel beside it must equal its first entry.
     */
    private static int[] channels(CompoundTag source) {
        requireType(source, "RedstoneChannels", 11);
        int channel = integer(source, "RedstoneChannel", 0);
        if (channel < 0) {
            throw new IllegalArgumentException("Legacy builder channel");
        }
        int[] values = source.contains("RedstoneChannels")
                ? source.getIntArray("RedstoneChannels") : new int[]{channel};
        ChannelList bank = ChannelList.of(values);
        if (source.contains("RedstoneChannels")
                && (!Arrays.equals(values, bank.toArray())
                || source.contains("RedstoneChannel") && channel != bank.first())) {
            throw new IllegalArgumentException("Conflicting legacy builder channels");
        }
        return bank.toArray();
    }

    /**
     * Rebuilds the Synthesis compound with native keys only; an absent Synthesis yields an empty
     * compound, which reads as inactive with mode 0.
     */
    private static CompoundTag productionWork(CompoundTag source, String machine) {
        CompoundTag canonical = new CompoundTag();
        requireType(source, "Synthesis", 10);
        if (!source.contains("Synthesis")) {
            return canonical;
        }
        CompoundTag work = source.getCompound("Synthesis");
        if (!WORK_FIELDS.containsAll(work.getAllKeys())) {
            // Unknown work fields would be lost in conversion.
            throw new IllegalArgumentException("Unsupported Forge builder work ownership");
        }
        boolean active = flag(work, "Active", false);
        int credit = integer(work, "Work", 0);
        flag(work, "Connected", false);
        int mode = integer(work, "Mode", 0);
        // Mode is 0 or 1, and 1 is allowed only for the synthesis tower.
        if (mode < 0 || mode > 1 || mode != 0 && !machine.equals("synthesis_tower")) {
            throw new IllegalArgumentException("Unsupported Forge builder mode");
        }
        // An active build needs mode 0 and a production machine; an idle one must have no Work
        // credit and no WorkCost.
        if (active && (mode != 0 || machine.isEmpty())
                || !active && (credit != 0 || work.contains("WorkCost"))) {
            throw new IllegalArgumentException("Unexpected Forge builder work state");
        }
        if (!work.contains("Inventory", 10)) {
            throw new IllegalArgumentException("Missing Forge builder inventory");
        }
        // The old work inventory must have the expected shape before it is replaced.
        CompoundTag inventory = work.getCompound("Inventory");
        // The old container must hold exactly Size 6 and an Items list of at most six compounds.
        if (!inventory.getAllKeys().equals(Set.of("Size", "Items"))
                || integer(inventory, "Size", 0) != 6
                || !(inventory.get("Items") instanceof ListTag items)
                || items.size() > 6 || !items.isEmpty() && items.getElementType() != 10) {
            throw new IllegalArgumentException("Forge builder inventory schema");
        }

        // Selected and Building are remapped from Forge recipe positions to native indices.
        canonical.putInt("Selected", nativeRecipe(work, machine, "Selected"));
        int building = nativeRecipe(work, machine, "Building");
        canonical.putInt("Building", building);
        if (active) {
            if (!work.contains("Building", 3) || !work.contains("Work", 3)) {
                throw new IllegalArgumentException("Incomplete Forge builder work ownership");
            }
            // Example: an active build with Work 4000 and no WorkCost uses 8000; 4000 is below it,
            // so the output has Active true, Work 4000 and no WorkCost. A saved WorkCost passes
            // only if it is 16000 and equals the cost for the current recipe.
            int currentCost = fixedWorkCost(machine, building);
            int savedCost = integer(work, "WorkCost", 8000);
            if (work.contains("WorkCost")
                    && (savedCost != 16000 || savedCost != currentCost)
                    || credit < 0 || credit >= savedCost) {
                throw new IllegalArgumentException("Forge builder work credit");
            }
            canonical.putBoolean("Active", true);
            canonical.putInt("Work", credit);
            // 8000 is the implied default and is left out of the output.
            if (savedCost != 8000) {
                canonical.putInt("WorkCost", savedCost);
            }
        }
        if (mode != 0) {
            canonical.putInt("Mode", mode);
        }
        return canonical;
    }

    /**
     * For the tower, blueprint 5 is always refused and 6 only when the ramp is unavailable; press
     * parts and the gantry must be enabled. Non-tower machines cost 8000.
     */
    private static int fixedWorkCost(String machine, int building) {
        if (machine.equals("synthesis_tower")) {
            if (building == 5 || building == 6 && !NativeBuilderProducts.rampAvailable()) {
                throw new IllegalArgumentException("Unsupported Forge Tower output");
            }
            return SynthesisRecipePolicy.requiredRf(machine,
                    NativeBuilderProducts.towerBlueprint(building));
        }
        if (machine.equals("assembly_press")
                && !NativeBuilderProducts.pressPartAvailable(building)
                || machine.equals("enclosed_gantry") && !NativeGearBindings.enabled()) {
            throw new IllegalArgumentException("Disabled Forge builder output");
        }
        return 8000;
    }

    /**
     * The id, if present, must name the same entry as the index in the machine's known Forge list;
     * an empty id takes the entry at the index.
     */
    private static int nativeRecipe(CompoundTag work, String machine, String field) {
        int forgeIndex = integer(work, field, 0);
        requireType(work, field + "Recipe", 8);
        String id = BuilderRecipeCatalog.canonical(work.getString(field + "Recipe"));
        List<String> forge = BuilderRecipeCatalog.known(machine);
        // With no known recipes, index 0 with an empty or tower core id is treated as native
        // recipe 0.
        if (forge.isEmpty() && forgeIndex == 0
                && (id.isEmpty() || id.equals("synthesis_tower_core"))) {
            return 0;
        }
        if (forgeIndex < 0 || forgeIndex >= forge.size()
                || !id.isEmpty() && !forge.get(forgeIndex).equals(id)) {
            throw new IllegalArgumentException("Conflicting Forge builder recipe");
        }
        id = forge.get(forgeIndex);
        // For the tower, digitized_block maps to 5 and other ids to the first blueprint index 0 to
        // 11 with the same name; other machines use the position in their native parts list.
        if (machine.equals("synthesis_tower")) {
            if (id.equals("digitized_block")) {
                return 5;
            }
            for (int index = 0; index <= 11; index++) {
                if (id.equals(NativeBuilderProducts.towerBlueprint(index))) {
                    return index;
                }
            }
        } else {
            int nativeIndex = NativeBuilderProducts.parts(machine).indexOf(id);
            if (nativeIndex >= 0) {
                return nativeIndex;
            }
        }
        throw new IllegalArgumentException("Forge builder recipe is unavailable on NeoForge");
    }

    /**
     * Reads a byte as a boolean, accepting only 0 or 1; a stored 2 throws instead of reading as
     * true.
     */
    private static boolean flag(CompoundTag tag, String key, boolean fallback) {
        requireType(tag, key, 1);
        if (!tag.contains(key)) {
            return fallback;
        }
        byte value = tag.getByte(key);
        if (value != 0 && value != 1) {
            throw new IllegalArgumentException("Legacy drive flag " + key);
        }
        return value == 1;
    }

    /**
     * Absent keys return the fallback, and a present key that is not an int throws through
     * requireType.
     */
    private static int integer(CompoundTag tag, String key, int fallback) {
        requireType(tag, key, 3);
        return tag.contains(key) ? tag.getInt(key) : fallback;
    }

    /**
     * Only present keys are checked, so absence never fails here. Types are NBT ids: 1 byte, 2
     * short, 3 int, 4 long, 8 string, 10 compound, 11 int array.
     */
    private static void requireType(CompoundTag tag, String key, int type) {
        if (tag.contains(key) && !tag.contains(key, type)) {
            throw new IllegalArgumentException("Legacy drive field type " + key);
        }
    }

    private NativeLegacyBuilderData() {
    }
}
