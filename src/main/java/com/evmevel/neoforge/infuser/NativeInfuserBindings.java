/*
 * Registers the infuser block, its block item, a core item, the block entity type and the menu
 * type on the mod bus, and keeps them in static fields. The item and block-entity steps read
 * BLOCK, so they rely on the block registry being handled first. open checks the target, opens the
 * menu on the server and sends the position that the client menu factory reads back. A per-side
 * item handler capability maps automation onto the entity's slots.
 */
package com.evmevel.neoforge.infuser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid="evmevel", bus=EventBusSubscriber.Bus.MOD)
public final class NativeInfuserBindings{

    private NativeInfuserBindings(){}

    /**
     * These stay null until RegisterEvent fills them.
     */
    public static NativeInfuserBlock BLOCK;
    public static Item CORE;
    public static BlockEntityType<NativeInfuserEntity> ENTITY;
    public static MenuType<NativeInfuserMenu> MENU;

    private static ResourceLocation id(String name){
        return ResourceLocation.fromNamespaceAndPath("evmevel", name);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event){
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new NativeInfuserBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).strength(3.5F)
                .requiresCorrectToolForDrops().sound(SoundType.METAL));
            helper.register(id("programmable_matter_infuser"), BLOCK);
        });
        event.register(Registries.ITEM, helper -> {
            helper.register(id("programmable_matter_infuser"), new BlockItem(BLOCK, new Item.Properties()));
            CORE = new Item(new Item.Properties());
            helper.register(id("infuser_core"), CORE);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            ENTITY = BlockEntityType.Builder.of(NativeInfuserEntity::new, BLOCK).build(null);
            helper.register(id("programmable_matter_infuser"), ENTITY);
        });
        event.register(Registries.MENU, helper -> {
            // Client-side factory: it reads the position that open writes into the buffer. MENU is
            // only read when a menu is built, which happens after it has been assigned.
            MENU = IMenuTypeExtension.create((id, inventory, extra) ->
                new NativeInfuserMenu(MENU, id, inventory, extra.readBlockPos()));
            helper.register(id("matter_infuser"), MENU);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event){
        // Only the tab whose id is evmevel:evmevel receives the two items.
        if(!event.getTabKey().location().equals(id("evmevel"))) return;
        event.accept(BLOCK);
        event.accept(CORE);
    }

    /**
     * Fails when the chunk is not loaded, when no infuser entity is at pos, or when canUse refuses
     * the player. The shift turns block x 37 into chunk 2 and x -1 into chunk -1. On the client it
     * returns true without opening anything, while the server also requires available().
     */
    public static boolean open(Player player, Level level, BlockPos pos){
        if(level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null ||
            !(level.getBlockEntity(pos) instanceof NativeInfuserEntity infuser) || !infuser.canUse(player))
            return false;
        if(player instanceof ServerPlayer server){
            if(!infuser.available()) return false;
            // The server menu is built from the entity itself, and the second lambda writes pos
            // for the client factory.
            server.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                    new NativeInfuserMenu(MENU, id, inventory, infuser), BLOCK.getName()),
                (RegistryFriendlyByteBuf buf) -> buf.writeBlockPos(pos));
        }
        return true;
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event){
        // A new Handler is made for each query, and side may be null.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY,
            (entity, side) -> new Handler(entity, side));
    }

    private static final class Handler implements IItemHandler{

        private final NativeInfuserEntity owner;
        private final Direction side;
        private final int[] slots;

        Handler(NativeInfuserEntity owner, Direction side){
            this.owner = owner;
            this.side = side;
            // Without a side all three slots are exposed; otherwise only the face's own slots.
            slots = side == null ? new int[]{0, 1, 2} : owner.getSlotsForFace(side);
        }

        /** Maps an exposed slot to the side's real menu index, or -1. */
        private int physical(int slot){
            // If a face exposes only {2}, slot 0 maps to 2 and slot 1 maps to -1.
            return slot >= 0 && slot < slots.length ? slots[slot] : -1;
        }

        @Override
        public int getSlots(){
            return slots.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot){
            int index = physical(slot);
            // Returns a copy, so callers cannot change the entity's stack, and returns nothing
            // while the entity is unavailable.
            return index < 0 || !owner.available() ? ItemStack.EMPTY : owner.getItem(index).copy();
        }

        @Override
        public int getSlotLimit(int slot){
            return physical(slot) < 0 ? 0 : 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack){
            int index = physical(slot);
            return index >= 0 && owner.canPlaceItemThroughFace(index, stack, side);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate){
            int index = physical(slot);
            // isItemValid rejects an index below 0, so index can be used past this check.
            if(!isItemValid(slot, stack)) return stack;
            ItemStack current = owner.getItem(index);
            if(!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;
            // Space is limited by 64 and by the stack's own maximum. Putting 20 items of a 16-max
            // item into a slot holding 10 gives a limit of 16, moves 6 and returns 14. A slot
            // already over the limit moves nothing.
            int limit = Math.min(64, stack.getMaxStackSize());
            int moved = Math.min(stack.getCount(), limit - current.getCount());
            if(moved <= 0) return stack;
            if(!simulate){
                // An empty slot takes a fresh copy through setItem. Otherwise the stack grows in
                // place, so setChanged has to mark the entity dirty by hand.
                if(current.isEmpty()) owner.setItem(index, stack.copyWithCount(moved));
                else{
                    current.grow(moved);
                    owner.setChanged();
                }
            }
            return stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int count, boolean simulate){
            int index = physical(slot);
            // The face rules decide extraction; bad indexes and non-positive counts return EMPTY.
            if(index < 0 || count <= 0 || !owner.canTakeItemThroughFace(index, owner.getItem(index), side))
                return ItemStack.EMPTY;
            ItemStack current = owner.getItem(index);
            // Simulation returns a copy of up to count items without touching the slot.
            if(simulate) return current.copyWithCount(Math.min(count, current.getCount()));
            return owner.removeItem(index, count);
        }
    }
}
