/*
 * Places a configured ramp block from an item stack, and copies a placed ramp's settings back into
 * a picked item. place runs permission, thread and site checks, then builds a validated snapshot
 * through prepare without touching the world. It hands staging, install and rollback to
 * NativeStationaryPlacement.commit through hooks. After a successful commit it applies neighbour
 * updates, plays the placement sound and fires the game event and advancement trigger. Last, it
 * runs the prepared command, but only if the installed owner is still at the position.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.copifier.NativeCopiedSettingsValidation;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Objects;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public class NativeRampItem extends BlockItem {
    public static final String CONFIGURATION = "RampSettings";
    public static final String COPIED = "CopiedRampSettings";
    public static final String RECOVERY = "RampRecoverySnapshot";

    @FunctionalInterface public interface Commands {
        PreparedCommand prepare(NativeRampEntity owner, ServerPlayer player, NativeRampConfiguration.Plan provenance,
                CompoundTag copied);
    }
    @FunctionalInterface public interface PreparedCommand { NativeRampReceipt placed(); }
    /**
     * Output of prepare: the entity snapshot to install, the configuration plan when the item
     * carried settings (null otherwise), and an optional copied-settings compound.
     */
    private record Prepared(CompoundTag snapshot, NativeRampConfiguration.Plan plan, CompoundTag copied) {}

    private final Commands commands;

    public NativeRampItem(NativeRampBlock block, Properties properties, Commands commands) {
        super(block, properties);
        this.commands = Objects.requireNonNull(commands);
    }

    public static ItemStack pick(Item item, NativeRampEntity owner) {
        ItemStack stack = new ItemStack(item);
        if (owner != null) {
            CompoundTag item_tag = new CompoundTag();
            // An inert owner's data goes under RECOVERY, which prepare rejects, so such a picked
            // stack cannot be placed as a ramp.
            item_tag.put(owner.inert() ? RECOVERY : CONFIGURATION,
                    owner.inert() ? owner.recoverySnapshot() : owner.itemSettings());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(item_tag));
        }
        return stack;
    }

    /**
     * Builds the entity data to install without touching the world. It loads the item's data into
     * a throwaway entity, applies the item's settings and returns a snapshot. Every rejection is
     * an IllegalArgumentException, which place turns into FAIL.
     */
    private static Prepared prepare(NativeRampBlock block, BlockPos pos, BlockState state, ItemStack stack,
            HolderLookup.Provider registries) {
        if (NativeInventoryItems.containedOwnership(stack))
            throw new IllegalArgumentException("Ramp item physical ownership");
        CompoundTag item_tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        for (String key : new String[] {RECOVERY, "NativeRampPlacementRecovery"})
            if (item_tag.contains(key)) throw new IllegalArgumentException("Ramp recovery item");
        // Each of these keys, when present, must hold a compound; a missing key is allowed and
        // reads as an empty compound below.
        for (String key : new String[] {CONFIGURATION, COPIED, "BlockEntityTag"})
            if (item_tag.contains(key) && !item_tag.contains(key, Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Malformed Ramp item " + key);
        CustomData block_data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // The BLOCK_ENTITY_DATA component takes precedence; the BlockEntityTag in custom data is
        // used only when that component is absent.
        CompoundTag save = block_data != null ? block_data.copyTag()
                : item_tag.getCompound("BlockEntityTag").copy();
        if (NativeRampRuntime.itemAuthority(save))
            throw new IllegalArgumentException("Ramp item contains physical operation authority");
        // Identity and position keys are stripped, so the loaded data keeps the new entity's own
        // id and coordinates.
        for (String key : new String[] {"id", "x", "y", "z"})
            save.remove(key);
        BlockEntity created = block.entityType().create(pos, state);
        if (!(created instanceof NativeRampEntity owner))
            throw new IllegalArgumentException("Ramp item factory");
        // Item data is merged over the fresh entity's own save, so keys the item lacks keep their
        // defaults.
        CompoundTag loadable = owner.saveWithoutMetadata(registries);
        loadable.merge(save);
        owner.loadWithComponents(loadable, registries);
        if (owner.inert()) throw new IllegalArgumentException("Unsupported Ramp item owner");
        NativeRampConfiguration.Plan provenance = null;
        NativeRampSettings settings = owner.settings();
        // Item settings go through NativeRampConfiguration.placement with the scan facing's 3D
        // data value. Without them, a vertical scan facing with no direction set takes the block's
        // horizontal facing as its direction, and every other field is kept.
        if (item_tag.contains(CONFIGURATION)) {
            provenance = NativeRampConfiguration.placement(settings,
                    NativeRampBlock.scanFacing(state).get3DDataValue(), item_tag.getCompound(CONFIGURATION),
                    true, true, true);
            settings = provenance.result();
        } else if (NativeRampBlock.scanFacing(state).getAxis().isVertical() && !settings.hasDirection()) {
            settings = new NativeRampSettings(settings.startHalf(), settings.endHalf(), settings.treadPixels(),
                    settings.powerOn(), settings.elevator(), settings.extend(), settings.speed(),
                    settings.matchTextures(), settings.interpolation(), settings.escalator(), settings.moat(),
                    settings.verticalLayout(), settings.travelAxis(), true,
                    state.getValue(NativeRampBlock.FACING).get2DDataValue(), settings.analogDeployment(),
                    settings.channels());
        }
        CompoundTag snapshot = owner.saveWithoutMetadata(registries);
        settings.writeChoices(snapshot);
        // The snapshot never carries a true ChannelSignal from the item.
        snapshot.putBoolean("ChannelSignal", false);
        CompoundTag copied = null;
        if (item_tag.contains(COPIED)) {
            copied = item_tag.getCompound(COPIED).copy();
            if (!NativeCopiedSettingsValidation.valid(copied))
                throw new IllegalArgumentException("Malformed copied Ramp settings");
        }
        return new Prepared(snapshot, provenance, copied);
    }

    /**
     * Stage and restore write the block with only UPDATE_KNOWN_SHAPE, so no neighbour updates fire
     * during the commit; place sends the full update itself after success. Subclasses may override
     * either method.
     */
    protected boolean stage(Level world, BlockPos pos, BlockState state) {
        return world.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
    }

    protected boolean restore(Level world, BlockPos pos, BlockState state) {
        return world.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * Recovery hook. Only while the staged state is still at pos does it find or create the ramp
     * entity there and store the prepared snapshot as placement recovery. It returns null if the
     * state changed or if a created entity did not stick.
     */
    private static NativeRampEntity recovery(Level world, BlockPos pos, BlockState state,
            NativeRampBlock block, Prepared prepared) {
        if (world.getBlockState(pos) != state) return null;
        NativeRampEntity owner = world.getBlockEntity(pos) instanceof NativeRampEntity object ? object : null;
        if (owner == null) {
            owner = new NativeRampEntity(block.entityType(), pos, state, block instanceof NativeRampSlabBlock);
            world.setBlockEntity(owner);
            if (world.getBlockEntity(pos) != owner) return null;
        }
        owner.retainPlacementRecovery(prepared.snapshot);
        return owner;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level world = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        NativeRampBlock block = (NativeRampBlock) getBlock();
        // A missing player, an empty stack, an unloaded chunk, an out-of-height position, denied
        // interaction or a position that NativeRampHeldOwners reports as blocked each fail before
        // anything is prepared.
        if (player == null || stack.isEmpty() || !context.canPlace() || !world.hasChunkAt(pos) ||
                world.isOutsideBuildHeight(pos) || !world.mayInteract(player, pos) ||
                !player.mayUseItemAt(pos, context.getClickedFace(), stack) ||
                NativeRampHeldOwners.blocked(world, pos)) return InteractionResult.FAIL;
        // On a server, placement also needs the server thread and open redstone channels.
        if (world instanceof ServerLevel server &&
                (!server.getServer().isSameThread() || !NativeRedstoneChannels.open(server)))
            return InteractionResult.FAIL;
        BlockState old = world.getBlockState(pos);
        // Only a replaceable position with no block entity can take the ramp, so an existing
        // entity is never overwritten.
        if (old.hasBlockEntity() || world.getBlockEntity(pos) != null ||
                !old.canBeReplaced(context)) return InteractionResult.FAIL;
        BlockState proposed = block.getStateForPlacement(context);
        if (proposed == null || !canPlace(context, proposed)) return InteractionResult.FAIL;
        Prepared prepared;
        try { prepared = prepare(block, pos, proposed, stack, world.registryAccess()); }
        catch (IllegalArgumentException ignored) { return InteractionResult.FAIL; }
        // The block's MODE property is taken from the prepared snapshot, so the placed state
        // matches its settings.
        BlockState state = proposed.setValue(NativeRampBlock.MODE,
                NativeRampSettings.read(prepared.snapshot).mode());
        // The client returns SUCCESS here after running the same checks and preparation, and never
        // writes the world.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer actor)) return InteractionResult.FAIL;
        // Kept apart from the stack passed to commit; setPlacedBy and the advancement trigger use
        // this copy.
        ItemStack placed = stack.copy();
        // Single-element arrays let the anonymous hooks hand the installed owner and its command
        // back to this method.
        PreparedCommand[] action = new PreparedCommand[1];
        NativeRampEntity[] installed = new NativeRampEntity[1];
        boolean committed = NativeStationaryPlacement.commit(world, pos, old, state, player, stack,
                new NativeStationaryPlacement.Hooks<NativeRampEntity>() {
                    @Override public boolean stage() { return NativeRampItem.this.stage(world, pos, state); }
                    @Override public boolean restore() { return NativeRampItem.this.restore(world, pos, old); }
                    @Override public NativeRampEntity owner() {
                        return world.getBlockEntity(pos) instanceof NativeRampEntity object ? object : null;
                    }
                    @Override public void install(NativeRampEntity owner) {
                        owner.installItemSnapshot(prepared.snapshot, world.registryAccess());
                        installed[0] = owner;
                        // commands.prepare must not return null. The copied compound is copied
                        // again, so the command gets its own tag.
                        action[0] = Objects.requireNonNull(commands.prepare(owner, actor, prepared.plan,
                                prepared.copied == null ? null : prepared.copied.copy()));
                    }
                    @Override public NativeRampEntity retainRecovery() {
                        return NativeRampItem.recovery(world, pos, state, block, prepared);
                    }
                    @Override public String label() { return "Ramp"; }
                });
        if (!committed) return InteractionResult.FAIL;
        world.markAndNotifyBlock(pos, world.getChunkAt(pos), old, state, Block.UPDATE_ALL, Block.UPDATE_LIMIT);
        block.setPlacedBy(world, pos, state, player, placed);
        SoundType sound = state.getSoundType(world, pos, player);
        world.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        world.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        CriteriaTriggers.PLACED_BLOCK.trigger(actor, pos, placed);
        // The prepared command runs only if the entity at pos is still the one install set up, and
        // its receipt must be non-null.
        if (world.getBlockEntity(pos) == installed[0])
            Objects.requireNonNull(action[0].placed());
        return InteractionResult.CONSUME;
    }
}
