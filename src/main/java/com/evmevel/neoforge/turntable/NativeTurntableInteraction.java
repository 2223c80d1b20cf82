/*
 * Validates a client request to use a sign or barrel inside a turntable's captured blocks, then
 * opens the barrel menu or the sign editor for it. The Use payload names the turntable root, the
 * capture id, the source cell and the client's angle. The server re-traces the player's look ray
 * against the rotated targets and goes on only if that ray hits the same cell. Permission is
 * checked at both the cell's source position and the physical position its rotated hit point lands
 * on. NeoForge right-click events fire for both positions, and the checks then run a second time.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

final class NativeTurntableInteraction {
    static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(Use.TYPE, Use.CODEC,
                (packet, context) -> {
                    // Payloads arriving from anything but a server player are dropped.
                    if (context.player() instanceof ServerPlayer actor) use(actor, packet);
                });
        NativeTurntableSign.register(event);
    }
    /**
     * Signs need build rights and an empty main hand. Barrels always pass unless the player is
     * sneaking, in which case both hands must be empty.
     */
    static boolean supported(Player actor, NativeTurntableTargets.Hit hit) {
        NativeTurntableTargets.Cell cell = hit.cell();
        if (cell.sign()) return actor.mayBuild() && actor.getMainHandItem().isEmpty();
        return cell.barrel() && (!actor.isSecondaryUseActive()
                || actor.getMainHandItem().isEmpty() && actor.getOffhandItem().isEmpty());
    }
    static boolean use(ServerPlayer actor, Use packet) {
        ServerLevel world = actor.serverLevel();
        // Rejects calls off the server thread, dead or spectating players, and angles that are
        // NaN, infinite or outside 0 to 360 inclusive.
        if (!world.getServer().isSameThread() || !actor.isAlive() || actor.isSpectator()
                || !Float.isFinite(packet.angle) || packet.angle < 0F || packet.angle > 360F) return false;
        Vec3 start = actor.getEyePosition();
        double reach = actor.blockInteractionRange();
        var direction = Vec3.directionFromRotation(actor.getXRot(), actor.getYRot());
        // Reach must lie in (0, 64], and the root must be within 140 blocks of the eyes, compared
        // squared as 19600.
        if (!(reach > 0D && reach <= 64D) || start.distanceToSqr(packet.root.getCenter()) > 140D * 140D) return false;
        Vec3 end = start.add(direction.scale(reach));
        // Every chunk under the box spanned by the look ray must be loaded before anything is
        // traced.
        if (!NativeTurntableMotion.loaded(world, new AABB(start, end))) return false;
        // getChunkNow does not load chunks, and a shift by 4 turns block coordinates into chunk
        // coordinates.
        var chunk = world.getChunkSource().getChunkNow(packet.root.getX() >> 4, packet.root.getZ() >> 4);
        // A packet whose capture id differs from the entity's current one, or whose angle fails
        // recentAngle for this game tick, is refused.
        if (chunk == null || !(chunk.getBlockEntities().get(packet.root)
                instanceof NativeTurntableEntity owner) || !packet.capture.equals(owner.interactionId())
                || owner.busy() || !owner.recentAngle(packet.angle, world.getGameTime())) return false;
        HitResult obstruction = NativeTurntableTargets.obstruction(actor, start, end);
        // nearest receives the world obstruction found along the same ray.
        NativeTurntableTargets.Hit hit = NativeTurntableTargets.nearest(
                actor, start, end, owner, packet.angle, obstruction);
        // The server's own hit must land on this turntable and on the exact source cell the client
        // named.
        if (hit == null || hit.owner() != owner || !hit.cell().source().equals(packet.source)
                || !supported(actor, hit)
                || !available(actor, hit, packet.capture)
                || !hook(actor, hit.cell().source(), hit.local(), hit.localFace())) {
            return false;
        }
        BlockPos physical = physical(hit);
        Vec3 point = owner.targets().rotate(hit.local(), owner.positionAngle());
        Direction face = owner.targets().rotate(hit.localFace(), owner.positionAngle());
        // The second event fires only when the physical block differs from the source, so a
        // coinciding position raises one event.
        if (!physical.equals(hit.cell().source()) && !hook(actor, physical, point, face)) return false;
        // Re-check after the event hooks, which may have changed the state.
        if (!available(actor, hit, packet.capture) || !supported(actor, hit)) return false;
        // The block entity is rebuilt from the captured tile data rather than looked up in the
        // world.
        NativeRawCell cell = owner.capture().blocks().cells().get(hit.cell().index());
        if (!cell.hasTile()) return false;
        BlockEntity tile = BlockEntity.loadStatic(
                cell.pos, cell.state, cell.tile(), world.registryAccess());
        // A barrel with a pending loot table is not opened.
        if (tile instanceof BarrelBlockEntity barrel
                && barrel.getLootTable() == null && barrel.canOpen(actor)) {
            return NativeTurntableBarrelMenu.open(actor, hit, barrel);
        }
        return tile instanceof SignBlockEntity sign && NativeTurntableSign.open(actor, hit, sign);
    }
    /**
     * Runs before the event hooks and again after them. It requires the turntable to be installed,
     * idle and on the same capture, with the rotated hit point within reach plus half a block. For
     * example, reach 4.5 allows up to 5 blocks, compared as 25 squared.
     */
    static boolean available(Player actor, NativeTurntableTargets.Hit hit, UUID capture) {
        if (!(actor.level() instanceof ServerLevel world) || !actor.isAlive() || actor.isSpectator()) return false;
        NativeTurntableEntity owner = hit.owner();
        if (!owner.installed(world) || !capture.equals(owner.interactionId()) || owner.busy()) return false;
        Vec3 point = owner.targets().rotate(hit.local(), owner.positionAngle());
        double reach = actor.blockInteractionRange();
        if (!(reach > 0D && reach <= 64D) || actor.getEyePosition().distanceToSqr(point)
                > (reach + .5D) * (reach + .5D)) return false;
        Direction face = owner.targets().rotate(hit.localFace(), owner.positionAngle());
        return permission(world, actor, hit.cell().source(), hit.localFace())
                && permission(world, actor, physical(hit), face);
    }
    private static BlockPos physical(NativeTurntableTargets.Hit hit) {
        NativeTurntableEntity owner = hit.owner();
        // Nudge the hit point slightly into the block so it resolves to the block that was hit.
        Vec3 inside = hit.local().subtract(Vec3.atLowerCornerOf(hit.localFace().getNormal()).scale(1e-4D));
        // BlockPos.containing floors the rotated point. For example, a hit on an UP face at local
        // y 3.0 is nudged to 2.9999 and resolves to block y 2, not the block above.
        return BlockPos.containing(owner.targets().rotate(inside, owner.positionAngle()));
    }
    /**
     * The chunk must already be loaded and the position inside the world border. The player must
     * be allowed to interact and use the held item there, and neither a transfer hold nor a ramp
     * owner may claim the position.
     */
    private static boolean permission(
            ServerLevel world, Player actor, BlockPos pos, Direction face) {
        return world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && world.getWorldBorder().isWithinBounds(pos)
                && world.mayInteract(actor, pos)
                && actor.mayUseItemAt(pos, face, actor.getMainHandItem())
                && !NativeTransferHolds.reserved(world, pos)
                && !NativeRampHeldOwners.blocked(world, pos);
    }
    /**
     * Fires the main-hand right-click-block event. The use is refused if the event is cancelled or
     * its block use is set to FALSE.
     */
    private static boolean hook(
            ServerPlayer actor, BlockPos pos, Vec3 point, Direction face) {
        var event = CommonHooks.onRightClickBlock(actor, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(point, face, pos, false));
        return !event.isCanceled() && event.getUseBlock() != TriState.FALSE;
    }
    private NativeTurntableInteraction() {}

    /**
     * The client's request: turntable root, capture id, source cell position and the client's view
     * of the turntable angle.
     */
    record Use(BlockPos root, UUID capture, BlockPos source, float angle)
            implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<Use> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.parse("evmevel:turntable_use"));
        private static final StreamCodec<RegistryFriendlyByteBuf, Use> CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeBlockPos(packet.root);
                    buffer.writeUUID(packet.capture);
                    buffer.writeBlockPos(packet.source);
                    buffer.writeFloat(packet.angle);
                },
                buffer -> {
                    // Two block positions, a UUID and a float.
                    if (buffer.readableBytes() != 36) {
                        // 8 + 16 + 8 + 4 bytes make 36, so a short payload or one with trailing
                        // bytes fails to decode.
                        throw new IllegalArgumentException("Turntable interaction length");
                    }
                    return new Use(buffer.readBlockPos(), buffer.readUUID(),
                    buffer.readBlockPos(), buffer.readFloat());
                });

        public CustomPacketPayload.Type<Use> type() { return TYPE; }
    }
}
