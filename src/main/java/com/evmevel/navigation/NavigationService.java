/*
 * Builds map images on the server for navigation tables, screen selectors and glass displays,
 * including displays carried on ground vehicles, and sends them to players. A client request
 * enters requestIn, which checks the block and the player, limits the request rate and resolves
 * the shared View. It then answers from the RASTERS cache or queues a Job keyed by player, world
 * and position. Each server tick spends a sample and time budget on queued jobs, foreground before
 * background, and finished jobs are cached under a RasterKey and sent. Player actions pan, zoom,
 * recenter or write the center onto the chip by changing the View that later keys rasters, and
 * world unload and logout clear the static maps.
 */
package com.evmevel.navigation;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.network.MessageVehicleNavigationImage;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeOcean;
import net.minecraft.world.biome.BiomeRiver;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Registers the static tick, unload and logout handlers below with the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class NavigationService {
    private NavigationService() {
    }

    /**
     * Per-display map state: center x and z in blocks, a zoom index into NavigationMap.SPANS, the
     * chip last seen, whether a carried map follows its vehicle, and the tick of the last accepted
     * action. view() keys it by the owner tile, so every tile that owner() maps to the same owner
     * shares one instance.
     */
    public static final class View {
        public int x;
        public int z;
        /**
         * Default zoom index; view() also resets to 4 whenever it centers on a chip position.
         */
        public int zoom = 4;
        /**
         * Chip stack seen on the previous view() call, compared on each call to detect a swapped
         * or rewritten chip.
         */
        ItemStack chip = ItemStack.field_190927_a;
        /**
         * Cleared by moduleChanged; while false, view() re-centers on every call, and it only
         * becomes true once coverage() returns at least one area.
         */
        boolean initialized;
        public boolean follow = true;
        /**
         * Starts at -100 so the first action passes the two-tick throttle in action(), since now -
         * (-100) is at least 100.
         */
        long lastAction = -100L;
        /**
         * Set by requestIn to the client aspect divided by 16, so a request with aspect 32 stores
         * 2.0.
         */
        public double aspect = 1.0D;
        /**
         * Tag reference last used to build surfaceChip; surface() rebuilds the snapshot only when
         * the chip's tag is a different object.
         */
        NBTTagCompound surfaceTag;
        NavigationSurface.Snapshot surfaceChip;
    }

    /**
     * Maps a clicked tile to the tile that owns its map state: a table either owns its reader or
     * defers to it, and a screen selector in a chip group defers to the group owner. Any other
     * tile, or a selector outside a group, owns itself.
     */
    public static TileEntity owner(TileEntity tile) {
        if (tile instanceof TileEntityNavigationTable)
            return ((TileEntityNavigationTable) tile).ownsReader()
                                                        ? tile : ((TileEntityNavigationTable) tile).reader();
        if (tile instanceof TileEntityAnimatedScreenSelector
                && tile.func_145838_q().getClass() == BlockAnimatedScreenSelector.class) {
            ScreenChipGroups.Group group = ScreenChipGroups.group((TileEntityAnimatedScreenSelector) tile);
            if (group != null) {
                return group.owner;
            }
        }
        return tile;
    }

    /**
     * Transfers the View of one tile to another, server side only, so map position and zoom
     * survive the tile being replaced.
     */
    public static void moveView(TileEntity from, TileEntity to) {
        if (from.func_145831_w() == null || from.func_145831_w().field_72995_K) return;
        View view = VIEWS.remove(from);
        if (view != null) {
            // Sets chip to what the new tile already holds, so the next view() call sees no change
            // and keeps the moved center instead of re-centering.
            view.chip = to instanceof TileEntityTokenSlot
                                                         ? ((TileEntityTokenSlot) to).func_70301_a(0)
                                                         : chip(to);
            VIEWS.put(to, view);
        }
    }

    /**
     * Decides whether slot of tile currently shows a map. A table needs to be formed and set to
     * screen texture -5. Navigation glass qualifies only in slot 0. A selector needs slot 0 or 1,
     * block support for that slot, navigation in that slot and chip support.
     */
    public static boolean selected(TileEntity tile, int slot) {
        if (tile instanceof TileEntityNavigationTable)
            return ((TileEntityNavigationTable) tile).formed()
                                                              && ((TileEntityNavigationTable) tile)
                                                                                 .screenSettings().texture == -5;
        // Glass displays with navigation report a map only for slot 0; other slots fall through to
        // the selector check, which fails for non-selectors.
        if (slot == 0 && GlassVehicleDisplayHit.navigation(tile)) return true;
        return tile instanceof TileEntityAnimatedScreenSelector && slot >= 0 && slot <= 1
                       && RedstoneScreenInteractions.supportsSlot(tile.func_145838_q(), slot)
                       && ((TileEntityAnimatedScreenSelector) tile).hasNavigation(slot)
                       && ScreenChipSupport.navigationAvailable(
                (TileEntityAnimatedScreenSelector) tile, slot);
    }

    /**
     * Finds the token slot whose item acts as the map chip: the owner for tables, a neighboring
     * reader for navigation glass, the selector's reader, or null for anything else.
     */
    public static TileEntityTokenSlot reader(TileEntity tile) {
        if (tile instanceof TileEntityNavigationTable) return (TileEntityTokenSlot) owner(tile);
        if (GlassVehicleDisplayHit.navigation(tile))
            return ScreenChipSupport.neighboringReader(tile, false);
        return tile instanceof TileEntityAnimatedScreenSelector
                       ? ScreenChipSupport.reader(
                        (TileEntityAnimatedScreenSelector) tile) : null;
    }

    /**
     * Returns the empty stack when there is no reader, so callers never see a null chip.
     */
    public static ItemStack chip(TileEntity tile) {
        TileEntityTokenSlot reader = reader(tile);
        return reader == null ? ItemStack.field_190927_a : reader.func_70301_a(0);
    }

    /**
     * Programmable glass uses its dedicated navigation channels; other redstone channel members
     * use their redstone channels; all other tiles link to nothing.
     */
    private static ChannelList channels(TileEntity tile) {
        if (tile instanceof TileEntityProgrammableGlass)
            return ((TileEntityProgrammableGlass) tile).getNavigationChannels();
        return tile instanceof RedstoneChannelMember
                       ? ((RedstoneChannelMember) tile).getRedstoneChannels() : ChannelList.EMPTY;
    }

    /**
     * Clears the initialized flag so the next view() call re-centers the map after the table's
     * module changes.
     */
    public static void moduleChanged(TileEntityNavigationTable tile) {
        if (tile == null) return;
        View view = VIEWS.get(owner(tile));
        if (view != null) view.initialized = false;
    }

    /**
     * Stores the areas currently linked by channel into the table's module item, plus the live
     * radar surface when the module is bound to this dimension. It returns whether anything
     * changed and notifies the storage tile in that case. Client worlds, a missing storage tile
     * and a non-module item all return false without writing.
     */
    public static boolean recordSources(TileEntityNavigationTable tile) {
        // Checks the physical world, so a table carried inside a vehicle world is judged by the
        // world the vehicle is in.
        if (tile == null || NavigationVehicle.physicalWorld(tile.func_145831_w()).field_72995_K)
            return false;
        TileEntityNavigationTable storage = tile.moduleStorage();
        if (storage == null || !NavigationModuleData.item(storage.storedModule()))
            return false;
        World world = tile.func_145831_w();
        List<NavigationSources.Area> linked = NavigationSources.matching(world,
                tile.func_174877_v(), channels(tile));
        int dimension = world.field_73011_w.getDimension();
        boolean changed = NavigationModuleData.record(storage.storedModule(), dimension, linked);
        // The live surface is only merged into a bound module whose recorded dimension matches the
        // current one, which keeps surface data from one dimension out of another's record.
        if (world instanceof WorldServer && NavigationModuleData.bound(storage.storedModule())
                && NavigationModuleData.dimension(storage.storedModule()) == dimension) {
            int[] live = liveSurface(world, linked, true);
            if (live.length > 0)
                changed |= NavigationModuleData.recordSurface(storage.storedModule(), dimension,
                        live,
                        NavigationSurfaceData.get((WorldServer) world).atlas);
        }
        if (changed) storage.moduleDataChanged();
        return changed;
    }

    /**
     * Packs stationary radar areas into flat triples of x, z and radar radius. When register is
     * true it also has the surface data observe each area. The result is trimmed to the triples
     * actually filled.
     */
    private static int[] liveSurface(World world, List<NavigationSources.Area> sources,
                                     boolean register) {
        // Holds at most 64 areas, so 192 ints; sources past the 64th are ignored by the break
        // below.
        int[] circles = new int[3 * Math.min(sources.size(), 64)];
        int count = 0;
        // Client worlds and worlds whose provider reports this flag get an empty array, so they
        // neither register observations nor draw a live surface.
        if (!(world instanceof WorldServer) || world.field_73011_w.func_177495_o())
            return Arrays.copyOf(circles, 0);
        NavigationSurfaceData data = null;
        for (NavigationSources.Area area : sources) {
            // Areas without a stationary source or with zero radar radius add no surface circle.
            if (area.stationary == null || area.radarRadius == 0) continue;
            if (count == circles.length) break;
            if (register) {
                if (data == null) data = NavigationSurfaceData.get((WorldServer) world);
                data.observe((WorldServer) world, area);
            }
            circles[count++] = NavigationMap.bound(area.x);
            circles[count++] = NavigationMap.bound(area.z);
            circles[count++] = area.radarRadius;
        }
        return Arrays.copyOf(circles, count);
    }

    /**
     * Combines the chip's stored surface snapshot with, for tables, the module's recorded surface
     * merged with the live radar circles. It returns View.EMPTY when neither exists or the world
     * is not a server world. The atlas stays null unless there is live or recorded surface data.
     */
    private static NavigationSurface.View surface(TileEntity tile,
                                                  List<NavigationSources.Area> sources, View view,
                                                  boolean register) {
        if (!(tile.func_145831_w() instanceof WorldServer)) return NavigationSurface.View.EMPTY;
        WorldServer world = (WorldServer) tile.func_145831_w();
        int dimension = world.field_73011_w.getDimension();
        ItemStack stack = chip(tile);
        // Compares tag references, not contents, so rewriting the chip in place with the same tag
        // object does not rebuild surfaceChip.
        if (view.surfaceTag != stack.func_77978_p()) {
            view.surfaceTag = stack.func_77978_p();
            view.surfaceChip = NavigationChip.surface(stack, dimension);
        }
        int[] areas = new int[0];
        NavigationSurface.Atlas atlas = null;
        if (tile instanceof TileEntityNavigationTable) {
            int[] live = liveSurface(world, sources, register);
            ItemStack module = ((TileEntityNavigationTable) tile).moduleStack();
            // The shared atlas is fetched only when there is live or stored surface data to merge.
            if (live.length > 0 || NavigationModuleData.hasSurface(module)) {
                atlas = NavigationSurfaceData.get(world).atlas;
                areas = NavigationSurface.mergeAreas(
                        NavigationModuleData.surface(module, dimension, atlas), live);
            }
        }
        return areas.length == 0 && view.surfaceChip == null
                       ? NavigationSurface.View.EMPTY
                       : new NavigationSurface.View(atlas, areas, view.surfaceChip);
    }

    /**
     * Builds the surface a table currently shows, without registering new observations, and
     * captures it around x and z for writing onto a chip. Non-server worlds yield null.
     */
    private static NavigationSurface.Snapshot captureSurface(TileEntityNavigationTable table,
                                                             int x, int z) {
        if (!(table.func_145831_w() instanceof WorldServer)) return null;
        return surface(table, NavigationSources.matching(table.func_145831_w(), table.func_174877_v(),
                channels(table)), view(table), false).capture(x, z);
    }

    /**
     * Returns the map image stored on the chip only when its dimension string equals the tile's
     * current dimension id as text, for example "0" for dimension 0; otherwise null.
     */
    public static SavedMapPixels overrideMapSnapshot(TileEntity tile) {
        SavedMapPixels map = NavigationChip.savedMap(chip(tile));
        return map == null || !map.dimension().equals(
                Integer.toString(tile.func_145831_w().field_73011_w.getDimension())) ? null : map;
    }

    /**
     * Collects the areas a display may draw: channel-linked sources, a fixed 1000-block circle
     * around a chip position recorded in this dimension, and for tables the areas stored in the
     * module.
     */
    public static List<NavigationSources.Area> coverage(TileEntity tile) {
        List<NavigationSources.Area> result = NavigationSources.matching(tile.func_145831_w(),
                tile.func_174877_v(), channels(tile));
        ItemStack chip = chip(tile);
        if (NavigationChip.inDimension(chip, tile.func_145831_w().field_73011_w.getDimension()))
            result.add(new NavigationSources.Area(NavigationChip.value(chip, "X"),
                    NavigationChip.value(chip, "Z"), 1000));
        if (tile instanceof TileEntityNavigationTable)
            result.addAll(NavigationModuleData
                                          .areas(((TileEntityNavigationTable) tile).moduleStack(),
                                                  tile.func_145831_w().field_73011_w
                                                          .getDimension()));
        return result;
    }

    /**
     * Returns the View for the owner of tile and keeps it in step with the chip and the vehicle.
     * Carried displays are keyed by vehicle and block position in CARRIED_VIEWS; others by tile in
     * VIEWS. A changed chip in this dimension, or an uninitialized view, re-centers on the chip,
     * then the first coverage area, then the block itself.
     */
    public static View view(TileEntity tile) {
        tile = owner(tile);
        EntityGroundVehicle craft = NavigationVehicle.carried(tile)
                                            ? NavigationVehicle.craft(tile.func_145831_w()) : null;
        View view = craft == null ? VIEWS.computeIfAbsent(tile, t -> new View())
                            : CARRIED_VIEWS.computeIfAbsent(craft, c -> new HashMap<>())
                                      .computeIfAbsent(tile.func_174877_v(), blockPos -> new View());
        ItemStack chip = chip(tile);
        // Fixed tiles compare the chip by reference, so any new stack object counts as a change;
        // carried tiles compare stacks by value.
        boolean changed = craft == null ? view.chip != chip : !ItemStack.func_77989_b(
                view.chip, chip);
        view.chip = chip;
        // A chip change only re-centers when the new chip holds a position for this dimension;
        // removing a chip leaves the center where it was.
        if (!view.initialized || changed && NavigationChip.inDimension(chip,
                tile.func_145831_w().field_73011_w.getDimension())) {
            List<NavigationSources.Area> areas = coverage(tile);
            if (NavigationChip.inDimension(chip,
                    tile.func_145831_w().field_73011_w.getDimension())) {
                view.x = NavigationChip.value(chip, "X");
                view.z = NavigationChip.value(chip, "Z");
                view.zoom = 4;
            } else if (!areas.isEmpty()) {
                NavigationSources.Area area = areas.get(0);
                view.x = area.x;
                view.z = area.z;
                // Zoom is derived from the radius of the first coverage area; the block-position
                // fallback keeps the current zoom.
                view.zoom = NavigationMap.initialZoomForRadius(area.radius);
            } else {
                view.x = tile.func_174877_v().func_177958_n();
                view.z = tile.func_174877_v().func_177952_p();
            }
            // Stays false when there is no coverage, so every later call repeats this centering
            // until some area appears.
            view.initialized = !areas.isEmpty();
        }
        // While the vehicle has an observer, selector maps always track the vehicle center, and
        // table maps track it only while follow is set.
        if (craft != null && NavigationVehicle.hasObserver(craft)
                    && (!(tile instanceof TileEntityNavigationTable) || view.follow)) {
            Vec3d center = NavigationVehicle.center(craft);
            view.x = NavigationMap.bound(Math.round(center.field_72450_a));
            view.z = NavigationMap.bound(Math.round(center.field_72449_c));
        }
        return view;
    }

    /**
     * Checks that player can operate the display: live, loaded, still the tile at its position,
     * same world, and the player neither dead nor spectating. Tables delegate the distance test to
     * nearDisplayMember, a chip group passes if any member is in range, and carried tiles delegate
     * entirely to NavigationVehicle.
     */
    public static boolean usable(EntityPlayer player, TileEntity tile) {
        if (NavigationVehicle.carried(tile)) return NavigationVehicle.usable(player, tile);
        if (tile == null || tile.func_145837_r() || tile.func_145831_w() != player.field_70170_p
                    || !player.field_70170_p.func_175668_a(tile.func_174877_v(), false)
                    || player.field_70170_p.func_175625_s(tile.func_174877_v()) != tile
                    || player.field_70128_L || player.func_175149_v())
            return false;
        if (tile instanceof TileEntityNavigationTable)
            return ((TileEntityNavigationTable) tile).nearDisplayMember(player);
        if (tile instanceof TileEntityAnimatedScreenSelector
                    && tile.func_145838_q().getClass() == BlockAnimatedScreenSelector.class) {
            ScreenChipGroups.Group group = ScreenChipGroups
                                                   .group((TileEntityAnimatedScreenSelector) tile);
            if (group != null) {
                for (TileEntityAnimatedScreenSelector member : group.members)
                    if (player.func_174818_b(member.func_174877_v()) <= 64.0D) return true;
                return false;
            }
        }
        return player.func_174818_b(tile.func_174877_v()) <= 64.0D;
    }

    /**
     * Converts a hit position on one selector face into coordinates across the whole grouped
     * screen. The cell's column is taken from the high 32 bits and its row from the low 32 bits,
     * both relative to the group minimum. Faces pointing up or down mirror the column or the row
     * respectively.
     */
    public static double[] screenUV(TileEntityAnimatedScreenSelector tile, double u, double v) {
        if (tile.func_145838_q().getClass() != BlockAnimatedScreenSelector.class)
            return new double[] {u, v};
        ScreenChipGroups.Group g = ScreenChipGroups.group(tile);
        if (g == null) return new double[] {u, v};
        long cell = DisplayJoinGeometry.basis(tile,
                tile.func_145831_w().func_180495_p(tile.func_174877_v())).cell(tile.func_174877_v());
        int col = (int) (cell >> 32) - g.minColumn;
        int row = (int) cell - g.minRow;
        EnumFacing face = tile.func_145831_w().func_180495_p(tile.func_174877_v())
                                  .func_177229_b(BlockAnimatedScreenSelector.FACING);
        if (face == EnumFacing.UP) col = g.columns - 1 - col;
        if (face == EnumFacing.DOWN) row = g.rows - 1 - row;
        // With 3 columns and 2 rows, cell column 1 and row 0, and u = v = 0.5, this gives
        // (3-1-1+0.5)/3 = 0.5 and (2-1-0+0.5)/2 = 0.75.
        return new double[] {(g.columns - 1 - col + u) / g.columns,
                (g.rows - 1 - row + v) / g.rows};
    }

    /**
     * Applies a map button press: 1 and 2 pan west and east, 3 and 4 pan north and south, 5 and 6
     * change zoom, 7 writes the center onto the chip, and 8 recenters. The player must pass usable
     * and the edit permission check, and the position must not be locked by an arm transaction.
     * Out-of-range codes and unselected slots are ignored.
     */
    public static void action(EntityPlayer player, TileEntity raw, int slot, int action) {
        if (action < 1 || action > 8 || !selected(raw, slot)) return;
        TileEntity tile = owner(raw);
        if (!usable(player, tile)) return;
        // Carried displays check edit rights through the vehicle; fixed ones through the
        // configuration dialog permission at the raw tile's position.
        if (!(NavigationVehicle.carried(tile)
                      ? NavigationVehicle.edit(player, tile)
                      : ConfigurationAccess.canEditDialog(player, raw.func_145831_w(), raw.func_174877_v())) ||
                    ArmTransactions.locked(tile.func_145831_w(), tile.func_174877_v())) return;
        View view = view(tile);
        // On a carried display with an observed vehicle, panning is allowed only on tables and
        // switches follow off. Recentering switches follow back on, centers on the vehicle and
        // returns before the throttle below.
        if (NavigationVehicle.carried(tile)
                    && NavigationVehicle.hasObserver(NavigationVehicle.craft(tile.func_145831_w()))) {
            if (action >= 1 && action <= 4) {
                if (!(tile instanceof TileEntityNavigationTable)) return;
                view.follow = false;
            }
            if (action == 8) {
                view.follow = true;
                Vec3d center = NavigationVehicle.center(
                        NavigationVehicle.craft(tile.func_145831_w()));
                view.x = NavigationMap.bound(Math.round(center.field_72450_a));
                view.z = NavigationMap.bound(Math.round(center.field_72449_c));
                return;
            }
        }
        long now = tile.func_145831_w().func_82737_E();
        // Accepts at most one action per two world ticks for each View.
        if (now - view.lastAction < 2L) return;
        view.lastAction = now;
        NavigationCanvas canvas = NavigationViewport.canvas(tile, slot);
        // Pan by a quarter of the visible map extent.
        int step = Math.max(1, (int) Math.round(canvas.width * canvas.scale(view.zoom) / 4.0D));
        int vertical = Math.max(1, (int) Math.round(
                (canvas.mapBottom - canvas.mapTop) * canvas.scale(view.zoom) / 4.0D));
        // Step is a quarter of the visible width in blocks; a canvas 128 wide at scale 2.0 pans by
        // 64. The long casts let the sum exceed the int range before NavigationMap.bound clamps
        // it.
        switch (action) {
            case 1:
                view.x = NavigationMap.bound((long) view.x - step);
                break;
            case 2:
                view.x = NavigationMap.bound((long) view.x + step);
                break;
            case 3:
                view.z = NavigationMap.bound((long) view.z - vertical);
                break;
            case 4:
                view.z = NavigationMap.bound((long) view.z + vertical);
                break;
            case 5:
                view.zoom = Math.max(0, view.zoom - 1);
                break;
            case 6:
                // Zoom stays between 0 and the last index of NavigationMap.SPANS.
                view.zoom = Math.min(NavigationMap.SPANS.length - 1, view.zoom + 1);
                break;
            case 7: {
                SavedMapPixels imported = overrideMapSnapshot(tile);
                // Only tables can write a chip, and only when the current center lies inside drawn
                // coverage or inside the chip's imported map.
                if (!(tile instanceof TileEntityNavigationTable)
                            || (!NavigationSources.contains(coverage(tile), view.x,
                        view.z)
                                        && (imported == null || !imported.contains(view.x,
                                view.z))))
                    return;
                TileEntityTokenSlot reader = reader(tile);
                ItemStack stack = reader == null ? ItemStack.field_190927_a
                                          : reader.func_70301_a(0);
                if (stack.func_190926_b()) return;
                // Writes to a copy, then puts that copy in the reader slot, rather than editing
                // the stack in place.
                ItemStack written = stack.func_77946_l();
                NavigationChip.write(written, tile.func_145831_w().field_73011_w.getDimension(),
                        view.x, view.z);
                NavigationChip.writeSurface(written, captureSurface(
                        (TileEntityNavigationTable) tile, view.x, view.z));
                reader.func_70299_a(0, written);
                // Recording the new stack keeps the next view() call from treating the rewrite as
                // a chip change, which would reset zoom to 4.
                view.chip = reader.func_70301_a(0);
                break;
            }
            case 8: {
                // Recenters on the chip position when it belongs to this dimension, otherwise on
                // the player's block coordinates.
                ItemStack pin = chip(tile);
                if (NavigationChip.inDimension(pin, tile.func_145831_w().field_73011_w.getDimension())) {
                    view.x = NavigationChip.value(pin, "X");
                    view.z = NavigationChip.value(pin, "Z");
                } else {
                    view.x = NavigationMap.bound(Math.round(player.field_70165_t));
                    view.z = NavigationMap.bound(Math.round(player.field_70161_v));
                }
                break;
            }
        }
    }

    /**
     * A finished raster with its key, grid size and revision id. tick and surfaceRevision are
     * updated when a background repaint produces identical pixels, and retryDetailAfter holds back
     * refinement after a failed background pass.
     */
    private static final class Cached {
        final int x;
        final int z;
        final int zoom;
        final int id;
        final int columns;
        final int rows;
        final NavigationCanvas canvas;
        final List<NavigationSources.Area> areas;
        final int[] pixels;
        final boolean errors;
        final boolean refined;
        long tick;
        long surfaceRevision;
        final RasterKey key;
        long retryDetailAfter;

        Cached(Job job) {
            key = job.key;
            x = job.x;
            z = job.z;
            zoom = job.zoom;
            canvas = job.canvas;
            areas = key.areas;
            pixels = job.pixels;
            columns = job.grid.xs.length;
            rows = job.grid.zs.length;
            // Revision ids increase across all rasters; a client reporting this id as known gets
            // the header without pixel data.
            id = ++nextRevision;
            errors = job.errors;
            refined = job.refined;
            surfaceRevision = job.surfaceRevision;
            tick = job.tile.func_145831_w().func_82737_E();
        }

        /**
         * For a 128 by 128 raster with two areas and no snapshot, this is 65536 + 96 + 512 plus
         * the surface's own bytes.
         */
        int bytes() {
            // Estimated retained size of this raster, including its key's surface and snapshot.
            return pixels.length * 4 + areas.size() * 48 + 512 + key.surface.bytes()
                           + (key.snapshot == null ? 0 : key.snapshot.retainedBytes());
        }
    }

    /**
     * Work item that fills a raster pixel by pixel across ticks. tickJobs calls sample until index
     * reaches the pixel count, then finish, which revalidates and caches or discards the result.
     * serial and known are updated by later requests for the same key.
     */
    private static final class Job {
        final RasterKey key;
        final EntityPlayerMP player;
        final TileEntity tile;
        final BlockPos pos;
        final int slot;
        final int x;
        final int z;
        final int zoom;
        final boolean refined;
        final boolean background;
        final boolean refresh;
        final boolean hasSurface;
        final long surfaceRevision;
        final NavigationCanvas canvas;
        final NavigationCanvas.RasterGrid grid;
        final NavigationCoverage coverage;
        final TerrainWorld terrain;
        final int[] pixels;
        int serial;
        int known;
        int index;
        boolean errors;

        Job(EntityPlayerMP player, TileEntity tile, BlockPos pos, int slot, int serial,
            NavigationCanvas canvas, int known, RasterKey key, boolean refined,
            boolean background, int[] previous) {
            this.key = key;
            this.player = player;
            this.tile = tile;
            this.pos = pos;
            this.slot = slot;
            this.serial = serial;
            x = key.x;
            z = key.z;
            zoom = key.zoom;
            this.canvas = canvas;
            this.known = known;
            this.refined = refined;
            this.background = background;
            surfaceRevision = key.surface.revision();
            // The grid holds the world coordinate of each column and row for this center, zoom and
            // refinement.
            grid = canvas.raster(x, z, zoom, refined);
            terrain = terrainWorld(key.world);
            hasSurface = key.surface.hasSurface();
            // A previous pixel array marks a refresh job, which only repaints surface colors over
            // the copy and so needs no coverage test.
            refresh = previous != null;
            // Refresh jobs repaint a copy of the previous raster.
            pixels = refresh ? previous.clone()
                             : new int[grid.xs.length * grid.zs.length];
            if (refresh) {
                coverage = null;
            } else {
                // Flattens the key's deduplicated areas into x, z, radius triples for
                // NavigationCoverage.
                int[] circles = new int[key.areas.size() * 3];
                int n = 0;
                for (NavigationSources.Area area : key.areas) {
                    circles[n++] = area.x;
                    circles[n++] = area.z;
                    circles[n++] = area.radius;
                }
                coverage = new NavigationCoverage(circles);
            }
        }

        /**
         * Carried displays look the tile up again at its position and resolve its owner, so a
         * replaced or removed tile is seen on each check; null means it is gone.
         */
        TileEntity current() {
            return NavigationVehicle.carried(tile) ? owner(
                    tile.func_145831_w().func_175625_s(tile.func_174877_v())) : tile;
        }

        /**
         * Checked before each slice of sampling: the player's connection must be open, the display
         * usable and selected, and the terrain generator unchanged. Background jobs are
         * additionally dropped once the View's center or zoom has moved away from the job's.
         */
        boolean valid() {
            TileEntity target = current();
            if (!player.field_71135_a.field_147371_a.func_150724_d() || target == null
                        || !usable(player, target)
                        || !selected(target, slot) || !terrain.current())
                return false;
            if (!background) return true;
            View view = view(target);
            return view.x == x && view.z == z && view.zoom == zoom;
        }

        /**
         * Samples one pixel: index runs row by row, so with 64 columns index 130 is column 2, row
         * 2.
         */
        void sample() {
            int width = grid.xs.length;
            int wx = grid.xs[index % width];
            int wz = grid.zs[index / width];
            boolean imported = key.snapshot != null && key.snapshot.contains(wx, wz);
            int surface = !imported && hasSurface
                                  ? NavigationSurfaceData.argb(key.surface.color(wx, wz)) : 0;
            // Refresh jobs overwrite a pixel only where the surface has a color and keep the old
            // pixel elsewhere.
            if (refresh) {
                if (surface != 0) pixels[index] = surface;
                index++;
                sampledPixels++;
                return;
            }
            // Precedence per pixel: imported chip map, then surface color, then terrain inside
            // coverage, then the fixed background color 0xff121d29.
            int color = imported ? key.snapshot.colorAt(wx, wz) : surface != 0 ? surface
                                                                : coverage.contains(wx, wz)
                                                                          ? terrain.sampleColor(
                    wx, wz, grid.terrainStep) : 0xff121d29;
            pixels[index++] = color;
            // Marks the raster as having errors when a non-imported pixel equals 0xffb746b8, the
            // value biomeColor returns when the biome lookup throws.
            errors |= !imported && color == 0xffb746b8;
            sampledPixels++;
        }

        /**
         * Runs once all pixels are sampled and delivers the raster only if the display, View and
         * inputs still match the job. Foreground jobs on carried displays skip the key comparison,
         * so they are delivered even if the center has since moved.
         */
        void finish() {
            TileEntity target = current();
            if (target == null || !usable(player, target) || !selected(target, slot)
                        || !terrain.current())
                return;
            boolean carried = NavigationVehicle.carried(target);
            View view = view(target);
            List<NavigationSources.Area> current = coverage(target);
            // A zoom change since the job started discards the result for every kind of job.
            if (view.zoom != zoom) return;
            if (!carried || background) {
                RasterKey currentKey = new RasterKey(
                        NavigationVehicle.physicalWorld(target.func_145831_w()), view,
                        NavigationViewport.canvas(target, slot),
                        current, overrideMapSnapshot(target),
                        surface(target, current, view, false));
                if (!key.equals(currentKey)) return;
            }
            // A background pass with errors is not cached; the existing raster waits 100 ticks
            // before another refinement is tried.
            if (background && errors) {
                Cached preview = RASTERS.get(key);
                if (preview != null)
                    preview.retryDetailAfter = target.func_145831_w().func_82737_E() + 100L;
                return;
            }
            Cached previous = RASTERS.get(key);
            // An identical background result only refreshes the cached raster's revision and tick,
            // so no new id is issued and nothing is resent.
            if (background && previous != null && previous.refined == refined
                        && Arrays.equals(previous.pixels, pixels)) {
                previous.surfaceRevision = surfaceRevision;
                previous.tick = target.func_145831_w().func_82737_E();
                return;
            }
            // Storing before sending lets the client's next request, reporting this id as known,
            // hit the cache.
            Cached cached = new Cached(this);
            retain(cached);
            send(player, target, response(target, pos, slot, serial, cached, known));
        }
    }

    /**
     * Terrain sampler bound to one world's biome provider, seed and generator settings. Rasters
     * built while those match carry this epoch, so a change makes them unreachable.
     */
    private static final class TerrainWorld implements NavigationTerrainCache.Sampler {
        final World world;
        final Object provider;
        final long seed;
        final String settings;
        /**
         * Each new instance takes the next epoch from the shared counter.
         */
        final int epoch = ++NavigationService.generatorEpoch;

        TerrainWorld(World world) {
            this.world = world;
            provider = world.func_72959_q();
            seed = world.func_72905_C();
            settings = world.func_72912_H().func_82571_y();
        }

        /**
         * True while the world still has the same provider object, the same seed and equal
         * generator settings text.
         */
        boolean current() {
            return provider == world.func_72959_q() && seed == world.func_72905_C()
                           && settings.equals(world.func_72912_H().func_82571_y());
        }

        @Override
        public int sample(int x, int z) {
            return NavigationService.biomeColor(world, x, z);
        }

        /**
         * Samples through the shared NavigationTerrainCache, which calls back into sample for
         * uncached positions.
         */
        int sampleColor(int x, int z, int step) {
            return TERRAIN.sample(this, x, z, step, this);
        }
    }

    /**
     * Returns the world's sampler, replacing it when the generator has changed; the old sampler's
     * cache entries and all rasters for that world are dropped first.
     */
    private static TerrainWorld terrainWorld(World world) {
        TerrainWorld state = TERRAIN_WORLDS.get(world);
        if (state == null || !state.current()) {
            if (state != null) {
                TERRAIN.invalidate(state);
                discardRasters(world);
            }
            state = new TerrainWorld(world);
            TERRAIN_WORLDS.put(world, state);
        }
        return state;
    }

    /**
     * Removes every cached raster for world and subtracts each one's bytes from retainedBytes,
     * keeping the byte budget accurate.
     */
    private static void discardRasters(World world) {
        Iterator<Map.Entry<RasterKey, Cached>> it = RASTERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<RasterKey, Cached> e = it.next();
            if (e.getKey().world == world) {
                retainedBytes -= e.getValue().bytes();
                it.remove();
            }
        }
    }

    /**
     * Identifies a raster by world, terrain epoch, center, zoom, canvas size, linked areas, chip
     * map snapshot and surface view. requestIn and finish build it from the same inputs, so an
     * equal key means the cached pixels are still right. The hash is computed once in the
     * constructor.
     */
    private static final class RasterKey {
        final SavedMapPixels snapshot;
        final NavigationSurface.View surface;
        final World world;
        final boolean writable;
        final int epoch;
        final int x;
        final int z;
        final int zoom;
        final int width;
        final int height;
        final int mapHeight;
        final int hash;
        final List<NavigationSources.Area> areas;

        RasterKey(World world, View view, NavigationCanvas canvas,
                  List<NavigationSources.Area> source, SavedMapPixels snapshot,
                  NavigationSurface.View surface) {
            this.snapshot = snapshot;
            this.surface = surface;
            this.world = world;
            writable = canvas.count == 8;
            // Calling terrainWorld here also replaces a stale sampler, so the key always carries
            // the current epoch.
            epoch = NavigationService.terrainWorld(world).epoch;
            x = view.x;
            z = view.z;
            zoom = view.zoom;
            width = canvas.width;
            height = canvas.height;
            mapHeight = canvas.mapBottom - canvas.mapTop;
            // Sorted, de-duplicated copy so equal coverage yields equal keys.
            List<NavigationSources.Area> sorted = new ArrayList<>(source);
            sorted.sort(Comparator.comparingInt((NavigationSources.Area area) -> area.x)
                                .thenComparingInt(area -> area.z)
                                .thenComparingInt(area -> area.radius));
            List<NavigationSources.Area> compact = new ArrayList<>();
            for (NavigationSources.Area area : sorted) {
                if (compact.isEmpty()) {
                    compact.add(new NavigationSources.Area(area.x, area.z, area.radius));
                    continue;
                }
                NavigationSources.Area last = compact.get(compact.size() - 1);
                if (last.x != area.x || last.z != area.z || last.radius != area.radius)
                    compact.add(new NavigationSources.Area(area.x, area.z, area.radius));
            }
            areas = compact;
            // Uses the world's identity hash because equals compares worlds by reference.
            int h = System.identityHashCode(world);
            for (int n : new int[] {epoch, x, z, zoom, width, height, mapHeight,
                    writable ? 1 : 0}) h = 31 * h + n;
            for (NavigationSources.Area area : areas) {
                h = 31 * h + area.x;
                h = 31 * h + area.z;
                h = 31 * h + area.radius;
            }
            hash = 31 * (31 * h + (snapshot == null ? 0 : snapshot.hashCode()))
                           + surface.hashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof RasterKey)) return false;
            RasterKey k = (RasterKey) other;
            if (world != k.world || epoch != k.epoch || x != k.x || z != k.z || zoom != k.zoom
                        || width != k.width || height != k.height || mapHeight != k.mapHeight
                        || writable != k.writable
                        || areas.size() != k.areas.size() || !Objects.equals(snapshot, k.snapshot)
                        || !surface.equals(k.surface))
                return false;
            for (int i = 0; i < areas.size(); i++) {
                NavigationSources.Area mine = areas.get(i);
                NavigationSources.Area theirs = k.areas.get(i);
                if (mine.x != theirs.x || mine.z != theirs.z || mine.radius != theirs.radius)
                    return false;
            }
            return true;
        }
    }

    /**
     * Weak keys let an unloaded tile's View be collected; the unload handler also removes them.
     */
    private static final Map<TileEntity, View> VIEWS = new WeakHashMap<>();
    /**
     * Carried views are grouped per vehicle and then by the block position inside the vehicle
     * structure.
     */
    private static final Map<EntityGroundVehicle, Map<BlockPos, View>> CARRIED_VIEWS = new WeakHashMap<>();
    private static final Map<World, TerrainWorld> TERRAIN_WORLDS = new WeakHashMap<>();
    /**
     * Shared terrain color cache used by every TerrainWorld sampler; its statistics are exposed
     * through terrainSamples and terrainHits.
     */
    private static final NavigationTerrainCache TERRAIN = new NavigationTerrainCache(1 << 25);
    private static int generatorEpoch;
    /**
     * Per-player rate window as {window start tick, requests in window}.
     */
    private static final Map<UUID, long[]> LAST = new HashMap<>();
    /**
     * Insertion order is the service order in tickJobs, which moves served jobs to the back.
     */
    private static final LinkedHashMap<String, Job> JOBS = new LinkedHashMap<>();
    /**
     * Access-ordered, so get and put move a raster to the end and iteration starts at the least
     * recently used one.
     */
    private static final LinkedHashMap<RasterKey, Cached> RASTERS = new LinkedHashMap<>(32, 0.75F,
            true);
    /**
     * Running total of Cached.bytes() for every raster in RASTERS; retain and discardRasters keep
     * it in step.
     */
    private static int retainedBytes;
    private static int nextRevision;
    /**
     * Counters for diagnostics: pixels sampled by jobs and requests served straight from the
     * cache.
     */
    public static long sampledPixels;
    public static long rasterHits;

    public static long terrainSamples() {
        return TERRAIN.samples;
    }

    public static long terrainHits() {
        return TERRAIN.hits;
    }

    /**
     * Caches raster, replacing and uncounting any raster under the same key, then evicts from the
     * least recently used end. It can evict the raster just added if it alone exceeds the budget.
     */
    private static void retain(Cached raster) {
        Cached before = RASTERS.put(raster.key, raster);
        if (before != null) retainedBytes -= before.bytes();
        retainedBytes += raster.bytes();
        // Evict least recently used rasters until the cache fits its byte budget.
        Iterator<Cached> it = RASTERS.values().iterator();
        // The budget is 16777216 bytes, 16 MiB.
        while (retainedBytes > 16777216 && it.hasNext()) {
            retainedBytes -= it.next().bytes();
            it.remove();
        }
    }

    /**
     * Builds the image message for cached, with the aspect as width times 16 over height clamped
     * to 8..64; a 256 by 128 canvas gives 32. Pixels are left out when the client already holds
     * this raster id, and link state reports whether there are no channels and whether the sources
     * lack power.
     */
    private static MessageNavigationImage response(TileEntity tile, BlockPos pos, int slot,
                                                   int serial, Cached cached, int known) {
        return new MessageNavigationImage(pos, slot, serial, cached.x, cached.z,
                cached.zoom, Math.max(8, Math.min(64, (int) Math.round(
                cached.canvas.width * 16.0 / cached.canvas.height))),
                cached.areas.isEmpty() && cached.key.snapshot == null,
                chip(tile), tile instanceof TileEntityNavigationTable,
                tile.func_145831_w().field_73011_w.getDimension(),
                known == cached.id ? null : cached.pixels).dimensions(cached.canvas,
                cached.columns, cached.rows, cached.id).linkState(
                channels(tile).isEmpty(), NavigationSources.noPower(tile.func_145831_w(),
                        pos, channels(tile)));
    }

    /**
     * Adds the radar overlay for tables, then sends either the plain image or, for carried
     * displays, a vehicle message. Its first flag is set when the vehicle is observed, the image
     * has power and the map follows; its second when it is unobserved and not a table.
     */
    private static void send(EntityPlayerMP player, TileEntity tile, MessageNavigationImage image) {
        if (tile instanceof TileEntityNavigationTable) image.overlay = overlay(player, tile, image);
        if (NavigationVehicle.carried(tile)) {
            EntityGroundVehicle craft = NavigationVehicle.craft(tile.func_145831_w());
            boolean source = NavigationVehicle.hasObserver(craft);
            PacketHandler.INSTANCE.sendTo(
                    new MessageVehicleNavigationImage(craft, image,
                            source && !image.noPower && (!(tile instanceof TileEntityNavigationTable)
                                                                 || view(tile).follow),
                            !source && !(tile instanceof TileEntityNavigationTable)),
                    player);
        } else {
            PacketHandler.INSTANCE.sendTo(image, player);
        }
    }

    /**
     * Builds the table overlay: source circles and radar sweeps visible on the image, plus other
     * players inside a radar's detection range. Each list holds at most 64 entries; with no radar
     * in view, no players are listed.
     */
    private static NavigationOverlay overlay(EntityPlayerMP viewer, TileEntity table,
                                             MessageNavigationImage image) {
        List<NavigationSources.Area> sources = NavigationSources.matching(table.func_145831_w(),
                table.func_174877_v(), channels(table));
        if (sources.isEmpty()) return NavigationOverlay.EMPTY;
        NavigationCanvas canvas = NavigationViewport.canvas(table, 0);
        double scale = canvas.scale(image.zoom);
        int[] circles = new int[3 * Math.min(sources.size(), 64)];
        int used = 0;
        for (NavigationSources.Area area : sources) {
            if (used == circles.length) break;
            if (!NavigationOverlay
                        .visible(canvas, image.x, image.z, scale, area.x, area.z, area.radius))
                continue;
            circles[used++] = NavigationMap.bound(area.x);
            circles[used++] = NavigationMap.bound(area.z);
            // The radius and the source's sentinel flag are packed into one int by encodeRadius.
            circles[used++] = NavigationOverlay.encodeRadius(area.radius, area.sentinel);
        }
        int[] radars = new int[3 * Math.min(sources.size(), 64)];
        int sweeps = 0;
        for (NavigationSources.Area area : sources) {
            if (sweeps == radars.length) break;
            if (area.radarRadius != 0 && NavigationOverlay
                                                 .visible(canvas, image.x, image.z, scale, area.x,
                                                         area.z, area.radarRadius)) {
                radars[sweeps++] = NavigationMap.bound(area.x);
                radars[sweeps++] = NavigationMap.bound(area.z);
                radars[sweeps++] = area.radarRadius;
            }
        }
        if (sweeps == 0)
            return new NavigationOverlay(Arrays.copyOf(circles, used), new int[0]);
        // Other players visible on the map and detected by at least one radar source.
        int[] points = new int[128];
        int count = 0;
        // Skips the viewer, dead, spectating and invisible players and those off the visible map;
        // up to 64 players fit in 128 ints.
        for (EntityPlayer player : viewer.field_70170_p.field_73010_i) {
            if (count == points.length) break;
            if (player == viewer || player.field_70128_L || player.func_175149_v() || player.func_82150_aj()
                        || !NavigationOverlay
                                    .visible(canvas, image.x, image.z, scale, player.field_70165_t,
                                            player.field_70161_v, 0.0))
                continue;
            // A player is listed once, at the first source whose radar detects them at their
            // position, with sea level and sneaking passed to the check.
            for (NavigationSources.Area source : sources) {
                if (!NavigationRange.detects(
                        viewer.field_70170_p.func_181545_F(), player.field_70165_t, player.field_70163_u,
                        player.field_70161_v, player.func_70093_af(), source.x, source.z, source.radarRadius))
                    continue;
                points[count++] = NavigationMap.bound(Math.round(player.field_70165_t));
                points[count++] = NavigationMap.bound(Math.round(player.field_70161_v));
                break;
            }
        }
        return new NavigationOverlay(Arrays.copyOf(circles, used), Arrays.copyOf(points, count),
                Arrays.copyOf(radars, sweeps));
    }

    /**
     * Request with no known raster id, so any cached response includes pixels.
     */
    public static void request(EntityPlayerMP player, BlockPos pos, int slot, int serial,
                               int aspect) {
        request(player, pos, slot, serial, aspect, 0);
    }

    public static void request(EntityPlayerMP player, BlockPos pos, int slot, int serial,
                               int aspect, int known) {
        requestIn(player, player.field_70170_p, pos, slot, serial, aspect, known);
    }

    /**
     * Request for a display inside a vehicle; ignored unless the vehicle is live, in the player's
     * world, has a view world and has a block at pos.
     */
    public static void requestCarried(EntityPlayerMP player, EntityGroundVehicle craft,
                                      BlockPos pos, int slot, int serial, int aspect, int known) {
        if (!NavigationVehicle.live(craft) || craft.field_70170_p != player.field_70170_p
                    || craft.view == null || craft.structure.at(pos) == null)
            return;
        requestIn(player, craft.view, pos, slot, serial, aspect, known);
    }

    /**
     * Handles one image request. After validation and the rate limit it updates the View and
     * builds the raster key. It then sends a cached raster, possibly queuing a background
     * refinement or surface refresh, or updates an equal pending job, or queues a new foreground
     * job.
     */
    private static void requestIn(EntityPlayerMP player, World world, BlockPos pos, int slot,
                                  int serial, int aspect, int known) {
        // Slots other than 0 and 1, aspects outside 8..64 and unloaded positions are ignored
        // before any state changes.
        if (slot < 0 || slot > 1 || aspect < 8 || aspect > 64
                    || !world.func_175668_a(pos, false)) return;
        TileEntity raw = world.func_175625_s(pos);
        if (!selected(raw, slot)) return;
        TileEntity tile = owner(raw);
        if (!usable(player, tile)) return;
        UUID id = player.func_110124_au();
        long now = world.func_82737_E();
        // Allows 8 requests per 20-tick window, or 32 in a vehicle world: counts 0 to 7 pass, the
        // ninth is refused until the window restarts.
        long[] rate = LAST.computeIfAbsent(id, uuid -> new long[] {now, 0L});
        if (now - rate[0] >= 20L) {
            rate[0] = now;
            rate[1] = 0L;
        }
        if (rate[1]++ >= (world instanceof VehicleWorld ? 32 : 8)) return;
        // One job slot per player, world or vehicle and block position; a new request for the same
        // display replaces or updates the earlier job.
        String key = id + ":" + (world instanceof VehicleWorld
                                         ? ((VehicleWorld) world).craft.func_110124_au().toString()
                                         : "world") + ":" +
                             pos.func_177986_g();
        int pending = 0;
        for (Job j : JOBS.values()) if (j.player == player) pending++;
        // A player with 8 queued jobs can only update one of them, not add another.
        if (pending >= 8 && !JOBS.containsKey(key)) return;
        // Records linked sources into the table's module before the key is built, so the surface
        // used below reflects them.
        if (tile instanceof TileEntityNavigationTable) recordSources((TileEntityNavigationTable) tile);
        View view = view(tile);
        view.aspect = aspect / 16.0D;
        NavigationCanvas canvas = NavigationViewport.canvas(tile, slot);
        List<NavigationSources.Area> areas = coverage(tile);
        RasterKey rasterKey = new RasterKey(
                NavigationVehicle.physicalWorld(world), view, canvas, areas,
                overrideMapSnapshot(tile), surface(tile, areas, view, true));
        Cached cached = RASTERS.get(rasterKey);
        Job existing = JOBS.get(key);
        boolean refined = false;
        boolean background = false;
        // A raster with errors is served only during its first 20 ticks; after that the request is
        // handled as a cache miss and re-renders.
        if (cached != null && (!cached.errors || now - cached.tick < 20L)) {
            rasterHits++;
            send(player, tile, response(tile, pos, slot, serial, cached, known));
            // Further work is considered only once the client has this exact raster, it has no
            // errors, the retry delay has passed and the View has been still for 10 ticks.
            boolean ready = known == cached.id && !cached.errors && now >= cached.retryDetailAfter
                                    && now - view.lastAction >= 10L;
            // An upgrade renders the refined grid when the canvas supports refinement at this zoom
            // and there is something besides background to draw.
            boolean upgrade = ready && !cached.refined && canvas.canRefine(view.zoom)
                                      && (!areas.isEmpty() || rasterKey.snapshot != null);
            // A refresh repaints after at least 20 ticks when the surface revision differs from
            // the cached one.
            boolean refresh = ready && now - cached.tick >= 20L
                                      && cached.surfaceRevision != rasterKey.surface.revision();
            if (!upgrade && !refresh) {
                JOBS.remove(key);
                return;
            }
            refined = cached.refined || upgrade;
            background = true;
        }
        // An equal job already in progress only takes the newer serial and known id, so its
        // response answers the latest request.
        if (existing != null && existing.refined == refined && existing.key.equals(rasterKey)) {
            existing.serial = serial;
            existing.known = known;
            return;
        }
        // Skip a background job when another one already renders the same raster.
        if (background) {
            for (Job job : JOBS.values()) {
                if (job.background && job.key.equals(rasterKey)) {
                    JOBS.remove(key);
                    return;
                }
            }
        }
        // At 64 jobs in total, only a display that already has a job can queue; new keys are
        // refused.
        if (JOBS.size() >= 64 && existing == null) return;
        // A background job at unchanged refinement only repaints the surface over the cached pixels.
        JOBS.put(key, new Job(player, tile, pos, slot, serial, canvas, known, rasterKey, refined,
                background, background && cached.refined == refined ? cached.pixels : null));
    }

    /**
     * Coarse terrain color, sampled with step 4.
     */
    public static int color(World world, int x, int z) {
        return color(world, x, z, false);
    }

    /**
     * Detailed colors sample with step 1 and coarse ones with step 4 through the shared terrain
     * cache.
     */
    public static int color(World world, int x, int z, boolean detailed) {
        return terrainWorld(world).sampleColor(x, z, detailed ? 1 : 4);
    }

    /**
     * Spacing above 64 bypasses the cache and reads the biome directly at the point.
     */
    public static int cruiseColor(World world, int x, int z, int spacing) {
        return spacing <= 64 ? terrainWorld(world).sampleColor(x, z, spacing)
                                       : biomeColor(world, x, z);
    }

    /**
     * Reads a single biome at the point; any runtime failure in the provider returns 0xffb746b8,
     * which Job.sample counts as an error pixel.
     */
    private static int biomeColor(World world, int qx, int qz) {
        try {
            return biomeColor(world.func_72959_q().func_76931_a(null, qx, qz, 1, 1, false)[0]);
        } catch (RuntimeException failed) {
            return 0xffb746b8;
        }
    }

    /**
     * Returns a 128 by 128 block of colors starting at minX, minZ, row by row, from one biome area
     * lookup.
     */
    public static int[] printTerrain(World world, int minX, int minZ) {
        int width = 128;
        int[] colors = new int[width * width];
        try {
            Biome[] biomes = world.func_72959_q().func_76931_a(null, minX, minZ, width, width,
                    false);
            // Colors are computed once per distinct biome object and reused for repeated cells.
            Map<Biome, Integer> palette = new IdentityHashMap<>();
            for (int i = 0; i < colors.length; i++) {
                Biome biome = biomes[i];
                Integer color = palette.get(biome);
                if (color == null) palette.put(biome, color = biomeColor(biome));
                colors[i] = color;
            }
        } catch (RuntimeException unsupported) {
            // Fall back to sampling each block when the provider cannot return a biome area.
            for (int i = 0; i < colors.length; i++) colors[i] = color(world, minX + i % width,
                    minZ + i / width, true);
        }
        return colors;
    }

    /**
     * Maps a biome to a color by type and registry path keywords, checked in order: water, sand,
     * cold, mesa, hell, sky or end. The first match wins, so a "snowy_beach" path gets the sand
     * color.
     */
    static int biomeColor(Biome biome) {
        String name = biome.getRegistryName() == null ? ""
                              : biome.getRegistryName().func_110623_a();
        int color;
        if (biome instanceof BiomeOcean || biome instanceof BiomeRiver || name.contains("ocean")
                    || name.contains("river")) color = 0xff28659b;
        else if (name.contains("beach") || name.contains("desert")) color = 0xffc7b77c;
        else if (name.contains("snow") || name.contains("ice") || biome.func_185353_n() < 0.15D)
            color = 0xffcbdfe2;
        else if (name.contains("mesa")) color = 0xffb77550;
        else if (name.contains("hell") || name.contains("nether")) color = 0xff8c4540;
        else if (name.contains("sky") || name.contains("end")) color = 0xffb0aa7a;
        else {
            // Other biomes shade by relief clamped to 0..1 after halving: relief 1.0 gives 0.5 and
            // r = 0x42 + 28 = 94, g = 0x74 + 7 = 123, b = 0x40 + 32 = 96; rainfall above 0.7 then
            // lowers r to 82 and g to 109.
            double relief = biome.func_185355_j();
            relief = Math.max(0.0F, Math.min(1.0F, relief / 2.0F));
            int r = (int) (0x42 + relief * 0x39);
            int g = (int) (0x74 + relief * 0x0e);
            int b = (int) (0x40 + relief * 0x41);
            if (biome.func_76727_i() > 0.7D) {
                r -= 12;
                g -= 14;
            }
            color = 0xff000000 | r << 16 | g << 8 | b;
        }
        return color;
    }

    /**
     * Advances jobs whose background flag equals the argument, in JOBS order, until the sample
     * budget or the deadline runs out, and returns the samples spent. Each job gets an equal share
     * of at least 256 samples, so three jobs with 4096 get 1365 each and twenty get 256.
     */
    private static int tickJobs(boolean refined, int budget, long deadline) {
        int count = 0;
        for (Job job : JOBS.values()) if (job.background == refined) count++;
        if (count == 0) return 0;
        int allowance = Math.max(256, budget / count);
        int samples = 0;
        List<String> visited = new ArrayList<>();
        Iterator<Map.Entry<String, Job>> it = JOBS.entrySet().iterator();
        while (it.hasNext() && samples < budget && System.nanoTime() < deadline) {
            Map.Entry<String, Job> entry = it.next();
            Job job = entry.getValue();
            if (job.background != refined) continue;
            visited.add(entry.getKey());
            // An invalid job is removed before it samples anything and its pixels are discarded.
            if (!job.valid()) {
                it.remove();
                continue;
            }
            int slice = allowance;
            while (job.index < job.pixels.length && slice-- > 0 && samples < budget
                           && System.nanoTime() < deadline) {
                job.sample();
                samples++;
            }
            // Finished jobs are removed here; unfinished ones keep their index and resume next
            // tick.
            if (job.index == job.pixels.length) {
                job.finish();
                it.remove();
            }
        }
        // Move the jobs served this tick to the back so the others go first next time.
        for (String key : visited) {
            Job pending = JOBS.remove(key);
            if (pending != null) JOBS.put(key, pending);
        }
        return samples;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long deadline = System.nanoTime() + 4000000L;
        if (!JOBS.isEmpty()) {
            int samples = tickJobs(false, 4096, deadline);
            if (samples < 4096 && System.nanoTime() < deadline)
                tickJobs(true, 4096 - samples, deadline);
        }
        NavigationSurfaceData.tick(deadline);
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        World world = event.getWorld();
        if (world.field_72995_K) return;
        NavigationSurfaceData.unload(world);
        TerrainWorld terrain = TERRAIN_WORLDS.remove(world);
        if (terrain != null) TERRAIN.invalidate(terrain);
        NavigationSources.unload(world);
        discardRasters(world);
        VIEWS.keySet().removeIf(t -> t.func_145831_w() == world);
        JOBS.values().removeIf(j -> j.tile.func_145831_w() == world);
        LAST.clear();
        CARRIED_VIEWS.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.player.func_110124_au();
        LAST.remove(id);
        JOBS.values().removeIf(j -> j.player.func_110124_au().equals(id));
    }
}
