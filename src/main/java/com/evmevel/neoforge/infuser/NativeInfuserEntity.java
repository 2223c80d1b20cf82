/*
 * Runs a sun-powered infuser block with three slots. Each server tick, while sunlight reaches it
 * and redstone fuel burns, it turns iron ingots into matter ingots or charges a battery module.
 * `tick` reads and writes the same slot array and timers that the `WorldlyContainer` methods and
 * `drain` expose. All of these gate on `available`, so only the owning server thread changes
 * state, and only while the chunk is loaded and the block is not held. `loadAdditional` validates
 * a whole saved tag before committing any of it. On any failure it turns the block inert, and then
 * `saveAdditional` writes the original tag back.
 */
package com.evmevel.neoforge.infuser;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.neoforge.rack.NativeRackData;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

public final class NativeInfuserEntity extends BlockEntity implements WorldlyContainer {
    /**
     * Slot 0 is the input (iron ingot or battery module), slot 1 is redstone fuel and slot 2 is
     * the output; every accessor treats other indices as empty.
     */
    private ItemStack[] items = new ItemStack[] {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * Fuel ticks left from the last consumed fuel item, at most 300.
     */
    private int fuelRemaining;
    /**
     * Full tick length of that fuel item, kept alongside the remaining ticks so the menu can show
     * the fraction left.
     */
    private int fuelDuration;
    /**
     * Work counter from 0 to 200: ingots count ticks, while for a battery it mirrors the charge
     * level.
     */
    private int progress;
    // Set when saved data could not be loaded; the block then keeps its original data untouched.
    private boolean inert;
    // Unrecognised saved data carried through to the next save.
    private CompoundTag retained = new CompoundTag();

    public NativeInfuserEntity(BlockPos pos, BlockState state) { super(NativeInfuserBindings.ENTITY, pos, state); }

    public boolean inert() { return inert; }
    public boolean available() {
        // Requires the server thread and that this object is still the block entity at its
        // position, so a replaced or unloaded copy cannot change items.
        return !inert && !isRemoved() && level instanceof ServerLevel server
            && server.getServer().isSameThread() && loaded() && level.getBlockEntity(worldPosition) == this && !held();
    }
    public boolean loaded() {
        // `getChunkNow` only returns chunks already loaded, so this check never forces a chunk to
        // load.
        return level != null && level.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4) != null;
    }
    public boolean held() { return level != null && NativeRampHeldOwners.blocked(level, worldPosition); }
    public boolean canUse(Player player) { return !inert && !isRemoved() && loaded() && level.getBlockEntity(worldPosition) == this
        && NativeConfigurationAccess.canEditDialog(player, this) && !held(); }
    public int fuelRemaining() { return fuelRemaining; }
    public int fuelDuration() { return fuelDuration; }
    public int progress() { return progress; }
    public static int fuelTicks(ItemStack stack) {
        // Redstone burns 33 ticks and a redstone block 300; any other item gives 0, which callers
        // treat as "not fuel".
        return stack.isEmpty() ? 0 : stack.is(Items.REDSTONE) ? 33 : stack.is(Items.REDSTONE_BLOCK) ? 300 : 0;
    }
    public static boolean acceptsInput(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(Items.IRON_INGOT) || NativeBatteryModule.valid(stack));
    }
    // Daytime, open sky above the block and no rain falling on it.
    public boolean hasSunlight() {
        if (level == null || !level.isDay() || !loaded()) return false;
        BlockPos probe = worldPosition.above();
        int x = probe.getX() & 15;
        int z = probe.getZ() & 15;
        LevelChunk chunk = level.getChunkSource().getChunkNow(probe.getX() >> 4, probe.getZ() >> 4);
        ChunkSkyLightSources sources = chunk.getSkyLightSources();
        // If the lowest sky light source in this column lies above the block's top face, something
        // overhead blocks the sky.
        if (sources == null || sources.getLowestSourceY(x, z) > probe.getY()) return false;
        // Rain only counts when the heightmap plus one is not above the probe and the biome rains
        // there rather than snows or stays dry.
        boolean rain = level.isRaining()
            && chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1 <= probe.getY()
            && level.getBiome(probe).value().getPrecipitationAt(probe) == Biome.Precipitation.RAIN;
        return !rain;
    }
    public boolean canProcess() {
        ItemStack input = items[0];
        ItemStack output = items[2];
        // A charging battery can proceed while under full charge, and a full one while slot 2 is
        // free so it can be moved out.
        if (NativeBatteryModule.valid(input)) return NativeBatteryModule.energy(input) < 10_000 || output.isEmpty();
        // Ingot work stops once the output holds something other than matter ingots, or holds
        // min(64, max stack size) of them.
        return input.is(Items.IRON_INGOT) && (output.isEmpty() || output.is((Item) EvmeVelBootstrap.MATTER_INGOT.get())
            && output.getCount() < Math.min(64, output.getMaxStackSize()));
    }
    public static void tick(Level level, BlockPos pos, BlockState state, NativeInfuserEntity tile) { tile.tick(); }
    public void tick() {
        if (!available()) return;
        // Progress is dropped when work becomes impossible, so a later ingot starts again from 0.
        if (!canProcess()) {
            if (progress != 0) { progress = 0; setChanged(); }
            return;
        }
        ItemStack input = items[0];
        // A fully charged battery moves to the output slot once it is free.
        if (NativeBatteryModule.valid(input) && NativeBatteryModule.energy(input) == 10_000) {
            if (items[2].isEmpty()) { items[2] = input; items[0] = ItemStack.EMPTY; progress = 0; setChanged(); }
            return;
        }
        // Sunlight is checked before fuel, so no fuel burns in the dark or rain.
        if (!hasSunlight()) return;
        int remaining = fuelRemaining;
        // A new fuel item is consumed only when the current one is spent; with no valid fuel the
        // tick ends without any progress.
        if (remaining <= 0) {
            remaining = fuelTicks(items[1]);
            if (remaining == 0) return;
            items[1].shrink(1);
            fuelDuration = remaining;
        }
        fuelRemaining = remaining - 1;
        // The battery gains 50 per tick, and progress is scaled from its charge: for example,
        // 5,000 of 10,000 gives 5000 * 200 / 10000 = 100.
        if (NativeBatteryModule.valid(input)) {
            NativeBatteryModule.transfer(input, 50, false, true);
            progress = NativeBatteryModule.energy(input) * 200 / 10_000;
        } else if (++progress >= 200) {
            input.shrink(1);
            if (items[2].isEmpty()) items[2] = new ItemStack((ItemLike) EvmeVelBootstrap.MATTER_INGOT.get());
            else items[2].grow(1);
            progress = 0;
        }
        setChanged();
    }

    @Override public int getContainerSize() { return 3; }
    @Override public boolean isEmpty() { for (ItemStack stack : items) if (!stack.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < 3 ? items[slot] : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) {
        if (!available() || slot < 0 || slot >= 3 || count <= 0) return ItemStack.EMPTY;
        ItemStack result = items[slot].split(count);
        if (!result.isEmpty()) setChanged();
        return result;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (!available() || slot < 0 || slot >= 3) return ItemStack.EMPTY;
        ItemStack result = items[slot];
        items[slot] = ItemStack.EMPTY;
        setChanged();
        return result;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (!available() || slot < 0 || slot >= 3) return;
        // Putting a different item or component set into the input restarts progress, so partial
        // work does not carry over to the new item.
        if (slot == 0 && !ItemStack.isSameItemSameComponents(items[0], stack)) progress = 0;
        items[slot] = stack;
        // The stored stack itself is trimmed to min(64, max stack size); a 100-count stack becomes
        // 64.
        if (!stack.isEmpty() && stack.getCount() > Math.min(64, stack.getMaxStackSize())) {
            stack.setCount(Math.min(64, stack.getMaxStackSize()));
        }
        setChanged();
    }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return !inert && (slot == 0 ? acceptsInput(stack) : slot == 1 && fuelTicks(stack) > 0);
    }
    @Override public boolean stillValid(Player player) { return canUse(player); }
    @Override public void clearContent() {
        if (!available()) return;
        Arrays.fill(items, ItemStack.EMPTY);
        progress = 0;
        setChanged();
    }
    @Override public int[] getSlotsForFace(Direction side) {
        // The top face reaches the input, the bottom face reaches the output and then the fuel,
        // and the sides reach only the fuel.
        return side == Direction.UP ? new int[] {0} : side == Direction.DOWN ? new int[] {2, 1} : new int[] {1};
    }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // A null side lets any slot accept what `canPlaceItem` allows; otherwise the top feeds
        // only the input and the sides only the fuel.
        return available() && canPlaceItem(slot, stack) && (side == null
            || side == Direction.UP && slot == 0
            || side != Direction.DOWN && side != Direction.UP && slot == 1);
    }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Through the bottom face, the fuel slot gives up only buckets or water buckets; every
        // other slot and face allows extraction.
        return available() && slot >= 0 && slot < 3 && (side != Direction.DOWN || slot != 1
            || stack.is(Items.BUCKET) || stack.is(Items.WATER_BUCKET));
    }
    public List<ItemStack> drain() {
        // Unlike `available`, this needs only a non-client level, so the contents can still be
        // handed out without the server-thread or loaded-chunk check.
        if (inert || isRemoved() || level == null || level.isClientSide || held() || level.getBlockEntity(worldPosition) != this) return List.of();
        ArrayList<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < 3; slot++) {
            if (!items[slot].isEmpty()) result.add(items[slot]);
            items[slot] = ItemStack.EMPTY;
        }
        progress = 0;
        setChanged();
        return result;
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // An inert block writes back exactly what it loaded, without its own fields or the base
        // class data.
        if (inert) { tag.merge(retained.copy()); NativePlatformComponents.clearForInertSave(this); return; }
        // Retained keys go first, so the fields written after them replace any matching keys.
        tag.merge(retained.copy());
        super.saveAdditional(tag, registries);
        tag.putInt("NativeInfuserSchema", 1);
        tag.putInt("FuelRemaining", fuelRemaining);
        tag.putInt("FuelDuration", fuelDuration);
        tag.putInt("Progress", progress);
        ListTag list = new ListTag();
        for (int slot = 0; slot < 3; slot++) if (!items[slot].isEmpty()) {
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte)slot);
            entry.put("Stack", items[slot].save(registries));
            list.add(entry);
        }
        tag.put("Items", list);
    }

    // Reads a bounded timer; legacy data stores timers as shorts.
    private static int integer(CompoundTag tag, String key, int fallback, int maximum, boolean legacy) {
        if (!tag.contains(key)) return fallback;
        // A key of the wrong tag type is rejected rather than read as 0; for example, a legacy int
        // `BurnTime` throws.
        if (!tag.contains(key, legacy ? Tag.TAG_SHORT : Tag.TAG_INT)) throw new IllegalArgumentException("Infuser timer type " + key);
        int value = legacy ? tag.getShort(key) : tag.getInt(key);
        if (value < 0 || value > maximum) throw new IllegalArgumentException("Infuser timer bound " + key);
        return value;
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Work happens on a copy so that a failure can keep the tag exactly as it arrived.
        CompoundTag original = tag.copy();
        try {
            NativePlatformComponents.requireSupported(original, registries);
            if (tag.contains("ForgeCaps") && (!tag.contains("ForgeCaps", Tag.TAG_COMPOUND) || !tag.getCompound("ForgeCaps").isEmpty())) {
                throw new IllegalArgumentException("Unsupported Infuser capability owner");
            }
            // Tags without a schema key are read as the older layout with `BurnTime`/`CookTime`
            // shorts; schema 1 uses ints and must not also carry the old keys.
            boolean legacy = !tag.contains("NativeInfuserSchema");
            if (!legacy && (!tag.contains("NativeInfuserSchema", Tag.TAG_INT) || tag.getInt("NativeInfuserSchema") != 1)) {
                throw new IllegalArgumentException("Infuser schema");
            }
            if (!legacy && (tag.contains("BurnTime") || tag.contains("CookTime") || tag.contains("CookTimeTotal"))) {
                throw new IllegalArgumentException("Mixed Infuser timelines");
            }
            int nextFuel = integer(tag, legacy ? "BurnTime" : "FuelRemaining", 0, 300, legacy);
            // Legacy data has no fuel duration, so it loads as 0.
            int nextDuration = legacy ? 0 : integer(tag, "FuelDuration", 0, 300, false);
            int nextProgress = integer(tag, legacy ? "CookTime" : "Progress", 0, 200, legacy);
            // A legacy `CookTimeTotal` must be absent or exactly 200: values above 200 fail the
            // bound check and smaller ones fail here.
            if (legacy && integer(tag, "CookTimeTotal", 200, 200, true) != 200) {
                throw new IllegalArgumentException("Infuser cook duration");
            }
            // With a known duration, the remaining fuel cannot exceed it; for example, 50
            // remaining of 33 is rejected.
            if (!legacy && nextDuration != 0 && nextFuel > nextDuration) {
                throw new IllegalArgumentException("Infuser fuel timeline");
            }
            ItemStack[] staged = new ItemStack[] {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
            boolean[] seen = new boolean[3];
            // `Items`, if present, must be a list of compounds with at most three entries.
            if (tag.contains("Items") && (!(tag.get("Items") instanceof ListTag list)
                || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND || list.size() > 3)) {
                throw new IllegalArgumentException("Infuser inventory schema");
            }
            for (Tag value : tag.getList("Items", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag)value;
                if (!entry.contains("Slot", Tag.TAG_BYTE)) throw new IllegalArgumentException("Infuser slot type");
                // The byte is read unsigned, so a stored -1 becomes 255 and is rejected.
                int slot = entry.getByte("Slot") & 255;
                if (slot >= 3 || seen[slot]) throw new IllegalArgumentException("Infuser duplicate slot");
                seen[slot] = true;
                ItemStack stack;
                if (!legacy) {
                    // Modern entries may hold only `Slot` and `Stack`, and the decoded stack must
                    // save back to the same compound, so data that would be lost on re-saving
                    // fails the load.
                    if (!entry.getAllKeys().equals(Set.of("Slot", "Stack")) || !entry.contains("Stack", Tag.TAG_COMPOUND)) {
                        throw new IllegalArgumentException("Infuser item envelope");
                    }
                    CompoundTag encoded = entry.getCompound("Stack");
                    stack = NativeInventoryItems.modern(encoded, registries);
                    if (!encoded.equals(stack.save(registries))) throw new IllegalArgumentException("Infuser lossy item components");
                } else if (entry.getString("id").equals("evmevel:battery_module")) {
                    stack = NativeRackData.readItem(entry, registries);
                } else {
                    stack = NativeInventoryItems.legacy(entry, registries);
                }
                // Each stack must be non-empty, within min(64, max stack size), free of contained
                // ownership and valid for its slot; the output accepts only matter ingots or
                // batteries.
                if (stack.isEmpty() || stack.getCount() > Math.min(64, stack.getMaxStackSize())
                    || NativeInventoryItems.containedOwnership(stack)
                    || (slot == 0 ? !acceptsInput(stack)
                    : slot == 1 ? fuelTicks(stack) <= 0
                    : !stack.is((Item) EvmeVelBootstrap.MATTER_INGOT.get()) && !NativeBatteryModule.valid(stack))) {
                    throw new IllegalArgumentException("Infuser saved slot owner");
                }
                staged[slot] = stack;
            }
            // Ingot progress resets on reaching 200, so a saved 200 is possible only for a fully
            // charged battery in the input.
            if (nextProgress == 200 && !NativeBatteryModule.valid(staged[0])) {
                throw new IllegalArgumentException("Infuser completed work without battery owner");
            }
            // Base class loading runs inside the guard, and nothing is committed until it reports
            // success.
            try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(original, registries);
                guard.requireSuccessful();
            }
            // The staged values replace the live ones only after every check passes, so a failed
            // load never leaves them half updated.
            items = staged;
            fuelRemaining = nextFuel;
            fuelDuration = nextDuration;
            progress = nextProgress;
            retained = original;
            // Keys this class owns are removed, and what remains is kept and merged back on the
            // next save.
            for (String key : List.of("id", "x", "y", "z", "Items", "NativeInfuserSchema", "FuelRemaining",
                "FuelDuration", "Progress", "BurnTime", "CookTime", "CookTimeTotal")) retained.remove(key);
            NativePlatformComponents.forgetLoadedFields(retained);
            inert = false;
        } catch (RuntimeException failed) {
            retained = original;
            inert = true;
            Arrays.fill(items, ItemStack.EMPTY);
            progress = 0;
            fuelDuration = 0;
            fuelRemaining = 0;
        }
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only the inert flag; slot contents and timers reach them through the
        // menu.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("InfuserInert", inert);
        return tag;
    }
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { inert = tag.getBoolean("InfuserInert"); }
}
