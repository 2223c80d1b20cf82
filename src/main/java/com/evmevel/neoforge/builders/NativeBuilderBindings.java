/*
 * Registers the builder core blocks, the shared part block, their block entity types and the menu,
 * then exposes energy, item and fluid capabilities and routes player clicks on a formed structure
 * to its core entity. Any clicked or queried position is resolved to the owning core, with part
 * entities deferring to root(). Capability handlers recheck the port conditions on each transfer,
 * so a handler obtained earlier stops accepting once the structure unforms or leaves production.
 * Click targets are found by projecting the player's look ray onto planes given in layout-local
 * coordinates and converted with world().
 */
package com.evmevel.neoforge.builders;

import com.evmevel.machines.BuilderOutputBounds;
import com.evmevel.machines.CoreLayout;
import com.evmevel.machines.SynthesisPresentation;
import com.evmevel.neoforge.rack.NativeBatteryModule;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Subscribes on the mod bus; every handler returns early when the system property
 * "evmevel.builders" disables builders.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeBuilderBindings {
    /**
     * Keyed by design id in the order of NativeBuilderDesigns.ALL; filled by the block
     * registration lambda and later read for items, the core block entity type and the creative
     * tab.
     */
    public static final Map<String, NativeBuilderCoreBlock> CORES =
            new LinkedHashMap<>();
    /**
     * These stay null until their registry events run; open() checks MENU for that reason.
     */
    public static NativeBuilderPartBlock PART;
    public static BlockEntityType<NativeBuilderEntity> ENTITY;
    public static BlockEntityType<NativeBuilderPartEntity> PART_ENTITY;
    public static MenuType<NativeBuilderMenu> MENU;

    /**
     * An absent property counts as enabled; any value other than "true" (ignoring case) disables
     * every handler here.
     */
    public static boolean enabled() {
        return Boolean.parseBoolean(System.getProperty("evmevel.builders", "true"));
    }
    private static ResourceLocation id(String key) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", key);
    }

    /**
     * The item lambda looks cores up in CORES and the block entity lambda reads CORES and PART, so
     * both depend on the block lambda having run first.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.BLOCK, h -> {
            for (NativeBuilderDesigns.Design design : NativeBuilderDesigns.ALL) {
                var block = new NativeBuilderCoreBlock(design, BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5f,6f).requiresCorrectToolForDrops().noOcclusion().sound(SoundType.METAL));
                CORES.put(design.id(), block);
                h.register(id(design.block()), block);
            }
            // With no loot table, breaking a part block drops nothing.
            PART = new NativeBuilderPartBlock(BlockBehaviour.Properties.of().strength(5f,6f).noOcclusion().noLootTable());
            h.register(id("constructor_part"), PART);
        });
        event.register(Registries.ITEM, h -> {
            for (NativeBuilderDesigns.Design design : NativeBuilderDesigns.ALL) {
                h.register(id(design.block()), new BlockItem(CORES.get(design.id()), new Item.Properties()));
            }
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // A single block entity type covers every core block, whatever its design.
            ENTITY = BlockEntityType.Builder.of(NativeBuilderEntity::new, CORES.values().toArray(Block[]::new)).build(null);
            PART_ENTITY = BlockEntityType.Builder.of(NativeBuilderPartEntity::new, PART).build(null);
            h.register(id("constructor_core"), ENTITY); h.register(id("constructor_part"), PART_ENTITY);
            NativeBuilderTransactions.register();
        });
        event.register(Registries.MENU, h -> {
            // The client-side factory reads the core position that open() writes into the buffer;
            // MENU is read when the lambda runs, after the assignment.
            MENU = IMenuTypeExtension.create((window, inventory, buffer) -> new NativeBuilderMenu(MENU, window, inventory, buffer.readBlockPos()));
            h.register(id("synthesis_tower"), MENU);
        });
    }
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab with id evmevel:evmevel receives the cores; the part block is not added.
        if (!enabled() || !event.getTabKey().location().equals(id("evmevel"))) return;
        for (Block block : CORES.values()) event.accept(block);
    }
    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event) {
        if (!enabled()) return;
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ENTITY,
                (blockEntity, side) -> energy(blockEntity, blockEntity.getBlockPos(), side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, PART_ENTITY,
                (blockEntity, side) -> energy(blockEntity.root(), blockEntity.getBlockPos(), side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY,
                (blockEntity, side) -> items(blockEntity, blockEntity.getBlockPos(), side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, PART_ENTITY,
                (blockEntity, side) -> items(blockEntity.root(), blockEntity.getBlockPos(), side));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, PART_ENTITY,
                (blockEntity, side) -> blockEntity.maxwellInlet(side));
    }
    /**
     * A port is open only on a formed core in production with a non-null side. Energy needs
     * powerPort(pos); items need pos to equal itemPort(). Allowed faces are the back (opposite of
     * facing) and the bottom, and items also accept the counter-clockwise face. Example: facing
     * NORTH gives energy from SOUTH or DOWN, and items from SOUTH, DOWN or WEST.
     */
    private static boolean port(NativeBuilderEntity tile, BlockPos pos, Direction side, boolean power) {
        return tile != null && tile.available() && tile.formed() && tile.production()
                && side != null
                && (power ? tile.powerPort(pos)
                : pos.equals(tile.itemPort()))
                && (side == tile.facing().getOpposite() || side == Direction.DOWN
                || (!power && side == tile.facing().getCounterClockWise()));
    }
    /**
     * Lets callers recognise handlers created here through the private marker interfaces below.
     */
    public static boolean nativePort(Object capability) {
        return capability instanceof BuilderEnergy || capability instanceof BuilderItems;
    }

    private interface BuilderEnergy extends IEnergyStorage {}
    private interface BuilderItems extends IItemHandler {}

    /**
     * Returns null when the port is closed at lookup time. Receiving rechecks the port on each
     * call, extraction yields 0, and the stored and capacity values come straight from the core's
     * runtime energy.
     */
    private static IEnergyStorage energy(
            NativeBuilderEntity tile, BlockPos pos, Direction side) {
        if (!port(tile, pos, side, true)) return null;
        return new BuilderEnergy() {
            @Override public int receiveEnergy(int amount, boolean s) {
                return port(tile, pos, side, true) ? tile.runtime.energy.receiveEnergy(amount, s) : 0;
            }
            @Override public int extractEnergy(int amount, boolean s) { return 0; }
            @Override public int getEnergyStored() { return tile.runtime.energy.getEnergyStored(); }
            @Override public int getMaxEnergyStored() {
                return tile.runtime.energy.getMaxEnergyStored();
            }
            @Override public boolean canReceive() {
                return port(tile, pos, side, true);
            }
            @Override public boolean canExtract() {
                return false;
            }
        };
    }

    /**
     * Presents one virtual slot mapped onto a physical core slot. The back face maps to input slot
     * 0; the bottom and the counter-clockwise face map to output slot 1.
     */
    private static IItemHandler items(
            NativeBuilderEntity tile, BlockPos pos, Direction side) {
        if (!port(tile, pos, side, false))
            return null;
        boolean input = side == tile.facing().getOpposite();
        // The input side exposes physical slot zero; other sides expose the output slot one.
        int physical = input ? 0 : 1;
        return new BuilderItems() {
            @Override public int getSlots() { return 1; }
            @Override public ItemStack getStackInSlot(int slot) {
                return slot == 0 ? tile.stack(physical) : ItemStack.EMPTY;
            }
            @Override public int getSlotLimit(int slot) {
                // While digitizing, the input side holds at most one item; other virtual slot
                // indices report a limit of 0.
                return slot != 0 ? 0 : input && tile.digitizing() ? 1 : 64;
            }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                // Only the input side accepts insertion, so output-side handlers reject every
                // stack here.
                return slot == 0 && input && tile.canPlaceItem(0, stack);
            }
            @Override public ItemStack insertItem(
                    int slot, ItemStack stack, boolean s) {
                if (!port(tile, pos, side, false) || !isItemValid(slot, stack))
                    return stack;
                // Insertion always targets physical slot 0, because isItemValid has already
                // required the input side.
                ItemStack existing = tile.getItem(0);
                if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack))
                    return stack;
                // Example: limit 64, max stack size 16, 10 already stored, 20 offered gives
                // min(20, 16 - 10) = 6 inserted and 14 returned.
                int n = Math.min(stack.getCount(),
                        Math.min(getSlotLimit(slot), stack.getMaxStackSize())
                                - existing.getCount());
                if (n <= 0)
                    return stack;
                if (!s) {
                    // An empty slot takes a new copy through own(); otherwise the stored stack is
                    // grown in place and changed() is called afterwards.
                    if (existing.isEmpty()) tile.own(0, stack.copyWithCount(n));
                    else {
                        existing.grow(n);
                        tile.changed();
                    }
                }
                // In simulation nothing is stored, but the same remainder is reported.
                return stack.copyWithCount(stack.getCount() - n);
            }
            @Override public ItemStack extractItem(int slot, int n, boolean s) {
                // Extraction is limited to output-side handlers and is refused while digitizing.
                if (slot != 0 || input || tile.digitizing() || n <= 0
                        || !port(tile, pos, side, false))
                    return ItemStack.EMPTY;
                ItemStack stack = tile.getItem(1);
                // A simulated extraction returns a copy capped at n and leaves slot 1 untouched.
                return s ? stack.copyWithCount(Math.min(n, stack.getCount()))
                        : tile.removeItem(1, n);
            }
        };
    }

    /**
     * Returns null when NativeBuilderFormation.loaded rejects the position or when no builder
     * entity is present there; a part resolves to its root.
     */
    public static NativeBuilderEntity ownerAt(net.minecraft.world.level.Level l, BlockPos p) {
        if (!NativeBuilderFormation.loaded(l, p)) return null;
        BlockEntity raw = l.getBlockEntity(p);
        return raw instanceof NativeBuilderEntity owner ? owner
                : raw instanceof NativeBuilderPartEntity part ? part.root() : null;
    }
    /**
     * Drive designs open their own screen. Otherwise the menu opens only in production. The server
     * sends the core's update packet first so the client entity is current when the menu opens;
     * the client path returns true without opening anything.
     */
    public static boolean open(net.minecraft.world.entity.player.Player p,
                               net.minecraft.world.level.Level l, BlockPos pos) {
        NativeBuilderEntity owner = ownerAt(l, pos);
        if (owner == null || !owner.formed() || !owner.canUse(p)) return false;
        if (owner.drive() != null) return NativeDriveBindings.open(p, owner, pos);
        if (!owner.production() || MENU == null) return false;
        if (p instanceof ServerPlayer actor) {
            actor.connection.send(
                    owner.getUpdatePacket());
            // The server builds the menu from the entity itself, while the client rebuilds it from
            // the position written here.
            actor.openMenu(new SimpleMenuProvider((w, inv, ignored) -> new NativeBuilderMenu(
                    MENU, w, inv, owner), owner.getBlockState().getBlock().getName()),
                    (net.minecraft.network.RegistryFriendlyByteBuf b) -> b.writeBlockPos(owner.getBlockPos()));
        }
        return true;
    }

    /**
     * A held block item is handled by the machine only when, without sneaking, the player aims
     * into the output enclosure and either the core is digitizing with an eligible stack or output
     * slot 1 holds something. Otherwise the default block interaction is skipped so the item's own
     * use, such as placement, can proceed.
     */
    public static net.minecraft.world.ItemInteractionResult itemInteraction(
            net.minecraft.world.entity.player.Player player, net.minecraft.world.level.Level level,
            BlockPos pos, InteractionHand hand, ItemStack stack) {
        if (stack.getItem() instanceof BlockItem) {
            NativeBuilderEntity owner = ownerAt(level, pos);
            boolean enclosure = owner != null && owner.formed()
                    && owner.production() && owner.canUse(player)
                    && !player.isShiftKeyDown()
                    && (owner.digitizing() && NativeBlockRecipeData.eligible(stack)
                    || !owner.digitizing() && !owner.getItem(1).isEmpty())
                    && enclosure(owner, player);
            if (!enclosure) return net.minecraft.world.ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return interact(player, level, pos, hand)
                ? net.minecraft.world.ItemInteractionResult.SUCCESS
                : net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    /**
     * Steps run in order: an unformed structure gets a formation request, sneaking gets the other
     * kind of request, then mounting is tried, then activity cycling, and finally the menu. The
     * client reports success as soon as a usable owner is found.
     */
    public static boolean interact(net.minecraft.world.entity.player.Player p,
                                   net.minecraft.world.level.Level l, BlockPos pos,
                                   InteractionHand hand) {
        NativeBuilderEntity t = ownerAt(l, pos);
        if (t == null || !t.canUse(p)) return false;
        if (l.isClientSide) return true;
        if (!(p instanceof ServerPlayer actor)) return false;
        try {
            if (!t.formed()) return NativeBuilderTransactions.request(t, actor, true);
            if (p.isShiftKeyDown()) return NativeBuilderTransactions.request(t, actor, false);
            // Because && binds tighter than ||, production mounting is tried first and drive
            // mounting only if that fails.
            if (t.production() && mount(t, p, hand)
                    || t.drive() != null && driveMount(t, p, hand)) return true;
            if (t.cycleActivity()) {
                actor.displayClientMessage(Component.literal("Activity "
                        + t.drive().activityLabel(t.driveActivity())), true);
                return true;
            }
            return open(p, l, pos);
        } catch (IllegalArgumentException refused) {
            p.displayClientMessage(Component.literal(refused.getMessage()), true);
            return true;
        }
    }

    /**
     * Maps layout-local coordinates to world space, with the origin at the core position minus the
     * pivot and rotation chosen by facing; NORTH and any other value use the identity. Example:
     * facing SOUTH, width 3, depth 2, local (0.5, 0, 0.5) gives origin + (2.5, 0, 1.5).
     */
    public static Vec3 world(NativeBuilderEntity t, double x, double y, double z) {
        CoreLayout shape = t.layout();
        BlockPos origin = t.getBlockPos().offset(-shape.pivotX(), 0, -shape.pivotZ());
        return switch (t.facing()) {
            case SOUTH -> new Vec3(origin.getX() + shape.width - x, origin.getY() + y, origin.getZ() + shape.depth - z);
            case WEST -> new Vec3(origin.getX() + z, origin.getY() + y, origin.getZ() + shape.width - x);
            case EAST -> new Vec3(origin.getX() + shape.depth - z, origin.getY() + y, origin.getZ() + x);
            default -> new Vec3(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
        };
    }

    /**
     * Intersects the look ray, scaled to interaction reach, with the plane through the target
     * centre whose normal is the facing.
     */
    private static boolean hit(
            NativeBuilderEntity t, net.minecraft.world.entity.player.Player p,
            double x, double y, double z, double w, double h) {
        Vec3 center = world(t, x, y, z);
        Vec3 normal = Vec3.atLowerCornerOf(t.facing().getNormal());
        Vec3 start = p.getEyePosition();
        Vec3 delta = p.getLookAngle().scale(p.blockInteractionRange());
        double div = delta.dot(normal);
        // A non-negative dot product means the ray runs parallel to the plane or points away from
        // it, so the front face cannot be hit.
        if (div >= -.00000001) return false;
        double time = center.subtract(start).dot(normal) / div;
        // A time outside 0..1 puts the plane behind the eye or beyond reach.
        if (time < 0 || time > 1) return false;
        Vec3 local = start.add(delta.scale(time)).subtract(center);
        Vec3 u = Vec3.atLowerCornerOf(t.facing().getClockWise().getNormal());
        // The hit point is measured along the face's horizontal axis and vertically, with a margin
        // of .035; for a .375 square that allows .2225 from the centre.
        return Math.abs(local.dot(u)) <= w / 2 + .035
                && Math.abs(local.y) <= h / 2 + .035;
    }
    /**
     * Uses the same projection onto the rack's front plane through the rack centre, and returns -1
     * when that plane is not hit.
     */
    private static int batteryBay(
            NativeBuilderEntity t, net.minecraft.world.entity.player.Player p) {
        SynthesisPresentation.Spec spec = SynthesisPresentation.forMachine(t.design().id());
        double x = spec.rackX + .5, y = spec.rackY + .5, z = spec.rackFront();
        Vec3 center = world(t, x, y, z);
        Vec3 normal = Vec3.atLowerCornerOf(t.facing().getNormal());
        Vec3 start = p.getEyePosition();
        Vec3 delta = p.getLookAngle().scale(p.blockInteractionRange());
        double div = delta.dot(normal);
        if (div >= -.00000001) return -1;
        double time = center.subtract(start).dot(normal) / div;
        if (time < 0 || time > 1) return -1;
        Vec3 point = start.add(delta.scale(time)).subtract(center);
        // The world offset of one local x unit turns the hit point back into a local x position
        // for bayAt.
        Vec3 right = world(t, x + 1, y, z).subtract(center);
        return spec.bayAt(x + point.dot(right), y + point.y);
    }
    /**
     * The two corners of the output bounds may swap order after rotation, and AABB orders them
     * itself; the test is whether the reach-length look ray clips the box.
     */
    private static boolean enclosure(
            NativeBuilderEntity t, net.minecraft.world.entity.player.Player p) {
        BuilderOutputBounds bounds = BuilderOutputBounds.forMachine(t.design().id());
        Vec3 a = world(t, bounds.minX, bounds.minY, bounds.minZ);
        Vec3 b = world(t, bounds.maxX, bounds.maxY, bounds.maxZ);
        Vec3 eye = p.getEyePosition();
        return new AABB(a, b).clip(eye, eye.add(p.getLookAngle()
                .scale(p.blockInteractionRange()))).isPresent();
    }
    /**
     * Tries the battery bay first, then the chip slot 3, then either digitizer input slot 0 or a
     * pickup from output slot 1. Each branch moves a single item.
     */
    private static boolean mount(NativeBuilderEntity t,
                                 net.minecraft.world.entity.player.Player p,
                                 InteractionHand hand) {
        ItemStack held = p.getItemInHand(hand);
        int bay = batteryBay(t, p);
        if (bay >= 0) {
            int slot = NativeBuilderEntity.batterySlot(bay);
            if (t.getItem(slot).isEmpty()
                    && NativeBatteryModule.valid(held)) {
                t.own(slot, held.copyWithCount(1));
                held.shrink(1);
                return true;
            }
            if (held.isEmpty() && !t.getItem(slot).isEmpty()) {
                // A removed battery goes straight into the empty hand.
                p.setItemInHand(hand, t.removeItemNoUpdate(slot));
                return true;
            }
        }
        SynthesisPresentation.Spec spec = SynthesisPresentation.forMachine(t.design().id());
        if (hit(t, p, spec.chipX, spec.chipY, spec.chipZ, .375, .375)) {
            if (t.getItem(3).isEmpty()
                    && t.canPlaceItem(3, held)) {
                t.own(3, held.copyWithCount(1));
                held.shrink(1);
                return true;
            }
            if (held.isEmpty() && !t.getItem(3).isEmpty()) {
                ItemStack chip = t.removeItemNoUpdate(3);
                if (!p.getInventory().add(chip))
                    p.drop(chip, false);
                return true;
            }
        }
        // When digitizing, the player must aim into the enclosure; creative players keep the held
        // item when inserting.
        if (t.digitizing()) {
            if (!enclosure(t, p))
                return false;
            if (t.getItem(0).isEmpty()
                    && t.canPlaceItem(0, held)) {
                t.own(0, held.copyWithCount(1));
                if (!p.isCreative())
                    held.shrink(1);
                return true;
            }
            if (held.isEmpty() && !t.getItem(0).isEmpty()) {
                ItemStack source = t.removeItem(0, 1);
                if (!p.getInventory().add(source))
                    p.drop(source, false);
                return true;
            }
            return false;
        }
        // Outside digitizing, one item is taken from output slot 1 when the enclosure is targeted,
        // and is dropped if the inventory is full.
        if (t.getItem(1).isEmpty() || !enclosure(t, p))
            return false;
        ItemStack taken = t.removeItem(1, 1);
        if (!p.getInventory().add(taken)) p.drop(taken, false);
        return true;
    }
    /**
     * Drive designs only handle the chip slot, and only when the design has a chip and the ray
     * hits its rectangle.
     */
    private static boolean driveMount(
            NativeBuilderEntity tile, net.minecraft.world.entity.player.Player player,
            InteractionHand hand) {
        NativeDriveDesign spec = tile.drive();
        if (!spec.hasChip() || !hit(tile, player, spec.chipX, spec.chipY,
                spec.chipZ, spec.chipWidth, spec.chipHeight)) return false;
        ItemStack held = player.getItemInHand(hand);
        if (tile.getItem(3).isEmpty() && tile.canPlaceItem(3, held)) {
            tile.own(3, held.copyWithCount(1));
            if (!player.isCreative()) held.shrink(1);
            return true;
        }
        if (held.isEmpty() && !tile.getItem(3).isEmpty()) {
            ItemStack chip = tile.removeItemNoUpdate(3);
            if (!player.getInventory().add(chip)) player.drop(chip, false);
            return true;
        }
        return false;
    }

    private NativeBuilderBindings() {}
}
