/*
 * Carries a client's request to pick the item of a screen block it is looking at, and carries out
 * that pick on the server. The codec moves a fixed record: a position, a hotbar slot and an
 * inventory menu state id. The registered handler queues apply on the server thread. apply checks
 * that the player, menu and block still match what the client reported, and re-traces the view ray
 * to confirm the screen is the nearest visible target. It then builds the clone stack, rechecks
 * its earlier snapshot, and only then selects, swaps or, in creative, places the item.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.door.NativeDoorTargets;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record ScreenPickPayload(BlockPos pos, int selected, int inventoryState)
        implements CustomPacketPayload {
    /**
     * Wire size is an 8-byte packed BlockPos, 1 byte for the slot and a 4-byte int state id: 8 + 1
     * + 4 = 13.
     */
    public static final int BYTES = 13;
    /**
     * Capacity ceiling of the scratch buffer used to test-encode a creative pick. A stack whose
     * encoding would grow past it makes the write throw, and the pick fails.
     */
    public static final int MAX_ITEM_BYTES = 1_048_576;
    public static final Type<ScreenPickPayload> TYPE
            = new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "screen_pick"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenPickPayload> CODEC
            = new StreamCodec<>() {
        @Override
        public ScreenPickPayload decode(RegistryFriendlyByteBuf buffer) {
            // An exact length is required, so both short and padded packets are rejected before
            // anything is read.
            if (buffer.readableBytes() != BYTES) {
                throw new IllegalArgumentException("Screen pick length");
            }
            // Java evaluates arguments left to right, so these reads follow the order encode
            // writes them.
            return new ScreenPickPayload(buffer.readBlockPos(), buffer.readUnsignedByte(),
                    buffer.readInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ScreenPickPayload payload) {
            buffer.writeBlockPos(payload.pos);
            buffer.writeByte(payload.selected);
            buffer.writeInt(payload.inventoryState);
        }
    };

    /**
     * selected must be a hotbar index from 0 to 8, and inventoryState must fit the non-negative
     * short range. Decoded values pass through here, so a bad packet fails during construction.
     */
    public ScreenPickPayload {
        if (pos == null || selected < 0 || selected >= 9
                || inventoryState < 0 || inventoryState > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Screen pick context");
        }
        pos = pos.immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public boolean apply(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Inventory inventory = player.getInventory();
        boolean creative = player.isCreative();
        // Cheap preconditions come first. Chunk coordinates come from >> 4, e.g. x = -17 gives
        // chunk -2. getChunkNow only looks at loaded chunks, so the check never loads one.
        if (!player.getServer().isSameThread() || !player.isAlive()
                || player.isSpectator() || player.containerMenu != player.inventoryMenu
                || !player.inventoryMenu.getCarried().isEmpty()
                || inventory.selected != selected
                || player.inventoryMenu.getStateId() != inventoryState
                || !NativeRedstoneChannels.open(level)
                || level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem())) {
            return false;
        }
        // The block entity must be a live screen on this level whose block agrees with its family.
        if (!(level.getBlockEntity(pos) instanceof NativeScreenEntity owner) || owner.isRemoved()
                || owner.getLevel() != level
                || !(owner.getBlockState().getBlock() instanceof NativeScreenBlock block)
                || block.family() != owner.family()) {
            return false;
        }

        // Snapshot the state and geometry revision so the final check can detect a change made
        // while the pick was being computed.
        BlockState expectedState = owner.getBlockState();
        long geometryRevision = owner.visual().geometryRevision();
        double blocks = player.blockInteractionRange();
        double entities = player.entityInteractionRange();
        // The ray uses the larger of the two ranges so that entities in front of the screen are
        // still found, while the screen hit itself must lie within block range. Example: block 4.5
        // and entity 3.0 give a 4.5-long ray.
        double reach = Math.max(blocks, entities);
        if (!Double.isFinite(blocks) || !Double.isFinite(entities) || blocks <= 0.0
                || entities <= 0.0 || reach > 64.0) {
            return false;
        }
        Vec3 position = player.position();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        Vec3 start = player.getEyePosition();
        Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
        Vec3 end = start.add(direction.scale(reach));
        // With the display arm shown, the arm's own shape is traced; otherwise the block's shape
        // is used. Either returns null when the ray misses.
        @SuppressWarnings("deprecation")
        BlockHitResult target = owner.displayArm()
                ? owner.armShape().trace(pos, start, end)
                : owner.getBlockState().getShape(level, pos, CollisionContext.of(player))
                .clip(start, end, pos);
        if (target == null || !target.getLocation().closerThan(start, blocks)) {
            return false;
        }
        Vec3 visibleEnd = target.getLocation();
        // Walks every block cell between the eye and the hit. The visitor returns TRUE at the
        // first unloaded chunk, which stops the walk, or null to continue; FALSE is the result
        // when no cell stops it.
        boolean unavailable = BlockGetter.traverseBlocks(start, visibleEnd, level,
                (world, at) -> world.getChunkSource().getChunkNow(
                        at.getX() >> 4, at.getZ() >> 4) == null ? Boolean.TRUE : null,
                world -> Boolean.FALSE);
        if (unavailable) {
            return false;
        }
        // Any outline hit on a different block before the screen means the view is blocked. Fluids
        // are ignored.
        BlockHitResult barrier = level.clip(new ClipContext(start, visibleEnd,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (barrier.getType() == HitResult.Type.BLOCK
                && !barrier.getBlockPos().equals(pos)) {
            return false;
        }
        BlockHitResult hit = target;
        // Squared distance, as getEntityHitResult takes it and as the later comparisons use it.
        double distance = start.distanceToSqr(hit.getLocation());
        Vec3 targetEnd = hit.getLocation();
        // The search box is the player's box swept along the ray and padded by one block. Only
        // pickable, non-spectator entities count.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, start,
                targetEnd,
                player.getBoundingBox().expandTowards(targetEnd.subtract(start))
                        .inflate(1.0),
                candidate -> !candidate.isSpectator() && candidate.isPickable(), distance);
        if (entity != null && start.distanceToSqr(entity.getLocation()) < distance) {
            return false;
        }
        // A door target nearer than the screen also takes precedence and refuses the pick.
        if (NativeDoorTargets.pick(level, player, start, visibleEnd) instanceof NativeDoorTargets.Target door
                && start.distanceToSqr(door.hit().getLocation()) < distance) {
            return false;
        }

        ItemStack result;
        try {
            // Any runtime exception in this block, from the clone lookup or from encoding, turns
            // into a refused pick.
            result = owner.getBlockState().getCloneItemStack(hit, level, pos, player);
            // Rechecks that the block entity and menu did not change while the clone stack was
            // built.
            if (result.isEmpty() || !result.isItemEnabled(level.enabledFeatures())
                    || level.getBlockEntity(pos) != owner
                    || player.containerMenu != player.inventoryMenu
                    || inventory.selected != selected
                    || player.inventoryMenu.getStateId() != inventoryState) {
                return false;
            }
            // Creative picks test-encode the stack into the capped buffer, so an oversize stack is
            // refused here. The buffer is released in finally whether encoding succeeds or throws.
            if (creative) {
                RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                        Unpooled.buffer(256, MAX_ITEM_BYTES), level.registryAccess());
                try {
                    ItemStack.STREAM_CODEC.encode(buffer, result);
                } finally {
                    buffer.release();
                }
            }
        } catch (RuntimeException unsupported) {
            return false;
        }

        // Final comparison against the earlier snapshot, including exact position and rotation.
        // The pick only lands when nothing observed during the trace has changed.
        if (player.isCreative() != creative || player.isSpectator() || !player.isAlive()
                || level.getBlockEntity(pos) != owner
                || owner.getBlockState() != expectedState
                || owner.visual().geometryRevision() != geometryRevision
                || player.containerMenu != player.inventoryMenu
                || !player.inventoryMenu.getCarried().isEmpty()
                || inventory.selected != selected
                || player.inventoryMenu.getStateId() != inventoryState
                || !player.position().equals(position)
                || player.getYRot() != yaw || player.getXRot() != pitch) {
            return false;
        }

        if (creative) {
            inventory.setPickedItem(result);
        } else {
            // Survival only selects an existing matching stack: a hotbar match becomes the
            // selected slot, any other slot is swapped in by pickSlot, and no match refuses the
            // pick.
            int match = inventory.findSlotMatchingItem(result);
            if (match < 0) {
                return false;
            }
            if (Inventory.isHotbarSlot(match)) {
                inventory.selected = match;
            } else {
                inventory.pickSlot(match);
            }
        }
        // Marks the inventory dirty, pushes slot changes, and tells the client the selected hotbar
        // slot, which may have moved.
        inventory.setChanged();
        player.inventoryMenu.broadcastChanges();
        player.connection.send(new ClientboundSetCarriedItemPacket(inventory.selected));
        return true;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1". Decoding runs off the server thread, and enqueueWork moves apply
        // onto it, as apply's own thread check requires. The boolean result is discarded.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                payload.apply(player);
            }
        }));
    }
}
