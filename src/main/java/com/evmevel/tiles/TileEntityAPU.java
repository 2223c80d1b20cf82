/*
 * Runs a fuel-burning generator block on the server. Each tick it reads its enable signal, burns
 * fluid from the tank into an internal energy buffer, and pushes energy into any energy receiver
 * directly below. Fuel enters only through the inlet side and energy leaves only through the
 * bottom face, and energy leaving by either the push or the bottom-face capability goes through
 * supply(), which shares one 80 RF budget per world tick. Channel lists decide which redstone
 * channels it listens on and where rfOutput and fuelOutput publish levels. Registration with
 * RedstoneChannels happens after a deferred load and is undone on invalidation or chunk unload.
 */
package com.evmevel.tiles;

import com.evmevel.appliance.ApuRules;
import com.evmevel.blocks.BlockAPU;
import com.evmevel.drives.MaxwellTank;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.StorageChannelOutput;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class TileEntityAPU extends TileEntity implements ITickable, RedstoneChannelMember {
    /**
     * The tank calls fuelChanged on changes, so a fuel change marks the tile dirty and republishes
     * the fuel level.
     */
    private final MaxwellTank tank = new MaxwellTank(this::fuelChanged, () -> 4000);
    private int energy;
    private int mode = 0;
    /**
     * receive holds the channels this block listens to for its enable signal; rfChannels and
     * fuelChannels are where the two outputs publish energy and fuel levels.
     */
    private ChannelList receive = ChannelList.EMPTY, rfChannels = ChannelList.EMPTY,
            fuelChannels = ChannelList.EMPTY;
    /**
     * registered tracks whether this tile and both outputs are in RedstoneChannels, so configure()
     * and unregisterAll() touch the registry only when it is true.
     */
    private boolean channelPowered, inletConnected, running, registered;
    /**
     * World time of the last checkInlet(); the tick compares the current time against it to rerun
     * the check once 20 ticks have passed.
     */
    private long lastInletCheck = Long.MIN_VALUE;
    public final StorageChannelOutput rfOutput = StorageChannelOutput.apu(this, false);
    public final StorageChannelOutput fuelOutput = StorageChannelOutput.apu(this, true);
    private final IFluidHandler inlet = tank.inlet(() -> true);
    /**
     * Energy face for the bottom side: it only gives, through supply(), so extractions count
     * against the same per-tick limit as the push in the tick method; 20000 matches the clamp
     * applied to saved energy.
     */
    private final IEnergyStorage outlet = new IEnergyStorage() {
        public int receiveEnergy(int max, boolean simulate) { return 0; }
        public int extractEnergy(int max, boolean simulate) { return supply(max, simulate); }
        public int getEnergyStored() { return energy; }
        public int getMaxEnergyStored() { return 20000; }
        public boolean canExtract() { return true; }
        public boolean canReceive() { return false; }
    };

    public int fuel() { return tank.amount(); }
    public FluidStack fuelContents() { return tank.contents(); }
    public int energy() { return energy; }
    public int mode() { return mode; }
    public boolean running() { return running; }
    public boolean inletConnected() { return inletConnected; }
    public ChannelList receiveChannels() { return receive; }
    public ChannelList rfChannels() { return rfChannels; }
    public ChannelList fuelChannels() { return fuelChannels; }
    /**
     * Falls back to NORTH when there is no world or the block here is not a BlockAPU, so
     * inletFace() and the capability checks always get a side.
     */
    public EnumFacing facing() {
        IBlockState state = field_145850_b == null ? null : field_145850_b.func_180495_p(field_174879_c);
        return state != null && state.func_177230_c() instanceof BlockAPU ?
                state.func_177229_b(BlockAPU.FACING) : EnumFacing.NORTH;
    }
    public EnumFacing inletFace() { return facing().func_176735_f(); }

    /**
     * Mode is always clamped, but re-registration happens only if one of the three lists differs
     * and the tile is registered; each member is removed before being added back so the registry
     * picks up the new lists, then both outputs publish their current levels onto the new
     * channels.
     */
    public void configure(int nextMode, ChannelList nextReceive, ChannelList nextRf, ChannelList nextFuel) {
        mode = ApuRules.clampMode(nextMode);
        boolean channels = !receive.equals(nextReceive) || !rfChannels.equals(nextRf) ||
                !fuelChannels.equals(nextFuel);
        receive = nextReceive;
        rfChannels = nextRf;
        fuelChannels = nextFuel;
        if (channels && registered) {
            RedstoneChannels.unregister(this);
            RedstoneChannels.unregister(rfOutput);
            RedstoneChannels.unregister(fuelOutput);
            RedstoneChannels.register(this);
            RedstoneChannels.register(rfOutput);
            RedstoneChannels.register(fuelOutput);
            rfOutput.publish();
            fuelOutput.publish();
        }
        func_70296_d();
        sync();
    }

    /**
     * Generation is the lower of ApuRules.generation() and what the remaining fuel can pay for;
     * for example 2500000 remaining micro-units give 2500000 * 400 / 1000000 = 1000 RF, and 400L
     * keeps the product in long arithmetic.
     */
    public void generate() {
        boolean enabled = ApuRules.enabled(mode, signal());
        // Output is limited by the fuel left in the tank (400 RF per 1000000 micro-units).
        int made = (int) Math.min(ApuRules.generation(enabled, energy, tank.amount()),
                tank.remainingMicroUnits() * 400L / 1000000L);
        boolean was = running;
        // running also stays true when nothing was made but the block is enabled with fuel and
        // stored energy; clients are synced only when this flag flips.
        running = made > 0 || enabled && energy > 0 && tank.amount() > 0;
        if (made > 0) {
            // Fuel is burned in micro-units for exactly the amount made, and energyChanged()
            // republishes the RF level.
            tank.burn(ApuRules.burnMicro(made, 1000000));
            energy += made;
            energyChanged();
        }
        if (was != running) sync();
    }

    // Hands out at most 80 RF per world tick across all consumers.
    public int supply(int maximum, boolean simulate) {
        beginDeliveryTick();
        // Example: maximum 100, 50 already delivered this tick and 200 stored gives min(100, 30,
        // 200) = 30; the zero floor keeps the result non-negative.
        int amount = Math.max(0, Math.min(Math.min(maximum, 80 -
                deliveredThisTick), energy));
        // A simulated call reports the amount without taking energy or using up the tick budget.
        if (!simulate && amount > 0) {
            energy -= amount;
            deliveredThisTick += amount;
            energyChanged();
        }
        return amount;
    }

    /**
     * deliveryTick starts at Long.MIN_VALUE so the first beginDeliveryTick() with a world resets
     * the counter.
     */
    private long deliveryTick = Long.MIN_VALUE;
    private int deliveredThisTick;

    /**
     * Resets the delivery counter when world time has moved on; without a world the counter is
     * left untouched.
     */
    private void beginDeliveryTick() {
        if (field_145850_b == null) return;
        long now = field_145850_b.func_82737_E();
        if (deliveryTick != now) {
            deliveryTick = now;
            deliveredThisTick = 0;
        }
    }

    /**
     * Tick path for inside a vehicle, where the regular update returns early: it only resets the
     * budget and generates, with no inlet check and no push below.
     */
    public void vehicleTick() {
        beginDeliveryTick();
        generate();
    }

    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K || field_145850_b instanceof VehicleWorld) return;
        beginDeliveryTick();
        if (field_145850_b.func_82737_E() - lastInletCheck >= 20L) checkInlet();
        generate();
        if (energy <= 0) return;
        // The block below is looked up only when its position is loaded.
        TileEntity below = field_145850_b.func_175667_e(field_174879_c.func_177977_b())
                ? field_145850_b.func_175625_s(field_174879_c.func_177977_b()) : null;
        IEnergyStorage sink = below == null ? null : below.getCapability(CapabilityEnergy.ENERGY, EnumFacing.UP);
        if (sink == null || !sink.canReceive()) return;
        // The offer is simulated first and only what the receiver accepted is then taken, so
        // energy is not lost when it takes less than offered.
        int offered = supply(80, true);
        int accepted = sink.receiveEnergy(offered, false);
        if (accepted > 0) supply(accepted, false);
    }

    public void checkInlet() {
        if (field_145850_b == null) return;
        lastInletCheck = field_145850_b.func_82737_E();
        EnumFacing face = inletFace();
        TileEntity neighbour = field_145850_b.func_175667_e(field_174879_c.func_177972_a(face)) ?
                field_145850_b.func_175625_s(field_174879_c.func_177972_a(face)) : null;
        // Connected means the neighbour on the inlet side exposes a fluid handler on the face
        // pointing back at this block; clients are synced only when this changes.
        boolean connected = neighbour != null && neighbour.hasCapability(
                CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, face.func_176734_d());
        if (connected != inletConnected) {
            inletConnected = connected;
            sync();
        }
    }

    /**
     * The enable signal is on if a listened channel reported power or this block's own position is
     * powered.
     */
    private boolean signal() {
        return channelPowered || field_145850_b != null && LoadedRedstonePower.isPowered(field_145850_b, field_174879_c);
    }
    private void fuelChanged() { func_70296_d(); fuelOutput.publish(); }
    private void energyChanged() { func_70296_d(); rfOutput.publish(); }
    /**
     * Server only: requests a block update with flags 3 so clients receive the update packet built
     * from the update tag.
     */
    private void sync() {
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    /**
     * Clients skip registration; on the server it is deferred through DeferredTileLoad, and
     * registered is set before the calls so unregisterAll() can undo them.
     */
    public void onLoad() {
        super.onLoad();
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        DeferredTileLoad.schedule(this, () -> {
            registered = true;
            RedstoneChannels.register(this);
            RedstoneChannels.register(rfOutput);
            RedstoneChannels.register(fuelOutput);
            checkInlet();
        });
    }

    /**
     * Clears registered first, so repeated calls from invalidation and chunk unload unregister
     * only once.
     */
    private void unregisterAll() {
        if (registered) {
            registered = false;
            RedstoneChannels.unregister(this);
            RedstoneChannels.unregister(rfOutput);
            RedstoneChannels.unregister(fuelOutput);
        }
    }

    public void func_145843_s() {
        unregisterAll();
        super.func_145843_s();
    }

    public void onChunkUnload() {
        unregisterAll();
        super.onChunkUnload();
    }

    /**
     * Fluid access exists only on the inlet side and energy only on the bottom; any other side,
     * including null, gets false for both.
     */
    public boolean hasCapability(Capability<?> capability, EnumFacing side) {
        if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY) return side == inletFace();
        if (capability == CapabilityEnergy.ENERGY) return side == EnumFacing.DOWN;
        return super.hasCapability(capability, side);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCapability(Capability<T> capability, EnumFacing side) {
        if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY)
            return side == inletFace() ? (T) CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(inlet) : null;
        if (capability == CapabilityEnergy.ENERGY)
            return side == EnumFacing.DOWN ? (T) CapabilityEnergy.ENERGY.cast(outlet) : null;
        return super.getCapability(capability, side);
    }

    /**
     * This full write is also the client sync payload, since the update tag is built from it.
     */
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tank.write(tag);
        tag.func_74768_a("ApuEnergy", energy);
        tag.func_74768_a("ApuMode", mode);
        tag.func_74783_a("ApuReceive", receive.toArray());
        tag.func_74783_a("ApuRfChannels", rfChannels.toArray());
        tag.func_74783_a("ApuFuelChannels", fuelChannels.toArray());
        tag.func_74757_a("ApuInlet", inletConnected);
        tag.func_74757_a("ApuRunning", running);
        return tag;
    }

    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        tank.read(tag);
        // Saved energy is clamped into 0..20000 and mode through ApuRules.clampMode(), so a bad
        // tag cannot leave values outside those ranges.
        energy = Math.max(0, Math.min(20000, tag.func_74762_e("ApuEnergy")));
        mode = ApuRules.clampMode(tag.func_74762_e("ApuMode"));
        receive = channels(tag, "ApuReceive");
        rfChannels = channels(tag, "ApuRfChannels");
        fuelChannels = channels(tag, "ApuFuelChannels");
        inletConnected = tag.func_74767_n("ApuInlet");
        running = tag.func_74767_n("ApuRunning");
    }

    /**
     * A missing key, a value of another type, or an array that ChannelList.of() rejects with
     * IllegalArgumentException all yield an empty list.
     */
    private static ChannelList channels(NBTTagCompound tag, String key) {
        if (!tag.func_150297_b(key, Constants.NBT.TAG_INT_ARRAY)) return ChannelList.EMPTY;
        try {
            return ChannelList.of(tag.func_74759_k(key));
        } catch (IllegalArgumentException invalid) {
            return ChannelList.EMPTY;
        }
    }

    public NBTTagCompound func_189517_E_() { return func_189515_b(new NBTTagCompound()); }
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }
    /**
     * After reloading the sent tag, the block is redrawn only when inletConnected or running
     * changed.
     */
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        boolean before = inletConnected, wasRunning = running;
        func_145839_a(packet.func_148857_g());
        if ((before != inletConnected || wasRunning != running) && field_145850_b != null)
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }

    /**
     * As a channel member this block only listens: it transmits on no channels and reports a range
     * of -1.
     */
    public TileEntity channelTile() { return this; }
    public int getRedstoneChannel() { return receive.first(); }
    public ChannelList getRedstoneChannels() { return receive; }
    public void setRedstoneChannel(int value) { setRedstoneChannels(ChannelList.of(value)); }
    /**
     * Channel changes go through configure() so the registry is updated and the change is saved
     * and synced.
     */
    public void setRedstoneChannels(ChannelList value) { configure(mode, value, rfChannels, fuelChannels); }
    public ChannelList transmittedChannels() { return ChannelList.EMPTY; }
    public int transmissionRange() { return -1; }
    public boolean hasLocalRedstoneSignal() {
        return field_145850_b != null && LoadedRedstonePower.isPowered(field_145850_b, field_174879_c);
    }
    /**
     * Only stores the value; it takes effect at the next generate() through signal().
     */
    public void setChannelSignal(boolean powered) { this.channelPowered = powered; }
}
