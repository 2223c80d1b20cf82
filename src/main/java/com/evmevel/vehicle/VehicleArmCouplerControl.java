/*
 * Reads and writes the settings of a coupler block that sits inside an arm payload on a ground
 * vehicle, and exposes them through CouplerControl. refresh() re-reads the captured cell's tile
 * fields and checks that the cell is still a coupler with the same identity UUID. Changes are
 * written as a new tile compound passed to publish(). publish() rebuilds the arm payload and the
 * vehicle structure, checks the encoded size, and then installs the result with a rollback path.
 * sample(), toggleManual() and configure() all work out the requested coupling state from redstone
 * channels, the payload's local redstone and any manual override, and then wake VehicleCouplings.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.CouplerControl;
import com.evmevel.coupler.CouplerInput;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

public final class VehicleArmCouplerControl implements CouplerControl
{
    /**
     * Base key for the coupler's identity UUID, which NBT stores as the two longs IDENTITY+"Most"
     * and IDENTITY+"Least".
     */
    public static final String IDENTITY = "CouplerControlIdentity";

    public final EntityGroundVehicle craft;
    public final VehicleArmCouplers.Address address;

    /**
     * Identity this control was bound to when built or first initialized; null means no identity
     * has been written yet, so any observed value is accepted.
     */
    private UUID lifetime;
    /**
     * Identity last read by refresh(); compared with lifetime to detect that the cell now holds a
     * different coupler.
     */
    private UUID observedLifetime;

    // Tile fields read from the captured coupler cell.
    private static final String[] HEADER = {"id", "RedstoneChannels",
        IDENTITY + "Most", IDENTITY + "Least",
        "CouplerArticulation", "CouplerInverted",
        "CouplerReceived", "CouplerRequested",
        "CouplerManualOverride", "CouplerManualRequested",
        "CouplerActorMost", "CouplerActorLeast",
        "CouplerStatus", "VehicleArmCouplerAssociation"};

    /**
     * Holds the manual override and sampling state; refresh() restores it from the tile fields
     * whenever the cell is re-read.
     */
    private final CouplerInput input = new CouplerInput();
    /**
     * Cache key compared by reference: refresh() only re-parses the tile fields when cell()
     * returns a different Cell object, and publish() clears it to force a re-read.
     */
    private VehicleStructure.Cell readCell;
    private CouplerAssociation association;
    private NBTTagCompound fields;
    private ChannelList channels;

    /**
     * Throws IllegalArgumentException from refresh() when the cell is not a valid captured
     * coupler; otherwise it binds lifetime to whatever identity is already stored, which may be
     * null.
     */
    VehicleArmCouplerControl(EntityGroundVehicle craft, VehicleArmCouplers.Address address)
    {
        this.craft = craft;
        this.address = address;
        refresh();
        lifetime = observedLifetime;
    }

    /**
     * Returns null while arm couplers are disabled at runtime or the vehicle is dead or has no
     * view or structure. On a server world it also returns null off the server thread; client
     * worlds skip that thread check.
     */
    public static VehicleArmCouplerControl resolve(EntityGroundVehicle craft,
        BlockPos root, BlockPos cell)
    {
        if (!VehicleArmCouplers.runtime() || craft == null || craft.field_70128_L
            || craft.view == null || craft.structure == null)
            return null;
        if (!craft.field_70170_p.field_72995_K && !(craft.field_70170_p instanceof WorldServer
            && ((WorldServer)craft.field_70170_p).func_73046_m()
                .func_152345_ab()))
            return null;
        return craft.articulation.capturedControls().resolve(root, cell);
    }

    /**
     * False when the cell can no longer be read, or when an identity was bound and the stored one
     * differs; a control with no bound identity stays current.
     */
    boolean current()
    {
        try
        {
            refresh();
            return lifetime == null || lifetime.equals(observedLifetime);
        }
        catch (IllegalArgumentException unavailable) { return false; }
    }

    /**
     * True if any selected channel has a level above zero at the block containing the coupler's
     * world-space center; an empty list is never powered.
     */
    private boolean channelPower(ChannelList selected)
    {
        if (selected.isEmpty()) return false;
        BlockPos at = new BlockPos(center());
        for (int i = 0; i < selected.size(); i++)
            if (RedstoneChannels.level(craft.field_70170_p, at, selected.get(i)) > 0)
                return true;
        return false;
    }

    /**
     * Checks authorization first, so the identity and actor are written before the manual request.
     * The new request is then sampled together with the current redstone inputs and published in
     * one write.
     */
    public void toggleManual(EntityPlayer actor)
    {
        require(actor);
        authorize(actor);
        VehicleArmCouplers.Address partner = craft.articulation.capturedPartner(address);
        boolean closed = partner != null && VehicleArmCouplers.locked(craft, address)
            && VehicleArmCouplers.locked(craft, partner);
        // When a captured partner exists and both couplers are locked, the manual request is
        // forced to false (release) instead of toggled; otherwise it is the inverse of the current
        // requested() value.
        input.manual(closed ? false : !requested());
        NBTTagCompound next = data();
        next.func_74757_a("CouplerManualOverride", true);
        next.func_74757_a("CouplerManualRequested", input.manualRequested());
        boolean received = channelPower(channels);
        // Channel power short-circuits to TRUE; otherwise the payload's snapshot of local redstone
        // is used, and null means that producer is not yet available.
        Boolean local = received ? Boolean.TRUE
            : arm().payload().snapshotCouplerPower(arm(), address.cell);
        next.func_74757_a("CouplerReceived", received);
        if (local != null)
        {
            boolean desired = input.sample(received || local, inverted());
            next.func_74757_a("CouplerRequested", desired);
            if (!desired && partner != null) next.func_74778_a(
                "CouplerStatus", "Arm-mounted release pending; section remains attached");
        }
        else next.func_74778_a("CouplerStatus",
            "Waiting for captured local redstone producer");
        // Drops the override keys when sampling has cleared the override, so an absent key means
        // no override.
        if (!input.overridden())
        {
            next.func_82580_o("CouplerManualOverride");
            next.func_82580_o("CouplerManualRequested");
        }
        publish(next);
        // requested() here reads the just-published fields, so the release is only asked for after
        // the request has been stored as false.
        if (closed && !requested())
            VehicleCouplings.requestRelease(craft, address);
        VehicleCouplings.wake(craft);
    }

    /**
     * Runs only on the server thread for a current control. It assigns an identity if none exists,
     * then works out the desired state the same way toggleManual() does.
     */
    void sample()
    {
        if (craft.field_70170_p.field_72995_K || !(craft.field_70170_p instanceof WorldServer)
            || !((WorldServer)craft.field_70170_p).func_73046_m()
                .func_152345_ab() || !current()) return;
        ensureIdentity();
        GearTileEntity arm = arm();
        ArmPayload payload = arm.payload();
        boolean received = false;
        received = channelPower(channels);
        Boolean local = received ? Boolean.TRUE
            : payload.snapshotCouplerPower(arm, address.cell);
        if (local == null)
        {
            status("Waiting for captured local redstone producer");
            return;
        }
        boolean desired = input.sample(received || local,
            fields.func_74767_n("CouplerInverted"));
        boolean manual = input.overridden();
        // Skips publishing when received, requested, override and manual request all match the
        // stored fields and the block's lock state needs no correction.
        if (fields.func_74767_n("CouplerReceived") == received
            && requested() == desired
            && fields.func_74767_n("CouplerManualOverride") == manual
            && (!manual || fields.func_74767_n("CouplerManualRequested")
                == input.manualRequested())
            && !physicalMismatch(desired)) return;
        NBTTagCompound next = data();
        next.func_74757_a("CouplerReceived", received);
        next.func_74757_a("CouplerRequested", desired);
        // A release-pending status is reset to Ready once coupling is requested again.
        if (desired && "Arm-mounted release pending; section remains attached".equals(
            fields.func_74779_i("CouplerStatus"))) next.func_74778_a(
            "CouplerStatus", "Ready");
        if (manual)
        {
            next.func_74757_a("CouplerManualOverride", true);
            next.func_74757_a("CouplerManualRequested", input.manualRequested());
        }
        else
        {
            next.func_82580_o("CouplerManualOverride");
            next.func_82580_o("CouplerManualRequested");
        }
        if (!desired && craft.articulation.capturedPartner(address) != null)
            next.func_74778_a("CouplerStatus", "Arm-mounted release pending; section remains attached");
        publish(next);
        if (!desired && craft.articulation.capturedPartner(address) != null)
            VehicleCouplings.requestRelease(craft, address);
        VehicleCouplings.wake(craft);
    }

    /**
     * Null when the vehicle has no view or the arm position no longer holds a GearTileEntity.
     */
    private GearTileEntity arm()
    {
        TileEntity raw = craft.view == null ? null
            : craft.view.func_175625_s(address.arm);
        return raw instanceof GearTileEntity
            ? (GearTileEntity)raw : null;
    }

    /**
     * Null when the arm or its payload is missing, or the payload is materialized or has an
     * ownership journal; in those states the captured cell is not editable.
     */
    private VehicleStructure.Cell cell()
    {
        GearTileEntity arm = arm();
        ArmPayload payload = arm == null ? null : arm.payload();
        return payload == null || payload.materialized()
            || payload.hasOwnershipJournal() ? null
            : payload.blocks.at(address.cell);
    }

    /**
     * Throws when either identity half is present but the pair cannot be read as a UUID, and
     * returns null when both are absent.
     */
    private static UUID identity(NBTTagCompound data)
    {
        boolean present = data.func_74764_b(IDENTITY + "Most")
            || data.func_74764_b(IDENTITY + "Least");
        if (present && !data.func_186855_b(IDENTITY))
            throw new IllegalArgumentException(
                "Malformed captured Coupler lifetime");
        return present ? data.func_186857_a(IDENTITY) : null;
    }

    /**
     * Refreshes first so the returned tile data belongs to the same validated cell; the caller
     * edits it and hands it to publish().
     */
    private NBTTagCompound data()
    {
        refresh();
        return cell().tileData();
    }

    /**
     * Throws IllegalArgumentException when the cell is not a coupler, its id string differs, or
     * the association head differs from the stored identity. Fields are only replaced after every
     * check passes.
     */
    private void refresh()
    {
        VehicleStructure.Cell current = cell();
        if (current == null || !(current.state.func_177230_c() instanceof BlockCoupler))
            throw new IllegalArgumentException("Captured Coupler owner changed");
        if (current == readCell) return;
        NBTTagCompound data = current.tileFields(HEADER);
        if (data == null || !"evmevel:square_coupler".equals(
            data.func_74779_i("id")))
            throw new IllegalArgumentException("Captured Coupler identity changed");
        observedLifetime = identity(data);
        association = CouplerAssociationData.read(data);
        if (association != null && !association.head.equals(observedLifetime))
            throw new IllegalArgumentException(
                "Captured association identity changed");
        fields = data;
        // Channels are parsed before the RedstoneChannels key is removed, so fields keeps only the
        // scalar flags and channels holds the list.
        channels = ChannelData.read(data, 0);
        fields.func_82580_o("RedstoneChannels");
        input.restoreOverride(fields.func_74767_n("CouplerManualOverride"),
            fields.func_74767_n("CouplerManualRequested"));
        readCell = current;
    }

    /**
     * On a server world it must run on the server thread. It also requires a live, non-spectating
     * actor in the vehicle's world, a vehicle that is installed and not blocked or transferring,
     * and a matching identity.
     */
    public boolean valid(EntityPlayer actor)
    {
        if (!craft.field_70170_p.field_72995_K && !(craft.field_70170_p instanceof WorldServer
            && ((WorldServer)craft.field_70170_p).func_73046_m()
                .func_152345_ab())) return false;
        if (actor == null || actor.field_70128_L || actor.func_175149_v() || craft.field_70128_L
            || craft.ownershipBlocked || craft.transferInProgress
            || craft.field_70170_p != actor.field_70170_p || craft.view == null
            || craft.view.craft != craft
            || craft.view.structure != craft.structure
            || craft.field_70170_p.func_73045_a(craft.func_145782_y()) != craft)
            return false;
        try
        {
            refresh();
            if (lifetime != null && !lifetime.equals(observedLifetime))
                return false;
            Vec3d center = center();
            BlockPos at = new BlockPos(center);
            // Squared distance of at most 64, i.e. within 8 blocks of the coupler center, plus a
            // loaded, editable block at that position.
            return actor.func_70092_e(center.field_72450_a, center.field_72448_b,
                    center.field_72449_c) <= 64.0D
                && actor.field_70170_p.func_175667_e(at)
                && actor.field_70170_p.func_175660_a(actor, at)
                && actor.func_175151_a(at, EnumFacing.UP,
                    actor.func_184614_ca());
        }
        catch (IllegalArgumentException unavailable) { return false; }
    }

    public UUID lifetime()
    {
        refresh();
        return observedLifetime;
    }

    /**
     * Finds the selected cell's index in the payload cell list and maps it to its placed position;
     * throws if the cell is no longer in the list.
     */
    public BlockPos alias() { GearTileEntity gear = arm(); ArmPayload payload = gear.payload();
        VehicleStructure.Cell selected = cell(); int index = payload.blocks.cells.indexOf(selected);
        if (index < 0) throw new IllegalArgumentException(
            "Captured head correspondence changed");
        return payload.placedCellPosition(gear, index); }

    /**
     * Takes the cell's block center through the arm's payload transform at the current progress,
     * offsets it by the arm position, then converts it to world space.
     */
    public Vec3d center()
    {
        GearTileEntity arm = arm();
        ArmPayload payload = arm.payload();
        Vec3d local = payload.transform(arm, arm.progress(),
            address.cell.func_177958_n() + 0.5D, address.cell.func_177956_o() + 0.5D,
            address.cell.func_177952_p() + 0.5D).func_178787_e(new Vec3d(address.arm));
        return craft.toWorld(local, address.arm);
    }

    public void initialize(EntityPlayer actor)
    {
        require(actor);
        ensureIdentity();
    }

    /**
     * Writes a fresh random UUID only once; later calls return early because lifetime is set.
     */
    private void ensureIdentity()
    {
        if (lifetime != null) return;
        if (craft.field_70170_p.field_72995_K || !(craft.field_70170_p instanceof WorldServer)
            || !((WorldServer)craft.field_70170_p).func_73046_m()
                .func_152345_ab())
            throw new IllegalStateException(
                "Captured identity initialization requires authoritative thread");
        NBTTagCompound next = data();
        lifetime = UUID.randomUUID();
        next.func_186854_a(IDENTITY, lifetime);
        publish(next);
    }

    /**
     * Turns a failed server-thread or valid() check into IllegalArgumentException, which public
     * callers see as lost authorization.
     */
    private void require(EntityPlayer actor)
    {
        if (craft.field_70170_p.field_72995_K || !(craft.field_70170_p instanceof WorldServer)
            || !((WorldServer)craft.field_70170_p).func_73046_m()
                .func_152345_ab() || !valid(actor))
            throw new IllegalArgumentException(
                "Captured Coupler authorization changed");
    }

    /**
     * Every write path calls this first; unlike require() it needs no player, only an installed,
     * unblocked vehicle on the server thread.
     */
    private void mutationThread()
    {
        if (craft.field_70170_p.field_72995_K || !(craft.field_70170_p instanceof WorldServer)
            || !((WorldServer)craft.field_70170_p).func_73046_m()
                .func_152345_ab() || craft.field_70128_L
            || craft.ownershipBlocked || craft.transferInProgress
            || craft.field_70170_p.func_73045_a(craft.func_145782_y()) != craft)
            throw new IllegalArgumentException(
                "Captured control mutation requires installed authoritative owner");
    }

    /**
     * True when the block's LOCKED state differs from the desired state and no captured partner
     * exists. The block must also be marked released, or the association must permit unpairing for
     * this vehicle's UUID and association generation.
     */
    private boolean physicalMismatch(boolean desired)
    {
        VehicleStructure.Cell head = cell();
        return head != null && head.state.func_177229_b(BlockCoupler.LOCKED)
            != desired && craft.articulation.capturedPartner(address) == null
            && (head.tileBoolean("VehicleArmCouplerReleased")
                || association != null && craft.couplerScopeReady()
                && association.permitsUnpaired(observedLifetime,
                craft.func_110124_au(), craft.couplerAssociationGeneration()));
    }

    /**
     * Applies the compound to the payload, swaps in a rebuilt structure, and notifies signals; it
     * returns early when nothing would change.
     */
    private void publish(NBTTagCompound next)
    {
        mutationThread();
        refresh();
        // Uses CouplerRequested when stored as a byte (tag type 1); otherwise received XOR
        // inverted, e.g. received true with inverted true gives false.
        boolean desired = next.func_150297_b("CouplerRequested", 1)
            ? next.func_74767_n("CouplerRequested")
            : next.func_74767_n("CouplerReceived")
            != next.func_74767_n("CouplerInverted");
        boolean physical = physicalMismatch(desired);
        if (next.equals(cell().tileData()) && !physical) return;
        GearTileEntity gear = arm();
        ArmPayload before = gear.payload();
        // A physical mismatch goes through releaseCoupler when the block is marked released and
        // through the unpaired latch otherwise; a plain data change only replaces the coupler's
        // tile data.
        ArmPayload after = physical
            ? cell().tileBoolean("VehicleArmCouplerReleased")
                ? before.releaseCoupler(address.cell, desired, next)
                : before.withUnpairedCouplerLatch(address.cell, desired, next)
            : before.withCouplerData(address.cell, next);
        VehicleStructure old = craft.structure;
        VehicleStructure.Cell original = old.at(address.arm);
        NBTTagCompound data = gear.currentData(original.tileData());
        data.func_74782_a("ArmPayload", after.write());
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (VehicleStructure.Cell cell : old.cells) cells.add(cell.pos.equals(address.arm)
            ? new VehicleStructure.Cell(cell.pos, cell.state, data) : cell);
        VehicleStructure candidate = new VehicleStructure(cells, old.seat,
            old.facing, old.gearCount);
        // Encoding the candidate first rejects a structure too large to encode before anything is
        // installed.
        try { candidate.encode(); }
        catch (IllegalArgumentException | IOException tooLarge)
        {
            throw new IllegalArgumentException(
                "Captured control snapshot exceeds safe bounds", tooLarge);
        }
        // The swap is only made against the exact payload, structure and arm tile it was built
        // from; if any was replaced meanwhile, the write is abandoned.
        if (gear.payload() != before || craft.structure != old
            || craft.view.func_175625_s(address.arm) != gear)
            throw new IllegalArgumentException(
                "Captured control owner changed during preparation");
        gear.installCapturedCoupler(before, after);
        // Roll the payload and canopies back if installing the new structure fails.
        try { craft.updateCanopies(candidate, physical); }
        catch (RuntimeException | LinkageError failure)
        {
            gear.installCapturedCoupler(after, before);
            craft.updateCanopies(old, physical);
            throw failure;
        }
        // Forces the next refresh() to re-parse, so fields, channels and the override reflect what
        // was installed.
        readCell = null;
        refresh();
        craft.signals.changed(address.arm);
        craft.signals.persist();
    }

    @Override public ChannelList getRedstoneChannels() { refresh(); return channels; }
    @Override public boolean inverted()
    { refresh(); return fields.func_74767_n("CouplerInverted"); }
    @Override public boolean articulation()
    { refresh(); return fields.func_74767_n("CouplerArticulation"); }
    @Override public boolean requested()
    {
        refresh();
        return fields.func_150297_b("CouplerRequested", 1)
            ? fields.func_74767_n("CouplerRequested")
            : fields.func_74767_n("CouplerReceived")
                != fields.func_74767_n("CouplerInverted");
    }
    /**
     * Tag type 8 is a string; a missing status reads as Ready.
     */
    @Override public String status() { refresh(); return fields.func_150297_b(
        "CouplerStatus", 8) ? fields.func_74779_i("CouplerStatus")
        : "Ready"; }
    /**
     * Skips the write when the status already matches, so repeated calls do not rebuild the
     * structure.
     */
    @Override public void status(String value)
    {
        mutationThread();
        refresh();
        if (Objects.equals(status(), value)) return;
        NBTTagCompound next = data();
        next.func_74778_a("CouplerStatus", value);
        publish(next);
    }

    /**
     * Authorizes, ensures an identity exists, records the actor on the vehicle, and rewrites
     * CouplerActor only when a different player acts.
     */
    @Override public void authorize(EntityPlayer actor)
    {
        require(actor);
        initialize(actor);
        craft.recordCouplingActor(actor);
        if (fields.func_186855_b("CouplerActor") && fields.func_186857_a(
            "CouplerActor").equals(actor.func_110124_au())) return;
        NBTTagCompound next = data(); next.func_186854_a("CouplerActor",
            actor.func_110124_au()); publish(next);
    }

    /**
     * Clears any manual override and re-samples with the new channels and inversion. The tile is
     * rewritten only when some stored value or the waiting status would change.
     */
    @Override public void configure(ChannelList value, boolean invert,
        boolean articulated)
    {
        mutationThread(); refresh();
        // Turning articulation off is refused unless the articulation system allows this coupler's
        // placed position to become rigid.
        if (articulation() && !articulated && !craft.articulation
            .canConfigure(alias(), false))
            throw new IllegalArgumentException(
                "Keep articulation enabled until this Coupler can become rigid");
        boolean hadOverride = input.overridden();
        input.clearOverride();
        boolean received = channelPower(value);
        Boolean local = received ? Boolean.TRUE
            : arm().payload().snapshotCouplerPower(arm(), address.cell);
        // Without local redstone, the current requested value is kept instead of sampling.
        boolean desired = local == null ? requested()
            : input.sample(received || local, invert);
        boolean changed = hadOverride || !channels.equals(value)
            || inverted() != invert || articulation() != articulated
            || fields.func_74767_n("CouplerReceived") != received
            || requested() != desired;
        // A missing producer forces a write so the waiting status gets stored.
        if (local == null && !"Waiting for captured local redstone producer"
            .equals(status())) changed = true;
        if (!changed) return;
        NBTTagCompound next = data();
        next.func_82580_o("CouplerManualOverride"); next.func_82580_o("CouplerManualRequested");
        ChannelData.write(next, value);
        next.func_74757_a("CouplerInverted", invert);
        // Articulation is stored only as true; false is written by removing the key.
        if (articulated) next.func_74757_a("CouplerArticulation", true);
        else next.func_82580_o("CouplerArticulation");
        next.func_74757_a("CouplerReceived", received);
        next.func_74757_a("CouplerRequested", desired);
        if (local == null) next.func_74778_a("CouplerStatus",
            "Waiting for captured local redstone producer");
        else if (!desired && craft.articulation.capturedPartner(address) != null)
            next.func_74778_a("CouplerStatus", "Arm-mounted release pending; section remains attached");
        else if ("Arm-mounted release pending; section remains attached".equals(status()))
            next.func_74778_a("CouplerStatus", "Ready");
        publish(next); VehicleCouplings.wake(craft);
    }
}
