/*
 * Registers the observer blocks, items, block entity types, menu, energy capabilities, id aliases,
 * creative tab entries and payloads on the mod event bus. It also routes player clicks to a
 * transaction request or to the observer menu. The static fields stay null until their registry
 * event has run: items and block entity types read CORES filled in the block phase, and capability
 * registration reads ENTITY and PART_ENTITY. interact and open first resolve any core or part
 * position to its root entity and check access through NativeObserverAccess.
 */
package com.evmevel.neoforge.navigation.observer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.ModifyRegistriesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeObserverBindings {
  /**
   * Keyed by design id; insertion order follows NativeObserverDesigns.ALL and is reused for the
   * creative tab and the entity type.
   */
  public static final Map<String, NativeObserverCoreBlock> CORES = new LinkedHashMap<>();
  public static NativeObserverPartBlock PART;
  public static BlockEntityType<NativeObserverEntity> ENTITY;
  public static BlockEntityType<NativeObserverPartEntity> PART_ENTITY;
  public static MenuType<NativeObserverMenu> MENU;

  private static ResourceLocation id(String s) { return ResourceLocation.fromNamespaceAndPath("evmevel", s); }

  @SubscribeEvent
  public static void register(RegisterEvent e) {
    e.register(Registries.BLOCK, helper -> {
      // One core block per design, registered as the design id plus "_core", for example
      // standalone_dish_core.
      for (NativeObserverDesigns.Design d : NativeObserverDesigns.ALL) {
        NativeObserverCoreBlock core = new NativeObserverCoreBlock(d, BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(5, 6).requiresCorrectToolForDrops().noOcclusion().sound(SoundType.METAL));
        CORES.put(d.id(), core);
        helper.register(id(d.block()), core);
      }
      // Part blocks have no loot table, so breaking a part drops nothing.
      PART = new NativeObserverPartBlock(BlockBehaviour.Properties.of().strength(5, 6).noOcclusion().noLootTable());
      helper.register(id("observer_part"), PART);
    });
    e.register(Registries.ITEM, helper -> {
      for (NativeObserverDesigns.Design d : NativeObserverDesigns.ALL)
        helper.register(id(d.block()), new BlockItem(CORES.get(d.id()), new Item.Properties()));
    });
    e.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
      // The single core entity type is valid on every core block.
      ENTITY = BlockEntityType.Builder.of(NativeObserverEntity::new, CORES.values().toArray(Block[]::new)).build(null);
      PART_ENTITY = BlockEntityType.Builder.of(NativeObserverPartEntity::new, PART).build(null);
      helper.register(id("observer_core"), ENTITY);
      helper.register(id("observer_part"), PART_ENTITY);
      // Transaction registration runs only after both entity types exist.
      NativeObserverTransactions.register();
    });
    e.register(Registries.MENU, helper -> {
      MENU = IMenuTypeExtension.create((window, inventory, buffer) ->
          new NativeObserverMenu(MENU, window, inventory, buffer.readBlockPos(), buffer.readBlockPos()));
      helper.register(id("observer"), MENU);
    });
  }

  @SubscribeEvent
  public static void powerCapabilities(RegisterCapabilitiesEvent event) {
    BlockCapability<IEnergyStorage, Direction> energy = Capabilities.EnergyStorage.BLOCK;
    // Energy lookups are delegated to the entity's powerInput for the queried side.
    event.registerBlockEntity(energy, ENTITY, (entity, direction) -> ((NativeObserverEntity) entity).powerInput(direction));
    event.registerBlockEntity(energy, PART_ENTITY, (entity, direction) -> ((NativeObserverPartEntity) entity).powerInput(direction));
  }

  /**
   * Lets other code recognise this module's own energy inputs by their type.
   */
  public static boolean nativeInlet(Object capability) { return capability instanceof NativeObserverEntity.Input; }

  @SubscribeEvent
  public static void aliases(ModifyRegistriesEvent e) {
    // Same old-to-new mapping as NativeObserverAliases.IDS; palette there throws unless these
    // aliases resolve.
    for (Map.Entry<String, String> entry : Map.of("survey_dish_core", "standalone_dish_core",
        "sentinel_array_core", "standalone_antenna_core").entrySet()) {
      e.getRegistry(Registries.BLOCK).addAlias(id(entry.getKey()), id(entry.getValue()));
      e.getRegistry(Registries.ITEM).addAlias(id(entry.getKey()), id(entry.getValue()));
    }
  }

  @SubscribeEvent
  public static void creative(BuildCreativeModeTabContentsEvent e) {
    // Only the tab with id evmevel:evmevel receives the core blocks.
    if (!e.getTabKey().location().equals(id("evmevel"))) return;
    for (NativeObserverCoreBlock b : CORES.values()) e.accept(b);
  }

  @SubscribeEvent
  public static void payload(RegisterPayloadHandlersEvent e) { NativeObserverPayload.register(e); }

  public static NativeObserverEntity ownerAt(Level level, BlockPos pos) {
    if (!NativeObserverFormation.loaded(level, pos)) return null;
    BlockEntity raw = level.getBlockEntity(pos);
    // Part positions resolve to their root; unloaded positions and unrelated tiles yield null.
    return raw instanceof NativeObserverEntity owner ? owner : raw instanceof NativeObserverPartEntity part ? part.root() : null;
  }

  public static boolean open(Player player, Level level, BlockPos pos) {
    NativeObserverEntity owner = ownerAt(level, pos);
    // MENU is still null before menu registration, and then nothing opens.
    if (owner == null || !NativeObserverAccess.canUse(player, owner, pos) || MENU == null) return false;
    if (player instanceof ServerPlayer actor) {
      // Sends the owner's update packet first, so the client has current data when the menu is
      // built.
      actor.connection.send(owner.getUpdatePacket());
      actor.openMenu(new SimpleMenuProvider((window, inventory, ignored) -> new NativeObserverMenu(MENU, window, owner, pos),
          owner.getBlockState().getBlock().getName()),
          (Consumer<RegistryFriendlyByteBuf>) buffer -> { buffer.writeBlockPos(owner.getBlockPos()); buffer.writeBlockPos(pos); });
    }
    return true;
  }

  public static boolean interact(Player player, Level level, BlockPos pos, InteractionHand hand) {
    NativeObserverEntity target = ownerAt(level, pos);
    if (target == null || !NativeObserverAccess.canUse(player, target, pos)) return false;
    // The client reports success after the same access check but leaves the actual work to the
    // server.
    if (level.isClientSide) return true;
    if (player instanceof ServerPlayer actor) {
      try {
        // An unformed root always gets a request with flag true; a formed one gets flag false when
        // shift is held, and otherwise the menu opens.
        if (!target.formed()) return NativeObserverTransactions.request(target, actor, true, pos);
        if (player.isShiftKeyDown()) return NativeObserverTransactions.request(target, actor, false, pos);
        return open(player, level, pos);
      } catch (IllegalArgumentException refused) {
        player.displayClientMessage(Component.literal(refused.getMessage()), true);
        return true;
      }
    }
    return false;
  }

  private NativeObserverBindings() {}
}
