/*
 * Lets a player drag-adjust a fixture by holding use on this item and looking around. Fixtures are
 * a display-arm screen, a seat, or a mounted control or credential reader. grab ray-picks the
 * block under the crosshair within interaction reach and resolves it to the block entity that owns
 * it. It then checks edit permission and, on the server only, stores a Drag for that player
 * holding a PoseEdit built by begin. Each server use tick re-validates the drag and applies the
 * edit, and a failed check, a swapped stack or releasing use removes the entry. The stored
 * AlignmentMode picks which property the drag changes.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.display.AlignifierMotion;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.NativeBinaryControlBlockEntity;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeMountedControl;
import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.neoforge.NativeOwnsBlockInteraction;
import com.evmevel.neoforge.NativePowerLeverBlock;
import com.evmevel.neoforge.NativeSignalControlBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.door.NativeDoorTargets;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.seating.NativeSeatKind;
import com.evmevel.persistence.ControlMountSettings;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NativeAlignifierItem extends Item implements NativeOwnsBlockInteraction {
    /**
     * One drag step against the player's current view; returning false ends the drag in onUseTick.
     */
    private interface PoseEdit { boolean apply(ServerPlayer player); }
    private record Target(BlockEntity owner, BlockHitResult hit) {}
    private record Drag(Target target, ItemStack stack, PoseEdit edit) {}
    /**
     * Weak keys let entries for discarded players be collected; only ServerPlayer keys are ever
     * put here.
     */
    private final Map<Player, Drag> drags = new WeakHashMap<>();
    NativeAlignifierItem(Properties properties) { super(properties.stacksTo(1)); }
    /**
     * A chip without the AlignmentMode tag reads as 0 before passing through
     * AlignifierMotion.mode.
     */
    public static int mode(ItemStack stack) { return AlignifierMotion.mode(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("AlignmentMode")); }
    @Override public Component getName(ItemStack stack) { return super.getName(stack).copy().append(" (" + AlignifierMotion.label(mode(stack)) + ")"); }
    /**
     * Keeps the use action running while the button is held, so onUseTick fires every tick until
     * release.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72_000; }
    /**
     * Runs before the clicked block's own interaction, so using the item on a fixture grabs it
     * instead of operating it.
     */
    @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return context.getPlayer() == null ? InteractionResult.PASS : grab(context.getPlayer(), context.getHand()); }
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return new InteractionResultHolder<>(grab(player, hand), player.getItemInHand(hand)); }
    /**
     * Runs on both sides so client and server pick and validate the same target, but only the
     * server records a drag; both start using the item.
     */
    private InteractionResult grab(Player player, InteractionHand hand) {
        // Only the main hand works, and onUseTick also requires the stack to stay in the main
        // hand.
        if (hand != InteractionHand.MAIN_HAND || player.isSpectator() || !player.isAlive()) return InteractionResult.PASS;
        var level = player.level(); var stack = player.getItemInHand(hand);
        if (!stack.is(this)) return InteractionResult.PASS;
        // Sneaking cycles through the alignment modes instead of grabbing a target.
        if (player.isShiftKeyDown()) { if (!level.isClientSide) { var mode = (mode(stack) + 1) % 3; CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("AlignmentMode", mode)); player.getInventory().setChanged(); player.displayClientMessage(getName(stack), true); } return InteractionResult.sidedSuccess(level.isClientSide); }
        double reach = player.blockInteractionRange();
        // Written as a negation so a NaN reach fails too; allowed rechecks the same (0, 64] range
        // every tick.
        if (!(reach > 0.0 && reach <= 64.0)) return InteractionResult.FAIL;
        var eye = player.getEyePosition(); var target = pick(player, level, eye, eye.add(player.getViewVector(1.0F).scale(reach)));
        if (target == null) return InteractionResult.PASS;
        if (!allowed(player, target)) return InteractionResult.FAIL;
        int mode = mode(stack); var type = fixture(target.owner());
        // Screens get a null fixture and skip this check; an unsupported mode reports the
        // fixture's modes and consumes the click without starting a drag.
        if (type != null && !type.supports(mode)) { if (!level.isClientSide) player.displayClientMessage(Component.literal(type.supports(1) ? "This fixture supports Position and Aim." : "This fixture supports Position."), true); return InteractionResult.sidedSuccess(level.isClientSide); }
        // The eye-to-hit distance at grab time is handed to begin as the grab distance.
        if (player instanceof ServerPlayer server) drags.put(server, new Drag(target, stack, begin(server, target.owner(), type, eye.distanceTo(target.hit().getLocation()), mode)));
        player.startUsingItem(hand);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    /**
     * Ends the drag when there is no entry, the held stack is a different instance, the target is
     * no longer allowed, or the edit reports failure.
     */
    @Override public void onUseTick(Level level, LivingEntity user, ItemStack stack, int ticks) {
        if (!(user instanceof ServerPlayer player)) return;
        var drag = drags.get(player);
        if (drag == null || stack != drag.stack() || player.getMainHandItem() != stack || !allowed(player, drag.target()) || !drag.edit().apply(player)) { drags.remove(player); player.stopUsingItem(); }
    }
    /**
     * remove on a player with no entry does nothing, so a release after onUseTick already ended
     * the drag is harmless.
     */
    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) { if (!level.isClientSide) drags.remove(user); }
    /**
     * Door targets are tried first and resolved through their root position; otherwise the ray
     * walks block by block against outline shapes, ignoring fluids.
     */
    private static Target pick(Player player, Level level, Vec3 eye, Vec3 end) {
        var authored = NativeDoorTargets.pick(level, player, eye, end);
        if (authored != null) { var owner = ownerAt(level, authored.root()); return owner == null ? null : new Target(owner, authored.hit()); }
        var context = new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        var hit = BlockGetter.traverseBlocks(eye, end, context, (ray, position) -> {
            // A miss result is non-null, so traversal stops at the first unloaded chunk and the
            // type check below turns it into no target.
            if (!level.hasChunkAt(position)) return BlockHitResult.miss(eye, Direction.UP, position);
            var state = level.getBlockState(position);
            // A null from this block lets traversal continue to the next block along the ray.
            return level.clipWithInteractionOverride(eye, end, position, ray.getBlockShape(state, level, position), state);
        }, ray -> null);
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) return null;
        var owner = ownerAt(level, hit.getBlockPos());
        return owner == null ? null : new Target(owner, hit);
    }
    /**
     * Non-cockpit seats resolve to their owner only when the seat is complete; screens need a
     * display arm and must not be inert; mounted controls must be supported where they stand and
     * carry a matching entity.
     */
    private static BlockEntity ownerAt(Level level, BlockPos position) {
        if (!level.hasChunkAt(position)) return null; var state = level.getBlockState(position); var block = state.getBlock();
        if (block instanceof NativeSeatBlock seat && seat.kind != NativeSeatKind.COCKPIT) { var owner = NativeSeatBlock.owner(level, position); return owner != null && seat.complete(level, owner.getBlockPos()) ? owner : null; }
        var entity = level.getBlockEntity(position);
        if (entity instanceof NativeScreenEntity screen && screen.displayArm() && !screen.inert()) return screen;
        if ((block instanceof NativeMountedSwitchBlock || block instanceof NativePowerLeverBlock || block instanceof NativeSignalControlBlock || block instanceof NativeCredentialReaderBlock) && ((NativeMountedControl) block).supported(state, level, position)) {
            if (entity instanceof NativeBinaryControlBlockEntity) return entity;
            if (entity instanceof NativeCredentialReaderEntity reader && !reader.inert()) return reader;
        }
        return null;
    }
    /**
     * The hit location stays fixed from grab time, so walking too far from that point or losing
     * edit rights on the hit block or the owner block ends the drag. Also ends it when the block
     * there now resolves to a different owner.
     */
    private static boolean allowed(Player player, Target target) {
        var owner = target.owner(); var level = player.level(); var hit = target.hit(); double reach = player.blockInteractionRange();
        if (owner.isRemoved() || owner.getLevel() != level || !(reach > 0.0 && reach <= 64.0) || player.getEyePosition().distanceToSqr(hit.getLocation()) > reach * reach) return false;
        var position = hit.getBlockPos(); var side = hit.getDirection();
        return NativeConfigurationAccess.canEditDialog(player, level, position, side) && (position.equals(owner.getBlockPos()) || NativeConfigurationAccess.canEditDialog(player, level, owner.getBlockPos(), side)) && ownerAt(level, position) == owner;
    }
    /**
     * Returns null for screens, MOUNT for any non-chair owner, and a fixture per chair kind;
     * ownerAt already rejects seat blocks whose kind is COCKPIT.
     */
    private static AlignifierMotion.Fixture fixture(BlockEntity owner) {
        if (owner instanceof NativeScreenEntity) return null;
        if (!(owner instanceof NativeChairEntity chair)) return AlignifierMotion.Fixture.MOUNT;
        return switch (chair.kind()) { case CHAIR -> AlignifierMotion.Fixture.CHAIR; case LUXURY, MILITARY -> AlignifierMotion.Fixture.SEAT; case PILOT, ADVANCED -> AlignifierMotion.Fixture.PILOT; case COCKPIT -> throw new IllegalArgumentException("Cockpit is not an alignment fixture"); };
    }
    private static DisplayArmGeometry.Vec vector(Vec3 value) { return new DisplayArmGeometry.Vec(value.x, value.y, value.z); }
    /**
     * Start eye, grab distance and rotation are captured once, so each tick computes the pose from
     * the drag's start rather than accumulating per-tick deltas.
     */
    private static PoseEdit begin(ServerPlayer player, BlockEntity owner, AlignifierMotion.Fixture fixture, double distance, int mode) {
        var eye = vector(player.getEyePosition());
        if (owner instanceof NativeScreenEntity arm) {
            var motion = new AlignifierMotion.Drag(eye, distance, arm.arm().pose(), player.getYRot(), player.getXRot(), mode);
            // The facing is converted to a unit step vector and the small flag is kept;
            // setDisplayArm's result decides whether the drag continues.
            return actor -> { var facing = arm.displayFacing(); var pose = motion.adjust(arm.arm().pose(), vector(actor.getEyePosition()), new DisplayArmGeometry.Vec(facing.getStepX(), facing.getStepY(), facing.getStepZ()), actor.getYRot(), actor.getXRot()); return arm.setDisplayArm(new NativeDisplayArmData(pose, arm.arm().small()), facing); };
        }
        var motion = new AlignifierMotion.FixtureDrag(eye, distance, player.getYRot(), player.getXRot());
        return owner instanceof NativeChairEntity chair ? seatEdit(chair, motion, fixture, mode) : mountEdit(owner, motion, mode);
    }
    /**
     * Pilot fixtures read their height from pilotHeight instead of the seat settings.
     */
    private static int seatHeight(NativeChairEntity chair, AlignifierMotion.Fixture fixture) { return fixture == AlignifierMotion.Fixture.PILOT ? chair.pilotHeight() : chair.settings().height; }
    /**
     * Mode 0 changes only height and mode 1 only angle; any other mode leaves both unchanged, so
     * each tick returns true without configuring.
     */
    private static PoseEdit seatEdit(NativeChairEntity chair, AlignifierMotion.FixtureDrag motion, AlignifierMotion.Fixture fixture, int mode) {
        int start = seatHeight(chair, fixture), initial = chair.settings().angle;
        return player -> {
            var settings = chair.settings(); int height = seatHeight(chair, fixture);
            int nextHeight = mode == 0 ? motion.height(start, fixture, vector(player.getEyePosition()), player.getXRot()) : height;
            int nextAngle = mode == 1 ? motion.direction(initial, fixture, player.getYRot()) : settings.angle;
            // Unchanged values skip configure; otherwise style and join pass through and
            // configure's result decides whether the drag continues.
            return (height == nextHeight && settings.angle == nextAngle) || chair.configure(player, settings.style, nextHeight, nextAngle, settings.join);
        };
    }
    /**
     * Owners other than binary controls are cast to credential readers.
     */
    private static ControlMountSettings mount(BlockEntity owner) { return owner instanceof NativeBinaryControlBlockEntity control ? control.mountSettings() : ((NativeCredentialReaderEntity) owner).mountSettings(); }
    /**
     * Mode 0 moves height; every other mode changes tilt and direction together from the initial
     * mount values.
     */
    private static PoseEdit mountEdit(BlockEntity owner, AlignifierMotion.FixtureDrag motion, int mode) {
        var initial = mount(owner);
        return player -> {
            var current = mount(owner); int height = current.height; int tilt = current.tilt; int direction = current.direction;
            if (mode == 0) height = motion.height(initial.height, AlignifierMotion.Fixture.MOUNT, vector(player.getEyePosition()), player.getXRot());
            else { tilt = motion.tilt(initial.tilt, player.getXRot()); direction = motion.direction(initial.direction, AlignifierMotion.Fixture.MOUNT, player.getYRot()); }
            // Nothing changed since the last tick, so the mount is not rewritten.
            if (height == current.height && tilt == current.tilt && direction == current.direction) return true;
            var next = ControlMountSettings.of(height, tilt, direction);
            return owner instanceof NativeBinaryControlBlockEntity control ? control.configureMount(next) : ((NativeCredentialReaderEntity) owner).configureMount(player, next);
        };
    }
}
