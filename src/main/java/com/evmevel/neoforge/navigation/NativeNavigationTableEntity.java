/*
 * Keeps the state of one cell of a multi-block navigation table. The layout cells (the reader that
 * owns the settings, the origin, and the cells that store the chip and the module) are stored as
 * offsets from this cell's own position and resolved on each use. Public mutators check mutable()
 * on both this cell and the target cell, write into the storing cell, then call changed() on both.
 * Texture, playback and receive channels live on the reader: configure forwards to it, and the
 * reader copies them onto every member through inheritSettings. Loading validates the tag first,
 * and any failure leaves the cell inert, holding the raw tag so that saving writes it back
 * unchanged.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationScreenPolicy;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.gear.NativeGearPayload;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.redstone.ChannelList;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One stable, fail-inert view of a navigation table cell. Chip and module inventories are independent endpoint components.
 */
public final class NativeNavigationTableEntity extends BlockEntity implements NativeChannelMember {
    /**
     * Casts the current block, so the block at this position must be a NativeNavigationTableBlock.
     */
    public NavigationLayout.Kind kind() { return ((NativeNavigationTableBlock) getBlockState().getBlock()).kind; }
    /**
     * Raw tag kept only after a failed load; saveAdditional merges a copy of it so unreadable data
     * survives the next save.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Stacks physically held by this cell; other cells reach them through their chipStorage and
     * moduleStorage offsets.
     */
    private ItemStack chip = ItemStack.EMPTY, module = ItemStack.EMPTY;
    /**
     * Set only on the client, from the NativeNavigationVisual key; such a copy resolves no
     * neighbours and reads its own stacks.
     */
    private boolean publicVisual;
    private boolean inert;
    private long visualPosition;
    /**
     * Offsets relative to worldPosition, not absolute positions; ZERO means this cell itself,
     * which is why ownsReader tests owner against ZERO.
     */
    private BlockPos owner = BlockPos.ZERO, origin = BlockPos.ZERO, chipStorage = BlockPos.ZERO, moduleStorage = BlockPos.ZERO;
    /**
     * Starts true, and loadAdditional also treats a missing NavigationFormed key as formed.
     */
    private boolean formed = true, bay;
    /** An operator selected this surface instead of the representative default. */
    private boolean explicit;
    /**
     * -5 is the default texture and the value selectedNavigation tests for.
     */
    private int width = 1, depth = 1, texture = -5;
    /**
     * sequence is bumped on every module insert, removal or ejection; levelSignal holds the last
     * value pushed by the redstone channel registry.
     */
    private int sequence, levelSignal;
    private NativeNavigationTableDisplay playback = NativeNavigationTableDisplay.DEFAULT;
    private boolean artworkPowered;
    private Direction display = Direction.NORTH, moduleFacing = Direction.NORTH;
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * Computed lazily by plane() and cleared whenever layout, invalid or a load changes the fields
     * it depends on.
     */
    private NavigationLayout.Screen cachedPlane;

    public NativeNavigationTableEntity(BlockPos p, BlockState s) {
        super(NativeNavigationTableBindings.ENTITY, p, s);
        // Initial display facing comes from the block state; layout and loadAdditional overwrite
        // it later.
        display = s.getValue(NativeNavigationTableBlock.FACING);
    }

    public boolean inert() { return inert; }
    public boolean publicVisual() { return publicVisual; }
    /**
     * The position is unpacked from the stored long only for a public visual; other cells report
     * their own position.
     */
    public BlockPos visualPosition() { return publicVisual ? BlockPos.of(visualPosition) : worldPosition; }
    /**
     * Every mutator checks this on both the acting cell and the storage cell. It requires the
     * server thread, a loaded chunk, this object still being the entity at its position, and no
     * gear, transfer or ramp hold on the position.
     */
    public boolean mutable() {
        return !inert && !publicVisual && !isRemoved() && level instanceof ServerLevel server && server.getServer().isSameThread()
                && level.hasChunkAt(worldPosition) && level.getBlockEntity(worldPosition) == this
                && !NativeGearHolds.reserved(level, worldPosition)
                && !NativeTransferHolds.reserved(level, worldPosition)
                && !NativeRampHeldOwners.blocked(level, worldPosition);
    }
    public boolean formed() { return !inert && formed; }
    /**
     * With all offsets reset to ZERO, an unformed cell counts as its own reader.
     */
    public boolean ownsReader() { return owner.equals(BlockPos.ZERO); }
    public boolean hasMount() { return !inert && formed && ownsReader(); }
    public boolean hasModuleBay() { return !inert && formed && bay; }
    /**
     * Returns null while inert, before the level is set, when the target chunk is unloaded, or
     * when the target is not a table cell. A public visual resolves only offset ZERO, to itself.
     */
    private NativeNavigationTableEntity at(BlockPos offset) {
        if (publicVisual) return offset.equals(BlockPos.ZERO) ? this : null;
        if (inert || level == null || !level.hasChunkAt(worldPosition.offset(offset))) return null;
        return level.getBlockEntity(worldPosition.offset(offset)) instanceof NativeNavigationTableEntity t ? t : null;
    }
    public NativeNavigationTableEntity reader() { return at(owner); }
    public NativeNavigationTableEntity moduleStorage() { return at(moduleStorage); }
    public ItemStack storedModule() { return module; }
    public ItemStack storedChip() { return chip; }
    /**
     * On a formed table the module usually lives in another cell, so this follows the
     * moduleStorage offset; an unresolved storage cell reads as empty.
     */
    public ItemStack moduleStack() { if (publicVisual) return module; NativeNavigationTableEntity t = moduleStorage(); return t == null ? ItemStack.EMPTY : t.module; }
    public ItemStack chipStack() { if (publicVisual) return chip; NativeNavigationTableEntity t = at(chipStorage); return t == null ? ItemStack.EMPTY : t.chip; }
    public boolean installModule(ItemStack s) {
        NativeNavigationTableEntity t = moduleStorage();
        // Refuses an occupied slot. Stores a single-count copy and never shrinks the caller's
        // stack, so removing the item from the player is left to the caller.
        if (!mutable() || !hasModuleBay() || t == null || !t.mutable() || !t.module.isEmpty() || !NativeNavigationTableHooks.TABLE.moduleItem(s)) return false;
        t.module = s.copyWithCount(1); t.sequence++; t.changed(); changed(); return true;
    }
    public ItemStack takeModule() {
        NativeNavigationTableEntity t = moduleStorage();
        if (!mutable() || !hasModuleBay() || t == null || !t.mutable()) return ItemStack.EMPTY;
        // Returns whatever was stored, possibly EMPTY, and still bumps the sequence and sends
        // updates.
        ItemStack r = t.module; t.module = ItemStack.EMPTY; t.sequence++; t.changed(); changed(); return r;
    }
    public boolean setChip(ItemStack s) {
        // An empty stack is accepted and clears the chip. A non-empty stack must have count 1 and
        // be a chip item, checked before any cell is resolved.
        if (!s.isEmpty() && (s.getCount() != 1 || !NativeNavigationTableHooks.TABLE.chipItem(s))) return false;
        NativeNavigationTableEntity t = at(chipStorage);
        if (!mutable() || t == null || !t.mutable()) return false;
        t.chip = s.copy(); t.changed(); changed(); return true;
    }
    /** The endpoint that rotates with the bay, independent from the assembly's reader facing. */
    public Direction moduleFacing() { return moduleFacing; }
    /**
     * Falls back to this cell's own counter when the storage cell cannot be resolved.
     */
    public int moduleSequence() { NativeNavigationTableEntity t = moduleStorage(); return t == null ? sequence : t.sequence; }
    /**
     * Reads the reader's field; an unresolved reader, or this cell being the reader, uses the
     * local copy.
     */
    public int texture() { NativeNavigationTableEntity t = reader(); return t == null || t == this ? texture : t.texture; }
    public boolean selectedNavigation() { return texture() == -5; }
    /**
     * Changes only the texture, passing the current playback and channels through configure so the
     * reader-forwarding and redstone re-registration apply.
     */
    public void setTexture(int value) { configure(value, playback(), rxChannels()); }
    public ChannelList rxChannels() { NativeNavigationTableEntity t = reader(); return t == null || t == this ? channels : t.channels; }
    public void setRxChannels(ChannelList value) { configure(texture(), playback(), value); }
    /** Speed, direct pause and shared macro channels have one owner per table assembly. */
    public NativeNavigationTableDisplay playback() { NativeNavigationTableEntity t = reader(); return t == null || t == this ? playback : t.playback; }
    /** True when the assembly's artwork should currently be visible. */
    public boolean artworkOn() {
        // Uses the reader's state when it resolves, otherwise this cell's, so a detached cell
        // still answers from its own fields.
        NativeNavigationTableEntity root = reader(); NativeNavigationTableEntity t = root == null ? this : root;
        return t.formed() && NavigationScreenPolicy.visible(t.playback.redstone(), false, t.artworkPowered, false);
    }
    void configure(int choice, NativeNavigationTableDisplay settings, ChannelList receiving) {
        if (!mutable()) return;
        // Forwarded calls run configure again on the reader, which repeats the mutable() check for
        // itself.
        NativeNavigationTableEntity t = reader(); if (t != null && t != this) { t.configure(choice, settings, receiving); return; }
        // Skips only when already explicit and identical; identical settings on a non-explicit
        // cell still mark it explicit and propagate.
        if (explicit && texture == choice && playback.equals(settings) && channels.equals(receiving)) return;
        boolean channelsChanged = !channels.equals(receiving);
        // Unregisters under the old channel list before it is replaced, and queues registration
        // after the change, so the registry never keeps stale channels.
        if (channelsChanged) NativeRedstoneChannels.unregister(this);
        texture = choice; playback = settings; channels = receiving; explicit = true;
        // Members hold copies of the reader's settings; each one also calls changed() so clients
        // and hooks see the new values.
        settingsMembers(member -> { member.inheritSettings(this); member.changed(); });
        updateArtworkPower(); changed();
        if (channelsChanged) NativeRedstoneChannels.queueRegistration(this);
    }
    /**
     * The explicit bonus outweighs any allowed area: an explicit 1x1 table scores 100001, while a
     * default 16x16 scores 256.
     */
    int settingsPriority() { return (explicit ? 100_000 : 0) + width * depth; }
    /**
     * Copies the explicit flag as well, so a member that later becomes a reader keeps the
     * operator's choice.
     */
    void inheritSettings(NativeNavigationTableEntity previous) {
        texture = previous.texture; channels = previous.channels; playback = previous.playback; explicit = previous.explicit;
    }
    void tickArtworkPower() {
        // Skips the work unless the cell is powered or could become powered, and sends a client
        // update only when updateArtworkPower reports a flip.
        if ((artworkPowered || texture >= 0 && playback.redstone()) && mutable() && updateArtworkPower())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    private boolean updateArtworkPower() {
        // Only a formed reader with a non-negative texture in redstone mode can be powered, so -5,
        // -2 and -1 never light the artwork. The signal comes from its channel level or from any
        // member cell.
        boolean powered = formed && ownsReader() && texture >= 0 && playback.redstone() && (levelSignal > 0 || memberPower());
        if (powered == artworkPowered) return false;
        artworkPowered = powered; return true;
    }
    private boolean memberPower() {
        BlockPos start = origin();
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            // Walks the footprint from the origin: x steps clockwise of the display facing and z
            // steps away from it. For a 2x2 table facing north that gives the origin, one east,
            // one south, and one south-east.
            BlockPos pos = start.relative(display.getClockWise(), x).relative(display.getOpposite(), z);
            // A neighbour counts only if its owner offset points back here, that is worldPosition
            // minus its position equals its owner offset.
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof NativeNavigationTableEntity member
                    && member.owner.equals(worldPosition.subtract(pos)) && NativeLoadedRedstonePower.level(level, pos) > 0) return true;
        }
        return false;
    }
    private void settingsMembers(java.util.function.Consumer<NativeNavigationTableEntity> consumer) {
        // Server only. Walks the same grid as memberPower but selects members whose reader()
        // resolves to this object.
        if (level == null || level.isClientSide) return;
        BlockPos origin = origin();
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            BlockPos pos = origin.relative(display.getClockWise(), x).relative(display.getOpposite(), z);
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof NativeNavigationTableEntity t
                    && t != this && t.reader() == this) consumer.accept(t);
        }
    }
    public int assemblyWidth() { return width; }
    public int assemblyDepth() { return depth; }
    public Direction displayFacing() { return display; }
    public BlockPos origin() { return worldPosition.offset(origin); }
    public int connections() { return getBlockState().getValue(NativeNavigationTableBlock.CONNECTIONS); }
    public NavigationLayout.Screen plane() {
        if (cachedPlane == null) cachedPlane = NavigationLayout.mapScreen(kind(), facing(display), cell(origin()), width, depth);
        return cachedPlane;
    }
    public com.evmevel.navigation.NavigationCanvas canvas() {
        com.evmevel.navigation.NavigationLayout.Screen p = plane();
        // Canvas size comes from the cached plane; the third flag reports whether the assembly's
        // chip slot is filled.
        return new com.evmevel.navigation.NavigationCanvas(p.widthBlocks, p.heightBlocks, !chipStack().isEmpty(), true);
    }
    static NavigationLayout.Cell cell(BlockPos p) { return new NavigationLayout.Cell(p.getX(), p.getY(), p.getZ()); }
    /**
     * Converts by constant name, so Enum.valueOf throws IllegalArgumentException for a direction
     * that Facing lacks.
     */
    static NavigationLayout.Facing facing(Direction d) { return NavigationLayout.Facing.valueOf(d.name()); }

    void layout(NavigationLayout.Layout layout, NavigationLayout.Tile t, BlockPos chipPos, BlockPos modulePos,
            BlockPos bayPos, Direction bayFace) {
        // Absolute layout cells are turned into offsets from this cell, keeping the stored values
        // valid when the whole assembly is rotated by rotateTag.
        formed = true; width = layout.width; depth = layout.depth; display = Direction.valueOf(layout.facing.name());
        owner = pos(layout.chipOwner).subtract(worldPosition); origin = pos(layout.originCell).subtract(worldPosition);
        chipStorage = chipPos.subtract(worldPosition); moduleStorage = modulePos.subtract(worldPosition);
        // Only the cell at bayPos gets a module bay; cachedPlane is cleared because width, depth,
        // facing and origin may have changed.
        bay = worldPosition.equals(bayPos); moduleFacing = bayFace; cachedPlane = null;
        BlockState s = getBlockState().setValue(NativeNavigationTableBlock.CONNECTIONS, t.connections);
        // The block is rewritten only when the connections value differs, but changed() runs
        // either way to send the new layout.
        if (s != getBlockState()) level.setBlock(worldPosition, s, Block.UPDATE_CLIENTS); changed();
    }
    void invalid(boolean complete) {
        // Resets the cell to an unformed 1x1 table whose offsets are all ZERO, making it its own
        // reader and storage.
        formed = false; bay = false; moduleStorage = chipStorage = origin = owner = BlockPos.ZERO; depth = width = 1; cachedPlane = null;
        // Only a complete invalidation drops the module; the chip stays stored in every case.
        if (complete) ejectModule();
        BlockState s = getBlockState().setValue(NativeNavigationTableBlock.CONNECTIONS, 0);
        if (s != getBlockState()) level.setBlock(worldPosition, s, Block.UPDATE_CLIENTS); changed();
    }
    static BlockPos pos(NavigationLayout.Cell c) { return new BlockPos(c.x, c.y, c.z); }

    void ejectModule() {
        // Nothing drops while inert, during a stationary placement mutation, or while gear
        // publication is admitted at this position. The module drops at the block centre, 0.3 up.
        if (!inert && !NativeStationaryPlacement.mutating(level, worldPosition) && !NativeGearHolds.publicationAdmitted(level, worldPosition) && !module.isEmpty()) {
            Containers.dropItemStack(level, worldPosition.getX() + .5, worldPosition.getY() + .3, worldPosition.getZ() + .5, module);
            module = ItemStack.EMPTY; sequence++; changed();
        }
    }
    void ejectChip() {
        if (!inert && !NativeStationaryPlacement.mutating(level, worldPosition) && !NativeGearHolds.publicationAdmitted(level, worldPosition) && !chip.isEmpty()) {
            // The chip drops 0.6 up, above where the module would land.
            Containers.dropItemStack(level, worldPosition.getX() + .5, worldPosition.getY() + .6, worldPosition.getZ() + .5, chip);
            chip = ItemStack.EMPTY; changed();
        }
    }

    public void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Every change resends the full update tag to clients and then notifies the table
            // hooks.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            NativeNavigationTableHooks.TABLE.changed(this);
        }
    }

    /**
     * Inert cells are neither queued for assembly nor registered on redstone channels.
     */
    @Override public void onLoad() { super.onLoad(); if (!inert && level != null && !level.isClientSide) { NativeNavigationTableAssemblies.queue(this); NativeRedstoneChannels.queueRegistration(this); } }
    /**
     * Unregisters before super so the registry drops the cell before it is marked removed;
     * onChunkUnloaded follows the same order.
     */
    @Override public void setRemoved() { if (level != null && !level.isClientSide) NativeRedstoneChannels.unregister(this); super.setRemoved(); }
    @Override public void onChunkUnloaded() { if (level != null && !level.isClientSide) NativeRedstoneChannels.unregister(this); super.onChunkUnloaded(); }
    @Override public BlockEntity channelBlockEntity() { return this; }
    /**
     * Only the reader reports channels; members report EMPTY, so an assembly is registered once.
     */
    @Override public ChannelList getRedstoneChannels() { return !inert && ownsReader() ? channels : ChannelList.EMPTY; }
    @Override public void setChannelLevel(int v) { levelSignal = v; }
    // Only the server-local chunk format owns inventories. Players receive explicit public facades.

    @Override protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        // An inert cell writes back the tag it failed to load and skips the base fields and its
        // own fields.
        if (inert) { tag.merge(retained.copy()); return; }
        super.saveAdditional(tag, registries); writeFields(tag, registries, true);
    }
    /**
     * privateInventory is true for chunk saves; the client update tag passes false, which swaps
     * the real stacks for summaries.
     */
    private void writeFields(CompoundTag tag, HolderLookup.Provider registries, boolean privateInventory) {
        if (!chip.isEmpty()) tag.put("NavigationChip", (privateInventory ? chip : NativeNavigationChip.summary(chip)).save(registries));
        if (!module.isEmpty()) tag.put("NavigationModule", (privateInventory ? module : NativeNavigationTableHooks.TABLE.moduleSummary(module)).save(registries));
        tag.putLong("NavigationOwner", owner.asLong()); tag.putLong("NavigationOrigin", origin.asLong());
        tag.putLong("NavigationChipStorage", chipStorage.asLong()); tag.putLong("NavigationModuleStorage", moduleStorage.asLong());
        tag.putBoolean("NavigationFormed", formed); if (explicit) tag.putBoolean("NavigationExplicit", true);
        tag.putBoolean("NavigationBay", bay); tag.putInt("NavigationWidth", width); tag.putInt("NavigationDepth", depth);
        tag.putInt("NavigationFacing", display.get3DDataValue()); tag.putInt("NavigationModuleFacing", moduleFacing.get3DDataValue());
        tag.putInt("NavigationSequence", sequence); tag.putInt("NavigationTexture", texture); tag.putIntArray("NavigationChannels", channels.toArray());
        playback.write(tag);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // client decides below whether visual-only keys are honoured; on the server they are
        // ignored.
        super.loadAdditional(tag, registries); boolean client = level != null && level.isClientSide;
        try {
            // Validation runs before any field is assigned, and the catch covers every
            // RuntimeException thrown in this block, including one from
            // NativeNavigationTableDisplay.read.
            validate(tag, registries);
            playback = NativeNavigationTableDisplay.read(tag);
            // Visual and powered flags are accepted only on the client; artworkPowered is ignored
            // for public visuals.
            publicVisual = client && tag.getBoolean("NativeNavigationVisual");
            artworkPowered = client && !publicVisual && tag.getBoolean("NativeNavigationArtworkPowered");
            visualPosition = tag.getLong("NativeNavigationVisualPos");
            inert = false; explicit = tag.getBoolean("NavigationExplicit"); retained = new CompoundTag();
            chip = ItemStack.parseOptional(registries, tag.getCompound("NavigationChip"));
            module = ItemStack.parseOptional(registries, tag.getCompound("NavigationModule"));
            owner = BlockPos.of(tag.getLong("NavigationOwner")); origin = BlockPos.of(tag.getLong("NavigationOrigin"));
            chipStorage = BlockPos.of(tag.getLong("NavigationChipStorage")); moduleStorage = BlockPos.of(tag.getLong("NavigationModuleStorage"));
            formed = !tag.contains("NavigationFormed") || tag.getBoolean("NavigationFormed"); bay = tag.getBoolean("NavigationBay");
            // Clamping covers missing keys: an absent width reads 0 and becomes 1. validate
            // already rejects values out of range when present.
            width = Math.clamp(tag.getInt("NavigationWidth"), 1, 256); depth = Math.clamp(tag.getInt("NavigationDepth"), 1, 256);
            // A missing facing reads 0, which is DOWN, so horizontal falls back to NORTH.
            display = horizontal(tag.getInt("NavigationFacing")); moduleFacing = horizontal(tag.getInt("NavigationModuleFacing"));
            sequence = tag.getInt("NavigationSequence");
            // A missing texture key restores the -5 default rather than reading 0.
            texture = tag.contains("NavigationTexture") ? tag.getInt("NavigationTexture") : -5;
            channels = ChannelList.of(tag.getIntArray("NavigationChannels")); cachedPlane = null;
        } catch (RuntimeException failure) {
            inert = true; publicVisual = false; artworkPowered = false; playback = NativeNavigationTableDisplay.DEFAULT;
            // Keeps a copy of the rejected tag for saving and drops the stacks from memory without
            // ejecting them.
            retained = tag.copy(); chip = module = ItemStack.EMPTY; bay = false; formed = false;
            channels = ChannelList.EMPTY; cachedPlane = null;
        }
    }
    private static void validate(CompoundTag tag, HolderLookup.Provider registries) {
        // A client receiving the inert projection from getUpdateTag fails here on purpose and
        // becomes inert too.
        if (tag.getBoolean("NativeNavigationInert")) throw new IllegalArgumentException("Inert projection");
        for (String key : List.of("NavigationChip", "NavigationModule")) if (tag.contains(key)) {
            if (!tag.contains(key, net.minecraft.nbt.Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Table inventory envelope");
            // Stacks must parse to a registered item with count 1 and the right kind for their
            // slot.
            ItemStack s = ItemStack.parse(registries, tag.getCompound(key)).orElseThrow(() -> new IllegalArgumentException("Unresolved table inventory"));
            if (s.getCount() != 1 || (key.equals("NavigationModule") && !NativeNavigationTableHooks.TABLE.moduleItem(s)) || (key.equals("NavigationChip") && !NativeNavigationTableHooks.TABLE.chipItem(s))) throw new IllegalArgumentException("Unsupported table inventory");
        }
        for (String key : List.of("NavigationOwner", "NavigationOrigin", "NavigationChipStorage", "NavigationModuleStorage")) if (tag.contains(key)) {
            if (!tag.contains(key, net.minecraft.nbt.Tag.TAG_LONG))
                throw new IllegalArgumentException("Table owner offset type");
            BlockPos p = BlockPos.of(tag.getLong(key));
            // Each offset axis is bounded to 256 in either direction; the long cast keeps Math.abs
            // from overflowing.
            if (Math.abs((long) p.getX()) > 256L || Math.abs((long) p.getY()) > 256L || Math.abs((long) p.getZ()) > 256L)
                throw new IllegalArgumentException("Table owner offset bound");
        }
        for (String key : List.of("NavigationWidth", "NavigationDepth")) if (tag.contains(key) && (!tag.contains(key, net.minecraft.nbt.Tag.TAG_INT) || tag.getInt(key) < 1 || tag.getInt(key) > 256)) throw new IllegalArgumentException("Table layout bound");
        // The long product avoids int overflow: 16x16 passes, while 16x17 is 272 and is rejected.
        if (tag.contains("NavigationWidth") && tag.contains("NavigationDepth") && (long) tag.getInt("NavigationWidth") * tag.getInt("NavigationDepth") > 256) throw new IllegalArgumentException("Table area bound");
        // Accepts only 3D data values 2 to 5, which are the four horizontal directions.
        for (String key : List.of("NavigationFacing", "NavigationModuleFacing")) if (tag.contains(key) && (!tag.contains(key, net.minecraft.nbt.Tag.TAG_INT) || tag.getInt(key) < 2 || tag.getInt(key) > 5)) throw new IllegalArgumentException("Table facing");
        // Booleans must be stored as bytes holding 0 or 1.
        for (String key : List.of("NavigationFormed", "NavigationBay", "NavigationExplicit")) if (tag.contains(key) && (!tag.contains(key, net.minecraft.nbt.Tag.TAG_BYTE) || tag.getByte(key) < 0 || tag.getByte(key) > 1)) throw new IllegalArgumentException("Table boolean");
        if (tag.contains("NavigationSequence") && (!tag.contains("NavigationSequence", net.minecraft.nbt.Tag.TAG_INT) || tag.getInt("NavigationSequence") < 0)) throw new IllegalArgumentException("Table sequence");
        if (tag.contains("NavigationChannels")) {
            if (!tag.contains("NavigationChannels", net.minecraft.nbt.Tag.TAG_INT_ARRAY))
                throw new IllegalArgumentException("Table channels type");
            int[] values = tag.getIntArray("NavigationChannels");
            if (values.length > 64) throw new IllegalArgumentException("Table channel bound");
            for (int channel : values) if (channel < 0) throw new IllegalArgumentException("Table channel");
        }
        if (tag.contains("NavigationTexture")) {
            int t = tag.getInt("NavigationTexture");
            // The texture must be an int tag holding -5, -2, -1 or a choice accepted by
            // ModernFinishCatalog.
            if (!tag.contains("NavigationTexture", net.minecraft.nbt.Tag.TAG_INT) || t != -5
                    && t != -2 && t != -1
                    && !ModernFinishCatalog.validChoice(t)) throw new IllegalArgumentException("Table artwork");
        }
        // Any other key starting with Navigation rejects the tag. Client-only keys begin with
        // NativeNavigation, so they never match this prefix.
        for (String key : tag.getAllKeys()) if (key.startsWith("Navigation") && !Set.of(
                "NavigationChip", "NavigationModule", "NavigationOwner", "NavigationOrigin", "NavigationChipStorage",
                "NavigationModuleStorage", "NavigationFormed", "NavigationBay", "NavigationWidth", "NavigationDepth",
                "NavigationFacing", "NavigationModuleFacing", "NavigationSequence", "NavigationTexture",
                "NavigationChannels", "NavigationExplicit", "NavigationAnimated", "NavigationSpeed",
                "NavigationRedstone").contains(key)) throw new IllegalArgumentException("Future table ownership field");
    }

    /** Rotates the behavior-owned endpoint relationships with a gear payload. */
    public static void rotateTag(CompoundTag tag, NativeGearPayload.Transform transform) {
        // Each offset is rotated as a vector and rounded back to whole block coordinates.
        for (String key : List.of("NavigationOwner", "NavigationOrigin", "NavigationChipStorage", "NavigationModuleStorage")) if (tag.contains(key)) {
            BlockPos p = BlockPos.of(tag.getLong(key));
            net.minecraft.world.phys.Vec3 v = transform.vector(p.getX(), p.getY(), p.getZ());
            tag.putLong(key, new BlockPos((int) Math.round(v.x), (int) Math.round(v.y), (int) Math.round(v.z)).asLong());
        }
        for (String key : List.of("NavigationFacing", "NavigationModuleFacing")) if (tag.contains(key)) {
            Direction d = Direction.from3DDataValue(tag.getInt(key));
            net.minecraft.world.phys.Vec3 v = transform.vector(d.getStepX(), d.getStepY(), d.getStepZ());
            // A facing mapped to vertical throws, so the caller's transform fails instead of
            // storing a non-horizontal endpoint.
            Direction mapped = Direction.getNearest(v.x, v.y, v.z);
            if (!mapped.getAxis().isHorizontal()) throw new IllegalArgumentException("Table endpoint needs a horizontal surface");
            tag.putInt(key, mapped.get3DDataValue());
        }
    }

    /**
     * Any non-horizontal id, including a missing key read as 0, becomes NORTH.
     */
    private static Direction horizontal(int id) { Direction d = Direction.from3DDataValue(id); return d.getAxis().isHorizontal() ? d : Direction.NORTH; }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider r) {
        // An inert cell exposes only the marker, so clients learn nothing of the retained tag.
        if (inert) { CompoundTag projection = new CompoundTag(); projection.putBoolean("NativeNavigationInert", true); return projection; }
        CompoundTag t = new CompoundTag(); writeFields(t, r, false);
        if (artworkPowered) t.putBoolean("NativeNavigationArtworkPowered", true);
        return t;
    }
    /**
     * The packet is built from getUpdateTag, so clients get the public summaries and never the
     * private inventory.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
