/*
 * Keeps an invisible rider anchor tied to one chair block position, chairPos, which reaches
 * clients in spawn data and is saved under the ChairPos key. The anchor's height comes from a seat
 * height, and when the block at chairPos holds a TileEntityCockpit with a seat, its x and z come
 * from that cockpit's rotated seat location. Each tick the cockpit's seat height is re-applied and
 * riders are placed along the cockpit seat path. The server removes the anchor once its station is
 * not a usable seat or it stays empty, and hands each dismounted rider to SafeDismount.
 */
package com.evmevel.entity;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.vehicle.VehicleTransfer;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;

/** Invisible anchor entity that chair and pilot-seat riders mount. The seat block is only
 *  the station; this entity is the rider's vehicle. */
public class EntityChairSeat extends Entity implements IEntityAdditionalSpawnData {
    /** Vertical offset subtracted from the seat height when placing the anchor. */
    public static final double RIDER_PELVIS_OFFSET = 0.725;
    /**
     * Block position of the station; null after the world-only constructor until spawn data or
     * saved data supplies it, and most methods below return early on null.
     */
    private BlockPos chairPos;

    public EntityChairSeat(World w) {
        super(w);
        func_70105_a(0.01f, 0.01f);
        field_70145_X = true;
        func_82142_c(true);
    }

    public EntityChairSeat(World w, BlockPos chair, double seatY) {
        this(w);
        this.chairPos = chair;
        // Centres the anchor over the block and lowers it by the pelvis offset: for seatY 0.5 the
        // y is chair y + 0.5 + 0.35 - 0.725 = chair y + 0.125. cockpitOffset then replaces x and z
        // when a cockpit seat exists.
        func_70107_b(chair.func_177958_n() + 0.5, chair.func_177956_o() + seatY + 0.35 - RIDER_PELVIS_OFFSET, chair.func_177952_p() + 0.5);
        cockpitOffset();
    }

    public BlockPos getChairPos() { return chairPos; }

    /** Moves the anchor to the given seat height and repositions existing riders. */
    public void setSeatY(double seatY) {
        if (chairPos == null) return;
        func_70107_b(chairPos.func_177958_n() + 0.5, chairPos.func_177956_o() + seatY + 0.35 - RIDER_PELVIS_OFFSET, chairPos.func_177952_p() + 0.5);
        cockpitOffset();
        // Riders are placed again after the anchor moves so they follow the new height in the same
        // call.
        for (Entity rider : func_184188_bt()) func_184232_k(rider);
    }

    @Override protected void func_70088_a() {}
    @Override public void writeSpawnData(ByteBuf buf) {
        // A presence flag comes first, then the packed position; readSpawnData reads in the same
        // order, so both must change together.
        buf.writeBoolean(chairPos != null);
        if (chairPos != null) buf.writeLong(chairPos.func_177986_g());
    }
    @Override public void readSpawnData(ByteBuf buf) {
        chairPos = buf.readBoolean() ? BlockPos.func_177969_a(buf.readLong()) : null;
    }

    public TileEntityCockpit cockpit() {
        if (chairPos == null || field_70170_p == null) return null;
        TileEntity te = field_70170_p.func_175625_s(chairPos);
        return te instanceof TileEntityCockpit ? (TileEntityCockpit) te : null;
    }

    /** World position of a rider in the authored cockpit seat at the given partial tick. */
    public Vec3d cockpitRiderPosition(Entity rider, float partialTick) {
        TileEntityCockpit cockpit = cockpit();
        // No cockpit or no authored seat gives null, which makes func_184232_k fall back to the
        // superclass placement.
        if (cockpit == null || cockpit.data().seat == null) return null;
        Vec3d authored = CockpitData.rotate(cockpit.seatLocation(partialTick), cockpit.facing());
        // x and z add the rotated seat location to the block corner without the 0.5 centring used
        // elsewhere; y uses the constructor's pelvis formula plus the rider's own offset.
        return new Vec3d(chairPos.func_177958_n() + authored.field_72450_a,
                chairPos.func_177956_o() + cockpit.seatHeight() + 0.35 - RIDER_PELVIS_OFFSET
                        + rider.func_70033_W(),
                chairPos.func_177952_p() + authored.field_72449_c);
    }

    @Override public void func_184232_k(Entity passenger) {
        Vec3d seatPosition = cockpitRiderPosition(passenger, 0.0F);
        // Falls back to the superclass for entities not riding this anchor, or when no cockpit
        // seat applies.
        if (!this.func_184196_w(passenger) || seatPosition == null) {
            super.func_184232_k(passenger);
            return;
        }
        passenger.func_70107_b(seatPosition.field_72450_a, seatPosition.field_72448_b, seatPosition.field_72449_c);
        if (field_70170_p.field_72995_K) {
            // Previous positions come from the seat path so rendering interpolates along it.
            Vec3d previous = cockpitRiderPosition(passenger, -1.0F);
            passenger.field_70142_S = passenger.field_70169_q = previous.field_72450_a;
            passenger.field_70137_T = passenger.field_70167_r = previous.field_72448_b;
            passenger.field_70136_U = passenger.field_70166_s = previous.field_72449_c;
        }
    }

    @Override public void func_180426_a(double x, double y, double z, float yaw, float pitch, int post, boolean teleport) {
        // Cockpit seats are positioned locally; network position updates are ignored for them.
        if (cockpit() == null) {
            super.func_180426_a(x, y, z, yaw, pitch, post, teleport);
        }
    }

    private void cockpitOffset() {
        // Passes the current field_70163_u as y, so only x and z move onto the rotated seat
        // location; without a cockpit tile or authored seat the centred position stays.
        if (chairPos == null || !(field_70170_p.func_175625_s(chairPos) instanceof TileEntityCockpit)) return;
        TileEntityCockpit cockpit = (TileEntityCockpit) field_70170_p.func_175625_s(chairPos);
        if (cockpit.data().seat == null) return;
        Vec3d offset = CockpitData.rotate(cockpit.seatLocation(), cockpit.facing());
        func_70107_b(chairPos.func_177958_n() + offset.field_72450_a, field_70163_u, chairPos.func_177952_p() + offset.field_72449_c);
    }

    @Override public void func_70071_h_() {
        super.func_70071_h_();
        TileEntityCockpit cockpit = cockpit();
        // Re-reading the seat height every tick also re-places all riders through setSeatY, so
        // they follow a moving cockpit seat.
        if (cockpit != null) setSeatY(cockpit.seatHeight());
        if (!field_70170_p.field_72995_K) {
            // A null chairPos leaves station null, so both flags below are false and the anchor is
            // removed.
            IBlockState station = chairPos == null ? null : field_70170_p.func_180495_p(chairPos);
            boolean pilotSeat = station != null && station.func_177230_c() instanceof BlockPilotSeat;
            // Only tall seats have a second half.
            boolean tallSeat = station != null && (station.func_177230_c() instanceof BlockBridgeChair
                    || station.func_177230_c() instanceof BlockConnectedSeat);
            // The server removes the anchor when the block is neither kind of seat, when a tall
            // seat's UPPER property is true, or after more than five ticks with no riders.
            if ((!pilotSeat && !tallSeat)
                    || (tallSeat && station.func_177229_b(BlockBridgeChair.UPPER))
                    // A short grace period before an empty seat is removed.
                    || (field_70173_aa > 5 && func_184188_bt().isEmpty())) func_70106_y();
        }
    }

    @Override public double func_70042_X() { return 0.0; }
    @Override public boolean func_70067_L() { return false; }
    @Override public boolean func_70104_M() { return false; }

    @Override protected void func_184225_p(Entity passenger) {
        super.func_184225_p(passenger);
        // Move the dismounted rider to a safe spot outside the seat's collision box.
        if (!field_70170_p.field_72995_K && chairPos != null && !VehicleTransfer.isMutating(field_70170_p)) {
            // The block's collision box is relative to the block, so it is offset to chairPos; a
            // null box falls back to the whole block at chairPos.
            AxisAlignedBB seat = field_70170_p.func_180495_p(chairPos)
                    .func_185900_c(field_70170_p, chairPos);
            if (seat == null) seat = new AxisAlignedBB(chairPos);
            else seat = seat.func_186670_a(chairPos);
            // find treats this box as a barrier; when no spot qualifies it returns null and move
            // leaves the rider where it is.
            SafeDismount.move(passenger, SafeDismount.find(field_70170_p, passenger, seat), seat);
        }
    }

    /**
     * Reads ChairPos unconditionally, while func_70014_b writes it only when chairPos is set.
     */
    @Override protected void func_70037_a(NBTTagCompound compound) { chairPos = BlockPos.func_177969_a(compound.func_74763_f("ChairPos")); }
    @Override protected void func_70014_b(NBTTagCompound compound) { if (chairPos != null) compound.func_74772_a("ChairPos", chairPos.func_177986_g()); }
}
