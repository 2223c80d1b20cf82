/*
 * Registers the ramp controller block, its slab form, a part block, their items, block entity
 * types and menu type on the mod event bus. It also hooks up the network payloads and the creative
 * tab, and all of this is skipped when ramps are disabled. The registry callbacks fill the static
 * fields, which the blocks, factories and open then read. Using the block with an empty main hand
 * or with the configurizer opens the menu through open. prepare checks placement rights and
 * returns a deferred configure command.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeOwnsBlockInteraction;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers and opens the single public Ramp while its helper body remains internal. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeRampBindings {
    /**
     * Assigned inside register; they stay null while ramps are disabled or before registration
     * runs.
     */
    public static NativeRampBlock BLOCK;
    public static NativeRampSlabBlock SLAB;
    public static NativeRampPartBlock PART;
    public static NativeRampItem ITEM;
    public static NativeRampItem SLAB_ITEM;
    public static BlockEntityType<NativeRampEntity> ENTITY;
    public static BlockEntityType<NativeRampPartEntity> PART_ENTITY;
    public static MenuType<NativeRampMenu> MENU;
    /**
     * Receiver for motion packets on the client; it does nothing until bindMotion replaces it.
     */
    private static Consumer<NativeRampMotionPayload> motion = ignored -> {
    };

    /** Binds the client receiver for ramp motion payloads. */
    public static void bindMotion(
            Consumer<NativeRampMotionPayload> receiver) {
        motion = Objects.requireNonNull(receiver);
    }

    /**
     * Read on every call; Boolean.parseBoolean treats any value other than a case-insensitive true
     * as false.
     */
    public static boolean enabled() {
        return Boolean.parseBoolean(System.getProperty("evmevel.ramps", "true"));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    /**
     * Shared metal properties for all three blocks; noOcclusion stops the block from hiding
     * neighbouring faces.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)
                .sound(SoundType.METAL).requiresCorrectToolForDrops()
                .noOcclusion();
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) {
            return;
        }
        event.register(Registries.BLOCK, registry -> {
            BLOCK = new ControllerBlock();
            SLAB = new ControllerSlab();
            // Hardness -1 makes the part block unbreakable in Minecraft, and its explosion
            // resistance is very high. dynamicShape keeps its shape from being cached per state.
            // PART_ENTITY is read through a supplier because it is assigned later, in the block
            // entity callback.
            PART = new NativeRampPartBlock(properties().strength(-1.0F, 3_600_000.0F).dynamicShape(),
                    () -> PART_ENTITY);
            registry.register(id("programmable_ramp"), BLOCK);
            registry.register(id("programmable_ramp_slab"), SLAB);
            registry.register(id("controlled_ramp"), PART);
        });
        event.register(Registries.ITEM, registry -> {
            ITEM = new NativeRampItem(BLOCK, new Item.Properties(),
                    NativeRampBindings::prepare);
            SLAB_ITEM = new NativeRampItem(SLAB, new Item.Properties(),
                    NativeRampBindings::prepare);
            registry.register(id("programmable_ramp"), ITEM);
            registry.register(id("programmable_ramp_slab"), SLAB_ITEM);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, registry -> {
            // One type serves both controller and slab; the factory passes whether the state's
            // block is a slab. build(null) gives no data-fixer type.
            ENTITY = BlockEntityType.Builder
                    .of((pos, state) -> new NativeRampEntity(ENTITY, pos, state,
                            state.getBlock() instanceof NativeRampSlabBlock), BLOCK, SLAB)
                    .build(null);
            PART_ENTITY = BlockEntityType.Builder
                    .of((pos, state) -> new NativeRampPartEntity(PART_ENTITY, pos, state), PART)
                    .build(null);
            registry.register(id("programmable_ramp"), ENTITY);
            registry.register(id("controlled_ramp"), PART_ENTITY);
        });
        event.register(Registries.MENU, registry -> {
            // The client factory rebuilds the menu from the buffer that open writes on the server.
            MENU = IMenuTypeExtension.create((window, inventory, buffer) -> NativeRampMenu.readOpening(MENU, window, buffer));
            registry.register(id("programmable_ramp"), MENU);
        });
    }

    /**
     * Controller block whose interactions go through itemUse and open.
     */
    private static final class ControllerBlock extends NativeRampBlock {
        ControllerBlock() {
            super(properties(), () -> ENTITY, () -> PART.defaultBlockState());
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                Level world, BlockPos pos, Player actor, InteractionHand hand, BlockHitResult hit) {
            return NativeRampBindings.itemUse(stack, world, pos, actor, hand);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state,
                Level world, BlockPos pos, Player actor,
                BlockHitResult hit) {
            // Only an empty main hand opens the menu; sidedSuccess picks the client or server
            // success value from world.isClientSide.
            return actor.getMainHandItem().isEmpty() && open(actor, world, pos)
                    ? InteractionResult.sidedSuccess(world.isClientSide) : InteractionResult.PASS;
        }
    }

    /**
     * Slab form with the same interaction rules as ControllerBlock.
     */
    private static final class ControllerSlab extends NativeRampSlabBlock {
        ControllerSlab() {
            super(properties(), () -> ENTITY, () -> PART.defaultBlockState());
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                Level world, BlockPos pos, Player actor, InteractionHand hand, BlockHitResult hit) {
            return NativeRampBindings.itemUse(stack, world, pos, actor, hand);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state,
                Level world, BlockPos pos, Player actor,
                BlockHitResult hit) {
            return actor.getMainHandItem().isEmpty() && open(actor, world, pos)
                    ? InteractionResult.sidedSuccess(world.isClientSide) : InteractionResult.PASS;
        }
    }

    /**
     * Off-hand uses, and items that handle block interaction themselves, skip the block's default
     * behaviour. The configurizer opens the menu, giving FAIL when open refuses. Anything else
     * falls through to the default.
     */
    private static ItemInteractionResult itemUse(ItemStack stack, Level world, BlockPos pos,
            Player actor, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof NativeOwnsBlockInteraction) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return open(actor, world, pos) ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Checks run at once and throw on refusal: the owner must be live with a controller, a given
     * plan must be valid and admitted, copied data must give an admitted plan, and install rights
     * must be granted. Only the returned command touches the controller.
     */
    private static NativeRampItem.PreparedCommand prepare(NativeRampEntity owner,
            ServerPlayer actor, NativeRampConfiguration.Plan plan,
            CompoundTag copied) {
        if (owner.inert() || owner.controller() == null || plan != null && (!plan.valid()
                || plan.admission() == null || !plan.admission().accepted())) {
            throw new IllegalArgumentException("Ramp placement authorization refused");
        }
        NativeRampSettings prepared = owner.settings();
        // Copied data is merged onto the owner's current settings, passing its horizontal and scan
        // facings as 3D data values.
        if (copied != null) {
            NativeRampConfiguration.Plan copy = NativeRampConfiguration.copied(prepared,
                    owner.horizontalFacing().get3DDataValue(), owner.scanFacing().get3DDataValue(), copied,
                    true, true, true, false);
            if (!copy.valid() || copy.configurationRequested() && (copy.admission() == null
                    || !copy.admission().accepted())) {
                throw new IllegalArgumentException("Invalid copied Ramp choices");
            }
            prepared = copy.result();
        }
        if (!NativeRampAuthorization.grantInstalled(owner, actor)) {
            throw new IllegalArgumentException("Ramp placement authorization refused");
        }
        // A separate local is needed because prepared is reassigned, and a lambda can only capture
        // an effectively final variable.
        NativeRampSettings result = prepared;
        return () -> {
            // The receipt copies the menu outcome's flags and status.
            NativeRampMenu.Outcome outcome = owner.controller().configure(actor, result);
            return new NativeRampReceipt(outcome.admitted(), outcome.choicesCommitted(),
                    outcome.actionPending(), outcome.activationRefused(), outcome.status());
        };
    }

    @SubscribeEvent
    public static void payload(RegisterPayloadHandlersEvent event) {
        if (!enabled()) {
            return;
        }
        RampSettingsPayload.register(event);
        // Motion packets go to the client under protocol version 1; enqueueWork runs the receiver
        // on the main thread, not the network thread.
        event.registrar("1").playToClient(NativeRampMotionPayload.TYPE,
                NativeRampMotionPayload.CODEC, (packet, context) -> context.enqueueWork(() -> motion.accept(packet)));
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Both items go only into the mod's own tab with id evmevel:evmevel.
        if (enabled() && event.getTabKey().location().equals(id("evmevel"))) {
            event.accept(ITEM);
            event.accept(SLAB_ITEM);
        }
    }

    /**
     * Returns whether the menu may open for this actor. After the shared checks the client returns
     * true without opening anything. The server also needs its own thread and a controller, and
     * then opens the menu with the opening data written to the buffer.
     */
    public static boolean open(Player actor, Level world, BlockPos pos) {
        if (!enabled() || MENU == null
                || !NativeConfigurationAccess.canEditDialog(actor, world, pos)
                || !(world.getBlockEntity(pos) instanceof NativeRampEntity tile) || tile.inert()) {
            return false;
        }
        if (actor instanceof ServerPlayer player) {
            if (!player.getServer().isSameThread() || tile.controller() == null) {
                return false;
            }
            player.openMenu(new SimpleMenuProvider((window, inventory, ignored) -> menu(window, tile, true),
                    Component.literal("Ramp Controller")),
                    buffer -> NativeRampMenu.writeOpening(buffer, tile));
        }
        return true;
    }

    /**
     * With server set, the menu calls the controller's configure and status; otherwise it gets no
     * configure callback and a fixed Ready status.
     */
    private static NativeRampMenu menu(int window, NativeRampEntity tile, boolean server) {
        NativeRampController runtime = server ? tile.controller() : null;
        return new NativeRampMenu(MENU, window, tile, tile.scanFacing(), tile.horizontalFacing(),
                server ? runtime::configure : null,
                server ? runtime::status : () -> new NativeRampMenu.Status("Ready", false, false, false, 0L));
    }

    private NativeRampBindings() {
    }
}
