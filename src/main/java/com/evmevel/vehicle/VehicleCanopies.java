/*
 * Server-authoritative open/close state and per-tick animation for canopies inside a ground
 * vehicle's structure. toggle flips a canopy's target and broadcasts a 13-byte packet, apply
 * validates and applies such a packet, and tick moves each canopy's progress toward its target.
 * Each of them calls owner to check that the multi-block canopy is intact before touching it.
 * Progress from packets may be held in the per-vehicle corrections map until the collision cache
 * accepts the pose, and tick applies it before stepping. Every change ends in save, which copies
 * canopy tile NBT into a fresh structure and hands it to the vehicle.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityCanopy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Canopy ownership checks, animation and state sync for vehicle structures. */
public final class VehicleCanopies {
    private VehicleCanopies() {}

    /**
     * Discards any deferred progress correction held for this vehicle.
     */
    public static void forget(EntityGroundVehicle craft) {
        corrections.remove(craft);
    }

    /**
     * Deferred progress per vehicle, keyed by canopy owner position in insertion order; weak keys
     * let a discarded vehicle's entry be collected, and the synchronized wrapper covers only the
     * outer map, while inner maps are not modified after being stored because apply copies before
     * adding.
     */
    private static final Map<EntityGroundVehicle, Map<BlockPos, Float>> corrections = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * True for canopy blocks that open, or whose kind LargeCanopySettings accepts.
     */
    public static boolean supports(Block block) {
        return block instanceof BlockCanopy
            && (((BlockCanopy) block).opening() || LargeCanopySettings.supports(((BlockCanopy) block).kind));
    }

    /** Resolves the canonical owner for a local vehicle canopy component. */
    private static TileEntityCanopy owner(EntityGroundVehicle craft, BlockPos hit) {
        if (craft.view == null || craft.structure == null) return null;
        TileEntity tile = craft.view.func_175625_s(hit);
        if (!(tile instanceof TileEntityCanopy)) return null;
        // A component tile points at its owner, and every later check is made against that owner,
        // so hitting any cell of the canopy gives the same result.
        TileEntityCanopy owner = ((TileEntityCanopy) tile).owner();
        if (owner.block() == null || !owner.opening() || !owner.draws()) return null;
        int width = owner.block().width;
        // The owner spans width() cells sideways in steps of the block's own width, one
        // reservation anchor per step; for example, owner width 6 with block width 2 gives anchors
        // at offsets 0, 2 and 4.
        for (int x = 0; x < owner.width(); x += width) {
            BlockPos anchor = owner.func_174877_v().func_177967_a(owner.facing().func_176746_e(), x);
            TileEntity part = craft.view.func_175625_s(anchor);
            if (!(part instanceof TileEntityCanopy)) return null;
            TileEntityCanopy reservation = (TileEntityCanopy) part;
            // Each anchor must be its own constituent and belong to this owner, otherwise the
            // canopy is treated as incomplete.
            if (reservation.constituent() != reservation || reservation.owner() != owner) return null;
            for (BlockPos pos : reservation.reservedCells()) {
                VehicleStructure.Cell cell = craft.structure.at(pos);
                TileEntity proxy = craft.view.func_175625_s(pos);
                // Every cell reserved by the anchor must exist in the structure with the owner's
                // block and hold a canopy tile pointing back at that anchor; one mismatch rejects
                // the whole canopy.
                if (cell == null || cell.state.func_177230_c() != owner.block()
                        || !(proxy instanceof TileEntityCanopy)
                        || ((TileEntityCanopy) proxy).constituent() != reservation) {
                    return null;
                }
            }
        }
        return owner;
    }

    /** Authoritatively toggles the logical connected canopy enclosing hit. */
    public static boolean toggle(EntityGroundVehicle craft, BlockPos hit) {
        // Acts only on the server side of the world, for a vehicle that is not dead and whose
        // ownership is not blocked.
        if (craft.field_70170_p.field_72995_K || craft.field_70128_L || craft.ownershipBlocked) return false;
        TileEntityCanopy tile = owner(craft, hit);
        if (tile == null) return false;
        // Flipping the target does not move the canopy; tick advances progress toward it, and save
        // with moved false records the new target without reporting movement.
        tile.targetOpen = !tile.targetOpen;
        save(craft, false);
        send(craft, tile);
        return true;
    }

    /** Broadcasts server-owned canopy state instead of letting clients infer it. */
    private static void send(EntityGroundVehicle craft, TileEntityCanopy tile) {
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet(13);
        packet.entity = craft.func_145782_y();
        packet.token = craft.func_110124_au();
        // The payload is the packed owner position (8 bytes), the target as 0 or 1 (1 byte) and
        // the current progress as a float (4 bytes), the layout apply checks.
        packet.data = ByteBuffer.allocate(13).putLong(tile.func_174877_v().func_177986_g())
            .put((byte) (tile.targetOpen ? 1 : 0)).putFloat(tile.progress).array();
        PacketHandler.INSTANCE.sendToAllTracking(packet, craft);
        // The controlling passenger, when it is a server player, is also sent the packet directly.
        if (craft.func_184179_bs() instanceof EntityPlayerMP)
            PacketHandler.INSTANCE.sendTo(packet, (EntityPlayerMP) craft.func_184179_bs());
    }

    /** Applies a validated state packet; returns false when the packet is rejected. */
    public static boolean apply(EntityGroundVehicle craft, byte[] bytes) {
        if (bytes.length != 13) return false;
        ByteBuffer data = ByteBuffer.wrap(bytes);
        BlockPos pos = BlockPos.func_177969_a(data.getLong());
        byte target = data.get(); float progress = data.getFloat();
        // The target byte must be 0 or 1 and progress a finite value in 0..1; anything else
        // rejects the packet before any state changes.
        if (target < 0 || target > 1 || !Float.isFinite(progress) || progress < 0 || progress > 1) return false;
        TileEntityCanopy tile = owner(craft, pos);
        // The position must be the owner's own, not one of its component cells.
        if (tile == null || !tile.func_174877_v().equals(pos)) return false;
        // The target takes effect at once, even if the progress correction below is deferred.
        tile.targetOpen = target == 1;
        Map<BlockPos, Float> desired = corrections.get(craft);
        // Works on a copy of any pending corrections, so the stored map changes only by being
        // replaced; a newer value for the same position overwrites the older one.
        desired = desired == null ? new LinkedHashMap<>() : new LinkedHashMap<>(desired);
        desired.put(pos, progress);
        boolean correctionMoves = false;
        for (Map.Entry<BlockPos, Float> entry : desired.entrySet()) {
            TileEntityCanopy member = owner(craft, entry.getKey());
            // The collision check is needed only if some valid canopy would actually change its
            // progress.
            if (member != null && member.progress != entry.getValue()) correctionMoves = true;
        }
        // If the collision cache is not ready for that pose, the whole set is stored for tick to
        // apply later, and the call still reports success.
        if (correctionMoves && !craft.collisionCache.readyForCanopyPose(craft.view, desired)) {
            corrections.put(craft, desired);
            save(craft, false);
            return true;
        }
        corrections.remove(craft);
        boolean moved = false;
        for (Map.Entry<BlockPos, Float> correction : desired.entrySet()) {
            TileEntityCanopy member = owner(craft, correction.getKey());
            if (member != null) {
                moved |= member.progress != correction.getValue();
                // Setting previous equal to progress makes the correction a jump with no
                // in-between frame.
                member.previous = member.progress = correction.getValue();
            }
        }
        save(craft, moved);
        return true;
    }

    /** Steps canopy animation by a sixteenth per tick on both sides. */
    public static void tick(EntityGroundVehicle craft) {
        if (craft.structure == null || craft.view == null || craft.ownershipBlocked) return;
        // Copies each canopy's progress into previous first, so previous matches progress even
        // when the tick returns early below.
        for (TileEntity raw : craft.view.tiles.values())
            if (raw instanceof TileEntityCanopy) ((TileEntityCanopy) raw).previous = ((TileEntityCanopy) raw).progress;
        Map<BlockPos, Float> correction = corrections.get(craft);
        if (correction != null) {
            // While deferred corrections are not acceptable to the collision cache, the whole tick
            // stops here, and no canopy steps until they are applied.
            if (!craft.collisionCache.readyForCanopyPose(craft.view, correction)) return;
            boolean corrected = false;
            for (Map.Entry<BlockPos, Float> entry : correction.entrySet()) {
                TileEntityCanopy member = owner(craft, entry.getKey());
                if (member != null) {
                    corrected |= member.progress != entry.getValue();
                    member.previous = member.progress = entry.getValue();
                }
            }
            corrections.remove(craft);
            if (corrected) save(craft, true);
        }
        boolean anyMoving = false;
        for (TileEntity raw : craft.view.tiles.values()) {
            if (!(raw instanceof TileEntityCanopy)) continue;
            TileEntityCanopy tile = (TileEntityCanopy) raw;
            if (tile.draws() && tile.block() != null && tile.opening() && tile.progress != (tile.targetOpen ? 1 : 0)) {
                anyMoving = true; break;
            }
        }
        // The collision cache is asked for leave to step only when some drawable opening canopy
        // still differs from its target.
        if (anyMoving && !craft.collisionCache.readyForCanopyStep(craft.view)) return;

        boolean changed = false;
        int moving = 0;
        List<TileEntityCanopy> settled = new ArrayList<>();
        for (TileEntity raw : craft.view.tiles.values()) {
            if (!(raw instanceof TileEntityCanopy)) continue;
            TileEntityCanopy tile = (TileEntityCanopy) raw;
            if (!tile.draws() || tile.block() == null || !tile.opening()) continue;
            tile.previous = tile.progress;
            // Moves one sixteenth toward the target, clamped to 0..1; from 0 a canopy needs 16
            // ticks to open, and from 0.9375 one opening step gives exactly 1.
            float next = Math.max(0, Math.min(1, tile.progress + (tile.targetOpen ? 1 : -1) / 16f));
            if (next != tile.progress) {
                tile.progress = next; changed = true; moving++;
                // Only canopies that land on 0 or 1 during this tick count as settled.
                if (next == 0 || next == 1) settled.add(tile);
            }
        }
        // The moving count is reported only when start returns non-zero, labelled by side.
        if (VehicleAnimationDiagnostics.start(craft) != 0)
            VehicleAnimationDiagnostics.value((craft.field_70170_p.field_72995_K ? "client/" : "server/")
                + "moving-canopies-count", moving);
        if (changed) save(craft, true);
        // The server announces canopies that reached a fully open or closed state.
        if (!craft.field_70170_p.field_72995_K)
            for (TileEntityCanopy tile : settled) send(craft, tile);
    }

    /** Snapshots live canopy tile data into a new structure. */
    private static void save(EntityGroundVehicle craft, boolean moved) {
        long started = VehicleAnimationDiagnostics.start(craft);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Each cell holding a canopy tile is rebuilt with freshly written tile NBT; every other
        // cell is reused as is.
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            TileEntity tile = craft.view.func_175625_s(cell.pos);
            cells.add(tile instanceof TileEntityCanopy
                ? new VehicleStructure.Cell(cell.pos, cell.state, tile.func_189515_b(new NBTTagCompound())) : cell);
        }
        VehicleAnimationDiagnostics.elapsed(craft, "canopy-NBT-and-cells", started);
        started = VehicleAnimationDiagnostics.start(craft);
        // The new structure keeps the seat, facing and gear count of the current one, and
        // updateCanopies receives it with whether progress moved.
        VehicleStructure snapshot = new VehicleStructure(cells, craft.structure.seat, craft.structure.facing, craft.structure.gearCount);
        VehicleAnimationDiagnostics.elapsed(craft, "canopy-snapshot-constructor", started);
        craft.updateCanopies(snapshot, moved);
    }
}
