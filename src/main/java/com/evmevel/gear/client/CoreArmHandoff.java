/*
 * Decides, on the client thread, which renderer draws a constructor core while a gear arm carries
 * it: the arm's fallback drawing or the core's own tile renderer. changed maps the identities in
 * each arm's transfer to that arm, so allowed can find the arm for a core even when the core's
 * owner position does not match. gate gives each arm a Gate per transfer epoch. The Gate is
 * evaluated at most once per frame and switches to native ownership one frame after every
 * destination core is loaded and reports the matching identity, epoch, owner and cell. beginFrame
 * advances the frame and clears DRAWN, drawn records cores rendered normally, and renderMissing
 * then draws registered cores that were skipped but are allowed.
 */
package com.evmevel.gear.client;

import com.evmevel.client.TurntableRenderState;
import com.evmevel.client.VehicleRenderPass;
import com.evmevel.gear.ArmCoreRenderTransfer;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;

/** Decides whether a constructor core or the gear arm carrying it draws the core during a render handoff. */
public final class CoreArmHandoff {
    /**
     * Holds the ids each arm last published, so changed can remove exactly those from OWNERS.
     */
    private static final Map<GearTileEntity, List<UUID>> INDEXED =
            new WeakHashMap<GearTileEntity, List<UUID>>();
    /**
     * Kept in insertion order and capped at 8192 entries by evicting the oldest. Values are weak,
     * so an owner entry never keeps an arm alive.
     */
    private static final LinkedHashMap<UUID, WeakReference<GearTileEntity>> OWNERS =
            new LinkedHashMap<UUID, WeakReference<GearTileEntity>>();
    /**
     * Weakly keyed registry of cores, capped at 2048. live is an array snapshot of its values,
     * rebuilt only when dirty is set.
     */
    private static final WeakHashMap<TileEntityConstructor, Live> LIVE =
            new WeakHashMap<TileEntityConstructor, Live>();
    private static Live[] live = new Live[0];
    private static boolean dirty;
    /**
     * Identity-based set of cores already drawn this frame, cleared by beginFrame.
     */
    private static final Set<TileEntityConstructor> DRAWN =
            Collections.newSetFromMap(new IdentityHashMap<TileEntityConstructor, Boolean>());
    private static long frame;

    /**
     * checked holds the last frame this gate was evaluated. switchAt is the frame at which
     * ownership moves to the core, with MAX_VALUE meaning not yet armed. nativeOwner stays set
     * until the epoch changes.
     */
    private static final class Gate {
        UUID epoch;
        long checked = -1L, switchAt = Long.MAX_VALUE;
        boolean nativeOwner;
    }

    /**
     * True only on the client thread, for a tile in the client world whose position is loaded,
     * which is still the tile at that position, and which is not invalidated.
     */
    private static boolean physical(TileEntity tile) {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.func_152345_ab() && tile.func_145831_w() == mc.field_71441_e
                && mc.field_71441_e != null && mc.field_71441_e.func_175668_a(tile.func_174877_v(), false)
                && mc.field_71441_e.func_175625_s(tile.func_174877_v()) == tile && !tile.func_145837_r();
    }

    /**
     * A new core is added only while the registry holds fewer than 2048 entries and marks the
     * snapshot dirty. A known core just refreshes its bounds.
     */
    public static void register(TileEntityConstructor tile) {
        if (!physical(tile)) return;
        Live entry = LIVE.get(tile);
        if (entry == null) {
            if (LIVE.size() >= 2048) return;
            LIVE.put(tile, new Live(tile));
            dirty = true;
        } else entry.bounds = tile.getRenderBoundingBox();
    }

    public static void changed(GearTileEntity arm) {
        if (!physical(arm)) return;
        List<UUID> old = INDEXED.remove(arm);
        // An old id is dropped only if it still points at this arm, since another arm may have
        // claimed the same id since.
        if (old != null) for (UUID id : old) {
            WeakReference<GearTileEntity> ref = OWNERS.get(id);
            if (ref != null && ref.get() == arm) OWNERS.remove(id);
        }
        ArmCoreRenderTransfer transfer = arm.coreRenderTransfer;
        if (transfer == null) return;
        List<UUID> ids = new ArrayList<UUID>();
        for (ArmCoreRenderTransfer.Entry e : transfer.entries) {
            if (e.source != null) ids.add(e.source);
            if (e.destination != null) ids.add(e.destination);
        }
        for (UUID id : ids) {
            // Eviction is one oldest entry per insert, so at 8192 entries adding 3 ids removes the
            // 3 earliest.
            if (OWNERS.size() >= 8192) {
                OWNERS.remove(OWNERS.keySet().iterator().next());
            }
            OWNERS.put(id, new WeakReference<GearTileEntity>(arm));
        }
        INDEXED.put(arm, ids);
    }

    public static void beginFrame() { frame++; DRAWN.clear(); }

    /**
     * Callers must ensure coreRenderTransfer is non-null. A new epoch replaces the Gate, which
     * resets nativeOwner and switchAt.
     */
    private static Gate gate(GearTileEntity arm) {
        ArmCoreRenderTransfer transfer = arm.coreRenderTransfer;
        Gate gate = arm.coreVisualHandoff instanceof Gate ? (Gate) arm.coreVisualHandoff : null;
        if (gate == null || !transfer.epoch.equals(gate.epoch)) {
            gate = new Gate();
            gate.epoch = transfer.epoch;
            arm.coreVisualHandoff = gate;
        }
        if (gate.checked == frame) return gate;
        gate.checked = frame;
        if (gate.nativeOwner) return gate;

        ArmPayload payload = arm.payload();
        // The payload must be materialized with no ownership journal, the arm must be operational,
        // and the rendered progress must equal the actual progress within 1e-8, so the arm's
        // motion has settled.
        boolean ready = payload != null && payload.materialized() && !payload.hasOwnershipJournal()
                && arm.isOperational() && Math.abs(GearRenderer.renderedProgress(arm, 1.0F)
                - arm.progress()) < 1.0e-8D;
        // Every entry must point at a loaded constructor core whose appearance is ready and whose
        // identity, epoch, owner and cell all match the transfer.
        if (ready) for (ArmCoreRenderTransfer.Entry entry : transfer.entries) {
            if (entry.destination == null || entry.at == null
                    || !arm.func_145831_w().func_175668_a(entry.at, false)) {
                ready = false;
                break;
            }
            TileEntity tile = arm.func_145831_w().func_175625_s(entry.at);
            if (!(tile instanceof TileEntityConstructor)) {
                ready = false;
                break;
            }
            TileEntityConstructor core = (TileEntityConstructor)tile;
            if (!core.renderAppearanceReady() || !entry.destination.equals(core.renderIdentity())
                    || !transfer.epoch.equals(core.renderEpoch)
                    || !arm.func_174877_v().equals(core.renderOwner)
                    || core.renderCell != entry.index) {
                ready = false;
                break;
            }
        }
        if (ready) {
            // Debounce: ready first at frame 10 arms switchAt to 11, and nativeOwner is set only
            // if ready is still true when frame 11 is evaluated. Any not-ready frame disarms it.
            if (gate.switchAt == Long.MAX_VALUE) gate.switchAt = frame + 1L;
            if (frame >= gate.switchAt) gate.nativeOwner = true;
        } else gate.switchAt = Long.MAX_VALUE;
        return gate;
    }

    /**
     * The arm draws the core itself only while it holds a transfer and a payload and the core has
     * not taken over.
     */
    public static boolean fallback(GearTileEntity arm) {
        return physical(arm) && arm.coreRenderTransfer != null && arm.payload() != null
                && !gate(arm).nativeOwner;
    }

    public static boolean allowed(TileEntityConstructor tile) {
        // Cores inside a vehicle world always draw themselves.
        if (tile.func_145831_w() instanceof VehicleWorld) return true;
        if (!physical(tile) || !tile.renderAppearanceReady()) return false;
        GearTileEntity arm = null;
        // The arm is found first through the core's recorded owner, if that arm's transfer has the
        // same epoch, and otherwise through OWNERS by the core's identity.
        if (tile.renderOwner != null && tile.func_145831_w().func_175668_a(tile.renderOwner, false)) {
            TileEntity raw = tile.func_145831_w().func_175625_s(tile.renderOwner);
            if (raw instanceof GearTileEntity && ((GearTileEntity)raw).coreRenderTransfer != null
                    && ((GearTileEntity)raw).coreRenderTransfer.epoch.equals(tile.renderEpoch))
                arm = (GearTileEntity)raw;
        }
        if (arm == null) {
            WeakReference<GearTileEntity> ref = OWNERS.get(tile.renderIdentity());
            GearTileEntity candidate = ref == null ? null : ref.get();
            if (candidate != null && physical(candidate) && candidate.coreRenderTransfer != null
                    && candidate.coreRenderTransfer.containsIdentity(tile.renderIdentity()))
                arm = candidate;
        }
        // With no carrying arm or no transfer, the core draws itself. Otherwise it waits for the
        // arm's gate.
        return arm == null || arm.coreRenderTransfer == null || gate(arm).nativeOwner;
    }

    public static void drawn(TileEntityConstructor tile) {
        // Shadow passes are not recorded, so a shadow draw cannot stop renderMissing from drawing
        // the core in the main pass.
        if (physical(tile) && !VehicleRenderPass.shadow()) DRAWN.add(tile);
    }

    /** Draws registered constructor TESRs that were not drawn this frame and are allowed to draw. */
    static void renderMissing(float partial) {
        if (VehicleRenderPass.shadow()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.func_175606_aa() == null) return;
        // The snapshot lets the loop avoid iterating the weak map while entries may change.
        if (dirty) { live = LIVE.values().toArray(new Live[0]); dirty = false; }
        Entity camera = mc.func_175606_aa();
        // Camera position is interpolated by partial, matching where the frame is drawn.
        double x = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * partial;
        double y = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * partial;
        double z = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * partial;
        Frustum frustum = null;
        TurntableRenderState state = null;
        try {
            for (Live entry : live) {
                TileEntityConstructor tile = entry.tile.get();
                // Skips collected, already drawn, detached, unready or disallowed cores, and any
                // core whose bounds are farther than its squared maximum render distance.
                if (tile == null || DRAWN.contains(tile) || !physical(tile)
                        || !tile.renderReady() || !allowed(tile)
                        || GearRenderAdmission.distanceSquared(entry.bounds, x, y, z)
                        > tile.func_145833_n()) continue;
                // The frustum and the render state are created lazily, so a frame with nothing to
                // draw sets up neither.
                if (frustum == null) {
                    frustum = new Frustum();
                    frustum.func_78547_a(x, y, z);
                }
                if (!frustum.func_78546_a(entry.bounds)) continue;
                // Renderer state is switched on once before the first draw. The finally block
                // undoes it even if a draw throws.
                if (state == null) { mc.field_71460_t.func_180436_i(); state = new TurntableRenderState(); }
                // Draws at the core's position relative to the camera, with destroy stage -1 and
                // full alpha.
                TileEntityRendererDispatcher.field_147556_a.func_192854_a(tile,
                        tile.func_174877_v().func_177958_n() - x, tile.func_174877_v().func_177956_o() - y,
                        tile.func_174877_v().func_177952_p() - z, partial, -1, 1.0F);
            }
        } finally { if (state != null) { state.close(); mc.field_71460_t.func_175072_h(); } }
    }

    private static final class Live {
        final WeakReference<TileEntityConstructor> tile;
        AxisAlignedBB bounds;
        Live(TileEntityConstructor tile) {
            this.tile = new WeakReference<TileEntityConstructor>(tile);
            this.bounds = tile.getRenderBoundingBox();
        }
    }

    /**
     * Sizes of the owner index and core registry, exposed for checks on retention.
     */
    public static int retainedAddresses() { return OWNERS.size(); }
    public static int retainedTiles() { return LIVE.size(); }
    /**
     * Resets every table and the snapshot. The frame counter keeps running, so existing gates
     * simply re-evaluate on their next use.
     */
    public static void clear() {
        INDEXED.clear(); OWNERS.clear(); LIVE.clear(); live = new Live[0];
        dirty = false; DRAWN.clear();
    }
    private CoreArmHandoff() {}
}
