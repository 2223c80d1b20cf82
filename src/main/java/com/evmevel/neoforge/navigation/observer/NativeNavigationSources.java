/*
 * Finds the observer sources that a display at a given block can link to and returns them as Area
 * records. Sources come from three places: stationary observer tiles held in a static loaded-tile
 * index, vehicle observers on server levels, and payload sources, which are only checked in the
 * unpowered pass. A source matches when its channels share at least one entry with the display's
 * selection and the display lies within the source's range. noPower runs the query twice so it can
 * tell sources that are all unpowered apart from no sources at all.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.navigation.NavigationRange;
import com.evmevel.neoforge.gear.NativeObserverPayloadSources;
import com.evmevel.neoforge.vehicle.NativeVehicleObservers;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeNavigationSources {
  /**
   * Shared static index; observers appear in it only through add and remove, so entities must pair
   * those calls.
   */
  private static final NativeLoadedTileIndex<NativeObserverEntity> SOURCES = new NativeLoadedTileIndex<>(NativeObserverEntity.class);

  public static void add(NativeObserverEntity observer) { SOURCES.add(observer); }
  public static void remove(NativeObserverEntity observer) { SOURCES.remove(observer); }

  public record Area(int x, int z, int radius, int radarRadius, NativeObserverEntity stationary, boolean sentinel) {}

  public static List<Area> matching(Level world, BlockPos display, ChannelList selected) { return matching(world, display, selected, true); }

  public static boolean noPower(Level world, BlockPos display, ChannelList selected) {
    // True only when an unpowered match exists and no powered one does; for example, two unpowered
    // observers and zero powered ones give true.
    return !matching(world, display, selected, false).isEmpty() && matching(world, display, selected, true).isEmpty();
  }

  private static List<Area> matching(Level world, BlockPos display, ChannelList selected, boolean powered) {
    // A null or empty selection returns an empty list before any index is searched.
    if (selected == null || selected.isEmpty()) return List.of();
    ArrayList<Area> result = new ArrayList<>();
    // The search box reaches 256 blocks each way from the display, so a source outside it is never
    // found, however large its range.
    AABB bounds = new AABB(display).inflate(256.0);
    // Skips observers that are inert, unformed or owning recovery, and those whose powered state
    // differs from this pass.
    SOURCES.visit(world, bounds, observer -> !observer.inert() && observer.formed() && !observer.ownsRecovery()
        && observer.powered() == powered, observer -> {
      if (link(observer.channels(), selected, observer.center(), display, observer.range())) {
        int radar = NavigationRange.radarRadius(observer.design().id());
        // Radar radius counts only while scanning and is 0 otherwise; a radius of exactly 128
        // marks the area as sentinel even when not scanning.
        result.add(area(observer.center(), observer.radius(), observer.scanning() ? radar : 0, observer, radar == 128));
      }
    });
    if (world instanceof ServerLevel server) NativeVehicleObservers.visit(server, bounds, powered, (position, radius, channels, range, radarRadius, sentinel) -> {
      if (link(channels, selected, position, display, range)) result.add(area(position, radius, radarRadius, null, sentinel));
    });
    // Payload sources join only the unpowered pass, so they can make noPower true but never appear
    // in the public matching result.
    if (!powered) NativeObserverPayloadSources.visit(world, bounds, (position, radius, channels, range, radarRadius, sentinel) -> {
      if (link(channels, selected, position, display, range)) result.add(area(position, radius, radarRadius, null, sentinel));
    });
    // The LinkedHashSet drops record-equal duplicates and keeps first-seen order; List.copyOf
    // returns an unmodifiable list.
    return List.copyOf(new LinkedHashSet<>(result));
  }

  private static boolean link(ChannelList source, ChannelList selected, Vec3 center, BlockPos display, int range) {
    // Distance is measured to the display's block centre on x and z and its bottom face on y,
    // compared squared; range 16 allows at most 256.
    return !source.intersect(selected).isEmpty()
        && center.distanceToSqr(new Vec3(display.getX() + 0.5, display.getY(), display.getZ() + 0.5)) <= (double) range * range;
  }

  private static Area area(Vec3 center, int radius, int radarRadius, NativeObserverEntity stationary, boolean sentinel) {
    // Floor maps negative coordinates to their containing block, so x -0.5 becomes -1 rather than
    // 0.
    return new Area((int) Math.floor(center.x), (int) Math.floor(center.z), radius, radarRadius, stationary, sentinel);
  }

  private NativeNavigationSources() {}
}
