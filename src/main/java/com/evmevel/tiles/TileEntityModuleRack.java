/*
 * Keeps up to four module stacks in a rack block entity, derives a packed kind code and a primary
 * autopilot slot from them, and exposes any battery modules as an energy store on the block's rear
 * face. Every edit to the slots follows the same order: unregister the redstone receivers, save
 * the primary module's navigation state, change the stacks, reload kinds and navigation,
 * re-register, then call changed(), which bumps the revision and publishes. The server saves real
 * stacks. Clients get only masks, kinds, charge and autopilot settings, and readVisualData
 * rebuilds placeholder stacks from these, using an epoch and the revision to drop stale updates. A
 * load that throws leaves the rack inert, and the raw saved tag is written back unchanged.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.copier.CopyTransactions;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.rack.LegacyAutopilotData;
import com.evmevel.rack.LegacyAutopilotMigration;
import com.evmevel.rack.ModuleAutopilotData;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.rack.ModuleRackOutput;
import com.evmevel.rack.ModuleRackPolicy;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The lowest-numbered autopilot module acts as the primary, and its state is swapped in and out of
 * the inherited autopilot fields by loadNavigation and saveNavigation.
 */
public final class TileEntityModuleRack extends TileEntityAutopilot implements ITickable {
    /**
     * Shared by all instances, so each rack object takes a distinct, increasing epoch. A client
     * can then tell a newer server-side instance from an older one at the same position.
     */
    private static final AtomicLong NEXT_EPOCH = new AtomicLong();
    /**
     * Caps the navigation status label at 256 characters, both when it is sent and when it is
     * received.
     */
    private static final int MAX_NAVIGATION_LABEL = 256;
    private final long localEpoch = NEXT_EPOCH.incrementAndGet();
    /**
     * Stays 0 until a sync carrying a positive RackEpoch arrives. getIncarnation falls back to
     * localEpoch until then.
     */
    private long receivedEpoch;
    /**
     * The array index is the slot number, and an empty stack marks an empty slot. On clients these
     * are placeholder stacks rebuilt in readVisualData, not the saved items.
     */
    private final ItemStack[] modules = {ItemStack.field_190927_a, ItemStack.field_190927_a,
            ItemStack.field_190927_a, ItemStack.field_190927_a};
    /**
     * Bumped by insertModule each time a slot is filled. configureModule refuses an edit whose
     * sequence no longer matches, so an edit aimed at a module that has since been replaced is
     * rejected.
     */
    private final long[] insertionSequences = new long[4];
    /**
     * Bit n is set while slot n holds a module. The field is volatile, so a read from another
     * thread sees the latest write.
     */
    private volatile int occupiedMask;
    /**
     * Always a subset of occupiedMask and selects which occupied slots are drawn. changed() resets
     * it to occupiedMask, while clients may narrow it.
     */
    private volatile int renderMask;
    private long revision;
    /**
     * Slot index of the first autopilot module, or -1 when none is installed. The tile itself acts
     * as that slot's redstone receiver.
     */
    private int primary = -1;
    /**
     * Packed per-slot kinds: two bits per slot in bits 0 to 7 (1 for a plain module, 2 for
     * autopilot, 3 for battery), plus a speed flag at bit 8 + slot. readVisualData masks it to 12
     * bits.
     */
    private int moduleKinds;
    /**
     * The kinds as they were before the latest client sync, exposed through previousModuleKind for
     * comparison against the new state.
     */
    private int previousModuleKinds;
    /**
     * True while the inherited autopilot data is being re-read. It makes changed() and
     * saveNavigation return early, so that re-read cannot write back or publish half-loaded state.
     */
    private boolean loadingModules;
    /**
     * A copy of the tag whose load failed. Non-null makes the rack inert. On clients it is set to
     * an empty compound when the server reports the rack inert.
     */
    private NBTTagCompound failedLoad;
    private LegacyAutopilotData legacyBlockData;
    private NBTTagCompound legacyOriginal;

    /**
     * Inert racks refuse every edit, expose no capabilities and save failedLoad unchanged.
     */
    public boolean inert() { return failedLoad != null; }
    /**
     * One channel member per slot. Only the ones for non-primary autopilot slots are ever
     * registered, because the primary slot is served by the tile itself.
     */
    private final ModuleReceiver[] receivers = {new ModuleReceiver(0), new ModuleReceiver(1),
            new ModuleReceiver(2), new ModuleReceiver(3)};
    /**
     * -1 means no housing texture is chosen. Any other value must pass
     * ScreenHousingTextures.validChoice.
     */
    private int housingTexture = -1;
    private boolean emitRedstone;
    private boolean powerOut;
    /**
     * Set when battery energy moved without changing any drawn charge level. The tick flushes it
     * with a full changed() at most once every 10 world ticks.
     */
    private boolean pendingChargeSync;

    @Override
    public void func_73660_a() {
        // Runs only on the server side and only when the world time is a multiple of 10. This
        // batches small charge changes into one sync instead of one per transfer.
        if (pendingChargeSync && field_145850_b != null && !field_145850_b.field_72995_K
                && field_145850_b.func_82737_E() % 10L == 0) changed();
        // Pushes only when the rack is in output mode, the live-power checks pass and some battery
        // charge remains.
        if (!powerOut || !livePower() || batteryEnergy() == 0) return;
        // The rear face is the opposite of the block's FACING property, the same face that
        // powerAvailable exposes.
        EnumFacing rear = field_145850_b.func_180495_p(field_174879_c)
                .func_177229_b(BlockModuleRack.FACING).func_176734_d();
        BlockPos at = field_174879_c.func_177972_a(rear);
        // Gives up when the world reports the rear position as not available, so a neighbor is
        // never looked up there.
        if (!field_145850_b.func_175668_a(at, false)) return;
        TileEntity neighbor = field_145850_b.func_175625_s(at);
        IEnergyStorage target = neighbor == null ? null :
                neighbor.getCapability(CapabilityEnergy.ENERGY, rear.func_176734_d());
        if (target == null || !target.canReceive()) return;
        // Two simulations come first, then the real receive, and only the amount actually received
        // is extracted. For example, 600 stored with a neighbor taking 400 gives offered 600,
        // accepted 400 and a real receive of 400, so 400 is extracted. No more than 1000 moves per
        // tick.
        int offered = extractBatteryEnergy(1_000, true);
        int accepted = target.receiveEnergy(offered, true);
        if (accepted > 0) extractBatteryEnergy(target.receiveEnergy(Math.min(offered, accepted),
                false), false);
    }

    public boolean powerOut() { return powerOut; }

    public void setPowerOut(boolean value) {
        if (powerOut != value) { powerOut = value; configurationChanged(); }
    }

    /**
     * Requires an editable rack on the server thread (or no server attached), a module rack block
     * still at the position, and no arm or copier transaction holding a lock on it.
     */
    private boolean livePower() {
        return field_145850_b != null && canMutate()
                && (field_145850_b.func_73046_m() == null
                        || field_145850_b.func_73046_m().func_152345_ab())
                && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockModuleRack
                && !ArmTransactions.locked(field_145850_b, field_174879_c)
                && !CopyTransactions.locked(field_145850_b, field_174879_c);
    }

    /**
     * Only the rear face qualifies, so a null side or any other face gets no energy capability.
     */
    private boolean powerAvailable(EnumFacing side) {
        return livePower() && side == func_145831_w().func_180495_p(field_174879_c)
                .func_177229_b(BlockModuleRack.FACING).func_176734_d();
    }

    /**
     * The port's direction follows powerOut. With powerOut off, it only accepts energy into the
     * batteries. With it on, it only gives energy out. Stored and capacity values are reported in
     * both modes.
     */
    private final IEnergyStorage batteryPort = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return livePower() && !powerOut ? receiveBatteryEnergy(amount, simulate) : 0;
        }
        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return livePower() && powerOut ? extractBatteryEnergy(amount, simulate) : 0;
        }
        @Override
        public int getEnergyStored() { return batteryEnergy(); }
        @Override
        public int getMaxEnergyStored() { return batteryCapacity(); }
        @Override
        public boolean canReceive() { return livePower() && !powerOut; }
        @Override
        public boolean canExtract() { return livePower() && powerOut; }
    };
    public final ModuleRackOutput output = new ModuleRackOutput(this);
    /**
     * The packed charge levels captured just before the latest client sync, read back per slot
     * through previousBatteryPixels.
     */
    private int previousBatteryPixels;

    public int getHousingTexture() { return housingTexture; }

    public boolean emitsRedstone() { return emitRedstone; }

    /**
     * && binds tighter than ||, so -1 (no housing) is accepted, anything below -1 throws, and any
     * non-negative value must be a valid choice. An unchanged value publishes nothing.
     */
    public void setHousingTexture(int choice) {
        if (choice < -1 || choice >= 0 && !ScreenHousingTextures.validChoice(choice))
            throw new IllegalArgumentException("Invalid rack housing");
        if (housingTexture != choice) { housingTexture = choice; configurationChanged(); }
    }

    public void setEmitsRedstone(boolean value) {
        if (emitRedstone != value) { emitRedstone = value; configurationChanged(); }
    }

    /**
     * Both configuration setters route through here, so any setting change triggers the same full
     * publish as a module edit.
     */
    public void configurationChanged() { changed(); }

    public int getOccupiedMask() { return occupiedMask; }

    public int getRenderMask() { return renderMask; }

    /** Revision bumped on every published module-state change. */
    public long getRevision() { return revision; }

    /** Epoch received from the server, or this instance's own epoch before any was received. */
    public long getIncarnation() { return receivedEpoch > 0 ? receivedEpoch : localEpoch; }

    /** Insertion counter of the slot, or 0 for an invalid slot. */
    public long getInsertionSequence(int slot) {
        return ModuleRackGeometry.validSlot(slot) ? insertionSequences[slot] : 0L;
    }

    /** Defensive copy of the stack in the slot. */
    public ItemStack getStackInSlot(int slot) {
        return ModuleRackGeometry.validSlot(slot) ? modules[slot].func_77946_l() : ItemStack.field_190927_a;
    }

    /**
     * Blank, speed and autopilot modules are accepted by item identity. Batteries are accepted
     * only through ModuleBatteryData.valid, and an empty stack is always refused.
     */
    public static boolean accepts(ItemStack stack) {
        return !stack.func_190926_b() && (stack.func_77973_b() == com.evmevel.items.ModItems.BLANK_MODULE
                || stack.func_77973_b() == com.evmevel.items.ModItems.SPEED_MODULE
                || stack.func_77973_b() == com.evmevel.items.ModItems.AUTOPILOT_MODULE
                || ModuleBatteryData.valid(stack));
    }

    /**
     * Passes with no world attached, for a detached rack. Otherwise it needs a non-vehicle server
     * world, an instance that is not invalidated, a loaded position, and the world still mapping
     * that position to this exact instance, so a stale replaced object cannot edit.
     */
    private boolean canMutate() {
        return !inert() && (field_145850_b == null || !(field_145850_b instanceof VehicleWorld)
                && !field_145850_b.field_72995_K && !func_145837_r()
                && field_145850_b.func_175667_e(field_174879_c)
                && field_145850_b.func_175625_s(field_174879_c) == this);
    }

    /** Places a single-item copy of the held module into an empty slot. */
    public boolean insertModule(int slot, ItemStack held, boolean creative) {
        // Fails without side effects on an invalid or occupied slot, an unacceptable stack or an
        // uneditable rack.
        if (!canMutate() || !ModuleRackGeometry.validSlot(slot)
                || !modules[slot].func_190926_b() || !accepts(held)) return false;
        // The primary's state is saved before the stacks change because inserting can change which
        // slot is primary. Receivers are unregistered first so the channel system never sees the
        // half-edited set.
        suspendReceivers();
        saveNavigation();
        ItemStack inserted = held.func_77946_l();
        // Only one item enters the slot. The caller's stack shrinks by one unless in creative
        // mode.
        inserted.func_190920_e(1);
        // ModuleAutopilotData.placed is applied only when the rack is in a world.
        if (field_145850_b != null && inserted.func_77973_b()
                == com.evmevel.items.ModItems.AUTOPILOT_MODULE)
            ModuleAutopilotData.placed(inserted);
        modules[slot] = inserted;
        if (!creative) held.func_190918_g(1);
        occupiedMask |= 1 << slot;
        // next() wraps instead of overflowing, so the sequence never returns to 0.
        insertionSequences[slot] = next(insertionSequences[slot]);
        loadNavigation();
        resumeReceivers();
        changed();
        return true;
    }

    /** Removes and returns the stored stack, or EMPTY for an empty slot. */
    public ItemStack removeModule(int slot) {
        // Returns the stored stack object itself, after saveNavigation has written the live
        // autopilot state into it. Invalid or empty slots return EMPTY with nothing changed.
        if (!canMutate() || !ModuleRackGeometry.validSlot(slot)) return ItemStack.field_190927_a;
        ItemStack removed = modules[slot];
        if (removed.func_190926_b()) return ItemStack.field_190927_a;
        suspendReceivers();
        saveNavigation();
        modules[slot] = ItemStack.field_190927_a;
        occupiedMask &= ~(1 << slot);
        loadNavigation();
        resumeReceivers();
        changed();
        return removed;
    }

    /** Removes and returns every inserted module at once. */
    public net.minecraft.util.NonNullList<ItemStack> drainModules() {
        // Uses the same admission checks as canMutate, then empties every slot. Receivers are not
        // re-registered, because with no autopilot left there is nothing to register.
        net.minecraft.util.NonNullList<ItemStack> result
                = net.minecraft.util.NonNullList.func_191196_a();
        if (inert()) return result;
        if (field_145850_b != null && (field_145850_b.field_72995_K || field_145850_b instanceof VehicleWorld
                || func_145837_r() || !field_145850_b.func_175667_e(field_174879_c)
                || field_145850_b.func_175625_s(field_174879_c) != this)) return result;
        suspendReceivers();
        saveNavigation();
        for (int slot = 0; slot < modules.length; slot++) {
            if (!modules[slot].func_190926_b()) result.add(modules[slot]);
            modules[slot] = ItemStack.field_190927_a;
        }
        loadNavigation();
        // Publishes only if something was installed, so draining an empty rack leaves the revision
        // unchanged and marks nothing dirty. Unlike changed(), it sends no block-update
        // notification.
        if (occupiedMask != 0) {
            renderMask = 0;
            occupiedMask = 0;
            revision = next(revision);
            output.publish();
            func_70296_d();
        }
        return result;
    }

    /**
     * Wraps from Long.MAX_VALUE to 1, skipping 0 and negatives. readVisualData accepts the step
     * MAX_VALUE to 1 as newer.
     */
    private static long next(long value) {
        return value == Long.MAX_VALUE ? 1 : value + 1;
    }

    /** Publishes a module-state edit to both the saved world and tracking clients. */
    @Override
    public void changed() {
        // Does nothing while modules are being reloaded or while the rack is inert.
        if (loadingModules || inert()) return;
        // A full publish carries the current charge, so any deferred charge sync is settled here.
        pendingChargeSync = false;
        saveNavigation();
        revision = next(revision);
        // Every occupied slot becomes drawable again after a server-side edit.
        renderMask = occupiedMask;
        output.publish();
        func_70296_d();
        if (field_145850_b == null) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        // Old and new state are the same here. Flag 2 asks the world to send the block update to
        // clients, which then pull the sync packet.
        field_145850_b.func_184138_a(field_174879_c, state, state, 2);
    }

    /**
     * Bits for empty slots are dropped, so the mask stays within occupiedMask. Only a client-side,
     * non-vehicle world re-renders the block.
     */
    public void setRenderMask(int mask) {
        mask &= occupiedMask;
        if (renderMask == mask) return;
        renderMask = mask;
        if (field_145850_b != null && field_145850_b.field_72995_K && !(field_145850_b instanceof VehicleWorld))
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        if (inert()) { tag.func_179237_a(failedLoad.func_74737_b()); return tag; }
        saveNavigation();
        writeTileIdentity(tag);
        NBTTagList items = new NBTTagList();
        for (int slot = 0; slot < modules.length; slot++) {
            if (modules[slot].func_190926_b()) continue;
            // Each stored stack is written with an extra Slot byte. The reader strips that byte
            // before comparing the round trip.
            NBTTagCompound item = modules[slot].func_77955_b(new NBTTagCompound());
            item.func_74774_a("Slot", (byte) slot);
            items.func_74742_a(item);
        }
        tag.func_74782_a("Items", items);
        if (housingTexture >= 0) tag.func_74768_a("RackHousing", housingTexture);
        tag.func_74757_a("RackPowerOut", powerOut);
        if (emitRedstone) tag.func_74757_a("RackEmit", true);
        if (legacyOriginal != null) tag.func_74782_a("RackLegacyAutopilot", legacyOriginal.func_74737_b());
        writeVisualData(tag);
        // When legacy autopilot data exists, the result is whatever LegacyAutopilotMigration's
        // preserve returns for this tag.
        return legacyBlockData == null ? tag : legacyBlockData.preserve(tag);
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        NBTTagCompound original = tag.func_74737_b();
        // Set before any check, so a throw at any point leaves the rack inert holding this copy.
        failedLoad = original;
        try {
        // Type ids used: 3 is int, 1 is byte, 4 is long, 9 is list, 10 is compound. Booleans must
        // be bytes equal to 0 or 1, and sequences must be non-negative longs.
        if (tag.func_74764_b("RackHousing") && (!tag.func_150297_b("RackHousing", 3)
                || tag.func_74762_e("RackHousing") < -1
                || tag.func_74762_e("RackHousing") >= 0
                && !ScreenHousingTextures.validChoice(tag.func_74762_e("RackHousing"))))
            throw new IllegalArgumentException("Invalid saved Rack housing");
        if (tag.func_74764_b("RackEmit") && (!tag.func_150297_b("RackEmit", 1)
                || tag.func_74771_c("RackEmit") < 0 || tag.func_74771_c("RackEmit") > 1))
            throw new IllegalArgumentException("Invalid saved Rack output");
        if (tag.func_74764_b("RackPowerOut") && (!tag.func_150297_b("RackPowerOut", 1)
                || tag.func_74771_c("RackPowerOut") < 0 || tag.func_74771_c("RackPowerOut") > 1))
            throw new IllegalArgumentException("Invalid Rack power direction");
        for (String key : new String[]{"Revision", "Insert0", "Insert1",
                "Insert2", "Insert3"}) {
            if (tag.func_74764_b(key) && (!tag.func_150297_b(key, 4) || tag.func_74763_f(key) < 0))
                throw new IllegalArgumentException("Invalid saved Rack sequence");
        }
        // Allows at most four entries, and a non-empty list must hold compounds.
        if (tag.func_74764_b("Items") && (!tag.func_150297_b("Items", 9)
                || ((NBTTagList) tag.func_74781_a("Items")).func_74745_c() > modules.length
                || ((NBTTagList) tag.func_74781_a("Items")).func_74745_c() > 0
                && ((NBTTagList) tag.func_74781_a("Items")).func_150303_d() != 10))
            throw new IllegalArgumentException("Invalid saved Rack inventory");
        ItemStack[] staged = {ItemStack.field_190927_a, ItemStack.field_190927_a,
                ItemStack.field_190927_a, ItemStack.field_190927_a};
        NBTTagList items = tag.func_150295_c("Items", 10);
        for (int index = 0; index < items.func_74745_c(); index++) {
            NBTTagCompound row = items.func_150305_b(index);
            if (!row.func_150297_b("Slot", 1)) throw new IllegalArgumentException("Invalid saved Rack slot");
            // & 255 reads the byte as unsigned, so a negative byte becomes 128 to 255 and fails
            // validSlot. A second entry for an already-staged slot also throws.
            int slot = row.func_74771_c("Slot") & 255;
            if (!ModuleRackGeometry.validSlot(slot) || !staged[slot].func_190926_b())
                throw new IllegalArgumentException("Duplicate or invalid saved Rack slot");
            ItemStack stack = new ItemStack(row);
            NBTTagCompound raw = row.func_74737_b();
            raw.func_82580_o("Slot");
            // The stack must hold exactly one item and must write back to exactly the saved
            // compound minus Slot. Anything that does not round-trip unchanged is refused.
            if (!accepts(stack) || stack.func_190916_E() != 1
                    || !stack.func_77955_b(new NBTTagCompound()).equals(raw))
                throw new IllegalArgumentException("Unknown saved Rack module owner");
            // Autopilot settings are read here, before commit. Any RuntimeException from that read
            // falls into the catch and makes the rack inert.
            if (stack.func_77973_b() == com.evmevel.items.ModItems.AUTOPILOT_MODULE)
                ModuleAutopilotData.settings(stack);
            staged[slot] = stack;
        }
        super.func_145839_a(tag);
        housingTexture = tag.func_150297_b("RackHousing", 3) && ScreenHousingTextures
                .validChoice(tag.func_74762_e("RackHousing")) ? tag.func_74762_e("RackHousing") : -1;
        emitRedstone = tag.func_74767_n("RackEmit");
        powerOut = tag.func_74767_n("RackPowerOut");
        output.loaded(tag);
        int occupied = 0;
        // Both masks are rebuilt from the staged stacks, not from the saved ModuleMask.
        for (int slot = 0; slot < 4; slot++) {
            modules[slot] = staged[slot];
            if (!staged[slot].func_190926_b()) occupied |= 1 << slot;
        }
        renderMask = occupied;
        occupiedMask = occupied;
        // Recomputes kinds and primary, then loads the primary's stored navigation into the
        // inherited fields.
        loadNavigation();
        revision = Math.max(0L, tag.func_74763_f("Revision"));
        for (int slot = 0; slot < modules.length; slot++)
            insertionSequences[slot] = Math.max(0L, tag.func_74763_f("Insert" + slot));
        legacyOriginal = tag.func_150297_b("RackLegacyAutopilot", 10)
                ? tag.func_74775_l("RackLegacyAutopilot").func_74737_b() : null;
        legacyBlockData = LegacyAutopilotMigration.preservation(tag,
                writeTileIdentity(new NBTTagCompound()));
        // Reached only after every step succeeded, which clears the inert state.
        failedLoad = null;
        } catch (RuntimeException failure) {
            // Only RuntimeException is caught. The rack is left empty with no primary, and the
            // inherited autopilot fields are reset from an empty compound under the loading guard,
            // so changed() stays silent.
            failedLoad = original;
            Arrays.fill(modules, ItemStack.field_190927_a);
            previousModuleKinds = moduleKinds = renderMask = occupiedMask = 0;
            primary = -1;
            loadingModules = true;
            try { readAutopilotData(new NBTTagCompound()); }
            finally { loadingModules = false; }
        }
    }

    /**
     * Writes only data shared by the save and sync paths: masks, kinds, battery charge and
     * sequences.
     */
    private NBTTagCompound writeVisualData(NBTTagCompound tag) {
        tag.func_74768_a("ModuleMask", occupiedMask);
        // ModuleKinds is omitted when it equals ModuleRackPolicy.blankKinds(occupiedMask), which
        // is the same default the reader falls back to.
        if (moduleKinds != ModuleRackPolicy.blankKinds(occupiedMask))
            tag.func_74768_a("ModuleKinds", moduleKinds);
        for (int slot = 0; slot < 4; slot++)
            if (moduleKind(slot) == 3)
                tag.func_74768_a("BatteryCharge" + slot,
                        ModuleBatteryData.energy(modules[slot]));
        tag.func_74772_a("Revision", revision);
        for (int slot = 0; slot < modules.length; slot++)
            tag.func_74772_a("Insert" + slot, insertionSequences[slot]);
        return tag;
    }

    /**
     * Builds the client view, which has no real item stacks.
     */
    private NBTTagCompound writeSyncData(NBTTagCompound tag) {
        writeVisualData(tag);
        tag.func_74757_a("RackInert", inert());
        if (housingTexture >= 0) tag.func_74768_a("RackHousing", housingTexture);
        tag.func_74757_a("RackPowerOut", powerOut);
        if (emitRedstone) tag.func_74757_a("RackEmit", true);
        NBTTagCompound transmission = output.publicSettings();
        if (transmission != null) tag.func_74782_a("RackTransmission", transmission);
        // Each autopilot slot's channels, activation and route marker are sent under ModuleConfig
        // plus the slot number, so the client can rebuild that placeholder's settings.
        for (int slot = 0; slot < modules.length; slot++) {
            if (moduleKind(slot) != 2) continue;
            AutopilotModuleSettings config = moduleSettings(slot);
            NBTTagCompound data = new NBTTagCompound();
            ChannelData.write(data, config.channels);
            data.func_74768_a("AutopilotTrigger", config.activation);
            data.func_74778_a("RouteMarker", config.marker);
            data.func_74768_a("RouteMarkerMeta", config.markerMetadata);
            tag.func_74782_a("ModuleConfig" + slot, data);
        }
        // Navigation fields are sent only when exactly one autopilot is installed.
        if (canDepart()) {
            tag.func_74757_a("RackNavigationEnabled", enabled());
            tag.func_74778_a("RackNavigationLabel", navigationLabel(status));
        }
        tag.func_74772_a("RackEpoch", localEpoch);
        return tag;
    }

    /**
     * For example, a 300-character status is cut to its first 256 characters, and shorter strings
     * pass through unchanged.
     */
    private static String navigationLabel(String value) {
        return value.length() > MAX_NAVIGATION_LABEL
                ? value.substring(0, MAX_NAVIGATION_LABEL) : value;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        NBTTagCompound tag = new NBTTagCompound();
        ResourceLocation id = TileEntity.func_190559_a(getClass());
        if (id != null) tag.func_74778_a("id", id.toString());
        tag.func_74768_a("x", field_174879_c.func_177958_n());
        tag.func_74768_a("y", field_174879_c.func_177956_o());
        tag.func_74768_a("z", field_174879_c.func_177952_p());
        return writeSyncData(tag);
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, writeSyncData(new NBTTagCompound()));
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        // Packets are handled as incremental updates, which are subject to the epoch and revision
        // ordering. Update tags are handled as initial loads.
        readVisualData(packet.func_148857_g(), false);
    }

    @Override
    public void handleUpdateTag(NBTTagCompound tag) { readVisualData(tag, true); }

    /**
     * Drops any update carrying an epoch older than the one already received, since it comes from
     * an earlier server instance. A different, newer epoch is a replacement and resets slot
     * history.
     */
    private void readVisualData(NBTTagCompound tag, boolean initial) {
        long epoch = Math.max(0L, tag.func_74763_f("RackEpoch"));
        if (epoch > 0 && receivedEpoch > 0 && epoch < receivedEpoch) return;
        boolean replacement = epoch > 0 && epoch != receivedEpoch;
        long incoming = Math.max(0L, tag.func_74763_f("Revision"));
        // A non-initial update with a lower revision is stale and ignored, except for the wrap.
        // For example, revision 5 with incoming 4 is dropped, while revision Long.MAX_VALUE with
        // incoming 1 is accepted.
        if (!replacement && !initial && incoming < revision
                && (revision != Long.MAX_VALUE || incoming != 1)) return;
        // A replacement starts from mask 0 and zero sequences, so every occupied slot counts as
        // newly inserted when compared.
        int previousMask = replacement ? 0 : occupiedMask;
        int mask = tag.func_74762_e("ModuleMask") & 0xf;
        boolean changed = replacement || occupiedMask != mask || incoming != revision;
        if (!initial && !changed) return;
        long[] previousSequences = replacement ? new long[4] : insertionSequences.clone();
        if (replacement) {
            receivedEpoch = epoch;
            renderMask = 0;
        }
        occupiedMask = mask;
        // The client mirrors the server's inert flag only as null or non-null, with no tag
        // contents.
        failedLoad = tag.func_74767_n("RackInert") ? new NBTTagCompound() : null;
        // Charge levels and kinds are captured before the placeholder stacks are rebuilt, so
        // previousBatteryPixels and previousModuleKind describe the state before this update.
        previousBatteryPixels = batteryChargeLevels();
        previousModuleKinds = moduleKinds;
        moduleKinds = tag.func_150297_b("ModuleKinds", 3) ? tag.func_74762_e("ModuleKinds") & 0xfff
                : ModuleRackPolicy.blankKinds(mask);
        // Kind 2 gets an autopilot placeholder carrying the sent settings, kind 4 a speed
        // placeholder, and kind 3 a battery placeholder charged with the sent value clamped to 0
        // to 10000. Any other kind leaves the client stack empty, and occupancy then rests on
        // occupiedMask alone.
        for (int slot = 0; slot < modules.length; slot++) {
            if (moduleKind(slot) == 2) {
                modules[slot] = new ItemStack(com.evmevel.items.ModItems.AUTOPILOT_MODULE);
                ModuleAutopilotData.state(modules[slot],
                        tag.func_74775_l("ModuleConfig" + slot));
            } else if (moduleKind(slot) == 4)
                modules[slot] = new ItemStack(com.evmevel.items.ModItems.SPEED_MODULE);
            else if (moduleKind(slot) == 3) {
                modules[slot] = new ItemStack(com.evmevel.items.ModItems.BATTERY_MODULE);
                ModuleBatteryData.receive(modules[slot], Math.max(0,
                        Math.min(10000, tag.func_74762_e("BatteryCharge" + slot))),
                        false);
            } else modules[slot] = ItemStack.field_190927_a;
        }
        // Without exactly one autopilot, the rack shows "Off" and navigation disabled, whatever
        // the tag holds.
        String label = canDepart() && tag.func_150297_b("RackNavigationLabel", 8)
                ? navigationLabel(tag.func_74779_i("RackNavigationLabel")) : "Off";
        readAutopilotVisual(canDepart() && tag.func_74767_n("RackNavigationEnabled"), label);
        housingTexture = tag.func_150297_b("RackHousing", 3) && ScreenHousingTextures
                .validChoice(tag.func_74762_e("RackHousing")) ? tag.func_74762_e("RackHousing") : -1;
        emitRedstone = tag.func_74767_n("RackEmit");
        powerOut = tag.func_74767_n("RackPowerOut");
        output.readPublic(tag, replacement || initial);
        revision = incoming;
        for (int slot = 0; slot < modules.length; slot++)
            insertionSequences[slot] = Math.max(0L, tag.func_74763_f("Insert" + slot));
        // An incremental update only narrows the drawn set, so newly occupied slots are not added
        // here. With no proxy present, every occupied slot is drawn.
        if (initial) renderMask = occupiedMask;
        else renderMask &= occupiedMask;
        if (com.evmevel.EvmeVel.proxy != null)
            com.evmevel.EvmeVel.proxy.moduleRackUpdated(this, previousMask,
                    previousSequences, initial);
        else renderMask = occupiedMask;
        // Re-renders only when the epoch, mask or revision actually changed.
        if (field_145850_b != null && changed)
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }

    @Override
    public boolean shouldRefresh(World world, net.minecraft.util.math.BlockPos pos,
            IBlockState oldState, IBlockState newState) {
        // The rack object survives block-state changes such as facing. It is replaced only when
        // the block itself changes.
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration is deferred through DeferredTileLoad and skipped in vehicle worlds. The
        // callback checks inert() again because a load may fail before it runs.
        if (!(field_145850_b instanceof VehicleWorld)) DeferredTileLoad.schedule(this, () -> {
            if (!inert()) {
                RedstoneChannels.register(output);
                resumeReceivers();
                output.publish();
            }
        });
    }

    @Override
    public void func_145843_s() {
        suspendReceivers();
        RedstoneChannels.unregister(output);
        if (field_145850_b != null && field_145850_b.field_72995_K && !(field_145850_b instanceof VehicleWorld)
                && com.evmevel.EvmeVel.proxy != null)
            com.evmevel.EvmeVel.proxy.moduleRackRemoved(this);
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        suspendReceivers();
        RedstoneChannels.unregister(output);
        if (field_145850_b != null && field_145850_b.field_72995_K && !(field_145850_b instanceof VehicleWorld)
                && com.evmevel.EvmeVel.proxy != null)
            com.evmevel.EvmeVel.proxy.moduleRackRemoved(this);
        super.onChunkUnload();
    }

    public int moduleKind(int slot) { return ModuleRackPolicy.flightSlotKind(moduleKinds, slot); }
    public int previousModuleKind(int slot) {
        return ModuleRackPolicy.flightSlotKind(previousModuleKinds, slot);
    }
    public int getModuleKinds() { return moduleKinds; }
    /**
     * Counts every autopilot slot, not just the primary, so canDepart is false when two or more
     * are installed.
     */
    public int autopilotCount() {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) if (moduleKind(slot) == 2) count++;
        return count;
    }
    public int primaryModuleSlot() { return primary; }
    @Override
    protected boolean hasNavigationReceiver() { return primary >= 0; }
    /** Departure needs exactly one Autopilot module in the rack. */
    @Override
    protected boolean canDepart() { return autopilotCount() == 1; }
    @Override
    public boolean enabled() { return canDepart() && super.enabled(); }

    /**
     * The tile acts as the receiver for the primary slot. Empty transmitted channels and range -1
     * make it receive-only, like each ModuleReceiver.
     */
    @Override public String transmitterSlot() { return "module_" + primary; }
    @Override public ChannelList transmittedChannels() { return ChannelList.EMPTY; }
    @Override public int transmissionRange() { return -1; }

    /**
     * Throws for any slot not holding an autopilot module. Callers check moduleKind first.
     */
    public AutopilotModuleSettings moduleSettings(int slot) {
        if (moduleKind(slot) != 2)
            throw new IllegalArgumentException("No Autonavigation Module in slot");
        return ModuleAutopilotData.settings(modules[slot]);
    }

    public boolean configureModule(int slot, long sequence,
            AutopilotModuleSettings value) {
        // Sequence must equal the slot's current insertion sequence, so a settings screen opened
        // before the module was swapped cannot edit its replacement.
        if (!canMutate() || moduleKind(slot) != 2 || getInsertionSequence(slot) != sequence)
            return false;
        suspendReceivers();
        saveNavigation();
        ModuleAutopilotData.configure(modules[slot], value);
        loadNavigation();
        resumeReceivers();
        changed();
        return true;
    }

    private void saveNavigation() {
        // Skipped with no primary, during reload, and on a non-vehicle client, so only
        // authoritative state is written into the stack.
        if (primary < 0 || loadingModules || field_145850_b != null && field_145850_b.field_72995_K
                && !(field_145850_b instanceof VehicleWorld)) return;
        NBTTagCompound saved = ModuleAutopilotData.state(modules[primary]);
        // The four departure keys are removed from the old state before writeAutopilotData adds
        // its own fields, so stale departure values survive only if that call writes them again.
        for (String key : new String[]{"AutopilotDepartureSeat",
                "AutopilotDepartureOwnerMost", "AutopilotDepartureOwnerLeast",
                "AutopilotDepartureWaypoint"}) saved.func_82580_o(key);
        ModuleAutopilotData.state(modules[primary], writeAutopilotData(saved));
    }

    /**
     * Resets and rebuilds the kinds, the primary slot and the inherited autopilot fields from the
     * current stacks. The guard keeps changed() inert while readAutopilotData runs.
     */
    private void loadNavigation() {
        loadingModules = true;
        try {
            moduleKinds = 0;
            primary = -1;
            for (int slot = 0; slot < 4; slot++) {
                if (modules[slot].func_190926_b()) continue;
                int kind = modules[slot].func_77973_b() == com.evmevel.items.ModItems.AUTOPILOT_MODULE
                        ? 2 : modules[slot].func_77973_b()
                        == com.evmevel.items.ModItems.BATTERY_MODULE ? 3 : 1;
                // Example: autopilot in slot 0 and speed in slot 2 give 2 from slot 0, plus 1 << 4
                // = 16 for slot 2's kind 1, plus 1 << 10 = 1024 for the speed flag, so 1042.
                moduleKinds |= kind << slot * 2;
                if (modules[slot].func_77973_b() == com.evmevel.items.ModItems.SPEED_MODULE)
                    moduleKinds |= 1 << 8 + slot;
                if (kind == 2 && primary < 0) primary = slot;
            }
            readAutopilotData(primary < 0 ? new NBTTagCompound()
                    : ModuleAutopilotData.state(modules[primary]));
        } finally { loadingModules = false; }
    }

    /**
     * Same checks as canMutate except that a world is required, since channel registration needs
     * one.
     */
    private boolean physicalChannels() {
        return !inert() && field_145850_b != null && !field_145850_b.field_72995_K
                && !(field_145850_b instanceof VehicleWorld) && !func_145837_r()
                && field_145850_b.func_175667_e(field_174879_c)
                && field_145850_b.func_175625_s(field_174879_c) == this;
    }

    /**
     * Unregisters the tile and all four receivers regardless of their current kinds, so no stale
     * registration survives a change of primary.
     */
    private void suspendReceivers() {
        if (field_145850_b == null || field_145850_b.field_72995_K || field_145850_b instanceof VehicleWorld) return;
        RedstoneChannels.unregister(this);
        for (ModuleReceiver receiver : receivers) RedstoneChannels.unregister(receiver);
    }

    /**
     * Registers exactly the set moduleReceivers lists. If a departure is pending, it schedules a
     * block update one tick later so the departure proceeds.
     */
    private void resumeReceivers() {
        if (!physicalChannels()) return;
        if (primary >= 0) RedstoneChannels.register(this);
        for (int slot = 0; slot < 4; slot++)
            if (slot != primary && moduleKind(slot) == 2)
                RedstoneChannels.register(receivers[slot]);
        if (canDepart() && super.enabled() && departureAt > 0)
            field_145850_b.func_175684_a(field_174879_c, func_145838_q(), 1);
    }

    public List<RedstoneChannelMember> moduleReceivers() {
        List<RedstoneChannelMember> result = new ArrayList<>();
        if (primary >= 0) result.add(this);
        for (int slot = 0; slot < 4; slot++)
            if (slot != primary && moduleKind(slot) == 2) result.add(receivers[slot]);
        return result;
    }

    @Override
    public void refreshPower() {
        if (!physicalChannels()) return;
        super.refreshPower();
        for (int slot = 0; slot < 4; slot++)
            if (slot != primary && moduleKind(slot) == 2)
                RedstoneChannels.inputChanged(receivers[slot]);
    }

    /**
     * Channel member for a non-primary autopilot slot. It reads its channels from that module's
     * settings, so they can only be changed through configureModule.
     */
    private final class ModuleReceiver implements RedstoneChannelMember {
        private final int slot;
        ModuleReceiver(int slot) { this.slot = slot; }
        @Override public TileEntity channelTile() { return TileEntityModuleRack.this; }
        @Override public String transmitterSlot() { return "module_" + slot; }
        @Override public ChannelList transmittedChannels() { return ChannelList.EMPTY; }
        @Override public int transmissionRange() { return -1; }
        /**
         * Reports the first channel of the list, which is ChannelList.EMPTY's first when the slot
         * holds no autopilot.
         */
        @Override public int getRedstoneChannel() { return getRedstoneChannels().first(); }
        @Override public ChannelList getRedstoneChannels() {
            return moduleKind(slot) == 2 ? moduleSettings(slot).channels : ChannelList.EMPTY;
        }
        @Override public void setRedstoneChannel(int channel) {
            throw new UnsupportedOperationException();
        }
        @Override public boolean hasLocalRedstoneSignal() { return TileEntityModuleRack.this.hasLocalRedstoneSignal(); }
        @Override public void setChannelSignal(boolean powered) {
            // Publishes only when ModuleAutopilotData.signal reports that the stored signal
            // changed.
            if (ModuleAutopilotData.signal(modules[slot], powered)) TileEntityModuleRack.this.changed();
        }
    }
    public int batteryPixels(int slot) {
        return BatteryChargeBar.unpack(batteryChargeLevels(), slot);
    }
    public int previousBatteryPixels(int slot) {
        return BatteryChargeBar.unpack(previousBatteryPixels, slot);
    }

    /**
     * Packs six bits per slot, slot n at bits 6n to 6n+5, computed from each stack's energy
     * against a 10000 capacity. transferBattery compares this value to decide whether a full sync
     * is needed.
     */
    public int batteryChargeLevels() {
        int result = 0;
        for (int slot = 0; slot < 4; slot++) result |= BatteryChargeBar.pixels(
                ModuleBatteryData.energy(modules[slot]), 10000) << slot * 6;
        return result;
    }

    public int batteryEnergy() {
        int total = 0;
        for (ItemStack stack : modules) total += ModuleBatteryData.energy(stack);
        return total;
    }

    public int batteryCapacity() {
        // Each valid battery counts as 10000, which matches the scale used for drawn charge and
        // client clamping.
        int total = 0;
        for (ItemStack stack : modules)
            if (ModuleBatteryData.valid(stack)) total += 10000;
        return total;
    }

    public int receiveBatteryEnergy(int maximum, boolean simulate) {
        return transferBattery(maximum, simulate, true);
    }

    public int extractBatteryEnergy(int maximum, boolean simulate) {
        return transferBattery(maximum, simulate, false);
    }

    /**
     * A real transfer marks the rack dirty. A change in the drawn levels publishes immediately,
     * while a smaller change only sets pendingChargeSync for the tick to flush.
     */
    private int transferBattery(int maximum, boolean simulate, boolean receive) {
        if (!canMutate()) return 0;
        int previousLevels = batteryChargeLevels();
        int total = moveBattery(maximum, simulate, receive);
        if (!simulate && total > 0) {
            func_70296_d();
            if (previousLevels != batteryChargeLevels()) changed();
            else pendingChargeSync = true;
        }
        return total;
    }

    private int moveBattery(int maximum, boolean simulate, boolean receive) {
        // Slots are filled or drained in order from slot 0, with each taking what it can from what
        // remains. For example, if slot 0 can take 3000 and slot 2 can take 5000, a request for
        // 6000 moves 3000 and then 3000.
        int remaining = Math.max(0, maximum);
        int total = 0;
        for (ItemStack stack : modules) {
            int amount = receive ? ModuleBatteryData.receive(stack, remaining, simulate)
                    : ModuleBatteryData.extract(stack, remaining, simulate);
            remaining -= amount;
            total += amount;
        }
        return total;
    }

    /** Withdraws installed battery energy while VehicleResources reports this rack live. */
    public int extractCarriedBatteryEnergy(int maximum, boolean simulate) {
        // Skips canMutate and client sync. It needs only a non-inert rack that VehicleResources
        // reports live, and it just marks the rack dirty.
        if (inert() || !VehicleResources.live(this)) return 0;
        int total = moveBattery(maximum, simulate, false);
        if (!simulate && total > 0) func_70296_d();
        return total;
    }

    /** Stores battery energy under the same check. */
    public int receiveCarriedBatteryEnergy(int maximum, boolean simulate) {
        if (inert() || !VehicleResources.live(this)) return 0;
        int total = moveBattery(maximum, simulate, true);
        if (!simulate && total > 0) func_70296_d();
        return total;
    }

    @Override
    public boolean shouldRenderInPass(int pass) { return false; }

    @Override
    public boolean hasCapability(Capability<?> capability, EnumFacing side) {
        return !inert() && (capability == CapabilityEnergy.ENERGY && powerAvailable(side)
                || super.hasCapability(capability, side));
    }

    @Override
    public <T> T getCapability(Capability<T> capability, EnumFacing side) {
        return inert() ? null : capability == CapabilityEnergy.ENERGY && powerAvailable(side)
                ? CapabilityEnergy.ENERGY.cast(batteryPort) : super.getCapability(capability, side);
    }
}
