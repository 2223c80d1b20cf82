/*
 * Registers the seat blocks, items, block-entity types, the mount entity type and the seat menu
 * type on the mod event bus, and keeps them in static maps and fields that the rest of the seating
 * code reads. The registration callbacks and the creative-tab listing do nothing when the
 * "evmevel.seating" property is set to anything other than "true". Items and block-entity types
 * look up BLOCKS, so they depend on the block registry callback running first. open uses the
 * player's look ray to choose between the plain seat menu and the screen editor on a throttle,
 * grip or touch panel, and it opens menus only on the server thread.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.screen.NativeScreenMenu;
import com.evmevel.neoforge.screen.NativeScreenRegistrations;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeSeatBindings {
    /**
     * register fills these maps. EnumMap iterates in NativeSeatKind declaration order, so the
     * creative tab lists the items in that order.
     */
    public static final Map<NativeSeatKind, NativeSeatBlock> BLOCKS = new EnumMap<>(NativeSeatKind.class);
    public static final Map<NativeSeatKind, NativeSeatItem> ITEMS = new EnumMap<>(NativeSeatKind.class);
    /**
     * LUXURY and MILITARY map to the same BlockEntityType instance, and every other kind has its
     * own type.
     */
    public static final Map<NativeSeatKind, BlockEntityType<NativeChairEntity>> ENTITIES = new EnumMap<>(NativeSeatKind.class);
    /**
     * MOUNT and MENU stay null until their registry callbacks run, and they remain null when
     * seating is disabled, which is why open checks MENU.
     */
    public static EntityType<NativeChairMount> MOUNT;
    public static MenuType<NativeSeatMenu> MENU;

    /**
     * The block is cast to NativeSeatBlock, so any other block throws ClassCastException. The
     * result is null when registration was skipped.
     */
    public static BlockEntityType<NativeChairEntity> type(BlockState state) {
        return ENTITIES.get(((NativeSeatBlock) state.getBlock()).kind);
    }

    public static boolean enabled() {
        // The property is read on each call. When it is missing, seating counts as enabled. Any
        // value other than a case-insensitive "true" disables it.
        return Boolean.parseBoolean(System.getProperty("evmevel.seating", "true"));
    }

    /**
     * Every seat registry name, and the creative tab matched in creative, uses the "evmevel"
     * namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.BLOCK, h -> {
            for (NativeSeatKind kind : NativeSeatKind.values()) {
                // noOcclusion keeps neighbouring faces from being culled, and dynamicShape lets
                // the collision shape vary by state.
                BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5f, 6f).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops().noOcclusion().dynamicShape();
                // Only ADVANCED and COCKPIT use subclasses. Every other kind is a plain
                // NativeSeatBlock that carries its kind.
                NativeSeatBlock block = switch (kind) {
                    case ADVANCED -> new NativeAdvancedChairBlock(properties);
                    case COCKPIT -> new NativeCockpitBlock(properties);
                    default -> new NativeSeatBlock(kind, properties);
                };
                BLOCKS.put(kind, block);
                h.register(id(kind.id), block);
            }
        });
        event.register(Registries.ITEM, h -> {
            for (NativeSeatKind kind : NativeSeatKind.values()) {
                // Each item wraps the block stored for the same kind. BLOCKS must already hold
                // that block, or the item would get null.
                NativeSeatItem item = new NativeSeatItem(BLOCKS.get(kind), new Item.Properties());
                ITEMS.put(kind, item);
                h.register(id(kind.id), item);
            }
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // These five roots produce five types. LUXURY also covers MILITARY, so the two
            // connected seats share one type registered as "connected_seat". MILITARY is not a
            // root of its own.
            for (NativeSeatKind root : new NativeSeatKind[]{NativeSeatKind.CHAIR, NativeSeatKind.LUXURY, NativeSeatKind.PILOT, NativeSeatKind.ADVANCED, NativeSeatKind.COCKPIT}) {
                List<NativeSeatKind> kinds = root == NativeSeatKind.LUXURY
                    ? List.of(NativeSeatKind.LUXURY, NativeSeatKind.MILITARY) : List.of(root);
                // The type accepts every block in kinds, so a NativeChairEntity can exist on
                // either connected seat block.
                BlockEntityType<NativeChairEntity> type = BlockEntityType.Builder.of(
                    NativeChairEntity::new,
                    kinds.stream().map(BLOCKS::get).toArray(Block[]::new)).build(null);
                for (NativeSeatKind kind : kinds) ENTITIES.put(kind, type);
                h.register(id(root == NativeSeatKind.LUXURY ? "connected_seat" : root.id), type);
            }
        });
        event.register(Registries.ENTITY_TYPE, h -> {
            // The mount has a hitbox of 0.01 by 0.01 blocks and cannot be summoned by command.
            MOUNT = EntityType.Builder.of(NativeChairMount::new, MobCategory.MISC)
                .sized(0.01f, 0.01f).clientTrackingRange(8).updateInterval(10)
                .noSummon().build("evmevel:chair_seat");
            h.register(id("chair_seat"), MOUNT);
        });
        event.register(Registries.MENU, h -> {
            // This is the client factory. It reads the position, then reads an armrest byte only
            // if one was written; otherwise it uses 3. open writes only the position, so menus
            // opened there get 3 on the client. MENU is already assigned when the lambda runs.
            MENU = IMenuTypeExtension.create((window, inventory, buffer) ->
                new NativeSeatMenu(MENU, window, inventory, buffer.readBlockPos(),
                    buffer.isReadable() ? buffer.readUnsignedByte() : 3));
            h.register(id("programmable_chair"), MENU);
        });
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // Each payload class registers its own handlers. This runs even when seating is disabled.
        NativeSeatPayload.register(event);
        NativeChairArmrestPayload.register(event);
        NativeCockpitOptionsPayload.register(event);
        NativeCockpitPilotPayload.register(event);
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab with id evmevel:evmevel receives the items.
        if (!enabled() || !event.getTabKey().location().equals(id("evmevel"))) return;
        for (NativeSeatItem item : ITEMS.values()) event.accept(item);
    }

    /**
     * Returns true when the interaction is handled, including on the client where nothing is
     * opened, and false to let it pass. An ADVANCED seat must be complete before any menu opens.
     */
    public static boolean open(Player actor, Level world, BlockPos pos) {
        if (!enabled() || MENU == null || !NativeSeatBlock.loaded(world, pos)) return false;
        NativeChairEntity owner = NativeSeatBlock.owner(world, pos);
        if (owner == null || !NativeConfigurationAccess.canEditDialog(actor, owner)
            || owner.kind() == NativeSeatKind.ADVANCED && !((NativeSeatBlock) owner.getBlockState().getBlock()).complete(world, owner.getBlockPos())) return false;
        // Seats with a touch surface never open the plain menu. The ray is tested against cockpit
        // throttles or advanced grips first, then falls back to the touch panel, whose pick may be
        // null.
        if (owner.cockpitTouch() != null) {
            Vec3 start = actor.getEyePosition();
            // The ray length is the player's interaction range capped at 8 blocks. For example, a
            // range of 4.5 gives a 4.5-block ray, and a range of 10 gives 8.
            Vec3 end = start.add(actor.getViewVector(1).scale(Math.min(8, actor.blockInteractionRange())));
            if (owner.kind() == NativeSeatKind.COCKPIT) {
                NativeCockpitThrottle.Hit grip = NativeCockpitThrottle.pick(owner,
                    owner.getBlockState().getValue(NativeSeatBlock.FACING), pos, start, end);
                if (grip != null) return openThrottle(actor, owner, pos, grip);
            }
            if (owner.kind() == NativeSeatKind.ADVANCED) {
                NativeAdvancedChairGeometry.GripHit grip = NativeAdvancedChairGeometry.grip(
                    owner, owner.getBlockState().getValue(NativeSeatBlock.FACING), pos, start, end);
                if (grip != null) return openGrip(actor, owner, pos, grip.index(), grip.hit());
            }
            return openSurface(actor, owner, pos, owner.cockpitTouch().pick(pos, start, end));
        }
        if (actor instanceof ServerPlayer player) {
            // Calls from a thread other than the server thread report the interaction as
            // unhandled.
            if (!player.getServer().isSameThread()) return false;
            // The server builds its menu directly from owner, while the client rebuilds its menu
            // from the written position.
            player.openMenu(new SimpleMenuProvider((window, inventory, ignored) ->
                    new NativeSeatMenu(MENU, window, owner),
                owner.getBlockState().getBlock().getName()), buffer -> buffer.writeBlockPos(owner.getBlockPos()));
        }
        return true;
    }

    private static boolean openThrottle(Player actor, NativeChairEntity owner,
            BlockPos pos, NativeCockpitThrottle.Hit grip) {
        return openGrip(actor, owner, pos, grip.index(), grip.ray());
    }

    /**
     * Unlike the surface path, this requires canConfigure and checks item use on the hit face.
     * side minus 3 becomes the throttle index, so grip index 4 gives throttle 1. An index below 3
     * gives a negative throttle, which openEditor does not write. The editor slot is 2 for
     * cockpits and 0 for other seats.
     */
    private static boolean openGrip(Player actor, NativeChairEntity owner,
            BlockPos pos, int side, BlockHitResult hit) {
        Level world = owner.getLevel();
        if (!NativeConfigurationAccess.canConfigure(actor)
            || !((NativeSeatBlock) owner.getBlockState().getBlock()).complete(world, owner.getBlockPos())
            || !world.mayInteract(actor, pos)
            || !actor.mayUseItemAt(pos, hit.getDirection(), actor.getMainHandItem())) return false;
        if (actor instanceof ServerPlayer player) {
            if (!player.getServer().isSameThread()
                || !NativeSeatBlock.matchesAuthoredHit(world, actor, pos, hit)) return false;
            openEditor(player, owner, owner.kind() == NativeSeatKind.COCKPIT ? 2 : 0, side - 3);
        }
        return true;
    }

    /**
     * A null panel means the ray hit no panel. Cockpits then open slot 2 and other seats slot 0.
     * No throttle is sent in either case, because -1 is passed.
     */
    static boolean openSurface(Player actor, NativeChairEntity owner,
            BlockPos pos, NativeCockpitTouch.Pick panel) {
        Level world = owner.getLevel();
        if (!NativeConfigurationAccess.canEditDialog(actor, owner)
            || !((NativeSeatBlock) owner.getBlockState().getBlock()).complete(world, owner.getBlockPos())
            || !world.mayInteract(actor, pos)
            || !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem())) return false;
        int slot = panel == null ? 0 : panel.slot();
        if (actor instanceof ServerPlayer player) {
            if (!player.getServer().isSameThread()
                || panel != null && !NativeSeatBlock.matchesAuthoredHit(world, actor, pos, panel.hit())) return false;
            openEditor(player, owner, panel == null && owner.kind() == NativeSeatKind.COCKPIT ? 2 : slot, -1);
        }
        return true;
    }

    private static void openEditor(ServerPlayer player, NativeChairEntity owner, int slot, int throttle) {
        MenuType<NativeScreenMenu> menu = NativeScreenRegistrations.MENU.get();
        // The seat's update packet is sent before the menu opens, so the client already holds the
        // block entity's data when the editor appears.
        player.connection.send(owner.getUpdatePacket());
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                new NativeScreenMenu(menu, id, owner, slot, throttle),
            owner.getBlockState().getBlock().getName()), buffer -> {
            buffer.writeBlockPos(owner.getBlockPos());
            buffer.writeByte(slot);
            if (throttle >= 0) buffer.writeByte(throttle);
        });
    }

    private NativeSeatBindings() {}
}
