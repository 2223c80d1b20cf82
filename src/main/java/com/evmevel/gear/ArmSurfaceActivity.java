/*
 * Keeps, for each world, a map from turntable surface positions to the gear arm that owns them, so
 * a surface can find its arm and ask whether it is active. refresh and discover record an arm's
 * world, payload, assembly and origin in a Registration and put its cells into the world map,
 * after removing its previous cells. surfaceChanged reacts to changed positions by rediscovering
 * each arm whose cells or column footprint are touched, and owner resolves a surface to its arm.
 * Both maps are read and written only inside synchronized methods.
 */
package com.evmevel.gear;

import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Per-world registry of which arm owns each turntable surface cell. */
public final class ArmSurfaceActivity {
    private ArmSurfaceActivity() {}
    /**
     * Snapshot taken when an arm is registered; refresh compares these fields with the arm's
     * current values to decide whether re-registration can be skipped.
     */
    private static final class Registration {
        final World world;
        final ArmPayload payload;
        final boolean materialized;
        final Object assembly;
        final BlockPos origin;
        final Set<BlockPos> positions;
        Registration(GearTileEntity arm, boolean discover) {
            world = arm.func_145831_w(); payload = arm.payload(); assembly = arm.assembly();
            materialized = payload != null && payload.materialized();
            origin = payload == null ? arm.func_174877_v() : payload.materializedOrigin(arm);
            // An unmaterialized payload supplies handoff cells when the world's field_72995_K flag
            // is set and endpoint cells otherwise. Without such a payload, discovery scans the
            // attached surface cells, while a plain refresh takes the payload's placed cells, or
            // none when there is no payload.
            positions = payload != null && !payload.materialized()
                    ? (world.field_72995_K ? payload.surfaceHandoffCells(arm) : payload.surfaceEndpointCells(arm))
                    : discover ? ArmPayload.attachedSurfaceCells(arm)
                    : payload == null ? Collections.<BlockPos>emptySet() : payload.placedSurfaceCells(arm);
        }
    }
    /**
     * Several arms may claim one position; the arm registered last overwrites the entry.
     */
    private static final Map<World, Map<BlockPos, GearTileEntity>> cells = new IdentityHashMap<>();
    private static final Map<GearTileEntity, Registration> registrations = new IdentityHashMap<>();

    public static synchronized void refresh(GearTileEntity arm) { refresh(arm, false); }
    public static synchronized void discover(GearTileEntity arm) {
        if (arm.func_145831_w() != null && arm.func_145831_w().func_175667_e(arm.func_174877_v())
                && arm.func_145831_w().func_175625_s(arm.func_174877_v()) == arm) refresh(arm, true);
    }
    private static void refresh(GearTileEntity arm, boolean discover) {
        ArmPayload payload = arm.payload(); Registration old = registrations.get(arm);
        // Cells are registered only for valid, non-fixed controllers outside a VehicleWorld.
        // Without a payload the arm must be fully extended; with one, the payload must be
        // materialized, or the world's field_72995_K flag must be set, or progress must be 0 or 1.
        boolean nativeCells = arm.func_145831_w() != null && !(arm.func_145831_w() instanceof VehicleWorld)
                && !arm.func_145837_r() && !arm.isFixedMount() && arm.isController()
                && (payload == null ? arm.progress() == 1F
                : payload.materialized() || arm.func_145831_w().field_72995_K
                || arm.progress() == 0F || arm.progress() == 1F);
        // A non-discovery refresh keeps the old registration when nothing in its snapshot has
        // changed, so the position set is not rebuilt.
        if (!discover && old != null && nativeCells && old.assembly == arm.assembly()
                && old.world == arm.func_145831_w() && old.payload == payload
                && old.materialized == (payload != null && payload.materialized())
                && old.origin.equals(payload == null ? arm.func_174877_v() : payload.materializedOrigin(arm))) return;
        // Old cells are always dropped first, so an arm that no longer qualifies ends up
        // unregistered.
        remove(arm); if (!nativeCells) return;
        Registration next = new Registration(arm, discover); registrations.put(arm, next);
        Map<BlockPos, GearTileEntity> map = cells.computeIfAbsent(next.world, w -> new HashMap<>());
        for (BlockPos p : next.positions) map.put(p, arm);
    }
    /** Rediscovers arms whose registered cells, placed payload cells or column footprint touch a changed position. */
    public static synchronized void surfaceChanged(World world, Collection<BlockPos> positions) {
        if (world == null || world instanceof VehicleWorld) return;
        Set<GearTileEntity> affected = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<BlockPos, GearTileEntity> map = cells.get(world);
        Set<BlockPos> touching = new HashSet<>();
        // Each changed position and its six neighbours count as touching.
        for (BlockPos pos : positions) {
            touching.add(pos);
            for (EnumFacing face : EnumFacing.values()) touching.add(pos.func_177972_a(face));
        }
        if (map != null) for (BlockPos pos : touching) { GearTileEntity arm = map.get(pos); if (arm != null) affected.add(arm); }
        for (GearTileEntity arm : GearGeometry.roots(world)) {
            if (!arm.isController()) continue; ArmPayload payload = arm.payload();
            if (payload != null) {
                if (payload.materialized()) for (BlockPos at : payload.placedCells(arm))
                    if (touching.contains(at)) { affected.add(arm); break; }
                continue;
            }
            // Payload-free arms are checked only when fully extended, the same condition under
            // which refresh registers them.
            if (arm.progress() != 1F) continue;
            // Bounds of the column footprint in mount-local coordinates, obtained through
            // ArmOrientation.inverse.
            int minX = Integer.MAX_VALUE, minZ = minX, maxX = Integer.MIN_VALUE, maxZ = maxX;
            for (BlockPos column : arm.columns()) {
                BlockPos local = ArmOrientation.inverse(arm.mountDirection(), column);
                minX = Math.min(minX, local.func_177958_n()); maxX = Math.max(maxX, local.func_177958_n());
                minZ = Math.min(minZ, local.func_177952_p()); maxZ = Math.max(maxZ, local.func_177952_p());
            }
            for (BlockPos at : touching) {
                BlockPos local = ArmOrientation.inverse(arm.mountDirection(),
                        at.func_177973_b(arm.func_174877_v()));
                // A touched position matches when it lies one column height below the arm in local
                // coordinates and inside the footprint rectangle. Example: with columns spanning
                // local x 0..2 and z -1..1 and a column height of 3, a touch at local (1,-3,0)
                // matches.
                if (local.func_177956_o() == -arm.assembly().columnHeight()
                        && local.func_177958_n() >= minX && local.func_177958_n() <= maxX
                        && local.func_177952_p() >= minZ && local.func_177952_p() <= maxZ)
                    { affected.add(arm); break; }
            }
        }
        // discover ignores arms that are no longer the loaded tile at their own position.
        for (GearTileEntity arm : affected) discover(arm);
    }
    public static synchronized void remove(GearTileEntity arm) {
        Registration old = registrations.remove(arm); if (old == null) return;
        Map<BlockPos, GearTileEntity> map = cells.get(old.world);
        // remove(p, arm) clears only entries this arm still owns, leaving positions another arm
        // has since taken; an emptied world map is dropped.
        if (map != null) { for (BlockPos p : old.positions) map.remove(p, arm); if (map.isEmpty()) cells.remove(old.world); }
    }
    /**
     * Drops every cell and registration belonging to the world.
     */
    public static synchronized void unload(World world) { cells.remove(world); registrations.entrySet().removeIf(e -> e.getValue().world == world); }
    public static synchronized GearTileEntity owner(TileEntityTurntableSurface surface) {
        // An arm carried by the surface takes precedence over the registry lookup.
        GearTileEntity arm = surface.carriedArm;
        if (arm == null) {
            Map<BlockPos, GearTileEntity> map = cells.get(surface.func_145831_w());
            arm = map == null ? null : map.get(surface.func_174877_v());
        }
        // An arm reporting func_145837_r counts as no owner.
        return arm == null || arm.func_145837_r() ? null : arm;
    }
    /**
     * Returns null when no owner is found, otherwise the owner's surface activity.
     */
    public static Boolean activity(TileEntityTurntableSurface surface) {
        GearTileEntity arm = owner(surface); return arm == null ? null : Boolean.valueOf(arm.surfaceActive());
    }
}
