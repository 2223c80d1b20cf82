// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Data kept at one position; saves and loads through saveAdditional/loadAdditional. */
public abstract class BlockEntity extends net.neoforged.neoforge.attachment.AttachmentHolder {
    public interface DataComponentInput {
        <T> T get(DataComponentType<T> type);
        default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { @SuppressWarnings("unchecked") T v = get((DataComponentType<T>) type); return v != null ? v : fallback; }
    }

    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private CompoundTag persistentData;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.worldPosition = pos.immutable(); this.blockState = state; }

    public BlockEntityType<?> getType() { return type; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    public void setChanged() {
        if (level == null) return;
        level.getChunkAt(worldPosition).setUnsaved(true);
        if (!blockState.isAir()) level.updateNeighbourForOutputSignal(worldPosition, blockState.getBlock());
    }
    public boolean triggerEvent(int id, int value) { return false; }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public boolean onlyOpCanSetNbt() { return false; }

    // NeoForge hooks.
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public net.neoforged.neoforge.client.model.data.ModelData getModelData() { return net.neoforged.neoforge.client.model.data.ModelData.EMPTY; }
    /**
     * Does nothing here; NeoForge asks the client level's model data manager to refresh this
     * entity.
     */
    public void requestModelDataUpdate() {}
    public void invalidateCapabilities() { if (level != null) level.invalidateCapabilities(worldPosition); }

    // Saving.
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // Reads no saved components entry here; vanilla also loads the data components written
        // beside the block entity's own data.
        loadCustomOnly(tag, registries);
    }
    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData");
        loadAdditional(tag, registries);
    }
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Writes no components entry here, unlike vanilla, so stored data components do not
        // survive a save.
        saveAdditional(tag, registries);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    public final CompoundTag saveWithId(HolderLookup.Provider registries) { CompoundTag tag = saveWithoutMetadata(registries); saveId(tag); return tag; }
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveMetadata(tag);
        return tag;
    }
    private void saveId(CompoundTag tag) {
        ResourceLocation key = BlockEntityType.getKey(type);
        if (key == null) throw new IllegalStateException(getClass() + " is missing a mapping");
        tag.putString("id", key.toString());
    }
    private void saveMetadata(CompoundTag tag) {
        saveId(tag);
        tag.putInt("x", worldPosition.getX()); tag.putInt("y", worldPosition.getY()); tag.putInt("z", worldPosition.getZ());
    }
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null || !type.isValid(state)) return null;
        // Exceptions from create or load propagate here; vanilla catches them, logs and returns
        // null.
        BlockEntity be = type.create(pos, state);
        if (be != null) be.loadWithComponents(tag, registries);
        return be;
    }
    public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = saveCustomOnly(registries);
        saveId(tag);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        stack.applyComponents(collectComponents());
    }

    // Client sync.
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return null; }
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null && !tag.isEmpty()) loadWithComponents(tag, registries);
    }

    // Components carried between the block entity and its item.
    protected void applyImplicitComponents(DataComponentInput input) {}
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {}
    public void removeComponentsFromTag(CompoundTag tag) {}
    public final void applyComponentsFromItemStack(ItemStack stack) { applyComponents(stack.getComponents()); }
    public final void applyComponents(DataComponentMap map) {
        // Stores the whole map here; vanilla keeps only the components applyImplicitComponents did
        // not read.
        components = map;
        applyImplicitComponents(new DataComponentInput() {
            @Override public <T> T get(DataComponentType<T> t) { return map.get(t); }
        });
    }
    /** The components this block entity gives its item: what collectImplicitComponents adds. */
    public final DataComponentMap collectComponents() {
        // Starts empty here; vanilla first adds the stored components, then the implicit ones.
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }
    public DataComponentMap components() { return components; }
    public void setComponents(DataComponentMap map) { components = map; }
    public boolean hasAttachments() { return !attachments().isEmpty(); }
    @Override public String toString() { return getClass().getSimpleName() + "@" + worldPosition; }
}
