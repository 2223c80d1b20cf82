/*
 * Turns redstone channel signals, power from neighbouring blocks and manual toggles into a
 * requested lock state for a coupler block. That state goes to the block's LOCKED property, or,
 * when the tile sits in a VehicleWorld, through the vehicle's coupling signals. sample() is the
 * central recalculation: it runs after configuration, signal or manual changes and after the
 * deferred load, and sync() then marks the tile and pushes a block update. Saved data is read in
 * func_145839_a and written by func_189515_b through writeOwnData. If frame or association data
 * cannot be used, the exact tag is kept as a quarantine copy, every mutator returns early, and
 * saves write that copy back while clients receive only a flagged shell.
 */
package com.evmevel.coupler;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCouplings;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class TileCoupler extends TileEntity implements RedstoneChannelMember, CouplerControl
{
    /**
     * Starts empty, and is reported as empty (channel 0) while quarantined.
     */
    private ChannelList channels = ChannelList.EMPTY;
    private CouplerAssociation association;
    /**
     * Null means the saved tag had no CouplerFrameUp, and func_189515_b then removes that key.
     */
    private Integer frameUp;
    /**
     * Copy of the last read tag that held CouplerFrameUp; acceptFrame keeps it as the quarantine
     * payload if the frame fails, and clears it either way.
     */
    private NBTTagCompound frameOriginal;
    /**
     * Non-null means quarantined on this side; func_189515_b then reproduces this tag verbatim.
     */
    private NBTTagCompound associationQuarantine;
    private boolean clientAssociationQuarantine;
    /**
     * Once set, a later failing read keeps the current live state instead of quarantining.
     */
    private boolean ownDataLoaded;

    public EnumFacing frameUp(IBlockState state)
    {
        return CouplerFrameData.up(state, frameUp);
    }

    /**
     * Validates the frame by calling frameUp(state), which CouplerFrameData may reject with
     * IllegalArgumentException; on success the saved original is no longer needed.
     */
    public boolean acceptFrame(IBlockState state)
    {
        if (quarantined()) return false;
        try
        {
            frameUp(state);
            frameOriginal = null;
            return true;
        }
        catch (IllegalArgumentException malformed)
        {
            // The snapshot is taken while associationQuarantine is still null, so func_189515_b
            // writes normal data rather than returning a quarantine copy.
            NBTTagCompound original = frameOriginal == null ? func_189515_b(new NBTTagCompound()) : frameOriginal;
            associationQuarantine = original;
            frameOriginal = null;
            associationError = "Coupler frame unavailable; original data retained";
            couplingStatus = associationError;
            return false;
        }
    }
    private String associationError = "";
    private boolean articulation;
    private boolean inverted;
    private boolean received;
    private boolean requested;
    private boolean releasedArmHead;
    public boolean quarantined()
    {
        return associationQuarantine != null || clientAssociationQuarantine;
    }
    public String associationError()
    {
        return associationError;
    }
    public CouplerAssociation association()
    {
        return association;
    }
    public boolean releasedArmHead()
    {
        return releasedArmHead;
    }
    private final CouplerInput input = new CouplerInput();
    private UUID operator;
    private UUID controlIdentity;
    private String couplingStatus = "Ready";
    public UUID operator()
    {
        return operator;
    }

    @Override
    public void authorize(EntityPlayer actor)
    {
        if (quarantined()) return;
        // A tile inside a vehicle is checked against the vehicle's parent world, so a player
        // standing in the outer world can match.
        World parent = field_145850_b instanceof VehicleWorld ? ((VehicleWorld) field_145850_b).parent : field_145850_b;
        // Rejects a null actor, one with field_70128_L or func_175149_v set, an actor in a
        // different world, or a parent world with field_72995_K set.
        if (actor == null || actor.field_70128_L || actor.func_175149_v() || actor.field_70170_p != parent || parent.field_72995_K) return;
        ownDataLoaded = true;
        // Saved as CouplerActor and sent to clients through sync().
        operator = actor.func_110124_au();
        sync();
    }

    @Override
    public String status()
    {
        return couplingStatus;
    }

    @Override
    public boolean requested()
    {
        return !quarantined() && requested;
    }

    /**
     * True only while a manual override is active, that override asks for release, and no lock is
     * currently requested.
     */
    public boolean manualReleaseRequested()
    {
        return !quarantined() && input.overridden() && !input.manualRequested() && !requested;
    }

    @Override
    public void status(String value)
    {
        if (quarantined()) return;
        // Syncing only on an actual change avoids a block update for every repeated status report.
        if (!Objects.equals(couplingStatus, value))
        {
            couplingStatus = value;
            sync();
        }
    }

    @Override
    public boolean articulation()
    {
        return articulation;
    }

    @Override
    public boolean inverted()
    {
        return inverted;
    }

    public boolean connected()
    {
        // Requires the block to still be a BlockCoupler before reading LOCKED, since other blocks
        // lack that property.
        return !quarantined() && field_145850_b != null
                && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockCoupler
                && (Boolean) field_145850_b.func_180495_p(field_174879_c).func_177229_b(BlockCoupler.LOCKED);
    }

    @Override
    public TileEntity channelTile()
    {
        return this;
    }

    @Override
    public int getRedstoneChannel()
    {
        return quarantined() ? 0 : channels.first();
    }

    @Override
    public ChannelList getRedstoneChannels()
    {
        return quarantined() ? ChannelList.EMPTY : channels;
    }

    @Override
    public void setRedstoneChannel(int channel)
    {
        // Negative channels are clamped, so -3 becomes channel 0.
        setRedstoneChannels(ChannelList.of(Math.max(0, channel)));
    }

    @Override
    public void setRedstoneChannels(ChannelList value)
    {
        if (quarantined()) return;
        // An equal list returns early, so the registry is not touched and no resample happens.
        if (channels.equals(value)) return;
        ChannelList old = channels;
        channels = value;
        // The old list is passed so RedstoneChannels can update membership on both the old and new
        // channels.
        RedstoneChannels.channelChanged(this, old);
        sample();
    }

    @Override
    public boolean hasLocalRedstoneSignal()
    {
        return false;
    }

    @Override
    public void setChannelSignal(boolean powered)
    {
        if (quarantined()) return;
        // Kept separately from neighbour power; sample() ORs the two together.
        received = powered;
        sample();
    }

    public void configure(ChannelList value, boolean invert)
    {
        // Keeps the current articulation setting.
        configure(value, invert, articulation);
    }

    @Override
    public void configure(ChannelList value, boolean invert, boolean articulated)
    {
        if (quarantined()) return;
        ownDataLoaded = true;

        // Configuring drops any manual override, so the new channels and inversion decide the
        // request again.
        input.clearOverride();
        articulation = articulated;
        inverted = invert;
        setRedstoneChannels(value);
        // Runs even when setRedstoneChannels returned early on an equal list, because the
        // inversion may still have changed.
        sample();
        sync();
    }

    public void toggleManual(EntityPlayer actor)
    {
        if (quarantined()) return;
        World parent = field_145850_b instanceof VehicleWorld ? ((VehicleWorld) field_145850_b).parent : field_145850_b;
        // Only acts where the parent world's field_72995_K is false, when this tile is still the
        // one at its position, and when ContainerCoupler resolves for the actor.
        if (parent == null || parent.field_72995_K) return;
        if (field_145850_b.func_175625_s(field_174879_c) != this) return;
        if (ContainerCoupler.resolve(actor, field_145850_b, field_174879_c) == null) return;

        if (field_145850_b instanceof VehicleWorld)
        {
            EntityGroundVehicle craft = ((VehicleWorld) field_145850_b).craft;
            // Inside a vehicle, the craft must exist and the actor must be an EntityPlayerMP
            // before the GUI authorization is passed to the craft.
            if (craft == null || !(actor instanceof EntityPlayerMP)) return;
            craft.authorizeCouplingGui((EntityPlayerMP) actor, this);
        }
        authorize(actor);
        EntityGroundVehicle craft = field_145850_b instanceof VehicleWorld ? ((VehicleWorld) field_145850_b).craft : null;
        boolean closed = VehicleCouplings.pairedClosed(craft, field_174879_c);
        // A closed paired coupling is always released; otherwise the toggle inverts the current
        // request, e.g. requested false gives manual(true).
        input.manual(closed ? false : !requested);
        if (closed) VehicleCouplings.requestRelease(craft, field_174879_c);
        sample();
    }

    public void sample()
    {
        if (quarantined()) return;
        boolean carried = field_145850_b instanceof VehicleWorld;
        World parent = carried ? ((VehicleWorld) field_145850_b).parent : field_145850_b;
        // Sampling happens only on a parent world with field_72995_K false, and only for the tile
        // registered at this position.
        if (parent == null || parent.field_72995_K || field_145850_b.func_175625_s(field_174879_c) != this) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        // acceptFrame may quarantine the tile here, which stops sampling for good.
        if (!(state.func_177230_c() instanceof BlockCoupler) || !acceptFrame(state)) return;
        ownDataLoaded = true;
        boolean powered = received;
        for (EnumFacing side : EnumFacing.values())
        {
            BlockPos p = field_174879_c.func_177972_a(side);
            // Unloaded neighbours are skipped so sampling does not reach into them; any loaded
            // side with positive power sets powered.
            if (field_145850_b.func_175667_e(p)) powered |= field_145850_b.func_175651_c(p, side) > 0;
        }
        // CouplerInput combines the power, the inversion and any manual override into the wanted
        // state.
        boolean desired = input.sample(powered, inverted);
        boolean changed = requested != desired;
        requested = desired;
        // A changed request wakes the carrying craft so it processes the coupling.
        if (changed && carried) VehicleCouplings.wake(((VehicleWorld) field_145850_b).craft);
        // With a paired coupling, the tile only asks the craft to lock an unlocked block; release
        // is requested separately, through VehicleCouplings.requestRelease in toggleManual.
        if (carried && VehicleCouplings.hasPair(((VehicleWorld) field_145850_b).craft, field_174879_c))
        {
            if (requested && !(Boolean) state.func_177229_b(BlockCoupler.LOCKED))
                ((VehicleWorld) field_145850_b).craft.signals.couplerState(this, true);
            if (changed) sync();
            return;
        }
        // Unpaired: applies the request only when LOCKED differs, using the craft's signals when
        // carried or setting the block state directly with flag 2.
        if (state.func_177230_c() instanceof BlockCoupler && ((Boolean) state.func_177229_b(BlockCoupler.LOCKED)).booleanValue() != desired)
        {
            if (carried)
            {
                EntityGroundVehicle craft = ((VehicleWorld) field_145850_b).craft;
                if (craft != null) craft.signals.couplerState(this, desired);
            }
            else field_145850_b.func_180501_a(field_174879_c, state.func_177226_a(BlockCoupler.LOCKED, desired), 2);
            sync();
        }
        else if (changed) sync();
    }

    private void sync()
    {
        if (quarantined()) return;
        // func_70296_d marks the tile; the block update with flag 3 is sent on a server world, or
        // on any VehicleWorld even when field_72995_K is set.
        func_70296_d();
        if (field_145850_b != null && (!field_145850_b.field_72995_K || field_145850_b instanceof VehicleWorld))
            field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c),
                    field_145850_b.func_180495_p(field_174879_c), 3);
    }

    @Override
    public void onLoad()
    {
        super.onLoad();
        if (quarantined()) return;
        ownDataLoaded = true;
        // The work is deferred through DeferredTileLoad. Only tiles outside vehicle worlds
        // register with RedstoneChannels, and the frame is checked first so a bad frame
        // quarantines before any registration.
        DeferredTileLoad.schedule(this, () ->
        {
            if (quarantined() || !acceptFrame(field_145850_b.func_180495_p(field_174879_c))) return;
            if (!(field_145850_b instanceof VehicleWorld)) RedstoneChannels.register(this);
            sample();
        });
    }

    @Override
    public void func_145843_s()
    {
        // Only non-quarantined tiles unregister here.
        if (!quarantined()) RedstoneChannels.unregister(this);
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload()
    {
        if (!quarantined()) RedstoneChannels.unregister(this);
        super.onChunkUnload();
    }

    public boolean shouldRefresh(World w, BlockPos p, IBlockState old, IBlockState next)
    {
        // The tile survives state changes of the same block, such as LOCKED flips, and is replaced
        // only when the block type changes.
        return old.func_177230_c() != next.func_177230_c();
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag)
    {
        // A quarantined tile writes back exactly the kept tag and adds nothing.
        if (associationQuarantine != null) return copyExact(associationQuarantine, tag);
        if (clientAssociationQuarantine) return copyExact(quarantineShell(), tag);
        super.func_189515_b(tag);
        // Removed when null, so a stale value cannot linger in a reused tag.
        if (frameUp == null) tag.func_82580_o("CouplerFrameUp");
        else tag.func_74768_a("CouplerFrameUp", frameUp);
        return writeOwnData(tag);
    }

    private NBTTagCompound writeOwnData(NBTTagCompound tag)
    {
        CouplerAssociationData.write(tag, association);
        if (releasedArmHead) tag.func_74757_a("VehicleArmCouplerReleased", true);
        else tag.func_82580_o("VehicleArmCouplerReleased");
        if (controlIdentity != null) tag.func_186854_a("CouplerControlIdentity", controlIdentity);
        if (articulation) tag.func_74757_a("CouplerArticulation", true);
        else tag.func_82580_o("CouplerArticulation");
        ChannelData.write(tag, channels);
        tag.func_74757_a("CouplerInverted", inverted);
        tag.func_74757_a("CouplerReceived", received);
        tag.func_74757_a("CouplerRequested", requested);
        // The override keys are written only while an override is active; func_145839_a reads
        // missing keys as false.
        if (input.overridden())
        {
            tag.func_74757_a("CouplerManualOverride", true);
            tag.func_74757_a("CouplerManualRequested", input.manualRequested());
        }
        if (operator != null) tag.func_186854_a("CouplerActor", operator);
        tag.func_74778_a("CouplerStatus", couplingStatus);
        return tag;
    }

    public NBTTagCompound currentData(NBTTagCompound original)
    {
        // Returns a copy of the quarantined tag, so callers cannot alter the kept original.
        if (associationQuarantine != null) return associationQuarantine.func_74737_b();
        if (clientAssociationQuarantine) throw new IllegalArgumentException("Quarantined client Coupler cannot publish ownership");
        ResourceLocation expected = TileEntity.func_190559_a(TileCoupler.class);
        // The snapshot must carry a string id (NBT type 8) equal to this class's registered id,
        // otherwise it is refused.
        if (original == null || expected == null || !original.func_150297_b("id", 8) || !expected.toString().equals(original.func_74779_i("id")))
            throw new IllegalArgumentException("Original Coupler snapshot identity is unavailable");
        NBTTagCompound result = original.func_74737_b();
        result.func_74768_a("x", func_174877_v().func_177958_n());
        result.func_74768_a("y", func_174877_v().func_177956_o());
        result.func_74768_a("z", func_174877_v().func_177952_p());
        // Removed first so values that are no longer set do not survive from the snapshot;
        // writeOwnData adds them back only when currently set.
        for (String key : new String[] {"CouplerManualOverride", "CouplerManualRequested", "CouplerActorMost", "CouplerActorLeast"})
            result.func_82580_o(key);
        return writeOwnData(result);
    }

    private static NBTTagCompound copyExact(NBTTagCompound original, NBTTagCompound target)
    {
        // Keys are copied into a list before removal so the tag is not changed while its key set
        // is being iterated.
        for (String key : new ArrayList<>(target.func_150296_c())) target.func_82580_o(key);
        // Each element is deep-copied, so the target shares no tag objects with the original.
        for (String key : original.func_150296_c()) target.func_74782_a(key, original.func_74781_a(key).func_74737_b());
        return target;
    }

    /**
     * Minimal client-facing tag holding only the id, position, the quarantine flag and a status;
     * none of the retained data is included.
     */
    private NBTTagCompound quarantineShell()
    {
        NBTTagCompound tag = new NBTTagCompound();
        ResourceLocation id = TileEntity.func_190559_a(TileCoupler.class);
        if (id != null) tag.func_74778_a("id", id.toString());
        tag.func_74768_a("x", field_174879_c.func_177958_n());
        tag.func_74768_a("y", field_174879_c.func_177956_o());
        tag.func_74768_a("z", field_174879_c.func_177952_p());
        tag.func_74757_a("CouplerAssociationQuarantined", true);
        tag.func_74778_a("CouplerStatus", "Coupler association unavailable; original data retained");
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag)
    {
        if (quarantined()) return;
        // A plain client world receiving the shell flag enters client quarantine instead of
        // parsing.
        if (field_145850_b != null && field_145850_b.field_72995_K && !(field_145850_b instanceof VehicleWorld)
                && tag.func_74767_n("CouplerAssociationQuarantined"))
        {
            clientAssociationQuarantine = true;
            associationError = "Coupler association unavailable; original data retained";
            couplingStatus = associationError;
            return;
        }
        Integer preparedFrame;
        CouplerAssociation preparedAssociation;
        try
        {
            // Both values are parsed into locals first, so a failure leaves every field unchanged.
            preparedFrame = CouplerFrameData.read(tag);
            preparedAssociation = CouplerAssociationData.read(tag);
            // An association needs both control identity halves as long tags (NBT type 4), and
            // they must equal the association head.
            if (preparedAssociation != null && (!tag.func_150297_b("CouplerControlIdentityMost", 4)
                    || !tag.func_150297_b("CouplerControlIdentityLeast", 4)
                    || !preparedAssociation.head.equals(tag.func_186857_a("CouplerControlIdentity"))))
                throw new IllegalArgumentException("Coupler association head identity changed");
        }
        catch (IllegalArgumentException unsupported)
        {
            associationError = "Coupler association unavailable; original data retained";
            // A tile that already holds live data keeps it and only records the error; a fresh
            // tile quarantines the whole tag and takes its position from x, y and z.
            if (ownDataLoaded) return;
            associationQuarantine = tag.func_74737_b();
            func_174878_a(new BlockPos(tag.func_74762_e("x"), tag.func_74762_e("y"), tag.func_74762_e("z")));
            couplingStatus = associationError;
            return;
        }
        // Identity halves that are present but unreadable as a pair throw out of this method
        // instead of quarantining.
        if ((tag.func_74764_b("CouplerControlIdentityMost") || tag.func_74764_b("CouplerControlIdentityLeast"))
                && !tag.func_186855_b("CouplerControlIdentity"))
            throw new IllegalArgumentException("Malformed captured Coupler identity");
        frameUp = preparedFrame;
        frameOriginal = tag.func_74764_b("CouplerFrameUp") ? tag.func_74737_b() : null;
        association = preparedAssociation;
        releasedArmHead = tag.func_74767_n("VehicleArmCouplerReleased");
        controlIdentity = tag.func_186855_b("CouplerControlIdentity") ? tag.func_186857_a("CouplerControlIdentity") : null;
        super.func_145839_a(tag);
        articulation = tag.func_74767_n("CouplerArticulation");
        channels = ChannelData.read(tag, 0);
        inverted = tag.func_74767_n("CouplerInverted");
        received = tag.func_74767_n("CouplerReceived");
        // Older tags without CouplerRequested derive it: received true with inverted false gives
        // true, and received true with inverted true gives false.
        requested = tag.func_150297_b("CouplerRequested", 1) ? tag.func_74767_n("CouplerRequested") : received != inverted;

        input.read(tag.func_74767_n("CouplerManualOverride"), tag.func_74767_n("CouplerManualRequested"));
        operator = tag.func_186855_b("CouplerActor") ? tag.func_186857_a("CouplerActor") : null;
        // Status falls back to "Ready" when there is no string tag.
        couplingStatus = tag.func_150297_b("CouplerStatus", 8) ? tag.func_74779_i("CouplerStatus") : "Ready";
        ownDataLoaded = true;
        associationError = "";
    }

    @Override
    public NBTTagCompound func_189517_E_()
    {
        // Clients get the shell while quarantined, otherwise the full saved tag.
        return quarantined() ? quarantineShell() : func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_()
    {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity packet)
    {
        // After reading, the frame is checked against the current block, and the single position
        // is then marked for re-rendering.
        func_145839_a(packet.func_148857_g());
        if (field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockCoupler)
            acceptFrame(field_145850_b.func_180495_p(field_174879_c));
        field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }
}
