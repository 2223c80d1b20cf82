/*
 * Drives telescopic landing gear on a ground vehicle: it reports whether gear is fully out,
 * switches root gear between extended and retracted, steps extension each tick, and rebuilds the
 * structure with lower leg blocks once gear settles. setExtended writes a new EXTENDED flag into a
 * fresh structure. tick then moves each root gear's progress toward the travel that flag implies.
 * Before growing gear while airborne, hovering or not taxi-grounded, it checks the step against
 * world collisions. It applies the step only if the collision cache accepts the pose.
 * refreshSignals feeds redstone levels into setExtended, and parking turns settled gear into
 * explicit lower blocks.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/** Landing-gear extension lifecycle. */
public final class VehicleLandingGear {
    private VehicleLandingGear() {}

    /**
     * Per-craft progress values for the client to apply on a later tick. Weak keys let an entry go
     * once the craft is otherwise unreachable. A repeated position overwrites its earlier value
     * while keeping its insertion order.
     */
    private static final Map<EntityGroundVehicle, Map<BlockPos, Float>> corrections = new WeakHashMap<>();

    /**
     * Stored values stay until a client tick whose proposals pass the canopy-pose check, which
     * then removes the whole map for the craft.
     */
    static void correct(EntityGroundVehicle craft, BlockPos pos, float progress) {
        corrections.computeIfAbsent(craft, card -> new LinkedHashMap<>()).put(pos, progress);
    }

    /** True only when every active root landing gear is extended and has reached full extension. */
    public static boolean extended(EntityGroundVehicle craft) {
        // The modular-gear check must pass first, and a craft with no view never counts as
        // extended.
        if (!ModularGearVehicles.extended(craft)) return false;
        if (craft.view == null) return false;
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof TileEntityLandingGear && craft.structure.isActive(tile.func_174877_v())) {
                TileEntityLandingGear gear = (TileEntityLandingGear) tile;
                // Full extension means the flag is set and progress equals ExtensionPixels/16
                // within 0.0001; for example, 24 pixels needs progress 1.5.
                if (gear.isRoot()
                        && (!craft.view.func_180495_p(gear.func_174877_v()).func_177229_b(BlockTelescopicLandingGear.EXTENDED)
                                || Math.abs(gear.progress - (float) gear.getExtensionPixels() / 16.0F) > 0.0001F))
                    return false;
            }
        }
        // With no active root gear the result is true, provided the modular check passed.
        return true;
    }

    /** Sets the extension state of the root gear at the given position; grounded crafts also move their supports. */
    public static boolean setExtended(EntityGroundVehicle craft, BlockPos response, boolean extended) {
        // The request is refused on the client, during a transfer or while ownership is blocked.
        // The false result tells callers nothing was changed.
        if (!craft.structure.isActive(response) || craft.field_70170_p.field_72995_K || craft.transferInProgress
                || craft.ownershipBlocked)
            return false;
        TileEntity tile = craft.view.func_175625_s(response);
        // Only root gear can be switched directly.
        if (!(tile instanceof TileEntityLandingGear) || !((TileEntityLandingGear) tile).isRoot()) return false;
        // Taxiing means the craft is neither hovering nor flying, and is either retracting or
        // extending gear already marked taxiGrounded. In that case the taxi supports change
        // together with the target gear, and TaxiTelescopicGear must accept the target first.
        boolean taxiing = !craft.hover && !craft.flying() && (!extended || ((TileEntityLandingGear) tile).taxiGrounded);
        if (taxiing && !TaxiTelescopicGear.canTarget(craft, extended)) return false;
        // A set, so a support that is also the requested gear is only handled once.
        java.util.Set<BlockPos> responses = new java.util.HashSet<>();
        responses.add(response);
        if (taxiing) for (TileEntityLandingGear support : TaxiTelescopicGear.supports(craft)) responses.add(support.func_174877_v());
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        boolean changed = false;
        // Cells keep their original order. A cell is copied unchanged if it is not affected, or if
        // it already has the wanted flag and, when taxiing, is already taxiGrounded.
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            if (!responses.contains(cell.pos) || (cell.state.func_177229_b(BlockTelescopicLandingGear.EXTENDED) == extended
                    && (!taxiing || ((TileEntityLandingGear) craft.view.func_175625_s(cell.pos)).taxiGrounded))) {
                cells.add(cell);
                continue;
            }
            // Tile NBT is written before the flag changes, so the new cell carries current tile
            // data. When taxiing, both the stored tag and the live field are set, so parking and
            // tick agree.
            NBTTagCompound data = craft.view.func_175625_s(cell.pos).func_189515_b(new NBTTagCompound());
            if (taxiing) {
                data.func_74757_a("TaxiGroundedGear", true);
                ((TileEntityLandingGear) craft.view.func_175625_s(cell.pos)).taxiGrounded = true;
            }
            cells.add(new VehicleStructure.Cell(cell.pos,
                    cell.state.func_177226_a(BlockTelescopicLandingGear.EXTENDED, extended), data));
            changed = true;
        }
        // A new structure is built only when some cell actually changed. Every affected position,
        // including unchanged supports, is then reported to the signal tracker.
        if (changed) {
            VehicleStructure structure = new VehicleStructure(cells, craft.structure.seat, craft.structure.facing,
                    craft.structure.gearCount);
            craft.updateCanopies(structure, false);
            for (BlockPos committed : responses) craft.signals.changed(committed);
        }
        // Returns true for any accepted request, even when every cell was already in the wanted
        // state.
        return true;
    }

    /** Applies the redstone channel signals of each root gear to its extension state. */
    public static void refreshSignals(EntityGroundVehicle craft) {
        // Runs on the server only and needs a view to read redstone levels.
        if (craft.field_70170_p.field_72995_K || craft.view == null) return;
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof TileEntityLandingGear && craft.structure.isActive(tile.func_174877_v())) {
                TileEntityLandingGear gear = (TileEntityLandingGear) tile;
                // Mode 0 means redstone is ignored; gear without channels is also left alone.
                if (!gear.isRoot() || gear.getMode() == 0 || gear.getRedstoneChannels().isEmpty()) continue;
                // Any channel with a level above 0 lights the gear.
                boolean lit = false;
                for (int i = 0; i < gear.getRedstoneChannels().size(); i++)
                    lit |= RedstoneChannels.level(craft.view, gear.func_174877_v(), gear.getRedstoneChannels().get(i)) > 0;
                // Mode 1 extends while lit. Any other nonzero mode extends only when every channel
                // is dark. setExtended's own refusals still apply.
                setExtended(craft, gear.func_174877_v(), gear.getMode() == 1 ? lit : !lit);
            }
        }
    }

    /** Advances gear extension: applies pending corrections on the client and animates gear on the server. */
    public static void tick(EntityGroundVehicle craft) {
        // Cover and modular gear updates run before the guard below, so they still tick when the
        // craft has no view or is blocked.
        VehicleGearCovers.tick(craft);
        ModularGearVehicles.tick(craft);
        VehicleGearCovers.tick(craft);
        if (craft.view == null || craft.ownershipBlocked || craft.transferInProgress) return;
        // Maps gear position to its next progress value. The client fills it from stored
        // corrections; the server fills it from its own steps.
        Map<BlockPos, Float> proposals = new LinkedHashMap<>();
        // The client only replays corrections for positions still active; it never computes steps
        // itself, since the loop below skips to the next gear after saving previous.
        if (craft.field_70170_p.field_72995_K) {
            Map<BlockPos, Float> cardAdjustments = corrections.get(craft);
            if (cardAdjustments != null)
                for (Map.Entry<BlockPos, Float> correction : cardAdjustments.entrySet()) if (craft.structure.isActive(correction.getKey())) proposals.put(correction.getKey(), correction.getValue());
        }
        for (TileEntity tile : craft.view.tiles.values()) {
            if (!(tile instanceof TileEntityLandingGear) || !craft.structure.isActive(tile.func_174877_v())) continue;
            TileEntityLandingGear gear = (TileEntityLandingGear) tile;
            if (!gear.isRoot()) continue;
            // previous keeps last tick's progress on both sides before any change is applied.
            gear.previous = gear.progress;
            if (craft.field_70170_p.field_72995_K) continue;
            boolean extended = craft.view.func_180495_p(gear.func_174877_v()).func_177229_b(BlockTelescopicLandingGear.EXTENDED);
            // Target travel is ExtensionPixels/16 when extended and 0 when retracted; for example,
            // 20 pixels gives 1.25.
            float target = extended ? (float) gear.getExtensionPixels() / 16.0F : 0.0F;
            // On the ground, only taxiGrounded gear may shorten; other gear holds its length until
            // the craft hovers or flies.
            if (!craft.hover && !craft.flying() && !gear.taxiGrounded && target < gear.progress) continue;
            // Moves at most 0.05 per tick without overshooting. For example, progress 1.22 toward
            // 1.25 becomes 1.25, and 0.5 toward 0 becomes 0.45.
            float next = gear.progress < target ? Math.min(target, gear.progress + 0.05F)
                    : Math.max(target, gear.progress - 0.05F);
            if (next == gear.progress) continue;
            if ((craft.hover || craft.flying() || !gear.taxiGrounded) && !craft.field_70170_p.field_72995_K
                    && next > gear.progress) {
                // Progress is set temporarily so vehicleBoxes yields boxes at the new length, and
                // the finally block restores it even if collision code throws. Boxes are placed
                // with the craft's pose and half the structure's X and Z extent, then shrunk by
                // 1e-6 so merely touching surfaces are not counted.
                float original = gear.progress;
                gear.progress = next;
                boolean blocked = false;
                try {
                    VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v,
                            craft.field_70177_z);
                    BlockTelescopicLandingGear block = (BlockTelescopicLandingGear) gear.func_145838_q();
                    for (AxisAlignedBB box : block.vehicleBoxes(craft.view, gear.func_174877_v()))
                        if (!craft.field_70170_p.func_184144_a(
                                craft, pose.world(box, craft.structure.bounds.field_72336_d / 2.0,
                                        craft.structure.bounds.field_72334_f / 2.0).func_186664_h(1.0E-6)).isEmpty()) {
                            blocked = true;
                            break;
                        }
                } finally {
                    gear.progress = original;
                }
                // A blocked gear keeps its length this tick and is tried again on the next.
                if (blocked) continue;
            }
            proposals.put(gear.func_174877_v(), next);
        }
        // If any proposed gear is taxiGrounded, a grounded server craft asks
        // TaxiTelescopicGear.shift for a vertical hull lift. A non-finite lift cancels the whole
        // tick.
        boolean tailDragging = false;
        for (BlockPos key : proposals.keySet())
            tailDragging |= ((TileEntityLandingGear) craft.view.func_175625_s(key)).taxiGrounded;
        double tailLift = 0.0;
        if (tailDragging && !craft.hover && !craft.flying() && !craft.field_70170_p.field_72995_K
                && !proposals.isEmpty()) {
            tailLift = TaxiTelescopicGear.shift(craft, proposals);
            if (!Double.isFinite(tailLift)) return;
        }
        // Nothing is applied unless the collision cache accepts the pose. In that case client
        // corrections stay stored for the next attempt.
        if (!proposals.isEmpty() && craft.collisionCache.readyForCanopyPose(craft.view, proposals)) {
            for (Map.Entry<BlockPos, Float> adjustment : proposals.entrySet())
                ((TileEntityLandingGear) craft.view.func_175625_s(adjustment.getKey())).progress =
                        adjustment.getValue();
            if (craft.field_70170_p.field_72995_K) corrections.remove(craft);
            // Every cell is kept, but moved gear gets freshly written tile NBT so its new progress
            // is carried in the structure.
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (VehicleStructure.Cell cell : craft.structure.cells)
                cells.add(proposals.containsKey(cell.pos)
                        ? new VehicleStructure.Cell(cell.pos, cell.state,
                                craft.view.func_175625_s(cell.pos).func_189515_b(new NBTTagCompound()))
                        : cell);
            VehicleStructure generation = new VehicleStructure(cells, craft.structure.seat, craft.structure.facing,
                    craft.structure.gearCount);
            // Parking happens only on a grounded server craft with taxi gear. It requires every
            // proposed gear to be within 1e-5 of its flag's target travel.
            boolean supportComplete = false;
            if (tailDragging && !craft.hover && !craft.flying() && !craft.field_70170_p.field_72995_K) {
                supportComplete = true;
                for (BlockPos key : proposals.keySet()) {
                    TileEntityLandingGear gear = (TileEntityLandingGear) craft.view.func_175625_s(key);
                    supportComplete &= Math.abs(gear.progress - (craft.view.func_180495_p(key)
                            .func_177229_b(BlockTelescopicLandingGear.EXTENDED)
                                    ? (float) gear.getExtensionPixels() / 16.0F : 0.0F)) < 1.0E-5;
                }
                // Only the rebuilt structure is used; the origin shift returned with the plan is
                // discarded.
                if (supportComplete)
                    generation = VehicleLandingGear.parking(generation, net.minecraft.util.math.BlockPos.field_177992_a).structure;
            }
            // A completed rebuild is installed outright and signals reopened. Otherwise the new
            // structure goes to updateCanopies with its flag set to true.
            if (supportComplete) {
                craft.install(generation);
                craft.signals.open();
            } else craft.updateCanopies(generation, true);
            // The lift is applied after the structure switch, so the hull rises with the new gear
            // lengths.
            if (tailLift != 0.0)
                craft.func_70107_b(craft.field_70165_t, craft.field_70163_u + tailLift, craft.field_70161_v);
            if (!craft.field_70170_p.field_72995_K)
                for (BlockPos changed : proposals.keySet()) craft.signals.changed(changed);
            // Only server players within 256 blocks receive the resend; the distance is compared
            // squared.
            if (supportComplete)
                // The structure was rebuilt, so resend it to nearby players.
                for (net.minecraft.entity.player.EntityPlayer viewer : craft.field_70170_p.field_73010_i)
                    if (viewer instanceof net.minecraft.entity.player.EntityPlayerMP
                            && viewer.func_70068_e(craft) < 256.0 * 256.0)
                        VehicleNetwork.send((net.minecraft.entity.player.EntityPlayerMP) viewer,
                                craft.structure, craft.func_145782_y(), craft.func_110124_au(),
                                new net.minecraft.util.math.BlockPos(craft), false, false);
        }
    }

    /** Rebuilds the lower parts of each root landing gear at its settled extension. */
    public static VehicleRotation.Plan
            parking(VehicleStructure source, net.minecraft.util.math.BlockPos origin) {
        // Every cell except existing lower gear blocks is copied; lower blocks are regenerated
        // below.
        Map<BlockPos, VehicleStructure.Cell> converted = new LinkedHashMap<>();
        for (VehicleStructure.Cell cell : source.cells)
            if (!(cell.state.func_177230_c() instanceof BlockTelescopicLandingGear)
                    || !cell.state.func_177229_b(BlockTelescopicLandingGear.LOWER))
                converted.put(cell.pos, cell);
        // Minimums start at 0, so the final shift never moves cells in the negative direction.
        int minX = 0, minY = 0, minZ = 0;
        for (VehicleStructure.Cell cell : source.cells) {
            // Only upper telescopic gear cells grow legs.
            if (!(cell.state.func_177230_c() instanceof BlockTelescopicLandingGear)
                    || cell.state.func_177229_b(BlockTelescopicLandingGear.LOWER)) continue;
            VehicleStructure.Cell belowCell =
                    source.at(cell.pos.func_177977_b());
            // A ski stacked on a cell of the same block is skipped unless that cell is a lower
            // block whose owner, found through its GearOwner offsets, sits at or above this cell.
            // A plain ski cell below always causes a skip, so only the bottom ski of a stack grows
            // a leg.
            if (cell.state.func_177230_c() instanceof BlockNonWheeledLandingGear
                    && ((BlockNonWheeledLandingGear) cell.state.func_177230_c()).ski
                    && belowCell != null
                    && belowCell.state.func_177230_c() == cell.state.func_177230_c()) {
                net.minecraft.util.math.BlockPos belowData = belowCell.pos;
                net.minecraft.nbt.NBTTagCompound belowTile = belowCell.tileData();
                if (belowCell.state.func_177229_b(BlockTelescopicLandingGear.LOWER)
                        && belowTile != null)
                    belowData = belowCell.pos.func_177982_a(
                            belowTile.func_74762_e("GearOwnerX"),
                            belowTile.func_74762_e("GearOwnerDistance"),
                            belowTile.func_74762_e("GearOwnerZ"));
                if (belowData.func_177956_o() < cell.pos.func_177956_o()) continue;
            }
            net.minecraft.nbt.NBTTagCompound data = cell.tileData();
            // Upper gear must carry tile data; without it parking fails instead of guessing a
            // size.
            if (data == null) throw new IllegalArgumentException("Landing gear is missing its configuration.");
            int size = data.func_74762_e("GearSize");
            // Travel defaults to 16 pixels, one block, when unset.
            int travel = data.func_74764_b("ExtensionPixels") ? data.func_74762_e("ExtensionPixels") : 16;
            boolean tailGrounded = data.func_74767_n("TaxiGroundedGear");
            // Gear not taxi-grounded is always parked extended; taxi-grounded gear keeps its
            // current flag.
            boolean extended = !tailGrounded || cell.state.func_177229_b(BlockTelescopicLandingGear.EXTENDED);
            float progress = extended ? (float) travel / 16.0F : 0.0F;
            // Leg depth is ceil(travel) plus one for size 3 or more. The footprint is 1x1 below
            // size 3, 3x3 (-1..1) at size 3, and 2x2 (0..1) at size 4. For example, 24 pixels at
            // size 3 gives progress 1.5 and leg 3, filling layers 0 to 3 across a 3x3 area, minus
            // the gear cell itself.
            int leg = (int) Math.ceil(progress) + (size >= 3 ? 1 : 0);
            int extra = size >= 3 ? 1 : 0;
            int min = -extra;
            int max = extra;
            if (size == 4) min = 0;
            // Storing Progress makes the rebuilt tile start already settled.
            data.func_74776_a("Progress", progress);
            converted.put(cell.pos, new VehicleStructure.Cell(cell.pos,
                    cell.state.func_177226_a(BlockTelescopicLandingGear.EXTENDED, extended), data));
            for (int y = 0; y <= leg; y++) for (int x = min; x <= max; x++) for (int z = min; z <= max; z++) {
                if (x == 0 && y == 0 && z == 0) continue;
                net.minecraft.util.math.BlockPos pos = cell.pos.func_177982_a(x, -y, z);
                VehicleStructure.Cell replacement = converted.get(pos);
                // An existing cell at a leg position is accepted only if it is a lower block of
                // the same block whose owner offsets lead back to this gear. Anything else makes
                // the whole plan fail; an accepted cell is overwritten.
                if (replacement != null) {
                    net.minecraft.nbt.NBTTagCompound replacementData = replacement.tileData();
                    if (replacement.state.func_177230_c() != cell.state.func_177230_c()
                            || !replacement.state.func_177229_b(BlockTelescopicLandingGear.LOWER)
                            || replacementData == null || !pos.func_177982_a(
                                    replacementData.func_74762_e("GearOwnerX"),
                                    replacementData.func_74762_e("GearOwnerDistance"),
                                    replacementData.func_74762_e("GearOwnerZ"))
                            .equals(cell.pos)) throw new IllegalArgumentException(
                                    "Extended landing gear overlaps another craft block.");
                }
                // The lower tile is created without a world, then positioned and given its owner
                // before its NBT is written into the new cell.
                TileEntityLandingGear tile = (TileEntityLandingGear) cell.state.func_177230_c().createTileEntity(null,
                        cell.state.func_177226_a(BlockTelescopicLandingGear.LOWER, true));
                tile.func_174878_a(pos);
                tile.setOwner(cell.pos);
                converted.put(pos, new VehicleStructure.Cell(pos, cell.state.func_177226_a(BlockTelescopicLandingGear.LOWER, true)
                        .func_177226_a(BlockTelescopicLandingGear.EXTENDED, true), tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
                // Only generated leg cells can lower the minimums.
                minX = Math.min(minX, pos.func_177958_n());
                minY = Math.min(minY, pos.func_177956_o());
                minZ = Math.min(minZ, pos.func_177952_p());
            }
        }
        // All cells, their tile data and the seat shift by delta, and the origin shifts the
        // opposite way. Origin plus local position is therefore unchanged in the world.
        net.minecraft.util.math.BlockPos delta = new net.minecraft.util.math.BlockPos(-minX, -minY, -minZ);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : converted.values())
            cells.add(new VehicleStructure.Cell(cell.pos.func_177971_a(delta), cell.state,
                    cell.hasTileData() ? VehicleTileData.translated(cell.tileData(), delta) : null));
        return new VehicleRotation.Plan(new VehicleStructure(cells, source.seat.func_177971_a(delta),
                source.facing, source.gearCount), origin.func_177973_b(delta));
    }
}
