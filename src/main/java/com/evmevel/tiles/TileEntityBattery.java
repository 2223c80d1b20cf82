package com.evmevel.tiles;

import com.evmevel.blocks.BlockBattery;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePortData;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.StorageChannelOutput;
import com.evmevel.redstone.TransmitterSlots;

import java.util.Arrays;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;

public final class TileEntityBattery extends PowerPortTile
{
    public static final int CAPACITY = 100000;
    public static final int RATE = 1_000;
    /**
     * Published on every energy change and carried in the public display data.
     */
    public final StorageChannelOutput fullnessOutput = new StorageChannelOutput(this);
    private boolean blockShape = true;
    private boolean energyDirty;
    /**
     * True only while the loaded save had no "PortFaces" and no configuration has been applied
     * since; configurationChanged and readPublicContents clear it.
     */
    private boolean legacyMissingPolicy;
    /**
     * Extra transfer cap, either 0 (no cap) or RATE, as readContents enforces.
     */
    private int legacyRate;
    /**
     * Face index that legacySettings was built for; -1 forces a rebuild on the next settings()
     * call.
     */
    private int legacyFace = -1;
    private int legacyHousing = -1;
    private ResourcePortSettings legacySettings;
    /**
     * Server-side copy of the block's FACING, NORTH until the deferred read runs.
     */
    private EnumFacing loadedInputSide = EnumFacing.NORTH;
    private boolean facingQueued;

    public TileEntityBattery()
    {
        super(CAPACITY);
    }

    public boolean hasCustomHousingTexture()
    {
        return settings().housingChoice >= 0;
    }

    public int getHousingTexture()
    {
        // A negative housingChoice means no custom housing and maps to 0 here, so callers use
        // hasCustomHousingTexture to tell the two apart.
        return Math.max(0, settings().housingChoice);
    }

    public void setHousingTexture(int choice)
    {
        // Passes the current redstone mode and channels back to configure so that only the housing
        // changes.
        configure(settings().withHousing(ScreenHousingTextures.clamp(choice)),
                  redstoneMode(), getRedstoneChannels());
    }

    public boolean isBlockShape()
    {
        return blockShape;
    }

    public float chargeFraction()
    {
        // For example, 25000 stored gives 25000 / 100000 = 0.25.
        return energy / (float)CAPACITY;
    }

    public void setBlockShape(boolean block)
    {
        // Ignored while inert, and marks dirty and syncs only when the value actually changes.
        if (inert()) return;
        if (blockShape != block)
        {
            blockShape = block;
            func_70296_d();
            sync();
        }
    }

    public EnumFacing inputSide()
    {
        // When field_145850_b is set and its field_72995_K flag is true, reads FACING live from
        // the block state, falling back to NORTH if the block is not a BlockBattery.
        if (field_145850_b != null && field_145850_b.field_72995_K)
        {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            return state.func_177230_c() instanceof BlockBattery
                ? state.func_177229_b(BlockBattery.FACING) : EnumFacing.NORTH;
        }
        return loadedInputSide;
    }

    // Server side: reads the block's facing once the tile is in the world.
    private void deferFacing()
    {
        // facingQueued keeps at most one pending task, so repeated calls from onLoad,
        // func_145836_u and normalizedReadData do not stack up.
        if (facingQueued || field_145850_b == null || field_145850_b.field_72995_K) return;
        facingQueued = true;
        DeferredTileLoad.schedulePriority(this, () -> {
            facingQueued = false;
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            if (!(state.func_177230_c() instanceof BlockBattery)) return;

            EnumFacing next = state.func_177229_b(BlockBattery.FACING);
            boolean changed = next != loadedInputSide;
            loadedInputSide = next;
            // Clearing the cache makes settings() rebuild the legacy policy for the new face.
            legacySettings = null;
            legacyFace = -1;
            // Only a derived legacy policy depends on the facing, so neighbours are invalidated,
            // synced and notified only in that case and only when the face moved.
            if (changed && legacyMissingPolicy)
            {
                invalidateNeighbors();
                sync();
                field_145850_b.func_175685_c(
                    field_174879_c, state.func_177230_c(), false);
            }
        });
    }

    @Override
    public void onLoad()
    {
        super.onLoad();
        // Reset so a reloaded tile can queue a fresh facing read.
        facingQueued = false;
        deferFacing();
        DeferredTileLoad.schedule(this,
            () -> RedstoneChannels.register(fullnessOutput));
    }

    @Override
    public void func_145836_u()
    {
        super.func_145836_u();
        deferFacing();
    }

    @Override
    public void func_145843_s()
    {
        // Cleared so a later onLoad can queue the facing read again.
        facingQueued = false;
        RedstoneChannels.unregister(fullnessOutput);
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload()
    {
        facingQueued = false;
        RedstoneChannels.unregister(fullnessOutput);
        super.onChunkUnload();
    }

    @Override
    public ChannelList transmittedChannels()
    {
        // The battery sends on no redstone channels of its own; fullnessOutput is registered
        // separately.
        return ChannelList.EMPTY;
    }

    // Saves without a face policy derive one from the block's input side.
    @Override
    public ResourcePortSettings settings()
    {
        if (!legacyMissingPolicy) return super.settings();
        int face = inputSide().func_176745_a();
        // Cached per face: with face 2, the first call builds legacyPolicy(2, legacyHousing) and
        // later calls reuse it until the face changes.
        if (legacySettings == null || legacyFace != face)
        {
            legacyFace = face;
            legacySettings = legacyPolicy(face, legacyHousing);
        }
        return legacySettings;
    }

    private static ResourcePortSettings legacyPolicy(int face, int housing)
    {
        // RATE throughput, no input pulling, TRANSFERRING on-texture, and the saved housing.
        return ResourcePortSettings.placed(face)
            .withTransfer(RATE, false, ResourcePortSettings.OnTexture.TRANSFERRING)
            .withHousing(housing);
    }

    @Override
    protected int transferLimit(int maximum)
    {
        // With maximum 5000: a legacyRate of 1000 yields 1000, a legacyRate of 0 yields 5000, and
        // a negative maximum yields 0.
        int value = Math.max(0, maximum);
        return legacyRate == 0 ? value : Math.min(value, legacyRate);
    }

    @Override
    protected void energyChanged()
    {
        func_70296_d();
        energyDirty = true;
        fullnessOutput.publish();
    }

    @Override
    protected boolean storedAppearanceTick()
    {
        // Reports and clears the flag, so a burst of energy changes yields one true.
        boolean changed = energyDirty;
        energyDirty = false;
        return changed;
    }

    @Override
    protected void configurationChanged(
        ResourcePortSettings previous, ResourcePortSettings next, boolean signalChanged)
    {
        // Only changes to throughput, pulling or faces lift the legacy cap; a housing-only change
        // keeps it. Any configuration ends legacy mode.
        if (previous.throughput != next.throughput ||
            previous.pullInputs != next.pullInputs ||
            !Arrays.equals(previous.faces(), next.faces()))
            legacyRate = 0;
        legacyMissingPolicy = false;
        legacySettings = null;
    }

    // Converts saves without port faces into the current port format.
    @Override
    protected NBTTagCompound normalizedReadData(NBTTagCompound original)
    {
        // Caches and the input side are reset on each read; the real facing arrives later through
        // deferFacing.
        legacyMissingPolicy = !original.func_74764_b("PortFaces");
        legacySettings = null;
        legacyFace = -1;
        loadedInputSide = EnumFacing.NORTH;
        deferFacing();
        if (!legacyMissingPolicy) return original;

        // Any of these keys without "PortFaces" makes the save inconsistent, so it is rejected
        // instead of guessed.
        String[] advanced = {"PortThroughput", "PortPullInputs",
            "PortOnTexture", "PortRedstoneMode", "PortHousing"};
        for (String key : advanced)
            if (original.func_74764_b(key))
                throw new IllegalArgumentException(
                    "Incomplete saved Battery face policy");
        legacyHousing = original.func_74764_b("HousingTexture") ?
            original.func_74762_e("HousingTexture") : -1;
        // HousingTexture, if present, must be an int tag, non-negative and a valid choice.
        if (original.func_74764_b("HousingTexture") && (!original.func_150297_b(
                "HousingTexture", Constants.NBT.TAG_INT) || legacyHousing < 0 ||
                !ScreenHousingTextures.validChoice(legacyHousing)))
            throw new IllegalArgumentException("Invalid saved Battery housing");

        // Works on a copy and writes a NORTH-based policy so the base reader gets a complete port
        // layout; settings() swaps in the real face afterwards.
        NBTTagCompound normalized = original.func_74737_b();
        ResourcePortData.write(normalized,
            legacyPolicy(EnumFacing.NORTH.func_176745_a(),
                legacyHousing), 0, ChannelList.EMPTY);
        return normalized;
    }

    @Override
    protected void readContents(NBTTagCompound tag)
    {
        // Energy keys belonging to other resource owners make the save ambiguous, so it is
        // refused.
        if (tag.func_74764_b("PortEnergy") || tag.func_74764_b("PortFluid") ||
                tag.func_74764_b("Items"))
            throw new IllegalArgumentException(
                "Mixed Battery resource owners");

        // Energy, if present, must be an int in 0..CAPACITY; an absent key reads as 0.
        if (tag.func_74764_b("Energy") && (!tag.func_150297_b("Energy", Constants.NBT.TAG_INT) ||
                tag.func_74762_e("Energy") < 0 ||
                tag.func_74762_e("Energy") > CAPACITY))
            throw new IllegalArgumentException("Invalid saved Battery charge");

        if (tag.func_74764_b("BlockShape") && !tag.func_150297_b("BlockShape",
                Constants.NBT.TAG_BYTE))
            throw new IllegalArgumentException("Invalid saved Battery shape");

        // Legacy saves always get RATE; otherwise the stored value, 0 if absent, and only 0 or
        // RATE pass.
        legacyRate = legacyMissingPolicy ? RATE :
            tag.func_74762_e("BatteryLegacyRate");
        if (tag.func_74764_b("BatteryLegacyRate") && (!tag.func_150297_b("BatteryLegacyRate",
                Constants.NBT.TAG_INT) || (legacyRate != 0 &&
                legacyRate != RATE)))
            throw new IllegalArgumentException("Invalid legacy Battery rate");

        energy = tag.func_74762_e("Energy");
        // A missing BlockShape defaults to the block form.
        blockShape = !tag.func_74764_b("BlockShape") ||
            tag.func_74767_n("BlockShape");
        energyDirty = false;
    }

    @Override
    protected void writeConfiguration(NBTTagCompound tag)
    {
        // Skipping the configuration keeps "PortFaces" out of a legacy save, so it reloads through
        // the legacy path again.
        if (!legacyMissingPolicy) super.writeConfiguration(tag);
    }

    @Override
    protected void writeContents(NBTTagCompound tag)
    {
        tag.func_74768_a("Energy", energy);
        tag.func_74757_a("BlockShape", blockShape);
        // Removed first so that stale keys already in the tag do not outlive a changed setting.
        tag.func_82580_o("HousingTexture");
        tag.func_82580_o("BatteryLegacyRate");
        if (settings().housingChoice >= 0)
            tag.func_74768_a("HousingTexture", settings().housingChoice);
        if (legacyRate != 0 && !legacyMissingPolicy)
            tag.func_74768_a("BatteryLegacyRate", legacyRate);
    }

    @Override
    protected void writePublicContents(NBTTagCompound tag)
    {
        tag.func_74768_a("Energy", energy);
        tag.func_74757_a("BlockShape", blockShape);
        TransmitterSlots.writePublic(fullnessOutput, tag);
    }

    @Override
    protected void readPublicContents(NBTTagCompound tag)
    {
        int value = tag.func_74762_e("Energy");
        // Display data is strict: both Energy and BlockShape must be present with the right tag
        // types.
        if (!tag.func_150297_b("Energy", Constants.NBT.TAG_INT) || value < 0 ||
                value > CAPACITY || !tag.func_150297_b("BlockShape",
                Constants.NBT.TAG_BYTE))
            throw new IllegalArgumentException(
                "Invalid Battery display data");

        energy = value;
        blockShape = tag.func_74767_n("BlockShape");
        // The display copy never derives a legacy policy.
        legacyMissingPolicy = false;
        legacySettings = null;
        TransmitterSlots.readPublic(fullnessOutput, tag);
    }

    private int first(ResourcePortSettings.Face face)
    {
        // Returns the lowest face index with that role, or -1; transfers are credited to that
        // face.
        for (int i = 0; i < 6; i++)
            if (settings().face(i) == face) return i;
        return -1;
    }

    /**
     * Backs the null-side energy capability.
     */
    private final IEnergyStorage internal = new IEnergyStorage()
    {
        @Override public int receiveEnergy(int max, boolean simulate)
        {
            int side = first(ResourcePortSettings.Face.INPUT);
            if (side < 0 || !transferAllowed()) return 0;
            // Example: energy 99500, max 2000, legacyRate 1000 gives min(1000, 500) = 500.
            int amount = Math.min(transferLimit(max), CAPACITY - energy);
            if (!simulate && amount > 0)
            {
                energy += amount;
                energyChanged();
                transferred(side, amount, false);
            }
            return amount;
        }

        @Override public int extractEnergy(int max, boolean simulate)
        {
            int side = first(ResourcePortSettings.Face.OUTPUT);
            if (side < 0 || !transferAllowed()) return 0;
            // The request is bounded by the output face first, then by the transfer limit, then by
            // stored energy.
            int amount = Math.min(energy, transferLimit(
                boundedOutput(side, max)));
            if (!simulate && amount > 0)
            {
                energy -= amount;
                energyChanged();
                transferred(side, amount, true);
            }
            return amount;
        }

        @Override public int getEnergyStored()
        {
            return energy;
        }

        @Override public int getMaxEnergyStored()
        {
            return CAPACITY;
        }

        @Override public boolean canExtract()
        {
            return !inert() && first(ResourcePortSettings.Face.OUTPUT) >= 0;
        }

        @Override public boolean canReceive()
        {
            return !inert() && first(ResourcePortSettings.Face.INPUT) >= 0;
        }
    };

    @Override
    public boolean hasCapability(Capability<?> cap, EnumFacing side)
    {
        // Only the null side is answered here; sided queries go to the superclass.
        return cap == CapabilityEnergy.ENERGY && side == null
            ? !inert() : super.hasCapability(cap, side);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCapability(Capability<T> cap, EnumFacing side)
    {
        return cap == CapabilityEnergy.ENERGY && side == null
            ? (inert() ? null : (T) CapabilityEnergy.ENERGY.cast(internal))
            : super.getCapability(cap, side);
    }

}
