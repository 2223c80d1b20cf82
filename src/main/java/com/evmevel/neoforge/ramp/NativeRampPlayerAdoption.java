/*
 * Checks a saved player record carrying a NativeRampSupport stamp during login, before the player
 * is listed. If the stamp's operation is no longer supported, the stamp is stripped. Otherwise,
 * identity, coordinate, physical role, owner and recipe must all match the live journal. The
 * player is then moved by the rebased delta once the path and destination are clear, and a fresh
 * stamp is captured. The returned copy carries the new Pos and stamp, and any mismatch throws.
 */
package com.evmevel.neoforge.ramp;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Rebases a saved player's Ramp support stamp onto the active owner's committed pose during login. */
public final class NativeRampPlayerAdoption {
    public static Optional<CompoundTag> loaded(ServerPlayer player, Optional<CompoundTag> input) {
        // Records without a stamp are returned unchanged.
        if (input.isEmpty() || !input.get().getCompound("NeoForgeData")
                .contains("NativeRampSupport")) return input;
        MinecraftServer server = player.getServer();
        if (server == null || !server.isSameThread())
            throw new IllegalStateException("Ramp player adoption requires the login server thread");
        // A player already in the player list is past login, so adoption refuses.
        if (server.getPlayerList().getPlayers().contains(player))
            throw new IllegalStateException("Ramp player adoption is restricted to pre-publication login");
        CompoundTag original = input.get();
        CompoundTag data = original.getCompound("NeoForgeData");
        // A stamp key that is not a compound is rejected.
        if (!data.contains("NativeRampSupport", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Unknown saved Ramp support envelope");
        NativeRampSupportStamp stamp = NativeRampSupportStamp.read(
                data.getCompound("NativeRampSupport"));
        NativeRampPlayerRecord.identity(original, player.getGameProfile().getId(), stamp.dimension);
        if (!stamp.actor.equals(player.getGameProfile().getId())
                || !stamp.type.equals("minecraft:player"))
            throw new IllegalArgumentException("Saved Ramp player identity or coordinate changed");
        ResourceLocation dimension = ResourceLocation.tryParse(stamp.dimension);
        if (dimension == null) throw new IllegalArgumentException("Unknown saved Ramp dimension");
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null) throw new IllegalArgumentException("Saved Ramp dimension is unavailable");
        NativeRampJournal.Operation operation = NativeRampJournal.supportedOperation(level, stamp.operation);
        // No supported operation: the stamp is removed from a copy and from the player's
        // persistent data. NeoForgeData is dropped from the copy when nothing else remains in it.
        if (operation == null) {
            CompoundTag copy = original.copy();
            CompoundTag metadata = data.copy();
            metadata.remove("NativeRampSupport");
            if (metadata.isEmpty()) copy.remove("NeoForgeData"); else copy.put("NeoForgeData", metadata);
            player.getPersistentData().remove("NativeRampSupport");
            return Optional.of(copy);
        }
        // The position must match exactly; no tolerance is applied.
        if (!stamp.position.equals(player.position()))
            throw new IllegalArgumentException("Saved active Ramp player coordinate changed");
        // Requires game mode 0 to 2, flying = 0, no vehicle or sleeping coordinates, and an
        // unscaled record and player. The player must also not be sleeping, riding or fall-flying.
        if (!original.contains("playerGameType", Tag.TAG_INT)
                || original.getInt("playerGameType") < 0 || original.getInt("playerGameType") > 2
                || !original.contains("abilities", Tag.TAG_COMPOUND)
                || !original.getCompound("abilities").contains("flying", Tag.TAG_BYTE)
                || original.getCompound("abilities").getByte("flying") != 0
                || original.contains("RootVehicle") || original.contains("SleepingX")
                || original.contains("SleepingY") || original.contains("SleepingZ")
                || !NativeRampActorRecord.unscaled(original)
                || player.isSleeping() || player.isPassenger() || player.isFallFlying()
                || player.getScale() != 1.0F)
            throw new IllegalArgumentException("Saved Ramp player physical role changed");
        NativeRampEntity owner = NativeRampJournal.activeOwner(level, operation);
        if (owner == null || !operation.root().equals(stamp.root)
                || !NativeRampJournal.rootIdentity(level, operation).owner.equals(stamp.owner)
                || !Arrays.equals(NativeRampJournal.recipeIdentity(operation), stamp.recipe))
            throw new IllegalArgumentException("Saved Ramp player support owner/recipe changed");
        // The saved body must equal either the standing player box or a 0.6 × 1.5 crouching box at
        // the stamp position.
        AABB standing = EntityType.PLAYER.getDimensions().makeBoundingBox(
                stamp.position.x, stamp.position.y, stamp.position.z);
        AABB crouching = EntityDimensions.scalable(0.6F, 1.5F).makeBoundingBox(
                stamp.position.x, stamp.position.y, stamp.position.z);
        if (!stamp.body.equals(standing) && !stamp.body.equals(crouching))
            throw new IllegalArgumentException("Saved Ramp player body is not a supported native role");
        NativeRampController controller = owner.controller();
        Vec3 delta = NativeRampSupportGeometry.rebase(operation.assembly(), stamp,
                controller.committedPose(), controller.committedBeltDistance());
        // The player is placed in the stamp's level first, so the bounds and obstacle queries run
        // in that level.
        player.setServerLevel(level);
        // The swept box spans start to end and is inflated by 1e-7. The destination is deflated by
        // 1e-7, so merely touching faces do not count as obstructions.
        AABB body = player.getBoundingBox(), swept = body.expandTowards(delta).inflate(1.0E-7);
        loaded(level, swept);
        List<AABB> obstacles = NativeRampRiders.obstacles(level, operation.root(), player, swept);
        AABB destination = body.move(delta).deflate(1.0E-7);
        if (!NativeRampRiders.clear(player, delta, obstacles))
            throw new IllegalArgumentException("Saved Ramp player path is obstructed");
        for (AABB box : obstacles) if (box.intersects(destination))
            throw new IllegalArgumentException("Saved Ramp standing destination is obstructed");
        Vec3 current = player.position().add(delta);
        player.setPos(current.x, current.y, current.z);
        // The player stands on the ramp: on ground, fall distance cleared and vertical velocity
        // zeroed, while horizontal velocity is kept.
        player.setOnGround(true);
        player.fallDistance = 0F;
        Vec3 velocity = player.getDeltaMovement();
        player.setDeltaMovement(velocity.x, 0.0, velocity.z);
        NativeRampRiders.supported(player);
        // A new stamp must be captured at the moved position or adoption fails.
        NativeRampSupportStamp updated = NativeRampSupportStamps.capture(player, operation);
        if (updated == null) throw new IllegalStateException("Adopted player has no exact installed support witness");
        CompoundTag encoded = updated.write();
        // Persistent data gets a copy, so it and the returned NBT do not share one tag.
        player.getPersistentData().put("NativeRampSupport", encoded.copy());
        CompoundTag result = original.copy();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(current.x));
        pos.add(DoubleTag.valueOf(current.y));
        pos.add(DoubleTag.valueOf(current.z));
        result.put("Pos", pos);
        CompoundTag metadata = data.copy();
        metadata.put("NativeRampSupport", encoded);
        result.put("NeoForgeData", metadata);
        System.out.println("[evmevel][ramp-adoption] player support rebased pose="
                + stamp.pose + "->" + controller.committedPose() + " before=" + stamp.position
                + " after=" + current);
        return Optional.of(result);
    }

    /**
     * Loads every chunk under the box widened by just over one block on each side, up to 64
     * chunks. Example: x from 0 to 20 gives floor(-1.0000001) >> 4 = -1 and floor(21.0000001) >> 4
     * = 1, so 3 columns. The same on z gives 9 chunks.
     */
    private static void loaded(ServerLevel level, AABB box) {
        int x0 = Mth.floor(box.minX - 1.0000001) >> 4;
        int x1 = Mth.floor(box.maxX + 1.0000001) >> 4;
        int z0 = Mth.floor(box.minZ - 1.0000001) >> 4;
        int z1 = Mth.floor(box.maxZ + 1.0000001) >> 4;
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 64L)
            throw new IllegalArgumentException("Saved Ramp player clearance chunk budget");
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) level.getChunk(x, z);
    }

    private NativeRampPlayerAdoption() {}
}
