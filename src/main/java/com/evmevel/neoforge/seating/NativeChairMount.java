/*
 * Provides an invisible, non-colliding entity that a player rides to sit in a chair block entity.
 * mount reuses a mount already bound to the chair's position or spawns a new one. updatePose
 * copies the chair's position, cushion height and yaw into synced data, which chairPos and the
 * rider attachment point read. Each server tick revalidates the chair and discards the mount,
 * ejecting riders, when the chair is gone, inert, a proxy or incomplete, except for incomplete
 * pilot seats. A mount whose saved data fails validation becomes inert, ejects riders, and merges
 * back the whole tag it was loaded with.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;
import com.evmevel.persistence.LegacyBlockPosition;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeChairMount extends Entity {
    private static final EntityDataAccessor<BlockPos> CHAIR = SynchedEntityData.defineId(
            NativeChairMount.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Rider height above the mount's origin, copied from the chair's cushion.
     */
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(
            NativeChairMount.class, EntityDataSerializers.FLOAT);
    /**
     * CHAIR counts only while this is true, so chairPos returns null before updatePose or after a
     * load that failed validation.
     */
    private static final EntityDataAccessor<Boolean> VALID = SynchedEntityData.defineId(
            NativeChairMount.class, EntityDataSerializers.BOOLEAN);
    /**
     * Unknown keys of the loaded save tag, merged into each later save so they survive a round
     * trip.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Set on load when the save fails validation; an inert mount refuses passengers and ejects any
     * it has.
     */
    private boolean inert;

    public NativeChairMount(EntityType<? extends NativeChairMount> type, Level level) {
        super(type, level);
        noPhysics = true;
        setInvisible(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(CHAIR, BlockPos.ZERO);
        data.define(HEIGHT, 0F);
        data.define(VALID, false);
    }

    public BlockPos chairPos() {
        return entityData.get(VALID) ? entityData.get(CHAIR) : null;
    }

    public void updatePose(NativeChairEntity chair) {
        entityData.set(CHAIR, chair.getBlockPos());
        entityData.set(HEIGHT, (float) chair.cushion());
        entityData.set(VALID, true);
        Vec3 offset = chair.cushionOffset();
        // Only the horizontal cushion offset moves the entity; the vertical part goes into HEIGHT
        // and is applied as the passenger attachment point.
        setPos(chair.getBlockPos().getX() + offset.x, chair.getBlockPos().getY(),
                chair.getBlockPos().getZ() + offset.z);
        setYRot((float) chair.yaw());
        // Riders are repositioned right after the move so they match the new pose at once.
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    /**
     * Returns false when the chair is unloaded, held by a ramp, missing, inert, a proxy or
     * incomplete. A player already on a chair mount counts as restored only if that mount is bound
     * to the same position, and a player riding anything else is not moved.
     */
    public static boolean restoreVehicleRider(ServerPlayer player, BlockPos chair) {
        ServerLevel level = player.serverLevel();
        if (!NativeSeatBlock.loaded(level, chair)
                || NativeRampHeldOwners.blocked(level, chair)
                || !(level.getBlockEntity(chair) instanceof NativeChairEntity seat)
                || seat.inert()
                || NativeSeatBlock.proxy(seat.getBlockState())
                || !((NativeSeatBlock) seat.getBlockState().getBlock()).complete(level, chair)) return false;
        if (player.getVehicle() instanceof NativeChairMount mount) return chair.equals(mount.chairPos());
        return !player.isPassenger() && mount(level, player, seat, true);
    }

    /**
     * A mount within two blocks that is bound to this exact position is reused, but only when it
     * is empty, instead of spawning a second one. A new mount is posed before it is added to the
     * world and is discarded again if the player cannot ride it.
     */
    static boolean mount(Level level, Player player, NativeChairEntity chair, boolean preserveMotion) {
        BlockPos pos = chair.getBlockPos();
        List<NativeChairMount> existing = level.getEntitiesOfClass(NativeChairMount.class,
                new AABB(pos).inflate(2));
        for (NativeChairMount mount : existing) if (pos.equals(mount.chairPos())) {
            return mount.getPassengers().isEmpty() && mountRider(mount, player, preserveMotion);
        }
        NativeChairMount mount = new NativeChairMount(NativeSeatBindings.MOUNT, level);
        mount.updatePose(chair);
        if (!level.addFreshEntity(mount)) return false;
        if (mountRider(mount, player, preserveMotion)) return true;
        mount.discard();
        return false;
    }

    private static boolean mountRider(NativeChairMount mount, Player player, boolean preserveMotion) {
        if (!player.startRiding(mount, true)) return false;
        // With preserveMotion, the server player is snapped to the seat and its client is sent a
        // teleport to that spot with its current rotation.
        if (preserveMotion && player instanceof ServerPlayer server) {
            mount.positionRider(server);
            server.connection.teleport(server.getX(), server.getY(), server.getZ(),
                    server.getYRot(), server.getXRot());
        }
        return true;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        BlockPos pos = chairPos();
        if (!(passenger instanceof Player player) || pos == null
                || !NativeSeatBlock.loaded(level(), pos)
                || !(level().getBlockState(pos).getBlock() instanceof NativeAdvancedChairBlock)) return;
        // Advanced chairs turn the rider to face the seat's heading.
        float yaw = getYRot();
        player.setYRot(yaw);
        // The previous-tick rotation values are set as well, so the turn is not interpolated from
        // the old heading.
        player.yRotO = yaw;
        player.setYBodyRot(yaw);
        player.yBodyRotO = yaw;
        player.setYHeadRot(yaw);
        player.yHeadRotO = yaw;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Riders sit HEIGHT blocks above the mount's origin, regardless of their dimensions or
        // scale.
        return new Vec3(0, entityData.get(HEIGHT), 0);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Allows one rider at a time, and none while the mount is inert.
        return !inert && getPassengers().isEmpty();
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Validation runs only on the server; clients follow the synced data.
        if (level().isClientSide) return;
        if (inert) {
            ejectPassengers();
            return;
        }
        BlockPos pos = chairPos();
        // A mount with no bound chair, or whose chair chunk is unloaded, is removed at once.
        if (pos == null || !level().hasChunkAt(pos)) {
            ejectPassengers();
            discard();
            return;
        }
        if (level() instanceof ServerLevel server
                && NativeVehicleTransfer.holdsTerrain(server, pos)) return;
        if (!(level().getBlockEntity(pos) instanceof NativeChairEntity chair)
                || chair.inert() || NativeSeatBlock.proxy(chair.getBlockState())) {
            ejectPassengers();
            discard();
            return;
        }
        if (!((NativeSeatBlock) chair.getBlockState().getBlock()).complete(level(), pos)) {
            // An incomplete pilot seat survives while the space above it is free and gets queued for repair.
            if (chair.kind() != NativeSeatKind.PILOT
                    || !NativeSeatBlock.loaded(level(), pos.above())
                    || !level().getBlockState(pos.above()).isAir()) {
                ejectPassengers();
                discard();
                return;
            }
            // The seat is queued again on every tick that it stays incomplete.
            NativeSeatUpdates.queue(chair);
        }
        // An empty mount is kept for its first ticks and discarded once tickCount passes 5.
        if (tickCount > 5 && getPassengers().isEmpty()) {
            discard();
            return;
        }
        Vec3 desired = chair.cushionOffset();
        // The pose is refreshed when cushion height or yaw drift past the tolerance; horizontal
        // offset is compared only for cockpit seats. Example: a stored height of 0.5 against a
        // desired 0.625 triggers updatePose.
        if (Math.abs(entityData.get(HEIGHT) - desired.y) > 1.0E-6
                || getYRot() != chair.yaw() || chair.kind() == NativeSeatKind.COCKPIT
                        && (Math.abs(getX() - pos.getX() - desired.x) > 1.0E-6
                        || Math.abs(getZ() - pos.getZ() - desired.z) > 1.0E-6)) {
            updatePose(chair);
            // Marks the moved cockpit mount so its movement is sent to clients.
            if (chair.kind() == NativeSeatKind.COCKPIT) hasImpulse = true;
        }
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        BlockPos pos = chairPos();
        if (pos != null) {
            // Candidate spots come from DismountHelper offsets for the mount's facing, measured
            // from the mount's own block when the chair is a cockpit. Each spot is tried level,
            // one up and one down, and unloaded chunks are skipped. If no spot works, the default
            // entity dismount location is used.
            Direction facing = Direction.fromYRot(getYRot());
            if (level().getBlockState(pos).getBlock() instanceof NativeCockpitBlock) pos = blockPosition();
            for (int[] offset : DismountHelper.offsetsForDirection(facing)) {
                BlockPos target = pos.offset(offset[0], 0, offset[1]);
                if (!level().hasChunkAt(target)) continue;
                for (int lift : new int[]{0, 1, -1}) {
                    Vec3 point = DismountHelper.findSafeDismountLocation(passenger.getType(),
                            level(), target.offset(0, lift, 0), true);
                    if (point != null && DismountHelper.canDismountTo(level(), point,
                            passenger, Pose.STANDING)) return point;
                }
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The full tag is copied first, so an inert mount writes it back unchanged.
        retained = tag.copy();
        entityData.set(VALID, false);
        try {
            // A tag with unsupported platform components makes the mount inert without further
            // checks.
            NativePlatformComponents.requireSupported(tag, level().registryAccess());
        } catch (IllegalArgumentException ignored) {
            inert = true;
            return;
        }
        boolean versioned = tag.contains("NativeChairMountSchema");
        // The mount is inert when ChairPos is missing, or a schema marker is present but is not
        // the int 1. It is also inert when SeatY is present but not a finite float in 0..2, or a
        // versioned save lacks SeatY. Example: SeatY 2.5 makes it inert, while an unversioned tag
        // with only ChairPos loads with height 0.
        inert = !tag.contains("ChairPos", Tag.TAG_LONG)
                || versioned && (!tag.contains("NativeChairMountSchema", Tag.TAG_INT)
                || tag.getInt("NativeChairMountSchema") != 1)
                || tag.contains("SeatY")
                && (!tag.contains("SeatY", Tag.TAG_FLOAT) || !Float.isFinite(tag.getFloat("SeatY"))
                || tag.getFloat("SeatY") < 0 || tag.getFloat("SeatY") > 2)
                || versioned && !tag.contains("SeatY", Tag.TAG_FLOAT);
        if (inert) return;
        // Keep only unknown data; standard entity fields are written again by the entity itself.
        for (String key : List.of("id", "UUID", "Pos", "Motion", "Rotation", "FallDistance", "Fire",
                "Air", "OnGround", "Invulnerable", "PortalCooldown", "CustomName",
                "CustomNameVisible", "Silent", "NoGravity", "Glowing", "Tags", "Passengers",
                "NeoForgeData", "neoforge:attachments")) retained.remove(key);
        long position = tag.getLong("ChairPos");
        // Unversioned saves pack the position in the legacy layout.
        entityData.set(CHAIR, versioned ? BlockPos.of(position) : new BlockPos(
                LegacyBlockPosition.x(position),
                LegacyBlockPosition.y(position),
                LegacyBlockPosition.z(position)));
        entityData.set(HEIGHT, tag.contains("SeatY", Tag.TAG_FLOAT) ? tag.getFloat("SeatY") : 0F);
        entityData.set(VALID, true);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Retained keys are merged first, so the fields written after this take precedence.
        tag.merge(retained);
        if (inert) return;
        tag.putInt("NativeChairMountSchema", 1);
        BlockPos pos = chairPos();
        // Positions are written with BlockPos packing next to schema 1, so a reload takes the
        // versioned path.
        if (pos != null) tag.putLong("ChairPos", pos.asLong());
        tag.putFloat("SeatY", entityData.get(HEIGHT));
    }
}
