/*
 * Holds the shared state and input logic for display tiles that carry a credential slot and may
 * act as one group under a root tile returned by displayOwner(). configureDisplay pushes one
 * settings object and one channel list to the root and every member while a root-level configuring
 * flag holds back refresh, then re-samples inputs once. Each input change calls refresh, which
 * runs on the root: it ORs every member's physical and channel inputs, asks NavigationScreenPolicy
 * whether the screen is visible, and publishes only tiles whose screenOn changed. State changes
 * run only where authoritative() is true, and the settings and screen flag are saved to and
 * restored from NBT.
 */
package com.evmevel.tiles;

import com.evmevel.navigation.NavigationScreenPolicy;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.SignalUpdateBatch;
import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * Shared secured-device core for display tiles.
 */
public abstract class TileEntitySecuredDisplay extends TileEntityTokenSlot {
    /**
     * Always replaced as a whole object; configureDisplay and the NBT load both rebuild it with
     * the fifth constructor argument forced to false.
     */
    protected volatile NavigationScreenSettings settings = NavigationScreenSettings.DEFAULT;
    /**
     * Per-tile inputs; refresh on the root ORs channelInput and physicalInput across all members,
     * so one powered member powers the group.
     */
    private boolean channelInput;
    private boolean screenOn;
    /**
     * Set only on the root during configureDisplay, so any refresh reaching the root returns early
     * until the whole group is updated.
     */
    private boolean configuring;
    protected boolean physicalInput;

    protected TileEntitySecuredDisplay() {
        super(true);
    }

    @Override
    public boolean chip() {
        return true;
    }

    public abstract boolean formed();

    protected abstract boolean displayBlock(Block block);

    public final boolean renderReady() {
        // The checks short-circuit, so a null field_145850_b gives false before any world call.
        return field_145850_b != null && !func_145837_r() && field_145850_b.func_175667_e(field_174879_c)
                && displayBlock(field_145850_b.func_180495_p(field_174879_c).func_177230_c())
                && field_145850_b.func_175625_s(field_174879_c) == this
                && formed();
    }

    protected TileEntitySecuredDisplay displayOwner() {
        return this;
    }

    /**
     * The default group is this tile alone; refresh and configureDisplay iterate whatever this
     * returns.
     */
    protected List<? extends TileEntitySecuredDisplay> members() {
        return Collections.singletonList(this);
    }

    public boolean supportsSecurity() {
        return false;
    }

    @Override
    public void configure(boolean any, int allowed, int behavior) {
        // Ignores its arguments and always applies any=true, allowed=127, behavior=0.
        super.configure(true, 127, 0);
    }

    @Override
    public boolean authorized(ItemStack stack) {
        return accepts(stack);
    }

    @Override
    public int effectiveAllowed() {
        return 127;
    }

    protected boolean inputPowered(boolean aggregate) {
        return aggregate;
    }

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        return super.func_94041_b(slot, stack);
    }

    public int surfaceCount() {
        return 1;
    }

    public String surfaceLabel(int slot) {
        return "Displays";
    }

    public int surfaceChoice(int slot) {
        return screenSettings().texture;
    }

    public boolean nativeArtwork() {
        return false;
    }

    @Override
    protected final boolean authoritative() {
        // A tile in a VehicleWorld is judged by its parent: a parent that is itself a VehicleWorld
        // defers to VehicleResources.live, otherwise the parent's field_72995_K flag decides.
        if (field_145850_b instanceof VehicleWorld) {
            World parent = ((VehicleWorld) field_145850_b).parent;
            return parent instanceof VehicleWorld ? VehicleResources.live(this) : !parent.field_72995_K;
        }
        return field_145850_b != null && !field_145850_b.field_72995_K;
    }

    public final NavigationScreenSettings screenSettings() {
        return settings;
    }

    public final boolean screenOn() {
        return screenOn;
    }

    /** True when the slot holds a matching credential. Indicator state is separate from screenOn. */
    public final boolean credentialPresent() {
        return !func_191420_l() && matches();
    }

    @Override
    public boolean indicatorOn() {
        return credentialPresent();
    }

    public void configureDisplay(NavigationScreenSettings next, boolean any, int allowed, int behavior,
            ChannelList channels) {
        if (!authoritative())
            return;
        TileEntitySecuredDisplay root = displayOwner();
        if (root == null)
            return;
        // Copies texture, animated, speed and redstone from the request and forces the last flag
        // to false, the same normalization as the NBT load.
        next = new NavigationScreenSettings(next.texture, next.animated, next.speed, next.redstone, false);
        root.configuring = true;
        try {
            root.settings = next;
            root.configure(true, 127, 0);
            root.setRedstoneChannels(channels);
            for (TileEntitySecuredDisplay tile : root.members()) {
                tile.settings = next;
                if (tile != root) {
                    // Members receive the root's values, but the configure override above ignores
                    // them anyway.
                    tile.configure(root.any, root.allowed, root.behavior);
                    tile.setRedstoneChannels(channels);
                }
                tile.publish();
            }
        } finally {
            // Cleared in finally so a thrown exception cannot leave refresh blocked on the root.
            root.configuring = false;
        }
        // The publish calls above leave screenOn alone; this one re-sample and refresh applies the
        // new settings to the screen state.
        root.refreshInputs();
    }

    @Override
    public boolean moveReaderTo(TileEntityTokenSlot target) {
        // Taken before the move and given to the target only if the move succeeds.
        NavigationScreenSettings saved = settings;
        if (!super.moveReaderTo(target))
            return false;
        if (target instanceof TileEntitySecuredDisplay) {
            ((TileEntitySecuredDisplay) target).settings = saved;
            ((TileEntitySecuredDisplay) target).publish();
        }
        return true;
    }

    /** Reads the redstone power at this tile's own position. */
    protected boolean physicalPower() {
        return LoadedRedstonePower.isPowered(field_145850_b, field_174879_c);
    }

    protected final void physicalInput(boolean value) {
        // Repeated samples of the same level cause no refresh.
        if (physicalInput == value)
            return;
        physicalInput = value;
        refresh();
    }

    public void sampleInput() {
        if (!authoritative())
            return;
        physicalInput(physicalPower());
    }

    public void refreshInputs() {
        if (!authoritative())
            return;
        for (TileEntitySecuredDisplay tile : members())
            tile.physicalInput = tile.physicalPower();
        refresh();
    }

    @Override
    public final void setChannelSignal(boolean value) {
        if (channelInput == value)
            return;
        channelInput = value;
        refresh();
    }

    @Override
    public final int getOutputLevel() {
        return 0;
    }

    @Override
    public final boolean hasLocalRedstoneSignal() {
        return false;
    }

    @Override
    public final boolean hasLocalRedstoneSignal(int channel) {
        return false;
    }

    @Override
    public final int localSignalLevel(int channel) {
        return 0;
    }

    @Override
    public void refresh() {
        if (!authoritative())
            return;
        TileEntitySecuredDisplay root = displayOwner();
        if (root == null || root.configuring)
            return;
        if (SignalUpdateBatch.isActive()) {
            // Inside a signal batch, the root's refresh is queued and the whole evaluation reruns
            // after the signals settle.
            SignalUpdateBatch.afterSignals(root, root::refresh);
            return;
        }
        List<? extends TileEntitySecuredDisplay> members = root.members();
        boolean powered = false;
        // For example, with two members where only the second has channelInput true, powered
        // becomes true and the loop stops there.
        for (TileEntitySecuredDisplay tile : members) {
            if (tile.physicalInput || tile.channelInput) {
                powered = true;
                break;
            }
        }
        NavigationScreenSettings config = root.settings;
        // An unformed root keeps every member dark whatever its inputs; otherwise visibility comes
        // from the redstone setting and inputPowered of the OR.
        boolean active = root.formed()
                && NavigationScreenPolicy.visible(config.redstone, false, root.inputPowered(powered), false);
        for (TileEntitySecuredDisplay tile : members) {
            // Only tiles whose flag actually changes are published.
            if (tile.screenOn != active) {
                tile.screenOn = active;
                tile.publish();
            }
        }
    }

    protected final void publish() {
        func_70296_d();
        // func_70296_d runs on both sides, but func_184138_a is called only when field_72995_K is
        // false.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            field_145850_b.func_184138_a(field_174879_c,
                    field_145850_b.func_180495_p(field_174879_c),
                    field_145850_b.func_180495_p(field_174879_c), 2);
        }
    }

    protected final void writeScreenState(NBTTagCompound tag) {
        // The same key is read back in readScreenState.
        tag.func_74757_a("NavigationScreenOn", screenOn);
    }

    protected final void readScreenState(NBTTagCompound tag) {
        screenOn = tag.func_74767_n("NavigationScreenOn");
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        settings.write(tag);
        writeScreenState(tag);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        NavigationScreenSettings saved = NavigationScreenSettings.read(tag);
        // Normalizes the loaded settings the same way configureDisplay does.
        settings = new NavigationScreenSettings(saved.texture, saved.animated, saved.speed, saved.redstone,
                false);
        // Displays always accept any card.
        any = true;
        allowed = 127;
        behavior = 0;
        // The restored flag stays as saved until the next refresh recomputes it.
        readScreenState(tag);
    }
}
