/*
 * Carries a client's request to use an arm, naming its root position, identity and an operation
 * code 0, 1 or 2, and re-checks it on the server before acting. apply repeats the player's view
 * ray and requires the nearest arm hit to belong to the requested arm. That hit must be nearer
 * than any payload block or foreign terrain and pass the interaction permissions. Operation 2
 * places or appends a foot, 1 calls NativeGearBindings.openRoot when the configurizer is held, and
 * 0 with an empty hand toggles the arm's target. register runs apply on the server thread through
 * enqueueWork.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request to use an arm's mechanism, validated on the server. */
public record NativeGearMechanismUsePayload(BlockPos root, UUID identity, int operation)
        implements CustomPacketPayload {
    public static final Type<NativeGearMechanismUsePayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:gear_mechanism_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeGearMechanismUsePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativeGearMechanismUsePayload decode(RegistryFriendlyByteBuf input) {
                    // A packed BlockPos (8 bytes), a UUID (16) and one operation byte make exactly
                    // 25; any other length is rejected before reading.
                    if (input.readableBytes() != 25) {
                        throw new IllegalArgumentException("Arm interaction length");
                    }
                    BlockPos root = input.readBlockPos();
                    UUID identity = input.readUUID();
                    int operation = input.readUnsignedByte();
                    // readUnsignedByte yields 0 to 255, and only 0, 1 and 2 are accepted.
                    if (operation > 2) {
                        throw new IllegalArgumentException("Arm interaction operation");
                    }
                    return new NativeGearMechanismUsePayload(root, identity, operation);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output,
                                   NativeGearMechanismUsePayload input) {
                    output.writeBlockPos(input.root);
                    output.writeUUID(input.identity);
                    output.writeByte(input.operation);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns true only when the requested operation ran and reported success; every failed check
     * returns false.
     */
    public static boolean apply(ServerPlayer player, NativeGearMechanismUsePayload payload) {
        if (!player.getServer().isSameThread()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        double reach = player.blockInteractionRange();
        // Reach must be finite, positive and at most 64 blocks, which bounds the ray and the work
        // it causes.
        if (!Double.isFinite(reach) || reach <= 0.0 || reach > 64.0) {
            return false;
        }
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getViewVector(1.0F).scale(reach));
        if (!NativeGearAccess.rayLoaded(level, from, to)) {
            return false;
        }
        NativeGearEntity requested = NativeGearFormation.at(level, payload.root);
        // The identity must match, so the request fails if a different arm now stands at root.
        if (requested == null || !requested.identity().equals(payload.identity)) {
            return false;
        }
        // Adding to an existing foot of a retracted arm only matches its current geometry.
        NativeGearMechanismTrace.Hit hit =
                NativeGearMechanismTrace.nearest(level, from, to, NativeGearEntity::progress);
        boolean claimedFoot = payload.operation == 2 && requested.progress() == 0.0
                && requested.assembly() != null
                && requested.assembly().kind() != GearTopology.FootKind.NONE;
        // Otherwise the requested arm's recent phases may supply a nearer hit than its current
        // geometry.
        NativeGearMechanismTrace.Hit recent = claimedFoot
                ? null : NativeGearMechanismTrace.recent(requested, from, to);
        if (recent != null && (hit == null || recent.distanceSq() < hit.distanceSq())) {
            hit = recent;
        }
        // The hit's owner must be the requested arm itself, and the player must pass
        // NativeGearAccess.menu for it.
        if (hit == null || hit.owner() != requested
                || !NativeGearAccess.menu(player, requested)) {
            return false;
        }
        // A nearer payload hit, or nearer terrain that is not part of this arm, takes priority.
        NativeGearPayloadTrace.Hit ordinary =
                NativeGearPayloadTrace.nearest(level, from, to, NativeGearEntity::progress);
        // A payload hit at equal distance, within 1.0e-8, also wins over the arm.
        if (ordinary != null
                && ordinary.distanceSquared() <= hit.distanceSq() + 1.0e-8) {
            return false;
        }
        BlockHitResult terrain = level.clip(new ClipContext(
                from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Terrain nearer than the hit by more than 1.0e-8 blocks the request, unless that block is
        // an arm whose controller is the requested arm.
        if (terrain.getType() != HitResult.Type.MISS
                && from.distanceToSqr(terrain.getLocation()) + 1.0e-8 < hit.distanceSq()) {
            NativeGearEntity terrainMember =
                    NativeGearFormation.at(level, terrain.getBlockPos());
            if (terrainMember == null
                    || terrainMember.controllerEntity() != requested) {
                return false;
            }
        }
        // Permission checks use the block containing the hit point, and the owner's position and
        // face for item use.
        BlockPos authority = BlockPos.containing(hit.worldPoint());
        if (!NativeGearFormation.loaded(level, authority)
                || !level.mayInteract(player, authority)
                || !player.mayUseItemAt(hit.owner().getBlockPos(), hit.worldFace(),
                player.getMainHandItem())) {
            return false;
        }
        // Operation 2 places a first foot when the arm has no assembly or no foot, and otherwise
        // appends to the existing one.
        if (payload.operation == 2) {
            if (requested.assembly() == null
                    || requested.assembly().kind() == GearTopology.FootKind.NONE) {
                return NativeGearItem.placeFoot(player, requested, hit.worldPoint());
            }
            return NativeGearItem.appendFoot(player, requested, hit);
        }
        if (payload.operation == 1) {
            if (!player.getMainHandItem().is((Item) EvmeVelBootstrap.CONFIGURIZER.get())) {
                return false;
            }
            return NativeGearBindings.openRoot(player, hit.owner());
        }
        // Operation 0 needs an empty main hand; it authorizes the player and commands the opposite
        // of the current target.
        if (!player.getMainHandItem().isEmpty()) {
            return false;
        }
        hit.owner().authorize(player);
        return hit.owner().command(!hit.owner().target());
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // With bindings disabled no handler is registered for this payload.
        if (!NativeGearBindings.enabled()) {
            return;
        }
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> {
            // enqueueWork moves apply onto the server thread, which its isSameThread check
            // requires.
            context.enqueueWork(() -> {
                Player player = context.player();
                if (player instanceof ServerPlayer serverPlayer) {
                    apply(serverPlayer, payload);
                }
            });
        });
    }
}
