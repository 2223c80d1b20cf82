/*
 * Sets up the mod's NeoForge content in one place. The static DeferredRegister fields queue
 * blocks, items, block entity types and menus while the class loads, and the static block queues
 * the creative tab, whose item list is built only when the tab is shown. The constructor then
 * hands every register and the sibling registration classes to the mod event bus, adds the
 * migration aliases and subscribes the network payload registrars. Block items and block entity
 * types read their blocks through holder get() inside suppliers, so they depend on the block
 * registry being filled first. One shared block entity type serves the programmable shapes and
 * screens, and a factory method picks the concrete entity for each block class.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.appliances.NativeConfiguredCubeItem;
import com.evmevel.neoforge.canopy.NativeCanopyRegistrations;
import com.evmevel.neoforge.copifier.NativeCopifierRegistrations;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeReaderRegistrations;
import com.evmevel.neoforge.door.DoorConfiguration;
import com.evmevel.neoforge.door.NativeDoorRegistrations;
import com.evmevel.neoforge.door.NativeLargeDoorRegistrations;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.glass.NativeGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassRegistrations;
import com.evmevel.neoforge.light.NativeLightRegistrations;
import com.evmevel.neoforge.programmer.NativeProgrammerBlock;
import com.evmevel.neoforge.programmer.NativeProgrammerRegistrations;
import com.evmevel.neoforge.propulsion.NativePropulsionRegistrations;
import com.evmevel.neoforge.redstone.NativeTransmitterItem;
import com.evmevel.neoforge.redstone.TransmitterCopyRegistration;
import com.evmevel.neoforge.redstone.TransmitterMenu;
import com.evmevel.neoforge.redstone.TransmitterPayload;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenRegistrations;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorBlock;
import com.evmevel.neoforge.segmented.NativeSegmentedRegistrations;
import com.evmevel.neoforge.shape.DiagonalGeometryPayload;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeFlatWallBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableSlabItem;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PortholeGlassPayload;
import com.evmevel.neoforge.shape.ShapeAppearancePayload;
import com.evmevel.neoforge.shape.WallAppearancePayload;
import com.evmevel.neoforge.storage.NativeStorageBlock;
import com.evmevel.neoforge.storage.NativeStorageRegistrations;
import com.evmevel.neoforge.transfer.NativeMatterMigration;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorRegistrations;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the native NeoForge blocks, block entities, menus, items and the
 * creative tab, and hooks up the network payloads.
 */
@Mod("evmevel")
public final class EvmeVelBootstrap {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "evmevel");

    /**
     * Holds the items, including block items. Many block items reuse their block's id, for example
     * "programmable_block" in both registers. Blocks and items live in separate registries, so the
     * shared names do not clash.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "evmevel");

    /**
     * Only one tab is queued on this register, and that happens in the static block below rather
     * than in a field.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "evmevel");

    /**
     * A type's block list decides which blocks may hold its entity. A new block that needs one of
     * these entities must therefore be added to the matching builder or to programmableType.
     */
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "evmevel");

    /**
     * Every menu type here is built with IMenuTypeExtension.create, so the client-side factory
     * reads extra opening data from a buffer. The server must write exactly the values each
     * factory reads, in the same order.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "evmevel");

    /**
     * These three plain materials use default item properties and have no behaviour of their own.
     * They stack to the vanilla default of 64.
     */
    public static final DeferredHolder<Item, Item> MATTER_INGOT =
            ITEMS.register("programmable_matter_ingot",
                    () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> PROGRAMMABLE_PLATE =
            ITEMS.register("programmable_plate",
                    () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ALLOY_INGOT =
            ITEMS.register("industrial_alloy_ingot",
                    () -> new Item(new Item.Properties()));

    /**
     * The configuration tool is limited to a stack of one. Its anonymous subclass overrides useOn
     * to route a right-click on a block to whichever configuration screen applies.
     */
    public static final DeferredHolder<Item, Item> CONFIGURIZER =
            ITEMS.register("configurizer",
                    () -> new Item(new Item.Properties().stacksTo(1)) {
                        @Override
                        public net.minecraft.world.InteractionResult useOn(
                                final UseOnContext context) {
                            // Works only in the main hand and with a real player. The openers are
                            // tried left to right, and short-circuit evaluation stops at the first
                            // that returns true. Because && binds tighter than ||, each instanceof
                            // pattern variable is scoped to its own term. CubeConfiguration is
                            // tried first and DoorConfiguration before the segmented door check,
                            // so a block that several openers accept goes to the earliest. A
                            // success returns sidedSuccess, which yields SUCCESS on the client and
                            // CONSUME on the server. If nothing opens, the result is PASS, which
                            // lets normal item use continue.
                            return context.getHand() == InteractionHand.MAIN_HAND
                                    && context.getPlayer() != null
                                    && (CubeConfiguration.open(context.getPlayer(),
                                            context.getLevel(), context.getClickedPos())
                                            || context.getLevel()
                                                    .getBlockState(context.getClickedPos())
                                                    .getBlock() instanceof NativeScreenBlock screen
                                                    && screen.openConfiguration(context.getPlayer(),
                                                            context.getLevel(),
                                                            context.getClickedPos())
                                            || context.getLevel()
                                                    .getBlockState(context.getClickedPos())
                                                    .getBlock() instanceof NativeCredentialReaderBlock reader
                                                            && reader.openConfiguration(
                                                                    context.getPlayer(),
                                                                    context.getLevel(),
                                                                    context.getClickedPos())
                                            || context.getLevel()
                                                    .getBlockState(context.getClickedPos())
                                                    .getBlock() instanceof NativeGlassBlock glass
                                                            && glass.openConfiguration(
                                                                    context.getPlayer(),
                                                                    context.getLevel(),
                                                                    context.getClickedPos())
                                            || context.getLevel()
                                                    .getBlockState(context.getClickedPos())
                                                    .getBlock() instanceof NativeStorageBlock storage
                                                            && storage.openConfiguration(
                                                                    context.getPlayer(),
                                                                    context.getLevel(),
                                                                    context.getClickedPos())
                                            || context.getLevel()
                                                    .getBlockState(context.getClickedPos())
                                                    .getBlock() instanceof NativeProgrammerBlock programmer
                                                            && programmer.openConfiguration(
                                                                    context.getPlayer(),
                                                                    context.getLevel(),
                                                                    context.getClickedPos())
                                            || context.getLevel()
                                                    .getBlockState(context.getClickedPos())
                                                    .getBlock() instanceof com.evmevel.neoforge.canopy.NativeCanopyBlock canopy
                                                            && canopy.openConfiguration(
                                                                    context.getPlayer(),
                                                                    context.getLevel(),
                                                                    context.getClickedPos())
                                            || DoorConfiguration.open(context.getPlayer(),
                                                    context.getLevel(), context.getClickedPos())
                                            || context.getLevel()
                                                    .getBlockState(context.getClickedPos())
                                                    .getBlock() instanceof NativeSegmentedDoorBlock segmented
                                                            && segmented.openConfiguration(
                                                                    context.getPlayer(),
                                                                    context.getLevel(),
                                                                    context.getClickedPos())
                                            || BinaryControlConfiguration.open(context.getPlayer(),
                                                    context.getLevel(), context.getClickedPos())
                                            || WirelessConfiguration.open(context.getPlayer(),
                                                    context.getLevel(),
                                                    context.getClickedPos()))
                                            ? net.minecraft.world.InteractionResult.sidedSuccess(
                                                    context.getLevel().isClientSide)
                                            : net.minecraft.world.InteractionResult.PASS;
                        }
                    });

    /**
     * The metal blocks in this class share hardness 5.0 and blast resistance 6.0, and they need
     * the correct tool to drop. This block has no dynamicShape or noOcclusion, unlike the shaped
     * variants below.
     */
    public static final DeferredHolder<Block, ProgrammableBlock>
            PROGRAMMABLE_BLOCK =
                    BLOCKS.register("programmable_block",
                            () -> new ProgrammableBlock(BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                                    .sound(SoundType.METAL).requiresCorrectToolForDrops()));

    /**
     * The item is a NativeConfiguredCubeItem rather than a plain BlockItem.
     * PROGRAMMABLE_BLOCK.get() sits inside the supplier, so it resolves only when the item
     * registry fires, after blocks exist.
     */
    public static final DeferredHolder<Item, BlockItem> PROGRAMMABLE_ITEM =
            ITEMS.register("programmable_block",
                    () -> new NativeConfiguredCubeItem(PROGRAMMABLE_BLOCK.get(),
                            new Item.Properties()));

    /**
     * dynamicShape tells the game not to cache this block's collision and outline shapes. That is
     * needed because the shape is computed per placement.
     */
    public static final DeferredHolder<Block, NativeProgrammableSlab>
            PROGRAMMABLE_SLAB =
                    BLOCKS.register("programmable_slab",
                            () -> new NativeProgrammableSlab(BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                                    .sound(SoundType.METAL).requiresCorrectToolForDrops()
                                    .dynamicShape()));

    public static final DeferredHolder<Block, NativeProgrammableStairs>
            PROGRAMMABLE_STAIRS = BLOCKS.register("programmable_stairs",
                    () -> new NativeProgrammableStairs(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops()
                            .dynamicShape()));

    /**
     * The slab uses its own item class, while the stairs below use a plain BlockItem.
     */
    public static final DeferredHolder<Item, BlockItem> PROGRAMMABLE_SLAB_ITEM =
            ITEMS.register("programmable_slab",
                    () -> new NativeProgrammableSlabItem(PROGRAMMABLE_SLAB.get(),
                            new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> PROGRAMMABLE_STAIRS_ITEM =
            ITEMS.register("programmable_stairs",
                    () -> new BlockItem(PROGRAMMABLE_STAIRS.get(),
                            new Item.Properties()));

    /**
     * The trailing boolean is false here and true for the porthole wall below. programmableEntity
     * passes the block's isPorthole() to NativeWallEntity, so the flag carries through to the
     * entity.
     */
    public static final DeferredHolder<Block, NativeFlatWallBlock>
            PROGRAMMABLE_WALL = BLOCKS.register("programmable_wall",
                    () -> new NativeFlatWallBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops()
                            .noOcclusion().dynamicShape(), false));

    public static final DeferredHolder<Item, BlockItem> PROGRAMMABLE_WALL_ITEM =
            ITEMS.register("programmable_wall",
                    () -> new BlockItem(PROGRAMMABLE_WALL.get(),
                            new Item.Properties()));

    /**
     * Same properties as the plain wall, but the flag is true. noOcclusion keeps neighbouring
     * faces rendered behind the block.
     */
    public static final DeferredHolder<Block, NativeFlatWallBlock>
            PROGRAMMABLE_PORTHOLE_WALL =
                    BLOCKS.register("programmable_porthole_wall",
                            () -> new NativeFlatWallBlock(BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                                    .sound(SoundType.METAL).requiresCorrectToolForDrops()
                                    .noOcclusion().dynamicShape(), true));

    public static final DeferredHolder<Item, BlockItem>
            PROGRAMMABLE_PORTHOLE_WALL_ITEM =
                    ITEMS.register("programmable_porthole_wall",
                            () -> new BlockItem(PROGRAMMABLE_PORTHOLE_WALL.get(),
                                    new Item.Properties()));

    /**
     * The diagonal family takes the same constructor slot as the flat walls: false here and true
     * for the porthole variant. The glass variant passes a NativePanelKind value instead, and
     * programmableEntity later reads it back through panelKind().
     */
    public static final DeferredHolder<Block, NativeDiagonalWallBlock>
            PROGRAMMABLE_DIAGONAL_WALL =
                    BLOCKS.register("programmable_diagonal_wall",
                            () -> new NativeDiagonalWallBlock(BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                                    .sound(SoundType.METAL).requiresCorrectToolForDrops()
                                    .noOcclusion().dynamicShape(), false));

    /**
     * All three diagonal blocks (wall, porthole, glass) are placed through NativeDiagonalWallItem
     * rather than a plain BlockItem.
     */
    public static final DeferredHolder<Item, BlockItem>
            PROGRAMMABLE_DIAGONAL_WALL_ITEM =
                    ITEMS.register("programmable_diagonal_wall",
                            () -> new com.evmevel.neoforge.shape.NativeDiagonalWallItem(
                                    PROGRAMMABLE_DIAGONAL_WALL.get(),
                                    new Item.Properties()));

    public static final DeferredHolder<Block, NativeDiagonalWallBlock>
            PROGRAMMABLE_DIAGONAL_PORTHOLE =
                    BLOCKS.register("programmable_diagonal_porthole",
                            () -> new NativeDiagonalWallBlock(BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                                    .sound(SoundType.METAL).requiresCorrectToolForDrops()
                                    .noOcclusion().dynamicShape(), true));

    public static final DeferredHolder<Item, BlockItem>
            PROGRAMMABLE_DIAGONAL_PORTHOLE_ITEM =
                    ITEMS.register("programmable_diagonal_porthole",
                            () -> new com.evmevel.neoforge.shape.NativeDiagonalWallItem(
                                    PROGRAMMABLE_DIAGONAL_PORTHOLE.get(),
                                    new Item.Properties()));

    /**
     * The glass variant is much weaker, with hardness 0.5 and resistance 1.2, and uses glass
     * sounds and no map colour. It omits requiresCorrectToolForDrops, so it drops whatever tool
     * breaks it.
     */
    public static final DeferredHolder<Block, NativeDiagonalWallBlock>
            PROGRAMMABLE_DIAGONAL_GLASS =
                    BLOCKS.register("programmable_diagonal_glass",
                            () -> new NativeDiagonalWallBlock(BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.NONE).strength(0.5F, 1.2F)
                                    .sound(SoundType.GLASS).noOcclusion().dynamicShape(), com.evmevel.neoforge.shape.NativePanelKind.GLASS));

    public static final DeferredHolder<Item, BlockItem>
            PROGRAMMABLE_DIAGONAL_GLASS_ITEM =
                    ITEMS.register("programmable_diagonal_glass",
                            () -> new com.evmevel.neoforge.shape.NativeDiagonalWallItem(
                                    PROGRAMMABLE_DIAGONAL_GLASS.get(),
                                    new Item.Properties()));

    /**
     * Built through the cornerWall helper, with the diagonal flag false. The diagonal corner below
     * passes true.
     */
    public static final DeferredHolder<Block, com.evmevel.neoforge.shape.NativeCornerWallBlock>
            PROGRAMMABLE_CORNER_WALL =
                    BLOCKS.register("programmable_corner_wall",
                            () -> cornerWall(false));

    /**
     * Corner walls use NativeCornerWallItem for placement. That item is not a plain BlockItem.
     */
    public static final DeferredHolder<Item, BlockItem>
            PROGRAMMABLE_CORNER_WALL_ITEM = ITEMS
                    .register("programmable_corner_wall", () ->
                            new com.evmevel.neoforge.shape
                                    .NativeCornerWallItem(
                                    PROGRAMMABLE_CORNER_WALL.get(),
                                    new Item.Properties()));

    public static final DeferredHolder<Block, com.evmevel.neoforge.shape.NativeCornerWallBlock>
            PROGRAMMABLE_DIAGONAL_CORNER_WALL =
                    BLOCKS.register("programmable_diagonal_corner_wall",
                            () -> cornerWall(true));

    public static final DeferredHolder<Item, BlockItem>
            PROGRAMMABLE_DIAGONAL_CORNER_WALL_ITEM = ITEMS
                    .register("programmable_diagonal_corner_wall", () ->
                            new com.evmevel.neoforge.shape
                                    .NativeCornerWallItem(
                                    PROGRAMMABLE_DIAGONAL_CORNER_WALL.get(),
                                    new Item.Properties()));

    /**
     * Uses the three-argument NativeFlatWallBlock constructor with two true flags. It is still a
     * NativeFlatWallBlock, so programmableEntity gives it a NativeWallEntity with isPorthole()
     * from the block.
     */
    public static final DeferredHolder<Block, NativeFlatWallBlock>
            PROGRAMMABLE_PORTHOLE_BLOCK =
                    BLOCKS.register("programmable_porthole_block",
                            () -> new NativeFlatWallBlock(BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                                    .sound(SoundType.METAL).requiresCorrectToolForDrops()
                                    .noOcclusion().dynamicShape(), true, true));

    public static final DeferredHolder<Item, BlockItem>
            PROGRAMMABLE_PORTHOLE_BLOCK_ITEM =
                    ITEMS.register("programmable_porthole_block",
                            () -> new BlockItem(PROGRAMMABLE_PORTHOLE_BLOCK.get(),
                                    new Item.Properties()));

    /**
     * One type serves every programmable shape and every screen block. Its id is stored with each
     * saved block entity, so changing the id would detach entities in existing saves.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<BlockEntity>> PROGRAMMABLE_ENTITY =
                    ENTITIES.register("programmable_viewscreen",
                            EvmeVelBootstrap::programmableType);

    /**
     * The client menu is rebuilt from a single BlockPos read from the opening buffer.
     */
    public static final DeferredHolder<MenuType<?>,
            MenuType<ProgrammableMenu>> PROGRAMMABLE_MENU =
                    MENUS.register("programmable_block",
                            () -> IMenuTypeExtension.create((id, inventory, buffer) ->
                                    new ProgrammableMenu(id, inventory, buffer.readBlockPos())));

    /**
     * The trigger block has its own entity type and menu. It does not share the programmable
     * entity type.
     */
    public static final DeferredHolder<Block, NativeTriggerBlock> TRIGGER_BLOCK =
            BLOCKS.register("programmable_trigger_block",
                    () -> new NativeTriggerBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final DeferredHolder<Item, BlockItem> TRIGGER_ITEM =
            ITEMS.register("programmable_trigger_block",
                    () -> new BlockItem(TRIGGER_BLOCK.get(), new Item.Properties()));
    /**
     * build(null) passes no data-fixer type, which is the usual choice for mod block entities.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<NativeTriggerBlockEntity>>
            TRIGGER_ENTITY = ENTITIES.register("programmable_trigger_block",
                    () -> BlockEntityType.Builder.of(NativeTriggerBlockEntity::new,
                            TRIGGER_BLOCK.get()).build(null));
    /**
     * Like the other block menus, the client side reads only a BlockPos from the buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TriggerMenu>>
            TRIGGER_MENU = MENUS.register("programmable_trigger", () -> IMenuTypeExtension.create((id, inventory, buffer) ->
                    new TriggerMenu(id, inventory, buffer.readBlockPos())));

    /**
     * Registered through a constructor reference, so NativeTransmitterItem builds its own
     * properties. The creative tab shows four tier variants of this one item, made with variant().
     */
    public static final DeferredHolder<Item, NativeTransmitterItem> REDSTONE_TRANSMITTER =
            ITEMS.register("redstone_transmitter", NativeTransmitterItem::new);
    /**
     * This menu reads an InteractionHand enum rather than a position. That ties the screen to the
     * held transmitter item, not to a placed block.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TransmitterMenu>> TRANSMITTER_MENU =
            MENUS.register("redstone_transmitter", () ->
                    IMenuTypeExtension.create((id, inventory, buffer) ->
                            new TransmitterMenu(id, inventory, buffer.readEnum(InteractionHand.class))));

    /**
     * The trailing boolean is true for the transmitter block and false for the receiver below.
     * Both share WIRELESS_ENTITY and WIRELESS_MENU.
     */
    public static final DeferredHolder<Block, NativeWirelessRedstoneBlock> REDSTONE_TRANSMITTER_BLOCK =
            BLOCKS.register("redstone_transmitter_block",
                    () -> new NativeWirelessRedstoneBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops(), true));
    public static final DeferredHolder<Item, BlockItem> REDSTONE_TRANSMITTER_BLOCK_ITEM =
            ITEMS.register("redstone_transmitter_block",
                    () -> new BlockItem(REDSTONE_TRANSMITTER_BLOCK.get(), new Item.Properties()));
    public static final DeferredHolder<Block, NativeWirelessRedstoneBlock> REDSTONE_RECEIVER_BLOCK =
            BLOCKS.register("redstone_receiver_block",
                    () -> new NativeWirelessRedstoneBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops(), false));
    public static final DeferredHolder<Item, BlockItem> REDSTONE_RECEIVER_BLOCK_ITEM =
            ITEMS.register("redstone_receiver_block",
                    () -> new BlockItem(REDSTONE_RECEIVER_BLOCK.get(), new Item.Properties()));
    /**
     * A single entity type covers both wireless blocks. Any further wireless block must be added
     * to this builder.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<NativeWirelessRedstoneBlockEntity>> WIRELESS_ENTITY =
            ENTITIES.register("wireless_redstone", () ->
                    BlockEntityType.Builder.of(NativeWirelessRedstoneBlockEntity::new,
                            REDSTONE_TRANSMITTER_BLOCK.get(),
                            REDSTONE_RECEIVER_BLOCK.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<WirelessMenu>> WIRELESS_MENU =
            MENUS.register("wireless_redstone", () -> IMenuTypeExtension.create((id, inventory, buffer) ->
                    new WirelessMenu(id, inventory, buffer.readBlockPos())));

    /**
     * Light level follows the ON state: 5 while on and 0 while off. The final flag is true for the
     * push button and false for the rocker switch, which is otherwise identical.
     */
    public static final DeferredHolder<Block, NativeMountedSwitchBlock> PUSH_BUTTON =
            BLOCKS.register("push_button", () -> new NativeMountedSwitchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().dynamicShape().requiresCorrectToolForDrops()
                    .lightLevel(state -> state.getValue(NativeMountedSwitchBlock.ON) ? 5 : 0), true));
    public static final DeferredHolder<Block, NativeMountedSwitchBlock> ROCKER_SWITCH =
            BLOCKS.register("rocker_switch", () -> new NativeMountedSwitchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().dynamicShape().requiresCorrectToolForDrops()
                    .lightLevel(state -> state.getValue(NativeMountedSwitchBlock.ON) ? 5 : 0), false));
    public static final DeferredHolder<Item, BlockItem> PUSH_BUTTON_ITEM =
            ITEMS.register("push_button", () -> new BlockItem(PUSH_BUTTON.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ROCKER_SWITCH_ITEM =
            ITEMS.register("rocker_switch", () -> new BlockItem(ROCKER_SWITCH.get(), new Item.Properties()));

    /**
     * Shared factory for the four lever blocks. They are weak (0.5 hardness and resistance), need
     * no particular tool and have no map colour. PushReaction.DESTROY makes a piston break the
     * lever instead of moving it.
     */
    private static NativePowerLeverBlock powerLever(final boolean twin,
            final int skin) {
        return new NativePowerLeverBlock(BlockBehaviour.Properties.of().mapColor(MapColor.NONE)
                .strength(0.5F, 0.5F).sound(SoundType.METAL).noOcclusion().dynamicShape()
                .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY), twin, skin);
    }

    /**
     * The four levers cover every pairing of the two parameters. Industrial is (twin false, skin
     * 1), compact is (false, 0), small is (true, 0) and large is (true, 1).
     */
    public static final DeferredHolder<Block, NativePowerLeverBlock> INDUSTRIAL_POWER_LEVER =
            BLOCKS.register("industrial_power_lever", () -> powerLever(false, 1));
    public static final DeferredHolder<Block, NativePowerLeverBlock> COMPACT_POWER_LEVER =
            BLOCKS.register("compact_power_lever", () -> powerLever(false, 0));
    public static final DeferredHolder<Block, NativePowerLeverBlock> SMALL_POWER_LEVER =
            BLOCKS.register("small_power_lever", () -> powerLever(true, 0));
    public static final DeferredHolder<Block, NativePowerLeverBlock> LARGE_POWER_LEVER =
            BLOCKS.register("large_power_lever", () -> powerLever(true, 1));
    public static final DeferredHolder<Item, BlockItem> INDUSTRIAL_POWER_LEVER_ITEM =
            ITEMS.register("industrial_power_lever", () -> new BlockItem(INDUSTRIAL_POWER_LEVER.get(),
                    new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> COMPACT_POWER_LEVER_ITEM =
            ITEMS.register("compact_power_lever", () -> new BlockItem(COMPACT_POWER_LEVER.get(),
                    new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SMALL_POWER_LEVER_ITEM =
            ITEMS.register("small_power_lever", () -> new BlockItem(SMALL_POWER_LEVER.get(),
                    new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> LARGE_POWER_LEVER_ITEM =
            ITEMS.register("large_power_lever", () -> new BlockItem(LARGE_POWER_LEVER.get(),
                    new Item.Properties()));

    /**
     * Shared factory for the signal controls, which all carry the metal properties. type and
     * selectable are passed straight to NativeSignalControlBlock.
     */
    private static NativeSignalControlBlock signalControl(final int type,
            final boolean selectable) {
        return new NativeSignalControlBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()
                .requiresCorrectToolForDrops(), type, selectable);
    }

    /**
     * Thruster lever and wall slider share type 0 and differ only in selectable (true versus
     * false). The airliner and fighter throttles use types 1 and 2, both selectable.
     */
    public static final DeferredHolder<Block, NativeSignalControlBlock> THRUSTER_LEVER =
            BLOCKS.register("thruster_lever", () -> signalControl(0, true));
    public static final DeferredHolder<Item, BlockItem> THRUSTER_LEVER_ITEM =
            ITEMS.register("thruster_lever", () -> new BlockItem(THRUSTER_LEVER.get(),
                    new Item.Properties()));
    public static final DeferredHolder<Block, NativeSignalControlBlock> AIRLINER_THROTTLE =
            BLOCKS.register("airliner_throttle", () -> signalControl(1, true));
    public static final DeferredHolder<Item, BlockItem> AIRLINER_THROTTLE_ITEM =
            ITEMS.register("airliner_throttle", () -> new BlockItem(AIRLINER_THROTTLE.get(),
                    new Item.Properties()));
    public static final DeferredHolder<Block, NativeSignalControlBlock> FIGHTER_THROTTLE =
            BLOCKS.register("fighter_throttle", () -> signalControl(2, true));
    public static final DeferredHolder<Item, BlockItem> FIGHTER_THROTTLE_ITEM =
            ITEMS.register("fighter_throttle", () -> new BlockItem(FIGHTER_THROTTLE.get(),
                    new Item.Properties()));
    public static final DeferredHolder<Block, NativeSignalControlBlock> WALL_SLIDER =
            BLOCKS.register("wall_slider", () -> signalControl(0, false));
    public static final DeferredHolder<Item, BlockItem> WALL_SLIDER_ITEM =
            ITEMS.register("wall_slider", () -> new BlockItem(WALL_SLIDER.get(),
                    new Item.Properties()));
    /**
     * One entity type covers all four signal controls. A new control needs adding to this list.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<NativeSignalControlBlockEntity>> SIGNAL_CONTROL_ENTITY =
            ENTITIES.register("signal_control", () -> BlockEntityType.Builder.of(
                    NativeSignalControlBlockEntity::new, THRUSTER_LEVER.get(),
                    AIRLINER_THROTTLE.get(), FIGHTER_THROTTLE.get(), WALL_SLIDER.get()).build(null));
    /**
     * The push button, the rocker switch and all four power levers share this entity type under
     * the id "redstone_channel". They also share BINARY_CONTROL_MENU.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<NativeBinaryControlBlockEntity>> BINARY_CONTROL_ENTITY =
            ENTITIES.register("redstone_channel", () -> BlockEntityType.Builder.of(
                    NativeBinaryControlBlockEntity::new, PUSH_BUTTON.get(), ROCKER_SWITCH.get(),
                    INDUSTRIAL_POWER_LEVER.get(), COMPACT_POWER_LEVER.get(), SMALL_POWER_LEVER.get(),
                    LARGE_POWER_LEVER.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<BinaryControlMenu>> BINARY_CONTROL_MENU =
            MENUS.register("binary_control", () -> IMenuTypeExtension.create((id, inventory, buffer) ->
                    new BinaryControlMenu(id, inventory, buffer.readBlockPos())));

    /**
     * Helper used only by the two corner wall fields. Their suppliers call it lazily, so it can be
     * declared below them.
     */
    private static com.evmevel.neoforge.shape.NativeCornerWallBlock cornerWall(
            final boolean diagonal) {
        return new com.evmevel.neoforge.shape.NativeCornerWallBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                .sound(SoundType.METAL).requiresCorrectToolForDrops()
                .noOcclusion().dynamicShape(), diagonal);
    }

    static {
        // Runs during class initialisation, so the tab entry is queued before the constructor
        // calls TABS.register(bus). The displayItems lambda runs each time the tab contents are
        // built, not at registration. The order of accept calls is the order shown in the tab.
        TABS.register("evmevel", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.evmevel"))
                .icon(() -> PROGRAMMABLE_ITEM.get().getDefaultInstance())
                .displayItems((parameters, output) -> {
                    // Tiers 0 to 3 give four transmitter stacks of the same item, each built by
                    // NativeTransmitterItem.variant.
                    for (int tier = 0; tier < 4; tier++) {
                        output.accept(com.evmevel.neoforge.redstone
                                .NativeTransmitterItem.variant(
                                REDSTONE_TRANSMITTER.get(), tier));
                    }
                    output.accept(REDSTONE_TRANSMITTER_BLOCK_ITEM.get());
                    output.accept(REDSTONE_RECEIVER_BLOCK_ITEM.get());
                    output.accept(THRUSTER_LEVER_ITEM.get());
                    output.accept(WALL_SLIDER_ITEM.get());
                    output.accept(INDUSTRIAL_POWER_LEVER_ITEM.get());
                    output.accept(SMALL_POWER_LEVER_ITEM.get());
                    output.accept(PUSH_BUTTON_ITEM.get());
                    output.accept(ROCKER_SWITCH_ITEM.get());
                    output.accept(PROGRAMMABLE_ITEM.get());
                    output.accept(PROGRAMMABLE_SLAB_ITEM.get());
                    output.accept(PROGRAMMABLE_STAIRS_ITEM.get());
                    output.accept(PROGRAMMABLE_WALL_ITEM.get());
                    output.accept(PROGRAMMABLE_PORTHOLE_WALL_ITEM.get());
                    output.accept(PROGRAMMABLE_PORTHOLE_BLOCK_ITEM.get());
                    output.accept(PROGRAMMABLE_DIAGONAL_WALL_ITEM.get());
                    output.accept(PROGRAMMABLE_CORNER_WALL_ITEM.get());
                    output.accept(PROGRAMMABLE_DIAGONAL_CORNER_WALL_ITEM.get());
                    output.accept(PROGRAMMABLE_DIAGONAL_PORTHOLE_ITEM.get());
                    output.accept(PROGRAMMABLE_DIAGONAL_GLASS_ITEM.get());
                    // The built-in block registry falls back to air for an unknown id. The glass
                    // items are therefore listed only when "evmevel:programmable_glass" is bound
                    // to a NativeGlassBlock.
                    if (BuiltInRegistries.BLOCK.get(
                            net.minecraft.resources.ResourceLocation.parse(
                                    "evmevel:programmable_glass"))
                                    instanceof NativeGlassBlock) {
                        output.accept(NativeGlassRegistrations.ITEM.get());
                        output.accept(NativeGlassRegistrations.CORNER_ITEM.get());
                        output.accept(NativeGlassRegistrations.DIAGONAL_CORNER_ITEM.get());
                    }
                    // Same guard for storage: the storage item appears only when the id resolves
                    // to a NativeStorageBlock.
                    if (BuiltInRegistries.BLOCK.get(
                            net.minecraft.resources.ResourceLocation.parse(
                                    "evmevel:programmable_storage"))
                                    instanceof NativeStorageBlock) {
                        output.accept(NativeStorageRegistrations.ITEM.get());
                    }
                    output.accept(TRIGGER_ITEM.get());
                    output.accept(NativeDoorRegistrations.ITEM.get());
                    output.accept(NativeLargeDoorRegistrations.ITEM.get());
                    output.accept(NativeSegmentedRegistrations.ITEM.get());
                    output.accept(NativeTrapdoorRegistrations.ITEM.get());
                    output.accept(NativeTrapdoorRegistrations.DIAGONAL_ITEM.get());
                    output.accept(NativeLightRegistrations.ITEM.get());
                    output.accept(NativeLightRegistrations.FRAME_ITEM.get());
                    output.accept(NativeLightRegistrations.SLAB_ITEM.get());
                    // Propulsion, screen and canopy items come from maps, so their order here
                    // follows each map's iteration order.
                    for (final var engine : NativePropulsionRegistrations.ITEMS.values()) {
                        output.accept(engine.get());
                    }
                    for (final var screen : NativeScreenRegistrations.ITEMS.values()) {
                        output.accept(screen.get());
                    }
                    output.accept(NativeScreenRegistrations.YOKE_ITEM.get());
                    output.accept(NativeScreenRegistrations.DISPLAY_ARM_ITEM.get());
                    output.accept(NativeScreenRegistrations.ALIGNIFIER.get());
                    output.accept(NativeReaderRegistrations.ACCESS_CARD_SLOT_ITEM.get());
                    output.accept(NativeReaderRegistrations.DATA_CHIP_SLOT_ITEM.get());
                    output.accept(NativeProgrammerRegistrations.ITEM.get());
                    output.accept(NativeCopifierRegistrations.ITEM.get());
                    for (final var canopy : NativeCanopyRegistrations.ITEMS.values()) {
                        output.accept(canopy.get());
                    }
                    // Gear items are listed only when NativeGearBindings.enabled() is true.
                    if (NativeGearBindings.enabled()) {
                        for (final var gear : NativeGearBindings.ITEMS.values()) {
                            final Block block = gear.getBlock();
                            // Track blocks whose defaultStyle() is non-zero are skipped. Only
                            // style-0 tracks and all non-track gear reach the tab.
                            if (block instanceof com.evmevel.neoforge.gear.track.NativeTrackBlock track
                                    && track.defaultStyle() != 0) {
                                continue;
                            }
                            output.accept(gear);
                        }
                    }
                    output.accept(CONFIGURIZER.get());
                    output.accept(MATTER_INGOT.get());
                    output.accept(PROGRAMMABLE_PLATE.get());
                    output.accept(ALLOY_INGOT.get());
                    // Credentials are added as ready-made ItemStacks from creativeVariants(), not
                    // as items. This lets each variant carry its own stack data.
                    for (final ItemStack credential
                            : NativeCredentialItems.creativeVariants()) {
                        output.accept(credential);
                    }
                }).build());
    }

    /**
     * Called when the block entity type registry fires, so every block holder's get() must already
     * resolve. List.of is immutable, so it is copied into an ArrayList before the screen blocks
     * are appended.
     */
    private static BlockEntityType<BlockEntity> programmableType() {
        final java.util.List<Block> blocks = new java.util.ArrayList<>(List.of(
                PROGRAMMABLE_BLOCK.get(), PROGRAMMABLE_SLAB.get(),
                PROGRAMMABLE_STAIRS.get(), PROGRAMMABLE_WALL.get(),
                PROGRAMMABLE_PORTHOLE_WALL.get(),
                PROGRAMMABLE_DIAGONAL_WALL.get(),
                PROGRAMMABLE_DIAGONAL_PORTHOLE.get(),
                PROGRAMMABLE_DIAGONAL_GLASS.get(),
                PROGRAMMABLE_PORTHOLE_BLOCK.get(),
                PROGRAMMABLE_CORNER_WALL.get(),
                PROGRAMMABLE_DIAGONAL_CORNER_WALL.get()));
        // Appends the screen blocks to the eleven shape blocks. The resulting array is the full
        // set of blocks that may hold PROGRAMMABLE_ENTITY.
        java.util.Collections.addAll(blocks, NativeScreenRegistrations.blocks());
        return BlockEntityType.Builder.of(EvmeVelBootstrap::programmableEntity,
                blocks.toArray(Block[]::new)).build(null);
    }

    /**
     * Factory for the shared type that picks the entity class from the block at pos. The checks
     * run in sequence and the first match wins, so if one of these block classes extends another,
     * the more specific check must stay above it.
     */
    private static BlockEntity programmableEntity(final BlockPos pos,
            final BlockState state) {
        // Screens receive the block's family and the shared NativeScreenCatalog.INSTANCE along
        // with the shared type.
        if (state.getBlock() instanceof NativeScreenBlock screen) {
            return new NativeScreenEntity(PROGRAMMABLE_ENTITY.get(), pos, state,
                    screen.family(), NativeScreenCatalog.INSTANCE);
        }
        // Diagonal walls pass their panel kind, while flat walls below pass a boolean porthole
        // flag. Corner walls always get NativePanelKind.WALL.
        if (state.getBlock() instanceof com.evmevel.neoforge.shape.NativeDiagonalWallBlock wall) {
            return new NativeWallEntity(PROGRAMMABLE_ENTITY.get(), pos, state,
                    wall.panelKind());
        }
        if (state.getBlock() instanceof com.evmevel.neoforge.shape.NativeFlatWallBlock wall) {
            return new NativeWallEntity(PROGRAMMABLE_ENTITY.get(), pos, state,
                    wall.isPorthole());
        }
        if (state.getBlock() instanceof com.evmevel.neoforge.shape.NativeCornerWallBlock) {
            return new NativeWallEntity(PROGRAMMABLE_ENTITY.get(), pos, state,
                    com.evmevel.neoforge.shape.NativePanelKind.WALL);
        }
        // Slab and stairs share ProgrammableShapeEntity, told apart by the last argument: false
        // for the slab, true for the stairs.
        if (state.getBlock() instanceof com.evmevel.neoforge.shape.NativeProgrammableSlab) {
            return new com.evmevel.neoforge.shape.ProgrammableShapeEntity(
                    PROGRAMMABLE_ENTITY.get(), pos, state, false);
        }
        if (state.getBlock() instanceof com.evmevel.neoforge.shape.NativeProgrammableStairs) {
            return new com.evmevel.neoforge.shape.ProgrammableShapeEntity(
                    PROGRAMMABLE_ENTITY.get(), pos, state, true);
        }
        // Reached for any block in the type's list that matches none of the checks above, such as
        // the plain programmable block. This constructor is not handed PROGRAMMABLE_ENTITY.get().
        return new ProgrammableBlockEntity(pos, state);
    }

    /** Creates the native registrations, payloads, materials, and texture hooks. */
    public EvmeVelBootstrap(final IEventBus bus) {
        // Material initialisation runs first, before any registration class is handed the bus.
        FilesystemMaterials.initialize();
        TransmitterCopyRegistration.register(bus);
        NativeDoorRegistrations.register(bus);
        // Unlike its neighbours, the large door registration takes no bus argument.
        NativeLargeDoorRegistrations.register();
        NativeSegmentedRegistrations.register(bus);
        NativeTrapdoorRegistrations.register(bus);
        com.evmevel.neoforge.light.NativeLightRegistrations.register(bus);
        NativePropulsionRegistrations.register(bus);
        // NativeVehicleTransfer is set up without the bus, in the middle of the registration
        // sequence.
        com.evmevel.neoforge.vehicle.NativeVehicleTransfer.register();
        NativeScreenRegistrations.register(bus);
        NativeReaderRegistrations.register(bus);
        NativeGlassRegistrations.register(bus);
        NativeStorageRegistrations.register(bus);
        NativeProgrammerRegistrations.register(bus);
        NativeCopifierRegistrations.register(bus);
        NativeCanopyRegistrations.register(bus);
        // The aliases are added before BLOCKS and ITEMS are bound to the bus. A world that saved
        // the old id then loads the current block and item.
        BLOCKS.addAlias(NativeMatterMigration.OLD_ID,
                NativeMatterMigration.CURRENT_ID);
        ITEMS.addAlias(NativeMatterMigration.OLD_ID,
                NativeMatterMigration.CURRENT_ID);
        // Binding each register to the bus makes its queued entries join the matching registry
        // event. Blocks, items, tab, entity types and menus are all bound here, after the static
        // fields have queued their entries.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        // Credential items are registered by their own class in the gap between ITEMS and TABS.
        NativeCredentialItems.register(bus);
        TABS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        // Each payload class supplies a static register method. NeoForge infers the event to
        // listen for from that method's parameter type.
        bus.addListener(WirelessPayload::register);
        bus.addListener(WirelessTransmissionPayload::register);
        bus.addListener(SignalControlPayload::register);
        bus.addListener(PowerLeverPayload::register);
        bus.addListener(BinaryControlPayload::register);
        bus.addListener(BinaryTransmissionPayload::register);
        bus.addListener(FinishPayload::register);
        bus.addListener(TextureJoinPayload::register);
        bus.addListener(ShapeAppearancePayload::register);
        bus.addListener(WallAppearancePayload::register);
        bus.addListener(PortholeGlassPayload::register);
        bus.addListener(DiagonalGeometryPayload::register);
        bus.addListener(TriggerPayload::register);
        bus.addListener(TransmitterPayload::register);
        // Material registry setup is deferred to the common setup event, after registration has
        // finished.
        bus.addListener(NativeMaterialRegistry::commonSetup);
    }
}
