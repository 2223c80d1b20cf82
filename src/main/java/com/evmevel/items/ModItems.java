/*
 * Creates the mod's items and hands them to Forge's item registry. create() makes sure the blocks
 * exist, then walks ModBlocks.BLOCKS and asks blockItem for the placing item of each block. It
 * then appends the standalone items and stores most of them in the public static fields. Every
 * item passes through add, which collects it in ITEMS, and registerItems registers ITEMS in that
 * order. create() does nothing once ITEMS holds anything, so calling it again cannot create or
 * register duplicates.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockCockpit;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.blocks.ItemProgrammableSlab;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.ItemArm;
import com.evmevel.gear.ItemLargeGear;
import com.evmevel.gear.LargeGearBlock;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.programmer.ProgrammerBlock;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * The mod's items: one block item per block of ModBlocks.BLOCKS (in that order), then the plain
 * items. They are made when the item registry event fires, which comes after the block event.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public class ModItems {
    /** Every item of the mod, block items first. */
    public static final List<Item> ITEMS = new ArrayList<>();

    /**
     * These stay null until create() has run, so they may only be read after item registration.
     */
    public static Item DATA_CHIP;
    public static Item ACCESS_CARD;
    public static Item CONFIGURIZER;
    public static Item DUPLIFIER;
    public static Item ALIGNIFIER;
    public static Item REDSTONE_TRANSMITTER;
    public static Item BATTERY_MODULE;
    public static Item BLANK_MODULE;
    public static Item AUTOPILOT_MODULE;
    public static Item SPEED_MODULE;
    public static Item NAVIGATION_DATA_MODULE;
    public static Item PROGRAMMABLE_MATTER_INGOT;
    public static Item PROGRAMMABLE_PLATE;
    public static Item INFUSER_CORE;
    public static Item PROGRAMMABLE_HELMET;
    public static Item PROGRAMMABLE_CHESTPLATE;
    public static Item PROGRAMMABLE_LEGGINGS;
    public static Item PROGRAMMABLE_BOOTS;

    /**
     * Rejects an unnamed item before it reaches ITEMS, so the registry never receives one. It
     * returns the argument with its own type, so a caller can assign it straight to a field.
     */
    private static <T extends Item> T add(T item) {
        if (item.getRegistryName() == null) throw new IllegalStateException("Item without registry name: " + item);
        ITEMS.add(item);
        return item;
    }

    /** A plain item with the mod's tab; the translation key is "evmevel." + name. */
    private static Item simple(String name, int stackSize) {
        Item item = new Item();
        item.setRegistryName(EvmeVel.MODID, name);
        item.func_77655_b(EvmeVel.MODID + "." + name);
        // The stack size is the caller's: 64 for most materials, and 1 for the navigation data
        // module.
        item.func_77625_d(stackSize);
        item.func_77637_a(EvmeVel.VANDOR_LABS_TAB);
        return item;
    }

    /**
     * A name is only assigned when the item's constructor left it unset, so an item that names
     * itself keeps its own name.
     */
    private static Item named(Item item, String name) {
        if (item.getRegistryName() == null) item.setRegistryName(EvmeVel.MODID, name);
        return item;
    }

    /** The item that places this block, or null for blocks that have none. */
    private static ItemBlock blockItem(Block block) {
        ItemBlock item;
        // The tests run in order and the first match picks the item class. Any block that matches
        // none of them gets an ItemCatalogBlock.
        if (block instanceof TrackBlock) {
            // Every track block drops and picks the compact track's item.
            if (block != TrackRegistry.COMPACT) return null;
            // Only the compact track gets an item here. Every other track block returns null above
            // and so has no item of its own.
            item = new ItemArm(block);
        } else if (block instanceof LargeGearBlock) item = new ItemLargeGear((LargeGearBlock) block);
        else if (block instanceof GearBlock) item = new ItemArm(block);
        else if (block instanceof BlockCanopy) item = new BlockCanopy.CanopyItem((BlockCanopy) block);
        else if (block instanceof BlockCockpit) item = new ItemCockpit(block);
        else if (block instanceof BlockProgrammableStairs) item = new ItemProgrammableStairs((BlockProgrammableStairs) block);
        else if (block == ModBlocks.PROGRAMMABLE_SLAB) item = new ItemProgrammableSlab(block);
        else if (block instanceof SegmentedDoorBlock) item = new SegmentedDoorItem((SegmentedDoorBlock) block);
        else if (block instanceof BlockLargeProgrammableDoor) item = new ItemLargeProgrammableDoor((BlockLargeProgrammableDoor) block);
        else if (block instanceof ProgrammerBlock) item = new ProgrammerBlock.BlockItem(block);
        else item = new ItemCatalogBlock(block);
        // Falls back to the block's registry name, so the item shares the block's id unless its
        // class chose a different one.
        if (item.getRegistryName() == null) item.setRegistryName(block.getRegistryName());
        return item;
    }

    /** Makes every item once; the blocks must exist already. */
    public static void create() {
        // This guard makes create() idempotent; a second call, such as a later registry event,
        // returns at once.
        if (!ITEMS.isEmpty()) return;
        // Blocks are created first so that BLOCKS is filled before it is walked.
        ModBlocks.create();
        for (Block block : ModBlocks.BLOCKS) {
            ItemBlock item = blockItem(block);
            // Null results, such as the non-compact tracks, are skipped, so ITEMS never holds
            // null.
            if (item != null) add(item);
        }
        // Items passed to add without simple or named must set their registry name in their own
        // constructor; otherwise add throws IllegalStateException.
        DATA_CHIP = add(new ItemDesignToken("data_chip"));
        ACCESS_CARD = add(new ItemDesignToken("access_card"));
        CONFIGURIZER = add(named(new ItemConfigurizer(), "configurizer"));
        DUPLIFIER = add(named(new ItemDuplifier(), "duplifier"));
        ALIGNIFIER = add(new ItemAlignifier());
        REDSTONE_TRANSMITTER = add(new ItemRedstoneTransmitter());
        BATTERY_MODULE = add(new ItemBatteryModule());
        BLANK_MODULE = add(simple("blank_module", 64));
        AUTOPILOT_MODULE = add(simple("autopilot_module", 64));
        SPEED_MODULE = add(simple("speed_autopilot_module", 64));
        NAVIGATION_DATA_MODULE = add(simple("navigation_data_module", 1));
        PROGRAMMABLE_MATTER_INGOT = add(simple("programmable_matter_ingot", 64));
        PROGRAMMABLE_PLATE = add(simple("programmable_plate", 64));
        // This ingot gets no field, so other code can only reach it through ITEMS or the registry.
        add(simple("industrial_alloy_ingot", 64));
        INFUSER_CORE = add(simple("infuser_core", 64));
        PROGRAMMABLE_HELMET = add(named(new ItemProgrammableArmor(EntityEquipmentSlot.HEAD), "programmable_helmet"));
        PROGRAMMABLE_CHESTPLATE = add(named(new ItemProgrammableArmor(EntityEquipmentSlot.CHEST), "programmable_chestplate"));
        PROGRAMMABLE_LEGGINGS = add(named(new ItemProgrammableArmor(EntityEquipmentSlot.LEGS), "programmable_leggings"));
        PROGRAMMABLE_BOOTS = add(named(new ItemProgrammableArmor(EntityEquipmentSlot.FEET), "programmable_boots"));
    }

    @SubscribeEvent
    public static void registerItems(RegistryEvent.Register<Item> event) {
        create();
        // Items are registered in ITEMS order: block items in block order first, then the
        // standalone items.
        for (Item item : ITEMS) event.getRegistry().register(item);
    }
}
