/*
 * Keeps the inventory, redstone settings and render descriptors of one scanner or printer block.
 * The chip lives inside an embedded reader, and ink, paper, frame and output are plain stacks.
 * Every server-side edit first passes mutable(), and every accepted edit calls changed(), which
 * bumps revision, sends a block update and re-displays to nearby players. tick() turns redstone
 * edges into activate(null) and pushes any output into the neighbouring item handler every 8
 * ticks. loadAdditional checks the whole tag before committing it, and any failure leaves the
 * entity inert, holding the raw tag to write back. Clients receive only a public projection
 * flagged AppliancePublic, and a projection that reaches a server turns inert in setLevel.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.appliance.ApplianceAutomation;
import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.credentials.NativeTokenReader;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeEmbeddedChipReader;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** Server-authoritative storage and visible state for one scanner or printer. */
public final class NativeApplianceEntity extends BlockEntity implements Container, NativeChannelMember {
    /**
     * Never edited in place: replaceChip, loadAdditional and the inert transitions each install a
     * freshly built reader.
     */
    private NativeEmbeddedChipReader reader;
    private ItemStack ink = ItemStack.EMPTY;
    private ItemStack paper = ItemStack.EMPTY;
    private ItemStack frame = ItemStack.EMPTY;
    private ItemStack output = ItemStack.EMPTY;
    /**
     * One lazily built handler per side, indexed by Direction.ordinal(), so the array length
     * matches Direction.values().
     */
    private final IItemHandler[] ports = new IItemHandler[Direction.values().length];
    /**
     * A mode accepted by ApplianceAutomation.valid. When it is 0, tick computes the current signal
     * as false no matter what power is present.
     */
    private int activation;
    private int channelLevel;
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * False from onLoad until beforeChannelRegistration, and tick does nothing while it is false.
     */
    private boolean ready;
    /**
     * Starts true so that the first tick after registration reads the signal.
     */
    private boolean signalDirty = true;
    /**
     * Cleared on load, on load-time commit and on reconfiguration. The first reading after that
     * only records lastSignal, so reloading or reconfiguring never fires a trigger by itself.
     */
    private boolean signalKnown;
    private boolean lastSignal;
    /**
     * True only while tick inserts output into a neighbour. The port insert and extract calls
     * refuse during that time, so a neighbour that calls back into this appliance cannot change it
     * mid-export.
     */
    private boolean exporting;
    private long nextExport;
    /**
     * Set when a load failed or when a projection reached a server. It blocks mutable(), channel
     * membership and drops, and it makes saveAdditional write retained back verbatim.
     */
    private boolean inert;
    /**
     * True for a client-side public copy built from an update tag. Such a copy renders from the
     * stored chipVisual and chipMotion instead of the reader.
     */
    private boolean projectionOnly;
    /**
     * Copy of the projection tag, kept so that setLevel can retain it if the entity turns out to
     * be server-side.
     */
    private CompoundTag publicOriginal;
    /**
     * After a good load, this holds the tag minus standard block-entity keys and every Appliance
     * key, and saveAdditional merges it back so unrelated data survives. When the entity is inert,
     * it holds the whole tag.
     */
    private CompoundTag retained = new CompoundTag();
    private int revision;
    private long buttonSequence;
    private long pressedUntil;
    /**
     * Starts at -100 so that the first player press passes the 4-tick cooldown, since gameTime -
     * (-100) is at least 100.
     */
    private long lastAction = -100L;
    /**
     * Only read while projectionOnly. Otherwise chipVisual() asks the reader.
     */
    private NativeTokenReader.Visual chipVisual = new NativeTokenReader.Visual(
            true, 0, -1, false, 0, false);
    private NativeTokenReader.Motion chipMotion = new NativeTokenReader.Motion(
            0L, 20, false, 0);

    /**
     * The reader is created here so that chipStack() and saving work before any tag is loaded.
     */
    public NativeApplianceEntity(BlockPos position, BlockState state) {
        super(NativeApplianceBindings.ENTITY, position, state);
        reader = newReader();
    }

    /**
     * The host routes the reader's player checks and change notices through this entity, so reader
     * edits obey mutable() and broadcast like every other edit. chip(...) answers true for both
     * appliance kinds.
     */
    private NativeEmbeddedChipReader newReader() {
        return new NativeEmbeddedChipReader(new NativeTokenReader.Host() {
            @Override public BlockEntity owner() { return NativeApplianceEntity.this; }
            @Override public boolean usable(ServerPlayer player) {
                return NativeApplianceEntity.this.usable(player);
            }
            @Override public void changed() { NativeApplianceEntity.this.changed(); }
            // Delayed credential pulses are not supported.
            @Override public void schedule(int ticks) {}
            @Override public boolean chip(boolean scanner) { return true; }
        });
    }

    /**
     * A projection tag can be loaded while level is still null, which skips the AppliancePublic
     * check in loadAdditional. If the level then proves to be a server, the entity becomes inert
     * and keeps the projection tag in retained, so saving writes that tag back instead of an empty
     * inventory.
     */
    @Override public void setLevel(Level level) {
        super.setLevel(level);
        if (projectionOnly && !level.isClientSide) {
            retained = publicOriginal == null ? new CompoundTag() : publicOriginal.copy();
            inert = true;
            projectionOnly = false;
            publicOriginal = null;
            reader = newReader();
            ink = paper = frame = output = ItemStack.EMPTY;
        }
    }

    /**
     * Assumes the current block belongs to NativeApplianceBlock, and its scanner flag picks the
     * slot layout and output side.
     */
    public boolean scanner() {
        return ((NativeApplianceBlock) getBlockState().getBlock()).scanner();
    }

    public boolean printer() { return !scanner(); }
    public boolean inert() { return inert; }
    public boolean publicVisual() { return projectionOnly; }

    /** A public projection is display-only even after accidentally reaching a server. */
    public boolean mutable() {
        // Any failed condition makes every edit a no-op. These conditions are: inert or projection
        // state, removal, a client or off-thread caller, an unloaded chunk, a stale entity that is
        // no longer the one at this position, or a gear, transfer or ramp hold on the position.
        return !inert && !projectionOnly && !isRemoved() && level instanceof ServerLevel server
                && server.getServer().isSameThread() && level.hasChunkAt(worldPosition)
                && level.getBlockEntity(worldPosition) == this
                && !NativeGearHolds.reserved(level, worldPosition)
                && !NativeTransferHolds.reserved(level, worldPosition)
                && !NativeRampHeldOwners.blocked(level, worldPosition);
    }

    /**
     * Adds the per-player dialog permission on top of mutable().
     */
    public boolean usable(ServerPlayer player) {
        return mutable() && NativeConfigurationAccess.canEditDialog(player, this);
    }

    public int activation() { return activation; }
    @Override public ChannelList getRedstoneChannels() { return channels; }
    @Override public BlockEntity channelBlockEntity() { return this; }
    /**
     * An inert appliance never counts as an active channel member.
     */
    @Override public boolean isChannelMemberActive() {
        return !inert && NativeChannelMember.super.isChannelMemberActive();
    }
    /**
     * Only records the level. The signal is evaluated later, in tick.
     */
    @Override public void setChannelLevel(int level) {
        channelLevel = level;
        signalDirty = true;
    }
    @Override public void beforeChannelRegistration() {
        ready = true;
        signalDirty = true;
    }

    /**
     * Waits for channel registration before ticking and forgets the last signal, so the first
     * reading after load only records it.
     */
    @Override public void onLoad() {
        super.onLoad();
        ready = false;
        signalKnown = false;
        if (level instanceof ServerLevel) {
            NativeRedstoneChannels.queueRegistration(this);
        }
    }

    /**
     * Registration exists only on the server, so the client skips it. The same holds in
     * onChunkUnloaded.
     */
    @Override public void setRemoved() {
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
        super.onChunkUnloaded();
    }

    /**
     * Invalid modes and a null bank are ignored. Settings that are unchanged return early, which
     * avoids a revision bump and broadcast. A real change clears signalKnown so the new setting's
     * first reading cannot trigger.
     */
    public void configureRedstone(int mode, ChannelList bank) {
        if (!mutable() || !ApplianceAutomation.valid(mode) || bank == null) return;
        if (mode == activation && bank.equals(channels)) return;
        activation = mode;
        channels = bank;
        signalKnown = false;
        signalDirty = true;
        NativeRedstoneChannels.channelsChanged(this);
        changed();
    }

    public void redstoneChanged() { signalDirty = true; }

    /** Per-tick redstone edge detection and output export. */
    public void tick() {
        // Cheap exit when there is nothing to do: not yet registered, or no pending signal and
        // nothing to export.
        if (!ready || (!signalDirty && output.isEmpty()) || !mutable()) return;
        if (signalDirty) {
            signalDirty = false;
            // A positive channel level or any loaded power at this position counts as on. For
            // example, a channel level of 0 with loaded power 3 gives true, unless activation is
            // 0.
            boolean current = activation != 0 && (channelLevel > 0
                    || NativeLoadedRedstonePower.level(level, worldPosition) > 0);
            // Only a known previous signal can produce a trigger, and ApplianceAutomation.triggers
            // decides the edge from the previous and current values. activate(null) takes the
            // automation path, which skips the player checks and the cooldown.
            boolean first = signalKnown && ApplianceAutomation.triggers(
                    activation, lastSignal, current);
            lastSignal = current;
            signalKnown = true;
            if (first) activate(null);
        }
        if (output.isEmpty() || level.getGameTime() < nextExport) return;
        // The next attempt is booked before the target is looked up, so a missing neighbour also
        // waits 8 ticks. For example, game time 100 gives a retry at 108. publishScan and
        // finishPrint reset nextExport to 0 so new output leaves on the next tick.
        nextExport = level.getGameTime() + 8L;
        IItemHandler target = outputTarget();
        if (target == null) return;
        exporting = true;
        try {
            // A copy is offered so the stored stack is only replaced by the remainder. When the
            // counts are equal, nothing moved and no update is sent.
            ItemStack remaining = ItemHandlerHelper.insertItemStacked(
                    target, output.copy(), false);
            if (remaining.getCount() != output.getCount()) {
                output = remaining;
                changed();
            }
        } finally { exporting = false; }
    }

    /**
     * The scanner uses 0 chip, 1 frame and 2 output. The printer uses 0 chip, 1 ink, 2 paper and 3
     * output.
     */
    public int outputSlot() { return scanner() ? 2 : 3; }
    private Direction facing() { return getBlockState().getValue(NativeApplianceBlock.FACING); }
    private Direction outputSide() {
        // The scanner exports behind itself, opposite its facing, and the printer exports upward.
        return scanner() ? facing().getOpposite() : Direction.UP;
    }

    /**
     * Looks only at a loaded neighbour and asks for the handler on the neighbour face that touches
     * this block.
     */
    private IItemHandler outputTarget() {
        Direction side = outputSide();
        BlockPos neighbor = worldPosition.relative(side);
        return level.hasChunkAt(neighbor)
                ? level.getCapability(Capabilities.ItemHandler.BLOCK, neighbor, side.getOpposite())
                : null;
    }

    public boolean connectedOutput() { return outputTarget() != null; }
    public boolean canActivate(ServerPlayer player) {
        return mutable() && (player == null || usable(player));
    }
    /**
     * There is one output slot, and production waits until it is empty.
     */
    public boolean canProduce() { return output.isEmpty(); }

    private boolean acceptsInput(int slot, ItemStack stack) {
        // The chip slot is judged by credential acceptance, and the other slots by canPlaceItem.
        return slot == 0 ? NativeCredentialItems.accepts(stack, true)
                : canPlaceItem(slot, stack);
    }

    /** Side ports expose only the legal appliance contract. */
    public IItemHandler itemPort(Direction side) {
        // Only the output side and the two sides on the axis of the clockwise facing get a port.
        // For example, a scanner facing north has inlets east and west and its outlet south.
        // Handlers are cached per side but re-check their role on each call.
        if (side == null || side != outputSide()
                && side.getAxis() != facing().getClockWise().getAxis()) return null;
        int index = side.ordinal();
        if (ports[index] == null) ports[index] = createPort(side);
        return ports[index];
    }

    private IItemHandler createPort(Direction side) {
        return new IItemHandler() {
            private boolean outlet() { return side == outputSide(); }
            private boolean inlet() { return side.getAxis() == facing().getClockWise().getAxis(); }
            private boolean valid(int slot) { return slot >= 0 && slot < getSlots(); }

            @Override public int getSlots() {
                // An outlet exposes only the output. An inlet exposes the slots before the output
                // with relative index equal to absolute index, and any other side exposes nothing.
                return outlet() ? 1 : inlet() ? outputSlot() : 0;
            }

            @Override public ItemStack getStackInSlot(int relative) {
                if (!valid(relative)) return ItemStack.EMPTY;
                int absolute = outlet() ? outputSlot() : relative;
                // Returns a copy so callers cannot change the stored stacks through this view.
                return getItem(absolute).copy();
            }

            @Override public int getSlotLimit(int slot) {
                // The limit is 1 for the output view, for every scanner slot and for the chip
                // slot. Printer ink and paper take 64.
                return outlet() || scanner() || slot == 0 ? 1 : 64;
            }

            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return !outlet() && valid(slot) && acceptsInput(slot, stack);
            }

            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Any failed guard hands back the whole stack untouched, including oversized
                // stacks and items that differ from what the slot holds.
                if (stack.isEmpty() || exporting || !mutable() || !isItemValid(slot, stack)
                        || !bounded(stack)) return stack;
                ItemStack current = getItem(slot);
                if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
                    return stack;
                }
                int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
                // For example, a printer paper slot holding 60 paper that receives 10 accepts
                // min(10, 64 - 60) = 4 and returns 6.
                int accepted = Math.min(stack.getCount(), limit - current.getCount());
                if (accepted <= 0) return stack;
                if (!simulate) {
                    ItemStack next = stack.copyWithCount(current.getCount() + accepted);
                    // The chip slot goes through replaceChip so the reader is rebuilt. A refusal
                    // there returns the full stack.
                    if (slot == 0) {
                        if (!replaceChip(current, next)) return stack;
                    } else {
                        setItem(slot, next);
                    }
                }
                return stack.copyWithCount(stack.getCount() - accepted);
            }

            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Only the outlet can extract, and only while the output is non-empty.
                if (exporting || !mutable() || !outlet() || !valid(slot) || amount <= 0
                        || output.isEmpty()) return ItemStack.EMPTY;
                if (simulate) return output.copyWithCount(Math.min(amount, output.getCount()));
                // removeItem splits the live output field, so the stored output shrinks by the
                // amount taken.
                return removeItem(outputSlot(), amount);
            }
        };
    }

    /** Puts a scan result in the output when an outlet is connected, otherwise back in the chip slot. */
    public boolean publishScan(ItemStack used, ItemStack result) {
        if (!canProduce()) return false;
        // Without an outlet, the result takes the used chip's place in slot 0.
        if (!connectedOutput()) return replaceChip(used, result);
        // Output is set before the chip is cleared, so the broadcast from replaceChip already
        // shows it. If the clear is refused, output is rolled back and false is returned.
        output = result;
        nextExport = 0L;
        if (replaceChip(used, ItemStack.EMPTY)) return true;
        output = ItemStack.EMPTY;
        return false;
    }

    /**
     * A copy taken from the reader, which owns the real chip.
     */
    public ItemStack chipStack() { return reader.tokenCopy(); }
    public ItemStack inkStack() { return ink.copy(); }
    public ItemStack paperStack() { return paper.copy(); }
    public ItemStack frameStack() { return frame.copy(); }
    public NativeTokenReader.Visual chipVisual() {
        // A projection uses the loaded descriptors. Otherwise the reader computes the visual for
        // the current game time, or for time 0 with no level.
        return projectionOnly ? chipVisual
                : reader.visual(level == null ? 0L : level.getGameTime());
    }
    public NativeTokenReader.Motion chipMotion() {
        return projectionOnly ? chipMotion
                : reader.motion(level == null ? 0L : level.getGameTime());
    }
    public long buttonSequence() { return buttonSequence; }
    /**
     * True for 8 ticks after each accepted press, because activate sets pressedUntil 8 ticks
     * ahead.
     */
    public boolean pressed() { return level != null && level.getGameTime() < pressedUntil; }

    public boolean interactChip(ServerPlayer player, InteractionHand hand) {
        return usable(player) && reader.interact(player, hand);
    }

    /** Flush a complete component snapshot into a new passive reader, then commit. */
    public boolean replaceChip(ItemStack expected, ItemStack actual) {
        // Compare-and-swap: the caller's expected stack must equal the current chip in item, count
        // and components, so a caller holding stale data fails.
        if (!mutable() || !ItemStack.matches(chipStack(), expected)) return false;
        NativeEmbeddedChipReader next = readerWithChip(actual);
        if (next == null) return false;
        reader = next;
        changed();
        return true;
    }

    private NativeEmbeddedChipReader readerWithChip(ItemStack actual) {
        // Only a single, accepted, size-bounded credential or an empty stack can be installed.
        if (!actual.isEmpty() && (actual.getCount() != 1
                || !NativeCredentialItems.accepts(actual, true) || !bounded(actual))) {
            return null;
        }
        try {
            // Serialises the current reader, swaps or removes its InsertedToken entry, and reads
            // the result into a fresh reader. Any runtime failure returns null and leaves the
            // current reader in use.
            CompoundTag tag = reader.write(level.registryAccess());
            if (actual.isEmpty()) {
                tag.remove("InsertedToken");
            } else {
                tag.put("InsertedToken",
                        NativeCredentialItems.writeStack(actual, level.registryAccess()));
            }
            NativeEmbeddedChipReader next = newReader();
            next.read(tag, level.registryAccess());
            return next;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    boolean canPlaceInMenu(int slot, ItemStack actual) {
        // For the chip slot, this builds a trial reader with one item and discards it. Other slots
        // need a legal kind and a bounded size.
        return !actual.isEmpty() && (slot == 0
                ? readerWithChip(actual.copyWithCount(1)) != null
                : canPlaceItem(slot, actual) && bounded(actual));
    }

    /** Consumes the expected print inputs without producing an item. */
    public boolean consumePrintInputs(ItemStack chip, ItemStack inkStack,
            ItemStack paperStack, int inkCost, int paperCost) {
        // Because the supplier yields an empty stack, output stays empty and the appliance can
        // produce again immediately.
        return finishPrint(chip, inkStack, paperStack, inkCost, paperCost,
                () -> ItemStack.EMPTY);
    }

    /** Consumes the expected print inputs and stores the product as output. */
    public boolean finishPrint(ItemStack chip, ItemStack inkStack, ItemStack paperStack,
            int inkCost, int paperCost, Supplier<ItemStack> factory) {
        // The chip, ink and paper stacks the caller observed must still match exactly. Costs must
        // lie in 0..64, and a cost of 0 skips the item-type check. The factory runs only after
        // every check passes.
        if (!mutable() || !canProduce() || !printer()
                || inkCost < 0 || paperCost < 0 || inkCost > 64 || paperCost > 64
                || !ItemStack.matches(chipStack(), chip)
                || !ItemStack.matches(ink, inkStack) || !ItemStack.matches(paper, paperStack)
                || ink.getCount() < inkCost || paper.getCount() < paperCost
                || inkCost > 0 && !ink.is(Items.INK_SAC)
                || paperCost > 0 && !paper.is(Items.PAPER)) return false;
        ItemStack product = factory.get();
        output = product;
        nextExport = 0L;
        // Shrinks the stored stacks in place. For example, 5 ink and 3 paper with costs 1 and 1
        // leave 4 and 2, and a stack shrunk to 0 becomes empty.
        ink.shrink(inkCost);
        paper.shrink(paperCost);
        changed();
        return true;
    }

    /** Server-authority button press, cooldown, and native press animation. */
    public boolean activate(ServerPlayer player) {
        if (!canActivate(player) || !canProduce()
                || player != null && level.getGameTime() - lastAction < 4L) return false;
        lastAction = level.getGameTime();
        // The sequence rises once per accepted press, which lets viewers detect a new press even
        // within the pressed window.
        buttonSequence++;
        pressedUntil = level.getGameTime() + 8L;
        changed();
        if (player != null) NativeApplianceHooks.display(player, this);
        // The press, its animation and the revision bump are already committed whatever the
        // product hook returns.
        return NativeApplianceHooks.PRODUCT.activate(player, this);
    }

    public static boolean acceptedFrame(ItemStack stack) {
        // The kinds a scanner frame slot accepts.
        return stack.is(Items.FILLED_MAP) || stack.is(Items.WRITTEN_BOOK)
                || stack.is(Items.ENCHANTED_BOOK);
    }

    /** Insert/remove the optional scanner frame item. */
    public boolean interactFrame(ServerPlayer player, InteractionHand hand) {
        if (!scanner() || !usable(player)) return false;
        ItemStack carried = player.getItemInHand(hand);
        // Insertion takes exactly one item, and creative players keep theirs. Removal needs an
        // empty hand and drops the frame when the inventory is full.
        if (frame.isEmpty()) {
            if (carried.isEmpty() || !acceptedFrame(carried) || !bounded(carried)) return false;
            frame = carried.copyWithCount(1);
            if (!player.isCreative()) carried.shrink(1);
        } else {
            if (!carried.isEmpty()) return false;
            ItemStack returned = frame;
            frame = ItemStack.EMPTY;
            if (!player.getInventory().add(returned)) player.drop(returned, false);
        }
        changed();
        NativeApplianceHooks.display(player, this);
        return true;
    }

    private boolean bounded(ItemStack stack) {
        try {
            // The serialised stack may not exceed 1 << 20 = 1,048,576 bytes. Any serialisation
            // failure, including one caused by a null level, counts as too large.
            return stack.isEmpty() || stack.save(level.registryAccess()).sizeInBytes() <= 1 << 20;
        } catch (RuntimeException ignored) { return false; }
    }

    public void changed() { setChanged(); }

    @Override public void setChanged() {
        super.setChanged();
        // super.setChanged() always runs. The revision bump, block update and re-display happen
        // only for a mutable server entity.
        if (!mutable() || !(level instanceof ServerLevel server)) return;
        revision++;
        server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        for (ServerPlayer candidate : server.players()) {
            // The distance is compared squared, so a player within 96 blocks (9216 squared)
            // receives the display.
            if (candidate.distanceToSqr(worldPosition.getCenter()) <= 96.0 * 96.0) {
                NativeApplianceHooks.display(candidate, this);
            }
        }
    }

    /**
     * The scanner has 3 slots and the printer has 4.
     */
    @Override public int getContainerSize() { return outputSlot() + 1; }
    @Override public boolean isEmpty() {
        return chipStack().isEmpty() && ink.isEmpty() && paper.isEmpty()
                && frame.isEmpty() && output.isEmpty();
    }

    @Override public ItemStack getItem(int slot) {
        // Output, ink, paper and frame come back as the live fields, which removeItem relies on
        // when it splits them. The chip is a copy, and any slot with nothing assigned gives an
        // empty stack.
        if (slot == outputSlot()) return output;
        if (slot == 0) return chipStack();
        return scanner() ? (slot == 1 ? frame : ItemStack.EMPTY)
                : (slot == 1 ? ink : slot == 2 ? paper : ItemStack.EMPTY);
    }

    public boolean canPlaceItem(int index, ItemStack stack) {
        // The chip and output slots are never placeable here. A scanner's slot 1 takes frame
        // kinds, and a printer's slot 1 takes ink sacs and slot 2 paper.
        return index > 0 && index < outputSlot()
                && (scanner() ? acceptedFrame(stack) : index == 1
                ? stack.is(Items.INK_SAC) : stack.is(Items.PAPER));
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (!mutable() || slot < 0 || slot >= getContainerSize()) return;
        if (slot == 0) {
            // The current chip serves as the expected value, so a plain set always replaces
            // whatever is inserted.
            replaceChip(chipStack(), stack);
            return;
        }
        if (!stack.isEmpty() && (!canPlaceItem(slot, stack) || !bounded(stack))) return;
        // A non-empty output was already refused by canPlaceItem, so the output slot can only be
        // cleared through setItem.
        if (slot == outputSlot()) {
            if (stack.isEmpty()) {
                output = ItemStack.EMPTY;
                changed();
            }
            return;
        }
        ItemStack next = stack.isEmpty() ? ItemStack.EMPTY
                : stack.copyWithCount(Math.min(stack.getCount(), scanner() ? 1 : 64));
        if (scanner()) frame = next;
        else if (slot == 1) ink = next;
        else paper = next;
        changed();
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        if (!mutable() || slot < 0 || slot >= getContainerSize() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        // The chip slot ignores amount and works on the whole chip through replaceChip.
        if (slot == 0) {
            ItemStack removed = chipStack();
            if (!removed.isEmpty()) replaceChip(removed, ItemStack.EMPTY);
            return removed;
        }
        ItemStack stack = getItem(slot);
        // split mutates the live stored stack, and a slot emptied this way reads as empty
        // afterwards.
        ItemStack removed = stack.split(amount);
        if (!removed.isEmpty()) changed();
        return removed;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        // 64 is the largest count any slot can hold, so this takes a whole slot.
        return removeItem(slot, 64);
    }

    @Override public boolean stillValid(Player player) {
        // Server players get the full usable() check. Elsewhere, only local state and dialog
        // permission are consulted.
        return player instanceof ServerPlayer server ? usable(server)
                : !inert && !isRemoved() && level != null
                && NativeConfigurationAccess.canEditDialog(player, this);
    }

    /** Clearing only takes effect on the logical server. */
    @Override public void clearContent() {
        // The chip is cleared through the reader before the plain stacks are reset.
        if (!mutable()) return;
        ItemStack chip = chipStack();
        if (!chip.isEmpty()) replaceChip(chip, ItemStack.EMPTY);
        ink = paper = frame = output = ItemStack.EMPTY;
        changed();
    }

    /** Copies of the stored contents for destruction drops. */
    public List<ItemStack> ownedDrops() {
        // An inert appliance holds no loaded inventory, so it drops nothing.
        if (inert) return List.of();
        ArrayList<ItemStack> drops = new ArrayList<>();
        for (int index = 0; index < getContainerSize(); index++) {
            ItemStack stack = getItem(index);
            if (!stack.isEmpty()) drops.add(stack.copy());
        }
        return List.copyOf(drops);
    }

    private static void typed(CompoundTag tag, String key, int type) {
        // Absent keys pass. A present key of the wrong NBT type aborts the load.
        if (tag.contains(key) && !tag.contains(key, type)) {
            throw new IllegalArgumentException("Appliance field type: " + key);
        }
    }

    private static ItemStack publicFrame(ItemStack stack) {
        // Keeps only the item type, a count of 1 and any map id, and drops every other component.
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack safe = new ItemStack(stack.getItem(), 1);
        MapId mapId = stack.get(DataComponents.MAP_ID);
        if (mapId != null) safe.set(DataComponents.MAP_ID, mapId);
        return safe;
    }

    private void settings(CompoundTag tag) {
        tag.putInt("ApplianceActivation", activation);
        tag.putIntArray("ApplianceChannels", channels.toArray());
    }

    /**
     * In a projection, chipVisual() and chipMotion() return the loaded values, so re-emitting them
     * preserves them.
     */
    private void descriptors(CompoundTag tag) {
        tag.putInt("ApplianceRevision", revision);
        tag.putLong("ApplianceButtonSequence", buttonSequence);
        tag.putLong("AppliancePressedUntil", pressedUntil);
        NativeTokenReader.Visual visual = chipVisual();
        NativeTokenReader.Motion motion = chipMotion();
        tag.putInt("ApplianceChipCompany", visual.company());
        tag.putInt("ApplianceChipLogo", visual.logo());
        tag.putBoolean("ApplianceChipIcon", visual.icon());
        tag.putBoolean("ApplianceChipOccupied", visual.occupied());
        tag.putLong("ApplianceChipSequence", motion.sequence());
        tag.putInt("ApplianceChipAge", motion.age());
    }

    private static void readerSchema(CompoundTag tag) {
        // Absent keys read as 0 or false, so they pass. If AllowedTokens is present, it must equal
        // 0b1111111.
        if ((tag.contains("ChipSlot") && !tag.getBoolean("ChipSlot"))
                || (tag.contains("AnyToken") && !tag.getBoolean("AnyToken"))
                || (tag.contains("AllowedTokens")
                        && tag.getInt("AllowedTokens") != 0b1111111)
                || tag.getInt("TokenBehavior") != 0
                || tag.getLong("TokenPulseUntil") != 0
                || tag.getBoolean("TokenToggled")
                || tag.getBoolean("TokenToggleApplied")
                || tag.contains("TokenReturnToMost")
                || tag.contains("TokenReturnToLeast")
                || tag.contains("TokenReturnTo")) {
            throw new IllegalArgumentException("Appliance reader must remain passive");
        }
        // Flags must be bytes holding 0 or 1.
        for (String key : List.of("AnyToken", "ChipSlot", "TokenToggled",
                "TokenToggleApplied")) {
            typed(tag, key, Tag.TAG_BYTE);
            if (tag.contains(key) && (tag.getByte(key) < 0 || tag.getByte(key) > 1)) {
                throw new IllegalArgumentException("Appliance reader flag");
            }
        }
        for (String key : List.of("AllowedTokens", "TokenLogo", "TokenBehavior")) {
            typed(tag, key, Tag.TAG_INT);
        }
        // AllowedTokens must lie in 0..0b1111111, TokenLogo must be a valid company, and
        // TokenBehavior must lie in 0..3.
        if (tag.contains("AllowedTokens") && (tag.getInt("AllowedTokens") < 0
                || tag.getInt("AllowedTokens") > 0b1111111)
                || tag.contains("TokenLogo") && !CredentialCatalog.validCompany(
                tag.getInt("TokenLogo"))
                || tag.contains("TokenBehavior") && (tag.getInt("TokenBehavior") < 0
                || tag.getInt("TokenBehavior") > 3)) {
            throw new IllegalArgumentException("Appliance reader choice");
        }
        // Timeline values must be longs and not negative, and an absent key reads as 0.
        for (String key : List.of("TokenPulseUntil", "TokenInsertStarted",
                "TokenRejectedUntil", "TokenInsertionSequence")) {
            typed(tag, key, Tag.TAG_LONG);
            if (tag.getLong(key) < 0) throw new IllegalArgumentException("Appliance reader timeline");
        }
        for (String key : List.of("TokenReturnToMost", "TokenReturnToLeast")) {
            typed(tag, key, Tag.TAG_LONG);
        }
        if (tag.contains("TokenReturnToMost") != tag.contains("TokenReturnToLeast")
                || tag.contains("TokenReturnTo") && !tag.hasUUID("TokenReturnTo")) {
            throw new IllegalArgumentException("Appliance reader return UUID");
        }
    }

    private static ItemStack readItem(CompoundTag tag, String key, HolderLookup.Provider provider) {
        // An absent key means an empty slot. A present key must parse, hold a count from 1 to the
        // item's maximum, and stay within the byte bound.
        if (!tag.contains(key)) return ItemStack.EMPTY;
        if (!tag.contains(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Appliance item type");
        }
        ItemStack stack = ItemStack.parse(provider, tag.getCompound(key)).orElseThrow(
                () -> new IllegalArgumentException("Unresolved appliance item"));
        if (stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize()
                || stack.save(provider).sizeInBytes() > 1 << 20) {
            throw new IllegalArgumentException("Appliance item bound");
        }
        return stack;
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // Everything is parsed into locals first and committed only after all checks pass, so a
        // bad tag never leaves a half-loaded appliance.
        super.loadAdditional(tag, provider);
        try {
            // A fixed byte limit on the whole tag, checked before any other parsing.
            if (tag.sizeInBytes() > 3162112)
                throw new IllegalArgumentException("Appliance envelope");
            // The version may be absent or 1. Anything else aborts the load.
            if (tag.contains("ApplianceVersion")
                    && (!tag.contains("ApplianceVersion", Tag.TAG_INT)
                            || tag.getInt("ApplianceVersion") != 1))
                throw new IllegalArgumentException("Future appliance schema");
            for (String key : List.of("ApplianceRevision", "ApplianceChipCompany",
                    "ApplianceChipLogo", "ApplianceChipAge", "ApplianceActivation")) {
                typed(tag, key, Tag.TAG_INT);
            }
            for (String key : List.of("ApplianceButtonSequence", "AppliancePressedUntil",
                    "ApplianceChipSequence")) {
                typed(tag, key, Tag.TAG_LONG);
            }
            for (String key : List.of("AppliancePublic", "ApplianceChipIcon",
                    "ApplianceChipOccupied")) {
                typed(tag, key, Tag.TAG_BYTE);
                if (tag.contains(key) && (tag.getByte(key) < 0 || tag.getByte(key) > 1)) {
                    throw new IllegalArgumentException("Appliance boolean");
                }
            }
            typed(tag, "ApplianceReader", Tag.TAG_COMPOUND);
            typed(tag, "ApplianceChannels", Tag.TAG_INT_ARRAY);
            int nextActivation = tag.getInt("ApplianceActivation");
            int[] raw = tag.getIntArray("ApplianceChannels");
            // An absent activation reads as 0 and must still be valid, and the bank may hold at
            // most 64 channels.
            if (!ApplianceAutomation.valid(nextActivation) || raw.length > 64)
                throw new IllegalArgumentException("Appliance activation settings");
            ChannelList nextChannels = ChannelList.of(raw);
            if (tag.contains("ApplianceReader")) {
                CompoundTag insertedTag = tag.getCompound("ApplianceReader");
                readerSchema(insertedTag);
                // A stored chip must be a single stack that is an accepted credential.
                if (insertedTag.contains("InsertedToken")) {
                    typed(insertedTag, "InsertedToken", Tag.TAG_COMPOUND);
                    ItemStack token = NativeCredentialItems.readStack(
                            insertedTag.getCompound("InsertedToken"), provider);
                    if (token.isEmpty() || token.getCount() != 1
                            || !NativeCredentialItems.accepts(token, true)) {
                        throw new IllegalArgumentException("Appliance chip count/type");
                    }
                }
            }
            // An absent company reads as 0 and must still be a valid company. A present logo must
            // lie in -1..6.
            if (!CredentialCatalog.validCompany(tag.getInt("ApplianceChipCompany"))
                    || tag.contains("ApplianceChipLogo") && (tag.getInt("ApplianceChipLogo")
                            < -1 || tag.getInt("ApplianceChipLogo") >= 7)) {
                throw new IllegalArgumentException("Appliance chip appearance");
            }
            if (tag.getInt("ApplianceChipAge") < 0
                    || tag.getInt("ApplianceChipAge") > 20) {
                throw new IllegalArgumentException("Appliance chip age");
            }
            // A projection tag is refused on a server level. With no level yet, it passes, and
            // setLevel makes it inert later.
            if (tag.getBoolean("AppliancePublic") && level != null && !level.isClientSide) {
                throw new IllegalArgumentException("Public appliance projection cannot own inventory");
            }
            if (tag.getLong("ApplianceButtonSequence") < 0
                    || tag.getLong("AppliancePressedUntil") < 0
                    || tag.getLong("ApplianceChipSequence") < 0
                    || tag.getInt("ApplianceRevision") < 0) {
                throw new IllegalArgumentException("Appliance counter");
            }
            boolean nextPublic = tag.getBoolean("AppliancePublic");
            // A projection may carry a frame, checked further on, but never the reader, ink, paper
            // or output.
            if (nextPublic && (tag.contains("ApplianceReader")
                    || tag.contains("ApplianceInk") || tag.contains("AppliancePaper")
                    || tag.contains("ApplianceOutput"))) {
                throw new IllegalArgumentException("Private inventory in appliance projection");
            }
            NativeEmbeddedChipReader nextReader = newReader();
            // A missing reader key yields an empty compound, which gives a reader with no chip.
            nextReader.read(tag.getCompound("ApplianceReader"), provider);
            ItemStack nextInk = readItem(tag, "ApplianceInk", provider);
            ItemStack nextPaper = readItem(tag, "AppliancePaper", provider);
            ItemStack nextFrame = readItem(tag, "ApplianceFrame", provider);
            ItemStack nextOutput = readItem(tag, "ApplianceOutput", provider);
            // Output holds one item: a credential for a scanner, or a filled map or written book
            // for a printer.
            if (!nextOutput.isEmpty() && (nextOutput.getCount() != 1 || (scanner()
                    ? !NativeCredentialItems.accepts(nextOutput, true)
                    : !nextOutput.is(Items.FILLED_MAP)
                            && !nextOutput.is(Items.WRITTEN_BOOK)))) {
                throw new IllegalArgumentException("Appliance output kind");
            }
            // Ink and paper belong only to printers, and a frame only to scanners, as a single
            // accepted item.
            if ((!nextInk.isEmpty() && (!nextInk.is(Items.INK_SAC) || scanner()))
                    || (!nextPaper.isEmpty() && (!nextPaper.is(Items.PAPER) || scanner()))
                    || (!nextFrame.isEmpty() && (!scanner() || nextFrame.getCount() != 1
                            || !acceptedFrame(nextFrame)))) {
                throw new IllegalArgumentException("Appliance inventory kind");
            }
            Set<String> known = Set.of("ApplianceVersion", "AppliancePublic", "ApplianceReader",
                    "ApplianceInk", "AppliancePaper", "ApplianceFrame", "ApplianceOutput",
                    "ApplianceActivation", "ApplianceChannels", "ApplianceRevision",
                    "ApplianceButtonSequence", "AppliancePressedUntil",
                    "ApplianceChipCompany", "ApplianceChipLogo", "ApplianceChipIcon",
                    "ApplianceChipOccupied", "ApplianceChipSequence",
                    "ApplianceChipAge");
            // An Appliance-prefixed key not listed above aborts the load, so a tag from a
            // different schema becomes inert instead of having fields dropped.
            for (String key : tag.getAllKeys()) {
                if (key.startsWith("Appliance") && !known.contains(key)) {
                    throw new IllegalArgumentException("Future appliance field");
                }
            }
            if (nextPublic && !nextFrame.isEmpty()
                    && !ItemStack.matches(publicFrame(nextFrame), nextFrame)) {
                throw new IllegalArgumentException("Private frame components in appliance projection");
            }
            reader = nextReader;
            ink = nextInk;
            paper = nextPaper;
            frame = nextFrame;
            output = nextOutput;
            activation = nextActivation;
            channels = nextChannels;
            signalKnown = false;
            signalDirty = true;
            projectionOnly = nextPublic;
            publicOriginal = nextPublic ? tag.copy() : null;
            revision = tag.getInt("ApplianceRevision");
            buttonSequence = tag.getLong("ApplianceButtonSequence");
            pressedUntil = tag.getLong("AppliancePressedUntil");
            chipVisual = new NativeTokenReader.Visual(true,
                    tag.getInt("ApplianceChipCompany"),
                    tag.contains("ApplianceChipLogo")
                            ? tag.getInt("ApplianceChipLogo") : -1,
                    tag.getBoolean("ApplianceChipIcon"), 0,
                    tag.getBoolean("ApplianceChipOccupied"));
            chipMotion = new NativeTokenReader.Motion(
                    tag.getLong("ApplianceChipSequence"),
                    Math.clamp(tag.getInt("ApplianceChipAge"), 0, 20),
                    false, 0);
            // Standard block-entity keys and every Appliance key are removed, leaving only foreign
            // data for saveAdditional to merge back.
            retained = tag.copy();
            for (String key : List.of("id", "x", "y", "z", "components", "neoforge:attachments",
                    "NeoForgeData")) {
                retained.remove(key);
            }
            for (String key : List.copyOf(retained.getAllKeys())) {
                if (key.startsWith("Appliance")) retained.remove(key);
            }
            inert = false;
        } catch (RuntimeException ignored) {
            // On any failure, the whole tag is kept for verbatim saving, and the inventory is
            // emptied so nothing drops or can be edited.
            retained = tag.copy();
            inert = true;
            projectionOnly = false;
            publicOriginal = null;
            reader = newReader();
            ink = paper = frame = output = ItemStack.EMPTY;
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // An inert appliance writes back exactly what it loaded, without calling super.
        if (inert) {
            tag.merge(retained.copy());
            return;
        }
        super.saveAdditional(tag, provider);
        // retained is merged first so the Appliance keys written afterwards take precedence. Each
        // optional stack key is written only when its stack is non-empty.
        tag.merge(retained);
        tag.putInt("ApplianceVersion", 1);
        settings(tag);
        tag.remove("ApplianceOutput");
        if (!output.isEmpty()) tag.put("ApplianceOutput", output.save(provider));
        tag.put("ApplianceReader", reader.write(provider));
        tag.remove("ApplianceInk");
        tag.remove("AppliancePaper");
        tag.remove("ApplianceFrame");
        if (!ink.isEmpty()) tag.put("ApplianceInk", ink.save(provider));
        if (!paper.isEmpty()) tag.put("AppliancePaper", paper.save(provider));
        if (!frame.isEmpty()) tag.put("ApplianceFrame", frame.save(provider));
        tag.putInt("ApplianceRevision", revision);
        tag.putLong("ApplianceButtonSequence", buttonSequence);
        tag.putLong("AppliancePressedUntil", pressedUntil);
        descriptors(tag);
        // Overwrites the age that descriptors wrote with 20, the upper bound loadAdditional
        // accepts and the age of the default chipMotion.
        tag.putInt("ApplianceChipAge", 20);
    }

    /** Keep sensitive reader precision and UUIDs off public render-data packets. */
    public static CompoundTag appearance(CompoundTag full, HolderLookup.Provider provider) {
        // Copies only the listed descriptor and setting keys from a full saved tag. The frame is
        // re-parsed and reduced by publicFrame, and a frame that fails to parse is left out. The
        // reader, ink, paper and output are never copied.
        CompoundTag tag = new CompoundTag();
        tag.putInt("ApplianceVersion", 1);
        tag.putBoolean("AppliancePublic", true);
        for (String key : List.of("ApplianceRevision", "ApplianceButtonSequence",
                "AppliancePressedUntil", "ApplianceChipCompany", "ApplianceChipLogo",
                "ApplianceChipIcon", "ApplianceChipOccupied", "ApplianceChipSequence",
                "ApplianceChipAge", "ApplianceActivation", "ApplianceChannels")) {
            if (full.contains(key)) tag.put(key, full.get(key).copy());
        }
        if (full.contains("ApplianceFrame", Tag.TAG_COMPOUND)) {
            ItemStack stack = ItemStack.parseOptional(provider, full.getCompound("ApplianceFrame"));
            if (!stack.isEmpty()) {
                ItemStack safe = publicFrame(stack);
                tag.put("ApplianceFrame", safe.save(provider));
            }
        }
        return tag;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Version -1 fails the version check in loadAdditional, so the receiving copy also becomes
        // inert.
        if (inert) {
            tag.putInt("ApplianceVersion", -1);
            return tag;
        }
        tag.putInt("ApplianceVersion", 1);
        // Marked public so the receiver treats it as display-only. It carries descriptors,
        // settings and at most a stripped frame.
        tag.putBoolean("AppliancePublic", true);
        descriptors(tag);
        settings(tag);
        ItemStack publicFrame = publicFrame(frame);
        if (!publicFrame.isEmpty()) tag.put("ApplianceFrame", publicFrame.save(provider));
        return tag;
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients only ever receive the public
        // projection.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
