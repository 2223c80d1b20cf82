/*
 * Tracks ground vehicles per world as they join, and keeps a per-view index of observer sources,
 * arms and navigation tables that is rebuilt whenever the view's tileRevision changes. Static
 * helpers walk chains of nested VehicleWorld views, through crafts, arm payloads or view origins,
 * to reach the host world and its coordinates, optionally shifted into the cruise frame. Observer
 * lookups recurse through arm payload views up to a fixed depth, and quarantine any arm whose view
 * throws. Player interaction helpers check liveness, reach and edit rights in the physical world
 * before routing clicks to tables, glass displays and screens.
 */
package com.evmevel.navigation;

import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Vehicle-local UI and source registry. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class NavigationVehicle {
    private NavigationVehicle() {
    }

    /**
     * Keyed by world; each value is a weak set, so vehicles that are collected drop out without
     * explicit removal, and a whole world's entry is removed on unload.
     */
    private static final Map<World, Set<EntityGroundVehicle>> VEHICLES =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * Weak keys let a discarded view release its cached index; entries are replaced when stale
     * rather than updated.
     */
    private static final Map<com.evmevel.vehicle.VehicleWorld, Index> INDEX =
            Collections.synchronizedMap(
                    new WeakHashMap<>());

    /**
     * Snapshot of tile positions taken at one tileRevision; it stores positions only, so readers
     * must fetch the tile again and recheck its type before use.
     */
    private static final class Index {
        final int revision;
        final List<BlockPos> sources = new ArrayList<>();
        final List<BlockPos> arms = new ArrayList<>();
        final List<BlockPos> tables = new ArrayList<>();

        Index(com.evmevel.vehicle.VehicleWorld world) {
            revision = world.tileRevision;
            for (Map.Entry<BlockPos, TileEntity> entry
                    : world.tiles.entrySet()) {
                TileEntity tile = entry.getValue();
                // Only constructors whose observer() holds are listed; whether they are formed is
                // checked later, at lookup time, since that can change without a revision bump.
                if (tile instanceof TileEntityConstructor
                        && ((TileEntityConstructor) tile).observer()) {
                    sources.add(entry.getKey());
                }
                if (tile instanceof com.evmevel.gear.GearTileEntity) {
                    arms.add(entry.getKey());
                }
                if (tile instanceof TileEntityNavigationTable) {
                    tables.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Rebuilds on a miss or a revision mismatch, for example cached revision 4 against a view now
     * at 5, and caches the new snapshot.
     */
    private static Index index(com.evmevel.vehicle.VehicleWorld world) {
        Index found = INDEX.get(world);
        if (found == null || found.revision != world.tileRevision) {
            found = new Index(world);
            INDEX.put(world, found);
        }
        return found;
    }

    @SubscribeEvent
    public static void joined(EntityJoinWorldEvent event) {
        if (!event.getWorld().field_72995_K
                && event.getEntity() instanceof EntityGroundVehicle) {
            // The set is created on the first vehicle seen in a world.
            VEHICLES.computeIfAbsent(event.getWorld(), w -> Collections.newSetFromMap(new WeakHashMap<>()))
                    .add((EntityGroundVehicle) event.getEntity());
        }
    }

    @SubscribeEvent
    public static void unloaded(WorldEvent.Unload event) {
        VEHICLES.remove(event.getWorld());
        // Any world unload drops every cached index, not only that world's; each rebuilds lazily
        // on its next index() call.
        INDEX.clear();
    }

    /**
     * Prunes entries that are flagged by field_70128_L, now belong to another world, or are no
     * longer what that world returns for their id, then returns the backing set itself rather than
     * a copy.
     */
    static Collection<EntityGroundVehicle> vehicles(World world) {
        Set<EntityGroundVehicle> set = VEHICLES.get(world);
        if (set == null) {
            return Collections.emptyList();
        }
        set.removeIf(c -> c.field_70128_L || c.field_70170_p != world
                || c.field_70170_p.func_73045_a(c.func_145782_y()) != c);
        return set;
    }

    /** Formed, fully committed, and not presently being disposed of. */
    public static boolean live(EntityGroundVehicle craft) {
        return craft != null && !craft.field_70128_L && craft.structure != null
                && craft.view != null && !craft.ownershipBlocked
                && !craft.transferInProgress;
    }

    /** Physical host world beneath any nested vehicle views. */
    public static World physicalWorld(World world) {
        // The depth cap of 10 bounds the walk if parents form a loop; if it is hit, the result may
        // still be a VehicleWorld.
        int depth = 0;
        while (world instanceof com.evmevel.vehicle.VehicleWorld && depth < 10) {
            world = ((com.evmevel.vehicle.VehicleWorld) world).parent;
            depth++;
        }
        return world;
    }

    /**
     * Returns the craft of the first view up the parent chain that has one, or null when none is
     * found within 10 levels.
     */
    public static EntityGroundVehicle craft(World world) {
        int depth = 0;
        while (world instanceof com.evmevel.vehicle.VehicleWorld && depth < 10) {
            com.evmevel.vehicle.VehicleWorld view =
                    (com.evmevel.vehicle.VehicleWorld) world;
            if (view.craft != null) {
                return view.craft;
            }
            world = view.parent;
            depth++;
        }
        return null;
    }

    /** Walks the nested-view/arm chain back to the live world. */
    public static Vec3d point(World world, Vec3d point, BlockPos owner) {
        int depth = 0;
        while (world instanceof com.evmevel.vehicle.VehicleWorld && depth < 10) {
            com.evmevel.vehicle.VehicleWorld view =
                    (com.evmevel.vehicle.VehicleWorld) world;
            if (view.craft != null) {
                return view.craft.toWorld(point, owner);
            }
            com.evmevel.gear.GearTileEntity arm = view.navigationArm;
            if (arm != null && arm.payload() != null) {
                point = arm.payload().transform(arm, arm.progress(),
                        point.field_72450_a, point.field_72448_b, point.field_72449_c)
                        .func_178787_e(new Vec3d(arm.func_174877_v()));
                owner = arm.func_174877_v();
                world = arm.func_145831_w();
            } else {
                // Example: origin (100, 64, -20) and point (1.5, 2, 3) give (101.5, 66, -17), and
                // owner becomes the block at that point.
                point = point.func_178787_e(new Vec3d(view.origin));
                owner = new BlockPos(point);
                world = view.parent;
            }
            depth++;
        }
        return point;
    }

    /**
     * Converts vehicle-local space into the vehicle's geographic (cruise)
     * coordinate frame.
     */
    static Vec3d mapPoint(World world, Vec3d local, BlockPos owner) {
        // Converts to the host world first, then applies the cruise shift for the craft found up
        // the same chain.
        return geographic(craft(world), point(world, local, owner));
    }

    private static Vec3d geographic(EntityGroundVehicle craft, Vec3d physical) {
        // While cruise is active the point keeps its offset from the craft but is moved to the
        // cruise position; for example with the craft at x 10, cruise x 5000 and a point at x 12,
        // the result is x 5002.
        if (craft != null && craft.cruise.active()) {
            return physical.func_72441_c(craft.cruise.x() - craft.field_70165_t,
                    craft.flightAltitude() - craft.field_70163_u,
                    craft.cruise.z() - craft.field_70161_v);
        }
        return physical;
    }

    /**
     * Uses half of the structure bounds' max extents as the local midpoint, so structure must be
     * non-null; live() guarantees that.
     */
    public static Vec3d center(EntityGroundVehicle craft) {
        return geographic(craft, craft.toWorld(new Vec3d(
                craft.structure.bounds.field_72336_d / 2.0,
                craft.structure.bounds.field_72337_e / 2.0,
                craft.structure.bounds.field_72334_f / 2.0)));
    }

    public static boolean hasObserver(EntityGroundVehicle craft) {
        return live(craft) && hasObserver(craft.view, 0);
    }

    /**
     * Depth beyond 8 counts as no observer; formed sources are checked before recursing into arms,
     * and the first hit ends the search.
     */
    private static boolean hasObserver(com.evmevel.vehicle.VehicleWorld world, int depth) {
        if (depth > 8) {
            return false;
        }
        Index index = index(world);
        for (int i = 0; i < index.sources.size(); i++) {
            TileEntity tile = world.func_175625_s(index.sources.get(i));
            if (tile instanceof TileEntityConstructor
                    && ((TileEntityConstructor) tile).formed()) {
                return true;
            }
        }
        for (int i = 0; i < index.arms.size(); i++) {
            TileEntity tile = world.func_175625_s(index.arms.get(i));
            if (tile instanceof com.evmevel.gear.GearTileEntity) {
                com.evmevel.gear.GearTileEntity arm =
                        (com.evmevel.gear.GearTileEntity) tile;
                // Materialized payloads and arms with a failed snapshot are skipped, so only
                // virtual payload views are searched.
                if (arm.payload() != null && !arm.payload().materialized()
                        && !arm.hasFailedArmSnapshot()
                        && armHasObserver(arm, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean armHasObserver(com.evmevel.gear.GearTileEntity arm,
            int depth) {
        try {
            // Building the payload view can throw; both runtime errors and linkage errors
            // quarantine the arm's payload and count as no observer instead of failing the caller.
            return hasObserver(arm.payload().view(arm), depth);
        } catch (RuntimeException | LinkageError unavailable) {
            arm.quarantinePayload();
            return false;
        }
    }

    static void observers(List<NavigationSources.Area> result, EntityGroundVehicle craft,
            Vec3d display, com.evmevel.redstone.ChannelList channels, boolean powered) {
        if (live(craft)) {
            observers(result, craft.view, display, channels, 0, powered);
        }
    }

    /**
     * Same traversal as hasObserver, but appends an area for every formed source instead of
     * stopping at the first.
     */
    private static void observers(List<NavigationSources.Area> result,
            com.evmevel.vehicle.VehicleWorld world, Vec3d display,
            com.evmevel.redstone.ChannelList channels, int depth, boolean powered) {
        if (depth > 8) {
            return;
        }
        Index index = index(world);
        for (int i = 0; i < index.sources.size(); i++) {
            TileEntity tile = world.func_175625_s(index.sources.get(i));
            if (tile instanceof TileEntityConstructor
                    && ((TileEntityConstructor) tile).formed()) {
                NavigationSources.append(result, (TileEntityConstructor) tile, display,
                        channels, powered);
            }
        }
        for (int i = 0; i < index.arms.size(); i++) {
            TileEntity tile = world.func_175625_s(index.arms.get(i));
            if (tile instanceof com.evmevel.gear.GearTileEntity) {
                com.evmevel.gear.GearTileEntity arm =
                        (com.evmevel.gear.GearTileEntity) tile;
                if (arm.payload() != null && !arm.payload().materialized()
                        && !arm.hasFailedArmSnapshot()) {
                    armObservers(result, arm, display, channels, depth + 1, powered);
                }
            }
        }
    }

    private static void armObservers(List<NavigationSources.Area> result,
            com.evmevel.gear.GearTileEntity arm,
            Vec3d display, com.evmevel.redstone.ChannelList channels, int depth,
            boolean powered) {
        // The list size is remembered so that, if this arm's subtree throws, only the entries it
        // added are removed and earlier results are kept.
        int first = result.size();
        try {
            observers(result, arm.payload().view(arm), display, channels, depth, powered);
        } catch (RuntimeException | LinkageError unavailable) {
            result.subList(first, result.size()).clear();
            arm.quarantinePayload();
        }
    }

    public static boolean carried(TileEntity tile) {
        // A tile counts as carried only when its world is a view attached directly to a craft, not
        // a view nested under an arm.
        return tile != null && tile.func_145831_w() instanceof com.evmevel.vehicle.VehicleWorld
                && ((com.evmevel.vehicle.VehicleWorld) tile.func_145831_w()).craft != null;
    }

    /**
     * Rejects tiles that are not carried or are flagged by func_145837_r, views that are not the
     * craft's current view, players in another world, and tiles no longer present at their
     * position in the view.
     */
    public static boolean usable(EntityPlayer player, TileEntity tile) {
        if (!carried(tile) || tile.func_145837_r()) {
            return false;
        }
        com.evmevel.vehicle.VehicleWorld view =
                (com.evmevel.vehicle.VehicleWorld) tile.func_145831_w();
        EntityGroundVehicle craft = view.craft;
        if (!live(craft) || craft.view != view
                || craft.field_70170_p != player.field_70170_p
                || view.func_175625_s(tile.func_174877_v()) != tile || player.field_70128_L
                || player.func_175149_v()) {
            return false;
        }
        // Tables measure reach from the player's craft-local position to the table's navigation
        // bounds instead of to the block centre.
        if (tile instanceof TileEntityNavigationTable) {
            Vec3d local = craft.toLocal(player.func_174791_d(), tile.func_174877_v());
            net.minecraft.util.math.AxisAlignedBB box =
                    ((TileEntityNavigationTable) tile).navigationBounds();
            // Per axis this is how far the point lies outside the box and zero inside it; for
            // example local x 10 against a max x of 3 gives dx 7, which with dy and dz zero
            // exactly meets the 49 limit of 7 blocks.
            double dx = Math.max(box.field_72340_a - local.field_72450_a,
                    Math.max(0.0, local.field_72450_a - box.field_72336_d));
            double dy = Math.max(box.field_72338_b - local.field_72448_b,
                    Math.max(0.0, local.field_72448_b - box.field_72337_e));
            double dz = Math.max(box.field_72339_c - local.field_72449_c,
                    Math.max(0.0, local.field_72449_c - box.field_72334_f));
            return dx * dx + dy * dy + dz * dz <= 49.0;
        }
        // Other tiles use the block centre mapped into the host world, with a squared limit of 64,
        // that is 8 blocks.
        Vec3d p = point(view, new Vec3d(tile.func_174877_v()).func_72441_c(.5, .5, .5), tile.func_174877_v());
        return player.func_70092_e(p.field_72450_a, p.field_72448_b, p.field_72449_c) <= 64.0;
    }

    /** Checks the transformed host tile and the survival mutation protections. */
    public static boolean edit(EntityPlayer player, TileEntity tile) {
        if (!usable(player, tile)) {
            return false;
        }
        // Permission checks run against the host-world block that the tile's centre maps onto, not
        // against the view position.
        Vec3d point = point(tile.func_145831_w(), new Vec3d(tile.func_174877_v())
                .func_72441_c(.5, .5, .5), tile.func_174877_v());
        BlockPos physical = new BlockPos(point);
        // All three must pass: the player's edit check at that block with the main-hand item, the
        // world's check for the player there, and no arm transaction lock on that block.
        return player.func_175151_a(physical, EnumFacing.UP, player.func_184614_ca())
                && player.field_70170_p.func_175660_a(player, physical)
                && !com.evmevel.gear.ArmTransactions.locked(player.field_70170_p, physical);
    }

    public static boolean tableUse(TileEntityNavigationTable tile, EntityPlayer player,
            Vec3d start, Vec3d end) {
        // Module slot activation takes precedence over every other table action.
        if (NavigationModuleSlot.activate(tile, player, net.minecraft.util.EnumHand.MAIN_HAND,
                start, end)) {
            return true;
        }
        // Reader and mount are resolved from tile.reader(), which may be a table other than the
        // clicked one.
        TileEntityNavigationTable reader = tile.reader();
        MachineMountSurface mount = reader == null ? null : reader.mount();
        if (mount != null && mount.hit(start, end) && !player.func_70093_af()
                && player.func_184614_ca().func_77973_b() != com.evmevel.items.ModItems.CONFIGURIZER) {
            // On the side where the physical world's field_72995_K is set, the click is consumed
            // without changing inventories.
            if (physicalWorld(tile.func_145831_w()).field_72995_K) {
                return true;
            }
            // A failed edit still consumes the click so it does not fall through to other table
            // actions.
            if (!edit(player, reader)) {
                return true;
            }
            ItemStack held = player.func_184614_ca();
            // Empty hand takes the reader's slot 0 stack into the inventory, dropping it when it
            // does not fit and is not empty.
            if (held.func_190926_b()) {
                ItemStack removed = reader.func_70304_b(0);
                if (!player.field_71071_by.func_70441_a(removed) && !removed.func_190926_b()) {
                    player.func_71019_a(removed, false);
                }
            } else if (reader.func_191420_l() && reader.authorized(held)) {
                ItemStack copy = held.func_77946_l();
                copy.func_190920_e(1);
                reader.func_70299_a(0, copy);
                // The held stack is shrunk only when the reader kept an equal stack and the
                // player's field_75098_d flag is clear.
                if (ItemStack.func_77989_b(copy, reader.func_70301_a(0))
                        && !player.field_71075_bZ.field_75098_d) {
                    held.func_190918_g(1);
                }
            } else {
                return false;
            }
            // The inventory is marked changed and the container synced after either branch.
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            return true;
        }
        return NavigationInteractions.table(tile, player, net.minecraft.util.EnumHand.MAIN_HAND,
                start, end);
    }

    public static boolean glassUse(EntityGroundVehicle craft, TileEntity tile, EntityPlayer player) {
        BlockPos pos = tile.func_174877_v();
        // Reach is capped at 8 blocks even if the attribute is larger.
        double reach = Math.min(8, player.func_110148_a(
                EntityPlayer.REACH_DISTANCE).func_111126_e());
        Vec3d eyes = com.evmevel.vehicle.VehicleInteraction.eyes(player);
        Vec3d blockOrigin = new Vec3d(pos);
        // The ray is moved into craft-local space and then made relative to the block's own
        // origin, which is the frame GlassVehicleDisplayHit.use expects.
        Vec3d start = craft.toLocal(eyes, pos).func_178788_d(blockOrigin);
        Vec3d end = craft.toLocal(eyes.func_178787_e(com.evmevel.vehicle.VehicleInteraction.look(player)
                .func_186678_a(reach)), pos).func_178788_d(blockOrigin);
        return GlassVehicleDisplayHit.use(tile, craft.view.func_180495_p(pos), player,
                net.minecraft.util.EnumHand.MAIN_HAND, start, end);
    }

    public static void predict(EntityPlayer player, EntityGroundVehicle craft, BlockPos at) {
        // Runs only where the player's world has field_72995_K set, the opposite of tick, and only
        // for a live craft.
        if (!player.field_70170_p.field_72995_K || !live(craft)) {
            return;
        }
        TileEntity raw = craft.view.func_175625_s(at);
        // Glass navigation displays build their own ray in glassUse, so the general path below is
        // skipped.
        if (GlassVehicleDisplayHit.navigation(raw)) {
            glassUse(craft, raw, player);
            return;
        }
        double reach = Math.min(8, player.func_110148_a(
                EntityPlayer.REACH_DISTANCE).func_111126_e());
        // Start and end stay in craft-local space here; tables take them as is, while screens
        // subtract the block position first.
        Vec3d start = craft.toLocal(player.func_174824_e(1), at);
        Vec3d end = craft.toLocal(player.func_174824_e(1)
                .func_178787_e(player.func_70676_i(1).func_186678_a(reach)), at);
        if (raw instanceof TileEntityNavigationTable) {
            tableUse((TileEntityNavigationTable) raw, player, start, end);
        } else if (raw instanceof TileEntityAnimatedScreenSelector) {
            TileEntityAnimatedScreenSelector screen =
                    (TileEntityAnimatedScreenSelector) raw;
            Vec3d local = new Vec3d(at);
            // Chip support is tried first, and the generic screen handler runs only when it
            // declines.
            if (!com.evmevel.blocks.ScreenChipSupport.activate(screen, player,
                    net.minecraft.util.EnumHand.MAIN_HAND, start.func_178788_d(local),
                    end.func_178788_d(local))) {
                NavigationInteractions.screen(screen, player,
                        net.minecraft.util.EnumHand.MAIN_HAND, start.func_178788_d(local),
                        end.func_178788_d(local));
            }
        }
    }

    // Once a second on the server, records sources for tables that own their reader.
    public static void tick(EntityGroundVehicle craft) {
        if (!live(craft) || craft.field_70170_p.field_72995_K
                || craft.field_70170_p.func_82737_E() % 20L != 0L) {
            return;
        }
        // The cached index supplies table positions, so no full tile scan runs on each call.
        Index index = index(craft.view);
        for (int i = 0; i < index.tables.size(); i++) {
            TileEntity raw = craft.view.func_175625_s(index.tables.get(i));
            if (raw instanceof TileEntityNavigationTable) {
                TileEntityNavigationTable table =
                        (TileEntityNavigationTable) raw;
                // Only tables that own their reader and pass NavigationService.selected for slot 0
                // record sources.
                if (table.ownsReader()
                        && NavigationService.selected(table, 0)) {
                    NavigationService.recordSources(table);
                }
            }
        }
    }
}
