/*
 * Places gear blocks from held items and builds pick-block stacks that carry an assembly's
 * settings. Three entry points lead into placeComponent: the ordinary place on a clicked block,
 * placeFoot for a foot under a rotated column, and appendFoot for extending an existing foot row.
 * The last two build a BlockPlaceContext whose clicked position is overridden. Each placement runs
 * inside NativeGearComponents.placing with a frame direction. The item's stored choices are
 * validated and normalized, then NativeStationaryPlacement.commit stages every cell, rolls back on
 * failure and installs the choices on each staged entity before neighbour updates, sound and
 * advancement triggers run.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearFootPlacement;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.NativeOwnsBlockInteraction;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class NativeGearItem extends BlockItem implements NativeOwnsBlockInteraction {
    /**
     * Custom-data keys: pick writes exactly one of them, and choices refuses any stack that
     * carries the RECOVERY key.
     */
    public static final String SETTINGS = "ModularGearSettings", RECOVERY = "ArmRecovery";

    public NativeGearItem(NativeGearBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * A null member yields a bare stack. Otherwise the controller, or the member itself when it
     * has none, supplies the data: an inert root stores its recovery snapshot under RECOVERY, and
     * a live one stores its item choices under SETTINGS.
     */
    public static ItemStack pick(Item item, NativeGearEntity member) {
        ItemStack stack = new ItemStack(item);
        if (member == null) return stack;
        NativeGearEntity root = member.controllerEntity();
        if (root == null) root = member;
        CompoundTag data = new CompoundTag();
        data.put(root.inert() ? RECOVERY : SETTINGS,
                root.inert() ? root.recoverySnapshot() : root.itemChoices());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    /**
     * Throws IllegalArgumentException for contained ownership, oversized or recovery data,
     * block-entity data, or a non-compound SETTINGS; callers turn that into a refusal. A stack
     * without SETTINGS falls back to the default editable choices.
     */
    private static CompoundTag choices(ItemStack stack) {
        if (NativeInventoryItems.containedOwnership(stack)) {
            throw new IllegalArgumentException("Arm item contains physical ownership");
        }
        CompoundTag root = stack.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // 1 << 20 is 1048576 bytes, so custom data larger than one mebibyte is rejected before it
        // is parsed.
        if (root.sizeInBytes() > 1 << 20 || root.contains(RECOVERY)
                || stack.has(DataComponents.BLOCK_ENTITY_DATA)
                || root.contains("BlockEntityTag")) {
            throw new IllegalArgumentException("Unsupported arm item snapshot");
        }
        if (root.contains(SETTINGS) && !root.contains(SETTINGS, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Malformed arm choices");
        }
        CompoundTag choices = root.contains(SETTINGS)
                ? root.getCompound(SETTINGS).copy()
                : NativeGearSettings.defaults().editableChoices();
        NativeGearSettings parsed = NativeGearSettings.readChoices(choices);
        // The result is rebuilt from the parsed settings rather than copied from the raw tag, and
        // the extra keys below are then added to it.
        CompoundTag result = parsed.editableChoices();
        if (choices.contains("TrackStyle")) {
            // TrackStyle must be stored as an int from 0 to 2; for example, 3 or a byte-typed
            // value throws.
            if (!choices.contains("TrackStyle", Tag.TAG_INT) || choices.getInt("TrackStyle") < 0 || choices.getInt("TrackStyle") > 2) {
                throw new IllegalArgumentException("Invalid Track item style");
            }
            result.putInt("TrackStyle", choices.getInt("TrackStyle"));
        }
        // Both explicit flags look at the stack's own SETTINGS, not at the merged choices, so
        // values supplied by the defaults never count as explicit.
        result.putBoolean("NativeGearDirectionExplicit", root.contains(SETTINGS) && root.getCompound(SETTINGS).contains("Direction", Tag.TAG_INT));
        result.putBoolean("NativeGearFootFacingExplicit", root.contains(SETTINGS) && root.getCompound(SETTINGS).contains("FootFacing", Tag.TAG_INT));
        // Deployed defaults to true and is false only when a byte tag is present and reads false.
        result.putBoolean("Deployed", !choices.contains("Deployed", Tag.TAG_BYTE) || choices.getBoolean("Deployed"));
        return result;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // The support is the block that was clicked, found by stepping back through the clicked
        // face. Track pieces are refused while that support's controller is not at full progress
        // (1.0).
        if (((NativeGearBlock) getBlock()).definition().kind == NativeGearDefinition.Kind.TRACK) {
            NativeGearEntity supporting = NativeGearFormation.at(context.getLevel(),
                    context.getClickedPos().relative(context.getClickedFace().getOpposite()));
            NativeGearEntity controller = supporting == null ? null : supporting.controllerEntity();
            if (controller != null && controller.progress() != 1.0D) return InteractionResult.FAIL;
        }
        NativeGearEntity support = NativeGearFormation.at(context.getLevel(),
                context.getClickedPos().relative(context.getClickedFace().getOpposite()));
        NativeGearEntity root = support == null ? null : support.controllerEntity();
        // A foot item used on a rotating assembly that already has a foot, while it is not at full
        // progress, sends a mechanism use to the root instead of placing a block. The client
        // reports SUCCESS, and the server reports CONSUME only when the payload applies.
        if (root != null && root.assembly() != null
                && root.assembly().kind() != GearTopology.FootKind.NONE
                && root.definition().kind == NativeGearDefinition.Kind.ROTATING
                && root.progress() != 1.0D
                && ((NativeGearBlock) getBlock()).definition().foot()) {
            if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
            return context.getPlayer() instanceof ServerPlayer actor
                    && NativeGearMechanismUsePayload.apply(actor,
                    new NativeGearMechanismUsePayload(root.getBlockPos(),
                            root.identity(), 2))
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        // Foot items take the support's mount as the placement frame; everything else, and a foot
        // with no support, uses DOWN.
        Direction frame = ((NativeGearBlock) getBlock()).definition().foot() && support != null
                ? support.mount() : Direction.DOWN;
        return NativeGearComponents.placing(frame, () -> placeComponent(context, null));
    }

    /**
     * Places the held foot item at the bottom of the owner's column, moved to where the column
     * sits at its current progress. The owner must have an assembly without a foot, no stored
     * sections, and a payload, if any, that is materialized and at full progress. Below full
     * progress only a rotating owner at progress 0 with a start angle of 0 and an active angle of
     * 90 qualifies. At full progress a rotating owner needs a start angle of 0.
     */
    static boolean placeFoot(ServerPlayer actor, NativeGearEntity owner, Vec3 hit) {
        ItemStack stack = actor.getMainHandItem();
        if (!(stack.getItem() instanceof NativeGearItem item)
                || !((NativeGearBlock) item.getBlock()).definition().foot()
                || owner.assembly() == null
                || owner.assembly().kind() != GearTopology.FootKind.NONE
                || owner.hasStoredSections()
                || owner.payload() != null && (!owner.payload().materialized() || owner.progress() != 1.0D)
                || owner.progress() != 1.0D && (owner.definition().kind != NativeGearDefinition.Kind.ROTATING
                || owner.progress() != 0.0D
                || owner.settings().startAngle() != 0.0D
                || owner.settings().activeAngle() != 90.0D)
                || owner.progress() == 1.0D && owner.definition().kind == NativeGearDefinition.Kind.ROTATING
                && owner.settings().startAngle() != 0.0D) return false;
        // Built from the owner's current progress and its frame at progress 1.0; it moves both the
        // home cell and the direction vectors below.
        NativeGearPayload.Transform transform = NativeGearPayload.relativeTransform(owner, owner.progress(), NativeGearPayload.frame(owner, 1.0D));
        // The home cell lies columnHeight blocks below the owner in mount-local space and is
        // turned into world orientation by the mount.
        BlockPos home = NativeGearOrientation.vector(owner.mount(),
                new BlockPos(0, -owner.assembly().columnHeight(), 0));
        // The transformed centre minus 0.5 gives the cell's corner offset, which must be whole
        // numbers to name a block.
        Vec3 center = transform.point(home.getX() + 0.5D, home.getY() + 0.5D, home.getZ() + 0.5D);
        double x = center.x - 0.5D;
        double y = center.y - 0.5D;
        double z = center.z - 0.5D;
        // The moved foot cell has to land exactly on the block grid.
        if (Math.abs(x - Math.rint(x)) + Math.abs(y - Math.rint(y))
                + Math.abs(z - Math.rint(z)) > 1.0E-8D) return false;
        // Each rounded offset is added to the owner's position. Beyond the check above, a rotation
        // that left the cell at a fractional place, such as 0.5 off, was already refused.
        BlockPos at = owner.getBlockPos().offset((int) Math.rint(x), (int) Math.rint(y), (int) Math.rint(z));
        // The player's hit must fall inside the target cell grown by 0.25 on every side, so the
        // click has to land on or next to that cell.
        if (!new AABB(at).inflate(0.25D).contains(hit)) return false;
        // The moved mount axis, snapped to the nearest direction, becomes both the forced mount
        // and the clicked face of the synthetic hit.
        Vec3 axis = transform.vector(owner.mount().getStepX(), owner.mount().getStepY(), owner.mount().getStepZ());
        Direction normal = Direction.getNearest(axis.x, axis.y, axis.z);
        // The block's horizontal FACING is expressed in the mount frame, moved by the transform,
        // then taken back into the plane of the new normal. A facing that ends up vertical cannot
        // be represented, so it is refused.
        Vec3 sourceFacing = NativeGearOrientation.vector(owner.mount(),
                owner.getBlockState().getValue(NativeGearBlock.FACING).getStepX(), 0.0D,
                owner.getBlockState().getValue(NativeGearBlock.FACING).getStepZ());
        Vec3 moved = transform.vector(sourceFacing.x, sourceFacing.y, sourceFacing.z);
        BlockPos inPlane = NativeGearOrientation.inverse(normal, new BlockPos(
                (int) Math.rint(moved.x), (int) Math.rint(moved.y), (int) Math.rint(moved.z)));
        Direction facing = Direction.getNearest(inPlane.getX(), inPlane.getY(), inPlane.getZ());
        if (facing.getAxis() == Direction.Axis.Y) return false;
        // The synthetic hit names the block behind the target along the normal, but getClickedPos
        // is forced to the computed cell and canPlace only asks whether that cell is replaceable.
        BlockPlaceContext context = new BlockPlaceContext(actor, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(hit, normal, at.relative(normal.getOpposite()), false)) {
            @Override
            public BlockPos getClickedPos() {
                return at;
            }

            @Override
            public boolean canPlace() {
                return actor.level().getBlockState(at).canBeReplaced(this);
            }
        };
        owner.authorize(actor);
        return NativeGearComponents.placing(normal, facing, () -> item.placeComponent(context, normal)).consumesAction();
    }

    /**
     * Adds one more foot beside an existing foot of the same block. The owner must be a rotating
     * assembly that already has a foot, sits at progress 0 and is not a target, inert, holding
     * stored sections, carrying a payload, journal-busy or hold-blocked. The hit member must
     * belong to it, and that member cannot be the large wheel or a track.
     */
    static boolean appendFoot(ServerPlayer actor, NativeGearEntity owner,
                              NativeGearMechanismTrace.Hit hit) {
        ItemStack stack = actor.getMainHandItem();
        ServerLevel world = actor.serverLevel();
        if (!(stack.getItem() instanceof NativeGearItem item)
                || owner.assembly() == null
                || owner.assembly().kind() == GearTopology.FootKind.NONE
                || owner.progress() != 0.0D || owner.target()
                || owner.definition().kind != NativeGearDefinition.Kind.ROTATING
                || owner.inert() || owner.hasStoredSections()
                || owner.payload() != null
                || NativeGearJournal.busy(owner)
                || NativeGearHolds.blocked(world, owner.getBlockPos())
                || !owner.members().contains(hit.source())) {
            return false;
        }
        NativeGearEntity existing = NativeGearFormation.at(world, hit.source());
        if (existing == null || !existing.definition().foot()
                || existing.definition() == NativeGearDefinition.LARGE_WHEEL
                || existing.definition().kind == NativeGearDefinition.Kind.TRACK
                || item.getBlock() != existing.getBlockState().getBlock()) return false;
        // The clicked world face is turned into mount-local coordinates so GearFootPlacement can
        // find the neighbouring cell in the pose at progress 0. A refused neighbour means no
        // append.
        BlockPos local = NativeGearOrientation.inverse(owner.mount(),
                new BlockPos(hit.worldFace().getNormal()));
        GearTopology.Cell step;
        try {
            step = GearFootPlacement.neighbor(owner.pose(0.0D), local.getX(), local.getY(), local.getZ());
        } catch (IllegalArgumentException refused) {
            return false;
        }
        // Only the step's x and z are used, so the new cell always stays in the mount plane of the
        // existing foot.
        BlockPos offset = NativeGearOrientation.vector(owner.mount(),
                new BlockPos(step.x, 0, step.z));
        BlockPos at = hit.source().offset(offset);
        Direction side = Direction.getNearest(offset.getX(), offset.getY(), offset.getZ());
        // The new cell must be loaded, inside the world border and empty. The context's canPlace
        // keeps that empty-block rule instead of the usual replaceability check.
        if (!NativeGearFormation.loaded(world, at)
                || !world.getWorldBorder().isWithinBounds(at) || !world.isEmptyBlock(at)) return false;
        BlockPlaceContext context = new BlockPlaceContext(actor, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(at), side, hit.source(), false)) {
            @Override
            public BlockPos getClickedPos() {
                return at;
            }

            @Override
            public boolean canPlace() {
                return world.isEmptyBlock(at);
            }
        };
        owner.authorize(actor);
        // An IllegalArgumentException raised anywhere in the placement is reported as a refusal
        // rather than propagated.
        try {
            // The new foot copies the existing foot's FACING, so the row stays uniform.
            return NativeGearComponents.placing(owner.mount(),
                    existing.getBlockState().getValue(NativeGearBlock.FACING),
                    () -> item.placeComponent(context, owner.mount(), owner)).consumesAction();
        } catch (IllegalArgumentException refused) {
            return false;
        }
    }

    /**
     * Ordinary and placeFoot placements have no append owner.
     */
    private InteractionResult placeComponent(BlockPlaceContext context, Direction forcedMount) {
        return placeComponent(context, forcedMount, null);
    }

    /**
     * Checks run in order: player, stack and permissions, then the server thread and open redstone
     * channels, then the clicked cell's state, the proposed state, the choices and every extra
     * cell. The client returns SUCCESS once all checks pass, without changing the world.
     */
    private InteractionResult placeComponent(BlockPlaceContext context, Direction forcedMount,
                                              NativeGearEntity appendOwner) {
        Level world = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        NativeGearBlock block = (NativeGearBlock) getBlock();
        if (player == null || stack.isEmpty() || !context.canPlace()
                || !NativeGearFormation.loaded(world, pos) || !world.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        if (world instanceof ServerLevel server
                && (!server.getServer().isSameThread() || !NativeRedstoneChannels.open(server))) {
            return InteractionResult.FAIL;
        }
        BlockState old = world.getBlockState(pos);
        // A cell that already has a block entity is never replaced, even when its state reports
        // itself as replaceable.
        if (old.hasBlockEntity() || world.getBlockEntity(pos) != null
                || !old.canBeReplaced(context)) return InteractionResult.FAIL;
        BlockState proposed = block.getStateForPlacement(context);
        if (proposed == null || !canPlace(context, proposed)) return InteractionResult.FAIL;
        CompoundTag choices;
        try {
            choices = choices(stack);
        } catch (IllegalArgumentException malformed) {
            return InteractionResult.FAIL;
        }
        // Mount rules: a foot takes DOWN, or its support's mount when there is one. Other parts
        // take the clicked face, or the support's mount for an arm or MOUNT support, or the
        // opposite of the clicked face for a foot support. For example, a part placed on top of a
        // foot gets face UP and therefore mount DOWN.
        Direction mount = block.definition().foot() ? Direction.DOWN : context.getClickedFace();
        NativeGearEntity support = NativeGearFormation.at(world,
                pos.relative(context.getClickedFace().getOpposite()));
        if (support != null) {
            mount = block.definition().foot() ? support.mount()
                    : support.definition().arm()
                    || support.definition().kind == NativeGearDefinition.Kind.MOUNT
                    ? support.mount() : support.definition().foot()
                    ? context.getClickedFace().getOpposite() : mount;
        }
        if (forcedMount != null) mount = forcedMount;
        Direction mounting = mount;
        // The large wheel spans several cells while every other part uses one. Restore treats
        // index 0 as the clicked position.
        List<BlockPos> positions = block.definition() == NativeGearDefinition.LARGE_WHEEL
                ? NativeGearComponents.cells(pos, mounting,
                proposed.getValue(NativeGearBlock.FACING))
                : List.of(pos);
        ArrayList<BlockState> priorStates = new ArrayList<>();
        ArrayList<BlockState> states = new ArrayList<>();
        ArrayList<NativeGearEntity> staged = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            BlockPos at = positions.get(i);
            if (!NativeGearFormation.loaded(world, at)
                    || !world.mayInteract(player, at)
                    || !player.mayUseItemAt(at, context.getClickedFace(), stack)) return InteractionResult.FAIL;
            BlockState prior = world.getBlockState(at);
            // Each cell takes the same proposed state with PART set to its index.
            BlockState next = proposed.setValue(NativeGearBlock.PART, i);
            if (prior.hasBlockEntity() || world.getBlockEntity(at) != null
                    || !prior.canBeReplaced(context) || !world.isUnobstructed(
                    next, at, CollisionContext.of(player))) return InteractionResult.FAIL;
            priorStates.add(prior);
            states.add(next);
        }
        if (world.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer actor)) return InteractionResult.FAIL;
        // The copy keeps the stack as it was before the commit, for setPlacedBy and the
        // advancement trigger.
        ItemStack placed = stack.copy();
        boolean committed = NativeStationaryPlacement.commit(world, pos, old, proposed,
                player, stack, new NativeStationaryPlacement.Hooks<NativeGearEntity>() {
            @Override
            public boolean stage() {
                for (int i = 0; i < positions.size(); i++) {
                    BlockPos at = positions.get(i);
                    // Staging writes with UPDATE_KNOWN_SHAPE only, and every cell must then hold a
                    // NativeGearEntity. Staged tiles are added in position order, so restore can
                    // match them by index.
                    if (!world.setBlock(at, states.get(i), Block.UPDATE_KNOWN_SHAPE)
                            || !(world.getBlockEntity(at) instanceof NativeGearEntity tile)) return false;
                    staged.add(tile);
                }
                return true;
            }

            @Override
            public boolean restore() {
                // A one-element array lets the lambda report failure.
                final boolean[] complete = {true};
                // Roll back the extra cells first, then the clicked position.
                NativeGearComponents.withoutBreak(() -> {
                    for (int i = positions.size() - 1; i >= 1; i--) {
                        BlockPos at = positions.get(i);
                        // A cell already back at its prior state is skipped. A cell is reverted
                        // only while it still holds the staged state and the same entity; any
                        // mismatch marks the rollback incomplete, and the clicked position is then
                        // left untouched.
                        if (world.getBlockState(at) == priorStates.get(i)) continue;
                        if (world.getBlockState(at) != states.get(i) || i >= staged.size()
                                || world.getBlockEntity(at) != staged.get(i)
                                || !world.setBlock(at, priorStates.get(i), Block.UPDATE_KNOWN_SHAPE)) {
                            complete[0] = false;
                        }
                    }
                    if (complete[0]) complete[0] = world.setBlock(pos, old, Block.UPDATE_KNOWN_SHAPE);
                });
                return complete[0];
            }

            @Override
            public NativeGearEntity owner() {
                // The entity at the clicked position is the one the commit treats as owner.
                return world.getBlockEntity(pos) instanceof NativeGearEntity tile ? tile : null;
            }

            @Override
            public void install(NativeGearEntity owner) {
                // Every staged cell receives the same mount and choices before the append owner
                // registers the new foot.
                for (NativeGearEntity tile : staged) {
                    tile.placed(mounting, choices);
                    tile.authorize(actor);
                }
                if (appendOwner != null) appendOwner.appendFoot(actor, pos);
            }

            @Override
            public NativeGearEntity retainRecovery() {
                NativeGearEntity owner = owner();
                if (owner != null) owner.retainPlacementRecovery(mounting, choices);
                return owner;
            }

            @Override
            public String label() {
                return "Arm";
            }
        });
        if (!committed) return InteractionResult.FAIL;
        // Flag 3 with depth 512 sends the neighbour and client updates that the staging writes
        // held back, one cell at a time from prior to new state.
        for (int i = 0; i < positions.size(); i++) {
            world.markAndNotifyBlock(positions.get(i), world.getChunkAt(positions.get(i)),
                    priorStates.get(i), states.get(i), 3, 512);
        }
        block.setPlacedBy(world, pos, proposed, player, placed);
        SoundType sound = proposed.getSoundType(world, pos, player);
        // Volume is (v + 1) / 2 and pitch is p times 0.8; for a sound type with volume 1.0 and
        // pitch 1.0 that gives 1.0 and 0.8.
        world.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        world.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        CriteriaTriggers.PLACED_BLOCK.trigger(actor, pos, placed);
        return InteractionResult.CONSUME;
    }
}
