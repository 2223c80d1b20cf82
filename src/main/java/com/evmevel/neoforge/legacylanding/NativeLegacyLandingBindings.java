/*
 * Registers the landing gear blocks, items, block entity types and menu on the mod event bus, but
 * only when the feature is enabled; otherwise the maps stay empty and MENU stays null. One block
 * and one item are made per kind, and one block entity type per ski flag. The maps filled here are
 * what type and types read later. packets forwards payload registration without checking enabled.
 */
package com.evmevel.neoforge.legacylanding;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeLegacyLandingBindings {
  public static final Map<NativeLegacyLandingKind, NativeLegacyLandingBlock> BLOCKS =
      new EnumMap<>(NativeLegacyLandingKind.class);
  public static final Map<NativeLegacyLandingKind, NativeLegacyLandingItem> ITEMS =
      new EnumMap<>(NativeLegacyLandingKind.class);
  private static final Map<NativeLegacyLandingKind, BlockEntityType<NativeLegacyLandingEntity>>
      TYPES = new EnumMap<>(NativeLegacyLandingKind.class);
  public static MenuType<NativeLegacyLandingMenu> MENU;

  /**
   * TYPES maps every kind to one of at most two shared types, so this returns each distinct type
   * once as an unmodifiable copy.
   */
  public static Collection<BlockEntityType<NativeLegacyLandingEntity>> types() {
    return Set.copyOf(TYPES.values());
  }

  public static boolean open(Player actor, Level world, BlockPos pos) {
    return NativeLegacyLandingConfiguration.open(actor, world, pos);
  }

  public static boolean enabled() {
    // Boolean.getBoolean is true only when the JVM system property equals the text true, ignoring
    // case. Either that or the automatic conversion flag turns registration on.
    return Boolean.getBoolean("evmevel.telescopicLanding")
        || NativeLegacyAutomaticConversion.ENABLED;
  }

  static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath("evmevel", path);
  }

  /**
   * The cast throws if the state's block is not a NativeLegacyLandingBlock, and a kind with no
   * registered type gives null.
   */
  public static BlockEntityType<NativeLegacyLandingEntity> type(BlockState state) {
    return TYPES.get(((NativeLegacyLandingBlock) state.getBlock()).kind);
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    if (!enabled()) return;
    event.register(Registries.BLOCK, h -> {
      for (NativeLegacyLandingKind kind : NativeLegacyLandingKind.values()) {
        NativeLegacyLandingBlock block = new NativeLegacyLandingBlock(kind,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5, 6)
                .sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion()
                .dynamicShape());
        BLOCKS.put(kind, block);
        h.register(id(kind.id), block);
      }
    });
    // Items wrap the blocks stored in BLOCKS, so this relies on the block registration having run
    // first.
    event.register(Registries.ITEM, h -> {
      for (NativeLegacyLandingKind kind : NativeLegacyLandingKind.values()) {
        NativeLegacyLandingItem item =
            new NativeLegacyLandingItem(BLOCKS.get(kind), new Item.Properties());
        ITEMS.put(kind, item);
        h.register(id(kind.id), item);
      }
    });
    event.register(Registries.BLOCK_ENTITY_TYPE, h -> {
      // One type is built for the kinds whose ski flag is false and one for true. Each accepts
      // exactly those kinds' blocks and is registered as landing_gear or ski_landing_gear.
      for (boolean ski : new boolean[] {false, true}) {
        List<NativeLegacyLandingKind> kinds = Arrays.stream(NativeLegacyLandingKind.values())
            .filter(candidate -> candidate.ski == ski).toList();
        BlockEntityType<NativeLegacyLandingEntity> type =
            BlockEntityType.Builder.of(NativeLegacyLandingEntity::new, kinds.stream()
                .map(BLOCKS::get).toArray(Block[]::new)).build(null);
        for (NativeLegacyLandingKind kind : kinds) TYPES.put(kind, type);
        h.register(id(ski ? "ski_landing_gear" : "landing_gear"), type);
      }
    });
    event.register(Registries.MENU, h -> {
      // The client factory reads a block position and then a UUID, so the sending side must write
      // them in that order.
      MENU = IMenuTypeExtension.create((window, inventory, buffer) ->
          new NativeLegacyLandingMenu(window, buffer.readBlockPos(), buffer.readUUID(),
              inventory.player));
      h.register(id("landing_gear"), MENU);
    });
  }

  @SubscribeEvent
  public static void packets(RegisterPayloadHandlersEvent event) {
    NativeLegacyLandingPayload.register(event);
  }

  private NativeLegacyLandingBindings() {
  }
}
