/*
 * Registers the coupler blocks, their items, a shared block entity type and the settings menu, and
 * adds both blocks to the mod's creative tab. It also defines and registers the client-to-server
 * packet that edits a coupler's channels and flags. Right-clicking a coupler calls open, which
 * checks access and opens the menu with the block position in the buffer. When the client sends an
 * Edit, the handler moves the work onto the server thread and calls apply. apply accepts it only
 * if it matches the menu the player currently has open.
 */
package com.evmevel.neoforge.coupler;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeCouplerBindings {
    /**
     * Edit carries the menu window id so the server can tell it apart from a stale or foreign
     * menu, plus the channel list and two flag bits.
     */
    public record Edit(
        BlockPos pos,
        int window,
        ChannelList bank,
        boolean inverted,
        boolean articulated
    ) implements CustomPacketPayload {
        private static final Type<Edit> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "vehicle_coupler_settings")
        );

        private static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC =
            new StreamCodec<>() {
                @Override public Edit decode(RegistryFriendlyByteBuf input) {
                    // 14 bytes of header plus up to 64 channels of 4 bytes each
                    if (input.readableBytes() < 14 || input.readableBytes() > 270)
                        throw new IllegalArgumentException("Coupler edit size");
                    BlockPos position = input.readBlockPos();
                    int window = input.readInt();
                    int flags = input.readUnsignedByte();
                    int count = input.readUnsignedByte();
                    // Only bits 1 and 2 are defined, so flags above 3 are rejected. The remaining
                    // bytes must be exactly count times 4: a count of 3 needs 12 bytes left, with
                    // no trailing data.
                    if (flags > 3 || count > 64 || input.readableBytes() != count * 4)
                        throw new IllegalArgumentException("Coupler edit shape");
                    int[] channels = new int[count];
                    for (int index = 0; index < count; index++)
                        channels[index] = input.readInt();
                    return new Edit(position, window, ChannelList.of(channels),
                        (flags & 1) != 0, (flags & 2) != 0);
                }
                @Override public void encode(RegistryFriendlyByteBuf output, Edit value) {
                    output.writeBlockPos(value.pos);
                    output.writeInt(value.window);
                    // Bit layout must match decode: inverted is bit 1 and articulated is bit 2, so
                    // both set writes 3.
                    output.writeByte((value.inverted ? 1 : 0) | (value.articulated ? 2 : 0));
                    // The count goes out as one byte, and decode rejects any count above 64.
                    output.writeByte(value.bank.size());
                    for (int channel : value.bank.toArray()) output.writeInt(channel);
                }
            };

        @Override public Type<Edit> type() {
            return TYPE;
        }
    }

    private static final ResourceLocation SQUARE_ID =
        ResourceLocation.fromNamespaceAndPath("evmevel", "square_coupler");
    private static final ResourceLocation SLAB_ID =
        ResourceLocation.fromNamespaceAndPath("evmevel", "vehicle_coupler_slab");
    private static final ResourceLocation MENU_ID =
        ResourceLocation.fromNamespaceAndPath("evmevel", "vehicle_coupler");

    /**
     * These stay null until register runs and are read by open, the menu factories and the block
     * entity builder.
     */
    public static NativeCouplerBlock SQUARE;
    public static NativeCouplerBlock SLAB;
    public static BlockEntityType<NativeCouplerEntity> ENTITY;
    public static MenuType<NativeCouplerMenu> MENU;

    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL)
            .strength(5.0f, 6.0f)
            .sound(SoundType.METAL)
            .requiresCorrectToolForDrops()
            .noOcclusion();
    }

    @SubscribeEvent public static void register(RegisterEvent event) {
        // The item and block entity registrations read SQUARE and SLAB, so they depend on the
        // block registry being filled first.
        event.register(Registries.BLOCK, registry -> {
            SQUARE = new NativeCouplerBlock(properties());
            SLAB = new NativeCouplerBlock.Slab(properties());
            registry.register(SQUARE_ID, SQUARE);
            registry.register(SLAB_ID, SLAB);
        });
        event.register(Registries.ITEM, registry -> {
            registry.register(SQUARE_ID, new BlockItem(SQUARE, new Item.Properties()));
            registry.register(SLAB_ID, new BlockItem(SLAB, new Item.Properties()));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, registry -> {
            // One block entity type serves both blocks and is registered under the square
            // coupler's id.
            ENTITY = BlockEntityType.Builder.of(NativeCouplerEntity::new, SQUARE, SLAB).build(null);
            registry.register(SQUARE_ID, ENTITY);
        });
        event.register(Registries.MENU, registry -> {
            // This is the client-side factory; it reads the position that open writes into the
            // buffer.
            MENU = IMenuTypeExtension.create((window, inventory, buffer) ->
                new NativeCouplerMenu(MENU, window, inventory.player, buffer.readBlockPos()));
            registry.register(MENU_ID, MENU);
        });
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(ResourceLocation.fromNamespaceAndPath(
            "evmevel", "evmevel"))) {
            event.accept(SQUARE);
            event.accept(SLAB);
        }
    }

    /**
     * Returns true on both sides once the checks pass, so the client reports success without
     * opening anything itself. The checks are: chunk loaded, a coupler entity that is not inert, a
     * position not reserved by a transfer hold, and edit permission.
     */
    public static boolean open(Player player, Level level, BlockPos position) {
        if (!level.hasChunkAt(position)
            || !(level.getBlockEntity(position) instanceof NativeCouplerEntity coupler)
            || coupler.inert() || NativeTransferHolds.reserved(level, position)
            || !NativeConfigurationAccess.canEditDialog(player, coupler))
            return false;
        if (player instanceof ServerPlayer server) {
            // The entity's update packet goes out before the menu, so the client has the coupler's
            // current data when the screen opens.
            server.connection.send(coupler.getUpdatePacket());
            server.openMenu(new SimpleMenuProvider((window, inventory, menuPlayer) ->
                new NativeCouplerMenu(MENU, window, coupler),
                coupler.getBlockState().getBlock().getName()),
                buffer -> buffer.writeBlockPos(position));
        }
        return true;
    }

    /**
     * An edit is rejected unless it runs on the server thread and the player's open menu is a
     * coupler menu with the same window id and position that is still valid. Otherwise it returns
     * whatever configure reports.
     */
    static boolean apply(ServerPlayer player, Edit edit) {
        if (!player.getServer().isSameThread()
            || !(player.containerMenu instanceof NativeCouplerMenu menu)
            || menu.containerId != edit.window
            || !menu.owner.getBlockPos().equals(edit.pos)
            || !menu.stillValid(player)) return false;
        return menu.owner.configure(edit.bank, edit.inverted, edit.articulated);
    }

    @SubscribeEvent public static void network(RegisterPayloadHandlersEvent event) {
        // The protocol version is "1"; enqueueWork moves the handler onto the server thread, which
        // apply requires.
        event.registrar("1").playToServer(Edit.TYPE, Edit.CODEC, (payload, context) ->
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) apply(player, payload);
            }));
    }

    private NativeCouplerBindings() {}
}
