// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder {
    private static final AtomicInteger IDS = new AtomicInteger();
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    public int tickCount;
    public float fallDistance;
    public boolean noPhysics, hasImpulse, hurtMarked, horizontalCollision, verticalCollision, noCulling, blocksBuilding;
    private boolean onGround, invisible, invulnerable, noGravity, shiftKeyDown, addedToLevel;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private CompoundTag persistentData;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    /** NeoForge's fluid state of the entity, refreshed each base tick: how deep it stands in each fluid type, and the type at its eyes. */
    protected it.unimi.dsi.fastutil.objects.Object2DoubleMap<net.neoforged.neoforge.fluids.FluidType> forgeFluidTypeHeight = new it.unimi.dsi.fastutil.objects.Object2DoubleArrayMap<>();
    private net.neoforged.neoforge.fluids.FluidType forgeFluidTypeOnEyes = net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // The game's constructor first defines its own synced values, such as flags and air; none
        // are defined here, so invisibility lives in a plain field.
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public SynchedEntityData getEntityData() { return entityData; }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public String getStringUUID() { return uuid.toString(); }
    public RandomSource getRandom() { return random; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    public net.minecraft.server.MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    /**
     * The game gives the custom name if one is set, else the type's translated description.
     */
    public Component getName() { return Component.literal(type == null ? getClass().getSimpleName() : type.toString()); }
    public Component getDisplayName() { return getName(); }

    // Position and movement.
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double f) { return position.x + getBbWidth() * f; }
    public double getZ(double f) { return position.z + getBbWidth() * f; }
    public double getY(double f) { return position.y + getBbHeight() * f; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z)); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void setPosRaw(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot(); }
    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void setOldPosAndRot() { xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z; yRotO = yRot; xRotO = xRot; }
    public Vec3 getPosition(float partial) { return new Vec3(xo + (position.x - xo) * partial, yo + (position.y - yo) * partial, zo + (position.z - zo) * partial); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    public void refreshDimensions() { dimensions = getDimensions(pose); setBoundingBox(makeBoundingBox()); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getEyePosition(float partial) { Vec3 p = getPosition(partial); return new Vec3(p.x, p.y + getEyeHeight(), p.z); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 v) { setDeltaMovement(deltaMovement.add(v)); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public float getYRot() { return yRot; }
    public void setYRot(float v) { if (Float.isFinite(v)) yRot = v; }
    public float getXRot() { return xRot; }
    public void setXRot(float v) { if (Float.isFinite(v)) xRot = Math.max(-90, Math.min(90, v)); }
    /**
     * Returns yRot, where the game's base entity returns 0.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float v) {}
    public void setYBodyRot(float v) {}
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    /**
     * Ignores partial; the game blends old and current rotations by it, as getPosition does with
     * position.
     */
    public Vec3 getViewVector(float partial) { return Vec3.directionFromRotation(xRot, yRot); }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public float maxUpStep() { return 0.6F; }
    public double getScale() { return 1.0; }
    /**
     * Any fluid in the eye block counts, lava too; the game counts only water, as recorded by the
     * base tick.
     */
    public boolean isUnderWater() { return level != null && !level.getFluidState(BlockPos.containing(getEyePosition())).isEmpty(); }
    /**
     * Any fluid in the one block at the feet; the game uses water touching the whole box.
     */
    public boolean isInWater() { return level != null && !level.getFluidState(blockPosition()).isEmpty(); }
    /**
     * Always false; the game checks whether the box reaches unloaded chunks.
     */
    public boolean touchingUnloadedChunk() { return false; }
    public net.neoforged.neoforge.fluids.FluidType getEyeInFluidType() { return forgeFluidTypeOnEyes; }
    public double getFluidTypeHeight(net.neoforged.neoforge.fluids.FluidType type) { return forgeFluidTypeHeight.getDouble(type); }
    /** How deep the box stands in each fluid type it reaches, from its bottom to the fluid's surface. */
    void updateFluidHeightAndDoFluidPushing() {
        forgeFluidTypeHeight.clear();
        if (level == null) return;
        // Only depths are recorded; the game also pushes the entity along the flow.
        AABB box = getBoundingBox().deflate(0.001);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            net.minecraft.world.level.material.FluidState fluid = level.getFluidState(p);
            double top = p.getY() + fluid.getOwnHeight();
            if (!fluid.isEmpty() && top >= box.minY) forgeFluidTypeHeight.mergeDouble(fluid.getType().getFluidType(), top - box.minY, Math::max);
        }
    }
    /** The fluid type the eyes are under, or air. */
    void updateFluidOnEyes() {
        forgeFluidTypeOnEyes = net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE;
        if (level == null) return;
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(eye);
        if (!fluid.isEmpty() && getEyeY() < eye.getY() + fluid.getOwnHeight()) forgeFluidTypeOnEyes = fluid.getType().getFluidType();
    }
    public boolean canSwimInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return !type.isAir(); }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public boolean isIgnoringBlockTriggers() { return false; }

    // State.
    public Pose getPose() { return pose; }
    public void setPose(Pose p) { pose = p; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isDescending() { return isShiftKeyDown(); }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    /**
     * The game also lets spectators see it and applies team rules.
     */
    public boolean isInvisibleTo(Player player) { return isInvisible(); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean isPushable() { return false; }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isAttackable() { return true; }
    public float getPickRadius() { return 0.0F; }
    /**
     * The game also returns false, but first marks the entity hurt unless it is invulnerable to
     * the source.
     */
    public boolean hurt(DamageSource source, float amount) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 hit, InteractionHand hand) { return InteractionResult.PASS; }
    /** Client-side move toward a server position; the plain entity goes there at once. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // Life cycle.
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Leaves its vehicle for every reason; the game does so only when killed or discarded, and
     * tells its level callback.
     */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onAddedToLevel() { addedToLevel = true; }
    public void onRemovedFromLevel() { addedToLevel = false; }
    public boolean isAddedToLevel() { return addedToLevel; }
    public void tick() { baseTick(); }
    /**
     * The game's base tick also handles fire, lava, portals and air.
     */
    public void baseTick() {
        xo = position.x; yo = position.y; zo = position.z; yRotO = yRot; xRotO = xRot;
        updateFluidHeightAndDoFluidPushing();
        updateFluidOnEyes();
        tickCount++;
    }
    public void rideTick() { setDeltaMovement(Vec3.ZERO); tick(); if (vehicle != null) vehicle.positionRider(this); }

    // Riding.
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public Entity getControllingPassenger() { return null; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean hasExactlyOnePlayerPassenger() { return passengers.size() == 1 && passengers.get(0) instanceof Player; }
    public boolean canRiderInteract() { return false; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean startRiding(Entity target) { return startRiding(target, false); }
    public boolean startRiding(Entity target, boolean force) {
        // Only the target's direct vehicle is checked; the game walks the whole chain and refuses
        // the vehicle already ridden.
        if (target == this || target.vehicle == this) return false;
        if (!force && !target.canAddPassenger(this)) return false;
        if (level != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, target, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        vehicle = target;
        target.addPassenger(this);
        target.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null && level != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        if (vehicle != null) { Entity v = vehicle; vehicle = null; v.removePassenger(this); }
    }
    public void removeVehicle() { stopRiding(); }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    protected void addPassenger(Entity rider) { if (rider.getVehicle() != this) throw new IllegalStateException("Use startRiding"); passengers.add(rider); }
    protected void removePassenger(Entity rider) { passengers.remove(rider); }
    protected boolean canAddPassenger(Entity rider) { return passengers.isEmpty(); }
    public void positionRider(Entity rider) {
        if (!hasPassenger(rider)) return;
        Vec3 at = getPassengerRidingPosition(rider).subtract(rider.getVehicleAttachmentPoint(this));
        rider.setPos(at);
    }
    public Vec3 getPassengerRidingPosition(Entity rider) { return position.add(getPassengerAttachmentPoint(rider, dimensions, 1.0F)); }
    protected Vec3 getPassengerAttachmentPoint(Entity rider, EntityDimensions dims, float scale) { return new Vec3(0, dims.height(), 0); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    // Saving.
    public boolean save(CompoundTag tag) {
        // The game refuses riders, which are saved with their vehicle, yet still saves an entity
        // unloaded to its chunk; any removal blocks saving here.
        if (isRemoved() || type == null) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }
    /**
     * A subset; the game also stores air, fire, custom name, tags and riders.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(position.x)); pos.add(net.minecraft.nbt.DoubleTag.valueOf(position.y)); pos.add(net.minecraft.nbt.DoubleTag.valueOf(position.z));
        tag.put("Pos", pos);
        net.minecraft.nbt.ListTag motion = new net.minecraft.nbt.ListTag();
        motion.add(net.minecraft.nbt.DoubleTag.valueOf(deltaMovement.x)); motion.add(net.minecraft.nbt.DoubleTag.valueOf(deltaMovement.y)); motion.add(net.minecraft.nbt.DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        net.minecraft.nbt.ListTag rot = new net.minecraft.nbt.ListTag();
        rot.add(net.minecraft.nbt.FloatTag.valueOf(yRot)); rot.add(net.minecraft.nbt.FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        if (invulnerable) tag.putBoolean("Invulnerable", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    /**
     * The game rejects a non-finite position; here it is taken.
     */
    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        invulnerable = tag.getBoolean("Invulnerable");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }
    @Override public String toString() { return getClass().getSimpleName() + "[" + id + " @ " + position + "]"; }
}
