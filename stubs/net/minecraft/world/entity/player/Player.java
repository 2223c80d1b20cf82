// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private float exhaustion;
    /** Extra data the last openMenu call wrote for the client side's menu, or null. */
    public Consumer<RegistryFriendlyByteBuf> lastMenuData;
    /** The title the last opened menu's provider gave, which the open-screen packet carries to the client. */
    public Component lastMenuTitle;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        blocksBuilding = true;
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) uuid = profile.getId();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0);
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    @Override public Component getName() { return Component.literal(gameProfile == null ? "Player" : gameProfile.getName()); }
    /**
     * Follows the instabuild ability here, and isSpectator is always false; in Minecraft both
     * report the player's game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean isSpectator() { return false; }
    public boolean mayBuild() { return abilities.mayBuild; }
    /** Spectators may touch no block; adventure players only where they may build. */
    public boolean blockActionRestricted(net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.level.GameType mode) {
        if (!mode.isBlockPlacingRestricted()) return false;
        // An adventure player who may not build is refused outright here, while Minecraft still
        // allows blocks that the held item's can-break rule names.
        return mode == net.minecraft.world.level.GameType.SPECTATOR || !mayBuild();
    }
    /**
     * Ignores the stack and side here, while Minecraft lets an adventure player place where the
     * item's can-place-on rule allows.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction side, ItemStack stack) { return abilities.mayBuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Fixed at the attributes' defaults here, while Minecraft reads the player's interaction-range
     * attributes.
     */
    public double blockInteractionRange() { return 4.5; }
    public double entityInteractionRange() { return 3.0; }
    public boolean canInteractWithBlock(BlockPos pos, double extra) { double r = blockInteractionRange() + extra; return new AABB(pos).distanceToSqr(getEyePosition()) < r * r; }
    public boolean canInteractWithEntity(Entity e, double extra) { double r = entityInteractionRange() + extra; return e.getBoundingBox().distanceToSqr(getEyePosition()) < r * r; }
    public boolean canInteractWithEntity(AABB box, double extra) { double r = entityInteractionRange() + extra; return box.distanceToSqr(getEyePosition()) < r * r; }
    public boolean hasCorrectToolForDrops(BlockState state) { return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state); }
    /**
     * Only the tool's speed counts here, with no efficiency, haste, water or airborne adjustments
     * as in Minecraft.
     */
    public float getDestroySpeed(BlockState state) { return inventory.getSelected().getDestroySpeed(state); }
    public void causeFoodExhaustion(float amount) { if (!abilities.invulnerable) exhaustion += amount; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, false); }
    /**
     * throwRandomly and traceItem are ignored here, while Minecraft sends a randomly thrown stack
     * off in a random direction.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean traceItem) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    /** The messages shown to this player, in order, each with whether it went to the action bar. */
    public final java.util.List<java.util.Map.Entry<Component, Boolean>> clientMessages = new java.util.ArrayList<>();
    public void displayClientMessage(Component message, boolean actionBar) { clientMessages.add(java.util.Map.entry(message, actionBar)); }

    /** Opens the provider's menu as this player's container menu; the id is returned. */
    public OptionalInt openMenu(MenuProvider provider) {
        // Opens on either side here and sends no screen packet. In Minecraft only the server
        // player opens menus, and the base player returns empty.
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        lastMenuTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        lastMenuData = extraData;
        return openMenu(provider);
    }
    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    public void closeContainer() { doCloseContainer(); }
    protected void doCloseContainer() {
        containerMenu.removed(this);
        inventoryMenu.transferState(containerMenu);
        containerMenu = inventoryMenu;
    }
    public boolean hasContainerOpen() { return containerMenu != inventoryMenu; }

    /** A sneaking rider gets off (on the server), unless the dismount is refused. */
    @Override public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        } else super.rideTick();
    }
    @Override public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide && containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }
}
